package com.welnovan.sdk.monitoring;

/**
 * One row of the table WelnovanStatsEntity: the statistics of one device on one day (key welnovanId
 * and date). The field names are the column names used by WelnovanStatsEntityDao_Impl.
 */
class WelnovanStatsEntity {
    String welnovanId;
    String date;
    long timestamp;
    boolean pushed;
    Integer batteryPct;
    Integer batteryMV;
    Long activeTime;
}
