/*
 * Defines the byte codes of the profile protocol with reverse lookups from a received byte, plus a
 * UTC timestamp helper.
 */
package com.welnovan.sdk.config;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Byte codes and helpers for the welnovan profile protocol.
 */
class WelnovanProfileProtocol {
    static String getUTCTimestamp() {
        // Builds a new formatter on each call because SimpleDateFormat is not thread-safe. The
        // output is year/month/day followed by 24-hour time, in UTC.
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    enum BPPReadWrite {
        /**
         * These codes use only the top two bits of the byte.
         */
        BPPRead((byte)0x00),
        BPPNotify((byte)0x40),
        BPPWriteWithoutResponse((byte)0x80),
        BPPWriteWithResponse((byte)0xC0),
        Unknown((byte)0xFF);

        private byte rw;
        BPPReadWrite(byte rw) {
            this.rw = rw;
        }

        byte getRw() {
            return this.rw;
        }

        public static BPPReadWrite getEnumRw(byte rw) {
            // Compares the whole byte exactly, so a value with any lower bit set, such as 0x41,
            // yields Unknown.
            for(BPPReadWrite enumRw: BPPReadWrite.values()) {
                if(enumRw.getRw() == rw)
                    return enumRw;
            }

            return Unknown;
        }
    }

    enum BPPResultCodes {
        BPPSuccess((byte) 0x00),
        BPPInvalidCommandSet((byte) 0x01),
        BPPInvalidRequestDataLength((byte)0x02),
        BPPReadNotAvailable((byte)0x03),
        BPPWriteNotAvailable((byte)0x04),
        BPPInvalidDataFormatOrRange((byte)0x05),
        BPPEncryptionRequired((byte)0x06),
        BPPServiceModeRequired((byte)0x07),
        BPPWrongConfigOrder((byte)0x60),
        BPPWrongPairingData((byte)0x61),
        BPPWrongPairingRange((byte)0x62),
        BPPSmartKeyServiceModeRequired((byte)0x63),
        BPPTimeSyncError((byte)0x64),
        BPPAuthenticationError((byte)0x65),
        BPPAuthenticationOrderError((byte)0x66),
        BPPEncryptionKeyRequired((byte)0x67),
        BPPAuthenticationRequired((byte)0x68),
        BPPCommandNotSupported((byte)0xFF);

        private byte resultcode;
        BPPResultCodes(byte resultcode) {
            this.resultcode = resultcode;
        }

        byte getResultcode() {
            return this.resultcode;
        }

        public static BPPResultCodes getEnumResultCode(byte resultcode) {
            // An unlisted byte, such as 0x08, maps to BPPCommandNotSupported, the same result as
            // 0xFF.
            for(BPPResultCodes enumRc: BPPResultCodes.values()) {
                if(enumRc.getResultcode() == resultcode)
                    return enumRc;
            }

            return BPPCommandNotSupported;
        }
    }
}
