// Stand-in for Play services' TelemetryLoggingClient (play-services-base), because Google Play services is not on this host.
package com.google.android.gms.common.internal;

import com.google.android.gms.tasks.Task;

public interface TelemetryLoggingClient {
    Task<Void> log(TelemetryData data);
}
