/*
 * A single method that turns an entry into a JSONObject and may throw JSONException.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// An entry that DebugLogger.logList can write as JSON.
interface LoggableEntry {
    JSONObject toJson() throws JSONException;
}
