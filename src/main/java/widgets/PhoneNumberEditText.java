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

/**
 * Formats US-style phone input as digits are typed and reports validity changes through a
 * Runnable.
 */
public final class PhoneNumberEditText extends AppCompatEditText {

    public static final Companion Companion = new Companion(null);

    /**
     * Accepts up to three digits, "123-4" to "123-4567", or "(123) 456-78" to "(123) 456-7890".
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
                // Reformatting only when the text falls outside validPattern stops replace() from
                // recursing without end.
                if (!PhoneNumberEditText.this.isValidInput(s.toString())) {
                    String formatPhone = PhoneNumberEditText.this.formatPhone(s.toString());
                    s.replace(0, s.length(), formatPhone, 0, formatPhone.length());
                }
                int length = s.length();
                PhoneNumberEditText phoneNumberEditText = PhoneNumberEditText.this;
                // Length 0 is valid when empty is allowed, length 8 ("123-4567") when partial is
                // allowed, and length 14 ("(123) 456-7890") always.
                PhoneNumberEditText.updateValid(phoneNumberEditText, (length == 0 && PhoneNumberEditText.getEmptyValid(phoneNumberEditText)) || (length == 8 && PhoneNumberEditText.getPartialValid(PhoneNumberEditText.this)) || length == 14);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i3, int i4) {
                Intrinsics.checkNotNullParameter(s, "s");
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i3, int i4) {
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

    /**
     * The listener fires only when validity actually changes.
     */
    private final void setValid(boolean valid) {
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
        Matcher matcher = nonDigitPattern.matcher(String.valueOf(getText()));
        String replaceAll = matcher.replaceAll("");
        Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
        return replaceAll;
    }

    public final void setPartialValid(boolean partial) {
        this.partialValid = partial;
        // Seven digits is the "123-4567" partial form, whose validity depends on this flag.
        if (getDigits().length() == 7) {
            setValid(partial);
        }
    }

    public final void setEmptyValid(boolean valid) {
        this.emptyValid = valid;
        if (String.valueOf(getText()).length() == 0) {
            setValid(valid);
        }
    }

    /**
     * Strips non-digits and keeps at most ten, e.g. "1234567890" gives "(123) 456-7890" and
     * "12345" gives "123-45".
     */
    protected final String formatPhone(String str) {
        Matcher matcher = nonDigitPattern.matcher(str != null ? str : "");
        String replaceAll = matcher.replaceAll("");
        int length = replaceAll.length();
        if (length > 10) {
            replaceAll = replaceAll.substring(0, 10);
            Intrinsics.checkNotNullExpressionValue(replaceAll, "substring(...)");
        }
        String str2 = replaceAll;
        // length is measured before truncation, so eleven or more digits still take this branch
        // with ten digits.
        if (length > 7) {
            Intrinsics.checkNotNull(str2);
            String substring = replaceAll.substring(0, 3);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            String substring2 = replaceAll.substring(3, 6);
            Intrinsics.checkNotNullExpressionValue(substring2, "substring(...)");
            Intrinsics.checkNotNull(replaceAll);
            String substring3 = replaceAll.substring(6);
            Intrinsics.checkNotNullExpressionValue(substring3, "substring(...)");
            str2 = "(" + substring + ") " + substring2 + "-" + substring3;
        } else if (length > 3) {
            Intrinsics.checkNotNull(str2);
            String substring4 = replaceAll.substring(0, 3);
            Intrinsics.checkNotNullExpressionValue(substring4, "substring(...)");
            Intrinsics.checkNotNull(replaceAll);
            String substring5 = replaceAll.substring(3);
            Intrinsics.checkNotNullExpressionValue(substring5, "substring(...)");
            str2 = substring4 + "-" + substring5;
        }
        Intrinsics.checkNotNull(str2);
        return str2;
    }

    protected final boolean isValidInput(String str) {
        Matcher matcher = validPattern.matcher(str != null ? str : "");
        return matcher.matches();
    }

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
