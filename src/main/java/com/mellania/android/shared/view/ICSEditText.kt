package com.mellania.android.shared.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that hands key events to a listener before the input method sees them, so a screen
 * can react to BACK while the keyboard is up.
 */
class ICSEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    fun interface KeyPreImeListener {
        /** @return true when the event was handled and must not reach the input method. */
        fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean
    }

    private var keyPreImeListener: KeyPreImeListener? = null

    fun setKeyPreImeListener(listener: KeyPreImeListener?) {
        keyPreImeListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // The listener is asked first. When it returns true, the superclass is never called and
        // the input method does not see the event. With no listener, or a false answer, the event
        // goes through as usual.
        return keyPreImeListener?.onKeyPreIme(keyCode, event) == true || super.onKeyPreIme(keyCode, event)
    }
}
