/*
 * Holds the app-wide state of the check-in flow and keeps part of it in the SharedPreferences
 * "nci". onCreate sets the static instance, then restores the server root, the guest, the search
 * state, the address cache and the geofence target. The setters change only memory. Values reach
 * storage only through saveGuestState, saveSearchState, saveAddressCache, saveFormValues,
 * updateGeofence(true) and the preference-backed properties. refresh fetches brand configurations
 * into infoMap, which getStoreInfo reads with fallbacks. ApiConfig.checkIn reads the pending
 * employee, products, appointment time and form values from here, so they must be set before it
 * runs.
 */
package com.talratia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import app.booking.Customer
import app.booking.JsonValues
import app.booking.LocalizedStrings
import app.booking.Product
import app.booking.QueueEntry
import app.booking.Store
import com.google.android.gms.maps.model.LatLng
import com.talratia.activities.LocatorActivity
import com.talratia.services.ApiConfig
import com.talratia.services.GeofenceBroadcastReceiver
import fetch.FetchMode
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.Locale

/**
 * The application: the brand configuration (info map), the guest's check-in, the choices of the
 * check-in in progress, the store search and the geofence of the checked-in store. What outlives
 * the process is kept in the SharedPreferences "nci".
 */
class NCIApp : Application() {
    /**
     * Assigned in onCreate. The preference-backed properties, SessionStore and every save throw
     * UninitializedPropertyAccessException if used before then.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Brand name to LocalizedStrings. It stays empty until a refresh succeeds, so getStoreInfo
     * falls back to the bundled strings until then.
     */
    private var infoMap: Map<String, LocalizedStrings> = emptyMap()
    /**
     * Stamped when a refresh starts, not when it succeeds, so a later failure still counts as
     * fresh for throttledRefresh once a configuration is loaded.
     */
    private var lastRefresh = 0L
    /**
     * Captured when the object is built, before onCreate replaces ApiConfig.urlBase with a saved
     * serverUrl, so it keeps the built-in root.
     */
    private val defaultUrl = ApiConfig.urlBase
    private var apiConfig: ApiConfig? = null
    private var currentStore: Store? = null
    private var appointmentTime: Date? = null
    private var selectedService: String? = null
    private var point: LatLng? = null
    private var fetchMode = FetchMode.MANUAL_ADDRESS
    private var searchQuery: String? = null
    private var storeLatLng: LatLng? = null
    /**
     * Address to "lat,lng" text. It is a val, so onCreate merges saved entries into this same
     * object.
     */
    private val addressCache = JSONObject()
    private var locatorActivity: LocatorActivity? = null
    private var hintMarkers: ArrayList<Any?>? = null
    private var geofenceInProgress = false
    private var geofenceAt: LatLng? = null
    private var geofenceUrl: String? = null

    /**
     * setServerUrl resets this to false, which makes the next throttledRefresh fetch regardless of
     * age.
     */
    var isInfoMapLoaded = false
        private set

    // Kotlin callers use both the property and the get/set forms of these four
    @get:JvmName("guestEntry")
    val guest = QueueEntry()
    /**
     * The JvmName annotations here and around rename accessors whose default JVM names (getGuest,
     * getFetchPoint, setRequestedEmployee, setSelectedProducts) would clash with the explicit
     * functions of those names below.
     */
    val fetchPoint: LatLng?
        @JvmName("fetchPoint") get() = point
    @set:JvmName("assignRequestedEmployee")
    var requestedEmployee: Customer? = null
    @set:JvmName("assignSelectedProducts")
    var selectedProducts: Set<Product> = emptySet()

    /**
     * An alias, so writing customer or requestedEmployee changes the same field; service does the
     * same for selectedProducts.
     */
    var customer: Customer?
        get() = requestedEmployee
        set(value) { requestedEmployee = value }
    var service: Set<Product>
        get() = selectedProducts
        set(value) { selectedProducts = value }

    /**
     * Read from and written to preferences on each access, with 0 as the default; apply writes
     * asynchronously.
     */
    var numCheckIns: Int
        get() = prefs.getInt("numCheckIns", 0)
        set(value) = prefs.edit().putInt("numCheckIns", value).apply()
    var notificationDisclosureCount: Int
        get() = prefs.getInt("notificationDisclosureCount", 0)
        set(value) = prefs.edit().putInt("notificationDisclosureCount", value).apply()
    var isBackgroundDisclosureShown: Boolean
        get() = prefs.getBoolean("backgroundDisclosureShown", false)
        set(value) = prefs.edit().putBoolean("backgroundDisclosureShown", value).apply()

    val sessionStore = SessionStore()

    /** The check-in form values, kept for the next check-in. */
    inner class SessionStore {
        // Parsed afresh from the stored JSON on every read.
        val formValues: Map<String, Any?>
            get() = JsonValues.parseJsonToMap(prefs.getString("formValues", null))

        // Replaces the whole saved map; nothing is merged.
        fun saveFormValues(values: Map<String, Any>) =
            prefs.edit().putString("formValues", JSONObject(values).toString()).apply()
    }

    class ServiceProvider(private val strings: LocalizedStrings) {
        fun getServices(locale: Locale?): List<String> = strings.getServiceFilters(locale)
    }

    class CurrentStoreInfo(val brandName: String?, val defaultSearchText: String?)

    override fun onCreate() {
        super.onCreate()
        /**
         * Set first, so the companion accessors work for everything that runs later.
         */
        instance = this
        prefs = getSharedPreferences("nci", Context.MODE_PRIVATE)
        /**
         * Loaded before anything reads LocalizedStrings.strings, including getStoreInfo's fallback
         * and refresh.
         */
        LocalizedStrings.loadFromResources(resources)
        /**
         * An ApiConfig built with an empty base follows urlBase, so this redirects every such
         * client.
         */
        prefs.getString("serverUrl", null)?.let { ApiConfig.urlBase = it }
        /**
         * A missing "guest" parses as "{}", so the opt defaults apply: ids 0, position -2, and
         * date 0, which takeIf turns into null. The keys mirror saveGuestState.
         */
        with(JSONObject(prefs.getString("guest", null) ?: "{}")) {
            guest.addCheckIn(optLong("storeId"), optLong("entryId"), optInt("position", -2),
                optLong("date").takeIf { it > 0 }?.let { Date(it) }, null)
            guest.state = optInt("state")
            guest.isNotified = optBoolean("notified")
            guest.lastCheckInTime = optLong("waitTime")
            guest.lastService = optString("message")
            guest.setDisclosureAnswer(optBoolean("disclosure"))
            // optString gives "" for a missing key, and latLngOf("") splits into one part, so
            // storeLatLng becomes null.
            storeLatLng = latLngOf(optString("storeLatLng"))
        }
        searchQuery = prefs.getString("searchQuery", null)
        /**
         * valueOf needs the exact constant name that saveSearchState writes.
         */
        fetchMode = FetchMode.valueOf(prefs.getString("fetchMode", null) ?: fetchMode.name)
        point = latLngOf(prefs.getString("fetchPoint", null))
        JSONObject(prefs.getString("addressCache", null) ?: "{}").let { saved ->
            saved.keys().forEach { addressCache.put(it, saved.get(it)) }
        }
        /**
         * Only the fields are restored here; no proximity alert is registered.
         */
        geofenceAt = latLngOf(prefs.getString("geofenceAt", null))
        geofenceUrl = prefs.getString("geofenceUrl", null)
    }

    // brand configuration

    /** Fetches the brand configuration: a JSON object of LocalizedStrings JSON by brand name. */
    fun refresh(api: ApiConfig) {
        lastRefresh = SystemClock.elapsedRealtime()
        // ApiConfig delivers the result on the main thread, so infoMap and the flag change there.
        api.fetchConfiguration { result ->
            val brands = result?.value as JSONObject?
            if (result == null || result.isError() || brands == null) {
                // A failure keeps the previous map and flag.
                Log.w(TAG, "Brand configuration not loaded", result?.error)
                return@fetchConfiguration
            }
            val map = HashMap<String, LocalizedStrings>()
            brands.keys().forEach { map[it] = LocalizedStrings(brands.getJSONObject(it), LocalizedStrings.strings) }
            // Replaced whole, so brands missing from the new answer disappear.
            infoMap = map
            isInfoMapLoaded = true
        }
    }

    /** Refreshes when nothing is loaded yet or the configuration is older than REFRESH_INTERVAL. */
    fun throttledRefresh(api: ApiConfig) {
        // REFRESH_INTERVAL is 900000 ms. A call 10 minutes after a refresh does nothing, while a
        // call after 16 minutes fetches. elapsedRealtime ignores changes to the wall clock.
        if (!isInfoMapLoaded || SystemClock.elapsedRealtime() - lastRefresh > REFRESH_INTERVAL) {
            refresh(api)
        }
    }

    /** The store's brand entry, else the configuration's "default" entry, else the res/raw defaults. */
    fun getStoreInfo(store: Store?): LocalizedStrings =
        store?.brandName?.let { infoMap[it] } ?: infoMap["default"] ?: LocalizedStrings.strings

    /**
     * Always the bundled strings, whatever the store's brand.
     */
    fun getStrings(): LocalizedStrings = LocalizedStrings.strings

    fun getServiceProvider(store: Store?) = ServiceProvider(getStoreInfo(store))

    /** The brand of the current store (none: every store) and the search text of its configuration. */
    fun getCurrentStoreInfo() = CurrentStoreInfo(currentStore?.brandName, getStoreInfo(currentStore).defaultQuery)

    // server

    fun createServerService() = ApiConfig("")

    fun setApiConfig(api: ApiConfig) {
        apiConfig = api
    }

    /**
     * Created lazily with an empty base, so it follows ApiConfig.urlBase at each request.
     */
    fun getApiConfig(): ApiConfig = apiConfig ?: createServerService().also { apiConfig = it }

    fun getProductionUrl(): String = prefs.getString("productionUrl", null) ?: defaultUrl

    fun getTestUrl(): String = prefs.getString("testUrl", null) ?: ApiConfig.testUrlBase

    /**
     * If the saved test and production URLs are equal, this is false even while pointing at that
     * URL.
     */
    fun isTestServer() = ApiConfig.urlBase == getTestUrl() && getTestUrl() != getProductionUrl()

    /** Points the app at the server; the next refresh loads that server's brand configuration. */
    fun setServerUrl(url: String) {
        ApiConfig.urlBase = url
        // The old infoMap stays in use until the forced refresh succeeds.
        isInfoMapLoaded = false
        prefs.edit().putString("serverUrl", url).apply()
    }

    // guest

    fun getGuest() = guest

    fun saveGuestState() {
        // A null date is written as 0, which onCreate reads back as no date.
        val json = JSONObject().put("storeId", guest.storeId).put("entryId", guest.queueId)
            .put("position", guest.waitMinutes).put("date", guest.date?.time ?: 0L).put("state", guest.state)
            .put("notified", guest.isNotified).put("waitTime", guest.lastCheckInTime).put("message", guest.lastService)
            .put("disclosure", guest.getDisclosureAnswer()).put("storeLatLng", textOf(storeLatLng))
        prefs.edit().putString("guest", json.toString()).apply()
    }

    /** Drops the saved check-in (the entry is already reset) and its geofence. */
    fun clearCheckIn() {
        // Saves the guest as it stands, so the entry must already be reset before this call.
        saveGuestState()
        clearGeofenceState()
    }

    fun setCheckedInState(changed: Boolean) {
        if (changed) refreshLocatorActivity()
    }

    /** Forgets the choices of the check-in in progress. */
    fun clearPending() {
        requestedEmployee = null
        selectedProducts = emptySet()
        appointmentTime = null
    }

    /** Applies a queue status (status, estimated wait, notified, appointmentTime) to the guest. */
    fun updateFromJson(json: JSONObject): JSONException? {
        // status is read first with getInt. If it is missing, nothing on the guest changes,
        // nothing is saved, and the exception is returned rather than thrown. A null return means
        // success.
        try {
            guest.state = json.getInt("status")
            // -2 marks an unknown wait, the same default onCreate uses for position.
            guest.waitMinutes = json.optInt("estimatedWaitMinutes", -2)
            guest.isNotified = json.optBoolean("notified")
            JsonValues.parseDateTime(json.optString("appointmentTime"))?.let { guest.date = it }
        } catch (e: JSONException) {
            return e
        }
        saveGuestState()
        return null
    }

    fun updateFromStatus(json: JSONObject): Throwable? = updateFromJson(json)

    /**
     * A non-null token is stored and returned; null returns the last stored token.
     */
    fun registerToken(token: String?): String? {
        if (token != null) prefs.edit().putString("token", token).apply()
        return token ?: prefs.getString("token", null)
    }

    /** The location disclosure follows a walk-in check-in until answered or background location is granted. */
    fun shouldShowPrompt(activity: Activity, walkIn: Boolean) = walkIn && !guest.getDisclosureAnswer() &&
        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED

    /**
     * Uses equality, so this is true only while numCheckIns is exactly 3.
     */
    fun shouldShowReviewPrompt() = numCheckIns == REVIEW_AFTER_CHECK_INS

    // selection

    fun getSelectedStore() = currentStore

    fun setCurrentStore(store: Store?) {
        currentStore = store
    }

    /**
     * The same field as getSelectedStore.
     */
    fun getLastViewedStore() = currentStore

    fun setRequestedEmployee(employee: Customer?) {
        requestedEmployee = employee
    }

    fun setSelectedProducts(products: Set<Product>) {
        selectedProducts = products
    }

    fun getAppointmentTime() = appointmentTime

    fun setAppointmentTime(time: Date?) {
        appointmentTime = time
    }

    fun setSelectedService(service: String?) {
        selectedService = service
    }

    fun getSelectedService() = selectedService

    // search

    fun getFetchPoint() = point

    fun setFetchPoint(latLng: LatLng?) {
        point = latLng
    }

    fun getFetchMode() = fetchMode

    fun setFetchMode(mode: FetchMode) {
        fetchMode = mode
    }

    fun getSearchQuery() = searchQuery

    fun setSearchQuery(query: String?) {
        searchQuery = query
    }

    /**
     * A null query or point is put as null, which SharedPreferences treats as removal, so onCreate
     * restores null.
     */
    fun saveSearchState() {
        prefs.edit().putString("searchQuery", searchQuery).putString("fetchMode", fetchMode.name)
            .putString("fetchPoint", textOf(point)).apply()
    }

    /**
     * Overwrites an earlier entry for the same address; it is kept only in memory until
     * saveAddressCache.
     */
    fun cacheAddress(address: String, latLng: LatLng) {
        addressCache.put(address, textOf(latLng))
    }

    /**
     * A missing address gives null through optString's null fallback and latLngOf(null).
     */
    fun getCachedAddress(address: String) = latLngOf(addressCache.optString(address, null))

    fun saveAddressCache() {
        prefs.edit().putString("addressCache", addressCache.toString()).apply()
    }

    fun getStoreLatLng() = storeLatLng

    /**
     * Persisted only through saveGuestState's "storeLatLng".
     */
    fun setStoreLatLng(latLng: LatLng?) {
        storeLatLng = latLng
    }

    /**
     * refreshLocatorActivity calls this activity; null makes those calls do nothing.
     */
    fun setLocatorActivity(activity: LocatorActivity?) {
        locatorActivity = activity
    }

    /** The sample markers explain the map to guests who have not checked in yet. */
    fun canShowHints(context: Context, newGuestsOnly: Boolean) = !newGuestsOnly || numCheckIns == 0

    fun getHintMarkers() = hintMarkers

    fun setHintMarkers(markers: ArrayList<Any?>) {
        hintMarkers = markers
    }

    fun isGeofenceInProgress() = geofenceInProgress

    fun openDirections(activity: Activity, store: Store) {
        val at = store.location
        // The map pin with the store name when the location is known, else the address text. The
        // whole query is percent-encoded below.
        val query = if (at != null) "${at.latitude},${at.longitude}(${store.name})" else store.addressLine
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query))))
        } catch (e: ActivityNotFoundException) {
            // No app handles geo URIs, so nothing opens.
            Log.w(TAG, e)
        }
    }

    // geofence: a proximity alert of the LocationManager around the checked-in store

    fun getGeofenceNearbyUrl() = geofenceUrl

    fun setGeofenceInProgress(inProgress: Boolean) {
        geofenceInProgress = inProgress
    }

    fun refreshLocatorActivity() {
        locatorActivity?.refreshCheckInButton()
    }

    fun refreshGeofenceOrLocator() {
        updateGeofence(true)
        refreshLocatorActivity()
    }

    /** Registers the geofence of the guest's store when the guest is queued and location is allowed. */
    fun maybeAddGeofence(api: ApiConfig, store: Store?) {
        // The store's location comes first, then the saved storeLatLng. With neither, nothing
        // changes.
        val at = store?.location ?: storeLatLng ?: return
        // Either fine or coarse permission is enough here.
        if (!guest.hasValidIds() || !hasLocationPermission(this)) return
        geofenceAt = at
        // Built on the api's root as "checkins/{queueId}/nearby?guest={guestId}".
        geofenceUrl = api.getNearbyUrl(guest.queueId, guest.guestId)
        updateGeofence(true)
    }

    fun startNearbyTracking(api: ApiConfig, store: Store?) = maybeAddGeofence(api, store)

    /** Keeps the geofence while the guest waits, else clears it; [save] stores the geofence state. */
    fun updateGeofence(save: Boolean) {
        val at = geofenceAt
        // The alert is kept only while the guest is WAITING with valid ids; any other state
        // removes it along with the saved target.
        if (at == null || !guest.hasValidIds() || guest.state != QueueEntry.QueueState.WAITING.ordinal) {
            clearGeofenceState()
            return
        }
        try {
            // Radius 150 m; an expiration of -1 means the alert never expires.
            locationManager().addProximityAlert(at.latitude, at.longitude, GEOFENCE_RADIUS, -1L, geofenceIntent())
        } catch (e: SecurityException) {
            // Permission was refused; the state below is still saved.
            Log.w(TAG, e)
        }
        if (save) {
            prefs.edit().putString("geofenceAt", textOf(at)).putString("geofenceUrl", geofenceUrl).apply()
        }
    }

    fun clearGeofenceState() {
        // The same PendingIntent that geofenceIntent gives is what lets the alert added earlier be
        // matched and removed.
        locationManager().removeProximityAlert(geofenceIntent())
        geofenceAt = null
        geofenceUrl = null
        prefs.edit().remove("geofenceAt").remove("geofenceUrl").apply()
    }

    private fun locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The fixed request code 0 and the same explicit intent yield an equal PendingIntent on every
     * call. FLAG_MUTABLE lets the system add its proximity extras.
     */
    private fun geofenceIntent() = PendingIntent.getBroadcast(this, 0, Intent(this, GeofenceBroadcastReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

    // form values

    /** The form values saved in the bundle under [key] as a JSON string, else [defaultValues]. */
    fun loadFormValues(bundle: Bundle?, key: String, defaultValues: Map<String, Any?>): Map<String, Any?>? =
        bundle?.getString(key)?.let { JsonValues.parseJsonToMap(it) } ?: defaultValues

    /**
     * "lat,lng" from the two doubles; null stays null.
     */
    private fun textOf(latLng: LatLng?) = latLng?.let { "${it.latitude},${it.longitude}" }

    /**
     * Needs exactly two comma parts: "52.1,4.3" gives LatLng(52.1, 4.3), while "" gives one part
     * and null.
     */
    private fun latLngOf(text: String?) = text?.split(",")?.takeIf { it.size == 2 }
        ?.let { LatLng(it[0].toDouble(), it[1].toDouble()) }

    companion object {
        private const val TAG = "NCIApp"
        private const val REFRESH_INTERVAL = 15 * 60 * 1000L
        private const val REVIEW_AFTER_CHECK_INS = 3
        private const val GEOFENCE_RADIUS = 150f
        /**
         * Set in onCreate; the three accessors below throw if called before then.
         */
        private lateinit var instance: NCIApp

        @JvmStatic
        fun getInstance(): NCIApp = instance

        fun getContext(): Context = instance

        fun requireApp(): NCIApp = instance

        fun hasLocationPermission(context: Context) = listOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
