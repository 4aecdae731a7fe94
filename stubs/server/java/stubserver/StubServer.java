// Stand-in for the app's servers (not served): the API server, the SSO auth service, the product
// catalog and the file/image hosts, in one HTTPS listener on 127.0.0.1:443 inside the JVM. The
// host names the app calls are pointed here by stubs/server/hosts (-Djdk.net.hosts.file) and the
// certificate made by stubs/server/cert.sh is trusted through -Djavax.net.ssl.trustStore; requests
// are routed by path whatever the host. State (users, sessions, designs, likes, comments, follows,
// uploads) starts from stubs/server/seed.json and lives in memory, uploaded files under
// target/stubserver/uploads. This file: start/stop, routing and the request/reply helpers.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    public static final String BASE = "https://www.roomplanner.example";
    static final String API = BASE + "/api";
    static final String FILES = "https://files.example";
    static final String CATALOG = "https://catalog.example";
    static final String AUTH = "https://api.auth-service.example";

    /** A route: the reply for one request. */
    interface Route {
        Reply handle(Req r) throws Exception;
    }

    private static final Map<String, Route> routes = new LinkedHashMap<String, Route>();
    private static HttpsServer server;
    private static ExecutorService pool;
    static Store store;

    private StubServer() {
    }

    /**
     * Starts the server once (later calls return at once) and returns its base URL. When another
     * copy of this class (another class loader of the same JVM) already serves port 443, that
     * server is used.
     */
    public static synchronized String start() {
        if (server != null) {
            return BASE;
        }
        try {
            if (System.getProperty("java.awt.headless") == null) {
                System.setProperty("java.awt.headless", "true");
            }
            store = new Store(new File(System.getProperty("stubserver.seed", "stubs/server/seed.json")),
                    new File(System.getProperty("stubserver.dir", "target/stubserver")));
            routes.clear();
            routes.put("/api/ping", new Route() {
                public Reply handle(Req r) {
                    return Reply.text("stubserver");
                }
            });
            StartUp.register(routes);
            Images.register(routes);
            Accounts.register(routes);
            Designs.register(routes);
            Catalog.register(routes);
            Photo.register(routes);

            HttpsServer s = HttpsServer.create();
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(System.getProperty("stubserver.ip", "127.0.0.1")),
                    Integer.getInteger("stubserver.port", 443));
            // a server stopped just before may still hold the port for a moment
            for (int attempt = 0;; attempt++) {
                try {
                    s.bind(address, 50);
                    break;
                } catch (BindException e) {
                    if (answers()) {
                        return BASE;
                    }
                    if (attempt == 50) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.createContext("/", StubServer::dispatch);
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            s.start();
            server = s;
            return BASE;
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    /** Stops the server; the next start() begins again from the seed. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    private static boolean answers() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(API + "/ping").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore",
                "target/stubserver/keystore.p12"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void dispatch(HttpExchange ex) {
        Reply reply;
        try {
            Req r = new Req(ex);
            Route route = routes.get(r.path);
            if (route == null) {
                // prefix routes are registered with a trailing "*"
                for (Map.Entry<String, Route> e : routes.entrySet()) {
                    String k = e.getKey();
                    if (k.endsWith("*") && r.path.startsWith(k.substring(0, k.length() - 1))) {
                        route = e.getValue();
                        break;
                    }
                }
            }
            if (route == null) {
                reply = Reply.status(404, "no such path: " + r.path);
            } else {
                synchronized (store) {
                    reply = route.handle(r);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (Exception e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** {"er": code}: the app's error reply ("-1" is success). */
    static JsonObject er(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("er", code);
        return o;
    }

    static JsonObject ok() {
        return er("-1");
    }

    static JsonArray array(List<? extends JsonElement> list) {
        JsonArray a = new JsonArray();
        for (JsonElement e : list) {
            a.add(e);
        }
        return a;
    }

    /** One request: method, path, query, body; params() looks in the query, the JSON body and the form parts. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<String, String>();
        final byte[] body;
        final String contentType;
        private JsonObject json;
        private Map<String, Part> parts;

        Req(HttpExchange ex) throws Exception {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) {
                        query.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
                    } else if (!pair.isEmpty()) {
                        query.put(decode(pair), "");
                    }
                }
            }
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(out);
            }
            body = out.toByteArray();
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        /** The JSON body, or an empty object when there is none or it does not parse. */
        JsonObject json() {
            if (json == null) {
                json = new JsonObject();
                try {
                    if (contentType.startsWith("multipart/")) {
                        return json;
                    }
                    JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    if (e.isJsonObject()) {
                        json = e.getAsJsonObject();
                    }
                } catch (Exception e) {
                    // not JSON
                }
            }
            return json;
        }

        /** The multipart form parts by name (lenient: any CRLFs around the boundaries are accepted). */
        Map<String, Part> parts() {
            if (parts == null) {
                parts = new LinkedHashMap<String, Part>();
                int b = contentType.indexOf("boundary=");
                if (b >= 0) {
                    String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
                    for (Part p : Part.split(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1))) {
                        parts.put(p.name, p);
                    }
                }
            }
            return parts;
        }

        /** A parameter from the query, the JSON body or a text form part; null when absent or blank. */
        String param(String name) {
            String v = query.get(name);
            if (v == null) {
                JsonElement e = json().get(name);
                if (e != null && !e.isJsonNull()) {
                    v = e.isJsonPrimitive() ? e.getAsString() : e.toString();
                }
            }
            if (v == null && contentType.startsWith("multipart/")) {
                Part p = parts().get(name);
                if (p != null && p.filename == null) {
                    v = p.text();
                }
            }
            return v == null || v.trim().isEmpty() ? null : v;
        }

        String param(String name, String fallback) {
            String v = param(name);
            return v == null ? fallback : v;
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }
    }

    /** One part of a multipart body. */
    static final class Part {
        String name;
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        static List<Part> split(byte[] body, byte[] delimiter) {
            List<Part> result = new ArrayList<Part>();
            List<Integer> marks = new ArrayList<Integer>();
            for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) {
                marks.add(i);
            }
            for (int m = 0; m + 1 < marks.size(); m++) {
                int start = marks.get(m) + delimiter.length;
                int end = marks.get(m + 1);
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0 || headerEnd > end) {
                    continue;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int dataStart = headerEnd + 4;
                // the part ends before the CRLF(s) that precede the next boundary
                for (int n = 0; n < 2 && end - 2 >= dataStart && body[end - 2] == '\r' && body[end - 1] == '\n'; n++) {
                    end -= 2;
                }
                Part p = new Part();
                p.name = headerValue(headers, "name");
                p.filename = headerValue(headers, "filename");
                p.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, end));
                if (p.name != null) {
                    result.add(p);
                }
            }
            return result;
        }

        private static String headerValue(String headers, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    /** A reply: status, content type and body. */
    static final class Reply {
        static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
        int status = 200;
        String type;
        byte[] body;

        static Reply bytes(String type, byte[] body) {
            Reply r = new Reply();
            r.type = type;
            r.body = body;
            return r;
        }

        static Reply text(String text) {
            return bytes("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(String html) {
            return bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JsonElement json) {
            return bytes("application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int status, String text) {
            Reply r = text(text);
            r.status = status;
            return r;
        }
    }
}
