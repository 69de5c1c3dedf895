/*
 * A JSONObject filled in its constructor with the rule's index and its result against the context.
 * The result is true, false, or JSONObject.NULL when the rule can't be decided, and a
 * JSONException from put goes to the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the rule results that SyncManager.sendEvents sends: a rule's index and how it evaluates on this device.
 */
class MessageEntry extends JSONObject {
    MessageEntry(SyncManager syncManager, Long index, IndexedRule rule, EvalContext context) throws JSONException {
        put("index", index);
        Boolean result = rule.evaluate(context);
        // JSONObject.NULL is used because putting a Java null removes the key instead of writing
        // null.
        put("result", result == null ? JSONObject.NULL : result);
    }
}
