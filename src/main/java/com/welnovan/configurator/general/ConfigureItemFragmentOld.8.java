/*
 * Mirrors the settings of a connected beacon or key device into form views and writes user edits
 * back to it. Each read callback takes a value plus status bytes, works out whether the matching
 * views should be editable and fills labels, buttons and edit texts through the wrapper's set
 * helpers. Each set method reads the form and writes through mWelnovan cast to SmartBeacon or
 * SmartKey, then issues the matching read so the callback refreshes the view with what the device
 * now holds. State shared between callbacks is settingsCommands.eddystoneLock, which greys out
 * every Eddystone field, and isSmartKeyModeAuth, which drives the authentication buttons. mView,
 * mContext and mWelnovan must be non-null before any callback runs, and mBluetoothDevice before
 * the delayed button refresh runs.
 */
package com.welnovan.configurator.general;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnovan.configurator.R;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.SmartKey;
import java.util.Locale;
import java.util.UUID;

@Deprecated
public class ConfigureItemFragmentOld extends FragmentWrapper {
	private final static Logger logger = new Logger(ConfigureItemFragmentOld.class);
	/**
	 * Only its bond state is queried, from the delayed runnable in
	 * updateSmartKeyAuthenticationButtons.
	 */
	BluetoothDevice mBluetoothDevice;
	/**
	 * Cast to SmartBeacon or SmartKey at each use; a wrong cast inside a try block ends as an
	 * invalid-data status, elsewhere it propagates.
	 */
	private Welnovan mWelnovan;
	private Context mContext;
	private View mView;
	private SettingsCommands settingsCommands = new SettingsCommands();
	/**
	 * True only after the mode callback reports PAIRING (2) or SECURE (4); it stays unchanged when
	 * an unknown mode arrives.
	 */
	boolean isSmartKeyModeAuth = false;

	public void onSmartBeaconReadEddystoneUID(String namespace, String instance, byte stateCode, byte resetCode) {
		logger.info("onSmartBeaconReadEddystoneUID: namespace="+namespace+", instance="+instance+
				", status="+stateCode+", cloudStatus="+resetCode);

		// A view state of 1 disables the fields and 0 enables them; e.g. stateCode 0 with the lock
		// off gives 0, but stateCode 0 with eddystoneLock true gives 1.
		int viewState = ((stateCode != 0) || (settingsCommands.eddystoneLock) ? 1 : 0);
		// Only reset codes 1 and 2 count as a changed field; 0 or any other value leaves the
		// labels unmarked.
		boolean changed = (resetCode == 1) || (resetCode == 2);
		checkUpdatedField("eddystone_uid", changed);

		setLabel(R.id.beacon_eddystone_uid_label,viewState, changed);
		setLabel(R.id.beacon_eddystone_uid_legend,viewState, changed);
		setButtonView(R.id.beacon_eddystone_uid_button, viewState);
		setEditText(R.id.beacon_eddystone_uid_namespace_edit, namespace, viewState);
		setEditText(R.id.beacon_eddystone_uid_instance_edit, instance, viewState);
	}

	private void setEddystoneUID() {
		try {
			// A missing view throws into the catch below, so the user sees the same invalid-format
			// status as for bad input.
			EditText namespaceEdit = (EditText)mView.findViewById(R.id.beacon_eddystone_uid_namespace_edit);
			if (namespaceEdit == null)
				throw new Exception("invalid namespace value");
			String namespace = namespaceEdit.getText().toString();
			EditText instanceEdit = (EditText)mView.findViewById(R.id.beacon_eddystone_uid_instance_edit);
			if (instanceEdit == null)
				throw new Exception("invalid instance value");
			String instance = instanceEdit.getText().toString();
			((SmartBeacon)mWelnovan).writeEddystoneUID(namespace, instance);
			((SmartBeacon)mWelnovan).readEddystoneUID();
		}
		catch(Exception e) {
			logger.error("writeEddystoneUID.error: "+e.getMessage());
			// The status code is the invalid data format one whatever the caught exception was.
			MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
		}
	}

	public void onSmartBeaconReadEddystoneUrl(String url, byte stateCode, byte resetCode) {
		logger.info("onSmartBeaconReadEddystoneUrl: url="+url+
				", status="+stateCode+", cloudStatus="+resetCode);

		int viewState = ((stateCode != 0) || (settingsCommands.eddystoneLock) ? 1 : 0);
		boolean changed = (resetCode == 1) || (resetCode == 2);
		checkUpdatedField("eddystone_url", changed);

		setLabel(R.id.beacon_eddystone_url_label,viewState, changed);
		setLabel(R.id.beacon_eddystone_url_legend,viewState, changed);
		setButtonView(R.id.beacon_eddystone_url_button, viewState);
		setEditText(R.id.beacon_eddystone_url_edit, url, viewState);
	}

	private void setEddystoneUrl() {
		try {
			EditText urlEdit = (EditText)mView.findViewById(R.id.beacon_eddystone_url_edit);
			if (urlEdit == null)
				throw new Exception("invalid url value");
			String url = urlEdit.getText().toString();
			((SmartBeacon)mWelnovan).writeEddystoneUrl(url);
			((SmartBeacon)mWelnovan).readEddystoneUrl();
		}
		catch(Exception e) {
			logger.error("writeEddystoneUrl.error: "+e.getMessage());
			MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
		}
	}

	public void onSmartBeaconReadEddystoneTxPowerLevels(short levelLowest, short levelLow, short levelMedium, short levelHigh, byte stateCode) {
		logger.info("onSmartBeaconReadEddystoneTxPowerLevels: lowest="+levelLowest+", low="+levelLow+", medium="+levelMedium+", high="+levelHigh+", status="+stateCode);

		int viewState = ((stateCode != 0) || (settingsCommands.eddystoneLock) ? 1 : 0);
		setButtonView(R.id.beacon_eddystone_txpower_levels_button, viewState);
		// Values are shown as plain decimals so that setEddystoneTxPowerLevels can parse them back
		// with Short.valueOf.
		setEditText(R.id.beacon_eddystone_txpower_levels_lowest_edit, String.format(Locale.getDefault(),"%d", levelLowest), viewState);
		setEditText(R.id.beacon_eddystone_txpower_levels_low_edit, String.format(Locale.getDefault(),"%d", levelLow), viewState);
		setEditText(R.id.beacon_eddystone_txpower_levels_medium_edit, String.format(Locale.getDefault(),"%d", levelMedium), viewState);
		setEditText(R.id.beacon_eddystone_txpower_levels_high_edit, String.format(Locale.getDefault(),"%d", levelHigh), viewState);
	}

	private void setEddystoneTxPowerLevels() {
		try {
			EditText levelEdit = (EditText)mView.findViewById(R.id.beacon_eddystone_txpower_levels_lowest_edit);
			if (levelEdit == null)
				throw new Exception("invalid lowest value");
			// Short.valueOf throws NumberFormatException for empty text, non-digits or values
			// outside -32768..32767 (e.g. "40000"), which the catch turns into an error status
			// before anything is written.
			short lowest = Short.valueOf(levelEdit.getText().toString());
			levelEdit = (EditText)mView.findViewById(R.id.beacon_eddystone_txpower_levels_low_edit);
			if (levelEdit == null)
				throw new Exception("invalid low value");
			short low = Short.valueOf(levelEdit.getText().toString());
			levelEdit = (EditText)mView.findViewById(R.id.beacon_eddystone_txpower_levels_medium_edit);
			if (levelEdit == null)
				throw new Exception("invalid medium value");
			short medium = Short.valueOf(levelEdit.getText().toString());
			levelEdit = (EditText)mView.findViewById(R.id.beacon_eddystone_txpower_levels_high_edit);
			if (levelEdit == null)
				throw new Exception("invalid lowest value");
			short high = Short.valueOf(levelEdit.getText().toString());
			((SmartBeacon)mWelnovan).writeEddystoneTxPowerLevels(lowest, low, medium, high);
			((SmartBeacon)mWelnovan).readEddystoneTxPowerLevels();
		}
		catch(Exception e) {
			logger.error("setEddystoneTxPowerLevels.error: "+e.getMessage());
			MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
		}
	}

	public void onSmartBeaconReadEddystoneTxPowerMode(int mode, byte stateCode, byte resetCode) {
		logger.info("onSmartBeaconReadEddystoneTxPowerMode: mode="+mode+
				", status="+stateCode+", cloudStatus="+resetCode);

		int viewState = ((stateCode != 0) || (settingsCommands.eddystoneLock) ? 1 : 0);
		boolean changed = (resetCode == 1) || (resetCode == 2);
		checkUpdatedField("eddystone_tx_power", changed);

		setLabel(R.id.beacon_eddystone_txpower_mode_label,viewState, changed);
		setLabel(R.id.beacon_eddystone_txpower_mode_legend,viewState, changed);
		setButtonView(R.id.beacon_eddystone_txpower_mode_button, viewState);
		Spinner spinner = (Spinner)mView.findViewById(R.id.beacon_eddystone_txpower_mode_spinner);
		// While disabled the spinner keeps its previous selection; the mode is used as the spinner
		// position only when the fields are editable.
		if (viewState != 0) {
			spinner.setEnabled(false);
		}
		else {
			spinner.setEnabled(true);
			spinner.setSelection(mode);
		}
	}

	private void setEddystoneTxPowerMode() {
		try {
			Spinner eddystoneModeSpinner = (Spinner)mView.findViewById(R.id.beacon_eddystone_txpower_mode_spinner);
			// The adapter's items must be SpinnerItem; getValue supplies the mode code sent to the
			// device, so the spinner position and that code need not match.
			SpinnerItem mode = (SpinnerItem)eddystoneModeSpinner.getSelectedItem();
			((SmartBeacon)mWelnovan).writeEddystoneTxPowerMode(mode.getValue());
			((SmartBeacon)mWelnovan).readEddystoneTxPowerMode();
		}
		catch(Exception e) {
			logger.error("setEddystoneUrlTxPowerMode.error: "+e.getMessage());
			MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
		}
	}

	public void onSmartBeaconReadEddystoneLockState(boolean locked, byte stateCode) {
		logger.info("onSmartBeaconReadEddystoneLockState: locked="+locked+", status="+stateCode);

		// Every later Eddystone read callback consults this flag, so it must be set before those
		// callbacks repaint their fields.
		settingsCommands.eddystoneLock = locked;
		// The tag is what setEddystoneLock checks to choose between sending an unlock and a lock.
		mView.findViewById(R.id.beacon_eddystone_lock_button).setTag(locked ? "LOCKED" : null);
		// The raw status byte is used directly as the button's view state.
		setButtonView(R.id.beacon_eddystone_lock_button, stateCode);
		// When locked the label offers the unlock action, and the lock label otherwise.
		setEditText(R.id.beacon_eddystone_lock_label, mContext.getString((locked ? R.string.configure_beacon_eddystone_unlock : R.string.configure_beacon_eddystone_lock)),0);
		setEditText(R.id.beacon_eddystone_lock_legend, mContext.getString((locked ? R.string.configure_beacon_eddystone_unlock_legend : R.string.configure_beacon_eddystone_lock_legend)),0);

		// The reset button is disabled whenever the beacon reports it is locked.
		setButtonView(R.id.beacon_eddystone_reset_button, locked ? 1 : 0);
	}

	@SuppressWarnings("SameParameterValue")
	private void setEddystoneLock(boolean enabled) {
		try {
			// The five key fields are joined with hyphens, e.g. "0123abcd", "0000", "1111",
			// "2222", "333344445555" become "0123abcd-0000-1111-2222-333344445555".
			String authKeyString = "";
			EditText authKeyEdit1 = (EditText) mView.findViewById(R.id.beacon_eddystone_lock_edit1);
			if (authKeyEdit1 != null) {
				authKeyString = "" + authKeyEdit1.getText();
			}
			EditText authKeyEdit2 = (EditText) mView.findViewById(R.id.beacon_eddystone_lock_edit2);
			if (authKeyEdit2 != null) {
				authKeyString += "-" + authKeyEdit2.getText();
			}
			EditText authKeyEdit3 = (EditText) mView.findViewById(R.id.beacon_eddystone_lock_edit3);
			if (authKeyEdit3 != null) {
				authKeyString += "-" + authKeyEdit3.getText();
			}
			EditText authKeyEdit4 = (EditText) mView.findViewById(R.id.beacon_eddystone_lock_edit4);
			if (authKeyEdit4 != null) {
				authKeyString += "-" + authKeyEdit4.getText();
			}
			EditText authKeyEdit5 = (EditText) mView.findViewById(R.id.beacon_eddystone_lock_edit5);
			if (authKeyEdit5 != null) {
				authKeyString += "-" + authKeyEdit5.getText();
			}

			// UUID.fromString throws IllegalArgumentException unless the text has five
			// hyphen-separated hex groups, which lands in the catch with an invalid-format status.
			UUID authKey =  UUID.fromString(authKeyString);
			// The tag was set to this same literal by the lock-state callback; when it matches,
			// the key is sent as an unlock.
			if (mView.findViewById(R.id.beacon_eddystone_lock_button).getTag() == "LOCKED") {
				((SmartBeacon)mWelnovan).writeEddystoneUnlock(authKey);
			}
			else {
				// With enabled true the dialog is shown and nothing is written; only a call with
				// enabled false sends the lock.
				if (enabled) {
					showDialog(R.id.beacon_eddystone_lock_button);
					return;
				}
				((SmartBeacon)mWelnovan).writeEddystoneLock(authKey);
			}

			((SmartBeacon)mWelnovan).readEddystoneLockState();
			((SmartBeacon)mWelnovan).readEddystoneUID();
			((SmartBeacon)mWelnovan).readEddystoneUrl();
			((SmartBeacon)mWelnovan).readEddystoneTxPowerLevels();
			((SmartBeacon)mWelnovan).readEddystoneTxPowerMode();

		}
		catch(Exception e) {
			logger.error("writeEddystoneLock.error: "+e.getMessage());
			MainReceiver.setStatus(R.string.configure_request_error, getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
		}
	}

	/**
	 * Not wrapped in try, so a failed cast or write propagates to the caller; the reads after the
	 * reset refresh every Eddystone view.
	 */
	private void setEddystoneReset() {
		((SmartBeacon)mWelnovan).writeEddystoneReset();
		((SmartBeacon)mWelnovan).readEddystoneLockState();
		((SmartBeacon)mWelnovan).readEddystoneUID();
		((SmartBeacon)mWelnovan).readEddystoneUrl();
		((SmartBeacon)mWelnovan).readEddystoneTxPowerLevels();
		((SmartBeacon)mWelnovan).readEddystoneTxPowerMode();
	}

	public void onSmartKeyReadMode(int mode, byte stateCode) {
		logger.info("onSmartKeyReadMode: mode="+mode+", status="+stateCode);

		String modeName;
		// Only PAIRING and SECURE allow authentication; an unknown mode shows "ERROR" and keeps
		// the previous isSmartKeyModeAuth.
		switch(mode) {
			case 0:
				modeName = "OFF";
				isSmartKeyModeAuth = false;
				break;
			case 1:
				modeName = "CONVENIENCE";
				isSmartKeyModeAuth = false;
				break;
			case 2:
				modeName = "PAIRING";
				isSmartKeyModeAuth = true;
				break;
			case 3:
				modeName = "SECURE PREPARED";
				isSmartKeyModeAuth = false;
				break;
			case 4:
				modeName = "SECURE";
				isSmartKeyModeAuth = true;
				break;
			default:
				modeName = "ERROR";
				break;
		}

		setEditText(R.id.smartkey_mode_value, modeName,0);
		// The button refresh runs after a delay, so it sees the mode flag just set here.
		updateSmartKeyAuthenticationButtons();
	}

	private void setSmartKeyModeReset() {
		((SmartKey)mWelnovan).writeModeReset();
		((SmartKey)mWelnovan).readMode();
	}

	private void setSmartKeyConvenienceMode() {
		((SmartKey)mWelnovan).writeModeConvenience();
		((SmartKey)mWelnovan).readMode();
	}

	private void setSmartKeyPairingMode() {
		try {
			EditText pinEdit = (EditText)mView.findViewById(R.id.smartkey_pairing_edit);
			// A missing pin view skips the write without any status; empty or non-numeric text
			// throws NumberFormatException and reports an error instead.
			if (pinEdit != null) {
				((SmartKey) mWelnovan).writeModePairing(Integer.valueOf(pinEdit.getText().toString()));
				((SmartKey) mWelnovan).readMode();
			}
		}
		catch(Exception e) {
			logger.error("setSmartKeyPairingMode.error: "+e.getMessage());
			MainReceiver.setStatus(R.string.configure_request_error,getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
		}

	}

	private void setSmartKeySecureMode() {
		try {
			EditText pinEdit = (EditText)mView.findViewById(R.id.smartkey_secure_edit);
			if (pinEdit != null) {
				((SmartKey) mWelnovan).writeModeSecure(Integer.valueOf(pinEdit.getText().toString()));
				((SmartKey) mWelnovan).readMode();
			}
		}
		catch(Exception e) {
			logger.error("setSmartKeySecureMode.error: "+e.getMessage());
			MainReceiver.setStatus(R.string.configure_request_error,getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
		}
	}

	private void setSmartKeyAuthentication() {
		((SmartKey) mWelnovan).initiateAuthentication();
	}

	/**
	 * Reports the result both on the shared status line and in the authentication state field.
	 */
	private void onSmartKeyInitiateAuthentification(boolean completed, byte stateCode) {
		if (completed) {
			MainReceiver.setStatus(R.string.configure_authentication_successful);
			setEditText(R.id.smartkey_authenticate_state_value, mContext.getString(R.string.configure_smartkey_authenticate_state_successful),0);
		}
		else {
			MainReceiver.setStatus(R.string.configure_request_error, getStatusText(stateCode));
			setEditText(R.id.smartkey_authenticate_state_value, mContext.getString(R.string.configure_smartkey_authenticate_state_failed),0);
		}
	}

	/**
	 * Pairs the text a spinner shows, through toString, with the int value sent to the device.
	 */
	private class SpinnerItem {
		private String mText;
		private int mValue;

		public SpinnerItem(String text,int value) {
			mText = text;
			mValue = value;
		}

		public int getValue() { return mValue; }

		@Override
		public String toString() { return mText; }
	}

	/**
	 * Schedules the refresh on a Handler for the calling thread's Looper 200 ms later; a thread
	 * with no Looper makes new Handler() throw, which the catch only logs.
	 */
	private void updateSmartKeyAuthenticationButtons() {
		try {
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					logger.debug("updateSmartKeyAuthenticationButtons. bondState=" + mBluetoothDevice.getBondState());
					int bondState = mBluetoothDevice.getBondState();
					// While the bond is still forming, the check is scheduled again, so it polls
					// every 200 ms until bonding ends.
					if (bondState == BluetoothDevice.BOND_BONDING) {
						logger.warn("updateSmartKeyAuthenticationButtons: is bonding => repeat");
						updateSmartKeyAuthenticationButtons();
						return;
					}
					boolean isPaired = (bondState == BluetoothDevice.BOND_BONDED);
					// These blocks run only when the matching settingsCommands flag is true.
					if (settingsCommands.welnovanSystemCommandInitiatePairing) {
						// The pairing button is enabled (0) only when the device is not yet bonded
						// and the mode allows authentication.
						setButtonView(R.id.welnovan_initiate_pairing_button, ((!isPaired) && isSmartKeyModeAuth ? 0 : 1));
						setButtonView(R.id.welnovan_initiate_pairing_help, 0, true);
					}
					if (settingsCommands.smartKeyAuthentication) {
						// The authenticate button is enabled only in the opposite bond case:
						// already bonded and in an authentication mode.
						setButtonView(R.id.smartkey_authenticate_button, ((isPaired) && isSmartKeyModeAuth ? 0 : 1));
						setButtonView(R.id.smartkey_authenticate_help, 0, true);
						// Mode is checked before bonding, e.g. mode 1 while bonded reports
						// unsupported mode, and mode 4 while bonded reports ready.
						int textId = (!isSmartKeyModeAuth) ? R.string.configure_smartkey_authenticate_state_unsupported_mode
								: (!isPaired) ? R.string.configure_smartkey_authenticate_state_unpaired
								: R.string.configure_smartkey_authenticate_state_ready;
						setEditText(R.id.smartkey_authenticate_state_value, mContext.getString(textId), 0);
					}
				}
			};

			Handler myHandler = new Handler();
			myHandler.postDelayed(myRunnable, 200);
		}
		catch (Exception e) {
			logger.error("updateSmartKeyAuthenticationButtons.runnable.error: " + e.getMessage());
		}
	}

	private void onSmartKeyReadButton(boolean pressed, byte stateCode) {
		logger.info("onSmartKeyReadButton: pushed="+pressed+", status="+stateCode);
		// Non-zero status leaves the label untouched, so the label's view state passed below is
		// always 0.
		if (stateCode == 0)
			setEditText(R.id.smartkey_button_label, mContext.getString((pressed ? R.string.configure_smartkey_button_on : R.string.configure_smartkey_button_off)), stateCode);
	}

	private void setSmartKeyButton() {
		try {
			EditText buttonEdit = (EditText)mView.findViewById(R.id.smartkey_button_edit);
			// No read follows this write, and a missing view skips the write silently.
			if (buttonEdit != null) {
				((SmartKey) mWelnovan).writeButton(Integer.valueOf(buttonEdit.getText().toString()));
			}
		}
		catch(Exception e) {
			logger.error("setSmartKeyButton.error: "+e.getMessage());
			MainReceiver.setStatus(R.string.configure_request_error,getStatusText(Welnovan.REQUEST_STATUS_INVALID_DATA_FORMAT_OR_RANGE));
		}
	}

	/**
	 * Per-feature switches that choose which command views are active, all false at construction;
	 * in this fragment only eddystoneLock is written, by the lock-state callback.
	 */
	private class SettingsCommands {
		private boolean bluetoothDelayedDisconnect = false;
		private boolean bluetoothInitialAdvertisingInterval = false;
		private boolean bluetoothDelayedAdvertisingInterval = false;
		private boolean bluetoothAdvertisingUpdateDelay = false;
		private boolean bluetoothAdvertisingChannels = false;
		private boolean bluetoothDelayedConnectionParameter = false;
		private boolean bluetoothConnectionParameterDelay = false;
		private boolean bluetoothCurrentConnectionParameter = false;
		private boolean bluetoothTxPower = false;
		private boolean bluetoothLimitedAdvertising = false;

		private boolean welnovanSystemCommandReboot = false;
		private boolean welnovanSystemCommandFactoryReset = false;
		private boolean welnovanSystemCommandInitiatePairing = false;
		private boolean welnovanResetCounter = false;
		private boolean welnovanRtc = false;
		private boolean welnovanLed = false;

		private boolean welnovanEddystoneUid = false;
		private boolean welnovanSmartBeaconSettingsSelectedFrames = false;
		private boolean welnovanSmartBeaconSettingsSelectedType = false;
		private boolean welnovanSmartBeaconSettingsDayTime = false;

		private boolean welnovanIBeaconUuid = false;
		private boolean welnovanIBeaconMajorMinor = false;
		private boolean welnovanIBeaconMeasuredPower = false;

		private boolean welnovanSecureConnect = false;

		private boolean sensorTemperaturSet = false;

		private boolean eddystoneLock = false;

		private boolean smartKeyCommon = false;
		private boolean smartKeyMode = false;
		private boolean smartKeyAuthentication = false;
		private boolean smartKeySecureMode = false;
		private boolean smartKeyPairingMode = false;
		private boolean smartKeyButton = false;
	}

}
