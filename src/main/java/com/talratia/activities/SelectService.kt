/*
 * Shows the current store's services for selection and stores the choice on the app object. When
 * an employee with a non-negative id was picked, the list is narrowed to that employee's products.
 * createAdapter keeps two lists, all services and the visible subset, and filterServices rebuilds
 * the subset in place so the returned adapter list stays the same object. On next,
 * appointment-based stores continue with the employee id and product ids, while other stores defer
 * to the base class. One listener, registered in onResume on the store and the selected employee
 * and removed in onPause, refilters and reloads on each change.
 */
package com.talratia.activities

import com.talratia.R
import app.booking.Customer
import app.booking.Product
import tracking.ChangeListener
import util.SelectionSet

class SelectService : SelectionActivity<Product>() {

    override fun getScreenTag() : String {
        return "SelectService"
    }

    override fun reload() {
        val employee = selectedEmployee
        val store = getStore()

        // Appointment-based stores, a missing employee, or an id of zero or below use the base
        // reload. Otherwise the list is reloaded for that employee.
        if (store?.isAppointmentBased == true || employee == null || employee.id <= 0) {
            super.reload()
        }
        else {
            reloadForEmployee(employee)
        }

        refreshList()
    }

    override fun onNextPressed() {
        // Saved before branching so that both paths see the chosen products on the app object.
        nciApp.selectedProducts = getCurrentSelection().toSet() as Set<Product>

        val store = getStore()

        if (store == null || store.isAppointmentBased == false) {
            super.onNextPressed()
        }
        else {
            // Null entries are skipped, so the id list can be shorter than the selection.
            val productIds = ArrayList<Long?>(getCurrentSelection().size)
            for (service in getCurrentSelection()) {
                if (service != null) {
                    productIds.add(service.id)
                }
            }

            // A null selected employee passes a null id.
            continueWithSelection(selectedEmployee?.id, productIds)
        }
    }

    private var services: MutableList<Product> = ArrayList()
    private var visibleServices: MutableList<Product> = ArrayList()
    private var selectedEmployee: Customer? = null

    private val refreshTask = ChangeListener { onRefreshRequested(this) }

    private var selection: Set<Product> = HashSet()


    override fun createAdapter(): List<Product> {
        selectedEmployee = nciApp.requestedEmployee
        val info = getStore()
        services = info?.products?.toMutableList() ?: ArrayList()
        visibleServices = if (selectedEmployee == null || selectedEmployee!!.id < 0) services else ArrayList()

        // This is an identity check. Only a separate visible list is filtered, because
        // filterServices clears the visible list, and when that list is the full list itself,
        // clearing it would empty both.
        if (visibleServices !== services) {
            filterServices()
        }

        return visibleServices
    }

    override fun getInitialSelection(): Set<Product> {
        val products = nciApp.selectedProducts
        val config = getSettings().branding
        // Without branding, or with multi-select off, the products go into a SelectionSet built
        // with 1. Otherwise a plain HashSet copy is used.
        if (config == null || !config.isServiceMultiSelect()) {
            val selected = SelectionSet<Product>(1)
            selected.addAll(products)
            this.setSelection (selected)
        } else {
            this.setSelection(HashSet(products))
        }

        return selection
    }

    override fun createResources(): LayoutIds {
        return ServiceResources()
    }


    private class ServiceResources : LayoutIds {
        override fun getLayoutRes(): Int {
            return R.layout.activity_select_service
        }

        override fun getItemLayoutRes(): Int {
            return R.layout.html_service_tile
        }

        override fun getHeaderViewId(): Int {
            return R.id.header_view
        }

        override fun getListViewId(): Int {
            return R.id.selection_list_service
        }

        override fun getEmptyViewId(): Int {
            return R.id.disabled_service
        }

    }

    override fun applySelection(selection: Set<Product>) {
        nciApp.selectedProducts = selection
    }


    override fun updateHeader() {
        val label = getSettings().serviceSelectLabel

        if (label != null) {
            setViewText(R.id.header_text, label)
            setCustomLabelShown(true)
            return
        }
        else {
            setViewText(R.id.header_text, getString(R.string.service_select_label))
            setCustomLabelShown(false)
        }
    }


    private fun onRefreshRequested(service: SelectService) {
        // A null employee is treated as id 0 and so passes this check.
        if ((service.selectedEmployee?.id ?: 0) >= 0) {
            service.filterServices()
        }

        service.reload()
    }


    protected fun filterServices() {
        // Clears and refills the list in place. With no employee, or an employee without product
        // ids, every service is shown. For example, product ids [3, 7] keep only the services with
        // id 3 or 7.
        visibleServices.clear()
        val productIds = ArrayList<Long>()
        if (selectedEmployee != null) {
            productIds.addAll(selectedEmployee!!.productIds)
        }

        if (productIds.isEmpty()) {
            visibleServices.addAll(services)
        }
        else {

            for (service in services) {
                if (productIds.contains(service.id)) {
                    visibleServices.add(service)
                }
            }

        }

    }


    protected fun setSelection(selection: Set<Product>) {
        this.selection = selection
    }


    override fun onPause() {
        getStore()?.removeProductListener(refreshTask)
        // Removed from the same object it was added to, since selectedEmployee is reassigned only
        // in createAdapter.
        selectedEmployee?.removeListener(refreshTask)
        getStore()?.removeStoreListener(refreshTask)
        getStore()?.removeWaitTimeListener(refreshTask)
        super.onPause()
    }


    override fun onResume() {
        super.onResume()
        getStore()?.addProductListener(refreshTask)
        selectedEmployee?.addListener(refreshTask)
        getStore()?.addStoreListener(refreshTask)
        getStore()?.addWaitTimeListener(refreshTask)
        refreshTask.onChanged()
    }

    override fun getSelectionLabel(): String {
        return getSettings().serviceSelectLabel ?: ""
    }

    override fun getSpanCount() : Int {

        val setValue = getDefaultSpanCount()

        val info = getStore()
        // Appointment-based stores get one column fewer than the default, so a default of 3
        // becomes 2. A missing store counts as not appointment-based.
        return if (info?.isAppointmentBased != true) setValue else setValue - 1
    }

    companion object {

    }

}// end of SelectService class
