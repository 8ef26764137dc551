/*
 * Packs one kept session folder into a ZIP for a bug report and builds the share sheet that hands
 * it to another app. export picks the folder (the first one sessions() lists when none is given),
 * clears the exports folder, and has add write every file under it. shareIntent then turns that
 * ZIP into a URI that ExportProvider serves. It needs the File that export left in Result.zip, so
 * export runs first.
 */
package com.garvotor.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** One kept session as a ZIP for a bug report, and the share sheet that sends it. */
final class DebugExport {
    private DebugExport() {}

    /** What an export made: the session's name, its entry count and the ZIP, or an error. */
    static final class Result {
        /**
         * Set only on failure, and then callers should go by it alone: with no session, zip stays
         * null, and after a failed write zip names a file already deleted.
         */
        String error;
        String session;
        int entries;
        File zip;
    }

    /** The session folders the app keeps, newest first: their names are stamps. */
    static List<File> sessions(Context context) {
        return SaveTools.backups(new File(context.getFilesDir(), "sessions"));
    }

    /** Writes every file of the session (null: the latest) under session/ in one ZIP. */
    static Result export(Context context, File session) {
        Result result = new Result();
        if (session == null) {
            List<File> sessions = sessions(context);
            if (sessions.isEmpty()) {
                result.error = "No session has been kept yet: play once first.";
                return result;
            }
            // With no folder given, the first one sessions() lists is taken.
            session = sessions.get(0);
        }
        result.session = session.getName();
        File dir = ExportProvider.folder(context);
        File[] old = dir.listFiles();
        // Earlier exports are removed first, so the folder keeps at most this one; a file that
        // cannot be deleted is passed over without an error.
        if (old != null) for (File f : old) f.delete();
        // A session folder named s1 gives sa2-session-s1.zip.
        result.zip = new File(dir, "sa2-session-" + session.getName() + ".zip");
        // Closing the stream finishes the archive, so the ZIP is whole only once this block ends
        // without an exception.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(result.zip))) {
            result.entries = add(zip, session, "session/");
        } catch (Exception e) {
            // The half-written ZIP is removed; entries stays 0.
            result.zip.delete();
            result.error = "The export failed: " + e.getMessage();
        }
        return result;
    }

    /**
     * Walks a folder depth first and returns how many files it stored. Folders add no entry of
     * their own, so an empty one leaves nothing in the ZIP. Sorting fixes the entry order: for
     * session/ holding b and a/x, the entries are session/a/x, then session/b.
     */
    private static int add(ZipOutputStream zip, File dir, String path) throws Exception {
        File[] files = dir.listFiles();
        // listFiles gives null for a path that is not a readable folder, and that counts as empty.
        if (files == null) return 0;
        Arrays.sort(files);
        int entries = 0;
        byte[] buffer = new byte[64 * 1024];
        for (File f : files) {
            if (f.isDirectory()) {
                entries += add(zip, f, path + f.getName() + "/");
                continue;
            }
            zip.putNextEntry(new ZipEntry(path + f.getName()));
            try (InputStream in = new FileInputStream(f)) {
                // Copies in 64 KiB chunks until read reports the end with -1.
                for (int n; (n = in.read(buffer)) > 0; ) zip.write(buffer, 0, n);
            }
            zip.closeEntry();
            entries++;
        }
        return entries;
    }

    /** The share sheet for the ZIP, readable by the app that takes it. */
    static Intent shareIntent(Context context, File zip) {
        Uri uri = ExportProvider.uri(zip);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "OpenSA2 session " + zip.getName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Android grants the flag's read access to URIs in an intent's data and clip data, not its
        // extras, so the URI is set as clip data too.
        send.setClipData(ClipData.newRawUri(zip.getName(), uri));
        // The chooser carries the flag as well, so the grant passes through it to the chosen app.
        return Intent.createChooser(send, "Share the session export")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
