/*
 * Turns notifications from a GATT service used for image updates into Intents that carry request
 * results. Service and characteristic UUIDs are built from eight-hex-digit prefixes over one
 * shared suffix. Action names reuse those prefixes, and control responses also add their command
 * byte. onCharacteristicChanged turns a notification from the identify or control characteristic
 * into an Intent with the request name, the payload and a success status. getNotificationAction
 * names each of those two characteristics only the first time it is asked about.
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.welnovan.sdk.logging.BlkiLog;

import java.util.Arrays;
import java.util.UUID;

class OadProfile extends AbstractProfile {

    //region Defines
    static final String UUID_SERVICE_PREFIX = "f000ffc0";

    static final String UUID_OAD_IMAGE_IDENTIFY_PREFIX = "f000ffc1";
    static final String UUID_OAD_IMAGE_BLOCK_PREFIX = "f000ffc2";

    static final String UUID_OAD_CONTROL_PREFIX = "f000ffc5";

    static final UUID UUID_SERVICE = newUUIDByPrefix(UUID_SERVICE_PREFIX);

    static final UUID UUID_OAD_IMAGE_IDENTIFY_UUID = newUUIDByPrefix(UUID_OAD_IMAGE_IDENTIFY_PREFIX);
    static final UUID UUID_OAD_IMAGE_BLOCK_UUID = newUUIDByPrefix(UUID_OAD_IMAGE_BLOCK_PREFIX);
    static final UUID UUID_OAD_CONTROL_UUID = newUUIDByPrefix(UUID_OAD_CONTROL_PREFIX);

    /**
     * Command codes are written as two hex digits, matching the part after the dash in control
     * action names such as "f000ffc5-12".
     */
    static final String COMMAND_CONTROL_BLOCK_SIZE = "01";
    static final String COMMAND_CONTROL_START_TRANSFER = "03";
    static final String COMMAND_CONTROL_ACTIVATE_IMAGE = "04";
    static final String COMMAND_CONTROL_BLOCK_TRANSFER_RESPONSE = "12";
    //endregion

    private boolean
            isNotifyNeededImageIdentify = true,
            isNotifyNeededControl = true;

    @Override
    protected UUID getService() {
        return UUID_SERVICE;
    }

    /**
     * For example, the prefix "f000ffc5" gives f000ffc5-0451-4000-b000-000000000000.
     */
    protected static UUID newUUIDByPrefix(String prefix) {
        return UUID.fromString(String.format("%s-0451-4000-b000-000000000000", prefix));
    }

    /**
     * Only the text before the first dash is used, so "f000ffc5-03" resolves to the control
     * characteristic's UUID.
     */
    @Override
    protected UUID getUUIDByAction(String action) {
        return newUUIDByPrefix(action.split("-")[0]);
    }

    @Override
    protected String[] getCharacteristicUuidPrefixes() {
        return new String[]{UUID_OAD_IMAGE_IDENTIFY_PREFIX, UUID_OAD_IMAGE_BLOCK_PREFIX, UUID_OAD_CONTROL_PREFIX};
    }

    /**
     * In this class only onCharacteristicChanged produces Intents; write completions yield null.
     */
    @Override
    protected Intent onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        return null;
    }

    @Override
    protected Intent onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        // Notifications from other services, from characteristics this profile does not hold, or
        // with an empty value yield null.
        if (!characteristic.getService().getUuid().equals(getService()))
            return null;

        UUID uuid = characteristic.getUuid();

        if (!hasCharacteristic(uuid)) {
            return null;
        }

        byte[] response = characteristic.getValue();

        if (response == null || response.length == 0) {
            BlkiLog.error("onCharacteristicChanged: response is empty");
            return null;
        }

        BlkiLog.debug("onCharacteristicChanged: response=" + Arrays.toString(response));
        BlkiLog.debug("onCharacteristicChanged: response.hex=" + Util.dataToHexString(response));

        //return intent with result.
        Intent intent = new Intent(".com.welnovan.configsdk.config.ACTION_REQUEST_DONE");
        intent.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_TYPE", RequestQueueItem.RQIType.OAD);


        // Only the identify and control prefixes produce an Intent. Any other prefix, including
        // the image block characteristic's, falls to the default case and returns null.
        String wholeChar = getUuidPrefix(uuid);

        switch (wholeChar) {
            case UUID_OAD_IMAGE_IDENTIFY_PREFIX:

                intent.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_NAME", wholeChar);

                BlkiLog.debug("onCharacteristicChanged.action=" + wholeChar);

                intent.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_DATA", response);
                BlkiLog.debug("onCharacteristicChanged.data=" + Util.dataToHexString(response));

                break;
            case UUID_OAD_CONTROL_PREFIX:

                //control responses are named by characteristic prefix and command byte
                String action = wholeChar + "-" + (String.format("%02X", response[0] & 0XFF));

                intent.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_NAME", wholeChar + "-" + (String.format("%02X", response[0] & 0XFF)));
                BlkiLog.debug("onCharacteristicChanged.action=" + action);

                if (response.length > 1) {
                    byte[] responseData = Arrays.copyOfRange(response, 1, response.length);
                    intent.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_DATA", responseData);
                    BlkiLog.debug("onCharacteristicChanged.data=" + Util.dataToHexString(responseData));
                }

                break;

            default:
                BlkiLog.error("onCharacteristicChanged: invalid characteristic=" + wholeChar);
                return null;
        }

        //set response success code
        intent.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_STATUS", WelnovanProfileProtocol.BPPResultCodes.BPPSuccess.getResultcode());
        BlkiLog.debug("onCharacteristicChanged.Status=" + WelnovanProfileProtocol.BPPResultCodes.BPPSuccess);

        return intent;
    }

    @Override
    protected boolean onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        return false;
    }

    /**
     * Returns the prefix for the identify or control characteristic the first time each is
     * requested and then clears that characteristic's flag. Later calls for the same
     * characteristic, and calls for any other UUID, return null. Nothing in this class sets the
     * flags back to true.
     */
    @Override
    protected String getNotificationAction(UUID uuid) {

        if (uuid == null) {
            BlkiLog.error("getNotificationAction: characteristic is null");
            return null;
        }

        String action = null;


        if (uuid.equals(UUID_OAD_IMAGE_IDENTIFY_UUID) && isNotifyNeededImageIdentify) {

            isNotifyNeededImageIdentify = false;
            action = UUID_OAD_IMAGE_IDENTIFY_PREFIX;
        }


        if (uuid.equals(UUID_OAD_CONTROL_UUID) && isNotifyNeededControl) {

            isNotifyNeededControl = false;
            action = UUID_OAD_CONTROL_PREFIX;
        }

        BlkiLog.debug("getNotificationAction: %s", action);
        return action;
    }
}
