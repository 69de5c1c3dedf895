/*
 * Immutable carrier of five layout values, all fixed in the constructor: two int array figures, a
 * long field offset, a long method offset and an int address size.
 */
package com.apptimize;

// The memory layout figures that NativeInitTask hands to the native hook engine.
class UnsafeOffsets {
    final int arrayBaseOffset;
    final int arrayIndexScale;
    final long fieldOffset;
    final long methodOffset;
    final int addressSize;

    UnsafeOffsets(int arrayBaseOffset, int arrayIndexScale, long fieldOffset, long methodOffset, int addressSize) {
        this.arrayBaseOffset = arrayBaseOffset;
        this.arrayIndexScale = arrayIndexScale;
        this.fieldOffset = fieldOffset;
        this.methodOffset = methodOffset;
        this.addressSize = addressSize;
    }
}
