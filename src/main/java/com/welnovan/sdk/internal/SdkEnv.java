package com.welnovan.sdk.internal;

/**
 * The server stage the cloud clients use ("dev", "test", anything else = production). Never null.
 */
public final class SdkEnv {
    public static String STAGE = "prod";

    private SdkEnv() {
    }
}
