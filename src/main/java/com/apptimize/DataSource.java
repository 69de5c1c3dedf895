/*
 * Owns one DatabaseManager for a file name and hands it out either as it is or after an attempt to
 * open it.
 */
package com.apptimize;

import android.content.Context;

// One of the SDK's database files: opened at start-up, then read and written through its DatabaseManager.
class DataSource {
    private final DatabaseManager database;

    DataSource(Context context, String fileName) {
        this.database = new DatabaseManager(context, fileName);
    }

    /** The database, as it is (start-up opens it with initialize()). */
    DatabaseManager getDatabase() {
        return database;
    }

    /** The database, opened first if start-up has not opened it yet (a failure shows at the first access). */
    DatabaseManager load() {
        try {
            // Only a RuntimeException is caught and logged, and the manager is returned either
            // way.
            database.getWritableDatabase();
        } catch (RuntimeException e) {
            Logger.error(DatabaseManager.TAG, "Could not open the database", e);
        }
        return database;
    }
}
