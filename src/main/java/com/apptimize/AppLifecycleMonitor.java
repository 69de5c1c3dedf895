/*
 * Adds only isBackground to what ResultCallback already declares.
 */
package com.apptimize;

// Knows whether the app is in the background, and takes ActivityLifecycleListeners (ActivityTracker).
interface AppLifecycleMonitor extends ResultCallback {
    boolean isBackground();
}
