// Stand-in for play-services-basement Result, because Google Play services is not on this host.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
