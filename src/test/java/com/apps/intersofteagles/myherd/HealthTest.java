/*
 * Exercises the four health record kinds (treatment, vaccination, deworming and disease) through
 * the Health pages reached from the Home screen. Pages 0 to 3 hold them in that order, as the page
 * calls here use them. Each round trip follows the same path: fill a form, which saves the record
 * locally; go back to the host, after which the record's status turns "sent"; check the server
 * copy with download; then clear the local table and refresh the page to prove the row comes back
 * from the server. Rows seeded on the server beforehand arrive when their page loads. healthScreen
 * is the shared entry point.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Dialogs.DiseaseDetail;
import com.apps.intersofteagles.myherd.Dialogs.TreatDetail;
import com.apps.intersofteagles.myherd.POJOs.Treatment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;

/** Health jobs from the Home screen, against the backend replacement. */
public class HealthTest extends RecordsTestBase {

    @Test
    public void treatmentWithAPickedDiseaseUploadsAndComesBack() throws Exception {
        // Each seed call creates a server row from a query string and returns its id.
        seed("cow_records", "code=H01&name=Daisy&category=MILKER");
        seed("farmerDiseaseSuggestion", "name=Mastitis&symptoms=Swollen udder, clots in milk&treatment=Antibiotics");
        ActivityController<?> host = healthScreen();
        DbHandler db = new DbHandler(host.get());
        // Opening page 3 downloads the seeded disease into the local database. The wait makes sure
        // the disease picker will have a row before the test returns to the treatment page.
        page(host, 3);
        waitFor(() -> !db.getDiseases().isEmpty());
        page(host, 0);

        Activity add = openForm(host);
        View form = root(add);
        pickCow(add, form, R.id.name, "Daisy");
        click(form, R.id.disease);
        // Peeks at the picker request without consuming it, so the picker's result can later be
        // delivered against that same intent.
        Intent request = shadowOf(add).peekNextStartedActivityForResult().intent;
        Activity picker = launch(add).get();
        RecyclerView list = picker.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 1);
        // A long press shows the DiseaseDetail dialog, tagged with the disease name, instead of
        // choosing the disease.
        list.getChildAt(0).findViewById(R.id.layout).performLongClick();
        idle();
        DiseaseDetail detail = (DiseaseDetail) ((FragmentActivity) picker).getSupportFragmentManager()
                .findFragmentByTag("Mastitis");
        List<String> shown = texts(detail.getDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("clots in milk") && shown.contains("Antibiotics"));
        detail.dismiss();
        // A plain tap chooses the disease. The picker's result code and intent are then handed to
        // the form by hand, since the two activities are driven separately here.
        onScreen(list.getChildAt(0).findViewById(R.id.layout)).performClick();
        shadowOf(add).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Mastitis", text(form, R.id.disease));
        pickDate(add, R.id.date, LocalDate.now());
        set(form, R.id.diagnosis, "Clinical mastitis");
        set(form, R.id.treatment, "Intramammary tubes");
        set(form, R.id.vet, "Dr Wambui");
        set(form, R.id.drug_cost, "1500");
        set(form, R.id.vet_cost, "500");
        click(form, R.id.add);
        // The stored cost is drug cost plus vet cost: 1500 + 500 = 2000.
        assertEquals(2000.0, db.getTreatments("ALL", null).get(0).getCost(), 0);

        // Back on the host the record is sent, and its status then reads "sent".
        back(host, add);
        waitFor(() -> "sent".equals(db.getTreatments("ALL", null).get(0).getStatus()));
        String stored = download("android_cow_health");
        assertTrue(stored, stored.contains("\"diagnosis\":\"Clinical mastitis\"") && stored.contains("\"disease\":\"Mastitis\""));
        // With the local table empty, the refresh of page 0 can only fill it from the server, and
        // the cow's name must come back with the row.
        db.clear("treatment_records");
        refresh(host, 0);
        waitFor(() -> db.getTreatments("ALL", null).size() == 1);
        assertEquals("Daisy", db.getTreatments("ALL", null).get(0).getName());
    }

    @Test
    public void vaccinationOfSeveralCowsUploadsAndComesBack() throws Exception {
        seed("cow_records", "code=H02&name=Bella&category=MILKER");
        seed("cow_records", "code=H03&name=Tumaini&category=CALF");
        ActivityController<?> host = healthScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 1);
        Activity add = openForm(host);
        View form = root(add);
        // Several cows can be picked, and the field joins their names with " and ".
        pickCows(add, form, R.id.name, "Bella", "Tumaini");
        assertEquals("Bella and Tumaini", text(form, R.id.name));
        set(form, R.id.vaccine, "Lumpy skin");
        set(form, R.id.cost, "300");
        pickDate(add, R.id.date, LocalDate.of(2024, 5, 1));
        // The next-vaccination date is ninety days after the picked date, shown as day/month/year
        // without zero padding.
        assertEquals("30/7/2024", text(form, R.id.date2));
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());
        // One vaccination row is stored per picked cow, so two here.
        assertEquals(2, db.getVaccinations("ALL", null).size());

        back(host, add);
        waitFor(() -> db.getVaccinations("ALL", null).stream().allMatch(v -> "sent".equals(v.getStatus())));
        String stored = download("android_cow_health");
        // Each server row carries its cow's code, and the next date is stored as year-month-day.
        assertTrue(stored, stored.contains("\"name\":\"Tumaini\",\"code\":\"H03\"") && stored.contains("\"next_vaccine\":\"2024-07-30\""));
        db.clear("vaccination_records");
        refresh(host, 1);
        // Both rows must come back from the server.
        waitFor(() -> db.getVaccinations("ALL", null).size() == 2);
    }

    @Test
    public void dewormingUploadsAndComesBack() throws Exception {
        seed("cow_records", "code=H04&name=Neema&category=CALF");
        ActivityController<?> host = healthScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 2);
        Activity add = openForm(host);
        View form = root(add);
        pickCows(add, form, R.id.name, "Neema");
        set(form, R.id.dewormer, "Albendazole");
        set(form, R.id.cost, "120");
        pickDate(add, R.id.date, LocalDate.of(2024, 5, 1));
        // For deworming the next date is thirty days after the picked one.
        assertEquals("31/5/2024", text(form, R.id.date2));
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        back(host, add);
        waitFor(() -> "sent".equals(db.getDeworms("ALL", null).get(0).getStatus()));
        assertTrue(download("android_cow_health").contains("\"dewormer\":\"Albendazole\""));
        // a treatment of the same cow, recorded but not uploaded yet
        db.addTreatment(new Treatment(db.getDeworms("ALL", null).get(0).getName(), "Dr Wambui", 300, "Ivermectin", "Ticks",
                "2/5/2024", "unsent", "none", null, null, 200, 100));
        // The unsent treatment added above lets this refresh be checked for side effects:
        // downloading deworms must leave another table's unsent row alone.
        db.clear("deworming_records");
        refresh(host, 2);
        waitFor(() -> db.getDeworms("ALL", null).size() == 1);
        // Waits for the spinner to stop, so the whole refresh has finished before the treatment is
        // checked.
        waitFor(() -> !((SwipeRefreshLayout) currentPage(host).findViewById(R.id.refresh)).isRefreshing());
        // The downloaded next date comes back as year-month-day, unlike the form's display.
        assertEquals("2024-05-31", db.getDeworms("ALL", null).get(0).getDate2());
        assertEquals("unsent", db.getTreatments("ALL", null).get(0).getStatus());
    }

    @Test
    public void diseaseUploadsAndComesBack() throws Exception {
        ActivityController<?> host = healthScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 3);
        Activity add = openForm(host);
        View form = root(add);
        set(form, R.id.diseasename, "East Coast Fever");
        set(form, R.id.comments, "Tick borne");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        back(host, add);
        // Diseases upload like the other records, with the disease name stored under "name".
        waitFor(() -> "sent".equals(db.getDiseases().get(0).getStatus()));
        assertTrue(download("android_cow_health").contains("\"name\":\"East Coast Fever\""));
        db.clear("disease_records");
        refresh(host, 3);
        waitFor(() -> db.getDiseases().size() == 1);
        assertEquals("Tick borne", db.getDiseases().get(0).getRemarks());

        // The edit only starts after the refresh has finished, so the row it opens is the
        // downloaded one.
        waitFor(() -> !((SwipeRefreshLayout) currentPage(host).findViewById(R.id.refresh)).isRefreshing());
        Activity edit = edit(host, "East Coast Fever");
        assertEquals("Tick borne", text(root(edit), R.id.comments));
        set(root(edit), R.id.comments, "Spread by brown ear ticks");
        click(root(edit), R.id.add);
        back(host, edit);
        waitFor(() -> "sent".equals(db.getDiseases().get(0).getStatus()));
        String stored = download("android_cow_health");
        // Saving the edit replaces the server row's remark rather than adding a second row, so the
        // old text is gone.
        assertTrue(stored, stored.contains("brown ear ticks") && !stored.contains("Tick borne"));
    }

    @Test
    public void deletingATreatmentRemovesItHereAndOnTheServer() throws Exception {
        String cow = seed("cow_records", "code=H05&name=Kito&category=MILKER");
        // A treatment dated three days back is seeded on the server for the cow's id. It arrives
        // with the first download when the screen opens.
        seed("treatments", "cow_id=" + cow + "&diagnosis=Foot rot&treatment=Footbath&vet=Dr M&cost=700&drug_cost=500&vet_cost=200&date="
                + LocalDate.now().minusDays(3));
        ActivityController<?> host = healthScreen();
        DbHandler db = new DbHandler(host.get());
        waitFor(() -> db.getTreatments("ALL", null).size() == 1);
        select(host, "Kito");
        click(root(host.get()), R.id.delete);
        confirm();
        // The local row goes at once on confirm. The server delete follows asynchronously, hence
        // the wait.
        assertTrue(db.getTreatments("ALL", null).isEmpty());
        waitFor(() -> !download("android_cow_health").contains("Foot rot"));
    }

    @Test
    public void editingAVaccinationSavesTheChangeAndUpdatesTheServerRow() throws Exception {
        String cow = seed("cow_records", "code=H06&name=Lulu&category=MILKER");
        seed("vaccination", "cow_id=" + cow + "&vaccine=Anthrax&cost=200&date1=2024-03-01&date2=2025-03-01");
        ActivityController<?> host = healthScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 1);
        waitFor(() -> db.getVaccinations("ALL", null).size() == 1);
        // Opens the form prefilled from the existing row.
        Activity edit = edit(host, "Lulu");
        View form = root(edit);
        assertEquals("Anthrax", text(form, R.id.vaccine));
        set(form, R.id.cost, "250");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        // Saving an edit updates the one row rather than inserting another, and the cost is kept
        // as a string.
        assertEquals(1, db.getVaccinations("ALL", null).size());
        assertEquals("250", db.getVaccinations("ALL", null).get(0).getCost());

        back(host, edit);
        waitFor(() -> "sent".equals(db.getVaccinations("ALL", null).get(0).getStatus()));
        String stored = download("android_cow_health");
        // The server row is updated in place, so no copy with the old cost remains.
        assertTrue(stored, stored.contains("\"cost\":\"250\"") && !stored.contains("\"cost\":\"200\""));
    }

    @Test
    public void tappingATreatmentShowsItsCostsAndDisease() throws Exception {
        String cow = seed("cow_records", "code=H07&name=Nyota&category=MILKER");
        // The disease id links the treatment to it. Page 3 is visited first, so the disease is
        // stored locally before the treatment is shown.
        String disease = seed("farmerDiseaseSuggestion", "name=Anaplasmosis&symptoms=Fever");
        seed("treatments", "cow_id=" + cow + "&diagnosis=Gall sickness&treatment=Oxytet&vet=Dr K&cost=900&drug_cost=600&vet_cost=300"
                + "&disease_id=" + disease + "&date=" + LocalDate.now().minusDays(1));
        ActivityController<?> host = healthScreen();
        DbHandler db = new DbHandler(host.get());
        page(host, 3);
        waitFor(() -> db.getDiseases().size() == 1);
        page(host, 0);
        waitFor(() -> db.getTreatments("ALL", null).size() == 1);
        RecyclerView list = currentPage(host).findViewById(R.id.recycler);
        waitFor(() -> texts(list).toString().contains("Nyota"));
        // Every row whose text contains the cow's name is tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).toString().contains("Nyota")) onScreen(list.getChildAt(i)).performClick();
        }
        idle();
        // A tap opens TreatDetail under the tag "treat". It shows the vet and drug costs
        // separately, the linked disease's name and the diagnosis.
        TreatDetail detail = (TreatDetail) ((FragmentActivity) host.get()).getSupportFragmentManager().findFragmentByTag("treat");
        List<String> shown = texts(detail.getDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Vet: Ksh 300.0,  Drugs: Ksh 600.0") && shown.contains("Anaplasmosis")
                && shown.contains("Gall sickness"));
    }

    /** Signs the farmer in and taps the Home "Health" tile. */
    private ActivityController<?> healthScreen() {
        Activity home = signIn();
        RecyclerView tiles = home.findViewById(R.id.modulesRecycler);
        // The module tiles fill in after sign-in, so they must exist and be counted before the
        // loop.
        waitFor(() -> tiles != null && tiles.getChildCount() > 0);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            if (text(tiles.getChildAt(i), R.id.text).equals("Health")) onScreen(tiles.getChildAt(i)).performClick();
        }
        // launch starts the activity that the tile tap requested and returns its controller.
        return launch(home);
    }
}
