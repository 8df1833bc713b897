package com.welnovan.sdk.info;

/**
 * Result of checking the condition of an info point against the beacon's sensor data. Only TRUE
 * allows the output.
 */
public enum InfoDataConditionState {
    /** the condition was evaluated to be true */
    TRUE,
    /** the condition was evaluated to be false */
    FALSE,
    /** there was no condition defined on the backend side */
    CONDITION_NOT_AVAILABLE,
    /** the value the condition needs is not in the sensor data */
    VALUE_NOT_AVAILABLE
}
