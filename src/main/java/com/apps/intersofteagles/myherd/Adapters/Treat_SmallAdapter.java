/*
 * Lists Treatment records in a RecyclerView, one small_row each, showing the date, the cost and
 * the diagnosis with its treatment. Items come either from the caller through setItems and
 * addTreatment, which append, or from db.getIndiTreatments through loadFromDb, which replaces the
 * whole list.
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
import com.apps.intersofteagles.myherd.POJOs.Treatment;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class Treat_SmallAdapter extends RecyclerView.Adapter<Treat_SmallAdapter.Holder> {

    List<Treatment> populator = new ArrayList<>();
    LayoutInflater inflater;
    String type;
    Context context;

    DbHandler db;

    public Treat_SmallAdapter(Context context, String type){
        this.context = context;
        db = new DbHandler(context);
        this.type = type;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(R.layout.small_row, viewGroup, false);
        return new Holder(view);
    }

    /**
     * Appends rather than replaces, so passing the same list twice shows each treatment twice.
     */
    public void setItems(List<Treatment> treatments){
        populator.addAll(treatments);
        notifyDataSetChanged();
    }

    public void addTreatment(Treatment treatment){
        populator.add(treatment);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        Treatment treatment = populator.get(i);
        // MDate parses the stored date so that only its month and day are shown.
        MDate mDate = new MDate(treatment.getDate());

        holder.date.setText(mDate.getMonthDay());
        // Cost gets a Ksh prefix. A diagnosis of Mastitis with treatment Antibiotics shows as
        // Diagnosis: mastitis, then Treatment: Antibiotics on the next line; getDiagnosis must not
        // be null.
        holder.cost.setText("Ksh "+treatment.getCost());
        holder.desc.setText("Diagnosis: " + treatment.getDiagnosis().toLowerCase() +
                "\nTreatment: "+treatment.getTreatment());
    }

    @Override
    public int getItemCount() {
        return populator.size();
    }

    /**
     * Clears the list first, so only the treatments db.getIndiTreatments returns for val are
     * shown.
     */
    public void loadFromDb(String val){

        populator.clear();

        List<Treatment> treatments = db.getIndiTreatments(val);
        populator.addAll(treatments);

        notifyDataSetChanged();
    }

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
