/*
 * Displays PDiagnostics records in a RecyclerView, inflating each row from row_pdiag inside a
 * RowWrapper that shows edit mode, a check mark and upload status. addAll replaces the displayed
 * list and refreshes originalList only when the new items are not already contained in it. A long
 * press toggles an edit mode shared by every row. While edit mode is on, taps add or remove
 * records from selection, matched by insemination_id, and an empty selection ends edit mode.
 * Otherwise a tap goes to onCLick, and clearSelection turns edit mode off and empties the
 * selection.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.PDiagnostics
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class PdAdapter(val context: Context,var onCLick:(PDiagnostics,Boolean)->Unit):RecyclerView.Adapter<PdAdapter.Holder>(), SAdapter<PDiagnostics> {
    val cows= mutableListOf<PDiagnostics>()
    override fun initEditMode(editMode: Boolean) {
        this.editMode=editMode
        notifyDataSetChanged()
    }

    val originalList= mutableListOf<PDiagnostics>()
    private val inflater: LayoutInflater =LayoutInflater.from(context)

    class Holder(view:View):RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val wrapper = RowWrapper(context)
        val view=inflater.inflate(R.layout.row_pdiag,parent,false)
        return Holder(wrapper.wrap(view))
    }
    fun clearSelection(){
        editMode=false
        selection.clear()
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow=cows[position]
        // Evaluated at bind time, so the click listener works from this snapshot until
        // notifyItemChanged rebinds the row.
        val selected=selection.find { it.insemination_id==cow.insemination_id }!=null
        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text=cow.cowname
        holder.itemView.findViewById<AppCompatTextView>(R.id.result).text=cow.result
        holder.itemView.findViewById<AppCompatTextView>(R.id.date).text= MDate(cow.date).smartDate()
        // The label and currency are fixed text here, not string resources, so they do not follow
        // the app's locale.
        holder.itemView.findViewById<AppCompatTextView>(R.id.cost).text="Cost: Ksh"+cow.cost
        holder.itemView.findViewById<AppCompatTextView>(R.id.vet).text="Vet: ${cow.vet}"

        holder.itemView.setOnClickListener {
            if (editMode){
                if (selected){
                    // Drops every selected entry sharing this insemination_id, so duplicates with
                    // one id leave the selection together.
                    selection.removeAll { it.insemination_id==cow.insemination_id }
                    if (selection.isEmpty()){
                        editMode=false
                        // Exiting edit mode changes every row's look, hence the full refresh
                        // before this row's own update.
                        notifyDataSetChanged()
                    }
                }else{
                    selection.add(cow)
                }
                notifyItemChanged(position)
            }else onCLick.invoke(cow,editMode)
        }
        // Toggles edit mode for all rows; entering adds the pressed row, leaving clears the
        // selection. Returning true stops a click from following.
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
    /**
     * Although declared below onBindViewHolder, these properties are initialised when the adapter
     * is constructed, before any bind or click can read them.
     */
    val selection= mutableListOf<PDiagnostics>()
    var editMode=false
    /**
     * Example: loading [A, B, C] stores all three in originalList; a search that then passes [C]
     * shows only C but leaves originalList as [A, B, C] for later restoring.
     */
    override fun addAll(items: List<PDiagnostics>) {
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
}
