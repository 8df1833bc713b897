/*
 * Receives the app's own broadcast actions and uses them to drive BLE discovery and the cloud
 * steps (login, logout, data sync, status load and assignment by order code) through the SDK
 * controller, then reports results as further broadcasts. start must run first: it sets up the
 * controller, restores saved credentials and cached config data and logs in when the saved login
 * state is on, then asks for permission before it configures discovery. Discovery results pass
 * through optional secure-beacon decryption into a static map keyed by MAC address, which is
 * guarded by a shared lock and read by UI code through the static getters. Sync results are stored
 * in preferences as JSON per device id, so the next start can restore them into the data manager.
 */
package com.welnovan.configurator.broadcasts;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.configurator.model.InfoScannerItem;
import com.welnovan.configurator.model.ObjectBuilder;
import com.welnovan.configurator.permissions.PermissionHelper;
import com.welnovan.configurator.preferences.Preferences;
import com.welnovan.configurator.util.BeaconValidator;
import com.welnovan.configurator.util.Util;
import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.cloud.WelnovanCloudError;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.config.WelnovanData;
import com.welnovan.sdk.config.WelnovanDataSyncResult;
import com.welnovan.sdk.config.DataManager;
import com.welnovan.sdk.discovery.WelnovanClient;
import com.welnovan.sdk.discovery.WelnovanDiscoveryError;
import com.welnovan.sdk.discovery.WelnovanDiscoveryInfo;
import com.welnovan.sdk.discovery.DiscoveryData;
import com.welnovan.sdk.discovery.DiscoveryProfile;
import com.welnovan.sdk.discovery.DiscoverySettings;
import com.welnovan.sdk.internal.Mirror;
import com.welnovan.sdk.internal.SdkEnv;
import com.welnovan.sdk.logging.BlkiLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MainReceiver extends BroadcastReceiver {

    private final static String APP_PREFIX = "com.welnovan.configurator.release.";

    /**
     * Actions that getIntentFilterActions registers, 14 in all. ACTION_ASSIGN_BLUKIIS_DONE,
     * ACTION_STATUS_SET, ACTION_DISCOVERY_LIST_UPDATED and ACTION_CLOUD_ERROR are absent, so this
     * receiver sends them but does not receive them through that filter. SYNCHRONIZE_RUNNING and
     * SYNCHRONIZE_DONE are present, so the receiver hears its own broadcasts and updates the
     * synchronizing flag from them.
     */
    public static final String[] INTENTFITLER_ACTIONS = new String[]{
            APP_PREFIX + "ACTION_PREFERENCE_CHANGED",
            APP_PREFIX + "ACTION_DISPLAYTOAST",
            APP_PREFIX + "ACTION_MAIL_SENT",
            APP_PREFIX + "ACTION_START_SCAN",
            APP_PREFIX + "ACTION_STOP_SCAN",
            APP_PREFIX + "ACTION_LOGIN",
            APP_PREFIX + "ACTION_LOGOUT",
            APP_PREFIX + "ACTION_LOADSTATUS",
            APP_PREFIX + "ACTION_RESET_CACHE",
            APP_PREFIX + "ACTION_SYNCHRONIZE",
            APP_PREFIX + "ACTION_SYNCHRONIZE_RUNNING",
            APP_PREFIX + "ACTION_SYNCHRONIZE_DONE",
            APP_PREFIX + "ACTION_SAVE_CONFIGDATA",
            APP_PREFIX + "ACTION_ASSIGN_BLUKIIS"
    };

    /**
     * These strings must match the entries in INTENTFITLER_ACTIONS, because onReceive switches on
     * them. A new action handled in onReceive also has to be added to that array to reach it
     * through the filter.
     */
    public static final String ACTION_START_SCAN = APP_PREFIX + "ACTION_START_SCAN";
    public static final String ACTION_STOP_SCAN = APP_PREFIX + "ACTION_STOP_SCAN";
    public static final String ACTION_DISPLAYTOAST = APP_PREFIX + "ACTION_DISPLAYTOAST";
    public static final String ACTION_MAIL_SENT = APP_PREFIX + "ACTION_MAIL_SENT";
    public static final String ACTION_LOGIN = APP_PREFIX + "ACTION_LOGIN";
    public static final String ACTION_LOGOUT = APP_PREFIX + "ACTION_LOGOUT";
    public static final String ACTION_LOADSTATUS = APP_PREFIX + "ACTION_LOADSTATUS";
    public static final String ACTION_RESET_CACHE = APP_PREFIX + "ACTION_RESET_CACHE";
    public static final String ACTION_PREFERENCE_CHANGED = APP_PREFIX + "ACTION_PREFERENCE_CHANGED";
    public final static String ACTION_SYNCHRONIZE = APP_PREFIX + "ACTION_SYNCHRONIZE";
    public final static String ACTION_SYNCHRONIZE_RUNNING = APP_PREFIX + "ACTION_SYNCHRONIZE_RUNNING";
    public final static String ACTION_SYNCHRONIZE_DONE = APP_PREFIX + "ACTION_SYNCHRONIZE_DONE";
    public final static String ACTION_SAVE_CONFIGDATA = APP_PREFIX + "ACTION_SAVE_CONFIGDATA";
    public final static String ACTION_ASSIGN_BLUKIIS = APP_PREFIX + "ACTION_ASSIGN_BLUKIIS";
    public final static String ACTION_ASSIGN_BLUKIIS_DONE = APP_PREFIX + "ACTION_ASSIGN_BLUKIIS_DONE";

    public final static String ACTION_STATUS_SET = APP_PREFIX + "ACTION_STATUS_SET";

    public final static String ACTION_DISCOVERY_LIST_UPDATED = APP_PREFIX + "ACTION_DISCOVERY_LIST_UPDATED";

    public final static String ACTION_CLOUD_ERROR = APP_PREFIX + "ACTION_CLOUD_ERROR";

    public static final String EXTRA_PREFERENCE_KEY = APP_PREFIX + "EXTRA_PREFERENCE_KEY";
    public static final String EXTRA_TOASTTEXT = APP_PREFIX + "EXTRA_TOASTTEXT";
    public static final String EXTRA_ORDERCODE = APP_PREFIX + "EXTRA_ORDERCODE";
    /**
     * Carries the BLUKIICLOUD_ tag of the operation that finished in a SYNCHRONIZE_DONE bundle.
     */
    public static final String EXTRA_ACTION = APP_PREFIX + "EXTRA_ACTION";
    public static final String EXTRA_SYNC_SHOWSTATUS = APP_PREFIX + "EXTRA_SYNC_SHOWSTATUS";
    public static final String EXTRA_SYNC_WELNOVAN_ID_ADD_EXISTING = APP_PREFIX + "EXTRA_SYNC_WELNOVAN_ID_ADD_EXISTING";
    public static final String EXTRA_WELNOVAN_ID = APP_PREFIX + "EXTRA_WELNOVAN_ID";
    public static final String EXTRA_SYNC = APP_PREFIX + "EXTRA_SYNC";
    /**
     * Holds a String in STATUS_SET bundles and an int assign count in ASSIGN_BLUKIIS_DONE bundles,
     * so readers must use the getter that fits the action.
     */
    public static final String EXTRA_STATUS = APP_PREFIX + "EXTRA_STATUS";

    /**
     * Operation tags passed to handleWelnovanCloudError and synchronizeDataDone. Of these, only
     * BLUKIICLOUD_LOGIN changes error handling: an UNAUTHORIZED error under it drops the login.
     */
    public static final String BLUKIICLOUD_LOGIN = "BLUKIICLOUD_LOGIN";
    public static final String BLUKIICLOUD_SYNC = "BLUKIICLOUD_SYNC";
    public static final String BLUKIICLOUD_LOADSTATUS = "BLUKIICLOUD_LOADSTATUS";
    public static final String BLUKIICLOUD_ASSIGNBLUKIIS = "BLUKIICLOUD_ASSIGNBLUKIIS";

    /**
     * Neither Android action is in INTENTFITLER_ACTIONS, and onReceive has no case for either.
     */
    public final static String ACTION_ANDROID_BLUETOOTH_STATECHANGED = BluetoothAdapter.ACTION_STATE_CHANGED;
    public final static String ACTION_ANDROID_CONNECTIVITY_STATECHANGED = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final int OUTOFREGION_TOLERANCE = 4;

    private ConfiguratorApp application;
    private WelnovanController mWelnovanController;
    private Preferences preferences;
    private PermissionHelper permissionHelper;
    /**
     * Set when START_SCAN arrives before discovery is initialized. initDiscovery then starts the
     * scan once and clears the flag.
     */
    private boolean startDiscoveryDelayed = false;
    /**
     * Updated from the permission callback in start. While true, START_SCAN only posts a status
     * message and never touches the discovery client.
     */
    private boolean blePermissionDenied = false;
    /**
     * Allows exactly one automatic retry after a sync TIMEOUT. It is cleared on success or after
     * the second failure.
     */
    private boolean syncTimedOut = false;
    /**
     * Prevents overlapping login requests. Only the timeout retry, through forcePwd, gets past it
     * while it is still true.
     */
    private boolean loginRunning = false;
    /**
     * Marks that a login TIMEOUT has already been retried once, so a second error of any kind is
     * reported instead of retried again.
     */
    private boolean loginTimedOut = false;

    /**
     * This flag is set and cleared by the ACTION_SYNCHRONIZE_RUNNING and ACTION_SYNCHRONIZE_DONE
     * cases in onReceive; a finished assign and a failed sync or assign clear it too. synchronizeData sends RUNNING but never
     * sets the flag itself.
     */
    private boolean synchronizing = false;

    /**
     * MAC key of the item the UI treats as active. getActiveInfoScannerItem returns null when no
     * map entry has this address, for example after a cache reset.
     */
    private static String activeItemMacAddress;
    /**
     * Guards infoScannerMap between the background update tasks and the UI-facing static readers.
     * isInfoScannerItemFiltered is synchronized on the class instead and does not take this lock.
     */
    private static final Object lock = new Object();
    /**
     * Minimum RSSI an item needs to pass isInfoScannerItemFiltered. It stays 0 until start or a
     * sensitivity preference change copies the preference in.
     */
    private static int infoCloudSensitivity = 0;
    /**
     * An empty or null value disables text filtering in isInfoScannerItemFiltered.
     */
    private static String filterWord = "";


    /**
     * One entry per MAC address, replaced each discovery round and cleared by resetInfoScannerMap.
     * It is static, so it is shared by every receiver instance.
     */
    private static final Map<String, InfoScannerItem> infoScannerMap = new LinkedHashMap<>();

    WelnovanClient.OnDiscoveryListener welnovanDiscoveryListener = new WelnovanClient.OnDiscoveryListener() {
        @Override
        public void onDiscoveryResult(List<DiscoveryData> discoveryResultList) {
            BlkiLog.debug("WelnovanClient.onDiscoveryResult: Count=%d", discoveryResultList.size());

            // Shows a toast when the background-scan check preference is on and results arrive
            // while the app is not in the foreground. The results are still processed.
            if (preferences.isCheckBackgroundScan() && !application.getFeatureValidator().isAppOnForeground()) {
                displayToast(application, "ERROR: welnovan Configurator is scanning on background!");
            }

            decryptSecureBeacons(discoveryResultList);
        }

        @Override
        public void onError(WelnovanDiscoveryError e) {
            BlkiLog.error("WelnovanClient.onError: %s", e.toString());

            // Only these two errors change the visible status; every other discovery error is only
            // logged.
            if (e.equals(WelnovanDiscoveryError.BLUETOOTH_OFF) || e.equals(WelnovanDiscoveryError.STARTBLE_FAILED)) {
                setStatus(R.string.lbl_bluetooth_not_available);
            }
        }

        @Override
        public void onInfo(WelnovanDiscoveryInfo info) {
            BlkiLog.info("WelnovanClient.onInfo: %s", info.toString());
        }
    };

    /**
     * Leaves application, preferences and permissionHelper null, so only an instance built with
     * the three-argument constructor can run start or handle actions that use them.
     */
    public MainReceiver() {
    }

    public MainReceiver(ConfiguratorApp app, Preferences prefs, PermissionHelper permissionHelper) {
        this.application = app;
        this.preferences = prefs;
        this.permissionHelper = permissionHelper;
    }

    /**
     * Returns false if any step throws; the steps after the failing one are then skipped.
     * initWelnovanCloud catches its own exceptions, so a login problem does not make this return
     * false. Discovery may be set up after this returns, because initDiscovery runs from the
     * permission callback.
     */
    public boolean start(Context context) {
        boolean success = true;
        try {
            mWelnovanController = WelnovanController.init(context);
            initWelnovanCloud(context);

            // initDiscovery runs only if the permission is granted. A denial sets
            // blePermissionDenied, so later START_SCAN actions report the denial instead of
            // scanning.
            permissionHelper.checkPermission(context, 2, (requestCode, permission, granted) -> {
                blePermissionDenied = !granted;
                if (granted) {
                    initDiscovery();
                }
            });

            // Copies the preferences into the static filter fields used by
            // isInfoScannerItemFiltered. Those fields are shared by all instances and refreshed by
            // handlePreferenceChange.
            infoCloudSensitivity = preferences.getInfoCloudSensitivity();
            filterWord = preferences.getRadarFilterWord();
        } catch (Exception x) {
            BlkiLog.error("MainReceiver.Start.error", x);
            success = false;
        }

        return success;
    }

    /**
     * Registers the discovery listener, then applies the preference-driven scan settings. The scan
     * duration preference is in seconds and is multiplied to milliseconds, so 5 becomes 5000. If
     * discovery was requested too early, it is started here.
     */
    private void initDiscovery() {
        BlkiLog.debug("initDiscovery");
        mWelnovanController.getDiscoveryClient().initDiscovery(welnovanDiscoveryListener);

        DiscoverySettings discoverySettings = mWelnovanController.getDiscoveryClient().getDiscoverySettings();
        discoverySettings.setRssiThreshold(preferences.getInfoCloudSensitivity());
        discoverySettings.setScanDuration(preferences.getDiscoveryIntervalDuration() * 1000);
        discoverySettings.setScanWaitDuration(0);
        discoverySettings.setScanNonBlukiis(true);
        discoverySettings.setScanBeaconSensorData(true);
        discoverySettings.setScanEddystoneData(true);
        discoverySettings.setScanIBeaconData(true);
        discoverySettings.setCalculatingRssiAverage(preferences.isCalculatingRssiAverage());
        discoverySettings.setPersisted(false);
        discoverySettings.setProfile(DiscoveryProfile.FOREGROUND);

        // A scan mode value that matches none of the three cases leaves the scan mode the settings
        // object already had.
        switch (preferences.getScanMode()) {
            case Preferences.PREF_VALUE_SCANMODE_BALANCED:
                discoverySettings.setScanMode(DiscoverySettings.SCANMODE_BALANCED);
                break;
            case Preferences.PREF_VALUE_SCANMODE_LOWLATENCY:
                discoverySettings.setScanMode(DiscoverySettings.SCANMODE_LOWLATENCY);
                break;
            case Preferences.PREF_VALUE_SCANMODE_LOWPOWER:
                discoverySettings.setScanMode(DiscoverySettings.SCANMODE_LOWPOWER);
                break;
        }

        try {
            // Called by method name through reflection. If it fails, the error is logged and the
            // rest of initDiscovery still runs.
            Util.invokeMethod(discoverySettings, "setJobServiceSdkVersion", preferences.getJobServiceSdkVersion(), int.class);
        } catch (Exception e) {
            BlkiLog.error("Start.setJobServiceSdkVersion.error", e);
        }

        // Replays a START_SCAN that arrived before initialization. The flag is cleared so the scan
        // is replayed only once.
        if (startDiscoveryDelayed) {
            BlkiLog.warn("WelnovanClient.onInitialized: start discovery delayed");
            mWelnovanController.getDiscoveryClient().startDiscovery();
            startDiscoveryDelayed = false;
        }
    }


    /**
     * When logged in, saves the current last-seen times before clearing, so the times survive the
     * reset. The broadcast tells list views that the map is now empty.
     */
    private void resetInfoScannerMap() {
        if (preferences.isLoginState()) {
            updateLastSeenCache();
        }

        synchronized (lock) {
            infoScannerMap.clear();
        }
        application.getBroadcaster().send(ACTION_DISCOVERY_LIST_UPDATED);
    }

    /**
     * Runs the map update off the calling thread. It first raises the out-of-region count of every
     * existing item, then rebuilds an item for each discovered device from its earlier item, if
     * any. Devices missing from this result keep only the raised count. The list-updated broadcast
     * is sent after the lock is released.
     */
    private static void updateInfoScannerMap(ConfiguratorApp application, List<DiscoveryData> discoveryResultList) {

        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {


                if (discoveryResultList == null) {
                    BlkiLog.warn("updateInfoScannerItemList: discoveryResultList=null");
                }

                // The whole round, both the count increase and the rebuild, runs under one lock
                // hold, so getInfoScannerItemList never sees a round half applied.
                synchronized (lock) {
                // inc out of region count
                for (InfoScannerItem infoScannerItem : MainReceiver.infoScannerMap.values()) {
                    infoScannerItem.increaseOutOfRegionCount();
                }

                // build or update an item for each discovered device
                for (DiscoveryData discoveryElement : discoveryResultList) {
                    String key = discoveryElement.getMacAddress();
                    BlkiLog.verbose("updateInfoScannerMap.discoveryElement: mac=%s, id=%s, deviceName=%s", key, discoveryElement.getWelnovanId(), discoveryElement.getDeviceName());

                    // either there was no earlier element with key(macAddress), then use discovery for new infoScannerItem
                    // or there was an earlier element, then use var. earlierInfoScannerItem for new infoScannerItem
                    InfoScannerItem earlierInfoScannerItem = infoScannerMap.get(key);
                    // Receives null as the earlier item for a MAC not yet in the map, plus the
                    // sort-by-RSSI preference.
                    InfoScannerItem infoScannerItem = ObjectBuilder.buildInfoScannerItemByReflection(earlierInfoScannerItem, discoveryElement, application.getPreferences().isSortByRssi());
                    // When the data manager holds config data for this id, its description
                    // replaces the item's description.
                    WelnovanData welnovanData = WelnovanController.getInstance().getConfigDataManager().getWelnovanData(infoScannerItem.getId());
                    if (welnovanData != null) {
                        infoScannerItem.setDescription(welnovanData.getDescription());
                    }

                    BlkiLog.verbose("updateInfoScannerMap.infoScannerItem: mac=%s, id=%s, description=%s, deviceName=%s",
                            infoScannerItem.getDiscoveryData().getMacAddress(),
                            infoScannerItem.getId(),
                            infoScannerItem.getDescription(),
                            infoScannerItem.getDiscoveryData().getDeviceName());
                    infoScannerMap.put(key, infoScannerItem);
                }
                }

                application.getBroadcaster().send(ACTION_DISCOVERY_LIST_UPDATED);

                return null;
            }
        };
        // Uses the thread-pool executor, so rounds are not queued behind other AsyncTasks on the
        // serial executor. Concurrent rounds are ordered only by the lock.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onReceive(Context context, Intent intent) {
        BlkiLog.info("onReceive: %s", intent.getAction());

        String key;
        switch (intent.getAction()) {
            case ACTION_PREFERENCE_CHANGED:
                // A PREFERENCE_CHANGED without the key extra is ignored.
                if (intent.hasExtra(EXTRA_PREFERENCE_KEY)) {
                    key = intent.getStringExtra(EXTRA_PREFERENCE_KEY);
                    BlkiLog.info("prefKey: %s", key);
                    handlePreferenceChange(key);
                }
                break;
            case ACTION_START_SCAN:
                // Order of checks: a denied permission only posts a status; a null discovery
                // client does nothing; an initialized client starts at once; otherwise the start
                // is deferred to initDiscovery.
                if (blePermissionDenied) {
                    setStatus(R.string.lbl_location_permission_denied);
                } else {
                    if (mWelnovanController.getDiscoveryClient() != null) {
                        if (mWelnovanController.getDiscoveryClient().isDiscoveryInitialized()) {
                            mWelnovanController.getDiscoveryClient().startDiscovery();
                            break;
                        } else {
                            startDiscoveryDelayed = true;
                        }
                    }
                }
                break;
            case ACTION_STOP_SCAN:
                if (mWelnovanController.getDiscoveryClient() != null) {
                    mWelnovanController.getDiscoveryClient().stopDiscovery();
                }
                break;
            case ACTION_ASSIGN_BLUKIIS:
                String orderCode = intent.getStringExtra(EXTRA_ORDERCODE);
                assignNewBlukiis(orderCode);
                break;
            case ACTION_LOGIN:
                login();
                break;
            case ACTION_LOGOUT:
                logout();
                break;
            // When ids are given and ADD_EXISTING is true, previously full-synced ids are appended
            // without duplicates. For example, ids [A] with previous [A, B] become [A, B]. A null
            // id list is passed through unchanged; the other paths also sync with null.
            case ACTION_SYNCHRONIZE: {
                boolean showStatus = intent.getBooleanExtra(EXTRA_SYNC_SHOWSTATUS, false);
                List<String> welnovanIds = intent.getStringArrayListExtra(EXTRA_WELNOVAN_ID);

                if (welnovanIds != null && intent.getBooleanExtra(EXTRA_SYNC_WELNOVAN_ID_ADD_EXISTING, false)) {
                    List<String> previousSync = WelnovanController.getInstance().getConfigDataManager().getFullDataSyncedWelnovanDataList();
                    for (String welnovanId : previousSync) {
                        if (!welnovanIds.contains(welnovanId)) {
                            welnovanIds.add(welnovanId);
                        }
                    }
                }

                synchronizeDataAsync(showStatus, welnovanIds);
            }
            break;
            case ACTION_SYNCHRONIZE_RUNNING:
                synchronizing = true;
                break;
            case ACTION_SYNCHRONIZE_DONE:
                synchronizing = false;
                break;
            // Only acts when the data manager reports modified data. Just the single id from the
            // extra is written to preferences, and a full sync follows only if EXTRA_SYNC is true.
            case ACTION_SAVE_CONFIGDATA:
                if (mWelnovanController.getConfigDataManager().isDataModified()) {
                    List<String> welnovanIds = new ArrayList<>();
                    welnovanIds.add(intent.getStringExtra(EXTRA_WELNOVAN_ID));
                    saveDataManagerWelnovanDataToPrefs(welnovanIds);
                    boolean sync = intent.getBooleanExtra(EXTRA_SYNC, false);
                    if (sync) {
                        synchronizeDataAsync(false, null);
                    }
                }
                break;
            case ACTION_LOADSTATUS:
                loadStatus();
                break;
            case ACTION_MAIL_SENT:
                application.getFeedbackManager().onMailSent(intent);
                break;
            case ACTION_RESET_CACHE:
                resetInfoScannerMap();
                break;
            case ACTION_DISPLAYTOAST:
                String text = intent.getStringExtra(EXTRA_TOASTTEXT);
                displayToast(context, text);
                break;
        }

    }

    /**
     * Decryption is skipped when the result is empty or the cloud is not authenticated. If
     * decryption fails, the undecrypted list is used, so every round still updates the map.
     */
    private void decryptSecureBeacons(List<DiscoveryData> discoveryResultList) {
        if (discoveryResultList.isEmpty() || !mWelnovanController.getCloud().isAuthenticated()) {
            BlkiLog.info("WelnovanClient.onDiscoveryResult: no decryption: hasResult=%b, authenticated=%b", !discoveryResultList.isEmpty(), mWelnovanController.getCloud().isAuthenticated());
            updateInfoScannerMap(application, discoveryResultList);
        } else {
            mWelnovanController.getDiscoveryClient().decryptSecureBeacons(discoveryResultList, new WelnovanClient.OnDecryptSecureBeaconsListener() {
                @Override
                public void onDecryptSecureBeacons(List<DiscoveryData> discoveryResultListDecrypted, int succeededCount) {
                    BlkiLog.debug("WelnovanClient.onDiscoveryResult: DecryptSecureBeacons successful: Count=%d", succeededCount);
                    updateInfoScannerMap(application, discoveryResultListDecrypted);
                }

                @Override
                public void onError(WelnovanCloudError e) {
                    BlkiLog.warn("WelnovanClient.onDiscoveryResult: DecryptSecureBeacons failed: error=%s", e.toString());
                    updateInfoScannerMap(application, discoveryResultList);
                }
            });
        }

    }

    /**
     * Copies and sorts under the lock using InfoScannerItem's natural order. The caller gets its
     * own list, but the items in it are the same objects as in the map.
     */
    public static ArrayList<InfoScannerItem> getInfoScannerItemList() {
        ArrayList<InfoScannerItem> list;
        synchronized (lock) {
            list = new ArrayList<>(infoScannerMap.values());
            Collections.sort(list);
            return list;
        }
    }


    /**
     * Returns true when the item should be shown. The filter word, ignoring case, must occur in
     * the id or the description, and the RSSI must be at least the sensitivity. Example: word "ab"
     * matches id "xAB1"; with sensitivity -80, an RSSI of -85 still fails. An item without
     * discovery data uses RSSI 0, so it passes whenever the sensitivity is 0 or lower.
     */
    public synchronized static boolean isInfoScannerItemFiltered(InfoScannerItem scannerItem) {
        boolean filtered;

        DiscoveryData d = scannerItem.getDiscoveryData();
        short rssi = 0;
        if (d != null) {
            rssi = d.getRssi();
        }

        if (MainReceiver.filterWord == null || MainReceiver.filterWord.isEmpty()) {
            filtered = true;
        } else {
            String id = scannerItem.getId();
            String description = scannerItem.getDescription();
            filtered = id != null && id.toUpperCase().contains(MainReceiver.filterWord.toUpperCase());
            filtered = filtered || description != null && description.toUpperCase().contains(MainReceiver.filterWord.toUpperCase());
        }

        return filtered && infoCloudSensitivity <= rssi;
    }

    public static InfoScannerItem getActiveInfoScannerItem() {
        synchronized (lock) {
            return infoScannerMap.get(activeItemMacAddress);
        }
    }

    public static void setActiveInfoScannerItem(String macAddress) {
        BlkiLog.debug("setActiveInfoScannerItem: macAddress=%s", macAddress);
        activeItemMacAddress = macAddress;
    }

    /**
     * Merges into the stored cache rather than replacing it. Entries for devices not currently in
     * the map are kept. Only items with discovery data and an id that BeaconValidator accepts are
     * written, each with its device-found date.
     */
    public void updateLastSeenCache() {
        BlkiLog.debug("updateLastSeenCache");
        Map<String, Long> map = preferences.getRadarLastSeenCache();
        synchronized (lock) {
            for (InfoScannerItem infoScannerItem : infoScannerMap.values()) {
                if (infoScannerItem.getDiscoveryData() != null && BeaconValidator.isValidId(infoScannerItem.getId())) {
                    map.put(infoScannerItem.getId(), infoScannerItem.getDiscoveryData().getDeviceFoundDate());
                }
            }
        }
        preferences.setRadarLastSeenCache(map);

    }

    /**
     * Builds the filter from INTENTFITLER_ACTIONS only, so the ACTION_ constants missing from that
     * array are not matched.
     */
    public static IntentFilter getIntentFilterActions() {
        IntentFilter filter = new IntentFilter();
        for (String action : INTENTFITLER_ACTIONS) {
            filter.addAction(action);
        }
        return filter;
    }


    /**
     * A resource id of 0 sends an empty status string, which lets callers clear the status. args
     * fill the resource's format placeholders, as with the assign count.
     */
    public void setStatus(int statusResId, Object... args) {
        String status = statusResId != 0 ? application.getString(statusResId, args) : "";
        BlkiLog.debug("setStatus: status=%s", status);

        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_STATUS, status);

        application.getBroadcaster().send(ACTION_STATUS_SET, bundle);
    }

    /**
     * The first switch handles keys that do not depend on discovery. The second runs only once
     * discovery settings exist, so scan-related changes made before initDiscovery are picked up
     * there instead. Any exception is logged and swallowed.
     */
    private void handlePreferenceChange(String key) {
        BlkiLog.debug("handlePreferenceChange: key=%s", key);
        try {
            if (key == null || key.isEmpty()) {
                return;
            }

            switch (key) {
                case "pref_string_filterword":
                    BlkiLog.debug("FilterWord changed");
                    filterWord = preferences.getRadarFilterWord();
                    break;
                case "pref_key_sortbyrssi":
                    resetInfoScannerMap();
                    break;
                case "pref_key_infomanager":
                    // Switches the SDK's server environment, tells the cloud object by reflection,
                    // and turns the login state off, because a session from another environment is
                    // not reused.
                    SdkEnv.STAGE = preferences.getEnvironment();

                    Mirror.call(mWelnovanController.getCloud(), "onChangedServerEnvironment");
                    preferences.setLoginState(false);
                    break;
                // Acts only on the switch to logged out. It clears the cached config data and both
                // sync times, drops the password unless saving is enabled, and empties the scan
                // map.
                case "pref_key_login_state":
                    if (!preferences.isLoginState()) {
                        preferences.clearLoginConfigData();
                        preferences.setLoginLastSync(0);
                        preferences.setLoginLastStatusSync(0);
                        if (!preferences.isLoginSave()) {
                            preferences.setLoginPassword(null);
                        }
                        resetInfoScannerMap();
                    }
                    break;
            }

            if (mWelnovanController.getDiscoveryClient().getDiscoverySettings() != null) {
                switch (key) {
                    case "pref_key_sensitivity":
                        mWelnovanController.getDiscoveryClient().getDiscoverySettings().setRssiThreshold(preferences.getInfoCloudSensitivity());
                        infoCloudSensitivity = preferences.getInfoCloudSensitivity();
                        break;
                    case "pref_key_scan_duration":
                        // The duration preference is in seconds and is converted to milliseconds,
                        // as in initDiscovery.
                        mWelnovanController.getDiscoveryClient().getDiscoverySettings().setScanDuration(preferences.getDiscoveryIntervalDuration() * 1000);
                        break;
                    case "pref_key_calculate_rssi_average":
                        mWelnovanController.getDiscoveryClient().getDiscoverySettings().setCalculatingRssiAverage(preferences.isCalculatingRssiAverage());
                        break;
                    case "pref_key_scanmode":
                        switch (preferences.getScanMode()) {
                            case Preferences.PREF_VALUE_SCANMODE_BALANCED:
                                mWelnovanController.getDiscoveryClient().getDiscoverySettings().setScanMode(DiscoverySettings.SCANMODE_BALANCED);
                                break;
                            case Preferences.PREF_VALUE_SCANMODE_LOWLATENCY:
                                mWelnovanController.getDiscoveryClient().getDiscoverySettings().setScanMode(DiscoverySettings.SCANMODE_LOWLATENCY);
                                break;
                            case Preferences.PREF_VALUE_SCANMODE_LOWPOWER:
                                mWelnovanController.getDiscoveryClient().getDiscoverySettings().setScanMode(DiscoverySettings.SCANMODE_LOWPOWER);
                                break;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            BlkiLog.error("handlePreferenceChange.Error", e);
        }
    }

    public void displayToast(final Context context, final String text) {
        try {
            // show the toast on the main thread after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show(), 10);
        } catch (Exception e) {
            BlkiLog.error("Error displayToast", e);
        }
    }

    /**
     * Does nothing unless the saved login state is on. Credentials are set and cached config data
     * restored before login, so the sync that follows a successful login starts from the restored
     * data.
     */
    private void initWelnovanCloud(final Context context) {
        try {
            if (preferences.isLoginState()) {
                String userName = preferences.getLoginUser();
                String password = preferences.getLoginPassword();

                mWelnovanController.getCloud().setCredentials(userName, password);

                readWelnovanDataPrefsToDataManager();

                login();
            }

        } catch (Exception e) {
            BlkiLog.error("initWelnovanCloud.error: failed to set server url.", e);
        }
    }


    private void login() {
        login(false);
    }

    /**
     * Returns without a request while a login is running, unless forcePwd is true. On success it
     * marks the login state and syncs the saved sync list with status shown. The first TIMEOUT
     * retries once; any later error clears both flags and is reported under BLUKIICLOUD_LOGIN.
     */
    private void login(boolean forcePwd) {
        BlkiLog.debug("login");
        if (mWelnovanController.getCloud() == null) {
            BlkiLog.error("login: WelnovanCloud is null");
        } else if (!loginRunning || forcePwd) {
            loginRunning = true;

            mWelnovanController.getCloud().login(new WelnovanCloud.OnLoginListener() {
                @Override
                public void onLogin() {
                    BlkiLog.debug("onLogin");
                    loginRunning = false;
                    loginTimedOut = false;
                    preferences.setLoginState(true);
                    synchronizeDataAsync(true, preferences.getLoginSyncList());
                }

                @Override
                public void onError(WelnovanCloudError e) {
                    if (!loginTimedOut && e.equals(WelnovanCloudError.TIMEOUT)) {
                        BlkiLog.warn("login: timeout => repeat login");
                        loginTimedOut = true;
                        // forcePwd is needed because loginRunning is still true during this retry.
                        login(true);
                    } else {
                        loginRunning = false;
                        loginTimedOut = false;
                        handleWelnovanCloudError(e, true, BLUKIICLOUD_LOGIN);
                    }
                }
            });
        } else {
            BlkiLog.debug("login: is still running");
        }
    }

    /**
     * Besides logging out of the cloud, it clears the saved login state and empties the last-seen
     * cache.
     */
    private void logout() {
        BlkiLog.debug("logout");
        if (mWelnovanController.getCloud() == null) {
            BlkiLog.error("login: WelnovanCloud is null");
        } else {
            mWelnovanController.getCloud().logout();
            setStatus(R.string.blukiicloud_logout);
            preferences.setLoginState(false);
            preferences.setRadarLastSeenCache(new HashMap<>());
        }
    }

    /**
     * Holds the receiver only weakly, so a queued task does not keep it reachable. Any exception
     * from the sync is logged, not rethrown.
     */
    private static class SynchronizeDataTask extends AsyncTask<String, Void, Void> {

        private WeakReference<MainReceiver> ref;
        private boolean mShowStatus;
        private List<String> mWelnovanIds;

        SynchronizeDataTask(boolean showStatus, List<String> welnovanIds, MainReceiver mainReceiver) {
            this.ref = new WeakReference<>(mainReceiver);
            mShowStatus = showStatus;
            mWelnovanIds = welnovanIds;
        }

        @Override
        protected Void doInBackground(String... args) {
            try {
                BlkiLog.debug("SynchronizeDataTask.doInBackground");
                ref.get().synchronizeData(mShowStatus, mWelnovanIds);
            } catch (Exception x) {
                BlkiLog.error("SynchronizeDataTask.error", x);
            }
            return null;
        }
    }

    private void synchronizeDataAsync(boolean showStatus, List<String> welnovanIds) {
        SynchronizeDataTask task = new SynchronizeDataTask(showStatus, welnovanIds, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a pool thread. Checks, in order: a sync already running, no login, and no network;
     * the last is reported as SERVER_ERROR. RUNNING is broadcast only after all three checks pass.
     */
    private void synchronizeData(boolean showStatus, List<String> welnovanIds) {
        BlkiLog.debug("synchronizeData: showStatus=%b", showStatus);
        if (synchronizing) {
            BlkiLog.debug("synchronizeData: already synchronizing");
            return;
        } else if (!preferences.isLoginState()) {
            BlkiLog.debug("synchronizeDataAsync: no login");
            return;
        } else if (!application.getFeatureValidator().hasNetworkConnection()) {
            BlkiLog.debug("synchronizeDataAsync: no network connection");
            handleWelnovanCloudError(WelnovanCloudError.SERVER_ERROR, showStatus, BLUKIICLOUD_SYNC);
            return;
        }
        application.getBroadcaster().send(ACTION_SYNCHRONIZE_RUNNING);


        // Failed results are merged into the modified map, so synchronizeDataDone removes the
        // stored data of every id whose result is not OK.
        mWelnovanController.getConfigDataManager().sync(new DataManager.OnSyncListener() {
            @Override
            public void onSync(Map<String, WelnovanDataSyncResult> modifiedBlukiis, Map<String, WelnovanDataSyncResult> failedBlukiis) {
                syncTimedOut = false;
                preferences.setLoginLastSync(mWelnovanController.getConfigDataManager().getLastDataSyncTime());

                //merge all results
                modifiedBlukiis.putAll(failedBlukiis);

                BlkiLog.debug("synchronizeData: done: modifiedBlukiisSize=%d", modifiedBlukiis.size());
                synchronizeDataDone(BLUKIICLOUD_SYNC, modifiedBlukiis);

                // The success status is posted only when status is requested and at least one
                // device is full-synced.
                if (showStatus && !mWelnovanController.getConfigDataManager().getFullDataSyncedWelnovanDataList().isEmpty()) {

                    setStatus(R.string.blukiicloud_synchronize_succeeded);
                    BlkiLog.debug("synchronizeData: show status");
                }
            }

            @Override
            public void onError(WelnovanCloudError e) {
                // Clears synchronizing here because no DONE is sent on error. A first TIMEOUT
                // re-runs synchronizeData directly with the same arguments; the next error is
                // reported.
                synchronizing = false;
                if (!syncTimedOut && e.equals(WelnovanCloudError.TIMEOUT)) {
                    BlkiLog.warn("synchronizeData: timeout => repeat sync");
                    syncTimedOut = true;
                    synchronizeData(showStatus, welnovanIds);
                } else {
                    syncTimedOut = false;
                    handleWelnovanCloudError(e, showStatus, BLUKIICLOUD_SYNC);
                }
            }
        }, welnovanIds);
    }

    /**
     * Does nothing while logged out. Every id the load returns is marked OK, so
     * synchronizeDataDone saves its data again.
     */
    private void loadStatus() {
        BlkiLog.debug("loadStatus");
        if (preferences.isLoginState()) {
            mWelnovanController.getConfigDataManager().loadStatus(new DataManager.OnLoadStatusListener() {
                @Override
                public void onLoadStatus(List<String> modifiedBlukiis) {
                    BlkiLog.debug("loadStatusDone");

                    Map<String, WelnovanDataSyncResult> modifiedBlukiisAndResults = new HashMap<>();
                    for (String welnovanId : modifiedBlukiis) {
                        modifiedBlukiisAndResults.put(welnovanId, WelnovanDataSyncResult.OK);
                    }
                    synchronizeDataDone(BLUKIICLOUD_LOADSTATUS, modifiedBlukiisAndResults);
                }

                @Override
                public void onError(WelnovanCloudError e) {
                    handleWelnovanCloudError(e, false, BLUKIICLOUD_LOADSTATUS);
                }
            });
        }
    }

    /**
     * Always broadcasts DONE first, even for an empty map, which ends the running state. OK ids
     * are saved and all others removed; for example, {A: OK, B: failed} saves A and removes B. The
     * sync list preference is rewritten only when the map is not empty.
     */
    private void synchronizeDataDone(String action, Map<String, WelnovanDataSyncResult> modifiedBlukiis) {
        BlkiLog.debug("synchronizeDataDone: modifiedBlukiisSize=%d", modifiedBlukiis.size());

        Bundle extras = new Bundle();
        extras.putString(EXTRA_ACTION, action);
        application.getBroadcaster().send(ACTION_SYNCHRONIZE_DONE, extras);

        if (modifiedBlukiis.isEmpty()) {
            return;
        }

        List<String> savedBlukiis = new ArrayList<>();
        List<String> removedBlukiis = new ArrayList<>();

        for (String bId : modifiedBlukiis.keySet()) {

            if (modifiedBlukiis.get(bId).equals(WelnovanDataSyncResult.OK)) {
                savedBlukiis.add(bId);
            } else {
                removedBlukiis.add(bId);
            }
        }


        if (!savedBlukiis.isEmpty()) {
            BlkiLog.debug("synchronizeDataDone: savedBlukiisSize=%d", savedBlukiis.size());
            saveDataManagerWelnovanDataToPrefs(savedBlukiis);
        }

        if (!removedBlukiis.isEmpty()) {
            BlkiLog.debug("synchronizeDataDone: removedBlukiisSize=%d", removedBlukiis.size());
            removeWelnovanDataPrefs(removedBlukiis);
        }

        preferences.setLoginSyncList(mWelnovanController.getConfigDataManager().getFullDataSyncedWelnovanDataList());
    }


    /**
     * A null order code, a missing cloud or no login does nothing and sends no RUNNING. The
     * count's sign selects the message: positive means newly assigned, zero means none found, and
     * negative means that many were already included, so -3 shows 3.
     */
    private void assignNewBlukiis(String orderCode) {
        BlkiLog.debug("startAssignNewBlukiis");
        if (mWelnovanController.getCloud() == null) {
            BlkiLog.error("startAssignNewBlukiis: WelnovanCloud is null");
        } else if (!preferences.isLoginState()) {
            BlkiLog.error("startAssignNewBlukiis: no login");
        } else if (orderCode != null) {

            application.getBroadcaster().send(ACTION_SYNCHRONIZE_RUNNING);

            mWelnovanController.getConfigDataManager().assignBlukiis(orderCode, new DataManager.OnAssignWelnovanListener() {
                @Override
                public void onAssignBlukiis(int assignedCount, List<String> modifiedBlukiis) {
                    BlkiLog.debug("onAssignBlukiis: assignedCount=%d", assignedCount);
                    if (assignedCount > 0) {
                        setStatus(R.string.blukiicloud_assign_blukiis_success, assignedCount);
                    } else if (assignedCount == 0) {
                        setStatus(R.string.blukiicloud_assign_blukiis_notfound);
                    } else {
                        setStatus(R.string.blukiicloud_assign_blukiis_already_included, Math.abs(assignedCount));
                    }
                    Bundle extras = new Bundle();
                    extras.putInt(EXTRA_STATUS, assignedCount);
                    extras.putStringArrayList(EXTRA_WELNOVAN_ID, new ArrayList<>(modifiedBlukiis));
                    application.getBroadcaster().send(ACTION_ASSIGN_BLUKIIS_DONE, extras);

                    // A full sync follows so the newly assigned devices' config data is fetched
                    // and stored. The assign's RUNNING would otherwise skip it, and with it the
                    // DONE that ends the running state.
                    synchronizing = false;
                    synchronizeDataAsync(false, null);
                }

                @Override
                public void onError(WelnovanCloudError e) {
                    synchronizing = false;
                    handleWelnovanCloudError(e, true, BLUKIICLOUD_ASSIGNBLUKIIS);
                }
            });
        }
    }


    /**
     * Only UNAUTHORIZED during login drops the login state and password. ACTION_CLOUD_ERROR is
     * broadcast for every error, whether or not status is shown.
     */
    private void handleWelnovanCloudError(WelnovanCloudError e, boolean showStatus, String action) {
        BlkiLog.debug("handleWelnovanCloudError: action=%s, error=%s", action, e.toString());

        if (e.equals(WelnovanCloudError.UNAUTHORIZED) && action.equals(BLUKIICLOUD_LOGIN)) {
            if (showStatus) setStatus(R.string.blukiicloud_unauthorized);
            preferences.setLoginState(false);
            preferences.setLoginPassword(null);
        } else {
            if (showStatus) setStatus(R.string.blukiicloud_undefined);
        }

        application.getBroadcaster().send(ACTION_CLOUD_ERROR);
    }

    ///////////////////
    // Cloud helpers
    ///////////////////
    public static String getManagerViewUrl(Context context, String serverEnvironment) {
        // Any value other than "dev" or "test" falls back to the live URL.
        switch (serverEnvironment) {
            case "dev":
                return context.getString(R.string.managerurl_view_dev);
            case "test":
                return context.getString(R.string.managerurl_view_test);
            default:
                return context.getString(R.string.managerurl_view_live);
        }
    }


    /**
     * Parses each stored JSON string back into config data, then injects the set and both sync
     * times into the data manager by reflection. An exception at any point is logged and skips the
     * remaining injections.
     */
    private void readWelnovanDataPrefsToDataManager() {
        try {
            BlkiLog.debug("readWelnovanDataPrefsToDataManager started");
            Gson gson = new GsonBuilder().create();
            Map<String, String> welnovanDataJsons = preferences.getLoginConfigData();
            Map<String, WelnovanData> welnovanDataSet = new HashMap<>();

            for (String welnovanId : welnovanDataJsons.keySet()) {
                WelnovanData data = gson.fromJson(welnovanDataJsons.get(welnovanId), WelnovanData.class);
                welnovanDataSet.put(welnovanId, data);
            }

            BlkiLog.debug("readWelnovanDataPrefsToDataManager done: welnovanDataSetSize=%d", welnovanDataSet.size());
            Util.invokeMethod(mWelnovanController.getConfigDataManager(), "setWelnovanDataSet", welnovanDataSet, Map.class);
            Util.invokeMethod(mWelnovanController.getConfigDataManager(), "setLastDataSyncTime", preferences.getLoginLastSync(), long.class);
            Util.invokeMethod(mWelnovanController.getConfigDataManager(), "setLastStatusSyncTime", preferences.getLoginLastStatusSync(), long.class);
        } catch (Exception x) {
            BlkiLog.error("readWelnovanDataPrefsToDataManager.error", x);
        }
    }

    /**
     * Serializes the data manager's current data for the given ids, skipping ids it holds no data
     * for. Transient and static fields are left out of the JSON.
     */
    private void saveDataManagerWelnovanDataToPrefs(List<String> modifiedBlukiis) {
        if (modifiedBlukiis == null || modifiedBlukiis.isEmpty()) {
            return;
        }

        BlkiLog.debug("saveDataManagerWelnovanDataToPrefs started");
        try {
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC).registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
                @Override
                public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
                    // Whole-number doubles are written as longs, so 3.0 is stored as 3 while 2.5
                    // stays 2.5. NaN fails the comparison and stays a double.
                    if (src == src.longValue())
                        return new JsonPrimitive(src.longValue());
                    return new JsonPrimitive(src);
                }
            }).create();

            Map<String, WelnovanData> welnovanDataMap = new HashMap<>();
            for (String welnovanId : modifiedBlukiis) {
                WelnovanData welnovanData = mWelnovanController.getConfigDataManager().getWelnovanData(welnovanId);
                if (welnovanData != null) {
                    welnovanDataMap.put(welnovanId, welnovanData);
                }
            }


            Map<String, String> welnovanDataJsons = new HashMap<>();
            for (String welnovanId : welnovanDataMap.keySet()) {
                welnovanDataJsons.put(welnovanId, gson.toJson(welnovanDataMap.get(welnovanId)));
            }

            preferences.setLoginConfigData(welnovanDataJsons);

            BlkiLog.debug("saveDataManagerWelnovanDataToPrefs done");
        } catch (Exception x) {
            BlkiLog.error("saveDataManagerWelnovanDataToPrefs.error", x);
        }
    }

    /**
     * Deletes the stored JSON for these ids, so the next start does not restore their data.
     */
    private void removeWelnovanDataPrefs(List<String> removedBlukiis) {
        BlkiLog.debug("removeWelnovanDataPrefs started");
        preferences.clearLoginConfigData(removedBlukiis);
    }

}
