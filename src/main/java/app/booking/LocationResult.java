/*
 * Adds the fetch mode and search center to a common Result, so callers handling a location search
 * know how and where it ran; instances come only from the factory.
 */
package app.booking;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;

import common.Result;
import fetch.FetchMode;
import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps a Result with the fetch mode and the location the search was made around; success and
 * error results take different super constructors.
 */
public final class LocationResult extends Result {

	public final FetchMode fetchMode;

	private LocationResult(Result r, FetchMode fetchMode, Object tag, LatLng searchLocation) {
		// Error path: keeps the source's error and calling stack, paired with the new tag.
		super(r.getError(), r.getCallingStack(), tag);
		this.fetchMode = fetchMode;
		this.searchLocation = searchLocation;
	}

	private LocationResult(JSONArray json, FetchMode fetchMode, Object tag, LatLng searchLocation) {
		super(json, tag);
		this.fetchMode = fetchMode;
		this.searchLocation = searchLocation;
	}

	public final LatLng searchLocation;

	public static final LocationResultFactory factory = new LocationResultFactory();

	public static LocationResult create(Result r, Object tag, FetchMode fetchMode, LatLng searchLocation) {
		return factory.create(r, tag, fetchMode, searchLocation);
	}

	public static final class LocationResultFactory {
		private LocationResultFactory() {
		}

		public final LocationResult create(Result r, Object tag, FetchMode fetchMode, LatLng searchLocation) {
			// Result, fetch mode and search location must be non-null, while the tag may be null.
			// A success value that is not a JSONArray throws ClassCastException.
			Intrinsics.checkNotNullParameter(r, "result");
			Intrinsics.checkNotNullParameter(fetchMode, "fetchMode");
			Intrinsics.checkNotNullParameter(searchLocation, "searchLocation");
			return r.isError() ? new LocationResult(r, fetchMode, tag, searchLocation)
					: new LocationResult((JSONArray) r.getValue(), fetchMode, tag, searchLocation);
		}
	}
}
