/*
 * Describes the smart key GATT service to the base profile: one service and one command
 * characteristic, both built from short UUID prefixes. The base class uses getService and
 * getCharacteristicUuidPrefixes to find them. A notification on the command characteristic maps to
 * the command prefix as its action only the first time it is asked for; later calls return null.
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.welnovan.sdk.logging.BlkiLog;

import java.util.UUID;

class SmartKeyProfile extends AbstractProfile
{
    final static String UUID_SERVICE_PREFIX = "0000ef00";
    final static UUID UUID_SERVICE = newUUIDByPrefix(UUID_SERVICE_PREFIX);                           // 0xEF00

    /**
     * This prefix is the same string as the command-set key that SmartKey switches on in
     * onValueRead.
     */
    static final String UUID_SMARTKEY_COMMANDS_PREFIX = "0000ef01";
    static final UUID UUID_SMARTKEY_COMMANDS_UUID = newUUIDByPrefix(UUID_SMARTKEY_COMMANDS_PREFIX);                 // 0xef01


    /* Common commands */
    final static String COMMAND_COMMON = "01";
    /**
     * These numbers match the suffixes that SmartKey adds to the command prefix, for example 02
     * for the mode read and 08 for the button.
     */
    final static String COMMAND_CONFIGURATION_STATE = "02";
    final static String COMMAND_TIME_SYNCHRONIZATION = "03";
    final static String COMMAND_AUTHENTICATION = "04";
    final static String COMMAND_ENCRYPTION_KEY = "05";
    final static String COMMAND_PAIRING_KEY = "06";
    final static String COMMAND_ENCRYPTED_PAIRING_KEY = "07";
    final static String COMMAND_BUTTON = "08";


    /**
     * Cleared the first time the command characteristic's notification action is handed out, and
     * never set again in this class.
     */
    private boolean isNotifyNeeded = true;

    @Override
    protected String[] getCharacteristicUuidPrefixes()
    {
        return new String[]{UUID_SMARTKEY_COMMANDS_PREFIX};
    }

    @Override
    protected UUID getService()
    {
        return UUID_SERVICE;
    }


    @Override
    protected boolean onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status)
    {
        // true is returned for any descriptor the base accepts; the command-characteristic check
        // only adds a log line.
        if (super.onDescriptorWrite(gatt, descriptor, status))
        {
            UUID uuidCharacteristic = descriptor.getCharacteristic().getUuid();
            if (uuidCharacteristic.equals(UUID_SMARTKEY_COMMANDS_UUID))
            {
                BlkiLog.debug("Notifications set for LE_PARAMETER");
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    protected Intent onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status)
    {
        // Write results produce no intent in this profile.
        return null;
    }

    @Override
    protected String getNotificationAction(final UUID characteristicUuid)
    {
        if (characteristicUuid == null)
        {
            BlkiLog.error("getNotificationAction: characteristic is null");
            return null;
        }

        String action = null;
        // notification action is only delivered once
        if (characteristicUuid.equals(UUID_SMARTKEY_COMMANDS_UUID) && isNotifyNeeded)
        {
            isNotifyNeeded = false;
            action = UUID_SMARTKEY_COMMANDS_PREFIX;
        }
        BlkiLog.debug("getNotificationAction: %s" + action);

        return action;
    }

}
