/*
 * Shows a list of cart items as order rows in a RecyclerView. Each row shows the item's name,
 * vendor, total cost, quantity with unit, and a formatted date. Callers fill the list through
 * addAll, add or clear, and each of these redraws the whole list. Every item count query also
 * tells the listener whether the list is empty.
 */
package com.apps.intersofteagles.myherd.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.POJOs.CartItem
import com.apps.intersofteagles.myherd.R
import kotlinx.android.synthetic.main.order_row.view.*

class OrderHistoryAdapter(val context: Context, var listener: OrderHistoryAdapter.SearchListener) :
    RecyclerView.Adapter<OrderHistoryAdapter.Holder>() {
    val infalter: LayoutInflater
    val orders = mutableListOf<CartItem>()
    val date: String
    var order_no: String = ""
    var editable = true

    init {
        infalter = LayoutInflater.from(this.context)
        date = MDate().getDBdate()
    }

    fun addAll(products: List<CartItem>) {
        orders.addAll(products)
        notifyDataSetChanged()
    }

    fun hasOrder(id: String): Boolean {
        // Matches on item_id only and returns false when the list is empty.
        return orders.any { it.item_id == id }
    }

    fun clear() {
        orders.clear()
        notifyDataSetChanged()
    }

    fun add(product: CartItem) {
        orders.add(product)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = orders[position]
        holder.itemView.name.text = product.item_name
        holder.itemView.supplier.text = product.vendor
        holder.itemView.cost.text = product.total_cost().toString()
        // A quantity of 2 with unit kg reads as "2 kg".
        holder.itemView.amount.text = "${product.quantity} ${product.unit}"
        holder.itemView.date.text = MDate(product.date).misc
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): Holder {
        val view = infalter.inflate(R.layout.order_row, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        // RecyclerView may ask for the count many times, so emptyCheck can fire repeatedly with
        // the same value.
        listener.emptyCheck(orders.isEmpty())
        return orders.size
    }

    interface SearchListener {
        fun onClick(product: CartItem?)
        fun emptyCheck(empty: Boolean)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
