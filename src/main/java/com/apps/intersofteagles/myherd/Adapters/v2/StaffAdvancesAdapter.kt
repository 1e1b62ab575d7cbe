/*
 * Displays staff advances in a RecyclerView and supports a long-press multi-select mode. addAll
 * fills the visible list and also resets originalList, unless originalList already holds every
 * incoming item, so passing in a filtered subset keeps the full list. Outside edit mode a tap
 * calls onCLick; inside edit mode a tap toggles the row's selection. Selection entries are matched
 * by name and date rather than by identity.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.toMoney
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Advance
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class StaffAdvancesAdapter (val context:
                            Context, var onCLick:
                            (Advance, Boolean)->Unit): RecyclerView.Adapter<StaffAdvancesAdapter.Holder>(),
    SAdapter<Advance> {

    /**
     * Sets edit mode from outside and rebinds every row with the new flag; the current selection
     * is not cleared.
     */
    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    /**
     * Leaves edit mode, empties the selection and rebinds all rows.
     */
    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }


    private val inflater = LayoutInflater.from(context)
    val cows  = mutableListOf<Advance>()
    val originalList = mutableListOf<Advance>()
    var editMode = false
    val selection = mutableListOf<Advance>()

    /**
     * Example: with originalList [A, B, C], addAll([A]) shows only A and keeps the original, while
     * addAll([D]) replaces both lists. An empty list is always contained, so it clears the view
     * but keeps the original.
     */
    override fun addAll(items: List<Advance>) {
        cows.clear()
        notifyDataSetChanged()
        cows.addAll(items)
        notifyDataSetChanged()
        if(!originalList.containsAll(items)) {
            originalList.clear()
            originalList.addAll(items)
        }
    }

    /**
     * Every row is wrapped in a RowWrapper, which the casts at the end of onBindViewHolder rely
     * on.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val wrapper = RowWrapper(context).wrap(inflater.inflate(R.layout
            .advances_row, parent, false))
        return Holder(wrapper)
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // Computed once per bind and captured by the click listener, so the row must be rebound
        // after any selection change to keep this flag current.
        val selected = selection.firstOrNull { it.name == cow.name && it.date == cow.date } != null
        holder.itemView.findViewById<AppCompatTextView>(R.id.name)
            .apply {
            text = cow.name
        }
        holder.itemView.findViewById<AppCompatTextView>(R.id.amount).apply {
            text = cow.amount.toMoney()
        }
        holder.itemView.findViewById<AppCompatTextView>(R.id.date).apply {
            text = MDate(cow.date).smartDate()
        }
        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if(editMode) {
                    // Removes every entry with this name and date. When the last one goes, edit
                    // mode ends and all rows are rebound; otherwise only this row is rebound.
                    if(selected) {
                        selection.removeAll { it.name == cow.name && it.date == cow.date }
                        if(selection.isEmpty())  {
                            editMode = false
                            notifyDataSetChanged()
                        }
                    }
                    else selection.add(cow)
                    notifyItemChanged(position)
                }
                else onCLick(cow, editMode)
            }
        })
        holder.itemView.setOnLongClickListener(object: View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // A long press turns edit mode on with this row selected. If edit mode is already
                // on, it turns it off and drops the whole selection.
                editMode = !editMode
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                return true
            }
        })
        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)
        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
    }
    class Holder(view: View): RecyclerView.ViewHolder(view)
}
