/*
 * Lists calf feeding records in a RecyclerView. Each row is wrapped in a RowWrapper that shows
 * edit mode, a check mark and upload status. `cows` holds the rows on screen, while `originalList`
 * keeps the last full list handed to addAll. `selection` collects the rows picked in edit mode and
 * matches them by calf_id. Binding looks up the calf name and the stock item in the database, and
 * a tap either toggles the selection or passes the record to onClick.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.CFeeding
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper
import kotlinx.android.synthetic.main.row_cfeeding.view.*

class CalfFeedingAdapter(var context: Context, val onClick: (CFeeding) -> Unit) :
    RecyclerView.Adapter<CalfFeedingAdapter.Holder>(), SAdapter<CFeeding> {

    // Shared by every row. While it is true, taps toggle selection instead of calling onClick.
    var editMode = false
    private val inflater = LayoutInflater.from(context)
    val cows = mutableListOf<CFeeding>()
    val originalList = mutableListOf<CFeeding>()
    // Membership is judged by calf_id, so several feedings of one calf are checked and unchecked
    // together.
    val selection = mutableListOf<CFeeding>()
    val db = C.getDb(context)

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    // Leaves edit mode and redraws every row so that no check marks remain.
    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun addAll(items: List<CFeeding>) {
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
        val inflated = inflater.inflate(R.layout.row_cfeeding, parent, false)
        val wrapped = wrapper.wrap(inflated)
        return Holder(wrapped)
    }

    override fun getItemCount() = cows.size


    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        var name: String? = cow.name
        // When the record carries no name, the cow table is used instead. If that finds nothing
        // too, the row shows empty text.
        if (name == null)
            name = db.getCowById(cow.calf_id)?.name
        val found = selection.firstOrNull { it.calf_id == cow.calf_id }
        val selected = found != null

        holder.itemView.name.text = name
        val stock = db.getSingleStockById(cow.item_id)
        // An unknown item leaves the unit empty, so a quantity of 5 reads "Quantity: 5 " with no
        // unit.
        val unit = if (stock != null) {
            holder.itemView.item.text = stock.name
            stock.unit
        } else {
            holder.itemView.item.text = ""
            ""
        }
        holder.itemView.quantity.text = "Quantity: ${cow.quantity} $unit"

        holder.itemView.date.text = MDate(cow.date).smartDate()

        // `selected` is fixed at bind time. notifyItemChanged rebinds the row, so the next tap
        // sees the new state.
        holder.itemView.setOnClickListener {
            if (editMode) {
                if (selected) {
                    selection.removeAll { it.calf_id == cow.calf_id }
                    // Unchecking the last selected row ends edit mode for all rows.
                    if (selection.isEmpty()) {
                        editMode = false
                        notifyDataSetChanged()
                    }
                } else
                    selection.add(cow)
                notifyItemChanged(position)
            } else onClick(cow)
        }
        // A long press flips edit mode for all rows; turning it on adds this row, turning it off
        // clears the selection. Returning true consumes the
        // press, so the click listener does not also run.
        holder.itemView.setOnLongClickListener {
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
