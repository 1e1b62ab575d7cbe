/*
 * Shows one cow's weight history as a list and a line chart that stay in step. onCreate looks up
 * the cow by the "code" extra and loads its weight records into the data list. It hands that list
 * to the adapter and draws the chart from it through refreshData. Tapping an item opens an
 * edit-or-delete menu. Edits go to AddActivity and are picked up by the reload in onRestart, while
 * deletes update the database, the list, the adapter and the chart at once.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.WRecordingAdapter;
import com.apps.intersofteagles.myherd.Commoners.DayFormater;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Dialogs.HomeSettings;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.WRecording;
import com.apps.intersofteagles.myherd.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.List;

public class SingleWeightActivity extends AppCompatActivity implements WRecordingAdapter.Interactor {
LineChart chart;
    DbHandler db;
    WRecordingAdapter adapter;
    Cow cow;

    RecyclerView recycler;
    /**
     * Feeds both the adapter and the chart, so every change is followed by adapter.setAll and
     * refreshData.
     */
    List< WRecording> data = new ArrayList<>();
    SharedPreferences settings;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_weight);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        db = new DbHandler(this);
        cow = db.getCowByCode(getIntent().getStringExtra("code"));
        chart = findViewById(R.id.line_chart);
        adapter = new WRecordingAdapter(this,null);
        recycler = findViewById(R.id.sick_days);
        recycler.setAdapter(adapter);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        chart.setDescription("");
        chart.setDescriptionColor(getResources().getColor(R.color.orange));
        chart.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        chart.setDrawBorders(false);
        chart.setPinchZoom(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setTextColor(Color.WHITE);
        chart.getXAxis().setTextColor(Color.WHITE);
        // A missing cow ends the activity before the title and refreshData, both of which read
        // cow's name.
        if(cow == null){
            Toast.makeText(this, "Cow no longer exists", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        getSupportActionBar().setTitle("Weight Recording ("+cow.getName()+")");
        ((CollapsingToolbarLayout)findViewById(R.id.toolbar_layout)).setTitle(getSupportActionBar().getTitle());
        data.addAll(db.getWRecording(getIntent().getStringExtra("code")));
        adapter.setAll(data);
        refreshData();
    }

    /**
     * Rebuilds the chart from data. Each record becomes a point at its list index, with its weight
     * as y: weights "250" and "262" give (0, 250) and (1, 262). labels holds the matching date
     * labels for the x axis. Each weight string must parse as a float, or Float.valueOf throws.
     */
    public void refreshData(){
        List<Entry> entries = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        // Loaded once, on first use. The three switches below default to true when unset.
        if(settings == null) settings = getSharedPreferences(HomeSettings.MYSETTINGS,
                Context.MODE_PRIVATE);
        WRecording temp;
        for (int i = 0; i< data.size(); i++){
            temp = data.get(i);
            labels.add(DbHandler.getLabel(temp.getDate()));
            entries.add(new Entry(i,(float)Float.valueOf(temp.getWeight())));
        }

        LineDataSet dataset = new LineDataSet(entries, "Weigh Recording ("+cow.getName()+")");
        dataset.setDrawFilled(settings.getBoolean("fill_home", true));
        dataset.setFillColor(Color.WHITE);
        dataset.setColor(Color.WHITE);
        dataset.setHighlightEnabled(false);
        dataset.setDrawValues(settings.getBoolean("label", true));
        dataset.setMode(settings.getBoolean("curve_home", true)?LineDataSet.Mode.CUBIC_BEZIER : LineDataSet.Mode.LINEAR);
        // This local LineData hides the list field named data for the rest of the method.
        LineData data = new LineData(dataset);
        data.setValueTextColor(Color.WHITE);
        chart.getXAxis().setValueFormatter(new DayFormater(labels));
        // Clearing before setData drops the previous data set, so a redraw after a delete or
        // restart shows only the current list.
        chart.clear();
        chart.setData(data);
        chart.invalidate();
        chart.animateY(1000);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        data.clear();
        data.addAll(db.getWRecording(getIntent().getStringExtra("code")));
        adapter.setAll(data);
        refreshData();
    }

    @Override
    public void emptyChecker(boolean is, int pos) {
        // The adapter calls this to show the empty layout while it has no rows.
        findViewById(R.id.empy_layout).setVisibility(is?View.VISIBLE:View.GONE);
    }

    @Override
    public void onItemClicked(WRecording data) {
        showMenu(data);
    }

    @Override
    public void onItemLongClicked(WRecording data) {
        showMenu(data);
    }

    private void showMenu(final WRecording recording) {
        // Item 0 opens AddActivity with the record's cow id and date. Item 1 asks for confirmation
        // before deleting.
        new AlertDialog.Builder(this).setItems(new String[]{"Edit record", "Delete record"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent intent = new Intent(getBaseContext(),AddActivity.class);
                    intent.putExtra("msg","weight record");
                    intent.putExtra("name",recording.getCow_id());
                    intent.putExtra("date",recording.getDate());
                    startActivity(intent);
                }else confirm(recording);
            }
        }).create().show();
    }

    public void confirm(final WRecording recording){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Delete record");
        builder.setMessage("Are you sure you want to delete this record?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes the row, records the deletion by its id for weight_records, then removes
                // the same object from data so the list and chart match without a reload.
                db.delete("id","date",recording.getCow_id(),recording.getDate(),"weight_records",recording.getIdd());
                db.addDelete(recording.getIdd(), "weight_records");
                data.remove(recording);
                adapter.setAll(data);
                refreshData();
            }
        });
        builder.setNegativeButton("Cancel",null);
        builder.create().show();
    }


}
