/*
 * Downloads a newer APK described by a release JSON object into the cache, verifies it, and hands
 * it to the system installer through a content URI. download validates the release fields, shows a
 * progress dialog, and streams the file on a background thread while hashing it. The file must
 * then match the expected SHA-256, size, package name, version code and signing certificates
 * before the .part file is renamed. The static downloading flag blocks a second download, and the
 * static pending file carries the verified APK from download to install and resume. UI work and
 * the flag resets are posted to the main thread through a Handler.
 */
package in.milelor.employee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdateInstaller {
    /**
     * Set in download and cleared only in callbacks posted to the main thread, so a second request
     * during a download returns without starting another.
     */
    private static boolean downloading;
    /**
     * Verified APK waiting to be installed. It is set by the worker after the rename and cleared
     * only once the installer activity has started.
     */
    private static File pending;

    static void download(Activity host, JSONObject release) {
        if (downloading) {
            return;
        }
        // optString, optLong and optInt give an empty string or zero for missing keys, and those
        // values then fail the checks below.
        final String url = release.optString("download_url");
        final String expected = release.optString("sha256");
        final String name = release.optString("file");
        final long size = release.optLong("size_bytes");
        final int version = release.optInt("version_code");
        // The URL must be exactly the fixed downloads prefix plus the file name, and the name must
        // match the APK pattern, which allows no path separator. The checksum must be 64 hex
        // digits, the size 1 to 100,000,000 bytes, and the version newer than the running build.
        // The lower size bound also keeps the percent division below from dividing by zero.
        if (!url.equals("https://updates.example/downloads/" + name)
                || !name.matches("My-ICF-[0-9.]+\\.apk")
                || !expected.matches("[a-fA-F0-9]{64}")
                || size < 1 || size > 100_000_000L || version <= BuildConfig.VERSION_CODE) {
            message(host, "Update information is unavailable. Please try again.");
            return;
        }
        downloading = true;
        // Shared between the dialog's Cancel button on the main thread and the worker loop, hence
        // atomic.
        AtomicBoolean cancelled = new AtomicBoolean();
        Handler main = new Handler(Looper.getMainLooper());
        ProgressBar bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // The dialog cannot be dismissed by back or outside taps. Cancel only sets the flag, and
        // the worker notices it at its next read.
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("Downloading My ICF " + release.optString("version_name"))
                .setMessage("Keep My ICF open until the download finishes.")
                .setView(bar)
                .setCancelable(false)
                .setNegativeButton("Cancel", (d, which) -> cancelled.set(true))
                .create();
        dialog.show();
        // The mkdirs result is ignored: if the folder is missing, opening the FileOutputStream
        // fails and the failure path runs.
        File directory = new File(host.getCacheDir(), "app_updates");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        // Bytes go to a .part file first, so output only ever holds a fully verified APK.
        // AppUpdateProvider serves only names ending in .apk, so the partial file is never served.
        File temporary = new File(directory, name + ".part");
        File output = new File(directory, name);
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so any 3xx response counts as a non-200 failure.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("Connection", "close");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException();
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0;
                try (InputStream input = connection.getInputStream();
                     OutputStream stream = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    // Each chunk is counted before it is written. A body longer than the declared
                    // size aborts before the excess is stored, so the file never grows past size.
                    while ((read = input.read(buffer)) != -1) {
                        if (cancelled.get()) {
                            // Caught by the generic handler like any other failure; the cancelled
                            // flag, not this exception type, is what suppresses the error message.
                            throw new InterruptedIOException();
                        }
                        downloaded += read;
                        if (downloaded > size) {
                            throw new IOException();
                        }
                        stream.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // The multiplication is done in long before dividing. Example: 16,384,000
                        // of 32,768,000 bytes gives 1,638,400,000 / 32,768,000 = 50. The product
                        // fits easily, since downloaded is at most 100,000,000.
                        int percent = (int) (downloaded * 100L / size);
                        main.post(() -> bar.setProgress(percent));
                    }
                }
                StringBuilder checksum = new StringBuilder();
                // Masking with 255 turns a negative byte such as -1 into 255, which prints as
                // "ff". The 32 digest bytes give 64 hex characters, compared case-insensitively
                // with the expected value.
                for (byte part : digest.digest()) {
                    checksum.append(String.format(Locale.ROOT, "%02x", part & 255));
                }
                // The exact length check catches a body that ended early. Cancellation is
                // rechecked in case it came after the last read.
                if (cancelled.get() || downloaded != size || !checksum.toString().equalsIgnoreCase(expected)) {
                    throw new IOException();
                }
                // Package name, version and signers are read from the archive itself before it is
                // exposed to the installer.
                PackageManager packages = host.getPackageManager();
                // On API 28 and later the signing-certificate flag is used; older releases use the
                // legacy signatures flag.
                @SuppressWarnings("deprecation")
                int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
                @SuppressWarnings("deprecation")
                PackageInfo downloadedPackage = packages.getPackageArchiveInfo(
                        temporary.getAbsolutePath(), signatureFlag);
                @SuppressWarnings("deprecation")
                PackageInfo currentPackage = packages.getPackageInfo(host.getPackageName(), signatureFlag);
                // The archive must parse, carry this app's package name, and have exactly the
                // version_code promised by the release. On API 28 and later the long version code
                // is compared with the int.
                if (downloadedPackage == null
                        || !host.getPackageName().equals(downloadedPackage.packageName)
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? downloadedPackage.getLongVersionCode() : downloadedPackage.versionCode) != version) {
                    throw new IOException();
                }
                @SuppressWarnings("deprecation")
                Signature[] downloadedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? downloadedPackage.signingInfo.getApkContentsSigners() : downloadedPackage.signatures;
                @SuppressWarnings("deprecation")
                Signature[] currentSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? currentPackage.signingInfo.getApkContentsSigners() : currentPackage.signatures;
                // Signers are compared as sets of equal size, so order does not matter, but every
                // certificate must match the installed app's.
                if (downloadedSignatures == null || currentSignatures == null
                        || downloadedSignatures.length != currentSignatures.length
                        || !new HashSet<>(Arrays.asList(downloadedSignatures)).equals(new HashSet<>(Arrays.asList(currentSignatures)))) {
                    throw new IOException();
                }
                // An older copy with the same name is removed first, because renameTo can fail
                // when the target exists.
                if (output.exists() && !output.delete()) {
                    throw new IOException();
                }
                if (!temporary.renameTo(output)) {
                    throw new IOException();
                }
                pending = output;
                main.post(() -> {
                    downloading = false;
                    // If the activity is gone, pending stays set so a later resume call can still
                    // install it.
                    if (!host.isDestroyed()) {
                        dialog.dismiss();
                        install(host);
                    }
                });
            } catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                temporary.delete();
                main.post(() -> {
                    downloading = false;
                    if (!host.isDestroyed()) {
                        dialog.dismiss();
                        // A cancelled download ends quietly, with no error dialog.
                        if (!cancelled.get()) {
                            message(host, "The update could not be downloaded or verified. Please try again.");
                        }
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "MileLor-update").start();
    }

    /**
     * Continues a pending install once install permission has been granted, for example after
     * returning from the settings screen. It does nothing while permission is still missing, so
     * the prompt is not repeated on every resume.
     */
    static void resume(Activity host) {
        if (pending != null && host.getPackageManager().canRequestPackageInstalls()) {
            install(host);
        }
    }

    private static void install(Activity host) {
        if (pending == null || host.isFinishing() || host.isDestroyed()) {
            return;
        }
        // Without permission, a dialog offers this app's unknown-sources settings screen. pending
        // stays set so resume can finish the install later.
        if (!host.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(host)
                    .setTitle("Allow My ICF updates")
                    .setMessage("Android requires permission to install updates from My ICF. Enable \u2018Allow from this source\u2019, then return to My ICF.")
                    .setPositiveButton("Open settings", (dialog, which) -> {
                        try {
                            host.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + host.getPackageName())));
                        } catch (Exception e) {
                            message(host, "Please allow updates from My ICF in Android settings.");
                        }
                    })
                    .setNegativeButton("Later", null)
                    .show();
            return;
        }
        try {
            // Authority and path match what AppUpdateProvider.file accepts: the package name plus
            // ".updates", a first segment "apk", and the file name.
            Uri uri = Uri.parse("content://" + host.getPackageName() + ".updates/apk/" + pending.getName());
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is attached as ClipData as well as data, so the read grant flag covers it in
            // both places.
            intent.setClipData(ClipData.newRawUri("My ICF update", uri));
            host.startActivity(intent);
            // Cleared only after startActivity succeeds; if it throws, pending is kept so the
            // install can be tried again.
            pending = null;
        } catch (Exception e) {
            message(host, "Android could not open the installer. Please try again.");
        }
    }

    /**
     * Skipped for a destroyed activity, which cannot host a dialog.
     */
    private static void message(Activity host, String text) {
        if (!host.isDestroyed()) {
            new AlertDialog.Builder(host).setTitle("My ICF update").setMessage(text)
                    .setPositiveButton("Close", null).show();
        }
    }
}
