/*
 * Immutable pair of start and end ints, read from and written to a JSON object that uses the same
 * two keys.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A slice [start, end) of the cohort bucket space ({"start":int,"end":int}).
class BucketRange {
    private final int start;
    private final int end;

    BucketRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Both keys are required: getInt throws JSONException if either one is missing or is not a
     * number.
     */
    static BucketRange fromJson(JSONObject json) throws JSONException {
        return new BucketRange(json.getInt("start"), json.getInt("end"));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("start", start).put("end", end);
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }
}
