/*
 * A read-only content provider that serves verified update APKs from the app_updates cache folder
 * to the system installer. Every request goes through file, which accepts only this package's
 * ".updates" authority, a two-segment path starting with "apk", and a name matching the APK
 * pattern. It also confirms that the file's canonical parent is that folder. openFile allows read
 * mode only, query reports the display name and size, and insert, update and delete throw.
 */
package in.milelor.employee;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class AppUpdateProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        if (!uri.getAuthority().equals(getContext().getPackageName() + ".updates")
                || uri.getPathSegments().size() != 2
                || !uri.getPathSegments().get(0).equals("apk")) {
            throw new FileNotFoundException();
        }
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("My-ICF-[0-9.]+\\.apk")) {
            throw new FileNotFoundException();
        }
        File directory = new File(getContext().getCacheDir(), "app_updates");
        File requested = new File(directory, name);
        try {
            // Resolving both paths canonically rejects a file whose real location lies outside the
            // folder, such as one reached through a symbolic link.
            if (!requested.getCanonicalFile().getParentFile()
                    .equals(directory.getCanonicalFile())) {
                throw new FileNotFoundException();
            }
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
        return requested;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only exactly "r" is served; "w", "rw" and any other mode are refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            // A null projection defaults to the display name and size columns.
            if (projection == null) {
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            // Requested columns other than these two are left null in the row.
            for (int i = 0; i < projection.length; i++) {
                if (projection[i].equals(OpenableColumns.DISPLAY_NAME)) {
                    row[i] = file.getName();
                } else if (projection[i].equals(OpenableColumns.SIZE)) {
                    row[i] = file.length();
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException e) {
            // Rejected URIs give a null cursor instead of an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public boolean onCreate() { return true; }
}
