/*
 * Links one synced object to the other processes. invoke sends a local call to the hub's client,
 * with its arguments, the checksum it left and this process's id; replay runs a received call on
 * the local object by reflection and returns the new checksum. replay, acquire and release share
 * one lock, so a replay cannot interleave with a local caller that holds the bridge. Every acquire
 * must be followed by release on the same thread.
 */
package com.apptimize;

import android.os.Bundle;
import android.os.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

// Sends the named method calls of one synced object, with the checksum they leave, to the sync router,
// and replays the calls of other processes on the local copy.
class Bridge {
    static final String TAG = Bridge.class.getSimpleName();

    final SyncedState target;
    private final SyncHub hub;
    private final String key;
    private final Map<String, Method> methods;
    /**
     * Reentrant, so a thread that holds the bridge through acquire can still run replay without
     * blocking itself.
     */
    private final ReentrantLock lock = new ReentrantLock();

    // thread that replays a call; its own sends are not echoed back
    private volatile Thread replaying;

    Bridge(SyncedState target, SyncHub hub, String key, Map<String, Method> methods) {
        this.target = target;
        this.hub = hub;
        this.key = key;
        this.methods = methods;
    }

    // Replays a call reported by another process on the local copy and returns the local checksum after it.
    long replay(String method, Object[] args) {
        lock.lock();
        // The thread is marked before the call so that invoke, when reached from the replayed
        // method, returns at once instead of sending the call back out.
        replaying = Thread.currentThread();
        try {
            // An exception thrown by the method itself arrives wrapped, so its cause is logged;
            // either failure is logged with the bridge key, and the checksum is still returned
            // afterwards.
            methods.get(method).invoke(target, args);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, key, e);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, key, e.getCause());
        } finally {
            replaying = null;
            lock.unlock();
        }
        return target.getChecksum();
    }

    // Sends a local call and the checksum it left to the router.
    void invoke(String method, long checksum, Object... args) {
        // Only the replaying thread matches here, so local calls made on other threads during a
        // replay are still sent.
        if (replaying == Thread.currentThread()) {
            return;
        }
        Bundle data = new Bundle();
        data.putString(ProcessSyncRouter.keys[7], key);
        data.putString(ProcessSyncRouter.keys[10], method);
        data.putLong(ProcessSyncRouter.keys[9], checksum);
        data.putSerializable(ProcessSyncRouter.keys[6], args);
        data.putInt(ProcessSyncRouter.keys[5], android.os.Process.myPid());
        Message msg = Message.obtain();
        msg.setData(data);
        // The hub is readied before its client is used.
        hub.ensureReady();
        hub.client.handleSyncData(msg);
    }

    // Sends the checksum of the local state to every process.
    void sendChecksum(long checksum) {
        // Unlike invoke, only the key and the checksum are sent, and they go out as a broadcast
        // rather than as sync data.
        Bundle data = new Bundle();
        data.putString(ProcessSyncRouter.keys[11], key);
        data.putLong(ProcessSyncRouter.keys[12], checksum);
        Message msg = Message.obtain();
        msg.setData(data);
        hub.client.broadcastUpdate(msg);
    }

    /**
     * Takes the lock and returns the bridge so the caller can chain calls on it; release unlocks
     * it.
     */
    Bridge acquire() {
        lock.lock();
        return this;
    }

    // Persists the local state, reports its checksum and frees the bridge.
    void release() {
        // The unlock sits in finally, so a flush or report that throws still frees the lock.
        try {
            target.flushPending();
            target.reportChecksum();
        } finally {
            lock.unlock();
        }
    }
}
