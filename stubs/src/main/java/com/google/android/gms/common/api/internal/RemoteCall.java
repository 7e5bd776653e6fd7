// Stand-in for Play services' RemoteCall (play-services-base), because Google Play services is not on this host.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

public interface RemoteCall<T, U> {
    void accept(T client, U source) throws RemoteException;
}
