/*
 * ASYNC, SYNC and MAIN_THREAD are the only choices a post can take.
 */
package com.apptimize;

/**
 * How TaskDispatcher.post runs a task.
 */
public enum DispatchMode {
    ASYNC, SYNC, MAIN_THREAD
}
