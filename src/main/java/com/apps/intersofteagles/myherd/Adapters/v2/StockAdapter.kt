/*
 * Lists stock items in a RecyclerView with quantity, reorder level and unit price, tinting
 * inactive items with the select colour, and supports long-press multi-select. addAll shows every
 * item, while addAllAfterLoad shows only active ones. Both reset originalList only when it lacks
 * some of the incoming items, so filtering within the loaded set keeps the full list. Outside edit
 * mode a tap calls onCLick; inside it, a tap toggles selection, with items matched by name alone.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Commoners.toMoney
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Stock
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class StockAdapter (val context:
                            Context, var onCLick:
                            (Stock, Boolean)->Unit): RecyclerView.Adapter<StockAdapter.Holder>(),
    SAdapter<Stock> {

    /**
     * Sets edit mode and rebinds every row; the current selection is left as it is.
     */
    override fun initEditMode(editMode: Boolean) {
        this.editMode = editMode
        notifyDataSetChanged()
    }

    /**
     * Leaves edit mode, empties the selection and rebinds all rows.
     */
    fun clearSelection() {
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }


    private val inflater = LayoutInflater.from(context)
    val cows  = mutableListOf<Stock>()
    val originalList = mutableListOf<Stock>()
    var editMode = false
    val selection = mutableListOf<Stock>()

    /**
     * Shows all items, inactive ones included. With originalList [A, B], addAll([B]) keeps [A, B]
     * as the original, while addAll([C]) makes [C] the original.
     */
    override fun addAll(items: List<Stock>) {
        cows.clear()
        notifyDataSetChanged()
        cows.addAll(items)
        notifyDataSetChanged()
        if(!originalList.containsAll(items)) {
            originalList.clear()
            originalList.addAll(items)
        }
    }

    // Shows only active stock, while keeping the full list as the original
    fun addAllAfterLoad(items: List<Stock>) {
        // The containsAll check below uses the unfiltered items. So with an inactive X, calling
        // this with [A, X] stores [A, X] in originalList but shows only A.
        cows.clear()
        notifyDataSetChanged()
        cows.addAll(items.filter { it.isActive})
        notifyDataSetChanged()
        if(!originalList.containsAll(items)) {
            originalList.clear()
            originalList.addAll(items)
        }
    }

    /**
     * Wrapping each inflated row in a RowWrapper is what lets onBindViewHolder cast itemView to
     * RowWrapper.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val wrapper = RowWrapper(context).wrap(inflater.inflate(R.layout
            .stock_row, parent, false))
        return Holder(wrapper)
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow = cows[position]
        // Matches by name only, so two stock entries with the same name are checked and unchecked
        // together. The flag is fixed at bind time and read by the listener, which is why each
        // change is followed by a rebind.
        val selected = selection.firstOrNull { it.name == cow.name } != null
        holder.itemView.findViewById<AppCompatTextView>(R.id.name)
            .apply {
            text = cow.name
        }
        holder.itemView.findViewById<AppCompatTextView>(R.id.stock).apply {
            text = "${cow.qty} ${cow.unit}"
        }
        holder.itemView.findViewById<AppCompatTextView>(R.id.reoder).apply {
            text = "Reorder at: ${cow.reoder} ${cow.unit}"
        }
        holder.itemView.findViewById<AppCompatTextView>(R.id.unit_price).apply {
            text = "Unit Price: ${cow.unitPrice.toMoney()}"
        }
        // White for active stock, the select colour for inactive stock.
        holder.itemView.findViewById<CardView>(R.id.cow_cardview).apply {
            setCardBackgroundColor(ContextCompat.getColor(context, if(cow.isActive) android.R.color
                .white else R.color.select))
        }
        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                if(editMode) {
                    // Removing the last selected name ends edit mode and rebinds everything;
                    // otherwise only this row is rebound.
                    if(selected) {
                        selection.removeAll { it.name ==cow.name }
                        if(selection.isEmpty())  {
                            editMode = false
                            notifyDataSetChanged()
                        }
                    }
                    else selection.add(cow)
                    notifyItemChanged(position)
                }
                else onCLick(cow, editMode)
            }
        })
        holder.itemView.setOnLongClickListener(object: View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // A long press flips edit mode: entering it selects this row, and leaving it
                // clears every selection.
                editMode = !editMode
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                return true
            }
        })
        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(selected)
        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
    }
    class Holder(view: View): RecyclerView.ViewHolder(view)
}
