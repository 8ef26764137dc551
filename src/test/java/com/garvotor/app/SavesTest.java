/*
 * Drives the Saves page through its buttons and the system document picker, on a game that
 * Host.installed sets up and whose save folder it returns. The picker is faked: the test reads the
 * started intent, registers content for the URIs it hands back and delivers the result itself. It
 * then waits on dialogs and toasts, because the work finishes after the click, and checks the
 * files on disk and SaveTools.backups against what the toasts claim.
 */
package com.garvotor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The Saves page: import, export, back up now and restore, on a game the cfg names. */
@RunWith(RobolectricTestRunner.class)
public class SavesTest {
    private static byte[] save(int size, int fill) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) fill);
        return data;
    }

    private static Sa2SettingsActivity savesPage() {
        Sa2SettingsActivity a = Robolectric.buildActivity(Sa2SettingsActivity.class).setup().get();
        Screen.tap(a, "Saves");
        return a;
    }

    /**
     * Waits rather than checking once, since the toast follows work that ends after the tap
     * returns.
     */
    private static void toastStarting(String start) {
        Host.waitFor("a toast " + start, () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith(start));
    }

    @Test
    public void pickedSavesAreImportedAfterABackupAndExportedToAZip() throws Exception {
        File saves = Host.installed();
        // This S01, filled with 1, is what the import's backup must keep.
        Files.write(new File(saves, "SONIC2B__S01").toPath(), save(0x6000, 1));
        Sa2SettingsActivity a = savesPage();
        Screen.tap(a, "Import saves");
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        Uri main = Uri.parse("content://picker/doc/SONIC2B__S01");
        Uri chao = Uri.parse("content://picker/doc/SONIC2B__ALF");
        shadowOf(a.getContentResolver()).registerInputStream(main,
                new ByteArrayInputStream(save(0x6000, 2)));
        shadowOf(a.getContentResolver()).registerInputStream(chao,
                new ByteArrayInputStream(save(0x10000, 3)));
        // Several picks come back as ClipData, one item per document, not as the intent's data.
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("saves", main);
        clip.addItem(new ClipData.Item(chao));
        picked.setClipData(clip);
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, picked);
        Host.waitFor("the import's question", () -> Screen.dialog() != null);
        assertEquals("Import SONIC2B__S01, SONIC2B__ALF?", shadowOf(Screen.dialog()).getMessage());
        // Confirming runs the import; the single backup checked below holds the fill-1 S01, so it
        // was taken before the files were overwritten.
        Screen.button(AlertDialog.BUTTON_POSITIVE);
        toastStarting("Imported SONIC2B__S01, SONIC2B__ALF.");
        assertArrayEquals(save(0x6000, 2), Files.readAllBytes(new File(saves, "SONIC2B__S01").toPath()));
        assertArrayEquals(save(0x10000, 3), Files.readAllBytes(new File(saves, "SONIC2B__ALF").toPath()));
        List<File> backups = SaveTools.backups(SaveTools.backupRoot(a));
        assertEquals(1, backups.size());
        assertArrayEquals(save(0x6000, 1),
                Files.readAllBytes(new File(backups.get(0), "SONIC2B__S01").toPath()));

        Screen.tap(a, "Export saves");
        Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The document to create is a plain file URI in the cache, so the written ZIP can be read
        // straight back.
        File zip = new File(a.getCacheDir(), "export.zip");
        shadowOf(a).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip)));
        // Exported saves come in name order, ALF before S01, both in the toast and in the ZIP,
        // where each sits under SAVEDATA/.
        toastStarting("Exported SONIC2B__ALF, SONIC2B__S01.");
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
            ZipEntry first = in.getNextEntry();
            assertEquals("SAVEDATA/SONIC2B__ALF", first.getName());
            assertArrayEquals(save(0x10000, 3), in.readAllBytes());
            assertEquals("SAVEDATA/SONIC2B__S01", in.getNextEntry().getName());
            assertArrayEquals(save(0x6000, 2), in.readAllBytes());
            assertNull(in.getNextEntry());
        }
    }

    @Test
    public void aBackupMadeNowIsRestoredOverLaterSaves() throws Exception {
        File saves = Host.installed();
        File main = new File(saves, "SONIC2B__S01");
        Files.write(main.toPath(), save(0x6000, 1));
        Sa2SettingsActivity a = savesPage();
        Screen.tap(a, "Back up saves now");
        toastStarting("Backed up 1 saves in backup ");
        File backup = SaveTools.backups(SaveTools.backupRoot(a)).get(0);
        assertTrue(new File(backup, "SONIC2B__S01").isFile());

        // Changing S01 and adding S02 after the backup gives the restore something to undo.
        Files.write(main.toPath(), save(0x6000, 9));
        Files.write(new File(saves, "SONIC2B__S02").toPath(), save(0x6000, 9));
        Screen.tap(a, "Restore a backup");
        // The restore list labels each backup with its save count.
        Screen.pick(backup.getName() + " (1 saves)");
        Screen.button(AlertDialog.BUTTON_POSITIVE);
        toastStarting("Restored " + backup.getName() + " (1 saves).");
        // Restoring replaces the folder's contents: S02, absent from the backup, is gone.
        assertArrayEquals(new String[] {"SONIC2B__S01"}, saves.list());
        assertArrayEquals(save(0x6000, 1), Files.readAllBytes(main.toPath()));
        // A second backup exists after the restore, so the saves it replaced were backed up too.
        assertEquals(2, SaveTools.backups(SaveTools.backupRoot(a)).size());
    }
}
