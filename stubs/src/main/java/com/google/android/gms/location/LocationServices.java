// Stand-in for play-services-location LocationServices, because Google Play services is not on this host.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** The location APIs run in-process over android.location.LocationManager, so API builds no remote client. */
public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API", null, new Api.ClientKey<>());
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
