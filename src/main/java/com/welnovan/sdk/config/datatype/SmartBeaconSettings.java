package com.welnovan.sdk.config.datatype;

/**
 * Frame and advertising-type selection, plus a daytime window given as start and stop hour and
 * minute.
 */
public final class SmartBeaconSettings extends DataTypeBase {

    private int selectedFrames;

    private int selectedAdvertisingType;

    private int dayTimeStartHour;
    private int dayTimeStartMinute;
    private int dayTimeStopHour;
    private int dayTimeStopMinute;

    /**
     * @return the instance's applied frames.
     */
    public int getSelectedFrames() {
        return selectedFrames;
    }

    /**
     * @param selectedFrames to apply to the current instance.
     */
    public void setSelectedFrames(final int selectedFrames) {
        this.selectedFrames = selectedFrames;
    }

    /**
     * @return the instance's advertising types.
     */
    public int getSelectedAdvertisingType() {
        return selectedAdvertisingType;
    }

    /**
     * @param selectedAdvertisingType to apply to the current instance.
     */
    public void setSelectedAdvertisingType(final int selectedAdvertisingType) {
        this.selectedAdvertisingType = selectedAdvertisingType;
    }

    /**
     * @return the instance's start hour for daytime-mode.
     */
    int getDayTimeStartHour() {
        // The daytime accessors are package-private, so only code in this package can read or set
        // them.
        return dayTimeStartHour;
    }

    /**
     * @param dayTimeStartHour to apply to the current instance.
     */
    void setDayTimeStartHour(final int dayTimeStartHour) {
        this.dayTimeStartHour = dayTimeStartHour;
    }

    /**
     * @return the instance's start minutes for daytime-mode.
     */
    int getDayTimeStartMinute() {
        return dayTimeStartMinute;
    }

    /**
     * @param dayTimeStartMinute to apply to the current instance.
     */
    void setDayTimeStartMinute(final int dayTimeStartMinute) {
        this.dayTimeStartMinute = dayTimeStartMinute;
    }

    /**
     * @return the instance's stop hour for daytime-mode.
     */
    int getDayTimeStopHour() {
        return dayTimeStopHour;
    }

    /**
     * @param dayTimeStopHour to apply to the current instance.
     */
    void setDayTimeStopHour(final int dayTimeStopHour) {
        this.dayTimeStopHour = dayTimeStopHour;
    }

    /**
     * @return the instance's stop minutes for daytime-mode.
     */
    int getDayTimeStopMinute() {
        return dayTimeStopMinute;
    }

    /**
     * @param dayTimeStopMinute to apply to the current instance.
     */
    void setDayTimeStopMinute(final int dayTimeStopMinute) {
        this.dayTimeStopMinute = dayTimeStopMinute;
    }

    @Override
    public int validate() {

        int flags = 0;

        // 0x17 covers bits 0x01, 0x02, 0x04 and 0x10 only. Unlike in EventBeaconSettings, bit 0x20
        // alone does not count here, so a value of 0x20 adds 0x2000.
        if ((this.selectedFrames & 0x17) == 0) {
            flags += 0x2000;
        }
        // Same rule and same bit as the advertising type in EventBeaconSettings: only 0, 2 and 3
        // pass.
        if (this.selectedAdvertisingType != 0 && this.selectedAdvertisingType != 2 && this.selectedAdvertisingType != 3) {
            flags += 0x200;
        }
        // Each time field is checked on its own: hours 0 to 23 and minutes 0 to 59. Start is not
        // compared with stop, so a window from 22:00 to 06:00 passes.
        if (this.dayTimeStartHour < 0 || this.dayTimeStartHour > DAYTIME_HOURS_MAX) {
            flags += 0x040000;
        }
        if (this.dayTimeStartMinute < 0 || this.dayTimeStartMinute > DAYTIME_MINUTES_MAX) {
            flags += 0x080000;
        }
        if (this.dayTimeStopHour < 0 || this.dayTimeStopHour > DAYTIME_HOURS_MAX) {
            flags += 0x100000;
        }
        if (this.dayTimeStopMinute < 0 || this.dayTimeStopMinute > DAYTIME_MINUTES_MAX) {
            flags += 0x200000;
        }

        return flags;
    }

    @Override
    public boolean equals(final Object otherObject) {
        final boolean result;
        if (otherObject == null) {
            result = false;
        } else if (!(otherObject instanceof SmartBeaconSettings)) {
            result = false;
        } else {
            final SmartBeaconSettings otherInstance = (SmartBeaconSettings) otherObject;
            // Only frames and advertising type are compared. Two instances that differ only in
            // their daytime fields are equal.
            result = this.selectedFrames == otherInstance.getSelectedFrames() && this.selectedAdvertisingType == otherInstance.getSelectedAdvertisingType();
        }
        return result;
    }

}
