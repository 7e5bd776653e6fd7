/*
 * Draws and places store markers on a map fragment. For each store and the guest's queue entry,
 * buildMapInfo derives a StoreStatus, a title, a status line and a wait label into a MarkerInfo.
 * getOrCreateMarker then reuses the cached marker or renders a new bubble bitmap with
 * drawStoreIcon and adds it to the map. Negative waitMinutes values and the store's stateFlag act
 * as status codes, tested through matchesStatus in a fixed order in statusFor and statusText.
 * Markers are cached per store id, while offset markers also leave lines and overlays in lists
 * that clearOffsetLinks removes.
 */
package com.talratia.activities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import androidx.collection.LongSparseArray
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import app.booking.BrandingConfig
import app.booking.DayHours
import app.booking.JsonValues
import app.booking.MarkerInfo
import app.booking.MarkerWithInfo
import app.booking.QueueEntry
import app.booking.Store
import app.booking.LocalizedStrings
import util.ColorPalette
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.talratia.NCIApp
import com.talratia.R
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Map fragment that owns the marker cache and the offset decorations. It reaches the map through
 * getMapAsync or through a GoogleMap passed in by the caller.
 */
class StoreMapFragment : SupportMapFragment() {
    /**
     * Pixels per dp, copied from the resources in onCreate and zero until then. Both the bubble
     * bitmap size and the search icon descriptor are scaled by it.
     */
    private var density = 0.0f
    /**
     * Search-result marker that showSearchLocation replaces and removeSearchMarker clears.
     */
    private var searchMarker: Marker? = null
    /**
     * Store markers keyed by store id, each kept with the MarkerInfo it was drawn from, so
     * getOrCreateMarker can compare against it and reuse the marker.
     */
    private val markerCache = LongSparseArray<MarkerWithInfo>()

    /**
     * Offset markers are not moved at zooms below zoomLow, and above zoomHigh a small
     * zoom-dependent boost is added to the offset.
     */
    private var zoomHigh = 15.5
    private var zoomLow = 5.0

    /**
     * Connector lines and overlays added by createStoreMarker for offset markers. They are kept
     * only in these lists and not per store, so clearOffsetLinks is what removes them.
     */
    private var polylines = mutableListOf<Polyline>()
    private var overlays = mutableListOf<GroundOverlay?>()

    /**
     * Removes any previous search marker first, then builds the icon descriptor from the branding
     * returned for no store (getStoreInfo(null)). The descriptor is null when that branding is
     * null.
     */
    public fun showSearchLocation(searchLocation: LatLng) {
        removeSearchMarker()

        val storeInfo = checkInApp.getStoreInfo(null)
        val strings = storeInfo.branding
        val descriptor = strings?.getIconDescriptor(density)

        // The marker is added only once the map is ready, so searchMarker stays null until this
        // callback has run.
        getMapAsync { map ->
            searchMarker = map.addMarker(
                MarkerOptions()
                    .position(searchLocation)
                    .icon(descriptor)
            )
        }
    }

    /**
     * Renders one marker bubble into a new ARGB bitmap. It draws an outlined ring in the status
     * colour with a white gradient fill, a downward tab, a coloured band carrying the location
     * name, and status text whose layout depends on store.waitMinutes and info.appointmentBased.
     * The colour comes from pickIconColor, and a darker shade from BrandingConfig.darkenColor
     * feeds the gradients. All text goes through drawFittedText, which compresses text
     * horizontally to fit its box.
     */
    fun drawStoreIcon(
        store: Store,
        strings: BrandingConfig?,
        mapIconType: StoreStatus,
        info: MarkerInfo,
        c: Context
    ): Bitmap {
        // The bitmap is 107 wide and 122 tall in dp before the density scale. The canvas is scaled
        // so all drawing below is in dp.
        val w = getBubbleWidth() * getBubbleScale()
        val h = getBubbleHeight() * getBubbleScale()

        // w and h are truncated to whole dp before scaling, so at density 2.0 the bitmap is 214 by
        // 244 pixels. At density 0, before onCreate, both sizes would be zero.
        val mapIcon = Bitmap.createBitmap(
            (w.toInt() * density).roundToInt(),
            (h.toInt() * density).roundToInt(),
            Bitmap.Config.ARGB_8888
        )
        val graphics = Canvas(mapIcon)
        // Scaling the canvas once lets every coordinate below stay in dp.
        graphics.scale(density, density)

        val baseColor: Int = pickIconColor(store, strings, mapIconType)
        val shadowColor = BrandingConfig.darkenColor(baseColor, 0.79f)

        // For the 107 by 122 bubble, centerX is 53.5, tabHeight 6.1, centerY 54.9 and radius 42.5.
        // The ring therefore spans y 12.4 to 97.4 and leaves room for the tab below it.
        val centerX = w / 2.0f
        val tabHeight = h / 20.0f
        val centerY = h / 2.0f - tabHeight
        val radius = centerX - 3.0f - getBubbleInset()

        // Outline drawn with a shadow in the base colour
        val pen = Paint(Paint.ANTI_ALIAS_FLAG)
        pen.style = Paint.Style.STROKE
        pen.strokeWidth = 6.0f
        // The shadow layer in baseColor plus a SOLID blur gives the black stroke, drawn at alpha
        // 178, a coloured halo.
        pen.setShadowLayer(5.0f, 3.0f, 3.0f, baseColor)
        pen.color = ColorUtils.setAlphaComponent(Color.BLACK, 178)
        pen.maskFilter = BlurMaskFilter(5f, BlurMaskFilter.Blur.SOLID)
        // Angles are in radians measured clockwise from straight up, so x adds r * sin and y
        // subtracts r * cos.
        val r = radius.toDouble()
        // 25 degrees
        val angleStart = 0.43633232f.toDouble()
        val markerOutline = Path()
        markerOutline.moveTo(
            (r * sin(angleStart)).toFloat() + centerX,
            centerY - (cos(angleStart) * r).toFloat()
        )
        // 70 degrees
        val angleEnd = 1.2217305f.toDouble()
        markerOutline.lineTo(
            (sin(angleEnd) * r).toFloat() + centerX,
            centerY - (cos(angleEnd) * r).toFloat()
        )
        // addArc starts a new contour, so the arc is not joined to the preceding segment. Its
        // angles are in degrees from the 3 o'clock direction, running from 20 degrees above
        // horizontal to 50 below.
        markerOutline.addArc(
            RectF(
                centerX - radius,
                centerY - radius,
                centerX + radius,
                centerY + radius
            ), -20.0f, 70.0f
        )
        // 40 and 140 degrees
        markerOutline.moveTo(
            sin(0.6981317f) * radius + centerX + 3.0f,
            centerY - cos(2.443461f) * radius
        )
        // The last segment ends 11 dp above the bottom, at y 111 for h 122, just above the tab tip
        // drawn later at 115.25.
        markerOutline.lineTo(
            centerX - 3.0f,
            h - 3.0f - 3.0f - 5.0f
        )
        // This is drawn first, so the ring, fill and tab painted afterwards cover it wherever they
        // overlap.
        graphics.drawPath(markerOutline, pen)

        // Background bold circle
        val circlePen = Paint(Paint.ANTI_ALIAS_FLAG)
        circlePen.style = Paint.Style.STROKE
        circlePen.strokeWidth = 6.0f
        // The gradient runs from baseColor at the top to shadowColor at h - tabHeight, which is
        // 115.9 dp for the default size. CLAMP holds the end colours beyond that range.
        val shader: Shader = LinearGradient(
            centerX, 0f, centerX, h - tabHeight, baseColor,
            shadowColor, Shader.TileMode.CLAMP
        )
        circlePen.shader = shader
        graphics.drawCircle(centerX, centerY, radius, circlePen)

        // Inner white bold circle
        circlePen.style = Paint.Style.FILL
        circlePen.strokeWidth = 6.0f
        val shader2 = LinearGradient(
            centerX, 0f, centerX, h - tabHeight, Color.parseColor("#ffffff"),
            Color.parseColor("#bbbbbb"), Shader.TileMode.CLAMP
        )
        circlePen.shader = shader2
        graphics.drawCircle(
            centerX,
            centerY,
            radius - 3.0f,
            circlePen
        )

        // Inner triangular tab
        val cx = centerX.toDouble()
        val angle140 = (140 * 0.017453292f).toDouble()
        val dx = sin(angle140) * r
        val y0 = (centerY - cos(angle140) * r).toFloat()
        val x2 = (cx + r * sin((40 * 0.017453292f).toDouble())).toFloat()
        val shading = Path()
        shading.moveTo((cx - dx).toFloat(), y0)
        shading.lineTo(centerX, (h - 6.0f / 2.0 - 3.75f).toFloat())
        shading.lineTo(x2, y0)
        shading.close()

        val tabPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        tabPaint.style = Paint.Style.FILL_AND_STROKE
        tabPaint.color = shadowColor
        tabPaint.strokeJoin = Paint.Join.ROUND
        // FILL_AND_STROKE with a round-joined 9 dp stroke grows the triangle by 4.5 dp on each
        // side and rounds its corners.
        tabPaint.strokeWidth = 6.0f + 3
        graphics.drawPath(shading, tabPaint)

        // Inner band
        val bandPen: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        bandPen.style = Paint.Style.STROKE
        bandPen.color = Color.parseColor("#dddddd")
        bandPen.strokeWidth = 1.0f

        val bandPen2: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        bandPen2.style = Paint.Style.FILL
        // For h 122, the band spans y 76.86 to 100.28 and x 4.5 to 102.5.
        val bandTop = 0.63f * h

        val bandBottom = 0.21f * h - 2.2f + bandTop
        // The gradient ends are inset by half the 1 dp border stroke, and MIRROR reflects the
        // colours beyond those ends.
        bandPen2.shader = LinearGradient(
            centerX, bandTop + (bandPen.strokeWidth / 2f), centerX, bandBottom - (bandPen.strokeWidth / 2f),
            baseColor, shadowColor, Shader.TileMode.MIRROR
        )

        val bounds = RectF(
            4.5f,
            bandTop,
            w - 4.0f - 0.5f,
            bandBottom
        )
        // Inside this full-alpha layer, the clip keeps the band fill and its border within the
        // band rectangle, so the outer half of the border stroke is cut off. restoreToCount in
        // finally pops the layer and the clip even if a draw throws.
        val antiAliasedLayer = graphics.saveLayerAlpha(
            bounds,
            255,
            Canvas.ALL_SAVE_FLAG
        )
        try {
            graphics.clipRect(bounds)
            graphics.drawRoundRect(bounds, 2f, 2f, bandPen2)
            graphics.drawRoundRect(bounds, 2f, 2f, bandPen)
        } finally {
            graphics.restoreToCount(antiAliasedLayer)
        }

        // Status label
        val txtColor: Int = Color.parseColor("#494949")
        // barTop is the bubble height (122), and all text rows are fractions of it.
        val barTop: Float = getBubbleScale() * getBubbleHeight()

        // A wait of -1 or more means a wait time can be shown. Lower values are status codes and
        // get the wrapped top text instead.
        val showWaitTime = store.waitMinutes >= -1
        // Exactly one of three layouts is drawn: wait time for a non-appointment store,
        // appointment time for an appointment store, or the wrapped info.topText when the wait is
        // a status code below -1. Note that appointmentBased comes from info and not from store.
        val showAppointment = showWaitTime && info.appointmentBased
        val showStatus = if (showAppointment) false else showWaitTime

        val txtPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        txtPaint.color = txtColor
        txtPaint.textAlign = Paint.Align.CENTER

        val typefaceStatus = ResourcesCompat.getFont(c, R.font.helvetica_neuemedium)
        val typefaceWaitTime = ResourcesCompat.getFont(c, R.font.helvetica_bold_italic)

        if (showStatus) {
            if (mapIconType == StoreStatus.CHECKED_IN) {
                val title: String = resources.getString(R.string.join_wait_list)
                    .uppercase(Locale.getDefault())
                val titleY = 0.22f * barTop

                txtPaint.textSize = 10.0f
                txtPaint.typeface = typefaceStatus
                // With CENTER alignment, drawFittedText centres the text on bounds.left and uses
                // bounds.top as the baseline. The box width, here centerX / 2 - 2 = 24.75 dp, only
                // caps the text width.
                drawFittedText(
                    graphics,
                    title,
                    RectF(
                        centerX,
                        titleY,
                        centerX + centerX / 2.0f - 2.0f,
                        titleY
                    ),
                    txtPaint
                )
            }
            val checkTitle: String = resources.getString(R.string.check_in)
                .uppercase(Locale.getDefault())
            // When checked in, the check-in line moves from 27% to 29% of the height, below the
            // join-wait-list line drawn at 22%. Its box width is centerX - 2 = 51.5 dp.
            val checkTitleY = (if (mapIconType == StoreStatus.CHECKED_IN) 0.29f else 0.27f) * barTop
            txtPaint.textSize = 10.0f
            txtPaint.typeface = typefaceStatus
            val fullWidth = centerX + centerX
            drawFittedText(
                graphics,
                checkTitle,
                RectF(
                    centerX,
                    checkTitleY,
                    fullWidth - 2.0f,
                    checkTitleY
                ),
                txtPaint
            )

            val waitTime = info.timeText

            // Wait time
            val waitTimeY = 0.49f * barTop
            // The wait digits use 30 dp bold italic in a box of centerX + 1.5 = 55 dp, so longer
            // texts get compressed.
            txtPaint.textSize = 30.0f
            txtPaint.typeface = typefaceWaitTime
            drawFittedText(
                graphics,
                waitTime,
                RectF(
                    centerX - 1.5f,
                    waitTimeY,
                    fullWidth,
                    waitTimeY
                ),
                txtPaint
            )

            val minutesBottomLabel: String = resources.getString(R.string.minutes)
                .uppercase(Locale.getDefault())
            val minutesY = 0.6f * barTop
            txtPaint.textSize = 10.0f
            txtPaint.typeface = typefaceStatus
            val minutesBounds = RectF(
                centerX,
                minutesY,
                fullWidth,
                minutesY
            )
            // The minutes label is skipped at a wait of -1, where the wait time has no number.
            if (store.waitMinutes >= 0) {
                drawFittedText(graphics, minutesBottomLabel, minutesBounds, txtPaint)
            }
        } else if (showAppointment) {
            if (mapIconType == StoreStatus.CHECKED_IN) {
                val checkTitle = resources.getString(R.string.join_wait_list)
                    .uppercase(Locale.getDefault())
                val checkTitleY = 0.26f * barTop

                txtPaint.textSize = 10.0f
                txtPaint.typeface = typefaceStatus
                drawFittedText(
                    graphics,
                    checkTitle,
                    RectF(
                        centerX,
                        checkTitleY,
                        centerX + centerX - 2.0f,
                        checkTitleY
                    ),
                    txtPaint
                )
            }

            val waitTitle =
                if (mapIconType == StoreStatus.CHECKED_IN) resources.getString(R.string.your_wait_time)
                    .uppercase(Locale.getDefault()) else
                    resources.getString(R.string.current_wait_time)
                        .uppercase(Locale.getDefault())
            // When checked in, the title drops from 32% to 34% of the height, below the
            // join-wait-list line at 26%. Its box is centerX + 8 = 61.5 dp wide.
            val waitTitleY = (if (mapIconType == StoreStatus.CHECKED_IN) 0.34f else 0.32f) * barTop

            txtPaint.typeface = typefaceStatus
            txtPaint.textSize = 10.0f
            val fullWidth = centerX + centerX
            drawFittedText(
                graphics, waitTitle,
                RectF(
                    centerX,
                    waitTitleY,
                    8.0f + fullWidth,
                    waitTitleY
                ),
                txtPaint
            )

            val waitTime = info.timeText

            // Wait time
            val waitTimeY = barTop * 0.50f
            txtPaint.typeface = typefaceWaitTime
            txtPaint.textSize = 17.0f
            // The appointment time is smaller, at 17 dp, but its box spans fullWidth * 1.5 -
            // centerX = 107 dp before any compression.
            drawFittedText(
                graphics,
                waitTime,
                RectF(
                    centerX,
                    waitTimeY,
                    fullWidth * 1.5f,
                    waitTimeY
                ),
                txtPaint
            )
        } else {
            // A null topText gives an empty message. Text containing newlines is split on them;
            // otherwise it wraps to at most 3 lines within 107 * 1.08 - 53.5 = 62.06 dp, each line
            // h / 8 = 15.25 dp tall.
            val message = info.topText?.uppercase(Locale.getDefault()) ?: ""
            val messageY = 0.33f * barTop

            txtPaint.typeface = typefaceStatus
            txtPaint.textSize = 11.0f

            drawWrappedText(
                graphics,
                message,
                RectF(
                    centerX,
                    messageY,
                    (centerX + centerX) * 1.08f,
                    h / 8.0f + messageY
                ),
                3,
                txtPaint
            )
        }

        // Location Name
        val nameY = barTop * 0.77f
        val paint3: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint3.color = Color.WHITE
        paint3.typeface = typefaceWaitTime
        paint3.textSize = 16.0f
        paint3.textAlign = Paint.Align.CENTER
        // Names of exactly 16 characters are kept whole. A longer name such as "North Hills Plaza
        // Mall" is cut to "North Hills Pla", then back to "North Hills". With no space in the
        // first 15 characters, all 15 are kept, and a trailing hyphen left by the cut is removed.
        var name = info.bottomText ?: ""

        if (name.length > 16) {
            // Cut the name back to the last word boundary within the first 15 characters
            var part1 = name.substring(0, 15)
            while (part1.isNotEmpty() && part1[part1.length - 1] != ' ') {
                part1 = part1.substring(0, part1.length - 1)
            }
            if (part1.isEmpty()) {
                part1 = name.substring(0, 15)
            }
            name = part1.trim { it <= ' ' }.let {
                if (it.endsWith("-")) {
                    it.substring(0, it.length - 1).trim { ch -> ch <= ' ' }
                } else {
                    it
                }
            }
        }

        // The white name is drawn over the band in a box of 1.35 * 107 - 53.5 = 90.95 dp before
        // compression.
        drawFittedText(
            graphics, name,
            RectF(
                centerX,
                nameY,
                (centerX + centerX) * 1.35f,
                nameY
            ),
            paint3
        )

        return mapIcon
    }

    /**
     * Maps a status to its branding colour. With no branding, or with the matching branding colour
     * missing, the result is Color.BLUE. Only CHECK_IN consults the store, preferring
     * mapIconCheckInColor when ColorPalette.parseColor yields a value. INVITED_IN shares the
     * checked-in colour and DISABLED_CLOSED shares the disabled colour.
     */
    private fun pickIconColor(
        store: Store?,
        strings: BrandingConfig?,
        type: StoreStatus,
    ): Int {
        return if (strings == null) Color.BLUE
        else when (type) {
            StoreStatus.CLOSING_SOON -> strings.closingSoonColor ?: Color.BLUE
            StoreStatus.CHECK_IN -> ColorPalette.parseColor(store?.mapIconCheckInColor) ?: strings.checkInColor ?: Color.BLUE
            StoreStatus.CHECKED_IN -> strings.checkedInColor ?: Color.BLUE
            StoreStatus.INVITED_IN -> strings.checkedInColor ?: Color.BLUE
            StoreStatus.CLOSED -> strings.closedColor ?: Color.BLUE
            StoreStatus.PARTNER -> strings.partnerColor ?: Color.BLUE
            StoreStatus.DISABLED -> strings.disabledColor ?: Color.BLUE
            StoreStatus.DISABLED_CLOSED -> strings.disabledColor ?: Color.BLUE
            StoreStatus.COMING_SOON -> strings.comingSoonColor ?: Color.BLUE
            StoreStatus.BY_APPT -> strings.byApptColor ?: Color.BLUE
            StoreStatus.BY_APPT_WALK_IN -> strings.byApptWalkInColor ?: Color.BLUE
            StoreStatus.LUNCH_BREAK -> strings.lunchBreakColor ?: Color.BLUE
            StoreStatus.VIEW_DETAILS -> strings.viewDetailsColor ?: Color.BLUE
            StoreStatus.WAIT_LIST_FULL -> strings.waitListFullColor ?: Color.BLUE
            StoreStatus.WALK_IN_ONLY -> strings.walkInOnlyColor ?: Color.BLUE
            StoreStatus.NOT_AVAILABLE -> strings.notAvailableColor ?: Color.BLUE
        }
    }

    /**
     * Produces the status line that buildMapInfo stores in MarkerInfo and that buildSnippet uses
     * for status-code stores. The guest's own invite or check-in at this store comes first, then
     * the store codes in the order below. A store with no code and check-in enabled gets
     * mapIconCheckInText or the open string. The result can be null only where store.name or the
     * firstNonNull result is null.
     */
    fun statusText(
        store: Store,
        guest: QueueEntry,
    ): String? {
        val matchesCheckedInStore = guest.matchesStore(store.id)

        // This order differs from statusFor, so the status text and the icon colour can come from
        // different branches for the same store. For example, -6 here is checked after the
        // check-in-before-open, before-open-same-day and check-in-allowed-now test.
        return if (guest.isInvited && guest.matchesStore(store.id)) {
            getString(R.string.status_invited_in)
        } else if (matchesCheckedInStore) {
            getString(R.string.status_checked_in)
        } else if (matchesStatus(store, -2)) {
            nextOpenText(store)
        } else if (matchesStatus(store, -5)) {
            getString(R.string.status_closed)
        } else if (matchesStatus(store, -3)) {
            getString(R.string.view_details)
        } else if (matchesStatus(store, -4)) {
            getString(R.string.status_coming_soon)
        } else if (matchesStatus(store, -8)) {
            getString(R.string.status_lunch_break)
        } else if (matchesStatus(store, -11)) {
            getString(R.string.appointment_only)
        } else if (matchesStatus(store, -12)) {
            getString(R.string.partner)
        } else if (matchesStatus(store, -13)) {
            getString(R.string.walk_in_only)
        } else if (matchesStatus(store, -14)) {
            getString(R.string.appointment_or_walk_in)
        } else if (
            store.isCheckInBeforeOpenAllowed
            && store.isBeforeOpenSameDay
            && store.isCheckInAllowedNow
        ) {
            nextOpenText(store)
        } else if (matchesStatus(store, -6)) {
            // The repository's closing-soon text is tried first and the bundled string second, and
            // the chosen value is cast to String?.
            val closingSoon = JsonValues.firstNonNull(
                storeRepository.closingSoonText, getString(R.string.status_closing_soon)
            )
            closingSoon as String?
        } else if (
            matchesStatus(store, -7)
            || matchesStatus(store, -9)
        ) {
            JsonValues.firstNonNull(
                storeRepository.waitExceedsClosingText, getString(R.string.store_full)
            ) as String?
        } else if (matchesStatus(store, -1)) {
            getString(R.string.status_disabled)
        } else if (store.isCheckInDisabled) {
            store.name
        } else if (store.isAppointmentBased && store.nextAppointmentTime != null) {
            store.mapIconCheckInText ?: getString(R.string.open)
        } else if (!(store.isAppointmentBased) && store.waitMinutes >= 0) {
            store.mapIconCheckInText ?: getString(R.string.open)
        } else {
            getString(R.string.status_disabled)
        }
    }

    /**
     * Builds an "opens at" or "next open" line from the store hours for today's DayHours index. If
     * today is not flagged isOpenAllDay and the current time is before today's openTime, it
     * returns that formatted time. Otherwise it steps forward one day index at a time, wrapping
     * with modulo 7 and skipping days flagged isOpenAllDay, and names the first other day through
     * formatDayName.
     */
    fun nextOpenText(store: Store): String {
        val now = GregorianCalendar(Locale.US)
        val dayAnchor = DayHours.fromCalendarDay(now.get(Calendar.DAY_OF_WEEK))
        val value = store.getDayHours(dayAnchor)
        val forDay = GregorianCalendar(Locale.US)
        forDay.time = value.openTime ?: JsonValues.copyDate(Date())
        if (!(value.isOpenAllDay) && now.before(forDay)) {
            val openTime = value.formatTime(value.openTime)
            return "${getString(R.string.opens_at)} $openTime"
        } else {
            // Look for the next day after today that is not flagged, wrapping around the week
            var anyDay = dayAnchor % 7
            while (++anyDay != dayAnchor && store.getDayHours(anyDay).isOpenAllDay) {
                anyDay %= 7
            }
            // Arriving back at dayAnchor means every day was skipped, so the closed string is
            // returned.
            if (anyDay == dayAnchor && store.getDayHours(anyDay).isOpenAllDay) {
                return getString(R.string.status_closed)
            }
            val nextOpenDay = formatDayName(dayAnchor, anyDay)
            val nextOpen = store.getDayHours(anyDay)
            return "${getString(R.string.next_open)} ${nextOpenDay}."
        }
    }

    /**
     * Sets the day of week on a US calendar to the converted day and formats it with %ta, the
     * short US day name such as "Mon".
     */
    private fun formatDayName(startAt: Int, day: Int): String {
        val forDay = GregorianCalendar(Locale.US)
        forDay.set(Calendar.DAY_OF_WEEK, DayHours.toCalendarDay(day))
        return String.format(Locale.US, "%ta", forDay)
    }

    /**
     * Casts the hosting activity's application. requireActivity throws IllegalStateException when
     * the fragment is not attached, so this getter and storeRepository work only while the
     * fragment is attached.
     */
    val checkInApp: NCIApp
        get() {
            return requireActivity().application as NCIApp
        }

    /**
     * Fetched again on every access, always with no store argument.
     */
    val storeRepository: LocalizedStrings
        get() = checkInApp.getStoreInfo(null)

    fun createHintMarker(store: Store, guest: QueueEntry, isCheckedIn: Boolean, waittimeOverride: Int) =
        renderStoreIcon(store, guest, isCheckedIn, waittimeOverride)

    /**
     * Draws a sample bubble, and createHintMarker delegates here. It picks CHECKED_IN or CHECK_IN
     * from the flag, fills MarkerInfo with fixed labels and offset direction 0, and passes the
     * application as the font context. drawStoreIcon still chooses the text layout from
     * store.waitMinutes, so the sample wait shows only when that value is -1 or more.
     */
    fun renderStoreIcon(
        store: Store,
        guest: QueueEntry,
        isCheckedIn: Boolean,
        waittimeOverride: Int
    ): Bitmap {
        val statusType = if (isCheckedIn) StoreStatus.CHECKED_IN else StoreStatus.CHECK_IN

        val storeInfo = checkInApp.getStoreInfo(store)
        val strings = storeInfo.branding

        val appointmentBased: Boolean = store.isAppointmentBased

        val statusText =
            if (appointmentBased)
                getString(if (isCheckedIn) R.string.your_wait_time else R.string.current_wait_time)
            else getString(R.string.check_in)

        val minutesText =
            if (isCheckedIn) getString(R.string.status_checked_in)
            else getString(R.string.open)

        // When the store is not appointment-based, override codes 0, 1 and 2 give fixed sample
        // wait times. Any other code gives an empty string.
        val fakeWaittime =
            if (appointmentBased) {
                waitTimeLabel(store, guest)
            } else {
                if (waittimeOverride == 0) {
                    "15"
                } else if (waittimeOverride == 1) {
                    "18"
                } else if (waittimeOverride == 2) {
                    "5"
                } else {
                    ""
                }
            }

        // A store without a location is placed at 0,0.
        val coordinates: LatLng = store.location ?: LatLng(0.0, 0.0)

        val markerInfo = MarkerInfo(
            coordinates,
            statusType,
            appointmentBased,
            statusText,
            minutesText,
            strings,
            fakeWaittime,
            0
        )

        return drawStoreIcon(store, strings, statusType, markerInfo, checkInApp)
    }

    /**
     * Returns null when no marker is cached for the id.
     */
    fun getMarkerFor(storeId: Long): Marker? {
        val entry = markerCache.get(storeId)
        return entry?.marker
    }

    /**
     * Drops the cache entry and removes its marker from the map, returning that marker, or null
     * when none is cached. Any offset line and overlay drawn for it stay until clearOffsetLinks
     * runs.
     */
    fun removeMarker(storeId: Long): Marker? {
        val entry = markerCache.get(storeId)
        return if (entry != null) {
            markerCache.remove(storeId)
            val marker = entry.marker
            marker.remove()
            marker
        } else {
            null
        }
    }

    /**
     * Removes every offset connector line and overlay from the map and empties both lists, leaving
     * the cached markers in place.
     */
    fun clearOffsetLinks() {
        for (line in polylines) {
            line.remove()
        }
        polylines.clear()
        for (overlay in overlays) {
            overlay?.remove()
        }
        overlays.clear()
    }

    fun removeSearchMarker() {
        if (searchMarker != null) {
            searchMarker?.remove()
            searchMarker = null
        }
    }

    /**
     * Builds a fresh MarkerInfo on every call and returns the cached marker only when
     * isTimeSlotChanged finds nothing changed. Otherwise it removes the old marker, draws and adds
     * a new one, caches it under store.id and sets its snippet from buildSnippet. Offset markers
     * are redrawn on every call, and each redraw appends another line and overlay to the lists.
     */
    fun getOrCreateMarker(
        map: GoogleMap,
        store: Store,
        guest: QueueEntry,
        context: Context
    ): Marker {
        val cached = markerCache.get(store.id)
        var markerInfo: MarkerInfo = buildMapInfo(store, guest)

        if (
            cached != null
            && !isTimeSlotChanged(cached, markerInfo)
        ) {
            return cached.marker
        }

        if (cached != null) {
            val storeMarker = cached.marker
            if (storeMarker != null) {
                storeMarker.remove()
            }
        }

        val markerWithInfo = createStoreMarker(store, map, markerInfo, context)
        markerCache.put(store.id, markerWithInfo)

        val snippetText = buildSnippet(markerInfo, store, guest)
        markerWithInfo.marker.snippet = snippetText

        return markerWithInfo.marker
    }

    /**
     * Collects what the icon and the cache check need. statusFor picks colour and layout,
     * storeTitle gives the invite message or the store name, statusText gives the status line, and
     * the wait label is filled only for waits of -1 or more. The result is compared with the
     * cached info through != in isTimeSlotChanged.
     */
    fun buildMapInfo(store: Store, guest: QueueEntry): MarkerInfo {
        val coordinates: LatLng = store.location ?: LatLng(0.0, 0.0)

        val statusType = statusFor(store, guest)

        val appointmentBased = store.isAppointmentBased

        val storeName = storeTitle(store, guest)
        val statusText = statusText(store, guest)

        val strings = checkInApp.getStoreInfo(store).branding

        val timeText =
            if (store.waitMinutes >= -1)
                waitTimeLabel(store, guest)
            else ""

        return MarkerInfo(
            coordinates,
            statusType,
            appointmentBased,
            storeName,
            statusText,
            strings,
            timeText,
            store.mapIconOffsetDirection
        )
    }

    /**
     * Draws the icon and adds the marker. When the offset direction is above 0 and the zoom is at
     * least zoomLow, the marker is moved north by the inset and sideways by the offset from
     * calcOffset: west for direction 1, east for any other positive value. A gray line and a
     * ground overlay are then added at the true store location.
     */
    private fun createStoreMarker(
        store: Store,
        map: GoogleMap,
        markerInfo: MarkerInfo,
        context: Context
    ): MarkerWithInfo {
        val statusicon: StoreStatus = markerInfo.mapIconType
        val icon = drawStoreIcon(
            store,
            markerInfo.branding,
            statusicon,
            markerInfo,
            context
        )

        var markerPoint = markerInfo.location
        val zoom = map.cameraPosition.zoom.toDouble()
        val rezoom = zoom < zoomLow

        if (markerInfo.mapIconOffsetDirection > 0 && (!rezoom)) {
            val offset = calcOffset(map)
            val inset = offset / 5.0

            var boost = 0.0

            var moveInset: Double
            var moveOffset: Double
            // Above zoomHigh the boost is tiny. At zoom 19.5 it is 4 * 0.0001 / 9, about 0.000044
            // degrees, because both the 18 and the 19 thresholds apply.
            if (zoom > zoomHigh) {
                var f = zoom - zoomHigh
                f = Math.abs(f)
                f *= 0.0001
                if (zoom > 18.0) {
                    f = f / 3.0
                }
                if (zoom > 19.0) {
                    f = f / 3.0
                }
                if (zoom > 20.0) {
                    f = f / 2.0
                }
                boost = f

                moveOffset = offset + boost
                moveInset = inset + boost / 5.0
            } else {
                // Between zoomLow and 10.5, the offset and the inset both grow by a fifth. From
                // 10.5 up to zoomHigh they are used as calcOffset gives them.
                if (zoom < 10.5) {
                    moveOffset = 1.2 * offset
                    moveInset = 1.2 * inset
                } else {
                    moveInset = inset
                    moveOffset = offset
                }
            }

            val lngOffset =
                if (markerInfo.mapIconOffsetDirection == 1) moveOffset * -1 else moveOffset

            markerPoint = LatLng(
                markerInfo.location.latitude + moveInset,
                markerInfo.location.longitude + lngOffset
            )

            // Line from the moved marker back to the store location
            val line = map.addPolyline(
                PolylineOptions()
                    .add(*arrayOf(LatLng(markerPoint.latitude, markerPoint.longitude),
                        LatLng(
                            markerInfo.location.latitude + moveInset - moveInset,
                            markerInfo.location.longitude
                        )))
                    .width(10f)
                    .color(
                        ColorUtils.setAlphaComponent(
                            Color.GRAY,
                            235
                        )
                    )
            )
            // Kept so clearOffsetLinks can remove it. The line ends exactly on the store location,
            // because adding and then subtracting moveInset cancels out.
            polylines.add(line)

            val groundOverlayOptions = GroundOverlayOptions()
            // The overlay is moveInset * 65000 metres wide and two thirds of that tall. At the
            // inset of about 0.0033 from calcOffset's example, it is about 213 metres wide.
            val radiusMeters = (moveInset * 65000.0).toFloat()
            val image = BitmapDescriptorFactory.fromResource(R.drawable.ic_place_grey_24dp)
            groundOverlayOptions.image(image)
                .anchor(.5f, .5f)
                .position(
                    LatLng(markerInfo.location.latitude + moveInset - moveInset,
                        markerInfo.location.longitude),
                    radiusMeters,
                    0.66f * radiusMeters)
                .transparency(1.0f)
            val overlay = map.addGroundOverlay(groundOverlayOptions)
            overlays.add(overlay)
        }

        val marker: MarkerOptions = MarkerOptions()
        marker.position(markerPoint)
        marker.icon(BitmapDescriptorFactory.fromBitmap(icon))

        val gmarker = map.addMarker(marker)!!

        return MarkerWithInfo(gmarker, markerInfo)
    }

    /**
     * True for any offset marker, for a missing cache entry, or when the new MarkerInfo differs
     * from the cached one by !=. Only a non-offset marker with unchanged info is reused.
     */
    private fun isTimeSlotChanged(cached: MarkerWithInfo?, markerInfo: MarkerInfo): Boolean {
        return (
                markerInfo.mapIconOffsetDirection > 0
                        || cached == null || markerInfo != cached.info
                )
    }

    /**
     * The offset in degrees shrinks quickly as the camera zooms in: (maxZoom - zoom)^2.5 / zoom^4
     * * 1.4. With a max zoom of 21 at zoom 12, it is 243 / 20736 * 1.4, about 0.0164, and
     * createStoreMarker's inset is a fifth of that, about 0.0033.
     */
    private fun calcOffset(map: GoogleMap): Double {
        val zoom = map.cameraPosition.zoom.toDouble()
        val offset = Math.pow(map.maxZoomLevel - zoom, 2.5) / Math.pow(zoom, 4.0) * 1.4

        return offset
    }

    /**
     * Builds the info-window text as "name, city - " followed by either a wait estimate or, for
     * status codes below -1, the statusText line. A store wait of 1 gives "Estimated wait 1
     * minute", 7 gives "Estimated wait 7 minutes", and -1 gives "Estimated wait unavailable".
     */
    fun buildSnippet(
        markerInfo: MarkerInfo?,
        store: Store,
        guest: QueueEntry
    ): String {
        val infoWindowText: String = (
                store.name
                        + ", "
                        + store.city
                        + " - "
                )
        val fillerText = statusText(store, guest)

        // Waits of -1 or more get a wait estimate. A checked-in guest sees their own estimated
        // wait. A negative estimate reads "unavailable".
        val snippet =
            if (store.waitMinutes >= -1) {
                var waittimeEstimate = store.waitMinutes
                var memberAtStore = false

                if (guest.matchesStore(store.id)) {
                    waittimeEstimate = guest.waitMinutes
                    memberAtStore = true
                }

                infoWindowText + (
                        (if (memberAtStore) "Checked in, " else "")
                                + "Estimated wait "
                                + if (waittimeEstimate >= 0) {
                            "$waittimeEstimate " + (if (waittimeEstimate != 1) "minutes" else "minute")
                        } else "unavailable"
                        )
            } else {
                infoWindowText + fillerText
            }

        return snippet
    }

    /**
     * Chooses the wait label in this order. First comes the queue entry's date, formatted by
     * JsonValues.formatTime, for a guest at this appointment store. Next comes the store's next
     * appointment time, then the guest's own minute count at a walk-in store, with unknown_number
     * when that count is negative. Last comes store.waitText. A null store gives unknown_number.
     */
    private fun waitTimeLabel(store: Store?, net: QueueEntry): String? {
        if (store == null) return getString(R.string.unknown_number)

        val matchesStore = net.matchesStore(store.id)
        val waitTime =
            if (matchesStore && store.isAppointmentBased && net.date != null) {
                net.date.let {
                    if (it == null) getString(R.string.unknown_number)
                    else JsonValues.formatTime(it)
                }
            } else if (store.isAppointmentBased && store.nextAppointmentTime != null) {
                JsonValues.formatTime(store.nextAppointmentTime)
            } else if (matchesStore && !(store.isAppointmentBased)) {
                if (net.waitMinutes >= 0) net.waitMinutes.toString()
                else getString(R.string.unknown_number)
            } else {
                store.waitText
            }
        return waitTime
    }

    // region Text layout helpers
    private fun splitTextToLines(
        text: String,
        maxWidth: Float,
        maxLines: Int,
        paint: Paint,
        ellipses: Boolean
    ): Array<String> {
        // Greedy line breaker. Words split on spaces, or on hyphens when the text has no space,
        // are packed into at most maxLines lines no wider than maxWidth as measured by paint. Text
        // that yields a single word is returned as is, without measuring. If words remain after
        // maxLines lines and ellipses is true, the whole split is redone once at 10% more width
        // with ellipses off.
        var sep = " "
        if (!text.contains(" ")) {
            sep = "-"
        }
        var wordsRaw = text.split(sep).toTypedArray()

        if (wordsRaw.size == 1) return wordsRaw

        // In hyphen mode, every part before the last keeps its hyphen, so the parts are joined
        // with no separator.
        if (wordsRaw.size >= 2 && "-" == sep) {
            // For example, "Walk-In-Only" becomes "Walk-", "In-" and "Only", so a line holding the
            // first two words reads "Walk-In-".
            val hyphenated =
                wordsRaw.dropLast(1).map { it + "-" }.toMutableList()
            hyphenated.add(wordsRaw.last())
            wordsRaw = hyphenated.toTypedArray()
            sep = ""
        }

        val spaceW = paint.measureText(sep)
        val result: MutableList<String> = ArrayList()

        var current = 0
        var from = 0
        while (current < wordsRaw.size) {
            if (result.size >= maxLines) break
            // len starts at minus one separator so the first word adds no gap. A line of n words
            // measures their widths plus n - 1 separators.
            var len = -spaceW
            var nameWordSize = paint.measureText(wordsRaw[current])
            while (len + spaceW + nameWordSize <= maxWidth) {
                len += nameWordSize + spaceW
                current++
                if (current >= wordsRaw.size) break
                nameWordSize = paint.measureText(wordsRaw[current])
            }
            // from < current means at least one word fit. Otherwise that single word is wider than
            // maxWidth and is placed on its own line, so the loop always advances.
            if (from < current) {
                result.add(joinWords(wordsRaw, from, current, sep))
                from = current
            } else {
                result.add(ellipsizeText(wordsRaw[current], maxWidth, paint))
                from = current + 1
            }
            current = from
        }

        // Retry once with a slightly wider line when not all words fit
        return if (ellipses && current < wordsRaw.size) {
            splitTextToLines(text, maxWidth * 1.1f, maxLines, paint, false)
        } else {
            result.toTypedArray()
        }
    }

    private fun ellipsizeText(nm: String, maxWidth: Float, paint: Paint): String {
        return nm
    }

    /**
     * Explicit newlines take precedence over measured wrapping, and every newline-separated line
     * is drawn even beyond maxLines. drawTextLines then stacks the lines, each as tall as bounds.
     */
    private fun drawWrappedText(
        canvas: Canvas,
        text: String,
        bounds: RectF,
        maxLines: Int,
        paint: Paint
    ): Unit {
        val lines = if (text.contains("\n")) {
            text.split("\n").toTypedArray()
        } else {
            splitTextToLines(text, bounds.width(), maxLines, paint, true)
        }

        drawTextLines(canvas, lines, bounds, maxLines, paint)
    }

    /**
     * Draws one line with its baseline at bounds.top, anchored at bounds.left according to the
     * Paint's alignment, and compresses it only horizontally. Text measuring 80 dp in a 55 dp box
     * gets textScaleX times 0.6875. Narrower text is never stretched, and null or empty text
     * measures 0, which gives an infinite scale and leaves the scale alone. The old scale is
     * restored so the shared Paint is unchanged for the next call.
     */
    private fun drawFittedText(
        canvas: Canvas,
        text: String?,
        bounds: RectF,
        paint: Paint
    ) {
        val desiredWidth = paint.measureText(text ?: "")
        val scale = bounds.width() / desiredWidth
        val originalScale = paint.textScaleX
        if (scale < 1.0f) {
            paint.textScaleX = (originalScale * scale)
        }

        try {
            canvas.drawText(text ?: "", bounds.left, bounds.top, paint)
        } finally {
            paint.textScaleX = originalScale
        }
    }

    /**
     * Stacks lines downward from bounds.top, giving each line a box bounds.height() tall. With
     * fewer lines than maxLines, the block moves down by half the unused height. For example, 1
     * line of 3 at 15.25 dp starts 15.25 dp lower, and because drawFittedText uses the box top as
     * the baseline, each line's baseline is its box top.
     */
    private fun drawTextLines(
        canvas: Canvas,
        lines: Array<String>,
        bounds: RectF,
        maxLines: Int,
        paint: Paint
    ) {
        var top = bounds.top
        val lineHeight: Float = bounds.height()

        if (lines.size < maxLines) {
            top += (maxLines - lines.size) * lineHeight / 2
        }
        for (line in lines) {
            val bottom = top + lineHeight
            drawFittedText(canvas, line, RectF(bounds.left, top, bounds.right, bottom), paint)
            top = bottom
        }
    }

    /**
     * Joins words from index from up to but not including to, with space between them. words[from]
     * is always appended, so callers pass from < to.
     */
    private fun joinWords(
        words: Array<String>,
        from: Int,
        to: Int,
        space: String
    ): String {
        val sb: StringBuilder = StringBuilder(30)
        sb.append(words[from])
        var i = from + 1
        while (i < to) {
            sb.append(space)
            sb.append(words[i])
            i++
        }

        return sb.toString()
    }
    // endregion

    private fun statusFor(store: Store, net: QueueEntry): StoreStatus {
        // Branch order sets precedence. The guest's own check-in or invite beats every store code,
        // check-in disabled beats closed, and closed beats the other negative codes.
        if (net.isInvited && net.matchesStore(store.id)) {
            return StoreStatus.INVITED_IN
        } else if (net.matchesStore(store.id)) {
            return StoreStatus.CHECKED_IN
        } else if (store.isCheckInDisabled && (store.waitMinutes < 0 || store.stateFlag != 0)) {
            return StoreStatus.DISABLED_CLOSED
        } else if (store.isCheckInDisabled) {
            return StoreStatus.DISABLED
        } else if (
            matchesStatus(store, -2)
            || matchesStatus(store, -5)
        ) {
            return StoreStatus.CLOSED
        } else if (
            store.isAppointmentBased
            && store.nextAppointmentTime == null
        ) {
            // An appointment store with no next appointment time stops here, so it never reaches
            // VIEW_DETAILS or any later code.
            return StoreStatus.NOT_AVAILABLE
        } else if (matchesStatus(store, -3)) {
            return StoreStatus.VIEW_DETAILS
        } else if (matchesStatus(store, -12)) {
            return StoreStatus.PARTNER
        } else if (matchesStatus(store, -13)) {
            return StoreStatus.WALK_IN_ONLY
        } else if (matchesStatus(store, -4)) {
            return StoreStatus.COMING_SOON
        } else if (matchesStatus(store, -11)) {
            return StoreStatus.BY_APPT
        } else if (matchesStatus(store, -14)) {
            return StoreStatus.BY_APPT_WALK_IN
        } else if (
            matchesStatus(store, -7)
            || matchesStatus(store, -9)
        ) {
            return StoreStatus.WAIT_LIST_FULL
        } else if (matchesStatus(store, -6)) {
            return StoreStatus.CLOSING_SOON
        } else if (matchesStatus(store, -8)) {
            return StoreStatus.LUNCH_BREAK
        } else if (
            (!(store.isAppointmentBased) && store.waitMinutes >= 0)
            || (store.isAppointmentBased)
        ) {
            // An appointment store or one with a non-negative wait shows CHECK_IN only when its state
            // flag is exactly zero. Any other state flag gives NOT_AVAILABLE.
            return if (store.waitMinutes >= 0 && store.stateFlag == 0) {
                StoreStatus.CHECK_IN
            } else {
                StoreStatus.NOT_AVAILABLE
            }
        } else {
            // A walk-in store with a wait of -1 ends here as NOT_AVAILABLE, while statusText gives
            // it the disabled string through code -1.
            return StoreStatus.NOT_AVAILABLE
        }
    }

    /**
     * An invited guest at this store sees the short invite message in place of the store name.
     */
    fun storeTitle(store: Store, guest: QueueEntry): String? {
        return if (guest.isInvited && guest.matchesStore(store.id)) {
            getString(R.string.status_invited_short_message)
        } else {
            store.name
        }
    }

    /**
     * Stores the display density that drawStoreIcon and showSearchLocation scale their output by.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val metrics = resources.displayMetrics
        density = metrics.density
    }

    /**
     * Values come from statusFor, or from renderStoreIcon, which uses only CHECK_IN and
     * CHECKED_IN. pickIconColor maps each value to a branding colour, and drawStoreIcon lays out
     * its text differently for CHECKED_IN.
     */
    enum class StoreStatus {
        CHECK_IN,
        CHECKED_IN,
        INVITED_IN,
        CLOSED,
        NOT_AVAILABLE,
        PARTNER,
        COMING_SOON,
        DISABLED,
        DISABLED_CLOSED,
        BY_APPT,
        BY_APPT_WALK_IN,
        CLOSING_SOON,
        WAIT_LIST_FULL,
        LUNCH_BREAK,
        VIEW_DETAILS,
        WALK_IN_ONLY,
    }

    companion object {
        // A store matches a status code through either its wait or its state flag
        private fun matchesStatus(store: Store, code: Int) =
            (store.waitMinutes == code || store.stateFlag == code)

        /**
         * Fixed bubble geometry in dp. With scale 1.0 the bitmap is 107 by 122 dp, and the ring
         * sits 8 dp plus 3 dp inside each side edge.
         */
        private fun getBubbleWidth(): Float = 107.0f
        private fun getBubbleHeight(): Float = 122.0f
        private fun getBubbleInset(): Float = 8.0f

        private fun getBubbleScale(): Float = 1.0f
    }

}
