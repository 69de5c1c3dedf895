/*
 * Parses decimal text into a Long; malformed or null text throws NumberFormatException.
 */
package com.apptimize;

final class LongParser implements ValueResolver<Long> {
    @Override
    public Long resolve(String value) {
        return Long.valueOf(value);
    }
}
