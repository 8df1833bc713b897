package com.welnovan.configurator.general.radar;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.ConfigureItemAction;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.config.WelnovanAction;
import com.welnovan.sdk.config.WelnovanDataItem;
import com.welnovan.sdk.config.ResponseStatus;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.datatype.EddystoneTxPowerLevels;
import com.welnovan.sdk.logging.BlkiLog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ConfigureItemFragment extends WelnovanConnectorFragment {

    private View mView;

    public void onSmartBeaconReadEddystoneTxPowerMeasuredLevels(boolean responseStatus, WelnovanDataItem<EddystoneTxPowerLevels> dataItem) {
        BlkiLog.info("onSmartBeaconReadEddystoneTxPowerMeasuredLevels: success=%b", responseStatus);

        // A missing item shows 0 in all four fields.
        EddystoneTxPowerLevels value = dataItem == null ? null : getDataItemValue(dataItem);

        setEditText(R.id.eddystone_values_txpower_levels_lowest_edit, String.format(Locale.getDefault(), "%d", value == null ? 0 : value.getLowest()), responseStatus);
        setEditText(R.id.eddystone_values_txpower_levels_low_edit, String.format(Locale.getDefault(), "%d", value == null ? 0 : value.getLow()), responseStatus);
        setEditText(R.id.eddystone_values_txpower_levels_medium_edit, String.format(Locale.getDefault(), "%d", value == null ? 0 : value.getMedium()), responseStatus);
        setEditText(R.id.eddystone_values_txpower_levels_high_edit, String.format(Locale.getDefault(), "%d", value == null ? 0 : value.getHigh()), responseStatus);
    }

    private void setEddystoneTxPowerModeSpinner(EddystoneTxPowerLevels supportedValues) {

        // Each mode equals its spinner position. The read handler relies on this, because it
        // passes the mode value straight to setSelection.
        int[] modes = {0, 1, 2, 3};
        int[] modesStringId = {R.string.configure_general_txpower_eddystone_lowest, R.string.configure_general_txpower_eddystone_low,
                R.string.configure_general_txpower_eddystone_medium, R.string.configure_general_txpower_eddystone_high};
        // The order is lowest, low, medium, high, matching modes and modesStringId index for
        // index.
        int[] txPowerValues = supportedValues != null ? new int[]{supportedValues.getLowest(), supportedValues.getLow(),
                supportedValues.getMedium(), supportedValues.getHigh()} : null;

        List<SpinnerItem> items = new ArrayList<SpinnerItem>();
        for (int i = 0; i < 4; i++) {
            // Without supported levels, each label is built with no dBm text.
            String value = "";
            if (txPowerValues != null && txPowerValues.length > i) {
                value = context.getString(R.string.configure_general_txpower_eddystone_dBm, txPowerValues[i]);
            }
            items.add(new SpinnerItem(context.getString(modesStringId[i], value), modes[i]));
        }

        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = mView.findViewById(R.id.general_txpower_eddystone_spinner);
        spinner.setAdapter(adapter);
    }

    /**
     * All four levels must parse before anything is sent, so one bad field blocks the whole write.
     */
    private void setEddystoneTxPowerMeasuredLevels() {
        try {
            EddystoneTxPowerLevels value = new EddystoneTxPowerLevels();
            EditText edit = mView.findViewById(R.id.eddystone_values_txpower_levels_lowest_edit);
            if (edit == null)
                throw new Exception("invalid lowest value");
            // Short.valueOf throws on empty text or on values outside -32768..32767. The catch
            // below turns that into an InvalidDataFormatOrRange status and nothing is written.
            value.setLowest(Short.valueOf(edit.getText().toString()));
            edit = mView.findViewById(R.id.eddystone_values_txpower_levels_low_edit);
            if (edit == null)
                throw new Exception("invalid low value");
            value.setLow(Short.valueOf(edit.getText().toString()));
            edit = mView.findViewById(R.id.eddystone_values_txpower_levels_medium_edit);
            if (edit == null)
                throw new Exception("invalid medium value");
            value.setMedium(Short.valueOf(edit.getText().toString()));
            edit = mView.findViewById(R.id.eddystone_values_txpower_levels_high_edit);
            if (edit == null)
                throw new Exception("invalid lowest value");
            value.setHigh(Short.valueOf(edit.getText().toString()));

            ((SmartBeacon) mWelnovan).writeEddystoneTxPowerMeasuredLevels(value, mResponseListener);

        } catch (Exception e) {
            BlkiLog.error("setEddystoneTxPowerMeasuredLevels.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    public void onSmartBeaconReadEddystoneTxPowerMode(boolean responseStatus, WelnovanDataItem<Integer> items) {
        BlkiLog.info("onSmartBeaconReadEddystoneTxPowerMode: success=%b", responseStatus);

        Spinner spinner = mView.findViewById(R.id.general_txpower_eddystone_spinner);
        if (!responseStatus) {
            // On a failed read the spinner is disabled, and its previous selection stays as it
            // was.
            spinner.setEnabled(false);
        } else {
            // A missing item selects position 0, the lowest mode.
            int value = items == null ? 0 : getDataItemValue(items);
            spinner.setEnabled(true);
            spinner.setSelection(value);
        }
    }

    private void setEddystoneTxPowerMode() {
        try {
            Spinner spinner = mView.findViewById(R.id.general_txpower_eddystone_spinner);
            // If the spinner has no adapter or selection, getSelectedItem returns null. The
            // resulting exception is reported as InvalidDataFormatOrRange.
            SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
            ((SmartBeacon) mWelnovan).writeEddystoneTxPowerMode(item.getValue(), mResponseListener);
        } catch (Exception e) {
            BlkiLog.error("setEddystoneUrlTxPowerMode.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    public void onSmartBeaconReadEddystoneLockState(boolean responseStatus, WelnovanDataItem<Boolean> dataItem) {
        BlkiLog.info("onSmartBeaconReadEddystoneLockState: success=%b", responseStatus);
        // A missing item is shown as unlocked.
        boolean state = dataItem != null && getDataItemValue(dataItem);
        // This tag is what later decides between unlock and lock when the lock button is used.
        mView.findViewById(R.id.eddystone_actions_lock_button).setTag(state ? "LOCKED" : null);
        setButtonView(R.id.eddystone_actions_lock_button, responseStatus);
        setEditText(R.id.eddystone_actions_lock_label, context.getString(state ? R.string.configure_eddystone_actions_unlock : R.string.configure_eddystone_actions_lock), responseStatus);
        setEditText(R.id.eddystone_actions_lock_legend, context.getString(state ? R.string.configure_eddystone_actions_unlock_legend : R.string.configure_eddystone_actions_lock_legend), responseStatus);
        setEditText(R.id.eddystone_values_head, context.getString(state ? R.string.configure_eddystone_values_locked : R.string.configure_eddystone_values), responseStatus);
        setEditText(R.id.eddystone_actions_head, context.getString(state ? R.string.configure_eddystone_actions_locked : R.string.configure_eddystone_actions), responseStatus);
    }

    private void setEddystoneLock(boolean showConfirmation) {
        try {
            String lock = "";
            EditText edit = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit1);
            if (edit != null)
                lock += edit.getText();
            edit = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit2);
            if (edit != null)
                lock += "-" + edit.getText();
            edit = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit3);
            if (edit != null)
                lock += "-" + edit.getText();
            edit = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit4);
            if (edit != null)
                lock += "-" + edit.getText();
            edit = (EditText) mView.findViewById(R.id.eddystone_actions_lock_edit5);
            if (edit != null)
                lock += "-" + edit.getText();

            // The five edit fields are joined with dashes into UUID text, for example
            // "01234567-89ab-cdef-0123-456789abcdef". A malformed value throws here and is
            // reported as InvalidDataFormatOrRange.
            UUID uuid = UUID.fromString(lock);

            View button = mView.findViewById(R.id.eddystone_actions_lock_button);
            // The tag is compared by identity. This matches only because line 122 stores the same
            // string literal, which the language interns.
            if (button.getTag() == "LOCKED") {
                ((SmartBeacon) mWelnovan).writeEddystoneUnlock(uuid, mResponseListener);
            } else {
                // Only locking can ask for confirmation first. Unlocking always writes at once.
                if (showConfirmation) {
                    showDialog(R.id.eddystone_actions_lock_button);
                } else {
                    ((SmartBeacon) mWelnovan).writeEddystoneLock(uuid, mResponseListener);
                }
            }
        } catch (Exception e) {
            BlkiLog.error("writeEddystoneLock.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * After a successful lock or unlock, the lock state and every Eddystone value are read again
     * so the screen matches the beacon. A failed write changes nothing here.
     */
    public void onSmartBeaconWriteEddystoneLock(boolean responseStatus, WelnovanDataItem<?> dataItem) {
        if (responseStatus) {
            ((SmartBeacon) mWelnovan).readEddystoneLockState(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneUID(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneUrl(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneTxPowerMeasuredLevels(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneTxPowerMode(mResponseListener);
        }
    }

    private void setEddystoneReset() {
        ((SmartBeacon) mWelnovan).resetEddystone(mResponseListener);
    }

    /**
     * After a successful reset, all Eddystone values are read again, the same as after a lock
     * change.
     */
    public void onSmartBeaconSetEddystoneReset(boolean responseStatus, WelnovanDataItem<Integer> dataItem) {
        BlkiLog.debug("onSmartBeaconSetEddystoneReset: success=%b", responseStatus);
        if (responseStatus) {
            ((SmartBeacon) mWelnovan).readEddystoneLockState(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneUID(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneUrl(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneTxPowerMeasuredLevels(mResponseListener);
            ((SmartBeacon) mWelnovan).readEddystoneTxPowerMode(mResponseListener);
            switchUpdateData(false, true);
        }
    }

    /**
     * Thrown from a response handler to cancel the rest of handleResponseListener for that
     * response.
     */
    private class CancelResponseException extends Exception {

    }

    /**
     * Read and write variants share one entry, so a write is answered by the same handler and
     * groups as its read. The first argument is the field name, the second the handler name. The
     * result is null for any unmapped action.
     */
    private ConfigureItemAction getConfigureItemAction(WelnovanAction action) {
        try {
            switch (action) {
                case ReadRssi:
                    return new ConfigureItemAction(null, "onWelnovanReadRssi", new String[]{"device"});
                case WriteSecureConnect:
                case ReadSecureConnect:
                    Set<String> groups = new HashSet<>();
                    // Either or both groups may be added, depending on what the connected device
                    // supports.
                    if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings) || mWelnovan.check(WelnovanAction.SmartBeaconReadFrames)) {
                        groups.add("smartbeacon");
                    }
                    if (mWelnovan.check(WelnovanAction.SmartBeaconReadEventBeaconSettings))
                        groups.add("eventbeacon");
                    // The returned array always has room for two entries, even when the set holds
                    // fewer.
                    return new ConfigureItemAction("setSecureConnect", "onWelnovanReadSecureConnect", groups.toArray(new String[2]));
                case WriteAdvertisingChannels:
                case ReadAdvertisingChannels:
                    return new ConfigureItemAction("setAdvertisingChannels", "onWelnovanReadAdvertisingChannels", new String[]{"general"});
                case WriteInitialAdvertisingInterval:
                case ReadInitialAdvertisingInterval:
                    return new ConfigureItemAction("setInitialAdvertisingInterval", "onWelnovanReadInitialAdvertisingInterval", new String[]{"smartbeacon"});
                case WriteTxPower:
                case ReadTxPower:
                    return new ConfigureItemAction("setTxPower", "onWelnovanReadTxPower", new String[]{"general"});
                case SystemReset:
                    // The true flag forces onWelnovanMakeReset to be called even when the reset
                    // write fails.
                    return new ConfigureItemAction(null, "onWelnovanMakeReset", true, new String[]{"actions"});
                case ResetStateCounter:
                case ReadStateCounter:
                    return new ConfigureItemAction(null, "onWelnovanReadStateCounter", new String[]{"actions"});
                case SyncRTC:
                case ReadRTC:
                    return new ConfigureItemAction(null, "onWelnovanReadRTC", new String[]{"actions"});
                case WriteSecureKey:
                    return new ConfigureItemAction(null, "onWelnovanWriteSecureKey", new String[]{"actions"});
                case WriteBatteryType:
                case ReadBatteryType:
                    return new ConfigureItemAction(null, "onWelnovanReadBatteryType", new String[]{"actions"});
                case ReadBatteryLevel:
                    return new ConfigureItemAction(null, "onWelnovanReadBatteryLevel", new String[]{"device"});
                case WriteEnergySaveSettings:
                case ReadEnergySaveSettings:
                    return new ConfigureItemAction("setEnergySaveSettings", "onWelnovanReadEnergySave", new String[]{"energysave"});
                case ReadTemperature:
                case WriteTemperature:
                    return new ConfigureItemAction(null, "onWelnovanReadTemperature", new String[]{"calibration"});

                case SmartBeaconWriteSettings:
                case SmartBeaconReadSettings:
                    return new ConfigureItemAction("setSmartBeaconSettings", "onSmartBeaconReadBeaconSettings", new String[]{"smartbeacon"});
                case SmartBeaconWriteFrames:
                case SmartBeaconReadFrames:
                    return new ConfigureItemAction("setSmartBeaconFrames", "onSmartBeaconReadBeaconFrames", new String[]{"smartbeacon"});
                case SmartBeaconSyncSecureMode:
                case SmartBeaconReadSecureMode:
                    return new ConfigureItemAction("setSmartBeaconSecureMode", "onSmartBeaconReadSecureMode", new String[]{"general"});
                case SmartBeaconWriteSecureMode:
                    return new ConfigureItemAction("setSmartBeaconSecureMode", "onSmartBeaconWriteSecureMode", new String[]{"general"});
                case SmartBeaconReadEddystoneTxPowerPhysicalLevels:
                    return new ConfigureItemAction(null, "onSmartBeaconReadEddystoneTxPowerPhysicalLevels", new String[]{"general"});
                case SmartBeaconWriteEddystoneTxPowerMeasuredLevels:
                case SmartBeaconReadEddystoneTxPowerMeasuredLevels:
                    return new ConfigureItemAction("setEddystoneTxPowerMeasuredLevels", "onSmartBeaconReadEddystoneTxPowerMeasuredLevels", new String[]{"eddystone_values"});
                case SmartBeaconWriteEddystoneTxPowerMode:
                case SmartBeaconReadEddystoneTxPowerMode:
                    return new ConfigureItemAction("setEddystoneTxPowerMode", "onSmartBeaconReadEddystoneTxPowerMode", new String[]{"general"});
                case SmartBeaconWriteEddystoneUID:
                case SmartBeaconReadEddystoneUID:
                    return new ConfigureItemAction("setEddystoneUID", "onSmartBeaconReadEddystoneUID", new String[]{"eddystone_values"});
                case SmartBeaconWriteEddystoneUrl:
                case SmartBeaconReadEddystoneUrl:
                    return new ConfigureItemAction("setEddystoneUrl", "onSmartBeaconReadEddystoneUrl", new String[]{"eddystone_values"});

                case SmartBeaconReadEddystoneLockState:
                    return new ConfigureItemAction(null, "onSmartBeaconReadEddystoneLockState", new String[]{"eddystone_actions"});
                case SmartBeaconWriteEddystoneLock:
                case SmartBeaconWriteEddystoneUnlock:
                    return new ConfigureItemAction(null, "onSmartBeaconWriteEddystoneLock", new String[]{"eddystone_actions"});

                case SmartBeaconResetEddystone:
                    return new ConfigureItemAction(null, "onSmartBeaconSetEddystoneReset", new String[]{"eddystone_actions"});

                case SmartBeaconWriteIBeaconAdvertisement:
                case SmartBeaconReadIBeaconAdvertisement:
                    return new ConfigureItemAction("setIBeaconAdvertisement", "onSmartBeaconReadIBeaconAdvertisement", new String[]{"ibeacon"});

                case SmartBeaconWriteEventBeaconSettings:
                case SmartBeaconReadEventBeaconSettings:
                    return new ConfigureItemAction("setEventBeaconSettings", "onSmartBeaconReadEventSettings", new String[]{"eventbeacon"});

                default:
                    break;
            }
        } catch (Exception e) {
            BlkiLog.error("getConfigureItemAction error", e);
        }
        return null;
    }

    /**
     * Tracks read and write results for each action in a group. Only actions given at construction
     * are tracked.
     */
    private class ActionStatusGroup {
        private class ActionStatus {
            boolean readSuccess;
            boolean writeSuccess;
            boolean readDifferent;

            /**
             * writeSuccess starts true, so actions that were never written do not hold back
             * isWriteSuccess. readSuccess starts false until a read reports in.
             */
            ActionStatus() {
                readSuccess = false;
                readDifferent = false;
                writeSuccess = true;
            }
        }

        Map<String, ActionStatus> actionsMap;
        boolean containsCloudData;

        ActionStatusGroup(List<String> actions, boolean containsCloudData) {
            actionsMap = new HashMap<>();
            if (actions != null)
                for (String action : actions) {
                    actionsMap.put(action, new ActionStatus());
                }
            this.containsCloudData = containsCloudData;
        }

        Set<String> getActions() {
            return actionsMap.keySet();
        }

        boolean containsCloudDataActions() {
            return containsCloudData;
        }

        /**
         * An empty group never counts as read, so the read check needs at least one action.
         */
        boolean isReadSuccess() {
            if (actionsMap.isEmpty())
                return false;
            for (ActionStatus actionStatus : actionsMap.values())
                if (!actionStatus.readSuccess)
                    return false;
            return true;
        }


        /**
         * True as soon as any one action reports a differing read.
         */
        boolean isReadDifferent() {
            if (actionsMap.isEmpty())
                return false;
            for (ActionStatus actionStatus : actionsMap.values())
                if (actionStatus.readDifferent)
                    return true;
            return false;
        }

        /**
         * Actions not in this group are ignored.
         */
        void setReadStates(String action, boolean success, boolean different) {
            ActionStatus actionStatus = actionsMap.get(action);
            if (actionStatus != null) {
                actionStatus.readSuccess = success;
                actionStatus.readDifferent = different;
            }
        }

        /**
         * An empty group never counts as written.
         */
        boolean isWriteSuccess() {
            if (actionsMap.isEmpty())
                return false;
            for (String action : actionsMap.keySet())
                if (!actionsMap.get(action).writeSuccess)
                    return false;
            return true;
        }

        void setWriteSuccess(String action, boolean success) {
            ActionStatus actionStatus = actionsMap.get(action);
            if (actionStatus != null)
                actionStatus.writeSuccess = success;
        }

        /**
         * Clears readDifferent as well. readSuccess is left unchanged.
         */
        void resetWriteSuccess() {
            if (actionsMap.isEmpty())
                return;
            for (ActionStatus actionStatus : actionsMap.values()) {
                actionStatus.readDifferent = false;
                actionStatus.writeSuccess = false;
            }
        }

    }

    /**
     * Needed because dataItem arrives as a raw WelnovanDataItem.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void handleResponseListener(WelnovanAction action, ResponseStatus responseStatus, WelnovanDataItem dataItem, boolean isFinalResponse) {

        if (responseStatus.equals(ResponseStatus.Success))
            BlkiLog.debug("handleResponseListener: action=%s, notify=%b , responseStatus=%s", action, isFinalResponse, responseStatus.toString());
        else
            BlkiLog.error("handleResponseListener: action=%s, notify=%b , responseStatus=%s", action, isFinalResponse, responseStatus.toString());
        // Actions with no mapping are ignored entirely.
        ConfigureItemAction item = getConfigureItemAction(action);
        if (item == null) {
            BlkiLog.debug("handleResponseListener: action=%s not defined", action);
            return;
        }

        boolean success = responseStatus.equals(ResponseStatus.Success);
        boolean writeAction = action.isWriteAction();

        String field = item.getField();
        String responseHandler = item.getResponseHandler();
        boolean forceCallResponseHandler = item.isForceCallResponseHandler();

        // Read handlers always run, even on failure. Write handlers run only on success, or when
        // the action forces the call, as SystemReset does.
        if (responseHandler != null && (!writeAction || success || forceCallResponseHandler)) {
            try {
                BlkiLog.debug("handleResponseListener: call %s", responseHandler);
                Util.invokeMethod(this, responseHandler, new Object[]{Boolean.valueOf(success), dataItem}, new Class[]{boolean.class, WelnovanDataItem.class});
            } catch (InvocationTargetException e) {
                // A handler throws CancelResponseException to stop processing this response.
                // Returning here also skips the group updates below.
                if (e.getTargetException() instanceof CancelResponseException) {
                    BlkiLog.info("handleResponseListener: cancelled by: %s", responseHandler);
                    return;
                }
                // Any other handler failure is only logged, and the group updates below still run.
                BlkiLog.error("handleResponseListener: call of %s failed", responseHandler);
            } catch (Exception e) {
                BlkiLog.error("handleResponseListener: call of %s failed", responseHandler);
                BlkiLog.error("handleResponseListener: error", e);
            }
        }

        // Every group reports a write result, failures included. Field data is pushed only for
        // reads or successful writes, and only when the action names a field.
        for (String group : item.getGroups()) {
            if (writeAction)
                onWelnovanWriteDefault(responseStatus, group, field);

            if (field != null && (!writeAction || success)) {
                updateGroupAction(group, field, success, dataItem);
            }
        }
    }

    @Override
    public int getTitle() {
        return R.string.fragment_title_configure_item;
    }

    @Override
    public boolean isSubFragment() {
        return true;
    }

    @Override
    protected String onWelnovanConnectionGetSecureKey() {
        return null;
    }

    @Override
    protected String onWelnovanConnectionGetDeviceName() {
        return null;
    }

    @Override
    public int setNavItem() {
        return R.id.nav_radar;
    }

    /**
     * ArrayAdapter displays each item through toString, so mText is the visible label and mValue
     * is the mode that gets written.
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
}
