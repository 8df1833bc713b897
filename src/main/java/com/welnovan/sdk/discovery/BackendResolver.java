/*
 * Resolves encrypted beacon identities through the cloud backend on a background thread and
 * rewrites discovery records with the decrypted values. decryptSecureBeacons copies the caller's
 * records and starts DecryptSecureBeaconsTask, which locks the resolver and calls
 * resolveSecureBeacons. That method builds one lookup key per encrypted iBeacon and passes the
 * keys to resolveSecureBeaconsByBackend, which serves what it can from a time-limited cache and
 * requests the rest. The task turns a thrown exception into a cloud error and reports either the
 * updated copies with a decrypted count, or the error, to the listener on the main thread. The
 * cache, its timeout and the resolving flag are the state shared between these steps.
 */
package com.welnovan.sdk.discovery;

import android.os.AsyncTask;

import com.appspot.welnovan_info_app_dev.securebeacon.model.SecureBeacon;
import com.welnovan.sdk.cloud.WelnovanCloud;
import com.welnovan.sdk.cloud.WelnovanCloudError;
import com.welnovan.sdk.common.WelnovanController;
import com.welnovan.sdk.logging.BlkiLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BackendResolver {

    // <String: result, Entry<Long: timestamp, SecureBeacon>>
    private Map<String, Map.Entry<Long, SecureBeacon>> mSecureBeaconCache = new HashMap<>();
    /**
     * Maximum age of a cache entry in milliseconds, where 1800000 ms is 30 minutes. Zero or a
     * negative value disables the cache, which is then emptied on each resolve.
     */
    private int mDecryptSecureBeaconCacheTimeout = 1800000; // thirty minutes default
    /**
     * Set when a resolve is requested and cleared when a task finishes. It only drives the warning
     * in decryptSecureBeacons and blocks nothing.
     */
    private boolean mIsResolving = false;
    private final WelnovanCloud mWelnovanCloud;

    BackendResolver() {
        // The cloud client is taken once from the controller at construction and is used both for
        // the authentication check and for the backend request.
        mWelnovanCloud = WelnovanController.getInstance().getCloud();
    }

    int getDecryptSecureBeaconCacheTimeout() {
        return mDecryptSecureBeaconCacheTimeout;
    }

    void setDecryptSecureBeaconCacheTimeout(int timeoutInMillis) {
        // Takes effect on the next resolve, when the cache is pruned against the new value.
        this.mDecryptSecureBeaconCacheTimeout = timeoutInMillis;
    }

    /**
     * Without authentication the listener gets UNAUTHORIZED synchronously and no task starts. A
     * resolve that is still running only logs a warning; a second task is started anyway and
     * waits for the running one to finish.
     */
    void decryptSecureBeacons(final List<DiscoveryData> discoveryDataList, final WelnovanClient.OnDecryptSecureBeaconsListener onDecryptSecureBeaconsListener) {
        BlkiLog.debug("decryptSecureBeacons");

        if (!mWelnovanCloud.isAuthenticated()) {
            BlkiLog.error("decryptSecureBeacons: not authenticated");
            onDecryptSecureBeaconsListener.onError(WelnovanCloudError.UNAUTHORIZED);
            return;
        }

        if (mIsResolving) {
            BlkiLog.warn("decryptSecureBeacons: last resolve is still running");
        }

        mIsResolving = true;

        // Each record is copied, so the background task edits only these copies and leaves the
        // caller's list and objects as they were. The listener receives the copies.
        List<DiscoveryData> discoveryDataListRuntime = new ArrayList<>();

        for (DiscoveryData discoveryData : discoveryDataList) {
            discoveryDataListRuntime.add(new DiscoveryData(discoveryData));
        }

        // The thread pool executor lets the task run beside other AsyncTasks instead of queuing
        // behind them on the serial default executor. The resolver's own lock still runs its tasks
        // one at a time.
        new DecryptSecureBeaconsTask(this, discoveryDataListRuntime, onDecryptSecureBeaconsListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Prunes the cache by building a new map of the entries to keep and swapping it in, which
     * avoids removing from the map while iterating over it. An entry survives only if it was
     * stored in the same whole epoch hour as now and is younger than the timeout. Any exception is
     * logged and leaves the cache unchanged.
     */
    private void updateSecureBeaconCache() {
        try {
            if (mDecryptSecureBeaconCacheTimeout > 0) {
                Map<String, Map.Entry<Long, SecureBeacon>> mSecureBeaconCacheTrash = new HashMap<>();
                long nowTimestamp = System.currentTimeMillis();
                // This is the whole-hour index of the current time shifted back two hours. The
                // same shift is applied to every cache time, so it does not change which
                // timestamps share an hour. Example with the 30-minute default: an entry stored at
                // 5:59:00 and checked at 6:00:10 falls in a different hour and is dropped although
                // it is only 70 s old. One stored at 5:01 is kept at 5:29 and dropped at 5:31.
                long nowTimeHour = (System.currentTimeMillis() - (60 * 60 * 1000) * 2) / (60 * 60 * 1000);

                for (Map.Entry<String, Map.Entry<Long, SecureBeacon>> entry : mSecureBeaconCache.entrySet()) {

                    long cacheTime = entry.getValue().getKey();
                    long cacheTimeHour = (cacheTime - (60 * 60 * 1000) * 2) / (60 * 60 * 1000);

                    // exactly the same hour (for trash in whole hours (e.g.: 5:00:00, 6:00:00)
                    if (cacheTimeHour == nowTimeHour && nowTimestamp - cacheTime < mDecryptSecureBeaconCacheTimeout) {
                        // Kept entries retain their original timestamp, so they age from when they
                        // were first stored, not from when they were last used.
                        mSecureBeaconCacheTrash.put(entry.getKey(), entry.getValue());
                        BlkiLog.verbose("updateSecureBeaconCache: cache " + entry.getKey());
                        continue;
                    }
                }

                mSecureBeaconCache = mSecureBeaconCacheTrash;
            } else {
                BlkiLog.debug("updateSecureBeaconCache: OFF => clear cache");
                // A non-positive timeout empties the cache, so every key is requested from the
                // backend again.
                mSecureBeaconCache.clear();
            }

        } catch (Exception e) {
            BlkiLog.error("updateSecureBeaconCache.error: " + e.getMessage());
        }
    }

    /**
     * Returns the beacons for the given keys, taking them from the cache where possible and asking
     * the backend only for keys the cache does not cover. A cached null value marks a key the
     * backend did not return earlier. Such a key counts as answered: it yields no beacon and is
     * not requested again until pruning drops it. Backend errors are logged and rethrown to the
     * task.
     */
    private List<SecureBeacon> resolveSecureBeaconsByBackend(List<String> keys) throws Exception {
        // clear cache before checking
        updateSecureBeaconCache();

        // This is a working copy of the keys. Keys are removed as the cache or the response
        // answers them, so what remains is what still has to be requested.
        List<String> keysToResolve = new ArrayList<>(keys);
        List<SecureBeacon> secureBeacons = new ArrayList<>();

        // we have all needed data?
        for (Map.Entry<String, Map.Entry<Long, SecureBeacon>> entry : mSecureBeaconCache.entrySet()) {
            // request beacon still in cache
            if (keysToResolve.contains(entry.getKey())) {
                // data is null?
                if (entry.getValue().getValue() != null) {
                    BlkiLog.verbose("resolveSecureBeaconsByBackend: valid cached element: " + entry.getKey());
                    secureBeacons.add(entry.getValue().getValue());
                } else {
                    BlkiLog.verbose("resolveSecureBeaconsByBackend: nodata cached element: " + entry.getKey());
                }
                keysToResolve.remove(entry.getKey());
            }
        }

        if (!keysToResolve.isEmpty()) {
            BlkiLog.debug("resolveSecureBeaconsByBackend: request " + keysToResolve.size() + " elements");

            try {
                // The backend call goes through reflection on the cloud client's own declared
                // getSecureBeacons(List) method. An exception that method throws therefore arrives
                // wrapped in InvocationTargetException, which the task unwraps.
                List<SecureBeacon> serverResponse = (List<SecureBeacon>) Util.invokeMethod(
                        mWelnovanCloud, "getSecureBeacons", keysToResolve, List.class
                );

                if (serverResponse != null) {
                    // Response beacons are matched to keys by getSecureBeaconResult, which must
                    // equal the requested key string. A beacon whose result is not among the keys
                    // is still returned and cached under that result.
                    for (SecureBeacon secureBeacon : serverResponse) {
                        BlkiLog.debug("resolveSecureBeaconsByBackend: requested cached element: " + secureBeacon.getSecureBeaconResult());
                        // create result
                        secureBeacons.add(secureBeacon);
                        // update cache
                        this.mSecureBeaconCache.put(secureBeacon.getSecureBeaconResult(), new AbstractMap.SimpleEntry<>(System.currentTimeMillis(), secureBeacon));

                        // cleanup
                        keysToResolve.remove(secureBeacon.getSecureBeaconResult());
                    }

                    // update cache for the rest
                    for (String notAvailableKey : keysToResolve) {
                        // Keys the backend left unanswered are cached with a null beacon, so later
                        // resolves within the cache lifetime do not request them again. An
                        // existing entry is not overwritten, and a null response caches nothing.
                        if (!mSecureBeaconCache.containsKey(notAvailableKey)) {
                            this.mSecureBeaconCache.put(notAvailableKey, new AbstractMap.SimpleEntry<>(System.currentTimeMillis(), (SecureBeacon) null));
                        }
                    }
                }
            } catch (Exception e) {
                BlkiLog.error("resolveSecureBeaconsByBackend: getSecureBeacons.error: " + e.getMessage());
                // Rethrown unchanged so the task can tell a reflection-wrapped error apart from
                // others.
                throw e;
            }
        }

        return secureBeacons;
    }

    /**
     * Decrypts the ENCRYPTED records in place and returns how many were set to DECRYPTED. Records
     * in any other state, or without iBeacon data, are left alone. It returns 0 when there is
     * nothing to request or the backend returns nothing.
     */
    private int resolveSecureBeacons(List<DiscoveryData> discoveryDataList) throws Exception {
        BlkiLog.debug("resolveSecureBeacons");

        // prepare request list
        Map<String, DiscoveryData> keysToResolve = new HashMap<>();
        for (DiscoveryData discoveryData : discoveryDataList) {
            if (discoveryData.getSecureBeaconState().equals(SecureBeaconState.ENCRYPTED)) {
                IBeaconData iBeaconData = discoveryData.getiBeaconData();
                if (iBeaconData != null) {
                    try {
                        // key: UUID without dashes (upper case), major and minor
                        String key = iBeaconData.getUuid().toString().replace("-", "").toUpperCase() + "-" +
                                String.valueOf(iBeaconData.getMajor()) + "-" + String.valueOf(iBeaconData.getMinor());
                        // The key is the UUID as 32 upper-case hex digits, then major and minor in
                        // decimal, joined with dashes. For example, UUID
                        // a1b2c3d4-0000-1111-2222-333344445555 with major 1 and minor 2 gives
                        // A1B2C3D4000011112222333344445555-1-2. Records with the same key share
                        // one map slot, so only the last of them is resolved. A failure while
                        // building a key, such as a null UUID, skips just that record.
                        keysToResolve.put(key, discoveryData);
                    } catch (Exception e) {
                        BlkiLog.error("resolveSecureBeacons: mac=" + discoveryData.getMacAddress() + ": invalid ibeacon values");
                    }
                } else {
                    BlkiLog.debug("resolveSecureBeacons: mac=" + discoveryData.getMacAddress() + ": ibeacon missing");
                }
            }
        }

        if (!keysToResolve.isEmpty()) {
            List<SecureBeacon> secureBeacons = resolveSecureBeaconsByBackend(new ArrayList<>(keysToResolve.keySet()));

            if (secureBeacons != null && !secureBeacons.isEmpty()) {
                int decryptedCount = 0;
                // update discovery list
                for (SecureBeacon secureBeacon : secureBeacons) {
                    // search for discoveryData
                    try {
                        final String welnovanId = secureBeacon.getId();

                        // The backend result string serves as the lookup key, so it must match the
                        // format built above exactly; any other result is skipped.
                        DiscoveryData discoveryData = keysToResolve.get(secureBeacon.getSecureBeaconResult());
                        if (discoveryData == null) {
                            BlkiLog.error("resolveSecureBeacons: resolved result not in request list: " + secureBeacon.getSecureBeaconResult());
                            continue;
                        }

                        // The MAC address is derived from the backend id and replaces the scanned
                        // one. It is set before major and minor are parsed.
                        discoveryData.setMacAddress(Util.extractWelnovanMac(welnovanId));
                        IBeaconData iBeaconData = discoveryData.getiBeaconData();
                        if (iBeaconData == null) {
                            BlkiLog.error("resolveSecureBeacons: invalid discoveryData: " + secureBeacon.getSecureBeaconResult());
                            continue;
                        }
                        // Major and minor arrive as strings. A value that is not a decimal integer
                        // throws NumberFormatException, which the catch below logs before moving
                        // on to the next beacon.
                        iBeaconData.setMajor(Integer.parseInt(secureBeacon.getIBeaconMajor()));
                        iBeaconData.setMinor(Integer.parseInt(secureBeacon.getIBeaconMinor()));

                        BlkiLog.verbose("resolveSecureBeacons: encrypted: id=" + welnovanId + ", major=" + iBeaconData.getMajor() + ", minor=" + iBeaconData.getMinor());

                        discoveryData.setWelnovanId(welnovanId);
                        discoveryData.setSecureBeaconState(SecureBeaconState.DECRYPTED);

                        // Counted only after every field of the record has been updated.
                        decryptedCount++;
                    } catch (Exception e) {
                        BlkiLog.error("resolveSecureBeacons: secure beacon data error (" + secureBeacon.getSecureBeaconResult() + "): " + e.getMessage());
                        continue;
                    }
                }
                return decryptedCount;

            } else {
                BlkiLog.debug("resolveSecureBeacons: no resolved secure beacons");
            }
        } else {
            BlkiLog.debug("resolveSecureBeacons: no secure beacons available");
        }

        return 0;
    }

    /**
     * Maps the cause of the throwable to a cloud error. If that fails, SERVER_ERROR is returned.
     */
    private static WelnovanCloudError errorOfException(Throwable throwable) {
        // The task passes the exception thrown by the backend call itself when reflection wrapped
        // it, so the cause mapped here is one level below that exception. A null cause is handed
        // to from as it is.
        try {
            // from: com.welnovan.sdk.cloud.WelnovanCloudError
            return (WelnovanCloudError) Util.invokeMethod(WelnovanCloudError.class, "from", throwable.getCause(), Throwable.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return WelnovanCloudError.SERVER_ERROR;
    }

    /**
     * Runs one resolve on a background thread and delivers its outcome on the main thread. A null
     * result from doInBackground means success, and a non-null WelnovanCloudError means failure.
     */
    private static class DecryptSecureBeaconsTask extends AsyncTask<String, Void, WelnovanCloudError> {

        /**
         * Held weakly, so a queued or running task does not keep the resolver alive. If the
         * resolver has been collected, doInBackground returns null and the listener is told of
         * success, with the list unchanged and a count of 0.
         */
        private WeakReference<BackendResolver> ref;
        List<DiscoveryData> mDiscoveryDataList;
        WelnovanClient.OnDecryptSecureBeaconsListener mListener;
        int mDecryptedCount = 0;

        DecryptSecureBeaconsTask(BackendResolver backendResolver, List<DiscoveryData> discoveryDataList, WelnovanClient.OnDecryptSecureBeaconsListener listener) {
            this.ref = new WeakReference<>(backendResolver);
            this.mDiscoveryDataList = discoveryDataList;
            this.mListener = listener;
        }

        @Override
        protected WelnovanCloudError doInBackground(String... strings) {

            BackendResolver backendResolver = this.ref.get();
            if (backendResolver == null) {
                return null;
            }

            BlkiLog.debug("Starting DecryptSecureBeaconsTask");

            // One resolve at a time per resolver, as the cache is a plain HashMap.
            synchronized (backendResolver) {
                // Set again on entering the lock. A previous task clears the flag in finally when
                // it finishes, so a task that waited here marks the resolve as running again.
                backendResolver.mIsResolving = true;
                // InvocationTargetException has to be caught before Exception. Its target is the
                // error the backend call threw, and that error is what gets mapped to a cloud
                // error.
                try {
                    mDecryptedCount = backendResolver.resolveSecureBeacons(mDiscoveryDataList);
                    return null;
                } catch (InvocationTargetException e) {
                    BlkiLog.error("DecryptSecureBeaconsTask.error: " + e.getTargetException().getMessage());
                    // transform java error to cloud error
                    return errorOfException(e.getTargetException());
                } catch (Exception e) {
                    BlkiLog.error("DecryptSecureBeaconsTask.error: " + e.getMessage());
                    // transform java error to cloud error
                    return errorOfException(e);
                } finally {
                    BlkiLog.debug("Finishing DecryptSecureBeaconsTask");
                    backendResolver.mIsResolving = false;
                }
            }

        }

        @Override
        protected void onPostExecute(WelnovanCloudError cloudError) {
            // Runs on the main thread after doInBackground. With no listener, the outcome is
            // dropped.
            if (mListener != null) {
                if(cloudError == null) {
                    mListener.onDecryptSecureBeacons(mDiscoveryDataList, mDecryptedCount);
                } else {
                    mListener.onError(cloudError);
                }
            }
        }
    }
}
