/*
 * Lists tutorial videos given as pairs, with the first value shown as the row title and the second
 * parsed as a URI. A tap on a row starts an ACTION_VIEW activity for that URI from the supplied
 * context. The list is fixed at construction and the adapter has no method to change it.
 */
package com.apps.intersofteagles.myherd.Adapters.v2

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.apps.intersofteagles.myherd.R

/**
 * Each pair in videos is (title, link string), and its position in the list is its row position.
 */
class TutotialsAdapter(var context: Context, val videos :List<Pair<String,String>>) : RecyclerView.Adapter<TutotialsAdapter.Holder>() {
    val inflater = LayoutInflater.from(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        var view = inflater.inflate(R.layout.row_youtube_tut, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = videos.get(position)
        holder.itemView.findViewById<AppCompatTextView>(R.id.title).text = item.first
        holder.itemView.setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                // Open the tutorial link in an external viewer
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.second))
              context.startActivity(intent)
            }
        })
    }

    /**
     * Holder stores nothing, and titles are found by id on every bind.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {



    }
}
