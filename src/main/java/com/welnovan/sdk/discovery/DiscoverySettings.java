package com.welnovan.sdk.discovery;

import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Settings for the discovery engine.
 */
public final class DiscoverySettings implements Parcelable {
    /** Lowest accepted RSSI threshold. */
    public static final int RSSI_MIN                = -120;
    /** Highest accepted RSSI threshold. */
    public static final int RSSI_MAX                = -20;
    /** Default RSSI threshold for ignoring values. */
    public static final int RSSI_DEFAULT            = -85;

    /** Low power scan mode. */
    public static final int SCANMODE_LOWPOWER       = 0;
    /** Balanced scan mode. */
    public static final int SCANMODE_BALANCED       = 1;
    /** Low latency scan mode. */
    public static final int SCANMODE_LOWLATENCY     = 2;
    /**
     * Default scan duration in milliseconds.
     */
    public static final int SCANDURATION_DEFAULT    = 2000;
    /**
     * Default wait duration between scans in milliseconds.
     */
    public static final int SCANWAITDURATION_DEFAULT= 10000;

    // Settings for scans or devices.
    private int rssiThreshold       = RSSI_DEFAULT;
    private int scanMode            = SCANMODE_BALANCED;
    private int scanDuration        = SCANDURATION_DEFAULT;
    private int scanWaitDuration    = SCANWAITDURATION_DEFAULT;

    // Profile settings.
    private int profile                 = DiscoveryProfile.FOREGROUND;
    private boolean persisted           = false;

    // Which data to include in scan results.
    private boolean scanNonBlukiis      = false;
    private boolean scanWelnovanData      = true;
    private boolean scanBeaconSensorData = false;
    private boolean scanEddystoneData   = false;
    private boolean scanIBeaconData     = false;

    // Scan processing settings
    private boolean calculatingRssiAverage  = true;
    private boolean listEveryFrame          = false;

    // Monitoring settings
    private boolean isMonitoringEnabled     = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    /**
     * Starts at API 23 whatever the device runs. It travels with the parcel and with update().
     */
    private int jobServiceSdkVersion        = Build.VERSION_CODES.M;

    // Android filter options, API >= 21
    private List<ScanFilter> scanFilters    = new ArrayList<>();

    /**
     * Package-private, so code outside the package cannot create instances directly. Every field
     * starts at the defaults above.
     */
    DiscoverySettings() {
    }

    /**
     * Predefined scan filter lists.
     */
    @SuppressWarnings("WeakerAccess, unused")
    public static class ScanFilters {
        private static final String WELNOVAN_SERVICE_UUID = "0000b000-0000-1000-8000-00805f9b34fb";
        private static final int MANUFACTURER_ID_APPLE = 0x4c;
        private static final int MANUFACTURER_ID_GOOGLE = 0xe0;
        private static final int MANUFACTURER_ID_WELNOVAN = 0x24f;

        /**
         * Manufacturer filter for Welnovan devices.
         *
         * @return A filter list to identify Welnovan devices by manufacturer ID.
         */
        public static List<ScanFilter> welnovanManufacturer() {
            // An empty data array leaves only the manufacturer ID to match, so any payload under
            // that ID passes.
            return Collections.singletonList(new ScanFilter.Builder()
                    .setManufacturerData(MANUFACTURER_ID_WELNOVAN, new byte[]{})
                    .build());
        }
    }

    /**
     * Get nearby range filter
     * @return dB value minimum to accept
     */
    @SuppressWarnings("WeakerAccess")
    public int getRssiThreshold() {
        return rssiThreshold;
    }

    /**
     * Set nearby range filter
     * Values less than {@link #RSSI_MIN} will automatically be set to {@link #RSSI_MIN}
     * Values greater than {@link #RSSI_MAX} will automatically be set to {@link #RSSI_MAX}
     * @param rssiThreshold dB value minimum to accept
     */
    @SuppressWarnings("WeakerAccess")
    public void setRssiThreshold(int rssiThreshold) {
        // Clamps into [RSSI_MIN, RSSI_MAX]. For example, -130 becomes -120, -10 becomes -20, and
        // -85 stays -85.
        if (rssiThreshold < RSSI_MIN) {
            this.rssiThreshold = RSSI_MIN;
        } else if (rssiThreshold > RSSI_MAX) {
            this.rssiThreshold = RSSI_MAX;
        } else {
            this.rssiThreshold = rssiThreshold;
        }
    }

    /**
     * Get discovery performance mode
     * @return discovery performance mode
     */
    @SuppressWarnings("WeakerAccess")
    public int getScanMode() {
        return scanMode;
    }

    /**
     * Set discovery performance mode
     * @param scanMode discovery performance mode
     */
    @SuppressWarnings("WeakerAccess")
    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    /**
     * Get scan period duration
     * @return milliseconds scan duration
     */
    @SuppressWarnings("WeakerAccess")
    public int getScanDuration() {
        return scanDuration;
    }

    /**
     * Set scan period duration
     * @param scanDuration milliseconds scan duration
     */
    @SuppressWarnings("WeakerAccess")
    public void setScanDuration(int scanDuration) {
        this.scanDuration = scanDuration;
    }

    /**
     * Get scan wait duration
     * @return milliseconds wait duration
     */
    @SuppressWarnings("WeakerAccess")
    public int getScanWaitDuration() {
        return scanWaitDuration;
    }

    /**
     * Set scan wait duration
     * @param scanWaitDuration milliseconds wait duration
     */
    @SuppressWarnings("WeakerAccess")
    public void setScanWaitDuration(int scanWaitDuration) {
        this.scanWaitDuration = scanWaitDuration;
    }

    /**
     * Get the currently active profile
     * @return DiscoveryProfile.WELNOVAN_INFO, DiscoveryProfile.ALTERNATE, DiscoveryProfile.CONTINUOUS
     * or DiscoveryProfile.FOREGROUND
     */
    @SuppressWarnings("WeakerAccess")
    public int getProfile() {
        return profile;
    }

    /**
     * Set which scan profile to use
     * @param profile DiscoveryProfile.WELNOVAN_INFO, DiscoveryProfile.ALTERNATE,
     *                DiscoveryProfile.CONTINUOUS or DiscoveryProfile.FOREGROUND
     */
    @SuppressWarnings("WeakerAccess")
    public void setProfile(int profile) {
        this.profile = profile;
    }

    /**
     * Get whether detected devices should be persisted.
     * @return whether detected devices should be persisted
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isPersisted() {
        return persisted;
    }

    /**
     * Set whether detected devices should be persisted.
     * @param persisted TRUE if persistence enabled
     */
    @SuppressWarnings("WeakerAccess")
    public void setPersisted(boolean persisted) {
        this.persisted = persisted;
    }


    @SuppressWarnings("WeakerAccess")
    public boolean isScanNonBlukiis() {
        return scanNonBlukiis;
    }

    @SuppressWarnings("WeakerAccess")
    public void setScanNonBlukiis(boolean scanNonBlukiis) {
        this.scanNonBlukiis = scanNonBlukiis;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isScanWelnovanData() {
        return scanWelnovanData;
    }

    @SuppressWarnings("WeakerAccess")
    public void setScanWelnovanData(boolean scanWelnovanData) {
        this.scanWelnovanData = scanWelnovanData;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isScanBeaconSensorData() {
        return scanBeaconSensorData;
    }

    @SuppressWarnings("WeakerAccess")
    public void setScanBeaconSensorData(boolean scanBeaconSensorData) {
        this.scanBeaconSensorData = scanBeaconSensorData;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isScanEddystoneData() {
        return scanEddystoneData;
    }

    @SuppressWarnings("WeakerAccess")
    public void setScanEddystoneData(boolean scanEddystoneData) {
        this.scanEddystoneData = scanEddystoneData;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isScanIBeaconData() {
        return scanIBeaconData;
    }

    @SuppressWarnings("WeakerAccess")
    public void setScanIBeaconData(boolean scanIBeaconData) {
        this.scanIBeaconData = scanIBeaconData;
    }

    boolean isScanMinimalData() {
        // True only when all four data groups are off. scanNonBlukiis does not count toward it.
        return !scanWelnovanData && !scanBeaconSensorData && !scanEddystoneData && !scanIBeaconData;
    }

    /**
     * Get whether RSSI average calculation is on.
     * @return true if RSSI is calculated as an average
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isCalculatingRssiAverage() {
        return calculatingRssiAverage;
    }

    /**
     * Set whether to calculate an RSSI average
     * @param calculatingRssiAverage true for calculated, false for plain RSSI
     */
    @SuppressWarnings("WeakerAccess")
    public void setCalculatingRssiAverage(boolean calculatingRssiAverage) {
        this.calculatingRssiAverage = calculatingRssiAverage;
    }

    /**
     * Get whether every frame is listed.
     * @return TRUE if listing every single scan response
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isEveryFrameListed() {
        return listEveryFrame;
    }

    /**
     * Set whether every frame is listed.
     * @param listEveryFrame TRUE for listing every single scan response
     */
    @SuppressWarnings("WeakerAccess")
    public void setListEveryFrame(boolean listEveryFrame) {
        this.listEveryFrame = listEveryFrame;
    }

    /**
     * Whether monitoring is enabled. Defaults to true on Android M (23) and higher.
     * @return TRUE if monitoring is enabled
     */
    public boolean isMonitoringEnabled() {
        return isMonitoringEnabled;
    }

    /**
     * Enable or disable monitoring. Only possible on Android M (23) and higher.
     * @param isMonitoringEnabled TRUE to enable monitoring
     */
    public void setMonitoringEnabled(boolean isMonitoringEnabled) {
        // Throws below API 23 even when the argument is false, so callers on older devices must
        // not call this at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new IllegalStateException("Monitoring can't be enabled on Android API Versions < M (23)");
        }
        this.isMonitoringEnabled = isMonitoringEnabled;
    }

    /**
     * Gets the SDK version assumed for the job service.
     * @return effective SDK version
     */
    int getJobServiceSdkVersion() {
        return jobServiceSdkVersion;
    }

    void setJobServiceSdkVersion(int jobServiceSdkVersion) {
        this.jobServiceSdkVersion = jobServiceSdkVersion;
    }

    /**
     * Sets the scan filters to use.
     * @param filters filter list, must not be null
     */
    public void setScanFilters(List<ScanFilter> filters) {
        if (filters == null) {
            throw new IllegalArgumentException("Argument 'filters' must not be null. " +
                    "Use an empty list instead.");
        }

        // Stores the caller's list itself, not a copy, so later changes to that list reach these
        // settings. Rejecting null keeps getScanFilters from returning null.
        scanFilters = filters;
    }

    /**
     * If {@link #setScanFilters(List)} has been called to set a custom
     * list, then all filters are returned here. If no filter list
     * is set, an empty list is returned.
     * @return filter list
     */
    List<ScanFilter> getScanFilters() {
        return scanFilters;
    }

    /**
     * Encodes these settings as hex text of a marshalled parcel, and fromDataString reads it back.
     * writeValue puts a type tag and the class name before the fields, and readValue needs both on
     * the way back.
     */
    String toDataString() {
        String retval = null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeValue(this);
            retval = Util.dataToHexString(parcel.marshall());
        } finally {
            // Done in finally so the parcel goes back to the pool even when writing or hex
            // conversion throws.
            parcel.recycle();
        }

        return retval;
    }

    static DiscoverySettings fromDataString(String data) {
        DiscoverySettings forced = null;
        Parcel parcel = Parcel.obtain();
        try {
            byte[] rawData = Util.stringToHexData(data);
            parcel.unmarshall(rawData, 0, rawData.length);
            // unmarshall leaves the position at the end of the data. Without rewinding, readValue
            // would start past it.
            parcel.setDataPosition(0);
            // The class loader lets readValue resolve this Parcelable by name. A stored value of
            // another class makes the cast throw ClassCastException.
            forced = (DiscoverySettings)parcel.readValue(DiscoverySettings.class.getClassLoader());
        } finally {
            parcel.recycle();
        }

        return forced;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including scanWelnovanData before
     * scanNonBlukiis. isMonitoringEnabled is not in the parcel, so it keeps the default of the
     * reading process.
     */
    protected DiscoverySettings(Parcel in) {
        rssiThreshold = in.readInt();
        scanMode = in.readInt();
        scanDuration = in.readInt();
        scanWaitDuration = in.readInt();
        profile = in.readInt();
        persisted = in.readInt() != 0;
        scanWelnovanData = in.readInt() != 0;
        scanNonBlukiis = in.readInt() != 0;
        scanBeaconSensorData = in.readInt() != 0;
        scanEddystoneData = in.readInt() != 0;
        scanIBeaconData = in.readInt() != 0;
        calculatingRssiAverage = in.readInt() != 0;
        listEveryFrame = in.readInt() != 0;
        jobServiceSdkVersion = in.readInt();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Fills the list created by the field initializer, which runs before this body. The
            // API check mirrors writeToParcel; if only one side handled the list, the remaining
            // reads would be out of step.
            in.readList(scanFilters, ScanFilters.class.getClassLoader());
        }
    }

    // intentionally package-protected, not public
    void update(DiscoverySettings newSettings) {
        // Copies every parceled field from newSettings. isMonitoringEnabled is left as it is here.
        this.rssiThreshold = newSettings.getRssiThreshold();
        this.scanMode = newSettings.getScanMode();
        this.scanDuration = newSettings.getScanDuration();
        this.scanWaitDuration = newSettings.getScanWaitDuration();
        this.profile = newSettings.getProfile();
        this.persisted = newSettings.isPersisted();
        this.scanWelnovanData = newSettings.isScanWelnovanData();
        this.scanNonBlukiis = newSettings.isScanNonBlukiis();
        this.scanBeaconSensorData = newSettings.isScanBeaconSensorData();
        this.scanEddystoneData = newSettings.isScanEddystoneData();
        this.scanIBeaconData = newSettings.isScanIBeaconData();
        this.calculatingRssiAverage = newSettings.isCalculatingRssiAverage();
        this.listEveryFrame = newSettings.isEveryFrameListed();
        this.jobServiceSdkVersion = newSettings.getJobServiceSdkVersion();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Takes the same list object, so both settings share later changes to it.
            this.scanFilters = newSettings.getScanFilters();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the data format. Any change must also be made in the Parcel constructor,
        // and strings produced by toDataString before the change will decode into the wrong
        // fields.
        dest.writeInt(rssiThreshold);
        dest.writeInt(scanMode);
        dest.writeInt(scanDuration);
        dest.writeInt(scanWaitDuration);
        dest.writeInt(profile);
        // Booleans are written as the ints 1 or 0, and the reader treats any nonzero value as
        // true.
        dest.writeInt(persisted ? 1 : 0);
        dest.writeInt(scanWelnovanData ? 1 : 0);
        dest.writeInt(scanNonBlukiis ? 1 : 0);
        dest.writeInt(scanBeaconSensorData ? 1 : 0);
        dest.writeInt(scanEddystoneData ? 1 : 0);
        dest.writeInt(scanIBeaconData ? 1 : 0);
        dest.writeInt(calculatingRssiAverage ? 1 : 0);
        dest.writeInt(listEveryFrame ? 1 : 0);
        dest.writeInt(jobServiceSdkVersion);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dest.writeList(scanFilters);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<DiscoverySettings> CREATOR = new Parcelable.Creator<DiscoverySettings>() {
        @Override
        public DiscoverySettings createFromParcel(Parcel in) {
            return new DiscoverySettings(in);
        }

        @Override
        public DiscoverySettings[] newArray(int size) {
            return new DiscoverySettings[size];
        }
    };
}
