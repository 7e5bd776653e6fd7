package com.talratia.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.GridView
import app.booking.Customer
import app.booking.LocalizedStrings
import app.booking.SelectableArrayAdapter
import com.talratia.R

/**
 * A check-in step that lists items to choose from. The screen supplies the items, the first
 * selection, its layouts and what the selection means; next checks in with it.
 */
abstract class SelectionActivity<T> : CheckInBaseActivity() {
    abstract fun getScreenTag(): String
    abstract fun createAdapter(): List<T>
    abstract fun getInitialSelection(): Set<T>
    abstract fun createResources(): LayoutIds
    abstract fun applySelection(selection: Set<T>)
    abstract fun updateHeader()
    abstract fun getSelectionLabel(): String

    private val items = ArrayList<Any?>()
    /**
     * The adapter is given this same set, so its toggles are what getCurrentSelection returns.
     */
    private lateinit var selection: MutableSet<Any?>
    private lateinit var layoutIds: LayoutIds
    private var adapter: ItemAdapter? = null
    private var listView: AbsListView? = null
    private val selectionChanged = Runnable { refreshViews() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutIds = createResources()
        setContentView(layoutIds.getLayoutRes())
        // A SelectionSet of capacity 1 keeps a single choice; other sets allow several.
        val initial = getInitialSelection()
        @Suppress("UNCHECKED_CAST")
        selection = initial as? MutableSet<Any?> ?: LinkedHashSet<Any?>(initial)
        val itemAdapter = ItemAdapter(layoutIds.getItemLayoutRes())
        adapter = itemAdapter
        val list = findViewById<AbsListView>(layoutIds.getListViewId())
        list.emptyView = findViewById(layoutIds.getEmptyViewId())
        list.adapter = itemAdapter
        listView = list
        // Runs after the adapter is attached, since loadItems notifies it.
        reload()
    }

    /** Reloads the items and the status line. */
    open fun reload() {
        loadItems()
        updateStatusLabel()
    }

    /** Reloads the items and shows the status of the given employee. */
    fun reloadForEmployee(employee: Customer) {
        loadItems()
        showEmployeeStatus(employee)
    }

    private fun loadItems() {
        // Only the items are replaced. The selection is kept across reloads.
        items.clear()
        items.addAll(createAdapter())
        adapter?.notifyDataSetChanged()
    }

    fun refreshList() {
        (listView as? GridView)?.numColumns = getSpanCount()
        adapter?.notifyDataSetChanged()
        updateHeader()
        refreshViews()
    }

    @Suppress("UNCHECKED_CAST")
    fun getCurrentSelection(): Set<T> = selection as Set<T>

    /** Checks in with the current selection. */
    open fun onNextPressed() {
        applySelection(getCurrentSelection())
        // The selection is applied first so that the check-in reads it.
        performCheckIn()
    }

    /** The next screen is opening: input stops until this one resumes. */
    fun onNextStarted() {
        setInteractive(false)
    }

    /** Next goes on only with a selection. */
    override fun updateButtonEnabled() {
        super.updateButtonEnabled()
        // Both must hold: no input is in progress and a check-in is allowed.
        nextButton.isEnabled = isInteractive && isCheckInAllowed()
    }

    override fun goNext(view: View?) {
        // With an empty selection, Next does nothing.
        if (canCheckIn(true)) {
            onNextPressed()
        }
    }

    /** Binds a row beyond its text, which the adapter has already set from the item. */
    open fun onBindItem(view: View?, item: Any?) {
    }

    fun getSettings(): LocalizedStrings = appState

    fun setViewText(viewId: Int, text: String) {
        setTextViewText(viewId, text)
    }

    /** A custom header label replaces the whole header, so the other header views are hidden. */
    fun setCustomLabelShown(shown: Boolean) {
        // A missing header, or one that is not a ViewGroup, is left as it is.
        val header = findViewById<View>(layoutIds.getHeaderViewId()) as? ViewGroup ?: return
        for (i in 0 until header.childCount) {
            val child = header.getChildAt(i)
            if (child.id != R.id.header_text) {
                child.visibility = if (shown) View.GONE else View.VISIBLE
            }
        }
    }

    open fun getSpanCount(): Int = getDefaultSpanCount()

    fun getDefaultSpanCount(): Int = DEFAULT_SPAN_COUNT

    /** Asks for the appointment times of the chosen employee and services. */
    fun continueWithSelection(employeeId: Long?, productIds: ArrayList<Long?>) {
        fetchAppointmentTimes(employeeId, productIds)
    }

    override fun getLogTag(): String = getScreenTag()

    override fun getSubtitleText(): String = getSelectionLabel()

    // CheckIn is step 1; a list opened from it is step 2, a list opened from another list step 3.
    override fun getStepNumber(): Int = if (callingActivity?.className == CheckIn::class.java.name) 2 else 3

    override fun canCheckIn(initial: Boolean): Boolean = getCurrentSelection().isNotEmpty()

    /**
     * items and selection are passed as the same objects, not copies. selectionChanged runs
     * refreshViews after each toggle.
     */
    private inner class ItemAdapter(itemLayout: Int) : SelectableArrayAdapter(
        this@SelectionActivity, itemLayout, android.R.id.text1, android.R.id.checkbox,
        items, selection, selectionChanged
    ) {
        override fun bindView(view: View, item: Any?) {
            onBindItem(view, item)
        }
    }

    companion object {
        private const val DEFAULT_SPAN_COUNT = 2
    }
}
