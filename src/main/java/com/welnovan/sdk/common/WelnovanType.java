/*
 * Top-level device categories, each listing its subtypes by constant name together with a
 * one-character index.
 */
package com.welnovan.sdk.common;

public enum WelnovanType {

    UNKNOWN(new String[]{"UNKNOWN"}, 'X'),
    SMART_KEY(new String[]{"SMART_KEY_3"}, 'K'),
    SMART_BEACON(new String[]{"SMART_BEACON_3", "SMART_BEACON_4", "STERI_BEACON_4"}, 'B'),
    /**
     * SMART_BEACON and SENSOR_BEACON share the index 'B', so getTypeIndex cannot tell them apart.
     */
    SENSOR_BEACON(new String[]{"SENSOR_BEACON_3"}, 'B');

    private volatile WelnovanSubType[] mSubTypes;
    private String[] mSubTypeNames;
    private char mTypeIndex;

    WelnovanType(String[] aSubTypeNames, char aTypeIndex) {

        mSubTypeNames = aSubTypeNames;
        mTypeIndex = aTypeIndex;

    }

    public WelnovanSubType[] getSubTypes() {

        // Names are resolved on first use rather than at construction, so building these constants
        // does not depend on WelnovanSubType, whose constants refer back here. Each name must
        // match a WelnovanSubType constant or valueOf throws, and volatile publishes the filled
        // array.
        if (mSubTypes == null) {
            WelnovanSubType[] subTypes = new WelnovanSubType[mSubTypeNames.length];
            for (int i = 0; i < mSubTypeNames.length; i++) {
                subTypes[i] = WelnovanSubType.valueOf(mSubTypeNames[i]);
            }
            mSubTypes = subTypes;
        }
        return mSubTypes;

    }

    public char getTypeIndex() {

        return mTypeIndex;

    }

}
