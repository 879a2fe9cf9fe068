/*
 * A SQLite helper for one table whose four columns mirror BeaconRecord's fields, with the key as
 * primary key. getBeaconRecords turns query rows into records, and save writes one record,
 * replacing any row that has the same key. The schema is version 1, and an upgrade drops and
 * recreates the table, so stored records are lost rather than migrated.
 */
package com.valtenor.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The beacon records of BeaconExitMonitor, kept in a database of the SDK service's context. A
 * closed store opens again on its next use.
 */
class BeaconStore extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "valtenor_beacon_records.db";
    private static final String TABLE = "beacon_records";
    /**
     * Kept so DataManager can tell whether this store was opened on the current service context.
     */
    private final Context context;

    BeaconStore(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
    }

    Context getContext() {
        return context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // last_seen holds epoch milliseconds, written with Date.getTime and read back with new
        // Date(long).
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, last_seen INTEGER NOT NULL,"
                + " missed_count INTEGER NOT NULL, state INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * The records the selection (a WHERE clause, with ? for each of the selection arguments)
     * matches; an empty selection matches all.
     */
    public List<BeaconRecord> getBeaconRecords(String selection, String[] selectionArgs) {
        List<BeaconRecord> records = new ArrayList<>();
        // The order of this projection fixes the indexes 0 to 3 read below, so reordering it means
        // changing those getters too.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"key", "last_seen", "missed_count", "state"},
                selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Index 1 is last_seen and index 0 is the key, matching the order of
                // BeaconRecord's constructor arguments.
                BeaconRecord record = new BeaconRecord(new Date(cursor.getLong(1)), cursor.getString(0));
                record.setMissedCount(cursor.getInt(2));
                record.setState(cursor.getInt(3));
                records.add(record);
            }
        } finally {
            // Closed in finally, so a failure while reading rows still releases the cursor.
            cursor.close();
        }
        return records;
    }

    public void save(BeaconRecord record) {
        ContentValues values = new ContentValues();
        values.put("key", record.getKey());
        // getLastSeen must not be null here, since getTime is called on it.
        values.put("last_seen", record.getLastSeen().getTime());
        values.put("missed_count", record.getMissedCount());
        values.put("state", record.getState());
        // CONFLICT_REPLACE removes the row with the same key before inserting. For example, saving
        // key ABC twice leaves one row holding the second values.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
