/*
 * Lists the deworming treatments of one cow as small rows showing the date as month and day, the
 * cost in Ksh and the dewormer name. Items either come from the database for a given cow id
 * through loadFromDb or are supplied by the caller through setItems and addDeworm. Every change
 * redraws the whole list.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Deworm;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class Deworm_SmallAdapter extends RecyclerView.Adapter<Deworm_SmallAdapter.Holder> {
    Context context;
    DbHandler db;
    List<Deworm> populator = new ArrayList<>();
    LayoutInflater inflater;
    String type;

    public Deworm_SmallAdapter(Context context, String type) {
        this.context = context;
        db = new DbHandler(context);
        this.type = type;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Appends to the current items without clearing them, so calling it twice shows every record
     * twice.
     */
    public void setItems(List<Deworm> deworms) {
        populator.addAll(deworms);
        notifyDataSetChanged();
    }

    public void addDeworm(Deworm deworm) {
        populator.add(deworm
        );
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return populator.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        Deworm deworm = populator.get(position);
        // MDate turns the stored date into the month-and-day text shown in the row.
        MDate dDate = new MDate(deworm.getDate());

        holder.date.setText(dDate.getMonthDay());
        // The cost is shown as stored, with only the "Ksh " prefix added.
        holder.cost.setText("Ksh " + deworm.getCost());
        // The dewormer name must be non-null, since it is lowercased without a check.
        holder.desc.setText("Dewormer: " + deworm.getDewormer().toLowerCase());
    }

    /**
     * Unlike setItems, this clears the list before loading. Afterwards it shows exactly the
     * deworms the database returns for that cow id.
     */
    public void loadFromDb(String cow_id) {
        populator.clear();
        populator.addAll(db.getIndiDeworms(cow_id));
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.small_row, parent, false));
    }


    /**
     * Looks up the three text views once per inflated row so that binding only sets their text.
     */
    class Holder extends RecyclerView.ViewHolder {
        TextView date, desc, cost;

        public Holder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
            desc = (TextView) itemView.findViewById(R.id.desc);
            cost = (TextView) itemView.findViewById(R.id.cost);
        }

    }
}
