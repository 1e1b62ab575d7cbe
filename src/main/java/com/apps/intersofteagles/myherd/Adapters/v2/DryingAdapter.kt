/*
 * Shows drying records in a RecyclerView and keeps a multi-select edit mode inside the adapter.
 * addAll fills `cows`, the list on screen, and keeps `originalList` as the full set that a search
 * filters. Binding reads `editMode` and `selection` to set each row's mode and check mark. In edit
 * mode a tap adds or removes the row from the selection; otherwise it goes to `onCLick`. A long
 * press switches the mode. Selection entries are matched by `insemination_id`.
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
import com.apps.intersofteagles.myherd.POJOs.Drying
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class DryingAdapter(val context: Context,
                    var onCLick: (Drying, Boolean) -> Unit)
    : RecyclerView.Adapter<DryingAdapter.Holder>(), SAdapter<Drying> {
    private val inflater = LayoutInflater.from(context)
    var editMode = false
    /**
     * Rows on screen; getItemCount and onBindViewHolder index into this list.
     */
    val cows = mutableListOf<Drying>()
    val originalList = mutableListOf<Drying>()
    /**
     * Records chosen in edit mode. Membership is checked by insemination_id, not by object
     * identity.
     */
    val selection = mutableListOf<Drying>()

    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    override fun addAll(items: List<Drying>) {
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
        val wrapper = RowWrapper(context)
        return Holder(wrapper.wrap(inflater.inflate(R.layout.row_drying, parent, false)))
    }

    override fun getItemCount() = cows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // Computed once per bind and captured by the click listener. This holds because every
        // change to `selection` is followed by notifyItemChanged or notifyDataSetChanged, so the
        // row rebinds with a fresh value.
        val selected = selection.any { it.insemination_id == cow.insemination_id }

        holder.itemView.findViewById<AppCompatTextView>(R.id.name)
                .text = cow.insemination
        holder.itemView.findViewById<AppCompatTextView>(R.id.remark)
                .text = cow.remarks
        holder.itemView.findViewById<AppCompatTextView>(R.id.date)
                .text = MDate(cow.date).smartDate()
        holder.itemView.setOnClickListener {
            if (editMode) {
                if (selected) {
                    // Removes every entry with this id. When the last one goes, edit mode ends and
                    // all rows rebind so their check boxes disappear.
                    selection.removeAll { it.insemination_id == cow.insemination_id }
                    if (selection.isEmpty()) {
                        editMode = false
                        notifyDataSetChanged()
                    }
                } else selection.add(cow)
                notifyItemChanged(position)
            } else onCLick(cow, editMode)
        }
        holder.itemView.setOnLongClickListener {
            // A long press flips edit mode; turning it on adds this row to the selection, turning
            // it off clears the selection. Every row rebinds to show the new mode.
            editMode = !editMode
            if (editMode) selection.add(cow) else selection.clear()
            notifyDataSetChanged()
            true
        }
        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)
        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
