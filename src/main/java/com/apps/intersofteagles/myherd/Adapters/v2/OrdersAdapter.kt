/*
 * Lists orders mixed with date header rows, where a row counts as a header when its Order has
 * isDateView set. Order rows are wrapped in a RowWrapper that shows upload status, edit mode and a
 * checked state. addAll replaces the shown list cows and refreshes originalList unless the new
 * items are a subset of it. editMode and selection are shared across all rows. Long press and taps
 * in edit mode change them, and a rebind applies them to each row's RowWrapper.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.toMoney
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Order
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class OrdersAdapter(var context: Context, val onClick: (Order) -> Unit): RecyclerView.Adapter<OrdersAdapter.Holder>(), SAdapter<Order> {

    var editMode = false

    val inflater = LayoutInflater.from(context)
    val cows = mutableListOf<Order>()

    val originalList = mutableListOf<Order>()

    /**
     * getItemViewType returns these values, and onCreateViewHolder treats any type other than
     * NORMAL as a date row.
     */
    private var NORMAL = 0
    private val DATEVIEW = 1

    /**
     * Membership is tested by id, not by object equality, in both binding and click handling.
     */
    val selection = mutableListOf<Order>()

    /**
     * Turns edit mode off and redraws every row so checks and edit state disappear.
     */
    fun clearSelection(){
        editMode = false
        selection.clear()
        notifyDataSetChanged()
    }

    override fun initEditMode(editMode: Boolean) {
        this@OrdersAdapter.editMode = editMode
        notifyDataSetChanged()
    }

    /**
     * An empty list is contained in any list, so passing one empties the display but keeps
     * originalList.
     */
    override fun addAll(items: List<Order>) {
        this.cows.clear()
        notifyDataSetChanged()
        cows.addAll(items)
        notifyDataSetChanged()

        // A search passes a subset of originalList and leaves it intact; a loaded list replaces it.
        if(!originalList.containsAll(items)){
            originalList.clear()
            originalList.addAll(items)
        }
    }

    override fun getItemViewType(position: Int) = if(cows[position].isDateView) DATEVIEW else NORMAL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrdersAdapter.Holder {
        return if(viewType==NORMAL) {

            // Only NORMAL holders get the RowWrapper, which the later casts in onBindViewHolder
            // rely on.
            Holder(RowWrapper(this.context).wrap(inflater.inflate(R.layout.order_row, parent, false)).minusTopMargins())
        } else{
            Holder(inflater.inflate(R.layout.row_date_view, parent, false))
        }

    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: OrdersAdapter.Holder, position: Int) {
        val cow = cows[position]

        if(holder.itemViewType != DATEVIEW) {

            // Captured by the click listener below, so it holds the state at bind time;
            // notifyItemChanged after a tap rebinds the row to refresh it.
            val selected = selection.firstOrNull { it.id == cow.id } != null

            // The order's name field is used as a stock id, and the raw value is shown when no
            // stock matches.
            holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = C.getDb(
                context
            ).getSingleStockById(cow.name)?.name ?: cow.name
            holder.itemView.findViewById<AppCompatTextView>(R.id.amount).text = "Amount: ${cow.amount}"
            holder.itemView.findViewById<AppCompatTextView>(R.id.supplier).text = "Supplier: ${cow.supplier}"

            // If cost or amount is not numeric, the error is logged and the cost text is cleared
            // for this bind.
            try {
                // For example, cost "2.5" and amount "4" give 10.0, which toMoney then formats.
                holder.itemView.findViewById<AppCompatTextView>(R.id.cost).text =
                        (cow.cost.toDouble() * cow.amount.toDouble()).toMoney()
            }catch (e:NumberFormatException){
                holder.itemView.findViewById<AppCompatTextView>(R.id.cost).text = ""
                Log.e(this::class.java.simpleName, e.localizedMessage?:"444")
            }

            holder.itemView.findViewById<AppCompatTextView>(R.id.date).text = MDate(cow.date).smartDate()

            holder.itemView.setOnClickListener {
                if(editMode) {

                    if (selected) {
                        selection.removeAll { it.id == cow.id }
                        // Removing the last selected order leaves edit mode and redraws all rows.
                        if(selection.isEmpty()){
                            editMode = false
                            notifyDataSetChanged()
                        }
                    }else{
                        selection.add(cow)
                    }

                    notifyItemChanged(position)

                } else{
                    onClick(cow)
                }
            }

            // Long press flips edit mode; entering adds the order, leaving clears the selection.
            holder.itemView.setOnLongClickListener {
                editMode = !editMode
                if (editMode) selection.add(cow) else selection.clear()
                notifyDataSetChanged()
                // Returning true consumes the long press, so the click listener does not also run.
                true
            }

            (holder.itemView as RowWrapper).setEditMode(editMode)
            (holder.itemView as RowWrapper).setChecked(selected)

            (holder.itemView as RowWrapper).initStatus(cow.isUploaded)


        }else{
            (holder.itemView as TextView).text = MDate(cow.date).dateViewDate
        }
    }

    class Holder(view: View): RecyclerView.ViewHolder(view)


}
