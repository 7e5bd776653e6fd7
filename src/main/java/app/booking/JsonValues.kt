/*
 * Collects shared helpers for JSON values, dates and colours. Date text goes through three shared
 * SimpleDateFormat instances, each locked while it formats or parses. The JSON helpers read
 * locale-specific values, flatten an object into a map and walk dotted key paths, and
 * JSONObject.NULL serves as the absent marker. The colour helpers choose a readable text colour
 * and build pressed, focused and disabled variants of a base colour.
 */
package app.booking

import android.content.res.ColorStateList
import android.graphics.Color
import androidx.core.graphics.ColorUtils
import org.json.JSONException
import org.json.JSONObject
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

object JsonValues {
    private val nullValue: Any = JSONObject.NULL
    /**
     * NONE and getNullValue return the same JSONObject.NULL instance, so either can be compared by
     * identity.
     */
    val NONE: Any = nullValue

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances are only used while holding
     * their own lock (formatWith, parseWith).
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    /**
     * Formats as, for example, "2:05 PM".
     */
    private val timeFormat = SimpleDateFormat("h:mm a", Locale.US)

    /**
     * Null and empty strings come back unchanged. Otherwise only the first character is
     * upper-cased in the default locale, so "walk in" becomes "Walk in".
     */
    fun capitalize(value: String?): String? =
        value?.takeIf { it.isNotEmpty() }?.replaceFirstChar { it.uppercase(Locale.getDefault()) } ?: value

    // Looks the key up at the top level, then in the language and language/country sub-objects;
    // the most specific match wins.
    fun getLocalizedValue(locale: Locale, jsonObject: JSONObject?, key: String?): Any {
        // For locale fr_CA this reads json[key], then json["fr"][key], then json["fr"]["CA"][key].
        var localizedValue: Any? = jsonObject?.opt(key)
        var currentObject = jsonObject
        for (i in 0 until 2) {
            val languageKey = if (i == 0) locale.language else locale.country
            // The country object is looked up inside the language object. A missing level ends the
            // search and keeps the best value found so far.
            currentObject = currentObject?.optJSONObject(languageKey) ?: break
            if (currentObject.has(key)) {
                localizedValue = currentObject.opt(key)
            }
        }

        // opt gives null for an absent key, so nothing found at any level yields JSONObject.NULL.
        return localizedValue ?: getNullValue()
    }

    fun isPresent(value: Any?): Boolean {
        // Kotlin null, JSONObject.NULL and the literal text "null" all count as absent.
        return value != null && value !== getNullValue() && value != "null"
    }

    @JvmStatic
    fun parseDateTime(value: String?): Date? = parseWith(dateTimeFormat, value)
    fun parseIsoDate(value: String?): Date? = parseWith(dateFormat, value)
    fun getNullValue(): Any = nullValue

    @JvmStatic
    fun copyDate(value: Date?): Date? = value?.let { Date(it.time) }

    @JvmStatic
    fun firstNonNull(vararg values: Any?): Any? {
        for (value in values) {
            if (value != null) {
                return value
            }
        }

        return null
    }

    @JvmStatic
    fun equalsNullSafe(left: Any?, right: Any?): Boolean {
        // Two nulls compare equal, and null never equals a non-null value.
        return left === right || left != null && left == right
    }

    fun formatIsoDate(value: Date?): String? = formatWith(dateFormat, value)
    @JvmStatic
    fun formatDateTime(value: Date?): String? = formatWith(dateTimeFormat, value)
    @JvmStatic
    fun formatTime(value: Date?): String? = formatWith(timeFormat, value)

    // Offset from local time to UTC in minutes, lowered by an hour while daylight saving time applies.
    @JvmStatic
    fun getTimeZoneOffsetMinutes(): Int {
        val timeZone = TimeZone.getDefault()
        // rawOffset is in milliseconds. For UTC+2 it is 7,200,000, giving -120, and during
        // daylight saving time -180.
        val offset = -(timeZone.rawOffset / 60000)
        return if (timeZone.inDaylightTime(Date())) offset - 60 else offset
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun parseJsonToMap(json: String?): Map<String, Any?> {
        // A null string gives an empty map, while invalid JSON throws JSONException. Values keep
        // their org.json types, so nested objects are not converted.
        val jsonObject = JSONObject(json ?: "{}")
        val result = HashMap<String, Any?>(jsonObject.length())
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            result[key] = jsonObject.get(key)
        }

        return result
    }

    @Throws(JSONException::class)
    fun getNestedObject(jsonObject: JSONObject, keyPath: String): JSONObject {
        var current = jsonObject
        var remaining = keyPath
        // For example, "a.b.c" walks into a, then b, and returns c. Any missing or non-object step
        // throws JSONException.
        while (remaining.indexOf('.') >= 0) {
            val index = remaining.indexOf('.')
            val key = remaining.substring(0, index)
            remaining = remaining.substring(index + 1)
            current = current.getJSONObject(key)
        }

        return current.getJSONObject(remaining)
    }

    /** Black or white, whichever reads better as text on the given background colour. */
    @JvmStatic
    fun contrastColor(background: Int): Int =
        if (ColorUtils.calculateLuminance(background) > 0.5) Color.BLACK else Color.WHITE

    @JvmStatic
    fun createColorStateList(baseColor: Int): ColorStateList {
        val hsv = FloatArray(3)
        Color.colorToHSV(baseColor, hsv)
        // Lowers the HSV value by 20%, so a value of 1.0 becomes 0.8.
        hsv[2] *= 0.8f
        val darkenColor = Color.HSVToColor(hsv)
        val colors = intArrayOf(
            darkenColor,
            darkenColor,
            Color.argb(127, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)),
            baseColor
        )
        // ColorStateList takes the first spec that matches. The empty spec matches every state, so
        // it must stay last, and pressed and focused are checked before disabled.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf()
        )
        return ColorStateList(states, colors)
    }

    private fun formatWith(format: DateFormat, value: Date?): String? {
        return value?.let { synchronized(format) { format.format(it) } }
    }

    fun parseWith(format: DateFormat?, value: String?): Date? {
        if (format == null || value == null) {
            return null
        }
        return try {
            // DateFormat.parse needs only a leading match, so trailing text after a valid date is
            // ignored. Unparseable text gives null.
            synchronized(format) { format.parse(value) }
        } catch (_: ParseException) {
            null
        }
    }
}
