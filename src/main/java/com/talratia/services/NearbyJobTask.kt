/*
 * Runs the shared nearby request for NearbyJobService with no broadcast to finish, then reports
 * the job done after the base cleanup, passing false so it is not rescheduled.
 */
package com.talratia.services

import android.app.job.JobParameters
import com.talratia.NCIApp

class NearbyJobTask(
    app: NCIApp,
    private val service: NearbyJobService,
    private val parameters: JobParameters
) : GeofenceBroadcastReceiver.SaveNearbyTask(null, app) {
    override fun onRequestFinished(s: String) {
        super.onRequestFinished(s)
        service.jobFinished(parameters, false)
    }
}
