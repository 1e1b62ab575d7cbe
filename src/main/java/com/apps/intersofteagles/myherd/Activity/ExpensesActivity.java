/*
 * Hosts the expense screens in a three-page pager (list at 0, chart at 1, add/edit form at 2) and
 * sends toolbar, tab, date-picker and selection events to those fragments according to the current
 * page index. Dates chosen in two pickers either filter the list to one day or, through the
 * from/to fields and the shared index flag, bound a range retrieval. Rows that the local database
 * reports as unsent are posted one by one to the online service on a worker thread. A main-thread
 * Handler then clears the progress indicator and refreshes the list. Long-clicking an expense
 * starts an action mode whose selection drives delete, select-all and single-item edit.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.transition.Explode;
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
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Adapters.ExpensePagerAdapter;
import com.apps.intersofteagles.myherd.Adapters.Expense_Adapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MonroeActivity;
import com.apps.intersofteagles.myherd.Commoners.Reveal;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.Expense_chart;
import com.apps.intersofteagles.myherd.Fragment.Expenses_add;
import com.apps.intersofteagles.myherd.Fragment.Expenses_list;
import com.apps.intersofteagles.myherd.POJOs.Expense;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ExpensesActivity extends MonroeActivity implements Expense_Adapter.ClickListener{
    Expenses_list list;
    Expenses_add addFrag;
    Expense_chart chart;
    Toolbar toolbar;
    ViewPager viewPager;
    FloatingActionButton fab;
    TabLayout tabLayout;
    View progressNode;
    /**
     * Which range field picker2 fills: 0 for the from field, 1 for the to field. Each field's
     * click handler sets it just before opening the picker, and dateSetListener2 reads it back.
     */
    private int index = 0;
    TextView from;
    TextView to;
    View retrieveCard;
    LinearLayout retrieveLinear;
    ImageButton retrieve;

    /*
    Date picker stuff
     */
    DatePickerDialog picker;
    /**
     * picker feeds the single-day list filter opened from the filter menu item; picker2 is shared
     * by both range fields and tells them apart through index.
     */
    DatePickerDialog picker2;

    DbHandler db;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this runs ahead
        // of super.onCreate and the layout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setExitTransition(new Explode());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expenses);
        db = new DbHandler(this);
        toolbar = (Toolbar)findViewById(R.id.exp_toolbar);
        toolbar.setTitle("Expenses");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressNode = findViewById(R.id.progressNode);
        viewPager = (ViewPager)findViewById(R.id.exp_viewpager);
        // The order of addFragment calls fixes the page positions (list 0, chart 1, add 2), and
        // every getCurrentItem and setCurrentItem check in the class relies on that order.
        list = new Expenses_list();
        chart = new Expense_chart();
        ExpensePagerAdapter adapter = new ExpensePagerAdapter(getSupportFragmentManager());
        adapter.addFragment(list,"List");
        adapter.addFragment(chart,"Chart");
        addFrag = new Expenses_add();
        adapter.addFragment(addFrag,"Add");
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout)findViewById(R.id.exp_tablayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(tabSelectedListener);

        fab = (FloatingActionButton)findViewById(R.id.exp_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From the list page the button jumps to the add form; on any other page it only
                // hides itself.
                if(viewPager.getCurrentItem() == 0){
                    viewPager.setCurrentItem(2);
                }else{
                    fab.setVisibility(View.INVISIBLE);
                }
            }
        });

        retrieveCard = findViewById(R.id.retrievelayout);
        retrieveLinear = (LinearLayout)findViewById(R.id.retrieveLinear);

        from = (TextView)findViewById(R.id.from);
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index = 0;
                picker2.show(getSupportFragmentManager(),"Pick a filter dateks");
            }
        });
        to = (TextView)findViewById(R.id.to);
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                index = 1;
                picker2.show(getSupportFragmentManager(),"Pick a filter dates");

            }
        });
        retrieve = (ImageButton)findViewById(R.id.retrieve);
        retrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields need at least nine characters, which the code takes to mean that a
                // date was picked; otherwise a toast asks for both. Each field's text goes through
                // DbHandler.retrieveDate before list.retrieve receives the range.
                if(to.getText().length() >= 9 && from.getText().length() >= 9){
                    list.retrieve(DbHandler.retrieveDate(from.getText().toString()),DbHandler.retrieveDate(to.getText().toString()));
                }else{
                    Toast.makeText(getBaseContext(),"Choose both dates",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Both pickers open on today's date; Calendar.MONTH is zero-based, which matches what the
        // picker expects.
        Calendar c = Calendar.getInstance();
         picker =  DatePickerDialog.newInstance(dateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
         picker2 =  DatePickerDialog.newInstance(dateSetListener2, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // A caller can open the activity directly on the add form by setting the extra "msg" to
        // "add"; a missing or different extra leaves the list page showing.
        String key = getIntent().getStringExtra("msg");
        if(key != null){
            if(key.equals("add")){
             viewPager.setCurrentItem(2);
            }
        }

        setTitle();
    }
    /**
     * Replaces the toolbar title "Expenses" with the current month abbreviated by the "MMM"
     * pattern in the default locale, followed by " Expenses".
     */
    public void setTitle(){
        Date date = Calendar.getInstance().getTime();
        DateFormat dateFormat = new SimpleDateFormat("MMM");
        String strDate = dateFormat.format(date);
        getSupportActionBar().setTitle(strDate + " Expenses");
    }

    DatePickerDialog.OnDateSetListener dateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
            // The picker's month is zero-based, so monthOfYear = 2 becomes 3 and the text reads
            // "5/3/" plus the year, with no zero padding.
            int month = monthOfYear + 1;
            // index 1 means the to field opened the picker; any other value fills the from field.
            if(index == 1){
                to.setText(DbHandler.smartDate(dayOfMonth + "/" + month + "/" + year));
            }else {
                from.setText(DbHandler.smartDate(dayOfMonth + "/" + month + "/" + year));
            }
        }
    };

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
            // Builds the day as day/month/year with no padding, shows it in a toast, and passes
            // the same string to list.filterDate without formatting it through DbHandler.
            int month = monthOfYear + 1;
            Toast.makeText(ExpensesActivity.this,"Showing..\n " + dayOfMonth + "/" + month + "/" + year,Toast.LENGTH_SHORT).show();
            list.filterDate(dayOfMonth + "/" + month + "/" + year);
        }
    };

    @Override
    public void emptyCheck() {
        try {
            list.summarise();
        }catch (Exception e){}
    }

    @Override
    public void onBackPressed() {
        // Back closes an open retrieve card with an animation instead of leaving the activity.
        if(retrieveCard.getVisibility() == View.VISIBLE){
            Reveal.animateChildrenOut(retrieveLinear,retrieveCard);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_expenses, menu);
        menu.findItem(R.id.refresh).setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_refresh,25,Color.WHITE));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each action applies only on the list page, except refresh, which also redraws the chart
        // on page 1. All branches then fall through to super.
        if(id == R.id.refresh){
            if(viewPager.getCurrentItem() == 0)
            list.refreshAdapter();
            else if(viewPager.getCurrentItem() == 1)
                chart.refreshChart();
        }else if(id == R.id.filter){
            if(viewPager.getCurrentItem() == 0)
            picker.show(getSupportFragmentManager(),"exp");
        }else if(id == R.id.upload){
            if(viewPager.getCurrentItem() == 0)
            upload(false);
        }else if(id == R.id.retrieve){
            if(viewPager.getCurrentItem() == 0){
                // The card is switched from GONE to INVISIBLE so that it gets laid out and
                // measured. The reveal starts 100 ms later on that laid-out view. If the card is
                // not GONE, it is animated out instead.
                if(retrieveCard.getVisibility() == View.GONE){
                    retrieveCard.setVisibility(View.INVISIBLE);
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Reveal.enterReveal(retrieveCard,retrieveLinear);
                        }
                    },100);
                }else{
                    Reveal.animateChildrenOut(retrieveLinear,retrieveCard);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
    ProgressDialog ringProgressDialog;

    /**
     * When incognito is true, no dialog appears; the upload shows only the progress node and a
     * toolbar subtitle. When it is false, a cancelable "Uploading" dialog appears. Either way,
     * handler hides the matching indicator after the thread finishes.
     */
    public void upload(boolean incognito) {
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setMessage("Uploading");
        if(!incognito) {
            ringProgressDialog.show();
        }
        if(incognito) {
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");
        }

        // Network calls run off the main thread. The worker touches no views and reports
        // completion to handler through a Message.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                /*
                Send info to the online db
                 */
                Cursor records = db.getUnsent("expense_records");
                // Sends one POST per unsent row; if a row fails, the error is logged and the loop
                // moves on to the next row.
                while (records.moveToNext()){
                    // Each row gets its own client, and its connection manager is shut down after
                    // the request whether or not the request failed.
                    HttpClient client = new DefaultHttpClient();
                    HttpPost post = new HttpPost("https://www." + MainActivity.URL + ".appspot.com/dairy/expenses");

                    // The constructor receives the cursor's first six columns in order, so the
                    // column order from getUnsent has to line up with its parameters.
                    Expense expense = new Expense(records.getString(0),
                            records.getString(1),
                            records.getString(2),
                            records.getString(3),
                            records.getString(4),
                            records.getString(5)
                    );
                    try {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                        nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                        nameValuePairs.add(new BasicNameValuePair("item", expense.getItem()));
                        nameValuePairs.add(new BasicNameValuePair("date", db.onlineDate(expense.getDate())));
                        nameValuePairs.add(new BasicNameValuePair("cost", expense.getCost()));
                        nameValuePairs.add(new BasicNameValuePair("category", expense.getCategory()));
                        // row_id is added only when the expense id is not the literal "none";
                        // otherwise the post omits that field.
                        if(!"none".equals(expense.getId())){
                            nameValuePairs.add(new BasicNameValuePair("row_id",expense.getId()));
                        }

                        C.print(nameValuePairs);

                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                        client.execute(post);
                    } catch (final Exception e) {
                        Log.e("EXPENSE_UPLOAdERR::",String.valueOf(e.getMessage()));
                    }
                    client.getConnectionManager().shutdown();
                }
                records.close();
                // The incognito flag is stored in the message's data bundle under "msg" so that
                // handleMessage knows which indicator to hide.
                Message message = new Message();
                message.getData().putBoolean("msg",incognito);
                handler.sendMessage(message);
            }
        });
        t.start();
    }
    /**
     * Keeps the pager in step with the tabs, ends any selection mode on a tab change, and sets the
     * floating button and page state for each tab.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
           viewPager.setCurrentItem(tab.getPosition());
            if(actionMode != null) //If there's a selection
            actionMode.finish();
            switch (tab.getPosition()){
                case 0:
                    fab.setVisibility(View.VISIBLE);
                    // On returning to the list, unsent rows are uploaded silently after 400 ms;
                    // any exception from the check is dropped.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(db.hasUnsent("expense_records")){
                                    upload(true);
                                }
                            }catch (Exception e){}
                        }
                    },400);

                    break;
                case 1:
                    fab.setVisibility(View.INVISIBLE);
                    chart.refreshChart();
                    break;
                case 2:
                    fab.setVisibility(View.INVISIBLE);
                    // The add form is reset each time its tab is selected.
                    addFrag.reset();
                    break;
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };
    /**
     * Created with the no-argument constructor while the activity is being constructed on the main
     * thread, so messages from the upload thread are handled on the main thread, where views may
     * be changed.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            boolean incognito = msg.getData().getBoolean("msg");
            try {
                // Hides whichever indicator upload showed, clears the subtitle, and reloads the
                // list so that it reflects the upload.
                if(incognito)
                progressNode.setVisibility(View.GONE);
                if(!incognito)
                ringProgressDialog.dismiss();
                getSupportActionBar().setSubtitle("");
                list.refreshAdapter();
            }catch (NullPointerException e){}
        }};

    @Override
    public void onExpenseClicked(Expense expense,int position) {
        // A plain click toggles an item only while a selection is active; otherwise it does
        // nothing here.
        if (actionMode != null) {
            toggleSelection(expense,position);
        }
    }

    @Override
    public void onExpenseLongClicked(Expense expense,int position) {
        // A long click starts selection mode if it is not already running and then toggles the
        // item, so the first long click selects it.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        toggleSelection(expense,position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaving the screen ends any selection. Returning also starts a silent upload when unsent
        // rows exist.
        if(actionMode != null){ actionMode.finish();}
        try{
            if(db.hasUnsent("expense_records")){
                upload(true);
            }
        }catch (Exception e){}
    }

    public void toggleSelection(Expense expense,int position) {
        list.toggleSelection(expense,position);
        int count = list.getSelection().size();
        // Removing the last selected item ends the mode. Its destroy callback then clears the
        // selection and sets actionMode back to null.
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + " Selected");
            actionMode.invalidate();
        }
    }

    ActionMode actionMode;
    ActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * Drives the contextual toolbar: while the mode is active, the tab bar switches to the dark
     * colour with a 300 ms fade-in, and the primary colour comes back on exit.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selection_menu, menu);
            IconicsDrawable delete =  Utils.INSTANCE.icon(ExpensesActivity.this, MaterialDesignIconic.Icon.gmi_delete,20, Color.BLACK);
            IconicsDrawable select_all = Utils.INSTANCE.icon(ExpensesActivity.this, MaterialDesignIconic.Icon.gmi_select_all,20,Color.BLACK);
            IconicsDrawable edit = Utils.INSTANCE.icon(ExpensesActivity.this, MaterialDesignIconic.Icon.gmi_edit,20,Color.BLACK);
            menu.findItem(R.id.delete).setIcon(delete);
            menu.findItem(R.id.select_all).setIcon(select_all);
            menu.findItem(R.id.edit).setIcon(edit);
            tabLayout.setAlpha(0f);
            tabLayout.setBackgroundResource(R.color.colorPrimaryDark);
            tabLayout.animate().alpha(1f).setDuration(300);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    confirm();
                    return true;
                case R.id.select_all:
                    // if every item is selected then select none else select all
                    if (list.allSelected()) {
                        list.clearSelection();
                        mode.finish();
                    } else {
                        list.selectAll();
                        int count = list.getSelection().size();
                        actionMode.setTitle(String.valueOf(count) + " Selected");
                        actionMode.invalidate();
                    }
                    return true;
                case R.id.edit:{
                    // More than one selected item is refused with a toast; toggleSelection ends
                    // the mode once the selection empties. Both branches return false.
                    if(list.getSelection().size() > 1){
                        Toast.makeText(getBaseContext(),"Can only edit one item at a time",Toast.LENGTH_SHORT).show();
                        return false;
                    }else {
                        Expense exp = list.getSelection().get(0);
                        // The page switch runs before edit, so any reset done for the add tab
                        // happens first and does not wipe the expense just loaded.
                        viewPager.setCurrentItem(2);
                        addFrag.edit(exp);
                        return false;
                    }
                }
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            tabLayout.setBackgroundResource(R.color.colorPrimary);
            list.clearSelection();
            actionMode = null;
        }
    }
    public void confirm(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Pluralises the title: one row gives "Delete 1 record", and three rows give "Delete 3
        // records?".
        builder.setTitle("Delete " + list.getSelection().size() + " " + ((list.getSelection().size() > 1) ? "records?" : "record"));
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rows are deleted only while the list page is showing. The mode is then finished,
                // which clears the selection, and runThread receives the progress node. Cancel
                // only dismisses the dialog.
                if(viewPager.getCurrentItem() == 0){
                    list.deleteSelected();
                }
                if( actionMode!= null)
                    actionMode.finish();
                runThread(findViewById(R.id.progressNode));
            }
        });
        builder.setNegativeButton("Cancel",null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
