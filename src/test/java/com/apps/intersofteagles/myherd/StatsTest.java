/*
 * Checks the statistics shown after signing in to a farm whose records are seeded straight on the
 * server: the Stats tab's KPIs, this month's Home charts, the Accounts tabs for this month and the
 * last, and a Home advert placed in Firebase. Dates are built from today, so the expected figures
 * hold on any run, and the charts test allows for the first of the month. Before charts or
 * accounts are read, visit opens each module and waits until the local database holds its
 * downloaded records. The private helpers read values back from the screens by their titles.
 */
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
import com.apps.intersofteagles.myherd.DB.DbHandler;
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
        // Each row holds code, name, category, age in months and lactations; dob is today minus
        // that age.
        String[][] cows = {{"K1", "Daisy", "MILKER", "50", "2"}, {"K2", "Bella", "MILKER", "72", "4"}, {"K3", "Nuru", "DRY", "96", "5"},
                {"K4", "Tiny", "CALF", "2", "0"}, {"K5", "Simba", "BULL", "36", "0"}, {"K6", "Zawadi", "HEIFER", "20", "0"},
                {"K7", "Baraka", "CALF", "1", "0"}};
        for (String[] c : cows)
            record(farmer, "cow_records?code=" + c[0] + "&name=" + c[1] + "&category=" + c[2] + "&dob=" + today.minusMonths(Long.parseLong(c[3]))
                    + "&lactations=" + c[4]);
        // The calf K7 dies today, leaving six of the seven cows.
        record(farmer, "deaths?cow_id=K7&cause=Pneumonia&date=" + today);
        // Yesterday's milk is K1 10 + 8 = 18 and K2 6 + 5 = 11, 29 L in all.
        record(farmer, "milk_entry?cow_id=K1&m1=10&m2=8&m3=0&date=" + today.minusDays(1));
        record(farmer, "milk_entry?cow_id=K2&m1=6&m2=5&m3=0&date=" + today.minusDays(1));
        record(farmer, "milk_entry?cow_id=K1&m1=12&m2=0&m3=0&date=" + today.minusDays(2));
        record(farmer, "treatments?cow_id=K2&diagnosis=Mastitis&treatment=Antibiotics&cost=1500&date=" + today);
        String ai = null;
        // K2 is served four times, 300, 279, 258 and 237 days ago; ai keeps the id of the last
        // service.
        for (int i = 0; i < 4; i++) ai = record(farmer, "breeding?cow_id=K2&bullcode=B1&cost=1000&service_date=" + today.minusDays(300 - 21 * i));
        // Only K2's fourth service is confirmed, so she counts as pregnant past the 3rd
        // insemination.
        record(farmer, "pregnancy_diagnosis?result=Positive&insemination_id=" + ai + "&date=" + today.minusDays(180));
        String heifer = record(farmer, "breeding?cow_id=K6&bullcode=B1&cost=1000&service_date=" + today.minusDays(30));
        // The heifer K6 has one service and a negative diagnosis.
        record(farmer, "pregnancy_diagnosis?result=Negative&insemination_id=" + heifer + "&date=" + today.minusDays(5));

        Activity dashBoard = signIn(phone);
        click(dashBoard.getWindow().getDecorView(), R.id.navigation_stats);
        View kpis = shown(dashBoard, R.id.frame_container, KPIsFragment.class).requireView();
        waitFor(() -> find(kpis, "Mature Deaths") != null);
        // Herd 6 of 7 after the death; females 5 without the bull; milkers 2 of 6 = 33.3%;
        // lactating 2 milkers + 1 dry; Nuru at 96 months is 8 years; best Daisy 10 + 8 + 12 = 30
        // L, lowest Bella 11 L; inseminations 4 + 1 = 5; conception 1 positive of 2 diagnoses =
        // 50%; mortality 1 of 7 = 14.3%.
        String[][] expected = {{"Total Herd", "6"}, {"Females", "5"}, {"Milkers", "2"}, {"% Milkers (over total herd)", "33.3"},
                {"Lactating (Milkers + Dry)", "3"}, {"Calves (0-3 months)", "1"}, {"< 1 Year", "1"}, {"8 Years", "1"},
                {"Highest Lactation achieved", "5"}, {"4th Calving ", "1"},
                {"Highest Day ", today.minusDays(1) + " (29 L)"}, {"Best Cow", "Daisy (30 L)"}, {"Lowest Cow", "Bella (11 L)"},
                {"Total Treatments (Current month)", "1(1500)"}, {"Most Treated Cow", "Bella"},
                {"Total inseminations ", "5"}, {"Confirmed pregnant (PD+)", "1"}, {"Conception rate (%)", "50"},
                {"Cows Preg. at 3rd insemination", "0"}, {"Cows Preg. past 3rd insemination", "1"},
                {"No. of Inseminated Heifers", "1"}, {"Heifers Confirmed Neg. (PD-)", "1"},
                {"Deaths", "1"}, {"Mortality (%)", "14.3"}, {"Calf Deaths", "1"}};
        // Each title is the assertion message, so a failure names the statistic.
        for (String[] e : expected) assertEquals(e[0], e[1], value(kpis, e[0]));

        // Tapping a statistic opens a dialog of the cows behind it; Tiny is the only living cow
        // under a year.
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
        // The advert is stored under the key getAdsDate gives; the finally block removes every
        // advert again, whether or not the test passed.
        adverts.child(new MDate().getAdsDate()).setValue(ad);
        try {
            Activity dashBoard = signUp(newPhone(), "pw1234");
            HomeFragment home = reopenHome(dashBoard);
            // The advert fragment replaces the charts in Home's container only after Firebase
            // delivers it, so the test waits for it.
            waitFor(() -> home.getChildFragmentManager().findFragmentById(R.id.container) instanceof AdsFragment);
            View shown = home.getChildFragmentManager().findFragmentById(R.id.container).requireView();
            idle();
            assertTrue(texts(shown).containsAll(Arrays.asList("Dairy Meal 10% off", "This week only", "At every Limuru Agrovet branch")));

            onScreen(shown).performClick();
            Intent open = shadowOf(dashBoard).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("https://www.example.com/offer", open.getDataString());
            // A one-element array holds the listener's result, because the anonymous class cannot
            // assign a local variable.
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
            // The click records exactly one impression under the advertiser's client key, and its
            // value is the user id.
            assertEquals(java.util.Collections.singletonList(MainActivity.USER_ID), new java.util.ArrayList<>(((java.util.Map<?, ?>) seen[0]).values()));

            click(shown, R.id.dismiss);
            // Dismissing brings the charts back at once, and after Home is rebuilt the advert
            // stays gone.
            assertTrue(home.getChildFragmentManager().findFragmentById(R.id.container) instanceof HomeCharts);
            HomeFragment again = reopenHome(dashBoard);
            assertTrue(again.getChildFragmentManager().findFragmentById(R.id.container) instanceof HomeCharts);
        } finally {
            adverts.removeValue();
        }
    }

    @Test
    public void homeChartsPlotThisMonthsMilkSalesAndExpenses() throws Exception {
        // first is the 1st of this month and lastMonth the day before it, so rows dated lastMonth
        // must not be plotted.
        LocalDate today = LocalDate.now(), first = today.withDayOfMonth(1), lastMonth = first.minusDays(1);
        String phone = newPhone(), farmer = newFarmer(phone);
        record(farmer, "cow_records?code=K1&name=Daisy&category=MILKER");
        record(farmer, "cow_records?code=K2&name=Bella&category=MILKER");
        // record returns the client's id, which the sales rows below refer to.
        String client = record(farmer, "clients?name=Mama%20Njeri&contact=0700111222&location=Limuru&unit_price=50&type=Client");
        String[][] milk = {{"K1", "10", "8", first.toString()}, {"K2", "6", "5", today.toString()}, {"K1", "20", "0", lastMonth.toString()}};
        for (String[] m : milk) record(farmer, "milk_entry?cow_id=" + m[0] + "&m1=" + m[1] + "&m2=" + m[2] + "&m3=0&date=" + m[3]);
        String[][] sales = {{"10", first.toString()}, {"4", today.toString()}, {"7", lastMonth.toString()}};
        for (String[] m : sales) record(farmer, "daily_milk_sales?client_id=" + client + "&quantity=" + m[0] + "&period=AM&date=" + m[1]);
        String[][] expenses = {{"1500", first.toString()}, {"800", today.toString()}, {"999", lastMonth.toString()}};
        for (String[] m : expenses) record(farmer, "expenses?item=Vet&category=Health&cost=" + m[0] + "&date=" + m[1]);

        Activity dashBoard = signIn(phone);
        DbHandler db = new DbHandler(dashBoard);
        // Each module is visited until the local database holds all three rows of its kind, last
        // month's included.
        visit(dashBoard, R.id.milking, () -> db.getMilkrecords("ALL", null).size() == 3);
        visit(dashBoard, R.id.sales, () -> db.getMilk_sales("ALL", null, 0, true).size() == 3);
        visit(dashBoard, "Expenses", () -> db.getExpenses("ALL", null, 0).size() == 3);
        View charts = reopenHome(dashBoard).getChildFragmentManager().findFragmentById(R.id.container).requireView();
        String month = com.apps.intersofteagles.myherd.Commoners.C.months[today.getMonthValue() - 1];
        // On the 1st, first and today are the same day, so their values form a single point.
        boolean oneDay = first.equals(today);
        // Milk is K1 10 + 8 = 18 on the 1st and K2 6 + 5 = 11 today, or 29 as one point; last
        // month's 20 L is left out.
        assertEquals(Arrays.asList("Milk production (" + month + ")", oneDay ? "29.0" : "18.0 11.0"), plotted(charts));
        select(charts, R.id.chartType, "Milk sales");
        // Sales are 10 L and 4 L at 50 each, giving 500 and 200 (700 together); expenses are 1500
        // and 800 (2300).
        assertEquals(Arrays.asList("Milk sales (" + month + ")", oneDay ? "700.0" : "500.0 200.0"), plotted(charts));
        select(charts, R.id.chartType, "Expenses");
        assertEquals(Arrays.asList("Expenses (" + month + ")", oneDay ? "2300.0" : "1500.0 800.0"), plotted(charts));
    }

    @Test
    public void accountsShowTheMonthsIncomeExpensesAndProfit() throws Exception {
        LocalDate today = LocalDate.now(), first = today.withDayOfMonth(1), lastMonth = first.minusDays(1);
        String phone = newPhone(), farmer = newFarmer(phone);
        String client = record(farmer, "clients?name=Mama%20Njeri&contact=0700111222&location=Limuru&unit_price=50&type=Client");
        // This month's sale is 10 L × 50 = 500; last month's is 3 × 50 = 150.
        record(farmer, "daily_milk_sales?client_id=" + client + "&quantity=10&period=AM&date=" + first);
        record(farmer, "daily_milk_sales?client_id=" + client + "&quantity=3&period=AM&date=" + lastMonth);
        record(farmer, "income?item=Manure&cost=300&date=" + today);
        record(farmer, "income?item=Manure&cost=200&date=" + first);
        record(farmer, "income?item=Milk%20bonus&cost=100&date=" + lastMonth);
        record(farmer, "expenses?item=Vet&category=Health&cost=1500&date=" + today);
        record(farmer, "expenses?item=Diesel&category=Transport&cost=999&date=" + lastMonth);
        record(farmer, "farmersFeedsInventoryData?item=Dairy%20Meal&stock=100&unit=kg&unit_price=45&reorder=10&item_id=F-DM3&category=Feeds");
        // This 450 is the feeding cost that Accounts shows for this month.
        record(farmer, "farmersDailyFeedingData?item_id=F-DM3&group=MILKER&no_of_cows=2&quantity_per_head=5&total_quantity=10&cost=450&date=" + today);

        Activity dashBoard = signIn(phone);
        DbHandler db = new DbHandler(dashBoard);
        visit(dashBoard, R.id.sales, () -> db.getMilk_sales("ALL", null, 0, true).size() == 2);
        visit(dashBoard, "Other Income", () -> db.getOtherIncoms("ALL", null).size() == 3);
        visit(dashBoard, "Expenses", () -> db.getExpenses("ALL", null, 0).size() == 2);
        View home = shown(dashBoard, R.id.frame_container, HomeFragment.class).requireView();
        // The Dairy Feeding tab is shown so that the feeding record is downloaded before Accounts
        // opens.
        Activity feeding = next(press(dashBoard, home, R.id.feeding));
        tab(feeding, R.id.tablayout, R.id.viewpager, "Dairy Feeding");
        waitFor(() -> db.getConsumption(null, null).size() == 1);
        feeding.finish();

        clickText(home.findViewById(R.id.modulesRecycler), "Accounts");
        Activity accounts = next(dashBoard);
        // Income is 500 milk + 500 other (300 + 200 manure), 50% each; expenses are 450 feeding +
        // 1500 others = 1950, so 23.08% and 76.92%; profit is 1000 − 1950 = −950.
        String[][] thisMonth = {{"Income", "Milk sales 500 Ksh 50% Cow sales 0 Ksh 0% Other income 500 Ksh 50% Manure 500 Ksh"},
                {"Expenses", "Feeding 450 Ksh 23.08% Health 0 Ksh 0% Breeding 0 Ksh 0% Salaries 0 Ksh 0% Others 1,500 Ksh 76.92% Health 1,500 Ksh"},
                {"Profit", "Income 1,000 Ksh Expenses 1,950 Ksh -950 Ksh"}};
        for (String[] t : thisMonth) assertEquals(t[0], t[1], shownOn(accounts, t[0]));

        tab(accounts, R.id.tabLayout, R.id.viewPagerAccounts, "Income");
        // The month dialog's item index is the month number minus 1, so when last month is
        // December the index is 11.
        shadowOf(accounts).clickMenuItem(R.id.month);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, lastMonth.getMonthValue() - 1, lastMonth.getMonthValue() - 1);
        idle();
        // Last month, 3 L × 50 = 150 of milk plus a 100 bonus make 250, split 60% and 40%; the 999
        // of diesel is all of expenses, and 250 − 999 = −749.
        String[][] before = {{"Income", "Milk sales 150 Ksh 60% Cow sales 0 Ksh 0% Other income 100 Ksh 40% Milk bonus 100 Ksh"},
                {"Expenses", "Feeding 0 Ksh 0% Health 0 Ksh 0% Breeding 0 Ksh 0% Salaries 0 Ksh 0% Others 999 Ksh 100% Transport 999 Ksh"},
                {"Profit", "Income 250 Ksh Expenses 999 Ksh -749 Ksh"}};
        for (String[] t : before) assertEquals(t[0], t[1], shownOn(accounts, t[0]));
    }

    /** The figures on an Accounts tab (opened by its title), in screen order. */
    private String shownOn(Activity accounts, String title) {
        tab(accounts, R.id.tabLayout, R.id.viewPagerAccounts, title);
        androidx.viewpager.widget.ViewPager pager = accounts.findViewById(R.id.viewPagerAccounts);
        View page = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).requireView();
        java.util.List<String> figures = new java.util.ArrayList<>();
        // Keeps amounts such as "1,500 Ksh", "-950 Ksh" and "76.92%" and capitalised labels such
        // as "Milk sales", and drops the tab's own title.
        for (String text : texts(page)) if (text.matches("-?[\\d,.]+( Ksh|%)|[A-Z][a-z]+( [a-z]+)?") && !text.equals(title)) figures.add(text);
        return String.join(" ", figures);
    }

    /** Opens a module from Home (a button's id or a tile's title) and leaves it once the app holds what it downloaded. */
    private void visit(Activity dashBoard, Object target, java.util.function.BooleanSupplier downloaded) {
        View home = shown(dashBoard, R.id.frame_container, HomeFragment.class).requireView();
        if (target instanceof Integer) click(home, (Integer) target);
        else clickText(home.findViewById(R.id.modulesRecycler), (String) target);
        Activity module = next(dashBoard);
        // The supplied check is polled until true; the module is then finished and the looper
        // idled, so Home is back on top for the next visit.
        waitFor(downloaded);
        module.finish();
        idle();
    }

    /** The Home chart's title and its values, oldest first; each labelled with its day. */
    private static java.util.List<String> plotted(View charts) {
        com.github.mikephil.charting.charts.LineChart chart = charts.findViewById(R.id.chart);
        com.github.mikephil.charting.data.DataSet<?> set = chart.getData().getDataSets().get(0);
        StringBuilder values = new StringBuilder();
        for (com.github.mikephil.charting.data.Entry e : set.getEntries()) {
            // Values are joined with single spaces, in entry order.
            values.append(values.length() == 0 ? "" : " ").append(e.getY());
            // x 0 must be labelled as the 1st of the month and any other x as today, so only those
            // two days carry points.
            assertEquals(DbHandler.getLabel(LocalDate.now().withDayOfMonth(1).plusDays(e.getX() == 0 ? 0 : LocalDate.now().getDayOfMonth() - 1).toString()),
                    chart.getXAxis().getValueFormatter().getFormattedValue(e.getX(), chart.getXAxis()));
        }
        return Arrays.asList(set.getLabel(), values.toString());
    }

    /** Goes to another tab and back to Home; answers the Home built anew. */
    private HomeFragment reopenHome(Activity dashBoard) {
        // Switching to Stats and back makes Home build a new fragment, which shown then returns.
        click(dashBoard.getWindow().getDecorView(), R.id.navigation_stats);
        click(dashBoard.getWindow().getDecorView(), R.id.navigation_home);
        return shown(dashBoard, R.id.frame_container, HomeFragment.class);
    }

    /** The value shown beside a statistic's title. */
    private static String value(View screen, String title) {
        View row = find(screen, title);
        while (row != null && ((View) row.getParent()).getId() != R.id.items) row = (View) row.getParent();
        // A title that is not on screen leaves row null, and the title becomes the failure
        // message.
        assertTrue(title, row != null);
        return ((TextView) row.findViewById(R.id.value)).getText().toString();
    }
}
