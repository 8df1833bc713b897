package com.welnovan.sdk.config;

import com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration;
import com.welnovan.sdk.cloud.WelnovanCloudUserRole;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.config.datatype.ConnectionParameter;
import com.welnovan.sdk.config.datatype.CurrentConnectionParameter;
import com.welnovan.sdk.config.datatype.EddystoneTxPowerLevels;
import com.welnovan.sdk.config.datatype.EddystoneUID;
import com.welnovan.sdk.config.datatype.EnergySaveSettings;
import com.welnovan.sdk.config.datatype.EventBeaconSettings;
import com.welnovan.sdk.config.datatype.IBeacon;
import com.welnovan.sdk.config.datatype.SmartBeaconSecureMode;
import com.welnovan.sdk.config.datatype.SmartBeaconSettings;
import com.welnovan.sdk.config.datatype.StateCounter;
import com.welnovan.sdk.discovery.IBeaconData;
import com.welnovan.sdk.logging.BlkiLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** SDK wrapper class for CloudConfiguration */
@SuppressWarnings("UnusedParameters")
public final class WelnovanData {

    /**
     * Cached last-modified timestamp (in milliseconds).
     */
    private long lastModified;

    /**
     * Flag indicating that local values have been modified since last update
     * from cloud.
     */
    private boolean modified;

    /**
     * The state of the data synced with the cloud.
     */
    private WelnovanDataSyncStatus syncState = WelnovanDataSyncStatus.NONE;

    /**
     * Flag indicating that minimal cloud status data has been loaded.
     */
    private boolean statusLoaded;

    /**
     * Tags used to filter the data items sent to the cloud.
     */
    private Set<String> tags = new HashSet<>();

    /**
     * The set of currently available (according to allowed editable
     * DataPreferences) editable config data items.
     */
    private Map<String, WelnovanDataItem<?>> configDataSet = new HashMap<>();

    /**
     * The set of currently available metadata items.
     */
    private Map<String, WelnovanDataItem<?>> metaDataSet = new HashMap<>();

    /**
     * Information about current available editable config data item flags.
     */
    private transient Map<String, WelnovanDataItemIds.DataItemPreference> allowedDataItems =
            WelnovanDataItemIds.getDataItemPreferences(null);

    /**
     * Information about current available metadata item flags.
     */
    private transient Map<String, WelnovanDataItemIds.DataItemPreference> allowedMetaItems =
            WelnovanDataItemIds.getMetaItemPreferences();

    /**
     * Configuration Id.
     */
    private String id;

    /**
     * Configuration Description.
     */
    private String description;

    /**
     * Order code.
     */
    private String orderCode;

    /**
     * Flag indicating if firmware is up to date.
     */
    private boolean deviceUpToDate;

    /**
     * Latest firmware available.
     */
    private FirmwareIdentifier availableFirmware;

    /**
     * Constructor.
     */
    private WelnovanData() {

    }

    /**
     * Constructor.
     * @param id Configuration ID.
     */
    WelnovanData(String id) {
        this.id = id;
    }

    /**
     * Only the allowed set is replaced. Items already in configDataSet stay in place, but
     * getDataItem() and getCloudConfiguration() now use the new set.
     */
    void updateAllowedDataItems(String firmwareIdentifier) {
        allowedDataItems = WelnovanDataItemIds.getDataItemPreferences(firmwareIdentifier);
    }

    /**
     * Updates data items from CloudConfiguration.
     *
     * @param config Cloud configuration.
     */
    void setCloudConfiguration(WelnovanConfiguration config, boolean onlyMinimalData) {

        this.id = config.getId();
        this.description = config.getDescription();
        this.orderCode = config.getOrderCode();

        // When the cloud sends no timestamp, the previous cached value is kept.
        if (config.getConfigDataModified() != null) {
            this.lastModified = config.getConfigDataModified();
        }

        // Minimal data gives STATUS only while full data has never been loaded. Once the state is
        // DATA, a later minimal load keeps it at DATA, and a full load always sets DATA.
        this.syncState = onlyMinimalData &&
                !this.syncState.equals(WelnovanDataSyncStatus.DATA) ?
                WelnovanDataSyncStatus.STATUS : WelnovanDataSyncStatus.DATA;
        // statusLoaded is sticky: once true it stays true, because both operands are plain
        // booleans OR-ed together. clearCloudValues() relies on it to fall back to STATUS rather
        // than NONE.
        this.statusLoaded = onlyMinimalData | this.statusLoaded;

        this.deviceUpToDate = config.getDeviceUpToDate();
        this.availableFirmware = FirmwareIdentifier.from(config.getAvailableFirmware());


        // reset allowed meta item preferences (currently static set)
        this.allowedMetaItems = WelnovanDataItemIds.getMetaItemPreferences();
        // Meta items must be applied before config items. The allowed config items depend on the
        // firmware meta item's cloud value, and getWelnovanFirmware() reads that value just below.
        if (config.getMetaData() != null && !config.getMetaData().entrySet().isEmpty()) {
            for (Map.Entry<String, String> entry : config.getMetaData().entrySet()) {
                setCloudValueToDataSet(this.metaDataSet, this.allowedMetaItems, entry.getKey(), entry.getValue());
            }
        }

        // update allowed data item preferences (firmware dependent set)
        updateAllowedDataItems(getWelnovanFirmware().getCloudValue());
        if (config.getConfigData() != null && !config.getConfigData().entrySet().isEmpty()) {
            for (Map.Entry<String, String> entry : config.getConfigData().entrySet()) {
                setCloudValueToDataSet(this.configDataSet, this.allowedDataItems, entry.getKey(), entry.getValue());
            }
        }

        // reset local modified flag
        this.modified = false;
    }

    /**
     * Get CloudConfiguration interface for cloud communication.
     *
     * @return WelnovanConfiguration object instance.
     */
    WelnovanConfiguration getCloudConfiguration() {
        WelnovanConfiguration config = new WelnovanConfiguration();
        config.setId(this.id);
        config.setDescription(this.description);
        // getLastModified() also updates the cached timestamp as it computes the value sent.
        config.setConfigDataModified(getLastModified());
        config.setDeviceUpToDate(this.deviceUpToDate);

        // When no config items exist, config data is never set on the outgoing configuration,
        // which is different from sending an empty map.
        if (!this.configDataSet.isEmpty()) {
            Map<String, String> configData = new HashMap<>();
            // This loops over the allowed preferences rather than the stored items. Items that the
            // current firmware no longer allows are left out even if they are still in
            // configDataSet. Preferences with a tag are sent only when that tag was added via
            // addTag(); untagged ones are always sent.
            for (Map.Entry<String, WelnovanDataItemIds.DataItemPreference> entry : allowedDataItems.entrySet()) {
                WelnovanDataItemIds.DataItemPreference pref = entry.getValue();
                String tag = pref.getTag();
                if (tag != null && !tags.contains(tag)) {
                    continue;
                }
                String key = entry.getKey();
                // A null is returned when the item is absent, the preference is not cloud
                // supported or the conversion throws. Such keys are omitted from the map.
                String cloudValue = getCloudValueFromDataSet(this.configDataSet, pref);
                if (cloudValue != null) {
                    configData.put(key, cloudValue);
                }
            }
            config.setConfigData(configData);
        }

        if (!this.metaDataSet.isEmpty()) {
            Map<String, String> metaData = new HashMap<>();
            // Only meta items listed in METAITEMS_SYNCABLE are sent. The other allowed meta items
            // stay local.
            List<String> syncIds = Arrays.asList(WelnovanDataItemIds.METAITEMS_SYNCABLE);
            for (Map.Entry<String, WelnovanDataItemIds.DataItemPreference> entry : allowedMetaItems.entrySet()) {
                WelnovanDataItemIds.DataItemPreference pref = entry.getValue();
                String tag = pref.getTag();
                if (tag != null && !tags.contains(tag)) {
                    continue;
                }
                String key = entry.getKey();
                if (syncIds.contains(key)) {
                    String cloudValue = getCloudValueFromDataSet(this.metaDataSet, pref);
                    if (cloudValue != null) {
                        metaData.put(key, cloudValue);
                    }
                }
            }
            config.setMetaData(metaData);
        }
        return config;
    }

    private String getCloudValueFromDataSet(Map<String, WelnovanDataItem<?>> dataSet,
                                            WelnovanDataItemIds.DataItemPreference pref) {
        // Data sets are keyed by the preference id, not by the cloud key. Several cloud keys that
        // carry a field can therefore read from and write to the same item.
        WelnovanDataItem<?> item = dataSet.get(pref.getId());
        if (item != null && pref.isCloudSupported()) {
            try {
                if (pref.getField() != null) {
                    return item.getModifiedValueAsString(pref.getField());
                }
                return item.getModifiedValueAsString();
            } catch (Exception e) {
                BlkiLog.error(e.toString());
            }
        }
        return null;
    }

    private void setCloudValueToDataSet(Map<String, WelnovanDataItem<?>> dataSet,
                                        Map<String, WelnovanDataItemIds.DataItemPreference> preferences,
                                        String cloudConfigDataId, String cloudValue) {
        // Null values and keys that are not allowed are logged and skipped. They never create an
        // item.
        if (cloudValue == null) {
            BlkiLog.error("setCloudValueToDataSet: (cloudValue=null)");
            return;
        }
        WelnovanDataItemIds.DataItemPreference pref = preferences.get(cloudConfigDataId);
        if (pref == null) {
            BlkiLog.error("setCloudValueToDataSet: (dataPref=null)");
            return;
        }
        // The item is created before conversion. If the conversion throws, the new item remains in
        // the set without a cloud value until clearEmptyDataItems() runs.
        WelnovanDataItem<?> item = dataSet.get(pref.getId());
        if (item == null) {
            item = createDataItem(pref, dataSet);
        }
        try {
            String field = pref.getField();
            if (field != null) {
                item.setCloudValueFromString(cloudValue, field, pref.getFieldType());
            } else {
                item.setCloudValueFromString(cloudValue);
            }
        } catch (Exception e) {
            BlkiLog.error(e.toString());
        }
    }

    private <T> WelnovanDataItem<T> createDataItem(WelnovanDataItemIds.DataItemPreference pref,
                                                 Map<String, WelnovanDataItem<?>> dataSet) {
        // A null preference, meaning the id is not allowed, yields null. Callers of getDataItem()
        // and getMetaItem() then receive null instead of a new item.
        if (pref == null) {
            return null;
        }
        @SuppressWarnings({"unchecked", "rawtypes"})
        WelnovanDataItem<T> item = new WelnovanDataItem(pref.getId(),
                pref.getType(), pref.isCloudSupported(), pref.isEncrypted());
        dataSet.put(item.getId(), item);
        return item;
    }

    /**
     * Get data item by id.
     * @param id Data item id.
     * @return Data item instance or null if an item with id does not exist.
     */
    <T> WelnovanDataItem<T> getDataItem(String id) {
        // Items are created lazily on first access and added to the set. Merely calling a getter
        // therefore makes hasDataItems() true and adds an entry to the dirty/last-modified checks.
        @SuppressWarnings("unchecked")
        WelnovanDataItem<T> item = (WelnovanDataItem<T>) this.configDataSet.get(id);
        if (item == null) {
            item = createDataItem(allowedDataItems.get(id), this.configDataSet);
        }
        return item;
    }

    /**
     * Get meta data item by id.
     * @param id Data item id.
     * @return Data item instance or null if an item with id does not exist.
     */
    @SuppressWarnings("unchecked")
    <T> WelnovanDataItem<T> getMetaItem(String id) {
        WelnovanDataItem<T> item = (WelnovanDataItem<T>) this.metaDataSet.get(id);
        if (item == null) {
            item = createDataItem(allowedMetaItems.get(id), this.metaDataSet);
        }
        return item;
    }

    /**
     * Set if device firmware is up to date.
     * @param upToDate Flag indicating if device firmware is up to date.
     */
    void setDeviceUpToDate(boolean upToDate) {
        // The flag is set only on an actual change. Setting the same value again does not mark
        // this object modified.
        if (this.deviceUpToDate != upToDate) {
            this.modified = true;
        }
        this.deviceUpToDate = upToDate;
    }

    /**
     * Add tag to list of tag.
     * @param tag Tag to be added.
     */
    void addTag(String tag) {
        this.tags.add(tag);
    }

    /**
     * Indicate if this object contains any data items.
     * @return True if this object contains data items.
     */
    boolean hasDataItems() {
        // Only config items count here; meta items are ignored.
        return !this.configDataSet.isEmpty();
    }

    /**
     * Clear all cloud values for all data items.
     */
    void clearCloudValues() {
        // Every item's modified flag is reset as well. Afterwards, items holding neither a device
        // nor a cloud value are removed.
        for (WelnovanDataItem<?> item : this.configDataSet.values()) {
            item.clearCloudValue();
            item.resetModified();
        }
        for (WelnovanDataItem<?> item : this.metaDataSet.values()) {
            item.clearCloudValue();
            item.resetModified();
        }
        // Falls back to STATUS if minimal status data was ever loaded, otherwise to NONE.
        this.syncState = this.statusLoaded ?
                WelnovanDataSyncStatus.STATUS : WelnovanDataSyncStatus.NONE;
        clearEmptyDataItems();
    }

    /**
     * Clear all device values for all data items.
     * @param keepModified Indicating if items flagged as modified should be kept.
     */
    void clearDeviceValues(boolean keepModified) {
        for (WelnovanDataItem<?> item : this.configDataSet.values()) {
            // With keepModified set, items that have pending local changes keep their device value
            // and their modified flag.
            if (keepModified && item.isModified()) {
                continue;
            }
            item.setDeviceValue(null, false);
            item.resetModified();
        }
        for (WelnovanDataItem<?> item : this.metaDataSet.values()) {
            if (keepModified && item.isModified()) {
                continue;
            }
            item.setDeviceValue(null, false);
            item.resetModified();
        }
        this.clearEmptyDataItems();
    }

    private void clearEmptyDataItems() {
        // The keys are iterated over a copy so that entries can be removed without a
        // ConcurrentModificationException.
        for (String itemId : new ArrayList<>(this.configDataSet.keySet())) {
            WelnovanDataItem<?> item = this.configDataSet.get(itemId);
            if (item != null && item.getDeviceValue() == null && item.getCloudValue() == null) {
                this.configDataSet.remove(itemId);
            }
        }
        for (String itemId : new ArrayList<>(this.metaDataSet.keySet())) {
            WelnovanDataItem<?> item = this.metaDataSet.get(itemId);
            if (item != null && item.getDeviceValue() == null && item.getCloudValue() == null) {
                this.metaDataSet.remove(itemId);
            }
        }
    }

    /**
     * Correct value types for all data items.
     */
    void correctValueTypes() {
        for (WelnovanDataItem<?> item : this.configDataSet.values()) {
            item.correctValueTypes();
        }
        for (WelnovanDataItem<?> item : this.metaDataSet.values()) {
            item.correctValueTypes();
        }
    }

    /**
     * Sync modified values for all data items.
     */
    void syncModifiedValues() {
        for (WelnovanDataItem<?> item : this.configDataSet.values()) {
            item.syncModifiedValue();
        }
        for (WelnovanDataItem<?> item : this.metaDataSet.values()) {
            item.syncModifiedValue();
        }
        // The object-level flag is cleared only after every item has been synced.
        this.modified = false;
    }

    boolean checkSecureBeaconValues(IBeaconData beaconData) throws Exception {
        String secureBeaconResult = getBeaconSecureBeaconResult().getCloudValue();
        String eventBeaconResult = getBeaconSecureEventBeaconResult().getCloudValue();
        if (secureBeaconResult != null || eventBeaconResult != null) {
            // The match key has the form "<UUID without dashes, upper case>-<major>-<minor>" in
            // decimal. For example, UUID 12345678-9ABC-DEF0-1234-56789ABCDEF0 with major 100 and
            // minor 7 gives "123456789ABCDEF0123456789ABCDEF0-100-7". The comparison ignores case.
            String uuid = beaconData.getUuid().toString().replace("-", "").toUpperCase();

            String major = String.valueOf(beaconData.getMajor());
            String minor = String.valueOf(beaconData.getMinor());
            String data = uuid + "-" + major + "-" + minor;
            // The secure beacon result is checked before the event beacon result. On a match,
            // major and minor are replaced via reflection with the cloud values of the matching
            // configuration.
            if (data.equalsIgnoreCase(secureBeaconResult)) {
                // The cloud iBeacon value must be present here. A missing value fails inside the
                // call and is not treated as a mismatch.
                Util.invokeMethod(beaconData, "setMajor", getBeaconIBeacon().getCloudValue().getMajor(), int.class);
                Util.invokeMethod(beaconData, "setMinor", getBeaconIBeacon().getCloudValue().getMinor(), int.class);
                return true;
            } else if (data.equalsIgnoreCase(eventBeaconResult)) {
                Util.invokeMethod(beaconData, "setMajor", getBeaconEventBeacon().getCloudValue().getIBeaconMajor(), int.class);
                Util.invokeMethod(beaconData, "setMinor", getBeaconEventBeacon().getCloudValue().getIBeaconMinor(), int.class);
                return true;
            } else {
                // An exception is thrown whenever neither result matches, including when only one
                // result is set and it does not match. Callers get true or an exception, never
                // false.
                throw new Exception("checkSecureBeaconValues: secureBeaconResult not found");
            }
        } else {
            throw new Exception("checkSecureBeaconValues: secureBeaconResult is null");
        }
    }

    /**
     * Get flag indicating whether device running latest firmware.
     * @return True if device is up to date.
     */
    public boolean isDeviceUpToDate() {
        return this.deviceUpToDate;
    }

    /**
     * Get firmware and device combination available.
     * @return Firmware and device combination instance or NULL if no
     * combination is available.
     */
    public FirmwareIdentifier getAvailableFirmware() {
        return this.availableFirmware;
    }

    /**
     * Get firmware version status.
     * @return Firmware version status instance.
     */
    public FirmwareVersionStatus getFirmwareVersionStatus() {
        WelnovanDataItem<String> firmwareItem = getWelnovanFirmware();
        // The device value takes precedence over the cloud value. The cloud value is used only
        // when no device value has been read.
        String firmwareVersion = (firmwareItem.getDeviceValue() != null) ?
                firmwareItem.getDeviceValue() : firmwareItem.getCloudValue();
        if (this.availableFirmware != null && firmwareVersion != null) {
            // Exact string equality is required. Any other firmware id, whether older or not, is
            // reported as UPDATE_AVAILABLE.
            if (firmwareVersion.equals(this.availableFirmware.getFirmwareId())) {
                return FirmwareVersionStatus.IS_LATEST;
            }
            else {
                return FirmwareVersionStatus.UPDATE_AVAILABLE;
            }
        }
        else {
            return FirmwareVersionStatus.UNKNOWN;
        }
    }

    /**
     * Get sync state.
     * @return State indicating if cloud data is synced.
     */
    public WelnovanDataSyncStatus getSyncState() {
        return this.syncState;
    }

    /**
     * Get flag indicating if cloud data is missing.
     * @return True if cloud data is missing.
     */
    public boolean isCloudDataMissing() {
        // Cloud data can be reported missing only after full data has been loaded.
        if (!this.syncState.equals(WelnovanDataSyncStatus.DATA)) {
            return false;
        }
        else if (!this.configDataSet.isEmpty()) {
            for (WelnovanDataItem<?> item : this.configDataSet.values()) {
                if (item.getCloudValue() != null) {
                    return false;
                }
            }
        }
        // True when no config item carries a cloud value, including when the set is empty.
        return true;
    }

    /**
     * Is modified?
     * @return Flag indicating local values have been modified since last update
     *         from cloud.
     */
    public boolean isModified() {
        // Returns true if any config or meta item is modified. Otherwise it falls back to the
        // object-level flag, which is set by setDeviceUpToDate() and cleared by cloud updates,
        // syncs and resets.
        for (WelnovanDataItem<?> item : this.configDataSet.values()) {
            if (item.isModified()) {
                return true;
            }
        }
        for (WelnovanDataItem<?> item : this.metaDataSet.values()) {
            if (item.isModified()) {
                return true;
            }
        }
        return this.modified;
    }

    /**
     * Reset flag indicating local values have been modified.
     */
    public void resetModified() {
        // This discards the device values of all items, not only their flags. Items left with no
        // cloud value are removed.
        this.clearDeviceValues(false);
        this.modified = false;
    }

    /**
     * Get last-modified timestamp (in milliseconds) of latest updated data
     * item comparing cached last-modified timestamp ({@link #lastModified} and
     * last-modified timestamp(s) of item(s).
     *
     * @return Last-modified timestamp (in milliseconds); if nothing has been
     * modified yet, the cached last-modified timestamp ({@link #lastModified}
     * is returned.
     */
    public long getLastModified() {
        // This has a side effect: the cached timestamp is raised to the newest item timestamp and
        // never lowered. With a cache of 1000 and items at 900 and 1500, the cache becomes 1500.
        for (WelnovanDataItem<?> item : configDataSet.values()) {
            this.lastModified = Math.max(this.lastModified, item.getLastModified());
        }
        for (WelnovanDataItem<?> item : metaDataSet.values()) {
            this.lastModified = Math.max(this.lastModified, item.getLastModified());
        }
        return this.lastModified;
    }

    /**
     * Get id.
     * @return ID or null.
     */
    public String getId() {
        return this.id;
    }

    /**
     * Get description.
     * @return Description or null.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Get order code.
     * @return order code or null.
     */
    public String getOrderCode() {
        return this.orderCode;
    }

    /**
     * Get the RSSI data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Short> getWelnovanRssi() {
        // This and the following getters return null when the id is not allowed for the current
        // firmware.
        return getDataItem("rssi");
    }

    /**
     * Get the secure connect data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Boolean> getWelnovanSecureConnect() {
        return getDataItem("secure_connect");
    }

    /**
     * Get the delayed disconnect data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getWelnovanDelayedDisconnect() {
        return getDataItem("delayed_disconnect");
    }

    /**
     * Get the current connection parameter data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<CurrentConnectionParameter> getWelnovanCurrentConnectionParameter() {
        return getDataItem("current_connection_parameter");
    }

    /**
     * Get the delay of a new connection parameter data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getWelnovanConnectionParameterDelay() {
        return getDataItem("connection_parameter_delay");
    }

    /**
     * Get the delayed connection parameter data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<ConnectionParameter> getWelnovanDelayedConnectionParameter() {
        return getDataItem("delayed_connection_parameter");
    }

    /**
     * Get the default advertising channel data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getWelnovanAdvertisingChannels() {
        return getDataItem("adv_channel");
    }

    /**
     * Get the default advertising interval data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getWelnovanInitialAdvertisingInterval() {
        return getDataItem("adv_int");
    }

    /**
     * Get the delayed advertising interval data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getWelnovanDelayedAdvertisingInterval() {
        return getDataItem("delayed_advertising_interval");
    }

    /**
     * Get the delay for a new advertising interval data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getWelnovanAdvertisingUpdateDelay() {
        return getDataItem("advertising_update_delay");
    }

    /**
     * Get the limited advertising data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getWelnovanLimitedAdvertising() {
        return getDataItem("limited_advertising");
    }

    /**
     * Get the current tx power data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Short> getWelnovanTxPower() {
        return getDataItem("tx_power");
    }

    /**
     * Get the RTC data item.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Calendar> getWelnovanRTC() {
        return getDataItem("rtc");
    }

    /**
     * Get the state counter data item.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<StateCounter> getWelnovanStateCounter() {
        return getDataItem("state_counter");
    }

    /**
     * Get the battery type data item.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getWelnovanBatteryType() {
        return getDataItem("battery_type");
    }

    /**
     * Get the battery level data item.
     *
     * @return WelnovanDataItem instance.
     */
    WelnovanDataItem<Integer> getWelnovanBatteryLevel() {
        return getDataItem("battery_level");
    }

    /**
     * Get the energy save data item.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<EnergySaveSettings> getWelnovanEnergySave() {
        return getDataItem("energy_save");
    }

    /**
     * Get the temperature data item.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Float> getWelnovanTemperature() {
        return getDataItem("temperature");
    }

    /**
     * Get the number of eddystone UID and URL frames data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getBeaconSmartBeaconFrames() {
        return getDataItem("eddystone_frames");
    }

    /**
     * Get the smart beacon settings data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<SmartBeaconSettings> getBeaconSmartBeaconSettings() {
        return getDataItem("smartbeacon_settings");
    }

    /**
     * Get the smart beacon secure mode data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<SmartBeaconSecureMode> getBeaconSecureMode() {
        return getDataItem("secure_beacon_datatype");
    }

    /**
     * Get the eddystone TX power levels data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<EddystoneTxPowerLevels> getBeaconEddystoneTxPowerLevels() {
        return getDataItem("eddystone_tx_power_levels");
    }

    /**
     * Get the eddystone TX power mode data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getBeaconEddystoneTxPowerMode() {
        return getDataItem("eddystone_tx_power");
    }

    /**
     * Get the eddystone UID data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<EddystoneUID> getBeaconEddystoneUID() {
        return getDataItem("eddystone_uid");
    }

    /**
     * Get the eddystone URL data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<String> getBeaconEddystoneUrl() {
        return getDataItem("eddystone_url");
    }

    /**
     * Get the eddystone UID lock state data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Boolean> getBeaconEddystoneLockState() {
        return getDataItem("eddystone_lock");
    }

    /**
     * Get the iBeacon data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<IBeacon> getBeaconIBeacon() {
        return getDataItem("ibeacon");
    }

    /**
     * Get the beacon event data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<EventBeaconSettings> getBeaconEventBeacon() {
        return getDataItem("eventbeacon");
    }

    /**
     * Get the key mode data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getKeyMode() {
        return getDataItem("key_mode");
    }

    /**
     * Get the key button data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<Integer> getKeyButton() {
        return getDataItem("key_button");
    }

    /**
     * Get the firmware data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    public WelnovanDataItem<String> getWelnovanFirmware() {
        // Each call registers a listener on the firmware item. When that item is modified, the
        // allowed config items are recomputed from the device firmware value rather than the cloud
        // value.
        final WelnovanDataItem<String> dataItem = getMetaItem("firmware");
        dataItem.setModifiedListener(new WelnovanDataItem.OnModifiedListener() {
            @Override
            public void onModified() {
                updateAllowedDataItems(dataItem.getDeviceValue());
            }
        });
        return dataItem;
    }

    /**
     * Get the hardware data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    WelnovanDataItem<String> getWelnovanHardware() {
        return getMetaItem("hardware");
    }

    /**
     * Get the secure key data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    WelnovanDataItem<String> getWelnovanSecureKey() {
        return getMetaItem("secure_key");
    }

    /**
     * Get the secure beacon result data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    private WelnovanDataItem<String> getBeaconSecureBeaconResult() {
        return getMetaItem("secure_beacon_result");
    }

    /**
     * Get the secure event beacon result data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    private WelnovanDataItem<String> getBeaconSecureEventBeaconResult() {
        return getMetaItem("secure_eventbeacon_result");
    }

    /**
     * Get the secure beacon editable data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    private WelnovanDataItem<Boolean> getBeaconSecureBeaconEditable() {
        return getMetaItem("securebeacon_editable");
    }

    /**
     * Get the event beacon editable data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    private WelnovanDataItem<Boolean> getBeaconEventBeaconEditable() {
        return getMetaItem("eventbeacon_editable");
    }

    /**
     * Get the energy save editable data item instance.
     *
     * @return WelnovanDataItem instance.
     */
    private WelnovanDataItem<Boolean> getBeaconEnergySaveEditable() {
        return getMetaItem("energy_save_editable");
    }

    /**
     * Check if data item is locked by cloud user role and given permission.
     *
     * @param dataItemId Data item id.
     *
     * @return True if the data item is locked.
     */
    boolean isLocked(String dataItemId) {

        // check user role
        if (WelnovanCloudUserRole.ADMIN.equals(
                WelnovanController.getInstance().getCloud().getUserRole())) {
            // an administrator has access to all items
            return false;
        }

        // check if data item is editable
        boolean editable = true;
        // Only energy save, secure beacon mode and event beacon settings can be locked. Every
        // other id is never locked for non-admin users. Administrators have already returned false
        // above.
        WelnovanDataItem<Boolean> dataItem = null;
        switch (dataItemId) {
            case "energy_save":
                // Energy-save mode - editable
                dataItem = getBeaconEnergySaveEditable();
                break;
            case "secure_beacon_datatype":
                // Secure beacon mode - editable
                dataItem = getBeaconSecureBeaconEditable();
                break;
            case "eventbeacon":
                // Event beacon settings - editable
                dataItem = getBeaconEventBeaconEditable();
                break;
        }
        // A null item here means the editable meta item is not allowed, and the data item is
        // treated as unlocked.
        if (dataItem == null) {
            return false;
        }

        Boolean editableValue = dataItem.getCloudValue();
        BlkiLog.debug("isLocked: dataItem=%s; editable=%b",
                dataItemId, editableValue);
        // A missing cloud value counts as not editable, so the item is locked until the cloud
        // explicitly allows editing.
        if (editableValue == null || !editableValue) {
            editable = false;
        }
        return !editable;
    }
}
