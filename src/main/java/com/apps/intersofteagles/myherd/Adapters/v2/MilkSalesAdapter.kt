/*
 * Lists milk sales in a RecyclerView, where items flagged isDateView appear as date headers and
 * the rest as sale rows showing litres with period, cost as money and a short date. cows holds
 * what is displayed, and originalList keeps the last full list loaded through addAll, so a search
 * subset can be shown without losing it. Selection works through edit mode: a long press enters it
 * with the pressed sale selected, and taps then toggle sales in selection by id. Deselecting the
 * last sale or a second long press leaves edit mode.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.toLitres
import com.apps.intersofteagles.myherd.Commoners.toMoney
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Milk_sale
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class MilkSalesAdapter(
    var context: Context,
    val onClick: (Milk_sale) -> Unit
) : RecyclerView.Adapter<MilkSalesAdapter.Holder>(), SAdapter<Milk_sale> {
    /**
     * NORMAL and DATEVIEW are the two view types; getItemViewType picks DATEVIEW for header items,
     * and both onCreateViewHolder and onBindViewHolder branch on the same codes.
     */
    private var NORMAL = 0
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val cows: MutableList<Milk_sale> = mutableListOf()
    val originalList: MutableList<Milk_sale> = mutableListOf()
    val selection: MutableList<Milk_sale> = mutableListOf()
    private val DATEVIEW = 1
    override fun getItemViewType(position: Int): Int {
        return if (cows[position].isDateView) DATEVIEW else NORMAL
    }

    /**
     * Shared by all rows: while true, taps change the selection instead of calling onClick, and
     * each bind passes the flag to the row's RowWrapper.
     */
    var editMode = false

    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    /**
     * External switch for edit mode; it leaves selection untouched, so rows selected earlier still
     * show as checked.
     */
    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    /**
     * Replaces the displayed rows with items. Because containsAll of an empty list is true,
     * passing no items empties the screen but keeps originalList.
     */
    override fun addAll(items: List<Milk_sale>) {
        cows.clear()
        notifyDataSetChanged()
        cows.addAll(items)
        notifyDataSetChanged()
        // A search passes a subset of originalList and leaves it intact; a loaded list replaces it.
        if (!originalList.containsAll(items)) {
            originalList.clear()
            originalList.addAll(items)
        }
    }


    class Holder(view: View) : RecyclerView.ViewHolder(view) {


    }

    /**
     * Only sale rows are wrapped in RowWrapper and have their top margins trimmed.
     * onBindViewHolder casts itemView to RowWrapper for sale rows and to TextView for date rows,
     * so each layout's root must match those casts.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder: Holder
        if (viewType == NORMAL) {
            val vi = inflater.inflate(R.layout.row_milksale, parent, false)
            val wrapper = RowWrapper(context)
            var row = wrapper.wrap(vi).minusTopMargins()
            holder = Holder(row)

        } else {
            val vi = inflater.inflate(R.layout.row_date_view, parent, false)
            holder = Holder(vi)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        if (holder.itemViewType != DATEVIEW) {


            // Computed at bind time and closed over by the click listener, which stays correct
            // because every selection change triggers a rebind of this row or of all rows.
            val selected = selection.any { it.id == cow.id }

            holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = cow.name
            // Shows the quantity through toLitres followed by the sale period, and the cost
            // through toMoney.
            holder.itemView.findViewById<AppCompatTextView>(R.id.amount).text =
                toLitres(cow.amount) + " " + cow.period
            holder.itemView.findViewById<AppCompatTextView>(R.id.cost).text = toMoney(cow.cost)
            holder.itemView.findViewById<AppCompatTextView>(R.id.date).text =
                MDate(cow.date).smartDate()

            holder.itemView.setOnClickListener {

                if (editMode) {
                    // Deselecting removes every entry with this id. When that empties selection,
                    // edit mode ends and all rows refresh; for example, tapping the only selected
                    // sale again returns the list to normal clicks.
                    if (selected) {
                        selection.removeAll { e -> e.id == cow.id }
                        if (selection.isEmpty()) {
                            editMode = false;
                            notifyDataSetChanged()
                        }
                    } else {
                        selection.add(cow)
                    }
                    // Rebinds just this row, so its check mark and its captured selected value
                    // follow the change.
                    notifyItemChanged(position)
                } else {
                    onClick(cow)
                }
            }
            holder.itemView.setOnLongClickListener {
                editMode = !editMode
                // Entering edit mode selects the pressed sale at once; leaving it drops the whole
                // selection.
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                return@setOnLongClickListener true
            }

            (holder.itemView as RowWrapper).setEditMode(editMode)
            (holder.itemView as RowWrapper).setChecked(selected)
            (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
        } else {
            (holder.itemView as TextView).text = MDate(cow.date).getDateViewDate()
        }
    }

}
