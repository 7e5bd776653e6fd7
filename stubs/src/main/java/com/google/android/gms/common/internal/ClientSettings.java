// Stand-in for Play services' ClientSettings (play-services-basement), because Google Play services is not on this host.
package com.google.android.gms.common.internal;

import android.content.Context;

public final class ClientSettings {
    private ClientSettings() {
    }

    public static ClientSettings createDefault(Context context) {
        return new ClientSettings();
    }
}
