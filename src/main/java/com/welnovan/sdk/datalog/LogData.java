package com.welnovan.sdk.datalog;

/**
 * One log record handed to the OnWelnovanLoggerListener. The app reads the fields by name
 * (reflection and Gson), so the field names must stay.
 */
public final class LogData {
    private String type;
    private String deviceName;
    private String deviceAddress;
    private String action;
    private String data;
    private int rssi;

    LogData() {
    }

    void setType(String type) {
        this.type = type;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    void setAction(String action) {
        this.action = action;
    }

    void setData(String data) {
        this.data = data;
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
