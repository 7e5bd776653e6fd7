// Stand-in for play-services-maps BitmapDescriptor, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for the map: a bitmap, or a drawable resource id (0 when a bitmap is given). */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

}
