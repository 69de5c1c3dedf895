/*
 * Opens a version-1 SQLite database holding an events table of JSON text rows, ordered by an
 * autoincrement id, and a kv table with one value per key. Every query method takes the open
 * SQLiteDatabase from its caller, such as a DatabaseWriter, so the work runs in that caller's
 * transaction; beginTransaction and writer create those wrappers.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The SDK's SQLite database: a table of stored event records and a key/value table.
class DatabaseManager extends SQLiteOpenHelper {
    static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Volatile, so a change made on one thread is seen on other threads without locking.
     */
    volatile boolean opening;

    DatabaseManager(Context context, String fileName) {
        // Version 1 with no cursor factory; onUpgrade does nothing.
        super(context, fileName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
        db.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens the database now (on this thread), so that later accesses do not wait for it. */
    void initialize() {
        new DatabaseSetupTask(this).run();
    }

    /** A transaction on the database, or a store that holds nothing when the database cannot be opened. */
    EventStore beginTransaction() {
        try {
            return new DatabaseWriter(this);
        } catch (RuntimeException e) {
            // Only a RuntimeException raised while opening leads to the empty store.
            Logger.error(TAG, "Could not open the database; nothing is stored", e);
            return new EmptyEventStore(this);
        }
    }

    /** A write transaction on the event table. */
    EventWriter writer() {
        // Unlike beginTransaction, this lets a failure to open the database reach the caller.
        return new DatabaseWriter(this);
    }

    String readString(SQLiteDatabase db, String key) {
        Cursor cursor = db.query("kv", new String[] {"value"}, "key = ?", new String[] {key}, null, null, null);
        try {
            // Gives null when no row has the key.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    void writeString(SQLiteDatabase db, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // REPLACE on a duplicate key swaps the old row for the new one, which keeps one value per
        // key.
        db.insertWithOnConflict("kv", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    List<JSONObject> getRecords(SQLiteDatabase db) {
        List<JSONObject> records = new ArrayList<JSONObject>();
        // Rows come oldest first by id, and rows that are not JSON are skipped but stay in the
        // table.
        Cursor cursor = db.query("events", new String[] {"json"}, null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                JSONObject record = parse(cursor.getString(0));
                if (record != null) {
                    records.add(record);
                }
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    int getCount(SQLiteDatabase db) {
        // Counts every row, unparsable ones included, so the count can exceed the size of the
        // getRecords list.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM events", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The newest event record, or null if there is none. */
    JSONObject getLastRecord(SQLiteDatabase db) {
        Cursor cursor = db.query("events", new String[] {"json"}, null, null, null, null, "id DESC", "1");
        try {
            // An unparsable newest row gives null even when older rows parse.
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    void insert(SQLiteDatabase db, JSONObject record) {
        ContentValues values = new ContentValues();
        values.put("json", record.toString());
        db.insert("events", null, values);
    }

    /** Removes, for each given record, the oldest stored record with the same JSON. */
    void removeRecords(SQLiteDatabase db, List<JSONObject> records) {
        for (JSONObject record : records) {
            // Matching is on the record's text, so the given object must serialize exactly as it
            // was stored. Example: identical records stored with ids 4 and 9 and one removal
            // delete id 4 and keep id 9.
            db.execSQL("DELETE FROM events WHERE id = (SELECT id FROM events WHERE json = ? ORDER BY id LIMIT 1)",
                       new Object[] {record.toString()});
        }
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Logger.error(TAG, "Skipping a stored record that is not JSON", e);
            return null;
        }
    }
}
