package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Keeps, for the current session, the first outcome of each of the metadata's session conditions.
class SessionTracker {
    private final Map<String, Boolean> session = new HashMap<String, Boolean>();

    synchronized void update(Map<String, RuleCondition> rules, EvalContext context) {
        for (Map.Entry<String, RuleCondition> rule : rules.entrySet()) {
            if (!session.containsKey(rule.getKey())) {
                Boolean outcome = rule.getValue().evaluate(context);
                if (outcome != null) {
                    session.put(rule.getKey(), outcome);
                }
            }
        }
    }

    synchronized Map<String, Boolean> getSession() {
        return Collections.unmodifiableMap(new HashMap<String, Boolean>(session));
    }

    // Starts a new session.
    synchronized void clear() {
        session.clear();
    }
}
