/*
 * A HashMap that starts with a single "message" entry holding the given text; more entries can be
 * put later.
 */
package com.apptimize;

import java.util.HashMap;

// The properties of a diagnostic event that carries a message.
class MessageInfoMap extends HashMap<String, Object> {
    MessageInfoMap(EventRecorder recorder, String message) {
        put("message", message);
    }
}
