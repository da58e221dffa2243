/*
 * Checks the server for a newer release and records it in SharedPreferences. It tells the user
 * through a notification and, when given an Activity, a dialog whose button starts
 * AppUpdateInstaller.download. check drives the flow: it throttles automatic checks, calls the
 * app_release endpoint, filters by URL prefix and version, then calls remember and signal. The
 * notified_version and shown_version keys keep the notification and the automatic dialog from
 * repeating for the same version. appContext must be set by initialize, which check calls itself,
 * before remember stores anything.
 */
package in.milelor.employee;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * True while a request is in flight. Any call during that time returns at once, even one the
     * user asked for.
     */
    private static boolean checking;
    /**
     * Wall-clock time of the last completed check, used for the 60 s throttle. It starts at 0, so
     * the first automatic check always runs.
     */
    private static long checked;
    private static Context appContext;

    static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    static Context context() {
        return appContext;
    }

    /**
     * Stores the release only if it is newer and its URL has the expected prefix and .apk suffix.
     * apply writes in the background.
     */
    static void remember(JSONObject release) {
        if (appContext == null || release == null
                || release.optInt("version_code") <= BuildConfig.VERSION_CODE) {
            return;
        }
        String url = release.optString("download_url");
        if (!url.startsWith("https://updates.example/downloads/My-ICF-") || !url.endsWith(".apk")) {
            return;
        }
        appContext.getSharedPreferences("my_icf_app_updates", Context.MODE_PRIVATE)
                .edit()
                .putInt("required_version", release.optInt("version_code"))
                .putString("required_url", url)
                .putString("release_notes", release.optString("notes"))
                .apply();
    }

    static void openUpdate(Activity activity) {
        check(activity, true);
    }

    /**
     * Posts at most one notification per version. A version counts as done only once its
     * notification has actually been posted.
     */
    static void signal(Context context, int version, String versionName) {
        if (version <= BuildConfig.VERSION_CODE) {
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences releases = app.getSharedPreferences("my_icf_app_updates", Context.MODE_PRIVATE);
        // Example: with notified_version 58, a call for 58 returns here while a call for 59 goes
        // on.
        if (releases.getInt("notified_version", 0) >= version) {
            return;
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // Re-creating a channel that already exists keeps the user's settings for it.
        manager.createNotificationChannel(new NotificationChannel(
                "app_updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT));
        // The intent reopens MainActivity with the app_update extra. FLAG_UPDATE_CURRENT refreshes
        // an earlier PendingIntent with the same request code.
        PendingIntent contentIntent = PendingIntent.getActivity(app, 305000,
                new Intent(app, MainActivity.class).putExtra("app_update", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // When notifications are off, or POST_NOTIFICATIONS is denied on API 33 and later,
            // this returns without recording notified_version. A later call can then notify once
            // notifications are allowed.
            if (!manager.areNotificationsEnabled()
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            // An empty versionName gives "A new version". The notes are the ones remember stored,
            // with a default text when none are saved.
            String text = (versionName.isEmpty() ? "A new version" : "Version " + versionName)
                    + " is available.\n\nWhat's new:\n"
                    + releases.getString("release_notes", "Improvements and bug fixes.")
                    + "\n\nTap to update My ICF.";
            manager.notify(305000, new Notification.Builder(app, "app_updates")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("My ICF update available")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build());
            releases.edit().putInt("notified_version", version).apply();
        } catch (SecurityException ignored) {
        }
    }

    /**
     * userAsked marks a check the user asked for. It skips the 60 s throttle, shows a result toast,
     * and shows the dialog even for a version already shown.
     */
    static void check(Context context, boolean userAsked) {
        initialize(context);
        // Example: an automatic check 30 s after the last one returns, while a user-asked check
        // runs unless another request is still pending.
        if (checking || (!userAsked && System.currentTimeMillis() - checked < 60_000)) {
            return;
        }
        checking = true;
        ApiClient api = new ApiClient();
        api.get("app_release", "", (response, error, status) -> {
            // The flags are reset first, so every exit path below leaves a new check possible.
            checking = false;
            checked = System.currentTimeMillis();
            api.close();
            JSONObject release = response != null ? response.optJSONObject("data") : null;
            if (error != null || release == null) {
                if (userAsked && context instanceof Activity) {
                    Toast.makeText(context, "Could not check for an update. Please try again.", Toast.LENGTH_LONG).show();
                }
                return;
            }
            // A URL with the wrong prefix or suffix ends the check silently, even one the user
            // asked for.
            int version = release.optInt("version_code");
            String url = release.optString("download_url");
            if (!url.startsWith("https://updates.example/downloads/My-ICF-")
                    || !url.endsWith(".apk")) {
                return;
            }
            if (version <= BuildConfig.VERSION_CODE) {
                if (userAsked && context instanceof Activity) {
                    Toast.makeText(context, "My ICF is up to date.", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            Context app = context.getApplicationContext();
            // remember runs before signal so the notification shows this release's notes.
            remember(release);
            SharedPreferences releases = app.getSharedPreferences("my_icf_app_updates", Context.MODE_PRIVATE);
            signal(app, version, release.optString("version_name"));
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (activity.isFinishing() || activity.isDestroyed()
                        || (!userAsked && releases.getInt("shown_version", 0) >= version)) {
                    return;
                }
                releases.edit().putInt("shown_version", version).apply();
                new AlertDialog.Builder(activity)
                        .setTitle("My ICF " + release.optString("version_name") + " available")
                        .setCancelable(true)
                        .setMessage("What's new:\n" + release.optString("notes")
                                + "\n\nYou can update now or keep using the app with live data. Install over your existing app to keep your login.")
                        .setPositiveButton("Get update", (d, w) -> AppUpdateInstaller.download(activity, release))
                        .setNegativeButton("Later", null)
                        .show();
            }
        });
    }

    /**
     * Always returns false.
     */
    static boolean required() {
        return false;
    }
}
