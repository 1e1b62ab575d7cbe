/*
 * Shows a breeding dashboard for the current month. onCreate opens a DbHandler and binds the
 * views, then a worker thread counts the results of each DbHandler query into the int fields and
 * works out a conception rate. The worker then signals the main-thread handler. The handler writes
 * each count as "N cows", steps the arc up to the rate, picks a thumbs-up or thumbs-down icon and
 * fades in eight of the labels one after another. The count fields are shared state: the worker
 * writes them before the message is sent, and the handler reads them after it arrives.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.R;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;

public class BreedingSummary extends AppCompatActivity {
    TextView drying, steaming, served, calved, pdplus, pdminus, due_calved, aborted, no_of_pd, month, total_calved;
    View[] views;
    DbHandler db;
    ArcProgress progress;
    ImageView status;
    /**
     * Each holds the size of one DbHandler result list; the worker thread in populateFields writes
     * them and handleMessage reads them.
     */
    private int dryingCount = 0, steamingCount = 0, servedCount = 0, calvedCount = 0, pdPlus = 0, pdMinus = 0, dueCalvingCount = 0, pdCount = 0, totalCalvedCount = 0, abortedCount = 0;
    /**
     * Percentage of served cows with a positive PD; for example, 12 positive out of 20 served
     * gives 60.0.
     */
    double rate = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breeding_summary2);
        db = new DbHandler(this);
        initUI();
        // Must follow initUI, since the handler that the worker signals writes into the views
        // bound there.
        populateFields();
    }

    public void initUI() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Breeding summary");
        status = findViewById(R.id.status);
        drying = findViewById(R.id.drying);
        steaming = findViewById(R.id.steaming);
        served = findViewById(R.id.served);
        calved = findViewById(R.id.calved);
        pdplus = findViewById(R.id.pdplus);
        pdminus = findViewById(R.id.pdminus);
        due_calved = findViewById(R.id.due_calved);
        aborted = findViewById(R.id.aborted);
        no_of_pd = findViewById(R.id.pd);
        month = findViewById(R.id.month);
        total_calved = findViewById(R.id.total_calved);
        // The heading takes its month from the current time, passed to MDate as a string of
        // milliseconds.
        month.setText(new MDate("" + System.currentTimeMillis()).getMonth() + " Summary");
        progress = findViewById(R.id.conception_rate);
        // Only these eight labels are hidden and faded in; no_of_pd, total_calved and the month
        // heading are visible from the start.
        views = new View[]{drying, steaming, served, calved, pdplus, pdminus, due_calved, aborted};
        for (View view : views) {
            view.setAlpha(0);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread; the message content is ignored and only its arrival matters.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            drying.setText(dryingCount + " cows");
            steaming.setText(steamingCount + " cows");
            served.setText(servedCount + " cows");
            calved.setText(calvedCount + " cows");
            pdplus.setText(pdPlus + " cows");
            pdminus.setText(pdMinus + " cows");
            due_calved.setText(dueCalvingCount + " cows");
            aborted.setText(abortedCount + " cows");
            no_of_pd.setText(pdCount + " cows");
            total_calved.setText(totalCalvedCount + " cows");
            setRate(0);
            // A rate strictly above 50 gets the green thumbs-up; exactly 50.0 gets the red
            // thumbs-down.
            if (rate > 50) {
                status.setImageDrawable(Utils.INSTANCE.icon(BreedingSummary.this, MaterialDesignIconic.Icon.gmi_thumb_up, 20, Color.GREEN));
            } else {
                status.setImageDrawable(Utils.INSTANCE.icon(BreedingSummary.this, MaterialDesignIconic.Icon.gmi_thumb_down, 20, Color.RED));
            }
            animateViews();
        }
    };

    public void populateFields() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                dryingCount = db.getDrying().size();
                steamingCount = db.getSteaming().size();
                // calvedCount passes "now" to getCalved, while totalCalvedCount below passes null;
                // each count is just the size of the returned list.
                servedCount = db.getBreedings("ALL", null).size();
                calvedCount = db.getCalved("now").size();
                totalCalvedCount = db.getCalved(null).size();
                pdPlus = db.getPDiagnostics(false, true).size();
                pdMinus = db.getPDiagnostics(false, false).size();
                dueCalvingCount = db.getDueCalving().size();
                abortedCount = db.getAbortions(null, null).size();
                pdCount = db.getPD().size();
                // Computed in doubles, so a servedCount of 0 gives a non-finite value instead of
                // throwing; for example, pdPlus 12 and servedCount 20 give 60.0.
                rate = (((1.0 * (double) pdPlus) / (double) servedCount) * 100.0);
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    // Steps the progress arc up by one every 30 ms until it reaches the rate
    public void setRate(int i) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progress.setProgress(i);
                // The int cast truncates, so a rate of 59.9 stops the arc at 59; at 60.0 the arc
                // takes 61 steps of 30 ms, about 1.8 seconds.
                if (i < (int) rate) {
                    setRate(i + 1);
                }
            }
        }, 30);
    }

    public void animateViews() {
        for (int i = 0; i < views.length; i++) {
            // Start times are staggered by 200 ms: the first label fades in over 0 to 500 ms, and
            // the eighth starts at 1400 ms and ends at 1900 ms.
            views[i].animate().alpha(1).setDuration(500).setStartDelay(i * 200);
        }
    }
}
