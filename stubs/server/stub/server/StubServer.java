/*
 * Stand-in for the app's server (not the real one, which can't be had here): a small working HTTP server on 127.0.0.1 and a
 * free port, started in-process by the tests and by the start. It speaks the app's protocol: a POST form field "param"
 * holding the app.network.StringCodec-encoded JSON of the parameters; the reply is {"flag":1,"body":<encoded JSON>} or
 * {"flag":0,"message":{"codeFlag":n,"content":"..."},"body":""}. A login sets the session cookie. Its data comes from
 * stubs/data (server.json and files/), and it keeps the state its requests make.
 */
package stub.server;

import app.network.StringCodec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    /** One API endpoint: gets the caller's session (null before login) and the decoded parameters, returns the body. */
    public interface Endpoint {
        JSONObject handle(Session session, JSONObject params) throws Exception;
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

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Every API call, "path param-json", in the order they came. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public final JSONObject data;

    private StubServer() throws Exception {
        data = new JSONObject(new String(read(resource("server.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::serve);
        endpoint("/android/appAgreement", (session, p) -> data.getJSONObject("agreement"));
    }

    public static StubServer start() throws Exception {
        StubServer server = new StubServer();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** http://127.0.0.1:port, what ApiConfig.apiBaseUrl is set to. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The address of a file of stubs/data/files. */
    public String fileUrl(String name) {
        return url() + "/files/" + name;
    }

    public void endpoint(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    public Session session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sid")) return sessions.get(kv[1]);
            }
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                sendFile(exchange, path.substring("/files/".length()));
                return;
            }
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                send(exchange, 404, "text/plain", "no such endpoint".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject params = params(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            calls.add(path + " " + params);
            Session session = session(exchange);
            if (path.endsWith("login")) {
                session = new Session();
                sessions.put(session.id, session);
                exchange.getResponseHeaders().add("Set-Cookie", "sid=" + session.id + "; Path=/");
            }
            JSONObject reply = new JSONObject();
            try {
                JSONObject body = endpoint.handle(session, params);
                reply.put("flag", 1).put("body", StringCodec.encode(body.toString()));
            } catch (ApiError e) {
                reply.put("flag", 0).put("body", "")
                        .put("message", new JSONObject().put("codeFlag", e.code).put("content", e.getMessage()));
            }
            send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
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

    /** A file of stubs/data/files, whole or the byte range asked for. */
    private void sendFile(HttpExchange exchange, String name) throws IOException {
        InputStream in = name.contains("..") ? null : StubServer.class.getResourceAsStream("/stubdata/files/" + name);
        if (in == null) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = read(in);
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
            if (from >= bytes.length) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + bytes.length);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(bytes, from, part, 0, part.length);
            send(exchange, 206, "application/octet-stream", part);
            return;
        }
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        send(exchange, 200, "application/octet-stream", bytes);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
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
