/*
 * Shows one feedback post or chat message, picked by the "id" extra, with its thread of replies,
 * and lets the signed-in user post a reply. onCreate starts three one-shot reads of that id under
 * "users", "feedback" and "chat", and a child listener on "feedback_replies/<id>" that feeds
 * replies into the adapter. onDestroy detaches that listener. Whichever of the "feedback" and
 * "chat" reads finds data fills the header views and sets the field that the image click and
 * postReply read later. postReply writes the reply, then writes a Tag under "tags/<uid>/<key>" for
 * the parent's author and for each earlier replier other than the current user.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.ChatAdapter;
import com.apps.intersofteagles.myherd.Adapters.FeedbackReplyAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.POJOs.Feedback;
import com.apps.intersofteagles.myherd.POJOs.Message;
import com.apps.intersofteagles.myherd.POJOs.Tag;
import com.apps.intersofteagles.myherd.POJOs.User;
import com.apps.intersofteagles.myherd.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;

import java.util.HashMap;
import java.util.Map;

/**
 * Also acts as the adapter's ChatAdapter.MessageListener, so profile taps, image taps and
 * empty-list changes in the reply list come back here.
 */
public class FeedbackReply extends AppCompatActivity implements ChatAdapter.MessageListener {

    SharedPreferences settings;
    RecyclerView recycler;
    EditText reply;
    DatabaseReference database;
    FeedbackReplyAdapter adapter;
    String feedback_id;
    Feedback feedback;
    TextView username,date,text,empty;
    ImageView image, profile_picture;
    ImageButton send;
    /**
     * Set from the "chat" extra, false by default; it chooses whether the image click and
     * postReply use the chat message or the feedback post, and which type name goes into the Tag.
     */
    boolean chat=false;
    /**
     * The parent chat message, null until the "chat" read finds data; postReply's loop uses its
     * own local of the same name, so that code reaches this one as this.message.
     */
    Message message;
    /**
     * The current user's record, null until the "users" read completes; postReply does nothing
     * while it is null.
     */
    User user;
    /**
     * Kept with the listener below so onDestroy can detach exactly the listener attached here.
     */
    Query query;
    ChildEventListener childEventListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_reply);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        settings=C.prefs(this);
        getSupportActionBar().setTitle("Reply");
        database= FirebaseDatabase.getInstance().getReference();
        feedback_id=getIntent().getStringExtra("id");
        chat=getIntent().getBooleanExtra("chat",false);
        // Concatenating "" turns a missing preference into the text "null" instead of null, so the
        // equals calls on USER_ID in postReply cannot throw.
        if(MainActivity.USER_ID==null) MainActivity.USER_ID=settings.getString("farmerID",null)+"";

        reply=(EditText)findViewById(R.id.reply);
        send=(ImageButton) findViewById(R.id.send);
        image=(ImageView)findViewById(R.id.image);

        profile_picture=(ImageView)findViewById(R.id.image_main);


        empty=(TextView)findViewById(R.id.empty);


        send.setImageDrawable(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_mail_send, 25, Color.BLACK));
        username=(TextView)findViewById(R.id.username);
        date=(TextView)findViewById(R.id.date);
        text=(TextView)findViewById(R.id.feedback);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postReply();
            }
        });




        adapter=new FeedbackReplyAdapter(this);
        recycler=(RecyclerView)findViewById(R.id.reply_recycler);
        recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat flag picks both the gallery id and the sender name from the same
                // source, message or feedback.
                final Intent intent = new Intent(getBaseContext(), Gallery.class)
                        .putExtra("id",chat?message.getMessage_id():feedback.getId())
                        .putExtra("title","From "+(chat?message.getName():feedback.getUsername()));
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        startActivity(intent,
                                ActivityOptions.makeSceneTransitionAnimation(FeedbackReply.this,
                                        image, "image").toBundle());
                    } else startActivity(intent);
                } catch (Exception ignored) {

                }
            }
        });
        // The same farmerID fallback to "null" applies here; the record read once here is what
        // postReply uses to stamp the author's name and uid on each reply.
        database.child("users").child(settings.getString("farmerID",null)+"")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.exists()) user=dataSnapshot.getValue(User.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        // Runs whatever the chat flag says; if no post exists under this id nothing is set and the
        // chat read below may fill the header instead.
        database.child("feedback").child(feedback_id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Any exception while filling the views is swallowed, so a malformed
                        // record leaves the header partly filled.
                        try {
                            if(dataSnapshot.exists()) {
                                feedback=dataSnapshot.getValue(Feedback.class);
                                username.setText(feedback.getUsername());
                                date.setText(new MDate(feedback.getDate()).smartDate());
                                text.setText(feedback.getFeedback());
                                C.loadUserPhoto(feedback.getUid(),profile_picture,true);
                                // The image view is only made visible and loaded when the record
                                // has a photo URL; the photo is looked up by the post id, not by
                                // that URL.
                                if(feedback.getPhoto_url()!=null){
                                    image.setVisibility(View.VISIBLE);
                                    C.loadPhoto(feedback.getId(),image,false,null);
                                }
                            }
                        }
                        catch (Exception ignored){

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
        // Also runs for every id; if both nodes exist, whichever callback arrives later overwrites
        // the header views.
        database.child("chat").child(feedback_id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            if(dataSnapshot.exists()) {
                                message=dataSnapshot.getValue(Message.class);
                                username.setText(message.getName());
                                text.setText(message.getText());
                                if(message.getPhoto_url()!=null) {
                                    image.setVisibility(View.VISIBLE);
                                    C.loadPhoto(message.getMessage_id(),image,false,null);
                                }

                                date.setText(new MDate(message.getTime()).smartDate());
                                C.loadUserPhoto(message.getUid(),profile_picture,true);
                            }
                        }
                        catch (Exception ignored){

                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        // Only additions are handled, so edited or removed replies stay in the list as first
        // shown. Firebase calls onChildAdded once for each existing child and then for each new
        // one, so the adapter receives the whole thread.
        childEventListener=new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        if(dataSnapshot.exists()) try{
                            adapter.addMessage(dataSnapshot.getValue(Message.class));
                        }catch (Exception ignored){}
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
        // Attached after the adapter is set on the recycler, so the first callbacks have a list to
        // add to.
        query=database.child("feedback_replies").child(feedback_id);
        query.addChildEventListener(childEventListener);

    }

    @Override
    public void showProfile(String uid, View view) {
        // A null uid is ignored, so a tap on a reply with no author opens nothing.
        if(uid==null)return;
        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("uid", uid);
        // From Lollipop on, the tapped view is shared with the profile screen under the transition
        // name "circle"; older versions start it without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(intent,
                    ActivityOptions.makeSceneTransitionAnimation(this,
                            Pair.create(view, "circle")).toBundle());
        } else startActivity(intent);
    }



    /**
     * Does nothing, without feedback to the user, when the box is empty or the user record has not
     * loaded yet.
     */
    public void postReply(){
        if (!TextUtils.isEmpty(reply.getText().toString())&& user !=null){
            // push() creates a unique, time-ordered key on the device; the same key names the
            // reply node and each tag entry for it.
            String key=database.child("feedback_replies").child(feedback_id).push().getKey();
            // The time is stored as a string of epoch milliseconds.
            Message message=new Message(user.getUsername(),key,user.getUid(),System.currentTimeMillis()+"",
                    reply.getText().toString(),null,null);
            // The input box is cleared only once the write succeeds, so a failed write leaves the
            // typed text in place.
            database.child("feedback_replies").child(feedback_id).child(key).setValue(message).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    reply.setText("");
                }
            });
            Map<String, Object> childUpdates=new HashMap<>();
            // One Tag object is shared by every recipient; it carries the reply key, the parent
            // type and id, and the reply's author name, text and uid.
            Tag tag = new Tag(key,chat?"chat":"feedback",feedback_id,message.getName(),message.getText(),message.getUid());

            // Notify the author of the original chat message or feedback
            String ownerUid = chat ? (this.message != null ? this.message.getUid() : null) : (feedback != null ? feedback.getUid() : null);
            // The owner is skipped when the parent has not loaded or when the current user wrote
            // it.
            if(ownerUid!=null && !MainActivity.USER_ID.equals(ownerUid))
            childUpdates.put("tags/" + ownerUid + "/" + key, tag);

            // Every other author already in the list is tagged, including repeat repliers.
            for(Message message1:adapter.getMessages()){
                if(MainActivity.USER_ID.equals(message1.getUid())) continue;
                childUpdates.put("tags/" + (message1.getUid())+ "/" + key, tag);
            }
            // All tags go in one multi-path update, separate from the reply write above, so they
            // may land even if that write fails.
            database.updateChildren(childUpdates);

        }
    }

    @Override
    public void onMessageClick(Message message) {

    }

    @Override
    public void emptyCheck(boolean empty) {
        // The adapter reports whether its list is empty; the placeholder text is shown only then.
        this.empty.setVisibility(empty?View.VISIBLE:View.GONE);
    }

    @Override
    public void onImageClick(Message message, View view) {
        // Opens the gallery for the tapped reply, with the tapped view as the shared "image"
        // element from Lollipop on.
        final Intent intent = new Intent(this, Gallery.class)
                .putExtra("id",message.getMessage_id())
                .putExtra("title","From "+message.getName());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            startActivity(intent,
                    ActivityOptions.makeSceneTransitionAnimation(this,
                            view, "image").toBundle());
        } else startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops reply callbacks from reaching the adapter after the screen is gone; any
            // exception while removing is ignored.
            query.removeEventListener(childEventListener);
        }
        catch (Exception ingored){

        }
    }
}
