/*
 * Lists fuel records from the local database through FuelAdapter and passes the host screen's
 * retrieval, selection and refresh calls on to the adapter. Deleting the selection removes each
 * record through DbHandler, logs the deletion, reloads the list and reports how many records went.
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

import com.apps.intersofteagles.myherd.Adapters.FuelAdapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Fuel;
import com.apps.intersofteagles.myherd.R;

import java.util.List;

public class FuelFrag extends Fragment {
    RecyclerView recycler;
    FuelAdapter adapter;
    DbHandler db;
    int deletedCount;
    public FuelFrag() {

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wrecording, container, false);
        db = new DbHandler(getActivity());
        adapter = new FuelAdapter(getActivity());
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL));
        adapter.refreshDB();
        return view;
    }

    public void retrieve(String v, String date){
        adapter.retrieve(v,date);
    }

    /**
     * Selection state lives in the adapter; these methods only forward to it, so the fragment
     * keeps no copy of it.
     */
    public void toggleSelection(Fuel fuel,int position){
        adapter.toggleSelection(fuel, position);
    }
    public List<Fuel> getSelection(){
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

    /**
     * Each selected record is deleted using its vehicle, date and id, then logged through
     * addDelete under "fuel". The loop reads getSelection again on each pass and clears it only
     * afterwards. The toast uses the plural only above one, so 1 gives "1 record deleted" and 3
     * gives "3 records deleted".
     */
    public void deleteSelected(){
        deletedCount=0;
        for (int i=0;i<adapter.getSelection().size();i++){
            Fuel f=adapter.getSelection().get(i);
            db.delete("vehicle","date",f.getVehicle(),f.getDate(),"fuel",f.getId());
            db.addDelete(f.getId(),"fuel");
            deletedCount++;
        }
        adapter.getSelection().clear();
        adapter.refreshDB();
        Toast.makeText(
                getActivity(),
                deletedCount+" "+((deletedCount > 1) ? "records":"record")+" deleted",
                Toast.LENGTH_SHORT)
                .show();
        // Reset so the count never carries into the next delete.
        deletedCount=0;
    }

    public void refresh(){
        adapter.refresh();
    }
    public void refreshDb(){adapter.refreshDB();}

}
