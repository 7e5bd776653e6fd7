// Stand-in for play-services-maps BitmapDescriptor, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps.model;

/** An image for the map; without a renderer, nothing reads it. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
