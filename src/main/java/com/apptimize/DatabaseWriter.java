/*
 * Adds event insertion and removal to a DatabaseTransaction by passing its own database to the
 * manager, so both run inside that transaction.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A database transaction that can also insert and remove event records.
class DatabaseWriter extends DatabaseTransaction implements EventWriter {
    DatabaseWriter(DatabaseManager manager) {
        super(manager);
    }

    @Override
    public void insert(JSONObject record) {
        manager.insert(database, record);
    }

    @Override
    public void removeRecords(List<JSONObject> records) {
        manager.removeRecords(database, records);
    }
}
