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
import com.apps.intersofteagles.myherd.Fragment.Add_stock;
import com.apps.intersofteagles.myherd.Fragment.v2.HomeFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.feeding.StockFragment;
import com.apps.intersofteagles.myherd.POJOs.Stock;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Feeding, stock, purchases, programmes and the farm store, from the Home screen. */
public class FeedingTest extends AppTest {

    @Test
    public void addsStockItemPickedFromTheFeedsCatalog() throws Exception {
        publishFeed("F-DM", "Dairy Meal", "kg", "45", "Feeds", "crude_protein:'16%'");
        ActivityController<? extends Activity> screen = feeding(false);
        Activity feeding = screen.get();
        Activity add = next(press(feeding, R.id.add));
        View form = shown(add, R.id.add_frame, Add_stock.class).requireView();
        Activity picker = next(press(add, form, R.id.name));
        clickText(picker.getWindow().getDecorView(), "Dairy Meal");
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        assertEquals("Dairy Meal", ((TextView) form.findViewById(R.id.name)).getText().toString());
        ((TextView) form.findViewById(R.id.qty)).setText("120");
        ((TextView) form.findViewById(R.id.reorder)).setText("20");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());

        Stock stock = new DbHandler(add).getSingleStock("Dairy Meal");
        assertNotNull(stock);
        assertEquals(120, Double.parseDouble(stock.getQty()), 0);
        assertEquals("F-DM", stock.getItem_id());
        add.finish();
        back(screen);
        waitFor(() -> new DbHandler(feeding).getSingleStock("Dairy Meal").isUploaded());
        assertTrue(texts(page(feeding, StockFragment.class)).contains("120 kg"));
        assertTrue(download("android_dairy_feeds_catalog").contains("\"stock\":\"120\""));
    }

    @Test
    public void deactivatedStockIsHiddenUntilAskedForAndActivatedAgain() throws Exception {
        publishFeed("F-HAY", "Boma Hay", "bale", "300", "Feeds", "dry_matter:'88%'");
        Activity feeding = feeding(false).get();
        View stock = page(feeding, StockFragment.class);
        waitFor(() -> find(stock, "Boma Hay") != null);
        View controls = feeding.findViewById(R.id.controls);
        assertTrue(texts(controls).toString(), texts(controls).containsAll(java.util.Arrays.asList("Activate", "Deactivate")));

        longClickText(stock, "Boma Hay");
        click(controls, R.id.retrieve);
        waitFor(() -> find(stock, "Boma Hay") == null);
        waitFor(() -> new DbHandler(feeding).getSingleStock("Boma Hay").isUploaded());
        assertTrue(download("android_dairy_feeds_catalog").contains("\"active\":\"0\""));

        click(feeding.getWindow().getDecorView(), R.id.show_deactivated);
        assertTrue(find(stock, "Boma Hay") != null);
        longClickText(stock, "Boma Hay");
        click(controls, R.id.delete);
        waitFor(() -> new DbHandler(feeding).getSingleStock("Boma Hay").isActive()
                && new DbHandler(feeding).getSingleStock("Boma Hay").isUploaded());
        assertTrue(download("android_dairy_feeds_catalog").contains("\"active\":\"1\""));
    }

    @Test
    public void stockRowShowsItsFeedsConstituents() throws Exception {
        publishFeed("F-SIL", "Maize Silage", "kg", "8", "Feeds", "crude_protein:'8%',dry_matter:'30%'");
        Activity feeding = feeding(false).get();
        View stock = page(feeding, StockFragment.class);
        clickText(stock, "Maize Silage");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("30%"));
        List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Feed Constituents", "CRUDE_PROTEIN", "8%", "DRY_MATTER")));
        assertTrue(!shown.contains("F-SIL") && !shown.contains("Maize Silage"));
    }

    // ---- helpers ----

    /** The view of the feeding screen's page of that class. */
    private static View page(Activity feeding, Class<? extends androidx.fragment.app.Fragment> cls) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) feeding).getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) return f.requireView();
        throw new AssertionError("no page " + cls);
    }

    private void longClickText(View root, String text) {
        waitFor(() -> find(root, text) != null);
        View view = find(root, text);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        idle();
    }

    /** Signs a new farmer up and opens Home "feeding" (or the "Stores" tile). */
    private ActivityController<? extends Activity> feeding(boolean stores) throws Exception {
        Activity dashBoard = signUp(newPhone(), "pw1234");
        View home = shown(dashBoard, R.id.frame_container, HomeFragment.class).requireView();
        if (stores) clickText(home.findViewById(R.id.modulesRecycler), "Stores");
        else click(home, R.id.feeding);
        Intent intent = shadowOf(dashBoard).getNextStartedActivity();
        assertEquals(FeedingActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FeedingActivity> screen = Robolectric.buildActivity(FeedingActivity.class, intent).setup();
        idle();
        return screen;
    }

    /** The user comes back to the screen from one it opened. */
    private void back(ActivityController<? extends Activity> screen) {
        screen.pause().stop().restart().resume();
        idle();
    }

    /** What the backend replacement gives this farmer at a download path. */
    private static String download(String path) throws Exception {
        return get("https://www.smart-cow.appspot.com/" + path + "?farmerID=" + MainActivity.USER_ID);
    }

    private Activity press(Activity activity, int id) {
        return press(activity, activity.getWindow().getDecorView(), id);
    }

    private Activity press(Activity activity, View parent, int id) {
        click(parent, id);
        return activity;
    }

    /** Clicks the view showing that text (or its nearest clickable parent). */
    private void clickText(View root, String text) {
        waitFor(() -> find(root, text) != null);
        View view = find(root, text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Publishes an item in the backend's dairy feeds catalog (nothing in the app adds to it), built with the backend's
     * own (unsandboxed) classes.
     */
    @SuppressWarnings("unchecked")
    private static void publishFeed(String id, String name, String unit, String price, String category, String constituents)
            throws Exception {
        ClassLoader loader = backend.Backend.class.getClassLoader();
        Class<?> element = loader.loadClass("com.google.gson.JsonElement"), array = loader.loadClass("com.google.gson.JsonArray");
        Object feed = loader.loadClass("com.google.gson.JsonParser").getMethod("parseString", String.class).invoke(null, String.format(
                "{row_id:'%s',item_name:'%s',unit:'%s',unit_price:'%s',category:'%s',constituents:{%s}}", id, name, unit, price,
                category, constituents));
        java.lang.reflect.Field f = backend.Backend.class.getDeclaredField("LISTS");
        f.setAccessible(true);
        synchronized (backend.Backend.class) {
            java.util.Map<String, Object> lists = (java.util.Map<String, Object>) f.get(null);
            if (!lists.containsKey("feeds")) lists.put("feeds", array.getConstructor().newInstance());
            array.getMethod("add", element).invoke(lists.get("feeds"), feed);
        }
    }
}
