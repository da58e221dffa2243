/*
 * Robolectric tests of the work-alert path, run against the portal data that Portal reads and
 * writes and that the stub server rereads on each request. Each test signs in, changes portal.json
 * or feeds WorkNotifications.observe directly, then starts work through the scheduled
 * WorkUpdateService job or MainActivity. It checks what came out: posted notification titles and
 * texts, NotificationInbox read marks, the WorkNotifications.status text and the stored token.
 * Every step that starts work is followed by Portal.settle before anything is asserted.
 */
package in.milelor.employee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WorkAlertsTest extends Portal {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records every notification the app posts, so tests can count them and read their extras;
     * cancelAll through the real manager empties it, which is how a test starts a clean round.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /**
     * Runs by hand the job that WorkNotifications.schedule registered under ID 304201. If schedule
     * was not called first, getPendingJob gives null and the next line fails with a
     * NullPointerException.
     */
    private WorkUpdateService runScheduledJob() throws Exception {
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(304201);
        assertEquals(WorkUpdateService.class.getName(), job.getService().getClassName());
        WorkUpdateService service = Robolectric.buildService(WorkUpdateService.class).create().get();
        // True from onStartJob means the job keeps working after the call returns, so the service
        // is handed back for its shadow to report whether it finished or asked to be rescheduled.
        assertTrue(service.onStartJob(null));
        Portal.settle();
        return service;
    }

    private String status() {
        // Passed as the assertion message below, so a failed check prints the whole status line.
        return WorkNotifications.status(app);
    }

    @Test
    public void backgroundCheckAlertsOncePerUnreadItem() throws Exception {
        Portal.signIn();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject portal = Portal.read();
        // Adds an unread item whose module is app_update, on top of the items already in the
        // employee's data, before the job first runs.
        Portal.employee(portal).getJSONArray("notifications")
                .put(new JSONObject().put("id", "u-58").put("module", "app_update").put("period", 58));
        Portal.write(portal);
        WorkNotifications.schedule(app);

        runScheduledJob();
        // n-101 alerts, n-100 was read on the server; the app_update envelope signals the release.
        assertEquals(List.of("Daily work updated", "My ICF update available"), notifications.getAllNotifications()
                .stream().map(n -> n.extras.getString(Notification.EXTRA_TITLE)).sorted().collect(Collectors.toList()));
        assertTrue(NotificationInbox.isRead(app, "n-100"));
        assertFalse(NotificationInbox.isRead(app, "n-101"));
        assertFalse(status(), status().contains("Last alert: None yet"));

        // A second run with nothing new must post nothing: an item alerted once is not alerted
        // again, even after its notification is cleared.
        app.getSystemService(NotificationManager.class).cancelAll();
        runScheduledJob();
        assertEquals(0, notifications.size());
        assertTrue(status(), status().contains("Notification inbox refreshed."));
    }

    @Test
    public void backgroundCheckSignsOutOn401RetriesOtherErrorsAndDropsStoppedJobs() throws Exception {
        // No token like this was handed out by the server, so it answers 401 and the test expects
        // the token wiped and no retry.
        new SecureStore(app).setToken("ended");
        WorkNotifications.schedule(app);
        WorkUpdateService service = runScheduledJob();
        assertEquals("", new SecureStore(app).getToken());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());

        Portal.signIn();
        WorkNotifications.schedule(app);
        Files.writeString(Portal.data.resolve("portal.json"), "{broken");
        service = runScheduledJob();
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        assertTrue(status(), status().contains("Background check failed: The stand-in failed"));
        // The sign-in token is kept: a UUID with its four hyphens removed has 36 − 4 = 32
        // characters.
        assertEquals(32, new SecureStore(app).getToken().length());

        // A job stopped by Android drops its answer.
        service = Robolectric.buildService(WorkUpdateService.class).create().get();
        service.onStartJob(null);
        // Stopping before settle means the answer arrives after the stop, so jobFinished must
        // never be called.
        service.onStopJob(null);
        Portal.settle();
        assertFalse(shadowOf(service).getIsJobFinished());
    }

    @Test
    public void snapshotBaselineThenChangedDaysAlert() throws Exception {
        Portal.signIn();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The first launch only stores a baseline of the days and posts nothing.
        Robolectric.buildActivity(MainActivity.class).setup();
        Portal.settle();
        assertEquals(0, notifications.size());
        assertTrue(status(), status().contains("Work snapshot saved. Waiting for changes."));

        JSONObject portal = Portal.read();
        JSONObject work = Portal.employee(portal).getJSONObject("work");
        // Changing one day's text changes the days that the server hashes into content_revision,
        // so the next launch sees a change on that date.
        work.getJSONObject("days").put("2026-12-15", "5 visits, 1 order");
        Portal.write(portal);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Portal.settle();
        assertEquals("Daily work updated", notifications.getNotification(304201).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Portal.text(activity.getWindow().getDecorView()).contains("Your work changed on 2026-12-15; notification sent to Android."));

        // An unchanged snapshot is silent.
        app.getSystemService(NotificationManager.class).cancelAll();
        // A third launch with the same data must stay silent.
        Robolectric.buildActivity(MainActivity.class).setup();
        Portal.settle();
        assertEquals(0, notifications.size());
        assertTrue(status(), status().contains("No new changes to your work."));
    }

    @Test
    public void observeWordsAbsenceAndAttendanceAndIgnoresRevisionOnlyChanges() throws Exception {
        String token = Portal.signIn();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject status = new JSONObject().put("enabled", true).put("target_module", "attendance")
                .put("content_revision", "r1").put("days", new JSONObject().put("2026-12-14", "P").put("2026-12-15", "P"));
        WorkNotifications.observe(app, token, status);
        // A copy made through toString, so only content_revision differs and the days are equal: a
        // new revision alone must not alert.
        WorkNotifications.observe(app, token, new JSONObject(status.toString()).put("content_revision", "r2"));
        assertEquals(0, notifications.size());

        // Day 2026-12-15 goes from P to A with target_module attendance, giving the "Attendance
        // updated" title.
        status.put("content_revision", "r3").getJSONObject("days").put("2026-12-15", "A");
        WorkNotifications.observe(app, token, status);
        assertEquals("Attendance updated", notifications.getNotification(304201).extras.getString(Notification.EXTRA_TITLE));

        // A PA status for 2026-12-14 gives the absence title, and the text shows the date as
        // 14/12/2026, from the yyyy-MM-dd key.
        status.put("content_revision", "r4").put("statuses_by_date", new JSONObject().put("2026-12-14", "PA"))
                .getJSONObject("days").put("2026-12-14", "PA");
        WorkNotifications.observe(app, token, status);
        // ID 304201 is reused, so this reads the newest alert, which replaced the attendance one.
        Notification absence = notifications.getNotification(304201);
        assertEquals("Absence marked · PA", absence.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("PA was marked for 14/12/2026. Tap to view the highlighted daily card.",
                absence.extras.getString(Notification.EXTRA_TEXT));

        // A status with enabled false yields no alert, only the status message checked below.
        WorkNotifications.observe(app, token, new JSONObject().put("enabled", false));
        assertTrue(status(), status().contains("Work alerts are not enabled for this employee or section."));
    }

    @Test
    public void testNotificationReportsWhyItIsBlocked() throws Exception {
        Portal.signIn();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Portal.settle();
        // Without POST_NOTIFICATIONS the click must post nothing and must tell the user why on
        // screen.
        Portal.find(activity.getWindow().getDecorView(), "Send test notification").performClick();
        assertEquals(0, notifications.size());
        assertTrue(Portal.text(activity.getWindow().getDecorView()).contains("Notification permission is off."));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Portal.find(activity.getWindow().getDecorView(), "Send test notification").performClick();
        // The test notification uses its own ID, 304202, apart from the work alerts' 304201.
        assertEquals("My ICF notifications", notifications.getNotification(304202).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Portal.text(activity.getWindow().getDecorView()).contains("Notifications allowed"));
    }

    @Test
    public void tappingAnAlertShowsTheUpdatedModuleAndDates() throws Exception {
        Portal.signIn();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WorkNotifications.schedule(app);
        runScheduledJob();
        // Takes the intent stored in the first posted notification's tap action and opens
        // MainActivity with it, as a tap would.
        Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        Activity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Portal.settle();
        assertNotNull(Portal.find(activity.getWindow().getDecorView(), "Updated incentive: 15/12/2026"));
    }
}
