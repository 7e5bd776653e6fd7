/*
 * Dialog that explains location access and reports how it was closed. Both buttons share one click
 * handler that dismisses the dialog, calls onDismissed with true only for the dismiss button, and
 * then drops the activity reference. On creation, on Android 10 or later with neither fine nor
 * coarse location granted, the body is replaced with an HTML-formatted explanation and the confirm
 * button is relabeled.
 */
package widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

import com.talratia.R;

import kotlin.jvm.internal.Intrinsics;

public final class LocationPermissionDialog extends AlertDialog implements View.OnClickListener {
    private Activity activity;

    private final Function1 onDismissed;

    public LocationPermissionDialog(Activity activity, Function1 onDismissed) {
        super(activity);
        Intrinsics.checkNotNullParameter(onDismissed, "onDismissed");
        this.activity = activity;
        this.onDismissed = onDismissed;
    }

    @Override
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        dismiss();
        this.onDismissed.invoke(Boolean.valueOf(v.getId() == R.id.dismiss_button));
        this.activity = null;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.location_permission_dialog);
        TextView textView = (TextView) findViewById(R.id.text);
        Button button = (Button) findViewById(R.id.confirm_button);
        int fineLocation = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION");
        int coarseLocation = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), "android.permission.ACCESS_COARSE_LOCATION");
        // Both permissions must be missing; if either one is granted, the layout's default text
        // and label stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fineLocation != PackageManager.PERMISSION_GRANTED && coarseLocation != PackageManager.PERMISSION_GRANTED) {
            Activity activity = this.activity;
            // FROM_HTML_MODE_LEGACY renders any markup in the string resource as styled text.
            textView.setText(Html.fromHtml(String.valueOf(activity != null ? activity.getText(R.string.location_permission_required_text) : null), Html.FROM_HTML_MODE_LEGACY));
            String allowLabel = activity != null ? activity.getString(R.string.allow_at_all_times_label) : null;
            // Without an activity, the button label is set to empty text rather than null.
            if (allowLabel == null) {
                allowLabel = "";
            }
            button.setText(allowLabel);
        }
        button.setOnClickListener(this);
        findViewById(R.id.dismiss_button).setOnClickListener(this);
        ((ImageView) findViewById(R.id.icon)).setClipToOutline(true);
    }
}
