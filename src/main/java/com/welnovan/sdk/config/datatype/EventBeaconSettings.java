package com.welnovan.sdk.config.datatype;

import java.util.Arrays;
import java.util.UUID;

/**
 * A beacon info object with event settings and ad-frames.
 */
public final class EventBeaconSettings extends DataTypeBase {

    private int selectedFrames;

    private UUID iBeaconUuid;
    private int iBeaconMajor;
    private int iBeaconMinor;
    /**
     * Starts at -1, the lowest mode validate() accepts. With a mode of 0 or less, a modulo of 0 is
     * allowed.
     */
    private int iBeaconAlternationMode = -1;
    private int iBeaconAlternationModulo;
    private short iBeaconMeasuredPower;

    private String eddystoneNamespace;
    private String eddystoneInstance;
    private String eddystoneUrl;

    private int advertisingInterval;
    private int advertisingType;
    private boolean primaryAdvertisingDisabled;

    private int trigger;
    private int eventDuration;
    private int timerInterval;

    /**
     * @return the instance's set of currently selected frames.
     */
    public int getSelectedFrames() {
        return selectedFrames;
    }

    /**
     * @param selectedFrames to set for the current instance.
     */
    public void setSelectedFrames(final int selectedFrames) {
        this.selectedFrames = selectedFrames;
    }

    /**
     * @return the instance's iBeacon uuid.
     */
    public UUID getIBeaconUuid() {
        return iBeaconUuid;
    }

    /**
     * @param iBeaconUuid for the current instance.
     */
    public void setIBeaconUuid(final UUID iBeaconUuid) {
        this.iBeaconUuid = iBeaconUuid;
    }

    /**
     * @return the iBeacon major for the current instance.
     */
    public int getIBeaconMajor() {
        return iBeaconMajor;
    }

    /**
     * @param iBeaconMajor [0|65535]
     */
    public void setIBeaconMajor(final int iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    /**
     * @return the iBeacon minor for the current instance.
     */
    public int getIBeaconMinor() {
        return iBeaconMinor;
    }

    /**
     * @param iBeaconMinor [0|65535]
     */
    public void setIBeaconMinor(final int iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    /**
     * @return the iBeaconAlternationMode for the current instance.
     */
    public int getIBeaconAlternationMode() {
        return iBeaconAlternationMode;
    }

    /**
     * @param iBeaconAlternationMode for the iBeacon for the current instance.
     */
    public void setIBeaconAlternationMode(final int iBeaconAlternationMode) {
        this.iBeaconAlternationMode = iBeaconAlternationMode;
    }

    /**
     * @return the iBeaconAlternationModulo for the current instance.
     */
    public int getIBeaconAlternationModulo() {
        return iBeaconAlternationModulo;
    }

    /**
     * @param iBeaconAlternationModulo for the current instance.
     */
    public void setIBeaconAlternationModulo(final int iBeaconAlternationModulo) {
        this.iBeaconAlternationModulo = iBeaconAlternationModulo;
    }

    /**
     * @return the iBeacon measured power.
     */
    public short getIBeaconMeasuredPower() {
        return iBeaconMeasuredPower;
    }

    /**
     * @param iBeaconMeasuredPower [-127|5] dbm of the current instance.
     */
    public void setIBeaconMeasuredPower(final short iBeaconMeasuredPower) {
        this.iBeaconMeasuredPower = iBeaconMeasuredPower;
    }

    /**
     * @return the instance's eddystone namespace.
     */
    public String getEddystoneNamespace() {
        return eddystoneNamespace;
    }

    /**
     * @param eddystoneNamespace to set for the instance.
     */
    public void setEddystoneNamespace(final String eddystoneNamespace) {
        this.eddystoneNamespace = eddystoneNamespace;
    }

    /**
     * @return the instance's eddystone instance.
     */
    public String getEddystoneInstance() {
        return eddystoneInstance;
    }

    /**
     * @param eddystoneInstance to set for the current instance.
     */
    public void setEddystoneInstance(final String eddystoneInstance) {
        this.eddystoneInstance = eddystoneInstance;
    }

    /**
     * @return the instance's eddystone url.
     */
    public String getEddystoneUrl() {
        return eddystoneUrl;
    }

    /**
     * @param eddystoneUrl to set for the current instance.
     */
    public void setEddystoneUrl(final String eddystoneUrl) {
        this.eddystoneUrl = eddystoneUrl;
    }

    /**
     * @return the instance's advertising interval.
     */
    public int getAdvertisingInterval() {
        return advertisingInterval;
    }

    /**
     * @param advertisingInterval to set for the current instance.
     */
    public void setAdvertisingInterval(final int advertisingInterval) {
        this.advertisingInterval = advertisingInterval;
    }

    /**
     * @return the instance's advertisingType.
     */
    public int getAdvertisingType() {
        return advertisingType;
    }

    /**
     * @param advertisingType to set for the current instance.
     */
    public void setAdvertisingType(final int advertisingType) {
        this.advertisingType = advertisingType;
    }

    /**
     * @return true if the instance's primary advertising is disabled.
     */
    public boolean isPrimaryAdvertisingDisabled() {
        return primaryAdvertisingDisabled;
    }

    /**
     * @param primaryAdvertisingDisabled to set for the current instance.
     */
    public void setPrimaryAdvertisingDisabled(final boolean primaryAdvertisingDisabled) {
        this.primaryAdvertisingDisabled = primaryAdvertisingDisabled;
    }

    /**
     * @return the instance's event trigger.
     */
    public int getTrigger() {
        return trigger;
    }

    /**
     * @param trigger to set for the current instance.
     */
    public void setTrigger(final int trigger) {
        this.trigger = trigger;
    }

    /**
     * @return the instance's event duration.
     */
    public int getEventDuration() {
        return eventDuration;
    }

    /**
     * @param eventDuration to set for the current instance.
     */
    public void setEventDuration(final int eventDuration) {
        this.eventDuration = eventDuration;
    }

    /**
     * @return the instance's timer interval.
     */
    public int getTimerInterval() {
        return timerInterval;
    }

    /**
     * @param timerInterval to set for the current instance.
     */
    public void setTimerInterval(final int timerInterval) {
        this.timerInterval = timerInterval;
    }

    /**
     * Bits 0x01 to 0x08 mean the same as in IBeacon.validate(), and 0x200 and 0x2000 mean the same
     * as in SmartBeaconSettings.validate(). Each failed check adds its bit once.
     */
    @Override
    public int validate() {

        int flags = 0;

        if (iBeaconUuid == null) {
            flags += 0x01;
        }
        if (iBeaconMajor < 0 || iBeaconMajor > IBEACON_MAJOR_MINOR_MAX) {
            flags += 0x02;
        }
        if (iBeaconMinor < 0 || iBeaconMinor > IBEACON_MAJOR_MINOR_MAX) {
            flags += 0x04;
        }
        if (iBeaconMeasuredPower > TXPOWER_MAX || iBeaconMeasuredPower < TXPOWER_MIN) {
            flags += 0x08;
        }
        if (iBeaconAlternationMode < -1 || iBeaconAlternationMode > 0x0F) {
            flags += 0x10;
        }
        // && binds tighter than ||. The modulo must be 0 to 255, and it must be non-zero whenever
        // the mode is above 0.
        if (iBeaconAlternationModulo < 0 || iBeaconAlternationModulo > 0xFF || iBeaconAlternationMode > 0 && iBeaconAlternationModulo == 0) {
            flags |= 0x10;
        }
        // The namespace must be exactly 20 hex characters and the instance exactly 12. Either case
        // is accepted, and null fails.
        if (!isValidHexString(eddystoneNamespace, 20)) {
            flags += 0x20;
        }
        if (!isValidHexString(eddystoneInstance, 12)) {
            flags += 0x40;
        }
        // The URL must encode into at most 18 bytes, using only characters 33 to 126. Null and the
        // empty string fail.
        if (eddystoneUrl == null || eddystoneURLToBytes(eddystoneUrl) == null) {
            flags += 0x80;
        }
        // Inclusive range 100 to 10000.
        if (advertisingInterval < 100 || advertisingInterval > 10000) {
            flags += 0x100;
        }
        // Only the types 0, 2 and 3 are accepted; 1 is rejected.
        if (advertisingType != 0 && advertisingType != 2 && advertisingType != 3) {
            flags += 0x200;
        }
        if (trigger < 0 || trigger > 7) {
            flags += 0x400;
        }
        // Zero is rejected. Both durations must lie in 1 to 42940.
        if (eventDuration < 1 || eventDuration > 42940)
        {
            flags += 0x800;
        }
        if (timerInterval < 1 || timerInterval > 42940)
        {
            flags += 0x1000;
        }
        // 0x37 covers bits 0x01, 0x02, 0x04, 0x10 and 0x20, and at least one of them must be set.
        // A value of 0x08 alone adds 0x2000.
        if ((selectedFrames & 0x37) == 0) {
            flags += 0x2000;
        }

        return flags;
    }

    @Override
    public boolean equals(final Object otherObject) {
        final boolean result;
        if (otherObject == null) {
            result = false;
        } else if (!(otherObject instanceof EventBeaconSettings)) {
            result = false;
        } else {
            final EventBeaconSettings otherInstance = (EventBeaconSettings) otherObject;
            // The UUIDs compare null-safely. Namespace and instance compare ignoring case, as hex
            // strings do, while the URL compares case-sensitively.
            result = !(iBeaconUuid == null ? otherInstance.iBeaconUuid != null : !iBeaconUuid.equals(otherInstance.iBeaconUuid))
                    && iBeaconMajor == otherInstance.iBeaconMajor
                    && iBeaconMinor == otherInstance.iBeaconMinor
                    && iBeaconMeasuredPower == otherInstance.iBeaconMeasuredPower
                    && iBeaconAlternationMode == otherInstance.iBeaconAlternationMode
                    && iBeaconAlternationModulo == otherInstance.iBeaconAlternationModulo
                    && isEqualString(eddystoneNamespace, otherInstance.eddystoneNamespace, true)
                    && isEqualString(eddystoneInstance, otherInstance.eddystoneInstance, true)
                    && isEqualString(eddystoneUrl, otherInstance.eddystoneUrl, false)
                    && advertisingInterval == otherInstance.advertisingInterval
                    && advertisingType == otherInstance.advertisingType
                    && trigger == otherInstance.trigger
                    && eventDuration == otherInstance.eventDuration
                    && timerInterval == otherInstance.timerInterval
                    && primaryAdvertisingDisabled == otherInstance.primaryAdvertisingDisabled
                    && selectedFrames == otherInstance.selectedFrames;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The Eddystone strings are left out so the hash agrees with how equals compares them.
        return Arrays.hashCode(new Object[] { iBeaconUuid, iBeaconMajor, iBeaconMinor, iBeaconMeasuredPower,
                iBeaconAlternationMode, iBeaconAlternationModulo, advertisingInterval, advertisingType, trigger,
                eventDuration, timerInterval, primaryAdvertisingDisabled, selectedFrames });
    }

}
