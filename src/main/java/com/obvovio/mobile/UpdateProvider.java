/*
 * A read-only ContentProvider that exposes exactly one file, the update APK from
 * AndroidUpdates.apk, under the path "/release.apk". getType, openFile and query validate the path
 * first and throw SecurityException for any other path. openFile also accepts only mode "r", and
 * insert, delete and update always throw.
 */
package com.obvovio.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

/** Comparte en solo lectura el APK de actualización. */
public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    private void validate(Uri uri) {
        // The path must match exactly; query parameters do not take part because getPath excludes
        // them.
        if (!"/release.apk".equals(uri.getPath())) {
            throw new SecurityException("Archivo no disponible");
        }
    }

    @Override public String getType(Uri uri) {
        validate(uri);
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        validate(uri);
        // Any mode other than exactly "r", including "rw" and "w", is rejected.
        if (!"r".equals(mode)) {
            throw new SecurityException("Solo lectura");
        }
        return ParcelFileDescriptor.open(AndroidUpdates.apk(getContext()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                 String[] selectionArgs, String sortOrder) {
        validate(uri);
        // A null projection falls back to the display name and size columns.
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        // Columns other than these two stay null; for example, {DISPLAY_NAME, "foo"} yields
        // {"MU-GALACTUS.apk", null}. The size is read from the file on each query.
        for (int i = 0; i < projection.length; ++i) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                values[i] = "MU-GALACTUS.apk";
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                values[i] = AndroidUpdates.apk(getContext()).length();
            }
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
