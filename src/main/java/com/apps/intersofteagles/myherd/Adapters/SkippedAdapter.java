/*
 * Binds Skipped records to row_drying rows and reports taps, long taps and emptiness to the
 * hosting context through Interactor, which the constructor requires the context to implement.
 * populator holds the rows shown and selection holds the rows marked; both are exposed as live
 * lists. toggleSelection, selectAll and clearSelection change the marks and redraw the list.
 * refreshDb replaces the rows with what db.getSkippeds(null, null) returns, and refresh just calls
 * it.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Skipped;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Skipped inseminations for the old BreedingActivity, which implements Interactor. The server
 * offers no download of these records, so refresh reloads the local ones.
 */
public class SkippedAdapter extends RecyclerView.Adapter<SkippedAdapter.Holder> {

    List<Skipped> populator = new ArrayList<>();
    List<Skipped> selection = new ArrayList<>();
    LayoutInflater inflater;
    Context context;
    Interactor interactor;
    DbHandler db;

    public SkippedAdapter(Context context) {
        this.context = context;
        db = new DbHandler(context);
        inflater = LayoutInflater.from(context);
        // The cast throws ClassCastException when the context does not implement Interactor, so
        // only such a context can build this adapter.
        interactor = (Interactor) context;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Skipped p = populator.get(position);
        holder.name.setText(p.getCow());
        holder.date.setText(new MDate(p.getDate()).smartDate());
        holder.remark.setText(p.getRemarks());
        // The selection marker is set on every bind so that a recycled row drops a mark left over
        // from another record.
        holder.select.setVisibility(selection.contains(p) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactor.onItemClicked(p);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                interactor.onItemLongClicked(p);
                return true;
            }
        });
        // Any status other than "sent", including null, gets the double tick icon.
        if ("sent".equals(p.getStatus()))
            holder.status.setImageResource(R.drawable.sent);
        else
            holder.status.setImageResource(R.drawable.double_tick);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.row_drying, parent, false));
    }

    @Override
    public int getItemCount() {
        // Each time RecyclerView asks for the count, the host is told whether the list is empty,
        // always with index 0.
        interactor.emptyChecker(populator.isEmpty(), 0);
        return populator.size();
    }

    public void toggleSelection(Skipped t, int position) {
        if (selection.contains(t))
            selection.remove(t);
        else
            selection.add(t);
        // The row is found by its index in populator, and membership in selection goes by
        // Skipped.equals.
        this.notifyItemChanged(populator.indexOf(t));
    }

    public void clearSelection() {
        selection.clear();
        this.notifyDataSetChanged();
    }

    public void selectAll() {
        // The selection is cleared first so that no record is listed twice in it.
        selection.clear();
        selection.addAll(populator);
        this.notifyDataSetChanged();
    }

    public boolean allSelected() {
        // Compares counts only, so it reports true when both lists are empty.
        return selection.size() == populator.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        View select;
        ImageView status;
        TextView name, date, remark;

        public Holder(View view) {
            super(view);
            select = view.findViewById(R.id.selected);
            name = (TextView) view.findViewById(R.id.name);
            date = (TextView) view.findViewById(R.id.date);
            remark = (TextView) view.findViewById(R.id.rem);
            status = (ImageView) view.findViewById(R.id.status);
        }
    }

    public List<Skipped> getPopulator() {
        return populator;
    }

    public List<Skipped> getSelection() {
        return selection;
    }

    public void refresh() {
        refreshDb();
    }

    public void refreshDb() {
        // The list is cleared and refilled in place, so references handed out by getPopulator see
        // the new rows.
        populator.clear();
        populator.addAll(db.getSkippeds(null, null));
        notifyDataSetChanged();
    }

    public interface Interactor {
        void onItemClicked(Skipped p);
        void onItemLongClicked(Skipped p);
        void emptyChecker(boolean empty, int index);
    }
}
