/*
 * Base for events with a millisecond time stamp and a duration; subclasses supply the key and
 * write their own fields into a JSONObject. flowFlag is one static shared by all instances.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// An event measured at a time stamp with a duration; subclasses add their fields under their key.
abstract class MeasuredEvent {
    static boolean flowFlag;

    final long timestampMs;
    final double duration;

    MeasuredEvent(long timestampMs, double duration) {
        this.timestampMs = timestampMs;
        this.duration = duration;
    }

    protected abstract void writeFields(JSONObject jsonObject) throws JSONException;

    protected abstract String getKey();
}
