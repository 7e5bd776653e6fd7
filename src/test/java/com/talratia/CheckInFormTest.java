/*
 * Robolectric tests that drive the CheckIn form end to end, through the real Splash and locator
 * screens and a local booking server. open() starts that chain once per test instance, taps the
 * marker at the given coordinates, and builds CheckIn from the intent the tap starts. The helpers
 * read the form by walking the form_container table: row() finds a cell by its label, input()
 * takes the view after that label, and rows() renders each table row as a bracketed label list.
 * press() clicks the action button and idles the main looper before the test reads
 * AppRun.nextStarted(), so a null there means the check-in was held back.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.talratia.activities.CheckIn;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.Splash;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import widgets.DateEditText;

/**
 * The CheckIn form: fields from the store (default, the "Gamma-Dynacare" lab category, the
 * Front Street clinic's own JSON fields), validation marking, guest stepper, checkbox group, saved values.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInFormTest {
    /**
     * Latitude then longitude of a store marker; markerAt matches each pair against the map's
     * markers within 1e-4 degrees.
     */
    private static final double[] DEFAULT = {43.7066, -79.3987};
    private static final double[] LAB = {43.7615, -79.4111};
    private static final double[] CLINIC = {43.6453, -79.3806};

    /** The clinic's form, marked when empty, filled, sent on; the values come back next time. */
    @Test
    public void clinicFormIsMarkedFilledAndRemembered() throws Exception {
        ActivityController<CheckIn> controller = open(CLINIC);
        CheckIn form = controller.get();
        // show only prints the form's texts and rows to standard output, to help read a failing
        // run.
        show(form);
        // the clinic's brand writes its labels in lower case
        assertEquals(List.of("first name", "last name", "phone", "date of birth", "patients", "reason for visit",
                "i have an ontario health card", "health card number", "email"), labels(form));

        press(form);
        // Pressing with every field empty must start nothing; the first invalid field is then both
        // marked and focused.
        assertNull("an empty form goes nowhere", AppRun.nextStarted());
        assertTrue(marked(input(form, "First name")));
        assertTrue(input(form, "First name").hasFocus());

        fill(form);
        show(form);
        // Twenty minutes before closing, the same valid form raises a warning dialog instead of
        // starting the next screen. Only the start of its message is checked, because the closing
        // time that follows depends on the clock.
        NCIApp.getInstance().getSelectedStore().setMinutesUntilClose(20);
        press(form);
        AlertDialog closing = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clinic is closing soon", shadowOf(closing).getTitle().toString());
        assertTrue(shadowOf(closing).getMessage().toString().startsWith("This clinic closes in 20 minutes, at "));
        assertNull(AppRun.nextStarted());
        closing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper must idle before the next start can
        // be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("a valid form goes on with the check-in", AppRun.nextStarted());

        // A new CheckIn built from the same intent shows the values sent before: "Sam", and
        // "Injury", the spinner item that fill selects at position 2.
        form = Robolectric.buildActivity(CheckIn.class, form.getIntent()).setup().get();
        assertEquals("Sam", text(input(form, "First name")));
        assertEquals("Injury", ((Spinner) input(form, "Reason for visit")).getSelectedItem());
    }

    /** The rules: required, name and digit characters, phone digits, email, date range, select, checkbox group. */
    @Test
    public void invalidInputIsMarkedAndBlocksTheCheckIn() throws Exception {
        CheckIn form = open(CLINIC).get();
        fill(form);
        assertFalse(marked(input(form, "First name")));
        // Each expectInvalid call leaves a bad value in one field, with every other field still
        // valid from fill, so the block can only come from that field.
        expectInvalid(form, "First name", "");
        ((EditText) input(form, "First name")).setText("Sam-Lee!");
        // The name filter drops characters it does not accept as they are typed: "Sam-Lee!" loses
        // the hyphen and the exclamation mark.
        assertEquals("SamLee", text(input(form, "First name")));
        // Five digits and seven digits are both too short. The seven-digit case also shows the
        // formatting: "4165550" is displayed as "416-5550".
        expectInvalid(form, "Phone", "41655");
        expectInvalid(form, "Phone", "4165550");
        assertEquals("416-5550", text(input(form, "Phone")));
        ((EditText) input(form, "Phone")).setText("4165550300");
        // An address without a dot after the @ is rejected. The field is then cleared, and the
        // press at the end of this test still passes, so an empty email is accepted.
        expectInvalid(form, "Email", "sam@example");
        ((EditText) input(form, "Email")).setText("");
        Calendar today = Calendar.getInstance();
        // The date picker's maximum is today at midnight. Dates.date clears every time field, so
        // the equality holds only if the widget also stores the day without a time.
        assertEquals("PT0S: today", Dates.date(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH)), ((DateEditText) input(form, "Date of birth")).getMaxDate());
        // Tomorrow, typed in the picker's "MMM d, yyyy" text form, lies past that maximum.
        expectInvalid(form, "Date of birth", Dates.tomorrow());
        ((DateEditText) input(form, "Date of birth")).setDate(Dates.date(1990, 0, 5));
        ((Spinner) input(form, "Reason for visit")).setSelection(0);
        // Position 0 of the reason spinner counts as no choice, so it is marked on press.
        press(form);
        assertTrue(marked(input(form, "Reason for visit")));
        ((Spinner) input(form, "Reason for visit")).setSelection(2);

        EditText card = (EditText) input(form, "Health card number");
        card.setText("12ab34567");
        // The card field keeps only digits: "12ab34567" becomes "1234567".
        assertEquals("digits only", "1234567", text(card));
        // Nine digits are rejected, while fill's ten-digit number passes.
        expectInvalid(form, "Health card number", "123456789");
        ((CheckBox) input(form, "I have an Ontario health card")).performClick();
        // fill clicked the box once, and this second click clears it, which disables the card
        // field in its group.
        assertFalse("an unchecked box turns its group off", card.isEnabled());
        card.setText("");
        press(form);
        // The disabled card field is empty, and the empty email from before is also accepted, so
        // the check-in now goes ahead.
        assertNotNull("a disabled group member passes", AppRun.nextStarted());
    }

    /** Rows: a label or FULL field alone, HALF fields in pairs, a BREAK_HALF joins an open half row. */
    @Test
    public void fieldsAreLaidOutInRows() throws Exception {
        // Each store's form gives a different layout. Half-width fields pair up, for example
        // "first name, last name", while a label row or full-width field stands alone.
        assertEquals(List.of("[Name]", "[Phone]"), rows(open(DEFAULT).get()));
        assertEquals(List.of("[Your name will be added to the wait list and to the front desk screen of the location you selected.]",
                "[First name, Last name initial]", "[# Customers, Phone (last 4 digits)]"), rows(open(LAB).get()));
        assertEquals(List.of("[first name, last name]", "[phone]", "[date of birth, patients]", "[reason for visit]",
                "[i have an ontario health card]", "[health card number]", "[email]"), rows(open(CLINIC).get()));
    }

    /**
     * The "guests" stepper of a store that collects multiple names adds and removes guest name
     * rows, within its range.
     */
    @Test
    public void guestStepperAddsAndRemovesGuestRows() throws Exception {
        ActivityController<CheckIn> controller = open(CLINIC);
        CheckIn form = controller.get();
        fill(form);
        View patients = row(form, "Patients");
        // Minus leaves the count at 1, and four presses of plus stop at 4, so the stepper stays
        // within 1 to 4.
        patients.findViewById(R.id.minus).performClick();
        assertEquals("1", ((TextView) patients.findViewById(R.id.form_input)).getText().toString());
        for (int i = 0; i < 4; i++) {
            patients.findViewById(R.id.plus).performClick();
        }
        assertEquals("4", ((TextView) patients.findViewById(R.id.form_input)).getText().toString());
        show(form);
        List<String> rows = rows(form);
        // Seven fixed rows come first, then one row per guest beyond the first. Each guest row
        // holds a "Guest n" cell and a second cell whose label is empty.
        assertEquals(List.of("[Guest 2, ]", "[Guest 3, ]", "[Guest 4, ]"), rows.subList(7, rows.size()));
        patients.findViewById(R.id.minus).performClick();
        // One minus takes the count from 4 to 3 and removes one guest row: 7 + 2 = 9.
        assertEquals(9, rows(form).size());

        press(form);
        assertNull("guest names are required", AppRun.nextStarted());
        // Guest name fields are required, like the fixed ones.
        assertTrue(marked(input(form, "Guest 2")));
        ((EditText) input(form, "Guest 2")).setText("Ann");
        assertFalse("typing clears the mark", marked(input(form, "Guest 2")));
        ((EditText) nextInput(form, "Guest 2")).setText("Lee");

        // Recreating the activity must keep both the guest row count and the typed values, so the
        // form restores its state across recreation.
        controller.recreate();
        form = controller.get();
        assertEquals(9, rows(form).size());
        assertEquals("Ann", text(input(form, "Guest 2")));
        assertEquals("Sam", text(input(form, "First name")));
    }

    // helpers

    private static void fill(CheckIn form) {
        ((EditText) input(form, "First name")).setText("Sam");
        ((EditText) input(form, "Last name")).setText("Lee");
        ((EditText) input(form, "Phone")).setText("4165550300");
        ((DateEditText) input(form, "Date of birth")).setDate(Dates.date(1990, 0, 5));
        ((Spinner) input(form, "Reason for visit")).setSelection(2);
        ((CheckBox) input(form, "I have an Ontario health card")).performClick();
        ((EditText) input(form, "Health card number")).setText("1234567890");
        ((EditText) input(form, "Email")).setText("sam@example.com");
    }

    /**
     * Sets text even on non-plain fields, such as the date of birth, by casting to EditText. It
     * then checks that the press both blocks the start and marks the same field.
     */
    private static void expectInvalid(CheckIn form, String label, String value) {
        ((EditText) input(form, label)).setText(value);
        press(form);
        assertNull(label + " '" + value + "' blocks the check-in", AppRun.nextStarted());
        assertTrue(label + " '" + value + "' is marked", marked(input(form, label)));
    }

    private static void press(CheckIn form) {
        // The click's validation work may be posted, so the looper is idled before the caller
        // reads the result.
        form.findViewById(R.id.c_action_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean marked(View input) {
        // A field counts as marked when its background was inflated from any of the three invalid
        // drawables. Robolectric records which resource created each drawable.
        int res = shadowOf(input.getBackground()).getCreatedFromResId();
        return res == R.drawable.edittext_invalid || res == R.drawable.edittext_joined_left_invalid
                || res == R.drawable.edittext_joined_right_invalid;
    }

    private static String text(View input) {
        return ((TextView) input).getText().toString();
    }

    /** The cell whose label reads so, in any case. */
    private static ViewGroup row(CheckIn form, String label) {
        // Scans every cell of every table row; the first match wins.
        TableLayout table = form.findViewById(R.id.form_container);
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Only group cells can hold a label and an input. A bare TextView child is a
                // full-row label and is skipped.
                if (row.getChildAt(c) instanceof ViewGroup) {
                    ViewGroup cell = (ViewGroup) row.getChildAt(c);
                    // The cell must have at least two children, so a filler cell or a label-only
                    // cell never matches. Case is ignored because one brand shows its labels in
                    // lower case.
                    if (cell.getChildCount() > 1 && label.equalsIgnoreCase(text(cell.getChildAt(0)))) {
                        return cell;
                    }
                }
            }
        }
        // Failing with AssertionError turns a missing label into a test failure instead of a null
        // dereference.
        throw new AssertionError("no field " + label);
    }

    private static View input(CheckIn form, String label) {
        // Child 0 of a matched cell is its label, and child 1 is the input.
        return row(form, label).getChildAt(1);
    }

    /** The input of the cell after the labelled one in its row. */
    private static View nextInput(CheckIn form, String label) {
        ViewGroup cell = row(form, label);
        ViewGroup row = (ViewGroup) cell.getParent();
        // Takes the next cell in the same table row; the labelled cell must not be the last in its
        // row.
        return ((ViewGroup) row.getChildAt(row.indexOfChild(cell) + 1)).getChildAt(1);
    }

    private static List<String> labels(CheckIn form) {
        List<String> out = new ArrayList<>();
        for (String row : rows(form)) {
            // Rebuilds labels from the rows() strings by stripping the brackets and splitting on
            // ", ".
            for (String label : row.substring(1, row.length() - 1).split(", ")) {
                out.add(label);
            }
        }
        return out;
    }

    /** Each table row as the labels of its cells; an empty cell (a filler) is left out. */
    private static List<String> rows(CheckIn form) {
        List<String> out = new ArrayList<>();
        TableLayout table = form.findViewById(R.id.form_container);
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                // A TextView placed directly in a row is a full-width label. Any other child is
                // taken to be a ViewGroup cell whose first child is its label.
                if (cell instanceof TextView) {
                    cells.add(text(cell));
                } else if (((ViewGroup) cell).getChildCount() > 0) {
                    cells.add(text(((ViewGroup) cell).getChildAt(0)));
                }
            }
            // List.toString gives the "[a, b]" form that the assertions and labels() depend on.
            out.add(cells.toString());
        }
        return out;
    }

    private static void show(CheckIn form) {
        System.out.println("== CheckIn");
        for (String text : AppRun.texts(form)) {
            System.out.println("   " + text);
        }
        for (String row : rows(form)) {
            System.out.println("   row " + row);
        }
    }

    /**
     * Kept between open() calls within one test, so later calls reuse the running locator instead
     * of repeating the splash.
     */
    private ActivityController<LocatorActivity> locator;

    /** Splash, the locator, a tap on the store's marker: the CheckIn screen the tap opens, with its services loaded. */
    private ActivityController<CheckIn> open(double[] at) throws Exception {
        if (locator == null) {
            // The first call starts the local server and places the device at the clinic's
            // coordinates. Splash receives the server address as "urlBase" and is expected to
            // start the locator within 30 seconds.
            String url = AppRun.startServer();
            AppRun.placeDevice(43.6453, -79.3806);
            Robolectric.buildActivity(Splash.class,
                    new Intent(RuntimeEnvironment.getApplication(), Splash.class).putExtra("urlBase", url)).setup();
            Intent[] next = new Intent[1];
            assertTrue(AppRun.waitFor(() -> (next[0] = AppRun.nextStarted()) != null, 30000));
            locator = Robolectric.buildActivity(LocatorActivity.class, next[0]).setup();
        } else {
            // Later calls only pause and resume the existing locator before looking up the next
            // marker.
            locator.pause().resume();
        }
        GoogleMap map = AppRun.map(locator.get());
        Marker[] marker = new Marker[1];
        // Markers arrive after the store search completes, so markerAt is polled until the wanted
        // one appears or 30 seconds pass.
        assertTrue(AppRun.waitFor(() -> (marker[0] = markerAt(map.getMarkers(), at)) != null, 30000));
        map.performMarkerClick(marker[0]);
        Intent checkIn = AppRun.nextStarted();
        // The marker tap must start CheckIn itself.
        assertEquals(CheckIn.class.getName(), checkIn.getComponent().getClassName());
        ActivityController<CheckIn> controller = Robolectric.buildActivity(CheckIn.class, checkIn).setup();
        // The form fields depend on the store's services, so the test waits until the selected
        // store reports products.
        assertTrue(AppRun.waitFor(() -> NCIApp.getInstance().getSelectedStore().hasProducts(), 30000));
        return controller;
    }

    private static Marker markerAt(List<Marker> markers, double[] at) {
        for (Marker marker : markers) {
            // Both coordinates must lie within 1e-4 degrees. The method returns null when nothing
            // matches, which keeps waitFor polling.
            if (Math.abs(marker.getPosition().latitude - at[0]) < 1e-4 && Math.abs(marker.getPosition().longitude - at[1]) < 1e-4) {
                return marker;
            }
        }
        return null;
    }

    private static final class Dates {
        static java.util.Date date(int year, int month, int day) {
            Calendar calendar = Calendar.getInstance();
            // clear() zeroes the hour, minute, second and millisecond, so the result is local
            // midnight. Months are zero-based: date(1990, 0, 5) is 5 January 1990.
            calendar.clear();
            calendar.set(year, month, day);
            return calendar.getTime();
        }

        static String tomorrow() {
            Calendar calendar = Calendar.getInstance();
            // Adding one day to now rolls over month and year ends as needed. Formatting with the
            // US locale keeps month names in English whatever the device locale.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            return new java.text.SimpleDateFormat("MMM d, yyyy", java.util.Locale.US).format(calendar.getTime());
        }
    }
}
