/*
 * Drives the app's home screen. On creation it wires up the toolbar, the navigation drawer, a
 * four-page chart pager, eight launch tiles and a counts panel. On each resume it first sends the
 * user through the preload and sign-in screens, then refreshes the data. loadSummary fills a set
 * of double fields on a worker thread, and the handler then formats them into TextViews on the
 * main thread; setFirstDate must run before it because it sets the today and endMonth range that
 * every query reads. Static flags such as modified, logedin and message_shown carry state between
 * screens, and onResume chains the message centre and the showcase tutorial through posted delays.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.transition.Fade;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Activity.v2.milking.MilkActivity;
import com.apps.intersofteagles.myherd.Activity.v2.mortality.WeightActivity;
import com.apps.intersofteagles.myherd.Activity.v2.sales.MilkSalesActivity;
import com.apps.intersofteagles.myherd.Adapters.HomeChartPagerAdapter;
import com.apps.intersofteagles.myherd.Adapters.MilkrecordAdapter;
import com.apps.intersofteagles.myherd.Commoners.BackThreads;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Dialogs.HomeSettings;
import com.apps.intersofteagles.myherd.Dialogs.QuickAdd;
import com.apps.intersofteagles.myherd.Fragment.Home_chart_production;
import com.apps.intersofteagles.myherd.Fragment.Home_chart_sales;
import com.apps.intersofteagles.myherd.Fragment.Home_chart_sales_litres;
import com.apps.intersofteagles.myherd.Fragment.Misc;
import com.apps.intersofteagles.myherd.POJOs.Abortion;
import com.apps.intersofteagles.myherd.POJOs.Advance;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.Consumption;
import com.apps.intersofteagles.myherd.POJOs.Cow_sale;
import com.apps.intersofteagles.myherd.POJOs.Deworm;
import com.apps.intersofteagles.myherd.POJOs.Expense;
import com.apps.intersofteagles.myherd.POJOs.Fuel;
import com.apps.intersofteagles.myherd.POJOs.Milk_record;
import com.apps.intersofteagles.myherd.POJOs.Milk_sale;
import com.apps.intersofteagles.myherd.POJOs.OtherIncome;
import com.apps.intersofteagles.myherd.POJOs.PMRecords;
import com.apps.intersofteagles.myherd.POJOs.Staff;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.POJOs.Treatment;
import com.apps.intersofteagles.myherd.POJOs.Vaccination;
import com.apps.intersofteagles.myherd.R;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Implements BackThreads.MessageListener so a hint can be pushed in by index through
 * OnNewMessageReceived. It also implements HomeSettings.SettingsListener so that closing the home
 * settings dialog refreshes the charts.
 */
public class MainActivity extends AppCompatActivity implements BackThreads.MessageListener, HomeSettings.SettingsListener {

    /**
     * TRIAL_KEY is read from the settings file in onCreate and from the preferences returned by
     * C.prefs in onResume, so the same key name may hold different values in the two stores.
     */
    public static final String TRIAL_KEY = "trial";
    public static final String TRIAL_OVER_KEY = "trial_over";
    public static final String PAYED_KEY = "payed";
    public static final String NEW_MONTH_KEY = "new_month";
    public static final String USER_URL = "mUrl";
    /**
     * Name of the private SharedPreferences file held in settings; all writes to it go through the
     * shared editor.
     */
    public static final String SETTINGS = "MyHerdSettings";
    private static String USER_KEY = "my_key_code";
    public static boolean loaded = false;
    public static String USER_ID;
    /**
     * URL starts with this default and is replaced from the stored USER_URL preference, in
     * onCreate and onStart, only when CUSTOM is true. Because it is static, it otherwise keeps
     * whatever value it already has in the process.
     */
    public static String URL = "smart-cow";
    public static boolean CUSTOM = false;
    /**
     * Static, so showCase starts its sequence at most once per process, even when the activity is
     * recreated.
     */
    private static boolean started = false;
    private static String MESSAGE = "message";
    private static String MESSAGE_ID = "message_id";
    private static String MESSAGE_DISMISSED = "message_dismisal";
    private static String MESSAGE_TITLE = "message_ttl";
    /**
     * logedin is cleared in onDestroy. When modified is true, onResume refreshes the visible chart
     * page after 500 ms and then resets it to false.
     */
    public static boolean logedin = false;
    public static boolean modified = false;
    /**
     * message_shown mirrors the "message_shown" setting and stops initMessageCenter at once;
     * onResume clears it when newDay reports a new day. limited_user hides the money summary and
     * blocks the accounts and statistics screens.
     */
    public static boolean message_shown = false, limited_user = false;
    public static boolean trial;
    /**
     * In the shown code, tiles is used only for its length of 8. ids and activities are parallel
     * arrays: the tile whose id is at index x opens activities[x], so all three arrays must keep
     * the same length and order.
     */
    View[] tiles = new View[8];
    int[] ids = new int[]{R.id.cow_tile, R.id.milkrecord_tile, R.id.sales_tile, R.id.feeding_tile, R.id.health_tile, R.id.breeding_tile, R.id.expenses_tile, R.id.clients_tile};
    Class[] activities = new Class[]{HerdActivity.class, MilkActivity.class, MilkSalesActivity.class, FeedingActivity.class, HealthActivity.class, BreedingActivity.class, ExpensesActivity.class, ClientActivity.class};
    DrawerLayout drawerLayout;
    View reminder;
    private Toolbar toolbar;
    TextView income, expenses, profit, milk_consumed, milk_yielded, milk_sold, today_cons, today_sales, today_yield, display_name, farm_name, cows, treats, deaths, expect, staff, clients;
    CircularImageView profile_picture;
    ImageView drawer_bg;
    View drawer_header, swiper;
    NavigationView navigationView;
    View tile_container;
    SharedPreferences settings, preferences;
    TextView messageTitle, messageContent;
    Button messageAction, messageDismiss;
    View messageCenter;
    View toucher, touch_hand, swipe_hand;
    public ProgressBar profile_progresss;
    DbHandler db;
    ViewPager pager;
    HomeChartPagerAdapter adapter;
    Home_chart_production home_chart_production;
    Home_chart_sales home_chart_sales;
    Home_chart_sales_litres home_chart_sales_litres;
    Misc misc;

    DatabaseReference database;
    SharedPreferences.Editor editor;
    private String CURRENT = "current";

    public boolean TRIAL = true;
    public boolean TRIAL_OVER = false;
    public boolean PAYED = true;
    public boolean NEW_MONTH = false;
    ImageLoader imageLoader;
    CardView card;
    LineChart bar;
    private String EXIT = "exit";
    /**
     * today holds the first day and endMonth the last day of the selected month, both as
     * yyyy-MM-dd. Despite its name, today is the start of a month, not the current date.
     */
    private String today = "", endMonth = "";
    /**
     * Accumulators that loadSummary writes on a worker thread and handler reads on the main
     * thread. loadSummary zeroes all eight at the start of each run, so a pass that fails part way
     * shows partial totals rather than stale ones.
     */
    private double totalExpenses = 0, totalIncome = 0, todayMilkSold = 0, totalMilkConsumed = 0, totalMilkYielded = 0, todayMilkYield = 0, todayMilkSales = 0, todayMilkConsumption = 0;
    private int payment1, payment2, message_id;
    private boolean nav_shown = false, preloaded = false, profiled = false, showcased = false;
    private int days_in = 0;

    /**
     * Created on the thread that builds the activity, so handleMessage runs on the main thread.
     * Any message, whatever its what value, redraws every figure from the accumulators and sets
     * the toolbar subtitle to the month of today, taken through MDate.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Profit is derived, not stored: an income of 12000 and expenses of 4500.5 show as
            // 7,499.5.
            expenses.setText(getNumber(totalExpenses));
            income.setText(getNumber(totalIncome));
            profit.setText(getNumber(totalIncome - totalExpenses));

            milk_consumed.setText(getNumber(totalMilkConsumed));

            milk_sold.setText(getNumber(todayMilkSold));
            milk_yielded.setText(getNumber(totalMilkYielded));
            today_yield.setText(getNumber(todayMilkYield));
            today_sales.setText(getNumber(todayMilkSales));
            today_cons.setText(getNumber(todayMilkConsumption));
            getSupportActionBar().setSubtitle(new MDate(today).getMonth());

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView, or
        // requestFeature throws. The block runs only on API 21 and above, where these enter, exit
        // and shared-element transitions exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setEnterTransition(new Fade());
            getWindow().setExitTransition(new Fade());
            getWindow().setSharedElementEnterTransition(ClientActivity.move());
            getWindow().setSharedElementExitTransition(ClientActivity.move());
            getWindow().setReenterTransition(new Fade());
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        db = new DbHandler(this);
        preferences = C.prefs(this);
        // Without CUSTOM, the static URL keeps its current value for the process.
        if (CUSTOM) {
            URL = preferences.getString(USER_URL, "smart-cow");
        }
        initImageLoader();
        database = FirebaseDatabase.getInstance().getReference();
        settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
        editor = settings.edit();
        // limited_user is read again in onResume, so a change made on another screen takes effect
        // when the user returns.
        limited_user = settings.getBoolean("LIMITED", false);
        TRIAL = settings.getBoolean(TRIAL_KEY, true);
        profiled = settings.getBoolean("profiled", false);
        showcased = settings.getBoolean("showcased", false);
        // The two payment amounts default to 1000 and 500 when the settings file has no value.
        payment1 = settings.getInt("pay1", 1000);
        payment2 = settings.getInt("pay2", 500);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.drawer_view);
        // The drawer header is inflated in code, so its views must be looked up through
        // drawer_header and not through the activity's findViewById.
        drawer_header = navigationView.inflateHeaderView(R.layout.drawer_header);
        profile_picture = (CircularImageView) drawer_header.findViewById(R.id.profile_picture);
        drawer_bg = (ImageView) drawer_header.findViewById(R.id.header_bg);
        // Tapping the picture or anywhere else in the header opens the profile, with the picture
        // and the name as shared transition elements.
        profile_picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfile(profile_picture, display_name);
            }

        });
        drawer_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfile(profile_picture, display_name);
            }

        });
        profile_progresss = (ProgressBar) drawer_header.findViewById(R.id.profile_progress);
        display_name = (TextView) drawer_header.findViewById(R.id.display_name);
        farm_name = (TextView) drawer_header.findViewById(R.id.farm_name);
        // setUpDrawer does nothing unless toolbar is set, so it must run after the toolbar is
        // found and installed as the action bar.
        setUpDrawer();

        pager = (ViewPager) findViewById(R.id.home_chart_pager);
        adapter = new HomeChartPagerAdapter(getSupportFragmentManager());
        home_chart_production = new Home_chart_production();
        home_chart_sales = new Home_chart_sales();
        home_chart_sales_litres = new Home_chart_sales_litres();
        // The order of addFrag fixes the page indices used in onPageSelected, onBackPressed,
        // onSettingsDismissed and onResume: 0 production, 1 sales, 2 sales in litres, 3 misc.
        adapter.addFrag(home_chart_production);
        adapter.addFrag(home_chart_sales);
        adapter.addFrag(home_chart_sales_litres);
        misc = new Misc();
        adapter.addFrag(misc);
        pager.setAdapter(adapter);
        // Restores the page that onBackPressed saved under CURRENT, falling back to the first
        // page.
        pager.setCurrentItem(settings.getInt(CURRENT, 0));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A page reloads its data each time it becomes selected. Any exception from a
                // refresh is printed and ignored, so the pager keeps working.
                try {
                    if (position == 0) {
                        home_chart_production.refreshData();
                    } else if (position == 1) {
                        home_chart_sales.refreshData();
                    } else if (position == 2) {
                        home_chart_sales_litres.refreshData();
                    } else {
                        misc.refreshData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        profit = (TextView) findViewById(R.id.profit);
        income = (TextView) findViewById(R.id.income);
        expenses = (TextView) findViewById(R.id.expenses);

        milk_sold = (TextView) findViewById(R.id.milk_sold);
        milk_yielded = (TextView) findViewById(R.id.milk_yielded);
        milk_consumed = (TextView) findViewById(R.id.milk_consumed);
        today_cons = (TextView) findViewById(R.id.today_consump);
        today_sales = (TextView) findViewById(R.id.today_sales);
        today_yield = (TextView) findViewById(R.id.today_yield);

        // Sets today and endMonth to the current month before any summary load reads them.
        setFirstDate(-1);
        card = (CardView) findViewById(R.id.home_chart_card);
        // The pager stays hidden until a posted runnable reveals it. The runnable runs after
        // layout, so enterReveal gets a measured width and height to compute the circle's centre
        // and radius.
        pager.setVisibility(View.INVISIBLE);
        pager.post(new Runnable() {
            @Override
            public void run() {
                enterReveal(pager);
            }
        });
        toucher = findViewById(R.id.toucher);
        swiper = findViewById(R.id.swiper);
        touch_hand = toucher.findViewById(R.id.touch_hand);
        swipe_hand = swiper.findViewById(R.id.swipe_hand);
        reminder = findViewById(R.id.reminder);
        // The empty listener makes the reminder clickable, so taps on it are consumed and do not
        // reach the views beneath.
        reminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The reminder is hidden only once both the showcase and the profile flags are set in
        // settings.
        if ((showcased) && (profiled)) {
            reminder.setVisibility(View.GONE);
        }

        // A failure while binding tiles or the counts panel is swallowed. Tiles after the failing
        // one stay unbound, but onCreate goes on.
        try {
            tile_container = findViewById(R.id.navigator);
            setUpTiles();
            setUpMisc(findViewById(R.id.misc));
        } catch (Exception e) {
        }

        runAnimations();
        Log.e("FarmerID", (USER_ID == null) ? "is null" : USER_ID);
    }

    /**
     * Slides each summary row in from 200 px to the left over 700 ms, starting each row 100 ms
     * after the one before, so the row at index 3 starts 300 ms after the first. Every row settles
     * at translationX 1. A missing holder is ignored.
     */
    public void runAnimations() {
        try {
            LinearLayout lay = (LinearLayout) findViewById(R.id.summary_holder);
            for (int i = 0; i < lay.getChildCount(); i++) {
                View v = lay.getChildAt(i);
                v.setTranslationX(-200);
                v.animate().translationX(1).setDuration(700).setStartDelay(i * 100);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks at most one hint, in priority order: no cows gives message 0, no milk records gives 3,
     * no breedings gives 1, and milk records without the "analysed" flag give 2. A stored
     * MESSAGE_ID of 2 ends the whole sequence. The milk hint is skipped once id 3 or 1 is stored,
     * and the breeding hint once id 1 is stored.
     */
    public void initMessageCenter() {
        if (message_shown) {
            return;
        }
        message_id = settings.getInt(MESSAGE_ID, -1);
        if (message_id == 2) {
            return;
        }
        // The views and the dismiss listener are bound only on the first call; later calls reuse
        // them.
        if (messageCenter == null) {
            messageCenter = findViewById(R.id.messageCenter);
            messageTitle = (TextView) findViewById(R.id.messageTitle);
            messageContent = (TextView) findViewById(R.id.messageContent);
            messageDismiss = (Button) findViewById(R.id.messageDismiss);
            messageAction = (Button) findViewById(R.id.action);
            messageTitle.setText("Hello there");
            // Dismissing shrinks the card horizontally over 300 ms, then hides it. It stores the
            // hint index from the button's tag as MESSAGE_ID, which feeds the skip checks in
            // initMessageCenter, and marks a message as shown for the day.
            messageDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor.putBoolean(MESSAGE_DISMISSED, true).apply();
                    messageTitle.clearAnimation();
                    messageCenter.animate().scaleX(0.1f).setDuration(300).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            messageCenter.setVisibility(View.GONE);
                        }
                    });
                    editor.putInt(MESSAGE_ID, (Integer) v.getTag()).apply();
                    message_shown = true;
                    editor.putBoolean("message_shown", true).apply();
                }
            });
            // The card stays hidden until OnNewMessageReceived shows it, so its buttons cannot be
            // tapped before that method has set the tag.
            messageCenter.setVisibility(View.GONE);
        }
        try {
            // Each branch queries the database on the calling thread. Any exception is swallowed,
            // which leaves the card hidden.
            if (db.getCows().isEmpty()) {
                OnNewMessageReceived(0);
            } else {
                if (db.getMilkrecords("ALL", null).isEmpty() && (message_id != 3 && message_id != 1)) {
                    OnNewMessageReceived(3);
                } else {
                    if (db.getBreedings("ALL", null).isEmpty() && (message_id != 1)) {
                        OnNewMessageReceived(1);
                    } else {
                        if (!settings.getBoolean("analysed", false) && !db.getMilkrecords("ALL", null).isEmpty()) {
                            OnNewMessageReceived(2);
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void OnNewMessageReceived(final int msg_id) {
        String[] msgs = new String[]{"Start by adding a cow to your cow records", "I noticed you haven't added any insemination records", "Did you know you can view full analysis of an individual cow?", "Adding milking records will analyse and plot charts that will help you monitor progress"};
        final Class[] clases = new Class[]{HerdActivity.class, BreedingActivity.class, AnalysisActivity.class, MilkActivity.class};
        editor.putBoolean(MESSAGE_DISMISSED, false).apply();
        messageDismiss.setTag(msg_id);
        // The card appears after 500 ms and fades in over one second. Resetting scaleX to 1 undoes
        // the 0.1 left by an earlier dismiss, and the null listener removes that dismiss listener
        // from the shared animator, so the card is not hidden again when the fade ends.
        messageCenter.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageCenter.setAlpha(0);
                messageCenter.setScaleX(1);
                messageCenter.setVisibility(View.VISIBLE);
                messageCenter.animate().alpha(1).setDuration(1000).setInterpolator(new DecelerateInterpolator()).setListener(null);
            }
        }, 500);
        messageContent.setText(msgs[msg_id]);
        // Only hint 2 sets the action label here; otherwise the button keeps the text it already
        // has.
        if (msg_id == 2) messageAction.setText("VIEW NOW");
        messageAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target screen always gets an "add" extra set to true. For the analysis hint
                // it also gets the best producer's code; if that lookup fails, the screen still
                // opens without the code.
                Intent intent = new Intent(getBaseContext(), clases[msg_id]).putExtra("add", true);
                try {
                    if (msg_id == 2) {
                        intent.putExtra("code", db.getBestProducerCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startActivity(intent);
                messageCenter.animate().alpha(0).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        messageCenter.setVisibility(View.GONE);
                    }
                });
                // Acting on a hint stores its index, so later skip checks treat it as done, and
                // marks a message as shown for the day. As a result no further hint appears until
                // newDay resets the flag.
                editor.putInt(MESSAGE_ID, msg_id).apply();
                message_shown = true;
                editor.putBoolean("message_shown", true).apply();
            }
        });
        animateMessageTitle();
    }

    /**
     * Flashes the title: after an 800 ms offset it fades from 0 to 1 over 200 ms, then repeats 5
     * times in reverse, giving six 200 ms passes that take 1.2 s in all.
     */
    public void animateMessageTitle() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setRepeatCount(5);
        alphaAnimation.setDuration(200);
        alphaAnimation.setStartOffset(800);
        alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        messageTitle.startAnimation(alphaAnimation);
    }

    /**
     * Passes USER_ID as "uid". On API 21 and above, the picture and name views are shared elements
     * under the names "circle" and "username", so the matching views on the profile screen need
     * the same transition names to animate.
     */
    public void showProfile(View sharedElement, View sharedWord) {
        Intent profile = new Intent(this, ProfileActivity.class);
        profile.putExtra("uid", USER_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(profile, ActivityOptions.makeSceneTransitionAnimation(this, Pair.create(sharedElement, "circle"), Pair.create(sharedWord, "username")).toBundle
                    ());
        } else {
            startActivity(profile);
        }
    }

    /**
     * Plays two hand hints. The swipe hint rises from 200 px below after 300 ms, then sweeps its
     * hand from -50 to 50 px twice. The touch hint drops from 200 px above after 5 s, then pulses
     * its hand from 0.8 to full scale three times, 1.2 s each. Each container hides when its hand
     * animation ends.
     */
    public void showTutorial() {

        ScaleAnimation anim = new ScaleAnimation(0.8f, 1, 0.8f, 1);
        anim.setRepeatCount(2);
        anim.setDuration(1200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the touch pulse ends, the production chart intro starts unless the drawer
                // is open; any error from it is printed.
                toucher.setVisibility(View.GONE);
                try {
                    if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                        home_chart_production.showIntro();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        TranslateAnimation anim2 = new TranslateAnimation(-50, 50, 1, 1);
        anim2.setDuration(1500);
        anim2.setRepeatCount(1);
        anim2.setStartOffset(500);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                swiper.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Both alphas are set to zero here, before either animator starts, and each property
        // animator then fades its container to full opacity while sliding it to translationY 1.
        swiper.setTranslationY(200);
        toucher.setAlpha(0f);
        swiper.setVisibility(View.VISIBLE);
        swiper.animate().setStartDelay(300).setDuration(500).alpha(1).translationY(1).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                swipe_hand.startAnimation(anim2);
            }

        });
        toucher.setTranslationY(-200);
        swiper.setAlpha(0f);
        toucher.setVisibility(View.VISIBLE);
        toucher.animate().setStartDelay(5000).setDuration(500).alpha(1).translationY(1).setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                touch_hand.startAnimation(anim);
            }

        });
    }

    /**
     * Tags each tile with its index so the shared opener listener can look up the matching
     * activity class. A missing id makes findViewById return null, and the setTag call then throws
     * into the catch in onCreate.
     */
    public void setUpTiles() {
        for (int x = 0; x < tiles.length; x++) {
            final View v = tile_container.findViewById(ids[x]);
            v.setTag(x);
            v.setOnClickListener(opener);
        }
    }

    /**
     * Fills six counts from the sizes of database lists. The queries run on the calling thread,
     * which in onCreate is the main thread. expect shows the size of the calving list.
     */
    public void setUpMisc(View v) {
        cows = (TextView) v.findViewById(R.id.no_of_cows);
        treats = (TextView) v.findViewById(R.id.no_of_treatments);
        deaths = (TextView) v.findViewById(R.id.no_of_deaths);
        expect = (TextView) v.findViewById(R.id.expectant);
        staff = (TextView) v.findViewById(R.id.no_of_staff);
        clients = (TextView) v.findViewById(R.id.no_of_clients);
        clients.setText(String.valueOf(db.getClients().size()));
        cows.setText(String.valueOf(db.getCows().size()));
        staff.setText(String.valueOf(db.getStaff().size()));
        deaths.setText(String.valueOf(db.getDeaths().size()));
        treats.setText(String.valueOf(db.getTreatments("ALL", null).size()));
        expect.setText(String.valueOf(db.getCalving().size()));
    }

    /**
     * A month of -1 keeps the current month; 0 to 11 select that month of the current year, with 0
     * as January. For month 1 in a non-leap year, today becomes yyyy-02-01 and endMonth
     * yyyy-02-28, through getActualMaximum.
     */
    public void setFirstDate(int month) {
        Calendar c = Calendar.getInstance();
        if (!(month == -1)) {
            c.set(Calendar.MONTH, month);
        }
        c.set(Calendar.DATE, 1);
        Date ft = c.getTime();
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
        today = formater.format(ft);
        c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
        endMonth = formater.format(c.getTime());
    }

    /**
     * Rebuilds every accumulator for the today-to-endMonth range, so setFirstDate must have run
     * first. totalExpenses sums expense, breeding, treatment, deworming, vaccination, stock
     * consumption, advance, fuel, abortion and PMRecords costs, plus salaries near month end.
     * totalIncome sums other income, milk sales and cow sales. Both callers hold the activity lock
     * while it runs.
     */
    public void loadSummary() {
        Calendar c = Calendar.getInstance();
        totalExpenses = 0;
        totalIncome = 0;
        todayMilkSold = 0;
        totalMilkYielded = 0;
        totalMilkConsumed = 0;
        todayMilkConsumption = 0;
        todayMilkYield = 0;
        todayMilkSales = 0;

        // Each row is parsed inside its own try, so one bad row is logged and skipped. A query
        // that throws ends the whole pass through the outer catch, and the totals that would have
        // come after it stay at zero.
        try {
            for (Expense e : db.getExpenses(String.valueOf(today), endMonth, 111)) {
                try {
                    // getCalculable already turns unparsable text into 0.0, so the inner catch
                    // handles only failures such as a getter throwing.
                    totalExpenses += getCalculable(e.getCost());
                } catch (Exception er) {
                    Log.e("Main:Expense::", er.getMessage());
                }
            }
            for (Breeding e : db.getBreedings(String.valueOf(today), endMonth)) {
                try {
                    totalExpenses += getCalculable(e.getCost());
                } catch (Exception er) {
                    Log.e("Main:Breeding::", er.getMessage());
                }
            }
            for (Treatment e : db.getTreatments(String.valueOf(today), endMonth)) {
                try {
                    totalExpenses += getCalculable(e.getCost() + "");
                } catch (Exception er) {
                    Log.e("Main:Treatment::", er.getMessage());
                }
            }
            for (Deworm e : db.getDeworms(String.valueOf(today), endMonth)) {
                try {
                    totalExpenses += getCalculable(e.getCost());
                } catch (Exception er) {
                    Log.e("Main:Deworm::", er.getMessage());
                }
            }
            for (Vaccination e : db.getVaccinations(String.valueOf(today), endMonth)) {
                try {
                    totalExpenses += getCalculable(e.getCost());
                } catch (Exception er) {
                    Log.e("Main:Vaccination::", er.getMessage());
                }
            }
            for (Consumption e : db.getConsumption(String.valueOf(today), endMonth)) {
                try {
                    // A consumption row costs unit price times quantity: 45 per unit and 12.5
                    // units add 562.5. Any exception in this step is dropped without a log, unlike
                    // every other loop.
                    Stock stock = db.getSingleStockById(e.getName());
                    totalExpenses += getCalculable(stock.getUnitPrice()) * getCalculable(e.getTotal_quantity());
                } catch (Exception er) {
                }
            }
            // Salaries are only counted towards the end of the month
            if (c.get(Calendar.DATE) > 27) {
                // The day tested is the current date in c, not the selected month. On days 28 to
                // 31 each staff salary is added once in full, whichever month is on screen.
                for (Staff staff : db.getStaff()) {
                    try {
                        totalExpenses += getCalculable(staff.getSalary());
                    } catch (Exception er) {
                        Log.e("Main:Staff::", er.getMessage());
                    }
                }
            }
            for (Advance e : db.getAdvances(String.valueOf(today), endMonth)) {
                try {
                    // Parsed with getCalculable, so a value such as "1,500" is counted as 1500.
                    totalExpenses += getCalculable(e.getAmount() + "");
                } catch (Exception er) {
                    Log.e("Main:Advance::", er.getMessage());
                }
            }
            for (OtherIncome e : db.getOtherIncoms(today, endMonth)) {
                try {
                    totalIncome += getCalculable(e.getCost());
                } catch (Exception er) {
                    Log.e("Main:OtherIncome::", er.getMessage());
                }
            }
            for (Fuel e : db.getFuels(today, endMonth)) {
                try {
                    totalExpenses += getCalculable(e.getCost());
                } catch (Exception er) {
                    Log.e("Main:Fuel::", er.getMessage());
                }
            }
            for (Abortion e : db.getAbortions(today, endMonth)) {
                try {
                    totalExpenses += getCalculable(e.getCost());
                } catch (Exception er) {
                    Log.e("Main:Abortion::", er.getMessage());
                }
            }
            for (PMRecords e : db.getPMRecords(today, endMonth)) {
                try {
                    totalExpenses += getCalculable(e.getCost());
                } catch (Exception er) {
                    Log.e("Main:PMRecords::", er.getMessage());
                }
            }

            // The boolean splits milk sales. For true rows, cost counts as income and amount as
            // litres sold; for false rows, amount counts as milk consumed. Despite its name,
            // todayMilkSold sums the whole range.
            for (Milk_sale sale : db.getMilk_sales(String.valueOf(today), endMonth, 111, true)) {
                try {
                    totalIncome += getCalculable(sale.getCost());
                    todayMilkSold += getCalculable(sale.getAmount());
                } catch (Exception er) {
                    Log.e("Main:Milk_sale::", er.getMessage());
                }
            }
            for (Cow_sale sale : db.getCowsSold(String.valueOf(today), endMonth)) {
                try {
                    totalIncome += getCalculable(sale.getCost());
                } catch (Exception er) {
                    Log.e("Main:Cow_sale::", er.getMessage());
                }
            }
            for (Milk_sale sale : db.getMilk_sales(String.valueOf(today), endMonth, 111, false)) {
                try {
                    totalMilkConsumed += getCalculable(sale.getAmount());
                } catch (Exception er) {
                    Log.e("Main:Milk_sale::", er.getMessage());
                }
            }
            // getTotal is added directly without getCalculable, so these totals depend on the
            // record's own numeric value.
            for (Milk_record record : db.getMilkrecords(today, endMonth)) {
                try {
                    totalMilkYielded += record.getTotal();
                } catch (Exception er) {
                    Log.e("Main:Milk_record::", er.getMessage());
                }
            }
            // The current day's figures start from the current date, built through MDate from the
            // current milliseconds. The yield query passes "all" as its end bound, while the two
            // sales queries reuse endMonth.
            for (Milk_record record : db.getMilkrecords(new MDate("" + System.currentTimeMillis()).getDBdate(), "all")) {
                try {

                    todayMilkYield += record.getTotal();
                } catch (Exception er) {
                    Log.e("Main:Milk_record::", er.getMessage());
                }
            }
            // These two loops repeat the true/false split, starting from the current day: consumed
            // litres for false rows and sale income for true rows.
            for (Milk_sale sale : db.getMilk_sales(new MDate("" + System.currentTimeMillis()).getDBdate(), endMonth, 0, false)) {
                try {
                    todayMilkConsumption += getCalculable(sale.getAmount());

                } catch (Exception er) {
                    Log.e("Main:Milk_sale::", er.getMessage());
                }
            }
            for (Milk_sale sale : db.getMilk_sales(new MDate("" + System.currentTimeMillis()).getDBdate(), endMonth, 0, true)) {
                try {
                    todayMilkSales += getCalculable(sale.getCost());

                } catch (Exception er) {
                    Log.e("Main:Milk_sale::", er.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("Main:::", e.getMessage());
        }
    }

    /**
     * Runs only when a toolbar exists. It turns the navigation icon into a drawer opener, relabels
     * three menu entries, sets icons for extras, weight records and stores, and installs the item
     * handler.
     */
    public void setUpDrawer() {
        if (toolbar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_drawer);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nav_shown = true;
                    drawerLayout.openDrawer(Gravity.START);
                }
            });
            navigationView.getMenu().findItem(R.id.milk_sales).setTitle("Milk sale & consumption");
            navigationView.getMenu().findItem(R.id.clients).setTitle("Clients & consumers");
            navigationView.getMenu().findItem(R.id.mortality).setTitle("Mortality & autopsy");
            navigationView.getMenu().findItem(R.id.extras).setIcon(getResources().getDrawable(R.drawable.extras));
            // The weight and stores icons are built through Utils from Material Design Iconic
            // glyphs at size 25 in black.
            navigationView.getMenu().findItem(R.id.weight_records).setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_seat, 25, Color.BLACK));
            navigationView.getMenu().findItem(R.id.stores).setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_store, 25, Color.BLACK));
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    // Every item is marked checked and reported as handled, including unknown ids
                    // in default. Most items go through launch, which closes the drawer before
                    // starting the screen. The expenses and stores items build their own intents
                    // with extras and close the drawer after starting them.
                    menuItem.setChecked(true);
                    switch (menuItem.getItemId()) {
                        case R.id.milk_sales:
                            launch(MilkSalesActivity.class);
                            return true;
                        case R.id.inventory:
                            launch(HerdActivity.class);
                            return true;
                        case R.id.cow_health:
                            launch(HealthActivity.class);
                            return true;
                        case R.id.feeding:
                            launch(FeedingActivity.class);
                            return true;
                        case R.id.expenses:
                            Intent intent = new Intent(getBaseContext(), ExpensesActivity.class);
                            intent.putExtra("msg", "nothing");
                            startActivity(intent);
                            drawerLayout.closeDrawer(Gravity.START);
                            return true;
                        case R.id.breeding:
                            launch(BreedingActivity.class);
                            return true;
                        case R.id.cfeeding:
                            launch(CfeedingActivity.class);
                            return true;
                        case R.id.milk_records:
                            // Resets the static MilkrecordAdapter.venue to PLACEHOLDER before
                            // opening milk records from the drawer.
                            MilkrecordAdapter.venue = MilkrecordAdapter.PLACEHOLDER;
                            launch(MilkActivity.class);
                            return true;
                        case R.id.extras:
                            launch(ExtrasActivity.class);
                            return true;
                        case R.id.analysis:
                            launch(AnalysisActivity.class);
                            return true;
                        case R.id.accounts:
                            // Limited users get a toast instead of the screen; the statistics item
                            // follows the same rule.
                            if (!limited_user) {
                                launch(Accounts.class);
                            } else {
                                Toast.makeText(getBaseContext(), "You do not have permission", Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        case R.id.statistics:
                            if (!limited_user) {
                                launch(StatisticsActivity.class);
                            } else {
                                Toast.makeText(MainActivity.this, "You do not have permission", Toast.LENGTH_SHORT).show();
                            }
                            return true;
                        case R.id.mortality:
                            launch(MortalityAcitivy.class);
                            return true;
                        case R.id.feedback:
                            launch(FeedBackActivity.class);
                            return true;
                        case R.id.clients:
                            launch(ClientActivity.class);
                            return true;
                        case R.id.chat:
                            launch(Chat.class);
                            return true;
                        case R.id.weight_records:
                            launch(WeightActivity.class);
                            return true;
                        case R.id.stores:
                            // Stores has no screen of its own here: it opens the feeding screen
                            // with the "stores" extra set to true.
                            Intent sintent = new Intent(getBaseContext(), FeedingActivity.class);
                            sintent.putExtra("stores", true);
                            startActivity(sintent);
                            drawerLayout.closeDrawer(Gravity.START);
                            return true;
                        default:
                            return true;
                    }
                }
            });
        }
    }

    /**
     * Reads the index tag set by setUpTiles to pick the activity, so a view used with this
     * listener must carry an Integer tag.
     */
    View.OnClickListener opener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int i = (int) v.getTag();
            launch(activities[i]);
        }
    };

    /**
     * Closes the drawer, then starts the activity 165 ms later through a Handler on the main
     * thread, so the drawer starts closing before the new screen is launched.
     */
    public void launch(Class act) {
        final Intent intent = new Intent(this, act);
        drawerLayout.closeDrawer(Gravity.START);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
            }
        }, 165);
    }

    /**
     * Back first lets the chart on page 0, 1 or 2 close its own menu; a true from menuOpen means
     * the press is used up. Next it closes an open drawer. Only after that does it save the page
     * under CURRENT, commit EXIT synchronously and leave. Page 3 has no menu check, and any
     * exception falls back to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        try {
            if (pager.getCurrentItem() == 0 && home_chart_production.menuOpen()) {
                return;
            }
            if (pager.getCurrentItem() == 1 && home_chart_sales.menuOpen()) {
                return;
            }
            if (pager.getCurrentItem() == 2 && home_chart_sales_litres.menuOpen()) {
                return;
            }
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
            } else {
                editor.putInt(CURRENT, pager.getCurrentItem()).apply();
                editor.putBoolean(EXIT, true).commit();
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so other screens reading the static flag see that the home screen is gone.
        logedin = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Quick add and home settings open as dialog fragments; closing the settings dialog calls
        // back into onSettingsDismissed.
        if (id == R.id.quick_add) {
            QuickAdd ad = new QuickAdd();
            ad.show(getSupportFragmentManager(), "tagtag");
        } else if (id == R.id.home_production) {
            switchMonth();
        } else if (id == R.id.home_settings) {
            HomeSettings settings = new HomeSettings();
            settings.show(getSupportFragmentManager(), "diagTag");
        } else if (id == R.id.sign_up) {
            startActivity(new Intent(this, SignIn.class));
        } else if (id == R.id.profile) {
            // Opens the drawer, then starts the profile 500 ms later so the header's shared
            // picture and name are on screen for the transition.
            drawerLayout.openDrawer(Gravity.START);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showProfile(profile_picture, display_name);
                }
            }, 500);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The chosen list index becomes the Calendar month, so Home_chart_production.months must list
     * the months starting with January at index 0 for the labels to match the data.
     */
    public void switchMonth() {
        new AlertDialog.Builder(this).setItems(Home_chart_production.months, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final int month = which;
                // The summary is rebuilt on a new thread. Locking on the activity keeps this run
                // and the one started in onResume from resetting and adding to the same
                // accumulators at once. The handler then redraws on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MainActivity.this) {
                            setFirstDate(month);
                            if (!limited_user) {
                                loadSummary();
                            }
                            handler.sendEmptyMessage(0);
                        }
                    }
                }).start();
            }
        }).setTitle("Choose month to display").create().show();
    }

    /**
     * Refreshes the visible chart page together with the pages next to it in the pager: page 0
     * also refreshes sales, page 1 refreshes both neighbours, and pages 2 and 3 refresh litres and
     * sales.
     */
    @Override
    public void onSettingsDismissed() {
        if (pager.getCurrentItem() == 0) {
            home_chart_production.refreshData();
            home_chart_sales.refreshData();
        } else {
            if (pager.getCurrentItem() == 1) {
                home_chart_sales.refreshData();
                home_chart_production.refreshData();
                home_chart_sales_litres.refreshData();
            } else {
                home_chart_sales_litres.refreshData();
                home_chart_sales.refreshData();
            }
        }
    }

    /**
     * Formats with thousands grouping and at most two decimals: 1234567.891 gives 1,234,567.89 and
     * 5.0 gives 5. If formatting throws, the plain string form of the value is returned.
     */
    public String getNumber(Double value) {
        try {
            DecimalFormat df = new DecimalFormat("#,###.##");
            return df.format(value);
        } catch (Exception e) {
            return value + "";
        }
    }

    /**
     * Strips commas before parsing, so "1,250.50" gives 1250.5. Null, empty or non-numeric text
     * gives 0.0 instead of throwing, so one bad field cannot stop a total.
     */
    public Double getCalculable(String value) {
        try {
            return Double.parseDouble(value.replaceAll(",", ""));
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * The reveal circle starts at the view's centre with radius 0 and grows to the view's full
     * diagonal. A 1080 by 600 px pager gives about 1235.5 px, more than the distance from the
     * centre to any corner. Below API 21 the view is simply shown.
     */
    void enterReveal(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim = ViewAnimationUtils.createCircularReveal(v, v.getWidth() / 2, v
                    .getHeight() / 2, 0f, (float) Math.hypot(v.getWidth(), v.getHeight()));
            // The view must be visible when the animator starts, or the reveal would run on a
            // hidden view.
            v.setVisibility(View.VISIBLE);
            anim.setDuration(700);
            anim.start();
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        } else {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the toolbar's private mNavButtonView field by reflection to target the navigation
     * button. If that field cannot be found or read, the exception is logged and no showcase runs.
     * The single item appears after a 2 s delay, and the target stays touchable.
     */
    public void showCase() {
        try {
            Field f = Toolbar.class.getDeclaredField("mNavButtonView");
            f.setAccessible(true);
            View imgNavButtonView = (View) f.get(toolbar);
            MaterialShowcaseView navBack = new MaterialShowcaseView.Builder(this).setDismissTextColor(getResources().getColor(R.color.chatName)).setDismissText("OK, I'LL USE IT").setTargetTouchable(true).setContentText("Use this button to navigate through the app").setTitleText("NAVIGATION").setTarget(imgNavButtonView).setDelay(2000).build();
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(1000); // one second between each showcase view
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "moja");
            sequence.setConfig(config);
            sequence.addSequenceItem(navBack);
            sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
                @Override
                public void onShow(MaterialShowcaseView itemView, int position) {
                }
            });
            // started limits the start to once per process. Setting "showcased" at that point is
            // what lets onResume schedule the message centre, and together with "profiled" it
            // hides the reminder on the next onCreate.
            if (!started) {
                started = true;
                sequence.start();
                editor.putBoolean("showcased", true).apply();
            }
            // After the navigation showcase is dismissed, the pager moves to page 1 at 400 ms and
            // back to page 0 at 1400 ms, and the hand tutorial starts at once.
            sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
                @Override
                public void onDismiss(MaterialShowcaseView itemView, int position) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pager.setCurrentItem(1);
                        }
                    }, 400);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pager.setCurrentItem(0);
                        }
                    }, 1400);
                    showTutorial();
                }
            });
        } catch (Exception e) {
            Log.e("SHOW CASE", e.getMessage());
        }
    }

    /**
     * Initialises the image loader singleton with a disc cache capped at 300 files, and keeps a
     * reference to that singleton.
     */
    public void initImageLoader() {
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this).discCacheFileCount(300).build();
        ImageLoader.getInstance().init(configuration);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Turns epoch milliseconds given as text into yyyy-MM-dd in the device time zone; text that is
     * not a whole number makes Long.parseLong throw NumberFormatException.
     */
    public String date(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(new Date(Long.parseLong(date)));
    }

    /**
     * The entry checks run in order. A missing preload flag opens Preloader2 and stops here, and a
     * missing sign-in flag opens SignIn. Only a signed-in user gets the profile data, summary
     * load, chart refresh, message centre and showcase.
     */
    @Override
    protected void onResume() {
        super.onResume();
        preloaded = settings.getBoolean(Preloader2.PRELOADED, false);
        if (!preloaded) {
            startActivity(new Intent(this, Preloader2.class));
            return;
        }
        USER_ID = preferences.getString("farmerID", "0");
        trial = preferences.getBoolean(TRIAL_KEY, true);
        if (!preferences.getBoolean(com.apps.intersofteagles.myherd.Activity.SignIn.LOGGED_IN, false)) {
            startActivity(new Intent(this, com.apps.intersofteagles.myherd.Activity.SignIn.class));
        } else {
            // days_in is recomputed on every resume and read by stillOnTrial.
            days_in = getDaysIn();
            message_shown = settings.getBoolean("message_shown", false);
            // newDay also stores the current day, so it returns true only on the first resume of a
            // new day. That clears message_shown and allows one more hint.
            if (newDay()) {
                editor.putBoolean("message_shown", false).apply();
                message_shown = false;
            }
            limited_user = settings.getBoolean("LIMITED", false);
            C.loadUserPhoto(USER_ID, profile_picture, false);
            display_name.setText(preferences.getString("username", ""));
            farm_name.setText(preferences.getString("farm", "Smart farm"));
            // The money summary is skipped for limited users, but the handler still runs and
            // redraws the fields with their current values.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (MainActivity.this) {
                        if (!limited_user) {
                            loadSummary();
                        }
                        handler.sendEmptyMessage(0);
                    }
                }
            }).start();
            BackThreads.deleteThread(getApplicationContext(), null);
            // When modified is set, only the visible page among 0 to 2 is refreshed after 500 ms.
            // The misc page is left as is, and the flag is cleared either way.
            if (modified) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pager.getCurrentItem() == 0) {
                            home_chart_production.refreshData();
                        } else {
                            if (pager.getCurrentItem() == 1) {
                                home_chart_sales.refreshData();
                            } else {
                                if (pager.getCurrentItem() == 2) {
                                    home_chart_sales_litres.refreshData();
                                }
                            }
                        }
                        modified = false;
                    }
                }, 500);
            }
            // The message centre is scheduled only after the showcase has been marked done, one
            // second after resume.
            if (settings.getBoolean("showcased", false)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initMessageCenter();
                    }
                }, 1000);
            }
            // Called on every resume; the static started flag keeps the sequence from starting
            // again.
            showCase();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (CUSTOM) {
            URL = preferences.getString(USER_URL, "smart-cow");
        }
    }

    /**
     * Puts the days left of a 14-day trial in the toolbar subtitle while that number is zero or
     * more: days_in 13 gives "TRIAL: 1 day left" and 3 gives "TRIAL: 11 days left". It returns
     * true through day 14 itself. The handler's next redraw replaces the subtitle with the month.
     */
    public boolean stillOnTrial() {
        int days_in = this.days_in;
        Log.e("DAYS SINCE START", String.valueOf(days_in));
        Log.e("STILL ON TRIAL", String.valueOf(days_in < 14));
        int daysLeft = 14 - days_in;
        if (daysLeft > -1) {
            getSupportActionBar().setSubtitle("TRIAL: " + daysLeft + " day" + ((daysLeft == 1) ? "" : "s") + " left");
        }
        return days_in <= 14;
    }

    /**
     * Subtracts the registration time from today's midnight and rounds to whole days of 86,400,000
     * ms, so a 23- or 25-hour day still counts as one. A missing or unparsable registration date
     * gives 0, and a date in the future gives a negative count.
     */
    public int getDaysIn() {
        // Days elapsed since the stored registration date
        String date_reg = preferences.getString(SignIn.DATE_RECEIVED, "unset");
        String today = getToday();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // assume format we always use is yyyy-MM-dd
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        int days = 0;
        try {
            start.setTime(simpleDateFormat.parse(date_reg));
            end.setTime(simpleDateFormat.parse(today));
            days = (int) Math.round((end.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
        } catch (ParseException e) {

        }
        return days;
    }

    /**
     * Compares today's day of year with the value stored under "leo", then stores today's value,
     * so only the first call on a changed day returns true. The very first call returns false,
     * because the default is the current day.
     */
    public boolean newDay() {
        Calendar c = Calendar.getInstance();
        int day = preferences.getInt("leo", c.get(Calendar.DAY_OF_YEAR));
        preferences.edit().putInt("leo", c.get(Calendar.DAY_OF_YEAR)).apply();
        return (c.get(Calendar.DAY_OF_YEAR) != day);
    }

    /**
     * Today's date as yyyy-MM-dd in the device time zone; getDaysIn parses it with the same
     * pattern.
     */
    public static String getToday() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(c.getTime());
    }

}
