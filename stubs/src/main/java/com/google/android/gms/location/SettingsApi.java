// Stand-in for play-services-location SettingsApi, because Google Play services is not on this host.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Checks android.location.LocationManager for an enabled GPS or network provider. A device without
 * those providers cannot change its settings; one with them disabled gets a resolution that opens
 * the location settings screen.
 */
public class SettingsApi {
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean hasGps = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean hasNetwork = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsOn = hasGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkOn = hasNetwork && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Status status;
        // Any enabled GPS or network provider passes whatever the request asks; Play services
        // weighs the requested priority.
        if (gpsOn || networkOn) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else if (hasGps || hasNetwork) {
            PendingIntent resolution = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, resolution);
        } else {
            status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
