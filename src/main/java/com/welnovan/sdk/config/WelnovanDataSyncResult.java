package com.welnovan.sdk.config;

/**
 * The outcome of a cloud sync for one Welnovan.
 */
public enum WelnovanDataSyncResult {
    OK,
    DELETED,
    UNAUTHORIZED
}
