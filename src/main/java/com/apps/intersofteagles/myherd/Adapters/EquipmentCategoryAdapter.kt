/*
 * Lists six built-in equipment categories, each with a name and a drawable, and passes a tapped
 * category to listener. addCategory appends more entries and clear empties the list; both redraw
 * every row.
 */
package com.apps.intersofteagles.myherd.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.POJOs.EquipmentCategory
import com.apps.intersofteagles.myherd.R

class EquipmentCategoryAdapter(context: Context,
                               var listener:(EquipmentCategory)->Unit): RecyclerView.Adapter<EquipmentCategoryAdapter.Holder>() {



    class Holder(view:View):RecyclerView.ViewHolder(view)

    val inflater = LayoutInflater.from(context)
    var items = mutableListOf<EquipmentCategory>()

    /**
     * The adapter starts with these six entries at construction, and the second field is empty for
     * each of them.
     */
    init {
        items.add(EquipmentCategory("Concentrates", "", R.drawable.concentrates))
        items.add(EquipmentCategory("Minerals", "", R.drawable.minerals))
        items.add(EquipmentCategory("Fodder","",R.drawable.fodder))
        items.add(EquipmentCategory("Medical/Drugs/Vitamins","",R.drawable.drugs))
        items.add(EquipmentCategory("Semen","",R.drawable.semen1))
        items.add(EquipmentCategory("Equipment","",R.drawable.equipment))
        /**
         * This runs inside init, before the adapter is attached, so nothing is observing it yet.
         */
        notifyDataSetChanged()
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EquipmentCategoryAdapter.Holder {

        return  Holder(inflater.inflate(R.layout.row_equipment_category,parent,false))
    }

    override fun getItemCount():Int {
       return items.size
    }


    override fun onBindViewHolder(holder: Holder, position: Int) {

        val item = items[position]

        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text = item.name
        // icon is a drawable resource id and is set directly on the image view.
        holder.itemView.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
        holder.itemView.setOnClickListener { listener(item) }
    }

    fun addCategory(value:EquipmentCategory?){
        // A null value throws. A full refresh is sent rather than an insert notification.
        items.add(value!!)
        notifyDataSetChanged()
    }
}
