// Stand-in for the app's server: a small HTTP server with the endpoints the app calls (paths,
// headers and bodies as serverquery/, FileTransferWorker and the notification syncs send them).
// Start it in a test with new StandInServer().start(0) and point authPrefs "apiUrl" (or the login
// screen's custom server) at url(); or run main(port [dataFile]) alone.
package it.mimedex.iriday.standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.mimedex.iriday.serverquery.Models$AppOutputData;
import it.mimedex.iriday.serverquery.Models$ApplicationErrorsOutPutData;
import it.mimedex.iriday.serverquery.Models$Document;
import it.mimedex.iriday.serverquery.Models$ServerNotifOutput;
import it.mimedex.iriday.serverquery.Models$ToBeUploadedUserPhotoData;
import it.mimedex.iriday.serverquery.Models$TokenError;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String DOWNLOAD = "/api/presenzefiledownload/";

    private final StandInData data;
    private final Gson gson = new Gson();
    private HttpServer server;
    private ExecutorService executor;

    /** Uses stubs/standin-data.json (relative to the working directory, the project root). */
    public StandInServer() throws IOException {
        this(new File("stubs/standin-data.json"));
    }

    public StandInServer(File dataFile) throws IOException {
        data = new StandInData(dataFile);
    }

    /** Listens on the loopback address; port 0 takes a free one. */
    public StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for authPrefs "apiUrl": scheme, host and port, no trailing slash. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    public StandInData data() {
        return data;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer s = args.length > 1 ? new StandInServer(new File(args[1])) : new StandInServer();
        s.start(port);
        System.out.println("Stand-in server listening on " + s.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/token") && post) {
                token(ex, new String(body, StandardCharsets.UTF_8));
                return;
            }
            if (!path.startsWith("/api/")) {
                send(ex, 404, null, null);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String deviceId = data.deviceOf(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
            if (deviceId == null) {
                send(ex, 401, null, null);
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8);
            if (path.equals("/api/unixtime") && !post) {
                send(ex, 200, "text/plain; charset=utf-8", Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/presenzesync2") && post) {
                json(ex, 200, data.sync(deviceId, parse(text, Models$AppOutputData.class)));
            } else if (path.equals("/api/presenzeapperrors") && post) {
                data.storeErrors(parse(text, Models$ApplicationErrorsOutPutData.class).errors);
                send(ex, 200, null, null);
            } else if (path.equals("/api/appnotifsync") && post) {
                json(ex, 200, data.notifSync(parse(text, Models$ServerNotifOutput.class)));
            } else if (path.equals("/api/appnotifprevsync") && post) {
                // The app sends SyncCounters: total = user id, failed = oldest notification id, timestamp = its showing time.
                JsonObject q = parse(text, JsonObject.class);
                json(ex, 200, data.previousNotifications(q.get("total").getAsInt(), q.get("failed").getAsInt(), q.get("timestamp").getAsLong()));
            } else if (path.equals("/api/presenzefileupload/photo") && post) {
                Map<String, Part> parts = multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
                Part file = parts.get("file");
                boolean stored = file != null && parts.containsKey("data")
                        && data.storePhoto(parse(parts.get("data").text(), Models$ToBeUploadedUserPhotoData.class), file.contentType, file.bytes);
                send(ex, stored ? 200 : 400, null, null);
            } else if (path.equals("/api/presenzefileupload/document") && post) {
                Map<String, Part> parts = multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
                Part file = parts.get("file");
                if (file == null || !parts.containsKey("data")) throw new IllegalArgumentException("parts");
                data.storeDocument(parse(parts.get("data").text(), Models$Document.class), file.contentType, file.bytes);
                send(ex, 200, null, null);
            } else if (path.startsWith(DOWNLOAD + "photo/") && !post) {
                download(ex, data.photo(Integer.parseInt(path.substring((DOWNLOAD + "photo/").length()))));
            } else if (path.startsWith(DOWNLOAD + "document/") && !post) {
                download(ex, data.document(Integer.parseInt(path.substring((DOWNLOAD + "document/").length()))));
            } else {
                send(ex, 404, null, null);
            }
        } catch (StandInData.Refused e) {
            Models$TokenError error = new Models$TokenError();
            error.error = e.error;
            json(ex, 400, error);
        } catch (JsonParseException | IllegalArgumentException | NullPointerException e) {
            send(ex, 400, null, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    private void token(HttpExchange ex, String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        json(ex, 200, data.token(values));
    }

    private void download(HttpExchange ex, StandInData.StoredFile file) throws IOException {
        if (file == null) send(ex, 404, null, null);
        else send(ex, 200, file.mime, file.bytes);
    }

    private <T> T parse(String text, Class<T> type) {
        T value = gson.fromJson(text, type);
        if (value == null) throw new JsonParseException("empty body");
        return value;
    }

    private void json(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, JSON, gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The Content-Type is sent exactly as given: the app checks image types by equality. Each
     * answer closes its connection: the JVM's HttpURLConnection would otherwise keep it for reuse
     * and, once a test stops the stand-in and starts it again on the same port, hand a dead one to
     * a request that calls connect() before getOutputStream() (as ErrorReporter does), which skips
     * its liveness check for POSTs; a device's HTTP client checks pooled connections before reuse.
     */
    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Connection", "close");
        boolean empty = body == null || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---- multipart/form-data, as FileTransferWorker writes it (boundary *****, filename unquoted) ----

    private static class Part {
        String name, contentType;
        byte[] bytes;

        String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

    private static Map<String, Part> multipart(byte[] body, String contentType) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) throw new IllegalArgumentException("no boundary");
        String boundary = contentType.substring(at + 9).replace("\"", "").trim();
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int pos = indexOf(body, first, 0);
        if (pos < 0) throw new IllegalArgumentException("no parts");
        pos += first.length;
        // Each delimiter is followed by CRLF and a part, or by "--" at the end.
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, blank, pos);
            int end = headersEnd < 0 ? -1 : indexOf(body, next, headersEnd + blank.length);
            if (end < 0) throw new IllegalArgumentException("part not closed");
            Part part = new Part();
            for (String header : new String(body, pos + 2, headersEnd - pos - 2, StandardCharsets.ISO_8859_1).split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    Matcher m = NAME.matcher(header);
                    if (m.find()) part.name = m.group(1);
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring("content-type:".length()).trim();
                }
            }
            part.bytes = Arrays.copyOfRange(body, headersEnd + blank.length, end);
            parts.put(part.name, part);
            pos = end + next.length;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
