/*
 * The main looper is checked for null before its thread is read. The worker's id is added either
 * way, and the set keeps only one id if the two match.
 */
package com.apptimize;

import android.os.Looper;

import java.util.HashSet;

// The ids of the threads whose stacks an ANR report puts first: the main thread and the SDK's worker.
class AnrTraceRequest extends HashSet<Long> {
    AnrTraceRequest() {
        if (Looper.getMainLooper() != null) {
            add(Looper.getMainLooper().getThread().getId());
        }
        add(TaskDispatcher.getWorkerThreadId());
    }
}
