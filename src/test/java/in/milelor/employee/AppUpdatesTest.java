package in.milelor.employee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest extends Portal {
    private static final byte[] APK = "release 1.6.39".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signInFirst() throws Exception {
        Portal.signIn();
    }

    /** Publishes 1.6.39 and gives the host's package facts: the download's and the app's own. */
    private void release(boolean installGrant) throws Exception {
        Files.write(Portal.data.resolve("My-ICF-1.6.39.apk"), APK);
        PackageManager packages = app.getPackageManager();
        SigningInfo signers = new SigningInfo();
        shadowOf(signers).setSignatures(new Signature[]{new Signature("0a0b0c")});
        PackageInfo self = packages.getPackageInfo(app.getPackageName(), 0);
        self.signingInfo = signers;
        shadowOf(packages).installPackage(self);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.setLongVersionCode(58);
        archive.signingInfo = signers;
        shadowOf(packages).setPackageArchiveInfo(apk().getPath() + ".part", archive);
        shadowOf(packages).setCanRequestPackageInstalls(installGrant);
    }

    private File apk() {
        return new File(app.getCacheDir(), "app_updates/My-ICF-1.6.39.apk");
    }

    private Activity mainScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Portal.settle();
        // Drops the notification permission request, which the host leaves to the user.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    private static void press(int button) throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Portal.settle();
    }

    private Uri installerUri(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getData();
    }

    @Test
    public void askedChecksSayUpToDateOrThatTheCheckFailed() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("app_update", true)).setup();
        Portal.settle();
        assertEquals("Could not check for an update. Please try again.", ShadowToast.getTextOfLatestToast());

        JSONObject portal = Portal.read();
        portal.getJSONArray("releases").put(new JSONObject().put("version_code", 57).put("file", "My-ICF-1.6.38.apk"));
        Portal.write(portal);
        Files.write(Portal.data.resolve("My-ICF-1.6.38.apk"), APK);
        Portal.find(mainScreen().getWindow().getDecorView(), "Check for updates").performClick();
        Portal.settle();
        assertEquals("My ICF is up to date.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerReleaseNotifiesOncePerVersionAndOffersTheDialog() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        release(true);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        mainScreen();
        assertEquals("My ICF update available", shadowOf(manager).getNotification(305000).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("My ICF 1.6.39 available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(AlertDialog.BUTTON_NEGATIVE);

        // The automatic check a minute later shows neither again; asking shows the dialog.
        manager.cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Activity activity = mainScreen();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Portal.find(activity.getWindow().getDecorView(), "Check for updates").performClick();
        Portal.settle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void getUpdateDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        release(true);
        Activity activity = mainScreen();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("content://in.milelor.employee.updates/apk/My-ICF-1.6.39.apk"), installerUri(activity));
        assertArrayEquals(APK, Files.readAllBytes(apk().toPath()));
    }

    @Test
    public void aDownloadThatFailsItsChecksIsDropped() throws Exception {
        release(true);
        Activity activity = mainScreen();
        JSONObject tampered = new JSONObject().put("version_code", 58).put("file", "My-ICF-1.6.39.apk")
                .put("download_url", "https://updates.example/downloads/My-ICF-1.6.39.apk")
                .put("size_bytes", APK.length).put("sha256", "0".repeat(64));
        AppUpdateInstaller.download(activity, tampered);
        Portal.settle();
        assertEquals("The update could not be downloaded or verified. Please try again.", dialogText());
        assertFalse(new File(apk().getPath() + ".part").exists());
        assertFalse(apk().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutTheInstallGrantSettingsOpenThenResumeInstalls() throws Exception {
        release(false);
        Activity activity = mainScreen();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Allow My ICF updates", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Uri.parse("content://in.milelor.employee.updates/apk/My-ICF-1.6.39.apk"), installerUri(activity));
    }

    @Test
    public void providersServeOnlyTheirOwnFiles() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        apk().getParentFile().mkdirs();
        Files.write(apk().toPath(), APK);
        Uri update = Uri.parse("content://in.milelor.employee.updates/apk/My-ICF-1.6.39.apk");
        try (InputStream input = resolver.openInputStream(update)) {
            assertArrayEquals(APK, input.readAllBytes());
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(update));
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://in.milelor.employee.updates/apk/other.apk")));

        Files.write(new File(app.getCacheDir(), "camera_1.jpg").toPath(), APK);
        try (InputStream input = resolver.openInputStream(Uri.parse("content://in.milelor.employee.camera/photos/camera_1.jpg"))) {
            assertArrayEquals(APK, input.readAllBytes());
        }
        resolver.openOutputStream(Uri.parse("content://in.milelor.employee.camera/photos/camera_2.jpg")).close();
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                Uri.parse("content://in.milelor.employee.camera/photos/photo.jpg")));
    }
}
