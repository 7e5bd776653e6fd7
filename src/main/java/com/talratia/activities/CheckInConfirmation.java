/*
 * Shows the confirmation of the guest's current check-in, with a status line that refreshes itself
 * and, in cancel mode, a button for cancelling the check-in. onCreate fills the message from an
 * HTML template and hides the cancel button unless the CancelMode extra is true. onResume applies
 * the brand color, labels the status as appointment time or estimated wait, and starts the
 * ConfirmationPoller, which onPause cancels. Cancelling goes from onButton2's confirmation dialog
 * to submitCancel, whose server callback lands in handleResult; a confirmed or 404 cancellation
 * clears the stored check-in and opens the Cancelled screen. Poll responses come back through
 * onResponse, which refreshes the status and schedules the next poll.
 */
package com.talratia.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellania.android.shared.activities.BaseActivity;

import app.booking.BrandingConfig;
import app.booking.HtmlTemplate;
import app.booking.JsonValues;
import app.booking.LocalizedStrings;
import app.booking.QueueEntry;
import app.booking.Store;

import com.talratia.services.ApiConfig;
import com.talratia.services.HttpException;
import com.talratia.R;

import common.Result;
import common.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 This activity is used to display the confirmation data for a checkin and allow
 the user to cancel the checkin.
 */
public final class CheckInConfirmation extends LocationPermissionActivity {

    public static final Companion Companion = new Companion(null);
    /**
     * Set from the app in onCreate; submitCancel and the poller (through getService) check it with
     * checkNotNull and throw if it is still null.
     */
    private ApiConfig service;
    /**
     * True only when the activity is started with the CancelMode extra; it keeps the cancel button
     * visible and, in onButton1, skips the invite and review prompts.
     */
    private boolean cancelMode;
    /**
     * Progress dialog of the pending cancel request; handleResult dismisses it whatever the
     * outcome.
     */
    private AlertDialog progressDialog;
    /**
     * The cancel button (R.id.button2), null-checked everywhere because findViewById may not find
     * it; it is disabled while a cancel dialog or request is pending and re-enabled when that
     * ends.
     */
    private Button actionButton;
    /**
     * Polls the check-in status while the screen is resumed; it calls back into onResponse, which
     * schedules the next attempt.
     */
    private final BaseActivity.ScheduledRetry poller = new ConfirmationPoller(this);
    /**
     * Confirm choice of the cancel dialog: sends the cancel request.
     */
    private final DialogInterface.OnClickListener positiveListener = (di, i) -> onPositiveClick(CheckInConfirmation.this, di, i);
    private final DialogInterface.OnClickListener negativeListener = (di, i) -> onNegativeClick(CheckInConfirmation.this, di, i);
    /**
     * Installed on both the confirmation dialog and the progress dialog, so backing out of either
     * turns the cancel button back on.
     */
    private final DialogInterface.OnCancelListener cancelListener = di -> onCancelClick(CheckInConfirmation.this, di);

    private static final void onPositiveClick(CheckInConfirmation activity, DialogInterface di, int i) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.submitCancel();
    }

    /**
     * Keep choice: onButton2 disabled the button when the dialog opened, so it is enabled again
     * here.
     */
    private static final void onNegativeClick(CheckInConfirmation activity, DialogInterface di, int i) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        View button = activity.actionButton;
        if (button != null) {
            button.setEnabled(true);
        }

    }

    private static final void onCancelClick(CheckInConfirmation activity, DialogInterface di) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        View button = activity.actionButton;
        if (button != null) {
            button.setEnabled(true);
        }

    }

    /**
     * Posts to the UI thread, so it can be called from the request callback whatever thread that
     * runs on.
     */
    private final void showCancelledScreen() {
        this.runOnUiThread(() -> finishAsCancelled(CheckInConfirmation.this));
    }

    /**
     * Order matters: the guest and stored check-in are cleared before Cancelled starts, and result
     * code 2 is set before finish so the caller receives it.
     */
    private static final void finishAsCancelled(CheckInConfirmation activity) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.getNciApp().getGuest().reset();
        activity.getNciApp().clearCheckIn();
        activity.getNciApp().setCheckedInState(true);
        Intent intent = new Intent(activity, Cancelled.class);
        activity.startActivityForResult(intent, 1);
        activity.setResult(2);
        activity.finish();
    }

    /**
     * A null result is ignored, which leaves the progress dialog showing and the button disabled.
     */
    private static final void onResultCallback(CheckInConfirmation activity, final Result result) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        if (result != null) {
            activity.handleResult(result);
        }

    }

    private static final void restoreInteractive(CheckInConfirmation activity) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.setInteractive(true);
    }

    /**
     * Used by onResponse to refresh the status line on the UI thread after each poll.
     */
    private static final void onRefreshStatus(CheckInConfirmation activity) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.updateStatusText();
    }

    /**
     * Reached from the Next button through goNext.
     */
    private final void openStoreInfo() {
        Intent intent = new Intent(this, StoreInfo.class);
        this.startActivity(intent);
    }

    /**
     * Shows the formatted time when the store is appointment-based, otherwise the wait, and a
     * fallback string when neither applies or the ids are invalid.
     */
    private final void updateStatusText() {
        String text;
        QueueEntry guest = this.getNciApp().getGuest();
        text = null;
        if (guest.hasValidIds()) {
            Store t = this.getViewModel();
            boolean appointmentBased;
            if (t != null) {
                appointmentBased = t.isAppointmentBased();
            } else {
                appointmentBased = false;
            }

            if (appointmentBased) {
                text = JsonValues.formatTime(guest.getDate());
            } else {
                // For example, a wait of 15 gives "15 " followed by the wait_minutes string.
                int waitMinutes = guest.getWaitMinutes();
                // A negative wait means none is known, so the fallback text is used.
                if (waitMinutes >= 0) {
                    text = waitMinutes + " " + this.getString(R.string.wait_minutes);
                }
            }
        }

        TextView statusView = (TextView) this.findViewById(R.id.status_text);
        LocalizedStrings strings = this.getAppState();
        if (text == null) {
            text = this.getString(R.string.status_unknown);
            Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
        }

        statusView.setText(strings.applyOverride(text));
        if (guest.hasValidIds()) {
            // Each call posts its own 30 s refresh while the ids are valid, so the text keeps
            // updating until they become invalid.
            this.postDelayedSafely(() -> onRefreshTick(CheckInConfirmation.this), 30000L);
        }

    }

    private static final void onRefreshTick(CheckInConfirmation activity) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        activity.updateStatusText();
    }

    /**
     * Static accessors that let ConfirmationPoller read the base timeout and this activity's
     * service.
     */
    public static final long getTimeoutMillis() {
        return BaseActivity.getTimeout();
    }

    public static final ApiConfig getService(CheckInConfirmation activity) {
        return activity.service;
    }

    /**
     Sends the cancellation request for the current check-in.
     */
    protected final void submitCancel() {
        // The button and the screen stay disabled until handleResult restores them.
        View button = this.actionButton;
        if (button != null) {
            button.setEnabled(false);
        }
        this.setInteractive(false);
        // The progress dialog takes cancelListener, so cancelling it re-enables the cancel button.
        ProgressDialog dialog = ProgressDialog.show(this, this.getString(R.string.cancelling_check_in), this.getString(R.string.please_wait));
        this.progressDialog = dialog;
        if (dialog != null) {
            dialog.setOnCancelListener(this.cancelListener);
        }
        QueueEntry queueEntry = this.getNciApp().getGuest();
        ResultCallback callback = result -> onResultCallback(CheckInConfirmation.this, result);
        ApiConfig api = this.service;
        Intrinsics.checkNotNull(api);
        // The callback forwards any non-null result to handleResult.
        api.cancelCheckIn(queueEntry.getQueueId(), queueEntry.getGuestId(), callback);
    }

    protected final void handleResult(Result result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // The dialog and interactivity are restored first, so every outcome below leaves the
        // screen usable again.
        Dialog dialog = this.progressDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this.enableViewOnUiThread(this.actionButton);
        this.runOnUiThread(() -> restoreInteractive(CheckInConfirmation.this));
        if (result.isError()) {
            Throwable error = result.getError();
            BaseActivity.Companion.logAsyncException(error, result.getCallingStack(), result.getTag());
            String message;
            if (error instanceof HttpException) {
                HttpException httpError = (HttpException) error;
                // A 404 means the server no longer has the check-in, which is treated the same as
                // a successful cancel.
                if (httpError.getCode() == 404) {
                    this.showCancelledScreen();
                    return;
                }
                // Other HTTP errors show the exception's message; any other error shows the
                // generic cancel_failed text.
                message = httpError.getMessage();
            } else {
                message = this.getString(R.string.cancel_failed);
            }
            this.showToastOnUiThread(message);
            return;
        }
        try {
            JSONObject object = (JSONObject) result.getValue();
            // A null success value returns without any message.
            if (object == null) {
                return;
            }
            // Success counts only when objectId.idSnapshot.id equals the current queue id; a
            // mismatch falls through to the failure toast, and a JSONException is logged and then
            // does the same.
            if (JsonValues.INSTANCE.getNestedObject(object, "objectId.idSnapshot").getLong("id") == this.getNciApp().getGuest().getQueueId()) {
                this.showCancelledScreen();
                return;
            }
        } catch (JSONException e) {
            if (Log.isLoggable("CheckInConfirmation", Log.WARN)) {
                Log.w("CheckInConfirmation", e);
            }
        }
        this.showToastOnUiThread(this.getString(R.string.cancel_failed));
    }

    protected final void onResponse(JSONObject payload, long requestId, Runnable updateRunnable) {
        // updateFromJson returns the parse error rather than throwing; null is treated as success.
        JSONException error = this.getNciApp().updateFromJson(payload);
        if (error != null) {
            if (Log.isLoggable("CheckInConfirmation", Log.WARN)) {
                Log.w("CheckInConfirmation", error);
            }
            // updateRunnable runs only when parsing failed; the status refresh and the next poll
            // below happen either way.
            this.runOnUiThread(updateRunnable);
        }
        this.runOnUiThread(() -> onRefreshStatus(CheckInConfirmation.this));
        // -1 asks the poller's computeDelay to derive the delay from the timeout and the time of
        // this response.
        this.poller.schedule(-1L);
    }

    public final void onButton1(View v) {
        // RESULT_OK is set before any branch, so every finish below reports it.
        setResult(RESULT_OK);
        Store t = this.getViewModel();
        // With no store loaded the prompt check is skipped and counts as false.
        boolean showPrompt = t != null && this.getNciApp().shouldShowPrompt(this, t.isInviteEnabled());
        if (!this.cancelMode && showPrompt) {
            this.showSizedDialog();
        } else if (!this.cancelMode && this.getNciApp().shouldShowReviewPrompt()) {
            this.finish();
            Intent intent = new Intent(this.getApplicationContext(), ReviewPrompt.class);
            this.startActivity(intent);
        } else {
            this.finish();
        }

    }

    @Override
    public void goNext(View view) {
        this.openStoreInfo();
    }

    @Override
    protected void onPause() {
        this.poller.cancel();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Falls back to Color.BLUE when no brand color is set; the color tints buttons by multiply
        // and colors the status and title texts.
        BrandingConfig branding = this.getAppState().branding;
        Integer col;
        int colorVal;
        if (branding != null && (col = branding.defaultColor) != null) {
            colorVal = col;
        } else {
            colorVal = Color.BLUE;
        }
        PorterDuffColorFilter filter = new PorterDuffColorFilter(colorVal, PorterDuff.Mode.MULTIPLY);
        if (this.actionButton != null) {
            // The text color is chosen to contrast with the brand color behind it.
            this.actionButton.setTextColor(JsonValues.contrastColor(colorVal));
        }

        if (this.actionButton != null) {
            Drawable background = this.actionButton.getBackground();
            if (background != null) {
                background.setColorFilter(filter);
            }
        }

        Button button = (Button) this.findViewById(R.id.button1);
        button.getBackground().setColorFilter(filter);
        ((TextView) this.findViewById(R.id.status_text)).setTextColor(colorVal);
        ((TextView) this.findViewById(R.id.confirmation_title)).setTextColor(colorVal);
        // Button texts are read back and passed through applyOverride on each resume.
        button.setText(this.getAppState().applyOverride(button.getText().toString()));
        if (this.actionButton != null) {
            LocalizedStrings strings = this.getAppState();
            Button current = this.actionButton;
            this.actionButton.setText(strings.applyOverride(String.valueOf(current != null ? current.getText() : null)));
        }

        TextView label = (TextView) this.findViewById(R.id.status_label);
        LocalizedStrings strings = this.getAppState();
        Store t = this.getViewModel();
        boolean appointmentBased;
        if (t != null) {
            appointmentBased = t.isAppointmentBased();
        } else {
            appointmentBased = false;
        }
        // For example, an appointment-based store shows the appointment_time string followed by a
        // colon; otherwise estimated_wait is used.
        label.setText(strings.applyOverride(this.getString(appointmentBased ? R.string.appointment_time : R.string.estimated_wait) + ":"));
        // Polling starts here and is cancelled in onPause, so it runs only while the activity is
        // resumed.
        this.poller.schedule(-1L);
        this.updateStatusText();
    }

    /**
     * Cancel button handler. The button stays disabled while the dialog is open; the keep and
     * cancel listeners enable it again, and confirm sends the request.
     */
    public final void onButton2(View v) {
        if (this.actionButton != null) {
            this.actionButton.setEnabled(false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Store t = this.getViewModel();
        Spanned message;
        // Appointment-based stores use the appointment cancel template. A missing template or rendering falls
        // back to an empty message.
        if (t != null ? t.isAppointmentBased() : false) {
            HtmlTemplate template = this.getAppState().getCancelAppointmentTemplate();
            if (template != null) {
                message = template.toSpanned(this.getViewModel());
                if (message == null) {
                    message = Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY);
                }
            } else {
                message = Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY);
            }
        } else {
            HtmlTemplate template = this.getAppState().getCancelTemplate();
            if (template != null) {
                message = template.toSpanned(this.getViewModel());
                if (message == null) {
                    message = Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY);
                }
            } else {
                message = Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY);
            }
        }

        builder.setTitle(R.string.cancel_check_in_title);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.keep_check_in, this.negativeListener);
        builder.setPositiveButton(R.string.confirm_cancel, this.positiveListener);
        builder.setOnCancelListener(this.cancelListener);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.check_in_confirmation);
        // Fetched once here; submitCancel and the poller rely on it.
        this.service = this.getNciApp().getApiConfig();
        this.setTextViewResource(R.id.button1, R.string.done);
        Button button = (Button) this.findViewById(R.id.button2);
        this.actionButton = button;
        if (button != null) {
            button.setText(R.string.cancel_check_in);
        }

        TextView confirmationMessage = (TextView) this.findViewById(R.id.confirmation_message);
        // CancelMode defaults to false, which hides the cancel button below.
        this.cancelMode = this.getIntent().getBooleanExtra("CancelMode", false);
        // Back is hidden and Next shown; Next opens StoreInfo through goNext.
        this.getBackButton().setVisibility(View.GONE);
        this.getNextButton().setVisibility(View.VISIBLE);
        // LinkMovementMethod makes links in the rendered HTML template clickable.
        confirmationMessage.setMovementMethod(LinkMovementMethod.getInstance());
        Store t = this.getViewModel();
        boolean appointmentBased = t != null ? t.isAppointmentBased() : false;
        LocalizedStrings strings = this.getAppState();
        HtmlTemplate template;
        if (appointmentBased) {
            template = strings.getCheckedInAppointmentTemplate();
        } else {
            template = strings.getCheckedInTemplate();
        }

        // With no template the message is left empty.
        confirmationMessage.setText(template != null ? template.toSpanned(this.getViewModel()) : null);
        if (!this.cancelMode) {
            View hidden = this.actionButton;
            if (hidden != null) {
                hidden.setVisibility(View.GONE);
            }
        }

        // First fill of the status line; it also starts the 30 s refresh chain.
        this.updateStatusText();
        String title = this.getAppState().getNciTitle();
        if (title != null) {
            this.setTitle(title);
        }

    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
