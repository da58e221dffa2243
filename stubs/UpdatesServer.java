/*
 * Stand-in for the updates.example portal, not the real server: HTTPS on this machine's port 443
 * with the certificate in stubs/server.p12. Every answer is computed from the data folder, read
 * again on each request: portal.json (employees with their work and envelopes, and releases) and
 * the release files beside it. Sign-in tokens live in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdatesServer {
    /** One line per usage report, as printed. */
    public static final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Path data;

    private UpdatesServer(Path data) {
        this.data = data.toAbsolutePath().normalize();
    }

    public static void start(Path data, Path keyStore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStore)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, new SecureRandom());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        UpdatesServer portal = new UpdatesServer(data);
        server.createContext("/", portal::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        String folder = args.length > 0 ? args[0] : "stubs/data";
        start(Path.of(folder), Path.of(args.length > 1 ? args[1] : "stubs/server.p12"));
        System.out.println("Stand-in for https://updates.example serving " + folder);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/downloads/")) {
                Path file = data.resolve(path.substring("/downloads/".length())).normalize();
                if (!data.equals(file.getParent()) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "application/octet-stream", new byte[0]);
                } else {
                    send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
                }
                return;
            }
            JSONObject portal = new JSONObject(Files.readString(data.resolve("portal.json")));
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            JSONObject employee = authorization == null || !authorization.startsWith("Bearer ") ? null
                    : employee(portal, tokens.get(authorization.substring("Bearer ".length())));
            switch (path) {
                case "/api/login": {
                    JSONObject login = new JSONObject(body.isEmpty() ? "{}" : body);
                    JSONObject found = employee(portal, login.optString("employee_id"));
                    if (found == null || !found.optString("password").equals(login.optString("password"))) {
                        status = 401;
                        answer.put("error", "Wrong employee ID or password.");
                    } else {
                        String token = UUID.randomUUID().toString().replace("-", "");
                        tokens.put(token, found.getString("id"));
                        answer.put("data", new JSONObject().put("token", token).put("name", found.optString("name")));
                    }
                    break;
                }
                case "/api/notifications":
                case "/api/work_updates":
                    if (employee == null) {
                        status = 401;
                        answer.put("error", "Your session has ended. Please sign in again.");
                    } else if (path.endsWith("notifications")) {
                        JSONArray items = employee.optJSONArray("notifications");
                        answer.put("data", new JSONObject().put("items", items == null ? new JSONArray() : items));
                    } else {
                        JSONObject work = employee.optJSONObject("work");
                        work = work == null ? new JSONObject().put("enabled", false) : work;
                        JSONObject days = work.optJSONObject("days");
                        // The revision changes exactly when a day's content does.
                        work.put("content_revision", sha256((days == null ? "{}" : days.toString()).getBytes(StandardCharsets.UTF_8)));
                        answer.put("data", work);
                    }
                    break;
                case "/api/app_release": {
                    JSONObject newest = null;
                    JSONArray releases = portal.optJSONArray("releases");
                    for (int i = 0; releases != null && i < releases.length(); i++) {
                        JSONObject release = releases.getJSONObject(i);
                        if (Files.isRegularFile(data.resolve(release.optString("file")))
                                && (newest == null || release.optInt("version_code") > newest.optInt("version_code"))) {
                            newest = release;
                        }
                    }
                    if (newest == null) {
                        status = 404;
                        answer.put("error", "No release is available.");
                    } else {
                        byte[] apk = Files.readAllBytes(data.resolve(newest.getString("file")));
                        answer.put("data", new JSONObject(newest.toString())
                                .put("download_url", "https://updates.example/downloads/" + newest.getString("file"))
                                .put("sha256", sha256(apk)).put("size_bytes", apk.length));
                    }
                    break;
                }
                case "/api/installation_open":
                case "/api/app_activity": {
                    String line = path.substring("/api/".length()) + " installation="
                            + exchange.getRequestHeaders().getFirst("X-Installation-Id")
                            + " employee=" + (employee == null ? "-" : employee.optString("id")) + " " + body;
                    reports.add(line);
                    System.out.println(line);
                    answer.put("data", new JSONObject().put("recorded", true));
                    break;
                }
                default:
                    status = 404;
                    answer.put("error", "Not found.");
            }
            send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            String error = "{\"error\":" + JSONObject.quote("The stand-in failed: " + e) + "}";
            send(exchange, 500, "application/json", error.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject employee(JSONObject portal, String id) {
        JSONArray employees = portal.optJSONArray("employees");
        for (int i = 0; id != null && employees != null && i < employees.length(); i++) {
            if (id.equals(employees.optJSONObject(i).optString("id"))) {
                return employees.optJSONObject(i);
            }
        }
        return null;
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte part : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", part & 255));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
