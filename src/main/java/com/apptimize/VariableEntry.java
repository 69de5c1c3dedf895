/*
 * Builds the JSON record directly into itself. A null value is written as JSONObject.NULL so that
 * "value" is still present; other values go through JSONObject.wrap.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One code-declared dynamic variable as the dashboard sees it: name, type and default value.
 */
class VariableEntry extends JSONObject {
    VariableEntry(SyncManager syncManager, ApptimizeVar<?> variable, String type, Object value) throws JSONException {
        put("name", ApptimizeVarUtil.getName(variable));
        put("type", type);
        put("value", value == null ? JSONObject.NULL : JSONObject.wrap(value));
    }
}
