/*
 * Base for screens that hold the selected store and ask for background location access. onCreate
 * loads the store into viewModel, which appState then reads, and onResume uses that store's
 * branding to recolour the back and next buttons and passes their text through applyOverride.
 * showSizedDialog opens the disclosure dialog. Its answer reaches
 * didTapProminentDisclosureIndicator: true is saved on the guest, and false launches the
 * permission request, whose result finishes the activity.
 */
package com.talratia.activities

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import app.booking.JsonValues
import app.booking.LocalizedStrings
import app.booking.Store
import com.talratia.NCIApp
import com.talratia.R
import com.mellania.android.shared.activities.BaseActivity
import widgets.LocationPermissionDialog

abstract class LocationPermissionActivity : BaseActivity() {
    protected var viewModel: Store? = null
        private set

    /**
     * Registered as a field initialiser so the launcher exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        onPermissionsResult(permissions)
    }

    private fun onPermissionsResult(permissions: Map<String, Boolean>) {
        // The granted map is not read, so the activity finishes whether or not the permission was
        // given.
        finish()
    }

    private fun requestBackgroundLocation() {
        permissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            )
        )
    }

    fun didTapProminentDisclosureIndicator(answer: Boolean) {
        if (answer) {
            nciApp.guest.setDisclosureAnswer(answer);
            nciApp.saveGuestState();
        } else {
            requestBackgroundLocation()
        }
    }

    val nciApp: NCIApp
        get() = application as NCIApp

    /**
     * viewModel stays null until onCreate assigns it, so a read before then passes null to
     * getStoreInfo.
     */
    open val appState: LocalizedStrings
        get() = nciApp.getStoreInfo(viewModel)
    protected fun setTextViewText(viewId: Int, text: CharSequence?) {
        val textView = findViewById<TextView>(viewId)
        textView.setText(text)
    }

    protected fun setTextViewResource(viewId: Int, resourceId: Int) {
        val textView = findViewById<TextView>(viewId)
        textView.setText(resourceId)
    }

    protected fun showSizedDialog() {
        val locationPermissionDialog = LocationPermissionDialog(this, ::didTapProminentDisclosureIndicator)
        val displayMetrics = resources.displayMetrics
        // Each side is 95% of the display, truncated: a 1080-pixel-wide screen gives a
        // 1026-pixel-wide dialog.
        var width = (displayMetrics.widthPixels * .95).toInt()
        var height = (displayMetrics.heightPixels * .95).toInt()

        locationPermissionDialog.show()
        locationPermissionDialog.window?.setLayout(width, height)
        locationPermissionDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = nciApp.getSelectedStore();
    }

    open fun onPoweredByClick(v: View?) {
        val intent = Intent(this, LicensePreview::class.java)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()

        val oov = appState.branding
        // Falls back to blue when the store has no branding or no default colour; this single
        // colour drives both the button text states and the strokes below.
        val theme_color = oov?.defaultColor ?: Color.BLUE
        val csl = JsonValues.createColorStateList(theme_color)

        backButton.setTextColor(csl)
        backButton.text = appState.applyOverride(backButton.text.toString())

        nextButton.setTextColor(csl)
        nextButton.text = appState.applyOverride(nextButton.text.toString())

        // One density-independent pixel converted to whole pixels, so at density 2.0 the stroke is
        // 2 px wide.
        val strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1f,
            resources.displayMetrics
        ).toInt()

        // The next button's background must be a StateListDrawable or this cast throws; of its
        // children, only GradientDrawables get the new stroke.
        val list = nextButton.background as StateListDrawable

        // change button stroke color and thickness for each state
        val stateListState = list
            .constantState as? DrawableContainer.DrawableContainerState
        val children = stateListState?.children

        (children?.indices ?: IntRange.EMPTY).forEach { index ->
            val stateListDrawable =
                children?.get(index)
            if (stateListDrawable is GradientDrawable) {
                stateListDrawable.setStroke(strokeWidth, theme_color)
            }
        }
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)

        // Runs after super.setContentView because the title and back views exist only once the
        // layout is inflated; an intent extra under BackButtonTextKey replaces the default back
        // label.
        val title = titleView
        title.text = getTitle()

        val defaultBackText = getString(R.string.back)
        val backText = getIntentExtraOrDefault("BackButtonTextKey", defaultBackText)
        backButton.text = backText
    }
}
