/*
 * Shows expenses in a RecyclerView, with date header rows mixed into the same list. An item
 * flagged isDateView is drawn as a plain TextView showing its date. Every other item is a
 * selectable expense row. Expense rows follow the same edit-mode scheme as the other list
 * adapters: `selection` and `editMode` drive each row's check mark and mode. Taps toggle selection
 * in edit mode and call `onClick` otherwise. Entries are matched by `id`, and `originalList` keeps
 * the unfiltered set for searching.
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
import com.apps.intersofteagles.myherd.POJOs.Expense
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class ExpensesAdapter(var context: Context,
                      val onClick: (Expense) -> Unit)
    : RecyclerView.Adapter<ExpensesAdapter.Holder>(), SAdapter<Expense> {

    /**
     * View-type keys. getItemViewType returns one for each position, and onCreateViewHolder uses
     * it to choose the layout.
     */
    private var NORMAL = 0
    private val DATEVIEW = 1
    private val inflater = LayoutInflater.from(context)
    var editMode = false
    /**
     * Items on screen, headers included, so getItemCount counts header rows too.
     */
    val cows = mutableListOf<Expense>()
    val originalList = mutableListOf<Expense>()
    val selection = mutableListOf<Expense>()

    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    override fun addAll(items: List<Expense>) {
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

    /**
     * For example, a list holding a header followed by two expenses gives the types 1, 0, 0.
     */
    override fun getItemViewType(position: Int) =
            if (cows[position].isDateView) DATEVIEW else NORMAL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // Any type other than NORMAL gets the header layout. That layout is not wrapped, so
        // binding casts it straight to TextView.
        return if (viewType == NORMAL) {
            val wrapper = RowWrapper(context)
            Holder(wrapper.wrap(inflater.inflate(R.layout.row_expense, parent, false))
                    .minusTopMargins())
        } else Holder(inflater.inflate(R.layout.row_date_view, parent, false))
    }

    override fun getItemCount() = cows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // Header rows get no click or long-click listeners, so they can never be selected or
        // opened.
        if (holder.itemViewType != DATEVIEW) {
            // Captured by the click listener below. It stays accurate because each selection
            // change triggers a rebind of this row.
            val selected = selection.any { it.id == cow.id }

            holder.itemView.findViewById<AppCompatTextView>(R.id.name)
                    .text = cow.item
            holder.itemView.findViewById<AppCompatTextView>(R.id.desc)
                    .text = cow.category
            holder.itemView.findViewById<AppCompatTextView>(R.id.cost)
                    .text = cow.cost.toMoney()
            holder.itemView.findViewById<AppCompatTextView>(R.id.date)
                    .text = MDate(cow.date).smartDate()
            holder.itemView.setOnClickListener {
                if (editMode) {
                    if (selected) {
                        // Drops all entries with this id. An empty selection ends edit mode and
                        // rebinds every row.
                        selection.removeAll { it.id == cow.id }
                        if (selection.isEmpty()) {
                            editMode = false
                            notifyDataSetChanged()
                        }
                    } else selection.add(cow)
                    notifyItemChanged(position)
                } else onClick(cow)
            }
            holder.itemView.setOnLongClickListener {
                // A long press flips edit mode. Turning it on selects this row, turning it off
                // clears the selection. Every row rebinds to show the new mode.
                editMode = !editMode
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                true
            }
            (holder.itemView as RowWrapper).setEditMode(editMode)
            (holder.itemView as RowWrapper).setChecked(selected)
            (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
        } else (holder.itemView as TextView).text = MDate(cow.date).dateViewDate
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
