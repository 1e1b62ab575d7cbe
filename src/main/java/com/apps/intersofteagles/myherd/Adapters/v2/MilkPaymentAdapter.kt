/*
 * Shows milk payment records in a RecyclerView, mixing date header rows with payment rows
 * according to each item's isDateView flag. addAll fills cows, the list bound to the screen, while
 * originalList keeps the last full list so that searches can filter against it. Tapping a payment
 * row either forwards it to onClick or, in edit mode, toggles it in selection. A long press
 * switches edit mode on or off, and every bind reads editMode and selection to draw the row's
 * checked state.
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
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Milk_payment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class MilkPaymentAdapter(
    var context: Context,
    val onClick: (Milk_payment) -> Unit
) : RecyclerView.Adapter<MilkPaymentAdapter.Holder>(), SAdapter<Milk_payment> {
    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder and
     * onBindViewHolder; a row is a date header only when its type is DATEVIEW.
     */
    private val DATEVIEW = 1
    private var NORMAL = 0

    var editMode = false
    /**
     * Lets the host turn edit mode on or off from outside; the full refresh redraws every bound
     * row in the new mode.
     */
    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val cows: MutableList<Milk_payment> = mutableListOf()
    val originalList: MutableList<Milk_payment> = mutableListOf()
    /**
     * Selected payments, matched to rows by id rather than by object identity.
     */
    val selection: MutableList<Milk_payment> = mutableListOf()
    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    /**
     * Replaces the displayed rows with items. Because any list contains all of an empty list,
     * passing no items empties the screen but keeps originalList.
     */
    override fun addAll(items: List<Milk_payment>) {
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
     * Payment rows are wrapped in a RowWrapper, and onBindViewHolder casts itemView to RowWrapper,
     * so that wrapper must be the view handed to Holder. Date rows use the bare inflated layout,
     * which is cast to TextView on bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder: Holder
        if (viewType == NORMAL) {
            val wrapper = RowWrapper(context);
            val vi = inflater.inflate(R.layout.row_milkpayment, parent, false)
            val v = wrapper.wrap(vi).minusTopMargins()
            holder = Holder(v)
        } else {
            val v = inflater.inflate(R.layout.row_date_view, parent, false)

            holder = Holder(v)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return if (cows[position].isDateView) DATEVIEW else NORMAL
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]

        if (holder.itemViewType != DATEVIEW) {
            // Captured once per bind; the click handler below relies on notifyItemChanged
            // rebinding this row, so the next tap sees the updated value.
            val selected = selection.any { it.id == cow.id }

            holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = cow.name
            holder.itemView.findViewById<AppCompatTextView>(R.id.amount).text =
                cow.payment_mode + " " + cow.transaction_no
            holder.itemView.findViewById<AppCompatTextView>(R.id.cost).text = cow.amount
            holder.itemView.findViewById<AppCompatTextView>(R.id.date).text =
                MDate(cow.date).smartDate()


            holder.itemView.setOnClickListener {

                if (editMode) {
                    if (selected) {
                        selection.removeAll { e -> e.id == cow.id }
                        // Removing the last selected row ends edit mode. For example, with two
                        // rows selected, the first deselect keeps edit mode, and the second turns
                        // it off and refreshes all rows.
                        if (selection.isEmpty()) {
                            editMode = false;
                            notifyDataSetChanged()
                        }
                    } else {
                        selection.add(cow)
                    }
                    notifyItemChanged(position)
                } else {
                    onClick(cow)
                }
            }
            // A long press flips edit mode for the whole list: entering it selects the pressed
            // row, and leaving it discards every selection.
            holder.itemView.setOnLongClickListener {
                editMode = !editMode
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                return@setOnLongClickListener true
            }

            (holder.itemView as RowWrapper).setEditMode(editMode)
            (holder.itemView as RowWrapper).setChecked(selected)
            (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
        } else {
            (holder.itemView as TextView).text = MDate(cow.date).dateViewDate
        }
    }
}
