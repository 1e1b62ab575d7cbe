/*
 * Lists vets by name and location, and each row has a chat button that opens PostTopic with the
 * vet's name. Rows come from populator, while original holds every vet added, so filter can
 * rebuild populator from it by exact location. In picker mode, tapping a row hands the vet to
 * listener and the chat button is hidden. Otherwise the tap shows an ExpertDetail dialog.
 * animateTo turns populator into a given list through item-level remove, insert and move notices,
 * in that order, so RecyclerView can animate each change.
 */
package com.apps.intersofteagles.myherd.Adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.Activity.PostTopic
import com.apps.intersofteagles.myherd.Dialogs.ExpertDetail
import com.apps.intersofteagles.myherd.POJOs.Vet
import com.apps.intersofteagles.myherd.R

class VetsAdapter(internal var context: Activity, internal var fragmentManager: FragmentManager, var isPicker : Boolean = false, var listener : ((com.apps.intersofteagles.myherd.POJOs.Vet) -> Unit)? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These are the rows on screen. Every count, bind and item operation works on this list.
     */
    var populator: MutableList<Vet> = ArrayList<Vet>()
    /**
     * This is the source that filter reads. removeItem, addItem and moveItem leave it untouched.
     */
    var original: MutableList<Vet> = ArrayList<Vet>()

    //Initialize LayoutInflator
    internal var inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    fun addEvent(v: Vet) {
        populator.add(v)
        // The vet is appended to populator but placed first in original, so a later filter lists
        // it in original's order.
        original.add(0,v)
        notifyDataSetChanged()
    }

    fun clear()   {
        // Only populator is emptied. original keeps its vets, so a later filter can bring them
        // back.
        populator.clear()
    }

    fun add(v: Vet)   {
        populator.add( 0,v )
        original.add(0,v)
    }
    fun addAll(vets: List<Vet>)   {
        populator.addAll(vets)
        original.addAll(vets)
        notifyDataSetChanged()
    }

    fun filter(s: String) {
        populator.clear()
        for (vet: Vet in original) {
            // The match is exact and case-sensitive: filter("Town A") keeps a vet whose location
            // is "Town A" but not "town a" or "Town A North".
            if (s == vet.location) {
                populator.add(vet)
            }
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return populator.size
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val current = populator[position]
        val row = holder as CompanyHolder
        row.name.text = current.name

        // Shows an empty location if the vet has none.
        row.location.text = "Location: " + (current.location ?: "")
        row.itemView.setOnClickListener {
            if ( isPicker ) {
                listener?.invoke(current)
            } else {
                ExpertDetail.newInstance(current).show(fragmentManager, "experts")
            }

        }
        // The vet's name goes in the "name" extra, and the next screen slides in from the right.
        row.chat.setOnClickListener { context.startActivity(Intent(context, PostTopic::class.java).putExtra("name", current.name)); context.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left) }
        if ( isPicker ) {
            row.chat.visibility = View.GONE
        }
    }

    /**
     * Turns a comma-separated string into bullet lines. For example, "Vaccination, Deworming,"
     * splits into two parts, with the trailing empty part dropped. Each part is trimmed of spaces
     * and control characters, giving "• Vaccination\n• Deworming" with no newline after the last
     * line.
     */
    fun getServices(s: String): String {
        val builder = StringBuilder()
        val ss = s.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for ((i, s1) in ss.withIndex()) {
            val ts = s1.trim { it <= ' ' }
            if ( i== ss.size -1  ) {
                builder.append("\u2022 $ts")
            } else {
                builder.append("\u2022 $ts\n")
            }
        }

        return builder.toString()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.row_vet, parent, false)
        return CompanyHolder(view)
    }

    fun removeItem(pos: Int): com.apps.intersofteagles.myherd.POJOs.Vet {
        // Only populator changes, and the removed vet is returned to the caller.
        val model = populator.removeAt(pos)
        notifyItemRemoved(pos)
        return model
    }

    fun addItem(pos: Int, vet: com.apps.intersofteagles.myherd.POJOs.Vet) {
        populator.add(pos, vet)
        notifyItemInserted(pos)
    }

    fun moveItem(from: Int, to: Int) {
        // Removing and then inserting at to matches what notifyItemMoved(from, to) describes. For
        // example, moving 0 to 2 in [A,B,C] gives [B,C,A].
        val model = populator.removeAt(from)
        populator.add(to, model)
        notifyItemMoved(from, to)
    }

    private fun applyRemovals(vets: List<com.apps.intersofteagles.myherd.POJOs.Vet>) {
        // The loop walks from the end, so removing index i never shifts the indices still to be
        // checked.
        for (i in populator.indices.reversed()) {
            if (!vets.contains(populator[i])) {
                removeItem(i)
            }
        }
    }

    fun applyAdditions(vets: List<com.apps.intersofteagles.myherd.POJOs.Vet>) {
        var i = 0
        val count = vets.size
        while (i < count) {
            val model = vets[i]
            // contains compares by Vet equality, so a vet equal to one already shown is not
            // inserted again.
            if (!populator.contains(model)) {
                // Inserts at the vet's index in vets; positions are corrected later by
                // applyMovements.
                addItem(i, model)
            }
            i++
        }
    }

    fun applyMovements(vets: List<com.apps.intersofteagles.myherd.POJOs.Vet>) {
        // Goes from last to first, matching items to vets by Vet equality via indexOf.
        for (toPosition in vets.indices.reversed()) {
            // For example, with populator [B,A] and vets [A,B], toPosition 1 finds B at 0 and
            // moves it, giving [A,B]. toPosition 0 then finds A already in place.
            val model = vets[toPosition]
            val fromPosition = populator.indexOf(model)
            // A result of -1 means the vet is not in populator, and equal positions mean it is
            // already in place. Both cases are skipped.
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
        }
    }

    fun animateTo(vets: List<com.apps.intersofteagles.myherd.POJOs.Vet>) {
        // Removals come first so that additions and moves work on a list holding only vets in
        // vets.
        applyRemovals(vets)
        applyAdditions(vets)
        applyMovements(vets)
    }


    /**
     * name is bound to the view with id servicepaid, and location to the view with id costpaid, in
     * row_vet.
     */
    inner class CompanyHolder(v: View) : RecyclerView.ViewHolder(v) {
        var name: TextView = v.findViewById(R.id.servicepaid)
        var location:TextView = v.findViewById(R.id.costpaid)
        var chat : Button = v.findViewById(R.id.chat)
    }
}
