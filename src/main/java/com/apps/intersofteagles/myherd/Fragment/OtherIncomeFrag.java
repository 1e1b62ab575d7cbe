/*
 * Lists other-income records in a RecyclerView backed by IncomeAdapter and lets a host drive
 * selection and deletion. Apart from deleteSelected, the public methods after onCreateView forward
 * straight to the adapter, which holds the selection. deleteSelected removes each selected record
 * through DbHandler, clears the selection, reloads from the database and reports the count in a
 * toast.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.IncomeAdapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.OtherIncome;
import com.apps.intersofteagles.myherd.R;

import java.util.List;

public class OtherIncomeFrag extends Fragment {

    RecyclerView recycler;

    IncomeAdapter adapter;

    DbHandler db;

    int deletedCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_wrecording, container, false);

        db = new DbHandler(getActivity());

        adapter = new IncomeAdapter(getActivity());

        recycler = v.findViewById(R.id.recycler);

        recycler.setAdapter(adapter);

        recycler.setHasFixedSize(true);

        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // Loads the records from the database once the adapter is attached.
        adapter.refreshDB();

        return v;
    }

    public void retrieve(String start, String end) {
        adapter.retrieve(start, end);
    }

    public void toggleSelection(OtherIncome report, int position) {
        adapter.toggleSelection(report, position);
    }

    public List<OtherIncome> getSelection() {
        return adapter.getSelection();
    }

    public boolean allSelected() {
        return adapter.allSelected();
    }

    public void selectAll(){
        adapter.selectAll();
    }

    public void cleaSelection(){
        adapter.clearSelection();
    }

    public void deleteSelected() {
        deletedCount = 0;

        // The selection is read afresh on every iteration and is cleared only after the loop.
        for (int s = 0; s < adapter.getSelection().size(); s++) {
            OtherIncome income = adapter.getSelection().get(s);
            // Passes the column names name and date with the item's name and date, the table name
            // income and the record id; addDelete then receives the same id and table.
            db.delete("name", "date", income.getItem(), income.getDate(), "income", income.getId());
            db.addDelete(income.getId(), "income");
            deletedCount++;
        }

        adapter.getSelection().clear();
        adapter.refreshDB();

        // The wording follows the count: 1 gives "1 record deleted", 3 gives "3 records deleted",
        // and 0 also uses the singular.
        Toast.makeText(getActivity(), deletedCount + " " + (deletedCount > 1 ? "records" : "record") + " deleted", Toast.LENGTH_SHORT).show();

        deletedCount = 0;

    }

    public void refresh() {
        adapter.refresh();
    }

    public void refreshDb(){
        adapter.refreshDB();
    }
}
