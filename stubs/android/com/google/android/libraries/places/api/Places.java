// Stand-in for the Google Places SDK's entry point: the Places service is not rebuilt here, so this only
// keeps the API key it is given.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        apiKey = key;
    }
}
