/*
 * Drives the calf feeding screen through both of its tabs: tab 0 records milk fed to a calf, and
 * tab 1 records another feed chosen from the farmer's stock. open() must run first. It registers
 * the calf and posts a stock item to the server, visits the feeding screen until that item is
 * stored locally, and only then opens Calf Feeding. Each test adds records through AddActivity and
 * checks both the list and the server's download. The longest test also edits, reloads from the
 * server after clearing the local tables, and deletes.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.v2.calf_feeding.CalfFeedingActivity;
import com.apps.intersofteagles.myherd.Activity.v2.feeding.FeedingActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Calf feeding (Home "Calf Feeding"): milk fed to calves and their other feeds. */
public class CalfTest extends RecordScreens {
    private CalfFeedingActivity calves;
    private DbHandler db;

    /** A registered calf, and an item of feed stock the farmer keeps on the server (downloaded by Home "feeding"). */
    private void open() {
        addCow("Tumaini", "C01", "CALF");
        post("dairy/farmersFeedsInventoryData", "item", "Calf pellets", "qty", "50", "unit", "kg",
                "unit_price", "60", "reorder", "10", "category", "Feed", "item_id", "F7");
        FeedingActivity feeding = home(R.id.feeding, FeedingActivity.class);
        // Blocks until the posted item is in the local stock, so that the item list on tab 1 has
        // an entry at position 1 for later selection.
        waitFor(() -> new DbHandler(feeding).getStock().size() == 1);
        // Returns to the dashboard first, because Calf Feeding is opened from Home.
        back(feeding, dash);
        calves = home("Calf Feeding", CalfFeedingActivity.class);
        db = new DbHandler(calves);
    }

    @Test
    public void calfMilkFeedingIsRecorded() {
        open();
        tab(calves, 0);
        AddActivity add = add(calves);
        View form = form(add);
        pickCow(add, form.findViewById(R.id.select_cow), "TUMAINI");
        // The month argument is zero-based, so 2024, 2, 5 reaches the server as 2024-03-05.
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        set(form, R.id.am, "2");
        set(form, R.id.pm, "1.5");
        saved(form, add, calves, 0, "TUMAINI", "calf_feeding_milk");
        // AM 2 and PM 1.5 are sent as decimals in m1 and m3, and the untouched middle field goes
        // as m2 "0.0".
        assertTrue(download("android_calf_feeding").contains("\"m1\":\"2.0\",\"m2\":\"0.0\",\"m3\":\"1.5\",\"cow_id\""));
        // Calf milk must not land among the herd's own milk records.
        assertEquals(0, db.getMilkrecords("ALL", null).size());
    }

    @Test
    public void otherCalfFeedIsRecorded() {
        open();
        tab(calves, 1);
        AddActivity add = add(calves);
        View form = form(add);
        pickCow(add, form.findViewById(R.id.name), "TUMAINI");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        set(form, R.id.quantity, "3");
        // Saving before an item is chosen should give the toast and store nothing.
        click(form, R.id.add);
        assertTrue(ShadowToast.showedToast("Select an item"));
        assertEquals(0, db.getCFeedings().size());
        ((Spinner) form.findViewById(R.id.item)).setSelection(1);
        saved(form, add, calves, 1, "TUMAINI", "calf_feeding");
        assertTrue(download("android_calf_feeding").contains("\"cowname\":\"TUMAINI\",\"quantity\":\"3\",\"date\":\"2024-03-05\",\"item_id\":\"F7\""));
    }

    /** Records a calf milk feeding (tab 0) or another feed (tab 1) for Tumaini on 5 March 2024. */
    private void feed(int tab, String litresOrQuantity) {
        tab(calves, tab);
        AddActivity add = add(calves);
        View form = form(add);
        // The cow picker has a different id on each form: select_cow on the milk form, name on the
        // other-feed form.
        pickCow(add, form.findViewById(tab == 0 ? R.id.select_cow : R.id.name), "TUMAINI");
        if (tab == 1) ((Spinner) form.findViewById(R.id.item)).setSelection(1);
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        set(form, tab == 0 ? R.id.am : R.id.quantity, litresOrQuantity);
        click(form, R.id.add);
        back(add, calves);
    }

    /** Selects the Tumaini row of a tab and opens it for editing. */
    private AddActivity edit(int tab) {
        tab(calves, tab);
        // A long press selects the row, which brings up the edit and delete controls that
        // control() then presses.
        row(page(calves, tab), "TUMAINI").performLongClick();
        idle();
        control(calves, R.id.edit);
        return open(calves, AddActivity.class);
    }

    @Test
    public void calfFeedingsEditDeleteAndDownload() {
        open();
        feed(0, "2");
        feed(1, "3");
        // Both records are confirmed uploaded before editing, so the edits change records the
        // server already holds.
        uploaded("calf_feeding_milk");
        uploaded("calf_feeding");

        AddActivity add = edit(0);
        set(form(add), R.id.am, "3");
        click(form(add), R.id.add);
        back(add, calves);
        add = edit(1);
        // The edit form reloads the stored quantity, which was 3 when feed(1, "3") ran.
        assertEquals("3", text(form(add), R.id.quantity));
        set(form(add), R.id.quantity, "4");
        click(form(add), R.id.add);
        back(add, calves);
        uploaded("calf_feeding_milk");
        uploaded("calf_feeding");
        // Leaves and reopens the screen so its lists are built again.
        back(calves, dash);
        calves = home("Calf Feeding", CalfFeedingActivity.class);
        String feeds = download("android_calf_feeding");
        // Splitting on the key and subtracting one counts its occurrences; one "m1" means the edit
        // replaced the milk record rather than adding a second.
        assertEquals(1, feeds.split("\"m1\"").length - 1);
        assertTrue(feeds.contains("\"m1\":\"3.0\""));
        assertEquals(1, feeds.split("\"quantity\"").length - 1);
        assertTrue(feeds.contains("\"quantity\":\"4\",\"date\":\"2024-03-05\",\"item_id\":\"F7\""));

        // Empties both local tables so that the refresh below can only restore the records from
        // the server.
        db.clear("calf_feeding_milk");
        db.clear("calf_feeding");
        refresh(calves, 0);
        refresh(calves, 1);
        // Both tabs refresh on their own, so the wait covers both tables reaching one row each.
        waitFor(() -> db.getCMilks("ALL", null, null).size() == 1 && db.getCFeedings().size() == 1);
        assertEquals(3.0, db.getCMilks("ALL", null, null).get(0).getAM(), 0);
        assertEquals("TUMAINI", db.getCMilks("ALL", null, null).get(0).getName());
        assertEquals("4", db.getCFeedings().get(0).getQuantity());

        // Deletes the Tumaini row on tab 0 and then on tab 1, confirming each prompt.
        for (int t = 0; t < 2; t++) {
            tab(calves, t);
            row(page(calves, t), "TUMAINI").performLongClick();
            idle();
            control(calves, R.id.delete);
            confirm();
            settle();
        }
        assertEquals(0, db.getCMilks("ALL", null, null).size() + db.getCFeedings().size());
        // After both deletions the server's milk list and feed list are empty.
        assertTrue(download("android_calf_feeding").startsWith("{\"success\":1,\"milkdata\":[],\"feeding_data\":[]"));
    }
}
