/*
 * Drives LocatorActivity under Robolectric against the local booking server from
 * AppRun.startServer. Each test first writes that server's URL into ApiConfig.urlBase so the
 * activity's requests go there. A test then places the device or sets a saved query, launches the
 * locator and waits for markers or toasts to appear. It checks marker positions and snippets, the
 * fetch mode kept by NCIApp, and the Intent a marker tap starts. Markers are found by coordinates
 * through markerAt, so each coordinate pair stands for one store or search pin in the server's
 * data. show only prints the screen to the test output.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talratia.activities.CheckIn;
import com.talratia.activities.CheckInConfirmation;
import com.talratia.activities.LicensePreview;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.StoreInfo;
import com.talratia.activities.StoreMapFragment;
import com.talratia.services.ApiConfig;

import common.Result;
import fetch.FetchMode;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The locator: stores near the device or a searched address drawn as markers and
 * refreshed, the toasts of searches that find nothing, and the screen a marker tap opens.
 */
@RunWith(RobolectricTestRunner.class)
public class LocatorTest {

    @Test
    public void drawsTheStoresNearTheDeviceAndRefreshesThem() throws Exception {
        ApiConfig.urlBase = AppRun.startServer();
        AppRun.placeDevice(43.6487, -79.3960);
        LocatorActivity locator = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LocatorActivity.class));
        GoogleMap map = AppRun.map(locator);
        // The stores arrive asynchronously from the server fetch, so the test waits on the map
        // before reading it; 15000 is the limit passed to AppRun.waitFor.
        assertTrue(AppRun.waitFor(() -> !map.getMarkers().isEmpty(), 15000));
        show(locator, map);
        // Each snippet begins with the store name and city; Queen West is checked only up to the
        // separator, while Yonge & Eglinton must go on to an estimated wait.
        assertTrue(markerAt(map, 43.6479, -79.4005).getSnippet().startsWith("Queen West, Toronto - "));
        assertTrue(markerAt(map, 43.7066, -79.3987).getSnippet().startsWith("Yonge & Eglinton, Toronto - Estimated wait "));

        NCIApp app = NCIApp.getInstance();
        // The first load leaves MANUAL_LOCATION; idling the main looper through 30 s of
        // Robolectric's clock runs the refresh posted there, after which the mode must read
        // AUTO_LOCATION.
        assertEquals(FetchMode.MANUAL_LOCATION, app.getFetchMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("the 30 s refresh runs as an automatic search", FetchMode.AUTO_LOCATION, app.getFetchMode());
    }

    @Test
    public void startsAtTheSavedAddressAndTheSearchBoxFindsAnother() throws Exception {
        ApiConfig.urlBase = AppRun.startServer();
        NCIApp app = NCIApp.getInstance();
        // A saved query makes the locator start with an address search rather than the device's
        // position; the pin must land where the server resolves Yorkville, and that point is then
        // cached under the same text.
        app.setSearchQuery("Yorkville");
        LocatorActivity locator = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LocatorActivity.class));
        GoogleMap map = AppRun.map(locator);
        assertTrue("search pin", AppRun.waitFor(() -> markerAt(map, 43.6709, -79.3933) != null, 15000));
        show(locator, map);
        assertEquals("Yorkville", ((EditText) locator.findViewById(R.id.searchBar)).getText().toString());
        assertEquals(new LatLng(43.6709, -79.3933), app.getCachedAddress("Yorkville"));

        // "Home" is unknown to the server's lookup: only the cache can place it (in Ottawa).
        app.cacheAddress("Home", new LatLng(45.4236, -75.7009));
        search(locator, "Home");
        // 45.4289,-75.6920 is the ByWard Market store, as the tap test below names it, found
        // around the cached point; the Yorkville pin must be gone and no toast raised, since the
        // cache answered the lookup.
        assertTrue(AppRun.waitFor(() -> markerAt(map, 45.4289, -75.6920) != null, 15000));
        assertNotNull("search pin", markerAt(map, 45.4236, -75.7009));
        assertNull(markerAt(map, 43.6709, -79.3933));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(FetchMode.MANUAL_ADDRESS, app.getFetchMode());
    }

    @Test
    public void searchesTheSavedAddressWhenTheDeviceGivesNoLocation() throws Exception {
        ApiConfig.urlBase = AppRun.startServer();
        NCIApp app = NCIApp.getInstance();
        app.setSearchQuery("Yorkville");
        // AUTO_LOCATION with fine location granted, but no placeDevice call, leaves the locator
        // waiting for a fix that never comes; after its timeout toast it searches the saved
        // Yorkville query, hence the longer 20000 limit.
        app.setFetchMode(FetchMode.AUTO_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocatorActivity locator = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LocatorActivity.class));
        GoogleMap map = AppRun.map(locator);
        assertTrue("search pin", AppRun.waitFor(() -> markerAt(map, 43.6709, -79.3933) != null, 20000));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to find your current location (timed out)"));
        // Yonge & Eglinton is one of the stores found around the Yorkville pin.
        assertNotNull(markerAt(map, 43.7066, -79.3987));
    }

    /** A search around the device still waiting for its fix goes on when the locator comes back. */
    @Test
    public void aLocationSearchGoesOnWhenTheLocatorComesBack() throws Exception {
        ApiConfig.urlBase = AppRun.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() runs create, start and resume; the idle lets the location request begin before
        // the locator goes through stop and comes back, and the fix is placed only after that.
        ActivityController<LocatorActivity> controller = Robolectric.buildActivity(LocatorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocatorActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.placeDevice(45.4236, -75.7009);
        // ByWard Market appearing from the Ottawa fix shows that the search begun before the stop
        // still completed.
        GoogleMap map = AppRun.map(controller.get());
        assertTrue(AppRun.waitFor(() -> markerAt(map, 45.4289, -75.6920) != null, 15000));
    }

    @Test
    public void searchesThatFindNothingSayWhy() throws Exception {
        ApiConfig.urlBase = AppRun.startServer();
        // No server store lies near this position, so the first automatic search must end in the
        // "No stores found" toast.
        AppRun.placeDevice(49.2827, -123.1207);
        LocatorActivity locator = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LocatorActivity.class));
        assertTrue(AppRun.waitFor(() -> "No stores found near search location".equals(ShadowToast.getTextOfLatestToast()), 15000));

        // The server's address lookup cannot resolve this query, which gives the "Address not
        // found." toast.
        search(locator, "Atlantis");
        assertTrue(AppRun.waitFor(() -> "Address not found.".equals(ShadowToast.getTextOfLatestToast()), 15000));

        // Port 1 on the loopback address makes the search request fail, which the locator reports
        // as a server error; finally restores AppRun.url so the rest of the test uses the working
        // server again.
        ApiConfig.urlBase = "http://127.0.0.1:1/";
        try {
            search(locator, "Yorkville");
            assertTrue(AppRun.waitFor(() -> "Server error. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 15000));
        } finally {
            ApiConfig.urlBase = AppRun.url;
        }
        // None of the three searches placed a marker, so the map must still be empty.
        assertTrue(AppRun.map(locator).getMarkers().isEmpty());
    }

    @Test
    public void aMarkerTapOpensTheScreenForThatStore() throws Exception {
        ApiConfig.urlBase = AppRun.startServer();
        // Two guests at Westboro (one employee): the second waits, so its queue is not empty.
        long[] entry = new long[1];
        // Each pass checks in one guest at store 403 and keeps the id at objectId.idSnapshot.id of
        // the answer; after the loop entry[0] holds the second guest, the one waiting.
        for (int i = 0; i < 2; i++) {
            // done is a one-slot array so the callback lambda can hand its Result back to the
            // waiting test.
            Result<?>[] done = new Result<?>[1];
            new ApiConfig("").checkIn(403, "token", result -> done[0] = result);
            assertTrue(AppRun.waitFor(() -> done[0] != null, 15000));
            entry[0] = ((JSONObject) done[0].getValue()).getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id");
        }
        AppRun.placeDevice(45.4236, -75.7009);
        ActivityController<LocatorActivity> controller = Robolectric.buildActivity(LocatorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocatorActivity.class)).setup();
        LocatorActivity locator = controller.get();
        GoogleMap map = AppRun.map(locator);
        // 45.3925,-75.7540 is Westboro; once its marker is drawn, every Ottawa store tapped below
        // is on the map.
        assertTrue(AppRun.waitFor(() -> markerAt(map, 45.3925, -75.7540) != null, 15000));
        show(locator, map);
        NCIApp app = NCIApp.getInstance();

        // ByWard Market: open, nobody waiting, check-in allowed, the guest has no check-in.
        assertEquals(CheckIn.class.getName(), tap(controller, map, 45.4289, -75.6920).getComponent().getClassName());
        assertEquals("ByWard Market", app.getSelectedStore().getName());
        // statusText is called straight on the map fragment with the selected store and the guest,
        // to read the status line the marker would show.
        StoreMapFragment fragment = (StoreMapFragment) locator.getSupportFragmentManager().findFragmentById(R.id.storeMap);
        assertEquals("Open 24 h", fragment.statusText(app.getSelectedStore(), app.getGuest()));
        // Glebe has online check-in disabled; Westboro has a guest waiting.
        assertEquals(StoreInfo.class.getName(), tap(controller, map, 45.4030, -75.6880).getComponent().getClassName());
        assertEquals("Glebe", app.getSelectedStore().getName());
        assertEquals(StoreInfo.class.getName(), tap(controller, map, 45.3925, -75.7540).getComponent().getClassName());
        // A store in a state of its own (Scarborough Town Centre coming soon, Agincourt at lunch)
        // shows no wait and opens its info.
        search(locator, "Scarborough");
        for (double[] at : new double[][] {{43.7764, -79.2578}, {43.7854, -79.2785}}) {
            // Each Scarborough marker is awaited separately, since the search redraws the map
            // asynchronously.
            assertTrue(AppRun.waitFor(() -> markerAt(map, at[0], at[1]) != null, 15000));
            assertFalse(markerAt(map, at[0], at[1]).getSnippet().contains("wait"));
            assertEquals(StoreInfo.class.getName(), tap(controller, map, at[0], at[1]).getComponent().getClassName());
        }

        // The guest is the one waiting at Westboro: that store opens the confirmation to cancel,
        // and another open, empty store only its info.
        app.getGuest().addCheckIn(403, entry[0], 1, null, null);
        assertEquals(StoreInfo.class.getName(), tap(controller, map, 45.4289, -75.6920).getComponent().getClassName());
        Intent own = tap(controller, map, 45.3925, -75.7540);
        assertEquals(CheckInConfirmation.class.getName(), own.getComponent().getClassName());
        // CancelMode set to true and the back-button text are the extras the confirmation screen
        // gets for cancelling an existing check-in.
        assertTrue(own.getBooleanExtra("CancelMode", false));
        assertEquals("Back to check-in", own.getStringExtra("BackButtonTextKey"));
        assertEquals("Westboro", app.getSelectedStore().getName());

        // Passed a null view, since only the Intent it starts is checked.
        locator.onPoweredByClick(null);
        assertEquals(LicensePreview.class.getName(), AppRun.nextStarted().getComponent().getClassName());
    }

    /** Taps the store's marker and returns the screen it asked for; back on the locator, taps work again. */
    private static Intent tap(ActivityController<LocatorActivity> controller, GoogleMap map, double lat, double lng) {
        controller.pause().resume();
        map.performMarkerClick(markerAt(map, lat, lng));
        // AppRun.nextStarted gives the next Intent the activity started; the repeat click that
        // follows must start nothing more.
        Intent next = AppRun.nextStarted();
        map.performMarkerClick(markerAt(map, lat, lng));
        assertNull("one screen per tap", AppRun.nextStarted());
        return next;
    }

    /**
     * Acts as the user does: opens search, types the text and presses the keyboard's search
     * action, which starts the address lookup.
     */
    private static void search(LocatorActivity locator, String text) {
        EditText box = locator.findViewById(R.id.searchBar);
        locator.onSearchRequested();
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Matches both coordinates to within 1e-6 degrees, so positions that went through double
     * arithmetic still match; returns null when no marker matches, which the tests use both to
     * wait for a pin and to assert one is gone.
     */
    private static Marker markerAt(GoogleMap map, double lat, double lng) {
        for (Marker marker : map.getMarkers()) {
            if (Math.abs(marker.getPosition().latitude - lat) < 1e-6 && Math.abs(marker.getPosition().longitude - lng) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Prints the screen's texts and each marker's position and snippet to standard output, and
     * asserts nothing.
     */
    private static void show(LocatorActivity locator, GoogleMap map) {
        System.out.println("== Locator");
        for (String text : AppRun.texts(locator)) {
            System.out.println("   " + text);
        }
        for (Marker marker : map.getMarkers()) {
            System.out.println("   marker at " + marker.getPosition().latitude + "," + marker.getPosition().longitude + ": " + marker.getSnippet());
        }
    }
}
