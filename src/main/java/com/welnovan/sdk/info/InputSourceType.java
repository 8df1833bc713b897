package com.welnovan.sdk.info;

/**
 * type of the input that triggered an OutputElement.
 * SDK Input source types are know to the SDK, UI messages and tracking can be different for them
 */
public enum InputSourceType {
    /** output triggered by a bluko (iBeacon or secure mode) */
    WELNOVAN,
    /** output triggered by NFC reading */
    NFC,
    /** output triggered by manual user barcode scan */
    SCAN
}
