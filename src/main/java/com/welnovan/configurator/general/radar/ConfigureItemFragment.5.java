package com.welnovan.configurator.general.radar;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.welnovan.configurator.R;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.WelnovanAction;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataItem;
import com.welnovan.sdk.config.DisconnectReason;
import com.welnovan.sdk.config.ResponseStatus;
import com.welnovan.sdk.config.datatype.StateCounter;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.Calendar;
import java.util.Locale;

// Handles disconnect events, write and save callbacks, and the read callbacks that
// update the device, advertising, TX power, state counter, RTC and secure connect views.
public class ConfigureItemFragment extends WelnovanConnectorFragment {

	// fragment views
	private View mView;
	private FloatingActionButton mFloatingActionButton;

	private WelnovanData mWelnovanData;

	private boolean isDisconnectedSecureBeaconModified = false;
	private boolean isFirstConnect = false;

	private boolean isAdminMode = false;
	private boolean isSecureConnect = false;
	private boolean isSecureBeacon = false;

	private final SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<>();

	private void onWelnovanDisconnected(DisconnectReason reason, boolean scheduleReconnect) {
		// Callbacks can arrive after the fragment is detached, when views and the activity are
		// gone.
		if (!isAdded()) {
			BlkiLog.debug("onWelnovanDisconnected: ConfigureItemFragment is detached");
			return;
		}

		int actionTitle = R.string.configure_disconnect_title;
		int actionHint = 0;
		int actionReason = 0;

		boolean removeFab = false;

		switch (reason) {
		case Device:
		case Timeout:
			// A drop on the first connect gets no dialog (title 0) and forces one reconnect.
			// Clearing the flag keeps this from repeating.
			if (isFirstConnect) {
				actionTitle = 0;
				
				isFirstConnect = false;
				
				removeFab = true;
				scheduleReconnect = true;
			} else {
				actionReason = R.string.configure_disconnect_reason;
				scheduleReconnect = false;
			}
			break;
		case Reboot:
			// isSecureBeacon still holds the state read before the change, so true picks the "off"
			// texts. The reconnect is suppressed here; a plain reboot keeps the caller's choice.
			if (isDisconnectedSecureBeaconModified) {
				actionReason = isSecureBeacon ? R.string.configure_disconnect_securebeacon_off_reason
						: R.string.configure_disconnect_securebeacon_on_reason;
				actionHint = isSecureBeacon ? R.string.configure_disconnect_securebeacon_off_hint
						: R.string.configure_disconnect_securebeacon_on_hint;
				
				removeFab = true;
				scheduleReconnect = false;
			} else {
				actionTitle = R.string.configure_reboot;
				removeFab = true;
			}
			break;
		case NoWelnovan:
		case WrongWelnovanType:
		case InternalError:
			actionTitle = R.string.configure_connect_failed_title;
			scheduleReconnect = false;
			removeFab = true;
			break;
		case AuthenticationFailed:
			actionTitle = R.string.configure_connect_failed_title;
			actionReason = R.string.configure_connect_failed_reason;
			actionHint = R.string.configure_connect_failed_hint;
			scheduleReconnect = false;
			removeFab = true;
			break;
		case ConnectionNotAccessibleError:
			actionTitle = R.string.configure_connect_ble_error_title;
			actionHint = R.string.configure_connect_ble_error_hint;
			actionReason = R.string.configure_connect_ble_error_reason;
			scheduleReconnect = false;
			removeFab = true;
			break;
		// The factory reset cases keep the caller's scheduleReconnect value.
		case FactoryDataReset:
			actionTitle = R.string.configure_factory_data_reset;
			removeFab = true;
			break;
		case FactoryImageReset:
			actionTitle = R.string.configure_factory_image_reset;
			removeFab = true;
			break;
		case FactoryFlashReset:
			actionTitle = R.string.configure_factory_flash_reset;
			removeFab = true;
			break;
		// Unlisted reasons leave the UI alone and never reconnect.
		default:
			BlkiLog.info("onWelnovanDisconnected: nothing to do");
			return;
		}
		// A zero title skips all UI changes, but a reconnect can still follow.
		if (actionTitle != 0) {
			setConnectGroup(actionTitle, actionReason, actionHint, scheduleReconnect);

			// show/hide floating button
			if (removeFab)
				mFloatingActionButton.hide();
			else
				mFloatingActionButton.show();
			
			// hide all groups
			hideGroups();
			resetButtons();

			// update menu
			FragmentActivity activity = getActivity();
			if (activity != null)
				activity.invalidateOptionsMenu();
		}

		// reconnect
		if (scheduleReconnect) {
			BlkiLog.info("onWelnovanDisconnected: try to reconnect");
			try {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						connectDevice();
					}
				};
				// The no-argument Handler needs a Looper on the calling thread and throws without
				// one, which the catch logs. The 100 ms delay lets the disconnect finish before
				// connectDevice runs.
				Handler handler = new Handler();
				handler.postDelayed(runnable, 100L);
			} catch (Exception e) {
				BlkiLog.error("onWelnovanDisconnected.reconnect.error", e);
			}
		}
	}

	private void onWelnovanWriteAction(ResponseStatus status) {
		BlkiLog.debug("onWelnovanWriteAction: status=%s", status);

		if (status.equals(ResponseStatus.Success))
			application.getMainReceiver().setStatus(R.string.configure_action_successful);
		else
			application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(status));
	}

	private void onWelnovanWriteDefault(ResponseStatus status, String groupName, String action) {
		final int actionStatusGroupId = getActionStatusGroupIdByName(groupName);
		// Id 0 or a null action means the write belongs to no known group, so only the generic
		// result is shown.
		if (actionStatusGroupId == 0 || action == null) {
			onWelnovanWriteAction(status);
			return;
		}

		BlkiLog.debug("onWelnovanWriteDefault: status=%s, groupName=%s, action=%s", status.toString(), groupName, action);

		if (status.equals(ResponseStatus.Success)) {
			boolean containsCloudDataActions = false;
			boolean allWriteSuccess = true;
			boolean allUpToDate = true;

			ActionStatusGroup forGroup;

			int groupKey;
			for (int i = 0; i < actionStatusGroupMap.size(); i++) {
				groupKey = actionStatusGroupMap.keyAt(i);
				forGroup = actionStatusGroupMap.get(groupKey);
				if (forGroup == null)
					continue;

				if (actionStatusGroupId == groupKey) {
					// Only the group that issued the write is updated. The loop still visits every
					// group to work out whether all writes and all cloud-relevant reads are
					// settled.
					forGroup.setWriteSuccess(action, true);
					containsCloudDataActions |= forGroup.containsCloudDataActions();
				}

				boolean isWriteSuccess = forGroup.isWriteSuccess();
				if (actionStatusGroupId == groupKey && isWriteSuccess) {
					BlkiLog.debug("onWelnovanWriteDefault: save=%s, isWriteSuccess=true", action);
					application.getMainReceiver().setStatus(R.string.configure_write_successful);
				}

				if (!isWriteSuccess) {
					BlkiLog.debug("onWelnovanWriteDefault: save=%s, isWriteSuccess=false", action);
					allWriteSuccess = false;
				}

				if (forGroup.containsCloudDataActions())
					allUpToDate &= !forGroup.isReadDifferent();
			}

			// Broadcasts only when the written group holds cloud data actions. EXTRA_SYNC is false
			// while any group still has unfinished writes.
			if (containsCloudDataActions && isCloudItemAvailable()) {
				// set device up to date
				if (allUpToDate)
					setDeviceUpToDate(true);

				BlkiLog.debug("onWelnovanWriteDefault: save=%s, allWriteSuccess=%b", action, allWriteSuccess);

				Bundle data = new Bundle();
				data.putString("com.welnovan.configurator.release.EXTRA_WELNOVAN_ID", mWelnovanData.getId());
				data.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC", allWriteSuccess);

				application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SAVE_CONFIGDATA", data);
				setUpdateGroup(false);
			}
		} else {
			application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(status));
		}
	}

	private boolean callGroupActions(int groupKey) {
		BlkiLog.debug("callGroupActions: groupId=%d", groupKey);

		boolean callSmartBeaconSecureMode = false;
		// Returns false only when no group is registered under this key. Write-success flags are
		// cleared before the actions run, so write callbacks count only this round.
		ActionStatusGroup forGroup = actionStatusGroupMap.get(groupKey);
		if (forGroup != null) {
			forGroup.resetWriteSuccess();
			// setSmartBeaconSecureMode always runs last, after the group's other setters, wherever
			// it appears in the action list.
			for (String action : forGroup.getActions()) {
				if (!action.equals("setSmartBeaconSecureMode"))
					callGroupAction(action);
				else
					callSmartBeaconSecureMode = true;
			}
			if (callSmartBeaconSecureMode)
				callGroupAction("setSmartBeaconSecureMode");

			return true;
		}
		return false;
	}

	private void callGroupAction(String action) {
		BlkiLog.debug("callGroupAction: action=%s", action);

		try {
			// Each action is passed by name with this fragment as target. A failing action is only
			// logged, and the remaining actions still run.
			Util.invokeMethod(this, action);
		} catch (Exception e) {
			BlkiLog.error("callGroupAction: action=%s", action);
			BlkiLog.error("callGroupAction: error", e);
		}
	}
	
	private boolean showPrompt(int resId) {
		switch (resId) {
			// automatically show dialog for specific views
			case R.id.securebeacon_sync_warning:
			case R.id.general_securebeacon_mode_help:
			case R.id.smartbeacon_beacon_settings_daytime_help:
			case R.id.smartbeacon_beacon_settings_frames_help:
			case R.id.smartbeacon_beacon_settings_selected_type_help:
			case R.id.actions_state_counter_help:
			case R.id.actions_reboot_button:
			case R.id.actions_factory_update_button:
			case R.id.actions_factory_reset_button:
			case R.id.actions_flash_reset_button:
			case R.id.actions_firmware_image_reset_button:
			case R.id.actions_secure_key_button:
			case R.id.eddystone_actions_reset_button:
				showDialog(resId);
				return true;
			// The update and general buttons only prompt when the secure beacon checkbox differs
			// from the read state. Otherwise false lets the caller proceed.
			case R.id.update_button:
			case R.id.general_button:
				if (isSecureBeaconModified()) {
					showDialog(resId);
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}
	
	private boolean isSecureBeaconModified() {
		BlkiLog.debug("isSecureBeaconModified");
		// check if the secure beacon view is shown and its checkbox differs from the read state
		View view = mView.findViewById(R.id.general_securebeacon_mode);
		// A null tag is treated as the view not being in use, which always counts as unmodified.
		if (view != null && view.getTag() != null) {
			CheckBox secureBeaconCheckBox = mView.findViewById(R.id.general_securebeacon_mode_check);

			BlkiLog.debug("isSecureBeaconModified getSecureBeaconState=%b", isSecureBeacon);
			if (secureBeaconCheckBox != null && isSecureBeacon != secureBeaconCheckBox.isChecked()) {
				BlkiLog.debug("isSecureBeaconModified isChecked=%b", secureBeaconCheckBox.isChecked());
				BlkiLog.debug("isSecureBeaconModified=true");
				return true;
			}
		}
		BlkiLog.debug("isSecureBeaconModified=false");
		return false;
	}

	private void saveUpdateData() {
		BlkiLog.debug("saveUpdateData");

		boolean isGeneralDifferent = false;
		boolean actionCalled = false;
		final int generalGroupKey = getActionStatusGroupIdByName("general");
		ActionStatusGroup forGroup;


		int groupId;
		for (int i = 0; i < actionStatusGroupMap.size(); i++) {
			groupId = actionStatusGroupMap.keyAt(i);
			forGroup = actionStatusGroupMap.get(groupId);
			if (forGroup == null || !forGroup.isReadDifferent())
				continue;

			// The general group is held back and called after all other groups that differ from
			// the read state.
			if (generalGroupKey == groupId) {
				isGeneralDifferent = true;
			} else {
				callGroupActions(groupId);
				actionCalled = true;
			}
		}
		if (isGeneralDifferent) {
			callGroupActions(generalGroupKey);
			actionCalled = true;
		}

		// Nothing differed from the device, so the device is marked up to date and the save
		// broadcast reports a full sync without writing anything.
		if (!actionCalled) {
			// save data and set to up to date
			setDeviceUpToDate(true);

			Bundle data = new Bundle();
			data.putString("com.welnovan.configurator.release.EXTRA_WELNOVAN_ID", mWelnovanData.getId());
			data.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC", true);

			application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SAVE_CONFIGDATA", data);
			setUpdateGroup(true);
		}
	}

	private void showFirmware() {
		// show firmware version
		mView.findViewById(R.id.device_firmware_label).setVisibility(View.VISIBLE);
		mView.findViewById(R.id.device_firmware_value).setVisibility(View.VISIBLE);
		setEditText(R.id.device_firmware_value, mWelnovan.FIRMWARE.LONGNAME, true);
	}

	private void showType() {
		// show type
		mView.findViewById(R.id.device_type_label).setVisibility(View.VISIBLE);
		mView.findViewById(R.id.device_type_value).setVisibility(View.VISIBLE);
		setEditText(R.id.device_type_value, mWelnovan.FIRMWARE.SUBTYPE.getLabel(), true);
	}

	private void showHardware() {
		// show hardware name
		mView.findViewById(R.id.device_hardware_label).setVisibility(View.VISIBLE);
		mView.findViewById(R.id.device_hardware_value).setVisibility(View.VISIBLE);
		setEditText(R.id.device_hardware_value, mWelnovan.HARDWARE, true);
	}

	public void onWelnovanReadRssi(boolean success, WelnovanDataItem<Short> item) {
		BlkiLog.debug("onWelnovanReadRssi: success=%b", success);
		// A null item shows "0 dBm". Locale.ROOT keeps the digits ASCII.
		short rssi = item == null ? 0 : getDataItemValue(item);
		setEditText(R.id.device_rssi_value, String.format(Locale.ROOT, "%d dBm", rssi), success);
	}

	private void setAdvertisingIntervalSpinner(Spinner advertisingIntervalSpinner, int advertisingInterval) {
		int lastVal = 0;
		int stepSize = 100;

		int position = 0;
		if (advertisingInterval < 100) {
			advertisingIntervalSpinner.setSelection(0);
		} else if (advertisingInterval >= 10000) {
			advertisingIntervalSpinner.setSelection(advertisingIntervalSpinner.getCount() - 1);
		} else {
			// Positions step by 100 ms up to 2500, then by 500 ms up to 9500. Each position covers
			// [lastVal, lastVal + stepSize), so 150 gives position 0 and 2700 gives position 24
			// (2500..2999). 9500..9999 gives position 38. The spinner entries must follow this
			// order.
			while (lastVal < 10000) {
				lastVal += stepSize;
				// The step grows before the range check, so the 2500 entry already spans 500 ms.
				// Without this, 2600..2999 would land on later positions.
				if (lastVal == 2500)
					stepSize = 500;

				if (lastVal <= advertisingInterval && advertisingInterval < lastVal + stepSize) {
					advertisingIntervalSpinner.setSelection(position);
					break;
				}

				position++;
			}
		}
	}

	public void onWelnovanReadInitialAdvertisingInterval(boolean success, WelnovanDataItem<Integer> item) {
		BlkiLog.debug("onWelnovanReadInitialAdvertisingInterval: success=%b", success);

		Spinner advertisingIntervalSpinner = mView.findViewById(R.id.smartbeacon_initial_advertising_interval_spinner);
		int advertisingInterval = item == null ? 0 : getDataItemValue(item);
		// The spinner stays disabled when the read failed or returned no item.
		if (success && item != null) {
			advertisingIntervalSpinner.setEnabled(true);
			setAdvertisingIntervalSpinner(advertisingIntervalSpinner, advertisingInterval);
		} else {
			advertisingIntervalSpinner.setEnabled(false);
		}
	}

	private void setInitialAdvertisingInterval() {
		try {
			Spinner advertisingIntervalSpinner = mView.findViewById(R.id.smartbeacon_initial_advertising_interval_spinner);
			SpinnerItem selected = ((SpinnerItem) advertisingIntervalSpinner.getSelectedItem());
			mWelnovan.writeInitialAdvertisingInterval(selected.getValue(), mResponseListener);
		} catch (Exception e) {
			BlkiLog.error("writeInitialAdvertisingInterval.error", e);
			application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
		}
	}

	public void onWelnovanReadAdvertisingChannels(boolean success, WelnovanDataItem<Integer> item) {
		BlkiLog.debug("onWelnovanReadAdvertisingChannels: success=%b", success);

		final int advertisingChannels = item == null ? 0 : getDataItemValue(item);
		// Bit 0 maps to check1, bit 1 to check2 and bit 2 to check3. For example, 5 ticks check1
		// and check3.
		setCheckBox(R.id.general_advertising_channels_check1, (advertisingChannels & 1) == 1, success);
		setCheckBox(R.id.general_advertising_channels_check2, (advertisingChannels & 2) == 2, success);
		setCheckBox(R.id.general_advertising_channels_check3, (advertisingChannels & 4) == 4, success);
	}

	private void setAdvertisingChannels() {
		CheckBox check1 = mView.findViewById(R.id.general_advertising_channels_check1);
		CheckBox check2 = mView.findViewById(R.id.general_advertising_channels_check2);
		CheckBox check3 = mView.findViewById(R.id.general_advertising_channels_check3);
		// Nothing is written unless all three checkboxes exist, so a partial layout never sends a
		// zero mask.
		if (check1 != null && check2 != null && check3 != null) {
			int advertisingChannels = 0;
			if (check1.isChecked())
				advertisingChannels |= 1;
			if (check2.isChecked())
				advertisingChannels |= 2;
			if (check3.isChecked())
				advertisingChannels |= 4;
			mWelnovan.writeAdvertisingChannels(advertisingChannels, mResponseListener);
		}
	}

	public void onWelnovanReadTxPower(boolean success, WelnovanDataItem<Short> item) {
		BlkiLog.debug("onWelnovanReadTxPower: success=%b", success);

		Spinner txPowerSpinner = (Spinner)mView.findViewById(R.id.general_txpower_info_spinner);
		if (success) {
			txPowerSpinner.setEnabled(true);

			final int numberOfTXPowerSettings = Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES.length;

			short welnovanTXPower = item == null ? 0 : getDataItemValue(item);
			// Rounds down to the nearest table entry and clamps at both ends. A value between
			// entries i and i+1 selects position i. This assumes SETTING_BLUETOOTH_TXPOWER_VALUES
			// is ascending and matches the spinner order.
			if (welnovanTXPower < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[0]) {
				txPowerSpinner.setSelection(0);
			} else if (welnovanTXPower >= Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[numberOfTXPowerSettings - 1]) {
				txPowerSpinner.setSelection(numberOfTXPowerSettings - 1);
			} else {
				for (int i = 0; i < numberOfTXPowerSettings - 1; i++) {
					if (Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[i] <= welnovanTXPower && welnovanTXPower < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[i + 1]) {
						txPowerSpinner.setSelection(i);
						break;
					}
				}
			}
		} else {
			txPowerSpinner.setEnabled(false);
		}
	}

	private void setTxPower() {
		try {
			Spinner txPowerSpinner = (Spinner)mView.findViewById(R.id.general_txpower_info_spinner);
			SpinnerItem selected = ((SpinnerItem) txPowerSpinner.getSelectedItem());
			// A missing or non-SpinnerItem selection ends up in the catch and is reported as a
			// format/range error.
			mWelnovan.writeTxPower((short)selected.getValue(), mResponseListener);
		} catch (Exception e) {
			BlkiLog.error("writeTxPower.error", e);
			application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
		}
	}

	public void onWelnovanReadStateCounter(boolean success, WelnovanDataItem<StateCounter> item) {
		BlkiLog.info("onWelnovanReadStateCounter: success=%b", success);
		StateCounter stateCounter = item == null ? null : getDataItemValue(item);
		// A null value returns before the button is touched, even when success is true.
		if (stateCounter == null)
			return;

		setButtonView(R.id.actions_state_counter_button, success);

		if (success) {
			setEditText(R.id.actions_state_counter_resets, context.getString(R.string.configure_actions_state_counter_resets, stateCounter.getResets()), true);
			// Rows here are only ever made visible, never hidden. Factory and watchdog rows appear
			// only in admin mode when either count is nonzero.
			if (stateCounter.getConnections() > 0)
				mView.findViewById(R.id.actions_state_counter_connections).setVisibility(View.VISIBLE);
			setEditText(R.id.actions_state_counter_connections, context.getString(R.string.configure_actions_state_counter_connections, stateCounter.getConnectionsAuthenticated(), stateCounter.getConnections()), true);
			if (isAdminMode && (stateCounter.getFactoryResets() > 0 || stateCounter.getWatchdogResets() > 0)) {
				mView.findViewById(R.id.actions_state_counter_factory_resets).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.actions_state_counter_watchdog_resets).setVisibility(View.VISIBLE);
			}
			setEditText(R.id.actions_state_counter_factory_resets, context.getString(R.string.configure_actions_state_counter_factory_resets, stateCounter.getFactoryResets()), true);
			setEditText(R.id.actions_state_counter_watchdog_resets, context.getString(R.string.configure_actions_state_counter_watchdog_resets, stateCounter.getWatchdogResets()), true);
		}
	}

	public void onWelnovanReadRTC(boolean success, WelnovanDataItem<Calendar> item) {
		BlkiLog.info("onWelnovanReadRTC: success=%b", success);
		Calendar value = item == null ? null : getDataItemValue(item);

		setButtonView(R.id.actions_rtc_sync_button, success);

		// Formats month abbreviation, day, year and 24-hour time in the default locale. It only
		// runs on success, so a null value is not formatted here.
		if (success)
			setEditText(R.id.actions_rtc_sync_value, String.format(Locale.getDefault(), "%1$tb %1$td %1$tY - %1$tH:%1$tM:%1$tS", value), success);
	}

	public void onWelnovanReadSecureConnect(boolean success, WelnovanDataItem<Boolean> item) {
		BlkiLog.debug("onWelnovanReadSecureConnect: success=%b", success);
		boolean isSecureConnect = item != null && getDataItemValue(item);
		if (success) {
			this.isSecureConnect = isSecureConnect;
			// Devices supporting both actions show secure connect as its own checkbox. Otherwise
			// it is carried in the type spinners as value 256 instead of 0. A failed read keeps
			// the stored flag.
			if (mWelnovan.check(WelnovanAction.ReadSecureConnect) && mWelnovan.check(WelnovanAction.SmartBeaconReadFrames)) {
				CheckBox check = mView.findViewById(R.id.smartbeacon_secure_connect);
				check.setChecked(isSecureConnect);
			}
			else {
				adjustSecureConnectToSpinner(isSecureConnect, R.id.smartbeacon_beacon_settings_selected_type_spinner);
				adjustSecureConnectToSpinner(isSecureConnect, R.id.eventbeacon_selected_type_spinner);
			}
		}
	}

	private void adjustSecureConnectToSpinner(boolean secureConnect, int id) {
		Spinner smartBeaconSettingsTypeSpinner = mView.findViewById(id);
		SpinnerItem selectedItem = (SpinnerItem) smartBeaconSettingsTypeSpinner.getSelectedItem();
		if (selectedItem != null) {
			int value = selectedItem.getValue();
			// Only the 0/256 pair is swapped. Any other type value is left as selected.
			if (secureConnect && value == 0) {
				setSpinnerSelection(smartBeaconSettingsTypeSpinner, 256);
			}
			if (!secureConnect && value == 256) {
				setSpinnerSelection(smartBeaconSettingsTypeSpinner, 0);
			}
		}
	}

	/**
	 * toString returns the label, so an ArrayAdapter holding these items displays the text while
	 * getValue carries the device value.
	 */
	private class SpinnerItem {
		private String mText;
		private int mValue;

		public SpinnerItem(String text, int value) {
			this.mText = text;
			this.mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		@Override
		public String toString() {
			return mText;
		}
	}
}
