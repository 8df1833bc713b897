/*
 * Handles the device SDK's callbacks and user-triggered writes for a device configuration screen.
 * Command-set bitmasks from the device become capability flags in settingsCommands. Each read
 * callback takes a value and a status code and updates the matching views. Each write method takes
 * the user's value from a view, writes it through mWelnovan and then reads it back, so the
 * matching read callback refreshes the screen with what the device holds. Settings whose cloud
 * status reports a difference are collected in difWelnovanCloudFields, which saveUpdateData then
 * walks to write each one. A firmware read with an accepted version string starts reading all
 * values, and any other result disconnects.
 */
package com.welnovan.configurator.general;
import android.content.Context;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.config.Welnovan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Deprecated
public class ConfigureItemFragmentOld extends FragmentWrapper {
    private final static Logger logger = new Logger(ConfigureItemFragmentOld.class);

    /**
     * Used to resolve string resources when the screen shows the disconnected state.
     */
    private Context mContext;
    /**
     * Root view that every findViewById lookup here runs against, so it must be set before any
     * read callback arrives.
     */
    private View mView;
    private FloatingActionButton mFloatingActionButton;

    /**
     * Its discovery type decides whether the pairing command is offered, so it must be set before
     * onWelnovanReadWelnovanCommandSet runs.
     */
    private InfoScannerItem mInfoScannerItem;
    private Welnovan mWelnovan;
    /**
     * Stays null until the first firmware callback, and keeps the reported string even when that
     * string is rejected.
     */
    private String mFirmware = null;
    /**
     * Holds one capability flag per setting, filled from the command-set bitmasks reported by the
     * device.
     */
    private SettingsCommands settingsCommands = new SettingsCommands();

    /**
     * Keys of settings whose cloud value differs from the device, or that were just written. The
     * contains checks keep each key at most once, and insertion order is the order saveUpdateData
     * writes them in.
     */
    List<String> difWelnovanCloudFields = new ArrayList<>();

    /**
     * Pairs a spinner label with the number written to the device; toString returns the label so
     * an adapter that renders items by toString shows the text.
     */
    private class SpinnerItem {
        private String mText;
        private int mValue;

        public SpinnerItem(String mText, int mValue) {
            this.mText = mText;
            this.mValue = mValue;
        }

        public int getValue() {
            return mValue;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    /**
     * Each bit enables one Bluetooth setting, and the status is only logged, so flags are set even
     * for a failed read. Example: 0x203 sets delayed disconnect (0x1), initial advertising
     * interval (0x2) and TX power (0x200). Bit 0x100 is not read here.
     */
    public void onWelnovanReadBluetoothCommandSet(int commandSet, byte status) {
        logger.debug("onWelnovanReadBluetoothCommandSet: commandSet=" + commandSet + ", status=" + status);
        settingsCommands.bluetoothDelayedDisconnect = (commandSet & 0x1) != 0;
        settingsCommands.bluetoothInitialAdvertisingInterval = (commandSet & 0x2) != 0;
        settingsCommands.bluetoothDelayedAdvertisingInterval = (commandSet & 0x4) != 0;
        settingsCommands.bluetoothAdvertisingUpdateDelay = (commandSet & 0x8) != 0;
        settingsCommands.bluetoothAdvertisingChannels = (commandSet & 0x10) != 0;
        settingsCommands.bluetoothDelayedConnectionParameter = (commandSet & 0x20) != 0;
        settingsCommands.bluetoothConnectionParameterDelay = (commandSet & 0x40) != 0;
        settingsCommands.bluetoothCurrentConnectionParameter = (commandSet & 0x80) != 0;
        settingsCommands.bluetoothTxPower = (commandSet & 0x200) != 0;
        settingsCommands.bluetoothLimitedAdvertising = (commandSet & 0x400) != 0;
    }

    /**
     * Some bits enable several settings at once. 0x1 covers reboot, factory reset and pairing,
     * with pairing also needing discovery type "KEY". 0x10 covers all three iBeacon settings, and
     * 0x40 covers all three smart-beacon settings.
     */
    public void onWelnovanReadWelnovanCommandSet(int commandSet, byte status) {
        logger.debug("onWelnovanReadWelnovanCommandSet: commandSet=" + commandSet + ", status=" + status);
        settingsCommands.welnovanSystemCommandReboot = (commandSet & 0x1) != 0;
        settingsCommands.welnovanSystemCommandFactoryReset = (commandSet & 0x1) != 0;
        settingsCommands.welnovanSystemCommandInitiatePairing = (commandSet & 0x1) != 0 && "KEY".equals(mInfoScannerItem.getDiscoveryData().getType());
        settingsCommands.welnovanResetCounter = (commandSet & 0x2) != 0;
        settingsCommands.welnovanRtc = (commandSet & 0x4) != 0;
        settingsCommands.welnovanLed = (commandSet & 0x8) != 0;
        settingsCommands.welnovanIBeaconUuid = (commandSet & 0x10) != 0;
        settingsCommands.welnovanIBeaconMajorMinor = (commandSet & 0x10) != 0;
        settingsCommands.welnovanIBeaconMeasuredPower = (commandSet & 0x10) != 0;
        settingsCommands.welnovanEddystoneUid = (commandSet & 0x20) != 0;
        settingsCommands.welnovanSmartBeaconSettingsSelectedFrames = (commandSet & 0x40) != 0;
        settingsCommands.welnovanSmartBeaconSettingsSelectedType = (commandSet & 0x40) != 0;
        settingsCommands.welnovanSmartBeaconSettingsDayTime = (commandSet & 0x40) != 0;
        settingsCommands.welnovanSecureConnect = (commandSet & 0x100) != 0;
    }

    /**
     * Only bit 0x4 is read from the sensor command set; other bits are ignored.
     */
    public void onWelnovanReadSensorCommandSet(int commandSet, byte status) {
        logger.debug("onWelnovanReadSensorCommandSet: commandSet=" + commandSet + ", status=" + status);
        settingsCommands.sensorTemperaturSet = (commandSet & 0x4) != 0;
    }

    /**
     * The masks 0xc and 0x50 each test two bits, so the flag is true if either bit is set.
     * Example: 0x10 alone sets smartKeySecureMode, because 0x50 & 0x10 is non-zero.
     */
    public void onSmartKeyReadCommandSet(int commandSet, byte status) {
        logger.debug("onSmartKeyReadCommandSet: commandSet=" + commandSet + ", status=" + status);
        settingsCommands.smartKeyCommon = (commandSet & 0x1) != 0;
        settingsCommands.smartKeyMode = (commandSet & 0x2) != 0;
        settingsCommands.smartKeyAuthentication = (commandSet & 0xc) != 0;
        settingsCommands.smartKeyPairingMode = (commandSet & 0x20) != 0;
        settingsCommands.smartKeySecureMode = (commandSet & 0x50) != 0;
        settingsCommands.smartKeyButton = (commandSet & 0x80) != 0;
    }

    /**
     * When true, the next disconnect triggers one automatic reconnect instead of showing the
     * disconnected state.
     */
    boolean isFirstConnect = false;

    /**
     * Runs when the device connection drops, and either schedules one reconnect or switches the
     * screen to its disconnected state.
     */
    private void onWelnovanDisconnected() {
        // Views and resources are not reachable once the fragment is detached, so the method stops
        // before touching them.
        if (!isAdded()) { // Fragment is detached
            logger.debug("onWelnovanDisconnected: ConfigureItemFragment is detached");
            return;
        }

        logger.info("onWelnovanDisconnected" + ".isFirstConnect=" + isFirstConnect);
        if (isFirstConnect) {
            // Cleared before the reconnect is scheduled, so a second drop goes to the disconnected
            // branch instead of retrying forever.
            isFirstConnect = false;
            logger.info("onWelnovanDisconnected: try to reconnect");
            try {
                Runnable reconnectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        connectDevice();
                    }
                };
                // The no-argument Handler binds to the calling thread's Looper and throws if that
                // thread has none, which the catch below logs. The 100 ms delay runs connectDevice
                // later on that thread rather than inside this callback.
                new Handler().postDelayed(reconnectRunnable, 100);
            } catch (Exception e) {
                logger.error("onWelnovanDisconnected.reconnect.error: " + e.getMessage());
            }
        } else {
            // Disconnected branch: the button becomes a connect action and the connect group and
            // label reappear before the buttons are reset.
            MainReceiver.setStatus(R.string.configure_isdisconnected);
            mFloatingActionButton.show();
            mFloatingActionButton.setImageResource(R.drawable.ic_bluetooth_connected_white_24dp);
            mView.findViewById(R.id.group_connect).setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.connect_label)).setText(mContext.getString(R.string.configure_connect_disconnected));
            resetButtons();
        }
    }


    /**
     * Success needs no handling here. On failure the error is shown and all values are read again,
     * so the screen returns to what the device reports.
     */
    private void onWelnovanWriteReset(byte status) {
        if (status != 0) {
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(status));
            readAllValues(true);
        }

    }

    private void onWelnovanWriteInitiatePairing(byte status) {
        if (status == 0) {
            MainReceiver.setStatus(R.string.configure_pairing_initiated);
        } else {
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(status));
        }
    }

    /**
     * Records the written keys as differing fields, but only when the write succeeded, then
     * reports the status. Keys already in the list are skipped, and a failed write records
     * nothing.
     */
    private void onWelnovanWriteDefault(byte status, String... keys) {
        if (status == 0 && keys != null) {
            for (String key : keys) {
                if (!difWelnovanCloudFields.contains(key)) {
                    difWelnovanCloudFields.add(key);
                }
            }
        }
        onWelnovanWriteDefault(status);
    }

    /**
     * Status 0 means success; any other value is shown as an error with its text.
     */
    private void onWelnovanWriteDefault(byte status) {
        if (status == 0) {
            MainReceiver.setStatus(R.string.configure_write_successful);
        } else {
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(status));
        }
    }

    /**
     * Writes every setting listed in difWelnovanCloudFields by calling its setter. With an empty
     * list it marks the device up to date, broadcasts the save action and refreshes the update
     * controls instead.
     */
    public void saveUpdateData() {
        logger.debug("saveUpdateData");
        if (difWelnovanCloudFields.isEmpty()) {
            logger.debug("saveUpdateData: no dif fields");
            setDeviceUpToDate(true);
            ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_SAVE_CONFIGDATA", null);
            showUpdateValueControls(true);
            return;
        }
        // The list is not cleared here; a key is removed later by checkUpdatedField once a read
        // reports no difference for it. Keys without a case are only logged.
        for (String key : difWelnovanCloudFields) {
            switch (key) {
                case "secure_connect":
                    setSecureConnect();
                    break;
                case "adv_int":
                    setInitialAdvertisingInterval();
                    break;
                case "adv_channel":
                    setAdvertisingChannels();
                    break;
                case "tx_power":
                    setTxPower();
                    break;
                case "eddystone_tx_power":
                    setEddystoneTxPowerMode();
                    break;
                case "beacon_settings":
                    setSmartBeaconSettings();
                    break;
                case "ibeacon":
                    setIBeaconAdvertisement();
                    break;
                case "eddystone_uid":
                    setEddystoneUID();
                    break;
                case "eddystone_url":
                    setEddystoneUrl();
                    break;
                default:
                    logger.error("saveUpdateData: field not supported: " + key);
                    break;
            }
        }
    }

    /**
     * Toggles between preferring cloud values and device values, then refreshes the update
     * controls and reads everything again so the screen shows the chosen source.
     */
    public void switchUpdateData() {
        mWelnovan.setReadingCloudValuesPreferred(!mWelnovan.isReadingCloudValuesPreferred());
        showUpdateValueControls(true);
        readAllValues(true);
    }

    /**
     * When false, the firmware string is never shown on screen.
     */
    boolean isAdminMode = false;

    /**
     * Accepts the firmware only if its first seven characters are three digits, a dot and three
     * digits. Example: "012.345-x" gives "012.345", which matches, so all values are read and the
     * button shows reload. "12.345" has only six characters and is rejected, so the device is
     * disconnected and the button hidden.
     */
    public void onWelnovanReadFirmware(String firmware, byte status) {
        logger.info("onWelnovanReadFirmware: firmware=" + firmware + ", status=" + status);

        mFirmware = firmware;
        if (status == 0 && mFirmware != null && mFirmware.length() >= 7 && mFirmware.substring(0, 7).matches("^(\\d{3}[.]\\d{3})$")) {
            showFirmware(firmware);
            readAllValues(true);
            mFloatingActionButton.show();
            mFloatingActionButton.setImageResource(R.drawable.ic_reload_white_24dp);
        } else {
            disconnectDevice();
            MainReceiver.setStatus(R.string.configure_unknown_firmware);
            mFloatingActionButton.hide();
        }
    }

    /**
     * Shows the firmware label and value only in admin mode, passing status 0 so the field is
     * filled as a successful read.
     */
    private void showFirmware(String firmware) {
        if (isAdminMode) {
            mView.findViewById(R.id.general_firmware_label).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.general_firmware_value).setVisibility(View.VISIBLE);

            setEditText(R.id.general_firmware_value, firmware, 0);
        }
    }

    /**
     * Updates the help button, the write button and the edit field from the read status,
     * formatting the delay with the default locale.
     */
    public void onWelnovanReadDelayedDisconnect(int delay, byte status) {
        logger.info("onWelnovanReadDelayedDisconnect: delay=" + delay + ", status=" + status);
        setButtonView(R.id.bluetooth_delayed_disconnect_help, status, true);
        setButtonView(R.id.bluetooth_delayed_disconnect_button, status);
        setEditText(R.id.bluetooth_delayed_disconnect_edit, String.format(Locale.getDefault(), "%d", delay), status);
    }

    /**
     * Integer.valueOf throws on empty or non-numeric text, and the catch reports that as an
     * invalid data format or range. If the field is missing, nothing is written and no status is
     * shown.
     */
    private void setDelayedDisconnect() {
        try {
            EditText editText = ((EditText) mView.findViewById(R.id.bluetooth_delayed_disconnect_edit));
            if (editText != null) {
                mWelnovan.writeBluetoothDelayedDisconnect(Integer.valueOf(editText.getText().toString()));
                // Reading back right after the write makes the read callback show the value the
                // device actually stored.
                mWelnovan.readBluetoothDelayedDisconnect();
            }
        } catch (Exception e) {
            logger.error("setDelayedDisconnect.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Maps an interval to a spinner position. Values below 100 select the first item, and 10000 or
     * more select the last item.
     */
    private void setAdvertisingIntervalSpinner(Spinner spinner, int value) {
        if (value < 100) {
            spinner.setSelection(0);
        } else if (value >= 10000) {
            spinner.setSelection(spinner.getCount() - 1);
        } else {
            // steps of 100 up to 2500, then steps of 500
            int lower = 0, step = 100, position = 0;
            // Each pass moves lower up one step, then tests whether value falls in [lower, lower +
            // step). Example: 350 matches at lower 300, position 2. The step becomes 500 when
            // lower reaches 2500, so 2750 falls in [2500, 3000) at position 24, and 3200 falls in
            // [3000, 3500) at position 25. Values between steps round down to the lower bound.
            while (lower < 10000) {
                lower += step;
                if (lower == 2500) {
                    step = 500;
                }
                if (value >= lower && value < lower + step) {
                    spinner.setSelection(position);
                    break;
                }
                position++;
            }
        }

    }

    /**
     * Cloud status 1 or 2 marks the interval as differing from the cloud, and that result is
     * recorded before the views are updated.
     */
    public void onWelnovanReadInitialAdvertisingInterval(int interval, byte status, byte updated) {
        logger.debug("onWelnovanReadInitialAdvertisingInterval: value=" + interval + ", status=" + status + ", cloudStatus=" + updated);

        boolean remoteDif = updated == 1 || updated == 2;

        checkUpdatedField("adv_int", remoteDif);

        setButtonView(R.id.bluetooth_initial_advertising_interval_button, status);

        setLabel(R.id.bluetooth_initial_advertising_interval_label, status, remoteDif);
        setLabel(R.id.bluetooth_initial_advertising_interval_legend, status, remoteDif);

        Spinner spinner = ((Spinner) mView.findViewById(R.id.bluetooth_initial_advertising_interval_spinner));
        // A failed read disables the spinner and leaves its previous selection unchanged.
        if (status != 0) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);

            setAdvertisingIntervalSpinner(spinner, interval);
        }
    }

    /**
     * Keeps difWelnovanCloudFields in step with each read. A difference marks the device not up to
     * date and adds the key once. When a listed key no longer differs, it is removed, the device
     * is marked up to date if the list becomes empty, and the save action is broadcast. An
     * unlisted key with no difference changes nothing except the control refresh.
     */
    private void checkUpdatedField(String key, boolean remoteDif) {
        logger.debug("checkUpdatedField(" + key + ").remoteDif=" + remoteDif);
        if (remoteDif) {
            setDeviceUpToDate(false);
            if (!difWelnovanCloudFields.contains(key)) {
                difWelnovanCloudFields.add(key);
            }
        } else if (difWelnovanCloudFields.contains(key)){
            difWelnovanCloudFields.remove(key);
            if (difWelnovanCloudFields.isEmpty()) {
                setDeviceUpToDate(true);
            }
            ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_SAVE_CONFIGDATA", null);
        }
        showUpdateValueControls(false);
    }

    /**
     * The selected item must be a SpinnerItem. A null selection or another item type throws, and
     * the catch reports that as invalid data.
     */
    private void setInitialAdvertisingInterval() {
        try {
            SpinnerItem selectedItem = (SpinnerItem) ((Spinner) mView.findViewById(R.id.bluetooth_initial_advertising_interval_spinner)).getSelectedItem();
            mWelnovan.writeBluetoothInitialAdvertisingInterval(selectedItem.getValue());
            mWelnovan.readBluetoothInitialAdvertisingInterval();
        } catch (Exception e) {
            logger.error("writeBluetoothInitialAdvertisingInterval.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Same display logic as the initial interval, but without cloud-difference tracking.
     */
    public void onWelnovanReadDelayedAdvertisingInterval(int interval, byte status) {
        logger.info("onWelnovanReadDelayedAdvertisingInterval: value=" + interval + ", status=" + status);
        setButtonView(R.id.bluetooth_delayed_advertising_interval_help, status, true);
        setButtonView(R.id.bluetooth_delayed_advertising_interval_button, status);

        Spinner spinner = ((Spinner) mView.findViewById(R.id.bluetooth_delayed_advertising_interval_spinner));
        if (status != 0) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);

            setAdvertisingIntervalSpinner(spinner, interval);
        }
    }

    private void setDelayedAdvertisingInterval() {
        try {
            SpinnerItem selectedItem = (SpinnerItem) ((Spinner) mView.findViewById(R.id.bluetooth_delayed_advertising_interval_spinner)).getSelectedItem();
            mWelnovan.writeBluetoothDelayedAdvertisingInterval(selectedItem.getValue());
            mWelnovan.readBluetoothDelayedAdvertisingInterval();
        } catch (Exception e) {
            logger.error("writeBluetoothDelayedAdvertisingInterval.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Fills the update-delay edit field from the read and enables its help and write buttons
     * according to the status.
     */
    public void onWelnovanReadAdvertisingUpdateDelay(int delay, byte status) {
        logger.info("onWelnovanReadAdvertisingUpdateDelay: delay=" + delay + ", status=" + status);
        setButtonView(R.id.bluetooth_advertising_update_delay_help, status, true);
        setButtonView(R.id.bluetooth_advertising_update_delay_button, status);
        setEditText(R.id.bluetooth_advertising_update_delay_edit, String.format(Locale.getDefault(), "%d", delay), status);
    }

    /**
     * Non-numeric or empty text throws in Integer.valueOf and is reported as invalid data. The
     * read-back refreshes the field with the stored value.
     */
    private void setAdvertisingUpdateDelay() {
        try {
            EditText editText = ((EditText) mView.findViewById(R.id.bluetooth_advertising_update_delay_edit));
            if (editText != null) {
                mWelnovan.writeBluetoothAdvertisingUpdateDelay(Integer.valueOf(editText.getText().toString()));
                mWelnovan.readBluetoothAdvertisingUpdateDelay();
            }
        } catch (Exception e) {
            logger.error("setAdvertisingUpdateDelay.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Tracks cloud differences under key "adv_channel". Each channel checkbox is enabled only when
     * the read succeeded.
     */
    public void onWelnovanReadAdvertisingChannels(boolean adv_channel_1, boolean adv_channel_2, boolean adv_channel_3, byte status, byte updated) {
        logger.info("onWelnovanReadAdvertisingChannels: channel1=" + adv_channel_1 + ", channel2=" + adv_channel_2 + ", channel3=" + adv_channel_3 + ", status=" + status + ", cloudStatus=" + updated);

        boolean remoteDif = updated == 1 || updated == 2;
        checkUpdatedField("adv_channel", remoteDif);

        setLabel(R.id.bluetooth_advertising_channels_label, status, remoteDif);
        setLabel(R.id.bluetooth_advertising_channels_legend, status, remoteDif);

        setButtonView(R.id.bluetooth_advertising_channels_button, status);
        setCheckBox(R.id.bluetooth_advertising_channels_check1, adv_channel_1, status == 0);
        setCheckBox(R.id.bluetooth_advertising_channels_check2, adv_channel_2, status == 0);
        setCheckBox(R.id.bluetooth_advertising_channels_check3, adv_channel_3, status == 0);
    }

    /**
     * With no try/catch, a missing checkbox means nothing is written and no status is shown. The
     * three checked states are written together and then read back.
     */
    private void setAdvertisingChannels() {
        CheckBox checkBox1 = (CheckBox) mView.findViewById(R.id.bluetooth_advertising_channels_check1);
        CheckBox checkBox2 = (CheckBox) mView.findViewById(R.id.bluetooth_advertising_channels_check2);
        CheckBox checkBox3 = (CheckBox) mView.findViewById(R.id.bluetooth_advertising_channels_check3);
        if(checkBox1 != null && checkBox2 != null && checkBox3 != null) {

            mWelnovan.writeBluetoothAdvertisingChannels(checkBox1.isChecked(), checkBox2.isChecked(), checkBox3.isChecked());
            mWelnovan.readBluetoothAdvertisingChannels();
        }
    }

    /**
     * Only intervalMax and timeout are shown on screen; intervalMin and latency are logged only.
     */
    public void onWelnovanReadDelayedConnectionParameter(int intervalMin, int intervalMax, int latency, int timeout, byte status) {
        logger.info("onWelnovanReadDelayedConnectionParameter: intervalMin=" + intervalMin + ", intervalMax=" + intervalMax + ", latency=" + latency + ", timeout=" + timeout + ", status=" + status);
        setButtonView(R.id.bluetooth_delayed_connection_parameter_help, status, true);
        setButtonView(R.id.bluetooth_delayed_connection_parameter_button, status);
        setEditText(R.id.bluetooth_delayed_connection_parameter_interval_edit, String.format(Locale.getDefault(), "%d", intervalMax), status);
        setEditText(R.id.bluetooth_delayed_connection_parameter_timeout_edit, String.format(Locale.getDefault(), "%d", timeout), status);
    }

    private void setDelayedConnectionParameter() {
        try {
            EditText editTextInterval = ((EditText) mView.findViewById(R.id.bluetooth_delayed_connection_parameter_interval_edit));
            EditText editTextTimeout = ((EditText) mView.findViewById(R.id.bluetooth_delayed_connection_parameter_timeout_edit));
            if (editTextInterval != null && editTextTimeout != null) {
                int intervalMax = Integer.valueOf(editTextInterval.getText().toString());
                // Example: an entered interval of 100 gives intervalMin 60, and 30 gives -10,
                // which is raised to 10. Latency is always written as 0.
                int intervalMin = intervalMax - 40 >= 10 ? intervalMax - 40 : 10;
                int timeout = Integer.valueOf(editTextTimeout.getText().toString());
                mWelnovan.writeBluetoothDelayedConnectionParameter(intervalMin, intervalMax, 0, timeout); // intervalMin = intervalMax - 40, at least 10
                mWelnovan.readBluetoothDelayedConnectionParameter();
            }
        } catch (Exception e) {
            logger.error("setDelayedConnectionParameter.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Fills the connection-parameter delay field from the read and sets its help and write buttons
     * by the status.
     */
    public void onWelnovanReadConnectionParameterDelay(int delay, byte status) {
        logger.info("onWelnovanReadConnectionParameterDelay: delay=" + delay + ", status=" + status);
        setButtonView(R.id.bluetooth_connection_parameter_delay_help, status, true);
        setButtonView(R.id.bluetooth_connection_parameter_delay_button, status);
        setEditText(R.id.bluetooth_connection_parameter_delay_edit, String.format(Locale.getDefault(), "%d", delay), status);
    }

    /**
     * Parses the delay from its field. A parse failure is reported as invalid data, and a
     * successful write is followed by a read-back so the field shows the stored value.
     */
    private void setConnectionParameterDelay() {
        try {
            EditText editText = ((EditText) mView.findViewById(R.id.bluetooth_connection_parameter_delay_edit));
            if (editText != null) {
                mWelnovan.writeBluetoothConnectionParameterDelay(Integer.valueOf(editText.getText().toString()));
                mWelnovan.readBluetoothConnectionParameterDelay();
            }
        } catch (Exception e) {
            logger.error("setConnectionParameterDelay.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }


}
