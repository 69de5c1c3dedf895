/*
 * The constructor takes the value before the key; the key becomes a StringCriterion compared with
 * equal.
 */
package com.apptimize;

// The condition "attribute key equals value" that a declarative rule stands for.
class ValueCondition extends RuleCondition {
    ValueCondition(String value, String key) {
        super(RuleCondition.ValueType.stringOrNumber, new StringCriterion(key), Operator.equal, value, null);
    }
}
