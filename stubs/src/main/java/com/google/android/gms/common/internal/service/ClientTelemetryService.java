// Stand-in for the client telemetry service inside Google Play services (not on this host): a local binder that keeps the records it receives.
package com.google.android.gms.common.internal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClientTelemetryService extends Binder {
    public static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";
    public static final String START_ACTION = "com.google.android.gms.common.telemetry.service.START";
    public static final List<TelemetryData> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != IBinder.FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        RECEIVED.add(data.readTypedObject(TelemetryData.CREATOR));
        return true;
    }
}
