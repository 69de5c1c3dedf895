/*
 * Messages that arrive with a null source are dropped; the source is only checked and never passed
 * on.
 */
package com.apptimize;

// The recorder's message endpoint: a message handed to it is recorded as a MESSAGE diagnostic event.
class RecorderEndpoint {
    final EventRecorder recorder;

    RecorderEndpoint(EventRecorder recorder) {
        this.recorder = recorder;
    }

    void handle(Object source, String message) {
        if (source != null) {
            recorder.recordMessage(message);
        }
    }
}
