package com.welnovan.sdk.datalog;

/**
 * Receives every record of the WelnovanLogger while it is set as its listener.
 */
public interface OnWelnovanLoggerListener {
    void onLog(LogData data);
}
