/*
 * Connects the device configuration screen's widgets to a Welnovan device object. Most set methods
 * read a value from a widget in mView, write it through mWelnovan, and then request the same
 * setting again. The device's reply arrives in the matching onWelnovanRead or onSmartBeaconRead
 * callback, which refreshes the widgets and enables or disables them by status, where 0 means
 * success. Input that cannot be parsed is caught, logged and reported through
 * MainReceiver.setStatus as invalid data format or range. The isSecureConnect field links the
 * secure connect reply to the advertising type spinners, and settingsCommands decides which groups
 * that reply updates.
 */
package com.welnovan.configurator.general;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnovan.configurator.R;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.config.Welnovan;
import java.util.Calendar;
import java.util.Locale;

public class ConfigureItemFragment extends FragmentWrapper
{

    private static final Logger logger = new Logger(ConfigureItemFragment.class);

    /**
     * Device handle through which every write and read request in this fragment goes; each reply
     * comes back through one of the public callbacks below.
     */
    private Welnovan mWelnovan;

    /**
     * Hidden by setFactoryReset and setReboot, because the device restarts after either command.
     */
    private FloatingActionButton mFloatingActionButton;

    private Context mContext;
    /**
     * Root view for every findViewById lookup here; a widget that is not in this layout comes back
     * as null.
     */
    private View mView;
    /**
     * Its welnovanSmartBeaconSettings and welnovanEventBeacon flags decide which groups
     * onWelnovanReadSecureConnect updates.
     */
    private SettingsCommands settingsCommands = new SettingsCommands();

    /**
     * Pairs a display label with the integer the device expects. toString returns the label, which
     * an ArrayAdapter-backed spinner shows, while getValue supplies the number that is written.
     */
    private class SpinnerItem
    {
        private String mText;
        private int mValue;
        public SpinnerItem(String text, int value)
        {
            mText = text;
            mValue = value;
        }
        public int getValue()
        {
            return mValue;
        }
        @Override
        public String toString()
        {
            return mText;
        }
    }

    /**
     * Writes the selected item's value and then reads it back. Any exception is logged and
     * reported as invalid format or range, including a missing spinner or a selected item that is
     * not a SpinnerItem.
     */
    private void setDelayedAdvertisingInterval()
    {
        try
        {
            Spinner spinner = (Spinner) mView.findViewById(R.id.bluetooth_delayed_advertising_interval_spinner);
            SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
            mWelnovan.writeBluetoothDelayedAdvertisingInterval(item.getValue());
            mWelnovan.readBluetoothDelayedAdvertisingInterval();
        }
        catch (Exception e)
        {
            logger.error("writeBluetoothDelayedAdvertisingInterval.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error,
                    getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    //
    // click bluetooth advertising update delay settings
    //

    public void onWelnovanReadAdvertisingUpdateDelay(final int delay, final byte status)
    {
        // Status is passed to the help, button and edit helpers, which set their state from it;
        // the delay is shown as a plain decimal in the default locale.
        logger.info("onWelnovanReadAdvertisingUpdateDelay: delay=" + delay + ", status=" + status);
        setButtonView(R.id.bluetooth_advertising_update_delay_help, status, true);
        setButtonView(R.id.bluetooth_advertising_update_delay_button, status);
        setEditText(R.id.bluetooth_advertising_update_delay_edit, String.format(Locale.getDefault(), "%d", delay), status);
    }

    private void setAdvertisingUpdateDelay()
    {
        try
        {
            final EditText editText = (EditText) mView.findViewById(R.id.bluetooth_advertising_update_delay_edit);
            if (editText != null)
            {
                // Integer.valueOf throws NumberFormatException on empty or non-numeric text, so
                // nothing is written and the catch reports invalid data.
                mWelnovan.writeBluetoothAdvertisingUpdateDelay(Integer.valueOf(editText.getText().toString()));
                // Reading back right after the write makes the edit field show the value the
                // device actually holds, not what was typed.
                mWelnovan.readBluetoothAdvertisingUpdateDelay();
            }
        }
        catch (Exception e)
        {
            logger.error("setAdvertisingUpdateDelay.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error,
                    getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    public void onWelnovanReadAdvertisingChannels(boolean channel1, boolean channel2, boolean channel3, byte status, byte cloudStatus)
    {
        logger.info("onWelnovanReadAdvertisingChannels: channel1=" + channel1 + ", channel2=" + channel2 + ", channel3=" + channel3 + ", status=" + status + ", cloudStatus=" + cloudStatus);
        // A status of 0 enables the group action, and a cloudStatus of 1 or 2 counts as cloud
        // enabled; any other cloudStatus does not.
        updateGroupAction("general", "setAdvertisingChannels", status == 0, cloudStatus == 1 || cloudStatus == 2);
        // Each checkbox is ticked from the read value but can only be edited when the read
        // succeeded.
        setCheckBox(R.id.general_advertising_channels_check1, channel1, (status == 0));
        setCheckBox(R.id.general_advertising_channels_check2, channel2, (status == 0));
        setCheckBox(R.id.general_advertising_channels_check3, channel3, (status == 0));
    }

    private void setAdvertisingChannels()
    {
        final CheckBox checkBox1 = (CheckBox) mView.findViewById(R.id.general_advertising_channels_check1);
        final CheckBox checkBox2 = (CheckBox) mView.findViewById(R.id.general_advertising_channels_check2);
        final CheckBox checkBox3 = (CheckBox) mView.findViewById(R.id.general_advertising_channels_check3);
        // There is no try block here, so if any of the three checkboxes is missing nothing is
        // written and no status is shown.
        if (checkBox1 != null && checkBox2 != null && checkBox3 != null)
        {
            mWelnovan.writeBluetoothAdvertisingChannels(checkBox1.isChecked(), checkBox2.isChecked(), checkBox3.isChecked());
            mWelnovan.readBluetoothAdvertisingChannels();
        }
    }

    //
    // click bluetooth delayed connection parameter settings
    //

    public void onWelnovanReadDelayedConnectionParameter(final int intervalMin, final int intervalMax, final int latency, final int supervisionTimeout, final byte status)
    {
        // Only intervalMax and supervisionTimeout reach the UI; intervalMin and latency are only
        // logged, because setDelayedConnectionParameter derives the minimum itself.
        logger.info("onWelnovanReadDelayedConnectionParameter: intervalMin=" + intervalMin + ", intervalMax=" + intervalMax + ", latency=" + latency + ", timeout=" + supervisionTimeout + ", status=" + status);
        setButtonView(R.id.bluetooth_delayed_connection_parameter_help, status, true);
        setButtonView(R.id.bluetooth_delayed_connection_parameter_button, status);
        setEditText(R.id.bluetooth_delayed_connection_parameter_interval_edit, String.format(Locale.getDefault(), "%d", intervalMax), status);
        setEditText(R.id.bluetooth_delayed_connection_parameter_timeout_edit, String.format(Locale.getDefault(), "%d", supervisionTimeout), status);
    }

    private void setDelayedConnectionParameter()
    {
        try
        {
            final EditText intervalEdit = (EditText) mView.findViewById(R.id.bluetooth_delayed_connection_parameter_interval_edit);
            final EditText timeoutEdit = (EditText) mView.findViewById(R.id.bluetooth_delayed_connection_parameter_timeout_edit);
            if (intervalEdit != null && timeoutEdit != null)
            {
                int intervalMax = Integer.valueOf(intervalEdit.getText().toString());
                // minimum interval lies 40 below the entered maximum, but not below 10
                int intervalMin = Integer.valueOf(intervalEdit.getText().toString()) - 40;
                // Example: an entered maximum of 100 gives 60, while 45 gives 5, which is raised
                // to 10.
                if (intervalMin < 10) intervalMin = 10;
                int supervisionTimeout = Integer.valueOf(timeoutEdit.getText().toString());
                // Latency is always written as 0 and cannot be set from this screen.
                mWelnovan.writeBluetoothDelayedConnectionParameter(intervalMin, intervalMax, 0, supervisionTimeout);
                mWelnovan.readBluetoothDelayedConnectionParameter();
            }
        }
        catch (Exception e)
        {
            logger.error("setDelayedConnectionParameter.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error,
                    getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    //
    // click bluetooth connection parameter delay
    //

    public void onWelnovanReadConnectionParameterDelay(final int delay, final byte status)
    {
        // Same pattern as the other single-value callbacks: status drives the help, button and
        // edit widgets, and the delay is shown as a decimal.
        logger.info("onWelnovanReadConnectionParameterDelay: delay=" + delay + ", status=" + status);
        setButtonView(R.id.bluetooth_connection_parameter_delay_help, status, true);
        setButtonView(R.id.bluetooth_connection_parameter_delay_button, status);
        setEditText(R.id.bluetooth_connection_parameter_delay_edit, String.format(Locale.getDefault(), "%d", delay), status);
    }

    private void setConnectionParameterDelay()
    {
        try
        {
            EditText editText = (EditText) mView.findViewById(R.id.bluetooth_connection_parameter_delay_edit);
            if (editText != null)
            {
                // Non-numeric input throws here before the write, so the device is left unchanged
                // and the catch reports the error.
                mWelnovan.writeBluetoothConnectionParameterDelay(Integer.valueOf(editText.getText().toString()));
                mWelnovan.readBluetoothConnectionParameterDelay();
            }
        }
        catch (Exception e)
        {
            logger.error("setConnectionParameterDelay.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error,
                    getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    //
    // click bluetooth current connection parameter
    //

    public void onWelnovanReadCurrentConnectionParameter(final int interval, final int latency, final int timeout, final byte status)
    {
        // Shows the interval and timeout; latency is only logged, and
        // setCurrentConnectionParameter writes it back as 0.
        logger.info("onWelnovanReadCurrentConnectionParameter: interval=" + interval + ", latency=" + latency + ", timeout=" + timeout + ", status=" + status);
        setButtonView(R.id.bluetooth_current_connection_parameter_help, status, true);
        setButtonView(R.id.bluetooth_current_connection_parameter_button, status);
        setEditText(R.id.bluetooth_current_connection_parameter_interval_edit, String.format(Locale.getDefault(), "%d", interval), status);
        setEditText(R.id.bluetooth_current_connection_parameter_timeout_edit, String.format(Locale.getDefault(), "%d", timeout), status);
    }

    private void setCurrentConnectionParameter()
    {
        try
        {
            final EditText intervalEdit = (EditText) mView.findViewById(R.id.bluetooth_current_connection_parameter_interval_edit);
            final EditText timeoutEdit = (EditText) mView.findViewById(R.id.bluetooth_current_connection_parameter_timeout_edit);
            if (intervalEdit != null && timeoutEdit != null)
            {
                int intervalMax = Integer.valueOf(intervalEdit.getText().toString());
                // minimum interval lies 40 below the entered maximum, but not below 10
                int intervalMin = Integer.valueOf(intervalEdit.getText().toString()) - 40;
                // Same derivation as the delayed parameters: for example, 80 gives a minimum of 40
                // and 30 gives 10.
                if (intervalMin < 10) intervalMin = 10;
                int supervisionTimeout = Integer.valueOf(timeoutEdit.getText().toString());
                mWelnovan.writeBluetoothCurrentConnectionParameter(intervalMin, intervalMax, 0, supervisionTimeout);
                mWelnovan.readBluetoothCurrentConnectionParameter();
            }
        }
        catch (Exception e)
        {
            logger.error("setCurrentConnectionParameter.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error,
                    getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    public void onWelnovanReadTxPower(final short txPower, final byte status, final byte cloudStatus)
    {
        logger.info("onWelnovanReadTxPower: value=" + txPower + ", status=" + status + ", cloudstatus=" + cloudStatus);
        // Enables the group action and sets its cloud state the same way as the channels callback.
        updateGroupAction("general", "setTxPower", status == 0, cloudStatus == 1 || cloudStatus == 2);
        // The spinner is not null-checked. On a failed read it is only disabled and keeps its
        // current selection.
        Spinner spinner = (Spinner) mView.findViewById(R.id.general_txpower_info_spinner);
        if (status == 0)
        {
            spinner.setEnabled(true);
            int count = Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES.length;
            // A value below the first table entry selects the lowest step.
            if (txPower < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[0])
            {
                spinner.setSelection(0);
                return;
            }
            // A value at or above the last entry selects the highest step.
            if (txPower >= Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[count - 1])
            {
                spinner.setSelection(count - 1);
                return;
            }
            // select the step whose range holds the read value
            for (int index = 0; index < count - 1; index++)
            {
                if (Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[index] <= txPower &&
                        txPower < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[index + 1])
                {
                    spinner.setSelection(index);
                    return;
                }
            }
        }
        else spinner.setEnabled(false);
    }

    private void setTxPower()
    {
        try
        {
            Spinner spinner = (Spinner) mView.findViewById(R.id.general_txpower_info_spinner);
            SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
            // The selected value is narrowed to short for the write, so only values in short range
            // are written unchanged.
            mWelnovan.writeBluetoothTxPower((short) item.getValue());
            mWelnovan.readBluetoothTxPower();
        }
        catch (Exception e)
        {
            logger.error("writeBluetoothTxPower.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error,
                    getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    //
    // click bluetooth limited advertising
    //

    public void onWelnovanReadLimitedAdvertising(final int delay, final byte status)
    {
        // Shows the limited advertising delay; status sets the state of the help, button and edit
        // widgets.
        logger.info("onWelnovanReadLimitedAdvertising: delay=" + delay + ", status=" + status);
        setButtonView(R.id.bluetooth_limited_advertising_help, status, true);
        setButtonView(R.id.bluetooth_limited_advertising_button, status);
        setEditText(R.id.bluetooth_limited_advertising_edit, String.format(Locale.getDefault(), "%d", delay), status);
    }

    private void setLimitedAdvertising()
    {
        try
        {
            EditText editText = (EditText) mView.findViewById(R.id.bluetooth_limited_advertising_edit);
            if (editText != null)
            {
                // A parse failure skips both the write and the read-back.
                mWelnovan.writeBluetoothLimitedAdvertising(Integer.valueOf(editText.getText().toString()));
                mWelnovan.readBluetoothLimitedAdvertising();
            }
        }
        catch (Exception e)
        {
            logger.error("setLimitedAdvertising.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error,
                    getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    //
    // click welnovan reboot counter value
    //

    public void onWelnovanReadRebootCounter(final int rebootCounter, final byte status)
    {
        logger.info("onWelnovanReadRebootCounter: count=" + rebootCounter + ", status=" + status);
        // The button is enabled by the success flag alone.
        setButtonView(R.id.actions_reboot_counter_button, status == 0);
        // The text is only replaced on success, so a failed read leaves the previous counter text
        // in place.
        if (status == 0)
            setEditText(R.id.actions_reboot_counter_value,
                    mContext.getString(R.string.configure_actions_reboot_counter_value, rebootCounter), status);
    }

    private void setResetRebootCounter()
    {
        // Sends the reset and then reads the counter, so the UI shows the value after the reset.
        mWelnovan.writeWelnovanRebootCounterReset();
        mWelnovan.readWelnovanRebootCounter();
    }

    //
    // click welnovan RTC sync value
    //

    public void onWelnovanReadRTC(final Calendar dateTime, final byte status)
    {
        logger.info("onWelnovanReadRTC: dateTime=" + dateTime + ", status=" + status);
        // The button is enabled only when the clock read succeeded.
        setButtonView(R.id.actions_rtc_sync_button, status == 0);
        if (status == 0)
            setEditText(R.id.actions_rtc_sync_value, String.format(Locale.getDefault(), "%1$tb %1$td %1$tY - %1$tH:%1$tM:%1$tS", dateTime), status);
    }

    private void setRTC()
    {
        // Asks the device to sync its clock, then reads it so the synced time is shown.
        mWelnovan.writeWelnovanRTCSync();
        mWelnovan.readWelnovanRTC();
    }

    /**
     * Set to true by setFactoryReset and setReboot.
     */
    boolean isFirstConnect = false;
    /**
     * The last successfully read secure connect state.
     * onSmartBeaconReadBeaconSettingsAdvertisingType reads it to show type 0 as 256.
     */
    boolean isSecureConnect = false;
    public void onWelnovanReadSecureConnect(final boolean state, final byte status, final byte cloudStatus)
    {
        logger.info("onWelnovanReadSecureConnect: state=" + state + ", status=" + status + ", cloudStatus=" + cloudStatus);
        final boolean cloudEnabled = (cloudStatus == 1 || cloudStatus == 2);
        // Only groups whose flag is set in settingsCommands get their action state updated.
        if (settingsCommands.welnovanSmartBeaconSettings)
            updateGroupAction("smartbeacon", "setSecureConnect", status == 0, cloudEnabled);
        if (settingsCommands.welnovanEventBeacon)
            updateGroupAction("eventbeacon", "setSecureConnect", status == 0, cloudEnabled);

        if(status == 0)
        {
            // Both type spinners are re-aligned, which covers the case where the settings reply
            // arrived before this secure connect reply.
            adjustSecureConnectToSpinner(state, R.id.smartbeacon_beacon_settings_selected_type_spinner);
            adjustSecureConnectToSpinner(state, R.id.eventbeacon_selected_type_spinner);
            // Stored only on success, so a failed read keeps the previous state for later type
            // mapping.
            isSecureConnect = state;
        }
    }
    // switches the spinner between type 0 and its secure connect variant 256
    private void adjustSecureConnectToSpinner(boolean state, int resId)
    {
        // The spinner is not null-checked, but an empty selection is skipped. Only values 0 and
        // 256 are swapped: state true with 0 selected moves the spinner to 256, state false with
        // 256 moves it to 0, and any other value is left alone.
        Spinner sensorSpinner = (Spinner) mView.findViewById(resId);
        SpinnerItem item = (SpinnerItem) sensorSpinner.getSelectedItem();
        if (item != null)
        {
            int value = item.getValue();
            if (state && (value == 0)) setSpinnerSelection(sensorSpinner, 256);
            if (!state && (value == 256)) setSpinnerSelection(sensorSpinner, 0);
        }
    }
    /**
     * Derives secure connect from the type spinners instead of a separate control: it is true when
     * either spinner has 256 selected. For example, primary 256 and event 0 writes true. The
     * read-back returns through onWelnovanReadSecureConnect, which re-aligns both spinners.
     */
    private void setSecureConnect()
    {
        Spinner primarySensorSpinner = (Spinner) mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
        Spinner eventSensorSpinner = (Spinner) mView.findViewById(R.id.eventbeacon_selected_type_spinner);
        logger.debug("setSecureConnect");
        if (primarySensorSpinner != null && eventSensorSpinner != null)
        {
            int primary = ((SpinnerItem)primarySensorSpinner.getSelectedItem()).getValue();
            int event = ((SpinnerItem)eventSensorSpinner.getSelectedItem()).getValue();
            logger.debug("setSecureConnect: primary=" + primary + ", event=" + event);
            mWelnovan.writeWelnovanSecureConnect((primary == 256) || (event == 256));
            mWelnovan.readWelnovanSecureConnect();
        }
    }
    private void setSecureKey()
    {
        // The key text is written as typed, with no read-back and no try block.
        EditText textView = (EditText) mView.findViewById(R.id.actions_secure_key_edit);
        if (textView != null)
            mWelnovan.writeWelnovanSecureKey(textView.getText().toString());
    }

    //
    // click welnovan temperature calibration
    //

    public void onWelnovanReadTemperature(final float temperature, final byte status)
    {
        // Both buttons follow the read status.
        logger.info("onWelnovanReadTemperature: temperature=" + temperature + ", status=" + status);
        setButtonView(R.id.calibration_temperature_button, status == 0);
        setButtonView(R.id.calibration_temperature_reset_button, status == 0);
        // Formats with Locale.ROOT and one decimal, so the decimal point is always '.', which
        // Float.valueOf in setTemperature can parse in any device locale.
        setEditText(R.id.calibration_temperature_edit, String.format(Locale.ROOT, "%.1f", temperature), status);
    }

    private void setTemperature(boolean reset)
    {
        // Float.MIN_VALUE is the smallest positive float, not the most negative. It is sent as is
        // when reset is true, and also when the edit field is missing.
        float temperature = Float.MIN_VALUE;
        try
        {
            if (!reset)
            {
                EditText editText = (EditText) mView.findViewById(R.id.calibration_temperature_edit);
                if (editText != null)
                    temperature = Float.valueOf(editText.getText().toString());
            }
            mWelnovan.writeSensorTemperature(temperature);
            mWelnovan.readSensorTemperature();
        }
        catch (Exception e)
        {
            logger.error("setTemperature.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error,
                    getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }
    /**
     * Writes the selected LED mode together with a time. A missing time field sends 0, while
     * non-numeric text or a missing spinner is caught and reported. No read-back follows.
     */
    private void setLED() {
        try {
            Spinner spinner = (Spinner) mView.findViewById(R.id.welnovan_led_spinner);
            SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
            EditText text = (EditText) mView.findViewById(R.id.welnovan_led_edit);
            int time = text != null ? Integer.valueOf(text.getText().toString()) : 0;
            mWelnovan.writeWelnovanLEDMode(item.getValue(), time);
        } catch (Exception e) {
            logger.error("setLED.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error,
                    getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Order: send the reset, show the factory reset status, hide the action button, reset the
     * buttons, mark the next connection as first, then call switchUpdateData(false, true).
     */
    private void setFactoryReset()
    {
        mWelnovan.writeWelnovanFactoryReset();
        MainReceiver.setStatus(R.string.configure_factory_reset);
        mFloatingActionButton.hide();
        resetButtons();
        isFirstConnect = true;
        switchUpdateData(false, true);
    }

    /**
     * Same sequence as setFactoryReset except that switchUpdateData is not called.
     */
    private void setReboot()
    {
        mWelnovan.writeWelnovanReboot();
        MainReceiver.setStatus(R.string.configure_reboot);
        mFloatingActionButton.hide();
        resetButtons();
        isFirstConnect = true;

    }
    /**
     * The outcome is not read back here; it arrives later through onWelnovanNotifyInitiatePairing.
     */
    private void setInitiatePairing()
    {
        mWelnovan.writeWelnovanInitiatePairing();
    }

    public void onWelnovanNotifyInitiatePairing(final boolean result, final byte status)
    {
        logger.info("onWelnovanNotifyInitiatePairing: success=" + result + ", status=" + status);
        // The message depends only on result; the status byte is only logged.
        MainReceiver.setStatus((result) ? R.string.configure_pairing_success : R.string.configure_pairing_failed );
        updateSmartKeyAuthenticationButtons();
    }


    //
    // callbacks - smart beacon settings
    //

    public void onSmartBeaconReadBeaconSettings(final int frames,
                                                final int advertisingType,
                                                final int startHour, final int startMinute, final int stopHour, final int stopMinute,
                                                final byte status, final byte cloudStatus)
    {
        logger.info("onSmartBeaconReadBeaconSettings: status=" + status + ", cloudStatus=" + cloudStatus);
        // Fans the combined reply out to the three part handlers, then updates the group button.
        // The advertising type mapping depends on isSecureConnect from an earlier secure connect
        // read.
        boolean cloudEnabled = (cloudStatus == 1 || cloudStatus == 2);
        // update single items
        onSmartBeaconReadBeaconSettingsFrames(frames, status);
        onSmartBeaconReadBeaconSettingsAdvertisingType(advertisingType, status);
        onSmartBeaconReadBeaconSettingsDaytime(startHour, startMinute, stopHour, stopMinute, status);
        // finally update button state
        updateGroupAction("smartbeacon", "setSmartBeaconSettings", status == 0, cloudEnabled);
    }

    public void onSmartBeaconReadBeaconSettingsFrames(final int frames, final byte status)
    {
        // Bit 0x10 is the iBeacon frame and bits 1, 2 and 4 are frames 1 to 3. For example, 0x15
        // ticks iBeacon, frame 1 and frame 3.
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_ibeacon, (frames & 0x10) != 0, status == 0);
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_frame1, (frames & 1) != 0, status == 0);
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_frame2, (frames & 2) != 0, status == 0);
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_frame3, (frames & 4) != 0, status == 0);
    }

    public void onSmartBeaconReadBeaconSettingsAdvertisingType(final int advertisingType, final byte status)
    {
        Spinner spinner = (Spinner) mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);

        // On failure the spinner is disabled and keeps its old selection.
        if (status != 0)
            spinner.setEnabled(false);
        else
        {
            spinner.setEnabled(true);
            // with secure connect on, type 0 is shown as its secure connect variant 256
            int advType = (isSecureConnect && (advertisingType == 0)) ? 256 : advertisingType;
            setSpinnerSelection(spinner, advType);
        }
    }

    public void onSmartBeaconReadBeaconSettingsDaytime(final int startHour, final int startMinute, final int stopHour, final int stopMinute, final byte status)
    {
        // %02d pads to two digits, so 7 is shown as "07"; status is passed on to each field.
        setEditText(R.id.smartbeacon_beacon_settings_daytime_start_hour_edit, String.format(Locale.getDefault(), "%02d", startHour), status);
        setEditText(R.id.smartbeacon_beacon_settings_daytime_start_minute_edit, String.format(Locale.getDefault(), "%02d", startMinute), status);
        setEditText(R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit, String.format(Locale.getDefault(), "%02d", stopHour), status);
        setEditText(R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit, String.format(Locale.getDefault(), "%02d", stopMinute), status);
    }

}
