/*
 * Shows one herd's health records in four tabs (treatments, diseases, deworming, vaccinations).
 * The user can add, select, edit, delete and date-filter records, and unsent rows are pushed to a
 * server. Tab position is the shared key: the pager item, curPage and the tables array all use the
 * order 0 treatment, 1 disease, 2 deworm, 3 vaccine, and every dispatch picks its fragment by that
 * index. Long clicks open a contextual action mode; the callback and toggleSelection keep
 * selection_count and its title in step, and closing the mode clears the visible fragment's
 * selection. Uploads read unsent rows on a worker thread, post one form per row, then message
 * handler on the main thread to hide progress and refresh the tab whose table was sent.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Adapters.Deworm_adapter;
import com.apps.intersofteagles.myherd.Adapters.Disease_adapter;
import com.apps.intersofteagles.myherd.Adapters.HealthPagerAdapter;
import com.apps.intersofteagles.myherd.Adapters.Treat_adapter;
import com.apps.intersofteagles.myherd.Adapters.Vaccination_adapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MonroeActivity;
import com.apps.intersofteagles.myherd.Commoners.Reveal;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Dialogs.DiseaseDetail;
import com.apps.intersofteagles.myherd.Dialogs.TreatDetail;
import com.apps.intersofteagles.myherd.Fragment.Health_deworming;
import com.apps.intersofteagles.myherd.Fragment.Health_disease;
import com.apps.intersofteagles.myherd.Fragment.Health_treatments;
import com.apps.intersofteagles.myherd.Fragment.Health_vaccination;
import com.apps.intersofteagles.myherd.POJOs.Deworm;
import com.apps.intersofteagles.myherd.POJOs.Disease;
import com.apps.intersofteagles.myherd.POJOs.Treatment;
import com.apps.intersofteagles.myherd.POJOs.Vaccination;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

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
 * The four adapters call back into this activity, so selection and detail handling for every tab
 * lives in one place; the search view also reports its text here.
 */
public class HealthActivity extends MonroeActivity implements
        Treat_adapter.ClickListener, Deworm_adapter.ClickListener,Vaccination_adapter.ClickListener,Disease_adapter.ClickListener
              ,SearchView.OnQueryTextListener{
    /**
     * Indexed by pager position, so tables[viewPager.getCurrentItem()] names the visible tab's
     * table; for example tab 2 (Deworm) gives "deworming_records". Its order must match the
     * addFragment order in onCreate.
     */
    private  String[] tables={"treatment_records","disease_records","deworming_records","vaccination_records"};
    DbHandler db;
    HealthPagerAdapter adapter;
    ActionMode actionMode;
    /**
     * True while a silent upload from onResume runs, with the inline progress bar and subtitle;
     * false for an upload the user started, which shows a dialog. It is static, so it is shared by
     * every instance of this activity, and the sync menu item also resets it to false.
     */
    public static boolean incognito;
    View progressNode;
    FloatingActionButton fab;
    ProgressDialog ringProgressDialog;
    /**
     * Tells the single shared date picker which field to fill: 0 writes to from, 1 writes to to.
     * Each field's click handler sets it just before showing picker2.
     */
    private int index = 0;
    /**
     * Tab index last chosen through the tab listener, starting at 0 to match the first tab.
     * Selection, deletion and the action mode callback read it to choose a fragment.
     */
    private int curPage = 0;
    DatePickerDialog picker2;
    Health_deworming deworming;
    Health_vaccination vaccination;
    Health_treatments treatments;
    Health_disease diseases;
    Toolbar toolbar;
    /**
     * One callback instance is reused for every action mode that a long click starts.
     */
    ActionModeCallback actionModeCallback = new ActionModeCallback();
    View retrieveCard;
    LinearLayout retrieveLinear;
    TextView from, to;
    ImageButton retrieve;
    ViewPager viewPager;
    TabLayout tabLayout;
    View view;
    /**
     * The picker reports months from 0, so one is added before building a day/month/year string;
     * day 5 with monthOfYear 0 becomes "5/1/" plus the year, and DbHandler.smartDate then formats
     * it for display.
     */
    com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener dateSetListener2 = new
            com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                    int month = monthOfYear + 1;
                    // index decides the target field: 1 fills to, and any other value fills from.
                    if (index == 1) to.setText(DbHandler.smartDate(dayOfMonth + "/" + month + "/" + year));
                    else from.setText(DbHandler.smartDate(dayOfMonth + "/" + month + "/" + year));
                }
            };
    /**
     * On every tab change the listener moves the pager, records curPage, clears the selection in
     * all four fragments and ends any action mode, so a selection never carries over to another
     * tab.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            viewPager.setCurrentItem(tab.getPosition());
            curPage = tab.getPosition();
            // Each clear sits in its own try, so a failure in one fragment does not stop the
            // others from being cleared.
            try {
                deworming.cleaSelection();
            }catch (Exception f){}
            try {
                vaccination.cleaSelection();
            }catch (Exception f){}
            try {
                treatments.cleaSelection();
            }catch (Exception f){}
            try {
                diseases.cleaSelection();
            }catch (Exception e){}
            // Finishing the mode runs onDestroyActionMode, which clears the selection on the new
            // curPage again and sets actionMode back to null.
            if (actionMode != null){
                actionMode.finish();
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so the transition setup comes
        // before super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setExitTransition(new Fade());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health);
        // This handler is used both on the main thread and on the upload worker thread.
        db=new DbHandler(this);
        toolbar = (Toolbar) findViewById(R.id.health_toolbar);
        toolbar.setTitle("Cow health");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tabLayout=(TabLayout) findViewById(R.id.health_tablayout);
        progressNode = findViewById(R.id.progressNode);
        // The fragments are created once and kept in fields so the activity can call them
        // directly. The order of the addFragment calls fixes the tab indices that curPage, tables
        // and every index branch rely on.
        deworming = new Health_deworming();
        vaccination = new Health_vaccination();
        treatments=new Health_treatments();
        diseases=new Health_disease();
        adapter = new HealthPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(treatments, "Treatment");
        adapter.addFragment(diseases, "Diseases");
        adapter.addFragment(deworming, "Deworm");
        adapter.addFragment(vaccination, "Vaccines");
        viewPager = (ViewPager) findViewById(R.id.health_viewpager);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // This listener both moves the pager and clears selections, so it replaces any plain
        // tab-to-page syncing.
        tabLayout.setOnTabSelectedListener(tabSelectedListener);
        fab = (FloatingActionButton) findViewById(R.id.health_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // The page title tells AddActivity what kind of record to add; on tab 2 it sends
               // "Deworm".
               add(adapter.getPageTitle(viewPager.getCurrentItem()).toString());
            }
        });
        retrieveCard = findViewById(R.id.retrievelayout);
        retrieveLinear = (LinearLayout) findViewById(R.id.retrieveLinear);
        from = (TextView) findViewById(R.id.from);
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index is set before the picker opens so onDateSet writes the result into from.
                index = 0;
                picker2.show(getSupportFragmentManager(), "Pick a filter dateks");
            }
        });
        to = (TextView) findViewById(R.id.to);
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same picker, but index 1 routes the picked date into to.
                index = 1;
                picker2.show(getSupportFragmentManager(), "Pick a filter dates");
            }
        });
        retrieve = (ImageButton) findViewById(R.id.retrieve);
        retrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must hold at least 9 characters before filtering; otherwise a toast
                // asks for both dates. Pages 0, 2 and 3 are matched explicitly, and any other page
                // (in practice page 1) falls to diseases. Both texts go through
                // DbHandler.retrieveDate before they reach the fragment.
                if (to.getText().length() >= 9 && from.getText().length() >= 9) {
                    if (viewPager.getCurrentItem()==0)treatments.retrieve(DbHandler.retrieveDate(from.getText().toString()), DbHandler.retrieveDate(to.getText().toString()));
                    else if(viewPager.getCurrentItem()==2)deworming.retrieve(DbHandler.retrieveDate(from.getText().toString()), DbHandler.retrieveDate(to.getText().toString()));
                    else if(viewPager.getCurrentItem()==3)vaccination.retrieve(DbHandler.retrieveDate(from.getText().toString()), DbHandler.retrieveDate(to.getText().toString()));
                    else diseases.retrieve(DbHandler.retrieveDate(from.getText().toString()), DbHandler.retrieveDate(to.getText().toString()));
                } else {
                    Toast.makeText(getBaseContext(), "Choose both dates", Toast.LENGTH_SHORT).show();
                }

            }
        });
        // The picker opens on today's date. Calendar.MONTH counts from 0, as the picker expects,
        // and onDateSet adds the 1 back.
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        picker2 = DatePickerDialog.newInstance(dateSetListener2, year, month, day);
        // Shown on every creation, as a hint that tapping a record opens more details.
        Toast.makeText(this,"Tap for more details",Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onBackPressed() {
        // Back first closes the filter card if it is showing; only when the card is hidden does it
        // leave the activity.
        if(retrieveCard.getVisibility()==View.VISIBLE)Reveal.animateChildrenOut(retrieveLinear,retrieveCard);
        else super.onBackPressed();
    }
    /**
     * Opens the add screen for the given record type, with a scene transition on Lollipop and
     * later and a plain start before that.
     */
    public void add(String type){
          Intent intent=new Intent(getBaseContext(),AddActivity.class);
          intent.putExtra("msg",type);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            startActivity(intent,
                    ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        } else {
            startActivity(intent);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_health, menu);
        MenuItem menuItem = menu.findItem(R.id.syncing);
        // The refresh icon is drawn at runtime, in white at size 25, and replaces the menu's
        // static icon.
        menuItem.setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_refresh, 25, Color.WHITE));
        MenuItem searchItem = menu.findItem(R.id.hea_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Search text is always sent to the diseases fragment, whichever tab is showing.
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint("Search disease...");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The user-started upload is not silent, so it shows the blocking progress dialog.
        if (id == R.id.upload) {
            upload(tables[viewPager.getCurrentItem()],false);
        }
        else if (id == R.id.syncing) {
            // Sync clears the silent flag and refreshes only the visible tab; page 1 falls to the
            // diseases branch.
            int ti=viewPager.getCurrentItem();
            incognito=false;
            if (ti==0)treatments.refresh();
            else if (ti==2)deworming.refresh();
            else if (ti==3)vaccination.refresh();
            else diseases.refresh();
        }
        else if (id == R.id.retrieve) {
            // The card goes from GONE to INVISIBLE first. An INVISIBLE view is still laid out, so
            // the card has a size when the reveal runs 100 ms later. If the card is already open,
            // the same item animates it closed.
            if (retrieveCard.getVisibility()==View.GONE){
                retrieveCard.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Reveal.enterReveal(retrieveCard,retrieveLinear);
                    }
                },100);
            }else Reveal.animateChildrenOut(retrieveLinear,retrieveCard);
        }
        // The result of the base class is returned, so items not handled here, such as home/up,
        // still reach it.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Uploads every unsent row of one table on a background thread. The table name picks the
     * endpoint, the cursor columns and the form fields. A failing row is logged or ignored, and
     * the loop moves on to the next row. When the loop ends, a Message carrying the silent flag
     * and the table name goes to handler, which updates the UI on the main thread.
     */
    public void upload(final String table,final boolean incognito){
        // Written before the thread starts; the flag is also passed into the Message, so handler
        // uses the value given to this call.
        HealthActivity.incognito=incognito;
        if (!incognito) {
            // A non-silent upload shows a cancelable dialog that handler later dismisses.
            ringProgressDialog = new ProgressDialog(this);
            ringProgressDialog.setCancelable(true);
            ringProgressDialog.setMessage("Uploading");
            ringProgressDialog.show();
        }
        if(incognito){
            // A silent upload shows only the inline progress node and a subtitle, both cleared by
            // handler.
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");
        }
        new Thread(new Runnable() {
            public void run() {
                Cursor cursor=null;
                try {
                    // The rows are read by column position below, so the column order that
                    // getUnsent returns is what those indexes depend on.
                    cursor = db.getUnsent(table);
                }catch (Exception e){}
                while (cursor.moveToNext()) {
                    try {
                        String name,diagnosis=null,treatment=null,vet=null,cost=null,drug=null,vet_cost=null;
                        String date1 = null,row_id=null,disease_id=null,id=null;
                        // A new client is made for every row, and its connection manager is shut
                        // down in the finally block below.
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpPost httpPost = null;
                        Vaccination vaccination=null;
                        Deworm deworm=null;
                        Disease disease2=null;
                        // The endpoint path depends on the table; the host is built from
                        // MainActivity.URL.
                        if (table.equals("treatment_records"))httpPost=new HttpPost("https://www." + MainActivity.URL + ".appspot.com/dairy/treatments");
                        else if (table.equals("vaccination_records"))httpPost=new HttpPost("https://www."+MainActivity.URL+".appspot.com/dairy/vaccination");
                        else if (table.equals("deworming_records"))httpPost=new HttpPost("https://www."+MainActivity.URL+".appspot.com/dairy/deworming");
                        else if (table.equals("disease_records"))httpPost=new HttpPost("https://www."+MainActivity.URL+".appspot.com/dairy/farmerDiseaseSuggestion");
                        // Treatment columns by position: 0 name, 1 vet, 2 cost, 3 treatment, 4
                        // diagnosis, 5 date, 7 row id, 8 disease id, 9 drug cost, 10 vet cost;
                        // column 6 is not read. The cow id is looked up by the cow's name.
                        if (table.equals("treatment_records")) {
                            name = cursor.getString(0);
                            vet = cursor.getString(1);
                            cost= cursor.getString(2);
                            treatment=cursor.getString(3);
                            diagnosis=cursor.getString(4);
                            date1 = cursor.getString(5);
                            row_id=cursor.getString(7);
                            disease_id=cursor.getString(8);
                            drug=cursor.getString(9);
                            vet_cost=cursor.getString(10);
                            id=db.getCowByName(name).getId();
                        }else if (table.equals("vaccination_records")) {
                            // Vaccination and deworm rows are built from their first seven
                            // columns, and the cow id again comes from the name.
                            vaccination = new Vaccination(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),cursor.getString(4),cursor.getString(5),cursor.getString(6));
                            id=db.getCowByName(vaccination.getName()).getId();
                        } else if(table.equals("deworming_records")) {
                            deworm=new Deworm(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),cursor.getString(5),cursor.getString(6));
                            id=db.getCowByName(deworm.getName()).getId();
                        }else if(table.equals("disease_records")) {
                            // Disease rows are not tied to a cow, so no cow id lookup is made and
                            // only four columns are read.
                            disease2=new Disease(cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3));
                        }
                        // Skip this record when the user id cannot be logged
                        try {
                            Log.e("USSSER ID_HEAKTH", MainActivity.USER_ID);
                        }catch (Exception e){continue;}

                        try {
                            if (table.equals("treatment_records")) {
                                // Builds the treatment form. The farmer id is sent under the key
                                // held in C.farmerID, and every other field uses a literal key.
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                                nameValuePairs.add(new BasicNameValuePair("cow_id", id));
                                nameValuePairs.add(new BasicNameValuePair("diagnosis", diagnosis));
                                nameValuePairs.add(new BasicNameValuePair("treatment",treatment));
                                nameValuePairs.add(new BasicNameValuePair("vet",vet));
                                nameValuePairs.add(new BasicNameValuePair("cost",cost));
                                nameValuePairs.add(new BasicNameValuePair("drug_cost",drug));
                                nameValuePairs.add(new BasicNameValuePair("vet_cost",vet_cost));
                                nameValuePairs.add(new BasicNameValuePair("disease_id",disease_id));
                                // The stored date goes through db.onlineDate before it is sent.
                                nameValuePairs.add(new BasicNameValuePair("date", db.onlineDate(date1)));
                                // A row id equal to the string "none" is left out of the form; any
                                // other value is sent as row_id.
                                if (!"none".equals(row_id))nameValuePairs.add(new BasicNameValuePair("row_id", row_id));
                                // The fields are passed to C.print before the request is made.
                                C.print(nameValuePairs);
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                // The response is not inspected; only an exception thrown by
                                // execute counts as a failure for this row.
                                httpClient.execute(httpPost);
                            }else if (table.equals("vaccination_records")) {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                                nameValuePairs.add(new BasicNameValuePair("cow_id", id));
                                nameValuePairs.add(new BasicNameValuePair("vaccine", vaccination.getVaccine()));
                                nameValuePairs.add(new BasicNameValuePair("cost", vaccination.getCost()));
                                // Vaccination and deworming both send two dates, date1 and date2,
                                // each converted with db.onlineDate.
                                nameValuePairs.add(new BasicNameValuePair("date1", db.onlineDate(vaccination.getDate())));
                                nameValuePairs.add(new BasicNameValuePair("date2", db.onlineDate(vaccination.getDate2())));
                                if (!"none".equals(vaccination.getId()))nameValuePairs.add(new BasicNameValuePair("row_id", vaccination.getId()));
                                C.print(nameValuePairs);
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                httpClient.execute(httpPost);
                            }
                            else if (table.equals("deworming_records")) {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                                nameValuePairs.add(new BasicNameValuePair("cow_id", id));
                                nameValuePairs.add(new BasicNameValuePair("dewormer", deworm.getDewormer()));
                                nameValuePairs.add(new BasicNameValuePair("cost", deworm.getCost()));
                                nameValuePairs.add(new BasicNameValuePair("date1", db.onlineDate(deworm.getDate())));
                                nameValuePairs.add(new BasicNameValuePair("date2", db.onlineDate(deworm.getDate2())));
                                if (!"none".equals(deworm.getId()))nameValuePairs.add(new BasicNameValuePair("row_id", deworm.getId()));
                                C.print(nameValuePairs);
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                httpClient.execute(httpPost);
                            }else if (table.equals("disease_records")) {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                                // The disease form sends only the name and remarks; its row id,
                                // when not "none", travels under disease_id.
                                nameValuePairs.add(new BasicNameValuePair("name", disease2.getName()));
                                nameValuePairs.add(new BasicNameValuePair("remarks", disease2.getRemarks()));
                                if (!"none".equals(disease2.getRow_id()))nameValuePairs.add(new BasicNameValuePair("disease_id", disease2.getRow_id()));
                                C.print(nameValuePairs);
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                httpClient.execute(httpPost);
                            }
                        }catch (Exception e){
                            try {
                                Log.e("HEALTH_UPLOAdERR::", e.getMessage());
                            }catch (Exception f){}
                        }finally {
                            // The client is shut down whether or not the post succeeded.
                            httpClient.getConnectionManager().shutdown();
                        }
                    }catch (Exception e){}
                }
                // The cursor is closed only after every row has been tried. The Message bundle
                // tells handler which progress UI to hide and which tab to refresh.
                cursor.close();
                Message msg = new Message();
                msg.getData().putBoolean("msg", incognito);
                msg.getData().putString("table",table);
                handler.sendMessage(msg);
            }
        }).start();
    }
    /**
     * Deletes the selection of the visible tab by curPage, ends the action mode, then hands the
     * progress node view to runThread.
     */
    public void delete(){
        if (curPage==0)treatments.deleteSelected();
        else if (curPage==1)diseases.deleteSelected();
        else if (curPage==2)deworming.deleteSelected();
        else if(curPage==3)vaccination.deleteSelected();
        if(actionMode!=null)actionMode.finish();
        runThread(findViewById(R.id.progressNode));
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The refreshDb calls are posted so they run after onResume returns; a failure in any of
        // them is ignored.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    deworming.refreshDb();treatments.refreshDb();
                    vaccination.refreshDb();diseases.refreshDb();
                } catch (Exception e) {
                }
            }
        });
        // Closing the action mode on resume clears any selection left from before the pause.
        if (actionMode!=null)actionMode.finish();
        // Unsent records of each table are uploaded silently on every resume. The starts are
        // spread 400 ms apart. Every call replaces the static incognito flag, so the calls are
        // not independent.
        try {
            // Each table is checked against the database only when its own runnable fires, so the
            // check uses the database state at that moment.
            if (db.hasUnsent("treatment_records"))upload("treatment_records",true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("vaccination_records"))upload("vaccination_records",true);
                }
            },400);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("deworming_records"))upload("deworming_records",true);
                }
            },800);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("disease_records"))upload("disease_records",true);
                }
            },1200);
        }catch (Exception e){}
    }
    /**
     * The title uses the last selection count: 1 gives "Delete 1 record" and 3 gives "Delete 3
     * records?". Only the Delete button calls delete; Cancel just closes the dialog.
     */
    public void confirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete " + selection_count + " " + (selection_count > 1 ? "records?" : "record"));
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        });
        builder.setNegativeButton("Cancel", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * Created when the activity is constructed on the main thread, so handleMessage runs there and
     * may touch views. It hides the progress UI that upload showed, clears the subtitle, and
     * refreshes the fragment for the uploaded table. Any table name not listed falls to diseases,
     * and a NullPointerException here is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            boolean b = msg.getData().getBoolean("msg");
            String tab=msg.getData().getString("table");
            try{
                // true means a silent upload, so the inline progress node is hidden; false means
                // the dialog shown by upload is dismissed.
                if (b)progressNode.setVisibility(View.GONE);
                else if (!b)ringProgressDialog.dismiss();
                getSupportActionBar().setSubtitle("");
                if(tab.equals("treatment_records"))treatments.refresh();
                else if(tab.equals("deworming_records"))deworming.refresh();
                else if(tab.equals("vaccination_records"))vaccination.refresh();
                else diseases.refresh();
            }catch (NullPointerException e){}
        }
    };

    @Override
    public void onDewormClicked(Deworm deworm, int position) {
        if(actionMode != null){
            toggleSelection(deworm,position);
        }
        else Toast.makeText(this,deworm.getCost()+" Ksh",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDewormLongClicked(Deworm deworm, int position) {
        // The first long click starts the action mode; later long clicks only toggle records.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleSelection(deworm,position);
    }

    @Override
    public void onDiseaseClicked(Disease disease, int position) {
        // Outside selection mode, the disease detail dialog opens for the clicked row id and is
        // tagged with the disease name.
        if(actionMode != null){
            toggleSelection(disease,position);
        }
        else DiseaseDetail.getInstance(disease.getRow_id()).show(getSupportFragmentManager(),disease.getName());
    }

    @Override
    public void onDiseaseLongClicked(Disease disease, int position) {
        if (actionMode == null)actionMode = startSupportActionMode(actionModeCallback);
        toggleSelection(disease,position);
    }

    @Override
    public void onVaccinationClicked(Vaccination vaccination, int position) {
        if(actionMode != null){
            toggleSelection(vaccination,position);
        }
        else Toast.makeText(this,vaccination.getCost()+" Ksh",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onVaccinationLongClicked(Vaccination vaccination, int position) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleSelection(vaccination,position);
    }

    @Override
    public void onTreatmentClicked(Treatment treatment, int position) {
        if(actionMode != null){
            toggleSelection(treatment,position);
        }
        else{
            // The detail dialog receives the treatment's name and date as arguments. It is shown
            // only when no fragment tagged "treat" exists, so quick repeated taps open one dialog.
            TreatDetail td=new TreatDetail();
            Bundle bundle=new Bundle();
            bundle.putString("name",treatment.getName());
            bundle.putString("date",treatment.getDate());
            td.setArguments(bundle);
            if (getSupportFragmentManager().findFragmentByTag("treat")==null)td.show(getSupportFragmentManager(),"treat");
        }
    }

    @Override
    public void onTreatmentLongClicked(Treatment treatment, int position) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleSelection(treatment,position);
    }
    /**
     * Casts the record to the type of the visible page, so it relies on clicks coming from that
     * page's adapter. The fragment toggles the record, and its selection size becomes the new
     * count. At zero the mode finishes, and onDestroyActionMode clears everything; otherwise the
     * title becomes "n Selected". For example, with 2 selected, deselecting one shows "1
     * Selected", and deselecting the last one closes the mode.
     */
    public void toggleSelection(Object record, int position){
        int count;
        if (curPage==0){treatments.toggleSelection((Treatment)record,position);count=treatments.getSelection().size();}
        else if (curPage==2){deworming.toggleSelection((Deworm)record,position);count=deworming.getSelection().size();}
        else if (curPage==3){vaccination.toggleSelection((Vaccination)record,position);count=vaccination.getSelection().size();}
        else {diseases.toggleSelection((Disease)record,position);count=diseases.getSelection().size();}
        selection_count=count;
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + " Selected");
            actionMode.invalidate();
        }
    }
    /**
     * Last count set by toggleSelection; confirm reads it for the dialog title.
     */
    int selection_count=0;
    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }
    @Override
    public boolean onQueryTextChange(String s) {
        // Every change in the text filters the diseases list, and true marks the event as handled.
        diseases.onQuery(s);
        return true;
    }
    /**
     * Drives the contextual bar for the visible tab: it sets up the menu and tab styling when the
     * bar opens, routes the delete, edit and select-all actions, and restores the screen when the
     * bar closes.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Icons are drawn in black at size 20. The tab strip fades in over 300 ms on the dark
            // colour, and the add button is hidden while the bar is open.
            mode.getMenuInflater().inflate(R.menu.selection_menu, menu);
            IconicsDrawable delete = Utils.INSTANCE.icon(HealthActivity.this, MaterialDesignIconic.Icon.gmi_delete, 20, Color.BLACK);
            IconicsDrawable select_all = Utils.INSTANCE.icon(HealthActivity.this, MaterialDesignIconic.Icon.gmi_select_all, 20, Color.BLACK);
            IconicsDrawable share = Utils.INSTANCE.icon(HealthActivity.this, MaterialDesignIconic.Icon.gmi_edit, 20, Color.BLACK);
            menu.findItem(R.id.delete).setIcon(delete);
            menu.findItem(R.id.select_all).setIcon(select_all);
            menu.findItem(R.id.share).setIcon(share);
            tabLayout.setAlpha(0);
            tabLayout.setBackgroundResource(R.color.colorPrimaryDark);
            tabLayout.clearAnimation();
            tabLayout.animate().alpha(1).setDuration(300);
            fab.hide();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu was not changed; invalidate still causes this to run
            // again.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Deletion always goes through the confirmation dialog first.
                case R.id.delete:
                    confirm();
                    return true;
                // This item shows an edit icon. It opens AddActivity for the current page type,
                // filled in from the first selected record: name and date, or the row id on the
                // diseases page. get(0) is reached only with a selection, since the mode closes
                // whenever the count drops to zero.
                case R.id.share:
                    Intent intent=new Intent(getBaseContext(),AddActivity.class);
                    intent.putExtra("msg",adapter.getPageTitle(viewPager.getCurrentItem()).toString());
                    if (curPage==0){
                        intent.putExtra("name",treatments.getSelection().get(0).getName());
                        intent.putExtra("date",treatments.getSelection().get(0).getDate());
                    }else if (curPage==2){
                        intent.putExtra("name",deworming.getSelection().get(0).getName());
                        intent.putExtra("date",deworming.getSelection().get(0).getDate());
                    }
                    else if (curPage==3){
                        intent.putExtra("name",vaccination.getSelection().get(0).getName());
                        intent.putExtra("date",vaccination.getSelection().get(0).getDate());
                    }else{
                        intent.putExtra("id",diseases.getSelection().get(0).getRow_id());
                    }
                    // The values are already copied into the intent, so finishing first is safe
                    // even though onDestroyActionMode clears the selection.
                    mode.finish(); // Action picked, so close the CAB
                    startActivity(intent);
                    return false;
                // Works as a toggle. If every record is already selected, the selection is cleared
                // and the bar closes. Otherwise everything is selected and the title shows the new
                // size; for example, 3 of 5 selected becomes "5 Selected".
                case R.id.select_all:
                    if (curPage==0){
                        if (treatments.allSelected()){treatments.cleaSelection();mode.finish();}
                        else {
                            treatments.selectAll();
                            int count=treatments.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }else if (curPage==2){
                        if (deworming.allSelected()){deworming.cleaSelection();mode.finish();}
                        else {
                            deworming.selectAll();
                            int count=deworming.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }else if (curPage==3){
                        if (vaccination.allSelected()){vaccination.cleaSelection();mode.finish();}
                        else {
                            vaccination.selectAll();
                            int count=vaccination.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }else {
                        if (diseases.allSelected()){diseases.cleaSelection();mode.finish();}
                        else {
                            diseases.selectAll();
                            int count=diseases.getSelection().size();
                            actionMode.setTitle(String.valueOf(count) + " Selected");
                            actionMode.invalidate();
                        }
                    }
                    // Returning true marks select-all as handled, so the bar stays open unless the
                    // toggle closed it.
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Restores the add button and tab colour and clears the visible page's selection.
            // actionMode is set to null so the next long click starts a new mode.
            fab.show();
            if (curPage==0)treatments.cleaSelection();
            else if (curPage==2)deworming.cleaSelection();
            else if (curPage==3)vaccination.cleaSelection();
            else diseases.cleaSelection();
            tabLayout.setBackgroundResource(R.color.colorPrimary);
            actionMode = null;
        }
    }
}
