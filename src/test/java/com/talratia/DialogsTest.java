/*
 * Tests the app's disclosure dialogs against a BookingServer started for each test from the shared
 * data file. Before the server starts, a store 106 is appended to that data, and the server runs
 * on a fixed clock. startServer points ApiConfig at the server, refreshes NCIApp, and waits until
 * its info map is loaded, so every test starts from a loaded app. The tests click the dialogs'
 * confirm_button or dismiss_button and feed permission answers straight into
 * onRequestPermissionsResult. They compare Robolectric's last recorded permission request by
 * identity to tell whether a new request was made.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.booking.Store;
import app.booking.StoreParser;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.talratia.activities.CheckIn;
import com.talratia.activities.CheckInConfirmation;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.NciFirebaseMessagingService;
import com.talratia.services.ApiConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookingserver.BookingServer;
import widgets.ConfirmDialog;
import widgets.LocationPermissionDialog;

/**
 * The disclosure dialogs: the notification disclosure (ConfirmDialog) before a check-in and
 * the location disclosure (LocationPermissionDialog) from the confirmation's Done and from the
 * locator's location search, each answered with its buttons. A booking-server replacement of its
 * own: the shared data plus a walk-in store (106) with one service, on a Wednesday noon.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * The first text of the notification disclosure, followed in view order by its two button
     * labels.
     */
    private static final String NOTIFICATION_TEXT = "We send you a notification when it is your turn. Allow notifications on the next screen.";
    private BookingServer server;

    @Before
    public void startServer() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(BookingServer.DATA_FILE)), StandardCharsets.UTF_8));
        // The new store has one product id, matching a service in the shared data. Its hours list
        // has seven identical strings, one per day of the week.
        data.getJSONArray("stores").put(new JSONObject().put("id", 106).put("brand", "Talratia Cuts").put("name", "Store 106")
                .put("street", "106 King St W").put("city", "Toronto").put("state", "ON").put("zipCode", "M5H 1A1")
                .put("phone", "(416) 555-0106").put("inviteEnabled", true).put("latitude", 43.6487).put("longitude", -79.3850)
                .put("productIds", new JSONArray().put(1)).put("hours", new JSONArray(Collections.nCopies(7, "00:00-00:00"))));
        ZoneId zone = ZoneId.systemDefault();
        // A fixed clock in the system zone makes the server's time-dependent answers the same on
        // every run.
        server = new BookingServer(data, Clock.fixed(LocalDateTime.of(2025, 6, 11, 12, 0).atZone(zone).toInstant(), zone));
        // urlBase must be set before refresh, so that the app's first load reaches this server.
        ApiConfig.urlBase = server.start();
        NCIApp.getInstance().refresh(new ApiConfig(""));
        assertTrue(AppRun.waitFor(() -> NCIApp.getInstance().isInfoMapLoaded(), 10000));
        // The device is placed at the store's latitude, 0.011 degrees of longitude away, so the
        // store is near the searched point.
        AppRun.placeDevice(43.6487, -79.3960);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Continue on the notification disclosure asks for notifications and checks in on either answer; Done then discloses background location, whose Continue asks for it. */
    @Test
    public void checkInAsksAboutNotificationsThenBackgroundLocation() throws Exception {
        CheckIn checkIn = openCheckIn();
        Dialog disclosure = ShadowDialog.getLatestDialog();
        assertTrue(disclosure instanceof ConfirmDialog);
        assertEquals(List.of(NOTIFICATION_TEXT, "Continue", "Not now"), texts(disclosure));
        // Showing the disclosure increments the app's count; that count drives the two-disclosure
        // rule tested below.
        assertEquals(1, NCIApp.getInstance().getNotificationDisclosureCount());
        disclosure.findViewById(R.id.confirm_button).performClick();
        PermissionsRequest asked = shadowOf(checkIn).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));
        // After Continue, the guest still has no valid ids, so the check-in waits for the
        // permission answer.
        assertFalse(NCIApp.getInstance().getGuest().hasValidIds());
        // A denial is delivered, and the check-in still goes on to the confirmation screen.
        checkIn.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        Activity confirmation = AppRun.launch(next(CheckInConfirmation.class));
        // button1 on the confirmation is the Done button that leads to the location disclosure.
        confirmation.findViewById(R.id.button1).performClick();
        Dialog location = ShadowDialog.getLatestDialog();
        assertTrue(location instanceof LocationPermissionDialog);
        assertEquals(List.of("This app uses your location, also when it is closed, to let the store know when you arrive.", "Continue", "Not now"),
                texts(location));
        location.findViewById(R.id.confirm_button).performClick();
        asked = shadowOf(confirmation).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.ACCESS_BACKGROUND_LOCATION), Arrays.asList(asked.requestedPermissions));
        confirmation.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Denying background location still finishes the confirmation.
        assertTrue(confirmation.isFinishing());
    }

    /** Not now checks in at once (with the push token) and records the location answer; after two disclosures notifications are asked directly. */
    @Test
    public void notNowAnswersAndTheTwoDisclosureRule() throws Exception {
        // Starting the messaging service with a new-token intent lets the app record that token.
        // Later it is read back from the "nci" preferences.
        Robolectric.buildService(NciFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-for-check-in")).create().startCommand(0, 1);
        CheckIn checkIn = openCheckIn();
        ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_button).performClick();
        // Not now requests no permission and checks in straight away.
        assertNull(shadowOf(checkIn).getLastRequestedPermission());
        Activity confirmation = AppRun.launch(next(CheckInConfirmation.class));
        assertEquals("token-for-check-in", prefs().getString("token", null));

        confirmation.findViewById(R.id.button1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_button).performClick();
        assertNull(shadowOf(confirmation).getLastRequestedPermission());
        // Dismissing the location disclosure is saved as the guest's "disclosure" flag in
        // preferences.
        assertTrue(new JSONObject(prefs().getString("guest", "{}")).getBoolean("disclosure"));
        Dialog shown = ShadowDialog.getLatestDialog();
        confirmation.findViewById(R.id.button1).performClick();
        // A second Done shows no new dialog, because the disclosure was already answered, and it
        // finishes at once.
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertTrue(confirmation.isFinishing());

        // With the count already at 2, the notification disclosure is skipped and the permission
        // is requested directly.
        NCIApp.getInstance().setNotificationDisclosureCount(2);
        checkIn = openCheckIn();
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(checkIn).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The locator without location permission searches around the device: the disclosure (API 29+ text), Allow asks for location, then the stores around it. */
    @Test
    public void locatorAsksForLocationThroughTheDisclosure() throws Exception {
        LocatorActivity locator = openLocatorWithoutLocation();
        PermissionsRequest before = shadowOf(locator).getLastRequestedPermission();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LocationPermissionDialog);
        assertEquals(List.of("To let the store know when you arrive, allow location access all the time.", "Allow all the time", "Not now"),
                texts(dialog));
        // The app records that the background disclosure was shown; that record is the basis for
        // the shown-once rule.
        assertTrue(NCIApp.getInstance().isBackgroundDisclosureShown());
        dialog.findViewById(R.id.confirm_button).performClick();
        PermissionsRequest asked = shadowOf(locator).getLastRequestedPermission();
        // A request object different from the one before shows that Allow made a fresh request.
        assertNotSame(before, asked);
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(asked.requestedPermissions));
        // The grant is applied to the application first, so that permission checks made while
        // handling the result see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        locator.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The condition is never true, so this only waits about 300 ms for posted work; the false
        // return is ignored.
        AppRun.waitFor(() -> false, 300);
        AppRun.placeDevice(43.6487, -79.3960);
        GoogleMap map = AppRun.map(locator);
        // With location granted, the search around the device places store markers on the map.
        assertTrue(AppRun.waitFor(() -> !map.getMarkers().isEmpty(), 30000));
    }

    /** Not now on the locator's disclosure asks for nothing; once shown, My location asks for location directly. */
    @Test
    public void locatorDisclosureNotNowAndShownOnce() throws Exception {
        LocatorActivity locator = openLocatorWithoutLocation();
        PermissionsRequest before = shadowOf(locator).getLastRequestedPermission();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dismiss_button).performClick();
        // the dismissed disclosure falls back to the saved search; its answer comes before the next search
        assertTrue(AppRun.waitFor(() -> "Address not found.".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The same request object as before shows that Not now asked for nothing.
        assertSame(before, shadowOf(locator).getLastRequestedPermission());
        ShadowToast.reset();
        locator.onCurrentLocationClick(null);
        // Once shown, the disclosure does not appear again: My location asks for fine location
        // without a new dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertNotSame(before, shadowOf(locator).getLastRequestedPermission());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(locator).getLastRequestedPermission().requestedPermissions[0]);
        // the denied prompt falls back to the saved search, answered before this test's server stops
        assertTrue(AppRun.waitFor(() -> "Address not found.".equals(ShadowToast.getTextOfLatestToast()), 15000));
    }

    // helpers

    /** With no saved search, the locator starts by searching around the device; its first system prompt is denied. */
    private static LocatorActivity openLocatorWithoutLocation() throws Exception {
        // Both location permissions are denied at the application level, so the locator's first
        // prompt happens and its result is denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocatorActivity locator = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LocatorActivity.class));
        PermissionsRequest first = shadowOf(locator).getLastRequestedPermission();
        locator.onRequestPermissionsResult(first.requestCode, first.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Gives the denied result's posted work about 300 ms to run before the test looks at
        // dialogs.
        AppRun.waitFor(() -> false, 300);
        return locator;
    }

    private static android.content.SharedPreferences prefs() {
        // The same preferences file where the app keeps its "token" and "guest" entries.
        return RuntimeEnvironment.getApplication().getSharedPreferences("nci", Context.MODE_PRIVATE);
    }

    /** Opens CheckIn for store 106 as the locator does, fills a valid name and presses check in. */
    private static CheckIn openCheckIn() throws Exception {
        Object[] answer = new Object[1];
        // Fetches stores around the device's position from the test server. The callback fills
        // answer[0], which is polled for up to 10 seconds.
        new ApiConfig("").fetchStores(new LatLng(43.6487, -79.3960), 90, null, null, result -> answer[0] = result.getValue(), null);
        assertTrue(AppRun.waitFor(() -> answer[0] != null, 10000));
        Store store = null;
        for (Store each : new StoreParser().parseStores((JSONArray) answer[0])) {
            // Keeps the store with id 106, or null if the answer has none. If several share that
            // id, the last one wins.
            store = each.getId() == 106 ? each : store;
        }
        NCIApp.getInstance().setCurrentStore(store);
        CheckIn checkIn = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), CheckIn.class));
        Store shown = store;
        // The form is filled only after the store's services are loaded, since its fields depend
        // on them.
        assertTrue(AppRun.waitFor(shown::hasProducts, 10000));
        List<View> edits = new ArrayList<>();
        AppRun.collect(checkIn.findViewById(R.id.form_container), EditText.class, edits);
        ((EditText) edits.get(0)).setText("Sam Lee");
        checkIn.findViewById(R.id.c_action_button).performClick();
        return checkIn;
    }

    private static Intent next(Class<? extends Activity> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        // Polls until any activity start is recorded, then requires that start to be of the given
        // type.
        assertTrue(AppRun.waitFor(() -> (started[0] = AppRun.nextStarted()) != null, 10000));
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static List<String> texts(Dialog dialog) {
        List<View> views = new ArrayList<>();
        // Texts come out in view-tree order, which for these dialogs is message, confirm label,
        // dismiss label.
        AppRun.collect(dialog.getWindow().getDecorView(), TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (View view : views) {
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }
}
