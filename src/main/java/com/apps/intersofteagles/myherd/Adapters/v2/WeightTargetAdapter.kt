/*
 * Shows weight targets in a RecyclerView, one row per target with its months and weight. addAll
 * fills the displayed list cows, and originalList keeps the full set. A long press toggles edit
 * mode and either seeds or clears selection. In edit mode a tap toggles that row in selection;
 * otherwise the tap passes the target to onClick. Selection is matched by months, so targets with
 * equal months count as the same entry.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.WTarget
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class WeightTargetAdapter(
    var context: Context,
    val onClick: (WTarget) -> Unit
) :
    RecyclerView.Adapter<WeightTargetAdapter.Holder>(), SAdapter<WTarget> {

    var editMode: Boolean = false

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    val cows: MutableList<WTarget> = mutableListOf()
    val originalList: MutableList<WTarget> = mutableListOf()
    val db = C.getDb(context)
    val selection = mutableListOf<WTarget>()

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun addAll(items: List<WTarget>) {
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

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): Holder {
        val wrapper = RowWrapper(context)

        // Each row is wrapped in a RowWrapper, and onBindViewHolder relies on this when it casts
        // itemView to RowWrapper.
        val view: View = wrapper.wrap(inflater.inflate(R.layout.row_weight_target, viewGroup, false))
        return Holder(view)

    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]

        // This value is computed at bind time and captured by the click listener, so every toggle
        // must rebind the row through notifyItemChanged for the next tap to see the new state.
        val selected = selection.any { it.months == cow.months }

        holder.itemView.findViewById<AppCompatTextView>(R.id.months).text = "${cow.months} months"
        holder.itemView.findViewById<AppCompatTextView>(R.id.weight).text = "${cow.weight} Kgs"

        holder.itemView.setOnClickListener {
            if (editMode) {
                if (selected) {
                    selection.removeAll { it.months == cow.months }
                    // Deselecting the last row leaves edit mode and rebinds all rows with editMode
                    // false.
                    if (selection.isEmpty()) {
                        editMode = false
                        notifyDataSetChanged()
                    }
                } else {
                    selection.add(cow)
                }
                notifyItemChanged(position)
            } else {

                onClick(cow)
            }
        }


        holder.itemView.setOnLongClickListener {
            editMode = !editMode
            // Entering edit mode selects the pressed row, and leaving it drops the whole
            // selection. Returning true consumes the long press, so no click follows it.
            if (editMode) selection.add(cow) else selection.clear()
            notifyDataSetChanged()
            true
        }

        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)
        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)

    }
}
