/*
 * Implementations may return empty lists; Enrollment always does, leaving it nothing of its own to
 * check.
 */
package com.apptimize;

import java.util.List;

// A node with targeting rules (all must match) and override rules (any one lets the node through).
interface Evaluable {
    List<RuleCondition> getPrimaryRules();

    List<RuleCondition> getSecondaryRules();
}
