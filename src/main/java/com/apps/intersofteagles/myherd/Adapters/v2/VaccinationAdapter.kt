/*
 * Lists vaccination records in a RecyclerView, mixing plain date-header rows with vaccination rows
 * according to each item's isDateView flag. addAll replaces the shown list and keeps originalList
 * as the full set for searches. Outside edit mode a tap on a vaccination row hands the record to
 * onClick. In edit mode a tap toggles the record in selection, and a long press switches edit
 * mode, selecting that row on entry and clearing the selection on exit. Each vaccination row is a
 * RowWrapper that is told the edit mode, its checked state and its upload status on every bind.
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
import com.apps.intersofteagles.myherd.Commoners.toMoney
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Vaccination
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class VaccinationAdapter(context: Context, val onClick:((Vaccination)->Unit)) : RecyclerView.Adapter<VaccinationAdapter.Holder>(), SAdapter<Vaccination> {
    var context : Context = context
    private var NORMAL = 0
    private val DATEVIEW = 1
    private val inflater = LayoutInflater.from(context)
    /**
     * Records currently shown, in display order; the positions passed to the bind and view-type
     * methods index into this list.
     */
    val cows : MutableList<Vaccination> = mutableListOf()
    var editMode = false
    /**
     * Rebinds every row so each RowWrapper reflects the new mode; selection is left as it is.
     */
    override fun initEditMode(editMode: Boolean) {
        this.editMode= editMode
        notifyDataSetChanged()
    }
    fun clearSelection(){
        editMode= false
        selection.clear()
        notifyDataSetChanged()
    }
    val originalList : MutableList<Vaccination> = mutableListOf()
    /**
     * Records picked in edit mode; a row counts as selected when any entry here has the same id.
     */
    val selection: MutableList<Vaccination> = mutableListOf()

    override fun addAll(items: List<Vaccination>) {
        cows.clear()
        notifyDataSetChanged()
        cows.addAll(items)
        notifyDataSetChanged()
        // A search passes a subset of originalList and leaves it intact; a loaded list replaces it.
        if (!originalList.containsAll(items)){
            originalList.clear()
            originalList.addAll(items)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (cows[position].isDateView) DATEVIEW else NORMAL


    }

    /**
     * p1 is the type from getItemViewType: NORMAL builds a row_vacc inside a RowWrapper, and
     * anything else builds the bare row_date_view that onBindViewHolder treats as a TextView.
     */
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): Holder {
        val view: View
        if (p1  == NORMAL) {
            val wrapper = RowWrapper(this.context!!)
            view = wrapper.wrap(this.inflater.inflate(R.layout.row_vacc, p0, false)).minusTopMargins()
        }
        else{
            view = this.inflater.inflate(R.layout.row_date_view,p0,false)
        }
        return Holder(
            view
        )
    }
    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, p1: Int) {
        val cow = cows[p1]
        if (holder.itemViewType != DATEVIEW) {
            // Read once per bind and captured by the click listener, so each toggle ends with a
            // rebind that recomputes it.
            val selected = selection.any { it.id == cow.id }
            holder.itemView.findViewById<AppCompatTextView>(R.id.health_name).text = cow.name
            holder.itemView.findViewById<AppCompatTextView>(R.id.health_disease).text = cow.vaccine
            holder.itemView.findViewById<AppCompatTextView>(R.id.cost).text = cow.cost.toMoney()
            holder.itemView.findViewById<AppCompatTextView>(R.id.health_date).text = MDate(cow.date).smartDate()
            holder.itemView.findViewById<AppCompatTextView>(R.id.next_date).text=  MDate(cow.date2).smartDate()
            holder.itemView.setOnClickListener {
                if (editMode) {
                    if (selected) {
                        selection.removeAll { it.id == cow.id }
                        // Removing the last selected record ends edit mode and redraws all rows
                        // out of it.
                        if (selection.isEmpty()) {
                            editMode = false
                            notifyDataSetChanged()
                        }
                    }
                    else selection.add(cow)
                    notifyItemChanged(p1)
                }
                else onClick(cow)
            }
            // Returning true consumes the long press, so the click listener does not also run.
            holder.itemView.setOnLongClickListener {
                editMode = !editMode
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                true
            }
            (holder.itemView as RowWrapper).setEditMode(editMode)
            (holder.itemView as RowWrapper).setChecked(selected)
            (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
        }
        else{
            (holder.itemView as TextView).text = MDate(cow.date).getDateViewDate()
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {

    }
}
