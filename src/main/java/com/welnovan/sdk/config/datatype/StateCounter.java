package com.welnovan.sdk.config.datatype;

/**
 * Beacon statistics info object.
 */
public final class StateCounter extends DataTypeBase {

    /**
     * Plain counters with no range rules. validate() accepts any values, including negative ones.
     */
    private int resets;

    private int connections;
    private int connectionsAuthenticated;
    private int factoryResets;
    private int watchdogResets;

    /**
     * @return the instance's reset counter.
     */
    public int getResets() {
        return resets;
    }

    /**
     * @param resets to set for the instance.
     */
    public void setResets(final int resets) {
        this.resets = resets;
    }

    /**
     * @return the instance's connection counter.
     */
    public int getConnections() {
        return connections;
    }

    /**
     * @param connections to set for the instance.
     */
    public void setConnections(final int connections) {
        this.connections = connections;
    }

    /**
     * @return the instance's authenticated connection counter.
     */
    public int getConnectionsAuthenticated() {
        return connectionsAuthenticated;
    }

    /**
     * @param connectionsAuthenticated to set for the instance.
     */
    public void setConnectionsAuthenticated(final int connectionsAuthenticated) {
        this.connectionsAuthenticated = connectionsAuthenticated;
    }

    /**
     * @return the instance's factory-reset counter.
     */
    public int getFactoryResets() {
        return factoryResets;
    }

    /**
     * @param factoryResets to set for the instance.
     */
    public void setFactoryResets(final int factoryResets) {
        this.factoryResets = factoryResets;
    }

    /**
     * @return the instance's watchdog-reset counter.
     */
    public int getWatchdogResets() {
        return watchdogResets;
    }

    /**
     * @param watchdogResets to set for the instance.
     */
    public void setWatchdogRequests(final int watchdogResets) {
        this.watchdogResets = watchdogResets;
    }

    /**
     * Always 0, since no counter value is treated as an error.
     */
    @Override
    public int validate() {
        return 0;
    }

    /**
     * Two instances are equal only when all five counters match.
     */
    @Override
    public boolean equals(final Object otherObject) {
        final boolean result;
        if (otherObject == null) {
            result = false;
        } else if (!(otherObject instanceof StateCounter)) {
            result = false;
        } else {
            final StateCounter otherInstance = (StateCounter) otherObject;
            result = this.resets == otherInstance.getResets() && this.connections == otherInstance.getConnections() &&
                    this.connectionsAuthenticated == otherInstance.getConnectionsAuthenticated() &&
                    this.factoryResets == otherInstance.getFactoryResets() &&
                    this.watchdogResets == otherInstance.getWatchdogResets();
        }
        return result;
    }

}
