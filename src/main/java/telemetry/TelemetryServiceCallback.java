/*
 * Runs one telemetry log call once the client is connected. The framework supplies the connected
 * TelemetryService and the task's completion source, the data is sent through the service proxy,
 * and the task then completes with a null result.
 */
package telemetry;

import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryServiceCallback implements RemoteCall {
    public final TelemetryData listener;

    public TelemetryServiceCallback(TelemetryData listener) {
        this.listener = listener;
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        TelemetryService service = (TelemetryService) obj;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
        ((TelemetryServiceProxy) service.getService()).log(this.listener);
        taskCompletionSource.setResult(null);
    }
}
