/*
 * Stores location records in one SQLite table and returns them as LocationModel objects. Every
 * public method first calls openDatabase, which reopens the shared writable handle when it is
 * missing or closed, and returns an empty or failure result when that gives null. Table and column
 * names come from decrypt calls at each use. Writes run in a transaction while holding the
 * database object's monitor, and both persist methods trim the table after a successful insert
 * when the configured maximum is zero or more. allWithLocking and first set a column to 1 on the
 * rows they return, and the unlock methods write 0 to a column.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SqliteLocationDAO implements LocationDAO {
    private static final String tableName = StringDecryptor.decrypt(StringCipher.decrypt(""));

    private Context context;
    /**
     * This handle is shared by all methods. openDatabase replaces it when it is null or closed,
     * and close() closes it without clearing the reference.
     */
    private SQLiteDatabase database;

    public SqliteLocationDAO(Context context) {
        this.context = context;
        // The database opens eagerly here, but a failure is only logged, and every later call
        // retries through openDatabase.
        openDatabase();
    }

    /**
     * The row holds the JSON rendering under the current TSConfig, the UUID, the timestamp and a 0
     * in a fourth column. renderJson may throw, and persist(TSLocation) catches that.
     */
    private ContentValues locationValues(TSLocation tsLocation) throws IOException, JSONException {
        ContentValues values = new ContentValues();
        JSONObject data = tsLocation.renderJson(TSConfig.getInstance(context));
        values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), data.toString());
        values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), tsLocation.getUUID());
        values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), tsLocation.getTimestamp());
        values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), 0);
        return values;
    }

    /**
     * The row holds the whole object text, one string field read from it, and 0. If reading that
     * field throws, the error is logged and the values put before it are still returned, so the
     * insert goes ahead with fewer columns.
     */
    private ContentValues jsonValues(JSONObject jsonObject) {
        ContentValues values = new ContentValues();
        try {
            values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), jsonObject.toString());
            values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), jsonObject.getString(StringDecryptor.decrypt(StringCipher.decrypt(""))));
            values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    private SQLiteDatabase openDatabase() {
        // The handle is reopened only when needed, so repeated calls reuse it, and after close()
        // the next call opens it again. If opening fails the field keeps its previous value, and
        // callers treat a null return as no database.
        if (database == null || !database.isOpen()) {
            try {
                database = LocationDatabaseHelper.getInstance(this.context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt(""))), e);
                e.printStackTrace();
            }
        }
        return database;
    }

    /**
     * Columns are looked up by name rather than position, so the mapping does not depend on the
     * query's column order. The model also keeps a reference to this DAO.
     */
    private LocationModel readLocation(Cursor cursor) {
        return new LocationModel(
                this,
                cursor.getInt(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))),
                cursor.getString(cursor.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt(""))))
        );
    }

    /**
     * Rows are deleted with a where clause that has max spliced in as text, not as a bind
     * argument. persist calls this after each successful insert when the configured maximum is
     * zero or more.
     */
    public void trimRecords(int max) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }
        // Locking on the database object serializes this method with the other methods here that
        // use the same handle.
        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringDecryptor.decrypt(StringCipher.decrypt(""))  + max));
            db.delete(StringDecryptor.decrypt(StringCipher.decrypt("")), StringDecryptor.decrypt(StringCipher.decrypt("")) + max + StringDecryptor.decrypt(StringCipher.decrypt("")), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }
    @Override
    public List<LocationModel> all() {
        List<LocationModel> data = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = openDatabase();
        if (db == null) { return data; }
        synchronized (db) {
            try {
                // The sort direction is read from TSConfig on each call. There is no where clause,
                // so every row comes back, including rows already marked, and an unavailable
                // database gives an empty list rather than null.
                cursor = db.query(false, StringDecryptor.decrypt(StringCipher.decrypt("")), null, null, null, null, null, StringDecryptor.decrypt(StringCipher.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), null);
                while (cursor.moveToNext()) {
                    data.add(readLocation(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return data;
        }
    }

    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        List<LocationModel> data = new ArrayList<>();
        SQLiteDatabase db = openDatabase();
        if (db == null) { return data; }
        // A positive limit becomes the LIMIT text, and zero or a negative value passes null, which
        // removes the limit. For example, 50 gives at most 50 rows and 0 gives every matching row.
        String queryLimit = (limit > 0) ? limit.toString() : null;
        Cursor cursor = null;
        synchronized (db) {
            try {
                cursor = db.query(false, StringDecryptor.decrypt(StringCipher.decrypt("")), null, StringDecryptor.decrypt(StringCipher.decrypt("")), null, null, null, StringDecryptor.decrypt(StringCipher.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), queryLimit);
                List<Integer> ids = new ArrayList<>();
                while (cursor.moveToNext()) {
                    // Column 0 of the all-columns result is collected as the id used by the update
                    // below.
                    ids.add(cursor.getInt(0));
                    data.add(readLocation(cursor));
                }
                ContentValues values = new ContentValues();
                values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), 1);
                // A single update marks every row just read with 1, using the collected ids joined
                // into the where clause. It runs under the same lock as the query, so no other
                // method synchronized on this handle can change those rows in between.
                int updated = db.update(StringDecryptor.decrypt(StringCipher.decrypt("")), values, StringDecryptor.decrypt(StringCipher.decrypt("")) + TextUtils.join(StringDecryptor.decrypt(StringCipher.decrypt("")), ids) + StringDecryptor.decrypt(StringCipher.decrypt("")), null);
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt("")) + updated + StringDecryptor.decrypt(StringCipher.decrypt(""))));

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return data;
        }
    }

    @Override
    public boolean clear() {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }
        synchronized (db) {
            db.beginTransaction();
            // A null where clause deletes every row, and true is returned even when the table was
            // already empty.
            db.delete(StringDecryptor.decrypt(StringCipher.decrypt("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        }
    }

    @Override
    public void close() {
        // Only an open handle is closed. The field is kept, so openDatabase sees it closed and
        // reopens it on the next call.
        if (database != null && database.isOpen()) {
            TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt(""))));
            database.close();
        }
    }

    @Override
    public int count() {
        SQLiteDatabase db = openDatabase();
        // -1 marks an unavailable database, which keeps it apart from a real count of 0.
        if (db == null) { return -1; }
        synchronized (db) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(StringDecryptor.decrypt(StringCipher.decrypt("")), null);
                cursor.moveToFirst();
                // The value is read from the first column of the first result row.
                return cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
       }
    }

    @Override
    public boolean destroy(LocationModel location) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }
        synchronized (db) {
            db.beginTransaction();
            // The id is passed as a bind argument rather than spliced into the clause text.
            int rowsDeleted = db.delete(
                    StringDecryptor.decrypt(StringCipher.decrypt("")),
                    StringDecryptor.decrypt(StringCipher.decrypt("")),
                    new String [] { location.id.toString() }
            );
            if (rowsDeleted == 1) {
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt("")) + location.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt("")) + location.getUUID()));
            }
            // The transaction is committed whatever the row count, so the delete stands and only
            // the return value reports a mismatch. True means exactly one row was removed.
            db.setTransactionSuccessful();
            db.endTransaction();
            return rowsDeleted == 1;
        }
    }

    @Override
    public void destroyAll(List<LocationModel> records) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }

        // Ids are gathered before taking the lock, because this step reads only the passed models.
        List<Integer> ids = new ArrayList<>();
        for (LocationModel location : records) {
            ids.add(location.id);
        }

        synchronized (db) {
            db.beginTransaction();
            int rowsDeleted = db.delete(
                    StringDecryptor.decrypt(StringCipher.decrypt("")),
                    StringDecryptor.decrypt(StringCipher.decrypt("")) + TextUtils.join(StringDecryptor.decrypt(StringCipher.decrypt("")), ids) + StringDecryptor.decrypt(StringCipher.decrypt("")),
                    null
            );
            // Success needs the delete count to equal the list size. With three records and two
            // rows deleted, an error is logged and no model is flagged, yet the two deletes are
            // still committed. A list naming the same id twice also fails, since that row is
            // deleted only once.
            boolean success = (rowsDeleted == records.size());
            if (success) {

                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt("")) + rowsDeleted + StringDecryptor.decrypt(StringCipher.decrypt(""))));
                for (LocationModel location : records) {
                    // The flag is set only on the in-memory models, and only after a full match.
                    location.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt("")) + rowsDeleted + StringDecryptor.decrypt(StringCipher.decrypt(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Nullable
    @Override
    public LocationModel first() {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return null; }
        synchronized (db) {
            Cursor cursor = null;
            try {
                // Ordering follows the same TSConfig direction as all(), with a where clause and a
                // limit argument. A found row is marked with 1 before it is returned.
                cursor = db.query(false, StringDecryptor.decrypt(StringCipher.decrypt("")), null, StringDecryptor.decrypt(StringCipher.decrypt("")), null, null, null, StringDecryptor.decrypt(StringCipher.decrypt("")) + TSConfig.getInstance(context).getLocationsOrderDirection(), StringDecryptor.decrypt(StringCipher.decrypt("")));
                if (cursor.moveToFirst()) {
                    LocationModel location = readLocation(cursor);
                    ContentValues values = new ContentValues();
                    values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), 1);
                    int updated = db.update(StringDecryptor.decrypt(StringCipher.decrypt("")), values, StringDecryptor.decrypt(StringCipher.decrypt("")) + location.id, null);
                    TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt("")) + updated + StringDecryptor.decrypt(StringCipher.decrypt(""))));
                    return location;
                }
                // A null return covers both an empty result and an unavailable database.
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public String persist(JSONObject jsonObject) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return null; }
        // The fresh UUID is used only when the object lacks the checked key. Otherwise the stored
        // value is read and returned, so a caller can supply its own id.
        String uuid = String.valueOf(UUID.randomUUID());

        if (!jsonObject.has(StringDecryptor.decrypt(StringCipher.decrypt("")))) {
            try {
                // The generated id is written into the caller's object, so that JSONObject carries
                // it after this call.
                jsonObject.put(StringDecryptor.decrypt(StringCipher.decrypt("")), uuid);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt(""))));
                return null;
            }
        } else {
            try {
                uuid = jsonObject.getString(StringDecryptor.decrypt(StringCipher.decrypt("")));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt(""))));
                return null;
            }
        }
        ContentValues values = jsonValues(jsonObject);
        long rowId;
        synchronized (db) {
            db.beginTransaction();
            // insert returns -1 on failure, and this is checked after the transaction has ended.
            rowId = db.insert(StringDecryptor.decrypt(StringCipher.decrypt("")), null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (rowId > -1) {
            TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt("")) + uuid));
            // Maintain max records setting.
            int maxRecords = TSConfig.getInstance(context).getMaxRecordsToPersist();
            // Trimming runs after the insert has committed and outside its lock, and it is skipped
            // when the maximum is negative.
            if (maxRecords >= 0) { trimRecords(maxRecords); }
            return uuid;
        } else {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt("")) + rowId));
            return null;
        }
    }

    @Override
    public boolean persist(TSLocation tsLocation) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }
        // Any exception, including IOException or JSONException from rendering, is caught below
        // and reported as false.
        try {
            ContentValues values = locationValues(tsLocation);
            long rowId;
            synchronized (db) {
                db.beginTransaction();
                rowId = db.insert(StringDecryptor.decrypt(StringCipher.decrypt("")), null, values);
                TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt("")) + tsLocation.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            // The trimming rule matches persist(JSONObject): it runs only after a successful
            // insert and only when the maximum is zero or more.
            if (rowId > -1) {
                // Maintain max records setting.
                int maxRecords= TSConfig.getInstance(context).getMaxRecordsToPersist();
                if (maxRecords >= 0) {
                    trimRecords(maxRecords);
                }
                return true;
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt("")) + rowId));
                return false;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt("")) + e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void prune(int max) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return; }
        // This deletes with a where clause built around max as text, in its own transaction.
        // Unlike trimRecords, nothing in this class calls it.
        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(StringDecryptor.decrypt(StringCipher.decrypt("")) + max + StringDecryptor.decrypt(StringCipher.decrypt(""))));
            db.delete(StringDecryptor.decrypt(StringCipher.decrypt("")), StringDecryptor.decrypt(StringCipher.decrypt("")) + max + StringDecryptor.decrypt(StringCipher.decrypt("")), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean unlock() {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }
        int updated;
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), 0);
            // A null where clause updates every row. The result is true when at least one row
            // changed, so an empty table gives false, just like a missing database.
            updated = db.update(StringDecryptor.decrypt(StringCipher.decrypt("")), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return updated > 0;
    }

    @Override
    public boolean unlock(LocationModel location) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), 0);
            // The id goes in as a bind argument. The result is true only when exactly one row was
            // updated, though the update is committed either way.
            int updated = db.update(StringDecryptor.decrypt(StringCipher.decrypt("")), values, StringDecryptor.decrypt(StringCipher.decrypt("")), new String[] { location.id.toString() } );
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt("")) + location.getUUID()));
            return updated == 1;
        }
    }

    @Override
    public boolean unlock(List<LocationModel> records) {
        SQLiteDatabase db = openDatabase();
        if (db == null) { return false; }

        // Ids are collected before locking, and the update then writes 0 to each row whose id is
        // in the joined list.
        List<Integer> ids = new ArrayList<>();
        for (LocationModel location : records) {
            ids.add(location.id);
        }
        ContentValues values = new ContentValues();
        values.put(StringDecryptor.decrypt(StringCipher.decrypt("")), 0);
        synchronized (db) {
            db.beginTransaction();
            int rowsUpdated = db.update(StringDecryptor.decrypt(StringCipher.decrypt("")), values, StringDecryptor.decrypt(StringCipher.decrypt("")) + TextUtils.join(StringDecryptor.decrypt(StringCipher.decrypt("")), ids) + StringDecryptor.decrypt(StringCipher.decrypt("")), null);
            // As in destroyAll, a count that differs from the list size returns false, for example
            // because of a duplicated or already deleted record, while the update still commits.
            boolean success = (rowsUpdated == records.size());
            if (success) {

                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt("")) + rowsUpdated + StringDecryptor.decrypt(StringCipher.decrypt(""))));
            } else {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt("")) + rowsUpdated + StringDecryptor.decrypt(StringCipher.decrypt(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return success;
        }
    }
}
