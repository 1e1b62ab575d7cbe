/*
 * Lists cows in a RecyclerView with a long-press multi-select edit mode. addAll sets the shown
 * list cows and keeps originalList as the full set, and onBindViewHolder draws each row with its
 * name, category and photo. Taps and long presses change the shared selection and editMode, then
 * request a redraw so rows show the current state. Outside edit mode, a tap is passed to onCLick.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Cow
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper
import kotlinx.android.synthetic.main.cow_row.view.*

class HerdAdapter(
    val context: Context,
    var onCLick: (Cow, Boolean) -> kotlin.Unit
) :
    RecyclerView.Adapter<HerdAdapter.Holder>(), SAdapter<Cow> {

    private val inflater = LayoutInflater.from(context)

    val cows = mutableListOf<Cow>()
    val originalList = mutableListOf<Cow>()
    val selection = mutableListOf<Cow>()
    var editMode: Boolean = false


    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }


    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    override fun addAll(items: List<Cow>) {
        // Passing an empty list clears the rows but keeps originalList, since containsAll of an
        // empty list is true.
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
        return Holder(wrapper.wrap(inflater.inflate(R.layout.cow_row, parent, false)))
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // Selection matches by cowcode, so a different object for the same cow, such as one from a
        // reloaded list, still shows as checked.
        val selected = selection.any { it.cowcode == cow.cowcode }
        holder.itemView.apply {
            row_title.text = cow.name
            category.text = cow.category
            C.loadPhoto(C.getFarmerCowId(cow.id), imageIcon, false, null)
            setOnClickListener {
                if (editMode){
                    if(selected) {
                        selection.removeAll { it.cowcode == cow.cowcode }
                        // Unselecting the last cow ends edit mode, and all rows are redrawn so
                        // each leaves it.
                        if(selection.isEmpty()){
                            this@HerdAdapter.editMode = false
                            notifyDataSetChanged()
                        }
                    } else
                        selection.add(cow)
                    // Rebinding this row refreshes the selected flag captured above, which the
                    // next tap reads.
                    notifyItemChanged(position)
                } else {
                    // This branch runs only outside edit mode, so the flag passed here is always
                    // false.
                    onCLick.invoke(cow, editMode)

                }
            }
            // A long press flips edit mode, adding this cow on entry and clearing the selection on
            // exit, then redraws all rows so each shows the new mode.
            setOnLongClickListener {
                editMode = editMode.not()
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                true
            }
            (this as RowWrapper).setEditMode(this@HerdAdapter.editMode)
            setChecked(selected)
            initStatus(cow.isUploaded)
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

}
