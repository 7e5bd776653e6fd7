// Stand-in for Play services' client telemetry feature constants (play-services-base), because Google Play services is not on this host.
package com.google.android.gms.common.internal;

import com.google.android.gms.common.Feature;

public final class TelemetryFeatures {
    public static final Feature TELEMETRY = new Feature("CLIENT_TELEMETRY", 1L);
    public static final Feature[] ALL = {TELEMETRY};

    private TelemetryFeatures() {
    }
}
