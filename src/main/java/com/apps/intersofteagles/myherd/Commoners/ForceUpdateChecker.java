/*
 * Callers chain with(context).onUpdateNeeded(listener).check(), and Builder.check builds a checker
 * and runs it at once. check reads the required flag, then compares the remote version string with
 * the installed versionName through compare and part. It calls the listener with the store URL
 * only when the remote version is greater. Nothing is fetched here; the values
 * FirebaseRemoteConfig holds at that moment are used.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Asks for an update when the remote config (defaults set in SmartCow) requires one and names a
 * version newer than the app's version name.
 */
public class ForceUpdateChecker {
    private static final String KEY_UPDATE_REQUIRED = "force_update_required";
    private static final String KEY_CURRENT_VERSION = "force_update_current_version";
    private static final String KEY_UPDATE_URL = "force_update_store_url";

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    private final Context context;
    private final OnUpdateNeededListener listener;

    private ForceUpdateChecker(Context context, OnUpdateNeededListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    private void check() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // A missing listener or a false flag ends the check before any version is read.
        if (!config.getBoolean(KEY_UPDATE_REQUIRED) || listener == null) return;
        // Remote "1.4" against installed "1.3.9" gives 4 > 3 at the second part, so the listener
        // runs. Remote "1.3" against "1.3.0" compares equal, and nothing happens.
        if (compare(config.getString(KEY_CURRENT_VERSION), appVersion()) > 0)
            listener.onUpdateNeeded(config.getString(KEY_UPDATE_URL));
    }

    private String appVersion() {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A missing versionName or package yields "", which compare reads as version 0, so any
            // remote version above 0 asks for an update.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("2.10" after "2.9"); a missing or
     * non-numeric part counts as 0.
     */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(part(x, i), part(y, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        // Everything from the first non-digit on is dropped: "3-beta" gives 3 and "beta" gives 0.
        // A part too long for an int makes parseInt throw NumberFormatException.
        String digits = parts[i].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    public static class Builder {
        private final Context context;
        private OnUpdateNeededListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener listener) {
            this.listener = listener;
            return this;
        }

        public void check() {
            new ForceUpdateChecker(context, listener).check();
        }
    }
}
