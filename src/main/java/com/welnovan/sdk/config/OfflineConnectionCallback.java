package com.welnovan.sdk.config;

/**
 * Supplies the device name and secure key when no discovery or cloud data has them.
 */
public interface OfflineConnectionCallback {
    String onConnectionGetDeviceName();

    String onConnectionGetSecureKey();
}
