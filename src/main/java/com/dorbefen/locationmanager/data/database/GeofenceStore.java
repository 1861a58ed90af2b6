/*
 * Stores geofences in a local SQLite table and reads them back, through one process-wide instance
 * that keeps a single writable database handle. Each public operation gets the handle from
 * openDatabase and synchronizes on it. Inserts and single removals first clear the shared errors
 * list, then add any failure messages, which getErrors exposes afterwards. Writes go through
 * toContentValues and reads through readGeofence, so both must name the same columns. Besides the
 * raw degrees, each row stores sines and cosines of its coordinates. getGeofencesNear computes the
 * same values for the query point and splices them into its SQL.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GeofenceStore {
    /**
     * Read without a lock in getInstance, and volatile so a thread sees the object that
     * createInstance fully built under its lock.
     */
    private static volatile GeofenceStore instance;

    /**
     * Mean Earth radius in kilometres. getGeofencesNear first turns its metre radius into
     * kilometres, then divides by this.
     */
    private static long earthRadius = 6371;

    private Context context;
    private SQLiteDatabase database;
    /**
     * Shared by every write call. Each insert or remove clears it at the start, so it only holds
     * messages from the most recent such call.
     */
    private List<String> errors = new ArrayList<String>();

    /**
     * Create Geofence Store
     *
     * @param context
     */
    private GeofenceStore(Context context) {
        this.context = context;
        openDatabase();
    }

    /**
     * Degrees to radians, e.g. 180 gives π and 90 gives about 1.5708.
     */
    private static double toRadians(double n) {
        return (n * Math.PI) / 180;
    }

    /**
     * The fast path skips locking once the instance exists. The first call, or concurrent first
     * calls, fall through to the synchronized createInstance.
     */
    public static GeofenceStore getInstance(Context context) {
        if (instance == null) {
            instance = createInstance(context);
        }
        return instance;
    }

    /**
     * Finds each column by name rather than by position, so the column order of the query doesn't
     * matter. The builder can reject the values with TSGeofence.Exception; every caller catches it
     * and skips that row.
     */
    private TSGeofence readGeofence(Cursor c) throws TSGeofence.Exception {
        // A flag is true only when its stored integer is exactly 1. Any other value, including 0,
        // reads as false.
        boolean notifyOnEntry = c.getInt(c.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))) == 1;
        boolean notifyOnExit = c.getInt(c.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))) == 1;
        boolean notifyOnDwell = c.getInt(c.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))) == 1;

        return new TSGeofence.Builder()
                .setIdentifier(c.getString(c.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))))
                .setRadius(c.getFloat(c.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))))
                .setLatitude(c.getDouble(c.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))))
                .setLongitude(c.getDouble(c.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))))
                .setNotifyOnEntry(notifyOnEntry)
                .setNotifyOnExit(notifyOnExit)
                .setNotifyOnDwell(notifyOnDwell)
                .setLoiteringDelay(c.getInt(c.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))))
                .setExtras(c.getString(c.getColumnIndex(StringDecryptor.decrypt(StringCipher.decrypt("")))))
                .build();
    }

    /**
     * Produces one row for insertion. The column names must match the ones readGeofence looks up.
     */
    private ContentValues toContentValues(TSGeofence geofence) {
        ContentValues cv = new ContentValues();
        JSONObject extras = geofence.getExtras();
        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), geofence.getIdentifier());
        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), geofence.getRadius());
        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), geofence.getLatitude());
        // Sines and cosines are taken of the coordinates converted to radians, e.g. latitude 90
        // stores sine 1 and cosine about 0.
        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), Math.sin(toRadians(geofence.getLatitude())));
        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), Math.cos(toRadians(geofence.getLatitude())));
        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), geofence.getLongitude());
        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), Math.sin(toRadians(geofence.getLongitude())));
        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), Math.cos(toRadians(geofence.getLongitude())));

        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), geofence.getNotifyOnEntry());
        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), geofence.getNotifyOnExit());
        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), geofence.getNotifyOnDwell());

        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), geofence.getLoiteringDelay());
        // Missing extras are written as SQL NULL instead of the text of an empty object.
        cv.put(StringDecryptor.decrypt(StringCipher.decrypt("")), (extras != null) ? extras.toString() : null);

        return cv;
    }

    /**
     * Second null check under the class lock, so two racing first calls still build only one
     * store. Holding the application context ties the store to the process, not to the caller's
     * component.
     */
    private synchronized static GeofenceStore createInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Check if a geofence exists by identifier
     * @param identifier
     * @return
     */
    private boolean exists(String identifier) {
        // Selects rows whose identifier equals the argument, passing the query's limit argument.
        // It only needs to know whether the row count is above zero.
        SQLiteDatabase db = openDatabase();
        Cursor c = db.query (StringDecryptor.decrypt(StringCipher.decrypt("")), new String[] {StringDecryptor.decrypt(StringCipher.decrypt(""))}, StringDecryptor.decrypt(StringCipher.decrypt("")), new String[]{identifier},  null, null,  null, StringDecryptor.decrypt(StringCipher.decrypt("")));
        boolean matched = (c.getCount() > 0);
        c.close();
        return matched;
    }

    private void clearErrors() {
        errors.clear();
    }

    /**
     * Opens a new handle only when none is held or the held one was closed. If opening fails, the
     * error is logged and the field is returned unchanged.
     */
    private SQLiteDatabase openDatabase()
    {
        if (database == null || !database.isOpen()) {
            try {
                database = LocationDatabaseHelper.getInstance(context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt(""))));
            } catch(SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt(""))), e);
            }
        }
        return database;
    }

    /**
     * Batch-write geofences
     *
     * @param geofences
     */
    public int insertGeofences(List<TSGeofence> geofences) {
        // All rows go into one transaction. A failing row is logged and recorded, and the loop
        // moves on, so the rows that did insert still commit.
        clearErrors();

        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            db.beginTransaction();

            int count = 0;
            for (TSGeofence geofence : geofences) {
                try {
                    ContentValues cv = toContentValues(geofence);
                    String identifier = geofence.getIdentifier();
                    // If the identifier is already stored, that row is deleted first, so it ends
                    // up with only the newly written row.
                    if (exists(identifier)) {
                        // Delete it, replace with new entry.
                        removeGeofence(identifier);
                    }
                    // insertOrThrow reports failure as SQLiteException. Only a positive row id
                    // counts toward the returned total.
                    long rowId = db.insertOrThrow(StringDecryptor.decrypt(StringCipher.decrypt("")), null, cv);
                    if (rowId > 0) {
                        TSLog.logger.info(TSLog.ok(identifier));
                        count++;
                    }
                } catch(SQLiteException e) {
                    errors.add(e.getMessage());
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
            // The transaction is marked successful whatever the per-row outcome, so endTransaction
            // commits instead of rolling back.
            db.setTransactionSuccessful();
            db.endTransaction();

            return count;
        }
    }

    /**
     * Returns the live list rather than a copy. The next write call clears it.
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * Query geofences within a radius
     *
     * @param radius    Within meters
     * @param latitude  latitude of query
     * @param longitude longitude of query
     * @param limit     maximum number of geofences to return
     * @return list of geofences
     */
    public List<TSGeofence> getGeofencesNear(double radius, double latitude, double longitude, int limit) {
        // Geofences are read in the order the SQL returns them, up to limit rows. Rows the builder
        // rejects are left out.
        List<TSGeofence> geofences = new ArrayList<TSGeofence>();
        SQLiteDatabase db = openDatabase();
        double sin0 = Math.sin(toRadians(latitude));
        double cos0 = Math.cos(toRadians(latitude));
        double sin1 = Math.sin(toRadians(longitude));
        double cos1 = Math.cos(toRadians(longitude));
        // Turns the radius into the cosine of its central angle. For 1000 m: 1000/1000/6371 ≈
        // 0.000157 rad, and the cosine is about 0.9999999877. Larger radii give smaller cosines.
        double distanceRad = Math.cos(radius / 1000.0 / earthRadius);
        // The numbers are spliced into the SQL as text, using Java's default double and int
        // formatting.
        String sql =
                StringDecryptor.decrypt(StringCipher.decrypt("")) + sin0 +
                        StringDecryptor.decrypt(StringCipher.decrypt("")) + cos0 +
                        StringDecryptor.decrypt(StringCipher.decrypt("")) + cos1 +
                        StringDecryptor.decrypt(StringCipher.decrypt("")) + sin1 +
                        StringDecryptor.decrypt(StringCipher.decrypt("")) +
                        StringDecryptor.decrypt(StringCipher.decrypt("")) +
                        StringDecryptor.decrypt(StringCipher.decrypt("")) + distanceRad +
                        StringDecryptor.decrypt(StringCipher.decrypt("")) + limit;

        // Locks on the handle itself, so reads and writes from different threads through this
        // store don't overlap.
        synchronized (db) {
            Cursor c = null;
            try {
                c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    try {
                        geofences.add(readGeofence(c));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return geofences;
    }

    /**
     * insert geofence
     *
     * @param geofence
     */
    public boolean insertGeofence(TSGeofence geofence) {
        // Unlike insertGeofences, this runs outside an explicit transaction, so the delete and the
        // insert are separate statements.
        clearErrors();

        SQLiteDatabase db = openDatabase();
        long rowId = 0;
        synchronized (db) {
            try {
                ContentValues cv = toContentValues(geofence);
                // Reads the identifier back from the built values instead of from the geofence, so
                // it is exactly what will be written.
                String identifier = cv.get(StringDecryptor.decrypt(StringCipher.decrypt(""))).toString();
                if (exists(identifier)) {
                    // Delete it, replace with new entry.
                    removeGeofence(identifier);
                }
                rowId = db.insertOrThrow(StringDecryptor.decrypt(StringCipher.decrypt("")), null, cv);
                TSLog.logger.info(TSLog.ok(StringDecryptor.decrypt(StringCipher.decrypt("")) + identifier));
            } catch(SQLiteException e) {
                errors.add(e.getMessage());
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
            // True only when insertOrThrow returned a positive row id. A caught exception leaves
            // rowId at 0, so the result is false.
            return (rowId > 0);
        }
    }

    /**
     * destroys a geofence
     *
     * @param identifier
     */
    public boolean removeGeofence(String identifier) {
        // Succeeds only when exactly one row is deleted. Zero rows is logged as a warning and more
        // than one as an error, and both add a message and return false.
        clearErrors();

        SQLiteDatabase db = openDatabase();
        int rowsAffected = 0;
        synchronized (db) {
            rowsAffected = db.delete(StringDecryptor.decrypt(StringCipher.decrypt("")), StringDecryptor.decrypt(StringCipher.decrypt("")), new String[] { identifier });
            if (rowsAffected == 1) {
                TSLog.logger.info(TSLog.ok(identifier));
            } else if (rowsAffected == 0) {
                errors.add(StringDecryptor.decrypt(StringCipher.decrypt("")) + identifier + StringDecryptor.decrypt(StringCipher.decrypt("")));
                TSLog.logger.warn(TSLog.warn(StringDecryptor.decrypt(StringCipher.decrypt("")) + identifier));
            } else {
                errors.add(StringDecryptor.decrypt(StringCipher.decrypt("")) + identifier + StringDecryptor.decrypt(StringCipher.decrypt("")));
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt("")) + identifier));
            }
        }
        return (rowsAffected == 1);
    }

    /**
     *
     * @return Number of geofences
     */
    public int getCount() {
        // The statement's first column of the first row is taken as the count.
        SQLiteDatabase db   = openDatabase();
        String sql          = StringDecryptor.decrypt(StringCipher.decrypt(""));
        int count           = 0;
        synchronized (db) {
            Cursor c = null;
            try {
                c = db.rawQuery(sql, null);
                // The moveToFirst result is not checked, so the statement must always return a
                // row.
                c.moveToFirst();
                count = c.getInt(0);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return count;
    }

    /**
     * Query a geofence by identifier
     *
     * @param identifier
     * @return geofence matching identifier
     */
    public TSGeofence getGeofence(String identifier) {
        // Uses only the first matching row. The result stays null when nothing matches or the
        // builder rejects the row.
        TSGeofence geofence = null;

        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            Cursor c = null;
            try {
                c = db.query (StringDecryptor.decrypt(StringCipher.decrypt("")), null, StringDecryptor.decrypt(StringCipher.decrypt("")), new String[]{identifier},  null, null,  null, StringDecryptor.decrypt(StringCipher.decrypt("")));

                if (c.moveToFirst()) {
                    try {
                        geofence = readGeofence(c);
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return geofence;
    }

    /**
     * A delete with no where clause removes every row and returns how many went. Any count of zero
     * or more counts as success.
     */
    public boolean removeAll() {
        clearErrors();

        int rowsAffected = 0;
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            rowsAffected = db.delete(StringDecryptor.decrypt(StringCipher.decrypt("")), null, null );
            if (rowsAffected >= 0) {
                TSLog.logger.info(StringDecryptor.decrypt(StringCipher.decrypt("")));
            } else {
                errors.add(StringDecryptor.decrypt(StringCipher.decrypt("")));
                TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringCipher.decrypt(""))));
            }
        }
        return (rowsAffected >= 0);
    }

    /**
     * returns all geofences
     *
     * @return all geofences
     */
    public List<TSGeofence> getAllGeofences() {
        // Clears the error list as the write calls do, although this method adds nothing to it.
        clearErrors();

        List<TSGeofence> geofences = new ArrayList<TSGeofence>();
        SQLiteDatabase db = openDatabase();
        synchronized (db) {
            Cursor c = null;
            try {
                // A non-distinct query with every filter, grouping, ordering and limit argument
                // null, so it selects every row of the table.
                c = db.query (false, StringDecryptor.decrypt(StringCipher.decrypt("")), null, null,  null, null, null, null, null);

                while (c.moveToNext()) {
                    try {
                        geofences.add(readGeofence(c));
                    } catch (TSGeofence.Exception e) {
                        TSLog.logger.error(TSLog.error(e.getMessage()));
                        e.printStackTrace();
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return geofences;
    }
}
