/*
 * Drives each check-in screen as Robolectric activities and checks what they show against what the
 * booking-server replacement stores. Each test gets its own server, started before it and stopped
 * after it. The server's URL is swapped into ApiConfig.urlBase while the test runs. openCheckIn
 * sets the chosen store and opens CheckIn. The screen the app asks for next is read with next()
 * and built by hand with launch(), which also sets the calling activity where a screen was opened
 * for a result. call() reaches the same server over HTTP to add, read or delete check-ins behind
 * the app's back, so queue changes can be checked on screen.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import app.booking.Store;
import app.booking.StoreParser;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.activities.Cancelled;
import com.talratia.activities.CheckIn;
import com.talratia.activities.CheckInConfirmation;
import com.talratia.activities.ReviewPrompt;
import com.talratia.activities.SelectAppointment;
import com.talratia.activities.SelectEmployee;
import com.talratia.activities.SelectService;
import com.talratia.services.ApiConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bookingserver.BookingServer;

/**
 * The check-in flow: CheckIn (form filled with valid values) through SelectEmployee,
 * SelectService and SelectAppointment to CheckInConfirmation, its status polling, cancel and
 * Cancelled. Runs against a booking-server replacement of its own: the shared data plus a walk-in
 * store (105) and an appointment store (205) with one service each, on a fixed Wednesday noon, so
 * hours, queues and appointment times answer the same on every run. Other guests are put in the
 * server's queues over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInFlowTest {
    private BookingServer server;
    /**
     * Read when JUnit creates the instance, which it does anew for each test, so this is the URL
     * in use before startServer swaps it; stopServer puts it back for later tests.
     */
    private final String sharedUrl = ApiConfig.urlBase;

    @Before
    public void startServer() throws Exception {
        // Starts from the shared data file, so stores 101, 102 and 202 used below come from there.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(BookingServer.DATA_FILE)), StandardCharsets.UTF_8));
        // 105 caps its walk-in queue with maxQueue, which serverErrorsShowTheirMessage runs into.
        // 205 is appointment based with 30-minute slots.
        data.getJSONArray("stores").put(oneServiceStore(105, "Talratia Cuts", 1).put("maxQueue", 2))
                .put(oneServiceStore(205, "Talratia Labs", 21).put("appointmentBased", true).put("slotMinutes", 30));
        ZoneId zone = ZoneId.systemDefault();
        // The clock is fixed at noon in the system zone, so the store hours, waits and offered
        // slot times come out the same on every run.
        server = new BookingServer(data, Clock.fixed(LocalDateTime.of(2025, 6, 11, 12, 0).atZone(zone).toInstant(), zone));
        // start() returns the base URL; the app builds its requests from the static urlBase, so
        // from here on they reach this server.
        ApiConfig.urlBase = server.start();
        // The app reloads its configuration from the new server. Screens are opened only after the
        // info map has loaded.
        NCIApp.getInstance().refresh(new ApiConfig(""));
        assertTrue(AppRun.waitFor(() -> NCIApp.getInstance().isInfoMapLoaded(), 10000));
    }

    @After
    public void stopServer() {
        server.stop();
        // Restores the shared URL so tests that run later talk to the shared server again.
        ApiConfig.urlBase = sharedUrl;
    }

    /** A walk-in store with one service sends the check-in after the notification disclosure. */
    @Test
    public void walkInCheckInGoesThroughTheDisclosureToTheConfirmation() throws Exception {
        // Counts two earlier check-ins, so this one is the third.
        NCIApp.getInstance().setNumCheckIns(2);
        // 105 has one service and no employee choice, so there are no further steps: the subtitle
        // carries no step count and the button sends the check-in.
        CheckIn checkIn = openCheckIn(105);
        assertEquals("Your details", text(checkIn, R.id.home_subtitle));
        assertEquals("Check in", text(checkIn, R.id.c_action_button));
        fillAndPress(checkIn);
        // Notifications are not granted in this test, unlike the others, so the disclosure dialog
        // comes first; confirming it makes CheckIn ask for POST_NOTIFICATIONS.
        Dialog disclosure = ShadowDialog.getLatestDialog();
        disclosure.findViewById(R.id.confirm_button).performClick();
        String[] asked = shadowOf(checkIn).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // Robolectric does not answer the request itself, so the permission is granted and the
        // result is delivered by hand, with the code of the request that was made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        checkIn.onRequestPermissionsResult(shadowOf(checkIn).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});

        Activity confirmation = AppRun.launch(next(CheckInConfirmation.class));
        show(confirmation);
        // Nobody is ahead in 105's queue, so the wait is 0 minutes.
        assertEquals("0 minutes", text(confirmation, R.id.status_text));
        assertTrue(text(confirmation, R.id.confirmation_message).contains("You are on the wait list at Store 105."));
        // The server has the check-in at store 105 under the queue id the app keeps.
        assertEquals(105, get("checkins/" + guestId()).getInt("storeId"));
        // Done after the third check-in asks for a review.
        confirmation.findViewById(R.id.button1).performClick();
        show(AppRun.launch(next(ReviewPrompt.class)));
    }

    /** One employee (the last tapped), the services they give, the wait the queue gives. */
    @Test
    public void employeeAndServiceCheckInTakesThePlaceInTheEmployeesQueue() throws Exception {
        grantNotifications();
        // Two guests wait for employee 1012 (Ben Okafor, third row) for product 1. At 20 minutes
        // per guest ahead this gives the 40 minutes checked below.
        otherGuest(101, "{employeeId: 1012, productIds: [1]}");
        otherGuest(101, "{employeeId: 1012, productIds: [1]}");
        CheckIn checkIn = openCheckIn(101);
        // Three steps: details, employee, services.
        assertEquals("Step 1 of 3 - Your details", text(checkIn, R.id.home_subtitle));
        assertEquals("Next", text(checkIn, R.id.c_action_button));
        fillAndPress(checkIn);

        // SelectEmployee was opened for a result, so CheckIn is set as its caller.
        Activity employees = launch(next(SelectEmployee.class), CheckIn.class);
        // The employee waits load after the screen opens, so the test waits until Ben's row shows
        // the two queued guests.
        assertTrue(AppRun.waitFor(() -> rows(employees).get(2).contains("30-45 min"), 10000));
        // Row 1 and then row 2 are tapped, but only row 2 ends up checked: the employee list keeps
        // a single choice, the last one tapped.
        tap(employees, 1);
        tap(employees, 2);
        show(employees);
        assertEquals("[[ ] Next Available < 5 min, [ ] Ana Silva < 5 min, [x] Ben Okafor 30-45 min, [ ] Chloé Tremblay < 5 min]",
                rows(employees).toString());
        employees.findViewById(R.id.next).performClick();

        Activity services = launch(next(SelectService.class), employees.getClass());
        // Both services stay checked here: at this store several services can be chosen.
        tap(services, 0);
        tap(services, 1);
        show(services);
        assertEquals("[[x] Haircut, [x] Beard trim, [ ] Shampoo]", rows(services).toString());
        services.findViewById(R.id.next).performClick();
        // back on the services, the chosen ones are still chosen
        assertEquals("[[x] Haircut, [x] Beard trim, [ ] Shampoo]", rows(launch(services.getIntent(), employees.getClass())).toString());

        Activity confirmation = AppRun.launch(next(CheckInConfirmation.class));
        // Two guests ahead at 20 minutes each gives 40 minutes, which the server also holds as
        // estimatedWaitMinutes.
        assertEquals("40 minutes", text(confirmation, R.id.status_text));
        JSONObject entry = get("checkins/" + guestId());
        assertEquals("Ben", entry.getJSONObject("requestedEmployee").getString("firstName"));
        assertEquals(40, entry.getInt("estimatedWaitMinutes"));
    }

    /** Services, then the offered times; the chosen one is booked and shown. */
    @Test
    public void appointmentCheckInBooksTheChosenTime() throws Exception {
        grantNotifications();
        // 202 comes from the shared data; its three steps are details, services and times.
        CheckIn checkIn = openCheckIn(202);
        assertEquals("Step 1 of 3 - Your details", text(checkIn, R.id.home_subtitle));
        fillAndPress(checkIn);
        Activity services = launch(next(SelectService.class), CheckIn.class);
        tap(services, 0);
        tap(services, 1);
        // At this store the two taps leave only the second service checked.
        assertEquals("[[ ] Blood test, [x] Urine test]", rows(services).toString());
        services.findViewById(R.id.next).performClick();

        Activity times = launch(next(SelectAppointment.class), services.getClass());
        show(times);
        // The first offered time, read from the first row.
        assertEquals("12:20 PM", rows(times).get(0));
        AbsListView list = list(times);
        // Chooses position 1, the second offered time, by an item click on the list, with the same
        // value as its id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        Activity confirmation = AppRun.launch(next(CheckInConfirmation.class));
        show(confirmation);
        // 12:40 PM is that second row. The server stores the same wall time in ISO form, and the
        // times screen has finished itself.
        assertEquals("12:40 PM", text(confirmation, R.id.status_text));
        assertTrue(times.isFinishing());
        assertEquals("2025-06-11T12:40:00", get("checkins/" + guestId()).getString("appointmentTime"));
    }

    /** The status line follows the server's queue; cancel takes the guest off it. */
    @Test
    public void confirmationFollowsTheQueueAndCancelTakesTheGuestOffIt() throws Exception {
        grantNotifications();
        otherGuest(105, "{}");
        // The second of the two guests ahead is kept, so it can be removed below.
        long ahead = otherGuest(105, "{}");
        fillAndPress(openCheckIn(105));
        Activity confirmation = AppRun.launch(next(CheckInConfirmation.class));
        // Two guests ahead at 20 minutes each.
        assertEquals("40 minutes", text(confirmation, R.id.status_text));
        // Removing that guest from outside the app leaves one ahead; the confirmation must pick up
        // the change by polling.
        call("DELETE", "checkins/" + ahead, null);
        // The expected text comes from the server's own estimate, then is pinned at 20 minutes:
        // one guest at 20 minutes.
        String wait = get("checkins/" + guestId()).getInt("estimatedWaitMinutes") + " minutes";
        assertTrue(AppRun.waitFor(() -> text(confirmation, R.id.status_text).equals(wait), 30000));
        assertEquals("20 minutes", wait);

        // The locator opens the guest's own store in cancel mode.
        Activity cancelMode = AppRun.launch(new Intent(confirmation, CheckInConfirmation.class).putExtra("CancelMode", true));
        // The id is read before cancelling, because the cancel clears the guest's ids, as the last
        // assertion checks.
        long id = guestId();
        cancelMode.findViewById(R.id.button2).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Take your name off the wait list at Store 105?", shadowOf(ask).getMessage().toString().trim());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity cancelled = AppRun.launch(next(Cancelled.class));
        show(cancelled);
        assertEquals("Your name is off the wait list at Store 105.", text(cancelled, R.id.cancelled_message).trim());
        // call() adds the HTTP status under "code", so 404 shows the check-in is gone from the
        // server.
        assertEquals(404, get("checkins/" + id).getInt("code"));
        assertFalse(NCIApp.getInstance().getGuest().hasValidIds());
    }

    /** Routing by store: employees first, several services, or the times of the one appointment service. */
    @Test
    public void checkInRoutesByTheStore() throws Exception {
        grantNotifications();
        // 102 has two steps (details, services) and goes straight to SelectService.
        CheckIn checkIn = openCheckIn(102);
        assertEquals("Step 1 of 2 - Your details", text(checkIn, R.id.home_subtitle));
        fillAndPress(checkIn);
        next(SelectService.class);

        checkIn = openCheckIn(205);
        assertEquals("Step 1 of 2 - Your details", text(checkIn, R.id.home_subtitle));
        assertEquals("Next", text(checkIn, R.id.c_action_button));
        fillAndPress(checkIn);
        // 205 has one appointment service, so the services step is skipped and SelectAppointment
        // gets the raw times in its intent.
        Intent times = next(SelectAppointment.class);
        // The first two offered slots are 30 minutes apart, matching 205's slotMinutes.
        assertEquals("[2025-06-11T12:30:00, 2025-06-11T13:00:00]",
                times.getStringArrayListExtra("rawAppointmentTimes").subList(0, 2).toString());
    }

    /** A refused check-in shows the server's message and gives the button back; a gone check-in closes the confirmation. */
    @Test
    public void serverErrorsShowTheirMessage() throws Exception {
        grantNotifications();
        // CheckIn opens while 105's queue still has room; the three guests are added afterwards,
        // so the refusal comes only from the server.
        CheckIn checkIn = openCheckIn(105);
        otherGuest(105, "{}");
        long waiting = otherGuest(105, "{}");
        otherGuest(105, "{}");
        fillAndPress(checkIn);
        // The toast carries the server's message. The button is enabled again, no screen was
        // started and the guest got no ids.
        assertTrue(AppRun.waitFor(() -> "The wait list is full".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(checkIn.findViewById(R.id.c_action_button).isEnabled());
        assertNull(AppRun.nextStarted());
        assertFalse(NCIApp.getInstance().getGuest().hasValidIds());

        // Freeing one place lets the same form, still filled in, go through on a second press.
        call("DELETE", "checkins/" + waiting, null);
        checkIn.findViewById(R.id.c_action_button).performClick();
        Activity confirmation = AppRun.launch(next(CheckInConfirmation.class));
        // The app's own check-in is deleted on the server; the confirmation finds this while
        // polling and closes.
        call("DELETE", "checkins/" + guestId(), null);
        assertTrue(AppRun.waitFor(confirmation::isFinishing, 30000));
        assertFalse(NCIApp.getInstance().getGuest().hasValidIds());
    }

    // helpers

    private static JSONObject oneServiceStore(long id, String brand, long productId) throws Exception {
        // The store's name is "Store " + id, which is what the messages above show, for example
        // "Store 105". It offers a single product id, and every entry in its hours array is the
        // same.
        return new JSONObject().put("id", id).put("brand", brand).put("name", "Store " + id).put("street", id + " King St W")
                .put("city", "Toronto").put("state", "ON").put("zipCode", "M5H 1A1").put("phone", "(416) 555-0" + id)
                .put("latitude", 43.6487).put("longitude", -79.3850).put("productIds", new JSONArray().put(productId))
                .put("hours", new JSONArray("['00:00-00:00','00:00-00:00','00:00-00:00','00:00-00:00','00:00-00:00','00:00-00:00','00:00-00:00']"));
    }

    private static void grantNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Opens CheckIn for the server's store as the locator does, once its services (and staff) have loaded. */
    private static CheckIn openCheckIn(long storeId) throws Exception {
        Object[] answer = new Object[1];
        // Asks the server for the stores around the test point, at most 90 (the count
        // AppUtils.maxResults() gives). The JSON array arrives through the callback on the main
        // looper.
        new ApiConfig("").fetchStores(new LatLng(43.6487, -79.3960), 90, null, null, result -> answer[0] = result.getValue(), null);
        assertTrue(AppRun.waitFor(() -> answer[0] != null, 10000));
        Store store = null;
        for (Store each : new StoreParser().parseStores((JSONArray) answer[0])) {
            // Keeps the last store whose id matches; it stays null when none matches.
            store = each.getId() == storeId ? each : store;
        }
        // The store is set the way the locator sets it, and CheckIn reads it from the app.
        NCIApp.getInstance().setCurrentStore(store);
        CheckIn checkIn = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), CheckIn.class));
        Store shown = store;
        // The store's services, and its staff where the store has guests choose an employee, load
        // after CheckIn starts, so the test waits on the store object itself.
        assertTrue(AppRun.waitFor(() -> shown.hasProducts() && (!shown.isChooseEmployee() || shown.hasEmployees()), 10000));
        return checkIn;
    }

    /** The form's own rules belong to CheckIn's tests: names in the name fields, then the check-in button. */
    private static void fillAndPress(CheckIn checkIn) {
        List<View> edits = new ArrayList<>();
        AppRun.collect(checkIn.findViewById(R.id.form_container), EditText.class, edits);
        for (View edit : edits) {
            // Only fields whose input class is 0 (TYPE_NULL) are set; fields with a text, number
            // or phone class keep what they hold.
            if ((((EditText) edit).getInputType() & InputType.TYPE_MASK_CLASS) == 0) { // the name fields
                ((EditText) edit).setText("Sam Lee");
            }
        }
        checkIn.findViewById(R.id.c_action_button).performClick();
    }

    /** The screen the app opened next, which must be of the given type. */
    private static Intent next(Class<? extends Activity> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        // nextStarted() removes the intent it returns, so a later call sees only screens started
        // after this one.
        assertTrue(AppRun.waitFor(() -> (started[0] = AppRun.nextStarted()) != null, 10000));
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** Starts a screen that the caller opened for a result. */
    private static Activity launch(Intent intent, Class<?> caller) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        // The caller is set before setup(), so the calling activity is already in place while the
        // screen goes through its start-up.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), caller));
        return controller.setup().get();
    }

    private static long guestId() {
        // The queue id the app keeps for its guest, which is the check-in's id on the server.
        return NCIApp.getInstance().getGuest().getQueueId();
    }

    /** Another guest checks in at the store; returns the check-in id. */
    private static long otherGuest(long storeId, String body) throws Exception {
        // Answers carry the new check-in's id under objectId.idSnapshot.id.
        return call("PUT", "stores/" + storeId + "/checkins", body).getJSONObject("objectId").getJSONObject("idSnapshot").getLong("id");
    }

    private static JSONObject get(String path) throws Exception {
        return call("GET", path, null);
    }

    /** A request to the server from outside the app; the answer with its HTTP status under "code". */
    private static JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiConfig.urlBase + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // The body is parsed and written out again, so the loose notation the tests use,
                // such as {employeeId: 1012}, is sent as strict JSON.
                out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        // For a status of 400 or more the body is read from the error stream, so the server's
        // error answer can still be parsed.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // "code" is put after parsing, so it replaces any "code" field the server sent.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("code", code);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(Activity activity, int position) {
        AbsListView list = list(activity);
        // The row view is built fresh with no view to reuse, and clicked directly.
        list.getAdapter().getView(position, null, list).performClick();
    }

    private static AbsListView list(Activity activity) {
        List<View> lists = new ArrayList<>();
        AppRun.collect(activity.getWindow().getDecorView(), AbsListView.class, lists);
        // The first list in layout order; the tests assume each screen has one.
        return (AbsListView) lists.get(0);
    }

    /** Each row of the screen's list: its check box ([x] / [ ]) and texts. */
    private static List<String> rows(Activity activity) {
        AbsListView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<View> views = new ArrayList<>();
            // CheckBox is a TextView, so the box and each text of the row are collected in layout
            // order.
            AppRun.collect(list.getAdapter().getView(i, null, list), TextView.class, views);
            StringBuilder row = new StringBuilder();
            for (View view : views) {
                // Parts are joined by single spaces, for example "[x] Ben Okafor 30-45 min".
                row.append(row.length() > 0 ? " " : "").append(view instanceof CheckBox
                        ? (((CheckBox) view).isChecked() ? "[x]" : "[ ]") : ((TextView) view).getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (String text : AppRun.texts(activity)) {
            System.out.println("   " + text);
        }
        List<View> lists = new ArrayList<>();
        AppRun.collect(activity.getWindow().getDecorView(), AbsListView.class, lists);
        // Rows are printed only for screens that have a list; rows() would fail on the others.
        if (!lists.isEmpty()) {
            System.out.println("   rows: " + rows(activity));
        }
    }
}
