/*
 * Update states of one device row; the Adapter shows a spinner for WAITING and RUNNING and an icon
 * for the rest.
 */
package com.welnovan.configurator.general.dataupdate;

public enum DeviceUpdateStatus {
    WAITING,
    RUNNING,
    SUCCESS,
    WARNING,
    ERROR,
}
