/*
 * Checked exception carrying one OadError code; its message is the code's string form, or "null"
 * when no code is given.
 */
package com.welnovan.sdk.config;

class OadException extends Exception {
    private final OadError.Error errorCode;

    OadException(OadError.Error errorCode) {
        super(String.valueOf(errorCode));
        this.errorCode = errorCode;
    }

    OadError.Error getErrorCode() {
        return errorCode;
    }
}
