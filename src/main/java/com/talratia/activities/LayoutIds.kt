package com.talratia.activities

/**
 * The layouts and view ids of a [SelectionActivity] screen.
 */
interface LayoutIds {
    fun getLayoutRes(): Int

    /** Row layout: a TextView android:id/text1 for the item and a CheckBox android:id/checkbox. */
    fun getItemLayoutRes(): Int

    /**
     * Must be a ViewGroup for setCustomLabelShown to hide its children other than
     * R.id.header_text.
     */
    fun getHeaderViewId(): Int

    fun getListViewId(): Int

    fun getEmptyViewId(): Int
}
