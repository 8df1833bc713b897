/*
 * Implements the abstract monitoring database for Room. createOpenHelper wires a RoomOpenHelper
 * delegate that creates, drops, opens and validates the single WelnovanStatsEntity table, and
 * passes that callback to the configured SQLite helper factory. The invalidation tracker watches
 * that table, clearAllTables empties it, and welnovanStatsDao lazily builds one DAO shared by all
 * callers of this instance. The CREATE TABLE statement, the expected columns in onValidateSchema
 * and the identity hash passed to RoomOpenHelper describe the same table and must change together.
 */
package com.welnovan.sdk.monitoring;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MonitoringDatabase_Impl extends MonitoringDatabase {
  private volatile WelnovanStatsEntityDao _welnovanStatsEntityDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 and the identity hash given below are what RoomOpenHelper checks against
    // the stored database when it opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The composite key (welnovanId, date) allows one row per device per date; the battery and
        // active-time columns are nullable, and the boolean pushed is stored as INTEGER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WelnovanStatsEntity` (`welnovanId` TEXT NOT NULL, `date` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `pushed` INTEGER NOT NULL, `batteryPct` INTEGER, `batteryMV` INTEGER, `activeTime` INTEGER, PRIMARY KEY(`welnovanId`, `date`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under a fixed id, and its hash must equal the first
        // hash passed to RoomOpenHelper or the open-time integrity check fails.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bcf9687ab35c324fa7c516b374921fe2')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `WelnovanStatsEntity`");
        // mCallbacks is null when no RoomDatabase.Callback was registered, so each notification
        // loop guards against it; here callbacks are told only after the table is gone.
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set up before user callbacks run, so a
        // callback that queries or observes the table sees a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The fourth argument is the column's position in the primary key: 1 and 2 give the key
        // order (welnovanId, date), and 0 means the column is not part of the key. It must stay in
        // step with the CREATE TABLE statement.
        final HashMap<String, TableInfo.Column> _columnsWelnovanStatsEntity = new HashMap<String, TableInfo.Column>(7);
        _columnsWelnovanStatsEntity.put("welnovanId", new TableInfo.Column("welnovanId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWelnovanStatsEntity.put("date", new TableInfo.Column("date", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWelnovanStatsEntity.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWelnovanStatsEntity.put("pushed", new TableInfo.Column("pushed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWelnovanStatsEntity.put("batteryPct", new TableInfo.Column("batteryPct", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWelnovanStatsEntity.put("batteryMV", new TableInfo.Column("batteryMV", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWelnovanStatsEntity.put("activeTime", new TableInfo.Column("activeTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWelnovanStatsEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWelnovanStatsEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWelnovanStatsEntity = new TableInfo("WelnovanStatsEntity", _columnsWelnovanStatsEntity, _foreignKeysWelnovanStatsEntity, _indicesWelnovanStatsEntity);
        // TableInfo.equals compares columns, foreign keys and indices, so any change of type,
        // nullability or key order on disk makes validation fail.
        final TableInfo _existingWelnovanStatsEntity = TableInfo.read(_db, "WelnovanStatsEntity");
        if (! _infoWelnovanStatsEntity.equals(_existingWelnovanStatsEntity)) {
          // A false result makes RoomOpenHelper refuse to open the database; the message prints
          // the expected and found definitions side by side.
          return new RoomOpenHelper.ValidationResult(false, "WelnovanStatsEntity(com.welnovan.sdk.monitoring.WelnovanStatsEntity).\n"
                  + " Expected:\n" + _infoWelnovanStatsEntity + "\n"
                  + " Found:\n" + _existingWelnovanStatsEntity);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "bcf9687ab35c324fa7c516b374921fe2", "4b43d34d34cb338f2d1ea1a7b87e599f");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only WelnovanStatsEntity is tracked, so observers are notified only about changes to that
    // table.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WelnovanStatsEntity");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `WelnovanStatsEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs after endTransaction so write-ahead log pages reach the main file; the
      // cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the one DAO to the converters its implementation reports, so Room can check that each
    // required converter was supplied.
    _typeConvertersMap.put(WelnovanStatsEntityDao.class, WelnovanStatsEntityDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public WelnovanStatsEntityDao welnovanStatsDao() {
    // Double-checked locking: the volatile field gives a lock-free path after the first call, and
    // the second null test under the lock stops two threads from each building a DAO.
    if (_welnovanStatsEntityDao != null) {
      return _welnovanStatsEntityDao;
    } else {
      synchronized(this) {
        if(_welnovanStatsEntityDao == null) {
          _welnovanStatsEntityDao = new WelnovanStatsEntityDao_Impl(this);
        }
        return _welnovanStatsEntityDao;
      }
    }
  }
}
