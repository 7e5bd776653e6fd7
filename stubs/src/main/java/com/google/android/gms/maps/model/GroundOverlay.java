// Stand-in for play-services-maps GroundOverlay, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<GroundOverlay> owner;

    /** Made by GoogleMap.addGroundOverlay; remove() takes it out of owner. */
    public GroundOverlay(Collection<GroundOverlay> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
