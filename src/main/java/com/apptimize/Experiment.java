/*
 * Holds the fields shared by code-block and variable experiments, and fromJson picks the subclass:
 * a "method" key yields a TestMethodSpec, anything else a ValueExperiment. Only "name" is
 * required; the other strings default to null and useDefault to false.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// What a variant gives one code block or variable: {"name","type","useDefault", then "value"/"elementType" or "method"}.
abstract class Experiment implements Node {
    final String name;
    final String type;
    final boolean useDefault;

    Experiment(String name, String type, boolean useDefault) {
        this.name = name;
        this.type = type;
        this.useDefault = useDefault;
    }

    static Experiment fromJson(JSONObject json, ScopedTaskRunner context) throws JSONException {
        String name = json.getString("name");
        String type = json.optString("type", null);
        boolean useDefault = json.optBoolean("useDefault", false);
        if (json.has("method")) {
            // The method branch passes null as the last argument and ignores any "value" in the
            // JSON.
            return new TestMethodSpec(name, json.getString("method"), useDefault, type, null);
        }
        return new ValueExperiment(name, type, useDefault, JsonConverter.toJavaObject(json.opt("value")),
                                   json.optString("elementType", null));
    }

    /**
     * Writes only the shared fields; a null type drops its key instead of writing a null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("type", type);
        json.put("useDefault", useDefault);
        return json;
    }

    String getName() {
        return name;
    }

    String getType() {
        return type;
    }

    boolean usesDefaultValue() {
        return useDefault;
    }

    abstract Object getValue();

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
