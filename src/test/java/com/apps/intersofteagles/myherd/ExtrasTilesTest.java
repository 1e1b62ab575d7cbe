/*
 * Exercises the Extras tiles reached from the dashboard's Extras tab: the vendor cart and orders,
 * the nearby sort, experts, cooperatives, the cow market, events, and the alarm that posts news
 * and event notifications. Each test publishes its own data tagged with a fresh id from unique(),
 * so rows can be asserted present or absent by name without matching data from other tests.
 * Screens are chained with next, which yields the activity the previous screen started. Loads that
 * finish later are awaited with waitFor instead of a single idle. The Experts and Sell/Buy Cows
 * tiles first show an upgrade offer and start nothing until upgrade is called, after which the
 * tile is opened again.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.CompanyDetail;
import com.apps.intersofteagles.myherd.Activity.CompanyMore;
import com.apps.intersofteagles.myherd.Activity.CompanyPicker;
import com.apps.intersofteagles.myherd.Activity.EquipmentActivity;
import com.apps.intersofteagles.myherd.Activity.ForumActivity;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.MarketActivity;
import com.apps.intersofteagles.myherd.Activity.OrderHistory;
import com.apps.intersofteagles.myherd.Activity.OrdersActivity;
import com.apps.intersofteagles.myherd.Activity.SearchActivity;
import com.apps.intersofteagles.myherd.Activity.SellCow;
import com.apps.intersofteagles.myherd.Activity.ServiceHistory;
import com.apps.intersofteagles.myherd.Activity.v2.EventsTrainingActivity;
import com.apps.intersofteagles.myherd.Activity.v2.MapActivity;
import com.apps.intersofteagles.myherd.Fragment.MyPostsFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.EventsFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.ExtrasFragment;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


/** The Extras tiles: experts, vendors, cooperatives, the cow market, news and events. */
public class ExtrasTilesTest extends CommunityTest {

    /** Opens an Extras tile from the DashBoard; answers the screen it opened, or null. */
    private Activity extras(Activity dashBoard, String tile) {
        // The tile list is not on the dashboard itself but inside the ExtrasFragment that the
        // Extras tab puts in frame_container.
        click(dashBoard.getWindow().getDecorView(), R.id.navigation_extras);
        // shown checks which fragment sits in the container; requireView throws
        // IllegalStateException if that fragment has no view yet.
        RecyclerView tiles = shown(dashBoard, R.id.frame_container, ExtrasFragment.class).requireView().findViewById(R.id.modulesRecycler);
        onScreen(row(tiles, tile)).performClick();
        idle();
        return next(dashBoard);
    }

    @Test
    public void farmerBuysFromAVendorThroughTheCart() throws Exception {
        // The id is added to every name so that rows published by other tests cannot satisfy these
        // lookups.
        String id = unique(), name = "Limuru Agrovet " + id;
        // Two vendors are published in different categories so that the category filter can be
        // seen hiding one of them.
        publish("organizations", "[" + vendor(id, name, "AGROVETS") + "," + vendor(id + "8", "Nakuru Feeds " + id, "FEEDS") + "]");
        publish("catalog", "[{\"row_id\":\"" + id + "1\",\"organization_id\":\"" + id + "\",\"organization\":\"" + name + "\","
                + "\"item_name\":\"Dairy meal " + id + "\",\"desc\":\"70 kg bag\",\"unit_price\":\"2500\",\"category\":\"CONCENTRATES\",\"unit\":\"bag\"}]");
        Activity dashBoard = signUp(newPhone(), "pw1");
        Activity vendors = extras(dashBoard, "Venders");
        assertEquals(EquipmentActivity.class, vendors.getClass());
        RecyclerView list = view(vendors, R.id.recycler);
        TextView category = view(vendors, R.id.category);
        // The list opens on AGROVETS, so the FEEDS vendor stays absent until the category changes.
        assertEquals("AGROVETS", onScreen(category).getText().toString());
        assertFalse(texts(list).contains("Nakuru Feeds " + id));
        click(vendors.getWindow().getDecorView(), R.id.category);
        // Item 2 of the category dialog is FEEDS, as the next check confirms. Item 3 is picked
        // afterwards so that the first vendor's row can be found again below.
        dialog().getListView().performItemClick(null, 2, 2);
        row(list, "Nakuru Feeds " + id);
        assertFalse(texts(list).contains(name));
        assertEquals("FEEDS", category.getText().toString());
        click(vendors.getWindow().getDecorView(), R.id.category);
        dialog().getListView().performItemClick(null, 3, 3);

        onScreen(row(list, name)).performClick();
        Activity detail = next(vendors);
        assertEquals(CompanyDetail.class, detail.getClass());
        // The detail screen fills its catalog after it opens, hence the wait for the item name.
        waitFor(() -> shows(detail, "Dairy meal " + id));

        click(vendors.getWindow().getDecorView(), R.id.search_text);
        Activity search = next(vendors);
        assertEquals(SearchActivity.class, search.getClass());
        EditText searchText = view(search, R.id.search_text);
        onScreen(searchText).setText("dairy meal " + id);
        searchText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The plus button is pressed twice on the search result; the order sent later reports this
        // as quantity 2.0.
        View item = row(view(search, R.id.recycler), "Dairy meal " + id);
        click(item, R.id.plus);
        click(item, R.id.plus);
        click(search.getWindow().getDecorView(), R.id.checkout);
        Activity orders = next(search);
        assertEquals(OrdersActivity.class, orders.getClass());
        assertTrue(shows(orders, "Dairy meal " + id));
        click(orders.getWindow().getDecorView(), R.id.checkout);
        // Checkout is refused with this toast until a vendor is chosen; the payment mode and
        // vendor are set next.
        assertEquals("Please select a vendor", ShadowToast.getTextOfLatestToast());
        onScreen(withText(orders.getWindow().getDecorView(), "Credit")).performClick();
        click(orders.getWindow().getDecorView(), R.id.vendor_name);
        Activity picker = next(orders);
        assertEquals(CompanyPicker.class, picker.getClass());
        onScreen(row(view(picker, R.id.recycler), name)).performClick();
        // returnResult passes the picker's choice back to the orders screen, which is what fills
        // in the vendor.
        returnResult(picker, orders);
        click(orders.getWindow().getDecorView(), R.id.checkout);
        // The empty view showing is taken as the order having gone through; the server history is
        // then checked for quantity, payment mode and vendor.
        waitFor(() -> view(orders, R.id.empty).isShown());
        String sent = get("http://www.smart-cow.example/android_farmer_orders_history?farmerID=" + MainActivity.USER_ID);
        assertTrue(sent, sent.contains("\"quantity\":2.0") && sent.contains("\"payment_mode\":\"Credit\"") && sent.contains("\"vendor\":\"" + name));

        shadowOf(vendors).clickMenuItem(R.id.history);
        Activity history = next(vendors);
        assertEquals(OrderHistory.class, history.getClass());
        waitFor(() -> shows(history, "Dairy meal " + id));
        onScreen(row(list, name)).performClick();
        Activity again = next(vendors);
        // Page 2 of the vendor's detail screen lists the order, with status Pending.
        page(again, 2);
        waitFor(() -> shows(again, "Pending"));

    }

    @Test
    public void nearbyListsTheNearestVendorFirst() throws Exception {
        // The near vendor's coordinates are rewritten in the JSON that vendor produces: -1.10,
        // 36.64 becomes -1.03, 37.07. Against the device fix of -1.04, 37.08 set later, that
        // vendor is about 0.01 degrees off on each axis, while the other is 0.06 and 0.44 off.
        String id = unique(), far = "Athi Agrovet " + id, near = "Thika Agrovet " + id;
        publish("organizations", "[" + vendor(id, far, "AGROVETS") + ","
                + vendor(id + "7", near, "AGROVETS").replace("-1.10", "-1.03").replace("36.64", "37.07") + "]");
        // With no location available, the list keeps its default order and the first press of
        // nearby only asks for location.
        locate(null, null);
        Activity dashBoard = signUp(newPhone(), "pw1");
        Activity vendors = extras(dashBoard, "Venders");
        RecyclerView list = view(vendors, R.id.recycler);
        row(list, near);
        // Before sorting, the far vendor comes ahead of the near one.
        assertTrue(texts(list).indexOf(far) < texts(list).indexOf(near));
        onScreen(view(vendors, R.id.nearby)).performClick();
        idle();
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Please enable location to continue"));
        onScreen(dialog().getButton(DialogInterface.BUTTON_NEGATIVE)).performClick();
        idle();
        locate(-1.04, 37.08);
        onScreen(view(vendors, R.id.nearby)).performClick();
        // The condition also requires the near vendor to be listed at all, because indexOf gives
        // -1 for a missing row, which would otherwise pass the comparison.
        waitFor(() -> texts(list).indexOf(near) >= 0 && texts(list).indexOf(near) < texts(list).indexOf(far));
    }

    /** Opens the Experts tile, taking the upgrade the app offers first. */
    private Activity experts(Activity dashBoard) {
        click(dashBoard.getWindow().getDecorView(), R.id.navigation_extras);
        RecyclerView tiles = shown(dashBoard, R.id.frame_container, ExtrasFragment.class).requireView().findViewById(R.id.modulesRecycler);
        onScreen(row(tiles, "Experts")).performClick();
        idle();
        // The first tap only shows a plan dialog naming SILVER and starts no forum screen; the
        // tile is opened again after upgrade.
        assertEquals("SILVER", ((TextView) dialog().findViewById(R.id.planName)).getText().toString());
        assertFalse(started(dashBoard, ForumActivity.class));
        upgrade(dashBoard);
        Activity forum = extras(dashBoard, "Experts");
        assertEquals(ForumActivity.class, forum.getClass());
        return forum;
    }

    private android.app.Dialog fragmentDialog(Activity activity, String tag) {
        // The dialog fragment is added a moment after the tap, so the helper polls the activity's
        // fragment manager for the tag before reading the fragment's dialog.
        waitFor(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void farmerRequestsAServiceFromAnExpert() throws Exception {
        String expertID = unique(), name = "Dr Otieno " + expertID;
        publish("experts", "[{\"expertID\":\"" + expertID + "\",\"name\":\"" + name + "\"}]");
        expert(name, expertID);
        Activity dashBoard = signUp(newPhone(), "pw1");
        Activity forum = experts(dashBoard);
        RecyclerView list = view(forum, R.id.recycler);
        onScreen(row(list, name)).performClick();
        idle();
        android.app.Dialog detail = fragmentDialog(forum, "experts");
        // The detail dialog lists the expert's services as bullet lines; the request form below
        // offers the same Treatment entry as a checkbox.
        assertTrue(texts(detail.getWindow().getDecorView()).contains("\u2022 Treatment"));
        onScreen(detail.findViewById(R.id.request)).performClick();
        idle();
        // The request form is a DialogFragment nested in the experts dialog's child fragment
        // manager under the tag request, so the activity's own manager does not find it.
        DialogFragment request = (DialogFragment) ((FragmentActivity) forum).getSupportFragmentManager().findFragmentByTag("experts")
                .getChildFragmentManager().findFragmentByTag("request");
        View form = request.getDialog().getWindow().getDecorView();
        ((CheckBox) withText(form, "Treatment")).setChecked(true);
        onScreen((EditText) form.findViewById(R.id.payment_mode)).setText("M-PESA");
        onScreen(form.findViewById(R.id.request)).performClick();
        // A dialog titled Success confirms the request; the service history then lists it under
        // the expert's name.
        waitFor(() -> "Success".equals(titleOf(dialog())));

        shadowOf(forum).clickMenuItem(R.id.history);
        Activity history = next(forum);
        assertEquals(ServiceHistory.class, history.getClass());
        waitFor(() -> shows(history, "Treatment"));
        assertTrue(shows(history, name));
    }

    @Test
    public void farmerSearchesFollowsAndMessagesExperts() throws Exception {
        String u = unique(), achieng = "Dr Achieng " + u, barasa = "Dr Barasa " + u;
        String id = expert(achieng, u);
        // Only the first expert is given a latitude, -0.09, near the device fix of -0.10 set
        // below, so the location sort should put that expert at index 0.
        FirebaseDatabase.getInstance().getReference().child("vets").child(id).child("latitude").setValue("-0.09");
        expert(barasa, u + "2");
        Activity dashBoard = signUp(newPhone(), "pw1");
        Activity forum = experts(dashBoard);
        RecyclerView list = view(forum, R.id.recycler);
        row(list, barasa);
        EditText search = view(forum, R.id.search);
        // The query keeps only the matching expert. Clearing it must bring both experts back
        // before the location sort is tried.
        onScreen(search).setText("achieng " + u);
        idle();
        assertFalse(texts(list).contains(barasa));
        onScreen(search).setText("");
        idle();
        assertTrue(texts(list).containsAll(java.util.Arrays.asList(achieng, barasa)));
        locate(-0.10, 36.83);
        click(forum.getWindow().getDecorView(), R.id.location);
        waitFor(() -> texts(list).indexOf(achieng) == 0 && texts(list).indexOf(barasa) > 0);

        onScreen(row(list, achieng)).performClick();
        idle();
        android.app.Dialog detail = fragmentDialog(forum, "experts");
        TextView follow = detail.findViewById(R.id.follow);
        onScreen(follow).performClick();
        waitFor(() -> "UNFOLLOW".contentEquals(follow.getText()));
        // Following stores the farmer's name under vets/<id>/followers/<user id>. Unfollowing
        // leaves no followers node at all, since this farmer was the only follower.
        assertEquals("Jane Wanjiku", stored("vets/" + id + "/followers/" + MainActivity.USER_ID));
        onScreen(follow).performClick();
        waitFor(() -> "FOLLOW".contentEquals(follow.getText()));
        assertNull(stored("vets/" + id + "/followers"));
        onScreen(detail.findViewById(R.id.monitor)).performClick();
        idle();
        // Confirming the monitor dialog sends a request, and the app reports it with the Request
        // Sent toast.
        onScreen(dialog().getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        waitFor(() -> "Request Sent".equals(ShadowToast.getTextOfLatestToast()));
        detail.dismiss();
        idle();

        click(row(list, achieng), R.id.chat);
        Activity chat = next(forum);
        // The chat screen is titled with the expert's name; the topic posted there appears on page
        // 1 of the forum.
        assertEquals(achieng, ((AppCompatActivity) chat).getSupportActionBar().getTitle());
        onScreen(this.<EditText>view(chat, R.id.topic)).setText("Heifer not on heat");
        onScreen(this.<EditText>view(chat, R.id.content)).setText("She is 20 months old");
        submit(chat);
        page(forum, 1);
        // MyPostsFragment is found by type among the activity's fragments; get() fails the test if
        // none is attached.
        RecyclerView mine = ((FragmentActivity) forum).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyPostsFragment).findFirst().get().requireView().findViewById(R.id.recycler);
        onScreen(row(mine, "Heifer not on heat")).performClick();
        Activity discussion = next(forum);
        waitFor(() -> shows(discussion, "Expert: " + achieng));
    }

    @Test
    public void farmerBrowsesACooperativeAndContactsIt() throws Exception {
        String id = unique(), name = "Githunguri Dairy " + id;
        // A cooperative and an agrovet are both published, so the Cooperatives tile can be checked
        // to list only the first.
        publish("organizations", "[" + vendor(id, name, "COOPERATIVES") + "," + vendor(id + "9", "Other Agrovet " + id, "AGROVETS") + "]");
        publish("semen_catalog", "[{\"organization_id\":\"" + id + "\",\"name\":\"Friesian Star " + id + "\",\"code\":\"FS" + id + "\"}]");
        publish("distributors", "[{\"organization_id\":\"" + id + "\",\"name\":\"Kiambaa centre " + id + "\",\"city\":\"Kiambaa\",\"mobile\":\"0711000000\"}]");
        publish("news", "[{\"organization_id\":\"" + id + "\",\"date\":\"2024-03-01\",\"topic\":\"Milk price up " + id + "\",\"details\":\"KES 50 a litre\"}]");
        Activity dashBoard = signUp(newPhone(), "pw1");
        Activity coops = extras(dashBoard, "Cooperatives");
        assertEquals("Cooperatives", ((AppCompatActivity) coops).getSupportActionBar().getTitle());
        RecyclerView list = view(coops, R.id.recycler);
        onScreen(row(list, name)).performClick();
        assertFalse(texts(list).contains("Other Agrovet " + id));
        Activity detail = next(coops);
        assertEquals(CompanyDetail.class, detail.getClass());

        shadowOf(detail).clickMenuItem(R.id.details);
        idle();
        // The details dialog shows the phone, email and contact person. Its positive button starts
        // a dial intent and its negative button starts an email intent.
        assertTrue(texts(dialog().getWindow().getDecorView()).containsAll(java.util.Arrays.asList("0722000000", "sales@example.com", "Ann Njeri")));
        onScreen(dialog().getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        idle();
        // The dialed number differs from the one shown, so dialing uses a separate phone field of
        // the organization.
        Intent call = nextIntent(detail);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:0202000000", call.getDataString());
        shadowOf(detail).clickMenuItem(R.id.details);
        idle();
        onScreen(dialog().getButton(DialogInterface.BUTTON_NEGATIVE)).performClick();
        idle();
        // The email intent arrives wrapped in a chooser, so the actual send intent is read from
        // EXTRA_INTENT.
        Intent mail = nextIntent(detail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("sales@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        page(detail, 1);
        waitFor(() -> shows(detail, "Friesian Star " + id));
        // Page 1 lists only this cooperative's semen catalog; a vendor item name such as Dairy
        // meal does not appear there.
        assertFalse(shows(detail, "Dairy meal"));
        // Page 3 carries the links to this cooperative's distributors and news, each of which
        // opens its own screen.
        page(detail, 3);
        onScreen(withText(detail.getWindow().getDecorView(), "Distributors")).performClick();
        Activity distributors = next(detail);
        waitFor(() -> shows(distributors, "Kiambaa centre " + id));
        onScreen(withText(detail.getWindow().getDecorView(), "News & updates")).performClick();
        Activity news = next(detail);
        waitFor(() -> shows(news, "Milk price up " + id));
    }

    /** Whether the market lists a cow of that name. */
    private static boolean listed(String cow) {
        // listed gives false when market/cows is missing or is not a map; otherwise it compares
        // the name field of each child against the cow.
        Object cows = stored("market/cows");
        return cows instanceof java.util.Map && ((java.util.Map<?, ?>) cows).values().stream()
                .anyMatch(c -> cow.equals(((java.util.Map<?, ?>) c).get("name")));
    }

    @Test
    public void farmerPutsACowUpForSale() throws Exception {
        String phone = newPhone(), farmer = account(phone, "pw2"), cow = "Malaika " + unique();
        // The cow is created on the server with a form-encoded post before sign-in. The sell
        // picker then lists it in upper case, hence cow.toUpperCase() below.
        post("https://www.smart-cow.appspot.com/dairy/cow_records", "farmerID=" + farmer + "&code=MK1&name=" + cow
                + "&breed=Friesian&sire=S1&dam=D1&lactations=2&birth_weight=30&color=Black&category=Cow&group=Milkers&ksb_no=K1"
                + "&source=Bought&grand_sire=GS&grand_dam=GD&dob=2019-03-01&milk_target=20");
        Activity dashBoard = signIn(phone, "pw2");
        click(dashBoard.getWindow().getDecorView(), R.id.navigation_extras);
        RecyclerView tiles = shown(dashBoard, R.id.frame_container, ExtrasFragment.class).requireView().findViewById(R.id.modulesRecycler);
        onScreen(row(tiles, "Sell/Buy Cows")).performClick();
        idle();
        // As with Experts, the first tap only offers the upgrade and starts no market screen.
        assertFalse(started(dashBoard, MarketActivity.class));
        upgrade(dashBoard);
        Activity market = extras(dashBoard, "Sell/Buy Cows");
        assertEquals(MarketActivity.class, market.getClass());

        click(market.getWindow().getDecorView(), R.id.sell);
        // The sell dialog's cow list has no id to look it up by, so it is found as the first
        // RecyclerView in the dialog.
        RecyclerView cows = (RecyclerView) withClass(dialog().getWindow().getDecorView(), RecyclerView.class);
        click(row(cows, cow.toUpperCase()), R.id.cow_press);
        Activity sell = next(market);
        assertEquals(SellCow.class, sell.getClass());
        onScreen(this.<EditText>view(sell, R.id.cost)).setText("45000");
        onScreen(this.<EditText>view(sell, R.id.reason)).setText("Moving to town");
        click(sell.getWindow().getDecorView(), R.id.sell);
        // SellCow finishes itself once the listing is saved, which is the signal that it is now
        // safe to read the market list.
        waitFor(sell::isFinishing);

        RecyclerView listings = view(market, R.id.recycler);
        View listing = row(listings, cow);
        assertTrue(texts(listing).containsAll(java.util.Arrays.asList("Cost: 45000", "Peter Kamau", "Breed: Friesian")));
        onScreen(listing).performClick();
        Activity detail = next(market);
        waitFor(() -> shows(detail, "Black"));
        assertTrue(shows(detail, cow));

        assertTrue(listed(cow));
        // Item 0 of the long-press menu removes the listing, after which the cow no longer appears
        // under market/cows.
        listing.performLongClick();
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
        assertFalse(listed(cow));
    }

    @Test
    public void farmerRegistersForAnEventAndSeesWhereItIs() throws Exception {
        String id = unique(), event = "Dairy field day " + id;
        publish("events", "[{\"id\":\"" + id + "\",\"event\":\"" + event + "\",\"desc\":\"Silage making\",\"organizer\":\"KDB\","
                + "\"date\":\"2099-06-15\",\"location\":\"Naivasha\",\"contact\":\"0700000003\",\"charges\":\"Free\","
                + "\"latitude\":\"-0.72\",\"longitude\":\"36.43\"}]");
        Activity dashBoard = signUp(newPhone(), "pw1");
        Activity events = extras(dashBoard, "Events & Training");
        assertEquals(EventsTrainingActivity.class, events.getClass());
        // The events list is the RecyclerView inside the attached EventsFragment, found by class
        // within that fragment's view.
        RecyclerView list = (RecyclerView) withClass(((FragmentActivity) events).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EventsFragment).findFirst().get().requireView(), RecyclerView.class);
        TextView register = row(list, event).findViewById(R.id.register);
        assertEquals("REGISTER", register.getText().toString());
        onScreen(register).performClick();
        // Registering shows a thank-you dialog, flips the button to UNREGISTER and sets
        // isRegistered on the server. Pressing again shows an update dialog and flips the button
        // back.
        waitFor(() -> dialog() != null && dialog().isShowing() && shows(dialog(), "Thank you for enrolling"));
        dialog().dismiss();
        waitFor(() -> "UNREGISTER".contentEquals(((TextView) row(list, event).findViewById(R.id.register)).getText()));
        assertTrue(get("http://www.smart-cow.example/android_farmers_events?farmerID=" + MainActivity.USER_ID).contains("\"isRegistered\":true"));
        onScreen((TextView) row(list, event).findViewById(R.id.register)).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing() && shows(dialog(), "successfully updated your response"));
        dialog().dismiss();
        waitFor(() -> "REGISTER".contentEquals(((TextView) row(list, event).findViewById(R.id.register)).getText()));

        // The interested button opens MapActivity, which shows the event's location name and the
        // latitude that was published.
        onScreen(row(list, event).findViewById(R.id.interested)).performClick();
        Activity map = next(events);
        assertEquals(MapActivity.class, map.getClass());
        assertTrue(shows(map, "Naivasha"));
        assertTrue(shows(map, "Latitude: -0.72"));
    }

    /** The titles of the notifications the app has posted. */
    private static java.util.List<String> notified() {
        // Titles come from every notification the shadow manager recorded; String.valueOf turns a
        // missing title into the text null rather than failing.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (Notification n : shadowOf(manager).getAllNotifications())
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        return titles;
    }

    private static Notification notification(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        return null;
    }

    /** Opens the screen a notification's tap starts. */
    private static Activity open(Notification n) {
        // Builds the activity named in the notification's saved content intent and passes that
        // intent to it, as tapping the notification would.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // The receiver reads the time through the device clock, which the test sets (a wall-clock hour would decide the outcome).
    @Test
    @Config(instrumentedPackages = "com.apps.intersofteagles.myherd.Commoners.AlarmReceiver")
    public void newsAndEventsReachTheFarmerAsNotificationsInTheDay() throws Exception {
        String id = unique(), event = "Open day " + id, news = "Milk price up " + id;
        publish("events", "[{\"id\":\"" + id + "\",\"event\":\"" + event + "\",\"desc\":\"Meet the vets\",\"organizer\":\"KDB\","
                + "\"date\":\"2099-07-01\",\"location\":\"Nakuru\",\"contact\":\"0700000004\",\"charges\":\"Free\"}]");
        publish("news", "[{\"date\":\"2099-01-01\",\"topic\":\"" + news + "\",\"details\":\"KES 50 a litre from March " + id + "\"}]");
        Activity dashBoard = signUp(newPhone(), "pw1");
        java.time.LocalDate today = java.time.LocalDate.now();
        // At 22:30 the alarm must post nothing. The loop below runs the main looper and sleeps 30
        // ms each, 100 times, giving background work about 3 seconds to post anything before the
        // emptiness check.
        SystemClock.setCurrentTimeMillis(today.atTime(22, 30).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
        AlarmManager alarms = (AlarmManager) dashBoard.getSystemService(Context.ALARM_SERVICE);
        // The alarm the app scheduled during sign-up is taken once and sent again each time the
        // clock is moved.
        PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
        alarm.send();
        for (int i = 0; i < 100; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(30);
        }
        assertTrue(notified().toString(), notified().isEmpty());

        // At 10:00 the next day notifications are expected. The alarm is re-sent on polls 0, 20,
        // 40 and so on, because tick starts at 0 and is taken modulo 20.
        SystemClock.setCurrentTimeMillis(today.plusDays(1).atTime(10, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
        int[] tick = {0};
        waitFor(() -> {
            if (tick[0]++ % 20 == 0) {
                try {
                    alarm.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new AssertionError(e);
                }
            }
            return notified().contains(news);
        });
        // The event's notification title begins with Event:, and get() fails the test if no such
        // title was posted. Opening it must show the published event.
        Activity events = open(notification(notified().stream().filter(t -> t.startsWith("Event: ")).findFirst().get()));
        row(view(events, R.id.recycler), event);
        Activity updates = open(notification(news));
        // The news notification opens CompanyMore, which loads the details text after it opens.
        assertEquals(CompanyMore.class, updates.getClass());
        waitFor(() -> shows(updates, "KES 50 a litre from March " + id));
    }
}
