/*
 * Shows one cow's milk production for a chosen month as a line chart, with the cow's share of the
 * herd's milk that month, a daily average, and expandable lists of its treatment, insemination,
 * maternity, deworming and vaccination records. A cow comes from the intent's "code" extra, from
 * the picker started from the menu, or from the name dialog, and each of these ends in loadData.
 * loadData redraws the chart, reloads the five adapters using the cow held in the cow field, and
 * records the code in lastCowCode. Month changes, the skip-days dialog and the chart-style menu
 * toggles redraw from lastCowCode. Chart style and skip count are kept in the "MyHerdSettings"
 * preferences.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.Ai_smallAdapter;
import com.apps.intersofteagles.myherd.Adapters.Calving_SmallAdapter;
import com.apps.intersofteagles.myherd.Adapters.Deworm_SmallAdapter;
import com.apps.intersofteagles.myherd.Adapters.Treat_SmallAdapter;
import com.apps.intersofteagles.myherd.Adapters.Vacc_SmallAdapter;
import com.apps.intersofteagles.myherd.Commoners.DayFormater;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Value;
import com.apps.intersofteagles.myherd.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.wooplr.spotlight.SpotlightView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AnalysisActivity extends AppCompatActivity {
    public static String MYSETTINGS = "MyHerdSettings";
    private DbHandler db;
    LineChart chart;
    DecimalFormat df = new DecimalFormat("#.##");

    Dialog dialog;
    Dialog seek;
    TextView top, percent, average, days,treatments,ai,deworming,vaccination,calving;
    Toolbar toolbar;
    SeekBar seekBar;
    SharedPreferences.Editor editor;
    String PROGRES_KEY="indiprogress";
    /**
     * Number of leading records updateChart leaves out of the chart and average; restored from
     * PROGRES_KEY with a default of 5 and changed by the seek dialog.
     */
    private int limit=0;
    public static String[] months = {
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December"
    };

    /**
     * Month being shown, 1 for January through 12 for December; months[curMonth - 1] is its name.
     */
    int curMonth=1;
    SharedPreferences settings;
    /**
     * Starts as a placeholder with every field empty and is replaced by database lookups, which
     * can set it to null; the cow==null checks guard that case.
     */
    Cow cow=new Cow("","","","","","","","","","","","","","","","","","","","");
    SpotlightView spotlightView;
    String mCode=null;
    boolean curve=false;
    boolean fill =false;
    boolean gridlines =true;
    boolean labels=true;
    TabLayout months_tab;
    RecyclerView treat_small,ai_small,calving_small,deworming_small,vaccination_small;
    Treat_SmallAdapter treat_smallAdapter;
    Ai_smallAdapter aiSmallAdapter;
    Calving_SmallAdapter calvingSmallAdapter;
    Deworm_SmallAdapter deworm_smallAdapter;
    Vacc_SmallAdapter vacc_smallAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setEnterTransition(new Slide());
            getWindow().setExitTransition(new Slide());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);

        // Calendar.MONTH counts from 0, so adding 1 gives the 1-based curMonth; in March it gives
        // 3 and the subtitle reads months[2], "March".
        curMonth=Calendar.getInstance().get(Calendar.MONTH) + 1;

        toolbar=findViewById(R.id.toolbar);
        toolbar.setTitle("Analysis");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(months[curMonth -1]);

        // Settings and editor are set up before setDialog, which reads the stored skip count and
        // writes through the editor when Done is pressed.
        settings = getSharedPreferences(MYSETTINGS, MODE_PRIVATE);
        limit  = settings.getInt(PROGRES_KEY, 5);
        editor=settings.edit();

        fill =settings.getBoolean("fill",true);
        curve=settings.getBoolean("curve",false);
        gridlines =settings.getBoolean("grid",true);
        labels=settings.getBoolean("labels",true);

        setDialog();

        db = new DbHandler(this);
        chart = findViewById(R.id.chart_individual);
        top=findViewById(R.id.top);
        percent=findViewById(R.id.percent);
        average=findViewById(R.id.average);
        ai=findViewById(R.id.ai);
        treatments=findViewById(R.id.treatments);
        deworming=findViewById(R.id.deworming);
        vaccination=findViewById(R.id.vaccination);
        calving=findViewById(R.id.calving);

        months_tab=findViewById(R.id.months_tab);



        // The adapters start with an empty name; loadData fills them once a cow is known.
        treat_smallAdapter=new Treat_SmallAdapter(this,"");
        aiSmallAdapter=new Ai_smallAdapter(this,"");
        calvingSmallAdapter=new Calving_SmallAdapter(this,"");
        deworm_smallAdapter=new Deworm_SmallAdapter(this,"");
        vacc_smallAdapter=new Vacc_SmallAdapter(this,"");

        ai_small=findViewById(R.id.ai_small);
        ai_small.setAdapter(aiSmallAdapter);
        ai_small.setLayoutManager(new LinearLayoutManager(this));

        calving_small=findViewById(R.id.calving_small);
        calving_small.setLayoutManager(new LinearLayoutManager(this));
        calving_small.setAdapter(calvingSmallAdapter);

        treat_small=findViewById(R.id.treat_small);
        treat_small.setLayoutManager(new LinearLayoutManager(this));
        treat_small.setAdapter(treat_smallAdapter);

        deworming_small=findViewById(R.id.deworming_small);
        deworming_small.setLayoutManager(new LinearLayoutManager(this));
        deworming_small.setAdapter(deworm_smallAdapter);

        vaccination_small=findViewById(R.id.vaccination_small);
        vaccination_small.setLayoutManager(new LinearLayoutManager(this));
        vaccination_small.setAdapter(vacc_smallAdapter);


        treatments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecycler(treat_small);
            }
        });

        calving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecycler(calving_small);
            }
        });

        ai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecycler(ai_small);
            }
        });

        deworming.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecycler(deworming_small);
            }
        });

        vaccination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecycler(vaccination_small);
            }
        });

        findViewById(R.id.weight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cow==null) return;
                startActivity(new Intent(AnalysisActivity.this,SingleWeightActivity.class)
                        .putExtra("code",cow.getCowcode()));
            }
        });

        // A code passed in by the caller loads that cow at once and also hides the select menu
        // item and the intro.
        mCode=getIntent().getStringExtra("code");

        if (mCode !=null){
            cow=db.getCowByCode(mCode);
            if (cow !=null){
                loadData(mCode);
            }
        }
        for (String name : months) {
            months_tab.addTab(months_tab.newTab().setText(name));
        }
        // Tab selection is deferred by 100 ms, so the listener added just below is already in
        // place and the selection drives loadData for the current month.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                months_tab.getTabAt(curMonth -1).select();
            }
        },100);
        months_tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // With no cow loaded, changing tabs does nothing, and curMonth keeps its previous
                // value.
                if (cow==null) return;
                curMonth=tab.getPosition()+1;
                loadData(cow.getCowcode());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Grid and axis settings are applied once here; updateChart does not touch them, so they
        // last until the grid or labels menu items change them.
        chart.getAxisLeft().setDrawGridLines(gridlines);
        chart.getAxisRight().setDrawGridLines(gridlines);
        chart.getXAxis().setDrawAxisLine(gridlines);

        chart.getAxisLeft().setEnabled(labels);
        chart.getAxisRight().setEnabled(labels);
        chart.invalidate();

        // Builds the name-picking dialog from the cows in the database at this moment; cows added
        // later do not appear in it.
        addDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 99 is the request code used by the select menu item when it opens CowPicker; the picker
        // returns the chosen code in the "code" extra.
        if (requestCode==99){
            if (resultCode==RESULT_OK){

                String code=data.getStringExtra("code");
                // cow is replaced before the null check, so an unknown code leaves cow null and
                // nothing is reloaded.
                cow=db.getCowByCode(code);
                if (code !=null && cow !=null){
                    loadData(code);
                }
            }
        }
    }

    /**
     * Toggles a record list: GONE becomes VISIBLE, and any other state, including INVISIBLE,
     * becomes GONE.
     */
    public void showRecycler(RecyclerView recyclerView){
        if (recyclerView.getVisibility()==View.GONE){
            recyclerView.setVisibility(View.VISIBLE);
        }else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After 1.5 s the intro is shown only if no cow code came with the intent.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCode==null){
                    showIntro();
                }
            }
        },1500);
    }

    public void showIntro(){
        // Shown once per install: the "analysis_show" flag is committed right after the first
        // showing.
        if (settings.getBoolean("analysis_show",false)){
            return;
        }
        // usageId is new on every call, so repeats are prevented only by the "analysis_show" flag.
        spotlightView=new SpotlightView.Builder(this)
                .introAnimationDuration(400)
                .enableRevalAnimation(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                .performClick(true)
                .fadeinTextDuration(400)
                .headingTvColor(Color.parseColor("#eb273f"))
                .headingTvSize(32)
                .headingTvText("Menu")
                .subHeadingTvColor(Color.parseColor("#ffffff"))
                .subHeadingTvSize(16)
                .subHeadingTvText("Choose a cow to view its individual analysis")
                .maskColor(Color.parseColor("#dc000000"))
                .target(findViewById(R.id.decoy))
                .lineAnimDuration(400)
                .lineAndArcColor(Color.parseColor("#eb273f"))
                .dismissOnTouch(true)
                .dismissOnBackPress(true)
                .enableDismissAfterShown(true)
                .usageId("" + System.currentTimeMillis())
                .show();

        settings.edit().putBoolean("analysis_show",true).commit();
    }

    @Override
    public void onBackPressed() {
        // spotlightView stays null when the intro was never built; the exception is caught and
        // back works normally.
        try{
            if (spotlightView.getVisibility()==View.VISIBLE){
                spotlightView.setVisibility(View.GONE);
                return;
            }
        }catch (Exception ignored){}
        super.onBackPressed();
    }

    public void addDialog(){
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setTitle("Select a cow");
        List<Cow> cows=db.getCows();
        String[] items=new String[cows.size()];
        for (int i = 0;i<cows.size();i++){
            items[i]=cows.get(i).getName();
        }

        // The picked name is looked up again in the database; if the lookup throws, a toast is
        // shown and nothing loads.
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try{
                    cow=db.getCowByName(items[which]);
                }catch (Exception e){
                    Toast.makeText(getBaseContext(),"No cow under such name, please check in cows page",Toast.LENGTH_LONG).show();
                    return;
                }
                String code=cow.getCowcode();
                // A cow with no code falls back to its name as the code passed to loadData.
                if (code==null || code.isEmpty()){
                    code=items[which];
                }
                loadData(code);
            }
        });
        dialog=builder.create();
    }
    /**
     * Static, so it is shared by every instance of this activity; it is empty until a cow is
     * loaded, and redraws from other screens then query with an empty code.
     */
    private static String lastCowCode="";
    /**
     * The adapters load by the name of the cow field, not by cowCode, so callers set cow to the
     * matching cow first; the label counts are read right after each loadFromDb call.
     */
    public void loadData(String cowCode){



        settings.edit().putBoolean("analysed",true).apply();
        updateChart(cowCode);

        calvingSmallAdapter.loadFromDb(cow.getName());
        aiSmallAdapter.loadFromDb(cow.getName());
        treat_smallAdapter.loadFromDb(cow.getName());
        deworm_smallAdapter.loadFromDb(cow.getName());
        vacc_smallAdapter.loadFromDb(cow.getName());

        treatments.setText("Treatments (" +treat_smallAdapter.getItemCount()+")");
        ai.setText("Insemination (" +aiSmallAdapter.getItemCount()+")");
        calving.setText("Maternity (" +calvingSmallAdapter.getItemCount()+")");
        deworming.setText("Deworming (" +deworm_smallAdapter.getItemCount()+")");
        vaccination.setText("Vaccination (" +vacc_smallAdapter.getItemCount()+")");

        lastCowCode=cowCode;
    }
    public void updateChart(String cowCode){
        try {
            // Codes are upper-cased for this lookup only; if it fails, the previous title stays.
            Cow singleCow=db.getCowByCode(cowCode.toUpperCase());
            top.setText("Analysis for " + singleCow.getName());
        }catch (Exception ignored){}

        double sum=0;
        final ArrayList<Entry> entries = new ArrayList<>();
        ArrayList<String> labels=new ArrayList<>();
        List<Object> results = db.getIndiMilkproduction(cowCode,"total",curMonth);

        // skip the first "limit" days only when there are more records than that
        int start=0;
        // Example: with limit 5 and 20 records, points 5 to 19 are plotted (15 points); with 5 or
        // fewer records, none are skipped.
        if (limit<results.size()) {
            start = limit;
        }

        int count=0;
        for(int x = start; x < results.size(); x++){
            // The x value keeps the record's position in results, so skipped records leave a gap
            // at the start of the axis rather than shifting points left.
            entries.add(new Entry(x, Float.valueOf(results.get(x).toString())));
            // Labels count from 1, so record 0 is labelled "1".
            labels.add((x+1)+"");
            sum+=Double.valueOf(results.get(x).toString());
            count++;
        }
        LineDataSet lineDataSet=new LineDataSet(entries,"");
        lineDataSet.setDrawFilled(fill);

        if (curve){
            lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        }
        else lineDataSet.setMode(LineDataSet.Mode.LINEAR);

        lineDataSet.setFillColor(getResources().getColor(R.color.chart1));
        lineDataSet.setColor(getResources().getColor(R.color.chart1));

        LineData data=new LineData(lineDataSet);
        chart.getXAxis().setValueFormatter(new DayFormater(labels));
        chart.setDescription("Milk production");
        chart.setData(data);
        chart.invalidate();
        chart.animateY(2000);

        // The percentage uses every record, including the skipped ones, while the average uses
        // only the plotted sum and count.
        calculatePercentage(results);
        calculateEvening(cowCode);
        calculateMornig(cowCode);
        calculateNoon(cowCode);
        calculateAverage(cowCode,sum,count);
    }

    public void selectMonth(){
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        builder.setItems(months, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                curMonth=which+1;
                getSupportActionBar().setSubtitle(months[which]);
                updateChart(lastCowCode);
            }
        }).setTitle("Choose month to display");
        builder.create().show();
    }
    public void setDialog(){
        AlertDialog.Builder builder= new AlertDialog.Builder(this);
        View view=getLayoutInflater().inflate(R.layout.seeker,null);

        seekBar=view.findViewById(R.id.seekBar);
        days=view.findViewById(R.id.days);
        builder.setView(view);

        seekBar.setProgress(settings.getInt(PROGRES_KEY, 5));
        days.setText(seekBar.getProgress()+" days");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                days.setText(progress+" days");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putInt(PROGRES_KEY, seekBar.getProgress()).commit();
                limit=seekBar.getProgress();
                updateChart(lastCowCode);
            }
        });
        seek=builder.create();
    }
    /**
     * Sums this cow's records, then the herd's milk for curMonth, and shows the ratio with at most
     * two decimals; 150 against 600 gives "25%". When both totals are 0 the division gives NaN and
     * the text becomes "0%".
     */
    public void calculatePercentage(List<Object> indi_results){
        double individualTotal = 0;
        double herdTotal=0;
        for (Object value : indi_results) {
            individualTotal +=Double.valueOf(value.toString());
        }
        for (Value value : db.getPlotableMilk(-1, true, DbHandler.month(curMonth), false, null, null)){
            herdTotal+=value.getValue();
        }
        // The share is computed against the herd total, so a month with no herd milk is what
        // produces the NaN case handled below.
        double total=(individualTotal/herdTotal)*100;
        percent.setText(df.format(total)+"%");

        if (percent.getText().toString().contains("NaN")){
            percent.setText("0%");
        }
    }
    /**
     * The days parameter hides the days TextView field here. Example: sum 45 over 3 records gives
     * "15 lts"; with no plotted records, 0/0 is NaN and getNumber turns it into "0".
     */
    public void calculateAverage(String cowCode,double sum,int days){
        average.setText(getNumber(sum/days)+" lts");
    }
    public void calculateEvening(String cowCode){

    }
    public void calculateMornig(String cowCode){

    }
    public void calculateNoon(String cowCode){

    }

    /**
     * Formats with at most two decimals and no trailing zeros, so 12.5 becomes "12.5" and 3.14159
     * becomes "3.14"; a NaN result is replaced with "0".
     */
    public String getNumber(Double value){
        String number="#.##";
        DecimalFormat format=new DecimalFormat(number);
        String t=format.format(value);
        if (t.toLowerCase().equals("nan")) t="0";

        return t;
    }


    MenuItem fillChart,curveChart,grid,sidelabels;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_analysis,menu);
        // Picking another cow is offered only when none was passed in the intent.
        menu.findItem(R.id.select).setVisible(mCode==null);
        menu.findItem(R.id.month).setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_calendar_note,25,Color.BLACK));

        fillChart=menu.findItem(R.id.fill);
        curveChart=menu.findItem(R.id.curve);
        grid=menu.findItem(R.id.grid);
        sidelabels=menu.findItem(R.id.labels);

        fillChart.setChecked(settings.getBoolean("fill",true));
        curveChart.setChecked(settings.getBoolean("curve",false));
        grid.setChecked(settings.getBoolean("grid",true));
        sidelabels.setChecked(settings.getBoolean("labels",true));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if (id==R.id.select){
            startActivityForResult(new Intent(getBaseContext(), CowPicker.class),99);
            return true;
        }
        // The skip dialog was built once in setDialog, so it reopens with the last slider position
        // even if Done was not pressed.
        if (id==R.id.seek){
            seek.show();
            return true;
        }
        if (id==R.id.month){
            selectMonth();
            return true;
        }
        // Fill and curve are properties of the data set, so they take effect only when updateChart
        // rebuilds it from lastCowCode.
        if (id==R.id.fill){
            fill =!fill;
            editor.putBoolean("fill", fill).commit();
            try {
                if (lastCowCode != null) {
                    updateChart(lastCowCode);
                }
            }catch (Exception ignored){}
        }else if (id==R.id.curve){
            curve =!curve;
            editor.putBoolean("curve", curve).commit();
            try {
                if (lastCowCode != null) {
                    updateChart(lastCowCode);
                }
            }catch (Exception ignored){}
        }else if (id==R.id.grid){
            gridlines =!gridlines;
            editor.putBoolean("grid", gridlines).commit();

            chart.getXAxis().setDrawGridLines(gridlines);
            chart.getAxisLeft().setDrawGridLines(gridlines);
            chart.getAxisRight().setDrawGridLines(gridlines);
            chart.invalidate();
        } else if (id==R.id.labels) {
            labels=!labels;
            editor.putBoolean("labels", labels).commit();
            sidelabels.setChecked(labels);
            chart.getAxisRight().setEnabled(labels);
            chart.getAxisLeft().setEnabled(labels);
            chart.invalidate();
            // Labels returns here after updating its own check mark; the other branches fall
            // through so their check marks are refreshed from the saved preferences below.
            return true;
        }
        fillChart.setChecked(settings.getBoolean("fill",false));
        curveChart.setChecked(settings.getBoolean("curve",false));
        grid.setChecked(settings.getBoolean("grid",true));

        return super.onOptionsItemSelected(item);
    }
}
