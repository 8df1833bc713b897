/*
 * Configures a connected Welnovan device from a fragment's views: section init methods show or
 * hide panels according to the flags in settingsCommands and isAdvancedMode, and issue SDK reads
 * through SmartBeacon, SmartKey or mWelnovan. A view tag of "INITIALIZED" marks a panel whose
 * values were already requested, so repeat calls skip the read unless force is true. The small
 * setter helpers style labels, fields and buttons by an int flag where 0 means active and any
 * other value means disabled. Help and confirmation texts open DialogActivity by Intent, and a
 * confirmed destructive action runs through a ResultReceiver after a 200 ms delay.
 * onWelnovanConnected clears session flags and requests the command sets and firmware.
 */
package com.welnovan.configurator.general;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.SmartKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Marked deprecated, so the compiler warns at every use of this class from other code.
 */
@Deprecated
public class ConfigureItemFragmentOld extends FragmentWrapper {
    /**
     * One Logger per class; every helper below catches its own exceptions and reports them here
     * instead of letting them reach the UI thread.
     */
    private static final Logger logger = new Logger(ConfigureItemFragmentOld.class);

    /**
     * Used for strings, colors, resource lookup and starting DialogActivity. It must be set before
     * any init or dialog method runs, since none of them checks it for null.
     */
    private Context mContext;
    /**
     * Root view that every findViewById call searches. Its child views also carry the
     * "INITIALIZED" tags that record which sections have already been read.
     */
    private View mView;

    /**
     * Discovery result for the selected device; onWelnovanConnected reads its type to decide
     * whether the SmartKey command set is requested.
     */
    private InfoScannerItem mInfoScannerItem;
    /**
     * Connected SDK device handle. It is cast to SmartKey only when the discovery type is "KEY",
     * and isReady() decides whether SmartKey action buttons are active.
     */
    private Welnovan mWelnovan;
    /**
     * Firmware string that getBeaconType reads by prefix. It starts null and must be assigned
     * before getBeaconType is called.
     */
    private String mFirmware = null;

    /**
     * Holds the per-device command flags, such as welnovanEddystoneUid, eddystoneLock and the
     * smartKey ones, that decide which sections are shown.
     */
    private SettingsCommands settingsCommands = new SettingsCommands();

    /**
     * Cleared on every connection in onWelnovanConnected, after its value has been logged.
     */
    boolean isFirstConnect = false;
    /**
     * Gates the Eddystone lock-state, TX-power-levels and reset sections; while it is false those
     * views are set to GONE and nothing is read for them.
     */
    boolean isAdvancedMode = false;
    /**
     * Reset to false on each new connection, so any SmartKey authenticated state does not carry
     * over from a previous session.
     */
    boolean isSmartKeyModeAuth = false;



    /**
     * Pairs a display label with the numeric value the device uses. ArrayAdapter renders each
     * entry through toString(), which is why toString returns only the label.
     */
    private class SpinnerItem {
        private String mText;
        /**
         * For the TX-power-mode spinner this value is the list position, 0 (lowest) to 3 (high).
         */
        private int mValue;

        /**
         * Stores the label and value unchanged; neither is checked.
         */
        public SpinnerItem(String text, int value) {
            mText = text;
            mValue = value;
        }

        /**
         * Lets a caller recover the device value from the selected spinner item, without parsing
         * the label text.
         */
        public int getValue() {
            return mValue;
        }

        /**
         * Overrides Object.toString, which ArrayAdapter's default views call to get the text of
         * each row.
         */
        public String toString() {
            return mText;
        }
    }

    //region INITIALIZE VALUES

    private void initEddystoneValues(SmartBeacon welnovanBeacon, String type, boolean force) {
        // EDDYSTONE //
        if (type.equals("EDDYSTONE")) {
            // eddystone-lock-state
            View lockStateView = mView.findViewById(R.id.beacon_eddystone_lock);
            // Lock-state is an advanced-only section: outside advanced mode it is hidden, and
            // readEddystoneLockState is never issued for it.
            if (isAdvancedMode) {
                // Placeholders are written only before the first initialization and only into
                // empty fields, so text the user typed survives later refreshes.
                if (lockStateView.getTag() == null) {
                    EditText edit1 = (EditText) mView.findViewById(R.id.beacon_eddystone_lock_edit1);
                    if (edit1.getText().toString().isEmpty()) {
                        // The five fields take 8, 4, 4, 4 and 12 zero digits, which is 32 hex
                        // digits in total.
                        edit1.setText("00000000");
                    }
                    EditText edit2 = (EditText) mView.findViewById(R.id.beacon_eddystone_lock_edit2);
                    if (edit2.getText().toString().isEmpty()) {
                        edit2.setText("0000");
                    }
                    EditText edit3 = (EditText) mView.findViewById(R.id.beacon_eddystone_lock_edit3);
                    if (edit3.getText().toString().isEmpty()) {
                        edit3.setText("0000");
                    }
                    EditText edit4 = (EditText) mView.findViewById(R.id.beacon_eddystone_lock_edit4);
                    if (edit4.getText().toString().isEmpty()) {
                        edit4.setText("0000");
                    }
                    EditText edit5 = (EditText) mView.findViewById(R.id.beacon_eddystone_lock_edit5);
                    if (edit5.getText().toString().isEmpty()) {
                        edit5.setText("000000000000");
                    }
                }
                // With force false, the read goes out only the first time. Once the tag below is
                // set, later calls just keep the section visible.
                if (force || lockStateView.getTag() == null) {
                    welnovanBeacon.readEddystoneLockState();
                }
                // The tag is set even when the read was skipped, and it is the only thing that
                // stops a repeat read on the next call.
                lockStateView.setTag("INITIALIZED");
                lockStateView.setVisibility(View.VISIBLE);
            } else {
                lockStateView.setVisibility(View.GONE);
            }

            // eddystone-uid
            View uidView = mView.findViewById(R.id.beacon_eddystone_uid);
            // UID support depends on a command-set flag rather than on advanced mode, so the
            // section follows what the device reports.
            if (settingsCommands.welnovanEddystoneUid) {
                if (force || uidView.getTag() == null) {
                    welnovanBeacon.readEddystoneUID();
                }
                uidView.setTag("INITIALIZED");
                uidView.setVisibility(View.VISIBLE);
            } else {
                uidView.setVisibility(View.GONE);
            }

            // eddystone-url
            View urlView = mView.findViewById(R.id.beacon_eddystone_url);
            // The URL section has no gate, so for an Eddystone beacon it is always shown and read
            // on its first initialization.
            if (force || urlView.getTag() == null) {
                welnovanBeacon.readEddystoneUrl();
            }
            urlView.setTag("INITIALIZED");
            urlView.setVisibility(View.VISIBLE);

            // eddystone-tx-power-levels
            View txPowerLevelsView = mView.findViewById(R.id.beacon_eddystone_txpower_levels);
            // TX-power-levels is also advanced-only, under the same read-once-unless-forced rule
            // as the other sections.
            if (isAdvancedMode) {
                if (force || txPowerLevelsView.getTag() == null) {
                    welnovanBeacon.readEddystoneTxPowerLevels();
                }
                txPowerLevelsView.setTag("INITIALIZED");
                txPowerLevelsView.setVisibility(View.VISIBLE);
            } else {
                txPowerLevelsView.setVisibility(View.GONE);
            }

            // eddystone-tx-power-mode
            View txPowerModeView = mView.findViewById(R.id.beacon_eddystone_txpower_mode);
            // The adapter is created only on the first initialization, so the spinner is not
            // handed a new adapter (and its selection reset) on each refresh.
            if (txPowerModeView.getTag() == null) {
                // init tx power mode spinner
                List<SpinnerItem> txlist = new ArrayList<SpinnerItem>();
                // Items are added in ascending order, so each item's value equals its position:
                // lowest 0, low 1, medium 2, high 3.
                txlist.add(new SpinnerItem(mContext.getString(R.string.configure_beacon_eddystone_txpower_lowest), 0));
                txlist.add(new SpinnerItem(mContext.getString(R.string.configure_beacon_eddystone_txpower_low), 1));
                txlist.add(new SpinnerItem(mContext.getString(R.string.configure_beacon_eddystone_txpower_medium), 2));
                txlist.add(new SpinnerItem(mContext.getString(R.string.configure_beacon_eddystone_txpower_high), 3));
                // Uses getContext() here, while the labels come from mContext; both must be
                // non-null for this block to run.
                ArrayAdapter<SpinnerItem> txadapter = new ArrayAdapter<SpinnerItem>(getContext(), android.R.layout.simple_spinner_item, txlist);
                txadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner txspinner = (Spinner) mView.findViewById(R.id.beacon_eddystone_txpower_mode_spinner);
                txspinner.setAdapter(txadapter);
            }
            // The mode read is requested after the adapter exists, so the spinner already has
            // items when the value comes back.
            if (force || txPowerModeView.getTag() == null) {
                welnovanBeacon.readEddystoneTxPowerMode();
            }
            txPowerModeView.setTag("INITIALIZED");
            txPowerModeView.setVisibility(View.VISIBLE);

            // eddystone-reset
            View resetStateView = mView.findViewById(R.id.beacon_eddystone_reset);
            // The reset section is advanced-only. Its button state is set once, when the tag is
            // still null, and not on later calls.
            if (isAdvancedMode) {
                if (resetStateView.getTag() == null) {
                    // Inverts the flag into the enabled convention: when eddystoneLock is true, 1
                    // is passed and the button turns grey with no listener; when it is false, 0 is
                    // passed and the button turns cyan and clickable.
                    setButtonView(R.id.beacon_eddystone_reset_button, settingsCommands.eddystoneLock ? 1 : 0);
                }
                resetStateView.setTag("INITIALIZED");
                resetStateView.setVisibility(View.VISIBLE);
            } else {
                resetStateView.setVisibility(View.GONE);
            }

            // The Eddystone group is revealed only after all of its child sections have been
            // configured. For any other type string the method changes nothing.
            mView.findViewById(R.id.group_beacon_eddystone).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows each SmartKey section that its command flag allows. The whole group is hidden when no
     * flag is set. Action buttons are enabled only while mWelnovan.isReady() is true.
     */
    private void initSmartKeyValues(SmartKey key, boolean force) {
        // Becomes true as soon as any single section is shown, and it decides the visibility of
        // the whole group at the end.
        boolean show = false;

        // smartkey-mode
        View smartKeyModeView = mView.findViewById(R.id.smartkey_mode);
        if (settingsCommands.smartKeyMode) {
            // Only the mode and button sections issue reads here. This method never sets their
            // tags itself, so the getTag() check stays true on every call unless other code sets a
            // tag.
            if (force || smartKeyModeView.getTag() == null) {
                key.readMode();
            }
            smartKeyModeView.setVisibility(View.VISIBLE);
            show = true;
        } else {
            smartKeyModeView.setVisibility(View.GONE);
        }

        // smartkey-reset
        View smartKeyResetView = mView.findViewById(R.id.smartkey_reset);
        if (settingsCommands.smartKeyCommon) {
            // Passes 0 (active) when the device is ready and 1 otherwise, so calling this again
            // after readiness changes refreshes the button.
            setButtonView(R.id.smartkey_reset_button, mWelnovan.isReady() ? 0 : 1);
            // With help set to true, only the click listener is attached; the enabled argument and
            // the background color are ignored.
            setButtonView(R.id.smartkey_reset_help, 0, true);
            smartKeyResetView.setVisibility(View.VISIBLE);
            show = true;
        } else {
            smartKeyResetView.setVisibility(View.GONE);
        }

        // smartkey-convenience
        View smartKeyConvenienceView = mView.findViewById(R.id.smartkey_convenience);
        if (settingsCommands.smartKeyCommon) {
            setButtonView(R.id.smartkey_convenience_button, mWelnovan.isReady() ? 0 : 1);
            setButtonView(R.id.smartkey_convenience_help, 0, true);
            smartKeyConvenienceView.setVisibility(View.VISIBLE);
            show = true;
        } else {
            smartKeyConvenienceView.setVisibility(View.GONE);
        }

        // smartkey-pairing
        View smartKeyPairingView = mView.findViewById(R.id.smartkey_pairing);
        if (settingsCommands.smartKeyPairingMode) {
            setButtonView(R.id.smartkey_pairing_button, mWelnovan.isReady() ? 0 : 1);
            setButtonView(R.id.smartkey_pairing_help, 0, true);
            smartKeyPairingView.setVisibility(View.VISIBLE);
            show = true;
        } else {
            smartKeyPairingView.setVisibility(View.GONE);
        }

        // smartkey-secure
        View smartKeySecureView = mView.findViewById(R.id.smartkey_secure);
        if (settingsCommands.smartKeySecureMode) {
            setButtonView(R.id.smartkey_secure_button, mWelnovan.isReady() ? 0 : 1);
            setButtonView(R.id.smartkey_secure_help, 0, true);
            smartKeySecureView.setVisibility(View.VISIBLE);
            show = true;
        } else {
            smartKeySecureView.setVisibility(View.GONE);
        }

        // smartkey-authenticate
        View smartKeyAuthenticateView = mView.findViewById(R.id.smartkey_authenticate);
        if (settingsCommands.smartKeyAuthentication) {
            // Always writes the unsupported-mode text with enabled 0, so the field is enabled and
            // shows that text whatever the current authentication state is.
            setEditText(R.id.smartkey_authenticate_state_value, mContext.getString(R.string.configure_smartkey_authenticate_state_unsupported_mode), 0);
            smartKeyAuthenticateView.setVisibility(View.VISIBLE);
            show = true;
        } else {
            smartKeyAuthenticateView.setVisibility(View.GONE);
        }

        // smartkey-button
        View smartKeyButtonView = mView.findViewById(R.id.smartkey_button);
        if (settingsCommands.smartKeyButton) {
            // The button read follows the same read-once-unless-forced rule, but its action button
            // is restyled on every call.
            if (force || smartKeyButtonView.getTag() == null) {
                key.readButton();
            }
            setButtonView(R.id.smartkey_button_button, mWelnovan.isReady() ? 0 : 1);
            setButtonView(R.id.smartkey_button_help, 0, true);
            smartKeyButtonView.setVisibility(View.VISIBLE);
            show = true;
        } else {
            smartKeyButtonView.setVisibility(View.GONE);
        }

        // The group is hidden when every flag is false. For example, with only smartKeyButton set,
        // show becomes true and the group stays visible.
        mView.findViewById(R.id.group_smartkey).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps the firmware prefix to a beacon type: "002..." gives "EDDYSTONE", "003..." gives
     * "INFO", and anything else gives null. The prefix test is case-sensitive and checks only the
     * first three characters.
     */
    private String getBeaconType() {
        // Throws NullPointerException if mFirmware is still null at this point.
        if (mFirmware.startsWith("002")) {
            return "EDDYSTONE";
        } else if (mFirmware.startsWith("003")) {
            return "INFO";
        } else {
            return null;
        }
    }

    //endregion

    private void setLabel(int resId, int enabled, boolean selected){
        TextView textView = mView.findViewById(resId);
        if (textView != null) {
            // enabled 0 and selected gives yellow, enabled 0 and not selected gives blue, and any
            // other enabled value gives light grey whatever selected is.
            int color = enabled == 0 ? (selected ? R.color.welnovan_yellow : R.color.welnovan_blue) : R.color.welnovan_lightgrey;
            // Resources.getColor(int) is the single-argument form, which ignores the theme.
            textView.setTextColor(mContext.getResources().getColor(color));
        }
    }

    /**
     * Finds a TextView, so any subclass such as EditText works. An id missing from the layout is
     * skipped silently.
     */
    private void setEditText(int resId, String value, int enabled){
        try {
            TextView editText = mView.findViewById(resId);
            if (editText != null) {
                // When disabled, or when the value is null, the old text is kept and the field is
                // only disabled, so null never clears what is shown.
                if (enabled != 0 || value == null) {
                    editText.setEnabled(false);
                } else {
                    editText.setText(value);
                    editText.setEnabled(true);
                }
            }
        } catch (Exception error) {
            // Any exception, for example a view with that id that is not a TextView and so fails
            // the cast, is logged and swallowed.
            logger.error("setEditText.error: " + error.getMessage());
        }
    }

    /**
     * Unlike the other helpers, this takes a boolean enabled in which true means active, not the
     * int form where 0 means active.
     */
    private void setCheckBox(int resId, boolean check, boolean enabled){
        try {
            CheckBox checkBox = mView.findViewById(resId);
            if (checkBox != null) {
                checkBox.setEnabled(enabled);
                checkBox.setChecked(check);
            }
        } catch (Exception error) {
            logger.error("setCheckBox.error: " + error.getMessage());
        }
    }

    /**
     * Convenience overload for action buttons; help is false, so the color and listener follow
     * enabled.
     */
    private void setButtonView(int resId, int enabled){
        setButtonView(resId, enabled, false);
    }

    /**
     * Shared by action buttons and help icons. mOnClick is the single click handler the listener
     * is set to.
     */
    private void setButtonView(int resId, int enabled, boolean help) {
        try {
            View view = mView.findViewById(resId);
            if (view != null) {
                // Help icons keep their existing background and are always clickable, and the
                // method returns before any styling.
                if (help) {
                    view.setOnClickListener(mOnClick);
                    return;
                }
                // 0 gives a cyan background with the click handler attached. Any other value gives
                // light grey and a null listener, which removes clicking.
                int color = enabled == 0 ? R.color.welnovan_cyan : R.color.welnovan_lightgrey;
                view.setBackgroundColor(mContext.getResources().getColor(color));
                view.setOnClickListener(enabled == 0 ? mOnClick : null);
            }
        } catch (Exception error) {
            logger.error("setButtonView.error: " + error.getMessage());
        }
    }

    /**
     * Builds a resource name from the status byte. The & 0xff turns the signed byte into 0..255,
     * so (byte)0x8A, which is -118, becomes 138 and then "configure_request_status_8a".
     */
    private String getStatusText(byte status){
        String resStr = String.format(Locale.getDefault(), "configure_request_status_%02x", Integer.valueOf(status & 0xff));
        // getIdentifier returns 0 when no string with that name exists, and getString(0) then
        // throws Resources.NotFoundException to the caller.
        int stringId = mContext.getResources().getIdentifier(resStr, "string", mContext.getPackageName());
        return mContext.getString(stringId);
    }

    /**
     * Puts every listed action button into the disabled state, grey with no listener. Help icons
     * are not touched, so they stay clickable.
     */
    private void resetButtons() {
        // BLUETOOTH
        setButtonView(R.id.bluetooth_delayed_disconnect_button, 1);
        setButtonView(R.id.bluetooth_initial_advertising_interval_button, 1);
        setButtonView(R.id.bluetooth_delayed_advertising_interval_button, 1);
        setButtonView(R.id.bluetooth_advertising_update_delay_button, 1);
        setButtonView(R.id.bluetooth_advertising_channels_button, 1);
        setButtonView(R.id.bluetooth_delayed_connection_parameter_button, 1);
        setButtonView(R.id.bluetooth_connection_parameter_delay_button, 1);
        setButtonView(R.id.bluetooth_current_connection_parameter_button, 1);
        setButtonView(R.id.bluetooth_txpower_button, 1);
        setButtonView(R.id.bluetooth_limited_advertising_button, 1);

        // WELNOVAN
        setButtonView(R.id.welnovan_secure_connect_button, 1);
        setButtonView(R.id.welnovan_secure_key_button, 1);
        setButtonView(R.id.welnovan_rtc_sync_button, 1);
        setButtonView(R.id.welnovan_led_button, 1);
        setButtonView(R.id.welnovan_temperature_button, 1);
        setButtonView(R.id.welnovan_temperature_reset_button, 1);
        setButtonView(R.id.welnovan_reboot_counter_button, 1);
        setButtonView(R.id.welnovan_reboot_button, 1);
        setButtonView(R.id.welnovan_factory_reset_button, 1);
        setButtonView(R.id.welnovan_initiate_pairing_button, 1);

        // BEACON
        setButtonView(R.id.beacon_settings_button, 1);

        // IBEACON
        setButtonView(R.id.beacon_ibeacon_button, 1);

        // EDDYSTONE
        setButtonView(R.id.beacon_eddystone_uid_button, 1);
        setButtonView(R.id.beacon_eddystone_url_button, 1);
        setButtonView(R.id.beacon_eddystone_txpower_levels_button, 1);
        setButtonView(R.id.beacon_eddystone_txpower_mode_button, 1);
        setButtonView(R.id.beacon_eddystone_lock_button, 1);
        setButtonView(R.id.beacon_eddystone_reset_button, 1);

        // SMARTKEY
        setButtonView(R.id.smartkey_reset_button, 1);
        setButtonView(R.id.smartkey_convenience_button, 1);
        setButtonView(R.id.smartkey_pairing_button, 1);
        setButtonView(R.id.smartkey_secure_button, 1);
        setButtonView(R.id.smartkey_authenticate_button, 1);
        setButtonView(R.id.smartkey_button_button, 1);

    }

    //region DIALOGS

    private void showDialog(final int resId){
        // Each case chooses a title and a body string. Only destructive actions set okCancel,
        // which adds a cancel button and a confirmation callback.
        logger.info("showDialog: resId="+resId);
        int titleId = 0;
        int textId = 0;
        boolean okCancel = false;
        // Ids match the ones the help and action buttons are registered with, so the same mOnClick
        // handler can pass its view id straight in here.
        switch (resId) {

            // BLUETOOTH
            case R.id.bluetooth_delayed_disconnect_help:
                titleId = R.string.configure_bluetooth_delayed_disconnect;
                textId = R.string.configure_bluetooth_delayed_disconnect_help;
                break;
            case R.id.bluetooth_delayed_advertising_interval_help:
                titleId = R.string.configure_bluetooth_delayed_advertising_interval;
                textId = R.string.configure_bluetooth_delayed_advertising_interval_help;
                break;
            case R.id.bluetooth_advertising_update_delay_help:
                titleId = R.string.configure_bluetooth_advertising_update_delay;
                textId = R.string.configure_bluetooth_advertising_update_delay_help;
                break;
            case R.id.bluetooth_delayed_connection_parameter_help:
                titleId = R.string.configure_bluetooth_delayed_connection_parameter;
                textId = R.string.configure_bluetooth_delayed_connection_parameter_help;
                break;
            case R.id.bluetooth_connection_parameter_delay_help:
                titleId = R.string.configure_bluetooth_connection_parameter_delay;
                textId = R.string.configure_bluetooth_connection_parameter_delay_help;
                break;
            case R.id.bluetooth_current_connection_parameter_help:
                titleId = R.string.configure_bluetooth_current_connection_parameter;
                textId = R.string.configure_bluetooth_current_connection_parameter_help;
                break;
            case R.id.bluetooth_limited_advertising_help:
                titleId = R.string.configure_bluetooth_limited_advertising;
                textId = R.string.configure_bluetooth_limited_advertising_help;
                break;

            // WELNOVAN
            case R.id.welnovan_secure_key_button:
                // The secure key, reboot, factory reset, Eddystone lock and Eddystone reset
                // buttons open a confirmation prompt; the other ids open plain help text.
                titleId = R.string.configure_welnovan_secure_key;
                textId = R.string.configure_welnovan_secure_key_prompt;
                okCancel = true;
                break;
            case R.id.welnovan_reboot_counter_help:
                titleId = R.string.configure_welnovan_reboot_counter;
                textId = R.string.configure_welnovan_reboot_counter_help;
                break;
            case R.id.welnovan_reboot_button:
                titleId = R.string.configure_welnovan_reboot;
                textId = R.string.configure_welnovan_reboot_prompt;
                okCancel = true;
                break;
            case R.id.welnovan_factory_reset_button:
                titleId = R.string.configure_welnovan_factory_reset;
                textId = R.string.configure_welnovan_factory_reset_prompt;
                okCancel = true;
                break;
            case R.id.welnovan_initiate_pairing_help:
                titleId = R.string.configure_welnovan_initiate_pairing;
                textId = R.string.configure_welnovan_initiate_pairing_help;
                break;

            // BEACON
            case R.id.beacon_settings_selected_type_help:
                titleId = R.string.configure_beacon_settings_selected_type;
                textId = R.string.configure_beacon_settings_selected_type_help;
                break;
            case R.id.beacon_settings_daytime_help:
                titleId = R.string.configure_beacon_settings_daytime;
                textId = R.string.configure_beacon_settings_daytime_help;
                break;
            case R.id.beacon_settings_frames_help:
                titleId = R.string.configure_beacon_settings_frames;
                textId = R.string.configure_beacon_settings_frames_help;
                break;

            // EDDYSTONE
            case R.id.beacon_eddystone_lock_button:
                titleId = R.string.configure_beacon_eddystone_lock;
                textId = R.string.configure_beacon_eddystone_lock_prompt;
                okCancel = true;
                break;
            case R.id.beacon_eddystone_reset_button:
                titleId = R.string.configure_beacon_eddystone_reset;
                textId = R.string.configure_beacon_eddystone_reset_prompt;
                okCancel = true;
                break;

            // SMARTKEY
            case R.id.smartkey_reset_help:
                titleId = R.string.configure_smartkey_reset;
                textId = R.string.configure_smartkey_reset_help;
                break;
            case R.id.smartkey_convenience_help:
                titleId = R.string.configure_smartkey_convenience;
                textId = R.string.configure_smartkey_convenience_help;
                break;
            case R.id.smartkey_pairing_help:
                titleId = R.string.configure_smartkey_pairing;
                textId = R.string.configure_smartkey_pairing_help;
                break;
            case R.id.smartkey_secure_help:
                titleId = R.string.configure_smartkey_secure;
                textId = R.string.configure_smartkey_secure_help;
                break;
            case R.id.smartkey_authenticate_help:
                titleId = R.string.configure_smartkey_authenticate;
                textId = R.string.configure_smartkey_authenticate_help;
                break;
            case R.id.smartkey_button_help:
                titleId = R.string.configure_smartkey_button;
                textId = R.string.configure_smartkey_button_help;
                break;
            default:
                // An unknown id is logged and no dialog is launched, so titleId and textId are
                // never passed to getString while they are still 0.
                logger.error("showDialog.error: no dialog info found");
                return;
        }

        // DialogActivity receives its whole dialog content through the extras below.
        Intent infoIntent = new Intent(mContext, DialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is what lets startActivity succeed when mContext is not an
        // Activity.
        infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        infoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        infoIntent.putExtra("EXTRA_DIALOGTITLE", mContext.getString(titleId));
        infoIntent.putExtra("EXTRA_DIALOGTEXT", mContext.getString(textId));
        infoIntent.putExtra("EXTRA_POSBUTTONTEXT", mContext.getString(R.string.dialog_ok));
        if (okCancel) {
            infoIntent.putExtra("EXTRA_NEGBUTTONTEXT", mContext.getString(R.string.dialog_cancel));
            // With a null Handler, onReceiveResult runs on whichever thread delivers the result.
            infoIntent.putExtra("EXTRA_RECEIVER", new ResultReceiver(null) {
                @Override protected void onReceiveResult (int resultCode, Bundle resultData){
                    // Only result code 1 triggers the action; any other code, such as a cancel,
                    // does nothing.
                    if (resultCode == 1) {
                        try {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The switch repeats the okCancel cases above, so every id
                                    // that gets a receiver has a matching action.
                                    switch (resId) {
                                        case R.id.welnovan_secure_key_button:
                                            setSecureKey();
                                            break;
                                        case R.id.welnovan_reboot_button:
                                            setReboot();
                                            break;
                                        case R.id.welnovan_factory_reset_button:
                                            setFactoryReset();
                                            break;
                                        case R.id.beacon_eddystone_lock_button:
                                            setEddystoneLock(false);
                                            break;
                                        case R.id.beacon_eddystone_reset_button:
                                            setEddystoneReset();
                                            break;
                                        default:
                                            logger.error("showDialog.onReceiveResult.error: no result action found");
                                            break;
                                    }
                                }
                            };
                            // new Handler() attaches to the Looper of the current thread. If that
                            // thread has none, the constructor throws, the catch below logs it,
                            // and the action does not run.
                            Handler handler = new Handler();
                            // The chosen action runs 200 ms after the confirmation arrives, on
                            // that Handler's thread.
                            handler.postDelayed(runnable, 200);
                        } catch (Exception error) {
                            logger.error("showDialog.onReceiveResult.runnable.error: "+error.getMessage());
                        }
                    }
                }
            });
        }
        // Launches the dialog for both kinds. A help dialog carries no receiver, so closing it has
        // no effect here.
        mContext.startActivity(infoIntent);
    }

    //endregion


    private void onWelnovanConnected() {
        // The value is logged before it is cleared, so the log shows what it was before this
        // connection.
        logger.info("onWelnovanConnected.isFirstConnect="+isFirstConnect);
        isFirstConnect = false;
        isSmartKeyModeAuth = false;
        // The status text is updated before any read is requested.
        MainReceiver.setStatus(R.string.configure_isconnected);
        // Command-set reads are requested first. The init methods above check the resulting flags
        // in settingsCommands, so the sections depend on them.
        mWelnovan.readBluetoothCommandSet();
        mWelnovan.readWelnovanCommandSet();
        mWelnovan.readSensorCommandSet();
        // The SmartKey cast happens only for a "KEY" discovery type, so any other device type
        // never reaches the cast.
        if (mInfoScannerItem.getDiscoveryData().getType().equals("KEY")) {
            ((SmartKey)mWelnovan).readSmartKeyCommandSet();
        }
        // Firmware is requested last. getBeaconType reads mFirmware, so Eddystone initialization
        // depends on this read having been answered.
        mWelnovan.readDeviceFirmware();
    }

}
