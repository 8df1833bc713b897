package com.welnovan.sdk.monitoring;

import com.welnovan.sdk.discovery.DiscoveryData;
import com.welnovan.sdk.discovery.EddystoneData;

/**
 * The columns of a statistics row written from the Eddystone TLM frame (battery millivolts, active
 * time in seconds), for the day it was seen. Values the frame did not carry stay null. The row is
 * marked as not pushed.
 */
class WelnovanStatsEddystoneUpdate {
    String welnovanId;
    String date;
    long timestamp;
    boolean pushed;
    Integer batteryMV;
    Long activeTime;

    static WelnovanStatsEddystoneUpdate from(DiscoveryData data) {
        EddystoneData eddystoneData = data.getEddystoneData();
        WelnovanStatsEddystoneUpdate update = new WelnovanStatsEddystoneUpdate();
        update.welnovanId = data.getWelnovanId();
        update.timestamp = System.currentTimeMillis();
        update.date = Util.toDate(update.timestamp);
        if (eddystoneData.getBattery() != Integer.MIN_VALUE) {
            update.batteryMV = eddystoneData.getBattery();
        }
        if (eddystoneData.getActiveTime() != 0.f) {
            update.activeTime = (long) eddystoneData.getActiveTime();
        }
        return update;
    }
}
