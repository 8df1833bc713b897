/*
 * Per-step callbacks of a firmware update: a result, or an OadError for the named step.
 */
package com.welnovan.sdk.config;

interface OadResponseListener {
    void onResponse(FirmwareUpdateProgress action, Object data);

    void onError(FirmwareUpdateProgress action, OadError.Error error);
}
