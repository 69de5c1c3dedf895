/*
 * Adds insert and bulk removal to the store's reads, so one transaction can both read and change
 * rows.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A write transaction on the event table.
interface EventWriter extends EventStore {
    void insert(JSONObject record);

    void removeRecords(List<JSONObject> records);
}
