/*
 * Lists vendor companies in a RecyclerView, each row showing name, website and location with one
 * icon resource shared by every row. Tapping a row passes its Vendor to the host Context, which
 * must implement CompanyListener. The list can be grown one vendor at a time, replaced outright,
 * or moved to a new list through animated removals, insertions and moves.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.POJOs.Vendor;
import com.apps.intersofteagles.myherd.R;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class CompanyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    List<Vendor> populator = new ArrayList<>();
    CompanyListener listener;
    private int icon;

    public interface CompanyListener{
        void showContacts(Vendor vendor);
    }

    /**
     * icon is a drawable resource id applied to every row; the context is cast to CompanyListener,
     * so a host without it fails with ClassCastException.
     */
    public CompanyAdapter(Context context, int icon) {
        this.context = context;
        this.icon = icon;
        listener = (CompanyListener) context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Appends one vendor and redraws the whole list.
     */
    public void addVendor(Vendor vendor){
        populator.add(vendor);
        notifyDataSetChanged();
    }

    LayoutInflater inflater;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CompanyHolder(inflater.inflate(R.layout.row_company,parent,false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Vendor vendor = populator.get(position);
        final CompanyHolder companyHolder = (CompanyHolder) holder;
        companyHolder.name.setText(vendor.getCompany_name());
        companyHolder.website.setText("Website: "+ vendor.getWebsite());
        companyHolder.location.setText("Location: "+vendor.getLocation());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showContacts(vendor);
            }
        });
    }

    class CompanyHolder extends RecyclerView.ViewHolder{
        CircularImageView icon;
        TextView name;
        TextView website;
        TextView location;
        public CompanyHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            location = itemView.findViewById(R.id.location);
            website = itemView.findViewById(R.id.website);
            icon = itemView.findViewById(R.id.icon);
            // Set once when the holder is created, since every row uses the same icon.
            icon.setImageResource(CompanyAdapter.this.icon);
        }
    }

    @Override
    public int getItemCount() {
        return populator.size();
    }

    /**
     * clear, add and addAll change the list without notifying the adapter, so the caller must
     * trigger a redraw after them.
     */
    public void clear() {
        populator.clear();
    }

    public List<Vendor> getPopulator() {
        return populator;
    }

    public void add(Vendor m){
        populator.add(m);
    }

    /**
     * Replaces the contents rather than appending to them.
     */
    public void addAll(List<Vendor> vendors) {
        populator.clear();
        populator.addAll(vendors);
    }

    public Object removeItem(int position) {
        final Object model = populator.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    public void addItem(int position, Vendor client) {
        populator.add(position, client);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final Vendor model = populator.remove(fromPosition);
        populator.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * The backward walk keeps indices still to be checked valid while items are removed; matching
     * uses Vendor's equals.
     */
    private void applyRemovals(List<Vendor> newModels) {
        for (int i = populator.size() - 1; i >= 0; i--) {
            if (!newModels.contains(populator.get(i))) {
                removeItem(i);
            }
        }
    }

    public void applyAdditions(List<Vendor> newModels) {
        for (int i = 0, count = newModels.size(); i < count; i++) {
            Vendor model = newModels.get(i);
            if (!populator.contains(model)) {
                addItem(i, model);
            }
        }
    }

    public void applyMovements(List<Vendor> newModels) {
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
            Object model = newModels.get(toPosition);
            final int fromPosition = populator.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Removals run first, then insertions at each model's new index, then moves from the end, so
     * the shown list ends up in the order of models.
     */
    public void animateTo(List<Vendor> models) {
        applyRemovals(models);
        applyAdditions(models);
        applyMovements(models);
    }
}
