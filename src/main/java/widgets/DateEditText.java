/*
 * Text field that edits a single day through a date picker dialog. Gaining focus opens a picker
 * seeded from the shared calendar, and picking a day only updates that calendar. Dismissing the
 * dialog commits the day through setDate, which truncates it to midnight, clamps it to the
 * optional min and max, rewrites the text in the locale's format and notifies every registered
 * listener with the old and new dates. getDate reads the value back by parsing the displayed text
 * with the same format.
 */
package widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatEditText;

import app.booking.JsonValues;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DateEditText extends AppCompatEditText {

    public static final Companion Companion = new Companion(null);
    /**
     * Holds the pending or current day: the picker opens on it, dateSetListener writes into it,
     * and setDate overwrites it with the clamped value.
     */
    private final Calendar calendar;
    private DateFormat dateFormat;
    private final DialogInterface.OnDismissListener dismissListener;
    private final DatePickerDialog.OnDateSetListener dateSetListener;
    private Date maxDate;
    private Date minDate;

    private final List listeners;

    public DateEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
        setInputType(InputType.TYPE_CLASS_DATETIME);
        // Opens a fresh picker each time the field gains focus; the dismiss listener clears focus,
        // so focusing again reopens it.
        setOnFocusChangeListener((view, hasFocus) -> {
            Intrinsics.checkNotNullParameter(this, "this$0");
            if (hasFocus()) {
                showDialog();
            }
        });
        Calendar calendar = Calendar.getInstance();
        this.calendar = calendar;
        calendar.setTime(Companion.truncateTime(new Date()));
        // The picker starts thirty years before today, e.g. a date in 2024 starts the picker in 1994.
        calendar.add(Calendar.YEAR, -30);
        // A French default language gets day, abbreviated month, year; every other language gets
        // the US month-first order. getDate parses with this same format, so changing it also
        // changes how existing text is read back.
        this.dateFormat = Intrinsics.areEqual(Locale.getDefault().getLanguage(), Locale.FRENCH.getLanguage()) ? new SimpleDateFormat("d MMM yyyy", Locale.FRANCE) : new SimpleDateFormat("MMM d, yyyy", Locale.US);
        this.listeners = new ArrayList(1);
        // Runs on any dismissal, so the calendar's current day, whether picked or not, is
        // committed through setDate and focus is released.
        this.dismissListener = di -> {
            Intrinsics.checkNotNullParameter(this, "this$0");
            setDate(calendar.getTime());
            clearFocus();
        };
        // Only stores the picked day; the text and listeners are updated later, when the dialog is
        // dismissed.
        this.dateSetListener = (view, year, month, dayOfMonth) -> {
            Intrinsics.checkNotNullParameter(this, "this$0");
            updateCalendar(year, month, dayOfMonth);
        };
    }

    public final Date getDate() {
        CharSequence text = getText();
        // Empty text means no date and yields null; other text is parsed with dateFormat, the same
        // format updateText writes.
        if (text != null && text.length() == 0) {
            return null;
        }
        JsonValues jsonValues = JsonValues.INSTANCE;
        DateFormat dateFormat = this.dateFormat;
        return jsonValues.parseWith(dateFormat, String.valueOf(getText()));
    }

    public final Date getMaxDate() {
        return this.maxDate;
    }

    public final Date getMinDate() {
        return this.minDate;
    }

    public final void addDateChangeListener(DateSetListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listeners.add(listener);
    }

    protected final DatePickerDialog createDialog() {
        // Calendar.MONTH is zero-based, which is what DatePickerDialog takes here and reports back
        // to updateCalendar.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), this.dateSetListener, this.calendar.get(Calendar.YEAR), this.calendar.get(Calendar.MONTH), this.calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setOnDismissListener(this.dismissListener);
        // Applies the min and max limits to the picker itself; setDate also clamps whatever is
        // committed.
        setHoneycombExtras(datePickerDialog);
        return datePickerDialog;
    }

    protected final void showDialog() {
        createDialog().show();
    }

    protected final void updateCalendar(int year, int month, int dayOfMonth) {
        Calendar calendar = this.calendar;
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    }

    protected final void updateText() {
        setText(this.dateFormat.format(this.calendar.getTime()));
    }

    public final void setDate(Date date) {
        // Captured before the text changes, so listeners receive the previous value.
        Date oldDate = getDate();
        if (date == null) {
            setText(null);
        } else {
            date = Companion.truncateTime(date);
            Date min = this.minDate;
            Date max = this.maxDate;
            // A day before minDate becomes minDate, and one after maxDate becomes maxDate.
            if (min != null && min.after(date)) {
                date = min;
            } else if (max != null && max.before(date)) {
                date = max;
            }
            this.calendar.setTime(date);
            updateText();
        }
        // Listeners run in registration order, even for a null date or an unchanged value.
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((DateSetListener) it.next()).onDateChanged(this, oldDate, date);
        }
    }

    public final void setHoneycombExtras(DatePickerDialog dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        DatePicker datePicker = dialog.getDatePicker();
        Intrinsics.checkNotNullExpressionValue(datePicker, "getDatePicker(...)");
        Date min = this.minDate;
        Date max = this.maxDate;
        if (min != null) {
            datePicker.setMinDate(min.getTime());
        }
        if (max != null) {
            datePicker.setMaxDate(max.getTime());
        }
    }

    public final void setMaxDate(Date date) {
        // Stored at midnight so that setDate's comparisons allow the whole boundary day; null
        // removes the limit.
        this.maxDate = Companion.truncateDate(date);
    }

    public final void setMinDate(Date date) {
        this.minDate = Companion.truncateDate(date);
    }

    /** The date at midnight; see Companion.truncateTime. */
    public static Date normalize(Date date) {
        return Companion.truncateTime(date);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final Date truncateDate(Date date) {
            if (date == null) {
                return null;
            }
            return truncateTime(date);
        }

        /**
         * Clears Calendar.HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND in the default time zone; a null
         * date is rejected.
         */
        public final Date truncateTime(Date date) {
            Intrinsics.checkNotNullParameter(date, "date");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date time = calendar.getTime();
            Intrinsics.checkNotNullExpressionValue(time, "getTime(...)");
            return time;
        }
    }
}
