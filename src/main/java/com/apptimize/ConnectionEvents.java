/*
 * Holds the static hook onReady; the private constructor allows no instances.
 */
package com.apptimize;

/**
 * Static hook run when the dashboard server says it is ready; nothing else in the SDK listens for it.
 */
final class ConnectionEvents {
    private ConnectionEvents() {
    }

    static void onReady() {
    }
}
