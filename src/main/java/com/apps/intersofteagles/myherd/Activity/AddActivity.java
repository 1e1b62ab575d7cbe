/*
 * Hosts a single add or edit form, picked from the "msg" extra and placed in the add_frame
 * container. onCreate reads the extras, builds one argument Bundle, and findFragment chooses the
 * fragment by the lower-cased type, adds a few type-specific flags to that same Bundle and
 * attaches it. A fragment closes the activity through onTaskFinished. While the activity is
 * resumed, a connectivity broadcast receiver keeps the connected flag current and shows a toast
 * when the device goes offline.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.apps.intersofteagles.myherd.Commoners.FragmentInteraction;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.AddAbortion;
import com.apps.intersofteagles.myherd.Fragment.AddCFeeding;
import com.apps.intersofteagles.myherd.Fragment.AddCalendar;
import com.apps.intersofteagles.myherd.Fragment.AddDailyFeeding;
import com.apps.intersofteagles.myherd.Fragment.AddFeedingProgram;
import com.apps.intersofteagles.myherd.Fragment.AddFuel;
import com.apps.intersofteagles.myherd.Fragment.AddMilk;
import com.apps.intersofteagles.myherd.Fragment.AddMilkConsumption;
import com.apps.intersofteagles.myherd.Fragment.AddPDiag;
import com.apps.intersofteagles.myherd.Fragment.AddPMRecord;
import com.apps.intersofteagles.myherd.Fragment.AddWRecording;
import com.apps.intersofteagles.myherd.Fragment.AddWTarget;
import com.apps.intersofteagles.myherd.Fragment.Add_Farm;
import com.apps.intersofteagles.myherd.Fragment.Add_advance;
import com.apps.intersofteagles.myherd.Fragment.Add_breeding;
import com.apps.intersofteagles.myherd.Fragment.Add_calved;
import com.apps.intersofteagles.myherd.Fragment.Add_client;
import com.apps.intersofteagles.myherd.Fragment.Add_consump;
import com.apps.intersofteagles.myherd.Fragment.Add_cow;
import com.apps.intersofteagles.myherd.Fragment.Add_cow_sale;
import com.apps.intersofteagles.myherd.Fragment.Add_death;
import com.apps.intersofteagles.myherd.Fragment.Add_deworm;
import com.apps.intersofteagles.myherd.Fragment.Add_disease;
import com.apps.intersofteagles.myherd.Fragment.Add_drying;
import com.apps.intersofteagles.myherd.Fragment.Add_milk_payment;
import com.apps.intersofteagles.myherd.Fragment.Add_milksale;
import com.apps.intersofteagles.myherd.Fragment.Add_order;
import com.apps.intersofteagles.myherd.Fragment.Add_semen;
import com.apps.intersofteagles.myherd.Fragment.Add_skipped;
import com.apps.intersofteagles.myherd.Fragment.Add_staff;
import com.apps.intersofteagles.myherd.Fragment.Add_stock;
import com.apps.intersofteagles.myherd.Fragment.Add_treatment;
import com.apps.intersofteagles.myherd.Fragment.Add_vaccination;
import com.apps.intersofteagles.myherd.Fragment.Addincome;
import com.apps.intersofteagles.myherd.Fragment.Expenses_add;
import com.apps.intersofteagles.myherd.Fragment.FeedBackAdd;
import com.apps.intersofteagles.myherd.R;

public class AddActivity extends AppCompatActivity implements FragmentInteraction {
    Toolbar toolbar;
    Bundle args;
    String name;
    String date;
    DbHandler db;
    /**
     * Read from the "bool" extra (false when absent) and passed on to the form unchanged.
     */
    public boolean bool;
    public static final String COW = "cow";
    public static final String CLIENT = "client";
    public static final String STAFF = "staff";
    public static final String BREEDING = "breeding";
    public static final String STOCK = "stock";
    /**
     * Written only by networkStateReceiver; it holds the state from the last broadcast received
     * while resumed.
     */
    public boolean connected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestFeature must come before any content is added, so this block sits ahead of
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);

            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Explode());
        }
        // Keeps the soft keyboard closed when the form first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        db = new DbHandler(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String type = getIntent().getStringExtra("msg");
        name=getIntent().getStringExtra("name");
        date = getIntent().getStringExtra("date");
        bool = getIntent().getBooleanExtra("bool",false);
        getSupportActionBar().setTitle(type);
        // A non-null name marks edit mode, and the title becomes "Edit " plus the type.
        if(name!=null){
            getSupportActionBar().setTitle("Edit "+type);
        }
        else{
            // In add mode, empty strings replace the missing name and date so the form receives
            // strings, not nulls.
            name="";
            date="";
        }
        Bundle extras = getIntent().getExtras();
       // A fresh Bundle holding every intent extra plus the normalised name, date and bool;
       // findFragment adds to it later, so it must exist before that call.
       args = new Bundle();
       args.putAll(extras);
       args.putString("name",name);
       args.putString("date",date);
       args.putBoolean("bool",bool);
       FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
       Fragment frag = findFragment(type);
       transaction.replace(R.id.add_frame,frag);
       transaction.commit();


    }
    /**
     * Called by the hosted form when its work is done; finishing returns to the screen that
     * launched this one.
     */
    @Override
    public void onTaskFinished() {
        finish();
    }
    /**
     * Matching is on the lower-cased type, so "Milk Sale" and "milk sale" pick the same form.
     * Because the default branch also assigns a fragment, a non-null type always yields a fragment
     * with the shared args attached.
     */
    public Fragment findFragment(String type){
        Fragment frag=null;

        switch(type.toLowerCase()){
            case "cow":frag = new Add_cow();
                break;
            case "milk record":frag= new AddMilk();
                break;
            case "client":frag = new Add_client();
                break;
            // Milk sale and milk consumption share one form, told apart by the "type" flag: true
            // for a sale, false for consumption.
            case "milk sale":
                frag = new Add_milksale();
                args.putBoolean("type",true);
                break;
            case "milk payment":frag = new Add_milk_payment();
                break;
            case "milk consumption":frag = new Add_milksale();
                args.putBoolean("type",false);
                break;
            case "staff":frag = new Add_staff();
                break;
            case "advance":frag = new Add_advance();
                break;
            case "death":frag = new Add_death();
                break;
            case "breeding":frag = new Add_breeding();
                break;
            case "drying":frag = new Add_drying();
                break;
            case "skipped ai": frag = new Add_skipped();
                break;
            case "treatment":frag = new Add_treatment();
                break;
            case "diseases": frag = new Add_disease();
                break;
            case "deworm": frag = new Add_deworm();
                break;
            case "vaccines": frag = new Add_vaccination();
                break;
            case "calved": frag = new Add_calved();
                break;
            case "cow sale": frag = new Add_cow_sale();
                break;
            case "stock": frag = new Add_stock();
                break;
            case "orders":frag = new Add_order();
                break;
            case "consumption": frag = new Add_consump();
                break;
            case "semen catalog":frag = new Add_semen();
                    break;
            case "farm":
                        frag = new Add_Farm();
                    break;
            case "pregnancy diagnostic":frag = new AddPDiag();
                break;

            case "abortion": frag = new AddAbortion();
                break;
            case "weight target": frag = new AddWTarget();
                break;
            case "weight record": frag = new AddWRecording();
                break;
            case "post mortem": frag = new AddPMRecord();
                break;
            case "calf feeding": frag = new AddCFeeding();
                break;
            case "calf feeding: milk": frag = new AddMilkConsumption();
                break;
            case "fuel record" :frag = new AddFuel();
                break;
            case "other income" : frag = new Addincome();
                break;
            case "event": frag = new AddCalendar();
                break;
            case "expense": frag = new Expenses_add();
                break;
            case "program":frag = new AddFeedingProgram();
                break;
            // For feeding, name is passed as "cat" and the title is replaced, which also overrides
            // an "Edit ..." title set in onCreate.
            case "feeding":
                args.putString("cat",name);
                frag = new AddDailyFeeding();
                getSupportActionBar().setTitle("Add Daily Feeding");
                break;

            // Any type not listed, including an empty one, opens the chat form with "chat" set and
            // the title "Chat".
            default:
                args.putBoolean("chat",true);
                frag = new FeedBackAdd();
                getSupportActionBar().setTitle("Chat");
                break;
        }
        // The fragment gets the same Bundle object, including the flags added in the switch above.
        frag.setArguments(args);
        return frag;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes this activity instead of navigating to a declared parent, and returning true
        // consumes the click.
        if(id==android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onResume() {
        super.onResume();
        try{
            // Registered in onResume and removed in onPause, so offline toasts appear only while
            // the form is in front; any exception here is ignored.
            registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }catch(Exception ex){
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, and the empty catch absorbs it.
            unregisterReceiver(networkStateReceiver);
        }catch(Exception ex){
        }
    }

    private BroadcastReceiver networkStateReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network counts as disconnected; otherwise the network's own
            // isConnected result is used.
            connected = activeNetwork == null ? false :
                    activeNetwork.isConnected();
            // Only the loss of a connection is announced; regaining one just updates connected
            // silently.
            if (!connected) {
                //when offline
                Toast.makeText(AddActivity.this,"You are not connected", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
