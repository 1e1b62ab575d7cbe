/*
 * Shows a list of Staff rows, each wrapped in a RowWrapper, and tracks a multi-select mode. addAll
 * fills cows, the displayed list, and keeps originalList as the full set. A long press toggles
 * editMode, either seeding or clearing selection. While the mode is on, taps add rows to selection
 * or remove them, and removing the last one ends the mode; outside it, a tap goes to onCLick.
 * Selection membership is judged by name.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Staff
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class StaffAdapter(
    val context: Context,
    var onCLick: (cow: Staff, isEdit: Boolean) -> Unit
) : RecyclerView.Adapter<StaffAdapter.Holder>(), SAdapter<Staff> {

    var editMode = false
    private val inflater = LayoutInflater.from(context)
    val cows = mutableListOf<Staff>()
    val originalList = mutableListOf<Staff>()
    val selection = mutableListOf<Staff>()

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun addAll(items: List<Staff>) {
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


    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        /**
         * The row is wrapped so that itemView is a RowWrapper, which the casts at the end of
         * onBindViewHolder rely on.
         */
        val wrapper = RowWrapper(context)
        return Holder(wrapper.wrap(inflater.inflate(R.layout.staff_row, parent, false)))
    }

    override fun getItemCount() = cows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = cows[position]
        // Matched by name, not by identity, so every row that shares a selected name shows as
        // checked.
        val selected = selection.find { it.name == item.name } != null
        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = item.name

        holder.itemView.findViewById<AppCompatTextView>(R.id.dept).text = item.dept

        holder.itemView.setOnClickListener {
            if (editMode) {
                if (selected) {
                    selection.removeAll { s -> s.name == item.name }
                    if (selection.isEmpty()) {
                        editMode = false;
                        notifyDataSetChanged()
                    }
                } else
                    selection.add(item)

                // The click listener reads selected as captured at bind time, so this rebind
                // refreshes both the checkbox and that captured value.
                notifyItemChanged(position)
            } else onCLick(item, editMode)
        }

        holder.itemView.setOnLongClickListener {
            editMode = !editMode
            // Leaving edit mode by long press drops the whole selection, not just this row.
            if (editMode) selection.add(item) else selection.clear()
            notifyDataSetChanged()
            true
        }

        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)
        (holder.itemView as RowWrapper).initStatus(item.isUploaded)
    }
}
