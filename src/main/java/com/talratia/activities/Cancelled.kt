/*
 * Shows the message for a cancelled check-in, choosing the appointment wording when the view model
 * reports an appointment-based store. Done (goNext) is the only way out.
 */
package com.talratia.activities

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.talratia.R

/**
 * Shown once a check-in has been cancelled: the brand's cancelled message (the appointment one
 * for stores that take appointments). Done closes it.
 */
class Cancelled : LocationPermissionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancelled)
        val strings = appState
        // A null viewModel counts as not appointment-based.
        val appointment = viewModel?.isAppointmentBased == true
        val titleText = if (appointment) strings.cancelAppointmentTitle else null
        // No appointment title, or a non-appointment store, falls back to the resource title.
        setTitle(titleText ?: getString(R.string.cancelled_title))
        val template = if (appointment) strings.cancelledAppointmentTemplate else strings.cancelledTemplate
        val message = findViewById<TextView>(R.id.cancelled_message)
        // Makes links in the spanned template clickable.
        message.movementMethod = LinkMovementMethod.getInstance()
        // A missing template shows the plain resource message instead.
        message.text = template?.toSpanned(viewModel) ?: getString(R.string.cancelled_message)
        // Back is hidden, leaving Done to close the screen.
        backButton.visibility = View.GONE
    }

    override fun goNext(view: View?) {
        finish()
    }
}
