package app.booking;

import com.google.android.gms.maps.model.Marker;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pairs a Marker with the MarkerInfo used for it. Both are required to be non-null.
 */
public final class MarkerWithInfo {

    private final Marker marker;

    private final MarkerInfo info;

    public MarkerWithInfo(Marker marker, MarkerInfo info) {
        Intrinsics.checkNotNullParameter(marker, "marker");
        Intrinsics.checkNotNullParameter(info, "info");
        this.marker = marker;
        this.info = info;
    }

    public final Marker getMarker() {
        return this.marker;
    }

    public final MarkerInfo getInfo() {
        return this.info;
    }
}
