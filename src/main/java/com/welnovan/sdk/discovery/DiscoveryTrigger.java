package com.welnovan.sdk.discovery;

import android.content.Context;

import com.welnovan.sdk.logging.BlkiLog;

import java.util.Arrays;

/**
 * Base class for triggers that start discovery while the device is in one of the
 * trigger states. Triggers with the same name (ignoring case) are equal.
 */
abstract class DiscoveryTrigger {
    /**
     * Empty by default, so a trigger matches no device state until states are set.
     */
    private int[] mTriggerStates = new int[]{};
    private DiscoveryTriggerListener mListener;

    interface DiscoveryTriggerListener {
        /**
         * Informs the listener that this trigger has started discovery.
         */
        void onStart();
    }

    /**
     * Sets the device states in which this trigger applies.
     * @param triggerStates device states, replacing any previously set states
     */
    void addTriggerState(int[] triggerStates) {
        mTriggerStates = triggerStates;
    }

    int[] getTriggerStates() {
        return mTriggerStates;
    }

    void setListener(DiscoveryTriggerListener listener) {
        mListener = listener;
    }

    DiscoveryTriggerListener getListener() {
        return mListener;
    }


    private void setSavedStateInitialized(Context context, boolean status) {
        BlkiLog.debug("setSavedStateInitialized = %s (%s)", status, getName());

        // The key uses the name exactly as given. Names differing only in case get separate stored
        // flags, even though equals treats them as the same trigger.
        String key = "com.welnovan.sdk.discovery.Util.PrefKeyInitialized." + getName();

        Util.setSavedStateBoolean(context,
                key,
                status);
    }

    boolean isSavedStateInitialized(Context context) {
        // Must build the same key as setSavedStateInitialized. An absent flag reads as false.
        String key = "com.welnovan.sdk.discovery.Util.PrefKeyInitialized." + getName();

        boolean retval = Util.getSavedStateBoolean(context, key, false);
        BlkiLog.debug("isSavedStateInitialized = %s (%s)", retval, getName());

        return retval;
    }

    /**
     * method to call from the system engine implementations
     */
    void initialize(Context context, int deviceState) {
        // Stores the flag that makes getSavedTriggers return this trigger; terminate clears it.
        setSavedStateInitialized(context, true);
    }

    /**
     * method to call from the system engine implementations
     */
    void terminate(Context context) {
        setSavedStateInitialized(context, false);
    }

    abstract String getName();
    abstract boolean needsBootInit();

    @Override
    public boolean equals(Object thatObject) {
        if (null == thatObject) {
            return false;
        }
        if (!(thatObject instanceof DiscoveryTrigger)) {
            return false;
        }

        return ((DiscoveryTrigger)thatObject).getName().toLowerCase().equals(getName().toLowerCase());
    }

    @Override
    public int hashCode() {
        return getName().toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DiscoveryTrigger(name=");
        builder.append(getName());
        builder.append(", triggerStates=");
        builder.append(Arrays.toString(mTriggerStates));
        builder.append(")");

        return builder.toString();
    }
}
