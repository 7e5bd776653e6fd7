/*
 * Plays a two-image intro animation, tints its buttons in the brand color, and hides a switch
 * between test and production servers behind three quick taps. Each onResume shows the waiting
 * image; after 1250 ms the waiting animation starts, and 725 ms later the playing image replaces
 * it and starts its own animation. onPause removes any steps still pending. The tap handler counts
 * taps no more than one second apart and opens a dialog on the third; accepting stores the other
 * server URL and restarts at Splash. goNext moves on to PoweredBy and passes the back-button text
 * extra along.
 */
package com.talratia.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talratia.R;

import app.booking.BrandingConfig;
import app.booking.LocalizedStrings;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Registered as the listener of both animations; its callbacks only check their argument.
 */
public final class LicensePreview extends LocationPermissionActivity implements Animation.AnimationListener {

    public static final Companion Companion = new Companion(null);
    /**
     * The animation and view fields are set in onCreate; their getters throw if they are read
     * before that.
     */
    public Animation waitingAnimation;
    public Animation playingAnimation;
    /**
     * Posts the timed animation steps; created in onCreate, replaced in onStart and cleared in
     * onPause.
     */
    private Handler handler2;
    public ImageView playingView;
    public ImageView waitingView;
    /**
     * Wall-clock time of the last tap, 0 before any tap; together with tapCount it detects three
     * quick taps.
     */
    private long lastTapTime;
    private int tapCount;

    /**
     * Second step: swaps to the playing image and starts its animation.
     */
    private static final void onWaitingDelayElapsed(final LicensePreview preview) {
        Intrinsics.checkNotNullParameter(preview, "this$0");
        preview.showPlayingView();
    }

    /**
     * First step, 1250 ms after resume: starts the waiting animation.
     */
    private static final void onPlayingDelayElapsed(final LicensePreview preview) {
        Intrinsics.checkNotNullParameter(preview, "this$0");
        preview.startWaitingAnimation();
    }

    private static final void onLogoTapped(final LicensePreview preview, View view) {
        Intrinsics.checkNotNullParameter(preview, "this$0");

        long currentTime = System.currentTimeMillis();
        final long tapThreshold = 1000;

        // Example: taps at 0, 600 and 1100 ms are each within 1000 ms of the previous one, so the
        // count reaches 3 and the dialog opens; a gap over 1000 ms starts the count again at 1.
        if(preview.lastTapTime == 0 || (currentTime - preview.lastTapTime > tapThreshold)) {
            preview.tapCount = 1;
        } else {
            preview.tapCount++;
        }
        preview.lastTapTime = currentTime;

        // Only exactly 3 opens the dialog; a fourth quick tap counts 4 and does nothing.
        if(preview.tapCount == 3) {
            preview.showServerSwitchDialog();
        }
    }

    private void showServerSwitchDialog() {
        // The dialog always offers whichever server is not currently in use.
        if (getNciApp().isTestServer()) {
            final AlertDialog alert = new AlertDialog.Builder(this).create();
            Intrinsics.checkNotNullExpressionValue(alert, "create(...)");
            alert.setTitle("Use production server?");
            alert.setMessage("Would you like to use the production server?");
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", (di, i) -> dismissServerDialog(di, i));
            final LicensePreview preview = this;
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "Use Prod", (di, i) -> switchToProduction(preview, di, i));
            alert.show();
        } else {
            final AlertDialog alert = new AlertDialog.Builder(this).create();
            Intrinsics.checkNotNullExpressionValue(alert, "create(...)");
            alert.setTitle("Use test server?");
            alert.setMessage("Would you like to use the test server?");
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel", (di, i) -> dismissTestServerDialog(di, i));
            final LicensePreview preview = this;
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "Use Test", (di, i) -> switchToTest(preview, di, i));
            alert.show();
        }
    }

    private static final void dismissServerDialog(DialogInterface dialog, int i) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        dialog.dismiss();
    }

    /**
     * Stores the production URL, then restarts the flow at Splash and finishes this screen.
     */
    private static final void switchToProduction(LicensePreview preview, DialogInterface dialog, int i) {
        Intrinsics.checkNotNullParameter(preview, "this$0");
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        preview.getNciApp().setServerUrl(preview.getNciApp().getProductionUrl());
        dialog.dismiss();
        final Intent intent = new Intent(preview, Splash.class);
        preview.startActivity(intent);
        preview.finish();
    }

    private static final void dismissTestServerDialog(DialogInterface dialog, int i) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        dialog.dismiss();
    }

    /**
     * Same as switchToProduction, with the test URL.
     */
    private static final void switchToTest(LicensePreview preview, DialogInterface dialog, int i) {
        Intrinsics.checkNotNullParameter(preview, "this$0");
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        preview.getNciApp().setServerUrl(preview.getNciApp().getTestUrl());
        dialog.dismiss();
        final Intent intent = new Intent(preview, Splash.class);
        preview.startActivity(intent);
        preview.finish();
    }

    /**
     * Schedules showPlayingView 725 ms after the waiting animation starts, measured in uptime.
     */
    protected final void startWaitingAnimation() {
        this.getWaitingView().startAnimation(this.getWaitingAnimation());
        Handler handler = this.handler2;
        if (handler == null) {
            // Throws when the handler is unset, so the null assignment after it is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            handler = null;
        }

        LicensePreview preview = this;
        handler.postAtTime(() -> onWaitingDelayElapsed(preview), SystemClock.uptimeMillis() + 725L);
    }

    protected final void showPlayingView() {
        this.getPlayingView().setVisibility(View.VISIBLE);
        this.getWaitingView().setVisibility(View.GONE);
        this.getPlayingView().startAnimation(this.getPlayingAnimation());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.license_preview);
        this.findViewById(R.id.license_background).getBackground().setDither(true);
        handler2 = new Handler();
        this.setPlayingView((ImageView)this.findViewById(R.id.playing_view));
        this.setWaitingView((ImageView)this.findViewById(R.id.waiting_view));
        // Both animations are reset and get this activity as their listener.
        this.setWaitingAnimation(AnimationUtils.loadAnimation(this, R.anim.wait_fade_in_out));
        this.getWaitingAnimation().reset();
        this.getWaitingAnimation().setAnimationListener(this);
        this.setPlayingAnimation(AnimationUtils.loadAnimation(this, R.anim.play_bounce));
        this.getPlayingAnimation().reset();
        this.getPlayingAnimation().setAnimationListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The animation steps posted since onResume stop here; the next onResume posts them again.
        this.handler2.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets to the waiting image with no running animation before the timed steps begin
        // again.
        this.getPlayingView().setVisibility(View.GONE);
        this.getWaitingView().setVisibility(View.VISIBLE);
        this.getPlayingView().clearAnimation();
        this.getWaitingView().clearAnimation();
        Handler handler = this.handler2;
        if (handler == null) {
            Intrinsics.throwUninitializedPropertyAccessException("handler");
            handler = null;
        }
        LicensePreview preview = this;
        // postAtTime uses uptime, so this step runs 1250 ms from now.
        handler.postAtTime(() -> onPlayingDelayElapsed(preview), SystemClock.uptimeMillis() + 1250L);
        BrandingConfig branding = this.getAppState().branding;
        Integer col;
        int colorVal;
        // Falls back to Color.BLUE when no brand color is set.
        if (branding != null && (col = branding.defaultColor) != null) {
            colorVal = col;
        } else {
            colorVal = Color.BLUE;
        }
        Button blueButton = (Button)findViewById(R.id.learn_more_button);
        blueButton.getBackground().setColorFilter(colorVal, PorterDuff.Mode.MULTIPLY);

        TextView emailBlurb = (TextView)findViewById(R.id.email_blurb);
        emailBlurb.setTextColor(colorVal);

        TextView emailButton = (TextView)findViewById(R.id.email_link);
        emailButton.setTextColor(colorVal);

        View logo = findViewById(R.id.email_blurb);
        // The triple-tap listener is attached to the R.id.email_blurb view, looked up again here
        // as logo.
        logo.setOnClickListener((view) -> onLogoTapped(preview, view));
    }

    /**
     * Each getter throws UninitializedPropertyAccessException when its field is unset, and each
     * setter rejects null.
     */
    public final ImageView getPlayingView() {
        ImageView view = this.playingView;
        if (view == null)
            Intrinsics.throwUninitializedPropertyAccessException("playing");

        return view;
    }

    public final void setPlayingView(ImageView view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.playingView = view;
    }

    public final ImageView getWaitingView() {
        ImageView view = this.waitingView;
        if (view == null)
            Intrinsics.throwUninitializedPropertyAccessException("waiting");

        return view;
    }

    public final void setWaitingView(ImageView view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        this.waitingView = view;
    }

    public final Animation getWaitingAnimation() {
        Animation animation = this.waitingAnimation;
        if (animation == null)
            Intrinsics.throwUninitializedPropertyAccessException("animation1");

        return animation;
    }

    public final void setWaitingAnimation(Animation animation) {
        Intrinsics.checkNotNullParameter(animation, "<set-?>");
        this.waitingAnimation = animation;
    }

    public final Animation getPlayingAnimation() {
        Animation animation = this.playingAnimation;
        if (animation == null)
            Intrinsics.throwUninitializedPropertyAccessException("animation2");

        return animation;
    }

    public final void setPlayingAnimation(Animation animation) {
        Intrinsics.checkNotNullParameter(animation, "<set-?>");
        this.playingAnimation = animation;
    }

    @Override
    public void goNext(View view) {
        super.goNext(view);
        Intent intent = new Intent(this, PoweredBy.class);
        // The back-button text from this screen's intent is passed on to PoweredBy.
        String backButtonText = this.getIntentExtra("BackButtonTextKey");
        intent.putExtra("BackButtonTextKey", backButtonText);
        this.startActivity(intent);
        // Finishing here keeps this screen out of the back stack.
        this.finish();
    }

    @Override
    public LocalizedStrings getAppState() {
        return this.getNciApp().getStrings();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh handler on each start; onPause has already cleared the pending steps of the
        // previous one.
        this.handler2 = new Handler();
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
        Intrinsics.checkNotNullParameter(arg0, "arg0");
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        Intrinsics.checkNotNullParameter(arg0, "arg0");
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        Intrinsics.checkNotNullParameter(arg0, "arg0");
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
