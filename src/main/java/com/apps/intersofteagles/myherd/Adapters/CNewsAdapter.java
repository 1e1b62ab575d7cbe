/*
 * Shows news items in a RecyclerView, each row with topic, details and a month-day date. addEvent
 * appends and redraws. add puts an item at the top and clear empties the list, but neither of them
 * notifies the RecyclerView.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.POJOs.CNews;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class CNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    LayoutInflater inflater;
    Context context;
    List<CNews> populator = new ArrayList<>();
    public CNewsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    /**
     * Appends to the end and redraws the whole list at once.
     */
    public void addEvent(CNews cNews){
        populator.add(cNews);
        notifyDataSetChanged();
    }
    /**
     * Does not notify; the caller must call notifyDataSetChanged for the empty list to show.
     */
    public void clear() { populator.clear(); }
    public void add(CNews cNews){
        // Index 0 puts the item at the top; like clear, this does not notify the RecyclerView.
        populator.add(0,cNews);
    }
    @Override
    public int getItemCount() { return populator.size(); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CNews r = populator.get(position);
        CompanyHolder h = (CompanyHolder) holder;
        h.topic.setText(r.getTopic());
        h.details.setText(r.getDetails());
        // Only the month and day of the stored date are shown.
        h.date.setText(new MDate(r.getDate()).getMonthDay());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CompanyHolder(inflater.inflate(R.layout.row_cnews,parent,false));
    }
    class CompanyHolder extends RecyclerView.ViewHolder{
        TextView topic,details,date;
        public CompanyHolder(View itemView) {
            super(itemView);
            topic = itemView.findViewById(R.id.topic);
            details = itemView.findViewById(R.id.details);
            date = itemView.findViewById(R.id.date);
        }
    }
}
