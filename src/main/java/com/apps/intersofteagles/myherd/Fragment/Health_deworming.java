/*
 * Lists deworming records through Deworm_adapter and forwards the host's date-range retrieval,
 * selection and refresh calls to it. Deleting the selection removes each record by name and date,
 * logs it through addDelete under "deworming_records", clears the selection, reloads from the
 * database and shows the count in a toast.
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

import com.apps.intersofteagles.myherd.Adapters.Deworm_adapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Deworm;
import com.apps.intersofteagles.myherd.R;

import java.util.List;

public class Health_deworming extends Fragment {
    RecyclerView recycler;
    /**
     * Static, so other code can reach the empty-state view without a fragment reference; each
     * onCreateView replaces it with the view from the latest inflation.
     */
    public static View placeholder;
    Deworm_adapter adapter;
    DbHandler db;
    int deletedCount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.health_fragment, container, false);
        placeholder=view.findViewById(R.id.placeholder);
        db = new DbHandler(getActivity());
        adapter = new Deworm_adapter(getActivity());
        recycler = (RecyclerView) view.findViewById(R.id.health_recycler);
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        return view;
    }

    /**
     * from and to are passed through unchanged; the adapter decides how the range is applied.
     */
    public void retrieve(String from,String to){
        adapter.retrieve(from,to);
    }

    public void selectAll(){
        adapter.selectAll();
    }
    public boolean allSelected(){
        return adapter.allSelected();
    }
    public void cleaSelection(){
        adapter.clearSelection();
    }
    /**
     * Records are matched for deletion by name and date rather than by id, while the deletion log
     * uses the id. Selecting two records deletes both and shows "2 records deleted"; selecting one
     * shows "1 record deleted".
     */
    public void deleteSelected(){
        deletedCount=0;
        for (int i=0;i<adapter.getSelection().size();i++){
            Deworm f=adapter.getSelection().get(i);
            db.deleteDewo(f.getName(),f.getDate());
            db.addDelete(f.getId(),"deworming_records");
            deletedCount++;
        }
        adapter.getSelection().clear();
        adapter.refreshDB();
        Toast.makeText(
                getActivity(),
                deletedCount+" "+((deletedCount > 1) ? "records":"record")+" deleted",
                Toast.LENGTH_SHORT)
                .show();
        deletedCount=0;
    }

    public List<Deworm> getSelection(){
        return adapter.getSelection();
    }
    public void toggleSelection(Deworm deworm, int position){
        adapter.toggleSelection(deworm, position);
    }


    public void refresh(){
        adapter.refresh();
    }
    public void refreshDb(){adapter.refreshDB();}






    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
}
