/*
 * Serves the ZIPs in the cache's exports folder to other apps through content URIs. uri() names a
 * ZIP by its file name under AUTHORITY, and file() maps such a URI back to a file in that folder.
 * openFile opens that file read-only, and query reports its name and size. insert, delete and
 * update throw.
 */
package com.garvotor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the Debug Export's ZIPs, read-only, to the app a share grants them to. */
public class ExportProvider extends ContentProvider {
    /**
     * The authority by which the system routes these URIs to this provider; uri() builds every URI
     * with it.
     */
    static final String AUTHORITY = "com.garvotor.app.exports";

    /** Where the exports are written. */
    static File folder(Context context) {
        File dir = new File(context.getCacheDir(), "exports");
        // Made on every call, so the writer and the provider both find it; a failed mkdirs is not
        // reported.
        dir.mkdirs();
        return dir;
    }

    static Uri uri(File zip) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(zip.getName()).build();
    }

    /** The export a URI names; only files directly in the exports folder are served. */
    private File file(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        File file = name == null ? null : new File(folder(getContext()), name);
        // The last segment comes decoded, so an encoded slash would reach the name; such names
        // fail, as do missing files and folders.
        if (file == null || name.contains("/") || !file.isFile())
            throw new FileNotFoundException(String.valueOf(uri));
        return file;
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up before the first request.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored: the file always opens read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String order) {
        // Both columns are always given, whatever projection is asked for.
        MatrixCursor cursor = new MatrixCursor(
                new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        try {
            File file = file(uri);
            // The size is in bytes.
            cursor.addRow(new Object[] {file.getName(), file.length()});
        } catch (FileNotFoundException e) {
            // An unknown export gives no row.
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets this type, known or not.
        return "application/zip";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No export can be written, removed or changed through the provider.
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
