/*
 * Maps the Battery Service and its level characteristic onto the base profile, so reads and writes
 * of that characteristic go through AbstractProfile's result intents while notifications and
 * descriptor writes are turned off.
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import java.util.UUID;

class BatteryServiceProfile extends AbstractProfile {

    static final String UUID_SERVICE_PREFIX = "0000180f";
    /**
     * Expands the 8-char prefix with the shared base UUID suffix.
     */
    static final UUID UUID_SERVICE = AbstractProfile.newUUIDByPrefix(UUID_SERVICE_PREFIX);

    static final String UUID_BATTERY_SERVICE_LEVEL_PREFIX = "00002a19";
    static final UUID UUID_BATTERY_SERVICE_LEVEL_UUID = AbstractProfile.newUUIDByPrefix(UUID_BATTERY_SERVICE_LEVEL_PREFIX);

    @Override
    protected UUID getService(){
        return BatteryServiceProfile.UUID_SERVICE;
    }

    /**
     * Only the level characteristic passes hasCharacteristic, so other characteristics of this
     * service get no response intent.
     */
    @Override
    protected String[] getCharacteristicUuidPrefixes() {
        return new String[]{
                UUID_BATTERY_SERVICE_LEVEL_PREFIX
        };
    }

    /**
     * Returns null so changes are never parsed as protocol replies.
     */
    @Override
    protected Intent onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return null;
    }

    /**
     * Always reports failure, whatever the descriptor or status.
     */
    @Override
    protected boolean onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        return false;
    }
}
