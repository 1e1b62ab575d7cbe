/*
 * Drives the herd screens end to end: registering, editing and deleting cows, searching and
 * refreshing, profile tabs, photos, sales, deaths, uploading unsent rows, market adverts and
 * per-cow analysis. Each test checks the local DbHandler and also the server copy, read through
 * cows() or written with direct get requests. Every herd list row shows two texts, name then
 * category, so a name's index in texts halved gives its adapter position; details and the delete
 * selections rely on this. Milk and treatment records are inserted straight into the database,
 * where the screens pick them up.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.apps.intersofteagles.myherd.Activity.AnalysisActivity;
import com.apps.intersofteagles.myherd.Activity.Gallery;
import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.v2.cows.CowDetails;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.CowSell;
import com.apps.intersofteagles.myherd.POJOs.Cow_sale;
import com.apps.intersofteagles.myherd.POJOs.Death;
import com.apps.intersofteagles.myherd.POJOs.Treatment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The herd: cows registered, edited, deleted, listed, uploaded and downloaded through the app's screens. */
public class HerdTest extends ScreenTest {

    private static String cows() {
        try {
            // Reads the records stored on the server for the signed-in farmer. Any failure is
            // rethrown as an AssertionError, so callers need not declare a checked exception.
            return get("https://www.smart-cow.appspot.com/android_cow_records?farmerID=" + MainActivity.USER_ID);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void registerEditDeleteCow() throws Exception {
        final Activity herd = home();
        click(herd.findViewById(R.id.controls), R.id.add);
        View form = open(herd).findViewById(R.id.add_frame);
        fillCow(form, "Daisy", "c1", 1, 7);
        click(form, R.id.add_cow);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        fillCow(form, "Kerry", "c1", 2, 7);
        click(form, R.id.add_cow);
        // A second cow with a code already in the herd is refused.
        assertEquals("A cow with that code already exists", ShadowToast.getTextOfLatestToast());
        back();
        // Each row shows the name and category, and names are stored upper-cased.
        assertEquals(Arrays.asList("DAISY", "MILKER"), texts(list(herd)));
        // The lookup uses the upper-cased code. isUploaded turns true only after the background
        // upload.
        waitFor(() -> new DbHandler(herd).getCowByCode("C1").isUploaded());
        assertTrue(cows().contains("\"cowname\":\"DAISY\""));

        select(herd, R.id.edit, 0);
        Activity edit = open(herd);
        form = edit.findViewById(R.id.add_frame);
        // The form switches to edit mode, titled "Edit Cow", and is prefilled from the saved cow.
        assertEquals("Edit Cow", ((TextView) form.findViewById(R.id.add_cow)).getText().toString());
        assertEquals("Bull A", ((TextView) form.findViewById(R.id.sire)).getText().toString());
        onScreen((EditText) form.findViewById(R.id.name)).setText("Dolly");
        click(form, R.id.add_cow);
        assertTrue(edit.isFinishing());
        back();
        assertEquals(Arrays.asList("DOLLY", "MILKER"), texts(list(herd)));
        // Search ignores case, so "dol" matches DOLLY.
        search(herd, "dol");
        assertEquals(Arrays.asList("DOLLY", "MILKER"), texts(list(herd)));
        waitFor(() -> new DbHandler(herd).getCowByCode("C1").isUploaded());
        String stored = cows();
        // The server row is updated, not duplicated.
        assertTrue(stored, stored.contains("\"cowname\":\"DOLLY\"") && !stored.contains("DAISY"));

        select(herd, R.id.delete, 0);
        confirm();
        assertEquals(0, list(herd).getAdapter().getItemCount());
        // The local row is removed at once, and the server delete follows.
        assertEquals(null, new DbHandler(herd).getCowByCode("C1"));
        waitFor(() -> !cows().contains("DOLLY"));
    }

    @Test
    public void herdIsSearchedAndRefreshedFromTheServer() throws Exception {
        final Activity herd = home();
        register(herd, "Daisy", "c1", 1);
        idle();
        assertEquals(Arrays.asList("DAISY", "MILKER"), texts(list(herd)));
        // the empty herd downloaded on opening; this cow reaches the server after that
        get("https://www.smart-cow.appspot.com/dairy/cow_records?farmerID=" + MainActivity.USER_ID
                + "&code=K7&name=KERRY&breed=Jersey&category=DRY&dob=1/2/2019&birth_weight=31&lactations=2");

        // Swipe-to-refresh downloads the herd again, bringing in the cow added on the server.
        swipe(herd);
        waitFor(() -> list(herd).getAdapter().getItemCount() == 2);
        assertTrue(texts(list(herd)).containsAll(Arrays.asList("DAISY", "MILKER", "KERRY", "DRY")));
        Cow kerry = new DbHandler(herd).getCowByCode("K7");
        // The birth weight comes back as "31.0", and a downloaded cow counts as uploaded.
        assertEquals("31.0", kerry.getBw());
        assertTrue(kerry.isUploaded());

        // Search also matches cow codes.
        search(herd, "k7");
        assertEquals(Arrays.asList("KERRY", "DRY"), texts(list(herd)));
        search(herd, "dai");
        assertEquals(Arrays.asList("DAISY", "MILKER"), texts(list(herd)));
        search(herd, "");
        // An empty search restores both rows, two texts each.
        assertEquals(4, texts(list(herd)).size());

        // Each row contributes two texts, so the halved index is KERRY's adapter position.
        select(herd, R.id.delete, texts(list(herd)).indexOf("KERRY") / 2);
        confirm();
        assertEquals(Arrays.asList("DAISY", "MILKER"), texts(list(herd)));
        search(herd, "k");
        // After the delete, search finds nothing, so the row also left the data that is searched.
        assertEquals(Arrays.asList(), texts(list(herd)));
    }

    private Activity details(Activity herd, String name) {
        RecyclerView list = list(herd);
        // Relies on each row showing exactly two texts, so the halved index of the name is its
        // adapter position.
        onScreen(list.findViewHolderForAdapterPosition(texts(list).indexOf(name) / 2).itemView).performClick();
        return open(herd);
    }

    private static String value(View parent, int keyValueView) {
        // Each key-value field is an included layout whose inner value view holds the shown text.
        return ((TextView) parent.findViewById(keyValueView).findViewById(R.id.value)).getText().toString();
    }

    @Test
    public void cowProfileShowsItsDetailsMilkAndOnlyItsOwnHistory() throws Exception {
        final Activity herd = home();
        register(herd, "Daisy", "c1", 1);
        Cow kerry = register(herd, "Kerry", "k7", 2);
        DbHandler db = new DbHandler(herd);
        // Daisy gives am 5 and pm 4 on the first day, then am 6, noon 1 and pm 5 on the second.
        // Kerry's 30 litres must not count toward Daisy.
        db.insertMilk_record("C1", "DAISY", "3/2/2024", "am", 5);
        db.insertMilk_record("C1", "DAISY", "3/2/2024", "pm", 4);
        db.insertMilk_record("C1", "DAISY", "4/2/2024", "am", 6);
        db.insertMilk_record("C1", "DAISY", "4/2/2024", "noon", 1);
        db.insertMilk_record("C1", "DAISY", "4/2/2024", "pm", 5);
        db.insertMilk_record("K7", "KERRY", "4/2/2024", "am", 30);
        get("https://www.smart-cow.appspot.com/dairy/treatments?farmerID=" + MainActivity.USER_ID + "&cow_id=" + kerry.getId()
                + "&diagnosis=Foot+rot&treatment=Trim&vet=Dr+Otieno&cost=800&date=2/2/2024");
        get("https://www.smart-cow.appspot.com/dairy/breeding?farmerID=" + MainActivity.USER_ID + "&cow_id=" + kerry.getId()
                + "&heat_date=2024-02-01&bullname=Tusker&bullcode=T1&cost=900");

        // Kerry's tabs are opened first so that the history and services seeded for Kerry are seen
        // to load; Daisy's tabs must later show neither.
        Activity kerryDetails = details(herd, "KERRY");
        View treatments = tab(kerryDetails, 2);
        waitFor(() -> texts(treatments).contains("Foot rot"));
        View services = tab(kerryDetails, 3);
        waitFor(() -> texts(services).contains("Bull: Tusker"));
        back();

        Activity profile = details(herd, "DAISY");
        assertEquals(CowDetails.class, profile.getClass());
        View shown = tab(profile, 0);
        assertEquals("Jersey", value(shown, R.id.breed));
        assertEquals("MILKER", value(shown, R.id.category));
        assertEquals("Bull A", value(shown, R.id.sire));
        assertEquals("5/3/2020", value(shown, R.id.dob));
        View stats = tab(profile, 1);
        // 5 + 4 + 6 + 1 + 5 = 21 litres over two days gives a daily average of 10.50. The morning
        // average is (5 + 6) / 2 = 5.50, and noon is 1 / 2 = 0.50.
        assertEquals("21.0 Lts", ((TextView) stats.findViewById(R.id.total)).getText().toString());
        assertEquals("10.50 Lts", ((TextView) stats.findViewById(R.id.average)).getText().toString());
        assertEquals("5.50 Lts", ((TextView) stats.findViewById(R.id.am)).getText().toString());
        assertEquals("0.50 Lts", ((TextView) stats.findViewById(R.id.noon)).getText().toString());
        View history = tab(profile, 2);
        // Absence cannot be waited for, so idle lets loading settle before the check that nothing
        // of Kerry's appears.
        idle();
        assertTrue(texts(history).toString(), !texts(history).contains("Foot rot"));
        View breeding = tab(profile, 3);
        idle();
        assertTrue(texts(breeding).toString(), !texts(breeding).contains("Bull: Tusker"));
    }

    /** Red, give or take the JPEG the app stores. */
    private static boolean red(int pixel) {
        // The 240 and 16 bounds leave room for compression error around pure red.
        return Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16;
    }

    @Test
    public void cowPhotoIsPickedUploadedAndShownInTheGallery() throws Exception {
        final Activity herd = home();
        Cow daisy = register(herd, "Daisy", "c1", 1);
        Activity profile = details(herd, "DAISY");
        click(profile.getWindow().getDecorView(), R.id.change_pic);
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A 60 by 40 red PNG in the app's external Pictures dir is returned as the chooser's
        // result through the app's FileProvider authority.
        File picture = new File(profile.getExternalFilesDir("Pictures"), "daisy.png");
        Bitmap red = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = FileProvider.getUriForFile(profile, "com.apps.intersofteagles.myherd.provider", picture);
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // Accepting the photo finishes the profile with a "Photo saved" toast.
        waitFor(profile::isFinishing);
        assertEquals("Photo saved", ShadowToast.getTextOfLatestToast());
        back();

        // The upload is stored in Firebase Storage under images/ plus the farmer id and cow id
        // joined by a dash.
        String key = MainActivity.USER_ID + "-" + daisy.getId();
        byte[][] stored = new byte[1][];
        // getBytes fails for anything over 1 << 22 = 4,194,304 bytes. The one-slot array lets the
        // listener hand its result out.
        FirebaseStorage.getInstance().getReference().child("images/" + key).getBytes(1 << 22).addOnSuccessListener(b -> stored[0] = b);
        idle();
        Bitmap uploaded = BitmapFactory.decodeByteArray(stored[0], 0, stored[0].length);
        // The centre pixel (30, 20) must still read as red.
        assertTrue(red(uploaded.getPixel(30, 20)));

        C.remove(key);
        profile = details(herd, "DAISY");
        // A fresh profile's photo opens the Gallery, which must show the image at its full
        // 60-pixel width.
        click(profile.getWindow().getDecorView(), R.id.photo);
        Activity gallery = open(profile);
        assertEquals(Gallery.class, gallery.getClass());
        ImageView image = gallery.findViewById(R.id.image);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(60, shown.getWidth());
        assertTrue(red(shown.getPixel(10, 10)));
    }

    @Test
    public void soldCowLeavesTheHerdAndTheSaleReachesTheServer() throws Exception {
        final Activity herd = home();
        Cow daisy = register(herd, "Daisy", "c1", 1);
        register(herd, "Kerry", "k7", 2);
        // Tab 1 is the sales list.
        tab(herd, 1);
        click(herd.findViewById(R.id.controls), R.id.add);
        Activity add = open(herd);
        pick(add, R.id.name, "DAISY");
        View form = add.findViewById(R.id.add_frame);
        onScreen((TextView) form.findViewById(R.id.date)).setText("20/1/2024");
        onScreen((EditText) form.findViewById(R.id.client)).setText("Kamau");
        onScreen((EditText) form.findViewById(R.id.cost)).setText("65000");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back();
        // The sold cow shows in the sales list, and below it leaves the herd both locally and on
        // tab 0.
        assertTrue(texts(list(herd)).toString(), texts(list(herd)).contains("DAISY"));
        waitFor(() -> new DbHandler(herd).getCowSale("DAISY", "20/1/2024").isUploaded());
        assertEquals(null, new DbHandler(herd).getCowByCode("C1"));
        tab(herd, 0);
        assertEquals(Arrays.asList("KERRY", "DRY"), texts(list(herd)));

        String server = cows();
        // The server holds a row keyed by the cow's id, but no longer a cow row named DAISY.
        assertTrue(server, server.contains("\"cowcode\":\"" + daisy.getId() + "\",\"row_id\""));
        assertTrue(server, !server.contains("\"cowname\":\"DAISY\",\"name\""));
        // The local sale is deleted and the sales tab refreshed, which checks that the sale
        // downloads back with its client, price and the cow's id as code.
        new DbHandler(herd).deleteCowSale("DAISY", "20/1/2024");
        tab(herd, 1);
        swipe(herd);
        waitFor(() -> new DbHandler(herd).getCowSale("DAISY", "20/1/2024") != null);
        Cow_sale back = new DbHandler(herd).getCowSale("DAISY", "20/1/2024");
        assertEquals(Arrays.asList("Kamau", "65000", daisy.getId()), Arrays.asList(back.getClient(), back.getCost(), back.getCode()));
    }

    @Test
    public void deathRecordedFromTheProfileRoundTripsAndIsDeleted() throws Exception {
        final Activity herd = home();
        Cow daisy = register(herd, "Daisy", "c1", 1);
        register(herd, "Kerry", "k7", 2);
        Activity profile = details(herd, "DAISY");
        click(profile.getWindow().getDecorView(), R.id.kill_cow);
        View form = open(profile).findViewById(R.id.add_frame);
        assertEquals("DAISY", ((TextView) form.findViewById(R.id.name)).getText().toString());
        onScreen((TextView) form.findViewById(R.id.date)).setText("2/2/2024");
        onScreen((EditText) form.findViewById(R.id.cause)).setText("Bloat");
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        back();
        // Two backs: one off the death form, one off the profile.
        back();
        assertEquals(Arrays.asList("KERRY", "DRY"), texts(list(herd)));
        // Tab 2 lists deaths with the name and cause.
        tab(herd, 2);
        assertTrue(texts(list(herd)).toString(), texts(list(herd)).containsAll(Arrays.asList("DAISY", "Bloat")));
        DbHandler db = new DbHandler(herd);
        waitFor(() -> db.getDeath("DAISY", "2/2/2024").isUploaded());
        assertTrue(cows(), cows().contains("\"cowcode\":\"" + daisy.getId() + "\""));

        db.deleteDeath("DAISY", "2/2/2024");
        swipe(herd);
        // Also waits for the refresh spinner, the list's parent, to stop.
        waitFor(() -> db.getDeath("DAISY", "2/2/2024") != null && !((SwipeRefreshLayout) list(herd).getParent()).isRefreshing());
        Death back = db.getDeath("DAISY", "2/2/2024");
        // The cause comes back, the code is the cow's id, and the date is in year-month-day form.
        assertEquals(Arrays.asList("Bloat", daisy.getId(), "2024-02-02"), Arrays.asList(back.getCause(), back.getCode(), back.getDate()));

        select(herd, R.id.delete, 0);
        confirm();
        assertEquals(null, db.getDeath("DAISY", "2/2/2024"));
        // Deleting from the list removes the death locally at once and from the server later.
        waitFor(() -> !cows().contains("Bloat"));
    }

    @Test
    public void unsentHerdRecordsAreUploadedAndMarkedSent() throws Exception {
        final Activity herd = home();
        register(herd, "Daisy", "c1", 1);
        DbHandler db = new DbHandler(herd);
        // The list is reloaded when the upload's last step ends, a moment after the record is marked sent.
        waitFor(() -> !list(herd).hasPendingAdapterUpdates() && marks(herd).equals(Arrays.asList(true)));

        // A cow inserted straight into the database as "unsent" is only sent once the upload
        // button is pressed.
        db.addCow(new Cow("CALF ONE", "1/1/2024", "28", "Jersey", "0", "Brown", "", "CALF", "Bull A", "DAISY", "CF1",
                "unsent", "none", "Born here", "", "", "", "Active", "", "POOL"));
        swipe(herd);
        click(herd.findViewById(R.id.controls), R.id.upload);
        waitFor(() -> db.getCowByCode("CF1").isUploaded());
        String server = cows();
        // The server JSON keeps this field order, and the birth weight is a bare number.
        assertTrue(server, server.contains("\"cowname\":\"CALF ONE\",\"name\":\"CALF ONE\",\"code\":\"CF1\",\"breed\":\"Jersey\","
                + "\"sire\":\"Bull A\",\"dam\":\"DAISY\",\"lactations\":\"0\",\"bweight\":28"));
        // The regex takes the digits of the first "row_id" after CF1's code, and that server row
        // id must equal the local id.
        assertEquals(db.getCowByCode("CF1").getId(), server.replaceAll(".*\"code\":\"CF1\".*?\"row_id\":\"(\\d+)\".*", "$1"));
    }

    @Test
    public void cowAdvertisedForSaleIsPostedWithItsPriceAndMilk() throws Exception {
        final Activity herd = home();
        Cow daisy = register(herd, "Daisy", "c1", 1);
        java.util.Calendar now = java.util.Calendar.getInstance();
        // The milk dates are built as day/month/year in the current month, so both count as this
        // month's.
        String month = "/" + (now.get(java.util.Calendar.MONTH) + 1) + "/" + now.get(java.util.Calendar.YEAR);
        DbHandler db = new DbHandler(herd);
        db.insertMilk_record("C1", "DAISY", "1" + month, "am", 8);
        db.insertMilk_record("C1", "DAISY", "2" + month, "am", 12);
        Activity profile = details(herd, "DAISY");
        click(profile.getWindow().getDecorView(), R.id.sell_cow);
        Activity sell = open(profile);
        // Two mornings of 8 and 12 litres give an average of 10.
        assertEquals("10 Lts", ((TextView) sell.findViewById(R.id.average)).getText().toString());
        onScreen((EditText) sell.findViewById(R.id.cost)).setText("70000");
        onScreen((EditText) sell.findViewById(R.id.reason)).setText("Downsizing");
        click(sell.getWindow().getDecorView(), R.id.sell);
        waitFor(sell::isFinishing);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        CowSell[] posted = new CowSell[1];
        // The advert is read back from the database path market/cows plus the cow's id; idle lets
        // the single-value read complete.
        FirebaseDatabase.getInstance().getReference().child("market/cows/" + daisy.getId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        posted[0] = snapshot.getValue(CowSell.class);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        idle();
        // Production holds the two milk records.
        assertEquals(Arrays.asList("DAISY", MainActivity.USER_ID, "70000", "Downsizing", "Jane Wanjiku", "Jersey", 2),
                Arrays.asList(posted[0].getName(), posted[0].getUid(), posted[0].getCost(), posted[0].getReason(),
                        posted[0].getUsername(), posted[0].getBreed(), posted[0].getProduction().size()));
    }

    @Test
    public void cowAnalysisFromThePickerShowsItsShareOfTheHerdsMilk() throws Exception {
        final Activity herd = home();
        register(herd, "Daisy", "c1", 1);
        register(herd, "Kerry", "k7", 1);
        java.util.Calendar now = java.util.Calendar.getInstance();
        String month = "/" + (now.get(java.util.Calendar.MONTH) + 1) + "/" + now.get(java.util.Calendar.YEAR);
        DbHandler db = new DbHandler(herd);
        db.insertMilk_record("C1", "DAISY", "1" + month, "am", 10);
        db.insertMilk_record("C1", "DAISY", "2" + month, "pm", 20);
        db.insertMilk_record("K7", "KERRY", "2" + month, "am", 30);
        // A treatment for DAISY dated this month, which the analysis must count.
        db.addTreatment(new Treatment("DAISY", "Dr Otieno", 800, "Antibiotics", "Mastitis", "1" + month, "sent", "7", null, null, 500, 300));

        tab(herd, 1);
        click(herd.findViewById(R.id.controls), R.id.add);
        Activity add = open(herd);
        click(add.findViewById(R.id.add_frame), R.id.name);
        RecyclerView cows = list(open(add));
        // The picker row's analysis button opens the analysis screen without choosing the cow.
        onScreen(cows.findViewHolderForAdapterPosition(texts(cows).indexOf("DAISY") / 2).itemView.findViewById(R.id.analysis)).performClick();
        // screens.peek gives the top screen, here the picker that started the analysis.
        Activity analysis = open(screens.peek().get());
        assertEquals(AnalysisActivity.class, analysis.getClass());
        idle();
        assertEquals("Analysis for DAISY", ((TextView) analysis.findViewById(R.id.top)).getText().toString());
        // Daisy gives 10 + 20 = 30 litres over two days, an average of 15. The herd total is 60
        // litres, so her share is 30 / 60 = 50%.
        assertEquals("15 lts", ((TextView) analysis.findViewById(R.id.average)).getText().toString());
        assertEquals("50%", ((TextView) analysis.findViewById(R.id.percent)).getText().toString());
        assertEquals("Treatments (1)", ((TextView) analysis.findViewById(R.id.treatments)).getText().toString());
    }
}
