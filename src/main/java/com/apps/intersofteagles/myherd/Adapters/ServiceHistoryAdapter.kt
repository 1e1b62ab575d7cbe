/*
 * Shows a list of Service records as rows, each setting the service name, the expert and the date
 * into its own text view. Callers fill the public services list, which the adapter reads on every
 * count and bind, so after changing it a caller must send a RecyclerView change notice before rows
 * update.
 */
package com.apps.intersofteagles.myherd.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.intersofteagles.myherd.POJOs.Service
import com.apps.intersofteagles.myherd.R

class ServiceHistoryAdapter(context: Context) : RecyclerView.Adapter<ServiceHistoryAdapter.Holder>() {

    val infalter: LayoutInflater = LayoutInflater.from(context)
    val services: MutableList<Service> = ArrayList<Service>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = infalter.inflate(R.layout.row_service, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int {
        return services.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val s = services[position]
        // Holder keeps no view references, so each bind looks up all three text views again by id.
        holder.itemView.findViewById<AppCompatTextView>(R.id.service).text = s.service
        holder.itemView.findViewById<AppCompatTextView>(R.id.vet).text = s.expert
        holder.itemView.findViewById<AppCompatTextView>(R.id.date).text = s.date
    }

    class Holder(v: View) : RecyclerView.ViewHolder(v)
}
