/*
 * Brings a beacon's settings in line with the values held in its cloud data. update() connects,
 * and onConnected() starts a read pass that sends one request per eligible action. Each response
 * or error removes its action from mRequestActions, and checkActionsFinished() advances the phase
 * once that list is empty. The write pass then sends a write for every read item whose cloud value
 * differs from the device value, with secure mode sent last. A run that connected finishes in
 * onDisconnected(), which calls updateDone() to report the status, the written actions and the
 * failed actions to the listener.
 */
package com.welnovan.sdk.config;

import com.welnovan.sdk.config.datatype.EnergySaveSettings;
import com.welnovan.sdk.config.datatype.SmartBeaconSecureMode;
import com.welnovan.sdk.logging.BlkiLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the update process to update the Device to the same state as the in
 * the API entities.
 * <p>
 * This class should only be used by Welnovan.
 * <p>
 * After a full update the Welnovan will be disconnected.
 */
class DataUpdater {
    /**
     * The device being updated; it is used for connecting, for reflective request calls and for
     * access to its cloud and device data.
     */
    private Welnovan mWelnovan;
    /**
     * Requests still awaiting a response or error in the current pass; an empty list is what moves
     * the run from reading to writing and from writing to finishing.
     */
    private List<WelnovanAction> mRequestActions;
    /**
     * Read actions that answered successfully; only these are considered in the write pass.
     */
    private List<WelnovanAction> mReadActions;
    /**
     * Write actions that answered successfully; handed to the listener as the written list.
     */
    private List<WelnovanAction> mWriteActions;
    /**
     * Failed actions, mostly stored as their write counterpart; any entry turns the final status
     * into ErrorFailedActions.
     */
    private List<WelnovanAction> mErrorActions;
    /**
     * Secure-mode value held back during the write pass so that it is written after every other
     * value; non-null also tells writeFinished() whether to skip the disconnect.
     */
    private SmartBeaconSecureMode mWriteSmartBeaconSecureMode;
    /**
     * Receives the single onDataUpdateDone() call that ends each run.
     */
    private DataUpdateListener mListener;
    /**
     * Set at each exit point; a later disconnect with an unexpected reason can still override it.
     */
    private DataUpdateStatus mResultUpdateStatus = DataUpdateStatus.Undefined;
    /**
     * Decides whether a response counts as a read or a write result. writeDevice() sets it, and
     * update() resets it when a new run starts.
     */
    private boolean mWriteActionsRunning = false;
    /**
     * True only between a started connect and updateDone(); it makes an overlapping update() call
     * fail at once.
     */
    private boolean mUpdateRunning = false;
    /**
     * Shared by every read and write request of a run.
     */
    private ResponseListener mResponseListener = new ResponseListener() {
        @Override
        public void onResponse(ResponseData responseData) {
            BlkiLog.debug("onResponse: action=%s", responseData.getAction());
            if (mWriteActionsRunning) {
                mWriteActions.add(responseData.getAction());
            } else {
                mReadActions.add(responseData.getAction());
            }
            // List.remove() drops one equal entry, so each response settles exactly one
            // outstanding request.
            mRequestActions.remove(responseData.getAction());
            checkActionsFinished();
        }

        @Override
        public void onNotify(ResponseData responseData) {
            BlkiLog.debug("onNotify: action=%s", responseData.getAction());
        }

        @Override
        public void onError(ResponseError responseError) {
            BlkiLog.error("onError: action=%s, error=%s", responseError.getAction(), responseError.getErrorStatus().name());
            // The failed action is mapped through getWriteAction(), whether the failing request
            // was a read or a write, so that writeFinished() can look for
            // SmartBeaconWriteSecureMode in this list.
            mErrorActions.add(getWriteAction(responseError.getAction()));
            mRequestActions.remove(responseError.getAction());
            checkActionsFinished();
        }
    };
    private final ConnectionListener onWelnovanConnectionListener = new ConnectionListener() {

        @Override
        public void onConnected() {
            BlkiLog.Init.setWelnovanId(mWelnovan.getBluetoothDeviceName());
            BlkiLog.debug("onConnected");
            readDevice();
        }

        @Override
        public void onDisconnected(DisconnectReason disconnectReason) {
            BlkiLog.Init.setWelnovanId(null);
            BlkiLog.debug("onDisconnected: reason=%s", disconnectReason.name());
            if (mWriteSmartBeaconSecureMode != null) {
                BlkiLog.debug("onDisconnected: secureBeaconMode=%b", mWriteSmartBeaconSecureMode.isEnabled());
            }
            // Disconnect and Reboot keep whatever status the run set; any other reason, such as
            // the link dropping mid-write, replaces it with ErrorConnectionFailed.
            if (!disconnectReason.equals(DisconnectReason.Disconnect) && !disconnectReason.equals(DisconnectReason.Reboot)) {
                mResultUpdateStatus = DataUpdateStatus.ErrorConnectionFailed;
            }
            updateDone();
        }
    };

    DataUpdater(Welnovan welnovan) {
        BlkiLog.debug("DataUpdater: welnovan=" + welnovan.getBluetoothDeviceName());
        mWelnovan = welnovan;
    }

    /**
     * Start the update process.
     */
    void update(DataUpdateListener listener) {
        BlkiLog.debug("update");
        // The overlapping call gets ErrorUpdateRunning and two new empty lists, while the active
        // run keeps its own listener and lists.
        if (mUpdateRunning) {
            listener.onDataUpdateDone(DataUpdateStatus.ErrorUpdateRunning, new ArrayList<WelnovanAction>(),
                    new ArrayList<WelnovanAction>());
            return;
        }
        mListener = listener;
        // New lists per run, so the lists already passed to an earlier listener are never cleared
        // by a later run.
        mRequestActions = new ArrayList<>();
        mReadActions = new ArrayList<>();
        mWriteActions = new ArrayList<>();
        mErrorActions = new ArrayList<>();
        mWriteActionsRunning = false;
        mWriteSmartBeaconSecureMode = null;
        mResultUpdateStatus = DataUpdateStatus.Undefined;
        // A device that already reports ready is answered at once with ErrorConnected and no
        // connect; mUpdateRunning stays false on this path.
        if (mWelnovan.isReady()) {
            mResultUpdateStatus = DataUpdateStatus.ErrorConnected;
            updateDone();
        } else {
            mUpdateRunning = true;
            // From here the run is driven by callbacks: onConnected() starts the read pass.
            mWelnovan.connect(onWelnovanConnectionListener);
        }
    }

    private void disconnect() {
        mWelnovan.disconnect();
    }

    private void updateDone() {
        BlkiLog.debug("updateDone: status=%s, mWriteActions=%d, mErrorActions=%d", mResultUpdateStatus.name(),
                mWriteActions.size(), mErrorActions.size());
        // Undefined is only logged and is still passed on to the listener.
        if (mResultUpdateStatus.equals(DataUpdateStatus.Undefined)) {
            BlkiLog.error("status is undefined");
        }
        // Only these two outcomes mark the device data as up to date.
        if (mResultUpdateStatus.equals(DataUpdateStatus.UpToDate) || mResultUpdateStatus
                .equals(DataUpdateStatus.Success)) {
            mWelnovan.getWelnovanData().setDeviceUpToDate(true);
        }
        // The flag is cleared before the listener runs, so the listener may start a new update
        // without getting ErrorUpdateRunning.
        this.mUpdateRunning = false;
        mListener.onDataUpdateDone(this.mResultUpdateStatus, mWriteActions, mErrorActions);
    }

    private void readDevice() {
        BlkiLog.debug("readDevice");
        if (!mWelnovan.isSensorBeacon() && !mWelnovan.isSmartBeacon()) {
            mResultUpdateStatus = DataUpdateStatus.ErrorUnsupportedType;
            disconnect();
        } else {
            WelnovanData welnovanData = mWelnovan.getWelnovanData();
            if (!welnovanData.getSyncState().equals(WelnovanDataSyncStatus.DATA)) {
                mResultUpdateStatus = DataUpdateStatus.ErrorNoCloudData;
                disconnect();
            } else {
                // An action is read only if the device supports it, it is a read action, it has a
                // data item id, that item is unlocked and the item holds a cloud value.
                for (WelnovanAction welnovanAction : WelnovanAction.getCloudSupportedList()) {
                    BlkiLog.debug("readDevice: welnovanAction=%s", welnovanAction.name());
                    if (mWelnovan.check(welnovanAction)) {
                        BlkiLog.verbose("readDevice: isCommand=%s", welnovanAction.name());
                        if (!welnovanAction.isWriteAction()) {
                            BlkiLog.verbose("readDevice: isReadAction=%s", welnovanAction.name());
                            String dataItemId = welnovanAction.getDataItemId();
                            if (dataItemId != null) {
                                BlkiLog.verbose("readDevice: hasDataItem=%s", welnovanAction.name());
                                if (!welnovanData.isLocked(dataItemId)) {
                                    BlkiLog.verbose("readDevice: isUnlocked=%s", welnovanAction.name());
                                    if (welnovanData.getDataItem(dataItemId) != null && welnovanData.getDataItem(dataItemId).getCloudValue() != null) {
                                        BlkiLog.verbose("readDevice: hasCloudValue=%s", welnovanAction.name());
                                        readValue(welnovanAction);
                                    }
                                }
                            }

                        }
                    }
                }
                // No read was sent, for example because every action was filtered out or every
                // reflective call threw. The run ends now with UpToDate, or with
                // ErrorFailedActions if any call failed.
                if (mRequestActions.isEmpty()) {
                    this.mResultUpdateStatus = mErrorActions.isEmpty() ? DataUpdateStatus.UpToDate : DataUpdateStatus.ErrorFailedActions;
                    disconnect();
                }
            }
        }
    }

    /**
     * Calls by reflection the Welnovan method named by getConfigAction(), taking only a
     * ResponseListener. The action counts as outstanding only if that call did not throw.
     */
    private void readValue(WelnovanAction action) {
        BlkiLog.debug("readValue: welnovanAction=%s", action.name());
        try {
            // The first argument is the Welnovan instance and the second is the method name taken
            // from the action.
            Util.invokePublicMethod(mWelnovan, action.getConfigAction(), new Object[] {mResponseListener},
                    new Class[] {ResponseListener.class});

            this.mRequestActions.add(action);
        } catch (Exception e) {
            BlkiLog.error("readValue: request failed error=%s", e.getMessage());
            this.mErrorActions.add(getWriteAction(action));
        }

    }

    private void writeDevice() {
        this.mWriteActionsRunning = true;
        this.mRequestActions.clear();
        WelnovanData welnovanData = mWelnovan.getWelnovanData();
        // Only actions whose read succeeded are candidates, so an item whose read failed is never
        // written.
        Iterator<WelnovanAction> iterator = this.mReadActions.iterator();

        while (iterator.hasNext()) {
            WelnovanAction welnovanAction = iterator.next();
            BlkiLog.debug("writeDevice: action=%s", welnovanAction.name());
            WelnovanDataItem cloudDataItem = welnovanData.getDataItem(welnovanAction.getDataItemId());
            if (this.dataItemNeedsUpdate(cloudDataItem)) {
                BlkiLog.verbose("writeDevice: needsUpdate=%s", welnovanAction.name());
                // The read action and its write counterpart share a GATT action and differ only in
                // the write flag.
                WelnovanAction writeAction = getWriteAction(welnovanAction);
                BlkiLog.verbose("writeDevice: writeAction=%s", writeAction.name());

                if (writeAction.equals(WelnovanAction.SmartBeaconWriteSecureMode)) {
                    // the secure mode is written after all other values
                    mWriteSmartBeaconSecureMode = ((SmartBeaconSecureMode) cloudDataItem.getCloudValue());
                    BlkiLog.debug("writeDevice: secureBeaconMode=%b => write value at last", mWriteSmartBeaconSecureMode.isEnabled());
                } else {
                    if (writeAction.equals(WelnovanAction.WriteEnergySaveSettings)) {
                        // For energy-save settings the device's on/off state is copied into the
                        // cloud object before the write, so the write never changes that state.
                        // For example, cloud true and device false sets the cloud object to false
                        // first. This changes the cloud data item's own object.
                        EnergySaveSettings deviceValue = (EnergySaveSettings) cloudDataItem.getDeviceValue();
                        EnergySaveSettings cloudValue = (EnergySaveSettings) cloudDataItem.getCloudValue();
                        if (cloudValue.isState() != deviceValue.isState()) {
                            boolean oldval = cloudValue.isState();
                            cloudValue.setState(deviceValue.isState());
                            BlkiLog.debug("writeDevice: changed settingsCloud.state to settingsDevice" +
                                    ".state: " + deviceValue.isState() + " (setingsCloud" + ".state was: " + oldval + ")");
                        }

                    }

                    writeValue(writeAction, cloudDataItem.getCloudValue());
                }
            }
        }

        // Written after the loop so that it is the last request of the pass.
        if (this.mWriteSmartBeaconSecureMode != null) {
            BlkiLog.debug("writeDevice: writeSecureBeaconMode=%b", this.mWriteSmartBeaconSecureMode.isEnabled());
            this.writeValue(WelnovanAction.SmartBeaconWriteSecureMode, this.mWriteSmartBeaconSecureMode);
        }

        // Every write was skipped or failed without a pending request. Nothing was written, so the
        // status is UpToDate rather than Success when there are no errors.
        if (this.mRequestActions.isEmpty()) {
            this.mResultUpdateStatus = this.mErrorActions.isEmpty() ? DataUpdateStatus.UpToDate : DataUpdateStatus.ErrorFailedActions;
            this.disconnect();
        }

    }

    private WelnovanAction getWriteAction(WelnovanAction readAction) {
        // Maps a read action to the action with the same GATT action and the write flag set.
        return WelnovanAction.from(true, readAction.getGattAction());
    }

    private boolean dataItemNeedsUpdate(WelnovanDataItem<?> dataItem) {
        // A write is needed only when a cloud value exists, it differs from the device value by
        // equals(), and the item is not marked modified; a null item or a null cloud value means
        // no write.
        return dataItem != null && dataItem.getCloudValue() != null && !dataItem.getCloudValue().equals(dataItem.getDeviceValue()) && !dataItem.isModified();
    }

    private void writeValue(WelnovanAction action, Object value) {
        BlkiLog.debug("writeValue: action=%s", action.name());

        try {
            Object valueToCheck = value;
            // With a data field set, only that field of the value is sent, and it is the field
            // rather than the whole object that must match the data type.
            if (action.getDataField() != null) {
                valueToCheck = Util.getField(value, action.getDataField());
            }

            // A missing data type or a value of another class lands in the catch below, recording
            // the action as failed without sending anything.
            if (action.getDataType() == null || !action.getDataType().isInstance(valueToCheck)) {
                throw new RuntimeException("Type mismatch");
            }

            Class<?> dataType = action.getDataType();


            try {
                // Wrapper classes expose their primitive class in a static TYPE field, so Integer
                // becomes int and the lookup finds a method taking int. A class without that field
                // keeps its own type.
                dataType = (Class<?>) dataType.getField("TYPE").get(null);
                BlkiLog.debug("writeValue: Change data type to primitive: %s", dataType.getName());
            } catch (Exception e) {
                BlkiLog.debug("writeValue: no primitive: %s", dataType.getName());
            }

            Util.invokePublicMethod(mWelnovan, action.getConfigAction(), new Object[] {valueToCheck, mResponseListener},
                    new Class[] {dataType, ResponseListener.class});

            // The action counts as pending only if the reflective call returned without throwing.
            this.mRequestActions.add(action);
        } catch (Exception e) {
            BlkiLog.error("writeValue: request failed for action=%s: error=%s", action.name(), e.getMessage());
            this.mErrorActions.add(action);
        }

    }

    private void checkActionsFinished() {
        BlkiLog.debug("checkActionsFinished: actions empty=%b", mRequestActions.isEmpty());
        // The same check ends both passes: the read pass leads into writeDevice(), and the write
        // pass leads into writeFinished().
        if (this.mRequestActions.isEmpty()) {
            if (this.mWriteActionsRunning) {
                writeFinished();
            } else {
                this.writeDevice();
            }

        }
    }

    private void writeFinished() {
        BlkiLog.debug("writeFinished");
        // Success requires that no read or write failed during the run.
        this.mResultUpdateStatus = this.mErrorActions.isEmpty() ? DataUpdateStatus.Success : DataUpdateStatus.ErrorFailedActions;

        // With secure mode written successfully, no disconnect is sent, and the run ends in
        // onDisconnected() when the device drops the link.
        if (mWriteSmartBeaconSecureMode == null
                || this.mErrorActions.contains(WelnovanAction.SmartBeaconWriteSecureMode)) {
            BlkiLog.debug("writeFinished.disconnect");
            this.disconnect();
        } else {
            BlkiLog.debug("writeFinished: secureBeaconMode => no disconnect triggered");
        }
    }
}
