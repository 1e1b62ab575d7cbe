/*
 * Runs the breeding screen. A single RecyclerView swaps between record adapters as the user taps
 * side-menu entries, and the toolbar title changes to match. The adapters report clicks, long
 * clicks, emptiness and list changes through the listener interfaces implemented here; a long
 * click opens a contextual action mode whose edit, delete and select-all actions act on whichever
 * adapter is attached, and deletes pass through a confirmation dialog keyed by a numeric code. On
 * first start and on every resume, unsent rows of several local tables are read from DbHandler and
 * posted row by row to a remote endpoint on background threads, spaced apart by fixed delays. Each
 * upload ends by sending a Message to the shared handler, which hides the progress indicator and
 * refreshes the attached adapter on the main thread. The static incognito flag, ringProgressDialog
 * and deletedCount are shared state that these paths overwrite in turn.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.animation.Animator;
import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.transition.Fade;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.AbortionAdapter;
import com.apps.intersofteagles.myherd.Adapters.Breed_Adapter;
import com.apps.intersofteagles.myherd.Adapters.Calved_Adapter;
import com.apps.intersofteagles.myherd.Adapters.DryingAdapter;
import com.apps.intersofteagles.myherd.Adapters.PDiagAdapter;
import com.apps.intersofteagles.myherd.Adapters.PLevelAdapter;
import com.apps.intersofteagles.myherd.Adapters.PostCalvedAdapter;
import com.apps.intersofteagles.myherd.Adapters.Repeats_Adapter;
import com.apps.intersofteagles.myherd.Adapters.SemenAdapter;
import com.apps.intersofteagles.myherd.Adapters.SkippedAdapter;
import com.apps.intersofteagles.myherd.Commoners.AlarmReceiver;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.Commoners.MonroeActivity;
import com.apps.intersofteagles.myherd.Commoners.Reveal;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Dialogs.BreedDetail;
import com.apps.intersofteagles.myherd.Dialogs.CalvedDetail;
import com.apps.intersofteagles.myherd.POJOs.Abortion;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.Calved;
import com.apps.intersofteagles.myherd.POJOs.Drying;
import com.apps.intersofteagles.myherd.POJOs.PDiagnostics;
import com.apps.intersofteagles.myherd.POJOs.Repeat;
import com.apps.intersofteagles.myherd.POJOs.Semen;
import com.apps.intersofteagles.myherd.POJOs.Skipped;
import com.apps.intersofteagles.myherd.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wooplr.spotlight.SpotlightView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the listener interfaces of the adapters it builds; each adapter is constructed with
 * this activity as its first argument, and the callbacks below are the entry points those adapters
 * use. Several interfaces declare onItemClicked and onItemLongClicked, so those callbacks are told
 * apart only by their parameter type.
 */
public class BreedingActivity extends MonroeActivity implements SemenAdapter.EmptyListener
, Breed_Adapter.ClickListener, PLevelAdapter.EmptyListener,
        Repeats_Adapter.EmptyListener, Calved_Adapter.EmptyListener,
        Calved_Adapter.ClickListener, Repeats_Adapter.ClickListener,
        SemenAdapter.ClickListener, Breed_Adapter.OnBreedListChanged, SearchView.OnQueryTextListener,
        Breed_Adapter.EmptyListener, AbortionAdapter.Interactor,
        PDiagAdapter.Interactor, DryingAdapter.Interactor, SkippedAdapter.Interactor {

    /**
     * The floating buttons inside fab_menu. Each one opens AddActivity with a different "msg"
     * extra naming the kind of record to add.
     */
    FloatingActionButton breeding,calved,calving,semen,pdiag,abortion_fab,skipped_ai_fab,drying_fab;
    /**
     * Entries of the side menu layout. Most of them attach a different adapter to the one
     * recycler; due_dates and summary open other activities instead.
     */
    View pregnancy_levels,calved_menu,semen_catalog,due_dates,summary,ai_records,pdplus,pdminus,abortion,post_calving,skipped_ai,drying;
    RecyclerView recycler;
    /**
     * first mirrors the "breed_first" preference and decides whether onStart runs the first-run
     * uploads. loading is set only by onLoading, and the click handlers read it to refuse
     * selection while a load is running.
     */
    private boolean first=false,loading=false;
    private View placeholder;
    LinearLayout menuLayer1;
    SharedPreferences settings;
    Breed_Adapter adapter;
    DbHandler db;
    Toolbar toolbar;
    PLevelAdapter pLevelAdapter;
    ProgressDialog ringProgressDialog;
    SemenAdapter semenAdapter;
    SpotlightView spotlightView;
    SharedPreferences.Editor editor;
    Repeats_Adapter repeats_adapter;
    View retrieveCard,progressNode;
    LinearLayout retrieveLinear;
    Calved_Adapter calved_adapter;
    PostCalvedAdapter postCalvedAdapter;
    DatePickerDialog picker2;
    AbortionAdapter abortionAdapter;
    ImageButton retrieve;
    TextView from,to;
    /**
     * Created during construction on the main thread, so handleMessage runs on the main thread
     * even though every upload posts to it from a worker thread; this is the only place the
     * uploads touch the UI when they finish.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // The "msg" key carries the incognito value of the upload that finished. true means
            // progressNode was shown and must be hidden; false means ringProgressDialog was shown
            // and must be dismissed.
            boolean incognito=message.getData().getBoolean("msg");
            try {
                if(incognito)progressNode.setVisibility(View.GONE);
                if(!incognito)ringProgressDialog.dismiss();
                // Clears the "Uploading records" subtitle that the upload methods set in quiet
                // mode.
                getSupportActionBar().setSubtitle("");
                try {
                    // Only the adapter attached at that moment is refreshed. The others reload
                    // their data when their menu entry or onResume next reloads them. The inner
                    // catch stops a refresh failure from skipping the outer cleanup that has
                    // already run.
                    if (recycler.getAdapter().equals(adapter)) {
                        adapter.refresh();
                    } else if (recycler.getAdapter().equals(calved_adapter)) {
                        calved_adapter.refresh();
                    } else if (recycler.getAdapter().equals(repeats_adapter)) {
                        repeats_adapter.refresh();
                    } else if (recycler.getAdapter().equals(semenAdapter)) {
                        semenAdapter.refresh();
                    } else if (recycler.getAdapter().equals(abortionAdapter)) {
                        abortionAdapter.refresh();
                    } else if (recycler.getAdapter().equals(pDiagAdapter)) {
                        pDiagAdapter.refresh();
                    } else if (recycler.getAdapter().equals(dryingAdapter)) {
                        dryingAdapter.refresh();
                    } else if (recycler.getAdapter().equals(skippedAdapter)) {
                        skippedAdapter.refresh();
                    }
                } catch (Exception e) {

                }
            }catch (NullPointerException e){

            }

        }
    };
    PDiagAdapter pDiagAdapter;

    /**
     * Static, so the value is shared across instances of this activity and outlives any one of
     * them. Each upload method sets it, the refresh menu item clears it, and onLoading reads it to
     * decide whether to show progressNode.
     */
    public static boolean incognito=false;
    /**
     * Running tally used by the delete methods. Each method adds one per removed record, builds
     * its toast from the total, and resets it to zero; the delete menu item also resets it.
     */
    int deletedCount;
    DryingAdapter dryingAdapter;
    SkippedAdapter skippedAdapter;
    View menuLayout,faded_dark,faded;
    /**
     * Deduplicated copy of the AI records list, rebuilt by onChange. onQueryTextChange filters
     * this list rather than the adapter's own list.
     */
    List<Breeding> breeds=new ArrayList<Breeding>();
    FloatingActionMenu fab_menu;
    private String common_table="breedingdata";
    private String request=null;
    /**
     * Tells the shared date picker listener which field to fill: 0 for the "from" field, 1 for the
     * "to" field. The two TextView click handlers set it just before showing the picker.
     */
    private int index=0;
    /**
     * true when the launching intent carried a "request" extra. While the AI records adapter is
     * attached, it makes onResume load the notification subset through changeList instead of the
     * full list.
     */
    boolean fromNotification=false;
    ActionMode actionMode;
    /**
     * One callback instance serves every action mode started here. Its onDestroyActionMode resets
     * actionMode to null, which is how the long-click handlers know to start a new mode.
     */
    ActionModeCallback actionModeCallback=new ActionModeCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before super.onCreate and setContentView install
        // the content; Android throws if requestFeature runs after content is set. The fade enter
        // and exit transitions are used by launch when it starts AddActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setEnterTransition(new Fade());
            getWindow().setExitTransition(new Fade());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breeding);
        db=new DbHandler(this);
        // The preference file holds "breed_first" and "noti-seen". breed_first defaults to true,
        // so on a fresh install onStart runs the first-run uploads once and then stores false.
        settings=getSharedPreferences("MyHerdSettings",MODE_PRIVATE);
        first=settings.getBoolean("breed_first",true);
        editor=settings.edit();
         toolbar=findViewById(R.id.breed_toolbar);
        toolbar.setTitle("AI records");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        faded=findViewById(R.id.faded);
        faded_dark=findViewById(R.id.faded_dark);
        // Every adapter is created once and kept for the activity's lifetime. Switching lists
        // reattaches an existing instance, and onResume, handleMessage and the action mode compare
        // the attached adapter against these fields to decide what to refresh or act on.
        adapter=new Breed_Adapter(this,getSupportFragmentManager());
        calved_adapter=new Calved_Adapter(this,getSupportFragmentManager());
        pLevelAdapter=new PLevelAdapter(this);
        repeats_adapter=new Repeats_Adapter(this);
        semenAdapter=new SemenAdapter(this);
        pDiagAdapter=new PDiagAdapter(this);
        abortionAdapter=new AbortionAdapter(this);
        dryingAdapter=new DryingAdapter(this);
        skippedAdapter=new SkippedAdapter(this);
        postCalvedAdapter=new PostCalvedAdapter(this);
        recycler=findViewById(R.id.breed_recycler);
        // AI records are the first list shown. onResume also treats this adapter specially when
        // the activity was opened from a notification.
        recycler.setAdapter(adapter);
        progressNode=findViewById(R.id.progressNode);
        // Tells RecyclerView that changes to its items never change its own size, so it can skip a
        // full layout pass on item updates.
        recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager1=new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager1);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,DividerItemDecoration.VERTICAL);
        recycler.addItemDecoration(dividerItemDecoration);
        breeding=findViewById(R.id.breeding);
        // All floating buttons follow the same pattern: AddActivity opens with a lowercase or
        // mixed-case "msg" value that picks the form, and launch adds the scene transition on
        // Lollipop and later.
        breeding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in=new Intent(getBaseContext(),AddActivity.class);
                in.putExtra("msg","Breeding");
                launch(in);

            }
        });

        calved=findViewById(R.id.calved);
        calved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in=new Intent(getBaseContext(),AddActivity.class);
                in.putExtra("msg","Calved");
                launch(in);

            }
        });
        semen=findViewById(R.id.semen);
      semen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in=new Intent(getBaseContext(),AddActivity.class);
                in.putExtra("msg","Semen Catalog");
                launch(in);

            }
        });
        pdiag=findViewById(R.id.pdiag);
        pdiag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in=new Intent(getBaseContext(),AddActivity.class);
                in.putExtra("msg","pregnancy diagnostic");
                launch(in);

            }
        });
        abortion_fab=findViewById(R.id.abortion_fab);
        abortion_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent in=new Intent(getBaseContext(),AddActivity.class);
                in.putExtra("msg","abortion");
                launch(in);
            }
        });
        skipped_ai_fab=findViewById(R.id.skipped_ai_fab);
        skipped_ai_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in=new Intent(getBaseContext(),AddActivity.class);
                in.putExtra("msg","Skipped AI");
                launch(in);
            }
        });
        drying_fab=findViewById(R.id.drying_fab);
        drying_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in=new Intent(getBaseContext(),AddActivity.class);
                in.putExtra("msg","Drying");
                launch(in);
            }
        });
        // Giving the overlay a click listener makes it clickable, so taps on it while the menu is
        // open are consumed instead of reaching the list underneath.
        faded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                faded.setEnabled(true);
            }
        });
        fab_menu=(FloatingActionMenu)findViewById(R.id.fab_menu);
        fab_menu.setClosedOnTouchOutside(true); // what this does is
        // close the menu when it toches outside somewhere

        placeholder=findViewById(R.id.placeholder);

        // On opening, the overlay is made VISIBLE before it fades to alpha 1 over 100 ms. On
        // closing, it fades to 0 and is set GONE only in onAnimationEnd, so it stays on screen
        // while the fade-out runs.
        fab_menu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(final boolean b) {
                if(b){faded.setVisibility(View.VISIBLE);}

                faded.animate().alpha(b?1:0).setDuration(100).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // b is the captured toggle state; only a closing toggle hides the overlay
                        // when the animation finishes.
                        if(!b){
                            faded.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

            }
        });
        // The retrieve card holds the date-range filter for AI records. Its two TextViews share
        // picker2 and differ only in the index value they set.
        retrieveCard=findViewById(R.id.retrievelayout);
        retrieveLinear=(LinearLayout)findViewById(R.id.retrieveLinear);
        from=(TextView)findViewById(R.id.from);
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting index before show is what routes the chosen date into the "from" field;
                // the two show calls use different fragment tags.
                index=0;
                picker2.show(getSupportFragmentManager(),"Pick a filter dateks");

            }
        });
        to=(TextView)findViewById(R.id.to);
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                index=1;
                picker2.show(getSupportFragmentManager(),"Pick a filter dates");

            }
        });
        retrieve=(ImageButton)findViewById(R.id.retrieve);
        retrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either field holds fewer than nine characters, it counts as not yet chosen: a
                // toast is shown and no query runs.
                if (to.getText().length() < 9 || from.getText().length() < 9) {
                    Toast.makeText(getBaseContext(), "Choose both dates", Toast.LENGTH_SHORT).show();
                } else {

                    // Both texts pass through DbHandler.retrieveDate before the range is handed to
                    // the AI records adapter. The filter always targets that adapter, whichever
                    // list is attached at the moment.
                    adapter.retrieve(DbHandler.retrieveDate(from.getText().toString()), DbHandler.retrieveDate(to.getText().toString()));

                }
            }
        });

        // Every menu entry is looked up inside menuLayout rather than the whole window. menuLayer1
        // is the layout whose children animateChildren slides in on each onStart.
        menuLayout=findViewById(R.id.menu);
        menuLayer1=(LinearLayout)menuLayout.findViewById(R.id.layer1);
        ai_records=(LinearLayout)menuLayout.findViewById(R.id.ai_records);
        pdminus=(LinearLayout)menuLayout.findViewById(R.id.pdminus);
        pdplus=(LinearLayout)menuLayout.findViewById(R.id.pdplus);
        pregnancy_levels=(LinearLayout)menuLayout.findViewById(R.id.pregnancy_levels);
        calved_menu=(LinearLayout)menuLayout.findViewById(R.id.calved_menu);
        summary=(LinearLayout)menuLayout.findViewById(R.id.summary);
        semen_catalog=(LinearLayout)menuLayout.findViewById(R.id.semen_catalog);
        due_dates=(LinearLayout)menuLayout.findViewById(R.id.due_dates);
        abortion=(LinearLayout)menuLayout.findViewById(R.id.abortion);
        post_calving=(LinearLayout)menuLayout.findViewById(R.id.post_calving);
        skipped_ai=(LinearLayout)menuLayout.findViewById(R.id.skipped_ai);
        drying=(LinearLayout)menuLayout.findViewById(R.id.drying);
        // The due-dates and summary entries start separate activities with a plain startActivity,
        // without launch's transition.
        due_dates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dues=new Intent(getBaseContext(),BreedingDateDues.class);
                startActivity(dues);

            }
        });
        summary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dues=new Intent(getBaseContext(),BreedingSummary.class);
                startActivity(dues);

            }
        });

        calved_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setPost(false) must come before the reload so the calved adapter loads in normal
                // mode. onCalvedLongClicked reads isPost to block selection when post mode is set.
                calved_adapter.setPost(false);
                calved_adapter.refreshFromDB();
                recycler.setAdapter(calved_adapter);
                getSupportActionBar().setTitle("Calved");
            }
        });

        post_calving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each menu entry reloads its adapter first and only then attaches it, so the list
                // shows current rows as soon as it appears.
                postCalvedAdapter.refreshFromDB();
                recycler.setAdapter(postCalvedAdapter);
                getSupportActionBar().setTitle("Post calving");
            }
        });
        ai_records.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getSupportActionBar().setTitle("Ai records");
                // The title set here reads "Ai records", while onCreate sets "AI records" on the
                // first display.
                adapter.refreshFromDatabase();
                recycler.setAdapter(adapter);

            }
        });

        pregnancy_levels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pLevelAdapter is refreshed here and in onResume, but handleMessage, the refresh
                // menu item and the action mode do not check for it, so its rows cannot be
                // selected, deleted or edited from this screen.
                pLevelAdapter.refresh();
                recycler.setAdapter(pLevelAdapter);
                getSupportActionBar().setTitle("Pregnancy levels");

            }
        });
        pdplus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PD + and PD - share one adapter. setPlus picks which results refreshDb loads, so
                // it has to run before refreshDb on both entries.
                pDiagAdapter.setPlus(true);
                pDiagAdapter.refreshDb();
                recycler.setAdapter(pDiagAdapter);
                getSupportActionBar().setTitle("PD +");

            }
        });

        pdminus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pDiagAdapter.setPlus(false);
                pDiagAdapter.refreshDb();
                recycler.setAdapter(pDiagAdapter);
                getSupportActionBar().setTitle("PD -");
            }
        });
        abortion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                abortionAdapter.refreshDb();
                recycler.setAdapter(abortionAdapter);
                getSupportActionBar().setTitle("Abortion");

            }
        });
        semen_catalog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                semenAdapter.refreshFromDatabase();
                recycler.setAdapter(semenAdapter);
                getSupportActionBar().setTitle("Semen Catalog");
            }
        });
        skipped_ai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skippedAdapter.refreshDb();
                recycler.setAdapter(skippedAdapter);
                getSupportActionBar().setTitle("Skipped AI");
            }
        });
        drying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dryingAdapter.refreshDb();
                recycler.setAdapter(dryingAdapter);
                getSupportActionBar().setTitle("Drying");
            }
        });
        // picker2 is built once with today's year, month and day and reused for both fields;
        // dateSetListener2 reads index to decide where the result goes.
        final Calendar calendar2 = Calendar.getInstance();
        picker2 = DatePickerDialog.newInstance(dateSetListener2,
                calendar2.get(Calendar.YEAR),
                calendar2.get(Calendar.MONTH),
                calendar2.get(Calendar.DAY_OF_MONTH)
        );
        // A "request" extra marks a launch from a notification. The value is later passed as the
        // first argument of db.getBreedingNoti in changeList.
        request=getIntent().getStringExtra("request");
        fromNotification=request!=null;
        // The "add" extra opens the floating menu straight away, except when MainActivity.trial is
        // set.
        if(getIntent().getBooleanExtra("add",false)){
            if(!MainActivity.trial){
                fab_menu.toggleMenu(true);
            }
        }


    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared in memory and in preferences before the uploads start, so a later
        // onStart does not repeat them. Both uploads run in quiet mode, and semen starts 500 ms
        // after breeding because both methods overwrite ringProgressDialog and incognito.
        if(first){
            first=false;
            settings.edit().putBoolean("breed_first",false).apply();
            uploadBreeding(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadSemen(true);

                }
            },500);
        }
        // Runs on every start, so the menu's first layer replays its slide-in each time the
        // activity returns to the foreground.
        animateChildren(menuLayer1);
    }

    /**
     * Shared by both date fields. The result is built as day/month/year and passed through
     * DbHandler.smartDate before display, so the text shown is whatever smartDate returns, not the
     * raw string.
     */
    DatePickerDialog.OnDateSetListener dateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // The picker reports months from zero, as Calendar does. Day 7 with monthOfYear 0
            // therefore becomes "7/1/" followed by the year.
            monthOfYear = monthOfYear + 1;

            if(index==1){
                to.setText(DbHandler.smartDate(dayOfMonth+"/"+monthOfYear+"/"+year));
            }else{
                from.setText(DbHandler.smartDate(dayOfMonth+"/"+monthOfYear+"/"+year));
            }

        }
    };
    /**
     * Loads only the AI records tied to the notification that opened the screen. It records today
     * as "noti-seen" first, using commit so the value is written before the query.
     */
    public void changeList(){
        editor.putString("noti-seen",MainActivity.getToday()).commit();
        boolean monthly = getIntent().getBooleanExtra("monthly",true);

            // With "monthly" absent or true, the range runs from AlarmReceiver.getDay1 to
            // getDayLast. With false, it uses MainActivity.getToday and a null end. The result
            // replaces the adapter's list directly.
            List<Breeding> breedingNoti = db.getBreedingNoti(request, monthly ? AlarmReceiver.getDay1() : MainActivity.getToday(), monthly ? AlarmReceiver.getDayLast() : null);
            adapter.changeList(breedingNoti);
    }
    /**
     * Staggers the children of a LinearLayout into view. Each child starts 120 px above its place
     * at alpha 0 and animates over 500 ms to full alpha and translationY 1, decelerating.
     */
    public void animateChildren(LinearLayout linearLayout){
        try {

            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View v = linearLayout.getChildAt(i);
                v.setTranslationY(-120);
                v.setAlpha(0f);
                // The start delay grows by 280 ms per child: child 0 starts at once, child 2
                // starts at 560 ms and ends at 1060 ms. The target is translationY 1, one pixel
                // below the child's layout position.
                v.animate().setDuration(500).setStartDelay(i * 280).alpha(1).translationY(1).setInterpolator(new DecelerateInterpolator());


            }
        }catch (Exception e){
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View v = linearLayout.getChildAt(i);
                v.setTranslationY(1);
                v.setAlpha(1);

            }
        }

    }
    /**
     * Collapses the children upward: each one fades to alpha 0 over 70 ms and moves up by its own
     * measured height, starting 50 ms after the previous child, accelerating. Nothing here
     * restores them; animateChildren resets alpha and offset when it runs again.
     */
    public void animateChildrenOut(View view, final boolean b){
        // animate the layout's children out, one after another
        LinearLayout l=(LinearLayout)view;
        for(int i=0;i<l.getChildCount();i++){
            final View v=l.getChildAt(i);
            v.animate().setDuration(70).setStartDelay(i*50).alpha(0).translationY(-v.getHeight()).setInterpolator(new AccelerateInterpolator());

        }



    }
    /**
     * Used by the floating buttons to open AddActivity. From Lollipop on, the options bundle runs
     * the fade transitions set up in onCreate; on older versions the activity starts plainly.
     */
    public void launch(Intent in){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(in, ActivityOptions.makeSceneTransitionAnimation(BreedingActivity.this).toBundle());

        } else {
            startActivity(in);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Adapters report load start and end here. The stored flag makes every gated click handler
     * refuse selection with a toast until loading ends.
     */
    @Override
    public void onLoading(boolean loading) {
        this.loading=loading;
        if(loading){
            // Keeps the screen on while loading; the flag is cleared in the else branch when
            // loading ends.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // progressNode and the "Synchronizing records..." subtitle appear only while incognito
            // is true. After the refresh menu item clears incognito, a load shows nothing through
            // this path.
            if(incognito){
                try {
                    progressNode.setVisibility(View.VISIBLE);
                    getSupportActionBar().setSubtitle("Synchronizing records...");
                } catch (NullPointerException e) {

                }
            }
        }else{
            // The end of any load hides progressNode and clears the subtitle, whatever incognito
            // is. The NullPointerException guard covers a missing action bar.
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                progressNode.setVisibility(View.GONE);
                getSupportActionBar().setSubtitle("");
            } catch (NullPointerException e) {

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads whichever adapter is attached, comparing references with ==, so data added in
        // AddActivity appears on return. Any failure is swallowed and the upload checks below
        // still run.
        try {
            if(recycler.getAdapter()==adapter){
                // The notification subset is reloaded on every resume while fromNotification
                // holds; nothing shown here resets it to false.
                if(!fromNotification){
                    // is not coming from notification
                    adapter.refreshFromDatabase();
                }else{
                    changeList();
                }
            }else if(recycler.getAdapter()==semenAdapter){
                semenAdapter.refreshFromDatabase();
            }
            else if(recycler.getAdapter()==repeats_adapter){
                repeats_adapter.refreshRepeats();
            }
            else if(recycler.getAdapter()==calved_adapter){
                calved_adapter.refreshFromDB();
            }else if(recycler.getAdapter()==abortionAdapter){
                abortionAdapter.refreshDb();
            }else if(recycler.getAdapter()==pDiagAdapter){
                pDiagAdapter.refreshDb();
            }else if(recycler.getAdapter()==dryingAdapter){
                dryingAdapter.refreshDb();
            }else if(recycler.getAdapter()==skippedAdapter){
                skippedAdapter.refreshDb();
            }else if(recycler.getAdapter()==postCalvedAdapter){
                postCalvedAdapter.refreshFromDB();
            }else if(recycler.getAdapter()==pLevelAdapter){
                pLevelAdapter.refresh();
            }

        } catch (Exception e) {

        }
        // Each table is checked for unsent rows, and only tables that have some are uploaded, all
        // in quiet mode. AI records go at once; calving, semen, PD, abortion, skipped AI and
        // drying follow at 500, 1000, 1500, 2000, 2300 and 2800 ms.
        try {
            if (db.hasUnsent("ai_records")) {
                uploadBreeding(true);

            }
            // The delays space out the upload calls. Each call replaces the shared
            // ringProgressDialog and incognito fields, and each call's hasUnsent query runs on the
            // main thread when its runnable fires.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("calving_records")) {
                        uploadCalved(true);

                    }
                }
            }, 500);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("semen_records")) {
                        uploadSemen(true);

                    }


                }
            }, 1000);


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("pd_records")) {
                        uploadPDiag(true);


                    }
                }
            }, 1500);


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("abortion_records")) {
                        uploadAbortion(true);


                    }
                }
            }, 2000);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("skipped_ai")) {
                        uploadSkipped(true);


                    }
                }
            }, 2300);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("drying")) {
                        uploadDring(true);


                    }
                }
            }, 2800);
        }catch (Exception e){}
        // Returning from another screen ends any open selection. onDestroyActionMode then clears
        // the attached adapter's selection and resets actionMode.
        if (actionMode != null) {
            actionMode.finish();
        }



    }

    /**
     * Rebuilds breeds from the AI records adapter's current list. contains relies on
     * Breeding.equals, so items that compare equal are kept only once; the check makes the rebuild
     * quadratic in list size.
     */
    @Override
    public void onChange() {
        breeds.clear();

        for(Breeding breeding:adapter.getList()){
            if(!breeds.contains(breeding)){
                breeds.add(breeding);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void isPopulated() {
        placeholder.setVisibility(View.GONE);
    }

    @Override
    public void isEmpty() {
        placeholder.setVisibility(View.VISIBLE);
    }

    /**
     * Each keystroke reloads the AI records adapter from the database, filters the breeds copy,
     * animates the adapter to the result and scrolls to the top. It always works on the AI records
     * list, whatever adapter is attached.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.refreshFromDatabase();
        final List<Breeding> filteredModeList = filter(breeds, newText);
        if(newText!=null||newText!="") {
            adapter.animateTo(filteredModeList);
            recycler.scrollToPosition(0);
        }
        return true;
    }

    /**
     * Case-insensitive substring match on getName. For query "Ro", the names "Rosie" and "Caro"
     * both match because their lowercase forms contain "ro". Order follows the input list, and
     * equal items are added once.
     */
    private List<Breeding> filter(List<Breeding> models, String query) {
        query = query.toLowerCase();
        final List<Breeding> filteredModelList = new ArrayList<Breeding>();
        for (Breeding model : models) {
            final String text = model.getName().toLowerCase();

            if (text.contains(query)) {
                if(!filteredModelList.contains(model)) {
                    filteredModelList.add(model);
                }

            }
        }
        return filteredModelList;
    }


    /**
     * Returning false leaves submit handling to SearchView's default; filtering already happens as
     * the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_breeding, menu);

        // The refresh icon is drawn through Utils.INSTANCE.icon at size 25, replacing any icon
        // from the menu resource.
        menu.findItem(R.id.refresh).setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_refresh, 25, -1));

                // The search action view sends text changes to onQueryTextChange on this activity.
                SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.searchv));
        searchView.setQueryHint("Search breeding");
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Manual refresh calls refresh on the attached adapter. incognito is cleared first, so
        // onLoading does not show progressNode for this load.
        if (id == R.id.refresh) {
            incognito=false;
            if(recycler.getAdapter().equals(adapter)){
                adapter.refresh();
            }
            else if(recycler.getAdapter().equals(calved_adapter)){
                calved_adapter.refresh();
            }
            else if(recycler.getAdapter().equals(repeats_adapter)){
                repeats_adapter.refresh();
            }
            else if(recycler.getAdapter().equals(semenAdapter)){
                semenAdapter.refresh();
            }
            else if(recycler.getAdapter().equals(abortionAdapter)){
                abortionAdapter.refresh();
            }
            else if(recycler.getAdapter().equals(pDiagAdapter)){
                pDiagAdapter.refresh();
            }else if(recycler.getAdapter().equals(dryingAdapter)){
                dryingAdapter.refresh();
            }else if(recycler.getAdapter().equals(skippedAdapter)){
                skippedAdapter.refresh();
            }

        }
        else if(id==R.id.delete){
            // The delete item only resets the tally here; actual deletion runs through the action
            // mode's delete action and confirm.
            deletedCount=0;
        }else if(id==R.id.retrieve){
            // The side menu is hidden before the card is toggled, so the two never show at once.
            menuLayout.setVisibility(View.GONE);
            if(retrieveCard.getVisibility()==View.GONE){
            // INVISIBLE keeps the card in the layout so it is measured, while still hidden, before
            // Reveal.enterReveal runs 100 ms later.
            retrieveCard.setVisibility(View.INVISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Reveal.enterReveal(retrieveCard,retrieveLinear);

                }
            },100);


        }else{
                // A card that is already showing, or already INVISIBLE, is animated out through
                // Reveal.animateChildrenOut.
                Reveal.animateChildrenOut(retrieveLinear,retrieveCard);
        }}


        // Every branch falls through to super, so the home-as-up arrow enabled in onCreate is
        // handled by the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes every selected AI record. For each one it deletes the local row by name and date,
     * removes the item at its current index in the adapter's list, and queues the record id under
     * "ai_records" with db.addDelete. The tally drives the toast.
     */
    public void delete(){
        for(int i=0;i<adapter.getSelection().size();i++){
            Breeding breeding=adapter.getSelection().get(i);
            db.deleteBreeding(breeding.getName(),breeding.getDate());
            // The index is looked up again on each pass because earlier removals shift positions;
            // indexOf uses Breeding.equals.
            adapter.removeItem(adapter.getList().indexOf(breeding));
            db.addDelete(breeding.getId(),"ai_records");
            deletedCount++;
        }
        // The selection is cleared only after the loop; clearing it inside would shorten the size
        // the loop condition reads.
        adapter.getSelection().clear();
        // For 3 deletions the toast reads "3 records deleted"; for 1 it reads "1 record deleted".
        // The tally is then reset for the next batch.
        Toast.makeText(this,deletedCount+" "+(deletedCount>1?"records":"record")+" deleted",Toast.LENGTH_SHORT).show();
        deletedCount=0;

    }

    /**
     * Deletes the selected calved records through db.delCalved and queues each id under "calved".
     * Removal is announced with notifyItemRemoved, and refreshFromDB then reloads the list from
     * the database.
     */
    public void deleteC(){
        for(int i=0;i<calved_adapter.getSelection().size();i++){
            Calved calved=calved_adapter.getSelection().get(i);
            db.delCalved(calved);
            calved_adapter.notifyItemRemoved(calved_adapter.getList().indexOf(calved));
            db.addDelete(calved.getId(),"calved");
            deletedCount++;
        }
        calved_adapter.getSelection().clear();
        calved_adapter.refreshFromDB();
        Toast.makeText(this,deletedCount+" "+(deletedCount>1?"records":"record")+" deleted",Toast.LENGTH_SHORT).show();
        deletedCount=0;

    }
    /**
     * Repeats are deleted by name and date and queued under "repeats". This method does not reload
     * the adapter afterwards; only notifyItemRemoved is sent for each item.
     */
    public void deleteR(){
        for(int i=0;i<repeats_adapter.getSelection().size();i++){
            Repeat repeat =repeats_adapter.getSelection().get(i);
            db.deleteRepeat(repeat.getName(),repeat.getDate());
            repeats_adapter.notifyItemRemoved(repeats_adapter.getList().indexOf(repeat));
            db.addDelete(repeat.getId(),"repeats");
            deletedCount++;
        }
        repeats_adapter.getSelection().clear();
        Toast.makeText(this,deletedCount+" "+(deletedCount>1?"records":"record")+" deleted",Toast.LENGTH_SHORT).show();
        deletedCount=0;

    }
    /**
     * Semen entries are deleted by bull code alone, then queued under "semen" by id. The adapter
     * reloads from the database before its selection is cleared.
     */
    public void deleteS(){
        for(int i = 0; i< semenAdapter.getSelection().size(); i++){
            Semen semen=semenAdapter.getSelection().get(i);
            db.deleteSemen(semen.getBull_code());
            semenAdapter.notifyItemRemoved(semenAdapter.getList().indexOf(semen));
            db.addDelete(semen.getId(),"semen");
            deletedCount++;
        }
        semenAdapter.refreshFromDatabase();
        semenAdapter.getSelection().clear();
        Toast.makeText(this,deletedCount+" "+(deletedCount>1?"records":"record")+" deleted",Toast.LENGTH_SHORT).show();
        deletedCount=0;

    }
    /**
     * db.delete receives the key column "insemination_id" with no second column, the record's
     * insemination id, no second value, the table name and the row id. The same id is queued under
     * "abortion_records".
     */
    public void deleteA(){
        for(int i = 0; i< abortionAdapter.getSelection().size(); i++){
            Abortion abortion=abortionAdapter.getSelection().get(i);
            db.delete("insemination_id",null,abortion.getInsemination_id(),null,"abortion_records",abortion.getIdd());
            abortionAdapter.notifyItemRemoved(abortionAdapter.getPopulator().indexOf(abortion));
            db.addDelete(abortion.getIdd(),"abortion_records");
            deletedCount++;
        }
        abortionAdapter.refreshDb();
        abortionAdapter.getSelection().clear();
        Toast.makeText(this,deletedCount+" "+(deletedCount>1?"records":"record")+" deleted",Toast.LENGTH_SHORT).show();
        deletedCount=0;

    }
    /**
     * Same shape as deleteA, against "pd_records" and using the diagnostic's insemination id and
     * row id.
     */
    public void deletePD(){
        for(int i = 0; i< pDiagAdapter.getSelection().size(); i++){
            PDiagnostics pDiagnostics = pDiagAdapter.getSelection().get(i);
            db.delete("insemination_id",null,pDiagnostics.getInsemination_id(),null,"pd_records",pDiagnostics.getIdd());
            pDiagAdapter.notifyItemRemoved(pDiagAdapter.getPopulator().indexOf(pDiagnostics));
            db.addDelete(pDiagnostics.getIdd(),"pd_records");
            deletedCount++;
        }
        pDiagAdapter.refreshDb();
        pDiagAdapter.getSelection().clear();
        Toast.makeText(this,deletedCount+" "+(deletedCount>1?"records":"record")+" deleted",Toast.LENGTH_SHORT).show();
        deletedCount=0;
    }

    /**
     * Drying rows are matched on the "drying" and "date" columns, using insemination id and date,
     * with getRow_id as the row id. The same row id is queued under "drying".
     */
    public void deleteDr(){
        for(int i = 0; i< dryingAdapter.getSelection().size(); i++){
            Drying drying = dryingAdapter.getSelection().get(i);
            db.delete("drying","date",drying.getInsemination_id(),drying.getDate(),"drying",drying.getRow_id());
            dryingAdapter.notifyItemRemoved(dryingAdapter.getPopulator().indexOf(drying));
            db.addDelete(drying.getRow_id(),"drying");
            deletedCount++;
        }
        dryingAdapter.refreshDb();
        dryingAdapter.getSelection().clear();
        Toast.makeText(this,deletedCount+" "+(deletedCount>1?"records":"record")+" deleted",Toast.LENGTH_SHORT).show();
        deletedCount=0;
    }

    /**
     * Skipped AI rows are matched on the cow id and date in "skipped_ai", and the row id is queued
     * under the same table name.
     */
    public void deleteSk(){
        for(int i = 0; i< skippedAdapter.getSelection().size(); i++){
            Skipped skipped = skippedAdapter.getSelection().get(i);
            db.delete("skipped_ai","date",skipped.getCow_id(),skipped.getDate(),"skipped_ai",skipped.getRow_id());
            skippedAdapter.notifyItemRemoved(skippedAdapter.getPopulator().indexOf(skipped));
            db.addDelete(skipped.getRow_id(),"skipped_ai");
            deletedCount++;
        }
        skippedAdapter.refreshDb();
        skippedAdapter.getSelection().clear();
        Toast.makeText(this,deletedCount+" "+(deletedCount>1?"records":"record")+" deleted",Toast.LENGTH_SHORT).show();
        deletedCount=0;
    }
    public void confirm(int size, final int def){
        // Asks before deleting. size only shapes the title ("Delete 2 records?" or "Delete 1
        // record"), and def chooses which delete method runs on "Delete".
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                this);

        // Setting Dialog Title
        alertDialog.setTitle("Delete " + size + " " + (size > 1 ? "records?" : "record"));

        // Setting Positive "Delete" Button
        alertDialog.setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Codes match the delete action in ActionModeCallback: 0 AI records, 1
                        // calved, 2 repeats, 3 semen, 4 abortion, 5 PD, 6 drying, 7 skipped AI.
                        // Any other value deletes nothing but still ends the action mode.
                        if(def==0) {
                          delete();
                        }
                        else if(def==1){
                            deleteC();
                        }else if(def==2){
                            deleteR();
                        }else if(def==3){
                            deleteS();
                        }else if(def==4){
                            deleteA();
                        }else if(def==5){
                            deletePD();
                        }else if(def==6){
                            deleteDr();
                        }else if(def==7){
                            deleteSk();
                        }
                        // Ending the action mode clears the attached adapter's selection through
                        // onDestroyActionMode, so it must run after the delete method has read
                        // that selection.
                        if (actionMode != null) {
                            actionMode.finish();
                        }
                        // progressNode is then handed to runThread, which comes from the base
                        // activity.
                        runThread(findViewById(R.id.progressNode));
                    }
                });

        // Setting Negative "Cancel" Button
        alertDialog.setNegativeButton("Cancel", null);

        // Showing Alert Message
        alertDialog.create().show();
    }


    /**
     * Posts every unsent semen row to the "/dairy/semen" endpoint on a new thread. The progress
     * indicator is either the ring dialog (incognito false) or progressNode with a subtitle
     * (incognito true), and the handler hides whichever was used when the thread finishes.
     */
    public void uploadSemen(final boolean incognito){
        // This assigns the static field through the instance, so it also changes what onLoading
        // sees for later loads.
        this.incognito=incognito;
        // A new dialog replaces the previous reference on every call. An earlier upload that is
        // still running then refers to this new dialog when it dismisses or when the handler runs.
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setIcon(R.drawable.cow);
        ringProgressDialog.setMessage("Uploading...");
        if(!incognito)ringProgressDialog.show();
        if(incognito){
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");

        }

        Thread thread = new Thread(new Runnable() {
            public void run() {


                // One client per upload run. The same HttpPost is reused for every row, with its
                // entity replaced before each execute.
                HttpClient httpclient = new DefaultHttpClient();
                String url="https://"+MainActivity.URL+".appspot.com/dairy/semen";
                HttpPost httpPost = new HttpPost(url);
                Cursor breedings;
                try {
                    // If the query throws, the thread ends before any message is sent.
                    breedings=db.getUnsent("semen_records");

                }catch (Exception e){
                    return;
                }

                try {
                    if(breedings!=null&&!breedings.isClosed()){
                        while (breedings.moveToNext()) {

                            // Cursor columns 0 to 6 are passed positionally, so the column order
                            // returned by getUnsent must match the Semen constructor's parameter
                            // order.
                            Semen semen=new Semen(breedings.getString(0),breedings.getString(1),breedings.getString(2),breedings.getString(3),breedings.getString(4),breedings.getString(5),breedings.getString(6));

                                    String bullName = semen.getBull_name();
                                    String bullCode= semen.getBull_code();
                                    String breed= semen.getBreed();
                                    String straws= semen.getStraws();

                                    String cost= semen.getCost();
                                    Log.e("(NAM,DAE,COT,BUL,VE,CO)",bullName+","+bullCode+","+cost+","+breed+","+straws+",");
                            try {
                                List<NameValuePair> itemdata = new ArrayList<NameValuePair>(2);
                                itemdata.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));

                                    itemdata.add(new BasicNameValuePair("bullcode", bullCode));
                                    itemdata.add(new BasicNameValuePair("bullname",bullName));
                                    itemdata.add(new BasicNameValuePair("breed",breed));
                                    itemdata.add(new BasicNameValuePair("cost",cost));
                                    itemdata.add(new BasicNameValuePair("straws",straws));
                                // A row whose id is the string "none" is posted without a row_id
                                // field; any other id is sent as row_id.
                                if(!"none".equals(semen.getId())) {
                                    itemdata.add(new BasicNameValuePair("row_id", semen.getId()));
                                }

                                    C.print(itemdata);
                                    httpPost.setEntity(new UrlEncodedFormEntity(itemdata));
                                    // The response is not inspected; only an exception counts as
                                    // failure.
                                    httpclient.execute(httpPost);


                                }catch (Exception e) {
                                Log.e("BREEING_UPLOAdERR::",String.valueOf(e.getMessage()));
                                ringProgressDialog.dismiss();


                            }

                        }

                    }

                    }catch(Exception e){
                     Log.e("(COUGHT","dsfsdfsdfdf");
                }
                // The cursor is closed and the client's connections are shut down before the
                // completion message is sent, whether the loop succeeded or not.
                if(breedings!=null)breedings.close();
                httpclient.getConnectionManager().shutdown();

                Message msg = new Message();

                // The message carries this call's incognito value, so the handler hides the
                // indicator this call showed, even if the static field has since changed.
                msg.getData().putBoolean("msg",incognito);
                handler.sendMessage(msg);

            }
        });

        thread.start();

    }



    /**
     * Posts unsent AI records to "/dairy/breeding" with option "newAI". Unlike the other uploads,
     * a failed query and each failed row also post a completion message, so the handler can run
     * several times for one call: once per failing row plus once at the end.
     */
    public void uploadBreeding(final boolean incognito){
        this.incognito=incognito;
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setIcon(R.drawable.cow);
        ringProgressDialog.setMessage("Uploading...");
        if(!incognito)ringProgressDialog.show();
        if(incognito){
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");

        }

        Thread thread = new Thread(new Runnable() {
            public void run() {


                HttpClient httpclient = new DefaultHttpClient();
                String url="https://"+MainActivity.URL+".appspot.com/dairy/breeding";
                HttpPost httpPost = new HttpPost(url);
                Cursor breedings;
                try {
                    breedings=db.getUnsent("ai_records");

                }catch (Exception e){


                    Message msg = new Message();
                    msg.getData().putBoolean("msg",incognito);
                    handler.sendMessage(msg);
                    return;
                }

                try {
                        while (breedings.moveToNext()) {
                            // Columns 0 to 22 are passed positionally to the Breeding constructor,
                            // so getUnsent("ai_records") must return them in that order.
                            Breeding breeding=new Breeding(breedings.getString(0),breedings.getString(1),breedings.getString(2),breedings.getString(3),breedings.getString(4),breedings.getString(5),breedings.getString(6),breedings.getString(7),breedings.getString(8),breedings.getString(9),breedings.getString(10),breedings.getString(11),breedings.getString(12),breedings.getString(13),breedings.getString(14),breedings.getString(15),breedings.getString(16),breedings.getString(17),breedings.getString(18),breedings.getString(19),breedings.getString(20),breedings.getString(21),breedings.getString(22));
                            try {
                                List<NameValuePair> itemdata = new ArrayList<NameValuePair>(2);
                                itemdata.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                                    String cw= breeding.getCow_id();
                                itemdata.add(new BasicNameValuePair("cow_id", cw));
                                    itemdata.add(new BasicNameValuePair("option", "newAI"));
                                    String se= breeding.getSemen_id();
                                    String bucoe=breeding.getBull_code();
                                    String cobo=breeding.getBull_name();
                                    String vt=breeding.getVet();
                                    String ch=breeding.getCost();
                                    // The stored date is converted through db.onlineDate before
                                    // being sent as heat_date; the other uploads use the same
                                    // conversion for their "date" field.
                                    String hdt=db.onlineDate(breeding.getDate());
                                itemdata.add(new BasicNameValuePair("semen_id", se));
                                    itemdata.add(new BasicNameValuePair("bullcode", bucoe));
                                    itemdata.add(new BasicNameValuePair("bullname", cobo));
                                    itemdata.add(new BasicNameValuePair("vet", vt));
                                   itemdata.add(new BasicNameValuePair("cost", ch));
                                    itemdata.add(new BasicNameValuePair("heat_date", hdt));

                                // Same "none" rule as the semen upload: only a real id is sent as
                                // row_id.
                                if(!"none".equals(breeding.getId())) {
                                    String cwp = breeding.getId();
                                    itemdata.add(new BasicNameValuePair("row_id", cwp));

                                }

                                    C.print(itemdata);

                                    httpPost.setEntity(new UrlEncodedFormEntity(itemdata));
                                    httpclient.execute(httpPost);


                                }catch (Exception e) {
                                Log.e("BREEING_UPLOAdERR::",String.valueOf(e.getMessage()));
                                Message msg = new Message();
                                msg.getData().putBoolean("msg",incognito);
                                handler.sendMessage(msg);


                            }

                        }
                }catch(Exception e){
                    Log.e("COUGHT","dhajhsjdf");

                }
                // The cursor is closed after the loop, including after the outer catch has logged
                // a failure.
                breedings.close();
                httpclient.getConnectionManager().shutdown();

                Message msg = new Message();
                msg.getData().putBoolean("msg",incognito);
                handler.sendMessage(msg);

            }
        });

        thread.start();

    }


    /**
     * Posts unsent calving rows to "/dairy/maternity". The cursor loop has no outer try here, so
     * an exception thrown by the cursor itself ends the thread before the close, the shutdown and
     * the completion message.
     */
    public void uploadCalved(final boolean incognito){
        this.incognito=incognito;
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setMessage("Uploading...");
        if(!incognito)ringProgressDialog.show();
        if(incognito){
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");

        }

        Thread thread = new Thread(new Runnable() {
            public void run() {


                HttpClient httpclient = new DefaultHttpClient();
                String url="https://"+MainActivity.URL+".appspot.com/dairy/maternity";
                HttpPost httpPost = new HttpPost(url);
                Cursor breedings;

                try {
                    breedings=db.getUnsent("calving_records");

                }catch (Exception e){
                    return;
                }

                while (breedings.moveToNext()) {
                        // Eleven cursor columns are passed positionally into Calved.
                        Calved calved=new Calved(breedings.getString(0),breedings.getString(1),breedings.getString(2),breedings.getString(3),breedings.getString(4),breedings.getString(5),breedings.getString(6),breedings.getString(7),breedings.getString(8),breedings.getString(9),breedings.getString(10));
                        try {
                            List<NameValuePair> itemdata = new ArrayList<NameValuePair>(2);
                            itemdata.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                            String calfName = calved.getCalf_name();
                            itemdata.add(new BasicNameValuePair("calf_name", calfName));
                            itemdata.add(new BasicNameValuePair("cow_id",calved.getCow()));
                            itemdata.add(new BasicNameValuePair("insemination_id", calved.getInsemination_id()));
                            String wt = calved.getWeight();
                            String cc =calved.getCalf_code();
                            String cl = calved.getColor();
                            String sx = calved.getSex();
                            String hdt =db.onlineDate(calved.getDate());
                            String cbd=calved.getBreed();

                            itemdata.add(new BasicNameValuePair("weight", wt));
                            itemdata.add(new BasicNameValuePair("calf_code", cc));
                            itemdata.add(new BasicNameValuePair("color", cl));
                            itemdata.add(new BasicNameValuePair("sex", sx));
                            itemdata.add(new BasicNameValuePair("breed", cbd));
                            if(!"none".equals(calved.getId())) {
                                String cwp = calved.getId();
                                itemdata.add(new BasicNameValuePair("row_id", cwp));

                            }
                            // The date is added after the optional row_id; the order of form
                            // fields does not change the field names the server receives.
                            itemdata.add(new BasicNameValuePair("date",hdt));

                            C.print(itemdata);

                            httpPost.setEntity(new UrlEncodedFormEntity(itemdata));
                            httpclient.execute(httpPost);


                        } catch (Exception e) {
                            Log.e("BREEING_UPLOAdERR::", String.valueOf(e.getMessage()));
                            ringProgressDialog.dismiss();


                        }

                    }

                breedings.close();
                httpclient.getConnectionManager().shutdown();
                Message msg = new Message();

                msg.getData().putBoolean("msg",incognito);
                handler.sendMessage(msg);

            }
        });

        thread.start();

    }

    /**
     * Posts unsent abortion rows to "/dairy/abortions". The option field comes from each record.
     * The row id comes from getIdd rather than getId, with the same "none" rule.
     */
    public void uploadAbortion(final boolean incognito){
        this.incognito=incognito;
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setMessage("Uploading...");
        if(!incognito)ringProgressDialog.show();
        if(incognito){
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");

        }

        Thread thread = new Thread(new Runnable() {
            public void run() {


                HttpClient httpclient = new DefaultHttpClient();
                String url="https://"+MainActivity.URL+".appspot.com/dairy/abortions";
                HttpPost httpPost = new HttpPost(url);
                Cursor breedings;

                try {
                    breedings=db.getUnsent("abortion_records");

                }catch (Exception e){
                    return;
                }

                while (breedings.moveToNext()) {
                    // Nine cursor columns are passed positionally into Abortion.
                    Abortion abortion=new Abortion(breedings.getString(0),breedings.getString(1),breedings.getString(2),breedings.getString(3),breedings.getString(4),breedings.getString(5),breedings.getString(6),breedings.getString(7),breedings.getString(8));
                    try {
                        List<NameValuePair> itemdata = new ArrayList<NameValuePair>(2);
                        itemdata.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                        String insemination_id = abortion.getInsemination_id();
                        itemdata.add(new BasicNameValuePair("insemination_id", insemination_id));
                        itemdata.add(new BasicNameValuePair("option",abortion.getOption()));

                        String cause = abortion.getCause();
                        String cost =abortion.getCost();
                        String vet = abortion.getVet();
                        String hdt =db.onlineDate(abortion.getDate());


                        itemdata.add(new BasicNameValuePair("cause", cause));
                        itemdata.add(new BasicNameValuePair("cost", cost));
                        itemdata.add(new BasicNameValuePair("vet", vet));
                        itemdata.add(new BasicNameValuePair("date", hdt));
                        if(!"none".equals(abortion.getIdd())) {
                            String cwp = abortion.getIdd();
                            itemdata.add(new BasicNameValuePair("row_id", cwp));

                        }


                        C.print(itemdata);

                        httpPost.setEntity(new UrlEncodedFormEntity(itemdata));
                        httpclient.execute(httpPost);


                    } catch (Exception e) {
                        Log.e("BREEING_UPLOAdERR::", String.valueOf(e.getMessage()));
                        ringProgressDialog.dismiss();


                    }

                }

                breedings.close();
                httpclient.getConnectionManager().shutdown();
                Message msg = new Message();

                msg.getData().putBoolean("msg",incognito);
                handler.sendMessage(msg);

            }
        });

        thread.start();

    }

    /**
     * Posts unsent pregnancy diagnoses to "/dairy/pregnancy_diagnosis", sending the result, cost,
     * vet and converted date of each one.
     */
    public void uploadPDiag(final boolean incognito){
        this.incognito=incognito;
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setMessage("Uploading...");
        if(!incognito)ringProgressDialog.show();
        if(incognito){
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");

        }

        Thread thread = new Thread(new Runnable() {
            public void run() {


                HttpClient httpclient = new DefaultHttpClient();
                String url="https://"+MainActivity.URL+".appspot.com/dairy/pregnancy_diagnosis";
                HttpPost httpPost = new HttpPost(url);
                Cursor breedings;

                try {
                    breedings=db.getUnsent("pd_records");

                }catch (Exception e){
                    return;
                }

                while (breedings.moveToNext()) {
                    // Eight cursor columns are passed positionally into PDiagnostics.
                    PDiagnostics pDiagnostics=new PDiagnostics(breedings.getString(0),breedings.getString(1),breedings.getString(2),breedings.getString(3),breedings.getString(4),breedings.getString(5),breedings.getString(6),breedings.getString(7));
                    try {
                        List<NameValuePair> itemdata = new ArrayList<NameValuePair>(2);
                        itemdata.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                        String insemination_id = pDiagnostics.getInsemination_id();
                        itemdata.add(new BasicNameValuePair("insemination_id", insemination_id));
                        itemdata.add(new BasicNameValuePair("result",pDiagnostics.getResult()));

                        String cost = pDiagnostics.getCost();
                        String vet =pDiagnostics.getVet();
                        String hdt =db.onlineDate(pDiagnostics.getDate());


                        itemdata.add(new BasicNameValuePair("cost", cost));
                        itemdata.add(new BasicNameValuePair("vet", vet));
                        itemdata.add(new BasicNameValuePair("date", hdt));
                        if(!"none".equals(pDiagnostics.getIdd())) {
                            String cwp = pDiagnostics.getIdd();
                            itemdata.add(new BasicNameValuePair("row_id", cwp));

                        }


                        C.print(itemdata);

                        httpPost.setEntity(new UrlEncodedFormEntity(itemdata));
                        httpclient.execute(httpPost);


                    } catch (Exception e) {
                        Log.e("BREEING_UPLOAdERR::", String.valueOf(e.getMessage()));
                        ringProgressDialog.dismiss();


                    }

                }

                breedings.close();
                httpclient.getConnectionManager().shutdown();
                Message msg = new Message();

                msg.getData().putBoolean("msg",incognito);
                handler.sendMessage(msg);

            }
        });

        thread.start();

    }

    /**
     * Posts skipped inseminations to "/dairy/skipped_inseminations". Rows come as a list from
     * db.getSkippeds with status "unsent", so there is no cursor to close; the list is read on the
     * worker thread.
     */
    public void uploadSkipped(final boolean incognito){
        this.incognito=incognito;
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setMessage("Uploading...");
        if(!incognito)ringProgressDialog.show();
        if(incognito){
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");

        }

        Thread thread = new Thread(new Runnable() {
            public void run() {


                HttpClient httpclient = new DefaultHttpClient();
                String url="https://"+MainActivity.URL+".appspot.com/dairy/skipped_inseminations";
                HttpPost httpPost = new HttpPost(url);
                List<Skipped> skippeds = db.getSkippeds("status", "unsent");



                for(Skipped skipped:skippeds){
                    try {
                        List<NameValuePair> itemdata = new ArrayList<NameValuePair>(2);
                        itemdata.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));

                        String cow_id=skipped.getCow_id();
                        String remks =skipped.getRemarks();
                        String date =skipped.getDate();
                        String hdt =db.onlineDate(date);

                        itemdata.add(new BasicNameValuePair("cow_id", cow_id));
                        itemdata.add(new BasicNameValuePair("remarks", remks));
                        itemdata.add(new BasicNameValuePair("date",hdt));
                        // getRow_id plays the role getId plays in the other uploads: "none" means
                        // no row_id field is sent.
                        if (!"none".equals(skipped.getRow_id())) {
                            String cwp = skipped.getRow_id();
                            itemdata.add(new BasicNameValuePair("row_id", cwp));

                        }

                        C.print(itemdata);

                        httpPost.setEntity(new UrlEncodedFormEntity(itemdata));
                        httpclient.execute(httpPost);


                    } catch (Exception e) {
                        Log.e("BREEING_UPLOAdERR::", String.valueOf(e.getMessage()));
                        ringProgressDialog.dismiss();


                    }

                }

                httpclient.getConnectionManager().shutdown();
                Message msg = new Message();

                msg.getData().putBoolean("msg",incognito);
                handler.sendMessage(msg);

            }
        });

        thread.start();

    }

    /**
     * Posts unsent drying rows to "/dairy/drying", loaded as a list through db.getDryings with
     * status "unsent", keyed by insemination id with remarks and converted date.
     */
    public void uploadDring(final boolean incognito){
        this.incognito=incognito;
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setMessage("Uploading...");
        if(!incognito)ringProgressDialog.show();
        if(incognito){
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");

        }

        Thread thread = new Thread(new Runnable() {
            public void run() {


                HttpClient httpclient = new DefaultHttpClient();
                String url="https://"+MainActivity.URL+".appspot.com/dairy/drying";
                HttpPost httpPost = new HttpPost(url);
                List<Drying> dryings = db.getDryings("status", "unsent");



                for(Drying drying:dryings){
                    try {
                        List<NameValuePair> itemdata = new ArrayList<NameValuePair>(2);
                        itemdata.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));

                        String insemination_id=drying.getInsemination_id();
                        String remks =drying.getRemarks();
                        String date =drying.getDate();
                        String hdt =db.onlineDate(date);

                        itemdata.add(new BasicNameValuePair("insemination_id", insemination_id));
                        itemdata.add(new BasicNameValuePair("remarks", remks));
                        itemdata.add(new BasicNameValuePair("date",hdt));
                        if (!"none".equals(drying.getRow_id())) {
                            String cwp = drying.getRow_id();
                            itemdata.add(new BasicNameValuePair("row_id", cwp));

                        }

                        C.print(itemdata);

                        httpPost.setEntity(new UrlEncodedFormEntity(itemdata));
                        httpclient.execute(httpPost);


                    } catch (Exception e) {
                        Log.e("BREEING_UPLOAdERR::", String.valueOf(e.getMessage()));
                        ringProgressDialog.dismiss();


                    }

                }

                httpclient.getConnectionManager().shutdown();
                Message msg = new Message();

                msg.getData().putBoolean("msg",incognito);
                handler.sendMessage(msg);

            }
        });

        thread.start();

    }
    /**
     * A plain tap does something only during a selection, where it toggles the item. Outside
     * selection, a semen tap does nothing.
     */
    @Override
    public void onSemenClicked(Semen semen, int position) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{
            if (actionMode != null) {
                toggleSelection(semen,position);
            }
        }
    }

    /**
     * A long click starts the action mode if none is open and then toggles the item, so the first
     * long click selects one item and shows "1 Selected".
     */
    @Override
    public void onSemenLongClicked(Semen semen, int position) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
            toggleSelection(semen,position);
        }
    }

    /**
     * Unlike the other handlers, the repeat callbacks do not check loading before selecting.
     */
    @Override
    public void onRepeatLongClicked(Repeat repeat, int position) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleSelection(repeat,position);
    }

    /**
     * The interactor-based adapters report no position, so 0 is passed on to toggleSelection for
     * PD, abortion, drying and skipped items.
     */
    @Override
    public void onItemLongClicked(PDiagnostics pDiagnostics) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback);
            }
            toggleSelection(pDiagnostics,0);
        }
    }

    @Override
    public void onItemClicked(PDiagnostics pDiagnostics) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{if (actionMode != null) {
            toggleSelection(pDiagnostics,0);}
        }
    }

    @Override
    public void onItemLongClicked(Abortion abortion) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback);
            }
            toggleSelection(abortion,0);
        }
    }

    @Override
    public void onItemClicked(Abortion abortion) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{if (actionMode != null) {
            toggleSelection(abortion,0);}
        }
    }


    /**
     * Shows the placeholder when the reporting adapter says its list is empty and hides it
     * otherwise; the from argument is not read.
     */
    @Override
    public void emptyChecker(boolean isEmpty,int from) {
        placeholder.setVisibility(isEmpty?View.VISIBLE:View.GONE);
    }

    /**
     * During a selection, a tap toggles the item. Otherwise, a calf with a null or empty id shows
     * a toast, and a calf with an id opens CalvedDetail with its calf code under "code".
     */
    @Override
    public void onCalvedClicked(Calved calved, int position) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{
            if (actionMode != null) {
                toggleSelection(calved,position);
            }
            else{
                if(calved.getId()==null||calved.getId().isEmpty()){
                    Toast.makeText(this,"Upload this record first",Toast.LENGTH_SHORT).show();
                }else{
                    CalvedDetail calvedDetail=new CalvedDetail();
                    Bundle args=new Bundle();
                    args.putString("code",calved.getCalf_code());
                    calvedDetail.setArguments(args);
                    calvedDetail.show(getSupportFragmentManager(),"calf_detail");
                }
            }
        }
    }

    @Override
    public void onRepeatClicked(Repeat repeat, int position) {
        if (actionMode != null) {
            toggleSelection(repeat,position);
        }
    }

    /**
     * While the calved adapter is in post mode, its items cannot be selected and a toast says so.
     * setPost(false) from the calved menu entry restores selection.
     */
    @Override
    public void onCalvedLongClicked(Calved calved, int position) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{
            if(calved_adapter.isPost()){
                Toast.makeText(this,"Not selectable",Toast.LENGTH_SHORT).show();
            }else{
                if (actionMode == null) {
                    actionMode = startSupportActionMode(actionModeCallback);
                }
                toggleSelection(calved,position);
            }

        }


    }



    /**
     * Same rule as calved taps: records without an id cannot be opened. BreedDetail receives the
     * name and the date converted by MDate.getDBdate.
     */
    @Override
    public void onBreedingClicked(Breeding breeding, int position) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{

            if (actionMode != null) {
                toggleSelection(breeding,position);
            }else{
                if(breeding.getId()==null||breeding.getId().isEmpty()){
                    Toast.makeText(this,"This record must be uploaded first",Toast.LENGTH_SHORT).show();
                }else{
                    BreedDetail breedDetail=new BreedDetail();
                    Bundle args=new Bundle();
                    args.putString("name",breeding.getName());
                    args.putString("date",new MDate(breeding.getDate()).getDBdate());
                    breedDetail.setArguments(args);
                    breedDetail.show(getSupportFragmentManager(),"bretail");
                }
            }

        }
    }

    @Override
    public void onBreedingLongClicked(Breeding breeding, int position) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback);
            }
            toggleSelection(breeding,position);
        }

    }

    /**
     * The drying and skipped AI handlers follow the same pattern as PD and abortion: both are
     * gated on loading, a tap toggles only during a selection, and a long click starts a selection
     * if needed.
     */
    @Override
    public void onItemClicked(Drying drying) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{if (actionMode != null) {
            toggleSelection(drying,0);
        }
        }
    }

    @Override
    public void onItemLongClicked(Drying drying) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback);
            }
            toggleSelection(drying,0);
        }
    }

    @Override
    public void onItemClicked(Skipped skipped) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{if (actionMode != null) {
            toggleSelection(skipped,0);}
        }
    }

    @Override
    public void onItemLongClicked(Skipped skipped) {
        if(loading){
            Toast.makeText(this,"Please wait until loading is done",Toast.LENGTH_LONG).show();
        }else{
            if (actionMode == null) {
                actionMode = startSupportActionMode(actionModeCallback);
            }
            toggleSelection(skipped,0);
        }
    }

    /**
     * Routes the item to the adapter that matches its runtime type and reads that adapter's
     * selection size. An object of any other type leaves count at 0 and ends the action mode.
     */
    public void toggleSelection(Object ob,int position) {
        int count=0;

        if(ob instanceof Breeding){
            adapter.toggleSelection((Breeding)ob, position);
             count  = adapter.getSelection().size();
        }else if(ob instanceof Calved){
            calved_adapter.toggleSelection((Calved)ob,position);
            count=calved_adapter.getSelection().size();
        }
        else if(ob instanceof Repeat){
            repeats_adapter.toggleSelection((Repeat)ob,position);
            count=repeats_adapter.getSelection().size();
        } else if(ob instanceof Semen){
            semenAdapter.toggleSelection((Semen)ob,position);
            count=semenAdapter.getSelection().size();
        }else if(ob instanceof Abortion){
            abortionAdapter.toggleSelection((Abortion)ob,position);
            count=abortionAdapter.getSelection().size();
        }else if(ob instanceof PDiagnostics){
            pDiagAdapter.toggleSelection((PDiagnostics)ob,position);
            count=pDiagAdapter.getSelection().size();
        }else if(ob instanceof Drying){
            dryingAdapter.toggleSelection((Drying)ob,position);
            count=dryingAdapter.getSelection().size();
        }else if(ob instanceof Skipped){
            skippedAdapter.toggleSelection((Skipped)ob,position);
            count=skippedAdapter.getSelection().size();
        }



        // Removing the last selected item ends the action mode. Otherwise the title shows the
        // count, for example "3 Selected", and invalidate asks the mode to refresh its menu.
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + " Selected");
            actionMode.invalidate();
        }
    }


    /**
     * Drives the contextual bar shown while items are selected. Every action reads the selection
     * from whichever adapter is attached to the recycler when the action is tapped.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @SuppressWarnings("unused")
        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selection_menu, menu);
            // The three selection icons are drawn in black at size 20 through Utils.INSTANCE.icon,
            // replacing the resource icons.
            IconicsDrawable deleteIcon=Utils.INSTANCE.icon(BreedingActivity.this, MaterialDesignIconic.Icon.gmi_delete, 20,Color.BLACK);
            IconicsDrawable selectAllIcon=Utils.INSTANCE.icon(BreedingActivity.this, MaterialDesignIconic.Icon.gmi_select_all, 20,Color.BLACK);
            IconicsDrawable editIcon=Utils.INSTANCE.icon(BreedingActivity.this, MaterialDesignIconic.Icon.gmi_edit, 20,Color.BLACK);
            menu.findItem(R.id.delete).setIcon(deleteIcon);
            menu.findItem(R.id.select_all).setIcon(selectAllIcon);
            menu.findItem(R.id.edit).setIcon(editIcon);
            // The floating menu shrinks to nothing over 500 ms while the mode is open;
            // onDestroyActionMode grows it back.
            fab_menu.animate().scaleX(0).scaleY(0).setDuration(500);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needed no change when the mode is invalidated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.edit:
                    // The one-at-a-time check covers only the AI records, calved and semen
                    // adapters. The other lists go straight to building the intent from the first
                    // selected item.
                    if(adapter.getSelection().size()>1){
                        Toast.makeText(getBaseContext(),"Can only edit one record at a time",Toast.LENGTH_SHORT).show();
                        return false;

                    }
                    if(calved_adapter.getSelection().size()>1){
                        Toast.makeText(getBaseContext(),"Can only edit one record at a time",Toast.LENGTH_SHORT).show();
                        return false;

                    }
                    if(semenAdapter.getSelection().size()>1){
                        Toast.makeText(getBaseContext(),"Can only edit one record at a time",Toast.LENGTH_SHORT).show();
                        return false;
                    }



                    // AddActivity gets "msg" naming the form, plus "name" and "date" extras that
                    // identify the record to edit.
                    Intent in=new Intent(getBaseContext(),AddActivity.class);

                    if(recycler.getAdapter().equals(adapter)){
                        in.putExtra("msg","breeding");
                        in.putExtra("name",adapter.getSelection().get(0).getName());
                        in.putExtra("date",adapter.getSelection().get(0).getDate());
                    }
                    else if(recycler.getAdapter().equals(calved_adapter)){
                        in.putExtra("msg","calved");
                        in.putExtra("name",calved_adapter.getSelection().get(0).getCow());
                        in.putExtra("date",calved_adapter.getSelection().get(0).getDate());
                    }
                    else if(recycler.getAdapter().equals(repeats_adapter)){
                        Toast.makeText(getBaseContext(),"This is not editable",Toast.LENGTH_SHORT).show();

                    }else if(recycler.getAdapter().equals(semenAdapter)){
                        in.putExtra("msg","semen catalog");
                        in.putExtra("name",semenAdapter.getSelection().get(0).getBull_name());
                        // For semen, the "date" extra carries the bull code, since semen records
                        // are keyed by bull code.
                        in.putExtra("date",semenAdapter.getSelection().get(0).getBull_code());
                    }else if(recycler.getAdapter().equals(abortionAdapter)){
                        in.putExtra("msg","abortion");
                        in.putExtra("name",abortionAdapter.getSelection().get(0).getInsemination_id());
                        in.putExtra("date",abortionAdapter.getSelection().get(0).getDate());
                    }else if(recycler.getAdapter().equals(pDiagAdapter)){
                        in.putExtra("msg","pregnancy diagnostic");
                        in.putExtra("name",pDiagAdapter.getSelection().get(0).getInsemination_id());
                        in.putExtra("date",pDiagAdapter.getSelection().get(0).getDate());
                    }else if(recycler.getAdapter().equals(dryingAdapter)){
                        in.putExtra("msg","drying");
                        in.putExtra("name",dryingAdapter.getSelection().get(0).getInsemination_id());
                        in.putExtra("date",dryingAdapter.getSelection().get(0).getDate());
                    }else if(recycler.getAdapter().equals(skippedAdapter)){
                        in.putExtra("msg","skipped AI");
                        in.putExtra("name",skippedAdapter.getSelection().get(0).getCow_id());
                        in.putExtra("date",skippedAdapter.getSelection().get(0).getDate());
                    }

                    // The mode is ended after the extras are read. Ending it clears the selection
                    // through onDestroyActionMode, which would empty the lists the extras come
                    // from.
                    mode.finish();
                    startActivity(in);
                    return false;

                // Each list maps to its code for confirm; the selection size goes into the dialog
                // title. The mode stays open until the user confirms.
                case R.id.delete:
                    if(recycler.getAdapter().equals(adapter)){
                        confirm(adapter.getSelection().size(),0);
                    }
                    else if(recycler.getAdapter().equals(calved_adapter)){
                        confirm(calved_adapter.getSelection().size(),1);
                    }
                    else if(recycler.getAdapter().equals(repeats_adapter)){
                        confirm(repeats_adapter.getSelection().size(),2);
                    }
                    else if(recycler.getAdapter().equals(semenAdapter)){
                        confirm(semenAdapter.getSelection().size(),3);
                    }else if(recycler.getAdapter().equals(abortionAdapter)){
                        confirm(abortionAdapter.getSelection().size(),4);
                    }else if(recycler.getAdapter().equals(pDiagAdapter)){
                        confirm(pDiagAdapter.getSelection().size(),5);
                    }else if(recycler.getAdapter().equals(dryingAdapter)){
                        confirm(dryingAdapter.getSelection().size(),6);
                    }else if(recycler.getAdapter().equals(skippedAdapter)){
                        confirm(skippedAdapter.getSelection().size(),7);
                    }

                    return true;
                // Select-all works as a toggle. When everything is already selected, it clears the
                // selection and ends the mode; otherwise it selects all and updates the count in
                // the title.
                case R.id.select_all:
                    if(recycler.getAdapter().equals(adapter)){
                        if(adapter.allSelected()){
                            adapter.clearSelection();
                            mode.finish();
                        }else{
                            adapter.selectAll();
                            final int count=adapter.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }
                    else if(recycler.getAdapter().equals(calved_adapter)){
                        if(calved_adapter.allSelected()){
                            calved_adapter.clearSelection();
                            mode.finish();
                        }else{
                            calved_adapter.selectAll();
                            final int count=calved_adapter.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }
                    else if(recycler.getAdapter().equals(repeats_adapter)){
                        if(repeats_adapter.allSelected()){
                            repeats_adapter.clearSelection();
                            mode.finish();
                        }else{
                            repeats_adapter.selectAll();
                            final int count=repeats_adapter.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }
                    else if(recycler.getAdapter().equals(semenAdapter)){
                        if(semenAdapter.allSelected()){
                            semenAdapter.clearSelection();
                            mode.finish();
                        }else{
                            semenAdapter.selectAll();
                            final int count=semenAdapter.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }else if(recycler.getAdapter().equals(abortionAdapter)){
                        if(abortionAdapter.allSelected()){
                            abortionAdapter.clearSelection();
                            mode.finish();
                        }else{
                            abortionAdapter.selectAll();
                            final int count=abortionAdapter.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }else if(recycler.getAdapter().equals(pDiagAdapter)){
                        if(pDiagAdapter.allSelected()){
                            pDiagAdapter.clearSelection();
                            mode.finish();
                        }else{
                            pDiagAdapter.selectAll();
                            final int count=pDiagAdapter.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }else if(recycler.getAdapter().equals(dryingAdapter)){
                        if(dryingAdapter.allSelected()){
                            dryingAdapter.clearSelection();
                            mode.finish();
                        }else{
                            dryingAdapter.selectAll();
                            final int count=dryingAdapter.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }else if(recycler.getAdapter().equals(skippedAdapter)){
                        if(skippedAdapter.allSelected()){
                            skippedAdapter.clearSelection();
                            mode.finish();
                        }else{
                            skippedAdapter.selectAll();
                            final int count=skippedAdapter.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Restores the floating menu, clears the selection of the attached adapter only, and nulls
         * actionMode so the next long click starts a new mode. If the user switched lists during a
         * selection, the earlier adapter keeps its selection.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            fab_menu.animate().scaleX(1).scaleY(1).setDuration(500);
            if(recycler.getAdapter().equals(adapter)){
                adapter.clearSelection();
            }
            else if(recycler.getAdapter().equals(calved_adapter)){
                calved_adapter.clearSelection();
            }
            else if(recycler.getAdapter().equals(repeats_adapter)){
                repeats_adapter.clearSelection();
            }
            else if(recycler.getAdapter().equals(semenAdapter)){
                semenAdapter.clearSelection();
            }else if(recycler.getAdapter().equals(abortionAdapter)){
                abortionAdapter.clearSelection();
            }else if(recycler.getAdapter().equals(pDiagAdapter)){
                pDiagAdapter.clearSelection();
            }else if(recycler.getAdapter().equals(dryingAdapter)){
                dryingAdapter.clearSelection();
            }else if(recycler.getAdapter().equals(skippedAdapter)){
                skippedAdapter.clearSelection();
            }
            actionMode = null;

        }
    }
}
