package in.milelor.employee;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON client for the portal API. Each request runs on its own thread and its callback runs on the
 * main thread.
 */
final class ApiClient {
    interface Callback {
        /**
         * error is null only for a 2xx answer; status is 0 when no HTTP answer came.
         */
        void done(JSONObject response, String error, int status);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean closed;
    private volatile String token = "";

    void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    void get(String path, String query, Callback callback) {
        send("GET", query == null || query.isEmpty() ? path : path + "?" + query, null, callback);
    }

    void post(String path, JSONObject body, Callback callback) {
        send("POST", path, body, callback);
    }

    /**
     * Callbacks still to come are dropped, so a closed owner is never called back.
     */
    void close() {
        closed = true;
    }

    private void send(String method, String path, JSONObject body, Callback callback) {
        if (closed) {
            return;
        }
        // Read on the caller's thread, so a later setToken() doesn't change a request under way.
        String bearer = token;
        String installation = AppUsage.installationId(AppUpdates.context());
        new Thread(() -> {
            JSONObject response = null;
            String error = null;
            int status = 0;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://updates.example/api/" + path).openConnection();
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(30_000);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                if (!installation.isEmpty()) {
                    connection.setRequestProperty("X-Installation-Id", installation);
                }
                if (!bearer.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + bearer);
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                status = connection.getResponseCode();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (input != null && (read = input.read(buffer)) != -1) {
                        text.write(buffer, 0, read);
                    }
                }
                try {
                    response = new JSONObject(text.toString("UTF-8"));
                } catch (Exception ignored) {
                }
                // The server's own error text is what the user should read.
                if (status < 200 || status > 299) {
                    error = response != null && !response.optString("error").isEmpty()
                            ? response.optString("error") : "The server answered " + status + ".";
                } else if (response == null) {
                    error = "The server sent an unreadable answer.";
                }
            } catch (Exception e) {
                error = "Could not reach the server. Check your connection.";
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            JSONObject answer = response;
            String failure = error;
            int code = status;
            main.post(() -> {
                if (!closed) {
                    callback.done(answer, failure, code);
                }
            });
        }, "MileLor-api").start();
    }
}
