/*
 * Puts a metadata file into a temporary folder, serves that folder through StandIns, and points
 * the SDK at it with the server URL property. It waits for setup's own fetch to store an entry,
 * polls again with a separate loader, and checks the request log the server kept.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandIns;

// The metadata download through the stand-in server: the first poll stores the ETag, the next one sends it
// back and keeps the metadata on 304.
@RunWith(RobolectricTestRunner.class)
public class MetadataDownloadTest {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private StandIns standIns;

    @After
    public void reset() {
        Apptimize.manager = null;
        Apptimize.guard = null;
        System.clearProperty(Apptimize.SERVER_URL_PROPERTY);
        standIns.stop();
    }

    @Test
    public void secondPollSendsTheEtagAndGets304() throws Exception {
        // The folder name matches the key, so the file is served at /key/metadata.
        File key = data.newFolder("key");
        Files.write(new File(key, "metadata.json").toPath(),
                "{\"revision\": 7, \"tests\": [], \"rules\": []}".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system choose a free port; url() reports it.
        standIns = StandIns.start(data.getRoot(), 0);
        System.setProperty(Apptimize.SERVER_URL_PROPERTY, standIns.url());
        Application app = RuntimeEnvironment.getApplication();
        Apptimize.setup(app, "key");
        ExperimentManager experiments = Apptimize.manager.getCore().getExperimentManager();
        // Waits up to 50 × 100 ms = 5 s for setup's fetch to store an entry.
        for (int i = 0; i < 50 && experiments.getCurrentEntry() == null; i++) {
            Thread.sleep(100);
        }
        StateEntry stored = experiments.getCurrentEntry();
        assertNotNull(stored);
        // The main-process hub (true) lets this loader fetch, as in MetadataServer.startSdk.
        ExperimentLoader loader = new ExperimentLoader(experiments, new ScopedTaskRunner(new EventRecorder(),
                new Settings(0L), new SyncHub(app, true)), standIns.url() + "/key/metadata", 0L,
                Executors.newSingleThreadScheduledExecutor());
        // A 304 still counts as a successful load.
        assertTrue(loader.tryLoad());

        List<String> requests = standIns.sdk.requests();
        assertEquals("GET /key/metadata 200", requests.get(0));
        assertEquals("GET /key/metadata 304 (If-None-Match: " + stored.getEtag() + ")",
                requests.get(requests.size() - 1));
        // The stored entry still holds revision 7 from the file, so the 304 left the metadata in
        // place.
        assertEquals(7, stored.getMetadata().getRevision());
    }
}
