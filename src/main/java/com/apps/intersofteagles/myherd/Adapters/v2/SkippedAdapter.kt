package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Skipped
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class SkippedAdapter(
    val context: Context,
    var onCLick: (skipped: Skipped, isEdit: Boolean) -> Unit
) : RecyclerView.Adapter<SkippedAdapter.Holder>(), SAdapter<Skipped> {

    var editMode = false

    private val inflater = LayoutInflater.from(context)
    val cows = mutableListOf<Skipped>()
    val originalList = mutableListOf<Skipped>()
    val selection = mutableListOf<Skipped>()

    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    override fun addAll(items: List<Skipped>) {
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


    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val wrapper = RowWrapper(context)
        return Holder(wrapper.wrap(inflater.inflate(R.layout.row_drying, parent, false)))
    }

    override fun getItemCount() = cows.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = cows[position]
        val selected = selection.find { it.row_id == item.row_id } != null
        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = item.cow
        holder.itemView.findViewById<AppCompatTextView>(R.id.date).text =
            MDate(item.date).smartDate()
        holder.itemView.findViewById<AppCompatTextView>(R.id.remark).text = item.remarks

        holder.itemView.setOnClickListener {
            if (editMode) {
                if (selected) {
                    selection.removeAll { s -> s.row_id == item.row_id }
                    if (selection.isEmpty()) {
                        editMode = false;
                        notifyDataSetChanged()
                    }
                } else
                    selection.add(item)

                notifyItemChanged(position)
            } else onCLick(item, editMode)
        }

        holder.itemView.setOnLongClickListener {
            editMode = !editMode
            if (editMode) selection.add(item) else selection.clear()
            notifyDataSetChanged()
            true
        }

        (holder.itemView as RowWrapper).setEditMode(editMode)

        (holder.itemView as RowWrapper).setChecked(selected)

        (holder.itemView as RowWrapper).initStatus(item.isUploaded)
    }

}
