/*
 * Holds the task runner and a log tag equal to the class's simple name, "ReflectionBridge".
 */
package com.apptimize;

// The SDK's side of the native hook engine: the runtime that NativeInitTask reports its failures to.
class ReflectionBridge {
    static final String LOG_TAG = ReflectionBridge.class.getSimpleName();

    final ScopedTaskRunner runtime;

    ReflectionBridge(ScopedTaskRunner runtime) {
        this.runtime = runtime;
    }
}
