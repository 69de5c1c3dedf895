/*
 * Runs setup against a small WebSocket dashboard on a local socket and checks what the SDK's live
 * link sends and how it reacts to commands. Dashboard accepts each connection on its own thread,
 * answers plain HTTP requests with 404, upgrades WebSocket requests, and queues each decoded
 * client frame in received. links counts upgrades, so tests can wait for reconnects. Each link
 * test calls start first. tearDown shuts down the SyncManager, closes the server socket and clears
 * the static SDK state. The last test checks DirtyRegionTracker alone, without any link.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardLinkTest {
    // The dashboard's side of the link, as small as the tests need: upgrade, keep each text frame, send commands.
    static class Dashboard implements Runnable {
        final ServerSocket server;
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        /**
         * links counts successful upgrades, so a second link after a close shows a reconnect.
         */
        final AtomicInteger links = new AtomicInteger();
        /**
         * out is volatile because the serve thread writes it and the test thread's send reads it.
         * It always points at the most recently upgraded connection.
         */
        volatile OutputStream out;

        Dashboard() throws IOException {
            // Port 0 picks a free port. The acceptor thread is a daemon, so a blocked accept never
            // keeps the JVM alive.
            server = new ServerSocket(0);
            Thread acceptor = new Thread(this);
            acceptor.setDaemon(true);
            acceptor.start();
        }

        @Override
        public void run() {
            try {
                // The loop ends when tearDown closes the server socket, because accept then throws
                // IOException.
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException e) {
                // closed
            }
        }

        private void serve(Socket socket) {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                boolean upgrade = false;
                // Reads the header lines up to the blank one. A request counts as an upgrade only
                // if it has a header line equal to "Upgrade: websocket", ignoring case.
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    upgrade |= line.equalsIgnoreCase("Upgrade: websocket");
                }
                OutputStream stream = socket.getOutputStream();
                if (!upgrade) { // the SDK's HTTP calls (metadata, uploads) get nothing here
                    stream.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    socket.close();
                    return;
                }
                stream.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".getBytes());
                out = stream;
                links.incrementAndGet();
                while (true) {
                    // Parses one client frame. The low 7 bits of the second byte give the length,
                    // where 126 means a 16-bit length follows and 127 means a 64-bit one; for
                    // example, byte 0x85 means a masked payload of 5 bytes. The 4-byte mask is
                    // always read, because client frames are masked.
                    int finAndOpcode = in.readUnsignedByte();
                    int maskAndLength = in.readUnsignedByte();
                    long len = maskAndLength & 0x7F;
                    len = len == 126 ? in.readUnsignedShort() : len == 127 ? in.readLong() : len;
                    byte[] mask = new byte[4];
                    in.readFully(mask);
                    byte[] data = new byte[(int) len];
                    in.readFully(data);
                    // Unmasks by XOR with mask[i % 4], so byte 5 uses mask[1].
                    for (int i = 0; i < data.length; i++) {
                        data[i] ^= mask[i % 4];
                    }
                    // Opcode 0x8 is a close frame. It is queued as "<close>" so tests can assert
                    // that the link closed. Every other opcode is queued as UTF-8 text.
                    if ((finAndOpcode & 0x0F) == 0x8) {
                        received.add("<close>");
                        socket.close();
                        return;
                    }
                    received.add(new String(data, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // the client went away
            }
        }

        private static String readLine(DataInputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            // Reads bytes up to LF and drops CR, so "Host: x\r\n" gives "Host: x". Each byte
            // becomes one char.
            for (int b = in.readUnsignedByte(); b != '\n'; b = in.readUnsignedByte()) {
                if (b != '\r') {
                    line.append((char) b);
                }
            }
            return line.toString();
        }

        void send(String text) throws IOException {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            // Writes a final, unmasked text frame (0x81) with the length in one byte, which fits
            // texts of up to 125 bytes, as the short commands here are.
            out.write(new byte[] {(byte) 0x81, (byte) data.length});
            out.write(data);
            out.flush();
        }

        String next() throws InterruptedException {
            // Returns null if no frame arrives within 5 s, which makes the caller's assertion fail
            // instead of hanging.
            return received.poll(5, TimeUnit.SECONDS);
        }
    }

    private Dashboard dashboard;
    private ActivityController<Activity> activity;
    private SyncManager sync;

    // Setup as an app calls it, with the dashboard above at sdk.server.url, and the app's screen in the foreground.
    private void start() throws Exception {
        dashboard = new Dashboard();
        System.setProperty(Apptimize.SERVER_URL_PROPERTY, "http://127.0.0.1:" + dashboard.server.getLocalPort());
        // The variable is declared before setup, so it is in the list sent when the link opens.
        ApptimizeVar.createDouble("discount", 0.1);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
        sync = Apptimize.manager.getCore().getSyncManager();
        activity = Robolectric.buildActivity(Activity.class).setup();
        idle();
    }

    @After
    public void tearDown() throws IOException {
        if (sync != null) {
            sync.shutdown();
        }
        if (dashboard != null) {
            dashboard.server.close();
        }
        System.clearProperty(Apptimize.SERVER_URL_PROPERTY);
        Apptimize.manager = null;
        Apptimize.guard = null;
    }

    /**
     * Runs pending main-looper tasks and sleeps 100 ms, ten times over, about 1 s in all, so work
     * that background threads post to the main looper gets run.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /**
     * Waits up to 5 s for n upgrades, then asserts exactly n, so an extra reconnect also fails the
     * test.
     */
    private void awaitLinks(int n) throws InterruptedException {
        for (int i = 0; i < 50 && dashboard.links.get() < n; i++) {
            Thread.sleep(100);
        }
        assertEquals(n, dashboard.links.get());
    }

    @Test
    public void foregroundLinkCarriesVariablesKeysAndEventsAndGoesOfflineInBackground() throws Exception {
        start();
        awaitLinks(1);
        // On open the variables go out; the blank keys leave one "" entry holding the list.
        JSONObject variables = new JSONObject(dashboard.next());
        assertEquals("discount", variables.getJSONArray("").getJSONObject(0).getString("name"));

        Apptimize.setUserAttribute("age", 30);
        // A user attribute change sends a list whose first entry ends with the attribute's name.
        assertTrue(new JSONObject(dashboard.next()).getJSONArray("").getString(0).endsWith("age"));

        Apptimize.trackEventWithProperties("clicked", Collections.<String, Object>singletonMap("color", "red"));
        JSONObject event = new JSONObject(dashboard.next());
        assertEquals("red", event.getJSONObject("").getJSONObject("").getString("color"));

        activity.pause().stop();
        Thread.sleep(800); // ActivityTracker's 600 ms background timer
        assertEquals("<close>", dashboard.next());

        activity.start().resume();
        idle();
        awaitLinks(2);
        // After the reconnect, the first frame is again the variables list under the blank key.
        assertTrue(dashboard.next().startsWith("{\"\":["));
    }

    @Test
    public void blankTypeFlushesAndAnyNamedTypeReconnects() throws Exception {
        start();
        awaitLinks(1);
        dashboard.next();
        // bitmapNamespace changes on every flush, so a changed value shows that a flush happened.
        ReportManager report = ((ServerMessageHandler) sync.handler).manager.reportManager;

        // No type, or a blank one, reads as "" and meets the first branch: flush, then the handler's refresh.
        for (String command : new String[] {"{}", "{\"\":\"\"}"}) {
            String namespace = report.bitmapNamespace;
            dashboard.send(command);
            // Polls up to 5 s for the namespace to change. Link count 1 then shows that the
            // command did not reconnect.
            for (int i = 0; i < 50 && namespace.equals(report.bitmapNamespace); i++) {
                Thread.sleep(100);
            }
            assertNotEquals(namespace, report.bitmapNamespace);
            assertEquals(1, dashboard.links.get());
        }

        // Every named type (ready, error code 8, the UI commands, ...) matches no branch: the link reconnects,
        // and works again afterwards.
        String namespace = report.bitmapNamespace;
        dashboard.send("{\"\":\"x\"}");
        assertEquals("<close>", dashboard.next());
        awaitLinks(2);
        assertTrue(dashboard.next().startsWith("{\"\":["));
        // The unchanged namespace shows that the named type caused no flush.
        assertEquals(namespace, report.bitmapNamespace);
        Apptimize.setUserAttribute("age", 30);
        assertTrue(new JSONObject(dashboard.next()).getJSONArray("").getString(0).endsWith("age"));
    }

    @Test
    public void queuedMessagesWaitForReady() throws Exception {
        start();
        awaitLinks(1);
        dashboard.next();
        // Eleven status messages and a session start are queued while the link is not ready. After
        // the reconnect, none of them arrives within 500 ms.
        for (int i = 0; i < 11; i++) {
            sync.sendStatus("s" + i);
        }
        sync.sendSessionStart(42L);
        dashboard.send("{\"\":\"x\"}"); // with the blank keys no command sets ready
        assertEquals("<close>", dashboard.next());
        awaitLinks(2);
        assertTrue(dashboard.next().startsWith("{\"\":["));
        assertNull(dashboard.received.poll(500, TimeUnit.MILLISECONDS));

        sync.setReady(true); // what the ready branch does: later messages go straight out
        sync.sendStatus("now");
        // The status text comes out nested under two blank keys, right after setReady.
        assertEquals("{\"\":{\"\":\"now\"}}", dashboard.next());
    }

    @Test
    public void dirtyRectangleIsTheChangedBoundsAfterAFullFirstFrame() {
        DirtyRegionTracker tracker = new DirtyRegionTracker();
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // The first call has no earlier frame, so the whole 20x10 bitmap is dirty. The same
        // unchanged bitmap then gives null.
        assertEquals(new Rect(0, 0, 20, 10), tracker.computeDirtyRect(bitmap));
        assertNull(tracker.computeDirtyRect(bitmap));

        bitmap.setPixel(5, 7, Color.RED);
        bitmap.setPixel(12, 3, Color.BLUE);
        // Changed pixels at (5,7) and (12,3) give left 5, top 3, right 12+1=13 and bottom 7+1=8;
        // right and bottom are exclusive.
        assertEquals(new Rect(5, 3, 13, 8), tracker.computeDirtyRect(bitmap));
        assertNull(tracker.computeDirtyRect(bitmap));

        // A bitmap of a new size is reported in full, here 0,0 to 8,8.
        assertEquals(new Rect(0, 0, 8, 8), tracker.computeDirtyRect(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }
}
