/*
 * Lists calving records and mixes plain date header rows with RowWrapper-wrapped entries. The
 * `post` flag decides what an entry shows: the dam's name alone, or the calf's name with "Born:"
 * and "Dam:" lines. The list handling follows the same scheme as the feeding list. `cows` is what
 * is shown, `originalList` is the full loaded set, and `selection` matches rows by calf_code.
 * Upload status comes from the dam's record and not from the calving record.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.DB.DbHandler
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Calved
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper
import kotlinx.android.synthetic.main.calved_row.view.*

class CalvedAdapter(
    val context: Context, val post: Boolean = false,
    var onCLick: (Calved, Boolean) -> Unit
) :
    RecyclerView.Adapter<CalvedAdapter.Holder>(), SAdapter<Calved> {

    var editMode = false
    private val inflater = LayoutInflater.from(context)
    val cows = mutableListOf<Calved>()
    val originalList = mutableListOf<Calved>()
    val selection = mutableListOf<Calved>()
    // Used while binding to resolve the dam named in each record.
    var db: DbHandler = C.getDb(context)

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun addAll(items: List<Calved>) {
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

    // Date headers (isDateView) get their own view type and row, as in DewormAdapter.
    override fun getItemViewType(position: Int) = if (cows[position].isDateView) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Header rows are bare TextViews without a RowWrapper, so binding must not reach the
        // RowWrapper casts for them.
        if (viewType == 1) return Holder(inflater.inflate(R.layout.row_date_view, parent, false))
        val wrapper = RowWrapper(context)
        val inflated = inflater.inflate(R.layout.calved_row, parent, false)
        val wrapped = wrapper.wrap(inflated)
        return Holder(wrapped)
    }

    override fun getItemCount() = cows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val calve = cows[position]
        // The early return keeps header rows away from the click handlers and RowWrapper casts
        // below.
        if (calve.isDateView) {
            (holder.itemView as TextView).text = MDate(calve.date).dateViewDate
            return
        }
        val dam = db.getCowById(calve.cow)
        // Selection is matched by calf_code, so records sharing a code count as one selection.
        val found = selection.firstOrNull { it.calf_code == calve.calf_code }
        val selected = found != null
        // In post mode the row shows the dam, otherwise the calf
        holder.itemView.cow.text = if (post) {
            // Falls back from the dam's name to the raw `cow` value, and then to the calf's name
            // when both are missing.
            dam?.name ?: calve.cow ?: calve.calf_name
        } else calve.calf_name
        // Outside post mode this reads "Born: " followed by the smart date. In post mode only the
        // date is shown.
        holder.itemView.date.text = "${if (post) "" else "Born: "}${MDate(calve.date).smartDate()}"
        if (!post)
            holder.itemView.dam.text = "Dam: ${dam?.name ?: calve.cow}"
        holder.itemView.setOnClickListener {
            if (editMode) {
                if (selected) {
                    selection.removeAll { it.calf_code == calve.calf_code }
                    if (selection.isEmpty()) {
                        editMode = false
                        notifyDataSetChanged()
                    }
                } else
                    selection.add(calve)
                notifyItemChanged(position)
            } else onCLick(calve, editMode)
        }
        // A long press flips edit mode for every row; entering adds this row to the selection,
        // leaving clears it. Returning true stops the click listener from also firing.
        holder.itemView.setOnLongClickListener {
            editMode = !editMode
            if (editMode) selection.add(calve) else selection.clear()
            notifyDataSetChanged()
            true
        }
        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)
        (holder.itemView as RowWrapper).initStatus(dam?.isUploaded == true)
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v)
}
