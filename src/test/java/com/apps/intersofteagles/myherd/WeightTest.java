package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.SingleWeightActivity;
import com.apps.intersofteagles.myherd.Activity.v2.mortality.WeightActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Weight (Home "Weight"): weighings, one cow's weight history, and weight targets by age. */
public class WeightTest extends RecordScreens {
    private WeightActivity weights;
    private DbHandler db;

    private void open() {
        addCow("Neema", "N01", "CALF");
        weights = home("Weight", WeightActivity.class);
        db = new DbHandler(weights);
    }

    @Test
    public void weightIsRecorded() {
        open();
        tab(weights, 0);
        AddActivity add = add(weights);
        View form = form(add);
        pickCow(add, form.findViewById(R.id.name), "NEEMA");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        set(form, R.id.weight, "85");
        set(form, R.id.height, "90");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, weights);
        waitFor(() -> visible(page(weights, 0)).contains("NEEMA"));
        uploaded("weight_records");
        assertTrue(download("android_weight_recording").contains("\"cowcode\":\"N01\",\"cowname\":\"NEEMA\",\"weight\":\"85\",\"height\":\"90\",\"date\":\"2024-03-05\""));

        row(page(weights, 0), "NEEMA").performClick();
        SingleWeightActivity single = open(weights, SingleWeightActivity.class);
        assertTrue(visible(screen(single)).contains("85 Kgs"));
    }

    @Test
    public void weightTargetIsSet() {
        open();
        tab(weights, 1);
        AddActivity add = add(weights);
        View form = form(add);
        set(form, R.id.name, "6");
        set(form, R.id.weight, "120");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, weights);
        waitFor(() -> visible(page(weights, 1)).contains("120"));
        uploaded("weight_targets");
        assertTrue(download("android_weight_recording").contains("\"targets_data\":[{\"months\":\"6\",\"target\":\"120\""));
    }
}
