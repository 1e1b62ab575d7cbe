/*
 * Shows clients in a RecyclerView and lets the user select several of them. addAll fills the shown
 * list cows and keeps originalList for searches. onBindViewHolder wires each row so that a tap
 * either opens the client through the callback or, in edit mode, toggles it in selection. Changes
 * to editMode and selection are followed by notify calls so that rows rebind and show the new
 * state.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Client
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper
import com.mikhaellopez.circularimageview.CircularImageView

/**
 * onCLick receives the tapped client. Its Boolean is always false, because it is only called while
 * editMode is off.
 */
class ClientAdapter(val context: Context, var onCLick: (Client,Boolean) -> Unit) : RecyclerView.Adapter<ClientAdapter.Holder>(), SAdapter<Client> {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    val cows = mutableListOf<Client>()
    /**
     * A search passes a subset of it and leaves it intact; a loaded list replaces it.
     */
    val originalList = mutableListOf<Client>()
    var editMode = false
    /**
     * Membership is tested by name, so clients that share a name are checked and unchecked
     * together.
     */
    val selection = mutableListOf<Client>()


    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    fun clearSelection(){
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }


    override fun addAll(items: List<Client>) {
        cows.clear()
        notifyDataSetChanged()
        cows.addAll(items)
        notifyDataSetChanged()

        // An empty list passes containsAll, so it leaves originalList as it is. For example, with
        // [A, B, C] stored, [A] keeps the stored list and [A, D] replaces it.
        if (!originalList.containsAll(items)) {
            originalList.clear()
            originalList.addAll(items)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val wrapper = RowWrapper(context)
        val view = inflater.inflate(R.layout.row_client, parent, false)
        return Holder(wrapper.wrap(view))
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // This is read once per bind and captured by the listeners below. notifyItemChanged
        // rebinds the row, so the next tap sees the updated value.
        val selected = selection.firstOrNull { it.name == cow.name }!= null

        holder.itemView.findViewById<AppCompatTextView>(R.id.row_title).text = cow.name
        holder.itemView.findViewById<AppCompatTextView>(R.id.category).text = cow.type


        holder.itemView.setOnClickListener {
            if (editMode){
                if (selected){
                    selection.removeAll { it.name == cow.name }
                    if (selection.isEmpty()){
                        editMode = false
                        notifyDataSetChanged()
                    }
                }
                else{
                    selection.add(cow)
                }
                notifyItemChanged(position)
            }
            else {
                onCLick(cow, editMode)
            }
        }
        holder.itemView.setOnLongClickListener {
            editMode = !editMode
            // Entering edit mode selects the pressed row, and leaving it drops every selection.
            // All rows rebind so that each one shows or hides its edit state.
            if (editMode) selection.add(cow) else selection.clear()
            notifyDataSetChanged()
            true
        }
        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)

        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)

        // Only a type of exactly "Client" gets the client icon; any other value gets the consumer
        // icon.
        holder.itemView.findViewById<CircularImageView>(R.id.imageIcon).setImageResource(if (cow.type == "Client"){
            R.drawable.ic_client
        }
        else{
            R.drawable.ic_consumer
        })
    }


    class Holder(v: View) : RecyclerView.ViewHolder(v) {

    }
}
