package in.milelor.employee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobScheduler;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdatesServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Portal {
    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordThenShowsTheMainScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Portal.settle();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Portal.type(activity, "E1001", "");
        assertNotNull(Portal.find(activity.getWindow().getDecorView(), "Enter your employee ID and password."));
        Portal.type(activity, "E1001", "wrong");
        Portal.settle();
        assertNotNull(Portal.find(activity.getWindow().getDecorView(), "Wrong employee ID or password."));
        assertEquals("", new SecureStore(activity).getToken());

        Portal.type(activity, "E1001", "sunrise");
        Portal.settle();
        assertEquals(32, new SecureStore(activity).getToken().length());
        assertNotNull(Portal.find(activity.getWindow().getDecorView(), "Sign out"));
        assertTrue(Portal.text(activity.getWindow().getDecorView()).contains("Work snapshot saved."));
    }

    @Test
    public void signOutClearsTheTokenAndStopsBackgroundChecks() throws Exception {
        Portal.signIn();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Portal.settle();
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(304201));

        Portal.find(activity.getWindow().getDecorView(), "Sign out").performClick();
        assertEquals("", new SecureStore(activity).getToken());
        assertNull(jobs.getPendingJob(304201));
        assertNotNull(Portal.find(activity.getWindow().getDecorView(), "Sign in"));
    }

    @Test
    public void aRefusedTokenSignsOut() throws Exception {
        new SecureStore(RuntimeEnvironment.getApplication()).setToken("expired");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Portal.settle();
        assertEquals("", new SecureStore(activity).getToken());
        assertNotNull(Portal.find(activity.getWindow().getDecorView(), "Sign in"));
    }

    @Test
    public void usageIsReportedOncePerWindowAndAgainAtLaunch() throws Exception {
        String token = Portal.signIn();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Portal.settle();
        String id = AppUsage.installationId(activity);
        assertTrue(id.matches("[a-f0-9]{32}"));
        assertEquals(2, UpdatesServer.reports.size());
        // The two reports travel on their own threads, so either may arrive first.
        List<String> reports = UpdatesServer.reports.stream().sorted().collect(Collectors.toList());
        assertTrue(reports.get(0), reports.get(0).startsWith("app_activity installation=" + id + " employee=E1001"));
        assertTrue(reports.get(1), reports.get(1).startsWith("installation_open installation=" + id + " employee=E1001"));

        ApiClient api = new ApiClient();
        api.setToken(token);
        AppUsage.report(activity, api, token, false);
        Portal.settle();
        assertEquals(2, UpdatesServer.reports.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        AppUsage.report(activity, api, token, false);
        Portal.settle();
        assertEquals(4, UpdatesServer.reports.size());

        Robolectric.buildActivity(MainActivity.class).setup();
        Portal.settle();
        assertEquals(6, UpdatesServer.reports.size());
    }
}
