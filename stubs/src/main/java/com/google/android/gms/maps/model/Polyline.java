// Stand-in for play-services-maps Polyline, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {
    private final Collection<Polyline> owner;

    /** Made by GoogleMap.addPolyline; remove() takes it out of owner. */
    public Polyline(Collection<Polyline> owner) {
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
