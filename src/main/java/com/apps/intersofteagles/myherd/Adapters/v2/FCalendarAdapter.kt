/*
 * Lists calendar events in a RecyclerView with a multi-select edit mode. addAll fills the shown
 * list cows and keeps originalList as the full set, and onBindViewHolder draws each row from cows.
 * Taps and long presses change the shared selection and editMode, then ask the adapter to redraw
 * so every row reflects them. Outside edit mode, a tap hands the event to onClick.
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
import com.apps.intersofteagles.myherd.POJOs.FCalendar
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper
import kotlinx.android.synthetic.main.row_extra.view.*

class FCalendarAdapter(var context: Context, val onClick: (FCalendar)->kotlin.Unit) : RecyclerView.Adapter<FCalendarAdapter.Holder>(), SAdapter<FCalendar> {

    private val inflater = LayoutInflater.from(context)

    // Rows shown, in display order; getItemCount and the positions in onBindViewHolder refer to
    // this list.
    val cows = mutableListOf<FCalendar>()
    val originalList = mutableListOf<FCalendar>()
    val selection = mutableListOf<FCalendar>()
    var editMode: Boolean = false

    val db = C.getDb(context)



    // Leaves edit mode and empties the selection, then redraws all rows so none stays checked.
    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }


    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    // An empty list clears the rows but keeps originalList, since containsAll of an empty list is
    // true.
    override fun addAll(items: List<FCalendar>) {
        cows.clear()
        notifyDataSetChanged()
        cows.addAll(items)
        notifyDataSetChanged()
        // A search passes a subset of originalList and leaves it intact; a loaded list replaces it.
        if (!originalList.containsAll(items)){
            originalList.clear()
            originalList.addAll(items)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, p1: Int): Holder {
        val wrapper = RowWrapper(context)
        return Holder(wrapper.wrap(inflater.inflate(R.layout.row_extra, parent, false)))
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // Rows match the selection by identity, so only the entry that was chosen is checked and
        // removed.
        val selected = selection.any { it === cow }
        holder.itemView.apply {
            name.text = cow.event
            // Cost is set empty on every bind so a reused row shows none.
            cost.text = ""

            desc.text = cow.desc

            val date: MDate = MDate(cow.date)
            this.date.text = date.smartDate()

            setOnClickListener {
                if (editMode){
                    if(selected) {
                        selection.removeAll { it === cow }
                        if(selection.isEmpty()){
                            editMode = false
                            notifyDataSetChanged()
                        }
                    } else
                        selection.add(cow)
                    // Rebinding this row refreshes the selected flag captured above. Without it, a
                    // second tap would act on the old value and add the event again.
                    notifyItemChanged(position)
                } else {
                    onClick.invoke(cow)
                }
            }
            setOnLongClickListener {
                editMode = editMode.not()
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                true
            }
            (this as RowWrapper).setEditMode(this@FCalendarAdapter.editMode)
            setChecked(selected)
            initStatus(cow.isUploaded)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

}
