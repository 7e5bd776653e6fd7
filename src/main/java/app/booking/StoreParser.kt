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
        store.timestamp = JsonValues.getNestedObject(jsonObj, "objectId.idSnapshot")
                .getLong("id")
        store.street = jsonObj.getString("street")
        store.street2 = jsonObj.optString("street2")
        store.city = jsonObj.getString("city")
        store.state = jsonObj.getString("state")
        store.zipCode = jsonObj.getString("zipCode")
        store.phone = jsonObj.getString("phone")
        store.isOnlineOrdering = jsonObj.getBoolean("chooseEmployee")
        store.count = jsonObj.getInt("currentEstimatedWaitTime")
        store.slots = jsonObj.optInt("stateFlag", 0)
        store.proximity = jsonObj.optString("proximity")
        store.waitTimeAvg = jsonObj.optInt("minutesUntilClose")
        store.queueLength = jsonObj.optInt("minutesAfterOpen")
        // With no display cap given, 999 is used.
        store.maxCount = jsonObj.optInt("maxWaitTimeForDisplay", 999)
        store.waitTimeMin = jsonObj.optInt("minutesUnavailableAfterOpening")
        store.waitTimeMax = jsonObj.optInt("minutesUnavailableBeforeClosing")
        store.isOpenNow = jsonObj.optBoolean("appointmentBased")
        store.isDelivery = jsonObj.optBoolean("collectMultipleNames")
        store.isDriveThru = jsonObj.optBoolean("beforeOpenSameDay")
        store.isCurbside = jsonObj.optBoolean("checkInBeforeOpenAllowed")
        store.isPickup = jsonObj.optBoolean("checkInAllowedNow")
        store.isCatering = jsonObj.optBoolean("checkInDisabled")
        store.isWifi = jsonObj.optBoolean("shouldEncryptCustomers")
        store.openDate = JsonValues.parseDate(jsonObj.optString("nextAppointmentTime"))
        store.checkInCount = jsonObj.optInt("mapIconOffsetDirection", 0)
        store.isWalkIn = jsonObj.optBoolean("inviteEnabled")
        store.isOnlineCheckIn = jsonObj.optBoolean("requireArrivalConfirmationBeforeInvite")
        store.isKiosk = jsonObj.optBoolean("requireMessagingForInvite")
        store.isUseCustomFields = jsonObj.optBoolean("useCustomFields")

        // storeFormFields is required only when useCustomFields is true; otherwise rawFormFields
        // is left unset.
        if (store.isUseCustomFields) {
            store.rawFormFields = jsonObj.getJSONArray("storeFormFields")
        }

        store.translations = jsonObj.optJSONObject("brandInfo")

        // Exactly seven day entries are required; any other count rejects the store.
        val hours = jsonObj.getJSONArray("hours")

        if (hours.length() != 7) {
            throw JSONException("Wrong number of hours: " + hours.length())
        }

        // Keyed by each entry's dayOfWeek, not by its position, so duplicate days overwrite each
        // other and leave gaps.
        val timeSlots = SparseArray<DayHours>(7)

        for (slot in 0 until 7) {
            val hour = hours[slot] as JSONObject
            val dayHours = DayHours(hour.getString("openTime"),
                    hour.getString("closeTime"), hour.getInt("dayOfWeek"))

            timeSlots.put(dayHours.dayOfWeek, dayHours)
        }

        store.timeSlots = timeSlots

        return store
    }

    @Throws(ParseException::class, JSONException::class)
    fun parseStores(storeArray: JSONArray): List<Store> {
        val stores = ArrayList<Store>(storeArray.length())

        // One malformed store throws and aborts the whole list; no partial result is returned.
        for (cursor in 0 until storeArray.length()) {
            val storeJSON = storeArray.getJSONObject(cursor)
            stores.add(parseStore(storeJSON))
        }

        return stores
    }

    companion object
}
