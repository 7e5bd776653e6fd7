/*
 * Immutable value holding what is needed to draw one store marker on a map: its position, status
 * icon, appointment flag, texts, branding and icon offset. It compares, hashes and prints by all
 * eight fields, so two instances built from the same data behave as one in sets and as map keys.
 */
package app.booking;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.activities.StoreMapFragment;
import kotlin.jvm.internal.Intrinsics;

public final class MarkerInfo {

    private final LatLng location;

    private final StoreMapFragment.StoreStatus mapIconType;

    private final boolean appointmentBased;

    private final String topText;

    private final String bottomText;

    private final BrandingConfig branding;

    private final String timeText;

    /**
     * Passed through unchanged; this class does not read or interpret it.
     */
    private final int mapIconOffsetDirection;

    /**
     * Only location and mapIconType are checked for null; the texts and branding may be null.
     */
    public MarkerInfo(LatLng location, StoreMapFragment.StoreStatus mapIconType, boolean appointmentBased, String topText, String bottomText, BrandingConfig branding, String timeText, int mapIconOffsetDirection) {
        Intrinsics.checkNotNullParameter(location, "location");
        Intrinsics.checkNotNullParameter(mapIconType, "mapIconType");
        this.location = location;
        this.mapIconType = mapIconType;
        this.appointmentBased = appointmentBased;
        this.topText = topText;
        this.bottomText = bottomText;
        this.branding = branding;
        this.timeText = timeText;
        this.mapIconOffsetDirection = mapIconOffsetDirection;
    }

    public final LatLng getLocation() {
        return this.location;
    }

    public final int getMapIconOffsetDirection() {
        return this.mapIconOffsetDirection;
    }

    public final StoreMapFragment.StoreStatus getMapIconType() {
        return this.mapIconType;
    }

    public final boolean getAppointmentBased() {
        return this.appointmentBased;
    }

    public final String getTopText() {
        return this.topText;
    }

    public final String getBottomText() {
        return this.bottomText;
    }

    public final BrandingConfig getBranding() {
        return this.branding;
    }

    public final String getTimeText() {
        return this.timeText;
    }

    /**
     * Compares field by field: equals for location, texts and branding (two nulls count as equal),
     * identity for the enum, and plain comparison for the boolean and the int.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MarkerInfo)) {
            return false;
        }
        MarkerInfo markerInfo = (MarkerInfo) other;
        if (!Intrinsics.areEqual(this.location, markerInfo.location) || this.mapIconType != markerInfo.mapIconType || this.appointmentBased != markerInfo.appointmentBased || !Intrinsics.areEqual(this.topText, markerInfo.topText) || !Intrinsics.areEqual(this.bottomText, markerInfo.bottomText) || !Intrinsics.areEqual(this.branding, markerInfo.branding) || !Intrinsics.areEqual(this.timeText, markerInfo.timeText) || this.mapIconOffsetDirection != markerInfo.mapIconOffsetDirection) {
            return false;
        }
        return true;
    }

    /**
     * A 31-multiplier chain in field order in which nulls count as 0. It stays consistent with
     * equals because the same eight fields feed both. For example, with all nullable fields null,
     * only location, mapIconType, appointmentBased and mapIconOffsetDirection add non-zero terms.
     */
    @Override
    public int hashCode() {
        int hash = ((this.location.hashCode() * 31) + this.mapIconType.hashCode()) * 31;
        int hash2 = (hash + Boolean.hashCode(this.appointmentBased)) * 31;
        String topText = this.topText;
        int hash3 = (hash2 + (topText == null ? 0 : topText.hashCode())) * 31;
        String bottomText = this.bottomText;
        int hash4 = (hash3 + (bottomText == null ? 0 : bottomText.hashCode())) * 31;
        BrandingConfig branding = this.branding;
        int hash5 = (hash4 + (branding == null ? 0 : branding.hashCode())) * 31;
        String timeText = this.timeText;
        return ((hash5 + (timeText != null ? timeText.hashCode() : 0)) * 31) + Integer.hashCode(this.mapIconOffsetDirection);
    }

    /**
     * Lists every field in declaration order, with nulls printed as "null".
     */
    @Override
    public String toString() {
        return "MarkerInfo(location=" + this.location + ", mapIconType=" + this.mapIconType + ", appointmentBased=" + this.appointmentBased + ", topText=" + this.topText + ", bottomText=" + this.bottomText + ", branding=" + this.branding + ", timeText=" + this.timeText + ", mapIconOffsetDirection=" + this.mapIconOffsetDirection + ")";
    }
}
