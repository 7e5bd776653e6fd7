// Stand-in for play-services-location LocationSettingsRequest, because Google Play services is not on this host.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    public static final class Builder {
        /**
         * Drops the request; Play services checks settings against it.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }

    private LocationSettingsRequest() {
    }
}
