package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google's Drive v3 server, which can't be had here. It listens on 127.0.0.1, keeps
 * files in memory and answers the requests that the Google client library sends for the app's
 * calls: files.list with the app's query forms, files.create with metadata only or as a resumable
 * upload, files.get for metadata or ranged content, files.delete and about.get. A request without
 * a bearer token is refused. The start command and the tests start it; the app reaches it through
 * the "drive_root_url" setting.
 */
public class DriveServer {

    private static final long QUOTA = 15L * 1024 * 1024 * 1024;
    private static final Pattern IN_PARENTS = Pattern.compile("'([^']*)' in parents");
    private static final Pattern FIELD_IS = Pattern.compile("(mimeType|name)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

    /** A file as the server keeps it. */
    public static class StoredFile {
        public String id;
        public String name;
        public String mimeType;
        public List<String> parents;
        public byte[] bytes = new byte[0];
    }

    /** A resumable upload that has not received all its bytes yet. */
    private static class Upload {
        StoredFile file;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    private final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
    private final Map<String, Upload> uploads = new HashMap<String, Upload>();
    private final HttpServer server;
    private int lastId;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL to give the Drive client. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<StoredFile> files() {
        return new ArrayList<StoredFile>(files.values());
    }

    /** Stores a file as a finished upload would, and returns it. */
    public synchronized StoredFile add(String name, String mimeType, String parent, byte[] bytes) {
        StoredFile file = new StoredFile();
        file.id = "f" + (++lastId);
        file.name = name;
        file.mimeType = mimeType;
        file.parents = Arrays.asList(parent == null ? "root" : parent);
        file.bytes = bytes;
        files.put(file.id, file);
        return file;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any bearer token passes; the real service also checks that the token is valid and
            // grants the needed scope.
            if (auth == null || !auth.startsWith("Bearer ")) {
                send(exchange, 401, error(401, "Login Required"));
                return;
            }
            byte[] body = readBody(exchange);
            synchronized (this) {
                route(exchange, body);
            }
        } catch (RuntimeException e) {
            // Bad input, such as an unknown query term, gives 400 with only code and message,
            // while the real service's error body also carries an errors list with a reason.
            send(exchange, 400, error(400, String.valueOf(e.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.equals("/upload/drive/v3/files")) {
            if (method.equals("POST")) {
                startUpload(exchange, body);
            } else {
                receiveChunk(exchange, query.get("upload_id"), body);
            }
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            list(exchange, query);
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            send(exchange, 200, toJson(create(body)));
        } else if (path.startsWith("/drive/v3/files/")) {
            StoredFile file = files.get(path.substring("/drive/v3/files/".length()));
            if (file == null) {
                send(exchange, 404, error(404, "File not found"));
            } else if (method.equals("DELETE")) {
                files.remove(file.id);
                exchange.sendResponseHeaders(204, -1);
            } else if ("media".equals(query.get("alt"))) {
                sendContent(exchange, file);
            } else {
                // Any method other than DELETE, PATCH included, just returns the metadata, unlike
                // the real service, which updates the file on PATCH.
                send(exchange, 200, toJson(file));
            }
        } else if (path.equals("/drive/v3/about")) {
            // The fields parameter is ignored and the answer holds only quota limit and usage,
            // while the real about.get requires fields.
            long usage = 0;
            for (StoredFile file : files.values()) {
                usage += file.bytes.length;
            }
            JsonObject quota = new JsonObject();
            quota.addProperty("limit", String.valueOf(QUOTA));
            quota.addProperty("usage", String.valueOf(usage));
            JsonObject about = new JsonObject();
            about.addProperty("kind", "drive#about");
            about.add("storageQuota", quota);
            send(exchange, 200, about);
        } else {
            send(exchange, 404, error(404, "Not found: " + method + " " + path));
        }
    }

    private StoredFile create(byte[] metadata) {
        JsonObject json = metadata.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8)).getAsJsonObject();
        String parent = json.has("parents") ? json.getAsJsonArray("parents").get(0).getAsString() : null;
        return add(json.has("name") ? json.get("name").getAsString() : "Untitled",
                json.has("mimeType") ? json.get("mimeType").getAsString() : "application/octet-stream",
                parent, new byte[0]);
    }

    private void startUpload(HttpExchange exchange, byte[] metadata) throws IOException {
        Upload upload = new Upload();
        upload.file = create(metadata);
        files.remove(upload.file.id);
        uploads.put(upload.file.id, upload);
        exchange.getResponseHeaders().add("Location",
                url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + upload.file.id);
        exchange.sendResponseHeaders(200, -1);
    }

    /** Takes one chunk; the last one, by the total in Content-Range, stores the file. */
    private void receiveChunk(HttpExchange exchange, String uploadId, byte[] chunk) throws IOException {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            send(exchange, 404, error(404, "No such upload"));
            return;
        }
        upload.received.write(chunk);
        Matcher range = CONTENT_RANGE.matcher(exchange.getRequestHeaders().getFirst("Content-Range"));
        if (!range.matches()) {
            throw new IllegalArgumentException("Bad Content-Range");
        }
        int size = upload.received.size();
        if (range.group(3).equals("*") || Long.parseLong(range.group(3)) > size) {
            if (size > 0) {
                exchange.getResponseHeaders().add("Range", "bytes=0-" + (size - 1));
            }
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        uploads.remove(uploadId);
        upload.file.bytes = upload.received.toByteArray();
        files.put(upload.file.id, upload.file);
        send(exchange, 200, toJson(upload.file));
    }

    /** Sends the content, or the part that a Range header asks for. */
    private void sendContent(HttpExchange exchange, StoredFile file) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        int to = file.bytes.length - 1;
        int status = 200;
        // Only the bytes=first- and bytes=first-last forms are read; a suffix range such as
        // bytes=-500, which the real service serves, fails to parse and gives 400.
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            from = Integer.parseInt(bounds[0]);
            if (!bounds[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(bounds[1]));
            }
            status = 206;
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + to + "/" + file.bytes.length);
        }
        exchange.getResponseHeaders().add("Content-Type", file.mimeType);
        int length = Math.max(0, to - from + 1);
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(file.bytes, from, length);
            out.close();
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<StoredFile> found = new ArrayList<StoredFile>();
        for (StoredFile file : files.values()) {
            if (matches(file, query.get("q"))) {
                found.add(file);
            }
        }
        // The page token is a plain offset into the matching files, and pageSize is not capped at
        // 1000 as the real service caps it; real tokens are opaque.
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int end = Math.min(found.size(), start + (query.containsKey("pageSize")
                ? Integer.parseInt(query.get("pageSize")) : 100));
        JsonArray page = new JsonArray();
        for (StoredFile file : found.subList(start, end)) {
            page.add(toJson(file));
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.add("files", page);
        if (end < found.size()) {
            result.addProperty("nextPageToken", String.valueOf(end));
        }
        send(exchange, 200, result);
    }

    /** Terms joined by "and" must all hold; a bracketed group of terms joined by "or" needs one. */
    private static boolean matches(StoredFile file, String q) {
        if (q == null) {
            return true;
        }
        for (String term : split(q, " and ")) {
            term = term.trim();
            if (term.startsWith("(") && term.endsWith(")")) {
                term = term.substring(1, term.length() - 1);
            }
            boolean any = false;
            for (String alternative : split(term, " or ")) {
                any |= matchesTerm(file, alternative.trim());
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesTerm(StoredFile file, String term) {
        Matcher m = IN_PARENTS.matcher(term);
        if (m.matches()) {
            return file.parents.contains(m.group(1));
        }
        m = FIELD_IS.matcher(term);
        if (m.matches()) {
            return (m.group(1).equals("name") ? file.name : file.mimeType).equals(m.group(2).replaceAll("\\\\(.)", "$1"));
        }
        // Nothing is ever trashed here, so this term always holds; operators such as contains or
        // != are rejected below, though the real query language accepts them.
        if (term.replace(" ", "").equals("trashed=false")) {
            return true;
        }
        throw new IllegalArgumentException("Invalid Value: " + term);
    }

    /** Splits on the separator where it stands outside quotes and brackets. */
    private static List<String> split(String text, String separator) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted && c == '\\') {
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && text.startsWith(separator, i)) {
                parts.add(text.substring(start, i));
                start = i + separator.length();
                i = start - 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /**
     * These five fields are always sent, whatever the fields parameter asks, while the real
     * service returns what fields names, such as size.
     */
    private static JsonObject toJson(StoredFile file) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        json.addProperty("mimeType", file.mimeType);
        JsonArray parents = new JsonArray();
        for (String parent : file.parents) {
            parents.add(parent);
        }
        json.add("parents", parents);
        return json;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        return json;
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
