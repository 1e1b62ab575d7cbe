/*
 * Shows feedback messages newest first, each with its author, time, text and any replies loaded
 * from Firebase. A message with a photo url uses an image row type with an extra picture; all
 * others use the plain row type. Each bind creates a fresh reply adapter for the row's nested list
 * and fills it with a single read of feedback_replies under the message id. Clicks on the row,
 * image and profile photo, and emptiness changes, are passed to the hosting Context, which must
 * implement MessageListener.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.POJOs.Message;
import com.apps.intersofteagles.myherd.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	Context context;
	LayoutInflater inflater;
	List<Message> feedbacks = new ArrayList<>();
	MessageListener listener;
	DatabaseReference database;
	
	public interface MessageListener{
		public void onMessageClick(Message message);
		public void onImageClick(Message message, View view);
		public void showProfile(String uid, View view);
		public void emptyCheck(boolean empty);
		
	}
	public ChatAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		listener = (MessageListener) context;
		database = FirebaseDatabase.getInstance().getReference();
		// Sets up the shared image loader only when it has not already been initialised, since
		// loadUserPhoto and loadPhoto rely on it.
		if (!ImageLoader.getInstance().isInited())
			C.initImageLoader(context);
	}
	
	public void addFeedBack(Message message){
		// New messages go to index 0, so the newest is at the top and notifyItemInserted(0)
		// animates only that row.
		feedbacks.add(0, message);
		notifyItemInserted(0);
	}

	public void clear(){
		feedbacks.clear();
		notifyDataSetChanged();
	}
	
	class Holder extends RecyclerView.ViewHolder {

		TextView username, date, text;
		CircularImageView profile_photo;
		RecyclerView recycler;
		public Holder(View itemView) {
			super(itemView);

			text = itemView.findViewById(R.id.feedback);
			date = itemView.findViewById(R.id.detail);
			username = itemView.findViewById(R.id.back);
			profile_photo = itemView.findViewById(R.id.profile_photo);
			recycler = itemView.findViewById(R.id.replies);
			// Each row owns a nested reply list, so it needs its own layout manager; fixed size is
			// off because the number of replies varies.
			recycler.setLayoutManager(new LinearLayoutManager(context));
			recycler.setHasFixedSize(false);
		}

	}
	
	class ImageHolder extends RecyclerView.ViewHolder{
		TextView username, date, text;
		CircularImageView profile_photo;
		RecyclerView recycler;
		ImageView image;
		
		public ImageHolder(View itemView) {
			super(itemView);
			text = itemView.findViewById(R.id.feedback);
			date = itemView.findViewById(R.id.detail);
			username = itemView.findViewById(R.id.back);
			profile_photo = itemView.findViewById(R.id.profile_photo);
			recycler = itemView.findViewById(R.id.replies);
			recycler.setLayoutManager(new LinearLayoutManager(context));
			recycler.setHasFixedSize(false);
			image = itemView.findViewById(R.id.image);
		}
	}
	
	@Override
public void onBindViewHolder(final RecyclerView.ViewHolder _holder, final int position) {
    final Message feedback = feedbacks.get(position);
	// The holder type follows getItemViewType, so this cast matches what onCreateViewHolder built.
	if (_holder.getItemViewType() == C.PLAIN) {
		final Holder holder = (Holder) _holder;
	    holder.username.setText(feedback.getName());
	    holder.date.setText(new MDate(feedback.getTime()).smartDate());
	    holder.text.setText(feedback.getText());
	    C.loadUserPhoto(feedback.getUid(), holder.profile_photo, true);
		
	    // A new reply adapter per bind stops a recycled row from showing the previous message's
	    // replies.
	    final FeedbackReplyAdapter adapter = new FeedbackReplyAdapter(context);
		holder.recycler.setAdapter(adapter);
	    database.child("feedback_replies").child(feedback.getMessage_id()).addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				// Only an existing snapshot is passed on, so a message without replies keeps an
				// empty nested list; read errors are ignored.
				if (snapshot.exists()) {
					adapter.addMessages(snapshot);
				}
			}
			
			@Override
			public void onCancelled(DatabaseError error) {
				
			}
		});
	    
	    _holder.itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onMessageClick(feedback);				
			}
		});
	    
	    holder.profile_photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.showProfile(feedback.getUid(), v);
			}
		});
	}else {
		final ImageHolder holder = (ImageHolder) _holder;
	    holder.username.setText(feedback.getName());
	    holder.date.setText(new MDate(feedback.getTime()).smartDate());
	    holder.text.setText(feedback.getText());
	    C.loadUserPhoto(feedback.getUid(), holder.profile_photo, true);
	    // The picture is looked up by the message id, not by the photo url field.
	    C.loadPhoto(feedback.getMessage_id(), holder.image, true, null);
		
	    final FeedbackReplyAdapter adapter = new FeedbackReplyAdapter(context);
		holder.recycler.setAdapter(adapter);
	    database.child("feedback_replies").child(feedback.getMessage_id()).addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				if (snapshot.exists()) {
					adapter.addMessages(snapshot);
				}
			}
			
			@Override
			public void onCancelled(DatabaseError error) {
				
			}
		});
	    
	    _holder.itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onMessageClick(feedback);				
			}
		});
	    
	    holder.image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onImageClick(feedback,holder.image);
			}
		});
	    
	    holder.profile_photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.showProfile(feedback.getUid(), v);
			}
		});
	}

}

	@Override
	public int getItemViewType(int position) {
		Message message = feedbacks.get(position);
		
		// Any non-null photo url, even an empty one, selects the image row type.
		if (message.getPhoto_url() != null)
			return C.IMAGE;
		
		return C.PLAIN;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Any view type other than PLAIN builds an image row.
		if (viewType == C.PLAIN)
			return new Holder(inflater.inflate(R.layout.row_feedback, parent, false));
		else
			return new ImageHolder(inflater.inflate(R.layout.row_feedback_image, parent, false));
	}

	
	@Override
	public int getItemCount() {
		// Reports emptiness on every count query, so the host can switch its empty view whenever
		// the list changes.
		listener.emptyCheck(feedbacks.isEmpty());
		
		return feedbacks.size();
	}
}
