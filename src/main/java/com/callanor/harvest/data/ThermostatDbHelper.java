package com.callanor.harvest.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import timber.log.Timber;

/**
 * The readings database: one table per thermostat, named by its device id and created on first
 * use. One shared instance.
 */
public class ThermostatDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "thermostats.db";
    private static final int DATABASE_VERSION = 1;

    private static ThermostatDbHelper sInstance;

    private ThermostatDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized ThermostatDbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ThermostatDbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // the tables are created per thermostat by createTableIfNotExist
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // only one version so far
    }

    public void createTableIfNotExist(SQLiteDatabase db, String deviceId) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + quote(deviceId) + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "timestamp INTEGER, "
                + "hvac_mode TEXT, "
                + "hvac_state TEXT, "
                + "target_temp_c REAL, "
                + "target_temp_f INTEGER, "
                + "target_temp_low_c REAL, "
                + "target_temp_low_f INTEGER, "
                + "target_temp_high_c REAL, "
                + "target_temp_high_f INTEGER, "
                + "ambient_temp_f INTEGER, "
                + "ambient_temp_c REAL, "
                + "inside_humidity INTEGER, "
                + "outside_temp_f INTEGER, "
                + "outside_temp_c REAL, "
                + "has_leaf INTEGER)");
    }

    /**
     * The smallest timestamp in the thermostat's table; 0 when it has no rows or no table yet.
     */
    public long getOldestTimeStamp(String deviceId) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT MIN(timestamp) FROM " + quote(deviceId), null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (SQLiteException e) {
            Timber.e(e, "Unable to read the oldest timestamp of %s", deviceId);
            return 0;
        }
    }

    /**
     * Closes and deletes the whole database; the next use starts an empty one.
     */
    public void deleteDatabase(Context context) {
        close();
        context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Table names can't be parameters: quoted, with embedded quotes doubled.
     */
    private static String quote(String tableName) {
        return "'" + tableName.replace("'", "''") + "'";
    }
}
