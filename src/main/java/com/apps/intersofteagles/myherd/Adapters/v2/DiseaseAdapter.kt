/*
 * Shows diseases in a RecyclerView, one wrapped row per entry. A tap passes the disease to
 * onCLick, or toggles its selection while in edit mode. A long press toggles edit mode, selecting
 * the row on entry and clearing all selections on exit. addAll fills the displayed list and keeps
 * a fuller originalList for searches, and every change to the selection is followed by a rebind.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Disease
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class DiseaseAdapter(val context: Context, var onCLick: (Disease, Boolean) -> Unit) : RecyclerView.Adapter<DiseaseAdapter.Holder>(),
    SAdapter<Disease> {
    var editMode = false
    private val inflater = LayoutInflater.from(context)
    /**
     * Displayed list, possibly a search subset; originalList holds the last loaded list that was
     * not a subset of itself.
     */
    val cows = mutableListOf<Disease>()
    val originalList = mutableListOf<Disease>()
    val selection = mutableListOf<Disease>()

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    /**
     * With an empty list the display clears and originalList keeps its contents, since containsAll
     * of nothing is true.
     */
    override fun addAll(items: List<Disease>) {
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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Every row is wrapped, which the RowWrapper casts in onBindViewHolder rely on.
        val wrapper = RowWrapper(context)
        return Holder(wrapper.wrap(inflater.inflate(R.layout.row_disease, parent, false)))
    }

    override fun getItemCount(): Int = cows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // Selection is matched by name, so two diseases sharing a name are selected and deselected
        // together.
        val selected = selection.firstOrNull { it.name == cow.name } != null
        holder.itemView.findViewById<AppCompatTextView>(R.id.name).setText(cow.name)
        holder.itemView
            .findViewById<AppCompatTextView>(R.id.remarks).setText(cow.remarks ?: "----")
        holder.itemView.setOnClickListener {
            if (editMode) {
                if (selected) {
                    selection.removeAll { it.name == cow.name }
                    // Removing the last selection leaves edit mode and rebinds all rows.
                    if (selection.isEmpty()) {
                        editMode = false
                        notifyDataSetChanged()
                    }
                } else
                    selection.add(cow)
                notifyItemChanged(position)
            } else
                onCLick.invoke(cow, editMode)
        }
        holder.itemView.setOnLongClickListener {
            // notifyDataSetChanged is needed because every row's edit-mode look changes, not only
            // this row's.
            editMode = !editMode
            if (editMode) selection.add(cow) else selection.clear()
            notifyDataSetChanged()
            true
        }
        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)
        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
    }


    class Holder(v: View) : RecyclerView.ViewHolder(v)
}
