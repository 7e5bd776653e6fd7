package com.talratia.activities

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import app.booking.IsoDate
import com.talratia.R

/**
 * Lists the appointment times offered for the chosen services; choosing one checks in for that
 * time. The finished check-in closes this screen with RESULT_OK (see completeCheckIn).
 */
class SelectAppointment : CheckInBaseActivity() {
    private var chosenTime: IsoDate? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_appointment)
        // Times that do not parse are left out.
        val times = IsoDate.PARSER.parseList(intent.getStringArrayListExtra("rawAppointmentTimes"))
        setTextViewText(R.id.select_appointment_header, getSubtitleText())
        val list = findViewById<ListView>(R.id.select_appointment_list)
        list.emptyView = findViewById(R.id.select_appointment_empty)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, times)
        list.onItemClickListener = AdapterView.OnItemClickListener { _, view, position, _ ->
            chooseTime(times[position], view)
        }
    }

    private fun chooseTime(time: IsoDate, view: View) {
        // Set before checkMeIn, because canCheckIn refuses while no time is chosen.
        chosenTime = time
        // The check-in request reads the appointment time from NCIApp, not from this screen.
        nciApp.setAppointmentTime(time)
        checkMeIn(view)
    }

    override fun getLogTag(): String = "SelectAppointment"

    override fun getSubtitleText(): String =
        appState.appointmentSelectLabel ?: getString(R.string.select_appointment_label)

    // The time is the last step of a check-in.
    override fun getStepNumber(): Int = getStepCount()

    /**
     * Nothing is sent until a time has been picked.
     */
    override fun canCheckIn(initial: Boolean): Boolean = chosenTime != null
}
