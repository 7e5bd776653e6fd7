// Stand-in for play-services-maps GroundOverlayOptions, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    /**
     * Settings are dropped here, unlike the library, which stores them.
     */
    public GroundOverlayOptions image(BitmapDescriptor imageDescriptor) {
        return this;
    }

    public GroundOverlayOptions anchor(float u, float v) {
        return this;
    }

    /** Places the image at location, width by height metres. */
    public GroundOverlayOptions position(LatLng location, float width, float height) {
        if (width < 0 || height < 0) throw new IllegalArgumentException("Width and height must be non-negative");
        return this;
    }

    public GroundOverlayOptions transparency(float transparency) {
        if (transparency < 0 || transparency > 1) throw new IllegalArgumentException("Transparency must be in the range [0..1]");
        return this;
    }
}
