package com.welnovan.configurator.general.radar;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnovan.configurator.R;
import com.welnovan.configurator.util.HexUtil;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.config.WelnovanAction;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataItem;
import com.welnovan.sdk.config.DisconnectReason;
import com.welnovan.sdk.config.ResponseStatus;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.datatype.EnergySaveSettings;
import com.welnovan.sdk.config.datatype.SmartBeaconSecureMode;
import com.welnovan.sdk.config.datatype.SmartBeaconSettings;
import com.welnovan.sdk.logging.BlkiLog;
import java.util.Locale;

public class ConfigureItemFragment extends WelnovanConnectorFragment {

    private View mView;

    private WelnovanData mWelnovanData;
    /**
     * Set from isSecureBeaconModified after a successful secure mode write.
     */
    private boolean isDisconnectedSecureBeaconModified = false;
    private boolean isSecureConnect = false;
    private boolean isSecureBeacon = false;
    private boolean isSensorValid = false;
    /**
     * Thrown from a response callback to abort the remaining handling of that response.
     */
    private class CancelResponseException extends Exception {
    }

    /**
     * When the device supports both ReadSecureConnect and SmartBeaconReadFrames, the flag comes
     * from the checkbox. Otherwise it is on when either spinner selects 0x100. If a needed view is
     * missing, nothing is written.
     */
    private void setSecureConnect() {
        BlkiLog.verbose("setSecureConnect");
        if (mWelnovan.check(WelnovanAction.ReadSecureConnect) && mWelnovan.check(WelnovanAction.SmartBeaconReadFrames)) {
            CheckBox checkBox = mView.findViewById(R.id.smartbeacon_secure_connect);
            if (checkBox == null) {
                return;
            }
            boolean enabled = checkBox.isChecked();
            BlkiLog.debug("setSecureConnect: set enabled: %b", enabled);
            mWelnovan.writeSecureConnect(enabled, mResponseListener);
        } else {
            Spinner primarySpinner = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
            Spinner eventSpinner = mView.findViewById(R.id.eventbeacon_selected_type_spinner);
            if (primarySpinner != null && eventSpinner != null) {
                boolean enabled = false;
                // spinner value 0x100 stands for the secure connect advertising type
                SpinnerItem primaryItem = (SpinnerItem) primarySpinner.getSelectedItem();
                if (primaryItem != null && primaryItem.getValue() == 0x100) {
                    BlkiLog.debug("setSecureConnect: primary secure connect is enabled");
                    enabled = true;
                }
                SpinnerItem eventItem = (SpinnerItem) eventSpinner.getSelectedItem();
                if (eventItem != null && eventItem.getValue() == 0x100) {
                    BlkiLog.debug("setSecureConnect: event secure connect is enabled");
                    enabled = true;
                }
                BlkiLog.debug("setSecureConnect: set enabled: " + enabled);
                mWelnovan.writeSecureConnect(enabled, mResponseListener);
            }
        }
    }

    /**
     * Only fills the field. The key reaches the device when setSecureKey runs.
     */
    private void generateSecureKey() {
        ((EditText) mView.findViewById(R.id.actions_secure_key_edit)).setText(HexUtil.getRandomString(16));
    }

    private void setSecureKey() {
        EditText editText = mView.findViewById(R.id.actions_secure_key_edit);
        if (editText != null) {
            mWelnovan.writeSecureKey(editText.getText().toString(), mResponseListener);
        }
    }

    /**
     * Only a successful write triggers saving the config data, with the sync flag set and this
     * welnovan's id.
     */
    public void onWelnovanWriteSecureKey(boolean success, WelnovanDataItem<?> dataItem) {
        BlkiLog.debug("onWelnovanWriteSecureKey: success=%b", success);
        if(success) {
            Bundle data = new Bundle();
            data.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC", true);
            data.putString("com.welnovan.configurator.release.EXTRA_WELNOVAN_ID", mWelnovanData.getId());
            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SAVE_CONFIGDATA", data);
        }
    }

    /**
     * toString gives the text the spinner shows. getValue is what is written to the device.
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


    public void onWelnovanReadBatteryType(boolean success, WelnovanDataItem<Integer> dataItem) {
        BlkiLog.debug("onWelnovanReadBatteryType: success=%b", success);
        setButtonView(R.id.actions_battery_type_button, success);
        Spinner spinner = mView.findViewById(R.id.actions_battery_type_spinner);
        if(!success) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
            // The battery type value is used directly as the spinner position, so the spinner
            // entries must be ordered by value. A null item selects position 0.
            spinner.setSelection(dataItem == null ? 0 : getDataItemValue(dataItem));
        }
    }

    private void setBatteryType() {
        try {
            Spinner spinner = mView.findViewById(R.id.actions_battery_type_spinner);
            SpinnerItem item = (SpinnerItem)spinner.getSelectedItem();
            // A missing spinner or no selection throws here and is reported as a request error.
            mWelnovan.writeBatteryType(item.getValue(), mResponseListener);
        } catch (Exception e) {
            BlkiLog.error("setBatteryType.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    public void onWelnovanReadEnergySave(boolean success, WelnovanDataItem<EnergySaveSettings> dataItem) {
        BlkiLog.debug("onWelnovanReadEnergySave: success=%b", success);
        // A null item leaves the energy-save fields untouched, whatever success says.
        if(dataItem==null) {
            BlkiLog.error("onWelnovanReadEnergySave: dataItem=null");
            return;
        }
        EnergySaveSettings settings = getDataItemValue(dataItem);
        BlkiLog.debug("onWelnovanReadEnergySave: state=%b, buttonSwitch=%b, interval=%d, duration=%d",
                settings.isState(),
                settings.isButtonSwitch(),
                settings.getInterval(),
                settings.getDuration());
        setCheckBox(R.id.energysave_switch_check, settings.isButtonSwitch(), true);
        setEditText(R.id.energysave_interval_edit, "" + settings.getInterval(), true);
        setEditText(R.id.energysave_duration_edit, "" + settings.getDuration(), true);
        // The state comes from the device value, while the other three fields come from
        // getDataItemValue.
        setCheckBox(R.id.energysave_state_check, dataItem.getDeviceValue().isState(), true);
    }

    private void setEnergySaveSettings() {
        try {
            BlkiLog.debug("setEnergySave");
            EditText editText;
            editText = mView.findViewById(R.id.energysave_interval_edit);
            if (editText == null) {
                throw new Exception("invalid interval value");
            }
            // Empty or non-numeric text makes parseInt throw. The catch below reports it as
            // InvalidDataFormatOrRange and nothing is written.
            int interval = Integer.parseInt(editText.getText().toString());
            editText = mView.findViewById(R.id.energysave_duration_edit);
            if (editText == null) {
                throw new Exception("invalid duration value");
            }
            int duration = Integer.parseInt(editText.getText().toString());
            EnergySaveSettings settings = new EnergySaveSettings();
            settings.setState(isCheckBoxChecked(R.id.energysave_state_check));
            settings.setButtonSwitch(isCheckBoxChecked(R.id.energysave_switch_check));
            settings.setInterval(interval);
            settings.setDuration(duration);
            mWelnovan.writeEnergySaveSettings(settings, mResponseListener);
        } catch (Exception e) {
            BlkiLog.error("setEnergySave.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    public void onWelnovanReadBatteryLevel(boolean success, WelnovanDataItem<Integer> dataItem) {
        BlkiLog.debug("onWelnovanReadBatteryLevel: success=%b", success);
        // A null item shows "0 %". Locale.ROOT keeps the digits ASCII, so 87 gives "87 %".
        int level = dataItem == null ? 0 : getDataItemValue(dataItem);
        setEditText(R.id.device_battery_value, String.format(Locale.ROOT, "%d %%", level), success);
    }

    public void onWelnovanReadTemperature(boolean success, WelnovanDataItem<Float> dataItem) {
        BlkiLog.info("onWelnovanReadTemperature: success=%b", success);
        float temperature = 0;
        if(dataItem != null) {
            temperature = getDataItemValue(dataItem);
            // Float.MIN_VALUE marks "no reading" and is shown as 0.0. The first real reading sets
            // isSensorValid and calls initCalibrationActions(false) once.
            if(temperature != Float.MIN_VALUE) {
                if(!isSensorValid) {
                    isSensorValid = true;
                    initCalibrationActions(false);
                }
            } else {
                temperature = 0;
            }
        }
        setButtonView(R.id.calibration_temperature_button, success);
        setButtonView(R.id.calibration_temperature_reset_button, success);
        // Locale.ROOT forces a dot separator, so 21.46 gives "21.5".
        setEditText(R.id.calibration_temperature_edit, String.format(Locale.ROOT, "%.1f", temperature), success);
    }

    private void setTemperature(boolean reset) {
        try {
            // A reset writes the Float.MIN_VALUE marker instead of a user value, then reads the
            // temperature back to refresh the field. A missing edit field also sends the marker.
            float temperature = Float.MIN_VALUE;
            if(!reset) {
                EditText editText = mView.findViewById(R.id.calibration_temperature_edit);
                if(editText != null) {
                    temperature = Float.valueOf(editText.getText().toString());
                }
            }
            mWelnovan.writeTemperature(temperature, mResponseListener);
            if(reset) {
                mWelnovan.readTemperature(mResponseListener);
            }
        } catch (Exception e) {
            BlkiLog.error("setTemperature.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }
    /**
     * Each reset mode is written, and then the fragment treats the connection as ended with the
     * matching DisconnectReason without waiting for the device.
     */
    private void makeFlashReset() {
        BlkiLog.info("makeFlashReset");
        mWelnovan.writeSystemReset(0xee, mResponseListener);
        onWelnovanDisconnected(DisconnectReason.FactoryFlashReset, false);
        switchUpdateData(false, true);
    }

    private void makeFirmwareImageReset() {
        BlkiLog.info("makeFirmwareImageReset");
        mWelnovan.writeSystemReset(3, mResponseListener);
        onWelnovanDisconnected(DisconnectReason.FactoryImageReset, false);
        switchUpdateData(false, true);
    }

    private void makeFactoryReset() {
        BlkiLog.info("makeFactoryReset");
        mWelnovan.writeSystemReset(0, mResponseListener);
        onWelnovanDisconnected(DisconnectReason.FactoryDataReset, false);
        switchUpdateData(false, true);
    }

    /**
     * This mode is the only one here that does not treat the connection as ended.
     */
    private void makeFactoryDataUpdate() {
        BlkiLog.info("makeFactoryDataUpdate");
        mWelnovan.writeSystemReset(4, mResponseListener);
    }

    /**
     * A reboot disconnects but does not call switchUpdateData, unlike the reset modes.
     */
    private void makeReboot() {
        BlkiLog.info("makeReboot");
        mWelnovan.writeSystemReset(1, mResponseListener);
        onWelnovanDisconnected(DisconnectReason.Reboot, false);
    }

    /**
     * A failed reset rereads all values so the UI shows the device state again.
     */
    private void onWelnovanMakeReset(boolean success, WelnovanDataItem<Integer> dataItem) {
        BlkiLog.debug("onWelnovanMakeReset: success=%b, mode=%d", success, dataItem.getDeviceValue());
        if(!success) {
            readAllValues(true);
        }
    }

    public void onSmartBeaconReadBeaconSettings(boolean success, WelnovanDataItem<SmartBeaconSettings> dataItem) {
        BlkiLog.debug("onSmartBeaconReadBeaconSettings: success=%b", success);
        // A null item passes 0 frames, type 0 and null settings, so each view is still updated
        // with the success flag.
        SmartBeaconSettings settings = dataItem == null ? null : getDataItemValue(dataItem);
        onSmartBeaconReadBeaconSettingsFrames(settings == null ? 0 : settings.getSelectedFrames(), success);
        onSmartBeaconReadBeaconSettingsAdvertisingType(settings == null ? 0 : settings.getSelectedAdvertisingType(), success);
        onSmartBeaconReadBeaconSettingsDaytime(dataItem == null ? null : dataItem.getDeviceValue(), success);
    }

    public void onSmartBeaconReadBeaconFrames(boolean success, WelnovanDataItem<Integer> dataItem) {
        BlkiLog.debug("onSmartBeaconReadBeaconFrames: success=%b", success);
        onSmartBeaconReadBeaconSettingsFrames(dataItem == null ? 0 : getDataItemValue(dataItem), success);
    }

    public void onSmartBeaconReadBeaconSettingsFrames(int frames, boolean success) {
        // Frame bits are 0x10 for iBeacon and 1, 2, 4 for frames 1 to 3. For example, 0x13 checks
        // iBeacon, frame 1 and frame 2.
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_ibeacon, (frames & 0x10) != 0, success);
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_frame1, (frames & 1) != 0, success);
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_frame2, (frames & 2) != 0, success);
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_frame3, (frames & 4) != 0, success);
    }

    public void onSmartBeaconReadBeaconSettingsAdvertisingType(int type, boolean success) {
        Spinner spinner = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
        if (!success) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
            // A device that has secure connect on and reports advertising type 0 is shown as the
            // 0x100 entry, so the spinner can tell plain type 0 apart from secure connect.
            setSpinnerSelection(spinner, isSecureConnect && (type == 0) ? 0x100 : type);
        }
    }

    public void onSmartBeaconReadBeaconSettingsDaytime(SmartBeaconSettings settings, boolean success) {
        int dayTimeStartHour = 0, dayTimeStartMinute = 0, dayTimeStopHour = 0, dayTimeStopMinute = 0;
        try {
            // These fields are read by name through reflection, so renaming them in
            // SmartBeaconSettings breaks this without a compile error. Any failure leaves the
            // value at 0.
            dayTimeStartHour = (Integer) Util.getField(settings, "dayTimeStartHour");
            dayTimeStartMinute = (Integer) Util.getField(settings, "dayTimeStartMinute");
            dayTimeStopHour = (Integer) Util.getField(settings, "dayTimeStopHour");
            dayTimeStopMinute = (Integer) Util.getField(settings, "dayTimeStopMinute");
        } catch (Exception e) {
            BlkiLog.error("onSmartBeaconReadBeaconSettingsDaytime.dayTime.error", e);
        }
        // A null settings object always shows "00", whatever the reflection produced. A value of 7
        // gives "07".
        setEditText(R.id.smartbeacon_beacon_settings_daytime_start_hour_edit, String.format(Locale.getDefault(), "%02d", settings == null ? 0 : dayTimeStartHour), success);
        setEditText(R.id.smartbeacon_beacon_settings_daytime_start_minute_edit, String.format(Locale.getDefault(), "%02d", settings == null ? 0 : dayTimeStartMinute), success);
        setEditText(R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit, String.format(Locale.getDefault(), "%02d", settings == null ? 0 : dayTimeStopHour), success);
        setEditText(R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit, String.format(Locale.getDefault(), "%02d", settings == null ? 0 : dayTimeStopMinute), success);
    }

    private void setSmartBeaconSettings() {
        try {
            SmartBeaconSettings settings = new SmartBeaconSettings();
            // Packs the checkboxes with the same bits that onSmartBeaconReadBeaconSettingsFrames
            // unpacks. iBeacon plus frame 3 gives 0x14.
            int frames = 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_ibeacon)).isChecked() ? 0x10 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame1)).isChecked() ? 1 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame2)).isChecked() ? 2 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame3)).isChecked() ? 4 : 0;
            settings.setSelectedFrames(frames);
            Spinner spinner = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
            SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
            int advertisingType = item.getValue();
            // The 0x100 entry exists only in the spinner and is written to the device as type 0.
            // Keep this in step with the mapping in
            // onSmartBeaconReadBeaconSettingsAdvertisingType.
            settings.setSelectedAdvertisingType(advertisingType == 0x100 ? 0 : advertisingType);
            EditText editText;
            editText = mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_hour_edit);
            if (editText == null) {
                throw new Exception("invalid dayTimeStartHour value");
            }
            // Each field is set through reflection by name. Empty or non-numeric text throws and
            // is reported as InvalidDataFormatOrRange.
            Util.setField(settings, "dayTimeStartHour", Integer.valueOf(editText.getText().toString()));
            editText = mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_minute_edit);
            if (editText == null) {
                throw new Exception("invalid dayTimeStartHour value");
            }
            Util.setField(settings, "dayTimeStartMinute", Integer.valueOf(editText.getText().toString()));
            editText = mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit);
            if (editText == null) {
                throw new Exception("invalid dayTimeStartHour value");
            }
            Util.setField(settings, "dayTimeStopHour", Integer.valueOf(editText.getText().toString()));
            editText = mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit);
            if (editText == null) {
                throw new Exception("invalid dayTimeStartHour value");
            }
            Util.setField(settings, "dayTimeStopMinute", Integer.valueOf(editText.getText().toString()));
            // The RTC is synced only when the device supports it and the day-time window is not
            // all zeros. The sync is requested before the settings write.
            if (mWelnovan.check(WelnovanAction.SyncRTC)) {
                if (!((int) Util.getField(settings, "dayTimeStartHour") == 0 &&
                        (int) Util.getField(settings, "dayTimeStartMinute") == 0 &&
                        (int) Util.getField(settings, "dayTimeStopHour") == 0 &&
                        (int) Util.getField(settings, "dayTimeStopMinute") == 0)) {
                    mWelnovan.syncRTC(mResponseListener);
                }
            }
            ((SmartBeacon) mWelnovan).writeSettings(settings, mResponseListener);
        } catch (Exception e) {
            BlkiLog.error("writeSettings.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    private void setSmartBeaconFrames() {
        try {
            int frames = 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_ibeacon)).isChecked() ? 0x10 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame1)).isChecked() ? 1 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame2)).isChecked() ? 2 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame3)).isChecked() ? 4 : 0;
            ((SmartBeacon) mWelnovan).writeFrames(frames, mResponseListener);
        } catch (Exception e) {
            BlkiLog.error("writeFrames.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    public void onSmartBeaconReadSecureMode(boolean success, WelnovanDataItem<SmartBeaconSecureMode> dataItem) {
        BlkiLog.debug("onSmartBeaconReadSecureMode: success=%b", success);
        SmartBeaconSecureMode settings = dataItem == null ? null : getDataItemValue(dataItem);
        boolean enabled = settings != null && settings.isEnabled();
        // The checkbox uses getDataItemValue, while isSecureBeacon and synced come from
        // getDeviceValue. A null dataItem makes all three false.
        boolean synced = dataItem != null && dataItem.getDeviceValue().isSynced();
        isSecureBeacon = dataItem != null && dataItem.getDeviceValue().isEnabled();
        setCheckBox(R.id.general_securebeacon_mode_check, enabled, success);

        if (success) {
            initSecureBeaconActions(isSecureBeacon, synced);
        }
    }

    /**
     * Writes the checkbox state as-is. The result arrives in onSmartBeaconWriteSecureMode.
     */
    private void setSmartBeaconSecureMode() {
        BlkiLog.info("setSmartBeaconSecureMode");
        CheckBox checkBox = mView.findViewById(R.id.general_securebeacon_mode_check);
        ((SmartBeacon) mWelnovan).writeSecureMode(checkBox.isChecked(), mResponseListener);
    }

    /**
     * On a successful write that modifies the secure beacon, this is handled as a reboot
     * disconnect. The throw then stops the rest of the response handling, so
     * onSmartBeaconReadSecureMode is not run on a dropped connection.
     */
    public void onSmartBeaconWriteSecureMode(boolean success, WelnovanDataItem<SmartBeaconSecureMode> dataItem) throws CancelResponseException {
        BlkiLog.debug("onSmartBeaconWriteSecureMode: success=%b", success);
        if (success) {
            isDisconnectedSecureBeaconModified = isSecureBeaconModified();
            BlkiLog.debug("onSmartBeaconWriteSecureMode: isDisconnectedSecureBeaconModified=%b", isDisconnectedSecureBeaconModified);
            if(isDisconnectedSecureBeaconModified) {
                onWelnovanDisconnected(DisconnectReason.Reboot, false);
                throw new CancelResponseException();
            }
        }
        onSmartBeaconReadSecureMode(success, dataItem);
    }

    private void setSmartBeaconSecureSync() {
        BlkiLog.info("setSmartBeaconSecureSync");
        ((SmartBeacon)mWelnovan).syncSecureMode(mResponseListener);
    }

}
