package com.apptimize;

// The state that a SyncLock keeps for one thread.
class ThreadContext {
}
