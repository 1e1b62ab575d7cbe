/*
 * Runs the older screens under Robolectric, one per test. launch() signs up a farmer if no
 * dashboard exists yet, then starts the screen with an Intent and returns it. Shared helpers from
 * RecordScreens publish server data, fill forms and wait for uploads. Each test enters data
 * through the screen's own forms, dialogs or pickers, then checks what the screen lists, the
 * stored preferences, the server download or the Firebase database. Helpers at the end settle view
 * pagers and sliding menus, grant permission prompts and scroll recycler rows into view before
 * reading them. A ContentProvider answers the contacts queries.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Activity.AddActivity;
import com.apps.intersofteagles.myherd.Activity.BreedingActivity;
import com.apps.intersofteagles.myherd.Activity.CfeedingActivity;
import com.apps.intersofteagles.myherd.Activity.Chat;
import com.apps.intersofteagles.myherd.Activity.ClientActivity;
import com.apps.intersofteagles.myherd.Activity.CompanyActivity;
import com.apps.intersofteagles.myherd.Activity.CompanyMore;
import com.apps.intersofteagles.myherd.Activity.ContactsPicker;
import com.apps.intersofteagles.myherd.Activity.CooperativeActivity;
import com.apps.intersofteagles.myherd.Activity.CowSellDetail;
import com.apps.intersofteagles.myherd.Activity.ExpensesActivity;
import com.apps.intersofteagles.myherd.Activity.ExtrasActivity;
import com.apps.intersofteagles.myherd.Activity.FeedBackActivity;
import com.apps.intersofteagles.myherd.Activity.FeedbackReply;
import com.apps.intersofteagles.myherd.Activity.FeedingActivity;
import com.apps.intersofteagles.myherd.Activity.HealthActivity;
import com.apps.intersofteagles.myherd.Activity.Intro;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.MortalityAcitivy;
import com.apps.intersofteagles.myherd.Activity.NewsAndUpdates;
import com.apps.intersofteagles.myherd.Activity.Preloader2;
import com.apps.intersofteagles.myherd.Activity.ProductPicker;
import com.apps.intersofteagles.myherd.Activity.RequestAccount;
import com.apps.intersofteagles.myherd.Activity.SignIn;
import com.apps.intersofteagles.myherd.Activity.StaffActivity;
import com.apps.intersofteagles.myherd.Activity.StatisticsActivity;
import com.apps.intersofteagles.myherd.Activity.VendorActivity;
import com.apps.intersofteagles.myherd.Activity.VendorPicker;
import com.apps.intersofteagles.myherd.Activity.VetPicker;
import com.apps.intersofteagles.myherd.Activity.VetsActivity;
import com.apps.intersofteagles.myherd.Activity.Warning;
import com.apps.intersofteagles.myherd.Activity.v2.DashBoard;
import com.apps.intersofteagles.myherd.Activity.v2.milking.MilkActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Dialogs.Help;
import com.apps.intersofteagles.myherd.Dialogs.MarketDialog;
import com.apps.intersofteagles.myherd.Dialogs.MilksaleSummry;
import com.apps.intersofteagles.myherd.Dialogs.SendVoucherCode;
import com.apps.intersofteagles.myherd.Fragment.Screen4;
import com.apps.intersofteagles.myherd.Fragment.TrialOver;
import com.apps.intersofteagles.myherd.POJOs.CowSell;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The older (v1) screens and dialogs, each started by an Intent as the host starts it, after a sign-up from the launcher. */
public class OlderScreensTest extends RecordScreens {

    /** Starts a screen by an Intent with extras (name, String or Boolean value, ...) from the DashBoard of a farmer who signs up first. */
    private <T extends Activity> T launch(Class<T> cls, Object... extras) {
        // Signs up only while dash is null, so a test that already signed up or added cows keeps
        // that farmer. Extras come as name/value pairs: a Boolean value is put as a boolean and
        // any other value is cast to String. Any other type therefore throws ClassCastException,
        // and an odd count runs past the array.
        if (dash == null) signedUp(newPhone(), "4321");
        Intent intent = new Intent(dash, cls);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // The Intent is started from the dashboard, and open() answers the new screen of the given
        // class.
        dash.startActivity(intent);
        return open(dash, cls);
    }

    @Test
    public void v1HomeOpensAfterItsIntroSharesASavedChartAndSumsTheMonthsExpenses() {
        MainActivity home = launch(MainActivity.class);
        Preloader2 intro = open(home, Preloader2.class);
        ViewPager slides = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        // Steps through the intro slides until item 4, the fifth. After each tap, any permission
        // the slide asked for is granted. The pager is then polled until its scroll offset equals
        // the current item times its width, so the next tap does not land mid-scroll.
        while (slides.getCurrentItem() < 4) {
            click(screen(intro), com.github.paolorotolo.appintro.R.id.next);
            allow(intro);
            waitFor(() -> {
                slides.computeScroll();
                return slides.getScrollX() == slides.getCurrentItem() * slides.getWidth();
            });
        }
        // Picks the admin option on the last slide before done closes the intro.
        click(screen(intro), R.id.admin);
        click(screen(intro), com.github.paolorotolo.appintro.R.id.done);
        back(intro, home);
        onScreen(row(screen(home), "OK, I'LL USE IT")).performClick();
        // As on a device, the public DCIM folder is in the shared storage (Robolectric keeps the two apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        View chart = scrolled(home.findViewById(R.id.home_chart_pager));
        tap(chart, R.id.menu);
        tap(chart, R.id.save_chart);
        // Saving the chart posts notification 0. Its Share action wraps a chooser whose
        // EXTRA_INTENT is the send intent. That intent must carry a content Uri and the
        // read-permission flag so the receiving app can open the image.
        Notification saved = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        Notification.Action share = Arrays.stream(saved.actions).filter(a -> "Share".contentEquals(a.title)).findFirst().get();
        Intent send = shadowOf(share.actionIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getScheme());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        click(screen(home), R.id.expenses_tile);
        ExpensesActivity expenses = open(home, ExpensesActivity.class);
        tab(expenses, R.id.exp_tablayout, R.id.exp_viewpager, "Chart");
        View form = tab(expenses, R.id.exp_tablayout, R.id.exp_viewpager, "Add");
        set(form, R.id.item, "Dairy meal");
        set(form, R.id.cost, "800");
        LocalDate today = LocalDate.now();
        // LocalDate months run from 1 to 12 while the picker takes 0 to 11, hence the minus one.
        // Using today keeps both expenses inside the month the home tile sums.
        pickDate(expenses, form.findViewById(R.id.date), today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
        click(form, R.id.add_expense);
        set(form, R.id.item, "Vet visit");
        // The second item is refused until a cost is typed again. After that both are listed, and
        // the home tile sums 800 + 450 = 1,250.
        click(form, R.id.add_expense);
        assertEquals("Must provide date,name and cost", ShadowToast.getTextOfLatestToast());
        set(form, R.id.cost, "450");
        click(form, R.id.add_expense);
        View list = tab(expenses, R.id.exp_tablayout, R.id.exp_viewpager, "List");
        assertTrue(texts(list).toString(), texts(list).containsAll(java.util.Arrays.asList("DAIRY MEAL", "800", "VET VISIT", "450")));
        back(expenses, home);
        assertEquals("1,250", text(screen(home), R.id.expenses));

        // In the home settings dialog the second toggle is disabled. Ticking fill and confirming
        // leaves fill unchecked when the dialog is reopened, while curve stays checked.
        menu(home, R.id.home_settings);
        assertFalse(this.<SwitchCompat>view(dialog(), R.id.home_toggle2).isEnabled());
        click(dialog(), R.id.fill);
        confirm();
        menu(home, R.id.home_settings);
        assertFalse(this.<CheckBox>view(dialog(), R.id.fill).isChecked());
        assertTrue(this.<CheckBox>view(dialog(), R.id.curve).isChecked());
    }

    @Test
    public void v1StaffPostsEachAdvanceOnce() {
        StaffActivity staff = launch(StaffActivity.class);
        // Adds a staff member, then opens the advances form for that person.
        fab(staff, R.id.staff);
        AddActivity add = open(staff, AddActivity.class);
        set(form(add), R.id.name, "Otieno Juma");
        set(form(add), R.id.salary, "12000");
        pickDate(add, form(add).findViewById(R.id.date), 2024, 0, 15);
        click(form(add), R.id.add);
        back(add, staff);
        fab(staff, R.id.advances);
        add = open(staff, AddActivity.class);
        suggest(form(add).findViewById(R.id.name), "OTI");
        set(form(add), R.id.amount, "3000");
        click(form(add), R.id.add);
        // The first advance has no date and is refused. The loop then records advances of 5000 and
        // 6000 on 5 and 6 March.
        assertEquals("Must provide name & date", ShadowToast.getTextOfLatestToast());
        for (int day : new int[]{5, 6}) {
            suggest(form(add).findViewById(R.id.name), "OTI");
            set(form(add), R.id.amount, day + "000");
            pickDate(add, form(add).findViewById(R.id.date), 2024, 2, day);
            click(form(add), R.id.add);
        }
        back(add, staff);
        uploaded("advances");
        fab(staff, R.id.staff);
        back(open(staff, AddActivity.class), staff);
        // The server lists each advance exactly once, in order of entry. The advances tab then
        // lists them newest first.
        assertEquals("OTIENO JUMA OTIENO JUMA", FarmTest.values(download("android_employee_advances"), "advances_data", "name"));
        assertEquals("5000 6000", FarmTest.values(download("android_employee_advances"), "advances_data", "amount"));
        onScreen(this.<TabLayout>view(screen(staff), R.id.tabs).getTabAt(1).view).performClick();
        idle();
        waitFor(() -> visible(screen(staff)).contains("OTIENO JUMA, 6,000, 6 Mar 2024, OTIENO JUMA, 5,000, 5 Mar 2024"));
    }

    @Test
    public void v1HealthListsTheDiseasesItUploadedOnceDownloaded() {
        HealthActivity health = launch(HealthActivity.class);
        View page = tab(health, R.id.health_tablayout, R.id.health_viewpager, "Diseases");
        click(screen(health), R.id.health_fab);
        AddActivity add = open(health, AddActivity.class);
        click(form(add), R.id.add);
        // Saving with no disease name sets the error "Required" on that field.
        assertEquals("Required", String.valueOf(this.<TextView>view(form(add), R.id.diseasename).getError()));
        for (String disease : new String[]{"Mastitis", "Milk fever"}) {
            set(form(add), R.id.diseasename, disease);
            set(form(add), R.id.comments, "Seen in March");
            click(form(add), R.id.add);
        }
        back(add, health);
        uploaded("disease_records");
        assertEquals("Mastitis Milk fever", FarmTest.values(download("android_cow_health"), "diseases_data", "name"));
        // The syncing menu downloads the diseases again. The list must hold each disease once, and
        // every row's status icon must be the sent drawable.
        menu(health, R.id.syncing);
        waitFor(() -> visible(page).equals("[Mastitis, Seen in March, Milk fever, Seen in March]"));
        RecyclerView list = page.findViewById(R.id.health_recycler);
        for (int i = 0; i < 2; i++) {
            ImageView mark = list.getChildAt(i).findViewById(R.id.status);
            assertEquals(R.drawable.sent, shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void v1FeedbackIsListedWithItsAuthorAndTakesReplies() {
        FeedBackActivity feedback = launch(FeedBackActivity.class);
        View submit = tab(feedback, R.id.tabs, R.id.viewpager, "Submit Feedback");
        waitFor(() -> !submit.findViewById(R.id.loader).isShown());
        click(submit, R.id.add);
        assertEquals("Required", String.valueOf(this.<TextView>view(submit, R.id.feedback).getError()));
        for (String text : new String[]{"Milk yield dropped", "Please add a feeds report"}) {
            set(submit, R.id.feedback, text);
            click(submit, R.id.add);
            // Each post clears the field when it is done, so waiting for an empty field keeps the
            // two posts in order.
            waitFor(() -> text(submit, R.id.feedback).isEmpty());
        }
        RecyclerView list = tab(feedback, R.id.tabs, R.id.viewpager, "Feedback").findViewById(R.id.recycler);
        // The list shows the newest post first; each row holds the signed-up farmer's name,
        // "Today" and the text.
        assertEquals("[Jane Wanjiku, Today, Please add a feeds report]", visible(rowAt(list, 0)));
        assertEquals("[Jane Wanjiku, Today, Milk yield dropped]", visible(rowAt(list, 1)));
        onScreen(rowAt(list, 1)).performClick();
        replies(open(feedback, FeedbackReply.class), "Milk yield dropped");
    }

    @Test
    public void v1ChatMessagesCarryTheirAuthorAndTakeReplies() {
        Chat chat = launch(Chat.class);
        for (String text : new String[]{"Which dairy meal is best?", "Selling two heifers"}) {
            click(screen(chat), R.id.fab);
            AddActivity add = open(chat, AddActivity.class);
            waitFor(() -> !form(add).findViewById(R.id.loader).isShown());
            set(form(add), R.id.feedback, text);
            click(form(add), R.id.add);
            // A message without a topic is refused. Choosing item 2 in the spinner lets it post,
            // and the add screen then finishes itself.
            assertEquals("Select a topic", ShadowToast.getTextOfLatestToast());
            onScreen((Spinner) form(add).findViewById(R.id.spinner)).setSelection(2);
            click(form(add), R.id.add);
            waitFor(add::isFinishing);
            back(add, chat);
        }
        RecyclerView list = chat.findViewById(R.id.recycler);
        assertEquals("[Jane Wanjiku, Today, Selling two heifers]", visible(rowAt(list, 0)));
        assertEquals("[Jane Wanjiku, Today, Which dairy meal is best?]", visible(rowAt(list, 1)));
        onScreen(rowAt(list, 0)).performClick();
        replies(open(chat, FeedbackReply.class), "Selling two heifers");
    }

    @Test
    public void marketDialogPutsTheFarmersCowsUpForSale() {
        addCow("Daisy", "D01", "MILKER");
        addCow("Bella", "B02", "HEIFER");
        // Three dialogs run in turn: D01 is sold, B02 is cancelled, then B02 is sold. The cancel
        // posts nothing, so exactly two posts end up in market/posts.
        String[] codes = {"D01", "B02", "B02"};
        int[] taps = {R.id.sell, R.id.cancel, R.id.sell};
        for (int i = 0; i < codes.length; i++) {
            MarketDialog market = new MarketDialog();
            Bundle args = new Bundle();
            args.putString("code", codes[i]);
            market.setArguments(args);
            market.show(((FragmentActivity) dash).getSupportFragmentManager(), "market");
            idle();
            click(dialog(), taps[i]);
            waitFor(() -> !market.isAdded());
        }
        List<String> posts = new ArrayList<>();
        for (Object post : ((Map<?, ?>) stored("market/posts")).values()) {
            Map<?, ?> p = (Map<?, ?>) post;
            // Each post is reduced to its name, the seller's name, whether uid is the signed-up
            // farmer's id, and the phone. The list is sorted because the post map gives no order.
            posts.add(p.get("name") + " " + p.get("username") + " " + p.get("uid").equals(MainActivity.USER_ID) + " " + p.get("phone"));
        }
        Collections.sort(posts);
        String phone = " true " + C.prefs(dash).getString("mobile", "");
        assertEquals(Arrays.asList("BELLA Jane Wanjiku" + phone, "DAISY Jane Wanjiku" + phone), posts);
    }

    @Test
    public void vendorPickerReturnsTheVendorPicked() {
        String id = unique();
        // The unique suffix keeps this run's vendors apart from server data left by other tests.
        publish("organizations", "[" + vendor(id, "Limuru Agrovet " + id, "AGROVETS") + "," + vendor(id + "7", "Nakuru Feeds " + id, "FEEDS") + "]");
        VendorPicker picker = launch(VendorPicker.class);
        RecyclerView list = picker.findViewById(R.id.recycler);
        waitFor(() -> visible(list).contains("Nakuru Feeds " + id + ", Limuru"));
        click(screen(picker), R.id.menu_search);
        SearchView search = (SearchView) ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
        // A query matching no vendor empties the list. After clearing it, a lower-case query still
        // finds the vendor, so the match ignores case.
        onScreen(search).setQuery("Eldoret", false);
        idle();
        assertEquals("[]", visible(list));
        search.setQuery("", false);
        search.setQuery("nakuru feeds " + id, false);
        idle();
        assertEquals("[Nakuru Feeds " + id + ", Limuru]", visible(list));
        onScreen(row(list, "Nakuru Feeds " + id)).performClick();
        assertTrue(picker.isFinishing());
        // Picking a row finishes the picker with a result holding the vendor's id, company name
        // and location.
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(Arrays.asList(id + "7", "Nakuru Feeds " + id, "Limuru"),
                Arrays.asList(picked.getStringExtra("id"), picked.getStringExtra("company"), picked.getStringExtra("location")));
    }

    @Test
    public void cooperativeShowsItsCatalogOrdersSupplyAndPaymentsOnce() {
        String id = unique(), name = "Githunguri Dairy " + id;
        publish("cooperatives", "[" + vendor(id, name, "COOPERATIVES") + "]");
        publish("catalog", "[{\"row_id\":\"" + id + "1\",\"organization_id\":\"" + id + "\",\"item_name\":\"Dairy meal\",\"desc\":\"70 kg bag\",\"unit_price\":\"2500\"},"
                + "{\"row_id\":\"" + id + "2\",\"organization_id\":\"" + id + "\",\"item_name\":\"Mineral lick\",\"desc\":\"2 kg block\",\"unit_price\":\"300\"}]");
        publish("cooperative_milk", "[{\"organization_id\":\"" + id + "\",\"transporter\":\"Kamau\",\"date\":\"2024-03-01\",\"quantity\":\"120\"},"
                + "{\"organization_id\":\"" + id + "\",\"transporter\":\"Kamau\",\"date\":\"2024-03-02\",\"quantity\":\"115\"}]");
        publish("cooperative_payments", "[{\"organization_id\":\"" + id + "\",\"date\":\"2024-03-31\",\"amount_paid\":\"3350\",\"ref\":\"March milk\"}]");
        signedUp(newPhone(), "4321");
        // The farmer signs up before the two orders are posted against catalog rows id1 and id2.
        post("chainProductSalesData", "item_id", id + "1", "quantity", "2", "total_cost", "5000", "outlet_id", id, "status", "Delivered", "date", "2024-03-03");
        post("chainProductSalesData", "item_id", id + "2", "quantity", "1", "total_cost", "300", "outlet_id", id, "status", "Pending", "date", "2024-03-04");
        Activity coops = launch(CompanyActivity.class, "title", "Cooperatives", "isCoop", true);
        onScreen(row(screen(coops), name)).performClick();
        CooperativeActivity coop = open(coops, CooperativeActivity.class);
        // Expected text of each tab: catalog prices as decimals; orders with status, quantity,
        // date and cost; supply in litres; payments in Ksh.
        String[][] pages = {{"Catalog", "[Dairy meal, Vendor: " + name + ", Unit price: 2500.0, Description: 70 kg bag, Mineral lick, Vendor: "
                + name + ", Unit price: 300.0, Description: 2 kg block]"},
                {"Orders", "[Dairy meal, Status: Pending, Quantity: 2, 3 Mar 2024, 5,000, Mineral lick, Status: Pending, Quantity: 1, 4 Mar 2024, 300]"},
                {"Supply", "[Date: 2024-03-01, Amount: 120.0 Lts, Transporter: Kamau, Date: 2024-03-02, Amount: 115.0 Lts, Transporter: Kamau]"},
                {"Payments", "[" + name + ", Date: 2024-03-31, Amount: 3350.0 Ksh, Remarks: March milk]"}};
        for (String[] page : pages) {
            View shown = tab(coop, R.id.v_tabs, R.id.v_viewpager, page[0]);
            waitFor(() -> visible(shown).equals(page[1]));
        }
        SwipeRefreshLayout pull = coop.findViewById(R.id.v_refresh_green);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        for (String[] page : pages) assertEquals(page[1], visible(tab(coop, R.id.v_tabs, R.id.v_viewpager, page[0])));
    }

    @Test
    public void helpOpensOnTheTopicAskedFor() {
        String id = unique();
        publish("help", "[{title: 'Adding a cow " + id + "', desc: 'Open the herd,Tap add'}, {title: 'Recording milk " + id + "', desc: 'Open milking,Pick the cow'}]");
        signedUp(newPhone(), "4321");
        // newInstance(1) opens with the second topic expanded, its description split at commas
        // into the steps "Open milking" and "Pick the cow".
        Help.Companion.newInstance(1).show(((FragmentActivity) dash).getSupportFragmentManager(), "help");
        idle();
        RecyclerView topics = dialog().findViewById(R.id.recycler);
        waitFor(() -> visible(topics).equals("[Adding a cow " + id + ", More, Recording milk " + id + ", More, Open milking, Pick the cow]"));
        // Clicking the first topic expands it too, with its steps shown beneath it.
        onScreen(topics.getChildAt(0)).performClick();
        idle();
        assertTrue(visible(topics).startsWith("[Adding a cow " + id + ", More, Open the herd, Tap add, Recording milk " + id + ", More"));
    }

    @Test
    public void newsAndUpdatesListsTheNews() {
        String id = unique();
        publish("news", "[{date: '2024-03-01', topic: 'Milk price up " + id + "', details: 'KES 50 a litre'}, {date: '2024-03-05', topic: 'Open day " + id + "', details: 'At the cooling centre'}]");
        NewsAndUpdates tile = launch(NewsAndUpdates.class);
        CompanyMore news = open(tile, CompanyMore.class);
        RecyclerView list = news.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Newest first: the 5 Mar item heads the list, and each row shows topic, details and a
        // short date.
        assertEquals("[Open day " + id + ", At the cooling centre, Mar 5]", visible(rowAt(list, 0)));
        assertEquals("[Milk price up " + id + ", KES 50 a litre, Mar 1]", visible(rowAt(list, 1)));
    }

    @Test
    public void v1IntroRequestsAnAccountAndSignsIn() {
        // The first number is signed up beforehand so the sign-in below has an account; the second
        // requests a new one.
        String phone = newPhone(), other = newPhone();
        signedUp(phone, "Chepkoech7");
        String farmer = MainActivity.USER_ID;
        Intro intro = launch(Intro.class);
        onScreen(row(screen(intro), "Start for free")).performClick();
        RequestAccount request = open(intro, RequestAccount.class);
        View form = screen(request);
        click(form, R.id.request);
        // An empty request marks the first-name field "Required".
        assertEquals("Required", String.valueOf(this.<TextView>view(form, R.id.fname).getError()));
        set(form, R.id.fname, "Peter");
        set(form, R.id.sname, "Kamau");
        set(form, R.id.phone, other);
        set(form, R.id.email, "peter@example.com");
        set(form, R.id.password, "8765");
        click(form, R.id.county);
        pick(29);
        set(form, R.id.location, "Othaya");
        set(form, R.id.farm, "Hilltop");
        // The request is sent only after the screen is put online. It then opens the dashboard,
        // and the Firebase profile of the new farmerID holds the entered name and number.
        online(request);
        click(form, R.id.request);
        waitFor(() -> started(request, DashBoard.class));
        assertEquals("Peter Kamau " + other, user(C.prefs(request).getString("farmerID", "")));
        back(request, intro);
        onScreen(row(screen(intro), "Sign in")).performClick();
        SignIn signIn = open(intro, SignIn.class);
        set(screen(signIn), R.id.field, phone.substring(1));
        set(screen(signIn), R.id.password, "Chepkoech7");
        // A number one digit short is refused for its length before any request is made.
        click(screen(signIn), R.id.sign_in);
        assertEquals("Number should not be more or less than 10 digits", ShadowToast.getTextOfLatestToast());
        set(screen(signIn), R.id.field, phone);
        click(screen(signIn), R.id.sign_in);
        waitFor(() -> started(signIn, DashBoard.class));
        // Signing in with the full number restores the first farmer's id and profile.
        assertEquals(farmer, C.prefs(signIn).getString("farmerID", ""));
        assertEquals("Jane Wanjiku " + phone, user(farmer));
    }

    @Test
    public void trialKeyScreensLetNoKeyPass() {
        signedUp(newPhone(), "4321");
        for (Fragment screen : new Fragment[]{new TrialOver(), new Screen4()}) {
            ((FragmentActivity) dash).getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
            idle();
            View view = screen.requireView();
            click(view, R.id.sign_in);
            // On TrialOver, a second tap with no code entered gives "Enter a code".
            if (screen instanceof TrialOver) {
                click(view, R.id.sign_in);
                assertEquals("Enter a code", ShadowToast.getTextOfLatestToast());
            }
            for (String key : new String[]{"TRIAL-2024", "PERM-7788"}) {
                // The toast shadow is reset so the wait below sees the toast for this key, not the
                // one for the previous key.
                ShadowToast.reset();
                set(view, R.id.perm, key);
                click(view, R.id.sign_in);
                if (screen instanceof TrialOver) waitFor(() -> "Verification failed".equals(ShadowToast.getTextOfLatestToast()));
                settle();
                // No key tried on either screen leads to MainActivity.
                assertFalse(started(dash, MainActivity.class));
            }
        }
    }

    @Test
    public void paymentWarningAndVoucherCodesAreRefused() {
        signedUp(newPhone(), "4321");
        // The monthly amount is read from the Firebase database, so setting it to 1000 makes the
        // warning show KES 1000.
        FirebaseDatabase.getInstance().getReference().child("monthly_payment").setValue(1000);
        Warning warning = launch(Warning.class, "isPay", true);
        waitFor(() -> visible(screen(warning)).contains("Please complete your monthly payment of KES 1000"));
        click(screen(warning), R.id.verify);
        waitFor(() -> "You have not completed your payment".equals(ShadowToast.getTextOfLatestToast()));
        // Verifying without a payment leaves the warning open.
        assertFalse(warning.isFinishing());
        back(warning, dash);
        for (String code : new String[]{"VOUCHER-1", "VOUCHER-2"}) {
            SendVoucherCode voucher = new SendVoucherCode();
            voucher.show(((FragmentActivity) dash).getSupportFragmentManager(), "voucher");
            idle();
            set(dialog(), R.id.code, code);
            click(dialog(), R.id.send);
            waitFor(() -> !voucher.isAdded());
            // Each voucher dialog closes after sending and gives a toast starting with "Request
            // Failed".
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Request Failed"));
        }
    }

    @Test
    public void v1ClientsAreAddedOnceEach() {
        ClientActivity clients = launch(ClientActivity.class);
        // Each entry is name, unit price and contact. The second entry repeats the first name and
        // is refused with an "Already exists" toast, so the server lists two clients.
        for (String[] client : new String[][]{{"Mary Njeri", "50", ""}, {"Mary Njeri", "55", ""}, {"Hotel Mara", "45", "0722000111"}}) {
            click(screen(clients), R.id.client_fab);
            set(dialog(), R.id.name, client[0]);
            set(dialog(), R.id.contact, client[2]);
            set(dialog(), R.id.unit_price, client[1]);
            confirm();
            if (client[1].equals("55")) assertEquals("Mary Njeri Already exists", ShadowToast.getTextOfLatestToast());
            uploaded("clients");
        }
        assertEquals("MARY NJERI HOTEL MARA", FarmTest.values(download("android_clients"), "clientsdata", "name"));
        RecyclerView list = clients.findViewById(R.id.client_recycler);
        // Rows are headed by the initial of the upper-cased name and show the contact only when
        // one was given.
        assertEquals("[H, HOTEL MARA, Client, 0722000111]", visible(rowAt(list, 0)));
        assertEquals("[M, MARY NJERI, Client]", visible(rowAt(list, 1)));
    }

    @Test
    public void v1ExtrasRecordsFuel() {
        ExtrasActivity extras = launch(ExtrasActivity.class);
        // The more item's action view opens the menu holding fuel; tap() waits for each button to
        // slide in.
        onScreen(((Toolbar) extras.findViewById(R.id.toolbar)).getMenu().findItem(R.id.more).getActionView()).performClick();
        tap(screen(extras), R.id.fuel);
        tap(screen(extras), R.id.myFAB);
        AddActivity add = open(extras, AddActivity.class);
        click(form(add), R.id.add);
        assertEquals("Must provide name & date", ShadowToast.getTextOfLatestToast());
        for (String[] fuel : new String[][]{{"KCA 123A", "3000", "5"}, {"Tractor", "4500", "6"}}) {
            set(form(add), R.id.vehicle, fuel[0]);
            set(form(add), R.id.cost, fuel[1]);
            pickDate(add, form(add).findViewById(R.id.date), 2024, 2, Integer.parseInt(fuel[2]));
            click(form(add), R.id.add);
        }
        back(add, extras);
        uploaded("fuel");
        RecyclerView list = scrolled(extras.findViewById(R.id.viewpager)).findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Newest first; 5 and 6 March 2024 fall on a Tuesday and a Wednesday, as the rows show.
        assertEquals("[TRACTOR, 6 Mar 2024, Wed 6 Mar, KES 4500]", visible(rowAt(list, 0)));
        assertEquals("[KCA 123A, 5 Mar 2024, Tue 5 Mar, KES 3000]", visible(rowAt(list, 1)));
        assertEquals("KCA 123A TRACTOR", FarmTest.values(download("android_expenses"), "fuel_data", "vehicle"));
    }

    @Test
    public void v1MortalityRecordsDeaths() {
        addCow("Bahati", "B01", "MILKER");
        addCow("Neema", "N02", "DRY");
        MortalityAcitivy mortality = launch(MortalityAcitivy.class);
        for (String cow : new String[]{"BAHATI", "NEEMA"}) {
            click(screen(mortality), R.id.fab);
            AddActivity add = open(mortality, AddActivity.class);
            if (cow.equals("BAHATI")) {
                // Only the first pass tries an empty form, which is refused with "Must provide
                // date and code".
                click(form(add), R.id.add);
                assertEquals("Must provide date and code", ShadowToast.getTextOfLatestToast());
            }
            pickCow(add, form(add).findViewById(R.id.name), cow);
            pickDate(add, form(add).findViewById(R.id.date), 2024, 2, 5);
            set(form(add), R.id.cause, "Milk fever");
            click(form(add), R.id.add);
            back(add, mortality);
        }
        uploaded("death_records");
        // Both deaths reach the server, listed in order of entry.
        assertEquals("BAHATI NEEMA", FarmTest.values(download("android_cow_health"), "deaths", "name"));
        waitFor(() -> visible(screen(mortality)).contains("BAHATI, Milk fever, 5 Mar 2024, NEEMA, Milk fever, 5 Mar 2024"));
    }

    @Test
    public void v1CalfFeedingRecordsMilk() {
        addCow("Tumaini", "C01", "CALF");
        addCow("Baraka", "C02", "CALF");
        CfeedingActivity calves = launch(CfeedingActivity.class);
        for (String calf : new String[]{"TUMAINI", "BARAKA"}) {
            click(screen(calves), R.id.fab);
            AddActivity add = open(calves, AddActivity.class);
            pickCow(add, form(add).findViewById(R.id.select_cow), calf);
            pickDate(add, form(add).findViewById(R.id.date), 2024, 2, 5);
            if (calf.equals("TUMAINI")) {
                click(form(add), R.id.add);
                // Cow and date alone are refused; at least one session must be filled.
                assertEquals("Fill in at least one record e.g AM", ShadowToast.getTextOfLatestToast());
            }
            set(form(add), R.id.am, "2");
            click(form(add), R.id.add);
            back(add, calves);
        }
        uploaded("calf_feeding_milk");
        assertEquals("TUMAINI BARAKA", FarmTest.values(download("android_calf_feeding"), "milkdata", "cowname"));
        RecyclerView list = calves.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Empty sessions print as ".00", and each total equals the AM 2.
        assertTrue(visible(rowAt(list, 0)).startsWith("[B, BARAKA, 2024-03-05, AM: 2.00, Noon: .00, PM: .00, 2.00"));
        assertTrue(visible(rowAt(list, 1)).startsWith("[T, TUMAINI, 2024-03-05, AM: 2.00, Noon: .00, PM: .00, 2.00"));
    }

    @Test
    public void v1FeedingStocksFeedsPickedFromTheCatalog() {
        String id = unique();
        publish("feeds", "[{row_id: 'F1" + id + "', item_name: 'Dairy meal " + id + "', unit: 'kg', unit_price: '45', category: 'Feeds'},"
                + "{row_id: 'F2" + id + "', item_name: 'Boma hay " + id + "', unit: 'bale', unit_price: '300', category: 'Feeds'}]");
        FeedingActivity feeding = launch(FeedingActivity.class);
        click(screen(feeding), R.id.fab);
        AddActivity add = open(feeding, AddActivity.class);
        // Saving with no item sets "Select an item" on the name field.
        click(form(add), R.id.add);
        assertEquals("Select an item", String.valueOf(this.<TextView>view(form(add), R.id.name).getError()));
        for (String feed : new String[]{"Dairy meal " + id, "Boma hay " + id}) {
            // Each feed is chosen through ProductPicker from the published catalog, then quantity,
            // unit price and reorder level are typed.
            pick(add, form(add).findViewById(R.id.name), ProductPicker.class, feed);
            set(form(add), R.id.qty, feed.startsWith("Dairy") ? "120" : "40");
            set(form(add), R.id.unit_price, feed.startsWith("Dairy") ? "45" : "300");
            set(form(add), R.id.reorder, "20");
            click(form(add), R.id.add);
        }
        back(add, feeding);
        uploaded("feed_stock");
        assertEquals("Dairy meal " + id + " Boma hay " + id, FarmTest.values(download("android_dairy_feeds_catalog"), "stock_data", "item"));
        waitFor(() -> visible(screen(feeding)).contains("Boma hay " + id + ", 40 bale, Reorder at: 20 bale, Unit price: 300 KES, D, Dairy meal "
                + id + ", 120 kg, Reorder at: 20 kg, Unit price: 45 KES"));

        // A feeding program is written straight into the local database for catalog row F1 plus
        // the suffix. The fourth tab's refresh must then list it along with MILKER.
        new com.apps.intersofteagles.myherd.DB.DbHandler(feeding).addProgram(new com.apps.intersofteagles.myherd.POJOs.FProgram(
                "F1" + id, "MILKER", "12", "unsent", null, "3", "4.0", "540.0", LocalDate.now().toString()));
        onScreen(this.<TabLayout>view(screen(feeding), R.id.tabs).getTabAt(3).view).performClick();
        shadowOf(feeding).clickMenuItem(R.id.refresh);
        idle();
        waitFor(() -> visible(screen(feeding)).contains("F1" + id) && visible(screen(feeding)).contains("MILKER"));
    }

    @Test
    public void v1BreedingKeepsASemenCatalog() {
        BreedingActivity breeding = launch(BreedingActivity.class);
        fab(breeding, R.id.semen);
        AddActivity add = open(breeding, AddActivity.class);
        click(form(add), R.id.add);
        assertEquals("Required", String.valueOf(this.<TextView>view(form(add), R.id.bull_code).getError()));
        for (String[] bull : new String[][]{{"Friesian Star", "FS01", "Friesian", "10", "2500"}, {"Jersey King", "JK02", "Jersey", "5", "1800"}}) {
            int i = 0;
            // The fields are filled in the order of the array: name, code, breed, straws, cost.
            for (int field : new int[]{R.id.bull_name, R.id.bull_code, R.id.breed, R.id.straws, R.id.cost}) set(form(add), field, bull[i++]);
            click(form(add), R.id.add);
        }
        back(add, breeding);
        tap(screen(breeding), R.id.semen_catalog);
        // The semen catalog lists both bulls, with each cost grouped by thousands.
        waitFor(() -> visible(screen(breeding)).contains("Semen catalog, Friesian Star, FS01, Breed: Friesian, Straws: 10, Ksh 2,500, Jersey King, JK02, "
                + "Breed: Jersey, Straws: 5, Ksh 1,800"));
    }

    @Test
    public void v1StatisticsShowsTheMonthsBestAndWorstCow() {
        addCow("Daisy", "D01", "MILKER");
        addCow("Kerry", "K02", "MILKER");
        // Milk is entered on the v2 milking screen for today, so it falls in the current month the
        // statistics cover: 12 + 9 = 21 litres, DAISY best and KERRY worst.
        MilkActivity milking = home(R.id.milking, MilkActivity.class);
        AddActivity add = add(milking);
        LocalDate today = LocalDate.now();
        for (String[] cow : new String[][]{{"DAISY", "12"}, {"KERRY", "9"}}) {
            pickCow(add, form(add).findViewById(R.id.select_cow), cow[0]);
            pickDate(add, form(add).findViewById(R.id.date), today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
            set(form(add), R.id.am, cow[1]);
            click(form(add), R.id.add);
        }
        back(add, milking);
        back(milking, dash);
        StatisticsActivity stats = launch(StatisticsActivity.class);
        click(screen(stats), R.id.best_client);
        // Asking for the best client before clients are loaded gives a toast instead.
        assertEquals("Ensure you have loaded all your clients first", ShadowToast.getTextOfLatestToast());
        waitFor(() -> visible(screen(stats)).contains("21.0 Lts, 0.0 Ksh, DAISY, 12.0 Lts, KERRY, 9.0 Lts"));

        // CANCEL keeps the targets as they were, and a target that is no number is not taken.
        for (String[] entry : new String[][]{{"500", "CANCEL"}, {".", "SAVE"}}) {
            shadowOf(stats).clickMenuItem(R.id.action_set_target);
            idle();
            androidx.appcompat.app.AlertDialog targets = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            onScreen((CheckBox) targets.findViewById(R.id.auto)).performClick();
            idle();
            onScreen((TextView) targets.findViewById(R.id.milk)).setText(entry[0]);
            onScreen(targets.getButton(entry[1].equals("SAVE") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE)).performClick();
            idle();
            assertFalse(stats.getSharedPreferences("MyHerdSettings", 0).contains("mTarget"));
        }
        assertFalse(stats.getSharedPreferences("MyHerdSettings", 0).getBoolean("auto", true));
    }

    @Test
    public void v1VetsAreListedByLocationAndPicked() {
        String id = unique();
        publish("experts", "[{name: 'Dr Otieno " + id + "', location: 'Kiambu', company: 'Kiambu Vets', mobile: '0733000000', services: 'Treatment'},"
                + "{name: 'Dr Achieng " + id + "', location: 'Nakuru', company: 'Rift Vets', mobile: '0733000001', services: 'AI'}]");
        VetsActivity vets = launch(VetsActivity.class);
        RecyclerView list = vets.findViewById(R.id.recycler);
        // The location spinner starts on the first location, so only the Kiambu vet shows;
        // choosing item 1 switches the list to the Nakuru vet.
        waitFor(() -> visible(list).equals("[Dr Otieno " + id + ", Location: Kiambu, Chat]"));
        onScreen((Spinner) vets.findViewById(R.id.location)).setSelection(1);
        idle();
        assertEquals("[Dr Achieng " + id + ", Location: Nakuru, Chat]", visible(list));
        back(vets, dash);

        // The picker lists vets registered as experts; expert() answers the id that the picked
        // result must carry.
        String otieno = expert("Dr Otieno " + id, id + "1");
        expert("Dr Achieng " + id, id + "2");
        VetPicker picker = launch(VetPicker.class);
        RecyclerView vetList = picker.findViewById(R.id.recycler);
        waitFor(() -> visible(vetList).equals("[Dr Achieng " + id + ", Location: Kiambu, Dr Otieno " + id + ", Location: Kiambu]"));
        click(screen(picker), R.id.search);
        SearchView search = (SearchView) ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        onScreen(search).setQuery("Dr Kamau", false);
        idle();
        assertEquals("[]", visible(vetList));
        search.setQuery("", false);
        // A lower-case query finds the vet, so the search ignores case.
        search.setQuery("otieno", false);
        idle();
        onScreen(row(vetList, "Dr Otieno " + id)).performClick();
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(Arrays.asList(otieno, "Dr Otieno " + id), Arrays.asList(picked.getStringExtra("id"), picked.getStringExtra("name")));
    }

    @Test
    public void v1VendorCategoriesListTheirVendors() {
        String id = unique();
        publish("organizations", "[" + vendor(id, "Limuru Agrovet " + id, "AGROVETS") + "," + vendor(id + "1", "Kikuyu Agrovet " + id, "AGROVETS") + ","
                + vendor(id + "2", "Nakuru Feeds " + id, "FEEDS") + "]");
        VendorActivity vendors = launch(VendorActivity.class);
        tap(screen(vendors), R.id.agrovets);
        CompanyActivity agrovets = open(vendors, CompanyActivity.class);
        RecyclerView list = agrovets.findViewById(R.id.recycler);
        // The agrovets category lists both agrovet vendors and leaves out the feeds vendor.
        waitFor(() -> rows(list).contains("[Kikuyu Agrovet " + id + ", Location: Limuru, Website: www.example.com]"));
        assertTrue(rows(list).contains("[Limuru Agrovet " + id + ", Location: Limuru, Website: www.example.com]"));
        assertFalse(rows(list).toString().contains("Nakuru Feeds " + id));
    }

    @Test
    public void milkSaleSummaryShowsTheTotals() {
        signedUp(newPhone(), "4321");
        MilksaleSummry summary = new MilksaleSummry();
        Bundle args = new Bundle();
        // The dialog shows the two argument strings as given, ttm then ttc, and close dismisses
        // it.
        args.putString("ttm", "45.5 Lts");
        args.putString("ttc", "2,275 Ksh");
        summary.setArguments(args);
        summary.show(((FragmentActivity) dash).getSupportFragmentManager(), "summary");
        idle();
        assertEquals("[45.5 Lts, 2,275 Ksh]", visible(dialog()));
        click(dialog(), R.id.close);
        assertFalse(summary.isAdded());
    }

    /** The phone's contacts, as its contacts provider answers: two with mobile numbers, one with a home number only. */
    public static class Contacts extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers two queries. For the contacts URI it lists all three people, each marked as
            // having a number. Any other URI is treated as the phone query for the contact whose
            // id is in args[0], so a null args throws. The columns data1 and data2 are the number
            // and its type, as ContactsContract.CommonDataKinds.Phone names them.
            if (uri.equals(android.provider.ContactsContract.Contacts.CONTENT_URI)) {
                android.database.MatrixCursor people = new android.database.MatrixCursor(new String[]{"_id", "has_phone_number", "display_name"});
                people.addRow(new Object[]{"1", "1", "Wanjiru"});
                people.addRow(new Object[]{"2", "1", "Kamau"});
                people.addRow(new Object[]{"3", "1", "Home line"});
                return people;
            }
            android.database.MatrixCursor phones = new android.database.MatrixCursor(new String[]{"data1", "data2"});
            int type = android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            if (args[0].equals("1")) phones.addRow(new Object[]{"0722111111", type});
            if (args[0].equals("2")) phones.addRow(new Object[]{"0722222222", type});
            // The third contact has only a home number, and the picker's list leaves it out.
            if (args[0].equals("3")) phones.addRow(new Object[]{"0202333333", android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME});
            return phones;
        }

        /**
         * The remaining provider methods are not reached by the test and answer neutral values.
         */
        public boolean onCreate() {
            return true;
        }

        public String getType(android.net.Uri uri) {
            return null;
        }

        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsPickerInvitesTheContactsPicked() {
        // Registers the provider under the contacts authority so the picker's resolver queries
        // reach it.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, new Contacts());
        ContactsPicker picker = launch(ContactsPicker.class);
        allow(picker);
        RecyclerView list = picker.findViewById(R.id.recycler);
        // Only the two mobile contacts are listed, sorted by name, although the provider answers
        // them in the other order.
        waitFor(() -> visible(list).equals("[Kamau  0722222222, Wanjiru  0722111111]"));
        for (String contact : new String[]{"Kamau  0722222222", "Wanjiru  0722111111"}) onScreen(row(list, contact)).performClick();
        // The home button sends the invites. The last SMS goes to the number picked last and
        // carries the invite link, and the picker stays open.
        menu(picker, android.R.id.home);
        assertEquals("Sending invite", ShadowToast.getTextOfLatestToast());
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0722111111", sms.getDestinationAddress());
        assertTrue(sms.getText().contains("https://invite.example/app"));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void cowForSaleShowsTheCowAndCallsItsSeller() {
        signedUp(newPhone(), "4321");
        String[] ids = new String[2];
        String[][] cows = {{"DAISY", "Friesian", "2"}, {"BELLA", "Jersey", "1"}};
        for (int i = 0; i < 2; i++) {
            // Two cows are pushed under market/cows with generated keys, both offered by the
            // signed-up farmer.
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("market/cows").push();
            ids[i] = ref.getKey();
            ref.setValue(new CowSell(ids[i], MainActivity.USER_ID, cows[i][0], "Jane Wanjiku", "Limuru", cows[i][1], cows[i][2], "Black and white",
                    "MILKER", "1/3/2020", "70000", "Downsizing", Arrays.asList(12.5, 14.0), null, System.currentTimeMillis()));
        }
        // An id with no record leaves the details hidden.
        CowSellDetail missing = launch(CowSellDetail.class, "id", "no-such-cow");
        assertFalse(missing.findViewById(R.id.details).isShown());
        back(missing, dash);
        for (int i = 0; i < 2; i++) {
            CowSellDetail detail = launch(CowSellDetail.class, "id", ids[i]);
            waitFor(() -> detail.findViewById(R.id.details).isShown());
            assertEquals("[Jane Wanjiku, Limuru, " + cows[i][0] + ", " + cows[i][1] + ", 1/3/2020, " + cows[i][2] + ", Black and white, MILKER, Call, Email]",
                    visible(screen(detail)));
            // Call dials the seller's number, which here is the farmer's own mobile from
            // preferences.
            click(screen(detail), R.id.call);
            assertEquals("tel:" + C.prefs(dash).getString("mobile", ""), shadowOf(detail).getNextStartedActivity().getDataString());
            back(detail, dash);
        }
    }

    /** The name and phone the farmer's profile in the Firebase database holds. */
    private String user(String farmer) {
        // Reads the map stored under users/ plus the farmer's id and answers user_name and mobile
        // joined by a space.
        Map<?, ?> user = (Map<?, ?>) stored("users/" + farmer);
        return user.get("user_name") + " " + user.get("mobile");
    }

    /** Replies twice in the thread the reply screen shows, once with nothing typed. */
    private void replies(FeedbackReply reply, String thread) {
        // The first send has nothing typed, and the list ends with exactly two replies, so an
        // empty reply is not posted.
        waitFor(() -> visible(screen(reply)).contains("Jane Wanjiku, Today, " + thread));
        click(screen(reply), R.id.send);
        for (String text : new String[]{"Check the water supply", "Thanks"}) {
            set(screen(reply), R.id.reply, text);
            click(screen(reply), R.id.send);
            waitFor(() -> text(screen(reply), R.id.reply).isEmpty());
        }
        RecyclerView list = reply.findViewById(R.id.reply_recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(visible(rowAt(list, 0)).startsWith("[Jane Wanjiku, Check the water supply,"));
        assertTrue(visible(rowAt(list, 1)).startsWith("[Jane Wanjiku, Thanks,"));
    }

    /** What each row of the list shows, scrolled into view in turn. */
    private List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // The row count comes from the adapter rather than the laid-out children, so rows off
        // screen are included.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(visible(rowAt(list, i)));
        return rows;
    }

    /** The row at a position of the list, scrolled into view. */
    private View rowAt(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition answers null for a row that is not laid out, so the
        // list is scrolled there and idled first.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Grants the permissions the screen last asked for, as the user does in the system's prompt. */
    private void allow(Activity activity) {
        // With no request there is nothing to grant. The result array is all zeros, and 0 is
        // PERMISSION_GRANTED, so every permission asked for is reported as granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) return;
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        idle();
    }

    /** Opens the screen's floating action menu and taps one of its buttons. */
    private void fab(Activity host, int button) {
        // The menu button is a private field of the fab menu view, reached by reflection.
        onScreen((View) ReflectionHelpers.getField(host.findViewById(R.id.fab_menu), "mMenuButton")).performClick();
        tap(screen(host), button);
    }

    /** Taps a control once it has moved onto the screen (menus slide their buttons in). */
    private void tap(View root, int id) {
        View control = root.findViewById(id);
        waitFor(() -> {
            // Each poll asks the parents to scroll the control into view. The tap waits until the
            // control is shown and has a visible rectangle on screen.
            control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
            return control.isShown() && control.getGlobalVisibleRect(new Rect());
        });
        click(root, id);
    }

    private void menu(Activity activity, int item) {
        // idle() lets the work posted by the menu item's handler run before the caller checks
        // results.
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    private <T extends View> T view(View root, int id) {
        // Asserting non-null turns a missing id into a direct failure rather than a
        // NullPointerException later.
        T found = root.findViewById(id);
        assertNotNull(found);
        return found;
    }

    /** Taps the tab of that title and lets the pager scroll to its page; answers the page's view. */
    private View tab(Activity host, int tabsId, int pagerId, String title) {
        TabLayout tabs = host.findViewById(tabsId);
        // Every tab whose title matches is clicked. With no match, the pager stays on its current
        // page and that page is answered.
        for (int i = 0; i < tabs.getTabCount(); i++)
            if (title.contentEquals(tabs.getTabAt(i).getText())) onScreen(tabs.getTabAt(i).view).performClick();
        return scrolled(host.findViewById(pagerId));
    }

    /** Lets the pager scroll to its current page (the scroll advances as frames are drawn); answers the page's view. */
    private View scrolled(ViewPager pager) {
        waitFor(() -> {
            pager.computeScroll();
            // The pager is settled when its scroll offset equals the current item times its width;
            // for example, item 2 on a 1080-pixel pager settles at 2160.
            return pager.getScrollX() == pager.getCurrentItem() * pager.getWidth();
        });
        idle();
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).requireView();
    }
}
