/*
 * Shows and edits the settings of the beacon picked in the scanner. initialize resolves the
 * scanner item, the device object and its cloud config record. onCreateView builds the screen and
 * starts the connection, and onWelnovanConnected then runs readAllValues. The init methods show
 * each group the device supports, register that group's setter names under its button id, and
 * request reads. Each device reply passes through handleResponseListener, which reflectively calls
 * a view-filling handler and then updates the group's read, write and cloud-difference state and
 * its colours. A group button runs callGroupActions, which reflectively calls each setter to write
 * the edited views back.
 */
package com.welnovan.configurator.general.radar;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.welnovan.configurator.R;
import com.welnovan.configurator.broadcasts.MainReceiver;
import com.welnovan.configurator.general.activities.DialogActivity;
import com.welnovan.configurator.general.activities.MainActivity;
import com.welnovan.configurator.model.ConfigureItemAction;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.model.ObjectBuilder;
import com.welnovan.configurator.util.BeaconValidator;
import com.welnovan.configurator.util.DayTimePickerDialog;
import com.welnovan.configurator.util.HexUtil;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloudUserRole;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.WelnovanAction;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataItem;
import com.welnovan.sdk.config.WelnovanDataSyncStatus;
import com.welnovan.sdk.config.DisconnectReason;
import com.welnovan.sdk.config.ResponseStatus;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.datatype.EddystoneTxPowerLevels;
import com.welnovan.sdk.config.datatype.EddystoneUID;
import com.welnovan.sdk.config.datatype.EnergySaveSettings;
import com.welnovan.sdk.config.datatype.EventBeaconSettings;
import com.welnovan.sdk.config.datatype.IBeacon;
import com.welnovan.sdk.config.datatype.SmartBeaconSecureMode;
import com.welnovan.sdk.config.datatype.SmartBeaconSettings;
import com.welnovan.sdk.config.datatype.StateCounter;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ConfigureItemFragment extends WelnovanConnectorFragment {


    /**
     * Group names. Other methods build view ids from the same strings (group_<name>, <name>_head,
     * <name>_button and <name>_icon) but pass them as literals rather than through these
     * constants.
     */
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


    /**
     * Spinner value for the secure connectable advertising type, kept apart from the device's own
     * advertising types. The setters write 0 in its place and setSecureConnect turns it into a
     * separate secure connect write. The readers map type 0 back to it while isSecureConnect is
     * set.
     */
    private static final int SETTING_SECURE_CONNECT = 256;
    /**
     * Tag values. INITIALIZED marks a view whose one-time setup or first read is done, so passes
     * with force false skip it. LOCKED marks the Eddystone lock button while the device reports a
     * locked state. The code uses the literals directly.
     */
    private static final String TAG_INITIALIZED = "INITIALIZED";
    private static final String TAG_LOCKED = "LOCKED";

    /**
     * Pattern for the string resource that holds the text of a ResponseStatus. getStatusText fills
     * %s with the status's toString text and looks the name up at run time.
     */
    private static final String REQUEST_STATUS_STRING_ID = "configure_error_code_%s";

    /**
     * Scanner entry for the device being configured, taken from MainReceiver in initialize. Its id
     * is shown as the device name and sent for cloud sync. onWelnovanConnected replaces it with
     * the Bluetooth name when that name is a different valid id, and onDestroyView resets the
     * entry by reflection.
     */
    private InfoScannerItem mInfoScannerItem;
    /**
     * When true, getDataItemValue shows an item's unmodified cloud value instead of its device
     * value. initialize sets it, and switchUpdateData copies the update switch into it, but only
     * while the update group is visible.
     */
    private boolean isReadingCloudValuesPreferred = false;
    /**
     * Set from isSecureBeaconModified after a successful secure mode write; makeReboot clears it.
     */
    private boolean isDisconnectedSecureBeaconModified = false;
    /**
     * True from view creation or a manual reconnect until onWelnovanConnected runs. While it is
     * true, a Device or Timeout disconnect counts as a failed first attempt and is retried
     * silently instead of showing a disconnect message.
     */
    private boolean isFirstConnect = false;
    /**
     * Recomputed at the start of every readAllValues from the preference, and forced true for
     * admins. The init methods use it to hide sections such as advertising channels, measured
     * power, RTC, calibration, energy save and the event beacon group.
     */
    private boolean isAdvancedMode = false;
    /**
     * Set in initialize from the cloud user role. Admin-only sections are daytime, RSSI, Eddystone
     * lock and reset, secure key, battery type and the factory, flash and firmware image resets.
     * Admins never see the advanced toggle, because readAllValues forces advanced mode for them.
     */
    private boolean isAdminMode = false;
    /**
     * Last secure connect flag that was read successfully. While it is true, the advertising type
     * readers show type 0 as the SETTING_SECURE_CONNECT entry.
     */
    private boolean isSecureConnect = false;
    /**
     * Enabled flag taken from the device value of the last secure mode read.
     * isSecureBeaconModified compares it with the checkbox, and the event beacon views use it to
     * decide whether the secure beacon frame options apply.
     */
    private boolean isSecureBeacon = false;
    /**
     * True when the event beacon trigger is not 0 (off). The trigger reader and the trigger
     * spinner listener set it. updateGroupIcons uses it so that disabled primary advertising turns
     * the beacon icons off.
     */
    private boolean isEventBeacon = false;
    /**
     * Becomes true with the first temperature reading other than Float.MIN_VALUE and stays true.
     * The calibration group is shown only once it is set.
     */
    private boolean isSensorValid = false;
    /**
     * Config data record for the item id, taken from the config data manager. It supplies the
     * cloud sync state, the device-up-to-date flag and the id used in save broadcasts.
     * onSynchronizeDone replaces it with the device object's record.
     */
    private WelnovanData mWelnovanData;
    /**
     * Floating save button owned by the activity layout. The fragment uses it to refresh or
     * reconnect, and detaches its listener in onDestroyView.
     */
    private FloatingActionButton mFloatingActionButton;
    private View mView;
    /**
     * Action view with a progress bar, shown in place of the sync menu icon while synchronizing.
     * It is inflated without a parent because the menu item hosts it.
     */
    private View mSyncProgress;
    /**
     * Set only by synchronize. onSynchronizeDone ignores completions unless it is set, and both
     * onSynchronizeDone and onCloudError clear it.
     */
    private boolean isSyncStartedByThisFragment = false;
    /**
     * True only while setCheckBox changes a checkbox. During that time the at-least-one-checked
     * listener accepts values from the device, including all-unchecked ones.
     */
    private boolean isSettingCheckBox = false;

    /**
     * Cleared in onCreateView so each new view starts without earlier group state.
     * Maps the id returned by getActionStatusGroupIdByName for a group to the action names that
     * group covers. A later put for the same id replaces the earlier entry.
     * Keyed by the view id resolved from "<name>_button". A name with no such id is stored under
     * key 0.
     * Holds one ActionStatusGroup per group id; groups missing here are ignored by
     * updateGroupAction.
     */
    private final SparseArray<ActionStatusGroup> actionStatusGroupMap = new SparseArray<>();

    /**
     * The argument bundle stays empty. The device to configure comes from MainReceiver's active
     * scanner item when initialize runs in onCreate.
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

        // When initialize fails, the fragment is popped from the back stack, a toast is requested
        // through the broadcaster, and the failure is logged.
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

        // Inflated with a null parent because it only becomes the sync menu item's action view, in
        // onPrepareOptionsMenu.
        mSyncProgress = inflater.inflate(R.layout.nav_action_progress, null);
        isSyncStartedByThisFragment = false;

        // Marks this as a first connect, so one Device or Timeout disconnect is retried silently.
        isFirstConnect = true;
        actionStatusGroupMap.clear();

        // initView shows the waiting connect group and hides every settings group before
        // connectDevice starts, so no stale values are on screen while connecting.
        initView();

        connectDevice();


        // The button lives in the activity. A click re-reads every value when the device is
        // connected. Otherwise it restarts the connection, shows the progress and re-arms
        // first-connect handling.
        mFloatingActionButton = getActivity().findViewById(R.id.fab_save);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean isWelnovanReady = mWelnovan.isReady();
                BlkiLog.debug("mFloatingActionButton.onClick: isWelnovanReady=%b", isWelnovanReady);

                if (isWelnovanReady) {
                    application.getMainReceiver().setStatus(R.string.configure_refresh);
                    // resetButtons greys every group and removes its button listener, so nothing
                    // can be written until the fresh reads succeed.
                    resetButtons();
                    readAllValues(true);
                }
                // not connected: reconnect
                else {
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

        // On teardown a cloud sync is requested, the scanner item is reset by reflection and the
        // device is disconnected. The view references are then dropped so nothing holds the old
        // layout.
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

    /**
     * Re-reads everything when the device is ready, or when the first connect has already
     * finished.
     */
    @Override
    public void update() {
        if (mWelnovan.isReady() || !isFirstConnect) {
            readAllValues(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are cleared so that only this fragment's action bar menu is shown.
        menu.clear();
        inflater.inflate(R.menu.action_bar, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        BlkiLog.debug("onActivityCreateOptionsMenu");

        // Non-admins get the advanced toggle, titled for the current preference. Admins are always
        // in advanced mode, so they never see it.
        if (!isAdminMode) {
            MenuItem advanced = menu.findItem(R.id.action_advanced);
            advanced.setTitle(preferences.isAdvancedMode() ? R.string.action_bar_advanced_disable : R.string.action_bar_advanced_enable);
            advanced.setVisible(true);
        }

        MenuItem sync = menu.findItem(R.id.action_sync);
        // The sync item stays hidden unless all of these hold: the device is connected, the id is
        // valid, the cloud record is in DATA state, and the connect group is gone (meaning values
        // are on screen).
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

        // While synchronizing, the item shows the progress action view and is disabled.
        if (isSynchronizing) {
            sync.setActionView(mSyncProgress);
            mSyncProgress.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            sync.setActionView(null);
        }

        BlkiLog.debug("onActivityCreateOptionsMenu: isSynchronizing=%b, isSyncNeeded=%b, welnovanId=%s", isSynchronizing, isSyncNeeded, mInfoScannerItem.getId());

        sync.setVisible(true);
        sync.setEnabled(!isSynchronizing);
        // Icon, title and colour follow one order. Synchronizing is dark grey. Modified local data
        // uses the upload icon in yellow. Otherwise the sync icon is white.
        sync.setIcon(isSyncNeeded ? R.drawable.ic_cloud_upload_white_24dp : R.drawable.ic_cloud_sync_white_24dp);
        sync.setTitle(isSynchronizing ? R.string.action_bar_sync_running : (isSyncNeeded ? R.string.action_bar_sync_modified : R.string.action_bar_sync_done));
        int clr = (isSynchronizing ? R.color.blki_dark_grey : (isSyncNeeded ? R.color.blki_y400 : R.color.blki_white));
        Drawable dr = sync.getIcon();
        if (dr != null) {
            // mutate gives this item its own drawable state, so the colour filter does not tint
            // other users of the same icon resource.
            dr = dr.mutate();
            dr.setColorFilter(context.getResources().getColor(clr), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            BlkiLog.debug("onActivityOptionsItemSelected: action_sync");
            // Starting a sync replaces the item's action view with a new progress bar until the
            // menu is prepared again.
            synchronize();
            ProgressBar view = new ProgressBar(getActivity());
            item.setActionView(view);
            mSyncProgress.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        if (item.getItemId() == R.id.action_advanced) {
            // Only the preference flips here. readAllValues picks it up the next time it runs.
            preferences.setAdvancedMode(!preferences.isAdvancedMode());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSynchronizeDone(String syncState) {
        BlkiLog.debug("onSynchronizeDone: action=%s", syncState);

        // Only a cloud sync started by this fragment is handled. Other sync states, and syncs
        // started elsewhere, are ignored.
        if (!isSyncStartedByThisFragment || !"BLUKIICLOUD_SYNC".equals(syncState)) {
            return;
        }

        isSyncStartedByThisFragment = false;

        if (mWelnovan != null) {
            // The record is fetched again from the device object. If it now holds cloud data, the
            // save button click is replayed after one second. That click re-reads all values when
            // connected, or reconnects otherwise.
            mWelnovanData = mWelnovan.getWelnovanData();
            if (mWelnovanData.getSyncState().equals(WelnovanDataSyncStatus.DATA)) {

                try {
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

    /**
     * Clears the flag so that a later sync completion is not taken as this fragment's own.
     */
    @Override
    public void onCloudError() {
        isSyncStartedByThisFragment = false;
    }


    @Override
    protected boolean connectDevice() {
        // Without a device object there is no connect attempt; a failed-connect status is shown
        // instead.
        BlkiLog.debug("connectDevice");
        if (mWelnovan == null) {
            BlkiLog.error("mWelnovan is null! Cannot connect to not initialized device.");
            application.getMainReceiver().setStatus(R.string.configure_connect_failed_title);
            return false;
        }
        return super.connectDevice();
    }

    /**
     * Loads what the screen needs, in order: context, admin role, active scanner item, device
     * object and cloud record. Each missing piece logs an error and returns false, which onCreate
     * treats as fatal.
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

        // Expected to set mWelnovan from the discovery data. If it stays null, initialization
        // fails just below.
        tryToCreateValidWelnovan(mInfoScannerItem.getDiscoveryData());

        if (mWelnovan == null) {
            BlkiLog.error("initialize: no valid welnovan device");
            return false;
        }

        mWelnovanData = WelnovanController.getInstance().getConfigDataManager().getWelnovanData(
                mInfoScannerItem.getId());

        // Cloud values are preferred from the start, so unmodified cloud-backed items show their
        // cloud value until the update switch says otherwise.
        isReadingCloudValuesPreferred = true;

        BlkiLog.debug("initialize done");

        return true;
    }

    /**
     * Requests a cloud sync for this device's id only. An invalid id does nothing and leaves the
     * ownership flag unchanged.
     */
    private void synchronize() {
        String id = mInfoScannerItem.getId();
        if (!BeaconValidator.isValidId(id)) {
            BlkiLog.debug("synchronize: welnovan id not valid");
            return;
        }

        // Set before broadcasting so that onSynchronizeDone recognises the completion as this
        // fragment's.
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

    /**
     * Shows the id and the optional description, puts up the waiting connect group, then hides all
     * groups and greys all buttons. Does nothing without a scanner item.
     */
    private void initView() {
        if (mInfoScannerItem == null) {
            return;
        }
        ((TextView) mView.findViewById(R.id.device_name_value)).setText(mInfoScannerItem.getId());

        boolean propDescription = (mInfoScannerItem.getDescription() != null);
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

    /**
     * Writes the flag by reflection on the config record. A failure is only logged and leaves the
     * flag as it was.
     */
    private void setDeviceUpToDate(boolean isDeviceUpToDate) {
        try {
            Util.invokeMethod(mWelnovanData, "setDeviceUpToDate", isDeviceUpToDate, boolean.class);
        } catch (Exception e) {
            BlkiLog.error("setDeviceUpToDate.error", e);
        }
    }

    /**
     * Cloud values count as available only when a record exists and its sync state is DATA.
     */
    private boolean isCloudItemAvailable() {
        if (mWelnovanData == null) {
            return false;
        }
        return mWelnovanData.getSyncState().equals(WelnovanDataSyncStatus.DATA);
    }

    /**
     * Returns the cloud value only when all of these hold: cloud values are preferred, the item
     * supports the cloud, it has no local modification, and its cloud value is not null. Otherwise
     * the device value is returned. For example, with cloud preferred and an unmodified item whose
     * cloud value is null, the device value is shown.
     */
    private <T> T getDataItemValue(WelnovanDataItem<T> item) {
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

    /**
     * Rebuilds the whole screen. It hides the connect group, shows the device and update groups,
     * and runs the type-specific init methods, then the shared ones. With refreshData true every
     * shown setting is read again; with false only views not yet tagged are read. Replies arrive
     * later through handleResponseListener.
     */
    private void readAllValues(boolean refreshData) {

        BlkiLog.info("readAllValues: refreshData=%b", refreshData);

        mView.findViewById(R.id.group_device).requestFocus();

        // Advanced mode is re-evaluated on every pass, so toggling the menu item takes effect on
        // the next refresh.
        isAdvancedMode = preferences.isAdvancedMode() || isAdminMode;

        setConnectGroup(0, 0, 0, false);
        setVisibility(R.id.group_device, View.VISIBLE);

        updateGroup(GROUP_DEVICE, true, false);

        setUpdateGroup(true);

        switch (mWelnovan.getType()) {
            // Sensor and smart beacons share the smart beacon and iBeacon groups. The Eddystone
            // and event beacon groups are set up only when isSmartBeacon holds.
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
        // Device info and the shared groups run after the type switch, including for an unknown
        // type.
        initDeviceInfo(refreshData);
        initGeneralValues(refreshData);
        initGeneralActions(refreshData);
        initCalibrationActions(refreshData);
        initEnergySaveActions(refreshData);
    }

    /**
     * The update group is shown when cloud data exists and the device is not up to date. Its
     * visibility is re-applied when it changes or when refreshData is true. When shown, the group
     * is coloured enabled and its switch is synced to the current cloud preference.
     */
    private void setUpdateGroup(boolean refreshData) {
        View v = mView.findViewById(R.id.group_update);
        if (v == null) {
            return;
        }

        boolean wasVisible = v.getVisibility() == View.VISIBLE;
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

    /**
     * Shared click handler for buttons and help views. Prompt views are handled first. Next, an id
     * that is a group key runs that group's setters. Only the remaining ids reach the switch.
     * update_button has no group of its own, so without a pending secure beacon change it reaches
     * saveUpdateData.
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BlkiLog.debug("onClick: id=%d", view.getId());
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
                    // Passing true makes a lock request ask for confirmation first. Unlocking goes
                    // ahead directly.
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

    /**
     * Gives every listed checkbox one shared listener, replacing any listener set earlier. For
     * example, with advertising channels 1 to 3 and only channel 2 checked, unchecking channel 2
     * leaves no checked box. It is therefore re-checked and the error text is broadcast as status.
     */
    private void forceAtLeastOneCheckboxChecked(int stringId, Callback runnable, int... viewIds) {
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // All checkboxes in the set share this listener. When a user change makes the
                // combination invalid, the box just changed is re-checked and a status message is
                // broadcast; setCheckBox skips this check.
                // The callback runs only for a valid combination.
                if (!isSettingCheckBox && combinationIsNotValid(viewIds)) {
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

    /**
     * Same rule, with no callback for valid changes.
     */
    private void forceAtLeastOneCheckboxChecked(int stringId, int... viewIds) {
        forceAtLeastOneCheckboxChecked(stringId, null, viewIds);
    }

    /**
     * Toggling the update switch selects cloud or device values and re-reads all values so the
     * views show the chosen source. setCheck false avoids touching the switch again.
     */
    CompoundButton.OnCheckedChangeListener updateCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switchUpdateData(isChecked, false);
            readAllValues(true);
        }
    };

    /**
     * Either edit of the start or stop time opens a 24-hour picker seeded from both edits. The
     * picked time is written back with two digits each, so 7 and 5 become 07 and 05. If an edit is
     * empty or not numeric, Integer.valueOf throws; the error is logged and no dialog opens.
     */
    View.OnClickListener dayTimeEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int idHourEdit;
            int idMinuteEdit;
            int titleId;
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

    /**
     * Collects the checked states into a set and reports invalid when none of them is true. States
     * false, false, true give the set {false, true}, which is valid. All unchecked gives {false},
     * which is invalid. With no ids the set is empty, so the result is invalid.
     */
    private boolean combinationIsNotValid(int... checkBoxIds) {
        Set<Boolean> set = new HashSet<>();
        for (int checkBoxId : checkBoxIds) {
            CheckBox checkBox = mView.findViewById(checkBoxId);
            set.add(checkBox.isChecked());
        }
        return !set.contains(Boolean.TRUE);
    }

    /**
     * Battery level is read on every device that supports it; RSSI only for admins. A read is sent
     * when force is true or the value view has no tag yet, and the tag is set either way.
     */
    private void initDeviceInfo(boolean force) {
        View batteryLabel = mView.findViewById(R.id.device_battery_label);
        View batteryValue = mView.findViewById(R.id.device_battery_value);
        if (mWelnovan.check(WelnovanAction.ReadBatteryLevel)) {
            if (force || batteryValue.getTag() == null) mWelnovan.readBatteryLevel(mResponseListener);
            batteryValue.setTag("INITIALIZED");
            batteryLabel.setVisibility(View.VISIBLE);
            batteryValue.setVisibility(View.VISIBLE);
        } else {
            batteryLabel.setVisibility(View.GONE);
            batteryValue.setVisibility(View.GONE);
        }

        View rssiLabel = mView.findViewById(R.id.device_rssi_label);
        View rssiValue = mView.findViewById(R.id.device_rssi_value);
        if (mWelnovan.check(WelnovanAction.ReadRssi) && isAdminMode) {
            if (force || rssiValue.getTag() == null) mWelnovan.readRssi(mResponseListener);
            rssiValue.setTag("INITIALIZED");
            rssiLabel.setVisibility(View.VISIBLE);
            rssiValue.setVisibility(View.VISIBLE);
        } else {
            rssiLabel.setVisibility(View.GONE);
            rssiValue.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the smart beacon group section by section and collects the setter names its button
     * will run. Each section is shown when the device supports the matching read. The group is
     * shown and registered only if at least one section is visible.
     */
    private void initSmartBeaconValues(boolean force) {
        boolean visible = false;
        List<String> actionNames = new ArrayList<>();

        ///////////////////////////////////
        View initialAdvertisingInterval = mView.findViewById(R.id.smartbeacon_initial_advertising_interval);
        if (mWelnovan.check(WelnovanAction.ReadInitialAdvertisingInterval)) {
            visible = true;
            actionNames.add("setInitialAdvertisingInterval");

            if (initialAdvertisingInterval.getTag() == null) {
                // setup
                List<SpinnerItem> spinnerItems = new ArrayList<>();
                // Spinner entries run from 100 to 2500 in steps of 100 (25 entries), then from
                // 3000 to 10000 in steps of 500 (15 entries), 40 in all.
                // setAdvertisingIntervalSpinner walks the positions in the same order.
                for (int t = 100; t <= 2500; t += 100) {
                    spinnerItems.add(new SpinnerItem(String.valueOf(t) + " " + context.getString(R.string.configure_smartbeacon_initial_advertising_interval_unit), t));
                }
                for (int t = 3000; t <= 10000; t += 500) {
                    spinnerItems.add(new SpinnerItem(String.valueOf(t) + " " + context.getString(R.string.configure_smartbeacon_initial_advertising_interval_unit), t));
                }
                ArrayAdapter<SpinnerItem> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerItems);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinnerInitialAdvertisingInterval = mView.findViewById(R.id.smartbeacon_initial_advertising_interval_spinner);
                spinnerInitialAdvertisingInterval.setAdapter(spinnerAdapter);
            }
            // read from welnovan or show earlier read values
            if (force || initialAdvertisingInterval.getTag() == null) mWelnovan.readInitialAdvertisingInterval(mResponseListener);
            initialAdvertisingInterval.setTag("INITIALIZED");
            initialAdvertisingInterval.setVisibility(View.VISIBLE);
        } else {
            // hide
            initialAdvertisingInterval.setVisibility(View.GONE);
        }
        ///////////////////////////////////

        ///////////////////////////////////
        View beaconSettingsFrames = mView.findViewById(R.id.smartbeacon_beacon_settings_frames);
        // The frame checkboxes appear when settings or frames can be read. Their listener keeps at
        // least one checked and refreshes the beacon icons on each valid change. Sensor beacons
        // relabel the three frames as environment, acceleration and magnetometer.
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings) || mWelnovan.check(WelnovanAction.SmartBeaconReadFrames) ) {
            visible = true;

            mView.findViewById(R.id.smartbeacon_beacon_settings_frames_help).setOnClickListener(mOnClick);

            if (beaconSettingsFrames.getTag() == null) {
                forceAtLeastOneCheckboxChecked(R.string.configure_error_invalid_frame_combination, () -> updateGroupIcons("smartbeacon", true), R.id.smartbeacon_beacon_settings_frames_check_ibeacon, R.id.smartbeacon_beacon_settings_frames_check_frame1, R.id.smartbeacon_beacon_settings_frames_check_frame2, R.id.smartbeacon_beacon_settings_frames_check_frame3);
                // setup for sensor beacon
                if (mWelnovan.isSensorBeacon()) {
                    ((CheckBox)mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame1)).setText(R.string.configure_smartbeacon_beacon_settings_frames_info_environment);
                    ((CheckBox)mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame2)).setText(R.string.configure_smartbeacon_beacon_settings_frames_info_acceleration);
                    ((CheckBox)mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame3)).setText(R.string.configure_smartbeacon_beacon_settings_frames_info_magnetometer);
                }
            }
            beaconSettingsFrames.setTag("INITIALIZED");
            beaconSettingsFrames.setVisibility(View.VISIBLE);
        } else {
            beaconSettingsFrames.setVisibility(View.GONE);
        }
        ///////////////////////////////////

        ///////////////////////////////////
        View beaconSettingsSelectedType = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type);
        // The advertising type spinner lists the secure connectable entry first when secure
        // connect is readable, then types 0, 2 and 3. Secure connect is read on every forced pass,
        // without the tag check used elsewhere.
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
            visible = true;

            TextView helpView = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_help);
            helpView.setOnClickListener(mOnClick);
            helpView.setVisibility(View.VISIBLE);

            if (mWelnovan.check(WelnovanAction.ReadSecureConnect)) {
                actionNames.add("setSecureConnect");
                if (force) mWelnovan.readSecureConnect(mResponseListener);
            }

            if (beaconSettingsSelectedType.getTag() == null) {
                // setup selected type spinner
                List<SpinnerItem> spinnerItems = new ArrayList<>();

                if (mWelnovan.check(WelnovanAction.ReadSecureConnect))
                    spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_connectable_secure), SETTING_SECURE_CONNECT));
                spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_connectable_nosecure), 0x0000));
                if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
                    spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_nonconnectable_scanresponse), 0x0002));
                    spinnerItems.add(new SpinnerItem(context.getString(R.string.configure_smartbeacon_beacon_settings_selected_type_nonconnectable_noscanresponse), 0x0003));
                }

                ArrayAdapter<SpinnerItem> spinnerAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, spinnerItems);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner spinnerSelectedType = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
                spinnerSelectedType.setAdapter(spinnerAdapter);
                // Keeps the event beacon spinner in line. Choosing 0 while the event spinner is on
                // secure connect moves it to 0. Choosing secure connect while it is on 0 moves it
                // to secure connect. Types 2 and 3 leave it alone, and nothing happens before the
                // event spinner has an item.
                spinnerSelectedType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        SpinnerItem spinnerItem = (SpinnerItem) spinnerSelectedType.getSelectedItem();
                        Spinner spinnerEventSelectedType = mView.findViewById(R.id.eventbeacon_selected_type_spinner);
                        SpinnerItem spinnerEventItem = (SpinnerItem) spinnerEventSelectedType.getSelectedItem();
                        if (spinnerEventItem == null) return;
                        if (spinnerItem.getValue() == 0 && spinnerEventItem.getValue() == SETTING_SECURE_CONNECT)
                            setSpinnerSelection(spinnerEventSelectedType, 0);
                        if (spinnerItem.getValue() == SETTING_SECURE_CONNECT && spinnerEventItem.getValue() == 0)
                            setSpinnerSelection(spinnerEventSelectedType, SETTING_SECURE_CONNECT);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        BlkiLog.error("spinnerEventSelectedType.onNothingSelected");
                    }
                });
                spinnerSelectedType.setVisibility(View.VISIBLE);
            }

            beaconSettingsSelectedType.setTag("INITIALIZED");
            beaconSettingsSelectedType.setVisibility(View.VISIBLE);
        } else {
            beaconSettingsSelectedType.setVisibility(View.GONE);
        }
        ///////////////////////////////////

        ///////////////////////////////////
        if (mWelnovan.check(WelnovanAction.ReadSecureConnect) && mWelnovan.check(WelnovanAction.SmartBeaconReadFrames)) {
            // For devices with both secure connect and frame reads, a separate secure connect
            // checkbox is used and the section label changes. The setter name may be added to
            // actionNames twice; ActionStatusGroup keys its map by name, so it is stored once.
            visible = true;

            if (mWelnovan.check(WelnovanAction.ReadSecureConnect)) {
                actionNames.add("setSecureConnect");
                if (force) mWelnovan.readSecureConnect(mResponseListener);
            }

            if (beaconSettingsSelectedType.getTag() == null) {
                ((TextView)mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_label)).setText(R.string.configure_smartbeacon_secure_connect);
                ((CheckBox)mView.findViewById(R.id.smartbeacon_secure_connect)).setVisibility(View.VISIBLE);
            }

            beaconSettingsSelectedType.setTag("INITIALIZED");
            beaconSettingsSelectedType.setVisibility(View.VISIBLE);
        }
        ///////////////////////////////////

        ///////////////////////////////////
        View daytime = mView.findViewById(R.id.smartbeacon_beacon_settings_daytime);
        // The four time edits get the picker listener once. The daytime section is tagged whenever
        // settings are readable, but shown only to admins.
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
            mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_help).setOnClickListener(mOnClick);

            if (daytime.getTag() == null) {
                ((EditText)mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_hour_edit)).setOnClickListener(dayTimeEditClickListener);
                ((EditText)mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_minute_edit)).setOnClickListener(dayTimeEditClickListener);
                ((EditText)mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit)).setOnClickListener(dayTimeEditClickListener);
                ((EditText)mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit)).setOnClickListener(dayTimeEditClickListener);
            }

            daytime.setTag("INITIALIZED");
        }
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings) && isAdminMode) {
            visible = true;
            daytime.setVisibility(View.VISIBLE);
        } else {
            daytime.setVisibility(View.GONE);
        }
        ///////////////////////////////////

        if (mWelnovan.check(WelnovanAction.SmartBeaconReadFrames)) {
            // Frames and settings are read only on forced passes.
            actionNames.add("setSmartBeaconFrames");
            if (force) ((SmartBeacon)mWelnovan).readFrames(mResponseListener);
        }
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
            actionNames.add("setSmartBeaconSettings");
            if (force) ((SmartBeacon)mWelnovan).readSettings(mResponseListener);
        }
        // The group's setter names are registered under its button id only on a pass where some
        // section is visible, and the header names the smart or sensor beacon variant.
        if (visible) {
            actionStatusGroupMap.put(getActionStatusGroupIdByName("smartbeacon"), new ActionStatusGroup(actionNames, true));
            ((TextView)mView.findViewById(R.id.smartbeacon_head)).setText(mWelnovan.isSmartBeacon() ? R.string.configure_smartbeacon : R.string.configure_smartbeacon_sensorbeacon);
        }
        mView.findViewById(R.id.group_smartbeacon).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets up the general group and collects the setter names its button will run. Its sections
     * are TX power, the Eddystone TX mode on smart beacons, advertising channels and secure beacon
     * mode.
     */
    private void initGeneralValues(boolean force) {
        boolean visible = false;

        List<String> actionNames = new ArrayList<>();

        // GENERAL - TX POWER INFO

        View generalTxPowerInfo = mView.findViewById(R.id.general_txpower_info);
        if (mWelnovan.check(WelnovanAction.ReadTxPower)) {
            visible = true;
            actionNames.add("setTxPower");
            // setup spinner
            if (generalTxPowerInfo.getTag() == null) {
                List<SpinnerItem> spinnerItems = new ArrayList<>();
                // Spinner positions follow SETTING_BLUETOOTH_TXPOWER_VALUES, which
                // onWelnovanReadTxPower relies on when selecting a reading.
                for (int i = 0; i < Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES.length; i++) {
                    short t = Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES[i];
                    spinnerItems.add(new SpinnerItem(String.valueOf(t) + " " + context.getString(R.string.configure_general_txpower_info_unit), t));
                }

                ArrayAdapter<SpinnerItem> spinnerAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, spinnerItems);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner spinner = mView.findViewById(R.id.general_txpower_info_spinner);
                spinner.setAdapter(spinnerAdapter);
            }
            if (force || generalTxPowerInfo.getTag() == null) mWelnovan.readTxPower(mResponseListener);
            generalTxPowerInfo.setTag("INITIALIZED");
            generalTxPowerInfo.setVisibility(View.VISIBLE);
        } else {
            generalTxPowerInfo.setVisibility(View.GONE);
        }

        // GENERAL - TX POWER EDDYSTONE

        View generalTxPowerEddystone = mView.findViewById(R.id.general_txpower_eddystone);
        if (mWelnovan.isSmartBeacon()) {
            visible = true;
            actionNames.add("setEddystoneTxPowerMode");
            // The mode spinner is first built with empty dBm text. The physical levels reply
            // rebuilds it with values.
            if (generalTxPowerEddystone.getTag() == null) {
                setEddystoneTxPowerModeSpinner(null);
            }
            // Physical levels are requested before the mode. Their reply sets a new adapter, which
            // resets the spinner selection. When replies arrive in request order, the mode
            // selection therefore lands on the rebuilt spinner.
            if (force || generalTxPowerEddystone.getTag() == null) {
                ((SmartBeacon) mWelnovan).readEddystoneTxPowerPhysicalLevels(mResponseListener);
                ((SmartBeacon) mWelnovan).readEddystoneTxPowerMode(mResponseListener);
            }
            generalTxPowerEddystone.setTag("INITIALIZED");
            generalTxPowerEddystone.setVisibility(View.VISIBLE);
        } else {
            generalTxPowerEddystone.setVisibility(View.GONE);
        }

        // GENERAL - ADVERTISING CHANNELS

        View generalAdvertisingChannels = mView.findViewById(R.id.general_advertising_channels);
        // Channels are read and written whenever supported, even while the section is hidden
        // outside advanced mode.
        if (mWelnovan.check(WelnovanAction.ReadAdvertisingChannels)) {
            actionNames.add("setAdvertisingChannels");

            if (force || generalAdvertisingChannels.getTag() == null) mWelnovan.readAdvertisingChannels(mResponseListener);
            generalAdvertisingChannels.setTag("INITIALIZED");

        }

        // The at-least-one-channel rule is registered again on every pass that shows the section.
        if (mWelnovan.check(WelnovanAction.ReadAdvertisingChannels) && isAdvancedMode) {
            visible = true;
            forceAtLeastOneCheckboxChecked(R.string.configure_error_invalid_adv_channels_combination, R.id.general_advertising_channels_check1, R.id.general_advertising_channels_check2, R.id.general_advertising_channels_check3);
            generalAdvertisingChannels.setVisibility(View.VISIBLE);
        } else {
            generalAdvertisingChannels.setVisibility(View.GONE);
        }

        // GENERAL - SECUREBEACON MODE

        View generalSecureBeaconMode = mView.findViewById(R.id.general_securebeacon_mode);
        // Secure mode is read and its checkbox listened to when secure mode is readable. The
        // section itself is shown only when secure mode is writable.
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadSecureMode)) {
            actionNames.add("setSmartBeaconSecureMode");

            if (force || generalSecureBeaconMode.getTag() == null) ((SmartBeacon)mWelnovan).readSecureMode(mResponseListener);
            // The checkbox listener set next updates the event beacon secure beacon row and
            // alternation count. It only acts on rows that initEventBeaconValues has already
            // tagged.
            mView.findViewById(R.id.general_securebeacon_mode_help).setOnClickListener(mOnClick);

            ((CheckBox)mView.findViewById(R.id.general_securebeacon_mode_check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    View eventBeaconSecureBeacon = mView.findViewById(R.id.eventbeacon_securebeacon);
                    if (eventBeaconSecureBeacon.getTag() != null) eventBeaconSecureBeacon.setVisibility(isChecked && isSecureBeacon ? View.VISIBLE : View.GONE);
                    View eventBeaconAlternationCount = mView.findViewById(R.id.eventbeacon_alternation_count);
                    if (eventBeaconAlternationCount.getTag() != null) {
                        CheckBox eventBeaconSecureBeaconCheck = mView.findViewById(R.id.eventbeacon_securebeacon_check);
                        eventBeaconAlternationCount.setVisibility(isChecked && isSecureBeacon && eventBeaconSecureBeaconCheck.isChecked() ? View.GONE : View.VISIBLE);
                    }

                }
            });

            generalSecureBeaconMode.setTag("INITIALIZED");

        }

        if (mWelnovan.check(WelnovanAction.SmartBeaconWriteSecureMode)) {
            visible = true;
            generalSecureBeaconMode.setVisibility(View.VISIBLE);
        } else {
            generalSecureBeaconMode.setVisibility(View.GONE);
        }

        mView.findViewById(R.id.group_general).setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) actionStatusGroupMap.put(getActionStatusGroupIdByName("general"), new ActionStatusGroup(actionNames, true));
    }

    /**
     * Called after a successful secure mode read, with the device's enabled and synced flags. When
     * visible, the sync button is enabled and turns yellow when not synced. The warning is shown
     * and clickable only while not synced.
     */
    private void initSecureBeaconActions(boolean visible, boolean synced) {
        if (visible) {
            setButtonView(R.id.securebeacon_sync_button, true, !synced);
            mView.findViewById(R.id.securebeacon_sync_warning).setVisibility(synced ? View.GONE : View.VISIBLE);
            mView.findViewById(R.id.securebeacon_sync_warning).setOnClickListener(synced ? null : mOnClick);
        }
        mView.findViewById(R.id.group_securebeacon).setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) updateGroup("securebeacon", true, false);
    }

    /**
     * The iBeacon group shows UUID and major/minor when the advertisement is readable, and
     * measured power only in advanced mode. One setter covers all three, and the read is sent only
     * on forced passes.
     */
    private void initIBeaconValues(SmartBeacon sb, boolean force) {
        boolean visible = false;

        List<String> actionNames = new ArrayList<>();

        ////////////////////////////////////
        View iBeaconUUID = mView.findViewById(R.id.ibeacon_uuid);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadIBeaconAdvertisement)) {
            visible = true;
            iBeaconUUID.setVisibility(View.VISIBLE);
        } else {
            iBeaconUUID.setVisibility(View.GONE);
        }
        ////////////////////////////////////
        View iBeaconMajorMinor = mView.findViewById(R.id.ibeacon_major_minor);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadIBeaconAdvertisement)) {
            visible = true;
            iBeaconMajorMinor.setVisibility(View.VISIBLE);
        } else {
            iBeaconMajorMinor.setVisibility(View.GONE);
        }
        ////////////////////////////////////
        View iBeaconMeasuredPower = mView.findViewById(R.id.ibeacon_measured_power);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadIBeaconAdvertisement) && isAdvancedMode) {
            visible = true;
            iBeaconMeasuredPower.setVisibility(View.VISIBLE);
        } else {
            iBeaconMeasuredPower.setVisibility(View.GONE);
        }
        ////////////////////////////////////

        if (visible) {
            actionNames.add("setIBeaconAdvertisement");
            actionStatusGroupMap.put(getActionStatusGroupIdByName("ibeacon"), new ActionStatusGroup(actionNames, true));
            if (force) sb.readIBeaconAdvertisement(mResponseListener);
        }

        mView.findViewById(R.id.group_ibeacon).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only called for smart beacons. The UID section depends on device support. URL and measured
     * TX levels are always set up and read; the levels are shown only in advanced mode. The group
     * is always shown and registered.
     */
    private void initEddystoneValues(SmartBeacon sb, boolean force) {
        List<String> actionNames = new ArrayList<>();

        ////////////////////////////////////
        View eddystoneUID = mView.findViewById(R.id.eddystone_values_uid);
        if (mWelnovan.check(WelnovanAction.SmartBeaconReadEddystoneUID)) {
            actionNames.add("setEddystoneUID");
            if (force || eddystoneUID.getTag() == null) sb.readEddystoneUID(mResponseListener);
            eddystoneUID.setTag("INITIALIZED");
            eddystoneUID.setVisibility(View.VISIBLE);
        } else {
            eddystoneUID.setVisibility(View.GONE);
        }
        ////////////////////////////////////

        ////////////////////////////////////
        View eddystoneURL = mView.findViewById(R.id.eddystone_values_url);
        actionNames.add("setEddystoneUrl");
        if (force || eddystoneURL.getTag() == null) sb.readEddystoneUrl(mResponseListener);
        eddystoneURL.setTag("INITIALIZED");
        eddystoneURL.setVisibility(View.VISIBLE);
        ////////////////////////////////////

        ////////////////////////////////////
        View eddystoneTxPowerLevels = mView.findViewById(R.id.eddystone_values_txpower_levels);
        actionNames.add("setEddystoneTxPowerMeasuredLevels");
        if (force || eddystoneTxPowerLevels.getTag() == null) sb.readEddystoneTxPowerMeasuredLevels(mResponseListener);
        eddystoneTxPowerLevels.setTag("INITIALIZED");
        if (isAdvancedMode) eddystoneTxPowerLevels.setVisibility(View.VISIBLE);
        else eddystoneTxPowerLevels.setVisibility(View.GONE);
        ////////////////////////////////////

        actionStatusGroupMap.put(getActionStatusGroupIdByName("eddystone_values"), new ActionStatusGroup(actionNames, true));
        mView.findViewById(R.id.group_eddystone_values).setVisibility(View.VISIBLE);
    }

    /**
     * Spinner entry pairing a label with a value. ArrayAdapter displays toString, so the label is
     * what the user sees. The setters and setSpinnerSelection work on the value.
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

    /**
     * Switches the update group between saving to the device and saving to the cloud, and sets
     * isReadingCloudValuesPreferred to updateDevice. Does nothing while the update group is
     * hidden.
     */
    public void switchUpdateData(boolean updateDevice, boolean setCheck) {
        BlkiLog.debug("switchUpdateData: updateDevice=%b, setCheck=%b", updateDevice, setCheck);
        if (mView.findViewById(R.id.group_update).getVisibility() != View.VISIBLE) {
            BlkiLog.debug("switchUpdateData: not visible");
            return;
        }
        ((TextView)mView.findViewById(R.id.update_switch_legend)).setText(updateDevice ? R.string.configure_update_switch_legend_device : R.string.configure_update_switch_legend_cloud);
        ((Button)mView.findViewById(R.id.update_button)).setText(updateDevice ? R.string.configure_update_save_device : R.string.configure_update_save_cloud);
        isReadingCloudValuesPreferred = updateDevice;
        // The switch listener is detached while the check is set, so a programmatic change does
        // not trigger updateCheckListener and a full re-read.
        if (setCheck) {
            CheckBox checkBox = mView.findViewById(R.id.update_switch_check);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(updateDevice);
            checkBox.setOnCheckedChangeListener(updateCheckListener);
        }
    }

    /**
     * Sets up Eddystone lock and reset, both admin only. The group is shown and coloured enabled
     * when either section is visible.
     */
    private void initEddystoneActions(SmartBeacon device, boolean reset) {
        boolean isVisible = false;

        View lockView = mView.findViewById(R.id.eddystone_actions_lock);
        if (isAdminMode) {
            if (lockView.getTag() == null) {
                EditText editText = mView.findViewById(R.id.eddystone_actions_lock_edit1);
                // Empty lock edits are filled with zeros in the 8-4-4-4-12 hex layout, so
                // setEddystoneLock can always join them into a parsable UUID.
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("00000000");
                }
                editText = mView.findViewById(R.id.eddystone_actions_lock_edit2);
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("0000");
                }
                editText = mView.findViewById(R.id.eddystone_actions_lock_edit3);
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("0000");
                }
                editText = mView.findViewById(R.id.eddystone_actions_lock_edit4);
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("0000");
                }
                editText = mView.findViewById(R.id.eddystone_actions_lock_edit5);
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("000000000000");
                }
            }
            // The lock state is read on reset passes and on first setup.
            if (reset || lockView.getTag() == null) {
                device.readEddystoneLockState(mResponseListener);
            }
            lockView.setTag("INITIALIZED");
            lockView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            lockView.setVisibility(View.GONE);
        }

        View resetView = mView.findViewById(R.id.eddystone_actions_reset);
        if (isAdminMode) {
            setButtonView(R.id.eddystone_actions_reset_button, mWelnovan.isReady());
            resetView.setTag("INITIALIZED");
            resetView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            resetView.setVisibility(View.GONE);
        }

        View groupView = mView.findViewById(R.id.group_eddystone_actions);
        groupView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            updateGroup("eddystone_actions", true, false);
        }
    }

    /**
     * Sets up the event beacon group when event settings are writable; the group is shown only in
     * advanced mode. One-time setup is guarded by tags, and event settings are read only when
     * reset is true.
     */
    private void initEventBeaconValues(SmartBeacon device, boolean reset) {
        if (mWelnovan.check(WelnovanAction.SmartBeaconWriteEventBeaconSettings)) {
            List<String> actions = new ArrayList<String>();

            View view = mView.findViewById(R.id.eventbeacon_advertising_interval);
            if (view.getTag() == null) {

                List<SpinnerItem> items = new ArrayList<SpinnerItem>();
                // Same interval steps as the primary interval spinner, so
                // setAdvertisingIntervalSpinner maps positions the same way.
                for (int i = 100; i <= 2500; i = i + 100) {
                    items.add(new SpinnerItem(String.valueOf(i) + " " + context.getString(R.string.configure_eventbeacon_advertising_interval_unit), i));
                }
                for (int i = 3000; i <= 10000; i = i + 500) {
                    items.add(new SpinnerItem(String.valueOf(i), i));
                }

                ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(context,
                        android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                Spinner spinner = mView.findViewById(R.id.eventbeacon_advertising_interval_spinner);
                spinner.setAdapter(adapter);
            }
            view.setTag("INITIALIZED");
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_frames);
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_selected_type);
            if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
                if (view.getTag() == null) {
                    // Registered once per view; event frame changes have no callback.
                    forceAtLeastOneCheckboxChecked(R.string.configure_error_invalid_frame_combination,
                            new int[]{R.id.eventbeacon_frames_check_ibeacon, R.id.eventbeacon_frames_check_frame1,
                                    R.id.eventbeacon_frames_check_frame2, R.id.eventbeacon_frames_check_frame3});

                    List<SpinnerItem> items = new ArrayList<SpinnerItem>();
                    // Value 256 is offered only when the device supports ReadSecureConnect, and it
                    // is then listed first. The extra setSecureConnect action is added on every
                    // pass.
                    if (mWelnovan.check(WelnovanAction.ReadSecureConnect)) {
                        items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_selected_type_connectable_secure),
                                SETTING_SECURE_CONNECT));
                        actions.add("setSecureConnect");
                    }
                    items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_selected_type_connectable_nosecure), 0));
                    items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_selected_type_nonconnectable_scanresponse), 2));
                    items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_selected_type_nonconnectable_noscanresponse), 3));

                    ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(context,
                            R.layout.spinner_item, items);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    final Spinner spinnerEventSelectedType = mView.findViewById(R.id.eventbeacon_selected_type_spinner);
                    spinnerEventSelectedType.setAdapter(adapter);
                    spinnerEventSelectedType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            SpinnerItem item = (SpinnerItem) spinnerEventSelectedType.getSelectedItem();
                            Spinner spinner = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
                            SpinnerItem beaconSelectedItem = (SpinnerItem) spinner.getSelectedItem();
                            if (beaconSelectedItem == null) {
                                return;
                            }
                            // keep the smart beacon connect type in line with the event beacon one
                            if (item.getValue() == 0 && beaconSelectedItem.getValue() == SETTING_SECURE_CONNECT) {
                                setSpinnerSelection(spinner, 0);
                            }
                            if (item.getValue() == SETTING_SECURE_CONNECT && beaconSelectedItem.getValue() == 0) {
                                setSpinnerSelection(spinner, SETTING_SECURE_CONNECT);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            BlkiLog.error("spinnerEventSelectedType.onNothingSelected");
                        }
                    });
                    spinnerEventSelectedType.setVisibility(View.VISIBLE);
                } else if (mWelnovan.check(WelnovanAction.ReadSecureConnect)) {
                    actions.add("setSecureConnect");
                }
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            view.setTag("INITIALIZED");

            view = mView.findViewById(R.id.eventbeacon_ibeacon_uuid);
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_ibeacon_major_minor);
            view.setVisibility(View.VISIBLE);

            // Alternation mode and count start hidden. onSmartBeaconReadEventFrames decides their
            // visibility once frames are read.
            view = mView.findViewById(R.id.eventbeacon_alternation_mode);
            view.setTag("INITIALIZED");
            view.setVisibility(View.GONE);

            view = mView.findViewById(R.id.eventbeacon_alternation_count);
            view.setTag("INITIALIZED");
            view.setVisibility(View.GONE);

            view = mView.findViewById(R.id.eventbeacon_ibeacon_measured_power);
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_eddystone_values_uid);
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_eddystone_values_url);
            view.setVisibility(View.VISIBLE);

            // Trigger values are 0 off, 1 button, 2 reed, 3 button and reed, and 4 timer. Off
            // unchecks and hides the primary-advertising-off option, and timer shows the interval.
            // Any non-zero trigger sets isEventBeacon before the icons are refreshed.
            view = mView.findViewById(R.id.eventbeacon_trigger);
            if (view.getTag() == null) {
                List<SpinnerItem> items = new ArrayList<SpinnerItem>();
                items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_trigger_off), 0));
                items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_trigger_button), 1));
                items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_trigger_reed), 2));
                items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_trigger_button_reed), 3));
                items.add(new SpinnerItem(context.getString(R.string.configure_eventbeacon_trigger_timer), 4));

                ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(context,
                        R.layout.spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner spinnerSelectedTrigger = mView.findViewById(R.id.eventbeacon_trigger_spinner);
                spinnerSelectedTrigger.setAdapter(adapter);
                spinnerSelectedTrigger.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SpinnerItem item = (SpinnerItem) spinnerSelectedTrigger.getItemAtPosition(position);
                        View advertisingOffView = mView.findViewById(R.id.eventbeacon_primary_advertising_off);
                        if (item.getValue() == 0) {
                            View view2 = mView.findViewById(R.id.eventbeacon_primary_advertising_off_check);
                            ((CheckBox) view2).setChecked(false);
                            advertisingOffView.setVisibility(View.GONE);
                        } else {
                            advertisingOffView.setVisibility(View.VISIBLE);
                        }
                        View timerIntervalView = mView.findViewById(R.id.eventbeacon_timer_interval);
                        if (item.getValue() == 4) {
                            timerIntervalView.setVisibility(View.VISIBLE);
                        } else {
                            timerIntervalView.setVisibility(View.GONE);
                        }
                        isEventBeacon = item.getValue() != 0;
                        updateGroupIcons("eventbeacon", true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        BlkiLog.error("spinnerSelectedType.onNothingSelected");
                    }
                });
            }
            view.setTag("INITIALIZED");
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_duration);
            view.setVisibility(View.VISIBLE);

            view = mView.findViewById(R.id.eventbeacon_timer_interval);
            view.setVisibility(View.GONE);

            view = mView.findViewById(R.id.eventbeacon_primary_advertising_off);
            view.setVisibility(View.GONE);

            // Changing primary advertising off refreshes the beacon icons. They turn off while an
            // event trigger is active and primary advertising is disabled.
            view = mView.findViewById(R.id.eventbeacon_primary_advertising_off_check);
            ((CheckBox) view).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateGroupIcons("smartbeacon", true);
                }
            });

            view = mView.findViewById(R.id.eventbeacon_securebeacon);
            view.setTag("INITIALIZED");
            view.setVisibility(View.GONE);

            // The alternation count stays visible unless three things are all on: the event secure
            // beacon check, the general secure mode check and the device's secure beacon state.
            view = mView.findViewById(R.id.eventbeacon_securebeacon_check);
            ((CheckBox) view).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    View view2 = mView.findViewById(R.id.eventbeacon_alternation_count);
                    View view3 = mView.findViewById(R.id.general_securebeacon_mode_check);
                    boolean isFrameMode = !isChecked || !isSecureBeacon || (!((CheckBox) view3).isChecked());
                    view2.setVisibility(isFrameMode ? View.VISIBLE : View.GONE);
                }
            });

            // setEventBeaconSettings writes all event fields at once, so apart from secure connect
            // it is the group's only setter.
            actions.add("setEventBeaconSettings");
            actionStatusGroupMap.put(getActionStatusGroupIdByName("eventbeacon"), new ActionStatusGroup(actions, true));

            if (reset) {
                device.readEventBeaconSettings(mResponseListener);
            }
        }

        mView.findViewById(R.id.group_eventbeacon).setVisibility(!mWelnovan.check(WelnovanAction.SmartBeaconWriteEventBeaconSettings)
                        || !isAdvancedMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets up the actions group. RTC sync, state counter and reboot need advanced mode. Secure
     * key, battery type and the factory, flash and firmware image resets need admin. Action
     * buttons are enabled only while the device is ready.
     */
    private void initGeneralActions(boolean reset) {
        boolean isVisible = false;

        View syncView = mView.findViewById(R.id.actions_rtc_sync);
        if (mWelnovan.check(WelnovanAction.ReadRTC) && isAdvancedMode) {
            if (reset || syncView.getTag() == null) {
                mWelnovan.readRTC(mResponseListener);
            }
            syncView.setTag("INITIALIZED");
            syncView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            syncView.setVisibility(View.GONE);
        }

        View keyView = mView.findViewById(R.id.actions_secure_key);
        if (mWelnovan.check(WelnovanAction.ReadSecureConnect) && isAdminMode) {
            setButtonView(R.id.actions_secure_key_button, mWelnovan.isReady());
            setButtonView(R.id.actions_secure_key_generate_button, mWelnovan.isReady());
            keyView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            keyView.setVisibility(View.GONE);
        }

        View batteryView = mView.findViewById(R.id.actions_battery_type);
        if (mWelnovan.check(WelnovanAction.ReadBatteryType) && isAdminMode) {
            if (batteryView.getTag() == null) {
                List<SpinnerItem> items = new ArrayList<SpinnerItem>();
                items.add(new SpinnerItem(context.getString(R.string.configure_actions_battery_type_3000), 0));
                items.add(new SpinnerItem(context.getString(R.string.configure_actions_battery_type_3600), 1));

                ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(context,
                        android.R.layout.simple_spinner_item, items);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                Spinner spinner = mView.findViewById(R.id.actions_battery_type_spinner);
                spinner.setAdapter(adapter);
            }
            if (reset || batteryView.getTag() == null) {
                mWelnovan.readBatteryType(mResponseListener);
                // A battery type read also reads the energy save settings when they are supported.
                if (mWelnovan.check(WelnovanAction.ReadEnergySaveSettings)) {
                    mWelnovan.readEnergySaveSettings(mResponseListener);
                }
            }
            batteryView.setTag("INITIALIZED");
            batteryView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            batteryView.setVisibility(View.GONE);
        }

        View stateCounterView = mView.findViewById(R.id.actions_state_counter);
        if (mWelnovan.check(WelnovanAction.ReadStateCounter) && isAdvancedMode) {

            View helpView = mView.findViewById(R.id.actions_state_counter_help);
            helpView.setOnClickListener(mOnClick);

            if (reset || stateCounterView.getTag() == null) {
                mWelnovan.readStateCounter(mResponseListener);
            }
            stateCounterView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            stateCounterView.setVisibility(View.GONE);
        }

        View rebootView = mView.findViewById(R.id.actions_reboot);
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdvancedMode) {
            setButtonView(R.id.actions_reboot_button, mWelnovan.isReady());
            rebootView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            rebootView.setVisibility(View.GONE);
        }

        View factoryResetView = mView.findViewById(R.id.actions_factory_reset);
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdminMode) {
            setButtonView(R.id.actions_factory_reset_button, mWelnovan.isReady());
            factoryResetView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            factoryResetView.setVisibility(View.GONE);
        }

        View factoryUpdateView = mView.findViewById(R.id.actions_factory_update);
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdminMode) {
            setButtonView(R.id.actions_factory_update_button, mWelnovan.isReady());
            factoryUpdateView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            factoryUpdateView.setVisibility(View.GONE);
        }

        View flashResetView = mView.findViewById(R.id.actions_flash_reset);
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdminMode) {
            setButtonView(R.id.actions_flash_reset_button, mWelnovan.isReady());
            flashResetView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            flashResetView.setVisibility(View.GONE);
        }

        View firmwareImageResetView = mView.findViewById(R.id.actions_firmware_image_reset);
        if (mWelnovan.check(WelnovanAction.SystemReset) && isAdminMode) {
            setButtonView(R.id.actions_firmware_image_reset_button, mWelnovan.isReady());
            firmwareImageResetView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            firmwareImageResetView.setVisibility(View.GONE);
        }

        View groupView = mView.findViewById(R.id.group_actions);
        groupView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        if (isVisible) {
            updateGroup("actions", true, false);
        }
    }

    /**
     * Temperature is read whenever it is supported, even while the section is hidden. That way the
     * first valid reading can mark the sensor valid and call this method again to show the group.
     */
    private void initCalibrationActions(boolean reset) {
        boolean isVisible = false;

        View temperatureView = mView.findViewById(R.id.calibration_temperature);
        if (mWelnovan.check(WelnovanAction.ReadTemperature)) {
            if (reset || temperatureView.getTag() == null) {
                mWelnovan.readTemperature(mResponseListener);
            }
            temperatureView.setTag("INITIALIZED");
        }
        if (mWelnovan.check(WelnovanAction.ReadTemperature) && isAdvancedMode) {
            temperatureView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            temperatureView.setVisibility(View.GONE);
        }

        View temperatureResetView = mView.findViewById(R.id.calibration_temperature_reset);
        if (mWelnovan.check(WelnovanAction.WriteTemperature)) {
            temperatureResetView.setTag("INITIALIZED");
        }
        if (mWelnovan.check(WelnovanAction.WriteTemperature) && isAdvancedMode) {
            temperatureResetView.setVisibility(View.VISIBLE);
            isVisible = true;
        } else {
            temperatureResetView.setVisibility(View.GONE);
        }

        // The group needs both a visible section and a valid sensor reading.
        if (!isVisible || !isSensorValid) {
            mView.findViewById(R.id.group_calibration).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.group_calibration).setVisibility(View.VISIBLE);
            updateGroup("calibration", true, false);
        }
    }

    /**
     * Shows the four energy save sections once and registers setEnergySaveSettings for the group.
     * The group itself needs advanced mode.
     */
    private void initEnergySaveActions(boolean reset) {
        if (mWelnovan.check(WelnovanAction.WriteEnergySaveSettings)) {
            List<String> actions = new ArrayList<String>();

            View stateView = mView.findViewById(R.id.energysave_state);
            if (stateView.getTag() == null) {
                stateView.setTag("INITIALIZED");
                stateView.setVisibility(View.VISIBLE);
            }

            View switchView = mView.findViewById(R.id.energysave_switch);
            if (switchView.getTag() == null) {
                switchView.setTag("INITIALIZED");
                switchView.setVisibility(View.VISIBLE);
            }

            View intervalView = mView.findViewById(R.id.energysave_interval);
            if (intervalView.getTag() == null) {
                intervalView.setTag("INITIALIZED");
                intervalView.setVisibility(View.VISIBLE);
            }

            View durationView = mView.findViewById(R.id.energysave_duration);
            if (durationView.getTag() == null) {
                durationView.setTag("INITIALIZED");
                durationView.setVisibility(View.VISIBLE);
            }

            actions.add("setEnergySaveSettings");
            actionStatusGroupMap.put(getActionStatusGroupIdByName("energysave"), new ActionStatusGroup(actions, true));

            if (reset) {
                mWelnovan.readEnergySaveSettings(mResponseListener);
            }
        }

        mView.findViewById(R.id.group_energysave).setVisibility(!mWelnovan.check(WelnovanAction.WriteEnergySaveSettings)
                        || !isAdvancedMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Used for spinners whose entries come from an integer array resource; defaultValue stands in
     * for entries that are not defined. For example, with entries 0, 1 and 2, a value of 2 selects
     * position 2.
     */
    private void setSpinnerIntegerSelection(int resId, int value, int defaultResId, int defaultValue) {
        int pos;

        // selects the position of the first array entry that equals value, or the array length if none does
        TypedArray typedArray = getResources().obtainTypedArray(defaultResId);
        for (pos = 0; pos < typedArray.length(); ++pos) {
            int value2 = typedArray.getInteger(pos, defaultValue);
            if (value == value2) {
                break;
            }
        }

        Spinner spinner = mView.findViewById(resId);
        spinner.setSelection(pos);
        typedArray.recycle();
    }

    /**
     * Maps the selected position back to its array entry, so the spinner's entries must follow the
     * array order.
     */
    private int getSpinnerIntegerSelection(int resId, int defaultResId, int defaultValue) {
        Spinner spinner = mView.findViewById(resId);

        TypedArray typedArray = getResources().obtainTypedArray(defaultResId);
        int value = typedArray.getInteger(spinner.getSelectedItemPosition(), defaultValue);
        typedArray.recycle();
        return value;
    }

    /**
     * Selects the first entry whose value matches. With no match the selection stays as it was,
     * for example when SETTING_SECURE_CONNECT is asked of a spinner built without the secure
     * entry.
     */
    private void setSpinnerSelection(Spinner spinner, int value) {
        BlkiLog.debug("setSpinnerSelection: value=%d", value);
        for (int i = 0; i < spinner.getCount(); i++) {
            SpinnerItem item = (SpinnerItem) spinner.getItemAtPosition(i);
            if (item.getValue() == value) {
                BlkiLog.debug("setSpinnerSelection: pos=%d", i);
                spinner.setSelection(i);
                break;
            }
        }
    }

    // resolves the id of the view named "<name>_button"
    private int getActionStatusGroupIdByName(String name) {
        // getIdentifier returns 0 for unknown names, and a null name also gives 0; callers treat 0
        // as no group. The result is the key in actionStatusGroupMap, so a group button's click id
        // matches its group.
        if (name == null) {
            return 0;
        }

        return context.getResources().getIdentifier(name + "_button", "id", context.getPackageName());
    }

    /**
     * Reports a difference only when the item has a device value, cloud data exists, the item
     * supports the cloud and it has no local modification. Every other case counts as not
     * different. EnergySaveSettings values are compared with its two-argument equals, passing
     * true.
     */
    private <T> boolean isDataItemCloudDifferent(WelnovanDataItem<T> item) {
        if (item != null && item.getDeviceValue() != null && isCloudItemAvailable() && item.isCloudSupported() && !item.isModified()) {
            if (item.getDeviceValue() instanceof EnergySaveSettings) {
                return !((EnergySaveSettings) item.getDeviceValue()).equals(item.getCloudValue(), true);
            } else {
                return !item.getDeviceValue().equals(item.getCloudValue());
            }
        } else {
            return false;
        }
    }

    /**
     * Records a read, or a successful write, for one setter in its group. A cloud difference marks
     * the device out of date, and the update group is refreshed. The group colour comes from all
     * its setters: enabled only when every one has read successfully, and yellow when any of them
     * differs.
     */
    private <T> void updateGroupAction(final String groupName, final String action, final boolean success, WelnovanDataItem<T> welnovanDataItem) {
        BlkiLog.debug("updateGroupAction: groupName=%s, action=%s", groupName, action);

        ActionStatusGroup actionStatusGroup = actionStatusGroupMap.get(getActionStatusGroupIdByName(groupName));
        if (actionStatusGroup == null || action == null) {
            BlkiLog.debug("updateGroupAction: group not found: groupName=%s, action=%s", groupName, action);
            return;
        }

        boolean different = isDataItemCloudDifferent(welnovanDataItem);
        BlkiLog.debug("updateGroupAction: different=%b", different);

        if (different) {
            setDeviceUpToDate(false);
        }

        setUpdateGroup(false);
        actionStatusGroup.setReadStates(action, success, different);
        updateGroup(groupName, actionStatusGroup.isReadSuccess(), actionStatusGroup.isReadDifferent());
    }

    /**
     * Colour rule: not successful is bluish grey, successful and different is yellow, and
     * successful otherwise is cyan. The group border gets a 2 px stroke, and head and button are
     * filled. The button is clickable only on success. Views missing for a group are skipped.
     */
    private void updateGroup(final String groupName, final boolean success, final boolean different) {
        BlkiLog.debug("updateGroup: groupName=%s, enabled=%b, different=%b", groupName, success, different);

        int resId = success ? (different ? R.color.blki_y400 : R.color.welnovan_cyan) : R.color.blki_bluish_grey;
        int color = context.getResources().getColor(resId);

        //update group color of border
        String resIdentifier = "group_" + groupName;
        View rootGroup = mView.findViewById(context.getResources().getIdentifier(resIdentifier, "id", context.getPackageName()));
        if (rootGroup != null) {
            GradientDrawable bgRoot = (GradientDrawable) rootGroup.getBackground();
            if (bgRoot != null) {
                bgRoot.setStroke(2, color);
            }
        }

        //update group color of header
        resIdentifier = groupName + "_head";
        View headGroup = mView.findViewById(context.getResources().getIdentifier(resIdentifier, "id", context.getPackageName()));
        if (headGroup != null) {
            GradientDrawable bgHead = (GradientDrawable) headGroup.getBackground();
            if (bgHead != null) {
                bgHead.setColor(color);
            }
        }

        //update group color of button
        resIdentifier = groupName + "_button";
        View buttonGroup = mView.findViewById(context.getResources().getIdentifier(resIdentifier, "id", context.getPackageName()));
        if (buttonGroup != null) {
            GradientDrawable bgButton = (GradientDrawable) buttonGroup.getBackground();
            if (bgButton != null) {
                bgButton.setColor(color);
            }
            buttonGroup.setOnClickListener(success ? mOnClick : null);
        }

        updateGroupIcons(groupName, success);
    }

    /**
     * A labelId of 0 hides the connect group. Otherwise the label, optional reason and optional
     * hint are shown, with a progress spinner when progress is true and the icon otherwise.
     */
    private void setConnectGroup(int labelId, int reasonId, int hintId, boolean progress) {
        if (labelId == 0) {
            mView.findViewById(R.id.group_connect).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.group_connect).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.connect_label).setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.connect_label)).setText(context.getString(labelId));
            if (reasonId != 0) {
                mView.findViewById(R.id.connect_reason).setVisibility(View.VISIBLE);
                ((TextView) mView.findViewById(R.id.connect_reason)).setText(context.getString(reasonId));
            } else {
                mView.findViewById(R.id.connect_reason).setVisibility(View.GONE);
            }
            if (hintId != 0) {
                mView.findViewById(R.id.connect_hint).setVisibility(View.VISIBLE);
                ((TextView) mView.findViewById(R.id.connect_hint)).setText(context.getString(hintId));
            } else {
                mView.findViewById(R.id.connect_hint).setVisibility(View.GONE);
            }
            mView.findViewById(R.id.connect_progress).setVisibility(progress ? View.VISIBLE : View.GONE);
            mView.findViewById(R.id.connect_icon).setVisibility(progress ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * With enabled false or a null value, the old text is kept and the field is disabled, so a
     * failed read leaves the last known value greyed out.
     */
    private void setEditText(int id, String value, boolean enabled) {
        try {
            TextView textView = mView.findViewById(id);
            if (textView != null) {
                if (enabled && value != null) {
                    textView.setText(value);
                    textView.setEnabled(true);
                } else {
                    textView.setEnabled(false);
                }
            }
        } catch (Exception e) {
            BlkiLog.error("setEditText.error", e);
        }
    }


    /**
     * The flag is cleared in finally, so a listener that throws cannot leave the
     * at-least-one-checked check switched off.
     */
    private void setCheckBox(int id, boolean value, boolean enabled) {
        try {
            CheckBox cb = mView.findViewById(id);
            if (cb != null) {
                cb.setEnabled(enabled);
                isSettingCheckBox = true;
                try {
                    cb.setChecked(value);
                } finally {
                    isSettingCheckBox = false;
                }
            }
        } catch (Exception e) {
            BlkiLog.error("setCheckBox.error", e);
        }
    }

    /**
     * A disabled checkbox counts as unchecked, so values from failed reads are not written and do
     * not turn icons on.
     */
    private boolean isCheckBoxChecked(int id) {
        try {
            CheckBox cb = mView.findViewById(id);
            if (cb != null && cb.isEnabled()) {
                return cb.isChecked();
            }
        } catch (Exception e) {
            BlkiLog.error("isCheckBoxChecked.error", e);
        }
        return false;
    }

    private void setButtonView(int id, boolean enabled) {
        setButtonView(id, enabled, false);
    }

    /**
     * Same colour rule as updateGroup. The shared click handler is attached only when the button
     * is enabled.
     */
    private void setButtonView(int id, boolean enabled, boolean different) {
        try {
            Button button = mView.findViewById(id);
            if (button != null) {
                int resId = enabled ? (different ? R.color.blki_y400 : R.color.welnovan_cyan) : R.color.blki_bluish_grey;
                int color = context.getResources().getColor(resId);

                GradientDrawable bgButton = (GradientDrawable) button.getBackground();
                if (bgButton != null) {
                    bgButton.setColor(color);
                }
                button.setOnClickListener(enabled ? mOnClick : null);
            }
        } catch (Exception e) {
            BlkiLog.error("setButtonView.error", e);
        }
    }

    /**
     * enabled decides whether the <name>_icon view is visible; on chooses the full or the off
     * signal icon.
     */
    private void setGroupIconView(String groupName, boolean enabled, boolean on) {
        BlkiLog.debug("setGroupIconView: groupName=%s, visible=%b, on=%b", groupName, enabled, on);
        try {
            String resIdentifier = groupName + "_icon";
            int resId = context.getResources().getIdentifier(resIdentifier, "id", context.getPackageName());
            ImageView imageView = mView.findViewById(resId);
            if (imageView != null) {
                if (enabled) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(on ? R.drawable.ic_wifi_strength_4_black_24dp : R.drawable.ic_wifi_strength_off_black_24dp);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            BlkiLog.error("setButtonView.error", e);
        }
    }

    /**
     * Only smartbeacon and eventbeacon callers change icons. Smart beacon is on when any frame is
     * checked, iBeacon when its frame is checked, and Eddystone when a numbered frame is checked
     * on a smart beacon. All three go off while a trigger is active and primary advertising is
     * off. For example, iBeacon checked with the button trigger and primary off checked turns
     * smart beacon and iBeacon off.
     */
    private void updateGroupIcons(String callerGroupName, boolean groupEnabled) {
        BlkiLog.debug("updateGroupIcons: callerGroupName=%s, groupEnabled=%b, isEventBeacon=%b", callerGroupName, groupEnabled, isEventBeacon);

        if (callerGroupName.equals("smartbeacon") || callerGroupName.equals("eventbeacon")) {
            boolean smartbeaconEnabled = groupEnabled &&
                    (isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_ibeacon) ||
                    isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame1) ||
                    isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame2) ||
                    isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame3)) &&
                    (!isEventBeacon || !isCheckBoxChecked(R.id.eventbeacon_primary_advertising_off_check));
            setGroupIconView("smartbeacon", groupEnabled, smartbeaconEnabled);
        }

        if (callerGroupName.equals("smartbeacon") || callerGroupName.equals("eventbeacon")) {
            boolean ibeaconEnabled = groupEnabled &&
                    (isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_ibeacon)) &&
                    (!isEventBeacon || !isCheckBoxChecked(R.id.eventbeacon_primary_advertising_off_check));
            setGroupIconView("ibeacon", groupEnabled, ibeaconEnabled);
        }

        if (callerGroupName.equals("smartbeacon") || callerGroupName.equals("eventbeacon")) {
            boolean eddystoneEnabled = groupEnabled &&
                    (mWelnovan.isSmartBeacon()) &&
                    (isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame1) ||
                    isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame2) ||
                    isCheckBoxChecked(R.id.smartbeacon_beacon_settings_frames_check_frame3)) &&
                    (!isEventBeacon || !isCheckBoxChecked(R.id.eventbeacon_primary_advertising_off_check));

            setGroupIconView("eddystone_values", groupEnabled, eddystoneEnabled);
        }

        // The event beacon icon is updated only by eventbeacon callers, and is on while a trigger
        // is set.
        if (callerGroupName.equals("eventbeacon")) {
            boolean groupIconEnabled = groupEnabled && isEventBeacon;
            setGroupIconView("eventbeacon", groupEnabled, groupIconEnabled);
        }
    }



    private void setVisibility(int id, int visibility) {
        try {
            View view = mView.findViewById(id);
            if (view != null) {
                view.setVisibility(visibility);
            }
        } catch (Exception e) {
            BlkiLog.error("setButtonView.error", e);
        }
    }

    /**
     * Looks up configure_error_code_ followed by the status's toString text as a string resource
     * in this package.
     */
    private String getStatusText(ResponseStatus responseStatus) {
        String resIdentifier = String.format(Locale.getDefault(), "configure_error_code_%s", responseStatus.toString());
        @StringRes int resId = context.getResources().getIdentifier(resIdentifier, "string", context.getPackageName());
        return context.getString(resId);
    }

    /**
     * Hides the device info rows, every group and the beacon icons. Used when the view is set up
     * and after a disconnect.
     */
    private void hideGroups() {
        setVisibility(R.id.device_firmware_label, View.GONE);
        setVisibility(R.id.device_firmware_value, View.GONE);

        setVisibility(R.id.device_type_label, View.GONE);
        setVisibility(R.id.device_type_value, View.GONE);

        setVisibility(R.id.device_hardware_label, View.GONE);
        setVisibility(R.id.device_hardware_value, View.GONE);

        setVisibility(R.id.group_device, View.GONE);
        setVisibility(R.id.group_update, View.GONE);

        setVisibility(R.id.group_general, View.GONE);
        setVisibility(R.id.group_securebeacon, View.GONE);

        setVisibility(R.id.group_smartbeacon, View.GONE);

        setVisibility(R.id.group_ibeacon, View.GONE);
        setVisibility(R.id.group_eddystone_values, View.GONE);


        setVisibility(R.id.group_eddystone_actions, View.GONE);
        setVisibility(R.id.group_eventbeacon, View.GONE);

        setVisibility(R.id.group_energysave, View.GONE);

        setVisibility(R.id.group_actions, View.GONE);

        setVisibility(R.id.group_calibration, View.GONE);

        //icon
        setGroupIconView("smartbeacon", false, false);
        setGroupIconView("ibeacon", false, false);
        setGroupIconView("eddystone_values", false, false);
        setGroupIconView("eventbeacon", false, false);
    }

    /**
     * Greys every group and action button and removes their click listeners, so nothing can be
     * written until reads succeed again. The update switch listener is removed too;
     * switchUpdateData attaches it again when called with setCheck.
     */
    private void resetButtons() {
        BlkiLog.info("resetButtons");

        updateGroup("update", false, false);
        ((CheckBox) mView.findViewById(R.id.update_switch_check)).setOnCheckedChangeListener(null);

        updateGroup("general", false, false);

        updateGroup("smartbeacon", false, false);

        updateGroup("ibeacon", false, false);

        updateGroup("eddystone_values", false, false);

        updateGroup("eddystone_actions", false, false);
        setButtonView(R.id.eddystone_actions_reset_button, false);
        setButtonView(R.id.eddystone_actions_lock_button, false);

        updateGroup("eventbeacon", false, false);

        updateGroup("energysave", false, false);
        setButtonView(R.id.energysave_button, false);

        updateGroup("actions", false, false);
        setButtonView(R.id.actions_rtc_sync_button, false);
        setButtonView(R.id.actions_secure_key_button, false);
        setButtonView(R.id.actions_secure_key_generate_button, false);
        setButtonView(R.id.actions_battery_type_button, false);
        setButtonView(R.id.actions_state_counter_button, false);
        setButtonView(R.id.actions_reboot_button, false);
        setButtonView(R.id.actions_factory_reset_button, false);
        setButtonView(R.id.actions_factory_update_button, false);
        setButtonView(R.id.actions_flash_reset_button, false);
        setButtonView(R.id.actions_firmware_image_reset_button, false);

        updateGroup("calibration", false, false);
        setButtonView(R.id.calibration_temperature_button, false);
        setButtonView(R.id.calibration_temperature_reset_button, false);
    }

    /**
     * Opens DialogActivity with a title and text for the clicked view. Help views get an OK-only
     * dialog. Destructive actions and secure beacon changes also get Cancel and a receiver that
     * runs the action after confirmation.
     */
    private void showDialog(final int resId) {
        BlkiLog.info("showDialog: resId=%d", resId);

        int dialogTitleId;
        // The default text is the secure beacon change prompt, used by general_button and
        // update_button.
        int dialogTextId = R.string.configure_general_securebeacon_mode_changed_prompt;
        boolean dialogEnabled = true;
        boolean readSuccess;

        switch (resId) {
            case R.id.general_button:
                dialogTitleId = R.string.configure_general;
                break;
            case R.id.actions_flash_reset_button:
                dialogTitleId = R.string.configure_actions_flash_reset;
                dialogTextId = R.string.configure_actions_flash_reset_prompt;
                break;
            case R.id.actions_firmware_image_reset_button:
                dialogTitleId = R.string.configure_actions_firmware_image_reset;
                dialogTextId = R.string.configure_actions_firmware_image_reset_prompt;
                break;
            case R.id.actions_factory_reset_button:
                dialogTitleId = R.string.configure_actions_factory_reset;
                dialogTextId = R.string.configure_actions_factory_reset_prompt;
                break;
            case R.id.actions_factory_update_button:
                dialogTitleId = R.string.configure_actions_factory_update;
                dialogTextId = R.string.configure_actions_factory_update_prompt;
                break;
            case R.id.actions_reboot_button:
                dialogTitleId = R.string.configure_actions_reboot;
                dialogTextId = R.string.configure_actions_reboot_prompt;
                break;
            case R.id.eddystone_actions_lock_button:
                dialogTitleId = R.string.configure_eddystone_actions_lock;
                dialogTextId = R.string.configure_eddystone_actions_lock_prompt;
                break;
            case R.id.eddystone_actions_reset_button:
                dialogTitleId = R.string.configure_eddystone_actions_reset;
                dialogTextId = R.string.configure_eddystone_actions_reset_prompt;
                break;
            case R.id.actions_secure_key_button:
                dialogTitleId = R.string.configure_actions_secure_key;
                dialogTextId = R.string.configure_actions_secure_key_prompt;
                break;
            case R.id.update_button:
                dialogTitleId = R.string.configure_update;
                break;
            case R.id.smartbeacon_beacon_settings_daytime_help:
                dialogTitleId = R.string.configure_smartbeacon_beacon_settings_daytime;
                dialogTextId = R.string.configure_smartbeacon_beacon_settings_daytime_help;
                dialogEnabled = false;
                break;
            case R.id.smartbeacon_beacon_settings_frames_help:
                dialogTitleId = R.string.configure_smartbeacon_beacon_settings_frames;
                dialogTextId = R.string.configure_smartbeacon_beacon_settings_frames_help;
                dialogEnabled = false;
                break;
            case R.id.general_securebeacon_mode_help:
                dialogTitleId = R.string.configure_general_securebeacon_mode;
                dialogTextId = R.string.configure_general_securebeacon_mode_help;
                dialogEnabled = false;
                break;
            case R.id.securebeacon_sync_warning:
                dialogTitleId = R.string.configure_securebeacon_sync;
                dialogTextId = R.string.configure_securebeacon_sync_warning;
                dialogEnabled = false;
                break;
            case R.id.smartbeacon_beacon_settings_selected_type_help:
                dialogTitleId = R.string.configure_smartbeacon_beacon_settings_selected_type;
                dialogTextId = R.string.configure_smartbeacon_beacon_settings_selected_type_help;
                dialogEnabled = false;
                break;
            case R.id.actions_state_counter_help:
                dialogTitleId = R.string.configure_actions_state_counter;
                // The help text mentions connections only when the connections row is showing.
                readSuccess = mView.findViewById(R.id.actions_state_counter_connections).getVisibility() == View.VISIBLE;
                dialogTextId = readSuccess ? R.string.configure_actions_state_counter_help_connections : R.string.configure_actions_state_counter_help;
                dialogEnabled = false;
                break;
            default:
                BlkiLog.error("showDialog.error: no dialog info found");
                return;
        }

        Intent intent = new Intent(context, DialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXTRA_DIALOGTITLE", context.getString(dialogTitleId));
        intent.putExtra("EXTRA_DIALOGTEXT", context.getString(dialogTextId));
        intent.putExtra("EXTRA_POSBUTTONTEXT", context.getString(R.string.dialog_ok));

        if (dialogEnabled) {
            intent.putExtra("EXTRA_NEGBUTTONTEXT", context.getString(R.string.dialog_cancel));
            intent.putExtra("EXTRA_RECEIVER", new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Result code 1 is taken as confirmation; any other result does nothing.
                    if (resultCode == 1) {
                        try {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    switch (resId) {
                                        case R.id.actions_flash_reset_button:
                                            makeFlashReset();
                                            break;
                                        case R.id.actions_firmware_image_reset_button:
                                            makeFirmwareImageReset();
                                            break;
                                        case R.id.actions_factory_reset_button:
                                            makeFactoryReset();
                                            break;
                                        case R.id.actions_factory_update_button:
                                            makeFactoryDataUpdate();
                                            break;
                                        case R.id.actions_reboot_button:
                                            makeReboot();
                                            break;
                                        case R.id.eddystone_actions_lock_button:
                                            setEddystoneLock(false);
                                            break;
                                        case R.id.eddystone_actions_reset_button:
                                            setEddystoneReset();
                                            break;
                                        case R.id.actions_secure_key_button:
                                            setSecureKey();
                                            break;
                                        case R.id.general_button:
                                            // general_button's id is the general group's key, so
                                            // this runs the general setters with the secure mode
                                            // write last.
                                            callGroupActions(resId);
                                            break;
                                        case R.id.update_button:
                                            saveUpdateData();
                                            break;
                                        default:
                                            BlkiLog.error("showDialog.onReceiveResult.error: no result action found");
                                    }
                                }
                            };
                            // run the action after a short delay
                            final Handler handler = new Handler();
                            // The chosen action runs 200 ms later through a handler.
                            handler.postDelayed(runnable, 200);
                        } catch (Exception e) {
                            BlkiLog.error("showDialog.onReceiveResult.runnable.error", e);
                        }
                    }
                }
            });
        }
        context.startActivity(intent);
    }

    /**
     * called when the connection to the welnovan is established
     */
    @Override
    protected void onWelnovanConnected() {
        // Ignored once the fragment is detached. Otherwise the name is refreshed and first-connect
        // state ends. Firmware, type and hardware are shown, every value is read, and the save
        // button and menu are refreshed.
        BlkiLog.info("onWelnovanConnected.isFirstConnect=%b", isFirstConnect);

        if (!isAdded()) {
            BlkiLog.debug("onWelnovanConnected: ConfigureItemFragment is detached");
            return;
        }

        //update possibly changed values
        final String bluetoothDeviceName = mWelnovan.getBluetoothDeviceName();

        // A different valid Bluetooth name replaces the id and triggers a cloud sync for it.
        if (!bluetoothDeviceName.equals(mInfoScannerItem.getId()) && BeaconValidator.isValidId(bluetoothDeviceName)) {
            ((TextView) mView.findViewById(R.id.device_name_value)).setText(bluetoothDeviceName);
            mInfoScannerItem.setId(bluetoothDeviceName);
            BlkiLog.debug("onWelnovanConnected: deviceName changed => start sync including welnovan id");
            synchronize();
        }

        if (isFirstConnect) {
            isFirstConnect = false;
        }

        showFirmware();
        showType();
        showHardware();

        application.getMainReceiver().setStatus(R.string.configure_isconnected);

        readAllValues(true);

        mFloatingActionButton.show();

        if (getActivity() != null) getActivity().invalidateOptionsMenu();
    }

    /**
     * called when the connection to the welnovan is disconnected
     */
    @Override
    protected void onWelnovanDisconnected(DisconnectReason disconnectReason) {
        // Disconnects reported by the device may reconnect automatically.
        BlkiLog.debug("onWelnovanDisconnected.reason=%s", disconnectReason);
        onWelnovanDisconnected(disconnectReason, true);
    }

	// Handles disconnect events, write and save callbacks, and the read callbacks that
	// update the device, advertising, TX power, state counter, RTC and secure connect views.
	private void onWelnovanDisconnected(DisconnectReason reason, boolean scheduleReconnect) {
		// Ignored once the fragment is detached.
		if (!isAdded()) {
			BlkiLog.debug("onWelnovanDisconnected: ConfigureItemFragment is detached");
			return;
		}

		int actionTitle = R.string.configure_disconnect_title;
		int actionHint = 0;
		int actionReason = 0;

		boolean removeFab = false;

		switch (reason) {
		// On a first connect, a device disconnect or timeout shows nothing and reconnects. Later
		// ones show the reason and leave reconnecting to the save button, which stays visible.
		case Device:
		case Timeout:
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
		// After a secure mode write, the message says secure beacon was switched off or on, based
		// on the state read before the write, and no reconnect follows. A plain reboot shows the
		// reboot title and reconnects only when the caller asked for it.
		case Reboot:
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
		// These failures show a title and stop reconnecting.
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
		// Factory resets keep the caller's reconnect choice; the make methods pass false.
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
		default:
			BlkiLog.info("onWelnovanDisconnected: nothing to do");
			return;
		}
		// A title of 0 skips all screen changes. The connect group's progress spinner shows
		// exactly when a reconnect follows.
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
			// Reconnects after 100 ms through a handler.
			BlkiLog.info("onWelnovanDisconnected: try to reconnect");
			try {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						connectDevice();
					}
				};
				Handler handler = new Handler();
				handler.postDelayed(runnable, 100L);
			} catch (Exception e) {
				BlkiLog.error("onWelnovanDisconnected.reconnect.error", e);
			}
		}
	}

	/**
	 * Status text for writes that do not belong to a group action.
	 */
	private void onWelnovanWriteAction(ResponseStatus status) {
		BlkiLog.debug("onWelnovanWriteAction: status=%s", status);

		if (status.equals(ResponseStatus.Success))
			application.getMainReceiver().setStatus(R.string.configure_action_successful);
		else
			application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(status));
	}

	/**
	 * Handles each write reply for one group. Without a group id or setter name, only the status
	 * is shown. On success the setter is marked written, and 'write successful' is shown once
	 * every setter in that group is written. For cloud-backed groups, with cloud data present, the
	 * config is saved; EXTRA_SYNC is true only when all groups are fully written.
	 */
	private void onWelnovanWriteDefault(ResponseStatus status, String groupName, String action) {
		final int actionStatusGroupId = getActionStatusGroupIdByName(groupName);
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
			// Example: the general group runs setTxPower and setAdvertisingChannels.
			// callGroupActions marks both unwritten, so the first reply shows nothing and the
			// second shows the success status. Groups that were never written keep the default of
			// true.
			for (int i = 0; i < actionStatusGroupMap.size(); i++) {
				groupKey = actionStatusGroupMap.keyAt(i);
				forGroup = actionStatusGroupMap.get(groupKey);
				if (forGroup == null)
					continue;

				if (actionStatusGroupId == groupKey) {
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

				// The device counts as up to date only when no cloud-backed group still differs.
				if (forGroup.containsCloudDataActions())
					allUpToDate &= !forGroup.isReadDifferent();
			}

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

	/**
	 * Returns false when the id is not a group key. Otherwise it marks every setter unwritten,
	 * clears differences and calls each setter. The map order is unspecified, so
	 * setSmartBeaconSecureMode is held back and called last, because its successful write can end
	 * the session like a reboot.
	 */
	private boolean callGroupActions(int groupKey) {
		BlkiLog.debug("callGroupActions: groupId=%d", groupKey);

		boolean callSmartBeaconSecureMode = false;
		ActionStatusGroup forGroup = actionStatusGroupMap.get(groupKey);
		if (forGroup != null) {
			forGroup.resetWriteSuccess();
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

	/**
	 * Calls the named no-argument setter on this fragment by reflection; failures are only logged.
	 */
	private void callGroupAction(String action) {
		BlkiLog.debug("callGroupAction: action=%s", action);

		try {
			Util.invokeMethod(this, action);
		} catch (Exception e) {
			BlkiLog.error("callGroupAction: action=%s", action);
			BlkiLog.error("callGroupAction: error", e);
		}
	}
	
	/**
	 * Returns true when a dialog was shown. Help and destructive-action views always open one. The
	 * update and general buttons open one only when the secure beacon checkbox differs from the
	 * device.
	 */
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
	
	/**
	 * Checked only when the secure mode section has been tagged, meaning secure mode is readable.
	 * Then the checkbox is compared with the last read state.
	 */
	private boolean isSecureBeaconModified() {
		BlkiLog.debug("isSecureBeaconModified");
		// check if the secure beacon view is shown and its checkbox differs from the read state
		View view = mView.findViewById(R.id.general_securebeacon_mode);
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

	/**
	 * Writes every group whose read values differ from the cloud, with the general group last.
	 * When nothing differs, the device is marked up to date, the config is saved with sync
	 * requested, and the update group is refreshed.
	 */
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

	/**
	 * Fills the device info rows from the connected device's firmware and hardware fields.
	 */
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

	/**
	 * A missing item shows 0 dBm. On failure the field is disabled and keeps its text.
	 */
	public void onWelnovanReadRssi(boolean success, WelnovanDataItem<Short> item) {
		BlkiLog.debug("onWelnovanReadRssi: success=%b", success);
		short rssi = item == null ? 0 : getDataItemValue(item);
		setEditText(R.id.device_rssi_value, String.format(Locale.ROOT, "%d dBm", rssi), success);
	}

	/**
	 * Maps an interval to the spinner built from 100 to 2500 by 100 and 3000 to 10000 by 500.
	 * Below 100 selects the first entry and 10000 or more the last; otherwise the entry whose step
	 * contains the value is chosen. For example, 2700 selects 2500 (position 24) and 3200 selects
	 * 3000 (position 25).
	 */
	private void setAdvertisingIntervalSpinner(Spinner advertisingIntervalSpinner, int advertisingInterval) {
		int lastVal = 0;
		int stepSize = 100;

		int position = 0;
		if (advertisingInterval < 100) {
			advertisingIntervalSpinner.setSelection(0);
		} else if (advertisingInterval >= 10000) {
			advertisingIntervalSpinner.setSelection(advertisingIntervalSpinner.getCount() - 1);
		} else {
			while (lastVal < 10000) {
				lastVal += stepSize;
				// From 2500 on the steps are 500, so the 2500 entry covers 2500 to 2999.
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

	/**
	 * Only a successful read with an item enables the spinner and selects a value. Otherwise the
	 * spinner is disabled and keeps its selection.
	 */
	public void onWelnovanReadInitialAdvertisingInterval(boolean success, WelnovanDataItem<Integer> item) {
		BlkiLog.debug("onWelnovanReadInitialAdvertisingInterval: success=%b", success);

		Spinner advertisingIntervalSpinner = mView.findViewById(R.id.smartbeacon_initial_advertising_interval_spinner);
		int advertisingInterval = item == null ? 0 : getDataItemValue(item);
		if (success && item != null) {
			advertisingIntervalSpinner.setEnabled(true);
			setAdvertisingIntervalSpinner(advertisingIntervalSpinner, advertisingInterval);
		} else {
			advertisingIntervalSpinner.setEnabled(false);
		}
	}

	/**
	 * Writes the selected spinner value. Any exception, such as having no selected item, is
	 * reported as an invalid data format status.
	 */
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

	/**
	 * Bit 0 maps to channel check 1, bit 1 to check 2 and bit 2 to check 3, so 5 checks 1 and 3.
	 * setCheckBox bypasses the at-least-one rule.
	 */
	public void onWelnovanReadAdvertisingChannels(boolean success, WelnovanDataItem<Integer> item) {
		BlkiLog.debug("onWelnovanReadAdvertisingChannels: success=%b", success);

		final int advertisingChannels = item == null ? 0 : getDataItemValue(item);
		setCheckBox(R.id.general_advertising_channels_check1, (advertisingChannels & 1) == 1, success);
		setCheckBox(R.id.general_advertising_channels_check2, (advertisingChannels & 2) == 2, success);
		setCheckBox(R.id.general_advertising_channels_check3, (advertisingChannels & 4) == 4, success);
	}

	/**
	 * Builds the inverse bit mask; checks 1 and 2 give 3.
	 */
	private void setAdvertisingChannels() {
		CheckBox check1 = mView.findViewById(R.id.general_advertising_channels_check1);
		CheckBox check2 = mView.findViewById(R.id.general_advertising_channels_check2);
		CheckBox check3 = mView.findViewById(R.id.general_advertising_channels_check3);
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

	/**
	 * Selects the largest table entry not above the reading, clamped to the first and last
	 * entries. This assumes SETTING_BLUETOOTH_TXPOWER_VALUES is ascending and in spinner order.
	 */
	public void onWelnovanReadTxPower(boolean success, WelnovanDataItem<Short> item) {
		BlkiLog.debug("onWelnovanReadTxPower: success=%b", success);

		Spinner txPowerSpinner = mView.findViewById(R.id.general_txpower_info_spinner);
		if (success) {
			txPowerSpinner.setEnabled(true);

			final int numberOfTXPowerSettings = Welnovan.SETTING_BLUETOOTH_TXPOWER_VALUES.length;

			short welnovanTXPower = item == null ? 0 : getDataItemValue(item);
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

	/**
	 * The spinner value is narrowed to short for the write.
	 */
	private void setTxPower() {
		try {
			Spinner txPowerSpinner = mView.findViewById(R.id.general_txpower_info_spinner);
			SpinnerItem selected = ((SpinnerItem) txPowerSpinner.getSelectedItem());
			mWelnovan.writeTxPower((short)selected.getValue(), mResponseListener);
		} catch (Exception e) {
			BlkiLog.error("writeTxPower.error", e);
			application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
		}
	}

	/**
	 * Without a value nothing changes, not even the button. Otherwise the rows are filled.
	 * Connections appear once there is at least one; factory and watchdog resets appear only for
	 * admins, when one of them is non-zero. Rows shown earlier are not hidden again.
	 */
	public void onWelnovanReadStateCounter(boolean success, WelnovanDataItem<StateCounter> item) {
		BlkiLog.info("onWelnovanReadStateCounter: success=%b", success);
		StateCounter stateCounter = item == null ? null : getDataItemValue(item);
		if (stateCounter == null)
			return;

		setButtonView(R.id.actions_state_counter_button, success);

		if (success) {
			setEditText(R.id.actions_state_counter_resets, context.getString(R.string.configure_actions_state_counter_resets, stateCounter.getResets()), true);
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

	/**
	 * Formatted as abbreviated month, day and year, then hours, minutes and seconds. Only a
	 * successful read updates the text.
	 */
	public void onWelnovanReadRTC(boolean success, WelnovanDataItem<Calendar> item) {
		BlkiLog.info("onWelnovanReadRTC: success=%b", success);
		Calendar value = item == null ? null : getDataItemValue(item);

		setButtonView(R.id.actions_rtc_sync_button, success);

		if (success)
			setEditText(R.id.actions_rtc_sync_value, String.format(Locale.getDefault(), "%1$tb %1$td %1$tY - %1$tH:%1$tM:%1$tS", value), success);
	}

	/**
	 * On success the flag is stored. Devices with both secure connect and frame reads show it as a
	 * checkbox; others adjust both advertising type spinners.
	 */
	public void onWelnovanReadSecureConnect(boolean success, WelnovanDataItem<Boolean> item) {
		BlkiLog.debug("onWelnovanReadSecureConnect: success=%b", success);
		boolean isSecureConnect = item != null && getDataItemValue(item);
		if (success) {
			this.isSecureConnect = isSecureConnect;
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

	/**
	 * Only swaps between 0 and SETTING_SECURE_CONNECT. 0 becomes the secure entry when secure
	 * connect is on, and the secure entry becomes 0 when it is off. Types 2 and 3 stay.
	 */
	private void adjustSecureConnectToSpinner(boolean secureConnect, int id) {
		Spinner smartBeaconSettingsTypeSpinner = mView.findViewById(id);
		SpinnerItem selectedItem = (SpinnerItem) smartBeaconSettingsTypeSpinner.getSelectedItem();
		if (selectedItem != null) {
			int value = selectedItem.getValue();
			if (secureConnect && value == 0) {
				setSpinnerSelection(smartBeaconSettingsTypeSpinner, SETTING_SECURE_CONNECT);
			}
			if (!secureConnect && value == SETTING_SECURE_CONNECT) {
				setSpinnerSelection(smartBeaconSettingsTypeSpinner, 0);
			}
		}
	}

    /**
     * Checkbox devices write the checkbox state. Otherwise secure connect is written true when
     * either spinner selects the secure entry, and false only when neither does.
     */
    private void setSecureConnect() {
        BlkiLog.verbose("setSecureConnect");
        if (mWelnovan.check(WelnovanAction.ReadSecureConnect) && mWelnovan.check(WelnovanAction.SmartBeaconReadFrames)) {
            CheckBox checkBox = mView.findViewById(R.id.smartbeacon_secure_connect);
            if (checkBox == null) {
                return;
            }
            boolean enabled = checkBox.isChecked();
            BlkiLog.debug("setSecureConnect: set enabled: %b", enabled);
            mWelnovan.writeSecureConnect(enabled, mResponseListener);
        } else {
            Spinner primarySpinner = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
            Spinner eventSpinner = mView.findViewById(R.id.eventbeacon_selected_type_spinner);
            if (primarySpinner != null && eventSpinner != null) {
                boolean enabled = false;
                // spinner value 0x100 stands for the secure connect advertising type
                SpinnerItem primaryItem = (SpinnerItem) primarySpinner.getSelectedItem();
                if (primaryItem != null && primaryItem.getValue() == SETTING_SECURE_CONNECT) {
                    BlkiLog.debug("setSecureConnect: primary secure connect is enabled");
                    enabled = true;
                }
                SpinnerItem eventItem = (SpinnerItem) eventSpinner.getSelectedItem();
                if (eventItem != null && eventItem.getValue() == SETTING_SECURE_CONNECT) {
                    BlkiLog.debug("setSecureConnect: event secure connect is enabled");
                    enabled = true;
                }
                BlkiLog.debug("setSecureConnect: set enabled: " + enabled);
                mWelnovan.writeSecureConnect(enabled, mResponseListener);
            }
        }
    }

    /**
     * Only fills the key field with a random 16-character string from HexUtil. The confirmed
     * secure key button does the write.
     */
    private void generateSecureKey() {
        ((EditText) mView.findViewById(R.id.actions_secure_key_edit)).setText(HexUtil.getRandomString(16));
    }

    /**
     * Writes the text as typed. It runs only after the confirmation dialog.
     */
    private void setSecureKey() {
        EditText editText = mView.findViewById(R.id.actions_secure_key_edit);
        if (editText != null) {
            mWelnovan.writeSecureKey(editText.getText().toString(), mResponseListener);
        }
    }

    /**
     * Only a successful write triggers saving the config data, with the sync flag set and this
     * welnovan's id.
     */
    public void onWelnovanWriteSecureKey(boolean success, WelnovanDataItem<?> dataItem) {
        BlkiLog.debug("onWelnovanWriteSecureKey: success=%b", success);
        if(success) {
            Bundle data = new Bundle();
            data.putBoolean("com.welnovan.configurator.release.EXTRA_SYNC", true);
            data.putString("com.welnovan.configurator.release.EXTRA_WELNOVAN_ID", mWelnovanData.getId());
            application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_SAVE_CONFIGDATA", data);
        }
    }

    /**
     * The spinner position equals the battery type value, 0 or 1 in list order.
     */
    public void onWelnovanReadBatteryType(boolean success, WelnovanDataItem<Integer> dataItem) {
        BlkiLog.debug("onWelnovanReadBatteryType: success=%b", success);
        setButtonView(R.id.actions_battery_type_button, success);
        Spinner spinner = mView.findViewById(R.id.actions_battery_type_spinner);
        if(!success) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
            spinner.setSelection(dataItem == null ? 0 : getDataItemValue(dataItem));
        }
    }

    private void setBatteryType() {
        try {
            Spinner spinner = mView.findViewById(R.id.actions_battery_type_spinner);
            SpinnerItem item = (SpinnerItem)spinner.getSelectedItem();
            mWelnovan.writeBatteryType(item.getValue(), mResponseListener);
        } catch (Exception e) {
            BlkiLog.error("setBatteryType.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Switch, interval and duration come from the preferred source. The state check always comes
     * from the device value.
     */
    public void onWelnovanReadEnergySave(boolean success, WelnovanDataItem<EnergySaveSettings> dataItem) {
        BlkiLog.debug("onWelnovanReadEnergySave: success=%b", success);
        if(dataItem==null) {
            BlkiLog.error("onWelnovanReadEnergySave: dataItem=null");
            return;
        }
        EnergySaveSettings settings = getDataItemValue(dataItem);
        BlkiLog.debug("onWelnovanReadEnergySave: state=%b, buttonSwitch=%b, interval=%d, duration=%d",
                settings.isState(),
                settings.isButtonSwitch(),
                settings.getInterval(),
                settings.getDuration());
        setCheckBox(R.id.energysave_switch_check, settings.isButtonSwitch(), true);
        setEditText(R.id.energysave_interval_edit, "" + settings.getInterval(), true);
        setEditText(R.id.energysave_duration_edit, "" + settings.getDuration(), true);
        setCheckBox(R.id.energysave_state_check, dataItem.getDeviceValue().isState(), true);
    }

    /**
     * Reads interval and duration as integers, plus the two checks; a disabled check counts as
     * false. A parse failure, such as an empty field, shows an invalid data status and nothing is
     * written.
     */
    private void setEnergySaveSettings() {
        try {
            BlkiLog.debug("setEnergySave");
            EditText editText;
            editText = mView.findViewById(R.id.energysave_interval_edit);
            if (editText == null) {
                throw new Exception("invalid interval value");
            }
            int interval = Integer.parseInt(editText.getText().toString());
            editText = mView.findViewById(R.id.energysave_duration_edit);
            if (editText == null) {
                throw new Exception("invalid duration value");
            }
            int duration = Integer.parseInt(editText.getText().toString());
            EnergySaveSettings settings = new EnergySaveSettings();
            settings.setState(isCheckBoxChecked(R.id.energysave_state_check));
            settings.setButtonSwitch(isCheckBoxChecked(R.id.energysave_switch_check));
            settings.setInterval(interval);
            settings.setDuration(duration);
            mWelnovan.writeEnergySaveSettings(settings, mResponseListener);
        } catch (Exception e) {
            BlkiLog.error("setEnergySave.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * The level is shown as, for example, '87 %'.
     */
    public void onWelnovanReadBatteryLevel(boolean success, WelnovanDataItem<Integer> dataItem) {
        BlkiLog.debug("onWelnovanReadBatteryLevel: success=%b", success);
        int level = dataItem == null ? 0 : getDataItemValue(dataItem);
        setEditText(R.id.device_battery_value, String.format(Locale.ROOT, "%d %%", level), success);
    }

    /**
     * Float.MIN_VALUE is treated as no sensor value and shown as 0.0. The first other reading
     * marks the sensor valid and reruns initCalibrationActions with false, so the group appears
     * without another read. A reading of 21.46 is shown as 21.5.
     */
    public void onWelnovanReadTemperature(boolean success, WelnovanDataItem<Float> dataItem) {
        BlkiLog.info("onWelnovanReadTemperature: success=%b", success);
        float temperature = 0;
        if(dataItem != null) {
            temperature = getDataItemValue(dataItem);
            if(temperature != Float.MIN_VALUE) {
                if(!isSensorValid) {
                    isSensorValid = true;
                    initCalibrationActions(false);
                }
            } else {
                temperature = 0;
            }
        }
        setButtonView(R.id.calibration_temperature_button, success);
        setButtonView(R.id.calibration_temperature_reset_button, success);
        setEditText(R.id.calibration_temperature_edit, String.format(Locale.ROOT, "%.1f", temperature), success);
    }

    /**
     * Calibrating writes the typed temperature. Resetting writes Float.MIN_VALUE and then reads
     * the temperature again. A non-numeric entry shows an invalid data status.
     */
    private void setTemperature(boolean reset) {
        try {
            float temperature = Float.MIN_VALUE;
            if(!reset) {
                EditText editText = mView.findViewById(R.id.calibration_temperature_edit);
                if(editText != null) {
                    temperature = Float.valueOf(editText.getText().toString());
                }
            }
            mWelnovan.writeTemperature(temperature, mResponseListener);
            if(reset) {
                mWelnovan.readTemperature(mResponseListener);
            }
        } catch (Exception e) {
            BlkiLog.error("setTemperature.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }
    /**
     * Each reset writes the command and switches the screen to the disconnected state right away.
     * It neither waits for the device nor reconnects.
     */
    private void makeFlashReset() {
        BlkiLog.info("makeFlashReset");
        mWelnovan.writeSystemReset(Welnovan.SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_FLASH_RESET, mResponseListener);
        onWelnovanDisconnected(DisconnectReason.FactoryFlashReset, false);
        switchUpdateData(false, true);
    }

    private void makeFirmwareImageReset() {
        BlkiLog.info("makeFirmwareImageReset");
        mWelnovan.writeSystemReset(Welnovan.SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_IMAGE_RESET, mResponseListener);
        onWelnovanDisconnected(DisconnectReason.FactoryImageReset, false);
        switchUpdateData(false, true);
    }

    private void makeFactoryReset() {
        BlkiLog.info("makeFactoryReset");
        mWelnovan.writeSystemReset(Welnovan.SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_DATA_RESET, mResponseListener);
        onWelnovanDisconnected(DisconnectReason.FactoryDataReset, false);
        switchUpdateData(false, true);
    }

    /**
     * Unlike the other resets, this leaves the screen as it is; any disconnect comes from the
     * device.
     */
    private void makeFactoryDataUpdate() {
        BlkiLog.info("makeFactoryDataUpdate");
        mWelnovan.writeSystemReset(Welnovan.SETTING_WELNOVAN_SYSTEM_RESET_FACTORY_DATA_UPDATE, mResponseListener);
    }

    /**
     * Clearing the flag makes the Reboot case show the plain reboot title rather than the secure
     * beacon message.
     */
    private void makeReboot() {
        BlkiLog.info("makeReboot");
        isDisconnectedSecureBeaconModified = false;
        mWelnovan.writeSystemReset(Welnovan.SETTING_WELNOVAN_SYSTEM_RESET_REBOOT, mResponseListener);
        onWelnovanDisconnected(DisconnectReason.Reboot, false);
    }

    /**
     * Called even when the reset write fails. In that case every value is read again to rebuild
     * the screen that the make methods cleared.
     */
    private void onWelnovanMakeReset(boolean success, WelnovanDataItem<Integer> dataItem) {
        BlkiLog.debug("onWelnovanMakeReset: success=%b, mode=%d", success, dataItem == null ? null : dataItem.getDeviceValue());
        if(!success) {
            readAllValues(true);
        }
    }

    /**
     * Splits the settings into frames, advertising type and daytime. Daytime uses the device
     * value, not the preferred one.
     */
    public void onSmartBeaconReadBeaconSettings(boolean success, WelnovanDataItem<SmartBeaconSettings> dataItem) {
        BlkiLog.debug("onSmartBeaconReadBeaconSettings: success=%b", success);
        SmartBeaconSettings settings = dataItem == null ? null : getDataItemValue(dataItem);
        onSmartBeaconReadBeaconSettingsFrames(settings == null ? 0 : settings.getSelectedFrames(), success);
        onSmartBeaconReadBeaconSettingsAdvertisingType(settings == null ? 0 : settings.getSelectedAdvertisingType(), success);
        onSmartBeaconReadBeaconSettingsDaytime(dataItem == null ? null : dataItem.getDeviceValue(), success);
    }

    public void onSmartBeaconReadBeaconFrames(boolean success, WelnovanDataItem<Integer> dataItem) {
        BlkiLog.debug("onSmartBeaconReadBeaconFrames: success=%b", success);
        onSmartBeaconReadBeaconSettingsFrames(dataItem == null ? 0 : getDataItemValue(dataItem), success);
    }

    /**
     * Bit 0x10 is iBeacon, and bits 1, 2 and 4 are frames 1 to 3. For example, 0x13 checks
     * iBeacon, frame 1 and frame 2.
     */
    public void onSmartBeaconReadBeaconSettingsFrames(int frames, boolean success) {
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_ibeacon, (frames & 0x10) != 0, success);
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_frame1, (frames & 1) != 0, success);
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_frame2, (frames & 2) != 0, success);
        setCheckBox(R.id.smartbeacon_beacon_settings_frames_check_frame3, (frames & 4) != 0, success);
    }

    public void onSmartBeaconReadBeaconSettingsAdvertisingType(int type, boolean success) {
        Spinner spinner = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
        if (!success) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
            // Type 0 is shown as the secure entry while secure connect is on.
            setSpinnerSelection(spinner, isSecureConnect && (type == 0) ? SETTING_SECURE_CONNECT : type);
        }
    }

    /**
     * The daytime fields are read by reflection. When that fails, as with no settings, all four
     * show 00. Each value is shown with two digits.
     */
    public void onSmartBeaconReadBeaconSettingsDaytime(SmartBeaconSettings settings, boolean success) {
        int dayTimeStartHour = 0, dayTimeStartMinute = 0, dayTimeStopHour = 0, dayTimeStopMinute = 0;
        try {
            dayTimeStartHour = (Integer) Util.getField(settings, "dayTimeStartHour");
            dayTimeStartMinute = (Integer) Util.getField(settings, "dayTimeStartMinute");
            dayTimeStopHour = (Integer) Util.getField(settings, "dayTimeStopHour");
            dayTimeStopMinute = (Integer) Util.getField(settings, "dayTimeStopMinute");
        } catch (Exception e) {
            BlkiLog.error("onSmartBeaconReadBeaconSettingsDaytime.dayTime.error", e);
        }
        setEditText(R.id.smartbeacon_beacon_settings_daytime_start_hour_edit, String.format(Locale.getDefault(), "%02d", settings == null ? 0 : dayTimeStartHour), success);
        setEditText(R.id.smartbeacon_beacon_settings_daytime_start_minute_edit, String.format(Locale.getDefault(), "%02d", settings == null ? 0 : dayTimeStartMinute), success);
        setEditText(R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit, String.format(Locale.getDefault(), "%02d", settings == null ? 0 : dayTimeStopHour), success);
        setEditText(R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit, String.format(Locale.getDefault(), "%02d", settings == null ? 0 : dayTimeStopMinute), success);
    }

    /**
     * Builds settings from the views: frame bits as in the reader, the secure entry written as
     * type 0, and the daytime fields set by reflection from the edits. When RTC sync is supported
     * and any daytime field is non-zero, the clock is synced before the write. An empty or
     * non-numeric field shows an invalid data status.
     */
    private void setSmartBeaconSettings() {
        try {
            SmartBeaconSettings settings = new SmartBeaconSettings();
            int frames = 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_ibeacon)).isChecked() ? 0x10 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame1)).isChecked() ? 1 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame2)).isChecked() ? 2 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame3)).isChecked() ? 4 : 0;
            settings.setSelectedFrames(frames);
            Spinner spinner = mView.findViewById(R.id.smartbeacon_beacon_settings_selected_type_spinner);
            SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
            int advertisingType = item.getValue();
            settings.setSelectedAdvertisingType(advertisingType == SETTING_SECURE_CONNECT ? 0 : advertisingType);
            EditText editText;
            editText = mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_hour_edit);
            if (editText == null) {
                throw new Exception("invalid dayTimeStartHour value");
            }
            Util.setField(settings, "dayTimeStartHour", Integer.valueOf(editText.getText().toString()));
            editText = mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_start_minute_edit);
            if (editText == null) {
                throw new Exception("invalid dayTimeStartHour value");
            }
            Util.setField(settings, "dayTimeStartMinute", Integer.valueOf(editText.getText().toString()));
            editText = mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_hour_edit);
            if (editText == null) {
                throw new Exception("invalid dayTimeStartHour value");
            }
            Util.setField(settings, "dayTimeStopHour", Integer.valueOf(editText.getText().toString()));
            editText = mView.findViewById(R.id.smartbeacon_beacon_settings_daytime_stop_minute_edit);
            if (editText == null) {
                throw new Exception("invalid dayTimeStartHour value");
            }
            Util.setField(settings, "dayTimeStopMinute", Integer.valueOf(editText.getText().toString()));
            // An all-zero daytime skips the RTC sync; 08:00 to 18:00, for example, triggers it.
            if (mWelnovan.check(WelnovanAction.SyncRTC)) {
                if (!((int) Util.getField(settings, "dayTimeStartHour") == 0 &&
                        (int) Util.getField(settings, "dayTimeStartMinute") == 0 &&
                        (int) Util.getField(settings, "dayTimeStopHour") == 0 &&
                        (int) Util.getField(settings, "dayTimeStopMinute") == 0)) {
                    mWelnovan.syncRTC(mResponseListener);
                }
            }
            ((SmartBeacon) mWelnovan).writeSettings(settings, mResponseListener);
        } catch (Exception e) {
            BlkiLog.error("writeSettings.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Same frame bits as setSmartBeaconSettings, written on their own.
     */
    private void setSmartBeaconFrames() {
        try {
            int frames = 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_ibeacon)).isChecked() ? 0x10 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame1)).isChecked() ? 1 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame2)).isChecked() ? 2 : 0;
            frames |= ((CheckBox) mView.findViewById(R.id.smartbeacon_beacon_settings_frames_check_frame3)).isChecked() ? 4 : 0;
            ((SmartBeacon) mWelnovan).writeFrames(frames, mResponseListener);
        } catch (Exception e) {
            BlkiLog.error("writeFrames.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * The checkbox shows the preferred value, while isSecureBeacon and synced come from the device
     * value. The secure beacon group is refreshed only on success.
     */
    public void onSmartBeaconReadSecureMode(boolean success, WelnovanDataItem<SmartBeaconSecureMode> dataItem) {
        BlkiLog.debug("onSmartBeaconReadSecureMode: success=%b", success);
        SmartBeaconSecureMode settings = dataItem == null ? null : getDataItemValue(dataItem);
        boolean enabled = settings != null && settings.isEnabled();
        boolean synced = dataItem != null && dataItem.getDeviceValue().isSynced();
        isSecureBeacon = dataItem != null && dataItem.getDeviceValue().isEnabled();
        setCheckBox(R.id.general_securebeacon_mode_check, enabled, success);

        if (success) {
            initSecureBeaconActions(isSecureBeacon, synced);
        }
    }

    /**
     * Writes the checkbox state; the reply goes to onSmartBeaconWriteSecureMode.
     */
    private void setSmartBeaconSecureMode() {
        BlkiLog.info("setSmartBeaconSecureMode");
        CheckBox checkBox = mView.findViewById(R.id.general_securebeacon_mode_check);
        ((SmartBeacon) mWelnovan).writeSecureMode(checkBox.isChecked(), mResponseListener);
    }

    /**
     * A successful write that changed the mode shows the reboot-style disconnect and throws
     * CancelResponseException. That makes handleResponseListener stop before any group update.
     * Otherwise the reply is handled like a read.
     */
    public void onSmartBeaconWriteSecureMode(boolean success, WelnovanDataItem<SmartBeaconSecureMode> dataItem) throws CancelResponseException {
        BlkiLog.debug("onSmartBeaconWriteSecureMode: success=%b", success);
        if (success) {
            isDisconnectedSecureBeaconModified = isSecureBeaconModified();
            BlkiLog.debug("onSmartBeaconWriteSecureMode: isDisconnectedSecureBeaconModified=%b", isDisconnectedSecureBeaconModified);
            if(isDisconnectedSecureBeaconModified) {
                onWelnovanDisconnected(DisconnectReason.Reboot, false);
                throw new CancelResponseException();
            }
        }
        onSmartBeaconReadSecureMode(success, dataItem);
    }

    private void setSmartBeaconSecureSync() {
        BlkiLog.info("setSmartBeaconSecureSync");
        ((SmartBeacon)mWelnovan).syncSecureMode(mResponseListener);
    }

    /**
     * Passes the event settings to each of the event view readers. With no settings, each reader
     * gets zeros or null.
     */
    private void onSmartBeaconReadEventSettings(boolean success, WelnovanDataItem<EventBeaconSettings> eventBeaconSettings) {
        BlkiLog.info("onSmartBeaconReadEventSettings: success=%b", Boolean.valueOf(success));
        EventBeaconSettings settings = (eventBeaconSettings == null ? null : getDataItemValue(eventBeaconSettings));
        onSmartBeaconReadEventAdvertisingInterval(settings == null ? 0 : settings.getAdvertisingInterval(), success);
        onSmartBeaconReadEventFrames(settings == null ? 0 : settings.getSelectedFrames(), success);
        onSmartBeaconReadEventAdvertisingType(settings == null ? 0 : settings.getAdvertisingType(), success);
        onSmartBeaconReadEventIBeacon(settings, success);
        onSmartBeaconReadEventEddystone(settings, success);
        onSmartBeaconReadEventTrigger(settings, success);
    }

    public void onSmartBeaconReadEventAdvertisingInterval(int eventAdvertisingInterval, boolean success) {
        Spinner spinner = mView.findViewById(R.id.eventbeacon_advertising_interval_spinner);
        if(!success) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
            setAdvertisingIntervalSpinner(spinner, eventAdvertisingInterval);
        }
    }

    /**
     * Example: 0x21 checks iBeacon, frame 1 and the event secure beacon check. The secure beacon
     * row shows when general secure mode is checked and the device is a secure beacon. The
     * alternation rows hide only when, in addition, the secure beacon frame is set.
     */
    public void onSmartBeaconReadEventFrames(int selectedFrames, boolean success) {
        // frame bits: 0x01..0x04 frames 1-3, 0x10 iBeacon, 0x20 secure beacon
        setCheckBox(R.id.eventbeacon_frames_check_ibeacon, (selectedFrames & 0x30) != 0, success);
        setCheckBox(R.id.eventbeacon_frames_check_frame1, (selectedFrames & 0x01) != 0, success);
        setCheckBox(R.id.eventbeacon_frames_check_frame2, (selectedFrames & 0x02) != 0, success);
        setCheckBox(R.id.eventbeacon_frames_check_frame3, (selectedFrames & 0x04) != 0, success);
        boolean secureBeacon = (selectedFrames & 0x20) != 0;
        setCheckBox(R.id.eventbeacon_securebeacon_check, secureBeacon, success);
        CheckBox check = mView.findViewById(R.id.general_securebeacon_mode_check);
        boolean secureBeaconCheckVisible = (check.isChecked() && isSecureBeacon);
        mView.findViewById(R.id.eventbeacon_securebeacon).setVisibility((secureBeaconCheckVisible ? View.VISIBLE : View.GONE));
        mView.findViewById(R.id.eventbeacon_alternation_count).setVisibility(((secureBeacon && isSecureBeacon && check.isChecked()) ? View.GONE : View.VISIBLE));
        mView.findViewById(R.id.eventbeacon_alternation_mode).setVisibility(((secureBeacon && isSecureBeacon && check.isChecked()) ? View.GONE : View.VISIBLE));
    }

    /**
     * The event type spinner only exists when settings are readable.
     */
    public void onSmartBeaconReadEventAdvertisingType(int advertisingType, boolean success) {
        if (!mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
            return;
        }
        Spinner spinner = mView.findViewById(R.id.eventbeacon_selected_type_spinner);
        if(!success) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
            // on a secure connection type 0 is shown as spinner value 0x100
            if(isSecureConnect && advertisingType == 0) advertisingType = SETTING_SECURE_CONNECT;
            setSpinnerSelection(spinner, advertisingType);
        }
    }

    /**
     * The UUID is split at its dashes into five uppercase parts. The stored alternation modulo is
     * the shown count plus one, so 3 is shown as 2, and 0 or less is shown as 0. Mode -1 hides the
     * mode row, and the spinner position comes from alternation_mode_values.
     */
    public void onSmartBeaconReadEventIBeacon(EventBeaconSettings settings, boolean success) {
        if ((settings != null) && (settings.getIBeaconUuid() != null)) {
            String uuid[] = settings.getIBeaconUuid().toString().toUpperCase().split("-");
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit1, uuid[0], success);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit2, uuid[1], success);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit3, uuid[2], success);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit4, uuid[3], success);
            setEditText(R.id.eventbeacon_ibeacon_uuid_edit5, uuid[4], success);
        }
        setEditText(R.id.eventbeacon_ibeacon_major_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getIBeaconMajor())), success);
        setEditText(R.id.eventbeacon_ibeacon_minor_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getIBeaconMinor())), success);
        setEditText(R.id.eventbeacon_ibeacon_measured_power_edit,
                    String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getIBeaconMeasuredPower())), success);
        int eventAlternationMode = (settings == null ? 0 : settings.getIBeaconAlternationMode());
        BlkiLog.debug("onSmartBeaconReadEventIBeacon eventAlternationMode=%d", Integer.valueOf(eventAlternationMode));
        int eventAlternationModulo = (settings == null ? 0 : settings.getIBeaconAlternationModulo());
        BlkiLog.debug("onSmartBeaconReadEventIBeacon eventAlternationModulo=%d", Integer.valueOf(eventAlternationModulo));
        setEditText(R.id.eventbeacon_alternation_count_edit, String.format(Locale.getDefault(), "%d", (eventAlternationModulo <= 0 ? 0 : (eventAlternationModulo - 1))), success);
        if (eventAlternationMode == -1) {
            setVisibility(R.id.eventbeacon_alternation_mode, View.GONE);
        }
        setSpinnerIntegerSelection(R.id.eventbeacon_alternation_mode_spinner, eventAlternationMode, R.array.alternation_mode_values, -1);
    }

    /**
     * Null settings show empty text.
     */
    public void onSmartBeaconReadEventEddystone(EventBeaconSettings settings, boolean success) {
        setEditText(R.id.eventbeacon_eddystone_values_uid_namespace_edit, (settings == null ? "" : settings.getEddystoneNamespace()), success);
        setEditText(R.id.eventbeacon_eddystone_values_uid_instance_edit, (settings == null ? "" : settings.getEddystoneInstance()), success);
        setEditText(R.id.eventbeacon_eddystone_values_url_edit, (settings == null ? "" : settings.getEddystoneUrl()), success);
    }

    /**
     * The trigger sets isEventBeacon. The timer interval shows only for trigger 4, and primary
     * advertising off only for non-zero triggers.
     */
    public void onSmartBeaconReadEventTrigger(EventBeaconSettings settings, boolean success) {
        Spinner spinner;

        spinner = mView.findViewById(R.id.eventbeacon_trigger_spinner);
        if(!success) {
            spinner.setEnabled(false);
            isEventBeacon = false;
        } else {
            spinner.setEnabled(true);
            setSpinnerSelection(spinner, settings == null ? 0 : settings.getTrigger());
            isEventBeacon = (settings != null && settings.getTrigger() != 0);
        }

        setEditText(R.id.eventbeacon_duration_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getEventDuration())), success);
        setEditText(R.id.eventbeacon_timer_interval_edit, String.format(Locale.getDefault(), "%d", (settings == null ? 0 : settings.getTimerInterval())), success);
        mView.findViewById(R.id.eventbeacon_timer_interval).setVisibility(((settings == null || settings.getTrigger() != 4) ? View.GONE : View.VISIBLE));
        setCheckBox(R.id.eventbeacon_primary_advertising_off_check, ((settings == null || !settings.isPrimaryAdvertisingDisabled()) ? false : true), success);
        mView.findViewById(R.id.eventbeacon_primary_advertising_off).setVisibility(((settings == null || settings.getTrigger() == 0) ? View.GONE : View.VISIBLE));
    }

    /**
     * Collects every event view into one settings object and writes it. Any missing view or
     * unparsable field shows an invalid data status.
     */
    private void setEventBeaconSettings() {
        BlkiLog.info("setEventBeaconSettings");
        try {
            EventBeaconSettings settings = new EventBeaconSettings();

            Spinner advertisingIntervalSpinner = mView.findViewById(R.id.eventbeacon_advertising_interval_spinner);
            settings.setAdvertisingInterval(((SpinnerItem)advertisingIntervalSpinner.getSelectedItem()).getValue());

            int selectedFrames = 0x00;
            // A checked iBeacon frame becomes 0x20 when secure beacon is fully on, otherwise 0x10.
            // Frames 1 to 3 add 1, 2 and 4.
            if ((((CheckBox)mView.findViewById(R.id.eventbeacon_frames_check_ibeacon)).isChecked())) {
                CheckBox checkMode = mView.findViewById(R.id.general_securebeacon_mode_check);
                CheckBox securebeaconCheck = mView.findViewById(R.id.eventbeacon_securebeacon_check);
                // 0x20 secure beacon, 0x10 plain iBeacon
                selectedFrames = (checkMode.isChecked() && isSecureBeacon && securebeaconCheck.isChecked() ? 0x20 : 0x10);
            }
            if ((((CheckBox)mView.findViewById(R.id.eventbeacon_frames_check_frame1)).isChecked())) {
                selectedFrames |= 0x01;
            }
            if ((((CheckBox)mView.findViewById(R.id.eventbeacon_frames_check_frame2)).isChecked())) {
                selectedFrames |= 0x02;
            }
            if ((((CheckBox)mView.findViewById(R.id.eventbeacon_frames_check_frame3)).isChecked())) {
                selectedFrames |= 0x04;
            }
            settings.setSelectedFrames(selectedFrames);

            if(mWelnovan.check(WelnovanAction.SmartBeaconReadSettings)) {
                Spinner advertisingSelectedTypeSpinner = mView.findViewById(R.id.eventbeacon_selected_type_spinner);
                int eventAdvertisingType = ((SpinnerItem) advertisingSelectedTypeSpinner.getSelectedItem()).getValue();
                if (eventAdvertisingType == SETTING_SECURE_CONNECT) eventAdvertisingType = 0;
                settings.setAdvertisingType(eventAdvertisingType);
            }

            // The UUID is the five edits joined by dashes; UUID.fromString rejects a malformed
            // result.
            String uuid = "";
            EditText uuid_edit1 = mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit1);
            if (uuid_edit1 != null) uuid += uuid_edit1.getText();
            EditText uuid_edit2 = mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit2);
            if (uuid_edit2 != null) uuid += "-" + uuid_edit2.getText();
            EditText uuid_edit3 = mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit3);
            if (uuid_edit3 != null) uuid += "-" + uuid_edit3.getText();
            EditText uuid_edit4 = mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit4);
            if (uuid_edit4 != null) uuid += "-" + uuid_edit4.getText();
            EditText uuid_edit5 = mView.findViewById(R.id.eventbeacon_ibeacon_uuid_edit5);
            if (uuid_edit5 != null) uuid += "-" + uuid_edit5.getText();
            settings.setIBeaconUuid(UUID.fromString(uuid));

            EditText major = mView.findViewById(R.id.eventbeacon_ibeacon_major_edit);
            if(major == null) throw new Exception("invalid major value");
            settings.setIBeaconMajor(Integer.valueOf(major.getText().toString()));

            EditText minor = mView.findViewById(R.id.eventbeacon_ibeacon_minor_edit);
            if(minor == null) throw new Exception("invalid minor value");
            settings.setIBeaconMinor(Integer.valueOf(minor.getText().toString()));

            EditText eventAlternationModulo_edit = mView.findViewById(R.id.eventbeacon_alternation_count_edit);
            if(eventAlternationModulo_edit == null) throw new Exception("invalid minor alternation value");
            // With the secure beacon frame the count is ignored and 0 is written. Otherwise the
            // count plus one is stored, so 2 becomes 3, while 0 stays 0.
            int eventAlternationModulo = ((selectedFrames & 0x20) == 0 ? Integer.valueOf(eventAlternationModulo_edit.getText().toString()) : 0);
            settings.setIBeaconAlternationModulo((eventAlternationModulo <= 0 ? 0 : eventAlternationModulo + 1));

            int eventAlternationMode;
            // The alternation mode comes from the array resource only without the secure beacon
            // frame; otherwise it is 0.
            if((mView.findViewById(R.id.eventbeacon_alternation_mode_spinner) != null) && (selectedFrames & 0x20) == 0) {
                eventAlternationMode = getSpinnerIntegerSelection(R.id.eventbeacon_alternation_mode_spinner, R.array.alternation_mode_values, 0);
            } else {
                eventAlternationMode = 0;
            }
            BlkiLog.debug("setIBeaconAlternationMode: eventAlternationMode=%d", Integer.valueOf(eventAlternationMode));
            settings.setIBeaconAlternationMode(eventAlternationMode);

            EditText measuredPower = mView.findViewById(R.id.eventbeacon_ibeacon_measured_power_edit);
            if(measuredPower == null) throw new Exception("invalid measuredPower value");
            settings.setIBeaconMeasuredPower(Short.valueOf(measuredPower.getText().toString()));

            EditText namespace = mView.findViewById(R.id.eventbeacon_eddystone_values_uid_namespace_edit);
            if(namespace == null) throw new Exception("invalid namespace value");
            settings.setEddystoneNamespace(namespace.getText().toString());

            EditText instance = mView.findViewById(R.id.eventbeacon_eddystone_values_uid_instance_edit);
            if(instance == null) throw new Exception("invalid instance value");
            settings.setEddystoneInstance(instance.getText().toString());

            EditText url = mView.findViewById(R.id.eventbeacon_eddystone_values_url_edit);
            if(url == null) throw new Exception("invalid url value");
            settings.setEddystoneUrl(url.getText().toString());

            Spinner triggerSpinner = mView.findViewById(R.id.eventbeacon_trigger_spinner);
            settings.setTrigger(((SpinnerItem)triggerSpinner.getSelectedItem()).getValue());

            EditText duration = mView.findViewById(R.id.eventbeacon_duration_edit);
            if(duration == null) throw new Exception("invalid duration value");
            settings.setEventDuration(Integer.valueOf(duration.getText().toString()));

            EditText timerInterval = mView.findViewById(R.id.eventbeacon_timer_interval_edit);
            if(timerInterval == null) throw new Exception("invalid timerInterval value");
            settings.setTimerInterval(Integer.valueOf(timerInterval.getText().toString()));

            CheckBox primaryAdvertisingOff = mView.findViewById(R.id.eventbeacon_primary_advertising_off_check);
            if(primaryAdvertisingOff == null) throw new Exception("invalid primaryAdvertisingOff value");
            settings.setPrimaryAdvertisingDisabled(primaryAdvertisingOff.isChecked());

            ((SmartBeacon) mWelnovan).writeEventBeaconSettings(settings, mResponseListener);
        } catch (Exception ex) {
            BlkiLog.error("setEventBeaconSettings.error: " + ex.getMessage());
            application.getMainReceiver().setStatus(R.string.configure_request_error,
                                                    getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Without a UUID, the UUID edits get null, which disables them and keeps their text.
     */
    public void onSmartBeaconReadIBeaconAdvertisement(boolean success, WelnovanDataItem<IBeacon> iBeaconAdvertisement) {
        BlkiLog.debug("onSmartBeaconReadIBeaconAdvertisement: success=%b", Boolean.valueOf(success));
        IBeacon eventBeaconIBeacon = (iBeaconAdvertisement == null ? null : getDataItemValue(iBeaconAdvertisement));
        UUID uuid = (eventBeaconIBeacon == null ? null : eventBeaconIBeacon.getUuid());
        String[] chunks = (uuid == null ? null : uuid.toString().toUpperCase().split("-"));
        setEditText(R.id.ibeacon_uuid_edit1, (uuid == null ? null : chunks[0]), success);
        setEditText(R.id.ibeacon_uuid_edit2, (uuid == null ? null : chunks[1]), success);
        setEditText(R.id.ibeacon_uuid_edit3, (uuid == null ? null : chunks[2]), success);
        setEditText(R.id.ibeacon_uuid_edit4, (uuid == null ? null : chunks[3]), success);
        setEditText(R.id.ibeacon_uuid_edit5, (uuid == null ? null : chunks[4]), success);
        setEditText(R.id.ibeacon_major_edit, String.format(Locale.getDefault(), "%d", (eventBeaconIBeacon == null ? 0 : eventBeaconIBeacon.getMajor())), success);
        setEditText(R.id.ibeacon_minor_edit, String.format(Locale.getDefault(), "%d", (eventBeaconIBeacon == null ? 0 : eventBeaconIBeacon.getMinor())), success);
        setEditText(R.id.ibeacon_measured_power_edit, String.format(Locale.getDefault(), "%d", (eventBeaconIBeacon == null ? 0 : eventBeaconIBeacon.getMeasuredPower())), success);
    }

    /**
     * Joins the UUID the same way as the event beacon, then parses major, minor and measured
     * power.
     */
    private void setIBeaconAdvertisement() {
        try {
            IBeacon eventBeaconIBeacon = new IBeacon();

            String uuid = "";
            EditText uuid_edit1 = mView.findViewById(R.id.ibeacon_uuid_edit1);
            if (uuid_edit1 != null) uuid += uuid_edit1.getText();
            EditText uuid_edit2 = mView.findViewById(R.id.ibeacon_uuid_edit2);
            if (uuid_edit2 != null) uuid += "-" + uuid_edit2.getText();
            EditText uuid_edit3 = mView.findViewById(R.id.ibeacon_uuid_edit3);
            if (uuid_edit3 != null) uuid += "-" + uuid_edit3.getText();
            EditText uuid_edit4 = mView.findViewById(R.id.ibeacon_uuid_edit4);
            if (uuid_edit4 != null) uuid += "-" + uuid_edit4.getText();
            EditText uuid_edit5 = mView.findViewById(R.id.ibeacon_uuid_edit5);
            if (uuid_edit5 != null) uuid += "-" + uuid_edit5.getText();
            eventBeaconIBeacon.setUuid(UUID.fromString(uuid));

            EditText major = mView.findViewById(R.id.ibeacon_major_edit);
            if(major == null) throw new Exception("invalid major value");
            eventBeaconIBeacon.setMajor(Integer.valueOf(major.getText().toString()));

            EditText minor = mView.findViewById(R.id.ibeacon_minor_edit);
            if(minor == null) throw new Exception("invalid minor value");
            eventBeaconIBeacon.setMinor(Integer.valueOf(minor.getText().toString()));

            EditText measuredPower = mView.findViewById(R.id.ibeacon_measured_power_edit);
            if(measuredPower == null) throw new Exception("invalid measuredPower value");
            eventBeaconIBeacon.setMeasuredPower(Short.valueOf(measuredPower.getText().toString()));

            ((SmartBeacon)mWelnovan).writeIBeaconAdvertisement(eventBeaconIBeacon, mResponseListener);
        } catch(Exception ex) {
            BlkiLog.error("writeIBeaconAdvertisement.error", ex);
            application.getMainReceiver().setStatus(R.string.configure_request_error,
                                                    getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Namespace and instance. Null values disable the edits.
     */
    public void onSmartBeaconReadEddystoneUID(boolean success, WelnovanDataItem<EddystoneUID> eddystoneUID) {
        BlkiLog.info("onSmartBeaconReadEddystoneUID: success=%b", Boolean.valueOf(success));
        EddystoneUID eventBeaconEddystone = (eddystoneUID == null ? null : getDataItemValue(eddystoneUID));
        setEditText(R.id.eddystone_values_uid_namespace_edit, (eventBeaconEddystone == null ? null : eventBeaconEddystone.getNamespace()), success);
        setEditText(R.id.eddystone_values_uid_instance_edit, (eventBeaconEddystone == null ? null : eventBeaconEddystone.getInstance()), success);
    }

    private void setEddystoneUID() {
        try {
            EddystoneUID eddystoneUID = new EddystoneUID();

            EditText namespace = mView.findViewById(R.id.eddystone_values_uid_namespace_edit);
            if(namespace == null) throw new Exception("invalid namespace value");
            eddystoneUID.setNamespace(namespace.getText().toString());

            EditText instance = mView.findViewById(R.id.eddystone_values_uid_instance_edit);
            if(instance == null) throw new Exception("invalid instance value");
            eddystoneUID.setInstance(instance.getText().toString());

            ((SmartBeacon)mWelnovan).writeEddystoneUID(eddystoneUID, mResponseListener);
        } catch(Exception ex) {
            BlkiLog.error("writeEddystoneUID.error", ex);
            application.getMainReceiver().setStatus(R.string.configure_request_error,
                                                    getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    public void onSmartBeaconReadEddystoneUrl(boolean success, WelnovanDataItem<String> url) {
        BlkiLog.info("onSmartBeaconReadEddystoneUrl: success=%b", Boolean.valueOf(success));
        setEditText(R.id.eddystone_values_url_edit, (url == null ? null : getDataItemValue(url)), success);
    }

    private void setEddystoneUrl() {
        try {
            EditText url = mView.findViewById(R.id.eddystone_values_url_edit);
            if(url == null) throw new Exception("invalid url value");

            ((SmartBeacon)mWelnovan).writeEddystoneUrl(url.getText().toString(), mResponseListener);
        } catch(Exception ex) {
            BlkiLog.error("writeEddystoneUrl.error", ex);
            application.getMainReceiver().setStatus(R.string.configure_request_error,
                                                    getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * Rebuilds the TX mode spinner with dBm labels. A missing item leaves it unchanged.
     */
    public void onSmartBeaconReadEddystoneTxPowerPhysicalLevels(boolean success, WelnovanDataItem<EddystoneTxPowerLevels> eddystoneTxPowerLevels) {
        BlkiLog.info("onSmartBeaconReadEddystoneTxPowerPhysicalLevels: success=%b", Boolean.valueOf(success));
        if(eddystoneTxPowerLevels != null) {
            setEddystoneTxPowerModeSpinner(getDataItemValue(eddystoneTxPowerLevels));
        }
    }

    public void onSmartBeaconReadEddystoneTxPowerMeasuredLevels(boolean responseStatus, WelnovanDataItem<EddystoneTxPowerLevels> dataItem) {
        BlkiLog.info("onSmartBeaconReadEddystoneTxPowerMeasuredLevels: success=%b", responseStatus);

        EddystoneTxPowerLevels value = dataItem == null ? null : getDataItemValue(dataItem);

        setEditText(R.id.eddystone_values_txpower_levels_lowest_edit, String.format(Locale.getDefault(), "%d", value == null ? 0 : value.getLowest()), responseStatus);
        setEditText(R.id.eddystone_values_txpower_levels_low_edit, String.format(Locale.getDefault(), "%d", value == null ? 0 : value.getLow()), responseStatus);
        setEditText(R.id.eddystone_values_txpower_levels_medium_edit, String.format(Locale.getDefault(), "%d", value == null ? 0 : value.getMedium()), responseStatus);
        setEditText(R.id.eddystone_values_txpower_levels_high_edit, String.format(Locale.getDefault(), "%d", value == null ? 0 : value.getHigh()), responseStatus);
    }

    /**
     * Four modes, 0 to 3, in position order. Labels get the dBm text when levels are known,
     * otherwise empty text.
     */
    private void setEddystoneTxPowerModeSpinner(EddystoneTxPowerLevels supportedValues) {

        int[] modes = {0, 1, 2, 3};
        int[] modesStringId = {R.string.configure_general_txpower_eddystone_lowest, R.string.configure_general_txpower_eddystone_low,
                R.string.configure_general_txpower_eddystone_medium, R.string.configure_general_txpower_eddystone_high};
        int[] txPowerValues = supportedValues != null ? new int[]{supportedValues.getLowest(), supportedValues.getLow(),
                supportedValues.getMedium(), supportedValues.getHigh()} : null;

        List<SpinnerItem> items = new ArrayList<SpinnerItem>();
        for (int i = 0; i < 4; i++) {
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
     * Parses four shorts. Any parse failure shows an invalid data status.
     */
    private void setEddystoneTxPowerMeasuredLevels() {
        try {
            EddystoneTxPowerLevels value = new EddystoneTxPowerLevels();
            EditText edit = mView.findViewById(R.id.eddystone_values_txpower_levels_lowest_edit);
            if (edit == null)
                throw new Exception("invalid lowest value");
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

    /**
     * The mode value is used as the spinner position, matching modes 0 to 3.
     */
    public void onSmartBeaconReadEddystoneTxPowerMode(boolean responseStatus, WelnovanDataItem<Integer> items) {
        BlkiLog.info("onSmartBeaconReadEddystoneTxPowerMode: success=%b", responseStatus);

        Spinner spinner = mView.findViewById(R.id.general_txpower_eddystone_spinner);
        if (!responseStatus) {
            spinner.setEnabled(false);
        } else {
            int value = items == null ? 0 : getDataItemValue(items);
            spinner.setEnabled(true);
            spinner.setSelection(value);
        }
    }

    private void setEddystoneTxPowerMode() {
        try {
            Spinner spinner = mView.findViewById(R.id.general_txpower_eddystone_spinner);
            SpinnerItem item = (SpinnerItem) spinner.getSelectedItem();
            ((SmartBeacon) mWelnovan).writeEddystoneTxPowerMode(item.getValue(), mResponseListener);
        } catch (Exception e) {
            BlkiLog.error("setEddystoneUrlTxPowerMode.error", e);
            application.getMainReceiver().setStatus(R.string.configure_request_error, getStatusText(ResponseStatus.InvalidDataFormatOrRange));
        }
    }

    /**
     * A locked state tags the button LOCKED and switches the labels and headers to the unlock and
     * locked texts.
     */
    public void onSmartBeaconReadEddystoneLockState(boolean responseStatus, WelnovanDataItem<Boolean> dataItem) {
        BlkiLog.info("onSmartBeaconReadEddystoneLockState: success=%b", responseStatus);
        boolean state = dataItem != null && getDataItemValue(dataItem);
        mView.findViewById(R.id.eddystone_actions_lock_button).setTag(state ? "LOCKED" : null);
        setButtonView(R.id.eddystone_actions_lock_button, responseStatus);
        setEditText(R.id.eddystone_actions_lock_label, context.getString(state ? R.string.configure_eddystone_actions_unlock : R.string.configure_eddystone_actions_lock), responseStatus);
        setEditText(R.id.eddystone_actions_lock_legend, context.getString(state ? R.string.configure_eddystone_actions_unlock_legend : R.string.configure_eddystone_actions_lock_legend), responseStatus);
        setEditText(R.id.eddystone_values_head, context.getString(state ? R.string.configure_eddystone_values_locked : R.string.configure_eddystone_values), responseStatus);
        setEditText(R.id.eddystone_actions_head, context.getString(state ? R.string.configure_eddystone_actions_locked : R.string.configure_eddystone_actions), responseStatus);
    }

    /**
     * Joins the five edits into a UUID key. With the LOCKED tag it unlocks at once. Otherwise
     * showConfirmation true opens the dialog, whose OK calls back with false to lock.
     */
    private void setEddystoneLock(boolean showConfirmation) {
        try {
            String lock = "";
            EditText edit = mView.findViewById(R.id.eddystone_actions_lock_edit1);
            if (edit != null)
                lock += edit.getText();
            edit = mView.findViewById(R.id.eddystone_actions_lock_edit2);
            if (edit != null)
                lock += "-" + edit.getText();
            edit = mView.findViewById(R.id.eddystone_actions_lock_edit3);
            if (edit != null)
                lock += "-" + edit.getText();
            edit = mView.findViewById(R.id.eddystone_actions_lock_edit4);
            if (edit != null)
                lock += "-" + edit.getText();
            edit = mView.findViewById(R.id.eddystone_actions_lock_edit5);
            if (edit != null)
                lock += "-" + edit.getText();

            UUID uuid = UUID.fromString(lock);

            View button = mView.findViewById(R.id.eddystone_actions_lock_button);
            if (button.getTag() == "LOCKED") {
                ((SmartBeacon) mWelnovan).writeEddystoneUnlock(uuid, mResponseListener);
            } else {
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
     * After a lock or unlock succeeds, the lock state and all Eddystone values are read again.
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
     * Same re-reads after a reset, then the update switch is set to device values.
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
     * Thrown from a response handler to stop handleResponseListener. Reflection delivers it
     * wrapped in an InvocationTargetException.
     */
    private class CancelResponseException extends Exception {

    }

    /**
     * Maps an SDK action to three things: the setter name used as the action key, the response
     * handler name, and the groups it belongs to. Reads and writes of one setting share an entry,
     * so both update the same action status. Entries without a setter show status but no group
     * state. Unknown actions return null and are ignored.
     */
    private ConfigureItemAction getConfigureItemAction(WelnovanAction action) {
        try {
            switch (action) {
                case ReadRssi:
                    return new ConfigureItemAction(null, "onWelnovanReadRssi", new String[]{"device"});
                case WriteSecureConnect:
                case ReadSecureConnect:
                    Set<String> groups = new HashSet<>();
                    if (mWelnovan.check(WelnovanAction.SmartBeaconReadSettings) || mWelnovan.check(WelnovanAction.SmartBeaconReadFrames)) {
                        groups.add("smartbeacon");
                    }
                    if (mWelnovan.check(WelnovanAction.SmartBeaconReadEventBeaconSettings))
                        groups.add("eventbeacon");
                    // With fewer than two groups, the array is padded with null names, which
                    // getActionStatusGroupIdByName maps to 0.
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
     * Per-setter read, difference and write state of one group. A group with no setters reports
     * neither read success nor write success.
     */
    private class ActionStatusGroup {
        private class ActionStatus {
            boolean readSuccess;
            boolean writeSuccess;
            boolean readDifferent;

            ActionStatus() {
                readSuccess = false;
                readDifferent = false;
                // Writes start as successful, so untouched setters do not block a group's write
                // success.
                writeSuccess = true;
            }
        }

        Map<String, ActionStatus> actionsMap;
        /**
         * Every caller in this class passes true.
         */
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
         * True only when every setter has read successfully.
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
         * True when any setter differs from the cloud.
         */
        boolean isReadDifferent() {
            if (actionsMap.isEmpty())
                return false;
            for (ActionStatus actionStatus : actionsMap.values())
                if (actionStatus.readDifferent)
                    return true;
            return false;
        }

        void setReadStates(String action, boolean success, boolean different) {
            ActionStatus actionStatus = actionsMap.get(action);
            if (actionStatus != null) {
                actionStatus.readSuccess = success;
                actionStatus.readDifferent = different;
            }
        }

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
         * Run before writing a group: marks every setter unwritten and clears differences.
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

        // Unknown actions are ignored. The handler runs for reads, successful writes and forced
        // handlers, with success and the data item as arguments; a CancelResponseException ends
        // handling. Then each group gets write status through onWelnovanWriteDefault, and read
        // state through updateGroupAction for reads and successful writes. A successful
        // ReadTxPower, for example, calls onWelnovanReadTxPower and then updates general's
        // setTxPower.
        if (responseStatus.equals(ResponseStatus.Success))
            BlkiLog.debug("handleResponseListener: action=%s, notify=%b , responseStatus=%s", action, isFinalResponse, responseStatus.toString());
        else
            BlkiLog.error("handleResponseListener: action=%s, notify=%b , responseStatus=%s", action, isFinalResponse, responseStatus.toString());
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

        // A failed write skips the handler unless forced, so the views keep the edited values.
        if (responseHandler != null && (!writeAction || success || forceCallResponseHandler)) {
            try {
                BlkiLog.debug("handleResponseListener: call %s", responseHandler);
                Util.invokeMethod(this, responseHandler, new Object[]{Boolean.valueOf(success), dataItem}, new Class[]{boolean.class, WelnovanDataItem.class});
            } catch (InvocationTargetException e) {
                if (e.getTargetException() instanceof CancelResponseException) {
                    BlkiLog.info("handleResponseListener: cancelled by: %s", responseHandler);
                    return;
                }
                BlkiLog.error("handleResponseListener: call of %s failed", responseHandler);
            } catch (Exception e) {
                BlkiLog.error("handleResponseListener: call of %s failed", responseHandler);
                BlkiLog.error("handleResponseListener: error", e);
            }
        }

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

}
