/*
 * Couples a lock with its per-thread state, which is created with a reference to this lock when
 * the lock is built.
 */
package com.apptimize;

// A lock that keeps a ThreadContext for each thread that uses it.
class SyncLock {
    final PerThreadState state = new PerThreadState(this);
}
