package com.welnovan.sdk.info;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class that allows modifications to the way the discovery works
 */
@SuppressWarnings("WeakerAccess")
public final class DiscoverySettings implements Parcelable {

    //RSSI threshold settings
    public static final int RSSI_MAX = -20;
    /**
     * Thresholds are in dBm. setRssiThreshold keeps the stored value within RSSI_MIN..RSSI_MAX.
     */
    public static final int RSSI_DEFAULT = -85;
    public static final int RSSI_MIN = -120;

    //Scan mode settings
    public static final int SCANMODE_LOWPOWER = ScanSettings.SCAN_MODE_LOW_POWER;
    /**
     * The SCANMODE_ constants alias the platform ScanSettings scan mode values, so a stored mode
     * can be handed to the scanner unchanged.
     */
    public static final int SCANMODE_BALANCED = ScanSettings.SCAN_MODE_BALANCED;
    public static final int SCANMODE_LOWLATENCY = ScanSettings.SCAN_MODE_LOW_LATENCY;

    /**
     * Values for foregroundScanType, backgroundScanType and screenOffScanType.
     */
    public static final int SCANTYPE_OFF = 0;
    public static final int SCANTYPE_ALTERNATE = 1;
    public static final int SCANTYPE_CONTINUOUS = 2;

    /**
     * Durations are in milliseconds. By default a 5000 ms scan is followed by a 15000 ms wait.
     */
    public static final int SCANDURATION_DEFAULT = 5000;
    public static final int SCANDURATIONMAXCOUNT_DEFAULT = 4;
    public static final int SCANWAITDURATION_DEFAULT = 15000;


    //minimum RSSI, clamped between RSSI_MIN and RSSI_MAX
    private int rssiThreshold = RSSI_DEFAULT;

    //sets the scan mode setting for bluetooth scanner (must be one of SCANMODE_)
    private int scanMode = SCANMODE_BALANCED;
    private int scanDuration = SCANDURATION_DEFAULT;
    private int scanDurationMaxCount = SCANDURATIONMAXCOUNT_DEFAULT;
    private int scanWaitDuration = SCANWAITDURATION_DEFAULT;

    /**
     * Defaults are continuous in the foreground, alternating in the background and off with the
     * screen off.
     */
    private int foregroundScanType = SCANTYPE_CONTINUOUS;
    private int backgroundScanType = SCANTYPE_ALTERNATE;
    private int screenOffScanType = SCANTYPE_OFF;

    private boolean scanNonBlukiis = false;
    private boolean scanBeaconSensorData = true;
    private boolean scanEddystoneData = false;
    private boolean scanIBeaconData = false;

    private boolean calculatingRssiAverage = true;

    public int getRssiThreshold() {
        return rssiThreshold;
    }

    /**
     * <p>The rssi threshold value</p>
     *
     * @param rssiThreshold the threshold value</p>
     */
    public void setRssiThreshold(int rssiThreshold) {
        // Out-of-range values are clamped, not rejected. For example, -130 becomes -120 and -10
        // becomes -20.
        if (rssiThreshold < RSSI_MIN) this.rssiThreshold = RSSI_MIN;
        else if (rssiThreshold > RSSI_MAX) this.rssiThreshold = RSSI_MAX;
        else this.rssiThreshold = rssiThreshold;
    }

    public int getScanMode() {
        return scanMode;
    }

    /**
     * <p>The bluetooth mode</p>
     *
     * @param scanMode must be one of the following:</p>
     *                 <li>{@link DiscoverySettings#SCANMODE_BALANCED}</p>
     *                 <li>{@link DiscoverySettings#SCANMODE_LOWLATENCY}</p>
     *                 <li>{@link DiscoverySettings#SCANMODE_LOWPOWER}</p>
     */
    public void setScanMode(int scanMode) {
        // Stored as given, with no check against the SCANMODE_ constants.
        this.scanMode = scanMode;
    }

    public int getScanDuration() {
        return scanDuration;
    }

    /**
     * <p>The number of milliseconds to scan for before stopping ble scan after</p>
     *
     * @param scanDuration number of milliseconds to scan for before stopping</p>
     */
    public void setScanDuration(int scanDuration) {
        this.scanDuration = scanDuration;
    }

    /**
     * TargetApi only silences lint API-level warnings. It does not stop these methods from being
     * called on older releases.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public int getScanDurationMaxCount() {
        return scanDurationMaxCount;
    }

    /**
     * <p>The maximum scan count</p>
     *
     * @param scanDurationMaxCount maximum number of scans</p>
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void setScanDurationMaxCount(int scanDurationMaxCount) {
        this.scanDurationMaxCount = scanDurationMaxCount;
    }

    public int getScanWaitDuration() {
        return scanWaitDuration;
    }

    /**
     * <p>The number of milliseconds to wait for after BLE scan is finished</p>
     *
     * @param scanWaitDuration number of milliseconds to wait for after scan ends</p>
     */
    public void setScanWaitDuration(int scanWaitDuration) {
        this.scanWaitDuration = scanWaitDuration;
    }

    public int getForegroundScanType() {
        return foregroundScanType;
    }

    /**
     * <p>The type of scanning which the application will perform when in the foreground</p>
     *
     * @param foregroundScanType must be one of the following:</p>
     *                           <li>{@link DiscoverySettings#SCANTYPE_CONTINUOUS}</p>
     *                           <li>{@link DiscoverySettings#SCANTYPE_ALTERNATE}</p>
     *                           <li>{@link DiscoverySettings#SCANTYPE_OFF}</p>
     */
    public void setForegroundScanType(int foregroundScanType) {
        // Stored as given, with no check against the SCANTYPE_ constants. The same holds for the
        // background and screen-off setters.
        this.foregroundScanType = foregroundScanType;
    }

    public int getBackgroundScanType() {
        return backgroundScanType;
    }

    /**
     * <p>The type of scanning which the application will perform when in the background</p>
     *
     * @param backgroundScanType must be one of the following:</p>
     *                           <li>{@link DiscoverySettings#SCANTYPE_CONTINUOUS}</p>
     *                           <li>{@link DiscoverySettings#SCANTYPE_ALTERNATE}</p>
     *                           <li>{@link DiscoverySettings#SCANTYPE_OFF}</p>
     */
    public void setBackgroundScanType(int backgroundScanType) {
        this.backgroundScanType = backgroundScanType;
    }

    public int getScreenOffScanType() {
        return screenOffScanType;
    }

    /**
     * <p>The type of scanning which the application will perform when the screen is off</p>
     *
     * @param screenOffScanType must be one of the following:</p>
     *                          <li>{@link DiscoverySettings#SCANTYPE_CONTINUOUS}</p>
     *                          <li>{@link DiscoverySettings#SCANTYPE_ALTERNATE}</p>
     *                          <li>{@link DiscoverySettings#SCANTYPE_OFF}</p>
     */
    public void setScreenOffScanType(int screenOffScanType) {
        this.screenOffScanType = screenOffScanType;
    }

    public boolean isScanNonBlukiis() {
        return scanNonBlukiis;
    }

    /**
     * <p>Should non Welnovan devices be scanned for</p>
     *
     * @param scanNonBlukiis true if non-blukiis will be scanned for</p>
     */
    public void setScanNonBlukiis(boolean scanNonBlukiis) {
        this.scanNonBlukiis = scanNonBlukiis;
    }

    public boolean isScanBeaconSensorData() {
        return scanBeaconSensorData;
    }

    /**
     * <p>Should we collect sensor data from a Beacon Sensor device if it is configured to transmit Sensor data.</p>
     *
     * @param scanBeaconSensorData true to collect sensor data</p>
     */
    public void setScanBeaconSensorData(boolean scanBeaconSensorData) {
        this.scanBeaconSensorData = scanBeaconSensorData;
    }

    public boolean isScanEddystoneData() {
        return scanEddystoneData;
    }

    /**
     * <p>Should we collect Eddystone data from a Beacon device if it is configured to transmit Eddystone data.</p>
     *
     * @param scanEddystoneData true to collect Eddystone data</p>
     */
    public void setScanEddystoneData(boolean scanEddystoneData) {
        this.scanEddystoneData = scanEddystoneData;
    }

    public boolean isScanIBeaconData() {
        return scanIBeaconData;
    }

    /**
     * <p>Should we collect iBeacon data from a Beacon device if it is configured to transmit iBeacon data.</p>
     *
     * @param scanIBeaconData true to collect iBeacon data</p>
     */
    public void setScanIBeaconData(boolean scanIBeaconData) {
        this.scanIBeaconData = scanIBeaconData;
    }

    public boolean isCalculatingRssiAverage() {
        return calculatingRssiAverage;
    }

    /**
     * <p>Should we calculate the average RSSI value.</p>
     *
     * @param calculatingRssiAverage true to calculate average and false otherwise</p>
     */
    public void setCalculatingRssiAverage(boolean calculatingRssiAverage) {
        this.calculatingRssiAverage = calculatingRssiAverage;
    }

    /**
     * Package-private, so outside this package new instances can only be made through CREATOR.
     */
    DiscoverySettings() {
    }

    /**
     * Read order must match writeToParcel field for field. Values bypass the setters.
     * rssiThreshold is still in range because only setRssiThreshold and this constructor assign
     * it.
     */
    protected DiscoverySettings(Parcel in) {
        rssiThreshold = in.readInt();
        scanMode = in.readInt();
        scanDuration = in.readInt();
        scanDurationMaxCount = in.readInt();
        scanWaitDuration = in.readInt();
        foregroundScanType = in.readInt();
        backgroundScanType = in.readInt();
        screenOffScanType = in.readInt();
        // Booleans travel as ints, 1 for true and 0 for false. Any nonzero value reads as true.
        scanNonBlukiis = in.readInt() != 0;
        scanBeaconSensorData = in.readInt() != 0;
        scanEddystoneData = in.readInt() != 0;
        scanIBeaconData = in.readInt() != 0;
        calculatingRssiAverage = in.readInt() != 0;
    }

    public static final Creator<DiscoverySettings> CREATOR = new Creator<DiscoverySettings>() {
        @Override
        public DiscoverySettings createFromParcel(Parcel in) {
            return new DiscoverySettings(in);
        }

        @Override
        public DiscoverySettings[] newArray(int size) {
            return new DiscoverySettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rssiThreshold);
        dest.writeInt(scanMode);
        dest.writeInt(scanDuration);
        dest.writeInt(scanDurationMaxCount);
        dest.writeInt(scanWaitDuration);
        dest.writeInt(foregroundScanType);
        dest.writeInt(backgroundScanType);
        dest.writeInt(screenOffScanType);
        dest.writeInt(scanNonBlukiis ? 1 : 0);
        dest.writeInt(scanBeaconSensorData ? 1 : 0);
        dest.writeInt(scanEddystoneData ? 1 : 0);
        dest.writeInt(scanIBeaconData ? 1 : 0);
        dest.writeInt(calculatingRssiAverage ? 1 : 0);
    }
}
