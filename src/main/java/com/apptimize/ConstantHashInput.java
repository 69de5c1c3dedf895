/*
 * A hash input with a fixed string; toJson writes it with the kind "constant" under the KIND and
 * VALUE names that HashInput defines.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// A constant salt fed into a cohort's bucketing hash.
class ConstantHashInput extends HashInput {
    private final String value;

    ConstantHashInput(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }

    @Override
    JSONObject toJson() throws JSONException {
        return new JSONObject().put(KIND, "constant").put(VALUE, value);
    }
}
