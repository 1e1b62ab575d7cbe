/*
 * Shows death records and post-mortem records on two tabs, lets the user select rows for deleting
 * or editing, and sends unsent rows of either table to a remote endpoint. The two adapter
 * interfaces report clicks, which toggle selection in the fragment of that kind and keep the
 * action-mode title equal to the selection size. Ending the action mode clears the selection. Each
 * upload reads rows on a worker thread, posts each row as form fields, then sends a Message to
 * handler on the UI thread, which hides progress and refreshes the matching fragment. onResume
 * starts silent uploads of both tables, the post-mortem one 2 seconds after the death one.
 */
package com.apps.intersofteagles.myherd.Activity;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Adapters.DeathAdapter;
import com.apps.intersofteagles.myherd.Adapters.HealthPagerAdapter;
import com.apps.intersofteagles.myherd.Adapters.PMRecordAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MonroeActivity;
import com.apps.intersofteagles.myherd.Commoners.Reveal;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.DeathFrag;
import com.apps.intersofteagles.myherd.Fragment.PMFrag;
import com.apps.intersofteagles.myherd.POJOs.Death;
import com.apps.intersofteagles.myherd.POJOs.PMRecords;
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

public class MortalityAcitivy extends MonroeActivity implements DeathAdapter.Interactor, PMRecordAdapter.Interactor {
    /**
     * Set by every upload call to that call's own flag, so with overlapping uploads it holds the
     * last caller's value. Each upload also carries its own copy in its Message.
     */
    public static boolean incognito;
    ActionMode actionMode;
    DatePickerDialog picker2;
    View retrieveCard;
    LinearLayout retrieveLinear;
    ViewPager viewPager;
    TabLayout tabLayout;
    TextView from;
    TextView to;
    ImageButton retrieve;
    /**
     * One callback instance is reused each time a new action mode is started.
     */
    ActionModeCallback actionModeCallback = new ActionModeCallback();
    DbHandler db;
    FloatingActionButton fab;
    View view;
    PMFrag pmFrag;
    DeathFrag deathFrag;
    ProgressDialog ringProgressDialog;
    /**
     * Number of silent uploads still running. upload increments it and handler decrements it, so
     * the progress bar stays until the last one finishes. Example: onResume starts deaths (1),
     * then post-mortem 2 s later (2); the first to finish leaves 1 and the bar stays, and the
     * second brings it to 0 and hides it.
     */
    private int silentUploads;
    DatePickerDialog.OnDateSetListener dateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // The picker's month is zero-based. Example: day 5 of month index 2 gives "5/3/" plus
            // the year, which is passed to smartDate.
            monthOfYear += 1;
            // index is set by the From and To click listeners just before the picker opens: 1
            // writes To, anything else writes From.
            if (index == 1) {
                to.setText(DbHandler.smartDate(dayOfMonth + "/" + monthOfYear + "/" + year));
            } else {
                from.setText(DbHandler.smartDate(dayOfMonth + "/" + monthOfYear + "/" + year));
            }

        }
    };
    /**
     * Which text field the shared picker2 writes to: 0 for From, 1 for To.
     */
    private int index;
    /**
     * Filled by confirm() just before it builds the delete dialog title.
     */
    private int selection_count = 0;
    View progressNode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setExitTransition(new Fade());

        }
        super.onCreate(savedInstanceState);
        // The layout must supply every id looked up in initUI: toolbar, tabs, container, fab,
        // progressNode, retrievelayout, retrieveLinear, from, to and retrieve.
        setContentView(R.layout.activity_weight);
        // Created before initUI. onResume and the upload threads read through it.
        db = new DbHandler(this);
        initUI();
    }

    public void initUI() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        HealthPagerAdapter healthPagerAdapter = new HealthPagerAdapter(getSupportFragmentManager());
        tabLayout = (TabLayout)findViewById(R.id.tabs);
        // Fragment order fixes the tab index: 0 is deaths and 1 is post mortem. Every
        // getCurrentItem() check in this class relies on that order.
        deathFrag = new DeathFrag();
        pmFrag = new PMFrag();
        healthPagerAdapter.addFragment(deathFrag, "Deaths");
        healthPagerAdapter.addFragment(pmFrag, "Post Mortem");
        viewPager = (ViewPager)findViewById(R.id.container);
        viewPager.setAdapter(healthPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        fab = (FloatingActionButton)findViewById(R.id.fab);
        progressNode = findViewById(R.id.progressNode);
        retrieveCard = findViewById(R.id.retrievelayout);
        retrieveLinear = (LinearLayout)findViewById(R.id.retrieveLinear);

        from = (TextView)findViewById(R.id.from);
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                index = 0;
                // picker2 is assigned further down in initUI, but a click can only arrive after
                // initUI has returned, so it is set by then.
                picker2.show(getSupportFragmentManager(), "Pick a filter dateks");
            }
        });

        to = (TextView)findViewById(R.id.to);
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                index = 1;
                // Same picker as the From field. Only index tells the listener which field to
                // fill.
                picker2.show(getSupportFragmentManager(), "Pick a filter dates");
            }
        });


        retrieve = (ImageButton)findViewById(R.id.retrieve);


        Calendar calendar = Calendar.getInstance();


        // Starts on today's date. One dialog instance serves both date fields.
        picker2 = DatePickerDialog.newInstance(dateSetListener2, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), AddActivity.class);
                // AddActivity picks its form from the "msg" extra: "death" on tab 0, "post mortem"
                // on tab 1.
                if (viewPager.getCurrentItem() == 0)
                    intent.putExtra("msg", "death");
                else
                    intent.putExtra("msg", "post mortem");
                startActivity(intent);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                if (actionMode != null) {
                    // The selection was made on the tab just left, so that fragment is cleared.
                    if (i == 0)
                        pmFrag.cleaSelection();
                    else
                        deathFrag.cleaSelection();
                    // finish() runs onDestroyActionMode, which clears the selection of the tab now
                    // shown. With the clear above, both tabs end up with no selection.
                    actionMode.finish();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    @Override
    public void emptyChecker(boolean isEmpty, int tabIndex) {

    }

    @Override
    public void onItemLongClicked(Death death) {
        // Only the first long click starts the action mode. Later long clicks just toggle the item
        // within the same mode.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        deathFrag.toggleSelection(death, 0);
        actionMode.setTitle(String.valueOf(deathFrag.getSelection().size()) + " Selected");
        // Deselecting the last item ends the mode. Example: with one row selected, long-clicking
        // it again leaves size 0 and finishes.
        if (deathFrag.getSelection().size() == 0)
            actionMode.finish();
    }

    @Override
    public void onItemClicked(Death death) {
        // A plain click changes selection only while the action mode is open. Otherwise this
        // method does nothing.
        if (actionMode != null) {
            deathFrag.toggleSelection(death, 0);
            actionMode.setTitle(String.valueOf(deathFrag.getSelection().size()) + " Selected");
            if (deathFrag.getSelection().size() == 0)
                actionMode.finish();
        }
    }

    @Override
    public boolean onItemLongClicked(PMRecords pmRecords) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        pmFrag.toggleSelection(pmRecords, 0);
        actionMode.setTitle(String.valueOf(pmFrag.getSelection().size()) + " Selected");
        if (pmFrag.getSelection().size() == 0)
            actionMode.finish();
        return true;
    }

    @Override
    public boolean onItemClicked(PMRecords pmRecords) {
        if (actionMode != null) {
            pmFrag.toggleSelection(pmRecords, 0);
            actionMode.setTitle(String.valueOf(pmFrag.getSelection().size()) + " Selected");
            if (pmFrag.getSelection().size() == 0)
                actionMode.finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes the open retrieve card with its animation first. Only a second back leaves
        // the activity.
        if (retrieveCard.getVisibility() == View.VISIBLE) {
            Reveal.animateChildrenOut(retrieveLinear, retrieveCard);
        } else {
            super.onBackPressed();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception from refreshDb is swallowed, so a failing refresh cannot stop the upload
        // checks that follow.
        try {
            pmFrag.refreshDb();
        } catch (Exception E) {

        }
        try {
            deathFrag.refreshDb();
        } catch (Exception E) {

        }

        // Unsent rows are sent silently, with the progress bar and subtitle rather than a dialog.
        if (db.hasUnsent("death_records")) {

            upload("death_records", true);
        }
        // The post-mortem check runs 2000 ms later on the main thread. hasUnsent is evaluated only
        // when the Runnable runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (db.hasUnsent("postmortem_records")) {

                    upload("postmortem_records", true);
                }
            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_health, menu);
        // The retrieve item is hidden here, and the refresh icon is replaced with a white 25-size
        // icon.
        menu.findItem(R.id.retrieve).setVisible(false);
        menu.findItem(R.id.refresh).setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_refresh, 25, Color.WHITE));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.upload) {

            // Uploads the table of the visible tab with incognito false, so a cancelable progress
            // dialog is shown.
            upload((viewPager.getCurrentItem() == 0 ? "death_records" : "postmortem_records"), false);

        } else if (id == R.id.refresh) {
            if (viewPager.getCurrentItem() == 0)
                deathFrag.refresh();
            else
                pmFrag.refresh();

        } else if (id == R.id.retrieve) {
            // Making the card INVISIBLE first lets it be laid out with a size before the reveal
            // runs 100 ms later. A visible card is animated out instead.
            if (retrieveCard.getVisibility() == View.GONE) {
                retrieveCard.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Reveal.enterReveal(retrieveCard, retrieveLinear);
                    }
                }, 100);

            } else
                Reveal.animateChildrenOut(retrieveLinear, retrieveCard);
        }

        // The superclass result is returned for every item, so items not handled above, such as
        // home/up, still reach the base handling.
        return super.onOptionsItemSelected(item);

    }

    public void delete() {
        // Deletion must run before actionMode.finish(), because onDestroyActionMode clears the
        // current tab's selection.
        switch (viewPager.getCurrentItem()) {
            case 0:
                deathFrag.deleteSelected();
                break;
            case 1:
                pmFrag.deleteSelected();
                break;

        }
        if (actionMode != null) {
            actionMode.finish();

        }
        // Runs after the selection has been deleted and the mode closed.
        runThread(findViewById(R.id.progressNode));
    }

    public void confirm() {
        // Count the records selected on the current tab
        selection_count = viewPager.getCurrentItem() == 0 ? deathFrag.getSelection().size() : pmFrag.getSelection().size();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Example: 1 selected gives "Delete 1 record", and 3 selected gives "Delete 3 records?".
        builder.setTitle("Delete " + selection_count + " " + (selection_count > 1 ? "records?" : "record"));
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Nothing is deleted until the user presses Delete. Cancel only closes the dialog.
                delete();
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Callers pass either "death_records" or "postmortem_records". incognito chooses silent
     * progress (bar and subtitle) or a blocking dialog.
     */
    public void upload(final String table, final boolean incognito) {

        // Updates the static flag before any progress UI is shown.
        MortalityAcitivy.incognito = incognito;

        if (!incognito) {
            ringProgressDialog = new ProgressDialog(this);
            ringProgressDialog.setCancelable(true);
            ringProgressDialog.setMessage("Uploading");
            ringProgressDialog.show();
        }
        if (incognito) {
            // Balanced by one decrement in handler when this upload's Message arrives.
            silentUploads++;
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");


        }

        // Network work runs off the main thread. Views are touched only later, through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Cursor cursor = null;
                try {
                    // Any exception while fetching is swallowed and cursor stays null.
                    cursor = db.getUnsent(table);
                } catch (Exception E) {

                }

                // Each unsent row becomes one POST request. Rows are read by column position:
                // death rows use columns 0–5 and post-mortem rows use 0–9, in constructor order.
                while (cursor.moveToNext()) {
                    try {
                        // Each row gets a new client, which is shut down after that row's request.
                        HttpClient client = new DefaultHttpClient();

                        HttpPost httpPost;
                        // Death rows go to /dairy/deaths and every other table to
                        // /dairy/post_mortem, on a host built from MainActivity.URL.
                        if (table.equals("death_records"))
                            httpPost = new HttpPost("https://www." + MainActivity.URL + ".appspot.com/dairy/deaths");
                        else
                            httpPost = new HttpPost("https://www." + MainActivity.URL + ".appspot.com/dairy/post_mortem");
                        PMRecords pmRecords = null;
                        Death death = null;
                        if (table.equals("postmortem_records")) {
                            pmRecords = new PMRecords(cursor.getString(0),
                                    cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7)
                                    , cursor.getString(8), cursor.getString(9)
                            );

                        }
                        if (table.equals("death_records")) {
                            death = new Death(cursor.getString(0),
                                    cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5)
                            );


                        }


                        try {
                            if (table.equals("death_records")) {
                                // The 2 is only the list's starting capacity. It grows as the five
                                // or six fields are added.
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                                // Every request carries the farmer id, under the key in
                                // C.farmerID, with the value MainActivity.USER_ID.
                                nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));


                                nameValuePairs.add(new BasicNameValuePair("cow_id", death.getCode()));

                                nameValuePairs.add(new BasicNameValuePair("cause", death.getCause()));

                                // The stored date is converted by db.onlineDate before it is sent.
                                nameValuePairs.add(new BasicNameValuePair("date", db.onlineDate(death.getDate())));


                                // The literal "none" marks a record with no id. Only other ids are
                                // sent as row_id.
                                if (!"none".equals(death.getId()))
                                    nameValuePairs.add(new BasicNameValuePair("row_id", death.getId()));


                                C.print(nameValuePairs);
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                // The response is not read. Any exception in this row is logged
                                // below, and the loop moves on to the next row.
                                client.execute(httpPost);
                            } else {
                                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                                nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));

                                // Post-mortem rows send death_id, date, results, cost and vet
                                // instead of cow_id and cause.
                                nameValuePairs.add(new BasicNameValuePair("death_id", pmRecords.getDeath_id()));

                                nameValuePairs.add(new BasicNameValuePair("date", db.onlineDate(pmRecords.getDate())));

                                nameValuePairs.add(new BasicNameValuePair("results", pmRecords.getResults()));

                                nameValuePairs.add(new BasicNameValuePair("cost", pmRecords.getCost()));

                                nameValuePairs.add(new BasicNameValuePair("vet", pmRecords.getVet()));

                                if (!"none".equals(pmRecords.getIdd()))
                                    nameValuePairs.add(new BasicNameValuePair("row_id", pmRecords.getIdd()));

                                C.print(nameValuePairs);
                                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                client.execute(httpPost);
                            }

                        } catch (Exception E) {
                            // String.valueOf turns a null exception message into "null" so the log
                            // call still works.
                            Log.e("HEALTH_UPLOAdERR::", String.valueOf(E.getMessage()));
                        }
                        client.getConnectionManager().shutdown();
                    } catch (Exception E) {

                    }

                }
                // Runs after the last row has been sent, and before the completion message is
                // built.
                cursor.close();
                Message message = new Message();

                // getData() creates the Bundle if it does not exist. The flag and table let
                // handler undo the right progress UI and refresh the right tab.
                message.getData().putBoolean("msg", incognito);
                message.getData().putString("table", table);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Built during activity construction on the main thread, so handleMessage runs on the main
     * thread and may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // msg carries the incognito flag of that upload: true hides the progress bar once no
            // silent upload is left, false dismisses the dialog.
            Boolean msg = message.getData().getBoolean("msg");
            String table = message.getData().getString("table");
            try {
                // Because of the short-circuit, only silent uploads decrement the counter. The bar
                // hides once it reaches zero or below.
                if (msg && --silentUploads <= 0) {
                    progressNode.setVisibility(View.GONE);
                }
                if (!msg) {
                    ringProgressDialog.dismiss();
                }

                // The subtitle is cleared whenever any upload completes.
                getSupportActionBar().setSubtitle("");
                // Refreshes the fragment that matches the uploaded table, so rows just sent are
                // re-read.
                if (table.equals("death_records"))
                    deathFrag.refresh();
                else
                    pmFrag.refresh();

            } catch (NullPointerException E) {

            }

        }
    };

    /**
     * Drives the selection toolbar: sets up delete, select-all and edit, and restores the screen
     * when the mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String TAG = ActionModeCallback.class.getSimpleName();


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selection_menu, menu);
            IconicsDrawable deleteI = Utils.INSTANCE.icon(MortalityAcitivy.this, MaterialDesignIconic.Icon.gmi_delete, 20, Color.BLACK);
            IconicsDrawable selectAll = Utils.INSTANCE.icon(MortalityAcitivy.this, MaterialDesignIconic.Icon.gmi_select_all, 20, Color.BLACK);
            IconicsDrawable edit = Utils.INSTANCE.icon(MortalityAcitivy.this, MaterialDesignIconic.Icon.gmi_edit, 20, Color.BLACK);
            menu.findItem(R.id.delete).setIcon(deleteI);
            menu.findItem(R.id.select_all).setIcon(selectAll);
            menu.findItem(R.id.edit).setIcon(edit);
            // While selecting, the tab strip fades in over 300 ms on the dark colour and the add
            // button is hidden. onDestroyActionMode undoes both.
            tabLayout.setAlpha(0f);
            tabLayout.setBackgroundResource(R.color.colorPrimaryDark);
            tabLayout.clearAnimation();
            tabLayout.animate().alpha(1f).setDuration(300);
            fab.hide();
            return true;

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            // Returning false tells the framework the menu was not changed on each prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {


            switch (item.getItemId()) {

                case R.id.delete:
                    // Only shows the confirmation. Deletion happens in delete() if the user
                    // agrees.
                    confirm();
                    return true;
                case R.id.edit:
                    Intent intent = new Intent(getBaseContext(), AddActivity.class);
                    // Edit uses the first selected item only. For post mortem, the record's cow id
                    // is sent as "name".
                    intent.putExtra("msg", (viewPager.getCurrentItem() == 0 ? "death" : "post mortem"));
                    if (viewPager.getCurrentItem() == 0) {
                        intent.putExtra("name", deathFrag.getSelection().get(0).getName());
                        intent.putExtra("date", deathFrag.getSelection().get(0).getDate());

                    } else {
                        intent.putExtra("name", pmFrag.getSelection().get(0).getCow_id());
                        intent.putExtra("date", pmFrag.getSelection().get(0).getDate());
                    }
                    // The extras are already copied, so ending the mode and clearing the selection
                    // before starting AddActivity loses nothing. After break, this branch returns
                    // false below.
                    mode.finish();
                    startActivity(intent);

                    break;
                case R.id.select_all:
                    if (viewPager.getCurrentItem() == 0) {
                        // Select-all toggles: if everything is already selected it clears and ends
                        // the mode; otherwise it selects all and updates the title.
                        if (deathFrag.allSelected()) {
                            deathFrag.cleaSelection();
                            mode.finish();
                        } else {
                            deathFrag.selectAll();
                            int selectedCount = deathFrag.getSelection().size();
                            actionMode.setTitle(String.valueOf(selectedCount) + " Selected");
                            // invalidate() makes the framework call onPrepareActionMode again.
                            actionMode.invalidate();
                        }
                    } else {
                        if (pmFrag.allSelected()) {
                            pmFrag.cleaSelection();
                            mode.finish();
                        } else {
                            pmFrag.selectAll();
                            int selectedCount = pmFrag.getSelection().size();
                            actionMode.setTitle(String.valueOf(selectedCount) + " Selected");
                            actionMode.invalidate();
                        }
                    }


                    return true;


            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Restores what onCreateActionMode changed and clears the selection of the tab shown
            // now.
            fab.show();
            if (viewPager.getCurrentItem() == 0)
                deathFrag.cleaSelection();
            else
                pmFrag.cleaSelection();
            tabLayout.setBackgroundResource(R.color.colorPrimary);
            // Cleared so the next long click starts a new action mode.
            actionMode = null;
        }
    }
}
