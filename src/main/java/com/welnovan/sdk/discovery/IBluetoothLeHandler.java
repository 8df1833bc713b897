package com.welnovan.sdk.discovery;

/**
 * interface for interaction with a bluetooth LE hardware
 */
interface IBluetoothLeHandler {
    /**
     * tells interface implementation to start scanning for devices
     */
    boolean startScan();
    /**
     * tells interface implementation to stop scanning (if not already stopped)
     */
    boolean stopScan();
}
