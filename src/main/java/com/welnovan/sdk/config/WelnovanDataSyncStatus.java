package com.welnovan.sdk.config;

/**
 * What the cloud sync has brought for a Welnovan: nothing, its status only, or its full data.
 */
public enum WelnovanDataSyncStatus {
    NONE,
    STATUS,
    DATA
}
