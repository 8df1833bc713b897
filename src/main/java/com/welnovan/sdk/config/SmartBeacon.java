/*
 * Configures a Bluetooth smart or sensor beacon. It turns typed settings into byte packets for
 * request-queue reads and writes, and turns the returned bytes back into data items. Public read
 * and write methods validate their input, then either call doRequest or answer at once with
 * broadcastResponseError. Replies return through onValueRead and onValueWrite, which send three
 * actions to stateful handlers here and pass the rest to the parent; getResponse then maps each
 * action to a parser that fills the matching item in getWelnovanData(). Event beacon settings
 * travel as five numbered 17-byte parts and iBeacon data as two numbered parts, so fields hold the
 * pending, partly received and previously read state between callbacks.
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.welnovan.sdk.common.WelnovanType;
import com.welnovan.sdk.config.WelnovanProfileProtocol.BPPResultCodes;
import com.welnovan.sdk.config.RequestQueueItem.RQIType;
import com.welnovan.sdk.config.datatype.EddystoneTxPowerLevels;
import com.welnovan.sdk.config.datatype.EddystoneUID;
import com.welnovan.sdk.config.datatype.EventBeaconSettings;
import com.welnovan.sdk.config.datatype.IBeacon;
import com.welnovan.sdk.config.datatype.SmartBeaconSecureMode;
import com.welnovan.sdk.config.datatype.SmartBeaconSettings;
import com.welnovan.sdk.logging.BlkiLog;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * config beacon class; use factory {@link com.welnovan.sdk.config.WelnovanFactory} to instantiate
 * <p>
 * See {@link com.welnovan.sdk.config.AbstractProfile} for more information about the {@code onResponse(...)} methods.
 * @see Welnovan WelnovanFactory
 */
public final class SmartBeacon extends Welnovan {

    /**
     * Action keys passed to doRequest and matched by string in onValueRead and onValueWrite. One
     * key serves both directions; WelnovanAction.from adds the read or write flag to turn it into
     * an action.
     */
    static final String ACTION_SMARTBEACON_CONFIGURE_SETTINGS = "0000b002-07";
    static final String ACTION_SMARTBEACON_CONFIGURE_FRAMES = "0000b002-0e";
    static final String ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON = "0000b002-0a";
    /**
     * This key is never sent as a request of its own. It is used only as the queue group id that
     * marks a running secure-mode sync, so onWriteRTC and onWriteSecureMode can tell a sync step
     * from a plain write.
     */
    static final String ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON_SYNC = ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON + "-00";
    static final String ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON = "0000b002-0b";
    static final String ACTION_SMARTBEACON_CONFIGURE_IBEACON_ADVERTISING = "0000b002-05";
    static final String ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_UID = "0000b002-06";
    /**
     * No request is ever made with this key. readEddystoneTxPowerPhysicalLevels answers it locally
     * with broadcastResponseData or broadcastResponseError.
     */
    static final String ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_PHYSICAL_LEVELS = "ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_PHYSICAL_LEVELS";
    /**
     * Every key from here down is requested with READ_CHARACTERISTIC or WRITE_CHARACTERISTIC,
     * while the keys above use READ_BPP or WRITE_BPP.
     */
    static final String ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_URL = "ee0c2084";
    static final String ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_LOCK = "ee0c2082";
    static final String ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_UNLOCK = "ee0c2083";
    static final String ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_LOCK_STATE = "ee0c2081";
    static final String ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_MODE = "ee0c2087";
    static final String ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_MEASURED_LEVELS = "ee0c2086";
    static final String ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_RESET = "ee0c2089";

    /** 0 = connectable scan response */
    public static final int SETTING_BEACON_SELECTED_ADVERTISING_TYPE_CONNECTABLE_SCANRESPONSE = 0;
    /** 2 = nonconnectable scan response */
    public static final int SETTING_BEACON_SELECTED_ADVERTISING_TYPE_NONCONNECTABLE_SCANRESPONSE = 2;
    /** 3 = nonconnectable no scan response */
    public static final int SETTING_BEACON_SELECTED_ADVERTISING_TYPE_NONCONNECTABLE_NOSCANRESPONSE = 3;

    /** 0x00 = no frame defined */
    public static final int SETTING_BEACON_FRAME_NONE = 0;
    /** 0x01 = eddystone uid */
    public static final int SETTING_BEACON_FRAME_EDDYSTONE_UID = 1;
    /** 0x02 = eddystone url */
    public static final int SETTING_BEACON_FRAME_EDDYSTONE_URL = 2;
    /** 0x04 = eddystone telemetry */
    public static final int SETTING_BEACON_FRAME_EDDYSTONE_TLM = 4;
    /** 0x10 = ibeacon */
    public static final int SETTING_BEACON_FRAME_IBEACON = 16;

    /** infobeacon environment (temperature/brightness/humidity) */
    public static final int SETTING_BEACON_FRAME_INFOBEACON_ENVIRONMENT = 1;
    /** infobeacon acceleration */
    public static final int SETTING_BEACON_FRAME_INFOBEACON_ACCELERATION = 2;
    /** infobeacon magnetometer */
    public static final int SETTING_BEACON_FRAME_INFOBEACON_MAGNETOMETER = 4;
    /** eventbeacon secure beacon */
    public static final int SETTING_BEACON_FRAME_EVENTBEACON_SECURE = 32;

    /** trigger is off */
    public static final int SETTING_BEACON_EVENT_TRIGGER_OFF = 0;
    /** HW button is the trigger */
    public static final int SETTING_BEACON_EVENT_TRIGGER_BUTTON = 1;
    /** reed sensor is the trigger */
    public static final int SETTING_BEACON_EVENT_TRIGGER_REED = 2;
    /** timer is the trigger */
    public static final int SETTING_BEACON_EVENT_TRIGGER_TIMER = 4;

    /** no alternation mode */
    public static final int SETTING_BEACON_EVENT_ALTERNATION_MODE_OFF = 0;
    /** minor alternation */
    public static final int SETTING_BEACON_EVENT_ALTERNATION_MODE_MINOR_CONTINUOUS = 1;
    /** minor alternation with a single event */
    public static final int SETTING_BEACON_EVENT_ALTERNATION_MODE_MINOR_RESET = 5;
    /** major alternation */
    public static final int SETTING_BEACON_EVENT_ALTERNATION_MODE_MAJOR_RESET = 7;
    /** major alternation with a single event and event bound LED signal */
    public static final int SETTING_BEACON_EVENT_ALTERNATION_MODE_MAJOR_RESET_LED = 15;
    /** not used (firmware 2014 and older) */
    public static final int SETTING_BEACON_EVENT_ALTERNATION_MODE_UNUSED = -1;

    /** lowest TX power level */
    public static final int SETTING_EDDYSTONE_TXPOWER_MODE_LOWEST = 0;
    /** low TX power level */
    public static final int SETTING_EDDYSTONE_TXPOWER_MODE_LOW = 1;
    /** medium TX power level */
    public static final int SETTING_EDDYSTONE_TXPOWER_MODE_MEDIUM = 2;
    /** high TX power level */
    public static final int SETTING_EDDYSTONE_TXPOWER_MODE_HIGH = 3;

    /**
     * Event beacon settings are exchanged as EVENT_SETTINGS_PARTS packets of this many payload
     * bytes, 5 × 17 = 85 bytes in all. Each packet also carries a leading step byte, so one packet
     * on the wire is 18 bytes.
     */
    private static final int EVENT_SETTINGS_PART_LENGTH = 17;
    private static final int EVENT_SETTINGS_PARTS = 5;

    /**
     * Reassembly buffer for event beacon parts, filled from both read and write replies. It is
     * reallocated when step 1 arrives and filled in step order, so its position shows how many
     * bytes have arrived, for example 34 after steps 1 and 2.
     */
    private ByteBuffer mBBReceivedEventBeaconSettings = null;
    /**
     * Bit 0 of the last successful secure-mode read, so 0 or 1. It stays -1 until such a read, and
     * because -1 never equals a masked bit, a successful plain write made before any read counts
     * as a mode change and reboots the device.
     */
    private int mBeaconSecureMode = -1;
    /**
     * The 85 serialized bytes of the event beacon write in progress. Each step slices its 17 bytes
     * from here, because later steps are sent from the reply callback and no longer have the
     * settings object.
     */
    private byte[] mSendedEventBeaconBytes = null;
    /**
     * UUID taken from part 1 of an iBeacon reply. It is held until part 2 arrives, when
     * getResponseIBeaconAdvertisement combines the two.
     */
    private UUID mIBeaconUUID = null;

    SmartBeacon(Context context, BluetoothDevice bluetoothDevice) {
        super(context, bluetoothDevice);
    }

    @Override
    protected boolean isTypeValid() {
        final WelnovanType type = getType();
        // Both sensor beacons and smart beacons pass, so the same actions serve either type;
        // getResponseSettings later uses isSmartBeacon() to pick its data tag.
        return type.equals(WelnovanType.SENSOR_BEACON) || type.equals(WelnovanType.SMART_BEACON);
    }

    @Override
    protected List<AbstractProfile> getSupportedProfiles() {
        // Adds to the parent's profile list instead of replacing it, so the profiles the parent
        // supports stay available.
        final List<AbstractProfile> profiles = super.getSupportedProfiles();
        profiles.add(new EddystoneProfile());
        return profiles;
    }

    @Override
    void onConnectionEstablished() {
        BlkiLog.debug("onConnectionEstablished");
        // Each unlocked feature adds its CommandSet bit value to mFeatureCommandSet, and a locked
        // one adds 0. This happens before super.onConnectionEstablished() runs, so the parent
        // already sees the full feature set.
        mFeatureCommandSet += (isEventBeaconUnlocked()) ? CommandSet.HAS_EVENT_FEATURE.value : 0L;
        mFeatureCommandSet += (isSecureBeaconUnlocked()) ? CommandSet.HAS_SECURE_FEATURE.value : 0L;
        mFeatureCommandSet += (isEnergySaveUnlocked()) ? CommandSet.HAS_ENERGYSAVE_FEATURE.value : 0L;
        super.onConnectionEstablished();
    }

    /**
     * Asks the data object whether the secure-mode item's id is locked. The result feeds the
     * connection feature set and gates writeSecureMode.
     */
    private boolean isSecureBeaconUnlocked() {
        // Without welnovan data the feature counts as locked.
        if(getWelnovanData() != null)return !getWelnovanData().isLocked(getWelnovanData().getBeaconSecureMode().getId());
        return false;
    }

    /**
     * Same lock lookup for the event beacon item. It gates reading and writing event beacon
     * settings and sets the event feature bit.
     */
    private boolean isEventBeaconUnlocked() {
        if(getWelnovanData() != null)return !getWelnovanData().isLocked(getWelnovanData().getBeaconEventBeacon().getId());
        return false;
    }

    /**
     * Same lock lookup for the energy save item. Here it only sets the energy save feature bit.
     */
    private boolean isEnergySaveUnlocked() {
        if(getWelnovanData() != null)return !getWelnovanData().isLocked(getWelnovanData().getWelnovanEnergySave().getId());
        return false;
    }

    @Override
    protected WelnovanDataItem<?> getResponse(WelnovanAction welnovanAction, byte[] responseData) throws ResponseException {
        WelnovanDataItem<?> item;
        // The write flag is passed to every parser, which forwards it as the second argument of
        // setDeviceValue, so a stored value records whether it came from a read or a write.
        final boolean write = welnovanAction.isWriteAction();
        // The read and write actions of a setting share one parser, and sync replies share the
        // secure-mode parser.
        switch (welnovanAction) {
            case SmartBeaconReadFrames:
            case SmartBeaconWriteFrames:
                item = getResponseFrames(write, responseData);
                break;
            case SmartBeaconReadSettings:
            case SmartBeaconWriteSettings:
                item = getResponseSettings(write, responseData);
                break;
            case SmartBeaconReadSecureMode:
            case SmartBeaconWriteSecureMode:
            case SmartBeaconSyncSecureMode:
                item = getResponseSecureMode(write, responseData);
                break;
            // Physical levels, measured-levels read and measured-levels write all use the same
            // four-byte layout: lowest, low, medium, high.
            case SmartBeaconReadEddystoneTxPowerPhysicalLevels:
            case SmartBeaconReadEddystoneTxPowerMeasuredLevels:
            case SmartBeaconWriteEddystoneTxPowerMeasuredLevels:
                item = getResponseEddystoneTxPowerLevels(write, responseData);
                break;
            case SmartBeaconReadEddystoneTxPowerMode:
            case SmartBeaconWriteEddystoneTxPowerMode:
                item = getResponseEddystoneTxPowerMode(write, responseData);
                break;
            case SmartBeaconReadEddystoneUID:
            case SmartBeaconWriteEddystoneUID:
                item = getResponseEddystoneUID(write, responseData);
                break;
            case SmartBeaconReadEddystoneUrl:
            case SmartBeaconWriteEddystoneUrl:
                item = getResponseEddystoneUrl(write, responseData);
                break;
            case SmartBeaconReadEddystoneLockState:
                item = getResponseEddystoneLockState(write, responseData);
                break;
            case SmartBeaconWriteEddystoneLock:
            case SmartBeaconWriteEddystoneUnlock:
            // Lock, unlock and Eddystone reset produce no data item; null is returned for them.
            case SmartBeaconResetEddystone:
                item = null;
                break;
            case SmartBeaconReadIBeaconAdvertisement:
            case SmartBeaconWriteIBeaconAdvertisement:
                item = getResponseIBeaconAdvertisement(write, responseData);
                break;
            case SmartBeaconReadEventBeaconSettings:
            case SmartBeaconWriteEventBeaconSettings:
                item = getResponseEventBeaconSettings(write, responseData);
                break;
            default:
                // Any action not listed here is parsed by the parent.
                item = super.getResponse(welnovanAction, responseData);
        }

        return item;
    }

    ///////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_FRAMES
    ///////////////////////////////////////

    /**
     * reads the selected frames
     *
     * @param responseListener responselistener
     */
    public void readFrames(ResponseListener responseListener) {
        BlkiLog.debug("readFrames");
        // A null payload with READ_BPP asks for the current frame setting.
        doRequest(ACTION_SMARTBEACON_CONFIGURE_FRAMES, null, RQIType.READ_BPP, responseListener);
    }

    /**
     * writes the selected frames
     *
     * @param selectedFrames    frame definition e.g. {@code {@value #SETTING_BEACON_FRAME_EDDYSTONE_UID} | {@value #SETTING_BEACON_FRAME_IBEACON}}.
     *                          At least one of {@value #SETTING_BEACON_FRAME_EDDYSTONE_UID} {@value #SETTING_BEACON_FRAME_EDDYSTONE_URL} {@value #SETTING_BEACON_FRAME_EDDYSTONE_TLM} {@value #SETTING_BEACON_FRAME_IBEACON} must be set
     * @param responseListener responselistener
     */
    public void writeFrames(int selectedFrames, ResponseListener responseListener) {
        BlkiLog.debug("writeSettings: selectedFrames=" + selectedFrames);

        // The allowed frame bits sum to 1 + 2 + 4 + 16 = 23, and at least one of them must be set.
        // For example 17 (UID plus iBeacon) passes, while 32 alone gives 32 & 23 = 0 and is
        // rejected with an error broadcast, so nothing is queued.
        if (((selectedFrames & (SETTING_BEACON_FRAME_EDDYSTONE_UID + SETTING_BEACON_FRAME_EDDYSTONE_URL + SETTING_BEACON_FRAME_EDDYSTONE_TLM + SETTING_BEACON_FRAME_IBEACON)) == 0)) {
            BlkiLog.error("writeFrames: selectedFrames is invalid");
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_FRAMES, BPPResultCodes.BPPInvalidDataFormatOrRange, RQIType.WRITE_BPP, responseListener);
            return;
        }

        // Encoded as a single UINT8 value.
        doRequest(ACTION_SMARTBEACON_CONFIGURE_FRAMES, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, selectedFrames), RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseFrames(boolean deviceValue, byte[] data) {
        BlkiLog.debug("getResponseFrames: data=" + Util.dataToHexString(data));

        // Always tagged eddystone_frames, unlike getResponseSettings, which picks its tag by
        // device type.
        getWelnovanData().addTag("eddystone_frames");
        WelnovanDataItem<Integer> item = getWelnovanData().getBeaconSmartBeaconFrames();
        // Only the first reply byte is used. The cast sign-extends it, which leaves the defined
        // frame values, all below 128, unchanged. setDeviceValue stores the value in the shared
        // data item, and the same item is returned to the caller.
        item.setDeviceValue((int) data[0], deviceValue);
        return item;
    }

    ///////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_SETTINGS
    ///////////////////////////////////////

    /**
     * reads the current device settings
     *
     * @param responseListener responselistener
     */
    public void readSettings(ResponseListener responseListener) {
        BlkiLog.debug("readSettings");
        doRequest(ACTION_SMARTBEACON_CONFIGURE_SETTINGS, null, RQIType.READ_BPP, responseListener);
    }

    /**
     * writes device settings
     *
     * @param smartBeaconSettings device settings
     * @param responseListener    responselistener
     */
    public void writeSettings(SmartBeaconSettings smartBeaconSettings, ResponseListener responseListener) {
        // validate() must return 0. Null input or any nonzero code rejects the write before
        // anything is queued.
        if (smartBeaconSettings == null || smartBeaconSettings.validate() != 0) {
            BlkiLog.error("writeSettings: smartBeaconSettings is invalid");
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_SETTINGS, BPPResultCodes.BPPInvalidDataFormatOrRange, RQIType.WRITE_BPP, responseListener);
            return;
        }

        // read dayTime
        int dayTimeStartHour = 0;
        int dayTimeStartMinute = 0;
        int dayTimeStopHour = 0;
        int dayTimeStopMinute = 0;
        // The day-time fields are read by reflection. If one read throws, that field and every
        // field after it stay 0, and the write still goes out with those values.
        try {
            dayTimeStartHour = (int) Util.getField(smartBeaconSettings, "dayTimeStartHour");
            dayTimeStartMinute = (int) Util.getField(smartBeaconSettings, "dayTimeStartMinute");
            dayTimeStopHour = (int) Util.getField(smartBeaconSettings, "dayTimeStopHour");
            dayTimeStopMinute = (int) Util.getField(smartBeaconSettings, "dayTimeStopMinute");
        } catch (Exception e) {
            BlkiLog.error("writeSettings.dayTime.error");
        }

        BlkiLog.debug("writeSettings: selectedFrames=" + smartBeaconSettings.getSelectedFrames() +
                ", selectedAdvertisingType=" + smartBeaconSettings.getSelectedAdvertisingType() +
                ", dayTimeStartHour=" + dayTimeStartHour +
                ", dayTimeStartMinute=" + dayTimeStartMinute +
                ", dayTimeStopHour=" + dayTimeStopHour +
                ", dayTimeStopMinute=" + dayTimeStopMinute);

        // Six-byte layout: advertising type, RFU, frame mask, RFU, day start, day stop.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[6]);
        byteBuffer.put((byte) smartBeaconSettings.getSelectedAdvertisingType());
        byteBuffer.put((byte) 0); // RFU
        byteBuffer.put((byte) smartBeaconSettings.getSelectedFrames());
        byteBuffer.put((byte) 0); // RFU
        // A time is packed into one byte as hour × 10 + minute / 10, so minutes keep only their
        // tens. For example, 07:35 becomes 7 × 10 + 3 = 73, and 23:50 gives 235, which still fits
        // an unsigned byte.
        byteBuffer.put((byte) ((dayTimeStartHour * 10) + (dayTimeStartMinute / 10))); // dayTimeStart
        byteBuffer.put((byte) ((dayTimeStopHour * 10) + (dayTimeStopMinute / 10))); // dayTimeStop
        doRequest(ACTION_SMARTBEACON_CONFIGURE_SETTINGS, byteBuffer.array(), RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseSettings(boolean deviceValue, byte[] data) throws ResponseException {
        BlkiLog.debug("getResponseSettings: data=" + Util.dataToHexString(data));

        try {
            // The tag depends on the device type because the same layout also carries infobeacon
            // frames.
            getWelnovanData().addTag(isSmartBeacon() ? "eddystone_frames" : "info_beacon_frames");

            SmartBeaconSettings smartBeaconSettings = new SmartBeaconSettings();
            // Byte 2 is the frame mask, and only the low two bits of byte 0 give the advertising
            // type; RFU bytes 1 and 3 are ignored.
            smartBeaconSettings.setSelectedFrames(data[2] & 0xFF);
            smartBeaconSettings.setSelectedAdvertisingType(data[0] & 0x03);

            try {
                // Reverses the hour × 10 + minute / 10 packing. For example, 73 gives 73 / 10 = 7
                // hours and (73 % 10) × 10 = 30 minutes. The & 0xFF keeps bytes above 127
                // positive, so 235 decodes to 23:50.
                Util.setField(smartBeaconSettings, "dayTimeStartHour", ((data[4] & 0xFF) / 10));
                Util.setField(smartBeaconSettings, "dayTimeStartMinute", ((data[4] & 0xFF) % 10) * 10);
                Util.setField(smartBeaconSettings, "dayTimeStopHour", ((data[5] & 0xFF) / 10));
                Util.setField(smartBeaconSettings, "dayTimeStopMinute", ((data[5] & 0xFF) % 10) * 10);
            } catch (Exception e) {
                BlkiLog.error("getResponseSettings.dayTime.error");
            }

            WelnovanDataItem ret = getWelnovanData().getBeaconSmartBeaconSettings();
            ret.setDeviceValue(smartBeaconSettings, deviceValue);

            return ret;
        } catch (Exception e) {
            // Any other failure, such as a reply shorter than six bytes, becomes
            // InvalidDataFormatOrRange. A failure in the day-time fields alone is only logged, and
            // the item is still filled.
            throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
        }
    }

    ///////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON(_SYNC)
    ///////////////////////////////////////

    /**
     * reads the current secure beacon state
     *
     * @param responseListener responselistener
     */
    public void readSecureMode(ResponseListener responseListener) {
        BlkiLog.debug("readSecureMode");
        doRequest(ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON, null, RQIType.READ_BPP, responseListener);
    }

    /**
     * secure beacon data received (the mode is kept to detect a mode change on write)
     *
     * @param data   data
     * @param status status
     */
    private void onReadSecureMode(byte[] data, byte status) {
        BlkiLog.debug("onReadSecureMode: status=" + status);
        // The reply is forwarded first, and only then is the mode kept.
        onResponse(WelnovanAction.SmartBeaconReadSecureMode, data, status);

        // Only a successful read with data updates the stored bit. A failed read leaves the
        // previous value, or -1, in place.
        if (status == 0 && data != null) {
            // get secure beacon mode
            mBeaconSecureMode = (data[0] & 0x01);
        }
    }

    /**
     * writes a new secure beacon state
     *
     * @param mode              secure beacon enabled {@code true}/disabled{@code false}
     * @param responseListener responselistener
     */
    public void writeSecureMode(boolean mode, ResponseListener responseListener) {
        BlkiLog.debug("writeSecureMode: mode=" + mode);
        // A locked feature gets BPPWriteNotAvailable at once. The private overload below has no
        // lock check, and the sync path calls it directly.
        if (!isSecureBeaconUnlocked()) {
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON, BPPResultCodes.BPPWriteNotAvailable, RQIType.WRITE_BPP, responseListener);
            BlkiLog.error("writeSecureMode: secure beacon is locked");
            return;
        }

        // true maps to 0x01 and false to 0x00. No queue group is given, so onWriteSecureMode
        // handles the reply as a plain write.
        writeSecureMode(mode ? 0x01 : 0x00, null, responseListener);
    }

    /**
     * writes a new secure beacon state
     *
     * @param value             secure beacon mode bytes
     * @param groupId           group id for serial requests
     * @param responseListener responselistener
     */
    private void writeSecureMode(int value, String groupId, ResponseListener responseListener) {
        BlkiLog.debug("writeSecureMode: value=" + value + ", groupId=" + groupId);
        // groupId ties the request to a queue group. The sync path passes
        // ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON_SYNC, and onWriteSecureMode recognises it
        // through mActiveQueueGroup.
        doRequest(ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, value), RQIType.WRITE_BPP, groupId, responseListener);
    }

    /**
     * handles the response of a secure beacon state write
     *
     * @param data   data
     * @param status status
     */
    private void onWriteSecureMode(byte[] data, byte status) {
        BlkiLog.debug("onWriteSecureMode: data=%1$s, status=%2$s", data, status);

        // Inside the sync group the reply is reported as a sync and never reaches the reboot check
        // below.
        if (mActiveQueueGroup != null && mActiveQueueGroup.equals(ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON_SYNC)) {
            onResponse(WelnovanAction.SmartBeaconSyncSecureMode, data, status);
        } else {
            onResponse(WelnovanAction.SmartBeaconWriteSecureMode, data, status);

            // reset, if secure mode changed
            if (status == 0 && data != null && mBeaconSecureMode != (data[0] & 0x01)) {
                // After a successful plain write, bit 0 of the reply is compared with the last
                // read bit, and a difference reboots the device through writeSystemReset with no
                // listener. For example, stored 0 and reply 0x01 reboots, while stored 1 and reply
                // 0x01 does not.
                writeSystemReset(SETTING_WELNOVAN_SYSTEM_RESET_REBOOT, null);
            }
        }
    }

    private WelnovanDataItem<?> getResponseSecureMode(boolean deviceValue, byte[] data) throws ResponseException {
        try {
            SmartBeaconSecureMode smartBeaconSecureMode = new SmartBeaconSecureMode();
            // Bit 0 alone means enabled, and synced needs both bits 0 and 1. So 0x01 is enabled
            // but not synced, 0x03 is both, and 0x02 is neither.
            smartBeaconSecureMode.setEnabled((data[0] & 0x01) == 0x01);
            smartBeaconSecureMode.setSynced((data[0] & 0x03) == 0x03);

            WelnovanDataItem<SmartBeaconSecureMode> ret = getWelnovanData().getBeaconSecureMode();
            ret.setDeviceValue(smartBeaconSecureMode, deviceValue);
            return ret;
        } catch (Exception e) {
            // An empty or null reply fails on data[0] and is reported as InvalidDataFormatOrRange.
            throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
        }
    }

    /**
     * writes system time to device and enables secure beacon
     *
     * @param responseListener responselistener
     */
    public void syncSecureMode(ResponseListener responseListener) {
        BlkiLog.debug("syncSecureMode");
        // Starts the sync by writing the clock inside the sync queue group. onWriteRTC takes over
        // when the clock write replies.
        syncRTC(ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON_SYNC, responseListener);
    }

    /**
     * handles the response of a system time write; during secure mode sync the secure mode is written next
     *
     * @param data   data
     * @param status status
     */
    private void onWriteRTC(byte[] data, byte status) {
        BlkiLog.debug("onWriteRTC: status=" + status);

        // Within the sync group, a successful clock write queues the secure-mode value 0x03 in the
        // same group with no listener, and a failed one ends the sync with an error. Outside the
        // group, the reply is reported as a plain SyncRTC response.
        if (mActiveQueueGroup != null && mActiveQueueGroup.equals(ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON_SYNC)) {
            if (status == 0) {
                writeSecureMode(0x03, ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON_SYNC, null);
            } else {
                onResponseError(WelnovanAction.SmartBeaconSyncSecureMode, status);
            }
        } else {
            onResponse(WelnovanAction.SyncRTC, data, status);
        }
    }

    ///////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON
    ///////////////////////////////////////

    /**
     * reads the current event beacon parameters
     *
     * @param responseListener responselistener
     */
    public void readEventBeaconSettings(ResponseListener responseListener) {
        BlkiLog.debug("readEventBeaconSettings");
        // Reading is refused with BPPReadNotAvailable while the event beacon feature is locked, so
        // no request reaches the device.
        if (!isEventBeaconUnlocked()) {
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON, BPPResultCodes.BPPReadNotAvailable, RQIType.READ_BPP, responseListener);
            BlkiLog.error("readEventBeaconSettings: event beacon is locked");
            return;
        }

        doRequest(ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON, null, RQIType.READ_BPP, responseListener);
    }

    /**
     * writes new event beacon parameters
     *
     * @param eventBeaconSettings event beacon parameters
     * @param responseListener    responselistener
     */
    public void writeEventBeaconSettings(EventBeaconSettings eventBeaconSettings, ResponseListener responseListener) {
        BlkiLog.debug("writeEventBeaconSettings: writeEventBeaconSettings=" + (eventBeaconSettings == null ? "null" : eventBeaconSettings.toString()));
        if (!isEventBeaconUnlocked()) {
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON, BPPResultCodes.BPPWriteNotAvailable, RQIType.WRITE_BPP, responseListener);
            BlkiLog.error("writeEventBeaconSettings: event beacon is locked");
            return;
        }

        // Only one multi-part write may run at a time. While the active queue group is the event
        // beacon action, a new write is refused so its parts cannot interleave with the running
        // sequence or overwrite mSendedEventBeaconBytes.
        if (mActiveQueueGroup != null && mActiveQueueGroup.equals(ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON)) {
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON, BPPResultCodes.BPPWriteNotAvailable, RQIType.WRITE_BPP, responseListener);
            BlkiLog.error("writeEventBeaconSettings: writeEventBeaconSettings still running");
            return;
        }

        // Checked after the lock and busy tests, so a locked or busy device reports
        // BPPWriteNotAvailable even for null input.
        if (eventBeaconSettings == null || eventBeaconSettings.validate() != 0) {
            BlkiLog.error("writeEventBeaconSettings: event beacon is invalid error=" + (eventBeaconSettings == null ? "null" : eventBeaconSettings.validate()));
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON, BPPResultCodes.BPPInvalidDataFormatOrRange, RQIType.WRITE_BPP, responseListener);
            return;
        }

        // The bytes are kept in a field because steps 2 to 5 are sent from the reply callback. The
        // sequence always starts at step 1.
        mSendedEventBeaconBytes = getEventBeaconSettingsBytes(eventBeaconSettings);
        BlkiLog.debug("writeEventBeaconSettings: bytes=" + Util.dataToHexString(mSendedEventBeaconBytes));
        writeEventBeaconSettings(1, responseListener);
    }

    private void writeEventBeaconSettings(int step, ResponseListener responseListener) {
        BlkiLog.debug("writeEventBeaconSettings: step=" + step);
        // Checked on every step. The buffer must hold exactly 5 × 17 = 85 bytes, and a null from
        // getEventBeaconSettingsBytes also stops the sequence here with an error broadcast.
        if (mSendedEventBeaconBytes == null || mSendedEventBeaconBytes.length != EVENT_SETTINGS_PARTS * EVENT_SETTINGS_PART_LENGTH) {
            BlkiLog.error("writeEventBeaconSettings: eventBeaconSettings not valid");
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON, BPPResultCodes.BPPInvalidDataFormatOrRange, RQIType.WRITE_BPP, responseListener);
            return;
        }

        // Each packet is 18 bytes: the step number, then 17 bytes of the serialized settings.
        ByteBuffer byteBuffer = ByteBuffer.allocate(EVENT_SETTINGS_PART_LENGTH + 1);
        byteBuffer.put((byte) step);
        // Step k sends the slice from (k - 1) × 17 to k × 17 with the end excluded. For example,
        // step 3 sends bytes 34 to 50.
        byteBuffer.put(Arrays.copyOfRange(mSendedEventBeaconBytes, (step - 1) * EVENT_SETTINGS_PART_LENGTH, step * EVENT_SETTINGS_PART_LENGTH));
        // The event beacon action doubles as the group id, and this is the value the busy check in
        // the public write compares against.
        doRequest(ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON, byteBuffer.array(), RQIType.WRITE_BPP, ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON, responseListener);
    }

    private void onResponseEventBeaconSettings(WelnovanAction welnovanAction, byte[] data, byte status) {
        BlkiLog.debug("onResponseEventBeaconSettings: status=" + status + ", data=" + (data == null ? "null" : Util.dataToHexString(data)));
        // A successful reply must hold the step byte plus 17 bytes. Any other length, or null
        // data, turns the status into BPPInvalidDataFormatOrRange.
        if (status == 0) {
            if (data == null || data.length != EVENT_SETTINGS_PART_LENGTH + 1) {
                BlkiLog.error("onResponseEventBeaconSettings.error: status=" + status + ", data=null or invalid length");
                status = BPPResultCodes.BPPInvalidDataFormatOrRange.getResultcode();
            } else {
                BlkiLog.debug("onResponseEventBeaconSettings: data=" + Util.dataToHexString(data));
                byte step = data[0];

                // Step 1 always starts a fresh 85-byte buffer and drops any earlier partial data.
                if (step == 1) {
                    mBBReceivedEventBeaconSettings = ByteBuffer.allocate(EVENT_SETTINGS_PARTS * EVENT_SETTINGS_PART_LENGTH);
                }

                BlkiLog.debug("onResponseEventBeaconSettings: position=" + mBBReceivedEventBeaconSettings.position());
                // Parts must arrive in order. Step k is accepted only if it lies in 1 to 5 and the
                // buffer already holds (k - 1) × 17 bytes, so step 3 needs position 34. A repeated
                // or skipped step becomes an invalid-format status.
                if (step < 1 || step > EVENT_SETTINGS_PARTS || (mBBReceivedEventBeaconSettings.position() != (step - 1) * EVENT_SETTINGS_PART_LENGTH)) {
                    BlkiLog.error("onResponseEventBeaconSettings.error: step " + step + " error, receivedEventBeaconSettingsPosition=" + mBBReceivedEventBeaconSettings.position() + " data=" + Util.dataToHexString(data));
                    status = BPPResultCodes.BPPInvalidDataFormatOrRange.getResultcode();
                } else {
                    BlkiLog.debug("onResponseEventBeaconSettings: step " + step + " ok, data=" + Util.dataToHexString(data));

                    // Appends reply bytes 1 to 17, without the step byte.
                    mBBReceivedEventBeaconSettings.put(Arrays.copyOfRange(data, 1, EVENT_SETTINGS_PART_LENGTH + 1));

                    // After the fifth part the whole 85-byte buffer is reported below.
                    if (step == EVENT_SETTINGS_PARTS) {
                        // continue with code after
                    } else {
                        // For a write, each accepted part queues the next step with no listener.
                        // For a read, nothing is requested here, and the method waits for the next
                        // callback.
                        if (welnovanAction.isWriteAction()) {
                            step += 1;
                            BlkiLog.debug("onWriteEventBeaconSettings: step " + (step - 1) + " ok => do next step");
                            writeEventBeaconSettings(step, null);
                        }

                        // Intermediate parts end here, so no response is reported for them.
                        return;
                    }
                }
            }
        }

        BlkiLog.debug("onResponseEventBeaconSettings.exit: status=" + status);
        // Completion and errors both arrive here. On error, the buffer as collected so far, or
        // null if none was started, is passed with the failing status.
        onResponse(welnovanAction, mBBReceivedEventBeaconSettings != null ? mBBReceivedEventBeaconSettings.array() : null, status);
    }

    private WelnovanDataItem<?> getResponseEventBeaconSettings(boolean deviceValue, byte[] data) throws ResponseException {
        BlkiLog.debug("getResponseEventBeaconSettings: data=" + Util.dataToHexString(data));
        try {
            // getBytesEventBeaconSettings returns null on a parse or validation failure. That case
            // and any other exception are both reported as InvalidDataFormatOrRange.
            EventBeaconSettings eventBeaconSettings = getBytesEventBeaconSettings(data);
            if (eventBeaconSettings == null) {
                throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
            }
            WelnovanDataItem<EventBeaconSettings> ret = getWelnovanData().getBeaconEventBeacon();
            ret.setDeviceValue(eventBeaconSettings, deviceValue);
            return ret;
        } catch (Exception e) {
            throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
        }
    }

    /**
     * Serializes settings into the fixed 85-byte layout that the write sends in five parts and
     * getBytesEventBeaconSettings reads back, so the offsets in both methods must match. Returns
     * null when validate() fails.
     */
    private byte[] getEventBeaconSettingsBytes(EventBeaconSettings eventBeaconSettings) {
        final int validate = eventBeaconSettings.validate();
        if (validate != 0) {
            BlkiLog.error("getEventBeaconSettingsBytes: validation failed: error=" + validate);
            return null;
        }

        // Byte offsets: UUID 0-15, major 16-17, minor 18-19, power 20, namespace 21-30, instance
        // 31-36, URL 37-54, URL length 55, interval 56-57, type 58, primary flag 60, trigger 62,
        // duration 64-65, timer 66-67, alternation 68-69, frames 70, RFU 71-84.
        ByteBuffer byteBuffer = ByteBuffer.allocate(EVENT_SETTINGS_PARTS * EVENT_SETTINGS_PART_LENGTH);
        // 16 bytes
        byteBuffer.putLong(eventBeaconSettings.getIBeaconUuid().getMostSignificantBits());
        byteBuffer.putLong(eventBeaconSettings.getIBeaconUuid().getLeastSignificantBits());
        // 2x2 bytes
        byteBuffer.put((byte) ((eventBeaconSettings.getIBeaconMajor() >> 8) & 0xFF)); // major byte 2
        // Major and minor are stored high byte first, so major 0x1234 becomes 0x12, 0x34.
        byteBuffer.put((byte) (eventBeaconSettings.getIBeaconMajor() & 0xFF)); // major byte 1
        byteBuffer.put((byte) ((eventBeaconSettings.getIBeaconMinor() >> 8) & 0xFF)); // minor byte 2
        byteBuffer.put((byte) (eventBeaconSettings.getIBeaconMinor() & 0xFF)); // minor byte 1
        // 1 byte
        byteBuffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_SINT8, eventBeaconSettings.getIBeaconMeasuredPower()));
        // 10+6 bytes
        byteBuffer.put(Util.stringToHexData(eventBeaconSettings.getEddystoneNamespace()));
        // The namespace and instance hex strings fill bytes 21-30 and 31-36.
        byteBuffer.put(Util.stringToHexData(eventBeaconSettings.getEddystoneInstance()));
        // 18 bytes
        byte[] byteUrl = Util.eddystoneURLToBytes(eventBeaconSettings.getEddystoneUrl());
        // The encoded URL starts at byte 37 and is zero-padded to 18 bytes. For example, a 10-byte
        // encoding is followed by 8 zero bytes.
        byteBuffer.put(byteUrl);
        for (int i = 0; i < (2 * 9) - byteUrl.length; i++) {
            byteBuffer.put((byte) 0x0);
        }
        // Byte 55 holds the real encoded length, so the reader can drop the padding.
        byteBuffer.put((byte) byteUrl.length); // url length
        // 6 bytes
        byteBuffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, (eventBeaconSettings.getAdvertisingInterval())));
        // Byte 58 holds the type, byte 60 the primary-advertising-disabled flag as 1 or 0, and
        // bytes 59 and 61 are RFU.
        byteBuffer.put((byte) (eventBeaconSettings.getAdvertisingType()));
        byteBuffer.put((byte) (0)); // RFU
        byteBuffer.put((byte) (eventBeaconSettings.isPrimaryAdvertisingDisabled() ? 1 : 0));
        byteBuffer.put((byte) (0)); // RFU
        // 4 bytes
        byteBuffer.put((byte) (eventBeaconSettings.getTrigger()));
        // Byte 63 is RFU; the UINT16 event duration follows at 64.
        byteBuffer.put((byte) (0)); // RFU
        byteBuffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, (eventBeaconSettings.getEventDuration())));
        // 4 bytes
        byteBuffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, eventBeaconSettings.getTimerInterval()));
        // Firmware 2014 and older takes only an on/off flag at byte 68, set to 1 when the modulo
        // is positive. Newer firmware gets the mode, and negative values such as
        // SETTING_BEACON_EVENT_ALTERNATION_MODE_UNUSED (-1) are clamped to 0.
        if (FIRMWARE.INT <= 2014) {
            byteBuffer.put((byte) (eventBeaconSettings.getIBeaconAlternationModulo() <= 0 ? 0x00 : 0x01));
        } else {
            byteBuffer.put((byte) (Math.max(eventBeaconSettings.getIBeaconAlternationMode(), 0)));
        }
        // The modulo is written in both cases and cast to a single byte.
        byteBuffer.put((byte) (eventBeaconSettings.getIBeaconAlternationModulo()));
        // 1 byte
        byteBuffer.put((byte) (eventBeaconSettings.getSelectedFrames()));
        // 14 bytes RFU
        for (int i = 0; i < 2 * 7; i++) {
            // Fourteen RFU zeros fill bytes 71-84 and bring the total to 85.
            byteBuffer.put((byte) 0x00);
        }

        return byteBuffer.array();
    }

    /**
     * Reverses getEventBeaconSettingsBytes over the same offsets. Any exception, such as data
     * shorter than 71 bytes, or a nonzero validate() result yields null.
     */
    private EventBeaconSettings getBytesEventBeaconSettings(byte[] data) {
        try {
            EventBeaconSettings eventBeaconSettings = new EventBeaconSettings();
            // 16 bytes
            eventBeaconSettings.setIBeaconUuid(UUID.fromString(Util.hexStringToUUIDString(Util.dataToHexString(Arrays.copyOfRange(data, 0, 2 * 8)))));
            // 2x2 bytes
            eventBeaconSettings.setIBeaconMajor(Util.unsignedBytesToInt(data[2 * 8 + 1], data[2 * 8]));
            // Major and minor are rebuilt from their high-byte-first pairs, with the byte at the
            // higher offset passed first.
            eventBeaconSettings.setIBeaconMinor(Util.unsignedBytesToInt(data[2 * 8 + 2 + 1], data[2 * 8 + 2]));
            // 1 byte
            eventBeaconSettings.setIBeaconMeasuredPower((short) Util.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, data, 2 * 8 + 4));
            // 10+6 bytes
            eventBeaconSettings.setEddystoneNamespace(Util.dataToHexString(Arrays.copyOfRange(data, 21, 31)));
            // Namespace bytes 21-30 and instance bytes 31-36 are turned back into hex strings.
            eventBeaconSettings.setEddystoneInstance(Util.dataToHexString(Arrays.copyOfRange(data, 31, 37)));
            // 18 bytes url + 1 byte url length
            final int lengthUrl = ((data[55] & 0xFF));
            // Byte 55 holds the URL length, so only that many of the 18 bytes at 37-54 are decoded
            // and the padding is dropped.
            eventBeaconSettings.setEddystoneUrl(Util.bytesToEddystoneURL(Arrays.copyOfRange(data, 37, 55), lengthUrl));
            // 6 bytes
            eventBeaconSettings.setAdvertisingInterval(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, 56));
            // Only the low two bits of byte 58 and bit 0 of byte 60 are used.
            eventBeaconSettings.setAdvertisingType(data[58] & 0x03);
            eventBeaconSettings.setPrimaryAdvertisingDisabled((data[60] & 0x01) == 0x01);
            // 4 bytes
            eventBeaconSettings.setTrigger(data[62]);
            // The event duration at 64 and the timer interval at 66 are each read as UINT16.
            eventBeaconSettings.setEventDuration(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, 64));
            // 4 bytes
            eventBeaconSettings.setTimerInterval(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, 66));
            // Old firmware stores only a flag at byte 68, so the mode becomes
            // SETTING_BEACON_EVENT_ALTERNATION_MODE_UNUSED and the modulo is kept only when the
            // flag is set, otherwise 0. Newer firmware reads mode and modulo as unsigned bytes.
            if (FIRMWARE.INT <= 2014) {
                eventBeaconSettings.setIBeaconAlternationMode(SETTING_BEACON_EVENT_ALTERNATION_MODE_UNUSED);
                if ((data[68] & 0x01) == 0x01) {
                    eventBeaconSettings.setIBeaconAlternationModulo(data[69] & 0xFF);
                } else {
                    eventBeaconSettings.setIBeaconAlternationModulo(0);
                }
            } else {
                eventBeaconSettings.setIBeaconAlternationMode(data[68] & 0xFF);
                eventBeaconSettings.setIBeaconAlternationModulo(data[69] & 0xFF);
            }
            // 1 byte
            eventBeaconSettings.setSelectedFrames(data[70] & 0xFF);

            // The parsed values must still pass validate(); otherwise the error code is logged and
            // null is returned.
            final int validate = eventBeaconSettings.validate();
            if (validate == 0) {
                return eventBeaconSettings;
            }

            BlkiLog.error("getBytesEventBeaconSettings: validation failed: error=" + validate);
        } catch (Exception e) {
            BlkiLog.error("getBytesEventBeaconSettings.error: " + e.getMessage());
        }

        return null;
    }

    ///////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_IBEACONADVERTISING_CHAR
    ///////////////////////////////////////

    /**
     * reads the iBeacon advertising data using request queue queue
     *
     * @param responseListener responselistener
     */
    public void readIBeaconAdvertisement(ResponseListener responseListener) {
        BlkiLog.debug("readIBeaconAdvertisement");
        doRequest(ACTION_SMARTBEACON_CONFIGURE_IBEACON_ADVERTISING, null, RQIType.READ_BPP, responseListener);
    }

    /**
     * writes the iBeaconadvertising data using request queue queue
     *
     * @param iBeacon iBeacon data
     * @param responseListener responselistener
     */
    public void writeIBeaconAdvertisement(IBeacon iBeacon, ResponseListener responseListener) {
        // Null input or a nonzero validate() result rejects the write before either part is
        // queued.
        if (iBeacon == null || iBeacon.validate() != 0) {
            BlkiLog.error("writeIBeaconAdvertisement: iBeacon is invalid");
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_IBEACON_ADVERTISING, BPPResultCodes.BPPInvalidDataFormatOrRange, RQIType.WRITE_BPP, responseListener);
            return;
        }

        BlkiLog.debug("writeIBeaconAdvertisement: uuid=" + iBeacon.getUuid().toString() + ", major=" + iBeacon.getMajor() + ", minor=" + iBeacon.getMinor() + ", measuredPower=" + iBeacon.getMeasuredPower());

        // data is split into a 1st part (uuid) and a 2nd part (major, minor, measured power)
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[17]);
        // Part 1 is marker 0x01 followed by the 16 UUID bytes, most significant half first,
        // filling all 17 bytes.
        byteBuffer.put((byte) 0x01); // 1st Part
        byteBuffer.putLong(iBeacon.getUuid().getMostSignificantBits());
        byteBuffer.putLong(iBeacon.getUuid().getLeastSignificantBits());
        doRequest(ACTION_SMARTBEACON_CONFIGURE_IBEACON_ADVERTISING, byteBuffer.array(), RQIType.WRITE_BPP, responseListener);

        // Part 2 uses a fresh 17-byte buffer: marker 0x02, major and minor high byte first, and
        // one signed measured-power byte. The remaining 11 bytes stay zero.
        byteBuffer = ByteBuffer.wrap(new byte[17]);
        byteBuffer.put((byte) 0x02); // 2nd Part
        byteBuffer.put((byte) ((iBeacon.getMajor() >> 8) & 0xFF));
        byteBuffer.put((byte) (iBeacon.getMajor() & 0xFF));
        byteBuffer.put((byte) ((iBeacon.getMinor() >> 8) & 0xFF));
        byteBuffer.put((byte) (iBeacon.getMinor() & 0xFF));
        byteBuffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_SINT8, iBeacon.getMeasuredPower()));
        // This second request carries no listener; the caller's listener is attached to part 1
        // only.
        doRequest(ACTION_SMARTBEACON_CONFIGURE_IBEACON_ADVERTISING, byteBuffer.array(), RQIType.WRITE_BPP);
    }

    private void onResponseIBeaconAdvertisement(WelnovanAction welnovanAction, byte[] data, byte status) {
        BlkiLog.debug("onResponseIBeaconAdvertisement: status=" + status);

        // A failed status goes straight to onResponseError. Otherwise only the first byte tells
        // the parts apart: 0x01 stores the UUID and reports nothing, and any other value is
        // treated as part 2 and reported. Part 1 must therefore be handled before part 2 for the
        // report to include the UUID.
        if (status != 0) {
            onResponseError(welnovanAction, status);
        } else {
            BlkiLog.debug("onResponseIBeaconAdvertisement: data=" + Util.dataToHexString(data));
            if (data[0] == 0x01) { // part 1: uuid
                getIBeaconAdvertisementFirstPart(welnovanAction, data);
            } else { // part 2: major, minor, measured power
                onResponse(welnovanAction, data, status);
            }
        }
    }

    private void getIBeaconAdvertisementFirstPart(WelnovanAction welnovanAction, byte[] data) {
        BlkiLog.debug("getResponseIBeaconAdvertisement: data=" + Util.dataToHexString(data));
        try {
            // The field is cleared first, so a failed parse leaves null rather than an older UUID.
            // Bytes 1-16 then form the UUID, most significant half first.
            mIBeaconUUID = null;
            ByteBuffer byteBuffer = ByteBuffer.wrap(Arrays.copyOfRange(data, 1, 17));
            mIBeaconUUID = new UUID(byteBuffer.getLong(), byteBuffer.getLong());
        } catch (Exception e) {
            // A reply too short to hold the UUID is reported as BPPInvalidDataFormatOrRange for
            // this action.
            onResponseError(welnovanAction, BPPResultCodes.BPPInvalidDataFormatOrRange.getResultcode());
        }
    }

    private WelnovanDataItem<?> getResponseIBeaconAdvertisement(boolean deviceValue, byte[] data) throws ResponseException {
        BlkiLog.debug("getResponseIBeaconAdvertisement: data=" + Util.dataToHexString(data));
        try {
            IBeacon iBeacon = new IBeacon();
            // The UUID comes from the stored part 1, not from this data. Major is read from bytes
            // 1-2 and minor from 3-4, each with the high byte at the lower offset, and the signed
            // measured power from byte 5.
            iBeacon.setUuid(mIBeaconUUID);
            iBeacon.setMajor(Util.unsignedBytesToInt(data[2], data[1]));
            iBeacon.setMinor(Util.unsignedBytesToInt(data[4], data[3]));
            iBeacon.setMeasuredPower((short) Util.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, data, 5));

            WelnovanDataItem<IBeacon> ret = getWelnovanData().getBeaconIBeacon();
            ret.setDeviceValue(iBeacon, deviceValue);
            return ret;
        } catch (Exception e) {
            throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
        }
    }

    ////////////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_UID_CHAR
    ////////////////////////////////////////////

    /**
     * reads the eddystone uid advertising data using request queue queue
     *
     * @param responseListener responselistener
     */
    public void readEddystoneUID(ResponseListener responseListener) {
        BlkiLog.debug("readEddystoneUID");
        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_UID, null, RQIType.READ_BPP, responseListener);
    }

    /**
     * writes the eddystone advertising data using request queue queue
     *
     * @param eddystoneUID eddystoneUID data
     * @param responseListener responselistener
     */
    public void writeEddystoneUID(EddystoneUID eddystoneUID, ResponseListener responseListener) {
        if (eddystoneUID == null || eddystoneUID.validate() != 0) {
            BlkiLog.error("writeEddystoneUID: eddystoneUID is invalid");
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_UID, BPPResultCodes.BPPInvalidDataFormatOrRange, RQIType.WRITE_BPP, responseListener);
            return;
        }

        BlkiLog.debug("writeEddystoneUID: namespace=" + eddystoneUID.getNamespace() + ", instance=" + eddystoneUID.getInstance());

        // The payload is 16 bytes: 10 namespace bytes, then 6 instance bytes, each converted from
        // its hex string.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
        byteBuffer.put(Util.stringToHexData(eddystoneUID.getNamespace()));
        byteBuffer.put(Util.stringToHexData(eddystoneUID.getInstance()));
        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_UID, byteBuffer.array(), RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseEddystoneUID(boolean deviceValue, byte[] data) throws ResponseException {
        BlkiLog.debug("getResponseEddystoneUID: data=" + Util.dataToHexString(data));
        try {
            EddystoneUID eddystoneUID = new EddystoneUID();
            // The read uses the same split: bytes 0-9 are the namespace and 10-15 the instance.
            eddystoneUID.setNamespace(Util.dataToHexString(Arrays.copyOfRange(data, 0, 10)));
            eddystoneUID.setInstance(Util.dataToHexString(Arrays.copyOfRange(data, 10, 16)));

            WelnovanDataItem<EddystoneUID> ret = getWelnovanData().getBeaconEddystoneUID();
            ret.setDeviceValue(eddystoneUID, deviceValue);
            return ret;
        } catch (Exception e) {
            throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
        }
    }

    ////////////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_URL_CHAR ee0c2084
    ////////////////////////////////////////////

    /**
     * reads the eddystone url advertising data using request queue queue
     *
     * @param responseListener responselistener
     */
    public void readEddystoneUrl(ResponseListener responseListener) {
        BlkiLog.debug("readEddystoneUrl");
        // The URL is read as a plain characteristic, not through a BPP request.
        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_URL, null, RQIType.READ_CHARACTERISTIC, responseListener);
    }

    /**
     * writes the eddystone advertising data using request queue queue
     *
     * @param url eddystone url
     * @param responseListener responselistener
     */
    public void writeEddystoneUrl(String url, ResponseListener responseListener) {
        BlkiLog.debug("writeEddystoneUrl: url=" + url);

        // A null or empty URL is refused before encoding.
        if (url == null || url.isEmpty()) {
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_URL, BPPResultCodes.BPPInvalidDataFormatOrRange, RQIType.WRITE_CHARACTERISTIC, responseListener);
            return;
        }

        // Encoded with the same helper the event beacon layout uses, but with no padding or length
        // byte.
        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_URL, Util.eddystoneURLToBytes(url), RQIType.WRITE_CHARACTERISTIC, responseListener);
    }

    private WelnovanDataItem<?> getResponseEddystoneUrl(boolean deviceValue, byte[] data) throws ResponseException {
        BlkiLog.debug("getResponseEddystoneUrl: data=" + Util.dataToHexString(data));
        try {
            // The whole reply is decoded; unlike the event beacon layout, there is no separate
            // length byte here.
            String url = Util.bytesToEddystoneURL(data);

            WelnovanDataItem<String> ret = getWelnovanData().getBeaconEddystoneUrl();
            ret.setDeviceValue(url, deviceValue);
            return ret;
        } catch (Exception e) {
            throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
        }
    }

    ////////////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_LOCK_STATE_CHAR ee0c2081
    ////////////////////////////////////////////

    /**
     * reads the eddystone lock state using request queue queue
     *
     * @param responseListener responselistener
     */
    public void readEddystoneLockState(ResponseListener responseListener) {
        BlkiLog.debug("readEddystoneLockState");
        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_LOCK_STATE, null, RQIType.READ_CHARACTERISTIC, responseListener);
    }

    private WelnovanDataItem<?> getResponseEddystoneLockState(boolean deviceValue, byte[] data) throws ResponseException {
        BlkiLog.debug("getResponseEddystoneLockState: data=" + Util.dataToHexString(data));
        try {
            // lockState is true for any nonzero first byte and false only for 0.
            final boolean lockState = (data[0] & 0xFF) != 0;

            WelnovanDataItem<Boolean> ret = getWelnovanData().getBeaconEddystoneLockState();
            ret.setDeviceValue(lockState, deviceValue);
            return ret;
        } catch (Exception e) {
            throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
        }
    }

    ////////////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_LOCK_CHAR ee0c2082
    ////////////////////////////////////////////

    /**
     * writes eddystone key using request queue queue
     *
     * @param key               uuid
     * @param responseListener responselistener
     */
    public void writeEddystoneLock(UUID key, ResponseListener responseListener) {
        BlkiLog.debug("writeEddystoneLock");

        // A null key is refused at once; otherwise the UUID is written as a byte array.
        if (key == null) {
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_LOCK, BPPResultCodes.BPPInvalidDataFormatOrRange, RQIType.WRITE_CHARACTERISTIC, responseListener);
            return;
        }

        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_LOCK, Util.uuidToHexByteArray(key), RQIType.WRITE_CHARACTERISTIC, responseListener);
    }

    ////////////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_UNLOCK_CHAR ee0c2083
    ////////////////////////////////////////////

    /**
     * writes eddystone key using request queue queue
     *
     * @param key               uuid
     * @param responseListener responselistener
     */
    public void writeEddystoneUnlock(UUID key, ResponseListener responseListener) {
        BlkiLog.debug("writeEddystoneUnlock");

        // Same null check as writeEddystoneLock, but the key goes to the unlock characteristic.
        if (key == null) {
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_UNLOCK, BPPResultCodes.BPPInvalidDataFormatOrRange, RQIType.WRITE_CHARACTERISTIC, responseListener);
            return;
        }

        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_UNLOCK, Util.uuidToHexByteArray(key), RQIType.WRITE_CHARACTERISTIC, responseListener);
    }

    ////////////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_PHYSICAL_LEVELS
    ////////////////////////////////////////////

    /**
     * Reads the TX Power in dBm physical values using request queue queue
     *
     * @param responseListener responselistener
     */
    public void readEddystoneTxPowerPhysicalLevels(final ResponseListener responseListener) {
        BlkiLog.debug("readEddystoneTxPowerPhysicalLevels");

        // Answered locally rather than from the device. Only SMART_BEACON firmware gets data;
        // other types get BPPReadNotAvailable.
        if (!FIRMWARE.TYPE.equals(WelnovanType.SMART_BEACON)) {
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_PHYSICAL_LEVELS, BPPResultCodes.BPPReadNotAvailable, RQIType.READ_BPP, responseListener);
        } else {
            // fixed physical levels, depending on the firmware base
            byte[] data = FIRMWARE.BASE >= 6 ? new byte[]{(byte) 0xEC, (byte) 0xF6, 0, 5} : new byte[]{(byte) 0xEB, (byte) 0xF7, 0, 5};
            broadcastResponseData(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_PHYSICAL_LEVELS, data, RQIType.READ_BPP, responseListener);
        }
    }

    ////////////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_MEASURED_LEVELS_CHAR ee0c2086
    ////////////////////////////////////////////

    /**
     * Reads the TX Power in dBm measured values (RSSI from 1m) using request queue queue
     *
     * @param responseListener responselistener
     */
    public void readEddystoneTxPowerMeasuredLevels(ResponseListener responseListener) {
        BlkiLog.debug("readEddystoneTxPowerMeasuredLevels");
        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_MEASURED_LEVELS, null, RQIType.READ_CHARACTERISTIC, responseListener);
    }

    /**
     * Writes the TX Power in dBm measured values using request queue queue
     *
     * @param eddystoneTxPowerLevels TX Power levels in dBm
     * @param responseListener         responselistener
     */
    public void writeEddystoneTxPowerMeasuredLevels(EddystoneTxPowerLevels eddystoneTxPowerLevels, ResponseListener responseListener) {
        if (eddystoneTxPowerLevels == null || eddystoneTxPowerLevels.validate() != 0) {
            BlkiLog.error("writeEddystoneTxPowerMeasuredLevels: eddystoneTxPowerLevels is invalid");
            broadcastResponseError(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_MEASURED_LEVELS, BPPResultCodes.BPPInvalidDataFormatOrRange, RQIType.WRITE_BPP, responseListener);
            return;
        }

        BlkiLog.debug("writeEddystoneTxPowerMeasuredLevels: lowest=" + eddystoneTxPowerLevels.getLowest() + ", low=" + eddystoneTxPowerLevels.getLow() + ", medium=" + eddystoneTxPowerLevels.getMedium() + ", high=" + eddystoneTxPowerLevels.getHigh());

        // Four bytes in lowest, low, medium, high order, matching the parser below, each cast to a
        // single byte.
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[4]);
        byteBuffer.put((byte) eddystoneTxPowerLevels.getLowest());
        byteBuffer.put((byte) eddystoneTxPowerLevels.getLow());
        byteBuffer.put((byte) eddystoneTxPowerLevels.getMedium());
        byteBuffer.put((byte) eddystoneTxPowerLevels.getHigh());
        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_MEASURED_LEVELS, byteBuffer.array(), RQIType.WRITE_CHARACTERISTIC, responseListener);
    }

    /**
     * The first four bytes are taken as signed values, lowest to high. This parser has no catch,
     * so a reply shorter than four bytes raises ArrayIndexOutOfBoundsException rather than a
     * ResponseException.
     */
    private WelnovanDataItem<?> getResponseEddystoneTxPowerLevels(boolean deviceValue, byte[] data) {
        EddystoneTxPowerLevels eddystoneTxPowerLevels = new EddystoneTxPowerLevels();
        eddystoneTxPowerLevels.setLowest(data[0]);
        eddystoneTxPowerLevels.setLow(data[1]);
        eddystoneTxPowerLevels.setMedium(data[2]);
        eddystoneTxPowerLevels.setHigh(data[3]);

        BlkiLog.debug("getResponseEddystoneTxPowerLevels: data=" + Util.dataToHexString(data));

        WelnovanDataItem<EddystoneTxPowerLevels> ret = getWelnovanData().getBeaconEddystoneTxPowerLevels();
        ret.setDeviceValue(eddystoneTxPowerLevels, deviceValue);
        return ret;
    }

    ////////////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_MODE_CHAR ee0c2087
    ////////////////////////////////////////////

    /**
     * Reads the TX Power eddystone mode using request queue queue
     *
     * @param responseListener responselistener
     */
    public void readEddystoneTxPowerMode(ResponseListener responseListener) {
        BlkiLog.debug("readEddystoneTxPowerMode");
        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_MODE, null, RQIType.READ_CHARACTERISTIC, responseListener);
    }

    /**
     * Writes the TX Power eddystone mode using request queue queue
     *
     * @param eddystoneTxPowerMode TX Power mode: {@value #SETTING_EDDYSTONE_TXPOWER_MODE_LOWEST} {@value #SETTING_EDDYSTONE_TXPOWER_MODE_LOW} {@value #SETTING_EDDYSTONE_TXPOWER_MODE_MEDIUM} {@value #SETTING_EDDYSTONE_TXPOWER_MODE_HIGH}
     * @param responseListener       responselistener
     */
    public void writeEddystoneTxPowerMode(int eddystoneTxPowerMode, ResponseListener responseListener) {
        BlkiLog.debug("writeEddystoneTxPowerMode: mode=" + eddystoneTxPowerMode);
        // The mode is not checked against the four mode constants before it is encoded as one
        // UINT8.
        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_TXPOWER_MODE, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, eddystoneTxPowerMode), RQIType.WRITE_CHARACTERISTIC, responseListener);
    }

    private WelnovanDataItem<?> getResponseEddystoneTxPowerMode(boolean deviceValue, byte[] data) {
        // The first byte is read as signed, which leaves the four modes 0-3 unchanged.
        final byte mode = data[0];
        BlkiLog.debug("onResponseEddystoneTxPowerMode: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Integer> ret = getWelnovanData().getBeaconEddystoneTxPowerMode();
        ret.setDeviceValue((int) mode, deviceValue);
        return ret;
    }


    ////////////////////////////////////////////
    // ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_RESET ee0c2089
    ////////////////////////////////////////////

    /**
     * Resets all eddystone settings using request queue queue
     *
     * @param responseListener responselistener
     */
    public void resetEddystone(ResponseListener responseListener) {
        BlkiLog.debug("resetEddystone");
        // Writes the single value 0x01 to the reset characteristic.
        doRequest(ACTION_SMARTBEACON_CONFIGURE_EDDYSTONE_RESET, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, 0x01), RQIType.WRITE_CHARACTERISTIC, responseListener);
    }

    ///////////////////////////////
    // request queue callbacks
    ///////////////////////////////

    @Override
    protected void onValueRead(String actionUuid, byte[] data, byte status) {
        BlkiLog.debug("SmartBeacon.onValueRead: " + actionUuid);

        // The action is built with the read flag, while the raw key still drives the switch. Only
        // three keys need stateful handling here.
        final WelnovanAction welnovanAction = WelnovanAction.from(false, actionUuid);
        switch (actionUuid) {
            case ACTION_SMARTBEACON_CONFIGURE_IBEACON_ADVERTISING:
                // Reads use the same part handlers as writes, so both directions share the stored
                // UUID and the reassembly buffer.
                onResponseIBeaconAdvertisement(welnovanAction, data, status);
                break;

            case ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON:
                onReadSecureMode(data, status);
                break;

            case ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON:
                onResponseEventBeaconSettings(welnovanAction, data, status);
                break;

            default:
                // Any other read reply is handled by the parent.
                super.onValueRead(actionUuid, data, status);
        }
    }

    @Override
    protected void onValueWrite(String actionUuid, byte[] data, byte status) {
        BlkiLog.debug("SmartBeacon.onValueWrite: " + actionUuid + ", data=" + (data == null ? "null" : Util.dataToHexString(data)));

        // The action is built with the write flag. Event beacon, secure mode and iBeacon replies
        // go to their stateful handlers.
        final WelnovanAction welnovanAction = WelnovanAction.from(true, actionUuid);
        switch (actionUuid) {
            case ACTION_SMARTBEACON_CONFIGURE_EVENT_BEACON:
                onResponseEventBeaconSettings(welnovanAction, data, status);
                break;

            case ACTION_SMARTBEACON_CONFIGURE_SECURE_BEACON:
                onWriteSecureMode(data, status);
                break;

            case ACTION_SMARTBEACON_CONFIGURE_IBEACON_ADVERTISING:
                onResponseIBeaconAdvertisement(welnovanAction, data, status);
                break;

            // RTC write
            case "0000b002-03":
                // The clock write reply is caught here so a running secure-mode sync can continue
                // from it.
                onWriteRTC(data, status);
                break;

            default:
                // Any other write reply is handled by the parent.
                super.onValueWrite(actionUuid, data, status);
        }
    }
}
