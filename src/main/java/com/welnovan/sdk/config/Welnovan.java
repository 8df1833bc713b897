/*
 * Drives one configuration device from connection to teardown and turns its characteristic values
 * into typed WelnovanData items. Public read and write calls encode a value and hand it to the
 * matching profile, which builds queue items; the GATT completion callbacks release the next item
 * once the previous operation finishes. A result travels from a GATT callback through a
 * profile-built intent to this instance's receiver, then through onRequestDone and onValueRead or
 * onValueWrite. It ends either in a setup handler or in onResponse, which decodes it with a
 * getResponse helper and calls the registered listener. mActiveQueueGroup and
 * mIsQueueReadyForNextRequest are the shared state that keeps one GATT operation in flight and
 * lets a running group, such as setup, go ahead of other requests.
 */
package com.welnovan.sdk.config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welnovan.sdk.cloud.WelnovanCloudUserRole;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.common.WelnovanSubType;
import com.welnovan.sdk.common.WelnovanType;
import com.welnovan.sdk.config.WelnovanProfileProtocol.BPPResultCodes;
import com.welnovan.sdk.config.datatype.ConnectionParameter;
import com.welnovan.sdk.config.datatype.CurrentConnectionParameter;
import com.welnovan.sdk.config.datatype.EnergySaveSettings;
import com.welnovan.sdk.config.datatype.StateCounter;
import com.welnovan.sdk.discovery.IBeaconData;
import com.welnovan.sdk.logging.BlkiLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connection to one welnovan over GATT. Requests run one at a time from mRequestQueue. Each result
 * comes back as a broadcast to this instance's own receiver and is matched to a ResponseListener
 * by its WelnovanAction. Setup runs as one queue group: service discovery, secure connect, firmware,
 * hardware, then command sets. Only after that is the device ready and the listener's onConnected
 * called.
 */
public class Welnovan {

    /**
     * Values for writeBatteryType. The chosen one goes to the device as a single UINT8 byte and
     * comes back through getResponseBatteryType.
     */
    public static final int SETTING_WELNOVAN_BATTERY_TYPE_3000 = 0;
    public static final int SETTING_WELNOVAN_BATTERY_TYPE_3600 = 1;

    /**
     * LED modes for writeLEDMode. The mode fills the upper four bits of the command byte, and for
     * every mode except off, the duration fills the lower four bits.
     */
    public static final int SETTING_WELNOVAN_LED_OFF = 0;
    public static final int SETTING_WELNOVAN_LED_FLASH_1000 = 1;
    public static final int SETTING_WELNOVAN_LED_FLASH_300 = 2;
    public static final int SETTING_WELNOVAN_LED_FLASH_50 = 3;
    public static final int SETTING_WELNOVAN_LED_ON_SECONDS = 4;
    public static final int SETTING_WELNOVAN_LED_ON_MINUTES = 5;

    /**
     * Public reset modes accepted by writeSystemReset(int). Each maps to one system command string
     * below. Image reset, data update and flash reset map to a command only for the ADMIN cloud
     * role, so any other role gets an invalid-range error for them without a device write.
     */
    public static final int SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_DATA_RESET = 0;
    public static final int SETTING_WELNOVAN_SYSTEM_RESET_REBOOT = 1;
    public static final int SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_IMAGE_RESET = 3;
    public static final int SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_DATA_UPDATE = 4;
    public static final int SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_FLASH_RESET = 238;

    public static final short[] SETTING_BLUETOOTH_TXPOWER_VALUES = new short[]{-21, -15, -12, -9, -6, -3, 0, 1, 2, 3, 4, 5};

    /**
     * Suffix of the internal broadcast actions and extras. broadcastUpdate puts the receiver's app
     * id, the application id plus the device address, in front of each action at send time, so
     * instances with different addresses don't receive each other's results.
     */
    private static final String SDK_PREFIX = ".com.welnovan.configsdk.config.";

    /**
     * Keys of the result broadcast: the action name, a status byte, the response bytes, and the
     * RQIType that onRequestDone uses to decide whether the result is a read, a write or a
     * notification.
     */
    static final String ACTION_REQUEST_DONE = SDK_PREFIX + "ACTION_REQUEST_DONE";
    static final String EXTRA_REQUEST_NAME = SDK_PREFIX + "EXTRA_REQUEST_NAME";
    static final String EXTRA_RESPONSE_STATUS = SDK_PREFIX + "EXTRA_RESPONSE_STATUS";
    static final String EXTRA_RESPONSE_DATA = SDK_PREFIX + "EXTRA_RESPONSE_DATA";
    static final String EXTRA_REQUEST_TYPE = SDK_PREFIX + "EXTRA_REQUEST_TYPE";

    /**
     * Action ids passed to doRequest. getProfileByAction matches the part before the first hyphen
     * against a profile's characteristics, so "0000b001-0a" and "0000b001-00" both go to the
     * profile owning "0000b001". The rest only tells the actions apart when results are matched
     * back to a WelnovanAction.
     */
    static final String ACTION_BATTERY_SERVICE_LEVEL = "00002a19";
    static final String ACTION_BLUETOOTH_CONFIGURE_RSSI = "0000b001-00";
    static final String ACTION_BLUETOOTH_CONFIGURE_DELAYED_DISCONNECT = "0000b001-01";
    static final String ACTION_BLUETOOTH_CONFIGURE_INITIAL_ADVERTISING_INTERVAL = "0000b001-02";
    static final String ACTION_BLUETOOTH_CONFIGURE_DELAYED_ADVERTISING_INTERVAL = "0000b001-03";
    static final String ACTION_BLUETOOTH_CONFIGURE_ADVERTISING_UPDATE_DELAY = "0000b001-04";
    static final String ACTION_BLUETOOTH_CONFIGURE_ADVERTISING_CHANNELS = "0000b001-05";
    static final String ACTION_BLUETOOTH_CONFIGURE_DELAYED_CONNECTION_PARAMETER = "0000b001-06";
    static final String ACTION_BLUETOOTH_CONFIGURE_CONNECTION_PARAMETER_DELAY = "0000b001-07";
    static final String ACTION_BLUETOOTH_CONFIGURE_CURRENT_CONNECTION_PARAMETER = "0000b001-08";
    static final String ACTION_BLUETOOTH_CONFIGURE_TXPOWER = "0000b001-0a";
    static final String ACTION_BLUETOOTH_CONFIGURE_LIMITED_ADVERTISING = "0000b001-0b";
    static final String ACTION_WELNOVAN_CONFIGURE_SYSTEM_COMMAND = "0000b002-01";
    static final String ACTION_WELNOVAN_CONFIGURE_SYSTEM_COMMAND_INITIATE_PAIRING = "0000b002-01-02";
    static final String ACTION_WELNOVAN_CONFIGURE_STATE_COUNTER = "0000b002-02";
    static final String ACTION_WELNOVAN_CONFIGURE_RTC = "0000b002-03";
    static final String ACTION_WELNOVAN_CONFIGURE_LED = "0000b002-04";
    static final String ACTION_WELNOVAN_CONFIGURE_SECURE_CONNECT = "0000b002-09";
    static final String ACTION_WELNOVAN_CONFIGURE_SECURE_KEY = "0000b002-09-01";
    static final String ACTION_WELNOVAN_CONFIGURE_BATTERY_TYPE = "0000b002-0c";
    static final String ACTION_WELNOVAN_CONFIGURE_ENERGY_SAVE = "0000b002-0d";
    static final String ACTION_SENSOR_CONFIGURE_TEMPERATURE = "0000b003-03";

    /**
     * Setup and teardown signals sent to this instance's own receiver. They carry connection
     * events from the GATT callbacks to the main thread, where a receiver registered without a
     * handler runs.
     */
    private static final String ACTION_DID_DISCONNECT_DEVICE = SDK_PREFIX + "ACTION_DID_DISCONNECT_DEVICE";
    private static final String ACTION_WELNOVAN_DEVICE_IS_READY = SDK_PREFIX + "ACTION_WELNOVAN_DEVICE_IS_READY";
    private static final String ACTION_ERROR_LOADING_SERVICES = SDK_PREFIX + "ACTION_ERROR_LOADING_SERVICES";

    /**
     * Command set characteristics read during setup. onValueRead sends each result to
     * onReadCommandSet with the matching CommandSetType.
     */
    private static final String ACTION_COMMANDSET_BLUETOOTH = "0000b001";
    private static final String ACTION_COMMANDSET_WELNOVAN = "0000b002";
    private static final String ACTION_COMMANDSET_SENSOR = "0000b003";

    /**
     * Firmware and hardware string characteristics, read first in setup. REGEX_HARDWARE accepts
     * exactly four digits, a hyphen and three digits, such as "1234-567"; "1234-56" or "1234-567a"
     * fail and end setup with NoWelnovan.
     */
    private static final String ACTION_DEVICE_CONFIGURE_FIRMWARE = "00002a26";
    private static final String ACTION_DEVICE_CONFIGURE_HARDWARE = "00002a27";
    private static final String REGEX_HARDWARE = "^(\\d{4}[-]\\d{3})$";

    /**
     * System command payloads, written as hex through Util.stringToHexData. onWriteSystemCommand
     * lowercases the device's echo before comparing it with these strings, so the echo for "ee"
     * matches in either case.
     */
    private static final String SETTING_WELNOVAN_SYSTEM_COMMAND_FACTORY_RESET = "00";
    protected static final String SETTING_WELNOVAN_SYSTEM_COMMAND_REBOOT = "01";
    private static final String SETTING_WELNOVAN_SYSTEM_COMMAND_INITIATE_PAIRING = "02";
    private static final String SETTING_WELNOVAN_SYSTEM_COMMAND_FIRMWARE_IMAGE_RESET = "03";
    private static final String SETTING_WELNOVAN_SYSTEM_COMMAND_FACTORY_DATA_UPDATE = "04";
    private static final String SETTING_WELNOVAN_SYSTEM_COMMAND_FLASH_RESET = "ee";

    /**
     * Secure connect payloads as hex strings, each 11 bytes after conversion. writeSecureConnect
     * sends the MODE pair and the setup bypass path sends HASH_NULL. The one-byte PART prefixes
     * head the two 10-byte halves of a session hash or of a secure key.
     */
    private static final String SETTING_WELNOVAN_SECURE_CONNECT_MODE_ON = "0400000000000000000000";
    private static final String SETTING_WELNOVAN_SECURE_CONNECT_MODE_OFF = "0401000000000000000000";
    private static final String SETTING_WELNOVAN_SECURE_CONNECT_HASH_NULL = "0300000000000000000000";
    private static final String SETTING_WELNOVAN_SECURE_CONNECT_HASH_PART1 = "01";
    private static final String SETTING_WELNOVAN_SECURE_CONNECT_HASH_PART2 = "02";
    private static final String SETTING_WELNOVAN_SECURE_CONNECT_KEY_PART1 = "05";
    private static final String SETTING_WELNOVAN_SECURE_CONNECT_KEY_PART2 = "06";

    /**
     * Uppercased in the constructor. It also forms the app id that scopes the broadcasts, and its
     * colons are removed when a placeholder device name is built.
     */
    String mBluetoothDeviceAddress;
    /**
     * Key into the ConfigDataManager for the stored values. It can be null until setup derives a
     * name from the firmware type or from the secure connect handshake.
     */
    protected String mBluetoothDeviceName;
    Context mContext;
    /**
     * Built on the main looper, so both timeout runnables run on the main thread whichever thread
     * posts them.
     */
    private Handler mConnectionTimeoutHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Milliseconds a connection attempt may wait for a state change; 0 posts no connection
     * timeout. The disconnection timeout is fixed at 1000 ms and doesn't use this value.
     */
    private int mConnectionTimeout;
    /**
     * Goes from DISCONNECTED to CONNECTING in startConnectionTimeout, to CONNECTED in the GATT
     * callback, and to DISCONNECTING in startDisconnectionTimeout. It returns to DISCONNECTED from
     * the callback or the disconnection timeout. connect() refuses in any state other than
     * DISCONNECTED.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Reported to onDisconnected. It starts as Device; disconnect, the reset writes, and
     * ACL_CONNECTED during a pending disconnect overwrite it. It isn't reset between connections.
     */
    private DisconnectReason mDisconnectReason = DisconnectReason.Device;
    private CommandSet mCommandSet;

    /**
     * Holds the 32-character key between the two write steps of writeSecureKey.
     * onResponseSecureKey reads characters 20 to 31 from it, so it must be set before the first
     * part's echo arrives.
     */
    private String mTempSecureKey;
    /**
     * Filled during the handshake: major and minor come from a 12-byte read and the UUID from a
     * 16-byte read. It is then used to look up the device name, and it is created anew at the
     * start of each setup.
     */
    private IBeaconData mSecureIBeaconData;
    /**
     * Allows one automatic reconnect per failure run. It is set when the retry starts and cleared
     * on a final disconnect or by the disconnection timeout.
     */
    private boolean mReconnected;
    private OfflineConnectionCallback mOfflineConnectionCallback;

    /**
     * The first 8 challenge bytes of a 12-byte secure connect read, kept until a 16-byte read
     * supplies the MAC part.
     */
    private byte[] mFirstChallengePart;
    /**
     * Bytes 10 to 19 of the SHA-1 session hash. They are stored once the first half is queued and
     * written when the device echoes 1 in its first byte.
     */
    private byte[] mSecondHashPart;

    /**
     * Set when the last command set is registered and cleared after the disconnect broadcast is
     * handled. isReady and onValueNotify both depend on it.
     */
    private boolean mReady;

    /**
     * Non-null exactly while registered. broadcastUpdate sends nothing while it is null, so
     * results produced after unregisterReceiver are dropped.
     */
    private BroadcastReceiverWelnovanConfig mBroadcastReceiver;
    private ConnectionListener mOnConnectionListener;

    /**
     * Command set types still to load during setup, in order. The head is read next and removed
     * once registered; an empty list means registration is complete.
     */
    ArrayList<CommandSet.CommandSetType> mCommandSetsToRegister = new ArrayList<>();
    /**
     * The value registered for FEATURE without any device read. onConnectionEstablishedFailed
     * resets it to 0.
     */
    long mFeatureCommandSet = 0;

    /**
     * Searched in list order; the first entry with an equal WelnovanAction wins.
     */
    private List<ResponseListenerItem> mResponseListenerItems = new ArrayList<>();

    /**
     * FIFO of pending GATT operations. Adds and clears hold this instance's monitor, and
     * doNextRequest removes the head under the same monitor.
     */
    private List<RequestQueueItem> mRequestQueue = new ArrayList<>();
    /**
     * True when no GATT operation is in flight. It is cleared when a request starts and by
     * disconnect. The read, write, descriptor, RSSI and MTU callbacks set it again, as do a start
     * error, a priority request and successful service discovery.
     */
    private volatile boolean mIsQueueReadyForNextRequest;
    /**
     * Group of the last started request, used as a lock: while it is non-null, doNextRequest
     * proceeds only for callers passing this same group. Setup uses
     * ACTION_WELNOVAN_DEVICE_IS_READY as its group. continueRequestQueue, registerCommandSet and
     * onServicesDiscovered set it back to null.
     */
    protected volatile String mActiveQueueGroup;

    /**
     * A CopyOnWriteArrayList, so the GATT callbacks can iterate it while close() clears it on
     * another thread without a ConcurrentModificationException.
     */
    volatile List<AbstractProfile> mProfiles;

    /**
     * Meaningful only after setup has read the firmware; until then it reports the type of
     * Firmware.V_UNKNOWN. isSmartKey, isSmartBeacon and isSensorBeacon depend on the same field.
     */
    public WelnovanType getType() {
        return FIRMWARE.TYPE;
    }

    public WelnovanSubType getSubType() {
        return FIRMWARE.SUBTYPE;
    }

    public boolean isSmartKey() {
        return WelnovanType.SMART_KEY.equals(FIRMWARE.TYPE);
    }

    public boolean isSmartBeacon() {
        return WelnovanType.SMART_BEACON.equals(FIRMWARE.TYPE);
    }

    public boolean isSensorBeacon() {
        return WelnovanType.SENSOR_BEACON.equals(FIRMWARE.TYPE);
    }

    /**
     * Replaced by Firmware.from on each firmware read during setup, and left as it was when setup
     * fails earlier. HARDWARE is set only after the hardware string passes REGEX_HARDWARE.
     */
    public Firmware FIRMWARE = Firmware.V_UNKNOWN;
    public String HARDWARE = "";

    /**
     * Throws IllegalArgumentException for a null or empty device address. Nothing connects here;
     * connect starts the GATT link.
     */
    Welnovan(Context context, BluetoothDevice device) {
        if (device.getAddress() == null || device.getAddress().isEmpty())
            throw new IllegalArgumentException("Device Address is null or empty.");

        mContext = context;
        mBluetoothAdapter = getBluetoothAdapter();
        mBluetoothDevice = device;
        // A main-looper handler, so timeouts fire on the main thread no matter which thread calls
        // connect or disconnect.
        mConnectionTimeoutHandler = new Handler(Looper.getMainLooper());

        mBluetoothDeviceAddress = mBluetoothDevice.getAddress().toUpperCase();
        // Goes through setBluetoothDeviceName, but with no earlier name nothing is cleared here.
        setBluetoothDeviceName(Util.parseWelnovanId(mBluetoothDevice.getName()));

        // create profiles
        mProfiles = new CopyOnWriteArrayList<>();

        BlkiLog.debug("new welnovan created with address=" + mBluetoothDeviceAddress);
    }

    /**
     * Returns null when the system has no BluetoothManager. connect and the GATT helpers check
     * mBluetoothAdapter and then refuse to run.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager == null) {
            BlkiLog.error("Unable to initialize BluetoothManager.");
            return null;
        }
        return mBluetoothManager.getAdapter();
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.mBluetoothDevice;
    }

    public String getBluetoothDeviceName() {
        return mBluetoothDeviceName;
    }

    /**
     * When a non-null name replaces a different non-null one, the stored values of the previous
     * name are cleared. This happens, for example, when the handshake swaps a placeholder name for
     * the name found for the beacon. Setting null, or the same name again, keeps the data.
     */
    private void setBluetoothDeviceName(String newName) {
        if (newName != null && mBluetoothDeviceName != null && !newName.equals(mBluetoothDeviceName)) {
            clearWelnovanData(false);
        }
        mBluetoothDeviceName = newName;
    }

    /**
     * True only with a connected GATT, loaded profiles and finished command set registration.
     * close() unloading the profiles makes it false even before mReady is cleared by the
     * disconnect broadcast.
     */
    public boolean isReady() {
        return mConnectionState == BluetoothProfile.STATE_CONNECTED
                && mBluetoothGatt != null
                && !mProfiles.isEmpty()
                && mReady;
    }

    /**
     * Looks up the stored data by the current device name at each call, so values written before
     * and after a name change land in different records.
     */
    public WelnovanData getWelnovanData() {
        return WelnovanController
                .getInstance()
                .getConfigDataManager()
                .getWelnovanData(mBluetoothDeviceName, true);
    }

    private void clearWelnovanData(boolean disconnect) {
        if (mBluetoothDeviceName != null) {
            WelnovanController.getInstance()
                    .getConfigDataManager()
                    .clearDeviceValues(mBluetoothDeviceName, disconnect);
        }
    }

    /**
     * The cloud's stored key wins, and the offline callback is asked only when the cloud value is
     * null. The result can still be null, which makes writeSecureSessionHash return false and
     * setup end.
     */
    private String getSecureKey() {
        String secureKey = getWelnovanData().getWelnovanSecureKey().getCloudValue();
        if (secureKey == null && mOfflineConnectionCallback != null) {
            secureKey = mOfflineConnectionCallback.onConnectionGetSecureKey();
            BlkiLog.debug("getSecureKey: value by callback is %s", secureKey == null ? "null" : "ok");
        }
        return secureKey;
    }

    /**
     * Replaces only a missing name or the all-X placeholder. With MAC bytes AA BB CC DD EE FF the
     * name becomes "welnovan BXXXXX AABBCCDDEEFF"; a name already known is kept.
     */
    private void updateSecureBeaconDeviceName(byte[] macBytes) {
        if (mBluetoothDeviceName == null || "welnovan BXXXXX XXXXXXXXXXXX".equals(mBluetoothDeviceName)) {
            setBluetoothDeviceName(
                    "welnovan BXXXXX "
                            + Util.dataToHexString(macBytes).toUpperCase());
            BlkiLog.debug("updateSecureBeaconDeviceName: new mBluetoothDeviceName=%s", mBluetoothDeviceName);
        }
    }

    /**
     * Registered once per connection cycle and unregistered after the disconnect broadcast is
     * handled. Each action carries the application id plus the device address, so each Welnovan
     * hears only its own broadcasts. From Android 13 on, the receiver is registered as not
     * exported.
     */
    private void registerReceiver() {
        BlkiLog.debug("registerReceiver");
        if (mBroadcastReceiver == null) {
            IntentFilter mIntentFilter = new IntentFilter();
            // The app id joins the application id and the uppercase address. The same string
            // prefixes every action this receiver listens to and every action broadcastUpdate
            // sends.
            String appId = Util.getApplicationId(mContext) + mBluetoothDeviceAddress;
            addActions(mIntentFilter, appId);

            BlkiLog.debug("registerReceiver => create new");
            mBroadcastReceiver = new BroadcastReceiverWelnovanConfig(appId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
            }
        }
    }

    /**
     * Does nothing when no receiver is registered, so a second call after teardown has no effect.
     */
    private void unregisterReceiver() {
        BlkiLog.debug("unregisterReceiver");
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Adds the four instance actions with the app id prefix. The system ACL_CONNECTED broadcast is
     * added without a prefix, and onReceive lets it through by its android.bluetooth.device.action
     * prefix.
     */
    private void addActions(IntentFilter intent, String APP_ID) {
        intent.addAction(APP_ID + ACTION_DID_DISCONNECT_DEVICE);
        intent.addAction(APP_ID + ACTION_WELNOVAN_DEVICE_IS_READY);
        intent.addAction(APP_ID + ACTION_REQUEST_DONE);
        intent.addAction(APP_ID + ACTION_ERROR_LOADING_SERVICES);
        intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    }

    /**
     * Reports a successful result through the broadcast path. A listener given here is registered
     * under the write variant of the action for WRITE_BPP and WRITE_CHARACTERISTIC and under the
     * read variant otherwise, the same key onValueRead or onValueWrite later look up.
     */
    void broadcastResponseData(final String action, final byte[] value, final RequestQueueItem.RQIType requestType, final ResponseListener responseListener) {
        if (responseListener != null) {
            this.addResponseListener(responseListener,
                    WelnovanAction.from(
                            requestType.equals(RequestQueueItem.RQIType.WRITE_BPP)
                                    || requestType.equals(RequestQueueItem.RQIType.WRITE_CHARACTERISTIC),
                            action));
        }
        final Intent intent = new Intent(ACTION_REQUEST_DONE);
        intent.putExtra(EXTRA_REQUEST_NAME, action);
        intent.putExtra(EXTRA_RESPONSE_STATUS, BPPResultCodes.BPPSuccess.getResultcode());
        intent.putExtra(EXTRA_RESPONSE_DATA, value);
        intent.putExtra(EXTRA_REQUEST_TYPE, requestType);
        broadcastUpdate(intent);
    }

    /**
     * The same path as broadcastResponseData, but with a failure code and no data extra, so
     * onResponse sees a non-zero status, removes the listener and calls onError. The write methods
     * use it to reject invalid input without touching the device.
     */
    void broadcastResponseError(final String action, final BPPResultCodes codes, final RequestQueueItem.RQIType requestType, final ResponseListener responseListener) {
        if (responseListener != null) {
            this.addResponseListener(responseListener,
                    WelnovanAction.from(
                            requestType.equals(RequestQueueItem.RQIType.WRITE_BPP)
                                    || requestType.equals(RequestQueueItem.RQIType.WRITE_CHARACTERISTIC),
                            action));
        }
        final Intent intent = new Intent(ACTION_REQUEST_DONE);
        intent.putExtra(EXTRA_REQUEST_NAME, action);
        intent.putExtra(EXTRA_RESPONSE_STATUS, codes.getResultcode());
        intent.putExtra(EXTRA_REQUEST_TYPE, requestType);
        broadcastUpdate(intent);
    }

    private void broadcastUpdate(final String action) {
        broadcastUpdate(new Intent(action));
    }

    /**
     * Rewrites the action with the app id prefix and limits delivery to this app's package. Does
     * nothing while the receiver is unregistered.
     */
    protected void broadcastUpdate(final Intent intent) {
        if (mBroadcastReceiver != null) {
            intent.setAction(mBroadcastReceiver.getAppId() + intent.getAction());
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
        }
    }

    // Characteristic Stuff

    private BluetoothGattCharacteristic getCharacteristic(UUID sUUID, UUID cUUID) {
        // Returns null unless the link is connected and both the service and the characteristic
        // exist. When the service is missing, it logs the services that were found instead.
        // startRequest turns a null result into a start error.
        if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
            BlkiLog.error("Bluetooth Device is not connected");
            return null;
        }

        BluetoothGattService service = getBluetoothGattService(sUUID);
        if (service == null) {
            BlkiLog.error("Service with UUID " + sUUID + " not found!");
            BlkiLog.error("Services count=%d", mBluetoothGatt.getServices().size());
            for (BluetoothGattService s : mBluetoothGatt.getServices()) {
                BlkiLog.error("Service found instead: %s", s);
            }
            return null;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(cUUID);
        if (characteristic == null) {
            BlkiLog.error("Characteristic with UUID " + cUUID + " not found!");
        }
        return characteristic;
    }

    /**
     * Starts an asynchronous read whose value arrives in onCharacteristicRead. False means the
     * platform refused to start it, and the queue then reports a start error.
     */
    private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            BlkiLog.warn("BluetoothAdapter not initialized");
            return false;
        }

        BlkiLog.debug("readCharacteristic()");
        return mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Uses a write with response, so onCharacteristicWrite follows and releases the queue.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        BlkiLog.debug("writeCharacteristic()");
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(value);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE to the profile's
     * descriptor. The result is that of the descriptor write, whose completion in
     * onDescriptorWrite releases the queue. A failed local enable is only logged.
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, AbstractProfile profile) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            BlkiLog.warn("BluetoothAdapter not initialized");
            return false;
        }

        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            BlkiLog.warn("setCharacteristicNotification failed");
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(profile.getDescriptorUuid());
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    // Service Stuff

    private BluetoothGattService getBluetoothGattService(UUID service) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            BlkiLog.error("BluetoothAdapter not initialized");
            return null;
        }

        return mBluetoothGatt.getService(service);
    }

    // Profiles

    protected List<AbstractProfile> getSupportedProfiles() {
        // The profiles a plain Welnovan can drive. loadProfiles keeps one instance for each
        // matching GATT service, and a subclass can return more.
        List<AbstractProfile> profiles = new ArrayList<>();

        // default profiles (available on each welnovan)
        profiles.add(new SettingsProfile());
        profiles.add(new DeviceInfoProfile());
        profiles.add(new BatteryServiceProfile());

        return profiles;
    }

    /**
     * Adds, for each discovered service, the first supported profile with an equal service UUID.
     * The result is true only when the SettingsProfile service is among them. Other services alone
     * still get loaded, but onServicesDiscovered then treats setup as failed and unloads them.
     */
    private boolean loadProfiles(List<BluetoothGattService> gattServices) {
        if (gattServices == null || gattServices.isEmpty()) {
            BlkiLog.debug("loadProfiles(): No services");
            return false;
        }

        boolean welnovanProfileLoaded = false;

        BlkiLog.debug("loading profiles, size=" + gattServices.size());

        List<AbstractProfile> newProfiles = getSupportedProfiles();
        for (BluetoothGattService service : gattServices) {
            UUID uuid = service.getUuid();
            boolean found = false;
            for (AbstractProfile profile : newProfiles) {
                if (profile.getService().equals(uuid)) {
                    found = true;
                    BlkiLog.debug("... load %s (%s)", profile.getClass().getSimpleName(), profile.getService().toString());
                    mProfiles.add(profile);

                    if (uuid.equals(SettingsProfile.UUID_SERVICE)) {
                        welnovanProfileLoaded = true;
                    }
                    break;
                }
            }
            if (!found) BlkiLog.debug("loadProfiles(): Unknown Service uuid=" + uuid);
        }
        return welnovanProfileLoaded;
    }

    private void unloadProfiles() {
        if (mProfiles == null || mProfiles.isEmpty()) {
            BlkiLog.debug("unloadProfiles(): Nothing to unload.");
            return;
        }

        mProfiles.clear();
    }

    /**
     * Maps an action to the profile owning its characteristic, using the part before the first
     * hyphen: "0000b002-09-01" becomes "0000b002". It returns null before profiles load, which
     * makes doRequest answer with BPPCommandNotSupported.
     */
    private AbstractProfile getProfileByAction(String action) {
        BlkiLog.debug("getProfileByAction() action= " + action);
        if (mProfiles == null || mProfiles.isEmpty()) {
            BlkiLog.debug("Profiles are not loaded. mProfiles=%s", String.valueOf(mProfiles));
            return null;
        }

        String uuidPrefix = action.split("-")[0];
        BlkiLog.debug("getProfileByAction() uuidPrefix= " + uuidPrefix);
        for (AbstractProfile profile : mProfiles) {
            if (profile.hasCharacteristic(uuidPrefix)) {
                return profile;
            }
        }
        return null;
    }

    public int getConnectionTimeout() {
        return this.mConnectionTimeout;
    }

    /**
     * @param value timeout time in ms. 0 to disable timeout
     */
    public void setConnectionTimeout(int value) {
        mConnectionTimeout = value;
    }

    /**
     * The listener is stored only when the attempt starts; on false the previous listener stays.
     * onConnected is called after setup finishes, not when the link comes up.
     */
    public boolean connect(ConnectionListener listener) {
        if (!connect()) {
            BlkiLog.error("connect => failed");
            return false;
        }
        mOnConnectionListener = listener;
        return true;
    }

    /**
     * The callback supplies a secure key or a device name when the cloud has none. It is stored
     * even if connect fails.
     */
    public boolean connect(ConnectionListener listener, OfflineConnectionCallback callback) {
        mOfflineConnectionCallback = callback;
        return connect(listener);
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * <code>onDisconnected()</code> callback method of the application.
     */
    public void disconnect() {
        disconnect(DisconnectReason.Disconnect);
    }

    /**
     * Records the reason, arms the 1000 ms disconnection timeout and asks GATT to disconnect. If
     * no disconnect callback arrives in time, the timeout closes GATT and broadcasts the
     * disconnect itself. Exceptions are logged and swallowed, and the queue stays blocked until
     * the next service discovery opens it.
     */
    private void disconnect(DisconnectReason reason) {
        BlkiLog.debug("disconnect: welnovan=%s reason=%s", mBluetoothDeviceName, reason);
        mDisconnectReason = reason;
        startDisconnectionTimeout();

        try {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                BlkiLog.warn("BluetoothAdapter not initialized");
            } else {
                mBluetoothGatt.disconnect();
            }
        } catch (Exception e) {
            BlkiLog.error("disconnect.error: " + e.getMessage());
        }
        BlkiLog.verbose("disconnect: NOT readyForNextRequest");
        mIsQueueReadyForNextRequest = false;
    }

    /**
     * Refuses unless the state is DISCONNECTED, an adapter exists and the address is non-empty. An
     * existing BluetoothGatt is reconnected. Otherwise a new LE connection is made with
     * autoConnect false, and the receiver and timeout are armed before connectGatt so an early
     * callback finds them ready.
     */
    private boolean connect() {
        BlkiLog.debug("connect");

        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            BlkiLog.warn("Welnovan is still connected or connecting: state=" + mConnectionState);
            return false;
        }

        if (mBluetoothAdapter == null || TextUtils.isEmpty(mBluetoothDeviceAddress)) {
            BlkiLog.warn("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        if (mBluetoothGatt != null) {
            BlkiLog.debug("Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                startConnectionTimeout();
                return true;
            }
            return false;
        } else {
            if (mBluetoothDevice == null) {
                BlkiLog.warn("Device not found. Unable to connect.");
                return false;
            }

            startConnectionTimeout();

            BlkiLog.debug("Trying to create a new connection.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback);
            }
        }
        return true;
    }

    /**
     * Setup starts here, reached from the DEVICE_IS_READY broadcast after services load. Running
     * the handshake under group ACTION_WELNOVAN_DEVICE_IS_READY holds back other queued requests
     * until setup releases the group.
     */
    private void onConnected() {
        BlkiLog.debug("onConnected");
        // we read first the secure beacon settings
        readSecureConnect(ACTION_WELNOVAN_DEVICE_IS_READY, null);
    }

    /**
     * Called once secure connect is settled. It appends FEATURE, BLUETOOTH, WELNOVAN and SENSOR in
     * that order; registerCommandSet consumes them from the head after firmware and hardware are
     * read.
     */
    void onConnectionEstablished() {
        BlkiLog.debug("onConnectionEstablished");
        mCommandSetsToRegister.add(CommandSet.CommandSetType.FEATURE);
        mCommandSetsToRegister.add(CommandSet.CommandSetType.BLUETOOTH);
        mCommandSetsToRegister.add(CommandSet.CommandSetType.WELNOVAN);
        mCommandSetsToRegister.add(CommandSet.CommandSetType.SENSOR);
        BlkiLog.debug("onConnectionEstablished, types to register: %s", mCommandSetsToRegister.toString());
        readDeviceFirmware();
    }

    /**
     * Drops partial command set state and disconnects with the given reason, which onDisconnected
     * later reports.
     */
    private void onConnectionEstablishedFailed(DisconnectReason reason) {
        BlkiLog.error("onConnectionEstablishedFailed");
        mFeatureCommandSet = 0;
        mCommandSetsToRegister.clear();
        mCommandSet = null;
        disconnect(reason);
    }

    /**
     * Merges one type into mCommandSet, creating it on the first call, and removes the type from
     * the pending list. With types left, it reads the next head; with none, it marks the device
     * ready, releases the setup group and calls onConnected on the listener. FEATURE registers at
     * once, so a four-type list needs three device reads.
     */
    private void registerCommandSet(CommandSet.CommandSetType commandSetType, long commandSetValue) {
        BlkiLog.info("registerCommandSet (type=%1$s), set=%2$s, setsToRegister=%3$s)", commandSetType, commandSetValue, mCommandSetsToRegister.toString());
        if (mCommandSet == null) {
            mCommandSet = new CommandSet(commandSetType, commandSetValue, getType());
        } else {
            mCommandSet.merge(new CommandSet(commandSetType, commandSetValue, getType()));
        }
        mCommandSetsToRegister.remove(commandSetType);
        if (mCommandSetsToRegister.isEmpty()) {
            BlkiLog.info("registerCommandSet Finished (commandSet=%s)", mCommandSet);
            mReady = true;
            mActiveQueueGroup = null;

            mOnConnectionListener.onConnected();
        } else {
            readCommandSet(mCommandSetsToRegister.get(0));
        }
    }

    /**
     * Each completion callback sets the ready flag and then calls doNextRequest with the current
     * active group. That call always passes the group lock, so the head of the queue starts
     * whatever group it carries.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BlkiLog.debug("onConnectionStateChange(): newState=%s status=%s welnovan=%s", newState, status, mBluetoothDeviceName);
            // Any state change cancels both the connection timeout and the disconnection timeout.
            resetConnectionTimeout();

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                BlkiLog.debug("Connected to GATT server.");
                // Attempts to discover services after successful connection.
                try {
                    BlkiLog.debug("throttle service discovery. 1000 ms remaining.");
                    // Short pause on the callback thread before service discovery; the result
                    // arrives in onServicesDiscovered.
                    Thread.sleep(100);
                    gatt.discoverServices();

                } catch (InterruptedException e) {
                    BlkiLog.error("sleep interrupted");
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // try to reconnect
                if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    // The disconnection timeout has already closed GATT and broadcast the
                    // disconnect, so a late callback does nothing more.
                    BlkiLog.warn("Already disconnected by timeout");
                    return;
                }
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // One automatic retry per failure run for status 257, 62 or 133: the old GATT is
                // closed and a fresh connection opened under a new timeout. A second such failure
                // falls through to the normal disconnect because mReconnected is still set.
                if (!mReconnected && (status == 257 || status == 62 || status == 133)) {
                    BlkiLog.warn("Disconnected: error=%d => close gatt and try to reconnect", status);
                    gatt.close();
                    mReconnected = true;
                    startConnectionTimeout();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mBluetoothGatt = gatt.getDevice().connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        mBluetoothGatt = gatt.getDevice().connectGatt(mContext, false, mGattCallback);
                    }
                    return;
                }

                mReconnected = false;

                // close() waits 200 ms and unloads profiles before the disconnect broadcast is
                // sent.
                close();
                broadcastUpdate(ACTION_DID_DISCONNECT_DEVICE);

                BlkiLog.verbose("onConnectionStateChange: NOT readyForNextRequest");
                mIsQueueReadyForNextRequest = false;
                BlkiLog.debug("Disconnected from GATT server");

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Success needs GATT_SUCCESS and the SettingsProfile service. Then leftovers from a
            // previous link are cleared from the queue, the lock is released, and the queue is
            // opened before the DEVICE_IS_READY broadcast starts setup. Any other outcome unloads
            // the profiles and ends in onConnectionEstablishedFailed with InternalError via the
            // error broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BlkiLog.debug("onServicesDiscovered");
                boolean profileLoaded = loadProfiles(gatt.getServices());
                if (profileLoaded) {
                    synchronized (Welnovan.this) { mRequestQueue.clear(); }
                    mActiveQueueGroup = null;
                    BlkiLog.debug("onServicesDiscovered: readyForNextRequest");
                    mIsQueueReadyForNextRequest = true;
                    broadcastUpdate(ACTION_WELNOVAN_DEVICE_IS_READY);
                    return;
                } else {
                    BlkiLog.error("onServicesDiscovered: welnovan profile missing");
                }
            }
            BlkiLog.warn("onServicesDiscovered received: " + status);
            unloadProfiles();
            broadcastUpdate(ACTION_ERROR_LOADING_SERVICES);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BlkiLog.debug("onCharacteristicRead(): uuid=" + characteristic.getUuid() + " status= " + status);
            mIsQueueReadyForNextRequest = true;
            BlkiLog.verbose("onCharacteristicRead: readyForNextRequest");

            // The first profile that returns an intent owns the characteristic, and its intent
            // carries the result to onRequestDone. The queue advances even when no profile claims
            // the value.
            for (AbstractProfile profile : mProfiles) {
                Intent intent = profile.onCharacteristicRead(gatt, characteristic, status);
                if (intent != null) {
                    broadcastUpdate(intent);
                    break;
                }
            }
            doNextRequest(mActiveQueueGroup);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BlkiLog.debug("onCharacteristicWrite(): uuid=" + characteristic.getUuid() + " status=" + status);
            mIsQueueReadyForNextRequest = true;
            BlkiLog.verbose("onCharacteristicWrite: readyForNextRequest");
            if (characteristic.getValue() != null) {
                BlkiLog.verbose("onCharacteristicWrite(): value=" + Util.dataToHexString(characteristic.getValue()));
            }
            // The same routing as reads; the profile's intent carries the write echo that
            // onValueWrite dispatches.
            for (AbstractProfile profile : mProfiles) {
                Intent intent = profile.onCharacteristicWrite(gatt, characteristic, status);
                if (intent != null) {
                    broadcastUpdate(intent);
                    break;
                }
            }
            doNextRequest(mActiveQueueGroup);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BlkiLog.debug("onCharacteristicChanged()");
            // Notifications leave the ready flag and the queue alone, since they don't complete a
            // request.
            for (AbstractProfile profile : mProfiles) {
                Intent intent = profile.onCharacteristicChanged(gatt, characteristic);
                if (intent != null) {
                    broadcastUpdate(intent);
                    break;
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BlkiLog.debug("onDescriptorWrite(): status=" + status);
            mIsQueueReadyForNextRequest = true;
            BlkiLog.verbose("onDescriptorWrite: readyForNextRequest");
            // A descriptor write produces no broadcast; it only lets the queue continue after
            // ENABLE_NOTIFICATION.
            for (AbstractProfile profile : mProfiles) {
                if (profile.onDescriptorWrite(gatt, descriptor, status)) {
                    break;
                }
            }
            doNextRequest(mActiveQueueGroup);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BlkiLog.debug("onReadRemoteRssi(): value=%d status=%d", rssi, status);
            mIsQueueReadyForNextRequest = true;
            BlkiLog.verbose("onReadRemoteRssi: readyForNextRequest");
            // RSSI doesn't pass through a profile; onReadRssi builds the READ_RSSI broadcast
            // itself.
            onReadRssi(rssi, status);
            doNextRequest(mActiveQueueGroup);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BlkiLog.debug("onMtuChanged(): mtu=%d status=%d", mtu, status);
            mIsQueueReadyForNextRequest = true;
            BlkiLog.verbose("onMtuChanged: readyForNextRequest");
            // onRequestMtu is a hook with an empty default that gets the negotiated size and
            // status before the queue continues.
            onRequestMtu(mtu, status);
            doNextRequest(mActiveQueueGroup);
        }
    };

    /**
     * Empty here. Subclasses override it to see the MTU result; the queue continues right after it
     * returns.
     */
    protected void onRequestMtu(int mtu, int status) {
    }

    /**
     * Called right after a priority request is handed to the platform, with whether it was
     * accepted, since no completion callback follows.
     */
    protected void onRequestConnectionPriority(int priority, boolean status) {
    }

    // Connection Timeouts

    private final Runnable mConnectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Fires when no connection state change arrived within mConnectionTimeout after the
            // attempt started. It goes through the normal disconnect, so the reported reason is
            // Timeout.
            BlkiLog.warn("connectionTimeout over: welnovan=%s", mBluetoothDeviceName);
            disconnect(DisconnectReason.Timeout);
        }
    };

    private final Runnable mDisconnectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Forces the disconnected outcome when GATT reported none within 1000 ms. Setting
            // DISCONNECTED first makes a late callback return early.
            BlkiLog.warn("disconnectionTimeout over: welnovan=%s, reason=%s", mBluetoothDeviceName, mDisconnectReason.name());
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            mReconnected = false;
            close();
            broadcastUpdate(ACTION_DID_DISCONNECT_DEVICE);
        }
    };

    /**
     * Closes GATT, waits 200 ms on the calling thread, then forgets the handle and unloads the
     * profiles. Without a handle it returns at once and leaves the profiles as they are.
     */
    private void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        BlkiLog.debug("close() GATT");
        mBluetoothGatt.close();

        try {
            BlkiLog.debug("close() sleep 200 ms.");
            Thread.sleep(200);
        } catch (InterruptedException e) {
            BlkiLog.warn("close() ERROR: Sleep was interrupted.");
        }

        mBluetoothGatt = null;

        unloadProfiles();
    }

    /**
     * Registers the receiver before anything can broadcast, then marks the state CONNECTING. With
     * a timeout of 0 nothing is posted, and the attempt waits on the platform alone.
     */
    private void startConnectionTimeout() {
        registerReceiver();
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        if (mConnectionTimeout != 0) {
            BlkiLog.debug("startConnectionTimeout: welnovan=%s timeout=%s", mBluetoothDeviceName, mConnectionTimeout);
            mConnectionTimeoutHandler.postDelayed(mConnectionTimeoutRunnable, mConnectionTimeout);
        }
    }

    /**
     * An ACL_CONNECTED broadcast during a pending disconnect changes the reported reason to
     * ConnectionNotAccessibleError. In any other state the broadcast is ignored.
     */
    private void onHiddenConnected() {

        if (mConnectionState == BluetoothProfile.STATE_DISCONNECTING) {
            BlkiLog.warn("onHiddenConnected.warn: Connection may not be accessible!");
            mDisconnectReason = DisconnectReason.ConnectionNotAccessibleError;
        }

    }

    /**
     * Also registers the receiver, so the disconnect broadcast can be delivered even when
     * disconnect is called without an earlier connect.
     */
    private void startDisconnectionTimeout() {
        registerReceiver();
        mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
        BlkiLog.debug("startDisconnectionTimeout: welnovan=%s timeout=%s", mBluetoothDeviceName, 1000);
        mConnectionTimeoutHandler.postDelayed(mDisconnectionTimeoutRunnable, 1000);
    }

    /**
     * Removes both runnables, so a later post doesn't stack with an old copy.
     */
    private void resetConnectionTimeout() {
        mConnectionTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
        mConnectionTimeoutHandler.removeCallbacks(mDisconnectionTimeoutRunnable);
    }

    // Request Queue

    protected void continueRequestQueue() {
        // Releases any group lock and tries the next request with no group, so the queue moves
        // only if it is ready. It is called after a listener gets its result and after a failed
        // notification enable.
        BlkiLog.verbose("continueRequestQueue: readyForNextRequest");
        mActiveQueueGroup = null;
        doNextRequest();
    }

    private void doNextRequest() {
        doNextRequest(null);
    }

    /**
     * Starts the head request only when the queue is non-empty, no operation is in flight and the
     * group lock admits the caller. Example: while mActiveQueueGroup is
     * ACTION_WELNOVAN_DEVICE_IS_READY, doNextRequest(null) from a public read is held back, while
     * doNextRequest(ACTION_WELNOVAN_DEVICE_IS_READY) from setup proceeds. The started item's
     * group, null included, becomes the new lock.
     */
    private synchronized void doNextRequest(String queueGroup) {
        BlkiLog.debug("doNextRequest: requestGroup=" + queueGroup);
        if (mRequestQueue.isEmpty()) {
            BlkiLog.debug("doNextRequest: nothing to do");
            return;
        }

        if (!mIsQueueReadyForNextRequest) {
            BlkiLog.debug("doNextRequest: notReadyForNextRequest");
            return;
        }

        if (mActiveQueueGroup != null && !mActiveQueueGroup.equals(queueGroup)) {
            BlkiLog.warn("doNextRequest: request group (%s) is running => Queue is locked", mActiveQueueGroup);
            return;
        }

        BlkiLog.verbose("doNextRequest: set readyForNextRequest to false");
        mIsQueueReadyForNextRequest = false;

        RequestQueueItem item = mRequestQueue.get(0);
        mRequestQueue.remove(0);

        BlkiLog.verbose("doNextRequest: queueGroup: %s => %s", mActiveQueueGroup, item.getGroupId());
        mActiveQueueGroup = item.getGroupId();

        // A request that can't start is handled at once instead of waiting for a callback that
        // will never come.
        if (!startRequest(item)) {
            startRequestError(item);
        }
    }

    /**
     * Reopens the queue. A failed notification enable only continues the queue. Any other item is
     * answered with BPPCommandNotSupported. When the item has data, its type is recomputed from
     * the top two bits of the first byte: 0xC5 masks to 0xC0, which fromBPPReadWrite maps to a
     * type. The error takes the normal broadcast path to the listener that doRequest registered.
     */
    private void startRequestError(RequestQueueItem item) {
        mIsQueueReadyForNextRequest = true;

        if (item.getType().equals(RequestQueueItem.RQIType.ENABLE_NOTIFICATION)) {
            continueRequestQueue();
            return;
        }

        RequestQueueItem.RQIType type = item.getType();
        if (item.getData() != null) {
            final BPPCommandType requestType = new BPPCommandType((byte) (item.getData()[0] & 0xC0));
            type = RequestQueueItem.RQIType.fromBPPReadWrite(requestType.rw);
        }
        BlkiLog.error("startRequestError: response error for request type=" + type.name());
        broadcastResponseError(item.getAction(), BPPResultCodes.BPPCommandNotSupported, type, null);
    }

    /**
     * Looks up the profile and characteristic again at start time, since the link can change after
     * queuing, and any exception counts as failure. REQUEST_MTU and REQUEST_CONNECTION_PRIORITY
     * take their value from the first data byte as unsigned, so 0xF7 gives 247. Below Lollipop
     * these two leave the result false.
     */
    private boolean startRequest(RequestQueueItem item) {
        BlkiLog.debug("startRequest welnovan=%s", mBluetoothDeviceName);
        boolean requestSuccessful = false;
        try {
            AbstractProfile profile = getProfileByAction(item.getAction());
            if (profile == null) {
                BlkiLog.error("startRequest: profile is null");
                return false;
            }

            BlkiLog.debug("startRequest: start next requestqueueitem: %s", item.getAction());
            BlkiLog.debug("startRequest: requestqueueitem type: %s", item.getType().toString());
            if (item.getData() != null) {
                BlkiLog.debug("startRequest: requestqueueitem data: %s", Util.dataToHexString(item.getData()));
            }

            BluetoothGattCharacteristic characteristic = getCharacteristic(item.getService(), item.getCharacteristic());
            if (characteristic == null) {
                BlkiLog.error("startRequest: BluetoothGattCharacteristic is null: type=%s", item.getType().name());
                return false;
            }

            switch (item.getType()) {
                case READ_CHARACTERISTIC:
                    requestSuccessful = readCharacteristic(characteristic);
                    break;
                case WRITE_CHARACTERISTIC:
                    requestSuccessful = writeCharacteristic(characteristic, item.getData());
                    break;
                case ENABLE_NOTIFICATION:
                    requestSuccessful = setCharacteristicNotification(characteristic, profile);
                    break;
                case READ_RSSI:
                    requestSuccessful = mBluetoothGatt.readRemoteRssi();
                    break;
                case REQUEST_MTU:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int mtuSize = Util.unsignedByteToInt(item.getData()[0]);
                        requestSuccessful = mBluetoothGatt.requestMtu(mtuSize);
                    }
                    break;
                // No GATT callback follows a priority request, so this case reopens the queue and
                // starts the next item itself.
                case REQUEST_CONNECTION_PRIORITY:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        int connectionPriority = Util.unsignedByteToInt(item.getData()[0]);
                        requestSuccessful = mBluetoothGatt.requestConnectionPriority(connectionPriority);
                        mIsQueueReadyForNextRequest = true;
                        onRequestConnectionPriority(connectionPriority, requestSuccessful);
                        doNextRequest(mActiveQueueGroup);
                    }
                    break;
                default:
                    BlkiLog.error("startRequest: type not supported: %s", item.getType().toString());
                    break;
            }
            if (requestSuccessful) {
                return true;
            }
            BlkiLog.error("startRequest: characteristic operation failed: " + item.getType());
        } catch (Exception e) {
            BlkiLog.error(e.getMessage());
        }
        return false;
    }

    // Request/Response

    /**
     * Do read, write or notify request for an characteristic value
     *
     * @param action the action which characteristic value should be handled
     * @param value  characteristic value
     * @param type   {@link RequestQueueItem.RQIType}
     */
    void doRequest(String action, byte[] value, RequestQueueItem.RQIType type) {
        this.doRequest(action, value, type, null, null);
    }

    void doRequest(String action, byte[] value, RequestQueueItem.RQIType type, ResponseListener responseListener) {
        this.doRequest(action, value, type, null, responseListener);
    }

    /**
     * Do read, write or notify request for an characteristic value
     *
     * @param action  the action which characteristic value should be handled
     * @param value   characteristic value
     * @param type    {@link RequestQueueItem.RQIType}
     * @param groupId request group id
     */
    void doRequest(String action, byte[] value, RequestQueueItem.RQIType type, String groupId) {
        this.doRequest(action, value, type, groupId, null);
    }

    /**
     * Registers the listener under the group id when one is given, otherwise under the action. The
     * profile turns the action into one or more queue items. Without a profile or items, the
     * answer is BPPCommandNotSupported through the broadcast path. broadcastResponseError gets
     * null because the listener is already registered.
     */
    void doRequest(String action, byte[] value, RequestQueueItem.RQIType type, String groupId, ResponseListener responseListener) {
        BlkiLog.debug("doRequest: " + action);
        if (responseListener != null) {
            this.addResponseListener(responseListener,
                    WelnovanAction.from(
                            type.equals(RequestQueueItem.RQIType.WRITE_BPP)
                                    || type.equals(RequestQueueItem.RQIType.WRITE_CHARACTERISTIC),
                            groupId != null ? groupId : action));
        }

        AbstractProfile profile = getProfileByAction(action);
        if (profile != null) {
            List<RequestQueueItem> items = profile.createRequest(action, value, type, groupId);
            if (items != null) {
                // Items of the running group go to the front and continue it, while others join
                // the tail and wait for the lock. During setup, for example, the hardware read
                // carries the active group, so it goes ahead of any public request queued
                // meanwhile.
                if (mActiveQueueGroup != null && mActiveQueueGroup.equals(groupId)) {
                    synchronized (this) { mRequestQueue.addAll(0, items); }
                    doNextRequest(groupId);
                } else {
                    synchronized (this) { mRequestQueue.addAll(items); }
                    doNextRequest();
                }
                return;
            }
        }
        broadcastResponseError(action, BPPResultCodes.BPPCommandNotSupported, type, null);
    }

    /**
     * For notify actions, an earlier entry with an equal key is replaced, so only the newest
     * listener gets notifications. Non-notify entries accumulate and are answered in the order
     * added, one per response.
     */
    private void addResponseListener(ResponseListener responseListener, WelnovanAction welnovanAction) {
        Objects.requireNonNull(responseListener, "ResponseListener must not be null");
        Objects.requireNonNull(welnovanAction, "WelnovanAction must not be null");
        ResponseListenerItem responseListenerItem = getResponseListenerItem(welnovanAction);
        if (welnovanAction.isNotify() && responseListenerItem != null) {
            removeResponseListener(welnovanAction);
        }
        mResponseListenerItems.add(new ResponseListenerItem(responseListener, welnovanAction));
    }

    /**
     * Removes the first equal entry, the same one getResponseListener returned.
     */
    private void removeResponseListener(WelnovanAction welnovanAction) {
        ResponseListenerItem responseListenerItem = getResponseListenerItem(welnovanAction);
        if (responseListenerItem != null) {
            if (mResponseListenerItems.remove(responseListenerItem)) {
                BlkiLog.debug("removed response listener successfully");
            }
        } else {
            BlkiLog.warn("remove response listener failed: " + welnovanAction.toString());
        }
    }

    private ResponseListener getResponseListener(WelnovanAction welnovanAction) {
        ResponseListenerItem responseListenerItem = getResponseListenerItem(welnovanAction);
        if (responseListenerItem != null) {
            return responseListenerItem.getResponseListener();
        }
        return null;
    }

    private ResponseListenerItem getResponseListenerItem(WelnovanAction welnovanAction) {
        ResponseListenerItem responseListenerItem;
        for (int i = 0; i < mResponseListenerItems.size(); i++) {
            responseListenerItem = mResponseListenerItems.get(i);
            if (responseListenerItem.getWelnovanAction().equals(welnovanAction)) {
                return responseListenerItem;
            }
        }
        return null;
    }


    void onResponse(WelnovanAction welnovanAction, byte[] responseData, byte status) {
        onResponse(welnovanAction, responseData, status, false, false);
    }

    /**
     * Drops the listener for a failure status, for a non-notify action, or when persistListener is
     * set; a successful notification with persistListener false keeps it for later ones. A
     * non-zero status becomes onError with ResponseStatus.from(status). Decode failures other than
     * ResponseException become InvalidDataFormatOrRange, and null data yields a null item. While a
     * group is active, the finally block releases it and restarts the queue, listener found or
     * not.
     */
    void onResponse(WelnovanAction welnovanAction, byte[] responseData, byte status, boolean isNotification, boolean persistListener) {
        try {
            if (welnovanAction == null) {
                BlkiLog.error("onResponse: welnovanAction is null");
                return;
            }
            ResponseListener responseListener = getResponseListener(welnovanAction);
            if (responseListener == null) {
                BlkiLog.warn("onResponse: responseListener is null: %s", welnovanAction.toString());
                return;
            }

            BlkiLog.debug("onResponse: " + welnovanAction);
            boolean isNotify = welnovanAction.isNotify();
            if (status != 0 || !isNotify || persistListener) {
                removeResponseListener(welnovanAction);
            }

            try {
                if (status != 0) {
                    throw new ResponseException(ResponseStatus.from(status));
                }
                WelnovanDataItem<?> welnovanDataItem = null;
                if (isNotify && isNotification) {
                    if (responseData != null)
                        welnovanDataItem = getNotification(welnovanAction, responseData);
                    responseListener.onNotify(new ResponseData<>(welnovanAction, welnovanDataItem));
                } else {
                    if (responseData != null)
                        welnovanDataItem = getResponse(welnovanAction, responseData);
                    responseListener.onResponse(new ResponseData<>(welnovanAction, welnovanDataItem));
                }
            } catch (ResponseException e) {
                responseListener.onError(new ResponseError(welnovanAction, e.getErrorStatus()));
            } catch (Exception e) {
                responseListener.onError(new ResponseError(welnovanAction, ResponseStatus.InvalidDataFormatOrRange));
            }
        } finally {
            if (mActiveQueueGroup != null) {
                continueRequestQueue();
            }
        }
    }

    /**
     * Reports an error without removing the listener or moving the queue.
     */
    void onResponseError(WelnovanAction welnovanAction, byte status) {
        if (welnovanAction == null) {
            BlkiLog.error("onResponseError: welnovanAction is null");
            return;
        }
        ResponseListener responseListener = getResponseListener(welnovanAction);
        if (responseListener == null) {
            BlkiLog.error("onResponseError: responseListener is null: %s", welnovanAction.toString());
            return;
        }
        responseListener.onError(new ResponseError(welnovanAction, ResponseStatus.from(status)));
    }

    /**
     * Only InitiatePairing has a notification decoder. Any other action throws
     * CommandNotSupported, which onResponse passes to onError.
     */
    protected WelnovanDataItem<?> getNotification(WelnovanAction welnovanAction, byte[] data) throws ResponseException {
        WelnovanDataItem<?> welnovanDataItem;
        switch (welnovanAction) {
            case InitiatePairing:
                welnovanDataItem = getNotificationInitiatePairing(data);
                break;
            default:
                throw new ResponseException(ResponseStatus.CommandNotSupported);
        }
        return welnovanDataItem;
    }

    /**
     * Read and write variants share a decoder, which uses the write flag for the byte offset and
     * for how the value is stored. WriteLEDMode has no value to decode and returns null. Actions
     * not listed throw CommandNotSupported.
     */
    protected WelnovanDataItem<?> getResponse(WelnovanAction welnovanAction, byte[] data) throws ResponseException {
        final boolean write = welnovanAction.isWriteAction();
        BlkiLog.debug("getResponse: welnovanAction=%1$s, write=%2$s", welnovanAction.toString(), write);
        WelnovanDataItem<?> welnovanDataItem;
        switch (welnovanAction) {
            case ReadRssi:
                welnovanDataItem = getResponseRssi(write, data);
                break;
            case ReadSecureConnect:
            case WriteSecureConnect:
                welnovanDataItem = getResponseSecureConnect(write, data);
                break;
            case ReadDelayedDisconnect:
            case WriteDelayedDisconnect:
                welnovanDataItem = getResponseDelayedDisconnect(write, data);
                break;
            case ReadCurrentConnectionParameter:
            case WriteCurrentConnectionParameter:
                welnovanDataItem = getResponseCurrentConnectionParameter(write, data);
                break;
            case ReadConnectionParameterDelay:
            case WriteConnectionParameterDelay:
                welnovanDataItem = getResponseConnectionParameterDelay(write, data);
                break;
            case ReadDelayedConnectionParameter:
            case WriteDelayedConnectionParameter:
                welnovanDataItem = getResponseDelayedConnectionParameter(write, data);
                break;
            case ReadAdvertisingChannels:
            case WriteAdvertisingChannels:
                welnovanDataItem = getResponseAdvertisingChannels(write, data);
                break;
            case ReadInitialAdvertisingInterval:
            case WriteInitialAdvertisingInterval:
                welnovanDataItem = getResponseInitialAdvertisingInterval(write, data);
                break;
            case ReadDelayedAdvertisingInterval:
            case WriteDelayedAdvertisingInterval:
                welnovanDataItem = getResponseDelayedAdvertisingInterval(write, data);
                break;
            case ReadAdvertisingUpdateDelay:
            case WriteAdvertisingUpdateDelay:
                welnovanDataItem = getResponseAdvertisingUpdateDelay(write, data);
                break;
            case ReadLimitedAdvertising:
            case WriteLimitedAdvertising:
                welnovanDataItem = getResponseLimitedAdvertising(write, data);
                break;
            case ReadTxPower:
            case WriteTxPower:
                welnovanDataItem = getResponseTxPower(write, data);
                break;
            case SystemReset:
                welnovanDataItem = getResponseSystemReset(write, data);
                break;
            case ResetStateCounter:
            case ReadStateCounter:
                welnovanDataItem = getResponseStateCounter(write, data);
                break;
            case ReadRTC:
            case SyncRTC:
                welnovanDataItem = getResponseRTC(write, data);
                break;
            case WriteLEDMode:
                welnovanDataItem = null;
                break;
            case ReadBatteryType:
            case WriteBatteryType:
                welnovanDataItem = getResponseBatteryType(write, data);
                break;
            case ReadBatteryLevel:
                welnovanDataItem = getResponseBatteryLevel(write, data);
                break;
            case ReadEnergySaveSettings:
            case WriteEnergySaveSettings:
                welnovanDataItem = getResponseEnergySave(write, data);
                break;
            case ReadTemperature:
            case WriteTemperature:
                welnovanDataItem = getResponseTemperature(write, data);
                break;
            default:
                throw new ResponseException(ResponseStatus.CommandNotSupported);
        }
        return welnovanDataItem;
    }

    // helper classes

    public void updateData(DataUpdateListener listener) {
        new DataUpdater(this).update(listener);
    }

    public void updateFirmware(FirmwareUpdateListener listener) {
        this.updateFirmware(listener, null);
    }

    /**
     * Only the ADMIN cloud role can choose a target firmware; for any other role the argument is
     * ignored.
     */
    public void updateFirmware(FirmwareUpdateListener listener, String targetFirmware) {
        FirmwareUpdater updater = new FirmwareUpdater(this, mContext, listener);
        if (WelnovanCloudUserRole.ADMIN.equals(WelnovanController.getInstance().getCloud().getUserRole())) {
            updater.setTargetFirmware(targetFirmware);
        }
        updater.runUpdate();
    }

    // Device Configuration

    private void readDeviceFirmware() {
        // The first request after secure connect, run in the setup group; its result reaches
        // onReadDeviceFirmware through onValueRead.
        BlkiLog.debug("readDeviceFirmware");
        doRequest(ACTION_DEVICE_CONFIGURE_FIRMWARE, null, RequestQueueItem.RQIType.READ_CHARACTERISTIC, ACTION_WELNOVAN_DEVICE_IS_READY);
    }

    /**
     * Each failure ends setup. Null data or an error status gives InternalError, unknown firmware
     * gives NoWelnovan, and a subclass type mismatch gives WrongWelnovanType. The bytes are decoded
     * with the platform default charset. A null device name is replaced by one built from the type
     * index and the address; index 'B' with AA:BB:CC:DD:EE:FF gives "welnovan BXXXXX AABBCCDDEEFF".
     * The firmware name is stored as the device value only when it differs from the cloud value.
     */
    private void onReadDeviceFirmware(final byte[] data, final byte status) {
        if (data == null) {
            BlkiLog.error("onReadFirmware: data is null");
            onConnectionEstablishedFailed(DisconnectReason.InternalError);
            return;
        }

        if (status != 0) {
            BlkiLog.error("onReadFirmware: status is %s", ResponseStatus.from(status));
            onConnectionEstablishedFailed(DisconnectReason.InternalError);
            return;
        }

        final String firmwareName = new String(data);
        FIRMWARE = Firmware.from(firmwareName);
        if (FIRMWARE.TYPE.equals(WelnovanType.UNKNOWN)) {
            BlkiLog.warn("onReadDeviceFirmware: Firmware is unknown (%s)", firmwareName);
            onConnectionEstablishedFailed(DisconnectReason.NoWelnovan);
            return;
        }
        BlkiLog.debug("onReadDeviceFirmware: firmware=%s", FIRMWARE.LONGNAME);

        if (!isTypeValid()) {
            BlkiLog.warn("onReadDeviceFirmware: Object Type != Firmware Type (objectType=%1$s, firmwareType=%2$s)", this.getClass().getSimpleName(), FIRMWARE.TYPE.name());
            onConnectionEstablishedFailed(DisconnectReason.WrongWelnovanType);
            return;
        }
        BlkiLog.info("onReadDeviceFirmware: Firmware is OK. Device Type == Firmware Type (%s)", FIRMWARE.TYPE.name());

        if (mBluetoothDeviceName == null) {
            BlkiLog.info("onReadDeviceFirmware: DeviceName is null. Create one.");
            String deviceName = String.format("welnovan %cXXXXX %s", FIRMWARE.TYPE.getTypeIndex(), mBluetoothDeviceAddress.replace(":", ""));
            setBluetoothDeviceName(deviceName);
        }

        String cloudFirmwareName = getWelnovanData().getWelnovanFirmware()
                .getCloudValue();
        if (!FIRMWARE.NAME.equals(cloudFirmwareName)) {
            getWelnovanData().getWelnovanFirmware()
                    .setDeviceValue(FIRMWARE.NAME, true);
        }

        // Hardware is read next. A failure there leaves FIRMWARE set from this read.
        readDeviceHardware();
    }

    private void readDeviceHardware() {
        BlkiLog.debug("readDeviceHardware");
        doRequest(ACTION_DEVICE_CONFIGURE_HARDWARE, null, RequestQueueItem.RQIType.READ_CHARACTERISTIC, ACTION_WELNOVAN_DEVICE_IS_READY);
    }

    /**
     * Hardware that fails REGEX_HARDWARE ends setup with NoWelnovan. A cloud value that starts with
     * the read string counts as matching and is left alone; cloud "1234-567 rev" against read
     * "1234-567" is an example.
     */
    private void onReadDeviceHardware(final byte[] data, final byte status) {
        if (data == null) {
            BlkiLog.error("onReadHardware: data is null");
            onConnectionEstablishedFailed(DisconnectReason.InternalError);
            return;
        }

        if (status != 0) {
            BlkiLog.error("onReadHardware: status is %s", ResponseStatus.from(status));
            onConnectionEstablishedFailed(DisconnectReason.InternalError);
            return;
        }

        final String hardware = new String(data);
        BlkiLog.debug("onReadDeviceHardware: (status=0, data=%s)", hardware);
        if (!hardware.matches(REGEX_HARDWARE)) {
            BlkiLog.warn("onReadDeviceHardware: unknown hardware");
            onConnectionEstablishedFailed(DisconnectReason.NoWelnovan);
            return;
        }
        String cloudHardwareName = getWelnovanData().getWelnovanHardware()
                .getCloudValue();
        if (cloudHardwareName == null || !cloudHardwareName.startsWith(hardware)) {
            getWelnovanData().getWelnovanHardware()
                    .setDeviceValue(hardware, true);
        }
        HARDWARE = hardware;

        // Starts the command set chain with the head of mCommandSetsToRegister, which
        // onConnectionEstablished filled with FEATURE first.
        readCommandSet(mCommandSetsToRegister.get(0));
    }

    /**
     * FEATURE needs no read and registers mFeatureCommandSet at once. The other types read their
     * command set characteristic inside the setup group.
     */
    void readCommandSet(CommandSet.CommandSetType commandSetType) {
        switch (commandSetType) {

            case FEATURE:
                registerCommandSet(commandSetType, mFeatureCommandSet);
                break;
            case BLUETOOTH:
                readCommandSet(ACTION_COMMANDSET_BLUETOOTH);
                break;
            case WELNOVAN:
                readCommandSet(ACTION_COMMANDSET_WELNOVAN);
                break;
            case SENSOR:
                readCommandSet(ACTION_COMMANDSET_SENSOR);
        }
    }

    void readCommandSet(String serviceName) {
        BlkiLog.info("readCommandSet (action=" + serviceName + ")");
        doRequest(serviceName, null, RequestQueueItem.RQIType.READ_CHARACTERISTIC, ACTION_WELNOVAN_DEVICE_IS_READY);
    }

    /**
     * Null data ends setup with InternalError. Otherwise the value is the UINT32 at offset 2, so
     * bytes 0 and 1 are skipped.
     */
    void onReadCommandSet(CommandSet.CommandSetType commandSetType, byte[] data, byte status) {
        BlkiLog.info("onReadCommandSet: type=" + commandSetType
                + " status=" + status);
        if (data == null) {
            onConnectionEstablishedFailed(DisconnectReason.InternalError);
            return;
        }

        BlkiLog.debug("onReadCommandSet: data=" + Util.dataToHexString(data));
        registerCommandSet(commandSetType, Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, data, 2));
    }

    /**
     * False until setup has built mCommandSet, even while the link is up. After that it answers
     * from the merged command sets.
     */
    public boolean check(WelnovanAction welnovanAction) {
        BlkiLog.debug("check() (action=%s)", welnovanAction);
        if (mCommandSet == null) {
            BlkiLog.warn("check() no commandset loaded");
            return false;
        }
        return mCommandSet.checkAction(welnovanAction);
    }

    // Generic Access Profile

    // RSSI

    public void readRssi(ResponseListener responseListener) {
        // Uses READ_RSSI instead of a characteristic, and the value comes back through
        // onReadRemoteRssi.
        BlkiLog.debug("readRssi");
        doRequest(ACTION_BLUETOOTH_CONFIGURE_RSSI, null, RequestQueueItem.RQIType.READ_RSSI, responseListener);
    }

    /**
     * Packs the RSSI into one signed byte, so -70 becomes 0xBA and decodes back to -70 in
     * getResponseRssi. The GATT status is narrowed to a byte for the status extra.
     */
    private void onReadRssi(int rssi, int status) {
        byte[] value = Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_SINT8, rssi);
        final Intent intent = new Intent(ACTION_REQUEST_DONE);
        intent.putExtra(EXTRA_REQUEST_NAME, ACTION_BLUETOOTH_CONFIGURE_RSSI);
        intent.putExtra(EXTRA_RESPONSE_STATUS, (byte) status);
        intent.putExtra(EXTRA_RESPONSE_DATA, value);
        intent.putExtra(EXTRA_REQUEST_TYPE, RequestQueueItem.RQIType.READ_RSSI);
        broadcastUpdate(intent);
    }

    private WelnovanDataItem<?> getResponseRssi(boolean write, byte[] data) {
        short rssi = (short) Util.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, data);
        BlkiLog.debug("getResponseRssi: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Short> welnovanRssi = getWelnovanData().getWelnovanRssi();
        welnovanRssi.setDeviceValue(rssi, write);
        return welnovanRssi;
    }

    // Delayed Disconnect

    public void readDelayedDisconnect(ResponseListener responseListener) {
        BlkiLog.debug("readDelayedDisconnect");
        doRequest(ACTION_BLUETOOTH_CONFIGURE_DELAYED_DISCONNECT, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * Sent as SINT16 without the save-to-flash byte, so the write echo is decoded from offset 0
     * like a read.
     */
    public void writeDelayedDisconnect(final int time, ResponseListener responseListener) {
        BlkiLog.debug("writeDelayedDisconnect: delay=" + time);
        doRequest(ACTION_BLUETOOTH_CONFIGURE_DELAYED_DISCONNECT, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_SINT16, time), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseDelayedDisconnect(boolean write, byte[] data) {
        int time = Util.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, data);
        BlkiLog.debug("getResponseDelayedDisconnect: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Integer> welnovanDelayedDisconnect = getWelnovanData().getWelnovanDelayedDisconnect();
        welnovanDelayedDisconnect.setDeviceValue(time, write);
        return welnovanDelayedDisconnect;
    }

    // Initial Advertising Interval

    public void readInitialAdvertisingInterval(ResponseListener responseListener) {
        BlkiLog.debug("readInitialAdvertisingInterval");
        doRequest(ACTION_BLUETOOTH_CONFIGURE_INITIAL_ADVERTISING_INTERVAL, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * Sent as UINT16 behind the save-to-flash byte 1, three bytes in all, so the decoder reads
     * write echoes from offset 1.
     */
    public void writeInitialAdvertisingInterval(final int time, ResponseListener responseListener) {
        BlkiLog.debug("writeInitialAdvertisingInterval: interval=" + time);
        doRequest(ACTION_BLUETOOTH_CONFIGURE_INITIAL_ADVERTISING_INTERVAL, addSaveToFlash(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, time)), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseInitialAdvertisingInterval(boolean write, byte[] data) {
        // A read result holds only the value, while a write echo starts with the flag byte, hence
        // the offset of 1 for writes.
        int time = Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, write ? 1 : 0);
        BlkiLog.debug("getResponseInitialAdvertisingInterval: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Integer> welnovanInitialAdvertisingInterval = getWelnovanData().getWelnovanInitialAdvertisingInterval();
        welnovanInitialAdvertisingInterval.setDeviceValue(time, write);
        return welnovanInitialAdvertisingInterval;
    }

    // Delayed Advertising Interval

    public void readDelayedAdvertisingInterval(ResponseListener responseListener) {
        BlkiLog.debug("readDelayedAdvertisingInterval");
        doRequest(ACTION_BLUETOOTH_CONFIGURE_DELAYED_ADVERTISING_INTERVAL, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * Same layout as the initial interval: the flag byte, then UINT16, decoded at offset 1 in the
     * echo.
     */
    public void writeDelayedAdvertisingInterval(final int time, ResponseListener responseListener) {
        BlkiLog.debug("writeDelayedAdvertisingInterval: interval=" + time);
        doRequest(ACTION_BLUETOOTH_CONFIGURE_DELAYED_ADVERTISING_INTERVAL, addSaveToFlash(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, time)), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseDelayedAdvertisingInterval(boolean write, byte[] data) {
        int time = Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, write ? 1 : 0);
        BlkiLog.debug("getResponseDelayedAdvertisingInterval: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Integer> welnovanDelayedAdvertisingInterval = getWelnovanData().getWelnovanDelayedAdvertisingInterval();
        welnovanDelayedAdvertisingInterval.setDeviceValue(time, write);
        return welnovanDelayedAdvertisingInterval;
    }

    // Delayed Advertising Update Interval

    public void readAdvertisingUpdateDelay(ResponseListener responseListener) {
        BlkiLog.debug("readAdvertisingUpdateDelay");
        doRequest(ACTION_BLUETOOTH_CONFIGURE_ADVERTISING_UPDATE_DELAY, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * Same layout again: the flag byte, then UINT16, decoded at offset 1 in the echo.
     */
    public void writeAdvertisingUpdateDelay(final int time, ResponseListener responseListener) {
        BlkiLog.debug("writeAdvertisingUpdateDelay: delay=" + time);
        doRequest(ACTION_BLUETOOTH_CONFIGURE_ADVERTISING_UPDATE_DELAY, addSaveToFlash(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, time)), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseAdvertisingUpdateDelay(boolean write, byte[] data) {
        int time = Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, write ? 1 : 0);
        BlkiLog.debug("getResponseAdvertisingUpdateDelay: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Integer> welnovanAdvertisingUpdateDelay = getWelnovanData().getWelnovanAdvertisingUpdateDelay();
        welnovanAdvertisingUpdateDelay.setDeviceValue(time, write);
        return welnovanAdvertisingUpdateDelay;
    }


    // Advertising Channels

    public void readAdvertisingChannels(ResponseListener responseListener) {
        BlkiLog.debug("readAdvertisingChannels");
        doRequest(ACTION_BLUETOOTH_CONFIGURE_ADVERTISING_CHANNELS, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * Only the low three bits are checked. A value whose low three bits are all 0, such as 8, is
     * rejected without a device write, while 5 goes out as 01 05.
     */
    public void writeAdvertisingChannels(final int time, ResponseListener responseListener) {
        BlkiLog.debug("writeAdvertisingChannels: channels=" + time);
        if ((time & 0x7) == 0) {
            // prevent to disable all advertising channels
            broadcastResponseError(ACTION_BLUETOOTH_CONFIGURE_ADVERTISING_CHANNELS, BPPResultCodes.BPPInvalidDataFormatOrRange, RequestQueueItem.RQIType.WRITE_BPP, responseListener);
            return;
        }
        doRequest(ACTION_BLUETOOTH_CONFIGURE_ADVERTISING_CHANNELS, addSaveToFlash(new byte[]{(byte) time}), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseAdvertisingChannels(boolean write, byte[] data) {
        // A write echo keeps the flag byte at index 0, so the channel byte sits at index 1. The
        // byte is widened as a signed value.
        byte channels = write ? data[1] : data[0];
        BlkiLog.debug("getResponseAdvertisingChannels: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Integer> welnovanAdvertisingChannels = getWelnovanData().getWelnovanAdvertisingChannels();
        welnovanAdvertisingChannels.setDeviceValue((int) channels, write);
        return welnovanAdvertisingChannels;
    }

    // Delayed Connection Parameter

    public void readDelayedConnectionParameter(ResponseListener responseListener) {
        BlkiLog.debug("readDelayedConnectionParameter");
        doRequest(ACTION_BLUETOOTH_CONFIGURE_DELAYED_CONNECTION_PARAMETER, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * Rejects a null parameter set, or one whose validate is not 0, without a device write.
     * Otherwise it packs four UINT16 fields into 8 bytes (min interval, max interval, latency,
     * timeout) and prepends the flag byte, 9 bytes in all.
     */
    public void writeDelayedConnectionParameter(ConnectionParameter connectionParameter, ResponseListener responseListener) {
        if (connectionParameter == null || connectionParameter.validate() != 0) {
            BlkiLog.error("writeDelayedConnectionParameter: connectionParameter is invalid");
            broadcastResponseError(ACTION_BLUETOOTH_CONFIGURE_DELAYED_CONNECTION_PARAMETER, BPPResultCodes.BPPInvalidDataFormatOrRange, RequestQueueItem.RQIType.WRITE_BPP, responseListener);
            return;
        }

        BlkiLog.debug("writeDelayedConnectionParameter: intervalMin=" + connectionParameter.getIntervalMin() + ", intervalMax=" + connectionParameter.getIntervalMax() + ", latency=" + connectionParameter.getLatency() + ", timeout=" + connectionParameter.getTimeout());
        ByteBuffer buffer = ByteBuffer.wrap(new byte[8]);
        buffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, connectionParameter.getIntervalMin()));
        buffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, connectionParameter.getIntervalMax()));
        buffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, connectionParameter.getLatency()));
        buffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, connectionParameter.getTimeout()));
        doRequest(ACTION_BLUETOOTH_CONFIGURE_DELAYED_CONNECTION_PARAMETER, addSaveToFlash(buffer.array()), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    /**
     * A short or malformed result becomes InvalidDataFormatOrRange. The offset skips the flag byte
     * in write echoes.
     */
    private WelnovanDataItem<?> getResponseDelayedConnectionParameter(boolean write, byte[] data) throws ResponseException {
        BlkiLog.debug("getResponseDelayedConnectionParameter: data=%s", Util.dataToHexString(data));
        int offset = write ? 1 : 0;
        try {
            ConnectionParameter connectionParameter = new ConnectionParameter();
            connectionParameter.setIntervalMin(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, offset));
            connectionParameter.setIntervalMax(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, offset + 2));
            connectionParameter.setLatency(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, offset + 4));
            connectionParameter.setTimeout(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, offset + 6));

            WelnovanDataItem<ConnectionParameter> welnovanDelayedConnectionParameter = getWelnovanData().getWelnovanDelayedConnectionParameter();
            welnovanDelayedConnectionParameter.setDeviceValue(connectionParameter, write);
            return welnovanDelayedConnectionParameter;
        } catch (Exception e) {
            throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
        }
    }

    // Connection Parameter Delay

    public void readConnectionParameterDelay(ResponseListener responseListener) {
        BlkiLog.debug("readConnectionParameterDelay");
        doRequest(ACTION_BLUETOOTH_CONFIGURE_CONNECTION_PARAMETER_DELAY, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    public void writeConnectionParameterDelay(final int time, ResponseListener responseListener) {
        BlkiLog.debug("writeConnectionParameterDelay: delay=" + time);
        doRequest(ACTION_BLUETOOTH_CONFIGURE_CONNECTION_PARAMETER_DELAY, addSaveToFlash(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, time)), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseConnectionParameterDelay(boolean write, byte[] data) {
        int time = Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, write ? 1 : 0);
        BlkiLog.debug("getResponseConnectionParameterDelay: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Integer> welnovanConnectionParameterDelay = getWelnovanData().getWelnovanConnectionParameterDelay();
        welnovanConnectionParameterDelay.setDeviceValue(time, write);
        return welnovanConnectionParameterDelay;
    }

    // Current Connection Parameter

    public void readCurrentConnectionParameter(ResponseListener responseListener) {
        BlkiLog.debug("readCurrentConnectionParameter");
        doRequest(ACTION_BLUETOOTH_CONFIGURE_CURRENT_CONNECTION_PARAMETER, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * Same validation and 8-byte layout as the delayed variant, but sent without the save-to-flash
     * byte.
     */
    public void writeCurrentConnectionParameter(ConnectionParameter connectionParameter, ResponseListener responseListener) {
        if (connectionParameter == null || connectionParameter.validate() != 0) {
            BlkiLog.error("writeDelayedConnectionParameter: connectionParameter is invalid");
            broadcastResponseError(ACTION_BLUETOOTH_CONFIGURE_CURRENT_CONNECTION_PARAMETER, BPPResultCodes.BPPInvalidDataFormatOrRange, RequestQueueItem.RQIType.WRITE_BPP, responseListener);
            return;
        }

        BlkiLog.debug("writeCurrentConnectionParameter: intervalMin=" + connectionParameter.getIntervalMin() + ", intervalMax=" + connectionParameter.getIntervalMax() + ", latency=" + connectionParameter.getLatency() + ", timeout=" + connectionParameter.getTimeout());
        ByteBuffer buffer = ByteBuffer.wrap(new byte[8]);
        buffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, connectionParameter.getIntervalMin()));
        buffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, connectionParameter.getIntervalMax()));
        buffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, connectionParameter.getLatency()));
        buffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, connectionParameter.getTimeout()));
        doRequest(ACTION_BLUETOOTH_CONFIGURE_CURRENT_CONNECTION_PARAMETER, buffer.array(), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    /**
     * A write echo holds the four written fields from offset 0 and goes into a new item that is
     * not stored in WelnovanData. A read holds three fields (interval, latency, timeout) at offsets
     * 0, 2 and 4, and updates the stored current value.
     */
    private WelnovanDataItem<?> getResponseCurrentConnectionParameter(boolean write, byte[] data) throws ResponseException {
        BlkiLog.debug("getResponseCurrentConnectionParameter: data=%s", Util.dataToHexString(data));
        try {
            if (write) {
                ConnectionParameter connectionParameter = new ConnectionParameter();
                connectionParameter.setIntervalMin(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data));
                connectionParameter.setIntervalMax(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, 2));
                connectionParameter.setLatency(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, 4));
                connectionParameter.setTimeout(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, 6));

                WelnovanDataItem<ConnectionParameter> item = new WelnovanDataItem<>(null, ConnectionParameter.class);
                item.setDeviceValue(connectionParameter, true);
                return item;
            } else {
                CurrentConnectionParameter currentConnectionParameter = new CurrentConnectionParameter();
                currentConnectionParameter.setInterval(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data));
                currentConnectionParameter.setLatency(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, 2));
                currentConnectionParameter.setTimeout(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, 4));

                WelnovanDataItem<CurrentConnectionParameter> welnovanCurrentConnectionParameter = getWelnovanData().getWelnovanCurrentConnectionParameter();
                welnovanCurrentConnectionParameter.setDeviceValue(currentConnectionParameter, false);
                return welnovanCurrentConnectionParameter;
            }
        } catch (Exception e) {
            throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
        }
    }

    // TX Power

    public void readTxPower(ResponseListener responseListener) {
        BlkiLog.debug("readTxPower");
        doRequest(ACTION_BLUETOOTH_CONFIGURE_TXPOWER, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * Sends the value as one signed byte behind the flag byte, so -12 goes out as 01 F4 and the
     * echo is decoded at offset 1.
     */
    public void writeTxPower(short time, ResponseListener responseListener) {
        BlkiLog.debug("writeTxPower: value=" + time);
        doRequest(ACTION_BLUETOOTH_CONFIGURE_TXPOWER, addSaveToFlash(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_SINT8, time)), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseTxPower(boolean write, byte[] data) {
        short txPower = (short) Util.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, data, write ? 1 : 0);
        BlkiLog.debug("getResponseTxPower: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Short> welnovanTxPower = getWelnovanData().getWelnovanTxPower();
        welnovanTxPower.setDeviceValue(txPower, write);
        return welnovanTxPower;
    }

    // Limited Advertising

    public void readLimitedAdvertising(ResponseListener responseListener) {
        BlkiLog.debug("readLimitedAdvertising");
        doRequest(ACTION_BLUETOOTH_CONFIGURE_LIMITED_ADVERTISING, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * UINT16 behind the flag byte, decoded at offset 1 in the echo.
     */
    public void writeLimitedAdvertising(final int time, ResponseListener responseListener) {
        BlkiLog.debug("writeLimitedAdvertising: value=" + time);
        doRequest(ACTION_BLUETOOTH_CONFIGURE_LIMITED_ADVERTISING, addSaveToFlash(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT16, time)), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseLimitedAdvertising(boolean write, byte[] data) {
        int time = Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, data, write ? 1 : 0);
        BlkiLog.debug("getResponseConnectionParameterDelay: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Integer> welnovanLimitedAdvertising = getWelnovanData().getWelnovanLimitedAdvertising();
        welnovanLimitedAdvertising.setDeviceValue(time, write);
        return welnovanLimitedAdvertising;
    }

    // Welnovan Service

    // System Reset

    public void writeSystemReset(int value, ResponseListener responseListener) {
        // The reason is stored before the request goes out, so a later disconnect reports
        // FactoryDataReset, Reboot, FactoryImageReset or FactoryFlashReset. Data update sets none
        // and keeps the earlier reason. Unknown values, and admin-only modes for other roles,
        // leave cmd null and are answered with BPPInvalidDataFormatOrRange.
        String cmd = null;
        // image reset, data update and flash reset are for admins only
        switch (value) {
            case SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_DATA_RESET:
                cmd = SETTING_WELNOVAN_SYSTEM_COMMAND_FACTORY_RESET;
                mDisconnectReason = DisconnectReason.FactoryDataReset;
                break;
            case SETTING_WELNOVAN_SYSTEM_RESET_REBOOT:
                cmd = SETTING_WELNOVAN_SYSTEM_COMMAND_REBOOT;
                mDisconnectReason = DisconnectReason.Reboot;
                break;
            case SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_IMAGE_RESET:
                if (WelnovanCloudUserRole.ADMIN.equals(WelnovanController.getInstance()
                        .getCloud()
                        .getUserRole())) {
                    cmd = SETTING_WELNOVAN_SYSTEM_COMMAND_FIRMWARE_IMAGE_RESET;
                    mDisconnectReason = DisconnectReason.FactoryImageReset;
                }
                break;
            case SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_DATA_UPDATE:
                if (WelnovanCloudUserRole.ADMIN.equals(WelnovanController.getInstance()
                        .getCloud()
                        .getUserRole())) {
                    cmd = SETTING_WELNOVAN_SYSTEM_COMMAND_FACTORY_DATA_UPDATE;
                }
                break;
            case SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_FLASH_RESET:
                if (WelnovanCloudUserRole.ADMIN.equals(WelnovanController.getInstance()
                        .getCloud()
                        .getUserRole())) {
                    cmd = SETTING_WELNOVAN_SYSTEM_COMMAND_FLASH_RESET;
                    mDisconnectReason = DisconnectReason.FactoryFlashReset;
                }
                break;
        }
        if (cmd == null) {
            BlkiLog.error("writeSystemReset: invalid mode: " + value);
            broadcastResponseError(ACTION_WELNOVAN_CONFIGURE_SYSTEM_COMMAND, BPPResultCodes.BPPInvalidDataFormatOrRange, RequestQueueItem.RQIType.WRITE_BPP, responseListener);
            return;
        }
        writeSystemReset(cmd, responseListener);
    }

    /**
     * Clears the stored device values before writing, even if the write later fails.
     */
    protected void writeSystemReset(final String cmd, ResponseListener responseListener) {
        BlkiLog.debug("writeSystemReset: cmd=" + cmd);
        clearWelnovanData(true);
        doRequest(ACTION_WELNOVAN_CONFIGURE_SYSTEM_COMMAND, Util.stringToHexData(cmd), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    /**
     * Returns a new item holding the first echo byte; it is not stored in WelnovanData.
     */
    private WelnovanDataItem<?> getResponseSystemReset(boolean write, byte[] data) {
        BlkiLog.debug("getResponseSystemReset: data=" + Util.dataToHexString(data));
        WelnovanDataItem<Integer> item = new WelnovanDataItem<>(null, Integer.class);
        item.setDeviceValue((int) data[0], write);
        return item;
    }

    // Initiate Pairing

    public void initiatePairing(ResponseListener responseListener) {
        // The write's echo gives a plain response without data. The pairing outcome arrives later
        // as a notification, which onValueNotify decodes only after setup has finished.
        BlkiLog.debug("initiatePairing");
        doRequest(ACTION_WELNOVAN_CONFIGURE_SYSTEM_COMMAND_INITIATE_PAIRING, Util.stringToHexData(SETTING_WELNOVAN_SYSTEM_COMMAND_INITIATE_PAIRING), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    /**
     * Any non-zero first byte means paired.
     */
    private WelnovanDataItem<?> getNotificationInitiatePairing(byte[] data) {
        BlkiLog.debug("getNotificationInitiatePairing: data=" + Util.dataToHexString(data));
        boolean paired = Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, data) != 0;
        WelnovanDataItem<Boolean> item = new WelnovanDataItem<>(null, Boolean.class);
        item.setDeviceValue(paired, true);
        return item;
    }

    // System Command Response

    private void onWriteSystemCommand(byte[] data, byte status) {
        // Tells a pairing echo from a reset echo by the echoed bytes as hex. "02" answers
        // InitiatePairing without data, and the reset commands answer SystemReset with the echo.
        // An unknown echo gets no response, so its listener stays registered.
        BlkiLog.debug("onWriteSystemCommand: status=" + status);
        if (data == null) {
            BlkiLog.error("onWriteSystemCommand: data=null => invalid system command");
        }
        String command = Util.dataToHexString(data);
        BlkiLog.debug("onWriteSystemCommand: command=" + command);

        if (command == null) {
            BlkiLog.error("onWriteSystemCommand: command=null");
            return;
        }
        switch (command.toLowerCase()) {
            case SETTING_WELNOVAN_SYSTEM_COMMAND_FACTORY_RESET:
            case SETTING_WELNOVAN_SYSTEM_COMMAND_REBOOT:
            case SETTING_WELNOVAN_SYSTEM_COMMAND_FIRMWARE_IMAGE_RESET:
            case SETTING_WELNOVAN_SYSTEM_COMMAND_FACTORY_DATA_UPDATE:
            case SETTING_WELNOVAN_SYSTEM_COMMAND_FLASH_RESET:
                onResponse(WelnovanAction.SystemReset, data, status);
                break;
            case SETTING_WELNOVAN_SYSTEM_COMMAND_INITIATE_PAIRING:
                onResponse(WelnovanAction.InitiatePairing, null, status);
                break;
            default:
                BlkiLog.error("onWriteSystemCommand: invalid command!");
        }
    }

    // State Counter

    public void readStateCounter(ResponseListener responseListener) {
        this.readStateCounter(null, responseListener);
    }

    private void readStateCounter(String groupId, ResponseListener responseListener) {
        BlkiLog.debug("readStateCounter: groupId=" + groupId);
        doRequest(ACTION_WELNOVAN_CONFIGURE_STATE_COUNTER, null, RequestQueueItem.RQIType.READ_BPP, groupId, responseListener);
    }

    /**
     * Writes 0xFF to the counter. The echo is decoded like a read into the stored counter.
     */
    public void resetStateCounter(ResponseListener responseListener) {
        BlkiLog.debug("resetStateCounter");
        doRequest(ACTION_WELNOVAN_CONFIGURE_STATE_COUNTER, new byte[]{(byte) 255}, RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    /**
     * The layout depends on the length. 4 bytes give resets as one UINT32. 6 bytes give resets,
     * connections and authenticated connections as byte pairs, with the higher-index byte passed
     * first (bytes 1 and 0 form resets). 10 bytes add factory resets and watchdog requests. Any
     * other length stores an empty StateCounter.
     */
    private WelnovanDataItem<?> getResponseStateCounter(boolean write, byte[] data) {
        StateCounter stateCounter = new StateCounter();
        if (data.length == 4) {
            // long value
            stateCounter.setResets(Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, data));
            BlkiLog.debug("getResponseStateCounter: resets=%s", stateCounter.getResets());
        } else if (data.length == 6 || data.length == 10) {
            // short values
            stateCounter.setResets(Util.unsignedBytesToInt(data[1], data[0]));
            BlkiLog.debug("getResponseStateCounter: resets=%s", stateCounter.getResets());
            stateCounter.setConnections(Util.unsignedBytesToInt(data[3], data[2]));
            BlkiLog.debug("getResponseStateCounter: connections=%s", stateCounter.getConnections());
            stateCounter.setConnectionsAuthenticated(Util.unsignedBytesToInt(data[5], data[4]));
            BlkiLog.debug("getResponseStateCounter: connectionsAuth=%s", stateCounter.getConnectionsAuthenticated());
        }
        if (data.length == 10) {
            stateCounter.setFactoryResets(Util.unsignedBytesToInt(data[7], data[6]));
            BlkiLog.debug("getResponseStateCounter: factoryResets=%s", stateCounter.getFactoryResets());
            stateCounter.setWatchdogRequests(Util.unsignedBytesToInt(data[9], data[8]));
            BlkiLog.debug("getResponseStateCounter: watchdogResets=%s", stateCounter.getWatchdogResets());
        }

        WelnovanDataItem<StateCounter> welnovanStateCounter = getWelnovanData().getWelnovanStateCounter();
        welnovanStateCounter.setDeviceValue(stateCounter, write);
        return welnovanStateCounter;
    }

    // RTC

    public void readRTC(ResponseListener responseListener) {
        BlkiLog.debug("readRTC");
        doRequest(ACTION_WELNOVAN_CONFIGURE_RTC, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    public void syncRTC(ResponseListener responseListener) {
        this.syncRTC(null, responseListener);
    }

    /**
     * The group form lets a caller run the sync inside its own request group. The value is
     * Util.getUTCSeconds cast to int and sent as UINT32 without the flag byte.
     */
    void syncRTC(String groupId, ResponseListener responseListener) {
        BlkiLog.debug("syncRTC, groupId=" + groupId);
        doRequest(ACTION_WELNOVAN_CONFIGURE_RTC, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT32, (int) Util.getUTCSeconds()), RequestQueueItem.RQIType.WRITE_BPP, groupId, responseListener);
    }

    /**
     * The value counts seconds from 2000-01-01 00:00:00 UTC, so 86400 gives 2000-01-02 00:00:00
     * UTC, and that Calendar is stored.
     */
    private WelnovanDataItem<?> getResponseRTC(boolean write, byte[] data) {
        BlkiLog.debug("getResponseRTC: data=" + Util.dataToHexString(data));

        int time = Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, data);
        Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        utcCal.set(2000, 0, 1, 0, 0, 0);
        BlkiLog.debug("onReadWelnovanRTC: time2000=%s", String.format(Locale.getDefault(), "%1$tb %1$td %1$tY at %1$tH:%1$tM:%1$tS", utcCal));
        utcCal.add(Calendar.SECOND, time);
        BlkiLog.debug("onReadWelnovanRTC: dateTimeSeconds=%s", time);
        BlkiLog.debug("onReadWelnovanRTC: time=%s", String.format(Locale.getDefault(), "%1$tb %1$td %1$tY at %1$tH:%1$tM:%1$tS", utcCal));

        WelnovanDataItem<Calendar> welnovanRTC = getWelnovanData().getWelnovanRTC();
        welnovanRTC.setDeviceValue(utcCal, write);
        return welnovanRTC;
    }

    // LED

    public void writeLEDMode(int state, int duration, ResponseListener responseListener) {
        // Mode 2 with duration 5 gives 0x20 + 5 = 0x25; mode 0 gives 0 whatever the duration. The
        // byte goes out as SINT8 without the flag byte.
        BlkiLog.debug("writeLEDMode: mode=" + state + ", count=" + duration);
        int cmd = state << 4;
        if (state != SETTING_WELNOVAN_LED_OFF) {
            cmd += duration;
        }
        doRequest(ACTION_WELNOVAN_CONFIGURE_LED, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_SINT8, cmd), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    // Secure Connect

    public void readSecureConnect(ResponseListener responseListener) {
        // Public read. Outside setup, the result reaches the listener as ReadSecureConnect.
        BlkiLog.debug("readSecureConnect");
        this.readSecureConnect(null, responseListener);
    }

    /**
     * With the setup group, the handshake state is reset first: both challenge buffers are cleared
     * and a new IBeaconData is created by reflection, so nothing from an earlier link is reused.
     */
    private void readSecureConnect(String groupId, ResponseListener responseListener) {
        BlkiLog.debug("readSecureConnect: groupId=" + groupId);
        if (groupId != null && groupId.equals(ACTION_WELNOVAN_DEVICE_IS_READY)) {
            // this is the beginning: reset complete connection vars
            mFirstChallengePart = null;
            mSecondHashPart = null;
            mSecureIBeaconData = (IBeaconData) Util.createInstance("com.welnovan.sdk.discovery.IBeaconData", null, null);
        }
        doRequest(ACTION_WELNOVAN_CONFIGURE_SECURE_CONNECT, null, RequestQueueItem.RQIType.READ_BPP, groupId, responseListener);
    }

    /**
     * During setup, meaning while the active group is ACTION_WELNOVAN_DEVICE_IS_READY, the length of
     * the read result drives the secure connect handshake. 7 bytes hold a flag byte and the MAC.
     * 14 bytes are a full challenge. 12 bytes are the first challenge part plus major and minor.
     * 16 bytes are a UUID that completes the challenge. Any other shape, or a failed step, ends
     * setup with AuthenticationFailed. Outside setup the result goes to the listener as
     * ReadSecureConnect.
     */
    private void onReadSecureConnect(byte[] data, byte status) {
        BlkiLog.debug("onReadSecureConnect: status=%1$s, activeQueueGroup: %2$s", status, mActiveQueueGroup);
        // ACTION CHAIN
        if (mActiveQueueGroup != null && mActiveQueueGroup.equals(ACTION_WELNOVAN_DEVICE_IS_READY)) {
            // A device without secure connect answers CommandNotSupported, and setup goes straight
            // on to the firmware read.
            if (status == ResponseStatus.CommandNotSupported.getStatus()) {
                // device without secure connect
                BlkiLog.debug("onReadSecureConnect: no secure connect => is connected");
                onConnectionEstablished();
                return;
            }
            if (data != null) {
                BlkiLog.debug("onReadSecureConnect: data=" + Util.dataToHexString(data) + ", length=" + data.length);
                if (data.length == 7) {
                    // response: status, macAddress
                    BlkiLog.debug("onReadSecureConnect: update device name to real mac address");
                    updateSecureBeaconDeviceName(Arrays.copyOfRange(data, 1, 7));

                    // Bit 1 set in the flag byte means no bypass write is needed. So 0x02
                    // continues setup directly, while 0x00 or 0x04 first writes HASH_NULL, whose
                    // echo onWriteSecureConnect handles.
                    if ((data[0] & 2) != 2) {
                        BlkiLog.info("onReadSecureConnect: bypass is active");
                        if ((data[0] & 4) == 4) {
                            // temporary bypass
                            BlkiLog.verbose("onReadSecureConnect: temporary bypass is active");
                        }
                        doRequest(ACTION_WELNOVAN_CONFIGURE_SECURE_CONNECT, Util.stringToHexData(SETTING_WELNOVAN_SECURE_CONNECT_HASH_NULL), RequestQueueItem.RQIType.WRITE_BPP, ACTION_WELNOVAN_DEVICE_IS_READY);
                        return;
                    } else {
                        BlkiLog.info("onReadSecureConnect: no bypass needed => is connected");
                        // no bypass needed => is connected
                        onConnectionEstablished();
                        return;
                    }
                } else if (data.length == 14) {
                    // real mac address found
                    BlkiLog.info("onReadSecureConnect: bypass is not active; do secure connect via accessKey");
                    // macAddress is from byte 8 to 13
                    updateSecureBeaconDeviceName(Arrays.copyOfRange(data, 8, 14));
                    // Hashes all 14 challenge bytes. On success, the handshake continues in
                    // onWriteSecureConnect.
                    if (writeSecureSessionHash(data)) {
                        BlkiLog.debug("onReadSecureConnect: real macAddress found: update device name");
                        return;
                    }
                } else if (data.length == 12) {
                    // first part of secureConnectToken
                    mFirstChallengePart = Arrays.copyOfRange(data, 0, 8);
                    try {
                        Util.invokeMethod(mSecureIBeaconData, "setMajor", Util.unsignedBytesToInt(data[9], data[8]), int.class);
                        Util.invokeMethod(mSecureIBeaconData, "setMinor", Util.unsignedBytesToInt(data[11], data[10]), int.class);
                        return;
                    } catch (Exception e) {
                        BlkiLog.error("onReadSecureConnect: error reading major or minor");
                    }
                    BlkiLog.debug("onReadSecureConnect: first part of secure beacon session");
                } else if (data.length == 16) {
                    BlkiLog.debug("onReadSecureConnect: second part of secure beacon session");
                    try {
                        // The 16 bytes become a UUID, which with the stored major and minor
                        // identifies the beacon. The name found for it, from the stored data or
                        // the offline callback, supplies the 12 hex MAC characters. These complete
                        // the 14-byte challenge: the 8 stored bytes followed by 6 MAC bytes.
                        UUID uuid = UUID.fromString(Util.hexStringToUUIDString(Util.dataToHexString(data)));
                        Util.invokeMethod(mSecureIBeaconData, "setUuid", uuid, UUID.class);
                        BlkiLog.debug("onReadSecureConnect: find welnovanId for: uuid=" + mSecureIBeaconData.getUuid() + ", major=" + mSecureIBeaconData.getMajor() + ", minor=" + mSecureIBeaconData.getMinor());
                        String deviceName = WelnovanController.getInstance().getConfigDataManager().findSecureBeacon(mSecureIBeaconData);
                        if (deviceName == null && mOfflineConnectionCallback != null) {
                            deviceName = mOfflineConnectionCallback.onConnectionGetDeviceName();
                        }
                        if (deviceName != null) {
                            setBluetoothDeviceName(deviceName);
                            BlkiLog.debug("onReadSecureConnect: new bluetoothDeviceName=" + mBluetoothDeviceName);
                        } else {
                            BlkiLog.warn("onReadSecureConnect: no bluetoothDeviceName found");
                        }
                        // A name without 12 valid hex MAC characters ends setup with
                        // AuthenticationFailed.
                        String mac = Util.extractWelnovanMac(mBluetoothDeviceName);
                        if (Util.isValidHexString(mac, 12)) {
                            // send second full session hash
                            ByteBuffer buffer = ByteBuffer.wrap(new byte[14]);
                            buffer.put(mFirstChallengePart);
                            buffer.put(Util.stringToHexData(mac));
                            if (writeSecureSessionHash(buffer.array()))
                                return;
                        } else {
                            BlkiLog.error("onReadSecureConnect: no valid mac: " + mac);
                        }
                    } catch (Exception e) {
                        BlkiLog.error("onReadSecureConnect: error reading uuid");
                    }
                }
            }
            BlkiLog.error("onReadSecureConnect: failed");
            onConnectionEstablishedFailed(DisconnectReason.AuthenticationFailed);
            return;
        }

        BlkiLog.debug("onReadSmartBeaconSettings: read response status=" + status);
        onResponse(WelnovanAction.ReadSecureConnect, data, status);
    }

    /**
     * Hashes the challenge, written as hex and followed by the access key text, after converting
     * that string back to bytes; a 14-byte challenge gives 28 hex characters before the key. Only
     * a 20-byte SHA-1 result goes on. Its first 10 bytes go out behind the part-one prefix and the
     * last 10 wait in mSecondHashPart. A null key or hash returns false, and the caller ends
     * setup.
     */
    private boolean writeSecureSessionHash(byte[] challenge) {
        String accessKey = getSecureKey();
        if (accessKey == null) {
            BlkiLog.error("writeSecureSessionHash: accessKey is null");
        } else {
            String realMacAddress = Util.dataToHexString(challenge);
            String toHash = realMacAddress + accessKey;
            BlkiLog.debug("writeSecureSessionHash: create hash for challenge=" + realMacAddress);
            byte[] sessionHash = Util.SHA1(Util.stringToHexData(toHash));
            if (sessionHash != null && sessionHash.length == 20) {
                BlkiLog.debug("writeSecureSessionHash: hash=" + Util.dataToHexString(sessionHash));
                ByteBuffer buffer = ByteBuffer.wrap(new byte[11]);
                buffer.put(Util.stringToHexData(SETTING_WELNOVAN_SECURE_CONNECT_HASH_PART1));
                buffer.put(Arrays.copyOfRange(sessionHash, 0, 10));
                doRequest(ACTION_WELNOVAN_CONFIGURE_SECURE_CONNECT, buffer.array(), RequestQueueItem.RQIType.WRITE_BPP, ACTION_WELNOVAN_DEVICE_IS_READY);
                mSecondHashPart = Arrays.copyOfRange(sessionHash, 10, 20);
                // first hash part requested, the second part follows on its response
                return true;
            } else {
                BlkiLog.error("writeSecureSessionHash: hash=" + (sessionHash == null ? "null" : "invalid length"));
            }
        }
        return false;
    }

    /**
     * Writes the 11-byte ON or OFF payload outside the setup chain. The echo passes through
     * onWriteSecureConnect to onResponse as WriteSecureConnect.
     */
    public void writeSecureConnect(boolean enable, ResponseListener responseListener) {
        BlkiLog.debug("writeSecureConnect: " + enable);
        doRequest(ACTION_WELNOVAN_CONFIGURE_SECURE_CONNECT, Util.stringToHexData(enable ? SETTING_WELNOVAN_SECURE_CONNECT_MODE_ON : SETTING_WELNOVAN_SECURE_CONNECT_MODE_OFF), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    /**
     * During setup, a first echo byte of 1 sends the second hash half, and 2 or 3 means the device
     * accepted the connection. Anything else, a failure status or null data ends setup with
     * AuthenticationFailed. Outside setup, echoes starting with 5 or 6 are handled as secure key
     * steps, and the rest answer WriteSecureConnect.
     */
    private void onWriteSecureConnect(byte[] data, byte status) {
        BlkiLog.debug("onWriteSecureConnect: status=%1$s, activeQueueGroup: %2$s", status, mActiveQueueGroup);
        // ACTION CHAIN
        if (mActiveQueueGroup != null && mActiveQueueGroup.equals(ACTION_WELNOVAN_DEVICE_IS_READY)) {
            if (data != null) {
                BlkiLog.debug("onWriteSecureConnect: data=" + Util.dataToHexString(data));
                if (status == 0) {
                    if (data[0] == 1) {
                        ByteBuffer buffer = ByteBuffer.wrap(new byte[11]);
                        buffer.put(Util.stringToHexData(SETTING_WELNOVAN_SECURE_CONNECT_HASH_PART2));
                        buffer.put(mSecondHashPart);
                        doRequest(ACTION_WELNOVAN_CONFIGURE_SECURE_CONNECT, buffer.array(), RequestQueueItem.RQIType.WRITE_BPP, ACTION_WELNOVAN_DEVICE_IS_READY);
                        mSecondHashPart = null;
                        return;
                    } else if (data[0] == 2 || data[0] == 3) {
                        // connection established => is connected
                        BlkiLog.debug("onWriteSecureConnect: onConnectionEstablished");
                        onConnectionEstablished();
                        return;
                    }
                }
                BlkiLog.error("onWriteSecureConnect: data error => invalid hash?");
            } else {
                BlkiLog.error("onWriteSecureConnect: data=null => invalid command");
            }
            onConnectionEstablishedFailed(DisconnectReason.AuthenticationFailed);
            return;
        } else if (data != null && (data[0] == 5 || data[0] == 6)) {
            onResponseSecureKey(data, status);
            return;
        }
        onResponse(WelnovanAction.WriteSecureConnect, data, status);
    }

    /**
     * A write counts as enabled only when the 11-byte echo equals the ON payload as hex. A read
     * counts as enabled when it is 7 bytes long and bit 0 of its flag byte is clear.
     */
    private WelnovanDataItem<?> getResponseSecureConnect(boolean write, byte[] data) {
        boolean secureConnectEnabled;
        if (write) {
            secureConnectEnabled = data.length == 11
                    && Util.dataToHexString(data).equals(SETTING_WELNOVAN_SECURE_CONNECT_MODE_ON);
        } else {
            secureConnectEnabled = data.length == 7 && (data[0] & 0x01) == 0;
        }
        BlkiLog.debug("getResponseSecureConnect: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Boolean> welnovanSecureConnect = getWelnovanData().getWelnovanSecureConnect();
        welnovanSecureConnect.setDeviceValue(secureConnectEnabled, write);
        return welnovanSecureConnect;
    }

    /**
     * Needs exactly 32 hex characters, otherwise nothing is written. The key goes out in two
     * 11-byte writes: the first carries characters 0 to 19, and its echo triggers the second with
     * characters 20 to 31 padded by eight zeros.
     */
    public void writeSecureKey(String secureKey, ResponseListener responseListener) {
        BlkiLog.debug("writeSecureKey: " + (secureKey == null ? "null" : "ok"));
        if (!Util.isValidHexString(secureKey, 32)) {
            broadcastResponseError(ACTION_WELNOVAN_CONFIGURE_SECURE_KEY, BPPResultCodes.BPPInvalidDataFormatOrRange, RequestQueueItem.RQIType.WRITE_BPP, responseListener);
            return;
        }
        mTempSecureKey = secureKey;
        String firstKeyPart = secureKey.substring(0, 20);
        BlkiLog.debug("writeSecureKey: firstKeyPart done");
        doRequest(ACTION_WELNOVAN_CONFIGURE_SECURE_KEY, Util.stringToHexData(SETTING_WELNOVAN_SECURE_CONNECT_KEY_PART1 + firstKeyPart), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    /**
     * Only an 11-byte echo with first byte 5 or 6 succeeds. After 5 the second part is queued
     * without a listener, and the listener registered with the first part stays for the final
     * WriteSecureKey answer. After 6 the key is stored uppercased as the device value. Every other
     * outcome, and any failure status, reaches the listener as an error.
     */
    private void onResponseSecureKey(byte[] data, byte status) {
        if (status == 0) {
            if (data == null || data.length != 11) {
                BlkiLog.error("onResponseSecureKey.error: invalid data");
                status = BPPResultCodes.BPPInvalidDataFormatOrRange.getResultcode();
            } else {
                BlkiLog.debug("onResponseSecureKey: data ok");
                switch (data[0]) {
                    // first part response
                    case 0x05: {
                        BlkiLog.debug("onResponseSecureKey: first key part written, do request for second part");
                        String secondKeyPart = mTempSecureKey.substring(20, 32) + "00000000";
                        BlkiLog.debug("writeSecureConnect: secondKeyPart done");
                        doRequest(ACTION_WELNOVAN_CONFIGURE_SECURE_KEY, Util.stringToHexData(SETTING_WELNOVAN_SECURE_CONNECT_KEY_PART2 + secondKeyPart), RequestQueueItem.RQIType.WRITE_BPP);
                        return;
                    }
                    // second part response
                    case 0x06: {
                        WelnovanDataItem<String> welnovanSecureKey = getWelnovanData().getWelnovanSecureKey();
                        welnovanSecureKey.setDeviceValue(mTempSecureKey.toUpperCase(), true);
                        BlkiLog.debug("onResponseSecureKey: second key part written => success");
                        break;
                    }
                    default:
                        BlkiLog.error("onResponseSecureKey.error: invalid command");
                        status = BPPResultCodes.BPPInvalidDataFormatOrRange.getResultcode();
                }
            }
        }

        onResponse(WelnovanAction.WriteSecureKey, null, status);
    }

    // Battery Service

    // Battery Level

    public void readBatteryLevel(ResponseListener responseListener) {
        // A plain characteristic read instead of BPP; the result decodes as one unsigned byte.
        BlkiLog.debug("readBatteryLevel");
        doRequest(ACTION_BATTERY_SERVICE_LEVEL, null, RequestQueueItem.RQIType.READ_CHARACTERISTIC, responseListener);
    }

    private WelnovanDataItem<?> getResponseBatteryLevel(boolean write, byte[] data) {
        int batteryLevel = Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, data);
        BlkiLog.debug("getResponseBatteryLevel: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Integer> welnovanBatteryLevel = getWelnovanData().getWelnovanBatteryLevel();
        welnovanBatteryLevel.setDeviceValue(batteryLevel, write);
        return welnovanBatteryLevel;
    }

    // Battery Type

    public void readBatteryType(ResponseListener responseListener) {
        BlkiLog.debug("readBatteryType");
        doRequest(ACTION_WELNOVAN_CONFIGURE_BATTERY_TYPE, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * Sent as a single byte without the save-to-flash byte; the SETTING_WELNOVAN_BATTERY_TYPE
     * constants are the two values.
     */
    public void writeBatteryType(final int type, ResponseListener responseListener) {
        BlkiLog.debug("writeBatteryType: value=" + type);
        doRequest(ACTION_WELNOVAN_CONFIGURE_BATTERY_TYPE, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, type), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    private WelnovanDataItem<?> getResponseBatteryType(boolean write, byte[] data) {
        int batteryType = Util.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, data);
        BlkiLog.debug("getResponseBatteryType: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Integer> welnovanBatteryType = getWelnovanData().getWelnovanBatteryType();
        welnovanBatteryType.setDeviceValue(batteryType, write);
        return welnovanBatteryType;
    }

    // Battery Energy Save

    public void readEnergySaveSettings(ResponseListener responseListener) {
        BlkiLog.debug("readEnergySaveSettings");
        doRequest(ACTION_WELNOVAN_CONFIGURE_ENERGY_SAVE, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * Rejects settings whose validate is above 0. The payload is three bytes: flags with bit 0 for
     * state and bit 1 for the button switch, then interval and duration as single bytes. State on,
     * switch off, interval 10 and duration 5 give 01 0A 05. No flag byte is added, so the echo
     * decodes from offset 0.
     */
    public void writeEnergySaveSettings(EnergySaveSettings settings, ResponseListener responseListener) {
        BlkiLog.debug("writeEnergySaveSettings: state=" + settings.isState() + ", buttonSwitch=" + settings.isButtonSwitch() + ", interval=" + settings.getInterval() + ", duration=" + settings.getDuration());
        if (settings.validate() > 0) {
            broadcastResponseError(ACTION_WELNOVAN_CONFIGURE_ENERGY_SAVE, BPPResultCodes.BPPInvalidDataFormatOrRange, RequestQueueItem.RQIType.WRITE_BPP, responseListener);
            return;
        }

        ByteBuffer buffer = ByteBuffer.wrap(new byte[3]);
        buffer.put((byte) ((settings.isState() ? 0x01 : 0x00) | (settings.isButtonSwitch() ? 0x02 : 0x00)));
        buffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, settings.getInterval())[0]);
        buffer.put(Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_UINT8, settings.getDuration())[0]);
        doRequest(ACTION_WELNOVAN_CONFIGURE_ENERGY_SAVE, buffer.array(), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    /**
     * Index errors from a short result become InvalidDataFormatOrRange.
     */
    private WelnovanDataItem<?> getResponseEnergySave(boolean write, byte[] data) throws ResponseException {
        try {
            EnergySaveSettings settings = new EnergySaveSettings();
            settings.setState((data[0] & 0x01) == 0x01);
            settings.setButtonSwitch((data[0] & 0x02) == 0x02);
            settings.setInterval(data[1]);
            settings.setDuration(data[2]);

            WelnovanDataItem<EnergySaveSettings> welnovanEnergySave = getWelnovanData().getWelnovanEnergySave();
            welnovanEnergySave.setDeviceValue(settings, write);
            return welnovanEnergySave;
        } catch (Exception e) {
            throw new ResponseException(ResponseStatus.InvalidDataFormatOrRange);
        }
    }

    // Sensor Service

    // Sensor Temperature

    public void readTemperature(ResponseListener responseListener) {
        BlkiLog.debug("readTemperature");
        doRequest(ACTION_SENSOR_CONFIGURE_TEMPERATURE, null, RequestQueueItem.RQIType.READ_BPP, responseListener);
    }

    /**
     * Sent in tenths as SINT16: 21.5 becomes 215, and the cast drops further digits, so 21.57 also
     * becomes 215. Float.MIN_VALUE is sent as 32768, whose low 16 bits match Short.MIN_VALUE, and
     * getResponseTemperature turns that back into Float.MIN_VALUE.
     */
    public void writeTemperature(float temperature, ResponseListener responseListener) {
        BlkiLog.debug("writeTemperature: temperature=" + temperature);
        final int intValue;
        if (temperature == Float.MIN_VALUE)
            intValue = 32768;
        else
            intValue = (int) (temperature * 10F);

        doRequest(ACTION_SENSOR_CONFIGURE_TEMPERATURE, Util.intToHexByteArray(BluetoothGattCharacteristic.FORMAT_SINT16, intValue), RequestQueueItem.RQIType.WRITE_BPP, responseListener);
    }

    /**
     * Divides by 10, so 215 reads back as 21.5 and -35 as -3.5.
     */
    private WelnovanDataItem<?> getResponseTemperature(boolean write, byte[] data) {
        short intValue = (short) Util.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, data);
        final float temperature;
        if (intValue == Short.MIN_VALUE)
            temperature = Float.MIN_VALUE;
        else
            temperature = intValue / 10F;
        BlkiLog.debug("getResponseTemperature: data=" + Util.dataToHexString(data));

        WelnovanDataItem<Float> welnovanTemperature = getWelnovanData().getWelnovanTemperature();
        welnovanTemperature.setDeviceValue(temperature, write);
        return welnovanTemperature;
    }

    // save value to flash flag
    private byte[] addSaveToFlash(final byte[] data) {
        // Prepends the byte 1, so 00 64 becomes 01 00 64. The decoders read write echoes of such
        // values from offset 1.
        return Util.concatByteArrays(new byte[]{1}, data);
    }

    /**
     * Unpacks the result broadcast. A missing status defaults to BPPCommandNotSupported, and a
     * missing data extra, as in error broadcasts, gives null. READ_RSSI and READ_BPP are handled
     * as plain reads, and WRITE_BPP as a plain write.
     */
    protected void onRequestDone(final Intent intent) {
        final String requestName = intent.getStringExtra(EXTRA_REQUEST_NAME);
        final byte responseStatus = intent.getByteExtra(EXTRA_RESPONSE_STATUS, BPPResultCodes.BPPCommandNotSupported.getResultcode());
        final RequestQueueItem.RQIType requestType = (RequestQueueItem.RQIType) intent.getSerializableExtra(EXTRA_REQUEST_TYPE);
        final byte[] requestData = intent.getByteArrayExtra(EXTRA_RESPONSE_DATA);
        BlkiLog.debug("ACTION_REQUEST_DONE: Request=" + requestName + ", Status=" + responseStatus + ", Type=" + requestType);

        switch (requestType) {
            case READ_CHARACTERISTIC:
            case READ_RSSI:
            case READ_BPP:
                onValueRead(requestName, requestData, responseStatus);
                break;
            case WRITE_CHARACTERISTIC:
            case WRITE_BPP:
                onValueWrite(requestName, requestData, responseStatus);
                break;
            case NOTIFY_BPP:
                onValueNotify(requestName, requestData, responseStatus);
                break;
            default:
                BlkiLog.error("onRequestDone: not supported type: " + requestType.toString());
        }
    }

    /**
     * Returns true here. A subclass can override it so that onReadDeviceFirmware rejects other
     * firmware types with WrongWelnovanType.
     */
    protected boolean isTypeValid() {
        return true;
    }

    /**
     * System command, secure connect and secure key echoes need their own handling; every other
     * action maps straight to a WelnovanAction.
     */
    protected void onValueWrite(final String action, final byte[] requestData, final byte responseStatus) {
        BlkiLog.debug("Welnovan.onValueWrite: " + action);
        WelnovanAction welnovanAction = WelnovanAction.from(true, action);
        switch (action) {
            case ACTION_WELNOVAN_CONFIGURE_SYSTEM_COMMAND:
                onWriteSystemCommand(requestData, responseStatus);
                break;
            case ACTION_WELNOVAN_CONFIGURE_SECURE_CONNECT:
                onWriteSecureConnect(requestData, responseStatus);
                break;
            case ACTION_WELNOVAN_CONFIGURE_SECURE_KEY:
                onResponseSecureKey(requestData, responseStatus);
                break;
            default:
                onResponse(welnovanAction, requestData, responseStatus);
        }
    }

    /**
     * Setup reads (firmware, hardware, command sets, secure connect) go to their own handlers.
     * Other reads are answered through onResponse under the read WelnovanAction for the action.
     */
    protected void onValueRead(String action, byte[] requestData, byte responseStatus) {
        BlkiLog.debug("Welnovan.onValueRead: " + action);
        WelnovanAction welnovanAction = WelnovanAction.from(false, action);
        switch (action) {
            case ACTION_DEVICE_CONFIGURE_FIRMWARE:
                onReadDeviceFirmware(requestData, responseStatus);
                break;
            case ACTION_DEVICE_CONFIGURE_HARDWARE:
                onReadDeviceHardware(requestData, responseStatus);
                break;
            case ACTION_COMMANDSET_BLUETOOTH:
                onReadCommandSet(CommandSet.CommandSetType.BLUETOOTH, requestData, responseStatus);
                break;
            case ACTION_COMMANDSET_WELNOVAN:
                onReadCommandSet(CommandSet.CommandSetType.WELNOVAN, requestData, responseStatus);
                break;
            case ACTION_COMMANDSET_SENSOR:
                onReadCommandSet(CommandSet.CommandSetType.SENSOR, requestData, responseStatus);
                break;
            case ACTION_WELNOVAN_CONFIGURE_SECURE_CONNECT:
                onReadSecureConnect(requestData, responseStatus);
                break;
            default:
                onResponse(welnovanAction, requestData, responseStatus);
        }
    }

    /**
     * Handles only system command notifications, and only after setup. The listener is looked up
     * as InitiatePairing and removed after this notification, since persistListener is true.
     */
    protected void onValueNotify(String action, byte[] requestData, byte responseStatus) {
        BlkiLog.debug("Welnovan.onValueNotify: " + action);
        switch (action) {
            case ACTION_WELNOVAN_CONFIGURE_SYSTEM_COMMAND:
                if (mReady)
                    onResponse(WelnovanAction.InitiatePairing, requestData, responseStatus, true, true);
                break;
            default:
                BlkiLog.error("Welnovan.onValueNotify: unknown action: " + action);
        }
    }

    /**
     * Holds the app id prefix this instance listens on; there is one receiver per Welnovan for
     * each connection cycle.
     */
    private class BroadcastReceiverWelnovanConfig extends BroadcastReceiver {

        private String mAppId;

        BroadcastReceiverWelnovanConfig(String APP_ID) {
            this.mAppId = APP_ID;
        }

        String getAppId() {
            return mAppId;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BlkiLog.debug("onReceive: " + intent.getAction());
            final String action = intent.getAction();
            // Rejects actions without this instance's prefix, except system Bluetooth device
            // broadcasts, then strips the prefix so the bare action constants can be compared.
            if (action == null || !(action.startsWith(mAppId) || action.startsWith("android.bluetooth.device.action"))) {
                BlkiLog.error("onReceive: action not valid");
                return;
            }

            final String welnovanAction = action.startsWith(mAppId) ? action.substring(mAppId.length()) : action;
            switch (welnovanAction) {
                case ACTION_REQUEST_DONE:
                    onRequestDone(intent);
                    break;
                case ACTION_DID_DISCONNECT_DEVICE:
                    // Data clearing and onDisconnected run only when a listener was set through
                    // connect. The receiver is unregistered and mReady cleared in any case, which
                    // ends the cycle started by registerReceiver.
                    if (mOnConnectionListener != null) {
                        clearWelnovanData(true);
                        mOnConnectionListener.onDisconnected(mDisconnectReason);
                    }
                    unregisterReceiver();
                    mReady = false;
                    break;
                case ACTION_WELNOVAN_DEVICE_IS_READY:
                    // Services are loaded, and setup starts with the secure connect read.
                    onConnected();
                    break;
                case ACTION_ERROR_LOADING_SERVICES:
                    onConnectionEstablishedFailed(DisconnectReason.InternalError);
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    onHiddenConnected();
                    break;
            }
        }
    }


}
