/*
 * List adapter whose rows carry a checkbox bound to a selection set the caller owns. getView
 * attaches one click listener per row to both the row and its checkbox. Each click goes through
 * toggleSelection, which updates the shared set and the checkbox, then runs the optional callback.
 * Subclasses fill in the rest of the row in bindView.
 */
package app.booking

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox

abstract class SelectableArrayAdapter(context: Context, resource: Int,
                                      textViewResourceId: Int, private val checkboxId: Int,
                                      objects: List<Any?>,
                                      private val selection: MutableSet<Any?>,
                                      private val onSelectionChanged: Runnable?) :
        ArrayAdapter<Any?>(context, resource, textViewResourceId, objects) {
    protected abstract fun bindView(view: View, item: Any?)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = super.getView(position, convertView, parent)
        val item = getItem(position)
        val checkBox = rowView.findViewById<View>(checkboxId) as CheckBox

        val listener = RowClickListener(position)

        checkBox.setOnClickListener(listener)
        // The checked state is re-read from the set on every bind, because recycled row views keep
        // the previous item's state.
        checkBox.isChecked = selection.contains(item)
        rowView.setOnClickListener(listener)
        bindView(rowView, item)

        return rowView
    }

    // The clicked view is either the checkbox itself or the row containing it.
    protected fun toggleSelection(v: View, position: Int) {
        val checkBox = (if (v is CheckBox) v else v.findViewById<View>(checkboxId))
                as CheckBox
        val item = getItem(position)

        // A null item is never added, yet the callback still runs after any click. Only adding an
        // item calls notifyDataSetChanged.
        if (selection.contains(item)) {
            selection.remove(item)
            checkBox.isChecked = false
        } else if (item != null) {
            selection.add(item)
            checkBox.isChecked = true
            notifyDataSetChanged()
        }

        onSelectionChanged?.run()
    }

    private inner class RowClickListener(private val position: Int) : View.OnClickListener {
        override fun onClick(v: View) {
            toggleSelection(v, position)
        }
    }
}
