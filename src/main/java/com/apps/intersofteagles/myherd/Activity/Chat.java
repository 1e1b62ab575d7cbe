/*
 * Lists messages from the Firebase Realtime Database "chat" node in a RecyclerView through
 * ChatAdapter, optionally filtered by a topic chosen in a spinner. loadMessages resets the
 * adapter, detaches the shared child listener from the previous query, builds a new query and
 * attaches the listener, which appends each child as a Message. Picking a spinner item reruns
 * loadMessages. The adapter calls back through MessageListener to open a profile, a gallery or a
 * reply screen. A hint view appears one second after launch and hides three seconds later.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.ChatAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.POJOs.Message;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class Chat extends AppCompatActivity implements ChatAdapter.MessageListener {

    DatabaseReference database;
    RecyclerView recycler;
    ChatAdapter adapter;
    Spinner filter;
    FloatingActionButton fab;
    ChildEventListener childEventListener;
    ArrayAdapter<String> topics;
    Query query;
    View msg;
    /**
     * With limit 0 and from_spinner false, a topic query is limited to the last 20 matching
     * messages.
     */
    private int limit = 0;
    private boolean from_spinner = false;
    ProgressBar progress;
    View empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this block runs
        // before super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setSharedElementEnterTransition(ClientActivity.move());
            getWindow().setSharedElementExitTransition(ClientActivity.move());
            Fade fade = new Fade();
            fade.setDuration(500);
            getWindow().setEnterTransition(fade);
            getWindow().setReenterTransition(new Fade());
            getWindow().setExitTransition(fade);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        database = FirebaseDatabase.getInstance().getReference();
        initUI();
        // loadMessages clears the adapter and detaches the old listener first, so running it here
        // and again from the spinner does not duplicate entries.
        loadMessages();
        // Shows the msg hint after 1 s and hides it 3 s later, at about 4 s; any exception while
        // hiding is swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Chat.this.msg.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            msg.setVisibility(View.GONE);
                        } catch (Exception e) {
                        }
                    }
                }, 3000);
            }
        }, 1000);
    }

    public void initUI() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        msg = findViewById(R.id.msg);
        fab = findViewById(R.id.fab);
        filter = findViewById(R.id.filter);
        empty = findViewById(R.id.empty);
        progress = findViewById(R.id.progress);
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                loadMessages();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Chat.this.getBaseContext(), AddActivity.class)
                        .putExtra("msg", ""));
            }
        });
        // Spinner entries come from C.topics; loadMessages treats position 0 as no filter and
        // every other entry as a topic value.
        topics = new ArrayAdapter<>(this, R.layout.spinner_item_white, C.topics);
        topics.setDropDownViewResource(R.layout.spinner_item);
        filter.setAdapter(topics);
        adapter = new ChatAdapter(this);
        recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setHasFixedSize(true);
        recycler.setAdapter(adapter);
        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // The spinner is hidden as soon as the first message arrives; each message is
                // appended in the order Firebase delivers it.
                if (dataSnapshot.exists()) {
                    progress.setVisibility(View.GONE);
                    adapter.addFeedBack(dataSnapshot.getValue(Message.class));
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
    }

    @Override
    public void showProfile(String uid, View view) {
        // A message without a uid opens nothing.
        if (uid == null)
            return;
        Intent toProfile = new Intent(this, ProfileActivity.class);
        toProfile.putExtra("uid", uid);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, the tapped view is shared with the profile screen under the
            // transition name "circle".
            startActivity(toProfile, ActivityOptions.makeSceneTransitionAnimation(this,
                    Pair.create(view, "circle")).toBundle());
        } else {
            startActivity(toProfile);
        }
    }

    public void loadMessages() {
        progress.setVisibility(View.VISIBLE);
        // Clearing before reattaching stops messages from an earlier query from mixing with the
        // new ones.
        adapter.clear();
        if (query != null)
            query.removeEventListener(childEventListener);
        if (filter.getSelectedItemPosition() == 0) {
            // Position 0 reads the whole chat node with no topic filter or limit.
            query = database.child("chat");
        } else {
            query = database.child("chat").orderByChild("topic")
                    .equalTo(filter.getSelectedItem().toString())
                    .limitToLast(from_spinner ? limit : limit + 20);
            // This one-time read only detects an empty topic or an error; the child listener
            // attached below delivers the actual messages, and it never fires when nothing
            // matches.
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (!dataSnapshot.exists()) {
                        progress.setVisibility(View.GONE);
                        Toast.makeText(Chat.this, "No chats under this topic", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(Chat.this, databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Firebase replays every existing child of the query through onChildAdded and then reports
        // new ones as they arrive.
        query.addChildEventListener(childEventListener);
    }

    @Override
    public void emptyCheck(boolean flag) {
        // Called by ChatAdapter; true shows the empty-state view and false hides it.
        empty.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (childEventListener != null) {
            // Detaches from the query loadMessages last built, so Firebase stops calling into this
            // destroyed activity.
            query.removeEventListener(childEventListener);
        }
    }

    @Override
    public void onImageClick(Message item, View thumb) {
        // The gallery receives the message id and a title naming the sender, with the tapped
        // thumbnail shared as "image".
        Intent toGallery = new Intent(this, Gallery.class)
                .putExtra("id", item.getMessage_id())
                .putExtra("title", "From " + item.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(toGallery, ActivityOptions.makeSceneTransitionAnimation(this, thumb, "image").toBundle());
        } else {
            startActivity(toGallery);
        }
    }

    @Override
    public void onMessageClick(Message item) {
        // Opens the reply screen for this message, with "chat" set to true.
        startActivity(new Intent(this, FeedbackReply.class)
                .putExtra("id", item.getMessage_id())
                .putExtra("chat", true));
    }
}
