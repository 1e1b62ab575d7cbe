package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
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
    private MortalityActivity mortality;
    private DbHandler db;

    /** Records the death of a registered cow (Bahati, B01) on 5 March 2024 and waits for its upload. */
    private void death() {
        addCow("Bahati", "B01", "MILKER");
        mortality = home("Mortality", MortalityActivity.class);
        db = new DbHandler(mortality);
        tab(mortality, 0);
        AddActivity add = add(mortality);
        View form = form(add);
        pickCow(add, form.findViewById(R.id.name), "BAHATI");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 5);
        set(form, R.id.cause, "Milk fever");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, mortality);
        uploaded("death_records");
    }

    @Test
    public void deathIsRecorded() {
        death();
        waitFor(() -> visible(page(mortality, 0)).contains("BAHATI"));
        assertNull(db.getCowByName("BAHATI"));
        assertTrue(download("android_cow_health").contains("\"cause\":\"Milk fever\",\"cow_id\":\"" + new DbHandler(dash).getDeaths().get(0).getCode() + "\",\"code\":\"B01\""));
    }

    @Test
    public void postMortemIsRecorded() {
        death();
        tab(mortality, 1);
        AddActivity add = add(mortality);
        View form = form(add);
        suggest(form.findViewById(R.id.name), "BAH");
        pickDate(add, form.findViewById(R.id.date), 2024, 2, 6);
        set(form, R.id.results, "Hypocalcaemia");
        set(form, R.id.vet, "Dr Otieno");
        set(form, R.id.cost, "1500");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back(add, mortality);
        waitFor(() -> visible(page(mortality, 1)).contains("BAHATI"));
        uploaded("postmortem_records");
        assertTrue(download("android_cow_health").contains("{\"results\":\"Hypocalcaemia\",\"date\":\"2024-03-06\",\"cost\":\"1500\",\"vet\":\"Dr Otieno\",\"death_id\":\"" + db.getDeaths().get(0).getId()));
    }
}
