/*
 * Holds one sensor's three axis values and carries them across Android component or process
 * boundaries through Parcel, with CREATOR rebuilding the object from what writeToParcel wrote.
 */
package com.welnovan.sdk.discovery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable x/y/z reading of a beacon sensor (acceleration or magnetism). Axes that were never
 * set keep Integer.MIN_VALUE.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class AxisData implements Parcelable {
    // Integer.MIN_VALUE marks an axis without a reading; it is written to and read back from a
    // Parcel unchanged.
    private int x = Integer.MIN_VALUE;
    private int y = Integer.MIN_VALUE;
    private int z = Integer.MIN_VALUE;

    public AxisData() {
    }

    // Copies through the getters; a null argument throws NullPointerException.
    public AxisData(AxisData axisData) {
        x = axisData.getX();
        y = axisData.getY();
        z = axisData.getZ();
    }

    // Fields must be read in exactly the order writeToParcel writes them.
    protected AxisData(Parcel in) {
        x = in.readInt();
        y = in.readInt();
        z = in.readInt();
    }

    public static final Creator<AxisData> CREATOR = new Creator<AxisData>() {
        @Override
        public AxisData createFromParcel(Parcel in) {
            return new AxisData(in);
        }

        @Override
        public AxisData[] newArray(int size) {
            return new AxisData[size];
        }
    };

    public int getX() {
        return x;
    }

    // Package-private, so only the discovery package fills in readings.
    void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    void setY(int y) {
        this.y = y;
    }

    public int getZ() {
        return z;
    }

    void setZ(int z) {
        this.z = z;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(z);
    }
}
