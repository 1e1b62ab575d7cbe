package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.CowPicker;
import com.apps.intersofteagles.myherd.Activity.v2.DashBoard;
import com.apps.intersofteagles.myherd.Activity.v2.cows.HerdActivity;
import com.apps.intersofteagles.myherd.Fragment.Add_cow;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/** Helpers for the v2 record screens (tabs of lists with add/edit/delete/upload controls and add forms). */
public abstract class RecordScreens extends AppTest {
    protected static final String HOST = "https://www.smart-cow.appspot.com/";
    private final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /**
     * Lets the uploads and deletions the app started finish (a user takes longer than they do to fill a form), and
     * none run on into the next test's farmer.
     */
    @After
    public void settle() {
        idle();
        for (Thread t : workers()) {
            try {
                t.join(20000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
    }

    protected Activity dash;

    /** Signs a new farmer up (first call) and taps a Home button or module tile (by id or title). */
    protected <T extends Activity> T home(Object button, Class<T> cls) {
        if (dash == null) signedUp(newPhone(), "pw1");
        View root = dash.getWindow().getDecorView();
        if (button instanceof Integer) click(root, (Integer) button);
        else onScreen(row(root, (String) button)).performClick();
        idle();
        return open(dash, cls);
    }

    /** Signs a new farmer up from the launcher; dash is the DashBoard reached. */
    protected void signedUp(String phone, String password) {
        Activity signUp = start();
        View form = signUpForm(signUp, phone);
        fill(form, password);
        click(form, R.id.submit);
        dash = open(signUp, DashBoard.class);
    }

    /** Registers a cow of a category (as Add_cow lists them) through Home "cows" and waits for its upload. */
    protected void addCow(String name, String code, String category) {
        Activity herd = home(R.id.cows, HerdActivity.class);
        AddActivity add = add(herd);
        View form = form(add);
        set(form, R.id.name, name);
        set(form, R.id.code, code);
        ((Spinner) form.findViewById(R.id.cat)).setSelection(Arrays.asList(Add_cow.cats).indexOf(category));
        ((Spinner) form.findViewById(R.id.brd)).setSelection(1);
        click(form, R.id.add_cow);
        back(add, herd);
        uploaded("cow_records");
        back(herd, dash);
    }

    /** Taps a field that opens the cow picker and picks the cow of that name. */
    protected void pickCow(AddActivity add, View field, String name) {
        pick(add, field, CowPicker.class, name);
    }

    /** Taps a field that opens a picker screen and picks the row that shows the name. */
    protected void pick(AddActivity add, View field, Class<? extends Activity> picker, String name) {
        onScreen(field).performClick();
        idle();
        Intent request = shadowOf(add).peekNextStartedActivityForResult().intent;
        Activity shown = open(add, picker);
        onScreen(row(screen(shown), name)).performClick();
        idle();
        assertTrue(shown.isFinishing());
        controllers.remove(shown).pause().stop().destroy();
        shadowOf(add).receiveResult(request, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
        controllers.get(add).restart().resume();
        idle();
    }

    /** The activity that from started, with from paused and stopped under it as Android does. */
    protected <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null && intent[0].getComponent() != null);
        assertEquals(cls.getName(), intent[0].getComponent().getClassName());
        if (controllers.containsKey(from)) controllers.get(from).pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent[0]).setup();
        controllers.put(c.get(), c);
        settle();
        return c.get();
    }

    /** Leaves top and returns to the activity under it, which starts and resumes again. */
    protected void back(Activity top, Activity under) {
        top.finish();
        controllers.get(top).pause().stop().destroy();
        if (controllers.containsKey(under)) controllers.get(under).restart().resume();
        settle();
    }

    /** Taps a bottom control (add, edit, delete, upload, retrieve) of a module screen. */
    protected void control(Activity host, int id) {
        click(view(host, R.id.controls), id);
    }

    /** Selects the row showing text in a tab (long press) and taps a control on it. */
    protected void onRow(FragmentActivity host, int tab, String text, int control) {
        tab(host, tab);
        row(page(host, tab), text).performLongClick();
        idle();
        control(host, control);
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
        onScreen((TextView) parent.findViewById(id)).setText(text);
    }

    protected static String text(View parent, int id) {
        return onScreen((TextView) parent.findViewById(id)).getText().toString();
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

    /** Types the start of a name into a suggesting field and taps the first suggestion. */
    protected void suggest(AutoCompleteTextView field, String start) {
        onScreen(field).setText(start);
        idle();
        field.showDropDown();
        ReflectionHelpers.callInstanceMethod(field, "performCompletion", ReflectionHelpers.ClassParameter.from(View.class, field),
                ReflectionHelpers.ClassParameter.from(int.class, 0), ReflectionHelpers.ClassParameter.from(long.class, 0L));
        idle();
    }

    /** Taps a date field and picks the day (month from 0) in the date picker it opens. */
    protected void pickDate(FragmentActivity activity, View field, int year, int month, int day) {
        onScreen(field).performClick();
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
        onScreen(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        idle();
    }

    /** The row (the nearest clickable view) that shows the text, under root. */
    protected View row(View root, String text) {
        waitFor(() -> find(root, text) != null);
        View v = find(root, text);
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

    /** Posts a record of this farmer to the backend replacement, as another of the farmer's devices would. */
    protected static String post(String path, String... params) {
        try {
            StringBuilder body = new StringBuilder("farmerID=" + MainActivity.USER_ID);
            for (int i = 0; i < params.length; i += 2)
                body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            try (Scanner in = new Scanner(c.getInputStream()).useDelimiter("\\A")) {
                return in.next();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Saves the form ("Added"), goes back to the screen until its page lists the text, and waits for the table's upload. */
    protected void saved(View form, Activity add, FragmentActivity screen, int page, String listed, String table) {
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, screen);
        waitFor(() -> visible(page(screen, page)).contains(listed));
        uploaded(table);
    }

    /** Waits until a table of the app's database has no row left to upload. */
    protected void uploaded(String table) {
        DbHandler db = new DbHandler(dash);
        waitFor(() -> !db.hasUnsent(table));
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
