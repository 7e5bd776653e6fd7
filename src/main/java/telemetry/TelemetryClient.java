package telemetry;

import android.content.Context;

import api.Api;
import api.BaseApi;

import client.TelemetryData;
import client.TelemetryLogger;
import client.TelemetryOptions;

import com.google.android.gms.common.api.internal.f_2;

import constants.TelemetryFeatures;

import tasks.Task;

public final class TelemetryClient extends BaseApi implements TelemetryLogger {
    public static final int apiType = 0;
    private static final Api.ClientKey clientKey;
    private static final Api.ClientBuilder factory;
    private static final Api api;

    static {
        // The same key instance is shared by the Api and the client key field, so lookups by key
        // resolve to this Api.
        Api.ClientKey key = new Api.ClientKey();
        clientKey = key;
        factory = new TelemetryClientFactory();
        api = new Api("ClientTelemetry.API", factory, key);
    }

    public TelemetryClient(Context context, TelemetryOptions options) {
        super(context, api, options, BaseApi.Settings.DEFAULT);
    }

    @Override
    public final Task log(TelemetryData telemetryData) {
        // Builds a call that requires the telemetry feature and sends one record through
        // TelemetryServiceCallback.
        f_2.a_2 builder = f_2.a();
        builder.d(TelemetryFeatures.TELEMETRY);
        builder.c(false);
        builder.b(new TelemetryServiceCallback(telemetryData));
        return submit(builder.a());
    }
}
