/*
 * Shows treatment records in a RecyclerView, with date-header rows (items whose isDateView is
 * true) mixed in among treatment rows that are wrapped in a RowWrapper. addAll swaps the displayed
 * list in cows and keeps originalList as the full loaded set. A long-press turns on edit mode and
 * starts a selection, and while in edit mode taps add or remove rows by id. Outside edit mode a
 * tap goes to the onClick callback. The host can also switch modes through initEditMode or
 * clearSelection, each of which redraws every row.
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
import com.apps.intersofteagles.myherd.POJOs.Treatment
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

/**
 * onClick gets the tapped treatment only when the adapter is not in edit mode.
 */
class TreatmentAdapter(context:Context,val onClick:(Treatment)->Unit): RecyclerView.Adapter<TreatmentAdapter.Holder>(),SAdapter<Treatment> {
    override fun initEditMode(editMode: Boolean) {
        this.editMode=editMode
        notifyDataSetChanged()
    }

    var context = context
    private val inflater = LayoutInflater.from(context)

    /**
     * cows holds the rows now on screen, and adapter positions index into it.
     */
    val cows = mutableListOf<Treatment>()
    val originalList = mutableListOf<Treatment>()
    /**
     * Selected items are matched by id, not by object identity, when binding and when deselecting.
     */
    val selection = mutableListOf<Treatment>()
     var editMode = false

    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    /**
     * View type ids, chosen per row by getItemViewType from isDateView.
     */
    private var NORMAL = 0
    private val DATEVIEW = 1

    override fun addAll(items: List<Treatment>) {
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

    override fun getItemViewType(position: Int): Int {
        // For example, items [date header, treatment, treatment] give view types 1, 0, 0.
        return if(cows.get(position).isDateView)DATEVIEW else NORMAL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val vh : Holder
        // Treatment rows are wrapped in a RowWrapper because onBindViewHolder casts itemView to
        // it; date rows are a bare layout that is cast to TextView.
        if(viewType==NORMAL) {
            var wrapper = RowWrapper(context)
            var view = inflater.inflate(R.layout.row_treatment, parent, false)
            view = wrapper.wrap(view).minusTopMargins()
            vh= Holder(view)}
        else {
            var view = inflater.inflate(R.layout.row_date_view, parent, false)
            vh=Holder(view)
        }

        return vh
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows.get(position)
        if(holder.itemViewType!=DATEVIEW){


        // The selected flag is worked out once per bind, so the click listener toggles it based on
        // the state at bind time.
        val selected = selection.firstOrNull{it.id==cow.id}!=null
        holder.itemView.findViewById<AppCompatTextView>(R.id.health_name).text = cow.name
        holder.itemView.findViewById<AppCompatTextView>(R.id.health_disease).text = cow.diagnosis
        holder.itemView.findViewById<AppCompatTextView>(R.id.health_date).text = MDate(cow.date).smartDate()
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // In edit mode a click toggles selection; leaving edit mode once nothing is selected
                if (editMode){
                    if(selected){
                        selection.removeAll { it.id == cow.id }
                        if (selection.isEmpty()) {
                            editMode = false
                            notifyDataSetChanged()
                        }}
                    else     selection.add(cow)
                    notifyItemChanged(position)
                }
                else onClick(cow)
            }
        })
        // A long-press flips edit mode: entering it selects this row, and leaving it clears every
        // selection. The full redraw lets each row show the new mode.
        holder.itemView.setOnLongClickListener(object:View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                editMode=!editMode
                if(editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                return true
            }
        })
        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)
        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
        }
        else {
            (holder.itemView as TextView).text = MDate(cow.date).getDateViewDate()
        }



    }

    /**
     * Holder keeps no view references, so each bind looks views up again with findViewById.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {



    }
}
