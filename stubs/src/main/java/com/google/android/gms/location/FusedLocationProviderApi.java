// Stand-in for play-services-location FusedLocationProviderApi, because Google Play services is not on this host.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Fuses the enabled providers of android.location.LocationManager (the host's location source). */
public class FusedLocationProviderApi {
    private final Map<LocationListener, List<android.location.LocationListener>> registered = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix of the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager manager = locationManager(client);
        removeLocationUpdates(client, listener);
        android.location.LocationRequest platformRequest = new android.location.LocationRequest.Builder(request.getInterval())
                .setMinUpdateIntervalMillis(request.getFastestInterval())
                .setQuality(request.getPriority())
                .build();
        List<android.location.LocationListener> forwarders = new ArrayList<>();
        for (String provider : manager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
            // Each enabled provider except the passive one gets its own registration. The listener
            // therefore hears each provider's fixes one by one, on the main thread. Play services
            // instead sends one fused stream on the calling thread's looper.
            android.location.LocationListener forwarder = listener::onLocationChanged;
            manager.requestLocationUpdates(provider, platformRequest, client.getContext().getMainExecutor(), forwarder);
            forwarders.add(forwarder);
        }
        registered.put(listener, forwarders);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager manager = locationManager(client);
        List<android.location.LocationListener> forwarders = registered.remove(listener);
        if (forwarders != null) {
            for (android.location.LocationListener forwarder : forwarders) manager.removeUpdates(forwarder);
        }
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
