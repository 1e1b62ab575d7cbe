// Stand-in for the Google Places SDK's Autocomplete: there is no place picker here; a result intent
// carries the place as an "address" string extra and a "latLng" LatLng extra.
package com.google.android.libraries.places.widget;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

public final class Autocomplete {
    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return new Place(intent.getStringExtra("address"), (LatLng) intent.getParcelableExtra("latLng"));
    }
}
