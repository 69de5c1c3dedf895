/*
 * Runs the main process's ProcessSyncRouter and several SyncClients in one JVM, telling them apart
 * only by the pid ShadowProcess reports. The router's messenger is installed in ApptimizeService,
 * and Robolectric returns the service's binder on bind, so clients reach the router through
 * Messages on the main looper. The helpers set the pid before each client call. Replies land in
 * blocking queues, which take and await poll while pumping the main looper.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

// The main process's router behind ApptimizeService, and sync clients standing for other processes (own pids).
@RunWith(RobolectricTestRunner.class)
public class MultiProcessSyncTest {
    /**
     * Pids of the main process and of two client processes.
     */
    static final int MAIN = 100, A = 200, B = 300;

    // Keeps the SDK diagnostics it is given.
    static class Recorder extends EventRecorder {
        /**
         * Event types in arrival order, which lets a test check that no conflict was reported.
         */
        final List<EventType> types = Collections.synchronizedList(new ArrayList<EventType>());

        @Override
        public void recordEvent(EventType type, Map<String, Object> data) {
            types.add(type);
            super.recordEvent(type, data);
        }
    }

    // A sync client that keeps the acks, updates and lock replies the router sends it.
    static class Client extends SyncClient {
        final BlockingQueue<Boolean> acks = new LinkedBlockingQueue<Boolean>();
        final BlockingQueue<Bundle> updates = new LinkedBlockingQueue<Bundle>();
        /**
         * Filled through the client's listener, which lockReplies replaces in the constructor.
         */
        final BlockingQueue<Boolean> locks;

        Client(SyncHub hub, Application app) {
            super(hub, app);
            locks = lockReplies(this);
        }

        @Override
        void onUpdate(Message msg) {
            // The Bundle is copied because the Message is recycled once it has been handled.
            updates.add(new Bundle(msg.getData()));
            super.onUpdate(msg);
        }

        @Override
        void onRegistered() {
            acks.add(true);
            super.onRegistered();
        }
    }

    Application app;
    Recorder recorder;
    SyncHub primary;
    SyncedAttributes mainAttributes;

    @Before
    public void startMainProcess() {
        app = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid(MAIN);
        recorder = new Recorder();
        // true marks the hub of the main process.
        primary = new SyncHub(app, true);
        ApptimizeService.messenger = new ProcessSyncRouter(primary, app, recorder).getMessenger();
        // The same database name as process A's attributes, so the main copy and A's copy read one
        // store.
        mainAttributes = new SyncedAttributes(new DataSource(app, "sync.db"),
                new ScopedTaskRunner(recorder, new Settings(0L), primary));
        // Android binds the service declared in src/main/AndroidManifest.xml; Robolectric is told the binding.
        Intent intent = new Intent(app, ApptimizeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
                Robolectric.setupService(ApptimizeService.class).onBind(intent));
    }

    @After
    public void reset() {
        ApptimizeService.messenger = null;
    }

    @Test
    public void callOfOneClientIsDroppedByTheRouterWhileAChecksumReportReachesEveryClient() throws Exception {
        // false marks a hub for a process other than the main one.
        SyncHub hubA = new SyncHub(app, false);
        SyncedAttributes attributesA = new SyncedAttributes(new DataSource(app, "sync.db"),
                new ScopedTaskRunner(recorder, new Settings(0L), hubA));
        BlockingQueue<Boolean> locksA = lockReplies(hubA.client);
        Client b = bind(new Client(new SyncHub(app, false), app), B);

        // A's call leaves a checksum the main copy disagrees with; it is sent to the router with its key,
        // method, checksum, args and pid all under the one blank Bundle key, and the router cannot read it.
        ShadowProcess.setPid(A);
        Map<String, Object> plan = new HashMap<String, Object>();
        plan.put("plan", "gold");
        // The local write succeeds even though the main copy stays empty afterwards.
        assertTrue(attributesA.setAttributes(AttributeScope.PRIMARY, plan));
        assertTrue(lock(hubA.client, A, locksA)); // the router has handled everything A sent before
        assertTrue(mainAttributes.getAllAttributes().isEmpty());
        assertFalse(recorder.types.contains(EventType.SYNC_CONFLICT));
        // Waits 200 ms to show that the dropped call produced no update for B.
        assertNull(b.updates.poll(200, TimeUnit.MILLISECONDS));

        // What the router does after it applies a call: the main process reports its checksum to every client.
        ShadowProcess.setPid(MAIN);
        mainAttributes.reportChecksum();
        Bundle update = take(b.updates);
        assertNull(update.getString(ProcessSyncRouter.keys[11])); // the key is lost: keys[11] and [12] are one slot
        assertEquals(mainAttributes.getChecksum(), update.getLong(ProcessSyncRouter.keys[12]));
    }

    @Test
    public void storedUpdatesAreReplayedToALateJoinerAndDisableAllToo() throws Exception {
        Client a = bind(new Client(new SyncHub(app, false), app), A);
        ShadowProcess.setPid(MAIN);
        mainAttributes.reportChecksum();
        // Drains A's update so it cannot be mistaken for a later one.
        take(a.updates);

        Client late = bind(new Client(new SyncHub(app, false), app), B);
        // B registers after the report, so this update was replayed from storage on registration.
        assertEquals(mainAttributes.getChecksum(), take(late.updates).getLong(ProcessSyncRouter.keys[12]));

        a.disableAll();
        await(() -> a.disabled);
        // Pid 400 is a third client, which joins after the router is paused.
        Client later = bind(new Client(new SyncHub(app, false), app), 400);
        await(() -> later.disabled);
        assertTrue(later.updates.isEmpty()); // a paused router replays nothing
    }

    @Test
    public void lockGoesToOneClientAtATimeAndIsNotFreedByPruningAndDisableAllDisablesBoth() throws Exception {
        Client a = bind(new Client(new SyncHub(app, false), app), A);
        Client b = bind(new Client(new SyncHub(app, false), app), B);

        assertTrue(lock(a, A, a.locks));
        // A second request by the holder is granted again.
        assertTrue(lock(a, A, a.locks)); // held already
        assertFalse(lock(b, B, b.locks));
        ShadowProcess.setPid(A);
        // The release must come from the holder's pid.
        a.releaseLock();
        boolean granted = false;
        // The release is handled asynchronously, so B retries up to 100 times until it is granted.
        for (int i = 0; i < 100 && !granted; i++) {
            granted = lock(b, B, b.locks); // denied until the router has A's release
        }
        assertTrue(granted);

        // an unknown message goes to the default handler and changes nothing
        Message unknown = Message.obtain();
        unknown.what = 7;
        unknown.arg1 = A;
        ApptimizeService.messenger.send(unknown);
        // B still holds the lock, so A is denied: the unknown message freed nothing.
        assertFalse(lock(a, A, a.locks));

        // No process 300 runs, but keys[1] (the system-service name) is blank: the router gets no ActivityManager,
        // so it prunes nothing, B keeps the lock, and the update still goes to B's messenger
        ShadowProcess.setPid(MAIN);
        mainAttributes.reportChecksum();
        take(b.updates);
        assertFalse(lock(a, A, a.locks));

        b.disableAll();
        await(() -> a.disabled && b.disabled);
    }

    // Binds the client to the service as process pid and waits for the router's ack of its registration.
    private static Client bind(Client client, int pid) throws Exception {
        ShadowProcess.setPid(pid);
        client.bind();
        take(client.acks);
        return client;
    }

    private static boolean lock(SyncClient client, int pid, BlockingQueue<Boolean> replies) throws Exception {
        ShadowProcess.setPid(pid);
        client.requestLock();
        return take(replies);
    }

    private static BlockingQueue<Boolean> lockReplies(SyncClient client) {
        // onForeground means the lock was granted, and onBackground means it was denied.
        final BlockingQueue<Boolean> replies = new LinkedBlockingQueue<Boolean>();
        client.listener = new SyncClient.LockListener() {
            public void onForeground() {
                replies.add(true);
            }

            public void onBackground() {
                replies.add(false);
            }
        };
        return replies;
    }

    private static <T> T take(BlockingQueue<T> queue) throws Exception {
        // Up to 500 × 10 ms = 5 s, idling the main looper so the router and clients handle their
        // messages.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(10, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        }
        throw new AssertionError("no reply");
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Asserts after the loop, so a timeout fails the test instead of passing silently.
        assertTrue(done.getAsBoolean());
    }
}
