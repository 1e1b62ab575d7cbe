/*
 * Shows every entry under the database's "feedback" node in a vertical list with dividers. A child
 * listener appends each existing entry, and then each new one, to FeedBackAdapter as it arrives;
 * edits, removals and moves are not reflected. The listener is attached when the view is created
 * and removed when it is destroyed.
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

import com.apps.intersofteagles.myherd.Adapters.FeedBackAdapter;
import com.apps.intersofteagles.myherd.POJOs.Feedback;
import com.apps.intersofteagles.myherd.R;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FeedbackList extends Fragment {

    RecyclerView recycler;
    FeedBackAdapter adapter;
    DatabaseReference database;
    ChildEventListener childEventListener;
    public FeedbackList(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feedback_list, container, false);
        database= FirebaseDatabase.getInstance().getReference();
        adapter=new FeedBackAdapter(getActivity());
        recycler=(RecyclerView)rootView.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again each time the listener adds an
        // item.
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecoration(getActivity(),DividerItemDecoration.VERTICAL));
        recycler.setAdapter(adapter);

        childEventListener=new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each snapshot is converted to Feedback and added in the order Firebase delivers
                // children, which for this unsorted listener is key order.
                if(dataSnapshot.exists()){
                    adapter.addFeedBack(
                            dataSnapshot.getValue(Feedback.class)
                    );
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        database.child("feedback").addChildEventListener(childEventListener);
        return rootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this the listener would keep feeding an adapter whose view is gone, and a
        // recreated view would attach a second listener.
        database.child("feedback").removeEventListener(childEventListener);
    }
}
