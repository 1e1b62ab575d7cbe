package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Activity.v2.breeding.BreedingActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.v2.InitMainDataFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.SignInFragment;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Breeding jobs from the Home screen, against the backend replacement. */
public class BreedingTest extends AppTest {
    private static final String HOST = "https://www.smart-cow.appspot.com/";

    @Test
    public void inseminationWithStoredSemenDeductsAStrawUploadsAndComesBack() throws Exception {
        seed("cow_records", "code=K01&name=Daisy&category=MILKER&dob=2019-02-01&breed=Friesian");
        seed("semen", "bullcode=B77&bullname=Samson&breed=Friesian&cost=1500&straws=4");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 7);
        waitFor(() -> db.getSemen("B77") != null);
        page(host, 0);

        Activity add = openForm(host);
        View form = root(add);
        pickCow(add, form, R.id.name, "Daisy");
        pickDate(add, R.id.date, LocalDate.of(2024, 3, 5));
        click(form, R.id.stored);
        ((Spinner) form.findViewById(R.id.semen)).setSelection(1);
        idle();
        assertEquals("1500", text(form, R.id.cost));
        click(form, R.id.add_breeding);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        assertEquals("3", db.getSemen("B77").getStraws());
        assertEquals("2024-04-14", db.getBreeding("Daisy", "5/3/2024").getHc2());

        back(host, add);
        waitFor(() -> "sent".equals(db.getBreeding("Daisy", "5/3/2024").getStatus()));
        String stored = download("android_breeding");
        assertTrue(stored, stored.contains("\"bullcode\":\"B77\"") && stored.contains("\"cowcode\":\"K01\""));

        db.clear("ai_records");
        refresh(host, 0);
        waitFor(() -> db.getBreeding("Daisy", "5/3/2024") != null);
        assertEquals("Samson", db.getBreeding("Daisy", "5/3/2024").getBull_name());
    }

    @Test
    public void skippedHeatIsListedAndUploaded() throws Exception {
        seed("cow_records", "code=K02&name=Bella&category=HEIFER&dob=2022-01-10");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 1);
        Activity add = openForm(host);
        View form = root(add);
        suggest(form, R.id.diseasename, "Bel");
        pickDate(add, R.id.date, LocalDate.now().minusDays(2));
        set(form, R.id.comments, "Vet away");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        back(host, add);
        waitFor(() -> "sent".equals(db.getSkippeds(null, null).get(0).getStatus()));
        assertEquals("Vet away", db.getSkippeds(null, null).get(0).getRemarks());
        assertTrue(texts(currentPage(host)).toString().contains("Bella"));
    }

    @Test
    public void pregnancyDiagnosisUploadsAndComesBack() throws Exception {
        String cow = seed("cow_records", "code=K03&name=Zawadi&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(62) + "&bullname=Tusker&bullcode=T1&cost=900");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 2);
        Activity add = openForm(host);
        View form = root(add);
        suggest(form, R.id.name, "Zaw");
        pickDate(add, R.id.date, LocalDate.now());
        ((Spinner) form.findViewById(R.id.result)).setSelection(0);
        set(form, R.id.cost, "800");
        set(form, R.id.vet, "Dr Otieno");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        back(host, add);
        waitFor(() -> "sent".equals(db.getPDiagnostics(true, false).get(0).getStatus()));
        String stored = download("android_breeding");
        assertTrue(stored, stored.contains("\"results\":\"Positive\"") && stored.contains("\"pd_result\":\"Positive\""));
        db.clear("pd_records");
        refresh(host, 2);
        waitFor(() -> db.getPDiagnostics(false, true).size() == 1);
        assertEquals("Dr Otieno", db.getPDiagnostics(false, true).get(0).getVet());
    }

    @Test
    public void dryingOffUploadsAndComesBack() throws Exception {
        String cow = seed("cow_records", "code=K04&name=Malkia&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(225) + "&bullname=Tusker&bullcode=T1&cost=900");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 3);
        Activity add = openForm(host);
        View form = root(add);
        suggest(form, R.id.diseasename, "Mal");
        pickDate(add, R.id.date, LocalDate.now());
        set(form, R.id.comments, "Udder fine");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        back(host, add);
        waitFor(() -> "sent".equals(db.getDryings(null, null).get(0).getStatus()));
        assertTrue(download("android_cow_drying").contains("Udder fine"));
        db.clear("drying");
        refresh(host, 3);
        waitFor(() -> db.getDryings(null, null).size() == 1);
        assertEquals("Udder fine", db.getDryings(null, null).get(0).getRemarks());
    }

    @Test
    public void calvingRegistersTheCalfAndUploads() throws Exception {
        String cow = seed("cow_records", "code=K05&name=Neema&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(280) + "&bullname=Tusker&bullcode=T1&cost=900");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 4);
        Activity add = openForm(host);
        View form = root(add);
        suggest(form, R.id.name, "Nee");
        pickDate(add, R.id.date, LocalDate.now());
        choose(form, R.id.sex, 1);
        choose(form, R.id.breed, 0);
        set(form, R.id.calf_code, "C100");
        set(form, R.id.calf_name, "Baraka");
        set(form, R.id.weight, "32");
        set(form, R.id.color, "Black");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        assertEquals("BARAKA", db.getCowByCode("C100").getName());

        back(host, add);
        waitFor(() -> "sent".equals(db.getCalved(null).get(0).getStatus()));
        String stored = download("android_breeding");
        assertTrue(stored, stored.contains("\"calf_code\":\"C100\"") && stored.contains("\"calving_status\":\"Calved\""));
        db.clear("calving_records");
        refresh(host, 4);
        waitFor(() -> db.getCalved(null).size() == 1);
        assertEquals("BARAKA", db.getCalved(null).get(0).getCalf_name());
    }

    @Test
    public void cowsThatCalvedOverSixWeeksAgoShowAsPostCalving() throws Exception {
        String cow = seed("cow_records", "code=K06&name=Imani&category=MILKER");
        String ai = seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(340) + "&bullname=Tusker&bullcode=T1&cost=9");
        seed("maternity", "cow_id=" + cow + "&insemination_id=" + ai + "&date=" + LocalDate.now().minusDays(50)
                + "&calf_name=Tumaini&calf_code=C200&sex=FEMALE");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 4);
        waitFor(() -> db.getCalved(null).size() == 1);
        refresh(host, 5);
        waitFor(() -> texts(currentPage(host)).toString().contains("Imani"));
    }

    @Test
    public void abortionUploadsAndComesBack() throws Exception {
        String cow = seed("cow_records", "code=K07&name=Faraja&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(120) + "&bullname=Tusker&bullcode=T1&cost=9");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 6);
        Activity add = openForm(host);
        View form = root(add);
        suggest(form, R.id.name, "Far");
        pickDate(add, R.id.date, LocalDate.now());
        ((Spinner) form.findViewById(R.id.option)).setSelection(1);
        set(form, R.id.cause, "Brucellosis");
        set(form, R.id.cost, "500");
        set(form, R.id.vet, "Dr Kip");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        back(host, add);
        waitFor(() -> "sent".equals(db.getAbortions("ALL", null).get(0).getStatus()));
        String stored = download("android_breeding");
        assertTrue(stored, stored.contains("Brucellosis") && stored.contains("\"calving_status\":\"Aborted\""));
        db.clear("abortion_records");
        refresh(host, 6);
        waitFor(() -> db.getAbortions("ALL", null).size() == 1);
        assertEquals("Brucellosis", db.getAbortions("ALL", null).get(0).getCause());
    }

    @Test
    public void semenCatalogueEntryUploadsAndComesBack() throws Exception {
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 7);
        Activity add = openForm(host);
        View form = root(add);
        set(form, R.id.bull_name, "Goliath");
        set(form, R.id.bull_code, "G9");
        set(form, R.id.breed, "Ayrshire");
        set(form, R.id.straws, "10");
        set(form, R.id.cost, "2000");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        back(host, add);
        waitFor(() -> "sent".equals(db.getSemen("G9").getStatus()));
        assertTrue(download("android_breeding").contains("\"bullname\":\"Goliath\""));
        db.clear("semen_records");
        refresh(host, 7);
        waitFor(() -> db.getSemen("G9") != null);
        assertEquals("10", db.getSemen("G9").getStraws());
    }

    @Test
    public void pregnancyLevelsShowConfirmedCows() throws Exception {
        String cow = seed("cow_records", "code=K08&name=Rehema&category=MILKER");
        String ai = seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(100) + "&bullname=T&bullcode=T1&cost=9");
        seed("pregnancy_diagnosis", "insemination_id=" + ai + "&result=Positive&date=" + LocalDate.now().minusDays(40) + "&cost=1&vet=V");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> !db.getBreedings("ALL", null).isEmpty());
        page(host, 8);
        waitFor(() -> texts(currentPage(host)).toString().contains("Rehema"));
    }

    @Test
    public void dueDatesListTheComingPdDryingSteamingAndCalving() throws Exception {
        String cow = seed("cow_records", "code=K09&name=Baraka&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(50) + "&bullname=T&bullcode=T1&cost=9");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> !db.getBreedings("ALL", null).isEmpty());
        click(root(host.get()), R.id.dueDates);
        Activity dues = launch(host.get()).get();
        View pdPage = root(dues);
        waitFor(() -> texts(pdPage).toString().contains("Baraka"));
        assertTrue(texts(pdPage).toString(), texts(pdPage).contains(DbHandler.displayDate(LocalDate.now().plusDays(10).toString())));
    }

    @Test
    public void summaryCountsThisMonthsBreeding() throws Exception {
        String cow = seed("cow_records", "code=K10&name=Amani&category=MILKER");
        String ai = seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(70) + "&bullname=T&bullcode=T1&cost=9");
        seed("pregnancy_diagnosis", "insemination_id=" + ai + "&result=Positive&date=" + LocalDate.now().minusDays(5) + "&cost=1&vet=V");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> !db.getBreedings("ALL", null).isEmpty());
        page(host, 2);
        waitFor(() -> !db.getPDiagnostics(true, false).isEmpty());
        click(root(host.get()), R.id.breedingSummary);
        Activity summary = launch(host.get()).get();
        waitFor(() -> text(root(summary), R.id.served).equals("1 cows"));
        assertEquals("1 cows", text(root(summary), R.id.pdplus));
        assertEquals("0 cows", text(root(summary), R.id.pdminus));
    }

    @Test
    public void hourlyAlarmNotifiesThisMonthsHeatChecksAndOpensBreeding() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // alerts show only from 08:00 to 21:59: put the device where it is midday now
        int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(Math.max(-12, Math.min(14, 12 - hour)))));
        try {
            LocalDate lastDay = LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth());
            String cow = seed("cow_records", "code=K11&name=Zuri&category=HEIFER");
            seed("breeding", "cow_id=" + cow + "&heat_date=" + lastDay.minusDays(18) + "&bullname=T&bullcode=T1&cost=9");
            ActivityController<?> host = breedingScreen();
            DbHandler db = new DbHandler(host.get());
            waitFor(() -> !db.getBreedings("ALL", null).isEmpty());

            AlarmManager alarms = (AlarmManager) host.get().getSystemService(Context.ALARM_SERVICE);
            shadowOf(alarms).getNextScheduledAlarm().operation.send();
            NotificationManager manager = (NotificationManager) host.get().getSystemService(Context.NOTIFICATION_SERVICE);
            waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
            Notification alert = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("Cows reaching heat check 1 this month", shadowOf(alert).getContentTitle().toString());
            String lines = java.util.Arrays.toString(alert.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
            assertTrue(lines, lines.contains("ZURI..served on.."));

            Intent open = shadowOf(alert.contentIntent).getSavedIntent();
            Activity breeding = Robolectric.buildActivity(BreedingActivity.class, open).setup().get();
            assertEquals(BreedingActivity.class.getName(), open.getComponent().getClassName());
            assertTrue(breeding.findViewById(R.id.viewpager).isShown());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ---- helpers ----

    private String phone, farmer;

    /** A fresh process (the app keeps one DbHandler in a static) and a farmer account made on the backend, to sign in to. */
    @Before
    public void newFarmer() throws Exception {
        ReflectionHelpers.setStaticField(C.class, "db", null);
        phone = newPhone();
        String reply = get(HOST + "admin/signup_farmer?mobile=" + phone + "&password=pw1&first_name=Ann&second_name=Njeri"
                + "&email=a%40example.com&county=Nyeri%20County&location=Othaya&farm=Hilltop&category=TRIAL");
        Matcher m = Pattern.compile("\"farmerID\":(\\d+)").matcher(reply);
        assertTrue(reply, m.find());
        farmer = m.group(1);
    }

    /** A record the farmer uploaded earlier (from another device); answers its server id. */
    private String seed(String path, String query) throws Exception {
        String reply = get(HOST + "dairy/" + path + "?farmerID=" + farmer + "&" + query);
        Matcher m = Pattern.compile("\"id\":\"(\\w+)\"").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    private String download(String path) throws Exception {
        return get(HOST + path + "?farmerID=" + farmer);
    }

    /** Signs the farmer in through the screens from the launcher and taps Home "breeding". */
    private ActivityController<?> breedingScreen() {
        Activity signUp = start();
        View step = atPhoneStep(signUp);
        type(step, R.id.phone, phone);
        click(step, R.id.submit);
        waitFor(() -> shown(signUp, R.id.main_container, SignInFragment.class).requireView() != step);
        View password = shown(signUp, R.id.main_container, SignInFragment.class).requireView();
        type(password, R.id.password, "pw1");
        click(password, R.id.submit);
        shown(signUp, R.id.main_container, InitMainDataFragment.class);
        Activity home = next(signUp);
        waitFor(() -> home.findViewById(R.id.breeding) != null && home.findViewById(R.id.breeding).isShown());
        click(root(home), R.id.breeding);
        return launch(home);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void set(View parent, int id, String text) {
        ((TextView) parent.findViewById(id)).setText(text);
    }

    /** The activity the given one started, created and resumed, with its controller. */
    private ActivityController<? extends Activity> launch(Activity from) {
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
    private Activity openForm(ActivityController<?> host) {
        click(root(host.get()), R.id.add);
        Activity form = launch(host.get()).get();
        host.pause().stop();
        return form;
    }

    /** Leaves the form; the host comes back to the front. */
    private void back(ActivityController<?> host, Activity form) {
        form.finish();
        host.restart().resume();
        idle();
    }

    private void page(ActivityController<?> host, int index) {
        ((ViewPager) host.get().findViewById(R.id.viewpager)).setCurrentItem(index, false);
        idle();
    }

    private View currentPage(ActivityController<?> host) {
        ViewPager pager = host.get().findViewById(R.id.viewpager);
        for (androidx.fragment.app.Fragment f : ((FragmentActivity) host.get()).getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && f.getView().getParent() == pager && f.getView().getLeft() == pager.getScrollX()) return f.getView();
        }
        throw new AssertionError("no page shown");
    }

    /** Pulls the list of a page down, which refreshes it from the server. */
    private void refresh(ActivityController<?> host, int index) {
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

    /** Taps the form's cow field, picks the cow of that name in the CowPicker and returns its result. */
    private void pickCow(Activity form, View parent, int field, String name) {
        click(parent, field);
        Intent request = shadowOf(form).peekNextStartedActivityForResult().intent;
        Activity picker = launch(form).get();
        RecyclerView list = picker.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name.toUpperCase())) list.getChildAt(i).findViewById(R.id.cow_press).performClick();
        }
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Types the start of a name into a suggesting field and taps the first suggestion. */
    private void suggest(View parent, int id, String typed) {
        AutoCompleteTextView field = parent.findViewById(id);
        field.requestFocus();
        field.setText(typed);
        waitFor(() -> field.isPopupShowing());
        ListView list = ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).getListView();
        waitFor(() -> list.getChildCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
    }

    /** Taps an options field and picks the option at that index. */
    private void choose(View parent, int id, int index) {
        click(parent, id);
        androidx.appcompat.app.AlertDialog options = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, index, index);
        idle();
    }

    /** Taps a date field and sets the day in the date picker it shows. */
    private void pickDate(Activity activity, int field, LocalDate day) {
        click(root(activity), field);
        DatePickerDialog dpd = (DatePickerDialog) ((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DatePickerDialog).reduce((a, b) -> b).get();
        dpd.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dpd.notifyOnDateListener();
        dpd.dismiss();
        idle();
    }
}
