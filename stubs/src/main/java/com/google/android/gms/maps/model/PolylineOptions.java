// Stand-in for play-services-maps PolylineOptions, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    /**
     * Dropped here; the library keeps these settings.
     */
    public PolylineOptions add(LatLng... points) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }
}
