/*
 * Tests CrashGuard's kill switch and crash-loop check against a local HTTP server that returns
 * whatever metadata body and status the test has set. Each test runs setup or builds a CrashGuard
 * directly, then checks whether Apptimize.manager, Apptimize.guard and the app key have been
 * cleared. The server URL reaches the SDK through a system property that must be set before setup.
 * tearDown stops the server, clears that property and resets the static manager and guard, so each
 * test starts from a fresh SDK.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;

// The crash-loop guard and the server's kill switch (CrashGuard). Every list key, preference key and
// marker name is the blank string, so the server's two lists are one (the metadata's "" key), the stored lists
// are one preference (""), and the SDK's id is "".
@RunWith(RobolectricTestRunner.class)
public class CrashGuardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Both fields are volatile because the server's handler thread reads them while the test
     * thread writes them. status starts at 200.
     */
    private volatile String metadata;
    private volatile int status = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and the chosen port is read back to build the URL
        // property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/key/metadata", exchange -> {
            // metadata must be set before any request comes in, because the handler reads it on
            // every request.
            byte[] bytes = metadata.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty(Apptimize.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        System.clearProperty(Apptimize.SERVER_URL_PROPERTY);
        ForegroundTrackingTest.stopWatchdogs();
        Apptimize.manager = null;
        Apptimize.guard = null;
    }

    @Test
    public void theServersListDisablesTheRunningSdkAndTheNextStart() throws Exception {
        // The blank key holds a list that contains the blank id, so the SDK finds its own id on
        // the server's list.
        metadata = "{\"revision\": 1, \"\": [\"\"]}";
        Apptimize.setup(app, "key");
        // setup's own download applies the server's lists
        for (int i = 0; i < 100 && Apptimize.manager != null; i++) {
            Thread.sleep(50);
        }
        assertNull(Apptimize.manager);
        // logIfDisabled returns true here, meaning the guard blocks the call.
        assertTrue(Apptimize.guard.logIfDisabled(ApptimizeOptions.LogLevel.VERBOSE, "test", "call"));
        assertNull(Apptimize.getAppKey());

        // With the guard cleared, the next setup has only the stored list to go on, and it leaves
        // manager, guard and app key all null.
        Apptimize.guard = null;
        Apptimize.setup(app, "key");
        assertNull(Apptimize.manager);
        assertNull(Apptimize.guard);
        assertNull(Apptimize.getAppKey());
    }

    @Test
    public void theCachedMetadatasListApplyWhenTheDownloadFails() throws Exception {
        metadata = "{\"revision\": 1, \"\": [\"\"]}";
        String url = System.getProperty(Apptimize.SERVER_URL_PROPERTY);
        System.clearProperty(Apptimize.SERVER_URL_PROPERTY); // setup runs offline; the test's loader downloads
        Apptimize.setup(app, "key");
        System.setProperty(Apptimize.SERVER_URL_PROPERTY, url);
        CrashGuard guard = Apptimize.guard;
        ExperimentManager manager = Apptimize.manager.getCore().getExperimentManager();
        ExperimentLoader loader = loader();
        Apptimize.guard = null; // this copy is cached while no guard is set
        loader.refresh();
        // Waits up to about 5 s for a current entry to appear, which shows the download was
        // applied. The guard stays enabled because no guard was set while the lists arrived.
        for (int i = 0; i < 100 && manager.getCurrentEntry() == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(guard.isEnabled());

        Apptimize.guard = guard;
        // With the guard back and the server failing with 500, refresh falls back to the cached
        // metadata, and its list disables the SDK. The check follows the call directly, with no
        // waiting.
        status = 500;
        loader.refresh();
        assertNull(Apptimize.manager);
        // A new CrashGuard reads the stored list and starts disabled.
        assertFalse(start().isEnabled());
    }

    @Test
    public void listsWithoutTheSdksIdAndListsThatAreNotArraysChangeNothing() throws Exception {
        CrashGuard guard = start();
        // A list that lacks the SDK's id leaves the guard enabled. The list is still stored, as
        // the preference check below shows.
        guard.applyRemoteSets(new JSONObject("{\"\": [\"other\"]}"));
        assertFalse(guard.isDisabled());
        // A plain string in place of an array is ignored, and the stored preference keeps the
        // earlier list.
        guard.applyRemoteSets(new JSONObject("{\"\": \"\"}"));
        assertFalse(guard.isDisabled());
        assertEquals("[\"other\"]", PreferenceStore.getInstance().getString(app, "", null));
        // A new guard built from the stored list starts enabled, because that list lacks the blank
        // id.
        assertTrue(start().isEnabled());
    }

    // A crash record less than 60 s after the start record, or a crash token in it, counts as a crash loop. Both
    // marker names are "", so both records are one file (the start marker, read and deleted as the latest
    // record): there is never a fallback record, and the marker's text is read with the charset "" (null).
    @Test
    public void aRestartStaysEnabledAndReportsTheLastStartsMarker() throws Exception {
        ScopedTaskRunner runtime = runtime();
        // The first start writes the start marker. With no earlier marker, sendPending reports
        // nothing.
        CrashGuard first = new CrashGuard(app, runtime, true, false);
        assertTrue(first.isEnabled());
        first.sendPending(runtime);
        assertTrue(ForegroundTrackingTest.recorded(runtime.getDispatcher()).isEmpty());

        File marker = CacheFiles.getFile(app, "");
        assertTrue(marker.isFile());
        // Whatever is written into the marker file is what the next start reads back as the
        // previous start's record.
        try (FileWriter out = new FileWriter(marker)) {
            out.write("token");
        }
        runtime = runtime();
        CrashGuard guard = new CrashGuard(app, runtime, true, false);
        // The restarted guard is enabled and logIfDisabled returns false. Its sendPending records
        // exactly one CACHE_RECORD event, with no properties.
        assertTrue(guard.isEnabled());
        assertFalse(guard.logIfDisabled(ApptimizeOptions.LogLevel.VERBOSE, "test", "call"));
        guard.sendPending(runtime);
        Map<EventType, Map<String, Object>> events = ForegroundTrackingTest.recorded(runtime.getDispatcher());
        assertEquals(Collections.singleton(EventType.CACHE_RECORD), events.keySet());
        assertTrue(events.get(EventType.CACHE_RECORD).isEmpty());
    }

    /**
     * Each call builds a new runner with its own EventRecorder, so the events of one CrashGuard
     * are checked apart from those of another.
     */
    private ScopedTaskRunner runtime() {
        return new ScopedTaskRunner(new EventRecorder(), new Settings(0L), new SyncHub(app, false));
    }

    // CrashGuard as setup makes it.
    private CrashGuard start() {
        return new CrashGuard(app, runtime(), true, false);
    }

    // Setup runs the SDK as a non-main process (blank process-service name), which fetches no metadata: the
    // loader gets the main process's hub, as in an app's main process.
    private ExperimentLoader loader() {
        // The URL comes from the system property when this runs, so the property must be restored
        // before loader() is called.
        return new ExperimentLoader(Apptimize.manager.getCore().getExperimentManager(), new ScopedTaskRunner(new EventRecorder(),
                new Settings(0L), new SyncHub(app, true)), System.getProperty(Apptimize.SERVER_URL_PROPERTY)
                + "/key/metadata", 0L, Executors.newSingleThreadScheduledExecutor());
    }
}
