package com.welnovan.sdk.config;

public interface FirmwareUpdateListener {
    /**
     * @return true to cancel the update
     */
    boolean onProgress(FirmwareUpdateProgress progress, Object data);

    void onFirmwareUpdateDone(FirmwareUpdateStatus status);
}
