/*
 * All three callbacks follow the same steps. When a guard exists and reports disabled, the call is
 * dropped silently. Otherwise it is forwarded, and any RuntimeException is caught and logged with
 * the listener's string form, so a failing listener never reaches ActivityTracker's caller. Errors
 * that are not RuntimeExceptions still propagate.
 */
package com.apptimize;

import android.app.Activity;

// Hands ActivityTracker's calls to a listener while the SDK is enabled, and logs what the listener throws.
class GuardedActivityListener implements ActivityLifecycleListener {
    private static final String TAG = GuardedActivityListener.class.getSimpleName();

    private final CrashGuard guard;
    private final ActivityLifecycleListener listener;

    GuardedActivityListener(CrashGuard guard, ActivityLifecycleListener listener) {
        this.guard = guard;
        this.listener = listener;
    }

    /**
     * A null guard counts as enabled, so every call is forwarded.
     */
    private boolean disabled() {
        return guard != null && guard.isDisabled();
    }

    @Override
    public void onBackground() {
        if (disabled()) {
            return;
        }
        try {
            listener.onBackground();
        } catch (RuntimeException e) {
            // String.valueOf means a null listener is logged as "null" after the
            // NullPointerException is caught.
            Logger.error(TAG, String.valueOf(listener), e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (disabled()) {
            return;
        }
        try {
            listener.onActivityResumed(activity);
        } catch (RuntimeException e) {
            Logger.error(TAG, String.valueOf(listener), e);
        }
    }

    @Override
    public void onReturnToForeground(Activity activity) {
        if (disabled()) {
            return;
        }
        try {
            listener.onReturnToForeground(activity);
        } catch (RuntimeException e) {
            Logger.error(TAG, String.valueOf(listener), e);
        }
    }
}
