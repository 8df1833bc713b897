/*
 * Checked exception holding a ResponseStatus; its message is the status's string form, or "null"
 * when none is given.
 */
package com.welnovan.sdk.config;

public class ResponseException extends Exception {
    private final ResponseStatus errorStatus;

    ResponseException(ResponseStatus errorStatus) {
        super(String.valueOf(errorStatus));
        this.errorStatus = errorStatus;
    }

    public ResponseStatus getErrorStatus() {
        return errorStatus;
    }
}
