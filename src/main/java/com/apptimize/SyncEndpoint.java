/*
 * Declares what both ends of cross-process sync share: a Messenger that addresses the end, a hook
 * that takes incoming sync data, and a hook that sends an update to the other ends.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

// Base of the process sync router and its clients: each end has a Messenger, takes sync data and broadcasts updates.
abstract class SyncEndpoint {
    abstract Messenger getMessenger();

    abstract void handleSyncData(Message msg);

    abstract void broadcastUpdate(Message msg);
}
