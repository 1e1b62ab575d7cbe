/*
 * Shows a sorted, searchable list of strings, and tapping a row passes that row's text to
 * listener. options keeps the full set and list holds the rows on screen. Once a caller attaches
 * watcher to a text field, each keystroke rebuilds list from options, keeping only the entries
 * that contain the typed text in any case.
 */
package com.apps.intersofteagles.myherd.Adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.R

class SpinAdapter(context: Context, var options: Array<String>, var listener: (String) -> Unit) : RecyclerView.Adapter<SpinAdapter.Holder>() {
    val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Copied before init sorts options; init sorts this copy as well, so rows show in sorted
     * order from the start.
     */
    val list: MutableList<String> = options.toMutableList()

    init {
        // options refers to the caller's array, so sorting it in place also reorders that array
        // for the caller.
        options.sort()
        list.sort()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = inflater.inflate(R.layout.spinner_item, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val text = holder.itemView.findViewById<AppCompatTextView>(R.id.text)
        text.text = list[position]
        // The position is captured at bind time, and notifyDataSetChanged after each filter
        // rebinds every row, so the click still reads the string shown.
        holder.itemView.setOnClickListener {
            listener(list[position])
        }
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v)

    val watcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Starting from options each time, rather than from the current rows, means that
            // deleting characters widens the result again.
            list.clear()
            list.addAll(options)
            // For example, typing "co" keeps "Cow" and "Broccoli" but drops "Goat".
            val filter = list.filter { it.contains(other = s?.toString() ?: "", ignoreCase = true) }
            list.clear()
            list.addAll(filter)
            // A whole-list refresh is used because filtering can change both the number of rows
            // and which rows are shown.
            notifyDataSetChanged()
        }

    }
}
