package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.Fragment.KPIsFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.AdsFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.HomeCharts;
import com.apps.intersofteagles.myherd.Fragment.v2.HomeFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.Arrays;

/** Statistics from the start: the Stats tab (KPIs), the Home charts, Accounts; and the Home advert. */
public class StatsTest extends FarmTest {

    @Test
    public void statsTabShowsKpisComputedFromTheFarmRecords() throws Exception {
        String phone = newPhone(), farmer = newFarmer(phone);
        LocalDate today = LocalDate.now();
        String[][] cows = {{"K1", "Daisy", "MILKER", "50", "2"}, {"K2", "Bella", "MILKER", "72", "4"}, {"K3", "Nuru", "DRY", "96", "5"},
                {"K4", "Tiny", "CALF", "2", "0"}, {"K5", "Simba", "BULL", "36", "0"}, {"K6", "Zawadi", "HEIFER", "20", "0"},
                {"K7", "Baraka", "CALF", "1", "0"}};
        for (String[] c : cows)
            record(farmer, "cow_records?code=" + c[0] + "&name=" + c[1] + "&category=" + c[2] + "&dob=" + today.minusMonths(Long.parseLong(c[3]))
                    + "&lactations=" + c[4]);
        record(farmer, "deaths?cow_id=K7&cause=Pneumonia&date=" + today);
        record(farmer, "milk_entry?cow_id=K1&m1=10&m2=8&m3=0&date=" + today.minusDays(1));
        record(farmer, "milk_entry?cow_id=K2&m1=6&m2=5&m3=0&date=" + today.minusDays(1));
        record(farmer, "milk_entry?cow_id=K1&m1=12&m2=0&m3=0&date=" + today.minusDays(2));
        record(farmer, "treatments?cow_id=K2&diagnosis=Mastitis&treatment=Antibiotics&cost=1500&date=" + today);
        String ai = null;
        for (int i = 0; i < 4; i++) ai = record(farmer, "breeding?cow_id=K2&bullcode=B1&cost=1000&service_date=" + today.minusDays(300 - 21 * i));
        record(farmer, "pregnancy_diagnosis?result=Positive&insemination_id=" + ai + "&date=" + today.minusDays(180));
        String heifer = record(farmer, "breeding?cow_id=K6&bullcode=B1&cost=1000&service_date=" + today.minusDays(30));
        record(farmer, "pregnancy_diagnosis?result=Negative&insemination_id=" + heifer + "&date=" + today.minusDays(5));

        Activity dashBoard = signIn(phone);
        click(dashBoard.getWindow().getDecorView(), R.id.navigation_stats);
        View kpis = shown(dashBoard, R.id.frame_container, KPIsFragment.class).requireView();
        waitFor(() -> find(kpis, "Mature Deaths") != null);
        String[][] expected = {{"Total Herd", "6"}, {"Females", "5"}, {"Milkers", "2"}, {"% Milkers (over total herd)", "33.3"},
                {"Lactating (Milkers + Dry)", "3"}, {"Calves (0-3 months)", "1"}, {"< 1 Year", "1"}, {"8 Years", "1"},
                {"Highest Lactation achieved", "5"}, {"4th Calving ", "1"},
                {"Highest Day ", today.minusDays(1) + " (29 L)"}, {"Best Cow", "Daisy (30 L)"}, {"Lowest Cow", "Bella (11 L)"},
                {"Total Treatments (Current month)", "1(1500)"}, {"Most Treated Cow", "Bella"},
                {"Total inseminations ", "5"}, {"Confirmed pregnant (PD+)", "1"}, {"Conception rate (%)", "50"},
                {"Cows Preg. at 3rd insemination", "0"}, {"Cows Preg. past 3rd insemination", "1"},
                {"No. of Inseminated Heifers", "1"}, {"Heifers Confirmed Neg. (PD-)", "1"},
                {"Deaths", "1"}, {"Mortality (%)", "14.3"}, {"Calf Deaths", "1"}};
        for (String[] e : expected) assertEquals(e[0], e[1], value(kpis, e[0]));

        clickText(kpis, "< 1 Year");
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).containsAll(Arrays.asList("< 1 Year", "Tiny")));
    }

    @Test
    public void homeAdvertIsSeenOpenedAndDismissed() throws Exception {
        java.util.Map<String, Object> ad = new java.util.HashMap<>();
        ad.put("title", "Dairy Meal 10% off");
        ad.put("subtitle", "This week only");
        ad.put("desc", "At every Limuru Agrovet branch");
        ad.put("link", "www.example.com/offer");
        ad.put("client", "limuru-agrovet");
        ad.put("layout", "LONG");
        DatabaseReference adverts = FirebaseDatabase.getInstance().getReference().child("adverts");
        adverts.child(new MDate().getAdsDate()).setValue(ad);
        try {
            Activity dashBoard = signUp(newPhone(), "pw1234");
            HomeFragment home = reopenHome(dashBoard);
            waitFor(() -> home.getChildFragmentManager().findFragmentById(R.id.container) instanceof AdsFragment);
            View shown = home.getChildFragmentManager().findFragmentById(R.id.container).requireView();
            idle();
            assertTrue(texts(shown).containsAll(Arrays.asList("Dairy Meal 10% off", "This week only", "At every Limuru Agrovet branch")));

            shown.performClick();
            Intent open = shadowOf(dashBoard).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("https://www.example.com/offer", open.getDataString());
            Object[] seen = new Object[1];
            FirebaseDatabase.getInstance().getReference().child("impressions").child("limuru-agrovet")
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            seen[0] = snapshot.getValue();
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
            waitFor(() -> seen[0] != null);
            assertEquals(java.util.Collections.singletonList(MainActivity.USER_ID), new java.util.ArrayList<>(((java.util.Map<?, ?>) seen[0]).values()));

            click(shown, R.id.dismiss);
            assertTrue(home.getChildFragmentManager().findFragmentById(R.id.container) instanceof HomeCharts);
            HomeFragment again = reopenHome(dashBoard);
            assertTrue(again.getChildFragmentManager().findFragmentById(R.id.container) instanceof HomeCharts);
        } finally {
            adverts.removeValue();
        }
    }

    /** Goes to another tab and back to Home; answers the Home built anew. */
    private HomeFragment reopenHome(Activity dashBoard) {
        click(dashBoard.getWindow().getDecorView(), R.id.navigation_stats);
        click(dashBoard.getWindow().getDecorView(), R.id.navigation_home);
        return shown(dashBoard, R.id.frame_container, HomeFragment.class);
    }

    /** The value shown beside a statistic's title. */
    private static String value(View screen, String title) {
        View row = find(screen, title);
        while (row != null && ((View) row.getParent()).getId() != R.id.items) row = (View) row.getParent();
        assertTrue(title, row != null);
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }
}
