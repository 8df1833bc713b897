package com.welnovan.sdk.info;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data extracted from Eddystone frames broadcasted by a beacon
 *
 * @see DiscoveryData
 */
@SuppressWarnings("WeakerAccess")
public final class EddystoneData implements Parcelable {

    private String uidNamespace;
    private String uidInstance;
    private String url;
    /**
     * These are markers for values not yet received. Float.MIN_VALUE is the smallest positive
     * float, not the most negative, so an unknown temperature must be tested by equality, not by
     * sign.
     */
    private short txPower = Short.MIN_VALUE;
    private int battery = Integer.MIN_VALUE;
    private float temperature = Float.MIN_VALUE;
    /**
     * packets and activeTime default to 0, which cannot be told apart from a reported zero.
     */
    private long packets = 0;
    private float activeTime = 0;
    private boolean serviceFrameEnabled;

    /**
     * The Namespace part of an EddyStone UID frame
     *
     * @return the namespace part
     */
    public String getUidNamespace() {
        return uidNamespace;
    }

    void setUidNamespace(String uidNamespace) {
        this.uidNamespace = uidNamespace;
    }

    /**
     * The Instance ID part of an Eddystone UID frame
     *
     * @return the instance part
     */
    public String getUidInstance() {
        return uidInstance;
    }

    void setUidInstance(String uidInstance) {
        this.uidInstance = uidInstance;
    }

    /**
     * The URL part of an Eddystone URL frame;
     *
     * @return the part as a String
     */
    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    /**
     * The Tx Power part of Eddystone UID and URL frames;
     *
     * @return An estimation of the strength of the signal at 0m from the device
     */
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

    /**
     * The temperature part of an Eddystone TLM frame;
     *
     * @return the temperature
     */
    public float getTemperature() {
        return temperature;
    }

    void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    /**
     * The total number of Packets since startup part of an Eddystone TLM frame;
     *
     * @return the packet count
     */
    public long getPackets() {
        return packets;
    }

    void setPackets(long packets) {
        this.packets = packets;
    }


    /**
     * The amount of time the broadcaster has been active as part of an Eddystone TLM frame;
     *
     * @return the active time
     */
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

    EddystoneData() {
    }

    /**
     * Every field is a primitive or an immutable String, so the copy shares nothing mutable with
     * the source.
     */
    EddystoneData(EddystoneData data) {
        this.uidNamespace = data.getUidNamespace();
        this.uidInstance = data.getUidInstance();
        this.txPower = data.getTxPower();
        this.url = data.getUrl();
        this.battery = data.getBattery();
        this.temperature = data.getTemperature();
        this.packets = data.getPackets();
        this.activeTime = data.getActiveTime();
        this.serviceFrameEnabled = data.isServiceFrameEnabled();
    }

    /**
     * Order must match writeToParcel. txPower goes through writeValue as a boxed Short and is
     * unboxed here rather than read with readInt.
     */
    protected EddystoneData(Parcel in) {
        uidNamespace = in.readString();
        uidInstance = in.readString();
        url = in.readString();
        txPower = (short) in.readValue(short.class.getClassLoader());
        battery = in.readInt();
        temperature = in.readFloat();
        packets = in.readLong();
        activeTime = in.readFloat();
        serviceFrameEnabled = in.readInt() != 0;
    }

    public static final Creator<EddystoneData> CREATOR = new Creator<EddystoneData>() {
        @Override
        public EddystoneData createFromParcel(Parcel in) {
            return new EddystoneData(in);
        }

        @Override
        public EddystoneData[] newArray(int size) {
            return new EddystoneData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uidNamespace);
        dest.writeString(uidInstance);
        dest.writeString(url);
        dest.writeValue(txPower);
        dest.writeInt(battery);
        dest.writeFloat(temperature);
        dest.writeLong(packets);
        dest.writeFloat(activeTime);
        dest.writeInt(serviceFrameEnabled ? 1 : 0);
    }
}
