/*
 * Shows the details of the currently active scanned item from MainReceiver: signal, type, name and
 * MAC, then one group of rows per kind of advertised data (welnovan, key, sensors, iBeacon,
 * Eddystone service, URL, UID and TLM), each hidden when its data is absent. The fragment also
 * drives two floating buttons that belong to the hosting activity, an edit button and a spinning
 * loading indicator, and the toolbar sync item whose icon, title and colour reflect cloud and sync
 * state. initialize() requests the beacon's config by broadcast, onCreateView() and update()
 * redraw through updateView(), and onResume(), onSynchronizeDone() and onCloudError() refresh the
 * buttons. setContext() must supply a MainActivity before any view work, since strings, resources
 * and several casts go through mContext. The role flags read from the login preferences decide
 * which admin-only rows and cloud actions appear.
 */
package com.welnovan.configurator.general;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovan.configurator.R;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.model.ObjectBuilder;
import com.welnovan.configurator.preferences.SharedPreferencesEditor;
import com.welnovan.configurator.service.MainReceiver;
import com.welnovan.configurator.util.Logger;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.info.AxisData;
import com.welnovan.sdk.info.BeaconSensorData;
import com.welnovan.sdk.info.DiscoveryData;
import com.welnovan.sdk.info.EddystoneData;
import com.welnovan.sdk.info.IBeaconData;
import com.welnovan.sdk.info.KeyData;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class ShowItemFragment extends FragmentWrapper {
    private static final Logger logger = new Logger(ShowItemFragment.class);
    /**
     * True when the stored login role is exactly "ADMIN". It is read again in onCreateView and
     * initialize. It unlocks the service frame, frame error and Eddystone service rows and the
     * cloud sync item.
     */
    boolean isAdminMode = false;
    boolean isGroupAdminMode = false;
    /**
     * Both buttons are looked up in the activity's layout, not in this fragment's view. That is
     * why onDestroyView has to hide them explicitly.
     */
    FloatingActionButton floatingActionButton;
    FloatingActionButton fabLoading;
    ImageView remoteDataImage;
    /**
     * Set by setContext and cast to MainActivity in isSynchronizing and the edit click handler, so
     * it must be that activity and must be set before onCreateView runs updateView.
     */
    private Context mContext;
    SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor();
    /**
     * Static, so every instance shares and reconfigures the same animation. Going from 359 to 0
     * degrees around the view centre makes it spin counter-clockwise.
     */
    private static Animation rotate = new RotateAnimation(359, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");

        View view = inflater.inflate(R.layout.fragment_show_item, container, false);
        isAdminMode = "ADMIN".equals(sharedPreferencesEditor.getLoginUserRole());
        isGroupAdminMode = "GROUP_ADMIN".equals(sharedPreferencesEditor.getLoginUserRole());

        floatingActionButton = (FloatingActionButton) getActivity().findViewById(R.id.fab_edit);
        fabLoading = (FloatingActionButton) getActivity().findViewById(R.id.fab_loading);
        // The loading button is only an indicator, so it is disabled to ignore taps.
        fabLoading.setEnabled(false);
        // One full turn every 2000 ms at constant speed, repeated until the view is cleared.
        rotate.setDuration(2000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.startNow();
        fabLoading.setAnimation(rotate);
        remoteDataImage = (ImageView) view.findViewById(R.id.remote_data_image);
        // Stays hidden until initWelnovanCloudImage finds the beacon in the cloud.
        remoteDataImage.setVisibility(View.GONE);

        InfoScannerItem infoScannerItem = getInfoScannerItem();
        if(infoScannerItem == null || infoScannerItem.getDiscoveryData() == null) {
            logger.error("updateView: infoScannerItem=null");
        } else {
            updateView(view, infoScannerItem);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        logger.debug("onDestroyView");
        floatingActionButton.hide();
        fabLoading.hide();
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        logger.debug("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        logger.debug("onResume");
        updateFloatingButton(getInfoScannerItem());
        super.onResume();
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
    }

    @Override
    public void onSynchronizeDone(String text) {
        logger.debug("onSynchronizeDone");
        updateFloatingButton(getInfoScannerItem());
    }

    @Override
    public void onCloudError() {
        logger.debug("cloudError");
        updateFloatingButton(getInfoScannerItem());
    }

    @Override
    public boolean initialize() {
        isAdminMode = "ADMIN".equals(sharedPreferencesEditor.getLoginUserRole());
        isGroupAdminMode = "GROUP_ADMIN".equals(sharedPreferencesEditor.getLoginUserRole());
        InfoScannerItem infoScannerItem = getInfoScannerItem();
        if(infoScannerItem == null || infoScannerItem.getDiscoveryData() == null) {
            logger.error("initialize: infoScannerItem=null");
            return false;
        } else {
            if(MainReceiver.getWelnovanCloud().hasWelnovan(infoScannerItem.getId()) || isAdminMode || isGroupAdminMode) {
                Bundle loadBundle = new Bundle();
                loadBundle.putString("com.welnovan.configurator.EXTRA_WELNOVAN_ID", infoScannerItem.getId());
                ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_LOADBLUKII", loadBundle);
                logger.debug("initialize: load welnovan config data");
            } else {
                logger.debug("initialize: welnovan config data not available");
            }
        }
        return true;
    }

    @Override
    public void update() {
        // getView() is null before onCreateView and after the view is destroyed, so update is then
        // a no-op.
        View view = getView();
        if(view != null) {
            InfoScannerItem infoScannerItem = getInfoScannerItem();
            if(infoScannerItem == null || infoScannerItem.getDiscoveryData() == null) {
                logger.error("updateView: infoScannerItem=null");
            } else {
                updateView(view, infoScannerItem);
            }
        }
    }


    @Override
    public String getTitle() {
        return ConfiguratorApp.getApp().getString(R.string.fragment_title_show_item);
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public boolean onActivityCreateOptionsMenu(MainActivity activity, Menu menu) {
        logger.debug("onActivityCreateOptionsMenu");
        menu.findItem(R.id.action_reset).setVisible(true);
        MenuItem item = menu.findItem(R.id.action_sync);

        if(getInfoScannerItem() != null && Util.isValidBeaconId(getInfoScannerItem().getId())) {
            if(MainReceiver.getWelnovanCloud().hasWelnovan(getInfoScannerItem().getId()) || isAdminMode || isGroupAdminMode) {
                boolean isSynchronizing = activity.isSynchronizing();
                boolean isSyncNeeded = sharedPreferencesEditor.isLoginConfigDataModified();
                boolean isWelnovanDataDownloadNeeded = MainReceiver.getWelnovanCloud().isStatusOnly(getInfoScannerItem().getId());
                if (isAdminMode || isGroupAdminMode) {
                    // Admins and group admins may fetch beacons the cloud does not list yet, so a
                    // missing entry also counts as needing a download.
                    isWelnovanDataDownloadNeeded |= !MainReceiver.getWelnovanCloud().hasWelnovan(getInfoScannerItem().getId());
                }
                logger.debug("onActivityCreateOptionsMenu: isSynchronizing=" + isSynchronizing + ", isSyncNeeded=" + isSyncNeeded + ", welnovanId=" + getInfoScannerItem().getId() + ", isWelnovanDataDownloadNeeded=" + isWelnovanDataDownloadNeeded);

                item.setVisible(true);
                item.setEnabled(!isSynchronizing);
                item.setIcon(isWelnovanDataDownloadNeeded ? R.drawable.ic_cloud_download_white_24dp : (isSyncNeeded ? R.drawable.ic_cloud_upload_white_24dp : R.drawable.ic_cloud_sync_white_24dp));
                item.setTitle(isSynchronizing ? R.string.action_bar_sync_running : (isWelnovanDataDownloadNeeded ? R.string.action_bar_load_welnovan : (isSyncNeeded ? R.string.action_bar_sync_modified : R.string.action_bar_sync_done)));
                // Dark grey while a sync runs, yellow when an upload or download is pending, white
                // when everything is in step.
                int resId = isSynchronizing ? R.color.welnovan_darkgrey : ((isSyncNeeded || isWelnovanDataDownloadNeeded) ? R.color.welnovan_yellow : R.color.welnovan_white);
                Drawable drawable = item.getIcon();
                if(drawable != null) {
                    // mutate() gives this icon its own drawable state, so tinting it does not
                    // recolour other users of the same drawable resource.
                    drawable.mutate();
                    drawable.setColorFilter(mContext.getResources().getColor(resId), PorterDuff.Mode.SRC_IN);
                }
            } else {
                item.setVisible(false);
            }
        } else {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onActivityOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reset:
                logger.debug("onActivityOptionsItemSelected: action_reset");
                ObjectBuilder.resetInfoScannerItemByReflection(getInfoScannerItem());
                update();
                break;
            case R.id.action_sync:
                Bundle syncBundle = new Bundle();
                if(sharedPreferencesEditor.isLoginConfigDataModified()) {
                    logger.debug("onActivityOptionsItemSelected: action_sync: sync modified");
                    syncBundle.putBoolean("com.welnovan.configurator.EXTRA_SYNC_LOADDATA", true);
                    syncBundle.putBoolean("com.welnovan.configurator.EXTRA_SYNC_SHOWSTATUS", true);
                    ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_SYNCHRONIZE", syncBundle);
                } else {
                    logger.debug("onActivityOptionsItemSelected: action_sync: load welnovan: " + getInfoScannerItem().getId());
                    syncBundle.putString("com.welnovan.configurator.EXTRA_WELNOVAN_ID", getInfoScannerItem().getId());
                    ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_LOADBLUKII", syncBundle);
                }
                toggleFloatingActionButton(true);
                break;
        }
        return true;
    }

    private boolean isSynchronizing() {
        // Relies on mContext being the MainActivity passed to setContext.
        return ((MainActivity) mContext).isSynchronizing();
    }

    private InfoScannerItem getInfoScannerItem() {
        // The item is fetched fresh on each call rather than cached, so every method works on
        // whichever item is active at that moment.
        return MainReceiver.getActiveInfoScannerItem();
    }

    private void toggleFloatingActionButton(boolean showLoadingButton) {
        // Keeps exactly one of the two buttons visible: the spinner while loading, the edit button
        // otherwise.
        if(showLoadingButton) {
            floatingActionButton.hide();
            fabLoading.show();
        } else {
            fabLoading.hide();
            floatingActionButton.show();
        }
    }

    /**
     * Has three outcomes. For "NOBLUKII" items both buttons are hidden. While a sync runs only the
     * spinner shows. Otherwise the spinner is dropped and the edit button is shown with a click
     * handler. A null item is logged and leaves the buttons as they are.
     */
    private void updateFloatingButton(final InfoScannerItem infoScannerItem) {
        logger.debug("updateFloatingButton");
        if(infoScannerItem == null) {
            logger.error("updateFloatingButton: infoScannerItem is null");
            return;
        }
        final String welnovanType = infoScannerItem.getDiscoveryData().getType();
        if(isSynchronizing() || welnovanType.equals("NOBLUKII")) {
            logger.debug("updateFloatingButton hide");
            if(!welnovanType.equals("NOBLUKII")) {
                toggleFloatingActionButton(true);
            } else {
                floatingActionButton.hide();
                fabLoading.hide();
            }
        } else {
            if(fabLoading.isShown()) {
                fabLoading.hide();
            }
            logger.debug("updateFloatingButton show");
            // The click handler is only replaced when the button was hidden or disabled, so it
            // keeps the welnovanType captured when it was last set.
            if(!floatingActionButton.isShown() || !floatingActionButton.isEnabled()) {
                toggleFloatingActionButton(false);
                // On click the active item is re-read and a configure fragment is chosen from the
                // captured type. That fragment gets mContext and must initialize successfully
                // before it replaces this one; any other outcome broadcasts an error toast.
                floatingActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InfoScannerItem infoScannerItem = getInfoScannerItem();
                        if(infoScannerItem == null || infoScannerItem.getDiscoveryData() == null) {
                            logger.error("updateView: infoScannerItem=null");
                        } else {
                            MainActivity activity = (MainActivity) mContext;
                            FragmentWrapper fragment = getConfigureItemView(welnovanType);
                            if(fragment != null) {
                                fragment.setContext(mContext);
                                if(fragment.initialize()) {
                                    // Returning here skips the error toast below, which covers
                                    // both a null fragment and a failed initialize.
                                    activity.setFragment(fragment);
                                    return;
                                }
                            }
                            // send error
                            Bundle bundle = new Bundle();
                            bundle.putString("com.welnovan.configurator.EXTRA_TOASTTEXT", mContext.getString(R.string.configure_init_error));
                            ConfiguratorApp.getApp().sendInfoBroadcast("com.welnovan.configurator.ACTION_DISPLAYTOAST", bundle);
                            logger.error("cannot init ConfigureItemFragment");
                        }
                    }
                });
            }
        }
    }

    /**
     * ConfigureItemFragment is used only when the old-view preference is off and the type is
     * "BEACON_SMART" or "BEACON_SENSOR". Every other non-null type, including "KEY" and "SENSOR",
     * gets ConfigureItemFragmentOld, and a null type returns null.
     */
    private FragmentWrapper getConfigureItemView(String welnovanType) {
        if (welnovanType == null) {
            return null;
        }
        return (!sharedPreferencesEditor.isOldConfigView() && (welnovanType.equals("BEACON_SMART") || welnovanType.equals("BEACON_SENSOR"))) ? new ConfigureItemFragment() : new ConfigureItemFragmentOld();
    }

    /**
     * The small cloud icon appears only for a valid beacon id the cloud knows. No config data
     * gives upload in yellow; config present and up to date gives done in blue; config present but
     * outdated gives download in yellow.
     */
    private void initWelnovanCloudImage(View view, InfoScannerItem infoScannerItem) {
        if(remoteDataImage == null) {
            logger.error("initWelnovanCloudImage: image not defined");
            return;
        }
        WelnovanCloud welnovanCloud = MainReceiver.getWelnovanCloud();
        if(Util.isValidBeaconId(infoScannerItem.getId()) && welnovanCloud.hasWelnovan(infoScannerItem.getId())) {
            remoteDataImage.setVisibility(View.VISIBLE);
            boolean noConfigData = !welnovanCloud.hasConfigData(infoScannerItem.getId());
            boolean isUpToDate = welnovanCloud.isWelnovanUpToDate(infoScannerItem.getId());
            int imageResource = noConfigData ? R.drawable.ic_cloud_upload_white_18dp : (isUpToDate ? R.drawable.ic_cloud_done_white_18dp : R.drawable.ic_cloud_download_white_18dp);
            int colorResource = noConfigData || !isUpToDate ? R.color.welnovan_yellow : R.color.welnovan_blue;
            int color = mContext.getResources().getColor(colorResource);
            remoteDataImage.setImageResource(imageResource);
            remoteDataImage.setColorFilter(color);
        } else {
            remoteDataImage.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the general rows, then each data group, which shows or hides itself. It finishes by
     * refreshing the floating buttons and the cloud status icon.
     */
    private void updateView(View view, InfoScannerItem infoScannerItem) {
        logger.debug("updateView");
        updateGlobalValues(view, infoScannerItem);
        updateWelnovanValues(view, infoScannerItem.getDiscoveryData());
        updateKeyValues(view, infoScannerItem.getDiscoveryData());
        updateBeaconSensorValues(view, infoScannerItem.getDiscoveryData());
        updateIBeaconValues(view, infoScannerItem.getDiscoveryData());
        updateEddystoneServiceValues(view, infoScannerItem.getDiscoveryData());
        updateEddystoneUrlValues(view, infoScannerItem.getDiscoveryData());
        updateEddystoneUidValues(view, infoScannerItem.getDiscoveryData());
        updateEddystoneTlmValues(view, infoScannerItem.getDiscoveryData());
        updateFloatingButton(infoScannerItem);
        initWelnovanCloudImage(view, infoScannerItem);
    }

    private void updateGlobalValues(View view, InfoScannerItem infoScannerItem) {
        // After three or more out-of-region counts the reading is forced to 0, which means out of
        // reach. Example: count 2 with rssi -70 shows -70; count 3 shows the out-of-reach text and
        // the outline icon. A reported rssi of exactly 0 is treated the same way.
        short rssi = infoScannerItem.getOutOfRegionCount() < 3 ? infoScannerItem.getDiscoveryData().getRssi() : 0;
        String rssiValue = (rssi == 0) ? null : String.valueOf(rssi);
        ImageView imageView = (ImageView) view.findViewById(R.id.rssi_image);
        imageView.setImageResource(getRssiImage(rssi, infoScannerItem.getDiscoveryData().isSecureBeacon()));
        setTextView(view, R.id.rssi_value, (rssiValue == null) ? getString(R.string.radar_filter_out_of_reach) : String.format(mContext.getString(R.string.radar_prefix_rssi), rssi), null, "");
        setTextView(view, R.id.general_type_value, getTypeText(infoScannerItem.getDiscoveryData()), null, "");
        setTextView(view, R.id.general_name_value, infoScannerItem.getId(), null, "");

        // The description label and value are hidden together when the item has no description.
        boolean showDescription = infoScannerItem.getDescription() != null;
        setVisibility(view, R.id.general_description_label, showDescription);
        setVisibility(view, R.id.general_description_value, showDescription);
        if(showDescription) {
            setTextView(view, R.id.general_description_value, infoScannerItem.getDescription(), null, "");
        }
        setTextView(view, R.id.general_mac_value, infoScannerItem.getDiscoveryData().getMacAddress(), null, "");
    }

    /**
     * The whole group is hidden for "NOBLUKII" items. Each numeric row passes the value that means
     * no reading (0 ms interval, Integer.MIN_VALUE battery, Short.MIN_VALUE power), which
     * setTextView renders as "--".
     */
    private void updateWelnovanValues(View view, DiscoveryData discoveryData) {
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.group_welnovan);
        if(discoveryData.getType().equals("NOBLUKII")) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            setTextView(view, R.id.welnovan_product_value, discoveryData.getProduct(), null, "");
            setTextView(view, R.id.welnovan_hardware_value, getHardwareText(discoveryData), null, "");
            setTextView(view, R.id.welnovan_firmware_value, discoveryData.getFirmware(), null, "");
            setTextView(view, R.id.welnovan_advinterval_value, discoveryData.getAdvInterval(), 0, "ms");
            setTextView(view, R.id.welnovan_battery_value, discoveryData.getBattery(), Integer.MIN_VALUE, "%");
            setTextView(view, R.id.welnovan_txpower_value, discoveryData.getTxPower(), Short.MIN_VALUE, "dBm");

            boolean isKey = discoveryData.getType().equals("KEY");
            // Service mode is shown to admins and for every "KEY" item; the service frame and
            // frame error rows are admin only.
            setVisibility(view, R.id.welnovan_servicemode_label, isAdminMode || isKey);
            setVisibility(view, R.id.welnovan_servicemode_value, isAdminMode || isKey);
            if(isAdminMode || isKey) {
                setTextView(view, R.id.welnovan_servicemode_value, discoveryData.isServiceMode() ? "yes" : "no", null, "");
            }

            setVisibility(view, R.id.welnovan_serviceframe_label, isAdminMode);
            setVisibility(view, R.id.welnovan_serviceframe_value, isAdminMode);

            setVisibility(view, R.id.welnovan_frameerrors_label, isAdminMode);
            setVisibility(view, R.id.welnovan_frameerrors_value, isAdminMode);

            if(isAdminMode) {
                // Read by method name through reflection. A failed or null lookup is not
                // Boolean.TRUE and therefore shows "no".
                setTextView(view, R.id.welnovan_serviceframe_value, Boolean.TRUE.equals(getReflectionValue(discoveryData, "isServiceFrameEnabled")) ? "yes" : "no", null, "");
                LinkedList<String> frameErrors = (LinkedList<String>) getReflectionValue(discoveryData, "getFrameWarnings");
                // -1 marks a list that could not be read and renders as "--". 0 renders as a
                // count, and only a positive count makes the rows open the detail dialog.
                int frameErrorsCount = (frameErrors==null) ? -1 : frameErrors.size();
                setTextView(view, R.id.welnovan_frameerrors_value, frameErrorsCount, -1, "");
                if(frameErrorsCount > 0) {
                    setFrameErrorsHandler(view);
                }
            }
        }
    }

    /**
     * The key group appears only when the discovery data carries key data.
     */
    private void updateKeyValues(View view, DiscoveryData discoveryData) {
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.group_key);
        KeyData keyData = discoveryData.getKeyData();
        if (keyData == null) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            setTextView(view, R.id.key_timesync_value, keyData.isTimeSync() ? "yes" : "no", null, "");
            setTextView(view, R.id.key_mode_value, keyData.getMode(), null, "");
            setTextView(view, R.id.key_buttonpushed_value, keyData.isButtonPushed() ? "yes" : "no", null, "");
        }
    }

    /**
     * The sensor group appears only with sensor data. Float.MIN_VALUE is Java's smallest positive
     * float, so only that exact value renders as "--" for temperature and air pressure.
     */
    private void updateBeaconSensorValues(View view, DiscoveryData discoveryData) {
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.group_sensors);
        BeaconSensorData beaconSensorData = discoveryData.getBeaconSensorData();
        if (beaconSensorData == null) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            setTextView(view, R.id.sensors_temperature_value, beaconSensorData.getTemperature(), Float.MIN_VALUE, "°C");
            setTextView(view, R.id.sensors_humidity_value, beaconSensorData.getHumidity(), Integer.MIN_VALUE, "%");
            setTextView(view, R.id.sensors_light_value, beaconSensorData.getLight(), Integer.MIN_VALUE, "lx");
            setTextView(view, R.id.sensors_airpressure_value, beaconSensorData.getAirPressure(), Float.MIN_VALUE, "hPa");
            String accelerationText = null;
            String tiltText = null;
            // Acceleration is shown per axis in mg together with each axis' tilt. Example: (0, 0,
            // 1000) gives tilts X=90.00°, Y=90.00°, Z=0.00°. Without acceleration both rows show
            // "--".
            if(beaconSensorData.getAcceleration() != null) {
                int x = beaconSensorData.getAcceleration().getX();
                int y = beaconSensorData.getAcceleration().getY();
                int z = beaconSensorData.getAcceleration().getZ();
                accelerationText = "X=" + x + " mg, Y=" + y + " mg, Z=" + z + " mg";
                // Locale.getDefault() makes the decimal separator follow the device settings.
                tiltText = String.format(Locale.getDefault(), "X=%.2f°, Y=%.2f°, Z=%.2f°", calculateTilt(x,y,z,'x'), calculateTilt(x,y,z,'y'), calculateTilt(x,y,z,'z'));
            }
            setTextView(view, R.id.sensors_acceleration_value, accelerationText, null, "");
            setTextView(view, R.id.sensors_tilt_value, tiltText, null, "");

            String magnetismText = null;
            // Magnetism is shown per axis in mGauss, or "--" when absent.
            AxisData magnetism = beaconSensorData.getMagnetism();
            if(magnetism != null) {
                magnetismText = "X=" + magnetism.getX() + " mGauss, Y=" + magnetism.getY() + " mGauss, Z=" + magnetism.getZ() + " mGauss";
            }
            setTextView(view, R.id.sensors_magnetism_value, magnetismText, null, "");
        }
    }

    /**
     * The iBeacon group appears only with iBeacon data; the UUID is shown in upper case.
     */
    private void updateIBeaconValues(View view, DiscoveryData discoveryData) {
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.group_ibeacon);
        IBeaconData iBeaconData = discoveryData.getiBeaconData();
        if (iBeaconData == null) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            setTextView(view, R.id.ibeacon_uuid_value, iBeaconData.getUuid().toString().toUpperCase(), null, "");
            setTextView(view, R.id.ibeacon_major_value, iBeaconData.getMajor(), Integer.MIN_VALUE, "");
            setTextView(view, R.id.ibeacon_minor_value, iBeaconData.getMinor(), Integer.MIN_VALUE, "");
            setTextView(view, R.id.ibeacon_measuredpower_value, iBeaconData.getMeasuredPower(), Short.MIN_VALUE, "dBm");
        }
    }

    private void updateEddystoneServiceValues(View view, DiscoveryData discoveryData) {
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.group_eddystone_service);
        EddystoneData eddystoneData = discoveryData.getEddystoneData();
        // Admin only, like the service frame row of the welnovan group.
        if(eddystoneData == null || !isAdminMode) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            // Read by reflection like the welnovan service frame, so any failure reads as "no".
            setTextView(view, R.id.eddystone_service_frame_value, Boolean.TRUE.equals(getReflectionValue(eddystoneData, "isServiceFrameEnabled")) ? "yes" : "no", null, "");
        }
    }

    /**
     * The URL group needs a URL. It shows the same Eddystone tx power that the UID group uses.
     */
    private void updateEddystoneUrlValues(View view, DiscoveryData discoveryData) {
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.group_eddystone_url);
        EddystoneData eddystoneData = discoveryData.getEddystoneData();
        if(eddystoneData == null || eddystoneData.getUrl() == null) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            setTextView(view, R.id.eddystone_url_url_value, eddystoneData.getUrl(), null, "");
            setTextView(view, R.id.eddystone_url_txpower_value, eddystoneData.getTxPower(), Short.MIN_VALUE, "dBm");
        }
    }

    /**
     * The UID group needs a namespace; the instance is shown as returned.
     */
    private void updateEddystoneUidValues(View view, DiscoveryData discoveryData) {
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.group_eddystone_uid);
        EddystoneData eddystoneData = discoveryData.getEddystoneData();
        if(eddystoneData == null || eddystoneData.getUidNamespace() == null) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            setTextView(view, R.id.eddystone_uid_namespace_value, eddystoneData.getUidNamespace(), null, "");
            setTextView(view, R.id.eddystone_uid_instance_value, eddystoneData.getUidInstance(), null, "");
            setTextView(view, R.id.eddystone_uid_txpower_value, eddystoneData.getTxPower(), Short.MIN_VALUE, "dBm");
        }
    }

    /**
     * A battery of Integer.MIN_VALUE means no TLM data and hides the group. A battery of 0 shows
     * the USB power text; any other value is shown in mV. Packets and active time are scaled to a
     * readable unit, and a scaled value of 0 renders as "--".
     */
    private void updateEddystoneTlmValues(View view, DiscoveryData discoveryData) {
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.group_eddystone_tlm);
        EddystoneData eddystoneData = discoveryData.getEddystoneData();
        if (eddystoneData == null || eddystoneData.getBattery() == Integer.MIN_VALUE) {
            relativeLayout.setVisibility(View.GONE);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            setTextView(view, R.id.eddystone_tlm_temperature_value, eddystoneData.getTemperature(), Float.MIN_VALUE, "°C");
            if(eddystoneData.getBattery() == 0) {
                setTextView(view, R.id.eddystone_tlm_battery_value, mContext.getString(R.string.show_eddystone_tlm_battery_usbpower), null, "");
            } else {
                setTextView(view, R.id.eddystone_tlm_battery_value, eddystoneData.getBattery(), Integer.MIN_VALUE, "mV");
            }
            NumberUnit<Float> packetsNumberUnit = formatBigNumber(eddystoneData.getPackets());
            setTextView(view, R.id.eddystone_tlm_packets_value, packetsNumberUnit.number, 0f, packetsNumberUnit.unit);
            NumberUnit<Float> activeTimeNumberUnit = formatActiveTime(eddystoneData.getActiveTime());
            setTextView(view, R.id.eddystone_tlm_activetime_value, activeTimeNumberUnit.number, 0f, activeTimeNumberUnit.unit);
        }
    }

    /**
     * Scales seconds to the largest unit whose threshold it reaches, with months taken as 30 days
     * and years as 360 days. It then rounds to two decimals. Example: 90000 s is at least 86400
     * and below 2592000, so 90000 / 86400 = 1.0416 becomes 1.04 Days.
     */
    private NumberUnit<Float> formatActiveTime(float activeTime) {
        String unit;
        if (activeTime < 60) {
            unit = "Seconds";
        } else if (activeTime < 3600) {
            activeTime /= 60;
            unit = "Minutes";
        } else if (activeTime < 86400) {
            activeTime /= 60 * 60;
            unit = "Hours";
        } else if (activeTime < 2592000) {
            activeTime /= 60 * 60 * 24;
            unit = "Days";
        } else if (activeTime < 31104000) {
            activeTime /= 60 * 60 * 24 * 30;
            unit = "Months";
        } else {
            activeTime /= 60 * 60 * 24 * 30 * 12;
            unit = "Years";
        }
        // Multiplying by 100, rounding and dividing by 100 keeps two decimal places.
        activeTime = Math.round(activeTime * 100f) / 100f;
        return new NumberUnit<>(activeTime, unit);
    }

    /**
     * Scales a count to thousand, million or billion with two decimals. Example: 1500 gives 1.5
     * thousand and 1234567 gives 1.23 million. At the boundaries, exactly 1000 stays unscaled,
     * 1000000 becomes 1.0 million, and 1000000000 stays in millions as 1000.0.
     */
    private NumberUnit<Float> formatBigNumber(long bigNumber) {
        String unit;
        float nominator;
        if(bigNumber <= 1000) {
            unit = "";
            nominator = bigNumber;
        } else if(bigNumber < 1000000) {
            unit = "thousand";
            nominator = bigNumber / 1000f;
        } else if(bigNumber <= 1000000000) {
            unit = "million";
            nominator = bigNumber / 1000000f;
        } else {
            unit = "billion";
            nominator = bigNumber / 1000000000f;
        }
        nominator = Math.round(nominator * 100f) / 100f;
        return new NumberUnit<>(nominator, unit);
    }

    /**
     * Maps the type string to its localized label. "BEACON_SMART" has a separate secure label, and
     * unknown types give an empty string.
     */
    private String getTypeText(DiscoveryData discoveryData) {
        switch (discoveryData.getType()) {
            case "NOBLUKII":
                return mContext.getString(R.string.radar_type_noblukii);
            case "KEY":
                return mContext.getString(R.string.radar_type_key);
            case "SENSOR":
                return mContext.getString(R.string.radar_type_sensor);
            case "BEACON_SMART":
                return discoveryData.isSecureBeacon() ? mContext.getString(R.string.radar_type_beacon_secure) : mContext.getString(R.string.radar_type_beacon_smart);
            case "BEACON_SENSOR":
                return mContext.getString(R.string.radar_type_beacon_sensor);
            default:
                return "";
        }
    }

    /**
     * The configured level minimums are checked from strongest to weakest with a strict
     * greater-than, so a reading equal to a minimum falls to the next lower level. 0, or anything
     * at or below the level-1 minimum, gives the outline icon. Each result has a lock variant for
     * secure beacons.
     */
    private int getRssiImage(short rssi, boolean isSecure) {
        final int defaultImage = R.drawable.ic_wifi_strength_outline_black_24dp;
        final int defaultSecureImage = R.drawable.ic_wifi_strength_lock_outline_black_24dp;
        if (rssi == 0) {
            return isSecure ? defaultSecureImage : defaultImage;
        }
        if (rssi > mContext.getResources().getInteger(R.integer.default_blestate4_rssi_min)) {
            return isSecure ? R.drawable.ic_wifi_strength_4_lock_black_24dp : R.drawable.ic_wifi_strength_4_black_24dp;
        } else if (rssi > mContext.getResources().getInteger(R.integer.default_blestate3_rssi_min)) {
            return isSecure ? R.drawable.ic_wifi_strength_3_lock_black_24dp : R.drawable.ic_wifi_strength_3_black_24dp;
        } else if (rssi > mContext.getResources().getInteger(R.integer.default_blestate2_rssi_min)) {
            return isSecure ? R.drawable.ic_wifi_strength_2_lock_black_24dp : R.drawable.ic_wifi_strength_2_black_24dp;
        } else if (rssi > mContext.getResources().getInteger(R.integer.default_blestate1_rssi_min)) {
            return isSecure ? R.drawable.ic_wifi_strength_1_lock_black_24dp : R.drawable.ic_wifi_strength_1_black_24dp;
        }
        return isSecure ? defaultSecureImage : defaultImage;
    }

    /**
     * Calls the named method on source through ObjectBuilder. Any exception is logged and turned
     * into null, so callers treat a failed lookup as a missing value.
     */
    private Object getReflectionValue(Object source, String methodName) {
        Object value = null;
        try {
            value = ObjectBuilder.invokeMethod(source, methodName, null, null);
        } catch(Exception e) {
            logger.error("updateWelnovanValues.getReflectionValue.error: " + e.getMessage());
        }
        return value;
    }

    /**
     * Builds text such as "3 (1010-005)" from the hardware number, or "9 (--)" for numbers not in
     * the table. 0 gives null, and a failed reflective read makes the int cast throw, which is
     * caught and also leaves null; setTextView shows either as "--".
     */
    private String getHardwareText(DiscoveryData discoveryData) {
        String rc = null;
        try {
            int hardware = (int) getReflectionValue(discoveryData, "getHardware");
            rc = String.valueOf(hardware) + " (";
            switch(hardware) {
                // no hardware version
                case 0:
                    rc = null;
                    break;
                case 1:
                    rc += "1010-004";
                    break;
                case 2:
                    rc += "1011-005";
                    break;
                case 3:
                    rc += "1010-005";
                    break;
                case 4:
                    rc += "1011-006";
                    break;
                case 5:
                    rc += "1011-007";
                    break;
                default:
                    rc += "--";
                    break;
            }
            if(rc != null) {
                rc += ")";
            }
        } catch (Exception e) {
            logger.error("updateWelnovanValues.getHardware.error: " + e.getMessage());
        }
        return rc;
    }

    /**
     * Returns the angle in degrees between the chosen axis and the whole acceleration vector,
     * acos(component / length). Example: (0, 0, 1000) for 'z' is acos(1) = 0°. An unrecognised
     * axis letter leaves the component at 0, giving 90°. For (0, 0, 0) the ratio is NaN, so no
     * exception occurs and the result is NaN.
     */
    private double calculateTilt(int x, int y, int z, char axisIndex) {
        double rc = 0;
        int g = 0;
        switch(axisIndex) {
            case 'x':
                g = x;
                break;
            case 'y':
                g = y;
                break;
            case 'z':
                g = z;
                break;
        }
        try {
            double divisor = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2));
            double acos = Math.acos((double) g / divisor);
            rc = acos * 180 / Math.PI;
        } catch (Exception e) {
            logger.error("calculateTilt.error: " + e.getMessage());
        }
        return rc;
    }

    /**
     * Re-reads the warnings at click time and counts duplicates, so the dialog lists lines such as
     * "2x: text". The lines follow HashMap iteration order. The dialog activity is started from
     * mContext with FLAG_ACTIVITY_NEW_TASK and FLAG_ACTIVITY_CLEAR_TOP.
     */
    View.OnClickListener frameErrorsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                LinkedList<String> frameErrors = (LinkedList<String>) getReflectionValue(getInfoScannerItem().getDiscoveryData(), "getFrameWarnings");
                if(frameErrors != null && frameErrors.size() != 0) {
                    Map<String, Integer> errorMaps = new HashMap<>();
                    for (String frameError : frameErrors) {
                        int count = 1;
                        if(errorMaps.containsKey(frameError)) {
                            count += errorMaps.get(frameError);
                        }
                        errorMaps.put(frameError, count);
                    }
                    String dialogText = "";
                    for (Map.Entry<String, Integer> entry : errorMaps.entrySet()) {
                        dialogText += entry.getValue() + "x: " + entry.getKey() + "\n";
                    }

                    Intent i = new Intent(mContext, DialogActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("EXTRA_DIALOGTITLE", mContext.getString(R.string.show_welnovan_frameerrors));
                    i.putExtra("EXTRA_DIALOGTEXT", dialogText);
                    i.putExtra("EXTRA_POSBUTTONTEXT", mContext.getString(R.string.dialog_ok));
                    mContext.startActivity(i);
                }
            } catch (Exception e) {
                logger.error("frameErrorsListener.error: " + e.getMessage());
            }
        }
    };

    /**
     * Both the label and the value open the frame warnings dialog, so a tap anywhere on the row
     * works.
     */
    private void setFrameErrorsHandler(View view) {
        view.findViewById(R.id.welnovan_frameerrors_label).setOnClickListener(frameErrorsListener);
        view.findViewById(R.id.welnovan_frameerrors_value).setOnClickListener(frameErrorsListener);
    }

    /**
     * Shows "--" when value is the same reference as nullValue or equals it, and otherwise shows
     * value, a space and unit. Equality is Object.equals on boxed values, so the sentinel must box
     * to the same wrapper type as the value. For example, a Short reading matches only
     * Short.MIN_VALUE, and 85 with "%" shows "85 %".
     */
    private void setTextView(View view, int id, Object value, Object nullValue, String unit) {
        TextView textView = (TextView) view.findViewById(id);
        textView.setText((value == nullValue || value.equals(nullValue)) ? "--" : (value + " " + unit));
    }

    /**
     * GONE rather than INVISIBLE, so hidden rows take no space in the layout.
     */
    private void setVisibility(View view, int id, boolean isVisible) {
        view.findViewById(id).setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Pairs a scaled number with its unit label so the format helpers can return both to
     * setTextView.
     */
    private class NumberUnit<E> {
        public E number;
        public String unit;

        NumberUnit(E number, String unit) {
            this.number = number;
            this.unit = unit;
        }
    }
}
