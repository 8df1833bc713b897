/*
 * Builds and refreshes the sections of a device configuration screen: event beacon, general
 * actions, calibration, Bluetooth, LED and pairing, and key settings. Each row is shown only when
 * its SettingsCommands feature flag is set, and many rows also need advanced or admin mode. A view
 * tag of "INITIALIZED" marks a row already set up, so spinner adapters and listeners are built
 * only on the first pass, while device reads are requested again whenever updateValues is true.
 * Spinners hold SpinnerItem label/value pairs, and their listeners keep dependent rows, spinners
 * and group icons in step.
 */
package com.welnovan.configurator.general;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnovan.configurator.R;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.SmartKey;
import java.util.ArrayList;
import java.util.List;

public class ConfigureItemFragment extends FragmentWrapper {

	/**
	 * Feature flags read by every init method below; a false flag hides the matching row whatever
	 * the mode.
	 */
	private SettingsCommands settingsCommands = new SettingsCommands();

	private static final Logger logger = new Logger(ConfigureItemFragment.class);

	/**
	 * Used to resolve display strings for spinner labels and fixed texts.
	 */
	private Context mContext;

	/**
	 * Root of the inflated layout; every row, spinner and check box here is found through it.
	 */
	private View mView;
	/**
	 * Device handle used for reads and readiness checks; initEventBeaconValues casts it to
	 * SmartBeacon to ask whether the event beacon is unlocked.
	 */
	private Welnovan mWelnovan;

	/**
	 * Pairs a display label with the numeric code sent to or read from the device; listeners
	 * compare these codes rather than list positions.
	 */
	private class SpinnerItem {
		private String mText; 
		private int mValue;

		public SpinnerItem(String mText, int mValue){
			this.mText = mText;
			this.mValue = mValue;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * ArrayAdapter shows each entry through toString, so this makes the spinner display the
		 * label and not the object.
		 */
		@Override
		public String toString() {
			return mText;
		}
	}

	/**
	 * Advanced and admin mode gate which rows the init methods show; a row shown only in admin
	 * mode stays hidden in advanced mode alone.
	 */
	boolean isAdvancedMode = false;
	boolean isAdminMode = false;
	/**
	 * isSecureBeacon is read by the secure-beacon check listener, and isEventBeacon is set by the
	 * trigger listener to whether the trigger is anything but off (value 0).
	 */
	boolean isSecureBeacon = false;
	boolean isEventBeacon = false;

	/**
	 * Maps a section's group id to the device actions belonging to that section; put replaces any
	 * earlier entry for the same id, so re-running an init leaves one entry per section.
	 */
	SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<ActionStatusGroup> ();

	/**
	 * Shared by check boxes: any change, on or off, refreshes the "smartbeacon" group icons.
	 */
	CompoundButton.OnCheckedChangeListener frameCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			updateGroupIcons("smartbeacon", true);
		}
	};

	/**
	 * Sets up the event beacon section only when the device supports it, collecting the action
	 * names the section maps to in actionStatusGroupMap. When updateValues is true it asks the
	 * beacon passed in to read its event beacon settings. The group becomes visible only when the
	 * feature is supported, advanced mode is on and the device reports the event beacon unlocked;
	 * otherwise eventBeaconActivated stays false and the group is hidden.
	 */
	private void initEventBeaconValues(final SmartBeacon welnovan, boolean updateValues) {
		boolean eventBeaconActivated = false;
		if(settingsCommands.welnovanEventBeacon) {
			List<String> actions = new ArrayList<String>();

			//advertisingInterval
			{
				final View viewGroup = mView.findViewById(R.id.eventbeacon_advertising_interval);
				// The adapter is built only while the row has no tag; the tag set below stops
				// later calls from replacing the adapter and losing the current selection.
				if(viewGroup.getTag() == null) {
					ArrayList<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
					// 100 to 2500 in steps of 100 gives 25 entries whose labels carry the unit
					// string, then 3000 to 10000 in steps of 500 adds 15 more, 40 in total.
					for(int i=100; i<=2500; i+=100) {
						spinnerItems.add(new SpinnerItem(String.valueOf(i) + " "+mContext.getString(R.string.configure_eventbeacon_advertising_interval_unit), i));
					}
					for(int i=3000; i<=10000; i+=500) {
						spinnerItems.add(new SpinnerItem(String.valueOf(i), i));
					}
					ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(mContext, android.R.layout.simple_spinner_item, spinnerItems);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					((Spinner) mView.findViewById(R.id.eventbeacon_advertising_interval_spinner)).setAdapter(adapter);
				}

				viewGroup.setTag("INITIALIZED");
				viewGroup.setVisibility(View.VISIBLE);
			}

			//advertising
			mView.findViewById(R.id.eventbeacon_frames).setVisibility(View.VISIBLE);

			//selected type (Secure Connect | Connectable | NonConnectable | Scanresponse )
			{
				final View viewGroup = mView.findViewById(R.id.eventbeacon_selected_type);
				// Spinner and listener are installed once, as with the interval row above.
				if(viewGroup.getTag() == null) {
					ArrayList<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
					// The secure option is offered only when the device supports Secure Connect.
					// Its action is added to the list on every pass.
					if(settingsCommands.welnovanSecureConnect) {
						// Values are the device codes for each type: 0x0100 secure connectable,
						// 0x0000 connectable, 0x0002 and 0x0003 for the two non-connectable
						// variants.
						spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_eventbeacon_selected_type_connectable_secure), 0x0100));
						actions.add("setSecureConnect");
					}
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_eventbeacon_selected_type_connectable_nosecure), 0x0000));
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_eventbeacon_selected_type_nonconnectable_scanresponse), 0x0002));
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_eventbeacon_selected_type_nonconnectable_noscanresponse), 0x0003));
					ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(mContext, R.layout.spinner_item, spinnerItems);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					final Spinner spinnerEventSelectedType = ((Spinner) mView.findViewById(R.id.eventbeacon_selected_type_spinner));
					spinnerEventSelectedType.setAdapter(adapter);
					spinnerEventSelectedType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							SpinnerItem selectedEventType = ((SpinnerItem) spinnerEventSelectedType.getSelectedItem());

							//keep the beacon's Secure Connect / Not Secure selection in line with the event type
							Spinner spinnerBeaconSelectedType =  ((Spinner) mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner));
							// The beacon spinner may not have an adapter or selection yet, in
							// which case there is nothing to align and the listener returns.
							SpinnerItem selectedBeaconType = (SpinnerItem) spinnerBeaconSelectedType.getSelectedItem();

							if(selectedBeaconType == null) {
								return;
							}
							// Only the switch between secure (0x0100) and plain connectable (0) is
							// mirrored; choosing a non-connectable event type (2 or 3) leaves the
							// beacon spinner unchanged. For example, event 0 with beacon 0x0100
							// moves the beacon spinner to 0.
							if(selectedEventType.getValue() == 0 && selectedBeaconType.getValue() == 0x0100) {
								setSpinnerSelection(spinnerBeaconSelectedType, 0);
							}
							if(selectedEventType.getValue() == 0x0100 && selectedBeaconType.getValue() == 0) {
								setSpinnerSelection(spinnerBeaconSelectedType, 0x0100);
							}

					    }
					    public void onNothingSelected(AdapterView<?> parent) {
					    	logger.error("spinnerEventSelectedType.onNothingSelected");
					    }
					});
				} else if(settingsCommands.welnovanSecureConnect) {
					actions.add("setSecureConnect");
				}

				viewGroup.setTag("INITIALIZED");
				viewGroup.setVisibility(View.VISIBLE);
			}

			//iBeacon uuid
			mView.findViewById(R.id.eventbeacon_ibeacon_uuid).setVisibility(View.VISIBLE);
			//iBeacon Major & Minor
			mView.findViewById(R.id.eventbeacon_ibeacon_major_minor).setVisibility(View.VISIBLE);
			//iBeacon minor alternation
			{
				// Minor alternation starts hidden; the secure-beacon check listener below decides
				// when it appears.
				final View viewGroup = mView.findViewById(R.id.eventbeacon_ibeacon_minor_alternation);
				viewGroup.setTag("INITIALIZED");
				viewGroup.setVisibility(View.GONE);
			}
			//iBeacon Measured Power
			mView.findViewById(R.id.eventbeacon_ibeacon_measured_power).setVisibility(View.VISIBLE);

			//Eddystone UID Namespace & Instance
			mView.findViewById(R.id.eventbeacon_eddystone_values_uid).setVisibility(View.VISIBLE);

			//Eddystone URL
			mView.findViewById(R.id.eventbeacon_eddystone_values_url).setVisibility(View.VISIBLE);

			{
				final View viewGroup = mView.findViewById(R.id.eventbeacon_trigger);
				// Trigger codes run 0 off, 1 button, 2 reed, 3 button and reed, 4 timer; the
				// listener tests 0 and 4.
				if(viewGroup.getTag() == null) {
					ArrayList<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_eventbeacon_trigger_off), 0));
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_eventbeacon_trigger_button), 1));
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_eventbeacon_trigger_reed), 2));
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_eventbeacon_trigger_button_reed), 3));
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_eventbeacon_trigger_timer), 4));
					ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(mContext, R.layout.spinner_item, spinnerItems);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					final Spinner spinnerSelectedTrigger = ((Spinner) mView.findViewById(R.id.eventbeacon_trigger_spinner));
					spinnerSelectedTrigger.setAdapter(adapter);

					spinnerSelectedTrigger.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							SpinnerItem selectedType = (SpinnerItem)spinnerSelectedTrigger.getItemAtPosition(position);
							View viewPrimaryAdvOff = mView.findViewById(R.id.eventbeacon_primary_advertising_off);
							// With the trigger off, the "primary advertising off" box is cleared
							// before it is hidden, so a hidden box never stays checked.
							if(selectedType.getValue() == 0) {
								((CheckBox) mView.findViewById(R.id.eventbeacon_primary_advertising_off_check)).setChecked(false);
								viewPrimaryAdvOff.setVisibility(View.GONE);
							} else {
								viewPrimaryAdvOff.setVisibility(View.VISIBLE);
							}
							View viewGroupTimerInterval = mView.findViewById(R.id.eventbeacon_timer_interval);
							if(((SpinnerItem)spinnerSelectedTrigger.getItemAtPosition(position)).getValue() == 4) {
								viewGroupTimerInterval.setVisibility(View.VISIBLE);
							} else {
								viewGroupTimerInterval.setVisibility(View.GONE);
							}

							// isEventBeacon follows the trigger, and updateGroupIcons then
							// refreshes the section's icons to match.
							isEventBeacon = ((SpinnerItem)spinnerSelectedTrigger.getItemAtPosition(position)).getValue() != 0;
							updateGroupIcons("eventbeacon", true);
						}
						public void onNothingSelected(AdapterView<?> parent) {
							logger.error("spinnerSelectedType.onNothingSelected");
						}
					});
				}

				viewGroup.setTag("INITIALIZED");
				viewGroup.setVisibility(View.VISIBLE);
			}
			//duration
			mView.findViewById(R.id.eventbeacon_duration).setVisibility(View.VISIBLE);
			//TriggerTimer && trigger == timer
			mView.findViewById(R.id.eventbeacon_timer_interval).setVisibility(View.GONE);
			//Primary Advertising off && trigger != off
			mView.findViewById(R.id.eventbeacon_primary_advertising_off).setVisibility(View.GONE);
			((CheckBox)mView.findViewById(R.id.eventbeacon_primary_advertising_off_check)).setOnCheckedChangeListener(frameCheckListener);

			{
				// The secure-beacon row is tagged but kept hidden; its check box listener is still
				// attached below.
				final View viewGroup = mView.findViewById(R.id.eventbeacon_securebeacon);
				viewGroup.setTag("INITIALIZED");
				viewGroup.setVisibility(View.GONE);
			}

			((CheckBox)mView.findViewById(R.id.eventbeacon_securebeacon_check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					View viewGroupMinorAlternation = mView.findViewById(R.id.eventbeacon_ibeacon_minor_alternation);
					CheckBox checkBox =  ((CheckBox)mView.findViewById(R.id.general_securebeacon_mode_check));
					// Minor alternation is hidden only when this box is checked, isSecureBeacon is
					// true and the general secure-beacon mode box is also checked; any other
					// combination shows it.
					if(isChecked && ConfigureItemFragment.this.isSecureBeacon && checkBox.isChecked()) {
						viewGroupMinorAlternation.setVisibility(View.GONE);
					}else {
						viewGroupMinorAlternation.setVisibility(View.VISIBLE);
					}
				}
			});

			// Always the last action in the list, after setSecureConnect when that is present.
			actions.add("setEventBeaconSettings");

			actionStatusGroupMap.put(getActionStatusGroupIdByName("eventbeacon"), new ActionStatusGroup(actions, true));

			// The device read is requested only on refresh; on a plain re-init the fields keep
			// their current values.
			if(updateValues) {
				welnovan.readEventBeaconSettings();
		    }

			eventBeaconActivated = ((SmartBeacon) mWelnovan).isEventBeaconUnlocked();
		}

		boolean groupEnabled = settingsCommands.welnovanEventBeacon && isAdvancedMode && eventBeaconActivated;
		mView.findViewById(R.id.group_eventbeacon).setVisibility(groupEnabled ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows device-wide actions: RTC sync, secure key, reboot counter, reboot and factory reset.
	 * Secure key and factory reset need admin mode, the rest advanced mode. actionsShow records
	 * whether any row is visible, and only then is the group shown and updateGroup called for
	 * "actions".
	 */
	private void initGeneralActions(boolean updateValues) {
		boolean actionsShow = false;
		View viewGroupButton = mView.findViewById(R.id.actions_rtc_sync);
		if(settingsCommands.welnovanRtc && isAdvancedMode) {
			// The RTC is read on refresh or the first time the row is shown, since no tag has been
			// set before then.
			if(updateValues || viewGroupButton.getTag() == null){
				mWelnovan.readWelnovanRTC();
			}
			viewGroupButton.setTag("INITIALIZED");
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		viewGroupButton = mView.findViewById(R.id.actions_secure_key);
		if(settingsCommands.welnovanSecureConnect && isAdminMode) {
			// Button state follows whether the device is ready at the time of this call.
			setButtonView(R.id.actions_secure_key_button, mWelnovan.isReady());
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		viewGroupButton = mView.findViewById(R.id.actions_reboot_counter);
		if(settingsCommands.welnovanResetCounter && isAdvancedMode) {
			mView.findViewById(R.id.actions_reboot_counter_help).setOnClickListener(mOnClick);

			// The read runs when updateValues is true or the row has no tag; this method sets no
			// tag on this row.
			if(updateValues || viewGroupButton.getTag() == null){
				mWelnovan.readWelnovanRebootCounter();
			}
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		viewGroupButton = mView.findViewById(R.id.actions_reboot);
		if(settingsCommands.welnovanSystemCommandReboot && isAdvancedMode) {
			setButtonView(R.id.actions_reboot_button, mWelnovan.isReady());
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		viewGroupButton = mView.findViewById(R.id.actions_factory_reset);
		if(settingsCommands.welnovanSystemCommandFactoryReset && isAdminMode) {
			setButtonView(R.id.actions_factory_reset_button, mWelnovan.isReady());
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		mView.findViewById(R.id.group_actions).setVisibility(actionsShow ? View.VISIBLE : View.GONE);
		if(actionsShow) {
			updateGroup("actions", true, false);
		}
	}

	/**
	 * Shows the temperature calibration rows, both governed by sensorTemperaturSet. Reading and
	 * tagging happen whenever the feature is supported, but the rows are visible only in advanced
	 * mode, so the temperature is read once even while the rows stay hidden.
	 */
	private void initCalibrationActions(boolean updateValues) {
		boolean actionsShow = false;
		View viewGroupButton = mView.findViewById(R.id.calibration_temperature);
		if(settingsCommands.sensorTemperaturSet) {
			if(updateValues || viewGroupButton.getTag() == null){
				// Requested before the tag is set, so the first supported call always reads even
				// when updateValues is false.
				mWelnovan.readSensorTemperature();
			}
			viewGroupButton.setTag("INITIALIZED");
		}
		if(settingsCommands.sensorTemperaturSet && isAdvancedMode) {
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		// The reset row has no read of its own; it shares the temperature row's feature flag.
		viewGroupButton = mView.findViewById(R.id.calibration_temperature_reset);
		if(settingsCommands.sensorTemperaturSet) {
			viewGroupButton.setTag("INITIALIZED");
		}
		if(settingsCommands.sensorTemperaturSet && isAdvancedMode) {
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		mView.findViewById(R.id.group_calibration).setVisibility(actionsShow ? View.VISIBLE : View.GONE);
		if(actionsShow) {
			updateGroup("calibration", true, false);
		}
	}

	/**
	 * Shows the Bluetooth timing and advertising rows, each behind its own feature flag, and hides
	 * group_bluetooth when none is visible. Every row except the delayed advertising interval also
	 * needs advanced mode, and the current connection parameter needs admin mode.
	 */
	private void initBluetoothValues(boolean updateValues) {
		boolean actionsShow = false;
		View viewGroupButton = mView.findViewById(R.id.bluetooth_delayed_disconnect);
		if(settingsCommands.bluetoothDelayedDisconnect && isAdvancedMode) {
			if(updateValues || viewGroupButton.getTag() == null){
				mWelnovan.readBluetoothDelayedDisconnect();
			}

			viewGroupButton.setTag("INITIALIZED");
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		viewGroupButton = mView.findViewById(R.id.bluetooth_delayed_advertising_interval);
		// Unlike the other Bluetooth rows, this one does not depend on advanced mode.
		if(settingsCommands.bluetoothDelayedAdvertisingInterval) {
			if(viewGroupButton.getTag() == null) {
				ArrayList<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();

				// Same 40 values as the event beacon interval list: 25 steps of 100 up to 2500,
				// then 15 steps of 500 up to 10000, with bare numeric labels.
				for(int i=100; i<=2500; i+=100) {
					spinnerItems.add(new SpinnerItem(String.valueOf(i), i));
				}
				for(int i=3000; i<=10000; i+=500) {
					spinnerItems.add(new SpinnerItem(String.valueOf(i), i));
				}
				ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				((Spinner) mView.findViewById(R.id.bluetooth_delayed_advertising_interval_spinner)).setAdapter(adapter);
			}

			// The tag is still null on the first pass, so the read is requested right after the
			// adapter is created; the tag is set only after this check.
			if(updateValues || viewGroupButton.getTag() == null) {
				mWelnovan.readBluetoothDelayedAdvertisingInterval();
			}
			viewGroupButton.setTag("INITIALIZED");
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		viewGroupButton = mView.findViewById(R.id.bluetooth_advertising_update_delay);
		if(settingsCommands.bluetoothAdvertisingUpdateDelay && isAdvancedMode) {
			if(updateValues || viewGroupButton.getTag() == null) {
				mWelnovan.readBluetoothAdvertisingUpdateDelay();
			}

			viewGroupButton.setTag("INITIALIZED");
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		viewGroupButton = mView.findViewById(R.id.bluetooth_delayed_connection_parameter);
		if(settingsCommands.bluetoothDelayedConnectionParameter && isAdvancedMode) {
			if(updateValues || viewGroupButton.getTag() == null) {
				mWelnovan.readBluetoothDelayedConnectionParameter();
			}
			viewGroupButton.setTag("INITIALIZED");
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		viewGroupButton = mView.findViewById(R.id.bluetooth_connection_parameter_delay);
		if(settingsCommands.bluetoothConnectionParameterDelay && isAdvancedMode) {
			if(updateValues || viewGroupButton.getTag() == null) {
				mWelnovan.readBluetoothConnectionParameterDelay();
			}
			viewGroupButton.setTag("INITIALIZED");
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		viewGroupButton = mView.findViewById(R.id.bluetooth_current_connection_parameter);
		if(settingsCommands.bluetoothCurrentConnectionParameter && isAdminMode) {
			if(updateValues || viewGroupButton.getTag() == null){
				mWelnovan.readBluetoothCurrentConnectionParameter();
			}

			viewGroupButton.setTag("INITIALIZED");
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		viewGroupButton = mView.findViewById(R.id.bluetooth_limited_advertising);
		if(settingsCommands.bluetoothLimitedAdvertising && isAdvancedMode) {
			if(updateValues || viewGroupButton.getTag() == null){
				mWelnovan.readBluetoothLimitedAdvertising();
			}
			viewGroupButton.setTag("INITIALIZED");
			viewGroupButton.setVisibility(View.VISIBLE);
			actionsShow = true;
		} else {
			viewGroupButton.setVisibility(View.GONE);
		}

		mView.findViewById(R.id.group_bluetooth).setVisibility(actionsShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the LED and pairing rows and hides group_welnovan when neither is visible.
	 * updateValues is not used here, since neither row requests a read.
	 */
	private void initWelnovanValues(boolean updateValues) {
		boolean actionsShow = false;

		{
			final View viewGroup = mView.findViewById(R.id.welnovan_led);
			if(settingsCommands.welnovanLed) {
				if(viewGroup.getTag() == null) {
					// LED modes are coded 0 to 5: off, three flash rates, on for seconds, on for
					// minutes.
					ArrayList<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_off), 0));
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_flash_1000), 1));
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_flash_300), 2));
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_flash_50), 3));
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_on_seconds), 4));
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_welnovan_led_on_minutes), 5));
					ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(getContext(), android.R.layout.simple_spinner_item, spinnerItems);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					((Spinner)mView.findViewById(R.id.welnovan_led_spinner)).setAdapter(adapter);
					((EditText)mView.findViewById(R.id.welnovan_led_edit)).setText("5");

				}
				// Passes 1 while the device is not ready and 0 once it is.
				setButtonView(R.id.welnovan_led_button, !mWelnovan.isReady() ? 1 : 0);
				viewGroup.setTag("INITIALIZED");
				viewGroup.setVisibility(View.VISIBLE);
				actionsShow = true;
			} else {
				viewGroup.setVisibility(View.GONE);
			}
		}

		{
			final View viewGroup = mView.findViewById(R.id.welnovan_initiate_pairing);
			// Pairing needs advanced mode, while the LED row needs only its feature flag.
			if(settingsCommands.welnovanSystemCommandInitiatePairing && isAdvancedMode) {
				viewGroup.setVisibility(View.VISIBLE);
				actionsShow = true;
			} else {
				viewGroup.setVisibility(View.GONE);
			}
		}

		mView.findViewById(R.id.group_welnovan).setVisibility(actionsShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the key settings rows, each behind its own feature flag, and hides group_smartkey when
	 * none is visible. Mode and button state are read through the SmartKey passed in; the command
	 * buttons take 1 while mWelnovan is not ready and 0 once it is, and each help button gets 0
	 * with the extra true flag.
	 */
	private void initSmartKeyValues(final SmartKey welnovan, boolean updateValues) {
		boolean actionsShow = false;
		{
			final View viewGroup = mView.findViewById(R.id.smartkey_mode);
			if(settingsCommands.smartKeyMode) {

				// The read runs when updateValues is true or the row has no tag; this method sets
				// no tag on the mode or button rows.
				if(updateValues || viewGroup.getTag() == null){
					welnovan.readMode();
				}

				viewGroup.setVisibility(View.VISIBLE);
				actionsShow = true;
			} else {
				viewGroup.setVisibility(View.GONE);
			}
		}

		{
			final View viewGroup = mView.findViewById(R.id.smartkey_reset);
			// Reset and convenience rows share the smartKeyCommon flag, so they are shown or
			// hidden together.
			if(settingsCommands.smartKeyCommon) {
				setButtonView(R.id.smartkey_reset_button, !mWelnovan.isReady() ? 1 : 0);
				setButtonView(R.id.smartkey_reset_help, 0, true);
				viewGroup.setVisibility(View.VISIBLE);
				actionsShow = true;
			} else {
				viewGroup.setVisibility(View.GONE);
			}
		}

		{
			final View viewGroup = mView.findViewById(R.id.smartkey_convenience);
			if(settingsCommands.smartKeyCommon) {
				setButtonView(R.id.smartkey_convenience_button, !mWelnovan.isReady() ? 1 : 0);
				setButtonView(R.id.smartkey_convenience_help, 0, true);
				viewGroup.setVisibility(View.VISIBLE);
				actionsShow = true;
			} else {
				viewGroup.setVisibility(View.GONE);
			}
		}

		{
			final View viewGroup = mView.findViewById(R.id.smartkey_pairing);
			if(settingsCommands.smartKeyPairingMode) {
				setButtonView(R.id.smartkey_pairing_button, !mWelnovan.isReady() ? 1 : 0);
				setButtonView(R.id.smartkey_pairing_help, 0, true);

				viewGroup.setVisibility(View.VISIBLE);
				actionsShow = true;
			} else {
				viewGroup.setVisibility(View.GONE);
			}
		}

		{
			final View viewGroup = mView.findViewById(R.id.smartkey_secure);
			if(settingsCommands.smartKeySecureMode) {
				setButtonView(R.id.smartkey_secure_button, !mWelnovan.isReady() ? 1 : 0);
				setButtonView(R.id.smartkey_secure_help, 0, true);
				viewGroup.setVisibility(View.VISIBLE);
				actionsShow = true;
			} else {
				viewGroup.setVisibility(View.GONE);
			}
		}

		{
			final View viewGroup = mView.findViewById(R.id.smartkey_authenticate);
			if(settingsCommands.smartKeyAuthentication) {
				// The authentication state starts as the "unsupported mode" text each time this
				// runs.
				setEditText(R.id.smartkey_authenticate_state_value,
						mContext.getString(R.string.configure_smartkey_authenticate_state_unsupported_mode), 0);
				viewGroup.setVisibility(View.VISIBLE);
				actionsShow = true;
			} else {
				viewGroup.setVisibility(View.GONE);
			}
		}

		{
			final View viewGroup = mView.findViewById(R.id.smartkey_button);
			if(settingsCommands.smartKeyButton) {
				if(updateValues || viewGroup.getTag() == null) {
					welnovan.readButton();
				}

				setButtonView(R.id.smartkey_button_button, !mWelnovan.isReady() ? 1 : 0);
				setButtonView(R.id.smartkey_button_help, 0, true);

				viewGroup.setVisibility(View.VISIBLE);
				actionsShow = true;
			} else {
				viewGroup.setVisibility(View.GONE);
			}
		}
		mView.findViewById(R.id.group_smartkey).setVisibility(actionsShow ? View.VISIBLE : View.GONE);
	}

}
