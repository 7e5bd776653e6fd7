// Stand-in for play-services-maps UiSettings, because Google Play services (its map renderer) is not on this host.
package com.google.android.gms.maps;

public final class UiSettings {
    /**
     * Ignored here; the library toggles the toolbar.
     */
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
