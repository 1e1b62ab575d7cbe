/*
 * Shows abortion records in a RecyclerView and keeps a multi-row selection for edit mode. addAll
 * fills cows, the list actually displayed, and keeps originalList as the full set.
 * onBindViewHolder draws each row from cows and sets click and long-click handlers that change
 * editMode and selection, then refresh rows so the wrapped views redraw their checked and edit
 * state. Selection matches rows by insemination_id, and the owner receives taps through onCLick
 * only while edit mode is off.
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
import com.apps.intersofteagles.myherd.POJOs.Abortion
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class AbortionAdapter(val context: Context, var onCLick : (Abortion, Boolean)->Unit): RecyclerView.Adapter<AbortionAdapter.Holder>(), SAdapter<Abortion>{
    private val inflater = LayoutInflater.from(context)
    /**
     * Read at each bind, so changing it needs a notify call before wrapped rows redraw their edit
     * state.
     */
    var editMode=false
    val cows = mutableListOf<Abortion>()
    val originalList = mutableListOf<Abortion>()

    override fun initEditMode(b: Boolean){
        editMode=b
        notifyDataSetChanged()
    }

    /**
     * Rows are matched here by insemination_id, so rows that share an id show as selected and
     * toggle together.
     */
    val selection = mutableListOf<Abortion>()


    fun clearSelection(){
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }


    override fun addAll(items: List<Abortion>){
        cows.clear()
        notifyDataSetChanged()
        cows.addAll(items)
        notifyDataSetChanged()
        // A search passes a subset of originalList and leaves it intact; a loaded list replaces it.
        if (!originalList.containsAll(items)) {
            // Membership is checked with Abortion's equals, so an empty items list never reaches
            // this and originalList stays as it was.
            originalList.clear()
            originalList.addAll(items)
        }
    }

    class Holder(v: View): RecyclerView.ViewHolder(v){}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val wrapper = RowWrapper(context)
        val view = inflater.inflate(R.layout.row_abortion, parent, false)
        // Each row is wrapped in a RowWrapper, and onBindViewHolder casts itemView back to it, so
        // holders must come from here.
        return Holder(wrapper.wrap(view))
    }

    override fun getItemCount(): Int {
        return cows.size
    }


    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // Computed once per bind and captured by the listeners below; notifyItemChanged rebinds
        // the row so the next tap sees the new state.
        val selected = selection.firstOrNull { it.insemination_id == cow.insemination_id  }!=null

        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = cow.cowname
        holder.itemView.findViewById<AppCompatTextView>(R.id.option).text = "Option: ${cow.option}"
        holder.itemView.findViewById<AppCompatTextView>(R.id.date).text = MDate(cow.date).smartDate()
        holder.itemView.findViewById<AppCompatTextView>(R.id.cost).text = "Cost: Ksh${cow.cost}"
        holder.itemView.findViewById<AppCompatTextView>(R.id.cause).text = "Cause: ${cow.cause}"
        holder.itemView.findViewById<AppCompatTextView>(R.id.vet).text = "Vet: ${cow.vet}"

        holder.itemView.setOnClickListener{
            if(editMode){

                if (selected){
                    selection.removeAll { it.insemination_id  == cow.insemination_id }
                    // Deselecting the last row, going from one selected to zero, leaves edit mode
                    // and redraws every row.
                    if (selection.isEmpty()) {
                        editMode = false
                        notifyDataSetChanged()
                    }
                }
                else{
                    selection.add(cow)
                }
                notifyItemChanged(position)
            }else{
                onCLick(cow, editMode)
            }
        }


        holder.itemView.setOnLongClickListener{
            // Long press flips edit mode; entering adds this row, leaving clears the selection.
            // Returning true consumes the event so no click fires after it.
            editMode = !editMode
            if (editMode) selection.add(cow) else selection.clear()
            notifyDataSetChanged()
            true
        }


        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)
        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
    }


}
