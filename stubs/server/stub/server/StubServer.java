/*
 * Stand-in for the app's server (not the real one, which can't be had here): a small working HTTP server on 127.0.0.1 and a
 * free port, started in-process by the tests and by the start. It speaks the app's protocol: a POST form field "param"
 * holding the app.network.StringCodec-encoded JSON of the parameters; the reply is {"flag":1,"body":<encoded JSON>} or
 * {"flag":0,"message":{"codeFlag":n,"content":"..."},"body":""}. A login sets the session cookie. Its data comes from
 * stubs/data (server.json and files/), and it keeps the state its requests make. Picture uploads come as multipart
 * (the "param" part, then files "userfile1".."userfileN"); their files are saved under target/stub-uploads.
 */
package stub.server;

import app.network.StringCodec;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One API endpoint: gets the caller's session (null before login) and the decoded parameters, returns the body. */
    public interface Endpoint {
        JSONObject handle(Session session, JSONObject params) throws Exception;
    }

    /** An endpoint that also gets the uploaded files, by part name. */
    public interface Upload {
        JSONObject handle(Session session, JSONObject params, Map<String, byte[]> files) throws Exception;
    }

    /** A plain JSON endpoint (not the app's protocol): gets the query's parameters. */
    public interface Plain {
        JSONObject handle(Map<String, String> query) throws Exception;
    }

    /** A failure the app is told about, with its code. */
    public static class ApiError extends Exception {
        final int code;

        public ApiError(int code, String content) {
            super(content);
            this.code = code;
        }
    }

    /** What the server keeps for one logged-in user. */
    public static class Session {
        public final String id = UUID.randomUUID().toString().replace("-", "");
        public final Map<String, Object> values = new ConcurrentHashMap<>();
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Upload> endpoints = new ConcurrentHashMap<>();
    private final Map<String, Plain> plains = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Every API call, "path param-json", in the order they came. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final JSONObject data;
    public final Accounts accounts;
    public final Tasks tasks;
    /** Where uploaded files are saved, a folder for each task. */
    public final File uploadDir;
    /** Files uploaded for each task ("IDTask" or "IDTask_IDJT"). */
    public final Map<String, Integer> uploads = new ConcurrentHashMap<>();
    /** The tags given to each push token. */
    public final Map<String, Set<String>> pushTags = new ConcurrentHashMap<>();
    /** Cookies that the replies of a path set ("name=value"), besides the session cookie a login sets. */
    public final Map<String, String> cookies = new ConcurrentHashMap<>();
    /** The push statistics reported, their parameters. */
    public final List<JSONObject> pushStats = Collections.synchronizedList(new ArrayList<>());

    private StubServer() throws Exception {
        data = new JSONObject(new String(read(resource("server.json")), StandardCharsets.UTF_8));
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        uploadDir = Files.createDirectories(new File("target/stub-uploads/" + socket.getLocalPort()).toPath()).toFile();
        endpoint("/android/appAgreement", (session, p) -> (JSONObject) absolute(data.getJSONObject("agreement")));
        upload("/android/appTaskGeUpload", this::savePictures);
        upload("/android/appTaskJtUpload", this::savePictures);
        upload("/android/appTaskGeUploadList", this::savePictures);
        endpoint("/android/pushTagList", (session, p) -> {
            Set<String> tags = new HashSet<>();
            for (int i = 0; i < data.getJSONArray("pushTags").length(); i++) tags.add(data.getJSONArray("pushTags").getString(i));
            pushTags.put(p.getString("Token"), tags);
            return new JSONObject().put("TagList", new JSONArray(tags));
        });
        endpoint("/android/pushStats", (session, p) -> {
            pushStats.add(p);
            return new JSONObject();
        });
        accounts = new Accounts(this);
        tasks = new Tasks(this);
    }

    /** A copy of the data with its stand-in paths ("/files/...", and links href="/...") made absolute with this server's address. */
    public Object absolute(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject copy = new JSONObject();
            for (java.util.Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                copy.put(key, absolute(((JSONObject) value).get(key)));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray copy = new JSONArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) copy.put(absolute(((JSONArray) value).get(i)));
            return copy;
        }
        if (value instanceof String) {
            String text = (String) value;
            return text.startsWith("/files/") ? url() + text : text.replace("href=\"/", "href=\"" + url() + "/");
        }
        return value;
    }

    /** Saves the files of one task's upload; the reply's Content tells how many the task has now. */
    private JSONObject savePictures(Session session, JSONObject p, Map<String, byte[]> files) throws Exception {
        if (files.isEmpty()) throw new ApiError(1, "没有收到图片");
        String task = p.getString("IDTask") + (p.has("IDJT") ? "_" + p.getString("IDJT") : "");
        File dir = new File(uploadDir, task);
        dir.mkdirs();
        int count = 0;
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            count = uploads.merge(task, 1, Integer::sum);
            Files.write(new File(dir, count + "-" + file.getKey()).toPath(), file.getValue());
        }
        return new JSONObject().put("Content", "已收到" + count + "张截图，等待审核");
    }

    public static StubServer start() throws Exception {
        StubServer server = new StubServer();
        server.workers.execute(server::accept);
        return server;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        workers.shutdownNow();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> {
                    try (Socket c = client) {
                        Exchange exchange = Exchange.read(c.getInputStream(), c.getOutputStream());
                        if (exchange != null) {
                            serve(exchange);
                            exchange.write(c.getOutputStream());
                        }
                    } catch (IOException ignored) {
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /** http://127.0.0.1:port, what ApiConfig.apiBaseUrl is set to. */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** The address of a file of stubs/data/files. */
    public String fileUrl(String name) {
        return url() + "/files/" + name;
    }

    public void endpoint(String path, Endpoint endpoint) {
        endpoints.put(path, (session, params, files) -> endpoint.handle(session, params));
    }

    public void upload(String path, Upload upload) {
        endpoints.put(path, upload);
    }

    public void plain(String path, Plain plain) {
        plains.put(path, plain);
    }

    public Session session(Exchange exchange) {
        String cookies = exchange.requestHeaders.get("cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid")) return sessions.get(kv[1]);
            }
        }
        return null;
    }

    private void serve(Exchange exchange) {
        try {
            String path = exchange.path;
            if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
                return;
            }
            Plain plain = plains.get(path);
            if (plain != null) {
                calls.add(path + " " + new JSONObject(exchange.query));
                send(exchange, 200, "application/json; charset=utf-8", plain.handle(exchange.query).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Upload endpoint = endpoints.get(path);
            if (endpoint == null) {
                send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, byte[]> files = new LinkedHashMap<>();
            String type = exchange.requestHeaders.getOrDefault("content-type", "");
            JSONObject params = type.startsWith("multipart/form-data")
                    ? multipart(exchange.body, type.replaceAll(".*boundary=([^;]+).*", "$1"), files)
                    : params(new String(exchange.body, StandardCharsets.UTF_8));
            calls.add(path + " " + params);
            Session session = session(exchange);
            if (path.endsWith("login")) {
                session = new Session();
                sessions.put(session.id, session);
                exchange.responseHeaders.put("Set-Cookie", "sid=" + session.id + "; Path=/");
            } else if (cookies.containsKey(path)) {
                exchange.responseHeaders.put("Set-Cookie", cookies.get(path) + "; Path=/");
            }
            JSONObject reply = new JSONObject();
            try {
                JSONObject body = endpoint.handle(session, params, files);
                reply.put("flag", 1).put("body", StringCodec.encode(ascii(body.toString())));
            } catch (ApiError e) {
                reply.put("flag", 0).put("body", "")
                        .put("message", new JSONObject().put("codeFlag", e.code).put("content", e.getMessage()));
            }
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** JSON with every non-ASCII character written as \\uXXXX: the codec carries one byte a character. */
    static String ascii(String json) {
        StringBuilder out = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) {
                out.append(c);
            } else {
                out.append(String.format("\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    /** The "param" field of a form body, decoded with the app's own codec; an empty object when absent. */
    private static JSONObject params(String form) throws Exception {
        for (String field : form.split("&")) {
            String[] kv = field.split("=", 2);
            if (kv.length == 2 && kv[0].equals("param") && !kv[1].isEmpty()) {
                return new JSONObject(StringCodec.decode(URLDecoder.decode(kv[1], "UTF-8")));
            }
        }
        return new JSONObject();
    }

    /** The "param" part of a multipart body, decoded as params() does; the file parts go into files. */
    private static JSONObject multipart(byte[] body, String boundary, Map<String, byte[]> files) throws Exception {
        JSONObject params = new JSONObject();
        for (String part : ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).split("\r\n--" + Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find()) continue;
            String content = part.substring(end + 4);
            if (part.substring(0, end).contains("filename=")) {
                files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name.group(1).equals("param") && !content.isEmpty()) {
                params = new JSONObject(StringCodec.decode(content));
            }
        }
        return params;
    }

    /** A file of stubs/data/files, whole or the byte range asked for. */
    private void sendFile(Exchange exchange, String name) throws IOException {
        InputStream in = name.contains("..") ? null : StubServer.class.getResourceAsStream("/stubdata/files/" + name);
        if (in == null) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = read(in);
        String range = exchange.requestHeaders.get("range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
            if (from >= bytes.length) {
                exchange.responseHeaders.put("Content-Range", "bytes */" + bytes.length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.responseHeaders.put("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(bytes, from, part, 0, part.length);
            send(exchange, 206, "application/octet-stream", part);
            return;
        }
        exchange.responseHeaders.put("Accept-Ranges", "bytes");
        send(exchange, 200, "application/octet-stream", bytes);
    }

    private static void send(Exchange exchange, int status, String type, byte[] body) {
        exchange.status = status;
        exchange.responseHeaders.put("Content-Type", type);
        exchange.response = body;
    }

    /** One HTTP/1.1 request and its response; the connection closes after it. */
    public static class Exchange {
        String method;
        String path;
        final Map<String, String> query = new TreeMap<>();
        /** Lower-case names. */
        final Map<String, String> requestHeaders = new TreeMap<>();
        byte[] body = new byte[0];
        int status = 200;
        /** Names as written. */
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        byte[] response = new byte[0];

        static Exchange read(InputStream raw, OutputStream out) throws IOException {
            InputStream in = new BufferedInputStream(raw);
            String line = line(in);
            if (line == null || line.isEmpty()) return null;
            Exchange exchange = new Exchange();
            String[] parts = line.split(" ");
            exchange.method = parts[0];
            String target = parts.length > 1 ? parts[1] : "/";
            exchange.path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            for (String pair : target.contains("?") ? target.substring(target.indexOf('?') + 1).split("&") : new String[0]) {
                String[] kv = pair.split("=", 2);
                exchange.query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            while ((line = line(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) exchange.requestHeaders.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(exchange.requestHeaders.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if ("chunked".equalsIgnoreCase(exchange.requestHeaders.get("transfer-encoding"))) {
                for (int size; (size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0; line(in)) {
                    body.write(in.readNBytes(size));
                }
                while ((line = line(in)) != null && !line.isEmpty()) {
                    // trailers
                }
            } else if (exchange.requestHeaders.containsKey("content-length")) {
                body.write(in.readNBytes(Integer.parseInt(exchange.requestHeaders.get("content-length"))));
            }
            exchange.body = body.toByteArray();
            return exchange;
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n'; ) {
                if (b == -1) return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
                if (b != '\r') line.write(b);
            }
            return line.toString(StandardCharsets.ISO_8859_1);
        }

        void write(OutputStream out) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error").append("\r\n");
            responseHeaders.put("Content-Length", String.valueOf(response.length));
            responseHeaders.put("Connection", "close");
            responseHeaders.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(method)) out.write(response);
            out.flush();
        }
    }

    static InputStream resource(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + name);
        if (in == null) throw new IOException("missing stubs/data/" + name);
        return in;
    }

    static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
