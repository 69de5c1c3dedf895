package com.apptimize;

// Switches for the SDK's own debugging output; both are off unless a test or a debug build turns them on.
class DebugSettings {
    // DebugLogger writes its trace file only while this is on.
    static volatile boolean loggingEnabled = false;
    // EventRecorder also logs the details of each error while this is on.
    static volatile boolean logDetails = false;
}
