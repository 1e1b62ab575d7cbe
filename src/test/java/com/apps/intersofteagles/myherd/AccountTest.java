/*
 * Runs the app's activities under Robolectric and drives them through their views, dialogs and
 * menus. The outcome is then checked on screen, in toasts and notifications, in the app's shared
 * preferences and in the in-process backend. The backend's static maps POSTS and ACCOUNTS are
 * reached by reflection, and their contents are read and written under a lock on
 * backend.Backend.class. Helpers at the end open Extras and Home tiles, upgrade to GOLD, fill the
 * loan and insurance profile step and answer the latest dialog, so positive, pick and alert must
 * come right after the action that opens that dialog.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.apps.intersofteagles.myherd.Activity.Gallery;
import com.apps.intersofteagles.myherd.Activity.InsuranceActivity;
import com.apps.intersofteagles.myherd.Activity.LoanActivity;
import com.apps.intersofteagles.myherd.Activity.LoanInformation;
import com.apps.intersofteagles.myherd.Activity.MakeInquiry;
import com.apps.intersofteagles.myherd.Activity.PasswordReset;
import com.apps.intersofteagles.myherd.Activity.PaymentActivity;
import com.apps.intersofteagles.myherd.Activity.SignIn;
import com.apps.intersofteagles.myherd.Activity.SubscribeActivity;
import com.apps.intersofteagles.myherd.Activity.v2.DashBoard;
import com.apps.intersofteagles.myherd.Activity.v2.PricingActivity;
import com.apps.intersofteagles.myherd.Activity.v2.TutorialsActivity;
import com.apps.intersofteagles.myherd.Commoners.AlarmReceiver;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.Fragment.v2.ExtrasFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.HomeFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.MyProfileFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.SignInFragment;
import com.apps.intersofteagles.myherd.Insurance.GetInsurance;
import com.apps.intersofteagles.myherd.Loans.DataValidation;
import com.apps.intersofteagles.myherd.Loans.GetLoan;
import com.apps.intersofteagles.myherd.Loans.LoanAmount;
import com.apps.intersofteagles.myherd.Loans.Profile;
import com.apps.intersofteagles.myherd.enums.ViewContext;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Account jobs (password recovery, profile, photo, packages, subscription, forced update, tutorials), the trial,
 * subscription and package gates, loans and insurance, and the background jobs (upload, deletions, alarm). */
public class AccountTest extends AppTest {

    /**
     * Creates the account at the backend first, then asks for recovery from the password step that
     * follows the phone step. Recovery is expected to post notification 10, which opens SignIn,
     * and to send an SMS carrying the password.
     */
    @Test
    public void forgottenPasswordIsRecoveredFromThePasswordStep() throws Exception {
        String phone = newPhone();
        get("http://www.smart-cow.appspot.com/admin/signup_farmer?mobile=" + phone
                + "&password=pass22&first_name=Peter&second_name=Kamau&email=p%40example.com&county=Nyeri&location=Othaya&farm=Hilltop");
        Activity signUp = start();
        View step = atPhoneStep(signUp);
        type(step, R.id.phone, phone);
        click(step, R.id.submit);
        // The phone step is done once the fragment's view is no longer the phone step's view, that
        // is, once the next step has replaced it.
        waitFor(() -> shown(signUp, R.id.main_container, SignInFragment.class).requireView() != step);
        click(shown(signUp, R.id.main_container, SignInFragment.class).requireView(), R.id.forgot_password);

        Activity reset = next(signUp);
        assertEquals(PasswordReset.class, reset.getClass());
        // The reset form's password field takes the phone number without its first character.
        onScreen((EditText) reset.findViewById(R.id.password)).setText(phone.substring(1));
        click(reset.getWindow().getDecorView(), R.id.go);
        waitFor(reset::isFinishing);
        NotificationManager nm = (NotificationManager) reset.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 10 is the one expected for recovery.
        Notification n = shadowOf(nm).getNotification(10);
        assertEquals("Password recovery", shadowOf(n).getContentTitle().toString());
        assertEquals(SignIn.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The SMS is looked up under the farmer id that the backend's accounts tie to this phone.
        List<Map<String, String>> sms = posts("sms", farmerOf(phone));
        assertEquals(phone, sms.get(0).get("to"));
        // The password was set as pass22, and the message is expected to carry it in capitals.
        assertTrue(sms.get(0).get("text").contains("PASS22"));
    }

    /**
     * A new account starts on BASIC with a 14-day trial; a second start lands straight on
     * DashBoard.
     */
    @Test
    public void profileShowsFarmerPackageAndTrialCountdown() {
        assertTrue(texts(profile(signUp(newPhone(), "pw1234"))).contains("Trial ends in 14 Days"));
        Activity dash = start();
        assertEquals(DashBoard.class, dash.getClass());
        assertFalse("no forced update at the Remote Config defaults", dialogShowing());
        View profile = profile(dash);
        List<String> texts = texts(profile);
        assertTrue(texts.toString(), texts.contains("Jane Wanjiku"));
        assertTrue(texts.toString(), texts.contains("jane@example.com"));
        assertTrue(texts.toString(), texts.contains("PRICING: BASIC"));
        // Fourteen days are left because the account was made today.
        assertTrue(texts.toString(), texts.contains("Trial ends in 14 Days"));
    }

    @Test
    public void tutorialsListOpensTheVideo() {
        publish("videos", "[{title: 'Feeding dairy calves', url: 'https://videos.example/calves'}]");
        Activity dash = signUp(newPhone(), "pw1234");
        click(profile(dash), R.id.tutorials);
        Activity tutorials = next(dash);
        assertEquals(TutorialsActivity.class, tutorials.getClass());
        RecyclerView list = tutorials.findViewById(R.id.recycler);
        // Waits for the adapter to hold rows; idle() then runs pending main-thread work, so the
        // rows exist as children before one is read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        idle();
        // The video published here is expected as the list's last row.
        View row = list.getChildAt(list.getAdapter().getItemCount() - 1);
        assertTrue(texts(row).contains("Feeding dairy calves"));
        // A tap is expected to start an ACTION_VIEW Intent on the video's url rather than play it
        // in the app.
        onScreen(row).performClick();
        Intent view = shadowOf(tutorials).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://videos.example/calves", view.getDataString());
    }

    @Test
    public void upgradeToSilverAsksForTheBalance() {
        Activity dash = signUp(newPhone(), "pw1234");
        click(profile(dash), R.id.pricing);
        Activity pricing = next(dash);
        assertEquals(PricingActivity.class, pricing.getClass());
        ViewPager pager = pricing.findViewById(R.id.viewpager);
        TextView subscribe = pricing.findViewById(R.id.subscribe);
        // Ready means three package pages and the button reading COMPLETE PAYMENT, the label of
        // the page for the package already held.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3 && "COMPLETE PAYMENT".contentEquals(subscribe.getText()));
        // Page 1 is SILVER, one above the BASIC that a new account holds.
        pager.setCurrentItem(1);
        idle();
        assertEquals("UPGRADE TO SILVER", subscribe.getText().toString());
        onScreen(subscribe).performClick();
        idle();
        // Confirms the upgrade; the package changes in preferences before any payment is made.
        onScreen(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        androidx.appcompat.app.AlertDialog balance = alert("You have been upgraded to SILVER. Please proceed to pay the remaining amount");
        assertEquals("SILVER", prefs().getString("selected_package", ""));
        // pricing holds the amount still owed, 1000, which the payment screen shows later.
        assertEquals(1000f, prefs().getFloat("pricing", 0), 0);
        assertEquals("COMPLETE PAYMENT", subscribe.getText().toString());
        pager.setCurrentItem(0);
        idle();
        // After the upgrade, page 0 offers a downgrade because SILVER is now the held package.
        assertEquals("DOWNGRADE TO BASIC", subscribe.getText().toString());

        onScreen(balance.getButton(Dialog.BUTTON_POSITIVE)).performClick();
        Activity pay = next(pricing);
        assertEquals(PaymentActivity.class, pay.getClass());
        assertEquals("1000", ((TextView) pay.findViewById(R.id.amountText)).getText().toString());
    }

    /**
     * Day 14 still counts as the trial's last day and opens nothing. A start date nearly a year
     * back ends the trial, sets trial to false and opens SubscribeActivity.
     */
    @Test
    public void trialEndsAfterFourteenDaysAndTheSubscriptionGateHolds() {
        signUp(newPhone(), "pw1234");
        LocalDate today = LocalDate.now();
        prefs().edit().putString("date", date(today.minusDays(14))).apply();
        Activity dash = start();
        assertTrue(texts(profile(dash)).contains("Trial ends Today"));
        // Null means DashBoard started no other screen.
        assertEquals(null, shadowOf(dash).getNextStartedActivity());

        prefs().edit().putString("date", date(today.minusYears(1).plusDays(1))).apply();
        dash = start();
        assertFalse(prefs().getBoolean("trial", true));
        Activity subscribe = next(dash);
        assertEquals(SubscribeActivity.class, subscribe.getClass());

        // verify with no payment on record opens PaymentActivity for the 500 monthly fee.
        click(subscribe.getWindow().getDecorView(), R.id.verify);
        Activity pay = next(subscribe);
        assertEquals(PaymentActivity.class, pay.getClass());
        assertEquals("500", ((TextView) pay.findViewById(R.id.amountText)).getText().toString());

        // Once the backend holds a payment for this month, verify closes the subscription screen,
        // and the next start stays on DashBoard.
        payAtBackend(prefs().getString("farmerID", ""), 500);
        click(subscribe.getWindow().getDecorView(), R.id.verify);
        waitFor(subscribe::isFinishing);
        assertEquals("Thank you for choosing Smart Cow", ShadowToast.getTextOfLatestToast());
        dash = start();
        assertEquals(DashBoard.class, dash.getClass());
        idle();
        assertEquals(null, shadowOf(dash).getNextStartedActivity());
    }

    @Test
    public void subscriptionIsPaidByMpesaPushThatIsNeverConfirmed() {
        // The M-Pesa push is accepted, but its result never arrives here, so the payment stays
        // unconfirmed.
        Activity subscribe = expiredTrial();
        click(subscribe.getWindow().getDecorView(), R.id.pay);
        Activity pay = next(subscribe);
        assertEquals("Monthly Subscription", ((PaymentActivity) pay).getSupportActionBar().getTitle().toString());
        View progress = pay.findViewById(R.id.mpesaProgress);
        // The form is usable once the M-Pesa progress bar hides.
        waitFor(() -> progress.getVisibility() == View.GONE);
        onScreen((EditText) pay.findViewById(R.id.phone)).setText("0722000111");
        click(pay.getWindow().getDecorView(), R.id.pay);
        waitFor(() -> pay.findViewById(R.id.stk_success_card).getVisibility() == View.VISIBLE);
        assertTrue(texts(pay.findViewById(R.id.stk_success_card)).get(0).endsWith("on 0722000111's phone"));
        // Pushes are filed under "all" rather than a farmer id; the last one is this test's.
        Map<String, String> push = posts("mpesa", "all").get(posts("mpesa", "all").size() - 1);
        assertEquals("500", push.get("Amount"));
        // The typed 0722000111 reaches M-Pesa as 254722000111, with the leading 0 replaced by the
        // country code.
        assertEquals("254722000111", push.get("PhoneNumber"));
        // AccountReference joins the account code from preferences and MDate's pay format with a
        // hyphen.
        assertEquals(prefs().getString("code", "") + "-" + new MDate().getPayFormat(), push.get("AccountReference"));
        // Leaving is refused while the payment is still processing.
        pay.onBackPressed();
        assertEquals("Please wait until processing is done", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());
        // checkPayment returns false, since nothing confirmed the push.
        assertFalse(com.apps.intersofteagles.myherd.Commoners.Utils.INSTANCE.checkPayment(C.getDb(pay), prefs()));
    }

    @Test
    public void profilePhotoIsChangedFromTheGallery() throws Exception {
        Activity dash = signUp(newPhone(), "pw1234");
        String farmer = prefs().getString("farmerID", "");
        File picture = new File(dash.getCacheDir(), "cow.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a 60 by 40 JPEG whose width is checked after the upload.
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Media serves this path for any query, so the chosen content Uri resolves to the file
        // just written.
        Media.path = picture.getPath();
        // Registers Media under the authority "media", the authority of the Uri handed back to the
        // gallery below.
        Robolectric.setupContentProvider(Media.class, "media");

        click(profile(dash), R.id.editBtn);
        Activity gallery = next(dash);
        assertEquals(Gallery.class, gallery.getClass());
        shadowOf(gallery).clickMenuItem(R.id.edit);
        Intent chooser = shadowOf(gallery).getNextStartedActivityForResult().intent;
        // Answers the chooser as if a picture had been picked, with its Uri in the result's data.
        shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        waitFor(() -> "Done!".equals(ShadowToast.getTextOfLatestToast()));
        byte[][] stored = new byte[1][];
        // Reads the upload back from Firebase Storage at users/<farmer>, allowing up to 1 << 20
        // bytes, that is 1,048,576.
        FirebaseStorage.getInstance().getReference().child("users").child(farmer).getBytes(1 << 20).addOnSuccessListener(b -> stored[0] = b);
        idle();
        assertNotNull(stored[0]);
        Bitmap shown = BitmapFactory.decodeByteArray(stored[0], 0, stored[0].length);
        // Width 60 matches the picture written above.
        assertEquals(60, shown.getWidth());
        assertNotNull(C.get(farmer));
    }

    @Test
    public void forcedUpdateAsksOnlyForANewerVersion() {
        signUp(newPhone(), "pw1234");
        Map<String, Object> config = new HashMap<>();
        config.put("force_update_required", true);
        // 2.2.3 must not count as newer than the installed app, while 2.10.0 must. As text, 2.10.0
        // sorts below 2.2.3, so this pair passes only if versions are compared part by part as
        // numbers.
        config.put("force_update_current_version", "2.2.3");
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        start();
        assertFalse(dialogShowing());

        config.put("force_update_current_version", "2.10.0");
        FirebaseRemoteConfig.getInstance().setDefaults(config);
        Activity dash = start();
        androidx.appcompat.app.AlertDialog update = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertTrue(texts(update.getWindow().getDecorView()).contains("New version available"));
        onScreen(update.getButton(Dialog.BUTTON_POSITIVE)).performClick();
        idle();
        Intent store = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Accepting opens the Play Store page of the app's package and finishes DashBoard.
        assertEquals("https://play.google.com/store/apps/details?id=com.apps.intersofteagles.myherd", store.getDataString());
        assertTrue(dash.isFinishing());
    }

    @Test
    public void loanTileNeedsGoldThenTheFarmerAppliesForALoan() throws Exception {
        Activity dash = signUp(newPhone(), "pw1234");
        String farmer = prefs().getString("farmerID", "");
        // Records milk and sales for each of the last 60 days, i = 0 being today, so the loan's
        // data check finds history.
        for (int i = 0; i < 60; i++) {
            String day = LocalDate.now().minusDays(i).toString();
            get("http://www.smart-cow.appspot.com/dairy/milk_entry?farmerID=" + farmer + "&cow_id=1&m1=6&m2=5&m3=0&date=" + day);
            get("http://www.smart-cow.appspot.com/dairy/daily_milk_sales?farmerID=" + farmer + "&client_id=1&quantity=10&period=1&date=" + day);
        }
        // Loans need GOLD, and gold() upgrades without paying.
        gold(dash);
        // The position set here is expected back as lat -0.52 and lon 35.27 in the application.
        locate(-0.52, 35.27);
        Activity loan = tile(dash, 0);
        assertEquals(LoanActivity.class, loan.getClass());
        View intro = shown(loan, R.id.container, GetLoan.class).requireView();
        waitFor(() -> intro.findViewById(R.id.actionable).getVisibility() == View.VISIBLE);
        click(intro, R.id.next);
        // Accepts the dialog that follows the intro's next.
        positive();
        loanProfile(loan);
        View amount = shown(loan, R.id.container, LoanAmount.class).requireView();
        click(amount, R.id.type);
        // Item 1 of the loan types is Feed loan, as the posted loan_type shows.
        pick(1);
        onScreen((EditText) amount.findViewById(R.id.amount)).setText("50000");
        waitFor(() -> amount.findViewById(R.id.periodNode).getVisibility() == View.VISIBLE);
        click(amount, R.id.period);
        // Period item 1 is posted as repayment 6.
        pick(1);
        click(amount, R.id.next);
        View check = shown(loan, R.id.container, DataValidation.class).requireView();
        TextView next = check.findViewById(R.id.next);
        waitFor(() -> "FINISH".contentEquals(next.getText()));
        // With milk history present, the warning prompt stays hidden.
        assertEquals(View.GONE, check.findViewById(R.id.prompt).getVisibility());
        onScreen(next).performClick();
        alert("Your application has been sent.");
        // id_no and dependents are the values loanProfile types.
        Map<String, String> sent = posts("loans", farmer).get(0);
        assertEquals("Feed loan", sent.get("loan_type"));
        assertEquals("50000", sent.get("amount"));
        assertEquals("6", sent.get("repayment"));
        assertEquals("22334455", sent.get("id_no"));
        assertEquals("Jane", sent.get("first_name"));
        assertEquals("3", sent.get("dependents"));
        assertEquals("-0.52 35.27", sent.get("lat") + " " + sent.get("lon"));
        positive();
        assertTrue(loan.isFinishing());

        // A second visit shows the pending application and hides next, so another loan cannot be
        // started.
        Activity again = tile(dash, 0);
        View current = shown(again, R.id.container, GetLoan.class).requireView();
        waitFor(() -> current.findViewById(R.id.current_loan).getVisibility() == View.VISIBLE);
        List<String> texts = texts(current.findViewById(R.id.current_loan));
        assertTrue(texts.toString(), texts.contains("Feed loan") && texts.contains("Loan status: Pending"));
        assertEquals(View.GONE, current.findViewById(R.id.next).getVisibility());
    }

    @Test
    public void loanWithoutMilkHistoryIsRefusedAndInformationAndInquiryWork() throws Exception {
        // The only published loan topic, expected as the spinner's last entry.
        publish("loan_topics", "['Repayment']");
        Activity dash = signUp(newPhone(), "pw1234");
        String farmer = prefs().getString("farmerID", "");
        gold(dash);
        Activity loan = tile(dash, 0);
        View intro = shown(loan, R.id.container, GetLoan.class).requireView();
        waitFor(() -> intro.findViewById(R.id.actionable).getVisibility() == View.VISIBLE);

        click(intro, R.id.info);
        Activity info = next(loan);
        assertEquals(LoanInformation.class, info.getClass());
        online(info);
        TextView content = info.findViewById(R.id.content);
        waitFor(() -> content.getText().toString().contains("Your loan applications"));

        click(intro, R.id.inquire);
        Activity inquiry = next(loan);
        assertEquals(MakeInquiry.class, inquiry.getClass());
        online(inquiry);
        Spinner topics = inquiry.findViewById(R.id.topics);
        // Waits for the topics to load, then picks the last entry.
        waitFor(() -> topics.getAdapter() != null && topics.getAdapter().getCount() > 1);
        topics.setSelection(topics.getAdapter().getCount() - 1);
        onScreen((EditText) inquiry.findViewById(R.id.query)).setText("Can I repay weekly?");
        click(inquiry.getWindow().getDecorView(), R.id.send);
        waitFor(inquiry::isFinishing);
        assertEquals("Sent! We will get in touch", ShadowToast.getTextOfLatestToast());
        Map<String, String> asked = posts("inquiries", farmer).get(0);
        assertEquals("Repayment", asked.get("topic"));
        assertEquals("Can I repay weekly?", asked.get("question"));

        click(intro, R.id.next);
        positive();
        loanProfile(loan);
        View amount = shown(loan, R.id.container, LoanAmount.class).requireView();
        click(amount, R.id.type);
        pick(0);
        onScreen((EditText) amount.findViewById(R.id.amount)).setText("20000");
        waitFor(() -> amount.findViewById(R.id.periodNode).getVisibility() == View.VISIBLE);
        click(amount, R.id.period);
        pick(0);
        click(amount, R.id.next);
        View check = shown(loan, R.id.container, DataValidation.class).requireView();
        TextView next = check.findViewById(R.id.next);
        waitFor(() -> "FINISH".contentEquals(next.getText()));
        // Without milk records the data check shows its prompt, and FINISH only shows a toast,
        // closes the screen and posts nothing.
        assertEquals(View.VISIBLE, check.findViewById(R.id.prompt).getVisibility());
        onScreen(next).performClick();
        assertEquals("Please add more milk records", ShadowToast.getTextOfLatestToast());
        assertTrue(loan.isFinishing());
        assertTrue(posts("loans", farmer).isEmpty());
    }

    @Test
    public void goldFarmerAppliesForInsurance() {
        Activity dash = signUp(newPhone(), "pw1234");
        String farmer = prefs().getString("farmerID", "");
        // Before GOLD, the insurance tile opens no screen but a prompt, which is dismissed so that
        // gold() finds its own.
        assertEquals(null, tile(dash, 2));
        ShadowDialog.getLatestDialog().dismiss();
        gold(dash);
        Activity insurance = tile(dash, 2);
        assertEquals(InsuranceActivity.class, insurance.getClass());
        click(shown(insurance, R.id.container, GetInsurance.class).requireView(), R.id.next);
        // Insurance reuses the loan profile step.
        loanProfile(insurance);
        alert("Your request has been successfully submitted. We will contact you soon");
        assertEquals("22334455", posts("insurance", farmer).get(0).get("id_no"));
        // onDateSet(1980, 4, 12) in loanProfile counts months from 0, so month 4 is posted as 5,
        // with the day first.
        assertEquals("12/5/1980", posts("insurance", farmer).get(0).get("dob"));
        positive();
        assertTrue(insurance.isFinishing());
    }

    @Test
    public void unsentRecordsUploadOnConnectionAtMostEveryThreeHoursAndDeletionsFollow() throws Exception {
        Activity dash = signUp(newPhone(), "pw1234");
        String farmer = prefs().getString("farmerID", "");
        // Going online at start shows the uploader, which hides when the upload is done.
        online(dash);
        assertEquals(View.VISIBLE, dash.findViewById(R.id.uploader).getVisibility());
        waitFor(() -> dash.findViewById(R.id.uploader).getVisibility() == View.GONE);

        // Home tile 7 opens other income.
        Activity income = homeTile(dash, 7);
        click(income.getWindow().getDecorView(), R.id.add);
        Activity form = next(income);
        onScreen((EditText) form.findViewById(R.id.name)).setText("Manure");
        onScreen((EditText) form.findViewById(R.id.cost)).setText("1500");
        // The date field takes MDate's misc format.
        onScreen((TextView) form.findViewById(R.id.date)).setText(new MDate().getMisc());
        click(form.getWindow().getDecorView(), R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        Activity soon = start();
        // A second start within three hours of the last upload does not upload, so the new record
        // is not at the backend yet.
        online(soon);
        assertEquals(View.GONE, soon.findViewById(R.id.uploader).getVisibility());
        // The backend's other-income list for this farmer, read as text.
        String url = "https://www.smart-cow.appspot.com/android_other_income?farmerID=" + farmer;
        assertFalse(get(url).contains("Manure"));

        // Moves the last upload 4 hours back, 4 × 3600 × 1000 = 14,400,000 ms, past the three-hour
        // gap.
        prefs().edit().putLong("lastUploaded", System.currentTimeMillis() - 4 * 3600 * 1000L).apply();
        Activity later = start();
        online(later);
        View uploader = later.findViewById(R.id.uploader);
        assertEquals(View.VISIBLE, uploader.getVisibility());
        // The uploader lists one CheckBox per ViewContext in order; OtherIncome's box is checked
        // once its records are sent.
        CheckBox box = (CheckBox) ((ViewGroup) later.findViewById(R.id.uploads_parent)).getChildAt(ViewContext.OtherIncome.ordinal());
        waitFor(() -> uploader.getVisibility() == View.GONE);
        assertTrue(box.isChecked());
        // split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of Manure matches; exactly one means the record was not sent twice.
        assertEquals(1, get(url).split("Manure", -1).length - 1);

        income = homeTile(later, 7);
        RecyclerView list = income.findViewById(R.id.recycler);
        waitFor(() -> list.getChildCount() == 1);
        // A long click selects the row, so the delete action applies to it.
        list.getChildAt(0).performLongClick();
        click(income.getWindow().getDecorView(), R.id.delete);
        positive();
        waitFor(() -> {
            try {
                return !get(url).contains("Manure");
            } catch (Exception e) {
                // A failure of get becomes an AssertionError that ends the test.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void hourlyAlarmIsScheduledAndNotifiesUnseenNewsOnce() {
        // nanoTime makes the topic unique, so notifications left by other runs cannot be counted.
        String topic = "Milk prices up " + System.nanoTime();
        publish("news", "[{date: '" + LocalDate.now().plusDays(10) + "', topic: '" + topic + "', details: 'Cooperatives pay more from next month'}]");
        Activity dash = signUp(newPhone(), "pw1234");
        AlarmManager alarms = (AlarmManager) dash.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm repeats every hour and fires AlarmReceiver.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
        Intent run = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), run.getComponent().getClassName());

        NotificationManager nm = (NotificationManager) dash.getSystemService(Context.NOTIFICATION_SERVICE);
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // The receiver is expected to notify only from hour 8 to hour 21 inclusive, so outside
        // those hours no notification is expected at all.
        boolean daytime = hour >= 8 && hour <= 21;
        new AlarmReceiver().onReceive(dash.getApplicationContext(), run);
        if (daytime) waitFor(() -> news(nm, topic) == 1);
        // A second run must not notify the same news again.
        new AlarmReceiver().onReceive(dash.getApplicationContext(), run);
        long end = System.currentTimeMillis() + 3000;
        // Gives the second run 3 seconds to post a duplicate before counting.
        waitFor(() -> System.currentTimeMillis() > end);
        // Daytime expects exactly one notification despite two runs, and night expects none.
        assertEquals(daytime ? 1 : 0, news(nm, topic));
    }

    /** The device's media store: one picture, at the path given. */
    public static class Media extends ContentProvider {
        /**
         * Set before the provider is registered; query reads it on every call.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query returns one row whose DATA column is path, whatever the Uri or
            // projection.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a JPEG image.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, and delete and update return 0.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- helpers ----

    /** Opens an Extras tile (by position) and answers the screen it opened, or null for a prompt. */
    private Activity tile(Activity dash, int position) {
        click(dash.getWindow().getDecorView(), R.id.navigation_extras);
        RecyclerView grid = shown(dash, R.id.frame_container, ExtrasFragment.class).requireView().findViewById(R.id.modulesRecycler);
        // The holder exists only once the grid has laid out that position.
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        onScreen(grid.findViewHolderForAdapterPosition(position).itemView).performClick();
        idle();
        // Drops started intents that have no component, such as implicit ones, and leaves the
        // first explicit one for next().
        Intent started;
        while ((started = shadowOf(dash).peekNextStartedActivity()) != null && started.getComponent() == null) shadowOf(dash).getNextStartedActivity();
        return started == null ? null : next(dash);
    }

    /** Upgrades to GOLD through the upgrade prompt of a package tile, as the farmer does. */
    private void gold(Activity dash) {
        // With no GOLD yet, tile 0 opens no screen but the upgrade prompt, whose planName reads
        // SILVER.
        assertEquals(null, tile(dash, 0));
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SILVER", ((TextView) prompt.findViewById(R.id.planName)).getText().toString());
        click(prompt.getWindow().getDecorView(), R.id.upgrade);
        Activity pricing = next(dash);
        ViewPager pager = pricing.findViewById(R.id.viewpager);
        // The pricing pager opens on page 1, SILVER; page 2 is GOLD.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3 && pager.getCurrentItem() == 1);
        pager.setCurrentItem(2);
        idle();
        click(pricing.getWindow().getDecorView(), R.id.subscribe);
        positive();
        // The upgrade takes effect before payment, so the balance alert is dismissed and pricing
        // is closed without paying.
        alert("You have been upgraded to GOLD. Please proceed to pay the remaining amount").dismiss();
        pricing.finish();
        idle();
    }

    /** Fills the loan/insurance profile step (the rest comes from the account) and goes on. */
    private void loanProfile(Activity host) {
        Profile step = shown(host, R.id.container, Profile.class);
        View profile = step.requireView();
        click(profile, R.id.dob);
        // A year 17 years back is refused with a toast; months count from 0, so 0 is January.
        step.getDatelistener().onDateSet(null, LocalDate.now().getYear() - 17, 0, 5);
        assertEquals("You must be above 18 years old", ShadowToast.getTextOfLatestToast());
        TextView dob = profile.findViewById(R.id.dob);
        String shown = dob.getText().toString();
        LocalDate dayShort = LocalDate.now().minusYears(18).plusDays(1);
        // A date one day short of 18 years is also refused: the shown dob keeps its previous text.
        step.getDatelistener().onDateSet(null, dayShort.getYear(), dayShort.getMonthValue() - 1, dayShort.getDayOfMonth());
        assertEquals(shown, dob.getText().toString());
        step.getDatelistener().onDateSet(null, 1980, 4, 12);
        assertEquals("Jane", ((EditText) profile.findViewById(R.id.first_name)).getText().toString());
        onScreen((EditText) profile.findViewById(R.id.id_number)).setText("22334455");
        onScreen((EditText) profile.findViewById(R.id.po_box)).setText("120");
        onScreen((EditText) profile.findViewById(R.id.town)).setText("Kiambu");
        onScreen((EditText) profile.findViewById(R.id.dependents)).setText("3");
        click(profile, R.id.next);
    }

    /** The alert dialog on screen once it shows the given text. */
    private androidx.appcompat.app.AlertDialog alert(String text) {
        // Waits until the latest dialog is a showing AppCompat AlertDialog containing the text, so
        // an older dialog cannot satisfy it.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void positive() {
        // Acts on the latest dialog, so it must run right after that dialog opens.
        onScreen(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        idle();
    }

    /**
     * Taps entry item in the latest dialog's list, passing the index as both position and id.
     */
    private void pick(int item) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /** Opens a module tile of the Home tab (by position). */
    private Activity homeTile(Activity dash, int position) {
        // Unlike tile, this expects a screen to open and skips no intents.
        click(dash.getWindow().getDecorView(), R.id.navigation_home);
        RecyclerView grid = shown(dash, R.id.frame_container, HomeFragment.class).requireView().findViewById(R.id.modulesRecycler);
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        onScreen(grid.findViewHolderForAdapterPosition(position).itemView).performClick();
        return next(dash);
    }

    private static int news(NotificationManager nm, String topic) {
        // Counts notifications by title; String.valueOf turns a missing title into the text
        // "null", which none of the topics used here equals.
        int n = 0;
        for (Notification notification : shadowOf(nm).getAllNotifications())
            if (topic.equals(String.valueOf(shadowOf(notification).getContentTitle()))) n++;
        return n;
    }

    /** A farmer whose trial ended: the launcher's DashBoard sends them to SubscribeActivity. */
    private Activity expiredTrial() {
        signUp(newPhone(), "pw1234");
        // 15 days back is one day past the 14-day trial.
        prefs().edit().putString("date", date(LocalDate.now().minusDays(15))).apply();
        return next(start());
    }

    /** Records a payment for this month at the backend, as its payment provider would (test-only). */
    private static void payAtBackend(String farmer, int amount) {
        Map<String, Map<String, List<Map<String, String>>>> posts = backend("POSTS");
        LocalDate now = LocalDate.now();
        Map<String, String> payment = new HashMap<>();
        // nanoTime keeps _id and transaction_no distinct between payments.
        payment.put("_id", "p" + System.nanoTime());
        payment.put("month_paid", String.valueOf(now.getMonthValue()));
        payment.put("year_paid", String.valueOf(now.getYear()));
        payment.put("amount", String.valueOf(amount));
        payment.put("paid_by", "0722000111");
        payment.put("transaction_no", "QX" + System.nanoTime());
        // Written under the same lock that farmerOf and posts hold.
        synchronized (backend.Backend.class) {
            posts.computeIfAbsent("payments", k -> new HashMap<>()).computeIfAbsent(farmer, f -> new ArrayList<>()).add(payment);
        }
    }

    private static String date(LocalDate d) {
        // Unpadded day/month/year: day 5 of month 3 gives 5/3/ followed by the year.
        return d.getDayOfMonth() + "/" + d.getMonthValue() + "/" + d.getYear();
    }

    private View profile(Activity dash) {
        click(dash.getWindow().getDecorView(), R.id.navigation_profile);
        return shown(dash, R.id.frame_container, MyProfileFragment.class).requireView();
    }

    private static SharedPreferences prefs() {
        // The same SharedPreferences the app reads, through C.prefs on the Robolectric
        // application.
        return C.prefs(org.robolectric.RuntimeEnvironment.getApplication());
    }

    private static boolean dialogShowing() {
        // True if any dialog ever shown is still showing, not only the latest.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T> T backend(String field) {
        try {
            // getDeclaredField and setAccessible reach a private field, and get(null) works
            // because the field is static. The cast is unchecked, so a wrong T fails only where
            // the value is used.
            Field f = backend.Backend.class.getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String farmerOf(String phone) {
        Map<String, Map<String, String>> accounts = backend("ACCOUNTS");
        synchronized (backend.Backend.class) {
            // Scans all accounts for a matching mobile; an AssertionError follows when none
            // matches.
            for (Map<String, String> a : accounts.values()) if (phone.equals(a.get("mobile"))) return a.get("farmerID");
        }
        throw new AssertionError("no account " + phone);
    }

    private static List<Map<String, String>> posts(String kind, String farmer) {
        Map<String, Map<String, List<Map<String, String>>>> posts = backend("POSTS");
        synchronized (backend.Backend.class) {
            // A missing kind or farmer yields an empty list, so callers can test isEmpty rather
            // than null.
            return posts.getOrDefault(kind, Map.of()).getOrDefault(farmer, List.of());
        }
    }
}
