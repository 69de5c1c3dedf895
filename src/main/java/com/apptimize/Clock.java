/*
 * Gives the wall-clock time and the time since boot, both in milliseconds, from the platform
 * clocks.
 */
package com.apptimize;

import android.os.SystemClock;

/**
 * Time source.
 */
public class Clock {
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
