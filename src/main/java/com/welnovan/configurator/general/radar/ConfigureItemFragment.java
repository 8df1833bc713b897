package com.welnovan.configurator.general.radar;

import android.app.TimePickerDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welnovan.configurator.R;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.model.ObjectBuilder;
import com.welnovan.configurator.util.BeaconValidator;
import com.welnovan.configurator.util.DayTimePickerDialog;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloudUserRole;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataItem;
import com.welnovan.sdk.config.WelnovanDataSyncStatus;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;
import java.util.Locale;

public class ConfigureItemFragment extends WelnovanConnectorFragment {


    private static final String GROUP_SMARTBEACON = "smartbeacon";
    private static final String GROUP_IBEACON = "ibeacon";
    private static final String GROUP_EDDYSTONE_VALUES = "eddystone_values";
    private static final String GROUP_EDDYSTONE_ACTIONS = "eddystone_actions";
    private static final String GROUP_EVENT_BEACON = "eventbeacon";
    private static final String GROUP_UPDATE = "update";
    private static final String GROUP_GENERAL = "general";
    private static final String GROUP_GENERAL_ACTIONS = "actions";
    private static final String GROUP_CALIBRATION = "calibration";
    private static final String GROUP_ENERGYSAVE = "energysave";
    private static final String GROUP_SECUREBEACON = "securebeacon";
    private static final String GROUP_DEVICE = "device";


    private static final int SETTING_SECURE_CONNECT = 256;
    private static final String TAG_INITIALIZED = "INITIALIZED";
    private static final String TAG_LOCKED = "LOCKED";

    /**
     * Filled with a status code, e.g. 5 gives "configure_error_code_5".
     */
    private static final String REQUEST_STATUS_STRING_ID = "configure_error_code_%s";

    private InfoScannerItem mInfoScannerItem;
    private boolean isReadingCloudValuesPreferred = false;
    private boolean isDisconnectedSecureBeaconModified = false;
    private boolean isFirstConnect = false;
    private boolean isAdvancedMode = false;
    private boolean isAdminMode = false;
    private boolean isSecureConnect = false;
    private boolean isSecureBeacon = false;
    private boolean isEventBeacon = false;
    private boolean isSensorValid = false;
    private WelnovanData mWelnovanData;
    private FloatingActionButton mFloatingActionButton;
    private View mView;
    private View mSyncProgress;
    private boolean isSyncStartedByThisFragment = false;

    /**
     * Cleared in onCreateView so each new view starts without earlier group state.
     */
    private final SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<>();

    /**
     * Arguments stay empty; the device to configure comes from the active scanner item in
     * initialize.
     */
    public static ConfigureItemFragment newInstance() {
        Bundle args = new Bundle();

        ConfigureItemFragment fragment = new ConfigureItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BlkiLog.debug("onCreate");
        super.onCreate(savedInstanceState);

        // On failure the fragment removes itself from the back stack and a toast reports the
        // error; no device connection is attempted from here.
        if (!initialize()) {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            Bundle extras = new Bundle();
            extras.putString("com.welnovan.configurator.release.EXTRA_TOASTTEXT", context.getString(R.string.configure_init_error ));
            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_DISPLAYTOAST", extras);
            BlkiLog.error("cannot init ConfigureItemFragment");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BlkiLog.debug("onCreateView");

        mView = inflater.inflate(R.layout.fragment_configure_item, container, false);

        setHasOptionsMenu(true);

        mSyncProgress = inflater.inflate(R.layout.nav_action_progress, null);
        isSyncStartedByThisFragment = false;

        // A new view starts as a first connect, and group state from an earlier view is dropped.
        isFirstConnect = true;
        actionStatusGroupMap.clear();

        // initView sets the connect group to its waiting state before the connection is started.
        initView();

        connectDevice();


        // The save button belongs to the activity, so its listener is removed again in
        // onDestroyView.
        mFloatingActionButton = getActivity().findViewById(R.id.fab_save);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean isWelnovanReady = mWelnovan.isReady();
                BlkiLog.debug("mFloatingActionButton.onClick: isWelnovanReady=%b", isWelnovanReady);

                if (isWelnovanReady) {
                    application.getMainReceiver().setStatus(R.string.configure_refresh);
                    resetButtons();
                    readAllValues(true);
                }
                // not connected: reconnect
                else {
                    // Reconnect path: the save button stays hidden and the progress shows until
                    // the connection is back.
                    mFloatingActionButton.hide();
                    mView.findViewById(R.id.connect_progress).setVisibility(View.VISIBLE);
                    isFirstConnect = true;

                    setConnectGroup(R.string.configure_connect_wait, 0, 0, true);

                    connectDevice();
                }
            }
        });


        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        BlkiLog.debug("onDestroyView");

        // A sync broadcast is sent, the scanner item is reset and the device is disconnected. View
        // references are then dropped so nothing holds the destroyed layout.
        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SYNCHRONIZE");
        ObjectBuilder.resetInfoScannerItemByReflection(mInfoScannerItem);
        disconnectDevice();

        if (mFloatingActionButton != null) {
            mFloatingActionButton.hide();
            mFloatingActionButton.setOnClickListener(null);
        }

        mView = null;
        mSyncProgress = null;
        mFloatingActionButton = null;

    }

    @Override
    public void onResume() {
        BlkiLog.debug("onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        BlkiLog.debug("onPause");
        super.onPause();
    }

    @Override
    public void update() {
        // Values are read when the device is ready, or once the first connect has passed; an
        // update before the first connect completes is ignored.
        if (mWelnovan.isReady() || !isFirstConnect) {
            readAllValues(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared before inflating so the action bar items are not added twice.
        menu.clear();
        inflater.inflate(R.menu.action_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        BlkiLog.debug("onActivityCreateOptionsMenu");

        // The advanced toggle is offered only to non-admins, because admins are always in advanced
        // mode.
        if (!isAdminMode) {
            MenuItem advanced = menu.findItem(R.id.action_advanced);
            advanced.setTitle(preferences.isAdvancedMode() ? R.string.action_bar_advanced_disable : R.string.action_bar_advanced_enable);
            advanced.setVisible(true);
        }

        MenuItem sync = menu.findItem(R.id.action_sync);
        // Sync is hidden unless the device is connected, the id is valid, cloud data exists and
        // the connect group is gone.
        if (mWelnovan == null ||
                !mWelnovan.isReady() ||
                mInfoScannerItem == null ||
                !BeaconValidator.isValidId(mInfoScannerItem.getId()) ||
                !isCloudItemAvailable() ||
                mView.findViewById(R.id.group_connect).getVisibility() != View.GONE) {
            sync.setVisible(false);
            return;
        }

        boolean isSynchronizing = ((MainActivity) getActivity()).isSynchronizing();
        boolean isSyncNeeded = WelnovanController.getInstance().getConfigDataManager().isDataModified();

        if (isSynchronizing) {
            sync.setActionView(mSyncProgress);
            mSyncProgress.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            sync.setActionView(null);
        }

        BlkiLog.debug("onActivityCreateOptionsMenu: isSynchronizing=%b, isSyncNeeded=%b, welnovanId=%s", isSynchronizing, isSyncNeeded, mInfoScannerItem.getId());

        sync.setVisible(true);
        sync.setEnabled(!isSynchronizing);
        sync.setIcon(isSyncNeeded ? R.drawable.ic_cloud_upload_white_24dp : R.drawable.ic_cloud_sync_white_24dp);
        sync.setTitle(isSynchronizing ? R.string.action_bar_sync_running : (isSyncNeeded ? R.string.action_bar_sync_modified : R.string.action_bar_sync_done));
        int clr = (isSynchronizing ? R.color.blki_dark_grey : (isSyncNeeded ? R.color.blki_y400 : R.color.blki_white));
        Drawable dr = sync.getIcon();
        if (dr != null) {
            // The drawable is mutated first so the color filter stays on this menu icon and does
            // not tint other users of the same drawable resource.
            dr = dr.mutate();
            dr.setColorFilter(context.getResources().getColor(clr), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            BlkiLog.debug("onActivityOptionsItemSelected: action_sync");
            synchronize();
            // A plain progress bar replaces the sync icon at once, before the menu is prepared
            // again.
            ProgressBar view = new ProgressBar(getActivity());
            item.setActionView(view);
            mSyncProgress.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        if (item.getItemId() == R.id.action_advanced) {
            preferences.setAdvancedMode(!preferences.isAdvancedMode());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSynchronizeDone(String syncState) {
        BlkiLog.debug("onSynchronizeDone: action=%s", syncState);

        // Only a cloud sync this fragment started is handled. A sync triggered elsewhere, or any
        // other sync state, leaves the screen as it is.
        if (!isSyncStartedByThisFragment || !"BLUKIICLOUD_SYNC".equals(syncState)) {
            return;
        }

        isSyncStartedByThisFragment = false;

        if (mWelnovan != null) {
            mWelnovanData = mWelnovan.getWelnovanData();
            if (mWelnovanData.getSyncState().equals(WelnovanDataSyncStatus.DATA)) {

                try {
                    // The floating button is re-clicked after a one-second delay. Connected, this
                    // re-reads all values; disconnected, it reconnects. The view may be destroyed
                    // before the delay ends, so the button is checked for null at run time.
                    Runnable runnable = () -> {
                        if (mFloatingActionButton != null) {
                            mFloatingActionButton.callOnClick();
                        }
                    };
                    Handler handler = new Handler();
                    handler.postDelayed(runnable, 1000);
                } catch (Exception e) {
                    BlkiLog.error("onSynchronizeDone.error", e);
                }
            }
        }
    }

    @Override
    public void onCloudError() {
        // Cleared so that a later sync from another source is not treated as this fragment's own.
        isSyncStartedByThisFragment = false;
    }


    @Override
    protected boolean connectDevice() {
        BlkiLog.debug("connectDevice");
        // Without a device created in initialize there is nothing to connect; the status shows the
        // connect failure.
        if (mWelnovan == null) {
            BlkiLog.error("mWelnovan is null! Cannot connect to not initialized device.");
            application.getMainReceiver().setStatus(R.string.configure_connect_failed_title);
            return false;
        }
        return super.connectDevice();
    }

    /**
     * Returns false when there is no context, no active scanner item or no valid device. Cloud
     * values are preferred only after all of these succeed.
     */
    public boolean initialize() {

        BlkiLog.debug("initialize");

        if (context == null) {
            BlkiLog.error("initialize: context=null");
            return false;
        }

        isAdminMode = WelnovanCloudUserRole.ADMIN.equals(WelnovanController.getInstance().getCloud().getUserRole());

        mInfoScannerItem = MainReceiver.getActiveInfoScannerItem();

        if (mInfoScannerItem == null) {
            BlkiLog.error("initialize: no InfoScannerItem found");
            return false;
        }

        tryToCreateValidWelnovan(mInfoScannerItem.getDiscoveryData());

        if (mWelnovan == null) {
            BlkiLog.error("initialize: no valid welnovan device");
            return false;
        }

        mWelnovanData = WelnovanController.getInstance().getConfigDataManager().getWelnovanData(
                mInfoScannerItem.getId());

        isReadingCloudValuesPreferred = true;

        BlkiLog.debug("initialize done");

        return true;
    }

    private void synchronize() {
        String id = mInfoScannerItem.getId();
        if (!BeaconValidator.isValidId(id)) {
            BlkiLog.debug("synchronize: welnovan id not valid");
            return;
        }

        // Set before broadcasting so that onSynchronizeDone accepts the result of this request.
        isSyncStartedByThisFragment = true;

        ArrayList<String> ids = new ArrayList<>();
        if (!ids.contains(id)) {
            ids.add(id);
        }
        Bundle args = new Bundle();
        args.putStringArrayList("com.welnovan.configurator.release.EXTRA_WELNOVAN_ID", ids);
        args.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC_WELNOVAN_ID_ADD_EXISTING", true);
        application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SYNCHRONIZE", args);
    }

    private void initView() {
        ((TextView) mView.findViewById(R.id.device_name_value)).setText(mInfoScannerItem.getId());

        boolean propDescription = (mInfoScannerItem.getDescription() != null);
        // Label and value are hidden together when there is no description.
        setVisibility(R.id.device_description_label, propDescription ? View.VISIBLE : View.GONE);
        setVisibility(R.id.device_description_value, propDescription ? View.VISIBLE : View.GONE);
        if (propDescription) {
            ((TextView) mView.findViewById(R.id.device_description_value)).setText(mInfoScannerItem.getDescription());
        }

        setConnectGroup(R.string.configure_connect_wait, 0, 0, true);

        hideGroups();
        resetButtons();
    }

    private boolean isDeviceUpToDate() {
        return mWelnovanData.isDeviceUpToDate();
    }

    private void setDeviceUpToDate(boolean isDeviceUpToDate) {
        try {
            // The flag is set through a method looked up by name. Any failure is logged and the
            // up-to-date state stays unchanged.
            Util.invokeMethod(mWelnovanData, "setDeviceUpToDate", isDeviceUpToDate, boolean.class);
        } catch (Exception e) {
            BlkiLog.error("setDeviceUpToDate.error", e);
        }
    }

    private boolean isCloudItemAvailable() {
        // No data counts as no cloud item, which also hides the update group and the sync action.
        if (mWelnovanData == null) {
            return false;
        }
        return mWelnovanData.getSyncState().equals(WelnovanDataSyncStatus.DATA);
    }

    private <T> T getDataItemValue(WelnovanDataItem<T> item) {
        // A cloud value wins only when cloud values are preferred, the item supports the cloud, it
        // has no local change and the cloud value is non-null. In every other case the device
        // value is shown, so a local edit is never overwritten by the cloud copy.
        if (isReadingCloudValuesPreferred && item.isCloudSupported()) {
            if (!item.isModified()) {
                T object = item.getCloudValue();
                if (object != null) {
                    return object;
                }
            }
        }
        return item.getDeviceValue();
    }

    private void readAllValues(boolean refreshData) {

        BlkiLog.info("readAllValues: refreshData=%b", refreshData);

        mView.findViewById(R.id.group_device).requestFocus();

        // Admins always see advanced settings, whatever the preference says.
        isAdvancedMode = preferences.isAdvancedMode() || isAdminMode;

        setConnectGroup(0, 0, 0, false);
        setVisibility(R.id.group_device, View.VISIBLE);

        updateGroup(GROUP_DEVICE, true, false);

        setUpdateGroup(true);

        // Sensor and smart beacons both get smart beacon and iBeacon values, but Eddystone and
        // event beacon values only when isSmartBeacon() holds. Other types only set a status
        // message, while the device info and general sections below are still initialized.
        switch (mWelnovan.getType()) {
            case SENSOR_BEACON: //Fallthrough
            case SMART_BEACON:
                initSmartBeaconValues(refreshData);
                initIBeaconValues((SmartBeacon) mWelnovan, refreshData);
                if (mWelnovan.isSmartBeacon()) {
                    initEddystoneActions((SmartBeacon) mWelnovan, refreshData);
                    initEddystoneValues((SmartBeacon) mWelnovan, refreshData);
                    initEventBeaconValues((SmartBeacon) mWelnovan, refreshData);
                }
                break;
            default:
                BlkiLog.debug("readAllValues: invalid module type");
                application.getMainReceiver().setStatus(R.string.configure_unknown_beacon_type);
        }
        initDeviceInfo(refreshData);
        initGeneralValues(refreshData);
        initGeneralActions(refreshData);
        initCalibrationActions(refreshData);
        initEnergySaveActions(refreshData);
    }

    private void setUpdateGroup(boolean refreshData) {
        View v = mView.findViewById(R.id.group_update);
        if (v == null) {
            return;
        }

        boolean wasVisible = v.getVisibility() == View.VISIBLE;
        // The update group is shown only when cloud data exists and the device is not up to date.
        // A refresh re-applies it even when its visibility did not change.
        boolean isVisible = isCloudItemAvailable() && !isDeviceUpToDate();

        if ((wasVisible != isVisible) || refreshData) {
            BlkiLog.debug("setUpdateGroup: set to %s", isVisible ? "visible" : "invisible");
            v.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            if (isVisible) {
                updateGroup(GROUP_UPDATE, true, true);
                switchUpdateData(isReadingCloudValuesPreferred, true);
            }
        } else {
            BlkiLog.debug("setUpdateGroup: view is still %s", wasVisible ? "visible" : "invisible");
        }
    }

    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BlkiLog.debug("onClick: id=%d", view.getId());
            // A prompt or a group action takes precedence; the switch below runs only when neither
            // handled the click.
            if (showPrompt(view.getId())) {
                return;
            }
            if (callGroupActions(view.getId())) {
                return;
            }
            switch (view.getId()) {
                case R.id.securebeacon_sync_button:
                    setSmartBeaconSecureSync();
                    break;
                case R.id.update_button:
                    saveUpdateData();
                    break;
                case R.id.eddystone_actions_lock_button:
                    setEddystoneLock(true);
                    break;
                case R.id.actions_rtc_sync_button:
                    mWelnovan.syncRTC(mResponseListener);
                    break;
                case R.id.actions_state_counter_button:
                    mWelnovan.resetStateCounter(mResponseListener);
                    break;
                case R.id.actions_secure_key_generate_button:
                    generateSecureKey();
                    break;
                case R.id.actions_battery_type_button:
                    setBatteryType();
                    break;
                case R.id.calibration_temperature_button:
                    setTemperature(false);
                    break;
                case R.id.calibration_temperature_reset_button:
                    setTemperature(true);
                    break;
            }
        }
    };

    private void forceAtLeastOneCheckboxChecked(int stringId, Callback runnable, int... viewIds) {
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // All checkboxes in the set share this listener. When the new combination is
                // invalid, the box just changed is re-checked and a status message is broadcast.
                // The callback runs only for a valid combination.
                if (combinationIsNotValid(viewIds)) {
                    buttonView.setChecked(true);

                    String message = context.getString(stringId);
                    Bundle extras1 = new Bundle();
                    extras1.putString("com.welnovan.configurator.release.EXTRA_STATUS", message);
                    application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_STATUS_SET", extras1);

                    BlkiLog.warn("Invalid Combination: %s", message);
                } else {
                    if (runnable != null) {
                        runnable.call();
                    }
                }
            }
        };

        for (int viewId : viewIds) {
            ((CheckBox) mView.findViewById(viewId)).setOnCheckedChangeListener(listener);
        }
    }

    private void forceAtLeastOneCheckboxChecked(int stringId, int... viewIds) {
        forceAtLeastOneCheckboxChecked(stringId, null, viewIds);
    }

    CompoundButton.OnCheckedChangeListener updateCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Switching between cloud and device data changes every shown value, so everything is
            // re-read.
            switchUpdateData(isChecked, false);
            readAllValues(true);
        }
    };

    View.OnClickListener dayTimeEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int idHourEdit;
            int idMinuteEdit;
            int titleId;
            // Hour and minute fields of the same start or stop time open the same dialog; any
            // other view id is ignored.
            switch (v.getId()) {
                case R.id.smartbeacon_beacon_settings_daytime_start_hour_edit:
                case R.id.smartbeacon_beacon_settings_daytime_start_minute_edit:
                    idHourEdit = R.id.smartbeacon_beacon_settings_daytime_start_hour_edit;
                    idMinuteEdit = R.id.smartbeacon_beacon_settings_daytime_start_minute_edit;
                    titleId = R.string.configure_smartbeacon_beacon_settings_daytime_title_start;
                    break;
                case R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit:
                case R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit:
                    idHourEdit = R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit;
                    idMinuteEdit = R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit;
                    titleId = R.string.configure_smartbeacon_beacon_settings_daytime_title_stop;
                    break;
                default:
                    return;
            }
            final EditText hour = ((EditText) mView.findViewById(idHourEdit));
            final EditText minute = ((EditText) mView.findViewById(idMinuteEdit));
            try {
                DayTimePickerDialog dialog = new DayTimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                        // Two-digit padding, e.g. hour 7 and minute 5 become "07" and "05".
                        String hour_h = String.format(Locale.getDefault(), "%02d", hourOfDay);
                        String minute_m = String.format(Locale.getDefault(), "%02d", minuteOfHour);
                        setEditText(hour.getId(), hour_h, true);
                        setEditText(minute.getId(), minute_m, true);
                    }
                }, Integer.valueOf(hour.getText().toString()), Integer.valueOf(minute.getText().toString()), true);
                dialog.setTitle(context.getString(titleId));
                dialog.show();
            } catch (Exception e) {
                BlkiLog.error("dayTimeEditClickListener.onClick.error", e);
            }
        }
    };

}
