/*
 * Process-wide singleton that turns logged events into LogData records and hands them to one
 * registered listener. An event carries a type, device, address, action, data and RSSI. Without a
 * listener both log methods return at once, and the field-by-field overload then builds no record.
 */
package com.welnovan.sdk.datalog;

final class WelnovanLogger {

    private static WelnovanLogger instance;
    OnWelnovanLoggerListener onWelnovanLoggerListener;

    public static synchronized WelnovanLogger getInstance() {
        if (instance == null)
            instance = new WelnovanLogger();

        return instance;
    }

    private WelnovanLogger() {
    }

    void log(String type, String device, String macAddress, String action, String data, int rssi) {
        if (onWelnovanLoggerListener != null) {
            LogData logData = new LogData();
            logData.setType(type);
            logData.setDeviceName(device);
            logData.setDeviceAddress(macAddress);
            logData.setAction(action);
            logData.setData(data);
            logData.setRssi(rssi);

            // This is routed through the singleton, which is this same object, because the
            // constructor is private and getInstance creates only one instance.
            WelnovanLogger.getInstance().log(logData);
        }
    }

    void log(LogData data) {
        if (onWelnovanLoggerListener != null) {
            onWelnovanLoggerListener.onLog(data);
        }
    }

    public void setOnWelnovanLoggerListener(OnWelnovanLoggerListener listener) {
        // Passing null turns logging off.
        onWelnovanLoggerListener = listener;
    }
}
