package com.welnovan.sdk.cloud;

/**
 * Cloud errors. The client exceptions carry the constant's name as the message of their cause.
 */
public enum WelnovanCloudError {
    NODATA,
    UNAUTHORIZED,
    TIMEOUT,
    SERVER_ERROR;

    /**
     * Finds the first constant name in the messages of t and its causes; SERVER_ERROR if none
     * (also for a null t).
     */
    public static WelnovanCloudError from(Throwable t) {
        for (; t != null; t = t.getCause()) {
            for (WelnovanCloudError error : values()) {
                if (error.name().equals(t.getMessage())) {
                    return error;
                }
            }
        }
        return SERVER_ERROR;
    }
}
