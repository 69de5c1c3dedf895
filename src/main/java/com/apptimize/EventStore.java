package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Access to the stored event records.
 */
public interface EventStore {
    /**
     * Mark the current transaction as successful.
     */
    void markSuccessful();

    /**
     * End the current transaction.
     */
    void close();

    /**
     * Retrieve the value of the supplied key from the store.
     */
    String readString(String key);

    /**
     * @return The event records from the store.
     */
    List<JSONObject> getRecords();

    /**
     * Reads out the current number of events in the store.
     */
    int getCount();

    /**
     * Retrieves the newest event record in the store.
     *
     * @return The JSON data in the newest event record in the store, if there is
     * one.  Otherwise, a null will be returned.
     */
    JSONObject getLastRecord();
}
