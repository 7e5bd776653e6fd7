/*
 * Called by DateEditText.setDate with the previous and new dates, either possibly null.
 */
package widgets;

import java.util.Date;

public interface DateSetListener {
    void onDateChanged(DateEditText view, Date oldDate, Date newDate);
}
