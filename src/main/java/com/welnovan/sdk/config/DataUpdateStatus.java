/*
 * Outcome of a data update for DataUpdateListener; constants named Error* are failures.
 */
package com.welnovan.sdk.config;

public enum DataUpdateStatus {
    Undefined,
    Success,
    UpToDate,
    ErrorConnectionFailed,
    ErrorUpdateRunning,
    ErrorConnected,
    ErrorUnsupportedType,
    ErrorNoCloudData,
    ErrorFailedActions
}
