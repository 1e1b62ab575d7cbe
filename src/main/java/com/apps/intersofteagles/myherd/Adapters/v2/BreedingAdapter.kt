/*
 * Lists breeding records in a RecyclerView with the same edit-mode selection scheme as the
 * abortion list. addAll swaps the displayed cows list and keeps originalList as the full set.
 * onBindViewHolder fills each wrapped row and sets its click handlers, which change editMode and
 * selection before asking RecyclerView to rebind. Rows are matched for selection by name, and the
 * owner gets taps through onCLick only outside edit mode.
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
import com.apps.intersofteagles.myherd.POJOs.Breeding
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class BreedingAdapter(val context: Context, var onCLick : (Breeding, Boolean)->Unit): RecyclerView.Adapter<BreedingAdapter.Holder>(), SAdapter<Breeding>{
    private val inflater = LayoutInflater.from(context)
    var editMode=false
    val cows = mutableListOf<Breeding>()
    val originalList = mutableListOf<Breeding>()

    override fun initEditMode(b: Boolean){
        editMode=b
        notifyDataSetChanged()
    }

    /**
     * Keyed by name, so two records with the same name are checked and cleared together.
     */
    val selection = mutableListOf<Breeding>()


    fun clearSelection(){
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }


    override fun addAll(items: List<Breeding>){
        cows.clear()
        notifyDataSetChanged()
        cows.addAll(items)
        notifyDataSetChanged()
        // A search passes a subset of originalList and leaves it intact; a loaded list replaces it.
        if (!originalList.containsAll(items)) {
            // Reached only when some item is not already in originalList by equals; an empty list
            // never gets here.
            originalList.clear()
            originalList.addAll(items)
        }
    }

    class Holder(v:View): RecyclerView.ViewHolder(v){}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val wrapper = RowWrapper(context)
        val view = inflater.inflate(R.layout.breeding_row, parent, false)
        return Holder(wrapper.wrap(view))
    }

    override fun getItemCount(): Int {
        return cows.size
    }


    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // Captured by the click listener and fixed as of this bind until notifyItemChanged rebinds
        // the row.
        val selected = selection.firstOrNull { it.name == cow.name  }!=null

        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = cow.name
        holder.itemView.findViewById<AppCompatTextView>(R.id.bull).text = "Bull: ${cow.bull_name}"
        holder.itemView.findViewById<AppCompatTextView>(R.id.date).text = MDate(cow.date).smartDate()
        // In this layout the cost view holds calving_status.
        holder.itemView.findViewById<AppCompatTextView>(R.id.cost).text = cow.calving_status

        holder.itemView.setOnClickListener{
            if(editMode){

                if (selected){
                    selection.removeAll { it.name  == cow.name }
                    // Removing the only selected row ends edit mode for the whole list.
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


        // Toggles edit mode. On entry this row is added without a duplicate check, on exit the
        // whole selection is dropped, and returning true keeps a click from following.
        holder.itemView.setOnLongClickListener{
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
