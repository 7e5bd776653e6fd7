// Stand-in for play-services-basement PendingResult, because Google Play services is not on this host.
package com.google.android.gms.common.api;

/** The stand-in APIs answer at once, so the result is ready when the PendingResult is made. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Calls back at once on the calling thread; Play services posts the callback to the main
        // thread.
        callback.onResult(result);
    }
}
