/*
 * Moves beacon configuration between the form widgets under mView and a connected Welnovan device.
 * Each setter reads checkboxes, spinners and text fields, packs them into frame bitmasks, type
 * codes, time values or an iBeacon UUID, and writes them through mWelnovan cast to SmartBeacon.
 * Every setter except the secure-sync one then asks the device to read the same values back. The
 * onSmartBeacon callbacks take device values with a status byte, fill the widgets, disable
 * spinners when status is nonzero, and report success and cloud-sync need per settings group
 * through updateGroupAction. The flag fields carry state between callbacks and setters, so the
 * secure-mode read changes how event-beacon frames are shown and written.
 */
package com.welnovan.configurator.general;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.EventBeaconSettings;
import com.welnovan.sdk.config.SmartBeacon;
import java.util.Locale;
import java.util.UUID;

public class ConfigureItemFragment extends FragmentWrapper {

    private static final Logger logger = new Logger(ConfigureItemFragment.class);

    /**
     * Root view searched by every findViewById here; none of the methods check it for null, so it
     * must be set before any setter or callback runs.
     */
    private View mView;
    /**
     * The setters cast this to SmartBeacon. In the three setters with a try block a failed cast is
     * caught and reported as invalid data; setSmartBeaconSecureMode and setSmartBeaconSecureSync
     * have no catch.
     */
    private Welnovan mWelnovan;
    private Context mContext;
    /**
     * Hidden when the secure-mode read shows the reboot prompt.
     */
    private FloatingActionButton mFloatingActionButton;

    /**
     * Only its welnovanRtc flag is read here; it decides whether setSmartBeaconSettings calls
     * setRTC before writing.
     */
    private ConfigureItemFragment.SettingsCommands settingsCommands = new ConfigureItemFragment.SettingsCommands();

    /**
     * Set from isSecureBeaconModified() after a successful secure-mode write. While true, the
     * secure-mode read counts as failed and shows the reboot panel instead of the secure-beacon
     * actions.
     */
    boolean isDisconnectedSecureBeaconModified = false;
    /**
     * When true, a device advertising type of 0 is shown in the event type spinner as item value
     * 256, which the setters turn back into 0.
     */
    boolean isSecureConnect = false;
    /**
     * Secure mode as last read, inverted when cloud values are preferred and cloudStatus is 1.
     * Together with the general checkbox it controls whether the secure iBeacon frame (0x20) can
     * be shown or written.
     */
    boolean isSecureBeacon = false;
    /**
     * True only after a successful event read whose trigger is nonzero; any failed trigger read
     * clears it.
     */
    boolean isEventBeacon = false;

    /**
     * Spinner entry whose toString gives the shown label and whose getValue gives the integer code
     * that the setters send to the device.
     */
    private class SpinnerItem {
        private String mText;
        private int mValue;
        public SpinnerItem(String name, int value) {
            mText = name;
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
     * Reads the smart-beacon form, writes it, and requests a read-back. Any exception from a
     * missing view, a bad cast or number parsing stops the method before the write and ends in the
     * catch below.
     */
    private void setSmartBeaconSettings() {
        try {
            // Frame bits are iBeacon 16 and frames 1, 2 and 4. For example, iBeacon plus frame 2
            // gives 16 | 2 = 18.
            int selectedFrames = 0;
            if (((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_ibeacon)).isChecked()) {
                selectedFrames |= 16;
            }
            if (((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame1)).isChecked()) {
                selectedFrames |= 1;
            }
            if (((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame2)).isChecked()) {
                selectedFrames |= 2;
            }
            if (((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame3)).isChecked()) {
                selectedFrames |= 4;
            }

            // the spinner value 256 is written to the device as type 0
            int advertisingType = ((SpinnerItem) ((Spinner) mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner)).getSelectedItem()).getValue();
            if (advertisingType == 256) {
                advertisingType = 0;
            }

            // The null checks only cover a view that cannot be found. Empty or non-numeric text
            // makes Integer.valueOf throw NumberFormatException, which the catch also handles.
            int dayTimeStartHour, dayTimeStartMinute, dayTimeStopHour, dayTimeStopMinute;
            EditText editText;
            if ((editText = (EditText) mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_hour_edit)) != null) {
                dayTimeStartHour = Integer.valueOf(editText.getText().toString());
            } else {
                throw new Exception("invalid dayTimeStartHour value");
            }
            if ((editText = (EditText) mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_minute_edit)) != null) {
                dayTimeStartMinute = Integer.valueOf(editText.getText().toString());
            } else {
                throw new Exception("invalid dayTimeStartHour value");
            }
            if ((editText = (EditText) mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit)) != null) {
                dayTimeStopHour = Integer.valueOf(editText.getText().toString());
            } else {
                throw new Exception("invalid dayTimeStartHour value");
            }
            if ((editText = (EditText) mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit)) != null) {
                dayTimeStopMinute = Integer.valueOf(editText.getText().toString());
            } else {
                throw new Exception("invalid dayTimeStartHour value");
            }

            // The clock is set only when the RTC flag is on and at least one of the four time
            // values is nonzero. A window of 0:00 to 0:00 skips setRTC, and 8:00 to 0:00 calls it
            // before the write.
            if (settingsCommands.welnovanRtc && (dayTimeStartHour != 0 || dayTimeStartMinute != 0 || dayTimeStopHour != 0 || dayTimeStopMinute != 0)) {
                setRTC();
            }

            ((SmartBeacon) mWelnovan).writeSmartBeaconSettings(selectedFrames, advertisingType, dayTimeStartHour, dayTimeStartMinute, dayTimeStopHour, dayTimeStopMinute);
            ((SmartBeacon) mWelnovan).readSmartBeaconSettings();

        } catch (Exception e) {
            // Every failure, whatever its cause, is reported to the user with the
            // invalid-data-format status text.
            logger.error("writeSmartBeaconSettings.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Shows the secure-mode read result. A cloudStatus of 1 or 2 marks the group as needing cloud
     * sync. The read counts as successful only if status is 0 and no secure-mode change is waiting
     * for a reboot.
     */
    public void onSmartBeaconReadSecureMode(boolean flag, boolean isSynced, byte status, byte cloudStatus) {
        logger.info("onSmartBeaconReadSecureMode: mode=" + flag + ", sync=" +  isSynced + ", status=" + status + ", cloudStatus=" + cloudStatus);

        boolean isCloudSyncRequired = (cloudStatus == 1 || cloudStatus == 2);

        boolean isSuccess = (status == 0 && !isDisconnectedSecureBeaconModified);
        updateGroupAction("general", "setSmartBeaconSecureMode", isSuccess, isCloudSyncRequired);

        // If cloud values are preferred and cloudStatus is 1, the stored mode is the opposite of
        // flag. For example, flag=true gives isSecureBeacon=false, while the checkbox below still
        // shows true.
        if (mWelnovan.isReadingCloudValuesPreferred() && cloudStatus == 1) {
            isSecureBeacon = !flag;
        } else {
            isSecureBeacon = flag;
        }
        setCheckBox(R.id.general_securebeacon_mode_check, flag, isSuccess);
        // The secure-beacon actions are rebuilt only on success, so a pending reboot leaves them
        // as they were.
        if (isSuccess) {
            initSecureBeaconActions(isSecureBeacon, isSynced);
        }
        // After a successful write that changed the mode, the connect group is shown with a reboot
        // message chosen by isSecureBeacon, the action button is hidden and the buttons are reset.
        if (isDisconnectedSecureBeaconModified) {
            mView.findViewById(R.id.group_connect).setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.connect_label)).setText(mContext.getString(isSecureBeacon ? R.string.configure_reboot_securebeacon_on : R.string.configure_reboot_securebeacon_off));
            mFloatingActionButton.hide();
            resetButtons();
        }
    }

    /**
     * Writes the checkbox state and requests a read-back at once. Results come back through
     * onSmartBeaconWriteSecureMode and onSmartBeaconReadSecureMode, which use
     * isDisconnectedSecureBeaconModified to share the outcome.
     */
    private void setSmartBeaconSecureMode() {
        logger.info("setSmartBeaconSecureMode");

        CheckBox checkBox = (CheckBox) mView.findViewById(R.id.general_securebeacon_mode_check);
        ((SmartBeacon) mWelnovan).writeSmartBeaconSecureMode(checkBox.isChecked());
        ((SmartBeacon) mWelnovan).readSmartBeaconSecureMode();
    }

    public void onSmartBeaconWriteSecureMode(byte status) {
        logger.info("onSmartBeaconWriteSecureMode: status=" +  status);

        // On a failed write the earlier value of isDisconnectedSecureBeaconModified is kept
        // unchanged.
        if (status == 0) {
            isDisconnectedSecureBeaconModified = isSecureBeaconModified();
            logger.info("onSmartBeaconWriteSecureMode: isDisconnectedSecureBeaconModified=" +  isDisconnectedSecureBeaconModified);
        }
        onWelnovanWriteDefault(status, "general", "setSmartBeaconSecureMode");
    }

    /**
     * No read-back is requested. The write callback alone updates the actions.
     */
    private void setSmartBeaconSecureSync() {
        logger.info("setSmartBeaconSecureSync");

        ((SmartBeacon) mWelnovan).writeSmartBeaconSecureSync();
    }

    public void onSmartBeaconWriteSecureSync(byte status) {
        logger.info("onSmartBeaconWriteSecureSync: status=" +  status);

        // A successful sync rebuilds the actions as synced, keeping the current isSecureBeacon
        // value.
        if (status == 0) {
            initSecureBeaconActions(isSecureBeacon, true);
        }
        onWelnovanWriteAction(status);
    }

    /**
     * Passes one settings object and its status to six section handlers, then reports the event
     * group. For interval, frames and type a null object is replaced by 0, 0 and -1.
     */
    private void onSmartBeaconReadEventSettings(EventBeaconSettings eventBeaconSettings, byte status, byte cloudStatus) {
        logger.info("onSmartBeaconReadEventSettings: eventBeaconSettings=" + (eventBeaconSettings != null ? eventBeaconSettings.toString() : "null") + ", " +
                "status=" + status + ", cloudStatus=" + cloudStatus);

        boolean isSuccess = (status == 0);
        boolean isCloudSyncRequired = (cloudStatus == 1 || cloudStatus == 2);

        onSmartBeaconReadEventAdvertisingInterval((eventBeaconSettings == null ? 0 : eventBeaconSettings.getAdvertisingInterval()), status);
        // The frames handler reads the general secure-mode checkbox and isSecureBeacon, so its
        // visibility result depends on how secure mode was last displayed.
        onSmartBeaconReadEventFrames((eventBeaconSettings == null ? 0 : eventBeaconSettings.getSelectedFrames()), status);
        onSmartBeaconReadEventAdvertisingType((eventBeaconSettings == null ? -1 : eventBeaconSettings.getAdvertisingType()), status);
        onSmartBeaconReadEventIBeacon(eventBeaconSettings, status);
        onSmartBeaconReadEventEddystone(eventBeaconSettings, status);
        onSmartBeaconReadEventTrigger(eventBeaconSettings, status);

        // Called after every section handler has filled its widgets.
        updateGroupAction("eventbeacon", "setEventBeaconSettings", isSuccess, isCloudSyncRequired);
    }

    public void onSmartBeaconReadEventAdvertisingInterval(int advertisingInterval, byte status) {
        boolean isSuccess = (status == 0);
        Spinner spinner = (Spinner) mView.findViewById(R.id.eventbeacon_advertising_interval_spinner);
        // A failed read only disables the spinner, so the previous selection stays visible.
        if (!isSuccess) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
            setAdvertisingIntervalSpinner(spinner, advertisingInterval);
        }
    }

    /**
     * Example: selectedFrames 0x21 checks the iBeacon box, frame 1 and the secure-beacon box, and
     * leaves frames 2 and 3 unchecked.
     */
    public void onSmartBeaconReadEventFrames(int selectedFrames, byte status) {
        boolean isSuccess = (status == 0);
        // the iBeacon box covers both the plain (0x10) and the secure (0x20) iBeacon frame
        setCheckBox(R.id.eventbeacon_frames_check_ibeacon, ((selectedFrames & 0x30) != 0), isSuccess);
        setCheckBox(R.id.eventbeacon_frames_check_frame1, ((selectedFrames & 1) != 0), isSuccess);
        setCheckBox(R.id.eventbeacon_frames_check_frame2, ((selectedFrames & 2) != 0), isSuccess);
        setCheckBox(R.id.eventbeacon_frames_check_frame3, ((selectedFrames & 4) != 0), isSuccess);
        boolean isSecureBeaconAdvertising = ((selectedFrames & 0x20) != 0);
        setCheckBox(R.id.eventbeacon_securebeacon_check, isSecureBeaconAdvertising, isSuccess);

        CheckBox checkBox = (CheckBox) mView.findViewById(R.id.general_securebeacon_mode_check);
        // The secure-beacon option row appears only when the general secure checkbox is checked
        // and isSecureBeacon is true.
        int visibility = (checkBox.isChecked() && isSecureBeacon ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.eventbeacon_securebeacon).setVisibility(visibility);
        // Minor alternation is hidden while secure iBeacon advertising is active, in line with
        // setEventBeaconSettings writing 0 for it when bit 0x20 is set.
        mView.findViewById(R.id.eventbeacon_ibeacon_minor_alternation).setVisibility(isSecureBeaconAdvertising && isSecureBeacon && checkBox.isChecked() ? View.GONE : View.VISIBLE);
    }

    public void onSmartBeaconReadEventAdvertisingType(int advertisingType, byte status) {
        boolean isSuccess = (status == 0);
        Spinner spinner = (Spinner) mView.findViewById(R.id.eventbeacon_selected_type_spinner);
        if (!isSuccess) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
            // Undoes the 256-to-0 mapping of the setters when isSecureConnect is set, so a device
            // type of 0 selects the 256 entry.
            setSpinnerSelection(spinner, (isSecureConnect && (advertisingType == 0) ? 256 : advertisingType));

        }
    }

    public void onSmartBeaconReadEventIBeacon(EventBeaconSettings settings, byte status) {
        // The UUID text is uppercased and split at its four hyphens into five groups for the five
        // edit fields. A null UUID leaves those fields untouched.
        if (settings != null && settings.getiBeaconUuid() != null) {
            String uuid[] = settings.getiBeaconUuid().toString().toUpperCase().split("-");
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit1, uuid[0], status);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit2, uuid[1], status);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit3, uuid[2], status);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit4, uuid[3], status);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit5, uuid[4], status);
        }
        setEditText(R.id.eventbeacon_ibeacon_major_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getiBeaconMajor())), status);
        setEditText(R.id.eventbeacon_ibeacon_minor_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getiBeaconMinor())), status);
        setEditText(R.id.eventbeacon_ibeacon_measured_power_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getiBeaconMeasuredPower())), status);
        // The device value is shown one lower, and 0 stays 0. For example, 3 is shown as 2; the
        // setter adds the 1 back.
        int miorAlternationValue = (settings == null ? 0 : settings.getiBeaconMinorAlternation());
        if (miorAlternationValue > 0) {
            --miorAlternationValue;
        }
        setEditText(R.id.eventbeacon_ibeacon_minor_alternation_edit, String.format(Locale.getDefault(), "%d", miorAlternationValue), status);
    }

    public void onSmartBeaconReadEventEddystone(EventBeaconSettings settings, byte status) {
        // A null settings object shows empty strings.
        setEditText(R.id.eventbeacon_eddystone_values_uid_namespace_edit, (settings == null ? "" : settings.getEddystoneNamespace()), status);
        setEditText(R.id.eventbeacon_eddystone_values_uid_instance_edit, (settings == null ? "" : settings.getEddystoneInstance()), status);
        setEditText(R.id.eventbeacon_eddystone_values_url_edit, (settings == null ? "" : settings.getEddystoneUrl()), status);
    }

    public void onSmartBeaconReadEventTrigger(EventBeaconSettings settings, byte status) {
        boolean isSuccess = (status == 0);

        Spinner spinner = (Spinner) mView.findViewById(R.id.eventbeacon_trigger_spinner);
        if (!isSuccess) {
            spinner.setEnabled(false);
            // A failed read clears isEventBeacon, but the settings object is read directly on
            // success.
            isEventBeacon = false;
        } else {
            spinner.setEnabled(true);
            setSpinnerSelection(spinner, settings.getTrigger());
            isEventBeacon = (settings.getTrigger() != 0);
        }

        setEditText(R.id.eventbeacon_duration_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getEventDuration())), status);
        setEditText(R.id.eventbeacon_timer_interval_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getTimerInterval())), status);
        // The timer-interval row appears only for trigger 4.
        mView.findViewById(R.id.eventbeacon_timer_interval).setVisibility((settings != null && settings.getTrigger() == 4 ? View.VISIBLE : View.GONE));

        setCheckBox(R.id.eventbeacon_primary_advertising_off_check, (settings == null ? false : settings.isPrimaryAdvertisingDisabled()), isSuccess);
        // The primary-advertising-off row is hidden when there are no settings or the trigger is
        // 0.
        mView.findViewById(R.id.eventbeacon_primary_advertising_off).setVisibility((settings == null ? View.GONE : (settings.getTrigger() == 0 ? View.GONE : View.VISIBLE)));
    }

    /**
     * Builds one EventBeaconSettings from the whole event form. Any parse, UUID or cast failure
     * aborts the write entirely and reports invalid data.
     */
    private void setEventBeaconSettings() {
        logger.info("setEventBeaconSettings");

        try {
            EventBeaconSettings settings = new EventBeaconSettings();

            settings.setAdvertisingInterval(((SpinnerItem) ((Spinner) mView.findViewById(R.id.eventbeacon_advertising_interval_spinner)).getSelectedItem()).getValue());
            int selectedFrames = 0;
            if (((CheckBox) mView.findViewById(R.id.eventbeacon_frames_check_ibeacon)).isChecked()) {
                CheckBox checkBox = (CheckBox) mView.findViewById(R.id.general_securebeacon_mode_check);
                CheckBox checkSecureBeacon = (CheckBox) mView.findViewById(R.id.eventbeacon_securebeacon_check);
                // The iBeacon box sets the secure frame 32 instead of 16 only when general secure
                // mode is checked, isSecureBeacon is true and the secure-beacon box is checked, so
                // both bits are never set together. For example, iBeacon plus frame 1 gives 33
                // when secure and 17 otherwise.
                if (checkBox.isChecked() && isSecureBeacon && checkSecureBeacon.isChecked()) {
                    selectedFrames |= 32;
                } else {
                    selectedFrames |= 16;
                }
            }
            if (((CheckBox) mView.findViewById(R.id.eventbeacon_frames_check_frame1)).isChecked()) {
                selectedFrames |= 1;
            }
            if (((CheckBox) mView.findViewById(R.id.eventbeacon_frames_check_frame2)).isChecked()) {
                selectedFrames |= 2;
            }
            if (((CheckBox) mView.findViewById(R.id.eventbeacon_frames_check_frame3)).isChecked()) {
                selectedFrames |= 4;
            }
            settings.setSelectedFrames(selectedFrames);

            // the spinner value 256 is written to the device as type 0
            int advertisingType = ((SpinnerItem) ((Spinner) mView.findViewById(R.id.eventbeacon_selected_type_spinner)).getSelectedItem()).getValue();
            if (advertisingType == 256) {
                advertisingType = 0;
            }
            settings.setAdvertisingType(advertisingType);

            EditText editText;

            // Joins the five group fields with hyphens. A field that cannot be found drops its
            // group and hyphen, and the malformed string then makes UUID.fromString throw
            // IllegalArgumentException.
            String uuid = "";
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit1)) != null) {
                uuid += editText.getText();
            }
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit2)) != null) {
                uuid += "-"+editText.getText();
            }
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit3)) != null) {
                uuid += "-"+editText.getText();
            }
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit4)) != null) {
                uuid += "-"+editText.getText();
            }
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit5)) != null) {
                uuid += "-"+editText.getText();
            }
            settings.setiBeaconUuid(UUID.fromString(uuid));

            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_ibeacon_major_edit)) != null) {
                settings.setiBeaconMajor(Integer.valueOf(editText.getText().toString()));
            } else {
                throw new Exception("invalid major value");
            }
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_ibeacon_minor_edit)) != null) {
                settings.setiBeaconMinor(Integer.valueOf(editText.getText().toString()));
            } else {
                throw new Exception("invalid minor value");
            }
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_ibeacon_minor_alternation_edit)) != null) {
                // When the secure frame 0x20 is selected, the hidden field is ignored and 0 is
                // written. Otherwise a positive entry gets 1 added, the inverse of the display, so
                // 2 becomes 3.
                int alternation = ((settings.getSelectedFrames() & 0x20) == 0 ? Integer.valueOf(editText.getText().toString()) : 0);
                if (alternation > 0) {
                    ++alternation;
                }
                settings.setiBeaconMinorAlternation(alternation);
            } else {
                throw new Exception("invalid minor alternation value");
            }
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_ibeacon_measured_power_edit)) != null) {
                // Short.valueOf throws NumberFormatException outside -32768..32767, which the
                // catch handles.
                settings.setiBeaconMeasuredPower(Short.valueOf(editText.getText().toString()));
            } else {
                throw new Exception("invalid measuredPower value");
            }

            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_eddystone_values_uid_namespace_edit)) != null) {
                settings.setEddystoneNamespace(editText.getText().toString());
            } else {
                throw new Exception("invalid namespace value");
            }
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_eddystone_values_uid_instance_edit)) != null) {
                settings.setEddystoneInstance(editText.getText().toString());
            } else {
                throw new Exception("invalid instance value");
            }
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_eddystone_values_url_edit)) != null) {
                settings.setEddystoneUrl(editText.getText().toString());
            } else {
                throw new Exception("invalid url value");
            }

            // The trigger code comes from the selected spinner item's value.
            settings.setTrigger(((SpinnerItem) ((Spinner) mView.findViewById(R.id.eventbeacon_trigger_spinner)).getSelectedItem()).getValue());
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_duration_edit)) != null) {
                settings.setEventDuration(Integer.valueOf(editText.getText().toString()));
            } else {
                throw new Exception("invalid duration value");
            }
            if ((editText = (EditText) mView.findViewById(R.id.eventbeacon_timer_interval_edit)) != null) {
                settings.setTimerInterval(Integer.valueOf(editText.getText().toString()));
            } else {
                throw new Exception("invalid timerInterval value");
            }
            CheckBox checkBox;
            if ((checkBox = (CheckBox) mView.findViewById(R.id.eventbeacon_primary_advertising_off_check)) != null) {
                settings.setPrimaryAdvertisingDisabled(checkBox.isChecked());
            } else {
                throw new Exception("invalid primaryAdvertisingOff value");
            }

            ((SmartBeacon) mWelnovan).writeEventBeaconSettings(settings);
            ((SmartBeacon) mWelnovan).readEventBeaconSettings();
        } catch (Exception e) {
            // Reached before any write, because the write only happens once every field has
            // parsed.
            logger.error("setEventBeaconSettings.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

    /**
     * Shows the plain iBeacon advertisement. The group is reported first, with cloudStatus 1 or 2
     * meaning cloud sync is needed. A null UUID leaves the five UUID fields as they were.
     */
    public void onSmartBeaconReadIBeaconAdvertisement(UUID uuid, int major, int minor, short measuredPower, byte status, byte cloudStatus) {
        logger.info("onSmartBeaconReadIBeaconAdvertisement: uuid=" + uuid + ", major=" + major + ", minor=" +  minor + ", measuredPower=" + measuredPower + ", status=" +  status + ", cloudStatus=" +  cloudStatus);

        updateGroupAction("ibeacon", "setIBeaconAdvertisement", (status == 0), (cloudStatus == 1 || cloudStatus == 2));

        if (uuid != null) {
            String pairs[] = uuid.toString().toUpperCase().split("-");
            setEditText(R.id.ibeacon_uuid_edit1, pairs[0], status);
            setEditText(R.id.ibeacon_uuid_edit2, pairs[1], status);
            setEditText(R.id.ibeacon_uuid_edit3, pairs[2], status);
            setEditText(R.id.ibeacon_uuid_edit4, pairs[3], status);
            setEditText(R.id.ibeacon_uuid_edit5, pairs[4], status);
        }
        // Numbers are formatted with the default locale, and setIBeaconAdvertisement parses them
        // back.
        setEditText(R.id.ibeacon_major_edit, String.format(Locale.getDefault(), "%d", major), status);
        setEditText(R.id.ibeacon_minor_edit, String.format(Locale.getDefault(), "%d", minor), status);
        setEditText(R.id.ibeacon_measured_power_edit, String.format(Locale.getDefault(), "%d", measuredPower), status);
    }

    /**
     * Builds the UUID from five fields in the same way as the event form, and parses major and
     * minor as int and measured power as short. It writes only if all of them succeed, then
     * requests a read-back.
     */
    private void setIBeaconAdvertisement() {
        try {
            EditText editText;

            String uuid = "";
            if ((editText = (EditText) mView.findViewById(R.id.ibeacon_uuid_edit1)) != null) {
                uuid += editText.getText();
            }
            if ((editText = (EditText) mView.findViewById(R.id.ibeacon_uuid_edit2)) != null) {
                uuid += "-"+editText.getText();
            }
            if ((editText = (EditText) mView.findViewById(R.id.ibeacon_uuid_edit3)) != null) {
                uuid += "-"+editText.getText();
            }
            if ((editText = (EditText) mView.findViewById(R.id.ibeacon_uuid_edit4)) != null) {
                uuid += "-"+editText.getText();
            }
            if ((editText = (EditText) mView.findViewById(R.id.ibeacon_uuid_edit5)) != null) {
                uuid += "-"+editText.getText();
            }
            // Malformed group text throws IllegalArgumentException here, before anything is sent.
            UUID beaconUuid = UUID.fromString(uuid);

            int beaconMajor, beaconMinor;
            short beaconMeasuredPower;
            if ((editText = (EditText) mView.findViewById(R.id.ibeacon_major_edit)) != null) {
                beaconMajor = Integer.valueOf(editText.getText().toString());
            } else {
                throw new Exception("invalid major value");
            }
            if ((editText = (EditText) mView.findViewById(R.id.ibeacon_minor_edit)) != null) {
                beaconMinor = Integer.valueOf(editText.getText().toString());
            } else {
                throw new Exception("invalid minor value");
            }
            if ((editText = (EditText) mView.findViewById(R.id.ibeacon_measured_power_edit)) != null) {
                beaconMeasuredPower = Short.valueOf(editText.getText().toString());
            } else {
                throw new Exception("invalid measuredPower value");
            }

            ((SmartBeacon) mWelnovan).writeIBeaconAdvertisement(beaconUuid, beaconMajor, beaconMinor, beaconMeasuredPower);
            ((SmartBeacon) mWelnovan).readIBeaconAdvertisement();
        } catch (Exception e) {
            // Parse and UUID errors all end here with the invalid-data-format status.
            logger.error("writeIBeaconAdvertisement.error: " + e.getMessage());
            MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
        }
    }

}
