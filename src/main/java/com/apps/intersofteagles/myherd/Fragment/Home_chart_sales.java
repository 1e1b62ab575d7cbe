/*
 * Shows a bar chart of milk sales for one calendar month. The data comes from DbHandler, queried
 * with the key "sold", a stored point count and a two-digit month string. onCreateView binds the
 * views, sets selectedMonth to the current month and, unless MainActivity.limited_user is set,
 * loads the chart once. The overflow menu, context menu and month dialog all lead back to
 * refreshData, saveChart or selectMonth. refreshData reports through enoughCheck whether a
 * placeholder should cover the chart, so it needs chart, db and enoughCheck, which only
 * onCreateView assigns.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.DayFormater;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.Commoners.Notify;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Value;
import com.apps.intersofteagles.myherd.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Home_chart_sales extends Fragment {
    /**
     * Overlay that says "Not enough data to plot"; it is shown whenever refreshData gets fewer
     * than two points.
     */
    View placeholder;
    TextView text;
    View menu, refresh, save_chart, filter, chart_menu;
    DbHandler db;
    SharedPreferences settings;
    /**
     * SharedPreferences key for how many points to request; every read falls back to 10.
     */
    String PROGRES_KEY = "seeker";
    /**
     * Holds a 1-based month (1 = January). It indexes months as months[selectedMonth-1] and,
     * padded by month(), filters the query; onCreateView overwrites it with the current month.
     */
    int selectedMonth=1;
    public static String[] months={"January","February","March","April","May","June","July","August","September","October","November","December"};
    /**
     * Copy of the stored point count, re-read on each refresh so a changed setting applies on the
     * next reload.
     */
    private int limit = 0;
    BarChart chart;
    public static String MYSETTINGS = "MyHerdSettings";

    /**
     * Shared by the three overflow-menu buttons: it hides the menu first, then dispatches on the
     * view id, so an unmatched id only closes the menu.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            chart_menu.setVisibility(View.GONE);
            if (v.getId() == R.id.save_chart) {
                saveChart();
            } else if (v.getId() == R.id.refresh_data) {
                refreshData();
            } else if (v.getId() == R.id.filter) {
                selectMonth();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.home_chart_production,container,false);
        db = new DbHandler(getActivity());
        settings = getActivity().getSharedPreferences(MYSETTINGS, Activity.MODE_PRIVATE);
        limit = settings.getInt(PROGRES_KEY,10);
        chart = (BarChart) rootView.findViewById(R.id.chart_production);
        chart_menu=rootView.findViewById(R.id.chart_menu);
        menu=rootView.findViewById(R.id.menu);
        refresh=rootView.findViewById(R.id.refresh_data);
        save_chart=rootView.findViewById(R.id.save_chart);
        filter=rootView.findViewById(R.id.filter);
        // Calendar.MONTH counts from 0, so adding 1 gives the 1..12 range selectedMonth uses; in
        // March this yields 3.
        selectedMonth = Calendar.getInstance().get(Calendar.MONTH)+1;
        chart.setDescription("");
        chart.setDescriptionColor(getResources().getColor(R.color.orange));
        chart.setBackgroundColor(getResources().getColor(R.color.chart_bg));
        chart.getXAxis().setPosition(XAxis.XAxisPosition.TOP);
        chart.setFitBars(true);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);

        placeholder=rootView.findViewById(R.id.placeholder);
        text=(TextView) placeholder.findViewById(R.id.text);
        text.setText("Not enough data to plot");
        text.setTextSize(15);

        // Must be assigned before the refreshData call below, because refreshData ends by calling
        // enough or inadequate on it.
        enoughCheck=new EnoughCheck() {
            @Override
            public void enough() {
                placeholder.setVisibility(View.GONE);
                placeholder.clearAnimation();
            }

            @Override
            public void inadequate() {
                placeholder.setVisibility(View.VISIBLE);
                animate(placeholder);
            }
        };

        // Toggles the overflow menu. When opening, the menu is set INVISIBLE rather than VISIBLE
        // so it gets laid out and sized, and the reveal is posted 100 ms later so enterReveal can
        // read a real width and height for its clipping circle.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chart_menu.getVisibility() == View.VISIBLE)
                    chart_menu.setVisibility(View.GONE);
                else {
                    chart_menu.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enterReveal(chart_menu);
                        }
                    }, 100);
                }
            }
        });

        save_chart.setOnClickListener(clickListener);
        refresh.setOnClickListener(clickListener);
        filter.setOnClickListener(clickListener);

        // A tap on the chart only dismisses an open menu and does nothing else.
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chart_menu.getVisibility()==View.VISIBLE)
                    chart_menu.setVisibility(View.GONE);
            }
        });
        // For limited users no query runs here, so the chart stays without data.
        if(!MainActivity.limited_user)
            refreshData();
        return rootView;
    }

    /**
     * Builds one bar per returned Value, with the list index as the x position and the Value label
     * as the axis text. For example, three rows give bars at x = 0, 1, 2 and three labels. It then
     * applies the data and updates the placeholder.
     */
    public void refreshData() {
        List<BarEntry> entries1 = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // settings is null only if this runs before onCreateView. It is then fetched from the
        // attached activity, so the fragment must be attached.
        if(settings==null){
            settings = getActivity().getSharedPreferences(MYSETTINGS, Activity.MODE_PRIVATE);
        }
        limit = settings.getInt(PROGRES_KEY,10);

        // The month argument is always two characters, e.g. selectedMonth 4 is passed as "04".
        List<Value> values=db.getMilk_sales_plot("sold",limit,month(selectedMonth));
        for(int i=0;i<values.size();i++){
            entries1.add(new BarEntry(i,values.get(i).getValue()));
            labels.add(values.get(i).getLabel());
        }

        //add the entries to DataSet
        BarDataSet dataSet = new BarDataSet(entries1, "Milk sales ("+months[selectedMonth-1]+")");
        dataSet.setColor(getResources().getColor(R.color.darkgrey));
        dataSet.setBarBorderColor(getResources().getColor(R.color.colorPrimary));
        // Bar values are drawn only on small charts. With the default limit of 10 they are hidden;
        // with a limit of 5 they show unless the "label" preference is false.
        dataSet.setDrawValues((limit<8&&settings.getBoolean("label",true)));
        dataSet.setHighlightEnabled(false);

        BarData data = new BarData(dataSet);
        data.setBarWidth(0.92f);
        chart.getXAxis().setValueFormatter(new DayFormater(labels));
        // A granularity of 1 stops the axis from placing labels between whole x positions, so each
        // label from labels lines up with one bar index.
        chart.getXAxis().setGranularity(1.0f); // only intervals of 1 day
        // The dataset is still built for limited users but is never handed to the chart.
        if(!MainActivity.limited_user) {
            chart.setData(data);
            chart.invalidate();
            chart.animateY(1000);
        }

        // Zero or one point counts as too little data and shows the placeholder; two or more hide
        // it.
        if (labels.size() > 1)
            enoughCheck.enough();
        else
            enoughCheck.inadequate();
    }

    /**
     * Fades the given view from transparent to opaque over 2000 ms with a decelerating curve,
     * starting after a 500 ms offset.
     */
    public void animate(View chart) {
        AlphaAnimation fadein = new AlphaAnimation(0, 1);
        fadein.setDuration(2000);
        fadein.setStartOffset(500);
        fadein.setInterpolator(new DecelerateInterpolator());
        AlphaAnimation fadein2 = new AlphaAnimation(0,1);
        fadein2.setDuration(3000);
        fadein2.setInterpolator(new DecelerateInterpolator());
        chart.startAnimation(fadein);
    }

    /**
     * Returns true only when it found the menu showing and closed it; when the menu is GONE or
     * INVISIBLE, it changes nothing and returns false.
     */
    public boolean menuOpen() {
        if (chart_menu.getVisibility() == View.VISIBLE) {
            chart_menu.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Circular reveal centred in the view, growing from radius 0 to the longer side. For a 200 x
     * 80 view the centre is (100, 40) and the final radius is 200. createCircularReveal needs API
     * 21, so older devices just show the view.
     */
    void enterReveal(View myView) {
        // previously invisible view
        myView.setVisibility(View.INVISIBLE);

        // get the center for the clipping circle
        int cx = myView.getWidth() / 2;
        int cy = myView.getHeight() / 2;

        // get the final radius for the clipping circle
        int finalRadius = Math.max(myView.getWidth(), myView.getHeight());

        //if API level < 21 ,set visibility to view
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            myView.setVisibility(View.VISIBLE);
        else {

            // create the animator for this view (the start radius is zero)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);

            // make the view visible and start the animation
            myView.setVisibility(View.VISIBLE);
            anim.setDuration(1000);
            anim.start();

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_chart, menu);
    }


    /**
     * Any item that is neither save nor filter falls through to refreshData. The base method's
     * result is returned in every case.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_chart) {
            saveChart();
        } else if (item.getItemId() == R.id.filter) {
            selectMonth();
        }else {
            refreshData();
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Saves the chart image to the gallery at quality 85, named "Sales " plus a date built from
     * the current time in milliseconds. If saving fails, a toast appears and no notification is
     * sent.
     */
    public void saveChart(){
        MDate maDate=new MDate(""+System.currentTimeMillis());
        final String name="Sales "+maDate.getSaveDate();
        if (!chart.saveToGallery(name,85)) {
            Toast.makeText(getActivity(), "Could not save chart", Toast.LENGTH_SHORT).show();
            return;
        }
        Notify notify=new Notify(getActivity());
        notify.notifyUser(name);
    }

    /**
     * Stays null until onCreateView sets it, which is why refreshData cannot run before the view
     * exists.
     */
    Home_chart_sales.EnoughCheck enoughCheck;

    /**
     * Callbacks refreshData uses to say whether at least two points were returned (enough) or not
     * (inadequate).
     */
    public interface EnoughCheck {
        void enough();
        void inadequate();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Pads to two digits for the query: 4 gives "04", while 11 stays "11".
     */
    public String month(int num){
        if(num<10){
            return "0"+num;
        }
        else return ""+num;
    }

    /**
     * Lists the months in calendar order, so a tapped position of 0..11 becomes month 1..12.
     * Choosing one reloads the chart for that month at once.
     */
    public void selectMonth(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(months, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                selectedMonth=which+1;
                refreshData();
            }
        });
        AlertDialog alertDialog = builder.setTitle("Choose month to display").create();
        alertDialog.show();
    }
}
