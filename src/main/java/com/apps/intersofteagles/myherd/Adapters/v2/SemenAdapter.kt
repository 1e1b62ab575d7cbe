/*
 * Shows semen catalog entries (bull name, code, breed, straws, cost) in a RecyclerView, with a
 * long-press multi-select mode. addAll replaces the shown list cows and refreshes originalList
 * only when the items are not already in it, so filtered results can be drawn from originalList.
 * The editMode flag and the selection list are shared between binding and the row listeners. Each
 * listener changes them and then triggers a rebind. Entries are matched to the selection by
 * bull_name, and RowWrapper shows the edit state, check state and upload status.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Semen
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class SemenAdapter(val context: Context, var onCLick: (Semen, editMode: Boolean) -> Unit) :
    RecyclerView.Adapter<SemenAdapter.Holder>()
    , SAdapter<com.apps.intersofteagles.myherd.POJOs.Semen> {
    class Holder(view: View): RecyclerView.ViewHolder(view)
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * This is the list the adapter draws; its size is getItemCount and its index is the row
     * position.
     */
    val cows = mutableListOf<Semen>()
    var editMode = false
    val originalList = mutableListOf<Semen>()
    /**
     * Holds the entries chosen in edit mode; a row counts as chosen if any entry here has the same
     * bull_name.
     */
    val selection = mutableListOf<Semen>()

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    fun clearSelection(){
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun addAll(items: List<com.apps.intersofteagles.myherd.POJOs.Semen>) {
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
            inflater.inflate(R.layout.semen_catalog_row, parent, false)
        )
        return Holder(view)
    }

    override fun getItemCount(): Int = cows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // The click listener keeps this bind-time value. Each toggle calls notifyItemChanged, so
        // the next bind sees the updated selection. Entries with the same bull_name tick and
        // untick as one.
        val checked = selection.firstOrNull {it.bull_name == cow.bull_name} != null
        holder.itemView.apply {
            findViewById<AppCompatTextView>(R.id.bull_name).text = cow.bull_name
            findViewById<AppCompatTextView>(R.id.bull_code).text = cow.bull_code
            findViewById<AppCompatTextView>(R.id.cost).text = "Ksh${cow.cost}"
            findViewById<AppCompatTextView>(R.id.breed).text = "Breed: ${cow.breed}"
            findViewById<AppCompatTextView>(R.id.straws).text = "Straws: ${cow.straws}"
            setOnClickListener {
                if(editMode) {
                    if(checked){
                        // This removes all entries with the matching bull_name, not just this
                        // object.
                        selection.removeAll { it.bull_name == cow.bull_name }
                        // An emptied selection ends edit mode and triggers a full redraw, so no
                        // row keeps showing edit controls.
                        if(selection.isEmpty()){
                            editMode = false
                            notifyDataSetChanged()
                        }
                    } else {
                        selection.add(cow)
                    }
                    notifyItemChanged(position)
                } else {
                    // The callback is reached only outside edit mode, so its flag argument is
                    // always false.
                    onCLick.invoke(cow, editMode)
                }
            }

            setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(p0: View?): Boolean {
                    editMode = !editMode
                    // Turning edit mode on starts the selection with the pressed entry; turning it
                    // off empties the selection.
                    if(editMode) selection.add(cow) else selection.clear()
                    notifyDataSetChanged()
                    return true
                }
            })
        }
        (holder.itemView as RowWrapper).apply {
            setEditMode(this@SemenAdapter.editMode)
            setChecked(checked)
            initStatus(cow.isUploaded)
        }
    }
}
