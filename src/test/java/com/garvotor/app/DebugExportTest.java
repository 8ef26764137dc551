/*
 * Tests the Debug export from the settings screen and its reuse as a save import. The newest
 * session folder is zipped under "session/" and shared through a chooser as a readable content
 * URI. Saves > Import saves then accepts that URI, offers to import from the export, writes the
 * end-of-session save over the installed one, and backs up the file it replaced. A second test
 * shows that exporting with no session yields an error text rather than a ZIP.
 */
package com.garvotor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class DebugExportTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void theLatestSessionIsSharedAsAZipWhoseSavesImport() throws Exception {
        Host.installed();
        // Two session folders exist; the one with the later name is exported, and the screen
        // counts both as kept.
        File old = new File(app.getFilesDir(), "sessions/20260101-090000-17");
        Host.write(new File(old, "game.log"), "older");
        File dir = new File(app.getFilesDir(), "sessions/20260102-100000-42");
        Host.write(new File(dir, "game.log"), "sa2: arguments: 470x320\n");
        // The start and end saves hold different bytes, so the import can be seen to take the
        // end-saves copy.
        Host.write(new File(dir, "start-saves/SONIC2B__S01"), "s".repeat(0x6000));
        Host.write(new File(dir, "end-saves/SONIC2B__S01"), "e".repeat(0x6000));

        Sa2SettingsActivity settings = Robolectric.buildActivity(Sa2SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        Host.find(screen, "Debug").performClick();
        assertTrue(Host.text(screen).contains("Latest session: 20260102-100000-42 (2 kept)"));
        Host.find(screen, "Export the latest session").performClick();
        // waitForStart idles the main looper until the chooser has been started, instead of
        // reading the started activity right after the click.
        Intent chooser = Host.waitForStart(settings);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", zip.getScheme());
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(app.getContentResolver().openInputStream(zip))) {
            // Entry names are collected in read order. The expected list holds only the newer
            // session's files, all under session/, so the older folder's game.log is left out.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName());
        }
        assertEquals(List.of("session/end-saves/SONIC2B__S01", "session/game.log",
                "session/start-saves/SONIC2B__S01"), entries);
        assertTrue(Host.text(screen).contains("Exported 20260102-100000-42: 3 files"));

        // The left-arrow button leaves Debug, so the Saves entry can be reached.
        Host.find(screen, "\u2190").performClick();
        Host.find(screen, "Saves").performClick();
        Host.find(screen, "Import saves").performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The picker result is faked with the exported ZIP's own URI, so the import reads the very
        // file the export wrote.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(zip));
        Host.waitFor("the import choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Import from this Debug Export", shadowOf(choice).getTitle().toString());
        shadowOf(choice).clickOnItem(0);
        Host.waitFor("the import", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("Imported SONIC2B__S01."));
        File save = new File(app.getFilesDir(), "data/overlay/resource/gd_PC/SAVEDATA/SONIC2B__S01");
        // The installed save now holds the end-saves bytes. The single backup folder holds the
        // zero-filled save that Host.installed laid out, so the replaced file is kept.
        assertArrayEquals("e".repeat(0x6000).getBytes(), Files.readAllBytes(save.toPath()));
        File[] backups = SaveTools.backupRoot(app).listFiles();
        assertEquals(1, backups.length);
        assertArrayEquals(new byte[0x6000],
                Files.readAllBytes(new File(backups[0], "SONIC2B__S01").toPath()));
    }

    @Test
    public void noSessionIsAnErrorNotAZip() {
        // With no session folder on disk, export returns a Result whose error text asks the player
        // to play once first.
        DebugExport.Result result = DebugExport.export(app, null);
        assertEquals("No session has been kept yet: play once first.", result.error);
    }
}
