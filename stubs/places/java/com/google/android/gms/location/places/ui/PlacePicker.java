// Stand-in for play-services-places' PlacePicker, which no registry serves: it builds the picked
// Place from the result intent's extras "name", "latitude" and "longitude".
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static Place getPlace(final Intent data, Context context) {
        return new Place() {
            public CharSequence getName() {
                return data.getStringExtra("name");
            }

            public LatLng getLatLng() {
                // A missing extra gives 0 here, while the library reads a Place it stored in the
                // intent.
                return new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
            }
        };
    }
}
