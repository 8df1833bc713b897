package com.welnovan.sdk.config.datatype;

/**
 * Info about the current connection parameters.<br>
 * Acts only as info container.
 */
public final class CurrentConnectionParameter extends DataTypeBase {

    private int interval;
    private int latency;
    private int timeout;

    /**
     * @return the instance's interval.
     */
    public int getInterval() {
        return interval;
    }

    /**
     * @param interval to set for the current instance.
     */
    public void setInterval(final int interval) {
        this.interval = interval;
    }

    /**
     * @return the instance's latency.
     */
    public int getLatency() {
        return latency;
    }

    /**
     * @param latency to set for the current instance.
     */
    public void setLatency(final int latency) {
        this.latency = latency;
    }

    /**
     * @return the instance's timeout.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout to set for the current instance.
     */
    public void setTimeout(final int timeout) {
        this.timeout = timeout;
    }

    /**
     * Each field outside its inclusive range adds its own bit: interval 10 to 4000 adds 0x400000,
     * latency 0 to 499 adds 0x800000, and timeout 100 to 32000 adds 0x1000000. A result of 0 means
     * all three are in range.
     */
    @Override
    public int validate() {

        int flags = 0;

        if (interval < CONNECTION_INTERVAL_MIN || interval > CONNECTION_INTERVAL_MAX) {
            flags += 0x400000;
        }
        if (latency < CONNECTION_LATENCY_MIN || latency > CONNECTION_LATENCY_MAX) {
            flags += 0x800000;
        }
        if (timeout < CONNECTION_TIMEOUT_MIN || timeout > CONNECTION_TIMEOUT_MAX) {
            flags += 0x1000000;
        }

        return flags;
    }

    /**
     * Two instances are equal when interval, latency and timeout all match.
     */
    @Override
    public boolean equals(final Object otherObject) {
        final boolean result;
        if (otherObject == null) {
            result = false;
        } else if (!(otherObject instanceof CurrentConnectionParameter)) {
            result = false;
        } else {
            final CurrentConnectionParameter otherInstance = (CurrentConnectionParameter) otherObject;
            result = (this.interval == otherInstance.getInterval() &&
                    this.latency == otherInstance.getLatency() &&
                    this.timeout == otherInstance.getTimeout());
        }
        return result;
    }

    /**
     * Hash code consistent with {@link #equals(Object)}.
     */
    @Override
    public int hashCode() {
        int hash = interval;
        hash = 31 * hash + latency;
        hash = 31 * hash + timeout;
        return hash;
    }

}
