/*
 * Lists pregnancy levels from db.getPregnancyLevels("ALL"). Each row shows a name, a date, a level
 * label and an icon, plus a header frame shown only where the level differs from the previous
 * row's. Data loads in the constructor and again on each refresh, which replaces the whole list.
 * Headers group only consecutive rows, so rows with the same level must arrive next to each other
 * for each level to get a single header.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Plevel;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class PLevelAdapter extends RecyclerView.Adapter<PLevelAdapter.Holder> {
    List<Plevel> populator = new ArrayList<>();
    List<String>levels=new ArrayList<>();
    Context context;
    LayoutInflater inflater;
    DbHandler db;

    public PLevelAdapter(Context c) {
        context = c;
        inflater = LayoutInflater.from(c);
        db = new DbHandler(context);

        // Loading here means getItemCount is already correct when the adapter is first attached.
        refresh();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup p, int viewType) {
        return new Holder(inflater.inflate(R.layout.pregnancy_row, p, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Plevel item = populator.get(position);
        holder.name.setText(item.getName());
        holder.date.setText(DbHandler.displayDate(item.getDate()));
        String level=getLevel(item.getLevel());
        holder.level.setText(level);
        // Only levels that getLevel maps to "Overdue" get the error icon.
        if("Overdue".equals(level)){
            holder.icon.setImageResource(R.drawable.ic_error_black_24dp);
        }
        else{
            holder.icon.setImageResource(R.drawable.pregnancy);
        }

        // show the group header only for the first entry of each level
        if(position !=0){
            Plevel previousEntry=populator.get(position-1);
            // The raw level strings are compared, not the labels, so "10" followed by "11" gets a
            // second header even though both show "Overdue".
            if(item.getLevel().equals(previousEntry.getLevel())){
                holder.frame.setVisibility(View.GONE);
            }
            else{
                holder.frame.setVisibility(View.VISIBLE);
            }
        }
        else{
            // Every branch sets visibility explicitly, because a recycled holder may still have
            // GONE from its last row.
            holder.frame.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Truncates the numeric level: "10.4" becomes 10 and gives "Overdue", "7.9" becomes 7 and
     * gives "7.9 months" with the original text kept, and non-numeric "x" gives "x months".
     */
    private String getLevel(String n){
        try{
            int nu=(int)Double.parseDouble(n);
            if(nu>=10){
                return "Overdue";
            }
        }
        catch (NumberFormatException e){

        }
        return n+" months";
    }
    @Override
    public int getItemCount() {
        return populator.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView name, date,level;
        ImageView icon;
        FrameLayout frame;

        public Holder(View iv) {
            super(iv);
            icon=(ImageView)itemView.findViewById(R.id.icon);
            name = (TextView) iv.findViewById(R.id.item);
            date = (TextView) iv.findViewById(R.id.date);
            level=(TextView)iv.findViewById(R.id.level);
            frame=(FrameLayout)itemView.findViewById(R.id.frame);

        }
    }


    /**
     * Clears and reloads the whole list, then redraws every row, so headers are recomputed from
     * the new order.
     */
    public void refresh(){
        populator.clear();
        populator.addAll(db.getPregnancyLevels("ALL"));
        notifyDataSetChanged();
    }

    public interface EmptyListener{
        void isEmpty();
        void isPopulated();
    }
}
