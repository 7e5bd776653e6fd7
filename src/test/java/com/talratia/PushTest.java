/*
 * Feeds NciFirebaseMessagingService messages and tokens by building the service with an Intent
 * carrying FirebaseMessagingService's action, then reads what it posted from the shadow
 * NotificationManager. Before each test, notifications are allowed and the process is marked as
 * cached. inForeground switches that between pushes, because the foreground drops more messages.
 * push turns alternating key and value arguments into string extras. titles lists every posted
 * title sorted, and posted finds one notification by its title.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.NciFirebaseMessagingService;
import com.talratia.services.ApiConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push: the host starts NciFirebaseMessagingService with each message (string extras) or new
 * token, as the push service does; what it posts is read from the notification manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager lists every notification posted during the test, and its channel
     * settings are changed in messagesTheRulesDrop.
     */
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void inTheBackgroundWithNotificationsAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        inForeground(false);
    }

    /** A message with title and subtitle is posted; it opens the locator (which clears them) or the url it carries. */
    @Test
    public void messageBecomesANotificationThatOpensTheLocatorOrItsUrl() throws Exception {
        push("title", "Almost your turn", "subtitle", "2 ahead of you at Queen West");
        Notification note = posted("Almost your turn");
        // The subtitle becomes the notification's text; the channel checked here is the one the
        // post created.
        assertEquals("2 ahead of you at Queen West", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_launcher_monochrome, note.getSmallIcon().getResId());
        assertEquals("checkin_updates", note.getChannelId());
        assertEquals("Updates about your place in line", manager.getNotificationChannel("checkin_updates").getName());
        // getSavedIntent gives the Intent inside the PendingIntent without sending it.
        Intent opens = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(LocatorActivity.class.getName(), opens.getComponent().getClassName());
        // a second such message opens the locator too, after the first one's tap
        push("title", "Your turn", "subtitle", "Please come to the desk");
        // PendingIntent.send throws if that intent has been cancelled, so both notifications must
        // still be live after the first one is tapped.
        note.contentIntent.send();
        posted("Your turn").contentIntent.send();

        // With a url extra the tap views that address instead of opening the locator.
        push("title", "How did we do?", "subtitle", "Rate your visit", "url", "https://talratia.example/rate");
        Intent view = shadowOf(posted("How did we do?").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://talratia.example/rate"), view.getData());

        // Launching the locator from the first notification's intent needs the server; afterwards
        // no notification may be left.
        ApiConfig.urlBase = AppRun.startServer();
        AppRun.launch(opens);
        assertEquals(Collections.emptyList(), titles());
    }

    /** The drop rules: title and subtitle needed; in the foreground only the selected employee or a url; permission, switch, channel. */
    @Test
    public void messagesTheRulesDrop() {
        // A missing subtitle, a missing title and an empty title each drop the message.
        push("title", "No subtitle");
        push("subtitle", "No title");
        push("title", "", "subtitle", "Empty title");
        inForeground(true);
        // In the foreground only two of these three pass: the one about the requested stylist and
        // the one carrying a url; titles come back sorted, hence Menu before Update.
        push("title", "Your place", "subtitle", "3 ahead of you");
        push("title", "Update", "subtitle", "The stylist you requested is ready");
        push("title", "Menu", "subtitle", "Our prices", "url", "https://talratia.example/prices");
        assertEquals(List.of("Menu", "Update"), titles());

        inForeground(false);
        // Denied permission, channel importance NONE and notifications turned off each drop one
        // push; the first two settings are restored before the next push, so each push meets one
        // rule at a time.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        push("title", "Without permission", "subtitle", "x");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        manager.getNotificationChannel("checkin_updates").setImportance(NotificationManager.IMPORTANCE_NONE);
        push("title", "Channel blocked", "subtitle", "x");
        manager.getNotificationChannel("checkin_updates").setImportance(NotificationManager.IMPORTANCE_HIGH);
        shadowOf(manager).setNotificationsEnabled(false);
        push("title", "Notifications off", "subtitle", "x");
        assertEquals(List.of("Menu", "Update"), titles());
    }

    /** A new token from the push service is the one kept for the check-in. */
    @Test
    public void newTokenIsKept() {
        // startCommand delivers the ACTION_NEW_TOKEN intent with its token extra; getToken on the
        // Kotlin companion reads back what the service kept.
        Robolectric.buildService(NciFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-from-push")).create().startCommand(0, 1);
        assertEquals("token-from-push", NciFirebaseMessagingService.Companion.getToken(app));
    }

    /**
     * data alternates keys and values and must have an even length; each call builds a new service
     * and delivers one message through startCommand.
     */
    private void push(String... data) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGE);
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(NciFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Replaces the process list with this process alone, at foreground or cached importance, which
     * is what the foreground rules of the service are checked against.
     */
    private void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.pid = android.os.Process.myPid();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /**
     * Sorted, so the order of posting does not matter to the comparisons.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification note : shadowOf(manager).getAllNotifications()) {
            titles.add(note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        }
        Collections.sort(titles);
        return titles;
    }

    /**
     * Fails with the titles actually posted when none matches.
     */
    private Notification posted(String title) {
        for (Notification note : shadowOf(manager).getAllNotifications()) {
            if (title.equals(note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())) {
                return note;
            }
        }
        throw new AssertionError("not posted: " + title + " in " + titles());
    }
}
