package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.apps.intersofteagles.myherd.Activity.v2.SplashActivity;
import com.apps.intersofteagles.myherd.POJOs.Vet;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.apps.intersofteagles.myherd.Fragment.v2.SignInFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.SignUpFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.SignUp_Intro;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.net.URL;
import java.util.Scanner;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Runs the app from its launcher under Robolectric, against the backend replacement. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /** Each test is a fresh install in a new process: the database handle an earlier test's app kept goes. */
    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(com.apps.intersofteagles.myherd.Commoners.C.class, "db", null);
        threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    private Set<Thread> threadsBefore;

    /** The app's worker threads that this test started. */
    protected List<Thread> workers() {
        List<Thread> workers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) workers.add(thread);
        return workers;
    }

    /**
     * The process ends with its test, and so do the app's worker threads: an upload sleeps a second before each record
     * type and reads the farmer ID, a static, as it goes, so left running it would post this test's records as the
     * next test's farmer.
     */
    @After
    public void processEnds() throws InterruptedException {
        for (Thread thread : workers()) {
            thread.interrupt();
            thread.join(5000);
        }
    }

    /** Starts the launcher and follows it to the screen it routes to. */
    protected Activity start() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return next(splash);
    }

    /** The activity that the given one started, created and resumed. */
    protected Activity next(Activity from) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null && intent[0].getComponent() != null);
        try {
            Class<? extends Activity> cls = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent[0]).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static int phones = 0;

    /** A phone number no other test uses. */
    protected static String newPhone() {
        return String.format("0711%06d", (System.nanoTime() / 1000 + ++phones) % 1000000);
    }

    protected View atPhoneStep(Activity signUp) {
        click(shown(signUp, R.id.main_container, SignUp_Intro.class).requireView(), R.id.proceed);
        return shown(signUp, R.id.main_container, SignInFragment.class).requireView();
    }

    protected View signUpForm(Activity signUp, String phone) {
        View step = atPhoneStep(signUp);
        type(step, R.id.phone, phone);
        click(step, R.id.submit);
        return shown(signUp, R.id.main_container, SignUpFragment.class).requireView();
    }

    protected void fill(View form, String password) {
        type(form, R.id.name, "Jane Wanjiku");
        type(form, R.id.farm, "Green Acres");
        type(form, R.id.location, "Limuru");
        type(form, R.id.email, "jane@example.com");
        type(form, R.id.password, password);
        click(form.findViewById(R.id.county), R.id.value);
        androidx.appcompat.app.AlertDialog counties = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        counties.getListView().performItemClick(null, 12, 12);
        idle();
    }

    protected static String get(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream()).useDelimiter("\\A")) {
            return in.next();
        }
    }

    /** Signs a new farmer up through the screens from the launcher; answers the DashBoard reached. */
    protected Activity signUp(String phone, String password) {
        Activity signUp = start();
        View form = signUpForm(signUp, phone);
        fill(form, password);
        click(form, R.id.submit);
        return next(signUp);
    }

    /** Runs the main looper (and the app's background replies) until the condition holds, 20 s at most. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types into one of the app's InputViews, as a user would into its text field. */
    protected void type(View parent, int inputId, String text) {
        View input = parent.findViewById(inputId);
        assertNotNull(input);
        onScreen((TextView) input.findViewById(R.id.value)).setText(text);
    }

    /** Taps the screen's search button and types into the toolbar search it opens, as a user does. */
    protected void search(Activity host, String query) {
        click(host.getWindow().getDecorView(), R.id.search);
        Menu menu = ((Toolbar) host.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isActionViewExpanded()) ((SearchView) menu.getItem(i).getActionView()).setQuery(query, false);
        }
        idle();
    }

    protected void click(View parent, int id) {
        onScreen(parent.findViewById(id)).performClick();
        idle();
    }

    /**
     * The view, once the screen is scrolled to it as a user would; fails unless it is shown with a size a user can see
     * and touch (a field or button that a layout hides or squeezes to nothing can't be used).
     */
    protected static <T extends View> T onScreen(T view) {
        assertNotNull(view);
        Rect seen = new Rect();
        if (!view.getGlobalVisibleRect(seen) || seen.height() < view.getHeight())
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        boolean visible = view.getGlobalVisibleRect(seen);
        View hidden = view;
        while (hidden.getVisibility() == View.VISIBLE && hidden.getParent() instanceof View) hidden = (View) hidden.getParent();
        assertTrue(view + " is not on screen (" + view.getWidth() + "x" + view.getHeight() + ", hidden by " + hidden
                + ", visible " + seen + ")", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && visible && seen.width() > 0);
        return view;
    }

    /** The fragment shown in a container of the activity, once one of the given class is there. */
    protected <T extends androidx.fragment.app.Fragment> T shown(Activity activity, int container, Class<T> cls) {
        androidx.fragment.app.FragmentManager manager = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager();
        waitFor(() -> cls.isInstance(manager.findFragmentById(container))
                && manager.findFragmentById(container).getView() != null);
        return cls.cast(manager.findFragmentById(container));
    }

    protected void idle() {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    protected <T extends View> T view(Activity activity, int id) {
        T view = activity.findViewById(id);
        assertNotNull(view);
        return view;
    }

    /** The texts of the text views on screen under the given view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return texts;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Draws the activity's window into a PNG file. */
    protected static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A farmer with an account on the backend (made elsewhere) signs in through the screens; answers the DashBoard. */
    protected Activity signIn(String phone, String password) {
        Activity signUp = start();
        View step = atPhoneStep(signUp);
        type(step, R.id.phone, phone);
        click(step, R.id.submit);
        waitFor(() -> shown(signUp, R.id.main_container, SignInFragment.class).requireView() != step);
        View passwordStep = shown(signUp, R.id.main_container, SignInFragment.class).requireView();
        type(passwordStep, R.id.password, password);
        click(passwordStep, R.id.submit);
        return next(signUp);
    }

    /** Makes an account on the backend, as a farmer who signed up on another phone; answers its farmerID. */
    protected static String account(String phone, String password) throws Exception {
        String reply = get("http://www.smart-cow.appspot.com/admin/signup_farmer?mobile=" + phone + "&password=" + password
                + "&first_name=Peter&second_name=Kamau&email=p%40example.com&county=Nyeri%20County&location=Othaya&farm=Hilltop");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"farmerID\":(\\d+)").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    /** The connectivity broadcast the device sends to a screen that registers for it. */
    protected void online(Activity activity) {
        activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Publishes items (a JSON array) in one of the backend's lists, as its operators would. */
    @SuppressWarnings("unchecked")
    protected static void publish(String list, String items) {
        synchronized (backend.Backend.class) {
            try {
                Field field = backend.Backend.class.getDeclaredField("LISTS");
                field.setAccessible(true);
                Map<String, Object> lists = (Map<String, Object>) field.get(null);
                ClassLoader loader = backend.Backend.class.getClassLoader();
                Object array = loader.loadClass("com.google.gson.JsonParser").getMethod("parseString", String.class).invoke(null, items);
                Object old = lists.get(list);
                if (old == null) lists.put(list, array);
                else old.getClass().getMethod("addAll", array.getClass()).invoke(old, array);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String unique() {
        return String.valueOf(System.nanoTime() % 100000000);
    }

    protected static String vendor(String id, String name, String category) {
        return "{\"row_id\":\"" + id + "\",\"company\":\"" + name + "\",\"category\":\"" + category + "\",\"website\":\"www.example.com\","
                + "\"postal_address\":\"P.O. Box 12\",\"tel\":\"0202000000\",\"city\":\"Limuru\",\"mobile\":\"0722000000\",\"country\":\"Kenya\","
                + "\"contact_person\":\"Ann Njeri\",\"email\":\"sales@example.com\",\"latitude\":\"-1.10\",\"longitude\":\"36.64\"}";
    }

    /** An expert as the experts' own app lists them in the database. */
    protected static String expert(String name, String expertID) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child("vets").push();
        Vet vet = new Vet();
        vet.setName(name);
        vet.setLocation("Kiambu");
        vet.setCompany("Kiambu Vet Services");
        vet.setMobile("0733000000");
        vet.setServices("Artificial insemination,Treatment,");
        vet.setLatitude("-1.17");
        vet.setLongitude("36.83");
        vet.setCounty("Kiambu County");
        vet.setEmail("vet@example.com");
        vet.setExpertID(expertID);
        ref.setValue(vet);
        return ref.getKey();
    }

    /** The farmer allows location and the device's GPS has a fix at the place (or is switched off, with null). */
    protected static void locate(Double latitude, Double longitude) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager manager = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, latitude != null);
        if (latitude == null) return;
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** Whether the activity started a screen of the class since last asked (the record is consumed). */
    protected static boolean started(Activity activity, Class<?> screen) {
        boolean found = false;
        for (android.content.Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName());
        return found;
    }

    /** What the Firebase database holds at a path, once it has answered. */
    protected static Object stored(String path) {
        Object[] value = {null, false};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue((Boolean) value[1]);
        return value[0];
    }
}
