/*
 * Runs the periodic status request for the current check-in on behalf of CheckInConfirmation and
 * reacts to its outcome. runAttempt asks the service for the queue status; a response passes
 * through onPollResponse to the owner's onResponse, which schedules the next poll. A 404 instead
 * finishes the owner on the UI thread when the guest's queue id still equals the request id.
 * startTime records the last response so computeDelay can shorten the next wait by the time
 * elapsed since then.
 */
package com.talratia.activities;

import android.os.SystemClock;

import com.mellania.android.shared.activities.BaseActivity;

import app.booking.QueueEntry;

import com.talratia.services.ApiConfig;
import com.talratia.services.HttpException;

import common.ResultCallback;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 Polls the status of the current check-in and closes the confirmation screen
 once the server no longer knows it.
 */
public final class ConfirmationPoller extends BaseActivity.ScheduledRetry {
    /**
     * Uptime of the last response; 0 until the first one arrives.
     */
    private long startTime;
    final CheckInConfirmation owner;

    ConfirmationPoller(CheckInConfirmation owner) {
        owner.super();
        this.owner = owner;
    }

    private static final void finishIfMatched(CheckInConfirmation activity, long requestId) {
        Intrinsics.checkNotNullParameter(activity, "this$0");
        QueueEntry queueEntry = activity.getNciApp().getGuest();
        // Only a matching queue id ends the screen; otherwise nothing changes.
        if (queueEntry.getQueueId() == requestId) {
            queueEntry.reset();
            activity.getNciApp().clearCheckIn();
            // Result code 2 is the same one CheckInConfirmation sets after a cancellation.
            activity.setResult(2);
            activity.finish();
        }

    }

    @Override
    public long computeDelay(long current) {
        // -1 means derive the delay: with a timeout of 60000 and the last response 20000 ms ago,
        // min(60000, 40000) gives 40000. Any other value is used as given.
        if (current == -1L) {
            current = Math.min(CheckInConfirmation.getTimeoutMillis(), CheckInConfirmation.getTimeoutMillis() - (SystemClock.uptimeMillis() - this.startTime));
        }

        return current;
    }

    @Override
    protected void runAttempt(ResultCallback callback) {
        QueueEntry qe = this.owner.getNciApp().getGuest();
        // Without a callback no request is sent.
        if (callback == null) {
            return;
        }

        ApiConfig api = CheckInConfirmation.getService(this.owner);
        Intrinsics.checkNotNull(api);
        api.getQueueStatus(qe.getQueueId(), qe.getGuestId(), callback);
    }

    @Override
    protected boolean handleFailure(Throwable error, final long requestId) {
        if (error instanceof HttpException && ((HttpException) error).getCode() == 404) {
            CheckInConfirmation activity = this.owner;
            activity.runOnUiThread(() -> finishIfMatched(activity, requestId));
            // Only a 404 returns true; every other error returns false.
            return true;
        }

        return false;
    }

    @Override
    public void handleResult(Object response, long requestId, Runnable updateRunnable) {
        this.onPollResponse((JSONObject) response, requestId, updateRunnable);
    }

    protected void onPollResponse(JSONObject payload, long requestId, Runnable updateRunnable) {
        this.startTime = SystemClock.uptimeMillis();
        this.owner.onResponse(payload, requestId, updateRunnable);
    }
}
