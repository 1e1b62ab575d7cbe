// Stand-in for Google Play services' fused location API: there is no Play services app here, so the
// client answers from the device's own LocationManager (GPS provider).
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
