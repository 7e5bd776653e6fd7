package com.talratia.activities

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talratia.NCIApp
import com.talratia.R
import java.util.Locale
import java.util.Random

/**
 * An implementation of FirebaseMessagingService to interpret
 * notification messages or data messages.
 */
class NciFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Set before the channel is created, so createNotificationChannel runs at most once per
     * service instance.
     */
    private var channelCreated = false

    private fun createNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The same channel id is passed to NotificationCompat.Builder and looked up in
            // canShowNotifications.
            val channelId = getString(R.string.default_notification_channel_id)
            val channelName = getString(R.string.default_notification_channel_id_desc)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, channelName, importance)

            channel.setShowBadge(true)

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }

    }

    private fun randomNotificationId(): Int {
        // nextInt gives 0..MAX_VALUE - 2, so the result lies in 1..MAX_VALUE - 1 and is never
        // zero.
        return 1 + Random().nextInt(Integer.MAX_VALUE - 1)
    }


    /**
     * Called when a message is received
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Runs before canShowNotifications, so the channel lookup there finds the registered
        // channel.
        if (channelCreated == false) {
            channelCreated = true
            createNotificationChannel()
        }

        if (canShowNotifications(this) == false) {
            return
        }

        val title = remoteMessage.data["title"]
        val subtitle = remoteMessage.data["subtitle"]
        val url = remoteMessage.data["url"]

        // A message without both a title and a subtitle is dropped.
        if (title.isNullOrEmpty() || subtitle.isNullOrEmpty()) {
            return
        }

        // noticeSelf is true when the title or subtitle contains this string, compared in lower
        // case with the default locale.
        val searchString = resources.getString(R.string.fcm_selected_employee).lowercase(Locale.getDefault())

        var noticeSelf = (title?.lowercase(Locale.getDefault())
                ?: "").contains(searchString)

        if (!noticeSelf) {
            noticeSelf = (subtitle?.lowercase(Locale.getDefault()) ?: "").contains(searchString)
        }

        // While the app is in the foreground, only messages with a url or the matching string are
        // shown.
        if (!noticeSelf && (url == null) && (isAppInForeground() == true) )
        {
            return
        }

        //
        // Create the notification
        //

        val builder = NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_launcher_monochrome)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setAutoCancel(true)

        val intent: Intent
        if (url != null) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // The activity is started from a notification, not from an activity, so it needs a
            // task of its own.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        } else {
            intent = Intent(this, LocatorActivity::class.java)
            // SINGLE_TOP reuses LocatorActivity if it is already on top instead of stacking
            // another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // A request code of its own, so each notification keeps its one-shot intent.
        val pendingIntent = PendingIntent.getActivity(this, randomNotificationId(), intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        builder.setContentIntent(pendingIntent)

        val notificationManager = NotificationManagerCompat.from(this)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            // A fresh random id each time, so a new notification does not replace an earlier one
            // unless the ids collide.
            notificationManager.notify(randomNotificationId(), builder.build())
        }
    }


    /**
     * Called when push-token needs to be refreshed
     */
    override fun onNewToken(token: String) {
        // Kept in the companion, where getToken and fetchToken share it.
        fcmToken = token
    }


    companion object {

        /**
         * The current cloud messaging token provided for this app instance.  Could be null.
         */
        @JvmField
        var fcmToken: String? = null


        fun fetchToken() {
            // Asynchronous: fcmToken changes only once the task completes.
            FirebaseMessaging.getInstance().token.addOnCompleteListener({ onTokenTask(it) });
        }


        private fun onTokenTask(task: Task<String>)
        {
            if (task.isSuccessful) {
                val token = task.result
                // A failed task or an empty token leaves the previous fcmToken in place.
                if (token != null && TextUtils.isEmpty(token) == false) {
                    fcmToken = token
                }
            }
        }


        /**
         * @return 'true' only if the app is currently displaying in the foreground
         */
        fun isAppInForeground(): Boolean {
            val appProcessInfo = ActivityManager.RunningAppProcessInfo()
            // Fills importance for this process; both foreground and visible count as in the
            // foreground.
            ActivityManager.getMyMemoryState(appProcessInfo)
            return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                    appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
        }


        /** A nearby report is sent at once only while the app is in the foreground. */
        fun canSendNow(): Boolean = isAppInForeground()

        fun cancelNotifications() {
            NotificationManagerCompat.from(NCIApp.getInstance()).cancelAll()
        }

        /** The known token; asks for one when none has arrived yet. */
        fun getToken(context: Context): String? {
            // With no token yet, this call still returns null; the fetched token is seen only by a
            // later call.
            if (fcmToken == null) {
                fetchToken()
            }
            return fcmToken
        }

        fun canShowNotifications(context: Context): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channelId = context.getString(R.string.default_notification_channel_id)

                // The app-wide switch is checked first, because turning it off blocks every
                // channel.
                if (notificationManager.areNotificationsEnabled() == false) {
                    return false
                }

                val channel = notificationManager.getNotificationChannel(channelId)
                // A channel not yet created counts as allowed; only a channel set to
                // IMPORTANCE_NONE blocks.
                return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
            }

            // Below API 26 there are no channels, so only the app-wide switch applies.
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }
}// end of NciFirebaseMessagingService class
