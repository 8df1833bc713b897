package com.welnovan.sdk.config;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.welnovan.sdk.logging.BlkiLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Base for one GATT service. Subclasses supply the service UUID, the characteristic prefixes they
 * accept and, optionally, a notification action. With the default null service, the callbacks
 * below match nothing and always return null.
 */
abstract class AbstractProfile {

    /**
     * @return the id of the profile
     */
    protected String getId() {
        return this.getClass().getSimpleName();
    }

    /**
     * @return the main service uuid of the profile
     */
    protected UUID getService() {
        return null;
    }

    /**
     * @return a list of the supported characteristic-uuid-prefixes
     */
    protected String[] getCharacteristicUuidPrefixes() {
        return new String[]{};
    }

    /**
     * Converts an 8 char prefix to a valid base UUID.
     *
     * @param str uuid prefix (8 chars)
     * @return the base uuid
     */
    static UUID newUUIDByPrefix(String str) {
        // Builds a 128-bit UUID from the Bluetooth base UUID, e.g. "0000180f" gives
        // "0000180f-0000-1000-8000-00805f9b34fb". A malformed prefix makes UUID.fromString throw
        // IllegalArgumentException.
        return UUID.fromString(String.format("%s-0000-1000-8000-00805f9b34fb", str));
    }

    /**
     * @param action - profile action
     * @return the uuid by an action
     */
    protected UUID getUUIDByAction(String action) {
        // Actions have the form "<uuid prefix>-<command hex>". Only the text before the first dash
        // is used, so an action without a dash is taken as a whole prefix.
        return AbstractProfile.newUUIDByPrefix(action.split("-")[0]);
    }

    /**
     * @return descriptor uuid
     */
    protected UUID getDescriptorUuid() {
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which is written
        // to turn notifications on.
        return AbstractProfile.newUUIDByPrefix("00002902");
    }

    /**
     * @param uuid characteristic uuid
     * @return the notification action for the uuid, or null if none
     */
    protected String getNotificationAction(UUID uuid) {
        return null;
    }

    /**
     * @param uuid uuid to use
     * @return the 8 char prefix of an uuid
     */
    protected String getUuidPrefix(UUID uuid) {
        // UUID.toString is lowercase, and hasCharacteristic compares strings exactly, so prefixes
        // returned by subclasses must be lowercase too.
        return uuid.toString().split("-")[0];
    }

    /**
     * Is given characteristic supported by the associated profile?
     *
     * @param uuid uuid to check
     * @return if the given characteristic supported
     */
    boolean hasCharacteristic(UUID uuid) {
        return this.hasCharacteristic(this.getUuidPrefix(uuid));
    }

    /**
     * Is given characteristic supported by the associated profile?
     *
     * @param characteristicUuidPrefix prefix of the characteristic uuid
     * @return if the given characteristic supported
     */
    boolean hasCharacteristic(String characteristicUuidPrefix) {
        // Exact match only. With the default empty prefix array, every characteristic is rejected.
        if (Arrays.asList(getCharacteristicUuidPrefixes()).
                contains(characteristicUuidPrefix)) {
            BlkiLog.debug("hasCharacteristic: " + getId());
            return true;
        }
        return false;
    }

    /**
     * @param action - profile action
     * @return the BPPCommand byte by an action
     */
    private byte getCommandByte(String action) {
        // The action must contain a dash, or this throws ArrayIndexOutOfBoundsException. Only the
        // first byte parsed from the text after the dash is kept.
        String str = action.split("-")[1];
        return Util.stringToHexData(str)[0];
    }

    /**
     * Creates a request name based on characteristic uuid and BPP command.
     * @param characteristicUuid uuid to build the name from
     * @param bppByte command byte to build the name
     * @return readable name of the method
     */
    private String getRequestName(UUID characteristicUuid, byte bppByte) {
        String uuid_prefix = characteristicUuid.toString().split("-")[0];
        // Masking stops sign extension, so that byte 0xff compares as 255 and not -1.
        int command = (bppByte) & 0xff;
        // 0xff means "no command". For example, prefix "00002a19" with command 0x03 gives
        // "00002a19-03", and with 0xff gives "00002a19". This matches the action format, so a
        // response name can be matched to the action that caused it.
        if (command != 0xff) {
            return uuid_prefix + "-" + String.format("%02x", command);
        }
        return uuid_prefix;
    }

    /**
     * Creates a notification request if needed.
     * @param requests all requests of the profile
     * @param uuid uuid to use
     * @param action action from the caller
     * @param token token to recognize the right response
     */
    private void enableNotifications(List<RequestQueueItem> requests,
                                     UUID uuid,
                                     String action,
                                     String token) {
        // Nothing is added when the profile defines no notification action for this
        // characteristic.
        String notificationAction = this.getNotificationAction(uuid);
        if (notificationAction != null) {
            // notification
            RequestQueueItem notificationRequest = new RequestQueueItem(this.getService(),
                    uuid,
                    action,  null,
                    RequestQueueItem.RQIType.ENABLE_NOTIFICATION,
                    token);
            BlkiLog.debug("createRequest: notification for: %s", notificationAction);
            requests.add(notificationRequest);
        }
    }


    /**
     * Creates a RequestQueueItem list out of an action.
     *
     * @param action        Action of the request
     * @param data          value data byte array
     * @param type          type of the request
     * @param token         token to recognize the right response
     * @return a list of RequestQueueItems, or null if the request is not supported
     */
    List<RequestQueueItem> createRequest(String action,
                                         byte[] data,
                                         RequestQueueItem.RQIType type,
                                         String token) {
        UUID serviceUUID = getService();
        // Subclasses may return null here to reject the action. The caller then gets null, not an
        // empty list.
        UUID uuid = getUUIDByAction(action);
        if (uuid == null) { return null; }
        List<RequestQueueItem> requests = new ArrayList<>();

        // Plain GATT operations are passed through unchanged as a single item.
        if (type.equals(RequestQueueItem.RQIType.READ_CHARACTERISTIC)
                || type.equals(RequestQueueItem.RQIType.WRITE_CHARACTERISTIC)
                || type.equals(RequestQueueItem.RQIType.READ_RSSI)
                || type.equals(RequestQueueItem.RQIType.REQUEST_MTU)
                || type.equals(RequestQueueItem.RQIType.REQUEST_CONNECTION_PRIORITY)) {
            RequestQueueItem cRq = new RequestQueueItem(serviceUUID, uuid, action, data, type, token);
            BlkiLog.debug("createRequest: action=" + cRq.getAction());
            BlkiLog.debug("createRequest: request.type=" + cRq.getType().toString());
            if (data != null) {
                BlkiLog.debug("createRequest: request=" + Arrays.toString(cRq.getData()));
                BlkiLog.debug("createRequest: request hex=" + Util.dataToHexString(cRq.getData()));
            }
            requests.add(cRq);
        }

        else if (type.equals(RequestQueueItem.RQIType.READ_BPP)
                || type.equals(RequestQueueItem.RQIType.WRITE_BPP)) {
            // The BPP reply arrives as a notification, so the notification item is queued before
            // the write that triggers the reply.
            this.enableNotifications(requests, uuid, action, token);

            // BPP
            byte cmd = getCommandByte(action);
            // 0xff is the "no command" marker used by getRequestName, so it cannot be sent as a
            // command. The notification item already added is discarded together with the list.
            if (cmd == -1) {
                BlkiLog.error("createRequest: not supported BPP command: " + action);
                return null;
            }
            BPPCommand bpp_cmd = new BPPCommand(serviceUUID, uuid, cmd);
            BPPRequest req;
            if (type.equals(RequestQueueItem.RQIType.READ_BPP)){
                req = BPPRequest.read(bpp_cmd);
            }
            else {
                // writes are always created "with response"
                req = BPPRequest.write(data, bpp_cmd, true);
            }

            // Both READ_BPP and WRITE_BPP go out as a characteristic write of the framed bytes.
            // The result of a BPP read only comes back through onCharacteristicChanged.
            RequestQueueItem bppRq = new RequestQueueItem(serviceUUID,
                    uuid,
                    action,
                    req.dataRepresentation(),
                    RequestQueueItem.RQIType.WRITE_CHARACTERISTIC,
                    token);
            BlkiLog.debug("createRequest: action=" + bppRq.getAction());
            BlkiLog.debug("createRequest: request.type=" + bppRq.getType().toString());
            if (data != null) {
                BlkiLog.debug("createRequest: request=" + Arrays.toString(bppRq.getData()));
                BlkiLog.debug("createRequest: request hex=" + Util.dataToHexString(bppRq.getData()));
            }
            requests.add(bppRq);
        }

        else if (type.equals(RequestQueueItem.RQIType.OAD)) {
            // enable notification if it's required
            this.enableNotifications(requests, uuid, action, token);
            // write
            RequestQueueItem cRq = new RequestQueueItem(serviceUUID,
                    uuid,
                    action,
                    data,
                    RequestQueueItem.RQIType.WRITE_CHARACTERISTIC,
                    token);
            BlkiLog.debug("createRequest: action=" + cRq.getAction());
            BlkiLog.debug("createRequest: request.type=" + cRq.getType().toString());
            if (data != null) {
                BlkiLog.debug("createRequest: request=" + Arrays.toString(cRq.getData()));
                BlkiLog.debug("createRequest: request hex=" + Util.dataToHexString(cRq.getData()));
            }
            requests.add(cRq);
        }


        else {
            // Any other type, e.g. UNKNOWN, is rejected, so callers must treat null as
            // "unsupported".
            BlkiLog.error("createRequest: not supported type: " + type.toString());
            return null;
        }

        // List order is the execution order: the notification enable always comes before its
        // write.
        return requests;
    }

    /**
     * Called by the ble connection when a read of a characteristic of the service is done.
     *
     * @param characteristic characteristic read from
     * @param status      status of the operation
     */
    protected Intent onCharacteristicRead(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
        // Is the responded characteristic handled by the profile?
        if (characteristic.getService().getUuid().equals(this.getService())) {
            // Characteristics of a matching service that are not in the prefix list return null,
            // which leaves them to other handlers.
            UUID uuid = characteristic.getUuid();
            if (!this.hasCharacteristic(uuid)) {
                return null;
            }
            Intent response = new Intent(".com.welnovan.configsdk.config.ACTION_REQUEST_DONE");
            // 0xff makes the name the bare prefix, because a plain read carries no BPP command.
            String action = getRequestName(uuid, (byte) 0xff);
            response.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_NAME", action);
            BlkiLog.debug("onCharacteristicRead.action=" + action);
            response.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_DATA", characteristic.getValue());
            BlkiLog.debug("onCharacteristicRead.data=" + Util.dataToHexString(characteristic.getValue()));
            response.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_TYPE", RequestQueueItem.RQIType.READ_CHARACTERISTIC);
            WelnovanProfileProtocol.BPPResultCodes resultcode;
            // The raw GATT status is only logged. Receivers see just success or
            // BPPReadNotAvailable.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                resultcode = WelnovanProfileProtocol.BPPResultCodes.BPPSuccess;
            } else {
                resultcode = WelnovanProfileProtocol.BPPResultCodes.BPPReadNotAvailable;
            }
            response.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_STATUS", resultcode.getResultcode());
            BlkiLog.debug("onCharacteristicRead.Status=" + status);
            return response;
        }
        return null;
    }

    /**
     * Called by the ble connection when a write of a characteristic of the service is done.
     *
     * @param characteristic characteristic written to
     * @param status      status of the operation
     */
    protected Intent onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
        // Is the responded characteristic handled by the profile?
        if (characteristic.getService().getUuid().equals(this.getService())) {
            UUID uuid = characteristic.getUuid();
            if (!this.hasCharacteristic(uuid)) {
                return null;
            }
            Intent response = new Intent(".com.welnovan.configsdk.config.ACTION_REQUEST_DONE");
            String action = getRequestName(uuid, (byte) 0xff);
            response.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_NAME", action);
            BlkiLog.debug("onCharacteristicWrite.action=" + action);
            response.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_DATA", characteristic.getValue());
            BlkiLog.debug("onCharacteristicWrite.data=" + Util.dataToHexString(characteristic.getValue()));
            response.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_TYPE", RequestQueueItem.RQIType.WRITE_CHARACTERISTIC);
            WelnovanProfileProtocol.BPPResultCodes resultcode;
            // The raw GATT status is only logged. Receivers see just success or
            // BPPWriteNotAvailable.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                resultcode = WelnovanProfileProtocol.BPPResultCodes.BPPSuccess;
            } else {
                resultcode = WelnovanProfileProtocol.BPPResultCodes.BPPWriteNotAvailable;
            }
            response.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_STATUS", resultcode.getResultcode());
            BlkiLog.debug("onCharacteristicWrite.Status=" + status);
            return response;
        }
        return null;
    }

    /**
     * Called by the ble connection when a characteristic of the service is changed.
     *
     * @param characteristic characteristic which as changed, given a notify
     */
    protected Intent onCharacteristicChanged(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic){
        UUID serviceUUID = characteristic.getService().getUuid();
        if (serviceUUID.equals(this.getService())) {
            UUID uuid = characteristic.getUuid();
            // Do not handle characteristic which are not defined in the profile..
            if (!this.hasCharacteristic(uuid)) {
                return null;
            }

            byte[] response_data = characteristic.getValue();
            // An empty or null value is dropped without any intent, so no completion is reported
            // for it.
            if (response_data == null || response_data.length == 0) {
                BlkiLog.error("onCharacteristicChanged: response is empty");
                return null;
            }
            BlkiLog.debug("onCharacteristicChanged: response=" + Arrays.toString(response_data));
            BlkiLog.debug("onCharacteristicChanged: response.hex=" + Util.dataToHexString(response_data));

            BPPResponse bppResponse = new BPPResponse(serviceUUID, uuid, response_data);

            Intent response = new Intent(".com.welnovan.configsdk.config.ACTION_REQUEST_DONE");
            // Uses only the low four command bits. For example, 0xc3 names "<prefix>-03". Because
            // the masked value can never be 0xff, notification names always carry a command
            // suffix.
            String action = getRequestName(uuid, bppResponse.cmd.getPlain_cmd_value());
            response.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_NAME", action);
            BlkiLog.debug("onCharacteristicChanged.action=" + action);
            // A response of only command and result bytes has no payload, so the data extra is
            // omitted rather than set to null.
            if (bppResponse.data != null) {
                response.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_DATA", bppResponse.data);
                BlkiLog.debug("onCharacteristicChanged.data=" + Util.dataToHexString(bppResponse.data));
            }
            response.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_STATUS", bppResponse.result.code.getResultcode());
            // The request type comes from the read/write bits of the response, not from the
            // original request.
            RequestQueueItem.RQIType rqiType = RequestQueueItem.RQIType.fromBPPReadWrite(bppResponse.type.rw);
            if (rqiType.equals(RequestQueueItem.RQIType.UNKNOWN)) {
                BlkiLog.error("onCharacteristicChanged.error: invalid read/write type");
            } else {
                BlkiLog.debug("onCharacteristicChanged.type=%s", rqiType.name());
            }
            // UNKNOWN is still delivered, so receivers must handle it.
            response.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_TYPE", rqiType);
            BlkiLog.debug("onCharacteristicChanged.Status=" + bppResponse.result.code.getResultcode());

            return response;
        }
        return null;
    }

    /**
     * Called by the ble connection when a write of a descriptor of the service is done.
     *
     * @param descriptor descriptor which as changed
     * @param status     status of the operation
     */
    protected boolean onDescriptorWrite(BluetoothGatt gatt,
                                        BluetoothGattDescriptor descriptor,
                                        int status) {
        UUID descriptorUUID = descriptor.getUuid();
        // Only Client Characteristic Configuration writes are judged. Other descriptors return
        // false without logging.
        if (descriptorUUID.equals(this.getDescriptorUuid())) {
            // True only when the write succeeded and the value is the enable-notification value.
            // Disabling counts as a failure.
            if (status == BluetoothGatt.GATT_SUCCESS &&
                    descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                return true;
            }
            else {
                BlkiLog.error("onDescriptorWrite failed for %s (%s)", getId(), descriptor.getCharacteristic().getUuid());
                return false;
            }
        }
        return false;
    }
}
