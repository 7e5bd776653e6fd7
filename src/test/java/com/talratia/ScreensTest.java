/*
 * Opens StoreInfo, LicensePreview and PoweredBy the way the locator does, using data from the
 * local booking server, and checks the texts they show and the Intents their buttons start. store
 * fetches stores around a fixed point and picks one by name. storeInfo makes that store the app's
 * current store before launching, so one Store object can be changed and shown many times. message
 * sets the wait and state flag and reads the status line back. The server-switch test starts a
 * second BookingServer with altered data and follows the restarted Splash to see whose stores
 * appear.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.booking.HtmlTemplate;
import app.booking.JsonValues;
import app.booking.Store;
import app.booking.StoreParser;

import bookingserver.BookingServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talratia.activities.LicensePreview;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.PoweredBy;
import com.talratia.activities.Splash;
import com.talratia.activities.StoreInfo;
import com.talratia.activities.VisitType;
import com.talratia.services.ApiConfig;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * StoreInfo of a store from the booking-server replacement (content, status message,
 * Directions and Call), LicensePreview (animation, server switch, Next) and PoweredBy (email, phone).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void storeInfoShowsTheStoreAndActsOnItsButtons() throws Exception {
        StoreInfo info = storeInfo(store("Queen West"));
        show("StoreInfo", AppRun.texts(info));
        // store_address_line holds the one-line address, while store_address holds a multi-line
        // form ending in the street line and then the city line.
        assertEquals("Queen West", info.getTitle());
        assertEquals("512 Queen St W, Toronto, ON M5V 2B3", text(info, R.id.store_address_line));
        assertTrue(text(info, R.id.store_address).endsWith("\n512 Queen St W\nToronto, ON M5V 2B3"));
        // The hours columns run from Sunday, one line per day; these are Queen West's Sunday and
        // Monday rows.
        assertTrue(text(info, R.id.hours_days).startsWith("Sunday:\nMonday:\n"));
        assertTrue(text(info, R.id.hours_open).startsWith("10:00 a.m.\n9:00 a.m.\n"));
        assertTrue(text(info, R.id.hours_close).startsWith("5:00 p.m.\n9:00 p.m.\n"));
        assertFalse(text(info, R.id.store_status_message).isEmpty());
        assertEquals("Free parking behind the salon.", text(info, R.id.store_message));
        assertEquals("Last check-in 10 minutes before closing.", text(info, R.id.hours_footer));
        // the brand's primary colour tints the screen
        assertEquals(0xFF1565C0, ((TextView) info.findViewById(R.id.store_address_line)).getCurrentTextColor());

        info.findViewById(R.id.button1).performClick();
        // Directions opens a geo URI centred on 0,0 whose query is the coordinates and the store
        // name; Uri.encode covers the comma and parentheses.
        Intent map = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=" + Uri.encode("43.6479,-79.4005(Queen West)"), map.getDataString());
        assertEquals("(416) 555-0142 ext. 12", text(info, R.id.button2));
        info.findViewById(R.id.button2).performClick();
        Intent dial = AppRun.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps only the digits and puts the extension after a semicolon.
        assertEquals("tel:4165550142;12", dial.getDataString());

        // a store open all day shows the all-day string in the closing column
        StoreInfo allDay = storeInfo(store("North York Centre Lab"));
        String open24 = allDay.getString(R.string.open_all_day);
        // All seven rows of the closing column hold the all-day string.
        assertEquals(String.join("\n", java.util.Collections.nCopies(7, open24)), text(allDay, R.id.hours_close));

        // a day without hours keeps an empty row, so the later days stay beside their names
        Store gap = store("Queen West");
        // DAY_OF_WEEK counts Sunday 1 to Saturday 7, while the time slots are keyed Monday 1 to
        // Sunday 7, so today's slot is today - 1, or 7 on Sunday; on a Wednesday (4) slot 3 goes,
        // and row index 3 of the Sunday-first column must be empty.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        gap.getTimeSlots().remove(today == 1 ? 7 : today - 1);
        // A limit of -1 keeps trailing empty strings, so a gap on Saturday still gives seven rows.
        String[] close = text(storeInfo(gap), R.id.hours_close).split("\n", -1);
        assertEquals(7, close.length);
        assertEquals("", close[today - 1]);
        assertEquals("", gap.getTodayHours());
        // a placeholder whose fallback is empty shows nothing
        assertEquals("", HtmlTemplate.factory.parse("<name,>").toSpanned(gap).toString());
    }

    /** Dates parsed and formatted from two threads at once come out whole. */
    @Test
    public void datesReadTheSameFromTwoThreads() throws Exception {
        // Two threads each round-trip their own timestamp 2000 times; a thread returns false as
        // soon as one round trip does not give back the same string.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<Boolean>> runs = new ArrayList<>();
        for (String iso : new String[] {"2025-06-11T09:30:00", "1990-12-31T17:05:00"}) {
            runs.add(pool.submit(() -> {
                for (int i = 0; i < 2000; i++) {
                    if (!iso.equals(JsonValues.formatDateTime(JsonValues.parseDateTime(iso)))) {
                        return false;
                    }
                }
                return true;
            }));
        }
        for (Future<Boolean> run : runs) {
            // get waits for each thread and rethrows any exception it raised.
            assertTrue(run.get());
        }
        pool.shutdown();
    }

    @Test
    public void theStatusCodeChoosesTheMainMessage() throws Exception {
        Store store = store("Queen West");
        // These two cut-offs supply the numbers in the closing and opening messages below;
        // minutesUntilClose and minutesAfterOpen only choose between the "now" and "soon" wording.
        store.setMinutesUnavailableBeforeClosing(10);
        store.setMinutesUnavailableAfterOpening(5);
        store.setCheckInDisabled(true);
        assertEquals("Online check-in is not available at this location.", message(store, -2, 0));
        store.setCheckInDisabled(false);
        assertEquals("See the business hours below.", message(store, 12, 0));
        assertEquals("Check-in is not available right now.", message(store, -1, 0));
        assertEquals("This location is closed.", message(store, 0, -2));
        store.setMinutesUntilClose(4);
        // the number is the check-in cut-off before closing (10), not the 4 minutes left
        assertEquals("Closing now. Online check-in ends 10 minutes before closing.", message(store, -6, 0));
        store.setMinutesUntilClose(30);
        assertEquals("Closing soon. Online check-in ends 10 minutes before closing.", message(store, -6, 0));
        // the number is when online check-in starts after opening (5)
        store.setMinutesAfterOpen(2);
        assertEquals("Available now. Online check-in starts 5 minutes after opening.", message(store, -13, 0));
        store.setMinutesAfterOpen(9);
        assertEquals("Available soon. Online check-in starts 5 minutes after opening.", message(store, -13, 0));

        // coming soon (-4) hides the hours and the store message, as an emergency message does
        Store soon = store("Scarborough Town Centre");
        // The store's own state flag is passed back, so only the wait is changed, to 0.
        assertEquals("This location is coming soon.", message(soon, 0, soon.getStateFlag()));
        StoreInfo comingSoon = storeInfo(soon);
        assertEquals(View.INVISIBLE, comingSoon.findViewById(R.id.hours_block).getVisibility());
        assertEquals(View.GONE, comingSoon.findViewById(R.id.store_message).getVisibility());
        StoreInfo emergency = storeInfo(store("Front Street Clinic"));
        assertEquals("In an emergency call 911.", text(emergency, R.id.store_message));
        assertEquals(View.INVISIBLE, emergency.findViewById(R.id.hours_block).getVisibility());
    }

    @Test
    public void callDialsTheDigitsWithTheExtensionAndIsHiddenWithoutDigits() throws Exception {
        Store store = store("Queen West");
        store.setPhone("(555) 123-4567 ext. 89");
        // "(555) 123-4567 ext. 89" is reduced to its ten digits, with 89 after the semicolon.
        assertEquals("tel:5551234567;89", dial(storeInfo(store)));
        // An empty phone, an all-zero number and text without digits each hide Call.
        for (String none : new String[] {"", "000-000-0000", "n/a"}) {
            store.setPhone(none);
            assertEquals(View.GONE, storeInfo(store).findViewById(R.id.button2).getVisibility());
        }
        // a Dynacare brand's by-appointment store (-11) links its phone in the message and hides Call
        Store lab = store("Liberty Village Lab");
        // Wait 0 with state flag -11 gives the by-appointment message, with the phone text
        // appended.
        lab.setWaitMinutes(0);
        lab.setStateFlag(-11);
        StoreInfo info = storeInfo(lab);
        assertEquals("Tests at this location are by appointment. Call (416) 555-0233", text(info, R.id.store_status_message));
        assertEquals(View.GONE, info.findViewById(R.id.button2).getVisibility());
    }

    @Test
    public void licensePreviewAnimatesOffersTheOtherServerAndGoesOnToPoweredBy() throws Exception {
        // url is the production server; the second server below becomes the test server.
        String url = AppRun.startServer();
        // The test server: its configuration lists a service filter and its stores are named "Test ...".
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(BookingServer.DATA_FILE)), "UTF-8"));
        // The default brand gets a service filter, which makes the restarted Splash go through
        // VisitType; the "Test " prefix marks which server's stores reach the map.
        data.getJSONObject("brands").put("default", new JSONObject().put("serviceFilters", new JSONArray().put("Lab test")));
        for (int i = 0; i < data.getJSONArray("stores").length(); i++) {
            JSONObject store = data.getJSONArray("stores").getJSONObject(i);
            store.put("name", "Test " + store.getString("name"));
        }
        // This server is started on its own port and is stopped in finally even if an assertion
        // fails.
        BookingServer testServer = new BookingServer(data, Clock.systemDefaultZone());
        String testUrl = testServer.start();
        try {
            NCIApp app = NCIApp.getInstance();
            // The servers run on free ports, not the shipped ones: the settings point the app at them.
            SharedPreferences prefs = app.getSharedPreferences("nci", 0);
            // apply writes to disk in the background, but the new values are readable from these
            // preferences at once.
            prefs.edit().putString("productionUrl", url).putString("testUrl", testUrl).apply();
            ApiConfig.urlBase = url;
            app.refresh(new ApiConfig(""));
            assertTrue(AppRun.waitFor(app::isInfoMapLoaded, 15000));
            LicensePreview preview = licensePreview();
            show("LicensePreview", AppRun.texts(preview));
            // The waiting view shows first, and the playing view must replace it within the 5000
            // limit.
            assertEquals(View.VISIBLE, preview.getWaitingView().getVisibility());
            assertTrue(AppRun.waitFor(() -> preview.getPlayingView().getVisibility() == View.VISIBLE, 5000));
            assertEquals(View.GONE, preview.getWaitingView().getVisibility());

            // taps more than 1 s apart start the count again
            View blurb = preview.findViewById(R.id.email_blurb);
            assertEquals(0xFF1976D2, ((TextView) blurb).getCurrentTextColor()); // the default brand colour
            // Two taps, a pause over 1 s, then one tap: the pause restarts the count, so no dialog
            // yet; the next two taps make three in a row, which opens it, as the three taps on
            // again below also do.
            blurb.performClick();
            blurb.performClick();
            Thread.sleep(1100);
            blurb.performClick();
            assertNull(ShadowDialog.getLatestDialog());
            blurb.performClick();
            blurb.performClick();
            // choose returns urlBase as it was before the positive click, so it is still
            // production; after it urlBase is the test server and the preview is finishing.
            assertEquals(url, choose(preview, "Use test server?"));
            assertEquals(testUrl, ApiConfig.urlBase);
            assertTrue(app.isTestServer());
            assertTrue(preview.isFinishing());
            // The restarted Splash loads the test server's configuration (VisitType) and its stores.
            assertTrue(storesAfterSplash(VisitType.class).contains("Test "));

            // Now on the test server, the same three taps offer production; choosing it also
            // writes serverUrl to the preferences.
            LicensePreview again = licensePreview();
            for (int i = 0; i < 3; i++) {
                again.findViewById(R.id.email_blurb).performClick();
            }
            assertEquals(testUrl, choose(again, "Use production server?"));
            assertEquals(url, ApiConfig.urlBase);
            assertEquals(url, prefs.getString("serverUrl", null));
            // Back on production, Splash goes straight to the locator and no snippet carries the
            // "Test " prefix.
            assertFalse(storesAfterSplash(LocatorActivity.class).contains("Test "));

            again = licensePreview();
            again.findViewById(R.id.learn_more_button).performClick();
            Intent next = AppRun.nextStarted();
            assertEquals(PoweredBy.class.getName(), next.getComponent().getClassName());
            assertEquals("Back to check-in", next.getStringExtra("BackButtonTextKey"));
        } finally {
            // Restores production for the other tests and stops the second server whether or not
            // the test passed.
            ApiConfig.urlBase = url;
            testServer.stop();
        }
    }

    /** Runs the Splash that the switch started, through the screen it opens, to the locator's marker snippets. */
    private static String storesAfterSplash(Class<?> screen) throws Exception {
        Intent splash = AppRun.nextStarted();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(Splash.class, splash).setup();
        Intent[] next = new Intent[1];
        // next is a one-slot array so the waiting lambda can keep the Intent it found; the wait
        // ends when Splash has started its next screen.
        assertTrue(AppRun.waitFor(() -> (next[0] = AppRun.nextStarted()) != null, 30000));
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        // On the test server the first visit type is picked to move on to the locator.
        if (screen == VisitType.class) {
            ListView list = AppRun.<VisitType>launch(next[0]).findViewById(2131296542);
            list.performItemClick(list.getChildAt(0), 0, 0);
            next[0] = AppRun.nextStarted();
        }
        // location allowed before the locator starts; the fix it waits for comes after
        AppRun.placeDevice(43.6487, -79.3960);
        GoogleMap map = AppRun.map(AppRun.launch(next[0]));
        AppRun.placeDevice(43.6487, -79.3960);
        assertTrue(AppRun.waitFor(() -> !map.getMarkers().isEmpty(), 30000));
        List<String> snippets = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            snippets.add(marker.getSnippet());
        }
        show("Locator after the switch", snippets);
        // Returns the list's toString, so callers check the joined snippets with contains.
        return snippets.toString();
    }

    @Test
    public void poweredByMailsWithTheAppLabelAndDials() throws Exception {
        licensePreview().findViewById(R.id.learn_more_button).performClick();
        PoweredBy powered = AppRun.launch(AppRun.nextStarted());
        show("PoweredBy", AppRun.texts(powered));
        assertTrue(AppRun.texts(powered).contains("Back to check-in"));
        powered.findViewById(R.id.email_button).performClick();
        Intent mail = AppRun.nextStarted();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The mail must be a mailto URI whose subject carries the app label; the phone button
        // dials digits only.
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getDataString().contains("subject=QueueDesk Licensing Information - "
                + powered.getString(R.string.app_name) + " Android&body="));
        powered.findViewById(R.id.call_button).performClick();
        Intent dial = AppRun.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2025550143", dial.getDataString());
    }

    /** The store of that name as the server lists it, with the brand configuration loaded. */
    private static Store store(String name) throws Exception {
        // Points the app at AppRun's server and loads the brand configuration only if it is not
        // loaded yet; the stores come as a raw JSONArray from fetchStores, are parsed, and one is
        // picked by exact name, failing with that name if absent.
        ApiConfig.urlBase = AppRun.startServer();
        NCIApp app = NCIApp.getInstance();
        if (!app.isInfoMapLoaded()) {
            app.refresh(new ApiConfig(""));
            assertTrue(AppRun.waitFor(app::isInfoMapLoaded, 15000));
        }
        Object[] found = new Object[1];
        new ApiConfig("").fetchStores(new LatLng(43.65, -79.38), 30, null, null, result -> found[0] = result.getValue(), null);
        assertTrue(AppRun.waitFor(() -> found[0] != null, 15000));
        for (Store store : new StoreParser().parseStores((JSONArray) found[0])) {
            if (store.getName().equals(name)) {
                return store;
            }
        }
        throw new AssertionError(name);
    }

    /** StoreInfo as the locator opens it for the selected store. */
    private static StoreInfo storeInfo(Store store) throws Exception {
        NCIApp app = NCIApp.getInstance();
        // The store reaches StoreInfo only through setCurrentStore; the Intent carries just the
        // back-button text.
        app.setCurrentStore(store);
        return AppRun.launch(new Intent(app, StoreInfo.class)
                .putExtra("BackButtonTextKey", app.getString(R.string.back_to_check_in)));
    }

    /**
     * count is set as the wait minutes and slots as the state flag before the screen is built and
     * its status line read.
     */
    private static String message(Store store, int count, int slots) throws Exception {
        store.setWaitMinutes(count);
        store.setStateFlag(slots);
        return text(storeInfo(store), R.id.store_status_message);
    }

    /**
     * Taps Call and returns the data of the Intent it started, or fails if nothing was started.
     */
    private static String dial(StoreInfo info) {
        info.findViewById(R.id.button2).performClick();
        return AppRun.nextStarted().getDataString();
    }

    /** LicensePreview as the locator's "powered by" opens it. */
    private static LicensePreview licensePreview() throws Exception {
        NCIApp app = NCIApp.getInstance();
        return AppRun.launch(new Intent(app, LicensePreview.class)
                .putExtra("BackButtonTextKey", app.getString(R.string.back_to_check_in)));
    }

    /** Answers the server dialog with its positive button; gives the server URL it was asked on. */
    private static String choose(LicensePreview preview, String title) {
        // Takes the newest dialog, checks its title, then reads urlBase before the positive click;
        // the idle runs whatever the click posted to the main looper.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView shown = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(title, shown.getText().toString());
        String before = ApiConfig.urlBase;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return before;
    }

    /**
     * Reads a TextView's text from the given StoreInfo screen.
     */
    private static String text(StoreInfo info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /**
     * Prints one line per text, with its line breaks shown as " | ", and asserts nothing.
     */
    private static void show(String screen, List<String> texts) {
        System.out.println("== " + screen);
        for (String text : texts) {
            System.out.println("   " + text.replace("\n", " | "));
        }
    }
}
