package common

import com.google.android.gms.maps.model.LatLng

/** Where the map is centred while the device location is unknown. */
object LocationDefaults {
    /**
     * Returns a new LatLng on each call, always at the same fixed point.
     */
    @JvmStatic
    fun defaultLatLng(): LatLng = LatLng(43.6532, -79.3832)
}
