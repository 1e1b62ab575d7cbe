/*
 * Shows one month's accounts as three swipeable tabs (income, expenses, profit) under a collapsing
 * toolbar whose header image is revealed with a circular animation once laid out. setFirstDate
 * computes the first and last day of the chosen month into two static strings and puts the month
 * name in the title. Choosing a month from the menu dialog runs setFirstDate and then loadSummary,
 * which asks the tab fragments to reload. The same fragment instances held in fields are the ones
 * given to the pager adapter, so loadSummary reaches the live pages.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Adapters.Accounts_PagerAdapter;
import com.apps.intersofteagles.myherd.Fragment.Expenses;
import com.apps.intersofteagles.myherd.Fragment.Home_chart_production;
import com.apps.intersofteagles.myherd.Fragment.Income;
import com.apps.intersofteagles.myherd.Fragment.Profit;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Accounts extends AppCompatActivity {
    ViewPager pager;
    TabLayout tabLayout;
    Toolbar toolbar;
    CollapsingToolbarLayout collapsing;
    ImageView header;
    /**
     * Kept as fields so loadSummary can call loadData on the very instances the adapter shows.
     */
    private Income income;
    private Expenses expense;
    private Profit profit;

    /**
     * Static, so the range is shared by every instance of the class and outlives the activity;
     * setFirstDate overwrites both on each call.
     */
    public static String today = "";
    public static String endMonth = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        pager = (ViewPager) findViewById(R.id.viewPagerAccounts);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        collapsing = findViewById(R.id.collapsing);
        header = findViewById(R.id.header);
        // -1 keeps the current month, so the screen opens on this month's range.
        setFirstDate(-1);

        income = new Income();
        expense = new Expenses();
        profit = new Profit();

        Accounts_PagerAdapter adapter = new Accounts_PagerAdapter(getSupportFragmentManager());
        adapter.addFragment(income);
        adapter.addFragment(expense);
        adapter.addFragment(profit);
        pager.setAdapter(adapter);

        tabLayout.setupWithViewPager(pager);
        header.setVisibility(View.INVISIBLE);

        // Posted so the reveal runs after layout; before that the header's width and height are
        // zero and the reveal radius would be zero.
        header.post(new Runnable() {
            @Override
            public void run() {
                enterReveal(header);
            }
        });

    }

    /**
     * month is a zero-based Calendar.MONTH index, and only the month is changed, so the year stays
     * the current one.
     */
    public void setFirstDate(int month){
        Calendar cal = Calendar.getInstance();
        if(month != -1) {
            cal.set(Calendar.MONTH, month);
        }

        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date firstDayOfMonth = cal.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Day 1 of the month is formatted as yyyy-MM-dd into today.
        today  = formatter.format(firstDayOfMonth);

        // set to last day of month
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        Date endDate = cal.getTime();
        // getActualMaximum gives the real length of that month, so a 30-day month yields day 30
        // here and February follows the year's leap rule.
        endMonth = formatter.format(endDate);
        setTitle(endDate);
    }
    public void setTitle(Date date){
        // MMMM gives the full month name in the default locale, followed by " Accounts".
        getSupportActionBar().setTitle(new SimpleDateFormat("MMMM").format(date) +" Accounts");
    }

    /**
     * Reloads the current page and its neighbours in adapter order (income 0, expense 1, profit
     * 2), the pages a ViewPager keeps alive by default: page 0 refreshes 0 and 1, page 1 refreshes
     * all three, and page 2 refreshes 2 and 1.
     */
    public void loadSummary(){
        switch(pager.getCurrentItem()){
            case 0:
                income.loadData();
                expense.loadData();
                break;
            case 1:
                income.loadData();
                expense.loadData();
                profit.loadData();
                break;
            default:
                profit.loadData();
                expense.loadData();
                break;
        }
    }

    void enterReveal(View view) {
        // previously invisible view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // get the final radius for the clipping circle
            float finalRadius = (float) Math.hypot(view.getWidth(), view.getHeight());

            // create the animator for this view (the start radius is zero)
            Animator anim = ViewAnimationUtils.createCircularReveal(view, view.getLeft(), view.getTop(), 0, finalRadius);
            // make the view visible and start the animation
            view.setVisibility(View.VISIBLE);

            // The reveal lasts 700 ms; below Lollipop the view is simply made visible.
            anim.setDuration(700);
            anim.start();
            anim.addListener(new AnimatorListenerAdapter()  {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        }
        else{
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accounts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.month) {
            // After the dialog opens, control still falls through to super, which handles the Up
            // button.
            switchMonth();
        }
        return super.onOptionsItemSelected(item);
    }

    public void switchMonth(){
        new AlertDialog.Builder(this)
               .setItems(Home_chart_production.months, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       // The item index goes straight to setFirstDate as the month, and the range
                       // and title are updated before the fragments reload.
                       setFirstDate(which);
                       loadSummary();
                   }
               }).setTitle("Choose month to display")
        .create().show();
    }


}
