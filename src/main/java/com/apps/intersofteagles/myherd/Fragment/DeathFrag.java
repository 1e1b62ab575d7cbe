/*
 * Lists death records from the local database through DeathAdapter and exposes its selection and
 * refresh operations. Most methods forward straight to the adapter, so they require onCreateView
 * to have run. deleteSelected deletes each selected record from the death_records table, registers
 * the deletion through addDelete, then clears the selection, reloads and reports the count.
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

import com.apps.intersofteagles.myherd.Adapters.DeathAdapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Death;
import com.apps.intersofteagles.myherd.R;

import java.util.List;

public class DeathFrag extends Fragment
{
    DbHandler db;
    RecyclerView recycler;
    DeathAdapter adapter;
    int deletedCount;

    public DeathFrag(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wrecording, container, false);

        db = new DbHandler(getActivity());
        adapter = new DeathAdapter(getActivity());

        recycler = (RecyclerView)view.findViewById(R.id.recycler);
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // Loads the records from the database each time the view is created.
        adapter.refreshDB();
        return view;
    }

    public void retrieve(String url, String time ){
        adapter.retrieve(url, time);
    }

    public void toggleSelection(Death item, int position){
        adapter.toggleSelection(item, position);
    }

    public List<Death> getSelection(){
        return adapter.getSelection();
    }

    public boolean allSelected(){
        return adapter.allSelected();
    }

    public void selectAll(){
        adapter.selectAll();
    }

    public void cleaSelection(){
        adapter.clearSelection();
    }

    public void deleteSelected(){
        deletedCount = 0;
        // The selection is read again on every pass, and it is only cleared after the loop, so its
        // size stays fixed while deleting.
        for(int i = 0; i < adapter.getSelection().size(); i++){
            Death current = adapter.getSelection().get(i);
            // Passes the id and date column names with the record's id and date, for the
            // death_records table.
            db.delete("id","date",current.getId(),current.getDate(),"death_records",current.getId());
            // Each deletion is also registered through addDelete with the same id and table name.
            db.addDelete(current.getId(),"death_records");
            deletedCount++;
        }
        adapter.getSelection().clear();
        adapter.refreshDB();
        // The word follows the count: 1 gives "1 record deleted", 3 gives "3 records deleted", and
        // an empty selection gives "0 record deleted".
        Toast.makeText(getActivity(), deletedCount + " " + (deletedCount > 1 ? "records" : "record") + " deleted", Toast.LENGTH_SHORT).show();
        // Reset so the next call starts from zero even though the field outlives the call.
        deletedCount = 0;
    }

    public void refresh(){
        adapter.refresh();
    }

    public void refreshDb() { adapter.refreshDB(); }
}
