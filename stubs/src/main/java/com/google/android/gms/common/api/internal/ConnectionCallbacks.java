// Stand-in for Play services' api.internal.ConnectionCallbacks (play-services-basement), because Google Play services is not on this host.
package com.google.android.gms.common.api.internal;

public interface ConnectionCallbacks {
}
