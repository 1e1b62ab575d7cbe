package com.apps.intersofteagles.myherd;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Fragment.v2.SignInFragment;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.robolectric.android.controller.ActivityController;

/** Helpers of the feeding and statistics job tests: farmers with records on the backend, forms, lists, tabs. */
public abstract class FarmTest extends AppTest {

    /** Picks the entry with that text in a spinner of a form. */
    protected void select(View form, int id, String text) {
        android.widget.Spinner spinner = form.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++)
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        throw new AssertionError(text + " not offered");
    }

    /** Opens a form's date picker and accepts the date it offers (today). */
    protected void pickToday(Activity activity, View form, int dateId) {
        click(form, dateId);
        androidx.fragment.app.FragmentManager manager = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager();
        waitFor(() -> manager.getFragments().stream().anyMatch(f -> f instanceof DatePickerDialog && f.getView() != null));
        for (androidx.fragment.app.Fragment f : manager.getFragments())
            if (f instanceof DatePickerDialog) click(f.requireView(), com.wdullaer.materialdatetimepicker.R.id.mdtp_ok);
    }

    /** The view of the activity's fragment (e.g. a pager's page) of that class. */
    protected static View page(Activity feeding, Class<? extends androidx.fragment.app.Fragment> cls) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) feeding).getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return f.requireView();
        throw new AssertionError("no page " + cls);
    }

    protected void longClickText(View root, String text) {
        waitFor(() -> find(root, text) != null);
        View view = find(root, text);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        idle();
    }

    /**
     * A farmer whose account and records (upload "path?query"s) are on the backend signs in from the launcher on this
     * device; answers the DashBoard.
     */
    protected Activity signInWith(String phone, String... records) throws Exception {
        String farmer = newFarmer(phone);
        for (String record : records) record(farmer, record);
        return signIn(phone);
    }

    /** An account (password pw5678) made on the backend, as on another device; answers its farmerID. */
    protected static String newFarmer(String phone) throws Exception {
        return account(phone, "pw5678");
    }

    /** Uploads a record ("path?query" under /dairy/) of the farmer to the backend, as another device would; answers its id. */
    protected static String record(String farmer, String record) throws Exception {
        return new org.json.JSONObject(get("https://www.smart-cow.appspot.com/" + (record.startsWith("farmersDaily") ? "" : "dairy/")
                + record + "&farmerID=" + farmer)).getString("id");
    }

    /** Signs in from the launcher with the phone number and password (pw5678) of an account on the backend. */
    protected Activity signIn(String phone) {
        return signIn(phone, "pw5678");
    }

    /** The user comes back to the screen from one it opened. */
    protected void back(ActivityController<? extends Activity> screen) {
        screen.pause().stop().restart().resume();
        idle();
    }

    /** What the backend replacement gives this farmer at a download path. */
    protected static String download(String path) throws Exception {
        return get("https://www.smart-cow.appspot.com/" + path + "?farmerID=" + MainActivity.USER_ID);
    }

    /** Waits until the backend's reply to this farmer at a download path meets the condition. */
    protected void waitForServer(String path, java.util.function.Predicate<String> condition) {
        waitFor(() -> {
            try {
                return condition.test(download(path));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The values of a field in the rows of an array of a backend reply, joined by spaces. */
    protected static String values(String reply, String array, String field) {
        try {
            org.json.JSONArray rows = new org.json.JSONObject(reply).getJSONArray(array);
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < rows.length(); i++) values.append(i == 0 ? "" : " ").append(rows.getJSONObject(i).getString(field));
            return values.toString();
        } catch (org.json.JSONException e) {
            throw new AssertionError(reply, e);
        }
    }

    protected Activity press(Activity activity, int id) {
        return press(activity, activity.getWindow().getDecorView(), id);
    }

    protected Activity press(Activity activity, View parent, int id) {
        click(parent, id);
        return activity;
    }

    /** Clicks the view showing that text (or its nearest clickable parent). */
    protected void clickText(View root, String text) {
        waitFor(() -> find(root, text) != null);
        View view = find(root, text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        onScreen(view).performClick();
        idle();
    }

    protected static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Opens a tab and waits for its page to scroll into view (frame by frame, as the screen would). */
    protected void tab(Activity activity, int tabs, int pagerId, String title) {
        clickText(activity.findViewById(tabs), title);
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(pagerId);
        waitFor(() -> {
            pager.computeScroll();
            return pager.getScrollX() == pager.getCurrentItem() * pager.getWidth();
        });
        pager.computeScroll();
        idle();
    }
}
