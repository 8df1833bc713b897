package com.welnovan.sdk.common;

public enum WelnovanType {

    /**
     * The type index is one character per type.
     */
    UNKNOWN(new WelnovanSubType[]{WelnovanSubType.UNKNOWN}, 'X'),
    SMART_KEY(new WelnovanSubType[]{WelnovanSubType.SMART_KEY_3}, 'K'),
    SMART_BEACON(new WelnovanSubType[]{WelnovanSubType.SMART_BEACON_3, WelnovanSubType.SMART_BEACON_4, WelnovanSubType.STERI_BEACON_4}, 'B'),
    /**
     * SMART_BEACON and SENSOR_BEACON share 'B', so the index alone cannot tell them apart.
     */
    SENSOR_BEACON(new WelnovanSubType[]{WelnovanSubType.SENSOR_BEACON_3}, 'B');

    private WelnovanSubType[] mSubTypes;
    private char mTypeIndex;

    WelnovanType(WelnovanSubType[] aSubTypes, char aTypeIndex) {

        mSubTypes = aSubTypes;
        mTypeIndex = aTypeIndex;

    }

    public WelnovanSubType[] getSubTypes() {

        return mSubTypes;

    }

    public char getTypeIndex() {

        return mTypeIndex;

    }

}
