package com.apptimize;

// Thread stacks as AnrWatchdog formats them: the flagged threads in summary, all others in details.
class StacktraceInfo {
    final String summary;
    final String details;

    StacktraceInfo(String summary, String details) {
        this.summary = summary;
        this.details = details;
    }
}
