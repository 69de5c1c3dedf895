/*
 * fromJson dispatches on the kind field. A constant needs a string value, a userId reads nothing
 * else, and anything else, including a missing kind, becomes an OtherHashInput. That wrapper hands
 * back its original JSON from toJson, so unknown inputs survive a round trip.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One input of a cohort's bucketing hash: a constant salt or the user id.
abstract class HashInput {
    static final String KIND = "kind";
    static final String VALUE = "value";

    // {"kind":"constant","value":salt} or {"kind":"userId"}; any other kind is kept and fails at hashing.
    static HashInput fromJson(JSONObject json) throws JSONException {
        // optString means a missing kind does not throw here.
        String kind = json.optString(KIND);
        if ("constant".equals(kind)) {
            // getString throws JSONException when a constant has no value.
            return new ConstantHashInput(json.getString(VALUE));
        }
        if ("userId".equals(kind)) {
            return new UserIdHashInput();
        }
        return new OtherHashInput(json);
    }

    abstract JSONObject toJson() throws JSONException;

    // A hash input of a kind this code does not know.
    static class OtherHashInput extends HashInput {
        private final JSONObject json;

        OtherHashInput(JSONObject json) {
            this.json = json;
        }

        @Override
        JSONObject toJson() {
            // Returns the held object itself, so a change to the result also changes this input.
            return json;
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }
}
