/*
 * Shows one store's details screen (name, address, weekly hours, a status message, optional
 * notices, and buttons for directions and dialing), all read from the Store returned by
 * getViewModel(). onCreate fills the views once, in order: layout, title and address, then
 * bindHours, bindMainText and bindMessages. onResume tints the address line and both buttons with
 * the branding color each time the screen resumes. Every status check goes through hasStatus,
 * which compares a negative status number with the store's wait minutes or state flag. Every read
 * of the view model falls back to null, empty text, zero or false when it is null.
 */
package com.talratia.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talratia.R;

import app.booking.BrandingConfig;
import app.booking.DayHours;
import app.booking.JsonValues;
import app.booking.HtmlTemplate;
import app.booking.Store;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class StoreInfo extends com.talratia.activities.LocationPermissionActivity {
	public static final Companion companion = new Companion();
	/**
	 * Matches a space, then "ext", an optional dot and an optional space, in any letter case, so "
	 * ext. ", " EXT" and " Ext " all mark where a phone extension begins.
	 */
	private static final Pattern EXTENSION_PATTERN = Pattern.compile(" ext\\.? ?", Pattern.CASE_INSENSITIVE);

	/**
	 * Builds four parallel columns, one line per weekday: day names, opening times, dashes and
	 * closing times. Row n of each column describes the same day, so the rows line up when the
	 * four TextViews sit side by side. Each row starts with a newline and the first newline is cut
	 * off at the end, so seven days give seven lines joined by six line breaks.
	 */
	private final void bindHours(int daysViewId, int openViewId, int separatorViewId, int closeViewId) {
		// getWeekdays() returns eight entries with index 0 unused and 1 to 7 following Calendar's
		// numbering, Sunday first, which is why the loop runs from 1 to 7 and passes that same
		// number to getDayHoursForCalendarDay.
		String[] weekdays = (new DateFormatSymbols(Locale.getDefault())).getWeekdays();
		StringBuilder days = new StringBuilder();
		StringBuilder times0 = new StringBuilder();
		StringBuilder times1 = new StringBuilder();
		StringBuilder times2 = new StringBuilder();

		for(int dayOfWeek = 1; dayOfWeek < 8; ++dayOfWeek) {
			days.append('\n').append(weekdays[dayOfWeek]).append(':');

			Store store = this.getViewModel();
			DayHours dayHours;
			if (store != null) {
				dayHours = store.getDayHoursForCalendarDay(dayOfWeek);
			} else {
				dayHours = null;
			}

			if (dayHours != null) {
				boolean allDay = dayHours.isOpenAllDay();
				times0.append('\n');
				String openTime;
				// A day open all day gets empty open and separator cells and the open_all_day text
				// in the close column, so that text lines up with other days' closing times.
				if (allDay) {
					openTime = "";
				} else {
					openTime = JsonValues.formatTime(dayHours.getOpenTime());
					// The replacement is case-sensitive, so only an upper-case " AM" or " PM"
					// changes; for example "9:30 AM" becomes "9:30 a.m.".
					if (openTime != null) {
						// Meridiem markers are shown as "a.m." / "p.m."
						openTime = StringsKt.replace(openTime, " AM", " a.m.", false);
						openTime = StringsKt.replace(openTime, " PM", " p.m.", false);
					}
				}

				times0.append(openTime);
				times1.append('\n');
				times1.append(allDay ? "" : " - ");
				times2.append('\n');
				String closeTime;
				if (allDay) {
					closeTime = this.getString(R.string.open_all_day);
				} else {
					closeTime = JsonValues.formatTime(dayHours.getCloseTime());
					if (closeTime != null) {
						closeTime = StringsKt.replace(closeTime, " AM", " a.m.", false);
						closeTime = StringsKt.replace(closeTime, " PM", " p.m.", false);
					}
				}

				times2.append(closeTime);
			} else {
				// A day with no hours keeps an empty row, so later days stay beside their names.
				times0.append('\n');
				times1.append('\n');
				times2.append('\n');
			}
		}

		String daysText;
		if (days.length() > 0) {
			// substring(1) drops the newline that opened the first row; the three columns below
			// are trimmed the same way.
			daysText = days.substring(1);
		} else {
			daysText = "";
		}

		this.setTextViewText(daysViewId, daysText);
		if (times0.length() > 0) {
			daysText = times0.substring(1);
		} else {
			daysText = "";
		}

		this.setTextViewText(openViewId, daysText);
		if (times1.length() > 0) {
			daysText = times1.substring(1);
		} else {
			daysText = "";
		}

		this.setTextViewText(separatorViewId, daysText);
		if (times2.length() > 0) {
			daysText = times2.substring(1);
		} else {
			daysText = "";
		}

		this.setTextViewText(closeViewId, daysText);
	}

	public final boolean isNotAvailable() {
		return this.hasStatus(-1);
	}

	public final boolean isPartner() {
		return this.hasStatus(-12);
	}

	/**
	 * A status matches if either getWaitMinutes() or getStateFlag() equals it; with no view model every
	 * status check is false.
	 */
	public final boolean hasStatus(int status) {
		boolean hasStatus;
		Store vm = this.getViewModel();
		if (vm != null && vm.getWaitMinutes() == status) {
			hasStatus = true;
		} else {
			vm = this.getViewModel();
			hasStatus = vm != null && vm.getStateFlag() == status;
		}

		return hasStatus;
	}

	public final boolean isViewDetails() {
		return this.hasStatus(-3);
	}

	public final boolean isWaitListFull() {
		return this.hasStatus(-7);
	}

	/**
	 * Returns null when the text is null or HtmlTemplate cannot parse it; callers treat null like an
	 * empty message.
	 */
	public final Spanned toHtml(String text) {
		Spanned spanned = null;
		if (text != null) {
			HtmlTemplate template = HtmlTemplate.factory.parse(text);
			if (template != null) {
				spanned = template.toSpanned(this.getViewModel());
			}
		}

		return spanned;
	}

	/**
	 * The branches are checked in order and the first match wins. A store with check-in disabled
	 * overrides every status. isClosingRightNow must come before isClosingSoon, and
	 * isAvailableRightNow before isStatusMinus13, because each is a narrower form of the check after
	 * it. If nothing matches, the business-hours message stays.
	 */
	public final void bindMainText() {
		// The business-hours text is the fallback; with no view model checkInDisabled stays false
		// and every status check is false, so this text is shown.
		String message = this.getAppState().getBusinessHoursMessage();
		Store store = this.getViewModel();
		boolean checkInDisabled = false;
		if (store != null) {
			checkInDisabled = store.isCheckInDisabled();
		}

		if (checkInDisabled) {
			message = this.getAppState().getCheckinDisabledMessage();
		} else if (this.isNotAvailable()) {
			message = this.getAppState().getNotAvailableMessage();
		} else if (this.isClosed()) {
			message = this.getAppState().getClosedMessage();
		} else if (this.isViewDetails()) {
			message = this.getAppState().getViewDetailsMessage();
		} else if (this.isComingSoon()) {
			message = this.getAppState().getComingSoonMessage();
		} else if (this.isStatusMinus5()) {
			message = this.getAppState().getClosedMessage();
		} else if (this.isClosingRightNow()) {
			// Both closing messages are given getMinutesUnavailableBeforeClosing(), and both
			// opening messages below are given getMinutesUnavailableAfterOpening(), with 0 used
			// when the view model is null.
			store = this.getViewModel();
			message = this.getAppState().getClosingRightNowMessage(store != null ? store.getMinutesUnavailableBeforeClosing() : 0);
		} else if (this.isClosingSoon()) {
			store = this.getViewModel();
			message = this.getAppState().getClosingSoonMessage(store != null ? store.getMinutesUnavailableBeforeClosing() : 0);
		} else if (this.isWaitListFull()) {
			message = this.getAppState().getWaitListFullMessage();
		} else if (this.isLunchBreak()) {
			message = this.getAppState().getLunchBreakMessage();
		} else if (this.isByAppointment()) {
			message = this.getAppState().getByAppointmentMessage();
		} else if (this.isPartner()) {
			message = this.getAppState().getPartnerMessage();
		} else if (this.isAvailableRightNow()) {
			store = this.getViewModel();
			message = this.getAppState().getAvailableRightNowMessage(store != null ? store.getMinutesUnavailableAfterOpening() : 0);
		} else if (this.isStatusMinus13()) {
			store = this.getViewModel();
			message = this.getAppState().getAvailableSoonMessage(store != null ? store.getMinutesUnavailableAfterOpening() : 0);
		} else if (this.isByAppointmentOrWalkIn()) {
			message = this.getAppState().getByAppointmentWalkInMessage();
		}

		Spanned text = this.toHtml(message);
		TextView textView = (TextView)this.findViewById(R.id.store_status_message);
		// LinkMovementMethod lets the user tap links inside the Spanned produced by toHtml;
		// without it the links would render but not respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(text);
	}

	/**
	 * Renders the store's emergency message, general message and hours footer through toHtml, then
	 * decides which of the message, hours title, hours block and footer views are shown. A text
	 * counts as present only if its rendered string is non-empty, so a null text, markup that
	 * fails to parse or markup that renders to nothing are all treated as missing.
	 */
	public final void bindMessages() {
		Store store = this.getViewModel();
		Spanned emergency = this.toHtml(store != null ? store.getEmergencyMessage() : null);
		store = this.getViewModel();
		Spanned message = this.toHtml(store != null ? store.getMessage() : null);
		store = this.getViewModel();
		Spanned footer = this.toHtml(store != null ? store.getHoursFooter() : null);
		TextView storeMessageView = (TextView)this.findViewById(R.id.store_message);
		storeMessageView.setMovementMethod(LinkMovementMethod.getInstance());
		TextView hoursFooterView = (TextView)this.findViewById(R.id.hours_footer);
		hoursFooterView.setMovementMethod(LinkMovementMethod.getInstance());
		TextView hoursTitle = (TextView)this.findViewById(R.id.hours_title);
		LinearLayout hoursBlock = (LinearLayout)this.findViewById(R.id.hours_block);
		boolean hasE;
		if (emergency != null && emergency.toString().length() > 0) {
			hasE = true;
		} else {
			hasE = false;
		}

		boolean hasM;
		if (message != null && message.toString().length() > 0) {
			hasM = true;
		} else {
			hasM = false;
		}

		boolean hasF;
		if (footer != null && footer.toString().length() > 0) {
			hasF = true;
		} else {
			hasF = false;
		}

		// When there is an emergency message or status -4, the hours title and block become
		// INVISIBLE, which keeps their space, and the footer is GONE. Otherwise the store message
		// and footer are shown, each only when it is non-empty.
		if (hasE || this.isComingSoon()) {
			// The emergency text reuses the store message view, so the ordinary store message is
			// not shown in this branch; with status -4 and no emergency text, that view is GONE.
			if (hasE) {
				storeMessageView.setVisibility(View.VISIBLE);
				storeMessageView.setText(emergency);
			} else {
				storeMessageView.setVisibility(View.GONE);
			}

			hoursTitle.setVisibility(View.INVISIBLE);
			hoursBlock.setVisibility(View.INVISIBLE);
			hoursFooterView.setVisibility(View.GONE);
		} else {
			hoursTitle.setVisibility(View.VISIBLE);
			hoursBlock.setVisibility(View.VISIBLE);
			if (hasM) {
				storeMessageView.setVisibility(View.VISIBLE);
				storeMessageView.setText(message);
			} else {
				storeMessageView.setVisibility(View.GONE);
			}

			if (hasF) {
				hoursFooterView.setVisibility(View.VISIBLE);
				hoursFooterView.setText(footer);
			} else {
				hoursFooterView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Does nothing when there is no view model; otherwise hands the store to openDirections.
	 */
	public final void onButton1(View view) {
		Store store = this.getViewModel();
		if (store != null) {
			this.getNciApp().openDirections(this, store);
		}

	}

	/**
	 * Opens the dialer with the store's number filled in (ACTION_DIAL), so the user still has to
	 * place the call. For example, "(555) 123-4567 ext. 89" splits into "(555) 123-4567" and "89".
	 * The first part loses its parentheses, spaces and dashes, and the URI becomes
	 * "tel:5551234567;89".
	 */
	public final void onButton2(View view) {
		Store store = this.getViewModel();
		String tel = store != null ? store.getPhone() : null;
		if (tel == null) {
			tel = "";
		}

		// The limit of 2 keeps any later " ext" inside the extension part; a number with no
		// extension yields a single field and no ";" suffix, and a null or empty phone gives just
		// "tel:".
		String[] fields = EXTENSION_PATTERN.split(tel, 2);
		String telUri = "tel:" + (new Regex("[() -]")).replace(fields[0], "");
		if (fields.length > 1) {
			telUri = telUri + ";" + fields[1];
		}

		Intent intent = new Intent("android.intent.action.DIAL");
		intent.setData(Uri.parse(telUri));
		this.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be in place before the binding calls below look up their views,
		// including those inside bindHours, bindMainText and bindMessages.
		this.setContentView(R.layout.store_info);
		Store store = this.getViewModel();
		String name = store != null ? store.getName() : null;
		if (name == null) {
			name = "";
		}

		this.setTitle(name);
		store = this.getViewModel();
		this.setTextViewText(R.id.store_address_line, store != null ? store.getAddressLine() : null);
		store = this.getViewModel();
		this.setTextViewText(R.id.store_address, store != null ? Store.formatAddress$default(store, false, 1, null) : null);
		this.bindHours(R.id.hours_days, R.id.hours_open, R.id.hours_separator, R.id.hours_close);
		this.bindMainText();
		this.bindMessages();
		this.setTextViewResource(R.id.button1, R.string.get_directions);
		Button button2 = (Button)this.findViewById(R.id.button2);
		store = this.getViewModel();
		String phone = store != null ? store.getPhone() : null;
		if (phone == null) {
			phone = "";
		}

		button2.setText(phone);
		String category = this.getAppState().getCategory();
		// contains is called with ignoreCase false, so the category must hold the marker with
		// exactly that capitalization for the appointment rule below to apply.
		boolean isDynacare = category != null && StringsKt.contains(category, "Dynacare", false);
		// Hide the call button when calling is not offered or the number has no real digits
		if ((isDynacare && this.isByAppointment()) || new Regex("[0[^\\d]]*").matches(phone)) {
			// The pattern is a union class of "0" and any non-digit, so it matches text made only
			// of zeros and symbols, such as "", "0" or "(000) 000-0000"; a number like "(555)
			// 010-0000" keeps the button visible.
			button2.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opaque blue is used when branding gives no theme color.
		int color = Color.BLUE;
		BrandingConfig branding = this.getAppState().branding;
		if (branding != null && branding.defaultColor != null) {
			color = branding.defaultColor;
		}

		// The color is reapplied on every resume, so a branding change shows when the screen comes
		// back to the front.
		TextView title = (TextView)this.findViewById(R.id.store_address_line);
		title.setTextColor(color);
		Button b1 = (Button)this.findViewById(R.id.button1);
		// applyOverride receives the button's current text, which onCreate set from
		// R.string.get_directions.
		b1.setText(this.getAppState().applyOverride(b1.getText().toString()));
		// MULTIPLY blends the color into the existing button background rather than replacing the
		// drawable.
		b1.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		Button b2 = (Button)this.findViewById(R.id.button2);
		b2.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		b2.setTextColor(JsonValues.createColorStateList(color));
	}

	/**
	 * True only for status -13 when minutesAfterOpen is at least 0 and below
	 * minutesUnavailableAfterOpening.
	 */
	public final boolean isAvailableRightNow() {
		Store v = this.getViewModel();
		return this.isStatusMinus13() && v != null && v.getMinutesAfterOpen() >= 0 && v.getMinutesAfterOpen() < v.getMinutesUnavailableAfterOpening();
	}

	public final boolean isStatusMinus13() {
		return this.hasStatus(-13);
	}

	public final boolean isByAppointment() {
		return this.hasStatus(-11);
	}

	public final boolean isByAppointmentOrWalkIn() {
		return this.hasStatus(-14);
	}

	public final boolean isClosed() {
		return this.hasStatus(-2);
	}

	public final boolean isStatusMinus5() {
		return this.hasStatus(-5);
	}

	/**
	 * True only for status -6 when minutesUntilClose is above 0 and no more than
	 * minutesUnavailableBeforeClosing.
	 */
	public final boolean isClosingRightNow() {
		Store v = this.getViewModel();
		return this.isClosingSoon() && v != null && v.getMinutesUntilClose() > 0 && v.getMinutesUntilClose() <= v.getMinutesUnavailableBeforeClosing();
	}

	public final boolean isClosingSoon() {
		return this.hasStatus(-6);
	}

	public final boolean isComingSoon() {
		return this.hasStatus(-4);
	}

	public final boolean isLunchBreak() {
		return this.hasStatus(-8);
	}

	public static final class Companion {
		private Companion() {
		}
	}
}
