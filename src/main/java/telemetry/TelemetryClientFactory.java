/*
 * Builds the connection client for the telemetry Api. The framework passes in the options object
 * given to TelemetryClient's constructor, which is cast to TelemetryLoggingOptions and handed to a
 * new TelemetryService.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

final class TelemetryClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        // An options object of any other type fails this cast with a ClassCastException.
        return new TelemetryService(context, looper, clientSettings, (TelemetryLoggingOptions) obj, connectionCallbacks, connectionFailedListener);
    }
}
