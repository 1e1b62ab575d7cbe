/*
 * Lists post-mortem records in a RecyclerView and adds a multi-select mode: a long press turns it
 * on, and taps then toggle rows. addAll fills the shown list cows and keeps originalList as the
 * last full list, so a search can filter against it. At bind time each row reads the shared
 * editMode flag and the selection list. The click and long-click listeners change those two values
 * and then call notify methods to redraw. Rows are matched to the selection by record name, and
 * RowWrapper draws the edit state, checkmark and upload status.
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
import com.apps.intersofteagles.myherd.POJOs.PMRecords
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class PostMortemAdapter(val context: Context, var onCLick: (PMRecords, editMode: Boolean) -> Unit) :
    RecyclerView.Adapter<PostMortemAdapter.Holder>(), SAdapter<PMRecords> {
    class Holder(view: View): RecyclerView.ViewHolder(view)
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * These are the rows on screen, indexed by adapter position; after a search they may be only a
     * subset of originalList.
     */
    val cows = mutableListOf<PMRecords>()
    var editMode = false
    val originalList = mutableListOf<PMRecords>()
    /**
     * Holds the records picked in edit mode; rows count as picked by matching name, not by object
     * identity.
     */
    val selection = mutableListOf<PMRecords>()

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    fun clearSelection(){
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun addAll(items: List<PMRecords>) {
        cows.clear()
        notifyDataSetChanged()
        cows.addAll(items)
        notifyDataSetChanged()
        // A search passes a subset of originalList and leaves it intact; a loaded list replaces it.
        if(!originalList.containsAll(items)){
            originalList.clear()
            originalList.addAll(items)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = RowWrapper(context).wrap(
            inflater.inflate(R.layout.row_pmrecord, parent, false)
        )
        return Holder(view)
    }

    override fun getItemCount(): Int = cows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // This value is computed once per bind and captured by the click listener below. It stays
        // accurate because every toggle calls notifyItemChanged, which rebinds this row. Two
        // records with the same name show as checked together.
        val checked = selection.firstOrNull{it.name == cow.name} != null
        holder.itemView.apply {
            findViewById<AppCompatTextView>(R.id.result).text = cow.results
            findViewById<AppCompatTextView>(R.id.vet).text = cow.vet
            findViewById<AppCompatTextView>(R.id.cost).text = "Cost: ${this@PostMortemAdapter.context.resources.getString(R.string.currency)}${cow.cost}"
            findViewById<AppCompatTextView>(R.id.name).text = cow.name
            findViewById<AppCompatTextView>(R.id.date).text = MDate(cow.date).smartDate()
            setOnClickListener {
                if(editMode) {
                    if(checked){
                        // This drops every entry with this name, so unticking one row also unticks
                        // any others that share it.
                        selection.removeAll { it.name == cow.name }
                        // When the last row is unticked, the adapter leaves edit mode and redraws
                        // every row so their edit controls go away.
                        if(selection.isEmpty()){
                            editMode = false
                            notifyDataSetChanged()
                        }
                    } else {
                        selection.add(cow)
                    }
                    notifyItemChanged(position)
                } else {
                    // This branch runs only when editMode is false, so the callback always
                    // receives false.
                    onCLick.invoke(cow, editMode)
                }
            }

            setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(p0: View?): Boolean {
                    editMode = !editMode
                    // Entering edit mode selects the pressed row; leaving it with a second long
                    // press discards the whole selection.
                    if(editMode) selection.add(cow) else selection.clear()
                    notifyDataSetChanged()
                    return true
                }
            })
        }
        (holder.itemView as RowWrapper).apply {
            setEditMode(this@PostMortemAdapter.editMode)
            setChecked(checked)
            initStatus(cow.isUploaded)
        }
    }
}
