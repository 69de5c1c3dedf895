/*
 * TAG is this class's simple name, and the private constructor stops instances from being made.
 */
package com.apptimize;

/**
 * Log tags shared by classes that have none of their own.
 */
final class LogTags {
    static final String TAG = LogTags.class.getSimpleName();

    private LogTags() {
    }
}
