/*
 * Shows weight records from the local database in a searchable list and lets the host activity
 * select and delete them. Most public methods pass straight through to WRecordingAdapter, which
 * holds the list and the selection. This class adds deletion through DbHandler and name filtering
 * for the SearchView it listens to. An empty query reloads from the database, while a non-empty
 * one animates the adapter to the matching subset.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.WRecordingAdapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.WRecording;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class WRecordingFrag extends Fragment implements SearchView.OnQueryTextListener {
    DbHandler db;
    WRecordingAdapter adapter;
    RecyclerView recycler;
    /**
     * Counts rows removed by one deleteSelected call for its toast; it is reset to zero before and
     * after each call.
     */
    int deletedCount;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_wrecording, container, false);

        db=new DbHandler(getActivity());
        // Created without a list; refreshDB is called once the RecyclerView is wired up.
        adapter=new WRecordingAdapter(getActivity(),null);
        recycler=view.findViewById(R.id.recycler);
        recycler.setAdapter(adapter);
        // Tells RecyclerView that adapter changes do not alter its own size, which saves layout
        // passes.
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter.refreshDB();



        return view;
    }
    /**
     * Unlike the other pass-through methods, this one calls notifyDataSetChanged itself after
     * reloading.
     */
    public void retrieve(String arg1){
        adapter.refreshDB(arg1);
        adapter.notifyDataSetChanged();

    }

    public void retrieve(String arg1,String arg2){
        adapter.retrieve(arg1,arg2);
    }


    public void toggleSelection(WRecording recording,int position) { adapter.toggleSelection(recording,position); }
    public List<WRecording> getSelection(){ return adapter.getSelection();}
    public boolean allSelected(){
        return adapter.allSelected();
    }
    public void selectAll(){ adapter.selectAll();}
    public void cleaSelection(){ adapter.clearSelection();}
    /**
     * Deletes each selected record from weight_records, matched on the id and date columns using
     * the cow id and date. It also records the deletion through addDelete with the record's idd.
     * Afterwards the selection is cleared and the list reloaded.
     */
    public void deleteSelected(){
        deletedCount=0;
        // The selection is read again for its size and for each item on every pass, so it must not
        // change while the loop runs.
        for(int i=0;i<adapter.getSelection().size();i++){
            WRecording weight=adapter.getSelection().get(i);

            db.delete("id","date", weight.getCow_id(),weight.getDate(),"weight_records",weight.getIdd());
            db.addDelete(weight.getIdd(),"weight_records");
            deletedCount++;
        }
        // Cleared after the loop, not inside it, so the loop's indices stay valid.
        adapter.getSelection().clear();
        // deletedCount>1 picks the plural. Three deletions give "3 records deleted", one gives "1
        // record deleted", and an empty selection gives "0 record deleted".
        adapter.refreshDB();  Toast.makeText(getActivity(),deletedCount+" "+(deletedCount>1?"records":"record")+" deleted",Toast.LENGTH_SHORT).show();
        deletedCount=0;
    }
    public void refresh(){
        adapter.refresh();
    }
    public void refreshDb(){
        adapter.refreshDB();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering happens as
        // the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The filtered list is built before the branch, although only the non-empty case uses it.
        final List<WRecording> filteredModelList = filter(adapter.getList(), newText);
        if (newText!=null) {
            // Non-empty text shows the matches and scrolls to the top so the first match is
            // visible. Clearing the box reloads every row from the database.
            if (newText.length() > 0) {
                adapter.animateTo(filteredModelList);
                if (recycler != null) {
                    recycler.scrollToPosition(0);
                }
            }else{
                refreshDb();
            }
        }
        return true;
    }
    /**
     * Matches a case-insensitive substring of the record name: the query "bel" keeps "Bella" and
     * "Isabel". A model already in the result, judged by equals, is not added twice.
     */
    private List<WRecording> filter(List<WRecording> list, String query) {
        query = query.toLowerCase();

        final List<WRecording> filteredModelList = new ArrayList<>();
        for (WRecording model : list) {
            final String text = model.getName().toLowerCase();
            if (text.contains(query)) {
                if(!filteredModelList.contains(model)) {
                    filteredModelList.add(model);
                }
            }
        }
        return filteredModelList;
    }

}
