/*
 * Exercises the v2 mortality screen, which has a deaths tab and a post-mortem tab. death() adds a
 * cow, opens Mortality from Home, records her death on the first tab and waits for the upload.
 * Each test starts from that state, and death() also sets the two fields every test uses, so it
 * must run first. The tests compare the rows shown, the local DbHandler tables and the server's
 * health download. The last test also rebuilds both tables from the server and deletes everything.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.v2.mortality.MortalityActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Mortality (Home "Mortality"): deaths and post-mortems. */
public class MortalityTest extends RecordScreens {
    /**
     * Set by death(); null until it runs.
     */
    private MortalityActivity mortality;
    private DbHandler db;

    /** Records the death of a registered cow (Bahati, B01) on 5 March 2024 and waits for its upload. */
    private void death() {
        addCow("Bahati", "B01", "MILKER");
        mortality = home("Mortality", MortalityActivity.class);
        db = new DbHandler(mortality);
        // Tab 0 lists deaths and tab 1 lists post-mortems.
        tab(mortality, 0);
        AddActivity add = add(mortality);
        View form = form(add);
        pickCow(add, form.findViewById(R.id.name), "BAHATI");
        // The month is zero-based, so 2 means March; the post-mortem dated with 2 and 6 reaches
        // the server as 2024-03-06.
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        set(form, R.id.cause, "Milk fever");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, mortality);
        // Waits for the death_records upload so the server checks that follow can see the record.
        uploaded("death_records");
    }

    @Test
    public void deathIsRecorded() {
        death();
        waitFor(() -> visible(page(mortality, 0)).contains("BAHATI"));
        // Recording a death takes the cow off the herd, so she can no longer be found by name.
        assertNull(db.getCowByName("BAHATI"));
        // The server entry carries the death's code both as cow_id and as code, with the name and
        // cause beside it.
        String id = new DbHandler(dash).getDeaths().get(0).getCode();
        assertTrue(download("android_cow_health").contains("\"cause\":\"Milk fever\",\"cow_id\":\"" + id + "\",\"code\":\"" + id + "\",\"cow\":\"BAHATI\""));
    }

    @Test
    public void postMortemIsRecorded() {
        death();
        tab(mortality, 1);
        AddActivity add = add(mortality);
        View form = form(add);
        // The post-mortem's cow is chosen by typing a prefix of the dead cow's name into the
        // suggestions.
        suggest(form.findViewById(R.id.name), "BAH");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 6);
        set(form, R.id.results, "Hypocalcaemia");
        set(form, R.id.vet, "Dr Otieno");
        set(form, R.id.cost, "1500");
        saved(form, add, mortality, 1, "BAHATI", "postmortem_records");
        // The post-mortem is linked to the death through the death's local id, sent as death_id.
        assertTrue(download("android_cow_health").contains("{\"results\":\"Hypocalcaemia\",\"date\":\"2024-03-06\",\"cost\":\"1500\",\"vet\":\"Dr Otieno\",\"death_id\":\"" + db.getDeaths().get(0).getId()));
    }

    @Test
    public void mortalityEditDeleteAndDownload() {
        death();
        tab(mortality, 1);
        AddActivity add = add(mortality);
        suggest(form(add).findViewById(R.id.name), "BAH");
        pickDate(add, form(add).findViewById(R.id.date), 2024, 2, 6);
        set(form(add), R.id.results, "Hypocalcaemia");
        click(form(add), R.id.add);
        back(add, mortality);
        uploaded("postmortem_records");
        // The post-mortem's id is kept to show that the edit below keeps it.
        String id = db.getPMRecords(null, null).get(0).getIdd();

        onRow(mortality, 1, "BAHATI", R.id.edit);
        add = open(mortality, AddActivity.class);
        // In edit mode the cow cannot be changed; only the details are editable.
        assertFalse(form(add).findViewById(R.id.name).isEnabled());
        assertEquals("Hypocalcaemia", text(form(add), R.id.results));
        set(form(add), R.id.results, "Bloat");
        click(form(add), R.id.add);
        back(add, mortality);
        uploaded("postmortem_records");
        // There is still one local record and the server has only the new result, so the edit
        // replaced the entry rather than adding one.
        assertEquals(1, db.getPMRecords(null, null).size());
        assertTrue(download("android_cow_health").contains("{\"results\":\"Bloat\",\"date\":\"2024-03-06\""));
        assertFalse(download("android_cow_health").contains("Hypocalcaemia"));
        assertEquals(id, db.getPMRecords(null, null).get(0).getIdd());

        String deathId = db.getDeaths().get(0).getId();
        onRow(mortality, 0, "BAHATI", R.id.edit);
        add = open(mortality, AddActivity.class);
        assertEquals("Milk fever", text(form(add), R.id.cause));
        set(form(add), R.id.cause, "Anthrax");
        click(form(add), R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, mortality);
        uploaded("death_records");
        assertEquals(deathId, db.getDeaths().get(0).getId());
        assertTrue(download("android_cow_health").contains("\"cause\":\"Anthrax\""));
        assertFalse(download("android_cow_health").contains("Milk fever"));

        // Emptying both local tables and refreshing each tab forces a download. The restored rows
        // show the edited cause, the name, and a post-mortem whose death_id matches the restored
        // death's id.
        db.clear("death_records");
        db.clear("postmortem_records");
        refresh(mortality, 0);
        refresh(mortality, 1);
        waitFor(() -> db.getDeaths().size() == 1 && db.getPMRecords(null, null).size() == 1);
        assertEquals("Anthrax", db.getDeaths().get(0).getCause());
        assertEquals("BAHATI", db.getDeaths().get(0).getName());
        assertEquals(db.getDeaths().get(0).getId(), db.getPMRecords(null, null).get(0).getDeath_id());

        // Deletes the post-mortem on tab 1 before the death on tab 0. Afterwards both local tables
        // are empty and the server's deaths and post-mortem arrays are empty.
        for (int t = 1; t >= 0; t--) {
            onRow(mortality, t, "BAHATI", R.id.delete);
            confirm();
            settle();
        }
        assertEquals(0, db.getDeaths().size() + db.getPMRecords(null, null).size());
        assertTrue(download("android_cow_health").contains("\"deaths\":[]"));
        assertTrue(download("android_cow_health").contains("\"postmortem_data\":[]"));
    }
}
