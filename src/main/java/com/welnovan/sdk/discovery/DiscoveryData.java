/*
 * Holds everything gathered about one discovered Bluetooth device: identity, RSSI samples, state
 * flags, sensor and firmware data, per-frame data, type, advertising interval, battery and
 * transmit power. The setters are package-private, so code in this package fills the object and
 * outside code only reads it. The copy constructor gives a new object with its own lists and its
 * own frame and sensor objects, but it shares the BluetoothDevice and the strings. The Parcelable
 * part writes the fields in a fixed order, and the Parcel constructor must read them back in
 * exactly that order.
 */
package com.welnovan.sdk.discovery;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.welnovan.sdk.common.WelnovanSubType;
import com.welnovan.sdk.common.WelnovanType;
import com.welnovan.sdk.common.CommonState;

import java.util.LinkedList;

public final class DiscoveryData
        implements Parcelable {

    private long deviceFoundDate;
    /**
     * Holds raw RSSI samples that getRssi averages. setRssi clears the list unless it is asked to
     * keep earlier values.
     */
    private LinkedList<Short> rssiList = new LinkedList<>();
    private String macAddress;
    private String welnovanId;
    private String deviceName;

    private BluetoothDevice device;


    /**
     * These enum fields start non-null because writeToParcel calls toString on them and the Parcel
     * constructor calls valueOf. A null here would throw during parceling.
     */
    private SecureBeaconState secureBeaconState = SecureBeaconState.OFF;

    private CommonState eventBeaconState = CommonState.UNDEFINED;
    private CommonState energySaveState = CommonState.UNDEFINED;

    private boolean serviceFrameEnabled;

    /**
     * Only grows, through addFrameWarnings, and only once subType is no longer UNKNOWN.
     */
    private LinkedList<String> frameWarnings = new LinkedList<>();


    private BeaconSensorData beaconSensorData;

    private String firmware;
    private String product;

    private int hardware;

    private boolean serviceMode;

    // FRAMES
    private EddystoneData eddystoneData;
    private IBeaconData iBeaconData;
    private KeyData keyData;

    /**
     * getType is derived from this field, so the type stays tied to UNKNOWN until setSubType is
     * called.
     */
    private WelnovanSubType subType = WelnovanSubType.UNKNOWN;

    private int advInterval = 0;
    /**
     * battery and txPower start at their type's minimum value and keep it until set, so callers
     * can tell an unset value from a reported one.
     */
    private int battery = Integer.MIN_VALUE;
    private short txPower = Short.MIN_VALUE;

    DiscoveryData() {
    }

    /**
     * Makes an independent copy: changing the lists or frame objects of the copy leaves the source
     * unchanged.
     */
    DiscoveryData(DiscoveryData discoveryData) {
        deviceFoundDate = discoveryData.getDeviceFoundDate();
        // clone copies the list shallowly, but the Short elements are immutable, so the two lists
        // cannot affect each other.
        rssiList = (LinkedList<Short>) discoveryData.getRssiList().clone();
        macAddress = discoveryData.getMacAddress();
        deviceName = discoveryData.getDeviceName();
        welnovanId = discoveryData.getWelnovanId();
        // The BluetoothDevice reference is shared, not copied.
        device = discoveryData.getDevice();

        // STATES
        secureBeaconState = discoveryData.getSecureBeaconState();
        eventBeaconState = discoveryData.getEventBeaconState();
        energySaveState = discoveryData.getEnergySaveState();
        serviceFrameEnabled = discoveryData.isServiceFrameEnabled();
        frameWarnings = (LinkedList<String>) discoveryData.getFrameWarnings().clone();

        // SENSOR DATA
        if (discoveryData.getBeaconSensorData() != null) {
            // Copied only when present, so a null in the source stays null in the copy.
            beaconSensorData = new BeaconSensorData(discoveryData.getBeaconSensorData());
        }
        firmware = discoveryData.getFirmware();
        product = discoveryData.getProduct();
        hardware = discoveryData.getHardware();

        serviceMode = discoveryData.isServiceMode();

        // FRAMES
        if (discoveryData.getEddystoneData() != null) {
            eddystoneData = new EddystoneData(discoveryData.getEddystoneData());
        }
        if (discoveryData.getiBeaconData() != null) {
            iBeaconData = new IBeaconData(discoveryData.getiBeaconData());
        }
        if (discoveryData.getKeyData() != null) {
            keyData = new KeyData(discoveryData.getKeyData());
        }

        subType = discoveryData.getSubType();

        advInterval = discoveryData.getAdvInterval();
        battery = discoveryData.getBattery();
        txPower = discoveryData.getTxPower();
    }

    /**
     * Reads in the same order as writeToParcel. Adding, removing or reordering a field in one
     * method without the other misreads everything after that point.
     */
    protected DiscoveryData(Parcel in) {
        deviceFoundDate = in.readLong();
        // readList adds to the list the field initializer already created, so the list starts
        // empty before reading.
        in.readList(rssiList, LinkedList.class.getClassLoader());
        macAddress = in.readString();
        welnovanId = in.readString();
        deviceName = in.readString();
        device = (BluetoothDevice) in.readValue(BluetoothDevice.class.getClassLoader());
        // valueOf throws IllegalArgumentException if the text is not an exact constant name, so
        // the enum names must match on both sides.
        secureBeaconState = SecureBeaconState.valueOf(in.readString());
        eventBeaconState = CommonState.valueOf(in.readString());
        energySaveState = CommonState.valueOf(in.readString());
        serviceFrameEnabled = in.readInt() != 0;
        in.readList(frameWarnings, LinkedList.class.getClassLoader());
        beaconSensorData = (BeaconSensorData) in.readValue(BeaconSensorData.class.getClassLoader());
        firmware = in.readString();
        product = in.readString();
        hardware = in.readInt();
        serviceMode = in.readInt() != 0;
        eddystoneData = (EddystoneData) in.readValue(EddystoneData.class.getClassLoader());
        iBeaconData = (IBeaconData) in.readValue(IBeaconData.class.getClassLoader());
        keyData = (KeyData) in.readValue(KeyData.class.getClassLoader());
        subType = WelnovanSubType.valueOf(in.readString());
        advInterval = in.readInt();
        battery = in.readInt();
        // writeValue stored txPower as a boxed Short, so it comes back through readValue and is
        // unboxed here.
        txPower = (Short) in.readValue(short.class.getClassLoader());
    }


    //    ###########################################   BASIC INFO   ###########################################

    public long getDeviceFoundDate() {
        return deviceFoundDate;
    }

    void setDeviceFoundDate(long deviceFoundDate) {
        this.deviceFoundDate = deviceFoundDate;
    }

    /**
     * Returns the integer mean of the samples, which truncates toward zero. For example, -60 and
     * -61 sum to -121, and dividing by 2 gives -60. With no samples it returns Short.MIN_VALUE.
     * The sum is kept in an int so adding shorts does not wrap at once.
     */
    public short getRssi() {
        if (rssiList.isEmpty()) {
            return Short.MIN_VALUE;
        }

        int sum = 0;
        final int size = rssiList.size();
        for (int i = 0; i < size; i++) {
            sum += rssiList.get(i);
        }
        return (short) (sum / size);
    }

    void setRssi(short rssi) {
        setRssi(rssi, false);
    }

    /**
     * With keepPreviousValues false, the list is cleared and the new value becomes the only
     * sample. With true, the value is added to the ones already there.
     */
    void setRssi(short rssi, boolean keepPreviousValues) {
        // Keep RSSI in stack and get average
        if (!keepPreviousValues) {
            rssiList.clear();
        }
        rssiList.add(rssi);
    }

    private LinkedList<Short> getRssiList() {
        return rssiList;
    }

    public String getMacAddress() {
        return macAddress;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getWelnovanId() {
        return welnovanId;
    }

    void setWelnovanId(String welnovanId) {
        this.welnovanId = welnovanId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    //    ###########################################   STATES   ###########################################

    public SecureBeaconState getSecureBeaconState() {
        return secureBeaconState;
    }

    void setSecureBeaconState(SecureBeaconState secureBeaconState) {
        this.secureBeaconState = secureBeaconState;
    }

    public CommonState getEventBeaconState() {
        return eventBeaconState;
    }

    void setEventBeaconState(CommonState eventBeaconState) {
        this.eventBeaconState = eventBeaconState;
    }

    public CommonState getEnergySaveState() {
        return energySaveState;
    }

    void setEnergySaveState(CommonState energySaveState) {
        this.energySaveState = energySaveState;
    }

    boolean isServiceFrameEnabled() {
        return serviceFrameEnabled;
    }

    void setServiceFrameEnabled(boolean serviceFrameEnabled) {
        this.serviceFrameEnabled = serviceFrameEnabled;
    }

    LinkedList<String> getFrameWarnings() {
        return frameWarnings;
    }

    /**
     * Warnings passed while subType is UNKNOWN are dropped, so setSubType has to run first.
     * Duplicate strings are kept, not merged.
     */
    void addFrameWarnings(LinkedList<String> frameWarnings) {
        if (!subType.equals(WelnovanSubType.UNKNOWN)) {
            this.frameWarnings.addAll(frameWarnings);
        }
    }

    //    ###########################################   SENSOR DATA   ###########################################

    public BeaconSensorData getBeaconSensorData() {
        return beaconSensorData;
    }

    void setBeaconSensorData(BeaconSensorData beaconSensorData) {
        this.beaconSensorData = beaconSensorData;
    }

    public String getFirmware() {
        return firmware;
    }

    void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getProduct() {
        return product;
    }

    void setProduct(String product) {
        this.product = product;
    }

    int getHardware() {
        return hardware;
    }

    void setHardware(int hardware) {
        this.hardware = hardware;
    }

    public boolean isServiceMode() {
        return serviceMode;
    }

    void setServiceMode(boolean serviceMode) {
        this.serviceMode = serviceMode;
    }

    //    ###########################################   FRAMES   ###########################################

    public EddystoneData getEddystoneData() {
        return eddystoneData;
    }

    void setEddystoneData(EddystoneData eddystoneData) {
        this.eddystoneData = eddystoneData;
    }

    public IBeaconData getiBeaconData() {
        return iBeaconData;
    }

    void setiBeaconData(IBeaconData iBeaconData) {
        this.iBeaconData = iBeaconData;
    }

    public KeyData getKeyData() {
        return keyData;
    }

    void setKeyData(KeyData eventData) {
        this.keyData = eventData;
    }

    //    ###########################################   TYPE   ###########################################

    public WelnovanType getType() {
        // Delegates to the sub-type, so an UNKNOWN sub-type decides the reported type.
        return subType.getType();
    }

    public WelnovanSubType getSubType() {
        return subType;
    }

    void setSubType(WelnovanSubType subType) {
        this.subType = subType;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }

    public int getBattery() {
        return battery;
    }

    void setBattery(int battery) {
        this.battery = battery;
    }

    public short getTxPower() {
        return txPower;
    }

    void setTxPower(short txPower) {
        this.txPower = txPower;
    }

    //	*****************************   PARCEL  *************************************************

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the format of the parcel and must match the Parcel
        // constructor line by line.
        dest.writeLong(deviceFoundDate);
        dest.writeList(rssiList);
        dest.writeString(macAddress);
        dest.writeString(welnovanId);
        dest.writeString(deviceName);
        dest.writeValue(device);
        dest.writeString(secureBeaconState.toString());
        dest.writeString(eventBeaconState.toString());
        dest.writeString(energySaveState.toString());
        dest.writeInt(serviceFrameEnabled ? 1 : 0);
        dest.writeList(frameWarnings);
        dest.writeValue(beaconSensorData);
        dest.writeString(firmware);
        dest.writeString(product);
        dest.writeInt(hardware);
        dest.writeInt(serviceMode ? 1 : 0);
        dest.writeValue(eddystoneData);
        dest.writeValue(iBeaconData);
        dest.writeValue(keyData);
        dest.writeString(subType.toString());
        dest.writeInt(advInterval);
        dest.writeInt(battery);
        // writeValue boxes the short and writes a type tag, which lets the constructor read it
        // back with readValue.
        dest.writeValue(txPower);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags.
        return 0;
    }

    /**
     * Android uses this to rebuild instances from a parcel. createFromParcel passes the parcel to
     * the constructor that reads it in order.
     */
    public static final Creator<DiscoveryData> CREATOR = new Creator<DiscoveryData>() {
        @Override
        public DiscoveryData createFromParcel(Parcel in) {
            return new DiscoveryData(in);
        }

        @Override
        public DiscoveryData[] newArray(int size) {
            return new DiscoveryData[size];
        }
    };
}
