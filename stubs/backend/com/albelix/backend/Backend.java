package com.albelix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend stand-in: one HTTP server on 127.0.0.1 with a free port, started in-process by the
 * launcher and by tests. Every remote system the app calls has its own path prefix on it (the
 * app's own backend, the "active host", sits at the root). Seed data comes from
 * stubs/backend/data/*.json, read relative to the working directory (the project root).
 */
public final class Backend {

    /** Where the seed data lives, relative to the project root. */
    public static final String DATA_DIR = "stubs/backend/data";

    /** Answers one call. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> seed = new HashMap<>();

    private Backend(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Loads the seed data, binds 127.0.0.1 on a free port and serves every system's routes. */
    public static Backend start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        Backend backend = new Backend(server, executor);
        backend.loadSeed(new File(DATA_DIR));
        ActiveHost.register(backend);
        SL.register(backend);
        GS.register(backend);
        Content.register(backend);
        AppSync.register(backend);
        CheckIn.register(backend);
        BL.register(backend);
        Legend.register(backend);
        Events.register(backend);
        ES.register(backend);
        Push.register(backend);
        MF.register(backend);
        Providers.register(backend);
        CustomerClever.register(backend);
        server.setExecutor(executor);
        server.createContext("/", backend::serve);
        server.start();
        return backend;
    }

    /** "http://127.0.0.1:PORT", no trailing slash; the active host. Other systems: url() + prefix. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Adds a route. pathPattern is matched against the whole decoded path; a {name} segment
     * matches one path segment and is handed over as request.path("name").
     */
    public void route(String method, String pathPattern, Handler handler) {
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher m = Pattern.compile("\\{([^}/]+)\\}").matcher(pathPattern);
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(pathPattern.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(pathPattern.substring(last)));
        routes.add(new Route(method.toUpperCase(), Pattern.compile(regex.toString()), names, handler));
    }

    /** Every call received so far, in order of arrival. */
    public List<Request> requests() {
        return Collections.unmodifiableList(new ArrayList<>(requests));
    }

    /** The seed file data/NAME.json (live: handlers may change it). */
    public JSONObject seed(String name) {
        JSONObject data = seed.get(name);
        if (data == null) {
            throw new IllegalArgumentException("No seed file " + DATA_DIR + "/" + name + ".json");
        }
        return data;
    }

    /** The first object of seed(file).list whose field, read as text, equals value; else null. */
    public JSONObject find(String file, String list, String field, String value) {
        JSONArray items = seed(file).optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && value != null && value.equals(item.optString(field, null))) {
                return item;
            }
        }
        return null;
    }

    /** A copy of json with every "{host}" in it (seed URLs) replaced by url(). */
    public JSONObject expand(JSONObject json) throws JSONException {
        return new JSONObject(json.toString().replace("{host}", url()));
    }

    private void loadSeed(File dir) throws IOException {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) {
            throw new IOException("No seed data in " + dir.getAbsolutePath());
        }
        for (File file : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            try {
                seed.put(file.getName().replaceAll("\\.json$", ""), new JSONObject(text));
            } catch (JSONException e) {
                throw new IOException("Bad seed file " + file + ": " + e.getMessage(), e);
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            requests.add(request);
            reply = dispatch(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "SERVER_ERROR", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        exchange.close();
    }

    private Reply dispatch(Request request) throws Exception {
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(request.path);
            if (route.method.equals(request.method) && m.matches()) {
                for (int i = 0; i < route.names.size(); i++) {
                    request.pathParams.put(route.names.get(i), m.group(i + 1));
                }
                return route.handler.handle(request);
            }
        }
        return Reply.error(404, "NOT_FOUND", "No route for " + request.method + " " + request.path);
    }

    /** One received call: what a handler reads and what the request log holds. */
    public static final class Request {
        public final String method;
        /** Decoded path, without the query. */
        public final String path;
        /** Query string parameters (first value of each name). */
        public final Map<String, String> query;
        /** Headers, names case-insensitive (first value of each). */
        public final Map<String, String> headers;
        /** The raw body text ("" when none). */
        public final String body;
        /** Form body parameters (empty unless the body is x-www-form-urlencoded or multipart/form-data). */
        public final Map<String, String> form;
        /** Values of the route's {name} segments. */
        public final Map<String, String> pathParams = new LinkedHashMap<>();

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod().toUpperCase();
            path = exchange.getRequestURI().getPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                if (!e.getValue().isEmpty()) {
                    h.put(e.getKey(), e.getValue().get(0));
                }
            }
            headers = Collections.unmodifiableMap(h);
            body = readAll(exchange.getRequestBody());
            String type = header("Content-Type");
            form = type == null ? Collections.<String, String>emptyMap()
                    : type.startsWith("application/x-www-form-urlencoded") ? parseForm(body)
                    : type.startsWith("multipart/form-data") ? parseMultipart(body, type)
                    : Collections.<String, String>emptyMap();
        }

        public String header(String name) {
            return headers.get(name);
        }

        /** A path parameter of the matched route. */
        public String path(String name) {
            return pathParams.get(name);
        }

        /** A query parameter, else a form body parameter; null when neither holds it. */
        public String param(String name) {
            return query.containsKey(name) ? query.get(name) : form.get(name);
        }

        /** The body as a JSON object; null when it is not one. */
        public JSONObject json() {
            try {
                return body.trim().startsWith("{") ? new JSONObject(body) : null;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + " " + headers + " " + body;
        }

        private static Map<String, String> parseForm(String raw) throws UnsupportedEncodingException {
            Map<String, String> map = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) {
                return map;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!map.containsKey(key)) {
                    map.put(key, value);
                }
            }
            return map;
        }

        /** The text parts of a multipart/form-data body, by their names. */
        private static Map<String, String> parseMultipart(String body, String type) {
            Map<String, String> map = new LinkedHashMap<>();
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (!boundary.find()) {
                return map;
            }
            for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (name.find() && !map.containsKey(name.group(1))) {
                    map.put(name.group(1), part.substring(split + 4).replaceFirst("\r\n$", ""));
                }
            }
            return map;
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** One answer: a status code, a content type and a body. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        /** A binary answer (an image). */
        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /** A JSONObject or JSONArray answer. */
        public static Reply json(int status, Object body) {
            return new Reply(status, "application/json; charset=UTF-8", body.toString());
        }

        /** {"code": code, "message": message}; systems whose code reads other keys build their own body. */
        public static Reply error(int status, String code, String message) {
            JSONObject body = new JSONObject();
            try {
                body.put("code", code);
                body.put("message", message);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return json(status, body);
        }
    }
}
