package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.PostTopic;
import com.apps.intersofteagles.myherd.Activity.v2.PricingActivity;
import com.apps.intersofteagles.myherd.Fragment.DiscussionsFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the forum and Extras job tests. */
public abstract class CommunityTest extends AppTest {

    protected DiscussionsFragment chats(Activity dashBoard) {
        click(dashBoard.getWindow().getDecorView(), R.id.navigation_chats);
        return shown(dashBoard, R.id.frame_container, DiscussionsFragment.class);
    }

    protected Activity postForm(Activity dashBoard, String topic, String content) {
        click(dashBoard.getWindow().getDecorView(), R.id.fab);
        Activity post = next(dashBoard);
        assertEquals(PostTopic.class, post.getClass());
        onScreen(this.<EditText>view(post, R.id.topic)).setText(topic);
        onScreen(this.<EditText>view(post, R.id.content)).setText(content);
        return post;
    }

    protected void post(Activity dashBoard, String topic, String content) {
        submit(postForm(dashBoard, topic, content));
    }

    protected void submit(Activity post) {
        click(post.getWindow().getDecorView(), R.id.submit);
        waitFor(post::isFinishing);
    }

    /** The row of a list that shows the given text, scrolled into view. */
    protected View row(RecyclerView list, String text) {
        View[] found = {null};
        waitFor(() -> {
            for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
                list.scrollToPosition(p);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                for (int i = 0; i < list.getChildCount(); i++)
                    if (texts(list.getChildAt(i)).contains(text)) return (found[0] = list.getChildAt(i)) != null;
            }
            return false;
        });
        return found[0];
    }

    /** Answers the upgrade prompt on screen by taking the offered package in PricingActivity. */
    protected void upgrade(Activity from) {
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.upgrade);
        Activity pricing = next(from);
        assertEquals(PricingActivity.class, pricing.getClass());
        TextView subscribe = view(pricing, R.id.subscribe);
        waitFor(() -> "UPGRADE TO SILVER".equals(subscribe.getText().toString()));
        onScreen(subscribe).performClick();
        idle();
        onScreen(dialog().getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        waitFor(() -> "COMPLETE PAYMENT".equals(subscribe.getText().toString()));
        pricing.finish();
        idle();
    }

    /** How many children the database holds at the path now. */
    protected long children(String path) {
        long[] found = {-1};
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                found[0] = snapshot.getChildrenCount();
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> found[0] >= 0);
        return found[0];
    }

    /** Hands the result a finished screen set back to the screen that started it for one. */
    protected void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    protected static boolean shows(Activity activity, String text) {
        return texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    protected static boolean shows(android.app.Dialog dialog, String text) {
        return texts(dialog.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    /** The latest dialog shown, when it is an AlertDialog (else null). */
    protected static AlertDialog dialog() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** The title of an AlertDialog on screen. */
    protected static String titleOf(android.app.Dialog dialog) {
        TextView title = dialog == null ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /** The text view under root that shows exactly the text, or null. */
    protected static TextView withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Turns the screen's pager to a tab's page (at once: the pager's smooth scroll advances only when drawn). */
    protected void page(Activity activity, int index) {
        this.<androidx.viewpager.widget.ViewPager>view(activity, R.id.viewpager).setCurrentItem(index, false);
        idle();
    }

    /** The next screen the activity started, past the system's permission requests. */
    protected static android.content.Intent nextIntent(Activity activity) {
        android.content.Intent i;
        do i = shadowOf(activity).getNextStartedActivity();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    /** A form POST to the backend, as the app's other installs send them; answers the reply. */
    protected static String post(String url, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream()).useDelimiter("\\A")) {
            return in.next();
        }
    }

    /** The first view of a class under root, or null. */
    protected static View withClass(View root, Class<?> cls) {
        if (cls.isInstance(root)) return root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View found = withClass(((android.view.ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }
}
