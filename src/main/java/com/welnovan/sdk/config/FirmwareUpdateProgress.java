package com.welnovan.sdk.config;

/**
 * The steps of a firmware update, in order.
 */
public enum FirmwareUpdateProgress {
    ConnectDevice,
    PrepareDevice,
    LoadImage,
    IdentifyImage,
    TransferImage,
    ActivateImage
}
