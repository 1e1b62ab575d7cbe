package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.v2.InitMainDataFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.SignInFragment;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.Semen;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Breeding jobs from the Home screen, against the backend replacement. */
public class BreedingTest extends AppTest {
    private static final String HOST = "https://www.smart-cow.appspot.com/";

    @Test
    public void inseminationWithStoredSemenDeductsAStrawUploadsAndComesBack() throws Exception {
        String farmer = farmer();
        seed(farmer, "cow_records", "code=K01&name=Daisy&category=MILKER&dob=2019-02-01&breed=Friesian");
        seed(farmer, "semen", "bullcode=B77&bullname=Samson&breed=Friesian&cost=1500&straws=4");
        Activity home = signIn();
        Activity breeding = open(home, R.id.breeding);
        page(breeding, 7);
        waitFor(() -> new DbHandler(breeding).getSemen("B77") != null);
        page(breeding, 0);

        click(root(breeding), R.id.add);
        Activity add = next(breeding);
        View form = root(add);
        pickCow(add, form, R.id.name, "Daisy");
        pickDate(add, form, R.id.date, 2024, 2, 5);
        click(form, R.id.stored);
        ((android.widget.Spinner) form.findViewById(R.id.semen)).setSelection(1);
        idle();
        assertEquals("1500", ((TextView) form.findViewById(R.id.cost)).getText().toString());
        click(form, R.id.add_breeding);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        DbHandler db = new DbHandler(add);
        assertEquals("3", db.getSemen("B77").getStraws());
        Breeding b = db.getBreeding("Daisy", "5/3/2024");
        assertNotNull(b);
        assertEquals("2024-04-14", b.getHc2());

        add.finish();
        click(root(breeding), R.id.upload);
        waitFor(() -> "sent".equals(db.getBreeding("Daisy", "5/3/2024").getStatus()));
        String stored = get(HOST + "android_breeding?farmerID=" + farmer);
        assertTrue(stored, stored.contains("\"bullcode\":\"B77\"") && stored.contains("\"cowcode\":\"K01\""));

        db.clear("ai_records");
        loadFromServer(breeding, 0);
        waitFor(() -> db.getBreeding("Daisy", "5/3/2024") != null);
        assertEquals("Samson", db.getBreeding("Daisy", "5/3/2024").getBull_name());
    }

    // ---- helpers ----

    private String phone;

    /** A farmer account made on the backend (as another device would), to sign in to. */
    private String farmer() throws Exception {
        phone = newPhone();
        String reply = get(HOST + "admin/signup_farmer?mobile=" + phone + "&password=pw1&first_name=Ann&second_name=Njeri"
                + "&email=a%40example.com&county=Nyeri%20County&location=Othaya&farm=Hilltop&category=TRIAL");
        Matcher m = Pattern.compile("\"farmerID\":(\\d+)").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    /** A record stored on the backend for the farmer, as an upload from another device leaves it. */
    private static void seed(String farmer, String path, String query) throws Exception {
        assertTrue(get(HOST + "dairy/" + path + "?farmerID=" + farmer + "&" + query).contains("\"success\":1"));
    }

    /** Signs the farmer in through the screens from the launcher; answers the DashBoard. */
    private Activity signIn() {
        Activity signUp = start();
        View step = atPhoneStep(signUp);
        type(step, R.id.phone, phone);
        click(step, R.id.submit);
        waitFor(() -> shown(signUp, R.id.main_container, SignInFragment.class).requireView() != step);
        View password = shown(signUp, R.id.main_container, SignInFragment.class).requireView();
        type(password, R.id.password, "pw1");
        click(password, R.id.submit);
        shown(signUp, R.id.main_container, InitMainDataFragment.class);
        return next(signUp);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps a button of the screen once it shows; answers the activity it starts. */
    private Activity open(Activity from, int id) {
        waitFor(() -> from.findViewById(id) != null && from.findViewById(id).isShown());
        click(root(from), id);
        return next(from);
    }

    private void page(Activity host, int index) {
        ((ViewPager) host.findViewById(R.id.viewpager)).setCurrentItem(index, false);
        idle();
    }

    /** Pulls the list of a page to refresh it from the server. */
    private void loadFromServer(Activity host, int index) {
        page(host, index);
        androidx.fragment.app.Fragment f = ((FragmentActivity) host).getSupportFragmentManager().getFragments().stream()
                .filter(x -> x.isResumed() && x.getView() != null && x.getView().isShown()).findFirst().get();
        ((com.apps.intersofteagles.myherd.Commoners.RecordsFragment) f).loadData(false, null, null);
    }

    /** Taps the form's cow field, picks the cow of that name in the CowPicker and returns its result. */
    private void pickCow(Activity form, View parent, int field, String name) {
        click(parent, field);
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        Activity picker = next(form);
        RecyclerView list = picker.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name.toUpperCase())) list.getChildAt(i).findViewById(R.id.cow_press).performClick();
        }
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Taps a date field and sets the day in the date picker it shows (month from 0). */
    private void pickDate(Activity activity, View parent, int field, int year, int month, int day) {
        click(parent, field);
        DatePickerDialog dpd = (DatePickerDialog) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DatePickerDialog).reduce((a, b) -> b).get();
        dpd.onDayOfMonthSelected(year, month, day);
        dpd.notifyOnDateListener();
        dpd.dismiss();
        idle();
    }
}
