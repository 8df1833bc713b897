/*
 * Connects over Bluetooth to the scanned item that MainReceiver marks as active and fills a
 * settings view with values read from the device or the cloud. setContext and then initialize must
 * run first: initialize builds mWelnovan as the device subclass that matches the item's discovery
 * type. onCreateView then inflates the view, connects with the listener for that same type and
 * shows only the general and connect groups. Each connection-listener callback passes its data to
 * a fragment-level handler. readAllValues fills the shared and type-specific groups. onDestroyView
 * broadcasts a synchronize action, resets the item and disconnects.
 */
package com.welnovan.configurator.general;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.model.ObjectBuilder;
import com.welnovan.configurator.preferences.SharedPreferencesEditor;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.SmartKey;
import com.welnovan.sdk.config.SmartSensor;
import com.welnovan.sdk.info.DiscoveryData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The scanned item config fragment
 */
@Deprecated
public class ConfigureItemFragmentOld extends FragmentWrapper {

	// log
	private static final Logger logger = new Logger(ConfigureItemFragmentOld.class);

	// attributes
	private InfoScannerItem mInfoScannerItem;
	/**
	 * Taken from MainReceiver in initialize; holds the per-item up-to-date state, keyed by the
	 * item id.
	 */
	private WelnovanCloud mWelnovanCloud;
	private Context mContext;
	private View mView;
	/**
	 * Null until initialize succeeds, and then a SmartBeacon, SmartKey or SmartSensor chosen by
	 * discovery type; connect, disconnect, isReady and every value read go through it.
	 */
	private Welnovan mWelnovan;
	private FloatingActionButton mFloatingActionButton;
	BluetoothDevice mBluetoothDevice;
	/**
	 * Set true in onCreateView and when the save button reconnects, and cleared on a failed
	 * connection; update() uses it to decide whether to read before the device is ready.
	 */
	boolean isFirstConnect = false;
	/**
	 * Recomputed on every readAllValues call from the stored preference or the admin role.
	 */
	boolean isAdvancedMode = false;
	/**
	 * True only when the stored login role equals "ADMIN" at view creation; it also forces
	 * advanced mode.
	 */
	boolean isAdminMode = false;
	/**
	 * Emptied each time the view is created.
	 */
	List<String> difWelnovanCloudFields = new ArrayList<>();
	SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor();


	// init listener
	SmartSensor.OnConnectionListener onSmartSensorConnectionListener = new SmartSensor.OnConnectionListener() {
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
			// Clearing the flag lets a later update() go on to readAllValues even though the
			// device is not ready.
			isFirstConnect = false;
		}

		@Override
		public void onReadBluetoothCommandSet(int commandResId, byte bluetoothReadCommandSet) {
			onWelnovanReadBluetoothCommandSet(commandResId, bluetoothReadCommandSet);
		}

		@Override
		public void onReadWelnovanCommandSet(int commandResId, byte welnovanReadCommandSet) {
			onWelnovanReadWelnovanCommandSet(commandResId, welnovanReadCommandSet);
		}

		@Override
		public void onReadSensorCommandSet(int commandResId, byte sensorReadCommandSet) {
			onWelnovanReadSensorCommandSet(commandResId, sensorReadCommandSet);
		}

		@Override
		public void onReadDeviceFirmware(String firmware, byte readStatus) {
			onWelnovanReadFirmware(firmware, readStatus);
		}

		@Override
		public void onReadBluetoothDelayedDisconnect(int delay, byte readStatus) {
			onWelnovanReadDelayedDisconnect(delay, readStatus);
		}

		@Override
		public void onWriteBluetoothDelayedDisconnect(byte writeStatus) {
			logger.debug("onWriteBluetoothDelayedDisconnect: status=" + writeStatus);
			onWelnovanWriteDefault(writeStatus);
		}

		@Override
		public void onReadBluetoothInitialAdvertisingInterval(int duration, byte startTime, byte writeStatus) {
			onWelnovanReadInitialAdvertisingInterval(duration, startTime, writeStatus);
		}

		@Override
		public void onWriteBluetoothInitialAdvertisingInterval(byte writeStatus) {
			logger.debug("onWriteBluetoothInitialAdvertisingInterval: status=" + writeStatus);
			// This overload also gets a setting key, unlike the delayed-interval and update-delay
			// writes, which use the plain one.
			onWelnovanWriteDefault(writeStatus, "adv_int");
		}

		@Override
		public void onReadBluetoothDelayedAdvertisingInterval(int duration, byte readStatus) {
			onWelnovanReadDelayedAdvertisingInterval(duration, readStatus);
		}

		@Override
		public void onWriteBluetoothDelayedAdvertisingInterval(byte writeStatus) {
			logger.debug("onWriteBluetoothDelayedAdvertisingInterval: status=" + writeStatus);
			onWelnovanWriteDefault(writeStatus);
		}

		@Override
		public void onReadBluetoothAdvertisingUpdateDelay(int duration, byte readStatus) {
			onWelnovanReadAdvertisingUpdateDelay(duration, readStatus);
		}

		@Override
		public void onWriteBluetoothAdvertisingUpdateDelay(byte writeStatus) {
			logger.debug("onWriteBluetoothAdvertisingUpdateDelay: status=" + writeStatus);
			onWelnovanWriteDefault(writeStatus);
		}

		@Override
		public void onReadBluetoothAdvertisingChannels(boolean chanel37, boolean chanel38, boolean chanel39, byte timeSlice, byte writeStatus) {
			onWelnovanReadAdvertisingChannels(chanel37, chanel38, chanel39, timeSlice, writeStatus);
		}

		@Override
		public void onWriteBluetoothAdvertisingChannels(byte writeStatus) {
			logger.debug("onWriteBluetoothAdvertisingChannels: status=" + writeStatus);
			onWelnovanWriteDefault(writeStatus, "adv_channel");
		}

		@Override
		public void onReadBluetoothDelayedConnectionParameter(int parameter, int min, int max, int latency, byte writeStatus) {
			onWelnovanReadDelayedConnectionParameter(parameter, min, max, latency, writeStatus);
		}

		@Override
		public void onWriteBluetoothDelayedConnectionParameter(byte writeStatus) {
			logger.debug("onWriteBluetoothDelayedConnectionParameter: status=" + writeStatus);
			onWelnovanWriteDefault(writeStatus);
		}

		@Override
		public void onReadBluetoothConnectionParameterDelay(int minutes, byte writeStatus) {
			onWelnovanReadConnectionParameterDelay(minutes, writeStatus);
		}

		@Override
		public void onReadBluetoothCurrentConnectionParameter(int parameter, int min, int max, byte writeStatus) {
			onWelnovanReadCurrentConnectionParameter(parameter, min, max, writeStatus);
		}

		@Override
		public void onWriteBluetoothCurrentConnectionParameter(byte writeStatus) {
			logger.debug("onWriteBluetoothCurrentConnectionParameter: status=" + writeStatus);
			onWelnovanWriteDefault(writeStatus);
		}

		@Override
		public void onReadBluetoothTxPower(short dbm, byte writeStatus, byte comboStatus) {
			onWelnovanReadTxPower(dbm, writeStatus, comboStatus);
		}

		@Override
		public void onWriteBluetoothTxPower(byte writeStatus) {
			logger.debug("onWriteBluetoothTxPower: status=" + writeStatus);
			onWelnovanWriteDefault(writeStatus, "tx_power");
		}

		@Override
		public void onReadBluetoothLimitedAdvertising(int duration, byte writeStatus) {
			onWelnovanReadLimitedAdvertising(duration, writeStatus);
		}

		@Override
		public void onWriteBluetoothLimitedAdvertising(byte writeStatus) {
			logger.debug("onWriteBluetoothLimitedAdvertising: status=" + writeStatus);
			onWelnovanWriteDefault(writeStatus);
		}

		@Override
		public void onWriteWelnovanFactoryReset(byte writeStatus) {
			logger.debug("onWriteWelnovanFactoryReset: status=" + writeStatus);
			// Factory reset and reboot share one reset handler.
			onWelnovanWriteReset(writeStatus);
		}

		@Override
		public void onWriteWelnovanReboot(byte writeStatus) {
			logger.debug("onWriteWelnovanReboot: status=" + writeStatus);
			onWelnovanWriteReset(writeStatus);
		}

		@Override
		public void onWriteWelnovanInitiatePairing(byte writeStatus) {
			logger.debug("onWriteWelnovanInitiatePairing: status=" + writeStatus);
			// Pairing has separate handlers for the write result and for the later notification.
			onWelnovanWriteInitiatePairing(writeStatus);
		}

		@Override
		public void onNotifyWelnovanInitiatePairing(boolean value, byte writeStatus) {
			onWelnovanNotifyInitiatePairing(value, writeStatus);
		}

		@Override
		public void onReadWelnovanRebootCounter(int rebootCounter, byte writeStatus) {
			onWelnovanReadRebootCounter(rebootCounter, writeStatus);
		}

		@Override
		public void onWriteWelnovanRebootCounterReset(byte writeStatus) {
			logger.debug("onWriteWelnovanRebootCounterReset: status=" + writeStatus);
			onWelnovanWriteDefault(writeStatus);
		}

		@Override
		public void onReadWelnovanRTC(Calendar rtc, byte writeStatus) {
			onWelnovanReadRTC(rtc, writeStatus);
		}

		@Override
		public void onWriteWelnovanRTCSync(byte writeStatus) {
			logger.debug("onWriteWelnovanRTCSync: status=" + writeStatus);
			onWelnovanWriteDefault(writeStatus);
		}

		@Override
		public void onWriteWelnovanLEDMode(byte writeStatus) {
			logger.debug("onWriteWelnovanLEDMode: status=" + writeStatus);
			onWelnovanWriteDefault(writeStatus);
		}
	};

	// Fragment

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		mView = inflater.inflate(R.layout.fragment_configure_item_old, container, false);

		// init first connect
		isFirstConnect = true;

		// get edit mode
		isAdminMode=  "ADMIN".equals(sharedPreferencesEditor.getLoginUserRole());
		// Each new view starts with an empty list, so entries from an earlier view do not carry
		// over.
		difWelnovanCloudFields.clear();

		// connect module
		connectDevice();
		// connectDevice writes the wait text into connect_label, and initView then shows the
		// connect group and hides the others. Both need mView inflated above, and connectDevice
		// needs the item and mWelnovan that initialize set.
		initView();

		// init floating action button
		mFloatingActionButton = (FloatingActionButton) getActivity().findViewById(R.id.fab_save);
		mFloatingActionButton.hide();
		mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// read again (in all modes)
				if (mWelnovan.isReady()) {
					// With a ready device this re-reads everything with refreshData true.
					// Otherwise it reconnects and sets isFirstConnect again, so update() skips
					// reading until the device is ready.
					MainReceiver.setStatus(R.string.configure_refresh);
					resetButtons();
					readAllValues(true);
				} else {
					mFloatingActionButton.hide();
					isFirstConnect = true;
					connectDevice();
				}
			}
		});

		// done
		return mView;
	}

	@Override
	public void onDestroyView() {
		logger.debug("onDestroyView");

		// send intent
		ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_SYNCHRONIZE", null);

		// reset item
		ObjectBuilder.resetInfoScannerItemByReflection(mInfoScannerItem);

		// disconnect
		disconnectDevice();

		// disable floating action controls
		mFloatingActionButton.hide();

		// super
		super.onDestroyView();
	}

	@Override
	public void update() {
		// Three cases follow. During a first connection with the device not ready, update() does
		// nothing. After a failed connection it reads anyway. Once the device is ready, it reads
		// with refreshData false, so existing data is not overwritten.
		if (mWelnovan.isReady() || !isFirstConnect) {
			readAllValues(false);
		}
	}

	@Override
	public String getTitle() {
		return ConfiguratorApp.getApp().getString(R.string.fragment_title_configure_item);
	}

	@Override
	public void setContext(Context context) {
		// Must be called before initialize, which returns false while the context is null.
		mContext = context;
	}

	@Override
	public boolean initialize() {
		logger.info("initialize");
		// Returns false and leaves mWelnovan unset if anything is missing, so callers must not show
		// the view on false.
		if (mContext == null) {
			logger.error("initialize: context=null");
			return false;
		}

		// get objects
		mWelnovanCloud = MainReceiver.getWelnovanCloud();
		mInfoScannerItem = MainReceiver.getActiveInfoScannerItem();
		if (mInfoScannerItem == null) {
			logger.error("initialize: no InfoScannerItem found");
			return false;
		}
		// Both the item and its device must be present, because every later call goes through
		// mWelnovan built from this device.
		mBluetoothDevice = mInfoScannerItem.getDiscoveryData().getDevice();
		if (mBluetoothDevice == null) {
			logger.error("initialize: no bluetoothDevice found");
			return false;
		}

		// initialize object based on type
		try {
			// For example, "BEACON_SENSOR" and "BEACON_SMART" both build a SmartBeacon. "NOBLUKII"
			// has a display label in getTypeText, but here it falls to the default case and
			// initialize returns false.
			switch (mInfoScannerItem.getDiscoveryData().getType()) {
				case "BEACON_SENSOR":
				case "BEACON_SMART": {
					mWelnovan = new SmartBeacon(mContext, mBluetoothDevice);
					break;
				}
				case "KEY": {
					mWelnovan = new SmartKey(mContext, mBluetoothDevice);
					break;
				}
				case "SENSOR": {
					mWelnovan = new SmartSensor(mContext, mBluetoothDevice);
					break;
				}
				default: {
					// Thrown so that an unknown type and a constructor exception end in the same
					// catch, which logs and returns false.
					throw new Exception("initialize: invalid module type");
				}
			}
		} catch (Exception e) {
			logger.error("initialize.error: " + e.getMessage());
			return false;
		}

		// read cloud values is prefered setting
		mWelnovan.setReadingCloudValuesPreferred(true);

		// done
		return true;
	}

	/**
	 * Connect to device
	 */
	private boolean connectDevice() {
		logger.info("connectDevice");

		// select connection listener based on type
		Welnovan.OnConnectionListener connectionListener = null;
		// The listener is chosen with the same type keys that chose the mWelnovan subclass in
		// initialize, so the listener always matches the object.
		switch (mInfoScannerItem.getDiscoveryData().getType()) {
			case "BEACON_SENSOR":
			case "BEACON_SMART": {
				connectionListener = onSmartBeaconConnectionListener;
				break;
			}
			case "KEY": {
				connectionListener = onSmartKeyConnectionListener;
				break;
			}
			case "SENSOR": {
				connectionListener = onSmartSensorConnectionListener;
				break;
			}
			default: {
				logger.error("initialize: invalid module type");
				return false;
			}
		}

		// connect to object
		mWelnovan.connect(connectionListener);
		MainReceiver.setStatus(R.string.configure_isconnecting);
		// The wait text is written on every attempt, including reconnects from the save button.
		TextView textView = ((TextView) mView.findViewById(R.id.connect_label));
		textView.setText(mContext.getString(R.string.configure_connect_wait));
		return true;
	}

	/**
	 * Disconnect from device
	 */
	private void disconnectDevice() {
		logger.info("disconnectDevice");
		// Called from onDestroyView, so the connection ends when the view is torn down.
		mWelnovan.disconnect();
	}

	/**
	 * Initiate view
	 */
	private void initView() {
		// set general info
		((TextView) mView.findViewById(R.id.general_name_value)).setText(mInfoScannerItem.getId());
		((TextView) mView.findViewById(R.id.general_type_value)).setText(getTypeText(mInfoScannerItem.getDiscoveryData()));
		mView.findViewById(R.id.group_general).setVisibility(View.VISIBLE);

		// set connect group
		mView.findViewById(R.id.group_connect).setVisibility(View.VISIBLE);
		// The firmware label and value start hidden, apart from the name and type shown above.
		mView.findViewById(R.id.general_firmware_label).setVisibility(View.GONE);
		mView.findViewById(R.id.general_firmware_value).setVisibility(View.GONE);

		// init general values
		mView.findViewById(R.id.group_update).setVisibility(View.GONE);
		mView.findViewById(R.id.group_bluetooth).setVisibility(View.GONE);
		mView.findViewById(R.id.group_welnovan).setVisibility(View.GONE);
		mView.findViewById(R.id.group_beacon_settings).setVisibility(View.GONE);
		mView.findViewById(R.id.group_beacon_ibeacon).setVisibility(View.GONE);
		mView.findViewById(R.id.group_beacon_eddystone).setVisibility(View.GONE);
		mView.findViewById(R.id.group_smartkey).setVisibility(View.GONE);

		// reset buttons
		resetButtons();
	}

	/**
	 * Returns the type text
	 */
	private String getTypeText(DiscoveryData discoveryData) {
		// Unknown types return an empty string, so the type label is left blank instead of
		// failing.
		switch (discoveryData.getType()) {
			case "BEACON_SENSOR":
				return mContext.getString(R.string.radar_type_beacon_sensor);
			case "BEACON_SMART":
				return mContext.getString(R.string.radar_type_beacon_smart);
			case "KEY":
				return mContext.getString(R.string.radar_type_key);
			case "NOBLUKII":
				return mContext.getString(R.string.radar_type_noblukii);
			case "SENSOR":
				return mContext.getString(R.string.radar_type_sensor);
		}
		return "";
	}

	/**
	 * Is the device is upToDate
	 */
	private boolean isDeviceUpToDate() {
		// Kept per item id in the cloud object, so the state outlives this fragment.
		return mWelnovanCloud.isWelnovanUpToDate(mInfoScannerItem.getId());
	}

	/**
	 * Set the device upToDate state
	 */
	private void setDeviceUpToDate(boolean upToDate) {
		mWelnovanCloud.setWelnovanUpToDate(mInfoScannerItem.getId(), upToDate);
	}

	/**
	 * Read all values
	 *
	 * @param refreshData TRUE to overwrite data from device/cloud again
	 */
	private void readAllValues(boolean refreshData) {
		logger.info("readAllValues: refreshData=" + refreshData);

		// Recomputing here means a changed preference takes effect on the next refresh.
		isAdvancedMode = sharedPreferencesEditor.isAdvancedMode() || isAdminMode;

		// disable connect group
		mView.findViewById(R.id.group_connect).setVisibility(View.GONE);

		// read bluetooth and welnovan values
		initBluetoothValues(refreshData);
		initWelnovanValues(refreshData);

		// add module specific values
		switch (mInfoScannerItem.getDiscoveryData().getType()) {
			case "BEACON_SENSOR":
			case "BEACON_SMART": {
				// read general beacon values
				String beaconType = getBeaconType();
				// Without a beacon type, the beacon groups are skipped. Bluetooth and welnovan
				// values above have already been filled in.
				if (beaconType == null) {
					MainReceiver.setStatus(R.string.configure_unknown_beacon_type);
					return;
				}
				// Beacon groups are filled in this order: general beacon settings, then iBeacon,
				// then Eddystone. The beacon type goes to the first and the last.
				initSmartBeaconValues((SmartBeacon) mWelnovan, beaconType, refreshData);
				initIBeaconValues((SmartBeacon) mWelnovan, refreshData);
				initEddystoneValues((SmartBeacon) mWelnovan, beaconType, refreshData);
				break;
			}
			case "KEY": {
				initSmartKeyValues((SmartKey) mWelnovan, refreshData);
				break;
			}
			case "SENSOR": {
				// Sensors show only the shared bluetooth and welnovan values.
				break;
			}
			default: {
				// Any other type only logs here, after the shared groups have been filled.
				logger.debug("readAllValues: invalid module type");
				break;
			}
		}
	}

	/**
	 * Shows group_update only when the device supports the cloud and is not up to date. force true
	 * refreshes the legend and button texts even when visibility would not change.
	 */
	private void showUpdateValueControls(boolean force) {
		View view = mView.findViewById(R.id.group_update);
		if (view == null) {
			return;
		}

		// check current state and new state
		boolean currentState = view.getVisibility() == View.VISIBLE;
		// For example, take a cloud-capable device that is not up to date while the group is GONE.
		// newState is true, so the group becomes VISIBLE and its texts are filled. If the group is
		// already VISIBLE and force is false, the method returns early.
		boolean newState = mWelnovan.isWelnovanCloudSupported() && !isDeviceUpToDate();
		if (currentState == newState && !force) {
			logger.debug("showUpdateValueControls: view is still " + (currentState ? "visible" : "invisible"));
			return;
		}

		// make visible if the device is not up to date with the cloud
		logger.debug("showUpdateValueControls: set to " + (newState ? "visible" : "invisible"));
		view.setVisibility(newState ? View.VISIBLE : View.GONE);

		if (newState) {
			// set edit text fields
			setEditText(R.id.update_save_legend, getString(mWelnovan.isReadingCloudValuesPreferred() ? R.string.configure_update_switch_legend_cloud : R.string.configure_update_switch_legend_device), 0);
			setEditText(R.id.update_switch_legend, getString(mWelnovan.isReadingCloudValuesPreferred() ? R.string.configure_update_switch_legend_cloud : R.string.configure_update_switch_legend_device), 0);

			// set button fields
			setButtonView(R.id.update_save_button, 0, true);
			setButtonView(R.id.update_switch_button, 0, true);
		}
	}
}
