/*
 * Shows or hides the rows of a device settings screen in four groups: Bluetooth, device-level
 * commands, smart-beacon settings and iBeacon advertisement. Each init method checks a flag in
 * settingsCommands, sometimes together with advanced or admin mode, to show or hide a row. It then
 * hides the whole group unless at least one row in it is visible. Rows are looked up under the
 * root view mView, and view tags record first-time setup, so spinners, defaults and listeners are
 * built once while later calls only refresh visibility. Device reads go through mWelnovan or the
 * passed SmartBeacon, either when the read argument asks for them or, for most Bluetooth and
 * device rows, the first time a row is shown.
 */
package com.welnovan.configurator.general;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnovan.configurator.R;
import com.welnovan.configurator.preferences.SharedPreferencesEditor;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.SmartBeacon;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ConfigureItemFragmentOld extends FragmentWrapper {
	/**
	 * Capability flags that decide which rows exist; a false flag hides its row whatever the mode.
	 */
	private SettingsCommands settingsCommands = new SettingsCommands();

	/**
	 * Both modes start off; advanced mode unlocks most extra rows, while admin mode gates only the
	 * current connection parameter, the fixed iBeacon option and the daytime settings.
	 */
	boolean isAdvancedMode = false;
	boolean isAdminMode = false;

	/**
	 * Only its login state is consulted here, to decide whether the secure-connect row stays
	 * visible.
	 */
	SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor();

	/**
	 * Root of the screen layout; every row, spinner and group is looked up under it by id on each
	 * call rather than cached.
	 */
	private View mView;

	private Welnovan mWelnovan;

	/**
	 * Used to resolve the label strings for the LED and advertising-type spinners.
	 */
	private Context mContext;

	/**
	 * Spinner entry that pairs a display label with an integer setting value; ArrayAdapter shows
	 * each entry through toString, so the label is what the user sees while getValue returns the
	 * number.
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
	 * Shows each Bluetooth row whose flag (and, for some rows, mode) allows it, and hides the
	 * rest. With read true every visible row is read again from the device; with read false a row
	 * is read only on its first appearance, while its tag is still null. A row hidden on a call
	 * keeps its old tag, so if it is shown later it is read only when read is true or when it was
	 * never initialized.
	 */
	private void initBluetoothValues(boolean read) {
		boolean visible = false;
		int visibility;

		View view;

		// A null tag means the view has not been set up yet; "INITIALIZED" marks it as done
		view = mView.findViewById(R.id.bluetooth_delayed_disconnect);
		if(settingsCommands.bluetoothDelayedDisconnect && isAdvancedMode) {
			// The read must come before the tag is set, because setting the tag first would make
			// the null test fail and skip the first read.
			if(read || (view.getTag() == null))
				mWelnovan.readBluetoothDelayedDisconnect();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.bluetooth_initial_advertising_interval);
		if(settingsCommands.bluetoothInitialAdvertisingInterval) {
			if(view.getTag() == null) {
				List<SpinnerItem> spinnerItemList = new ArrayList<SpinnerItem>();

				// Builds 40 choices: 100 to 2500 in steps of 100 gives 25 entries, then 3000 to
				// 10000 in steps of 500 gives 15, so position 24 holds 2500 and position 25 holds
				// 3000.
				for(int i = 100; i <= 2500; i += 100) {
					spinnerItemList.add(new SpinnerItem(String.valueOf(i), i));
				}

				for(int i = 3000; i <= 10000; i += 500) {
					spinnerItemList.add(new SpinnerItem(String.valueOf(i), i));
				}

				// The adapter is attached only on first setup; later calls leave the spinner with
				// the adapter it already has.
				ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(getContext(), android.R.layout.simple_spinner_item, spinnerItemList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				Spinner spinner = (Spinner) mView.findViewById(R.id.bluetooth_initial_advertising_interval_spinner);

				spinner.setAdapter(adapter);
			}

			if(read || (view.getTag() == null))
				mWelnovan.readBluetoothInitialAdvertisingInterval();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		// Builds the same 40-value list as the initial interval, separately, for its own spinner.
		view = mView.findViewById(R.id.bluetooth_delayed_advertising_interval);
		if(settingsCommands.bluetoothDelayedAdvertisingInterval) {
			if(view.getTag() == null) {
				List<SpinnerItem> spinnerItemList = new ArrayList<SpinnerItem>();

				for(int i = 100; i <= 2500; i += 100) {
					spinnerItemList.add(new SpinnerItem(String.valueOf(i), i));
				}

				for(int i = 3000; i <= 10000; i += 500) {
					spinnerItemList.add(new SpinnerItem(String.valueOf(i), i));
				}

				ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(getContext(), android.R.layout.simple_spinner_item, spinnerItemList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				Spinner spinner = (Spinner) mView.findViewById(R.id.bluetooth_delayed_advertising_interval_spinner);

				spinner.setAdapter(adapter);
			}

			if(read || (view.getTag() == null))
				mWelnovan.readBluetoothDelayedAdvertisingInterval();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.bluetooth_advertising_update_delay);
		if(settingsCommands.bluetoothAdvertisingUpdateDelay && isAdvancedMode) {
			if(read || (view.getTag() == null))
				mWelnovan.readBluetoothAdvertisingUpdateDelay();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.bluetooth_advertising_channels);
		if(settingsCommands.bluetoothAdvertisingChannels && isAdvancedMode) {
			if(read || (view.getTag() == null))
				mWelnovan.readBluetoothAdvertisingChannels();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.bluetooth_delayed_connection_parameter);
		if(settingsCommands.bluetoothDelayedConnectionParameter && isAdvancedMode) {
			if(read || (view.getTag() == null))
				mWelnovan.readBluetoothDelayedConnectionParameter();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.bluetooth_connection_parameter_delay);
		if(settingsCommands.bluetoothConnectionParameterDelay && isAdvancedMode) {
			if(read || (view.getTag() == null))
				mWelnovan.readBluetoothConnectionParameterDelay();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.bluetooth_current_connection_parameter);
		// Gated by admin mode rather than advanced mode, unlike the neighbouring connection rows.
		if(settingsCommands.bluetoothCurrentConnectionParameter && isAdminMode) {
			if(read || (view.getTag() == null))
				mWelnovan.readBluetoothCurrentConnectionParameter();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.bluetooth_txpower);
		if(settingsCommands.bluetoothTxPower) {
			if(view.getTag() == null) {
				List<SpinnerItem> spinnerItemList = new ArrayList<SpinnerItem>();

				// One entry per element of the SDK's tx power table, labelled with its decimal
				// value, so the list order and size follow that array.
				for(int i = 0; i < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES.length; i++) {
					int value = Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[i];
					spinnerItemList.add(new SpinnerItem(String.valueOf(value), value));
				}

				ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(getContext(), android.R.layout.simple_spinner_item, spinnerItemList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				Spinner spinner = (Spinner) mView.findViewById(R.id.bluetooth_txpower_spinner);

				spinner.setAdapter(adapter);
			}

			if(read || (view.getTag() == null))
				mWelnovan.readBluetoothTxPower();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.bluetooth_limited_advertising);
		if(settingsCommands.bluetoothLimitedAdvertising && isAdvancedMode) {
			if(read || (view.getTag() == null))
				mWelnovan.readBluetoothLimitedAdvertising();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		// The group header is shown when any row above was made visible and hidden otherwise.
		visibility = View.GONE;
		if(visible)
			visibility = View.VISIBLE;

		mView.findViewById(R.id.group_bluetooth).setVisibility(visibility);
	}

	/**
	 * Follows the same pattern as the Bluetooth group for device-level rows; the reboot, factory
	 * reset and pairing rows only toggle visibility and, for the first two, button state, and read
	 * nothing.
	 */
	private void initWelnovanValues(boolean read) {
		boolean visible = false;
		int visibility;

		View view;

		view = mView.findViewById(R.id.welnovan_secure_connect);
		if(settingsCommands.welnovanSecureConnect && isAdvancedMode) {
			if(read || (view.getTag() == null))
				mWelnovan.readWelnovanSecureConnect();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		// Looks up the same view id as the row above, so the visibility set here replaces the
		// earlier one: the row stays visible only when login state also holds, while the read
		// above has already been issued either way.
		View welnovanSecureConnectLogin = mView.findViewById(R.id.welnovan_secure_connect);
		if(settingsCommands.welnovanSecureConnect && isAdvancedMode && sharedPreferencesEditor.isLoginState()) {
			welnovanSecureConnectLogin.setTag("INITIALIZED");
			welnovanSecureConnectLogin.setVisibility(View.VISIBLE);

			visible = true;
		} else
			welnovanSecureConnectLogin.setVisibility(View.GONE);

		view = mView.findViewById(R.id.welnovan_rtc_sync);
		if(settingsCommands.welnovanRtc && isAdvancedMode) {
			if(read || (view.getTag() == null))
				mWelnovan.readWelnovanRTC();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.welnovan_led);
		if(settingsCommands.welnovanLed) {
			if(view.getTag() == null) {
				List<SpinnerItem> spinnerItemList = new ArrayList<SpinnerItem>();
				// The LED choices carry values 0 through 5 in list order, so a spinner position
				// equals its value.
				spinnerItemList.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_off), 0));
				spinnerItemList.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_flash_1000), 1));
				spinnerItemList.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_flash_300), 2));
				spinnerItemList.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_flash_50), 3));
				spinnerItemList.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_on_seconds), 4));
				spinnerItemList.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_on_minutes), 5));

				ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(getContext(), android.R.layout.simple_spinner_item, spinnerItemList);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				Spinner spinner = (Spinner) mView.findViewById(R.id.welnovan_led_spinner);

				spinner.setAdapter(adapter);

				EditText editText = (EditText) mView.findViewById(R.id.welnovan_led_edit);

				// The default of 5 is set only on first setup, so a value typed later is not
				// overwritten by repeated calls.
				editText.setText("5");
			}

			// Passes 1 when the device is not ready and 0 when it is; this runs on every call, so
			// the argument follows readiness even after setup.
			setButtonView(R.id.welnovan_led_button, !mWelnovan.isReady() ? 1 : 0);

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.welnovan_temperature);
		if(settingsCommands.sensorTemperaturSet && isAdvancedMode) {
			if(read || (view.getTag() == null))
				mWelnovan.readSensorTemperature();

			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.welnovan_temperature_reset);
		// Uses the same flag and mode as the temperature row, so the reset row always appears and
		// disappears with it.
		if(settingsCommands.sensorTemperaturSet && isAdvancedMode) {
			view.setTag("INITIALIZED");
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.welnovan_reboot_counter);
		if(settingsCommands.welnovanResetCounter && isAdvancedMode) {
			setButtonView(R.id.welnovan_reboot_counter_button, !mWelnovan.isReady() ? 1 : 0);

			// This method sets no tag on this row, so the tag test cannot turn false through this
			// method, and a read may be issued on every call.
			if(read || (view.getTag() == null))
				mWelnovan.readWelnovanRebootCounter();

			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.welnovan_reboot);
		if(settingsCommands.welnovanSystemCommandReboot && isAdvancedMode) {
			setButtonView(R.id.welnovan_reboot_button, !mWelnovan.isReady() ? 1 : 0);

			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.welnovan_factory_reset);
		if(settingsCommands.welnovanSystemCommandFactoryReset && isAdvancedMode) {
			setButtonView(R.id.welnovan_factory_reset_button, !mWelnovan.isReady() ? 1 : 0);

			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.welnovan_initiate_pairing);
		if(settingsCommands.welnovanSystemCommandInitiatePairing && isAdvancedMode) {
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		visibility = View.GONE;
		if(visible)
			visibility = View.VISIBLE;
		mView.findViewById(R.id.group_welnovan).setVisibility(visibility);
	}

	/**
	 * Sets up the beacon-settings rows and, when any of them is visible and read is true, issues a
	 * single readSmartBeaconSettings for the whole group. Unlike the other groups, nothing is read
	 * just because a row appears for the first time. firmwareVersion must be non-null on the first
	 * call, since equals is called on it during first setup.
	 */
	private void initSmartBeaconValues(SmartBeacon smartBeacon, String firmwareVersion, boolean read) {
		boolean visible = false;
		final View frames = mView.findViewById(R.id.beacon_settings_frames);

		// One-time setup of the frame checkboxes; isAdminMode is read only inside this block, so
		// the fixed iBeacon checkbox's visibility and listener reflect the mode at the first call
		// and do not change if the mode changes later.
		if (frames.getTag() == null) {
			final CheckBox ibeacon = (CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_ibeacon);
			final CheckBox frame1 = (CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_frame1);
			final CheckBox frame2 = (CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_frame2);
			final CheckBox frame3 = (CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_frame3);
			CheckBox fixedIBeacon = (CheckBox) mView.findViewById(R.id.beacon_settings_frames_check_fixed_ibeacon);

			// For the literal "INFO" firmware string, frames 1 to 3 get their labels from the info
			// environment, acceleration and magnetometer string resources instead of the layout's
			// own text.
			if (firmwareVersion.equals("INFO")) {
				frame1.setText(R.string.configure_beacon_settings_frames_info_environment);
				frame2.setText(R.string.configure_beacon_settings_frames_info_acceleration);
				frame3.setText(R.string.configure_beacon_settings_frames_info_magnetometer);
			}

			fixedIBeacon.setVisibility(isAdminMode ? View.VISIBLE: View.GONE);
			if(isAdminMode) {
				fixedIBeacon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Checking the box forces iBeacon on and frames 1 to 3 off, then disables
						// all four. Unchecking only re-enables them and leaves their checked
						// states as they were.
						if(isChecked) {
							ibeacon.setChecked(true);

							frame1.setChecked(false);
							frame2.setChecked(false);
							frame3.setChecked(false);
						}

						ibeacon.setEnabled(!isChecked);
						frame1.setEnabled(!isChecked);
						frame2.setEnabled(!isChecked);
						frame3.setEnabled(!isChecked);
					}
				});
			}
		}

		// The tag is set whether or not the row is shown, so setup runs once even if the frames
		// row starts hidden.
		frames.setTag("INITIALIZED");

		if(settingsCommands.welnovanSmartBeaconSettingsSelectedFrames) {
			frames.setVisibility(View.VISIBLE);

			visible = true;
		} else
			frames.setVisibility(View.GONE);

		View selectedType = mView.findViewById(R.id.beacon_settings_selected_type);

		if(selectedType.getTag() == null) {
			List<SpinnerItem> spinnerItemList = new ArrayList<SpinnerItem>();

			// The values are 0, 2 and 3, so positions and values differ: position 1 carries value
			// 2 and position 2 carries value 3.
			spinnerItemList.add(new SpinnerItem(mContext.getString(R.string.configure_beacon_settings_selected_type_connectable_scanresponse), 0));
			spinnerItemList.add(new SpinnerItem(mContext.getString(R.string.configure_beacon_settings_selected_type_nonconnectable_scanresponse), 2));
			spinnerItemList.add(new SpinnerItem(mContext.getString(R.string.configure_beacon_settings_selected_type_nonconnectable_noscanresponse), 3));

			ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(getContext(), android.R.layout.simple_spinner_item, spinnerItemList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			Spinner spinner = (Spinner) mView.findViewById(R.id.beacon_settings_selected_type_spinner);

			spinner.setAdapter(adapter);
		}

		selectedType.setTag("INITIALIZED");

		if(settingsCommands.welnovanSmartBeaconSettingsSelectedType && isAdvancedMode) {
			selectedType.setVisibility(View.VISIBLE);

			visible = true;
		} else
			selectedType.setVisibility(View.GONE);

		View daytime = mView.findViewById(R.id.beacon_settings_daytime);

		if(daytime.getTag() == null) {
			EditText edit = (EditText) mView.findViewById(R.id.beacon_settings_daytime_start_hour_edit);
			// All four time fields share one click listener, attached only on first setup.
			edit.setOnClickListener(dayTimeEditClickListener);

			edit = (EditText) mView.findViewById(R.id.beacon_settings_daytime_start_minute_edit);
			edit.setOnClickListener(dayTimeEditClickListener);

			edit = (EditText) mView.findViewById(R.id.beacon_settings_daytime_stop_hour_edit);
			edit.setOnClickListener(dayTimeEditClickListener);

			edit = (EditText) mView.findViewById(R.id.beacon_settings_daytime_stop_minute_edit);
			edit.setOnClickListener(dayTimeEditClickListener);
		}

		daytime.setTag("INITIALIZED");

		// The daytime settings need admin mode rather than advanced mode.
		if(settingsCommands.welnovanSmartBeaconSettingsDayTime && isAdminMode) {
			daytime.setVisibility(View.VISIBLE);

			visible = true;
		} else
			daytime.setVisibility(View.GONE);

		// Without read, showing this group never triggers a device read, even on its first
		// display.
		if(visible && read)
			smartBeacon.readSmartBeaconSettings();

		int visibility;
		visibility = View.GONE;
		if(visible)
			visibility = View.VISIBLE;

		mView.findViewById(R.id.group_beacon_settings).setVisibility(visibility);
	}

	/**
	 * Shows the iBeacon UUID, major/minor and measured power rows, with measured power also
	 * needing advanced mode. No tags or spinners are involved, so each call only sets visibility
	 * and, when read is true and a row is visible, issues one readIBeaconAdvertisement covering
	 * all of them.
	 */
	private void initIBeaconValues(SmartBeacon smartBeacon, boolean read) {
		boolean visible = false;
		int visibility;

		View view;

		view = mView.findViewById(R.id.beacon_ibeacon_uuid);
		if(settingsCommands.welnovanIBeaconUuid) {
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.beacon_ibeacon_major_minor);
		if(settingsCommands.welnovanIBeaconMajorMinor) {
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		view = mView.findViewById(R.id.beacon_ibeacon_measured_power);
		if(settingsCommands.welnovanIBeaconMeasuredPower && isAdvancedMode) {
			view.setVisibility(View.VISIBLE);

			visible = true;
		} else
			view.setVisibility(View.GONE);

		if(visible && read)
			smartBeacon.readIBeaconAdvertisement();

		visibility = View.GONE;
		if(visible)
			visibility = View.VISIBLE;

		mView.findViewById(R.id.group_beacon_ibeacon).setVisibility(visibility);
	}


}
