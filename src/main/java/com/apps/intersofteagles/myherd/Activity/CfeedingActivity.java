/*
 * Shows a calf's feeding records in two tabs, milk records and other feedings, on one
 * RecyclerView, and the milk flag picks which adapter every menu, click, filter and upload action
 * uses. Records come from the local DbHandler, and unsent rows are posted to the server on a
 * background thread. When the thread finishes it sends a Message to handler, which clears the
 * progress indicator and refreshes the adapter of the tab showing at that moment. A long click
 * opens a contextual action mode for multi-select, and its delete goes through a confirm dialog
 * before rows are removed locally and queued with addDelete. initUI must run before any view or
 * adapter field is used.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.apps.intersofteagles.myherd.Adapters.CFMilkAdapter;
import com.apps.intersofteagles.myherd.Adapters.CFeedingAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MonroeActivity;
import com.apps.intersofteagles.myherd.Commoners.Reveal;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.CFeeding;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Milk_record;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;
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
 * Receives loading, emptiness and click callbacks from both list adapters, and ActionModeCallback
 * manages the selection bar shared by both tabs.
 */
public class CfeedingActivity extends MonroeActivity implements CFeedingAdapter.Interactor, CFMilkAdapter.ClickListener, CFMilkAdapter.EmptyListener {
    RecyclerView recycler;
    FloatingActionButton fab;
    Cow cow;
    TextView to, from;
    ImageButton retrieve;
    ProgressDialog ringProgressDialog;
    TabLayout tabLayout;
    DbHandler db;
    /**
     * Set by onLoading; while true, milk-record selection clicks and long clicks are refused with
     * a toast.
     */
    boolean loading = false;
    LinearLayout menuLayer1, menuLayer2, retrieveLinear, menuLayout;
    View retrieveCard, progressNode;
    private View placeholder;
    SwipeRefreshLayout refresh;
    /**
     * Null whenever no selection bar is open; onDestroyActionMode resets it, and the click
     * handlers test it to decide whether a click toggles selection.
     */
    ActionMode actionMode;
    DatePickerDialog picker2;
    SmoothDateRangePickerFragment retrieveRange;

    /**
     * Static, so its value is shared by every instance; upload and the upload menu item write it.
     */
    public static boolean incognito;
    CFeedingAdapter adapter;

    @Override
    public void onLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (!refresh.isRefreshing()) {
                try {
                    progressNode.setVisibility(View.VISIBLE);
                    getSupportActionBar().setSubtitle("Synchronizing records...");
                } catch (NullPointerException e) {

                }
            }
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 500);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                refresh.setRefreshing(false);
                progressNode.setVisibility(View.GONE);
                getSupportActionBar().setSubtitle("");
            } catch (NullPointerException e) {

            }
        }
    }

    @Override
    public void isPopulated() {
        placeholder.setVisibility(View.GONE);
    }

    @Override
    public void isEmpty() {
        placeholder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMilk_recordClicked(Milk_record milk_record, int position) {
        // A plain click only toggles selection while the action mode is open; outside it, the
        // click does nothing here.
        if (actionMode != null) {
            if (loading) {
                Toast.makeText(this, "Please wait until loading is done", Toast.LENGTH_LONG).show();
                return;
            }
            toggleSelection(milk_record, position);
        }
    }

    @Override
    public void onMilk_recordLongClicked(Milk_record milk_record, int position) {
        if (loading) {
            Toast.makeText(this, "Please wait until loading is done", Toast.LENGTH_LONG).show();
            return;
        }
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleSelection(milk_record, position);
    }

    /**
     * After toggling, a count of zero finishes the mode, which through onDestroyActionMode clears
     * both selections and shows the fab again. Otherwise the title becomes the count, so
     * deselecting the last of 1 record closes the bar, while 3 selected reads "3 Selected".
     */
    public void toggleSelection(Milk_record milk_record, int position) {
        cfMilkAdapter.toggleSelection(milk_record, position);

        int count = cfMilkAdapter.getSelection().size();

        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + " Selected");
            actionMode.invalidate();
        }
    }

    @Override
    public void onItemLongClicked(CFeeding feeding) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        onItemClicked(feeding);
    }

    @Override
    public void onItemClicked(CFeeding feeding) {
        if (actionMode != null) {
            adapter.toggleSelection(feeding, 0);
            if (adapter.getSelection().isEmpty())
                actionMode.finish();
            else
                actionMode.setTitle(String.valueOf(adapter.getSelection().size()) + " Selected");
        }
    }


    @Override
    public void emptyChecker(boolean empty, int count) {
        // Only the empty flag decides whether the placeholder shows.
        placeholder.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Created on the main thread during construction, so handleMessage runs on the UI thread. The
     * "msg" boolean is the upload's incognito flag: true hides progressNode, false dismisses the
     * dialog. The refreshed adapter follows the tab showing when the message arrives, not the
     * table that was uploaded.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean inc = msg.getData().getBoolean("msg");
            try {
                if (inc)
                    progressNode.setVisibility(View.GONE);
                if (!inc)
                    ringProgressDialog.dismiss();
                getSupportActionBar().setSubtitle("");
                if (milk)
                    cfMilkAdapter.refresh();
                else
                    adapter.refresh();
            } catch (NullPointerException e) {

            }
        }
    };
    /**
     * One callback instance serves both tabs and reads milk on each action to pick the adapter.
     */
    ActionModeCallback actionModeCallback = new ActionModeCallback();

    private class ActionModeCallback implements ActionMode.Callback {

        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Icons are tinted black, and the fab is hidden for the life of the mode so no record
            // can be added during selection.
            mode.getMenuInflater().inflate(R.menu.selection_menu, menu);

            IconicsDrawable deleteIcon = Utils.INSTANCE.icon(CfeedingActivity.this, MaterialDesignIconic.Icon.gmi_delete, 20, Color.BLACK);
            IconicsDrawable selectAllIcon = Utils.INSTANCE.icon(CfeedingActivity.this, MaterialDesignIconic.Icon.gmi_select_all, 20, Color.BLACK);
            IconicsDrawable editIcon = Utils.INSTANCE.icon(CfeedingActivity.this, MaterialDesignIconic.Icon.gmi_edit, 20, Color.BLACK);

            menu.findItem(R.id.delete).setIcon(deleteIcon);
            menu.findItem(R.id.select_all).setIcon(selectAllIcon);
            menu.findItem(R.id.edit).setIcon(editIcon);
            fab.hide();
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.delete) {
                int count;
                if (milk)
                    count = cfMilkAdapter.getSelection().size();
                else
                    count = adapter.getSelection().size();
                // Nothing is deleted here; confirm deletes only if the user presses Delete.
                confirm(count);
                return true;
            } else if (id == R.id.select_all) {
                if (milk) {
                    // Select-all acts as a toggle: if everything is already selected, it clears
                    // the selection and closes the mode; otherwise it selects all and retitles.
                    if (cfMilkAdapter.allSelected()) {
                        cfMilkAdapter.clearSelection();
                        mode.finish();
                    } else {
                        cfMilkAdapter.selectAll();
                        int count = cfMilkAdapter.getSelection().size();
                        actionMode.setTitle(String.valueOf(count) + " Selected");
                        actionMode.invalidate();

                    }
                } else {
                    if (adapter.allSelected()) {
                        adapter.clearSelection();
                        mode.finish();
                    } else {
                        adapter.selectAll();
                        int count = adapter.getSelection().size();
                        actionMode.setTitle(String.valueOf(count) + " Selected");
                        actionMode.invalidate();
                    }
                }
                return true;
            } else if (id == R.id.edit) {
                // Editing needs exactly one selected record. With more than one, a toast shows and
                // false is returned, so the mode stays open.
                if (!milk) {
                    if (adapter.getSelection().size() > 1) {
                        Toast.makeText(getBaseContext(), "Can only edit one record at a time", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                } else if (cfMilkAdapter.getSelection().size() > 1) {
                    Toast.makeText(getBaseContext(), "Can only edit one record at a time", Toast.LENGTH_SHORT).show();
                    return false;
                }
                // AddActivity gets the tab kind in "msg", plus "name" and "date" from the single
                // selected record. For milk, "name" is the record's name; otherwise it is the calf
                // id.
                startActivity(new Intent(getBaseContext(), AddActivity.class).putExtra("msg", milk ? "calf feeding: milk" : "calf feeding").putExtra("name", milk ? cfMilkAdapter.getSelection().get(0).getName() : adapter.getSelection().get(0).getCalf_id()).putExtra("date", milk ? cfMilkAdapter.getSelection().get(0).getDate() : adapter.getSelection().get(0).getDate()));
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Both adapters' selections are cleared, whatever tab is showing, and actionMode is
            // nulled so the next long click starts a fresh mode.
            fab.show();
            adapter.clearSelection();
            cfMilkAdapter.clearSelection();
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change when invalidate is
            // called.
            return false;
        }
    }

    /**
     * The title pluralises on count, so 1 gives "Delete 1 record" and 3 gives "Delete 3 records?".
     */
    public void confirm(final int count) {

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete " + count + " " + (count > 1 ? "records?" : "record"));
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // delete runs before actionMode.finish because finishing triggers
                // onDestroyActionMode, which clears the selections that delete reads.
                delete();
                if (actionMode != null) {
                    actionMode.finish();
                }
                // After the deletion, progressNode is passed to runThread.
                runThread(findViewById(R.id.progressNode));
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * True while tab 0 is selected; it starts true to match the milk adapter that initUI attaches
     * first.
     */
    boolean milk = true;
    CFMilkAdapter cfMilkAdapter;

    /**
     * Sends every unsent row of the milk table (milk true) or the other-feeding table to the server
     * on a background thread. With incognito true only progressNode and the subtitle show progress,
     * and no dialog appears.
     */
    public void upload(boolean incognito, final boolean milk) {
        // Inside the thread, incognito refers to the parameter, which shadows this static field.
        CfeedingActivity.incognito = incognito;
        if (!incognito) {
            ringProgressDialog = new ProgressDialog(this);
            ringProgressDialog.setCancelable(true);
            ringProgressDialog.setMessage("Uploading");
            ringProgressDialog.show();
        }
        if (incognito) {
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");
        }

        new Thread(new Runnable() {

            public void run() {
                Cursor cur = null;
                try {
                    // If getUnsent throws, cur stays null; the first cur.moveToNext then throws
                    // inside the loop, the outer catch breaks, and the completion message is still
                    // sent.
                    cur = milk ? db.getUnsent("calf_feeding_milk") : db.getUnsent("calf_feeding");
                } catch (Exception e) {

                }
                // Handles one unsent row per pass until the cursor is exhausted; each row gets its
                // own HttpClient.
                while (true) {
                    try {
                        if (cur.moveToNext()) {
                            HttpClient objHttp = new DefaultHttpClient();
                            // The endpoint depends on the table, and the host is built from
                            // MainActivity.URL.
                            HttpPost objPost = milk ? new HttpPost("https://www." + MainActivity.URL + ".appspot.com/dairy/calf_daily_feeding") : new HttpPost("https://www." + MainActivity.URL + ".appspot.com/dairy/calf_other_daily_feeding");

                            CFeeding feeding = null;
                            com.apps.intersofteagles.myherd.POJOs.Milk_record record = null;

                            if (milk) {
                                // Columns are read by position, so the indices must follow the
                                // table's column order: for milk, 0–1 are strings, 2–5 are doubles
                                // and 6–8 are strings.
                                record = new com.apps.intersofteagles.myherd.POJOs.Milk_record(cur.getString(0), cur.getString(1),
                                        cur.getDouble(2), cur.getDouble(3), cur.getDouble(4), cur.getDouble(5), cur.getString(6), cur.getString(7), cur.getString(8));
                            } else {
                                feeding = new CFeeding(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4), cur.getString(5), cur.getString(6));
                            }

                            try {
                                if (milk) {
                                    // Records store the cow's local code, but the post sends
                                    // cow.getId(), so the cow is looked up first. A null cow
                                    // throws here, and the inner catch then skips this row.
                                    Cow cow = db.getCowByCode(record.getCode());
                                    Log.e("UPLOADING::", cow.getName());
                                    List<NameValuePair> objNameValuePair = new ArrayList<NameValuePair>(2);
                                    objNameValuePair.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                                    objNameValuePair.add(new BasicNameValuePair("cow_id", cow.getId()));
                                    objNameValuePair.add(new BasicNameValuePair("m1", record.getAM() + ""));
                                    objNameValuePair.add(new BasicNameValuePair("m2", record.getNoon() + ""));
                                    objNameValuePair.add(new BasicNameValuePair("m3", record.getPM() + ""));
                                    // onlineDate converts the stored date into the form sent to
                                    // the server.
                                    objNameValuePair.add(new BasicNameValuePair("date", db.onlineDate(record.getDate())));
                                    // row_id is sent only when the record's id is not the literal
                                    // "none".
                                    if (!"none".equals(record.getId()))
                                        objNameValuePair.add(new BasicNameValuePair("row_id", record.getId()));

                                    C.print(objNameValuePair);
                                    objPost.setEntity(new UrlEncodedFormEntity(objNameValuePair));
                                    objHttp.execute(objPost);
                                } else {
                                    // Same form as the milk branch, but for other feedings: calf
                                    // id, date, quantity and item id.
                                    List<NameValuePair> objNameValuePair = new ArrayList<NameValuePair>(2);
                                    objNameValuePair.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                                    objNameValuePair.add(new BasicNameValuePair("calf_id", feeding.getCalf_id()));
                                    objNameValuePair.add(new BasicNameValuePair("date", db.onlineDate(feeding.getDate())));
                                    objNameValuePair.add(new BasicNameValuePair("quantity", feeding.getQuantity()));
                                    objNameValuePair.add(new BasicNameValuePair("item_id", feeding.getItem_id()));
                                    if (!"none".equals(feeding.getIdd()))
                                        objNameValuePair.add(new BasicNameValuePair("row_id", feeding.getIdd()));

                                    C.print(objNameValuePair);
                                    objPost.setEntity(new UrlEncodedFormEntity(objNameValuePair));
                                    objHttp.execute(objPost);
                                }
                            } catch (Exception ee) {
                                // An upload error is logged and the loop moves to the next row. If
                                // logging itself throws, for example on a null message, the loop
                                // stops.
                                try {
                                    Log.e("HEALTH_UPLOAdERR::", ee.getMessage());
                                } catch (Exception en) {
                                    break;
                                }
                            } finally {
                                // Runs whether or not the post succeeded, releasing that row's
                                // client connections.
                                objHttp.getConnectionManager().shutdown();
                            }
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                // Null when getUnsent failed, hence the check.
                if (cur != null)
                    cur.close();
                // Tells handler on the UI thread which indicator to clear: the dialog or
                // progressNode.
                Message msg = new Message();
                Bundle b = msg.getData();
                b.putBoolean("msg", incognito);
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cfeeding);
        db = new DbHandler(this);
        initUI();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (db.getCFeedings().isEmpty())
                    adapter.refresh();
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        if (retrieveCard.getVisibility() == View.VISIBLE) {
            Reveal.animateChildrenOut(retrieveLinear, retrieveCard);
        } else if (!adapter.getSelection().isEmpty()) {
            adapter.getSelection().clear();
            adapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cfeeding, menu);
        // The refresh icon is drawn white at size 25.
        menu.findItem(R.id.refresh).setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_refresh, 25, Color.WHITE));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.upload) {
            // The menu upload uses the visible dialog and covers only the current tab's table.
            incognito = false;
            upload(false, milk);
        } else if (id == R.id.refresh) {
            if (milk) {
                cfMilkAdapter.refresh();
            } else {
                adapter.refresh();
            }
        } else if (id == R.id.retrieve) {
            // A card in state GONE is made INVISIBLE so it takes part in layout, then revealed 100
            // ms later; a visible card animates out.
            if (retrieveCard.getVisibility() == View.GONE) {
                retrieveCard.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Reveal.enterReveal(retrieveCard, retrieveLinear);
                    }
                }, 100);
            } else {
                Reveal.animateChildrenOut(retrieveLinear, retrieveCard);
            }
        } else if (id == R.id.select_cow) {
            // Request code 99 is matched in onActivityResult, and "cat" limits the picker to
            // calves.
            startActivityForResult(new Intent(this, CowPicker.class).putExtra("cat", C.CALF), 99);
        } else if (id == R.id.filter) {
            // The range picker uses the framework fragment manager, while picker2 uses the support
            // one.
            retrieveRange.show(getFragmentManager(), "retrieveRange");
        }
        // Every item still goes to super, and its return value is passed back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("code");
                if (result != null) {
                    cow = db.getCowByCode(result);
                    if (cow != null) {
                        if (cow.getStatus().equals(C.unsent)) {
                            C.showMessage(cow.toString(), this);
                            cow = null;
                            Toast.makeText(this, "This calf has not been uploaded yet", Toast.LENGTH_SHORT).show();
                        } else {
                            adapter.refreshDb();
                            cfMilkAdapter.refreshFromDatabase(true);
                            Toast.makeText(this, "Showing: " + cow.getName(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        try {
            // Both adapters reload from the database on every resume, and any exception is
            // swallowed.
            cfMilkAdapter.refreshFromDatabase(true);
            adapter.refreshDb();
        } catch (Exception e) {

        }
        // The two checks run at different delays, 800 ms and 2000 ms, so their uploads start
        // apart. Each starts a silent upload for its own table.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (db.hasUnsent("calf_feeding_milk")) {
                    upload(true, true);
                }
            }
        }, 800);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (db.hasUnsent("calf_feeding")) {
                    upload(true, false);
                }
            }
        }, 2000);
    }

    /**
     * Adapters are built before the RecyclerView gets one, and the milk adapter is attached first
     * to match milk's initial true.
     */
    public void initUI() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        placeholder = findViewById(R.id.placeholder);

        refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        progressNode = findViewById(R.id.progressNode);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        tabLayout = (TabLayout) findViewById(R.id.tab);
        adapter = new CFeedingAdapter(this);
        cfMilkAdapter = new CFMilkAdapter(this);
        recycler = (RecyclerView) findViewById(R.id.list);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(cfMilkAdapter);
        recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 is milk, and any other position shows other feedings.
                milk = tab.getPosition() == 0;

                if (milk) {
                    recycler.setAdapter(cfMilkAdapter);
                } else {
                    recycler.setAdapter(adapter);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens AddActivity in add mode for the current tab; unlike edit, no name or date
                // is passed.
                startActivity(new Intent(getBaseContext(), AddActivity.class).putExtra("msg", milk ? "Calf feeding: milk" : "Calf feeding"));
            }
        });

        retrieveCard = findViewById(R.id.retrievelayout);
        retrieveLinear = (LinearLayout) findViewById(R.id.retrieveLinear);
        from = (TextView) findViewById(R.id.from);
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // index is set before the shared picker opens, so dateSetListener2 knows which
                // field to fill.
                index = 0;
                picker2.show(getSupportFragmentManager(), "Pick a filter dateks");
            }
        });
        to = (TextView) findViewById(R.id.to);
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                index = 1;
                picker2.show(getSupportFragmentManager(), "Pick a filter dates");
            }
        });
        retrieve = (ImageButton) findViewById(R.id.retrieve);
        retrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text shorter than 9 characters counts as no date chosen; an empty field, length
                // 0, fails. Only the current tab's adapter is filtered.
                if (to.getText().length() >= 9 && from.getText().length() >= 9) {
                    if (milk)
                        cfMilkAdapter.retrieve(DbHandler.retrieveDate(from.getText().toString()), DbHandler.retrieveDate(to.getText().toString()));
                    else
                        adapter.retrieve(DbHandler.retrieveDate(from.getText().toString()), DbHandler.retrieveDate(to.getText().toString()));
                } else {
                    Toast.makeText(getBaseContext(), "Choose both dates", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Calendar c = Calendar.getInstance();

        // One picker instance, opened at today's date, serves both the from and to fields.
        picker2 = DatePickerDialog.newInstance(dateSetListener2, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refreshes only the adapter of the visible tab.
                if (milk) {
                    cfMilkAdapter.refresh();
                } else {
                    adapter.refresh();
                }
            }
        });

        retrieveRange = SmoothDateRangePickerFragment.newInstance(
                new SmoothDateRangePickerFragment.OnDateRangeSetListener() {
                    public void onDateRangeSet(SmoothDateRangePickerFragment view,
                                               int yearStart, int monthStart,
                                               int dayStart, int yearEnd,
                                               int monthEnd, int dayEnd) {
                        // Range months are zero-based, so monthStart 0 becomes 1 in the d/m/y
                        // string. Unlike the retrieve button, the range filters both adapters.
                        String firstDate = dayStart + "/" + (monthStart + 1) + "/" + yearStart;
                        String secondDate = dayEnd + "/" + (monthEnd + 1) + "/" + yearEnd;
                        adapter.retrieve(firstDate, secondDate);
                        cfMilkAdapter.retrieve(firstDate, secondDate);
                    }
                });

    }

    /**
     * For milk, each selected record is deleted locally by code and date, queued with addDelete
     * under its id, and removed from the list. A failure is logged and skipped, and deleted counts
     * only successes. The other branch has no catch, notifies removal by position, then rebuilds
     * from the database with refreshDb. In both branches, the toast pluralises, so 1 gives "1
     * record deleted" and 2 gives "2 records deleted".
     */
    public void delete() {
        if (milk) {
            int deleted = 0;
            int i = 0;
            while (i < cfMilkAdapter.getSelection().size()) {
                try {
                    com.apps.intersofteagles.myherd.POJOs.Milk_record record = cfMilkAdapter.getSelection().get(i);
                    db.deleteCMILK(record.getCode(), record.getDate());
                    db.addDelete(record.getId(), "calf_feeding_milk");
                    cfMilkAdapter.removeItem(cfMilkAdapter.getList().indexOf(record));
                    deleted++;
                } catch (Exception e) {
                    Log.e("ERROR DELETING STUFF", e.getMessage());
                }
                i++;
            }
            Toast.makeText(this, deleted + " " + (deleted > 1 ? "records" : "record") + " deleted", Toast.LENGTH_SHORT).show();
            cfMilkAdapter.getSelection().clear();
        } else {
            int i = 0;
            while (i < adapter.getSelection().size()) {
                CFeeding record = adapter.getSelection().get(i);
                db.delete("id", "date", record.getCalf_id(), record.getDate(), "calf_feeding", record.getIdd());
                adapter.notifyItemRemoved(adapter.getPopulator().indexOf(record));
                db.addDelete(record.getIdd(), "calf_feeding");
                i++;
            }
            adapter.refreshDb();
            adapter.getSelection().clear();
            Toast.makeText(this, i + " " + (i > 1 ? "records" : "record") + " deleted", Toast.LENGTH_SHORT).show();
        }
    }

    // 0 while picking the "from" date, 1 while picking the "to" date
    private int index = 0;
    DatePickerDialog.OnDateSetListener dateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // The picker's months are zero-based, so 0 becomes 1 before smartDate formats the
            // d/m/y text.
            monthOfYear = monthOfYear + 1;
            if (index == 1) {
                to.setText(DbHandler.smartDate(dayOfMonth + "/" + (monthOfYear) + "/" + year));
            } else {
                from.setText(DbHandler.smartDate(dayOfMonth + "/" + (monthOfYear) + "/" + year));
            }
        }
    };

}
