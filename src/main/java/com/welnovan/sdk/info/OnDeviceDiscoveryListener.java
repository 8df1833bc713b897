package com.welnovan.sdk.info;

import java.util.ArrayList;

/**
 * private interface to enforce transparent communication between device discovery instance and welnovan client
 */
interface OnDeviceDiscoveryListener {
    /**
     * Tells observers that discovery was finished, cacheList contains all info gathered with current action.
     *
     * @param resolvedList
     *            list of all resolved devices. Either newly added cache items are in here or cache items that were valid (and removed from cache without getting resolved)
     */
    void onDiscoveryResult(ArrayList<OutputElement> resolvedList);

    /**
     * Should be invoked when device discovery has been initialized (e.g. app started or resume from background)
     */
    void onDiscoveryInitialized();

    /**
     * tells observers that device discovery has started. (user initiated restart of scan)
     */
    void onDiscoveryStarted();

    /**
     * Informs observer about info events (not errors, just infos)
     *
     * @param infoCode
     */
    void onDiscoveryInfo(WelnovanClient.InfoCode infoCode);

    /**
     * Tells observers that error occured
     *
     * @param errorCode
     *            Error-code
     */
    void onDiscoveryError(WelnovanClient.ErrorCode errorCode);
}
