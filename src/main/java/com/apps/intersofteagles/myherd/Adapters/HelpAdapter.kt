/*
 * Builds a two-level expandable list. Each ParentList group becomes a header row with a title and
 * an arrow, and its items become child rows that show their title. The library adapter tracks
 * which groups are open and calls the group holder's expand and collapse, which are extended here
 * to rotate the arrow. The groups are fixed when the adapter is constructed.
 */
package com.apps.intersofteagles.myherd.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.TextView

import com.apps.intersofteagles.myherd.POJOs.ParentList
import com.apps.intersofteagles.myherd.R
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

class  HelpAdapter(context: Context, items: List<ParentList>) :
        ExpandableRecyclerViewAdapter<HelpAdapter.MyParentViewHolder,HelpAdapter.MyChildViewHolder>(items){

    var context = context

    /**
     * The inflater is built once from the constructor context, so reassigning context later does
     * not change it.
     */
    val inflater = LayoutInflater.from(this.context)

    inner class MyParentViewHolder(itemView: View): GroupViewHolder(itemView) {
        // The group title is shown in the view with id date.
        var title: TextView = itemView.findViewById(R.id.date)
        var arrow: View = itemView.findViewById(R.id.more)

        private fun animateExpand() {
            // Turns the arrow half a turn about its centre, with pivots at 0.5 of its own width
            // and height, over 300 ms. fillAfter holds it at the end angle instead of letting it
            // snap back.
            val rotate = RotateAnimation(360F, 180F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotate.duration = 300
            rotate.fillAfter = true
            arrow.animation = rotate
        }

        private fun animateCollapse() {
            // This is the reverse half turn from 180 back to 360, so a collapsed arrow rests at
            // the same angle as one that was never expanded.
            val rotate = RotateAnimation(180F, 360F, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotate.duration = 300
            rotate.fillAfter = true
            arrow.animation = rotate
        }

        override fun expand() {
            // The library state change runs first, and the arrow animation follows.
            super.expand()
            animateExpand()
        }

        override fun collapse() {
            super.collapse()
            animateCollapse()
        }

    }

    inner class MyChildViewHolder(itemView: View) : ChildViewHolder(itemView) {

        var description: TextView = itemView.findViewById(R.id.description)
        var amount: TextView = itemView.findViewById(R.id.amount)
    }

    override fun onBindChildViewHolder(holder: MyChildViewHolder?, flatPosition: Int, group: ExpandableGroup<*>?, childIndex: Int) {

        // The cast throws if the group is not a ParentList. A null child leaves the text empty.
        val child = (group as ParentList).items[childIndex]

        holder?.description?.text = child?.title

    }

    override fun onBindGroupViewHolder(holder: MyParentViewHolder?, flatPosition: Int, group: ExpandableGroup<*>?) {
        // This is a nullable cast, so a null group sets a null title, while a group of another
        // type throws.
        val h = group as ParentList?

        holder?.title?.text = h?.title
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): MyParentViewHolder {

        return  MyParentViewHolder(inflater.inflate(R.layout.row_schedule_head,parent,false))
    }


    override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): MyChildViewHolder {
        return  MyChildViewHolder(inflater.inflate(R.layout.row_schedule_child,parent,false))
    }
}
