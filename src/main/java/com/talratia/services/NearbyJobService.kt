/*
 * Runs the nearby request as a scheduled job when the geofence receiver could not send it at once.
 */
package com.talratia.services

import android.app.job.JobParameters
import android.app.job.JobService
import com.talratia.NCIApp

class NearbyJobService : JobService() {
    private var task: GeofenceBroadcastReceiver.SaveNearbyTask? = null
    override fun onStartJob(params: JobParameters): Boolean {
        val app = applicationContext as NCIApp
        task = NearbyJobTask(app, this, params)
        task!!.execute()
        // True keeps the job open until NearbyJobTask calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        task?.cancel(true)
        // False asks JobScheduler not to reschedule the stopped job.
        return false
    }
}
