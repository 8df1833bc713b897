/*
 * Describes the Device Information GATT service and the three characteristics of it that are used:
 * firmware revision, hardware revision and manufacturer name, with each UUID built from its prefix
 * by the inherited newUUIDByPrefix().
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import java.util.UUID;

/**
 * Device Information Service, assigned number 0x180a.
 */

class DeviceInfoProfile extends AbstractProfile {

    static final String UUID_SERVICE_PREFIX = "0000180a";
    static final UUID UUID_SERVICE = newUUIDByPrefix(UUID_SERVICE_PREFIX);
    static final String UUID_DEVICEINFO_FIRMWARE_REVISION_PREFIX = "00002a26";
    static final UUID UUID_DEVICEINFO_FIRMWARE_REVISION_UUID = newUUIDByPrefix(UUID_DEVICEINFO_FIRMWARE_REVISION_PREFIX);
    static final String UUID_DEVICEINFO_HARDWARE_REVISION_PREFIX = "00002a27";
    static final UUID UUID_DEVICEINFO_HARDWARE_REVISION_UUID = newUUIDByPrefix(UUID_DEVICEINFO_HARDWARE_REVISION_PREFIX);
    static final String UUID_DEVICEINFO_MANUFACTURE_NAME_PREFIX = "00002a29";
    static final UUID UUID_DEVICEINFO_MANUFACTURE_NAME_UUID = newUUIDByPrefix(UUID_DEVICEINFO_MANUFACTURE_NAME_PREFIX);

    @Override
    protected UUID getService() {
        return UUID_SERVICE;
    }


    /**
     * Returns a new array on each call holding the three characteristic prefixes above.
     */
    @Override
    protected String[] getCharacteristicUuidPrefixes() {
        return new String[] {
                UUID_DEVICEINFO_FIRMWARE_REVISION_PREFIX, UUID_DEVICEINFO_HARDWARE_REVISION_PREFIX,
                UUID_DEVICEINFO_MANUFACTURE_NAME_PREFIX
        };
    }

    @Override
    protected boolean onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Always returns false; this profile does no descriptor handling.
        return false;
    }

    @Override
    protected Intent onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Always returns null, so a characteristic change on this service yields no Intent.
        return null;
    }
}
