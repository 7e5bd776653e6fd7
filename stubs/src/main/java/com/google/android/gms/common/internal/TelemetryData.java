// Stand-in for Play services' TelemetryData (play-services-basement), because Google Play services is not on this host.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TelemetryData implements Parcelable {
    public static final Creator<TelemetryData> CREATOR = new Creator<TelemetryData>() {
        @Override
        public TelemetryData createFromParcel(Parcel in) {
            return new TelemetryData(in.readInt(), in.createTypedArrayList(MethodInvocation.CREATOR));
        }

        @Override
        public TelemetryData[] newArray(int size) {
            return new TelemetryData[size];
        }
    };

    private final int telemetryConfigVersion;
    private final List<MethodInvocation> methodInvocations;

    public TelemetryData(int telemetryConfigVersion, List<MethodInvocation> methodInvocations) {
        this.telemetryConfigVersion = telemetryConfigVersion;
        this.methodInvocations = methodInvocations;
    }

    public final int getTelemetryConfigVersion() {
        return telemetryConfigVersion;
    }

    public final List<MethodInvocation> getMethodInvocations() {
        return methodInvocations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a plain order, not in the tagged safe-parcel layout that the Play
     * services class uses.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(telemetryConfigVersion);
        dest.writeTypedList(methodInvocations);
    }
}
