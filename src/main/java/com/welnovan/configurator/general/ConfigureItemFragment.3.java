/*
 * Drives the configuration screen for one scanned device. initialize reads the active scan item
 * from MainReceiver and builds a SmartBeacon, SmartKey or SmartSensor from its discovery type.
 * connectDevice then connects with a listener picked by the same type, and readAllValues fills the
 * view groups, casting mWelnovan back by that type. initialize must return true before
 * connectDevice, disconnectDevice or readAllValues run, because they use mInfoScannerItem and
 * mWelnovan without null checks. The role flags set in initialize also decide the action bar sync
 * item and whether cloud data must be downloaded, and the update checkbox switches between device
 * and cloud values and rereads everything.
 */
package com.welnovan.configurator.general;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.preferences.SharedPreferencesEditor;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.config.Welnovan;
import com.welnovan.sdk.config.SmartBeacon;
import com.welnovan.sdk.config.SmartKey;
import com.welnovan.sdk.config.SmartSensor;
import com.welnovan.sdk.info.DiscoveryData;

public class ConfigureItemFragment extends FragmentWrapper {

    private static final Logger logger = new Logger(ConfigureItemFragment.class);

    /**
     * Only initialize checks mContext for null; the menu and view methods use mContext and mView
     * directly.
     */
    private Context mContext;
    private View mView;

    /**
     * The scanned device being configured, taken from MainReceiver in initialize; its id keys
     * every cloud lookup in this class.
     */
    private InfoScannerItem mInfoScannerItem;
    /**
     * Created in initialize from the discovery type: SmartBeacon for both beacon types, SmartKey
     * for KEY and SmartSensor for SENSOR.
     */
    private Welnovan mWelnovan;
    BluetoothDevice mBluetoothDevice;

    /**
     * Clicked from code by onSynchronizeDone one second after a cloud load finishes.
     */
    private FloatingActionButton mFloatingActionButton;

    private WelnovanCloud mWelnovanCloud;
    /**
     * Its eddystone flag is set by readAllValues from the beacon type read from the device.
     */
    private SettingsCommands settingsCommands = new SettingsCommands();

    /**
     * connectDevice clears both failure flags after it starts a connection.
     */
    boolean isConnectionFailed = false;
    /**
     * When set, onCloudError shows the failure text and connectDevice leaves the connect label
     * unchanged.
     */
    boolean isConnectionFailedLoadWelnovan = false;
    /**
     * Recomputed on each readAllValues from the advanced preference, and it is always true for
     * admins.
     */
    boolean isAdvancedMode = false;
    /**
     * Both role flags come from the stored login role in initialize; any role other than these two
     * exact strings leaves both false.
     */
    boolean isAdminMode = false;
    boolean isGroupAdminMode = false;

    SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor();

    /**
     * Hides reset and shows the sync item only when there is a scan item with a valid beacon id
     * that the cloud already holds, or when the user is an admin or group admin. For example, a
     * non-admin with a valid id the cloud does not know sees no sync item.
     */
    @Override
    public boolean onActivityCreateOptionsMenu(MainActivity mainActivity,
                                               Menu menu) {
        logger.debug("onActivityCreateOptionsMenu");

        MenuItem menuItemReset = menu.findItem(R.id.action_reset);
        menuItemReset.setVisible(false);

        MenuItem menuItemSynchronize = menu.findItem(R.id.action_sync);
        if (mInfoScannerItem == null
                || !Util.isValidBeaconId(mInfoScannerItem.getId())
                || !(MainReceiver.getWelnovanCloud().hasWelnovan(
                mInfoScannerItem.getId()) || isAdminMode || isGroupAdminMode)) {
            menuItemSynchronize.setVisible(false);

        } else {
            boolean isSynchronizing = mainActivity.isSynchronizing();
            boolean isSyncNeeded = sharedPreferencesEditor
                    .isLoginConfigDataModified();
            boolean isWelnovanDataDownloadNeeded = isWelnovanDataDownloadNeeded(mInfoScannerItem
                    .getId());

            logger.debug("onActivityCreateOptionsMenu: isSynchronizing="
                    + isSynchronizing + ", isSyncNeeded=" + isSyncNeeded
                    + ", welnovanId=" + mInfoScannerItem.getId()
                    + ", isWelnovanDataDownloadNeeded="
                    + isWelnovanDataDownloadNeeded);

            menuItemSynchronize.setVisible(true);

            menuItemSynchronize.setEnabled(!isSynchronizing);
            // Icon priority is download, then upload, then sync; if both a download and an upload
            // are pending, the download icon wins.
            int resIdIcon = isWelnovanDataDownloadNeeded ? R.drawable.ic_cloud_download_white_24dp
                    : isSyncNeeded ? R.drawable.ic_cloud_upload_white_24dp
                    : R.drawable.ic_cloud_sync_white_24dp;
            menuItemSynchronize.setIcon(resIdIcon);

            // Title priority puts a running sync first, so while syncing with a download pending
            // the title says running but the icon still shows download.
            int resIdTitle = isSynchronizing ? R.string.action_bar_sync_running
                    : isWelnovanDataDownloadNeeded ? R.string.action_bar_load_welnovan
                    : isSyncNeeded ? R.string.action_bar_sync_modified
                    : R.string.action_bar_sync_done;
            menuItemSynchronize.setTitle(resIdTitle);

            // Grey while syncing, yellow when an upload or download is pending, otherwise white.
            int resId = isSynchronizing ? R.color.welnovan_darkgrey : (isSyncNeeded || isWelnovanDataDownloadNeeded) ? R.color.welnovan_yellow
                    : R.color.welnovan_white;
            Drawable drawable = menuItemSynchronize.getIcon();
            if (drawable != null) {
                // mutate keeps the color filter from changing the drawable state shared with other
                // users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(
                        mContext.getResources().getColor(resId),
                        PorterDuff.Mode.SRC_IN);
            }
        }

        return true;
    }

    @Override
    public boolean onActivityOptionsItemSelected(MenuItem item) {
        // Locally modified login config takes priority and starts a full synchronize with status
        // display; otherwise only this device's data is requested by id. mInfoScannerItem is used
        // unchecked, which relies on the sync item being shown only when it is non-null.
        if (item.getItemId() == R.id.action_sync) {
            Bundle bundle = new Bundle();
            if (sharedPreferencesEditor.isLoginConfigDataModified()) {
                logger.debug("onActivityOptionsItemSelected: action_sync: sync modified");

                bundle.putBoolean("com.welnovan.configurator.EXTRA_SYNC_LOADDATA", true);
                bundle.putBoolean("com.welnovan.configurator.EXTRA_SYNC_SHOWSTATUS", true);
                ConfiguratorApp.getApp().sendInfoBroadcast(
                        "com.welnovan.configurator.ACTION_SYNCHRONIZE", bundle);
            } else {
                logger.debug("onActivityOptionsItemSelected: action_sync: load welnovan: "
                        + mInfoScannerItem.getId());
                bundle.putString("com.welnovan.configurator.EXTRA_WELNOVAN_ID",
                        mInfoScannerItem.getId());
                ConfiguratorApp.getApp().sendInfoBroadcast(
                        "com.welnovan.configurator.ACTION_LOADBLUKII", bundle);
            }
        }
        return true;
    }

    @Override
    public void onSynchronizeDone(String action) {
        logger.debug("onSynchronizeDone: action=" + action);
        // Only the two cloud load results trigger the delayed click; other actions are just
        // logged.
        if ("BLUKIICLOUD_LOADBLUKII".equals(action)
                || "BLUKIICLOUD_LOADDATA".equals(action)) {
            try {
                Runnable runnable = new Runnable() {
                    public void run() {
                        mFloatingActionButton.callOnClick();
                    }
                };
                // A Handler built without arguments posts to the Looper of the calling thread, so
                // the click runs 1000 ms later on that thread.
                Handler h = new Handler();
                h.postDelayed(runnable, 1000);
            } catch (Exception e) {
                logger.error("onSynchronizeDone.error: " + e.getMessage());
            }
        }
    }

    @Override
    public void onCloudError() {
        // Rewrites the connect label only when the last failure was flagged as a load failure.
        if (isConnectionFailedLoadWelnovan) {
            TextView textView = (TextView) mView
                    .findViewById(R.id.connect_label);
            textView.setText(R.string.configure_connect_failed);
        }
    }

    /**
     * Returns false, leaving mWelnovan unset, when the context, the active scan item or its
     * Bluetooth device is missing, or when the type is unknown. Callers must not connect after a
     * false result.
     */
    @Override
    public boolean initialize() {
        logger.debug("initialize");
        if (mContext == null) {
            logger.error("initialize: context=null");
            return false;
        }

        isAdminMode = "ADMIN".equals(sharedPreferencesEditor
                .getLoginUserRole());
        isGroupAdminMode = "GROUP_ADMIN".equals(sharedPreferencesEditor
                .getLoginUserRole());

        // The cloud is cached here for isDeviceUpToDate and setDeviceUpToDate.
        mWelnovanCloud = MainReceiver.getWelnovanCloud();

        mInfoScannerItem = MainReceiver.getActiveInfoScannerItem();
        if (mInfoScannerItem == null) {
            logger.error("initialize: no InfoScannerItem found");
            return false;
        }

        // Without a Bluetooth device nothing can be built or connected, so the method stops before
        // the type switch.
        mBluetoothDevice = mInfoScannerItem.getDiscoveryData().getDevice();
        if (mBluetoothDevice == null) {
            logger.error("initialize: no bluetoothDevice found");
            return false;
        }
        try {
            String type = mInfoScannerItem.getDiscoveryData().getType();
            // A null type makes the String switch throw NullPointerException, which the catch
            // turns into a false result just like an unknown type.
            switch (type) {
                case "BEACON_SMART":
                case "BEACON_SENSOR":
                    mWelnovan = new SmartBeacon(mContext, mBluetoothDevice);
                    break;
                case "KEY":
                    mWelnovan = new SmartKey(mContext, mBluetoothDevice);
                    break;
                case "SENSOR":
                    mWelnovan = new SmartSensor(mContext, mBluetoothDevice);
                    break;
                default:
                    // Throwing sends unknown types through the same catch and false return as
                    // construction errors.
                    throw new Exception("initialize: invalid module type");
            }
        } catch (Exception e) {
            logger.error("initialize.error: " + e.getMessage());
            return false;
        }

        // The cloud-values preference starts true; switchUpdateData changes it when the update
        // checkbox is used.
        mWelnovan.setReadingCloudValuesPreferred(true);

        return true;
    }

    /**
     * Returns false only for an unknown type, and in that case nothing is connected. Otherwise it
     * starts the connection, sets the connecting status, updates the label and clears both failure
     * flags.
     */
    private boolean connectDevice() {
        logger.info("connectDevice");
        Welnovan.OnConnectionListener onConnectionListener;
        String type = mInfoScannerItem.getDiscoveryData().getType();
        // The listener is chosen with the same type mapping as initialize, so the connection
        // callbacks match the class of mWelnovan.
        switch (type) {
            case "BEACON_SMART":
            case "BEACON_SENSOR":
                onConnectionListener = onSmartBeaconConnectionListener;
                break;

            case "KEY":
                onConnectionListener = onSmartKeyConnectionListener;
                break;

            case "SENSOR":
                onConnectionListener = onSmartSensorConnectionListener;
                break;

            default:
                logger.error("initialize: invalid module type");
                return false;
        }

        mWelnovan.connect(onConnectionListener);

        MainReceiver.setStatus(R.string.configure_isconnecting);

        // The load-failure flag is read here before it is cleared below; reversing the order would
        // always overwrite the failure text.
        if (!isConnectionFailedLoadWelnovan) {
            TextView textView = (TextView) mView
                    .findViewById(R.id.connect_label);
            textView.setText(mContext
                    .getString(R.string.configure_connect_wait));
        }
        isConnectionFailed = false;
        isConnectionFailedLoadWelnovan = false;
        return true;
    }

    /**
     * Needs mWelnovan, so it must only run after a successful initialize.
     */
    private void disconnectDevice() {
        logger.info("disconnectDevice");
        mWelnovan.disconnect();
    }

    /**
     * Resets the screen to its connect state: it fills id, description and type, shows only the
     * connect group, hides every other group, collapses four group icons and resets the buttons.
     */
    private void initView() {
        TextView textView = (TextView) mView
                .findViewById(R.id.device_name_value);
        textView.setText(mInfoScannerItem.getId());

        // A null description hides both the label and the value, so no empty row is shown.
        boolean hasDescription = (mInfoScannerItem.getDescription() != null);
        setVisibility(R.id.device_description_label, hasDescription ? View.VISIBLE
                : View.GONE);
        setVisibility(R.id.device_description_value, hasDescription ? View.VISIBLE
                : View.GONE);
        if (hasDescription) {
            textView = (TextView) mView
                    .findViewById(R.id.device_description_value);
            textView.setText(mInfoScannerItem.getDescription());
        }

        textView = (TextView) mView.findViewById(R.id.device_type_value);
        textView.setText(getTypeText(mInfoScannerItem.getDiscoveryData()));

        setVisibility(R.id.group_connect, View.VISIBLE);

        setVisibility(R.id.device_firmware_label, View.GONE);
        setVisibility(R.id.device_firmware_value, View.GONE);
        setVisibility(R.id.group_device, View.GONE);
        setVisibility(R.id.group_update, View.GONE);
        setVisibility(R.id.group_general, View.GONE);
        setVisibility(R.id.group_securebeacon, View.GONE);
        setVisibility(R.id.group_smartbeacon, View.GONE);
        setVisibility(R.id.group_ibeacon, View.GONE);
        setVisibility(R.id.group_eddystone_values, View.GONE);
        setVisibility(R.id.group_eddystone_actions, View.GONE);
        setVisibility(R.id.group_eventbeacon, View.GONE);
        setVisibility(R.id.group_actions, View.GONE);
        setVisibility(R.id.group_calibration, View.GONE);
        setVisibility(R.id.group_bluetooth, View.GONE);
        setVisibility(R.id.group_welnovan, View.GONE);
        setVisibility(R.id.group_smartkey, View.GONE);

        setGroupIconView("smartbeacon", false, false);
        setGroupIconView("ibeacon", false, false);
        setGroupIconView("eddystone_values", false, false);
        setGroupIconView("eventbeacon", false, false);

        resetButtons();
    }

    /**
     * BEACON_SMART is split into secure and smart labels. NOBLUKII gets a label even though
     * initialize rejects that type, and any other type gives an empty string.
     */
    private String getTypeText(DiscoveryData discoveryData) {
        switch (discoveryData.getType()) {
            case "BEACON_SMART":
                return discoveryData.isSecureBeacon() ? mContext
                        .getString(R.string.radar_type_beacon_secure) : mContext
                        .getString(R.string.radar_type_beacon_smart);
            case "BEACON_SENSOR":
                return mContext.getString(R.string.radar_type_beacon_sensor);
            case "KEY":
                return mContext.getString(R.string.radar_type_key);
            case "SENSOR":
                return mContext.getString(R.string.radar_type_sensor);
            case "NOBLUKII":
                return mContext.getString(R.string.radar_type_noblukii);
            default:
                return "";

        }
    }

    /**
     * Both up-to-date helpers read and write the cloud record keyed by the scan item's id.
     */
    private boolean isDeviceUpToDate() {
        return mWelnovanCloud.isWelnovanUpToDate(mInfoScannerItem.getId());
    }

    private void setDeviceUpToDate(boolean flag) {
        mWelnovanCloud.setWelnovanUpToDate(mInfoScannerItem.getId(), flag);
    }

    /**
     * Download is needed when the cloud holds only status data for the id; admins and group admins
     * also need it when the cloud has no entry at all. For example, an admin whose id is missing
     * gets true, while a non-admin in the same case gets false unless status-only is set.
     */
    private boolean isWelnovanDataDownloadNeeded(String welnovanId) {
        boolean isWelnovanDataDownloadNeeded = MainReceiver.getWelnovanCloud()
                .isStatusOnly(welnovanId);
        if (isAdminMode || isGroupAdminMode) {
            isWelnovanDataDownloadNeeded |= !MainReceiver.getWelnovanCloud()
                    .hasWelnovan(welnovanId);
        }
        return isWelnovanDataDownloadNeeded;
    }

    /**
     * Hides the connect group, shows the device group, forces the update group to refresh, fills
     * the type-specific groups, then fills the general, action and calibration groups for every
     * type.
     */
    private void readAllValues(boolean refreshData) {
        logger.info("readAllValues: refreshData=" + refreshData);

        mView.findViewById(R.id.group_device).requestFocus();

        isAdvancedMode = sharedPreferencesEditor.isAdvancedMode()
                || isAdminMode;
        setVisibility(R.id.group_connect, View.GONE);
        setVisibility(R.id.group_device, View.VISIBLE);
        updateGroup("device", true, false);

        setUpdateGroup(true);

        String type = mInfoScannerItem.getDiscoveryData().getType();
        switch (type) {
            case "BEACON_SMART":
            case "BEACON_SENSOR":
                String beaconType = getBeaconType();

                // An unknown beacon type sets a status and returns early, which also skips the
                // general groups below.
                if (beaconType == null) {
                    MainReceiver.setStatus(R.string.configure_unknown_beacon_type);
                    return;
                }

                // Only a beacon type of BEACON_SMART enables the Eddystone and event beacon
                // groups; other beacon types get just the smart beacon and iBeacon values.
                settingsCommands.eddystone = beaconType
                        .equals("BEACON_SMART");

                initSmartBeaconValues(refreshData);
                // These casts hold because initialize built a SmartBeacon for both beacon types.
                initIBeaconValues(((SmartBeacon) mWelnovan), refreshData);
                if (settingsCommands.eddystone) {
                    initEddystoneActions(((SmartBeacon) mWelnovan), refreshData);
                    initEddystoneValues(((SmartBeacon) mWelnovan), refreshData);
                    initEventBeaconValues(((SmartBeacon) mWelnovan), refreshData);
                }

                break;

            // Sensors have no type-specific group and go straight to the general groups.
            case "SENSOR":
                break;

            case "KEY":
                initSmartKeyValues(((SmartKey) mWelnovan), refreshData);
                break;

            default:
                logger.debug("readAllValues: invalid module type");
                break;
        }

        initGeneralValues(refreshData);
        initGeneralActions(refreshData);
        initCalibrationActions(refreshData);
    }

    /**
     * The group is wanted when the device supports the cloud and is not yet up to date. It changes
     * only when that wish differs from what is shown, or when force is set; for example, a visible
     * group hides as soon as the device is marked up to date.
     */
    private void setUpdateGroup(boolean force) {
        View view = mView.findViewById(R.id.group_update);
        // Returns quietly if the layout has no update group.
        if (view == null) {
            return;
        }
        boolean isActive = (view.getVisibility() == View.VISIBLE);
        boolean toActive = mWelnovan.isWelnovanCloudSupported()
                && !isDeviceUpToDate();

        if ((isActive != toActive) || force) {
            logger.debug("setUpdateGroup: set to "
                    + (toActive ? "visible" : "invisible"));

            view.setVisibility(toActive ? View.VISIBLE : View.GONE);
            if (toActive) {
                updateGroup("update", true, true);
                // Syncs the legend, button and checkbox with the stored cloud-values preference.
                switchUpdateData(mWelnovan.isReadingCloudValuesPreferred(), true);
            }
        } else {
            logger.debug("setUpdateGroup: view is still "
                    + (isActive ? "visible" : "invisible"));
        }
    }

    /**
     * Does nothing while the update group is hidden. Otherwise it sets the legend and button text
     * for the chosen source and stores the flag as mWelnovan's cloud-values preference; setCheck
     * also moves the checkbox.
     */
    public void switchUpdateData(boolean readDeviceServices, boolean setCheck) {
        logger.debug("switchUpdateData: updateDevice=" + readDeviceServices
                + ", setCheck=" + setCheck);
        if (mView.findViewById(R.id.group_update).getVisibility() != View.VISIBLE) {
            logger.debug("switchUpdateData: not visible");
            return;
        }
        TextView textView = (TextView) mView
                .findViewById(R.id.update_switch_legend);
        textView.setText(readDeviceServices ? R.string.configure_update_switch_legend_device
                : R.string.configure_update_switch_legend_cloud);

        Button button = (Button) mView.findViewById(R.id.update_button);
        button.setText(readDeviceServices ? R.string.configure_update_save_device
                : R.string.configure_update_save_cloud);

        mWelnovan.setReadingCloudValuesPreferred(readDeviceServices);

        if (setCheck) {
            // Detach the listener so that setting the state programmatically does not trigger it
            CheckBox checkBox = (CheckBox) mView
                    .findViewById(R.id.update_switch_check);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(readDeviceServices);
            // Reattaching after setChecked keeps later user taps handled.
            checkBox.setOnCheckedChangeListener(updateCheckListener);
        }

    }

    /**
     * On a user toggle it stores the new source without touching the checkbox again (setCheck
     * false), then rereads all values with refreshData true so the view shows the chosen source.
     */
    CompoundButton.OnCheckedChangeListener updateCheckListener
            = new CompoundButton.OnCheckedChangeListener() {

        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            switchUpdateData(isChecked, false);
            readAllValues(true);
        }
    };

}
