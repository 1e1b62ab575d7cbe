/*
 * Shows a two-page pager with a feedback submission form and a feedback list. It answers callbacks
 * from the list and chat adapters by opening profile, reply and gallery screens, using
 * shared-element transitions where the platform supports them. A connectivity receiver, registered
 * in onResume and removed in onPause, warns when the device is offline and asks the form to load
 * the user once a connection is present. An empty-state view is shown or hidden by the list's
 * callback and faded according to the page.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Adapters.ChatAdapter;
import com.apps.intersofteagles.myherd.Adapters.FeedBackAdapter;
import com.apps.intersofteagles.myherd.Adapters.HealthPagerAdapter;
import com.apps.intersofteagles.myherd.Fragment.FeedBackAdd;
import com.apps.intersofteagles.myherd.Fragment.FeedbackList;
import com.apps.intersofteagles.myherd.POJOs.Feedback;
import com.apps.intersofteagles.myherd.POJOs.Message;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.tabs.TabLayout;

public class FeedBackActivity extends AppCompatActivity implements FeedBackAdapter.FeedbackListener,ChatAdapter.MessageListener{
    FeedbackList feedbackList;
    FeedBackAdd addFeedback;
    HealthPagerAdapter adapter;
    ViewPager viewPager;
    /**
     * Last connectivity state seen by the receiver; it stays false until the first broadcast
     * arrives.
     */
    boolean connected = false;
    View empty;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        addFeedback = new FeedBackAdd();
        // After recreation, the fragment manager may already hold a FeedBackAdd. Reusing it means
        // loadUser is called on the fragment that is actually attached rather than on a fresh
        // instance.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof FeedBackAdd) addFeedback = (FeedBackAdd) f;
        }
        feedbackList = new FeedbackList();
        empty = findViewById(R.id.empty);
        empty.setAlpha(0);
        viewPager = (ViewPager)findViewById(R.id.viewpager);
        adapter = new HealthPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(addFeedback,"Submit Feedback");
        adapter.addFragment(feedbackList,"Feedback");
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The page index doubles as the alpha value: 0 on the form page makes the empty
                // view transparent, and 1 on the list page makes it fully opaque.
                empty.setAlpha(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    @Override
    public void emptyCheck(boolean state) {

    }

    @Override
    public void showProfile(String uid, View img) {
        // A null uid ends the call without opening anything.
        if(uid == null){
            return ;
        }
        Intent intent = new Intent(FeedBackActivity.this,ProfileActivity.class);
        intent.putExtra("uid",uid);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // On Lollipop and later, the tapped image animates into the profile screen as the
            // shared element "circle"; older versions open the screen plainly.
            ActivityOptions options = ActivityOptions
                    .makeSceneTransitionAnimation(FeedBackActivity.this, Pair.create(img, "circle"));
            startActivity(intent, options.toBundle());
        }else{
            startActivity(intent);
        }
    }

    @Override
    public void onFeedbackClick(Feedback feedback) {
        startActivity(new Intent(this,FeedbackReply.class).putExtra("id",feedback.getId()));
    }

    @Override
    public void onImageClick(Message message, View v) {
        // The gallery receives the message id and a "From" title built from the sender's name, and
        // the tapped view becomes the shared element "image".
        Intent intent = new Intent(this, Gallery.class).putExtra("id",message.getMessage_id()).putExtra("title","From "+ message.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, v, "image");
            startActivity(intent,options.toBundle());
        }else{
            startActivity(intent);
        }
    }

    @Override
    public void onImageClick(Feedback feedback, View v) {

        // Same pattern as the message overload, using the feedback id and the username for the
        // title.
        Intent intent = new Intent(this, Gallery.class).putExtra("id",feedback.getId()).putExtra("title","From "+ feedback.getUsername());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, v, "image");
            startActivity(intent,options.toBundle());
        }else{
            startActivity(intent);
        }
    }

    @Override
    public void nothingCheck(boolean checked) {
        empty.setVisibility((checked) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onMessageClick(Message msg) {

    }
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws, so the call is wrapped;
        // registration in onResume is wrapped in the same way.
        try{ unregisterReceiver(networkStateReceiver); }catch (Exception e){}
    }

    @Override
    protected void onResume() {
        super.onResume();
        try{
            // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver runs right after
            // registration with the current network state.
            registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }catch (Exception e){}
    }

    private BroadcastReceiver networkStateReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            // No active network counts as disconnected. While connected, the form reloads the user
            // on every broadcast.
            connected = networkInfo == null ? false : networkInfo.isConnected();
            if(!connected){
                Toast.makeText(FeedBackActivity.this,"You are not connected",Toast.LENGTH_SHORT).show();
            }else {
                addFeedback.loadUser();
            }

        }
    };
}
