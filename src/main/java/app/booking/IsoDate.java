/*
 * Extends Date so that toString prints the JsonValues time format, or an empty string when
 * formatting yields null; the nested parser builds these dates from strings.
 */
package app.booking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class IsoDate extends Date {

	public static final IsoDateParser PARSER = new IsoDateParser();

	public IsoDate(long date) {
		super(date);
	}

	@Override
	public String toString() {
		var s = JsonValues.formatTime(this);
		return s == null ? "" : s;
	}

	public final static class IsoDateParser {

		private IsoDateParser() {
		}

		public IsoDate parse(String date) {
			var d = JsonValues.parseDateTime(date);
			return d == null ? null : new IsoDate(d.getTime());
		}

		/**
		 * Entries that fail to parse are skipped rather than failing the whole list; null or empty
		 * input gives an empty list.
		 */
		public List<IsoDate> parseList(List<String> list) {
			if (list == null || list.isEmpty())
				return CollectionsKt.emptyList();
			final List<IsoDate> t = new ArrayList<>(list.size());
			for (var v : list) {
				var d = parse(v);
				if (d != null)
					t.add(d);
			}
			return t;
		}
	}
}
