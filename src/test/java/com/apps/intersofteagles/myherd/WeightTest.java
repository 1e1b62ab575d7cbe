/*
 * Drives the Weight screen end to end. Each test first calls open(), which adds a calf coded N01
 * and opens the screen from Home. The tests then work its two tabs: tab 0 holds weighings and tab
 * 1 holds weight targets by age in months. Entries go through the add form, and each result is
 * checked three ways: in the rows on the page, in the local tables read through DbHandler, and in
 * the JSON that download returns for android_weight_recording. The last test also clears both
 * local tables, refreshes both tabs and waits for one row in each to come back.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.SingleWeightActivity;
import com.apps.intersofteagles.myherd.Activity.v2.mortality.WeightActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.WRecording;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Weight (Home "Weight"): weighings, one cow's weight history, and weight targets by age. */
public class WeightTest extends RecordScreens {
    /**
     * Both fields are set by open(), and db is built on this activity, so both stay null until
     * open() has run.
     */
    private WeightActivity weights;
    private DbHandler db;

    private void open() {
        // The tests later pick this cow by its name in capitals, NEEMA, and that capitalised name
        // is also the cowname the download expects.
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
        // Months count from 0 here, so 2024, 2, 5 is 5 March 2024, which the download below must
        // show as 2024-03-05.
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        set(form, R.id.weight, "85");
        set(form, R.id.height, "90");
        saved(form, add, weights, 0, "NEEMA", "weight_records");
        assertTrue(download("android_weight_recording").contains("\"cowcode\":\"N01\",\"cowname\":\"NEEMA\",\"weight\":\"85\",\"height\":\"90\",\"date\":\"2024-03-05\""));

        onScreen(row(page(weights, 0), "NEEMA")).performClick();
        SingleWeightActivity single = open(weights, SingleWeightActivity.class);
        assertTrue(visible(screen(single)).contains("85 Kgs"));
        // The visible text is passed as the failure message, so a failing run prints everything
        // the screen held.
        assertFalse(visible(screen(single)), visible(screen(single)).contains("null"));
    }

    /** Opens the weighing form with a weight for Neema on 5 March 2024 entered. */
    private AddActivity weighNeema(String weight) {
        // The form is left open and unsaved, so callers can add more fields and click add
        // themselves.
        AddActivity add = add(weights);
        pickCow(add, form(add).findViewById(R.id.name), "NEEMA");
        pickDate(add, form(add).findViewById(R.id.date), 2024, 2, 5);
        set(form(add), R.id.weight, weight);
        return add;
    }

    @Test
    public void weightTargetIsSet() {
        open();
        tab(weights, 1);
        AddActivity add = add(weights);
        View form = form(add);
        set(form, R.id.name, "6");
        set(form, R.id.weight, "120");
        // On the targets tab the name field takes the age in months and the weight field takes the
        // target, so 6 and 120 come back as months 6 and target 120.
        saved(form, add, weights, 1, "120", "weight_targets");
        assertTrue(download("android_weight_recording").contains("\"targets_data\":[{\"months\":\"6\",\"target\":\"120\""));
    }

    /** A long press that leaves edit mode drops its row, and an edited weighing stays when the form then saves another. */
    @Test
    public void editModeLeftByALongPressAndAnEditedWeighingFollowedByAnother() {
        open();
        AddActivity add = weighNeema("85");
        click(form(add), R.id.add);
        back(add, weights);
        // Each long press is followed by idle() so that the second press lands only after the
        // first is handled; the pair enters edit mode and then leaves it before the row's edit
        // button is used.
        for (int i = 0; i < 2; i++) {
            row(page(weights, 0), "NEEMA").performLongClick();
            idle();
        }
        onRow(weights, 0, "NEEMA", R.id.edit);
        add = open(weights, AddActivity.class);
        set(form(add), R.id.weight, "88");
        // The form stays open after this save, and the weighing entered next must be stored as a
        // new row. The final check expects exactly 88 and 90, so the original 85 must have been
        // replaced rather than kept beside the edit.
        click(form(add), R.id.add);
        pickCow(add, form(add).findViewById(R.id.name), "NEEMA");
        pickDate(add, form(add).findViewById(R.id.date), 2024, 2, 12);
        set(form(add), R.id.weight, "90");
        click(form(add), R.id.add);
        back(add, weights);
        List<String> kept = new ArrayList<>();
        for (WRecording w : db.getWRecording(null)) kept.add(w.getWeight());
        // The rows are sorted so the check does not depend on table order; as strings, 88 sorts
        // before 90.
        Collections.sort(kept);
        assertEquals(Arrays.asList("88", "90"), kept);
    }

    /** No text left empty in the view takes room on the screen. */
    private static boolean noEmptyLines(View v) {
        // A shown TextView holding no text passes only if it has zero width or zero height. For
        // example, an empty label measured at 0 by 40 passes, while one at 120 by 40 fails the
        // whole row.
        if (v instanceof TextView && v.isShown() && ((TextView) v).length() == 0) return v.getWidth() == 0 || v.getHeight() == 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (!noEmptyLines(((ViewGroup) v).getChildAt(i))) return false;
        return true;
    }

    @Test
    public void weightsEditDeleteAndDownload() {
        open();
        AddActivity add = weighNeema("85");
        set(form(add), R.id.height, "102");
        click(form(add), R.id.add);
        back(add, weights);
        tab(weights, 1);
        add = add(weights);
        set(form(add), R.id.name, "6");
        set(form(add), R.id.weight, "120");
        click(form(add), R.id.add);
        back(add, weights);
        uploaded("weight_records");
        uploaded("weight_targets");
        tab(weights, 0);
        waitFor(() -> visible(page(weights, 0)).contains("85 Kgs"));
        assertFalse(visible(page(weights, 0)), visible(page(weights, 0)).contains("null"));

        onRow(weights, 0, "NEEMA", R.id.edit);
        add = open(weights, AddActivity.class);
        assertEquals("85", text(form(add), R.id.weight));
        assertEquals("102", text(form(add), R.id.height));
        set(form(add), R.id.weight, "88");
        click(form(add), R.id.add);
        back(add, weights);
        onRow(weights, 1, "120 Kgs", R.id.edit);
        add = open(weights, AddActivity.class);
        assertEquals("120", text(form(add), R.id.weight));
        set(form(add), R.id.weight, "125");
        click(form(add), R.id.add);
        back(add, weights);
        uploaded("weight_records");
        uploaded("weight_targets");
        String all = download("android_weight_recording");
        // Splitting on the key gives one more piece than the number of times it occurs, so a
        // result of 1 means one weighing. That shows the edit replaced the record rather than
        // adding a second one.
        assertEquals(1, all.split("\"cowname\"").length - 1);
        assertTrue(all, all.contains("\"weight\":\"88\"") && all.contains("\"height\":\"102\""));
        assertTrue(all.contains("\"targets_data\":[{\"months\":\"6\",\"target\":\"125\""));

        // The birth date is read day first. 5 September 2023 is six months before the weighing on
        // 5 March 2024, which matches the 6-month target.
        post("dairy/cow_records", "row_id", db.getCowByCode("N01").getId(), "dob", "5/9/2023");
        // The local tables are emptied so that the refresh below must refill them, one row each.
        db.clear("weight_records");
        db.clear("weight_targets");
        refresh(weights, 0);
        refresh(weights, 1);
        waitFor(() -> db.getWRecording(null).size() == 1 && db.getWTargets().size() == 1);
        tab(weights, 0);
        waitFor(() -> visible(page(weights, 0)).contains("6 months"));
        // The variance is the weight minus the target for that age: 88 − 125 = −37, which puts the
        // cow below target.
        assertTrue(visible(page(weights, 0)), texts(page(weights, 0)).containsAll(Arrays.asList("Variance: -37", "Status: Below target")));
        assertTrue(noEmptyLines(row(page(weights, 0), "NEEMA")));
        assertEquals("88", db.getWRecording(null).get(0).getWeight());
        assertEquals("N01", db.getWRecording(null).get(0).getCow_id());
        assertEquals("125", db.getWTargets().get(0).getWeight());

        onRow(weights, 0, "NEEMA", R.id.delete);
        confirm();
        settle();
        onRow(weights, 1, "125 Kgs", R.id.delete);
        confirm();
        settle();
        assertEquals(0, db.getWRecording(null).size() + db.getWTargets().size());
        String left = download("android_weight_recording");
        // Both deletions must have reached the download, leaving both arrays empty.
        assertTrue(left, left.startsWith("{\"success\":1,\"weights_data\":[],\"targets_data\":[]"));
    }
}
