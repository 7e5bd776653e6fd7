// Stand-in for Play services' GoogleApi (play-services-base), because Google Play services is not on this host: calls run at once on a client of the local stand-in service.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Arrays;

public class GoogleApi<O> {
    private final Context context;
    private final Api<O> api;
    private final O options;
    private Api.Client client;

    /**
     * Settings is ignored in this stub, unlike Play services, which takes its looper and exception
     * mapper from it.
     */
    public GoogleApi(Context context, Api<O> api, O options, Settings settings) {
        this.context = context;
        this.api = api;
        this.options = options;
    }

    @SuppressWarnings("unchecked")
    public <TResult, A extends Api.Client> Task<TResult> doBestEffortWrite(TaskApiCall<A, TResult> call) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
        try {
            if (client == null || !client.isConnected()) {
                client = api.getClientBuilder().buildClient(context, context.getMainLooper(), ClientSettings.createDefault(context), options, null, null);
                client.connect();
            }
            for (Feature feature : call.getFeatures()) {
                // A missing feature gives UnsupportedOperationException here, not Play services'
                // UnsupportedApiCallException.
                if (!Arrays.asList(client.getAvailableFeatures()).contains(feature)) throw new UnsupportedOperationException(api.getName() + " lacks feature " + feature.getName());
            }
            call.doExecute((A) client, source);
        } catch (Exception e) {
            if (!source.getTask().isComplete()) source.setException(e);
        }
        return source.getTask();
    }

    public static final class Settings {
        public static final Settings DEFAULT_SETTINGS = new Settings();

        private Settings() {
        }
    }
}
