/*
 * Lists disease records through Disease_adapter, with a placeholder that asks the user to refresh,
 * and forwards the host's date-range retrieval, selection and refresh calls to the adapter.
 * Deletion removes each selected record by its row id and logs it under "disease_records". A name
 * search filters the adapter's current list in memory and animates the view to the matches, while
 * an empty query reloads from the database.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.Disease_adapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Disease;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class Health_disease extends Fragment{
    RecyclerView recycler;
    public static View placeholder;
    Disease_adapter adapter;
    DbHandler db;
    int deletedCount;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.health_fragment, container, false);
        placeholder=view.findViewById(R.id.placeholder);
        db = new DbHandler(getActivity());
        adapter = new Disease_adapter(getActivity());
        recycler = (RecyclerView) view.findViewById(R.id.health_recycler);
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The empty text in the shared health_fragment layout is replaced here, so this screen
        // asks the user to refresh instead of showing the layout's own text.
        TextView text=(TextView) placeholder.findViewById(R.id.empty_text);
        text.setText("Refresh to see list of diseases");
        return view;
    }
    public List<Disease> getSelection(){
        return adapter.getSelection();
    }
    public void toggleSelection(Disease disease, int position){
        adapter.toggleSelection(disease, position);
    }

    public void retrieve(String from,String to){
        adapter.retrieve(from, to);
    }


    public void deleteSelected(){
        deletedCount=0;
        for (int i=0;i<adapter.getSelection().size();i++){
            Disease d=adapter.getSelection().get(i);
            // Each record is deleted and logged by its row id alone; no other field of the record
            // is passed.
            db.delete("disease_id",null,d.getRow_id(),null,"disease_records",d.getRow_id());
            db.addDelete(d.getRow_id(),"disease_records");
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
    public void selectAll(){
        adapter.selectAll();
    }
    public boolean allSelected(){
        return adapter.allSelected();
    }
    public void cleaSelection(){
        adapter.clearSelection();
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



    /// ---------------- Search -------------------------

    private List<Disease> filter(
            List<Disease> models,
            String query){
        // Case-insensitive substring match on the name: the query "mast" keeps "Mastitis" and
        // "Bovine Mastitis" but not "Milk fever". A model equal to one already kept is added only
        // once.
        query=query.toLowerCase();
        final List<Disease> filteredList=new ArrayList<>();
        for(Disease model: models){
            final String disease= model.getName().toLowerCase();
            if(disease.contains(query)){
                if(!filteredList.contains(model)) {
                    filteredList.add(model);
                }
            }
        }
        return filteredList;
    }

    /**
     * Filters the list the adapter currently holds, not the database, so a longer query narrows
     * what is already shown. A non-empty query animates the adapter to the matches and scrolls to
     * the top, and an empty query reloads the full list from the database.
     */
    public void onQuery(String query){
        final List<Disease> filteredList=filter(adapter.getList(),query);

        if(query != null){
            if(query.length() > 0){
                adapter.animateTo(filteredList);
                recycler.scrollToPosition(0);
            }else{
                adapter.refreshDB();
            }
        }
    }

}
