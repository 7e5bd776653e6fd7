/*
 * Reacts to a proximity alert on entering the store's area by posting to the app's nearby URL and
 * saving the returned status on the guest. If NciFirebaseMessagingService.canSendNow allows it,
 * the request runs at once in a SaveNearbyTask tied to the broadcast. Otherwise a JobScheduler job
 * starts NearbyJobService, which runs the same request through NearbyJobTask once any network is
 * available. On both paths the geofence is marked in progress during the request, and when the
 * task ends the mark is cleared and the app's screens are refreshed.
 */
package com.talratia.services

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.AsyncTask
import android.util.Log
import app.booking.QueueEntry
import com.talratia.NCIApp
import com.talratia.activities.NciFirebaseMessagingService
import org.apache.http.client.methods.HttpPost
import org.json.JSONObject

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Geofence broadcast received")
        }
        // The proximity alert also fires on leaving the store's area; only entering is reported.
        if (!intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) return
        val app = context.applicationContext as NCIApp
        if(NciFirebaseMessagingService.canSendNow()){
            // goAsync keeps the broadcast alive after onReceive returns; onRequestFinished calls
            // finish on it once the task ends.
            val result = goAsync()
            SaveNearbyTask(result, app).execute()
        } else {
            val scheduler =
                context.getSystemService("jobscheduler") as JobScheduler
            val serviceName = ComponentName(context, NearbyJobService::class.java)
            // The job id is fixed at 1, so a later entry replaces a job that is still pending
            // instead of queuing a second one.
            val jobInfo =
                JobInfo.Builder(1, serviceName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
            scheduler.schedule(jobInfo)
        }
    }

    companion object {
        @JvmField
        var TAG = "GEOFENCE"
    }

    open class SaveNearbyTask(
        private val pendingResult: BroadcastReceiver.PendingResult?,
        private val app: NCIApp
    ) : AsyncTask<String, Void, String>() {
        private val httpClient: ApiConfig

        init {
            httpClient = ApiConfig("")
        }

        override fun onPostExecute(s: String) {
            onRequestFinished(s);
        }

        // A task cancelled while its request runs (a stopped job) skips onPostExecute.
        override fun onCancelled(s: String?) {
            // A null result is reported as Error so the cleanup and pendingResult.finish still
            // run.
            onRequestFinished(s ?: "Error")
        }

        protected open fun sendNearbyRequest(vararg strings:String): String {
            // The result is Success only when the POST completes and the status is saved; a
            // missing URL or any exception gives Error.
            val response = "Error"
            val nearbyUrl: CharSequence? = app.getGeofenceNearbyUrl()
            if (nearbyUrl == null || nearbyUrl.length == 0 || httpClient == null) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error saving nearby in geofence response - missing required data.")
                }
            } else {
                app.setGeofenceInProgress(true)
                app.refreshLocatorActivity();

                val post = HttpPost(app.getGeofenceNearbyUrl())
                try {
                    val jsonResult = httpClient.executeJsonRequest(post, ApiConfig.EmptyExtraHeaders) as JSONObject?
                    val status =
                        if (jsonResult == null) QueueEntry.QueueState.WAITING.ordinal else jsonResult.getInt("status")
                    app.getGuest().setState(status)
                    app.saveGuestState()
                } catch (e: Exception) {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, e.message ?: "")
                    }
                    return response
                }
                return "Success"
            }
            return response
        }

        protected open fun onRequestFinished(s: String){
            super.onPostExecute(s);
            app.setGeofenceInProgress(false)
            app.refreshGeofenceOrLocator()
            if (pendingResult != null) {
                pendingResult.finish();
            }
        }

        override fun doInBackground(vararg params: String): String {
            return sendNearbyRequest(*params);
        }
    }
}
