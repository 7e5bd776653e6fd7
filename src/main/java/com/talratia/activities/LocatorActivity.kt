/*
 * Shows a map of nearby stores, draws each store as a marker, and tracks the guest's place in a
 * store queue. onCreate wires the map and the search bar, then initLocation starts one of two
 * paths. A guest with a queue gets a status refresh and a store fetch; any other guest gets an
 * address or location search. Every search runs setSearchLocation or requestNearbyStores, then
 * nearbyService.fetchStores, and its result goes through searchCallback or addressCallback to
 * handleSearchResult, showStores and addStoreMarker. The handler field is non-null only between
 * onCreate or onResume and onPause, and searches, toasts and the 30-second repeat timer check it
 * before doing anything.
 */
package com.talratia.activities

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.collection.LongSparseArray
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.talratia.R
import com.talratia.services.ApiConfig
import com.talratia.services.HttpException
import com.talratia.views.BackArrowCanvas
import com.mellania.android.shared.activities.BaseActivity
import com.mellania.android.shared.view.ICSEditText
import common.LocationDefaults
import common.Result
import common.ResultCallback
import models.AppUtils
import app.booking.JsonValues
import app.booking.LocationResult
import app.booking.QueueEntry
import app.booking.Store
import app.booking.StoreParser
import fetch.FetchMode
import org.apache.http.client.methods.HttpPost
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.ParseException
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import kotlin.math.abs

class LocatorActivity : LocationActivity() {

    private var searchEditText: ICSEditText? = null
    private lateinit var mapFragment: StoreMapFragment
    /**
     * Cleared by a marker tap so that one tap launches only one screen. onResume sets it again.
     */
    private var markerTapEnabled = false
    /**
     * Stays true until showStores draws a non-empty result. Until then camera-idle rebuilds, the
     * onResume re-search and the onStart button refresh are skipped.
     */
    private var initialLoad = true
    /**
     * Consumed by fetchWaitTimesIfNeeded. onStop sets it again unless the stop came from this
     * screen launching another one.
     */
    private var needsNearbyRefresh = true
    /**
     * Set when this screen starts another activity. onStop reads it once and resets it.
     */
    private var launchingActivity = false
    /**
     * Created once in onCreate. Every use goes through !!, so a call before onCreate throws.
     */
    private var nearbyService: ApiConfig? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Doubles as the active flag read by isSearchActive. onPause nulls it, and onResume creates a
     * new one.
     */
    private var handler: Handler? = null

    private val storeParser = StoreParser()
    // Minimum zoom change before the visible store markers are rebuilt
    private val minZoomChange = 0.2
    /**
     * Lets a tapped marker resolve to its store. addStoreMarker and trimStoreCache keep it in step
     * with the markers the fragment holds.
     */
    private val storesByMarkerId = HashMap<String, Store>()
    /**
     * Keyed by store id and holding one Store instance per id. A newer copy is merged into the
     * cached instance instead of replacing it.
     */
    private val storeCache = LongSparseArray<Store>()
    /**
     * Store ids in the order they were last drawn, oldest first. trimStoreCache evicts from the
     * front.
     */
    private val recentStoreIds = ArrayList<Long>()
    // Zoom level at which the visible store markers were last rebuilt
    private var lastZoom: Double = 0.0
    private val requestCode = 9000
    /**
     * Repeats the last search in refresh mode around the saved fetch point and also refreshes
     * queue status. handleSearchResult schedules it 30 seconds after each result, so it keeps
     * cycling while the screen is active. onResume also runs it directly.
     */
    private val searchTimeoutRunnable = Runnable {
        val point = app().getFetchPoint()
        if (point != null) {
            val mode = app().getFetchMode().asRefresh()
            refreshQueueStatus()
            setSearchLocation(point, mode, searchCallback, Pair.create(mode, point))
        }
    }
    private val searchTimeoutRunnableDelay = 30000L

    /**
     * Reads the tag as the (mode, point) pair that searchForLatLng and the timeout runnable pass
     * as payload. A null result or a null tag is dropped without any message.
     */
    private val searchCallback = ResultCallback<Any?> { result ->
        if (result == null) return@ResultCallback
        val pair = result.tag as Pair<*, *>? ?: return@ResultCallback
        handleSearchResult(LocationResult.create(result, pair.second, pair.first as FetchMode, pair.second as LatLng))
    }

    /**
     * On success with a location, caches the address held in the tag and searches around it on the
     * UI thread. A success with no location shows a not-found toast. A null or failed result is
     * logged and shows a server error.
     */
    private val geocodeCallback = ResultCallback<Any?> { result ->
        if (result != null && !result.isError()) {
            val location = result.value as LatLng?
            if (location == null) {
                showToastMessage(getString(R.string.address_not_found))
            } else {
                val address = result.tag as String?
                if (address != null) {
                    app().cacheAddress(address, location)
                }
                runOnUiThread { searchAddressLocation(address, location) }
            }
        } else {
            BaseActivity.logAsyncException(result?.error, result?.callingStack ?: emptyList<Any?>(), result?.tag as String?)
            showToastMessage(getString(R.string.server_error))
        }
    }

    /**
     * Moves to the UI thread and waits for the map, because handleStatusResult may redraw a
     * marker.
     */
    private val queueStatusCallback = ResultCallback<Any?> { result ->
        runOnUiThread {
            mapFragment.getMapAsync { map -> handleStatusResult(map, result) }
        }
    }

    /**
     * Returns true for every editor action, so the keyboard never handles one itself. Only the
     * search action submits.
     */
    private val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch()
        }
        true
    }

    /**
     * The tag here is an (address, point) pair, so the address is passed where searchCallback
     * passes the point, and the mode is always MANUAL_ADDRESS.
     */
    private val addressCallback = ResultCallback<Any?> { result ->
        if (result == null) return@ResultCallback
        val pair = result.tag as Pair<*, *>? ?: return@ResultCallback
        handleSearchResult(LocationResult.create(result, pair.first, FetchMode.MANUAL_ADDRESS, pair.second as LatLng))
    }

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler()
        nearbyService = app().createServerService()
        app().setLocatorActivity(this)

        setContentView(R.layout.ui_locator)

        // The back arrow appears only when service filters exist. The search bar is then shifted
        // right to make room for it.
        if (app().getStoreInfo(null).getServiceFilters(null).isNotEmpty()) {
            val backArrowCanvas = findViewById<BackArrowCanvas>(R.id.locatorBackIcon)
            val backLayout = findViewById<View>(R.id.searchBar)
            if (backArrowCanvas != null && backLayout != null && backLayout.getLayoutParams() is ViewGroup.MarginLayoutParams) {
                backArrowCanvas.setVisibility(View.VISIBLE)
                backArrowCanvas.lineColor = app().getStoreInfo(null).branding?.defaultColor ?: Color.BLUE
                val lp = backLayout.getLayoutParams() as ViewGroup.MarginLayoutParams
                // 35 dp converted to pixels, so a density of 2.0 gives a 70 px margin.
                lp.leftMargin = (35 * resources.displayMetrics.density).toInt()
                backLayout.requestLayout()
            }
        }

        NciFirebaseMessagingService.cancelNotifications()

        mapFragment = supportFragmentManager.findFragmentById(R.id.storeMap) as StoreMapFragment
        // Once the map is ready, it either asks for location permission or turns on the
        // my-location layer if either permission is already granted.
        mapFragment.getMapAsync { map ->
            val fineGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            val coarseGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (fineGranted != PackageManager.PERMISSION_GRANTED && coarseGranted != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermissions()
            } else {
                map.setMyLocationEnabled(true)
            }

            map.uiSettings.setMapToolbarEnabled(true)

            // Returning false also lets the map run its default my-location behaviour after
            // tracking starts.
            map.setOnMyLocationButtonClickListener {
                onCurrentLocationClick(null)
                false
            }

            // Returning true consumes the tap, so the map does not run its default marker
            // handling.
            map.setOnMarkerClickListener { marker ->
                handleMarkerClick(marker)
                true
            }

            map.setOnMapClickListener {
                if (searchEditText?.hasFocus() == true) {
                    hideKeyboardAndClearFocus()
                }
            }

            // Camera-idle rebuilds wait until the first store result has been drawn.
            map.setOnCameraIdleListener {
                if (!initialLoad) {
                    refreshVisibleStores(map)
                }
            }

            // currentLatLng returns the default point when no location is known, and null only
            // when reading the location throws. Either way the camera starts at zoom 13.
            val mapCenter = currentLatLng() ?: LocationDefaults.defaultLatLng()
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(mapCenter, 13f))
        }

        searchEditText = findViewById<ICSEditText>(R.id.searchBar)
        // The first touch on an unfocused bar opens it for typing and consumes the event. Once the
        // bar is focused, touches pass through to the text field.
        searchEditText?.setOnTouchListener { _, _ ->
            if (searchEditText?.hasFocus() != true) {
                onSearchRequested()
                true
            } else {
                false
            }
        }
        searchEditText?.setOnEditorActionListener(editorActionListener)
        // Back while the keyboard is up closes the keyboard and drops focus instead of leaving the
        // screen.
        searchEditText?.setKeyPreImeListener { keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                hideKeyboardAndClearFocus()
                true
            } else {
                false
            }
        }

        initLocation()
    }

    override fun onPause() {
        // Removing every posted callback cancels a pending search timeout. Nulling the handler
        // makes later callbacks skip searches and toasts.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        // Persists the addresses geocoded while the screen was open.
        app().saveAddressCache()
        hideKeyboardAndClearFocus()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Restores the active flag that onPause cleared.
        if (handler == null) handler = Handler()
        app().setApiConfig(nearbyService!!)
        // Redraws the marker of the last viewed store, so a change made on another screen shows on
        // the map.
        mapFragment.getMapAsync { map ->
            val store = app().getLastViewedStore()
            if (store != null) {
                addStoreMarker(map, store)
            }
        }

        // Clears the booking selections so that a new tap starts a fresh flow.
        app().setCurrentStore(null)
        app().setRequestedEmployee(null)
        app().setSelectedProducts(HashSet())
        app().setAppointmentTime(null)
        markerTapEnabled = true

        // Refreshes status and re-searches at once after a return. Before the first load this is
        // skipped because initLocation has already started a search.
        if (!initialLoad) {
            searchTimeoutRunnable.run()
        }
    }

    override fun onSearchRequested(): Boolean {
        // An already focused bar is left as it is, without showing the keyboard again.
        if (searchEditText != null && searchEditText!!.hasFocus()) {
            return true
        }
        // Focus must be turned back on here because hideKeyboardAndClearFocus turns it off. The
        // cursor is placed at the end of the text.
        searchEditText?.setFocusable(true)
        searchEditText?.setFocusableInTouchMode(true)
        searchEditText?.requestFocus()
        searchEditText?.setSelection(searchEditText?.getText()?.length ?: 0)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
        return true
    }

    override fun onStart() {
        super.onStart()
        app().setLocatorActivity(this)
        if (!initialLoad) {
            refreshCheckInButton()
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregisters the screen that onStart registered.
        app().setLocatorActivity(null)
        // A stop not caused by this screen's own launch marks wait times as stale for the next
        // status refresh.
        if (!launchingActivity) {
            needsNearbyRefresh = true
        }
        launchingActivity = false
    }

    fun confirmArrivalTapped(view: View?) {
        // The request starts before the dialog appears. Cancelling the dialog aborts the request
        // and restores the button, and handleArrivalResponse dismisses the dialog on every path.
        val post = postArrivalConfirmation()
        progressDialog = ProgressDialog.show(this, getString(R.string.wait), getString(R.string.updating_queue))
        progressDialog?.setOnCancelListener {
            post.abort()
            refreshCheckInButton()
        }
    }

    fun clearSearchBar(view: View?) {
        val editText = searchEditText
        if (editText != null) {
            // Empties the text, then reopens the bar for typing.
            editText.getText()?.clear()
        }
        onSearchRequested()
    }

    fun onCurrentLocationClick(view: View?) {
        // The next location fix reaches updateLocation, which searches with the MANUAL_LOCATION
        // mode set here.
        startLocationTracking()
        app().setFetchMode(FetchMode.MANUAL_LOCATION)
    }

    fun onPoweredByClick(view: View?) {
        val intent = Intent(this, LicensePreview::class.java)
        intent.putExtra("BackButtonTextKey",
            getString(R.string.back_to_check_in))
        startActivity(intent)
        // These flags keep onStop from marking wait times stale while the license screen is shown.
        launchingActivity = true
        needsNearbyRefresh = false
    }

    fun fetchWaitTimesIfNeeded() {
        // Clears the flag first, so each stale mark causes at most one wait-times fetch.
        if (needsNearbyRefresh) {
            needsNearbyRefresh = false
            nearbyService!!.fetchWaitTimes(app().getCurrentStoreInfo().brandName)
        }
    }

    fun searchBarBackPressed(view: View?) {
        onBackPressed()
    }

    protected fun isSearchActive(): Boolean {
        return handler != null
    }

    private fun showToastMessage(message: CharSequence?) {
        // Drops messages while the screen is paused, and posts the rest to the UI thread because
        // callbacks may arrive on another thread.
        if (!isSearchActive()) return
        runOnUiThread { showToastNow(message) }
    }

    private fun showToastNow(message: CharSequence?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Runs when the camera goes idle after the first load.
     */
    private fun refreshVisibleStores(map: GoogleMap) {
        val zoom = map.cameraPosition.zoom.toDouble()
        val last = lastZoom
        // Rebuilds on the first call (0.0 is the unset value) or once zoom moves by at least
        // minZoomChange. For example, last 13.0 and zoom 13.15 skip the rebuild, while 13.25
        // rebuilds.
        if (last == 0.0 || !(abs(last - zoom) < minZoomChange)) {
            lastZoom = zoom

            // The values are copied because addStoreMarker writes to storesByMarkerId while this
            // loop runs.
            val oldStores = ArrayList<Store>()
            oldStores.addAll(storesByMarkerId.values)
            val activeStores = ArrayList<Store>()
            for (store in oldStores) {
                // Only stores with a map icon offset direction are drawn again after the offset
                // links are cleared; the other markers stay as they are.
                if (store.mapIconOffsetDirection > 0) activeStores.add(store)
            }

            mapFragment.clearOffsetLinks()
            if (!activeStores.isEmpty()) {
                for (store in activeStores) {
                    addStoreMarker(map, store)
                }
            }
        }
    }

    /**
     * Returns the marker for the store and records it in all three maps. If the store id is
     * already cached as a different instance, the new data is merged into the cached one, which
     * then stays the instance in use.
     */
    private fun addStoreMarker(map: GoogleMap, store: Store): Marker {
        var resolvedStore: Store = store
        val cachedStore = storeCache.get(store.id)
        if (cachedStore != null && cachedStore != store) {
            cachedStore.updateFrom(store)
            resolvedStore = cachedStore
        }

        // The marker is looked up before getOrCreateMarker, so that a replaced marker's id can be
        // removed from storesByMarkerId.
        val oldMarker = mapFragment.getMarkerFor(resolvedStore.id)

        val marker = mapFragment.getOrCreateMarker(map, resolvedStore,
            app().getGuest(), this)

        if (oldMarker != null && marker.id != oldMarker.id) {
            storesByMarkerId.remove(oldMarker.id)
        }

        storesByMarkerId[marker.id] = resolvedStore
        // Removing and re-adding the id moves it to the end of recentStoreIds. For example,
        // redrawing the store at the front of a 100-id list makes it the newest entry, and nothing
        // is evicted.
        storeCache.append(resolvedStore.id, resolvedStore)
        recentStoreIds.remove(resolvedStore.id)
        recentStoreIds.add(resolvedStore.id)
        trimStoreCache()
        return marker
    }

    // Keeps at most 100 stores cached, dropping the least recently shown ones
    private fun trimStoreCache() {
        while (recentStoreIds.size > 100) {
            val storeNumber = recentStoreIds.removeAt(0)
            storeCache.remove(storeNumber)
            // Removes the evicted store's marker from the fragment. When there is no marker,
            // remove(null) finds no entry in the map.
            val marker = mapFragment.removeMarker(storeNumber)
            (storesByMarkerId as MutableMap<String?, Store>).remove(marker?.id)
        }
    }

    private fun handleMarkerClick(marker: Marker) {
        // Taps are ignored until onResume sets the flag again. Clearing it below makes a second
        // quick tap do nothing.
        if (!markerTapEnabled) return

        val store = storesByMarkerId[marker.id] ?: return
        markerTapEnabled = false

        // The store is saved as current before launch, so the next screen can read it from the
        // app.
        app().setCurrentStore(store)
        val guest = app().getGuest()
        val intent: Intent
        // A guest already queued here gets the confirmation in cancel mode. A store with a wait, a
        // minutesAfterOpen of 0 and check-in enabled goes straight to check-in when the guest has no
        // queue. Everything else opens store info.
        if (guest.matchesStore(store.id)) {
            intent = Intent(this, CheckInConfirmation::class.java)
            intent.putExtra("CancelMode", true)
        } else if (store.waitMinutes >= 0 && !guest.hasValidIds() && store.minutesAfterOpen == 0 && !store.isCheckInDisabled) {
            intent = Intent(this, CheckIn::class.java)
        } else {
            intent = Intent(this, StoreInfo::class.java)
        }
        intent.putExtra("BackButtonTextKey", getString(R.string.back_to_check_in))
        startActivityForResult(intent, 1)
        launchingActivity = true
        needsNearbyRefresh = false
    }

    private fun refreshAfterCheckIn() {
        refreshCheckInButton()
    }

    /**
     * Returns the request so that cancelling the progress dialog can abort it.
     */
    private fun postArrivalConfirmation(): HttpPost {
        return nearbyService!!.postNearbyStatus(app().getGuest().queueId,
            app().getGuest().guestId,
            ResultCallback<Any?> { result -> handleArrivalResponse(result) })
    }

    private fun handleArrivalResponse(result: Result<*>?) {
        // The dialog is dismissed first, so every branch below leaves the screen usable.
        hideProgressDialogNow()
        if (result != null && !result.isError()) {
            try {
                val status = result.value as JSONObject?
                val queueStatus = status?.getInt("status") ?: 0
                app().getGuest().state = queueStatus
                app().saveGuestState()
                app().updateGeofence(true)
            } catch (e: JSONException) {
                if (Log.isLoggable("Nearby", Log.WARN)) {
                    Log.w("Nearby", e)
                }
                showToastMessage(getString(R.string.async_fail))
                runOnUiThread { refreshCheckInButton() }
                return
            }
            runOnUiThread { refreshAfterCheckIn() }
            return
        }

        val error = result?.error
        val errors = result?.callingStack ?: emptyList<Any?>()
        BaseActivity.logAsyncException(error, errors, result?.tag as Long?)
        // HTTP failures show the server's message. Every other failure shows the generic message.
        showToastMessage(if (error is HttpException) error.message else getString(R.string.async_fail))
        runOnUiThread { refreshCheckInButton() }
    }

    private fun onGuestRemoved(queueId: Long) {
        runOnUiThread {
            // Acts only if the removed queue id is still the guest's current queue. A response for
            // an older queue leaves the guest untouched.
            if (app().getGuest().queueId == queueId) {
                // The store id is read before reset, so that store's marker can be redrawn without
                // the guest's queue.
                val storeId = app().getGuest().storeId
                app().getGuest().reset()
                app().saveGuestState()
                app().updateGeofence(true)
                refreshCheckInButton()
                mapFragment.getMapAsync { map ->
                    val store = storeCache.get(storeId)
                    if (store != null) {
                        addStoreMarker(map, store)
                    }
                }
            }
        }
    }

    protected fun handleStatusResult(map: GoogleMap, result: Result<*>?) {
        val json = result?.value as JSONObject?
        if (result != null && json != null && !result.isError()) {
            // The status is applied to the app state through updateFromStatus. A returned error is
            // only logged, and processing continues.
            val status = result.value as JSONObject? ?: return
            val error = app().updateFromStatus(status)
            if (error != null) {
                BaseActivity.logAsyncException(error, result.callingStack, result.tag)
            }
            val guest = app().getGuest()
            // A wait of -2 means the guest was removed from the queue.
            if (guest.waitMinutes == -2) {
                onGuestRemoved((result.tag as Long?) ?: 0L)
                fetchWaitTimesIfNeeded()
            } else {
                val waiting = QueueEntry.QueueState.WAITING
                // Past WAITING only the geofence is updated. At exactly WAITING, nearby tracking
                // starts with the cached store, which is null if that store was never drawn.
                if (guest.state > waiting.ordinal) {
                    app().updateGeofence(true)
                } else if (guest.state == waiting.ordinal) {
                    val store = storeCache.get(guest.storeId)
                    app().startNearbyTracking(nearbyService!!, store)
                }
                refreshCheckInButton()
                runOnUiThread {
                    val store = storeCache.get(guest.storeId)
                    if (store != null) {
                        addStoreMarker(map, store)
                    }
                }
            }
        } else {
            val error = result?.error
            // A 404 is treated the same as a removal from the queue. A missing tag gives queue id
            // 0, which matches only a guest with no queue.
            if (error is HttpException && error.code == 404) {
                onGuestRemoved((result?.tag as Long?) ?: 0L)
            } else {
                BaseActivity.logAsyncException(error, result?.callingStack ?: emptyList<Any?>(), result?.tag as Long?)
            }
        }
    }

    protected fun handleSearchResult(result: LocationResult) {
        // The timeout is rescheduled for every result, errors included, so the refresh cycle keeps
        // running.
        scheduleSearchTimeout()
        if (result.isError()) {
            BaseActivity.logAsyncException(result.error, result.callingStack, result.tag)
            // Automatic searches fail without a message. Only user-started searches show the
            // server error.
            if (!result.fetchMode.isAutomatic()) {
                showToastMessage(getString(R.string.server_error))
            }
        } else {
            var error: Exception?
            try {
                val json = result.value as JSONArray?
                val stores = storeParser.parseStores(json ?: JSONArray())
                // At most 90 stores are shown on the map
                val shownStores = if (stores.size >= 90) stores.subList(0, 90) else stores
                val mode = result.fetchMode
                val location = result.searchLocation
                runOnUiThread {
                    mapFragment.getMapAsync { map ->
                        val wasInitialLoad = initialLoad
                        showStores(map, shownStores, mode, location)
                        if (wasInitialLoad) {
                            refreshCheckInButton()
                        }
                    }
                }
                error = null
            } catch (e: JSONException) {
                error = e
            } catch (e: ParseException) {
                error = e
            }
            if (error != null) {
                BaseActivity.logAsyncException(error, result.callingStack, result.tag)
                if (!result.fetchMode.isAutomatic()) {
                    showToastMessage(getString(R.string.server_error))
                }
            }
        }
    }

    private fun currentLatLng(): LatLng? {
        return try {
            val loc = lastLocation
            // With no known location the default point is used. Null is returned only when reading
            // lastLocation throws IllegalStateException.
            if (loc != null) LatLng(loc.latitude, loc.longitude) else LocationDefaults.defaultLatLng()
        } catch (e: IllegalStateException) {
            Log.w("Location", e)
            null
        }
    }

    override fun onLocationAccessGranted() {
        super.onLocationAccessGranted()
        // Turns on the my-location layer once permission arrives.
        mapFragment.getMapAsync { map ->
            setMyLocationLayerEnabled(map)
        }
    }

    override fun updateLocation(location: Location, initial: Boolean) {
        super.updateLocation(location, initial)
        val newLatLng = toLatLng(location)
        // Every fix becomes the saved fetch point, which the timeout runnable reuses.
        app().setFetchPoint(newLatLng)
        app().saveSearchState()

        // The initial fix only centres the camera. Later fixes start a store search in the current
        // fetch mode.
        if (!initial && newLatLng != null) {
            searchForLatLng(newLatLng, app().getFetchMode())
        } else if (newLatLng != null) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(newLatLng, 13f))
        }
    }

    override fun showLocationError(message: String?) {
        super.showLocationError(message)
        showToastMessage(message)
        val query = app().getSearchQuery()
        // If location fails before any store has been drawn, the screen falls back to searching
        // the saved query.
        if (query != null && storeCache.isEmpty()) {
            searchForAddress(query)
        }
    }

    private fun setMyLocationLayerEnabled(map: GoogleMap) {
        val fineGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarseGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        map.setMyLocationEnabled(fineGranted || coarseGranted)
    }

    /**
     * Returns three hint markers for the first store, with the last one built with the true flag.
     * The list is empty when the input is empty, when no store is visible, or when the app does
     * not allow hints.
     */
    fun buildHintMarkers(list: List<Store>?): ArrayList<Any?> {
        val guest = app().getGuest()
        val markers = ArrayList<Any?>()
        if (list != null && !list.isEmpty()) {
            if (!list.any { it.isVisible() }) {
                return markers
            }
            if (!app().canShowHints(this, true)) {
                return markers
            }
            val store = list[0]
            markers.add(mapFragment.createHintMarker(store, guest, false, 0))
            markers.add(mapFragment.createHintMarker(store, guest, false, 1))
            markers.add(mapFragment.createHintMarker(store, guest, true, 2))
        }
        return markers
    }

    protected fun showStores(map: GoogleMap, stores: List<Store>, fetchMode: FetchMode, point: LatLng?) {
        // Drawing is skipped once the fragment is no longer attached.
        if (mapFragment.activity == null) {
            return
        }
        // Hint markers are built only while the app holds none.
        if (app().getHintMarkers() == null) {
            app().setHintMarkers(buildHintMarkers(stores))
        }
        val size = stores.size
        if (size > 0) {
            val automatic = fetchMode.isAutomatic()
            var i = 0
            // The old offset links go before any store of this result is drawn.
            mapFragment.clearOffsetLinks()
            // User-started searches and the first load fit the camera. Automatic refreshes leave
            // the camera where it is and only draw markers.
            if (!automatic || initialLoad) {
                initialLoad = false
                // Fit the camera to the nearest three stores and the search point
                val builder = LatLngBounds.builder()
                // i carries into the loop further down, so the first three stores are not added
                // twice. For 2 stores, both are drawn here and the later loop does nothing.
                while (i < 3 && i < size) {
                    builder.include(addStoreMarker(map, stores[i]).position)
                    i++
                }
                if (point != null) {
                    builder.include(point)
                }
                // The bounds are padded by 150 pixels on each side.
                animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 150))
                if (fetchMode == FetchMode.MANUAL_ADDRESS) {
                    // For address searches the search pin is hidden when the query is the brand's
                    // default text, and shown at the point otherwise. Location searches always
                    // remove it.
                    if (app().getSearchQuery() != null && app().getSearchQuery() == app().getCurrentStoreInfo().defaultSearchText) {
                        mapFragment.removeSearchMarker()
                    } else if (point != null) {
                        mapFragment.showSearchLocation(point)
                    }
                } else if (fetchMode == FetchMode.MANUAL_LOCATION) {
                    mapFragment.removeSearchMarker()
                }
            }
            while (i < size) {
                addStoreMarker(map, stores[i])
                i++
            }
        } else if (!fetchMode.isAutomatic()) {
            // An empty result from a user-started search stops the refresh cycle and tells the
            // user.
            cancelSearchTimeout()
            showToastMessage("No stores found near search location")
        }
    }

    protected fun searchAddressLocation(address: String?, loc: LatLng) {
        // Skipped while paused, because the geocode answer can arrive after onPause.
        if (!isSearchActive()) return
        moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 13f))
        setSearchLocation(loc, FetchMode.MANUAL_ADDRESS, addressCallback, Pair.create(address, loc))
    }

    protected fun refreshQueueStatus() {
        // Returns at once while the window is not active. initLocation retries once through
        // refreshQueueStatusDelayed.
        if (!window.isActive) return
        val guest = app().getGuest()
        // A guest with no queue only needs wait times and the button. No status request is sent.
        if (guest.queueId == 0L) {
            fetchWaitTimesIfNeeded()
            refreshCheckInButton()
            return
        }
        nearbyService!!.fetchQueueStatus(guest.queueId, guest.guestId, queueStatusCallback)
    }

    private fun refreshQueueStatusDelayed() {
        // Uses its own Handler, so the onPause clearing does not cancel this retry.
        Handler().postDelayed({ refreshQueueStatus() }, 1000L)
    }

    private fun setSearchLocation(latLng: LatLng, mode: FetchMode, callback: ResultCallback<Any?>, payload: Any?) {
        if (!isSearchActive()) return
        // The point and mode are saved in app state, which lets the timeout runnable repeat the
        // search.
        app().setFetchPoint(latLng)
        app().setFetchMode(mode)
        requestNearbyStores(latLng, callback, payload)
    }

    fun refreshCheckInButton() {
        val guest = app().getGuest()
        val currentStore = storeCache.get(guest.storeId)
        // The button is hidden when the store is unknown or hidden, the guest has no queue, or the
        // store takes check-ins before opening the same day and the guest is not nearby.
        val hideButton = currentStore == null || !currentStore.isVisible() || guest.queueId == 0L || (currentStore.isBeforeOpenSameDay && !guest.isNearby())
        // The check may run on a callback thread, so the views are changed on the UI thread.
        runOnUiThread { updateCheckInButton(hideButton, guest, currentStore) }
    }

    private fun updateCheckInButton(hideButton: Boolean, guest: QueueEntry, currentStore: Store?) {
        val checkInButton = findViewById<Button>(R.id.checkInButton)
        checkInButton.setBackgroundTintList(JsonValues.createColorStateList(app().getStoreInfo(null)
            .branding?.defaultColor ?: Color.BLUE))

        val statusContainer = findViewById<View>(R.id.nearbyStatusContent)

        // The map toolbar is enabled exactly when the button is hidden.
        mapFragment.getMapAsync { map ->
            map.uiSettings.setMapToolbarEnabled(hideButton)
        }

        if (hideButton) {
            checkInButton.setVisibility(View.GONE)
            statusContainer.setVisibility(View.GONE)
            return
        }

        val notified = guest.isNotified
        val confirmed: Boolean
        // Stores that require arrival confirmation count only CONFIRMED. Other stores also count
        // nearby guests.
        if (currentStore?.isRequireArrivalConfirmation == true) {
            confirmed = guest.state == QueueEntry.QueueState.CONFIRMED.ordinal
        } else {
            confirmed = guest.isNearby || guest.state == QueueEntry.QueueState.CONFIRMED.ordinal
        }

        // With neither state, stores without required confirmation show a confirm-arrival button,
        // disabled while a geofence update runs. Stores that require confirmation show nothing.
        if (!confirmed && !notified) {
            if (currentStore?.isRequireArrivalConfirmation != true) {
                statusContainer.setVisibility(View.GONE)
                checkInButton.setText(getString(R.string.confirm_arrival_at, currentStore?.name))
                checkInButton.setVisibility(View.VISIBLE)
                checkInButton.setEnabled(!app().isGeofenceInProgress())
                return
            }
            checkInButton.setVisibility(View.GONE)
            statusContainer.setVisibility(View.GONE)
            return
        }

        checkInButton.setVisibility(View.GONE)
        statusContainer.setVisibility(View.VISIBLE)

        val statusIcon = findViewById<ImageView>(R.id.nearbyStatusIcon)
        val statusText = findViewById<TextView>(R.id.nearbyStatusText)

        // Notified takes precedence over confirmed.
        if (notified) {
            statusIcon.setImageResource(R.drawable.ic_check_circle_outline_black_24dp)
            statusText.setText(resources.getString(R.string.notified_title) + " " + resources.getString(R.string.you_are_next))
        } else if (confirmed) {
            statusIcon.setImageResource(R.drawable.ic_location_on_black_24dp)
            val builder = """
                ${getString(R.string.youre_checked_in, currentStore?.name)}
                ${getString(R.string.store_is_nearby)}
                """.trimIndent()
            val spannable: Spannable = SpannableString(builder)
            // The span starts at the length of the first line, so it covers the newline and the
            // second line, which is drawn at 80% size. For example, a first line of 20 characters
            // puts the span from index 20 to the end.
            spannable.setSpan(RelativeSizeSpan(0.8f),
                getString(R.string.youre_checked_in, currentStore?.name).length,
                builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            statusText.setText(spannable)
        }
    }

    private fun requestNearbyStores(point: LatLng?, callback: ResultCallback<Any?>, payload: Any?) {
        if (!isSearchActive()) return
        // A null point, such as a store location that is not known, sends no request.
        if (point == null) return
        // The selected service is converted to the English filter name before it goes to the
        // server.
        val filter = app().getStoreInfo(null).toEnglishServiceFilter(app().getSelectedService())
        nearbyService!!.fetchStores(point, AppUtils.maxResults(),
            app().getCurrentStoreInfo().brandName,
            filter, callback, payload)
    }

    private fun searchForLatLng(latLng: LatLng, mode: FetchMode) {
        moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
        setSearchLocation(latLng, mode, searchCallback, Pair.create(mode, latLng))
    }

    /** A cached address is searched at once; any other goes to the server's address lookup. */
    private fun searchForAddress(address: String) {
        // Location tracking is stopped so that a later fix does not start a location search over
        // the address results.
        stopLocationTracking()
        val cached = app().getCachedAddress(address)
        if (cached != null) searchAddressLocation(address, cached) else nearbyService!!.lookupAddress(address, geocodeCallback)
    }

    private fun submitSearch() {
        // An empty query is still saved as the search query, but it starts no search.
        val query = hideKeyboardAndClearFocus()
        app().setFetchMode(FetchMode.MANUAL_ADDRESS)
        app().setSearchQuery(query)
        if (query.isNotEmpty()) {
            searchForAddress(query)
        }
    }

    private fun hideKeyboardAndClearFocus(): String {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden even when the bar has no focus. In that case the returned text is
        // empty.
        imm.hideSoftInputFromWindow(searchEditText?.getWindowToken(), 0)

        if (searchEditText == null || !searchEditText!!.hasFocus()) return ""

        searchEditText?.clearFocus()
        // Focus stays off until onSearchRequested turns it back on.
        searchEditText?.setFocusable(false)
        searchEditText?.setFocusableInTouchMode(false)

        return searchEditText?.getText().toString()
    }

    private fun cancelSearchTimeout() {
        if (isSearchActive()) {
            handler?.removeCallbacks(searchTimeoutRunnable)
        }
    }

    private fun scheduleSearchTimeout() {
        if (isSearchActive()) {
            // The old callback is removed before posting, so only one timeout is pending at a
            // time.
            cancelSearchTimeout()
            handler?.postDelayed(searchTimeoutRunnable, searchTimeoutRunnableDelay)
        }
    }

    protected fun hideProgressDialogNow() {
        runOnUiThread {
            val dialog = progressDialog
            if (dialog != null) {
                // A showing dialog is dismissed and the field is cleared. A dialog that is not
                // showing is cancelled, which runs the cancel listener set in
                // confirmArrivalTapped.
                if (dialog.isShowing) {
                    dialog.dismiss()
                    progressDialog = null
                } else {
                    dialog.cancel()
                }
            }
        }
    }

    private fun animateCamera(cameraUpdate: CameraUpdate) {
        // Both camera helpers wait for the map, so they can be called before it is ready.
        mapFragment.getMapAsync { map ->
            map.animateCamera(cameraUpdate)
        }
    }

    private fun moveCamera(cameraUpdate: CameraUpdate) {
        mapFragment.getMapAsync { map ->
            map.moveCamera(cameraUpdate)
        }
    }

    private fun initLocation() {
        // A guest already in a queue gets a status refresh, delayed by one second if the window is
        // not yet active. Stores are then fetched around the queued store's location and tagged as
        // a location search.
        if (app().getGuest().hasValidIds()) {
            if (window.isActive) {
                refreshQueueStatus()
            } else {
                refreshQueueStatusDelayed()
            }
            val point = app().getStoreLatLng()
            requestNearbyStores(point, searchCallback, Pair.create(FetchMode.MANUAL_LOCATION, point))
        } else {
            // Otherwise the saved mode is converted to its startup form. Location modes start
            // tracking, and address modes search the saved query or the brand's default text.
            val mode = app().getFetchMode().asStartup()
            app().setFetchMode(mode)
            if (mode != FetchMode.MANUAL_LOCATION && mode != FetchMode.AUTO_LOCATION) {
                var query = app().getSearchQuery()
                if (query == null || query.isEmpty()) {
                    query = app().getCurrentStoreInfo().defaultSearchText
                    app().setSearchQuery(query)
                }
                if (query != null && !query.isEmpty()) {
                    searchEditText?.setText(query)
                    searchForAddress(query)
                } else {
                    app().setFetchMode(FetchMode.MANUAL_LOCATION)
                    onCurrentLocationClick(null)
                }
            } else {
                startLocationTracking()
            }
        }
    }

}
