/*
 * Posts a notification announcing a saved image named by the given title. Its View action opens
 * Gallery on the image path, and its Share action offers the image through a chooser. The path is
 * built once and feeds the Gallery extras, the FileProvider URI, a toast and a log line. Every
 * call reuses notification id 0, so a new call replaces the previous notification instead of
 * adding another.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.apps.intersofteagles.myherd.Activity.Gallery;
import com.apps.intersofteagles.myherd.R;

import java.io.File;

public class Notify {

    Context context;
    NotificationManager notificationManager;

    public Notify(Context context) {
        this.context = context;
    }


    //notification
    public void notifyUser(String title) {

        // The image is expected at DCIM/<title>.jpg in public storage; for the title "cow12" the
        // path ends in "/DCIM/cow12.jpg". Nothing here checks that the file exists.
        String pathname = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/" + title + ".jpg";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        builder.setContentText("image saved");
        builder.setContentTitle("Saved successfully");

        builder.setSmallIcon(R.drawable.imagis);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);

        // largeIcon
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.cow);

        // Below Lollipop the bitmap goes through C.squareBitmap first; newer versions get the
        // resource bitmap as decoded.
        builder.setLargeIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? C.squareBitmap(bm) : bm);

        builder.setTicker("Saving...");
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        Intent intent = new Intent(context, Gallery.class);

        intent.putExtra("path", pathname);
        intent.putExtra("title", title);
        intent.putExtra("id", title);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call's extras overwrite those of a
        // matching View PendingIntent already in place.
        PendingIntent viewPIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(viewPIntent);


        // The authority must match a FileProvider declared as the package name plus ".provider";
        // getUriForFile throws IllegalArgumentException if the path lies outside that provider's
        // configured roots.
        Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(pathname));
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // Grants the app that receives the share read access to the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        Intent shareChooser = Intent.createChooser(shareIntent, "Select");
        Toast.makeText(context, pathname, Toast.LENGTH_LONG).show();

        Log.e("", pathname);

        // This also uses request code 0, but it wraps a chooser intent rather than the Gallery
        // intent, so it does not match the View PendingIntent.
        PendingIntent shareIntent1 = PendingIntent.getActivity(context, 0, shareChooser, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.view, "View", viewPIntent);
        builder.addAction(R.drawable.share, "Share", shareIntent1);


        notificationManager.notify(0, builder.build());
    }
}
