/*
 * Equality helpers for attribute values: Numbers of different boxed types compare by their double
 * value, and everything else compares by equals, with nulls handled.
 */
package com.apptimize;

import java.util.Map;

// Number helpers: comparisons that treat numbers of different boxed types by their value.
class NumberUtils {
    /** Whether two values are equal, numbers compared by value (used to match view descriptors). */
    static boolean matches(Object a, Object b) {
        // Integer 1 and Double 1.0 both become 1.0 and so match. NaN never matches, not even
        // itself, because NaN == NaN is false.
        if (a instanceof Number && b instanceof Number) {
            // Longs beyond 2^53 can round to the same double, so 9007199254740993L matches
            // 9007199254740992L.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }

    /** Whether two Integers are equal, either may be null. */
    static boolean areEqual(Integer a, Integer b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Whether the two maps hold the same keys with equal values, numbers compared by value. */
    static boolean sameValues(Map<String, Object> a, Map<String, Object> b) {
        if (a == b) {
            return true;
        }
        // If the sizes are equal and every key of a is found in b, the two key sets are the same.
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : a.entrySet()) {
            // containsKey tells a missing key apart from a key mapped to null, which get alone
            // cannot do.
            if (!b.containsKey(entry.getKey())) {
                return false;
            }
            Object x = entry.getValue();
            Object y = b.get(entry.getKey());
            if (x instanceof Number && y instanceof Number) {
                if (((Number) x).doubleValue() != ((Number) y).doubleValue()) {
                    return false;
                }
            } else if (x == null ? y != null : !x.equals(y)) {
                return false;
            }
        }
        return true;
    }
}
