// Stand-in for play-services-maps CameraUpdate, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, worked out against the map's size in pixels. */
public final class CameraUpdate {
    interface Move {
        CameraPosition apply(int widthPx, int heightPx, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
