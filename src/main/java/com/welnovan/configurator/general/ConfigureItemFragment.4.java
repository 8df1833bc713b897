/*
 * Builds and refreshes the configuration sections of a beacon settings screen from the feature
 * flags in settingsCommands. Each init method shows or hides its rows and builds spinners and
 * listeners once. It starts device reads on mWelnovan either when forced or the first time a row
 * is built. A row's view tag set to "INITIALIZED" marks its one-time setup as done, so later calls
 * only redo visibility and optional reads. Most init methods collect the names of their set
 * actions and store them in actionStatusGroupMap under their group's id. mView, mContext and
 * mWelnovan must be assigned before any init method runs.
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
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.SmartBeacon;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps per-screen mode flags and the action groups that its init methods fill; the init methods
 * can be called again to re-apply visibility after the flags change.
 */
public class ConfigureItemFragment extends FragmentWrapper {
	private static final Logger logger = new Logger(ConfigureItemFragment.class);

	/**
	 * The connected device; its read* calls are issued from the init methods, and several sections
	 * cast it to SmartBeacon.
	 */
	private Welnovan mWelnovan = null;
	private View mView = null;
	private Context mContext = null;
	
	/**
	 * Spinner entry pairing a label with the numeric value behind it; ArrayAdapter shows
	 * toString(), so the label is what appears in the list.
	 */
	private class SpinnerItem {
		private String mText;
		private int mValue;
		public SpinnerItem(String text, int value) {
			mText = text;
			mValue = value;
		}
		/**
		 * The number compared in the secure-connect sync and carried by the selection, as opposed
		 * to the displayed text.
		 */
		public int getValue() {
			return mValue;
		}
		@Override
		public String toString() {
			return mText;
		}
	}
	
	private SettingsCommands settingsCommands = new SettingsCommands();
	
	/**
	 * isAdvancedMode gates the iBeacon measured-power row; isAdminMode gates the daytime,
	 * advertising-channel, Eddystone TX-power-level, lock and reset rows.
	 */
	boolean isAdvancedMode = false;
	boolean isAdminMode = false;
	/**
	 * Read by the secure-mode checkbox listener together with the checkbox state, so both must be
	 * true before eventbeacon secure rows appear.
	 */
	boolean isSecureBeacon = false;
	
	/**
	 * Keyed by the id from getActionStatusGroupIdByName; each init method puts a fresh
	 * ActionStatusGroup, replacing any earlier entry for its group.
	 */
	SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<ActionStatusGroup>();
	
	// refresh the smartbeacon group icons whenever a frame checkbox changes
	CompoundButton.OnCheckedChangeListener frameCheckListener = new CompoundButton.OnCheckedChangeListener() {
		// One listener is shared by the iBeacon checkbox and the three frame checkboxes, so a
		// toggle on any of them gives the same icon refresh.
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			updateGroupIcons("smartbeacon", true);
		}
	};
	
	/**
	 * Sets up the smartbeacon group. The group is shown only if at least one of its rows is shown,
	 * and setButtons ends up holding only the actions of supported rows.
	 */
	private void initSmartBeaconValues(boolean forceRefresh) {
		List<String> setButtons = new ArrayList<String>();
		boolean group_smartbeacon_visibility = false;
		
		/*
		 * Configure: Advertising Interval
		 */
		View advertisingInterval = (View) mView.findViewById(R.id.smartbeacon_initial_advertising_interval);
		// check support
		if (settingsCommands.bluetoothInitialAdvertisingInterval) {
			setButtons.add("setInitialAdvertisingInterval");
			// The null tag means the first build, so the spinner is populated once and keeps its
			// adapter and selection on later calls.
			if (advertisingInterval.getTag() == null) {
				// initialize spinner
				List<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
				// Gives 25 entries of 100 to 2500 in steps of 100. The next loop adds 15 entries
				// of 3000 to 10000 in steps of 500, for 40 items in all.
				for (int i = 100; i <= 2500; i = i + 100) {
					spinnerItems.add(new SpinnerItem(String.valueOf(i) + " " + mContext.getString(R.string.configure_smartbeacon_initial_advertising_interval_unit), i));
				}
				for (int i = 3000; i <= 10000; i = i + 500) {
					spinnerItems.add(new SpinnerItem(String.valueOf(i) + " " + mContext.getString(R.string.configure_smartbeacon_initial_advertising_interval_unit), i));
				}  
				ArrayAdapter<SpinnerItem> spinAdapter = new ArrayAdapter<SpinnerItem>(mContext, android.R.layout.simple_spinner_item, spinnerItems);
				spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Spinner spinner = (Spinner) mView.findViewById(R.id.smartbeacon_initial_advertising_interval_spinner);
				spinner.setAdapter(spinAdapter);
			}
			// trigger initial read (force or initialization)
			if (forceRefresh || advertisingInterval.getTag() == null) {
				// Reads on the first build even without forceRefresh, because the tag is still
				// null here; it is set just below.
				mWelnovan.readBluetoothInitialAdvertisingInterval();
			}
			advertisingInterval.setTag("INITIALIZED");
			// done
			advertisingInterval.setVisibility(View.VISIBLE);
			group_smartbeacon_visibility = true;
		}
		else {
			advertisingInterval.setVisibility(View.GONE);
		}

		/*
		 * Configure: Beacon Settings - Send Frames
		 */
		View beaconSettingsSendFrames = (View) mView.findViewById(R.id.smartbeacon_beacon_settings_frames);
		// The frames, selected-type and daytime rows all depend on this one flag, but only this
		// row adds setSmartBeaconSettings, so the action is listed once.
		if (settingsCommands.welnovanSmartBeaconSettings) {
			setButtons.add("setSmartBeaconSettings");
			// initialize help button
			View help = mView.findViewById(R.id.smartbeacon_beacon_settings_frames_help);
			// Runs on every call, not only the first; setOnClickListener replaces any earlier
			// listener, so repeated calls do not stack handlers.
			help.setOnClickListener(mOnClick);
			// initialize checkboxes
			if (beaconSettingsSendFrames.getTag() == null) {
				CheckBox ibeacon = (CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_ibeacon);
				CheckBox check1 = (CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame1);
				CheckBox check2 = (CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame2);
				CheckBox check3 = (CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame3);
				// Without Eddystone the three frame checkboxes are relabelled as environment,
				// acceleration and magnetometer frames; the group title below switches the same
				// way.
				if (!settingsCommands.eddystone) {
					check1.setText(R.string.configure_smartbeacon_beacon_settings_frames_info_environment);
					check2.setText(R.string.configure_smartbeacon_beacon_settings_frames_info_acceleration);
					check3.setText(R.string.configure_smartbeacon_beacon_settings_frames_info_magnetometer);
				}
				ibeacon.setOnCheckedChangeListener(frameCheckListener);
				check1.setOnCheckedChangeListener(frameCheckListener);
				check2.setOnCheckedChangeListener(frameCheckListener);
				check3.setOnCheckedChangeListener(frameCheckListener);
			}
			beaconSettingsSendFrames.setTag("INITIALIZED");
			// done
			beaconSettingsSendFrames.setVisibility(View.VISIBLE);
			group_smartbeacon_visibility = true;
		}
		else {
			beaconSettingsSendFrames.setVisibility(View.GONE);
		}

		/*
		 * Configure: Beacon Settings - Selected TYPE, GROUP
		 */
		View beaconSettingsSelectedTypeGroup = (View) mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type);
		if (settingsCommands.welnovanSmartBeaconSettings) {
			// initialize help button
			View help = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_help);
			help.setOnClickListener(mOnClick);
			// Secure connect is an option inside the selected-type row, so its set action and read
			// exist only when both flags hold.
			if (settingsCommands.welnovanSecureConnect) {
				setButtons.add("setSecureConnect");
				// trigger read on forced refresh
				if (forceRefresh) {
					mWelnovan.readWelnovanSecureConnect();
				}
			}
			if (beaconSettingsSelectedTypeGroup.getTag() == null) {
				// initialize spinner
				List<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
				// With secure connect the list is 256, 0, 2, 3 (four items); without it, 0, 2, 3.
				// Positions therefore depend on the flag, and code should match entries by
				// getValue(), not by index.
				if (settingsCommands.welnovanSecureConnect) {
					spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_connectable_secure), 256));
				}
				spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_connectable_nosecure), 0));
				spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_nonconnectable_scanresponse), 2));
				spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_nonconnectable_noscanresponse), 3));	
				ArrayAdapter<SpinnerItem> spinAdapter = new ArrayAdapter<SpinnerItem>(mContext, R.layout.spinner_item, spinnerItems);
				spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				final Spinner spinnerSelectedType = (Spinner) mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
				spinnerSelectedType.setAdapter(spinAdapter);
				// add listener for sync with eventbeacon
				spinnerSelectedType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					// Keeps the eventbeacon spinner in line with this one for the two connectable
					// types. For example, if this spinner now shows 0 and the eventbeacon spinner
					// shows 256, the eventbeacon spinner is switched to 0, and the same happens
					// the other way round. Values 2 and 3 are never changed.
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// sync spinner for secure connect between eventbeacon and smartbeacon
						SpinnerItem itemOldSetting =  (SpinnerItem) spinnerSelectedType.getSelectedItem();
						Spinner spinner = ((Spinner) mView.findViewById(R.id.eventbeacon_selected_type_spinner));
						SpinnerItem itemSet = (SpinnerItem) spinner.getSelectedItem();
						// Nothing to sync when the eventbeacon spinner has no selection yet.
						if (itemSet == null) {
							return;
						}
						if (itemOldSetting.getValue() == 0 && itemSet.getValue() == 256) {
							setSpinnerSelection(spinner, 0);
						}
						if (itemOldSetting.getValue() == 256 && itemSet.getValue() == 0) {
							setSpinnerSelection(spinner, 256);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						logger.error("spinnerEventSelectedType.onNothingSelected");
					}
					
				});
			}
			// The tag is set even when the spinner block was skipped, so the adapter and listener
			// are never installed twice.
			beaconSettingsSelectedTypeGroup.setTag("INITIALIZED");
			beaconSettingsSelectedTypeGroup.setVisibility(View.VISIBLE);
			group_smartbeacon_visibility = true;
		}
		else {
			beaconSettingsSelectedTypeGroup.setVisibility(View.GONE);
		}

		/*
		 * Configure: Beacon Settings - Daytime
		 */
		View beaconSettingsDaytime = (View) mView.findViewById(R.id.smartbeacon_beacon_settings_daytime);
		// Listeners are installed whenever the flag holds, even outside admin mode where the row
		// stays hidden, so they are ready when admin mode turns the row on.
		if (settingsCommands.welnovanSmartBeaconSettings) {
			// initialize help button
			View help = mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_help);
			help.setOnClickListener(mOnClick);
			// initialize daytime edit button	
			if (beaconSettingsDaytime.getTag() == null) {
				((EditText) mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_hour_edit)).setOnClickListener(dayTimeEditClickListener);
				((EditText) mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_minute_edit)).setOnClickListener(dayTimeEditClickListener);
				((EditText) mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit)).setOnClickListener(dayTimeEditClickListener);
				((EditText) mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit)).setOnClickListener(dayTimeEditClickListener);
			}
			beaconSettingsDaytime.setTag("INITIALIZED");
		}
		// Unlike the other rows, visibility here also requires admin mode, so this check is
		// separate from the setup block.
		if (settingsCommands.welnovanSmartBeaconSettings && isAdminMode) {
			beaconSettingsDaytime.setVisibility(View.VISIBLE);
			group_smartbeacon_visibility = true;
		}
		else {
			beaconSettingsDaytime.setVisibility(View.GONE);
		}

		// if SmartBeaconSettings is supported, read the values on forced refresh
		if (settingsCommands.welnovanSmartBeaconSettings) {
			// Unlike the tagged sections, these settings are never read on first build, only on
			// forceRefresh. The cast requires mWelnovan to be a SmartBeacon whenever
			// welnovanSmartBeaconSettings is set.
			if (forceRefresh) {
				((SmartBeacon) mWelnovan).readSmartBeaconSettings();
			}
		}
		
		// update initial set buttons
		if (group_smartbeacon_visibility) {
			// The ActionStatusGroup is stored only when something in the group is visible; if
			// nothing is, the entry from an earlier call stays in the map.
			actionStatusGroupMap.put(getActionStatusGroupIdByName("smartbeacon"), new ActionStatusGroup(setButtons, true));
			// set title
			TextView title = (TextView) mView.findViewById(R.id.smartbeacon_head);
			// Eddystone-capable devices get the smartbeacon title; the others get the sensorbeacon
			// title.
			title.setText(settingsCommands.eddystone ? R.string.configure_smartbeacon : R.string.configure_smartbeacon_sensorbeacon);
		}
		
		// The whole group is hidden when no row was shown, even if some rows were set up earlier.
		mView.findViewById(R.id.group_smartbeacon).setVisibility(group_smartbeacon_visibility ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Sets up the general group: TX power, the Eddystone TX power mode, advertising channels and
	 * the secure-beacon mode. Setup, reads and visibility follow the same tag pattern as the
	 * smartbeacon group.
	 */
	private void initGeneralValues(boolean forceRefresh) {
		List<String> setButtons = new ArrayList<String>();
		boolean group_general_visibility = false;
		/*
		 * Configure: TX-Power
		 */
		View txpowerInfo = (View) mView.findViewById(R.id.general_txpower_info);
		// check support
		if (settingsCommands.bluetoothTxPower) {
			setButtons.add("setTxPower");
			if (txpowerInfo.getTag() == null) {
				// initialize spinner
				List<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
				// One item per entry of SETTING_BLUETOOTH_TXPOWER_VALUES, in array order; an entry
				// v shows as v, a space and the unit, and carries v as its value.
				for (int i = 0; i < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES.length; i++) {
					int value = Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[i];
					spinnerItems.add(new SpinnerItem(String.valueOf(value) + " " + mContext.getString(R.string.configure_general_txpower_info_unit), value));
				}
				ArrayAdapter<SpinnerItem> spinAdapter = new ArrayAdapter<SpinnerItem>(mContext, android.R.layout.simple_spinner_item, spinnerItems);
				spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Spinner spinner = (Spinner) mView.findViewById(R.id.general_txpower_info_spinner);
				spinner.setAdapter(spinAdapter);
			}
			// trigger initial read (force or initialization of txpower)
			if (forceRefresh || txpowerInfo.getTag() == null) {
				mWelnovan.readBluetoothTxPower();
			}
			txpowerInfo.setTag("INITIALIZED");
			// done
			txpowerInfo.setVisibility(View.VISIBLE);
			group_general_visibility = true;
		}
		else {
			txpowerInfo.setVisibility(View.GONE);
		}
		/*
		 * Configure: Eddystone TX-Power (Tx-Power-Mode)
		 */
		View txpowerMode = (View) mView.findViewById(R.id.general_txpower_eddystone);
		// check support
		if (settingsCommands.eddystone) {
			// The four modes map to values 0 to 3 in list order, so each position equals its
			// value.
			setButtons.add("setEddystoneTxPowerMode");
			if (txpowerMode.getTag() == null) {
				// initialize spinner
				List<SpinnerItem> spinnerItems = new ArrayList<SpinnerItem>();
				spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_general_txpower_eddystone_lowest), 0));
				spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_general_txpower_eddystone_low), 1));
				spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_general_txpower_eddystone_medium), 2));
				spinnerItems.add(new SpinnerItem(mContext.getString(R.string.configure_general_txpower_eddystone_high), 3));
				ArrayAdapter<SpinnerItem> spinAdapter = new ArrayAdapter<SpinnerItem>(mContext, android.R.layout.simple_spinner_item, spinnerItems);
				spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				Spinner spinner = (Spinner) mView.findViewById(R.id.general_txpower_eddystone_spinner);
				spinner.setAdapter(spinAdapter);
			}
			// trigger initial read (force or initialization of txpower)
			if (forceRefresh || txpowerMode.getTag() == null) {
				((SmartBeacon) mWelnovan).readEddystoneTxPowerMode();
			}
			txpowerMode.setTag("INITIALIZED");
			// done
			txpowerMode.setVisibility(View.VISIBLE);
			group_general_visibility = true;
		}
		else {
			txpowerMode.setVisibility(View.GONE);
		}
		/*
		 * Configure: Bluetooth Advertising Channels
		 */
		View advertisingChannel = (View) mView.findViewById(R.id.general_advertising_channels);
		// check support
		if (settingsCommands.bluetoothAdvertisingChannels) {
			// This row has no spinner to build; the tag only drives the first-build read.
			setButtons.add("setAdvertisingChannels");
			// trigger initial read (force or initialization)
			if (forceRefresh || advertisingChannel.getTag() == null) {
				mWelnovan.readBluetoothAdvertisingChannels();
			}
			advertisingChannel.setTag("INITIALIZED");
		}
		// The channels are read whenever supported, but the row is shown only in admin mode.
		if (settingsCommands.bluetoothAdvertisingChannels && isAdminMode) {
			advertisingChannel.setVisibility(View.VISIBLE);
			group_general_visibility = true;
		}
		else {
			advertisingChannel.setVisibility(View.GONE);
		}
		
		/*
		 * Configure: SecureBeacon
		 */
		View secureBeaconMode = (View) mView.findViewById(R.id.general_securebeacon_mode);
		// Needs the feature flag and also a SmartBeacon that reports isSecureBeaconUnlocked();
		// otherwise the row stays hidden even though it was set up.
		boolean group_securebeacon_mode_visibility = false;
		if (settingsCommands.welnovanSecureBeacon) {
			setButtons.add("setSmartBeaconSecureMode");
			// trigger initial read (force or initialization)
			if (forceRefresh || secureBeaconMode.getTag() == null) {
				((SmartBeacon) mWelnovan).readSmartBeaconSecureMode();
			}
			// initialize help button
			View help = mView.findViewById(R.id.general_securebeacon_mode_help);
			help.setOnClickListener(mOnClick);
			// The checkbox listener is replaced on every call. It changes eventbeacon rows only
			// when their tag is non-null, which is the sign that they were already built.
			CheckBox enable = (CheckBox) mView.findViewById(R.id.general_securebeacon_mode_check);
			// initialize listener
			enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean secureMode) {
					// eventbeacon
					View eventbeacon_securebeacon = mView.findViewById(R.id.eventbeacon_securebeacon);
					// The eventbeacon secure row is visible only when this mode is on and
					// isSecureBeacon is true.
					if (eventbeacon_securebeacon.getTag() != null) {
						eventbeacon_securebeacon.setVisibility(secureMode && isSecureBeacon ? View.VISIBLE : View.GONE);
					}
					
					// Minor alternation is hidden only when secure mode, isSecureBeacon and the
					// eventbeacon secure checkbox are all true; in every other case it is shown.
					View eventbeacon_ibeacon_minor_alternation = mView.findViewById(R.id.eventbeacon_ibeacon_minor_alternation);
					if (eventbeacon_ibeacon_minor_alternation.getTag() != null) {
						CheckBox check = (CheckBox) mView.findViewById(R.id.eventbeacon_securebeacon_check);
						eventbeacon_ibeacon_minor_alternation.setVisibility(secureMode && isSecureBeacon && check.isChecked() ? View.GONE : View.VISIBLE);
					}
				}
			});
			secureBeaconMode.setTag("INITIALIZED");
			group_securebeacon_mode_visibility = mWelnovan instanceof SmartBeacon && ((SmartBeacon) mWelnovan).isSecureBeaconUnlocked();
		}
		if (settingsCommands.welnovanSecureBeacon && group_securebeacon_mode_visibility) {
			secureBeaconMode.setVisibility(View.VISIBLE);
			group_general_visibility = true;
		}
		else {
			secureBeaconMode.setVisibility(View.GONE);
		}
		
		// Here the group visibility is set before the action group is stored, the reverse of the
		// smartbeacon order; the two steps do not depend on each other.
		mView.findViewById(R.id.group_general).setVisibility(group_general_visibility ? View.VISIBLE : View.GONE);
		// update initial set buttons
		if (group_general_visibility) {
			actionStatusGroupMap.put(getActionStatusGroupIdByName("general"), new ActionStatusGroup(setButtons, true));
		}
	}
	
	/**
	 * Shows the secure-beacon group only when support is true. The sync warning is visible and
	 * clickable only while syncState is false; when the state is in sync, its click listener is
	 * cleared.
	 */
	private void initSecureBeaconActions(boolean support, boolean syncState) {
		if (support) {
			// Button: SYNC
			setButtonView(R.id.securebeacon_sync_button, true, !syncState);
			mView.findViewById(R.id.securebeacon_sync_warning).setVisibility(syncState ? View.GONE : View.VISIBLE);
			mView.findViewById(R.id.securebeacon_sync_warning).setOnClickListener(syncState ? null : mOnClick);
		}
		
		mView.findViewById(R.id.group_securebeacon).setVisibility(support ? View.VISIBLE : View.GONE);
		if (support) {
			// updateGroup is called only for a supported group, because a hidden group has no
			// controls to refresh.
			updateGroup("securebeacon", true, false);
		}
	}
	
	/**
	 * Builds the iBeacon group. There are no tags here, so the advertisement is read only on
	 * forceRefresh and never on the first build.
	 */
	private void initIBeaconValues(SmartBeacon beacon, boolean forceRefresh) {
		List<String> setButtons = new ArrayList<String>();
		boolean group_visibility = false;
		
		/*
		 * Configure: IBeacon - UUID
		 */
		View ibeaconUuid = mView.findViewById(R.id.ibeacon_uuid);
		// UUID and major/minor depend on the same flag, so they are always shown or hidden
		// together.
		if (settingsCommands.welnovanIBeacon) {
			ibeaconUuid.setVisibility(View.VISIBLE);
			group_visibility = true;
		}
		else {
			ibeaconUuid.setVisibility(View.GONE);
		}
		
		/*
		 * Configure: IBeacon - Major/Minor
		 */
		View ibeaconMajorMinor = mView.findViewById(R.id.ibeacon_major_minor);
		if (settingsCommands.welnovanIBeacon) {
			ibeaconMajorMinor.setVisibility(View.VISIBLE);
			group_visibility = true;
		}
		else {
			ibeaconMajorMinor.setVisibility(View.GONE);
		}
		
		/*
		 * Configure: IBeacon - Measured Power
		 */
		View ibeaconMeasuredPower = mView.findViewById(R.id.ibeacon_measured_power);
		// Measured power also needs advanced mode, so it can be hidden while the rest of the group
		// is shown.
		if (settingsCommands.welnovanIBeacon && isAdvancedMode) {
			ibeaconMeasuredPower.setVisibility(View.VISIBLE);
			group_visibility = true;
		}
		else {
			ibeaconMeasuredPower.setVisibility(View.GONE);
		}

		// The single action setIBeaconAdvertisement covers the UUID, major/minor and
		// measured-power rows, and is registered only when one of them is visible.
		if (group_visibility) {
			setButtons.add("setIBeaconAdvertisement");
			actionStatusGroupMap.put(getActionStatusGroupIdByName("ibeacon"), new ActionStatusGroup(setButtons, true));
			if (forceRefresh) {
				beacon.readIBeaconAdvertisement();
			}
		}
		
		mView.findViewById(R.id.group_ibeacon).setVisibility(group_visibility ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Builds the Eddystone values group. The URL and TX-power-level rows and the group itself are
	 * set up with no feature check, so only the UID row depends on a flag.
	 */
	private void initEddystoneValues(SmartBeacon beacon, boolean forceRefresh) {
		List<String> setButtons = new ArrayList<String>();
		
		/*
		 * Configure: Values - UID
		 */
		View values_uid = mView.findViewById(R.id.eddystone_values_uid);
		// The UID row and its set action exist only when the UID is supported. setButtons
		// therefore holds either three actions (UID, URL, levels) or two.
		if (settingsCommands.welnovanEddystoneUid) {
			setButtons.add("setEddystoneUID");
			// trigger initial read (force or initialization)
			if (forceRefresh || values_uid.getTag() == null) {
				beacon.readEddystoneUID();
			}
			values_uid.setTag("INITIALIZED");
			values_uid.setVisibility(View.VISIBLE);
		}
		else {
			values_uid.setVisibility(View.GONE);
		}
		
		View values_url = mView.findViewById(R.id.eddystone_values_url);
		// The URL row has no condition, so setEddystoneUrl is always listed and read on the first
		// build.
		setButtons.add("setEddystoneUrl");
		// trigger initial read (force or initialization)
		if (forceRefresh || values_url.getTag() == null) {
			beacon.readEddystoneUrl();
		}
		values_url.setTag("INITIALIZED");
		values_url.setVisibility(View.VISIBLE);
		
		View values_txpower_levels = mView.findViewById(R.id.eddystone_values_txpower_levels);
		// The TX-power levels are read and their action listed even outside admin mode, where the
		// row is hidden.
		setButtons.add("setEddystoneTxPowerLevels");
		// trigger initial read (force or initialization)
		if (forceRefresh || values_txpower_levels.getTag() == null) {
			beacon.readEddystoneTxPowerLevels();
		}
		values_txpower_levels.setTag("INITIALIZED");
		
		if (isAdminMode) {
			values_txpower_levels.setVisibility(View.VISIBLE);
		}
		else {
			values_txpower_levels.setVisibility(View.GONE);
		}
		
		// Stored on every call, because the group is always visible.
		actionStatusGroupMap.put(getActionStatusGroupIdByName("eddystone_values"), new ActionStatusGroup(setButtons, true));
		mView.findViewById(R.id.group_eddystone_values).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds the Eddystone actions group; both of its rows are admin-only, so outside admin mode
	 * the whole group is hidden.
	 */
	private void initEddystoneActions(SmartBeacon beacon, boolean forceRefresh) {
		boolean group_visibility = false;
		
		// Actions -> LOCK STATE
		View actions_lock = (View) mView.findViewById(R.id.eddystone_actions_lock);
		if (isAdminMode) {
			// On the first build, only empty lock fields are prefilled, with 8, 4, 4, 4 and 12
			// zeros in turn; text already in a field is kept.
			if (actions_lock.getTag() == null) {
				EditText lock1 = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit1);
				if (lock1.getText().toString().isEmpty()) {
					lock1.setText("00000000");
				}
				EditText lock2 = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit2);
				if (lock2.getText().toString().isEmpty()) {
					lock2.setText("0000");
				}
				EditText lock3 = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit3);
				if (lock3.getText().toString().isEmpty()) {
					lock3.setText("0000");
				}
				EditText lock4 = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit4);
				if (lock4.getText().toString().isEmpty()) {
					lock4.setText("0000");
				}
				EditText lock5 = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit5);
				if (lock5.getText().toString().isEmpty()) {
					lock5.setText("000000000000");
				}
			}
			
			// trigger initial read (force or initialization)
			if (forceRefresh || actions_lock.getTag() == null) {
				beacon.readEddystoneLockState();
			}
			// The lock state is read on the first build or when forced, and the tag then stops the
			// field prefill from running again.
			actions_lock.setTag("INITIALIZED");
			actions_lock.setVisibility(View.VISIBLE);
			group_visibility = true;
		}
		else {
			actions_lock.setVisibility(View.GONE);
		}
		
		// Actions -> FACTORY RESET
		View actions_reset = (View) mView.findViewById(R.id.eddystone_actions_reset);
		if (isAdminMode) {
			// The reset button's state follows mWelnovan.isReady() at the time of this call and is
			// not updated until the method runs again.
			setButtonView(R.id.eddystone_actions_reset_button, mWelnovan.isReady());
			actions_reset.setTag("INITIALIZED");
			actions_reset.setVisibility(View.VISIBLE);
			group_visibility = true;
		}
		else {
			actions_reset.setVisibility(View.GONE);
		}
	
		mView.findViewById(R.id.group_eddystone_actions).setVisibility(group_visibility ? View.VISIBLE : View.GONE);
		
		// update initial set buttons
		if (group_visibility) {
			// updateGroup is called only when an admin row made the group visible.
			updateGroup("eddystone_actions", true, false);
		}
	}
	
}
