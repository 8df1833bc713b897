/*
 * A fragment-based settings screen with two click listeners for its views. The first listener
 * serves the daytime start and stop fields: it opens a DayTimePickerDialog seeded from the fields'
 * current text and writes the chosen hour and minute back as two-digit text. The second listener
 * dispatches on the clicked view's id, either to showDialog with that id or to a dedicated setter
 * such as setTxPower or setSmartKeySecureMode. Both listeners read the shared mView and mContext
 * fields, so those must be assigned before any click arrives.
 */
package com.welnovan.configurator.general;

import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.preferences.SharedPreferencesEditor;
import com.welnovan.configurator.util.DayTimePickerDialog;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.config.Welnovan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Deprecated
public class ConfigureItemFragmentOld extends FragmentWrapper {

    /**
     * These are public static final String constants, so Java inlines their values into any class
     * that reads them; changing a value means recompiling those classes too.
     */
    public static final String BLUKIICLOUD_FIELD_BLUETOOTH_INITIAL_ADVERTISING_INTERVAL = "adv_int";
    public static final String BLUKIICLOUD_FIELD_BLUETOOTH_TXPOWER = "tx_power";
    public static final String BLUKIICLOUD_FIELD_BLUETOOTH_TXPOWER_EDDYSTONE = "eddystone_tx_power";
    public static final String BLUKIICLOUD_FIELD_BLUETOOTH_ADVERTISING_CHANNELS = "adv_channel";
    public static final String BLUKIICLOUD_FIELD_WELNOVAN_SECURE_CONNECT = "secure_connect";
    public static final String BLUKIICLOUD_META_WELNOVAN_SECURE_KEY = "secure_key";
    public static final String BLUKIICLOUD_FIELD_BEACON_SETTINGS = "beacon_settings";
    public static final String BLUKIICLOUD_FIELD_IBEACON = "ibeacon";
    public static final String BLUKIICLOUD_FIELD_EDDYSTONE_UID = "eddystone_uid";
    public static final String BLUKIICLOUD_FIELD_EDDYSTONE_URL = "eddystone_url";
    /**
     * This format is filled with a status byte as two lowercase hex digits, so 0x0A gives
     * "configure_request_status_0a". Values below 0x10 get a leading zero.
     */
    private static final String REQUEST_STATUS_STRING_ID = "configure_request_status_%02x";
    /**
     * Anchored at both ends, this pattern matches only a whole string of three digits, a dot and
     * three digits. "003.000" matches, but "3.0" and "003.000b" do not.
     */
    private static final String REGEX_FIRMWARE_3_0 = "^(\\d{3}[.]\\d{3})$";
    private static final Logger logger = new Logger(ConfigureItemFragmentOld.class);

    private static final int SMARTBEACON_FRAME_FIXED_IBEACON = 0x80;

    private static final String TAG_INITIALIZED = "INITIALIZED";
    private static final String TAG_LOCKED = "LOCKED";
    private static final String BEACON_TYPE_INFO = "INFO";
    private static final String BEACON_TYPE_EDDYSTONE = "EDDYSTONE";
    private FloatingActionButton mFloatingActionButton;
    private View mView;
    private Context mContext;
    /**
     * This stays null until something assigns it, so any reader must handle the null case.
     */
    private String mFirmware = null;
    private InfoScannerItem mInfoScannerItem;
    /**
     * Each fragment instance creates its own SettingsCommands object when it is constructed.
     */
    private SettingsCommands settingsCommands = new SettingsCommands();
    private WelnovanCloud mWelnovanCloud;
    private Welnovan mWelnovan;
    /**
     * These package-private flags all start false and are not changed by the listeners shown here.
     */
    boolean isFirstConnect = false;
    boolean isAdvancedMode = false;
    boolean isAdminMode = false;
    BluetoothDevice mBluetoothDevice;
    /**
     * The list starts empty on each instance and is not filled by the listeners here.
     */
    List<String> difWelnovanCloudFields = new ArrayList<>();
    boolean isSmartKeyModeAuth = false;
    SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor();

    // Opens a time picker for the daytime start or stop fields and writes the chosen time back.
    View.OnClickListener dayTimeEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int hourId;
            int minuteId;
            int titleId;
            // The hour field and the minute field of a pair map to the same ids and title. Tapping
            // either one therefore opens a single picker that edits both fields.
            switch (v.getId()) {
                case R.id.beacon_settings_daytime_start_hour_edit:
                case R.id.beacon_settings_daytime_start_minute_edit:
                    hourId = R.id.beacon_settings_daytime_start_hour_edit;
                    minuteId = R.id.beacon_settings_daytime_start_minute_edit;
                    titleId = R.string.configure_beacon_settings_daytime_title_start;
                    break;
                case R.id.beacon_settings_daytime_stop_hour_edit:
                case R.id.beacon_settings_daytime_stop_minute_edit:
                    hourId = R.id.beacon_settings_daytime_stop_hour_edit;
                    minuteId = R.id.beacon_settings_daytime_stop_minute_edit;
                    titleId = R.string.configure_beacon_settings_daytime_title_stop;
                    break;
                // A view that is neither a start field nor a stop field returns before any dialog
                // is built, so attaching this listener elsewhere has no effect.
                default:
                    return;
            }
            // These lookups go through mView, so this listener only works once the fragment's view
            // has been inflated and stored.
            final EditText hour = (EditText) mView.findViewById(hourId);
            final EditText minute = (EditText) mView.findViewById(minuteId);
            // The picker's starting time is parsed from the fields with Integer.valueOf. Empty or
            // non-numeric text throws NumberFormatException here, before the dialog exists.
            DayTimePickerDialog timePickerDialog = new DayTimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int newHour, int newMinute) {
                    // Both values are zero-padded to two digits, so hour 7 with minute 5 is
                    // written back as "07" and "05". That text matches what Integer.valueOf reads
                    // on the next tap.
                    setEditText(hour.getId(), String.format(Locale.getDefault(), "%02d", newHour), 0);
                    setEditText(minute.getId(), String.format(Locale.getDefault(), "%02d", newMinute), 0);
                }
            }, Integer.valueOf(hour.getText().toString()), Integer.valueOf(minute.getText().toString()), true);
            // The title string is picked by the switch above, so the same picker shows a start
            // title or a stop title.
            timePickerDialog.setTitle(mContext.getString(titleId));
            timePickerDialog.show();
        }
    };

    /**
     * Each recognised id leads to exactly one action. Ids that match no case get only the debug
     * log line and nothing else, because the switch has no default branch.
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This logs the raw integer resource id, not its name, so matching a log line to a
            // view means looking the id up.
            logger.debug("onClick: " + view.getId());
            switch (view.getId()) {
                // Help icons and several action buttons share this group: secure key, factory
                // reset, Eddystone reset and reboot. They all call showDialog with the clicked id
                // instead of a setter, so showDialog must handle each of these ids.
                case R.id.welnovan_secure_key_button:
                case R.id.welnovan_factory_reset_button:
                case R.id.beacon_eddystone_reset_button:
                case R.id.smartkey_authenticate_help:
                case R.id.smartkey_button_help:
                case R.id.smartkey_convenience_help:
                case R.id.smartkey_pairing_help:
                case R.id.smartkey_reset_help:
                case R.id.smartkey_secure_help:
                case R.id.beacon_settings_frames_help:
                case R.id.beacon_settings_selected_type_help:
                case R.id.beacon_settings_daytime_help:
                case R.id.welnovan_reboot_button:
                case R.id.welnovan_reboot_counter_help:
                case R.id.welnovan_initiate_pairing_help:
                case R.id.bluetooth_limited_advertising_help:
                case R.id.bluetooth_current_connection_parameter_help:
                case R.id.bluetooth_delayed_connection_parameter_help:
                case R.id.bluetooth_connection_parameter_delay_help:
                case R.id.bluetooth_advertising_update_delay_help:
                case R.id.bluetooth_delayed_advertising_interval_help:
                case R.id.bluetooth_delayed_disconnect_help:
                    showDialog(view.getId());
                    break;
                case R.id.bluetooth_txpower_button:
                    setTxPower();
                    break;
                case R.id.bluetooth_initial_advertising_interval_button:
                    setInitialAdvertisingInterval();
                    break;
                case R.id.welnovan_rtc_sync_button:
                    setRTC();
                    break;
                case R.id.beacon_settings_button:
                    setSmartBeaconSettings();
                    break;
                case R.id.welnovan_secure_connect_button:
                    setSecureConnect();
                    break;
                // The reset button and the plain temperature button share setTemperature,
                // differing only in the boolean: true for reset, false otherwise.
                case R.id.welnovan_temperature_reset_button:
                    setTemperature(true);
                    break;
                case R.id.welnovan_temperature_button:
                    setTemperature(false);
                    break;
                case R.id.welnovan_led_button:
                    setLED();
                    break;
                case R.id.update_save_button:
                    saveUpdateData();
                    break;
                case R.id.update_switch_button:
                    switchUpdateData();
                    break;
                case R.id.welnovan_reboot_counter_button:
                    setResetRebootCounter();
                    break;
                case R.id.welnovan_initiate_pairing_button:
                    setInitiatePairing();
                    break;
                case R.id.beacon_ibeacon_button:
                    setIBeaconAdvertisement();
                    break;
                case R.id.beacon_eddystone_uid_button:
                    setEddystoneUID();
                    break;
                case R.id.beacon_eddystone_url_button:
                    setEddystoneUrl();
                    break;
                case R.id.beacon_eddystone_txpower_levels_button:
                    setEddystoneTxPowerLevels();
                    break;
                case R.id.beacon_eddystone_txpower_mode_button:
                    setEddystoneTxPowerMode();
                    break;
                // The lock button always passes true to setEddystoneLock, so no path in this
                // listener calls it with false.
                case R.id.beacon_eddystone_lock_button:
                    setEddystoneLock(true);
                    break;
                case R.id.smartkey_reset_button:
                    setSmartKeyModeReset();
                    break;
                case R.id.smartkey_convenience_button:
                    setSmartKeyConvenienceMode();
                    break;
                case R.id.smartkey_pairing_button:
                    setSmartKeyPairingMode();
                    break;
                case R.id.smartkey_secure_button:
                    setSmartKeySecureMode();
                    break;
                case R.id.smartkey_authenticate_button:
                    setSmartKeyAuthentication();
                    break;
                case R.id.smartkey_button_button:
                    setSmartKeyButton();
                    break;
                case R.id.bluetooth_limited_advertising_button:
                    setLimitedAdvertising();
                    break;
                case R.id.bluetooth_current_connection_parameter_button:
                    setCurrentConnectionParameter();
                    break;
                case R.id.bluetooth_delayed_connection_parameter_button:
                    setDelayedConnectionParameter();
                    break;
                case R.id.bluetooth_connection_parameter_delay_button:
                    setConnectionParameterDelay();
                    break;
                case R.id.bluetooth_advertising_update_delay_button:
                    setAdvertisingUpdateDelay();
                    break;
                case R.id.bluetooth_advertising_channels_button:
                    setAdvertisingChannels();
                    break;
                case R.id.bluetooth_delayed_advertising_interval_button:
                    setDelayedAdvertisingInterval();
                    break;
                // Each new button id must be added as its own case here. An id without a case is
                // silently ignored.
                case R.id.bluetooth_delayed_disconnect_button:
                    setDelayedDisconnect();
                    break;
            }
        }
    };
}
