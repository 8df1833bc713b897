/*
 * Callbacks for a device connection; a disconnect reports its DisconnectReason.
 */
package com.welnovan.sdk.config;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected(DisconnectReason reason);
}
