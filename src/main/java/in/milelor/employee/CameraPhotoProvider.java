/*
 * A content provider that serves camera JPEG files kept directly in the cache directory. Every
 * request goes through file, which accepts only this package's ".camera" authority, a
 * "photos/<name>" path, and names of the form camera_<digits>.jpg. It also requires the file's
 * canonical parent to be the cache directory. Unlike AppUpdateProvider, openFile passes the
 * requested mode through, so writable modes are served. query reports the display name and size,
 * and insert, update and delete throw.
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

public final class CameraPhotoProvider extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        if (!uri.getAuthority().equals(getContext().getPackageName() + ".camera")
                || uri.getPathSegments().size() != 2
                || !uri.getPathSegments().get(0).equals("photos")) {
            throw new FileNotFoundException();
        }
        String name = uri.getLastPathSegment();
        // Only digits may sit between the prefix and ".jpg", so the name cannot contain a path
        // separator.
        if (name == null || !name.matches("camera_[0-9]+\\.jpg")) {
            throw new FileNotFoundException();
        }
        File requested = new File(getContext().getCacheDir(), name);
        try {
            // Canonical paths reject a file whose real location lies outside the cache directory,
            // such as one reached through a symbolic link.
            if (!requested.getCanonicalFile().getParentFile()
                    .equals(getContext().getCacheDir().getCanonicalFile())) {
                throw new FileNotFoundException();
            }
        } catch (IOException e) {
            throw new FileNotFoundException();
        }
        return requested;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns "w" into write-only with create and truncate, so a caller can create or
        // overwrite the photo file as well as read it.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = file(uri);
            // A null projection defaults to the display name and size columns; any other requested
            // column is left null.
            if (projection == null) {
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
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
