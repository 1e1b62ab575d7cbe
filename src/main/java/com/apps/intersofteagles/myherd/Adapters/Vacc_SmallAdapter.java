/*
 * Shows a short list of vaccinations, one row each with a month-day date, a cost in Ksh and the
 * vaccine name in lower case. Rows are either appended by setItems and addVaccination or replaced
 * by loadFromDb with every vaccination stored for one cow.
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
import com.apps.intersofteagles.myherd.POJOs.Vaccination;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class Vacc_SmallAdapter extends RecyclerView.Adapter<Vacc_SmallAdapter.Holder> {

    Context context;
    String type;
    List<Vaccination> populator = new ArrayList<>();
    LayoutInflater inflater;
    DbHandler db;

    public Vacc_SmallAdapter(Context context, String type){
        this.context = context;
        db = new DbHandler(context);
        this.type = type;
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<Vaccination> vaccinations){
        // Appends to whatever is already shown; loadFromDb is the method that replaces the list.
        populator.addAll(vaccinations);
        notifyDataSetChanged();
    }

    public void addVaccination(Vaccination vaccination){
        populator.add(vaccination);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        Vaccination item = populator.get(i);
        // MDate is built from the stored date string and supplies the month-day text.
        MDate mDate = new MDate(item.getDate());
        holder.date.setText(mDate.getMonthDay());
        holder.cost.setText("Ksh "+item.getCost());
        // The vaccine name is lower-cased after the "Vaccine: " label.
        holder.desc.setText("Vaccine: "+item.getVaccine().toLowerCase());
    }

    @Override
    public int getItemCount() {
        return populator.size();
    }

    public void loadFromDb(String cow){
        // Clears first so the list then holds only this cow's vaccinations from the database.
        populator.clear();
        populator.addAll(db.getIndiVaccinations(cow));
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new Holder(inflater.inflate(R.layout.small_row,viewGroup,false));
    }

    class Holder extends RecyclerView.ViewHolder{
        TextView date,desc,cost;

        public Holder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
            desc = (TextView) itemView.findViewById(R.id.desc);
            cost = (TextView) itemView.findViewById(R.id.cost);
        }
    }
}
