// Stand-in for Google Play services' LocationCallback: told of each fix that a location request gets.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
