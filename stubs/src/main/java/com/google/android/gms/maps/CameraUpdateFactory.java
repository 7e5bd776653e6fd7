// Stand-in for play-services-maps CameraUpdateFactory, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Needs no initialization here, unlike Play services, where calling these before the map or
 * MapsInitializer is ready throws a NullPointerException.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((width, height, density) -> new CameraPosition(latLng, zoom));
    }

    /** Centres the bounds and takes the largest zoom that fits them, padding pixels inside each edge. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((width, height, density) -> {
            double west = bounds.southwest.longitude;
            double east = bounds.northeast.longitude;
            double lngFraction = ((east < west ? east + 360.0 : east) - west) / 360.0;
            double south = mercatorY(bounds.southwest.latitude);
            double north = mercatorY(bounds.northeast.latitude);
            double latFraction = (north - south) / (2 * Math.PI);
            double tile = 256.0 * density;
            double zoomX = log2(Math.max(1, width - 2 * padding) / (tile * lngFraction));
            double zoomY = log2(Math.max(1, height - 2 * padding) / (tile * latFraction));
            double centerLat = Math.toDegrees(Math.atan(Math.sinh((south + north) / 2.0)));
            LatLng center = new LatLng(centerLat, bounds.getCenter().longitude);
            return new CameraPosition(center, (float) Math.min(zoomX, zoomY));
        });
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
