/*
 * Runs a configuration screen for one connected Bluetooth device. Connection callbacks choose
 * between one automatic reconnect and a status message with an optional reconnect button. Read
 * callbacks fill the views and feed action groups, and save and write callbacks push changed
 * groups back to the device and report to the cloud. Reading begins with the firmware callback,
 * which calls readAllValues only after a valid version string; an invalid one disconnects instead.
 * Saving walks actionStatusGroupMap and calls each changed group's actions by name, and each
 * successful write returns through onWelnovanWriteDefault, which tallies the groups and broadcasts
 * ACTION_SAVE_CONFIGDATA.
 */
package com.welnovan.configurator.general;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.model.ObjectBuilder;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.SmartBeacon;

import java.lang.reflect.Method;
import java.util.Locale;

public class ConfigureItemFragment extends FragmentWrapper {
    private final static Logger logger = new Logger(ConfigureItemFragment.class);

    private View mView;

    private Context mContext;

    private Welnovan mWelnovan;
    private WelnovanCloud mWelnovanCloud;

    private InfoScannerItem mInfoScannerItem;
    /**
     * Both hold whatever the read callbacks received, even when the value fails validation and the
     * device is disconnected.
     */
    private String mFirmware = null;
    private String mHardware = null;

    private FloatingActionButton mFloatingActionButton;
    /**
     * Filled by the command set callbacks; each flag mirrors one bit, or a set of bits, of the
     * command set the device reports.
     */
    private SettingsCommands settingsCommands = new SettingsCommands();

    /**
     * Set once a connection attempt fails. It blocks the automatic reconnect and selects the
     * failure message on disconnect.
     */
    boolean isConnectionFailed = false;
    /**
     * Set only when a failed connection started a data download for the beacon. It takes
     * precedence over every other disconnect message and shows the reconnect button.
     */
    boolean isConnectionFailedLoadWelnovan = false;
    /**
     * When set and no failure flag is set, a disconnect neither reconnects nor shows a message,
     * and the floating button is hidden.
     */
    boolean isDisconnectedSecureBeaconModified = false;
    /**
     * While true, the next disconnect triggers one automatic reconnect instead of showing the
     * disconnected message; onWelnovanDisconnected clears it before reconnecting.
     */
    boolean isFirstConnect = false;
    /**
     * Shows the full firmware string instead of its first seven characters. It also lets a failed
     * connection start the data download without asking the cloud whether it knows the beacon.
     */
    boolean isAdminMode = false;
    /**
     * Last known secure beacon state of the device; isSecureBeaconModified compares it with the
     * checkbox to decide whether a save first needs a confirmation dialog.
     */
    boolean isSecureBeacon = false;

    /**
     * Keyed by group id. Each group holds action method names plus their read and write status,
     * and the save and write callbacks walk the groups in ascending key order.
     */
    SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<>();

    // ===========================================================
    // Helper classes
    // ===========================================================
    private class SpinnerItem {
        /**
         * toString returns only mText, so a spinner rendering the item shows the label, while
         * mValue is the number setInitialAdvertisingInterval writes to the device.
         */
        private String mText;
        private int mValue;

        public SpinnerItem(String text, int value) {
            mText = text;
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    // ===========================================================
    // Connection and write callbacks
    // ===========================================================
    private void onWelnovanDisconnected() {
        // Without this check the handler would touch mView and mContext after the fragment has
        // left its activity.
        if (!isAdded()) {
            logger.debug("onWelnovanDisconnected: ConfigureItemFragment is detached");
            return;
        }

        logger.info("onWelnovanDisconnected.isFirstConnect=" + isFirstConnect);
        // Only a clean first disconnect is retried; a failed connection or a pending secure beacon
        // change goes to the message branch. Clearing isFirstConnect before scheduling makes a
        // second disconnect show the message instead of looping.
        if (isFirstConnect && !isConnectionFailed && !isDisconnectedSecureBeaconModified) {
            isFirstConnect = false;
            logger.info("onWelnovanDisconnected: try to reconnect");

            try {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        connectDevice();
                    }
                };
                // new Handler() binds to the calling thread's Looper and throws if that thread has
                // none, which the catch below only logs; the delay is 100 milliseconds.
                new Handler().postDelayed(r, 100);
            }
            catch (Exception e) {
                logger.error("onWelnovanDisconnected.reconnect.error: " + e.getMessage());
            }
        }
        else {
            MainReceiver.setStatus(R.string.configure_isdisconnected);

            int visReconnect = 0;
            int msgId = 0;

            // Priority runs load welnovan (reconnect shown), then connection failed (no
            // reconnect), then plain disconnect (reconnect shown). With a secure beacon change and
            // no failure, msgId stays 0, so no message appears and the button is hidden.
            if (isConnectionFailedLoadWelnovan) {
                msgId = R.string.configure_connect_failed_load_welnovan;
                visReconnect = 1;
            }
            else if (isConnectionFailed) {
                msgId = R.string.configure_connect_failed;
            }
            else if (!isDisconnectedSecureBeaconModified) {
                msgId = R.string.configure_connect_disconnected;
                visReconnect = 1;
            }

            if (msgId != 0) {
                mView.findViewById(R.id.group_connect).setVisibility(View.VISIBLE);
                ((TextView)mView.findViewById(R.id.connect_label)).setText(mContext.getString(msgId));
            }
            if (visReconnect != 0) {
                // The button now offers a reconnect; after a valid firmware read the same button
                // shows the reload icon instead.
                mFloatingActionButton.show();
                mFloatingActionButton.setImageResource(R.drawable.ic_bluetooth_connected_white_24dp);
            }
            else {
                mFloatingActionButton.hide();
            }
            resetButtons();
        }
    }

    private void onWelnovanConnectionFailed() {
        logger.debug("onWelnovanConnectionFailed");
        // Setting this first means any later disconnect skips the automatic reconnect, even when
        // none of the download conditions below holds, including a null device name.
        isConnectionFailed = true;
        // Only a SmartBeacon with a valid name, a device object and a pending data download starts
        // ACTION_LOADBLUKII. That path also sets isConnectionFailedLoadWelnovan, which later selects
        // the "load welnovan" message with a reconnect button.
        if (mWelnovan instanceof SmartBeacon) {
            String beaconId = mWelnovan.getBluetoothDeviceName();
            if (beaconId == null) {
                return;
            }
            if (Util.isValidBeaconId(beaconId)) {
                if (mWelnovan.getBluetoothDevice() != null && isWelnovanDataDownloadNeeded(beaconId)) {
                    // In admin mode the cloud lookup is skipped, so the download starts for any
                    // valid beacon id whose data needs downloading.
                    if (isAdminMode || mWelnovanCloud.hasWelnovan(beaconId)) {
                        isConnectionFailedLoadWelnovan = true;

                        // The id is stored on the scanner item before the broadcast goes out, and
                        // the broadcast carries the same id in its extras.
                        mInfoScannerItem.setId(beaconId);
                        Bundle extras = new Bundle();
                        extras.putString("com.welnovan.configurator.EXTRA_WELNOVAN_ID", beaconId);
                        ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_LOADBLUKII", extras);

                        logger.debug("onWelnovanConnectionFailed: start loadblukii");
                        return;
                    }
                }
            }
        }
    }

    private void onWelnovanWriteReset(byte status) {
        // A zero status shows nothing here. On failure the error is shown and all values are read
        // again, so the views match what the device reports.
        if (status != 0) {
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(status));
            readAllValues(true);
        }
    }

    private void onWelnovanWriteInitiatePairing(byte status) {
        // The result only changes the status line; nothing is read again from the device.
        if (status == 0) {
            MainReceiver.setStatus(R.string.configure_pairing_initiated);
        }
        else {
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(status));
        }
    }

    private void onWelnovanWriteAction(byte status) {
        logger.debug("onWelnovanWriteAction: status=" + status);
        if (status == 0) {
            MainReceiver.setStatus(R.string.configure_action_successful);
        }
        else {
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(status));
        }
    }

    private void onWelnovanWriteDefault(byte status, String groupName, String action) {
        logger.debug("onWelnovanWriteDefault: status=" + status + ", groupName=" + groupName + ", action=" + action);
        // Each successful write marks its action in the named group, then the loop looks at every
        // group. The status line reports success only when the written group's isWriteSuccess is
        // true. allWriteSuccess stays true only if no group still reports false, and cloud data
        // counts as up to date only if no cloud group still reads different. Example: a finished
        // write in one group while another group is pending shows the success message but
        // broadcasts EXTRA_SYNC false.
        if (status == 0) {
            // A success status with no action name can't be matched to an action, so nothing is
            // tallied and no broadcast is sent.
            if (action == null) {
                logger.error("onWelnovanWriteDefault: action=null");
                return;
            }

            boolean isCloudSyncNeeded = false;
            boolean isCloudUptodate = true;
            boolean allWriteSuccess = true;

            int actionStatusGroupId = getActionStatusGroupIdByName(groupName);
            for (int i = 0; i < actionStatusGroupMap.size(); i++) {
                int group = actionStatusGroupMap.keyAt(i);
                ActionStatusGroup actionStatusGroup = actionStatusGroupMap.get(group);

                if (actionStatusGroup == null) {
                    continue;
                }

                // Only the group matching groupName is updated; the other groups are read as they
                // stand to build the totals.
                if (actionStatusGroupId == group) {
                    actionStatusGroup.setWriteSuccess(action, true);
                    if (actionStatusGroup.containsCloudDataActions()) {
                        isCloudSyncNeeded = true;
                    }
                }

                boolean write = actionStatusGroup.isWriteSuccess();
                if (actionStatusGroupId == group) {
                    if (write) {
                        logger.debug("onWelnovanWriteDefault: save=" + action + ", isWriteSuccess=true");
                        MainReceiver.setStatus(R.string.configure_write_successful);
                    }
                }
                if (!write) {
                    allWriteSuccess = false;
                    logger.debug("onWelnovanWriteDefault: save=" + action + ", isWriteSuccess=false");
                }
                if (actionStatusGroup.containsCloudDataActions() && actionStatusGroup.isReadDifferent()) {
                    isCloudUptodate = false;
                }

            }

            // The cloud save is broadcast only when the written group holds cloud data actions and
            // the device supports the cloud. EXTRA_SYNC carries allWriteSuccess, and the update
            // group is set to false, unlike the no-change path in saveUpdateData, which sets it to
            // true.
            if (isCloudSyncNeeded && mWelnovan.isWelnovanCloudSupported()) {
                if (isCloudUptodate) {
                    setDeviceUpToDate(true);
                }

                logger.debug("onWelnovanWriteDefault: save=" + action + ", allWriteSuccess=" + allWriteSuccess);

                Bundle extras = new Bundle();
                extras.putBoolean("com.welnovan.configurator.EXTRA_SYNC", allWriteSuccess);
                ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_SAVE_CONFIGDATA", extras);

                setUpdateGroup(false);
            }
        }
        else {
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(status));
        }
    }

    public void onWelnovanReadBluetoothCommandSet(int cmd, byte status) {
        logger.debug("onWelnovanReadBluetoothCommandSet: commandSet=" + cmd + ", status=" + status);
        // Each flag comes from one bit of cmd, even when status is non-zero, and bit 0x0100 is not
        // read. Example: cmd 0x0003 enables delayed disconnect and initial advertising interval
        // and clears all the other flags.
        settingsCommands.bluetoothDelayedDisconnect = (cmd & 0x0001) != 0;
        settingsCommands.bluetoothInitialAdvertisingInterval = (cmd & 0x0002) != 0;
        settingsCommands.bluetoothDelayedAdvertisingInterval = (cmd & 0x0004) != 0;
        settingsCommands.bluetoothAdvertisingUpdateDelay = (cmd & 0x0008) != 0;
        settingsCommands.bluetoothAdvertisingChannels = (cmd & 0x0010) != 0;
        settingsCommands.bluetoothDelayedConnectionParameter = (cmd & 0x0020) != 0;
        settingsCommands.bluetoothConnectionParameterDelay = (cmd & 0x0040) != 0;
        settingsCommands.bluetoothCurrentConnectionParameter = (cmd & 0x0080) != 0;
        settingsCommands.bluetoothTxPower = (cmd & 0x0200) != 0;
        settingsCommands.bluetoothLimitedAdvertising = (cmd & 0x0400) != 0;
    }

    public void onWelnovanReadWelnovanCommandSet(int cmd, byte status) {
        logger.debug("onWelnovanReadWelnovanCommandSet: commandSet=" + cmd + ", status=" + status);
        // Reboot, factory reset and initiate pairing all follow bit 0x0001, and pairing also needs
        // the scanned device's discovery type to be "KEY". Bit 0x0080 is not read.
        settingsCommands.welnovanSystemCommandReboot = (cmd & 0x0001) != 0;
        settingsCommands.welnovanSystemCommandFactoryReset = (cmd & 0x0001) != 0;
        settingsCommands.welnovanSystemCommandInitiatePairing = (cmd & 0x0001) != 0
                && "KEY".equals(mInfoScannerItem.getDiscoveryData().getType());
        settingsCommands.welnovanResetCounter = (cmd & 0x0002) != 0;
        settingsCommands.welnovanRtc = (cmd & 0x0004) != 0;
        settingsCommands.welnovanLed = (cmd & 0x0008) != 0;
        settingsCommands.welnovanIBeacon = (cmd & 0x0010) != 0;
        settingsCommands.welnovanEddystoneUid = (cmd & 0x0020) != 0;
        settingsCommands.welnovanSmartBeaconSettings = (cmd & 0x0040) != 0;
        settingsCommands.welnovanSecureConnect = (cmd & 0x0100) != 0;
        settingsCommands.welnovanSecureBeacon = (cmd & 0x0200) != 0;
        settingsCommands.welnovanEventBeacon = (cmd & 0x0400) != 0;
    }

    public void onWelnovanReadSensorCommandSet(int cmd, byte status) {
        logger.debug("onWelnovanReadSensorCommandSet: commandSet=" + cmd + ", status=" + status);
        // Only bit 0x0004 is used; the other bits of cmd are ignored.
        settingsCommands.sensorTemperaturSet = (cmd & 0x0004) != 0;
    }

    public void onSmartKeyReadCommandSet(int cmd, byte status) {
        logger.debug("onSmartKeyReadCommandSet: commandSet=" + cmd + ", status=" + status);
        // A multi-bit mask sets its flag when any of its bits is set: 0x000C matches 0x0004 or
        // 0x0008, and 0x0050 matches 0x0010 or 0x0040. Example: cmd 0x0040 sets only
        // smartKeySecureMode.
        settingsCommands.smartKeyCommon = (cmd & 0x0001) != 0;
        settingsCommands.smartKeyMode = (cmd & 0x0002) != 0;
        settingsCommands.smartKeyAuthentication = (cmd & 0x000C) != 0;
        settingsCommands.smartKeyPairingMode = (cmd & 0x0020) != 0;
        settingsCommands.smartKeySecureMode = (cmd & 0x0050) != 0;
        settingsCommands.smartKeyButton = (cmd & 0x0080) != 0;
    }

    // ===========================================================
    // Event Handling
    // ===========================================================
    private boolean callGroupActions(int groupId) {
        // Returns false when no group has this id. The group's write status is reset before its
        // actions run, so onWelnovanWriteDefault counts only this round.
        logger.debug("callGroupActions: groupId=" + groupId);
        ActionStatusGroup actionStatusGroup = actionStatusGroupMap.get(groupId);
        if (actionStatusGroup != null) {
            actionStatusGroup.reset();
            boolean secureBeaconCall = false;
            for (String action : actionStatusGroup.getActions()) {
                // If the list holds setSmartBeaconSecureMode more than once, it is still called
                // only once, after every other action.
                if (action.equals("setSmartBeaconSecureMode")) {
                    secureBeaconCall = true;
                }
                else {
                    callGroupAction(action);
                }
            }
            // the secure mode action is always called last
            if (secureBeaconCall) {
                callGroupAction("setSmartBeaconSecureMode");
            }
            return true;
        }
        return false;
    }

    private void callGroupAction(String action) {
        logger.debug("callGroupAction: action=" + action);

        try {
            // The action string is passed with this fragment to ObjectBuilder.invokeMethod. Any
            // exception is only logged, so one failing action does not stop the rest of the group.
            ObjectBuilder.invokeMethod(this, action, null, null);
        } catch (Exception e) {
            logger.error("callGroupAction: error for action=" + action + ": " + e.getMessage());
        }
    }

    private boolean showPrompt(int id) {
        // Returns true when a dialog was shown for the clicked id. Help icons and the reboot,
        // factory reset, secure key and Eddystone reset buttons always show one. The general and
        // update buttons show one only when the secure beacon checkbox differs from the device
        // state; otherwise false is returned and no dialog appears.
        switch (id) {
            case R.id.securebeacon_sync_warning:
            case R.id.general_securebeacon_mode_help:
            case R.id.smartbeacon_beacon_settings_selected_type_help:
            case R.id.bluetooth_delayed_disconnect_help:
            case R.id.bluetooth_delayed_advertising_interval_help:
            case R.id.actions_reboot_counter_help:
            case R.id.welnovan_initiate_pairing_help:
            case R.id.smartbeacon_beacon_settings_daytime_help:
            case R.id.smartbeacon_beacon_settings_frames_help:
            case R.id.bluetooth_advertising_update_delay_help:
            case R.id.bluetooth_delayed_connection_parameter_help:
            case R.id.bluetooth_connection_parameter_delay_help:
            case R.id.bluetooth_current_connection_parameter_help:
            case R.id.bluetooth_limited_advertising_help:
            case R.id.smartkey_reset_help:
            case R.id.smartkey_convenience_help:
            case R.id.smartkey_authenticate_help:
            case R.id.smartkey_pairing_help:
            case R.id.smartkey_secure_help:
            case R.id.smartkey_button_help:
            case R.id.actions_reboot_button:
            case R.id.actions_factory_reset_button:
            case R.id.actions_secure_key_button:
            case R.id.eddystone_actions_reset_button:
                showDialog(id);
                return true;

            case R.id.general_button:
            case R.id.update_button:
                if (isSecureBeaconModified()) {
                    showDialog(id);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private boolean isSecureBeaconModified() {
        logger.debug("isSecureBeaconModified");
        View sbView = mView.findViewById(R.id.general_securebeacon_mode);
        // A change is reported only once the secure beacon view carries a tag. With no view or no
        // tag the method returns false, whatever the checkbox shows.
        if (sbView != null && sbView.getTag() != null) {
            CheckBox sbCheckbox = (CheckBox) mView.findViewById(R.id.general_securebeacon_mode_check);
            logger.debug("isSecureBeaconModified isSecureBeacon=" + isSecureBeacon);
            logger.debug("isSecureBeaconModified isChecked=" + sbCheckbox.isChecked());
            if (sbCheckbox != null && isSecureBeacon != sbCheckbox.isChecked()) {
                logger.debug("isSecureBeaconModified=true");
                return true;
            }
        }
        logger.debug("isSecureBeaconModified=false");
        return false;
    }

    /**
     * Loop through all action groups and call the actions of those that differ;
     * the "general" group is called last.
     */
    private void saveUpdateData() {
        logger.debug("saveUpdateData");
        boolean isSaveNeeded = false;
        boolean isGeneralNeeded = false;

        int actionStatusGroupId = getActionStatusGroupIdByName("general");
        for (int i = 0; i < actionStatusGroupMap.size(); i++) {
            int group = actionStatusGroupMap.keyAt(i);
            ActionStatusGroup actionStatusGroup = actionStatusGroupMap.get(group);

            // Groups whose isReadDifferent is false have nothing to save and are skipped.
            if (actionStatusGroup == null || !actionStatusGroup.isReadDifferent()) {
                continue;
            }

            if (actionStatusGroupId == group) {
                isGeneralNeeded = true;
                continue;
            }

            callGroupActions(group);
            isSaveNeeded = true;
        }

        if (isGeneralNeeded) {
            callGroupActions(actionStatusGroupId);
            isSaveNeeded = true;
        }

        // When no group differs nothing is written, so the device is marked up to date and the
        // sync broadcast with EXTRA_SYNC true is sent here instead of from onWelnovanWriteDefault.
        if (!isSaveNeeded) {
            setDeviceUpToDate(true);
            Bundle extras = new Bundle();
            extras.putBoolean("com.welnovan.configurator.EXTRA_SYNC", true);
            ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_SAVE_CONFIGDATA", extras);

            setUpdateGroup(true);
        }
    }

    // ===========================================================
    // Read requests
    // ===========================================================
    /**
     * Called after the firmware request
     */
    public void onWelnovanReadFirmware(String firmware, byte status) {
        logger.info("onWelnovanReadFirmware: firmware=" + firmware + ", status=" + status);
        // Stored before validation, so mFirmware keeps even a rejected value.
        mFirmware = firmware;

        // Only the first seven characters must be three digits, a dot and three digits, and the
        // length check keeps substring from throwing. Example: "123.456-b2" passes, the cloud gets
        // "123.456", and the label shows "123.456", or the whole string in admin mode. Passing is
        // what starts readAllValues and turns the floating button into the reload button.
        if (status == 0 && mFirmware != null && mFirmware.length() >= 7 && mFirmware.substring(0, 7).matches("^(\\d{3}[.]\\d{3})$")) {
            showFirmware(mFirmware);
            updateFirmwareInCloud(mFirmware.substring(0, 7));
            readAllValues(true);
            mFloatingActionButton.show();
            mFloatingActionButton.setImageResource(R.drawable.ic_reload_white_24dp);
        }
        else {
            // A failed or unrecognized firmware read disconnects and hides the button, so no
            // values are read.
            disconnectDevice();
            MainReceiver.setStatus(R.string.configure_unknown_firmware);
            mFloatingActionButton.hide();
        }
    }

    private void showFirmware(String firmware) {
        mView.findViewById(R.id.device_firmware_label).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.device_firmware_value).setVisibility(View.VISIBLE);
        // substring(0, 7) cannot throw here because onWelnovanReadFirmware already checked the
        // length.
        setEditText(R.id.device_firmware_value, !isAdminMode ? firmware.substring(0, 7) : firmware, 0);
    }

    private void updateFirmwareInCloud(String firmware) {
        logger.debug("updateFirmwareInCloud: firmware=" + firmware);
        if (!mWelnovan.isWelnovanCloudSupported()) {
            logger.debug("updateFirmwareInCloud: no welnovanCloud");
            return;
        }

        try {
            // getDeclaredMethod looks only at methods declared on the runtime class of
            // mWelnovanCloud, not inherited ones. setAccessible allows the call when the method is
            // not public, and any reflection failure is only logged.
            Class<?> cls = mWelnovanCloud.getClass();
            Method method = cls.getDeclaredMethod("setWelnovanValue", String.class, String.class, String.class, boolean.class);
            method.setAccessible(true);
            method.invoke(mWelnovanCloud, mWelnovan.getBluetoothDeviceName(), "firmware", firmware, true);
        }
        catch (Exception e) {
            logger.error("updateFirmwareInCloud.error: " + e.getMessage());
        }
    }

    /**
     * Called after the hardware request
     */
    public void onWelnovanReadHardware(String hardware, byte status) {
        // Unlike the firmware callback, a valid hardware read does not start readAllValues.
        logger.info("onWelnovanReadHardware: hardware=" + hardware + ", status=" + status);
        mHardware = hardware;

        // The whole string must be four digits, a hyphen and three digits, such as "1234-567".
        // Anything else, including null, disconnects and shows the same unknown firmware message.
        if (status == 0 && mHardware != null && mHardware.matches("^(\\d{4}[-]\\d{3})$")) {
            showHardware(mHardware);
            updateHardwareInCloud(mHardware);
        }
        else {
            disconnectDevice();
            MainReceiver.setStatus(R.string.configure_unknown_firmware);
            mFloatingActionButton.hide();
        }
    }

    private void showHardware(String hardware) {
        mView.findViewById(R.id.device_hardware_label).setVisibility(View.VISIBLE);
        mView.findViewById(R.id.device_hardware_value).setVisibility(View.VISIBLE);
        setEditText(R.id.device_hardware_value, hardware, 0);
    }

    private void updateHardwareInCloud(String hardware) {
        logger.debug("updateHardwareInCloud: hardware=" + hardware);
        if (!mWelnovan.isWelnovanCloudSupported()) {
            logger.debug("updateHardwareInCloud: no welnovanCloud");
            return;
        }

        try {
            Class<?> cls = mWelnovanCloud.getClass();
            Method method = cls.getDeclaredMethod("getWelnovanValue", String.class, String.class, boolean.class);
            method.setAccessible(true);
            String cloudValue = (String)method.invoke(mWelnovanCloud, mWelnovan.getBluetoothDeviceName(), "hardware", true);
            logger.debug("updateHardwareInCloud: cloudValue=" + cloudValue);
            // The cloud is written only when its stored value does not already start with the
            // hardware string. With a cloud value of "1234-567x" and hardware "1234-567" nothing
            // is written, while a null cloud value always leads to a write.
            if (cloudValue != null && cloudValue.startsWith(hardware)) {
                return;
            }

            logger.debug("updateHardwareInCloud: do update");
            method = cls.getDeclaredMethod("setWelnovanValue", String.class, String.class, String.class, boolean.class);
            method.setAccessible(true);
            method.invoke(mWelnovanCloud, mWelnovan.getBluetoothDeviceName(), "hardware", hardware, true);
        }
        catch (Exception e) {
            logger.error("updateHardwareInCloud.error: " + e.getMessage());
        }
    }

    /**
     * Called after the delayedDisconnect request
     */
    public void onWelnovanReadDelayedDisconnect(int delayedDisconnect, byte status) {
        logger.info("onWelnovanReadDelayedDisconnect: delay=" + delayedDisconnect + ", status=" + status);
        // The same status goes to the help icon, the button and the edit field, and the value is
        // formatted as a decimal with the default locale.
        setButtonView(R.id.bluetooth_delayed_disconnect_help, status, true);
        setButtonView(R.id.bluetooth_delayed_disconnect_button, status);
        setEditText(R.id.bluetooth_delayed_disconnect_edit, String.format(Locale.getDefault(), "%d", delayedDisconnect), status);
    }

    private void setDelayedDisconnect() {
        try {
            EditText delayedDisconnectEditText = (EditText) mView.findViewById(R.id.bluetooth_delayed_disconnect_edit);
            if (delayedDisconnectEditText != null) {
                // Integer.valueOf throws on an empty or non-numeric field, and the catch reports
                // it as the invalid data format or range status without writing.
                mWelnovan.writeBluetoothDelayedDisconnect(Integer.valueOf(delayedDisconnectEditText.getText().toString()));
                // Reading the value back right after the write lets the read callback refresh the
                // field with what the device returns.
                mWelnovan.readBluetoothDelayedDisconnect();
            }
        }
        catch (Exception e) {
            logger.error("setDelayedDisconnect.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    // Spinner entries: 100 ms steps up to 2500, then 500 ms steps up to 10000
    private void setAdvertisingIntervalSpinner(Spinner view, int advertisingInterval) {
        // Values below 100 select the first entry and values of 10000 or more the last, without
        // walking the loop.
        if (advertisingInterval < 100) {
            view.setSelection(0);
            return;
        }
        if (advertisingInterval >= 10000) {
            view.setSelection(view.getCount() - 1);
            return;
        }
        int step = 100;
        int count = 0;
        // count is the spinner index of the range that starts at i. The step switches to 500 in
        // the iteration that reaches 2500, before the range check, so index 24 covers 2500 to
        // 2999. Example: 750 selects index 6 (700 to 799), 2600 selects index 24, and 9700 selects
        // index 38 (9500 to 9999).
        for (int i = 0; i < 10000;) {
            i += step;
            if (i == 2500) {
                step = 500;
            }
            if (i <= advertisingInterval && advertisingInterval < i + step) {
                view.setSelection(count);
                break;
            }
            count++;
        }
    }

    /**
     * Called after read initial advertising interval request
     */
    public void onWelnovanReadInitialAdvertisingInterval(int advertisingInterval, byte status, byte cloudStatus) {
        logger.debug("onWelnovanReadInitialAdvertisingInterval: value=" + advertisingInterval + ", status=" + status + ", cloudStatus=" + cloudStatus);
        // The group action counts as read successfully when status is 0, and the fourth argument
        // is true only for a cloudStatus of 1 or 2.
        updateGroupAction("smartbeacon", "setInitialAdvertisingInterval", status == 0, cloudStatus == 1 || cloudStatus == 2);
        Spinner advertisingIntervalSpinner = (Spinner) mView.findViewById(R.id.smartbeacon_initial_advertising_interval_spinner);
        // A failed read disables the spinner and leaves its selection unchanged.
        if (status != 0) {
            advertisingIntervalSpinner.setEnabled(false);
        }
        else {
            advertisingIntervalSpinner.setEnabled(true);
            setAdvertisingIntervalSpinner(advertisingIntervalSpinner, advertisingInterval);
        }
    }

    private void setInitialAdvertisingInterval() {
        try {
            Spinner advertisingIntervalSpinner = (Spinner) mView.findViewById(R.id.smartbeacon_initial_advertising_interval_spinner);
            // getSelectedItem returns null on an empty spinner, and the cast expects the adapter
            // to hold SpinnerItem objects. Either failure lands in the catch and is reported as
            // invalid data.
            SpinnerItem itm = (SpinnerItem) advertisingIntervalSpinner.getSelectedItem();
            mWelnovan.writeBluetoothInitialAdvertisingInterval(itm.getValue());
            // Reading the interval back after the write lets the read callback refresh the spinner
            // and the smartbeacon group status.
            mWelnovan.readBluetoothInitialAdvertisingInterval();
        }
        catch (Exception e) {
            logger.error("writeBluetoothInitialAdvertisingInterval.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    public void onWelnovanReadDelayedAdvertisingInterval(int delayedAdvertisingInterval, byte status) {
        logger.info("onWelnovanReadDelayedAdvertisingInterval: value=" + delayedAdvertisingInterval + ", status=" + status);
        // Handled like the initial interval spinner but without an action group: the help icon and
        // button follow the status, and a failed read disables the spinner.
        setButtonView(R.id.bluetooth_delayed_advertising_interval_help, status, true);
        setButtonView(R.id.bluetooth_delayed_advertising_interval_button, status);
        Spinner delayedAdvertisingIntervalSpinner = (Spinner) mView.findViewById(R.id.bluetooth_delayed_advertising_interval_spinner);
        if (status != 0) {
            delayedAdvertisingIntervalSpinner.setEnabled(false);
        }
        else {
            delayedAdvertisingIntervalSpinner.setEnabled(true);
            setAdvertisingIntervalSpinner(delayedAdvertisingIntervalSpinner, delayedAdvertisingInterval);
        }
    }
}
