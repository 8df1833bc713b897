/*
 * Exercises the statistics DAO on an in-memory Room database. Basic and Eddystone updates are
 * upserted into one row per id and date, rows are marked pushed, a pushed row becomes pushable
 * again when seen again, and old rows are deleted. Main-thread queries are allowed, so the calls
 * can run straight from the test.
 */
package com.welnovan.sdk.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The statistics rows the monitoring job uploads: one per device and day, pushed once per change. */
@RunWith(RobolectricTestRunner.class)
public class WelnovanStatsEntityDaoTest {

    private final WelnovanStatsEntityDao dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(),
            MonitoringDatabase.class).allowMainThreadQueries().build().welnovanStatsDao();

    /**
     * Upserts only the battery percentage for the fixed id on that date, and leaves the row's
     * other columns in place, as the later 3000 mV check shows.
     */
    private void seen(String date, int batteryPct) {
        WelnovanStatsBasicUpdate update = new WelnovanStatsBasicUpdate();
        update.welnovanId = "welnovan BXXXXX D00A00000006";
        update.date = date;
        update.batteryPct = batteryPct;
        dao.upsertBasic(Collections.singletonList(update));
    }

    /**
     * Marks each pushable row pushed by writing back its core with pushed set, after which
     * getPushableItems returns nothing until a row changes.
     */
    private void pushAll() {
        for (WelnovanStatsEntity row : dao.getPushableItems()) {
            WelnovanStatsCore core = WelnovanStatsCore.from(row);
            core.pushed = true;
            dao.updatePush(Collections.singletonList(core));
        }
    }

    @Test
    public void aRowSeenAgainIsPushableAgainAndOnlyOldPushedRowsAreDeleted() {
        String today = Util.toDate(System.currentTimeMillis());
        String longAgo = Util.toDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
        seen(today, 90);
        WelnovanStatsEddystoneUpdate tlm = new WelnovanStatsEddystoneUpdate();
        tlm.welnovanId = "welnovan BXXXXX D00A00000006";
        tlm.date = today;
        tlm.batteryMV = 3000;
        dao.upsertEddystone(Collections.singletonList(tlm));
        seen(longAgo, 95);
        // Two rows: today's, holding both the basic and the Eddystone update, and the one from
        // three days back.
        assertEquals(2, dao.getPushableItems().size());
        pushAll();
        assertTrue(dao.getPushableItems().isEmpty());

        // Seen again today, the pushed row turns pushable with the new percentage and keeps the
        // earlier millivolts.
        seen(today, 85);
        List<WelnovanStatsEntity> rows = dao.getPushableItems();
        assertEquals(1, rows.size());
        assertEquals(Integer.valueOf(85), rows.get(0).batteryPct);
        assertEquals(Integer.valueOf(3000), rows.get(0).batteryMV);

        // With the cutoff two days back, only the three-day-old row is older, and since it was
        // pushed it is the one row deleted.
        String cutoff = Util.toDate(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        assertEquals(1, dao.deleteOlderThan(cutoff));
        // The old date comes back as a new unpushed row, which deleteOlderThan keeps even though
        // it is older than the cutoff.
        seen(longAgo, 95);
        assertEquals(0, dao.deleteOlderThan(cutoff));
        // Today's re-seen row and this new old row.
        assertEquals(2, dao.getPushableItems().size());
    }
}
