/*
 * Holds one process-wide Room database named by DB_NAME, built lazily by the first db call under
 * the class lock, and exposes its stats DAO; later calls ignore their context argument.
 */
package com.welnovan.sdk.monitoring;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

abstract class MonitoringDatabase extends RoomDatabase {
    private static final String DB_NAME = "monitoring-db";
    private static MonitoringDatabase db;

    public static synchronized MonitoringDatabase db(Context context) {
        if (db == null) {
            db = Room.databaseBuilder(context,
                    MonitoringDatabase.class, DB_NAME).build();
        }
        return db;
    }

    public abstract WelnovanStatsEntityDao welnovanStatsDao();
}
