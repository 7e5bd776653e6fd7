package app.booking;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pairs a y0.i_2 with the MarkerInfo used for it. Both are required to be non-null.
 */
public final class MarkerWithInfo {

    private final y0.i_2 marker;

    private final MarkerInfo info;

    public MarkerWithInfo(y0.i_2 marker, MarkerInfo info) {
        Intrinsics.checkNotNullParameter(marker, "marker");
        Intrinsics.checkNotNullParameter(info, "info");
        this.marker = marker;
        this.info = info;
    }

    public final y0.i_2 getMarker() {
        return this.marker;
    }

    public final MarkerInfo getInfo() {
        return this.info;
    }
}
