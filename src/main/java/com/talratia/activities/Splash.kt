/*
 * Shows a two-stage splash and starts a throttled server refresh. It then opens the visit-type
 * screen when the store has service filters, or the locator otherwise. Every timed step goes
 * through one Handler created in onResume and dropped in onPause, so pausing cancels every pending
 * stage and retry. When a resource flag disables animations, the views and animations are never
 * loaded, and proceed runs as soon as the start delay ends. proceed polls every three seconds
 * until the info map has loaded, and shows a retry dialog once its count reaches zero.
 */
package com.talratia.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.talratia.NCIApp
import com.talratia.R
import com.talratia.services.ApiConfig

class Splash : Activity(), Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
    /**
     * These callbacks are empty because the stages are timed by posted delays, not by animation
     * events.
     */
    override fun onAnimationEnd(animation: Animation) {}

    private var handler: Handler? = null
    /**
     * Set only when animations are enabled, and every use of them is guarded by the animated flag.
     */
    lateinit var playing: ImageView
    lateinit var waiting: ImageView
    lateinit var waitingAnimation: Animation
    lateinit var playingAnimation: Animation
    private var animated = false


    private fun startSplashSequence() {
        startSplash()
    }


    private fun onSplashStart() {
        startPlayingStage()
    }


    private fun onPlayingStageEnd() {
        proceed(2)
    }


    private fun onDialogConfirm(di : DialogInterface, i: Int) {
        if (application is NCIApp) {
            (application as NCIApp).refresh((application as NCIApp).createServerService())
        }
        // Refreshes with a new server service and then restarts polling with two checks.
        proceed(2)
    }


    private fun retryProceed(i: Int) {
        proceed(i - 1)
    }


    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        handler = Handler()
        val reducedAnimation = resources.getBoolean(R.bool.animations_disabled)
        animated = !reducedAnimation

        if (!reducedAnimation) {

            playing = findViewById<ImageView>(R.id.playing_view)
            waiting = findViewById<ImageView>(R.id.waiting_view)

            waitingAnimation = AnimationUtils.loadAnimation(this, R.anim.wait_fade_in_out)
            waitingAnimation.reset()
            waitingAnimation.setAnimationListener(this)

            playingAnimation = AnimationUtils.loadAnimation(this, R.anim.play_bounce)
            playingAnimation.reset()
            playingAnimation.setAnimationListener(this)
        }
    }


    /**
     * Discard all pending actions if the activity gets paused
     */
    override fun onPause() {

        if (handler != null) {
            handler?.removeCallbacksAndMessages(null)
            // Nulling the handler turns any later post made through the safe calls into a no-op
            // until the next resume.
            handler = null
        }

        super.onPause()
    }


    override fun onResume() {
        super.onResume()

        if (animated) {
            waitingAnimation.reset()
            playingAnimation.reset()
        }

        handler = Handler()
        // A new handler on each resume restarts the whole sequence from the start after 1250 ms.
        handler?.postAtTime({ startSplashSequence() }, SystemClock.uptimeMillis() + 1250)
    }


    protected fun startSplash() {

        if (animated) {
            waiting.startAnimation(waitingAnimation)
            handler?.postAtTime({ onSplashStart() }, SystemClock.uptimeMillis() + 725)
        }

        val urlBase = intent.getStringExtra("urlBase")
        if (urlBase != null)
        {
            // An urlBase extra, when present, overrides the API base before the refresh below
            // creates its server service.
            ApiConfig.urlBase = urlBase
        }

        if (application is NCIApp) {
            (application as NCIApp).throttledRefresh((application as NCIApp).createServerService())
        }

        if (!animated) {
            proceed(2)
        }
    }


    protected fun startPlayingStage() {
        playing.setVisibility(View.VISIBLE)
        waiting.setVisibility(View.GONE)

        playing.startAnimation(playingAnimation)
        handler?.postAtTime({ onPlayingStageEnd() }, SystemClock.uptimeMillis() + 725)
    }


    protected fun proceed(retries: Int) {

        // With zero checks left, polling ends in a retry dialog. For example, proceed(2) checks at
        // 0 s and 3 s, and proceed(0) shows the dialog at 6 s.
        if (retries == 0) {

            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.general_server_error)
            builder.setMessage(R.string.general_server_error_message)

            builder.setPositiveButton(R.string.general_retry) { di, i -> onDialogConfirm(di, i)  }

            builder.show()

            return
        }

        // When the application is not an NCIApp, the wait is skipped and the next screen opens
        // directly.
        if (((application is NCIApp) && (application as NCIApp).isInfoMapLoaded == false)) {
            handler?.postAtTime({ retryProceed(retries) }, SystemClock.uptimeMillis() + 3000)
            return;
        }

        openNextScreen()
    }


    protected fun openNextScreen() {

        val app : NCIApp? = application as? NCIApp
        val store = app?.getStoreInfo(null)
        val selectionList = store?.getServiceFilters(null)

        // Non-empty service filters send the user to VisitType first. A missing app, store or
        // filter list leads to the locator.
        if (selectionList != null && !selectionList.isEmpty()) {
            startActivity(Intent(getApplicationContext(), VisitType::class.java))
        }
        else {
            startActivity(Intent(getApplicationContext(), LocatorActivity::class.java))
        }

        // Finished so that the splash does not remain behind the opened screen.
        finish()
        return
    }

    companion object {

    }


}// end of Splash class
