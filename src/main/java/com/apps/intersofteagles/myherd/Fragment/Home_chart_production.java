/*
 * Draws a line chart of milk production for one month, using points from
 * DbHandler.getPlotableMilk. The number of points comes from the shared preference "seeker"
 * (default 10), and fill, curve and label options come from other preference keys. A menu button
 * opens a small panel with a circular reveal, and its save, refresh and filter buttons save the
 * chart to the gallery, reload the data or pick a month. After each load, EnoughCheck shows an
 * animated placeholder when fewer than two points exist, and hides it otherwise. showIntro shows a
 * one-time spotlight hint on the menu button.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
import com.wooplr.spotlight.SpotlightView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Home_chart_production extends Fragment {

    LineChart chart;
    DbHandler db;
    /**
     * Set in onCreateView. refreshData calls it to show or hide the placeholder depending on how
     * many points were loaded.
     */
    EnoughCheck enoughCheck;
    View filter, chart_menu, refresh, save_chart, menu,placeholder;
    /**
     * Preference file name. It is public and static, so other classes can open the same settings.
     */
    public static String MYSETTINGS = "MyHerdSettings";
    /**
     * Preference key holding the number of points to plot. Both readers fall back to 10 when it is
     * unset.
     */
    String PROGRES_KEY="seeker";
    SharedPreferences settings;
    /**
     * Passed to getPlotableMilk as the number of points, and read again from settings on every
     * refresh.
     */
    private int limit = 0;
    /**
     * Indexed with selectedMonth - 1, because selectedMonth runs from 1 to 12.
     */
    public static String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    /**
     * A 1-based month. onCreateView replaces this default with the current month.
     */
    int selectedMonth = 1;

    /**
     * Callback that refreshData uses to report whether enough points were loaded to draw a line.
     */
    public interface EnoughCheck {
        void enough();

        void inadequate();

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_chart_sales, container, false);
        placeholder=v.findViewById(R.id.placeholder);
        settings = getActivity().getSharedPreferences(MYSETTINGS, getActivity().MODE_PRIVATE);
        limit = settings.getInt(PROGRES_KEY, 10);
        chart = (LineChart) v.findViewById(R.id.chart_sales);
        db = new DbHandler(getActivity());
        chart_menu = v.findViewById(R.id.chart_menu);
        menu=v.findViewById(R.id.menu);
        refresh = v.findViewById(R.id.refresh_data);
        save_chart = v.findViewById(R.id.save_chart);
        filter = v.findViewById(R.id.filter);
        chart.setDescription("");
        chart.setDescriptionColor(getResources().getColor(R.color.orange));
        chart.setBackgroundColor(getResources().getColor(R.color.chart_bg));
        chart.setDrawBorders(false);

        chart.setPinchZoom(false);
        // enough hides the placeholder and stops its fade. inadequate shows it and starts the
        // fade-in.
        enoughCheck = new EnoughCheck() {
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
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the button while the panel is open closes it. Otherwise the panel opens
                // with a reveal.
                if (chart_menu.getVisibility() == View.VISIBLE)
                    chart_menu.setVisibility(View.GONE);
                else {
                    // INVISIBLE, unlike GONE, still takes part in layout. The 100 ms delay gives
                    // the panel time to be measured before enterReveal reads its size.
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
        // Tapping the chart closes an open menu panel.
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chart_menu.getVisibility() == View.VISIBLE) {
                    chart_menu.setVisibility(View.GONE);
                }
            }
        });

        // Calendar.MONTH is 0-based, so March gives 2, which becomes 3.
        selectedMonth = Calendar.getInstance().get(Calendar.MONTH)+1;
        // Has to run after enoughCheck is assigned above, because refreshData reports through it.
        refreshData();
        chart.getAxisLeft().setDrawGridLines(false);
        chart.setBackgroundColor(getResources().getColor(R.color.chart_bg));


        return v;
    }
    public void showIntro(){
        // The "chart_shows" flag limits the hint to one showing per install of these settings.
        if (settings.getBoolean("chart_shows",false))return;
        new SpotlightView.Builder(getActivity())
                .introAnimationDuration(400)
                .enableRevalAnimation(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                .performClick(true)
                .fadeinTextDuration(400)
                .headingTvColor(Color.parseColor("#eb273f"))
                .headingTvSize(32)
                .headingTvText("Chart")
                .subHeadingTvColor(Color.parseColor("#ffffff"))
                .subHeadingTvSize(16)
                .subHeadingTvText("Use this button to\nmodify charts")
                .maskColor(Color.parseColor("#dc000000"))
                .target(menu)
                .lineAnimDuration(400)
                .lineAndArcColor(Color.parseColor("#eb273f"))
                .dismissOnTouch(true)
                .dismissOnBackPress(true)
                .enableDismissAfterShown(true)
                .usageId(System.currentTimeMillis()+"")
                .show();
        // commit writes the flag synchronously, before this method returns.
        settings.edit().putBoolean("chart_shows",true).commit();
    }
    /**
     * Closes the menu panel if it is open and returns true. Returns false when it was already
     * closed.
     */
    public boolean menuOpen(){
        if (chart_menu.getVisibility()==View.VISIBLE){
            chart_menu.setVisibility(View.GONE);
            return true;
        }else
            return false;

    }
    public void refreshData() {
            try {
                List<Entry> list = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                // Opens the preferences here if settings has not been set yet.
                if (settings == null)
                    settings = getActivity().getSharedPreferences(MYSETTINGS, getActivity().MODE_PRIVATE);
                limit = settings.getInt(PROGRES_KEY, 10);
                // The month is passed zero-padded, e.g. May becomes "05".
                List<Value> values = db.getPlotableMilk(limit, true, month(selectedMonth), true, null, null);
                for (int i = 0; i < values.size(); i++) {
                    labels.add(values.get(i).getLabel());
                    // Each point's x value is its list index. The labels list runs in parallel,
                    // and DayFormater turns each index into its label on the axis.
                    list.add(new Entry(i, values.get(i).getValue()));
                }
                LineDataSet dataSet = new LineDataSet(list, "Milk Production (" + months[selectedMonth - 1] + ")");
                dataSet.setDrawFilled(settings.getBoolean("fill_home",true));
                dataSet.setFillColor(getResources().getColor(R.color.chart1));
                dataSet.setColor(getResources().getColor(R.color.chart1));
                dataSet.setHighlightEnabled(false);
                // Point values are drawn only when limit is below 14 and "label" is on. For
                // example, a limit of 10 shows them and a limit of 20 does not.
                dataSet.setDrawValues(limit < 14 && settings.getBoolean("label",true));
                dataSet.setMode(settings.getBoolean("curve_home",true)? LineDataSet.Mode.CUBIC_BEZIER: LineDataSet.Mode.LINEAR);
                LineData lineData = new LineData(dataSet);
                chart.getXAxis().setValueFormatter(new DayFormater(labels));
                // The chart is cleared first, so the old data set is not kept alongside the new
                // one.
                chart.clear();
                chart.setData(lineData);
                chart.invalidate();
                chart.animateY(1000);

                // At least two labels are needed. A single point or none shows the placeholder.
                if (labels.size() > 1)
                    enoughCheck.enough();
                else
                    enoughCheck.inadequate();
            }catch (Exception e){
                e.printStackTrace();
                if (enoughCheck != null)
                    enoughCheck.inadequate();
            }
    }

    /**
     * Pads single digits to two characters: 3 becomes "03" and 11 stays "11".
     */
    public static String month(int month){
        if(month<10)return "0"+month;
        return ""+month;
    }

    public void selectMonth() {
        new AlertDialog.Builder(getActivity()).setItems(months, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the 0-based item index. For example, tapping "June" gives 5, so
                // selectedMonth becomes 6.
                selectedMonth = which + 1;
                refreshData();
            }
        }).setTitle("Choose month to display").create().show();
    }

    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The panel is closed before any action, whichever button was tapped.
            chart_menu.setVisibility(View.GONE);
            if (v.getId()==R.id.save_chart)
                saveChart();
            else if (v.getId()==R.id.refresh_data)
                refreshData();
            else if (v.getId()==R.id.filter)
                selectMonth();
        }
    };

    /**
     * Fades the view in from transparent to opaque over 2000 ms, after a 500 ms delay.
     */
    public void animate(View v) {
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(2000);
        fadeInAnimation.setStartOffset(500);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(0, 1);
        fadeOutAnimation.setDuration(3000);
        fadeOutAnimation.setInterpolator(new DecelerateInterpolator());

        v.startAnimation(fadeInAnimation);
    }
    /**
     * On Lollipop and later, grows a circle from the view's centre to reveal it. Earlier versions
     * just show the view.
     */
    void enterReveal(View myView) {
        // hide the view until the reveal starts
        myView.setVisibility(View.INVISIBLE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // get the center for the clipping circle
                                    int cy = myView.getHeight() / 2;
                                    int cx = myView.getWidth() / 2;
                                    Animator anim = null;

                                        // The end radius is the larger side. For example, a
                                        // 200×100 view ends at radius 200, which covers its
                                        // corners from the centre.
                                        anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, Math.max(myView.getWidth(), myView.getHeight()));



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
                                }else
                                    myView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(R.menu.menu_chart, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the same item ids and actions as the panel buttons.
        if (item.getItemId() == R.id.save_chart)
            saveChart();
        else if (item.getItemId() == R.id.refresh_data)
            refreshData();
        else if (item.getItemId() == R.id.filter)
            selectMonth();
        return super.onContextItemSelected(item);
    }

    /**
     * The file name is "Milk production " plus a date from MDate. 85 is the image quality passed
     * to the chart library. Success raises a notification, and failure shows a toast.
     */
    public void saveChart() {
        String name = "Milk production " + new MDate(System.currentTimeMillis() + "").getSaveDate();
        if (chart.saveToGallery(name, 85))
            new Notify(getActivity()).notifyUser(name);
        else
            Toast.makeText(getActivity(), "Could not save chart", Toast.LENGTH_SHORT).show();
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
