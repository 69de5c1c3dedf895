/*
 * Every tracking method stamps a builder in prepareEvent and hands it to the EventUploader with a
 * flush mode: participation goes IMMEDIATE, everything else DEFERRED. Events held in Buffer reach
 * the database only through flush(), which getRecords runs on the TaskQueue's single thread and
 * waits for before reading. Another process can reach the private enqueueForwarded through the
 * bridge, and it acts only in the primary process. Each database use opens a transaction from
 * database.load() and closes it in finally.
 */
package com.apptimize;

import android.os.SystemClock;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

// The event hub: builds the events that ExperimentManager tracks and feeds them, in order, to the EventUploader.
// Other processes forward their events to the hub of the primary process through its bridge.
class EventHub implements SyncedState {
    static final String TAG = EventHub.class.getSimpleName();
    static boolean enabled = true;

    final ScopedTaskRunner runtime;
    final DataSource database;
    final SyncedEventLog eventLog;
    final TaskQueue queue = new TaskQueue();
    final Buffer buffer = new Buffer(this);
    /**
     * The hub's creation time in ms since the epoch; every event of this hub carries it as its
     * session start.
     */
    final long session = System.currentTimeMillis();
    Bridge bridge;

    final EventUploader uploader;

    EventHub(ScopedTaskRunner runtime, DataSource database, SyncedEventLog eventLog) {
        this.runtime = runtime;
        this.database = database;
        this.eventLog = eventLog;
        // Assigned before the bridge is bound, so enqueueForwarded never finds the uploader unset.
        this.uploader = new EventUploader(this);
        try {
            // Registers enqueueForwarded under EntryFlushTask.entryKey so other processes can call
            // it by that key; getDeclaredMethod needs the exact parameter types, and if the lookup
            // fails the bridge stays null and only an error is logged.
            this.bridge = new ObjectProxyBuilder(this)
                    .addMethod(EntryFlushTask.entryKey,
                               EventHub.class.getDeclaredMethod("enqueueForwarded", RequestBuilder.class, FlushMode.class))
                    .bind(runtime.getSyncHub());
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, "Could not bind the event hub", e);
        }
    }

    /** Takes an event that another process forwarded; only the primary process stores events. */
    private void enqueueForwarded(RequestBuilder<?, ?> event, FlushMode flush) {
        // In a process that is not primary the forwarded event is dropped without a log.
        if (isPrimary()) {
            uploader.enqueueEvent(event, flush);
        }
    }

    // The hub keeps no state that the processes share: forwarded events are stored by the primary process only.
    @Override
    public long getChecksum() {
        return 0L;
    }

    @Override
    public void reset() {
    }

    @Override
    public void flushPending() {
    }

    @Override
    public void reportChecksum() {
    }

    boolean isPrimary() {
        return runtime.getSyncHub().isPrimary();
    }

    /** Stamps a new event with the time, the clock, the session and the attributes. */
    void prepareEvent(RequestBuilder<?, ?> event) {
        // Wall-clock milliseconds for the timestamp, and SystemClock.elapsedRealtime, which counts
        // from boot through deep sleep and ignores clock changes, for the clock time.
        event.setTimestamp(System.currentTimeMillis());
        event.setClockTime(SystemClock.elapsedRealtime());
        prepareGapEvent(event);
    }

    /** Stamps a gap event, whose times its creator sets, with the session and the attributes. */
    void prepareGapEvent(RequestBuilder<?, ?> event) {
        event.setSessionStart(session);
        event.setAttributes(new HashMap<String, Object>());
    }

    /** The number of events stored in the database and held in the buffer. */
    int storedEventCount() {
        int buffered = buffer.size();
        EventStore transaction = database.load().beginTransaction();
        try {
            int count = transaction.getCount();
            // The total adds database rows and events still in memory, e.g. 10 stored and 3
            // buffered gives 13; the transaction is marked successful even though it only reads.
            transaction.markSuccessful();
            return count + buffered;
        } finally {
            transaction.close();
        }
    }

    private void enqueue(RequestBuilder<?, ?> event, FlushMode flush) {
        prepareEvent(event);
        uploader.enqueueEvent(event, flush);
    }

    /** Records the participation in an experiment. */
    void trackParticipation(TrackingRecord record) {
        // The only IMMEDIATE event; setTimeMillis stores the participation time in addition to the
        // timestamp prepareEvent adds.
        enqueue(ParticipationEvent.create().setRecord(record).setTimeMillis(System.currentTimeMillis()),
                FlushMode.IMMEDIATE);
    }

    /** Records the set of enrolled experiments. */
    void trackEnrollments(Set<Long> ids, List<TrackingRecord> records) {
        enqueue(IdSetEvent.create().setIds(ids).setRecords(records), FlushMode.DEFERRED);
    }

    /** Records the experiments of newly applied metadata; the limit is -1 when the enrollments were cleared. */
    void trackMetadata(int limit, Set<Long> ids, List<TrackingRecord> records) {
        enqueue(IdListEvent.create().setLimit(limit).setIds(ids).setEntries(records), FlushMode.DEFERRED);
    }

    /** Records an event with its scope and details. */
    void trackEvent(String name, TrackedEventKind scope, Map<String, Object> details) {
        enqueue(KeyedAttributesEvent.create().setKey(name).setKind(scope).setDetails(details),
                FlushMode.DEFERRED);
    }

    /** Records an event with properties. */
    void trackWithProperties(String name, Map<String, Object> properties) {
        enqueue(NamedAttributesEvent.create().setLabel(name).setDetails(properties), FlushMode.DEFERRED);
    }

    /** Records the entries that were shown. */
    void addEntries(List<AttributeMap> entries) {
        enqueue(EntryListEvent.create().setEntries(entries), FlushMode.DEFERRED);
    }

    /** Records the entries that were hidden. */
    void removeEntries(List<AttributeMap> entries) {
        // Same builder type as addEntries, built directly with RecordKind.ENTRY_LIST_REMOVED
        // because EntryListEvent.create() always uses ENTRY_LIST.
        enqueue(new EntryListBuilder(RecordKind.ENTRY_LIST_REMOVED).setEntries(entries), FlushMode.DEFERRED);
    }

    /** Changes the user id that new events carry. */
    void setUserId(String userId) {
        // Goes to the uploader's queue directly; no event is built or stamped here.
        uploader.enqueueUserId(userId);
    }

    /**
     * The stored event records, oldest first, for an upload. The buffered events are written first, on the
     * hub's queue, which also records the upload results (the database is taken there before the buffer).
     */
    List<JSONObject> getRecords() {
        // Blocks until the flush has run on the queue thread; called from that thread it would
        // wait forever, since the single worker cannot start the queued task while it is blocked.
        queue.runAndWait(new Runnable() {
            @Override
            public void run() {
                buffer.flush();
            }
        });
        // runAndWait only logs a failed flush, so the records read here can miss events still in
        // the buffer.
        EventStore transaction = database.load().beginTransaction();
        try {
            List<JSONObject> records = transaction.getRecords();
            transaction.markSuccessful();
            return records;
        } finally {
            transaction.close();
        }
    }

    /** Whether there are events waiting for an upload. */
    boolean hasEvents() {
        return storedEventCount() > 0;
    }

    /** Hands the result of an upload of the given records to the queue. */
    void onUploaded(List<JSONObject> records, HttpURLConnection response) {
        uploader.enqueueResponse(records, response);
    }

    void stop() {
        uploader.stop();
    }

    /** A single thread that runs the hub's tasks in order. */
    static class TaskQueue implements ThreadFactory {
        /**
         * The executor uses this object as its ThreadFactory, so newThread records the one worker
         * that checkThread compares against.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor(this);
        private volatile Thread thread;

        void post(Runnable task) {
            executor.execute(task);
        }

        /** Runs the task on the queue and waits for it (not to be called on the queue itself). */
        void runAndWait(Runnable task) {
            // The FutureTask makes get() rethrow the task's exception as ExecutionException, which
            // is logged with its cause here instead of vanishing inside the executor.
            FutureTask<Void> future = new FutureTask<Void>(task, null);
            post(future);
            try {
                future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without waiting; the task can still run
                // afterwards.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Logger.error(TAG, "Could not save the buffered events", e.getCause());
            }
        }

        void checkThread() {
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Not on the event queue");
            }
        }

        @Override
        public Thread newThread(Runnable r) {
            thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    }

    /** The events that were queued since the last write to the database. */
    static class Buffer {
        private final EventHub hub;
        private final List<BaseEvent> events = new ArrayList<BaseEvent>();
        /**
         * The number of events at the front of the list that the last writeTo handed to the
         * writer, including ones that failed to serialize; onWritten removes exactly that many.
         */
        private int written;
        private boolean stopped;

        Buffer(EventHub hub) {
            this.hub = hub;
        }

        synchronized void add(BaseEvent event) {
            // After stop() new events are dropped silently; stopped is never cleared.
            if (!stopped) {
                events.add(event);
            }
        }

        synchronized int size() {
            return events.size();
        }

        /** Writes the buffered events to the database now. */
        synchronized void flush() {
            // The Buffer lock is held for the whole transaction, so add() and size() on other
            // threads wait until the writer closes.
            EventWriter writer = hub.database.load().writer();
            boolean succeeded = false;
            try {
                writeTo(writer);
                writer.markSuccessful();
                succeeded = true;
            } finally {
                writer.close();
                // Events are removed only when writeTo and markSuccessful returned and close did
                // not throw; otherwise they stay and the next flush writes them again.
                if (succeeded) {
                    onWritten();
                }
            }
        }

        /** Writes what is left to the database, on the hub's queue like every write, and takes no more events. */
        void stop() {
            // Runs on the queue thread after any task already queued there; stopped is set in
            // finally, so the buffer stops taking events even when the last write fails.
            hub.queue.runAndWait(new Runnable() {
                @Override
                public void run() {
                    synchronized (Buffer.this) {
                        try {
                            // An empty buffer opens no writer, and a second stop() writes nothing
                            // because stopped is already true.
                            if (!stopped && !events.isEmpty()) {
                                flush();
                            }
                        } finally {
                            stopped = true;
                        }
                    }
                }
            });
        }

        synchronized void writeTo(EventWriter writer) {
            // Counting from zero ties written to this one transaction; an event whose toJson
            // throws is logged and still counted, so onWritten drops it instead of retrying it.
            written = 0;
            for (BaseEvent event : events) {
                try {
                    writer.insert(event.toJson());
                } catch (org.json.JSONException e) {
                    Logger.error(TAG, "Could not serialize an event", e);
                }
                written++;
            }
        }

        /** Drops the events that writeTo() wrote, once their transaction has succeeded. */
        synchronized void onWritten() {
            // Removes only the written prefix, e.g. 3 written out of 5 events leaves the last 2;
            // Math.min caps the range at the list size.
            events.subList(0, Math.min(written, events.size())).clear();
            written = 0;
        }
    }
}
