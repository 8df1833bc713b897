/*
 * Hosts the configuration screen for one connected device, linking user input on its views to
 * SmartBeacon commands and SmartBeacon callbacks back to the screen. Button clicks pass through a
 * prompt check and a group-action check before a switch on the view id picks the setter to run.
 * Check-box listeners and a time-picker listener rewrite fields and refresh group icons. Every
 * SmartBeacon callback is forwarded to a fragment method of its own. Each write result either
 * counts toward a named UI group, together with the setter that caused it, or is treated as a
 * one-off action. The listeners share mView, mContext and the mode flags declared here.
 */
package com.welnovan.configurator.general;

import android.app.TimePickerDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.preferences.SharedPreferencesEditor;
import com.welnovan.configurator.util.DayTimePickerDialog;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.EventBeaconSettings;
import com.welnovan.sdk.config.SmartBeacon;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

/**
 * Configuration screen for a connected welnovan device. It turns SmartBeacon connection, read and
 * write callbacks into calls on the fragment's own handlers, grouped by the UI group each value
 * belongs to.
 */
public class ConfigureItemFragment extends FragmentWrapper {

	private static final Logger logger = new Logger(ConfigureItemFragment.class);

	/**
	 * Group keys such as these are passed to updateGroupIcons and onWelnovanWriteDefault to name
	 * the UI group that a value or a write result belongs to.
	 */
	public static final String GROUP_UPDATE = "update";
	public static final String GROUP_SECUREBEACON = "securebeacon";
	public static final String GROUP_SMARTBEACON = "smartbeacon";
	public static final String GROUP_GENERAL = "general";
	public static final String GROUP_DEVICE = "device";
	public static final String GROUP_EDDYSTONE_VALUES = "eddystone_values";
	public static final String GROUP_EDDYSTONE_ACTIONS = "eddystone_actions";
	public static final String GROUP_GENERAL_ACTIONS = "actions";
	public static final String GROUP_CALIBRATION = "calibration";
	public static final String GROUP_EVENT_BEACON = "eventbeacon";
	public static final String GROUP_IBEACON = "ibeacon";

	private static final int SETTING_SECURE_CONNECT = 0x0100;
	/**
	 * Anchored at both ends, so only a whole string of four digits, a hyphen and three digits
	 * matches, as in "1234-567". Leading or trailing characters make the match fail.
	 */
	private static final String REGEX_HARDWARE = "^(\\d{4}[-]\\d{3})$";
	/**
	 * Also anchored: three digits, a literal dot and three digits, as in "003.001". The dot is
	 * escaped by the brackets, so "003x001" does not match.
	 */
	private static final String REGEX_FIRMWARE_3_0 = "^(\\d{3}[.]\\d{3})$";

	private Context mContext;
	private View mView;
	private Welnovan mWelnovan;
	private WelnovanCloud mWelnovanCloud;
	private InfoScannerItem mInfoScannerItem;
	private String mFirmware = null;
	private String mHardware = null;

	private SettingsCommands settingsCommands = new SettingsCommands();
	BluetoothDevice mBluetoothDevice;

	boolean isConnectionFailed = false;
	boolean isConnectionFailedLoadWelnovan = false;
	boolean isDisconnectedSecureBeaconModified = false;
	boolean isFirstConnect = false;
	boolean isAdvancedMode = false;
	boolean isAdminMode = false;
	boolean isGroupAdminMode = false;
	boolean isSecureConnect = false;
	boolean isSecureBeacon = false;
	boolean isEventBeacon = false;
	SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<>();
	boolean isSmartKeyModeAuth = false;

	private FloatingActionButton mFloatingActionButton;

	private static final String TAG_INITIALIZED = "INITIALIZED";
	private static final String TAG_LOCKED = "LOCKED";

	/**
	 * A format pattern that appends its argument as at least two lowercase hex digits, so 10 gives
	 * "configure_request_status_0a" and 255 gives "configure_request_status_ff".
	 */
	private static final String REQUEST_STATUS_STRING_ID = "configure_request_status_%02x";

	SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor();

	/**
	 * Switches the update data state first and rereads every value only after that, so the read
	 * follows the switch and does not run on the state it replaces.
	 */
	CompoundButton.OnCheckedChangeListener updateCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
			switchUpdateData(checked, false);
			readAllValues(true);
		}
	};
	/**
	 * The checked value is ignored. Any frame toggle only refreshes the smartbeacon group icons,
	 * passing true.
	 */
	CompoundButton.OnCheckedChangeListener frameCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
			updateGroupIcons(GROUP_SMARTBEACON, true);
		}
	};

	/**
	 * Maps a click on either field of a start or stop pair onto the whole pair, so one picker sets
	 * both the hour and the minute. A view with any other id returns before any lookup.
	 */
	View.OnClickListener dayTimeEditClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final int hourEditId;
			final int minuteEditId;
			int titleStrId;
			switch (view.getId()) {
				case R.id.smartbeacon_beacon_settings_daytime_start_hour_edit:
				case R.id.smartbeacon_beacon_settings_daytime_start_minute_edit:
					hourEditId = R.id.smartbeacon_beacon_settings_daytime_start_hour_edit;
					minuteEditId = R.id.smartbeacon_beacon_settings_daytime_start_minute_edit;
					titleStrId = R.string.configure_smartbeacon_beacon_settings_daytime_title_start;
					break;
				case R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit:
				case R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit:
					hourEditId = R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit;
					minuteEditId = R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit;
					titleStrId = R.string.configure_smartbeacon_beacon_settings_daytime_title_stop;
					break;
				default:
					return;
			}

			// Both fields are looked up again from mView on each click, so the picker always
			// starts from the text they show now.
			final EditText hourEdit = (EditText) mView.findViewById(hourEditId);
			final EditText minuteEdit = (EditText) mView.findViewById(minuteEditId);
			// The start values come from Integer.valueOf on the field text, so an empty or
			// non-numeric field throws NumberFormatException and no dialog opens.
			DayTimePickerDialog dialog = new DayTimePickerDialog(
					mContext,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker timePicker, int hour, int minute) {
							// %02d pads to two digits, so a chosen hour of 7 is written as "07"
							// and minute 5 as "05". This keeps the fields in the same two-digit
							// form they are parsed from.
							setEditText(hourEdit.getId(), String.format(Locale.getDefault(), "%02d", hour), 0);
							setEditText(minuteEdit.getId(), String.format(Locale.getDefault(), "%02d", minute), 0);
						}
					},
					Integer.valueOf(hourEdit.getText().toString()),
					Integer.valueOf(minuteEdit.getText().toString()),
					true);
			dialog.setTitle(mContext.getString(titleStrId));
			dialog.show();
		}
	};

	/**
	 * Handles clicks in a fixed order: showPrompt first, then callGroupActions, then the switch on
	 * the view id. A true result from either check consumes the click, so a button claimed by a
	 * prompt or a group action never reaches the switch. An id the switch does not list is
	 * ignored.
	 */
	View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			logger.debug("onClick: " + view.getId());
			if (showPrompt(view.getId())) return;

			if (callGroupActions(view.getId())) return;

			switch (view.getId()) {
				case R.id.bluetooth_current_connection_parameter_button:
					setCurrentConnectionParameter();
					break;

				case R.id.bluetooth_connection_parameter_delay_button:
					setConnectionParameterDelay();
					break;

				case R.id.bluetooth_advertising_update_delay_button:
					setAdvertisingUpdateDelay();
					break;

				case R.id.actions_reboot_counter_button:
					setResetRebootCounter();
					break;

				case R.id.actions_rtc_sync_button:
					setRTC();
					break;

				case R.id.welnovan_led_button:
					setLED();
					break;

				case R.id.securebeacon_sync_button:
					setSmartBeaconSecureSync();
					break;

				// Only the lock direction is wired here. The button always calls setEddystoneLock
				// with true.
				case R.id.eddystone_actions_lock_button:
					setEddystoneLock(true);
					break;

				// One setter serves both buttons. The flag is false for the calibrate button and
				// true for the reset button.
				case R.id.calibration_temperature_button:
					setTemperature(false);
					break;

				case R.id.calibration_temperature_reset_button:
					setTemperature(true);
					break;

				case R.id.smartkey_authenticate_button:
					setSmartKeyAuthentication();
					break;
				case R.id.smartkey_reset_button:
					setSmartKeyModeReset();
					break;
				case R.id.smartkey_pairing_button:
					setSmartKeyPairingMode();
					break;
				case R.id.smartkey_convenience_button:
					setSmartKeyConvenienceMode();
					break;
				case R.id.smartkey_secure_button:
					setSmartKeySecureMode();
					break;
				case R.id.smartkey_button_button:
					setSmartKeyButton();
					break;
				case R.id.bluetooth_limited_advertising_button:
					setLimitedAdvertising();
					break;
				case R.id.bluetooth_delayed_disconnect_button:
					setDelayedDisconnect();
					break;
				case R.id.welnovan_initiate_pairing_button:
					setInitiatePairing();
					break;
				case R.id.bluetooth_delayed_connection_parameter_button:
					setDelayedConnectionParameter();
					break;
				case R.id.bluetooth_delayed_advertising_interval_button:
					setDelayedAdvertisingInterval();
					break;

				// The update button saves the update data; it does not call readAllValues the way
				// the update switch listener does.
				case R.id.update_button:
					saveUpdateData();
					break;
			}
		}
	};

	/**
	 * Each override only forwards its arguments, unchanged, to a fragment method. All of the state
	 * handling lives in those methods, so a change in behaviour belongs there and not in this
	 * listener.
	 */
	private final SmartBeacon.OnConnectionListener onSmartBeaconConnectionListener =
			new SmartBeacon.OnConnectionListener() {
				@Override
				public void onConnected() {
					onWelnovanConnected();
				}

				@Override
				public void onDisconnected() {
					onWelnovanDisconnected();
				}

				@Override
				public void onConnectionFailed() {
					onWelnovanConnectionFailed();
				}

				// Unlike the other callbacks, these two hand a value back to SmartBeacon: the
				// device name and the secure key it asks the fragment for during connection.
				@Override
				public String onConnectionGetDeviceName() {
					return ConfigureItemFragment.this.onWelnovanConnectionGetDeviceName();
				}

				@Override
				public String onConnectionGetSecureKey() {
					return ConfigureItemFragment.this.onWelnovanConnectionGetSecureKey();
				}

				// The three command-set callbacks pass the command set and status straight
				// through; each has its own handler for the Bluetooth, device and sensor sets.
				@Override
				public void onReadBluetoothCommandSet(int commandSet, byte status) {
					onWelnovanReadBluetoothCommandSet(commandSet, status);
				}

				@Override
				public void onReadWelnovanCommandSet(int commandSet, byte status) {
					onWelnovanReadWelnovanCommandSet(commandSet, status);
				}

				@Override
				public void onReadSensorCommandSet(int commandSet, byte status) {
					onWelnovanReadSensorCommandSet(commandSet, status);
				}

				@Override
				public void onReadDeviceFirmware(String firmware, byte status) {
					onWelnovanReadFirmware(firmware, status);
				}

				@Override
				public void onReadDeviceHardware(String hardware, byte status) {
					onWelnovanReadHardware(hardware, status);
				}

				// Read callbacks that take a cloudData byte pass it on unchanged next to the
				// status, so the handler gets both results of the read.
				@Override
				public void onReadBluetoothInitialAdvertisingInterval(int initialAdvertisingInterval,
				                                                      byte status, byte cloudData) {
					onWelnovanReadInitialAdvertisingInterval(initialAdvertisingInterval, status, cloudData);
				}

				@Override
				public void onWriteBluetoothInitialAdvertisingInterval(byte status) {
					logger.debug("onWriteBluetoothInitialAdvertisingInterval: status=" + status);
					// A write result goes to onWelnovanWriteDefault with the group whose values it
					// belongs to and the name of the setter, so the initial advertising interval
					// counts toward the smartbeacon group while TX power and channels count toward
					// the general group.
					onWelnovanWriteDefault(status, GROUP_SMARTBEACON, "setInitialAdvertisingInterval");
				}

				@Override
				public void onReadBluetoothAdvertisingChannels(boolean channel37, boolean channel38, boolean channel39,
				                                               byte status, byte cloudData) {
					onWelnovanReadAdvertisingChannels(channel37, channel38, channel39, status, cloudData);
				}

				@Override
				public void onWriteBluetoothAdvertisingChannels(byte status) {
					logger.debug("onWriteBluetoothAdvertisingChannels: status=" + status);
					onWelnovanWriteDefault(status, GROUP_GENERAL, "setAdvertisingChannels");
				}

				@Override
				public void onReadBluetoothCurrentConnectionParameter(int minConnectionInterval,
				                                                      int maxConnectionInterval, int connectionLatency,
				                                                      byte status) {
					// Unlike most reads here, the current connection parameter read carries no
					// cloudData byte. Only the two intervals, the latency and the status are
					// forwarded.
					onWelnovanReadCurrentConnectionParameter(minConnectionInterval, maxConnectionInterval, connectionLatency, status);
				}

				@Override
				public void onWriteBluetoothCurrentConnectionParameter(byte status) {
					logger.debug("onWriteBluetoothCurrentConnectionParameter: status=" + status);
					// This write uses the overload that takes only the status, with no group key
					// or setter name, so the result is not counted toward any value group.
					onWelnovanWriteDefault(status);
				}

				@Override
				public void onReadBluetoothTxPower(short txPower, byte status, byte cloudData) {
					onWelnovanReadTxPower(txPower, status, cloudData);
				}

				@Override
				public void onWriteBluetoothTxPower(byte status) {
					logger.debug("onWriteBluetoothTxPower: status=" + status);
					onWelnovanWriteDefault(status, GROUP_GENERAL, "setTxPower");
				}

				@Override
				public void onWriteWelnovanFactoryReset(byte status) {
					logger.debug("onWriteWelnovanFactoryReset: status=" + status);
					onWelnovanWriteReset(status);
				}

				@Override
				public void onReadWelnovanRebootCounter(int rebootCounter, byte status) {
					onWelnovanReadRebootCounter(rebootCounter, status);
				}

				@Override
				public void onWriteWelnovanRebootCounterReset(byte status) {
					// Counter reset, reboot, RTC sync, temperature and the Eddystone lock, unlock
					// and reset are one-off actions, so their results go to onWelnovanWriteAction
					// and not to a value group.
					onWelnovanWriteAction(status);
				}

				@Override
				public void onWriteWelnovanReboot(byte status) {
					logger.debug("onWriteWelnovanReboot: status=" + status);
					onWelnovanWriteAction(status);
				}

				// The RTC value reaches the handler as a Calendar together with the status; this
				// listener does not convert it.
				@Override
				public void onReadWelnovanRTC(Calendar calendar, byte status) {
					onWelnovanReadRTC(calendar, status);
				}

				@Override
				public void onWriteWelnovanRTCSync(byte status) {
					logger.debug("onWriteWelnovanRTCSync: status=" + status);
					onWelnovanWriteAction(status);
				}

				@Override
				public void onReadWelnovanSecureConnect(boolean secureConnect, byte status, byte cloudData) {
					onWelnovanReadSecureConnect(secureConnect, status, cloudData);
				}

				@Override
				public void onWriteWelnovanSecureConnect(byte status) {
					logger.debug("onWriteWelnovanSecureConnect: status=" + status);
					// One secure connect write is reported twice, once for the smartbeacon group
					// and once for the event beacon group. Both groups then count the same result,
					// so removing either call would leave that group without it.
					onWelnovanWriteDefault(status, GROUP_SMARTBEACON, "setSecureConnect");
					onWelnovanWriteDefault(status, GROUP_EVENT_BEACON, "setSecureConnect");
				}

				@Override
				public void onWriteWelnovanSecureKey(byte status) {
					logger.debug("onWriteWelnovanSecureKey: status=" + status);
					// The action result is handled first. The save request below is broadcast
					// after it, whatever the status was, because the broadcast does not depend on
					// the status.
					onWelnovanWriteAction(status);

					// Request saving the config data with the sync flag set
					Bundle bundle = new Bundle();
					// The sync flag travels in the bundle under this extra key, and the broadcast
					// action string names the request to save the config data. A receiver must use
					// these same two literals to pick the request up.
					bundle.putBoolean("com.welnovan.configurator.EXTRA_SYNC", true);
					ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_SAVE_CONFIGDATA", bundle);
				}

				@Override
				public void onReadSensorTemperature(float temperature, byte status) {
					onWelnovanReadTemperature(temperature, status);
				}

				@Override
				public void onWriteSensorTemperature(byte status) {
					logger.debug("onWriteSensorTemperature: status=" + status);
					onWelnovanWriteAction(status);
				}

				@Override
				public void onReadSmartBeaconSettings(int selectedFrames, int advertisingType,
				                                      int dayTimeStartHour, int dayTimeStartMinute,
				                                      int dayTimeStopHour, int dayTimeStopMinute,
				                                      byte status, byte cloudData) {
					// Logs every decoded field before forwarding. The label
					// "selectedAdvertisingType" and "cloudStatus" differ from the parameter names
					// advertisingType and cloudData.
					logger.debug("onReadSmartBeaconSettings: selectedFrames=" + selectedFrames
							+ ", selectedAdvertisingType=" + advertisingType
							+ ", dayTimeStartHour=" + dayTimeStartHour
							+ ", dayTimeStartMinute=" + dayTimeStartMinute
							+ ", dayTimeStopHour=" + dayTimeStopHour
							+ ", dayTimeStopMinute=" + dayTimeStopMinute
							+ ", cloudStatus=" + cloudData);
					// The six values and both status bytes are forwarded in the same order in
					// which the callback received them.
					onSmartBeaconReadBeaconSettings(selectedFrames, advertisingType,
							dayTimeStartHour, dayTimeStartMinute, dayTimeStopHour, dayTimeStopMinute,
							status, cloudData);
				}

				@Override
				public void onWriteSmartBeaconSettings(byte status) {
					logger.debug("onWriteSmartBeaconSettings: status=" + status);
					onWelnovanWriteDefault(status, GROUP_SMARTBEACON, "setSmartBeaconSettings");
				}

				@Override
				public void onReadSmartBeaconSecureMode(boolean initiatorMode, boolean responderMode, byte status,
				                                        byte cloudData) {
					onSmartBeaconReadSecureMode(initiatorMode, responderMode, status, cloudData);
				}

				@Override
				public void onWriteSmartBeaconSecureMode(byte status) {
					logger.debug("onWriteSmartBeaconSecureMode: status=" + status);
					// The secure mode and secure sync writes use their own handlers instead of
					// onWelnovanWriteDefault.
					onSmartBeaconWriteSecureMode(status);
				}

				@Override
				public void onWriteSmartBeaconSecureSync(byte status) {
					logger.debug("onWriteSmartBeaconSecureSync: status=" + status);
					onSmartBeaconWriteSecureSync(status);
				}

				// Event beacon settings arrive as one EventBeaconSettings object and are passed on
				// as a whole, not field by field.
				@Override
				public void onReadEventBeaconSettings(EventBeaconSettings settings, byte status, byte cloudData) {
					onSmartBeaconReadEventSettings(settings, status, cloudData);
				}

				@Override
				public void onWriteEventBeaconSettings(byte status) {
					logger.debug("onWriteEventBeaconSettings: status=" + status);
					onWelnovanWriteDefault(status, GROUP_EVENT_BEACON, "setEventBeaconSettings");
				}

				// The iBeacon read forwards the UUID, major, minor and TX power; its write result
				// counts toward the ibeacon group.
				@Override
				public void onReadIBeaconAdvertisement(UUID uuid, int major, int minor, short txPower,
				                                       byte status, byte cloudData) {
					onSmartBeaconReadIBeaconAdvertisement(uuid, major, minor, txPower, status, cloudData);
				}

				@Override
				public void onWriteIBeaconAdvertisement(byte status) {
					logger.debug("onWriteIBeaconAdvertisement: status=" + status);
					onWelnovanWriteDefault(status, GROUP_IBEACON, "setIBeaconAdvertisement");
				}

				@Override
				public void onReadEddystoneUID(String namespace, String instance, byte status, byte cloudData) {
					onSmartBeaconReadEddystoneUID(namespace, instance, status, cloudData);
				}

				@Override
				public void onWriteEddystoneUID(byte status) {
					logger.debug("onWriteEddystoneUID: status=" + status);
					onWelnovanWriteDefault(status, GROUP_EDDYSTONE_VALUES, "setEddystoneUID");
				}

				@Override
				public void onReadEddystoneUrl(String url, byte status, byte cloudData) {
					onSmartBeaconReadEddystoneUrl(url, status, cloudData);
				}

				@Override
				public void onWriteEddystoneUrl(byte status) {
					logger.debug("onWriteEddystoneUrl: status=" + status);
					onWelnovanWriteDefault(status, GROUP_EDDYSTONE_VALUES, "setEddystoneUrl");
				}

				// This read and the Eddystone lock state read carry no cloudData byte, so their
				// handlers receive only the values and the status.
				@Override
				public void onReadEddystoneTxPowerLevels(short txPower0, short txPower1, short txPower2, short txPower3,
				                                          byte status) {
					onSmartBeaconReadEddystoneTxPowerLevels(txPower0, txPower1, txPower2, txPower3, status);
				}

				@Override
				public void onWriteEddystoneTxPowerLevels(byte status) {
					logger.debug("onWriteEddystoneTxPowerLevels: status=" + status);
					onWelnovanWriteDefault(status, GROUP_EDDYSTONE_VALUES, "setEddystoneTxPowerLevels");
				}

				@Override
				public void onReadEddystoneTxPowerMode(int txPowerMode, byte status, byte cloudData) {
					onSmartBeaconReadEddystoneTxPowerMode(txPowerMode, status, cloudData);
				}

				// Although it is an Eddystone value, the TX power mode write is counted toward the
				// general group and not the eddystone values group.
				@Override
				public void onWriteEddystoneTxPowerMode(byte status) {
					logger.debug("onWriteEddystoneTxPowerMode: status=" + status);
					onWelnovanWriteDefault(status, GROUP_GENERAL, "setEddystoneTxPowerMode");
				}

				@Override
				public void onReadEddystoneLockState(boolean locked, byte status) {
					onSmartBeaconReadEddystoneLockState(locked, status);
				}

				// Lock, unlock and reset of Eddystone share onWelnovanWriteAction, so their
				// results are not told apart by group or setter name.
				@Override
				public void onWriteEddystoneLock(byte status) {
					logger.debug("onWriteEddystoneLock: status=" + status);
					onWelnovanWriteAction(status);
				}

				@Override
				public void onWriteEddystoneUnlock(byte status) {
					logger.debug("onWriteEddystoneUnlock: status=" + status);
					onWelnovanWriteAction(status);
				}

				@Override
				public void onWriteEddystoneReset(byte status) {
					logger.debug("onWriteEddystoneReset: status=" + status);
					onWelnovanWriteAction(status);
				}

			};

}
