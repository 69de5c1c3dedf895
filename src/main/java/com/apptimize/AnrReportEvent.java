/*
 * A map with exactly the keys reason and stacks, holding the constructor's arguments, nulls
 * included.
 */
package com.apptimize;

import java.util.HashMap;

// The properties of the ANR event: which thread was blocked, and the thread stacks.
class AnrReportEvent extends HashMap<String, Object> {
    AnrReportEvent(String reason, String stacks) {
        put("reason", reason);
        put("stacks", stacks);
    }
}
