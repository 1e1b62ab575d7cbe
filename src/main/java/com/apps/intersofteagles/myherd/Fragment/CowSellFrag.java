/*
 * Lists cows for sale from the Firebase Realtime Database path market/cows, ordered by each
 * entry's time child. A one-time value listener only decides whether the empty message shows. A
 * child listener adds each listing to the adapter as it arrives and stops the refresh spinner on
 * the first one. The child listener is removed in onDestroyView; changes, removals and moves of
 * listings are not shown.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.apps.intersofteagles.myherd.Adapters.CowSellAdapter;
import com.apps.intersofteagles.myherd.POJOs.CowSell;
import com.apps.intersofteagles.myherd.R;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class CowSellFrag extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    DatabaseReference database;
    RecyclerView recycler;
    SwipeRefreshLayout refresh;
    TextView empty;
    CowSellAdapter adapter;
    ChildEventListener childEventListener;
    Query query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        database = FirebaseDatabase.getInstance().getReference();
        View view = inflater.inflate(R.layout.fragment_cow_sell,container,false);
        refresh = (SwipeRefreshLayout)view.findViewById(R.id.refresh);
        empty = (TextView)view.findViewById(R.id.empty);
        adapter = new CowSellAdapter(getActivity());
        recycler = (RecyclerView)view.findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(adapter);
        // Ordering by time makes the database deliver children in ascending order of that field.
        query = database.child("market").child("cows").orderByChild("time");
        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String s) {
                // Only entries with more than four child fields are mapped; an entry with three
                // fields is skipped without any message.
                if(snapshot.exists() && snapshot.getChildrenCount() > 4){
                    try{
                        Log.e("KEY", snapshot.getKey());
                        // Entries that fail to map to CowSell throw, and the catch below skips
                        // them.
                        CowSell item = snapshot.getValue(CowSell.class);
                        adapter.addCowSell(item);
                        empty.setVisibility(View.GONE);
                        if(refresh.isRefreshing()) refresh.setRefreshing(false);
                    } catch (Exception e){
                        //ignore entries that cannot be mapped
                    }
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String s) {

            }

            // On error the spinner stops, and the empty message shows only if nothing was loaded
            // before the error.
            @Override
            public void onCancelled(DatabaseError error) {
                Log.e("CowSellFrag", error.getMessage());
                refresh.setRefreshing(false);
                if(adapter.getItemCount() == 0) empty.setVisibility(View.VISIBLE);
            }
        };
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // No data at all shows the empty message and stops the spinner, because no child
                // event will come to stop it.
                if(!dataSnapshot.exists()){
                    empty.setVisibility(View.VISIBLE);
                    refresh.setRefreshing(false);
                }
                else{
                    // When data exists, swipe-to-refresh is turned off; the spinner keeps running
                    // until the first child is added.
                    refresh.setEnabled(false);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("CowSellFrag", databaseError.getMessage());
                refresh.setRefreshing(false);
                if(adapter.getItemCount() == 0) empty.setVisibility(View.VISIBLE);
            }
        });
        // The spinner is turned on before the child listener is attached, so the first added entry
        // or the empty check can turn it off.
        refresh.setRefreshing(true);
        query.addChildEventListener(childEventListener);
        return view;
    }

    @Override
    public void onRefresh() {
        // Reloads nothing; it only stops the spinner after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
            }
        },2000);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Detaches the child listener so it does not touch views that are gone; the single-value
        // listener detaches itself after its one call.
        query.removeEventListener(childEventListener);
    }
}
