/*
 * Builds Store objects from server JSON. parseStore copies required fields with get* calls, which
 * throw JSONException when the field is absent, and optional fields with opt* calls and their
 * defaults. It then turns the seven-entry "hours" array into a SparseArray of DayHours keyed by
 * day of week. parseStores applies parseStore to each element of an array, in order.
 */
package app.booking

import android.util.SparseArray
import com.google.android.gms.maps.model.LatLng
import java.text.ParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StoreParser {
    @Throws(ParseException::class, JSONException::class)
    fun parseStore(jsonObj: JSONObject): Store {
        val store = Store()
        store.brandName = jsonObj.getString("brandName")
        store.name = jsonObj.getString("name")
        store.location = LatLng(jsonObj.getDouble("latitude"),
                        jsonObj.getDouble("longitude"))
        store.number = jsonObj.getString("number")
        store.id = JsonValues.getNestedObject(jsonObj, "objectId.idSnapshot")
                .getLong("id")
        store.street = jsonObj.getString("street")
        // optString yields "" when street2 is absent.
        store.street2 = jsonObj.optString("street2")
        store.city = jsonObj.getString("city")
        store.state = jsonObj.getString("state")
        store.zipCode = jsonObj.getString("zipCode")
        store.phone = jsonObj.getString("phone")
        store.isChooseEmployee = jsonObj.getBoolean("chooseEmployee")
        store.waitMinutes = jsonObj.getInt("currentEstimatedWaitTime")
        store.stateFlag = jsonObj.optInt("stateFlag", 0)
        store.proximity = jsonObj.optString("proximity")
        store.minutesUntilClose = jsonObj.optInt("minutesUntilClose")
        store.minutesAfterOpen = jsonObj.optInt("minutesAfterOpen")
        // Defaults to 999 when the field is absent; the other opt* integers default to 0 and the
        // opt* booleans to false.
        store.maxWaitTimeForDisplay = jsonObj.optInt("maxWaitTimeForDisplay", 999)
        store.minutesUnavailableAfterOpening = jsonObj.optInt("minutesUnavailableAfterOpening")
        store.minutesUnavailableBeforeClosing = jsonObj.optInt("minutesUnavailableBeforeClosing")
        store.isAppointmentBased = jsonObj.optBoolean("appointmentBased")
        store.isCollectMultipleNames = jsonObj.optBoolean("collectMultipleNames")
        store.isBeforeOpenSameDay = jsonObj.optBoolean("beforeOpenSameDay")
        store.isCheckInBeforeOpenAllowed = jsonObj.optBoolean("checkInBeforeOpenAllowed")
        store.isCheckInAllowedNow = jsonObj.optBoolean("checkInAllowedNow")
        store.isCheckInDisabled = jsonObj.optBoolean("checkInDisabled")
        store.isShouldEncryptCustomers = jsonObj.optBoolean("shouldEncryptCustomers")
        // An absent time reaches parseDateTime as an empty string.
        store.nextAppointmentTime = JsonValues.parseDateTime(jsonObj.optString("nextAppointmentTime"))
        store.mapIconOffsetDirection = jsonObj.optInt("mapIconOffsetDirection", 0)
        store.isInviteEnabled = jsonObj.optBoolean("inviteEnabled")
        store.isRequireArrivalConfirmation = jsonObj.optBoolean("requireArrivalConfirmationBeforeInvite")
        store.isRequireMessagingForInvite = jsonObj.optBoolean("requireMessagingForInvite")
        store.isUseCustomFields = jsonObj.optBoolean("useCustomFields")

        // storeFormFields is required only when custom fields are enabled; otherwise rawFormFields
        // is not set here.
        if (store.isUseCustomFields) {
            store.rawFormFields = jsonObj.getJSONArray("storeFormFields")
        }

        // brandInfo may be missing, which leaves translations null.
        store.translations = jsonObj.optJSONObject("brandInfo")

        val hours = jsonObj.getJSONArray("hours")

        // Exactly seven entries are required; six or eight fail the whole store.
        if (hours.length() != 7) {
            throw JSONException("Wrong number of hours: " + hours.length())
        }

        val timeSlots = SparseArray<DayHours>(7)

        for (slot in 0 until 7) {
            val hour = hours[slot] as JSONObject
            val dayHours = DayHours(hour.getString("openTime"),
                    hour.getString("closeTime"), hour.getInt("dayOfWeek"))

            // Entries are keyed by their own dayOfWeek, not by array position, so a repeated day
            // overwrites the earlier entry and leaves another day without hours.
            timeSlots.put(dayHours.dayOfWeek, dayHours)
        }

        store.timeSlots = timeSlots

        return store
    }

    @Throws(ParseException::class, JSONException::class)
    fun parseStores(storeArray: JSONArray): List<Store> {
        val stores = ArrayList<Store>(storeArray.length())

        // A store that fails to parse aborts the whole list; no partial result is returned.
        for (cursor in 0 until storeArray.length()) {
            val storeJSON = storeArray.getJSONObject(cursor)
            stores.add(parseStore(storeJSON))
        }

        return stores
    }

    companion object
}
