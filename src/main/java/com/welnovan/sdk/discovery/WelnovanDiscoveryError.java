package com.welnovan.sdk.discovery;

/**
 * Discovery error codes. They travel by name in broadcast extras (valueOf), so the names must stay.
 */
public enum WelnovanDiscoveryError {
    NONE,
    BLUETOOTH_OFF,
    INIT_FAILED,
    BLESCAN_FAILED,
    STARTBLE_FAILED,
    STOPBLE_FAILED,
    TERMINATION_FAILED
}
