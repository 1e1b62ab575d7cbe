/*
 * Shows milk received records, one row each with its date, its quantity in litres and its
 * cooperative as the transporter. The list comes from setPopulator or is built with addItem and
 * clear, and neither addItem nor clear redraws the rows.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.POJOs.Milk_received;
import com.apps.intersofteagles.myherd.R;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class MilkReceivedAdapter extends RecyclerView.Adapter<MilkReceivedAdapter.Holder> {
    Context context;
    LayoutInflater inflater;
    List<Milk_received> selection = new ArrayList<>();
    /**
     * setPopulator replaces this with the caller's own list object, so the caller's later edits
     * show after the next notify.
     */
    List<Milk_received> populator = new ArrayList<>();
    public MilkReceivedAdapter(Context context) {
        this.context=context;
        inflater=LayoutInflater.from(context);
    }
    public void setPopulator(List<Milk_received> populator) {
        this.populator = populator;
        notifyDataSetChanged();
    }
    /**
     * Skips a record already present by equals. The caller has to notify the adapter before the
     * new row appears.
     */
    public void addItem(Milk_received m){
        if (!populator.contains(m))
         populator.add(m);
    }
    public void clear(){populator.clear();}
    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final Milk_received pop=populator.get(position);
        holder.name.setText("Date: "+pop.getDate());
        holder.desc.setText("Amount: "+pop.getQuantity()+" Lts");
        holder.desc2.setText("Transporter: "+pop.getCooperative());

    }
    @Override
    public int getItemCount() {
        return populator.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.row_catalog,parent,false));
    }

    class Holder extends RecyclerView.ViewHolder{
        TextView name,desc,desc2,desc3;
        public Holder(View itemView) {
            super(itemView);
            name=itemView.findViewById(R.id.name);
            desc=itemView.findViewById(R.id.desc);
            desc2=itemView.findViewById(R.id.desc2);
            desc3=itemView.findViewById(R.id.desc3);
            // The layout's fourth text line is hidden because rows use only three.
            desc3.setVisibility(View.GONE);
            CircularImageView imageView = itemView.findViewById(R.id.icon);
            imageView.setImageResource(R.drawable.claved);
        }
    }
}
