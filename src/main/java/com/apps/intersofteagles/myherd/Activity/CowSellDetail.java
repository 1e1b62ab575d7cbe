/*
 * Shows one cow listed for sale, read once from the database under market/cows/<id>, with the id
 * taken from the intent extra "id". onCreate sets up window transitions on API 21+, binds views in
 * initUI, then issues the read; a complete result fills the production chart, treatment list and
 * text fields. It then triggers a second read of the seller's user record to wire the call and
 * message buttons. The profile picture slides in after the enter transition and slides out on back
 * before the screen closes, and a tip pointing at it appears after three seconds.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.transition.Transition;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.Treat_SmallAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.DayFormater;
import com.apps.intersofteagles.myherd.Commoners.MonroeScrollView;
import com.apps.intersofteagles.myherd.POJOs.CowSell;
import com.apps.intersofteagles.myherd.POJOs.User;
import com.apps.intersofteagles.myherd.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class CowSellDetail extends AppCompatActivity {

    /**
     * Root reference; each read builds its own child path from it.
     */
    DatabaseReference database;
    /**
     * Null until the listing snapshot arrives; showProfile guards against that, and the other
     * readers run only after it is set.
     */
    CowSell cowSell;
    /**
     * Listing key used both for the database path and for loading the header photo.
     */
    private String  id;

    MonroeScrollView scroll;
    ImageView image, faded;
    View faded2;

    TextView username, location, name, breed, age, color, category, lactations;

    CircularImageView profile_pic;

    TextView treat_prompt, chart_prompt;
    RecyclerView treatments;
    LineChart chart;

    Toolbar toolbar;

    /**
     * Set by initUser; the call and message listeners read it at click time.
     */
    private User user;

    /**
     * Becomes true only after the exit animation's delay, letting the second onBackPressed call
     * really leave.
     */
    private boolean exit = false;

    ImageLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is added, so this block runs ahead of
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

            getWindow().setAllowEnterTransitionOverlap(true);

            Fade fade = new Fade();
            fade.setDuration(500);
            getWindow().setEnterTransition(fade);
            getWindow().setReenterTransition(new Fade());
            getWindow().setExitTransition(fade);

            getWindow().setSharedElementEnterTransition(C.move(1));
            getWindow().setSharedElementExitTransition(C.move(0));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cow_sell_detail);

        id = getIntent().getStringExtra("id");

        loader = ImageLoader.getInstance();
        // The loader is a process-wide singleton, so it is set up here only when no earlier screen
        // has done so.
        if(!loader.isInited()) {
            C.initImageLoader(this);
        }

        database = FirebaseDatabase.getInstance().getReference();

        // Must run before the transition listener below, because it assigns profile_pic, which
        // that listener uses.
        initUI();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+ the picture is revealed only when the shared-element enter transition
            // ends; it moves from -200 (set in initUI) to 1 with an overshoot over 1000 ms.
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    profile_pic.setVisibility(View.VISIBLE);
                    findViewById(R.id.faded).setVisibility(View.VISIBLE);
                    profile_pic.animate().translationY(1).setDuration(1000).setInterpolator(new OvershootInterpolator());
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });
        }else{
            // Without transitions the picture is shown at once and animated after a 300 ms delay.
            findViewById(R.id.faded).setVisibility(View.VISIBLE);
            profile_pic.setVisibility(View.VISIBLE);
            profile_pic.animate().translationY(1).setDuration(1000).setStartDelay(300).setInterpolator(new OvershootInterpolator());
        }

        // Single-value read, so later changes to the listing are not reflected on screen.
        database.child("market").child("cows").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A snapshot with four or fewer children is treated as incomplete and ignored,
                // leaving the details section hidden.
                if(dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 4) {
                    cowSell = dataSnapshot.getValue(CowSell.class);
                }else {
                    return;
                }

                // The chart and the list are shown only when their data is non-empty.
                if(cowSell.getProduction() != null && !cowSell.getProduction().isEmpty()){
                    initChart();
                }

                if(cowSell.getTreatments() != null && !cowSell.getTreatments().isEmpty()){
                    initList();
                }

                // Runs last because it goes on to the seller lookup, which needs the listing's
                // uid.
                initData();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(CowSellDetail.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // Posted from onCreate on the main thread; the tip appears 3000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showCase();
            }
        }, 3000);

    }

    public void showCase(){
        // The target stays touchable, so tapping the picture during the tip still opens the
        // profile.
        MaterialShowcaseView showCaseView = new MaterialShowcaseView.Builder(this)
                .setDismissTextColor(getResources().getColor(R.color.chatName))
                .setDismissText("OK, GOT IT")
                .setTargetTouchable(true)
                .setContentText("Click the image to view the farmer's profile and contacts")
                .setTitleText("PROFILE")
                .setTarget(profile_pic)
                .setDelay(0)
                .build();

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(1000); // one second between each showcase view

        // The sequence ID lets the library remember the tip was shown, so it appears only once.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "ppoc");

        sequence.setConfig(config);

        sequence.addSequenceItem(showCaseView);
        sequence.start();
    }

    public void initUI(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scroll = ((MonroeScrollView) findViewById(R.id.scroll));
        image = ((ImageView) findViewById(R.id.image));
        faded = ((ImageView) findViewById(R.id.faded));
        faded2 = findViewById(R.id.faded2);
        profile_pic = ((CircularImageView) findViewById(R.id.profile_pic));
        // Starts 200 px above its resting place; the enter animation brings it down and
        // onBackPressed sends it back up.
        profile_pic.setTranslationY(-200);

        // The header photo starts loading from the listing id before the listing data arrives.
        C.loadPhoto(id, image,  false, null);

        treat_prompt = (TextView) findViewById(R.id.treatments_prompt);
        chart_prompt = (TextView) findViewById(R.id.chart_prompt);

        username = ((TextView) findViewById(R.id.username));
        location = ((TextView) findViewById(R.id.location));
        name = ((TextView) findViewById(R.id.name));
        breed = ((TextView) findViewById(R.id.breed));
        age = ((TextView) findViewById(R.id.age));
        lactations = ((TextView) findViewById(R.id.lactations));
        color = ((TextView) findViewById(R.id.color));
        category = ((TextView) findViewById(R.id.category));

        treatments = (RecyclerView) findViewById(R.id.treatments);
        chart = (LineChart) findViewById(R.id.chart);

        profile_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfile(profile_pic, username);
            }
        });

        // Parallax: the image and overlay move at half the scroll speed (scroll 100 px, translate
        // 50). faded2's alpha rises linearly over the first 200 px (t = 50 gives 0.25); past 200
        // it is not updated and keeps its last value.
        scroll.setOnScrollChangedListener(new MonroeScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t) {
                t = scroll.getScrollY();
                image.setTranslationY(((float) t) * .5f);
                faded.setTranslationY(((float) t) * .5f);

                if(t <= 200)
                    faded2.setAlpha(((float) t) / 200f);
            }
        });

    }

    /**
     * Reads users/<uid> once; the call and message buttons get listeners only if that record
     * exists, and a cancelled read is ignored.
     */
    public void initUser(){
        database.child("users").child(cowSell.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(dataSnapshot.exists()){
                    user = dataSnapshot.getValue(User.class);

                    findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            call(user.getPhone());
                        }
                    });

                    findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendEmail(user.getEmail());
                        }
                    });

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Does nothing until the listing with its uid has loaded. On API 21+ the picture is shared
     * under the name "circle" so the profile screen can animate it.
     */
    public void showProfile(View profile, View username){
        if(cowSell == null || cowSell.getUid() == null)
            return;

        final Intent intent = new Intent(CowSellDetail.this, ProfileActivity.class);
        intent.putExtra("uid", cowSell.getUid());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(intent,
                    ActivityOptions.makeSceneTransitionAnimation(CowSellDetail.this, Pair.create(profile, "circle")).toBundle()
            );
        }else{
            startActivity(intent);
        }
    }

    /**
     * Makes the details section visible, loads the seller photo only when a uid is present, fills
     * the text fields, then starts the seller lookup.
     */
    public void initData(){
        findViewById(R.id.details).setVisibility(View.VISIBLE);

        if(cowSell.getUid() != null)
            C.loadUserPhoto(cowSell.getUid(), profile_pic, false);

        username.setText(cowSell.getUsername());
        location.setText(cowSell.getLocation());
        name.setText(cowSell.getName());
        breed.setText(cowSell.getBreed());
        lactations.setText(cowSell.getLactations());
        color.setText(cowSell.getColor());
        category.setText(cowSell.getCategory());
        age.setText(cowSell.getDob());

        initUser();
    }

    /**
     * Shows the chart with grid lines, borders, pinch zoom and description text turned off.
     */
    public void initChart(){
        chart_prompt.setVisibility(View.VISIBLE);
        chart.setVisibility(View.VISIBLE);

        YAxis yAxis = chart.getAxisLeft();
        yAxis.setDrawGridLines(false);

        chart.setBackgroundColor(Color.WHITE);

        chart.setDescription("");
        chart.setDescriptionColor(getResources().getColor(R.color.orange));

        chart.setDrawBorders(false);
        chart.setPinchZoom(false);

        ArrayList<Entry> entries = new ArrayList<Entry>();
        List<String> months = new ArrayList<String>();
        int i = 0;

        List<Object> months_values = cowSell.getProduction();

        // With more than 15 values only the second half is plotted: 20 values give i = 10,
        // plotting indices 10 to 19 labelled "11" to "20". With 15 or fewer, all values from index
        // 0 are plotted.
        if(months_values.size() > 15)
            i = months_values.size() / 2;

        for (; i < months_values.size(); i++) {
            // Each value is parsed from its toString form, so a non-numeric entry throws
            // NumberFormatException inside the database callback.
            entries.add(new Entry(i, Float.parseFloat(months_values.get(i).toString())));
            months.add((i + 1) + "");
        }

        LineDataSet set_self = new LineDataSet(entries, "");

        set_self.setDrawFilled(true);
        set_self.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set_self.setFillColor(getResources().getColor(R.color.chart1));
        set_self.setColor(getResources().getColor(R.color.chart1));
        set_self.setDrawValues(false);

        LineData data = new LineData(set_self);

        chart.getXAxis().setValueFormatter(new DayFormater(months));

        chart.setData(data);
        chart.invalidate();

        chart.animateY(2000);
    }

    /**
     * Builds a new adapter on each call and fills it with the listing's treatments.
     */
    public void initList(){
        treat_prompt.setVisibility(View.VISIBLE);
        treatments.setVisibility(View.VISIBLE);

        treatments.setHasFixedSize(false);
        treatments.setLayoutManager(new LinearLayoutManager(this));
        Treat_SmallAdapter adapter = new Treat_SmallAdapter(this, "");
        treatments.setAdapter(adapter);

        adapter.setItems(cowSell.getTreatments());
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call. A null
     * number gives a toast, and a failure to start the dialer is shown as a toast with its
     * message.
     */
    public void call(String phone){
        if(phone == null ) {
            Toast.makeText(this, "Couldn't find number", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            Intent call = new Intent(Intent.ACTION_DIAL);
            call.setData(Uri.parse("tel:" + phone));
            startActivity(call);
        }catch (Exception e){
            Toast.makeText(CowSellDetail.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The second setType replaces the first, so the chooser lists apps handling message/rfc822,
     * with the address and signature text prefilled.
     */
    public void sendEmail(String emailAddy){
        if(emailAddy == null) {
            Toast.makeText(this, "Couldn't find email", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.setType("text/plain");
        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddy});
        Email.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n sent by SmartCow Dairy Management System");
        Email.setType("message/rfc822");
        try {
            startActivity(Intent.createChooser(Email, "Send using..."));
        }catch (Exception e){
            Toast.makeText(CowSellDetail.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first press slides the picture up to -200 over 500 ms, then after 500 ms sets exit and
     * calls onBackPressed again, which performs the normal back. Each press during that wait
     * restarts the animation and posts another delayed call.
     */
    @Override
    public void onBackPressed() {
        if(exit){
            super.onBackPressed();
        }else{
            profile_pic.animate().translationY(-200).setDuration(500).setInterpolator(new AnticipateInterpolator(4));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = true;
                    onBackPressed();
                }
            }, 500);
        }
    }
}
