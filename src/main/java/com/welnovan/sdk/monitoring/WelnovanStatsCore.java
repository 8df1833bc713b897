package com.welnovan.sdk.monitoring;

/**
 * The key and push state of a statistics row, used to mark rows as pushed without touching the
 * measurements.
 */
class WelnovanStatsCore {
    String welnovanId;
    String date;
    long timestamp;
    boolean pushed;

    static WelnovanStatsCore from(WelnovanStatsEntity entity) {
        WelnovanStatsCore core = new WelnovanStatsCore();
        core.welnovanId = entity.welnovanId;
        core.date = entity.date;
        core.timestamp = entity.timestamp;
        core.pushed = entity.pushed;
        return core;
    }
}
