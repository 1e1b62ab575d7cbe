package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Fragment.v2.InitMainDataFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.SignInFragment;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Record modules (tab hosts with add forms, uploads and downloads) driven from the Home screen of a farmer who signs in. */
abstract class RecordsTestBase extends AppTest {
    static final String HOST = "https://www.smart-cow.appspot.com/";
    String phone, farmer;

    /** A farmer account made on the backend (as another device would), to sign in to. */
    @Before
    public void newFarmer() throws Exception {
        phone = newPhone();
        farmer = account(phone, "pw1");
    }

    /** A record the farmer uploaded earlier (from another device); answers its server id. */
    String seed(String path, String query) throws Exception {
        StringBuilder url = new StringBuilder(HOST + "dairy/" + path + "?farmerID=" + farmer);
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            url.append('&').append(kv[0]).append('=').append(URLEncoder.encode(kv[1], "UTF-8"));
        }
        String reply = get(url.toString());
        Matcher m = Pattern.compile("\"id\":\"(\\w+)\"").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    /** What the backend answers the farmer's download from that path. */
    String download(String path) {
        try {
            return get(HOST + path + "?farmerID=" + farmer);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Signs the farmer in through the screens from the launcher; answers the DashBoard (Home). */
    Activity signIn() {
        return signIn(phone, "pw1");
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static String text(View parent, int id) {
        return onScreen((TextView) parent.findViewById(id)).getText().toString();
    }

    static void set(View parent, int id, String text) {
        onScreen((TextView) parent.findViewById(id)).setText(text);
    }

    /** The activity the given one started, created and resumed, with its controller. */
    ActivityController<? extends Activity> launch(Activity from) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> cls = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent[0]).setup().windowFocusChanged(true);
            idle();
            return c;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps "add" on the host's controls; answers the form it opens (the host goes to the back). */
    Activity openForm(ActivityController<?> host) {
        click(root(host.get()), R.id.add);
        Activity form = launch(host.get()).get();
        host.pause().stop();
        return form;
    }

    /** Leaves the form; the host comes back to the front. */
    void back(ActivityController<?> host, Activity form) {
        form.finish();
        host.restart().resume();
        idle();
    }

    void page(ActivityController<?> host, int index) {
        ((ViewPager) host.get().findViewById(R.id.viewpager)).setCurrentItem(index, false);
        idle();
    }

    View currentPage(ActivityController<?> host) {
        ViewPager pager = host.get().findViewById(R.id.viewpager);
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) host.get()).getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().getParent() == pager && f.getView().getLeft() == pager.getScrollX()) return f.getView();
        }
        throw new AssertionError("no page shown");
    }

    /** Pulls the list of a page down, which refreshes it from the server. */
    void refresh(ActivityController<?> host, int index) {
        page(host, index);
        SwipeRefreshLayout layout = currentPage(host).findViewById(R.id.refresh);
        try {
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Long-presses the row of the shown page's list that shows the text, which selects it. */
    void select(ActivityController<?> host, String text) {
        RecyclerView list = currentPage(host).findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).toString().contains(text)) list.getChildAt(i).performLongClick();
        }
        idle();
    }

    /** Selects the shown page's row showing the text and taps edit; answers the form it opens (the host goes to the back). */
    Activity edit(ActivityController<?> host, String row) {
        select(host, row);
        click(root(host.get()), R.id.edit);
        Activity edit = launch(host.get()).get();
        host.pause().stop();
        return edit;
    }

    /** Answers the shown confirmation dialog with its positive button. */
    void confirm() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            onScreen(((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
        } else {
            onScreen(((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
        }
        idle();
    }

    /** Taps the form's cow field, picks the cow of that name in the CowPicker and returns its result. */
    void pickCow(Activity form, View parent, int field, String name) {
        click(parent, field);
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        Activity picker = launch(form).get();
        RecyclerView list = picker.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name.toUpperCase())) onScreen(list.getChildAt(i).findViewById(R.id.cow_press)).performClick();
        }
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Taps the form's cows field, ticks the named cows in the CowPicker, submits and returns its result. */
    void pickCows(Activity form, View parent, int field, String... names) {
        click(parent, field);
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        Activity picker = launch(form).get();
        RecyclerView list = picker.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() > 0);
        for (String name : names) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(name.toUpperCase())) onScreen(list.getChildAt(i).findViewById(R.id.cow_press)).performClick();
            }
            idle();
        }
        click(root(picker), R.id.submit);
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Types the start of a name into a suggesting field and taps the first suggestion. */
    void suggest(View parent, int id, String typed) {
        AutoCompleteTextView field = parent.findViewById(id);
        field.requestFocus();
        onScreen(field).setText(typed);
        waitFor(() -> field.isPopupShowing());
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
    }

    /** Taps an options field and picks the option at that index. */
    void choose(View parent, int id, int index) {
        click(parent, id);
        androidx.appcompat.app.AlertDialog options = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, index, index);
        idle();
    }

    /** Taps a date field and sets the day in the date picker it shows. */
    void pickDate(Activity activity, int field, LocalDate day) {
        click(root(activity), field);
        DatePickerDialog dpd = (DatePickerDialog) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DatePickerDialog).reduce((a, b) -> b).get();
        dpd.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dpd.notifyOnDateListener();
        dpd.dismiss();
        idle();
    }
}
