/*
 * Builds, once at class load, a fixed table from cloud key to DataItemPreference for data items
 * and a second table for meta items, and answers lookups from them. The static block fills both
 * tables through item(), field() and meta(), which differ only in the flags and field data they
 * pass to the private constructor. Data item lookups filter by firmware through
 * DataItemPreference.isAvailable, so a key with a minimum firmware vanishes from both
 * getDataItemPreference and getDataItemPreferences on older devices. Meta item lookups take no
 * firmware.
 */
package com.welnovan.sdk.config;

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

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Registry of the data items of a WelnovanData, keyed by cloud key. A plain item is stored under
 * its own id. A datatype item is held whole under its id, and the cloud sees it as one string
 * value per field, under the key "&lt;id&gt;_&lt;field in snake case&gt;" (e.g. "ibeacon_major"),
 * whose preference names the item id, the field and the field's wrapper type. Cloud strings exist
 * for Integer, Short, Boolean, String and UUID only (WelnovanDataItem.valueOfString).
 * WelnovanAction reads this class while its constants are created, so it must not use WelnovanAction.
 */
final class WelnovanDataItemIds {

    /**
     * Meta items sent back to the cloud; the other meta items are only received.
     */
    static final String[] METAITEMS_SYNCABLE = {"secure_key", "firmware", "hardware"};

    /**
     * Tags added by SmartBeacon once frames were read: smart beacons report Eddystone frames,
     * sensor beacons info beacon frames. A tagged item is sent only when its tag was added.
     */
    private static final String TAG_EDDYSTONE_FRAMES = "eddystone_frames";
    /**
     * Only the cloud key "info_beacon_frames" carries this tag.
     */
    private static final String TAG_INFO_BEACON_FRAMES = "info_beacon_frames";

    /**
     * Must stay declared above the static block: static initializers run in text order, so
     * otherwise the block would put into a null map. LinkedHashMap keeps registration order while
     * iterating.
     */
    private static final Map<String, DataItemPreference> DATA_ITEMS = new LinkedHashMap<>();
    /**
     * Kept apart from DATA_ITEMS, so meta keys never resolve through getDataItemPreference.
     */
    private static final Map<String, DataItemPreference> META_ITEMS = new LinkedHashMap<>();

    static {
        // device values only
        item("rssi", Short.class, false);
        item("delayed_disconnect", Integer.class, false);
        // Device-only datatype items such as this one have no field() entries, so the cloud never
        // sees their parts.
        item("current_connection_parameter", CurrentConnectionParameter.class, false);
        item("connection_parameter_delay", Integer.class, false);
        item("delayed_connection_parameter", ConnectionParameter.class, false);
        item("delayed_advertising_interval", Integer.class, false);
        item("advertising_update_delay", Integer.class, false);
        item("limited_advertising", Integer.class, false);
        item("rtc", Calendar.class, false);
        item("state_counter", StateCounter.class, false);
        item("battery_type", Integer.class, false);
        item("battery_level", Integer.class, false);
        item("temperature", Float.class, false);
        item("eddystone_tx_power_levels", EddystoneTxPowerLevels.class, false);
        item("eddystone_lock", Boolean.class, false);
        item("key_mode", Integer.class, false);
        item("key_button", Integer.class, false);

        // cloud values
        item("secure_connect", Boolean.class, true);
        item("adv_channel", Integer.class, true);
        item("adv_int", Integer.class, true);
        item("tx_power", Short.class, true);
        item("eddystone_tx_power", Integer.class, true);
        item("eddystone_url", String.class, true);
        // Registered directly instead of through item() because it is the only plain item with a
        // tag and the only entry with a minimum firmware. For firmware "006.000" isAvailable fails
        // and lookups return null; for "006.001" or a null firmware the entry is returned.
        DATA_ITEMS.put("eddystone_frames", new DataItemPreference("eddystone_frames", Integer.class,
                null, null, TAG_EDDYSTONE_FRAMES, true, false, "006.001"));

        // The item and its fields share the id "energy_save": the item key holds the whole object
        // and each field key holds one value. For example, cloud key "energy_save_interval"
        // resolves to id "energy_save", field "interval", type Integer.
        item("energy_save", EnergySaveSettings.class, true);
        field("energy_save_state", "energy_save", EnergySaveSettings.class, "state", Boolean.class, null);
        field("energy_save_button_switch", "energy_save", EnergySaveSettings.class, "buttonSwitch", Boolean.class, null);
        field("energy_save_interval", "energy_save", EnergySaveSettings.class, "interval", Integer.class, null);
        field("energy_save_duration", "energy_save", EnergySaveSettings.class, "duration", Integer.class, null);

        item("smartbeacon_settings", SmartBeaconSettings.class, true);
        // The same field selectedFrames is exposed under two cloud keys that differ only in tag.
        // Which key is sent depends on whether SmartBeacon added the Eddystone or the info beacon
        // frames tag.
        field("smartbeacon_settings_selected_frames", "smartbeacon_settings", SmartBeaconSettings.class, "selectedFrames", Integer.class, TAG_EDDYSTONE_FRAMES);
        field("info_beacon_frames", "smartbeacon_settings", SmartBeaconSettings.class, "selectedFrames", Integer.class, TAG_INFO_BEACON_FRAMES);
        field("smartbeacon_settings_selected_advertising_type", "smartbeacon_settings", SmartBeaconSettings.class, "selectedAdvertisingType", Integer.class, null);
        field("smartbeacon_settings_day_time_start_hour", "smartbeacon_settings", SmartBeaconSettings.class, "dayTimeStartHour", Integer.class, null);
        field("smartbeacon_settings_day_time_start_minute", "smartbeacon_settings", SmartBeaconSettings.class, "dayTimeStartMinute", Integer.class, null);
        field("smartbeacon_settings_day_time_stop_hour", "smartbeacon_settings", SmartBeaconSettings.class, "dayTimeStopHour", Integer.class, null);
        field("smartbeacon_settings_day_time_stop_minute", "smartbeacon_settings", SmartBeaconSettings.class, "dayTimeStopMinute", Integer.class, null);

        item("secure_beacon_datatype", SmartBeaconSecureMode.class, true);
        // The cloud key "secure_beacon" does not start with the item id "secure_beacon_datatype",
        // so field keys cannot be split back into id and field by prefix; use getId() and
        // getField() instead.
        field("secure_beacon", "secure_beacon_datatype", SmartBeaconSecureMode.class, "enabled", Boolean.class, null);

        item("eddystone_uid", EddystoneUID.class, true);
        field("eddystone_uid_namespace", "eddystone_uid", EddystoneUID.class, "namespace", String.class, null);
        field("eddystone_uid_instance", "eddystone_uid", EddystoneUID.class, "instance", String.class, null);

        item("ibeacon", IBeacon.class, true);
        field("ibeacon_uuid", "ibeacon", IBeacon.class, "uuid", UUID.class, null);
        field("ibeacon_major", "ibeacon", IBeacon.class, "major", Integer.class, null);
        field("ibeacon_minor", "ibeacon", IBeacon.class, "minor", Integer.class, null);
        field("ibeacon_measured_power", "ibeacon", IBeacon.class, "measuredPower", Short.class, null);

        // Sixteen field keys follow, and all of them point at id "eventbeacon".
        item("eventbeacon", EventBeaconSettings.class, true);
        field("eventbeacon_selected_frames", "eventbeacon", EventBeaconSettings.class, "selectedFrames", Integer.class, null);
        field("eventbeacon_ibeacon_uuid", "eventbeacon", EventBeaconSettings.class, "iBeaconUuid", UUID.class, null);
        field("eventbeacon_ibeacon_major", "eventbeacon", EventBeaconSettings.class, "iBeaconMajor", Integer.class, null);
        field("eventbeacon_ibeacon_minor", "eventbeacon", EventBeaconSettings.class, "iBeaconMinor", Integer.class, null);
        field("eventbeacon_ibeacon_alternation_mode", "eventbeacon", EventBeaconSettings.class, "iBeaconAlternationMode", Integer.class, null);
        field("eventbeacon_ibeacon_alternation_modulo", "eventbeacon", EventBeaconSettings.class, "iBeaconAlternationModulo", Integer.class, null);
        field("eventbeacon_ibeacon_measured_power", "eventbeacon", EventBeaconSettings.class, "iBeaconMeasuredPower", Short.class, null);
        field("eventbeacon_eddystone_namespace", "eventbeacon", EventBeaconSettings.class, "eddystoneNamespace", String.class, null);
        field("eventbeacon_eddystone_instance", "eventbeacon", EventBeaconSettings.class, "eddystoneInstance", String.class, null);
        field("eventbeacon_eddystone_url", "eventbeacon", EventBeaconSettings.class, "eddystoneUrl", String.class, null);
        field("eventbeacon_advertising_interval", "eventbeacon", EventBeaconSettings.class, "advertisingInterval", Integer.class, null);
        field("eventbeacon_advertising_type", "eventbeacon", EventBeaconSettings.class, "advertisingType", Integer.class, null);
        field("eventbeacon_primary_advertising_disabled", "eventbeacon", EventBeaconSettings.class, "primaryAdvertisingDisabled", Boolean.class, null);
        field("eventbeacon_trigger", "eventbeacon", EventBeaconSettings.class, "trigger", Integer.class, null);
        field("eventbeacon_event_duration", "eventbeacon", EventBeaconSettings.class, "eventDuration", Integer.class, null);
        field("eventbeacon_timer_interval", "eventbeacon", EventBeaconSettings.class, "timerInterval", Integer.class, null);

        // Meta items get cloudSupported true and no field; secure_key is the only one marked
        // encrypted.
        meta("firmware", String.class, false);
        meta("hardware", String.class, false);
        meta("secure_key", String.class, true);
        meta("secure_beacon_result", String.class, false);
        meta("secure_eventbeacon_result", String.class, false);
        meta("securebeacon_editable", Boolean.class, false);
        meta("eventbeacon_editable", Boolean.class, false);
        meta("energy_save_editable", Boolean.class, false);
    }

    /**
     * No instances; all access goes through the static methods.
     */
    private WelnovanDataItemIds() {
    }

    /**
     * Stores a plain or whole-datatype item under its own id, with no field, tag or minimum
     * firmware. Calling it twice with the same id replaces the earlier entry.
     */
    private static void item(String id, Class<?> type, boolean cloudSupported) {
        DATA_ITEMS.put(id, new DataItemPreference(id, type, null, null, null, cloudSupported, false, null));
    }

    /**
     * Here key and id differ: cloudKey is the map key, and id names the datatype item that holds
     * the field. Field entries are always cloud supported and never encrypted.
     */
    private static void field(String cloudKey, String id, Class<?> type, String field, Class<?> fieldType, String tag) {
        DATA_ITEMS.put(cloudKey, new DataItemPreference(id, type, field, fieldType, tag, true, false, null));
    }

    /**
     * Meta entries are always cloud supported and have no minimum firmware.
     */
    private static void meta(String id, Class<?> type, boolean encrypted) {
        META_ITEMS.put(id, new DataItemPreference(id, type, null, null, null, true, encrypted, null));
    }

    /**
     * Passing a null firmware skips the firmware check, so every registered data key resolves.
     */
    static DataItemPreference getDataItemPreference(String configId) {
        return getDataItemPreference(configId, null);
    }

    /**
     * The preference of a cloud key, or null if the key is unknown or needs a newer firmware.
     */
    static DataItemPreference getDataItemPreference(String configId, String firmware) {
        // Meta keys such as "firmware" return null here, because they live only in META_ITEMS.
        DataItemPreference pref = DATA_ITEMS.get(configId);
        return pref != null && pref.isAvailable(firmware) ? pref : null;
    }

    /**
     * The data items a firmware ("BBB.VVV") supports; with a null firmware (not known yet) all.
     */
    static Map<String, DataItemPreference> getDataItemPreferences(String firmware) {
        // A new HashMap is built on each call, so callers may change it without touching
        // DATA_ITEMS, but the registration order of the LinkedHashMap is lost.
        Map<String, DataItemPreference> preferences = new HashMap<>();
        for (Map.Entry<String, DataItemPreference> entry : DATA_ITEMS.entrySet()) {
            if (entry.getValue().isAvailable(firmware)) {
                preferences.put(entry.getKey(), entry.getValue());
            }
        }
        return preferences;
    }

    static Map<String, DataItemPreference> getMetaItemPreferences() {
        // Returns a copy for the same reason. The entries themselves are shared, but
        // DataItemPreference has only final fields and getters.
        return new HashMap<>(META_ITEMS);
    }

    /**
     * Immutable description of one cloud key: the item id and type it maps to and, for a field
     * key, the field name and its wrapper type.
     */
    static final class DataItemPreference {
        private final String id;
        private final Class<?> type;
        private final String field;
        private final Class<?> fieldType;
        private final String tag;
        private final boolean cloudSupported;
        private final boolean encrypted;
        private final String minFirmware;

        /**
         * Private, so only the registry's static methods create instances.
         */
        private DataItemPreference(String id, Class<?> type, String field, Class<?> fieldType, String tag,
                                   boolean cloudSupported, boolean encrypted, String minFirmware) {
            this.id = id;
            this.type = type;
            this.field = field;
            this.fieldType = fieldType;
            this.tag = tag;
            this.cloudSupported = cloudSupported;
            this.encrypted = encrypted;
            this.minFirmware = minFirmware;
        }

        /**
         * Firmware names have fixed-width digits, so text order is version order.
         */
        private boolean isAvailable(String firmware) {
            // A null minFirmware means no limit, and a null firmware (not read yet) passes every
            // item. For minFirmware "006.001", firmware "006.002" compares greater and passes,
            // while "005.009" compares less and fails.
            return minFirmware == null || firmware == null || firmware.compareTo(minFirmware) >= 0;
        }

        /**
         * The id of the item in the data set, which is not the cloud key for a field.
         */
        String getId() {
            return id;
        }

        Class<?> getType() {
            return type;
        }

        /**
         * Null for plain items and whole-datatype entries; set only for keys made by field().
         */
        String getField() {
            return field;
        }

        /**
         * Null exactly when getField() is null.
         */
        Class<?> getFieldType() {
            return fieldType;
        }

        /**
         * Null unless the entry is sent only after SmartBeacon adds this tag.
         */
        String getTag() {
            return tag;
        }

        /**
         * False only for the device-only items registered through item(..., false).
         */
        boolean isCloudSupported() {
            return cloudSupported;
        }

        /**
         * True only for the meta item secure_key.
         */
        boolean isEncrypted() {
            return encrypted;
        }
    }
}
