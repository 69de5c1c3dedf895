package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the SDK's server over HTTP: serves the files in its data folder as they are, and keeps every
 * upload. BASE is the URL that the system property sdk.server.url gives; Apptimize.setup appends "/" + appKey.
 *
 *   GET  BASE/APPKEY/metadata      (ExperimentLoader.tryLoad; sends If-None-Match: the ETag it stored)
 *        200: DATA/APPKEY/metadata.json as is (the JSON object Metadata.fromJson reads: "revision", "tests",
 *             "triggers", "rules", "sessionRules"), with ETag: "first 16 hex digits of the file's SHA-256";
 *        304, no body: If-None-Match equals that ETag;  404: no such file.
 *   POST BASE/APPKEY/upload        (ResultsUploader.upload; Content-Type: application/json; charset=utf-8)
 *        body: one JSON object: "summaries", "state", "enrolled", "metadata", "results", "uploadedVersion",
 *             "attributes", "flags", "events" (the stored event records). Kept byte for byte.
 *        200, empty body (EventUploader reads one response header; its name is a blank string-table
 *             entry, so it asks for the header "").
 * In every file served, the text {{server}} stands for this server's own URL (http://127.0.0.1:PORT).
 *
 * Read back (GET, plain text, one entry a line, oldest first):
 *   /_stand-in/uploads     each upload body as received;
 *   /_stand-in/requests    "METHOD PATH STATUS" of each request served, If-None-Match shown when sent;
 *   /_stand-in/dashboard   each message the SDK sent over the dashboard link (DashboardServer).
 * Tests and the launcher may call uploads() and requests() instead.
 */
public final class SdkServer {
    private final File data;
    private final StandIns owner;
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** One kept upload: the path it came to, and its body as received. */
    public static final class Upload {
        public final String path;
        public final String body;

        Upload(String path, String body) {
            this.path = path;
            this.body = body;
        }
    }

    SdkServer(File data, StandIns owner) {
        this.data = data;
        this.owner = owner;
    }

    public List<Upload> uploads() {
        return Collections.unmodifiableList(new ArrayList<>(uploads));
    }

    public List<String> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    void handle(StandIns.Request request, OutputStream out) throws IOException {
        String[] segments = request.path.split("/");
        String last = segments.length > 0 ? segments[segments.length - 1] : "";
        String parent = segments.length > 1 ? segments[segments.length - 2] : "";
        Map<String, String> headers = new TreeMap<>();
        byte[] body = new byte[0];
        int status;
        if (request.path.startsWith("/_stand-in/") && "GET".equals(request.method)) {
            List<String> lines = new ArrayList<>();
            if (last.equals("uploads")) {
                for (Upload upload : uploads) {
                    lines.add(upload.body);
                }
            } else if (last.equals("requests")) {
                lines.addAll(requests);
            } else if (last.equals("dashboard")) {
                lines.addAll(owner.dashboard.messages());
            }
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                text.append(line).append('\n');
            }
            body = text.toString().getBytes(StandardCharsets.UTF_8);
            headers.put("Content-Type", "text/plain; charset=utf-8");
            status = 200;
        } else if (last.equals("upload") && "POST".equals(request.method)) {
            byte[] received = request.body();
            uploads.add(new Upload(request.path, new String(received, StandardCharsets.UTF_8)));
            owner.log("upload " + uploads.size() + " to " + request.path + " (" + received.length + " bytes): "
                    + abbreviate(new String(received, StandardCharsets.UTF_8)));
            status = 200;
        } else if ("GET".equals(request.method) && last.equals("metadata")) {
            File file = new File(new File(data, parent), last + ".json");
            if (!file.isFile() || last.startsWith(".") || parent.startsWith(".")) {
                status = 404;
            } else {
                body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .replace("{{server}}", owner.url()).getBytes(StandardCharsets.UTF_8);
                headers.put("Content-Type", "application/json; charset=utf-8");
                status = 200;
                String etag = etag(body);
                headers.put("ETag", etag);
                if (etag.equals(request.header("If-None-Match"))) {
                    body = new byte[0];
                    status = 304;
                }
            }
        } else {
            status = 404;
        }
        String ifNoneMatch = request.header("If-None-Match");
        String line = request.method + " " + request.path + " " + status
                + (ifNoneMatch == null ? "" : " (If-None-Match: " + ifNoneMatch + ")");
        if (!request.path.startsWith("/_stand-in/")) {
            requests.add(line);
        }
        owner.log(line);
        StandIns.respond(out, status, status == 200 ? "OK" : status == 304 ? "Not Modified" : "Not Found",
                headers, body);
    }

    private static String etag(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);
            for (int i = 0; i < 8; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String abbreviate(String text) {
        return text.length() <= 300 ? text : text.substring(0, 300) + "...";
    }
}
