package com.welnovan.sdk.config.datatype;

/**
 * Beacon tx-power info for eddystone.
 */
public final class EddystoneTxPowerLevels extends DataTypeBase {

    private short lowest;
    private short low;
    private short medium;
    private short high;

    /**
     * @return the instance's lowest power value (dBm).
     */
    public short getLowest() {
        return lowest;
    }

    /**
     * @param lowest power value (dBm).
     */
    public void setLowest(final short lowest) {
        this.lowest = lowest;
    }

    /**
     * @return the instance's low power value (dBm)
     */
    public short getLow() {
        return low;
    }

    /**
     * @param low power value (dBm)
     */
    public void setLow(final short low) {
        this.low = low;
    }

    /**
     * @return the instance's medium power value (dBm)
     */
    public short getMedium() {
        return medium;
    }

    /**
     * @param medium power value (dBm)
     */
    public void setMedium(final short medium) {
        this.medium = medium;
    }

    /**
     * @return the instance's high power value (dBm)
     */
    public short getHigh() {
        return high;
    }

    /**
     * @param high power value (dBm)
     */
    public void setHigh(final short high) {
        this.high = high;
    }

    /**
     * Each level outside -127 to 5 dBm adds its own bit, from 0x004000 for lowest to 0x020000 for
     * high. The levels are not checked against each other, so lowest may exceed high.
     */
    @Override
    public int validate() {

        int flags = 0;

        if (this.lowest < TXPOWER_MIN || this.lowest > TXPOWER_MAX) {
            flags += 0x004000;
        }
        if (this.low < TXPOWER_MIN || this.low > TXPOWER_MAX) {
            flags += 0x008000;
        }
        if (this.medium < TXPOWER_MIN || this.medium > TXPOWER_MAX) {
            flags += 0x010000;
        }
        if (this.high < TXPOWER_MIN || this.high > TXPOWER_MAX) {
            flags += 0x020000;
        }

        return flags;
    }

    /**
     * Two instances are equal when all four levels match.
     */
    @Override
    public boolean equals(final Object otherObject) {
        final boolean result;
        if (otherObject == null) {
            result = false;
        } else if (!(otherObject instanceof EddystoneTxPowerLevels)) {
            result = false;
        } else {
            final EddystoneTxPowerLevels otherInstance = (EddystoneTxPowerLevels) otherObject;
            result = this.lowest == otherInstance.getLowest() &&
                    this.low == otherInstance.getLow() &&
                    this.medium == otherInstance.getMedium() &&
                    this.high == otherInstance.getHigh();
        }
        return result;
    }

}
