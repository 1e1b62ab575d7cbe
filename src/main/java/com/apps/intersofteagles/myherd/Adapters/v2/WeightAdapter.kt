/*
 * Lists weight recordings in a RecyclerView, each as a row_wrecording layout wrapped in a
 * RowWrapper. Each row shows name, weight, height, date and the server-side age, variance and
 * status. addAll replaces the shown list and keeps originalList as the full set for searches. A
 * tap passes the recording to onClick unless edit mode is on, in which case it toggles the
 * recording in selection. A long press enters edit mode with that recording selected, or leaves it
 * and clears the selection, and every bind pushes the edit mode, checked state and upload status
 * into the RowWrapper.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.WRecording
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class WeightAdapter(context: Context, val onClick:((WRecording)->Unit)) : RecyclerView.Adapter<WeightAdapter.Holder>(),SAdapter<WRecording> {
    var context : Context = context
    private val inflater = LayoutInflater.from(context)
    val cows : MutableList<WRecording> = mutableListOf()
    var editMode = false
    /**
     * Sets the mode and rebinds all rows so each RowWrapper shows it; the selection is not
     * touched.
     */
    override fun initEditMode(editMode:Boolean){
        this.editMode = editMode
        notifyDataSetChanged()
    }
    fun clearSelection(){
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }
    val originalList : MutableList<WRecording> = mutableListOf()
    val selection: MutableList<WRecording> = mutableListOf()
    val db = C.getDb(context)
    override fun addAll(items: List<WRecording>) {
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
    /**
     * With a single view type every row is a RowWrapper, which is why onBindViewHolder can cast
     * itemView to it.
     */
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): Holder {
        val wrapper = RowWrapper(this.context)
        val view =  wrapper.wrap(this.inflater.inflate(R.layout.row_wrecording, p0, false))
        return Holder(
            view
        )
    }
    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, p1: Int) {
        val cow = cows[p1]
        // Selection matches by cow_id and date, so only the recording that was chosen shows as
        // selected.
        val selected = selection.any { it.cow_id == cow.cow_id && it.date == cow.date }
        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text=  cow.name
        // A weight of 250 displays as "250 Kgs".
        holder.itemView.findViewById<AppCompatTextView>(R.id.weight).text= "${cow.weight} Kgs"
        // Height comes from the view the holder looked up once at creation; the other fields are
        // found on each bind.
        holder.height.text= "Height: ${cow.height}"
        // Age, variance and status are the server's; a weighing it has not seen yet shows none.
        holder.itemView.findViewById<AppCompatTextView>(R.id.age).text = if (cow.age.isNullOrEmpty()) "" else "${cow.age} months"
        holder.itemView.findViewById<AppCompatTextView>(R.id.variance).text= if (cow.variance.isNullOrEmpty()) "" else "Variance: ${cow.variance}"
        holder.itemView.findViewById<AppCompatTextView>(R.id.status).text= if (cow.status.isNullOrEmpty()) "" else "Status: ${cow.status}"
        holder.itemView.findViewById<AppCompatTextView>(R.id.date).text=  MDate(cow.date).smartDate()


        holder.itemView.setOnClickListener {
            if (editMode) {
                if (selected) {
                    // Drops every entry with this cow_id and date, not just one. notifyItemChanged
                    // then rebinds the row so its captured selected value is refreshed.
                    selection.removeAll { it.cow_id == cow.cow_id && it.date == cow.date }
                    if (selection.isEmpty()) {
                        editMode = false
                        notifyDataSetChanged()
                    }
                }
                else selection.add(cow)
                notifyItemChanged(p1)
            }
            else onClick(cow)
        }
        holder.itemView.setOnLongClickListener {
            editMode = !editMode
            // Entering edit mode selects the pressed recording, and leaving it empties the
            // selection; returning true marks the long press as handled.
            if (editMode) selection.add(cow) else selection.clear()
            notifyDataSetChanged()
            true
        }
        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)
        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)


    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        var height: TextView = view.findViewById(R.id.height)
    }
}
