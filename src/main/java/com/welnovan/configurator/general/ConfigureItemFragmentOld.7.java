/*
 * Shows a beacon's Bluetooth, device and beacon settings in one form and writes the user's edits
 * back through the Welnovan SDK object. Each onWelnovanRead or onSmartBeaconRead callback fills
 * the widgets under mView from a device reading and passes its status byte on to the inherited
 * view helpers. Each private setter reads those widgets, parses them, issues a write and, in most
 * cases, a matching read, so the reply callback refreshes the form. mView and mWelnovan must be
 * set before either side runs. In the setters with try blocks, any exception is reported through
 * MainReceiver as an invalid-data status.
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
import com.welnovan.sdk.config.SmartBeacon;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

@Deprecated
public class ConfigureItemFragmentOld extends FragmentWrapper {
    private static final Logger logger = new Logger(ConfigureItemFragmentOld.class);
    /**
     * Used only to format the reboot counter text from a string resource.
     */
    private Context mContext;
    /**
     * Root of the form; every widget lookup goes through its findViewById, so a callback or setter
     * that runs while it is null fails.
     */
    private View mView;

    /**
     * Device handle that receives every write and read request; beacon-specific requests cast it
     * to SmartBeacon.
     */
    private Welnovan mWelnovan;
    /**
     * Hidden by the reboot and factory-reset setters.
     */
    private FloatingActionButton mFloatingActionButton;

    /**
     * Only its welnovanRtc flag is read here, to decide whether saving beacon settings also syncs
     * the clock.
     */
    private SettingsCommands settingsCommands = new SettingsCommands();
    /**
     * Raised to true by the reboot and factory-reset setters and never lowered in this class.
     */
    boolean isFirstConnect = false;

    /**
     * Pairs a display label with the number a setter sends to the device. Setters cast
     * getSelectedItem to this type, so the spinners must hold SpinnerItem objects or the cast
     * throws.
     */
    private class SpinnerItem {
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

    /**
     * Latency is logged but not shown, because the form has boxes only for interval and timeout.
     * The interval shown here is the single value that setCurrentConnectionParameter later turns
     * back into a min/max range.
     */
    public void onWelnovanReadCurrentConnectionParameter(int interval, int latency, int timeout, byte status) {
        logger.info("onWelnovanReadCurrentConnectionParameter: interval=" + interval + ", latency=" + latency + ", timeout=" + timeout + ", status=" + status);
        setButtonView(R.id.bluetooth_current_connection_parameter_help, status, true);
        setButtonView(R.id.bluetooth_current_connection_parameter_button, status);
        setEditText(R.id.bluetooth_current_connection_parameter_interval_edit, String.format(Locale.getDefault(), "%d", interval), status);
        setEditText(R.id.bluetooth_current_connection_parameter_timeout_edit, String.format(Locale.getDefault(), "%d", timeout), status);
    }

    /**
     * Builds a connection-parameter request from the interval and timeout boxes. The typed
     * interval becomes the maximum, the minimum is 40 below it but never under 10, and latency is
     * fixed at 0.
     */
    private void setCurrentConnectionParameter() {
        try {
            EditText intervalEdit = (EditText) mView.findViewById(R.id.bluetooth_current_connection_parameter_interval_edit);
            EditText timeoutEdit = (EditText) mView.findViewById(R.id.bluetooth_current_connection_parameter_timeout_edit);
            if ((intervalEdit != null) && (timeoutEdit != null)) {
                // Empty or non-numeric text throws NumberFormatException, which the catch below
                // turns into an invalid-data status instead of a write.
                int interval = Integer.valueOf(intervalEdit.getText().toString()).intValue();
                // For example, 100 gives a range of 60 to 100, while 30 gives 10 to 30 because 30
                // - 40 = -10 is raised to the floor of 10.
                int intervalMin = interval - 40;
                if (intervalMin < 10) {
                    intervalMin = 10;
                }
                int interval_max = interval;
                int timeout = Integer.valueOf(timeoutEdit.getText().toString()).intValue();
                mWelnovan.writeBluetoothCurrentConnectionParameter(intervalMin, interval_max, 0, timeout);
                // Reading back after the write makes onWelnovanReadCurrentConnectionParameter show
                // the values the device reports.
                mWelnovan.readBluetoothCurrentConnectionParameter();
            }
        } catch (Exception e) {
            logger.error("setCurrentConnectionParameter.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * A cloudStatus of 1 or 2 counts as backed up in the cloud, and any other value, 0 included,
     * does not. The same test recurs in every callback that receives a cloudStatus.
     */
    public void onWelnovanReadTxPower(short txPower, byte status, byte cloudStatus) {
        logger.info("onWelnovanReadTxPower: value=" + txPower + ", status=" + status + ", cloudstatus=" + cloudStatus);
        boolean cloudBackup = ((cloudStatus == 1) || (cloudStatus == 2));
        checkUpdatedField("tx_power", cloudBackup);
        setButtonView(R.id.bluetooth_txpower_button, status);
        setLabel(R.id.bluetooth_txpower_label, status, cloudBackup);
        setLabel(R.id.bluetooth_txpower_legend, status, cloudBackup);
        Spinner spinner = (Spinner) mView.findViewById(R.id.bluetooth_txpower_spinner);
        // A nonzero status disables the spinner and leaves its last selection in place.
        if (status == 0) {
            spinner.setEnabled(true);
            // Snaps the reported power down to the nearest level in the table, which is assumed to
            // be ascending. A reading below the first entry clamps to index 0, and one at or above
            // the last clamps to the final index. The spinner position is used as the table index,
            // so the spinner entries must follow the table's order.
            int item_size = Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES.length;
            if (txPower < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[0]) {
                spinner.setSelection(0);
            } else if (txPower >= Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[item_size - 1]) {
                spinner.setSelection(item_size - 1);
            } else {
                // For a table of -20, -10, 0, a reading of -5 matches i = 1 because -10 <= -5 < 0.
                for (int i = 0; i < (item_size - 1); i++) {
                    if ((Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[i] <= txPower) && (txPower < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[i + 1])) {
                        spinner.setSelection(i);
                        break;
                    }
                }
            }
        } else {
            spinner.setEnabled(false);
        }
    }

    /**
     * Sends the selected item's value narrowed to short, then reads the power back so
     * onWelnovanReadTxPower re-snaps the spinner to the level the device reports.
     */
    private void setTxPower() {
        try {
            Spinner spinner = (Spinner) mView.findViewById(R.id.bluetooth_txpower_spinner);
            SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
            short txPower = (short) item.getValue();
            mWelnovan.writeBluetoothTxPower(txPower);
            mWelnovan.readBluetoothTxPower();
        } catch (Exception e) {
            logger.error("writeBluetoothTxPower.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * The value is put into its box for any status; how the status affects the box is left to
     * setEditText.
     */
    public void onWelnovanReadLimitedAdvertising(int limitedAdvertising, byte status) {
        logger.info("onWelnovanReadConnectionParameterDelay: delay=" + limitedAdvertising + ", status=" + status);
        setButtonView(R.id.bluetooth_limited_advertising_help, status, true);
        setButtonView(R.id.bluetooth_limited_advertising_button, status);
        setEditText(R.id.bluetooth_limited_advertising_edit, String.format(Locale.getDefault(), "%d", limitedAdvertising), status);
    }

    /**
     * Parses the box as a decimal int; empty or non-numeric text ends in the invalid-data status
     * and nothing is written.
     */
    private void setLimitedAdvertising() {
        try {
            EditText editText = (EditText) mView.findViewById(R.id.bluetooth_limited_advertising_edit);
            if (editText != null) {
                int limitedAdvertising = Integer.valueOf(editText.getText().toString()).intValue();
                mWelnovan.writeBluetoothLimitedAdvertising(limitedAdvertising);
                mWelnovan.readBluetoothLimitedAdvertising();
            }
        } catch (Exception e) {
            logger.error("setLimitedAdvertising.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Unlike most callbacks, this one rewrites the value box only when status is 0, so a failed
     * read keeps the previous text. The counter is inserted into a formatted string resource.
     */
    public void onWelnovanReadRebootCounter(int rebootCounter, byte status) {
        logger.info("onWelnovanReadRebootCounter: count=" + rebootCounter + ", status=" + status);
        setButtonView(R.id.welnovan_reboot_counter_help, status, true);
        setButtonView(R.id.welnovan_reboot_counter_button, status);
        if (status == 0) {
            setEditText(R.id.welnovan_reboot_counter_value, mContext.getString(R.string.configure_welnovan_reboot_value, rebootCounter), status);
        }
    }

    /**
     * Needs no try block because the request carries no user input; the follow-up read shows the
     * counter as it stands after the reset.
     */
    private void setResetRebootCounter() {
        mWelnovan.writeWelnovanRebootCounterReset();
        mWelnovan.readWelnovanRebootCounter();
    }

    /**
     * The clock reading is shown as abbreviated month, day and four-digit year, then 24-hour time
     * with seconds, in the default locale. On a nonzero status the previous text stays.
     */
    public void onWelnovanReadRTC(Calendar dateTime, byte status) {
        logger.info("onWelnovanReadRTC: dateTime=" + dateTime + ", status=" + status);
        setButtonView(R.id.welnovan_rtc_sync_button, status);
        if (status == 0) {
            setEditText(R.id.welnovan_rtc_sync_value, String.format(Locale.getDefault(), "%1$tb %1$td %1$tY - %1$tH:%1$tM:%1$tS", dateTime), status);
        }
    }

    /**
     * Issues the clock sync and reads the clock back. setSmartBeaconSettings also calls it before
     * saving a day-time window.
     */
    private void setRTC() {
        mWelnovan.writeWelnovanRTCSync();
        mWelnovan.readWelnovanRTC();
    }

    /**
     * The secure-connect and secure-key buttons both follow this one status, and the checkbox is
     * enabled only when status is 0.
     */
    public void onWelnovanReadSecureConnect(boolean secureConnect, byte status, byte cloudStatus) {
        logger.info("onWelnovanReadSecureConnect: state=" + secureConnect + ", status=" + status + ", cloudStatus=" + cloudStatus);
        boolean cloudBackup = ((cloudStatus == 1) || (cloudStatus == 2));
        checkUpdatedField("secure_connect", cloudBackup);
        setButtonView(R.id.welnovan_secure_connect_button, status);
        setButtonView(R.id.welnovan_secure_key_button, status);
        setLabel(R.id.welnovan_secure_connect_label, status, cloudBackup);
        setLabel(R.id.welnovan_secure_connect_legend, status, cloudBackup);
        setCheckBox(R.id.welnovan_secure_connect_check, secureConnect, (status == 0));
    }

    /**
     * Writes the checkbox state and reads it back; there is no parsing, so there is no exception
     * handling.
     */
    private void setSecureConnect() {
        CheckBox checkBox = (CheckBox) mView.findViewById(R.id.welnovan_secure_connect_check);
        if (checkBox != null) {
            mWelnovan.writeWelnovanSecureConnect(checkBox.isChecked());
            mWelnovan.readWelnovanSecureConnect();
        }
    }

    /**
     * Sends the key text exactly as typed, with no parsing and no read-back; an empty box sends an
     * empty string.
     */
    private void setSecureKey() {
        EditText editText = (EditText) mView.findViewById(R.id.welnovan_secure_key_edit);
        if (editText != null) {
            String secureKeyStr = editText.getText().toString();
            mWelnovan.writeWelnovanSecureKey(secureKeyStr);
        }
    }

    /**
     * Locale.ROOT keeps a '.' decimal point, which Float.valueOf in setTemperature needs in order
     * to parse the box back; a default locale could produce a comma. One decimal place is kept, so
     * 21.44 shows as 21.4.
     */
    public void onWelnovanReadTemperature(float temperature, byte status) {
        logger.info("onWelnovanReadTemperature: temperature=" + temperature + ", status=" + status);
        setButtonView(R.id.welnovan_temperature_button, status);
        setButtonView(R.id.welnovan_temperature_reset_button, status);
        setEditText(R.id.welnovan_temperature_edit, String.format(Locale.ROOT, "%.1f", temperature), status);
    }

    /**
     * When reset is true the box is ignored and the sentinel is written; otherwise the parsed box
     * replaces the sentinel. If the box is absent, the sentinel is written even without reset.
     */
    private void setTemperature(boolean reset) {
        try {
            // Float.MIN_VALUE is written when the temperature is reset
            float temperature = Float.MIN_VALUE;
            if (reset == false) {
                EditText editText = (EditText) mView.findViewById(R.id.welnovan_temperature_edit);
                if (editText != null) {
                    temperature = Float.valueOf(editText.getText().toString()).floatValue();
                }
            }
            mWelnovan.writeSensorTemperature(temperature);
            mWelnovan.readSensorTemperature();
        } catch (Exception e) {
            logger.error("setTemperature.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Combines the selected LED mode with a duration from the edit box, which stays 0 when the box
     * is absent. Only the write is issued, with no read afterwards.
     */
    private void setLED() {
        try {
            int mode;
            int time = 0;
            Spinner spinner = (Spinner) mView.findViewById(R.id.welnovan_led_spinner);
            SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
            mode = item.getValue();
            EditText editText = (EditText) mView.findViewById(R.id.welnovan_led_edit);
            if (editText != null) {
                time = Integer.valueOf(editText.getText().toString()).intValue();
            }
            mWelnovan.writeWelnovanLEDMode(mode, time);
        } catch (Exception e) {
            logger.error("setLED.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * After the reset request, the floating button is hidden, buttons are reset through the
     * inherited helper and isFirstConnect is raised. setReboot follows the same sequence.
     */
    private void setFactoryReset() {
        mWelnovan.writeWelnovanFactoryReset();
        MainReceiver.setStatus(R.string.configure_factory_reset);

        mFloatingActionButton.hide();
        resetButtons();
        isFirstConnect = true;
    }

    /**
     * Differs from setFactoryReset only in the request sent and the status message shown.
     */
    private void setReboot() {
        mWelnovan.writeWelnovanReboot();
        MainReceiver.setStatus(R.string.configure_reboot);

        mFloatingActionButton.hide();
        resetButtons();
        isFirstConnect = true;
    }

    /**
     * The outcome arrives later through onWelnovanNotifyInitiatePairing.
     */
    private void setInitiatePairing() {
        mWelnovan.writeWelnovanInitiatePairing();
    }

    /**
     * The status message depends only on isPairing; status is logged but does not change which
     * message is shown.
     */
    public void onWelnovanNotifyInitiatePairing(boolean isPairing, byte status) {
        logger.info("onWelnovanNotifyInitiatePairing: success=" + isPairing + ", status=" + status);
        MainReceiver.setStatus(isPairing ? R.string.configure_pairing_success : R.string.configure_pairing_failed);
        updateSmartKeyAuthenticationButtons();
    }

    /**
     * Splits one beacon-settings reply across the frame checkboxes, the advertising-type spinner
     * and four day-time boxes, all judged by the same status and cloud flag. Each time part is
     * zero-padded to two digits, so 7 shows as 07, and Integer.valueOf reads it back as 7 on save.
     */
    public void onSmartBeaconReadBeaconSettings(int frames, int selectedType, int dayTimeStartHour, int dayTimeStartMinute, int dayTimeStopHour, int dayTimeStopMinute, byte status, byte cloudStatus) {
        logger.info("onSmartBeaconReadBeaconSettings: status=" + status + ", cloudStatus=" + cloudStatus);
        boolean cloudBackup = ((cloudStatus == 1) || (cloudStatus == 2));
        checkUpdatedField("beacon_settings", cloudBackup);
        setLabel(R.id.beacon_settings_head, status, cloudBackup);
        onSmartBeaconReadBeaconSettingsFrames(frames, status, cloudBackup);
        onSmartBeaconReadBeaconSettingsAdvertisingType(selectedType, status, cloudBackup);
        setEditText(R.id.beacon_settings_daytime_start_hour_edit, String.format(Locale.getDefault(), "%02d", dayTimeStartHour), status);
        setEditText(R.id.beacon_settings_daytime_start_minute_edit, String.format(Locale.getDefault(), "%02d", dayTimeStartMinute), status);
        setEditText(R.id.beacon_settings_daytime_stop_hour_edit, String.format(Locale.getDefault(), "%02d", dayTimeStopHour), status);
        setEditText(R.id.beacon_settings_daytime_stop_minute_edit, String.format(Locale.getDefault(), "%02d", dayTimeStopMinute), status);

        setButtonView(R.id.beacon_settings_button, status);
        setButtonView(R.id.beacon_settings_frames_help, status, true);
        setButtonView(R.id.beacon_settings_selected_type_help, status, true);
        setButtonView(R.id.beacon_settings_daytime_help, status, true);
    }

    /**
     * Frame bits are 0x10 for iBeacon and 0x01, 0x02 and 0x04 for frames 1 to 3. For 0x93, the
     * fixed, iBeacon, frame 1 and frame 2 boxes are checked and frame 3 is not. The four non-fixed
     * boxes are disabled, while the fixed box stays editable if status is 0.
     */
    public void onSmartBeaconReadBeaconSettingsFrames(int value, byte status, boolean cloudBackup) {
        setLabel(R.id.beacon_settings_frames_label, status, cloudBackup);
        setLabel(R.id.beacon_settings_frames_legend, status, cloudBackup);
        // bit 0x80 marks a fixed iBeacon; then the single frame boxes are locked
        boolean fixedIBeacon = ((value & 0x80) != 0x00);
        setCheckBox(R.id.beacon_settings_frames_check_ibeacon, (value & 0x10) != 0, ((status == 0) && (fixedIBeacon == false)));
        setCheckBox(R.id.beacon_settings_frames_check_frame1, (value & 1) != 0, ((status == 0) && (fixedIBeacon == false)));
        setCheckBox(R.id.beacon_settings_frames_check_frame2, (value & 2) != 0, ((status == 0) && (fixedIBeacon == false)));
        setCheckBox(R.id.beacon_settings_frames_check_frame3, (value & 4) != 0, ((status == 0) && (fixedIBeacon == false)));
        setCheckBox(R.id.beacon_settings_frames_check_fixed_ibeacon, fixedIBeacon, (status == 0));
    }

    /**
     * Translates device type codes to spinner positions: 0 to 0, 2 to 1 and 3 to 2. Any other
     * code, such as 1, leaves the current selection unchanged.
     */
    public void onSmartBeaconReadBeaconSettingsAdvertisingType(int value, byte status, boolean cloudBackup) {
        setLabel(R.id.beacon_settings_selected_type_label, status, cloudBackup);
        setLabel(R.id.beacon_settings_selected_type_legend, status, cloudBackup);
        Spinner spinner = (Spinner) mView.findViewById(R.id.beacon_settings_selected_type_spinner);
        if (status != 0) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
            switch (value) {
                case 0:
                    spinner.setSelection(0);
                    break;
                case 2:
                    spinner.setSelection(1);
                    break;
                case 3:
                    spinner.setSelection(2);
                    break;
            }
        }
    }

    /**
     * Rebuilds the frame mask with the same bits the read side decodes, so checking iBeacon and
     * frame 3 gives 0x14. It then takes the type from the selected spinner item and the four time
     * parts from their boxes. A missing box or unparsable text throws, and the catch reports
     * invalid data before any write.
     */
    private void setSmartBeaconSettings() {
        try {
            int frames = 0;
            if (((CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_ibeacon)).isChecked()) {
                frames |= 0x10;
            }
            if (((CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_frame1)).isChecked()) {
                frames |= 1;
            }
            if (((CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_frame2)).isChecked()) {
                frames |= 2;
            }
            if (((CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_frame3)).isChecked()) {
                frames |= 4;
            }
            if (((CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_fixed_ibeacon)).isChecked()) {
                frames |= 0x80;
            }
            Spinner spinnerAdvertisingType = (Spinner) mView.findViewById(R.id.beacon_settings_selected_type_spinner);
            SpinnerItem item = (SpinnerItem) spinnerAdvertisingType.getSelectedItem();
            int selectedType = item.getValue();
            int dayTimeStartHour;
            int dayTimeStartMinute;
            int dayTimeStopHour;
            int dayTimeStopMinute;
            EditText dayTimeStartHourEdit = (EditText) mView.findViewById(R.id.beacon_settings_daytime_start_hour_edit);
            if (dayTimeStartHourEdit != null) {
                dayTimeStartHour = Integer.valueOf(dayTimeStartHourEdit.getText().toString()).intValue();
            } else {
                throw new Exception("invalid dayTimeStartHour value");
            }
            EditText dayTimeStartMinuteEdit = (EditText) mView.findViewById(R.id.beacon_settings_daytime_start_minute_edit);
            if (dayTimeStartMinuteEdit != null) {
                dayTimeStartMinute = Integer.valueOf(dayTimeStartMinuteEdit.getText().toString()).intValue();
            } else {
                throw new Exception("invalid dayTimeStartHour value");
            }
            EditText dayTimeStopHourEdit = (EditText) mView.findViewById(R.id.beacon_settings_daytime_stop_hour_edit);
            if (dayTimeStopHourEdit != null) {
                dayTimeStopHour = Integer.valueOf(dayTimeStopHourEdit.getText().toString()).intValue();
            } else {
                throw new Exception("invalid dayTimeStartHour value");
            }
            EditText dayTimeStopMinuteEdit = (EditText) mView.findViewById(R.id.beacon_settings_daytime_stop_minute_edit);
            if (dayTimeStopMinuteEdit != null) {
                dayTimeStopMinute = Integer.valueOf(dayTimeStopMinuteEdit.getText().toString()).intValue();
            } else {
                throw new Exception("invalid dayTimeStartHour value");
            }
            // The clock is synced first only when settingsCommands allows it and at least one time
            // part is nonzero, so all-zero times skip the sync. setRTC also issues its own clock
            // read.
            if ((settingsCommands.welnovanRtc == true) && ((dayTimeStartHour != 0) || (dayTimeStartMinute != 0) || (dayTimeStopHour != 0) || (dayTimeStopMinute != 0))) {
                setRTC();
            }
            ((SmartBeacon) mWelnovan).writeSmartBeaconSettings(frames, selectedType, dayTimeStartHour, dayTimeStartMinute, dayTimeStopHour, dayTimeStopMinute);
            ((SmartBeacon) mWelnovan).readSmartBeaconSettings();
        } catch (Exception e) {
            logger.error("writeSmartBeaconSettings.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * A null UUID returns once the label and button are updated, so the UUID, major, minor and
     * power boxes keep their earlier text.
     */
    public void onSmartBeaconReadIBeaconAdvertisement(UUID uuid, int major, int minor, short measuredPower, byte status, byte cloudStatus) {
        logger.info("onSmartBeaconReadIBeaconUuid: uuid=" + uuid + ", major=" + major + ", minor=" + minor + ", measuredPower=" + measuredPower + ", status=" + status + ", cloudStatus=" + cloudStatus);
        boolean cloudBackup = ((cloudStatus == 1) || (cloudStatus == 2));
        checkUpdatedField("ibeacon", cloudBackup);
        setLabel(R.id.beacon_ibeacon_head, status, cloudBackup);
        setButtonView(R.id.beacon_ibeacon_button, status);
        if (uuid == null) {
            return;
        }
        // UUID.toString always yields five hyphen-separated hex groups of 8, 4, 4, 4 and 12
        // digits, so indexes 0 to 4 are always present.
        String[] uuidStr = uuid.toString().split("-");
        setEditText(R.id.beacon_ibeacon_uuid_edit1, uuidStr[0], status);
        setEditText(R.id.beacon_ibeacon_uuid_edit2, uuidStr[1], status);
        setEditText(R.id.beacon_ibeacon_uuid_edit3, uuidStr[2], status);
        setEditText(R.id.beacon_ibeacon_uuid_edit4, uuidStr[3], status);
        setEditText(R.id.beacon_ibeacon_uuid_edit5, uuidStr[4], status);
        setEditText(R.id.beacon_ibeacon_major_edit, String.format(Locale.getDefault(), "%d", major), status);
        setEditText(R.id.beacon_ibeacon_minor_edit, String.format(Locale.getDefault(), "%d", minor), status);
        setEditText(R.id.beacon_ibeacon_measured_power_edit, String.format(Locale.getDefault(), "%d", measuredPower), status);
    }

    /**
     * Joins the five boxes with hyphens and parses the result with UUID.fromString, which throws
     * on malformed text. Major and minor are then parsed as ints and measured power as a short, so
     * text outside -32768 to 32767 throws. The catch below reports any of these failures as
     * invalid data.
     */
    private void setIBeaconAdvertisement() {
        try {
            String uuidStr = "";
            EditText uuidEdit1 = (EditText) mView.findViewById(R.id.beacon_ibeacon_uuid_edit1);
            if (uuidEdit1 != null) {
                uuidStr += uuidEdit1.getText();
            }
            EditText uuidEdit2 = (EditText) mView.findViewById(R.id.beacon_ibeacon_uuid_edit2);
            if (uuidEdit2 != null) {
                uuidStr += "-" + uuidEdit2.getText();
            }
            EditText uuidEdit3 = (EditText) mView.findViewById(R.id.beacon_ibeacon_uuid_edit3);
            if (uuidEdit3 != null) {
                uuidStr += "-" + uuidEdit3.getText();
            }
            EditText uuidEdit4 = (EditText) mView.findViewById(R.id.beacon_ibeacon_uuid_edit4);
            if (uuidEdit4 != null) {
                uuidStr += "-" + uuidEdit4.getText();
            }
            EditText uuidEdit5 = (EditText) mView.findViewById(R.id.beacon_ibeacon_uuid_edit5);
            if (uuidEdit5 != null) {
                uuidStr += "-" + uuidEdit5.getText();
            }
            UUID uuid = UUID.fromString(uuidStr);
            int major;
            int minor;
            short measuredPower;
            EditText majorEdit = (EditText) mView.findViewById(R.id.beacon_ibeacon_major_edit);
            if (majorEdit != null) {
                major = Integer.valueOf(majorEdit.getText().toString()).intValue();
            } else {
                throw new Exception("invalid major value");
            }
            EditText minorEdit = (EditText) mView.findViewById(R.id.beacon_ibeacon_minor_edit);
            if (minorEdit != null) {
                minor = Integer.valueOf(minorEdit.getText().toString()).intValue();
            } else {
                throw new Exception("invalid minor value");
            }
            EditText measuredPowerEdit = (EditText) mView.findViewById(R.id.beacon_ibeacon_measured_power_edit);
            if (measuredPowerEdit != null) {
                measuredPower = Short.valueOf(measuredPowerEdit.getText().toString()).shortValue();
            } else {
                throw new Exception("invalid measuredPower value");
            }
            ((SmartBeacon) mWelnovan).writeIBeaconAdvertisement(uuid, major, minor, measuredPower);
            ((SmartBeacon) mWelnovan).readIBeaconAdvertisement();
        } catch (Exception e) {
            logger.error("writeIBeaconAdvertisement.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

}
