/*
 * Each thread gets its own Boolean starting at FALSE, so a thread that never set it reads false,
 * never null.
 */
package com.apptimize;

/**
 * ScopedTaskRunner's per-thread "inside a scope" flag, false until entered.
 */
final class FlagThreadLocal extends ThreadLocal<Boolean> {
    final ScopedTaskRunner owner;

    FlagThreadLocal(ScopedTaskRunner owner) {
        this.owner = owner;
    }

    @Override
    protected Boolean initialValue() {
        return Boolean.FALSE;
    }
}
