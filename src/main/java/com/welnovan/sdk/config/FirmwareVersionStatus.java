/*
 * Result of a firmware version check, with UNKNOWN besides the two definite answers.
 */
package com.welnovan.sdk.config;

public enum FirmwareVersionStatus {
    UNKNOWN,
    IS_LATEST,
    UPDATE_AVAILABLE
}
