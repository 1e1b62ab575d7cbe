/*
 * Lists vaccination records and passes selection, loading and refresh requests on to a
 * Vaccination_adapter. The adapter, the database handler and the list view are only set up in
 * onCreateView, so calls made before it runs have nothing to work on. When selected records are
 * deleted, each one is removed from the database and logged by id under "vaccination_records". The
 * list is then reloaded from the database and a toast reports the count.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.Vaccination_adapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Vaccination;
import com.apps.intersofteagles.myherd.R;

import java.util.List;

public class Health_vaccination extends Fragment {
    /**
     * Static field, so the most recently inflated view overwrites it and code outside this class
     * can reach it directly.
     */
    public static View placeholder;
    DbHandler db;
    Vaccination_adapter adapter;
    RecyclerView recycler;
    int deletedCount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.health_fragment, container, false);
        placeholder = v.findViewById(R.id.placeholder);
        db = new DbHandler(getActivity());
        // This adapter is given only the activity as its context.
        adapter = new Vaccination_adapter(getActivity());
        recycler = (RecyclerView) v.findViewById(R.id.health_recycler);
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        return v;

    }

    public List<Vaccination> getSelection() {
        return adapter.getSelection();
    }

    public void toggleSelection(Vaccination vaccination, int pos) {
        adapter.toggleSelection(vaccination, pos);
    }

    public void retrieve(String id, String date) {
        adapter.retrieve(id, date);
    }

    public void deleteSelected() {
        deletedCount = 0;
        // The loop reads the selection's size again on each pass, so the selection has to stay
        // untouched until the loop finishes.
        for (int i = 0; i < adapter.getSelection().size(); i++) {
            Vaccination vaccination = adapter.getSelection().get(i);
            // The row is deleted by name and date, but the deletion log stores the id.
            db.deleteVacc(vaccination.getName(), vaccination.getDate());
            db.addDelete(vaccination.getId(), "vaccination_records");
            deletedCount++;
        }
        // The selection is cleared after the loop, since clearing it earlier would end the loop at
        // once.
        adapter.getSelection().clear();
        adapter.refreshDB();
        // The word is plural only above one, e.g. 2 gives "2 records deleted" and 1 gives "1
        // record deleted".
        Toast.makeText(getActivity(), deletedCount + " " + (deletedCount > 1 ? "records" : "record") + " deleted", Toast.LENGTH_SHORT).show();
        deletedCount = 0;
    }

    public void selectAll() {
        adapter.selectAll();
    }

    public boolean allSelected() {
        return adapter.allSelected();
    }

    public void cleaSelection() {
        adapter.clearSelection();
    }

    public void refresh() {
        adapter.refresh();
    }

    public void refreshDb() {
        adapter.refreshDB();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


}
