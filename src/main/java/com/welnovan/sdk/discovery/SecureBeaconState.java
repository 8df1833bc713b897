package com.welnovan.sdk.discovery;

/**
 * Secure-beacon state of a discovered device: OFF (plain), ENCRYPTED (the name hides the MAC) or
 * DECRYPTED (resolved through the backend).
 */
public enum SecureBeaconState {
    OFF,
    ENCRYPTED,
    DECRYPTED
}
