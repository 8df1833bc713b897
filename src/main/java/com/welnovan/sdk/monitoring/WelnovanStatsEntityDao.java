/*
 * Defines the Room data-access methods for the WelnovanStatsEntity table. Writes come in two
 * shapes, Basic and Eddystone, and each has single and batch upserts. An upsert first tries an
 * insert that ignores conflicts, then updates only the rows whose insert was skipped. The two
 * steps run in one transaction. updatePush, deleteOlderThan and getPushableItems work on the
 * pushed flag: they read unpushed rows, mark rows as pushed, and remove old rows that were pushed.
 */
package com.welnovan.sdk.monitoring;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import com.welnovan.sdk.logging.BlkiLog;

import java.util.ArrayList;
import java.util.List;

@Dao
abstract class WelnovanStatsEntityDao {

  /**
   * Runs the insert and the fallback update in one transaction, so no other write can slip in
   * between them.
   */
  @Transaction
  public void upsertBasic(WelnovanStatsBasicUpdate item) {
    long id = insertBasic(item);
    // With the IGNORE strategy, Room returns -1 when a row with the same key already exists, and
    // only then is the row updated.
    if (id == -1) {
      updateBasic(item);
    }
  }

  @Transaction
  public void upsertBasic(List<WelnovanStatsBasicUpdate> items) {
    BlkiLog.debug("upsertBasic " +items.size()+" items");
    List<Long> insertResults = insertBasic(items);
    List<WelnovanStatsBasicUpdate> itemsToUpdate = new ArrayList<>();
    // The insert results line up by index with items. For example, items [a, b, c] with results
    // [7, -1, 9] send only b to updateBasic.
    for (int i = 0; i < insertResults.size(); i++) {
      if (insertResults.get(i) == -1) {
        itemsToUpdate.add(items.get(i));
      }
    }
    // Skips the update call when every row was new.
    if (!itemsToUpdate.isEmpty()) {
      updateBasic(itemsToUpdate);
    }
  }

  @Transaction
  public void upsertEddystone(WelnovanStatsEddystoneUpdate item) {
    long id = insertEddystone(item);
    if (id == -1) {
      updateEddystone(item);
    }
  }

  @Transaction
  public void upsertEddystone(List<WelnovanStatsEddystoneUpdate> items) {
    BlkiLog.debug("upsertEddystone "  +items.size()+" items");
    List<Long> insertResults = insertEddystone(items);
    List<WelnovanStatsEddystoneUpdate> itemsToUpdate = new ArrayList<>();
    for (int i = 0; i < insertResults.size(); i++) {
      if (insertResults.get(i) == -1) {
        itemsToUpdate.add(items.get(i));
      }
    }
    if (!itemsToUpdate.isEmpty()) {
      updateEddystone(itemsToUpdate);
    }
  }

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  abstract long insertBasic(WelnovanStatsBasicUpdate object);

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  abstract List<Long> insertBasic(List<WelnovanStatsBasicUpdate> objects);

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  abstract long insertEddystone(WelnovanStatsEddystoneUpdate object);

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  abstract List<Long> insertEddystone(List<WelnovanStatsEddystoneUpdate> objects);

  @Update(onConflict = OnConflictStrategy.ABORT)
  abstract void updateBasic(WelnovanStatsBasicUpdate object);

  @Update(onConflict = OnConflictStrategy.ABORT)
  abstract void updateBasic(List<WelnovanStatsBasicUpdate> objects);

  @Update(onConflict = OnConflictStrategy.ABORT)
  abstract void updateEddystone(WelnovanStatsEddystoneUpdate object);

  @Update(onConflict = OnConflictStrategy.ABORT)
  abstract void updateEddystone(List<WelnovanStatsEddystoneUpdate> objects);

  @Update(onConflict = OnConflictStrategy.ABORT)
  abstract void updatePush(List<WelnovanStatsCore> items);

  /**
   * Compares dates as text, so the stored date strings must sort in date order. Rows with pushed =
   * 0 are kept whatever their date.
   */
  @Query("DELETE FROM WelnovanStatsEntity WHERE date < (:date) AND pushed = (1)")
  abstract int deleteOlderThan(String date);

  @Query("SELECT * FROM WelnovanStatsEntity WHERE pushed = 0")
  abstract List<WelnovanStatsEntity> getPushableItems();
}
