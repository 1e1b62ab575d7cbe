package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Commoners.BaseActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.v2.HomeFragment;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.Views.DateRangePicker;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/** Going through the record screens as a user does: screens opened and left in turn, lists, page controls, pickers. */
public abstract class ScreenTest extends AppTest {

    protected final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    protected Activity dashBoard;

    /** Each test is a fresh install: the app's shared database handle (C.getDb) must not be an earlier test's. */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(C.class, "db", null);
    }

    /** The activity the given one started, built and resumed; the one below it is stopped as on a device. */
    protected Activity open(Activity from) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null && intent[0].getComponent() != null);
        if (!screens.isEmpty() && screens.peek().get() == from) screens.peek().pause().stop();
        try {
            screens.push(Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class),
                    intent[0]).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        idle();
        return screens.peek().get();
    }

    /**
     * Leaves the top screen (finishing it if the app has not) and returns to the one below, with the result it set
     * (none below the first screen opened from the DashBoard).
     */
    protected Activity back() {
        ActivityController<? extends Activity> top = screens.pop();
        if (!top.get().isFinishing()) top.get().finish();
        top.pause().stop().destroy();
        if (screens.isEmpty()) return null;
        ShadowActivity left = shadowOf(top.get());
        if (left.getResultIntent() != null) {
            shadowOf(screens.peek().get()).receiveResult(top.get().getIntent(), left.getResultCode(), left.getResultIntent());
        }
        screens.peek().restart().resume();
        idle();
        return screens.peek().get();
    }

    /** Picks a cow in the cow picker that a field of the form opens. */
    protected void pick(Activity form, int field, String name) {
        click(form.findViewById(R.id.add_frame), field);
        RecyclerView cows = list(open(form));
        onScreen(cows.findViewHolderForAdapterPosition(texts(cows).indexOf(name) / 2).itemView.findViewById(R.id.cow_press)).performClick();
        back();
    }

    /** Signs a new farmer up and opens the herd from the Home tab's "cows" button. */
    protected Activity home() {
        dashBoard = signUp(newPhone(), "pw1234");
        click(shown(dashBoard, R.id.frame_container, HomeFragment.class).requireView(), R.id.cows);
        Activity herd = open(dashBoard);
        assertEquals(HerdActivity.class, herd.getClass());
        return herd;
    }

    protected void fillCow(View form, String name, String code, int category, int breed) {
        onScreen((EditText) form.findViewById(R.id.name)).setText(name);
        onScreen((EditText) form.findViewById(R.id.code)).setText(code);
        ((Spinner) form.findViewById(R.id.cat)).setSelection(category);
        ((Spinner) form.findViewById(R.id.brd)).setSelection(breed);
        onScreen((EditText) form.findViewById(R.id.sire)).setText("Bull A");
        onScreen((TextView) form.findViewById(R.id.date)).setText("5/3/2020");
        idle();
    }

    /** The list of the page shown (of the activity itself when it has no pages). */
    protected RecyclerView list(Activity host) {
        idle();
        ViewPager pager = host.findViewById(R.id.viewpager);
        if (pager == null) return host.findViewById(R.id.recycler);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).requireView().findViewById(R.id.recycler);
    }

    /** Long-presses the rows at the given positions of the shown list (selecting them) and clicks a page control. */
    protected void select(Activity host, int control, int... rows) {
        RecyclerView list = list(host);
        for (int i = 0; i < rows.length; i++) {
            View row = list.findViewHolderForAdapterPosition(rows[i]).itemView;
            if (i == 0) row.performLongClick();
            else onScreen(row).performClick();
            idle();
        }
        click(host.findViewById(R.id.controls), control);
    }

    protected void confirm() {
        onScreen(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        idle();
    }

    /**
     * Waits, as a user does, until the screen's "Please wait" dialog has gone (its upload's reload has then run) and its
     * list no longer shows the refresh spinner of a download.
     */
    protected void settled(Activity host) {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list(host).getParent();
        waitFor(() -> !((BaseActivity) host).getProgressDialog().isShowing() && !refresh.isRefreshing());
    }

    /** Types into the screen's toolbar search once its list has settled. */
    @Override
    protected void search(Activity host, String query) {
        settled(host);
        super.search(host, query);
    }

    protected void swipe(Activity host) {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list(host).getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
    }

    /** Registers a cow through the herd's add form and returns to the list, which uploads it. */
    protected Cow register(Activity herd, String name, String code, int category) {
        click(herd.findViewById(R.id.controls), R.id.add);
        View form = open(herd).findViewById(R.id.add_frame);
        fillCow(form, name, code, category, 7);
        click(form, R.id.add_cow);
        back();
        waitFor(() -> new DbHandler(herd).getCowByCode(code.toUpperCase()).isUploaded());
        return new DbHandler(herd).getCowByCode(code.toUpperCase());
    }

    /** Selects a tab and lets the pager scroll to it (the scroll advances as frames are drawn). */
    protected View tab(Activity host, int index) {
        ((TabLayout) host.findViewById(R.id.tablayout)).getTabAt(index).select();
        ViewPager pager = host.findViewById(R.id.viewpager);
        waitFor(() -> {
            pager.computeScroll();
            return pager.getScrollX() == index * pager.getWidth();
        });
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).requireView();
    }

    /** The upload mark of each row of the shown list: true where it shows the "sent" icon. */
    protected List<Boolean> marks(Activity host) {
        RecyclerView list = list(host);
        List<Boolean> marks = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ImageView mark = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.upload_status);
            marks.add(shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.sent);
        }
        return marks;
    }

    /** Taps the days (year, month 1-12, day) in the date range picker the screen opened, and confirms. */
    protected void range(Activity host, int[]... days) {
        DateRangePicker picker = null;
        for (Fragment f : ((FragmentActivity) host).getSupportFragmentManager().getFragments())
            if (f instanceof DateRangePicker) picker = (DateRangePicker) f;
        assertNotNull(picker);
        View sheet = picker.requireView();
        CalendarView calendar = (CalendarView) ((ViewGroup) sheet.findViewById(R.id.calendarView)).getChildAt(0);
        CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"),
                "mOnDateChangeListener");
        for (int[] day : days) tap.onSelectedDayChange(calendar, day[0], day[1] - 1, day[2]);
        click(sheet, R.id.confirm);
    }
}
