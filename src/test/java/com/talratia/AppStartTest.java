/*
 * Runs the app's start in Robolectric against the shared booking-server replacement. It places the
 * device, builds Splash with the server URL, and polls the main looper until Splash asks for the
 * next screen. It then launches that intent itself and waits until the locator's map holds
 * markers. The texts and markers of both screens go to standard output through show().
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.Splash;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Splash with "urlBase" pointing at the booking-server replacement loads the brand
 * configuration and opens the locator, which draws the stores that came from the server. Prints what
 * each screen shows (this is also the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void splashOpensTheLocatorWithTheServersStores() throws Exception {
        String url = AppRun.startServer();
        // The location is simulated before Splash is built, so it is already in place on the first
        // screen.
        AppRun.placeDevice(43.6487, -79.3960);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Splash.class).putExtra("urlBase", url);
        Splash splash = Robolectric.buildActivity(Splash.class, start).setup().get();
        show("Splash", AppRun.texts(splash));

        Intent[] next = new Intent[1];
        // The lambda keeps the intent it polled, because nextStarted() hands each started intent
        // out only once.
        assertTrue(AppRun.waitFor(() -> (next[0] = AppRun.nextStarted()) != null, 30000));
        assertEquals(LocatorActivity.class.getName(), next[0].getComponent().getClassName());

        LocatorActivity locator = AppRun.launch(next[0]);
        GoogleMap map = AppRun.map(locator);
        // Markers appear only after the asynchronous store fetch, so the looper is run for up to
        // 30 seconds until the first one shows.
        assertTrue(AppRun.waitFor(() -> !map.getMarkers().isEmpty(), 30000));
        List<String> shown = new ArrayList<>(AppRun.texts(locator));
        for (Marker marker : map.getMarkers()) {
            shown.add("marker at " + marker.getPosition().latitude + "," + marker.getPosition().longitude + ": " + marker.getSnippet());
        }
        show("Locator", shown);
    }

    private static void show(String screen, List<String> texts) {
        System.out.println("== " + screen);
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }
}
