/*
 * Displays OtherIncome records in a RecyclerView, inflating each row from row_extra and wrapping
 * it in a RowWrapper that shows edit mode, a check mark and upload status. addAll swaps the
 * displayed list and keeps originalList as the full set unless the new items are already contained
 * in it. A long press toggles an edit mode shared by every row. In edit mode, taps add or remove
 * records from selection, matched by their item text, and emptying the selection ends edit mode.
 * Outside edit mode, a tap is handed to onClick, and clearSelection resets both states.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.OtherIncome
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class OtherIncomeAdapter(var context: Context, val onClick:(OtherIncome)->Unit):RecyclerView.Adapter<OtherIncomeAdapter.Holder>(),SAdapter<OtherIncome> {
    private val inflater:LayoutInflater=LayoutInflater.from(context)
    val cows= mutableListOf<OtherIncome>()
    val originalList= mutableListOf<OtherIncome>()
    val db=C.getDb(context)
    var editMode=false
    val selection= mutableListOf<OtherIncome>()


    override fun initEditMode(editMode: Boolean) {
        this.editMode=editMode
        notifyDataSetChanged()
    }
    fun clearSelection(){
        editMode=false
        selection.clear()
        notifyDataSetChanged()
    }
    /**
     * Example: loading [A, B, C] sets originalList to those three; a later call with [B] shows
     * only B but keeps originalList as [A, B, C], because containsAll finds B there by equality.
     */
    override fun addAll(items: List<OtherIncome>) {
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
    class Holder(view: View):RecyclerView.ViewHolder(view)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val wrapper = RowWrapper(context)
        val view=inflater.inflate(R.layout.row_extra,parent,false)
        return Holder(wrapper.wrap(view))
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
      val cow=cows[position]
        // Computed once per bind, so the listeners below use this snapshot; notifyItemChanged
        // rebinds the row so the next tap sees the updated state.
        val selected=selection.find { it.item==cow.item }!=null
        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text=cow.item
        // The raw cost value is appended straight after the currency string, with no number
        // formatting.
        holder.itemView.findViewById<AppCompatTextView>(R.id.cost).text= context.resources.getString(R.string.currency)+cow.cost
        holder.itemView.findViewById<AppCompatTextView>(R.id.desc).text=MDate(cow.date).smartDate()
        holder.itemView.findViewById<AppCompatTextView>(R.id.date).text=MDate(cow.date).getShort()

        holder.itemView.setOnClickListener {
            if (editMode){
                if (selected){
                    // Removes every selected record with the same item text, so two records that
                    // share an item name are deselected together.
                    selection.removeAll { it.item==cow.item }
                    if (selection.isEmpty()){
                        editMode=false
                        // Leaving edit mode changes how every row looks, so the whole list is
                        // refreshed, not just this row.
                        notifyDataSetChanged()
                    }
                }else{
                    selection.add(cow)
                }
                notifyItemChanged(position)
            }else onClick.invoke(cow)
        }
        // Flips edit mode for all rows; entering adds the pressed row, leaving clears the
        // selection. Returning true consumes the press so no click follows.
        holder.itemView.setOnLongClickListener {
            editMode=!editMode
            if (editMode) selection.add(cow) else selection.clear()
            notifyDataSetChanged()
            true
        }
        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)
        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
    }
}
