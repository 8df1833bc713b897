package com.welnovan.sdk.config;

/**
 * Why a connection to a Welnovan ended or could not be made.
 */
public enum DisconnectReason {
    Device,
    Disconnect,
    Timeout,
    ConnectionNotAccessibleError,
    InternalError,
    AuthenticationFailed,
    NoWelnovan,
    WrongWelnovanType,
    Reboot,
    FactoryDataReset,
    FactoryImageReset,
    FactoryFlashReset
}
