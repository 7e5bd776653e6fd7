/*
 * Finds the device's current location through the Play services fused location API and serves as a
 * base class that subclasses extend through updateLocation, showLocationError and
 * onLocationAccessGranted. onCreate builds the client and request, and onStart connects.
 * onConnected then either reads the last known fix on a worker thread or applies the app's stored
 * fetchPoint. startLocationTracking runs a permission step (a disclosure dialog, then a permission
 * request), then a settings check, and then starts updates guarded by a 10-second timeout. The
 * first fix, or the first result of a geocoded address search, goes through updateLocation, which
 * ends tracking. The requestingUpdates, lastLocation, locationTimer and resolutionPending fields
 * tie these asynchronous paths together.
 */
package com.talratia.activities

import android.Manifest
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.maps.model.LatLng
import com.talratia.NCIApp

import app.booking.Outcome
import widgets.LocationPermissionDialog

import java.io.IOException
import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResult

/**
 * A base class for any activity that needs to find the current location of the device. Checks
 * whether Location Services are enabled and prompts the user to turn them on if they are not.
 */
abstract class LocationActivity : AppCompatActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Resets the tracking state and then restores it from the bundle, so a recreated activity that
     * was tracking resumes in onConnected. The client must be built here because onStart reads the
     * lateinit googleApiClient.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestingUpdates = false
        lastUpdateTime = ""

        // Update values using data stored in the Bundle.
        restoreState(savedInstanceState)

        // Kick off the process of building a GoogleApiClient and requesting
        // the LocationServices API.
        buildGoogleApiClient()
    }

    /**
     * Registered in a property initializer, so registration happens while the activity is being
     * constructed, before it is started, as the Activity Result API requires. The callback
     * receives a map from each requested permission to whether it was granted.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            handlePermissionResult(it)
        }

    private fun handlePermissionResult(granted: Map<String, Boolean>) {
        // A single granted entry is enough. For example, {fine=false, coarse=true} contains true,
        // so tracking starts. When only background location was requested and denied, the map is
        // {background=false} and the error is shown.
        if (granted.values.contains(true)) {
            // Permission granted
            onLocationAccessGranted()
            startLocationTracking()
        } else {
            // Permission rejected
            showLocationError(
                """
                No access to Location Services.

                Please make sure Location Services are on.
                OR
                Use the Search bar to search by postal code or city & state/province.
                """.trimIndent()
            )
        }
    }

    /**
     * Turns a settings result into a LocationSettingsCallback call. It is a nested class rather
     * than an inner one, so it reaches the activity only through the callback it is given.
     */
    private class LocationSettingsResultCallback(private val callback: LocationSettingsCallback) :
        ResultCallback<LocationSettingsResult> {
        override fun onResult(result: LocationSettingsResult) {
            handleSettingsResult(result)
        }

        fun handleSettingsResult(settingsResult: LocationSettingsResult) {
            val status = settingsResult.status

            // Only these three status codes reach the callback; for any other code no callback is
            // made.
            when (status.statusCode) {
                LocationSettingsStatusCodes.SUCCESS -> {
                    Log.i("NCI", "Location services are enabled.")
                    callback.onLocationSettingsResult(true, null)
                }
                // The status is passed on so the caller can start the system dialog that asks the
                // user to change the settings.
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                    callback.onLocationSettingsResult(false, status)
                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                    Log.i("NCI", "Location services are disabled.")
                    callback.onLocationSettingsResult(false, null)
                }
            }
        }
    }

    interface LocationSettingsCallback {
        fun onLocationSettingsResult(success: Boolean, status: Status?)
    }

    /**
     * Checks the device settings against the same locationRequest that the updates will use. It
     * needs buildGoogleApiClient to have run, and the answer arrives later through
     * LocationSettingsResultCallback.
     */
    fun checkLocationSettings2(callback: LocationSettingsCallback) {
        Log.i("NCI", "Checking if location access is enabled")

        // Prepare location settings request
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .build()

        val result: PendingResult<LocationSettingsResult> = LocationServices.SettingsApi
            .checkLocationSettings(googleApiClient, builder)

        result.setResultCallback(LocationSettingsResultCallback(callback))
    }

    private lateinit var googleApiClient: GoogleApiClient
    private lateinit var locationRequest: LocationRequest
    /**
     * Null means no fix yet. The timeout, suspension and connection-failure paths show an error
     * only while it is null.
     */
    var lastLocation: Location? = null
        private set
    /**
     * True from the start of startLocationTracking until stopLocationTracking, including while the
     * settings check is pending. It is saved and restored with the instance state.
     */
    private var requestingUpdates = false
    /**
     * The local wall-clock time of the latest fix, formatted for display. It is set and cleared
     * together with lastLocation.
     */
    private var lastUpdateTime: String? = null
    /**
     * Holds the search in flight, so that cancelGeocoding can cancel it when a newer search or a
     * tracking run begins.
     */
    private var geocodeTask: AsyncTask<String?, Void?, Outcome<List<Address>?>?>? = null
    /**
     * Open so subclasses can supply the app object. The cast throws if the application is not an
     * NCIApp.
     */
    protected open val nciApp: NCIApp
        get() {
            return application as NCIApp
        }

    fun app(): NCIApp = nciApp

    /**
     * Set by the first onConnected and never reset for this instance. It is not saved in the
     * bundle, so a recreated activity handles its first connection again.
     */
    private var connectionHandled = false

    /**
     * Registers this activity for connection callbacks and builds the location request in the same
     * call, so both lateinit fields are set together.
     */
    @Synchronized
    protected fun buildGoogleApiClient() {
        googleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()

        createLocationRequest()
    }

    protected fun createLocationRequest() {
        // Asks for a fix every 60000 ms (one minute) and never faster, at balanced power accuracy
        // rather than full GPS accuracy.
        locationRequest = LocationRequest()

        locationRequest.setInterval(60000)

        locationRequest.setFastestInterval(60000)

        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
    }

    /**
     * Does nothing while the client is disconnected; onConnected calls this again when
     * requestingUpdates is set. Each call replaces the timer, because a cancelled Timer cannot be
     * reused. Handler() binds to the calling thread's looper, so the timeout is posted back to
     * that thread instead of running on the Timer thread.
     */
    protected fun startLocationUpdates() {
        if (googleApiClient.isConnected) {
            cancelTimer()
            locationTimer = Timer()
            // The timeout fires after 1000 * 10 = 10,000 ms unless updateLocation or
            // stopLocationUpdates cancels the timer first.
            locationTimer?.schedule(TimeoutTask(Handler()), (1000 * 10).toLong())
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this)
        }
    }

    /**
     * An inner class, so it can reach the activity's state. run executes on the Timer's own thread
     * and only forwards the work through the handler.
     */
    private inner class TimeoutTask(private val handler: Handler) : TimerTask() {
        override fun run() {
            handler.post { reportTimeout() }
        }

        /**
         * Tracking always stops when the time runs out, but the error appears only if no fix has
         * arrived. A fix cancels the timer, so this normally runs only when none has come.
         */
        private fun reportTimeout() {
            stopLocationTracking()
            if (lastLocation == null) {
                // Took too long!
                showLocationError("Unable to find your current location (timed out). Please try again")
            }
        }
    }

    /**
     * Callback that fires when the location changes.
     */
    override fun onLocationChanged(location: Location) {
        // Every fix takes this path into updateLocation, including coordinates built from a
        // geocoded search.
        updateLocation(location, false)
    }

    private var locationTimer: Timer? = null
    /**
     * cancel stops pending tasks, and purge drops them from the timer's queue. Nulling the field
     * makes the next startLocationUpdates create a new Timer.
     */
    private fun cancelTimer() {
        if (locationTimer != null) {
            locationTimer?.cancel()
            locationTimer?.purge()
            locationTimer = null
        }
    }

    /**
     * Cancels the timeout even when the client is disconnected. Updates are removed only while
     * connected.
     */
    protected fun stopLocationUpdates() {
        cancelTimer()
        if (googleApiClient.isConnected) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this)
        }
    }

    /**
     * A hook that runs after a permission grant and before tracking starts again. It does nothing
     * by default.
     */
    protected open fun onLocationAccessGranted() {}

    /**
     * One fix ends the current tracking run: the timeout is cancelled and updates stop before the
     * location is stored. Overrides need to call super to keep this behavior and keep lastLocation
     * set.
     */
    open fun updateLocation(location: Location, immediate: Boolean) {
        cancelTimer()
        stopLocationTracking()
        lastLocation = location
        lastUpdateTime = DateFormat.getTimeInstance().format(Date())
        Log.i("NCI", "Current location changed to: " + location.latitude + ", " + location.longitude)
    }

    private var disclosureShowing = false

    /**
     * If fine or coarse access is already held, only background access is requested. Otherwise
     * both foreground permissions are requested together. Either way the answer arrives in
     * handlePermissionResult.
     */
    fun requestLocationPermissions() {
        val permissions: Array<String>

        // Foreground location must be granted before background location is requested
        val hasFine = (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        val hasCoarse = (ContextCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        permissions = if (hasFine || hasCoarse) {
            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            arrayOf(
                ACCESS_FINE_LOCATION,
                ACCESS_COARSE_LOCATION
            )
        }
        permissionLauncher.launch(permissions)
    }

    /**
     * Returns at once while the dialog is up. Once the disclosure has been shown, it goes straight
     * to the permission request unless the system says a rationale should be shown, which happens
     * after an earlier denial; in that case the dialog appears again.
     */
    protected fun showLocationDisclosure() {
        if (disclosureShowing) {
            return
        }
        val app = NCIApp.requireApp()
        if (app.isBackgroundDisclosureShown) {
            // Disclosure already shown, you can just ask for permission
            val fineNeedsRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_FINE_LOCATION)
            val coarseNeedsRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_COARSE_LOCATION)
            if (!fineNeedsRationale && !coarseNeedsRationale) {
                requestLocationPermissions()
                return
            }
        }
        // The dialog reports the user's choice through didTapProminentDisclosureIndicator. Its
        // size is 95% of the screen in each dimension, for example 1080 x 2340 px gives 1026 x
        // 2223.
        val dialog: Dialog = LocationPermissionDialog(this, ::didTapProminentDisclosureIndicator)
        val size = resources.displayMetrics
        val maxWidth = (size.widthPixels * 0.95).toInt()
        val maxHeight = (size.heightPixels * 0.95).toInt()
        dialog.setOnDismissListener { di: DialogInterface -> onDisclosureDismissed(di) }
        // Set before show and cleared only by the dismiss listener, so repeated calls cannot stack
        // dialogs.
        disclosureShowing = true
        dialog.show()
        if (dialog.window != null) {
            dialog.window!!.setLayout(maxWidth, maxHeight)
        }
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
        val appForDisclosure = NCIApp.requireApp()
        // Recorded on the app object, so later calls skip the dialog unless a rationale is needed.
        appForDisclosure.isBackgroundDisclosureShown = true
    }

    private fun onDisclosureDismissed(di: DialogInterface) {
        disclosureShowing = false
    }

    /**
     * When dismissed is true no request is made; the dismiss listener already resets
     * disclosureShowing.
     */
    fun didTapProminentDisclosureIndicator(dismissed: Boolean) {
        // The permission request is made only for the confirm button; the dismiss button makes no
        // request here.
        if (!dismissed) {
            requestLocationPermissions()
        }
    }

    /**
     * The base version only cancels the timeout and logs the message; a null message only cancels.
     * Subclasses override it to show the message to the user.
     */
    open fun showLocationError(message: String?) {
        cancelTimer()
        if (message != null) {
            Log.w("NCI", message)
        }
    }

    /**
     * Runs when the GoogleApiClient object successfully connects.
     */
    override fun onConnected(hint: Bundle?) {

        // Connection callbacks can arrive again after a reconnect from onStart or the suspend
        // handler; this flag makes only the first one fetch or apply a location, so later
        // reconnects don't clobber state or start a second fetch. They only restart the updates
        // of a tracking still in progress.
        if (connectionHandled) {
            if (requestingUpdates) startLocationUpdates()
            return
        }
        connectionHandled = true

        // Keeps the flag as it stood on entry, so the checks below use the state restored from the
        // bundle.
        val requestingUpdatesEarlier = requestingUpdates

        // With no stored fetchPoint, the last known fix is read on a worker thread. The permission
        // check is done here on the calling thread and passed in.
        if (nciApp.fetchPoint == null) {
            val hasLocationPermission = (ContextCompat.checkSelfPermission(
                this,
                ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                this,
                ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
            Thread {
                fetchLastLocation(hasLocationPermission)
            }.start()
        } else if (!requestingUpdatesEarlier && !requestingUpdates) {
            val lastLocation = Location("Current Location")
            // The early return skips nothing, because this branch only runs when neither flag is
            // set, and then updates would not start anyway.
            val lastLatLng = nciApp.fetchPoint ?: return
            lastLocation.latitude = lastLatLng.latitude
            lastLocation.longitude = lastLatLng.longitude
            updateLocation(lastLocation, false)
        }

        // Resumes a tracking run that was active before, such as one restored from the bundle
        // after recreation.
        if (requestingUpdatesEarlier || requestingUpdates) {
            startLocationUpdates()
        }
    }

    /**
     * Runs on the worker thread. Without permission it does nothing. Any exception is only logged,
     * and lastLocation stays unchanged.
     */
    private fun fetchLastLocation(hasLocationPermission: Boolean) {
        if (hasLocationPermission) {
            try {
                val location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient)
                // The result is handed to the UI thread, because updateLocation changes the timer
                // and tracking state and subclasses may update views.
                runOnUiThread { deliverLastLocation(location) }
            } catch (e: Exception) {
                Log.e("NCI", "Error getting last location", e)
            }
        }
    }

    /**
     * A null location, meaning no cached fix, is ignored.
     */
    private fun deliverLastLocation(location: Location?) {
        if (location != null) {
            updateLocation(location, false)
        }
    }

    /**
     * Cancels the timeout and reconnects. The next onConnected takes the connectionHandled path
     * and restarts updates if a tracking run is still active.
     */
    override fun onConnectionSuspended(cause: Int) {
        cancelTimer()
        // The connection to Google Play services was lost for some reason. We call connect() to attempt to re-establish the connection.
        Log.i("NCI", "Connection to Google Play Services suspended")
        googleApiClient.connect()
        if (lastLocation == null) {
            showLocationError("Unable to find your current location - interrupted. Please try again.")
        }
    }

    /**
     * True while a resolution activity or the Play services error dialog is outstanding.
     */
    private var resolutionPending = false

    /**
     * Runs when there is a failure in connecting to Google Play Services.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        // Tracking stops first, so the timeout cannot also report an error for the same failure.
        stopLocationTracking()

        Log.i(
            "NCI",
            "Connection to Google Play Services failed: ConnectionResult.getErrorCode() = " + result.errorCode
        )

        // While a resolution activity or the error dialog is pending, further failures are
        // ignored; the flag is cleared by onErrorDialogDismissed or the resolution's result, so
        // another resolution is not launched on top of the first.
        if (resolutionPending) {
            // Do nothing - handled by onErrorDialogDismissed or the resolution result
        } else if (result.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                resolutionPending = true
                // The outcome comes back to onActivityResult under
                // CONNECTION_FAILURE_RESOLUTION_REQUEST_CODE, where the flag is cleared.
                result.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST_CODE)
            } catch (e: IntentSender.SendIntentException) {
                // There was an error with the resolution intent. Try again.
                googleApiClient.connect()
            }
        } else {
            // If no resolution is available, display a dialog to the user with the error.
            if (lastLocation == null) {
                showLocationError(
                    "Unable to find your current location. Error " +
                            result.errorCode
                )
            }
            // The dialog is shown through ErrorDialogFragment, whose dismissal calls
            // onErrorDialogDismissed.
            showErrorDialog(result.errorCode)

            // Still waiting for user to resolve the error condition (dialog)
            resolutionPending = true
        }
    }

    /**
     * Called by ErrorDialogFragment, so the next connection failure can be handled again.
     */
    fun onErrorDialogDismissed() {
        resolutionPending = false
    }

    /**
     * Searches by typed address instead of the device position. Tracking and any earlier search
     * are stopped first, so only this search can deliver a location. Geocoder runs with Locale.US
     * and asks for at most one match.
     */
    fun geocodeAddress(address: String) {
        stopLocationTracking()
        cancelGeocoding()
        // The previous location is cleared first so the search result, delivered through onLocationChanged,
        // becomes the only location.
        clearLastLocation()

        Log.i("NCI", "Geocoding address: $address")

        geocodeTask = object :
            AsyncTask<String?, Void?, Outcome<List<Address>?>?>() {
            // Runs on a background thread. An IOException from the geocoder is wrapped in an
            // Outcome rather than thrown.
            override fun doInBackground(vararg params: String?): Outcome<List<Address>?> {
                val geoCoder = Geocoder(
                    this@LocationActivity, Locale.US
                )
                try {
                    // Getting the Lat and Lng location from the address
                    return Outcome(
                        geoCoder.getFromLocationName(
                            address, 1
                        )
                    )
                } catch (e: IOException) {
                    return Outcome(e)
                }
            }

            override fun onPostExecute(outcome: Outcome<List<Address>?>?) {
                // onPostExecute runs on the UI thread. The isCancelled check drops the result of a
                // search that was cancelled.
                if (isCancelled) {
                    return
                }

                // A missing outcome or an error both count as failure, and the exception text is
                // appended. For example, a failure on "Springfield" shows "Unable to find
                // 'Springfield'. " followed by that text, or nothing after it when there is no
                // message.
                if (outcome == null || outcome.error != null) {
                    val message = outcome?.error?.localizedMessage ?: ""
                    showLocationError(
                        "Unable to find '$address'. $message"
                    )
                } else {
                    // A null list is handled like an empty one, so both lead to the spelling hint.
                    var addressData: List<Address?>? = outcome.value
                    if (addressData == null) {
                        addressData = ArrayList()
                    }
                    if (addressData.isEmpty()) {
                        showLocationError(
                            ("Unable to find '" + address + "'. Make sure your search is spelled correctly. Try adding a city, state, or zip code.")
                        )
                    } else {
                        // Use the first result
                        val coordinate = addressData[0] ?: return
                        // The match becomes a Location with provider "Search" and is passed to
                        // onLocationChanged, just like a device fix. A null first element ends the
                        // search without any message.
                        val result =
                            Location("Search")
                        result.latitude = coordinate.latitude
                        result.longitude = coordinate.longitude
                        onLocationChanged(result)
                    }
                }
            }
        }
        // No parameters are passed; the address is taken from the enclosing function's argument.
        geocodeTask!!.execute()
    }

    /**
     * cancel(true) may interrupt the worker thread, and AsyncTask then skips onPostExecute. The
     * field is cleared only when a cancel is issued here.
     */
    fun cancelGeocoding() {
        if (geocodeTask != null && !geocodeTask!!.isCancelled) {
            geocodeTask!!.cancel(true)
            geocodeTask = null
        }
    }

    /**
     * Without permission, this starts the disclosure flow instead; a later grant calls back into
     * this method. requestingUpdates is set before the asynchronous settings check, so repeated
     * calls while the check is pending are ignored.
     */
    fun startLocationTracking() {
        if (!NCIApp.hasLocationPermission(this)) {
            showLocationDisclosure()
            return
        }
        if (!requestingUpdates) {
            requestingUpdates = true
            checkLocationSettings2(object : LocationSettingsCallback {
                override fun onLocationSettingsResult(
                    success: Boolean,
                    pendingStatus: Status?
                ) {
                    // You should check the status if the result is false.
                    if (success) {
                        // The settings allow tracking: any search is cancelled and the old fix
                        // cleared, so the next fix comes from the device, and updates start under
                        // the timeout.
                        Log.i("NCI", "Finding current location")
                        cancelGeocoding()
                        clearLastLocation()
                        startLocationUpdates()
                    } else {
                        // The user is shown the system dialog to change the settings; the answer
                        // comes back to onActivityResult under
                        // LOCATION_SETTING_PENDING_REQUEST_CODE. Meanwhile requestingUpdates stays
                        // true.
                        if (pendingStatus != null) {
                            try {
                                pendingStatus.startResolutionForResult(
                                    this@LocationActivity, LOCATION_SETTING_PENDING_REQUEST_CODE
                                )
                            } catch (e: IntentSender.SendIntentException) {
                                // Without the prompt, tracking ends so a later request starts again.
                                stopLocationTracking()
                            }
                        } else {
                            // The settings cannot be changed from here, so tracking ends and the
                            // user is told to turn on Location Services or use search.
                            stopLocationTracking()
                            showLocationError(
                                """
                        No access to Location Services.

                        Please make sure Location Services are on.
                        OR
                        Use the Search bar to search by postal code or city & state/province.
                        """.trimIndent()
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Clears the fix and its time together, so both read as "no location".
     */
    fun clearLastLocation() {
        lastLocation = null
        lastUpdateTime = null
    }

    /**
     * Safe to call more than once: updates and the timer are stopped only while the flag is set.
     */
    fun stopLocationTracking() {
        if (requestingUpdates) {
            requestingUpdates = false
            stopLocationUpdates()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked. An empty array, which the system delivers when
        // the request is interrupted, counts as a denial. For example, [denied, granted] shows the
        // error.
        if (grantResults.size < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // Permission denied
            showLocationError(
                """
                No access to Location Services.

                Please make sure Location Services are on.
                OR
                Use the Search bar to search by postal code or city & state/province.
                """.trimIndent()
            )
        } else {
            // Permission granted
            onLocationAccessGranted()
            startLocationTracking()
        }
    }

    /**
     * Results are sent by request code; any other code goes to super, so fragment and launcher
     * results are still delivered. For the settings dialog, result codes other than OK and
     * CANCELED are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == LOCATION_SETTING_PENDING_REQUEST_CODE) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Log.i("NCI", "Location services are enabled.")
                    startLocationTracking()
                }
                Activity.RESULT_CANCELED -> {
                    Log.i("NCI", "Location services are disabled.")
                    stopLocationTracking()
                    showLocationError(
                        """
                        No access to Location Services.

                        Please make sure Location Services are on.
                        OR
                        Use the Search bar to search by postal code or city & state/province.
                        """.trimIndent()
                    )
                }
            }
        } else if (requestCode == CONNECTION_FAILURE_RESOLUTION_REQUEST_CODE) {
            // The resolution is over, whatever its outcome; a resolved failure connects again.
            resolutionPending = false
            // resolutionPending is cleared for every result, but the client reconnects only after
            // a successful resolution.
            if (resultCode == Activity.RESULT_OK) googleApiClient.connect()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Restarts the updates that onPause removed. This also arms a new 10-second timeout.
     */
    protected override fun onResume() {
        super.onResume()
        if (requestingUpdates) {
            startLocationUpdates()
        }
    }

    /**
     * Removes updates and cancels the timeout but leaves requestingUpdates set, so onResume can
     * resume the run.
     */
    protected override fun onPause() {
        super.onPause()
        stopLocationUpdates()
    }

    /**
     * Stores activity data in the Bundle.
     */
    protected override fun onSaveInstanceState(savedInstanceState: Bundle) {
        // Uses the same three keys that restoreState reads.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, requestingUpdates)
        savedInstanceState.putParcelable(LOCATION_KEY, lastLocation)
        savedInstanceState.putString(LAST_UPDATED_TIME_STRING_KEY, lastUpdateTime)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Restores the location state from the Bundle.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        // Each value is restored only if its key is present; otherwise the defaults set in
        // onCreate remain.
        if (savedInstanceState == null) {
            return
        }
        // Update the requestingUpdates variable from the Bundle.
        if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
            requestingUpdates = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY)
        }

        // Update the value of lastLocation from the Bundle.
        if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
            lastLocation = savedInstanceState.getParcelable(LOCATION_KEY)
        }

        // Update the value of lastUpdateTime from the Bundle.
        if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_STRING_KEY)) {
            lastUpdateTime = savedInstanceState.getString(LAST_UPDATED_TIME_STRING_KEY)
        }
    }

    protected override fun onStart() {
        super.onStart()
        // Connects on each start. Because onStop disconnects, onConnected fires again after every
        // start, which is why connectionHandled exists.
        if (!googleApiClient.isConnected) {
            googleApiClient.connect()
        }
    }

    protected override fun onStop() {
        super.onStop()
        googleApiClient.disconnect()
    }

    /**
     * Shows the error dialog
     */
    private fun showErrorDialog(errorCode: Int) {
        // The error code goes in the fragment arguments, which are kept when the fragment is
        // recreated, so the dialog can be rebuilt from them.
        val errorFragment = ErrorDialogFragment()
        val args = Bundle()
        args.putInt("dialog_error", errorCode)
        errorFragment.arguments = args
        errorFragment.show(supportFragmentManager, "errordialog")
    }

    /**
     * Define a DialogFragment to display the error dialog generated.
     */
    class ErrorDialogFragment : DialogFragment() {

        /**
         * Builds the Play services error dialog for the stored code. The request code is passed so
         * a resolution started from the dialog returns to onActivityResult.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return GooglePlayServicesUtil.getErrorDialog(
                requireArguments().getInt("dialog_error"),
                requireActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST_CODE
            )
        }

        /**
         * The safe cast means a host that is not a LocationActivity is simply not notified.
         */
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            (activity as? LocationActivity)?.onErrorDialogDismissed()
        }
    }

    /**
     * Returns null for null input; otherwise copies only latitude and longitude.
     */
    fun toLatLng(location: Location?): LatLng? {
        return if (location == null) {
            null
        } else LatLng(location.latitude, location.longitude)
    }

    companion object {
        /**
         * These request codes only tell results apart in onActivityResult, so each must differ
         * from the others this activity uses.
         */
        private val CONNECTION_FAILURE_RESOLUTION_REQUEST_CODE = 1001

        private const val REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key"
        private const val LOCATION_KEY = "location-key"
        private const val LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key"

        private val LOCATION_SETTING_PENDING_REQUEST_CODE = 123
    }
}
