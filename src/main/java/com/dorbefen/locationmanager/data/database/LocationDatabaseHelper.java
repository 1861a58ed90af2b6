/*
 * Opens the app's SQLite database through a single shared SQLiteOpenHelper at schema version 4.
 * getInstance lazily builds that instance, and Android then calls onCreate, onUpgrade or
 * onDowngrade on first open, depending on the version stored in the file. Upgrades run statements
 * chosen by the old version followed by a common tail, and downgrades run statements chosen by the
 * target version and then re-run onCreate.
 */
package com.dorbefen.locationmanager.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Helper class to manage locations database
 *
 */
public class LocationDatabaseHelper extends SQLiteOpenHelper {
    public static final String SQL_1 = StringDecryptor.decrypt(StringCipher.decrypt(""));
    public static final String SQL_2 = StringDecryptor.decrypt(StringCipher.decrypt(""));
    /**
     * Android compares this with the stored version: a new file gets onCreate, a lower stored
     * version gets onUpgrade, and a higher one gets onDowngrade.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String SQL_3 = StringDecryptor.decrypt(StringCipher.decrypt(""));
    private static final String SQL_4 = StringDecryptor.decrypt(StringCipher.decrypt(""));
    private static final String SQL_5 = StringDecryptor.decrypt(StringCipher.decrypt(""));
    private static final String SQL_6 = StringDecryptor.decrypt(StringCipher.decrypt(""));
    private static final String SQL_7 = StringDecryptor.decrypt(StringCipher.decrypt(""));
    private static final String SQL_8 = StringDecryptor.decrypt(StringCipher.decrypt(""));
    private static final String SQL_9 = StringDecryptor.decrypt(StringCipher.decrypt(""));
    private static final String SQL_10 = StringDecryptor.decrypt(StringCipher.decrypt(""));
    private static final String SQL_11 = StringDecryptor.decrypt(StringCipher.decrypt(""));
    /**
     * This is volatile so that a thread reading it without the lock in getInstance sees a fully
     * built helper.
     */
    private static volatile LocationDatabaseHelper instance;

    private LocationDatabaseHelper(Context context) {
        super(context, StringDecryptor.decrypt(StringCipher.decrypt("")), null, DATABASE_VERSION);
    }

    /**
     * This is the unsynchronized fast path; only early callers reach the synchronized
     * createInstance, which checks again so that concurrent first callers still share one helper.
     */
    public static LocationDatabaseHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = LocationDatabaseHelper.createInstance(ctx.getApplicationContext());
        }
        return instance;
    }

    private static synchronized LocationDatabaseHelper createInstance(Context ctx) {
        if (instance == null) {
            // The application context keeps the long-lived singleton from holding on to the
            // caller's context.
            instance = new LocationDatabaseHelper(ctx.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQL_1 runs before SQL_2, and an exception from either propagates out of onCreate.
        db.execSQL(SQL_1);
        db.execSQL(SQL_2);

        TSLog.logger.debug(StringDecryptor.decrypt(StringCipher.decrypt("")));
        TSLog.logger.debug(StringDecryptor.decrypt(StringCipher.decrypt("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(StringDecryptor.decrypt(StringCipher.decrypt("")), StringDecryptor.decrypt(StringCipher.decrypt(""))
                + oldVersion
                + StringDecryptor.decrypt(StringCipher.decrypt(""))
                + newVersion
        );

        // The cases fall through: from version 1, SQL_3 then SQL_4 run; from 2, only SQL_4; from
        // 3, nothing. All three then reach SQL_5 and SQL_6, and newVersion is never consulted.
        switch(oldVersion) {
            case 1:
                db.execSQL(SQL_3);
            case 2:
                try {
                    db.execSQL(SQL_4);
                } catch (SQLiteException e) {
                    Log.i(StringDecryptor.decrypt(StringCipher.decrypt("")), StringDecryptor.decrypt(StringCipher.decrypt("")) + e.getMessage());
                }
                break;
            case 3:
                break;
            // Returning here also skips SQL_5 and SQL_6.
            default:
                // Unknown versions are left untouched
                return;
        }

        db.execSQL(SQL_5);

        // A failure of SQL_6 is logged rather than rethrown, whereas a failure of SQL_5 aborts the
        // upgrade.
        try {
            db.execSQL(SQL_6);
        } catch (SQLiteException e) {
            Log.i(StringDecryptor.decrypt(StringCipher.decrypt("")), StringDecryptor.decrypt(StringCipher.decrypt("")) + e.getMessage());
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The cases fall through: target 1 runs SQL_9 then SQL_10, target 2 runs only SQL_10, and
        // any other target runs neither before onCreate.
        switch (newVersion) {
            case 1:
                db.execSQL(SQL_9);
            case 2:
                db.execSQL(SQL_10);
        }
        onCreate(db);
    }
}
