/*
 * Serializes only its kind marker under HashInput's KIND key; the id itself is not written.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// The user's id fed into a cohort's bucketing hash.
class UserIdHashInput extends HashInput {
    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put(KIND, "userId");
    }
}
