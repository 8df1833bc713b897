/*
 * Holds one cloud configuration record as mutable string maps for local editing and converts it
 * back to the model. The constructor copies the model's fields and turns its config and meta
 * entries into strings. Setters update the maps, stamp configModified and raise the modified flag,
 * and toWelnovanConfiguration rebuilds a model from the current state. checkSecureBeaconValues
 * uses stored meta results to find a secured beacon's real major and minor and writes them into
 * the beacon data.
 */
package com.welnovan.sdk.cloud;

import com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration;
import com.appspot.welnovan_info_app_dev.config.model.JsonMap;
import com.welnovan.sdk.info.IBeaconData;

import java.util.HashMap;
import java.util.Map;

final class WelnovanData {
    /**
     * Of the meta keys, toWelnovanConfiguration keeps only these first three; the two result keys
     * are read locally by checkSecureBeaconValues and never written back.
     */
    private static final String METADATA_SECURE_KEY = "secure_key";
    private static final String METADATA_FIRMWARE = "firmware";
    private static final String METADATA_HARDWARE = "hardware";
    private static final String METADATA_SECURE_BEACON_RESULT = "secure_beacon_result";
    private static final String METADATA_SECURE_EVENTBEACON_RESULT = "secure_eventbeacon_result";
    /**
     * Config keys holding the real major and minor for the beacon and for the event beacon.
     */
    private static final String CONFIGDATA_IBEACON_MAJOR = "ibeacon_major";
    private static final String CONFIGDATA_IBEACON_MINOR = "ibeacon_minor";
    private static final String CONFIGDATA_EVENTBEACON_IBEACON_MAJOR = "eventbeacon_ibeacon_major";
    private static final String CONFIGDATA_EVENTBEACON_IBEACON_MINOR = "eventbeacon_ibeacon_minor";
    /**
     * Both maps stay null until a source entry or a setter value arrives; hasConfigData and
     * hasMetaData treat null and empty alike.
     */
    private Map<String, String> configDataSet;
    private Map<String, String> metaDataSet;
    private String description;
    private String id;
    private boolean configDataAvailable;
    /**
     * Milliseconds since the epoch; stays 0 when the model gives none, and is reset to the current
     * time by both setConfigValue and setMetaValue.
     */
    private long configModified;
    private boolean statusOnly;
    /**
     * Raised by value-changing setters and setDeviceUpToDate, and cleared only by the constructor
     * and setModified.
     */
    private boolean modified;
    private boolean deviceUpToDate;

    WelnovanData(WelnovanConfiguration config, boolean statusOnly) {
        this.id = config.getId();
        this.description = config.getDescription();
        if (config.getConfigDataModified() != null) {
            this.configModified = config.getConfigDataModified();
        }
        this.configDataAvailable = config.getConfigDataAvailable();
        this.deviceUpToDate = config.getDeviceUpToDate();
        this.statusOnly = statusOnly;

        if (config.getConfigData() != null && !config.getConfigData().entrySet().isEmpty()) {
            this.configDataSet = new HashMap<>();
            for (Map.Entry<String, Object> entry : config.getConfigData().entrySet()) {
                // Null values are dropped and the rest are stored via toString, so a number
                // becomes a string such as "100".
                if (entry.getValue() == null)
                    continue;
                this.configDataSet.put(entry.getKey(), entry.getValue().toString());
            }
        }

        if (config.getMetaData() != null && !config.getMetaData().entrySet().isEmpty()) {
            this.metaDataSet = new HashMap<>();
            for (Map.Entry<String, Object> entry : config.getMetaData().entrySet()) {
                if (entry.getValue() == null)
                    continue;
                this.metaDataSet.put(entry.getKey(), entry.getValue().toString());
            }
        }
        this.modified = false;
    }

    public WelnovanConfiguration toWelnovanConfiguration() {
        WelnovanConfiguration welnovanConfiguration = new WelnovanConfiguration();
        welnovanConfiguration.setId(id);
        welnovanConfiguration.setDescription(description);
        // statusOnly and configDataAvailable are not copied into the model.
        welnovanConfiguration.setConfigDataModified(configModified);
        welnovanConfiguration.setDeviceUpToDate(deviceUpToDate);

        if (hasConfigData()) {
            JsonMap configDataMap = new JsonMap();
            for (Map.Entry<String, String> entry : configDataSet.entrySet()) {
                if (entry.getValue() == null)
                    continue;
                configDataMap.put(entry.getKey(), entry.getValue());
            }
            welnovanConfiguration.setConfigData(configDataMap);
        }

        if (hasMetaData()) {
            JsonMap metaDataMap = new JsonMap();
            for (Map.Entry<String, String> entry : metaDataSet.entrySet()) {
                // Only secure_key, firmware and hardware with non-null values are copied; an empty
                // metaDataMap is still set when none of them is present.
                if ((entry.getKey().equals(METADATA_SECURE_KEY)
                        || entry.getKey().equals(METADATA_FIRMWARE)
                        || entry.getKey().equals(METADATA_HARDWARE))
                        && entry.getValue() != null)
                    metaDataMap.put(entry.getKey(), entry.getValue());
            }
            welnovanConfiguration.setMetaData(metaDataMap);
        }

        return welnovanConfiguration;
    }

    public boolean isDeviceUpToDate() {
        return this.deviceUpToDate;
    }

    public void setDeviceUpToDate(boolean deviceUpToDate) {
        // modified is raised only when the value actually changes.
        if (this.deviceUpToDate != deviceUpToDate)
            this.modified = true;
        this.deviceUpToDate = deviceUpToDate;
    }

    public boolean isStatusOnly() {
        return this.statusOnly;
    }

    public boolean isConfigDataAvailable() {
        return this.configDataAvailable;
    }

    public boolean isModified() {
        return this.modified;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public boolean hasConfigData() {
        return this.configDataSet != null && !this.configDataSet.isEmpty();
    }

    public String getConfigValue(String key) {
        if (!hasConfigData())
            return null;
        return this.configDataSet.get(key);
    }

    public void setConfigValue(String key, String value) {
        // A null value, or one that Util.isEqualString reports equal to the stored value, leaves
        // everything unchanged, so repeated writes do not mark the record modified.
        if (Util.isEqualString(getConfigValue(key), value) || value == null)
            return;
        if (!hasConfigData())
            this.configDataSet = new HashMap<>();
        this.configDataSet.put(key, value);
        this.configModified = System.currentTimeMillis();
        this.modified = true;
    }

    public boolean hasMetaData() {
        return this.metaDataSet != null && !this.metaDataSet.isEmpty();
    }

    public String getMetaValue(String key) {
        if (!hasMetaData())
            return null;
        return this.metaDataSet.get(key);
    }

    public void setMetaValue(String key, String value) {
        if (Util.isEqualString(getMetaValue(key), value) || value == null)
            return;
        if (!hasMetaData())
            this.metaDataSet = new HashMap<>();
        this.metaDataSet.put(key, value);
        this.configModified = System.currentTimeMillis();
        this.modified = true;
    }

    /**
     * Throws when neither secure result is stored, when the beacon's key matches neither, or when
     * the chosen config value is missing or not an integer; otherwise returns true.
     */
    public boolean checkSecureBeaconValues(IBeaconData iBeaconData) throws Exception {
        String majorConfigValue;
        String minorConfigValue;

        String secureBeaconResult = getMetaValue(METADATA_SECURE_BEACON_RESULT);
        String secureEventBeaconResult = getMetaValue(METADATA_SECURE_EVENTBEACON_RESULT);
        if (secureBeaconResult == null && secureEventBeaconResult == null)
            throw new Exception("checkSecureBeaconValues: secureBeaconResult is null");

        // Key form is the UUID without hyphens and upper-cased, then major and minor: UUID
        // 00112233-4455-6677-8899-aabbccddeeff with major 100 and minor 7 gives
        // 00112233445566778899AABBCCDDEEFF-100-7.
        String welnovanUUID = iBeaconData.getUuid().toString().replace("-", "").toUpperCase()
                + "-" + iBeaconData.getMajor()
                + "-" + iBeaconData.getMinor();

        // The beacon result is checked before the event-beacon result, and the comparison ignores
        // case.
        if (welnovanUUID.equalsIgnoreCase(secureBeaconResult)) {
            majorConfigValue = CONFIGDATA_IBEACON_MAJOR;
            minorConfigValue = CONFIGDATA_IBEACON_MINOR;
        } else if (welnovanUUID.equalsIgnoreCase(secureEventBeaconResult)) {
            majorConfigValue = CONFIGDATA_EVENTBEACON_IBEACON_MAJOR;
            minorConfigValue = CONFIGDATA_EVENTBEACON_IBEACON_MINOR;
        } else
            throw new Exception("checkSecureBeaconValues: secureBeaconResult not found");

        // Integer.valueOf throws NumberFormatException on a null or non-numeric config value, and
        // the exception propagates to the caller.
        Util.invokeMethod(iBeaconData, "setMajor", Integer.valueOf(getConfigValue(majorConfigValue)), int.class);
        Util.invokeMethod(iBeaconData, "setMinor", Integer.valueOf(getConfigValue(minorConfigValue)), int.class);
        return true;
    }
}
