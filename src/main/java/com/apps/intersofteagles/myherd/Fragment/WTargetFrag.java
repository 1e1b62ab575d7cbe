/*
 * Shows weight targets in a list and deletes the selected ones. It follows the same pattern as
 * WRecordingFrag but has no search. The adapter holds the list and the selection, and this class
 * adds only the database deletion loop and its toast.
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

import com.apps.intersofteagles.myherd.Adapters.WTargetAdapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.WTarget;
import com.apps.intersofteagles.myherd.R;

import java.util.List;

public class WTargetFrag extends Fragment {
    DbHandler db;
    WTargetAdapter adapter;
    RecyclerView recycler;
    int deletedCount;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the weight-recording layout, which supplies the recycler id looked up below.
        View view=inflater.inflate(R.layout.fragment_wrecording, container, false);

        db=new DbHandler(getActivity());
        adapter=new WTargetAdapter(getActivity());
        recycler=view.findViewById(R.id.recycler);
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter.refreshDB();



        return view;
    }
    public void retrieve(String arg1,String arg2){
        adapter.retrieve(arg1,arg2);
    }

    public void toggleSelection(WTarget recording,int position){ adapter.toggleSelection(recording,position); }
    public List<WTarget> getSelection(){ return adapter.getSelection();}
    public boolean allSelected(){
        return adapter.allSelected();
    }
    public void selectAll(){ adapter.selectAll();}
    public void cleaSelection(){ adapter.clearSelection();}
    /**
     * Removes every selected target, then clears the selection and reloads. The same loop rules
     * apply as in WRecordingFrag: the selection is re-read each pass and cleared only afterwards.
     */
    public void deleteSelected(){
        deletedCount=0;
        for(int i=0;i<adapter.getSelection().size();i++){
            WTarget weight=adapter.getSelection().get(i);
            // Targets are matched on the months column alone. The nulls fill the second column and
            // value slots, and the row id goes last.
            db.delete("months",null, weight.getMonths(),null,"weight_targets",weight.getRow_id());
            // Records the deletion against weight_targets using the row id.
            db.addDelete(weight.getRow_id(),"weight_targets");
            deletedCount++;
        }
        adapter.getSelection().clear();
        // Same plural rule: two deletions give "2 records deleted", and one gives "1 record
        // deleted".
        adapter.refreshDB();  Toast.makeText(getActivity(),deletedCount+" "+(deletedCount>1?"records":"record")+" deleted",Toast.LENGTH_SHORT).show();
        deletedCount=0;
    }
    public void refresh(){
        adapter.refresh();
    }
    public void refreshDb(){
        adapter.refreshDB();
    }
}
