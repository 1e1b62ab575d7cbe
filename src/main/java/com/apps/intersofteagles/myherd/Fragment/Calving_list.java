/*
 * Shows a vertical list driven by Drying_Adapter, which is built with the int passed in the
 * arguments under "index", and hides the placeholder view from the start.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.Drying_Adapter;
import com.apps.intersofteagles.myherd.R;

public class Calving_list extends Fragment {
    RecyclerView recycler;
    View placeholder;
    Drying_Adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calving_list, container, false);
        // getInt returns 0 when the arguments hold no "index" key.
        adapter = new Drying_Adapter(getActivity(), getArguments().getInt("index"));
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        placeholder = view.findViewById(R.id.placeholder);
        // The placeholder is hidden here whatever the adapter ends up holding.
        placeholder.setVisibility(View.GONE);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setHasFixedSize(true);
        return view;
    }
}
