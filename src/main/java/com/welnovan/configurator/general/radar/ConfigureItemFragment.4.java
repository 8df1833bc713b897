package com.welnovan.configurator.general.radar;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.activities.DialogActivity;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.util.BeaconValidator;
import com.welnovan.sdk.config.WelnovanDataItem;
import com.welnovan.sdk.config.DisconnectReason;
import com.welnovan.sdk.config.ResponseStatus;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.Locale;

public class ConfigureItemFragment extends WelnovanConnectorFragment {

    //
    // attributes
    //
    private InfoScannerItem mInfoScannerItem;

    private FloatingActionButton mFloatingActionButton;
    private View mView;

    private boolean isFirstConnect = false;
    /**
     * When true, the eventbeacon primary-advertising-off checkbox turns off the smartbeacon,
     * ibeacon and eddystone icons.
     */
    private boolean isEventBeacon = false;

    /**
     * Holds one ActionStatusGroup per group id; groups missing here are ignored by
     * updateGroupAction.
     */
    private final SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<>();

    /**
     * Records one action's read result in its group, then colours the group from the group's
     * accumulated isReadSuccess and isReadDifferent, not from this call's success alone. An
     * unknown group name or a null action changes nothing. A differing item clears the device's
     * up-to-date flag; a matching one never sets it back here.
     */
    private <T> void updateGroupAction(final String groupName, final String action, final boolean success, WelnovanDataItem<T> welnovanDataItem) {
        BlkiLog.debug("updateGroupAction: groupName=%s, action=%s", groupName, action);

        // The map is keyed by the id resolved from the group name. A name with no registered group
        // yields null.
        ActionStatusGroup actionStatusGroup = actionStatusGroupMap.get(getActionStatusGroupIdByName(groupName));
        if (actionStatusGroup == null || action == null) {
            BlkiLog.debug("updateGroupAction: group not found: groupName=%s, action=%s", groupName, action);
            return;
        }

        boolean different = isDataItemCloudDifferent(welnovanDataItem);
        BlkiLog.debug("updateGroupAction: different=%b", different);

        if (different) {
            setDeviceUpToDate(false);
        }

        setUpdateGroup(false);
        actionStatusGroup.setReadStates(action, success, different);
        updateGroup(groupName, actionStatusGroup.isReadSuccess(), actionStatusGroup.isReadDifferent());
    }

    /**
     * Views are found by naming convention: group_<name> for the border, <name>_head and
     * <name>_button. A part without a matching resource resolves to id 0, and the null checks skip
     * it.
     */
    private void updateGroup(final String groupName, final boolean success, final boolean different) {
        BlkiLog.debug("updateGroup: groupName=%s, enabled=%b, different=%b", groupName, success, different);

        // Not read means bluish grey whatever different says. Read and differing from the cloud
        // means y400; read and matching means cyan. setButtonView uses the same rule.
        int resId = success ? (different ? R.color.blki_y400 : R.color.welnovan_cyan) : R.color.blki_bluish_grey;
        int color = context.getResources().getColor(resId);

        //update group color of border
        String resIdentifier = "group_" + groupName;
        View rootGroup = mView.findViewById(context.getResources().getIdentifier(resIdentifier, "id", context.getPackageName()));
        if (rootGroup != null) {
            GradientDrawable bgRoot = (GradientDrawable) rootGroup.getBackground();
            if (bgRoot != null) {
                // The stroke width is in pixels.
                bgRoot.setStroke(2, color);
            }
        }

        //update group color of header
        resIdentifier = groupName + "_head";
        View headGroup = mView.findViewById(context.getResources().getIdentifier(resIdentifier, "id", context.getPackageName()));
        if (headGroup != null) {
            GradientDrawable bgHead = (GradientDrawable) headGroup.getBackground();
            if (bgHead != null) {
                bgHead.setColor(color);
            }
        }

        //update group color of button
        resIdentifier = groupName + "_button";
        View buttonGroup = mView.findViewById(context.getResources().getIdentifier(resIdentifier, "id", context.getPackageName()));
        if (buttonGroup != null) {
            GradientDrawable bgButton = (GradientDrawable) buttonGroup.getBackground();
            if (bgButton != null) {
                bgButton.setColor(color);
            }
            // Clicks are blocked by removing the listener, not by disabling the view, so the
            // button stays focusable but does nothing until the group was read.
            buttonGroup.setOnClickListener(success ? mOnClick : null);
        }

        updateGroupIcons(groupName, success);
    }

    /**
     * A labelId of 0 hides the whole connect panel. A reasonId or hintId of 0 hides only that row.
     * The progress flag shows exactly one of the spinner and the icon.
     */
    private void setConnectGroup(int labelId, int reasonId, int hintId, boolean progress) {
        if (labelId == 0) {
            mView.findViewById(R.id.group_connect).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.group_connect).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.connect_label).setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.connect_label)).setText(context.getString(labelId));
            if (reasonId != 0) {
                mView.findViewById(R.id.connect_reason).setVisibility(View.VISIBLE);
                ((TextView) mView.findViewById(R.id.connect_reason)).setText(context.getString(reasonId));
            } else {
                mView.findViewById(R.id.connect_reason).setVisibility(View.GONE);
            }
            if (hintId != 0) {
                mView.findViewById(R.id.connect_hint).setVisibility(View.VISIBLE);
                ((TextView) mView.findViewById(R.id.connect_hint)).setText(context.getString(hintId));
            } else {
                mView.findViewById(R.id.connect_hint).setVisibility(View.GONE);
            }
            mView.findViewById(R.id.connect_progress).setVisibility(progress ? View.VISIBLE : View.GONE);
            mView.findViewById(R.id.connect_icon).setVisibility(progress ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * When disabled or given a null value, the view keeps its previous text and is only disabled.
     * Exceptions, such as a view of another type, are logged rather than thrown.
     */
    private void setEditText(int id, String value, boolean enabled) {
        try {
            TextView textView = mView.findViewById(id);
            if (textView != null) {
                if (enabled && value != null) {
                    textView.setText(value);
                    textView.setEnabled(true);
                } else {
                    textView.setEnabled(false);
                }
            }
        } catch (Exception e) {
            BlkiLog.error("setEditText.error", e);
        }
    }


    /**
     * The checked state is applied even when the box is disabled.
     */
    private void setCheckBox(int id, boolean value, boolean enabled) {
        try {
            CheckBox cb = mView.findViewById(id);
            if (cb != null) {
                cb.setEnabled(enabled);
                cb.setChecked(value);
            }
        } catch (Exception e) {
            BlkiLog.error("setCheckBox.error", e);
        }
    }

    /**
     * A disabled checkbox counts as unchecked even if it shows a tick, so greyed-out frame options
     * never light a group icon. A missing view, or a view that is not a CheckBox (the exception is
     * logged), also gives false.
     */
    private boolean isCheckBoxChecked(int id) {
        try {
            CheckBox cb = mView.findViewById(id);
            if (cb != null && cb.isEnabled()) {
                return cb.isChecked();
            }
        } catch (Exception e) {
            BlkiLog.error("isCheckBoxChecked.error", e);
        }
        return false;
    }

    private void setButtonView(int id, boolean enabled) {
        setButtonView(id, enabled, false);
    }

    private void setButtonView(int id, boolean enabled, boolean different) {
        try {
            Button button = mView.findViewById(id);
            if (button != null) {
                int resId = enabled ? (different ? R.color.blki_y400 : R.color.welnovan_cyan) : R.color.blki_bluish_grey;
                int color = context.getResources().getColor(resId);

                GradientDrawable bgButton = (GradientDrawable) button.getBackground();
                if (bgButton != null) {
                    bgButton.setColor(color);
                }
                button.setOnClickListener(enabled ? mOnClick : null);
            }
        } catch (Exception e) {
            BlkiLog.error("setButtonView.error", e);
        }
    }

    /**
     * enabled controls visibility; on chooses between the full-strength and the off icon. The view
     * id is resolved from <groupName>_icon.
     */
    private void setGroupIconView(String groupName, boolean enabled, boolean on) {
        BlkiLog.debug("setGroupIconView: groupName=%s, visible=%b, on=%b", groupName, enabled, on);
        try {
            String resIdentifier = groupName + "_icon";
            int resId = context.getResources().getIdentifier(resIdentifier, "id", context.getPackageName());
            ImageView imageView = mView.findViewById(resId);
            if (imageView != null) {
                if (enabled) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(on ? R.drawable.ic_wifi_strength_4_black_24dp : R.drawable.ic_wifi_strength_off_black_24dp);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            BlkiLog.error("setButtonView.error", e);
        }
    }

    /**
     * Acts only when the caller is the smartbeacon or eventbeacon group, because the frame
     * checkboxes and the primary-advertising checkbox live in those two groups. Icon visibility
     * follows the caller's groupEnabled, so an eventbeacon update with groupEnabled false also
     * hides the smartbeacon, ibeacon and eddystone icons.
     */
    private void updateGroupIcons(String callerGroupName, boolean groupEnabled) {
        BlkiLog.debug("updateGroupIcons: callerGroupName=%s, groupEnabled=%b, isEventBeacon=%b", callerGroupName, groupEnabled, isEventBeacon);

        if (callerGroupName.equals("smartbeacon") || callerGroupName.equals("eventbeacon")) {
            // The smartbeacon icon is on when the iBeacon box or any of frames 1 to 3 is checked.
            // On an event beacon, checking primary advertising off turns it off regardless of the
            // frames.
            boolean smartbeaconEnabled = groupEnabled &&
                    (isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_ibeacon) ||
                    isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame1) ||
                    isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame2) ||
                    isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame3)) &&
                    (!isEventBeacon || !isCheckBoxChecked(R.id.eventbeacon_primary_advertising_off_check));
            setGroupIconView("smartbeacon", groupEnabled, smartbeaconEnabled);
        }

        if (callerGroupName.equals("smartbeacon") || callerGroupName.equals("eventbeacon")) {
            boolean ibeaconEnabled = groupEnabled &&
                    (isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_ibeacon)) &&
                    (!isEventBeacon || !isCheckBoxChecked(R.id.eventbeacon_primary_advertising_off_check));
            setGroupIconView("ibeacon", groupEnabled, ibeaconEnabled);
        }

        if (callerGroupName.equals("smartbeacon") || callerGroupName.equals("eventbeacon")) {
            // Unlike the smartbeacon icon, only frames 1 to 3 count here, not the iBeacon frame,
            // and the device must also report isSmartBeacon.
            boolean eddystoneEnabled = groupEnabled &&
                    (mWelnovan.isSmartBeacon()) &&
                    (isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame1) ||
                    isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame2) ||
                    isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame3)) &&
                    (!isEventBeacon || !isCheckBoxChecked(R.id.eventbeacon_primary_advertising_off_check));

            setGroupIconView("eddystone_values", groupEnabled, eddystoneEnabled);
        }

        if (callerGroupName.equals("eventbeacon")) {
            // The eventbeacon icon is only lit when the device is an event beacon and the group
            // was read.
            boolean groupIconEnabled = groupEnabled && isEventBeacon;
            setGroupIconView("eventbeacon", groupEnabled, groupIconEnabled);
        }
    }



    private void setVisibility(int id, int visibility) {
        try {
            View view = mView.findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        } catch (Exception e) {
            BlkiLog.error("setButtonView.error", e);
        }
    }

    /**
     * Builds the resource name from the status enum's text, e.g. configure_error_code_<status>.
     * Every ResponseStatus value needs a matching string: a missing one resolves to id 0, and
     * getString then throws Resources.NotFoundException.
     */
    private String getStatusText(ResponseStatus responseStatus) {
        String resIdentifier = String.format(Locale.getDefault(), "configure_error_code_%s", responseStatus.toString());
        @StringRes int resId = context.getResources().getIdentifier(resIdentifier, "string", context.getPackageName());
        return context.getString(resId);
    }

    /**
     * Hides the device info rows and all groups, then hides the four group icons; it does not
     * touch colours or listeners.
     */
    private void hideGroups() {
        setVisibility(R.id.device_firmware_label, View.GONE);
        setVisibility(R.id.device_firmware_value, View.GONE);

        setVisibility(R.id.device_type_label, View.GONE);
        setVisibility(R.id.device_type_value, View.GONE);

        setVisibility(R.id.device_hardware_label, View.GONE);
        setVisibility(R.id.device_hardware_value, View.GONE);

        setVisibility(R.id.group_device, View.GONE);
        setVisibility(R.id.group_update, View.GONE);

        setVisibility(R.id.group_general, View.GONE);
        setVisibility(R.id.group_securebeacon, View.GONE);

        setVisibility(R.id.group_smartbeacon, View.GONE);

        setVisibility(R.id.group_ibeacon, View.GONE);
        setVisibility(R.id.group_eddystone_values, View.GONE);


        setVisibility(R.id.group_eddystone_actions, View.GONE);
        setVisibility(R.id.group_eventbeacon, View.GONE);

        setVisibility(R.id.group_energysave, View.GONE);

        setVisibility(R.id.group_actions, View.GONE);

        setVisibility(R.id.group_calibration, View.GONE);

        //icon
        setGroupIconView("smartbeacon", false, false);
        setGroupIconView("ibeacon", false, false);
        setGroupIconView("eddystone_values", false, false);
        setGroupIconView("eventbeacon", false, false);
    }

    /**
     * Greys every group and action button and removes their click listeners, so nothing can be
     * started until values are read again.
     */
    private void resetButtons() {
        BlkiLog.info("resetButtons");

        updateGroup("update", false, false);
        ((CheckBox) mView.findViewById(R.id.update_switch_check)).setOnCheckedChangeListener(null);

        updateGroup("general", false, false);

        updateGroup("smartbeacon", false, false);

        updateGroup("ibeacon", false, false);

        updateGroup("eddystone_values", false, false);

        updateGroup("eddystone_actions", false, false);
        setButtonView(R.id.eddystone_actions_reset_button, false);
        setButtonView(R.id.eddystone_actions_lock_button, false);

        updateGroup("eventbeacon", false, false);

        updateGroup("energysave", false, false);
        setButtonView(R.id.energysave_button, false);

        updateGroup("actions", false, false);
        setButtonView(R.id.actions_rtc_sync_button, false);
        setButtonView(R.id.actions_secure_key_button, false);
        setButtonView(R.id.actions_secure_key_generate_button, false);
        setButtonView(R.id.actions_battery_type_button, false);
        setButtonView(R.id.actions_state_counter_button, false);
        setButtonView(R.id.actions_reboot_button, false);
        setButtonView(R.id.actions_factory_reset_button, false);
        setButtonView(R.id.actions_factory_update_button, false);
        setButtonView(R.id.actions_flash_reset_button, false);
        setButtonView(R.id.actions_firmware_image_reset_button, false);

        updateGroup("calibration", false, false);
        setButtonView(R.id.calibration_temperature_button, false);
        setButtonView(R.id.calibration_temperature_reset_button, false);
    }

    /**
     * Maps the tapped view id to a dialog title and text. The text defaults to the securebeacon
     * mode-changed prompt, which the general and update buttons keep. Help entries (dialogEnabled
     * false) show only an OK button and get no receiver, so they never trigger an action. An
     * unknown id logs and shows nothing.
     */
    private void showDialog(final int resId) {
        BlkiLog.info("showDialog: resId=%d", resId);

        int dialogTitleId;
        int dialogTextId = R.string.configure_general_securebeacon_mode_changed_prompt;
        boolean dialogEnabled = true;
        boolean readSuccess;

        switch (resId) {
            case R.id.general_button:
                dialogTitleId = R.string.configure_general;
                break;
            case R.id.actions_flash_reset_button:
                dialogTitleId = R.string.configure_actions_flash_reset;
                dialogTextId = R.string.configure_actions_flash_reset_prompt;
                break;
            case R.id.actions_firmware_image_reset_button:
                dialogTitleId = R.string.configure_actions_firmware_image_reset;
                dialogTextId = R.string.configure_actions_firmware_image_reset_prompt;
                break;
            case R.id.actions_factory_reset_button:
                dialogTitleId = R.string.configure_actions_factory_reset;
                dialogTextId = R.string.configure_actions_factory_reset_prompt;
                break;
            case R.id.actions_factory_update_button:
                dialogTitleId = R.string.configure_actions_factory_update;
                dialogTextId = R.string.configure_actions_factory_update_prompt;
                break;
            case R.id.actions_reboot_button:
                dialogTitleId = R.string.configure_actions_reboot;
                dialogTextId = R.string.configure_actions_reboot_prompt;
                break;
            case R.id.eddystone_actions_lock_button:
                dialogTitleId = R.string.configure_eddystone_actions_lock;
                dialogTextId = R.string.configure_eddystone_actions_lock_prompt;
                break;
            case R.id.eddystone_actions_reset_button:
                dialogTitleId = R.string.configure_eddystone_actions_reset;
                dialogTextId = R.string.configure_eddystone_actions_reset_prompt;
                break;
            case R.id.actions_secure_key_button:
                dialogTitleId = R.string.configure_actions_secure_key;
                dialogTextId = R.string.configure_actions_secure_key_prompt;
                break;
            case R.id.update_button:
                dialogTitleId = R.string.configure_update;
                break;
            case R.id.smartbeacon_beacon_settings_daytime_help:
                dialogTitleId = R.string.configure_smartbeacon_beacon_settings_daytime;
                dialogTextId = R.string.configure_smartbeacon_beacon_settings_daytime_help;
                dialogEnabled = false;
                break;
            case R.id.smartbeacon_beacon_settings_frames_help:
                dialogTitleId = R.string.configure_smartbeacon_beacon_settings_frames;
                dialogTextId = R.string.configure_smartbeacon_beacon_settings_frames_help;
                dialogEnabled = false;
                break;
            case R.id.general_securebeacon_mode_help:
                dialogTitleId = R.string.configure_general_securebeacon_mode;
                dialogTextId = R.string.configure_general_securebeacon_mode_help;
                dialogEnabled = false;
                break;
            case R.id.securebeacon_sync_warning:
                dialogTitleId = R.string.configure_securebeacon_sync;
                dialogTextId = R.string.configure_securebeacon_sync_warning;
                dialogEnabled = false;
                break;
            case R.id.smartbeacon_beacon_settings_selected_type_help:
                dialogTitleId = R.string.configure_smartbeacon_beacon_settings_selected_type;
                dialogTextId = R.string.configure_smartbeacon_beacon_settings_selected_type_help;
                dialogEnabled = false;
                break;
            case R.id.actions_state_counter_help:
                dialogTitleId = R.string.configure_actions_state_counter;
                // The help text depends on whether the connection counter row is currently
                // visible.
                readSuccess = mView.findViewById(R.id.actions_state_counter_connections).getVisibility() == View.VISIBLE;
                dialogTextId = readSuccess ? R.string.configure_actions_state_counter_help_connections : R.string.configure_actions_state_counter_help;
                dialogEnabled = false;
                break;
            default:
                BlkiLog.error("showDialog.error: no dialog info found");
                return;
        }

        Intent intent = new Intent(context, DialogActivity.class);
        // NEW_TASK allows starting the activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_DIALOGTITLE", context.getString(dialogTitleId));
        intent.putExtra("EXTRA_DIALOGTEXT", context.getString(dialogTextId));
        intent.putExtra("EXTRA_POSBUTTONTEXT", context.getString(R.string.dialog_ok));

        if (dialogEnabled) {
            intent.putExtra("EXTRA_NEGBUTTONTEXT", context.getString(R.string.dialog_cancel));
            // With a null handler, onReceiveResult runs on whichever thread calls send(). The
            // Handler created below binds to that thread's Looper.
            intent.putExtra("EXTRA_RECEIVER", new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Only result code 1 starts the action; any other code does nothing.
                    if (resultCode == 1) {
                        try {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    switch (resId) {
                                        case R.id.actions_flash_reset_button:
                                            makeFlashReset();
                                            break;
                                        case R.id.actions_firmware_image_reset_button:
                                            makeFirmwareImageReset();
                                            break;
                                        case R.id.actions_factory_reset_button:
                                            makeFactoryReset();
                                            break;
                                        case R.id.actions_factory_update_button:
                                            makeFactoryDataUpdate();
                                            break;
                                        case R.id.actions_reboot_button:
                                            makeReboot();
                                            break;
                                        case R.id.eddystone_actions_lock_button:
                                            setEddystoneLock(false);
                                            break;
                                        case R.id.eddystone_actions_reset_button:
                                            setEddystoneReset();
                                            break;
                                        case R.id.actions_secure_key_button:
                                            setSecureKey();
                                            break;
                                        case R.id.general_button:
                                            callGroupActions(resId);
                                            break;
                                        case R.id.update_button:
                                            saveUpdateData();
                                            break;
                                        default:
                                            BlkiLog.error("showDialog.onReceiveResult.error: no result action found");
                                    }
                                }
                            };
                            // run the action after a short delay
                            final Handler handler = new Handler();
                            // The action runs 200 ms after the result arrives.
                            handler.postDelayed(runnable, 200);
                        } catch (Exception e) {
                            BlkiLog.error("showDialog.onReceiveResult.runnable.error", e);
                        }
                    }
                }
            });
        }
        context.startActivity(intent);
    }

    /**
     * called when the connection to the welnovan is established
     */
    @Override
    protected void onWelnovanConnected() {
        // Connection callbacks can arrive after the fragment is detached; the guard keeps the view
        // and activity from being used then.
        BlkiLog.info("onWelnovanConnected.isFirstConnect=%b", isFirstConnect);

        if (!isAdded()) {
            BlkiLog.debug("onWelnovanConnected: ConfigureItemFragment is detached");
            return;
        }

        //update possibly changed values
        final String bluetoothDeviceName = mWelnovan.getBluetoothDeviceName();

        // A changed device name is taken over only if it passes BeaconValidator. In that case the
        // label and the stored item id are updated and a sync is started; an invalid name leaves
        // both unchanged.
        if (!bluetoothDeviceName.equals(mInfoScannerItem.getId()) && BeaconValidator.isValidId(bluetoothDeviceName)) {
            ((TextView) mView.findViewById(R.id.device_name_value)).setText(bluetoothDeviceName);
            mInfoScannerItem.setId(bluetoothDeviceName);
            BlkiLog.debug("onWelnovanConnected: deviceName changed => start sync including welnovan id");
            synchronize();
        }

        if (isFirstConnect) {
            isFirstConnect = false;
        }

        showFirmware();
        showType();
        showHardware();

        application.getMainReceiver().setStatus(R.string.configure_isconnected);

        // Values are read only after the device info rows and the connected status are set.
        readAllValues(true);

        mFloatingActionButton.show();

        // getActivity() is null when detached, in which case the menu is left as is.
        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    /**
     * called when the connection to the welnovan is disconnected
     */
    @Override
    protected void onWelnovanDisconnected(DisconnectReason disconnectReason) {
        BlkiLog.debug("onWelnovanDisconnected.reason=%s", disconnectReason);
        onWelnovanDisconnected(disconnectReason, true);
    }
}
