/*
 * Shows licensing contact options: an email button opens a mail app with a prepared message, and a
 * call button opens the dialer. Both buttons are tinted in the brand color on each resume.
 * onEmailClick builds a mailto URI whose subject includes the app's label from
 * Companion.getAppName, with the body text appended as a query parameter.
 */
package com.talratia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talratia.R;

import app.booking.BrandingConfig;
import app.booking.LocalizedStrings;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PoweredBy extends LocationPermissionActivity {

    public static final PoweredBy.Companion Companion = new PoweredBy.Companion((DefaultConstructorMarker)null);

    public final void onEmailClick(View v) {
        PoweredBy.Companion companion = Companion;
        // The subject ends with the app label, so each app built from this code names itself in
        // the message.
        String subject = "QueueDesk Licensing Information - " + companion.getAppName(this) + " Android";
        Intent intent = new Intent("android.intent.action.VIEW");
        // Subject and body are joined into the URI as plain text and read back with Uri.parse; the
        // VIEW action lets the system choose a mail handler.
        String uri = "mailto:licensing@queuedesk.example" + "?subject=" + subject + "&body=" + "Thank you for your interest in QueueDesk. To provide you with the most accurate information I would need you to answer the following questions:\n\t•\tWhat types of services do your customers typically check in for?\n\t•\tHow is your queue of customers currently managed?\n\t•\tAre customers mainly walk-in or are they appointment based?\n\nWe look forward to hearing more about your business.";
        intent.setData(Uri.parse(uri));
        this.startActivity(intent);
    }

    public final void onPhoneClick(View v) {
        // DIAL opens the dialer with the number filled in but does not place the call.
        Intent intent = new Intent("android.intent.action.DIAL");
        intent.setData(Uri.parse("tel:2025550143"));
        this.startActivity(intent);
    }

    @Override
    public LocalizedStrings getAppState() {
        return this.getNciApp().getStrings();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.powered_by);
        this.findViewById(R.id.powered_by_background).getBackground().setDither(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BrandingConfig branding = this.getAppState().branding;
        Integer col;
        int colorVal;
        // Falls back to Color.BLUE when no brand color is set; MULTIPLY tints both button
        // backgrounds.
        if (branding != null && (col = branding.defaultColor) != null) {
            colorVal = col;
        } else {
            colorVal = Color.BLUE;
        }
        Button call = (Button)this.findViewById(R.id.call_button);
        call.getBackground().setColorFilter(colorVal, PorterDuff.Mode.MULTIPLY);
        Button email = (Button)this.findViewById(R.id.email_button);
        email.getBackground().setColorFilter(colorVal, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Holds the app-name helper used for the email subject.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getAppName(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int labelRes = applicationInfo.labelRes;
            String name;
            // labelRes 0 means the manifest gives a literal label, read from nonLocalizedLabel,
            // which must then be non-null; otherwise the label resource is resolved.
            if (labelRes == 0) {
                name = applicationInfo.nonLocalizedLabel.toString();
            } else {
                name = context.getString(labelRes);
                Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
            }
            return name;
        }

        private Companion() {
        }

    }
}
