/*
 * Lists the device operations as constants, each with a read/write flag, an action string and, for
 * some, a data item preference fetched from WelnovanDataItemIds by config id and optional minimum
 * version. from() finds a constant by direction and action string, getConfigAction() derives a
 * camel-case name from the constant name, and the data accessors expose the preference's type,
 * field and id. getCloudSupportedList() filters constants whose preference reports cloud support.
 */
package com.welnovan.sdk.config;

import java.util.ArrayList;
import java.util.List;

public enum WelnovanAction {

    /**
     * Most action strings are shared by a Read and a Write constant, so only the direction flag
     * tells them apart; from() needs both to find the right one.
     */
    ReadRssi(false, "0000b001-00"),
    ReadSecureConnect(false, "0000b002-09", "secure_connect"),
    WriteSecureConnect(true, "0000b002-09", "secure_connect"),

    ReadDelayedDisconnect(false, "0000b001-01"),
    WriteDelayedDisconnect(true, "0000b001-01"),

    ReadCurrentConnectionParameter(false, "0000b001-08"),
    WriteCurrentConnectionParameter(true, "0000b001-08"),

    ReadConnectionParameterDelay(false, "0000b001-07"),
    WriteConnectionParameterDelay(true, "0000b001-07"),

    ReadDelayedConnectionParameter(false, "0000b001-06"),
    WriteDelayedConnectionParameter(true, "0000b001-06"),

    ReadAdvertisingChannels(false, "0000b001-05", "adv_channel"),
    WriteAdvertisingChannels(true, "0000b001-05", "adv_channel"),

    ReadInitialAdvertisingInterval(false, "0000b001-02", "adv_int"),
    WriteInitialAdvertisingInterval(true, "0000b001-02", "adv_int"),

    ReadDelayedAdvertisingInterval(false, "0000b001-03"),
    WriteDelayedAdvertisingInterval(true, "0000b001-03"),

    ReadAdvertisingUpdateDelay(false, "0000b001-04"),
    WriteAdvertisingUpdateDelay(true, "0000b001-04"),

    ReadLimitedAdvertising(false, "0000b001-0b"),
    WriteLimitedAdvertising(true, "0000b001-0b"),

    ReadTxPower(false, "0000b001-0a", "tx_power"),
    WriteTxPower(true, "0000b001-0a", "tx_power"),

    SystemReset(true, "0000b002-01"),

    ReadStateCounter(false, "0000b002-02"),
    ResetStateCounter(true, "0000b002-02"),

    ReadRTC(false, "0000b002-03"),
    SyncRTC(true, "0000b002-03"),

    WriteLEDMode(true, "0000b002-04"),

    ReadBatteryType(false, "0000b002-0c"),
    WriteBatteryType(true, "0000b002-0c"),
    ReadBatteryLevel(false, "00002a19"),

    ReadEnergySaveSettings(false, "0000b002-0d", "energy_save"),
    WriteEnergySaveSettings(true, "0000b002-0d", "energy_save"),

    WriteSecureKey(true, "0000b002-09-01"),
    /**
     * A third boolean argument picks the notify constructor; SmartKeyReadMode passes false, which
     * matches the default that mNotify would have anyway.
     */
    InitiatePairing(true, "0000b002-01-02", true),

    ReadTemperature(false, "0000b003-03"),
    WriteTemperature(true, "0000b003-03"),

    SmartBeaconReadSettings(false, "0000b002-07", "smartbeacon_settings"),
    SmartBeaconWriteSettings(true, "0000b002-07", "smartbeacon_settings"),

    /**
     * The fourth argument is passed as a minimum version to the preference lookup, unlike the
     * three-argument form.
     */
    SmartBeaconReadFrames(false, "0000b002-0e", "eddystone_frames", "006.001"),
    SmartBeaconWriteFrames(true, "0000b002-0e", "eddystone_frames", "006.001"),


    SmartBeaconReadSecureMode(false, "0000b002-0a", "secure_beacon"),
    SmartBeaconWriteSecureMode(true, "0000b002-0a", "secure_beacon"),
    SmartBeaconSyncSecureMode(true, "0000b002-0a-00"),

    SmartBeaconReadEddystoneTxPowerPhysicalLevels(false,
        "ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_PHYSICAL_LEVELS"),

    SmartBeaconReadEddystoneTxPowerMeasuredLevels(false, "ee0c2086"),
    SmartBeaconWriteEddystoneTxPowerMeasuredLevels(true, "ee0c2086"),

    SmartBeaconReadEddystoneTxPowerMode(false, "ee0c2087", "eddystone_tx_power"),
    SmartBeaconWriteEddystoneTxPowerMode(true, "ee0c2087", "eddystone_tx_power"),

    SmartBeaconReadEddystoneUID(false, "0000b002-06", "eddystone_uid"),
    SmartBeaconWriteEddystoneUID(true, "0000b002-06", "eddystone_uid"),

    SmartBeaconReadEddystoneUrl(false, "ee0c2084", "eddystone_url"),
    SmartBeaconWriteEddystoneUrl(true, "ee0c2084", "eddystone_url"),

    SmartBeaconReadEddystoneLockState(false, "ee0c2081"),
    SmartBeaconWriteEddystoneLock(true, "ee0c2082"),
    SmartBeaconWriteEddystoneUnlock(true, "ee0c2083"),
    SmartBeaconResetEddystone(true, "ee0c2089"),

    SmartBeaconReadIBeaconAdvertisement(false, "0000b002-05", "ibeacon"),
    SmartBeaconWriteIBeaconAdvertisement(true, "0000b002-05", "ibeacon"),

    SmartBeaconReadEventBeaconSettings(false, "0000b002-0b", "eventbeacon"),
    SmartBeaconWriteEventBeaconSettings(true, "0000b002-0b", "eventbeacon"),

    //Key
    SmartKeyResetMode(true, "0000ef01-01-ff"),
    SmartKeyWriteModeConvenience(true, "0000ef01-01-01"),

    SmartKeyReadMode(false, "0000ef01-02", false),
    SmartKeyWriteModePairing(true, "0000ef01-06"),
    SmartKeyWriteModeSecure(true, "0000ef01-05"),
    SmartKeyInitiateAuthentication(false, "0000ef01-04"),
    SmartKeyReadButton(false, "0000ef01-08", true),
    SmartKeyWriteButton(true, "0000ef01-08");

    /**
     * Stays null for constants built without a config id, and each accessor below checks for that
     * null.
     */
    private WelnovanDataItemIds.DataItemPreference mDataItemPreference;
    private boolean mWrite;
    /**
     * Set only by the notify constructor and left false by every other constructor.
     */
    private boolean mNotify;
    private String mGattAction;

    WelnovanAction(boolean write, String gattAction) {
        mWrite = write;
        mGattAction = gattAction;
    }

    WelnovanAction(boolean write, String gattAction, String configId) {
        mWrite = write;
        mGattAction = gattAction;
        // The lookup runs once, when the enum class initializes, and whatever it returns is kept
        // for the lifetime of the constant.
        mDataItemPreference = WelnovanDataItemIds.getDataItemPreference(configId);
    }

    WelnovanAction(boolean write, String gattAction,
                 String configId, String minVersion) {
        mWrite = write;
        mGattAction = gattAction;
        mDataItemPreference =
            WelnovanDataItemIds.getDataItemPreference(configId, minVersion);
    }

    WelnovanAction(boolean write, String gattAction, boolean notify) {
        mWrite = write;
        mGattAction = gattAction;
        mNotify = notify;
    }

    /**
     * Scans the constants in declaration order and returns the first one whose flag and action
     * string both match, or null if none does. Every constant has a non-null action string, so a
     * null gattAction simply finds nothing.
     */
    static WelnovanAction from(boolean write, String gattAction) {
        for (WelnovanAction ba : values()) {
            if (ba.isWriteAction() == write && ba.getGattAction().equals(gattAction)) {
                return ba;
            }
        }
        return null;
    }

    public boolean isWriteAction() {
        return mWrite;
    }

    public boolean isNotify() {
        return mNotify;
    }

    String getGattAction() {
        return mGattAction;
    }

    String getConfigAction() {
        String name = name();
        // The offsets 11 and 8 are the lengths of the "SmartBeacon" and "SmartKey" prefixes. For
        // example, SmartBeaconReadEddystoneUrl becomes "ReadEddystoneUrl".
        if (name.startsWith("SmartBeacon")) name = name.substring(11);
        if (name.startsWith("SmartKey")) name = name.substring(8);
        // Only the first character is lowercased, so "ReadEddystoneUrl" gives "readEddystoneUrl"
        // and ReadRTC gives "readRTC". A name with nothing left after its prefix would make
        // substring throw.
        return name.substring(0, 1).toLowerCase() + name.substring(1);
    }

    Class<?> getDataType() {
        // When the preference names a field, that field's type is returned; otherwise the
        // preference's own type is returned. The result is null when the constant has no
        // preference.
        return mDataItemPreference != null
            ? mDataItemPreference.getField() != null
            ? mDataItemPreference.getFieldType()
            : mDataItemPreference.getType()
            : null;
    }

    String getDataField() {
        return mDataItemPreference != null ? mDataItemPreference.getField() : null;
    }

    String getDataItemId() {
        return mDataItemPreference != null ? mDataItemPreference.getId() : null;
    }

    /**
     * Constants without a preference count as not cloud supported, so they never appear in the
     * list below.
     */
    private boolean isDataCloudSupported() {
        return mDataItemPreference != null && mDataItemPreference.isCloudSupported();
    }

    /**
     * Builds a new list on each call, keeps declaration order, and returns an empty list rather
     * than null when no constant qualifies.
     */
    static List<WelnovanAction> getCloudSupportedList() {
        List<WelnovanAction> list = new ArrayList<>();
        for (WelnovanAction ba : values()) {
            if (ba.isDataCloudSupported()) {
                list.add(ba);
            }
        }
        return list;
    }
}
