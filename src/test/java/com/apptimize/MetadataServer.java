/*
 * Test helper that runs the JDK's HttpServer on a loopback port and serves one body at
 * /key/metadata, recording every If-None-Match header it receives. Tests may change the body, ETag
 * and status between requests to steer the responses. Construction also sets the SDK's server URL
 * property, so setup talks to this server; reset clears that along with the SDK singletons.
 */
package com.apptimize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

// Test helper: serves a metadata body with an ETag (304 when it matches) and starts the SDK with Apptimize.setup.
class MetadataServer {
    final HttpServer http;
    /**
     * Volatile because the server's handler thread reads these while the test thread changes them.
     */
    volatile String body = read("metadata.json");
    volatile String etag = "\"1\"";
    volatile int status = 200;
    /**
     * Synchronized because the handler thread appends while the test thread reads; a null entry
     * means the header was absent.
     */
    final List<String> ifNoneMatch = Collections.synchronizedList(new ArrayList<String>());

    MetadataServer() throws IOException {
        // Port 0 picks a free port; a backlog of 0 uses the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/key/metadata", exchange -> {
            String sent = exchange.getRequestHeaders().getFirst("If-None-Match");
            ifNoneMatch.add(sent);
            if (etag.equals(sent)) {
                // A length of -1 means no body; the configured status is not used for a matching
                // ETag.
                exchange.sendResponseHeaders(304, -1);
            } else {
                // Otherwise the full body goes out with the current ETag and status, even when the
                // status is an error such as 500.
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().add("ETag", etag);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        http.start();
        System.setProperty(Apptimize.SERVER_URL_PROPERTY, "http://127.0.0.1:" + http.getAddress().getPort());
    }

    static String read(String resource) {
        InputStream in = MetadataServer.class.getResourceAsStream(resource);
        // With "\\A" as the delimiter, next() returns the whole stream; the resource is looked up
        // beside this class.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    // Setup runs the SDK as a non-main process (the blank process-service name), and such a process fetches no
    // metadata: the loader is given the main process's hub, as it has in an app's main process.
    static ExperimentLoader startSdk(Application app) {
        Apptimize.setup(app, "key");
        ExperimentManager manager = Apptimize.manager.getCore().getExperimentManager();
        return new ExperimentLoader(manager, new ScopedTaskRunner(new EventRecorder(), new Settings(0L),
                new SyncHub(app, true)), System.getProperty(Apptimize.SERVER_URL_PROPERTY) + "/key/metadata",
                0L, Executors.newSingleThreadScheduledExecutor());
    }

    static Snapshot state() {
        // This can be null until the SDK has processed some metadata.
        return Apptimize.manager.getCore().getExperimentManager().getCurrentState();
    }

    // Runs the main looper until the condition holds (background threads run by themselves).
    static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 200 × 50 ms = 10 s without failing; the callers' assertions report a
        // timeout.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs work that was posted during the final pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void reset() {
        Apptimize.manager = null;
        Apptimize.guard = null;
        System.clearProperty(Apptimize.SERVER_URL_PROPERTY);
    }
}
