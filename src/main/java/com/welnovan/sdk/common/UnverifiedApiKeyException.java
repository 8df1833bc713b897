package com.welnovan.sdk.common;

/**
 * The API key could not be verified online.
 */
public class UnverifiedApiKeyException extends RuntimeException {
    public UnverifiedApiKeyException() {
        super("API key could not be verified");
    }

    /**
     * No network or no internet, so the verification was not tried.
     */
    public static class NoInternetConnectionException extends UnverifiedApiKeyException {
        public NoInternetConnectionException() {
        }
    }
}
