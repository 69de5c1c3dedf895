/*
 * It has only static members. Availability is read from a volatile flag without locking, so it is
 * visible across threads.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Front of the native method-hook engine; until the engine has started, hooking reports itself unavailable. */
class HookEngine {
    // Set once the native hook engine has started.
    static volatile boolean hookingAvailable;

    /** Whether method hooks can be installed. */
    static boolean isHookingAvailable() {
        return hookingAvailable;
    }

    static boolean registerHook(Method method, PropertyHook hook) {
        // This does not check hookingAvailable, so callers must check isHookingAvailable first.
        return MethodInvoker.registerHook(method, hook);
    }
}
