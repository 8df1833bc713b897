/*
 * Names the status byte a device sends back in a response: zero is success and each other listed
 * value is a distinct error.
 */
package com.welnovan.sdk.config;

public enum ResponseStatus {

    Success((byte)0x0),
    InvalidCommandSet((byte)0x1),
    InvalidRequestDataLength((byte)0x2),
    ReadNotAvailable((byte)0x3),
    WriteNotAvailable((byte)0x4),
    InvalidDataFormatOrRange((byte)0x5),
    EncryptionRequired((byte)0x6),
    ServiceModeRequired((byte)0x7),
    WrongConfigOrder((byte)0x60),
    WrongPairingData((byte)0x61),
    WrongPairingRange((byte)0x62),
    SmartKeyServiceModeRequired((byte)0x63),
    TimeSyncError((byte)0x64),
    AuthenticationError((byte)0x65),
    AuthenticationOrderError((byte)0x66),
    EncryptionKeyRequired((byte)0x67),
    AuthenticationRequired((byte)0x68),
    CommandNotSupported((byte)0xFF);

    byte mStatus;

    private ResponseStatus(byte value) {
        this.mStatus = value;
    }

    byte getStatus() {
        return mStatus;
    }

    /**
     * Scans every constant for an equal byte and returns null when none matches, so callers must
     * handle null. The comparison is on signed bytes: a received 0xFF is -1 and equals
     * CommandNotSupported's (byte)0xFF.
     */
    static ResponseStatus from(byte value) {
        for (ResponseStatus s: ResponseStatus.values()) {
            if (s.getStatus() == value) {
                return s;
            }
        }
        return null;
    }
}
