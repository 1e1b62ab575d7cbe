package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/** Helpers for the v2 record screens (tabs of lists with add/edit/delete/upload controls and add forms). */
public abstract class RecordScreens extends AppTest {
    protected static final String HOST = "https://www.smart-cow.appspot.com/";
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());

    /** A new process: the app's shared DbHandler (C.getDb) would otherwise still hold the last test's database. */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(C.class, "db", null);
    }

    /**
     * Lets the uploads and deletions the app started finish (a user takes longer than they do to fill a form), and
     * none run on into the next test's farmer.
     */
    @After
    public void settle() {
        idle();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                try {
                    t.join(20000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
    }

    /** Signs a new farmer up and taps a Home button or module tile (by id or title). */
    protected <T extends Activity> T home(Object button, Class<T> cls) {
        Activity dash = signUp(newPhone(), "pw1");
        View root = dash.getWindow().getDecorView();
        if (button instanceof Integer) click(root, (Integer) button);
        else row(root, (String) button).performClick();
        idle();
        return open(dash, cls);
    }

    /** The activity that from started, with from paused and stopped under it as Android does. */
    protected <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null && intent[0].getComponent() != null);
        assertEquals(cls.getName(), intent[0].getComponent().getClassName());
        ActivityController<? extends Activity> under = controllers.get(from);
        if (under != null) under.pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent[0]).setup();
        controllers.put(c.get(), c);
        settle();
        return c.get();
    }

    /** Leaves top and returns to the activity under it, which starts and resumes again. */
    protected void back(Activity top, Activity under) {
        top.finish();
        controllers.get(top).pause().stop().destroy();
        controllers.get(under).restart().resume();
        settle();
    }

    /** Taps a bottom control (add, edit, delete, upload, retrieve) of a module screen. */
    protected void control(Activity host, int id) {
        click(view(host, R.id.controls), id);
    }

    /** Opens the add form of the current tab. */
    protected AddActivity add(Activity host) {
        control(host, R.id.add);
        return open(host, AddActivity.class);
    }

    protected static View form(AddActivity add) {
        return add.findViewById(R.id.add_frame);
    }

    protected void tab(Activity host, int position) {
        ((ViewPager) host.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        idle();
    }

    /** The view of a tab's fragment. */
    protected static View page(FragmentActivity host, int position) {
        Fragment f = host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        assertNotNull(f);
        return f.requireView();
    }

    /** Pulls a tab's list down to refresh it. */
    protected void refresh(FragmentActivity host, int position) {
        SwipeRefreshLayout layout = page(host, position).findViewById(R.id.refresh);
        SwipeRefreshLayout.OnRefreshListener l = ReflectionHelpers.getField(layout, "mListener");
        l.onRefresh();
        idle();
    }

    protected static void set(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** The view of the dialog the app has just shown. */
    protected static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Picks an entry of the list dialog the app has just shown. */
    protected void pick(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    /** Taps a date field and picks the day (month from 0) in the date picker it opens. */
    protected void pickDate(FragmentActivity activity, View field, int year, int month, int day) {
        field.performClick();
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DatePickerDialog) {
                DatePickerDialog dpd = (DatePickerDialog) f;
                dpd.getOnDateSetListener().onDateSet(dpd, year, month, day);
                dpd.dismiss();
            }
        idle();
    }

    /** Answers the latest confirmation dialog with its positive button. */
    protected void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The row (the nearest clickable view) that shows the text, under root. */
    protected static View row(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners() && !v.isLongClickable()) v = (View) v.getParent();
        return v;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    protected static String visible(View v) {
        return String.valueOf(texts(v));
    }

    /** What the backend replacement answers for one of its list downloads of this farmer. */
    protected static String download(String path) {
        try {
            return get(HOST + path + "?farmerID=" + MainActivity.USER_ID);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
