/*
 * Both values are strings: the exception's fully qualified class name, and its message through
 * String.valueOf, so a null message becomes the text "null".
 */
package com.apptimize;

import java.util.HashMap;

// The properties of a diagnostic event that reports an exception: its class and message.
class ErrorInfoMap extends HashMap<String, Object> {
    ErrorInfoMap(EventRecorder recorder, Exception error) {
        put("exception", error.getClass().getName());
        put("message", String.valueOf(error.getMessage()));
    }
}
