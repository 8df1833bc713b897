/*
 * Decodes the six-character coding block that follows the prefix in a scan response into beacon
 * attributes. The constructor cuts that block out, then turns selected characters into nested enum
 * constants through each enum's from lookup, which returns an unknown constant rather than failing
 * on an unrecognized character. The fine type is looked up within the already decoded coarse type,
 * and the subtype and type are derived from both on every call rather than stored. The getters
 * hand out the numeric values behind the stored constants, and the is-methods test the derived
 * type or the fine type's category.
 */
package com.welnovan.sdk.discovery;

import com.welnovan.sdk.common.WelnovanSubType;
import com.welnovan.sdk.common.WelnovanType;
import com.welnovan.sdk.logging.BlkiLog;

/**
 * The encoded/coded information in the scan response package.
 *
 */
class WelnovanCoding
{
    /**
     * Indices into the six-character coding string, not into the full scan response.
     */
    private static final int PARAM_POS_A = 0;
    private static final int PARAM_POS_B = 1;
    private static final int PARAM_POS_C = 2;
    private static final int PARAM_POS_E = 4;
    private static final int PARAM_POS_F = 5;


    /**
     * All five fields are non-null after construction, since every from lookup falls back to an
     * unknown constant.
     */
    private final CoarseType mCoarseType;
    private final FineType mFineType;
    private final AdvertisingInterval mAdvertisingInterval;
    private final TxPower mTxPower;
    private final Battery mBattery;

    /**
     * The coarse type must be assigned before the fine type, which is looked up under it, and both
     * before getType(), whose switch on a still-null field would throw NullPointerException.
     */
    WelnovanCoding(String scanResponse)
    {
        // The six characters after the prefix and its space. A shorter response throws
        // StringIndexOutOfBoundsException here.
        String codingString = scanResponse.substring(Util.WELNOVAN_PREFIX.length() + 1, Util.WELNOVAN_PREFIX.length() + 7);
        BlkiLog.verbose("parseScanResponse CodingString: " +codingString);

        this.mCoarseType = CoarseType.from(codingString.charAt(PARAM_POS_A));
        BlkiLog.verbose("parseScanResponse " +mCoarseType.toString());

        this.mFineType = FineType.from(mCoarseType, codingString.charAt(PARAM_POS_B));
        BlkiLog.verbose("parseScanResponse " +mFineType.toString());

        WelnovanType welnovanType = this.getType();
        BlkiLog.verbose("parseScanResponse WelnovanType{" + welnovanType.toString() + "}");

        this.mAdvertisingInterval = AdvertisingInterval.from(codingString.charAt(PARAM_POS_C));
        BlkiLog.verbose("parseScanResponse " +mAdvertisingInterval.toString());

        this.mBattery = Battery.from(codingString.charAt(PARAM_POS_E));
        BlkiLog.verbose("parseScanResponse " +mBattery.toString());

        this.mTxPower = TxPower.from(codingString.charAt(PARAM_POS_F));
        BlkiLog.verbose("parseScanResponse " +mTxPower.toString());
    }

    /**
     * Returns the stored constant; for an unmatched character pair this is FineType.Unknown, not
     * null.
     */
    FineType getFineType()
    {
        return mFineType;
    }

    /**
     * Recomputed on each call from the subtype, e.g. coarse 'B' with fine 'C' gives SMART_BEACON_4
     * and that subtype's type.
     */
    WelnovanType getType()
    {
        return getSubType().getType();
    }

    WelnovanSubType getSubType()
    {
        return getWelnovanSubType(mCoarseType, mFineType);
    }

    /**
     * Milliseconds from the code table, e.g. 'c' gives 300; 0 when the character was not
     * recognized.
     */
    int getAdvertisingInterval()
    {
        return mAdvertisingInterval.getValue();
    }

    /**
     * Percent from the code table, e.g. 'K' gives 50; both 'Z' and an unrecognized character give
     * Integer.MIN_VALUE, so the value alone cannot tell them apart.
     */
    int getBattery()
    {
        return mBattery.getValue();
    }

    /**
     * Short.MIN_VALUE marks an unrecognized character, e.g. 'F' gives 0 and 'L' gives -21.
     */
    short getTxPower()
    {
        return mTxPower.getValue();
    }

    boolean isSmartBeacon()
    {
        return this.getType().equals(WelnovanType.SMART_BEACON);
    }

    boolean isSensorBeacon()
    {
        return this.getType().equals(WelnovanType.SENSOR_BEACON);
    }

    /**
     * These three checks read only the fine type's category, so an Unknown fine type, with
     * category Undefined, makes all of them false.
     */
    boolean isEventFrame()
    {
        return FineTypeCategory.EventFrame.equals(mFineType.getCategory());
    }

    boolean isButtonTriggered()
    {
        return FineTypeCategory.ButtonTriggered.equals(mFineType.getCategory());
    }

    boolean isEnergySaveOn()
    {
        return FineTypeCategory.EnergySave.equals(mFineType.getCategory());
    }

    /**
     * Only SmartBeacon is resolved by fine type; SmartKey always maps to SMART_BEACON_4 whatever
     * its fine character, and every other coarse type, including Unknown, yields UNKNOWN.
     */
    private WelnovanSubType getWelnovanSubType(CoarseType coarseType, FineType fineType)
    {
        switch (coarseType) {
            case SmartBeacon:
                return getBeaconSubType(fineType);
            case SmartKey:
                return WelnovanSubType.SMART_BEACON_4;
        }
        // todo default or unknown types should result in error, even if their might be another subtypes not yet known for any type.
        // there should be always a clean mapping
        return WelnovanSubType.UNKNOWN;
    }

    /**
     * Firmware 002 frames and FineType.Unknown reach the default, so a SmartBeacon with an
     * unrecognized fine character still reports SMART_BEACON_3 rather than UNKNOWN.
     */
    private WelnovanSubType getBeaconSubType(FineType fineType)
    {
        switch (fineType)
        {
            case SmartBeaconFirmware003PrimaryFrame:
            case SmartBeaconFirmware003ButtonTriggered:
            case SmartBeaconFirmware003EnergySave:
                return WelnovanSubType.SENSOR_BEACON_3;
            case SmartBeaconFirmware006PrimaryFrame:
            case SmartBeaconFirmware006EventFrame:
            case SmartBeaconFirmware006EnergySave:
                return WelnovanSubType.SMART_BEACON_4;
            case SmartBeaconFirmware007PrimaryFrame:
            case SmartBeaconFirmware007EventFrame:
            case SmartBeaconFirmware007EnergySave:
                return WelnovanSubType.STERI_BEACON_4;
            // start fallback mapping
            default:
                return WelnovanSubType.SMART_BEACON_3;
        }
    }


    /**
     * Fine Type, decoded from the second character of the coding string.
     */
    enum FineType
    {
        /**
         * The same code character can appear under different coarse types, e.g. 'C' is firmware
         * 006 primary for SmartBeacon but NFC for SmartTag, so a code is only meaningful together
         * with its parent.
         */
        Unknown(CoarseType.Unknown, '?', FineTypeCategory.Undefined),
        SmartBeaconFirmware002PrimaryFrame(CoarseType.SmartBeacon, 'A', FineTypeCategory.PrimaryFrame),
        SmartBeaconFirmware002EventFrame(CoarseType.SmartBeacon, 'a', FineTypeCategory.EventFrame),
        SmartBeaconFirmware002EnergySave(CoarseType.SmartBeacon, 'Z', FineTypeCategory.EnergySave),
        SmartBeaconFirmware003PrimaryFrame(CoarseType.SmartBeacon, 'B', FineTypeCategory.PrimaryFrame),
        SmartBeaconFirmware003ButtonTriggered(CoarseType.SmartBeacon, 'b', FineTypeCategory.ButtonTriggered),
        SmartBeaconFirmware003EnergySave(CoarseType.SmartBeacon, 'Y', FineTypeCategory.EnergySave),
        SmartBeaconFirmware006PrimaryFrame(CoarseType.SmartBeacon, 'C', FineTypeCategory.PrimaryFrame),
        SmartBeaconFirmware006EventFrame(CoarseType.SmartBeacon, 'c', FineTypeCategory.EventFrame),
        SmartBeaconFirmware006EnergySave(CoarseType.SmartBeacon, 'W', FineTypeCategory.EnergySave),
        SmartBeaconFirmware007PrimaryFrame(CoarseType.SmartBeacon, 'D', FineTypeCategory.PrimaryFrame),
        SmartBeaconFirmware007EventFrame(CoarseType.SmartBeacon, 'd', FineTypeCategory.EventFrame),
        SmartBeaconFirmware007EnergySave(CoarseType.SmartBeacon, 'V', FineTypeCategory.EnergySave),
        SmartTagNFC(CoarseType.SmartTag, 'C', FineTypeCategory.Undefined),
        SmartTagMifareClassic(CoarseType.SmartTag, 'D', FineTypeCategory.Undefined),
        SmartTagLegic256(CoarseType.SmartTag, 'E', FineTypeCategory.Undefined);


        private final CoarseType mParent;
        private final char mCode;
        private final FineTypeCategory mCategory;
        FineType(CoarseType parent, char code, FineTypeCategory category) {
            this.mParent = parent;
            this.mCode = code;
            this.mCategory = category;
        }

        CoarseType getParent()
        {
            return this.mParent;
        }

        char getCode()
        {
            return this.mCode;
        }

        FineTypeCategory getCategory()
        {
            return this.mCategory;
        }

        /**
         * An overload, not an override of Object.equals, so collections and Objects.equals still
         * use enum identity; it compares parent and code character.
         */
        boolean equals(FineType fineType)
        {
            return this.getParent().equals(fineType.getParent()) && this.getCode() == fineType.getCode();
        }

        @Override
        public String toString()
        {
            return "FineType{" +
                    "name=" + this.name() +
                    ", code=" + mCode +
                    ", parent=" + mParent +
                    '}';
        }


        /**
         * Linear scan over all constants; for example SmartTag with 'D' returns
         * SmartTagMifareClassic, while SmartKey with any character returns Unknown because no
         * constant has that parent.
         */
        public static FineType from(CoarseType coarseType, char code) {
            for (FineType fineType : FineType.values()) {
                if (fineType.getParent() == coarseType && fineType.getCode() == code) {
                    return fineType;
                }
            }
            return Unknown;
        }
    }

    /**
     * Groups fine types by frame kind so the is-methods need not list every firmware constant.
     */
    enum FineTypeCategory
    {
        Undefined, PrimaryFrame, EventFrame, EnergySave, ButtonTriggered
    }

    /**
     * Coarse Type, decoded from the first character of the coding string.
     */
    enum CoarseType
    {
        /**
         * Codes are distinct, so the equals overload below gives the same result as enum identity.
         */
        Unknown('?'),
        SmartSensor('S'),
        SmartKey('K'),
        SmartBeacon('B'),
        SmartTag('T'),
        SmartCode('C');

        private final char mCode;
        CoarseType(char code) {
            this.mCode = code;
        }

        char getCode()
        {
            return this.mCode;
        }

        boolean equals(CoarseType coarseType)
        {
            return this.getCode() == coarseType.getCode();
        }

        @Override
        public String toString()
        {
            return "CoarseType{" +
                    "name=" + this.name() +
                    ", code=" + mCode +
                    '}';
        }

        /**
         * Case-sensitive, e.g. 'b' returns Unknown while 'B' returns SmartBeacon.
         */
        public static CoarseType from(char code) {
            for (CoarseType coarseType : CoarseType.values()) {
                if (coarseType.getCode() == code) {
                    return coarseType;
                }
            }
            return Unknown;
        }
    }

    /**
     * Advertising interval in milliseconds, keyed by the code character.
     */
    enum AdvertisingInterval
    {
        /**
         * The leading underscore keeps this constant's first character away from the letters used
         * as codes.
         */
        _Unknown(0), // UNKNOWN
        /**
         * Lowercase letters step by 100 ms from 'a' at 100 to 'y' at 2500; 'z' jumps to 3000, then
         * uppercase letters step by 500 up to 'N' at 10000.
         */
        a(100),
        b(200),
        c(300),
        d(400),
        e(500),
        f(600),
        g(700),
        h(800),
        i(900),
        j(1000),
        k(1100),
        l(1200),
        m(1300),
        n(1400),
        o(1500),
        p(1600),
        q(1700),
        r(1800),
        s(1900),
        t(2000),
        u(2100),
        v(2200),
        w(2300),
        x(2400),
        y(2500),
        z(3000),
        A(3500),
        B(4000),
        C(4500),
        D(5000),
        E(5500),
        F(6000),
        G(6500),
        H(7000),
        I(7500),
        J(8000),
        K(8500),
        L(9000),
        M(9500),
        N(10000);

        private final int mValue;
        AdvertisingInterval(int value) {
            this.mValue = value;
        }

        int getValue()
        {
            return this.mValue;
        }

        @Override
        public String toString() {
            return "AdvertisingInterval{" +
                    "code=" + this.name() +
                    ", value=" + mValue +
                    '}';
        }

        /**
         * Matches the constant name's first character case-sensitively, so 'a' and 'A' decode to
         * 100 and 3500.
         */
        public static AdvertisingInterval from(char code) {
            for (AdvertisingInterval ai : AdvertisingInterval.values()) {
                if (ai.name().charAt(0) == code) {
                    return ai;
                }
            }
            return _Unknown;
        }
    }

    /**
     * TX Power, keyed by the code character.
     */
    enum TxPower
    {
        /**
         * Short.MIN_VALUE lies outside every listed value, so callers can detect the unknown case
         * by value.
         */
        _Unknown(Short.MIN_VALUE), // UNKNOWN
        /**
         * Values fall from 5 at 'A' to 0 at 'F', then through the listed negative steps; the table
         * does not keep descending after 'L'.
         */
        A((short)5),
        B((short)4),
        C((short)3),
        D((short)2),
        E((short)1),
        F((short)0),
        G((short)-3),
        H((short)-6),
        I((short)-9),
        J((short)-12),
        K((short)-15),
        L((short)-21),
        M((short)-23),
        N((short)-20),
        O((short)-10),
        P((short)-5);

        // todo consider to define the Unknown TxPower the highest allowed value for advertising packages? e.g., 5

        private final short mValue;

        TxPower(short value) {
            this.mValue = value;
        }

        short getValue()
        {
            return this.mValue;
        }

        @Override
        public String toString() {
            return "TxPower{" +
                    "code=" + this.name() +
                    ", value=" + mValue +
                    '}';
        }

        /**
         * Same first-character lookup as AdvertisingInterval, e.g. 'J' returns J with value -12.
         */
        public static TxPower from(char code) {
            for (TxPower txPower : TxPower.values()) {
                if (txPower.name().charAt(0) == code) {
                    return txPower;
                }
            }
            return _Unknown;
        }
    }

    /**
     * Battery Level in percent, keyed by the code character.
     */
    enum Battery
    {
        _Unknown(Integer.MIN_VALUE), // UNKNOWN
        /**
         * Letters 'A' through 'U' step by 5 percent, e.g. 'E' is 20 and 'U' is 100.
         */
        A(0),
        B(5),
        C(10),
        D(15),
        E(20),
        F(25),
        G(30),
        H(35),
        I(40),
        J(45),
        K(50),
        L(55),
        M(60),
        N(65),
        O(70),
        P(75),
        Q(80),
        R(85),
        S(90),
        T(95),
        U(100),
        /**
         * Carries the same Integer.MIN_VALUE as _Unknown, so it decodes without falling back but
         * reports no level.
         */
        Z(Integer.MIN_VALUE);

        private final int mValue;
        Battery(int value) {
            this.mValue = value;
        }

        int getValue()
        {
            return this.mValue;
        }

        @Override
        public String toString() {
            return "Battery{" +
                    "code=" + this.name() +
                    ", value=" + mValue +
                    '}';
        }

        /**
         * A character after 'U' other than 'Z', or any lowercase letter, matches nothing and
         * returns _Unknown.
         */
        public static Battery from(char code) {
            for (Battery battery : Battery.values()) {
                if (battery.name().charAt(0) == code) {
                    return battery;
                }
            }
            return _Unknown;
        }
    }


}
