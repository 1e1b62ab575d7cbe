/*
 * Drives the app's Breeding screens through taps and typing, as a farmer signed in from the
 * launcher would. Each test seeds backend records with seed, opens Breeding from Home through
 * breedingScreen, and moves between pager pages. It fills in the add or edit forms and checks the
 * local DbHandler tables. Many tests then follow a round trip: going back to the host starts an
 * upload, the test waits for the record's status to read "sent", reads the server copy with
 * download, clears the local table, and refreshes the page to see the record arrive again from the
 * server. The private helpers at the end hold the steps and the date format that several tests
 * share.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Activity.v2.breeding.BreedingActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Dialogs.BreedDetail;
import com.apps.intersofteagles.myherd.Dialogs.CalvedDetail;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.PDiagnostics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.TimeZone;

/** Breeding jobs from the Home screen, against the backend replacement. */
public class BreedingTest extends RecordsTestBase {

    @Test
    public void inseminationWithStoredSemenDeductsAStrawUploadsAndComesBack() throws Exception {
        // The seeded semen has 4 straws, so one insemination from the store should leave "3"
        // locally and on the server.
        seed("cow_records", "code=K01&name=Daisy&category=MILKER&dob=2019-02-01&breed=Friesian");
        seed("semen", "bullcode=B77&bullname=Samson&breed=Friesian&cost=1500&straws=4");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        // The catalogue page is visited first and the test waits for B77 to reach the local
        // database, so the stored-semen choice on the insemination form has an entry to pick when
        // the test returns to page 0.
        page(host, 7);
        waitFor(() -> db.getSemen("B77") != null);
        page(host, 0);

        Activity add = openForm(host);
        View form = root(add);
        pickCow(add, form, R.id.name, "Daisy");
        pickDate(add, R.id.date, LocalDate.of(2024, 3, 5));
        // Choosing stored semen is what lets the semen spinner pick an entry; the cost field then
        // shows B77's seeded 1500, which confirms that position 1 is Samson's semen.
        click(form, R.id.stored);
        ((Spinner) form.findViewById(R.id.semen)).setSelection(1);
        idle();
        assertEquals("1500", text(form, R.id.cost));
        click(form, R.id.add_breeding);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        assertEquals("3", db.getSemen("B77").getStraws());
        // Record keys use the d/M/yyyy form from misc; hc2 is the service day plus 40 days: 5
        // March + 26 = 31 March, + 14 = 14 April 2024.
        assertEquals("2024-04-14", db.getBreeding("Daisy", "5/3/2024").getHc2());

        // Returning to the host is what starts the upload, so the waits for "sent" on both the
        // service and the semen come after it.
        back(host, add);
        waitFor(() -> "sent".equals(db.getBreeding("Daisy", "5/3/2024").getStatus()) && "sent".equals(db.getSemen("B77").getStatus()));
        String stored = download("android_breeding");
        assertTrue(stored, stored.contains("\"bullcode\":\"B77\",\"straws\":\"3\"") && stored.contains("\"cowcode\":\"K01\""));

        // With the local copy wiped, the service can only come back from the server, and the bull
        // name is checked to prove the download filled it.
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
        assertEquals(misc(LocalDate.now().minusDays(2)), text(root(edit(host, "Bella")), R.id.date));
    }

    @Test
    public void pregnancyDiagnosisUploadsAndComesBack() throws Exception {
        // The service is dated 62 days back, so Zawadi is in range for a PD entered today; the
        // server copy must carry "Positive" under both results and pd_result.
        String cow = seed("cow_records", "code=K03&name=Zawadi&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(62) + "&bullname=Tusker&bullcode=T1&cost=900");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> db.getBreedings("ALL", null).size() == 1);
        enterPd(host, "Zaw", 0, "800", "Dr Otieno");
        waitFor(() -> "sent".equals(db.getPDiagnostics(true, false).get(0).getStatus()));
        String stored = download("android_breeding");
        assertTrue(stored, stored.contains("\"results\":\"Positive\"") && stored.contains("\"pd_result\":\"Positive\""));
        // The local PD table is emptied before the refresh, so the one record expected afterwards,
        // with its vet, must have come from the server.
        db.clear("pd_records");
        refresh(host, 2);
        waitFor(() -> db.getPDiagnostics(false, true).size() == 1);
        assertEquals("Dr Otieno", db.getPDiagnostics(false, true).get(0).getVet());

        // Editing sets the result spinner to position 1 (Negative in enterPd's scheme) and saves;
        // cost and vet must be kept from the record that was edited.
        Activity edit = edit(host, "Zawadi");
        ((Spinner) root(edit).findViewById(R.id.result)).setSelection(1);
        click(root(edit), R.id.add);
        PDiagnostics negative = db.getPDiagnostics(false, false).get(0);
        assertEquals(java.util.Arrays.asList("Negative", "800", "Dr Otieno"), java.util.Arrays.asList(negative.getResult(), negative.getCost(), negative.getVet()));
    }

    @Test
    public void dryingOffUploadsAndComesBack() throws Exception {
        // The service 225 days back puts Malkia past her drying-off day, and the remark "Udder
        // fine" is the marker looked for in the server's drying list.
        String cow = seed("cow_records", "code=K04&name=Malkia&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(225) + "&bullname=Tusker&bullcode=T1&cost=900");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> db.getBreedings("ALL", null).size() == 1);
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
        assertEquals(misc(LocalDate.now()), text(root(edit(host, "Malkia")), R.id.date));
    }

    @Test
    public void calvingRegistersTheCalfAndUploads() throws Exception {
        // The service 280 days back makes Neema due to calve. The calf is entered as "Baraka" with
        // code C100; a calf record and a new herd member are expected, the name stored in upper
        // case as "BARAKA".
        String cow = seed("cow_records", "code=K05&name=Neema&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(280) + "&bullname=Tusker&bullcode=T1&cost=900");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> db.getBreedings("ALL", null).size() == 1);
        page(host, 4);
        Activity add = openForm(host);
        View form = root(add);
        suggest(form, R.id.name, "Nee");
        pickDate(add, R.id.date, LocalDate.now());
        choose(form, R.id.sex, 1);
        // Breed choice 0 is checked later as "Ayrshire", after an edit that changes only the
        // weight.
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

        // The calving list shows a heading row before the calf's card, so the card is child 1;
        // tapping it opens the calf dialog, which is found by its "calf_detail" tag among the
        // child fragment managers of the host's fragments.
        RecyclerView list = currentPage(host).findViewById(R.id.recycler);
        waitFor(() -> texts(list).contains("BARAKA"));
        assertEquals(java.util.Arrays.asList("Today", "BARAKA", "Dam: Neema", "Born: Today"), texts(list));

        Activity edit = edit(host, "BARAKA");
        set(root(edit), R.id.weight, "34");
        click(root(edit), R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        assertEquals("34", db.getCalved(null).get(0).getWeight());
        assertEquals("Ayrshire", db.getCalved(null).get(0).getBreed());
        back(host, edit);
        waitFor(() -> texts(list).contains("BARAKA"));
        onScreen(list.getChildAt(1)).performClick();
        idle();
        CalvedDetail detail = (CalvedDetail) ((FragmentActivity) host.get()).getSupportFragmentManager().getFragments().stream()
                .map(f -> f.getChildFragmentManager().findFragmentByTag("calf_detail")).filter(f -> f != null).findFirst().get();
        assertEquals(misc(LocalDate.now()), text(detail.getDialog().getWindow().getDecorView(), R.id.date));

        // Back from the calf's form, the farmer leaves Breeding while the upload that its return started runs.
        detail.dismiss();
        // Opening and leaving the calf's form again starts one more upload. The host is then
        // backed out and destroyed while it runs, and each worker is joined for up to 20 s, so the
        // upload runs to its end with no screen left before the test ends.
        back(host, edit(host, "BARAKA"));
        host.get().onBackPressed();
        host.pause().stop().destroy();
        for (Thread upload : workers()) upload.join(20000);
        idle();
    }

    @Test
    public void cowsThatCalvedOverSixWeeksAgoShowAsPostCalving() throws Exception {
        // Calving is seeded 50 days back, more than six weeks, so Imani must show on page 5. Page
        // 4 is opened first so the calving record reaches the local database before page 5 is
        // refreshed.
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
        // The first row of the list is expected to be the calving day written out in full English
        // form, such as "Tuesday, 5 March 2024".
        String day = LocalDate.now().minusDays(50).format(java.time.format.DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", java.util.Locale.ENGLISH));
        assertEquals(day, texts(currentPage(host).findViewById(R.id.recycler)).get(0));
    }

    @Test
    public void abortionUploadsAndComesBack() throws Exception {
        // The service 120 days back gives Faraja a pregnancy that can be marked aborted; option
        // position 1 is expected to upload with calving_status "Aborted".
        String cow = seed("cow_records", "code=K07&name=Faraja&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(120) + "&bullname=Tusker&bullcode=T1&cost=9");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> db.getBreedings("ALL", null).size() == 1);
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

        // With a second abortion from the server, Faraja's is deleted; the list reloads as a form
        // closes, and a search then finds only what is left.
        String other = seed("cow_records", "code=K08&name=Asali&category=MILKER");
        // A second cow with her own service and an abortion is seeded only on the server, so after
        // the refresh the list holds two entries: Faraja's and Asali's.
        String ai = seed("breeding", "cow_id=" + other + "&heat_date=" + LocalDate.now().minusDays(120) + "&bullname=T&bullcode=T1&cost=9");
        seed("abortions", "insemination_id=" + ai + "&option=Abortion&cause=Fever&date=" + LocalDate.now() + "&cost=0&vet=V");
        refresh(host, 6);
        RecyclerView list = currentPage(host).findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        select(host, "Faraja");
        click(root(host.get()), R.id.delete);
        confirm();
        // Opening and closing a form reloads the list after the delete. The search "a" would match
        // both names, so a count of 1 shows that only Asali's entry is left.
        back(host, openForm(host));
        search(host.get(), "a");
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list).toString().contains("Asali"));
    }

    @Test
    public void semenCatalogueEntryUploadsAndComesBack() throws Exception {
        // The catalogue entry starts only in the form, so after the local table is cleared, its
        // straws and cost on the page must have come back from the server.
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
        waitFor(() -> db.getSemen("G9") != null && texts(currentPage(host)).contains("Goliath"));
        assertEquals("10", db.getSemen("G9").getStraws());
        assertTrue(texts(currentPage(host)).containsAll(java.util.Arrays.asList("Ksh2000", "Breed: Ayrshire")));
    }

    @Test
    public void pregnancyLevelsShowConfirmedCows() throws Exception {
        // Served 100 days back with a positive PD 40 days back, Rehema must show on the levels
        // page as "3 months".
        String cow = seed("cow_records", "code=K08&name=Rehema&category=MILKER");
        String ai = seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(100) + "&bullname=T&bullcode=T1&cost=9");
        seed("pregnancy_diagnosis", "insemination_id=" + ai + "&result=Positive&date=" + LocalDate.now().minusDays(40) + "&cost=1&vet=V");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> !db.getBreedings("ALL", null).isEmpty());
        page(host, 8);
        waitFor(() -> texts(currentPage(host)).toString().contains("Rehema"));
        assertTrue(texts(currentPage(host)).contains("3 months"));
    }

    @Test
    public void dueDatesListTheComingPdDryingSteamingAndCalvingDays() throws Exception {
        // Three cows are served 50 days back. Only Nuru gets a PD, a negative one, and she must
        // appear on none of the due-date tabs.
        for (String cow : new String[]{"Baraka", "Zuri", "Nuru"}) {
            String id = seed("cow_records", "code=" + cow + "9&name=" + cow + "&category=MILKER");
            String ai = seed("breeding", "cow_id=" + id + "&heat_date=" + LocalDate.now().minusDays(50) + "&bullname=T&bullcode=T1&cost=9");
            if (cow.equals("Nuru")) seed("pregnancy_diagnosis", "insemination_id=" + ai + "&result=Negative&date=" + LocalDate.now() + "&cost=1&vet=V");
        }
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> db.getBreedings("ALL", null).size() == 3);
        click(root(host.get()), R.id.dueDates);
        Activity dues = launch(host.get()).get();
        // Days ahead of today for each tab. Added to the 50 days since service they give 60, 223,
        // 237 and 283, the same offsets the pregnancy calendar shows for the PD, drying, steaming
        // and due dates.
        int[] daysAhead = {10, 173, 187, 233};
        for (int tab = 0; tab < daysAhead.length; tab++) {
            ((ViewPager) dues.findViewById(R.id.pager)).setCurrentItem(tab, false);
            idle();
            String due = DbHandler.displayDate(LocalDate.now().plusDays(daysAhead[tab]).toString());
            waitFor(() -> texts(root(dues)).containsAll(java.util.Arrays.asList("Baraka", due, "Zuri")));
            assertFalse(texts(root(dues)).contains("Nuru"));
        }
    }

    /** Nuru, served so that she would calve on that day. */
    private void nuruDueOn(LocalDate due) throws Exception {
        // 283 days is the service-to-due gap that the pregnancy calendar uses, so this service
        // puts Nuru's due date on the given day.
        String cow = seed("cow_records", "code=N20&name=Nuru&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + due.minusDays(283) + "&bullname=T&bullcode=T1&cost=9");
    }

    /** Enters today's PD on the PD page's form for the cow whose name starts as typed: result 0 Positive, 1 Negative. */
    private void enterPd(ActivityController<?> host, String typed, int result, String cost, String vet) {
        // The form is opened from the PD page. Going back to the host at the end is what starts
        // that record's upload.
        page(host, 2);
        Activity add = openForm(host);
        View form = root(add);
        suggest(form, R.id.name, typed);
        pickDate(add, R.id.date, LocalDate.now());
        ((Spinner) form.findViewById(R.id.result)).setSelection(result);
        set(form, R.id.cost, cost);
        set(form, R.id.vet, vet);
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(host, add);
    }

    @Test
    public void summaryCountsThisMonthsBreeding() throws Exception {
        // The seeding gives Amani a positive PD, and Baraka and Nuru a service 283 days back, so
        // both are due today; Nuru then gets a negative PD through the form.
        String cow = seed("cow_records", "code=K10&name=Amani&category=MILKER");
        String ai = seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(70) + "&bullname=T&bullcode=T1&cost=9");
        seed("pregnancy_diagnosis", "insemination_id=" + ai + "&result=Positive&date=" + LocalDate.now().minusDays(5) + "&cost=1&vet=V");
        String due = seed("cow_records", "code=B20&name=Baraka&category=MILKER");
        seed("breeding", "cow_id=" + due + "&heat_date=" + LocalDate.now().minusDays(283) + "&bullname=T&bullcode=T1&cost=9");
        nuruDueOn(LocalDate.now());
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        // All three services must be local before the PD page is used, and the seeded PD must be
        // loaded there, before enterPd adds Nuru's.
        waitFor(() -> db.getBreedings("ALL", null).size() == 3);
        page(host, 2);
        waitFor(() -> db.getPDiagnostics(true, false).size() == 1);
        enterPd(host, "Nur", 1, "1", "V");
        click(root(host.get()), R.id.breedingSummary);
        Activity summary = launch(host.get()).get();
        // The counts are read only once served shows "3 cows"; one cow each is then expected as PD
        // positive, PD negative and due or calved, though two cows are due today.
        waitFor(() -> text(root(summary), R.id.served).equals("3 cows"));
        assertEquals("1 cows", text(root(summary), R.id.pdplus));
        assertEquals("1 cows", text(root(summary), R.id.pdminus));
        assertEquals("1 cows", text(root(summary), R.id.due_calved));
    }

    @Test
    public void hourlyAlarmNotifiesThisMonthsHeatChecksAndOpensBreeding() throws Exception {
        // The default zone is saved here and restored in finally, so that later tests in the same
        // JVM see the device's own zone.
        TimeZone zone = TimeZone.getDefault();
        // alerts show only from 08:00 to 21:59: put the device where it is midday now
        int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // The offset is 12 minus the UTC hour, so local time is midday: at 15:00 UTC the offset is
        // -3 and the local hour is 12. For UTC hours 0 to 23 it stays between +12 and -11, a range
        // ZoneOffset accepts.
        TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(12 - hour)));
        try {
            LocalDate lastDay = LocalDate.now().withDayOfMonth(LocalDate.now().lengthOfMonth());
            String cow = seed("cow_records", "code=K11&name=Zuri&category=HEIFER");
            // Served 18 days before the month's last day, Zuri reaches heat check 1 (day 18 on the
            // calendar) within this month, so she must be listed in that alert.
            seed("breeding", "cow_id=" + cow + "&heat_date=" + lastDay.minusDays(18) + "&bullname=T&bullcode=T1&cost=9");
            nuruDueOn(lastDay);
            ActivityController<?> host = breedingScreen();
            DbHandler db = new DbHandler(host.get());
            waitFor(() -> db.getBreedings("ALL", null).size() == 2);
            enterPd(host, "Nur", 1, "1", "V");

            AlarmManager alarms = (AlarmManager) host.get().getSystemService(Context.ALARM_SERVICE);
            // The alarm's pending intent is fired by hand instead of waiting an hour. The alert is
            // then looked up by its title among all posted notifications, since other alerts may
            // be posted too.
            shadowOf(alarms).getNextScheduledAlarm().operation.send();
            NotificationManager manager = (NotificationManager) host.get().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification[] alert = new Notification[1];
            waitFor(() -> (alert[0] = shadowOf(manager).getAllNotifications().stream()
                    .filter(n -> "Cows reaching heat check 1 this month".equals(String.valueOf(shadowOf(n).getContentTitle())))
                    .findFirst().orElse(null)) != null);
            String lines = java.util.Arrays.toString(alert[0].extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
            assertTrue(lines, lines.contains("ZURI..served on.."));

            // The alert's tap intent is replayed to show that it opens BreedingActivity with its
            // pager on screen.
            Intent open = shadowOf(alert[0].contentIntent).getSavedIntent();
            Activity breeding = Robolectric.buildActivity(BreedingActivity.class, open).setup().get();
            assertEquals(BreedingActivity.class.getName(), open.getComponent().getClassName());
            assertTrue(breeding.findViewById(R.id.viewpager).isShown());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void editingAnOutsourcedServiceKeepsItsBullDeductsNoStrawAndUpdatesTheServerRow() throws Exception {
        // The service is seeded with bull T1 and vet "Dr A", while B80 sits in the semen store
        // with 4 straws; the edit changes only the vet.
        String cow = seed("cow_records", "code=K12&name=Shiru&category=MILKER");
        seed("semen", "bullcode=B80&bullname=Jabali&breed=Friesian&cost=1500&straws=4");
        String ai = seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(20) + "&bullname=Tusker&bullcode=T1&cost=900&vet=Dr A");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 7);
        waitFor(() -> db.getSemen("B80") != null);
        page(host, 0);
        Activity edit = edit(host, "Shiru");
        View form = root(edit);
        assertTrue(((RadioButton) form.findViewById(R.id.outsourced)).isChecked());
        assertEquals("Tusker", text(form, R.id.bull_name));
        assertEquals("900", text(form, R.id.cost));
        set(form, R.id.vet, "Dr B");
        click(form, R.id.add_breeding);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        // The edit must replace the service in place, with one row that keeps its server id and
        // bull code, and must leave B80's straws at 4.
        assertEquals(1, db.getBreedings("ALL", null).size());
        Breeding edited = db.getBreedings("ALL", null).get(0);
        assertEquals("T1", edited.getBull_code());
        assertEquals(ai, edited.getId());
        assertEquals("4", db.getSemen("B80").getStraws());
        back(host, edit);
        waitFor(() -> "sent".equals(db.getBreedings("ALL", null).get(0).getStatus()));
        String stored = download("android_breeding");
        // The server copy must carry the new vet, with no trace of the old one.
        assertTrue(stored, stored.contains("\"vet\":\"Dr B\"") && !stored.contains("Dr A"));
    }

    @Test
    public void switchingToAnOutsourcedBullAfterPickingStoredSemenUsesNoStraw() throws Exception {
        seed("cow_records", "code=K13&name=Wanja&category=MILKER");
        // Simba's semen has 2 straws; it is picked first and then replaced by an outsourced bull,
        // so the count must stay at 2 and the saved service must have no semen id.
        seed("semen", "bullcode=B81&bullname=Simba&breed=Jersey&cost=1200&straws=2");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 7);
        waitFor(() -> db.getSemen("B81") != null);
        page(host, 0);
        Activity add = openForm(host);
        View form = root(add);
        pickCow(add, form, R.id.name, "Wanja");
        pickDate(add, R.id.date, LocalDate.now());
        click(form, R.id.stored);
        ((Spinner) form.findViewById(R.id.semen)).setSelection(1);
        idle();
        click(form, R.id.outsourced);
        set(form, R.id.bull_name, "Neighbour's bull");
        set(form, R.id.bull_code, "NB1");
        set(form, R.id.cost, "500");
        click(form, R.id.add_breeding);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        assertEquals("2", db.getSemen("B81").getStraws());
        Breeding service = db.getBreedings("ALL", null).get(0);
        assertEquals("NB1", service.getBull_code());
        assertTrue(service.getSemen_id() == null || service.getSemen_id().isEmpty());
    }

    @Test
    public void anAbortedPregnancyLeavesLevelsAndDueDatesAndShowsAsPostCalving() throws Exception {
        // Both cows get the same service and positive PD dates; Asali alone also aborts on her PD
        // date.
        String service = LocalDate.now().minusDays(100).toString(), pd = LocalDate.now().minusDays(40).toString();
        for (String cow : new String[]{"Asali", "Baraka"}) {
            String id = seed("cow_records", "code=" + cow + "1&name=" + cow + "&category=MILKER");
            String ai = seed("breeding", "cow_id=" + id + "&heat_date=" + service + "&bullname=T&bullcode=T1&cost=9");
            seed("pregnancy_diagnosis", "insemination_id=" + ai + "&result=Positive&date=" + pd + "&cost=1&vet=V");
            if (cow.equals("Asali")) seed("abortions", "insemination_id=" + ai + "&option=Abortion&cause=Fever&date=" + pd + "&cost=0&vet=V");
        }
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> db.getBreedings("ALL", null).size() == 2);
        // The levels page must list Baraka and leave out Asali, whose pregnancy ended.
        page(host, 8);
        waitFor(() -> texts(currentPage(host)).toString().contains("Baraka"));
        assertFalse(texts(currentPage(host)).toString().contains("Asali"));

        // The abortions page is opened so Asali's abortion is loaded locally; after that the
        // post-calving page is refreshed and must show her.
        page(host, 6);
        waitFor(() -> db.getAbortions("ALL", null).size() == 1);
        refresh(host, 5);
        waitFor(() -> texts(currentPage(host)).toString().contains("Asali"));

        click(root(host.get()), R.id.dueDates);
        Activity dues = launch(host.get()).get();
        ((ViewPager) dues.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
        waitFor(() -> texts(root(dues)).toString().contains("Baraka"));
        assertFalse(texts(root(dues)).toString().contains("Asali"));
    }

    @Test
    public void deletingAnInseminationRemovesItHereAndOnTheServer() throws Exception {
        // The service is deleted through the list's selection and delete button; it must leave the
        // local table at once, and the test waits until the server's breeding data no longer holds
        // the bull name.
        String cow = seed("cow_records", "code=K14&name=Pendo&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(30) + "&bullname=Tusker&bullcode=T1&cost=900");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> db.getBreedings("ALL", null).size() == 1);
        select(host, "Pendo");
        click(root(host.get()), R.id.delete);
        confirm();
        assertTrue(db.getBreedings("ALL", null).isEmpty());
        waitFor(() -> !download("android_breeding").contains("Tusker"));
    }

    @Test
    public void aCalfCodeAlreadyInTheHerdIsRefused() throws Exception {
        // K15 is the dam's own code; reusing it for the calf must set the error on the calf-code
        // field, save no calving, and leave Mumbua's record under K15.
        String cow = seed("cow_records", "code=K15&name=Mumbua&category=MILKER");
        seed("breeding", "cow_id=" + cow + "&heat_date=" + LocalDate.now().minusDays(280) + "&bullname=T&bullcode=T1&cost=9");
        ActivityController<?> host = breedingScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> db.getBreedings("ALL", null).size() == 1);
        page(host, 4);
        Activity add = openForm(host);
        View form = root(add);
        suggest(form, R.id.name, "Mum");
        pickDate(add, R.id.date, LocalDate.now());
        set(form, R.id.calf_code, "K15");
        set(form, R.id.calf_name, "Kidogo");
        click(form, R.id.add);
        assertEquals("Code already exists", String.valueOf(((TextView) form.findViewById(R.id.calf_code)).getError()));
        assertTrue(db.getCalved(null).isEmpty());
        assertEquals("Mumbua", db.getCowByCode("K15").getName());
    }

    @Test
    public void aServiceRecordedHereShowsItsPregnancyCalendar() throws Exception {
        seed("cow_records", "code=K16&name=Kamau&category=HEIFER");
        ActivityController<?> host = breedingScreen();
        Activity add = openForm(host);
        View form = root(add);
        pickCow(add, form, R.id.name, "Kamau");
        // A fixed service day keeps the expected calendar dates stable from run to run.
        LocalDate served = LocalDate.of(2025, 1, 10);
        pickDate(add, R.id.date, served);
        set(form, R.id.bull_name, "Tusker");
        set(form, R.id.bull_code, "T1");
        set(form, R.id.cost, "12500");
        click(form, R.id.add_breeding);
        back(host, add);

        RecyclerView list = currentPage(host).findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 1);
        onScreen(list.getChildAt(0)).performClick();
        idle();
        BreedDetail detail = (BreedDetail) ((FragmentActivity) host.get()).getSupportFragmentManager().getFragments().stream()
                .map(f -> f.getChildFragmentManager().findFragmentByTag("bretail")).filter(f -> f != null).findFirst().get();
        View shown = detail.getDialog().getWindow().getDecorView();
        // Offsets in days from the service, checked against the heat 1, heat 2, PD, drying,
        // steaming and due fields: for 10 Jan 2025, heat 1 is 28 Jan and the due date is 20 Oct
        // 2025.
        int[] days = {18, 40, 60, 223, 237, 283};
        int[] fields = {R.id.heat1, R.id.heat2, R.id.pdate, R.id.drying, R.id.steam, R.id.due_date};
        for (int i = 0; i < days.length; i++) {
            assertEquals(DbHandler.displayDate(served.plusDays(days[i]).toString()), text(shown, fields[i]));
        }
        // The cost typed as 12500 is shown with the currency and a thousands separator.
        assertEquals("Ksh 12,500", text(shown, R.id.cost));
        assertEquals("Tusker", text(shown, R.id.bull_difficulty));
    }

    /** The day as the date fields show it, d/M/yyyy. */
    private static String misc(LocalDate day) {
        // No zero padding: 5 March 2024 gives "5/3/2024", the form used in getBreeding keys and
        // shown in the date fields.
        return day.getDayOfMonth() + "/" + day.getMonthValue() + "/" + day.getYear();
    }

    /** Signs the farmer in and taps Home "breeding". */
    private ActivityController<?> breedingScreen() {
        Activity home = signIn();
        // The breeding button is waited for until it is on screen, since the dashboard may still
        // be laying out when signIn returns.
        waitFor(() -> home.findViewById(R.id.breeding) != null && home.findViewById(R.id.breeding).isShown());
        click(root(home), R.id.breeding);
        return launch(home);
    }
}
