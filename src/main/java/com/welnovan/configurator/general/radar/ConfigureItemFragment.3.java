package com.welnovan.configurator.general.radar;

import android.content.res.TypedArray;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnovan.configurator.R;
import com.welnovan.sdk.config.WelnovanAction;
import com.welnovan.sdk.config.WelnovanDataItem;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.datatype.EnergySaveSettings;
import com.welnovan.sdk.logging.BlkiLog;
import java.util.ArrayList;
import java.util.List;

public class ConfigureItemFragment extends WelnovanConnectorFragment {

    /**
     * Pairs a label with the integer sent to or compared with the device. ArrayAdapter displays
     * toString(), so the label is what appears in the spinner.
     */
    private class SpinnerItem {

        private int mValue;

        private String mText;

        public SpinnerItem(String text, int value) {
            mText = text;
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        public String toString() {
            return mText;
        }
    }

    private View mView;

    private boolean isAdvancedMode = false;

    private boolean isAdminMode = false;

    private boolean isSecureBeacon = false;

    private boolean isEventBeacon = false;

    private boolean isSensorValid = false;

    /**
     * Keyed by the view id resolved from "<name>_button". A name with no such id is stored under
     * key 0.
     */
    private final SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<ActionStatusGroup>();

    private void initEddystoneActions(SmartBeacon device, boolean reset) {
        boolean isVisible = false;

        // The lock and reset rows are visible only in admin mode, whatever the device supports.
        View lockView = mView.findViewById(R.id.eddystone_actions_lock);
        if (isAdminMode) {
            // The zero placeholders of 8, 4, 4, 4 and 12 digits are filled in only on the first
            // pass and only into empty fields. Text the user has typed survives later calls.
            if (lockView.getTag() == null) {
                EditText editText = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit1);
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("00000000");
                }
                editText = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit2);
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("0000");
                }
                editText = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit3);
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("0000");
                }
                editText = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit4);
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("0000");
                }
                editText = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit5);
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("000000000000");
                }
            }
            // This test has to run before the tag is set below. Otherwise the lock state would
            // never be read on the first pass, only on a reset.
            if (reset || lockView.getTag() == null) {
                device.readEddystoneLockState(mResponseListener);
            }
            lockView.setTag("INITIALIZED");
            lockView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            lockView.setVisibility(View.GONE);
        }

        View resetView = mView.findViewById(R.id.eddystone_actions_reset);
        if (isAdminMode) {
            // The reset button is enabled only while the device reports ready, and it is refreshed
            // on every call.
            setButtonView(R.id.eddystone_actions_reset_button, mWelnovan.isReady());
            resetView.setTag("INITIALIZED");
            resetView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            resetView.setVisibility(View.GONE);
        }

        // The group is shown only if at least one of its rows is visible, and only then is it
        // refreshed.
        View groupView = mView.findViewById(R.id.group_eddystone_actions);
        groupView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            updateGroup("eddystone_actions", true, false);
        }
    }

    private void initEventBeaconValues(SmartBeacon device, boolean reset) {
        if (mWelnovan.check(WelnovanAction.SmartBeaconWriteEventBeaconSettings)) {
            List<String> actions = new ArrayList<String>();

            View view = mView.findViewById(R.id.eventbeacon_advertising_interval);
            if (view.getTag() == null) {

                List<SpinnerItem> items = new ArrayList<SpinnerItem>();
                // Values 100 to 2500 in steps of 100 give 25 items with the unit label. Values
                // 3000 to 10000 in steps of 500 add 15 more without it, 40 in all. Each item's
                // value equals the number shown.
                for (int i = 100; i <= 2500; i = i + 100) {
                    items.add(new SpinnerItem(String.valueOf(i) + " " + context.getString(R.string.configure_eventbeacon_advertising_interval_unit), i));
                }
                for (int i = 3000; i <= 10000; i = i + 500) {
                    items.add(new SpinnerItem(String.valueOf(i), i));
                }

                ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(context,
                        android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                Spinner spinner = (Spinner) mView.findViewById(R.id.eventbeacon_advertising_interval_spinner);
                spinner.setAdapter(adapter);
            }
            view.setTag("INITIALIZED");
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_frames);
            view.setVisibility(View.VISIBLE);

            // The selected-type row depends on SmartBeaconReadSettings. Its tag is set even when
            // the row is hidden, so its one-time setup is skipped afterwards.
            view = mView.findViewById(R.id.eventbeacon_selected_type);
            if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
                if (view.getTag() == null) {
                    forceAtLeastOneCheckboxChecked(R.string.configure_error_invalid_frame_combination,
                            new int[]{R.id.eventbeacon_frames_check_ibeacon, R.id.eventbeacon_frames_check_frame1,
                                    R.id.eventbeacon_frames_check_frame2, R.id.eventbeacon_frames_check_frame3});

                    List<SpinnerItem> items = new ArrayList<SpinnerItem>();
                    // Value 256 is offered only when the device supports ReadSecureConnect, and it
                    // is then listed first. The extra setSecureConnect action is added only on
                    // this first-pass branch.
                    if (mWelnovan.check(WelnovanAction.ReadSecureConnect)) {
                        items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_selected_type_connectable_secure),
                                256));
                        actions.add("setSecureConnect");
                    }
                    items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_selected_type_connectable_nosecure), 0));
                    items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_selected_type_nonconnectable_scanresponse), 2));
                    items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_selected_type_nonconnectable_noscanresponse), 3));

                    ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(context,
                            R.layout.spinner_item, items);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    final Spinner spinnerEventSelectedType = (Spinner) mView.findViewById(R.id.eventbeacon_selected_type_spinner);
                    spinnerEventSelectedType.setAdapter(adapter);
                    spinnerEventSelectedType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            SpinnerItem item = (SpinnerItem) spinnerEventSelectedType.getSelectedItem();
                            Spinner spinner = (Spinner) mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
                            SpinnerItem beaconSelectedItem = (SpinnerItem) spinner.getSelectedItem();
                            if (beaconSelectedItem == null) {
                                return;
                            }
                            // keep the smart beacon connect type in line with the event beacon one
                            if (item.getValue() == 0 && beaconSelectedItem.getValue() == 256) {
                                setSpinnerSelection(spinner, 0);
                            }
                            if (item.getValue() == 256 && beaconSelectedItem.getValue() == 0) {
                                setSpinnerSelection(spinner, 256);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            BlkiLog.error("spinnerEventSelectedType.onNothingSelected");
                        }
                    });
                    spinnerEventSelectedType.setVisibility(View.VISIBLE);
                }
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            view.setTag("INITIALIZED");

            view = mView.findViewById(R.id.eventbeacon_ibeacon_uuid);
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_ibeacon_major_minor);
            view.setVisibility(View.VISIBLE);

            // Alternation mode and count start hidden. The count is shown again only through the
            // secure-beacon checkbox listener.
            view = mView.findViewById(R.id.eventbeacon_alternation_mode);
            view.setTag("INITIALIZED");
            view.setVisibility(View.GONE);

            view = mView.findViewById(R.id.eventbeacon_alternation_count);
            view.setTag("INITIALIZED");
            view.setVisibility(View.GONE);

            view = mView.findViewById(R.id.eventbeacon_ibeacon_measured_power);
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_eddystone_values_uid);
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_eddystone_values_url);
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_trigger);
            if (view.getTag() == null) {
                List<SpinnerItem> items = new ArrayList<SpinnerItem>();
                items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_trigger_off), 0));
                items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_trigger_button), 1));
                items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_trigger_reed), 2));
                items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_trigger_button_reed), 3));
                items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_trigger_timer), 4));

                ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(context,
                        R.layout.spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner spinnerSelectedTrigger = (Spinner) mView.findViewById(R.id.eventbeacon_trigger_spinner);
                spinnerSelectedTrigger.setAdapter(adapter);
                spinnerSelectedTrigger.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerItem item = (SpinnerItem) spinnerSelectedTrigger.getItemAtPosition(position);
                        View advertisingOffView = mView.findViewById(R.id.eventbeacon_primary_advertising_off);
                        // With trigger 0 the primary-advertising-off box is unchecked before it is
                        // hidden, so a hidden box never stays checked. Value 4 is the only trigger
                        // that shows the timer interval.
                        if (item.getValue() == 0) {
                            View view2 = mView.findViewById(R.id.eventbeacon_primary_advertising_off_check);
                            ((CheckBox) view2).setChecked(false);
                            advertisingOffView.setVisibility(View.GONE);
                        } else {
                            advertisingOffView.setVisibility(View.VISIBLE);
                        }
                        View timerIntervalView = mView.findViewById(R.id.eventbeacon_timer_interval);
                        if (item.getValue() == 4) {
                            timerIntervalView.setVisibility(View.VISIBLE);
                        } else {
                            timerIntervalView.setVisibility(View.GONE);
                        }
                        // Any trigger except 0, with values 1 to 4, marks the beacon as an event
                        // beacon for the group icons.
                        isEventBeacon = item.getValue() != 0;
                        updateGroupIcons("eventbeacon", true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        BlkiLog.error("spinnerSelectedType.onNothingSelected");
                    }
                });
            }
            view.setTag("INITIALIZED");
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_duration);
            view.setVisibility(View.VISIBLE);

            // These two rows start hidden here. The trigger spinner's listener shows them again to
            // match the selected trigger.
            view = mView.findViewById(R.id.eventbeacon_timer_interval);
            view.setVisibility(View.GONE);

            view = mView.findViewById(R.id.eventbeacon_primary_advertising_off);
            view.setVisibility(View.GONE);

            // The checkbox listeners are set on every call, replacing earlier ones. Unlike the
            // spinners, they are not guarded by the tag.
            view = mView.findViewById(R.id.eventbeacon_primary_advertising_off_check);
            ((CheckBox) view).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateGroupIcons("smartbeacon", true);
                }
            });

            view = mView.findViewById(R.id.eventbeacon_securebeacon);
            view.setTag("INITIALIZED");
            view.setVisibility(View.GONE);

            view = mView.findViewById(R.id.eventbeacon_securebeacon_check);
            ((CheckBox) view).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    View view2 = mView.findViewById(R.id.eventbeacon_alternation_count);
                    View view3 = mView.findViewById(R.id.general_securebeacon_mode_check);
                    // The alternation count is hidden only when all three hold: this box is
                    // checked, the beacon is a secure beacon, and the general secure-beacon mode
                    // box is checked. If any one is false it is shown.
                    boolean isFrameMode = !isChecked || !isSecureBeacon || (!((CheckBox) view3).isChecked());
                    view2.setVisibility(isFrameMode ? View.VISIBLE : View.GONE);
                }
            });

            actions.add("setEventBeaconSettings");
            // This replaces any group already stored for the same id. The actions list reflects
            // only what was added during this call.
            actionStatusGroupMap.put(getActionStatusGroupIdByName("eventbeacon"), new ActionStatusGroup(actions, true));

            // Event beacon settings are read from the device only on a reset, not on the first
            // pass.
            if (reset) {
                device.readEventBeaconSettings(mResponseListener);
            }
        }

        // The group is shown only when the device can write event beacon settings and advanced
        // mode is on. It is evaluated even when the block above was skipped.
        mView.findViewById(R.id.group_eventbeacon).setVisibility(!mWelnovan.check(WelnovanAction.SmartBeaconWriteEventBeaconSettings)
                        || !isAdvancedMode ? View.GONE : View.VISIBLE);
    }

    private void initGeneralActions(boolean reset) {
        boolean isVisible = false;

        View syncView = mView.findViewById(R.id.actions_rtc_sync);
        if (mWelnovan.check(WelnovanAction.ReadRTC) && isAdvancedMode) {
            if (reset || syncView.getTag() == null) {
                mWelnovan.readRTC(mResponseListener);
            }
            syncView.setTag("INITIALIZED");
            syncView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            syncView.setVisibility(View.GONE);
        }

        View keyView = mView.findViewById(R.id.actions_secure_key);
        if (mWelnovan.check(WelnovanAction.ReadSecureConnect) && isAdminMode) {
            // Both key buttons follow the device's ready state each time this runs.
            setButtonView(R.id.actions_secure_key_button, mWelnovan.isReady());
            setButtonView(R.id.actions_secure_key_generate_button, mWelnovan.isReady());
            keyView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            keyView.setVisibility(View.GONE);
        }

        View batteryView = mView.findViewById(R.id.actions_battery_type);
        if (mWelnovan.check(WelnovanAction.ReadBatteryType) && isAdminMode) {
            if (batteryView.getTag() == null) {
                List<SpinnerItem> items = new ArrayList<SpinnerItem>();
                items.add(new SpinnerItem(context.getString(R.string.configure_actions_battery_type_3000), 0));
                items.add(new SpinnerItem(context.getString(R.string.configure_actions_battery_type_3600), 1));

                ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(context,
                        android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                Spinner spinner = (Spinner) mView.findViewById(R.id.actions_battery_type_spinner);
                spinner.setAdapter(adapter);
            }
            if (reset || batteryView.getTag() == null) {
                mWelnovan.readBatteryType(mResponseListener);
                // Energy save settings are read together with the battery type whenever that read
                // happens and the device supports them.
                if (mWelnovan.check(WelnovanAction.ReadEnergySaveSettings)) {
                    mWelnovan.readEnergySaveSettings(mResponseListener);
                }
            }
            batteryView.setTag("INITIALIZED");
            batteryView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            batteryView.setVisibility(View.GONE);
        }

        View stateCounterView = mView.findViewById(R.id.actions_state_counter);
        if (mWelnovan.check(WelnovanAction.ReadStateCounter) && isAdvancedMode) {

            View helpView = mView.findViewById(R.id.actions_state_counter_help);
            helpView.setOnClickListener(mOnClick);

            // The state counter's tag is not set in this method, so this test alone decides
            // whether the counter is read.
            if (reset || stateCounterView.getTag() == null) {
                mWelnovan.readStateCounter(mResponseListener);
            }
            stateCounterView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            stateCounterView.setVisibility(View.GONE);
        }

        View rebootView = mView.findViewById(R.id.actions_reboot);
        // Reboot needs only advanced mode. The other SystemReset actions below need admin mode.
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdvancedMode) {
            setButtonView(R.id.actions_reboot_button, mWelnovan.isReady());
            rebootView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            rebootView.setVisibility(View.GONE);
        }

        View factoryResetView = mView.findViewById(R.id.actions_factory_reset);
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdminMode) {
            setButtonView(R.id.actions_factory_reset_button, mWelnovan.isReady());
            factoryResetView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            factoryResetView.setVisibility(View.GONE);
        }

        View factoryUpdateView = mView.findViewById(R.id.actions_factory_update);
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdminMode) {
            setButtonView(R.id.actions_factory_update_button, mWelnovan.isReady());
            factoryUpdateView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            factoryUpdateView.setVisibility(View.GONE);
        }

        View flashResetView = mView.findViewById(R.id.actions_flash_reset);
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdminMode) {
            setButtonView(R.id.actions_flash_reset_button, mWelnovan.isReady());
            flashResetView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            flashResetView.setVisibility(View.GONE);
        }

        View firmwareImageResetView = mView.findViewById(R.id.actions_firmware_image_reset);
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdminMode) {
            setButtonView(R.id.actions_firmware_image_reset_button, mWelnovan.isReady());
            firmwareImageResetView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            firmwareImageResetView.setVisibility(View.GONE);
        }

        // Same rule as the other groups: any visible action row shows the group and triggers its
        // refresh.
        View groupView = mView.findViewById(R.id.group_actions);
        groupView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            updateGroup("actions", true, false);
        }
    }

    private void initCalibrationActions(boolean reset) {
        boolean isVisible = false;

        View temperatureView = mView.findViewById(R.id.calibration_temperature);
        // The temperature is read whenever the device supports it, even when advanced mode is off
        // and the row stays hidden.
        if (mWelnovan.check(WelnovanAction.ReadTemperature)) {
            if (reset || temperatureView.getTag() == null) {
                mWelnovan.readTemperature(mResponseListener);
            }
            temperatureView.setTag("INITIALIZED");
        }
        if (mWelnovan.check(WelnovanAction.ReadTemperature) && isAdvancedMode) {
            temperatureView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            temperatureView.setVisibility(View.GONE);
        }

        View temperatureResetView = mView.findViewById(R.id.calibration_temperature_reset);
        if (mWelnovan.check(WelnovanAction.WriteTemperature)) {
            temperatureResetView.setTag("INITIALIZED");
        }
        if (mWelnovan.check(WelnovanAction.WriteTemperature) && isAdvancedMode) {
            temperatureResetView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            temperatureResetView.setVisibility(View.GONE);
        }

        // The calibration group stays hidden while the sensor is not valid, even if some of its
        // rows are visible.
        if (!isVisible || !isSensorValid) {
            mView.findViewById(R.id.group_calibration).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.group_calibration).setVisibility(View.VISIBLE);
            updateGroup("calibration", true, false);
        }
    }

    private void initEnergySaveActions(boolean reset) {
        if (mWelnovan.check(WelnovanAction.WriteEnergySaveSettings)) {
            List<String> actions = new ArrayList<String>();

            View stateView = mView.findViewById(R.id.energysave_state);
            // Each row is made visible only on its first pass. Later calls leave its visibility as
            // it already is.
            if (stateView.getTag() == null) {
                stateView.setTag("INITIALIZED");
                stateView.setVisibility(View.VISIBLE);
            }

            View switchView = mView.findViewById(R.id.energysave_switch);
            if (switchView.getTag() == null) {
                switchView.setTag("INITIALIZED");
                switchView.setVisibility(View.VISIBLE);
            }

            View intervalView = mView.findViewById(R.id.energysave_interval);
            if (intervalView.getTag() == null) {
                intervalView.setTag("INITIALIZED");
                intervalView.setVisibility(View.VISIBLE);
            }

            View durationView = mView.findViewById(R.id.energysave_duration);
            if (durationView.getTag() == null) {
                durationView.setTag("INITIALIZED");
                durationView.setVisibility(View.VISIBLE);
            }

            actions.add("setEnergySaveSettings");
            // As with the event beacon group, this entry replaces any earlier group for the same
            // id.
            actionStatusGroupMap.put(getActionStatusGroupIdByName("energysave"), new ActionStatusGroup(actions, true));

            if (reset) {
                mWelnovan.readEnergySaveSettings(mResponseListener);
            }
        }

        // The group is shown only when energy save settings can be written and advanced mode is
        // on.
        mView.findViewById(R.id.group_energysave).setVisibility(!mWelnovan.check(WelnovanAction.WriteEnergySaveSettings)
                        || !isAdvancedMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Picks the position of the first entry in the integer array resource defaultResId that equals
     * value. Entries that are not integers read as defaultValue, so passing value equal to
     * defaultValue matches the first such entry. The TypedArray must be recycled after use, which
     * happens only after the selection is set.
     */
    private void setSpinnerIntegerSelection(int resId, int value, int defaultResId, int defaultValue) {
        int pos;

        // selects the position of the first array entry that equals value, or the array length if none does
        TypedArray typedArray = getResources().obtainTypedArray(defaultResId);
        for (pos = 0; pos < typedArray.length(); ++pos) {
            int value2 = typedArray.getInteger(pos, defaultValue);
            if (value == value2) {
                break;
            }
        }

        Spinner spinner = (Spinner) mView.findViewById(resId);
        spinner.setSelection(pos);
        typedArray.recycle();
    }

    /**
     * Inverse of setSpinnerIntegerSelection: it maps the spinner's selected position back to the
     * integer at that index of defaultResId. Spinner order and array order must therefore stay in
     * step.
     */
    private int getSpinnerIntegerSelection(int resId, int defaultResId, int defaultValue) {
        Spinner spinner = (Spinner) mView.findViewById(resId);

        TypedArray typedArray = getResources().obtainTypedArray(defaultResId);
        int value = typedArray.getInteger(spinner.getSelectedItemPosition(), defaultValue);
        typedArray.recycle();
        return value;
    }

    /**
     * Selects the first item whose value matches. If none matches, the current selection is kept.
     * Every item in the spinner must be a SpinnerItem.
     */
    private void setSpinnerSelection(Spinner spinner, int value) {
        BlkiLog.debug("setSpinnerSelection: value=%d", value);
        for (int i = 0; i < spinner.getCount(); i++) {
            SpinnerItem item = (SpinnerItem) spinner.getItemAtPosition(i);
            if (item.getValue() == value) {
                BlkiLog.debug("setSpinnerSelection: pos=%d", i);
                spinner.setSelection(i);
                break;
            }
        }
    }

    // resolves the id of the view named "<name>_button"
    private int getActionStatusGroupIdByName(String name) {
        // A null name maps to 0, the same result getIdentifier gives for an unknown name.
        if (name == null) {
            return 0;
        }

        return context.getResources().getIdentifier(name + "_button", "id", context.getPackageName());
    }

    /**
     * Returns false when there is no item, no device value, no cloud item, no cloud support, or a
     * local change is pending. EnergySaveSettings is compared with its own two-argument equals,
     * and other values with plain equals.
     */
    private <T> boolean isDataItemCloudDifferent(WelnovanDataItem<T> item) {
        if (item != null && item.getDeviceValue() != null && isCloudItemAvailable() && item.isCloudSupported() && !item.isModified()) {
            if (item.getDeviceValue() instanceof EnergySaveSettings) {
                return !((EnergySaveSettings) item.getDeviceValue()).equals(item.getCloudValue(), true);
            } else {
                return !item.getDeviceValue().equals(item.getCloudValue());
            }
        } else {
            return false;
        }
    }
}
