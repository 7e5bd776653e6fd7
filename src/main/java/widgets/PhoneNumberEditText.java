/*
 * Phone field that keeps typed text in a fixed digit layout and tracks whether the number is
 * complete. After every edit, text that does not match validPattern is stripped to digits and
 * reformatted by formatPhone. The resulting length then decides validity, and setValid runs the
 * validity listener only when the flag flips. emptyValid and partialValid decide whether empty
 * text and a seven-digit number count as valid.
 */
package widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.talratia.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PhoneNumberEditText extends AppCompatEditText {

    public static final Companion Companion = new Companion(null);

    /**
     * Accepted shapes: up to three bare digits; three digits, a dash and one to four digits; or
     * three digits in parentheses, a space, three digits, a dash and two to four digits. Text
     * already in one of these shapes is left as typed.
     */
    private static final Pattern validPattern = Pattern.compile("^(\\d{0,3}|(\\d{3}-\\d{1,4})|(\\(\\d{3}\\) \\d{3}-\\d{2,4}))$");

    private static final Pattern nonDigitPattern = Pattern.compile("[^\\d]");
    private boolean emptyValid;
    private boolean partialValid;
    private Runnable validityListener;
    private boolean valid;

    public PhoneNumberEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
        this.emptyValid = true;
        this.partialValid = true;
        setInputType(InputType.TYPE_CLASS_PHONE);
        setHint(R.string.contact_dialog_phone_number);
        setSingleLine();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Intrinsics.checkNotNullParameter(s, "s");
                // Replacing the Editable fires this watcher again, but formatPhone's output always
                // matches validPattern, so the second pass leaves the text alone and the recursion
                // stops.
                if (!PhoneNumberEditText.this.isValidInput(s.toString())) {
                    String formatted = PhoneNumberEditText.this.formatPhone(s.toString());
                    s.replace(0, s.length(), formatted, 0, formatted.length());
                }
                int length = s.length();
                PhoneNumberEditText phoneNumberEditText = PhoneNumberEditText.this;
                // Length 8 is a seven-digit number as ddd-dddd, and length 14 a ten-digit one; for
                // example, 1234567890 becomes (123) 456-7890, which is 14 characters.
                PhoneNumberEditText.updateValid(phoneNumberEditText, (length == 0 && PhoneNumberEditText.getEmptyValid(phoneNumberEditText)) || (length == 8 && PhoneNumberEditText.getPartialValid(PhoneNumberEditText.this)) || length == 14);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Intrinsics.checkNotNullParameter(s, "s");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Intrinsics.checkNotNullParameter(s, "s");
            }
        });
    }

    public static final boolean getPartialValid(PhoneNumberEditText phoneNumberEditText) {
        return phoneNumberEditText.partialValid;
    }

    public static final boolean getEmptyValid(PhoneNumberEditText phoneNumberEditText) {
        return phoneNumberEditText.emptyValid;
    }

    public static final void updateValid(PhoneNumberEditText phoneNumberEditText, boolean valid) {
        phoneNumberEditText.setValid(valid);
    }

    private final void setValid(boolean valid) {
        // Returns early when nothing changed, so the listener fires only on real transitions.
        if (this.valid == valid) {
            return;
        }
        this.valid = valid;
        Runnable runnable = this.validityListener;
        if (runnable != null) {
            runnable.run();
        }
    }

    public final String getDigits() {
        // Strips every non-digit; for example, (123) 456-7890 gives 1234567890.
        Matcher matcher = nonDigitPattern.matcher(String.valueOf(getText()));
        String digits = matcher.replaceAll("");
        Intrinsics.checkNotNullExpressionValue(digits, "replaceAll(...)");
        return digits;
    }

    public final void setPartialValid(boolean partial) {
        this.partialValid = partial;
        // Re-evaluates at once only when the current text holds exactly seven digits, the partial
        // case.
        if (getDigits().length() == 7) {
            setValid(partial);
        }
    }

    public final void setEmptyValid(boolean valid) {
        this.emptyValid = valid;
        // Likewise applies the new rule at once only when the field is empty.
        if (String.valueOf(getText()).length() == 0) {
            setValid(valid);
        }
    }

    protected final String formatPhone(String text) {
        Matcher matcher = nonDigitPattern.matcher(text != null ? text : "");
        String digits = matcher.replaceAll("");
        int length = digits.length();
        if (length > 10) {
            digits = digits.substring(0, 10);
            Intrinsics.checkNotNullExpressionValue(digits, "substring(...)");
        }
        String formatted = digits;
        // length is the count before truncation, so more than seven digits give (ddd) ddd-rest
        // using at most ten digits; for example, 12345678 becomes (123) 456-78.
        if (length > 7) {
            Intrinsics.checkNotNull(formatted);
            String areaCode = digits.substring(0, 3);
            Intrinsics.checkNotNullExpressionValue(areaCode, "substring(...)");
            String exchange = digits.substring(3, 6);
            Intrinsics.checkNotNullExpressionValue(exchange, "substring(...)");
            Intrinsics.checkNotNull(digits);
            String lineNumber = digits.substring(6);
            Intrinsics.checkNotNullExpressionValue(lineNumber, "substring(...)");
            formatted = "(" + areaCode + ") " + exchange + "-" + lineNumber;
        } else if (length > 3) {
            Intrinsics.checkNotNull(formatted);
            String exchange = digits.substring(0, 3);
            Intrinsics.checkNotNullExpressionValue(exchange, "substring(...)");
            Intrinsics.checkNotNull(digits);
            String lineNumber = digits.substring(3);
            Intrinsics.checkNotNullExpressionValue(lineNumber, "substring(...)");
            formatted = exchange + "-" + lineNumber;
        }
        Intrinsics.checkNotNull(formatted);
        return formatted;
    }

    protected final boolean isValidInput(String text) {
        // Null is treated as empty text, which matches.
        Matcher matcher = validPattern.matcher(text != null ? text : "");
        return matcher.matches();
    }

    /**
     * Only one listener is kept; a new one replaces the old, and null removes it.
     */
    public final void setValidityChangeListener(Runnable runnable) {
        this.validityListener = runnable;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
