/*
 * Holds what discovery learns about one Bluetooth device, which same-package code fills through
 * the package-private setters and apps read through the public getters. Signal strength is kept as
 * a list of samples and averaged on read, while nested Eddystone, iBeacon, key and sensor data sit
 * beside the base fields. The copy constructor gives each copy its own lists and nested objects,
 * and the Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.welnovan.sdk.info;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

/**
 * The class that contains info that is learnt about a device while discovering
 */
public final class DiscoveryData implements Parcelable {
    private long deviceFoundDate;
    /**
     * Raw RSSI samples; getRssi averages them, so the list's contents decide the reported signal
     * strength.
     */
    private LinkedList<Short> rssiList = new LinkedList<>();
    private String macAddress;
    private String deviceName;
    private BluetoothDevice device;
    private boolean secureBeacon;
    private boolean serviceFrameEnabled;
    private LinkedList<String> frameWarnings = new LinkedList<>();
    private BeaconSensorData beaconSensorData;
    private String firmware;
    private String product;
    private int hardware;
    private boolean serviceMode;
    private EddystoneData eddystoneData;
    private IBeaconData iBeaconData;
    private KeyData keyData;
    /**
     * Starts as TYPE_NOBLUKII, which makes addFrameWarnings drop warnings until setType assigns
     * another type.
     */
    private String type = TYPE_NOBLUKII;
    private int advInterval = 0;
    /**
     * Short.MIN_VALUE and Integer.MIN_VALUE mark battery and txPower as not yet read, as getRssi
     * does for an empty sample list.
     */
    private int battery = Integer.MIN_VALUE;
    private short txPower = Short.MIN_VALUE;

    public static final String TYPE_BEACON_SENSOR = "BEACON_SENSOR";
    public static final String TYPE_BEACON_SMART = "BEACON_SMART";
    public static final String TYPE_KEY = "KEY";
    public static final String TYPE_SENSOR = "SENSOR";
    public static final String TYPE_NOBLUKII = "NOBLUKII";

    @Deprecated
    public static final String TYPE_BEACON = "BEACON";

    public long getDeviceFoundDate() {
        return deviceFoundDate;
    }

    void setDeviceFoundDate(long deviceFoundDate) {
        this.deviceFoundDate = deviceFoundDate;
    }

    /**
     * Returns Short.MIN_VALUE when no samples exist; otherwise it sums into an int and divides,
     * truncating toward zero, so samples -70 and -71 give -141 / 2 = -70.
     */
    public short getRssi() {
        if (rssiList.isEmpty()) return Short.MIN_VALUE;
        int total = 0;
        int size = rssiList.size();

        for (int i = 0; i < size; i++) {
            total += rssiList.get(i);
        }

        return (short) (total / size);
    }

    void setRssi(short rssi) {
        setRssi(rssi, false);
    }

    /**
     * With keepExisting false the list is cleared first, so it holds just this newest sample and
     * getRssi returns it unchanged; with true the sample is appended and averaged with earlier
     * ones.
     */
    void setRssi(short rssi, boolean keepExisting) {
        if (!keepExisting) {
            rssiList.clear();
        }

        rssiList.add(rssi);
    }

    /**
     * Returns the live list rather than a copy, so callers that change it change what getRssi
     * reports.
     */
    public LinkedList<Short> getRssiList() {
        return rssiList;
    }

    public String getMacAddress() {
        return macAddress;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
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

    public boolean isSecureBeacon() {
        return secureBeacon;
    }

    void setSecureBeacon(boolean secureBeacon) {
        this.secureBeacon = secureBeacon;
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
     * Warnings are only collected once the type differs from TYPE_NOBLUKII, so the type must be
     * set before this call or the warnings are lost.
     */
    void addFrameWarnings(LinkedList<String> frameWarnings) {
        if (!type.equals(TYPE_NOBLUKII)) {
            this.frameWarnings.addAll(frameWarnings);
        }
    }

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

    void setKeyData(KeyData keyData) {
        this.keyData = keyData;
    }

    public String getType() {
        return type;
    }

    void setType(String type) {
        this.type = type;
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

    DiscoveryData() {
    }

    /**
     * Builds an independent copy: both lists are cloned and nested data objects are rebuilt
     * through their own copy constructors, staying null when the source's are null. The
     * BluetoothDevice and strings are shared by reference.
     */
    DiscoveryData(DiscoveryData data) {
        this.deviceFoundDate = data.getDeviceFoundDate();
        // clone makes a new list of the same boxed Short elements, so appending to one object's
        // samples leaves the other's alone.
        this.rssiList = (LinkedList<Short>) data.getRssiList().clone();
        this.macAddress = data.getMacAddress();
        this.deviceName = data.getDeviceName();
        this.device = data.getDevice();
        setSecureBeacon(data.isSecureBeacon());
        this.serviceFrameEnabled = data.isServiceFrameEnabled();
        this.frameWarnings = (LinkedList<String>) data.getFrameWarnings().clone();
        if (data.getBeaconSensorData() != null)
            this.beaconSensorData = new BeaconSensorData(data.getBeaconSensorData());
        this.firmware = data.getFirmware();
        this.product = data.getProduct();
        this.hardware = data.getHardware();
        this.serviceMode = data.isServiceMode();
        if (data.getEddystoneData() != null)
            this.eddystoneData = new EddystoneData(data.getEddystoneData());
        if (data.getiBeaconData() != null) this.iBeaconData = new IBeaconData(data.getiBeaconData());
        if (data.getKeyData() != null) this.keyData = new KeyData(data.getKeyData());
        this.type = data.getType();
        this.advInterval = data.getAdvInterval();
        this.battery = data.getBattery();
        this.txPower = data.getTxPower();
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; a field added to one method must go
     * in the other at the same position, or every later read shifts.
     */
    protected DiscoveryData(Parcel in) {
        deviceFoundDate = in.readLong();
        // Fills the list created at declaration rather than replacing it.
        in.readList(rssiList, LinkedList.class.getClassLoader());
        macAddress = in.readString();
        deviceName = in.readString();
        // readValue handles the null written when no device was set.
        device = (BluetoothDevice) in.readValue(BluetoothDevice.class.getClassLoader());
        secureBeacon = in.readInt() != 0;
        serviceFrameEnabled = in.readInt() != 0;
        in.readList(frameWarnings, LinkedList.class.getClassLoader());
        // Nested objects come back through readValue, which uses the class loader passed here to
        // locate each class's CREATOR.
        beaconSensorData = (BeaconSensorData) in.readValue(BeaconSensorData.class.getClassLoader());
        firmware = in.readString();
        product = in.readString();
        hardware = in.readInt();
        serviceMode = in.readInt() != 0;
        eddystoneData = (EddystoneData) in.readValue(EddystoneData.class.getClassLoader());
        iBeaconData = (IBeaconData) in.readValue(IBeaconData.class.getClassLoader());
        keyData = (KeyData) in.readValue(KeyData.class.getClassLoader());
        type = in.readString();
        advInterval = in.readInt();
        battery = in.readInt();
        // The value was written with writeValue as a boxed Short, so it is read back the same way
        // and unboxed by the cast.
        txPower = (short) in.readValue(short.class.getClassLoader());
    }

    /**
     * Android's parcel machinery calls this to rebuild instances, which makes the protected Parcel
     * constructor reachable from outside the package.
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(deviceFoundDate);
        // writeList pairs with readList in the Parcel constructor; the list's element types must
        // be ones Parcel can write.
        dest.writeList(rssiList);
        dest.writeString(macAddress);
        dest.writeString(deviceName);
        dest.writeValue(device);
        // Booleans travel as 1 or 0 ints, and the reader treats any non-zero value as true.
        dest.writeInt(secureBeacon ? 1 : 0);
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
        dest.writeString(type);
        dest.writeInt(advInterval);
        dest.writeInt(battery);
        // writeValue boxes the short, so the reader has to use readValue, not readInt.
        dest.writeValue(txPower);
    }
}
