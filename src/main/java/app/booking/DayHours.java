/*
 * Holds one weekday's opening and closing times, each parsed from an "HH:mm:ss.SSS" string and
 * then pinned to a real date: the nearest date from today onward whose ISO weekday (Monday = 1 to
 * Sunday = 7) equals dayOfWeek. The companion converts between that numbering and Calendar's
 * Sunday = 1 numbering, and the two static helpers wrap it. The constructor must set dayOfWeek
 * before calling the setters, because both read it to pick the date.
 */
package app.booking;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

public final class DayHours {
   public int dayOfWeek;
   private Date openTime;
   private Date closeTime;
   public static final DayHours.Companion Companion = new DayHours.Companion();

   /**
    * A null string is swapped for an empty one, which SimpleDateFormat.parse rejects with
    * ParseException, as it does any text that doesn't fit the pattern; construction then fails
    * instead of leaving a time null.
    */
   public DayHours(String openTime, String closeTime, int dayOfWeek) throws ParseException {
      SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
      this.dayOfWeek = dayOfWeek;
      this.setOpenTime(formatter.parse(openTime != null ? openTime : ""));
      this.setCloseTime(formatter.parse(closeTime != null ? closeTime : ""));
   }

   public final Date getOpenTime() {
      return this.openTime;
   }

   // Moves the time of day onto today's date, then forward to this entry's day of week.
   public final void setOpenTime(Date time) {
      Calendar today = new GregorianCalendar(Locale.US);
      Calendar calendar = new GregorianCalendar(Locale.US);
      calendar.setTime(time);
      calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
      calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
      calendar.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));

      // A match exists only when dayOfWeek is 1 to 7, the values the mapping gives for real
      // Calendar days. Example: on a Wednesday (3) with dayOfWeek 1 the loop adds five days to
      // reach Monday; a match today adds none, so dates fall zero to six days ahead.
      while (DayHours.Companion.calendarDayToIso(calendar.get(Calendar.DAY_OF_WEEK)) != this.dayOfWeek) {
         calendar.add(Calendar.DAY_OF_MONTH, 1);
      }

      this.openTime = calendar.getTime();
   }

   public final Date getCloseTime() {
      return this.closeTime;
   }

   /**
    * Same steps as setOpenTime; each setter reads today's date on its own, so both times land on
    * the same date when set on the same day.
    */
   public final void setCloseTime(Date time) {
      Calendar today = new GregorianCalendar(Locale.US);
      Calendar calendar = new GregorianCalendar(Locale.US);
      calendar.setTime(time);
      calendar.set(Calendar.YEAR, today.get(Calendar.YEAR));
      calendar.set(Calendar.MONTH, today.get(Calendar.MONTH));
      calendar.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));

      while (DayHours.Companion.calendarDayToIso(calendar.get(Calendar.DAY_OF_WEEK)) != this.dayOfWeek) {
         calendar.add(Calendar.DAY_OF_MONTH, 1);
      }

      this.closeTime = calendar.getTime();
   }

   /**
    * Equal open and close instants, such as both parsed from "00:00:00.000", count as open all
    * day.
    */
   public final boolean isOpenAllDay() {
      return Objects.equals(this.openTime, this.closeTime);
   }

   /**
    * Twelve-hour clock with no AM/PM marker: 13:05 gives "1:05" and 00:00 gives "12:00".
    */
   public final String formatHourMinute(Date date) {
      SimpleDateFormat fmt = new SimpleDateFormat("h:mm", Locale.US);
      return fmt.format(date);
   }

   /**
    * Drops the minutes only on a whole hour, so "9:00" becomes "9" while "9:30" stays.
    */
   public final String formatTime(Date date) {
      String text = this.formatHourMinute(date);
      if (text.endsWith(":00")) {
         text = text.substring(0, text.length() - 3);
      }

      return text;
   }

   public static int fromCalendarDay(int calendarDay) {
      return Companion.calendarDayToIso(calendarDay);
   }

   public static int toCalendarDay(int isoDay) {
      return Companion.isoDayToCalendar(isoDay);
   }

   public static final class Companion {
      // Maps Calendar's Sunday = 1 numbering to Monday = 1 through Sunday = 7.
      public final int calendarDayToIso(int calendarDay) {
         switch (calendarDay) {
         case Calendar.SUNDAY:
            return 7;
         case Calendar.MONDAY:
            return 1;
         case Calendar.TUESDAY:
            return 2;
         case Calendar.WEDNESDAY:
            return 3;
         case Calendar.THURSDAY:
            return 4;
         case Calendar.FRIDAY:
            return 5;
         case Calendar.SATURDAY:
            return 6;
         // Values outside Calendar's 1 to 7 come back unchanged, so 0 stays 0.
         default:
            return calendarDay;
         }
      }

      public final int isoDayToCalendar(int isoDay) {
         switch (isoDay) {
         case 1:
            return Calendar.MONDAY;
         case 2:
            return Calendar.TUESDAY;
         case 3:
            return Calendar.WEDNESDAY;
         case 4:
            return Calendar.THURSDAY;
         case 5:
            return Calendar.FRIDAY;
         case 6:
            return Calendar.SATURDAY;
         case 7:
            return Calendar.SUNDAY;
         default:
            return isoDay;
         }
      }

      private Companion() {
      }
   }
}
