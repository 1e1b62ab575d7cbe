/*
 * Shows a list of milk-received records that another component fills through clear, addItem and
 * notifyAdapter. It reuses the company orders layout. The milk_received field outlives the view,
 * and each newly created adapter is given it through setPopulator.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.MilkReceivedAdapter;
import com.apps.intersofteagles.myherd.POJOs.Milk_received;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class Coop_MilkReceived extends Fragment{
    RecyclerView recycler;
    MilkReceivedAdapter adapter;
    private List<Milk_received> milk_received = new ArrayList<>();
    private boolean catalog;

    public Coop_MilkReceived(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_company_orders,container,false);
        Bundle savedBundle = this.getArguments();
        // The arguments bundle must be set, because getBoolean is called on it directly.
        catalog = savedBundle.getBoolean("catalog", false);

        adapter = new MilkReceivedAdapter(getActivity());
        recycler = (RecyclerView)view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setHasFixedSize(true);
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recycler.setAdapter(adapter);
        // Hands the kept records to the new adapter, so records added before the view existed are
        // shown.
        adapter.setPopulator(milk_received);

        return view;
    }

    /**
     * Requires the view to exist, because adapter is only set in onCreateView.
     */
    public void clear(){
        milk_received.clear();
        adapter.clear();
    }

    /**
     * Before a view exists the adapter is null; the record is still kept for later. Once it
     * exists, the adapter adds to this same list.
     */
    public void addItem(Milk_received item){
        if(adapter != null) adapter.addItem(item);
        else milk_received.add(item);
    }

    /**
     * Requires the view to exist, because recycler is only set in onCreateView.
     */
    public void notifyAdapter(){
        recycler.getAdapter().notifyDataSetChanged();
    }

}
