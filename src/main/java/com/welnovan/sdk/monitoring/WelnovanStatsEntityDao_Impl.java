/*
 * Room's concrete DAO for WelnovanStatsEntity. The constructor prepares one insert or update
 * adapter for each write shape, plus a shared delete statement. Each abstract DAO method wraps its
 * adapter call in a begin/setTransactionSuccessful/end block. The upsert overrides open an outer
 * transaction around the superclass logic, so the insert and update calls inside it join that one
 * transaction. getPushableItems turns cursor rows back into WelnovanStatsEntity objects, column by
 * column.
 */
package com.welnovan.sdk.monitoring;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room implementation of the DAO. Rows are keyed by welnovanId and date, and every update matches on
 * that pair.
 */
public final class WelnovanStatsEntityDao_Impl extends WelnovanStatsEntityDao {
  private final RoomDatabase __db;

  /**
   * Each adapter holds the SQL text for one entity shape and writes that shape's fields into the
   * statement's positional parameters.
   */
  private final EntityInsertionAdapter<WelnovanStatsBasicUpdate> __insertionAdapterOfWelnovanStatsBasicUpdate;

  private final EntityInsertionAdapter<WelnovanStatsEddystoneUpdate> __insertionAdapterOfWelnovanStatsEddystoneUpdate;

  private final EntityDeletionOrUpdateAdapter<WelnovanStatsBasicUpdate> __updateAdapterOfWelnovanStatsBasicUpdate;

  private final EntityDeletionOrUpdateAdapter<WelnovanStatsEddystoneUpdate> __updateAdapterOfWelnovanStatsEddystoneUpdate;

  private final EntityDeletionOrUpdateAdapter<WelnovanStatsCore> __updateAdapterOfWelnovanStatsCore;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  public WelnovanStatsEntityDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWelnovanStatsBasicUpdate = new EntityInsertionAdapter<WelnovanStatsBasicUpdate>(__db) {
      @Override
      public String createQuery() {
        // Lists only the key, timestamp, pushed and batteryPct columns, so this insert does not
        // write batteryMV or activeTime.
        return "INSERT OR IGNORE INTO `WelnovanStatsEntity` (`welnovanId`,`date`,`timestamp`,`pushed`,`batteryPct`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WelnovanStatsBasicUpdate value) {
        // Null strings are bound as SQL NULL explicitly; any non-null field is bound to its
        // parameter position.
        if (value.welnovanId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.welnovanId);
        }
        if (value.date == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.date);
        }
        stmt.bindLong(3, value.timestamp);
        final int _tmp;
        // Booleans are stored as the integers 1 and 0, and getPushableItems reads them back as
        // nonzero meaning true.
        _tmp = value.pushed ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.batteryPct == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.batteryPct);
        }
      }
    };
    this.__insertionAdapterOfWelnovanStatsEddystoneUpdate = new EntityInsertionAdapter<WelnovanStatsEddystoneUpdate>(__db) {
      @Override
      public String createQuery() {
        // The Eddystone shape writes batteryMV and activeTime but not batteryPct, so Basic and
        // Eddystone data can share one row.
        return "INSERT OR IGNORE INTO `WelnovanStatsEntity` (`welnovanId`,`date`,`timestamp`,`pushed`,`batteryMV`,`activeTime`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WelnovanStatsEddystoneUpdate value) {
        if (value.welnovanId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.welnovanId);
        }
        if (value.date == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.date);
        }
        stmt.bindLong(3, value.timestamp);
        final int _tmp;
        _tmp = value.pushed ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.batteryMV == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.batteryMV);
        }
        if (value.activeTime == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.activeTime);
        }
      }
    };
    this.__updateAdapterOfWelnovanStatsBasicUpdate = new EntityDeletionOrUpdateAdapter<WelnovanStatsBasicUpdate>(__db) {
      @Override
      public String createQuery() {
        // SET rewrites welnovanId and date from the same fields bound to the WHERE clause, so the
        // key stays as it was. batteryMV and activeTime are left unchanged.
        return "UPDATE OR ABORT `WelnovanStatsEntity` SET `welnovanId` = ?,`date` = ?,`timestamp` = ?,`pushed` = ?,`batteryPct` = ? WHERE `welnovanId` = ? AND `date` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WelnovanStatsBasicUpdate value) {
        if (value.welnovanId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.welnovanId);
        }
        if (value.date == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.date);
        }
        stmt.bindLong(3, value.timestamp);
        final int _tmp;
        _tmp = value.pushed ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.batteryPct == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.batteryPct);
        }
        // Positions 6 and 7 repeat the key for the WHERE clause after the five SET values.
        if (value.welnovanId == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.welnovanId);
        }
        if (value.date == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.date);
        }
      }
    };
    this.__updateAdapterOfWelnovanStatsEddystoneUpdate = new EntityDeletionOrUpdateAdapter<WelnovanStatsEddystoneUpdate>(__db) {
      @Override
      public String createQuery() {
        // Mirrors the Basic update but sets batteryMV and activeTime, and leaves batteryPct
        // unchanged.
        return "UPDATE OR ABORT `WelnovanStatsEntity` SET `welnovanId` = ?,`date` = ?,`timestamp` = ?,`pushed` = ?,`batteryMV` = ?,`activeTime` = ? WHERE `welnovanId` = ? AND `date` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WelnovanStatsEddystoneUpdate value) {
        if (value.welnovanId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.welnovanId);
        }
        if (value.date == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.date);
        }
        stmt.bindLong(3, value.timestamp);
        final int _tmp;
        _tmp = value.pushed ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.batteryMV == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.batteryMV);
        }
        if (value.activeTime == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.activeTime);
        }
        // Positions 7 and 8 repeat the key for the WHERE clause after the six SET values.
        if (value.welnovanId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.welnovanId);
        }
        if (value.date == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.date);
        }
      }
    };
    this.__updateAdapterOfWelnovanStatsCore = new EntityDeletionOrUpdateAdapter<WelnovanStatsCore>(__db) {
      @Override
      public String createQuery() {
        // Changes only the key, timestamp and pushed columns. updatePush uses it to flag rows
        // without touching any battery or activity values.
        return "UPDATE OR ABORT `WelnovanStatsEntity` SET `welnovanId` = ?,`date` = ?,`timestamp` = ?,`pushed` = ? WHERE `welnovanId` = ? AND `date` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WelnovanStatsCore value) {
        if (value.welnovanId == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.welnovanId);
        }
        if (value.date == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.date);
        }
        stmt.bindLong(3, value.timestamp);
        final int _tmp;
        _tmp = value.pushed ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // Positions 5 and 6 repeat the key for the WHERE clause after the four SET values.
        if (value.welnovanId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.welnovanId);
        }
        if (value.date == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.date);
        }
      }
    };
    // A SharedSQLiteStatement compiles its SQL once and hands the statement out through
    // acquire/release, so repeated deletes reuse it.
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM WelnovanStatsEntity WHERE date < (?) AND pushed = (1)";
        return _query;
      }
    };
  }

  @Override
  long insertBasic(WelnovanStatsBasicUpdate object) {
    // Fails fast when it is called from inside a coroutine-suspending transaction, which this
    // blocking code cannot join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row id, or -1 when INSERT OR IGNORE skipped the row because its key
      // already exists; the upserts rely on that -1.
      long _result = __insertionAdapterOfWelnovanStatsBasicUpdate.insertAndReturnId(object);
      // If the insert throws before this point, endTransaction rolls the work back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  List<Long> insertBasic(List<WelnovanStatsBasicUpdate> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one id for each input, in input order, and -1 marks each skipped row.
      List<Long> _result = __insertionAdapterOfWelnovanStatsBasicUpdate.insertAndReturnIdsList(objects);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  long insertEddystone(WelnovanStatsEddystoneUpdate object) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfWelnovanStatsEddystoneUpdate.insertAndReturnId(object);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  List<Long> insertEddystone(List<WelnovanStatsEddystoneUpdate> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      List<Long> _result = __insertionAdapterOfWelnovanStatsEddystoneUpdate.insertAndReturnIdsList(objects);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void updateBasic(WelnovanStatsBasicUpdate object) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity and runs the UPDATE; a row whose key is not in the table simply
      // matches nothing.
      __updateAdapterOfWelnovanStatsBasicUpdate.handle(object);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void updateBasic(List<WelnovanStatsBasicUpdate> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the UPDATE once for each element inside this single transaction, so a failure rolls
      // back the whole batch.
      __updateAdapterOfWelnovanStatsBasicUpdate.handleMultiple(objects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void updateEddystone(WelnovanStatsEddystoneUpdate object) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfWelnovanStatsEddystoneUpdate.handle(object);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void updateEddystone(List<WelnovanStatsEddystoneUpdate> objects) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfWelnovanStatsEddystoneUpdate.handleMultiple(objects);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void updatePush(List<WelnovanStatsCore> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfWelnovanStatsCore.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertBasic(final WelnovanStatsBasicUpdate item) {
    // This outer transaction encloses the insert and update transactions opened by
    // super.upsertBasic. Those nested transactions commit only when this one does, so a failure in
    // either step rolls back both.
    __db.beginTransaction();
    try {
      super.upsertBasic(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertBasic(final List<WelnovanStatsBasicUpdate> items) {
    __db.beginTransaction();
    try {
      super.upsertBasic(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertEddystone(final WelnovanStatsEddystoneUpdate item) {
    __db.beginTransaction();
    try {
      super.upsertEddystone(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void upsertEddystone(final List<WelnovanStatsEddystoneUpdate> items) {
    __db.beginTransaction();
    try {
      super.upsertEddystone(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  int deleteOlderThan(String date) {
    __db.assertNotSuspendingTransaction();
    // Parameters are bound before the transaction starts. The statement goes back to the pool in
    // the finally block whether or not the delete succeeds.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
    int _argIndex = 1;
    if (date == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, date);
    }
    __db.beginTransaction();
    try {
      // Returns the number of rows deleted, which is 0 when no pushed row is older than date.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteOlderThan.release(_stmt);
    }
  }

  @Override
  List<WelnovanStatsEntity> getPushableItems() {
    final String _sql = "SELECT * FROM WelnovanStatsEntity WHERE pushed = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once before the loop. getColumnIndexOrThrow throws if the
      // result has no such column.
      final int _cursorIndexOfWelnovanId = CursorUtil.getColumnIndexOrThrow(_cursor, "welnovanId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfPushed = CursorUtil.getColumnIndexOrThrow(_cursor, "pushed");
      final int _cursorIndexOfBatteryPct = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryPct");
      final int _cursorIndexOfBatteryMV = CursorUtil.getColumnIndexOrThrow(_cursor, "batteryMV");
      final int _cursorIndexOfActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "activeTime");
      // Sized from the row count; an empty table yields an empty list, never null.
      final List<WelnovanStatsEntity> _result = new ArrayList<WelnovanStatsEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WelnovanStatsEntity _item;
        _item = new WelnovanStatsEntity();
        if (_cursor.isNull(_cursorIndexOfWelnovanId)) {
          _item.welnovanId = null;
        } else {
          _item.welnovanId = _cursor.getString(_cursorIndexOfWelnovanId);
        }
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _item.date = null;
        } else {
          _item.date = _cursor.getString(_cursorIndexOfDate);
        }
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPushed);
        // Any nonzero stored value counts as pushed.
        _item.pushed = _tmp != 0;
        // A NULL column stays null on the boxed field instead of becoming 0, so a missing reading
        // can be told apart from a zero.
        if (_cursor.isNull(_cursorIndexOfBatteryPct)) {
          _item.batteryPct = null;
        } else {
          _item.batteryPct = _cursor.getInt(_cursorIndexOfBatteryPct);
        }
        if (_cursor.isNull(_cursorIndexOfBatteryMV)) {
          _item.batteryMV = null;
        } else {
          _item.batteryMV = _cursor.getInt(_cursorIndexOfBatteryMV);
        }
        if (_cursor.isNull(_cursorIndexOfActiveTime)) {
          _item.activeTime = null;
        } else {
          _item.activeTime = _cursor.getLong(_cursorIndexOfActiveTime);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and releases the pooled query in every case, even when mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // This DAO uses no type converters, so Room is given an empty list.
    return Collections.emptyList();
  }
}
