/*
 * Drives a device configuration screen. Group panels, buttons, checkboxes and icons are found by
 * id, often through resource names built from a group name plus a suffix such as "_head",
 * "_button" or "_icon", and their colors and click listeners follow read results.
 * updateGroupAction feeds a read result into the ActionStatusGroup registered under the group's
 * button id. updateGroup then repaints the group frame, head and button, and updateGroupIcons
 * recomputes the status icons from the frame checkboxes. Confirmable actions go through
 * showDialog, which runs the chosen action 200 ms after a positive answer, and onWelnovanConnected
 * syncs the device name and starts the device reads on mWelnovan.
 */
package com.welnovan.configurator.general;

import android.content.Context;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.SmartKey;
import java.util.Locale;

/**
 * State is kept in plain fields shared by all helpers, so mView and mContext must be assigned
 * before any helper that looks up views or resources is called.
 */
public class ConfigureItemFragment extends FragmentWrapper {
    private final static Logger logger = new Logger(ConfigureItemFragment.class);

    /**
     * Root view for every findViewById lookup in this class; helpers skip an id whose view is not
     * found under it.
     */
    private View mView;
    /**
     * Used for resource lookups, string loading and starting DialogActivity; onWelnovanConnected
     * also casts it to MainActivity, so it must be one there.
     */
    private Context mContext;

    /**
     * Scanned item for the connected device; its id is compared with and replaced by the name the
     * device reports on connect.
     */
    private InfoScannerItem mInfoScannerItem;
    private Welnovan mWelnovan;
    /**
     * Stays null until assigned; getBeaconType reads its prefix, so it must be set before that
     * call.
     */
    private String mFirmware = null;
    /**
     * Its eddystone flag is one of the conditions that turns the eddystone_values icon on.
     */
    private SettingsCommands settingsCommands = new SettingsCommands();


    boolean isFirstConnect = false;
    /**
     * When true, a checked eventbeacon advertising-off box switches the smartbeacon, ibeacon and
     * eddystone icons to their off image, and the eventbeacon icon can show as on.
     */
    boolean isEventBeacon = false;

    /**
     * Keyed by the resource id of each group's "<group>_button" view, as produced by
     * getActionStatusGroupIdByName, not by the group name itself.
     */
    SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<ActionStatusGroup>();

    /**
     * Reset to false on every connect in onWelnovanConnected.
     */
    boolean isSmartKeyModeAuth = false;

    /**
     * Pairs a display label with the integer sent to or read from the device; setSpinnerSelection
     * matches on the value, and toString returns only the label.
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
     * Maps the firmware prefix to a beacon type: "002..." gives "BEACON_SMART", "003..." gives
     * "BEACON_SENSOR", and any other prefix gives null, which callers must handle.
     */
    private String getBeaconType() {
        if (mFirmware.startsWith("002")) {
            return "BEACON_SMART";
        } else if (mFirmware.startsWith("003")) {
            return "BEACON_SENSOR";
        } else {
            return null;
        }
    }

    /**
     * Linear search for the first item whose value equals the argument; when nothing matches, the
     * current selection is left unchanged. Every item must be a SpinnerItem, or the cast fails.
     */
    private void setSpinnerSelection(Spinner spinner, int value) {
        logger.debug("setSpinnerSelection: value=" + value);
        for (int i = 0; i < spinner.getCount(); i++) {
            int spinnerValue = ((SpinnerItem) spinner.getItemAtPosition(i)).getValue();
            if (spinnerValue == value) {
                logger.debug("setSpinnerSelection: pos=" + i);
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Resolves the id at runtime from a name, for example "general" to the id of general_button;
     * getIdentifier returns 0 when no such id exists, and the map lookup then finds no group.
     */
    private int getActionStatusGroupIdByName(String groupName) {
        return mContext.getResources().getIdentifier(groupName + "_button", "id", mContext.getPackageName());
    }

    /**
     * Records one action's read result in its group and repaints the group from the group's
     * combined state, so a single failed action does not decide the color alone.
     */
    private void updateGroupAction(String groupName, String action, boolean success, boolean different) {
        logger.debug("updateGroupAction: groupName=" + groupName + ", enabled=" + success + ", different=" + different);

        ActionStatusGroup g = actionStatusGroupMap.get(getActionStatusGroupIdByName(groupName));
        if (g != null) {
            // Any read that differs from the shown value marks the whole device as not up to date;
            // a matching read leaves that flag as it was.
            if (different) {
                setDeviceUpToDate(false);
            }
            setUpdateGroup(false);
            g.setReadStates(action, success, different);
            // Passes the aggregate results from the group, not the success and different arguments
            // of this one action.
            updateGroup(groupName, g.isReadSuccess(), g.isReadDifferent());
        } else {
            logger.error("updateGroupAction.error: group not found: groupName=" + groupName + ", action=" + action );
        }
    }

    private void updateGroup(String groupName, boolean success, boolean different) {
        logger.debug("updateGroup: groupName=" + groupName + ", enabled=" + success + ", different=" + different);

        // Three-way choice: a failed or disabled group is light grey whatever "different" says; a
        // successful group is yellow when a value differs and cyan when all match.
        int colorId = (success) ? (different) ? R.color.welnovan_yellow : R.color.welnovan_cyan : R.color.welnovan_lightgrey;
        int color = mContext.getResources().getColor(colorId);
        int id;

        id = mContext.getResources().getIdentifier("group_" + groupName, "id", mContext.getPackageName());
        View viewGroup = mView.findViewById(id);
        if (viewGroup != null) {
            // Assumes the background is a GradientDrawable; any other drawable makes the cast
            // throw, and this method has no catch.
            GradientDrawable background = (GradientDrawable) viewGroup.getBackground();
            if (background != null) {
                // The outer group view only gets a 2 px outline in the color, while the head and
                // button further down are filled with it.
                background.setStroke(2, color);
            }
        }

        id = mContext.getResources().getIdentifier(groupName + "_head", "id", mContext.getPackageName());
        View viewHead = mView.findViewById(id);
        if (viewHead != null) {
            GradientDrawable background = (GradientDrawable) viewHead.getBackground();
            if (background != null) {
                background.setColor(color);
            }
        }

        id = mContext.getResources().getIdentifier(groupName + "_button", "id", mContext.getPackageName());
        View viewButton = mView.findViewById(id);
        if (viewButton != null) {
            GradientDrawable background = (GradientDrawable) viewButton.getBackground();
            if (background != null) {
                background.setColor(color);
            }
            // Removing the listener when the read failed makes the group button unclickable as
            // well as grey.
            viewButton.setOnClickListener((success) ? mOnClick : null);
        }

        // Icons are refreshed after the colors, with the same success flag, so icon visibility
        // follows the group state.
        updateGroupIcons(groupName, success);
    }

    /**
     * Index 0 colors the label yellow when modified and blue otherwise; any other index greys it.
     */
    @Deprecated
    private void setLabel(int id, int index, boolean modified) {
        TextView textView = (TextView) mView.findViewById(id);
        if (textView != null) {
            int color = (index == 0) ? (modified) ? R.color.welnovan_yellow : R.color.welnovan_blue : R.color.welnovan_lightgrey;
            textView.setTextColor(mContext.getResources().getColor(color));
        }
    }

    /**
     * Only index 0 with non-null text writes and enables the field; any other case disables it and
     * leaves its previous text in place.
     */
    private void setEditText(int id, String text, int index) {
        try {
            TextView editText = (TextView) mView.findViewById(id);
            if (editText != null) {
                if (index == 0 && text != null) {
                    editText.setText(text);
                    editText.setEnabled(true);
                } else {
                    editText.setEnabled(false);
                }
            }
        } catch (Exception e) {
            logger.error("setEditText.error: " + e.getMessage());
        }
    }

    private void setCheckBox(int id, boolean checked, boolean enabled) {
        try {
            CheckBox checkBox = (CheckBox) mView.findViewById(id);
            if (checkBox != null) {
                checkBox.setEnabled(enabled);
                checkBox.setChecked(checked);
            }
        } catch (Exception e) {
            logger.error("setCheckBox.error: " + e.getMessage());
        }
    }

    /**
     * A missing or disabled checkbox counts as unchecked, so disabled frame options never turn an
     * icon on.
     */
    private boolean isCheckBoxChecked(int id) {
        try {
            CheckBox checkBox = (CheckBox) mView.findViewById(id);
            if (checkBox != null && checkBox.isEnabled()) {
                return checkBox.isChecked();
            }
        } catch (Exception e) {
            logger.error("isCheckBoxChecked.error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Legacy form: index 0 means enabled, and any other index greys the button; resetButtons
     * passes 1 to disable.
     */
    @Deprecated
    private void setButtonView(int id, int index) {
        setButtonView(id, (index == 0));
    }

    /**
     * Enabled when the index is 0 or the "same" flag is set, so a non-zero index with same=true
     * still counts as enabled.
     */
    @Deprecated
    private void setButtonView(int id, int index, boolean same) {
        setButtonView(id, (index == 0 || same));
    }


    private void setButtonView(int id, boolean enabled) {
        setButtonView(id, enabled, false);
    }

    /**
     * Uses the same grey, yellow and cyan rules as updateGroup, applied to a single button's fill.
     */
    private void setButtonView(int id, boolean enabled, boolean different) {
        try {
            Button button = (Button) mView.findViewById(id);
            if (button != null) {
                int colorId = (enabled) ? (different) ? R.color.welnovan_yellow : R.color.welnovan_cyan : R.color.welnovan_lightgrey;
                int color = mContext.getResources().getColor(colorId);
                GradientDrawable background = (GradientDrawable) button.getBackground();
                if (background != null) {
                    background.setColor(color);
                }
                // Click handling follows the enabled state, so a grey button never reaches
                // mOnClick.
                button.setOnClickListener((enabled) ? mOnClick : null);
            }
        } catch (Exception e) {
            logger.error("setButtonView.error: " + e.getMessage());
        }
    }

    /**
     * "visible" decides whether the icon takes up layout space at all (GONE when false), and
     * "enabled" picks the on or off image.
     */
    private void setGroupIconView(String groupName, boolean visible, boolean enabled) {
        logger.debug("setGroupIconView: groupName=" + groupName + ", visible=" + visible + ", on=" + enabled);
        try {
            int id = mContext.getResources().getIdentifier(groupName + "_icon", "id", mContext.getPackageName());
            ImageView imageView = (ImageView) mView.findViewById(id);
            if (imageView != null) {
                if (visible) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource((enabled) ? R.drawable.ic_wifi_strength_4_black_24dp : R.drawable.ic_wifi_strength_off_black_24dp);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            logger.error("setButtonView.error: " + e.getMessage());
        }
    }

    /**
     * Each icon is shown whenever the calling group is enabled, but only drawn "on" when its
     * checkboxes allow it. For example, with smartbeacon enabled, the ibeacon box checked,
     * isEventBeacon true and advertising-off checked, the ibeacon icon is visible but shows the
     * off image.
     */
    private void updateGroupIcons(String groupName, boolean enabled) {
        logger.debug("updateGroupIcons: callerGroupName=" + groupName + ", groupEnabled=" + enabled + ", isEventBeacon=" + isEventBeacon);

        // Both the smartbeacon and eventbeacon groups refresh these icons, because the eventbeacon
        // advertising-off box feeds into each condition.
        if (groupName.equals("smartbeacon") || groupName.equals("eventbeacon")) {
            setGroupIconView("smartbeacon",
                    enabled,
                    enabled
                            && (isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_ibeacon) || isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame1) || isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame2) || isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame3))
                            && (!isEventBeacon || !isCheckBoxChecked(R.id.eventbeacon_primary_advertising_off_check)));
        }


        if (groupName.equals("smartbeacon") || groupName.equals("eventbeacon")) {
            // On only when the iBeacon frame box is checked and advertising is not switched off
            // for an event beacon.
            setGroupIconView("ibeacon",
                    enabled,
                    enabled
                            && isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_ibeacon)
                            && (!isEventBeacon || !isCheckBoxChecked(R.id.eventbeacon_primary_advertising_off_check)));
        }


        // Needs the device to support Eddystone, at least one of the three frame boxes checked,
        // and advertising not switched off for an event beacon.
        if (groupName.equals("smartbeacon") || groupName.equals("eventbeacon")) {
            setGroupIconView("eddystone_values",
                    enabled,
                    enabled
                            && settingsCommands.eddystone
                            && (isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame1) || isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame2) || isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame3))
                            && (!isEventBeacon || !isCheckBoxChecked(R.id.eventbeacon_primary_advertising_off_check)));
        }

        // Only an eventbeacon update touches this icon; it is on when the group is enabled and the
        // device is an event beacon.
        if (groupName.equals("eventbeacon")) {
            setGroupIconView("eventbeacon",
                    enabled,
                    enabled && isEventBeacon);
        }
    }

    private void setVisibility(int id, int visibility) {
        try {
            View view = mView.findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        } catch (Exception e) {
            logger.error("setButtonView.error: " + e.getMessage());
        }
    }

    /**
     * Masks the byte to 0-255 and formats it as two lowercase hex digits, so a status of 0x0A
     * becomes "configure_request_status_0a" and (byte) 0xC3, which is -61, becomes
     * "configure_request_status_c3".
     */
    private String getStatusText(byte status) {
        String resourceName = String.format(Locale.getDefault(), "configure_request_status_%02x", status & 0xFF);
        int stringId = mContext.getResources().getIdentifier(resourceName, "string", mContext.getPackageName());
        return mContext.getString(stringId);
    }

    /**
     * Greys every group and action button and removes their click listeners; the update switch
     * listener is also cleared, so toggling it runs nothing until a listener is set again.
     */
    private void resetButtons() {
        logger.info("resetButtons");

        // update-group
        updateGroup("update", false, false);
        ((CheckBox) mView.findViewById(R.id.update_switch_check)).setOnCheckedChangeListener(null);

        // general-group
        updateGroup("general", false, false);

        // smartbeacon-group
        updateGroup("smartbeacon", false, false);

        // ibeacon-group
        updateGroup("ibeacon", false, false);


        // eddystone_values-group
        updateGroup("eddystone_values", false, false);

        // eddystone_actions-group
        updateGroup("eddystone_actions", false, false);
        // Buttons inside a group are disabled one by one, because updateGroup only touches the
        // group's frame, head, main button and icons.
        setButtonView(R.id.eddystone_actions_reset_button, false);
        setButtonView(R.id.eddystone_actions_lock_button, false);

        // eventbeacon-group
        updateGroup("eventbeacon", false, false);

        // actions-group
        updateGroup("actions", false, false);
        setButtonView(R.id.actions_rtc_sync_button, false);
        setButtonView(R.id.actions_secure_key_button, false);
        setButtonView(R.id.actions_reboot_counter_button, false);
        setButtonView(R.id.actions_reboot_button, false);
        setButtonView(R.id.actions_factory_reset_button, false);

        // calibration-group
        updateGroup("calibration", false, false);
        setButtonView(R.id.calibration_temperature_button, false);
        setButtonView(R.id.calibration_temperature_reset_button, false);

        // bluetooth
        setButtonView(R.id.bluetooth_delayed_disconnect_button, 1);
        // Index 1 goes through the deprecated overload to enabled=false, so these buttons become
        // grey and unclickable.
        setButtonView(R.id.bluetooth_delayed_advertising_interval_button, 1);
        setButtonView(R.id.bluetooth_advertising_update_delay_button, 1);
        setButtonView(R.id.bluetooth_delayed_connection_parameter_button, 1);
        setButtonView(R.id.bluetooth_connection_parameter_delay_button, 1);
        setButtonView(R.id.bluetooth_current_connection_parameter_button, 1);
        setButtonView(R.id.bluetooth_limited_advertising_button, 1);
        setButtonView(R.id.welnovan_led_button, 1);
        setButtonView(R.id.welnovan_initiate_pairing_button, 1);

        // smartkey
        setButtonView(R.id.smartkey_reset_button, 1);
        // Same index-1 disabling as the bluetooth buttons, for the smart key actions.
        setButtonView(R.id.smartkey_convenience_button, 1);
        setButtonView(R.id.smartkey_pairing_button, 1);
        setButtonView(R.id.smartkey_secure_button, 1);
        setButtonView(R.id.smartkey_authenticate_button, 1);
        setButtonView(R.id.smartkey_button_button, 1);
    }


    /**
     * Builds either an information dialog with only an OK button or a confirmation dialog with OK
     * and Cancel, chosen by the clicked view id.
     */
    private void showDialog(int id) {
        logger.info("showDialog: resId=" + id);

        String titleText = "";
        String messageText = "";
        boolean negButton = false;

        // Help ids only set text, while destructive or saving actions also set negButton, which is
        // what later attaches the confirmation receiver.
        switch (id) {
            case R.id.general_securebeacon_mode_help:
                titleText = mContext.getString(R.string.configure_general_securebeacon_mode);
                messageText = mContext.getString(R.string.configure_general_securebeacon_mode_help);
                break;
            case R.id.securebeacon_sync_warning:
                titleText = mContext.getString(R.string.configure_securebeacon_sync);
                messageText = mContext.getString(R.string.configure_securebeacon_sync_warning);
                break;
            case R.id.smartbeacon_beacon_settings_selected_type_help:
                titleText = mContext.getString(R.string.configure_smartbeacon_beacon_settings_selected_type);
                messageText = mContext.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_help);
                break;
            case R.id.smartbeacon_beacon_settings_frames_help:
                titleText = mContext.getString(R.string.configure_smartbeacon_beacon_settings_frames);
                messageText = mContext.getString(R.string.configure_smartbeacon_beacon_settings_frames_help);
                break;
            case R.id.smartbeacon_beacon_settings_daytime_help:
                titleText = mContext.getString(R.string.configure_smartbeacon_beacon_settings_daytime);
                messageText = mContext.getString(R.string.configure_smartbeacon_beacon_settings_daytime_help);
                break;
            case R.id.eddystone_actions_reset_button:
                negButton = true;
                titleText = mContext.getString(R.string.configure_eddystone_actions_reset);
                messageText = mContext.getString(R.string.configure_eddystone_actions_reset_prompt);
                break;
            case R.id.eddystone_actions_lock_button:
                negButton = true;
                titleText = mContext.getString(R.string.configure_eddystone_actions_lock);
                messageText = mContext.getString(R.string.configure_eddystone_actions_lock_prompt);
                break;
            case R.id.actions_secure_key_button:
                negButton = true;
                titleText = mContext.getString(R.string.configure_actions_secure_key);
                messageText = mContext.getString(R.string.configure_actions_secure_key_prompt);
                break;
            case R.id.actions_reboot_counter_help:
                titleText = mContext.getString(R.string.configure_welnovan_reboot_counter);
                messageText = mContext.getString(R.string.configure_actions_reboot_counter_help);
                break;
            case R.id.actions_reboot_button:
                negButton = true;
                titleText = mContext.getString(R.string.configure_actions_reboot);
                messageText = mContext.getString(R.string.configure_actions_reboot_prompt);
                break;
            case R.id.actions_factory_reset_button:
                negButton = true;
                titleText = mContext.getString(R.string.configure_actions_factory_reset);
                messageText = mContext.getString(R.string.configure_actions_factory_reset_prompt);
                break;
            case R.id.bluetooth_delayed_disconnect_help:
                titleText = mContext.getString(R.string.configure_bluetooth_delayed_disconnect);
                messageText = mContext.getString(R.string.configure_bluetooth_delayed_disconnect_help);
                break;
            case R.id.bluetooth_delayed_advertising_interval_help:
                titleText = mContext.getString(R.string.configure_bluetooth_delayed_advertising_interval);
                messageText = mContext.getString(R.string.configure_bluetooth_delayed_advertising_interval_help);
                break;
            case R.id.bluetooth_advertising_update_delay_help:
                titleText = mContext.getString(R.string.configure_bluetooth_advertising_update_delay);
                messageText = mContext.getString(R.string.configure_bluetooth_advertising_update_delay_help);
                break;
            case R.id.bluetooth_delayed_connection_parameter_help:
                titleText = mContext.getString(R.string.configure_bluetooth_delayed_connection_parameter);
                messageText = mContext.getString(R.string.configure_bluetooth_delayed_connection_parameter_help);
                break;
            case R.id.bluetooth_connection_parameter_delay_help:
                titleText = mContext.getString(R.string.configure_bluetooth_connection_parameter_delay);
                messageText = mContext.getString(R.string.configure_bluetooth_connection_parameter_delay_help);
                break;
            case R.id.bluetooth_current_connection_parameter_help:
                titleText = mContext.getString(R.string.configure_bluetooth_current_connection_parameter);
                messageText = mContext.getString(R.string.configure_bluetooth_current_connection_parameter_help);
                break;
            case R.id.bluetooth_limited_advertising_help:
                titleText = mContext.getString(R.string.configure_bluetooth_limited_advertising);
                messageText = mContext.getString(R.string.configure_bluetooth_limited_advertising_help);
                break;
            case R.id.welnovan_initiate_pairing_help:
                titleText = mContext.getString(R.string.configure_welnovan_initiate_pairing);
                messageText = mContext.getString(R.string.configure_welnovan_initiate_pairing_help);
                break;
            case R.id.smartkey_reset_help:
                titleText = mContext.getString(R.string.configure_smartkey_reset);
                messageText = mContext.getString(R.string.configure_smartkey_reset_help);
                break;
            case R.id.smartkey_convenience_help:
                titleText = mContext.getString(R.string.configure_smartkey_convenience);
                messageText = mContext.getString(R.string.configure_smartkey_convenience_help);
                break;
            case R.id.smartkey_pairing_help:
                titleText = mContext.getString(R.string.configure_smartkey_pairing);
                messageText = mContext.getString(R.string.configure_smartkey_pairing_help);
                break;
            case R.id.smartkey_secure_help:
                titleText = mContext.getString(R.string.configure_smartkey_secure);
                messageText = mContext.getString(R.string.configure_smartkey_secure_help);
                break;
            case R.id.smartkey_authenticate_help:
                titleText = mContext.getString(R.string.configure_smartkey_authenticate);
                messageText = mContext.getString(R.string.configure_smartkey_authenticate_help);
                break;
            case R.id.smartkey_button_help:
                titleText = mContext.getString(R.string.configure_smartkey_button);
                messageText = mContext.getString(R.string.configure_smartkey_button_help);
                break;
            // The update and general buttons share the same prompt text; their confirmed actions
            // still differ in the result switch below.
            case R.id.update_button:
                negButton = true;
                titleText = mContext.getString(R.string.configure_update);
                messageText = mContext.getString(R.string.configure_general_securebeacon_mode_changed_prompt);
                break;
            case R.id.general_button:
                negButton = true;
                titleText = mContext.getString(R.string.configure_general);
                messageText = mContext.getString(R.string.configure_general_securebeacon_mode_changed_prompt);
                break;
            // An id without dialog text returns here, so no activity is started.
            default:
                logger.error("showDialog.error: no dialog info found");
                return;
        }

        Intent intent = new Intent(mContext, DialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a plain Context, and
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing DialogActivity in the task instead of
        // stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_DIALOGTITLE", titleText);
        intent.putExtra("EXTRA_DIALOGTEXT", messageText);
        intent.putExtra("EXTRA_POSBUTTONTEXT", mContext.getString(R.string.dialog_ok));

        if (negButton) {
            intent.putExtra("EXTRA_NEGBUTTONTEXT", mContext.getString(R.string.dialog_cancel));
            // Created with a null Handler, so onReceiveResult runs on whichever thread delivers
            // the result; the actual work is posted through a Handler below.
            ResultReceiver resultReceiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // 1 = positive button confirmed
                    if (resultCode == 1) {
                        try {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Only ids that set negButton can reach this switch, because
                                    // help dialogs get no receiver; general_button and
                                    // update_button lead to different actions despite sharing a
                                    // prompt.
                                    switch (id) {
                                        case R.id.general_button:
                                            callGroupActions(id);
                                            break;
                                        case R.id.eddystone_actions_reset_button:
                                            setEddystoneReset();
                                            break;
                                        case R.id.eddystone_actions_lock_button:
                                            setEddystoneLock(false);
                                            break;
                                        case R.id.actions_secure_key_button:
                                            setSecureKey();
                                            break;
                                        case R.id.actions_reboot_button:
                                            setReboot();
                                            break;
                                        case R.id.actions_factory_reset_button:
                                            setFactoryReset();
                                            break;
                                        case R.id.update_button:
                                            saveUpdateData();
                                            break;
                                        default:
                                            logger.error("showDialog.onReceiveResult.error: no result action found");
                                            break;
                                    }
                                }
                            };
                            // The chosen action runs 200 ms after the positive answer rather than
                            // inside onReceiveResult.
                            new Handler().postDelayed(runnable, 200);
                        } catch (Exception e) {
                            logger.error("showDialog.onReceiveResult.runnable.error: " + e.getMessage());
                        }
                    }
                }
            };
            intent.putExtra("EXTRA_RECEIVER", resultReceiver);
        }

        mContext.startActivity(intent);
    }

    /**
     * Called once a connection is up. It aligns the shown device name with the device, clears the
     * per-connection flags, and then starts the command-set, firmware and hardware reads in a
     * fixed order.
     */
    private void onWelnovanConnected() {
        logger.info("onWelnovanConnected.isFirstConnect=" + isFirstConnect);
        String receivedId = mWelnovan.getBluetoothDeviceName();
        String itemId = mInfoScannerItem.getId();
        // The reported name replaces the stored id only when it differs and passes
        // Util.isValidBeaconId; receivedId must be non-null, or equals throws.
        if (!receivedId.equals(itemId) && Util.isValidBeaconId(receivedId)) {
            TextView textview = (TextView) mView.findViewById(R.id.device_name_value);
            textview.setText(receivedId);
            mInfoScannerItem.setId(receivedId);
            ((MainActivity) mContext).invalidateOptionsMenu();
        }
        isFirstConnect = false;
        isSmartKeyModeAuth = false;

        // Shows the connected status before any read is started.
        MainReceiver.setStatus(R.string.configure_isconnected);
        mWelnovan.readBluetoothCommandSet();
        mWelnovan.readWelnovanCommandSet();
        mWelnovan.readSensorCommandSet();
        // The smart key command set is read only for discovery type "KEY". In that case mWelnovan
        // must be a SmartKey for the cast to succeed.
        if (mInfoScannerItem.getDiscoveryData().getType().equals("KEY")) {
            ((SmartKey) mWelnovan).readSmartKeyCommandSet();
        }
        // Firmware and hardware are requested after all command sets, including the smart key set
        // when it applies.
        mWelnovan.readDeviceFirmware();
        mWelnovan.readDeviceHardware();
    }

}
