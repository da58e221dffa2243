/*
 * Posts and records work-update alerts, and schedules a periodic background job that
 * WorkUpdateService runs. Data arrives three ways: pushed envelopes through receive, a full inbox
 * list through sync (which replays each item into receive), and a status snapshot through observe,
 * which compares per-date values against a baseline saved in the "my_icf_work_updates"
 * preferences. Each of the three first checks the token against the one held by SecureStore, then
 * adds entries to NotificationInbox and calls post. post refuses to notify when blockedReason
 * reports a blocked setting. The same preferences hold check times and a last-result message that
 * status reads back for display.
 */
package in.milelor.employee;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class WorkNotifications {
    /**
     * Used both when creating the channel and when building each notification; blockedReason also
     * looks it up to see whether the user switched this channel off.
     */
    private static final String CHANNEL = "daily_work_updates";
    /**
     * Serves as the job id and also as the notification id used by observe, so cancel can remove
     * both with this one constant.
     */
    private static final int JOB = 304201;

    /**
     * The job is scheduled only when none is pending under JOB, so the repeated calls from receive
     * and testNotification never restart its period. The period is 900000 ms, which is 15 minutes,
     * and the job is kept across reboots. A SecurityException or IllegalArgumentException from the
     * system services becomes a log entry and a long toast instead of a crash.
     */
    static void schedule(Context context) {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Daily work updates", NotificationManager.IMPORTANCE_DEFAULT));
                JobScheduler scheduler = context.getSystemService(JobScheduler.class);
                if (scheduler != null && scheduler.getPendingJob(JOB) == null && scheduler.schedule(
                        new JobInfo.Builder(JOB, new ComponentName(context, WorkUpdateService.class))
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                .setPeriodic(900000L)
                                .setPersisted(true)
                                .build()) != JobScheduler.RESULT_SUCCESS) {
                    // Only a non-success result is recorded here; the job already pending or a
                    // missing scheduler records nothing.
                    recordError(context, "Android could not schedule background checks.");
                }
            }
        } catch (SecurityException | IllegalArgumentException exception) {
            Log.w("MileLor", "Background work scheduling is unavailable", exception);
            Toast.makeText(context, "Background update checks are unavailable on this device. Updates still refresh while the app is open.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes everything tied to the current login: the job, every posted notification, the stored
     * baseline and alert flags, the inbox, and the push registration keys.
     */
    static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB);
        context.getSystemService(NotificationManager.class).cancel(JOB);
        context.getSystemService(NotificationManager.class).cancelAll();
        // Clearing this file drops the alert_ flags and the baseline, so the next observe call
        // re-seeds the baseline rather than reporting a change.
        context.getSharedPreferences("my_icf_work_updates", Context.MODE_PRIVATE).edit().clear().apply();
        NotificationInbox.clear(context);
        // With registered_session removed, status reports push as still connecting until a new
        // registration is stored.
        context.getSharedPreferences("my_icf_push", Context.MODE_PRIVATE)
                .edit().remove("registered_session").remove("registered_token").apply();
    }

    /**
     * Also stamps checked_at, so any recorded failure shows as the last check time.
     */
    static void recordError(Context context, String message) {
        context.getSharedPreferences("my_icf_work_updates", Context.MODE_PRIVATE)
                .edit().putLong("checked_at", System.currentTimeMillis()).putString("last_result", message).apply();
    }

    /**
     * Returns an empty string when nothing blocks alerts. It checks, in order, the runtime
     * permission on Android 13 and later, the app-wide switch (or a missing manager), and then the
     * channel importance. A channel that does not exist yet is not treated as blocked.
     */
    private static String blockedReason(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return "Notification permission is off.";
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return "Notifications are disabled for My ICF.";
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            return "Daily work updates are disabled in notification settings.";
        }
        return "";
    }

    static String status(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("my_icf_work_updates", Context.MODE_PRIVATE);
        String blocked = blockedReason(context);
        // Zero means never, and the text shows "Not checked yet" or "None yet" instead of a
        // formatted time.
        long checked = prefs.getLong("checked_at", 0);
        long notified = prefs.getLong("notified_at", 0);
        // Gives day/month/year followed by a 12-hour time with an AM/PM marker, in the device
        // locale.
        java.text.DateFormat format = new java.text.SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.getDefault());
        // Push counts as connected only when the scope of the current token equals the stored
        // registered_session, which reads as "" after cancel.
        boolean pushReady = PushRegistration.scope(new SecureStore(context).getToken())
                .equals(context.getSharedPreferences("my_icf_push", Context.MODE_PRIVATE)
                        .getString("registered_session", ""));
        return (blocked.isEmpty() ? "Notifications allowed" : blocked) + "\n\nLast check: " + (checked == 0 ? "Not checked yet" : format.format(new java.util.Date(checked))) + "\n" + prefs.getString("last_result", "Waiting for the first work snapshot.") + "\nLast alert: " + (notified == 0 ? "None yet" : format.format(new java.util.Date(notified))) + "\n\n" + (pushReady ? "Push notifications connected." : "Connecting push notifications…") + "\nThe server checks saved work every minute and sends your own updates. Android may delay delivery when offline or battery restricted. Force stop blocks alerts until the app is opened again.";
    }

    /**
     * App update envelopes skip the login check. Every other envelope needs token to be the current
     * one and a non-empty id.
     */
    static synchronized void receive(Context context, String token, JSONObject envelope) {
        // App update envelopes are handled before the token check, so they act even when no one is
        // logged in.
        if (envelope != null && "app_update".equals(envelope.optString("module"))) {
            AppUpdates.signal(context, envelope.optInt("period"), "");
            return;
        }
        if (envelope == null || token.isEmpty() || !token.equals(new SecureStore(context).getToken())
                || envelope.optString("id").isEmpty()) return;
        // The read state is taken before the entry is added or refreshed.
        boolean wasRead = NotificationInbox.isRead(context, envelope.optString("id"));
        NotificationInbox.add(context, envelope.optString("id"), envelope.optString("title"), envelope.optString("message"), envelope.optString("dates"), envelope.optInt("period"), envelope.optString("module"));
        SharedPreferences prefs = context.getSharedPreferences("my_icf_work_updates", Context.MODE_PRIVATE);
        // One flag per envelope id. It is kept in the update preferences and wiped by cancel.
        String key = "alert_" + envelope.optString("id");
        // The inbox entry is still updated even when the alert stays silent.
        if (wasRead || envelope.optBoolean("read") || prefs.getBoolean(key, false)) return;
        schedule(context);
        // The id is 304202 plus Math.abs(hash % 100000), which falls in 304202..404201. For
        // example, a hashCode of -123456 gives -23456, then 23456, then id 327658. Different
        // envelope ids can still share a notification id.
        if (post(context, 304202 + Math.abs(envelope.optString("id").hashCode() % 100000), envelope.optString("title"), envelope.optString("message"), true, envelope.optString("dates"), envelope.optInt("period"), envelope.optString("module"), envelope.optString("id"))) {
            // The flag is set only after a successful post, so an alert that was blocked is tried
            // again the next time the same envelope arrives.
            prefs.edit().putBoolean(key, true).putLong("notified_at", System.currentTimeMillis())
                    .putString("last_result", "Push update received.").apply();
        }
    }

    static synchronized void sync(Context context, String token, JSONObject data) {
        if (token.isEmpty() || !token.equals(new SecureStore(context).getToken()) || data == null) return;
        JSONArray list = data.optJSONArray("items");
        if (list == null) return;
        // The whole list goes to the inbox first, before any item is considered for an alert.
        NotificationInbox.sync(context, list);
        // Walks from the last item to the first, so alerts are posted in reverse list order. Each
        // item still passes receive's own token, read and flag checks.
        for (int i = list.length() - 1; i >= 0; i--) receive(context, token, list.optJSONObject(i));
        // Stamped after the loop, so the time is set even when no item produced an alert.
        context.getSharedPreferences("my_icf_work_updates", Context.MODE_PRIVATE).edit().putLong("checked_at", System.currentTimeMillis()).putString("last_result", "Notification inbox refreshed.").apply();
    }

    /**
     * Uses the fixed id 304202 with no inbox id and specific set to false. The job is scheduled
     * first so testing also sets up background checks.
     */
    static boolean testNotification(Context context) {
        schedule(context);
        return post(context, 304202, "My ICF notifications", "Notifications are working on this phone.", false, "", 0, "dashboard", "");
    }

    /**
     * Returns true only when notify completed. A blocked setting or a SecurityException records
     * the reason and returns false, which leaves the callers' baselines and flags unchanged.
     */
    private static boolean post(Context context, int id, String title, String body, boolean specific, String dates, int period, String module, String inboxId) {
        String blocked = blockedReason(context);
        if (!blocked.isEmpty()) {
            recordError(context, blocked);
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Using the notification id as the request code gives each notification its own
        // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras when the same id is posted again.
        PendingIntent open = PendingIntent.getActivity(context, id,
                new Intent(context, MainActivity.class)
                        .putExtra("open_work_updates", specific)
                        .putExtra("updated_dates", dates)
                        .putExtra("updated_period", period)
                        .putExtra("updated_module", module)
                        .putExtra("inbox_id", inboxId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // The body goes through DisplayDates for both the collapsed and the expanded text.
            // Private visibility hides the content on a secure lock screen, and auto-cancel
            // dismisses the alert when tapped.
            manager.notify(id, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(DisplayDates.format(body))
                    .setStyle(new Notification.BigTextStyle().bigText(DisplayDates.format(body)))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build());
            return true;
        } catch (SecurityException exception) {
            recordError(context, "Android blocked the notification. Check notification settings.");
            return false;
        }
    }

    static synchronized void observe(Context context, String token, JSONObject status) {
        if (token.isEmpty() || !token.equals(new SecureStore(context).getToken())) return;
        if (status == null) {
            recordError(context, "The portal returned no work-update status.");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("my_icf_work_updates", Context.MODE_PRIVATE);
        // Stamped before the enabled check, so a disabled status still counts as a completed
        // check.
        prefs.edit().putLong("checked_at", System.currentTimeMillis()).apply();
        if (!status.optBoolean("enabled", false)) {
            recordError(context, "Work alerts are not enabled for this employee or section.");
            return;
        }
        // Falls back to the plain "revision" field when "content_revision" is absent.
        String current = status.optString("content_revision", status.optString("revision", ""));
        if (current.isEmpty()) {
            recordError(context, "The portal returned no work snapshot.");
            return;
        }
        String identity = PushRegistration.scope(token);
        String saved = prefs.getString("revision", "");
        boolean sameLogin = identity.equals(prefs.getString("identity", ""));
        JSONObject days = status.optJSONObject("days");
        JSONObject previousDays = null;
        // An empty or unparsable stored value leaves previousDays null, which forces a re-baseline
        // below.
        try { previousDays = new JSONObject(prefs.getString("days", "")); } catch (Exception ignored) { }
        // A different login, missing baseline or new snapshot version resets the local baseline.
        if (!sameLogin || saved.isEmpty() || previousDays == null || days == null
                || prefs.getInt("snapshot_version", 2) != status.optInt("snapshot_version", 2)) {
            // A new baseline is stored without any alert, so the first snapshot after login or a
            // version change never notifies.
            prefs.edit()
                    .putInt("snapshot_version", status.optInt("snapshot_version", 2))
                    .putString("identity", identity)
                    .putString("revision", current)
                    .putString("days", days == null ? "" : days.toString())
                    .putString("last_result", "Work snapshot saved. Waiting for changes.").apply();
            return;
        }
        // An unchanged revision leaves the stored days untouched.
        if (saved.equals(current)) {
            prefs.edit().putString("last_result", "No new changes to your work.").apply();
            return;
        }
        java.util.TreeSet<String> changedDates = new java.util.TreeSet<>();
        Iterator<String> keys = days.keys();
        while (keys.hasNext()) {
            String date = keys.next();
            // Values are compared as strings. A date missing from the old baseline compares
            // against "", so a newly added date counts as changed unless its value is empty.
            if (!days.optString(date).equals(previousDays.optString(date))) changedDates.add(date);
        }
        Iterator<String> previousKeys = previousDays.keys();
        while (previousKeys.hasNext()) {
            String date = previousKeys.next();
            if (!days.has(date)) changedDates.add(date); // a date was cleared or removed
        }
        if (changedDates.isEmpty()) { // revision changed without any day differing
            prefs.edit().putString("revision", current).putString("days", days.toString()).apply();
            return;
        }
        // The TreeSet sorts keys as strings and drops duplicates. For changed keys "d1" and "d3",
        // changedDate is "d3" and dateList is "d1,d3".
        String changedDate = changedDates.last();
        JSONObject periodsByDate = status.optJSONObject("periods_by_date");
        // A date with no entry gives period 0.
        int changedPeriod = periodsByDate == null ? 0 : periodsByDate.optInt(changedDate);
        String dateList = TextUtils.join(",", changedDates);
        JSONObject statusesByDate = status.optJSONObject("statuses_by_date");
        String changedStatus = statusesByDate == null ? "" : statusesByDate.optString(changedDate);
        boolean absent = changedStatus.equals("PA") || changedStatus.equals("PA FN") || changedStatus.equals("PA AN");
        String module = status.optString("target_module", "incentive");
        String title = absent ? "Absence marked · " + changedStatus : (module.equals("attendance") ? "Attendance updated" : "Daily work updated");
        String body = absent ? changedStatus + " was marked for " + changedDate + ". Tap to view the highlighted daily card."
                : "Your work was updated. Tap to view the highlighted daily card.";
        // The revision string serves as the inbox id, so repeated observe calls for one revision
        // target the same entry.
        NotificationInbox.add(context, current, title, body, dateList, changedPeriod, module);
        // JOB is the notification id, so each new observe alert replaces the previous one. The
        // baseline moves forward only after a successful post, so a blocked alert finds the same
        // changes again on the next call.
        if (post(context, JOB, title, body, true, dateList, changedPeriod, module, current)) {
            prefs.edit()
                    .putString("revision", current).putString("days", days.toString())
                    .putLong("notified_at", System.currentTimeMillis())
                    .putString("last_result", "Your work changed on " + changedDate + "; notification sent to Android.").apply();
        }
    }

}
