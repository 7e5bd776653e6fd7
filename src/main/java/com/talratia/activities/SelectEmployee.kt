/*
 * Lets the user pick an employee of the current store from a two-column grid that starts with a
 * header entry, and stores the pick on the app object before opening the service screen. The
 * overrides give SelectionActivity what it needs. createAdapter supplies the list,
 * getInitialSelection seeds the selection from the requested employee, and onBindItem fills each
 * tile's time text. While the screen is resumed, one change listener is registered for the store's
 * employee, store and wait-time events and reloads the list on each event. onPause removes the
 * same listener.
 */
package com.talratia.activities

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.talratia.R
import app.booking.Customer
import app.booking.JsonValues
import tracking.ChangeListener
import util.SelectionSet

class SelectEmployee : SelectionActivity<Customer>() {

    override fun getScreenTag() : String {
        return "SelectEmployee"
    }


    override fun reload() {
        super.reload()
        refreshList()
    }

    override fun onNextPressed() {

        // With no tile selected nothing happens. Otherwise the selection is written back before
        // SelectService starts, because that screen reads requestedEmployee when it builds its
        // list.
        if (getCurrentSelection().isNotEmpty()) {
            applySelection(getCurrentSelection())
            startActivityForResult(Intent(this, SelectService::class.java), 1)
            onNextStarted()
        }
    }


    /**
     * Held in a field so that onPause removes the same listener instance that onResume added.
     */
    private val refreshTask = ChangeListener { onRefreshRequested(this) }


    override fun onBindItem(view: View?, item: Any?) {
        bindEmployeeView(view, item as Customer?)
    }


    override fun createAdapter(): List<Customer> {
        val info = getStore()
        // A missing store yields an empty list, which still produces the header entry.
        val employees = info?.employees ?: ArrayList()

        return EmployeeListWithHeader(employees)
    }

    override fun getInitialSelection(): Set<Customer> {
        val selection = SelectionSet<Customer>(1)
        val employee = nciApp.requestedEmployee
        if (employee != null) {
            selection.add(employee)
        }

        return selection
    }

    override fun createResources(): LayoutIds {
        return EmployeeResources()
    }


    private class EmployeeResources : LayoutIds {
        override fun getLayoutRes(): Int {
            return R.layout.activity_select_employee
        }

        override fun getItemLayoutRes(): Int {
            return R.layout.html_employee_tile
        }

        override fun getHeaderViewId(): Int {
            return R.id.header_view
        }

        override fun getListViewId(): Int {
            return R.id.selection_list_employee
        }

        override fun getEmptyViewId(): Int {
            return R.id.disabled_employee
        }

    }


    override fun applySelection(selection: Set<Customer>) {
        // Only the first element in the selection's iteration order is kept. An empty selection
        // clears the requested employee.
        nciApp.requestedEmployee = if (selection.isEmpty()) null else selection.iterator().next()
    }


    override fun updateHeader() {
        val label = getSettings().employeeSelectLabel

        // A configured label replaces the default heading, and in that case the secondary header
        // text is left as it is.
        if (label != null) {
            setViewText(R.id.header_text, label)
            setCustomLabelShown(true)
            return
        }
        else {
            setViewText(R.id.header_text, getString(R.string.employee_select_label))
            val info = getStore()
            // The secondary text depends on whether the store books appointments. A missing store
            // counts as not appointment-based.
            setViewText(R.id.select_header_text, getString(if (info != null && info.isAppointmentBased) R.string.select_header_employee_now else R.string.select_header_employee_later))
            setCustomLabelShown(false)
        }
    }


    private fun onRefreshRequested(activity: SelectEmployee) {
        activity.reload()
    }


    protected fun bindEmployeeView(view: View?, employee: Customer?) {

        val timeView = view?.findViewById<View>(R.id.html_employee_time) as TextView
        val store = getStore()

        // Appointment-based stores show a time: the employee's own next appointment for a positive
        // id, otherwise the store's. Other stores show a wait-time range, with -1 (shown as N/A)
        // when there is no store.
        if (store != null && store.isAppointmentBased == true && employee != null) {
            timeView.text = JsonValues.formatTime(if (employee.id > 0 ) employee.nextAppointmentTime else store.nextAppointmentTime)
        }
        else if (employee != null) {
            timeView.text = formatWaitTime(if (store != null) store.getWaitTimeFor(employee.id) else -1)
        }
    }


    /**
     * Minutes are grouped by integer division by 5. For example, 7 gives 1 and reads 5-10, while
     * 27 gives 5 and reads 20-30, because quotients 4 and 5 share one range. From 60 minutes
     * (quotient 12) on it reads 60+.
     */
    private fun formatWaitTime(waitTime: Int) : String {
        return when {
            waitTime < 0 -> "N/A"
            waitTime / 5 == 0 -> "< 5 " + getString(R.string.wait_time_min)
            waitTime / 5 == 1 -> "5-10 " + getString(R.string.wait_time_min)
            waitTime / 5 == 2 -> "10-15 " + getString(R.string.wait_time_min)
            waitTime / 5 == 3 -> "15-20 " + getString(R.string.wait_time_min)
            waitTime / 5 < 6 -> "20-30 " + getString(R.string.wait_time_min)
            waitTime / 5 < 9 -> "30-45 " + getString(R.string.wait_time_min)
            waitTime / 5 < 12 -> "45-60 " + getString(R.string.wait_time_min)
            else -> "60+ " + getString(R.string.wait_time_min)
        }
    }


    override fun onPause() {
        // Mirrors the three registrations in onResume, so no reload is requested while the screen
        // is paused.
        getStore()?.removeEmployeeListener(refreshTask)
        getStore()?.removeStoreListener(refreshTask)
        getStore()?.removeWaitTimeListener(refreshTask)
        super.onPause()
    }


    override fun onResume() {
        super.onResume()
        getStore()?.addEmployeeListener(refreshTask)
        getStore()?.addStoreListener(refreshTask)
        getStore()?.addWaitTimeListener(refreshTask)
        // Runs once immediately so the list reflects changes that arrived while the listener was
        // detached.
        refreshTask.onChanged()
    }

    override fun getSelectionLabel(): String {
        return getSettings().employeeSelectLabel ?: ""
    }

    override fun getSpanCount() : Int {
        return 2
    }

    companion object {

    }

}// end of SelectEmployee class
