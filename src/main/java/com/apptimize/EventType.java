/*
 * getName() is name(), so each diagnostic event is sent under its exact constant name, e.g.
 * SYNC_CONFLICT.
 */
package com.apptimize;

// The SDK's own diagnostic events; each is recorded once by EventRecorder and sent under getName().
public enum EventType {
    ANR,
    CACHE_RECORD,
    CLASS_NOT_FOUND,
    DEBUG_CERTIFICATE,
    DEVICE_STATUS,
    ERROR,
    ERROR_DETAILS,
    INVALID_SYNC_MESSAGE,
    MESSAGE,
    SDK_DETECTED,
    SYNC_CONFLICT,
    VARIABLE_TYPE_MISMATCH;

    public String getName() {
        return name();
    }
}
