/*
 * Drives a firmware update of a Bluetooth device through four phases: prepare the device, identify
 * the image, transfer it block by block, and activate it. Each phase sends a request with
 * doRequest and returns when a request-done intent reaches onRequestDone. onRequestDone maps the
 * intent's action name to an action group, and onStepFinished passes that group to the matching
 * handler. The prepare phase chains itself: each finished sub-step issues the next, from the MTU
 * request through connection priority to the block-size query. Every handler reports its outcome
 * to the OadResponseListener given at construction, through either onResponse or onError.
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.welnovan.sdk.config.WelnovanProfileProtocol.BPPResultCodes;
import com.welnovan.sdk.config.RequestQueueItem.RQIType;
import com.welnovan.sdk.logging.BlkiLog;

import java.util.List;

final class OadDevice extends Welnovan {

    /**
     * The part after the dash in some action names matches the single command byte that step
     * writes (01, 03 and 04). This keeps several actions on the same prefix distinct in
     * onRequestDone's switch.
     */
    static final String ACTION_IDENTIFY_IMAGE = "f000ffc1";
    static final String ACTION_TRANSFER_IMAGE_BLOCK_REQUEST = "f000ffc2";
    static final String ACTION_ACTIVATE_IMAGE = "f000ffc5-04";
    static final String ACTION_TRANSFER_IMAGE_START = "f000ffc5-03";
    static final String ACTION_TRANSFER_IMAGE_BLOCK_RESPONSE = "f000ffc5-12";
    static final String ACTION_PREPARE_DEVICE_BLOCK_SIZE = "f000ffc5-01";
    static final String ACTION_PREPARE_DEVICE_REQUEST_MTU = "f000ffc5-ACTION_REQUEST_MTU";
    static final String ACTION_PREPARE_DEVICE_REQUEST_CONNECTION_PRIORITY = "f000ffc5-ACTION_REQUEST_CONNECTION_PRIORITY";

    /**
     * These group names are the keys onStepFinished switches on. ACTION_GROUP_PREPARE_DEVICE also
     * serves as the starting "last action" that begins the prepare chain.
     */
    static final String ACTION_GROUP_PREPARE_DEVICE = "ACTION_GROUP_PREPARE_DEVICE";
    static final String ACTION_GROUP_IDENTIFY_IMAGE = "ACTION_GROUP_IDENTIFY_IMAGE";
    static final String ACTION_GROUP_TRANSFER_IMAGE = "ACTION_GROUP_TRANSFER_IMAGE";
    static final String ACTION_GROUP_ACTIVATE_IMAGE = "ACTION_GROUP_ACTIVATE_IMAGE";

    /**
     * Passed to the listener as the block number once the device reports that the whole image has
     * been transferred (programming status 14).
     */
    final static int BLOCKNUMBER_FINISHED = -1;

    /**
     * Sent as a single UINT8 value in the MTU request, so it must stay within 0..255.
     */
    private static final int MTU_SIZE = 255;

    // member fields
    private OadResponseListener mOadResponseListener;


    /**
     * c'tor
     *
     * @param context context
     * @param device to encapsulate
     * @param oadResponseListener receives the results of the programming steps
     */
    OadDevice(Context context, BluetoothDevice device, OadResponseListener oadResponseListener) {
        super(context, device);
        // Every phase reports its result to this listener, on success and on error.
        mOadResponseListener = oadResponseListener;
    }

    @Override
    protected List<AbstractProfile> getSupportedProfiles() {
        List<AbstractProfile> profiles= super.getSupportedProfiles();
        // Adds OadProfile to the profiles the superclass supports, so the OAD actions can be
        // requested on this device.
        profiles.add(new OadProfile());
        return profiles;
    }

    // --------------------------------------------------------------------------------------------
    // Programming Steps

    /**
     * prepares the device. This step is needed to be done before start image transfer
     *
     */
    void prepareDevice(){
        doPrepareDeviceStep(ACTION_GROUP_PREPARE_DEVICE, null, (byte) 0);
    }

    /**
     * Runs the prepare chain as a small state machine, where lastAction is the sub-step that just
     * finished and status is its result. For example, GROUP_PREPARE_DEVICE leads to the MTU
     * request, MTU leads to connection priority, priority leads to writing {0x01} for the block
     * size, and the block-size reply ends the chain. A nonzero status skips the switch, which
     * leaves newAction null so the error path below runs.
     */
    void doPrepareDeviceStep(String lastAction, byte[] data, byte status) {
        BlkiLog.debug("doPrepareDeviceStep prevAction=%s, status=%d",
                lastAction, status);
        byte[] newdata = null;
        String newAction = null;
        RQIType newType = RQIType.OAD;
        if(status == 0) { // only if status == OK
            switch (lastAction) {
                case ACTION_GROUP_PREPARE_DEVICE:  // step 1
                    newAction = ACTION_PREPARE_DEVICE_REQUEST_MTU;
                    // Requests an MTU of 255, sent as a one-byte value.
                    newdata = Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, MTU_SIZE);
                    newType = RQIType.REQUEST_MTU;
                    break;
                case ACTION_PREPARE_DEVICE_REQUEST_MTU:  // step 2
                    newAction = ACTION_PREPARE_DEVICE_REQUEST_CONNECTION_PRIORITY;
                    newType = RQIType.REQUEST_CONNECTION_PRIORITY;
                    // The connection priority value 1 is sent as one byte.
                    newdata = Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                    break;
                case ACTION_PREPARE_DEVICE_REQUEST_CONNECTION_PRIORITY:  // step 3
                    newAction = ACTION_PREPARE_DEVICE_BLOCK_SIZE;
                    newdata = Util.stringToHexData("01"); // = {0x01}
                    break;
                case ACTION_PREPARE_DEVICE_BLOCK_SIZE:  // final step
                    // The device's block size is read from exactly two bytes. Any other length, or
                    // null data, is reported as a PrepareDevice error.
                    if(data != null && data.length == 2){
                        int blocksize = Util.unsignedBytesToInt(data[0], data[1]);
                        // The request queue is resumed before the listener is told, on both the
                        // success and the error branch.
                        continueRequestQueue();
                        mOadResponseListener.onResponse(FirmwareUpdateProgress.PrepareDevice, blocksize);
                    } else {
                        BlkiLog.error("doPrepareDeviceStep invalid block size data");
                        continueRequestQueue();
                        mOadResponseListener.onError(FirmwareUpdateProgress.PrepareDevice, OadError.PrepareDevice.General);
                    }
                    return;
                // newAction stays null here, so control falls through to the generic PrepareDevice
                // error below.
                default: // must never happen!
                    BlkiLog.error("doPrepareDeviceStep invalid prevAction=%s", lastAction);
            }
        }

        // Passes the group name along with the request, so its completion is routed back into
        // doPrepareDeviceStep.
        if(newAction != null){
            doRequest(newAction, newdata, newType, ACTION_GROUP_PREPARE_DEVICE);
        } else {
            // Reached on a nonzero status or an unknown action. The queue is resumed so later
            // requests are not blocked, and the listener gets a General error.
            continueRequestQueue(); // continue queue due to error!
            mOadResponseListener.onError(FirmwareUpdateProgress.PrepareDevice, OadError.PrepareDevice.General);
        }
    }

    /**
     * indicates of a step event was finished
     *
     * @param actionGroup string
     * @param action string
     */
    void onStepFinished(String actionGroup, String action, byte[] data, byte status){
        BlkiLog.debug("onStepFinished actionGroup=%s, action=%s, status=%d", actionGroup, action, status);

        // An unknown group matches no case and is ignored, with no listener callback.
        switch (actionGroup){
            case ACTION_GROUP_PREPARE_DEVICE:
                doPrepareDeviceStep(action, data, status);
                break;
            case ACTION_GROUP_IDENTIFY_IMAGE:
                onIdentifyImage(status, data);
                break;
            case ACTION_GROUP_TRANSFER_IMAGE:
                onTransferImage(status, data);
                break;
            case ACTION_GROUP_ACTIVATE_IMAGE:
                onActivateImage(status, data);
                break;
        }
    }

    @Override
    protected void onRequestMtu(int mtu, int status) {
        // Turns the negotiated MTU into a request-done intent with the same extras onRequestDone
        // reads. It is named as the MTU action, so it re-enters the prepare chain at step 2.
        byte[] data = Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, mtu); // return value
        Intent intent = new Intent(".com.welnovan.configsdk.config.ACTION_REQUEST_DONE");
        intent.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_NAME", ACTION_PREPARE_DEVICE_REQUEST_MTU);
        intent.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_STATUS", (byte) status);
        intent.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_DATA", data);
        intent.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_TYPE", RQIType.REQUEST_MTU);
        broadcastUpdate(intent);
    }

    @Override
    protected void onRequestConnectionPriority(int priority, boolean success) {
        byte[] data = Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, priority); // return value
        Intent intent = new Intent(".com.welnovan.configsdk.config.ACTION_REQUEST_DONE");
        intent.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_NAME", ACTION_PREPARE_DEVICE_REQUEST_CONNECTION_PRIORITY);
        // Success maps to status 0. Failure maps to the BPPWriteNotAvailable code, so the status
        // check in doPrepareDeviceStep takes the error path.
        intent.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_STATUS", success ? (byte) 0 : BPPResultCodes.BPPWriteNotAvailable.getResultcode());
        intent.putExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_DATA", data);
        intent.putExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_TYPE", RQIType.REQUEST_CONNECTION_PRIORITY);
        broadcastUpdate(intent);
    }

    /**
     * start OAD transfer.
     *
     * @param imageHeaderBytes the image header of the new firmware image
     */
    void identifyImage(byte[] imageHeaderBytes) {
        BlkiLog.debug("identifyImage: imageHeaderBytes=%s", Util.dataToHexString(imageHeaderBytes));
        doRequest(ACTION_IDENTIFY_IMAGE, imageHeaderBytes, RQIType.OAD);
    }

    void onIdentifyImage(byte blestatus, byte[] oadstatus){
        // Success needs BLE status 0 and exactly one OAD status byte equal to 0. Null data, a
        // different length or a nonzero byte all report a General IdentifyImage error.
        if(blestatus == 0 && oadstatus != null && oadstatus.length == 1 && oadstatus[0]== 0){
            mOadResponseListener.onResponse(FirmwareUpdateProgress.IdentifyImage, null);
        } else { // return OADError, if status != 0
            BlkiLog.debug("onIdentifyImage: error with blestatus=%d, oadstatus=%s", blestatus, Util.dataToHexString(oadstatus));
            mOadResponseListener.onError(FirmwareUpdateProgress.IdentifyImage, OadError.IdentifyImage.General);
        }
    }

    /**
     * write next chunk of firmware file to device
     *
     * @param block of data, or null to start the transfer
     */
    void transferImage(byte[] block) {
        if(block == null){
            BlkiLog.debug("transferImage: start transfer");
            // A null block starts the transfer with command byte 03. The device's reply is handled
            // by onTransferImage, which tells the listener which block to send first.
            doRequest(ACTION_TRANSFER_IMAGE_START, Util.stringToHexData("03"), RQIType.OAD);
        } else {
            BlkiLog.debug("transferImage: transfer next block of size=%d", block.length);
            doRequest(ACTION_TRANSFER_IMAGE_BLOCK_REQUEST, block, RQIType.OAD);
        }
    }

    /**
     * on response of transfer image.
     *
     * @param blestatus  status of Bluetooth Action (if 0 then ok)
     * @param oadstatus status of OAD Action
     */
    void onTransferImage(byte blestatus, byte[] oadstatus) {
        // A valid reply has five bytes: one programming status byte followed by a four-byte block
        // number. For example, status 0 passes the block number to the listener as the next block
        // to send, and status 14 reports BLOCKNUMBER_FINISHED. Any other status, a nonzero BLE
        // status or a different length falls through to the General TransferImage error.
        if(blestatus == 0 && oadstatus != null && oadstatus.length == 5){
            byte programmingStatus = oadstatus[0]; // 0 - next block, 14 = image fully transfered
            if(programmingStatus == 0){ // ok status next block requested
                int blockNumber = Util.unsignedBytesToInt(oadstatus[1], oadstatus[2], oadstatus[3], oadstatus[4]);
                mOadResponseListener.onResponse(FirmwareUpdateProgress.TransferImage, blockNumber); // indicates next onResponse( blocknumber )
                return;
            } else if(programmingStatus == 14){ // image transfer finished
                mOadResponseListener.onResponse(FirmwareUpdateProgress.TransferImage, BLOCKNUMBER_FINISHED);
                return;
            }
        }
        BlkiLog.debug("onTransferImage: error with blestatus=%d, oadstatus=%s", blestatus, Util.dataToHexString(oadstatus));
        mOadResponseListener.onError(FirmwareUpdateProgress.TransferImage, OadError.TransferImage.General);
    }

    /**
     * Activates Image.
     */
    void activateImage() {
        BlkiLog.debug("activateImage");
        // activate image sequence
        doRequest(ACTION_ACTIVATE_IMAGE, Util.stringToHexData("04"), RQIType.OAD);
    }

    void onActivateImage(byte blestatus, byte[] oadstatus){
        // Uses the same one-byte zero check as onIdentifyImage. Any other reply is logged as an
        // error and reported as ActivateImage.General.
        if(blestatus == 0 && oadstatus != null && oadstatus.length == 1 && oadstatus[0]== 0){
            mOadResponseListener.onResponse(FirmwareUpdateProgress.ActivateImage, null);
        } else {
            BlkiLog.error("onActivateImage return status=%s", Util.dataToHexString(oadstatus));
            mOadResponseListener.onError(FirmwareUpdateProgress.ActivateImage, OadError.ActivateImage.General);
        }
    }

    // --------------------------------------------------------------------------------------------
    // Overridden Welnovan methods

    /**
     * Maps a finished OAD request to its action group and handles the step; other requests are
     * passed to the super class.
     *
     * @param intent Intent
     */
    @Override
    protected void onRequestDone(Intent intent) {
        String action = intent.getStringExtra(".com.welnovan.configsdk.config.EXTRA_REQUEST_NAME");
        BlkiLog.debug("onRequestDone: action=%s", action);

        // An intent without a request name is dropped, and no step handler runs.
        if(action == null) return;

        String actionGroup;
        switch(action){
            case ACTION_IDENTIFY_IMAGE:
                actionGroup = ACTION_GROUP_IDENTIFY_IMAGE;
                break;
            case ACTION_TRANSFER_IMAGE_START:
            case ACTION_TRANSFER_IMAGE_BLOCK_RESPONSE:
                actionGroup = ACTION_GROUP_TRANSFER_IMAGE;
                break;
            case ACTION_ACTIVATE_IMAGE:
                actionGroup = ACTION_GROUP_ACTIVATE_IMAGE;
                break;
            case ACTION_PREPARE_DEVICE_BLOCK_SIZE:
            case ACTION_PREPARE_DEVICE_REQUEST_MTU:
            case ACTION_PREPARE_DEVICE_REQUEST_CONNECTION_PRIORITY:
                actionGroup = ACTION_GROUP_PREPARE_DEVICE;
                break;
            default:
                // Actions that are not OAD actions are handled entirely by the superclass.
                super.onRequestDone(intent);
                return;
        }

        // If the status extra is missing, the BPPCommandNotSupported result code is used in its
        // place.
        byte status = intent.getByteExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_STATUS", BPPResultCodes.BPPCommandNotSupported.getResultcode());
        byte[] data = intent.getByteArrayExtra(".com.welnovan.configsdk.config.EXTRA_RESPONSE_DATA");

        BlkiLog.debug("ACTION_REQUEST_DONE: Action=" + action+ ", Status="+status);
        onStepFinished(actionGroup, action, data, status);
    }
}
