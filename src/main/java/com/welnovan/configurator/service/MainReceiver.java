/*
 * Receives the app's command broadcasts and runs two background jobs: a Bluetooth discovery client
 * whose results are merged into a shared scanner map, and a cloud account whose login, push, load
 * and assign requests run one at a time from an action queue. start must run first; it creates the
 * client and the cloud object, points the cloud at the configured server, and, once permission is
 * granted, initializes discovery so that onInitialized can apply the scan settings stored in
 * preferences. Each batch of discovery results is merged into the static map on a pool thread,
 * then ACTION_OUTPUTELEMENT_LIST_UPDATED is broadcast so views read the map back through
 * getInfoScannerItemList and isInfoScannerItemFiltered. A cloud command fills the queue and runs
 * its head, and each successful callback runs the next entry, while an error result ends the chain
 * and broadcasts ACTION_CLOUD_ERROR. Preferences supply the settings and also store the login
 * state, config data string and last sync time.
 */
package com.welnovan.configurator.service;

import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.model.ObjectBuilder;
import com.welnovan.configurator.preferences.SharedPreferencesEditor;
import com.welnovan.configurator.util.Logger;
import com.welnovan.configurator.util.PermissionHelper;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.info.WelnovanClient;
import com.welnovan.sdk.info.DiscoveryData;
import com.welnovan.sdk.info.DiscoverySettings;
import com.welnovan.sdk.info.FeatureValidator;
import com.welnovan.sdk.info.OutputElement;
import com.welnovan.sdk.info.ResolveSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The scanner map, the filter values, the active MAC address and the cloud object are static, so
 * static readers and every instance share them; the discovery client, the cloud action queue and
 * the pending request arguments belong to the instance that start ran on.
 */
public class MainReceiver extends BroadcastReceiver {
    private final static Logger logger = new Logger(MainReceiver.class);
    /**
     * One editor shared by all instance methods; the static getInfoScannerItemList builds its own
     * editor instead.
     */
    private static SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor();

    /**
     * Matches the normalized id, for example "WELNOVAN B12345 0123456789AB": 6 + 1 + 1 + 5 + 1 + 12
     * = 26 characters. The last 12 characters, from index 14 on, are the MAC address used as the
     * map key.
     */
    public static final String WELNOVAN_PATTERN = "BLUKII\\s[BKS].{5}\\s[A-Za-z0-9]{12}";
    public static final int OUTOFREGION_TOLERANCE = 3;

    public static final String ACTION_PREFERENCE_CHANGED = "com.welnovan.configurator.ACTION_PREFERENCE_CHANGED";
    public static final String ACTION_DISPLAYTOAST = "com.welnovan.configurator.ACTION_DISPLAYTOAST";
    public static final String ACTION_START_INFOMANAGER = "com.welnovan.configurator.ACTION_START_INFOMANAGER";
    public static final String ACTION_MAIL_SENT = "com.welnovan.configurator.ACTION_MAIL_SENT";
    public static final String ACTION_START_SCAN = "com.welnovan.configurator.ACTION_START_SCAN";
    public static final String ACTION_STOP_SCAN = "com.welnovan.configurator.ACTION_STOP_SCAN";
    public static final String ACTION_LOGIN = "com.welnovan.configurator.ACTION_LOGIN";
    public static final String ACTION_LOADBLUKII = "com.welnovan.configurator.ACTION_LOADBLUKII";
    public static final String ACTION_RESET_CACHE = "com.welnovan.configurator.ACTION_RESET_CACHE";
    public static final String ACTION_SYNCHRONIZE = "com.welnovan.configurator.ACTION_SYNCHRONIZE";
    public static final String ACTION_SAVE_CONFIGDATA = "com.welnovan.configurator.ACTION_SAVE_CONFIGDATA";
    public static final String ACTION_ASSIGN_BLUKIIS = "com.welnovan.configurator.ACTION_ASSIGN_BLUKIIS";

    public static final String ACTION_CLOUD_ERROR = "com.welnovan.configurator.ACTION_CLOUD_ERROR";
    public static final String ACTION_STATUS_SET = "com.welnovan.configurator.ACTION_STATUS_SET";
    public static final String ACTION_OUTPUTELEMENT_LIST_UPDATED = "com.welnovan.configurator.ACTION_OUTPUTELEMENT_LIST_UPDATED";
    public static final String ACTION_SYNCHRONIZE_RUNNING = "com.welnovan.configurator.ACTION_SYNCHRONIZE_RUNNING";
    public static final String ACTION_SYNCHRONIZE_DONE = "com.welnovan.configurator.ACTION_SYNCHRONIZE_DONE";
    public static final String ACTION_ASSIGN_BLUKIIS_DONE = "com.welnovan.configurator.ACTION_ASSIGN_BLUKIIS_DONE";

    /**
     * Lists only the inbound command actions; the outbound ACTION_CLOUD_ERROR, ACTION_STATUS_SET
     * and the other result actions are left out, so a filter built from this array does not match
     * them.
     */
    public static final String[] INTENTFITLER_ACTIONS = {
        ACTION_PREFERENCE_CHANGED, ACTION_DISPLAYTOAST, ACTION_START_INFOMANAGER,
        ACTION_MAIL_SENT, ACTION_START_SCAN, ACTION_STOP_SCAN, ACTION_LOGIN, ACTION_LOADBLUKII,
        ACTION_RESET_CACHE, ACTION_SYNCHRONIZE, ACTION_SAVE_CONFIGDATA, ACTION_ASSIGN_BLUKIIS
    };

    public static final String EXTRA_PREFERENCE_KEY = "com.welnovan.configurator.EXTRA_PREFERENCE_KEY";
    public static final String EXTRA_TOASTTEXT = "com.welnovan.configurator.EXTRA_TOASTTEXT";
    /**
     * Carries the status text String for ACTION_STATUS_SET and the int assign count for
     * ACTION_ASSIGN_BLUKIIS_DONE.
     */
    public static final String EXTRA_STATUS = "com.welnovan.configurator.EXTRA_STATUS";
    /**
     * Holds a single id String for ACTION_LOADBLUKII and a String list of added ids for
     * ACTION_ASSIGN_BLUKIIS_DONE.
     */
    public static final String EXTRA_WELNOVAN_ID = "com.welnovan.configurator.EXTRA_WELNOVAN_ID";
    public static final String EXTRA_ORDERCODE = "com.welnovan.configurator.EXTRA_ORDERCODE";
    public static final String EXTRA_SYNC = "com.welnovan.configurator.EXTRA_SYNC";
    public static final String EXTRA_SYNC_LOADDATA = "com.welnovan.configurator.EXTRA_SYNC_LOADDATA";
    public static final String EXTRA_SYNC_SHOWSTATUS = "com.welnovan.configurator.EXTRA_SYNC_SHOWSTATUS";
    public static final String EXTRA_ACTION = "com.welnovan.configurator.EXTRA_ACTION";

    /**
     * Queue tokens; they are used only inside this class, to pick what doNextWelnovanCloudAction
     * runs and which done handler a callback reaches.
     */
    public static final String BLUKIICLOUD_LOGIN = "BLUKIICLOUD_LOGIN";
    public static final String BLUKIICLOUD_LOADBLUKII = "BLUKIICLOUD_LOADBLUKII";
    public static final String BLUKIICLOUD_LOADDATA = "BLUKIICLOUD_LOADDATA";
    public static final String BLUKIICLOUD_PUSHDATA = "BLUKIICLOUD_PUSHDATA";
    public static final String BLUKIICLOUD_ASSIGNINFOPOINTS = "BLUKIICLOUD_ASSIGNINFOPOINTS";

    /**
     * Set by initWelnovanCloud from the singleton getInstance and static, so getWelnovanCloud can
     * return it without an instance; it stays null until start has run.
     */
    private static WelnovanCloud mWelnovanCloud;
    private WelnovanClient mWelnovanClient;
    /**
     * Records that ACTION_START_SCAN came in before discovery was initialized; onInitialized
     * starts the scan and clears the flag.
     */
    private boolean startDiscoveryDelayed = false;
    /**
     * Stays false until the permission callback runs, so a start-scan request that arrives first
     * is not turned away as denied.
     */
    private boolean blePermissionDenied = false;

    /**
     * Keyed by MAC address; LinkedHashMap keeps insertion order, and every reader and writer locks
     * on this map object.
     */
    private static Map<String, InfoScannerItem> infoScannerMap = new LinkedHashMap<>();
    /**
     * Only the key is stored, so getActiveInfoScannerItem returns the current map entry, or null
     * after a reset.
     */
    private static String activeItemMacAddress;

    /**
     * Copies of the sensitivity and filter word, kept static so the static
     * isInfoScannerItemFiltered can read them; start and handlePreferenceChange refresh them.
     */
    private static int infoCloudSensitivity = 0;
    private static String filterWord = "";
    /**
     * Holds the argument of a queued load or assign request until its queue step runs; that step
     * reads it and then sets it to null.
     */
    private String tempWelnovanId;
    private String tempOrderCode;
    /**
     * Set by synchronizeData and cleared by loadDataDone, so only a sync that includes a load
     * shows the success status from loadDataDone.
     */
    private boolean showSyncStatus = false;

    /**
     * Discovery starts only after the asynchronous permission result, and the discovery settings
     * only after onInitialized, so a scan requested in the meantime is delayed through
     * startDiscoveryDelayed; any exception is logged and leaves the remaining setup undone.
     */
    public void start(final Context context) {
        try {
            mWelnovanClient = new WelnovanClient(context);
            initWelnovanCloud(context);
            // The request code passed here is returned to the listener but never checked there.
            new PermissionHelper().checkPermission(context, 2,
                new PermissionHelper.OnPermissionRequestListener() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, String permission,
                        boolean isPermissionGranted) {
                        // A denial is remembered so that later ACTION_START_SCAN broadcasts show
                        // the permission status instead of starting a scan.
                        blePermissionDenied = !isPermissionGranted;
                        if (isPermissionGranted) {
                            try {
                                // Called by reflection, so a client without this method only logs
                                // the error and discovery initialization still goes ahead.
                                ObjectBuilder.invokeMethod(mWelnovanClient, "setJobServiceSdkVersion",
                                    sharedPreferencesEditor.getJobServiceSdkVersion(), int.class);
                            } catch (Exception e) {
                                logger.error("Start.setJobServiceSdkVersion.error: " + e.getMessage());
                            }
                            mWelnovanClient.initDiscovery(welnovanDiscoveryListener);
                        }
                    }
                }
            );
            // These run without waiting for the permission result, so the filter works even before
            // discovery starts.
            infoCloudSensitivity = sharedPreferencesEditor.getInfoCloudSensitivity();
            filterWord = sharedPreferencesEditor.getRadarFilterWord();
        } catch (Exception e) {
            logger.error("MainReceiver.Start.error: " + e.getMessage());
        }
    }

    /**
     * Callback object for the client; onInitialized is where every scan setting is applied, and
     * onDiscoveryResult hands each batch to updateInfoScannerMap.
     */
    WelnovanClient.OnDiscoveryListener welnovanDiscoveryListener = new WelnovanClient.OnDiscoveryListener() {
        @Override
        public void onInitialized(Context context) {
            logger.info("WelnovanClient.onInitialized");
            DiscoverySettings discoverySettings = mWelnovanClient.getDiscoverySettings();
            discoverySettings.setRssiThreshold(sharedPreferencesEditor.getInfoCloudSensitivity());
            // The preference holds seconds and the setting takes milliseconds: a stored 5 becomes
            // 5000.
            discoverySettings.setScanDuration(sharedPreferencesEditor.getDiscoveryIntervalDuration() * 1000);
            discoverySettings.setScanDurationMaxCount(sharedPreferencesEditor.getDiscoveryIntervalDurationMaxCount());
            discoverySettings.setScanWaitDuration(0); // no wait interval
            discoverySettings.setForegroundScanType(2);
            discoverySettings.setBackgroundScanType(0);
            discoverySettings.setScreenOffScanType(0);
            discoverySettings.setScanNonBlukiis(true);
            discoverySettings.setScanBeaconSensorData(true);
            discoverySettings.setScanEddystoneData(true);
            discoverySettings.setScanIBeaconData(true);
            discoverySettings.setCalculatingRssiAverage(sharedPreferencesEditor.isCalculatingRssiAverage());

            // A scan mode string other than these three matches no case and leaves the client's
            // current scan mode unchanged; handlePreferenceChange repeats the same mapping when
            // the preference changes.
            switch (sharedPreferencesEditor.getScanMode()) {
                case "lowpower":
                    discoverySettings.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                    break;
                case "balanced":
                    discoverySettings.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                    break;
                case "lowlatency":
                    discoverySettings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    break;
            }

            ResolveSettings resolveSettings = mWelnovanClient.getResolveSettings();
            // Resolving is switched off except for secure beacons.
            resolveSettings.setResolveEnabled(false);
            resolveSettings.setResolveSecureBeaconEnabled(true);

            // Catches a start-scan request that arrived before initialization finished; clearing
            // the flag keeps a later initialization from starting a second time on its own.
            if (startDiscoveryDelayed) {
                logger.warn("WelnovanClient.onInitialized: start discovery delayed");
                mWelnovanClient.startDiscovery();
                startDiscoveryDelayed = false;
            }
        }

        @Override
        public void onDiscoveryStarted() {
            logger.debug("WelnovanClient.onDiscoveryStarted");
        }

        @Override
        public void onDiscoveryResult(final ArrayList<OutputElement> discoveryResultList) {
            logger.debug("WelnovanClient.onDiscoveryResult: Count=" + discoveryResultList.size());

            // Check used only when its preference is on: if results keep arriving while the app is
            // not in the foreground, a toast reports it.
            if (sharedPreferencesEditor.isCheckBackgroundScan()) {
                Context context = ConfiguratorApp.getApp().getApplicationContext();
                FeatureValidator featureValidator = new FeatureValidator(context);
                if (!featureValidator.isAppOnForeground()) {
                    displayToast(context, "ERROR: welnovan Configurator is scanning on background!");
                }
            }

            // update the scanner map off the calling thread
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // The lock on the map keeps readers such as getInfoScannerItemList from
                    // iterating while this batch is merged.
                    synchronized (infoScannerMap) {
                        updateInfoScannerMap(discoveryResultList);
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        public void onError(WelnovanClient.ErrorCode errorCode) {
            logger.error("WelnovanClient.onError: " + errorCode.toString());
            // Only these two error codes reach the status line; every other code is only logged.
            if (errorCode == WelnovanClient.ErrorCode.ERROR_DISCOVERY_BLUETOOTH_OFF
                || errorCode == WelnovanClient.ErrorCode.ERROR_DISCOVERY_STARTBLE_FAILED) {
                setStatus(R.string.radar_bluetooth_error);
            }
        }

        @Override
        public void onInfo(WelnovanClient.InfoCode infoCode) {
            logger.info("WelnovanClient.onInfo: " + infoCode.toString());
        }
    };

    /**
     * Takes the lock itself, unlike the update helpers, and then broadcasts the change so views
     * show an empty list.
     */
    private void resetInfoScannerMap() {
        synchronized (infoScannerMap) {
            infoScannerMap.clear();
        }
        ConfiguratorApp.getApp().sendInfoBroadcast(ACTION_OUTPUTELEMENT_LIST_UPDATED, null);
    }

    /**
     * The caller must hold the map lock. Every existing item first has its out-of-region count
     * raised, then each result in the batch is merged into the item stored under its MAC address,
     * gets its description from the cloud, and is put back into the map; one broadcast follows the
     * whole batch.
     */
    private void updateInfoScannerMap(final ArrayList<OutputElement> discoveryResultList) {
        if (discoveryResultList == null) {
            logger.warn("updateInfoScannerItemList: discoveryResultList=null");
        }
        // An empty map, on the first batch or after a reset, is seeded with the cloud's known ids
        // first so that scanned items can join them.
        if (infoScannerMap.isEmpty()) {
            updateInfoScannerMapRemoteItems();
        }
        // Runs once per batch, before merging, so an item missing from several batches in a row
        // builds up a higher count.
        for (InfoScannerItem infoScannerItem : infoScannerMap.values()) {
            infoScannerItem.increaseOutOfRegionCount();
        }
        for (OutputElement outputElement : discoveryResultList) {
            String macAddress = outputElement.getDiscoveryData().getMacAddress();
            logger.debug("updateInfoScannerMap.outputElement: mac=" + macAddress
                + ", id=" + outputElement.getId()
                + ", deviceName=" + outputElement.getDiscoveryData().getDeviceName());
            // The existing entry, or null for a new MAC, is passed in so the builder can reuse or
            // replace it; the sort-by-RSSI flag is fixed in the item here, which is why changing
            // that preference resets the map.
            InfoScannerItem infoScannerItem = ObjectBuilder.buildInfoScannerItemByReflection(
                infoScannerMap.get(macAddress),
                outputElement,
                sharedPreferencesEditor.isSortByRssi());
            try {
                // Looked up by reflection with the item's id; a failure is logged and the item
                // keeps its earlier description.
                String description = (String) ObjectBuilder.invokeMethod(mWelnovanCloud,
                    "getDescription",
                    infoScannerItem.getId(),
                    String.class);
                infoScannerItem.setDescription(description);
            } catch (Exception e) {
                logger.error("updateInfoScannerMapRemoteItems.getDescription.error: " + e.getMessage());
            }
            logger.debug("updateInfoScannerMap.infoScannerItem: mac=" + infoScannerItem.getDiscoveryData().getMacAddress()
                + ", id=" + infoScannerItem.getId()
                + ", description=" + infoScannerItem.getDescription()
                + ", deviceName=" + infoScannerItem.getDiscoveryData().getDeviceName());
            infoScannerMap.put(macAddress, infoScannerItem);
        }
        ConfiguratorApp.getApp().sendInfoBroadcast(MainReceiver.ACTION_OUTPUTELEMENT_LIST_UPDATED, null);
    }

    /**
     * The caller must hold the map lock. Ids of the expected shape are marked as cloud items: an
     * existing entry with the same MAC key gets the flag, and otherwise a new entry with no scan
     * data is added.
     */
    private void updateInfoScannerMapRemoteItems() {
        List<String> welnovanIdList = mWelnovanCloud.getWelnovanList();
        if (welnovanIdList != null) {
            for (String welnovanId : welnovanIdList) {
                // The pattern is tested on an uppercase copy, so lowercase input still matches;
                // for example a 26-character id whose first six letters form the pattern prefix,
                // then a space, B, K or S, five characters, a space and twelve alphanumerics.
                if (welnovanId != null && welnovanId.length() == 26 && welnovanId.toUpperCase().matches(WELNOVAN_PATTERN)) {
                    // The key is cut from the id as it was given, not from the uppercase copy.
                    String macAddress = welnovanId.substring(14, 26);
                    if (infoScannerMap.containsKey(macAddress)) {
                        infoScannerMap.get(macAddress).setCloudItem(true);
                    } else {
                        InfoScannerItem infoScannerItem = new InfoScannerItem(welnovanId, macAddress,
                            sharedPreferencesEditor.isSortByRssi());
                        try {
                            String description = (String) ObjectBuilder.invokeMethod(mWelnovanCloud,
                                "getDescription",
                                welnovanId,
                                String.class);
                            infoScannerItem.setDescription(description);
                        } catch (Exception e) {
                            logger.error("updateInfoScannerMapRemoteItems.getDescription.error: " + e.getMessage());
                        }
                        // Flags the new entry, so getInfoScannerItemList can show it in
                        // remote-only mode even though it has no scan data.
                        infoScannerItem.setCloudItem(true);
                        infoScannerMap.put(macAddress, infoScannerItem);
                    }
                }
            }
        }
    }

    /**
     * Pending WelnovanCloud actions, processed in order.
     */
    private List<String> welnovanCloudActionQueue = new ArrayList<>();

    /**
     * Each callback passes its result code on together with the queue token of the request that
     * finished, plus any callback data in order, so handleWelnovanCloudListener can pick the
     * matching done step.
     */
    private WelnovanCloud.OnWelnovanCloudListener onWelnovanCloudListener = new WelnovanCloud.OnWelnovanCloudListener() {
        @Override
        public void onLogin(byte result) {
            handleWelnovanCloudListener(result, BLUKIICLOUD_LOGIN);
        }

        @Override
        public void onLoadWelnovan(byte result) {
            handleWelnovanCloudListener(result, BLUKIICLOUD_LOADBLUKII);
        }

        @Override
        public void onLoadData(byte result) {
            handleWelnovanCloudListener(result, BLUKIICLOUD_LOADDATA);
        }

        @Override
        public void onPushData(byte result, Map<String, String> pushedData) {
            handleWelnovanCloudListener(result, BLUKIICLOUD_PUSHDATA, pushedData);
        }

        @Override
        public void onAssignBlukiis(byte result, int blukiisAssigned, List<String> addedWelnovanIds) {
            handleWelnovanCloudListener(result, BLUKIICLOUD_ASSIGNINFOPOINTS, blukiisAssigned, addedWelnovanIds);
        }
    };

    /**
     * Dispatches each inbound action to the matching start or handler method; an action that
     * matches no case is logged and ignored.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        logger.info("onReceive: " + intent.getAction());
        switch (intent.getAction()) {
            case ACTION_ASSIGN_BLUKIIS:
                startAssignNewBlukiis(intent.getStringExtra(EXTRA_ORDERCODE));
                break;
            case ACTION_DISPLAYTOAST:
                displayToast(context, intent.getStringExtra(EXTRA_TOASTTEXT));
                break;
            case ACTION_PREFERENCE_CHANGED:
                // A change broadcast without the key extra does nothing.
                if (intent.hasExtra(EXTRA_PREFERENCE_KEY)) {
                    String prefKey = intent.getStringExtra(EXTRA_PREFERENCE_KEY);
                    logger.info("prefkey: " + prefKey);
                    handlePreferenceChange(context, prefKey);
                }
                break;
            case ACTION_RESET_CACHE:
                resetInfoScannerMap();
                break;
            case ACTION_SAVE_CONFIGDATA:
                // The config data is stored only if the cloud data set was changed; the flag lets
                // a later sync know there is unpushed data, and with EXTRA_SYNC a push runs right
                // away with no load and no status text.
                if (mWelnovanCloud.isDataModified()) {
                    sharedPreferencesEditor.setLoginConfigDataModified(true);
                    sharedPreferencesEditor.setLoginConfigData(mWelnovanCloud.getWelnovanDataSetAsString());
                    if (intent.getBooleanExtra(EXTRA_SYNC, false)) {
                        synchronizeData(false, false);
                    }
                }
                break;
            case ACTION_LOADBLUKII:
                startLoadWelnovan(intent.getStringExtra(EXTRA_WELNOVAN_ID));
                break;
            case ACTION_LOGIN:
                startLogin();
                break;
            case ACTION_MAIL_SENT:
                // The extras use the plain keys TYPE and SUCCESS, and only type LOG produces a
                // toast.
                String type = intent.getStringExtra("TYPE");
                Boolean mailSuccess = intent.getBooleanExtra("SUCCESS", false);
                if (type != null) {
                    if (type.equals("LOG")) {
                        displayToast(context, (mailSuccess) ? "Logfiles successfully sent" : "Error sending logs");
                    }
                }
                break;
            case ACTION_START_INFOMANAGER:
                startInfoManager(context);
                break;
            case ACTION_START_SCAN:
                // A denial takes priority; if start has not run the client is null and the request
                // is ignored without a status.
                if (blePermissionDenied) {
                    setStatus(R.string.radar_location_permission_denied);
                } else if (mWelnovanClient != null) {
                    if (mWelnovanClient.isDiscoveryInitialized()) {
                        mWelnovanClient.startDiscovery();
                    } else {
                        // Not started yet; onInitialized will start the scan once the client is
                        // ready.
                        startDiscoveryDelayed = true;
                    }
                }
                break;
            case ACTION_STOP_SCAN:
                if (mWelnovanClient != null) {
                    mWelnovanClient.stopDiscovery();
                }
                break;
            case ACTION_SYNCHRONIZE:
                // Both extras default to false, which gives a push only, with no following load
                // and no success status from loadDataDone.
                boolean loadAfterPush = intent.getBooleanExtra(EXTRA_SYNC_LOADDATA, false);
                boolean showStatus = intent.getBooleanExtra(EXTRA_SYNC_SHOWSTATUS, false);
                synchronizeData(loadAfterPush, showStatus);
                break;
        }
    }

    public static WelnovanCloud getWelnovanCloud() {
        return mWelnovanCloud;
    }

    /**
     * Returns a new sorted list built under the map lock, so callers may use it freely while
     * discovery keeps updating the map.
     */
    public static ArrayList<InfoScannerItem> getInfoScannerItemList() {
        ArrayList<InfoScannerItem> result = new ArrayList<>();
        SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor();
        // Remote-only mode applies only when the user filter is on and a login is active;
        // otherwise only items that have been scanned at least once are listed, and cloud-only
        // entries are hidden.
        boolean showRemoteItemsOnly = sharedPreferencesEditor.isRadarFilterUser() && sharedPreferencesEditor.isLoginState();
        synchronized (infoScannerMap) {
            for (InfoScannerItem infoScannerItem : infoScannerMap.values()) {
                if ((!showRemoteItemsOnly && infoScannerItem.getDiscoveryData() != null)
                    || (showRemoteItemsOnly && infoScannerItem.isCloudItem())) {
                    result.add(infoScannerItem);
                }
            }
        }
        synchronized (result) {
            // Uses the natural ordering of InfoScannerItem.
            Collections.sort(result);
        }
        return result;
    }

    /**
     * Returns true to keep the item and false to drop it; the filter word is matched as a
     * case-insensitive substring of the id or description, and the RSSI must be at or above the
     * sensitivity.
     */
    public static synchronized boolean isInfoScannerItemFiltered(InfoScannerItem infoScannerItem) {
        boolean result = true;
        // false: exclude beacon from output (drop)
        // true: include beacon to output
        DiscoveryData discoveryData = infoScannerItem.getDiscoveryData();
        // An item with no scan data counts as RSSI 0, so it passes any sensitivity of 0 or below.
        int rssi = (discoveryData != null) ? discoveryData.getRssi() : 0;
        // filter word must match id or description
        boolean includeByFilterWord = true;
        // A null or empty word keeps every item as far as the word check goes.
        if (filterWord != null && !filterWord.isEmpty()) {
            includeByFilterWord = false;
            String blukiiname = infoScannerItem.getId();
            String description = infoScannerItem.getDescription();
            if (blukiiname != null && blukiiname.toUpperCase().contains(filterWord.toUpperCase())
                || description != null && description.toUpperCase().contains(filterWord.toUpperCase())) {
                includeByFilterWord = true;
            }
        }
        // Example: sensitivity -80 and RSSI -90 gives -80 > -90, so the item is dropped; with RSSI
        // -70 it is kept.
        if (!includeByFilterWord || infoCloudSensitivity > rssi) {
            result = false;
        }
        return result;
    }

    /**
     * Returns null when no address was set or when the item is no longer in the map.
     */
    public static InfoScannerItem getActiveInfoScannerItem() {
        synchronized (infoScannerMap) {
            return infoScannerMap.get(activeItemMacAddress);
        }
    }

    public static void setActiveInfoScannerItem(String macAddress) {
        logger.debug("setActiveInfoScannerItem: address: " + macAddress);
        activeItemMacAddress = macAddress;
    }

    /**
     * Builds a new filter on each call from the inbound action list.
     */
    public static IntentFilter getIntentFilterActions() {
        IntentFilter intentFilter = new IntentFilter();
        for (String action : INTENTFITLER_ACTIONS) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    /**
     * A text id of 0 sends an empty text, which clears the status; otherwise the resource is
     * formatted with formatArgs and broadcast in EXTRA_STATUS.
     */
    public static void setStatus(int statusTextId, Object... formatArgs) {
        String statusText = "";
        if (statusTextId != 0) {
            statusText = ConfiguratorApp.getApp().getString(statusTextId, formatArgs);
        }
        logger.debug("setStatus: " + statusText);
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_STATUS, statusText);
        ConfiguratorApp.getApp().sendInfoBroadcast(ACTION_STATUS_SET, bundle);
    }

    /**
     * private Functions
     */

    private void handlePreferenceChange(final Context context, final String preferenceKey) {
        // Applies the one preference named by the key to the live client or to the cached static
        // fields; keys without a case are ignored, and any exception, for example from a client
        // that start never created, is only logged.
        logger.debug("handlePreferenceChange: " + preferenceKey);
        if (preferenceKey == null || preferenceKey.isEmpty()) {
            return;
        }
        try {
            switch (preferenceKey) {
                case "pref_key_loglevel":
                    logger.setLogLevel(ConfiguratorApp.getApp().getLogLevelByName(sharedPreferencesEditor.getLogLevel()));
                    break;
                case "pref_key_sensitivity":
                    // Updates both the client's threshold and the static copy that
                    // isInfoScannerItemFiltered reads.
                    mWelnovanClient.getDiscoverySettings().setRssiThreshold(sharedPreferencesEditor.getInfoCloudSensitivity());
                    infoCloudSensitivity = sharedPreferencesEditor.getInfoCloudSensitivity();
                    break;
                case "pref_string_filterword":
                    logger.debug("FilterWord changed");
                    filterWord = sharedPreferencesEditor.getRadarFilterWord();
                    break;
                case "pref_key_sortbyrssi":
                    // Items store the sort flag when they are built, so the map is emptied and
                    // rebuilt from the next scan results.
                    resetInfoScannerMap();
                    break;
                case "pref_key_scan_duration": // seconds
                    // Seconds converted to milliseconds, the same as in onInitialized.
                    mWelnovanClient.getDiscoverySettings().setScanDuration(sharedPreferencesEditor.getDiscoveryIntervalDuration() * 1000);
                    break;
                case "pref_key_scan_duration_max_count":
                    mWelnovanClient.getDiscoverySettings().setScanDurationMaxCount(sharedPreferencesEditor.getDiscoveryIntervalDurationMaxCount());
                    break;
                case "pref_key_calculate_rssi_average":
                    mWelnovanClient.getDiscoverySettings().setCalculatingRssiAverage(sharedPreferencesEditor.isCalculatingRssiAverage());
                    break;
                case "pref_key_scanmode":
                    switch (sharedPreferencesEditor.getScanMode()) {
                        case "lowpower":
                            mWelnovanClient.getDiscoverySettings().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                            break;
                        case "balanced":
                            mWelnovanClient.getDiscoverySettings().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
                            break;
                        case "lowlatency":
                            mWelnovanClient.getDiscoverySettings().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                            break;
                    }
                    break;
                case "pref_key_infomanager":
                    // set corresponding server url for the server list
                    String serverUrl = getInfoManagerUrl(context, sharedPreferencesEditor.getInfoManager());
                    try {
                        ObjectBuilder.invokeMethod(mWelnovanCloud, "setServerUrl", serverUrl, String.class);
                        // Switching servers logs out, but only when setting the URL succeeded.
                        sharedPreferencesEditor.setLoginState(false);
                    } catch (Exception e) {
                        logger.error("onInitialized.error: failed to set server url");
                    }
                    break;
                case "pref_key_login_state":
                    // On login only the user role is copied from the cloud; on logout the stored
                    // config data, role, sync time and modified flag are cleared.
                    if (sharedPreferencesEditor.isLoginState()) {
                        if (mWelnovanCloud != null) {
                            sharedPreferencesEditor.setLoginUserRole(mWelnovanCloud.getUserRole());
                        }
                    } else {
                        sharedPreferencesEditor.setLoginConfigData(null);
                        sharedPreferencesEditor.setLoginUserRole(null);
                        // A last sync of 0 makes the next loadData do the full load instead of an
                        // incremental one.
                        sharedPreferencesEditor.setLoginLastSync(0);
                        sharedPreferencesEditor.setLoginConfigDataModified(false);
                        // The password survives logout only when saving the login is enabled.
                        if (!sharedPreferencesEditor.isLoginSave()) {
                            sharedPreferencesEditor.setLoginPassword(null);
                        }
                        resetInfoScannerMap();
                    }
                    break;
            }
        } catch (Exception e) {
            logger.error("handlePreferenceChange.Error: " + e.getMessage());
        }
    }

    /**
     * Posting to the main looper with a 10 ms delay lets callers on any thread, such as the
     * discovery callback, show a toast.
     */
    private void displayToast(final Context context, final String message) {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }, 10);
        } catch (Exception e) {
            logger.error("Error displayToast: " + e.getMessage());
        }
    }

    private void startInfoManager(Context context) {
        try {
            String serverUrl = getInfoManagerUrl(context, sharedPreferencesEditor.getInfoManager());
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(serverUrl));
            // Needed because the activity is started from a receiver or application context rather
            // than from an activity.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        } catch (Exception e) {
            logger.error("loading external browser failed: " + e.getMessage());
            displayToast(context, e.getMessage());
        }
    }

    /**
     * Called from start, so the cloud is ready before any broadcast is handled; if the login state
     * is already stored, a full sync with a load and status text starts at once.
     */
    private void initWelnovanCloud(Context context) {
        mWelnovanCloud = WelnovanCloud.getInstance();
        String serverUrl = getInfoManagerUrl(context, sharedPreferencesEditor.getInfoManager());
        try {
            ObjectBuilder.invokeMethod(mWelnovanCloud, "setServerUrl", serverUrl, String.class);
        } catch (Exception e) {
            logger.error("onInitialized.error: failed to set server url: " + e.getMessage());
        }
        if (sharedPreferencesEditor.isLoginState()) {
            synchronizeData(true, true);
        }
    }

    /**
     * Welnovan Cloud functions
     */

    private void startLogin() {
        // Clearing first drops any unfinished chain, so the queue holds exactly login followed by
        // a data load.
        welnovanCloudActionQueue.clear();
        welnovanCloudActionQueue.add(BLUKIICLOUD_LOGIN);
        welnovanCloudActionQueue.add(BLUKIICLOUD_LOADDATA);
        doNextWelnovanCloudAction();
    }

    /**
     * Results come back through onWelnovanCloudListener, and a success runs the next queued step.
     */
    private void login() {
        logger.debug("login");
        if (mWelnovanCloud == null) {
            logger.error("login: WelnovanCloud is null");
            return;
        }
        String name = sharedPreferencesEditor.getLoginUser();
        String password = sharedPreferencesEditor.getLoginPassword();
        String apiKey = ConfiguratorApp.getApp().getString(R.string.config_endpoint_apikey);
        mWelnovanCloud.login(name, password, apiKey, onWelnovanCloudListener);
    }

    /**
     * Setting the login state may trigger ACTION_PREFERENCE_CHANGED for pref_key_login_state,
     * which then stores the user role.
     */
    private void loginDone() {
        logger.debug("loginDone");
        sharedPreferencesEditor.setLoginState(true);
    }

    /**
     * Without a stored login nothing happens and no running broadcast is sent. Otherwise the
     * stored config data is loaded into the cloud, and the queue becomes an optional login, a
     * push, and with loadAfterPush a load; for example, when not authenticated and loadAfterPush
     * is true, the queue is LOGIN, PUSHDATA, LOADDATA.
     */
    private void synchronizeData(boolean loadAfterPush, boolean showStatus) {
        logger.debug("synchronizeData: loadAfterPush=" + loadAfterPush + ", showStatus=" + showStatus);
        if (sharedPreferencesEditor.isLoginState()) {
            ConfiguratorApp.getApp().sendInfoBroadcast(ACTION_SYNCHRONIZE_RUNNING, null);
            // The cloud data set is replaced with the stored string before pushing, so the push
            // sends what ACTION_SAVE_CONFIGDATA last saved.
            mWelnovanCloud.setWelnovanDataSetByString(sharedPreferencesEditor.getLoginConfigData());
            showSyncStatus = showStatus;
            welnovanCloudActionQueue.clear();
            // Login is queued only when the cloud object is not already authenticated.
            if (!mWelnovanCloud.isAuthenticated()) {
                logger.debug("synchronizeData: is not authenticated");
                welnovanCloudActionQueue.add(BLUKIICLOUD_LOGIN);
            }
            welnovanCloudActionQueue.add(BLUKIICLOUD_PUSHDATA);
            if (loadAfterPush) {
                welnovanCloudActionQueue.add(BLUKIICLOUD_LOADDATA);
            }
            doNextWelnovanCloudAction();
        } else {
            logger.debug("synchronizeData: on login");
        }
    }

    private void pushData() {
        logger.debug("pushData");
        if (mWelnovanCloud == null) {
            logger.error("pushData: WelnovanCloud is null");
            return;
        }
        mWelnovanCloud.pushData();
    }

    /**
     * The push counts as successful when at least one value in the result map equals OK; only then
     * is the modified flag cleared.
     */
    private void pushDataDone(Map<String, String> pushedData) {
        logger.debug("pushDataDone: pushedData.size="
            + ((pushedData == null) ? "null" : pushedData.size()));
        boolean success = (pushedData != null && pushedData.containsValue("OK"));
        if (success) {
            sharedPreferencesEditor.setLoginConfigDataModified(false);
        }
        // The PUSHDATA token was removed from the queue before this runs, so an empty queue means
        // no load follows; only then does the push finish the sync itself, since otherwise
        // loadDataDone does.
        if (welnovanCloudActionQueue.isEmpty()) {
            synchronizeDataDone(BLUKIICLOUD_PUSHDATA);
        }
        // A failed push with nothing queued still ends the sync but shows no success text.
        if (welnovanCloudActionQueue.isEmpty() && success) {
            setStatus(R.string.blukiicloud_synchronize_succeeded);
        }
    }

    /**
     * Requires a stored login; a null id or a secure beacon id returns before any broadcast or
     * queue change.
     */
    private void startLoadWelnovan(String welnovanId) {
        logger.debug("startLoadWelnovan: welnovanId=" + welnovanId);
        if (sharedPreferencesEditor.isLoginState()) {
            if (welnovanId == null || Util.isSecureBeaconId(welnovanId)) {
                logger.debug("startLoadWelnovan: welnovanId is secure device name => do nothing");
                return;
            }
            ConfiguratorApp.getApp().sendInfoBroadcast(ACTION_SYNCHRONIZE_RUNNING, null);
            // Kept until loadWelnovan runs, which may be after a login step.
            tempWelnovanId = welnovanId;
            welnovanCloudActionQueue.clear();
            if (!mWelnovanCloud.isAuthenticated()) {
                welnovanCloudActionQueue.add(BLUKIICLOUD_LOGIN);
            }
            welnovanCloudActionQueue.add(BLUKIICLOUD_LOADBLUKII);
            doNextWelnovanCloudAction();
        } else {
            logger.debug("startLoadWelnovan: on login");
        }
    }

    private void loadWelnovan() {
        logger.debug("loadWelnovan: welnovanId=" + tempWelnovanId);
        mWelnovanCloud.loadWelnovan(tempWelnovanId);
        // Cleared once used, so a later queue without a new start call cannot reuse the id.
        tempWelnovanId = null;
    }

    private void loadWelnovanDone() {
        logger.debug("loadWelnovanDone");
        setStatus(R.string.blukiicloud_loadblukii_succeeded);
        synchronizeDataDone(BLUKIICLOUD_LOADBLUKII);
    }

    /**
     * With a stored last sync time the incremental load is called with that timestamp; with 0 the
     * other overload gets the negated offline-sync flag, so an offline-sync setting of false
     * passes true.
     */
    private void loadData() {
        logger.debug("loadData");
        if (mWelnovanCloud == null) {
            logger.error("loadData: WelnovanCloud is null");
            return;
        }
        if (sharedPreferencesEditor.getLoginLastSync() != 0) {
            mWelnovanCloud.loadData(sharedPreferencesEditor.getLoginLastSync());
        } else {
            mWelnovanCloud.loadData(!sharedPreferencesEditor.isLoginSyncOffline());
        }
    }

    /**
     * Shows the success text only for a sync started with showStatus, then records the current
     * time as the base for the next incremental load.
     */
    private void loadDataDone() {
        logger.debug("loadDataDone");
        if (showSyncStatus) {
            setStatus(R.string.blukiicloud_synchronize_succeeded);
            showSyncStatus = false;
        }
        sharedPreferencesEditor.setLoginLastSync(System.currentTimeMillis());
        synchronizeDataDone(BLUKIICLOUD_LOADDATA);
    }

    /**
     * Shared ending of push, load and single-item load: broadcasts which action finished, saves
     * the cloud data set back to preferences, and marks or adds cloud items in the scanner map
     * under its lock.
     */
    private void synchronizeDataDone(String action) {
        logger.debug("synchronizeDataDone");
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_ACTION, action);
        ConfiguratorApp.getApp().sendInfoBroadcast(ACTION_SYNCHRONIZE_DONE, bundle);
        sharedPreferencesEditor.setLoginConfigData(mWelnovanCloud.getWelnovanDataSetAsString());
        synchronized (infoScannerMap) {
            updateInfoScannerMapRemoteItems();
        }
    }

    /**
     * Without the cloud, a login or an order code the request ends here without a running
     * broadcast; otherwise the queue is an optional login, the assignment, and a data load so the
     * new ids reach the scanner map.
     */
    private void startAssignNewBlukiis(String orderCode) {
        logger.debug("startAssignNewBlukiis");
        if (mWelnovanCloud == null) {
            logger.error("startAssignNewBlukiis: WelnovanCloud is null");
            return;
        }
        if (!sharedPreferencesEditor.isLoginState()) {
            logger.error("startAssignNewBlukiis: no login");
            return;
        }
        if (orderCode != null) {
            ConfiguratorApp.getApp().sendInfoBroadcast(ACTION_SYNCHRONIZE_RUNNING, null);
            tempOrderCode = orderCode;
            welnovanCloudActionQueue.clear();
            if (!mWelnovanCloud.isAuthenticated()) {
                welnovanCloudActionQueue.add(BLUKIICLOUD_LOGIN);
            }
            welnovanCloudActionQueue.add(BLUKIICLOUD_ASSIGNINFOPOINTS);
            welnovanCloudActionQueue.add(BLUKIICLOUD_LOADDATA);
            doNextWelnovanCloudAction();
        }
    }

    private void assignNewBlukiis() {
        logger.debug("assignNewBlukiis: tempOrderCode=" + tempOrderCode);
        if (mWelnovanCloud == null) {
            logger.error("assignNewBlukiis: WelnovanCloud is null");
            return;
        }
        mWelnovanCloud.assignBlukiis(tempOrderCode);
        // Consumed like tempWelnovanId, so it is used for one request only.
        tempOrderCode = null;
    }

    /**
     * The sign of the count picks the text: positive means assigned, zero means none found,
     * negative means already included with the absolute value shown, for example -3 shows 3.
     */
    private void assignNewBlukiisDone(int blukiisAssigned, List<String> addedWelnovanIds) {
        logger.debug("assignNewBlukiisDone: " + blukiisAssigned);
        if (blukiisAssigned > 0) {
            setStatus(R.string.blukiicloud_assign_blukiis_success, blukiisAssigned);
        } else if (blukiisAssigned == 0) {
            setStatus(R.string.blukiicloud_assign_blukiis_notfound);
        } else {
            setStatus(R.string.blukiicloud_assign_blukiis_already_included, Math.abs(blukiisAssigned));
        }
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_STATUS, blukiisAssigned);
        // The added ids are copied into a new list for the bundle.
        bundle.putStringArrayList(EXTRA_WELNOVAN_ID, new ArrayList<>(addedWelnovanIds));
        ConfiguratorApp.getApp().sendInfoBroadcast(ACTION_ASSIGN_BLUKIIS_DONE, bundle);
    }

    /**
     * Removes the head of the queue before running it, so handlers that check the queue see only
     * the steps still to come; an empty queue ends the chain.
     */
    private void doNextWelnovanCloudAction() {
        if (welnovanCloudActionQueue.isEmpty()) {
            logger.debug("doNextWelnovanCloudAction: nothing to do");
            return;
        }
        String action = welnovanCloudActionQueue.get(0);
        welnovanCloudActionQueue.remove(0);
        logger.debug("doNextWelnovanCloudAction: " + action);
        switch (action) {
            case BLUKIICLOUD_LOGIN:
                login();
                break;
            case BLUKIICLOUD_LOADBLUKII:
                loadWelnovan();
                break;
            case BLUKIICLOUD_LOADDATA:
                loadData();
                break;
            case BLUKIICLOUD_PUSHDATA:
                pushData();
                break;
            case BLUKIICLOUD_ASSIGNINFOPOINTS:
                assignNewBlukiis();
                break;
        }
    }

    /**
     * Runs through WelnovanCloud listener responses and displays error status text or executes the further action.
     *
     * @param resultCode WelnovanCloud result, 0 on success
     * @param data       extra values passed by the listener callback
     */
    private void handleWelnovanCloudListener(byte resultCode, String action, Object... data) {
        // Result 0 runs the done step for the action and then the next queued step; 2 also logs
        // out and clears the stored password; 2, 3 and every other code broadcast
        // ACTION_CLOUD_ERROR and leave the rest of the queue unrun until the next start method
        // clears it.
        logger.debug("handleWelnovanCloudListener: " + action + ", status=" + resultCode);
        switch (resultCode) {
            case 0:
                switch (action) {
                    case BLUKIICLOUD_LOGIN:
                        loginDone();
                        break;
                    case BLUKIICLOUD_LOADBLUKII:
                        loadWelnovanDone();
                        break;
                    case BLUKIICLOUD_LOADDATA:
                        loadDataDone();
                        break;
                    case BLUKIICLOUD_PUSHDATA:
                        pushDataDone((Map<String, String>) data[0]);
                        break;
                    case BLUKIICLOUD_ASSIGNINFOPOINTS:
                        assignNewBlukiisDone((int) data[0], (List<String>) data[1]);
                        break;
                    // An unknown token on success returns without running the next step.
                    default:
                        return;
                }
                doNextWelnovanCloudAction();
                break;
            case 2:
                setStatus(R.string.blukiicloud_unauthorized);
                sharedPreferencesEditor.setLoginState(false);
                sharedPreferencesEditor.setLoginPassword(null);
                ConfiguratorApp.getApp().sendInfoBroadcast(ACTION_CLOUD_ERROR, null);
                break;
            case 3:
                setStatus(R.string.blukiicloud_no_data);
                ConfiguratorApp.getApp().sendInfoBroadcast(ACTION_CLOUD_ERROR, null);
                break;
            // Only a failed single-item load gets its own error text; every other failure shares
            // the generic server error text.
            default:
                setStatus(action.equals(BLUKIICLOUD_LOADBLUKII) ? R.string.blukiicloud_server_error_load_welnovan
                    : R.string.blukiicloud_server_error);
                ConfiguratorApp.getApp().sendInfoBroadcast(ACTION_CLOUD_ERROR, null);
                break;
        }
    }

    /**
     * Returns the same listener instance that this receiver passes to login.
     */
    public WelnovanCloud.OnWelnovanCloudListener getOnWelnovanCloudListener() {
        return onWelnovanCloudListener;
    }

    /**
     * serverId must not be null, since a switch on a null String throws NullPointerException; dev
     * and test have their own URLs and any other value gives the live URL.
     */
    public static String getInfoManagerUrl(Context context, String serverId) {
        switch (serverId) {
            case "dev":
                return context.getString(R.string.infomanager_dev);
            case "test":
                return context.getString(R.string.infomanager_test);
            default:
                return context.getString(R.string.infomanager_live);
        }
    }
}
