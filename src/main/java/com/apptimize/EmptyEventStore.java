/*
 * An EventStore with nothing in it: readString and getLastRecord give null, getCount gives 0, and
 * markSuccessful and close do nothing, so callers can run their usual begin, mark and close steps
 * against it unchanged.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmptyEventStore implements EventStore {

    final DatabaseManager databaseManager;
    
    public EmptyEventStore(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    @Override
    public String readString(String key) {
        return null;
    }

    @Override
    public List<JSONObject> getRecords() {
        // A new list on every call, so a caller that adds to it affects no one else.
        return new ArrayList<JSONObject>();
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public JSONObject getLastRecord() {
        return null;
    }

    @Override
    public void markSuccessful() {

    }

    @Override
    public void close() {

    }
}
