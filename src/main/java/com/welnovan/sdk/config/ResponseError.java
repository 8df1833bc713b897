/*
 * Pairs the action that failed with its ResponseStatus, as passed to ResponseListener.onError.
 */
package com.welnovan.sdk.config;

public class ResponseError {
    private final WelnovanAction action;
    private final ResponseStatus errorStatus;

    /**
     * The constructor is package-private, so only this package creates these objects.
     */
    ResponseError(WelnovanAction action, ResponseStatus errorStatus) {
        this.action = action;
        this.errorStatus = errorStatus;
    }

    public WelnovanAction getAction() {
        return action;
    }

    public ResponseStatus getErrorStatus() {
        return errorStatus;
    }
}
