/*
 * Holds values decoded from Eddystone frames: UID namespace and instance, URL, transmit power and
 * service-frame readings (battery, temperature, packet count, active time). Package code fills it
 * through setters. It can be duplicated with the copy constructor and sent through a Parcel, where
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.welnovan.sdk.discovery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data structure for Eddystone data: UID, URL and service frame values.
 */
@SuppressWarnings("WeakerAccess, unused")
public final class EddystoneData implements Parcelable {
    private String uidNamespace;
    private String uidInstance;
    private String url;
    /**
     * Short.MIN_VALUE marks a transmit power that has not been set.
     */
    private short txPower = Short.MIN_VALUE;

    private int battery = Integer.MIN_VALUE;
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative one, so this default
     * sits just above zero.
     */
    private float temperature = Float.MIN_VALUE;
    private long packets = 0;
    private float activeTime = 0;
    private boolean serviceFrameEnabled;

    EddystoneData() {
    }

    /**
     * Copies field by field. The strings are shared, which is harmless because Java strings are
     * immutable.
     */
    EddystoneData(EddystoneData other) {
        uidNamespace = other.getUidNamespace();
        uidInstance = other.getUidInstance();
        txPower = other.getTxPower();

        url = other.getUrl();

        battery = other.getBattery();
        temperature = other.getTemperature();
        packets = other.getPackets();
        activeTime = other.getActiveTime();
        serviceFrameEnabled = other.isServiceFrameEnabled();
    }

    public String getUidNamespace() {
        return uidNamespace;
    }

    void setUidNamespace(String uidNamespace) {
        this.uidNamespace = uidNamespace;
    }

    public String getUidInstance() {
        return uidInstance;
    }

    void setUidInstance(String uidInstance) {
        this.uidInstance = uidInstance;
    }

    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    public short getTxPower() {
        return txPower;
    }

    void setTxPower(short txPower) {
        this.txPower = txPower;
    }

    public int getBattery() {
        return battery;
    }

    void setBattery(int battery) {
        this.battery = battery;
    }

    public float getTemperature() {
        return temperature;
    }

    void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public long getPackets() {
        return packets;
    }

    void setPackets(long packets) {
        this.packets = packets;
    }

    public float getActiveTime() {
        return activeTime;
    }

    void setActiveTime(float activeTime) {
        this.activeTime = activeTime;
    }

    boolean isServiceFrameEnabled() {
        return serviceFrameEnabled;
    }

    void setServiceFrameEnabled(boolean serviceFrameEnabled) {
        this.serviceFrameEnabled = serviceFrameEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uidNamespace);
        dest.writeString(uidInstance);
        dest.writeString(url);
        // Written as a boxed Short through writeValue, so the Parcel constructor must read it back
        // with readValue and a cast.
        dest.writeValue(txPower);
        dest.writeInt(battery);
        dest.writeFloat(temperature);
        dest.writeLong(packets);
        dest.writeFloat(activeTime);
        // The boolean is stored as 1 or 0, and the reader treats any non-zero value as true.
        dest.writeInt(serviceFrameEnabled ? 1 : 0);
    }

    /**
     * Reads in exactly the order writeToParcel writes. Moving or adding a field on one side only
     * would shift every value after it.
     */
    protected EddystoneData(Parcel in) {
        uidNamespace = in.readString();
        uidInstance = in.readString();
        url = in.readString();
        txPower = (Short)in.readValue(Short.class.getClassLoader());
        battery = in.readInt();
        temperature = in.readFloat();
        packets = in.readLong();
        activeTime = in.readFloat();
        serviceFrameEnabled = in.readInt() != 0;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<EddystoneData> CREATOR = new Parcelable.Creator<EddystoneData>() {
        @Override
        public EddystoneData createFromParcel(Parcel in) {
            return new EddystoneData(in);
        }

        @Override
        public EddystoneData[] newArray(int size) {
            return new EddystoneData[size];
        }
    };
}
