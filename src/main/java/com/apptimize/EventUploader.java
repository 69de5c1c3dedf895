package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Processes events on the hub's task queue: stamps them with the current user id,
 * sequence number and timestamp, throttles them and hands them to the event
 * buffer. Also records the results of uploads.
 */
class EventUploader implements EventSink
{
    private volatile boolean stopped;
    
    final EventHub hub;
    private Handler handler;
    
    private boolean throttled;      // True if we know we're throttling
    private long sequence;          // The sequence number of the last event
    private long lastTimestamp;     // The timestamp (in msec) of the last event
    private int count;              // Total number of stored events
    private Map<String, Object> attributes;
    
    private String userId;          // User id attached to new events
    private String pendingUserId;   // The user id we should switch to ASAP
    
    private AtomicReference<CountDownLatch> flushLatch;
    
    //
    // Constructor
    //
    
    EventUploader(EventHub hub)
    {
        this.hub = hub;
        this.stopped = false;
        this.lastTimestamp = 0L;
        this.sequence = 0L;
        this.count = 0;
        this.throttled = false;
        this.userId = null;
        this.pendingUserId = null;
        this.flushLatch = new AtomicReference<>(null);
        
        ensureHandler();
    }
    
    // APIs
    
    @Override
    public synchronized void stop()
    {
        this.stopped = true;
        this.hub.buffer.stop();
    }
    
    @Override
    public synchronized boolean isStopped()
    {
        return this.stopped;
    }
    
    @Override
    public void flush()
    {
        CountDownLatch latch = new CountDownLatch(1);
        
        if (this.flushLatch.compareAndSet(null, latch))
        {
            // Holds the task queue until releaseFlush() counts the latch down
            hub.queue.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        latch.await(1, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e)
                    {
                        // Reset interrupt flag
                        Thread.currentThread().interrupt();
                    }
                }
            }
                         );
        }
    }
    
    @Override
    public void releaseFlush()
    {
        CountDownLatch latch = flushLatch.getAndSet(null);
        if (latch != null)
        {
            new LatchCountDownTask(this, latch).run();
        }
    }
    
    @Override
    public void enqueueUserId(final String userId)
    {
        hub.queue.post(new Runnable()
        {
            @Override
            public void run()
            {
                changeUserId(userId);
            }
        }
                     );
    }
    
    @Override
    public void enqueueEvent(final RequestBuilder<?, ?> event, final FlushMode flush)
    {
        hub.queue.post(new EntryFlushTask(this, event, flush));
    }
    
    @Override
    public void enqueueResponse(final List<JSONObject> records,
                                final HttpURLConnection response)
    {
        hub.queue.post(new EntryUploadTask(this, records, response));
    }
    
    
    void ensureHandler()
    {
        if (this.handler == null && hub.isPrimary())
        {
            hub.queue.post(new Runnable()
            {
                @Override
                public void run()
                {
                    startHandler();
                }
            }
                         );
        }
    }
    
    
    private void loadState()
    {
        // Reading the stored state touches the disk
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            EventStore database = hub.database.load().beginTransaction();
            
            try
            {
                JSONObject state = database.getLastRecord();
                int storedCount = database.getCount();
                database.markSuccessful();
                if (state != null)
                {
                    // Read the stored record to get what we need to continue
                    this.sequence = BaseEvent.readStoredTime(state);
                    this.lastTimestamp = BaseEvent.readDuration(state);
                    this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(BaseEvent.readProperties(state)));
                    this.count = storedCount;
                    this.userId = BaseEvent.readNonEmptyString(state);
                    this.pendingUserId = userId;
                }
            }
            catch (JSONException e)
            {
                Logger.error(EventHub.TAG, strings[0],
                          e
                         );
            }
            finally
            {
                database.close();
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
    
    private void changeUserId(String value)
    {
        if (this.stopped)
        {
            return;
        }
        
        // Update so that we send off correctly later
        this.pendingUserId = value;
        
        // Nothing to record if the user id hasn't changed
        if (MiscUtils.equalsNullSafe(this.userId, value))
        {
            return;
        }
        
        // Only add an entry if we can
        if (canSend(2))
        {   // We need room for two entries
            // Record the new user id
            TextRequestBuilder<?> begin = TextEvent.create();
            begin.setValue(value);
            hub.prepareEvent(begin);
            commitEvent(begin);
            
            // Store the value for ourselves for the next go around
            String previous = this.userId;
            this.userId = value;
            
            // And record what it was before
            TextRequestBuilder<?> end = EndTextEvent.create();
            end.setValue(previous);
            hub.prepareEvent(end);
            commitEvent(end);
        }
    }
    
    void processEvent(RequestBuilder<?, ?> event, FlushMode flush)
    {
        hub.queue.checkThread();
        
        if (this.stopped)
        {
            return;
        }
        
        // Check to see if we have any attributes to update
        checkAttributes(event);
        
        // Make sure that we only add if we're not about to be throttled
        if (!canSend(2))
        {
            return;
        }
        
        // Insert a gap event if necessary
        addGapEventIfNeeded(event);
        
        // Store the event
        commitEvent(event);
        
        if (flush == FlushMode.IMMEDIATE)
        {
            hub.buffer.flush();
        }
        
        // Track the event
        try
        {
            hub.eventLog.addEvent(event.build().toJson());
        }
        catch (JSONException e)
        {
            Logger.warn(EventHub.TAG, strings[2], e);
        }
    }
    
    /**
     * Attach the current user id and sequence number to the event, stamp it and
     * hand its data to the event buffer.
     */
    private void commitEvent(RequestBuilder<?, ?> event)
    {
        event.setUserId(this.userId);
        
        // We're the ones keeping track of the sequence number
        event.setSequence(this.sequence + 1);
        this.sequence++;
        
        // Stamp the event so that the timings are sane
        stampEvent(event);
        
        BaseEvent data = event.build();
        
        // All of the data has been attached, so hand it to the buffer
        hub.buffer.add(data);
        this.count++;
    }
    
    private void checkAttributes(RequestBuilder<?, ?> event)
    {
        hub.queue.checkThread();
        
        Map<String, Object> newAttributes = event.getAttributes();
        
        // Warn when the attributes change on any event but a session start;
        // the new attributes are kept either way
        if (this.attributes != null // Never warn on the first one
                && !NumberUtils.sameValues(newAttributes, this.attributes) // Something has changed
                && event.getKind() != EventKind.SESSION_START)
        {
            Logger.notice(EventHub.TAG, strings[1]);
        }
        this.attributes = newAttributes;
    }
    
    /**
     * Determines whether or not we will be throttled if we add up to a specific
     * number of entries.
     *
     * The first time this returns false, a throttle event carrying the current
     * count is stored and the throttled flag is set.
     */
    private boolean canSend(int entriesRequested)
    {
        // If we're fine and there's enough space (at most 1000 events), we're done
        if (!throttled && this.count + entriesRequested <= 1000)
        {
            return true;
        }
        
        // If we have already marked ourselves as throttled, there isn't anything
        // more that we can do
        if (throttled)
        {
            return false;
        }
        
        // Since we've been throttled now, we need to write the throttled
        // event with the number of events that we know that we have now
        IntValueRequestBuilder<?> event = IntValueEvent.create();
        hub.prepareEvent(event);
        event.setValue(count);
        commitEvent(event);
        
        // Make sure to mark it as throttled so that we don't get to this
        // point again.
        throttled = true;
        return false;
    }
    
    /**
     * Adds a gap event when the new event's timestamp lies at least a minute
     * after the last timestamp.
     */
    private void addGapEventIfNeeded(RequestBuilder<?, ?> event)
    {
        if (this.lastTimestamp > 0 && event.getTimestamp() >= this.lastTimestamp + 60000L)
        {
            createGapEvent(event.getTimestamp(), event.getClockTime());
        }
    }
    
    /**
     * Assign a valid timestamp to the supplied event so that all of the timings
     * in our events are increasing.
     */
    private void stampEvent(RequestBuilder<?, ?> event)
    {
        // Keep the event's own timestamp when it is newer than the last one
        if (event.getTimestamp() > this.lastTimestamp)
        {
            event.setTimestamp(event.getTimestamp());
            this.lastTimestamp = event.getTimestamp();
            
            if (!BaseEvent.debugMode)
                return;
        }
        
        // For all others increment the time stamp to ensure uniqueness and
        // sequential ordering
        event.setTimestamp(this.lastTimestamp + 1);
        this.lastTimestamp++;
    }
    
    /**
     * Creates and stores a gap event covering the time from the last timestamp
     * to the supplied one.
     */
    private void createGapEvent(long now, long clockTime)
    {
        if (this.stopped)
        {
            return;
        }
        
        // Create a gap event at the last location to represent the missing time.
        DurationRequestBuilder<?> event = DurationEvent.createSpec();
        hub.prepareGapEvent(event);
        event.setTimestamp(now);
        event.setClockTime(clockTime);
        event.setSessionStart(hub.session);
        event.setStartMillis(this.lastTimestamp + 1).setEndMillis(now);
        
        // Move the last timestamp to just before the end of the gap
        this.lastTimestamp = now - 1;
        
        // Store the event so that we have it later for the upload
        commitEvent(event);
    }
    
    /**
     * Records the result of an upload: the uploaded records are removed from
     * storage, an upload record is added and the buffered events are moved to
     * storage.
     */
    public void recordUpload(List<JSONObject> records, HttpURLConnection response)
    {
        boolean debugMode = BaseEvent.debugMode;
        hub.queue.checkThread();
        if (records.size() == 0)
        {
            return;
        }
        
        boolean wasThrottled = throttled;
        
        // Writing to storage touches the disk
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try
        {
            boolean succeeded = false;
            EventWriter database = hub.database.load().writer();
            synchronized (hub.buffer)
            {
                try
                {
                    // Write out our updated state
                    database.removeRecords(records);
                    count = database.getCount() + hub.buffer.size();
                    if (count == 0)
                        throttled = false;
                    
                    // Record the upload itself
                    if (canSend(1))
                        commitEvent(buildUploadEvent(records, response));
                    
                    // Change to the new user id if necessary
                    if (!MiscUtils.equalsNullSafe(pendingUserId, userId))
                        changeUserId(pendingUserId);
                    
                    // Move buffered entries to the attached database
                    hub.buffer.writeTo(database);
                    
                    // If we get here, we succeeded
                    database.markSuccessful();
                    succeeded = true;
                }
                finally
                {
                    database.close();
                    if (succeeded)
                    {
                        hub.buffer.onWritten();
                        if (debugMode)
                        {
                            throttled = wasThrottled;
                        }
                    }
                    else
                    {
                        // if there was an error, re-set this, because we
                        // called canSend above and this may have set
                        // 'throttled' even though we didn't actually write that
                        // event
                        throttled = wasThrottled;
                    }
                    // Update count so that we can be throttled
                    count = hub.storedEventCount();
                }
            }
        }
        finally
        {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
    
    private RequestBuilder<?, ?> buildUploadEvent(List<JSONObject> records,
                                            HttpURLConnection response)
    {
        hub.queue.checkThread();
        // Cache useful information for later
        long startTime = -1, completeTime = -1;
        try
        {
            startTime = BaseEvent.readStoredTime(records.get(0));
            completeTime = BaseEvent.readStoredTime(records.get(records.size() - 1));
        }
        catch (JSONException e)
        {
            Logger.error(EventHub.TAG, strings[3],
                      e
                     );
        }
        
        long serverMidpoint = -1;
        String serverResponseTime = response.getHeaderField(strings[5]);
        if (serverResponseTime != null)
        {
            try
            {
                SimpleDateFormat format = new SimpleDateFormat(strings[6], Locale.US);
                serverMidpoint = format.parse(serverResponseTime).getTime();
            }
            catch (ParseException e)
            {
                Logger.debug(EventHub.TAG, strings[4] + serverResponseTime, e);
                // keep the midpoint as -1
                if (BaseEvent.debugMode)
                {
                    Logger.info(EventHub.TAG, strings[7]);
                }
            }
        }
        else
        {
            Logger.info(EventHub.TAG, strings[7]);
        }
        
        UploadSummaryRequestBuilder<?> event = UploadSummaryEvent.create();
        hub.prepareEvent(event);
        return event.setServerTime(serverMidpoint).setFirstSequence(startTime).setLastSequence(completeTime);
    }
    
    /**
     * Sets up and prepares the background thread that we need in order to handle
     * database operations.
     *
     * Note that this method blocks until the handler has initialized and it
     * has been loaded with our desired data.
     */
    private void startHandler()
    {
        if (!EventHub.enabled)
        {
            return;
        }
        
        // If the handler is already running, there's no need to start it again
        if (this.handler != null)
        {
            CountDownLatch ready = new CountDownLatch(1);
            
            // Load state on the handler thread and wait for it
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    loadState();
                    ready.countDown();
                }
            }
                             );
            
            try
            {
                ready.await();
            }
            catch (final InterruptedException e)
            {
            }
            
            return;
        }
        
        // Start the thread that we will need for our database work
        LooperThread thread = new LooperThread(this);
        thread.start();
        
        this.handler = new Handler(thread.getLooper());
        
        // Load state on the handler thread and wait for it
        CountDownLatch ready = new CountDownLatch(1);
        
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                loadState();
                ready.countDown();
            }
        }
                         );
        
        
        try
        {
            ready.await();
        }
        catch (final InterruptedException e)
        {
        }
    }
    
    
    private static final String[] strings = new String[8];
    
    static
    {
        {
            String str;
            int idx;
            char c;
            char[] cs;
            
            str = "";
            idx = -1;
            while (true)
            {
                cs = str.toCharArray();
                for (int p = 0; p < cs.length; p++)
                {
                    c = cs[p];
                    switch (p % 5)
                    {
                        case 0: cs[p] = (char) (c ^ 44); break;
                        case 1: cs[p] = (char) (c ^ 121); break;
                        case 2: cs[p] = (char) (c ^ 108); break;
                        case 3: cs[p] = (char) (c ^ 118); break;
                        default: cs[p] = (char) (c ^ 126); break;
                    }
                }
                idx ++;
                strings[idx] = new String(cs).intern();
                if (idx + 1 >= strings.length)
                    break;
                str = "";
            }
        }
    }
}
