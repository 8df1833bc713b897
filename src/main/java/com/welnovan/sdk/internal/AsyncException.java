package com.welnovan.sdk.internal;

/**
 * Wraps an exception thrown by an async task.
 */
public class AsyncException extends RuntimeException {
    public AsyncException(Throwable cause) {
        super(cause);
    }
}
