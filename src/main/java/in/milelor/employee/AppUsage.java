/*
 * Reports app usage to the server and keeps a per-installation id. installationId returns the
 * stored id when it has 32 hex characters, or otherwise saves a new one made from a random UUID.
 * report posts installation_open and, when a session token is given, app_activity, each at most
 * once per five minutes unless launch is true or the token changed. Both methods are synchronized
 * on the class.
 */
package in.milelor.employee;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.util.UUID;

import org.json.JSONObject;

final class AppUsage {
    /**
     * elapsedRealtime stamps of the last posts, where 0 means a post is due. They are volatile
     * because network callbacks reset them.
     */
    private static volatile long lastOpen;
    private static volatile long lastActivity;
    private static String lastToken = "";

    static synchronized String installationId(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences("my_icf_installation", Context.MODE_PRIVATE);
        String stored = preferences.getString("id", "");
        if (stored.matches("[a-f0-9]{32}")) {
            return stored;
        }
        // A 36-character UUID minus its 4 hyphens leaves 32 lowercase hex characters, which
        // matches the pattern above.
        stored = UUID.randomUUID().toString().replace("-", "");
        // commit writes synchronously. If it fails, an empty string is returned rather than an
        // unsaved id, so a later call tries again.
        return preferences.edit().putString("id", stored).commit() ? stored : "";
    }

    static synchronized void report(Context context, ApiClient api, String token, boolean launch) {
        long now = SystemClock.elapsedRealtime();
        try {
            JSONObject payload = new JSONObject()
                    .put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("android_version", Build.VERSION.RELEASE);
            // 5 * 60_000 is 300,000 ms. A failed post resets lastOpen to 0, so the next report
            // retries.
            if (launch || lastOpen == 0 || now - lastOpen >= 5 * 60_000) {
                lastOpen = now;
                api.post("installation_open", payload, (response, error, status) -> {
                    if (error != null) {
                        // Let the next report retry after a failed request.
                        lastOpen = 0;
                    }
                });
            }
            // A different token from the last one posted triggers app_activity at once, without
            // waiting out the interval.
            if (token != null && !token.isEmpty() && (launch || !token.equals(lastToken)
                    || lastActivity == 0 || now - lastActivity >= 5 * 60_000)) {
                lastActivity = now;
                lastToken = token;
                api.post("app_activity", payload, (response, error, status) -> {
                    if (error != null) {
                        lastActivity = 0;
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }
}
