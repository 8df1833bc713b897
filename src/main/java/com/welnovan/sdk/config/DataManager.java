/*
 * Keeps an in-memory map from id to WelnovanData, plus the times of the last data and status sync,
 * and answers queries over sync state. Cloud operations go to a ConfigCloudController built with
 * this manager, whose background tasks write results back through getWelnovanData and
 * clearCloudValues. Entries are created on demand by getWelnovanData with create set. They are
 * removed when clearing leaves no data items and state NONE, and reset empties the map and both
 * times.
 */
package com.welnovan.sdk.config;

import android.content.Context;

import com.welnovan.sdk.cloud.WelnovanCloudError;
import com.welnovan.sdk.discovery.IBeaconData;
import com.welnovan.sdk.logging.BlkiLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one WelnovanData per id plus the times of the last data and status sync, and forwards cloud
 * operations to ConfigCloudController.
 */
public final class DataManager {
    /**
     * Keyed by WelnovanData id; setWelnovanDataSet can replace the whole map.
     */
    private Map<String, WelnovanData> welnovanDataSet = new HashMap<>();
    private final KeyChain mKeyChain;
    private final ConfigCloudController mConfigCloudController;
    /**
     * 0 until the first data sync; syncDown sends it as the since-time for ids that are already
     * fully synced.
     */
    private long mLastDataSyncTime;
    /**
     * isStatusLoaded tests this against 0; a status-only syncDown sends it as its since-time.
     */
    private long mLastStatusSyncTime;

    DataManager(Context context) {
        mKeyChain = new KeyChain(context);
        // Passing this lets the controller read and write entries through this same manager.
        mConfigCloudController = new ConfigCloudController(this, context);
    }

    KeyChain getKeyChain() {
        return mKeyChain;
    }

    /**
     * Applied to every entry after setWelnovanDataSet installs a new map.
     */
    private void correctValueTypes() {
        BlkiLog.debug("correctValueTypes");
        if ((welnovanDataSet == null) || welnovanDataSet.isEmpty()) {
            return;
        }
        for (WelnovanData welnovanData : welnovanDataSet.values()) {
            welnovanData.correctValueTypes();
        }
    }

    private void setWelnovanData(WelnovanData welnovanData) {
        welnovanDataSet.put(welnovanData.getId(), welnovanData);
    }

    /**
     * A null id gives null even with create set. With create set, an unknown id gets a new empty
     * WelnovanData stored under it.
     */
    WelnovanData getWelnovanData(String welnovanId, boolean create) {
        if (welnovanId == null) {
            return null;
        }
        WelnovanData welnovanData = welnovanDataSet.get(welnovanId);
        if (create && (welnovanData == null)) {
            BlkiLog.debug("getWelnovanData: create: " + welnovanId);
            welnovanData = new WelnovanData(welnovanId);
            setWelnovanData(welnovanData);
        }

        return welnovanData;
    }

    void clearCloudValues(String welnovanId) {
        BlkiLog.debug("clearCloudValues: " + welnovanId);
        // Uses the non-creating lookup, so an unknown id does nothing rather than creating an
        // entry.
        WelnovanData welnovanData = getWelnovanData(welnovanId);
        if (welnovanData != null) {
            welnovanData.clearCloudValues();
            // Removed only when no data items remain and the state is NONE, so entries still in a
            // synced state survive with empty values.
            if (!welnovanData.hasDataItems()
                    && welnovanData.getSyncState().equals(WelnovanDataSyncStatus.NONE)) {
                BlkiLog.debug("clearCloudValues: remove " + welnovanId);
                welnovanDataSet.remove(welnovanId);
            }
        }
    }

    void clearDeviceValues(String welnovanId, boolean keepModifiedValues) {
        BlkiLog.debug("clearDeviceValues: " + welnovanId + ", keepModified=" + keepModifiedValues);
        WelnovanData welnovanData = getWelnovanData(welnovanId);
        if (welnovanData != null) {
            welnovanData.clearDeviceValues(keepModifiedValues);
            // Same removal rule as clearCloudValues.
            if (!welnovanData.hasDataItems()
                    && welnovanData.getSyncState().equals(WelnovanDataSyncStatus.NONE)) {
                BlkiLog.debug("clearDeviceValues: remove " + welnovanId);
                welnovanDataSet.remove(welnovanId);
            }
        }
    }

    private void setWelnovanDataSet(final Map<String, WelnovanData> welnovanDataSet) {
        // A null map is refused and the current map kept.
        if (welnovanDataSet == null) {
            BlkiLog.error("setWelnovanDataSet: null");
            return;
        }

        try {
            // The map is assigned before correctValueTypes runs; if that throws, the new map stays
            // installed and the error is only logged.
            this.welnovanDataSet = welnovanDataSet;
            correctValueTypes();
        } catch (Exception e) {
            BlkiLog.error("setWelnovanDataSet.error: " + e.getMessage());
        }
    }

    String findSecureBeacon(final IBeaconData beaconData) {
        BlkiLog.debug("findSecureBeacon: uuid=" + beaconData.getUuid() +
                ", major=" + beaconData.getMajor() +
                ", minor=" + beaconData.getMinor());
        // Returns the first id whose data matches the beacon, and HashMap order decides which when
        // several match; an exception for one id is logged and the search moves on.
        for (String id : welnovanDataSet.keySet()) {
            try {
                BlkiLog.debug("findSecureBeacon: check id=" + id);
                if (welnovanDataSet.get(id).checkSecureBeaconValues(beaconData)) {
                    BlkiLog.debug("findSecureBeacon: found welnovanId=" + id);
                    return id;
                }
            } catch (Exception e) {
                BlkiLog.debug("findSecureBeacon(id=" + id + "): " + e.getMessage());
            }
            BlkiLog.debug("findSecureBeacon: not found");
        }
        return null;
    }

    public void reset() {
        // Zeroing both times makes isStatusLoaded false and the next status load ask from time 0.
        welnovanDataSet.clear();
        mLastDataSyncTime = 0;
        mLastStatusSyncTime = 0;
    }

    public WelnovanData getWelnovanData(String welnovanId) {
        return getWelnovanData(welnovanId, false);
    }

    /**
     * IDs of all blukiis held by this manager
     */
    public List<String> getWelnovanDataList() {
        // A new list, so callers can change it without touching the map.
        return new ArrayList<>(welnovanDataSet.keySet());
    }

    /**
     * IDs of all blukiis whose sync state is full data
     */
    public List<String> getFullDataSyncedWelnovanDataList() {
        List<String> list = new ArrayList<>();
        for (String id : welnovanDataSet.keySet()) {
            // DATA is the full-data state; entries in other non-NONE states count as synced but
            // not fully synced.
            if (welnovanDataSet.get(id).getSyncState().equals(WelnovanDataSyncStatus.DATA)) {
                list.add(id);
            }
        }

        return list;
    }

    public List<String> getSyncedWelnovanDataList() {
        List<String> list = new ArrayList<>();
        for (String id : welnovanDataSet.keySet()) {
            if (!welnovanDataSet.get(id).getSyncState().equals(WelnovanDataSyncStatus.NONE)) {
                list.add(id);
            }
        }

        return list;
    }

    /**
     * True as soon as one entry reports modifications, even though sync pushes such an entry only
     * when its state is DATA.
     */
    public boolean isDataModified() {
        if ((welnovanDataSet == null) || welnovanDataSet.isEmpty()) {
            return false;
        }
        for (WelnovanData welnovanData : welnovanDataSet.values()) {
            if (welnovanData.isModified()) {
                return true;
            }
        }
        return false;
    }

    public long getLastDataSyncTime() {
        return mLastDataSyncTime;
    }

    void setLastDataSyncTime(long lastDataSyncTime) {
        mLastDataSyncTime = lastDataSyncTime;
    }

    public long getLastStatusSyncTime() {
        return mLastStatusSyncTime;
    }

    void setLastStatusSyncTime(long lastStatusSyncTime) {
        mLastStatusSyncTime = lastStatusSyncTime;
    }

    public boolean isStatusLoaded() {
        return mLastStatusSyncTime > 0;
    }

    @Deprecated
    public void loadWelnovan(final String welnovanId, final OnLoadWelnovanListener listener) {
        mConfigCloudController.loadWelnovan(welnovanId, listener);
    }

    /**
     * Pushes modified configurations to the cloud and loads the data
     * of all fully synced blukiis.
     */
    public void sync(final OnSyncListener listener) {
        // A null list means no id filter, so nothing is reported as DELETED or UNAUTHORIZED.
        sync(listener, null);
    }

    /**
     * Pushes modified configurations to the cloud and loads the data
     * of the passed blukiis. Fully synced blukiis that are not passed are
     * reported as deleted, passed blukiis the cloud does not return are
     * reported as unauthorized.
     */
    public void sync(final OnSyncListener listener, List<String> welnovanIds) {
        mConfigCloudController.sync(listener, welnovanIds);
    }

    public void loadStatus(final OnLoadStatusListener listener) {
        mConfigCloudController.loadStatus(listener);
    }

    public void assignBlukiis(String orderCode, OnAssignWelnovanListener listener) {
        mConfigCloudController.assignBlukiis(orderCode, listener);
    }


    public interface OnWelnovanCloudErrorListener {
        void onError(WelnovanCloudError error);
    }

    @Deprecated
    public interface OnLoadWelnovanListener {
        void onError(WelnovanCloudError error);

        void onLoadWelnovan();
    }

    public interface OnAssignWelnovanListener {
        void onError(WelnovanCloudError error);

        void onAssignBlukiis(int responseStatus, List<String> welnovanIds);
    }

    public interface OnSyncListener {
        void onError(WelnovanCloudError error);

        void onSync(Map<String, WelnovanDataSyncResult> pushedItems,
                    Map<String, WelnovanDataSyncResult> loadedItems);
    }

    public interface OnLoadStatusListener {
        void onError(WelnovanCloudError error);

        void onLoadStatus(List<String> loadedItems);
    }
}
