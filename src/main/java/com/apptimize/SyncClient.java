package com.apptimize;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

// The sync client of one process: binds the sync service, forwards this process's messages to the router
// and handles the router's messages.
class SyncClient extends SyncEndpoint {
    static final String tag = SyncClient.class.getSimpleName();

    // Told whether the cross-process lock was granted.
    interface LockListener {
        void onForeground();

        void onBackground();
    }

    // the router's Messenger, null while unbound
    Messenger routerMessenger;
    boolean disabled;
    LockListener listener;
    final SyncHub hub;

    private final Context context;
    private final SyncClientHandler handler;
    private final Messenger selfMessenger;
    private final List<Message> pending = new ArrayList<Message>();
    private boolean bound;

    SyncClient(SyncHub hub, Context context) {
        this.hub = hub;
        this.context = context;
        this.handler = new SyncClientHandler(this, LooperHolder.create().getLooper());
        this.selfMessenger = new Messenger(handler);
    }

    @Override
    Messenger getMessenger() {
        return selfMessenger;
    }

    synchronized void bind() {
        if (!bound) {
            bound = context.bindService(new Intent(context, ApptimizeService.class),
                    new MessengerConnection(this), Context.BIND_AUTO_CREATE);
        }
    }

    // Registers this process with the router.
    void onServiceBound() {
        Message register = Message.obtain();
        register.what = 1;
        Bundle data = new Bundle();
        data.putInt(ProcessSyncRouter.keys[4], android.os.Process.myPid());
        register.setData(data);
        register.replyTo = selfMessenger;
        handler.post(new ForwardMessageTask(this, register));
    }

    synchronized void onServiceLost() {
        routerMessenger = null;
        bound = false;
    }

    @Override
    void handleSyncData(Message msg) {
        msg.what = 2;
        handler.post(new ForwardMessageTask(this, msg));
    }

    @Override
    void broadcastUpdate(Message msg) {
        msg.what = 3;
        handler.post(new ForwardMessageTask(this, msg));
    }

    // Asks the router for the cross-process lock; the answer goes to the listener.
    void requestLock() {
        Message msg = Message.obtain();
        msg.what = 4;
        msg.arg1 = android.os.Process.myPid();
        msg.replyTo = selfMessenger;
        handler.post(new ForwardMessageTask(this, msg));
    }

    void releaseLock() {
        Message msg = Message.obtain();
        msg.what = 5;
        msg.arg1 = android.os.Process.myPid();
        handler.post(new ForwardMessageTask(this, msg));
    }

    // Disables the SDK in every process.
    void disableAll() {
        Message msg = Message.obtain();
        msg.what = 6;
        handler.post(new ForwardMessageTask(this, msg));
    }

    // Sends a message to the router, or keeps it until the service is bound.
    void route(Message msg) {
        pending.add(msg);
        Messenger router = routerMessenger;
        if (router == null) {
            return;
        }
        for (Message m : pending) {
            try {
                router.send(m);
            } catch (RemoteException e) {
                Logger.error(tag, tag, e);
            }
        }
        pending.clear();
    }

    // A change notice from the router: the key and the checksum it has now.
    void onChangeNotice(Message msg) {
        Bundle data = msg.getData();
        check(data.getString(ProcessSyncRouter.keys[3]), data.getLong(ProcessSyncRouter.keys[2]));
    }

    // An update broadcast by a process, or replayed to this one when it registered.
    void onUpdate(Message msg) {
        Bundle data = msg.getData();
        check(data.getString(ProcessSyncRouter.keys[11]), data.getLong(ProcessSyncRouter.keys[12]));
    }

    // The router acknowledged the registration.
    void onRegistered() {
        Logger.debug(tag, tag);
    }

    private void check(String key, long checksum) {
        Bridge bridge = hub.bridgeFor(key);
        if (bridge != null) {
            handler.post(new ChecksumTask(this, key, checksum, bridge.target.getChecksum()));
        }
    }
}
