/*
 * Resolves text, flags and HTML templates for the booking screens from a chain of JSON config
 * objects, falling back to a parent object and then to Android string resources. Locale-aware
 * lookups go through resolveValue, which asks findInLocale to walk the parent chain and caches the
 * mapped result per locale. Locale-independent lookups go through getCachedValue and lookupJson,
 * which share a single cache. A ValueMapper turns each raw value into the type a getter returns.
 * The companion holds a process-wide instance, which loadFromResources replaces with a two-level
 * chain: the config resource over the default strings resource.
 */
package app.booking

import android.content.res.Resources
import com.talratia.NCIApp
import com.talratia.R
import java.io.IOException
import java.util.Locale
import util.ColorPalette
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance reads only its own json and defers misses to parent, so a chain answers with the
 * nearest object that defines a key.
 */
class LocalizedStrings(private val json: JSONObject, private val parent: LocalizedStrings?) {
    /**
     * Locale-independent results from getCachedValue, keyed by config key; a missing key is stored
     * as JsonValues.NONE so it is not searched again.
     */
    private val objectCache = HashMap<String, Any?>()
    /**
     * One map per locale, keyed by Locale.toString() such as "en_US", so a change of default
     * locale never reuses another language's text.
     */
    private val localeCache = HashMap<String, MutableMap<String, Any?>>()
    @JvmField val branding: BrandingConfig?

    init {
        // Branding is chained the same way as the strings, taking the parent's branding as its
        // fallback.
        branding = BrandingConfig(json, parent?.branding)
    }

    /**
     * Read through the locale-independent cache; a missing key yields an empty string rather than
     * null.
     */
    val category: String
        get() = getCachedValue("category", false, stringMapper) as String? ?: ""
    val defaultQuery: String?
        get() = getStringValue("defaultQuery")
    val nciTitle: String?
        get() = getStringValue("ncititle")
    val cancelAppointmentTitle: String?
        get() = getStringValue("ncicanceltitle")
    val locationType: String?
        get() = getStringValue("locationType")
    val personalInfoLabel: String?
        get() = getStringValue("personalInfoLabel")

    /**
     * Reads "serviceFilters" for the given locale, or for the default locale when null; no mapper
     * is passed, so only an array value comes back. A missing key gives an empty list, and if
     * reading any element throws, an empty list is returned rather than a partial one.
     */
    fun getServiceFilters(locale: Locale?): List<String> {
        val array = resolveValue("serviceFilters", null, locale) as JSONArray?
        val filters = mutableListOf<String>()

        if (array != null) {
            try {
                for (i in 0 until array.length()) {
                    filters.add(array.getString(i))
                }
            } catch (e: Exception) {
                return mutableListOf()
            }
        }

        return filters
    }
    val serviceSelectLabel: String?
        get() = getStringValue("serviceSelectLabel")
    val appointmentSelectLabel: String?
        get() = getStringValue("appointmentSelectLabel")
    val employeeSelectLabel: String?
        get() = getStringValue("employeeSelectLabel")
    val cancelTemplate: HtmlTemplate?
        get() = getTemplateValue("cancelTemplate")
    val checkedInTemplate: HtmlTemplate?
        get() = getTemplateValue("checkedInTemplate")
    val cancelledTemplate: HtmlTemplate?
        get() = getTemplateValue("cancelledTemplate")
    /**
     * Each appointment-specific template falls back to the general template of the same kind when
     * its own key is missing.
     */
    val cancelAppointmentTemplate: HtmlTemplate?
        get() = getTemplateValue("cancelApptTemplate") ?: cancelTemplate
    val checkedInAppointmentTemplate: HtmlTemplate?
        get() = getTemplateValue("checkedInApptTemplate") ?: checkedInTemplate
    val cancelledAppointmentTemplate: HtmlTemplate?
        get() = getTemplateValue("cancelledApptTemplate") ?: cancelledTemplate
    val checkin: String?
        get() = getStringValue("checkin")
    val checkinFinish: String?
        get() = getStringValue("checkinfinish")
    val checkinContinue: String?
        get() = getStringValue("checkincontinue")
    /**
     * The resource default is already formatted with minutes, while a configured text carries a
     * "<min>" placeholder; "Ready in <min> min" with 5 gives "Ready in 5 min".
     */
    fun getAvailableRightNowMessage(minutes: Int): String {
        val defaultValue = NCIApp.getInstance().resources.getString(
                R.string.availablerightnowminutesfmt, minutes
        )
        return getStringOrDefault("availablerightnowmsg", defaultValue).replace(
            "<min>", minutes.toString()
        )
    }
    /**
     * The resource default here takes no format argument, so minutes can only appear through a
     * "<min>" placeholder in whichever text is chosen.
     */
    fun getAvailableSoonMessage(minutes: Int): String? {
        val defaultValue = NCIApp.getInstance().resources.getString(
                R.string.availablesoonminutes)
        return getStringOrDefault("availablesoonmsg", defaultValue)
            .replace("<min>", minutes.toString())
    }
    fun getClosingRightNowMessage(minutes: Int): String? {
        val defaultValue = NCIApp.getInstance().resources.getString(
                R.string.closingrightnowminutes, minutes
        )
        return getStringOrDefault("closingrightnowmsg", defaultValue)
            .replace("<min>", minutes.toString())
    }
    fun getClosingSoonMessage(minutes: Int): String? {
        val defaultValue = NCIApp.getInstance().resources.getString(
                R.string.closingsoonminutes
        )
        return getStringOrDefault("closingsoonmsg", defaultValue)
            .replace("<min>", minutes.toString())
    }
    val closingSoonText: String?
        get() = getStringValue("closingSoonText")
    val waitExceedsClosingText: String?
        get() = getStringValue("waitExceedsClosingText")

    /**
     * A missing key, or any text other than "true", gives false; a JSON true is stringified to
     * "true" in getCachedValue before booleanMapper compares it.
     */
    val isPhi: Boolean
        get() = getFlag("phi", false)

    /**
     * Each message prefers the configured text and otherwise uses the app's string resource; the
     * resource is read on every access, even when the config value wins.
     */
    val byAppointmentMessage: String
        get() = getStringOrDefault("byapptmsg",
            this.getResourceString(R.string.byapptmsg))
    val byAppointmentWalkInMessage: String
        get() = getStringOrDefault("byapptwalkinmsg",
            this.getResourceString(R.string.byapptwalkinmsg))
    val closedMessage: String
        get() = getStringOrDefault("closedmsg",
            this.getResourceString(R.string.closedmsg))
    val comingSoonMessage: String
        get() = getStringOrDefault("comingsoonmsg",
            this.getResourceString(R.string.comingsoonmsg))
    val businessHoursMessage: String
        get() = getStringOrDefault("businesshoursmsg",
            this.getResourceString(R.string.businesshoursmsg))
    val lunchBreakMessage: String
        get() = getStringOrDefault("lunchbreakmsg",
            this.getResourceString(R.string.lunchbreakmsg))
    val partnerMessage: String
        get() = getStringOrDefault("partnermsg",
            this.getResourceString(R.string.partnermsg))
    val notAvailableMessage: String
        get() = getStringOrDefault("notavailablemsg",
            this.getResourceString(R.string.notavailablemsg))
    val viewDetailsMessage: String
        get() = getStringOrDefault("viewdetailsmsg",
            this.getResourceString(R.string.viewdetailsmsg))
    val waitListFullMessage: String
        get() = getStringOrDefault("waitlistfullmsg",
            this.getResourceString(R.string.waitlistfullmsg))
    val checkinDisabledMessage: String
        get() = getStringOrDefault("checkindisabledmsg",
            this.getResourceString(R.string.checkindisabledmsg))

    private fun getStringValue(key: String): String? = getValue(key, stringMapper) as String?
    private fun getStringOrDefault(key: String, defaultValue: String): String {
        val value = getValue(key, stringMapper) as String?

        return value ?: defaultValue
    }
    private fun getTemplateValue(key: String): HtmlTemplate? = getValue(key, templateMapper) as HtmlTemplate?
    private fun getValue(key: String, mapper: ValueMapper): Any? {
        return resolveValue(key, mapper, null)
    }
    // Looks the key up for the locale (falling back to the parent) and caches the mapped result per locale.
    private fun resolveValue(key: String, mapper: ValueMapper?, locale: Locale?): Any? {
        val realLocale = locale ?: Locale.getDefault()
        val cacheForLocale = getLocaleCache(realLocale)
        var value = cacheForLocale[key]

        // Only non-null cached entries are reused; a cached NONE or a mapped null is looked up
        // again on the next call.
        if (value == null || value === JsonValues.NONE) {
            val localized = findInLocale(realLocale, key)

            // Arrays bypass the mapper and are cached as they are; this is how getServiceFilters,
            // which passes no mapper, gets its list.
            value = localized as? JSONArray

            value = if (value != null) {
                value
            } else if (localized === JsonValues.NONE) {
                JsonValues.NONE
            } else if (mapper != null) {
                mapper.apply(localized as? String ?: "")
            } else {
                null
            }

            cacheForLocale[key] = value
        }

        // NONE never leaves this method; callers see null for a missing key.
        return if (value === JsonValues.NONE) {
            null
        } else {
            value
        }
    }
    private fun getResourceString(resId: Int): String = NCIApp.getInstance().resources.getString(resId)
    private fun getCachedValue(key: String, useOverride: Boolean, mapper: ValueMapper): Any? {
        var value = objectCache[key]

        // Unlike resolveValue, this cache ignores locale, so the first value found serves every
        // later locale.
        if (value == null) {
            // Every caller in this class passes false, so lookupJson is the path taken.
            var service = if (useOverride) {
                lookupOverride(key, false)
            } else {
                lookupJson(key)
            }

            if (service === JsonValues.NONE) {
                value = JsonValues.NONE
            } else {
                // A JSON boolean or number stored under this key is mapped from its text.
                value = mapper.apply(service.toString())

            }

            objectCache[key] = value
        }

        return if (value === JsonValues.NONE) {
            null
        } else {
            value
        }
    }

    private fun getLocaleCache(locale: Locale): MutableMap<String, Any?> {
        var cacheForLocale = localeCache[locale.toString()]

        if (cacheForLocale == null) {
            cacheForLocale = HashMap()
            localeCache[locale.toString()] = cacheForLocale
        }

        return cacheForLocale
    }

    /**
     * Recurses up the parent chain until a level yields something other than NONE; the result is
     * NONE only if no level has the key for this locale.
     */
    private fun findInLocale(locale: Locale, key: String): Any {
        var value = JsonValues.getLocalizedValue(locale, json, key)

        if (value === JsonValues.NONE && parent != null) {
            value = parent.findInLocale(locale, key)
        }

        return value
    }

    // Parent overrides win; "branding" entries are only consulted when overrideOnly is false.
    private fun lookupOverride(key: String, overrideOnly: Boolean): Any {
        // A parent is asked only for its own "override" block and its ancestors', never for its
        // "branding" block.
        if (parent != null) {
            val value = parent.lookupOverride(key, true)

            if (value !== JsonValues.NONE) {
                return value
            }
        }

        var override = json.optJSONObject("override")

        if (override != null && override.has(key)) {
            val value = override.optString(key)

            return value ?: JsonValues.NONE
        }

        if (!overrideOnly) {
            override = json.optJSONObject("branding")

            if (override != null && override.has(key)) {
                val value = override.optString(key)

                return value ?: JsonValues.NONE
            }
        }

        return JsonValues.NONE
    }

    private fun lookupJson(key: String): Any {
        // org.json returns null only for an absent key; an explicit JSON null comes back as
        // JSONObject.NULL and stops the walk up the chain.
        var value = json.opt(key)

        if (value == null && parent != null) {
            value = parent.lookupJson(key)
        }

        if (value == null) {
            value = JsonValues.NONE
        }

        return value
    }

    private fun getFlag(key: String, useOverride: Boolean): Boolean {
        val value = getCachedValue(key, useOverride, booleanMapper) as Boolean?

        return value ?: false
    }

    /**
     * Delegates to the branding's text-case rule; without branding the text is returned unchanged.
     */
    fun applyOverride(value: String): String {
        return branding?.applyTextCase(value) ?: value
    }

    /**
     * Maps a filter shown in the current language to the English filter at the same index. On an
     * English device the input is returned as is, with null becoming "". If nothing matches, index
     * 0 is used. For example, with ["Corte","Color"] and ["Cut","Colour"], "Color" gives "Colour"
     * and an unmatched filter gives "Cut". An English list too short for the index gives "".
     */
    fun toEnglishServiceFilter(serviceFilter: String?): String {
        if (Locale.getDefault().language == Locale.ENGLISH.language) {
            return serviceFilter ?: ""
        }

        var foundIndex = 0

        for ((count, localeServiceFilter) in getServiceFilters(null).withIndex()) {
            if (localeServiceFilter == serviceFilter) {
                foundIndex = count
                break
            }
        }

        val englishServiceFilters = getServiceFilters(Locale.ENGLISH)

        return if (englishServiceFilters.size > foundIndex) {
            englishServiceFilters[foundIndex]
        } else {
            ""
        }
    }

    /** Turns a raw config string into the value a getter returns (string, flag, template, colour). */
    fun interface ValueMapper {
        fun apply(rawValue: String?): Any?
    }

    companion object {
        /**
         * Starts as an empty config with no parent, so getters return resource defaults until
         * loadFromResources runs.
         */
        private var instance: LocalizedStrings = LocalizedStrings(JSONObject(), null)
        private val stringMapper = ValueMapper { rawValue -> rawValue }
        private val booleanMapper = ValueMapper { rawValue -> rawValue == "true" }
        private val templateMapper = ValueMapper { rawValue -> HtmlTemplate.factory.parse(rawValue) }
        private val integerMapper = ValueMapper { rawValue -> ColorPalette.parseColor(rawValue) }

        var strings: LocalizedStrings
            @JvmStatic
            get() = instance
            @JvmStatic
            set(value) {
                instance = value
            }

        /**
         * Builds the chain with config as the child of strings_original, so config keys win and
         * the defaults fill the gaps. A null resources gives two empty objects. Read and parse
         * failures are rethrown as Error rather than returned.
         */
        fun loadFromResources(resources: Resources?) {
            try {
                val strings_json = if (resources == null) "{}" else ColorPalette.readRawResource(
                        resources, R.raw.strings_original)
                val defaultBranding = LocalizedStrings(JSONObject(strings_json), null)
                val json = if (resources == null) "{}" else ColorPalette
                        .readRawResource(resources, R.raw.config)

                strings = LocalizedStrings(JSONObject(json), defaultBranding)
            } catch (e: IOException) {
                throw Error("Unable to read required data file", e)
            } catch (e: JSONException) {
                throw Error("Unable to parse required data file", e)
            }
        }
    }
}
