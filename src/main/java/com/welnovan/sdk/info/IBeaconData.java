/*
 * Holds one iBeacon's UUID, major, minor and measured power, which other classes in this package
 * fill through the setters and apps read through the public getters. The class can be copied field
 * by field or passed between components as a Parcelable. Major, minor and measured power start at
 * their type's minimum value until set, and uuid starts null.
 */
package com.welnovan.sdk.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public final class IBeaconData implements Parcelable {

    private UUID uuid;
    /**
     * Integer.MIN_VALUE stays in major, and likewise in minor, until a setter runs, so callers can
     * tell "never set" from a real value.
     */
    private int major = Integer.MIN_VALUE;
    private int minor = Integer.MIN_VALUE;
    /** different for different manufacturer */
    private short measuredPower = Short.MIN_VALUE;


    IBeaconData(){

    }

    IBeaconData(IBeaconData copySource){
        uuid = copySource.getUuid();
        major = copySource.getMajor();
        minor = copySource.getMinor();
        measuredPower = copySource.getMeasuredPower();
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


    /********** PARCELABLE IMPLEMENTATION ***************************************/

    protected IBeaconData(Parcel in) {
        // Fields are read in the exact order writeToParcel writes them; changing one order without
        // the other shifts every later field.
        uuid = (UUID) in.readValue(UUID.class.getClassLoader());
        major = in.readInt();
        minor = in.readInt();
        // measuredPower was written with writeValue as a boxed Short, so it must come back through
        // readValue and be cast before unboxing.
        measuredPower = (Short) in.readValue(short.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeValue(measuredPower);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IBeaconData> CREATOR = new Creator<IBeaconData>() {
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
