// Stand-in for Play services' TelemetryLoggingOptions (play-services-base), because Google Play services is not on this host.
package com.google.android.gms.common.internal;

import android.os.Bundle;

public final class TelemetryLoggingOptions {
    private final String api;

    private TelemetryLoggingOptions(String api) {
        this.api = api;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (api != null) bundle.putString("api", api);
        return bundle;
    }

    public static final class Builder {
        private String api;

        public Builder setApi(String api) {
            this.api = api;
            return this;
        }

        public TelemetryLoggingOptions build() {
            return new TelemetryLoggingOptions(api);
        }
    }
}
