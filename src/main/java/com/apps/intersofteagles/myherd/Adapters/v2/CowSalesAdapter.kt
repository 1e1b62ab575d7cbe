/*
 * Lists cow sale records in a RecyclerView. Each row is inflated from cow_sales_row and wrapped in
 * a RowWrapper, which draws the edit-mode, checked and upload-status states. addAll fills cows,
 * the list shown, and keeps originalList as the last full list. onBindViewHolder fills the text
 * fields and sets handlers that call onClick or, in edit mode, toggle the row in selection.
 * editMode and selection are shared by all rows, so each change to them is followed by a notify
 * call that redraws the rows.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.Commoners.toMoney
import com.apps.intersofteagles.myherd.Interfaces.SAdapter
import com.apps.intersofteagles.myherd.POJOs.Cow_sale
import com.apps.intersofteagles.myherd.R
import com.apps.intersofteagles.myherd.Views.RowWrapper

class CowSalesAdapter(var context: Context, val onClick : (Cow_sale)-> Unit) :
    RecyclerView.Adapter<CowSalesAdapter.Holder>(),
    SAdapter<Cow_sale> {

    var editMode=false

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    val cows = mutableListOf<Cow_sale>()
    val originalList = mutableListOf<Cow_sale>()
    /**
     * Rows are matched by code, not by object identity, so a row shows as checked when any entry
     * here has the same code.
     */
    val selection = mutableListOf<Cow_sale>()

    override fun initEditMode(editMode: Boolean) {
        this.editMode=editMode
        notifyDataSetChanged()
    }

    fun clearSelection(){
        this.editMode=false
        selection.clear()
        notifyDataSetChanged()
    }


    override fun addAll(items : List<Cow_sale>){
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

    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): Holder {
        // onBindViewHolder casts itemView to RowWrapper, so the holder must get the view returned
        // by wrap, not the inflated row.
        val wrapper=RowWrapper(context)
        val view=inflater.inflate(R.layout.cow_sales_row,parent,false)

        return Holder(wrapper.wrap(view))
    }

    override fun getItemCount(): Int {
        return cows.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val cow=cows[position]
        // isChecked is fixed when the row is bound, so the click handler relies on a rebind to see
        // the new state after each toggle.
        val isChecked=selection.any{it.code==cow.code}

        holder.itemView.findViewById<AppCompatTextView>(R.id.name).text=cow.name
        holder.itemView.findViewById<AppCompatTextView>(R.id.client).text=cow.client
        holder.itemView.findViewById<AppCompatTextView>(R.id.cost).text=cow.cost.toMoney()
        holder.itemView.findViewById<AppCompatTextView>(R.id.date).text=MDate(cow.date).smartDate()


        holder.itemView.setOnClickListener {
            if(editMode){
                if(isChecked){
                    selection.removeAll{it.code==cow.code}
                    // Unchecking the last selected row leaves edit mode, and every row is redrawn
                    // to hide its edit state.
                    if(selection.isEmpty()) {
                        editMode = false
                        notifyDataSetChanged()
                    }
                }
                else{
                    selection.add(cow)
                }
                // Rebinds this row so that its checked state and the captured isChecked match the
                // selection.
                notifyItemChanged(position)
            }
            else
                onClick(cow)
        }

        // A long press toggles edit mode for the whole list: switching it on selects this row,
        // switching it off empties the selection, and returning true consumes the press.
        holder.itemView.setOnLongClickListener{
            editMode=editMode.not()
            if (editMode) selection.add(cow) else selection.clear()
            notifyDataSetChanged()
            true
        }

        (holder.itemView as RowWrapper).setEditMode(editMode)
        (holder.itemView as RowWrapper).setChecked(isChecked)

        (holder.itemView as RowWrapper).initStatus(cow.isUploaded)
    }

    /**
     * Keeps no view references, so each bind looks up the fields with findViewById.
     */
    class Holder(itemView: View): RecyclerView.ViewHolder(itemView) {

    }
}
