/*
 * Holds a mutable start and end pair together with the bridge it belongs to.
 */
package com.apptimize;

class TimeSpan {
    final ReflectionBridge owner;
    long start, end;

    TimeSpan(ReflectionBridge owner, long start, long end) {
        this.owner = owner;
        this.start = start;
        this.end = end;
    }
}
