/*
 * Runs the app's start screens under Robolectric against a BookingServer on loopback. Each step
 * takes the Intent that AppRun.nextStarted reports and opens it with AppRun.launch.
 * ApiConfig.urlBase is static and outlives a test, so restore puts back the value read when the
 * test instance was built and stops any server the test started. Background work is awaited with
 * AppRun.waitFor and a 30-second limit, and show prints what each screen displays.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import app.booking.QueueEntry;

import bookingserver.BookingServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.Splash;
import com.talratia.activities.VisitType;
import com.talratia.services.ApiConfig;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Splash opens VisitType when the server's configuration lists service filters and the chosen
 * one filters the store search; a recent check-in skips VisitType; with the server down
 * Splash offers Retry, which proceeds once the server is up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Read at construction. JUnit builds a new instance for each test, so this holds urlBase as it
     * was before the current test ran.
     */
    private final String savedUrl = ApiConfig.urlBase;
    /**
     * Stays null in tests that start no server, which is why restore checks it.
     */
    private BookingServer server;

    @After
    public void restore() {
        ApiConfig.urlBase = savedUrl;
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void serviceFiltersOpenVisitTypeAndTheChosenOneFiltersTheStores() throws Exception {
        // A relative path, resolved against the working directory, so the test expects to run
        // where stubs/server exists.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(BookingServer.DATA_FILE)), "UTF-8"));
        // Replaces the "default" brand with one that lists two service filters and gives phi as a
        // JSON boolean; the VisitType and isPhi assertions below depend on this.
        data.getJSONObject("brands").put("default", new JSONObject().put("serviceFilters", new JSONArray().put("Haircut").put("Lab test"))
                .put("phi", true));
        // Built from the edited object rather than with load, so the edits reach the server
        // without rewriting the data file.
        server = new BookingServer(data, Clock.systemDefaultZone());
        String url = server.start();
        AppRun.placeDevice(43.6487, -79.3960);
        ApiConfig.urlBase = "http://127.0.0.1:9/"; // the extra must win over an earlier server
        Robolectric.buildActivity(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                .putExtra("urlBase", url)).setup();

        // A one-element array, because the lambda given to waitFor may only capture effectively
        // final locals but must hand back the Intent it found.
        Intent[] next = new Intent[1];
        // Polls because Splash only moves on after its configuration request completes in the
        // background.
        assertTrue(AppRun.waitFor(() -> (next[0] = AppRun.nextStarted()) != null, 30000));
        assertEquals(VisitType.class.getName(), next[0].getComponent().getClassName());
        VisitType visitType = AppRun.launch(next[0]);
        List<String> shown = AppRun.texts(visitType);
        show("VisitType", shown);
        assertTrue(shown.contains("Haircut") && shown.contains("Lab test"));
        assertTrue("a flag given as a JSON boolean", NCIApp.getInstance().getStoreInfo(null).isPhi());

        // A literal view id, valid only while the generated resource ids stay as they are.
        ListView list = visitType.findViewById(2131296542);
        // Position 1 is the second row, which the marker count below treats as the "Lab test"
        // filter.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Read without waiting, so the click is expected to start the next activity at once.
        next[0] = AppRun.nextStarted();
        assertEquals(LocatorActivity.class.getName(), next[0].getComponent().getClassName());
        LocatorActivity locator = AppRun.launch(next[0]);
        GoogleMap map = AppRun.map(locator);
        // Markers appear only after the store search answers, hence the poll.
        assertTrue(AppRun.waitFor(() -> !map.getMarkers().isEmpty(), 30000));
        List<String> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            markers.add(marker.getPosition().latitude + "," + marker.getPosition().longitude + ": " + marker.getSnippet());
        }
        show("Locator", markers);
        // Only the two labs offer "Lab test": the server received the filter.
        assertEquals(2, markers.size());
        // Marker order is not fixed, so either of the two lab latitudes may come first.
        assertTrue(markers.get(0).startsWith("43.6383,") || markers.get(0).startsWith("43.7615,"));
    }

    @Test
    public void aCheckInUnderSixHoursOldSkipsVisitTypeWithItsService() throws Exception {
        NCIApp app = NCIApp.getInstance();
        QueueEntry guest = app.getGuest();
        // The guest gets an earlier check-in, a last service and a check-in time of five hours
        // ago, inside the six-hour window named by the test.
        guest.addCheckIn(101L, 5001L, 2, null, null);
        guest.setLastService("Haircut");
        guest.setLastCheckInTime(System.currentTimeMillis() - 5 * 3600000L);
        // setup takes VisitType through create, start and resume. Nothing is polled afterwards, so
        // the skip to LocatorActivity must happen within these calls.
        Robolectric.buildActivity(VisitType.class).setup();
        Intent next = AppRun.nextStarted();
        assertEquals(LocatorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Haircut", app.getSelectedService());

        // Cleared so the second half can show that an older check-in leaves the selection unset.
        app.setSelectedService(null);
        // Seven hours is past the window, so VisitType stays open and starts nothing.
        guest.setLastCheckInTime(System.currentTimeMillis() - 7 * 3600000L);
        Robolectric.buildActivity(VisitType.class).setup();
        assertNull(AppRun.nextStarted());
        assertNull(app.getSelectedService());
    }

    @Test
    public void serverDownShowsTheErrorDialogAndRetryProceedsOnceItIsUp() throws Exception {
        int port;
        // Binding port 0 yields a free port. The socket closes at once, so nothing is listening
        // there when Splash first tries it, and the server can take the same port later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Robolectric.buildActivity(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                .putExtra("urlBase", "http://127.0.0.1:" + port + "/")).setup();
        // The dialog appears only after the failed request returns from the background.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        show("Splash, server down", List.of(shadowOf(dialog).getTitle().toString(), shadowOf(dialog).getMessage().toString(),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()));
        // No screen may be started while the server is unreachable.
        assertNull(AppRun.nextStarted());

        // Started on the same port as the URL given to Splash, so pressing Retry can reach it.
        server = BookingServer.load(Paths.get(BookingServer.DATA_FILE), Clock.systemDefaultZone());
        server.start(port);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        assertTrue(AppRun.waitFor(() -> (next[0] = AppRun.nextStarted()) != null, 30000));
        assertEquals(LocatorActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /**
     * Writes a heading and indented lines to standard output so a run's log shows each screen's
     * texts; it asserts nothing.
     */
    private static void show(String screen, List<String> texts) {
        System.out.println("== " + screen);
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }
}
