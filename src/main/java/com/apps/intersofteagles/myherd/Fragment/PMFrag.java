/*
 * Lists postmortem records in a RecyclerView backed by PMRecordAdapter, with the same flow as
 * OtherIncomeFrag. Selection calls forward to the adapter, and deleteSelected removes each
 * selected record through DbHandler, empties the selection, reloads and shows how many records
 * were deleted.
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

import com.apps.intersofteagles.myherd.Adapters.PMRecordAdapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.PMRecords;
import com.apps.intersofteagles.myherd.R;

import java.util.List;

public class PMFrag extends Fragment {

    RecyclerView recycler;

    PMRecordAdapter adapter;

    DbHandler db;

    int deletedCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_wrecording, container, false);

        db = new DbHandler(getActivity());

        adapter = new PMRecordAdapter(getActivity());

        recycler = v.findViewById(R.id.recycler);

        recycler.setAdapter(adapter);

        recycler.setHasFixedSize(true);

        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // Populates the list from the database once the adapter is attached.
        adapter.refreshDb();

        return v;
    }

    public void toggleSelection( PMRecords report, int position) {
        adapter.toggleSelection(report, position);
    }

    public List<PMRecords> getSelection() {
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

        // Reads the selection afresh each iteration; it is cleared only after the loop.
        for (int s = 0; s < adapter.getSelection().size(); s++) {
            PMRecords report = adapter.getSelection().get(s);
            // Matches on the id and date columns with the record's death id and date in table
            // postmortem_records, passing getIdd as the record id; addDelete receives that same
            // getIdd with the table name.
            db.delete("id", "date", report.getDeath_id(), report.getDate(), "postmortem_records", report.getIdd());
            db.addDelete(report.getIdd(), "postmortem_records");
            deletedCount++;
        }

        adapter.getSelection().clear();
        adapter.refreshDb();

        // A count of 1 reads "1 record deleted", 2 or more use "records", and zero also takes the
        // singular.
        Toast.makeText(getActivity(), deletedCount + " " + (deletedCount > 1 ? "records" : "record") + " deleted", Toast.LENGTH_SHORT).show();

        deletedCount = 0;

    }

    public void refresh() {
        adapter.refresh();
    }

    public void refreshDb(){
        adapter.refreshDb();
    }
}
