/*
 * Shows the current month's milking and sales statistics and animates progress toward monthly milk
 * and sales targets. initValues reads the targets from preferences on a worker thread and queries
 * the database for best and worst records. It then posts to the main-thread handler, which fills
 * the labels, loads month totals and starts UpdateMilkTarget. That task chains into
 * UpdateSaleTarget. The loading1 and loading2 flags span this chain so that a refresh from the
 * menu is ignored while the arcs animate. Labelled views open cow, client, milking or sales
 * screens, and a one-time showcase leads into a hand animation over the refresh hint.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.apps.intersofteagles.myherd.Activity.v2.milking.MilkActivity;
import com.apps.intersofteagles.myherd.Activity.v2.sales.MilkSalesActivity;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Value;
import com.apps.intersofteagles.myherd.R;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;

import java.text.DecimalFormat;
import java.util.Calendar;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class StatisticsActivity extends AppCompatActivity {

    DbHandler db;

    /*User set values*/
    float  milk_production_target = 0,milk_sale_target;
    /**
     * One-based month: onCreate adds 1 to Calendar.MONTH, which counts from 0, so January is 1.
     */
    int curMonth = 0;

    /**
     * The loading flags are true while the milk or sale arc animation runs, and refresh checks
     * both. The autogenerate flag mirrors the "auto" preference.
     */
    boolean loading1 = false,loading2 = false,autogenerate = true;


    Toolbar toolbar;
    TextView best_milker,best_milk,worst_milk,worst_milker;
    TextView worst_day,best_day,best_day_milk,worst_day_milk,most_litres_sold;
    TextView best_sale_day,worst_sale_day,most_cost,best_sale_cost,best_sale_litres,worst_sale_litres,worst_sale_cost;
    TextView milk_target,sale_target,milk_reading,sale_reading,best_client;
    SharedPreferences.Editor editor;

    /**
     * The worker thread in initValues assigns these and handleMessage reads them. They stay null
     * until a query succeeds.
     */
    Value bestMilker,worstMilker,bestDay,worstDay,bestSale,worstSale,allMilk,allSales,bestClient;

    ArcProgress milk_progress,sale_progress;
    /**
     * Labels kept from the last handler pass so the click listeners can look up the cow or client.
     * They stay null if the handler failed before setting them.
     */
    private String best_Milker,worst_Milker,best_Client;

    SharedPreferences settings;

    View toucher,touch_hand;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The whole label update is in one try. If any Value is still null, the
            // NullPointerException skips every later label in this block, and the block fails
            // silently.
            try{
                best_Milker = bestMilker.getLabel();

                best_milker.setText(best_Milker);best_milk.setText(bestMilker.getValue()+" Lts");
                worst_Milker = worstMilker.getLabel();
                worst_milker.setText(worst_Milker);worst_milk.setText(worstMilker.getValue()+" Lts");

                best_day.setText(new MDate(bestDay.getLabel()).getShort());worst_day.setText(new MDate(worstDay.getLabel()).getShort());
                best_day_milk.setText(bestDay.getValue()+" Lts");worst_day_milk.setText(worstDay.getValue()+" Lts");

                best_Client = bestClient.getLabel();
                best_client.setText(best_Client);
                most_cost.setText(n((double)bestClient.getValue2())+" Ksh");most_litres_sold.setText(bestClient.getValue()+" Lts");

                best_sale_day.setText(new MDate(bestSale.getLabel()).getShort());best_sale_litres.setText(bestSale.getValue()+" Lts");best_sale_cost.setText(n((double)bestSale.getValue2())+" Ksh");
                worst_sale_day.setText(new MDate(worstSale.getLabel()).getShort());worst_sale_litres.setText(worstSale.getValue()+" Lts");worst_sale_cost.setText(n((double)worstSale.getValue2())+" Ksh");

                milk_target.setText(milk_production_target+" Lts");sale_target.setText(milk_sale_target+" Ksh");
                // When the sale target is NaN its text would contain "NaN", so it is shown as "0%"
                // instead.
                if(sale_target.getText().toString().contains("NaN")){sale_target.setText("0%");}

            }catch (Exception e){

            }

            // These month totals are queried here on the main thread, unlike the best and worst
            // queries, which run on the worker thread.
            try {
                allMilk = db.getPeriodicMilkrecords(DbHandler.month(curMonth),"m");
                allSales = db.getPeriodicSales(DbHandler.month(curMonth),"m");

                sale_reading.setText(allSales.getValue2()+" Ksh");milk_reading.setText(allMilk.getValue()+" Lts");

                // The step is how far each progress tick moves. A milk value2 above 100000 gives
                // 100, above 50000 gives 10, otherwise 2. A larger step means fewer
                // publishProgress calls for large totals.
                int step = 2;
                if(allMilk.getValue2()>100000){step = 100;}
                else if(allMilk.getValue2()>50000){step = 10;}

                // Passes the litre total and the step. UpdateMilkTarget's onPostExecute then
                // starts the sale animation, so the two arcs fill one after the other.
                new UpdateMilkTarget().execute((double)allMilk.getValue(),(double)step);//Update targets

            }catch (Exception e){

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistics);
        db = new DbHandler(this);

        curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

        // The same preferences file holds "auto", "mTarget" and "sTarget", which setTargets writes
        // and initValues reads.
        settings = getSharedPreferences("MyHerdSettings", Context.MODE_PRIVATE);

        autogenerate = settings.getBoolean("auto",true);
        editor = settings.edit();
        initUI();
        // initUI must run first, because the handler posted by initValues writes into the views it
        // looks up.
        initValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. The showcase sequence is keyed by the id "startSequence".
        showCase();
    }

    public void initValues(){
        // Database work runs off the main thread. Results come back through
        // handler.sendEmptyMessage so the views are only touched on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                autogenerate = settings.getBoolean("auto",true);
                // With auto on, stored targets are ignored and the default is 30 times the best
                // day of the month. With auto off, the stored value is used, falling back to the
                // same default if none is saved.
                milk_production_target = autogenerate?calculateDefaultMilkTarget():settings.getFloat("mTarget", calculateDefaultMilkTarget());
                milk_sale_target = autogenerate?calculateDefaultSaleTarget():settings.getFloat("sTarget", calculateDefaultSaleTarget());
                // A target of zero would make the progress division meaningless, so zero also
                // falls back to the computed default.
                milk_sale_target = milk_sale_target==0?calculateDefaultSaleTarget():milk_sale_target;
                milk_production_target = milk_production_target==0? calculateDefaultMilkTarget():milk_production_target;

                // Each query pair has its own try, so a failure in one group leaves only that
                // group's fields unchanged, which is null on the first load.
                try {
                    bestMilker = db.getBestProducer(DbHandler.month(curMonth),"m",false);
                    worstMilker = db.getBestProducer(DbHandler.month(curMonth),"m",true);
                }catch (Exception e){

                }
                try {
                    bestDay = db.getBestMilkDay(DbHandler.month(curMonth),"m",false);
                    worstDay = db.getBestMilkDay(DbHandler.month(curMonth),"m",true);
                }catch (Exception e){

                }
                try {
                    bestClient = db.getBestClient(DbHandler.month(curMonth),"m",false);
                    bestSale = db.getBestSaleDay(DbHandler.month(curMonth),"m",false);
                    worstSale = db.getBestSaleDay(DbHandler.month(curMonth),"m",true);
                }catch (Exception e){

                }

                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    public void initUI()
    {
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The subtitle holds the current month text from MDate. The date click handlers append it
        // to the short day label to rebuild a full date.
        getSupportActionBar().setSubtitle(new MDate(""+System.currentTimeMillis()).getMonth());

        toucher = findViewById(R.id.toucher);
        ((TextView)toucher.findViewById(R.id.touch_text)).setText("Use this to refresh\nand recalculate the values");
        touch_hand = toucher.findViewById(R.id.touch_hand);

        best_milker = findTextView(R.id.best_milker);best_milk = findTextView(R.id.best_milk);
        worst_milk = findTextView(R.id.worst_milk);worst_milker = findTextView(R.id.worst_milker);

        best_day = findTextView(R.id.best_day);sale_target = findTextView(R.id.sale_target);sale_reading = findTextView(R.id.sale_reading);
        worst_day  = findTextView(R.id.worst_day);best_day_milk = findTextView(R.id.best_day_milk);worst_day_milk = findTextView(R.id.worst_day_milk);

        milk_target = findTextView(R.id.milk_target);milk_reading = findTextView(R.id.milk_reading);best_client=  findTextView(R.id.best_client);

        best_sale_day = findTextView(R.id.best_sale_day);worst_sale_day  = findTextView(R.id.worst_sale_day);most_litres_sold = findTextView(R.id.most_litres_sold);
        most_cost  = findTextView(R.id.most_cost);best_sale_cost = findTextView(R.id.best_sale_cost);
        best_sale_litres = findTextView(R.id.best_sale_litres);
        worst_sale_litres = findTextView(R.id.worst_sale_litres);worst_sale_cost =  findTextView(R.id.worst_sale_cost);

        milk_progress = (ArcProgress) findViewById(R.id.milk_progress);sale_progress = (ArcProgress) findViewById(R.id.sale_progress);


        best_client.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A client is opened only if the label was loaded and still matches a stored
                // client. Otherwise a toast asks the user to load clients first.
                if(best_Client==null || db.getClient(best_Client)==null){Toast.makeText(StatisticsActivity.this, "Ensure you have loaded all your clients first", Toast.LENGTH_SHORT).show();}
                else{openClient(best_Client);}
            }
        });

        best_milker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks the cow up by its displayed name and passes its cow code to
                // AnalysisActivity. A name with no matching cow shows "Cow not found".
                if(best_Milker==null || db.getCowByName(best_Milker)==null){Toast.makeText(StatisticsActivity.this, "Cow not found", Toast.LENGTH_SHORT).show();}
                else{
                    openCow(db.getCowByName(best_Milker).getCowcode());
                }
            }
        });

        worst_milker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(worst_Milker==null || db.getCowByName(worst_Milker)==null){Toast.makeText(StatisticsActivity.this, "Cow not found", Toast.LENGTH_SHORT).show();}
                else{
                    openCow(db.getCowByName(worst_Milker).getCowcode());
                }
            }
        });

        best_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent homescr = new Intent(getBaseContext(),MilkActivity.class);
                // Rebuilds a date from the short day text plus the month subtitle, then passes it
                // in database form as "date1" so MilkActivity opens on that day.
                homescr.putExtra("date1",new MDate(best_day.getText().toString() +" " +getSupportActionBar().getSubtitle().toString()).getDBdate());
                startActivity(homescr);
            }
        });

        best_sale_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent homescr = new Intent(getBaseContext(),MilkSalesActivity.class);
                // Same date rebuild as the best day, but opens the sales screen.
                homescr.putExtra("date1",new MDate(best_sale_day.getText().toString() +" " +getSupportActionBar().getSubtitle().toString()).getDBdate());
                startActivity(homescr);
            }
        });

        worst_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent homescr = new Intent(getBaseContext(),MilkActivity.class);
                homescr.putExtra("date1",new MDate(worst_day.getText().toString() +" " +getSupportActionBar().getSubtitle().toString()).getDBdate());
                startActivity(homescr);
            }
        });

        worst_sale_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent homescr = new Intent(getBaseContext(),MilkSalesActivity.class);
                homescr.putExtra("date1",new MDate(worst_sale_day.getText().toString() +" " +getSupportActionBar().getSubtitle().toString()).getDBdate());
                startActivity(homescr);
            }
        });

    }

    public void openCow(String id)
    {
        final Intent homescr = new Intent(this,AnalysisActivity.class);
        homescr.putExtra("code",id);
        startActivity(homescr);
    }

    public void openClient(String names)
    {
        final Intent homescr = new Intent(getBaseContext(),ClientDetail.class);
        homescr.putExtra("name",names);

        // Shared-element transitions need API 21, so older devices get a plain start. The "name"
        // transition name links best_client to the matching view in ClientDetail.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            Pair<View, String> p1 = Pair.create((View)best_client, "name");
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(this, p1);
            startActivity(homescr, options.toBundle());
        }
        else {startActivity(homescr);}
    }

    /**
     * Formats a double into decimal format
     * @param v The double number to format
     * @return The formatted double in string format
     */
    public String n(Double v)
    {
        try {
            // Groups thousands and keeps at most two decimals: 12345.678 becomes "12,345.68" and
            // 1200.0 becomes "1,200".
            String format = "#,###.##";
            DecimalFormat df = new DecimalFormat(format);
            String re = df.format(v);
            // NaN input formats to a non-number string, which is shown as "0" when it reads "nan"
            // in any letter case.
            if (re.toLowerCase().equals("nan")) {
                re = "0";
            }
            return ((re)) ;
        }catch (Exception h){return (v)+"";}
    }

    /*Generic animations*/
    public void animate(View vf){
        // Recursively shifts each child 20 pixels down and slides it back, with 100 ms more start
        // delay per child index, so siblings ripple in one after another.
        if (vf instanceof ViewGroup) {
            for(int i=0; i<((ViewGroup)vf).getChildCount();i++){
                final View child = ((ViewGroup)vf).getChildAt(i);
                child.setTranslationY(20);

                child.animate()
                        .translationY(1)
                        .setDuration(400).setStartDelay(i*100);


                if (child instanceof ViewGroup) {
                    animate(child);
                }
            }
        }
    }

    public float calculateDefaultMilkTarget()
    {
        // The default milk target is 30 times the best milking day this month: a best day of 40 L
        // gives 1200 L.
        return 30*db.getBestMilkDay(DbHandler.month(curMonth),"m",false).getValue();
    }

    public float calculateDefaultSaleTarget()
    {
        // Uses value2 of the best sale day, the amount the handler shows in Ksh, times 30.
        return 30*db.getBestSaleDay(DbHandler.month(curMonth),"m",false).getValue2();
    }

    private TextView findTextView(int id){return (TextView)findViewById(id);}

    /**
     * Fakes a filling animation. Work in doInBackground only publishes counts, and the arc is set
     * on the main thread in onProgressUpdate.
     */
    class UpdateMilkTarget extends AsyncTask<Double,Double,Integer>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading1 = true;

        }

        @Override
        protected void onProgressUpdate(Double... values) {
            // The progress shown is the count as a percentage of the milk target. With a target of
            // 300 L and a step of 2, a count of 148 gives 49.
            milk_progress.setProgress((int)((values[0]/milk_production_target)*100));
        }

        @Override
        protected Integer doInBackground(Double... doubles) {



            // x is an int and advances by the step, which is at least 2 here, so the loop ends.
            // For a total of 150 it publishes 0, 2 and so on up to 148, never the total itself.
            for(int x=0;x<doubles[0];x=(int)(x+doubles[1])){

                publishProgress((double)x);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // loading1 is cleared before the sale task starts. execute runs onPreExecute at once
            // on this thread, setting loading2, so refresh stays blocked between the two tasks.
            loading1 = false;

            // Same step thresholds as for milk, applied to the month's sales amount.
            int step = 2;
            if(allSales.getValue2()>100000){step = 100;}
            else if(allSales.getValue2()>50000){step = 10;}

            new UpdateSaleTarget().execute((double)allSales.getValue2(),(double)step);//Update targets

        }
    }

    class UpdateSaleTarget extends AsyncTask<Double,Double,Integer>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading2 = true;

        }

        @Override
        protected void onProgressUpdate(Double... values) {
            // The divisor is the sale target in Ksh, so the arc shows the amount sold as a
            // percentage of that target.
            sale_progress.setProgress((int)((values[0]/milk_sale_target)*100));
        }

        @Override
        protected Integer doInBackground(Double... doubles) {

            for(int x=0;x<doubles[0];x=(int)(x+doubles[1])){
                publishProgress((double)x);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // Only after this are both flags false, which lets refresh run initValues again.
            loading2 = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_statistics, menu);
        // Replaces the menu's refresh icon with a white iconic refresh glyph drawn at size 25.
        menu.findItem(R.id.action_refresh).setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_refresh, 25, Color.WHITE));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_set_target) {
            setTargets();
            return true;
        }

        if (id == R.id.action_refresh) {
            // Refresh is ignored while either arc animation is running, so the tasks do not
            // overlap.
            if(!loading2 && !loading1) {initValues();}
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    public void setTargets()
    {
        View alert = getLayoutInflater().inflate(R.layout.set_targets,null,false);
        final CheckBox auto = (CheckBox)alert.findViewById(R.id.auto);
        final EditText milk = (EditText)alert.findViewById(R.id.milk);
        final EditText sale = (EditText)alert.findViewById(R.id.sale);

        // Checking "auto" hides the manual inputs, because initValues ignores stored targets while
        // auto is on.
        auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                milk.setVisibility(b?View.GONE:View.VISIBLE);
                sale.setVisibility(b?View.GONE:View.VISIBLE);
            }
        });

        // The listener is attached before setChecked, so the field visibility matches the saved
        // flag when the dialog opens.
        auto.setChecked(settings.getBoolean("auto",true));

       new AlertDialog.Builder(this)
                .setView(alert)
                .setTitle("SET MONTHLY TARGETS")
                .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String ml = milk.getText().toString();
                        String sl = sale.getText().toString();
                        // Each target is saved only if its field is non-empty and parses as a
                        // float. Invalid text is silently dropped and the earlier stored value is
                        // kept.
                        try{if(ml!=null && !ml.equals("")){editor.putFloat("mTarget",Float.parseFloat(ml)).commit();}}catch (NumberFormatException e){}
                        try{if(sl!=null && !sl.equals("")){editor.putFloat("sTarget",Float.parseFloat(sl)).commit();}}catch (NumberFormatException e){}
                        // The auto flag is saved on every click of SAVE, even when neither field
                        // is saved, and initValues then reloads using the new settings.
                        editor.putBoolean("auto",auto.isChecked()).commit();
                        Toast.makeText(StatisticsActivity.this.getBaseContext(), "Targets saved", Toast.LENGTH_SHORT).show();
                        initValues();
                    }
                })
                .setNegativeButton("CANCEL",null)
                .create().show();
    }

    public void showCase()
    {
        try{
            MaterialShowcaseView mPersonHelp = new MaterialShowcaseView.Builder(this)
                    .setDismissTextColor(getResources().getColor(R.color.chatName))
                    .setDismissText("OK").setTargetTouchable(true)
                    .setDismissOnTouch(true).setDismissOnTargetTouch(true)
                    .setContentText("Tap on any field with a grey background to launch more details about it")
                    .setTitleText("MORE DETAILS")
                    .setTarget(best_milker)
                    .setDelay(1000)
                    .build();


            MaterialShowcaseView sale_progress_help = new MaterialShowcaseView.Builder(this)
                    .setDismissTextColor(getResources().getColor(R.color.chatName))
                    .setDismissText("OK").setTargetTouchable(true)
                    .setContentText("This will show your progress in regard to the targets set")
                    .setTitleText("TARGET PROGRESS")
                    .setTarget(milk_progress)
                    .setDelay(1000)
                    .build();


            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(1000);

            // The sequence shows the target-progress hint first, at position 0, then the details
            // hint, at position 1, each after a 1000 ms delay.
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "startSequence");

            sequence.setConfig(config);

            sequence.addSequenceItem(sale_progress_help);

            sequence.addSequenceItem(mPersonHelp);

            sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
                @Override
                public void onDismiss(MaterialShowcaseView itemView, int position) {
                    // Dismissing the second item, at position 1, moves the tour on to the refresh
                    // hint animation.
                    if (position == 1) {showTutorial();}
                }
            });

            sequence.start();

        }catch (Exception e){Log.e("SHOW CASE", ""+e.getMessage());}
    }

    /**
     * The overlay hides on tap or when the hand animation ends, whichever comes first.
     */
    public void showTutorial(){

        toucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toucher.setVisibility(View.GONE);
            }
        });

        final Animation tourAnimation = new ScaleAnimation(0.8f,1f,0.8f,1f);
        // A repeat count of 3 means four 2000 ms pulses of the hand, about 8 seconds in all,
        // before onAnimationEnd hides the overlay.
        tourAnimation.setRepeatCount(3);
        tourAnimation.setDuration(2000);
        tourAnimation.setInterpolator(new DecelerateInterpolator());

        tourAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                toucher.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        // The overlay starts 200 pixels above its place and slides down over 500 ms after a 500 ms
        // delay. The hand pulse begins only when that slide ends.
        toucher.setTranslationY(-200);
        toucher.setVisibility(View.VISIBLE);
        toucher.animate().setStartDelay(500)
                .setDuration(500)
                .alpha(1)
                .translationY(1)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        touch_hand.startAnimation(tourAnimation);

                    }
                });

    }

}
