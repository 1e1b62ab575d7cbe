/*
 * Shows catalog search results in a RecyclerView and keeps a separate list of cart items that the
 * plus and minus buttons on each row build up. The results change in two ways: bulk calls that
 * redraw everything, or animateTo, which reshapes the current list into a target list through
 * single removals, insertions and moves so that each change animates. Cart items are tied to rows
 * by comparing item_id with the catalog's row_id. On every bind, the row's counter is read from
 * that cart list, and the editable and picker flags decide which controls are hidden.
 */
package com.apps.intersofteagles.myherd.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.POJOs.CartItem
import com.apps.intersofteagles.myherd.POJOs.Catalog
import com.apps.intersofteagles.myherd.R
import kotlinx.android.synthetic.main.row_search_result.view.*

class SearchAdapter(val context: Context, var listener: SearchAdapter.SearchListener) :
    RecyclerView.Adapter<SearchAdapter.Holder>() {

    val infalter: LayoutInflater = LayoutInflater.from(this.context)
    val results: MutableList<Catalog> = mutableListOf()
    val orders = mutableListOf<CartItem>()
    // Fixed when the adapter is built and stamped on every cart item that the plus button creates.
    val date: String
    // Copied into each new cart item when it is created, so later changes leave existing items
    // untouched.
    var order_no: String = ""
    var editable = true
    var picker= false

    init {
        date = MDate().getDBdate()
    }

    fun addAll(products: List<Catalog>) {
        results.addAll(products)
        notifyDataSetChanged()
    }

    fun hasOrder(id: String): Boolean {
        return orders.any { it.item_id == id }
    }

    fun clear() {
        results.clear()
        notifyDataSetChanged()
    }

    fun add(product: Catalog) {
        results.add(product)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = results[position]
        holder.itemView.product.text = product.item_name
        holder.itemView.category.text = product.vendor_name
        holder.itemView.setOnClickListener { listener.onClick(product) }
        holder.itemView.plus.setOnClickListener {
            val item_id = product.row_id
            if (!hasOrder(item_id)) {
                // The first press for a product adds an entry built from its catalog fields, the
                // fixed date and the current order_no, and the lines below then increment it.
                orders.add(
                    CartItem(
                        product.row_id, date, 0.0, product.unit_price.toDouble(), null,
                        order_no, product.item_name, product.category, product.unit, "pending", product.vendor_name, product.vendor_id
                    )
                )
            }
            val indexOf = orders.indexOfFirst { it.item_id == product.row_id }
            // The result of increment goes back at the same index, so the cart keeps its order.
            val order = orders.removeAt(indexOf)
            orders.add(indexOf, order.increment())
            holder.itemView.counter.text = order.quantity.toString()
        }
        holder.itemView.minus.setOnClickListener {
            try {
                // If the product has no cart entry, indexOfFirst gives -1, removeAt throws, and
                // the empty catch leaves the press with no effect.
                val indexOf = orders.indexOfFirst { it.item_id == product.row_id }
                val order = orders.removeAt(indexOf)
                // an order that is already at zero stays removed
                if (order.quantity > 0) {
                    orders.add(indexOf, order.decrement())
                }
                holder.itemView.counter.text = order.quantity.toString()
            } catch (e: Exception) {
            }
        }

        when {
            // Rows are reused, so the counter is set on every bind, and a product with no cart
            // entry shows 0.0.
            orders.isNotEmpty() && orders.any { it.item_id == product.row_id } -> {
                val index = orders.indexOfFirst { it.item_id == product.row_id }
                val order = orders[index]
                holder.itemView.counter.text = order.quantity.toString()
            }
            else -> {
                holder.itemView.counter.text = "0.0"
            }
        }
        if (!editable){
            holder.itemView.minus.visibility=View.GONE
            holder.itemView.plus.visibility=View.GONE
            if (picker){
                holder.itemView.counter.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): Holder {
        val view = infalter.inflate(R.layout.row_search_result, parent, false)
        return Holder(view)
    }

    // Drops every result with the same row_id and puts the given catalog at position 0. With null,
    // only results whose row_id equals null are dropped and nothing is added.
    fun updateCatalog(product: Catalog?) {
        results.removeAll { it.row_id == product?.row_id }
        if (product != null) {
            results.add(0, product)
        }
        notifyDataSetChanged()
    }

    fun removeCatalog(product: Catalog?) {
        results.removeAll { it.row_id == product?.row_id }
        notifyDataSetChanged()
    }

    fun removeItem(pos: Int): Any {
        // Removes one result and sends a single-item notice, so RecyclerView animates just that
        // row.
        val catalog = results.removeAt(pos)
        notifyItemRemoved(pos)
        return catalog
    }

    fun addItem(pos: Int, catalog: Catalog) {
        results.add(pos, catalog)
        notifyItemInserted(pos)
    }

    fun moveItem(from: Int, to: Int) {
        val catalog = results.removeAt(from)
        results.add(to, catalog)
        notifyItemMoved(from, to)
    }

    private fun applyRemovals(catalogs: List<Catalog>) {
        // Walks from the end so that each removal leaves the indices still to be visited
        // unchanged; contains relies on Catalog equality.
        for (i in results.indices.reversed()) {
            if (!catalogs.contains(results[i])) {
                removeItem(i)
            }
        }
    }

    fun applyAdditions(catalogs: List<Catalog>) {
        // Because removals ran first, every earlier target item is already present, so index i
        // never exceeds the list size. Items may still be out of order until applyMovements runs.
        for (i in catalogs.indices) {
            val catalog = catalogs[i]
            if (!results.contains(catalog)) {
                addItem(i, catalog)
            }
        }
    }

    fun applyMovements(catalogs: List<Catalog>) {
        // Walks the target from its last index down and moves each catalog found to its target
        // index; indexOf takes the first equal entry.
        for (toPosition in catalogs.indices.reversed()) {
            val catalog = catalogs[toPosition]
            val fromPosition = results.indexOf(catalog)
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
        }
    }

    fun animateTo(catalogs: List<Catalog>) {
        // Order matters: removals leave only items found in catalogs, additions insert the missing
        // ones, and movements then place each at its target index. Example: [A,B,C] to [C,A]
        // removes B to give [A,C], adds nothing, then moves A from 0 to 1, giving [C,A].
        applyRemovals(catalogs)
        applyAdditions(catalogs)
        applyMovements(catalogs)
    }

    override fun getItemCount(): Int {
        // Reports emptiness to the listener on every count query, before returning the size.
        listener.emptyCheck(results.isEmpty())
        return results.size
    }

    interface SearchListener {
        fun onClick(product: Catalog?)
        fun emptyCheck(empty: Boolean)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
