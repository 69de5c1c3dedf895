/*
 * Parses one stored enrollment into its key, Enrollment and Experiment list. Enrollment.fromJson
 * and Experiment.fromJson get null as their second argument.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A stored enrollment of the older state form: {"key","variant":{...},"values":[...]}.
class VariantRecord {
    final String key;
    final Enrollment variant;
    final List<Experiment> values;

    VariantRecord(String key, Enrollment variant, List<Experiment> values) {
        this.key = key;
        this.variant = variant;
        this.values = values;
    }

    static VariantRecord fromJson(JSONObject json) throws JSONException {
        List<Experiment> values = new ArrayList<Experiment>();
        JSONArray valuesJson = json.optJSONArray("values");
        // A missing "values" array gives an empty list. A missing "key" or "variant" throws
        // JSONException, so the whole record fails.
        for (int i = 0; valuesJson != null && i < valuesJson.length(); i++) {
            values.add(Experiment.fromJson(valuesJson.getJSONObject(i), null));
        }
        return new VariantRecord(json.getString("key"), Enrollment.fromJson(json.getJSONObject("variant"), null), values);
    }
}
