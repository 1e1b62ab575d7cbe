/*
 * Drives the feeding and store screen end to end under Robolectric. Each test makes a farmer on
 * the backend, sometimes with stock or herd records uploaded as if from another device, then opens
 * FeedingActivity from the Home fragment through open(). Forms run in their own activities,
 * reached with next(press(...)); after a form closes, back(screen) resumes the feeding screen so
 * its pages reload. Checks then read local rows through DbHandler, the visible list pages and
 * backend downloads. Uploads finish later than the clicks, so backend checks first wait on
 * isUploaded flags or use waitForServer.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.v2.feeding.FeedingActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.AddDailyFeeding;
import com.apps.intersofteagles.myherd.Fragment.AddFeedingProgram;
import com.apps.intersofteagles.myherd.Fragment.Add_consump;
import com.apps.intersofteagles.myherd.Fragment.Add_order;
import com.apps.intersofteagles.myherd.Fragment.Add_stock;
import com.apps.intersofteagles.myherd.Fragment.FeedingProgramFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.HomeFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.feeding.ConsumptionFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.feeding.OrdersFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.feeding.StockFragment;
import com.apps.intersofteagles.myherd.POJOs.Consumption;
import com.apps.intersofteagles.myherd.POJOs.Stock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Feeding, stock, purchases, programmes and the farm store, from the Home screen. */
public class FeedingTest extends FarmTest {

    @Test
    public void addsStockItemPickedFromTheFeedsCatalog() throws Exception {
        // "Dairy Meal" becomes the catalog entry the name picker offers; its id F-DM is what the
        // new stock row must carry as item_id.
        publishFeed("F-DM", "Dairy Meal", "kg", "45", "Feeds", "crude_protein:'16%'");
        ActivityController<? extends Activity> screen = feeding(false);
        Activity feeding = screen.get();
        // The add form opens in a separate activity whose add_frame hosts Add_stock.
        Activity add = next(press(feeding, R.id.add));
        View form = shown(add, R.id.add_frame, Add_stock.class).requireView();
        // Tapping the name field starts a picker activity for a result.
        Activity picker = next(press(add, form, R.id.name));
        clickText(picker.getWindow().getDecorView(), "Dairy Meal");
        // Robolectric does not deliver results between activities by itself, so the picker's
        // result code and intent are handed back to the form, matched to the intent the form
        // started for a result.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Dairy Meal", ((TextView) form.findViewById(R.id.name)).getText().toString());
        onScreen((TextView) form.findViewById(R.id.qty)).setText("120");
        onScreen((TextView) form.findViewById(R.id.reorder)).setText("20");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        // The local row exists as soon as the toast shows, before any upload.
        Stock stock = new DbHandler(add).getSingleStock("Dairy Meal");
        assertNotNull(stock);
        assertEquals(120, Double.parseDouble(stock.getQty()), 0);
        assertEquals("F-DM", stock.getItem_id());
        add.finish();
        // The form is finished first so that resuming the feeding screen reloads its stock page.
        back(screen);
        // The backend is read only once the local row is marked uploaded; reading earlier would
        // race the upload.
        waitFor(() -> new DbHandler(feeding).getSingleStock("Dairy Meal").isUploaded());
        assertTrue(texts(page(feeding, StockFragment.class)).contains("120 kg"));
        // The catalog reply holds the stock as a string, here "120".
        assertTrue(download("android_dairy_feeds_catalog").contains("\"stock\":\"120\""));
    }

    @Test
    public void deactivatedStockIsHiddenUntilAskedForAndActivatedAgain() throws Exception {
        publishFeed("F-HAY", "Boma Hay", "bale", "300", "Feeds", "dry_matter:'88%'");
        Activity feeding = feeding(false).get();
        View stock = page(feeding, StockFragment.class);
        waitFor(() -> find(stock, "Boma Hay") != null);
        // On this screen R.id.retrieve deactivates the selected item and R.id.delete activates it
        // again, which is why both labels are checked first.
        View controls = feeding.findViewById(R.id.controls);
        assertTrue(texts(controls).toString(), texts(controls).containsAll(java.util.Arrays.asList("Activate", "Deactivate")));

        // A long press selects the row so that the controls act on it.
        longClickText(stock, "Boma Hay");
        click(controls, R.id.retrieve);
        // A deactivated item drops out of the stock list.
        waitFor(() -> find(stock, "Boma Hay") == null);
        waitFor(() -> new DbHandler(feeding).getSingleStock("Boma Hay").isUploaded());
        assertTrue(download("android_dairy_feeds_catalog").contains("\"active\":\"0\""));

        // Once deactivated items are listed, the row shows up again right away, without waiting.
        click(feeding.getWindow().getDecorView(), R.id.show_deactivated);
        assertTrue(find(stock, "Boma Hay") != null);
        longClickText(stock, "Boma Hay");
        click(controls, R.id.delete);
        // Waits until the row is both active again and uploaded, so the backend read below sees
        // the new state.
        waitFor(() -> new DbHandler(feeding).getSingleStock("Boma Hay").isActive()
                && new DbHandler(feeding).getSingleStock("Boma Hay").isUploaded());
        assertTrue(download("android_dairy_feeds_catalog").contains("\"active\":\"1\""));
    }

    @Test
    public void stockRowShowsItsFeedsConstituents() throws Exception {
        // Constituents are written as key:'value' pairs inside the catalog entry's JSON object.
        publishFeed("F-SIL", "Maize Silage", "kg", "8", "Feeds", "crude_protein:'8%',dry_matter:'30%'");
        Activity feeding = feeding(false).get();
        View stock = page(feeding, StockFragment.class);
        // A plain click on the row, unlike a long press, opens the constituents dialog.
        clickText(stock, "Maize Silage");
        // Waits until the dialog shows the last value, "30%", so that all the rows are drawn.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("30%"));
        List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Constituent keys are shown upper-cased ("crude_protein" as "CRUDE_PROTEIN"), with their
        // values as published.
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Feed Constituents", "CRUDE_PROTEIN", "8%", "DRY_MATTER")));
        // The dialog lists only the constituents, not the item's id or name.
        assertTrue(!shown.contains("F-SIL") && !shown.contains("Maize Silage"));
    }

    @Test
    public void purchaseAddsToStockAndBothReachTheBackend() throws Exception {
        // Stock of 5 kg at 120 is uploaded after sign-up; the screen must download it before it
        // can be bought.
        ActivityController<? extends Activity> screen = feeding(false, "item=Mineral%20Lick&stock=5&unit=kg&unit_price=120&reorder=2&item_id=F-MIN");
        Activity feeding = screen.get();
        DbHandler db = new DbHandler(feeding);
        waitFor(() -> db.getSingleStock("Mineral Lick") != null);
        tab(feeding, "Purchases");
        Activity add = next(press(feeding, R.id.add));
        View form = shown(add, R.id.add_frame, Add_order.class).requireView();
        // Selecting the item fills in its unit price as the cost, 120.
        select(form, R.id.name, "Mineral Lick");
        assertEquals("120", ((TextView) form.findViewById(R.id.cost)).getText().toString());
        pickToday(add, form, R.id.date);
        onScreen((TextView) form.findViewById(R.id.qty)).setText("50");
        onScreen((TextView) form.findViewById(R.id.supplier)).setText("Limuru Agrovet");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        // Adding a purchase raises stock at once: 5 + 50 = 55.
        assertEquals(55, Double.parseDouble(db.getSingleStock("Mineral Lick").getQty()), 0);

        add.finish();
        back(screen);
        View orders = page(feeding, OrdersFragment.class);
        // Waits for the list row and for both the order and the stock change to be uploaded before
        // reading the backend.
        waitFor(() -> find(orders, "Amount: 50") != null && db.getOrders("ALL", null).get(0).isUploaded()
                && db.getSingleStock("Mineral Lick").isUploaded());
        assertTrue(find(orders, "Mineral Lick") != null);
        // The pattern requires the item's name to come before its qty within the reply.
        assertTrue(download("android_farmers_feeds_purchases").matches(".*\"item\":\"Mineral Lick\".*\"qty\":\"50\".*"));
        // Only the prefix is matched, so either "55" or "55.0" passes.
        assertTrue(download("android_dairy_feeds_catalog").contains("\"stock\":\"55"));

        add = next(onRow(feeding, orders, "Mineral Lick", R.id.edit));
        form = shown(add, R.id.add_frame, Add_order.class).requireView();
        // Editing reuses Add_order with its button relabelled EDIT.
        assertEquals("EDIT", ((TextView) form.findViewById(R.id.add)).getText().toString());
        onScreen((TextView) form.findViewById(R.id.qty)).setText("30");
        click(form, R.id.add);
        // Saving an edit closes the form by itself, unlike adding.
        assertTrue(add.isFinishing());
        // The edit swaps the old amount for the new one: 55 − 50 + 30 = 35.
        assertEquals(35, Double.parseDouble(db.getSingleStock("Mineral Lick").getQty()), 0);
        back(screen);
        // values joins every row's qty, so "30" alone means a single purchase remains on the
        // backend, now with qty 30.
        waitForServer("android_farmers_feeds_purchases", reply -> values(reply, "purchases_data", "qty").equals("30"));

        onRow(feeding, orders, "Mineral Lick", R.id.delete);
        // Deleting the purchase takes its 30 back out: 35 − 30 = 5, the stock recorded at the
        // start.
        assertEquals(5, Double.parseDouble(db.getSingleStock("Mineral Lick").getQty()), 0);
        waitForServer("android_farmers_feeds_purchases", reply -> !reply.contains("Mineral Lick"));
    }

    @Test
    public void consumptionIsCheckedAgainstStockTakenFromItAndGivenBackOnDelete() throws Exception {
        // 100 kg of Napier Grass at 5 each.
        ActivityController<? extends Activity> screen = feeding(false, "item=Napier%20Grass&stock=100&unit=kg&unit_price=5&reorder=10&item_id=F-NAP");
        Activity feeding = screen.get();
        DbHandler db = new DbHandler(feeding);
        waitFor(() -> db.getSingleStock("Napier Grass") != null);
        tab(feeding, "Dairy Feeding");
        Activity add = next(press(feeding, R.id.add));
        View form = shown(add, R.id.add_frame, Add_consump.class).requireView();
        pickToday(add, form, R.id.date);
        // The displayed date is kept to look up the day's consumption row, which is keyed by item
        // id and date.
        String today = ((TextView) form.findViewById(R.id.date)).getText().toString();
        // 150 exceeds the 100 in stock and is refused; 40 and 20 are accepted for the same item,
        // group and day.
        for (String qty : new String[]{"150", "40", "20"}) {
            select(form, R.id.name, "Napier Grass");
            select(form, R.id.group, "MILKER");
            onScreen((TextView) form.findViewById(R.id.qty)).setText(qty);
            click(form, R.id.add);
            assertEquals(qty.equals("150") ? "Item not available in stock" : "Added", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(40, Double.parseDouble(db.getSingleStock("Napier Grass").getQty()), 0);
        // Both accepted entries are merged into one row for the day, 40 + 20 = 60, leaving 100 −
        // 60 = 40 in stock.
        assertEquals(60, Double.parseDouble(db.getConsump("F-NAP", today).getTotal_quantity()), 0);

        add.finish();
        back(screen);
        View list = page(feeding, ConsumptionFragment.class);
        waitFor(() -> shownAsSent(list, "Napier Grass"));
        // Cost is the quantity times the unit price: 60 × 5 = 300 KES.
        assertTrue(texts(list).toString(), texts(list).contains("300 KES"));
        String server = download("android_farmers_daily_feeding");
        org.json.JSONArray days = new org.json.JSONObject(server).getJSONArray("consumption_data");
        // The backend likewise holds one row for the day, with the merged total.
        assertEquals(server, 1, days.length());
        assertEquals(60, days.getJSONObject(0).getDouble("total_quantity"), 0);

        // The row_id is kept to check that an edit updates this row rather than adding another.
        String id = days.getJSONObject(0).getString("row_id");
        add = next(onRow(feeding, list, "Napier Grass", R.id.edit));
        form = shown(add, R.id.add_frame, Add_consump.class).requireView();
        onScreen((TextView) form.findViewById(R.id.qty)).setText("25");
        click(form, R.id.add);
        // Editing 60 to 25 gives back the difference: 40 + 60 − 25 = 75.
        assertEquals(75, Double.parseDouble(db.getSingleStock("Napier Grass").getQty()), 0);
        add.finish();
        back(screen);
        // Joined values equal to a single "25" and to the kept id mean one row, with the same id,
        // now holds 25.
        waitForServer("android_farmers_daily_feeding", reply -> values(reply, "consumption_data", "total_quantity").equals("25")
                && values(reply, "consumption_data", "row_id").equals(id));

        // Edit limits count the row's own amount as available: 75 + 25 = 100, so 200 is refused,
        // leaving 25 and 75, and 90 is accepted, leaving 100 − 90 = 10.
        for (String qty : new String[]{"200", "90"}) {
            add = next(onRow(feeding, list, "Napier Grass", R.id.edit));
            form = shown(add, R.id.add_frame, Add_consump.class).requireView();
            onScreen((TextView) form.findViewById(R.id.qty)).setText(qty);
            click(form, R.id.add);
            assertEquals(qty.equals("200") ? "Item not available in stock" : "Added", ShadowToast.getTextOfLatestToast());
            assertEquals(qty.equals("200") ? 25 : 90, Double.parseDouble(db.getConsump("F-NAP", today).getTotal_quantity()), 0);
            assertEquals(qty.equals("200") ? 75 : 10, Double.parseDouble(db.getSingleStock("Napier Grass").getQty()), 0);
            add.finish();
            back(screen);
        }

        // Deleting the row removes the day's record and returns its 90 to stock: 10 + 90 = 100.
        onRow(feeding, list, "Napier Grass", R.id.delete);
        assertEquals(null, db.getConsump("F-NAP", today));
        assertEquals(100, Double.parseDouble(db.getSingleStock("Napier Grass").getQty()), 0);
        waitForServer("android_farmers_daily_feeding", reply -> !reply.contains("F-NAP"));
    }

    @Test
    public void programForACategoryIsShownPerCowWithItsCostAndUploaded() throws Exception {
        // HERD has three MILKER cows, one CALF and 100 kg of dairy meal at 45.
        ActivityController<? extends Activity> screen = open(signInWith(newPhone(), HERD), false);
        Activity feeding = screen.get();
        Activity add = newProgram(feeding, "MILKER", "6");
        add.finish();
        back(screen);
        View program = page(feeding, FeedingProgramFragment.class);
        select(program, R.id.spinner, "MILKER");
        // Only cows of the chosen category are counted, so the calf is left out: 3.
        assertEquals("3", ((TextView) program.findViewById(R.id.no_of_cows)).getText().toString());
        View row = ((ViewGroup) program.findViewById(R.id.recycler)).getChildAt(0);
        // The entered 6 is the category's total; per head it is 6 / 3 = 2.0, and its cost is 6 ×
        // 45 = 270.0.
        assertEquals(java.util.Arrays.asList("Dairy Meal", "2.0", "6.0", "270.0"), texts(row));
        assertEquals("270.0", ((TextView) program.findViewById(R.id.total_cost)).getText().toString());
        // The row controls are hidden on the programme tab.
        assertEquals(View.GONE, feeding.findViewById(R.id.controls).getVisibility());

        String today = new com.apps.intersofteagles.myherd.Commoners.MDate().getMisc();
        // The shown date is compared with today through MDate's getMisc form on both sides rather
        // than as raw text.
        assertEquals(today, new com.apps.intersofteagles.myherd.Commoners.MDate(((TextView) program.findViewById(R.id.date)).getText().toString()).getMisc());
        waitFor(() -> new DbHandler(feeding).getFeedingPrograms("MILKER").get(0).isUploaded());
        String server = download("android_farmers_feeding_program");
        // The backend keeps the per-head quantity, "2.0", with the item and group.
        assertTrue(server, server.matches(".*\"name\":\"Dairy Meal\".*\"group\":\"MILKER\".*\"quantity_per_head\":\"2.0\".*"));
    }

    @Test
    public void todaysFeedingFollowsTheProgramAndTakesFromStock() throws Exception {
        ActivityController<? extends Activity> screen = open(signInWith(newPhone(), HERD), false);
        Activity feeding = screen.get();
        newProgram(feeding, "MILKER", "6").finish();
        back(screen);
        View program = page(feeding, FeedingProgramFragment.class);
        select(program, R.id.spinner, "MILKER");
        // Feeding today is started from the programme page of the chosen category.
        Activity add = next(press(feeding, program, R.id.feed_today));
        View form = shown(add, R.id.add_frame, AddDailyFeeding.class).requireView();
        assertEquals("3", ((TextView) form.findViewById(R.id.no_of_cows)).getText().toString());
        View row = ((ViewGroup) form.findViewById(R.id.list)).getChildAt(0);
        // The form starts from the programme: 3 cows and the total of 6.0 for the item.
        assertEquals(java.util.Arrays.asList("Dairy Meal", "6.0"), texts(row));
        // The planned amount can be overridden, here with 9.
        onScreen((TextView) row.findViewById(R.id.qty)).setText("9");
        click(form, R.id.add);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        DbHandler db = new DbHandler(feeding);
        String today = new com.apps.intersofteagles.myherd.Commoners.MDate().getMisc();
        // The feeding is stored under the catalog item id F-DM2 for today's date.
        Consumption fed = db.getConsump("F-DM2", today);
        // Per head and cost are derived from the entered total: 9 / 3 = 3.0 and 9 × 45 = 405.0.
        assertEquals(java.util.Arrays.asList("9.0", "MILKER", "3", "3.0", "405.0"), java.util.Arrays.asList(
                fed.getTotal_quantity(), fed.getGroup(), fed.getNo_of_cows(), fed.getQuantity_per_head(), fed.getCost()));
        // Stock is reduced by what was fed: 100 − 9 = 91.
        assertEquals(91, Double.parseDouble(db.getSingleStock("Dairy Meal").getQty()), 0);
    }

    @Test
    public void storeRecordsReachTheBackendAndComeBackOnAnotherDevice() throws Exception {
        String phone = newPhone();
        // The record path does not start with "farmersDaily", so it is uploaded under /dairy/.
        Activity dashBoard = signInWith(phone, "farmStoreData?item=Acaricide&stock=10&unit=litre&unit_price=900&reorder=2&item_id=S-ACA&category=Drugs");
        // Store records open in the same FeedingActivity, reached through the "Stores" module
        // instead of the feeding button.
        ActivityController<? extends Activity> screen = open(dashBoard, true);
        Activity stores = screen.get();
        assertEquals("Store Records", ((TextView) stores.findViewById(R.id.pagePrompt)).getText().toString());
        waitFor(() -> find(page(stores, StockFragment.class), "10 litre") != null);

        tab(stores, "Purchases");
        Activity add = next(press(stores, R.id.add));
        View form = shown(add, R.id.add_frame, Add_order.class).requireView();
        select(form, R.id.name, "Acaricide");
        pickToday(add, form, R.id.date);
        onScreen((TextView) form.findViewById(R.id.qty)).setText("4");
        onScreen((TextView) form.findViewById(R.id.supplier)).setText("Othaya Vet Supplies");
        // The purchase of 4 brings the stock to 10 + 4 = 14.
        click(form, R.id.add);
        add.finish();
        back(screen);
        DbHandler db = new DbHandler(stores);
        // an item whose stock change is not uploaded yet can't be picked
        waitFor(() -> db.getSingleStock("Acaricide").isUploaded());

        tab(stores, "Dairy Feeding");
        add = next(press(stores, R.id.add));
        form = shown(add, R.id.add_frame, Add_consump.class).requireView();
        // Store consumption has no cow group, so the group spinner is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.group).getVisibility());
        select(form, R.id.name, "Acaricide");
        pickToday(add, form, R.id.date);
        onScreen((TextView) form.findViewById(R.id.qty)).setText("3");
        // Taking 3 leaves 14 − 3 = 11, which the backend stores as "11.0".
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        add.finish();
        back(screen);
        // All three local changes are uploaded before the backend is read.
        waitFor(() -> db.getSingleStock("Acaricide").isUploaded() && db.getOrders("ALL", null).get(0).isUploaded()
                && db.getConsumption(null, null).get(0).isUploaded());
        assertTrue(download("android_farm_store").contains("\"stock\":\"11.0\""));

        tab(stores, "Inventory");
        View items = page(stores, StockFragment.class);
        View controls = stores.findViewById(R.id.controls);
        longClickText(items, "Acaricide");
        // Deactivating and activating again work on store items as on feeds, here checked against
        // the store reply.
        click(controls, R.id.retrieve);
        waitFor(() -> find(items, "Acaricide") == null && db.getSingleStock("Acaricide").isUploaded());
        assertTrue(download("android_farm_store").contains("\"active\":\"0\""));
        click(stores.getWindow().getDecorView(), R.id.show_deactivated);
        longClickText(items, "Acaricide");
        click(controls, R.id.delete);
        waitFor(() -> db.getSingleStock("Acaricide").isActive() && db.getSingleStock("Acaricide").isUploaded());
        assertTrue(download("android_farm_store").contains("\"active\":\"1\""));

        // the same farmer on a new device, who also recorded a feeding in Feeding
        record(MainActivity.USER_ID, "farmersDailyFeedingData?item_id=F-DM3&group=MILKER&no_of_cows=2&quantity_per_head=5"
                + "&total_quantity=10&cost=450&date=" + java.time.LocalDate.now());
        // The local database and settings are wiped, as on a newly installed device.
        RuntimeEnvironment.getApplication().deleteDatabase("myherd.db");
        RuntimeEnvironment.getApplication().getSharedPreferences("MyHerdSettings", 0).edit().clear().commit();
        newProcess();
        // Signing in again with the same phone must restore the store records from the backend.
        Activity again = open(signIn(phone), true).get();
        View stock = page(again, StockFragment.class);
        // The restored stock shows the backend's "11.0" rather than "11".
        waitFor(() -> find(stock, "11.0 litre") != null);
        tab(again, "Purchases");
        waitFor(() -> find(page(again, OrdersFragment.class), "Amount: 4") != null
                && find(page(again, OrdersFragment.class), "Acaricide") != null);
        tab(again, "Dairy Feeding");
        waitFor(() -> find(page(again, ConsumptionFragment.class), "Acaricide") != null);
        assertTrue(texts(page(again, ConsumptionFragment.class)).contains("3"));
        // The feeding record made under F-DM3 is not listed among store consumption.
        assertEquals(null, find(page(again, ConsumptionFragment.class), "F-DM3"));
    }

    // ---- helpers ----

    /** Selects a list's row (long press) and takes a control on it (a delete confirmed); answers the screen. */
    private Activity onRow(Activity feeding, View list, String text, int control) {
        // Every row action waits until the row shows its sent mark, so it acts only on rows that
        // reached the backend.
        waitFor(() -> shownAsSent(list, text));
        longClickText(list, text);
        click(feeding.findViewById(R.id.controls), control);
        if (control == R.id.delete) {
            // Deleting asks for confirmation in an AlertDialog; its positive button confirms.
            onScreen(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
            idle();
        }
        // The same screen is returned so that callers of an edit can pass it to next() to reach
        // the form it opened.
        return feeding;
    }

    private void tab(Activity feeding, String title) {
        // The feeding screen's tab strip and pager ids, passed to the generic tab helper.
        tab(feeding, R.id.tablayout, R.id.viewpager, title);
    }

    /** Three milkers and a stock of dairy meal, on the backend. */
    private static final String[] HERD = {"cow_records?code=K1&name=Daisy&category=MILKER", "cow_records?code=K2&name=Bella&category=MILKER",
            "cow_records?code=K3&name=Nuru&category=MILKER", "cow_records?code=K4&name=Tiny&category=CALF",
            "farmersFeedsInventoryData?item=Dairy%20Meal&stock=100&unit=kg&unit_price=45&reorder=10&item_id=F-DM2&category=Feeds"};

    /** Makes a feeding program of the dairy meal for a category from the Feeding Program tab; answers its form's screen. */
    private Activity newProgram(Activity feeding, String category, String qty) {
        tab(feeding, "Feeding Program");
        View program = page(feeding, FeedingProgramFragment.class);
        Activity add = next(press(feeding, program, R.id.new_program));
        View form = shown(add, R.id.add_frame, AddFeedingProgram.class).requireView();
        pickToday(add, form, R.id.date);
        select(form, R.id.categories, category);
        // The form starts with no item rows; add_item appends one, which is then filled in as the
        // first child of the list.
        click(form, R.id.add_item);
        View row = ((ViewGroup) form.findViewById(R.id.list)).getChildAt(0);
        select(row, R.id.item, "Dairy Meal");
        // The quantity is the category's total, which the programme later divides per head.
        onScreen((TextView) row.findViewById(R.id.qty)).setText(qty);
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        return add;
    }

    /** Whether the list row showing that text is marked as uploaded. */
    private static boolean shownAsSent(View list, String text) {
        View row = find(list, text);
        while (row != null && !(row instanceof com.apps.intersofteagles.myherd.Views.RowWrapper)) row = (View) row.getParent();
        // False when no view shows the text or it sits outside any RowWrapper.
        if (row == null) return false;
        android.widget.ImageView status = row.findViewById(R.id.upload_status);
        // Rows show their state in either an upload_status or an offline_status image.
        if (status == null) status = row.findViewById(R.id.offline_status);
        // The Robolectric shadow gives the resource the drawable was made from, compared with
        // R.drawable.sent.
        return shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.sent;
    }

    /** Signs a new farmer up, whose stock (if any) was recorded on another device, and opens Home "feeding" (or "Stores"). */
    private ActivityController<? extends Activity> feeding(boolean stores, String... stock) throws Exception {
        // These farmers sign up with pw1234, not the pw5678 used for accounts made on the backend,
        // and are not signed in again.
        Activity dashBoard = signUp(newPhone(), "pw1234");
        // Each stock entry is uploaded for the farmer just signed up, to the store list or to the
        // feeds inventory, always with category Feeds.
        for (String item : stock)
            get("https://www.smart-cow.appspot.com/dairy/" + (stores ? "farmStoreData?" : "farmersFeedsInventoryData?") + item
                    + "&category=Feeds&farmerID=" + MainActivity.USER_ID);
        return open(dashBoard, stores);
    }

    private ActivityController<? extends Activity> open(Activity dashBoard, boolean stores) {
        View home = shown(dashBoard, R.id.frame_container, HomeFragment.class).requireView();
        // Store records are reached through the module list by name; feeding has its own button.
        if (stores) clickText(home.findViewById(R.id.modulesRecycler), "Stores");
        else click(home, R.id.feeding);
        // Robolectric only records the started intent, so the screen is built from it here; both
        // routes must target FeedingActivity.
        Intent intent = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(FeedingActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FeedingActivity> screen = Robolectric.buildActivity(FeedingActivity.class, intent).setup();
        idle();
        return screen;
    }

    /**
     * Publishes an item in the backend's dairy feeds catalog (nothing in the app adds to it), built with the backend's
     * own (unsandboxed) classes.
     */
    @SuppressWarnings("unchecked")
    private static void publishFeed(String id, String name, String unit, String price, String category, String constituents)
            throws Exception {
        // The Gson classes come from the backend's class loader; a JsonElement loaded by the
        // test's own loader would be a different class that the backend's array would not accept.
        ClassLoader loader = backend.Backend.class.getClassLoader();
        Class<?> element = loader.loadClass("com.google.gson.JsonElement"), array = loader.loadClass("com.google.gson.JsonArray");
        // The values are placed into the JSON text unescaped, so they must not contain quotes;
        // Gson's lenient parsing accepts the single quotes and unquoted keys.
        Object feed = loader.loadClass("com.google.gson.JsonParser").getMethod("parseString", String.class).invoke(null, String.format(
                "{row_id:'%s',item_name:'%s',unit:'%s',unit_price:'%s',category:'%s',constituents:{%s}}", id, name, unit, price,
                category, constituents));
        // LISTS is the backend's private static map of lists, reached by reflection.
        java.lang.reflect.Field f = backend.Backend.class.getDeclaredField("LISTS");
        f.setAccessible(true);
        // The check for the feeds list, its creation and the add run as one step under the Backend
        // class lock.
        synchronized (backend.Backend.class) {
            java.util.Map<String, Object> lists = (java.util.Map<String, Object>) f.get(null);
            // The first published feed creates the "feeds" array; later ones are appended to it.
            if (!lists.containsKey("feeds")) lists.put("feeds", array.getConstructor().newInstance());
            array.getMethod("add", element).invoke(lists.get("feeds"), feed);
        }
    }
}
