/*
 * Lists consumption records in a RecyclerView, mixing date header rows with selectable entry rows.
 * getItemViewType picks the row kind from isDateView, onCreateViewHolder builds the matching view,
 * and onBindViewHolder fills it in. Only entry rows get click handling. A long press toggles edit
 * mode, in which taps add entries to selection or remove them. Outside edit mode, a tap passes the
 * entry to onClick. addAll replaces the shown list cows and keeps originalList for searches.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.toMoney
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Consumption
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class ConsumptionAdapter(
    var context: Context,
    val onClick: (Consumption) -> Unit,
) : RecyclerView.Adapter<ConsumptionAdapter.Holder>(), SAdapter<Consumption> {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val cows = mutableListOf<Consumption>()
    val originalList = mutableListOf<Consumption>()
    var editMode = false
    /**
     * Entries here are matched by id, not by name.
     */
    val selection = mutableListOf<Consumption>()

    private var NORMAL = 0
    private val DATEVIEW = 1

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    fun clearSelection(){
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }


    override fun addAll(items: List<Consumption>) {
        cows.clear()
        notifyDataSetChanged()
        cows.addAll(items)
        notifyDataSetChanged()

        // A search passes a subset of originalList and leaves it intact; a loaded list replaces it.
        if (!originalList.containsAll(items)) {
            // An empty items list passes containsAll, so it leaves originalList unchanged.
            originalList.clear()
            originalList.addAll(items)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Rows with isDateView set become header rows (type 1); all other rows use type 0.
        return if (cows[position].isDateView) DATEVIEW else NORMAL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return if (viewType == NORMAL) {
            val wrapper = RowWrapper(context)

            val view = inflater.inflate(R.layout.consump_row, parent, false)
            // Entry rows are wrapped so they can show edit mode, the checked state and the upload
            // status. Binding casts them to RowWrapper.
            Holder(wrapper.wrap(view).minusTopMargins())
        } else {
            val view = inflater.inflate(R.layout.row_date_view, parent, false)
            // Header rows are not wrapped. Binding sets text on this itemView as a TextView, so
            // the layout's root must be one.
            Holder(view)
        }

    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        if (holder.itemViewType != DATEVIEW){
            // This is read once per bind and captured by the click listener. notifyItemChanged
            // rebinds the row, so the next tap sees the new state.
            val selected = selection.firstOrNull { it.id == cow.id } != null
            // cow.name is looked up as a stock id. When the database returns no stock, the raw
            // value is shown instead.
            val name = C.getDb(context).getSingleStockById(cow.name)?.name ?: cow.name
            holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = name
            holder.itemView.findViewById<AppCompatTextView>(R.id.quantity).text =  cow.total_quantity.toString()
            holder.itemView.findViewById<AppCompatTextView>(R.id.cows).text = "No of cows: ${cow.no_of_cows}"
            holder.itemView.findViewById<AppCompatTextView>(R.id.cost).text =  "${cow.cost.toMoney()}"
            holder.itemView.findViewById<AppCompatTextView>(R.id.date).text =  MDate(cow.date).smartDate()

              holder.itemView.setOnClickListener {
                    if (editMode) {
                        if (selected) {
                            selection.removeAll { it.id == cow.id }
                            // Deselecting the last entry leaves edit mode and rebinds every row so
                            // the edit state disappears.
                            if (selection.isEmpty()) {
                                editMode = false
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
                holder.itemView.setOnLongClickListener {
                    editMode = !editMode
                    // Turning edit mode on selects the pressed entry, and turning it off clears
                    // the whole selection.
                    if (editMode) selection.add(cow) else selection.clear()
                    notifyDataSetChanged()
                    true
                }
                (holder.itemView as RowWrapper).setEditMode(editMode)
                (holder.itemView as RowWrapper).setChecked(selected)

                (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
        }else{
            (holder.itemView as TextView).text = MDate(cow.date).dateViewDate
        }

    }


    class Holder(v: View) : RecyclerView.ViewHolder(v) {

    }
}
