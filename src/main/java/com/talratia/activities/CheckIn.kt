/*
 * Builds and runs the first step of a check-in flow. It creates a form at runtime from the store's
 * field definitions, checks it, saves it and passes control to the employee, service or
 * appointment steps. FormBuilder lays each FormField into rows of a TableLayout and wraps it in a
 * FieldWrapper, which reads, writes, checks and enables the input according to its field type.
 * Text watchers and other listeners call each wrapper's changeCallback, which buildFormFields
 * points at refreshViews. A checkbox enables or disables the fields whose group key is among its
 * choices, and the "guests" stepper adds or removes pairs of guest name fields. Form values
 * survive activity recreation as JSON stored under "formValues".
 */
package com.talratia.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.booking.Customer
import app.booking.FormField
import app.booking.JsonValues
import app.booking.HtmlTemplate
import app.booking.LocalizedStrings
import app.booking.Product
import app.booking.Store
import com.talratia.R
import widgets.DateEditText
import widgets.DateSetListener
import widgets.PhoneNumberEditText
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

/**
 * Step one of the flow. formFields holds one wrapper per built field, in build order, and
 * canCheckIn, collectFormValues, onResume and the keyboard helper all walk it in that order.
 */
class CheckIn : CheckInBaseActivity() {

    /**
     * Text watchers that keep name and digit inputs within their allowed characters and pass
     * accepted edits to a FieldWrapper's callback. Each public function delegates to a private
     * one.
     */
    object InputSanitizer {
        fun getRefreshWatcher(c: FieldWrapper): TextWatcher = createRefreshWatcher(c)
        fun hasInvalidChars(s: String): Boolean = containsInvalidChars(s)
        fun getDigitsWatcher(c: FieldWrapper): TextWatcher = createDigitsWatcher(c)
        fun getNameWatcher(c: FieldWrapper): TextWatcher = createNameWatcher(c)
        fun sanitizeName(s: String): String = stripDisallowedChars(s)

        /**
         * Changes no text. Every edit is passed on to the wrapper, and buildField uses this for
         * email and plain text fields.
         */
        private fun createRefreshWatcher(wrapper: FieldWrapper): TextWatcher =
            object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) = wrapper.notifyChanged()
            }

        /**
         * True when s contains any character other than an ASCII letter, a digit, a period, an
         * apostrophe or a space. The empty string matches, so it counts as valid. For example,
         * "O'Neil Jr." gives false and "Zoë" gives true.
         */
        private fun containsInvalidChars(s: String): Boolean =
            !"[A-Za-z0-9.' ]*".toRegex().matches(s)

        private fun createDigitsWatcher(wrapper: FieldWrapper): TextWatcher =
            object : SimpleTextWatcher() {
                // Replacing the text runs this watcher again with the cleaned text. That second
                // pass finds no difference and calls notifyChanged, and the early return keeps the
                // callback from firing twice. For example, typing "12a" leaves "12" with one
                // notification.
                override fun afterTextChanged(s: Editable) {
                    val input = s.toString()
                    val digitsOnly = s.toString().replace("[^0-9]".toRegex(), "")
                    if (input != digitsOnly) {
                        s.replace(0, s.length, digitsOnly, 0, digitsOnly.length)
                        return
                    }
                    wrapper.notifyChanged()
                }
            }

        private fun createNameWatcher(wrapper: FieldWrapper): TextWatcher =
            object : SimpleTextWatcher() {
                // Uses the same two-pass pattern as the digits watcher. Disallowed characters are
                // stripped, the replace runs the watcher again, and only the clean pass notifies.
                // For example, "Ann-Marie" becomes "AnnMarie".
                override fun afterTextChanged(s: Editable) {
                    val input = s.toString()
                    val sanitized = InputSanitizer.sanitizeName(input)
                    if (hasInvalidChars(input)) {
                        s.replace(0, s.length, sanitized, 0, sanitized.length)
                        return
                    }
                    wrapper.notifyChanged()
                }
            }

        /**
         * Keeps the same character set that containsInvalidChars checks, so its output always
         * passes that check and the name watcher stops after one rewrite.
         */
        private fun stripDisallowedChars(s: String): String =
            s.replace("[^A-Za-z0-9.' ]".toRegex(), "")
    }

    /**
     * Leaves the before and during callbacks empty, so each watcher above only implements
     * afterTextChanged.
     */
    abstract class SimpleTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    /**
     * Binds one FormField to the layout cell that FormBuilder built for it. Checkbox, select and
     * number inputs use the fixed id form_input. Text-like inputs use the unique inputId, so
     * lookups differ by type. The cell's own enabled flag serves as the field's enabled state.
     */
    class FieldWrapper(val formField: FormField, val rootView: View, val inputId: Int) {
        /**
         * notifyChanged runs this callback. buildFormFields sets it to refresh the activity, and
         * onGuestStepped copies it onto guest wrappers added later. While it is null, changes are
         * not reported.
         */
        var changeCallback: Runnable? = null

        /**
         * Returns the view whose background canCheckIn swaps between valid and invalid. For number
         * fields, no view carries inputId, so the EditText lookup returns null and those fields
         * are never marked.
         */
        fun getInputView(): View? {
            if (formField.type === FormField.FieldType.CHECKBOX) {
                return rootView.findViewById<View>(R.id.form_input) as CheckBox
            }
            return if (formField.type === FormField.FieldType.SELECT) {
                rootView.findViewById<View>(R.id.form_input) as Spinner
            } else getEditText()
        }

        /**
         * Returns null when no view has inputId or that view is not an EditText. This is the case
         * for checkbox, select and number fields. Date and phone callers cast this result to their
         * own input classes.
         */
        fun getEditText(): EditText? {
            val input = rootView.findViewById<View>(inputId)
            return if (input is EditText) input else null
        }

        /**
         * Same as getValue, except that a date becomes an ISO string through
         * JsonValues.formatIsoDate. collectFormValues stores this form, and setValue parses it
         * back with parseIsoDate.
         */
        fun getFormattedValue(): Any? {
            var value = getValue()
            if (value != null && formField.type === FormField.FieldType.DATE) {
                value = JsonValues.formatIsoDate(value as Date)
            }
            return value
        }

        fun getLabelView(): TextView? {
            val view = rootView.findViewById<View>(R.id.form_field_label)
            return if (view is TextView) view else null
        }

        /**
         * Returns null for any disabled field, so disabled fields drop out of collected values.
         * Otherwise the type decides the result: a Date for DATE, an Int or null for NUMBER, a
         * Boolean for CHECKBOX, the selected item for SELECT, and the edit text for everything
         * else.
         */
        fun getValue(): Any? {
            if (!isEnabled()) {
                return null
            }
            if (formField.type === FormField.FieldType.DATE) {
                return (getEditText() as DateEditText).getDate()
            }
            if (formField.type === FormField.FieldType.NUMBER) {
                val stringValue = (rootView.findViewById<View>(R.id.form_input) as TextView).text.toString()
                // Empty text gives null. setValue is the only writer shown, and it writes an Int's
                // decimal form, so toInt reads back what was stored, including negative counts.
                return if (stringValue.isNotEmpty()) stringValue.toInt() else null
            }
            if (formField.type === FormField.FieldType.CHECKBOX) {
                val chkBox = rootView.findViewById<View>(R.id.form_input) as CheckBox
                return chkBox.isChecked
            }
            if (formField.type === FormField.FieldType.SELECT) {
                val spinner = rootView.findViewById<View>(R.id.form_input) as Spinner
                return spinner.selectedItem
            }
            val editText = getEditText()
            return editText?.text.toString()
        }

        /**
         * A disabled field always passes. An empty value passes only when the field is optional.
         * Otherwise the bounds for its type apply. For example, a NUMBER with minValue "1" and
         * value 0 fails.
         */
        fun isValid(): Boolean {
            if (!isEnabled()) {
                return true
            }
            val value = getValue()
            // A checkbox's false is not empty text, so a required unchecked box reaches the
            // CHECKBOX branch below rather than returning here.
            if (value == null || value.toString().isEmpty()) {
                return !formField.isRequired
            }
            if (formField.type === FormField.FieldType.DATE) {
                val v = value as Date
                val dateTxt = getEditText() as DateEditText
                val min = dateTxt.getMinDate()
                val max = dateTxt.getMaxDate()

                // Both bounds are inclusive: a date equal to min or max passes, because after and
                // before are strict comparisons.
                if (min != null && min.after(v)) {
                    return false
                }
                if (max != null && max.before(v)) {
                    return false
                }
            } else if (formField.type === FormField.FieldType.NUMBER) {
                val v = value as Int
                val min = formField.minValue
                val max = formField.maxValue

                // minValue and maxValue are strings parsed on every check. For example, minValue
                // "1" and maxValue "8" accept 1 through 8.
                if (min != null && min.toInt() > v) {
                    return false
                }
                if (max != null && max.toInt() < v) {
                    return false
                }
            } else if (formField.type === FormField.FieldType.CHECKBOX) {
                // When required, the box must be checked.
                return !formField.isRequired || value == true
            } else if (formField.type === FormField.FieldType.SELECT) {
                // When required, the selected item must be a non-empty String. Selections come
                // from formField.options.
                return !formField.isRequired || (value is String && value.isNotEmpty())
            } else {
                // other types
                if (formField.type === FormField.FieldType.EMAIL) {
                    val emailPattern =
                        """^[^@]+@[^@.]+(\.[^@.]+)+$""".toRegex()
                    if (!emailPattern.matches(value.toString())) {
                        return false
                    }
                }

                var fieldLength = value.toString().length
                // For phones, the length is the digit count from PhoneNumberEditText, not the text
                // length. It must be exactly 7 or 10, and minLength and maxLength then apply to
                // that count too. For example, "555-1234" has 7 digits.
                if (formField.type === FormField.FieldType.PHONE) {
                    val phoneInput = getEditText() as PhoneNumberEditText
                    fieldLength = phoneInput.getDigits().length
                    if (fieldLength != 7 && fieldLength != 10) {
                        return false
                    }
                }
                // For other types, the length limits compare against the text length. For example,
                // maxLength 35 rejects a 36-character name.
                val min = formField.minLength
                val max = formField.maxLength

                if (min != null && min > fieldLength) {
                    return false
                }
                if (max != null && max < fieldLength) {
                    return false
                }
            }
            return true
        }

        fun isEnabled(): Boolean {
            return rootView.isEnabled
        }

        fun notifyChanged() {
            changeCallback?.run()
        }

        /**
         * Minus subtracts one and plus adds one, treating an empty count as 0. setValue then
         * clamps the result. For example, value 3 with maxValue "3" stays at 3 after plus. On a
         * disabled field, getValue is null and setValue returns early, but notifyChanged still
         * runs.
         */
        fun onStepperClicked(button: View) {
            val value = getValue() as? Int
            setValue((value ?: 0) + (if (button.id == R.id.minus) -1 else 1))
            notifyChanged()
        }

        /**
         * Ignores null values and disabled fields. A checkbox is never restored, so boxes always
         * start unchecked after a rebuild. A NUMBER value must already be an Int.
         */
        fun setValue(value: Any?) {
            if (value == null || !isEnabled()) {
                return
            }
            if (formField.type === FormField.FieldType.CHECKBOX) {
                // checkbox values are not restored
            } else if (formField.type === FormField.FieldType.DATE) {
                (getEditText() as DateEditText).setDate(JsonValues.parseIsoDate(value.toString()))
            } else if (formField.type === FormField.FieldType.NUMBER) {
                var v = value as Int
                val min = formField.minValue?.toInt()
                val max = formField.maxValue?.toInt()

                // Clamps the value to the bounds. Example with min 1 and max 5: a value of 0
                // becomes 1, and 9 becomes 5.
                if (min != null && min > v) {
                    v = min
                } else if (max != null && max < v) {
                    v = max
                }
                val txt = rootView.findViewById<View>(R.id.form_input)
                (txt as TextView).text = v.toString()
            } else if (formField.type === FormField.FieldType.SELECT) {
                // determine index of value in select choices
                val spinner = rootView.findViewById<View>(R.id.form_input) as Spinner
                // indexOf compares with equals against options. A value not among them leaves the
                // spinner on its current item.
                val index = formField.options.indexOf(value)
                if (index != -1) {
                    spinner.setSelection(index)
                }
            } else {
                getEditText()?.setText(value.toString())
            }
        }

        /**
         * Disables both the cell, which isEnabled reads, and the controls the user touches. For
         * number fields, only plus and minus are disabled, and the count TextView follows through
         * the cell's flag alone.
         */
        fun setFieldEnabled(enable: Boolean) {
            rootView.setEnabled(enable)
            if (formField.type === FormField.FieldType.NUMBER) {
                rootView.findViewById<View>(R.id.plus).setEnabled(enable)
                rootView.findViewById<View>(R.id.minus).setEnabled(enable)
            } else if (formField.type === FormField.FieldType.CHECKBOX) {
                rootView.findViewById<View>(R.id.form_input).setEnabled(enable)
            } else if (formField.type === FormField.FieldType.SELECT) {
                rootView.findViewById<View>(R.id.form_input).setEnabled(enable)
            } else {
                getEditText()?.apply {
                    setEnabled(enable)
                }
                // Shows the placeholder only while the field is enabled, so a disabled field
                // displays no hint.
                if (enable) {
                    getEditText()?.hint = formField.placeholder
                } else {
                    // no placeholder while the field is disabled
                    getEditText()?.hint = null
                }
            }
        }
    }

    /**
     * onCreate replaces this list. FormBuilder appends and removes guest wrappers through the
     * companion's getFormFields, and when shrinking it drops the last two entries, so guest
     * wrappers must stay at the end.
     */
    private var formFields: MutableList<FieldWrapper> = ArrayList()

    /**
     * Used when there is nothing to choose: no employees, or no services. It shows a toast, opens
     * StoreInfo and finishes this activity.
     */
    private fun redirectToStoreInfo() {
        this.showToastOnUiThread(getString(R.string.no_locations))

        // starting here completely closes CheckIn
        this.startActivity(Intent(this.getApplicationContext(), StoreInfo::class.java))
        finish()
    }

    private fun findFormContainer(): TableLayout {
        return findViewById<View>(R.id.form_container) as TableLayout
    }

    /**
     * Matches by identity with the wrapper's form_input view, so only the exact CheckBox instance
     * that fired is found.
     */
    private fun findFormFieldForCheckBox(list: List<FieldWrapper>, box: CheckBox): FieldWrapper? {
        for (c in list) {
            if (c.formField.type === FormField.FieldType.CHECKBOX) {
                val chkBox = c.rootView.findViewById<View>(R.id.form_input)
                if (chkBox === box) {
                    return c
                }
            }
        }
        return null
    }

    /**
     * Returns an empty list when there is no store, so performCheckIn then redirects.
     */
    private fun getServices(): List<Product> = store?.products ?: ArrayList()

    /**
     * Enables every other field whose groupKey is listed in c's choices when checked, and disables
     * it otherwise. With null c or empty choices, nothing changes.
     */
    private fun syncCheckboxGroup(list: List<FieldWrapper>, c: FieldWrapper?, checked: Boolean) {
        val choices = c?.formField?.choices
        if (choices != null && choices.isNotEmpty()) {
            for (c2 in list) {
                // Fields whose group key is listed in this checkbox's choices follow its checked
                // state; the checkbox itself is skipped.
                if (c2 !== c && choices.contains(c2.formField.groupKey)) {
                    c2.setFieldEnabled(checked)
                }
            }
        }
    }

    override fun getLogTag(): String = "CheckIn"

    override fun refreshViews() {
        super.refreshViews()
        updateSubtitle()
    }

    /**
     * The action button is enabled after every base update, whatever the form's state. Validity is
     * handled in canCheckIn instead.
     */
    override fun updateButtonEnabled() {
        super.updateButtonEnabled()

        actionButton?.apply {
            isEnabled = true
        }
    }

    /**
     * Only ever hides the summary view when the subtitle is empty; nothing here shows it again.
     */
    override fun updateSubtitle() {
        super.updateSubtitle()

        if (getSubtitleText().isEmpty()) {
            summaryView?.visibility = View.GONE
        }
    }

    /**
     * Saves the form values and clears pending state before branching. When the store chooses
     * employees, it opens SelectEmployee, or redirects when there are none, without setting
     * customer or service. Otherwise Customer.getNextAvailable becomes the customer, and the
     * number of services decides: more than one opens SelectService, exactly one is chosen
     * directly, and none redirects.
     */
    override fun performCheckIn() {
        // save the values
        nciApp.sessionStore.saveFormValues(collectFormValues())

        nciApp.clearPending()

        val store = this.store
        if (store != null && store.isChooseEmployee) {
            if (store.hasEmployees()) {
                val intent = Intent(this, SelectEmployee::class.java)
                startActivityForResult(intent, 1)
                refreshViews()
            } else {
                redirectToStoreInfo()
            }
            return
        }
        nciApp.customer = Customer.getNextAvailable()
        if (getServices().size > 1) {
            // start the activity to select service
            val intent = Intent(this, SelectService::class.java)
            startActivityForResult(intent, 1)
            refreshViews()
        } else if (getServices().size == 1) {
            // if there is only one service, carry on with that service
            nciApp.service = setOf(getServices()[0])
            if (this.store?.isAppointmentBased == true) {
                // An appointment-based store asks for the appointment times of the single service;
                // any other continues with the base check-in flow.
                fetchAppointmentTimes(-1L, listOf(getServices()[0].id))
            } else {
                super.performCheckIn()
            }
        } else {
            redirectToStoreInfo()
        }
    }

    /**
     * Runs on every onResume. It passes each label through applyOverride and colors the plus and
     * minus buttons of number fields with the branding's default color, or Color.BLUE when there
     * is no branding.
     */
    protected fun applyInfoMap(infoMap: LocalizedStrings) {
        for (c in formFields) {
            // formLayout title
            val lbl = c.getLabelView()
            if (lbl != null) {
                lbl.text = infoMap.applyOverride(lbl.text.toString())

                // number controls?
                if (c.formField.type === FormField.FieldType.NUMBER) {
                    val ctrl = c.rootView
                    val minusBg = ctrl.findViewById<View>(R.id.minus).background
                    val plusBg = ctrl.findViewById<View>(R.id.plus).background
                    val color = infoMap.branding?.defaultColor ?: Color.BLUE
                    // createButton sets a background resource on both buttons, so these
                    // backgrounds exist.
                    tintDrawables(minusBg!!, plusBg!!, color)
                }
            }
        }
    }

    /**
     * Recurses through state lists and first layers until it reaches GradientDrawables, which it
     * fills with the color. Both drawables are walked in step, so they need the same structure;
     * drawableB is cast to LayerDrawable whenever drawableA is one.
     */
    protected fun tintDrawables(drawableA: Drawable, drawableB: Drawable, color: Int) {
        if (drawableA is StateListDrawable) {
            // darker color for the focused and pressed states
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            // Darkens by scaling the HSV value by 0.8. For example, pure blue with value 1.0
            // becomes value 0.8 at the same hue and saturation.
            hsv[2] *= .8f
            val pressedColor = Color.HSVToColor(hsv)

            // setState changes which child current returns, so each state is selected before its
            // child is tinted. The original state is saved here and restored at the end so the
            // buttons look unchanged.
            val curDrawableState = drawableA.state
            drawableA.setState(intArrayOf())
            drawableB.setState(intArrayOf())
            val drawables = arrayOf<Drawable>(drawableA, drawableB)

            // default (unfocused / released) color
            tintDrawables(drawables[0].current, drawables[1].current, color)

            // focused
            drawableA.setState(intArrayOf(android.R.attr.state_focused))
            drawableB.setState(intArrayOf(android.R.attr.state_focused))
            tintDrawables(drawables[0].current, drawables[1].current, pressedColor)

            // clicked / pressed
            drawableA.setState(intArrayOf(android.R.attr.state_pressed))
            drawableB.setState(intArrayOf(android.R.attr.state_pressed))
            tintDrawables(drawables[0].current, drawables[1].current, pressedColor)

            // reset to whatever was already set
            drawableA.setState(curDrawableState)
            drawableB.setState(curDrawableState)
        } else if (drawableA is LayerDrawable) {
            // Only the bottom layer of a LayerDrawable is tinted.
            val aa = drawableA.getDrawable(0)
            val bb = (drawableB as LayerDrawable).getDrawable(0)
            tintDrawables(aa, bb, color)
        } else if (drawableA is GradientDrawable) {
            drawableA.setColor(color)
            if (drawableB is GradientDrawable) {
                drawableB.setColor(color)
            }
        }
    }

    /**
     * Returns false at once when there is no store or it has no products. Otherwise every field is
     * visited even after a failure, so each gets its background reset or marked. Only the first
     * invalid field gets focus, because valid is still true when it is reached. With markRequired
     * false, invalid fields keep whatever background they had.
     */
    override fun canCheckIn(markRequired: Boolean): Boolean {
        // must have products
        val store = this.store
        if (store == null || !store.hasProducts()) {
            return false
        }
        var valid = true

        // all fields must be valid
        for (c in formFields) {
            if (c.isValid()) {
                c.getInputView()?.setBackgroundDrawable(
                    ContextCompat.getDrawable(
                        this, FormBuilder.resolver.getDefaultBackground(c.formField.displayType)
                    )
                )
            } else {
                if (markRequired && c.getInputView() != null) {
                    c.getInputView()?.setBackgroundDrawable(
                        ContextCompat.getDrawable(
                            this, FormBuilder.resolver.getAltBackground(c.formField.displayType)
                        )
                    )
                    // focus on first invalid field
                    if (valid) {
                        c.getInputView()?.requestFocus()
                    }
                }
                valid = false
            }
        }
        return valid
    }

    /**
     * Null values from disabled fields and empty numbers are left out. A later field with the same
     * name overwrites an earlier one. performCheckIn and onSaveInstanceState both use this map.
     */
    protected fun collectFormValues(): Map<String, Any> {
        val values: MutableMap<String, Any> = HashMap(formFields.size)
        for (c in formFields) {
            val value = c.getFormattedValue()
            if (value != null) {
                values[c.formField.name] = value
            }
        }
        return values
    }

    /**
     * Ignores checkboxes that do not belong to a wrapper. Otherwise it syncs the group first, then
     * notifies, so the refresh sees the new enabled states.
     */
    protected fun onCheckboxChanged(checkbox: CheckBox, checked: Boolean) {
        val c = findFormFieldForCheckBox(formFields, checkbox)
        if (c != null) {
            // fields listed in the checkbox's choices are enabled only while it is checked
            syncCheckboxGroup(formFields, c, checked)
            c.notifyChanged()
        }
    }

    /**
     * Uses the session-saved values when the saved instance state gave none. Builds each field
     * with ids from 101 upward, restores values, connects the change callback and chains keyboard
     * focus. Finishes by wiring checkbox groups. Returns an empty list when there is no store.
     */
    protected fun buildFormFields(
        _formFields: List<FormField>,
        _formValues: Map<String, Any?>,
    ): MutableList<FieldWrapper> {
        val list = _formFields.toMutableList()
        var formValues = _formValues

        if (formValues.isEmpty()) {
            formValues = nciApp.sessionStore.formValues
        }
        val fields = ArrayList<FieldWrapper>(list.size)
        val builder = FormBuilder(this.findFormContainer(), this)
        val store = this.store
        // Guest name fields are added before building, so their saved values restore too. The
        // builder's guestCount is also set here, and later stepper presses measure their change
        // from it.
        if (store != null && store.isCollectMultipleNames) {
            // add guest name fields for a restored number of guests
            val guestField = list.firstOrNull { isGuestField(it) }

            if (guestField != null) {
                val savedValue = formValues[guestField.name]
                if (savedValue != null) {
                    // A saved count n yields n − 1 guest pairs, numbered 2 to n. For example, a
                    // saved 3 gives count 2, which adds Guest 2 and Guest 3. A saved 1 gives diff
                    // 0, which adds nothing.
                    val count = savedValue.toString().toInt() - 1
                    list.addAll(builder.addGuests(count, count, store, false))
                }
            }
        }

        // find out which fields are in list-groups (have item-choices that match others)
        val groupFields: MutableList<String> = mutableListOf()

        // Collects every group key that some field lists as a choice. A field whose key is in this
        // list is a group member, controlled by a checkbox.
        for (m in list) {
            groupFields.addAll(m.choices)
        }
        // Incremented before each build, so the first id is 101. Number, checkbox and select
        // fields take an id too, though they do not use it.
        var nextFieldId = 100
        val onChangeCallback = Runnable { refreshForm(this) }
        var prevView: View? = null

        for (m in list) {
            if (store != null) {
                nextFieldId++
                val c = builder.buildField(m, store, nextFieldId)
                if (c != null) {
                    // Only fields flagged isNotCustomerCount get their saved value. The rest keep
                    // what buildField set, for example 0 for a number.
                    if (m.isNotCustomerCount) {
                        c.setValue(formValues[m.name])
                    }
                    fields.add(c)

                    c.changeCallback = onChangeCallback
                    // Only EditText fields join the focus chain, and nextFocusDownId points at the
                    // current field's id. A group member is not linked from its predecessor, but
                    // it still becomes prevView, so the next field is linked from it.
                    val editText = c.getEditText()
                    if (editText != null) {
                        // group-members should not be the next tabbable elements - skip over them
                        val inChoiceList = groupFields.contains(m.groupKey)
                        if (prevView != null && !inChoiceList) {
                            prevView.nextFocusDownId = nextFieldId
                        }
                        prevView = editText
                    }
                }
            }
        }
        // Passes the last used id to the builder, so guest fields added later by the stepper
        // continue the sequence. endRow then closes any half-filled row.
        builder.setNextFieldId(nextFieldId)
        builder.endRow()

        val checkListener =
            CompoundButton.OnCheckedChangeListener { button, checked ->
                onCheckChanged(
                    this,
                    button,
                    checked
                )
            }

        // Checkboxes always start unchecked, so their group members start disabled. That also
        // makes the restored values of those members read as null until the box is checked.
        for (c in fields) {
            if (c.formField.type === FormField.FieldType.CHECKBOX) {
                syncCheckboxGroup(fields, c, false)
                val chkBox =
                    c.rootView.findViewById<View>(R.id.form_input) as CheckBox
                chkBox.setOnCheckedChangeListener(checkListener)
            }
        }
        return fields
    }

    /**
     * Hides the keyboard first. When the store closes within 0 to 30 minutes, the user must
     * confirm before the base checkMeIn runs; Cancel only prints. For example, 0 and 1 show "1
     * minute", and 15 shows "15 minutes".
     */
    override fun checkMeIn(v: View) {
        // hide the keyboard before putting up a message
        dismissKeyboard(v)
        // if the store closes soon, ask the user to confirm before checking in
        val store = this.store
        if (store != null && store.minutesUntilClose >= 0 && store.minutesUntilClose <= 30) {
            // closing soon
            var wait = "${kotlin.math.max(1, store.minutesUntilClose)} minute"

            if (store.minutesUntilClose > 1) {
                // pluralize for more than one minute
                wait += "s"
            }
            val ad = AlertDialog.Builder(this)
            ad.setTitle("${JsonValues.capitalize(strings.locationType)} ${getString(R.string.is_closing)}")
            ad.setMessage(
                "This ${
                    strings.locationType
                } closes in $wait, at ${store.todayHours}. Please arrive prior to closing time."
            )
            ad.setNegativeButton(getString(R.string.cancel), ::onCancelDialog)
            ad.setPositiveButton(getString(R.string.ok)) { _, _ ->
                super.checkMeIn(v)
            }
            ad.show()
        } else {
            super.checkMeIn(v)
        }
    }

    public override fun dismissKeyboard(v: View) {
        super.dismissKeyboard(v)
    }

    override fun getStepNumber(): Int {
        // CheckIn is step 1.
        return 1
    }

    /**
     * The layout must be set before buildFormFields looks up form_container. The saved values are
     * read under the same "formValues" key that onSaveInstanceState writes. Field definitions are
     * chosen by strings.category, with an empty string when there is none.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkin)

        nextButton.visibility = View.VISIBLE

        val formValues: Map<String, Any?> = nciApp.loadFormValues(
            savedInstanceState,
            "formValues",
            emptyMap()
        ) ?: emptyMap()
        // No store gives an empty field list, and buildFormFields then builds nothing.
        val formFields: List<FormField> =
            store?.getFormFields(strings.category ?: "") ?: ArrayList<FormField>()
        // Assigned before refreshViews, so the refresh and the listeners see the built wrappers.
        this.formFields = buildFormFields(formFields, formValues)

        refreshViews()

        // hide the form root from accessibility and dismiss the keyboard when it gets focus
        val scrollView = findViewById<View>(R.id.form_root)
        scrollView.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO

        // Focus on the scroll view hides the keyboard, using the first field that has an EditText.
        scrollView.setOnFocusChangeListener { v, hasFocus ->
            dismissKeyboardOnFocus(
                this,
                v,
                hasFocus
            )
        }
    }

    /**
     * Re-applies the label overrides and stepper colors. Only the first field with an EditText is
     * considered for focus: it takes focus if empty, and the loop stops there either way.
     */
    override fun onResume() {
        super.onResume()
        applyInfoMap(strings)

        // set focus on first input if it is empty
        for (w in formFields) {
            val input = w.getEditText()
            if (input != null) {
                if (input.text.toString().isEmpty()) {
                    input.requestFocus()
                }
                break
            }
        }
    }

    /**
     * Dates are already ISO strings from getFormattedValue, so the map goes into JSONObject as
     * strings, numbers and booleans. onCreate reads it back under the same key.
     */
    override fun onSaveInstanceState(outAppState: Bundle) {
        val map = collectFormValues()
        outAppState.putString(
            "formValues",
            JSONObject(map).toString()
        )
        super.onSaveInstanceState(outAppState)
    }

    override fun getSubtitleText(): String {
        return strings.personalInfoLabel ?: ""
    }

    /**
     * Lays fields into TableRows. A FULL field takes a row alone, and other display types pair two
     * per row. A BREAK_HALF field that starts a row gets an empty filler cell, so it takes half
     * the width. currentRow holds a row waiting for its second cell. nextFieldId and guestCount
     * carry state for guest fields added later by the stepper.
     */
    class FormBuilder(private val container: TableLayout, private val activity: CheckIn) {
        private val density: Float = container.context.getResources().getDisplayMetrics().density
        private var nextFieldId = 0
        private var currentRow: TableRow? = null
        private var guestCount = 0

        /**
         * Plus and minus share one listener, which tells them apart by id. The layout params put
         * plus at the right edge and minus to its left.
         */
        fun createButton(
            field: RelativeLayout,
            id: Int,
            listener: View.OnClickListener?,
        ): Button {
            val btn = Button(field.context, null, R.style.RoundButton)
            btn.setId(id)
            btn.setLayoutParams(buildButtonParams(id))
            btn.gravity = Gravity.CENTER
            btn.setBackgroundResource(if (id == R.id.plus) R.drawable.plus else R.drawable.minus)
            btn.setOnClickListener(listener)
            field.addView(btn)
            return btn
        }

        /**
         * guestCount is the new number of guest pairs and diff is the change. A positive diff
         * appends diff pairs of HALF NAME fields named name<index> and lastName<index>; with
         * addFields, it also builds them into the container and the activity's list. A negative
         * diff removes one pair: the last container row and the last two wrappers. Returns only
         * the FormFields created.
         */
        fun addGuests(
            guestCount: Int,
            diff: Int,
            store: Store,
            addFields: Boolean,
        ): MutableList<FormField> {
            this.guestCount = guestCount
            val list = ArrayList<FormField>()
            if (diff == 0) {
                return list
            }
            if (diff > 0) {
                for (i in 0..<diff) {
                    // guest numbering starts at 2
                    val index = (guestCount - diff + i + 2).toString()

                    val c1 = FormField(
                        FormField.DisplayType.HALF,
                        "Guest $index",
                        35,
                        null,
                        1,
                        null,
                        "name$index",
                        "First name",
                        true,
                        FormField.FieldType.NAME,
                        """{"fr":{"l":"Invité $index","h":"Prénom"}}"""
                    )
                    // The empty label keeps this field in the same row as its first-name partner,
                    // because only labels of the form "Guest <n>" break the row in buildField.
                    val c2 = FormField(
                        FormField.DisplayType.HALF,
                        "",
                        35,
                        null,
                        1,
                        null,
                        "lastName$index",
                        "Last name",
                        true,
                        FormField.FieldType.NAME,
                        """{"fr":{"h":"Nom de famille"}}"""
                    )

                    list.add(c1)
                    list.add(c2)

                    if (addFields) {
                        // ++nextFieldId continues after the ids buildFormFields used, so the new
                        // inputs do not collide with existing ones.
                        val formField1 = buildField(c1, store, ++nextFieldId)
                        if (formField1 != null) {
                            getFormFields(activity).add(
                                formField1
                            )
                        }

                        val formField2 = buildField(c2, store, ++nextFieldId)
                        if (formField2 != null) {
                            getFormFields(activity).add(
                                formField2
                            )
                        }
                    }
                }
            } else {
                // Each guest pair shares one TableRow: the "Guest" label starts a fresh row, and
                // the half-width last-name field joins it. So one row matches two wrappers.
                container.removeViewAt(container.childCount - 1)
                getFormFields(activity)
                    .removeAt(getFormFields(activity).size - 1)
                getFormFields(activity)
                    .removeAt(getFormFields(activity).size - 1)
            }

            return list
        }

        /**
         * Decides whether this field joins the pending half row or starts a new one. A FULL field
         * always starts a row. Any non-FULL field joins when a row is pending. When none is
         * pending, HALF and JOIN_ types leave the new row pending, while BREAK_HALF adds a filler
         * cell and closes it.
         */
        fun startRow(displayType: FormField.DisplayType): LinearLayout {
            val joinWithPrevious =
                currentRow != null && displayType != FormField.DisplayType.FULL
            val joinWithNext =
                currentRow == null && displayType != FormField.DisplayType.FULL && displayType != FormField.DisplayType.BREAK_HALF

            // join/split rows as necessary
            val row =
                if (joinWithPrevious) (currentRow ?: TableRow(container.context)) else TableRow(
                    container.context
                )

            if (!joinWithPrevious) {
                // new row: add it to the container
                row.setPadding(
                    dp(15),
                    dp(5),
                    dp(15),
                    dp(5)
                )
                container.addView(row)
            }

            // close the pending half row before starting a new one
            if (!joinWithPrevious && currentRow != null) {
                endRow()
            }
            currentRow = if (joinWithNext) row else null

            val linearLayout = addCell(row, displayType)

            if (!joinWithPrevious && displayType == FormField.DisplayType.BREAK_HALF) {
                // add an extra column, so field will only fill half-width
                addCell(row, FormField.DisplayType.BREAK_HALF)
            }
            return linearLayout
        }

        /**
         * Each cell has width 1 and weight 1, so cells in a row share the width about equally, and
         * one filler cell halves a field. JOIN_RIGHT drops the right padding and JOIN_LEFT the
         * left, so joined inputs meet.
         */
        fun addCell(currentRow: TableRow, displayType: FormField.DisplayType): LinearLayout {
            // add this field to the row
            val linearLayout = LinearLayout(currentRow.context)
            val params: TableRow.LayoutParams =
                TableRow.LayoutParams(
                    1,
                    TableRow.LayoutParams.WRAP_CONTENT, 1.0f
                )
            linearLayout.setLayoutParams(params)
            linearLayout.setOrientation(LinearLayout.VERTICAL)

            // padding based on alignment mode
            var lpad = dp(5)
            var rpad = dp(5)
            if (displayType == FormField.DisplayType.JOIN_RIGHT) {
                rpad = 0
            } else if (displayType == FormField.DisplayType.JOIN_LEFT) {
                lpad = 0
            }
            linearLayout.setPadding(lpad, 0, rpad, 0)
            currentRow.addView(linearLayout)
            return linearLayout
        }

        /**
         * Fills a pending half row with an empty cell. It leaves currentRow set, so callers clear
         * it when a fresh row must follow.
         */
        fun endRow() {
            if (currentRow != null) {
                // when a row is ended, we'll add another cell
                addCell(currentRow!!, FormField.DisplayType.BREAK_HALF)
            }
        }

        /**
         * The buttons are 30dp square, vertically centered and aligned to the count's baseline.
         * The 10dp margin separates minus from plus.
         */
        fun buildButtonParams(i: Int): RelativeLayout.LayoutParams {
            val params = RelativeLayout.LayoutParams(dp(30), dp(30))
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            params.addRule(RelativeLayout.ALIGN_BASELINE, R.id.form_input)
            if (i == R.id.plus) {
                // rightmost position
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            } else {
                // left of the plus button
                params.addRule(RelativeLayout.LEFT_OF, R.id.plus)
                params.rightMargin = dp(10)
            }
            return params
        }

        /**
         * Every number stepper goes through here; only the "guests" field of a multi-name store
         * also changes guest rows. For example, if guestCount is 1 and plus makes the value 3,
         * then diff is 3 − 1 − 1 = 1 and Guest 3 is added. A clamped, unchanged value gives diff
         * 0.
         */
        fun onGuestStepped(wrapper: FieldWrapper, button: View, store: Store) {
            wrapper.onStepperClicked(button)
            if (isGuestField(wrapper.formField) && store.isCollectMultipleNames) {
                val guestCount = wrapper.getFormattedValue() as Int
                val diff = guestCount - 1 - this.guestCount

                addGuests(guestCount - 1, diff, store, true)
                // The buildFormFields loop never reaches the new guest wrappers, so they get the
                // stepper's callback here.
                getFormFields(activity).forEach { it.changeCallback = wrapper.changeCallback }
            }
        }

        // accepts "PT0S" (today), "P<n>M" (today plus n months) or an ISO date
        fun resolveDateRule(date: String?, d: Date): Date? {
            // A null rule means no bound. Any other "P" form gives null too, as does a number that
            // does not parse.
            if (date == null) {
                return null
            }
            if (date.startsWith("P")) {
                if (date == "PT0S") {
                    return d
                }
                if (date.endsWith("M")) {
                    try {
                        // Takes the text between "P" and "M": "P12M" gives 12. toInt accepts a
                        // sign, so "P-1M" moves back one month.
                        val months = date.substring(1, date.length - 1).toInt()
                        val calendar = Calendar.getInstance()
                        calendar.time = d
                        calendar.add(Calendar.MONTH, months)
                        return calendar.time
                    } catch (e: NumberFormatException) {
                        return null
                    }
                }
                return null
            }
            return JsonValues.parseIsoDate(date)
        }

        // dp = actual (pixels) = (dp * density)
        fun dp(pixels: Int): Int {
            // Truncates toward zero. For example, 15 dp at density 2.625 gives 39 px.
            return (pixels * density).toInt()
        }


        fun setNextFieldId(id: Int) {
            this.nextFieldId = id
        }

        /**
         * Appends to the existing filters instead of replacing them.
         */
        fun addMaxLength(edit: EditText, maxLength: Int) {
            edit.filters += InputFilter.LengthFilter(maxLength)
        }

        /**
         * Returns null for a LABEL field, which gets its own full-width row and no wrapper. Every
         * other type gets a cell from startRow, an optional label, and one input wired to notify
         * the wrapper. Text-like inputs then get the hint, background and padding.
         */
        fun buildField(formField: FormField, store: Store, inputId: Int): FieldWrapper? {
            val type: FormField.FieldType = formField.type

            // html label (optional)
            val descr =
                HtmlTemplate.factory.parse(formField.label)
            val html: Spanned? = descr?.toSpanned(null)
            // A label rendering as "Guest <n>" closes any pending half row, so each guest pair
            // starts a fresh row. A null label renders as "null" and does not match.
            if (html.toString().matches("^Guest \\d+$".toRegex())) {
                this.endRow()
                this.currentRow = null
            }

            val labelFontColor =
                container.getContext().getResources().getColor(R.color.label_foreground)

            if (type === FormField.FieldType.LABEL) {
                val context = container.context
                val label = TextView(context)
                label.movementMethod = LinkMovementMethod.getInstance() // make links clickable

                label.setId(R.id.form_field_label)
                label.setLayoutParams(
                    TableRow.LayoutParams(
                        1,
                        TableRow.LayoutParams.WRAP_CONTENT, 1.0f
                    )
                )
                label.text = html
                label.setPadding(dp(20), dp(5), dp(20), dp(5))
                label.setMaxLines(Int.MAX_VALUE)
                label.setTextColor(labelFontColor)
                val row = TableRow(context)
                row.addView(label)
                container.addView(row)

                // start a new row
                this.endRow()
                currentRow = null
                return null
            }

            // build layout (using incrementing edit box IDs)
            val linearLayout = startRow(formField.displayType)

            linearLayout.importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            val c = FieldWrapper(formField, linearLayout, inputId)

            // add label before input
            if (formField.displayType != FormField.DisplayType.FULL || (html != null) && (html.toString().length > 0)) {
                val label = TextView(linearLayout.context, null, R.style.RoundButton)
                label.movementMethod =
                    LinkMovementMethod.getInstance() // make links clickable

                label.setId(R.id.form_field_label)
                label.setTextColor(labelFontColor)
                label.text = html
                label.setPadding(0, dp(5), 0, dp(5))
                label.setSingleLine()
                label.ellipsize = TextUtils.TruncateAt.END

                linearLayout.addView(label)
            }

            when (type) {
                FormField.FieldType.CHECKBOX -> {
                    val chkBox = CheckBox(linearLayout.context)
                    chkBox.text = formField.localizedDescription
                    chkBox.setTextColor(labelFontColor)
                    chkBox.setId(R.id.form_input)
                    if (formField.isSmall) {
                        chkBox.textSize = 12f
                    }
                    linearLayout.addView(chkBox)
                }

                FormField.FieldType.DATE -> {
                    val dateInput = DateEditText(linearLayout.context, null)
                    dateInput.setId(inputId)
                    // Both bounds are resolved once, against today's normalized date at build
                    // time.
                    val today = DateEditText.normalize(Date())
                    dateInput.setMinDate(resolveDateRule(formField.minValue, today))
                    dateInput.setMaxDate(resolveDateRule(formField.maxValue, today))
                    dateInput.addDateChangeListener(object : DateSetListener {
                        override fun onDateChanged(view: DateEditText, before: Date?, after: Date?) {
                            c.notifyChanged()
                        }
                    })
                    linearLayout.addView(dateInput)
                }

                FormField.FieldType.NUMBER -> {
                    // build number field layout
                    val numType = RelativeLayout(linearLayout.context)

                    // Both buttons route through onGuestStepped, which handles the stepping for
                    // every number field, not only guests.
                    val changeCallback =
                        View.OnClickListener { v -> onGuestStepped(c, v, store) }

                    val label = RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                    )
                    label.addRule(RelativeLayout.CENTER_VERTICAL)
                    label.addRule(RelativeLayout.ALIGN_PARENT_LEFT)

                    // number text field
                    val numCount = TextView(
                        numType.context
                    )
                    numCount.setId(R.id.form_input)
                    numCount.setTextColor(labelFontColor)
                    numCount.setLayoutParams(label)
                    numCount.setPadding(dp(8), 0, 0, 0)
                    numType.addView(numCount)

                    // add "+" and "-" buttons
                    createButton(numType, R.id.plus, changeCallback)
                    createButton(numType, R.id.minus, changeCallback)
                    linearLayout.addView(numType)

                    // default #
                    c.setValue(0)
                }

                FormField.FieldType.SELECT -> {
                    // dropdown list
                    val selectInput = Spinner(linearLayout.context)

                    val adapter = ArrayAdapter<String>(
                        linearLayout.context,
                        android.R.layout.simple_spinner_item, formField.options
                    )
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    selectInput.setAdapter(adapter)
                    selectInput.setId(R.id.form_input)
                    selectInput.setBackgroundResource(resolver.getDefaultBackground(formField.displayType))
                    selectInput.setPadding(dp(8), dp(10), dp(8), dp(10))
                    selectInput.onItemSelectedListener =
                        object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parent: AdapterView<*>?,
                                view: View?,
                                position: Int,
                                id: Long
                            ) {
                                c.notifyChanged()
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) {
                            }
                        }

                    // If the item get focus, the spinner must open
                    selectInput.isFocusableInTouchMode = true
                    selectInput.onFocusChangeListener =
                        View.OnFocusChangeListener { v, hasFocus ->
                            openSpinnerOnFocus(
                                selectInput,
                                v,
                                hasFocus
                            )
                        }

                    linearLayout.addView(selectInput)
                }

                FormField.FieldType.PHONE -> {
                    // phone number field
                    val phoneInput = PhoneNumberEditText(linearLayout.context, null)
                    phoneInput.setId(inputId)

                    // allow formatting as 3-4; ex: XXX-XXXX
                    if (formField.maxLength != null && formField.maxLength == 7) {
                        this.addMaxLength(phoneInput, 8)
                    }

                    // allow partial phone numbers
                    if (formField.minLength != null && formField.minLength <= 7) {
                        phoneInput.setPartialValid(true)
                    }
                    phoneInput.setEmptyValid(!formField.isRequired)
                    phoneInput.setValidityChangeListener { c.notifyChanged() }
                    linearLayout.addView(phoneInput)
                }

                else -> {
                    // text, name, digits, email, etc.
                    val edit = EditText(linearLayout.context)
                    edit.setId(inputId)
                    if (formField.maxLength != null) {
                        addMaxLength(edit, formField.maxLength)
                    }

                    // mask for names
                    if (type === FormField.FieldType.NAME) {
                        edit.addTextChangedListener(InputSanitizer.getNameWatcher(c))
                        edit.inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_CAP_WORDS
                    } else if (type === FormField.FieldType.DIGITS) {
                        edit.addTextChangedListener(InputSanitizer.getDigitsWatcher(c))
                        edit.inputType = InputType.TYPE_CLASS_NUMBER
                    } else if (type === FormField.FieldType.EMAIL) {
                        edit.addTextChangedListener(InputSanitizer.getRefreshWatcher(c))
                        edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    } else {
                        edit.addTextChangedListener(InputSanitizer.getRefreshWatcher(c))
                        edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    }
                    linearLayout.addView(edit)
                }
            }

            // Non-null only for text-like inputs, including date and phone fields. Their own saved
            // state is turned off, and restoration goes through setValue in buildFormFields
            // instead.
            val input = c.getEditText()

            if (input != null) {
                input.setSaveEnabled(false)

                input.hint = formField.placeholder
                input.setBackgroundResource(resolver.getDefaultBackground(formField.displayType))
                input.setPadding(dp(8), dp(10), dp(8), dp(10))
            }
            return c
        }

        private fun openSpinnerOnFocus(selectInput: Spinner, v: View?, hasFocus: Boolean) {
            if (hasFocus && selectInput.windowToken != null) {
                selectInput.performClick()
            }
        }

        /**
         * Each invalid drawable mirrors the default one for the same display type, so canCheckIn
         * can swap between them without changing the joined shape.
         */
        companion object resolver {
            fun getDefaultBackground(displayType: FormField.DisplayType?): Int {
                return when (displayType) {
                    FormField.DisplayType.JOIN_LEFT -> R.drawable.edittext_joined_left
                    FormField.DisplayType.JOIN_RIGHT -> R.drawable.edittext_joined_right
                    else -> R.drawable.edittext
                }
            }

            fun getAltBackground(displayType: FormField.DisplayType?): Int {
                return when (displayType) {
                    FormField.DisplayType.JOIN_LEFT -> R.drawable.edittext_joined_left_invalid
                    FormField.DisplayType.JOIN_RIGHT -> R.drawable.edittext_joined_right_invalid
                    else -> R.drawable.edittext_invalid
                }
            }
        }

        /**
         * Rebuilding the form on a new builder always starts from an empty container.
         */
        init {
            // clear any previous content
            container.removeAllViews()
            container.isSaveFromParentEnabled = false // shared ids (form_input, plus, minus): values go by "formValues"
        }
    }

    /**
     * Lets FormBuilder and the listeners reach the activity's private formFields and methods
     * through a CheckIn reference.
     */
    companion object {
        private fun getFormFields(checkIn: CheckIn): MutableList<FieldWrapper> {
            return checkIn.formFields
        }

        private fun isGuestField(field: FormField): Boolean {
            // The field named "guests" is the stepper that drives the extra guest name fields for
            // stores that collect multiple names.
            return field.name == "guests"
        }

        private fun onCancelDialog(di: DialogInterface, i: Int) {
            println("cancel")
        }

        /**
         * Uses the first field that has an EditText as the view for hiding the keyboard. When no
         * field has one, nothing happens.
         */
        private fun dismissKeyboardOnFocus(checkIn: CheckIn, v: View, hasFocus: Boolean) {
            if (hasFocus) {
                var input: EditText? = null
                val iterator = checkIn.formFields.iterator()
                while (input == null && iterator.hasNext()) {
                    input = iterator.next().getEditText()
                }
                if (input != null) {
                    checkIn.dismissKeyboard(
                        input
                    )
                }
            }
        }

        private fun refreshForm(checkIn: CheckIn) {
            checkIn.refreshViews()
        }

        /**
         * The listener is only attached to CheckBox inputs, so this cast holds.
         */
        private fun onCheckChanged(
            checkIn: CheckIn,
            buttonView: CompoundButton,
            isChecked: Boolean,
        ) {
            checkIn.onCheckboxChanged(buttonView as CheckBox, isChecked)
        }
    }
}
