package com.welnovan.sdk.config.datatype;

/**
 * Connection parameters the device requests after its connection parameter delay: interval range,
 * latency and supervision timeout.
 */
public final class ConnectionParameter extends DataTypeBase {

    private int intervalMin;
    private int intervalMax;
    private int latency;
    private int timeout;

    /**
     * @return the instance's minimum connection interval.
     */
    public int getIntervalMin() {
        return intervalMin;
    }

    /**
     * @param intervalMin to set for the current instance.
     */
    public void setIntervalMin(final int intervalMin) {
        this.intervalMin = intervalMin;
    }

    /**
     * @return the instance's maximum connection interval.
     */
    public int getIntervalMax() {
        return intervalMax;
    }

    /**
     * @param intervalMax to set for the current instance.
     */
    public void setIntervalMax(final int intervalMax) {
        this.intervalMax = intervalMax;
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
     * Same bits as CurrentConnectionParameter.validate(): 0x400000 when an interval is outside 10
     * to 4000 or the minimum exceeds the maximum, 0x800000 for latency outside 0 to 499, 0x1000000
     * for timeout outside 100 to 32000.
     */
    @Override
    public int validate() {

        int flags = 0;

        if (intervalMin < CONNECTION_INTERVAL_MIN || intervalMax > CONNECTION_INTERVAL_MAX || intervalMin > intervalMax) {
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
     * Two instances are equal when all four values match.
     */
    @Override
    public boolean equals(final Object otherObject) {
        final boolean result;
        if (!(otherObject instanceof ConnectionParameter)) {
            result = false;
        } else {
            final ConnectionParameter otherInstance = (ConnectionParameter) otherObject;
            result = this.intervalMin == otherInstance.getIntervalMin() &&
                    this.intervalMax == otherInstance.getIntervalMax() &&
                    this.latency == otherInstance.getLatency() &&
                    this.timeout == otherInstance.getTimeout();
        }
        return result;
    }

}
