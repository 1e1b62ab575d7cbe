/*
 * Shows a list of Agents in a RecyclerView. Items can be pushed in by addItem before or after the
 * view exists: they are always kept in the fragment's own list and are passed to the adapter only
 * once it exists. onCreateView hands that list to the adapter through setPopulator, so items added
 * earlier appear when the view is built.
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

import com.apps.intersofteagles.myherd.Adapters.AgentsAdapter;
import com.apps.intersofteagles.myherd.POJOs.Agents;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class CompanyAgents extends Fragment {
    /**
     * Holds every item added, independent of the adapter's lifetime; clear empties it together
     * with the adapter.
     */
    private List<Agents> agents = new ArrayList<>();
    RecyclerView recycler;
    private boolean catalog;
    AgentsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_company_orders, container, false);
        catalog = getArguments().getBoolean("catalog", false);
        adapter = new AgentsAdapter(getActivity());
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setHasFixedSize(true);
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recycler.setAdapter(adapter);
        adapter.setPopulator(agents);
        return view;
    }

    /**
     * Needs onCreateView to have run, because adapter is used here without a null check.
     */
    public void clear() {
        agents.clear();
        adapter.clear();
    }

    public void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    public void addItem(Agents agents) {
        this.agents.add(agents);
        // Before onCreateView the adapter is null, so the item is only stored and reaches the
        // adapter later through setPopulator.
        if (adapter != null)
            adapter.addItem(agents);

    }
}
