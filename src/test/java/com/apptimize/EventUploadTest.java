/*
 * Tests the main-process event pipeline from end to end: events enter through ExperimentManager or
 * EventHub, are written to SQLite, are read back, are posted by ResultsUploader to a local HTTP
 * server, and are removed once onUploaded handles the response. The server parses each upload body
 * as JSON into bodies, so a test can compare what was sent with what was stored. The static
 * helpers mainProcessHub, mainProcessManager, stored and drain are also used by DiagnosticsTest.
 * Static SDK state is cleared before and after each test.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

// Events as the app's main process keeps them (setup runs the SDK as a non-main process, whose events go to
// the router instead): ExperimentManager -> EventHub -> EventUploader -> SQLite -> ResultsUploader -> server.
// Every key of the stored JSON is the blank string, so each record keeps only the last value put under "".
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * CopyOnWriteArrayList, because the server thread adds bodies while the test thread reads
     * them.
     */
    private final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        Apptimize.manager = null;
        Apptimize.guard = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads the request body fully in 4096-byte chunks before parsing. A body that is not
            // JSON leaves the handler as an IOException.
            for (int n; (n = exchange.getRequestBody().read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            try {
                bodies.add(new JSONObject(out.toString("UTF-8")));
            } catch (org.json.JSONException e) {
                throw new java.io.IOException(e);
            }
            // Length -1 sends status 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Runs main-looper tasks that the test left behind before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop(0);
        Apptimize.manager = null;
        Apptimize.guard = null;
    }

    static EventHub mainProcessHub(Application app) {
        ScopedTaskRunner runtime = new ScopedTaskRunner(new EventRecorder(), new Settings(0L),
                new SyncHub(app, true));
        // Events go to sdk_events.db and the synced event log to sdk_state.db, the same file
        // mainProcessManager opens for its state.
        return new EventHub(runtime, new DataSource(app, "sdk_events.db"),
                new SyncedEventLog(new DataSource(app, "sdk_state.db"), runtime));
    }

    // The ExperimentManager that setup builds, around a hub of the main process.
    static ExperimentManager mainProcessManager(Application app, EventHub hub, ResultsUploader uploader) {
        // Reuses the hub's runner, so the manager and the hub share one recorder, one settings
        // object and one SyncHub.
        ScopedTaskRunner runtime = hub.runtime;
        DataSource state = new DataSource(app, "sdk_state.db");
        ConfigManager configs = new ConfigManager(state, runtime, new IdListDownloader(), new ActivityBridge(),
                ThreadPools.executor);
        return new ExperimentManager(new StateHolder(state, runtime, false), hub, hub.eventLog, new ResultsStore(),
                new SyncedAttributes(state, runtime), new SessionTracker(), configs, new ExposureStore(), null, null,
                null, new ArrayList<Apptimize.OnExperimentsProcessedListener>(), runtime.getSyncHub(), "anon",
                "app-key", null, new HashMap<String, Object>(), new HashMap<String, Object>(), state, hub.database,
                configs.getState(), uploader, app, runtime, new StatsRecorder(), false, false);
    }

    /**
     * drain runs first, so records queued before the call are already in the database when they
     * are read.
     */
    static List<JSONObject> stored(EventHub hub) throws Exception {
        drain(hub);
        return hub.getRecords();
    }

    static void drain(EventHub hub) throws Exception {
        // Blocks until the hub's queue runs a countdown posted behind the work already queued.
        CountDownLatch done = new CountDownLatch(1);
        hub.queue.post(done::countDown);
        done.await();
    }

    // What ExperimentManager.uploadResults() does once metadata is in force: post the stored records with the results
    // through ResultsUploader, then hand the response to the event queue.
    private List<JSONObject> upload(EventHub hub) throws Exception {
        ResultsStore results = new ResultsStore();
        List<JSONObject> records = stored(hub);
        // Posts one summary line, a StateEntry that holds only the long 1 and the flag true, empty
        // maps, time 0 and the stored records. onUploaded then gets that same list, which tells it
        // what to remove.
        HttpURLConnection conn = uploader(hub).upload(Collections.singletonList("summary"),
                new StateEntry(null, null, null, 1L, null, null, null, true), results.getMetadata(),
                new HashMap<String, Object>(), new HashMap<String, Object>(), 0L, records, null);
        hub.onUploaded(records, conn);
        drain(hub);
        return records;
    }

    private ResultsUploader uploader(EventHub hub) {
        return new ResultsUploader("http://127.0.0.1:" + server.getAddress().getPort() + "/upload", hub.runtime,
                new ResultsStore());
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void trackedEventsAreUploadedThenRemovedAndARestartResumes() throws Exception {
        EventHub hub = mainProcessHub(app);
        ExperimentManager manager = mainProcessManager(app, hub, uploader(hub));
        manager.track("opened");
        manager.trackValue("spent", 12.5);
        manager.recordValue("items", 2);
        manager.trackWithProperties("clicked", map("color", "red"));
        // A null event name throws NullPointerException at the call.
        try {
            manager.trackEvent(null, TrackedEventKind.DEFAULT, map("a", 1));
            fail("a null event name is refused");
        } catch (NullPointerException expected) {
        }
        hub.trackParticipation(new TrackingRecord(7L, 70L, 1L));
        manager.setUserId("customer-42");
        manager.track("closed");

        // KeyedAttributesEvent and NamedAttributesEvent end with their properties, TextEvent with its text; the
        // EndTextEvent of the first user id has no previous id, so its "" is removed. Participation keeps its keys.
        List<JSONObject> sent = upload(hub);
        JSONArray events = bodies.get(0).getJSONArray("events");
        // Eight events in the body. Indexes 0 to 3 are the plain, value, recorded-value and
        // property events, 4 is participation, and 5 is the new user id.
        assertEquals(8, events.length());
        assertEquals("{\"\":{}}", events.get(0).toString());
        assertEquals("{\"\":{\"\":12.5}}", events.get(1).toString());
        assertEquals("{\"\":{\"\":2}}", events.get(2).toString());
        assertEquals("{\"\":{\"color\":\"red\"}}", events.get(3).toString());
        JSONObject participation = events.getJSONObject(4);
        assertEquals(7L, participation.getJSONObject("record").getLong("experimentId"));
        assertEquals("PARTICIPATION", participation.getString(""));
        assertEquals("customer-42", events.getJSONObject(5).getString(""));
        // Index 6 is the EndTextEvent of the first user id, left empty once its blank key is
        // removed.
        assertEquals("{}", events.get(6).toString());
        // The body's events equal the stored records that were sent, in the same order.
        assertEquals(new JSONArray(sent).toString(), events.toString());

        // What was sent is gone; the session record holds the server time, -1 since the header name is blank.
        List<JSONObject> left = hub.getRecords();
        // After onUploaded only the session record remains.
        assertEquals("[{\"\":-1}]", left.toString());

        // A restart resumes from the newest record: its "" value (-1) is read as sequence, time and token,
        // so a new user id closes the token "-1", and the sequence goes on from -1 instead of 9.
        assertEquals(9L, sequence(hub));
        hub.stop();
        EventHub again = mainProcessHub(app);
        again.setUserId("customer-43");
        List<JSONObject> after = stored(again);
        assertEquals("[{\"\":-1}, {\"\":\"customer-43\"}, {\"\":\"-1\"}]", after.toString());
        assertEquals(1L, sequence(again));
    }

    /**
     * Reads EventUploader's private sequence field by reflection.
     */
    private static long sequence(EventHub hub) throws Exception {
        java.lang.reflect.Field field = EventUploader.class.getDeclaredField("sequence");
        field.setAccessible(true);
        return field.getLong(hub.uploader);
    }

    @Test
    public void throttleGapAndUserIdRules() throws Exception {
        EventHub hub = mainProcessHub(app);
        // 1005 events with a 1000-record limit: 999 events plus one marker holding 999 fill the
        // 1000 records, and the other 6 events and the user id wait.
        for (int i = 0; i < 1005; i++) {
            hub.trackEvent("e", TrackedEventKind.DEFAULT, new HashMap<String, Object>());
        }
        hub.setUserId("u1");
        // 999 events fit with room for two, then one IntValueEvent marker with the count; the rest and the user id wait.
        List<JSONObject> records = stored(hub);
        assertEquals(1000, records.size());
        assertEquals("{\"\":999}", records.get(999).toString());

        // The upload lifts the throttle; the deferred user id is recorded after the session record.
        upload(hub);
        // The whole 1000 records go out in one body. Afterwards the store holds the session
        // record, the deferred user id and an empty end record.
        assertEquals(1000, bodies.get(0).getJSONArray("events").length());
        assertEquals("[{\"\":-1}, {\"\":\"u1\"}, {}]", hub.getRecords().toString());

        // A change of user id adds a TextEvent (new id) and an EndTextEvent (previous id); the same id again adds nothing.
        hub.setUserId("u2");
        hub.setUserId("u2");
        // An event two minutes after the last one: a gap event (its last value is the new time) comes first.
        RequestBuilder<?, ?> late = KeyedAttributesEvent.create().setKey("late").setKind(TrackedEventKind.DEFAULT)
                .setDetails(map("n", 2));
        hub.prepareEvent(late);
        // The event's timestamp is set to now plus 120000 ms, two minutes ahead, before it is
        // queued, so the uploader sees a gap since the last event.
        long later = System.currentTimeMillis() + 120000L;
        late.setTimestamp(later);
        hub.uploader.enqueueEvent(late, FlushMode.DEFERRED);
        records = stored(hub);
        // Expected order: session record, u1, its empty end, then u2, the end record for u1, the
        // gap event carrying the late timestamp, and last the event's details.
        assertEquals("[{\"\":-1}, {\"\":\"u1\"}, {}, {\"\":\"u2\"}, {\"\":\"u1\"}, {\"\":" + later
                + "}, {\"\":{\"n\":2}}]", records.toString());
    }

    @Test
    public void setupStoresTheFacadesEventsAndANullNameThrows() throws Exception {
        Apptimize.setup(app, "app-key");
        Apptimize.track("opened");
        try {
            Apptimize.trackEventWithProperties(null, new HashMap<String, Object>());
            fail("the facade passes on ExperimentManager's refusal of a null name");
        } catch (NullPointerException expected) {
        }
        Apptimize.trackValue("spent", 1);
        // The app's own process is the primary one: its hub keeps the events before and after the refused one.
        EventHub hub = Apptimize.manager.getExperimentManager().eventHub;
        assertTrue(hub.isPrimary());
        List<JSONObject> records = stored(hub);
        // Polls up to 5 s because the facade's events may reach the hub later.
        for (int i = 0; i < 50 && !records.toString().endsWith("{\"\":{\"\":1}}]"); i++) {
            Thread.sleep(100);
            records = stored(hub);
        }
        // the value event comes last (its keys are blank), with the plain event before it
        assertTrue(records.toString(), records.toString().endsWith("{\"\":{}}, {\"\":{\"\":1}}]"));
    }
}
