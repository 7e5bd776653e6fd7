package com.talratia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.talratia.activities.LocatorActivity;

import java.nio.file.Paths;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import bookingserver.BookingServer;

/** Test helpers: the booking-server replacement, the main looper, started screens and what they show. */
public final class AppRun {
    private AppRun() {
    }

    public static BookingServer server;
    public static String url;

    /** Starts the booking-server replacement on a free loopback port (once per test JVM). */
    public static String startServer() throws Exception {
        // Sends Robolectric's log output to the console, so the app's log lines show in the test
        // output.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // The static fields keep one server for the whole JVM, and later calls return the same
        // URL.
        if (server == null) {
            server = BookingServer.load(Paths.get(BookingServer.DATA_FILE), Clock.systemDefaultZone());
            url = server.start();
        }
        return url;
    }

    /** Allows location and puts the device at the point, as the host's location provider. */
    public static void placeDevice(double latitude, double longitude) {
        // Both location permissions are granted before the fix arrives, so the app is allowed to
        // read it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper (and its clock) until the condition holds or the time runs out. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock 100 ms so posted timers fire. The short real
            // sleep lets other threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check once the time is up, so a condition met at the very end still counts.
        return condition.getAsBoolean();
    }

    /** The next activity the app asked the host to start, or null. */
    public static Intent nextStarted() {
        // Each call takes the intent off the queue, so the next call returns the following one or
        // null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; loading the class by name lets any activity type be
        // launched.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The map the locator draws on (the maps stand-in hands it over at once). */
    public static GoogleMap map(LocatorActivity locator) {
        // Relies on the callback running inside getMapAsync; if it ran later, this would return
        // null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) locator.getSupportFragmentManager().findFragmentById(R.id.storeMap)).getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** Every view of the type at or below the view, in layout order. */
    public static void collect(View view, Class<?> type, List<View> out) {
        // A matching view is not searched further, so same-type views nested in it are left out.
        if (type.isInstance(view)) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** The title and the visible texts of a screen. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        if (activity.getTitle() != null) {
            out.add("title: " + activity.getTitle());
        }
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
