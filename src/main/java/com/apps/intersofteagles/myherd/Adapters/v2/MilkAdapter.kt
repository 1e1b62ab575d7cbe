/*
 * Shows milk records in a RecyclerView as either date header rows or expandable milk rows that can
 * be selected. The state in cows, selection and editMode is read on every bind, so each change to
 * it is followed by a notify call to redraw the rows. A long press toggles edit mode, and in edit
 * mode taps add or remove records from the selection. addAll swaps the displayed rows while
 * keeping originalList as the full list that search results are drawn from.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.toLitres
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Milk_record
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class MilkAdapter(var context: Context, val onClick: (Milk_record) -> Unit) :

    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    SAdapter<Milk_record> {
    /**
     * Every row draws its edit state from this flag, so the whole list is redrawn.
     */
    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    /**
     * The displayed list is emptied and refilled, and the views are refreshed after each step.
     */
    override fun addAll(items: List<Milk_record>) {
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

    private val inflater = LayoutInflater.from(context)
    /**
     * Rows currently displayed, including date-header entries flagged isDateView; adapter
     * positions index into this list.
     */
    val cows: MutableList<Milk_record> = ArrayList()
    val originalList: MutableList<Milk_record> = ArrayList()
    /**
     * Records chosen in edit mode; entries are matched by code and date, not by identity.
     */
    val selection: MutableList<Milk_record> = ArrayList()
    var editMode = false
    private var NORMAL = 0

    private val DATEVIEW = 1

    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    /**
     * Date-header entries map to DATEVIEW (1) and all others to NORMAL (0); onCreateViewHolder
     * branches on this value.
     */
    override fun getItemViewType(position: Int): Int {
        return if (cows[position].isDateView) {
            DATEVIEW
        } else NORMAL

    }

    /**
     * p1 is the view type. Normal rows are wrapped in RowWrapper, so onBindViewHolder can cast
     * itemView to it, and date rows are inflated directly as the TextView it casts to.
     */
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): RecyclerView.ViewHolder {
        return if (p1 == NORMAL) {
            Holder(RowWrapper(context).wrap(inflater.inflate(R.layout.row_milk, p0, false)).minusTopMargins())
        } else {
            Holder(inflater.inflate(R.layout.row_date_view, p0, false))
        }
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, p1: Int) {
        val cow = cows[p1]


        if (holder.itemViewType != DATEVIEW) {

            // Selection is matched by code and date rather than by object, so a record reloaded
            // through addAll still shows as selected.
            val selected = selection.find { it.code == cow.code && it.date == cow.date } != null

            // Rows are recycled and a tap may have hidden extras, so every bind shows them again.
            holder.itemView.findViewById<LinearLayout>(R.id.extras).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.title).text = cow.name
            holder.itemView.findViewById<AppCompatTextView>(R.id.am).text = cow.getAM().toLitres()
            holder.itemView.findViewById<AppCompatTextView>(R.id.noon).text = cow.noon.toLitres()
            holder.itemView.findViewById<AppCompatTextView>(R.id.pm).text = cow.getPM().toLitres()
            holder.itemView.findViewById<AppCompatTextView>(R.id.total).text = cow.total.toLitres()
            holder.itemView.findViewById<AppCompatTextView>(R.id.date).text = MDate(cow.date).smartDate()

            /** Click and long click listeners **/

            holder.itemView.setOnClickListener { v ->

                if (editMode) {
                    /** Deal with selection **/

                    if (selected) selection.removeAll { it.code == cow.code && it.date == cow.date }.apply { if (selection.isEmpty()) initEditMode(false) } else selection.add(cow)

                    // Rebinding this row recomputes selected, so its checkbox follows the change.
                    // If removing the record leaves the selection empty, initEditMode(false) has
                    // already redrawn every row.
                    notifyItemChanged(p1)

                } else {
                    // Outside edit mode, a tap toggles extras between VISIBLE and GONE. The state
                    // isn't stored, so the next bind shows them again.
                    holder.itemView.findViewById<LinearLayout>(R.id.extras).visibility =
                        if (holder.itemView.findViewById<LinearLayout>(R.id.extras).visibility == View.GONE) View.VISIBLE else View.GONE
                    /** Expand cow details **/
                }
            }

            // Entering edit mode makes this record the first selection, and leaving it clears the
            // selection. Returning true consumes the press so the click listener doesn't also run.
            holder.itemView.setOnLongClickListener { v: View ->

                editMode = !editMode
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                true

            }
            // An uploaded record's total is drawn in colorPrimary and any other in dark_gray.
            holder.itemView.findViewById<AppCompatTextView>(R.id.total)
                .setTextColor(
                    if(cow.isUploaded) ContextCompat.getColor(context, R.color.colorPrimary) else ContextCompat.getColor(
                        context,
                        R.color.dark_gray))
            (holder.itemView as RowWrapper).setEditMode(editMode)

            (holder.itemView as RowWrapper).setChecked(selected)

            (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
        } else {
            (holder.itemView as TextView).text = MDate(cow.date).getDateViewDate()
        }
    }

    /**
     * Holds no view references, so onBindViewHolder looks up each view on every bind.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
