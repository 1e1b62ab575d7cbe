/*
 * Lists calendar events in a vertical RecyclerView backed by CalendarAdapter, which loads its rows
 * from the database through refreshDB when the view is created. The public methods mostly forward
 * selection, filtering and refresh calls to that adapter, so they need onCreateView to have run
 * first. deleteSelected removes each selected event from the database, records each deletion, and
 * then reloads the list.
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

import com.apps.intersofteagles.myherd.Adapters.CalendarAdapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.FCalendar;
import com.apps.intersofteagles.myherd.R;

import java.util.List;

public class CalendarFrag extends Fragment {

    CalendarAdapter adapter;
    RecyclerView recycler;
    /**
     * Counts the rows removed by one deleteSelected call; it is zeroed at the start and end of
     * that call.
     */
    int deletedCount;
    DbHandler db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_wrecording, container, false);
        db = new DbHandler(getActivity());
        adapter = new CalendarAdapter(getActivity());
        recycler = (RecyclerView) v.findViewById(R.id.recycler);
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(llm);
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter.refreshDB();

        return v;
    }

    /**
     * Passes a field name and a value to the adapter to select which rows it shows.
     */
    public void retrieve(String field, String value) {

        adapter.retrieve(field, value);
    }

    public void toggleSelection(FCalendar fc, int posi) {
        adapter.toggleSelection(fc, posi);
    }

    public List<FCalendar> getSelection() {
        return adapter.getSelection();
    }

    public boolean allSelected() {
        return adapter.allSelected();
    }

    public void selectAll() {
        adapter.selectAll();
    }

    public void cleaSelection() {
        adapter.clearSelection();
    }

    public void deleteSelected() {
        FCalendar fdeliver = null;
        deletedCount = 0;
        for (int i = 0; i < adapter.getSelection().size(); i++) {
            fdeliver = adapter.getSelection().get(i);
            // Each selected event is deleted by event, date, table "calendar" and id, and its id
            // is then recorded through addDelete under the same table name.
            db.delete("event", "date", fdeliver.getEvent(),
                    fdeliver.getDate(), "calendar", fdeliver.getId());
            db.addDelete(fdeliver.getId(),"calendar");
            deletedCount++;
        }
        // The selection is cleared before refreshDB reloads rows from the database, so no removed
        // row stays selected.
        adapter.getSelection().clear();
        adapter.refreshDB();
        // Only counts above 1 take the plural: 3 gives "3 records deleted", while 1 and 0 use
        // "record".
        Toast.makeText(getActivity(), "" + deletedCount + " " + (deletedCount > 1 ? "records" : "record") + " deleted",
                Toast.LENGTH_SHORT).show();
        deletedCount = 0;
    }

    public void refresh() {
        adapter.refresh();
    }

    /**
     * Calls the same database reload that runs at view creation and after a deletion.
     */
    public void refreshDb() {
        adapter.refreshDB();
    }

}
