/*
 * Holds the fields of an iBeacon advertisement: proximity UUID, major, minor and measured power.
 * Package code fills it through setters. The copy constructor duplicates it, and the Parcel
 * constructor rebuilds it from what writeToParcel wrote, in the same order.
 */
package com.welnovan.sdk.discovery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * Data structure for iBeacon data.
 */
@SuppressWarnings("WeakerAccess, unused")
public final class IBeaconData implements Parcelable {
    private UUID uuid;
    /**
     * Integer.MIN_VALUE marks a major or minor value that has not been set, and Short.MIN_VALUE
     * does the same for measured power.
     */
    private int major = Integer.MIN_VALUE;
    private int minor = Integer.MIN_VALUE;
    private short measuredPower = Short.MIN_VALUE;

    IBeaconData() {
    }

    IBeaconData(IBeaconData other) {
        // The UUID reference is shared, which is harmless because UUID is immutable.
        uuid = other.getUuid();
        major = other.getMajor();
        minor = other.getMinor();
        measuredPower = other.getMeasuredPower();
    }

    public UUID getUuid() {
        return uuid;
    }

    void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    void setMinor(int minor) {
        this.minor = minor;
    }

    public short getMeasuredPower() {
        return measuredPower;
    }

    void setMeasuredPower(short measuredPower) {
        this.measuredPower = measuredPower;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue accepts a null UUID and writes a UUID as a Serializable value, so readValue
        // in the Parcel constructor can return either one.
        dest.writeValue(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeValue(measuredPower);
    }

    /**
     * Field order must mirror writeToParcel: uuid, major, minor, then measuredPower.
     */
    protected IBeaconData(Parcel in) {
        uuid = (UUID)in.readValue(UUID.class.getClassLoader());
        major = in.readInt();
        minor = in.readInt();
        measuredPower = (Short)in.readValue(Short.class.getClassLoader());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<IBeaconData> CREATOR = new Parcelable.Creator<IBeaconData>() {
        @Override
        public IBeaconData createFromParcel(Parcel in) {
            return new IBeaconData(in);
        }

        @Override
        public IBeaconData[] newArray(int size) {
            return new IBeaconData[size];
        }
    };
}
