/*
 * Ordinals follow the declaration order: INITIAL is 0 and BACKGROUND is 3.
 */
package com.apptimize;

// ActivityTracker's state: BACKGROUND_PENDING while the background timer runs.
enum AppState {
    INITIAL, FOREGROUND, BACKGROUND_PENDING, BACKGROUND
}
