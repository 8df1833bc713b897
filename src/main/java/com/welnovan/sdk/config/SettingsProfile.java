/*
 * Describes the settings service to AbstractProfile: its service UUID, the prefixes of its three
 * characteristics and the command ID strings for each. It answers the base class's callbacks in
 * three ways: it logs which characteristic had notifications set, hands out each characteristic's
 * notification action once, and produces no Intent after writes.
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.welnovan.sdk.logging.BlkiLog;

import java.util.UUID;

/**
 * The settings GATT service with three characteristics: LE, welnovan and sensor parameters. Command
 * IDs repeat across them, for example "01", so an ID only has meaning together with its
 * characteristic.
 */
class SettingsProfile extends AbstractProfile {

    /**
     * Bluetooth Profile UUIDs
     */
    static final String UUID_SERVICE_PREFIX                 = "0000b000";
    static final String UUID_SETTINGS_LE_PARAMETER_PREFIX     = "0000b001";
    static final String UUID_SETTINGS_WELNOVAN_PARAMETER_PREFIX       = "0000b002";
    static final String UUID_SETTINGS_SENSOR_PARAMETER_PREFIX       = "0000b003";

    /**
     * The full UUIDs come from the prefixes above through newUUIDByPrefix, so changing a prefix
     * changes both the UUID and what getCharacteristicUuidPrefixes reports.
     */
    static final UUID UUID_SERVICE = newUUIDByPrefix(UUID_SERVICE_PREFIX);
    static final UUID UUID_SETTINGS_LE_PARAMETER_UUID = newUUIDByPrefix(UUID_SETTINGS_LE_PARAMETER_PREFIX);
    static final UUID UUID_SETTINGS_WELNOVAN_PARAMETER_UUID = newUUIDByPrefix(UUID_SETTINGS_WELNOVAN_PARAMETER_PREFIX);
    static final UUID UUID_SETTINGS_SENSOR_PARAMETER_UUID = newUUIDByPrefix(UUID_SETTINGS_SENSOR_PARAMETER_PREFIX);

    /**
     * There is one flag per characteristic. Each starts true and is cleared the first time
     * getNotificationAction sees that characteristic, so each action is handed out at most once
     * per instance.
     */
    private boolean isNotifyNeededLe = true;
    private boolean isNotifyNeededWelnovan = true;
    private boolean isNotifyNeededSensors = true;

    /** Command IDs */
    static final String COMMAND_LE_DELAYED_DISCONNECT               = "01";
    static final String COMMAND_LE_INITIAL_ADVERTISING_INTERVAL     = "02";
    static final String COMMAND_LE_DELAYED_ADVERTISING_INTERVAL     = "03";
    static final String COMMAND_LE_ADVERTISING_UPDATE_DELAY         = "04";
    static final String COMMAND_LE_ADVERTISING_CHANNELS             = "05";
    static final String COMMAND_LE_DELAYED_CONNECTION_PARAMETER     = "06";
    static final String COMMAND_LE_CONNECTION_PARAMETER_DELAY       = "07";
    static final String COMMAND_LE_CURRENT_CONNECTION_PARAMETER     = "08";
    static final String COMMAND_LE_PAIRING_KEY                      = "09";
    /**
     * IDs are lowercase two-character strings; 0b is listed before 0a, which has no effect since
     * each value is distinct.
     */
    static final String COMMAND_LE_LIMITED_ADVERTISING              = "0b";
    static final String COMMAND_LE_TXPOWER                          = "0a";

    static final String COMMAND_WELNOVAN_SYSTEM_COMMAND            = "01";
    static final String COMMAND_WELNOVAN_RESET_COUNTER             = "02";
    static final String COMMAND_WELNOVAN_RTC                  = "03";
    static final String COMMAND_WELNOVAN_LED                  = "04";
    static final String COMMAND_WELNOVAN_IBEACON_ADVERTISING  = "05";
    static final String COMMAND_WELNOVAN_EDDYSTONE_UID        = "06";
    static final String COMMAND_WELNOVAN_SMART_BEACON_SETTINGS = "07";
    static final String COMMAND_WELNOVAN_SECURE_CONNECT       = "09";
    static final String COMMAND_WELNOVAN_SECURE_BEACON        = "0a";
    static final String COMMAND_WELNOVAN_EVENT_BEACON         = "0b";
    static final String COMMAND_WELNOVAN_BATTERY_TYPE         = "0c";
    static final String COMMAND_WELNOVAN_ENERGY_SAVE          = "0d";
    static final String COMMAND_WELNOVAN_SMART_BEACON_FRAMES  = "0e";

    /**
     * This is the same string as COMMAND_WELNOVAN_RTC and COMMAND_LE_DELAYED_ADVERTISING_INTERVAL,
     * and only the characteristic it is sent to tells them apart.
     */
    static final String COMMAND_SENSOR_TEMPERATURE          = "03";

    @Override
    protected String[] getCharacteristicUuidPrefixes() {
        return new String[] { UUID_SETTINGS_LE_PARAMETER_PREFIX, UUID_SETTINGS_WELNOVAN_PARAMETER_PREFIX, UUID_SETTINGS_SENSOR_PARAMETER_PREFIX };
    }

    @Override
    protected UUID getService() {
        return UUID_SERVICE;
    }

    @Override
    protected boolean onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (super.onDescriptorWrite(gatt, descriptor, status)) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            if (uuid.equals(UUID_SETTINGS_LE_PARAMETER_UUID)) BlkiLog.debug("Notifications set for LE_PARAMETER");
            if (uuid.equals(UUID_SETTINGS_WELNOVAN_PARAMETER_UUID)) BlkiLog.debug("Notifications set for WELNOVAN_PARAMETER");
            if (uuid.equals(UUID_SETTINGS_SENSOR_PARAMETER_UUID)) BlkiLog.debug("Notifications set for SENSOR_PARAMETER");
            return true;
        }
        return false;
    }

    @Override
    protected String getNotificationAction(UUID characteristic) {
        if (characteristic == null) {
            BlkiLog.error("getNotificationAction: characteristic is null");
            return null;
        }

        String uuid = null;
        if (characteristic.equals(UUID_SETTINGS_LE_PARAMETER_UUID) && isNotifyNeededLe) {
            isNotifyNeededLe = false;
            uuid = UUID_SETTINGS_LE_PARAMETER_PREFIX;
        }

        if (characteristic.equals(UUID_SETTINGS_WELNOVAN_PARAMETER_UUID) && isNotifyNeededWelnovan) {
            isNotifyNeededWelnovan = false;
            uuid = UUID_SETTINGS_WELNOVAN_PARAMETER_PREFIX;
        }

        if (characteristic.equals(UUID_SETTINGS_SENSOR_PARAMETER_UUID) && isNotifyNeededSensors) {
            isNotifyNeededSensors = false;
            uuid = UUID_SETTINGS_SENSOR_PARAMETER_PREFIX;
        }

        BlkiLog.debug("getNotificationAction: %s"+uuid);
        return uuid;

    }

    @Override
    protected Intent onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        return null;
    }

}
