/*
 * Shows payment records in a RecyclerView, with the cooperative as title and the date, amount and
 * remarks below it. setPopulator swaps in a whole list and redraws. addItem and clear change the
 * current list without notifying, so the caller must redraw.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.POJOs.CPayments;
import com.apps.intersofteagles.myherd.R;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class CPaymentsAdapter extends RecyclerView.Adapter<CPaymentsAdapter.Holder> {

    LayoutInflater inflater;
    List<CPayments> populator = new ArrayList<>();
    Context context;
    List<CPayments> selection = new ArrayList<>();
    public CPaymentsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
    public void setPopulator(List<CPayments> populator) {
        // Keeps the caller's list object itself, so later changes the caller makes to that list
        // show up on the next redraw.
        this.populator = populator;
        notifyDataSetChanged();
    }
    public void addItem(CPayments con) {
        // Skips a record already in the list, judged by equals, and does not notify the
        // RecyclerView.
        if(!populator.contains(con))populator.add(con);
    }
    public void clear(){
        populator.clear();
    }
    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        CPayments c = populator.get(position);
        holder.name.setText(c.getCooperative());
        holder.desc.setText("Date: "+c.getDate());
        holder.desc2.setText("Amount: "+c.getAmount()+" Ksh");
        holder.desc3.setText("Remarks: "+c.getRemarks());
    }

    @Override
    public int getItemCount() {
        return populator.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the catalog row layout, filling its name and three description lines.
        return new Holder(inflater.inflate(R.layout.row_catalog, parent, false));
    }

    class Holder extends RecyclerView.ViewHolder {
     TextView name,desc,desc2,desc3;

        public Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            desc = itemView.findViewById(R.id.desc);
            desc2 = itemView.findViewById(R.id.desc2);
            desc3 = itemView.findViewById(R.id.desc3);
            ((CircularImageView) itemView.findViewById(R.id.icon)).setImageResource(R.drawable.consumption);

         }
    }
}
