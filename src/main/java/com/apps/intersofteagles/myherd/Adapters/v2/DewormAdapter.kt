/*
 * Shows deworming records in a RecyclerView, with date header entries from the same list drawn as
 * plain text rows. addAll fills the displayed list cows and keeps a fuller originalList for
 * searches. Rows are tracked in a shared selection list that taps and long presses edit. Each edit
 * triggers a rebind, which redraws the row's edit-mode and checked state through RowWrapper.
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
import com.apps.intersofteagles.myherd.POJOs.Deworm
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

/**
 * Adapter for Deworm rows mixed with date header rows. A tap calls onClick, or toggles selection
 * while in edit mode. A long press toggles edit mode, selecting the row on entry and clearing the
 * selection on exit.
 */
class DewormAdapter(var context: Context, val onClick: (Deworm) -> Unit) :
    RecyclerView.Adapter<DewormAdapter.Holder>(), SAdapter<Deworm> {
    /**
     * View type codes: date header entries (isDateView true) use 1 and all other entries use 0,
     * and onCreateViewHolder and onBindViewHolder branch on them.
     */
    private var NORMAL = 0
    private val DATEVIEW = 1
    var editMode = false
    private val inflater = LayoutInflater.from(context)
    /**
     * Displayed list, possibly a search subset, mixing records with date header entries; adapter
     * positions index into it.
     */
    val cows = mutableListOf<Deworm>()
    val originalList = mutableListOf<Deworm>()
    /**
     * Selected records, matched to rows by id rather than by object identity.
     */
    val selection = mutableListOf<Deworm>()
    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    /**
     * With an empty list, containsAll is true, so the display empties while originalList keeps its
     * contents; membership uses Deworm equality.
     */
    override fun addAll(items: List<Deworm>) {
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

    override fun getItemViewType(position: Int): Int {
        return if (cows[position].isDateView) DATEVIEW else NORMAL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        if (viewType == NORMAL) {
            val wrapper = RowWrapper(context)
            return Holder(
                wrapper.wrap(inflater.inflate(R.layout.row_deworm, parent, false))
                    .minusTopMargins()
            )
        }
        // Date headers are not wrapped, and onBindViewHolder casts their root to TextView, so
        // row_date_view needs a TextView root.
        return Holder(inflater.inflate(R.layout.row_date_view, parent, false))
    }

    override fun getItemCount(): Int = cows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        if (holder.itemViewType != DATEVIEW) {
            // The click listener captures this value at bind time; each toggle calls
            // notifyItemChanged so the row rebinds and the listener sees the new state.
            val selected = selection.firstOrNull { it.id == cow.id } != null
            holder.itemView.findViewById<AppCompatTextView>(R.id.health_name).setText(cow.name)
            holder.itemView
                .findViewById<AppCompatTextView>(R.id.health_disease).setText(cow.dewormer)
            holder.itemView.findViewById<AppCompatTextView>(R.id.cost)
                .setText(cow.cost.toMoney())
            holder.itemView.findViewById<AppCompatTextView>(R.id.health_date)
                .setText(MDate(cow.date).smartDate())
            holder.itemView.findViewById<AppCompatTextView>(R.id.next_date)
                .setText(MDate(cow.date2).smartDate())
            holder.itemView.setOnClickListener {
                if (editMode) {
                    if (selected) {
                        selection.removeAll { it.id == cow.id }
                        // Example: with one row selected, tapping it empties the selection, leaves
                        // edit mode and rebinds every row to hide the checked state.
                        if (selection.isEmpty()) {
                            editMode = false
                            notifyDataSetChanged()
                        }
                    } else
                        selection.add(cow)
                    notifyItemChanged(position)
                } else
                    onClick.invoke(cow)
            }
            // From normal mode this enters edit mode with the pressed row selected; from edit mode
            // it exits and drops every selection whichever row is pressed, so all rows are
            // rebound.
            holder.itemView.setOnLongClickListener {
                editMode = !editMode
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                true
            }
            (holder.itemView as RowWrapper).setEditMode(editMode)
            (holder.itemView as RowWrapper).setChecked(selected)
            (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
        } else {
            (holder.itemView as TextView).setText(MDate(cow.date).dateViewDate)
        }
    }


    class Holder(v: View) : RecyclerView.ViewHolder(v)
}
