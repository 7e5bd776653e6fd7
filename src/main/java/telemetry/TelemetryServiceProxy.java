/*
 * Sends client telemetry records to a remote binder service. log() writes the service's interface
 * token and the record into a pooled Parcel, then makes one one-way transaction, so it returns
 * without waiting and reads no reply.
 */
package telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Proxy of the client telemetry service over its binder; each record is sent in one one-way
 * transaction.
 */
public final class TelemetryServiceProxy implements IInterface {
    private final IBinder remote;

    public TelemetryServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    public final void log(TelemetryData telemetryData) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.common.internal.service.IClientTelemetryService");
            data.writeTypedObject(telemetryData, 0);
            this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // A binder failure becomes an unchecked exception, so callers declare nothing.
            throw e.rethrowAsRuntimeException();
        } finally {
            // The Parcel goes back to the pool whether the transaction succeeded or threw.
            data.recycle();
        }
    }
}
