/*
 * Checks that arrival reported for a guest checked in through the local booking server moves the
 * queue state, both in the app's guest record and on the server. setUp points ApiConfig at a fresh
 * server and places the device at the clinic. checkIn queues the guests, registers the geofence
 * and records every id, so cancelCheckIns can remove them after each test. A test then presses the
 * locator's arrival button, fires the registered proximity alert, or runs the job that alert
 * scheduled. It compares the app's state with the status serverStatus reads back from the checkins
 * endpoint.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.activities.LocatorActivity;
import com.talratia.services.ApiConfig;
import com.talratia.services.GeofenceBroadcastReceiver;
import com.talratia.services.NearbyJobService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.booking.QueueEntry.QueueState;
import common.Result;
import common.ResultCallback;

/**
 * Confirm arrival, the geofence and the nearby job: a guest checked in at the Front Street
 * Clinic (open all day, walk-in, both staff busy with two guests ahead) reports arrival from the
 * locator, through the geofence broadcast and through the scheduled job.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    /**
     * The device is placed exactly at AT, the position stored for the clinic, so it is inside any
     * geofence drawn around that store.
     */
    private static final long STORE = 301;
    private static final LatLng AT = new LatLng(43.6453, -79.3806);
    /**
     * Holds every id checkIn creates, including ones a test has already cancelled, so
     * cancelCheckIns can clear the server after each test.
     */
    private final List<Long> checkIns = new ArrayList<>();
    private NCIApp app;

    @Before
    public void setUp() throws Exception {
        ApiConfig.urlBase = AppRun.startServer();
        AppRun.placeDevice(AT.latitude, AT.longitude);
        app = NCIApp.getInstance();
    }

    @After
    public void cancelCheckIns() throws Exception {
        for (long id : checkIns) {
            // Each cancel goes through request and so waits for its answer before the next one
            // starts.
            request((api, cb) -> api.cancelCheckIn(id, 0, cb));
        }
    }

    @Test
    public void confirmArrivalFromTheLocator() throws Exception {
        long id = checkIn();
        LocatorActivity locator = Robolectric.buildActivity(LocatorActivity.class).setup().get();
        View button = locator.findViewById(R.id.checkInButton);
        // The arrival button becomes visible only once the locator has loaded the guest's
        // check-in, hence the wait.
        assertTrue(AppRun.waitFor(() -> button.getVisibility() == View.VISIBLE, 30000));
        System.out.println("== Locator " + AppRun.texts(locator));
        assertTrue(AppRun.texts(locator).contains("I have arrived at Front Street Clinic"));

        button.performClick();
        View status = locator.findViewById(R.id.nearbyStatusContent);
        assertTrue(AppRun.waitFor(() -> status.getVisibility() == View.VISIBLE, 30000));
        System.out.println("== Locator " + AppRun.texts(locator));
        assertTrue(AppRun.texts(locator).contains("You're checked in at Front Street Clinic\nYou are near the location."));
        // Confirming from the locator must set CONFIRMED on both sides and clear the geofence URL,
        // since arrival no longer needs reporting.
        assertEquals(QueueState.CONFIRMED.ordinal(), serverStatus(id));
        assertEquals(QueueState.CONFIRMED.ordinal(), app.getGuest().getState());
        assertNull(app.getGeofenceNearbyUrl());
    }

    @Test
    public void geofenceBroadcastReportsTheArrivalAtOnce() throws Exception {
        long id = checkIn();
        // An exit alert must change nothing: waiting 2000 for any state other than WAITING has to
        // fail, and the server must still say WAITING.
        alert(false);
        assertFalse(AppRun.waitFor(() -> app.getGuest().getState() != QueueState.WAITING.ordinal(), 2000));
        assertEquals(QueueState.WAITING.ordinal(), serverStatus(id));

        alert(true);
        // The entering report runs asynchronously; the wait also requires the geofence-in-progress
        // flag to drop, so the checks below see the finished request.
        assertTrue(AppRun.waitFor(() -> app.getGuest().getState() == QueueState.NEARBY.ordinal() && !app.isGeofenceInProgress(), 30000));
        assertEquals(QueueState.NEARBY.ordinal(), serverStatus(id));
        assertNull(app.getGeofenceNearbyUrl());
    }

    @Test
    public void inTheBackgroundTheNearbyJobReportsTheArrival() throws Exception {
        // Lists this process alone at cached importance, so the app is seen as in the background;
        // as asserted below, the alert then schedules job 1 on the JobScheduler and the server
        // still says WAITING.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = Process.myPid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        long id = checkIn();
        alert(true);
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(NearbyJobService.class.getName(), job.getService().getClassName());
        assertEquals(QueueState.WAITING.ordinal(), serverStatus(id));

        NearbyJobService service = Robolectric.buildService(NearbyJobService.class).create().get();
        // JobParameters are built by hand with the pending job's id and extras, as the scheduler
        // would pass them; onStartJob returning true means the work goes on after it returns, so
        // the test then waits for jobFinished.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                null, 0, false, false, false, null, null, null)));
        assertTrue(AppRun.waitFor(() -> shadowOf(service).getIsJobFinished(), 30000));
        assertEquals(QueueState.NEARBY.ordinal(), app.getGuest().getState());
        assertEquals(QueueState.NEARBY.ordinal(), serverStatus(id));
    }

    @Test
    public void aGuestTheStoreRemovedIsClearedByTheLocator() throws Exception {
        long id = checkIn();
        // The check-in is cancelled on the server before the locator starts, so the locator's
        // refresh finds it gone and must clear the guest's ids, hide the button and drop the
        // geofence URL.
        request((api, cb) -> api.cancelCheckIn(id, 0, cb));
        LocatorActivity locator = Robolectric.buildActivity(LocatorActivity.class).setup().get();
        assertTrue(AppRun.waitFor(() -> !app.getGuest().hasValidIds(), 30000));
        System.out.println("== Locator " + AppRun.texts(locator));
        assertEquals(View.GONE, locator.findViewById(R.id.checkInButton).getVisibility());
        assertNull(app.getGeofenceNearbyUrl());
    }

    /** Two guests take both staff, then the app's guest checks in and is kept as the check-in screen keeps it. */
    private long checkIn() throws Exception {
        JSONObject answer = null;
        // Three check-ins in order: the first two take both staff, so the third waits; answer
        // keeps that third reply, and its id is checkIns.get(2).
        for (int i = 0; i < 3; i++) {
            answer = (JSONObject) request((api, cb) -> api.checkIn(STORE, null, cb)).getValue();
            checkIns.add(answer.getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id"));
        }
        long id = checkIns.get(2);
        assertEquals(QueueState.WAITING.ordinal(), answer.getInt("status"));
        // The guest record, the store position and the geofence are then set up and saved;
        // maybeAddGeofence must leave a geofence URL for the tests to read.
        app.getGuest().addCheckIn(STORE, id, answer.getInt("estimatedWaitMinutes"), null, null);
        app.setStoreLatLng(AT);
        app.maybeAddGeofence(new ApiConfig(""), null);
        app.saveGuestState();
        assertNotNull(app.getGeofenceNearbyUrl());
        return id;
    }

    /** The host firing the proximity alert that the app registered. */
    private void alert(boolean entering) throws Exception {
        // FLAG_NO_CREATE returns the PendingIntent the app already registered, or null if there is
        // none, so the assertion checks that the geofence exists; sending it with
        // KEY_PROXIMITY_ENTERING imitates LocationManager's proximity alert.
        PendingIntent alert = PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(alert);
        alert.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
    }

    /**
     * Reads the check-in directly from the server's checkins/{id} endpoint, apart from the app's
     * guest record, and returns its status as a QueueState ordinal.
     */
    private static int serverStatus(long id) throws Exception {
        return ((JSONObject) new ApiConfig("").executeJsonRequest(new HttpGet(AppRun.url + "checkins/" + id),
                ApiConfig.EmptyExtraHeaders)).getInt("status");
    }

    /**
     * Lets a test pass any ApiConfig call that answers through a callback as a lambda.
     */
    private interface Call {
        void send(ApiConfig api, ResultCallback<Object> callback);
    }

    /**
     * Sends the call through a fresh ApiConfig and returns the first result its callback delivers,
     * failing if none arrives within the 10000 limit.
     */
    private static Result<Object> request(Call call) throws Exception {
        List<Result<Object>> results = new ArrayList<>();
        call.send(new ApiConfig(""), results::add);
        assertTrue(AppRun.waitFor(() -> !results.isEmpty(), 10000));
        return results.get(0);
    }
}
