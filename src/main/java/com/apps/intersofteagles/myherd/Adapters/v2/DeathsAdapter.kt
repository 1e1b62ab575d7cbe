/*
 * Lists death records, each showing a name, a cause and a date, in a RecyclerView. Each row is
 * inflated from death_row inside a RowWrapper, which shows the edit-mode, checked and
 * upload-status states. cows holds what is displayed, while originalList keeps the last full list
 * that addAll received. In edit mode a tap adds the row to or removes it from selection, and
 * outside edit mode it passes the record to onClick. Every change to editMode or selection is
 * followed by notifyItemChanged or notifyDataSetChanged, so the rows redraw from the shared state.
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
import com.apps.intersofteagles.myherd.POJOs.Death
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class DeathsAdapter(var context: Context, var onClick : (Death)-> Unit) :
    RecyclerView.Adapter<DeathsAdapter.Holder>(),
    SAdapter<Death> {

    var editMode=false

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    val cows = mutableListOf<Death>()
    val originalList = mutableListOf<Death>()
    /**
     * Selected records are compared by code, so a rebound row with an equal code still shows as
     * checked.
     */
    val selection = mutableListOf<Death>()

    override fun initEditMode(editMode: Boolean) {
        this.editMode=editMode
        notifyDataSetChanged()
    }

    /**
     * Leaves edit mode and drops every selected record, then redraws all rows so the checked marks
     * disappear.
     */
    fun clearSelection(){
        this.editMode=false
        selection.clear()
        notifyDataSetChanged()
    }


    override fun addAll(items : List<Death>){
        cows.clear()
        notifyDataSetChanged()

        cows.addAll(items)
        notifyDataSetChanged()

        // A search passes a subset of originalList and leaves it intact; a loaded list replaces it.
        if(!originalList.containsAll(items)){
            originalList.clear()
            originalList.addAll(items)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): Holder {
        // The holder must get the wrapper from wrap, because onBindViewHolder casts itemView to
        // RowWrapper.
        val wrapper=RowWrapper(context)

        val view=inflater.inflate(R.layout.death_row,parent,false)

        return Holder(wrapper.wrap(view))
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow=cows[position]
        // Computed once per bind and captured by the click handler, so a toggle takes effect only
        // after the row is rebound.
        val isChecked=selection.any{it.code==cow.code}

        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text=cow.name
        holder.itemView.findViewById<AppCompatTextView>(R.id.cause).text=cow.cause
        holder.itemView.findViewById<AppCompatTextView>(R.id.date).text=MDate(cow.date).smartDate()


        holder.itemView.setOnClickListener {
            if(editMode){
                if(isChecked){
                    selection.removeAll{it.code==cow.code}
                    // When the last checked row is unchecked, edit mode ends and the whole list is
                    // redrawn.
                    if(selection.isEmpty()) {
                        editMode = false
                        notifyDataSetChanged()
                    }
                }
                else{
                    selection.add(cow)
                }
                // Rebinding this row refreshes its checked mark and the isChecked value its
                // handler captures.
                notifyItemChanged(position)
            }
            else {
                onClick(cow)
            }
        }

        // Long press flips editMode; entering adds this row, leaving clears the selection.
        // Returning true marks the press as handled, so no click follows.
        holder.itemView.setOnLongClickListener{
            editMode=editMode.not()
            if (editMode) selection.add(cow) else selection.clear()
            notifyDataSetChanged()
            true
        }

        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(isChecked)

        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
    }

    /**
     * Holds nothing beyond itemView, and the text fields are found again on every bind.
     */
    class Holder(itemView: View): RecyclerView.ViewHolder(itemView) {

    }
}
