/*
 * Shows a farm's feed or store records in four tabs (stock, orders, consumption and a feeding
 * program) and pushes rows not yet sent to the server. The boolean extra "stores" switches modes:
 * it changes the titles, the category choices and the upload endpoints, and it removes the program
 * tab. The field table names the local table behind the selected tab, and tab selection, onResume,
 * the retrieve menu, editing and upload all branch on it. FeedingAdapter and FProgramAdapter
 * report clicks back here, and these drive one shared ActionMode for multi-select delete, edit and
 * select-all. upload posts each unsent row on a worker thread, then messages handler on the main
 * thread to clear progress and refresh the list.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.FProgramAdapter;
import com.apps.intersofteagles.myherd.Adapters.FeedingAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.Commoners.MonroeActivity;
import com.apps.intersofteagles.myherd.Commoners.Reveal;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Dialogs.FeedConstituent;
import com.apps.intersofteagles.myherd.POJOs.Consumption;
import com.apps.intersofteagles.myherd.POJOs.FProgram;
import com.apps.intersofteagles.myherd.POJOs.Order;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Receives list callbacks from both adapters: empty-state changes and clicks from FeedingAdapter,
 * and item clicks from FProgramAdapter.
 */
public class FeedingActivity extends MonroeActivity implements
        FeedingAdapter.EmptyListener, FeedingAdapter.ClickListener, FProgramAdapter.Interactor {
    /**
     * from and to hold the chosen retrieval dates as text produced by DbHandler.smartDate.
     * category holds the current filter label, which is either "ALL" or a key of categories.
     */
    TextView from, to, category;
    RecyclerView recycler;
    View retrieveCard;
    TabLayout tabLayout;
    /**
     * Visible only while the program tab (position 3) is selected.
     */
    View feedingPRogram;
    FeedingAdapter adapter;
    MenuItem retrieveMenu;
    FProgramAdapter programAdapter;
    /**
     * Non-null exactly while a multi-selection is active, because onDestroyActionMode sets it back
     * to null; click handlers test it to choose between selecting a row and opening it.
     */
    ActionMode actionMode;
    LinearLayout retrieveLinear, filter;
    /**
     * Progress indicator used for background uploads, in place of the modal dialog.
     */
    View progreeNode;
    ImageButton retrieve;
    SharedPreferences settings;
    DbHandler db;
    View faded;
    FloatingActionButton fab;
    private View placeholder;
    Toolbar toolbar;
    /**
     * Stays true until the first onStart after install, which persists "first_fed" as false.
     */
    private boolean first;
    private boolean isStores;
    ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Maps a category label to a comma-separated list of single-quoted category names, which
     * getCat hands to the adapter loaders.
     */
    Map<String, String> categories = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView add content;
        // requesting them later throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setEnterTransition(new Fade());
            getWindow().setExitTransition(new Fade());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeding);
        settings = C.prefs(this);
        db = new DbHandler(this);
        // Defaults to true, so the very first launch triggers a stock upload in onStart.
        first = settings.getBoolean("first_fed", true);
        isStores = getIntent().getBooleanExtra("stores", false);
        toolbar = findViewById(R.id.theToolbar);
        toolbar.setTitle(isStores ? "Stores" : "Feeding");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(isStores ? "Stores" : "Feeding");
        feedingPRogram = findViewById(R.id.feedingProgram);
        tabLayout = findViewById(R.id.tabs);

        categories.put("DRUGS", "'Drug','Vaccine','Dewormer','Drugs'");
        // FEEDS exists only in feeding mode; stores mode offers no FEEDS label, so it never needs
        // this key.
        if (!isStores)
            categories.put("FEEDS", "'Concentrates', 'Minerals', 'Fodder', 'Vitamins', 'Proteins', 'Fats', 'Carbohydrates','Feeds','Feed'");
        categories.put("UTILITIES", "'Utilities'");
        categories.put("HARDWARE", "'Hardware'");
        categories.put("EQUIPMENT", "'Equipment'");


        filter = findViewById(R.id.filter);
        category = findViewById(R.id.category);
        // When the user picks a new category, the current tab is reloaded with the new filter. The
        // program tab (position 3) has no case, so it is left as it is; the labels offered depend
        // on the mode.
        C.setOptions(category, new Runnable() {
            @Override
            public void run() {
                switch (tabLayout.getSelectedTabPosition()) {
                    case 0:
                        adapter.loadStock(getCat());
                        break;
                    case 1:
                        adapter.loadOrders(getCat());
                        break;
                    case 2:
                        adapter.loadConsumptions(getCat());
                        break;
                    default:
                }
            }
        }, isStores ? "ALL, DRUGS, UTILITIES, HARDWARE, EQUIPMENT".split(", ") : "ALL, FEEDS".split(", "));

        // Stores mode removes the fourth tab (index 3, the program), so three fixed tabs remain.
        // Feeding mode hides the filter row, because only ALL and FEEDS apply there.
        if (isStores) {
            category.setText("ALL");
            tabLayout.removeTabAt(3);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            category.setText("ALL");
            filter.setVisibility(View.GONE);
        }

        progreeNode = findViewById(R.id.progressNode);

        programAdapter = new FProgramAdapter(this);
        adapter = new FeedingAdapter(this);
        // Tells the adapter which mode it serves before any load runs.
        adapter.setStore(isStores);
        recycler = findViewById(R.id.feedRecycler);
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        fab = findViewById(R.id.fab);
        fab.setImageDrawable(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_plus, 20, Color.WHITE));
        // The button opens AddActivity with "msg" naming the record kind for the selected tab.
        // Only the consumption form also receives isStores, as "bool".
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getBaseContext(), AddActivity.class);
                switch (tabLayout.getSelectedTabPosition()) {
                    case 0:
                        intent.putExtra("msg", "Stock");
                        launch(intent);
                        break;
                    case 1:
                        intent.putExtra("msg", "Orders");
                        launch(intent);
                        break;
                    case 2:
                        intent.putExtra("msg", "Consumption");
                        intent.putExtra("bool", isStores);
                        launch(intent);
                        break;
                    case 3:
                        intent.putExtra("msg", "Program");
                        launch(intent);
                        break;
                    default:
                }
            }
        });

        placeholder = findViewById(R.id.placeholder);

        // Switching tabs sets table, swaps in the matching adapter, clears the FeedingAdapter
        // selection and ends any action mode, so a selection never carries over from one tab to
        // another.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The filter row shows only in stores mode and never on the program tab.
                // retrieveMenu is assigned in onCreateOptionsMenu, so this relies on the menu
                // having been created first.
                filter.setVisibility(tab.getPosition() == 3 || !isStores ? View.GONE : View.VISIBLE);
                // Stock has no date range to retrieve, so the retrieve action is hidden on tab 0.
                retrieveMenu.setVisible(tab.getPosition() != 0);
                feedingPRogram.setVisibility(View.GONE);
                fab.show();
                switch (tab.getPosition()) {
                    case 0:
                        recycler.setAdapter(adapter);
                        // table is read later by onResume, the retrieve button, the options menu,
                        // upload and the edit action.
                        table = "feed_stock";
                        adapter.loadStock(getCat());
                        adapter.getSelection().clear();
                        if (actionMode != null) actionMode.finish();
                        break;
                    case 1:
                        recycler.setAdapter(adapter);
                        table = "feed_orders";
                        adapter.loadOrders(getCat());
                        adapter.getSelection().clear();
                        if (actionMode != null) actionMode.finish();
                        break;
                    case 2:
                        recycler.setAdapter(adapter);
                        table = "feed_consumption";
                        adapter.loadConsumptions(getCat());
                        adapter.getSelection().clear();
                        if (actionMode != null) actionMode.finish();
                        break;
                    case 3:
                        table = "feed_program";
                        // The program tab keeps its own adapter and selection, so only the action
                        // mode is ended here.
                        recycler.setAdapter(programAdapter);
                        if (actionMode != null) actionMode.finish();
                        feedingPRogram.setVisibility(View.VISIBLE);
                        fab.hide();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        retrieveCard = findViewById(R.id.retrievelayout);
        retrieveLinear = findViewById(R.id.retrieveLinear);
        from = findViewById(R.id.from);
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index tells dateSetListener2 which field gets the picked date: 0 means from and
                // 1 means to. Both fields share picker2.
                index = 0;
                picker2.show(getSupportFragmentManager(), "Pick a filter dateks");
            }
        });
        to = findViewById(R.id.to);
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index = 1;
                picker2.show(getSupportFragmentManager(), "Pick a filter dates");
            }
        });
        retrieve = findViewById(R.id.retrieve);
        retrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A field shorter than nine characters counts as not yet chosen, so one empty
                // field is enough to show the toast. The stock table has no date range, so nothing
                // is retrieved on that tab.
                if (to.getText().length() < 9 || from.getText().length() < 9) {
                    Toast.makeText(getBaseContext(), "Choose both dates", Toast.LENGTH_SHORT).show();
                } else if (!table.equals("feed_stock")) {
                    // retrieveDate turns the displayed text back into the form that
                    // adapter.retrieve takes for the range bounds.
                    adapter.retrieve(DbHandler.retrieveDate(from.getText().toString()), DbHandler.retrieveDate(to.getText().toString()));
                }
            }
        });
        Calendar now = Calendar.getInstance();
        // picker2 is built once, opens on today's date, and is reused for both fields.
        picker2 = DatePickerDialog.newInstance(
                dateSetListener2,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH) // Inital day selection
        );
        faded = findViewById(R.id.faded);
    }

    /**
     * Returns null for "ALL", and for any label with no entry in categories. For example, "DRUGS"
     * yields 'Drug','Vaccine','Dewormer','Drugs'.
     */
    private String getCat() {
        // retrieves category of current category header
        final String c = category.getText().toString();
        return "ALL".equals(c) ? null : categories.get(c);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared and saved before the upload starts, so the first-run stock upload
        // happens once whether or not it succeeds.
        if (first) {
            first = false;
            settings.edit().putBoolean("first_fed", false).apply();
            upload("feed_stock", true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open retrieve card and only leaves the screen when the card is not
        // visible.
        if (retrieveCard.getVisibility() == View.VISIBLE)
            Reveal.animateChildrenOut(retrieveLinear, retrieveCard);
        else
            super.onBackPressed();
    }

    /**
     * On Lollipop and later, starts the activity with the fade scene transition set up in
     * onCreate.
     */
    public void launch(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishes any selection on return, for example from AddActivity, and then reloads the
        // list for the current table so edits made elsewhere appear.
        if (actionMode != null) actionMode.finish();
        // Stock, orders and consumption reload through adapter; "feed_program" reloads
        // programAdapter from the database.
        if (table.equals("feed_stock")) adapter.loadStock(getCat());
        else if (table.equals("feed_orders")) adapter.loadOrders(getCat());
        else if (table.equals("feed_program")) programAdapter.refreshDB();
        else adapter.loadConsumptions(getCat());
        // Background uploads for tables with unsent rows are staggered at 0, 400, 800 and 1500 ms,
        // and each upload starts its own thread. The try only covers the immediate stock check and
        // the posting of the delayed tasks, not the tasks themselves when they run.
        try {
            if (db.hasUnsent("feed_stock")) {
                upload("feed_stock", true);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("feed_orders")) {
                        upload("feed_orders", true);
                    }
                }
            }, 400);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("feed_consumption")) {
                        upload("feed_consumption", true);
                    }
                }
            }, 800);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (db.hasUnsent("feed_program")) {
                        upload("feed_program", true);
                    }
                }
            }, 1500);
        } catch (Exception e) {
        }
    }

    /**
     * Called by FeedingAdapter when its list has rows; the placeholder is hidden.
     */
    @Override
    public void isPopulated() {
        placeholder.setVisibility(View.GONE);
    }

    /**
     * Called when the list is empty; the placeholder is shown.
     */
    @Override
    public void isEmpty() {
        placeholder.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoading(boolean loading) {
        // The screen stays on while loading. The progress node and subtitle appear only if the
        // most recent upload was a background one, and a null action bar is ignored.
        if (loading) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (incognito) {
                try {
                    progreeNode.setVisibility(View.VISIBLE);
                    getSupportActionBar().setSubtitle("Synchronizing records...");
                } catch (NullPointerException e) {
                }
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                progreeNode.setVisibility(View.GONE);
                getSupportActionBar().setSubtitle("");
            } catch (NullPointerException ignored) {
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feeding, menu);
        this.retrieveMenu = menu.findItem(R.id.retrieve);
        // Hidden at first because the stock tab, which has no retrieval, is selected on start.
        retrieveMenu.setVisible(false);
        menu.findItem(R.id.refresh).setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_refresh, 25, Color.WHITE));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // A menu upload of the current table runs in the foreground with a modal dialog.
            case R.id.upload:
                upload(table, false);
                return true;
            case R.id.retrieve:
                // The program tab has no retrieval, so the item is consumed with no action.
                if (recycler.getAdapter() == programAdapter) {
                    return true;
                } else if (table.equals("feed_orders") || table.equals("feed_consumption")) {
                    if (retrieveCard.getVisibility() == View.GONE) {
                        // The card is made INVISIBLE first so that it is laid out, and the reveal
                        // runs 100 ms later.
                        retrieveCard.setVisibility(View.INVISIBLE);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Reveal.enterReveal(retrieveCard, retrieveLinear);
                            }
                        }, 100);
                    } else
                        Reveal.animateChildrenOut(retrieveLinear, retrieveCard);
                } else {
                    // This branch only runs for the stock table. After the switch, the retrieve
                    // case falls through to super.onOptionsItemSelected for its result.
                    Toast.makeText(getBaseContext(), "Can't retrieve stock, refresh", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.refresh:
                // Refreshes whichever adapter is currently attached to the recycler.
                if (recycler.getAdapter() == adapter) adapter.refresh();
                else programAdapter.refresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts the records removed in the current delete pass; it is reset before and after each
     * pass.
     */
    int deletedCount = 0;

    /**
     * Deletes every selected row locally and queues its id and table through addDelete, then
     * removes the rows from the adapter, reports the count and ends the action mode.
     */
    public void delete() {
        deletedCount = 0;
        for (int i = 0; i < adapter.getSelection().size(); i++) {
            Object obj = adapter.getSelection().get(i);
            // Each type is deleted by its own key: stock by name, orders by name and date, and
            // consumption by the whole object.
            if (obj instanceof Stock) {
                Stock stock = (Stock) obj;
                db.deleteStock(stock.getName());
                db.addDelete(stock.getId(), "feed_stock");
            } else if (obj instanceof Order) {
                Order order = (Order) obj;
                db.deleteOrder(order.getName(), order.getDate());
                db.addDelete(order.getId(), "feed_orders");
            } else if (obj instanceof Consumption) {
                Consumption consumption = (Consumption) obj;
                db.deleteConsump(consumption);
                db.addDelete(consumption.getId(), "feed_consumption");
            }
            // Counted for every selected object, including one that matches none of the three
            // types.
            deletedCount++;
        }
        adapter.deleteSelection();
        Toast.makeText(this, deletedCount + " items deleted", Toast.LENGTH_SHORT).show();
        if (actionMode != null) actionMode.finish();
        deletedCount = 0;
        runThread(findViewById(R.id.progressNode));
    }

    /**
     * Same flow as delete, for selected feeding-program rows; each row is removed by id, item id
     * and table name.
     */
    public void deleteProgram() {
        deletedCount = 0;
        for (int i = 0; i < programAdapter.getSelection().size(); i++) {
            FProgram program = programAdapter.getSelection().get(i);
            db.delete("id", null, program.getItem_id(), null, "feed_program", program.getId());
            deletedCount++;
        }
        programAdapter.deleteSelection();
        Toast.makeText(this, deletedCount + " items deleted", Toast.LENGTH_SHORT).show();
        if (actionMode != null) actionMode.finish();
        deletedCount = 0;
        runThread(findViewById(R.id.progressNode));
    }

    public void confirm(final int count) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title changes with count: 3 gives "Delete 3 records?" and 1 gives "Delete 1 record".
        // A null cancel listener just closes the dialog.
        builder.setTitle("Delete " + count + " " + (count > 1 ? "records?" : "record"));
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    public void confirm2(final int count) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete " + count + " " + (count > 1 ? "records?" : "record"));
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteProgram();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * True while the current upload runs in the background. It is static, so all instances share
     * it, and onLoading reads it to decide whether to show the progress node.
     */
    public static boolean incognito = false;

    DatePickerDialog picker2;
    /**
     * Starts as feed_stock to match tab 0, which is selected on launch.
     */
    private String table = "feed_stock";
    private int index = 0;
    DatePickerDialog.OnDateSetListener dateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
            // The picker's month is zero-based, so monthOfYear 2 becomes month 3 and the text
            // passed to smartDate reads day/3/year.
            int month = monthOfYear + 1;
            if (index == 1) {
                to.setText(DbHandler.smartDate(dayOfMonth + "/" + month + "/" + year));
            } else {
                from.setText(DbHandler.smartDate(dayOfMonth + "/" + month + "/" + year));
            }
        }
    };

    /**
     * Holds the dialog of the most recent upload. Each call copies its own dialog into dialog, so
     * the handler dismisses the one that belongs to that upload even if another upload starts
     * meanwhile.
     */
    ProgressDialog ringProgressDialog;

    /**
     * Posts every unsent row of the given table to the server. With incognito false the user sees
     * a cancellable dialog; with true only the progress node and subtitle appear.
     */
    public void upload(final String table, final boolean incognito) {
        FeedingActivity.incognito = incognito;
        ringProgressDialog = new ProgressDialog(FeedingActivity.this);
        final ProgressDialog dialog = ringProgressDialog;
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setMessage("Uploading");
        if (!incognito)
            ringProgressDialog.show();

        if (incognito) {
            progreeNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If the unsent rows can't be read, the error is logged and the thread returns
                // without messaging handler.
                Cursor records = null;
                try {
                    records = db.getUnsent(table);
                } catch (Exception e) {
                    Log.e("EXCEPTION ON FEED", String.valueOf(e.getLocalizedMessage()));
                    return;
                }
                // Each row gets its own client, which is shut down after its request, so a failure
                // in one row is logged and the loop moves on to the next.
                while (records.moveToNext()) {
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost request;
                    // The endpoint is chosen by table and mode. The feeding program has a single
                    // endpoint, used for any table that is not orders, consumption or stock.
                    if (table.equals("feed_orders"))
                        if (isStores)
                            request = new HttpPost("https://" + MainActivity.URL + ".appspot.com/dairy/farmStoreOrdersData");
                        else
                            request = new HttpPost("https://" + MainActivity.URL + ".appspot.com/dairy/new_feed_order");
                    else if (table.equals("feed_consumption"))
                        if (isStores)
                            request = new HttpPost("https://" + MainActivity.URL + ".appspot.com/dairy/farmStoreConsumptionData");
                        else
                            request = new HttpPost("https://" + MainActivity.URL + ".appspot.com/farmersDailyFeedingData");
                    else if (table.equals("feed_stock"))
                        if (isStores)
                            request = new HttpPost("https://" + MainActivity.URL + ".appspot.com/dairy/farmStoreData");
                        else
                            request = new HttpPost("https://" + MainActivity.URL + ".appspot.com/dairy/feed_items_and_stock");
                    else
                        request = new HttpPost("https://" + MainActivity.URL + ".appspot.com/dairy/farmersFeedingProgramData");
                    // Rows are read by column position: orders use columns 0 to 7, and the other
                    // tables use 0 to 8. The column order of the table must match each
                    // constructor's parameter order.
                    Order order = null;
                    Consumption consumption = null;
                    Stock stock = null;
                    FProgram program = null;
                    if (table.equals("feed_orders"))
                        order = new Order(records.getString(0), records.getString(1), records.getString(2), records.getString(3), records.getString(4), records.getString(5), records.getString(6), records.getString(7));
                    else if (table.equals("feed_consumption"))
                        consumption = new Consumption(records.getString(0), records.getString(1), records.getString(2), records.getString(3), records.getString(4), records.getString(5), records.getString(6), records.getString(7), records.getString(8));
                    else if (table.equals("feed_stock"))
                        stock = new Stock(records.getString(0), records.getString(1), records.getString(2), records.getString(3), records.getString(4), records.getString(5), records.getString(6), records.getString(7), records.getString(8));
                    else
                        program = new FProgram(records.getString(0), records.getString(1), records.getString(2), records.getString(3), records.getString(4), records.getString(5), records.getString(6), records.getString(7), records.getString(8));

                    Log.e("TABLE::", table);
                    try {
                        // The fields are sent as a URL-encoded form keyed by the farmer id. A row
                        // whose id is the string "none" is sent without row_id.
                        if (table.equals("feed_orders")) {
                            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                            nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                            nameValuePairs.add(new BasicNameValuePair("item_id", order.getName()));
                            // Orders format their date with db.onlineDate, while consumption and
                            // program rows use MDate.getMisc.
                            nameValuePairs.add(new BasicNameValuePair("date", db.onlineDate(order.getDate())));
                            nameValuePairs.add(new BasicNameValuePair("quantity", order.getAmount()));
                            nameValuePairs.add(new BasicNameValuePair("unit_price", order.getCost()));
                            nameValuePairs.add(new BasicNameValuePair("supplier", order.getSupplier()));
                            // The supplier value is sent under both supplier and supplier_name.
                            nameValuePairs.add(new BasicNameValuePair("supplier_name", order.getSupplier()));
                            nameValuePairs.add(new BasicNameValuePair("supplier_id", order.getSupplier_id()));
                            if (!"none".equals(order.getId()))
                                nameValuePairs.add(new BasicNameValuePair("row_id", order.getId()));
                            C.print(nameValuePairs);
                            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                            httpClient.execute(request);
                            Log.e("ORDERSS: ", request.getURI().toURL().toString() + "\n" + table + "  ::date:: ");
                        } else if (table.equals("feed_stock")) {
                            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                            nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                            nameValuePairs.add(new BasicNameValuePair("item", stock.getName()));
                            nameValuePairs.add(new BasicNameValuePair("unit", stock.getUnit()));
                            nameValuePairs.add(new BasicNameValuePair("unit_price", stock.getUnitPrice()));
                            nameValuePairs.add(new BasicNameValuePair("stock", stock.getQty()));
                            nameValuePairs.add(new BasicNameValuePair("item_id", stock.getItem_id()));
                            nameValuePairs.add(new BasicNameValuePair("reorder", stock.getReoder()));
                            nameValuePairs.add(new BasicNameValuePair("category", stock.getCategory()));
                            if (!"none".equals(stock.getId()))
                                nameValuePairs.add(new BasicNameValuePair("row_id", stock.getId()));
                            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            C.print(nameValuePairs);
                            httpClient.execute(request);
                            Log.e("STOCK: ", request.getURI().toURL().toString() + "\n" + table);
                        } else if (table.equals("feed_consumption")) {
                            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                            nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                            nameValuePairs.add(new BasicNameValuePair("item_id", consumption.getName()));
                            nameValuePairs.add(new BasicNameValuePair("group", consumption.getGroup()));
                            nameValuePairs.add(new BasicNameValuePair("date", new MDate(consumption.getDate()).getMisc()));
                            nameValuePairs.add(new BasicNameValuePair("no_of_cows", consumption.getNo_of_cows()));
                            nameValuePairs.add(new BasicNameValuePair("quantity_per_head", consumption.getQuantity_per_head()));
                            nameValuePairs.add(new BasicNameValuePair("total_quantity", consumption.getTotal_quantity()));
                            nameValuePairs.add(new BasicNameValuePair("cost", consumption.getCost()));
                            if (!"none".equals(consumption.getId()))
                                nameValuePairs.add(new BasicNameValuePair("row_id", consumption.getId()));
                            C.print(nameValuePairs);
                            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            httpClient.execute(request);
                            Log.e("CONSUMPS: ", request.getURI().toURL().toString() + "\n" + table + "  ::date:: ");
                        } else {
                            List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                            nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                            nameValuePairs.add(new BasicNameValuePair("item_id", program.getItem_id()));
                            nameValuePairs.add(new BasicNameValuePair("group", program.getGroup()));
                            nameValuePairs.add(new BasicNameValuePair("date", new MDate(program.getStarted()).getMisc()));
                            nameValuePairs.add(new BasicNameValuePair("no_of_cows", program.getNo_of_cows()));
                            nameValuePairs.add(new BasicNameValuePair("quantity_per_head", program.getQuantity_per_head()));
                            nameValuePairs.add(new BasicNameValuePair("total_quantity", program.getTotal_quantity()));
                            nameValuePairs.add(new BasicNameValuePair("cost", program.getCost()));
                            if (!"none".equals(program.getId()))
                                nameValuePairs.add(new BasicNameValuePair("row_id", program.getId()));
                            C.print(nameValuePairs);
                            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            httpClient.execute(request);
                        }
                    } catch (Exception e) {
                        Log.e("EXCEPTION ON FEED", String.valueOf(e.getLocalizedMessage()));
                    }
                    // Releases this row's connections before the next iteration creates a new
                    // client.
                    httpClient.getConnectionManager().shutdown();
                }
                // After the cursor is closed, the handler is sent the mode flag and the dialog of
                // this upload.
                records.close();
                Message message = new Message();
                message.getData().putBoolean("msg", incognito);
                message.obj = dialog;
                handler.sendMessage(message);
            }
        });
        thread.start();
    }

    /**
     * A Handler built with no Looper binds to the thread that creates it; here that is the main
     * thread, when the activity is constructed, so these UI updates run on the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A background upload hides the progress node, and a foreground one dismisses its own
            // dialog. Either way the subtitle is cleared and the FeedingAdapter list is refreshed.
            boolean status = msg.getData().getBoolean("msg");
            try {
                if (status) progreeNode.setVisibility(View.GONE);
                if (!status) ((ProgressDialog) msg.obj).dismiss();
                getSupportActionBar().setSubtitle("");
                try {
                    adapter.refresh();
                } catch (Exception e) {
                }
            } catch (NullPointerException r) {
            }
        }
    };

    /**
     * In selection mode a click toggles the row. Otherwise the clicked object is expected to be a
     * Stock, and its id opens a FeedConstituent dialog.
     */
    @Override
    public void onObjectClicked(Object object, int position) {
        if (actionMode != null) {
            toggleSelection(object, position);
        } else {
            FeedConstituent popup = new FeedConstituent();
            Bundle bundle = new Bundle();
            String id = ((Stock) object).getId();
            bundle.putString("id", id);
            popup.setArguments(bundle);
            popup.show(getSupportFragmentManager(), "jkj");
        }
    }

    @Override
    public void onObjectLongClicked(Object object, int position) {
        // The first long click starts the action mode, and every long click then toggles the row.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleSelection(object, position);
    }

    @Override
    public void onItemLongClicked(FProgram object) {
        // Program rows always pass position 0 to the shared toggleSelection.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleSelection(object, 0);
    }

    @Override
    public void onItemClicked(FProgram object) {
        // A short click on a program row only acts while selecting.
        if (actionMode != null) toggleSelection(object, 0);
    }

    @Override
    public void emptyChecker(boolean mstatus, int position) {
        // Only a false status changes anything: it hides the placeholder.
        if (!mstatus) {
            placeholder.setVisibility(View.GONE);
        }
    }

    /**
     * Runs the selection toolbar for both adapters, choosing between them by which one the
     * recycler currently holds.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @SuppressWarnings("unused")
        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selection_menu, menu);
            IconicsDrawable delete = Utils.INSTANCE.icon(FeedingActivity.this, MaterialDesignIconic.Icon.gmi_delete, 20, Color.BLACK);
            IconicsDrawable select = Utils.INSTANCE.icon(FeedingActivity.this, MaterialDesignIconic.Icon.gmi_select_all, 20, Color.BLACK);
            IconicsDrawable edit = Utils.INSTANCE.icon(FeedingActivity.this, MaterialDesignIconic.Icon.gmi_edit, 20, Color.BLACK);
            menu.findItem(R.id.delete).setIcon(delete);
            menu.findItem(R.id.select_all).setIcon(select);
            menu.findItem(R.id.edit).setIcon(edit);
            // The button is hidden while selecting and shown again in onDestroyActionMode.
            fab.hide();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false tells the framework that invalidate changed nothing in the menu.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    // Asks for confirmation sized to the active adapter's selection; the actual
                    // delete happens in the dialog's callback.
                    if (recycler.getAdapter() == adapter) confirm(adapter.getSelection().size());
                    else confirm2(programAdapter.getSelection().size());
                    return true;

                case R.id.edit:
                    final Intent intent = new Intent(getBaseContext(), AddActivity.class);
                    // Editing allows exactly one selected row; with more, a toast is shown and the
                    // mode stays open. The "msg" values are lowercase here, unlike the FAB's.
                    if (recycler.getAdapter() == adapter) {
                        if (adapter.getSelection().size() > 1) {
                            Toast.makeText(getBaseContext(), "Can only edit one at a time", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        //noinspection ConstantConditions
                        if (table.equals("feed_stock")) {
                            intent.putExtra("msg", "stock");
                            intent.putExtra("name", ((Stock) adapter.getSelection().get(0)).getName());
                        } else if (table.equals("feed_orders")) {
                            intent.putExtra("msg", "orders");
                            intent.putExtra("name", ((Order) adapter.getSelection().get(0)).getName());
                            intent.putExtra("date", ((Order) adapter.getSelection().get(0)).getDate());
                        } else {
                            intent.putExtra("msg", "consumption");
                            intent.putExtra("name", ((Consumption) adapter.getSelection().get(0)).getName());
                            intent.putExtra("date", ((Consumption) adapter.getSelection().get(0)).getDate());
                        }
                    } else {
                        if (programAdapter.getSelection().size() > 1) {
                            Toast.makeText(getBaseContext(), "Can only edit one at a time", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        intent.putExtra("msg", "program");
                        intent.putExtra("name", programAdapter.getSelection().get(0).getItem_id());
                        // For a program row, the group is sent under the "date" key.
                        intent.putExtra("date", programAdapter.getSelection().get(0).getGroup());
                    }
                    // The extras are read before mode.finish(), because onDestroyActionMode clears
                    // both selections.
                    mode.finish();
                    startActivity(intent);
                    return false;

                case R.id.select_all:
                    if (recycler.getAdapter() == adapter) {
                        // Select-all works as a toggle: when every row is already selected it
                        // clears the selection and ends the mode; otherwise it selects everything
                        // and shows the count.
                        if (adapter.allSelected()) {
                            adapter.clearSelection();
                            mode.finish();
                        } else {
                            adapter.selectAll();
                            int size = adapter.getSelection().size();

                            actionMode.setTitle(size + " Selected");
                            actionMode.invalidate();
                        }

                    } else {
                        if (programAdapter.allSelected()) {
                            programAdapter.clearSelection();
                            mode.finish();
                        } else {
                            programAdapter.selectAll();
                            int size = programAdapter.getSelection().size();

                            actionMode.setTitle(size + " Selected");
                            actionMode.invalidate();
                        }
                    }

                    return true;

                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            fab.show();
            // Both selections are cleared whichever adapter was active, and actionMode is nulled
            // so the next long click starts a new mode.
            adapter.clearSelection();
            programAdapter.clearSelection();
            actionMode = null;
        }
    }

    public void toggleSelection(Object object, int position) {
        // Routes the toggle by type, so FProgram rows go to programAdapter and every other object
        // to adapter. actionMode must already be non-null; the callers start it or check it first.
        if (object instanceof FProgram) {
            programAdapter.toggleSelection((FProgram) object, position);
            int count = programAdapter.getSelection().size();
            // Deselecting the last row ends the mode; otherwise the title shows the count, for
            // example "2 Selected".
            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count) + " Selected");
                actionMode.invalidate();
            }
        } else {
            adapter.toggleSelection(object, position);
            int count = adapter.getSelection().size();
            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count) + " Selected");
                actionMode.invalidate();
            }
        }
    }
}
