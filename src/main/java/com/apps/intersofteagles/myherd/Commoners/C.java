/*
 * Static helpers shared across the app: a settings store and a single lazily built database
 * handler, form checks, pick-list dialogs bound to text fields, a vendor contact dialog, and a
 * chain of image and file helpers. Image loading checks the Universal Image Loader disk cache
 * through get first. On a miss it fetches bytes from Firebase Storage or a URL and decodes them
 * down-sampled through calculateSampleSize. Full-size results go back into the cache through
 * cache. The cache helpers depend on initImageLoader having run; until then cache returns without
 * saving and get reports a miss.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Adapters.SpinAdapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Vendor;
import com.apps.intersofteagles.myherd.R;
import com.apps.intersofteagles.myherd.Views.InputView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.Request;

import okio.Buffer;

public class C {

    public static final String
            REGISTRATION_COMPLETE = "registrationComplete",
            PUSH_NOTIFICATION = "pushNotification";
    /**
     * The URL fields below are built from this value once, when the class is initialized, so
     * assigning URL later does not change them.
     */
    public static String URL = "smart-cow";
    public static final int NOTIFICATION_STICKY = 111;
    public static final int NOTIFICATION_LAST_ID = 112;
    public static final int NOTIFICATION_ID = 100;
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;
    public static final int NOTIFICATION_MISC = 102;
    public static final int PAYMENT = 0;
    public static final int CHAT = 1;
    public static final int NOTIFICATION = 2;
    public static final int DISCUSSION = 3;
    public static final String KEY_VIEW_CONTEXT = "viewContext";
    public static String cooperatives_url = "http://www." + URL + ".example/android_chain_cooperatives";
    public static String vendors_url = "http://www." + URL + ".example/android_organizations";
    public static String vets_url = "http://www." + URL + ".example/android_chain_experts";
    public static String events_url = "http://www." + URL + ".example/android_farmers_events";
    public static String news_url = "http://www." + URL + ".example/android_chain_news";
    public static String order_history_url = "http://www." + URL + ".example/android_farmer_orders_history";
    /**
     * Computed at class load; it names the same folder that getTempImage and saveTemp build their
     * paths from.
     */
    public static String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Smart Cow";
    public static final String[] months = new String[]{
            "January",
            "February",
            "March",
            "April", "May", "June", "July",
            "August", "September", "October",
            "November", "December"};
    public static String farmerID = "farmerID";

    public static int IMAGE = 1;
    public static int PLAIN = 0;
    public static String CALF = "CALF";
    public static String MILKER = "MILKER";
    public static String unsent = "unsent";
    public static String[] topics = new String[]{"ALL", "Management", "Feeding", "Breeding", "Cow Health", "Dairy Equipment", "Milk Distribution", "Cow purchases", "General"};
    /**
     * Filled on first use by getDb and then shared by every caller.
     */
    private static DbHandler db;

    /**
     * Every call, whatever the context, opens the same private preferences file, so all screens
     * read and write one shared settings set.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("MyHerdSettings", Context.MODE_PRIVATE);
    }

    /**
     * Builds a static map URL with zoom 13, a 400x400 image and one red marker labelled L; %7C is
     * the URL-encoded '|' that separates the marker style from its position. For example, latitude
     * -1.29 and longitude 36.82 give "...label:L%7C-1.29,36.82&key=...".
     */
    public static String staticImageURl(LatLng latLng) {
        return "https://maps.googleapis.com/maps/api/staticmap?zoom=13" +
                "&size=400x400&markers=color:red%7Clabel:L%7C" +
                latLng.latitude + "," + latLng.longitude + "&key=" +
                "YOUR_MAPS_API_KEY";

    }

    /**
     * Only the context passed on the first call is used to build the handler; later calls return
     * that same instance and ignore their argument.
     */
    public static DbHandler getDb(Context context) {
        if (db == null){
            db = new DbHandler(context);
        }
        return db;
    }

    public static boolean isAdmin(){
        // equals is called on the literal, so a null USER_ID gives false instead of throwing.
        return "5258247233601536".equals(MainActivity.USER_ID);
    }

    /**
     * Writes the request body into an okio Buffer and reads it back as UTF-8 text; an IOException
     * during the write yields the fixed string "did not work" instead of propagating.
     */
    public static String bodyToString(final Request request) {
        try {
            final Request copy = request.newBuilder().build();
            final Buffer buffer = new Buffer();
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Scopes a cow id to the current user by joining with a dash: USER_ID "42" and cowId "7" give
     * "42-7".
     */
    public static String getFarmerCowId(String cowId){
        return MainActivity.USER_ID+"-"+cowId;
    }

    /**
     * Returns false if any visible EditText or InputView is empty. Hidden views and views of other
     * types are skipped. The loop does not stop at the first failure, so every empty field gets
     * its "Required" error in one pass. An empty argument list returns true.
     */
    public static boolean validated(View... views) {
        boolean validated = true;
        for (View view : views) {
            if (view.getVisibility() != View.VISIBLE)
                continue;
            if (view instanceof EditText) {
                EditText editText = (EditText) view;
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    editText.setError("Required");
                } else continue;
            } else if (view instanceof InputView) {
                InputView editText = (InputView) view;
                if (TextUtils.isEmpty(editText.getValue())) {
                    editText.setError("Required");
                    // Each empty InputView asks for focus in turn, so with several empty ones the
                    // last in the argument order ends up focused.
                    editText.focus();
                } else continue;
            } else {
                continue;
            }
            // Reached only for an empty visible field; every passing or ignored view continues
            // before this line.
            validated = false;
        }
        return validated;
    }

    /**
     * Fills the contact layout from the vendor and shows it with three actions: CALL, EMAIL and
     * WEBSITE. Each action catches its own launch failure and shows a toast, so a vendor without a
     * usable phone, mail app or site does not crash the screen. The name is upper-cased, so it
     * must not be null.
     */
    public static void showContacts(final Vendor company, final Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.fragment_company_contacts, null, false);
        ((TextView) view.findViewById(R.id.mobile)).setText(company.getMobile());
        ((TextView) view.findViewById(R.id.email)).setText(company.getEmail());
        ((TextView) view.findViewById(R.id.tel)).setText(company.getTel());
        ((TextView) view.findViewById(R.id.website)).setText(company.getWebsite());
        ((TextView) view.findViewById(R.id.location)).setText(company.getLocation());
        ((TextView) view.findViewById(R.id.name)).setText(company.getCompany_name().toUpperCase());
        ((TextView) view.findViewById(R.id.c_person)).setText(company.getContact_person());
        new AlertDialog.Builder(activity)
                .setView(view)
                .setPositiveButton("CALL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // ACTION_DIAL only opens the dialer with the number filled in; the
                            // user still places the call. It uses the landline field, not the
                            // mobile one.
                            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + company.getTel()));
                            activity.startActivity(i);
                        } catch (Exception e) {
                            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("EMAIL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent Email = new Intent(Intent.ACTION_SEND);
                        Email.setType("text/plain");
                        Email.putExtra(Intent.EXTRA_EMAIL,
                                new String[]{company.getEmail()});
                        Email.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n sent by " + activity.getResources().getString(R.string.app_name));
                        // This replaces the earlier "text/plain" type, so the chooser is filtered
                        // for mail-capable apps.
                        Email.setType("message/rfc822");
                        try {
                            activity.startActivity(Intent.createChooser(Email, "Send using..."));
                        } catch (Exception e) {
                            Toast.makeText(activity, "Unable to send email", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNeutralButton("WEBSITE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored website string is parsed as is. When no installed app can
                        // handle the resulting URI, startActivity throws and the toast below is
                        // shown.
                        Intent browsing = new Intent(Intent.ACTION_VIEW, Uri.parse(company.getWebsite()));
                        try {
                            activity.startActivity(browsing);
                        } catch (Exception e) {
                            Toast.makeText(activity, "Unable open website", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .create().show();
    }

    /**
     * Returns the view's text with surrounding whitespace trimmed.
     */
    public static String t(TextView editText) {
        String text;
        try {
            text = editText.getText().toString().trim();
        } catch (Exception e) {
            text = editText.getText().toString();
        }
        return text;

    }

    public static String getNumber(Double num) {
        // The pattern groups thousands and keeps at most two decimals, dropping trailing zeros:
        // 1234567.891 becomes "1,234,567.89" and 5.0 becomes "5".
        DecimalFormat formatter = new DecimalFormat("#,###.##");
        return formatter.format(num);
    }

    /**
     * Logs each name/value pair and, as a side effect, removes every pair whose value is null from
     * the caller's list. With [a=1, b=null, c=3], b is removed at index 1 and the index is stepped
     * back, so c, now at index 1, is still logged. Any exception is logged rather than thrown.
     */
    public static void print(final List<org.apache.http.NameValuePair> postParameters) {
        try {
            for (int i = 0; i < postParameters.size(); i++) {
                org.apache.http.NameValuePair nameValuePair = postParameters.get(i);
                if (nameValuePair.getValue() == null) {
                    postParameters.remove(i);
                    // stay on this index, the next element has shifted into it
                    i--;
                    continue;
                }
                Log.e("THE VALUES", nameValuePair.getName() + " = " + nameValuePair.getValue());
            }
        } catch (Exception e) {
            Log.e("ERROR PRINT", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Shows a user's photo. A cache hit is set synchronously. Otherwise one of two downloads
     * starts, capped at 3145728 bytes (3 MiB). The full photo is read from users/uid, decoded to
     * about 500 px and cached under the uid. A thumbnail is read from thumbs/uid, decoded to about
     * 200 px and not cached. No failure listener is attached, so on a failed download the view
     * keeps whatever it showed.
     */
    public static void loadUserPhoto(String uid, final ImageView image, boolean thumbsOnly) {
        if (uid == null) return;
        // The cache is keyed by the bare uid, so after a full photo has been cached, a thumbsOnly
        // call also gets that cached full image here.
        Bitmap bitmap = get(uid);
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
            return;
        }
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        if (!thumbsOnly) {
            storageRef.child("users").child(uid)
                    .getBytes(3145728)
                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(final byte[] data) {
                            Bitmap bitmap = imageFromBytes(data, 500, 500);
                            cache(bitmap, uid);
                            image.setImageBitmap(bitmap);
                        }
                    });
        }

        // This condition is the exact opposite of the earlier one, so exactly one download starts
        // per call.
        if (thumbsOnly) {
            storageRef.child("thumbs").child(uid)
                    .getBytes(3145728)
                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(final byte[] data) {
                            Bitmap bitmap = imageFromBytes(data, 200, 200);
                            image.setImageBitmap(bitmap);
                        }
                    });
        }
    }

    /**
     * Same flow as loadUserPhoto, reading from images/ instead of users/, plus an optional
     * progress view. The progress view is made visible first and hidden on a cache hit or a
     * successful download; if the download fails it stays visible.
     */
    public static void loadPhoto(String key, final ImageView image, boolean thumbsOnly, final View progress) {
        if (key == null) return;
        if (progress != null) progress.setVisibility(View.VISIBLE);
        Bitmap bitmap = get(key);
        if (bitmap != null) {
            if (progress != null) progress.setVisibility(View.GONE);
            image.setImageBitmap(bitmap);
            return;
        }
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        if (!thumbsOnly) {
            storageRef.child("images").child(key)
                    .getBytes(3145728)
                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(final byte[] data) {
                            Bitmap bitmap = imageFromBytes(data, 500, 500);
                            cache(bitmap, key);
                            if (progress != null) progress.setVisibility(View.GONE);
                            image.setImageBitmap(bitmap);
                        }
                    });
        }

        if (thumbsOnly) {
            storageRef.child("thumbs").child(key)
                    .getBytes(3145728)
                    .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(final byte[] data) {
                            Bitmap bitmap = imageFromBytes(data, 200, 200);
                            image.setImageBitmap(bitmap);
                            if (progress != null) progress.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * The URL itself serves as the cache key, so once a load has completed, the next call for the
     * same URL is served by get without a network request.
     */
    public static void loadImageFromUrl(final String url, final ImageView img) {
        // Runs before the loader is initialized on a first call; get then reports a miss instead
        // of failing.
        Bitmap bitmap = get(url);
        if (bitmap != null) {
            img.setImageBitmap(bitmap);
            return;
        }
        // Initializes the loader lazily from the view's context, so callers need not call
        // initImageLoader first.
        if (!ImageLoader.getInstance().isInited())
            initImageLoader(img.getContext());

        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if (loadedImage != null) {
                    img.setImageBitmap(loadedImage);
                    C.cache(loadedImage, url);
                }
            }
        });
    }

    /**
     * Copies the file behind the given uri into the app's external downloads folder
     * @param uri received uri
     * @param activity activity
     * @param runnable called on the UI thread with the target file
     */
    public static void saveFileInStorage(
            Uri uri,
            Activity activity,
            Function1<? super File, Unit> runnable
    ) {
        // The copy runs on a new thread so content-resolver I/O stays off the UI thread. The
        // callback receives null when the URI has no MIME type, the display name is empty, the
        // name resolves outside the downloads folder, or any step throws.
        new Thread(() -> {
            File file = null;
            try {
                String mime = activity.getContentResolver().getType(uri);
                if (mime != null){
                    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    String fileName = getFileName(uri, activity);
                    if (!fileName.equals("")) {
                        File mainDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        File target = new File(mainDir, fileName);
                        // Comparing canonical paths rejects a display name containing segments
                        // such as "../" that would resolve outside mainDir. The trailing separator
                        // keeps a sibling folder whose name merely starts with the same text from
                        // passing.
                        if (target.getCanonicalPath().startsWith(mainDir.getCanonicalPath() + File.separator)) {
                            // file is set only after copying, so a copy that throws midway hands
                            // null to the callback.
                            OutputStream out = new FileOutputStream(target);
                            try {
                                // available() may report 0, so keep a minimum buffer size
                                byte[] buf = new byte[Math.max(in.available(), 8192)];
                                int len;
                                while ((len = in.read(buf)) != -1) {
                                    out.write(buf, 0, len);
                                }
                                out.flush();
                                target.getAbsolutePath();
                            } finally {
                                out.close();
                            }
                            file = target;
                        }

                    }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            if (runnable != null){
                // file is reassigned above, so the lambda cannot capture it; this effectively
                // final copy carries the result onto the UI thread.
                final File result = file;
                activity.runOnUiThread(()->{
                    runnable.invoke(result);
                });
            }
        }).start();

    }

    /**
     * Reads the DISPLAY_NAME column from the first row the content resolver returns for the URI.
     * The result stays "" when the activity is null, there is no cursor or no row, or the read
     * throws, for example when the column is absent. The cursor is closed in every case.
     */
    private static String getFileName(Uri uri, Activity activity) {
        String result = "";
        Cursor cursor = activity != null ? activity.getContentResolver().query(uri, null, null, null, null, null) : null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Picks a power-of-two factor for BitmapFactory. It keeps doubling while half of both stored
     * dimensions, divided by the factor, still exceeds the request, so the decoded image stays at
     * least the requested size. A 4000x3000 image asked for at 500x500 has halves 2000x1500:
     * factor 2 gives 1000x750, factor 4 gives 500x375, and 375 is not above 500, so 4 is returned
     * and the decode is 1000x750. Images already within bounds, or with no dimensions read, get 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (width > reqWidth || height > reqHeight) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static byte[] bytes(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 85; null in gives null out.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        return stream.toByteArray();
    }

    /**
     * Decodes twice: once for bounds only to read the size, then for real with the computed sample
     * size. The result is re-encoded as JPEG at quality 100, so the byte count shrinks only
     * through sampling. Unlike imageFromBytes, a decode failure here is not caught.
     */
    public static byte[] smallBitmap(byte[] imageData, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        options.inSampleSize = calculateSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Centres the bitmap on a black square whose side is the longer edge. A 400x300 image becomes
     * 400x400, drawn at (0, 50) with black bands above and below.
     */
    public static Bitmap squareBitmap(Bitmap resource) {
        int size = Math.max(resource.getWidth(), resource.getHeight());
        Bitmap copy = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(copy);
        c.drawColor(Color.BLACK);
        c.drawBitmap(resource, (size - resource.getWidth()) / 2, (size - resource.getHeight()) / 2, null);
        return copy;
    }

    /**
     * Same two-pass decode as smallBitmap, but any failure, including null or unreadable data,
     * returns null. The download callbacks then set a null bitmap, and cache ignores null.
     */
    public static Bitmap imageFromBytes(byte[] imageData, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            options.inSampleSize = calculateSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a drawable resource sampled toward a square of the given size. A failure of the
     * bounds-only pass is ignored, leaving the sample size at its fallback of 1.
     */
    public static Bitmap bitmapR(Resources res, int id, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeResource(res, id, options);
        } catch (Exception e) {
        }
        options.inSampleSize = calculateSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, id, options);
    }

    /**
     * Only builds the path that saveTemp writes to; key "cow1" gives ".../Smart Cow/cow1.jpg". It
     * does not check that the file exists.
     */
    public static File getTempImage(String key) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Smart Cow/" + key + ".jpg";
        return new File(path);
    }

    /**
     * Writes the bitmap as JPEG quality 85 to the shared folder, replacing any older file with the
     * same key. It then broadcasts a media scan so gallery apps pick it up. I/O errors are only
     * printed, and the File is returned either way, so callers should check that it exists. A null
     * bitmap returns null.
     */
    public static File saveTemp(Context context, Bitmap bmp, String key) {
        if (bmp == null) return null;
        FileOutputStream out = null;
        String IMAGES_FOLDER = "/Smart Cow";
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File file = new File(path + IMAGES_FOLDER);
        File newFile;
        if (!file.exists()) {
            file.mkdirs();
        }
        newFile = new File(file, key + ".jpg");
        if (newFile.exists()) {
            newFile.delete();
        }
        try {
            out = new FileOutputStream(newFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.flush();
            out.close();
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(newFile.getAbsolutePath()));
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newFile;
    }

    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCacheSize(100 * 1024 * 1024).build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Replaces any entry under the key with the new bitmap: the old entry is removed first, and
     * errors from that removal are ignored. It does nothing when the loader is uninitialized or
     * either argument is null.
     */
    public static void cache(Bitmap bitmap, String key) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) return;
        if (bitmap == null || key == null) return;
        try {
            loader.getDiskCache().remove(key);
        } catch (Exception e) {
        }
        try {
            loader.getDiskCache().save(key, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike cache, this does not check initialization; any failure, including an uninitialized
     * loader, is swallowed.
     */
    public static void remove(String key) {
        ImageLoader loader = ImageLoader.getInstance();
        if (key == null) return;
        try {
            loader.getDiskCache().remove(key);
        } catch (Exception e) {
        }
    }

    /**
     * Always decodes toward 500x500, whatever size the caller will show. An IllegalStateException
     * from the cache, as with an uninitialized loader, leaves the result null, which callers treat
     * as a miss.
     */
    public static Bitmap get(String key) {
        Bitmap bitmap = null;
        try {
            File resultFile = ImageLoader.getInstance().getDiskCache().get(key);
            if (resultFile != null && resultFile.exists()) {
                bitmap = decodedBitmap(resultFile.getAbsolutePath(), 500, 500);
            }
        } catch (IllegalStateException illegal) {
        }
        return bitmap;
    }

    /**
     * key is a file path here; the file is decoded twice, first for bounds only and then with the
     * computed sample size.
     */
    public static Bitmap decodedBitmap(String key, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(key, options);
        options.inSampleSize = calculateSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(key, options);
    }

    /**
     * Returns null below API 21, so callers must check before using the transition. dir 0 uses an
     * anticipate curve, 2 an accelerate curve, and any other value a decelerate curve, all lasting
     * 500 ms.
     */
    public static Transition move(int dir) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        ChangeBounds move = new ChangeBounds();
        if (dir == 0) {
            move.setInterpolator(new AnticipateInterpolator());
        } else if (dir == 2) {
            move.setInterpolator(new AccelerateInterpolator());
        } else {
            move.setInterpolator(new DecelerateInterpolator());
        }
        move.setDuration(500);
        return move;
    }

    /**
     * Null or unparsable text returns 0.0 after printing the stack trace, so "abc" and "0" cannot
     * be told apart. Surrounding whitespace is accepted, so " 3.5 " gives 3.5.
     */
    public static Double d(String text) {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            e.printStackTrace();
            return 0.;
        }
    }

    /**
     * Builds the list dialog once and reuses it on every tap; picking an item writes that option
     * into the view. An argument typed as EditText resolves to the more specific EditText overload
     * below, which also disables focus.
     */
    public static void setOptions(final TextView editText, final String... options) {
        final Dialog dialog = new AlertDialog.Builder(editText.getContext())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setText(options[which]);
                    }
                }).create();
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }

    public static void setOptions(final TextView editText, final Selector selector, final String... options) {

        // Turning focus off makes a tap open the list instead of the keyboard.
        editText.setFocusable(false);
        final Dialog dialog = new AlertDialog.Builder(editText.getContext())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setText(options[which]);
                        // Receives the chosen index, which points into the options array.
                        selector.onSelected(which);
                    }
                }).create();
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }

    public static void setOptions(final TextView editText, final Runnable run, final String... options) {
        final Dialog dialog = new AlertDialog.Builder(editText.getContext())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setText(options[which]);
                        // Runs after the text is set, so the callback can read the new value from
                        // the view.
                        run.run();
                    }
                }).create();
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }

    /**
     * Searchable pick list: text typed in the search field goes through the adapter's watcher to
     * filter the options. A selection writes the text, dismisses the dialog and then runs the
     * callback, in that order.
     */
    public static void setOptions(final Activity activity, final TextView editText,
                                  final Runnable run, final String... options) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_search, null, false);
        final Dialog dialog = new AlertDialog.Builder(activity)
                .setView(view).create();
        EditText search = view.findViewById(R.id.edtSearch);

        SpinAdapter adapter = new SpinAdapter(activity, options, selection -> {
            editText.setText(selection);
            dialog.dismiss();
            run.run();
            return null;
        });
        search.addTextChangedListener(adapter.getWatcher());
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        recycler.setAdapter(adapter);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }

    public static void setOptions(final EditText editText, final String... options) {
        Dialog dialog = new AlertDialog.Builder(editText.getContext())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editText.setText(options[which]);
                    }
                }).create();
        // Without focus the field cannot be typed into, so only the options can fill it.
        editText.setFocusable(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }

    /**
     * Both buttons finish the current activity. UPLOAD also starts klaz, which works because
     * finish only schedules the close.
     */
    public static void showMessage(String what, final Class klaz, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Please note:")
                .setMessage("You are attempting to use " + "[" + what + "] which has not been uploaded yet." + " Kindly upload it first")
                .setPositiveButton("UPLOAD", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                        activity.startActivity(new Intent(activity.getBaseContext(), klaz));
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).create().show();
    }

    public static void showMessage(String msg, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Error loading user")
                .setMessage(msg + "\nPlease contact us with this message")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    /**
     * Callback for the Selector overload of setOptions; pos is the index of the chosen option.
     */
    public interface Selector {
        void onSelected(int pos);

    }
}
