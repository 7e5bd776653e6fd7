// Stand-in for play-services-maps CameraPosition, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * Null target kept here; the library throws.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
