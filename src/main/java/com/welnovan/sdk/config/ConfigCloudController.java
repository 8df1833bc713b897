/*
 * Drives the cloud side of configuration sync. Each public entry point starts an AsyncTask whose
 * doInBackground calls the cloud and writes results into the DataManager given at construction.
 * Its onPostExecute then reports success, or a WelnovanCloudError, to the listener. A full sync
 * runs syncUp before syncDown on one task, so local modifications are pushed and committed before
 * cloud values are reloaded. Firmware files are fetched only when syncDown reports at least one
 * id. Any exception in the background step becomes an error through errorOfException.
 */
package com.welnovan.sdk.config;

import android.content.Context;
import android.os.AsyncTask;

import com.appspot.welnovan_info_app_dev.config.model.WelnovanConfiguration;
import com.welnovan.sdk.cloud.WelnovanCloudError;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.logging.BlkiLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs every cloud call by reflection on the object from WelnovanController.getCloud(), so method
 * names and parameter classes must match its signatures exactly. Work runs in AsyncTasks on
 * THREAD_POOL_EXECUTOR, and listeners are called in onPostExecute.
 */
class ConfigCloudController {
    /**
     * Created from the context at construction and used only by downloadRequiredFirmwares to fetch
     * and store firmware files.
     */
    private final FirmwareStorage firmwareStorage;
    /**
     * The manager that owns this controller; syncUp, syncDown and LoadWelnovanTask read and write
     * WelnovanData through it.
     */
    private final DataManager mDataManager;

    ConfigCloudController(DataManager dataManager, Context context) {
        mDataManager = dataManager;
        firmwareStorage = new FirmwareStorage(context);
    }

    /**
     * Returns at once; the listener hears back on the main thread after the background load
     * finishes.
     */
    void loadWelnovan(final String welnovanId, final DataManager.OnLoadWelnovanListener listener) {
        BlkiLog.debug("loadWelnovan");
        new LoadWelnovanTask(listener, welnovanId, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs a status-only syncDown, so it moves the last status sync time and leaves the last data
     * sync time alone.
     */
    void loadStatus(final DataManager.OnLoadStatusListener listener) {
        BlkiLog.debug("loadStatus");
        new LoadStatusTask(listener, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Prefers the value read from the device and falls back to the cloud value, so a device
     * reading wins over the cloud entry; null only when both are null.
     */
    private String getDeviceFirmware(final WelnovanData welnovanData) {
        final WelnovanDataItem<String> welnovanDataItem = welnovanData.getWelnovanFirmware();
        return (welnovanDataItem.getDeviceValue() != null) ? welnovanDataItem.getDeviceValue() : welnovanDataItem.getCloudValue();
    }

    /**
     * Same device-first, cloud-fallback rule as getDeviceFirmware, applied to the hardware item.
     */
    private String getDeviceHardware(final WelnovanData welnovanData) {
        final WelnovanDataItem<String> welnovanDataItem = welnovanData.getWelnovanHardware();
        return (welnovanDataItem.getDeviceValue() != null) ? welnovanDataItem.getDeviceValue() : welnovanDataItem.getCloudValue();
    }

    /**
     * Called from SyncTask after syncDown, so the offline data it reads already holds the freshly
     * loaded cloud values; failed downloads are only logged and never turn the sync into an error.
     */
    private void downloadRequiredFirmwares() {
        BlkiLog.debug("Download required firmwares");
        final List<FirmwareIdentifier> firmwareIds = getRequiredFirmwaresFromOfflineData();
        // downloadFiles reports one success flag per identifier, which drives the warning or debug
        // line below.
        final Map<FirmwareIdentifier, Boolean> result = firmwareStorage.downloadFiles(firmwareIds);
        for (Map.Entry<FirmwareIdentifier, Boolean> entry : result.entrySet()){
            if (!entry.getValue()){
                BlkiLog.warn("Download of Firmware %s failed!", entry.getKey());
            }else {
                BlkiLog.debug("Download of Firmware %s done!", entry.getKey());
            }
        }

    }

    /**
     * A welnovan qualifies only if it is fully synced, has an available firmware for its hardware
     * id, and runs a different firmware id. Any null along the way skips that welnovan. The set
     * merges equal FirmwareIdentifiers, so a firmware shared by several blukiis is listed once.
     */
    private List<FirmwareIdentifier> getRequiredFirmwaresFromOfflineData(){
        // This reads through WelnovanController's config data manager, not mDataManager.
        final List<String> welnovanIdList = WelnovanController.getInstance().getConfigDataManager().getFullDataSyncedWelnovanDataList();
        Set<FirmwareIdentifier> firmwaresToDownload = new HashSet<>();
        for (String welnovanId : welnovanIdList) {
            WelnovanData welnovanData = WelnovanController.getInstance().getConfigDataManager().getWelnovanData(welnovanId);
            if (welnovanData == null) continue;

            final FirmwareIdentifier availableFirmware = welnovanData.getAvailableFirmware();
            if (availableFirmware == null) continue;
            final String hardwareVersion = getDeviceHardware(welnovanData);
            if (hardwareVersion == null) continue;
            // Example: a firmware available for hardware H2 is ignored on a device reporting H1,
            // so no file is fetched for hardware it is not built for.
            if (!availableFirmware.getHardwareId().equals(hardwareVersion)) continue;
            final String deviceFirmwareVersion = getDeviceFirmware(welnovanData);
            if (deviceFirmwareVersion == null) continue;
            // The device already runs that firmware id, so nothing needs downloading.
            if (availableFirmware.getFirmwareId().equals(deviceFirmwareVersion)) continue;
            firmwaresToDownload.add(availableFirmware);
        }
        // Copied into a list for downloadFiles; the order follows the HashSet and is not stable
        // between runs.
        return new ArrayList<>(firmwaresToDownload);
    }

    /**
     * welnovanIds may be null, which syncs every fully synced welnovan without reporting any as
     * DELETED or UNAUTHORIZED.
     */
    void sync(final DataManager.OnSyncListener listener, List<String> welnovanIds) {
        BlkiLog.debug("sync: welnovanIds=" + welnovanIds);
        new SyncTask(listener, welnovanIds, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Pushes the configuration of every synced welnovan in DATA state that has local modifications.
     * Each pushed id starts as OK, and ids the cloud returns become UNAUTHORIZED. OK ids commit
     * their modified values, and the others lose their cloud values. When nothing is modified, no
     * cloud call is made and the map is empty.
     */
    private Map<String, WelnovanDataSyncResult> syncUp() throws Exception {
        BlkiLog.debug("syncUp");
        // Result per pushed id, later handed to the listener as the pushed map.
        Map<String, WelnovanDataSyncResult> pushedItems = new HashMap<>();
        // Collects the cloud configurations that are sent together in one syncUp call.
        List<WelnovanConfiguration> pushCount = new ArrayList<>();

        List<String> syncedIds = mDataManager.getSyncedWelnovanDataList();
        WelnovanData welnovanData;
        for (String welnovanId : syncedIds) {
            welnovanData = mDataManager.getWelnovanData(welnovanId);
            // Only DATA-state entries are pushed; entries in other non-NONE states are listed as
            // synced but never sent.
            if (welnovanData != null
                    && welnovanData.isModified()
                    && welnovanData.getSyncState().equals(WelnovanDataSyncStatus.DATA)) {
                BlkiLog.debug("syncUp modified: " + welnovanData.getId());
                pushCount.add(welnovanData.getCloudConfiguration());
                pushedItems.put(welnovanData.getId(), WelnovanDataSyncResult.OK);
            }
        }
        BlkiLog.debug("syncUp push count: " + pushCount.size());
        if (!pushCount.isEmpty()) {
            BlkiLog.debug("syncUp call request");
            // every id returned by the cloud was rejected
            Map<String, String> deleted = Util.invokeMethod(
                    WelnovanController.getInstance().getCloud(),
                    "syncUp",
                    pushCount,
                    List.class);
            // put turns an OK entry into UNAUTHORIZED, and also adds any returned id that was not
            // pushed. Example: push A and B, the cloud returns {B: ...}; the result is {A: OK, B:
            // UNAUTHORIZED}, A commits its modified values and B has its cloud values cleared.
            for (Map.Entry<String, String> entry : deleted.entrySet()) {
                pushedItems.put(entry.getKey(), WelnovanDataSyncResult.UNAUTHORIZED);
            }
            // Runs only after every rejection is marked, so each id is committed or cleared once,
            // according to its final result.
            for (String welnovanId : pushedItems.keySet()) {
                if (pushedItems.get(welnovanId).equals(WelnovanDataSyncResult.OK)) {
                    welnovanData = mDataManager.getWelnovanData(welnovanId);
                    if (welnovanData != null) {
                        BlkiLog.debug("syncUp: pusk ok => syncModifiedValues: " + welnovanId);
                        welnovanData.syncModifiedValues();
                    }
                } else {
                    BlkiLog.debug("syncUp: pusk failed => clearCloudValues: " + welnovanId);
                    // clearCloudValues may also drop the entry from the manager when no data items
                    // remain and its state is NONE.
                    mDataManager.clearCloudValues(welnovanId);
                }
            }
        }

        return pushedItems;
    }

    /**
     * Loads cloud configurations. In status mode it asks for every change since the last status
     * sync, with no id filter. Otherwise it splits the ids: fully synced ids not passed become
     * DELETED, passed fully synced ids load changes since the last data sync, and passed ids not
     * yet fully synced load from 0. For example, with A and B fully synced and welnovanIds [B, C], A
     * is DELETED, B loads changes since the last sync and C loads from 0. If the cloud returns B
     * but nothing for C, the result is {A: DELETED, B: OK, C: UNAUTHORIZED}.
     */
    private Map<String, WelnovanDataSyncResult> syncDown(boolean statusOnly,
                                                       List<String> welnovanIds) throws Exception {
        long lastSyncTime;
        List<String> fullSyncedWelnovanIds;
        List<WelnovanConfiguration> cloudConfigurations = new ArrayList<>();
        Map<String, WelnovanDataSyncResult> items = new HashMap<>();
        List<String> checkIds = new ArrayList<>();

        if (statusOnly) {
            cloudConfigurations = callSyncDownRequest(mDataManager.getLastStatusSyncTime(),
                    true,
                    null);
            // Set only after the request returns; if it throws, the old time stays and the next
            // status load asks for the same window again.
            mDataManager.setLastStatusSyncTime(System.currentTimeMillis());
        } else {
            lastSyncTime = mDataManager.getLastDataSyncTime();
            fullSyncedWelnovanIds = mDataManager.getFullDataSyncedWelnovanDataList();
            if (welnovanIds == null) {
                // With nothing fully synced, no request is sent and the returned map is empty.
                if (!fullSyncedWelnovanIds.isEmpty()) {
                    cloudConfigurations = callSyncDownRequest(lastSyncTime,
                            false,
                            fullSyncedWelnovanIds);
                }
            } else {
                List<String> loadIds = new ArrayList<>();
                for (String welnovanId : fullSyncedWelnovanIds) {
                    if (welnovanIds.contains(welnovanId)) {
                        loadIds.add(welnovanId);
                    } else {
                        // The welnovan was left out of the caller's list, so its cloud values are
                        // cleared locally before it is reported DELETED.
                        mDataManager.clearCloudValues(welnovanId);
                        items.put(welnovanId, WelnovanDataSyncResult.DELETED);
                    }
                }
                BlkiLog.debug("syncDown: deleted.size=" + items.size());
                if (!loadIds.isEmpty()) {
                    cloudConfigurations.addAll(callSyncDownRequest(
                            lastSyncTime,
                            false,
                            loadIds));
                }

                // ids not yet fully synced are loaded completely
                for (String welnovanId : welnovanIds) {
                    if (!fullSyncedWelnovanIds.contains(welnovanId)) {
                        checkIds.add(welnovanId);
                    }
                }
                // checkIds also feeds the UNAUTHORIZED check below, so only ids loaded from 0 can
                // end up marked unauthorized.
                if (!checkIds.isEmpty()) {
                    cloudConfigurations.addAll(callSyncDownRequest(
                            0,
                            false,
                            checkIds));
                }
            }
            // Reached only when every request succeeded; an exception leaves the old time, while
            // the DELETED clearing done above stays applied.
            mDataManager.setLastDataSyncTime(System.currentTimeMillis());
        }

        int loadedCount = 0;
        WelnovanData welnovanData;
        for (WelnovanConfiguration config : cloudConfigurations) {
            // Create is true so configurations for ids not held yet get a new WelnovanData.
            welnovanData = mDataManager.getWelnovanData(config.getId(), true);
            welnovanData.setCloudConfiguration(config, statusOnly);
            // A duplicate id in the returned list is applied again and counted twice in
            // loadedCount, but it stays one OK entry in items.
            items.put(config.getId(), WelnovanDataSyncResult.OK);
            loadedCount++;
        }
        BlkiLog.debug("syncDown: loaded.size=" + loadedCount);

        int unauthorizedCount = 0;
        // Runs after the load loop, so items already holds every returned id. Only checkIds are
        // checked, so a passed id loaded since the last sync that the cloud omits is simply absent
        // from the result.
        for (String welnovanId : checkIds) {
            if (!items.containsKey(welnovanId)) {
                mDataManager.clearCloudValues(welnovanId);
                items.put(welnovanId, WelnovanDataSyncResult.UNAUTHORIZED);
                unauthorizedCount++;
            }
        }
        BlkiLog.debug("syncDown: unauthorized.size=" + unauthorizedCount);

        return items;
    }

    /**
     * Long.TYPE and Boolean.TYPE are the primitive long and boolean classes, so the cloud's
     * syncDown is looked up with primitive first and second parameters while the values travel
     * boxed in args.
     */
    private List<WelnovanConfiguration> callSyncDownRequest(long lastSyncTime,
                                                          boolean statusOnly,
                                                          List<String> loadIds) throws Exception {
        Object[] args = new Object[3];
        args[0] = lastSyncTime;
        args[1] = statusOnly;
        // null in status mode and when no id filter applies.
        args[2] = loadIds;
        Class[] argsClass = {
                Long.TYPE,
                Boolean.TYPE,
                List.class
        };

        return Util.invokeMethod(
                WelnovanController.getInstance().getCloud(),
                "syncDown",
                args,
                argsClass
        );
    }

    /**
     * Unlike the other entry points it passes no controller, because the task only calls the cloud
     * and touches no local data.
     */
    void assignBlukiis(String orderCode, DataManager.OnAssignWelnovanListener listener) {
        BlkiLog.debug("assignBlukiis");
        new AssignBlukiisTask(listener, orderCode)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the error by a reflective call of WelnovanCloudError.from with the cause of the given
     * throwable. Returns SERVER_ERROR when that call throws.
     */
    private static WelnovanCloudError errorOfException(Throwable throwable) {
        try {
            return Util.invokeMethod(
                    WelnovanCloudError.class,
                    "from",
                    throwable.getCause(),
                    Throwable.class
            );
        } catch (Exception e) {
            // A failure of the reflective call is printed and falls through to SERVER_ERROR, so it
            // never escapes the task.
            e.printStackTrace();
        }

        return WelnovanCloudError.SERVER_ERROR;
    }

    /**
     * Loads one welnovan's configuration and stores it as a full, non-status cloud configuration;
     * a null result from the cloud leaves local data unchanged and still reports success.
     */
    private static class LoadWelnovanTask
            extends AsyncTask<String, Void, WelnovanCloudError> {
        private final DataManager.OnLoadWelnovanListener mListener;
        /**
         * Weak, so a pending task does not keep the controller reachable; doInBackground
         * dereferences it to reach the DataManager.
         */
        private final WeakReference<ConfigCloudController> ref;
        private final String mWelnovanId;

        LoadWelnovanTask(DataManager.OnLoadWelnovanListener listener,
                       String welnovanId,
                       ConfigCloudController configCloudController) {
            mListener = listener;
            mWelnovanId = welnovanId;
            ref = new WeakReference<>(configCloudController);
        }

        @Override
        protected WelnovanCloudError doInBackground(String... voids) {
            try {
                BlkiLog.debug("LoadWelnovanTask.doInBackground");
                final WelnovanConfiguration cloudConfiguration = Util.invokeMethod(
                        WelnovanController.getInstance().getCloud(),
                        "loadWelnovan",
                        mWelnovanId,
                        String.class);
                if (cloudConfiguration != null) {
                    final WelnovanData welnovanData = ref.get().mDataManager
                            .getWelnovanData(mWelnovanId, true);
                    welnovanData.setCloudConfiguration(cloudConfiguration, false);
                }

                return null;
            } catch (InvocationTargetException e) {
                // getTargetException is the cloud method's own exception; errorOfException then
                // maps that exception's cause.
                return errorOfException(e.getTargetException());
            } catch (Exception e) {
                // Other failures, such as a failed reflective lookup, are mapped through their own
                // cause.
                return errorOfException(e);
            }
        }

        @Override
        protected void onPostExecute(WelnovanCloudError cloudError) {
            // With no listener the result is dropped, but the background work has already been
            // applied to the data.
            if (mListener == null) {
                return;
            }
            // A null result from doInBackground means success.
            if (cloudError == null) {
                mListener.onLoadWelnovan();
            } else {
                mListener.onError(cloudError);
            }
        }
    }


    private static class LoadStatusTask
            extends AsyncTask<String, Void, WelnovanCloudError> {
        private DataManager.OnLoadStatusListener mListener;
        private WeakReference<ConfigCloudController> ref;
        private List<String> mLoadedItems;

        LoadStatusTask(DataManager.OnLoadStatusListener listener,
                       ConfigCloudController configCloudController) {
            ref = new WeakReference<>(configCloudController);
            mListener = listener;
        }

        @Override
        protected WelnovanCloudError doInBackground(String... voids) {
            try {
                BlkiLog.debug("LoadStatusTask.doInBackground");
                Map<String, WelnovanDataSyncResult> items = ref.get().syncDown(
                        true,
                        null);
                // In status mode the result holds only OK entries, so these are exactly the ids
                // the cloud returned.
                mLoadedItems = new ArrayList<>(items.keySet());

                return null;
            } catch (InvocationTargetException e) {
                return errorOfException(e.getTargetException());
            } catch (Exception e) {
                return errorOfException(e);
            }
        }

        @Override
        protected void onPostExecute(WelnovanCloudError cloudError) {
            BlkiLog.debug("LoadStatusTask.onPostExecute");
            if (mListener == null) {
                return;
            }
            if (cloudError == null) {
                mListener.onLoadStatus(mLoadedItems);
            } else {
                mListener.onError(cloudError);
            }
        }
    }


    private static class SyncTask
            extends AsyncTask<String, Void, WelnovanCloudError> {
        private final List<String> mWelnovanIds;
        private final DataManager.OnSyncListener mListener;
        private final WeakReference<ConfigCloudController> ref;
        private Map<String, WelnovanDataSyncResult> mPushedItems;
        private Map<String, WelnovanDataSyncResult> mLoadedItems;

        SyncTask(DataManager.OnSyncListener listener,
                 List<String> welnovanIds,
                 ConfigCloudController configCloudController) {
            ref = new WeakReference<>(configCloudController);
            mListener = listener;
            mWelnovanIds = welnovanIds;
        }

        @Override
        protected WelnovanCloudError doInBackground(String... voids) {
            try {
                BlkiLog.debug("SyncTask.doInBackground");
                // syncUp must run first, because it commits or clears pushed values before
                // syncDown overwrites cloud values; if it throws, syncDown is not attempted.
                mPushedItems = ref.get().syncUp();
                mLoadedItems = ref.get().syncDown(false, mWelnovanIds);
                // Skipped when syncDown reported nothing, for example with no fully synced ids and
                // a null list; a result of only DELETED ids still triggers the downloads.
                if (mLoadedItems.size() > 0) {
                    // Runs on the background thread, so the listener is told only after all
                    // downloads have ended.
                    ref.get().downloadRequiredFirmwares();
                }
                return null;
            } catch (InvocationTargetException e) {
                return errorOfException(e.getTargetException());
            } catch (Exception e) {
                return errorOfException(e);
            }
        }

        @Override
        protected void onPostExecute(WelnovanCloudError cloudError) {
            BlkiLog.debug("SyncTask.onPostExecute");
            if (mListener == null) {
                return;
            }
            if (cloudError == null) {
                mListener.onSync(mPushedItems, mLoadedItems);
            } else {
                mListener.onError(cloudError);
            }
        }
    }


    private static class AssignBlukiisTask
            extends AsyncTask<String, Void, WelnovanCloudError> {
        private DataManager.OnAssignWelnovanListener mListener;
        private String mOrderCode;
        /**
         * null until the cloud call returns, and stays null if the call returned null.
         */
        private com.appspot.welnovan_info_app_dev.config.model.ResponseData responseData;

        AssignBlukiisTask(DataManager.OnAssignWelnovanListener listener, String orderCode) {
            mListener = listener;
            mOrderCode = orderCode;
        }

        @Override
        protected WelnovanCloudError doInBackground(String... voids) {
            try {
                responseData = Util.invokeMethod(WelnovanController.getInstance().getCloud(),
                        "assignBlukiis", mOrderCode, String.class);

                return null;
            } catch (InvocationTargetException e) {
                return errorOfException(e.getTargetException());
            } catch (Exception e) {
                return errorOfException(e);
            }
        }

        @Override
        protected void onPostExecute(WelnovanCloudError cloudError) {
            if (mListener == null) return;
            if (cloudError == null) {
                List<String> welnovanIds = new ArrayList<>();
                // Stays 0 when there is no response data.
                Integer responseStatus = 0;
                if (responseData != null) {
                    responseStatus = responseData.getStatus().intValue();
                    // Only the keys of the response's data map are reported and the values are
                    // ignored; a missing or empty map gives an empty list.
                    if (responseData.getData() != null && !responseData.getData().entrySet().isEmpty()) {
                        for (Map.Entry<String, String> data : responseData.getData().entrySet()) {
                            welnovanIds.add(data.getKey());
                        }
                    }
                }
                mListener.onAssignBlukiis(responseStatus, welnovanIds);
            } else {
                mListener.onError(cloudError);
            }
        }
    }
}
