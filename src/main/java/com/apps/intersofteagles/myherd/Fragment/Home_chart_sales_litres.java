/*
 * Shows a line chart of litres of milk sold in one calendar month. The data comes from DbHandler,
 * queried with the key "litres", a stored point count and a two-digit month string. onCreateView
 * binds the views and callbacks, selects the current month and always loads data once. The
 * overflow menu, context menu and month dialog lead to refreshData, saveChart or selectMonth.
 * Fill, curve style and value labels follow stored preferences, and enoughCheck toggles a
 * placeholder when fewer than two points return; refreshData relies on chart, db and enoughCheck,
 * all set in onCreateView.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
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
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.Commoners.DayFormater;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.Commoners.Notify;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Value;
import com.apps.intersofteagles.myherd.R;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Home_chart_sales_litres extends Fragment {
    /**
     * Overlay shown, with a fade-in, when a refresh returns fewer than two points.
     */
    View placeholder;
    View menu, refresh, save_chart, filter, chart_menu;
    DbHandler db;
    SharedPreferences settings;
    /**
     * Preference key for the number of points to request; every read uses 10 as the default.
     */
    String PROGRES_KEY = "seeker";
    public static String[] months={"January","February","March","April","May","June","July","August","September","October","November","December"};
    /**
     * Copy of the stored point count, re-read on every refresh so a changed setting applies on the
     * next reload.
     */
    private int limit = 0;
    /**
     * A 1-based month used as months[selectedMonth-1] for the legend and, zero-padded, as the
     * query filter; onCreateView replaces the initial 1 with the current month.
     */
    int selectedMonth=1;

    public static String MYSETTINGS = "MyHerdSettings";
    LineChart chart;

    /**
     * Handles the three overflow-menu buttons: the menu is always hidden first, then the action is
     * chosen by view id.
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
        View rootView=inflater.inflate(R.layout.home_chart_sales_litres,container,false);
        placeholder=rootView.findViewById(R.id.placeholder);

        settings = getActivity().getSharedPreferences(MYSETTINGS, Context.MODE_PRIVATE);
        limit = settings.getInt(PROGRES_KEY,10);
        chart_menu=rootView.findViewById(R.id.chart_menu);
        menu=rootView.findViewById(R.id.menu);
        refresh=rootView.findViewById(R.id.refresh_data);
        save_chart=rootView.findViewById(R.id.save_chart);
        filter=rootView.findViewById(R.id.filter);

        chart = (LineChart) rootView.findViewById(R.id.chart_sales_litres);
        db = new DbHandler(getActivity());
        // Calendar.MONTH runs 0..11, so adding 1 matches the 1..12 range used everywhere else; in
        // December this yields 12.
        selectedMonth = Calendar.getInstance().get(Calendar.MONTH)+1;
        chart.setDescription("");
        chart.setDescriptionColor(getResources().getColor(R.color.orange));
        chart.getAxisLeft().setDrawGridLines(false);
        chart.setBackgroundColor(getResources().getColor(R.color.chart_bg));

        chart.setPinchZoom(false);

        // Assigned before refreshData runs at the end of onCreateView, because refreshData calls
        // it unconditionally.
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

        // Opening the menu first makes it INVISIBLE so it is measured, and waits 100 ms before the
        // reveal so enterReveal sees real dimensions; a second tap hides it.
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chart_menu.getVisibility()==View.VISIBLE)
                    chart_menu.setVisibility(View.GONE);
                else {
                    chart_menu.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            enterReveal(chart_menu);
                        }
                    },100);
                }
            }
        });

        save_chart.setOnClickListener(clickListener);
        refresh.setOnClickListener(clickListener);
        filter.setOnClickListener(clickListener);

        // Tapping the chart closes an open menu and has no other effect.
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chart_menu.getVisibility()==View.VISIBLE)
                    chart_menu.setVisibility(View.GONE);
            }
        });

        // Unlike a limited-user check, this load always runs when the view is created.
        refreshData();
        return rootView;
    }

    /**
     * Closes the menu and returns true only if it was VISIBLE; otherwise it leaves it alone and
     * returns false.
     */
    public boolean menuOpen(){
        if(chart_menu.getVisibility()==View.VISIBLE){
            chart_menu.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Turns each returned Value into a point at x = its list index, with its label kept in the
     * same position in labels. For example, five rows give x = 0..4. It then styles the line from
     * preferences, replaces the chart data and updates the placeholder.
     */
    public void refreshData() {
        List<Entry> entries = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Covers a call made before onCreateView set settings; it needs an attached activity.
        if(settings==null){
            settings = getActivity().getSharedPreferences(MYSETTINGS, Context.MODE_PRIVATE);
        }
        limit = settings.getInt(PROGRES_KEY,10);

        // The month is passed zero-padded, so selectedMonth 7 is sent as "07".
        List<Value> values=db.getMilk_sales_plot("litres", limit,month(selectedMonth));

        for(int i=0;i<values.size();i++){
            labels.add(values.get(i).getLabel());
            entries.add(new Entry(i,values.get(i).getValue()));
        }

        //add the entries to DataSet
        LineDataSet dataSet = new LineDataSet(entries, "Litres sold ("+months[selectedMonth-1]+")");
        dataSet.setDrawFilled(settings.getBoolean("fill_home", true));
        dataSet.setFillColor(getResources().getColor(R.color.chart1));
        dataSet.setColor(getResources().getColor(R.color.chart1));
        // Point values are drawn only when fewer than 14 points are requested and "label" is not
        // false. The default limit of 10 therefore shows them, while a limit of 14 hides them.
        dataSet.setDrawValues((limit<14&&settings.getBoolean("label",true)));
        dataSet.setHighlightEnabled(false);
        // The "curve_home" preference chooses smoothed cubic Bezier lines when true or missing,
        // and straight segments when false.
        dataSet.setMode(((settings.getBoolean("curve_home", true)) ? LineDataSet.Mode.CUBIC_BEZIER : LineDataSet.Mode.LINEAR));

        LineData data = new LineData(dataSet);

        chart.getXAxis().setValueFormatter(new DayFormater(labels));
        // Clears the old data before setting the new set, so the line from the previous month does
        // not remain.
        chart.clear();
        chart.setData(data);
        chart.invalidate();
        chart.animateY(1000);

        // Zero or one point shows the placeholder; two or more hide it.
        if (labels.size() > 1)
            enoughCheck.enough();
        else
            enoughCheck.inadequate();
        // Runs after the 1000 ms Y animation above has had time to finish, then asks for focus on
        // the chart.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                chart.animate();
                chart.requestFocus();
            }
        }, 1000);
    }

    /**
     * Fades the view in from fully transparent over 2000 ms, starting 500 ms after the call and
     * slowing towards the end.
     */
    public void animate(View chart) {
        AlphaAnimation fadein = new AlphaAnimation(0, 1);
        fadein.setDuration(2000);
        fadein.setStartOffset(500);
        fadein.setInterpolator(new DecelerateInterpolator());
        AlphaAnimation fadein2 = new AlphaAnimation(0, 1);
        fadein2.setDuration(3000);
        fadein2.setInterpolator(new DecelerateInterpolator());
        chart.startAnimation(fadein);
    }

    /**
     * Reveals the view with a circle centred in it that grows from radius 0 to the longer side.
     * For example, a 300 x 120 view gets centre (150, 60) and radius 300. Below API 21 the view is
     * just made visible.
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            myView.setVisibility(View.VISIBLE);
        } else {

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

    /**
     * Null until onCreateView assigns it, so refreshData must not be called before then.
     */
    Home_chart_sales_litres.EnoughCheck enoughCheck;

    /**
     * Callbacks through which refreshData reports whether the chart has at least two points.
     */
    public interface EnoughCheck {
        void enough();
        void inadequate();
    }

    //MENU

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_chart, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the save, refresh and filter ids trigger an action; any other item just reaches the
        // base method.
        if (item.getItemId() == R.id.save_chart) {
            saveChart();
        } else if (item.getItemId() == R.id.refresh_data) {
            refreshData();
        } else if (item.getItemId() == R.id.filter) {
            selectMonth();
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Writes the chart to the gallery at quality 85, named "Litres sold " plus a date built from
     * the current time in milliseconds. On failure it shows a toast and returns before notifying.
     */
    public void saveChart(){
        MDate maDate=new MDate(""+System.currentTimeMillis());
        final String name="Litres sold "+maDate.getSaveDate();
        if (!chart.saveToGallery(name,85)) {
            Toast.makeText(getActivity(), "Could not save chart", Toast.LENGTH_SHORT).show();
            return;
        }
        Notify notify=new Notify(getActivity());
        notify.notifyUser(name);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Zero-pads to two characters for the query: 9 becomes "09" and 10 stays "10".
     */
    public String month(int num){
        if(num<10){
            return "0"+num;
        }
        else return ""+num;
    }

    /**
     * The dialog lists months in calendar order, so position 0..11 maps to month 1..12, and the
     * chart reloads as soon as one is picked.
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
