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
        waitFor(() -> new DbHandler(feeding).getStock().size() == 1);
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
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        set(form, R.id.am, "2");
        set(form, R.id.pm, "1.5");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, calves);
        waitFor(() -> visible(page(calves, 0)).contains("TUMAINI"));
        uploaded("calf_feeding_milk");
        assertTrue(download("android_calf_feeding").contains("\"m1\":\"2.0\",\"m2\":\"0.0\",\"m3\":\"1.5\",\"cow_id\""));
        assertEquals(0, db.getMilkrecords("ALL", null).size());
    }

    @Test
    public void otherCalfFeedIsRecorded() {
        open();
        tab(calves, 1);
        AddActivity add = add(calves);
        View form = form(add);
        pickCow(add, form.findViewById(R.id.name), "TUMAINI");
        ((Spinner) form.findViewById(R.id.item)).setSelection(1);
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        set(form, R.id.quantity, "3");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, calves);
        waitFor(() -> visible(page(calves, 1)).contains("TUMAINI"));
        uploaded("calf_feeding");
        assertTrue(download("android_calf_feeding").contains("\"cowname\":\"TUMAINI\",\"quantity\":\"3\",\"date\":\"2024-03-05\",\"item_id\":\"F7\""));
    }
}
