/*
 * Three-valued on/off setting; UNDEFINED stands apart from both ON and OFF.
 */
package com.welnovan.sdk.common;

public enum CommonState {
    UNDEFINED,
    ON,
    OFF
}
