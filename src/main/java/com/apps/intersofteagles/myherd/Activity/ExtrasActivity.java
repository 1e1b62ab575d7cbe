/*
 * Shows three record lists (calendar events, fuel records and other income) as pages of a
 * non-swipeable pager. An overlay menu switches between the pages and also opens the staff,
 * advances and expenses screens. A long press on a row in any page starts one shared contextual
 * action mode; its callback edits, deletes or selects all on the current page's fragment. Item
 * clicks check the actionMode field to decide whether they toggle selection. On resume each
 * fragment reloads, and each table with unsent rows is posted row by row from a background thread,
 * after which a main-thread handler hides the progress UI and refreshes that page.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.transition.Fade;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Adapters.CalendarAdapter;
import com.apps.intersofteagles.myherd.Adapters.FuelAdapter;
import com.apps.intersofteagles.myherd.Adapters.HealthPagerAdapter;
import com.apps.intersofteagles.myherd.Adapters.IncomeAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MonroeActivity;
import com.apps.intersofteagles.myherd.Commoners.NonSwipeableViewPager;
import com.apps.intersofteagles.myherd.Commoners.Reveal;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.CalendarFrag;
import com.apps.intersofteagles.myherd.Fragment.FuelFrag;
import com.apps.intersofteagles.myherd.Fragment.OtherIncomeFrag;
import com.apps.intersofteagles.myherd.POJOs.FCalendar;
import com.apps.intersofteagles.myherd.POJOs.Fuel;
import com.apps.intersofteagles.myherd.POJOs.OtherIncome;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wooplr.spotlight.SpotlightView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements the Interactor callbacks of all three adapters, so row clicks from every page feed
 * into the same actionMode field and the same ActionModeCallback.
 */
public class ExtrasActivity extends MonroeActivity implements FuelAdapter.Interactor, CalendarAdapter.Interactor, IncomeAdapter.Interactor {

    FloatingActionButton fab;
    NonSwipeableViewPager viewPager;
    CalendarFrag calendarFrag;
    FuelFrag fuelFrag;
    View calendar, income, fuel;
    View progressNode, retrieveCard;
    ProgressDialog ringProgressDialog;
    LinearLayout retrieveLinear;
    TextView from, to;
    ImageButton retrieve;
    /**
     * Set by every upload call and cleared by the refresh option. True means the upload runs
     * without the progress dialog, showing only the progress node and toolbar subtitle. Being
     * public and static, one value is shared by every instance of this activity.
     */
    public static boolean incognito;
    SharedPreferences settings;
    ActionMode actionMode;
    ImageView toolbar_menu;
    View menu, layer1, layer2, faded_dark;
    OtherIncomeFrag incomeFrag;
    View staff, advances,expenses;


    // ------- Filter Dates -------//
    DatePickerDialog picker2;
    /**
     * The picker reports a zero-based month, so one is added before a day/month/year string is
     * built. For example, day 5 with month index 2 becomes "5/3/" followed by the year, which
     * DbHandler.smartDate then formats.
     */
    DatePickerDialog.OnDateSetListener dateSetListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
            month = month + 1;
            // index is set by the from or to click just before the picker opens. A value of 1
            // means "to" was tapped; any other value fills "from".
            if (index == 1) {
                to.setText(DbHandler.smartDate(day + "/" + month + "/" + year));
            } else {
                from.setText(DbHandler.smartDate(day + "/" + month + "/" + year));
            }
        }
    };
    // ------- End Dates -------//

    private int index;
    /**
     * Holds the size of the current page's selection, captured in confirm() for the delete dialog
     * title.
     */
    private int selection_count = 0;
    /**
     * One callback instance serves every action mode started from any of the three pages.
     */
    ActionModeCallback actionModeCallback = new ActionModeCallback();
    DbHandler db;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, which is why this block
        // runs ahead of super.onCreate and setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setExitTransition(new Fade());
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extras);
        db = new DbHandler(this);
        // Read by showIntro to remember whether the spotlight intro has already been shown.
        settings = C.prefs(this);

        // initUI must come first because openMenu reads menu, retrieveCard, faded_dark and fab,
        // which are only bound there. In portrait the overlay menu therefore opens as soon as the
        // screen starts.
        initUI();

        openMenu();
    }

    /**
     * Required by the adapter Interactor interfaces; empty-list notifications are ignored by this
     * activity.
     */
    @Override
    public void emptyChecker(boolean empty, int which) {

    }

    /**
     * Binds the views and builds the pager with a fixed page order: calendar is 0, fuel is 1 and
     * income is 2. Every getCurrentItem switch in this class relies on that order. It also wires
     * the overlay menu, the filter dates, the FAB and the page-change listener.
     */
    public void initUI() {

        //------------------ Custom TOOLBAR -----------------//

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Extras (Events)");

        staff = findViewById(R.id.staff);
        advances = findViewById(R.id.advances);
        expenses = findViewById(R.id.expenses);
        //-------------------- Custom TABS -------------------//
        income = findViewById(R.id.income);
        calendar = findViewById(R.id.calendar);
        fuel = findViewById(R.id.fuel);

        // The order of the addFragment calls below defines the page indices. Reordering them would
        // send the wrong "msg" extra from the FAB and would apply edit, delete, select-all and
        // refresh to the wrong fragment.
        HealthPagerAdapter adapter = new HealthPagerAdapter(getSupportFragmentManager());

        calendarFrag = new CalendarFrag();
        fuelFrag = new FuelFrag();
        incomeFrag = new OtherIncomeFrag();

        adapter.addFragment(calendarFrag, "Calendar");
        adapter.addFragment(fuelFrag, "Fuel");
        adapter.addFragment(incomeFrag, "Other Income");

        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        // Staff and advances both open StaffActivity. The advances entry differs only by the extra
        // staff=false. Both close the menu and reset the title first.
        staff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                // The title goes back to the plain "Extras" before the other screen opens.
                getSupportActionBar().setTitle("Extras");
                startActivity(new Intent(getBaseContext(), StaffActivity.class));
            }
        });

        advances.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                getSupportActionBar().setTitle("Extras");
                // The boolean extra "staff" set to false is what separates this launch from the
                // staff entry above.
                startActivity(new Intent(getBaseContext(),StaffActivity.class).putExtra("staff",false));
            }
        });

        expenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
                getSupportActionBar().setTitle("Extras");
                startActivity(new Intent(getBaseContext(),ExpensesActivity.class));
            }
        });

        // Each tab entry sets a page-specific title, closes the overlay and moves the pager to its
        // fixed index.
        calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSupportActionBar().setTitle("Extras (Calendar)");
                hideMenu();
                viewPager.setCurrentItem(0);
            }
        });

        fuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getSupportActionBar().setTitle("Extras (Fuel)");
                hideMenu();
                viewPager.setCurrentItem(1);
            }
        });

        // The menu closes before the access check. A limited user therefore gets the toast with
        // the menu dismissed and the pager left on its current page.
        income.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                if (MainActivity.limited_user) {
                    Toast.makeText(ExtrasActivity.this, "Access denied", Toast.LENGTH_SHORT).show();
                    return;
                }
                getSupportActionBar().setTitle("Extras (Income)");
                viewPager.setCurrentItem(2);
            }
        });


        menu = findViewById(R.id.menu);
        layer1 = findViewById(R.id.layer1);
        layer2 = findViewById(R.id.layer2);
        faded_dark = findViewById(R.id.faded_dark);

        // Tapping the dimmed backdrop behind the overlay closes the menu, the same as choosing an
        // entry.
        faded_dark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.myFAB);
        progressNode = findViewById(R.id.progressNode);
        retrieveCard = findViewById(R.id.retrievelayout);
        retrieveLinear = (LinearLayout) findViewById(R.id.retrieveLinear);

        from = (TextView) findViewById(R.id.from);
        from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields share the same picker, so index must be set before show(); the date
                // listener reads it only when a date is picked.
                index = 0;

                picker2.show(getSupportFragmentManager(), "Pick a filter dateks");

            }
        });

        to = (TextView) findViewById(R.id.to);
        to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A value of 1 routes the picked date into the "to" field in dateSetListener2.
                index = 1;
                picker2.show(getSupportFragmentManager(), "Pick a filter dates");
            }
        });

        retrieve = (ImageButton) findViewById(R.id.retrieve);
        retrieve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A field shorter than nine characters counts as not yet chosen, so both dates
                // must be picked before going on.
                if (to.getText().length() < 9 || from.getText().length() < 9) {
                    Toast.makeText(getBaseContext(), "Choose both dates", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (viewPager.getCurrentItem() != 0) {
                    viewPager.getCurrentItem();
                }
            }
        });


        // ------- Filter Dates -------//
        final Calendar now2 = Calendar.getInstance();
        // The single filter picker opens on today's year, month and day, and its listener fills
        // whichever field index names.
        picker2 = DatePickerDialog.newInstance(
                dateSetListener2,
                now2.get(Calendar.YEAR),
                // Initial year selection
                now2.get(Calendar.MONTH),
                // Initial month selection
                now2.get(Calendar.DAY_OF_MONTH)// Inital day selection
        );
        // ------- End Dates -------//

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "msg" extra tells AddActivity which kind of record to create, based on the
                // visible page. For example, page 1 sends "fuel record". Any other index leaves
                // the extra unset.
                Intent intent = new Intent(getBaseContext(), AddActivity.class);
                int current = viewPager.getCurrentItem();
                switch (current) {
                    case 0:
                        intent.putExtra("msg", "event");
                        break;
                    case 1:
                        intent.putExtra("msg", "fuel record");
                        break;
                    case 2:
                        intent.putExtra("msg", "other income");
                        break;
                    default:
                        break;
                }
                startActivity(intent);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Changing page ends any running action mode, so a selection made on one page
                // cannot be edited or deleted from another. onDestroyActionMode then clears the
                // selection of the page that started it.
                if (actionMode != null)
                    actionMode.finish();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

    }

    /**
     * A long press starts the action mode if none is running, toggles the row in the income
     * fragment and sets the title to the selection size. For example, a third selected row gives
     * "3 Selected".
     */
    @Override
    public void onItemLongClicked(OtherIncome oi) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        incomeFrag.toggleSelection(oi, 0);
        actionMode.setTitle(String.valueOf(incomeFrag.getSelection().size()) + " Selected");
    }

    /**
     * A plain click only changes the selection while an action mode is open; otherwise it does
     * nothing here.
     */
    @Override
    public void onItemClicked(OtherIncome oi) {
        if (actionMode != null) {
            incomeFrag.toggleSelection(oi, 0);
            actionMode.setTitle(String.valueOf(incomeFrag.getSelection().size()) + " Selected");
        }
    }

    /**
     * Same flow as the income long press, but on the fuel fragment's selection.
     */
    @Override
    public void onItemLongClicked(Fuel oi) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        fuelFrag.toggleSelection(oi, 0);
        actionMode.setTitle(String.valueOf(fuelFrag.getSelection().size()) + " Selected");
    }

    /**
     * Toggles the fuel row only while selection mode is active, and keeps the count in the title
     * current.
     */
    @Override
    public void onItemClicked(Fuel oi) {
        if (actionMode != null) {
            fuelFrag.toggleSelection(oi, 0);
            actionMode.setTitle(String.valueOf(fuelFrag.getSelection().size()) + " Selected");
        }
    }

    /**
     * Same flow for calendar events: it starts the mode if needed, toggles the row and retitles
     * with the count.
     */
    @Override
    public void onItemLongClicked(FCalendar oi) {
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        calendarFrag.toggleSelection(oi, 0);
        actionMode.setTitle(String.valueOf(calendarFrag.getSelection().size()) + " Selected");
    }

    /**
     * Toggles the calendar row only while an action mode exists.
     */
    @Override
    public void onItemClicked(FCalendar oi) {
        if (actionMode != null) {
            calendarFrag.toggleSelection(oi, 0);
            actionMode.setTitle(String.valueOf(calendarFrag.getSelection().size()) + " Selected");
        }
    }

    /**
     * Drives the contextual bar for all three pages. The page field records which page started the
     * mode, so that on destroy the right fragment's selection is cleared even if the pager has
     * moved since.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        private final String TAG = ActionModeCallback.class.getSimpleName();
        private int page;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selection_menu, menu);

            // The three selection actions get black icons at size 20, drawn from the Material
            // Design Iconic font.
            IconicsDrawable iconDelete = Utils.INSTANCE.icon(ExtrasActivity.this, MaterialDesignIconic.Icon.gmi_delete, 20, Color.parseColor("#000000"));
            IconicsDrawable iconSelect = Utils.INSTANCE.icon(ExtrasActivity.this, MaterialDesignIconic.Icon.gmi_select_all, 20, Color.parseColor("#000000"));
            IconicsDrawable iconEdit = Utils.INSTANCE.icon(ExtrasActivity.this, MaterialDesignIconic.Icon.gmi_edit, 20, Color.parseColor("#000000"));

            menu.findItem(R.id.delete).setIcon(iconDelete);
            menu.findItem(R.id.select_all).setIcon(iconSelect);
            menu.findItem(R.id.edit).setIcon(iconEdit);

            // The FAB stays hidden while rows are selected and is shown again in
            // onDestroyActionMode.
            fab.hide();
            page = viewPager.getCurrentItem();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is fully built in onCreateActionMode, so prepare reports that nothing
            // changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            switch (item.getItemId()) {
                case R.id.edit:
                    Intent intent = new Intent(getBaseContext(), AddActivity.class);
                    // The nested conditional picks the current page's selection size. When nothing
                    // is selected, the tap is consumed without opening AddActivity.
                    if ((viewPager.getCurrentItem() == 0 ? calendarFrag.getSelection().size() : viewPager.getCurrentItem() == 1 ? fuelFrag.getSelection().size() : incomeFrag.getSelection().size()) == 0)
                        return true;
                    // Only the first selected item is edited. Its id goes in the "name" extra and
                    // its date in "date", alongside the record kind in "msg".
                    if (viewPager.getCurrentItem() == 0) {
                        intent.putExtra("msg", "event");
                        intent.putExtra("name", calendarFrag.getSelection().get(0).getId());
                        intent.putExtra("date", calendarFrag.getSelection().get(0).getDate());
                    } else if (viewPager.getCurrentItem() == 1) {
                        intent.putExtra("msg", "fuel record");
                        intent.putExtra("name", fuelFrag.getSelection().get(0).getId());
                        intent.putExtra("date", fuelFrag.getSelection().get(0).getDate());
                    } else {
                        intent.putExtra("msg", "other income");
                        intent.putExtra("name", incomeFrag.getSelection().get(0).getId());
                        intent.putExtra("date", incomeFrag.getSelection().get(0).getDate());
                    }

                    // Finishing the mode runs onDestroyActionMode, which clears the selection. The
                    // intent already holds the id and date read above.
                    mode.finish();
                    startActivity(intent);
                    break;
                case R.id.delete:
                    // Deletion waits for the confirmation dialog. The action mode stays open until
                    // delete() finishes it, and Cancel leaves it open.
                    confirm();
                    return true;

                case R.id.select_all:

                    // Select-all acts as a toggle on the current page. If every row is already
                    // selected, it clears the selection and closes the mode. Otherwise it selects
                    // all rows and retitles; for example, 2 of 7 selected becomes "7 Selected".
                    if (viewPager.getCurrentItem() == 0) {
                        if (calendarFrag.allSelected()) {
                            calendarFrag.cleaSelection();
                            mode.finish();
                        } else {
                            calendarFrag.selectAll();
                            int size = calendarFrag.getSelection().size();
                            actionMode.setTitle(String.valueOf(size) + " Selected");
                            actionMode.invalidate();
                        }
                    } else if (viewPager.getCurrentItem() == 1) {
                        if (fuelFrag.allSelected()) {
                            fuelFrag.cleaSelection();
                            mode.finish();
                        } else {
                            fuelFrag.selectAll();
                            int size = fuelFrag.getSelection().size();
                            actionMode.setTitle(String.valueOf(size) + " Selected");
                            actionMode.invalidate();
                        }
                    } else {

                        if (incomeFrag.allSelected()) {
                            incomeFrag.cleaSelection();
                            mode.finish();
                        } else {
                            incomeFrag.selectAll();
                            int size = incomeFrag.getSelection().size();
                            actionMode.setTitle(String.valueOf(size) + " Selected");
                            actionMode.invalidate();
                        }

                    }

                    return true;

                default:
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only the selection of the page that started the mode is cleared.
            fab.show();
            if (page == 0) {
                calendarFrag.cleaSelection();
            } else if (page == 1) {
                fuelFrag.cleaSelection();
            } else {
                incomeFrag.cleaSelection();
            }
            // Clearing the field lets the next long press start a fresh mode, and makes plain
            // clicks stop toggling selection.
            actionMode = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each refresh has its own try block, so an exception from one fragment, which is
        // swallowed, does not skip the later refreshes or the upload checks.
        try {
            calendarFrag.refreshDb();
        } catch (Exception e) {
        }
        try {
            fuelFrag.refreshDb();
        } catch (Exception e) {
        }
        try {
            incomeFrag.refreshDb();
        } catch (Exception e) {
        }

        // Unsent rows are uploaded silently, one table at a time: fuel at once, calendar after one
        // second, income after two. Each call replaces ringProgressDialog and the shared incognito
        // flag.
        if (db.hasUnsent("fuel"))
            upload("fuel", true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (db.hasUnsent("calendar"))
                    upload("calendar", true);
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (db.hasUnsent("income"))
                    upload("income", true);
            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_breeding, menu);
        menu.findItem(R.id.action_date).setVisible(false);
        menu.findItem(R.id.retrieve).setVisible(false);

        menu.findItem(R.id.rightSearch).setIcon(Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_refresh, 25, Color.parseColor("#FFFFFF")));

        // toolbar_menu is only assigned here, and showIntro uses it as the spotlight target.
        toolbar_menu = (ImageView) menu.findItem(R.id.more).getActionView();
        menu.findItem(R.id.more).setVisible(true);
        toolbar_menu.setImageResource(android.R.drawable.ic_menu_more);

        toolbar_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMenu();

            }
        });

        return true;
    }

    /**
     * The upload item posts the current page's unsent rows with a visible dialog. rightSearch
     * resets incognito and reloads the current page. Retrieve toggles the date filter card, and
     * more toggles the overlay menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        int currentTab = viewPager.getCurrentItem();
        if (id == R.id.upload) {
            // Maps the page index to a table name: 0 is calendar, 1 is fuel and anything else is
            // income.
            String table_name = (currentTab == 0) ? "calendar" : (currentTab == 1) ? "fuel" : "income";
            upload(table_name, false);
        } else if (id == R.id.rightSearch) {
            incognito = false;
            if (currentTab == 0) {
                calendarFrag.refresh();
            } else if (currentTab == 1) {
                fuelFrag.refresh();
            } else {
                incomeFrag.refresh();
            }
        } else if (id == R.id.retrieve) {
            if (retrieveCard.getVisibility() == View.GONE) {
                // An INVISIBLE view still takes part in layout, so the card has a measured size by
                // the time the reveal runs 100 ms later.
                retrieveCard.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Reveal.enterReveal(retrieveCard, retrieveLinear);
                    }
                }, 100);
            } else {
                Reveal.animateChildrenOut(retrieveLinear, retrieveCard);
            }
        } else if (id == R.id.more) {
            openMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing outside portrait. Layer1's children animate out without closing the menu. The
     * layer2 call also schedules exitReveal, so the circular close runs once, after the children
     * are gone.
     */
    public void hideMenu() {
        // The overlay menu is only shown or hidden in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            animateChildrenOut(layer1, false);
            animateChildrenOut(layer2, true);
            faded_dark.setVisibility(View.GONE);
            fab.show();
        }
    }

    /**
     * Works as a toggle in portrait: a GONE menu is revealed and any other state is hidden. The
     * filter card is set to GONE each time the menu is toggled.
     */
    public void openMenu() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            retrieveCard.setVisibility(View.GONE);

            if (menu.getVisibility() == View.GONE) {
                // The menu is made INVISIBLE so it gets laid out, and the reveal starts 100 ms
                // later. The backdrop appears at once so taps behind the menu close it.
                menu.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enterReveal(menu);
                    }
                }, 100);
                faded_dark.setVisibility(View.VISIBLE);
            } else {
                hideMenu();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // showIntro targets toolbar_menu, which only exists once onCreateOptionsMenu has run, so
        // the intro is posted two seconds after start instead of running immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showIntro();
            }
        }, 2000);
    }

    SpotlightView spotlightView;

    /**
     * The extras_show preference makes the intro appear once per install, and commit() writes the
     * flag synchronously. The usageId comes from the current time, so each call uses a new id;
     * repetition is governed by the preference flag alone.
     */
    public void showIntro() {
        if (settings.getBoolean("extras_show",false))
            return;

        spotlightView = new SpotlightView.Builder(this)
                .introAnimationDuration(400L)
                .enableRevalAnimation(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? true : false)
                .performClick(true)
                .fadeinTextDuration(400L)
                .headingTvColor(Color.parseColor("#eb273f"))
                .headingTvSize(32)
                .headingTvText("Menu")
                .subHeadingTvColor(Color.parseColor("#ffffff"))
                .subHeadingTvSize(16)
                .subHeadingTvText("Use this button to access\nother items")
                .maskColor(Color.parseColor("#dc000000"))
                .target(toolbar_menu)
                .lineAnimDuration(400)
                .lineAndArcColor(Color.parseColor("#eb273f"))
                .dismissOnTouch(true)
                .dismissOnBackPress(true)
                .enableDismissAfterShown(true)
                .usageId("" + System.currentTimeMillis()) //UNIQUE ID
                .show();

              settings.edit().putBoolean("extras_show",true).commit();
    }

    /**
     * Counts the current page's selection and asks before deleting. The title is pluralised: 1
     * gives "Delete 1 record", 3 gives "Delete 3 records?". Cancel closes only the dialog.
     */
    public void confirm() {
        if (viewPager.getCurrentItem() == 0) {
            selection_count = calendarFrag.getSelection().size();
        } else if (viewPager.getCurrentItem() == 1) {
            selection_count = fuelFrag.getSelection().size();
        } else {
            selection_count = incomeFrag.getSelection().size();
        }
        AlertDialog.Builder confirm = new AlertDialog.Builder(this);
        confirm.setTitle("Delete " + selection_count + " " + (selection_count > 1 ? "records?" : "record"));
        confirm.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                delete();
            }
        });

        confirm.setNegativeButton("Cancel", null);

        confirm.create().show();

    }

    /**
     * The page is read when Delete is tapped. That fragment removes its selected rows, the action
     * mode is finished (which clears the selection state), and the progress node is passed to
     * runThread, inherited from the base activity.
     */
    public void delete() {

        int tab = viewPager.getCurrentItem();
        if (tab == 0) {
            calendarFrag.deleteSelected();
        } else if (tab == 1) {
            fuelFrag.deleteSelected();
        } else
            incomeFrag.deleteSelected();

        if (actionMode != null) {
            actionMode.finish();
        }
        runThread(findViewById(R.id.progressNode));
    }

    /**
     * Stores the silent flag in the shared static field. Silent uploads show the progress node and
     * a toolbar subtitle; otherwise a cancelable dialog is shown. The dialog field is replaced on
     * every call, so the handler dismisses the most recent one.
     */
    public void upload(final String table, final boolean incognito) {
        this.incognito = incognito;

        ringProgressDialog = new ProgressDialog(ExtrasActivity.this);
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setMessage("Uploading");
        if (!incognito)
            ringProgressDialog.show();
        if (incognito) {
            progressNode.setVisibility(View.VISIBLE);
            getSupportActionBar().setSubtitle("Uploading records");
        }

        // Network calls run on a separate thread because Android forbids network access on the
        // main thread. The result returns to the UI through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {

                Cursor cur = null;
                try {
                    // Reads a cursor of unsent rows for the table. Any name other than fuel or
                    // calendar reads the income rows.
                    cur = (table.equals("fuel")) ? db.getUnsent("fuel") : (table.equals("calendar")) ? db.getUnsent("calendar") : db.getUnsent("income");
                } catch (Exception e) {
                }

                // Each row gets its own HttpClient, which is shut down after the post whether it
                // succeeded or threw.
                while (cur.moveToNext()) {
                    HttpClient httpclient = new DefaultHttpClient();
                    try {

                        // The endpoint path follows the table: fuel posts to daily_fuel, income to
                        // income, and anything else to farm_calendar. The host is built from
                        // MainActivity.URL.
                        HttpPost httppost = (table.equals("fuel")) ? (new HttpPost("https://www." + MainActivity.URL
                                + ".appspot.com/dairy/daily_fuel")) :
                                (table.equals("income") ?
                                        new HttpPost("https://www." + MainActivity.URL
                                                + ".appspot.com/dairy/income") :
                                        new HttpPost("https://www." + MainActivity.URL
                                                + ".appspot.com/dairy/farm_calendar"));
                        // The first five columns of the row become exactly one of the three record
                        // objects; the other two stay null. The branches below only read the one
                        // that matches the table.
                        Fuel fuel = (table.equals("fuel")) ? new Fuel(cur.getString(0), cur.getString(1), cur.getString(2),
                                cur.getString(3), cur.getString(4)) : null;
                        OtherIncome income = (table.equals("income")) ? new OtherIncome(cur.getString(0),
                                cur.getString(1), cur.getString(2),
                                cur.getString(3), cur.getString(4)) : null;
                        FCalendar calendar = (table.equals("calendar")) ? new FCalendar(cur.getString(0),
                                cur.getString(1), cur.getString(2),
                                cur.getString(3), cur.getString(4)) : null;

                        if (table.equals("fuel")) {
                            // Add your data
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                            // The form sends the farmer id, the record fields and the date
                            // converted by db.onlineDate. row_id is added only when the id is not
                            // "none", so a row whose id is "none" is sent without it.
                            nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                            nameValuePairs.add(new BasicNameValuePair("cost", fuel.getCost()));
                            nameValuePairs.add(new BasicNameValuePair("date", db.onlineDate(fuel.getDate())));
                            nameValuePairs.add(new BasicNameValuePair("vehicle", fuel.getVehicle()));
                            if (!"none".equals(fuel.getId()))
                                nameValuePairs.add(new BasicNameValuePair("row_id", fuel.getId()));
                            C.print(nameValuePairs);
                            // The pairs are sent as a URL-encoded form body, using Apache
                            // HttpClient.
                            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            // Execute HTTP Post Request
                            httpclient.execute(httppost);
                        } else if (table.equals("income")) {
                            // Add your data
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                            // Income rows send item and cost besides the farmer id and date.
                            // row_id follows the same "none" rule as fuel.
                            nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                            nameValuePairs.add(new BasicNameValuePair("item", income.getItem()));
                            nameValuePairs.add(new BasicNameValuePair("cost", income.getCost()));
                            nameValuePairs.add(new BasicNameValuePair("date", db.onlineDate(income.getDate())));
                            if (!"none".equals(income.getId()))
                                nameValuePairs.add(new BasicNameValuePair("row_id", income.getId()));
                            C.print(nameValuePairs);
                            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            // Execute HTTP Post Request
                            httpclient.execute(httppost);
                        } else {
                            // Add your data
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                            // Calendar rows send a description and an event name besides the
                            // farmer id and date.
                            nameValuePairs.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                            nameValuePairs.add(new BasicNameValuePair("desc", calendar.getDesc()));
                            nameValuePairs.add(new BasicNameValuePair("event", calendar.getEvent()));
                            nameValuePairs.add(new BasicNameValuePair("date", db.onlineDate(calendar.getDate())));
                            if (!"none".equals(calendar.getId()))
                                nameValuePairs.add(new BasicNameValuePair("row_id", calendar.getId()));
                            C.print(nameValuePairs);
                            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            // Execute HTTP Post Request
                            httpclient.execute(httppost);
                        }


                    } catch (Exception e) {
                        // A failure on one row is logged and the loop moves on to the next row.
                        // Log.e throws on a null message, which is why it has its own try.
                        try {
                            Log.e("HEALTH_UPLOAdERR::", e.getMessage());
                        } catch (Exception ee) {
                        }
                    }
                    httpclient.getConnectionManager().shutdown();



                }

                if (cur != null)
                    cur.close();

                // The message carries the silent flag and the table name back, so the handler
                // knows which progress UI to hide and which page to reload.
                Message msg = new Message();
                msg.getData().putBoolean("msg", incognito);
                msg.getData().putString("table", table);
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Created as a field during construction on the main thread, so it is bound to the main looper
     * and handleMessage runs on the UI thread. The subtitle is cleared in both modes, and a
     * NullPointerException from missing views or fragments is swallowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean incognito = msg.getData().getBoolean("msg");
            String table = msg.getData().getString("table");
            try {
                if (incognito)
                    progressNode.setVisibility(View.GONE);

                if (!incognito) {
                    ringProgressDialog.dismiss();
                }

                getSupportActionBar().setSubtitle("");
                if (table.equals("fuel")) {
                    fuelFrag.refresh();
                } else if (table.equals("calendar")) {
                    calendarFrag.refresh();
                } else
                    incomeFrag.refresh();
            } catch (NullPointerException e) {
            }
        }

    };

    @Override
    public void onBackPressed() {
        // Back closes the filter card first, then the overlay menu in portrait, and only then
        // leaves the screen.
        if (retrieveCard.getVisibility() == View.VISIBLE) {
            Reveal.animateChildrenOut(retrieveLinear, retrieveCard);
        } else if (menu.getVisibility() == View.VISIBLE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            hideMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The circle's center is taken from the view's right edge minus 100 and top minus 85. The
     * radius grows from 0 to the larger of width and height over 800 ms; for example, a 1080 by
     * 1500 view ends at radius 1500. Older versions simply show the view. Both paths animate the
     * layer children and hide the FAB.
     */
    public void enterReveal(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int x = v.getRight() - 100;
            int y = v.getTop() - 85;
            float finalRadius = Math.max(v.getWidth(), v.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(v, x, y, 0, finalRadius);
            v.setVisibility(View.VISIBLE);
            anim.setDuration(800);
            anim.start();

            animateChildren((LinearLayout) layer1);
            animateChildren((LinearLayout) layer2);
        } else {
            v.setVisibility(View.VISIBLE);
            animateChildren((LinearLayout) layer1);
            animateChildren((LinearLayout) layer2);
        }
        fab.hide();
    }

    /**
     * Reverses the reveal over 400 ms. GONE is set only when the animation ends, so the shrinking
     * circle stays visible. openMenu's GONE check then sees the menu as closed.
     */
    public void exitReveal() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int x = menu.getRight() - 100;
            int y = menu.getTop() - 85;
            float initialRadius = Math.max(menu.getWidth(), menu.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(menu, x, y, initialRadius, 0);
            anim.setDuration(400);
            anim.addListener(new AnimatorListenerAdapter() {
                @SuppressLint("NewApi")
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    menu.setVisibility(View.GONE);
                }
            });
            anim.start();
        } else {
            menu.setVisibility(View.GONE);
        }
    }


    /**
     * Each child starts 120 px higher and fully transparent, then slides back and fades in over
     * 500 ms. Start times are staggered by 280 ms per index, so the third child (i = 2) starts at
     * 560 ms. If anything throws, the children are snapped to fully visible.
     */
    public void animateChildren(LinearLayout layout) {
        try {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View v = layout.getChildAt(i);
                v.setTranslationY(-120);
                v.setAlpha(0f);
                v.animate()
                        .setDuration(500)
                        .setStartDelay(i * 280)
                        .alpha(1f)
                        .translationY(1f)
                        .setInterpolator(new DecelerateInterpolator());
            }
        } catch (Exception e) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View v = layout.getChildAt(i);
                v.setTranslationY(1);
                v.setAlpha(1);
            }
        }
    }

    /**
     * Each child fades out and moves up by its own height in 70 ms, staggered 50 ms apart. The
     * container must be a LinearLayout because of the cast. When exit_reveal is set, the circular
     * close is posted after childCount times 70 ms; for example, 4 children wait 280 ms.
     */
    public void animateChildrenOut(View container, boolean exit_reveal) {
        LinearLayout layout = (LinearLayout) container;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            v.animate()
                    .setDuration(70)
                    .setStartDelay(i * 50)
                    .alpha(0f)
                    .translationY(-v.getHeight())
                    .setInterpolator(new AccelerateInterpolator());
        }

        if (exit_reveal) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitReveal();
                }
            }, layout.getChildCount() * 70);
        }
    }

}
