/*
 * Shows Discussion messages in topic mode or reply mode. It picks one of four row layouts from the
 * isReply flag and from whether a message has a photo_url. The adapter owns the list, and every
 * change goes through its methods, each of which sends the matching RecyclerView notification. A
 * tap passes the message to listener, and a long press passes it to longListener.
 */
package com.apps.intersofteagles.myherd.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.Commoners.C
import com.apps.intersofteagles.myherd.Commoners.MDate
import com.apps.intersofteagles.myherd.POJOs.Discussion
import com.apps.intersofteagles.myherd.R
import com.mikhaellopez.circularimageview.CircularImageView

class DiscussionAdapter(context: Context,
                        var listener:(Discussion)->Unit,
                        var longListener:(Discussion,Int)->Boolean) : RecyclerView.Adapter<DiscussionAdapter.Holder>(){


    class Holder(view: View) : RecyclerView.ViewHolder(view)

    val inflater = LayoutInflater.from(context)
    var discussions = mutableListOf<Discussion>()
    /**
     * This must be set before any rows are created, because the layout is fixed when a holder is
     * inflated.
     */
    var isReply = false

    fun clear() {
        discussions.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {

        // Only a null photo_url selects the plain row type.
        return if (discussions[position].photo_url != null){
            C.IMAGE
        }else{
            C.PLAIN
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscussionAdapter.Holder {

        return if (viewType == C.IMAGE){
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            Holder(inflater.inflate(if (isReply) R.layout.row_discussion_reply_image else R.layout.row_discussion_iage,parent,false))
        }else{
            Holder(inflater.inflate(if (isReply) R.layout.row_discussion_reply else R.layout.row_discussion,parent,false))
        }
    }

    override fun getItemCount() = discussions.size


    override fun onBindViewHolder(holder: Holder, position: Int) {

        val msg = discussions[position]

        // Stats are hidden only when there are neither replies nor views
        if ((msg.replies ?: 0) == 0 && (msg.views?.size ?: 0) == 0){
            holder.itemView.findViewById<LinearLayout>(R.id.stats).visibility = View.GONE
        }else{
            holder.itemView.findViewById<LinearLayout>(R.id.stats).visibility = View.VISIBLE
        }
        holder.itemView.findViewById<AppCompatTextView>(R.id.username).text = msg.username
        holder.itemView.findViewById<AppCompatTextView>(R.id.time).text = MDate(msg.time).smartestDate()
        holder.itemView.findViewById<AppCompatTextView>(R.id.topic).text = msg.topic
        holder.itemView.findViewById<AppCompatTextView>(R.id.question).text = msg.content
        // When replies or views is null, the text is set to null and the view shows nothing.
        holder.itemView.findViewById<AppCompatTextView>(R.id.comments).text = msg.replies?.toString()
        holder.itemView.findViewById<AppCompatTextView>(R.id.views).text = msg.views?.size?.toString()


        C.loadUserPhoto(msg.uid,holder.itemView.findViewById<CircularImageView>(R.id.icon),false)
        if (holder.itemViewType == C.IMAGE){
            // The picture is looked up by message id, not by photo_url, and only image-type rows
            // carry an image view.
            C.loadPhoto(msg.id, holder.itemView.findViewById<ImageView>(R.id.image),false, null)
        }

        if (isReply){
            holder.itemView.findViewById<AppCompatTextView>(R.id.topic).visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            listener(msg)
        }

        holder.itemView.setOnLongClickListener {
            // adapterPosition is read at press time, so it reflects inserts or removals made since
            // binding. The Boolean returned by longListener tells the view whether the press was
            // consumed.
            longListener(msg,holder.adapterPosition)
        }
    }

    fun addMsg(value:Discussion?){
        // New messages are placed at the top. A null value throws here, outside any try.
        discussions.add(0,value!!)
        notifyItemInserted(0)
    }

    fun changeMsg(value:Discussion?){


        // This is a linear search by id. When nothing matches, i ends up equal to the list size,
        // for example 3 for a 3-item list.
        var i = 0
        for (m in discussions){
            if (value?.id == m.id)
                break
            ++i
        }

        // After a failed search the index is out of range, and the exception is swallowed, so
        // nothing changes. A null value is absorbed by the same catch.
        try {
            discussions[i] = value!!
            notifyItemChanged(i)
        }catch (error:Exception){}
    }

    fun removeMsg(value:Discussion?){

        var i = 0
        for (m in discussions){
            if (value?.id == m.id)
                break
            ++i
        }

        // An out-of-range index left by a failed search throws and is caught, so the list stays as
        // it was.
        try {
            discussions.removeAt(i)
            notifyItemRemoved(i)
        }catch (error:Exception){}
    }

    fun addReply(value:Discussion?){
        // Replies are appended at the end, unlike addMsg, which inserts at the top. A null value
        // throws.
        discussions.add(value!!)
        notifyItemInserted(discussions.size - 1)
    }

    fun remove(pos:Int){
        // pos is not checked, so a value outside 0 until size throws.
        discussions.removeAt(pos)
        notifyItemRemoved(pos)
    }

}
