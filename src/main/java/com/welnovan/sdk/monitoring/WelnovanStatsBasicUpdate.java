package com.welnovan.sdk.monitoring;

import com.welnovan.sdk.discovery.DiscoveryData;

/**
 * The columns of a statistics row written from the device's own frame (battery percent), for the
 * day it was seen. The row is marked as not pushed.
 */
class WelnovanStatsBasicUpdate {
    String welnovanId;
    String date;
    long timestamp;
    boolean pushed;
    Integer batteryPct;

    static WelnovanStatsBasicUpdate from(DiscoveryData data) {
        WelnovanStatsBasicUpdate update = new WelnovanStatsBasicUpdate();
        update.welnovanId = data.getWelnovanId();
        update.timestamp = System.currentTimeMillis();
        update.date = Util.toDate(update.timestamp);
        update.batteryPct = data.getBattery();
        return update;
    }
}
