package stub;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the stand-ins for the SDK's server and its dashboard on one port of this machine (127.0.0.1): the SDK
 * reaches both from one base URL (HTTP requests, and the WebSocket upgrade at base + "/dashboard"), so one
 * listener reads each request head and hands plain requests to {@link SdkServer} and WebSocket upgrades to
 * {@link DashboardServer}.
 *
 * From the command line: {@code StandIns DATA_FOLDER [PORT]} (port 0 or none: any free port). Each line typed
 * in is sent to every open dashboard connection.
 */
public final class StandIns {
    public final SdkServer sdk;
    public final DashboardServer dashboard;
    private final ServerSocket listener;
    private volatile boolean verbose;

    private StandIns(File data, int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        sdk = new SdkServer(data, this);
        dashboard = new DashboardServer(data, this);
        Thread acceptor = new Thread(this::accept, "stand-ins");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts both stand-ins on 127.0.0.1:port (0: any free port), serving the files in the data folder. */
    public static StandIns start(File data, int port) throws IOException {
        return new StandIns(data, port);
    }

    /** The base URL to give the SDK (the system property sdk.server.url). */
    public String url() {
        return "http://127.0.0.1:" + listener.getLocalPort();
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
        dashboard.closeAll();
    }

    void log(String line) {
        if (verbose) {
            System.out.println("[stand-ins] " + line);
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            final Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException e) {
                return;
            }
            Thread worker = new Thread(() -> serve(socket), "stand-ins " + socket.getPort());
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void serve(Socket socket) {
        try {
            Request request = Request.read(new BufferedInputStream(socket.getInputStream()));
            if ("websocket".equalsIgnoreCase(request.header("Upgrade"))) {
                dashboard.open(request, socket);
            } else {
                sdk.handle(request, socket.getOutputStream());
            }
        } catch (IOException e) {
            log("connection ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** One HTTP request: its line, headers (names in any case) and body. */
    static final class Request {
        String method;
        String path;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        InputStream in;

        String header(String name) {
            return headers.get(name);
        }

        static Request read(InputStream in) throws IOException {
            Request request = new Request();
            request.in = in;
            String[] line = readLine(in).split(" ");
            request.method = line[0];
            String target = line.length > 1 ? line[1] : "/";
            int query = target.indexOf('?');
            request.path = query < 0 ? target : target.substring(0, query);
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    request.headers.put(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
            }
            return request;
        }

        /** The body, as Content-Length or chunked transfer coding gives it. */
        byte[] body() throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(header("Transfer-Encoding"))) {
                for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                        size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                    body.write(readFully(in, size));
                    readLine(in);
                }
                while (!readLine(in).isEmpty()) {
                    // trailer headers are not kept
                }
            } else if (header("Content-Length") != null) {
                body.write(readFully(in, Integer.parseInt(header("Content-Length"))));
            }
            return body.toByteArray();
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int offset = 0; offset < length; ) {
            int n = in.read(data, offset, length - offset);
            if (n < 0) {
                throw new EOFException();
            }
            offset += n;
        }
        return data;
    }

    /** Writes one whole response; the connection closes after it. */
    static void respond(OutputStream out, int status, String reason, Map<String, String> headers, byte[] body)
            throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        head.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.US)
                .format(ZonedDateTime.now(ZoneOffset.UTC))).append("\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        if (status != 101) {
            head.append("Content-Length: ").append(body.length).append("\r\n");
            head.append("Connection: close\r\n");
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandIns DATA_FOLDER [PORT]");
            System.exit(2);
        }
        File data = new File(args[0]);
        if (!data.isDirectory()) {
            System.err.println("no such folder: " + data.getAbsolutePath());
            System.exit(2);
        }
        StandIns standIns = start(data, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        standIns.verbose = true;
        System.out.println("[stand-ins] serving " + data.getAbsolutePath() + " at " + standIns.url());
        System.out.println("[stand-ins] run the example against them: mvn -B -q test -Dtest=ExampleLauncher"
                + " -Dsurefire.failIfNoSpecifiedTests=false -Dsdk.server.url=" + standIns.url());
        System.out.println("[stand-ins] each line typed here is sent to every open dashboard connection");
        BufferedReader typed = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = typed.readLine(); line != null; line = typed.readLine()) {
            if (!line.trim().isEmpty()) {
                System.out.println("[stand-ins] sent to " + standIns.dashboard.sendToAll(line.trim())
                        + " dashboard connection(s)");
            }
        }
        new CountDownLatch(1).await(); // no more input: serve until stopped
    }
}
