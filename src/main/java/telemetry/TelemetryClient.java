/*
 * Sends client telemetry records to the Play services telemetry service. The static block builds
 * one Api, keyed by a fresh ClientKey, whose factory creates TelemetryService connections. Each
 * log call wraps its data in a TelemetryServiceCallback and submits that as a best-effort write.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import com.google.android.gms.common.api.internal.TaskApiCall;

import com.google.android.gms.common.internal.TelemetryFeatures;

import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi implements TelemetryLoggingClient {
    public static final int apiType = 0;
    private static final Api.ClientKey clientKey;
    private static final Api.AbstractClientBuilder factory;
    private static final Api api;

    static {
        Api.ClientKey key = new Api.ClientKey();
        clientKey = key;
        factory = new TelemetryClientFactory();
        api = new Api("ClientTelemetry.API", factory, key);
    }

    public TelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, api, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task log(TelemetryData telemetryData) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(TelemetryFeatures.TELEMETRY);
        // The call requires the TELEMETRY feature and does not try to resolve it when the service
        // lacks it.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryServiceCallback(telemetryData));
        // The returned Task reports the outcome of the write.
        return doBestEffortWrite(builder.build());
    }
}
