package com.talratia.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.talratia.R

/**
 * Asks the guest, after a visit, to review the app: Rate opens its store listing, Not now (back)
 * closes the prompt.
 */
class ReviewPrompt : LocationPermissionActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_prompt)
        setTitle(getString(R.string.review_prompt_title))
        // Back acts as Not now.
        backButton.setText(R.string.not_now)
    }

    override fun goNext(view: View?) {
        // The listing is built from this app's own package name.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        finish()
    }
}
