package telemetry;

import android.content.Context;
import android.os.Looper;

import api.Api;

import client.ClientSettings;
import client.TelemetryOptions;

import remote.ConnectionCallbacks;
import remote.ConnectionFailedListener;

/**
 * Builds the service client for the telemetry Api; the options object must be a TelemetryOptions
 * or the cast fails.
 */
final class TelemetryClientFactory extends Api.ClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        return new TelemetryService(context, looper, clientSettings, (TelemetryOptions) obj, connectionCallbacks, connectionFailedListener);
    }
}
