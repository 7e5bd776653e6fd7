/*
 * Binds to the client telemetry service and exposes it as a TelemetryServiceProxy. The GmsClient
 * base class drives the connection using the start action, service descriptor and minimum version
 * declared here, and it sends the stored logging options as extra request arguments. It then calls
 * createServiceInterface with the bound binder. TelemetryServiceCallback later fetches that proxy
 * through getService.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import com.google.android.gms.common.internal.TelemetryFeatures;

import com.google.android.gms.common.Feature;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

public final class TelemetryService extends GmsClient {
    private final TelemetryLoggingOptions clientOptions;

    public TelemetryService(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        // Kept for getGetServiceRequestExtraArgs, which converts the options to a Bundle for each
        // service request.
        this.clientOptions = options;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return this.clientOptions.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        TelemetryServiceProxy proxy;
        // A null binder yields a null interface.
        if (iBinder == null) {
            proxy = null;
        } else {
            // If the binder is local and already implements the proxy type, it is used directly;
            // otherwise a new proxy wraps the remote binder.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (queryLocalInterface instanceof TelemetryServiceProxy) {
                proxy = (TelemetryServiceProxy) queryLocalInterface;
            } else {
                proxy = new TelemetryServiceProxy(iBinder);
            }
        }
        return proxy;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.ALL;
    }
}
