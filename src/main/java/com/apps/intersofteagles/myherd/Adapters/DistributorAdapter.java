/*
 * Shows a list of Distributor records in a RecyclerView, one row_company row per entry, with name,
 * city and mobile number in three text fields and a fixed person icon. Rows come only from an
 * in-memory list that callers fill through addEvent, add and clear; the adapter loads nothing
 * itself.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.POJOs.Distributor;
import com.apps.intersofteagles.myherd.R;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class DistributorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list in display order; getItemCount and onBindViewHolder both read it by position.
     */
    List<Distributor> populator=new ArrayList<>();
    Context context;
    LayoutInflater inflater;


    public DistributorAdapter(Context context) {
        this.context=context;
        inflater = LayoutInflater.from(context);

    }
    /**
     * Appends at the end and redraws every row.
     */
    public void addEvent(Distributor distributor){
        populator.add(distributor);
        this.notifyDataSetChanged();
    }
    /**
     * Empties the list without notifying, so the screen changes only after a later notify call.
     */
    public void clear(){
        populator.clear();
    }
    /**
     * Inserts at index 0, so the newest entry shows first; like clear, it does not notify.
     */
    public void add(Distributor d){
        populator.add(0,d);
    }
    @Override
    public int getItemCount() {
        return populator.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Distributor company=populator.get(position);
        final CompanyHolder companyHolder=(CompanyHolder)holder;
        companyHolder.name.setText(company.getName());
        companyHolder.location.setText(company.getCity());
        // The view held in the field named website receives the mobile number.
        companyHolder.website.setText(company.getMobile());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CompanyHolder(inflater.inflate(R.layout.row_company,parent,false));
    }

    class CompanyHolder extends RecyclerView.ViewHolder{

        TextView name,location,website;
        CircularImageView icon;
        public CompanyHolder(View view) {
            super(view);
            name=(TextView) view.findViewById(R.id.name);
            location=(TextView) view.findViewById(R.id.location);
            website=(TextView) view.findViewById(R.id.website);
            icon=(CircularImageView) view.findViewById(R.id.icon);

            // Set once when the holder is built, so every row shows the same icon however often it
            // is rebound.
            icon.setImageResource(R.drawable.person_icon);
        }
    }
}
