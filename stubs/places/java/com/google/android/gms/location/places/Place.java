// Stand-in for play-services-places' Place, which no registry serves: only what AddHouse calls.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * The library's Place has more methods; this one has only these two.
 */
public interface Place {
    CharSequence getName();

    LatLng getLatLng();
}
