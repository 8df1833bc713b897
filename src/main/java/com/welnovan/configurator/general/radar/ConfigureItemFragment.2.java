package com.welnovan.configurator.general.radar;

import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.WelnovanAction;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.logging.BlkiLog;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigureItemFragment extends WelnovanConnectorFragment {

    private boolean isReadingCloudValuesPreferred = false;
    private boolean isAdvancedMode = false;
    private boolean isAdminMode = false;
    private boolean isSecureBeacon = false;

    private View mView;

    /**
     * Returns true when none of the given checkboxes is checked. With no ids the set stays empty,
     * so the result is also true.
     */
    private boolean combinationIsNotValid(int... checkBoxIds) {
        Set<Boolean> set = new HashSet<>();
        for (int checkBoxId : checkBoxIds) {
            CheckBox checkBox = mView.findViewById(checkBoxId);
            set.add(checkBox.isChecked());
        }
        return !set.contains(Boolean.TRUE);
    }

    /**
     * Maps the id returned by getActionStatusGroupIdByName for a group to the action names that
     * group covers. A later put for the same id replaces the earlier entry.
     */
    private final SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<>();

    /**
     * Each value is read from the device on the first call or when force is set. Later calls reuse
     * the shown value, and the "INITIALIZED" tag marks that first read.
     */
    private void initDeviceInfo(boolean force) {
        View batteryLabel = mView.findViewById(R.id.device_battery_label);
        View batteryValue = mView.findViewById(R.id.device_battery_value);
        if (mWelnovan.check(WelnovanAction.ReadBatteryLevel)) {
            if (force || batteryValue.getTag() == null) mWelnovan.readBatteryLevel(mResponseListener);
            batteryValue.setTag("INITIALIZED");
            batteryLabel.setVisibility(View.VISIBLE);
            batteryValue.setVisibility(View.VISIBLE);
        } else {
            batteryLabel.setVisibility(View.GONE);
            batteryValue.setVisibility(View.GONE);
        }

        View rssiLabel = mView.findViewById(R.id.device_rssi_label);
        View rssiValue = mView.findViewById(R.id.device_rssi_value);
        // RSSI is shown only in admin mode. The tag stays unset while hidden, so the first
        // admin-mode call triggers the read.
        if (mWelnovan.check(WelnovanAction.ReadRssi) && isAdminMode) {
            if (force || rssiValue.getTag() == null) mWelnovan.readRssi(mResponseListener);
            rssiValue.setTag("INITIALIZED");
            rssiLabel.setVisibility(View.VISIBLE);
            rssiValue.setVisibility(View.VISIBLE);
        } else {
            rssiLabel.setVisibility(View.GONE);
            rssiValue.setVisibility(View.GONE);
        }
    }

    private void initSmartBeaconValues(boolean force) {
        boolean visible = false;
        List<String> actionNames = new ArrayList<>();

        ///////////////////////////////////
        View initialAdvertisingInterval = mView.findViewById(R.id.smartbeacon_initial_advertising_interval);
        if (mWelnovan.check(WelnovanAction.ReadInitialAdvertisingInterval)) {
            visible = true;
            actionNames.add("setInitialAdvertisingInterval");

            if (initialAdvertisingInterval.getTag() == null) {
                // setup
                List<SpinnerItem> spinnerItems = new ArrayList<>();
                // 100 to 2500 in steps of 100 gives 25 entries, then 3000 to 10000 in steps of 500
                // gives 15 more, for 40 in total. Each item keeps the raw number as its value.
                for (int t = 100; t <= 2500; t += 100) {
                    spinnerItems.add(new SpinnerItem(String.valueOf(t) + " " + context.getString(R.string.configure_smartbeacon_initial_advertising_interval_unit), t));
                }
                for (int t = 3000; t <= 10000; t += 500) {
                    spinnerItems.add(new SpinnerItem(String.valueOf(t) + " " + context.getString(R.string.configure_smartbeacon_initial_advertising_interval_unit), t));
                }
                ArrayAdapter<SpinnerItem> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerItems);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinnerInitialAdvertisingInterval = mView.findViewById(R.id.smartbeacon_initial_advertising_interval_spinner);
                spinnerInitialAdvertisingInterval.setAdapter(spinnerAdapter);
            }
            // read from welnovan or show earlier read values
            if (force || initialAdvertisingInterval.getTag() == null) mWelnovan.readInitialAdvertisingInterval(mResponseListener);
            initialAdvertisingInterval.setTag("INITIALIZED");
            initialAdvertisingInterval.setVisibility(View.VISIBLE);
        } else {
            // hide
            initialAdvertisingInterval.setVisibility(View.GONE);
        }
        ///////////////////////////////////

        ///////////////////////////////////
        View beaconSettingsFrames = mView.findViewById(R.id.smartbeacon_beacon_settings_frames);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings) || mWelnovan.check(WelnovanAction.SmartBeaconReadFrames) ) {
            visible = true;

            mView.findViewById(R.id.smartbeacon_beacon_settings_frames_help).setOnClickListener(mOnClick);

            if (beaconSettingsFrames.getTag() == null) {
                // Registered only on first setup; at least one frame must stay checked, and the
                // smartbeacon group icons are refreshed afterwards.
                forceAtLeastOneCheckboxChecked(R.string.configure_error_invalid_frame_combination, () -> updateGroupIcons("smartbeacon", true), R.id.smartbeacon_beacon_settings_frames_check_ibeacon, R.id.smartbeacon_beacon_settings_frames_check_frame1, R.id.smartbeacon_beacon_settings_frames_check_frame2, R.id.smartbeacon_beacon_settings_frames_check_frame3);
                // setup for sensor beacon
                if (mWelnovan.isSensorBeacon()) {
                    ((CheckBox)mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame1)).setText(R.string.configure_smartbeacon_beacon_settings_frames_info_environment);
                    ((CheckBox)mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame2)).setText(R.string.configure_smartbeacon_beacon_settings_frames_info_acceleration);
                    ((CheckBox)mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame3)).setText(R.string.configure_smartbeacon_beacon_settings_frames_info_magnetometer);
                }
            }
            beaconSettingsFrames.setTag("INITIALIZED");
            beaconSettingsFrames.setVisibility(View.VISIBLE);
        } else {
            beaconSettingsFrames.setVisibility(View.GONE);
        }
        ///////////////////////////////////

        ///////////////////////////////////
        View beaconSettingsSelectedType = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
            visible = true;

            TextView helpView = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_help);
            helpView.setOnClickListener(mOnClick);
            helpView.setVisibility(View.VISIBLE);

            if (mWelnovan.check(WelnovanAction.ReadSecureConnect)) {
                actionNames.add("setSecureConnect");
                // Secure connect is read only on a forced refresh. Unlike the other fields, the
                // first-time setup does not trigger this read.
                if (force) mWelnovan.readSecureConnect(mResponseListener);
            }

            if (beaconSettingsSelectedType.getTag() == null) {
                // setup selected type spinner
                List<SpinnerItem> spinnerItems = new ArrayList<>();

                // The secure option (0x0100, 256) is offered only when secure connect is readable.
                // The other values are 0x0000 for connectable and 0x0002 and 0x0003 for the two
                // non-connectable variants.
                if (mWelnovan.check(WelnovanAction.ReadSecureConnect))
                    spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_connectable_secure), 0x0100));
                spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_connectable_nosecure), 0x0000));
                if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
                    spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_nonconnectable_scanresponse), 0x0002));
                    spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_nonconnectable_noscanresponse), 0x0003));
                }

                ArrayAdapter<SpinnerItem> spinnerAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerItems);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner spinnerSelectedType = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
                spinnerSelectedType.setAdapter(spinnerAdapter);
                spinnerSelectedType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        SpinnerItem spinnerItem = (SpinnerItem) spinnerSelectedType.getSelectedItem();
                        Spinner spinnerEventSelectedType = mView.findViewById(R.id.eventbeacon_selected_type_spinner);
                        SpinnerItem spinnerEventItem = (SpinnerItem) spinnerEventSelectedType.getSelectedItem();
                        // The event spinner may have no selection yet, for example before its
                        // adapter is filled; in that case nothing is synced.
                        if (spinnerEventItem == null) return;
                        // Keeps the event spinner's connectable mode in step with this one: plain
                        // connectable (0) pulls an event selection of secure (256) down to 0, and
                        // secure (256) lifts an event selection of 0 to 256.
                        if (spinnerItem.getValue() == 0 && spinnerEventItem.getValue() == 256)
                            setSpinnerSelection(spinnerEventSelectedType, 0);
                        if (spinnerItem.getValue() == 256 && spinnerEventItem.getValue() == 0)
                            setSpinnerSelection(spinnerEventSelectedType, 256);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        BlkiLog.error("spinnerEventSelectedType.onNothingSelected");
                    }
                });
                spinnerSelectedType.setVisibility(View.VISIBLE);
            }

            beaconSettingsSelectedType.setTag("INITIALIZED");
            beaconSettingsSelectedType.setVisibility(View.VISIBLE);
        } else {
            beaconSettingsSelectedType.setVisibility(View.GONE);
        }
        ///////////////////////////////////

        ///////////////////////////////////
        if (mWelnovan.check(WelnovanAction.ReadSecureConnect) && mWelnovan.check(WelnovanAction.SmartBeaconReadFrames)) {
            visible = true;

            if (mWelnovan.check(WelnovanAction.ReadSecureConnect)) {
                actionNames.add("setSecureConnect");
                if (force) mWelnovan.readSecureConnect(mResponseListener);
            }

            // This tag was already set by the selected-type block above whenever settings are
            // readable, so the label and secure-connect checkbox swap only happens on devices that
            // can read frames and secure connect but not settings.
            if (beaconSettingsSelectedType.getTag() == null) {
                ((TextView)mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_label)).setText(R.string.configure_smartbeacon_secure_connect);
                ((CheckBox)mView.findViewById(R.id.smartbeacon_secure_connect)).setVisibility(View.VISIBLE);
            }

            beaconSettingsSelectedType.setTag("INITIALIZED");
            beaconSettingsSelectedType.setVisibility(View.VISIBLE);
        }
        ///////////////////////////////////

        ///////////////////////////////////
        View daytime = mView.findViewById(R.id.smartbeacon_beacon_settings_daytime);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
            mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_help).setOnClickListener(mOnClick);

            // Listeners are attached once while settings are readable, even outside admin mode.
            // Because the tag is set either way, switching to admin mode later only changes
            // visibility.
            if (daytime.getTag() == null) {
                ((EditText)mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_hour_edit)).setOnClickListener(dayTimeEditClickListener);
                ((EditText)mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_minute_edit)).setOnClickListener(dayTimeEditClickListener);
                ((EditText)mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit)).setOnClickListener(dayTimeEditClickListener);
                ((EditText)mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit)).setOnClickListener(dayTimeEditClickListener);
            }

            daytime.setTag("INITIALIZED");
        }
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings) && isAdminMode) {
            visible = true;
            daytime.setVisibility(View.VISIBLE);
        } else {
            daytime.setVisibility(View.GONE);
        }
        ///////////////////////////////////

        if (mWelnovan.check(WelnovanAction.SmartBeaconReadFrames)) {
            actionNames.add("setSmartBeaconFrames");
            // Frames and settings are read only when forced; the first pass does not request them
            // here.
            if (force) ((SmartBeacon)mWelnovan).readFrames(mResponseListener);
        }
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
            actionNames.add("setSmartBeaconSettings");
            if (force) ((SmartBeacon)mWelnovan).readSettings(mResponseListener);
        }
        if (visible) {
            // The group's action list is registered only when at least one of its sections is
            // shown.
            actionStatusGroupMap.put(getActionStatusGroupIdByName("smartbeacon"), new ActionStatusGroup(actionNames, true));
            ((TextView)mView.findViewById(R.id.smartbeacon_head)).setText(mWelnovan.isSmartBeacon() ? R.string.configure_smartbeacon : R.string.configure_smartbeacon_sensorbeacon);
        }
        mView.findViewById(R.id.group_smartbeacon).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void initGeneralValues(boolean force) {
        boolean visible = false;

        List<String> actionNames = new ArrayList<>();

        // GENERAL - TX POWER INFO

        View generalTxPowerInfo = mView.findViewById(R.id.general_txpower_info);
        if (mWelnovan.check(WelnovanAction.ReadTxPower)) {
            visible = true;
            actionNames.add("setTxPower");
            // setup spinner
            if (generalTxPowerInfo.getTag() == null) {
                List<SpinnerItem> spinnerItems = new ArrayList<>();
                // Entries come from the SDK table; each short level is widened to the item's int
                // value.
                for (int i = 0; i < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES.length; i++) {
                    short t = Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[i];
                    spinnerItems.add(new SpinnerItem(String.valueOf(t) + " " + context.getString(R.string.configure_general_txpower_info_unit), t));
                }

                ArrayAdapter<SpinnerItem> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerItems);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinner = mView.findViewById(R.id.general_txpower_info_spinner);
                spinner.setAdapter(spinnerAdapter);
            }
            if (force || generalTxPowerInfo.getTag() == null) mWelnovan.readTxPower(mResponseListener);
            generalTxPowerInfo.setTag("INITIALIZED");
            generalTxPowerInfo.setVisibility(View.VISIBLE);
        } else {
            generalTxPowerInfo.setVisibility(View.GONE);
        }

        // GENERAL - TX POWER EDDYSTONE

        View generalTxPowerEddystone = mView.findViewById(R.id.general_txpower_eddystone);
        if (mWelnovan.isSmartBeacon()) {
            visible = true;
            actionNames.add("setEddystoneTxPowerMode");
            if (generalTxPowerEddystone.getTag() == null) {
                setEddystoneTxPowerModeSpinner(null);
            }
            // Both physical levels and mode are requested together on first setup or when forced.
            if (force || generalTxPowerEddystone.getTag() == null) {
                ((SmartBeacon) mWelnovan).readEddystoneTxPowerPhysicalLevels(mResponseListener);
                ((SmartBeacon) mWelnovan).readEddystoneTxPowerMode(mResponseListener);
            }
            generalTxPowerEddystone.setTag("INITIALIZED");
            generalTxPowerEddystone.setVisibility(View.VISIBLE);
        } else {
            generalTxPowerEddystone.setVisibility(View.GONE);
        }

        // GENERAL - ADVERTISING CHANNELS

        View generalAdvertisingChannels = mView.findViewById(R.id.general_advertising_channels);
        if (mWelnovan.check(WelnovanAction.ReadAdvertisingChannels)) {
            actionNames.add("setAdvertisingChannels");

            // Channels are read whenever they are readable, even when the section is hidden
            // outside advanced mode. Only the visible case counts towards showing the general
            // group.
            if (force || generalAdvertisingChannels.getTag() == null) mWelnovan.readAdvertisingChannels(mResponseListener);
            generalAdvertisingChannels.setTag("INITIALIZED");

        }

        if (mWelnovan.check(WelnovanAction.ReadAdvertisingChannels) && isAdvancedMode) {
            visible = true;
            // This runs on every call in advanced mode and is not gated by the tag, unlike the
            // frame checkboxes.
            forceAtLeastOneCheckboxChecked(R.string.configure_error_invalid_adv_channels_combination, R.id.general_advertising_channels_check1, R.id.general_advertising_channels_check2, R.id.general_advertising_channels_check3);
            generalAdvertisingChannels.setVisibility(View.VISIBLE);
        } else {
            generalAdvertisingChannels.setVisibility(View.GONE);
        }

        // GENERAL - SECUREBEACON MODE

        View generalSecureBeaconMode = mView.findViewById(R.id.general_securebeacon_mode);
        // Reading is gated by the read action, but visibility below is gated by the write action,
        // so the two can disagree.
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSecureMode)) {
            actionNames.add("setSmartBeaconSecureMode");

            if (force || generalSecureBeaconMode.getTag() == null) ((SmartBeacon)mWelnovan).readSecureMode(mResponseListener);
            mView.findViewById(R.id.general_securebeacon_mode_help).setOnClickListener(mOnClick);

            ((CheckBox)mView.findViewById(R.id.general_securebeacon_mode_check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    View eventBeaconSecureBeacon = mView.findViewById(R.id.eventbeacon_securebeacon);
                    // Event-beacon views are touched only after their own section has been
                    // initialised and tagged.
                    if (eventBeaconSecureBeacon.getTag() != null) eventBeaconSecureBeacon.setVisibility(isChecked && isSecureBeacon ? View.VISIBLE : View.GONE);
                    View eventBeaconAlternationCount = mView.findViewById(R.id.eventbeacon_alternation_count);
                    if (eventBeaconAlternationCount.getTag() != null) {
                        CheckBox eventBeaconSecureBeaconCheck = mView.findViewById(R.id.eventbeacon_securebeacon_check);
                        // The alternation count is hidden only when secure mode is on, the device
                        // is a secure beacon, and the event secure-beacon box is checked.
                        eventBeaconAlternationCount.setVisibility(isChecked && isSecureBeacon && eventBeaconSecureBeaconCheck.isChecked() ? View.GONE : View.VISIBLE);
                    }

                }
            });

            generalSecureBeaconMode.setTag("INITIALIZED");

        }

        if (mWelnovan.check(WelnovanAction.SmartBeaconWriteSecureMode)) {
            visible = true;
            generalSecureBeaconMode.setVisibility(View.VISIBLE);
        } else {
            generalSecureBeaconMode.setVisibility(View.GONE);
        }

        mView.findViewById(R.id.group_general).setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) actionStatusGroupMap.put(getActionStatusGroupIdByName("general"), new ActionStatusGroup(actionNames, true));
    }

    /**
     * The sync button is enabled and the warning is clickable only while not synced. The warning
     * click handler is cleared once synced.
     */
    private void initSecureBeaconActions(boolean visible, boolean synced) {
        if (visible) {
            setButtonView(R.id.securebeacon_sync_button, true, !synced);
            mView.findViewById(R.id.securebeacon_sync_warning).setVisibility(synced ? View.GONE : View.VISIBLE);
            mView.findViewById(R.id.securebeacon_sync_warning).setOnClickListener(synced ? null : mOnClick);
        }
        mView.findViewById(R.id.group_securebeacon).setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) updateGroup("securebeacon", true, false);
    }

    /**
     * Sections here carry no tag, so the advertisement is read only when forced. Measured power
     * appears only in advanced mode.
     */
    private void initIBeaconValues(SmartBeacon sb, boolean force) {
        boolean visible = false;

        List<String> actionNames = new ArrayList<>();

        ////////////////////////////////////
        View iBeaconUUID = mView.findViewById(R.id.ibeacon_uuid);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadIBeaconAdvertisement)) {
            visible = true;
            iBeaconUUID.setVisibility(View.VISIBLE);
        } else {
            iBeaconUUID.setVisibility(View.GONE);
        }
        ////////////////////////////////////
        View iBeaconMajorMinor = mView.findViewById(R.id.ibeacon_major_minor);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadIBeaconAdvertisement)) {
            visible = true;
            iBeaconMajorMinor.setVisibility(View.VISIBLE);
        } else {
            iBeaconMajorMinor.setVisibility(View.GONE);
        }
        ////////////////////////////////////
        View iBeaconMeasuredPower = mView.findViewById(R.id.ibeacon_measured_power);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadIBeaconAdvertisement) && isAdvancedMode) {
            visible = true;
            iBeaconMeasuredPower.setVisibility(View.VISIBLE);
        } else {
            iBeaconMeasuredPower.setVisibility(View.GONE);
        }
        ////////////////////////////////////

        if (visible) {
            // One action covers UUID, major/minor and measured power.
            actionNames.add("setIBeaconAdvertisement");
            actionStatusGroupMap.put(getActionStatusGroupIdByName("ibeacon"), new ActionStatusGroup(actionNames, true));
            if (force) sb.readIBeaconAdvertisement(mResponseListener);
        }

        mView.findViewById(R.id.group_ibeacon).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike the other groups, URL and TX power levels are always read on the first call and the
     * group is always shown. Only the UID depends on device support.
     */
    private void initEddystoneValues(SmartBeacon sb, boolean force) {
        List<String> actionNames = new ArrayList<>();

        ////////////////////////////////////
        View eddystoneUID = mView.findViewById(R.id.eddystone_values_uid);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadEddystoneUID)) {
            actionNames.add("setEddystoneUID");
            if (force || eddystoneUID.getTag() == null) sb.readEddystoneUID(mResponseListener);
            eddystoneUID.setTag("INITIALIZED");
            eddystoneUID.setVisibility(View.VISIBLE);
        } else {
            eddystoneUID.setVisibility(View.GONE);
        }
        ////////////////////////////////////

        ////////////////////////////////////
        View eddystoneURL = mView.findViewById(R.id.eddystone_values_url);
        actionNames.add("setEddystoneUrl");
        if (force || eddystoneURL.getTag() == null) sb.readEddystoneUrl(mResponseListener);
        eddystoneURL.setTag("INITIALIZED");
        eddystoneURL.setVisibility(View.VISIBLE);
        ////////////////////////////////////

        ////////////////////////////////////
        View eddystoneTxPowerLevels = mView.findViewById(R.id.eddystone_values_txpower_levels);
        actionNames.add("setEddystoneTxPowerMeasuredLevels");
        // Levels are read even when hidden outside advanced mode, so switching modes needs no new
        // read.
        if (force || eddystoneTxPowerLevels.getTag() == null) sb.readEddystoneTxPowerMeasuredLevels(mResponseListener);
        eddystoneTxPowerLevels.setTag("INITIALIZED");
        if (isAdvancedMode) eddystoneTxPowerLevels.setVisibility(View.VISIBLE);
        else eddystoneTxPowerLevels.setVisibility(View.GONE);
        ////////////////////////////////////

        actionStatusGroupMap.put(getActionStatusGroupIdByName("eddystone_values"), new ActionStatusGroup(actionNames, true));
        mView.findViewById(R.id.group_eddystone_values).setVisibility(View.VISIBLE);
    }

    /**
     * ArrayAdapter shows each item through toString, so mText is the visible label while mValue is
     * what the code compares and sends.
     */
    private class SpinnerItem {
        private String mText;
        private int mValue;

        public SpinnerItem(String text, int value) {
            this.mText = text;
            this.mValue = value;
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
     * Toggling the switch changes the target and then forces a fresh read of every value.
     */
    CompoundButton.OnCheckedChangeListener updateCheckListener = (buttonView, isChecked) -> {
        switchUpdateData(isChecked, false);
        readAllValues(true);
    };

    public void switchUpdateData(boolean updateDevice, boolean setCheck) {
        BlkiLog.debug("switchUpdateData: updateDevice=%b, setCheck=%b", updateDevice, setCheck);
        // Does nothing, including leaving isReadingCloudValuesPreferred unchanged, while the
        // update group is hidden.
        if (mView.findViewById(R.id.group_update).getVisibility() != View.VISIBLE) {
            BlkiLog.debug("switchUpdateData: not visible");
            return;
        }
        ((TextView)mView.findViewById(R.id.update_switch_legend)).setText(updateDevice ? R.string.configure_update_switch_legend_device : R.string.configure_update_switch_legend_cloud);
        ((Button)mView.findViewById(R.id.update_button)).setText(updateDevice ? R.string.configure_update_save_device : R.string.configure_update_save_cloud);
        // The flag stores updateDevice as given: true when the device is the target.
        isReadingCloudValuesPreferred = updateDevice;
        if (setCheck) {
            CheckBox checkBox = mView.findViewById(R.id.update_switch_check);
            // The listener is detached around setChecked so the programmatic change does not fire
            // updateCheckListener, which would call back here and force a full re-read.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(updateDevice);
            checkBox.setOnCheckedChangeListener(updateCheckListener);
        }
    }

}
