package com.apptimize;

// An object whose state is kept in step across the app's processes: its checksum, reload, persist and report.
interface SyncedState {
    // Checksum of the current state, equal in every process that holds the same state.
    long getChecksum();

    // Reloads the state from storage.
    void reset();

    // Writes the state to storage.
    void flushPending();

    // Tells the other processes the checksum of the current state.
    void reportChecksum();
}
