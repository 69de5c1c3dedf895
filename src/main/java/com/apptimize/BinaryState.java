/*
 * Holds one log tag, which is the class's simple name; the private constructor allows no
 * instances.
 */
package com.apptimize;

/**
 * Owner of the two-state code table BinaryStateObject; holds its log tag.
 */
final class BinaryState {
    static final String TAG = BinaryState.class.getSimpleName();

    private BinaryState() {
    }
}
