/*
 * Drives the milking screens end to end under Robolectric. milking() registers two cows through
 * the herd screen and then opens the milk list from the Home tab. milk() then enters records on
 * the add form one cow and day at a time. Each test checks three things: the texts the list shows,
 * the local tables read through DbHandler, and the copy the server returns through server().
 * Server checks are made only after waitFor sees every local record flagged uploaded. milked()
 * builds a four-record fixture that the edit, delete and summary tests start from. summary() reads
 * the summary dialog line by line and closes it.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.v2.milking.MilkActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.v2.HomeFragment;
import com.apps.intersofteagles.myherd.POJOs.Milk_record;
import com.apps.intersofteagles.myherd.POJOs.Value;
import com.apps.intersofteagles.myherd.Views.DateRangePicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Milking (on a tall screen, to see a few days' rows at once): records of each cow's AM, noon and PM litres made, edited, deleted, listed, summed and synced through the screens. */
@Config(qualifiers = "h900dp")
public class MilkTest extends ScreenTest {

    /** Signs up, registers two milkers through the herd and opens milking from the Home tab. */
    private Activity milking() {
        // milkers() must run before milkScreen(), because the cows are registered from the herd
        // screen and back() has to return to the dashboard before its Home tab can be clicked.
        milkers();
        return milkScreen();
    }

    private void milkers() {
        // Registers Daisy with code c1 and Kerry with code k7. Later lookups use C1 and K7 and the
        // list shows DAISY and KERRY, so names and codes are read back in upper case.
        Activity herd = home();
        register(herd, "Daisy", "c1", 1);
        register(herd, "Kerry", "k7", 1);
        back();
    }

    private Activity milkScreen() {
        // The Home fragment must be the one in the dashboard's frame before its milking tile is
        // clicked. The screen that opens is asserted to be MilkActivity and left to settle so its
        // list is loaded before it is returned.
        click(shown(dashBoard, R.id.frame_container, HomeFragment.class).requireView(), R.id.milking);
        Activity milk = open(dashBoard);
        assertEquals(MilkActivity.class, milk.getClass());
        settled(milk);
        return milk;
    }

    /** Records one cow's milking of a day on the add form. */
    private void milk(Activity add, String cow, String date, String am, String noon, String pm) {
        // Picks the cow, fills the date and the three sessions (an empty string leaves that
        // session blank) and taps add. The toast "Added" is the only success check, so a refused
        // entry fails here. The add screen stays open, so calls can follow one another.
        pick(add, R.id.select_cow, cow);
        View form = add.findViewById(R.id.add_frame);
        onScreen((TextView) form.findViewById(R.id.date)).setText(date);
        onScreen((EditText) form.findViewById(R.id.am)).setText(am);
        onScreen((EditText) form.findViewById(R.id.noon)).setText(noon);
        onScreen((EditText) form.findViewById(R.id.pm)).setText(pm);
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
    }

    private static String server(String query) throws Exception {
        // Queries the server's milk listing for the signed-up farmer. query is appended as it is,
        // so a non-empty one must start with "&"; for example "&date1=3/2/2024&date2=3/2/2024"
        // limits it to one day.
        return get("https://www.smart-cow.appspot.com/android_milk_production?farmerID=" + MainActivity.USER_ID + query);
    }

    @Test
    public void milkingIsRecordedPerCowAndSession() throws Exception {
        final Activity milk = milking();
        // Enters three records for 3 Feb. The third, for DAISY, has only noon litres and is merged
        // into her earlier entry, so the list shows one DAISY row: AM 5.5, noon 2, PM 4, total
        // 11.5.
        click(milk.findViewById(R.id.controls), R.id.add);
        Activity add = open(milk);
        milk(add, "DAISY", "3/2/2024", "5.5", "", "4");
        milk(add, "KERRY", "3/2/2024", "7", "1", "");
        milk(add, "DAISY", "3/2/2024", "", "2", "");
        back();

        // The first seven texts are the day header followed by DAISY's row, which is listed before
        // KERRY's.
        assertEquals(Arrays.asList("Saturday, 3 February 2024", "DAISY", "3 Feb 2024", "5.5 Lts", "2 Lts", "4 Lts", "11.5 Lts"),
                texts(list(milk)).subList(0, 7));
        DbHandler db = new DbHandler(milk);
        // Sums and server checks run only once every record is flagged uploaded, since the upload
        // runs in the background.
        waitFor(() -> db.getMilkrecords("ALL", null).stream().allMatch(Milk_record::isUploaded));
        // The day total is DAISY's 11.5 plus KERRY's 7 + 1 = 8, which gives 19.5.
        assertEquals(19.5, db.getPlotableMilk(-1, false, "3/2/2024", true, "all", null).get(0).getValue(), 0.001);
        String stored = server("");
        // The server holds DAISY's merged record with each session as a decimal (5.5, 2.0, 4.0),
        // which shows the merge reached the server too.
        assertTrue(stored, stored.contains("\"m1\":\"5.5\",\"m2\":\"2.0\",\"m3\":\"4.0\""));
        assertTrue(stored, stored.contains("\"total\":20"));
    }

    /** Milking screen with Daisy's 2, 3 and 4 Feb and Kerry's 4 Feb milkings recorded, uploaded and listed again. */
    private Activity milked() {
        final Activity milk = milking();
        click(milk.findViewById(R.id.controls), R.id.add);
        Activity add = open(milk);
        // Fixture totals: DAISY 5 on 2 Feb, 5 + 4 = 9 on 3 Feb and 6 on 4 Feb; KERRY 7 on 4 Feb.
        // That is 27 litres over four records and three days, and the summary test relies on these
        // numbers.
        milk(add, "DAISY", "2/2/2024", "5", "", "");
        milk(add, "DAISY", "3/2/2024", "5", "", "4");
        milk(add, "DAISY", "4/2/2024", "6", "", "");
        milk(add, "KERRY", "4/2/2024", "7", "", "");
        back();
        DbHandler db = new DbHandler(milk);
        waitFor(() -> db.getMilkrecords("ALL", null).stream().allMatch(Milk_record::isUploaded)
                && !ShadowDialog.getLatestDialog().isShowing());
        return milk;
    }

    private static double day(DbHandler db, String date) {
        // Reads one day's total from the database. An empty result, as when every record of that
        // date is deleted, counts as 0 rather than failing on get(0).
        List<Value> total = db.getPlotableMilk(-1, false, date, true, "all", null);
        return total.isEmpty() ? 0 : total.get(0).getValue();
    }

    @Test
    public void milkRecordIsEditedInPlaceAndDeletedAlone() throws Exception {
        final Activity milk = milked();
        DbHandler db = new DbHandler(milk);
        // Keeps only texts that start with a capital letter, which leaves headers and cow names
        // and drops dates such as "3 Feb 2024" and litres such as "5 Lts". The adapter order is
        // then: 0 header 4 Feb, 1 DAISY, 2 KERRY, 3 header 3 Feb, 4 DAISY, 5 header 2 Feb, 6
        // DAISY. The positions used below come from this order.
        assertEquals(Arrays.asList("Sunday, 4 February 2024", "DAISY", "KERRY", "Saturday, 3 February 2024", "DAISY",
                        "Friday, 2 February 2024", "DAISY"),
                texts(list(milk)).stream().filter(t -> t.matches("[A-Z][A-Za-z, 0-9]+")).collect(Collectors.toList()));
        // The record's id is kept to show that the edit below updates this record in place.
        String id = db.getMilkrecord("C1", "3/2/2024").getId();

        // Position 4 is DAISY's 3 Feb row. Setting AM 6 and PM 5.5 while noon stays empty gives 6
        // + 0 + 5.5 = 11.5.
        select(milk, R.id.edit, 4);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        onScreen((EditText) edit.findViewById(R.id.am_liters)).setText("6");
        onScreen((EditText) edit.findViewById(R.id.pm_liters)).setText("5.5");
        onScreen(edit.getButton(AlertDialog.BUTTON_POSITIVE)).performClick();
        idle();
        assertTrue(texts(list(milk)).contains("11.5 Lts"));
        assertEquals(11.5, day(db, "3/2/2024"), 0.001);
        waitFor(() -> db.getMilkrecord("C1", "3/2/2024").isUploaded());
        assertEquals(id, db.getMilkrecord("C1", "3/2/2024").getId());
        String stored = server("&date1=3/2/2024&date2=3/2/2024");
        // A single m1 in the one-day listing shows the edit replaced the server's copy instead of
        // adding a second record for that date.
        assertTrue(stored, stored.contains("\"m1\":\"6.0\",\"m2\":\"0.0\",\"m3\":\"5.5\"") && stored.indexOf("\"m1\"") == stored.lastIndexOf("\"m1\""));

        // Position 1 is DAISY's 4 Feb row. After it is deleted, that day holds only KERRY's 7
        // litres, and two DAISY rows remain (3 and 2 Feb).
        select(milk, R.id.delete, 1);
        confirm();
        assertEquals(null, db.getMilkrecord("C1", "4/2/2024"));
        assertEquals(7, day(db, "4/2/2024"), 0.001);
        List<String> shown = texts(list(milk));
        assertEquals(shown.toString(), 2, shown.stream().filter("DAISY"::equals).count());
        // The server deletes asynchronously, so the one-day query is polled until no DAISY entry
        // is left. A checked exception from the request is rethrown as AssertionError, which ends
        // the wait as a failure.
        waitFor(() -> {
            try {
                return !server("&date1=4/2/2024&date2=4/2/2024").contains("\"cowname\":\"DAISY\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // With the 4 Feb DAISY row gone, the adapter is: 0 header, 1 KERRY, 2 header, 3 DAISY, 4
        // header, 5 DAISY. Positions 3 and 5 are therefore her last two rows.
        select(milk, R.id.delete, 3, 5);
        confirm();
        assertEquals(Arrays.asList("KERRY"), db.getMilkrecords("ALL", null).stream().map(Milk_record::getName).collect(Collectors.toList()));
        // Searching for her name afterwards leaves nothing at all, not even a date header.
        search(milk, "dai");
        assertEquals(Arrays.asList(), texts(list(milk)));
    }

    @Test
    public void dateRangeIsShownAfterTheServersRecordsAreFetched() throws Exception {
        milkers();
        DbHandler db = new DbHandler(dashBoard);
        // Records go straight to the server before the milk screen opens, so the list can show
        // them only after fetching: DAISY on 5 Jan and 3 Feb, KERRY on 3 Feb. Each is sent with
        // noon 0 and PM 1, so KERRY's total is 7 + 0 + 1 = 8. r[0] is the cow code, used to look
        // up the cow's id.
        String[][] sent = {{"C1", "5/1/2024", "9"}, {"C1", "3/2/2024", "5"}, {"K7", "3/2/2024", "7"}};
        for (String[] r : sent) {
            get("https://www.smart-cow.appspot.com/dairy/milk_entry?farmerID=" + MainActivity.USER_ID + "&cow_id="
                    + db.getCowByCode(r[0]).getId() + "&m1=" + r[2] + "&m2=0&m3=1&date=" + r[1]);
        }
        final Activity milk = milkScreen();
        // Waits for the oldest record's header, which appears only once the fetched records are
        // stored and listed.
        waitFor(() -> texts(list(milk)).contains("Friday, 5 January 2024"));
        // The fetched record is stored locally already flagged as uploaded.
        Milk_record kerry = db.getMilkrecord("K7", "3/2/2024");
        assertEquals(Arrays.asList("KERRY", 7.0, 8.0, true), Arrays.asList(kerry.getName(), kerry.getAM(), kerry.getTotal(), kerry.isUploaded()));

        List<String> shown = texts(list(milk));
        click(milk.findViewById(R.id.controls), R.id.retrieve);
        // Three dates are refused with a toast and the list stays as it was. The next pick narrows
        // the list so that 3 Feb shows and 5 Jan does not.
        range(milk, new int[]{2024, 1, 1}, new int[]{2024, 1, 31}, new int[]{2024, 2, 1});
        assertEquals("Please select two dates", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, texts(list(milk)));
        range(milk, new int[]{2024, 2, 29});
        shown = texts(list(milk));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Saturday, 3 February 2024", "DAISY", "KERRY")));
        assertTrue(shown.toString(), !shown.contains("Friday, 5 January 2024"));

        search(milk, "ker");
        // The lower-case "ker" finds KERRY, and only that cow's row is left, with no date header.
        assertEquals(Arrays.asList("KERRY", "3 Feb 2024", "7 Lts", "0 Lts", "1 Lts", "8 Lts"), texts(list(milk)));

        // Turned while the picker shows, the screen closes it, as it could no longer retrieve the dates chosen.
        click(milk.findViewById(R.id.controls), R.id.retrieve);
        idle();
        // Switching to landscape and driving a configuration change recreates the top screen, so
        // the check reads the recreated activity from screens.peek().
        RuntimeEnvironment.setQualifiers("+land");
        screens.peek().configurationChange();
        idle();
        assertFalse(((FragmentActivity) screens.peek().get()).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DateRangePicker));
    }

    /** The summary's lines: date, cows, average, highest, lowest, total; the dialog is closed after. */
    private List<String> summary(Activity milk) {
        click(milk.getWindow().getDecorView(), R.id.summary);
        // The dialog's root view is reached from its total field so every line is found in one
        // tree. Close is clicked so the next summary() call reads a new dialog.
        View shown = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.total).getRootView();
        List<String> lines = new java.util.ArrayList<>();
        for (int id : new int[]{R.id.date, R.id.cows, R.id.average, R.id.highest, R.id.lowest, R.id.total}) {
            lines.add(((TextView) shown.findViewById(id)).getText().toString());
        }
        click(shown, R.id.close);
        return lines;
    }

    @Test
    public void summaryOfTheListOrOfTheSelectedRecords() throws Exception {
        final Activity milk = milked();
        // Whole-list summary: 3 days and 2 cows; 27 litres over 4 records gives the 6.75 average.
        // The highest is DAISY's 9 on 3 Feb and the lowest DAISY's 5 on 2 Feb.
        assertEquals(Arrays.asList("3 days", "2", "6.75 Lts", "[DAISY] 9 Lts", "[DAISY] 5 Lts", "27 Lts"), summary(milk));
        RecyclerView rows = list(milk);
        // A long click on DAISY's 4 Feb row starts selection, and a click then adds KERRY's row at
        // position 2. The header stays at position 0.
        rows.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        idle();
        assertEquals("Sunday, 4 February 2024", texts(rows).get(0));
        onScreen(rows.findViewHolderForAdapterPosition(2).itemView).performClick();
        idle();
        // Selection summary: 6 + 7 = 13 litres over two records, which is a 6.5 average. KERRY is
        // highest and DAISY lowest.
        assertEquals(Arrays.asList("4 Feb 2024", "2", "6.5 Lts", "[KERRY] 7 Lts", "[DAISY] 6 Lts", "13 Lts"), summary(milk));
    }
}
