/*
 * Parses a JSON array into an unmodifiable list of BucketRange and writes it back in the same
 * order; empty() gives a set with no ranges.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The bucket ranges a test takes in; an element that is not a range is skipped.
class BucketRangeSet {
    private final List<BucketRange> ranges;

    private BucketRangeSet(List<BucketRange> ranges) {
        // The list is wrapped as a read-only view, so callers of getRanges cannot add or remove
        // ranges.
        this.ranges = Collections.unmodifiableList(ranges);
    }

    static BucketRangeSet empty() {
        return new BucketRangeSet(new ArrayList<BucketRange>());
    }

    static BucketRangeSet fromJsonArray(JSONArray array) throws JSONException {
        List<BucketRange> ranges = new ArrayList<BucketRange>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Elements that are not objects, or that lack either key, are dropped:
            // [{"start":0,"end":50}, 7, {"start":10}] yields one range. A present key with a
            // non-numeric value still throws from BucketRange.fromJson.
            if (json != null && json.has("start") && json.has("end")) {
                ranges.add(BucketRange.fromJson(json));
            }
        }
        return new BucketRangeSet(ranges);
    }

    JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (BucketRange range : ranges) {
            array.put(range.toJson());
        }
        return array;
    }

    List<BucketRange> getRanges() {
        return ranges;
    }
}
