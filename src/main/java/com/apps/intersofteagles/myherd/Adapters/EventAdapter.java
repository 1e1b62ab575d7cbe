/*
 * Shows events in a RecyclerView, one row_event row each with title, location, date, organizer,
 * charges, contact and description, plus two actions. The register and interested views hand the
 * bound event to an EventListener supplied by the caller, which decides what registering or
 * viewing the map does. Contents come from callers: addEvent and addAll redraw at once, while add
 * and clear change the list without notifying.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.POJOs.Evnt;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<Evnt> populator=new ArrayList<>();
    Context context;
    LayoutInflater inflater;
    /**
     * Receives the row actions; set once in the constructor.
     */
    private EventListener listener;


    public EventAdapter(Context context, EventListener el) {
        this.context=context;
        inflater = LayoutInflater.from(context);
        this.listener=el;
    }
    public void addEvent(Evnt evnt){
        populator.add(evnt);
        this.notifyDataSetChanged();
    }
    public void clear(){
        populator.clear();
    }
    /**
     * Appends without notifying; the new row appears only after a later notify call.
     */
    public void add(Evnt e){
        populator.add(e);
    }
    /**
     * Replaces the whole list rather than appending, then redraws.
     */
    public void addAll(List<Evnt> ee){
        populator.clear();
        populator.addAll(ee);
        this.notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return populator.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Evnt company=populator.get(position);
        final CompanyHolder companyHolder=(CompanyHolder)holder;
        companyHolder.event.setText(company.getEvent());
        companyHolder.location.setText("Location: "+company.getLocation());
        companyHolder.date.setText(new MDate(company.getDate()).getMonthDay());
        companyHolder.organizer.setText("Organizer: "+company.getOrganizer());
        companyHolder.charges.setText("Charges: "+company.getCharges());
        companyHolder.contact.setText("Contact: "+company.getContact());
        companyHolder.desc.setText(company.getDesc());
        // Listeners are set on every bind because holders are reused; each one captures the event
        // at this position, so a tap reports the row's current event.
        companyHolder.register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                   listener.onRegister(company);
            }
        });
        companyHolder.interested.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onViewMap(company);
            }
        });
        // The button follows isRegistered: a registered event shows UNREGISTER on the grey outline
        // with the accent text colour, otherwise REGISTER on the action background in white. The
        // register listener does not change this itself, so the event must be updated and rebound
        // for the label to flip.
        companyHolder.register.setText(company.isRegistered()?"UNREGISTER":"REGISTER");
        companyHolder.register.setBackgroundResource(company.isRegistered()?R.drawable.btn_grey_wire:R.drawable.btn_action);
        companyHolder.register.setTextColor(company.isRegistered()?ContextCompat.getColor(context, R.color.colorAccent):Color.WHITE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CompanyHolder(inflater.inflate(R.layout.row_event,parent,false));
    }

    class CompanyHolder extends RecyclerView.ViewHolder{

        TextView event,location,date,organizer,charges,desc,contact,interested,register;
        public CompanyHolder(View view) {
            super(view);
            event=(TextView) view.findViewById(R.id.event);
            location=(TextView) view.findViewById(R.id.location);
            date=(TextView) view.findViewById(R.id.date);
            organizer=(TextView) view.findViewById(R.id.organizer);
            charges=(TextView) view.findViewById(R.id.charges);
            desc=(TextView) view.findViewById(R.id.desc);
            contact=(TextView) view.findViewById(R.id.contact);
            interested=(TextView) view.findViewById(R.id.interested);
            register=(TextView) view.findViewById(R.id.register);
        }
    }
    public interface EventListener{
        void onRegister(Evnt evnt);
        void onViewMap(Evnt evnt);
    }
}
