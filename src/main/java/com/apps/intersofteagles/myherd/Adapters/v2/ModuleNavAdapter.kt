/*
 * Shows a list of modules as tappable buttons, drawn either as a rectangle row with icon and text
 * or as a larger custom module button. The style comes from buttonType. onCreateViewHolder picks
 * the layout from it and onBindViewHolder fills the views that layout holds. Each tap passes that
 * row's Module to listener. addModules feeds the list that getItemCount and binding read.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Models.v2.Module
import com.apps.intersofteagles.myherd.R

class ModuleNavAdapter(var context: Context, var listener :(Module) -> Unit): RecyclerView.Adapter<ModuleNavAdapter.Holder>() {

    val inflater = LayoutInflater.from(context)
    var modules: MutableList<Module> = mutableListOf()

    /**
     * Read on every create, bind and view-type call. Rectangle binds R.id.icon and R.id.text from
     * row_home_module, and Circle binds R.id.button from row_home_module_big.
     */
    var buttonType = ModuleButton.Rectangle

    /**
     * Appends without checking for duplicates, so a module passed twice shows as two rows.
     */
    fun addModules(vararg modulez: Module){
        modules.addAll(modulez)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return if(buttonType == ModuleButton.Rectangle){
            val view = inflater.inflate(R.layout.row_home_module, parent, false)
            Holder(view)
        } else{
            val view = inflater.inflate(R.layout.row_home_module_big, parent, false)
            Holder(view)
        }
    }

    override fun getItemCount(): Int {
        return modules.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val module = modules[position]

        when(buttonType){
            ModuleButton.Rectangle -> {
                holder.itemView.findViewById<ImageView>(R.id.icon).setImageResource(module.icon)
                holder.itemView.findViewById<AppCompatTextView>(R.id.text).text = module.title
            }

            ModuleButton.Circle -> {
                holder.itemView.findViewById<com.apps.intersofteagles.myherd.Views.ModuleButton>(R.id.button).setIconRes(module.icon)
                holder.itemView.findViewById<com.apps.intersofteagles.myherd.Views.ModuleButton>(R.id.button).setText(module.title)
            }
        }

        // The listener closes over this bind's module, so a recycled holder reports the module it
        // was last bound to.
        holder.itemView.setOnClickListener {
            listener(module)
        }

    }

    /**
     * Rectangle gives 0 and Circle gives 1, so RecyclerView keeps holders of the two layouts in
     * separate pools and does not rebind one style into the other's views.
     */
    override fun getItemViewType(position: Int) = buttonType.ordinal

    class Holder(view: View): RecyclerView.ViewHolder(view)

    enum class ModuleButton{
        Rectangle, Circle
    }
}
