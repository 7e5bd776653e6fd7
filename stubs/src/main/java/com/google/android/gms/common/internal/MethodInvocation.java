// Stand-in for Play services' MethodInvocation (play-services-basement), because Google Play services is not on this host.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class MethodInvocation implements Parcelable {
    public static final Creator<MethodInvocation> CREATOR = new Creator<MethodInvocation>() {
        @Override
        public MethodInvocation createFromParcel(Parcel in) {
            return new MethodInvocation(in.readInt(), in.readInt(), in.readInt(), in.readLong(), in.readLong(), in.readString(), in.readString(), in.readInt());
        }

        @Override
        public MethodInvocation[] newArray(int size) {
            return new MethodInvocation[size];
        }
    };

    private final int methodKey;
    private final int resultStatusCode;
    private final int connectionResultStatusCode;
    private final long startTimeMillis;
    private final long endTimeMillis;
    private final String callingModuleId;
    private final String callingEntryPoint;
    private final int serviceId;

    public MethodInvocation(int methodKey, int resultStatusCode, int connectionResultStatusCode, long startTimeMillis, long endTimeMillis, String callingModuleId, String callingEntryPoint, int serviceId) {
        this.methodKey = methodKey;
        this.resultStatusCode = resultStatusCode;
        this.connectionResultStatusCode = connectionResultStatusCode;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.callingModuleId = callingModuleId;
        this.callingEntryPoint = callingEntryPoint;
        this.serviceId = serviceId;
    }

    public final int getMethodKey() {
        return methodKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields go out in a plain fixed order, not in the tagged safe-parcel layout of the Play
     * services class; createFromParcel must read them in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(methodKey);
        dest.writeInt(resultStatusCode);
        dest.writeInt(connectionResultStatusCode);
        dest.writeLong(startTimeMillis);
        dest.writeLong(endTimeMillis);
        dest.writeString(callingModuleId);
        dest.writeString(callingEntryPoint);
        dest.writeInt(serviceId);
    }
}
