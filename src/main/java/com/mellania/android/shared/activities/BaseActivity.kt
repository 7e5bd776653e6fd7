package com.mellania.android.shared.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mellania.android.shared.R
import tasks.ColorPalette
import common.Result
import common.ResultCallback
import java.util.regex.Pattern

/**
 * Base screen with back, next and title views plus a handler that exists only between onResume and
 * onPause.
 */
abstract class BaseActivity : AppCompatActivity() {
    /**
     * @return The current interactive state of this activity.
     */
    val isInteractive: Boolean
        get() = interactive
    private var interactive = false
    protected var handler: Handler? = null
        private set

    /**
     * Dismisses the on-screen keyboard using a parent view of the keyboard.
     * @param v A parent of the keyboard.
     */
    open fun dismissKeyboard(v: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Handle the Next button's onclick event.  This default implementation does nothing.  Derived
     * classes will override this method to implement actual behavior.
     * @param view The button view that was clicked.
     */
    open fun goNext(view: View?) {
        // nothing in abstract base class
    }

    /**
     * Handles the back button being pressed by the user.  This method will simply call the default
     * behavior for the Android OS to go back to the previous page.
     * @param v The back button that was clicked;  this value is ignored.
     */
    fun goBack(v: View?) {
        // Bypasses the interactive check in onBackPressed, so the on-screen back button works
        // while the window is non-interactive.
        super.onBackPressed()
    }

    /**
     * Handles the device's back button being pressed.  This method will suppress any back behavior
     * if the activity is not in the "interactive" state.
     */
    override fun onBackPressed() {
        // The device back key is ignored while the activity is not interactive.
        if (interactive) {
            super.onBackPressed()
        }
    }

    protected val backButton: Button
        protected get() = findViewById(R.id.back)

    protected val nextButton: Button
        protected get() = findViewById(R.id.next)

    protected val titleView: TextView
        protected get() = findViewById(R.id.title)

    /**
     * Return an intent extra from the current intent that was used to start this activity.
     * @param key The name of the data item to get.
     * @return The value associated with the given key in the intent, or null if not found.
     */
    fun getIntentExtra(key: String?): String? {
        val extras = intent.extras ?: return null
        return extras.getString(key)
    }

    /**
     * Get the intent extra for the given key, or the default value if the key is not found.
     * @param key The key to look for in the intent extras.
     * @param defaultValue The default value to use if the key is not found.
     * @return The intent extra assigned to the given key, or the default value if not found.
     */
    fun getIntentExtraOrDefault(key: String?, defaultValue: String): String {
        // Any exception reading the extras, for example a non-string value under the key, falls
        // back to the default.
        return try {
            val value = getIntentExtra(key)
            value ?: defaultValue
        } catch (ignored: Exception) {
            defaultValue
        }
    }

    /**
     * Returns an indicator of whether an error dialog is currently displayed, waiting for user
     * interaction.
     * @return True if the error dialog is displayed, or false if not.
     */
    private var errorDialogShown = false
    private var errorDialogBuilder: AlertDialog.Builder? = null

    /**
     * Creates and caches a dialog builder for output of error-related messages.  The same builder
     * object is reused for subsequent errors.
     */
    protected fun buildErrorDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Error")
        builder.setMessage("The request could not be completed; the network is not available.")
        builder.setNegativeButton("OK") { dialog: DialogInterface?, which: Int -> onErrorDialogNegative(dialog, which) }
        builder.setOnCancelListener { dialog: DialogInterface? -> onErrorDialogCancel(dialog) }
        errorDialogBuilder = builder
    }

    /**
     * Notify this activity that the negative button was clicked in the error dialog.
     * @param dialog The dialog that caused this callback.
     * @param which Identifies the button that was clicked.
     */
    private fun onErrorDialogNegative(dialog: DialogInterface?, which: Int) {
        // Clearing the flag lets the next error show a dialog again.
        errorDialogShown = false
    }

    /**
     * Notify this activity that the error dialog has been canceled.
     * @param dialog The instance of the dialog that was canceled.
     */
    private fun onErrorDialogCancel(dialog: DialogInterface?) {
        errorDialogShown = false
    }

    /**
     * Internal method used for delayed calls to [.showErrorDialog].
     */
    private val showErrorRunnable = Runnable { showErrorDialogTask() }
    private fun showErrorDialogTask() {
        showErrorDialog()
    }

    /**
     * Delay execution of the given runnable if the handler is still available.
     * @param action Runnable logic to be execution later.
     * @param delayTime Amount of time, in milliseconds, to delay execution.
     */
    protected fun postDelayedSafely(action: Runnable?, delayTime: Long) {
        // After onPause the handler is null and the action is dropped, not queued.
        if (handler != null) {
            handler!!.postDelayed(action!!, delayTime)
        }
    }

    /**
     * Re-enable a given control on the screen.  This operation takes place on the UI thread.
     * @param enabledView Control to be enabled.
     */
    protected fun enableViewOnUiThread(enabledView: View?) {
        runOnUiThread { setViewEnabled(enabledView) }
    }

    /**
     * Enable the specified view.  This must be invoked from the UI thread.
     */
    private fun setViewEnabled(enabledView: View?) {
        enabledView?.isEnabled = true
    }

    /**
     * Given some text, show it as an on-screen [android.widget.Toast] on the UI thread.
     * @param toastText The text to show in the toast popup.
     */
    protected fun showToastOnUiThread(toastText: CharSequence?) {
        runOnUiThread { showToastNow(toastText) }
    }

    /**
     * Displays a message using the on-screen [android.widget.Toast] now.
     * @param toastText The text to show in the pop-up.
     */
    private fun showToastNow(toastText: CharSequence?) {
        val toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG)
        toast.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Sets the interactive state of this activity.  While the activity is not interactive, the
     * window ignores touches and the back and next buttons are disabled.
     * @param interactive True if this activity is interactive, or false if not.
     */
    open fun setInteractive(interactive: Boolean) {
        // Repeated calls with the same value do nothing, so the window flags are only changed on a
        // real transition.
        if (interactive != this.interactive) {
            this.interactive = interactive
            if (this.interactive) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
            backButton.isEnabled = interactive
            nextButton.isEnabled = interactive
        }
    }

    /**
     * Called when the activity is paused.
     */
    override fun onPause() {
        // Pending callbacks, including scheduled retries, are discarded on pause so none run
        // against a stopped screen.
        if (handler != null) {
            handler!!.removeCallbacksAndMessages(null)
            handler = null
        }
        super.onPause()
    }

    /**
     * Called when the activity is resumed.
     */
    override fun onResume() {
        super.onResume()
        // A new handler each resume; retries cancelled at pause are not restored automatically.
        handler = Handler()
        setInteractive(true)
    }

    /**
     * Replaces the base [Activity.setTitle] method by also updating the title view.
     * @param title The title to set on this activity.
     */
    override fun setTitle(title: CharSequence) {
        // Requires R.id.title in the current layout, so a title set before setContentView will
        // fail.
        titleView.text = title
        super.setTitle(title)
    }

    /**
     * Shows an error [android.app.AlertDialog] with an "OK" button.
     */
    fun showErrorDialog() {
        // The first call builds the builder and always shows; later calls show only when no error
        // dialog is up.
        if (errorDialogBuilder == null) {
            buildErrorDialog()
        } else if (errorDialogShown) {
            return
        }
        errorDialogShown = true
        errorDialogBuilder!!.show()
    }

    /**
     * Helper class used for scheduling retries when there is a network or other issue with attempting a request.
     */
    abstract inner class ScheduledRetry : Runnable {
        /**
         * @return The appropriate time between scheduled retry attempts.
         */
        abstract fun computeDelay(failureCode: Long): Long

        /**
         * Runs one attempt; the outcome is reported to the given callback.
         * @param resultCallback The callback that receives the result of the attempt.
         */
        protected abstract fun runAttempt(resultCallback: ResultCallback<Any?>?)

        /**
         * Handles the result of an operation that was executed by [.runAttempt].
         * @param result The result of the operation.
         * @param code The code to evaluate.
         * @param retry The runnable to trigger to force a retry.
         */
        protected abstract fun handleResult(result: Any?, code: Long, retry: Runnable?)

        /**
         * Called when an attempt has failed.  This method should evaluate the exception and/or
         * code that caused the callback.  Derived classes can override this method to handle
         * the failure themselves.
         *
         * @param throwable The throwable that is available, or null if none is.
         * @param code      The code that was observed for the result.
         * @return False (the default) to log the failure and schedule a retry;  otherwise, true
         * to indicate that the failure has been handled and nothing else should be done.
         */
        protected open fun handleFailure(throwable: Throwable?, code: Long): Boolean {
            return false
        }

        /**
         * Schedules a retry after the delay time.
         */
        fun postRetry(delayTime: Long) {
            postDelayedSafely(this, delayTime)
            // Scheduled is set even when postDelayedSafely dropped the runnable because the
            // handler was null, which blocks later schedule calls until run or cancel
            // clears it.
            scheduled = true
        }

        /**
         * Whether an attempt is currently scheduled.
         */
        private var scheduled = false
        private val resultCallback: ResultCallback<Any?> = ResultCallback<Any?> { r: Result<Any?>? -> onResultReceived(r) }
        private val retryRunnable = Runnable { scheduleRetry() }

        // Defaults to a 5-second period when computeDelay(-1) returns -1.
        private fun scheduleRetry() {
            val delayTime: Long
            // computeDelay(-1) returning -1 selects 5000 ms; otherwise the 30000 ms timeout is
            // passed on, and both are then run through computeDelay again in schedule.
            delayTime = if (computeDelay(-1) == -1L) {
                5000L
            } else {
                timeout
            }

            schedule(delayTime)
        }

        /**
         * Handles the result of an asynchronous call.
         * @param result The result of the call.
         */
        private fun onResultReceived(result: Result<Any?>?) {
            if (result == null || result.isError()) {
                val error = result?.getError()
                // A null result or a missing code counts as code 0.
                if (!handleFailure(error, (result?.getTag() as Long?) ?: 0L)) {
                    logAsyncException(
                        result?.getError(),
                        result?.getCallingStack() ?: emptyList<Any?>(),
                        result?.getTag() as Long?
                    )
                    // The retry is scheduled on the UI thread because the handler and scheduled
                    // flag are touched only there.
                    runOnUiThread(retryRunnable)
                }
            } else {
                handleResult(
                    result.getValue(),
                    result.getTag() as Long,
                    retryRunnable
                )
            }
        }

        /**
         * Schedules a retry, unless one is already scheduled, after the delay computed from the
         * given value.
         * @param delayTime The value passed to [.computeDelay].
         */
        fun schedule(delayTime: Long) {
            // Only one retry can be pending; a second request while scheduled is ignored.
            if (scheduled == false) {
                postRetry(computeDelay(delayTime))
            }
        }

        /**
         * Cancels the currently scheduled request, if one is scheduled.
         */
        fun cancel() {
            if (scheduled && handler != null) {
                // Without a handler there is nothing to remove, but the flag is still cleared.
                handler!!.removeCallbacks(this)
            }
            scheduled = false
        }

        /** The shortest time between two loads of the same data. */
        fun getMinDelay(): Long = timeout

        /**
         * Runs the scheduled attempt.
         */
        override fun run() {
            // Cleared before the attempt so the attempt's callback can schedule the next retry.
            scheduled = false
            runAttempt(resultCallback)
        }
    }

    companion object {
        @JvmStatic
        protected val timeout =
            DEFAULT_TIMEOUT_MS
        fun logAsyncException(t: Throwable?, callingStack: List<*>, context: Any?) {
            if (Log.isLoggable(ASYNC_EXCEPTION_TAG, Log.ERROR)) {
                // The context object is logged via toString, giving "null" when absent.
                Log.e(ASYNC_EXCEPTION_TAG, context.toString(), t)
                if (!callingStack.isEmpty()) {
                    Log.e(ASYNC_EXCEPTION_TAG, "Calling stack:")
                    ColorPalette.logLines(
                        ASYNC_EXCEPTION_TAG,
                        callingStack
                    )
                }
            }
        }

        private const val DEFAULT_TIMEOUT_MS = 30000L
        private const val ASYNC_EXCEPTION_TAG = "asyncException"
        private val RESPONSE_PATTERN =
            Pattern.compile("\\A[(?:onSuccess)(?:onFailure)]+\\(+['\"]+(.*)['\"]+\\)+\\z", Pattern.CASE_INSENSITIVE)
    }
}
