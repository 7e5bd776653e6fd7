// Stand-in for play-services-maps OnMapReadyCallback, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
