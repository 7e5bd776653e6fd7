// Stand-in for Play services' Feature (play-services-basement), because Google Play services is not on this host.
package com.google.android.gms.common;

public class Feature {
    private final String name;

    /**
     * Version is dropped and equals is identity, unlike Play services.
     */
    public Feature(String name, long version) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
