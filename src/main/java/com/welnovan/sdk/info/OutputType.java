package com.welnovan.sdk.info;

/**
 * Type of the content behind the url of an info output. The names are exactly the type strings the
 * backend sends in OutputInfoV2.type (read with valueOf).
 */
public enum OutputType {
    ANY,
    PLAINTEXT,
    VIDEO,
    AUDIO,
    IMAGE,
    YOUTUBE
}
