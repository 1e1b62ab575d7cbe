/*
 * Shows user profiles in a RecyclerView backed by the users list, which is filled by a Firebase
 * ChildEventListener once addListeners() attaches it, replaced outright by loadList, or reshaped
 * with animations by animateTo. The context must implement both OnListChanged and
 * ItemCountListener: the first is sent the whole list after each added child, and the second gets
 * the list on every count query and row clicks. addListeners and clearListeners register and
 * remove the same listener instance, so they work as a pair.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.POJOs.User;
import com.apps.intersofteagles.myherd.R;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.FirebaseStorage;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter showing users, filled from a Firebase child listener.
 */

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.Holder> {

    Context context;
    LayoutInflater inflater;
    DatabaseReference database;
    List<User> users = new ArrayList<>();
    String uid;
    FirebaseStorage storage;
    /**
     * Built in the constructor but only receives events after addListeners() registers it with the
     * reference.
     */
    ChildEventListener childEventListener;

    public UsersAdapter(Context context, DatabaseReference database, FirebaseStorage storage, String uid) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.database = database;
        this.storage = storage;
        this.uid = uid;
        // Both casts throw ClassCastException if the context lacks either interface.
        listChanged = (OnListChanged)context;
        countListener = (ItemCountListener)context;

        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each child is converted to a User, appended at the end and announced as a single
                // insert before the full list goes to onChange.
                User user = dataSnapshot.getValue(User.class);
                users.add(user);
                notifyItemInserted(users.size() - 1);
                listChanged.onChange(users);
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
    }

    public interface OnListChanged {
        void onChange(List<User> list);
    }

    public interface ItemCountListener {
        void onItemsChanged(List newList);
        void onUserClicked(View transitionUnit, User user);
    }

    OnListChanged listChanged;
    ItemCountListener countListener;

    @Override
    public void onBindViewHolder(final Holder holder, int i) {
        final User user = users.get(i);
        // Missing occupation, location or username show as "Not added".
        holder.occupation.setText(user.getOccupation()==null?"Not added":user.getOccupation());
        holder.location.setText(user.getLocation()==null?"Not added":user.getLocation());

        holder.username.setText(user.getUsername()==null?"Not added":user.getUsername());

        holder.root.setTag(R.id.object,user);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile picture view is passed as the view to animate into the next screen.
                countListener.onUserClicked(holder.profile_picture, user);
            }
        });

        // The row is reset to the default icon before C.loadUserPhoto is asked for this user's
        // photo, so a recycled row starts from the placeholder.
        holder.profile_picture.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_icon2));
        C.loadUserPhoto(user.getUid(), holder.profile_picture, true);
    }

    public void clearListeners(){
        database.removeEventListener(childEventListener);
    }

    public void addListeners(){
        database.addChildEventListener(childEventListener);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = inflater.inflate(R.layout.user_row,viewGroup,false);
        return new Holder(v);
    }

    @Override
    public int getItemCount() {
        // Called on every count query, so the listener is notified often with the same list.
        countListener.onItemsChanged(users);
        return users.size();
    }

    public void loadList(List<User> users){
        this.users.clear();
        this.users.addAll(users);
        notifyDataSetChanged();
    }

    public User removeItem(int position) {
        final User item = users.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    public void addItem(int position, User item) {
        users.add(position, item);
        notifyItemInserted(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final User item = users.remove(fromPosition);
        users.add(toPosition, item);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Turns the current list into models in three passes, with removals first so later indices
     * point into the shrunken list; for example [A,B,C] to [C,A] removes B giving [A,C], adds
     * nothing, then moves A from 0 to 1 giving [C,A]. An exception is only logged and may leave
     * the list partly updated.
     */
    public void animateTo(List<User> models) {
        try {
            applyRemovals(models);
            applyAdditions(models);
            applyMovements(models);
        } catch (Exception e){
            Log.e("Filtering:::", e.getMessage());
        }
    }

    private void applyRemovals(List<User> models) {
        // Walks backwards so removing an item does not shift the indices still to be visited.
        for (int i = users.size() - 1; i >= 0; i--) {
            final User model = users.get(i);
            if (!models.contains(model)) {
                removeItem(i);
            }
        }
    }

    public void applyAdditions(List<User> users) {
        // Each user missing from the current list is inserted at its index in the target list.
        for (int i = 0, count = users.size(); i < count; i++) {
            final User model = users.get(i);
            if (!this.users.contains(model)) {
                addItem(i, model);
            }
        }
    }

    public void applyMovements(List<User> users) {
        // Walks the target from its end, moving each user present in the current list to its
        // target index.
        for (int toPosition = users.size() - 1; toPosition >= 0; toPosition--) {
            final User model = users.get(toPosition);
            final int fromPosition = this.users.indexOf(model);
            // indexOf gives -1 for a user not in the list, and such users are skipped.
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    class Holder extends RecyclerView.ViewHolder{
        TextView username,location,occupation;
        ImageButton menu;
        RelativeLayout root;
        CardView card;
        CircularImageView profile_picture;
        ProgressBar progressBar;

        public Holder(View itemView) {
            super(itemView);
            username = (TextView) itemView.findViewById(R.id.user_name);
            location = (TextView) itemView.findViewById(R.id.location);
            occupation = (TextView) itemView.findViewById(R.id.occupation);
            menu = (ImageButton) itemView.findViewById(R.id.menu);
            root = (RelativeLayout) itemView.findViewById(R.id.root);
            card = (CardView) itemView.findViewById(R.id.card);
            profile_picture = (CircularImageView) itemView.findViewById(R.id.profile_picture);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        }
    }
}
