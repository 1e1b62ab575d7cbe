/*
 * Shows a list of feedback posts in a RecyclerView and uses one of two row layouts, chosen by
 * whether the post has a photo URL. The Context given to the constructor must implement
 * FeedbackListener. That listener receives row, image and profile-photo taps, and it is told on
 * every item-count query whether the list is empty. Each bound row builds its own
 * FeedbackReplyAdapter and fills it from a one-time read of the feedback_replies node for that
 * feedback's id, so replies appear after the row is first drawn. Within this class, items are
 * added only through addFeedBack, which puts each one at the top.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.POJOs.Feedback;
import com.apps.intersofteagles.myherd.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class FeedBackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The same object as context, cast in the constructor; it receives every tap and the
     * empty-state flag.
     */
    FeedbackListener listener;
    Context context;
    LayoutInflater inflater;
    /**
     * Backing list in display order; index 0 holds the most recently added feedback.
     */
    List<Feedback> feedbacks = new ArrayList<>();
    /**
     * Root reference of the default Firebase database, used only to read each row's replies.
     */
    DatabaseReference database;

    public FeedBackAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Throws ClassCastException if the Context does not implement FeedbackListener, so only
        // such a host can create this adapter.
        this.listener = (FeedbackListener) context;
        database = FirebaseDatabase.getInstance().getReference();
    }

    public void addFeedBack(Feedback feedback) {
        // Inserting at 0 and notifying just that position lets RecyclerView shift the other rows
        // down by one, e.g. with 3 items the old positions 0..2 become 1..3.
        feedbacks.add(0, feedback);
        notifyItemInserted(0);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Feedback feedback = feedbacks.get(position);

        // The view type was fixed by getItemViewType when the holder was created, so this cast
        // matches the layout inflated in onCreateViewHolder.
        if (holder.getItemViewType() == C.PLAIN) {
            final Holder viewHolder = (Holder) holder;
            viewHolder.username.setText(feedback.getUsername());
            viewHolder.date.setText(new MDate(feedback.getDate()).smartDate());
            viewHolder.text.setText(feedback.getFeedback());
            C.loadUserPhoto(feedback.getUid(), viewHolder.profile_photo, true);

            // A new reply adapter on each bind drops any replies a recycled holder showed for its
            // previous feedback.
            final FeedbackReplyAdapter adapter = new FeedbackReplyAdapter(context);
            viewHolder.recycler.setAdapter(adapter);
            // A single-value read fires once with the current replies and then detaches, so later
            // replies are not pushed into this row; the callback runs after binding returns.
            database.child("feedback_replies").child(feedback.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A missing node means there are no replies, and the reply list stays empty.
                    if (dataSnapshot.exists()) {
                        adapter.addMessages(dataSnapshot);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // feedback is final, so the click reports the item that was bound at this
                    // time, not whatever the holder shows later.
                    listener.onFeedbackClick(feedback);
                }
            });

            viewHolder.profile_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showProfile(feedback.getUid(), v);
                }
            });
        } else {
            // Binds the same fields as the plain row, and also passes the feedback id, not the
            // photo URL, to C.loadPhoto for the attached image.
            final ImageHolder viewHolder = (ImageHolder) holder;
            viewHolder.username.setText(feedback.getUsername());
            viewHolder.date.setText(new MDate(feedback.getDate()).smartDate());
            viewHolder.text.setText(feedback.getFeedback());
            C.loadUserPhoto(feedback.getUid(), viewHolder.profile_photo, true);
            C.loadPhoto(feedback.getId(), viewHolder.image, true, null);

            final FeedbackReplyAdapter adapter = new FeedbackReplyAdapter(context);
            viewHolder.recycler.setAdapter(adapter);
            database.child("feedback_replies").child(feedback.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        adapter.addMessages(dataSnapshot);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFeedbackClick(feedback);
                }
            });

            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped ImageView is passed along with the feedback so the listener can
                    // respond relative to that view.
                    listener.onImageClick(feedback, viewHolder.image);
                }
            });

            viewHolder.profile_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.showProfile(feedback.getUid(), v);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only null counts as having no photo; any non-null URL selects the image layout.
        if (feedbacks.get(position).getPhoto_url() != null)
            return C.IMAGE;
        else return C.PLAIN;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == C.PLAIN)
            return new Holder(inflater.inflate(R.layout.row_feedback, parent, false));
        else
            return new ImageHolder(inflater.inflate(R.layout.row_feedback_image, parent, false));
    }

    @Override
    public int getItemCount() {
        // Runs on every count query, so the listener hears the empty state again each time
        // RecyclerView asks, including after each insertion.
        listener.nothingCheck(feedbacks.isEmpty());
        return feedbacks.size();
    }

    /**
     * Row holder for feedback without a photo; its nested recycler shows that feedback's replies.
     */
    class Holder extends RecyclerView.ViewHolder {
        TextView username, date, text;
        CircularImageView profile_photo;
        RecyclerView recycler;

        public Holder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.feedback);
            date = (TextView) itemView.findViewById(R.id.date);
            username = (TextView) itemView.findViewById(R.id.username);
            profile_photo = (CircularImageView) itemView.findViewById(R.id.profile_photo);
            recycler = (RecyclerView) itemView.findViewById(R.id.recycler);
            // The nested list needs its own vertical layout manager, and setHasFixedSize(false)
            // lets it resize when replies arrive after binding.
            recycler.setLayoutManager(new LinearLayoutManager(context));
            recycler.setHasFixedSize(false);
        }
    }

    /**
     * Row holder for feedback with a photo: the same views as Holder plus the image.
     */
    class ImageHolder extends RecyclerView.ViewHolder {
        TextView username, date, text;
        CircularImageView profile_photo;
        ImageView image;
        RecyclerView recycler;

        public ImageHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.feedback);
            date = (TextView) itemView.findViewById(R.id.date);
            username = (TextView) itemView.findViewById(R.id.username);
            profile_photo = (CircularImageView) itemView.findViewById(R.id.profile_photo);
            recycler = (RecyclerView) itemView.findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(context));
            recycler.setHasFixedSize(false);
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    /**
     * Must be implemented by the Context passed to the constructor.
     */
    public interface FeedbackListener {
        /**
         * Called with true when there are no feedback items and false otherwise, on each
         * getItemCount call.
         */
        void nothingCheck(boolean empty);

        void onFeedbackClick(Feedback feedback);

        void onImageClick(Feedback feedback, View view);

        void showProfile(String uid, View view);
    }
}
