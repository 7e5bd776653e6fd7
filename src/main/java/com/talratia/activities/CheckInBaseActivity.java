/*
 * Abstract base for the steps of a store check-in flow: it keeps the shared title, subtitle,
 * status label and action button in step with the current Store, and sends the appointment-time
 * and check-in requests. On resume it registers a store listener and schedules ScheduledRetry
 * loaders. Each loader fetches through the ApiConfig service, parses the JSON into a list, map or
 * store copy, hands it to the UI thread, applies it only if the store id still matches, and
 * reschedules itself. A check-in tap may first pass through a notification disclosure dialog or
 * permission request, then sends a PUT; on success it records the check-in with the app, opens the
 * confirmation screen and finishes with RESULT_OK. Subclasses supply the step number, subtitle,
 * log tag and canCheckIn rule, and must call setContentView so the shared views are found.
 */
package com.talratia.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talratia.NCIApp;
import com.talratia.R;
import com.talratia.services.HttpException;
import com.talratia.services.ApiConfig;
import com.mellania.android.shared.activities.BaseActivity;

import app.booking.BrandingConfig;
import app.booking.Customer;
import app.booking.JsonValues;
import app.booking.LocalizedStrings;
import app.booking.Product;
import app.booking.Store;

import widgets.ConfirmDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import tracking.ChangeListener;
import common.Result;
import common.ResultCallback;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for the check-in screens.
 */
public abstract class CheckInBaseActivity extends LocationPermissionActivity {
  public static final Companion Companion = new Companion();
  private static int maxRetries = 3;
  /**
   * Tag for warning logs when JSON parsing fails; messages are written only when Log.isLoggable
   * allows WARN for it.
   */
  protected abstract String getLogTag();
  protected abstract String getSubtitleText();
  /** Get the number used in the subtitle text. */
  protected abstract int getStepNumber();
  /**
   * Decides whether check-in may go ahead; called with true when the button is tapped and with
   * false when only deciding whether the button is enabled.
   */
  protected abstract boolean canCheckIn(boolean initial);
  /**
   * Posted with runOnUiThread from result handlers that may run off the UI thread, so the button
   * is re-enabled and relabelled after a failure.
   */
  private final Runnable refreshAction = () -> refreshViews();

  /**
   * Created in onCreate from the app; every fetch and the check-in request go through it, so
   * nothing may use it before onCreate.
   */
  private ApiConfig service;

  /**
   * Each loader is scheduled in onResume, cancelled in onPause, and rescheduled with -1 after each
   * successful apply.
   */
  private final ScheduledRetry productsLoader = new ProductsLoader();
  private final ScheduledRetry employeesLoader = new EmployeesLoader();
  private final ScheduledRetry waitTimesLoader = new WaitTimesLoader();
  private final ScheduledRetry storeInfoLoader = new StoreInfoLoader();

  /**
   * Found in setContentView and null until then; every use checks for null.
   */
  private TextView titleView;
  private TextView summaryView;
  private TextView labelView;
  private TextView detailView;
  private Button actionButton;

  /* Set to true while the notification disclosure dialog is showing.
   * Prevents multiple dialogs from being shown in a row.
   */
  private boolean disclosureShowing;

  // Displays progress for an operation.
  private ProgressDialog progressDialog;

  /**
   * Called after loads, failures and cancelled dialogs so the button recovers from being disabled
   * during a request.
   */
  protected void refreshViews() {
    updateButtonEnabled();
    updateButtonText();
  }

  protected void updateButtonEnabled() {
    if (actionButton != null) {
      // Enabled only while the activity is interactive and the subclass allows check-in with
      // initial set to false.
      actionButton.setEnabled(isInteractive() && isCheckInAllowed());
    }
  }

  protected final void updateButtonText() {
    int step = getStepNumber();
    int steps = getStepCount();
    String checkInText;
    // Before the last step the button reads "next". For example, on step 1 of 3 it shows the next
    // text. Once step reaches steps it shows the single or plural check-in text.
    if (step < steps) {
      checkInText = getStringOrDefault(getAppState().getCheckinContinue(), R.string.home_button_next);
    } else if (steps == 1) {
      checkInText = getStringOrDefault(getAppState().getCheckin(), R.string.home_button_item);
    } else {
      checkInText = getStringOrDefault(getAppState().getCheckinFinish(), R.string.home_button_items);
    }
    if (actionButton != null) {
      // Server text and resource fallback alike go through applyOverride before display.
      actionButton.setText(getAppState().applyOverride(checkInText));
    }
  }

  /**
   * Falls back to the resource only when the value is null; an empty string is kept and shown as
   * is.
   */
  private String getStringOrDefault(String value, int defaultId) {
    String result = value;
    if (result == null) {
      result = getString(defaultId);
    }
    return result;
  }

  /** Called when the store has been updated. */
  private final ChangeListener updateListener = () -> updateStatusLabel();

  /**
   * Fetches the current store's products; parsed results come back through handleResult, and a
   * parse failure runs the retry callback.
   */
  public final class ProductsLoader extends ScheduledRetry {
    @Override
    protected void runAttempt(final ResultCallback cb) {
      Store store = getViewModel();
      // With no store or no callback the attempt ends without a request.
      if (store == null || cb == null) {
        return;
      }
      service.fetchProducts(store.getId(), cb);
    }
    @Override
    public long computeDelay(long minDelay) {
      Store store = getViewModel();
      // -1 lets the delay be computed from the last update time.
      if (minDelay == -1L && store != null && store.hasProducts()) {
        long fetchAt = store.getLastProductsUpdate() + getMinDelay();
        long now = SystemClock.uptimeMillis();
        return Math.min(getMinDelay(), fetchAt - now);
      }
      return minDelay;
    }
    protected void loadProducts(JSONArray result, long storeId, Runnable cb) {
      // A null result is treated as an empty array, which yields an empty product list.
      parseProducts(result == null ? new JSONArray() : result, storeId, cb);
    }
    @Override
    public void handleResult(Object value, long storeId, Runnable cb) {
      // The value is cast to JSONArray; any other type throws ClassCastException here.
      loadProducts((JSONArray) value, storeId, cb);
    }
  }

  /**
   * Same pattern as ProductsLoader for the store's employees, counting from the employees' last
   * update time.
   */
  public final class EmployeesLoader extends ScheduledRetry {
    @Override
    protected void runAttempt(final ResultCallback cb) {
      Store store = getViewModel();
      if (store == null || cb == null) {
        return;
      }
      service.fetchEmployees(store.getId(), cb);
    }
    @Override
    public long computeDelay(long minDelay) {
      Store store = getViewModel();
      if (minDelay == -1L && store != null && store.hasEmployees()) {
        long start = store.getLastEmployeesUpdate();
        long fetchAt = start + getMinDelay();
        long now = SystemClock.uptimeMillis();
        return Math.min(getMinDelay(), fetchAt - now);
      } else {
        return minDelay;
      }
    }
    protected void loadEmployees(JSONArray result, long storeId, Runnable cb) {
      parseEmployees(result == null ? new JSONArray() : result, storeId, cb);
    }
    @Override public void handleResult(Object value, long storeId, Runnable cb) {
      loadEmployees((JSONArray)value, storeId, cb);
    }
  }

  /**
   * Fetches per-employee wait times; onResume schedules it only for stores where an employee is
   * chosen and appointments are not used.
   */
  public final class WaitTimesLoader extends ScheduledRetry {
    @Override
    protected void runAttempt(final ResultCallback cb) {
      Store viewModel = getViewModel();
      if (viewModel != null && cb != null) {
        service.fetchWaitTimes(viewModel.getId(), cb);
      }
    }
    @Override
    public long computeDelay(long minDelay) {
      Store viewModel = getViewModel();
      // Counts from the last update only when every wait time is present; otherwise -1 passes
      // through.
      if (minDelay == -1L && viewModel != null && viewModel.hasAllWaitTimes()) {
        long fetchAt = viewModel.getLastWaitTimesUpdate() + getMinDelay();
        long now = SystemClock.uptimeMillis();
        return Math.min(getMinDelay(), fetchAt - now);
      } else {
        return minDelay;
      }
    }
    protected void loadWaitTimes(JSONObject result, long storeId, Runnable cb) {
      // A null result becomes an empty object, giving an empty employee-to-minutes map.
      parseWaitTimes(result == null ? new JSONObject() : result, storeId, cb);
    }
    @Override public void handleResult(Object value, long storeId, Runnable cb) {
      loadWaitTimes((JSONObject)value, storeId, cb);
    }
  }

  /**
   * Refreshes the wait and appointment time at a fixed interval, measured from the last
   * response.
   */
  public final class StoreInfoLoader extends ScheduledRetry {
    @Override
    protected void runAttempt(final ResultCallback callback) {
      Store viewModel = getViewModel();
      if (viewModel == null || callback == null) {
        return;
      }
      service.fetchStoreInfo(viewModel.getId(), callback);
    }

    /** Schedules requests at regular intervals. */
    @Override
    public long computeDelay(long minDelay) {
      if (minDelay == -1L) {
        long now = SystemClock.uptimeMillis();
        // Time since the last response is subtracted from getMinDelay(): with 30000 and a response
        // 10000 ms ago the delay is 20000. Before any response lastRequestTime is 0, so the whole
        // uptime is subtracted.
        return Math.min(getMinDelay(), getMinDelay() - (now - lastRequestTime));
      } else {
        Log.v("ServerService", "minDelay: " + minDelay);
        return minDelay;
      }
    }

    /**
     * Uptime of the last handled response, set before parsing, so a response that fails to parse
     * still restarts the interval.
     */
    private long lastRequestTime;

    protected void loadStoreInfo(JSONObject result, long storeId, Runnable delayedRetry) {
      lastRequestTime = SystemClock.uptimeMillis();
      parseStoreInfo(result == null ? new JSONObject() : result, storeId, delayedRetry);
    }

    @Override
    public void handleResult(Object value, long storeId, Runnable cb) {
      loadStoreInfo((JSONObject)value, storeId, cb);
    }
  }

  /**
   * Returns true only when a permission request was launched, so the caller knows the check-in
   * will follow from onPermissionResult.
   */
  private boolean requestNotificationPermission() {
    if (needsNotificationPermission()) {
      permissionLauncher2.launch(Manifest.permission.POST_NOTIFICATIONS);
      return true;
    }
    return false;
  }

  /** Requests the notification permission and checks in once the user has answered. */
  private final ActivityResultLauncher<String> permissionLauncher2 =
    registerForActivityResult(new ActivityResultContracts.RequestPermission(),
        granted -> onPermissionResult(granted));

  protected final void hideProgress() {
    // Dismissal is posted to the UI thread because the result handlers that call this may run on
    // another thread.
    runOnUiThread(this::dismissProgress);
  }

  protected void performCheckIn() {
    // Cleared before either path, so the geofence state is reset even if the disclosure dialog is
    // then left without checking in.
    getNciApp().clearGeofenceState();
    // A true result means a dialog or permission request will lead to the check-in later; only on
    // false is the check-in sent now.
    if (!showNotificationDisclosure()) {
      submitCheckIn();
    }
  }

  /**
   * Requests appointment times with the given employee for the given product ids. A null
   * employeeId is sent as 0. The result goes to dispatchLoadResult.
   */
  protected final void fetchAppointmentTimes(Long employeeId, final List productIds) {
    // Kept in progressDialog so hideProgress can close it when handleLoadResult runs.
    progressDialog = ProgressDialog.show(this, getString(R.string.loading_services),
        getString(R.string.dialog_loading_wait));
    ResultCallback getTimes = result -> dispatchLoadResult(result);
    Store store = getViewModel();
    // A missing store or employee is sent as id 0; productIds is passed through as given.
    HttpPost fetchCall = service.getTimes(store != null ? store.getId() : 0L,
        employeeId != null ? employeeId : 0L,
        productIds, getTimes);
    if (progressDialog != null) {
      // Cancelling the dialog aborts the POST and refreshes the views, which re-enables the
      // button.
      progressDialog.setOnCancelListener(d -> {
        fetchCall.abort();
        refreshViews();
      });
    }
    if (actionButton != null) {
      // Disabled until a result or a cancel calls refreshViews, so the request cannot be sent
      // twice from the button.
      actionButton.setEnabled(false);
    }
  }

  protected final Button getActionButton() { return actionButton; }
  protected final Store getStore() { return getViewModel(); }
  protected final LocalizedStrings getStrings() { return getAppState(); }
  protected final TextView getSummaryView() { return summaryView; }
  protected final boolean isCheckInAllowed() { return canCheckIn(false); }

  /**
   * Choosing an employee gives 3 steps, otherwise more than one product gives 2, else 1;
   * appointment-based stores add one. A store with employee choice and appointments has 4 steps;
   * one with two products and no appointments has 2. With no store the count is 1.
   */
  protected final int getStepCount() {
    int steps = 1;
    Store store = getViewModel();
    if (store != null) {
      if (store.isChooseEmployee()) {
        steps = 3;
      } else if (store.getProducts().size() > 1) {
        steps = 2;
      }
      if (store.isAppointmentBased()) {
        ++steps;
      }
    }
    return steps;
  }

  private void dispatchLoadResult(Result result) {
    // Null results are dropped without hiding the progress dialog.
    if (result != null) {
      handleLoadResult(result);
    }
  }

  private void dismissProgress() {
    // A showing dialog is dismissed and the field cleared; one not showing is cancelled, which
    // runs its cancel listener.
    if (progressDialog != null) {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
        progressDialog = null;
      } else {
        progressDialog.cancel();
      }
    }
  }

  /** Opens SelectAppointment with the given times. */
  protected final void openAppointmentSelection(ArrayList<String> rawTimes) {
    // With no times a toast is shown and the button refreshed instead of opening an empty picker.
    if (rawTimes.isEmpty()) {
      showToastOnUiThread(getString(R.string.no_appts_available));
      refreshViews();
      return;
    }

    Intent openTimes = new Intent(this, SelectAppointment.class);
    openTimes.putStringArrayListExtra("rawAppointmentTimes", rawTimes);
    // Request code 1 is shared with the confirmation screen; onActivityResult finishes on
    // RESULT_OK from either.
    startActivityForResult(openTimes, 1);
    refreshViews();
  }

  protected final void handleLoadResult(Result result) {
    hideProgress();
    // Errors are logged with the request's calling stack and tag; an HttpException's own message
    // replaces the generic text.
    if (result.isError()) {
      Throwable ex = result.getError();
      BaseActivity.Companion.logAsyncException(ex, result.getCallingStack(), result.getTag());
      String userMessage = getString(R.string.getting_receipt_error);
      if (ex instanceof HttpException) {
        userMessage = ex.getMessage();
      }
      showToastOnUiThread(userMessage);
      runOnUiThread(refreshAction);
    } else {
      // The success value must be a JSONArray of time strings; null counts as empty and leads to
      // the no-appointments toast.
      JSONArray rawTimes = (JSONArray) result.getValue();
      if (rawTimes == null) {
        rawTimes = new JSONArray();
      }
      ArrayList<String> rawList = new ArrayList<String>(rawTimes.length());
      try {
        // Any JSONException while reading discards the whole list: a warning is logged, the error
        // toast shown and the button refreshed.
        for (int i = 0; i < rawTimes.length(); ++i) {
          rawList.add(rawTimes.getString(i));
        }
      } catch (JSONException e) {
        String tag = getLogTag();
        if (Log.isLoggable(tag, Log.WARN)) {
          Log.w(tag, e);
        }
        showToastOnUiThread(getString(R.string.getting_receipt_error));
        runOnUiThread(refreshAction);
        return;
      }
      // The list is complete before the picker is opened on the UI thread.
      runOnUiThread(() -> { openAppointmentSelection(rawList); });
    }
  }

  /**
   * Called by the disclosure dialog: true sends the check-in at once, false asks for the
   * notification permission, whose answer then sends it. If the permission is no longer needed,
   * false leads to no request and no check-in.
   */
  public final void didTapNotificationsProminentDisclosureIndicator(boolean doIt) {
    if (doIt) {
      submitCheckIn();
    } else {
      requestNotificationPermission();
    }
  }

  protected final void showDateLabel(Date appt) {
    Store store = getViewModel();
    String timeString;
    if (appt != null) {
      timeString = JsonValues.formatTime(appt);
    } else if (store != null && store.getWaitMinutes() == -2) {
      timeString = getString(R.string.alert_included_products);
    } else {
      timeString = getString(R.string.appointment_unavailable);
    }
    if (detailView != null) {
      detailView.setText(getAppState().applyOverride(timeString));
    }
  }

  /**
   * Registered as the store listener and run once in onResume: appointment-based stores show the
   * next appointment time, others the store's wait.
   */
  protected void updateStatusLabel() {
    Store store = getViewModel();
    if (store != null && store.isAppointmentBased()) {
      showDateLabel(store.getNextAppointmentTime());
    } else if (store != null) {
      showStatusLabel(store.getWaitMinutes());
    }
  }

  protected final void showStatusLabel(int waitTime) {
    String statusFormat;
    // -2 and other negatives are sentinels; zero or more shows the store's wait text, e.g. "15"
    // becomes "15 " plus the alert_minutes string. The number shown comes from the wait text, not
    // from waitTime.
    if (waitTime == -2) {
      statusFormat = getString(R.string.alert_included_products);
    } else if (waitTime < 0) {
      statusFormat = getString(R.string.appointment_unavailable);
    } else {
      Store store = getViewModel();
      String waitText = store != null ? store.getWaitText() : null;
      if (waitText == null) {
        waitText = "";
      }
      StringBuilder statusText = new StringBuilder();
      statusText.append(waitText).append(" ");
      statusText.append(getString(R.string.alert_minutes));
      statusFormat = statusText.toString();
    }
    if (detailView != null) {
      detailView.setText(getAppState().applyOverride(statusFormat));
    }
  }

  protected final void showEmployeeStatus(Customer employee) {
    Store store = getViewModel();
    if (store != null && store.isAppointmentBased()) {
      showDateLabel(store.getNextAppointmentTime());
    } else if (store != null) {
      // employee must be non-null here; its id selects that employee's wait from the store.
      showStatusLabel(store.getWaitTimeFor(employee.getId()));
    }
  }

  @Override
  public void goNext(View unused) {
    Intent storeInfo = new Intent(this, StoreInfo.class);
    startActivity(storeInfo);
  }

  /** Called when the check-in button is tapped. */
  public void checkMeIn(View unusedView) {
    dismissKeyboard(unusedView);
    // true marks a real tap, unlike the false used when enabling the button.
    if (canCheckIn(true)) {
      performCheckIn();
    }
  }

  @Override public void setInteractive(boolean yes) {
    // After the base class changes interactivity, the button's enabled state is recomputed to
    // match.
    super.setInteractive(yes);
    updateButtonEnabled();
  }

  protected final void submitCheckIn() {
    progressDialog =
        ProgressDialog.show(this, getString(R.string.check_me_in_title),
        getString(R.string.dialog_html_wait));
    ResultCallback cb = result -> onCheckInLaunchResult(result);
    Store store = getViewModel();
    // The PUT carries the store id, 0 with no store, and the messaging token as registered with
    // the app; the result goes through onCheckInLaunchResult.
    HttpPut checkIn = service.checkIn(store != null ? store.getId() : 0L,
        getNciApp().registerToken(NciFirebaseMessagingService.Companion.getToken(this)), cb);
    if (progressDialog != null) {
      // Cancelling aborts the PUT and refreshes the button.
      progressDialog.setOnCancelListener(d -> {
        checkIn.abort();
        refreshViews();
      });
    }
    if (actionButton != null) {
      actionButton.setEnabled(false);
    }
  }

  protected final boolean showNotificationDisclosure() {
    // Returns true only when a dialog was shown or a permission request launched; on false the
    // caller sends the check-in itself, which also happens while a dialog is already showing.
    if (disclosureShowing) {
      return false;
    }
    // Below API level TIRAMISU, or with the permission granted, no disclosure is needed.
    if (!needsNotificationPermission()) {
      return false;
    }
    // After the disclosure has been shown twice, request the permission directly
    // unless a rationale should be shown.
    if (NCIApp.Companion.getInstance().getNotificationDisclosureCount() >= 2
        && !ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.POST_NOTIFICATIONS)) {
      return requestNotificationPermission();
    }
    Dialog notificationDisclosure = new ConfirmDialog(this, new NotificationDisclosureHandler(this));
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // The dialog takes 95% of each screen dimension, e.g. 1026 by 2052 pixels on a 1080 by 2160
    // display.
    int width = (int)((double)metrics.widthPixels * .95);
    int height = (int)((double)metrics.heightPixels * .95);
    // Cleared on dismiss, so a later tap can show the dialog again.
    notificationDisclosure.setOnDismissListener(d -> disclosureShowing = false);
    disclosureShowing = true;
    notificationDisclosure.show();
    Window window = notificationDisclosure.getWindow();
    if (window != null) {
      window.setLayout(width, height);
    }
    window = notificationDisclosure.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    NCIApp app = NCIApp.Companion.getInstance();
    // The count is stored in the app and enables the direct-request shortcut above once it reaches
    // 2.
    app.setNotificationDisclosureCount(app.getNotificationDisclosureCount() + 1);
    return true;
  }

  /** Handles a result from the check-in request. */
  protected final void handleCheckInResult(Result results) {
    hideProgress();
    // Failure handling matches handleLoadResult, except a null HttpException message is shown as
    // an empty string.
    if (results.isError()) {
      Throwable ex = results.getError();
      BaseActivity.Companion.logAsyncException(ex, results.getCallingStack(), results.getTag());
      String userMessage = getString(R.string.getting_receipt_error);
      if (ex instanceof HttpException) {
        userMessage = ex.getMessage();
        if (userMessage == null) {
          userMessage = "";
        }
      }
      showToastOnUiThread(userMessage);
      runOnUiThread(refreshAction);
      return;
    }
    // The request tag holds the store id as a Long; a null tag reaches completeCheckIn as 0.
    final Long storeId = (Long) results.getTag();

    final long checkInId;
    final int minutes;
    final Date appointment;
    final String requestedEmployee;
    try {
      JSONObject json = (JSONObject) results.getValue();
      // A null body ends here after the progress dialog is hidden, with no toast.
      if (json == null) {
        return;
      }
      // The id is read from the object at path objectId.idSnapshot; estimatedWaitMinutes is
      // required, while appointmentTime and requestedEmployee may be absent.
      checkInId =
          JsonValues.INSTANCE.getNestedObject(json, "objectId.idSnapshot").getLong("id");
      minutes = json.getInt("estimatedWaitMinutes");
      appointment = JsonValues.parseDateTime(json.optString("appointmentTime"));
      JSONObject empObject = json.optJSONObject("requestedEmployee");
      if (empObject != null) {
        requestedEmployee = Customer.factory.fromJson(empObject).getFullName();
      } else {
        requestedEmployee = null;
      }
    } catch (JSONException e) {
      String tag = getLogTag();
      if (Log.isLoggable(tag, Log.WARN)) {
        Log.w(tag, e);
      }
      showToastOnUiThread(getString(R.string.getting_receipt_error));
      runOnUiThread(refreshAction);
      return;
    }
    // Parsing is done here; completion, which starts activities, runs on the UI thread.
    runOnUiThread(() -> onCheckInCompleted(storeId, checkInId, minutes, appointment,
        requestedEmployee));
  }

  /** Occurs when the employee wait times have been successfully loaded. */
  protected final void applyWaitTimes(LongSparseArray<Integer> empWaitTimes, long storeId) {
    Store store = getViewModel();
    // A result for a store no longer shown is not applied, but the loader is still rescheduled and
    // the views refreshed.
    if (store != null && storeId == store.getId()) {
      store.updateWaitTimes(empWaitTimes);
    }
    // -1 makes the next fetch wait counted from the last update time.
    waitTimesLoader.schedule(-1L);
    refreshViews();
  }

  protected final void parseWaitTimes(final JSONObject result, final long storeId,
      final Runnable doRetry) {
    JSONException error = null;
    NumberFormatException e2 = null;
    try {
      // Keys are employee ids as decimal text; for example {"42": 15} maps employee 42 to 15
      // minutes.
      LongSparseArray<Integer> empWaitTimes = new LongSparseArray<>(result.length()); // Employee id to wait minutes
      Iterator<String> keys = result.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        int minutes = result.getInt(key);
        empWaitTimes.put(Long.parseLong(key), minutes);
      }
      runOnUiThread(() -> onEmployeeWaitTimes(empWaitTimes, storeId));
    } catch (JSONException e) {
      error = e;
    } catch (NumberFormatException e) {
      e2 = e;
    }
    // A parse failure is only logged here; doRetry is not run, unlike in the employee and product
    // parsers.
    if ((error != null || e2 != null) && Log.isLoggable(getLogTag(), Log.WARN)) {
      Log.w(getLogTag(), error != null ? error : e2);
    }
  }

  /** Occurs when the Store's Employees have been successfully loaded. */
  protected final void applyEmployees(List<Customer> newValue, long storeId) {
    Store store = getViewModel();
    if (store != null && storeId == store.getId()) {
      store.updateEmployees(newValue);
    }
    employeesLoader.schedule(-1L);
    refreshViews();
  }

  protected final void parseEmployees(JSONArray result, long storeId, Runnable doRetry) {
    try {
      List<Customer> newEmployees = new ArrayList<Customer>(result.length());
      for (int i = 0; i < result.length(); ++i) {
        Customer emp = Customer.factory.fromJson(result.getJSONObject(i));
        newEmployees.add(emp);
      }
      runOnUiThread(() -> onEmployeesLoaded(newEmployees, storeId));
    } catch (JSONException e) {
      String tag = getLogTag();
      if (Log.isLoggable(tag, Log.WARN)) {
        Log.w(tag, e);
      }
      // A malformed entry discards the whole list and runs the retry callback on the UI thread.
      runOnUiThread(doRetry);
    }
  }

  /** Occurs when the Store's products have been successfully loaded. */
  protected final void applyProducts(final List<Product> newValue, long storeId) {
    Store store = getViewModel();
    if (store != null && storeId == store.getId()) {
      store.updateProducts(newValue);
    }
    productsLoader.schedule(-1L);
    refreshViews();
  }

  protected final void parseProducts(JSONArray result, long storeId, Runnable doRetry) {
    try {
      List<Product> newProducts = new ArrayList<Product>(result.length());
      for (int i = 0; i < result.length(); ++i) {
        // Each entry goes through Product.Companion.parse; a JSONException from any entry discards
        // the list.
        Product product = Product.Companion.parse(result.getJSONObject(i));
        newProducts.add(product);
      }
      runOnUiThread(() -> onProductsLoaded(newProducts, storeId));
    } catch (JSONException e) {
      String tag = getLogTag();
      if (Log.isLoggable(tag, Log.WARN)) {
        Log.w(tag, e);
      }
      runOnUiThread(doRetry);
    }
  }

  /** Occurs when the Store identified by storeId has been successfully updated.
   *
   * This method updates the existing Store from a store object containing the new
   * wait and appointment times.
   */
  protected final void applyStoreInfo(Store storeInfo, long storeId) {
    Store store = getViewModel();
    if (store != null && storeId == store.getId()) {
      store.updateFrom(storeInfo);
    }
    // Unlike the other apply methods, refreshViews is not called here.
    storeInfoLoader.schedule(-1L);
  }

  protected final void parseStoreInfo(final JSONObject result, final long storeId,
      final Runnable doRetry) {
    JSONException error = null;
    try {
      Store store = getViewModel();
      // With no current store the response is dropped and no retry is run.
      if (store == null) {
        return;
      }
      // Copy the current store and apply the new values.
      Store newStore = new Store();
      // The new store starts as a copy of the current one so fields absent from the response keep
      // their values; "wait" is required and "appt" optional.
      newStore.updateFrom(store);
      newStore.setWaitMinutes(result.getInt("wait"));
      // Parse the appointment time.
      newStore.setNextAppointmentTime(JsonValues.parseDateTime(result.optString("appt")));
      runOnUiThread(() -> onStoreInfoLoaded(newStore, storeId));
    } catch (JSONException e1) {
      error = e1;
      // As with the other loaders, a parse failure runs the retry callback on the UI thread.
      runOnUiThread(doRetry);
    }
    if (error != null && Log.isLoggable(getLogTag(), Log.WARN)) {
      Log.w(getLogTag(), error);
    }
  }

  private void onCheckInLaunchResult(Result result) {
    if (result != null) {
      handleCheckInResult(result);
    }
  }

  /**
   * The answer is not checked: the check-in is sent whether or not the permission was granted.
   */
  private void onPermissionResult(boolean granted) {
    submitCheckIn();
  }

  private boolean needsNotificationPermission() {
    // POST_NOTIFICATIONS is a runtime permission only from API level TIRAMISU; older versions
    // never need it.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED;
  }

  private void onCheckInCompleted(Long storeId, long checkInId, int minutesWait,
      Date appointment, String requestedEmployee) {
    completeCheckIn(storeId != null ? storeId.longValue() : 0L, checkInId,
        minutesWait, appointment, requestedEmployee);
  }

  private void onEmployeeWaitTimes(LongSparseArray<Integer> newValue, long storeId) {
    applyWaitTimes(newValue, storeId);
  }

  private void onEmployeesLoaded(final List<Customer> employees, long storeId) {
    applyEmployees(employees, storeId);
  }

  private void onProductsLoaded(final List<Product> products, long storeId) {
    applyProducts(products, storeId);
  }

  private void onStoreInfoLoaded(final Store storeInfo, long storeId) {
    applyStoreInfo(storeInfo, storeId);
  }

  protected final void completeCheckIn(long storeId, long checkInId, int minutesWait,
      Date appointment, String requestedEmployee) {
    NCIApp app = getNciApp();
    app.getGuest().addCheckIn(storeId, checkInId, minutesWait, appointment, requestedEmployee);
    Store store = getViewModel();
    // The store location and geofence are set only when the current store is the one checked in
    // to.
    if (store != null && store.getId() == storeId) {
      app.setStoreLatLng(store.getLocation());
      app.maybeAddGeofence(service, getViewModel());
    }
    String selectedService = app.getSelectedService();
    // The last service and time are recorded only when a non-empty service was selected.
    if (selectedService != null && selectedService.length() > 0) {
      app.getGuest().setLastService(selectedService);
      app.getGuest().setLastCheckInTime(System.currentTimeMillis());
    }
    app.saveGuestState();
    app.setNumCheckIns(app.getNumCheckIns() + 1);
    // Open the check-in confirmation!
    Intent openCheckInConfirmation = new Intent(this, CheckInConfirmation.class);
    // The confirmation is started, the result set to OK and this activity finished, so the caller
    // sees the check-in as done.
    startActivityForResult(openCheckInConfirmation, 1);
    setResult(Activity.RESULT_OK, openCheckInConfirmation);
    finish();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 covers both the appointment picker and the confirmation; an OK result from
    // either is passed back and this activity finished.
    if (resultCode == Activity.RESULT_OK && requestCode == 1) {
      setResult(Activity.RESULT_OK);
      finish();
    }
  }

  @Override protected void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    // The service must exist before onResume schedules loaders.
    service = getNciApp().createServerService();
  }

  @Override protected void onPause() {
    // Every loader is cancelled and the listener removed, undoing what onResume sets up.
    productsLoader.cancel();
    employeesLoader.cancel();
    waitTimesLoader.cancel();
    storeInfoLoader.cancel();
    Store store = getViewModel();
    if (store != null) {
      store.removeStoreListener(updateListener);
    }
    super.onPause();
  }

  @Override public void onPoweredByClick(View unusedView) {
    Intent openLicensePreview = new Intent(this, LicensePreview.class);
    startActivity(openLicensePreview);
  }

  @Override protected void onResume() {
    super.onResume();
    BrandingConfig brand = getAppState().branding;
    // Blue is used unless the branding gives a default colour.
    int color = Color.BLUE;
    if (brand != null && brand.defaultColor != null) {
      color = brand.defaultColor.intValue();
    }
    Store store = getViewModel();
    if (titleView != null) {
      titleView.setTextColor(color);
    }
    if (detailView != null) {
      detailView.setTextColor(color);
    }
    if (actionButton != null) {
      actionButton.setBackgroundTintList(JsonValues.createColorStateList(color));
    }
    if (labelView != null) {
      // The label reads the next-appointment or wait-time string plus a colon, before overrides
      // are applied.
      String labelTitle = getString(store != null && store.isAppointmentBased()
          ? R.string.button_next_appt : R.string.wait_time);
      labelView.setText(getAppState().applyOverride(labelTitle + ":"));
    }
    if (store != null) {
      store.addStoreListener(updateListener);
    }
    // Run once now so the detail label shows current data without waiting for a store change.
    updateListener.onChanged();
    // Products and store info are always loaded; employees only when the store lets the guest
    // choose one, and wait times only then and without appointments.
    productsLoader.schedule(-1L);
    storeInfoLoader.schedule(-1L);
    if (store != null && store.isChooseEmployee()) {
      employeesLoader.schedule(-1L);
      if (!store.isAppointmentBased()) {
        waitTimesLoader.schedule(-1L);
      }
    }
    if (titleView != null) {
      titleView.setText(store != null ? store.getName() : null);
    }
    updateSubtitle();
  }

  protected void updateSubtitle() {
    int step = getStepNumber();
    String subtitleText;
    int steps = getStepCount();
    // The plain subtitle is used only for a one-step flow. Otherwise the step and step count go
    // into the check_in_subtitle format, followed by " - " and the subtitle.
    if (step == steps && step == 1) {
      subtitleText = getSubtitleText();
    } else {
      // Step 1 of a longer flow, e.g. 1 of 2, still gets the formatted step prefix.
      subtitleText = getString(R.string.check_in_subtitle,
              step, steps) + " - " + getSubtitleText();
    }
    if (summaryView != null) {
      summaryView.setText(subtitleText);
    }
  }

  @Override public void setContentView(int layoutResId) {
    super.setContentView(layoutResId);
    // Subclasses must set their layout through this method so the shared views are cached; a
    // layout without these ids leaves them null, which every use tolerates.
    titleView = (TextView) findViewById(R.id.home_title);
    summaryView = (TextView) findViewById(R.id.home_subtitle);
    labelView = (TextView) findViewById(R.id.home_label);
    detailView = (TextView) findViewById(R.id.home_value);
    actionButton = (Button) findViewById(R.id.c_action_button);

    String appTitle = getAppState().getNciTitle();
    // The app title from the app state replaces the activity title only when present.
    if (appTitle != null) {
      setTitle(appTitle);
    }
  }

  public static final class Companion {
    private Companion() {}
  }
}
