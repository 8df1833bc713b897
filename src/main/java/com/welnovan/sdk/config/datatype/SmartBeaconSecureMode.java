package com.welnovan.sdk.config.datatype;

/**
 * Secure beacon mode: enabled is the setting, synced is reported by the device once its secure
 * state has been synced.
 */
public final class SmartBeaconSecureMode extends DataTypeBase {

    private boolean enabled;
    private boolean synced;

    /**
     * @return true if the secure beacon mode is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled secure beacon mode.
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return true if the device reports its secure state as synced.
     */
    public boolean isSynced() {
        return synced;
    }

    /**
     * @param synced state reported by the device.
     */
    public void setSynced(final boolean synced) {
        this.synced = synced;
    }

    /**
     * Only the setting takes part: the cloud holds enabled alone, so a device value that differs in
     * synced still equals its cloud value.
     */
    @Override
    public boolean equals(final Object otherObject) {
        return otherObject instanceof SmartBeaconSecureMode && this.enabled == ((SmartBeaconSecureMode) otherObject).isEnabled();
    }

}
