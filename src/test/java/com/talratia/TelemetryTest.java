/*
 * Builds a TelemetryClient on the Robolectric application and logs one TelemetryData with config
 * version 3 and one MethodInvocation. Nothing waits or idles a looper, so the returned task must
 * already be finished when log returns. The test then reads the record back from the static
 * ClientTelemetryService.RECEIVED list.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.internal.service.ClientTelemetryService;
import com.google.android.gms.tasks.Task;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telemetry.TelemetryClient;

/** TelemetryClient.log sends one record to the client telemetry service and completes its task. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {

    @Test
    public void logSendsTheRecordToTheTelemetryServiceAndCompletes() {
        // RECEIVED is static and keeps entries between tests, so it is emptied first and the size
        // check counts only this call.
        ClientTelemetryService.RECEIVED.clear();
        TelemetryClient client = new TelemetryClient(RuntimeEnvironment.getApplication(),
                TelemetryLoggingOptions.builder().setApi("checkin").build());
        long now = System.currentTimeMillis();
        // The invocation spans the last 20 ms; its key 42 is the value checked after delivery.
        Task<?> task = client.log(new TelemetryData(3, Collections.singletonList(
                new MethodInvocation(42, 0, 0, now - 20, now, "checkin", "log", 270))));

        assertTrue(task.isComplete());
        // The failure message is the task's exception, so a failed run shows the cause.
        assertTrue(String.valueOf(task.getException()), task.isSuccessful());
        assertEquals(1, ClientTelemetryService.RECEIVED.size());
        TelemetryData received = ClientTelemetryService.RECEIVED.get(0);
        assertEquals(3, received.getTelemetryConfigVersion());
        assertEquals(42, received.getMethodInvocations().get(0).getMethodKey());
    }
}
