/*
 * Condition operators whose constant names double as their wire strings, looked up by exact name.
 */
package com.apptimize;

// The operators of a targeting rule condition; the wire name is the constant's name.
enum Operator {
    equal, notEqual, regex, notRegex, greaterThan, greaterThanOrEqual, lessThan, lessThanOrEqual, isTrue,
    matchesObject, inList, notInList, anyOf, and, or, not, undetermined, determined,
    isNull, isNotNull, exists, notExists, knownOperator, unknownOperator, unknown;

    // The operator with the given wire name, or unknown.
    static Operator fromString(String name) {
        // The lookup is a linear, case-sensitive scan: "equal" gives equal, while "Equal" or null
        // gives unknown, because name().equals(null) is false.
        for (Operator operator : values()) {
            if (operator.name().equals(name)) {
                return operator;
            }
        }
        return unknown;
    }
}
