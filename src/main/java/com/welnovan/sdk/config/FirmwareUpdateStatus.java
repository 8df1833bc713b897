/*
 * Final outcome passed to FirmwareUpdateListener.onFirmwareUpdateDone; apart from Undefined,
 * Success and Canceled, each Error* constant names a failure.
 */
package com.welnovan.sdk.config;

public enum FirmwareUpdateStatus {
    Undefined,
    Success,
    Canceled,
    ErrorConnected,
    ErrorConnectionFailed,
    ErrorConnectionLost,
    ErrorDeviceInitFailed,
    ErrorImageDownloadFailed,
    ErrorImageInvalid,
    ErrorImageTransferFailed,
    ErrorTargetVersionNotFound,
    ErrorUpdateRunning
}
