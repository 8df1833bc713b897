package com.welnovan.sdk.common;

/**
 * The manifest carries no API key (meta-data com.welnovan.sdk.API_KEY).
 */
public class MissingApiKeyException extends RuntimeException {
    public MissingApiKeyException() {
        super("API key is missing");
    }
}
