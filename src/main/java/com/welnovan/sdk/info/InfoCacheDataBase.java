/*
 * Keeps a local SQLite copy of infopoints, bundles, their per-language outputs and the welnovan
 * ids linked to infopoints, so earlier results can be served again and ids known to be unresolved
 * can be reported. setBundle, setInfoPoint, the two setUnresolved methods and cleanCache each run
 * in one transaction that commits only if every step succeeds. The two getters read without a
 * transaction, and all of these methods turn any failure into DataBaseException. Writes go through
 * writeBundle and writeInfoPoint into helpers that update a row whose key exists and insert it
 * otherwise, stamping the current time.
 */
package com.welnovan.sdk.info;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundle;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundleItem;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundleOutput;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoBundleRequestInfo;
import com.appspot.welnovan_info_app_dev.mobileclient.model.InfoPointV2;
import com.appspot.welnovan_info_app_dev.mobileclient.model.OutputInfoV2;
import com.welnovan.sdk.cloud.WelnovanCloudError;
import com.welnovan.sdk.logging.BlkiLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * SQLite cache for infopoints, bundles, their per-language outputs and the welnovan ids that point
 * at them. Rows are keyed by encodeId strings, so every id stored or looked up here must come from
 * encodeId.
 */
class InfoCacheDataBase extends SQLiteOpenHelper {

    // database default values
    private static final String DATABASE_NAME = "com.welnovan.sdk.info.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, and lowering it
     * calls onDowngrade. Both drop and recreate all six tables, so every cached row is lost.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Cache lifetime in milliseconds: 30 * 60 * 1000 = 1,800,000. cleanCache subtracts it from the
     * current time to get the cutoff below which rows expire or are hidden.
     */
    private int mInfoDataCacheTimeout = 30 * 60 * 1000; // default time => 30min

    /**
     * Table names. infopoint, bundle and welnovan hold the entities. outputinfo, bundleoutput and
     * infopointbundle are child or link tables whose foreign keys cascade deletes from their
     * parents.
     */
    private static final String INFOPOINT_TABLE = "infopoint";
    private static final String WELNOVAN_TABLE = "welnovan";
    private static final String OUTPUTINFO_TABLE = "outputinfo";
    private static final String BUNDLE_TABLE = "bundle";
    private static final String BUNDLEOUTPUT_TABLE = "bundleoutput";
    private static final String INFOPOINTBUNDLE_TABLE = "infopointbundle";

    /**
     * Column names. The read methods fetch columns by position, so the column order in each CREATE
     * statement below must match the indexes used there (infopoint: id 0, rssi 1, condition 2,
     * timestamp 3).
     */
    private static final String INFOPOINT_COLUMN_ID = "id";
    private static final String INFOPOINT_COLUMN_RSSI = "rssi";
    private static final String INFOPOINT_COLUMN_CONDITION = "condition";
    private static final String INFOPOINT_COLUMN_TIMESTAMP = "timestamp";

    private static final String WELNOVAN_COLUMN_ID = "id";
    private static final String WELNOVAN_COLUMN_INFOPOINTID = "infopointid";
    private static final String WELNOVAN_COLUMN_TIMESTAMP = "timestamp";

    private static final String OUTPUTINFO_COLUMN_INFOPOINTID = "infopointid";
    private static final String OUTPUTINFO_COLUMN_LANGUAGE = "language";
    private static final String OUTPUTINFO_COLUMN_URL = "url";
    private static final String OUTPUTINFO_COLUMN_TITLE = "title";
    private static final String OUTPUTINFO_COLUMN_PREVIEWURL = "previewurl";
    private static final String OUTPUTINFO_COLUMN_OUTPUTTYPE = "outputtype";
    private static final String OUTPUTINFO_COLUMN_URLEXTRA = "urlextra";
    private static final String OUTPUTINFO_COLUMN_PLAINTEXTEXTRA = "plaintextextra";

    private static final String BUNDLE_COLUMN_ID = "id";
    private static final String BUNDLE_COLUMN_ITEMSPROTECTED = "itemsprotected";
    private static final String BUNDLE_COLUMN_TIMESTAMP = "timestamp";
    private static final String BUNDLE_COLUMN_INFOTIMESTAMP = "infotimestamp";
    private static final String BUNDLE_COLUMN_UNRESOLVED = "unresolved";

    private static final String BUNDLEOUTPUT_COLUMN_BUNLDEID = "bundleid";
    private static final String BUNDLEOUTPUT_COLUMN_LANGUAGE = "language";
    private static final String BUNDLEOUTPUT_COLUMN_TITLE = "title";
    private static final String BUNDLEOUTPUT_COLUMN_PREVIEWURL = "previewurl";

    private static final String INFOPOINTBUNDLE_COLUMN_INFOPOINTID = "infopointid";
    private static final String INFOPOINTBUNDLE_COLUMN_BUNDLEID = "bundleid";

    /*
     * Constructor
     */

    InfoCacheDataBase(Context context) {
        // Passes a null cursor factory, so the default one is used. The file is opened or created
        // only on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the timeout in milliseconds as last set, 1,800,000 unless setInfoDataCacheTimeout
     * changed it.
     */
    int getInfoDataCacheTimeout() {
        return mInfoDataCacheTimeout;
    }

    /**
     * Takes milliseconds and is read only by the next cleanCache call; no range check is done. A
     * value of 0 makes the cutoff the current time, so every row stamped earlier is removed or
     * hidden.
     */
    void setInfoDataCacheTimeout(int dataCacheTimeout) {
        mInfoDataCacheTimeout = dataCacheTimeout;
    }

    /**
     * Runs only when the database file does not exist yet. onUpgrade and onDowngrade reuse the
     * same six CREATE statements, so a change made in the SQL defines reaches all three paths.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        BlkiLog.debug("onCreate");
        sqLiteDatabase.execSQL(SQL_CREATE_INFOPOINT_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_WELNOVAN_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_OUTPUTINFO_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_BUNDLE_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_BUNDLEOUTPUT_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_INFOPOINTBUNDLE_TABLE);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        BlkiLog.debug("onOpen");
        super.onOpen(db);
        // Enable foreign key constraints
        db.execSQL("PRAGMA foreign_keys=ON");
    }

    /**
     * Any version increase discards the cache rather than migrating it: every table is dropped and
     * created again from the current definitions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        BlkiLog.debug("onUpgrade: old="+oldVersion+", new="+newVersion);
        // clean tables
        try {
            // The exception is thrown and caught at once, so the catch block below runs on every
            // upgrade.
            throw new Exception();
        } catch (Exception e) {
            BlkiLog.error("onUpgrade: old="+oldVersion+", new="+newVersion+" => ERROR: clean table!");
            // Each table is dropped and then recreated right away, covering the same six tables as
            // onCreate.
            sqLiteDatabase.execSQL(SQL_DROP_INFOPOINT_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_INFOPOINT_TABLE);
            sqLiteDatabase.execSQL(SQL_DROP_WELNOVAN_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_WELNOVAN_TABLE);
            sqLiteDatabase.execSQL(SQL_DROP_OUTPUTINFO_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_OUTPUTINFO_TABLE);
            sqLiteDatabase.execSQL(SQL_DROP_BUNDLE_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_BUNDLE_TABLE);
            sqLiteDatabase.execSQL(SQL_DROP_BUNDLEOUTPUT_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_BUNDLEOUTPUT_TABLE);
            sqLiteDatabase.execSQL(SQL_DROP_INFOPOINTBUNDLE_TABLE);
            sqLiteDatabase.execSQL(SQL_CREATE_INFOPOINTBUNDLE_TABLE);
        }
    }

    /**
     * A database file newer than DATABASE_VERSION is handled like an upgrade: all tables are
     * dropped and recreated, losing the cached rows. Overriding this replaces the SQLiteOpenHelper
     * default, which throws on downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        BlkiLog.error("onDowngrade: old="+oldVersion+", new="+newVersion);
        // some odd version => clean tables
        sqLiteDatabase.execSQL(SQL_DROP_INFOPOINT_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_INFOPOINT_TABLE);
        sqLiteDatabase.execSQL(SQL_DROP_WELNOVAN_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_WELNOVAN_TABLE);
        sqLiteDatabase.execSQL(SQL_DROP_OUTPUTINFO_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_OUTPUTINFO_TABLE);
        sqLiteDatabase.execSQL(SQL_DROP_BUNDLE_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_BUNDLE_TABLE);
        sqLiteDatabase.execSQL(SQL_DROP_BUNDLEOUTPUT_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_BUNDLEOUTPUT_TABLE);
        sqLiteDatabase.execSQL(SQL_DROP_INFOPOINTBUNDLE_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_INFOPOINTBUNDLE_TABLE);
    }

    /*
     * Cache access
     */

    void setBundle(InfoBundle infoBundle) {
        // Stores a full bundle with its outputs, infopoints and links. On failure it throws
        // DataBaseException, and nothing from this call remains in the database.
        BlkiLog.verbose("setBundle: "+infoBundle.getId());
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // setTransactionSuccessful is reached only if writeBundle returns normally. If
            // writeBundle throws, endTransaction in finally rolls back every row written so far.
            db.beginTransaction();
            writeBundle(db, infoBundle);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            BlkiLog.error("setBundle.Error: "+e.getMessage());
            // Only the message of the caught exception is passed on, wrapped in the unchecked
            // DataBaseException.
            throw new DataBaseException(e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns one InfoBundleData for each requested id that has a bundle row with a positive
     * timestamp. Ids without such a row are simply absent. The list is never null when the method
     * returns normally.
     */
    List<InfoBundleData> getInfoBundleDataList(List<String> infoBundleIds) {
        BlkiLog.verbose("getInfoBundleDataList: count="+infoBundleIds.size());
        List<InfoBundleData> infoBundleDatas = null;
        // The reads run without a transaction.
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            infoBundleDatas = readInfoBundleDataList(db, infoBundleIds);
        } catch (Exception e) {
            BlkiLog.error("getInfoDataList.Error: "+e.getMessage());
            throw new DataBaseException(e.getMessage());
        }
        return infoBundleDatas;
    }

    void setUnresolvedBundleIds(List<String> bundleIds) {
        // Marks bundles that could not be resolved, so later reads can return them as cached but
        // unresolved. Ids are used as given and must already be encodeId strings.
        BlkiLog.verbose("setUnresolvedBundleIds: "+bundleIds.toString());
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            // write all unresolved bundleIds to cache
            for (String bundleId : bundleIds) {
                // A bundle already marked unresolved is skipped, which leaves its timestamp as
                // first written. Any other id, including a bundle stored as resolved, is written
                // with unresolved = 1 and a fresh timestamp.
                if (!isBundleId(db, bundleId, true)) {
                    writeBundleId(db, bundleId, false);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            BlkiLog.error("setUnresolvedBundleIds.Error: "+e.getMessage());
            throw new DataBaseException(e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    void setInfoPoint(InfoPointV2 infoPoint) {
        // Stores one infopoint with its welnovans and outputs. Unlike the path from setBundle, it
        // also records the bundles the infopoint belongs to.
        BlkiLog.verbose("setInfoPoint: " + infoPoint.getId());
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            // writeBundles is true here, so each bundle item of the infopoint gets a bundle row,
            // with its infotimestamp refreshed, and a link row.
            writeInfoPoint(db, infoPoint, true);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            BlkiLog.error("setInfoPoint.Error: " + e.getMessage());
            throw new DataBaseException(e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    List<InfoData> getInfoDataList(List<String> welnovanIds) {
        // Looks up the cached infopoints behind the given welnovan ids. The result holds one
        // InfoData per matching infopoint. When some requested ids are stored as unresolved, it
        // also holds one extra InfoData with a null id that lists them.
        BlkiLog.verbose("getInfoDataList: " + welnovanIds.toString());
        List<InfoData> infoDataList = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            infoDataList = readInfoDataList(db, welnovanIds);
        } catch (Exception e) {
            BlkiLog.error("getInfoDataList.Error: " + e.getMessage());
            throw new DataBaseException(e.getMessage());
        }
        return infoDataList;
    }

    void setUnresolvedWelnovanIds(List<String> welnovanIds) {
        // Records welnovan ids that could not be resolved by storing them with a null infopoint
        // id, which is how isWelnovan recognizes them later.
        BlkiLog.verbose("setUnresolvedWelnovanIds: " + welnovanIds.toString());
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            // write all unresolved welnovanIds to cache
            for (String welnovanId : welnovanIds) {
                // A welnovan already stored with a null infopoint is left as is. A welnovan linked to
                // an infopoint is rewritten with a null infopoint, which unlinks it.
                if (!isWelnovan(db, welnovanId, true)) {
                    // Because an already unresolved welnovan is skipped, its timestamp is not
                    // refreshed, and it expires counted from its first write.
                    writeWelnovan(db, welnovanId, null);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            BlkiLog.error("setUnresolvedWelnovanIds.Error: " + e.getMessage());
            throw new DataBaseException(e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    void cleanCache() {
        // Expires cache content older than the configured timeout, all in one transaction.
        BlkiLog.verbose("cleanCache: timeout="+mInfoDataCacheTimeout);
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            // Cutoff example: with the clock at 10,000,000 ms and the default timeout of 1,800,000
            // ms, rows stamped before 8,200,000 count as old.
            cleanCache(db, System.currentTimeMillis() - mInfoDataCacheTimeout);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            BlkiLog.error("cleanCache.Error: "+e.getMessage());
            throw new DataBaseException(e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /*
     * Private bundle methods
     */

    private void writeBundleId(SQLiteDatabase db, String bundleId, boolean infoRelated) throws Exception {
        // Creates or refreshes only the bookkeeping of a bundle row. Outputs and links are left
        // alone.
        BlkiLog.verbose("writeBundleId: bundleId="+bundleId+",infoRelated="+infoRelated);
        // Two timestamps keep a bundle alive for two reasons. infotimestamp is refreshed when an
        // infopoint names the bundle (infoRelated true). timestamp is refreshed when the bundle
        // itself is written or marked unresolved. cleanCache deletes the row only when both are
        // old.
        String columnTimeStamp = infoRelated ? BUNDLE_COLUMN_INFOTIMESTAMP : BUNDLE_COLUMN_TIMESTAMP;
        ContentValues values = new ContentValues();
        values.put(columnTimeStamp, System.currentTimeMillis());

        // Only the unresolved path sets the flag. An infopoint-related refresh keeps the current
        // value. A row first created that way gets the column defaults, unresolved 0 and timestamp
        // 0, which keep it out of readInfoBundleDataList until setBundle stores the bundle.
        if (!infoRelated) {
            values.put(BUNDLE_COLUMN_UNRESOLVED, 1);
        }

        // The existence check uses unresolvedOnly false, so any row with this id is updated in
        // place. Inserting it instead would fail on the primary key.
        if (isBundleId(db, bundleId, false)) {
            // row exists => update
            if (db.update(BUNDLE_TABLE, values, BUNDLE_COLUMN_ID + " = ?", new String[]{bundleId}) == 0) {
                BlkiLog.error("writeBundleId.update failed");
                throw new Exception("writeBundleId.update failed");
            }
        } else {
            // row not exists => add
            values.put(BUNDLE_COLUMN_ID, bundleId);
            // insert returns the new row id, or -1 on error, so a negative value means the row was
            // not written.
            if ((int) db.insert(BUNDLE_TABLE, null, values) < 0) {
                BlkiLog.error("writeBundleId.insert failed");
                throw new Exception("writeBundleId.insert failed");
            }
        }
    }

    private void writeBundle(SQLiteDatabase db, InfoBundle infoBundle) throws Exception {
        // Stores a resolved bundle: the bundle row, its outputs, each contained infopoint and a
        // link for each infopoint. It also removes links to infopoints the bundle no longer lists.
        BlkiLog.verbose("writeBundle: infoBundle="+infoBundle.getId());
        // The key is built from the provider id and the bundle id, the same way writeInfoPoint
        // builds bundle keys, so both paths address the same row.
        String bundleId = encodeId(infoBundle.getInfoProviderId(), infoBundle.getId());

        // write bundle
        ContentValues values = new ContentValues();
        // itemsprotected is written only when known. On update a null keeps the stored value; on
        // insert the column default 0 applies.
        Boolean itemsProtected = infoBundle.getItemsProtected();
        if (itemsProtected != null) {
            values.put(BUNDLE_COLUMN_ITEMSPROTECTED, itemsProtected ? 1 : 0);
        }
        values.put(BUNDLE_COLUMN_TIMESTAMP, System.currentTimeMillis());
        // A full write clears the unresolved flag set by setUnresolvedBundleIds. infotimestamp is
        // not touched here.
        values.put(BUNDLE_COLUMN_UNRESOLVED, 0);

        // Stays empty for a new bundle, so the final delete loop does nothing in that case.
        List<String> infoPointIdsOld = new ArrayList<>();
        if (isBundleId(db, bundleId, false)) {
            // row exists => update
            infoPointIdsOld = readBundleInfoPointIds(db, bundleId);
            // Outputs are deleted and rewritten because bundleoutput's primary key (bundleid,
            // language) would reject inserting the same language again. Deleting first also drops
            // languages that are no longer in the map.
            deleteBundleOutputs(db, bundleId);
            if (db.update(BUNDLE_TABLE, values, BUNDLE_COLUMN_ID + " = ?",
                    new String[]{bundleId}) == 0) {
                BlkiLog.error("writeBundle.update failed");
                throw new Exception("writeBundle.update failed");
            }
        } else {
            // row not exists => add
            values.put(BUNDLE_COLUMN_ID, bundleId);
            if ((int) db.insert(BUNDLE_TABLE, null, values) < 0) {
                BlkiLog.error("writeBundle.insert failed");
                throw new Exception("writeBundle.insert failed");
            }
        }

        // write outputs
        Map<String, InfoBundleOutput> outputs = infoBundle.getOutputs();
        if (outputs != null) {
            // A map entry with a null output makes writeBundleOutput throw, which aborts setBundle
            // and rolls back the whole bundle.
            for(String language : outputs.keySet()) {
                writeBundleOutput(db, bundleId, language, outputs.get(language));
            }
        }

        // write infopoints
        for (InfoBundleItem infoBundleItem : infoBundle.getInfoBundleItems()) {
            // getInfoBundleItems is iterated without a null check. Items without an infopoint are
            // skipped and add no link.
            InfoPointV2 infoPoint = infoBundleItem.getInfoPoint();
            if (infoPoint != null) {
                // writeBundles is false, so storing the infopoint here does not write the bundles
                // named by the infopoint itself. Only this bundle's link is added on the next
                // line.
                String infoPointId = writeInfoPoint(db, infoPoint, false);
                writeInfoPointBundle(db, infoPointId, bundleId);
                // Example: the old links are {P1, P2} and the new items are P2 and P3. P2 is
                // removed from the list here and P3 was never in it, so only P1 is left and is
                // unlinked below.
                int posInfoPointIdOld = infoPointIdsOld.indexOf(infoPointId);
                if (posInfoPointIdOld >= 0) {
                    infoPointIdsOld.remove(posInfoPointIdOld);
                }
            }
        }

        // delete relations for all infopoints not keept
        for (String infoPointId : infoPointIdsOld) {
            // Each id here was read from infopointbundle for this bundle within the same
            // transaction. deleteInfoPointBundle throws if no row is deleted.
            deleteInfoPointBundle(db, infoPointId, bundleId);
        }
    }

    private boolean isBundleId(SQLiteDatabase db, String bundleId, boolean unresolvedOnly) {
        // Returns true when a bundle row with this id exists. With unresolvedOnly true, the row
        // must also have a nonzero unresolved value.
        BlkiLog.verbose("isBundleId: bundleId="+bundleId+", unresolvedOnly="+unresolvedOnly);
        boolean infoBundleId = false;
        Cursor cursor = null;
        try {
            String[] columns = new String[]{BUNDLE_COLUMN_UNRESOLVED};
            cursor = db.query(BUNDLE_TABLE, columns, BUNDLE_COLUMN_ID + " = ?", new String[]{bundleId}, null, null, null);
            // id is the primary key, so the count is 0 or 1.
            if (cursor != null && cursor.getCount() == 1) {
                if (cursor.moveToNext()) {
                    if (!unresolvedOnly || cursor.getInt(0) != 0) {
                        infoBundleId = true;
                    }
                }
            }
            BlkiLog.debug("isBundleId: bundleId="+ bundleId+" found="+infoBundleId);
        } catch (Exception e) {
            BlkiLog.error("isBundleId.Error: "+e.getMessage());
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return infoBundleId;
    }

    private void writeBundleOutput(SQLiteDatabase db, String bundleId, String language, InfoBundleOutput bundleOutput) throws Exception {
        // Inserts one bundleoutput row. Callers delete the bundle's earlier outputs first, because
        // a second row for the same bundle and language breaks the primary key and makes insert
        // return -1.
        BlkiLog.verbose("writeBundleOutput: bundleId="+bundleId+", language="+language);
        // A null output is treated as an error rather than skipped, so the surrounding transaction
        // rolls back.
        if (bundleOutput == null) {
            throw new Exception("writeBundleOutput: bundleOutput=null");
        }
        // write bundle outputs
        ContentValues values = new ContentValues();
        values.put(BUNDLEOUTPUT_COLUMN_BUNLDEID, bundleId);
        values.put(BUNDLEOUTPUT_COLUMN_LANGUAGE, language);
        String title = bundleOutput.getTitle();
        if (title != null) {
            values.put(BUNDLEOUTPUT_COLUMN_TITLE, title);
        }
        String previewUrl = bundleOutput.getImageWebUrl();
        if (previewUrl != null) {
            values.put(BUNDLEOUTPUT_COLUMN_PREVIEWURL, previewUrl);
        }
        if (db.insert(BUNDLEOUTPUT_TABLE, null, values) < 0) {
            BlkiLog.error("writeBundleOutput.insert failed");
            throw new Exception("writeBundleOutput.insert failed");
        }
    }

    private void deleteBundleOutputs(SQLiteDatabase db, String bundleId) {
        BlkiLog.verbose("deleteBundleOutputs: bundleId="+bundleId);
        int deletedRows = db.delete(BUNDLEOUTPUT_TABLE, BUNDLEOUTPUT_COLUMN_BUNLDEID + " = ?",
                new String[]{bundleId});
        BlkiLog.debug("deleteBundleOutputs: "+deletedRows+" rows deleted");
    }

    private List<InfoBundleData> readInfoBundleDataList(SQLiteDatabase db, List<String> infoBundleIds) throws Exception {
        // Reads each requested bundle row and, for resolved bundles, their infopoints and outputs.
        // Errors are logged and rethrown so the caller can wrap them.
        BlkiLog.verbose("readInfoBundleDataList: bundleIds="+ infoBundleIds.toString());
        List<InfoBundleData> infoBundleDataList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Each id binds to one placeholder of the IN list built by buildValueList. For
            // example, three ids give id IN (?,?,?).
            String[] args = infoBundleIds.toArray(new String[infoBundleIds.size()]);
            // timestamp > 0 leaves out two kinds of rows: those that only infopoints have named,
            // whose timestamp is still the default 0, and those whose timestamp cleanCache has
            // cleared, even if infotimestamp keeps the row alive.
            String where = BUNDLE_COLUMN_ID + " IN (" + buildValueList(infoBundleIds.size()) + ") AND "+BUNDLE_COLUMN_TIMESTAMP + " > 0";
             cursor = db.query(BUNDLE_TABLE, null, where, args, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // build key
                    String infoBundleId = cursor.getString(0);
                    // decodeId runs for every row, unresolved ones included, so each stored id
                    // must decode to a numeric provider id and a second part. Columns by position:
                    // 0 id, 1 itemsprotected, 2 timestamp, 3 infotimestamp, 4 unresolved.
                    InfoBundleRequestInfo requestInfo = decodeId(infoBundleId);
                    InfoBundleData infoData = new InfoBundleData();
                    infoData.setId(infoBundleId);
                    infoData.setTimeStamp(cursor.getLong(2));
                    infoData.setCached(true);
                    // An unresolved bundle is returned with only its id, timestamp and cached
                    // flag. Its name, provider, infopoints and outputs stay unset.
                    boolean isUnresolved = cursor.getInt(4) != 0;
                    if (!isUnresolved) {
                        infoData.setName(requestInfo.getInfoBundleId());
                        infoData.setInfoProviderId(requestInfo.getInfoProviderId());
                        infoData.setItemsProtected(cursor.getInt(1) != 0);
                        // readInfoDataList throws when any linked infopoint has no outputs, which
                        // fails the whole request.
                        infoData.setInfoDataList(readInfoDataList(db, infoBundleId));
                        readInfoBundleDataOutput(db, infoData);
                    }
                    infoBundleDataList.add(infoData);
                }
            }
        } catch (Exception e) {
            BlkiLog.error("readInfoBundleDataList.Error: "+e.getMessage());
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        BlkiLog.debug("readInfoBundleDataList successful: size="+infoBundleDataList.size());
        return infoBundleDataList;
    }

    private void readInfoBundleDataOutput(SQLiteDatabase db, InfoBundleData infoBundleData) {
        // Fills the bundle's language map from bundleoutput. Columns by position: 0 bundleid, 1
        // language, 2 title, 3 previewurl. A bundle without outputs is only logged, whereas
        // missing outputs are an error for infopoints.
        BlkiLog.verbose("readInfoBundleDataOutput: infoBundleData="+infoBundleData.getId());
        Cursor cursor = null;
        try {
            cursor = db.query(BUNDLEOUTPUT_TABLE, null,
                    BUNDLEOUTPUT_COLUMN_BUNLDEID + " = ?", new String[]{infoBundleData.getId()}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    InfoBundleOutputData bundleOutputData = new InfoBundleOutputData();
                    String language = cursor.getString(1);
                    bundleOutputData.setTitle(cursor.getString(2));
                    bundleOutputData.setPreviewUrl(cursor.getString(3));
                    infoBundleData.getOutputDataList().put(language, bundleOutputData);
                }
            }
            if (infoBundleData.getOutputDataList().isEmpty()) {
                BlkiLog.debug("readInfoBundleDataOutput: no title found for bundle: "+infoBundleData.getName());
            } else {
                BlkiLog.debug("readInfoBundleDataOutput: output found for languages: "+infoBundleData.getOutputDataList().keySet());
            }
        } catch (Exception e) {
            BlkiLog.error("readInfoBundleDataOutput.Error: "+e.getMessage());
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private boolean infoPointBundleExists(SQLiteDatabase db, String infoPointId, String bundleId) {
        // Checks for the link row holding both ids. The composite primary key makes the count 0 or
        // 1.
        BlkiLog.verbose("infoPointBundleExists: infoPointId="+infoPointId+", bundleId="+bundleId);
        boolean exists = false;
        Cursor cursor = null;
        try {
            cursor = db.query(INFOPOINTBUNDLE_TABLE, null,
                    INFOPOINTBUNDLE_COLUMN_INFOPOINTID + " = ? AND " + INFOPOINTBUNDLE_COLUMN_BUNDLEID + " = ?",
                    new String[]{infoPointId, bundleId}, null, null, null);
            if (cursor != null && cursor.getCount() == 1) {
                exists = true;
                BlkiLog.debug("infoPointBundleExists successful: yes");
            } else {
                BlkiLog.debug("infoPointBundleExists successful: no");
            }
        } catch (Exception e) {
            BlkiLog.error("infoPointBundleExists.Error: "+e.getMessage());
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return exists;
    }

    private void writeInfoPointBundle(SQLiteDatabase db, String infoPointId, String bundleId) throws Exception {
        BlkiLog.verbose("writeInfoPointBundle: infoPointId="+infoPointId+", bundleId="+bundleId);
        // Checking first avoids inserting a duplicate link, which the primary key (infopointid,
        // bundleid) would reject. An existing link is left as is.
        if (!infoPointBundleExists(db, infoPointId, bundleId)) {
            ContentValues values = new ContentValues();
            values.put(INFOPOINTBUNDLE_COLUMN_INFOPOINTID, infoPointId);
            values.put(INFOPOINTBUNDLE_COLUMN_BUNDLEID, bundleId);
            if ((int) db.insert(INFOPOINTBUNDLE_TABLE, null, values) < 0) {
                BlkiLog.error("writeInfoPointBundle failed");
                throw new Exception("writeInfoPointBundle failed");
            }
        }
    }

    private void deleteInfoPointBundle(SQLiteDatabase db, String infoPointId, String bundleId) throws Exception {
        BlkiLog.verbose("deleteInfoPointBundle: infoPointId="+infoPointId+", bundleId="+bundleId);
        // Removes one link. If no row matched, it throws, which rolls back the calling
        // transaction.
        int result = db.delete(INFOPOINTBUNDLE_TABLE,
                INFOPOINTBUNDLE_COLUMN_INFOPOINTID + " = ? AND " + INFOPOINTBUNDLE_COLUMN_BUNDLEID + " = ?",
                new String[]{infoPointId, bundleId});
        if (result == 0) {
            BlkiLog.error("deleteInfoPointBundle failed");
            throw new Exception("deleteInfoPointBundle failed");
        }
    }

    private List<String> readBundleInfoPointIds(SQLiteDatabase db, String bundleId) {
        // Lists the infopoint ids linked to a bundle, in no particular order. writeBundle uses it
        // to find links to drop.
        BlkiLog.verbose("readBundleInfoPointIds: bundleId="+bundleId);
        List<String> bundleInfoPointIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(INFOPOINTBUNDLE_TABLE, new String[]{INFOPOINTBUNDLE_COLUMN_INFOPOINTID},
                    INFOPOINTBUNDLE_COLUMN_BUNDLEID + " = ?",
                    new String[]{bundleId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    bundleInfoPointIds.add(cursor.getString(0));
                }
                BlkiLog.debug("readBundleInfoPointIds: infopoints found count="+bundleInfoPointIds.size());
            } else {
                BlkiLog.debug("readBundleInfoPointIds: no infopoints found");
            }
        } catch (Exception e) {
            BlkiLog.error("readBundleInfoPointIds.Error: "+e.getMessage());
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bundleInfoPointIds;
    }

    private List<String> readInfoPointBundleIds(SQLiteDatabase db, String infoPointId) {
        // Lists the ids of bundles linked to an infopoint, keeping only bundles whose unresolved
        // flag is 0. Links to unresolved bundles are left out.
        BlkiLog.verbose("readInfoPointBundleIds: infoPointId="+infoPointId);
        List<String> infoPointBundleIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The bundleid column exists only in infopointbundle, so the unqualified name in the
            // select list is unambiguous.
            cursor = db.rawQuery("SELECT DISTINCT "+INFOPOINTBUNDLE_COLUMN_BUNDLEID+" FROM "+
                    INFOPOINTBUNDLE_TABLE+" INNER JOIN "+BUNDLE_TABLE+" ON "+BUNDLE_TABLE+"."+BUNDLE_COLUMN_ID+" = "+INFOPOINTBUNDLE_TABLE+"."+
                    INFOPOINTBUNDLE_COLUMN_BUNDLEID+" WHERE "+INFOPOINTBUNDLE_TABLE+"."+
                    INFOPOINTBUNDLE_COLUMN_INFOPOINTID+" = ? AND "+BUNDLE_TABLE+"."+BUNDLE_COLUMN_UNRESOLVED+" = 0",
                    new String[]{infoPointId});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    infoPointBundleIds.add(cursor.getString(0));
                }
                BlkiLog.debug("readInfoPointBundleIds: bundles found="+ infoPointBundleIds.toString());
            } else {
                BlkiLog.debug("readInfoPointBundleIds: no bundles found");
            }
        } catch (Exception e) {
            BlkiLog.error("readInfoPointBundleIds.Error: "+e.getMessage());
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return infoPointBundleIds;
    }

    /*
     * Private InfoPoint methods
     */

    private String writeInfoPoint(SQLiteDatabase db, InfoPointV2 infoPoint, boolean writeBundles) throws Exception {
        // Stores one infopoint and its children and returns its encoded id, which writeBundle uses
        // for the link row.
        BlkiLog.verbose("writeInfoPoint: infoPoint="+infoPoint.getId());
        // The key joins the provider id and the infopoint id, so the same infopoint id from two
        // providers gives two rows.
        String infoPointId = encodeId(infoPoint.getInfoProviderId(), infoPoint.getId());
        ContentValues values = new ContentValues();
        values.put(INFOPOINT_COLUMN_RSSI, infoPoint.getRssi());
        values.put(INFOPOINT_COLUMN_CONDITION, infoPoint.getCondition());
        // rssi and condition are overwritten on each write, and the new timestamp restarts the
        // infopoint's lifetime in cleanCache.
        values.put(INFOPOINT_COLUMN_TIMESTAMP, System.currentTimeMillis());

        // Existing rows are refreshed by replacing children. The welnovan links and outputs are
        // deleted and rewritten. outputinfo's primary key (infopointid, language) would reject a
        // re-insert, and a welnovan dropped from the list would otherwise keep pointing here.
        if (isInfoPointId(db, infoPointId)) {
            // row exists => update
            deleteBlukiis(db, infoPointId);
            deleteOutputInfos(db, infoPointId);
            if (db.update(INFOPOINT_TABLE, values, INFOPOINT_COLUMN_ID + " = ?",
                    new String[]{infoPointId}) == 0) {
                BlkiLog.error("writeInfoPoint.update failed");
                throw new Exception("writeInfoPoint.update failed");
            }
        } else {
            // row not exists => add
            values.put(INFOPOINT_COLUMN_ID, infoPointId);
            if ((int) db.insert(INFOPOINT_TABLE, null, values) < 0) {
                BlkiLog.error("writeInfoPoint.insert failed");
                throw new Exception("writeInfoPoint.insert failed");
            }
        }
        // write blukiis
        for(String welnovanId : infoPoint.getBlukiis()) {
            // getBlukiis must not return null. Every write refreshes each welnovan's timestamp
            // together with the infopoint's.
            writeWelnovan(db, welnovanId, infoPointId);
        }
        // write output
        if (infoPoint.getOutputInfos() != null) {
            for(String language : infoPoint.getOutputInfos().keySet()) {
                writeOutputInfo(db, infoPointId, language, infoPoint.getOutputInfos().get(language));
            }
        }
        // write bundles
        if (writeBundles) {
            // This is reached only from setInfoPoint. Links to bundles the infopoint no longer
            // lists are not removed here, so they stay until the bundle or the infopoint row is
            // deleted.
            List<InfoBundleItem> infoBundleItems = infoPoint.getInfoBundleItems();
            if (infoBundleItems != null) {
                for (InfoBundleItem infoBundleItem : infoBundleItems) {
                    // Bundle keys are encoded with the infopoint's own provider id, so the bundle
                    // row uses the same provider id as the infopoint.
                    String bundleId = encodeId(infoPoint.getInfoProviderId(), infoBundleItem.getId());
                    // infoRelated true refreshes only infotimestamp. That keeps the bundle row
                    // alive in cleanCache, but readInfoBundleDataList lists the bundle only while
                    // its own timestamp is positive.
                    writeBundleId(db, bundleId, true);
                    writeInfoPointBundle(db, infoPointId, bundleId);
                }
            }
        }

        return infoPointId;
    }

    private boolean isInfoPointId(SQLiteDatabase db, String infoPointId) {
        // Returns true when an infopoint row with this key exists. The key is the primary key, so
        // at most one row matches.
        BlkiLog.verbose("isInfoPointId: infoPointId="+infoPointId);
        boolean infoPointIdFound = false;
        Cursor cursor = null;
        try {
            cursor = db.query(INFOPOINT_TABLE, null,
                    INFOPOINT_COLUMN_ID + " = ?", new String[]{infoPointId}, null, null, null);
            if (cursor != null && cursor.getCount() == 1) {
                infoPointIdFound = true;
                BlkiLog.debug("isInfoPointId successful: id="+ infoPointId +" found");
            } else {
                BlkiLog.debug("isInfoPointId successful: id="+ infoPointId +" not found");
            }
        } catch (Exception e) {
            BlkiLog.error("isInfoPointId.Error: "+e.getMessage());
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return infoPointIdFound;
    }

    private List<InfoData> readInfoDataList(SQLiteDatabase db, String bundleId) throws Exception {
        // Builds an InfoData for every infopoint linked to a bundle. SELECT * over the join puts
        // the infopoint columns first (0 id, 1 rssi, 2 condition, 3 timestamp), followed by the
        // link columns.
        BlkiLog.verbose("readInfoDataList: bundleId="+bundleId);
        List<InfoData> infoDataList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM "+INFOPOINT_TABLE+" INNER JOIN "+INFOPOINTBUNDLE_TABLE+
                            " ON "+INFOPOINT_TABLE+"."+INFOPOINT_COLUMN_ID+" = "+INFOPOINTBUNDLE_TABLE+"."+
                            INFOPOINTBUNDLE_COLUMN_INFOPOINTID+" WHERE "+INFOPOINTBUNDLE_TABLE+"."+
                            INFOPOINTBUNDLE_COLUMN_BUNDLEID+" = ?", new String[]{bundleId});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String infoId = cursor.getString(0);
                    // decodeId splits the key into the provider id and a second part. For an
                    // infopoint key, that second part is the infopoint id, read here through
                    // getInfoBundleId.
                    InfoBundleRequestInfo requestInfo = decodeId(infoId);
                    InfoData infoData = new InfoData();
                    infoData.setId(infoId);
                    infoData.setName(requestInfo.getInfoBundleId());
                    infoData.setInfoProviderId(requestInfo.getInfoProviderId());
                    infoData.setRssi(Util.validateInfoRssi(cursor.getInt(1)));
                    infoData.setCondition(cursor.getString(2));
                    infoData.setTimeStamp(cursor.getLong(3));
                    infoData.setCached(true);
                    // The bundle list is not filled on this path; only the welnovan ids and
                    // outputs are.
                    infoData.setWelnovanList(readWelnovanIds(db, infoId));
                    // Throws when the infopoint has no output rows, which aborts reading the whole
                    // bundle.
                    readInfoDataOutput(db, infoData);
                    infoDataList.add(infoData);
                }
            }
        } catch (Exception e) {
            BlkiLog.error("readInfoDataList.Error: "+e.getMessage());
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        BlkiLog.debug("readInfoDataList successful: size="+infoDataList.size());
        return infoDataList;
    }

    private List<InfoData> readInfoDataList(SQLiteDatabase db, List<String> welnovanIds) throws Exception {
        // Resolves welnovan ids to cached infopoints. Ids that are neither linked to an infopoint
        // nor stored as unresolved do not appear in the result at all.
        BlkiLog.verbose("readInfoDataList: welnovanIds="+ welnovanIds.toString());
        List<InfoData> infoDataList = new ArrayList<>();
        // A copy of the request that tracks which ids were not matched to an infopoint; the
        // caller's list is not changed.
        List<String> unresolvedWelnovanIds = new ArrayList<>(welnovanIds);
        Cursor cursor = null;
        try {
            String[] args = welnovanIds.toArray(new String[welnovanIds.size()]);
            // Only the infopoint columns are selected, once per infopoint, at the same indexes as
            // in the bundle join.
            cursor = db.rawQuery("SELECT DISTINCT "+INFOPOINT_TABLE+".* FROM "+INFOPOINT_TABLE+" INNER JOIN "+WELNOVAN_TABLE+" ON "
                    +INFOPOINT_TABLE+"."+INFOPOINT_COLUMN_ID+" = "+WELNOVAN_TABLE+"."+WELNOVAN_COLUMN_INFOPOINTID+
                    " WHERE "+WELNOVAN_TABLE+"."+WELNOVAN_COLUMN_ID+" IN (" + buildValueList(welnovanIds.size()) + ")",
                    args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // infopoint found
                    String infoId = cursor.getString(0);
                    InfoBundleRequestInfo requestInfo = decodeId(infoId);
                    InfoData infoData = new InfoData();
                    infoData.setId(infoId);
                    infoData.setName(requestInfo.getInfoBundleId());
                    infoData.setInfoProviderId(requestInfo.getInfoProviderId());
                    infoData.setRssi(Util.validateInfoRssi(cursor.getInt(1)));
                    infoData.setCondition(cursor.getString(2));
                    infoData.setTimeStamp(cursor.getLong(3));
                    infoData.setCached(true);
                    infoData.setBundleList(readInfoPointBundleIds(db, infoId));
                    List<String> welnovanIdsValid = readWelnovanIds(db, infoId);
                    infoData.setWelnovanList(welnovanIdsValid);
                    // The InfoData carries every welnovan linked to the infopoint, which can
                    // include ids that were not requested. removeAll drops every copy of each
                    // matched id from the pending list.
                    unresolvedWelnovanIds.removeAll(welnovanIdsValid);
                    readInfoDataOutput(db, infoData);
                    infoDataList.add(infoData);
                }
            }
            // check unresolved welnovan has cache
            for(int i=unresolvedWelnovanIds.size()-1; i>=0; i--) {
                // The loop walks backwards so that removing by index does not shift entries still
                // to be checked. Example: the request is [A, B, C]; A is linked to infopoint P1, B
                // is stored with a null infopoint, and C is not stored. After the join the pending
                // list is [B, C]. C fails this check and is removed, leaving [B].
                if (!isWelnovan(db, unresolvedWelnovanIds.get(i), true)) {
                    unresolvedWelnovanIds.remove(i);
                }
            }
            // add unresolved if present
            if (!unresolvedWelnovanIds.isEmpty()) {
                // All remaining ids share one InfoData with a null id and no name or outputs,
                // marking them as known to be unresolved.
                InfoData infoData = new InfoData();
                infoData.setId(null);
                infoData.setWelnovanList(unresolvedWelnovanIds);
                infoData.setCached(true);
                infoDataList.add(infoData);
            }
        } catch (Exception e) {
            BlkiLog.error("readInfoDataList.Error: "+e.getMessage());
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        BlkiLog.debug("readInfoDataList successful: size="+infoDataList.size());
        return infoDataList;
    }

    private void readInfoDataOutput(SQLiteDatabase db, InfoData infoData) throws Exception {
        // Loads the outputs of one infopoint into its language map. Columns by position: 0
        // infopointid, 1 language, 2 url, 3 title, 4 previewurl, 5 outputtype, 6 urlextra, 7
        // plaintextextra.
        BlkiLog.verbose("readInfoDataOutput: infoData="+infoData.getId());
        Cursor cursor = null;
        try {
            cursor = db.query(OUTPUTINFO_TABLE, null,
                    OUTPUTINFO_COLUMN_INFOPOINTID + " = ?", new String[]{infoData.getId()}, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    InfoOutputData infoOutputData = new InfoOutputData();
                    String language = cursor.getString(1);
                    String url = cursor.getString(2);
                    infoOutputData.setUrl(url);
                    infoOutputData.setTitle(cursor.getString(3));
                    String previewUrl = cursor.getString(4);
                    // valueOf needs the stored type text to match an OutputType constant name
                    // exactly. Any other text throws IllegalArgumentException and fails the read.
                    OutputType outputType = OutputType.valueOf(cursor.getString(5));
                    // For YOUTUBE outputs stored without a preview URL, Util.getSpezialPreviewUrl
                    // is asked for one based on the output URL. The result is computed on each
                    // read and never stored.
                    if ((previewUrl == null || previewUrl.isEmpty()) && outputType.equals(OutputType.YOUTUBE)) {
                        previewUrl = Util.getSpezialPreviewUrl(url, outputType);
                    }
                    infoOutputData.setPreviewUrl(previewUrl);
                    infoOutputData.setOutputType(outputType);
                    infoOutputData.setUrlExtra(cursor.getString(6));
                    infoOutputData.setPlainTextExtra(cursor.getString(7));
                    infoData.getOutputDataList().put(language, infoOutputData);
                }
            }
            if (!infoData.getOutputDataList().isEmpty()) {
                BlkiLog.debug("readInfoDataOutput: output found for infoData: "+infoData.getId());
            }
        } catch (Exception e) {
            BlkiLog.error("readInfoDataOutput.Error: "+e.getMessage());
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // This runs after the cursor is closed. An infopoint with no output rows is an error for
        // every caller, so a cached infopoint is usable only if it has at least one language.
        if (infoData.getOutputDataList().isEmpty()) {
            BlkiLog.error("readInfoDataOutput: no output found for infopoint: "+infoData.getName());
            throw new Exception("no outputinfo found for infopoint: "+infoData.getName());
        }
    }

    private void writeOutputInfo(SQLiteDatabase db, String infoPointId, String language, OutputInfoV2 outputInfo) throws Exception {
        // Inserts one outputinfo row. writeInfoPoint deletes the infopoint's old outputs first,
        // because the primary key (infopointid, language) allows only one row per language.
        BlkiLog.verbose("writeOutputInfo: infoPointId="+infoPointId+", language="+language);
        // A null output is treated as an error, so the transaction storing the infopoint rolls
        // back.
        if (outputInfo == null) {
            throw new Exception("writeOutputInfo: outputInfo is null");
        }
        // write output
        ContentValues values = new ContentValues();
        values.put(OUTPUTINFO_COLUMN_INFOPOINTID, infoPointId);
        values.put(OUTPUTINFO_COLUMN_LANGUAGE, language);
        String outputUrl = outputInfo.getUrl();
        // Text values are trimmed before storage. The type is the exception: it is stored as given
        // and later read back with OutputType.valueOf.
        if (outputUrl != null) {
            values.put(OUTPUTINFO_COLUMN_URL, outputUrl.trim());
        }
        String outputTitle = outputInfo.getTitle();
        if (outputTitle != null) {
            values.put(OUTPUTINFO_COLUMN_TITLE, outputTitle.trim());
        }
        String outputPreviewUrl = outputInfo.getImageWebUrl();
        if (outputPreviewUrl != null) {
            values.put(OUTPUTINFO_COLUMN_PREVIEWURL, outputPreviewUrl.trim());
        }
        // url and outputtype are NOT NULL columns, so a null url or type makes insert return -1
        // and this method throw.
        String type = outputInfo.getType();
        if (type != null) {
            values.put(OUTPUTINFO_COLUMN_OUTPUTTYPE, type);
        }
        String audioFileUrl = outputInfo.getAudioFileUrl();
        if (audioFileUrl != null) {
            values.put(OUTPUTINFO_COLUMN_URLEXTRA, audioFileUrl.trim());
        }
        String plainText = outputInfo.getTextToSpeech();
        if (plainText != null) {
            values.put(OUTPUTINFO_COLUMN_PLAINTEXTEXTRA, plainText.trim());
        }
        if (db.insert(OUTPUTINFO_TABLE, null, values) < 0) {
            BlkiLog.error("writeOutputInfo.insert failed");
            throw new Exception("writeOutputInfo.insert failed");
        }
    }

    private void deleteOutputInfos(SQLiteDatabase db, String infoPointId) {
        BlkiLog.verbose("deleteOutputInfos: infoPointId="+infoPointId);
        // Removes every language of one infopoint before they are rewritten.
        int deletedRows = db.delete(OUTPUTINFO_TABLE, OUTPUTINFO_COLUMN_INFOPOINTID + " = ?",
                new String[]{infoPointId});
        BlkiLog.debug("deleteOutputInfos: "+deletedRows+" rows deleted");
    }

    private List<String> readWelnovanIds(SQLiteDatabase db, String infoPointId) {
        // Returns the welnovan ids that point at the infopoint. Rows with a null infopointid never
        // match the equality test.
        BlkiLog.verbose("readWelnovanIds: infoPointId="+infoPointId);
        List<String> blukiis = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.query(WELNOVAN_TABLE, new String[]{WELNOVAN_COLUMN_ID},
                    WELNOVAN_COLUMN_INFOPOINTID + " = ?", new String[]{infoPointId},
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    blukiis.add(cursor.getString(0));
                }
                BlkiLog.debug("readWelnovanIds: blukiis found count="+blukiis.size());
            } else {
                BlkiLog.debug("readWelnovanIds: no blukiis found");
            }
        } catch (Exception e) {
            BlkiLog.error("readWelnovanIds.Error: "+e.getMessage());
            throw e;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return blukiis;
    }

    private void writeWelnovan(SQLiteDatabase db, String welnovanId, String infoPointId) throws Exception {
        BlkiLog.verbose("writeWelnovan: welnovanId="+welnovanId+", infoPointId="+infoPointId);
        ContentValues values = new ContentValues();
        // A null infopoint id marks the welnovan as unresolved. The welnovan id is the primary key, so
        // a welnovan links to at most one infopoint; writing it for another infopoint moves it.
        values.put(WELNOVAN_COLUMN_INFOPOINTID, infoPointId);
        values.put(WELNOVAN_COLUMN_TIMESTAMP, System.currentTimeMillis());

        // unresolvedOnly is false, so any existing row is updated, whether it was unresolved or
        // linked to another infopoint.
        if (isWelnovan(db, welnovanId, false)) {
            // row exists => update
            if (db.update(WELNOVAN_TABLE, values, WELNOVAN_COLUMN_ID + " = ?",
                    new String[]{welnovanId}) == 0) {
                BlkiLog.error("writeWelnovan.update failed");
                throw new Exception("writeWelnovan.update failed");
            }
            BlkiLog.verbose("writeWelnovan: updated: welnovanId="+welnovanId);
        } else {
            // row not exists => add
            values.put(WELNOVAN_COLUMN_ID, welnovanId);
            if (db.insert(WELNOVAN_TABLE, null, values) < 0) {
                BlkiLog.error("writeWelnovan.update failed");
                throw new Exception("writeWelnovan.insert failed");
            }
            BlkiLog.verbose("writeWelnovan: inserted: welnovanId="+welnovanId);
        }
    }

    private void deleteBlukiis(SQLiteDatabase db, String infoPointId) {
        // The welnovan rows that point at this infopoint are deleted rather than set to null. A
        // welnovan dropped from the infopoint's list is therefore gone from the cache and is not
        // reported as unresolved.
        BlkiLog.verbose("deleteBlukiis: infoPointId="+infoPointId);
        int deletedRows = db.delete(WELNOVAN_TABLE,
                WELNOVAN_COLUMN_INFOPOINTID + " = ?",
                new String[]{infoPointId});
        BlkiLog.debug("deleteBlukiis: "+deletedRows+" rows deleted");
    }

    private boolean isWelnovan(SQLiteDatabase db, String welnovanId, boolean unresolvedOnly) throws Exception {
        // Returns true if a row with the id exists. With unresolvedOnly true, the row's
        // infopointid must also be null. When unresolvedOnly is false, the result is true for any
        // existing row.
        BlkiLog.verbose("isWelnovan: welnovanId="+welnovanId+", unresolvedOnly="+unresolvedOnly);
        boolean unresolved = false;
        Cursor cursor = null;
        try {
            String where = WELNOVAN_COLUMN_ID + " = ?";
            // A null infopointid is how an unresolved welnovan is stored.
            if (unresolvedOnly) {
                where += " AND " + WELNOVAN_COLUMN_INFOPOINTID + " IS NULL";
            }
            cursor = db.query(WELNOVAN_TABLE, null,
                    where, new String[]{welnovanId}, null, null, null);
            // id is the primary key, so the count is 0 or 1.
            if (cursor != null && cursor.getCount() == 1) {
                unresolved = true;
                BlkiLog.verbose("isWelnovan: welnovanId="+welnovanId+" is unresolved");
            } else {
                BlkiLog.verbose("isWelnovan: welnovanId="+welnovanId+" is not unresolved");
            }
        } catch (Exception e) {
            BlkiLog.error("isWelnovan.Error: "+e.getMessage());
            // The failure is rethrown as a checked Exception with a prefixed message, which the
            // public callers then wrap in DataBaseException.
            throw new Exception("isWelnovan.Error: "+e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return unresolved;
    }

    private void cleanCache(SQLiteDatabase db, long oldTimeStamp) {
        // Runs five statements in a fixed order inside the caller's transaction. The cutoff is
        // concatenated as a number into each WHERE clause.
        BlkiLog.verbose("cleanCache: timeStamp="+ new Date(oldTimeStamp).toString());

        // Deletes bundles whose timestamps are both older than the cutoff, where a default 0
        // counts as old. With foreign keys on, this cascades to the bundleoutput and
        // infopointbundle rows of those bundles.
        int deletedRows = db.delete(BUNDLE_TABLE,
                BUNDLE_COLUMN_TIMESTAMP + " < " + oldTimeStamp + " AND "+BUNDLE_COLUMN_INFOTIMESTAMP + " < " + oldTimeStamp,
                null);
        BlkiLog.debug("cleanCache: "+deletedRows+" bundles deleted");

        ContentValues values1 = new ContentValues();
        values1.put(BUNDLE_COLUMN_TIMESTAMP, 0);
        // A bundle kept because one timestamp is still fresh has its old timestamp set to 0.
        // Example with cutoff 8,200,000: a bundle with timestamp 5,000,000 and infotimestamp
        // 9,000,000 survives the delete and its timestamp becomes 0. readInfoBundleDataList then
        // stops returning it, while the row stays as a link target.
        int updatedRows = db.update(BUNDLE_TABLE, values1, BUNDLE_COLUMN_TIMESTAMP + " < " + oldTimeStamp +
                " AND "+BUNDLE_COLUMN_TIMESTAMP + " > 0", null);
        BlkiLog.debug("cleanCache: "+updatedRows+" bundles.timestamps cleared");

        ContentValues values2 = new ContentValues();
        values2.put(BUNDLE_COLUMN_INFOTIMESTAMP, 0);
        // The same step for infotimestamp. The > 0 condition skips rows already cleared, so each
        // row is counted only once.
        updatedRows = db.update(BUNDLE_TABLE, values2, BUNDLE_COLUMN_INFOTIMESTAMP + " < " + oldTimeStamp +
                " AND "+BUNDLE_COLUMN_INFOTIMESTAMP + " > 0", null);
        BlkiLog.debug("cleanCache: "+updatedRows+" bundles.infotimestamps cleared");

        // Deletes old infopoints. Cascades remove their outputinfo and infopointbundle rows, but
        // welnovan rows that point at them are handled only by the next statement.
        deletedRows = db.delete(INFOPOINT_TABLE, INFOPOINT_COLUMN_TIMESTAMP + " < " + oldTimeStamp, null);
        BlkiLog.debug("cleanCache: "+deletedRows+" infopoints deleted");

        // welnovan has no foreign key, so welnovan rows expire only by their own timestamp.
        deletedRows = db.delete(WELNOVAN_TABLE, WELNOVAN_COLUMN_TIMESTAMP + " < " + oldTimeStamp, null);
        BlkiLog.debug("cleanCache: "+deletedRows+" blukiis deleted");

    }

    /*
     * Util
     */

    String encodeId(long infoProviderId, String infoId) {
        // Base64 of the UTF-8 text made of provider id, colon and info id. The same two inputs
        // always give the same string, which is what lets it serve as a primary key.
        // Base64.DEFAULT ends the output with a line break, so keys built with other flags would
        // not match.
        return Base64.encodeToString((infoProviderId+":"+infoId).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    InfoBundleRequestInfo decodeId(String encodedId) {
        // split with limit 2 cuts only at the first colon, so an info id may itself contain
        // colons: "7:a:b" gives provider 7 and id "a:b". Text without a colon leaves parts[1]
        // missing and throws ArrayIndexOutOfBoundsException.
        String[] parts = new String (Base64.decode(encodedId, Base64.DEFAULT), StandardCharsets.UTF_8).split(":",2);
        InfoBundleRequestInfo requestInfo = new InfoBundleRequestInfo();
        // Long.valueOf throws NumberFormatException when the first part is not a number. The
        // second part goes into the bundle id field for both bundle keys and infopoint keys.
        requestInfo.setInfoProviderId(Long.valueOf(parts[0]));
        requestInfo.setInfoBundleId(parts[1]);
        return requestInfo;
    }

    private String buildValueList(int valueCount) {
        // Builds the placeholder list for an IN clause, for example "?,?,?" for 3. Counts of 0 and
        // 1 both give a single "?", and only negative counts throw.
        if (valueCount < 0) {
            throw new RuntimeException ("count must be > 0");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("?");
        for(int i=1; i<valueCount; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    /* ----------------
     * Exception class
     */

    class DataBaseException extends RuntimeException {
        /**
         * Only the message of the original failure is kept; its exception type and stack trace are
         * not attached.
         */
        DataBaseException(String message) {
            // Every public cache method converts failures into this unchecked type. The cause
            // carries the text of WelnovanCloudError.NODATA.
            super(message, new Throwable(WelnovanCloudError.NODATA.toString()));
        };
    }

    /* ---------------------------------------
     * SQL defines
     */

    private static final String SQL_CREATE_INFOPOINT_TABLE =
            "CREATE TABLE " + INFOPOINT_TABLE + " (" +
                    INFOPOINT_COLUMN_ID + " TEXT PRIMARY KEY, " +
                    INFOPOINT_COLUMN_RSSI + " INTEGER DEFAULT 0, " +
                    INFOPOINT_COLUMN_CONDITION + " TEXT, " +
                    INFOPOINT_COLUMN_TIMESTAMP + " LONG DEFAULT 0);";

    /**
     * IF EXISTS lets onUpgrade and onDowngrade drop every table even when the old file lacks some
     * of them.
     */
    private static final String SQL_DROP_INFOPOINT_TABLE =
            "DROP TABLE IF EXISTS " + INFOPOINT_TABLE;

    /**
     * No foreign key here, so a welnovan row may hold a null or dangling infopoint id.
     */
    private static final String SQL_CREATE_WELNOVAN_TABLE =
            "CREATE TABLE " + WELNOVAN_TABLE + " (" +
                    WELNOVAN_COLUMN_ID + " TEXT PRIMARY KEY, " +
                    WELNOVAN_COLUMN_INFOPOINTID + " TEXT, " +
                    WELNOVAN_COLUMN_TIMESTAMP + " LONG DEFAULT 0);";

    private static final String SQL_DROP_WELNOVAN_TABLE =
            "DROP TABLE IF EXISTS " + WELNOVAN_TABLE;

    /**
     * Holds one row per infopoint and language. With foreign keys on, the infopoint must exist,
     * and deleting it removes its outputs. url and outputtype are required.
     */
    private static final String SQL_CREATE_OUTPUTINFO_TABLE =
            "CREATE TABLE " +
                    OUTPUTINFO_TABLE + " (" +
                    OUTPUTINFO_COLUMN_INFOPOINTID + " TEXT" +
                    " NOT NULL, " +
                    OUTPUTINFO_COLUMN_LANGUAGE + " TEXT" +
                    " NOT NULL, "  +
                    OUTPUTINFO_COLUMN_URL + " TEXT" +
                    " NOT NULL, " +
                    OUTPUTINFO_COLUMN_TITLE + " TEXT, " +
                    OUTPUTINFO_COLUMN_PREVIEWURL + " TEXT, " +
                    OUTPUTINFO_COLUMN_OUTPUTTYPE + " TEXT" +
                    " NOT NULL, " +
                    OUTPUTINFO_COLUMN_URLEXTRA + " TEXT, " +
                    OUTPUTINFO_COLUMN_PLAINTEXTEXTRA+" TEXT, " +
                    "PRIMARY KEY (" + OUTPUTINFO_COLUMN_INFOPOINTID + ", " + OUTPUTINFO_COLUMN_LANGUAGE + "), " +
                    "FOREIGN KEY (" + OUTPUTINFO_COLUMN_INFOPOINTID +") REFERENCES "+INFOPOINT_TABLE+"(" + INFOPOINT_COLUMN_ID + ") ON DELETE CASCADE" +
                    ");";

    private static final String SQL_DROP_OUTPUTINFO_TABLE =
            "DROP TABLE IF EXISTS " + OUTPUTINFO_TABLE;

    /**
     * readInfoBundleDataList reads these columns by position: 0 id, 1 itemsprotected, 2 timestamp,
     * 3 infotimestamp, 4 unresolved. A timestamp of 0 marks a row that is kept but not returned as
     * a bundle.
     */
    private static final String SQL_CREATE_BUNDLE_TABLE =
            "CREATE TABLE " + BUNDLE_TABLE + " (" +
                    BUNDLE_COLUMN_ID + " TEXT PRIMARY KEY, " +
                    BUNDLE_COLUMN_ITEMSPROTECTED + " INTEGER DEFAULT 0, " +
                    BUNDLE_COLUMN_TIMESTAMP + " LONG DEFAULT 0, " +
                    BUNDLE_COLUMN_INFOTIMESTAMP + " LONG DEFAULT 0, " +
                    BUNDLE_COLUMN_UNRESOLVED + " INTEGER DEFAULT 0);";

    private static final String SQL_DROP_BUNDLE_TABLE =
            "DROP TABLE IF EXISTS " + BUNDLE_TABLE;

    /**
     * Holds one title and preview URL per bundle and language, removed together with the bundle
     * through the cascade.
     */
    private static final String SQL_CREATE_BUNDLEOUTPUT_TABLE =
            "CREATE TABLE " + BUNDLEOUTPUT_TABLE + " (" +
                    BUNDLEOUTPUT_COLUMN_BUNLDEID + " TEXT NOT NULL, " +
                    BUNDLEOUTPUT_COLUMN_LANGUAGE + " TEXT NOT NULL, " +
                    BUNDLEOUTPUT_COLUMN_TITLE + " TEXT, " +
                    BUNDLEOUTPUT_COLUMN_PREVIEWURL + " TEXT, " +
                    "PRIMARY KEY (" + BUNDLEOUTPUT_COLUMN_BUNLDEID + ", " + BUNDLEOUTPUT_COLUMN_LANGUAGE + "), " +
                    "FOREIGN KEY (" + BUNDLEOUTPUT_COLUMN_BUNLDEID + ") REFERENCES "+BUNDLE_TABLE+"(" + BUNDLE_COLUMN_ID + ") ON DELETE CASCADE" +
                    ");";

    private static final String SQL_DROP_BUNDLEOUTPUT_TABLE =
            "DROP TABLE IF EXISTS " + BUNDLEOUTPUT_TABLE;

    /**
     * Many-to-many link between infopoints and bundles. The pair of ids is the key, and deleting
     * either side removes the link.
     */
    private static final String SQL_CREATE_INFOPOINTBUNDLE_TABLE =
            "CREATE TABLE " + INFOPOINTBUNDLE_TABLE + " (" +
                    INFOPOINTBUNDLE_COLUMN_INFOPOINTID + " TEXT NOT NULL, " +
                    INFOPOINTBUNDLE_COLUMN_BUNDLEID + " TEXT NOT NULL, " +
                    "PRIMARY KEY (" + INFOPOINTBUNDLE_COLUMN_INFOPOINTID + ", " + INFOPOINTBUNDLE_COLUMN_BUNDLEID + "), " +
                    "FOREIGN KEY (" + INFOPOINTBUNDLE_COLUMN_INFOPOINTID + ") REFERENCES "+INFOPOINT_TABLE+"(" + INFOPOINT_COLUMN_ID + ") ON DELETE CASCADE, " +
                    "FOREIGN KEY (" + INFOPOINTBUNDLE_COLUMN_BUNDLEID + ") REFERENCES "+BUNDLE_TABLE+"(" + BUNDLE_COLUMN_ID + ") ON DELETE CASCADE" +
                    ");";

    private static final String SQL_DROP_INFOPOINTBUNDLE_TABLE =
            "DROP TABLE IF EXISTS " + INFOPOINTBUNDLE_TABLE;

}
