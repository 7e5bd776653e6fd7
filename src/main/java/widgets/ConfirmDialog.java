/*
 * Shows a two-button confirmation dialog and reports which button closed it. Both buttons share
 * one click handler that dismisses the dialog, calls onDismissed with true only for the dismiss
 * button, and then drops the activity reference.
 */
package widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

import com.talratia.R;

import kotlin.jvm.internal.Intrinsics;

public final class ConfirmDialog extends AlertDialog implements View.OnClickListener {
    private Activity activity;

    private final Function1 onDismissed;

    public ConfirmDialog(Activity activity, Function1 onDismissed) {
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
        // Cleared after the callback so a dismissed dialog no longer holds the activity.
        this.activity = null;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before the findViewById lookups below, or they find no views.
        setContentView(R.layout.slim_confirm_dialog);
        TextView textView = (TextView) findViewById(R.id.text);
        ((Button) findViewById(R.id.confirm_button)).setOnClickListener(this);
        findViewById(R.id.dismiss_button).setOnClickListener(this);
    }
}
