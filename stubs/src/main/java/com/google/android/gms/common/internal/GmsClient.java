// Stand-in for Play services' GmsClient (play-services-basement), because Google Play services is not on this host: it binds to the local stand-in service.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.service.ClientTelemetryService;

public abstract class GmsClient<T extends IInterface> implements Api.Client {
    private T service;

    /**
     * Every argument is ignored, so the connection callbacks are never called, whereas Play
     * services reports the connection through them.
     */
    protected GmsClient(Context context, Looper looper, int gCoreServiceId, ClientSettings clientSettings, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
    }

    protected abstract String getServiceDescriptor();

    protected abstract String getStartServiceAction();

    protected abstract T createServiceInterface(IBinder binder);

    protected Bundle getGetServiceRequestExtraArgs() {
        return new Bundle();
    }

    protected boolean getUseDynamicLookup() {
        return false;
    }

    public int getMinApkVersion() {
        return 0;
    }

    public Feature[] getApiFeatures() {
        return new Feature[0];
    }

    @Override
    public void connect() {
        // Connects at once, and only for the telemetry service action, throwing for any other;
        // Play services binds asynchronously.
        if (!ClientTelemetryService.START_ACTION.equals(getStartServiceAction())) throw new IllegalStateException("No service for " + getStartServiceAction());
        service = createServiceInterface(new ClientTelemetryService());
    }

    @Override
    public boolean isConnected() {
        return service != null;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        // The local service offers every feature the client's API declares.
        return getApiFeatures();
    }

    public final T getService() {
        if (service == null) throw new IllegalStateException("Not connected. Call connect() first.");
        return service;
    }
}
