package com.welnovan.sdk.config.datatype;

/**
 * Energy save mode settings.
 */
public final class EnergySaveSettings extends DataTypeBase {

    private boolean state;
    private boolean buttonSwitch;
    private int interval;
    private int duration;

    /**
     * @return the instance's energy save state.
     */
    public boolean isState() {
        return state;
    }

    /**
     * @param state to set for the current instance.
     */
    public void setState(final boolean state) {
        this.state = state;
    }

    /**
     * @return the instance's button switch state.
     */
    public boolean isButtonSwitch() {
        return buttonSwitch;
    }

    /**
     * @param buttonSwitch state to set for the current instance.
     */
    public void setButtonSwitch(final boolean buttonSwitch) {
        this.buttonSwitch = buttonSwitch;
    }

    /**
     * @return the instance's interval in which the beacon is quiet.
     */
    public int getInterval() {
        return interval;
    }

    /**
     * @param interval in which the beacon is quiet. 0 to 255.
     */
    public void setInterval(final int interval) {
        this.interval = interval;
    }

    /**
     * @return the instance's duration in which the beacon is reachable.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * @param duration in which the beacon is reachable. 0 to 255.
     */
    public void setDuration(final int duration) {
        this.duration = duration;
    }

    /**
     * Checks interval and duration ranges; a zero duration is only valid with a zero interval.
     *
     * @return error flags, 0 if valid.
     */
    @Override
    public int validate() {

        int flags = 0;

        // Interval errors use 0x2000000 and duration errors use 0x4000000.
        if (this.interval < 0 || this.interval > ENERGY_SAVE_INTERVAL) {
            flags += 0x2000000;
        }
        // && binds tighter than ||, so the last test reads (duration == 0 && interval != 0).
        // Interval 10 with duration 0 adds 0x4000000; interval 0 with duration 0 is valid.
        if (this.duration < 0 || this.duration > ENERGY_SAVE_DURATION || this.duration == 0 && this.interval != 0) {
            flags += 0x4000000;
        }

        return flags;
    }

    @Override
    public boolean equals(final Object otherObject) {
        // Here state takes part in the comparison.
        return equals(otherObject, false);
    }

    public boolean equals(final Object otherObject, final boolean excludeState) {
        final boolean result;
        if (otherObject == null) {
            result = false;
        } else if (!(otherObject instanceof EnergySaveSettings)) {
            result = false;
        } else {
            final EnergySaveSettings otherInstance = (EnergySaveSettings) otherObject;
            // A mismatch in state fails the comparison only when excludeState is false. The other
            // three fields must always match.
            result = (!(!excludeState && this.state != otherInstance.isState())
                    && this.buttonSwitch == otherInstance.isButtonSwitch()
                    && this.interval == otherInstance.getInterval()
                    && this.duration == otherInstance.getDuration());
        }
        return result;
    }

}
