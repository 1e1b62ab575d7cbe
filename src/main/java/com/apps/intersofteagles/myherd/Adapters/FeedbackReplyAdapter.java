/*
 * Lists the replies (Message objects) under one feedback and picks a text-only or image row by
 * whether a message has a photo URL. The Context passed in must implement
 * ChatAdapter.MessageListener, which gets image taps and an empty-state flag on each item-count
 * query. FeedBackAdapter fills one instance per feedback row through addMessages, which keeps at
 * most two replies from a database snapshot; addMessage appends a single message. Messages stay in
 * arrival order, and nothing in this class removes them.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.POJOs.Message;
import com.apps.intersofteagles.myherd.R;
import com.google.firebase.database.DataSnapshot;
import com.mikhaellopez.circularimageview.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class FeedbackReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Cast from context in the constructor, so a Context that lacks ChatAdapter.MessageListener
     * fails there with ClassCastException.
     */
    ChatAdapter.MessageListener listener;
    Context context;
    LayoutInflater inflater;
    List<Message> messages = new ArrayList<>();

    public FeedbackReplyAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        listener = (ChatAdapter.MessageListener) context;
    }

    public void addMessage(Message message) {
        messages.add(message);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so callers that change it must notify the adapter
     * themselves.
     */
    public List<Message> getMessages() {
        return messages;
    }

    // Adds at most the first two replies of the snapshot
    public void addMessages(DataSnapshot dataSnapshot) {
        // count is raised before the check, so the loop stops right after the second child, taken
        // in snapshot order; e.g. 5 children give 2 messages, 1 child gives 1, and two calls can
        // append up to 4.
        int count = 0;
        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
            count++;
            Message message = snapshot.getValue(Message.class);
            messages.add(message);
            if (count == 2)
                break;
        }
        // One full refresh after the loop, even when the snapshot had no children.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Message message = messages.get(position);
        // Both layouts share name, reply and date; the image row also passes the message id to
        // C.loadPhoto.
        if (holder.getItemViewType() == C.PLAIN) {
            Holder viewHolder = (Holder) holder;
            viewHolder.reply.setText(message.getText());
            viewHolder.name.setText(message.getName());
            // Replies use the short date form, while feedback rows use smartDate.
            viewHolder.date.setText(new MDate(message.getTime()).getShort());
        } else {
            final ImageHolder viewHolder = (ImageHolder) holder;
            viewHolder.reply.setText(message.getText());
            viewHolder.name.setText(message.getName());
            viewHolder.date.setText(new MDate(message.getTime()).getShort());
            C.loadPhoto(message.getMessage_id(), viewHolder.image, false, null);
            viewHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // message is final, so the listener receives the message bound at this time
                    // together with the tapped view.
                    listener.onImageClick(message, v);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only null means no photo; any non-null URL picks the image layout.
        if (messages.get(position).getPhoto_url() != null)
            return C.IMAGE;
        return C.PLAIN;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == C.PLAIN) {
            return new Holder(inflater.inflate(R.layout.row_feedback_reply_small, parent, false));
        } else
            return new ImageHolder(inflater.inflate(R.layout.row_feedback_reply_small_image, parent, false));
    }

    @Override
    public int getItemCount() {
        // Every reply adapter built on the same Context reports to that one listener, so the flag
        // reflects whichever reply list was counted last.
        listener.emptyCheck(messages.isEmpty());
        return messages.size();
    }

    /**
     * Row holder for text-only replies.
     */
    class Holder extends RecyclerView.ViewHolder {
        TextView name, date, reply;
        CircularImageView profile_photo;

        public Holder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.username);
            reply = (TextView) itemView.findViewById(R.id.feedback);
            date = (TextView) itemView.findViewById(R.id.date);
            profile_photo = (CircularImageView) itemView.findViewById(R.id.profile_photo);
        }
    }

    /**
     * Row holder for replies with a picture.
     */
    class ImageHolder extends RecyclerView.ViewHolder {
        TextView name, date, reply;
        CircularImageView profile_photo;
        ImageView image;

        public ImageHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.username);
            reply = (TextView) itemView.findViewById(R.id.feedback);
            date = (TextView) itemView.findViewById(R.id.date);
            profile_photo = (CircularImageView) itemView.findViewById(R.id.profile_photo);
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }
}
