/*
 * Runs when the app process starts. It seeds Firebase Remote Config with force-update defaults,
 * then fetches server values in the background and activates them only if the fetch succeeds.
 * Until activation, anything reading these keys gets the defaults set here.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class SmartCow extends MultiDexApplication {

    private final static String TAG = "SmartCow";

    @Override
    public void onCreate() {
        super.onCreate();


        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        ///default keys and values
        Map<String, Object> defaultsMap = new HashMap<>();
        defaultsMap.put("force_update_required", Boolean.valueOf(false));
        defaultsMap.put("force_update_current_version", "1.0.0");
        defaultsMap.put("force_update_store_url", "https://play.google.com/store/apps/details?id=com.apps.intersofteagles.myherd");

        // The defaults are set before the fetch, so the keys have values even when the fetch fails
        // or is still running.
        firebaseRemoteConfig.setDefaults(defaultsMap);

        long cacheExpiration = 60; // seconds

        // A 60-second cache expiration lets a restart within a minute reuse cached values instead
        // of contacting the server. A failed fetch is ignored and the current values stay.
        firebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "remote config is fetched.");
                            firebaseRemoteConfig.activateFetched();
                        }

                    }
                }
        );


    }
}
