// Stand-in for play-services-basement ResultCallback, because Google Play services is not on this host.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
