/*
 * Drives the forum screens end to end under Robolectric against a Firebase database: posting
 * topics, replying, deleting, attaching photos and reading class-room articles. Posts and replies
 * by another author are written straight into the database with byOther, so the app sees them
 * arrive as it would from another phone. Photo picking runs through the nested Photos provider,
 * which serves the one JPEG that pickPhoto writes. chooser finds the chooser intent the app
 * started, so the picked result can be delivered back to it. The admin case rewrites the backend's
 * account map by reflection before the first sign-in, so the app starts with that farmerID.
 */
package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.DiscussionActivity;
import com.apps.intersofteagles.myherd.Activity.Gallery;
import com.apps.intersofteagles.myherd.Fragment.DiscussionsFragment;
import com.apps.intersofteagles.myherd.Fragment.v2.ExtrasFragment;
import com.apps.intersofteagles.myherd.POJOs.Discussion;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The forum: discussions on the Chats tab, posting, replying, photos, my posts, class-room articles. */
public class ForumTest extends CommunityTest {

    /** A post or reply written by another farmer's app. */
    private static Discussion byOther(String path, String topic, String content) {
        // push() creates a new child with a generated key under path. That key becomes the
        // discussion id, so a reply written later under "forum/" plus this id lands in the
        // matching thread.
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(path).push();
        Discussion d = new Discussion();
        d.setId(ref.getKey());
        d.setTopic(topic);
        d.setContent(content);
        d.setUid("4800000000009999");
        d.setUsername("Peter Kamau");
        d.setTime(System.currentTimeMillis());
        // setValue writes the whole object under the generated key. Callers use the returned local
        // copy for its topic and id.
        ref.setValue(d);
        return d;
    }

    /** A photo in the phone's gallery, served by a content provider as a gallery app would (some give no type). */
    public static class Photos extends ContentProvider {
        /**
         * Shared by every provider instance and set by pickPhoto before each pick. query and
         * openFile serve this one file whatever URI is asked for.
         */
        static File file;

        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            // Paths starting with "/untyped/" get a null type, so a test can check that the app
            // still accepts a photo whose provider reports no MIME type.
            return uri.getPath().startsWith("/untyped/") ? null : "image/jpeg";
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row with a display name and a file path, whatever projection, selection
            // or order is asked for.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{file.getName(), file.getPath()});
            return c;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only, so the app can read and decode the image but cannot write back to
            // it.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Write operations change nothing; the provider only serves the one photo.
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Taps the activity's photo button and picks a photo from the gallery, if the app lets the farmer. */
    private void pickPhoto(Activity activity, int button) throws IOException {
        // Defaults to a typed URI on the gallery.test authority, which resolves through Photos.
        pickPhoto(activity, button, "content://gallery.test/cow.jpg");
    }

    private void pickPhoto(Activity activity, int button, String uri) throws IOException {
        // Writes a 64 by 48 solid brown JPEG into the activity's cache dir, rewriting it on each
        // call.
        Photos.file = new File(activity.getCacheDir(), "cow.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(120, 80, 40));
        try (FileOutputStream out = new FileOutputStream(Photos.file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Registers Photos under the authority used in the picked URIs; without this the app's
        // resolver could not open them.
        Robolectric.setupContentProvider(Photos.class, "gallery.test");
        click(activity.getWindow().getDecorView(), button);
        // The photo button opens a dialog, and its gallery entry is what starts the chooser.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.gallery);
        // receiveResult must be given the exact intent the activity started, so that the result
        // reaches the request the activity made.
        Intent pick = chooser(activity);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        // Lets the app's result handling and any loading it posts finish before returning.
        idle();
    }

    /** The photo chooser the activity started, or null. */
    private static Intent chooser(Activity activity) {
        // Each call to getNextStartedActivityForResult removes the intent it returns. Non-chooser
        // intents are therefore dropped, and a later call only sees starts made after the match.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; )
            if (Intent.ACTION_CHOOSER.equals(i.intent.getAction())) return i.intent;
        // Null means no chooser was started; photosNeedTheUploadPhotosModule relies on this for a
        // farmer without the module.
        return null;
    }

    @Test
    public void farmerPostsTopicAndReplies() {
        Activity dashBoard = signUp(newPhone(), "pw1");
        DiscussionsFragment list = chats(dashBoard);
        // The timestamp suffix makes the topic unique, so the row found below can only be the one
        // this test posted.
        String topic = "Milk drop " + System.nanoTime();
        post(dashBoard, topic, "My cows give less milk since Monday");
        RecyclerView rows = list.requireView().findViewById(R.id.recycler);
        waitFor(() -> texts(rows).contains(topic));

        // Opens the first row, which has to be the topic just posted.
        onScreen(rows.getChildAt(0)).performClick();
        Activity discussion = next(dashBoard);
        assertEquals(DiscussionActivity.class, discussion.getClass());
        waitFor(() -> texts(discussion.getWindow().getDecorView()).contains("My cows give less milk since Monday"));
        onScreen(this.<EditText>view(discussion, R.id.reply)).setText("Check the water supply");
        click(discussion.getWindow().getDecorView(), R.id.send);
        RecyclerView replies = view(discussion, R.id.recycler);
        waitFor(() -> texts(replies).contains("Check the water supply"));
        // Besides the reply text, the reply row must also show an author name.
        assertTrue(texts(replies).contains("Jane Wanjiku"));
    }

    @Test
    public void photosNeedTheUploadPhotosModule() throws IOException {
        Activity dashBoard = signUp(newPhone(), "pw1");
        DiscussionsFragment list = chats(dashBoard);
        // postForm leaves the form open without submitting, so the photo button can be tried both
        // before and after upgrading.
        Activity post = postForm(dashBoard, "Lump on udder", "See the photo");
        click(post.getWindow().getDecorView(), R.id.photo);
        // Without the module, the photo button shows a plan dialog naming the plan instead of
        // starting the chooser. The null check below proves that no chooser was started.
        assertEquals("SILVER", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.planName)).getText().toString());
        assertNull(chooser(post));

        upgrade(post);
        // The untyped URI makes Photos.getType return null, and the preview must still appear.
        pickPhoto(post, R.id.photo, "content://gallery.test/untyped/cow.jpg");
        waitFor(() -> view(post, R.id.preview_pane).isShown());
        submit(post);
        RecyclerView rows = list.requireView().findViewById(R.id.recycler);
        // The row must exist and carry an image view first. Its drawable arrives asynchronously,
        // hence the second wait.
        waitFor(() -> texts(rows).contains("Lump on udder") && rows.getChildAt(0).findViewById(R.id.image) != null);
        ImageView image = rows.getChildAt(0).findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);

        onScreen(rows.getChildAt(0)).performClick();
        Activity discussion = next(dashBoard);
        // The opened post shows its photo. The reply side has its own button, btn_photo, and uses
        // the default typed URI.
        waitFor(() -> view(discussion, R.id.photo).isShown());
        pickPhoto(discussion, R.id.btn_photo);
        onScreen(this.<EditText>view(discussion, R.id.reply)).setText("Mastitis, call the vet");
        click(discussion.getWindow().getDecorView(), R.id.send);
        RecyclerView replies = view(discussion, R.id.recycler);
        // Exactly one reply, with an image. Tapping it opens the Gallery screen for that photo.
        waitFor(() -> replies.getChildCount() == 1 && replies.getChildAt(0).findViewById(R.id.image) != null);
        onScreen(replies.getChildAt(0)).performClick();
        Activity gallery = next(discussion);
        assertEquals(Gallery.class, gallery.getClass());
        waitFor(() -> ((ImageView) view(gallery, R.id.image)).getDrawable() != null);
        // Once the drawable is set the progress bar must be hidden, so loading has really ended.
        assertFalse(view(gallery, R.id.progressBar).isShown());
    }

    private android.view.MenuItem deleteItem(Activity discussion) {
        // The delete action lives in the toolbar menu, and its visibility shows whether the app
        // treats the viewer as the author.
        return this.<androidx.appcompat.widget.Toolbar>view(discussion, R.id.toolbar).getMenu().findItem(R.id.delete);
    }

    @Test
    public void onlyTheAuthorDeletesAndAClosedDiscussionCloses() {
        Activity dashBoard = signUp(newPhone(), "pw1");
        DiscussionsFragment list = chats(dashBoard);
        Discussion other = byOther("discussions", "Other topic " + System.nanoTime(), "Whose heifer is this?");
        String mine = "My topic " + System.nanoTime();
        post(dashBoard, mine, "Selling hay");
        RecyclerView rows = list.requireView().findViewById(R.id.recycler);
        // Remembers the latest dialog, so the next check can prove that a long press on someone
        // else's row opened none.
        Object before = ShadowDialog.getLatestDialog();
        // performLongClick returns false when no handler consumed it, so another author's topic
        // offers no delete on a long press.
        assertFalse(row(rows, other.getTopic()).performLongClick());
        assertEquals(before, ShadowDialog.getLatestDialog());

        onScreen(row(rows, other.getTopic())).performClick();
        Activity discussion = next(dashBoard);
        waitFor(() -> texts(discussion.getWindow().getDecorView()).contains("Whose heifer is this?"));
        assertFalse(deleteItem(discussion).isVisible());
        // Writes another author's reply straight into this thread's "forum/" node while the screen
        // is open.
        byOther("forum/" + other.getId(), other.getTopic(), "Mine, she strayed");
        onScreen(this.<EditText>view(discussion, R.id.reply)).setText("Call the chief");
        click(discussion.getWindow().getDecorView(), R.id.send);
        RecyclerView replies = view(discussion, R.id.recycler);
        assertFalse(row(replies, "Mine, she strayed").performLongClick());
        // Only the signed-in farmer's own reply consumes a long press. The first item of the
        // dialog it opens deletes that reply.
        assertTrue(row(replies, "Call the chief").performLongClick());
        dialog().getListView().performItemClick(null, 0, 0);
        waitFor(() -> !texts(replies).contains("Call the chief"));
        // After the delete, exactly one reply remains in the thread node on the server: the other
        // author's.
        assertEquals(1, children("forum/" + other.getId()));

        // Removing the topic node on the server, not through the app, must close the open
        // discussion with a "Discussion closed" toast and drop the row from the list.
        FirebaseDatabase.getInstance().getReference().child("discussions").child(other.getId()).removeValue();
        waitFor(discussion::isFinishing);
        assertEquals("Discussion closed", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !texts(rows).contains(other.getTopic()));

        onScreen(row(rows, mine)).performClick();
        Activity own = next(dashBoard);
        // For the farmer's own topic the delete item turns visible once authorship is known, which
        // happens asynchronously.
        waitFor(() -> deleteItem(own).isVisible());
        shadowOf(own).clickMenuItem(R.id.delete);
        // The first dialog item confirms the delete. The screen then finishes and the topic leaves
        // the list.
        dialog().getListView().performItemClick(null, 0, 0);
        waitFor(own::isFinishing);
        waitFor(() -> !texts(rows).contains(mine));
    }

    /** Gives an account on the backend the farmerID that the app treats as its administrator's. */
    @SuppressWarnings("unchecked")
    private static void makeAdmin(String farmer) throws Exception {
        // The account map is static on the backend class, and the class monitor is held while the
        // entry moves between keys.
        synchronized (backend.Backend.class) {
            java.lang.reflect.Field field = backend.Backend.class.getDeclaredField("ACCOUNTS");
            field.setAccessible(true);
            java.util.Map<String, java.util.Map<String, String>> accounts = (java.util.Map<String, java.util.Map<String, String>>) field.get(null);
            // The farmer must already have an account, or account is null and put throws. The
            // entry is re-keyed under the fixed farmerID, and its own farmerID field is set to
            // match.
            java.util.Map<String, String> account = accounts.remove(farmer);
            account.put("farmerID", "5258247233601536");
            accounts.put("5258247233601536", account);
        }
    }

    @Test
    public void adminsArticlesFillTheClassRoom() throws Exception {
        // One timestamp suffix tags both the plain chat and the article, so the class-room checks
        // match only this test's posts.
        String phone = newPhone(), u = String.valueOf(System.nanoTime());
        // The id returned for the new login is the key that makeAdmin moves, and this happens
        // before the first sign-in.
        makeAdmin(account(phone, "pw3"));
        Activity dashBoard = signIn(phone, "pw3");
        chats(dashBoard);
        post(dashBoard, "Chat " + u, "Not an article");
        Activity post = postForm(dashBoard, "Silage making " + u, "Chop the maize at dough stage");
        CheckBox article = view(post, R.id.article);
        // The article checkbox is hidden until a photo is attached. Once a photo is picked, the
        // box shows already ticked.
        assertFalse(article.isShown());
        // This first tap comes before upgrading and meets the module check; after upgrade,
        // pickPhoto can reach the chooser.
        click(post.getWindow().getDecorView(), R.id.photo);
        upgrade(post);
        pickPhoto(post, R.id.photo);
        waitFor(article::isChecked);
        // An article also takes a short summary in the tldr field, and the reading screen must
        // show it along with the content.
        onScreen(this.<EditText>view(post, R.id.tldr)).setText("Good silage keeps a year");
        submit(post);

        click(dashBoard.getWindow().getDecorView(), R.id.navigation_extras);
        RecyclerView tiles = shown(dashBoard, R.id.frame_container, ExtrasFragment.class).requireView().findViewById(R.id.modulesRecycler);
        onScreen(row(tiles, "Events & Training")).performClick();
        Activity training = next(dashBoard);
        // The class room is the second page of the training screen. Its DiscussionsFragment is
        // found by type among the activity's fragments.
        page(training, 1);
        DiscussionsFragment classRoom = (DiscussionsFragment) ((FragmentActivity) training).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DiscussionsFragment).findFirst().get();
        RecyclerView articles = classRoom.requireView().findViewById(R.id.recycler);
        onScreen(row(articles, "Silage making " + u)).performClick();
        // The plain chat from the same admin must not be listed, only the post ticked as an
        // article.
        assertFalse(texts(articles).contains("Chat " + u));
        Activity reading = next(training);
        waitFor(() -> shows(reading, "Good silage keeps a year"));
        assertTrue(shows(reading, "Chop the maize at dough stage"));
    }
}
