/*
 * Describes the Eddystone configuration GATT service and its nine characteristics. Each one is
 * known by an eight-hex-digit prefix, and the full UUID is formed by joining that prefix to one
 * fixed suffix. The UUID fields, getService() and getUUIDByAction() all build through this class's
 * own newUUIDByPrefix().
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import java.util.UUID;

/**
 * Eddystone configuration profile.
 */
class EddystoneProfile extends AbstractProfile {

    static final String UUID_SERVICE_PREFIX = "ee0c2080";
    /**
     * Inside this class the unqualified call binds to the static newUUIDByPrefix() declared below,
     * not to the one DeviceInfoProfile reaches through AbstractProfile.
     */
    static final UUID UUID_SERVICE = newUUIDByPrefix(UUID_SERVICE_PREFIX);
    static final String UUID_EDDYSTONE_LOCK_STATE_PREFIX = "ee0c2081";
    static final UUID UUID_EDDYSTONE_LOCK_STATE_UUID = newUUIDByPrefix(UUID_EDDYSTONE_LOCK_STATE_PREFIX);
    static final String UUID_EDDYSTONE_LOCK_PREFIX = "ee0c2082";
    static final UUID UUID_EDDYSTONE_LOCK_UUID = newUUIDByPrefix(UUID_EDDYSTONE_LOCK_PREFIX);
    static final String UUID_EDDYSTONE_UNLOCK_PREFIX = "ee0c2083";
    static final UUID UUID_EDDYSTONE_UNLOCK_UUID = newUUIDByPrefix(UUID_EDDYSTONE_UNLOCK_PREFIX);
    static final String UUID_EDDYSTONE_URI_DATA_PREFIX = "ee0c2084";
    static final UUID UUID_EDDYSTONE_URI_DATA_UUID = newUUIDByPrefix(UUID_EDDYSTONE_URI_DATA_PREFIX);
    static final String UUID_EDDYSTONE_FLAGS_PREFIX = "ee0c2085";
    static final UUID UUID_EDDYSTONE_FLAGS_UUID = newUUIDByPrefix(UUID_EDDYSTONE_FLAGS_PREFIX);
    static final String UUID_EDDYSTONE_TXPOWER_LEVELS_PREFIX = "ee0c2086";
    static final UUID UUID_EDDYSTONE_TXPOWER_LEVELS_UUID = newUUIDByPrefix(UUID_EDDYSTONE_TXPOWER_LEVELS_PREFIX);
    static final String UUID_EDDYSTONE_TXPOWER_MODE_PREFIX = "ee0c2087";
    static final UUID UUID_EDDYSTONE_TXPOWER_MODE_UUID = newUUIDByPrefix(UUID_EDDYSTONE_TXPOWER_MODE_PREFIX);
    static final String UUID_EDDYSTONE_BEACON_PERIOD_PREFIX = "ee0c2088";
    static final UUID UUID_EDDYSTONE_BEACON_PERIOD_UUID = newUUIDByPrefix(UUID_EDDYSTONE_BEACON_PERIOD_PREFIX);
    static final String UUID_EDDYSTONE_RESET_PREFIX = "ee0c2089";
    static final UUID UUID_EDDYSTONE_RESET_UUID = newUUIDByPrefix(UUID_EDDYSTONE_RESET_PREFIX);

    @Override
    protected UUID getService() {
        return UUID_SERVICE;
    }

    protected static UUID newUUIDByPrefix(String prefix) {
        // The prefix fills the first UUID group, and UUID.fromString() throws
        // IllegalArgumentException if the result is not a valid UUID string.
        return UUID.fromString(String.format("%s-8786-40ba-ab96-99b91ac981d8", prefix));
    }

    @Override
    protected UUID getUUIDByAction(String shortUUID) {
        // Keeps only the text before the first hyphen and rebuilds the UUID on this profile's
        // suffix. For example, "ee0c2084-" followed by any rest becomes the URI data UUID. A
        // string without a hyphen is used whole as the prefix.
        return newUUIDByPrefix(shortUUID.split("-")[0]);
    }

    @Override
    protected String[] getCharacteristicUuidPrefixes() {
        // Returns a new array on each call holding all nine characteristic prefixes.
        return new String[] {
                UUID_EDDYSTONE_LOCK_STATE_PREFIX, UUID_EDDYSTONE_LOCK_PREFIX,
                UUID_EDDYSTONE_UNLOCK_PREFIX, UUID_EDDYSTONE_URI_DATA_PREFIX,
                UUID_EDDYSTONE_FLAGS_PREFIX, UUID_EDDYSTONE_TXPOWER_LEVELS_PREFIX,
                UUID_EDDYSTONE_TXPOWER_MODE_PREFIX, UUID_EDDYSTONE_BEACON_PERIOD_PREFIX,
                UUID_EDDYSTONE_RESET_PREFIX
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
