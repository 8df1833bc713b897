package com.welnovan.sdk.config.datatype;

import java.util.UUID;

/**
 * Beacon info object with uuid, major, minor and tx-power values for iBeacon ad-frames.
 */
public final class IBeacon extends DataTypeBase {

    private UUID uuid;
    private int major;
    private int minor;
    private short measuredPower;

    /**
     * @return the iBeacon uuid.
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * @param uuid to apply to the current instance.
     */
    public void setUuid(final UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * @return the iBeacon major.
     */
    public int getMajor() {
        return this.major;
    }

    /**
     * @param major value to apply to the current instance.
     */
    public void setMajor(final int major) {
        this.major = major;
    }

    /**
     * @return the iBeacon minor.
     */
    public int getMinor() {
        return this.minor;
    }

    /**
     * @param minor value to apply to the current instance.
     */
    public void setMinor(final int minor) {
        this.minor = minor;
    }

    /**
     * @return the tx-power information (dBm).
     */
    public short getMeasuredPower() {
        return measuredPower;
    }

    /**
     * @param measuredPower tx-power value. [-127|5] dbm of the current instance.
     */
    public void setMeasuredPower(final short measuredPower) {
        this.measuredPower = measuredPower;
    }

    /**
     * A null uuid adds 0x01. Major and minor outside 0 to 65535 add 0x02 and 0x04, and a measured
     * power outside -127 to 5 dBm adds 0x08.
     */
    @Override
    public int validate() {

        int flags = 0;

        if (uuid == null) {
            flags += 0x01;
        }
        if (major < 0 || major > IBEACON_MAJOR_MINOR_MAX) {
            flags += 0x02;
        }
        if (minor < 0 || minor > IBEACON_MAJOR_MINOR_MAX) {
            flags += 0x04;
        }
        if (measuredPower < TXPOWER_MIN || measuredPower > TXPOWER_MAX) {
            flags += 0x08;
        }

        return flags;
    }

    @Override
    public boolean equals(final Object otherObject) {
        final boolean result;
        if (otherObject == null) {
            result = false;
        } else if (!(otherObject instanceof IBeacon)) {
            result = false;
        } else {
            final IBeacon otherInstance = (IBeacon) otherObject;
            final boolean uuidEquals;
            // Two null UUIDs count as equal; a null and a non-null UUID do not.
            if (this.uuid == null) {
                uuidEquals = otherInstance.getUuid() == null;
            } else {
                uuidEquals = this.uuid.equals(otherInstance.getUuid());
            }
            // All four values must match.
            result = uuidEquals && this.major == otherInstance.getMajor() &&
                    this.minor == otherInstance.getMinor() &&
                    this.measuredPower == otherInstance.getMeasuredPower();
        }
        return result;
    }

}
