// Stand-in for the product's server, for tests and the example: answers the library's calls.
package com.lanviza.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small HTTPS server on 127.0.0.1 that answers the library's calls (form POSTs to
 * {@code <prefix>/services/<call>}) the way the product's server does, for the apps it was given.
 * Everything a session sends is stored under {@code <dir>/<sessionToken>/}; feedback and crash
 * reports sent without a session go to {@code <dir>/app-<appToken>/}. Each request prints one
 * line to stdout.
 */
public final class StandInServer {

    private static final String SERVICES = "/services/";
    private static final String HOST = "127.0.0.1";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private final Path dir;
    private final Path keyStore;
    private final char[] password;
    private final Map<String, App> apps = new ConcurrentHashMap<>();
    private final List<String> appOrder = new CopyOnWriteArrayList<>();
    /** session token -> app token */
    private final Map<String, String> sessionApps = new ConcurrentHashMap<>();
    private final List<String> sessionOrder = new CopyOnWriteArrayList<>();
    /** "folder/kind" -> last number used */
    private final Map<String, AtomicInteger> counters = new ConcurrentHashMap<>();
    private final Map<String, Object> folderLocks = new ConcurrentHashMap<>();
    private final AtomicInteger testerIds = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private volatile String redirectPrefix;
    private HttpsServer server;
    private ExecutorService executor;
    private int port;

    /**
     * @param dir where arriving data is stored
     * @param keyStore a PKCS12 key store holding the server's key pair for 127.0.0.1
     */
    public StandInServer(Path dir, Path keyStore, char[] password) {
        this.dir = dir;
        this.keyStore = keyStore;
        this.password = password.clone();
    }

    public StandInServer addApp(App app) {
        if (apps.put(app.token(), app) == null) {
            appOrder.add(app.token());
        }
        return this;
    }

    /**
     * From now on, session starts that do not arrive at this prefix (e.g. "/moved") are told to
     * move to https://127.0.0.1:PORT{prefix}/services/ (code 122); null stops that.
     */
    public void setRedirect(String prefix) {
        redirectPrefix = prefix == null ? null : normalizePrefix(prefix);
    }

    /**
     * Starts serving on 127.0.0.1; port 0 picks a free port. Returns the port.
     */
    public synchronized int start(int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        Files.createDirectories(dir);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(8, runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        https.setExecutor(executor);
        https.start();
        server = https;
        this.port = https.getAddress().getPort();
        return this.port;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return port;
    }

    /**
     * The endpoint the library starts with: https://127.0.0.1:PORT/services/
     */
    public String endpoint() {
        return base() + SERVICES;
    }

    /**
     * The tokens of the sessions started so far, in start order.
     */
    public List<String> sessions() {
        return Collections.unmodifiableList(new ArrayList<>(sessionOrder));
    }

    /**
     * The folder of a session's data; "app-" + appToken names the folder of data sent without a
     * session.
     */
    public Path sessionDir(String token) {
        return dir.resolve(token);
    }

    private String base() {
        return "https://" + HOST + ":" + port;
    }

    private SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(keyStore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot use key store " + keyStore, e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String who = "-";
        int httpStatus = 200;
        byte[] body;
        String contentType = "application/json; charset=utf-8";
        String outcome;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] request = in.readAllBytes();
            int services = path.indexOf(SERVICES);
            if (method.equals("POST") && services >= 0) {
                Map<String, String> fields = parseForm(new String(request, StandardCharsets.UTF_8));
                String session = fields.get("sessionToken");
                String app = fields.get("appToken");
                who = session != null ? "session=" + session : app != null ? "app=" + app : "-";
                Map<String, Object> answer = call(path.substring(0, services),
                        path.substring(services + SERVICES.length()), fields);
                if (answer == null) {
                    httpStatus = 404;
                    body = "not found\n".getBytes(StandardCharsets.UTF_8);
                    contentType = "text/plain; charset=utf-8";
                    outcome = "HTTP 404";
                } else {
                    body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
                    outcome = answer.get("status") + (answer.containsKey("code") ? " " + answer.get("code") : "");
                }
            } else if (method.equals("GET") && path.startsWith("/download/") && path.endsWith(".apk")) {
                String token = path.substring("/download/".length(), path.length() - ".apk".length());
                who = "app=" + token;
                App app = apps.get(token);
                if (app != null && app.download()) {
                    body = apk(app);
                    contentType = "application/vnd.android.package-archive";
                    outcome = "HTTP 200, " + body.length + " bytes";
                } else {
                    httpStatus = 404;
                    body = "not found\n".getBytes(StandardCharsets.UTF_8);
                    contentType = "text/plain; charset=utf-8";
                    outcome = "HTTP 404";
                }
            } else {
                httpStatus = 404;
                body = "not found\n".getBytes(StandardCharsets.UTF_8);
                contentType = "text/plain; charset=utf-8";
                outcome = "HTTP 404";
            }
        } catch (IllegalArgumentException e) {
            httpStatus = 400;
            body = ("bad request: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain; charset=utf-8";
            outcome = "HTTP 400 " + e.getMessage();
        } catch (Exception e) {
            httpStatus = 500;
            body = ("server error: " + e + "\n").getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain; charset=utf-8";
            outcome = "HTTP 500 " + e;
        }
        System.out.println(LocalTime.now().format(TIME) + " " + method + " " + path + " " + who + " -> " + outcome);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(httpStatus, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Answers one call, or null when the call is unknown.
     */
    private Map<String, Object> call(String prefix, String call, Map<String, String> fields) throws IOException {
        switch (call) {
            case "session/start":
                return startSession(prefix, fields);
            case "distribution/status":
                return distributionStatus(fields);
            case "session/events":
            case "session/screenshot":
            case "session/feedback":
            case "session/crash":
            case "session/file":
            case "session/audio":
            case "session/end":
                break;
            default:
                return null;
        }
        String folder = folder(call, fields);
        if (folder == null) {
            return fail(107);
        }
        Path target = dir.resolve(folder);
        synchronized (folderLocks.computeIfAbsent(folder, key -> new Object())) {
            Files.createDirectories(target);
            switch (call) {
                case "session/events":
                    storeEvents(target, fields);
                    break;
                case "session/screenshot": {
                    int n = next(folder, "screenshot");
                    boolean encrypted = "1".equals(fields.get("encrypted")) || "true".equals(fields.get("encrypted"));
                    Files.write(target.resolve("screenshot-" + n + (encrypted ? ".bin" : ".png")),
                            base64(required(fields, "image")));
                    writeFields(target.resolve("screenshot-" + n + ".json"), fields, "image");
                    break;
                }
                case "session/feedback": {
                    int n = next(folder, "feedback");
                    String screenshot = fields.get("screenshot");
                    if (screenshot != null && !screenshot.isEmpty()) {
                        Files.write(target.resolve("feedback-" + n + ".png"), base64(screenshot));
                    }
                    writeFields(target.resolve("feedback-" + n + ".json"), fields, "screenshot");
                    break;
                }
                case "session/crash":
                    writeFields(target.resolve("crash-" + next(folder, "crash") + ".json"), fields, null);
                    break;
                case "session/file": {
                    String name = required(fields, "name").replace('/', '_').replace('\\', '_');
                    if (name.isEmpty() || name.equals(".") || name.equals("..")) {
                        name = "file";
                    }
                    Path files = Files.createDirectories(target.resolve("files"));
                    Files.write(files.resolve(name), base64(required(fields, "content")));
                    break;
                }
                case "session/audio":
                    writeFields(target.resolve("audio-" + next(folder, "audio") + ".json"), fields, null);
                    break;
                default: // session/end
                    writeFields(target.resolve("end.json"), fields, null);
            }
        }
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("status", "ok");
        return ok;
    }

    /**
     * The folder a session call stores into: the session's, or for feedback and crash reports
     * sent without a session token, the app's. Null when the token is unknown.
     */
    private String folder(String call, Map<String, String> fields) {
        String session = fields.get("sessionToken");
        if (session != null && !session.isEmpty()) {
            return sessionApps.containsKey(session) ? session : null;
        }
        String app = fields.get("appToken");
        boolean appLevel = call.equals("session/feedback") || call.equals("session/crash");
        return appLevel && app != null && apps.containsKey(app) ? "app-" + app : null;
    }

    private Map<String, Object> startSession(String prefix, Map<String, String> fields) throws IOException {
        App app = appOf(fields);
        if (app == null) {
            return fail(107);
        }
        String redirect = redirectPrefix;
        if (redirect != null && !redirect.equals(normalizePrefix(prefix))) {
            Map<String, Object> answer = fail(122);
            answer.put("newEndpoint", base() + redirect + SERVICES);
            answer.put("newEndpointExpiry", LocalDate.now().plusYears(1).toString());
            return answer;
        }
        if (app.failCode() != 0) {
            Map<String, Object> answer = fail(app.failCode());
            answer.put("options", app.options());
            return answer;
        }
        if (app.latestCode() > parseLong(fields.get("appVersionCode")) && !ignoresUpdate(fields.get("startOptions"))) {
            Map<String, Object> answer = fail(101);
            answer.put("appName", app.name());
            answer.put("newVersion", app.latestVersion());
            answer.put("upgradeUrl", base() + "/apps/" + app.token());
            answer.put("downloadUrl", app.download() ? base() + "/download/" + app.token() + ".apk" : "");
            return answer;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        Path folder = Files.createDirectories(dir.resolve(token));
        writeFields(folder.resolve("start.json"), fields, null);
        sessionApps.put(token, app.token());
        sessionOrder.add(token);

        Map<String, Object> credentials = new LinkedHashMap<>();
        credentials.put("testerId", testerIds.incrementAndGet());
        credentials.put("secret", randomHex(16));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "ok");
        answer.put("sessionToken", token);
        answer.put("endpointAddress", base() + prefix + SERVICES);
        answer.put("sessionUrl", base() + "/sessions/" + token);
        answer.put("options", app.options());
        answer.put("build", app.latestCode());
        answer.put("project", appOrder.indexOf(app.token()) + 1);
        answer.put("credentials", credentials);
        if (app.backgroundCap() >= 0) {
            answer.put("backgroundTimeUntilStopSession", app.backgroundCap());
        }
        if (app.collector() != null) {
            answer.put("collector", app.collector());
        }
        return answer;
    }

    private App appOf(Map<String, String> fields) {
        String token = fields.get("appToken");
        return token == null ? null : apps.get(token);
    }

    private Map<String, Object> distributionStatus(Map<String, String> fields) {
        App app = appOf(fields);
        if (app == null) {
            return fail(107);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "ok");
        answer.put("distributionStatus", app.status());
        answer.put("appName", app.name());
        answer.put("latestVersion", app.latestVersion());
        return answer;
    }

    /**
     * Appends each event of the batch to events.jsonl, and one line describing the batch
     * (version, collector, number of events) to batches.jsonl.
     */
    private void storeEvents(Path target, Map<String, String> fields) throws IOException {
        Object data = Json.parse(required(fields, "data"));
        if (!(data instanceof Map) || !(((Map<?, ?>) data).get("events") instanceof List)) {
            throw new IllegalArgumentException("data has no events array");
        }
        Map<?, ?> batch = (Map<?, ?>) data;
        StringBuilder lines = new StringBuilder();
        List<?> events = (List<?>) batch.get("events");
        for (Object event : events) {
            lines.append(Json.write(event)).append('\n');
        }
        append(target.resolve("events.jsonl"), lines.toString());
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("version", fields.get("version"));
        summary.put("collector", fields.containsKey("collector") ? fields.get("collector") : batch.get("collector"));
        summary.put("events", events.size());
        append(target.resolve("batches.jsonl"), Json.write(summary) + "\n");
    }

    private static boolean ignoresUpdate(String startOptions) {
        if (startOptions == null || startOptions.isEmpty()) {
            return false;
        }
        Object options = Json.parse(startOptions);
        return options instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) options).get("ignore-auto-update"));
    }

    private static byte[] apk(App app) {
        String text = "Stand-in APK of " + app.name() + " (" + app.token() + "), version "
                + app.latestVersion() + " (code " + app.latestCode() + ")\n";
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private int next(String folder, String kind) {
        return counters.computeIfAbsent(folder + "/" + kind, key -> new AtomicInteger()).incrementAndGet();
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, Object> fail(int code) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "fail");
        answer.put("code", code);
        return answer;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String required(Map<String, String> fields, String key) {
        String value = fields.get(key);
        if (value == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return value;
    }

    /**
     * Decodes Base64 in the standard or the URL-safe alphabet, with or without padding and line
     * breaks (Android's Base64.DEFAULT wraps lines).
     */
    private static byte[] base64(String text) {
        String clean = text.replaceAll("\\s", "");
        boolean urlSafe = clean.indexOf('-') >= 0 || clean.indexOf('_') >= 0;
        return (urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(clean);
    }

    private static long parseLong(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String normalizePrefix(String prefix) {
        String p = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        return p.isEmpty() || p.startsWith("/") ? p : "/" + p;
    }

    private static void writeFields(Path file, Map<String, String> fields, String leaveOut) throws IOException {
        Map<String, String> kept = new LinkedHashMap<>(fields);
        if (leaveOut != null) {
            kept.remove(leaveOut);
        }
        Files.write(file, (Json.write(kept) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void append(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /**
     * java com.lanviza.standin.StandInServer --port N --dir DIR --keystore FILE [--redirect /moved]
     * --app "TOKEN;name=Example;latest=2;version=2.0;..." (repeatable); the key store password is
     * "changeit".
     */
    public static void main(String[] args) throws Exception {
        int port = 0;
        String dir = null;
        String keyStore = null;
        String redirect = null;
        List<App> apps = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (value == null) {
                usage("missing value after " + args[i]);
            }
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--dir": dir = value; break;
                case "--keystore": keyStore = value; break;
                case "--redirect": redirect = value; break;
                case "--app": apps.add(App.parse(value)); break;
                default: usage("unknown argument " + args[i]);
            }
            i++;
        }
        if (dir == null || keyStore == null) {
            usage("--dir and --keystore are required");
        }
        StandInServer server = new StandInServer(Paths.get(dir), Paths.get(keyStore), "changeit".toCharArray());
        for (App app : apps) {
            server.addApp(app);
        }
        server.setRedirect(redirect);
        server.start(port);
        System.out.println("Stand-in server listening on " + server.endpoint());
        Thread.currentThread().join();
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: java com.lanviza.standin.StandInServer [--port N] --dir DIR --keystore FILE"
                + " [--redirect /moved] --app \"TOKEN;name=...;latest=N;version=...;status=...;options=...;"
                + "fail=N;backgroundCap=MS;collector=NAME;download=true|false\" ...");
        System.exit(2);
    }
}
