/*
 * Maps a firmware base code to its subtype, its broader WelnovanType and a display label, and from
 * falls back to UNKNOWN when nothing matches.
 */
package com.welnovan.sdk.common;

/**
 * Each subtype is keyed by a three-character firmware base code and maps to one WelnovanType.
 */
public enum WelnovanSubType {

    UNKNOWN("000", WelnovanType.UNKNOWN, "no welnovan"),
    SMART_KEY_3("001", WelnovanType.SMART_KEY, "welnovan Smart Key"),
    SMART_BEACON_3("002", WelnovanType.SMART_BEACON, "welnovan Smart Beacon"),
    SMART_BEACON_4("006", WelnovanType.SMART_BEACON, "welnovan Smart Beacon"),
    /**
     * Shares WelnovanType.SMART_BEACON with the two smart beacon subtypes, so type checks group it
     * with them.
     */
    STERI_BEACON_4("007", WelnovanType.SMART_BEACON, "welnovan Steri Beacon"),
    SENSOR_BEACON_3("003", WelnovanType.SENSOR_BEACON, "welnovan Sensor Beacon");

    private String mFirmwareBase;
    private WelnovanType mType;
    private String mLabel;

    WelnovanSubType(String aFirmwareBase, WelnovanType aType, String aLabel){

        mFirmwareBase = aFirmwareBase;
        mType = aType;
        mLabel = aLabel;

    }

    public String getFirmwareBase() {

        return mFirmwareBase;

    }

    public WelnovanType getType() {

        return mType;

    }

    public String getLabel() {

        return mLabel;

    }

    public static WelnovanSubType from(String aFirmwareBase) {

        WelnovanSubType pvRet = UNKNOWN;

        // Inputs shorter than three characters skip the search, and longer ones still need an
        // exact match, so "0010" gives UNKNOWN while "006" gives SMART_BEACON_4.
        if(aFirmwareBase != null && aFirmwareBase.length() > 2) {

            for (WelnovanSubType iSubType : WelnovanSubType.values()) {

                // The codes are distinct across constants, so at most one can match and the break
                // loses nothing.
                if (iSubType.getFirmwareBase().equals(aFirmwareBase)) {

                    pvRet = iSubType;
                    break;

                }

            }

        }

        return pvRet;

    }

}
