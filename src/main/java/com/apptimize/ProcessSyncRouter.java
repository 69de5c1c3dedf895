package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Routes messages between the processes that registered a messenger with it.
 */
class ProcessSyncRouter extends SyncEndpoint {
    
    //set of concurrently active processes
    private Set<Integer> activePids = new HashSet<Integer>();

    //messengers organized by pid
    private Map<Integer, Messenger> messengersByPid = new HashMap<Integer, Messenger>();

    //stored update bundles by version and key
    private Map<String, Bundle> pendingBundles = new HashMap<String, Bundle>();

    //router messenger visible to all
    private Messenger selfMessenger = null;

    private LooperHolder holder;

    //set once the clients have been told to pause
    private boolean paused = false;

    private final SyncHub hub;
    private final Context context;
    private final EventRecorder recorder;
    private final int pid;

    //pids that have reported each key
    private Map<String, Set<Integer>> pidsByKey = new HashMap<String, Set<Integer>>();

    //pid holding the lock, 0 when free
    private int currentSender = 0;

    public ProcessSyncRouter(SyncHub hub, Context context, EventRecorder recorder) {
        this.hub = hub;
        this.context = context;
        this.recorder = recorder;
        this.pid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        if (selfMessenger == null) {
            holder = LooperHolder.create();
            selfMessenger = new Messenger(new RouterHandler(this, holder.getLooper()));
        }
        return selfMessenger;
    }

    private Set<Integer> getPidsFor(String name) {
        if (pidsByKey.containsKey(name) == false) {
            pidsByKey.put(name,new HashSet<Integer>());
        }
        return pidsByKey.get(name);
    }

    static final String className = ProcessSyncRouter.class.getSimpleName();

    private void sendWithRetry(Messenger messenger, Message msg) {
        //retry
        boolean success = false;
        for (int i=0; i<3; i++) {
            success = true;
            try {
                messenger.send(Message.obtain(msg));
            } catch (RemoteException e) {
                //on API 15 and up, a transaction-too-large exception is retried after a short sleep
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && TransactionTooLargeHolder.exceptionType.isAssignableFrom(e.getClass())) {
                    success = false;
                    //sleep
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException s) {}                   
                } else {
                    Logger.error(className, keys[13], e);
                }
            }
            if (success) {
                break;
            }
        }       
    }

    /**
     * Registers a remote client
     * @param msg
     */
    public void handleRegister(Message msg) {
        int sendingPid = msg.getData().getInt(keys[4]);

        //store the remote messenger to be used for broadcasting
        activePids.add(sendingPid);
        messengersByPid.put(sendingPid,msg.replyTo);

        //acknowledge the registration
        Message ack = Message.obtain();
        ack.what = 4;
        sendWithRetry(msg.replyTo, ack);

        //if paused, pause the remote process too
        if (paused) {
            Message pause = Message.obtain();
            pause.what = 5;
            sendWithRetry(msg.replyTo, pause);
            return;
        }

        // Send the updates stored by broadcastUpdate()
        for (Map.Entry<String, Bundle> entry : pendingBundles.entrySet()) {
            Message propagatePending = Message.obtain();
            propagatePending.what = 2;
            propagatePending.setData(entry.getValue());
            sendWithRetry(msg.replyTo, propagatePending);
        }
    }

    @Override
    public void handleSyncData(Message msg) {

        //get fields
        Bundle data = msg.getData();
        String key = data.getString(keys[7]);
        String name = data.getString(keys[10]);
        long digest = data.getLong(keys[9]);
        Object[] args = (Object[])data.getSerializable(keys[6]);
        long localDigest;

        Bridge bridge = hub.bridgeFor(key);
        final int senderPid = data.getInt(keys[5]);

        getPidsFor(key).add(senderPid);

        //start a change task if this was the first time this key was reported and the two digests conflict
        if (senderPid != pid) {
            localDigest = bridge.replay(name, args);

            if (getPidsFor(key).size() == 1) {
                if (digest != localDigest) {
                    //since this was the first time this key was received, add our pid too
                    getPidsFor(key).add(pid);

                    Logger.warn(className, String.format(keys[8],name,key,Arrays.toString(args),digest,localDigest));

                    recorder.recordEvent(EventType.SYNC_CONFLICT,new SyncConflictDetails(this,key,name,args,digest,localDigest));
                }
            }
        }

        //release
        bridge.acquire().release();
    }

    /**
     * @see SyncEndpoint#broadcastUpdate(Message)
     */
    @Override
    public void broadcastUpdate(Message msg) {
        Message response = Message.obtain(msg);
        response.what = 2;

        //drop dead processes first
        pruneDeadProcesses();

        //we will broadcast to all
        for (Map.Entry<Integer, Messenger> entry : messengersByPid.entrySet()) {
            sendWithRetry(entry.getValue(), response);
        }

        //save the update so we can later notify newly registered pids
        Bundle bundle = msg.getData();
        String key = bundle.getString(keys[11]);
        long version = bundle.getLong(keys[12]);
        String storedAddress = version + key;

        pendingBundles.put(storedAddress,bundle);
    }

    /**
     * Grants the lock to the sender if it is free or already held by the sender
     * @param msg
     */
    final void handleRequest(Message msg) {
        Message response = Message.obtain();
        response.what = 3;

        //lock queue if not locked
        response.arg1 = 0;

        if (currentSender == msg.arg1 || currentSender == 0) {
            currentSender = msg.arg1;
            response.arg1 = 1;
        }

        sendWithRetry(msg.replyTo, response);
    }

    /**
     * Releases the lock if it is held by the sender
     * @param msg
     */
    final void handleRelease(Message msg) {
        if (currentSender == msg.arg1) {
            currentSender = 0;
        }
    }

    /**
     * Marks the router as paused and signals every client to pause
     */
    final void pauseAll() {
        if (!paused) {
            paused = true;

            //pause messages
            Message pause = Message.obtain();
            pause.what = 5;

            //broadcast pause to all
            for (Map.Entry<Integer, Messenger> entry : messengersByPid.entrySet()) {
                sendWithRetry(entry.getValue(), pause);
            }
        }
    }

    /**
     * Clean dead processes prior to updating clients
     */
    private void pruneDeadProcesses() {
        ActivityManager am = (ActivityManager)context.getSystemService(keys[1]);
        //if there was an error the api, don't bother
        List<ActivityManager.RunningAppProcessInfo> infos = am == null ? null : am.getRunningAppProcesses();

        if (infos == null) {
            Logger.warn(className, keys[0]);
            return;
        }
        Set<Integer> actualPids = new HashSet<Integer>();

        for (ActivityManager.RunningAppProcessInfo info : infos) {
            actualPids.add(info.pid);
        }

        //remove all pids which are no longer running
        Iterator<Integer> iter = activePids.iterator();

        while (iter.hasNext()) {
            Integer activePid = iter.next();

            if (actualPids.contains(activePid) == false) {
                //remove process
                iter.remove();

                //remove its messenger
                messengersByPid.remove(activePid);

                //free the lock it held
                if (activePid == currentSender) {
                    currentSender = 0;
                }
            }
        }
    }

    /**
     *
     * @param pid the pid in question
     * @param key the key in question
     * @return true, if pid is the only process that has broadcast the key
     */
    private boolean isOnlyHolder(int pid, String key) {
        return (getPidsFor(key).size() == 1 && getPidsFor(key).contains(pid));
    }

    /**
     * Sends a message to clients to let them know that a key has been updated.  Note,
     * prior to reporting, we need to check which processes should be notified...
     *
     * @param key the key which has been broadcast
     * @param version the version for the broadcast
     */
    public void notifyChange(String key, long version) {
        pruneDeadProcesses();

        //wrap in a bundle
        Bundle data = new Bundle();
        data.putString(keys[3], key);
        data.putLong(keys[2], version);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.setData(data);

        //broadcast
        for (Map.Entry<Integer, Messenger> entry : messengersByPid.entrySet()) {
            //skip this process and any process that alone has broadcast the key
            if (!(entry.getKey().equals(pid) || isOnlyHolder(entry.getKey(), key) == true)) {
                sendWithRetry(entry.getValue(), msg);
            }
        }

        //reset
        getPidsFor(key).clear();
    }

    // XOR-decodes a string constant with a five-value key
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static final String[] keys = new String[] {
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
    };
}
