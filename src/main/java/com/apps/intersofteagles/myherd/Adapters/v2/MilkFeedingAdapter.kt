/*
 * A RecyclerView adapter that shows milk records as two kinds of row: date header rows for records
 * flagged isDateView, and wrapped record rows with AM, noon, PM and total amounts. addAll fills
 * the displayed list and keeps a fuller originalList for searches. A long click turns on edit mode
 * for every row and starts a selection. Clicks then add or remove records from it, and edit mode
 * ends when the selection empties. Outside edit mode, a click shows or hides the row's extras.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.toLitres
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Milk_record
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

import kotlinx.android.synthetic.main.row_milk.view.*

class MilkFeedingAdapter(context: Context,val onClick:(Milk_record)-> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), SAdapter<Milk_record> {

    var context = context
    private val inflater = LayoutInflater.from(context)
    val cows = mutableListOf<Milk_record>()
    // Full list behind searches; it is replaced only when addAll gets an item it does not already
    // hold.
    val originalList = mutableListOf<Milk_record>()
    private var NORMAL = 0
    private val DATEVIEW = 1

    fun clearSelection(){
        editMode=false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return if (cows[position].isDateView)DATEVIEW else NORMAL
    }

    var editMode = false
    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    // Records picked in edit mode; rows are matched against it by code, not by object identity.
    val selection = mutableListOf<Milk_record>()

    override fun addAll(items: List<Milk_record>) {
        // With an empty items list, containsAll is true, so the display empties but originalList
        // keeps its records.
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


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // Record rows are wrapped in RowWrapper because onBindViewHolder casts them to it; date
        // rows must inflate to a TextView for the same reason.
        if (viewType == NORMAL) {
            holder = Holder(RowWrapper(context)
                .wrap(inflater.inflate(R.layout.row_milk, parent, false))
                .minusTopMargins() )
        } else
            holder = Holder(inflater.inflate(R.layout.row_date_view, parent, false))
        return holder
    }

    override fun getItemCount(): Int = cows.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val cow = cows[position]
        if (holder.itemViewType != DATEVIEW) {
            // isSelected is fixed at bind time; the click handler relies on notifyItemChanged
            // rebinding the row to refresh it.
            val selected = selection.firstOrNull { it.code == cow.code }
            val isSelected = selected != null
            holder.itemView.title.text = cow.name
            holder.itemView.am.text = (cow.getAM()).toLitres()
            holder.itemView.noon.text = (cow.noon).toLitres()
            holder.itemView.pm.text = (cow.getPM()).toLitres()
            holder.itemView.total.text = "${cow.total}"
            holder.itemView.date.text = MDate(cow.date).smartDate()
            holder.itemView.setOnClickListener {
                if (editMode) {
                    if (isSelected)
                    {
                        selection.removeAll { it.code==cow.code }
                        // Removing the last selected record leaves edit mode, and the whole list
                        // is redrawn so every row drops its edit state.
                        if (selection.isEmpty()){
                            editMode=false
                            notifyDataSetChanged()
                        }
                    }
                    else selection.add(cow)
                    notifyItemChanged(position)
                } else
                    holder.itemView.extras.visibility =if (holder.itemView.extras.visibility != View.GONE) View.GONE else View.VISIBLE

            }
            // Entering edit mode selects this record; leaving it clears the whole selection.
            holder.itemView.setOnLongClickListener {
                editMode = !editMode
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                true
            }

            // The total's colour marks whether the record has been uploaded.
            holder.itemView.total.setTextColor(
                if (cow.isUploaded)
                    ContextCompat.getColor(context, R.color.colorPrimary)
                else{
                    ContextCompat.getColor(context, R.color.dark_gray)
                }
            )

            (holder.itemView as RowWrapper).setEditMode(editMode)

            (holder.itemView as RowWrapper).setChecked(isSelected)
            (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
        } else {
            (holder.itemView as TextView).text = MDate(cow.date).getDateViewDate()
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

}
