package com.welnovan.sdk.discovery;

/**
 * Discovery info codes. They travel by name in broadcast extras (valueOf), so the names must stay.
 */
public enum WelnovanDiscoveryInfo {
    BLESCAN_STARTED,
    BLESCAN_STOPPED,
    BLESCAN_PAUSED
}
