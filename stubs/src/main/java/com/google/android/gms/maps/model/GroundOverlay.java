// Stand-in for play-services-maps GroundOverlay, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<GroundOverlay> owner;
    private final LatLng position;

    /** Made by GoogleMap.addGroundOverlay; remove() takes it out of owner. */
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> owner) {
        this.owner = owner;
        position = options.getLocation();
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
        owner.remove(this);
    }
}
