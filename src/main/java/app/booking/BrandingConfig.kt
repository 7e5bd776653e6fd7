/*
 * Builds a layered branding configuration from a JSON object that has "branding" and "override"
 * sections, and each level can inherit from a parent BrandingConfig. The constructor first gathers
 * the override key set. It then wraps that set in a predicate, a JSON lookup and typed resolvers
 * from the companion, and resolves every colour, the multi-select flag and the text case once,
 * falling back to the parent's values. A key named in any ancestor's override section keeps the
 * parent's value whenever the parent has one. The resolved check-in colour later fills the cached
 * map pin icon.
 */
package app.booking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import util.ColorPalette
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import org.json.JSONObject
import java.util.Locale
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * parent is read only during construction. With a null parent every fallback is null, false or
 * NORMAL.
 */
class BrandingConfig(brandingJson: JSONObject, parent: BrandingConfig?) {
    @JvmField val checkedInColor: Int?
    @JvmField val checkInColor: Int?
    @JvmField val partnerColor: Int?
    @JvmField val comingSoonColor: Int?
    @JvmField val disabledColor: Int?
    @JvmField val closedColor: Int?
    @JvmField val notAvailableColor: Int?
    private val primaryColor: Int?
    @JvmField val byApptColor: Int?
    @JvmField val byApptWalkInColor: Int?
    @JvmField val closingSoonColor: Int?
    @JvmField val lunchBreakColor: Int?
    @JvmField val viewDetailsColor: Int?
    @JvmField val waitListFullColor: Int?
    @JvmField val walkInOnlyColor: Int?
    @JvmField val defaultColor: Int?
    private val serviceMultiSelect: Boolean

    private val textCase: TextCase
    /**
     * Must stay declared above the init block, because properties and init blocks run in source
     * order and init reads this set.
     */
    private val overrideKeys: Set<String> = collectOverrideKeys(brandingJson, parent)
    /**
     * Set on the first getIconDescriptor call and never cleared afterwards.
     */
    private var cachedIcon: BitmapDescriptor? = null

    init {
        val isOverride = createOverridePredicate(overrideKeys)
        val rawLookup = createRawLookup(isOverride, brandingJson)
        // For an override key this reads from the "override" section, and for any other key from
        // "branding". A missing section gives null and a missing key gives an empty string, and
        // the colour and boolean resolvers treat both as unset.
        val lookup = createLookup(isOverride, brandingJson)
        // Resolvers over the top-level lookup are built but not used.
        val rawBooleans = createBooleanResolver(isOverride, rawLookup)
        val rawTemplates = createTemplateResolver(isOverride, rawLookup)
        val rawStrings = createStringResolver(isOverride, rawLookup)
        val booleans = createBooleanResolver(isOverride, lookup)
        val colors = newColorResolver(isOverride, lookup)

        // Each colour comes from this level's JSON when it is set, and otherwise from the fallback
        // passed here, which is the parent's value. For an override key, a non-null parent value
        // wins without the JSON being read.
        checkedInColor = colors.resolve("checkedin", parent?.checkedInColor)
        val resolvedCheckIn = colors.resolve("checkin", parent?.checkInColor)
        checkInColor = resolvedCheckIn
        // The partner fallback is derived only when a parent exists. For example, a check-in
        // colour of #3366CC darkens to #1F3D7A (51→31, 102→61, 204→122).
        partnerColor = colors.resolve(
            "partner",
            if (parent != null && resolvedCheckIn != null) darken(resolvedCheckIn) else null
        )
        // This colour and the status colours below, apart from closed, notavailable and primary,
        // fall back to the parent's notavailable colour rather than to the parent's colour of the
        // same name.
        comingSoonColor = colors.resolve("comingsoon", parent?.notAvailableColor)
        disabledColor = colors.resolve("disabled", parent?.notAvailableColor)
        closedColor = colors.resolve("closed", parent?.closedColor)
        notAvailableColor = colors.resolve("notavailable", parent?.notAvailableColor)
        primaryColor = colors.resolve("primary", parent?.primaryColor)
        byApptColor = colors.resolve("byappt", parent?.notAvailableColor)
        byApptWalkInColor = colors.resolve("byapptwalkin", parent?.notAvailableColor)
        closingSoonColor = colors.resolve("closingsoon", parent?.notAvailableColor)
        lunchBreakColor = colors.resolve("lunchbreak", parent?.notAvailableColor)
        viewDetailsColor = colors.resolve("viewdetails", parent?.notAvailableColor)
        waitListFullColor = colors.resolve("waitlistfull", parent?.notAvailableColor)
        walkInOnlyColor = colors.resolve("walkinonly", parent?.notAvailableColor)
        // Not read from JSON. It is primary if that resolved at any level, else check-in, so it is
        // null only when both are null.
        defaultColor = primaryColor ?: resolvedCheckIn
        // Falls back to false when there is no parent.
        serviceMultiSelect = booleans.resolve("servicemultiselect", parent?.serviceMultiSelect ?: false)
        // Unlike the colours, a non-overridden textoption does not inherit from the parent. A
        // missing or unrecognised value gives NORMAL even when the parent is LOWERCASE.
        textCase = resolveTextCase(isOverride, lookup, parent)
    }

    fun isServiceMultiSelect(): Boolean = serviceMultiSelect

    // Draws a map pin filled with the check-in colour and a shaded circle in its head.
    private fun renderIcon(density: Float): Bitmap {
        // The pin is 30 by 42.24 density units. At density 2 the bitmap is 60×84 and the scale is
        // 4, so the 15-unit-wide path fills the full width.
        val width = (30 * density).roundToInt()
        val bitmap = Bitmap.createBitmap(width, (42.239998f * density).roundToInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val scale = width / 15.0f
        canvas.scale(scale, scale)
        val path = Path().apply {
            moveTo(7.5f, 21.12f)
            cubicTo(7.3038f, 21.12f, 7.1178f, 21.02208f, 7.0f, 20.85568f)
            lineTo(1.6122f, 12.82944f)
            lineTo(1.4154f, 12.5376f)
            cubicTo(0.4896f, 11.1808f, 0.0f, 9.584f, 0.0f, 7.92f)
            cubicTo(0.0f, 3.55264f, 3.3642f, 0.0f, 7.5f, 0.0f)
            cubicTo(11.6358f, 0.0f, 15.0f, 3.55264f, 15.0f, 7.92f)
            cubicTo(15.0f, 9.584f, 14.5104f, 11.1808f, 13.5828f, 12.54016f)
            lineTo(13.3206f, 12.92416f)
            lineTo(8.0f, 20.85568f)
            cubicTo(7.8822f, 21.02208f, 7.6962f, 21.12f, 7.5f, 21.12f)
            close()
        }
        // Falls back to Color.BLUE when no level set a check-in colour.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = checkInColor ?: Color.BLUE }
        canvas.drawPath(path, paint)
        // The same paint is reused, so this shader replaces the fill colour for the circle. The
        // gradient runs from y 3.12 to 12.12, the circle's top and bottom edges (7.62 ± 4.5). If
        // parseColor yields null, the circle is drawn in the pin colour.
        paint.shader = ColorPalette.parseColor("#d5d5d5")?.let {
            LinearGradient(0f, 3.12f, 0f, 12.12f, Color.WHITE, it, Shader.TileMode.CLAMP)
        }
        canvas.drawCircle(7.5f, 7.62f, 4.5f, paint)
        return bitmap
    }

    fun darken(color: Int): Int {
        // Keeps alpha and scales each RGB channel by 0.6 through darkenColor.
        return darkenColor(color, 0.6f)
    }

    /**
     * The bitmap is built at the density of the first call. Later calls return that same
     * descriptor whatever density they pass.
     */
    fun getIconDescriptor(density: Float): BitmapDescriptor {
        if (cachedIcon == null) {
            cachedIcon = BitmapDescriptorFactory.fromBitmap(renderIcon(density))
        }

        return cachedIcon ?: BitmapDescriptorFactory.fromBitmap(renderIcon(density))
    }

    fun getTextCase(): TextCase = textCase

    fun applyTextCase(label: String?): String? {
        var result = label
        if (label != null && getTextCase() == TextCase.LOWERCASE) {
            // Locale.US keeps lowercasing independent of the device locale, for example Turkish
            // dotted and dotless i. A null label comes back as null.
            result = label.lowercase(Locale.US)
        }

        return result
    }

    enum class TextCase {
        NORMAL,
        LOWERCASE
    }

    fun interface OverridePredicate {
        fun apply(key: String?): Boolean
    }

    fun interface ValueLookup {
        fun apply(key: String?): String?
    }

    /**
     * Takes a key and the value to use when nothing applies. In this class the fallback carries
     * the parent's value.
     */
    fun interface ValueResolver<T> {
        fun resolve(key: String?, fallback: T): T
    }

    private class ColorOverrideResolver(
        private val isOverride: OverridePredicate,
        private val raw: ValueLookup
    ) : ValueResolver<Int?> {
        /**
         * A non-empty JSON value is parsed and its result returned as is, even when parsing gives
         * null. Only a null or empty value falls back.
         */
        override fun resolve(key: String?, fallback: Int?): Int? {
            if (isOverride.apply(key) && fallback != null) {
                return fallback
            }

            val value = raw.apply(key)
            return if (!value.isNullOrEmpty()) ColorPalette.parseColor(value) else fallback
        }
    }

    private class TemplateOverrideResolver(
        private val isOverride: OverridePredicate,
        private val raw: ValueLookup
    ) : ValueResolver<HtmlTemplate?> {
        /**
         * Checks in the same order as ColorOverrideResolver, but parses the text with
         * HtmlTemplate.factory.
         */
        override fun resolve(key: String?, fallback: HtmlTemplate?): HtmlTemplate? {
            if (isOverride.apply(key) && fallback != null) {
                return fallback
            }

            val value = raw.apply(key)
            return if (!value.isNullOrEmpty()) HtmlTemplate.factory.parse(value) else fallback
        }
    }

    companion object BrandingConfigFactory {
        /**
         * org.json's optString turns non-string values into their text and gives an empty string
         * for a missing key. Only a null json gives null here.
         */
        private fun optString(json: JSONObject?, key: String?): String? = json?.optString(key)

        // Overridden keys are read from the "override" section, all others from "branding".
        private fun optRootString(isOverride: OverridePredicate, root: JSONObject, key: String?): String? {
            val section = root.optJSONObject(if (isOverride.apply(key)) "override" else "branding")
            return section?.optString(key)
        }

        private fun resolveBoolean(
            isOverride: OverridePredicate,
            raw: ValueLookup,
            key: String?,
            fallback: Boolean
        ): Boolean {
            // Unlike the colour resolver, an override key returns the fallback even when it is
            // false, so the override section's own boolean is never read.
            if (isOverride.apply(key)) {
                return fallback
            }

            val value = raw.apply(key)
            // A JSON true reaches this point as "true" through optString. Values such as "TRUE",
            // "1" or "yes" give false.
            return if (!value.isNullOrEmpty()) value == "true" else fallback
        }

        private fun resolveString(
            isOverride: OverridePredicate,
            raw: ValueLookup,
            key: String?,
            fallback: String?
        ): String? {
            if (isOverride.apply(key) && fallback != null) {
                return fallback
            }

            return raw.apply(key) ?: fallback
        }

        private fun resolveTextCase(isOverride: OverridePredicate, raw: ValueLookup, parent: BrandingConfig?): TextCase {
            if (isOverride.apply("textoption")) {
                return parent?.getTextCase() ?: TextCase.NORMAL
            }

            val lowercase = TextCase.LOWERCASE
            // Comparing against the enum's name while ignoring case accepts "lowercase",
            // "LOWERCASE" and similar. A null raw value never matches.
            return if (lowercase.toString().equals(raw.apply("textoption"), ignoreCase = true)) lowercase else TextCase.NORMAL
        }

        private fun isOverridden(overrideKeys: Set<String>, key: String?): Boolean {
            return overrideKeys.contains(key)
        }

        // Keys of the "override" section, merged with the ones inherited from the parent configuration.
        fun collectOverrideKeys(json: JSONObject, config: BrandingConfig?): Set<String> {
            val override = json.optJSONObject("override")
            val keys: HashSet<String>
            if (config == null) {
                if (override == null) {
                    return emptySet()
                }
                // With no parent, the set holds only this level's override keys, sized to their
                // count.
                keys = HashSet(override.length())
            } else {
                if (override == null) {
                    // The parent's own set is returned and shared, not copied.
                    return config.overrideKeys
                }
                // Copied so that adding this level's keys leaves the parent's set unchanged.
                keys = HashSet(config.overrideKeys)
            }

            // A key already inherited from the parent stays in the set only once.
            val iterator = override.keys()
            while (iterator.hasNext()) {
                keys.add(iterator.next())
            }

            return keys
        }

        fun createBooleanResolver(isOverride: OverridePredicate, raw: ValueLookup): ValueResolver<Boolean> {
            return ValueResolver { key, fallback ->
                resolveBoolean(isOverride, raw, key, fallback)
            }
        }

        fun createTemplateResolver(isOverride: OverridePredicate, raw: ValueLookup): ValueResolver<HtmlTemplate?> {
            return TemplateOverrideResolver(isOverride, raw)
        }

        fun createLookup(isOverride: OverridePredicate, root: JSONObject): ValueLookup {
            return ValueLookup { key -> optRootString(isOverride, root, key) }
        }

        fun createOverridePredicate(overrideKeys: Set<String>): OverridePredicate {
            return OverridePredicate { key -> isOverridden(overrideKeys, key) }
        }

        fun createRawLookup(isOverride: OverridePredicate?, json: JSONObject?): ValueLookup {
            return ValueLookup { key -> optString(json, key) }
        }

        fun createStringResolver(isOverride: OverridePredicate, raw: ValueLookup): ValueResolver<String?> {
            return ValueResolver { key, fallback ->
                resolveString(isOverride, raw, key, fallback)
            }
        }

        /**
         * Each channel is multiplied and rounded, and the cap at 255 matters only for factors
         * above 1. For example, with 0.6 the colour 0xFF8040 becomes red 153, green 77 (76.8) and
         * blue 38 (38.4), with alpha unchanged.
         */
        fun darkenColor(color: Int, factor: Float): Int {
            return Color.argb(
                Color.alpha(color),
                min((Color.red(color) * factor).roundToInt(), 255),
                min((Color.green(color) * factor).roundToInt(), 255),
                min((Color.blue(color) * factor).roundToInt(), 255)
            )
        }

        private fun newColorResolver(isOverride: OverridePredicate, raw: ValueLookup): ValueResolver<Int?> {
            return ColorOverrideResolver(isOverride, raw)
        }
    }
}
