/*
 * Test helpers that do what Android or the user would do on a phone: set the native library
 * folder, lay out an installed game, build game ZIPs, and find or read views by their visible
 * text. waitFor idles the main looper in a loop with a deadline, and waitForStart uses it after
 * clicks, because results posted back to the main looper only land while it is idled. Files go
 * through write and read as UTF-8.
 */
package com.garvotor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The host's part that Android does on a phone, and the waits the tests share. */
final class Host {
    private Host() {}

    /** Android puts the APK's native programs here; Robolectric leaves it null. */
    static void nativePrograms() {
        // Tests call this before anything reads nativeLibraryDir, such as the setup screen or a
        // Redactor. The path resolves against the working folder.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/native").getAbsolutePath();
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // 20_000 ms gives the 20-second limit.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Running queued main-looper tasks lets results posted from other threads land before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that holds as time runs
            // out still passes. After that the test fails, naming what it waited for.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // The pause gives other threads time to work between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays out an installed game as the installer leaves it, with one save in the overlay.
     *  Returns the overlay's save folder. */
    static File installed() throws IOException {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        write(new File(files, "data/game/sonic2app.exe"), "MZ");
        File saves = new File(files, "data/overlay/resource/gd_PC/SAVEDATA");
        // A zero-filled save; DebugExportTest expects exactly these zero bytes in its backup.
        write(new File(saves, "SONIC2B__S01"), "\0".repeat(0x6000));
        // The config points read_root and overlay at the folders laid out above.
        write(new File(files, "config/garvotor/garvotor.cfg"), "read_root=" + files + "/data/game\n"
                + "overlay=" + files + "/data/overlay\n");
        return saves;
    }

    /** The app's external files folder, where the player copies the game folder. */
    static File external() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** Waits for the activity to start another one, and returns that intent. */
    static Intent waitForStart(Activity activity) {
        // The one-element array lets the lambda keep the intent, since getNextStartedActivity
        // hands each started intent out once.
        Intent[] started = new Intent[1];
        waitFor("a started activity",
                () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The text of every shown TextView below a view, one per line. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The shown view whose own text is exactly {@code text}, clickable or inside a clickable one. */
    static View find(View root, String text) {
        List<View> hits = new ArrayList<>();
        search(root, text, hits);
        // The failure message lists the shown text, so a wrong label is easy to see.
        if (hits.isEmpty()) throw new AssertionError("no \"" + text + "\" on screen:\n" + text(root));
        View v = hits.get(0);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        return v;
    }

    private static void search(View view, String text, List<View> hits) {
        if (view.getVisibility() != View.VISIBLE) return;
        // contentEquals requires the whole text to match, not a substring.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) hits.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                search(((ViewGroup) view).getChildAt(i), text, hits);
    }

    /** A game folder's files in a ZIP, under each of the given folders. */
    static byte[] gameZip(String... roots) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Each root is a path prefix, normally ending in "/". Two roots put the game in the
            // ZIP twice.
            for (String root : roots) {
                zip.putNextEntry(new ZipEntry(root + "sonic2app.exe"));
                zip.write("MZ".getBytes(StandardCharsets.US_ASCII));
                zip.putNextEntry(new ZipEntry(root + "resource/gd_PC/SAVEDATA/SONIC2B__S01"));
                zip.write(new byte[0x6000]);
            }
        }
        return bytes.toByteArray();
    }

    static void write(File file, String text) throws IOException {
        // Makes the parent folders first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
