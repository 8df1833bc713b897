/*
 * Builds fixed scanning profiles that give a scan type for each of three device states (screen
 * off, background, foreground) and hold a list of discovery triggers tied to device states.
 * get(int) fills a Builder with the preset for the requested profile. Callers then query the scan
 * type for a given state or for the state reported by the DeviceStateObserver singleton. They can
 * also ask which triggers apply to a state, which triggers have a saved initialized flag, and
 * whether any trigger matches the current state.
 */
package com.welnovan.sdk.discovery;

import android.content.Context;

import com.welnovan.sdk.logging.BlkiLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a profile for the discovery engine.
 */
public final class DiscoveryProfile {

    /** Bluetooth scan off value, only valid for scan type parameters. */
    @SuppressWarnings("WeakerAccess")
    public static final int OFF                     = -1;
    /** Scan continuously in the foreground only, started by a nearby trigger. */
    @SuppressWarnings("WeakerAccess")
    public static final int WELNOVAN_INFO             = 0;
    /** Alternate scan type for all device states. */
    @SuppressWarnings("WeakerAccess")
    public static final int ALTERNATE               = 1;
    /** Same settings for all device states. */
    @SuppressWarnings("WeakerAccess")
    public static final int CONTINUOUS              = 2;
    /** Scan continuously in the foreground, no scanning in the background or with screen off. */
    @SuppressWarnings("WeakerAccess")
    public static final int FOREGROUND              = 3;

    // OFF, WELNOVAN_INFO, ALTERNATE, CONTINUOUS or FOREGROUND
    @Retention(RetentionPolicy.SOURCE)
    @interface ScanType {}
    // WELNOVAN_INFO, ALTERNATE, CONTINUOUS or FOREGROUND
    @Retention(RetentionPolicy.SOURCE)
    @interface ProfileType {}

    /**
     * Stored as passed to get(int), without any check against the profile constants.
     */
    private int mProfileType;

    private int mForegroundScanType;
    private int mBackgroundScanType;
    private int mScreenOffScanType;

    /**
     * This is the builder's own list, not a copy, so getTriggers() returns that same list.
     */
    private List<DiscoveryTrigger> mTriggers;

    private DiscoveryProfile(Builder builder) {
        mProfileType = builder.profileType;
        mForegroundScanType = builder.foregroundScanType;
        mBackgroundScanType = builder.backgroundScanType;
        mScreenOffScanType = builder.screenOffScanType;
        mTriggers = builder.triggers;
    }

    /**
     * A value that matches no case keeps the Builder defaults but still records its own profile
     * type. For example, get(OFF) gives profile type -1, CONTINUOUS for all three states and no
     * triggers.
     */
    static DiscoveryProfile get(int profile) {
        Builder builder = new Builder().setProfileType(profile);
        switch (profile) {
            case WELNOVAN_INFO:
                DiscoveryTrigger triggerNearby = new TriggerNearby();
                // addTriggerState replaces the trigger's state array, so the nearby trigger
                // applies in exactly states 0 and 1.
                triggerNearby.addTriggerState(new int[]{0, 1});
                // This is the only preset that gets a trigger. Scanning runs only in the
                // foreground unless the trigger starts discovery.
                builder = builder.setForegroundScanType(CONTINUOUS)
                        .setBackgroundScanType(OFF)
                        .setScreenOffScanType(OFF)
                        .addTrigger(triggerNearby);
                break;
            case ALTERNATE:
                builder = builder.setAllScanTypes(ALTERNATE);
                break;
            case CONTINUOUS:
                builder = builder.setAllScanTypes(CONTINUOUS);
                break;
            case FOREGROUND:
                // We only allow scanning when in the app.
                builder = builder.setForegroundScanType(CONTINUOUS)
                        .setBackgroundScanType(OFF)
                        .setScreenOffScanType(OFF);
                break;
        }

        return builder.build();
    }

    /**
     * A trigger is added once for each matching entry in its state array, so a state listed twice
     * adds that trigger twice. Example: with the nearby trigger's {0, 1}, state 1 returns that
     * trigger and state 2 returns an empty list.
     */
    ArrayList<DiscoveryTrigger> getTriggers(int triggerState) {
        ArrayList<DiscoveryTrigger> triggers = new ArrayList<>();

        for (DiscoveryTrigger trigger : mTriggers) {
            for (int state : trigger.getTriggerStates()) {
                if (state == triggerState) {
                    triggers.add(trigger);
                }
            }
        }
        BlkiLog.debug("getTriggers: %s", triggers);

        return triggers;
    }

    /**
     * Keeps the triggers whose saved initialized flag is set. DiscoveryTrigger.initialize sets
     * that flag to true and terminate sets it to false.
     */
    ArrayList<DiscoveryTrigger> getSavedTriggers(Context context) {
        ArrayList<DiscoveryTrigger> triggers = new ArrayList<>();

        for (DiscoveryTrigger trigger : mTriggers) {
            if (trigger.isSavedStateInitialized(context)) {
                triggers.add(trigger);
            }
        }
        BlkiLog.debug("getTriggers: %s", triggers);

        return triggers;
    }

    List<DiscoveryTrigger> getTriggers() {
        return mTriggers;
    }

    /**
     * Returns true as soon as any trigger lists the observer's current state. It returns false
     * when there is no observer instance or no triggers.
     */
    boolean shouldTrigger() {
        DeviceStateObserver stateObserver = DeviceStateObserver.getInstance();
        if (stateObserver == null) {
            BlkiLog.debug("stateObserver == null");
            return false;
        }
        BlkiLog.verbose("currentState=%s, triggers=%s",
                DeviceStateObserver.stateToString(stateObserver.getState()),
                mTriggers);

        for (DiscoveryTrigger trigger : mTriggers) {
            for (int triggerState : trigger.getTriggerStates()) {
                if (triggerState == stateObserver.getState()) {
                    return true;
                }
            }
        }
        return false;
    }

    @ScanType
    int getScanTypeOfState(int deviceState) {
        // Return the scan type associated with the given device state.
        // 0: screen off, 1: background, 2: foreground.
        BlkiLog.debug("getScanTypeOfState: " + deviceState);

        switch (deviceState) {
            case DeviceStateObserver.STATE.SCREEN_OFF:
                return mScreenOffScanType;
            case DeviceStateObserver.STATE.BACKGROUND:
                return mBackgroundScanType;
            case DeviceStateObserver.STATE.FOREGROUND:
                return mForegroundScanType;
        }
        // Any state other than the three handled yields OFF.
        return OFF;
    }

    @ScanType
    int getScanTypeOfCurrentState() {
        // Return the scan type associated with the current device state.
        int deviceState = DeviceStateObserver.getInstance().getState();
        // Requires DeviceStateObserver.getInstance() to be non-null, because the result is
        // dereferenced without a check. shouldTrigger is the only method here that handles a null
        // instance.
        BlkiLog.debug("getScanTypeOfCurrentState: " + DeviceStateObserver.stateToString(deviceState));

        return getScanTypeOfState(deviceState);
    }

    @ProfileType
    int getProfileType() {
        return mProfileType;
    }

    @ScanType
    int getForegroundScanType() {
        return mForegroundScanType;
    }

    @ScanType
    int getBackgroundScanType() {
        return mBackgroundScanType;
    }

    @ScanType
    int getScreenOffScanType() {
        return mScreenOffScanType;
    }

    /**
     * Builder to create custom profiles.
     */
    static class Builder {
        /**
         * With these defaults, new Builder().build() gives the same scan types and profile type as
         * get(CONTINUOUS).
         */
        private int profileType = CONTINUOUS;
        private int foregroundScanType = CONTINUOUS;
        private int backgroundScanType = CONTINUOUS;
        private int screenOffScanType = CONTINUOUS;
        private ArrayList<DiscoveryTrigger> triggers = new ArrayList<>();

        Builder setProfileType(@ProfileType int profileType) {
            this.profileType = profileType;
            return this;
        }

        Builder setForegroundScanType(@ScanType int scanType) {
            foregroundScanType = scanType;
            return this;
        }

        Builder setBackgroundScanType(@ScanType int scanType) {
            backgroundScanType = scanType;
            return this;
        }

        Builder setScreenOffScanType(@ScanType int scanType) {
            screenOffScanType = scanType;
            return this;
        }

        /**
         * Overwrites all three per-state values, so any per-state setter must run after this call
         * to take effect.
         */
        Builder setAllScanTypes(@ScanType int scanType) {
            foregroundScanType = scanType;
            backgroundScanType = scanType;
            screenOffScanType = scanType;
            return this;
        }

        /**
         * No duplicate check is made, even though DiscoveryTrigger treats triggers with the same
         * name, ignoring case, as equal.
         */
        Builder addTrigger(DiscoveryTrigger trigger) {
            triggers.add(trigger);
            return this;
        }

        DiscoveryProfile build() {
            // The profile takes the builder's trigger list by reference, so later addTrigger calls
            // on this builder change the built profile too.
            return new DiscoveryProfile(this);
        }
    }
}
