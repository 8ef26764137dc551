/*
 * Tests SaveTools on plain files and picked content, without any screen. notASave answers null for
 * a valid save and otherwise gives the reason; backupNow and backups keep a bounded, newest-first
 * list of backup folders. read sorts a list of picked URIs into loose saves, a ZIP's saves or a
 * session export, with per-file refusals and a single error for the whole pick. pick and zip build
 * that picked content in memory.
 */
package com.garvotor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveToolsTest {
    @Test
    public void savesAreKnownByNameAndSize() {
        // Names match regardless of case; S01..S99 saves must be 24576 bytes and the ALF save
        // 65536.
        assertNull(SaveTools.notASave("SONIC2B__S01", 0x6000));
        assertNull(SaveTools.notASave("sonic2b__s42", 0x6000));
        assertNull(SaveTools.notASave("Sonic2b__Alf", 0x10000));
        assertEquals("SONIC2B__S01 is 65536 bytes, not 24576", SaveTools.notASave("SONIC2B__S01", 0x10000));
        assertEquals("SONIC2B__ALF is 24576 bytes, not 65536", SaveTools.notASave("SONIC2B__ALF", 0x6000));
        // A one-digit slot, an extension or a trailing digit each fail the name check, whatever
        // the size.
        for (String name : new String[] {"SONIC2B__S1", "SONIC2B__S01.bak", "SONIC2B__ALF2"})
            assertEquals(name + " is not a save's name (SONIC2B__S01..S99 or SONIC2B__ALF)",
                    SaveTools.notASave(name, 0x6000));
    }

    @Test
    public void backupsKeepTheNewestTenAndReuseAnUnchangedOne() throws Exception {
        File base = Files.createTempDirectory("saves").toFile();
        File saves = new File(base, "SAVEDATA"), root = new File(base, "backups");
        assertTrue(saves.mkdirs());
        // Backing up an empty folder still succeeds, with a message saying the backup holds
        // nothing.
        String first = SaveTools.backupNow(saves, root);
        assertTrue(first, first.endsWith(" is empty. Restoring it returns to those saves."));
        // Each round changes the first byte, so every backup differs from the one before and none
        // is reused; backups(root).get(0) is the newest.
        for (int i = 1; i <= SaveTools.KEEP + 2; i++) {
            byte[] save = new byte[0x6000];
            save[0] = (byte) i;
            Files.write(new File(saves, "SONIC2B__S01").toPath(), save);
            String said = SaveTools.backupNow(saves, root);
            assertEquals("Backed up 1 saves in backup " + SaveTools.backups(root).get(0).getName() + ".", said);
        }
        Files.write(new File(saves, "notes.txt").toPath(), new byte[1]);
        List<File> kept = SaveTools.backups(root);
        // After KEEP + 2 backups only KEEP remain, newest first: kept[0] holds byte KEEP + 2 and
        // the last holds 3, so the two oldest were removed.
        assertEquals(SaveTools.KEEP, kept.size());
        for (int i = 0; i < SaveTools.KEEP; i++)
            assertEquals(SaveTools.KEEP + 2 - i,
                    Files.readAllBytes(new File(kept.get(i), "SONIC2B__S01").toPath())[0]);
        // notes.txt is not a save, so the saves still equal the newest backup and no new folder is
        // made.
        assertEquals("These saves are already in backup " + kept.get(0).getName() + ".",
                SaveTools.backupNow(saves, root));
        assertEquals(kept, SaveTools.backups(root));
    }

    private static Uri pick(String name, byte[] bytes) {
        // The last path segment serves as the picked file's name.
        Uri uri = Uri.parse("content://picks/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // ALF entries get 65536 bytes, S02 entries 5 bytes so that they fail the size
                // check, and all others 24576.
                zip.write(new byte[name.endsWith("ALF") ? 0x10000 : name.endsWith("S02") ? 5 : 0x6000]);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void aPickIsReadAsSavesAZipOrAnExport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SaveTools.Picked twice = SaveTools.read(app, List.of(pick("saves.zip",
                zip("SAVEDATA/SONIC2B__S01", "SAVEDATA/SONIC2B__ALF", "copy/sonic2b__s01"))));
        // The same save twice, told apart only by folder and letter case, is an error for the
        // whole ZIP.
        assertEquals("The ZIP holds SONIC2B__S01 more than once (SAVEDATA/SONIC2B__S01, "
                + "copy/sonic2b__s01): zip one save folder.", twice.error);

        SaveTools.Picked export = SaveTools.read(app, List.of(pick("export", zip("session/game.log",
                "session/start-saves/SONIC2B__S01", "session/end-saves/SONIC2B__S01",
                "session/end-saves/SONIC2B__ALF", "session/end-saves/SONIC2B__S02"))));
        assertNull(export.error);
        assertTrue(export.isExport() && export.saves.isEmpty());
        assertEquals("session/start-saves/SONIC2B__S01", export.start.get(0).from);
        assertEquals(1, export.start.size());
        assertEquals(Arrays.asList("SONIC2B__S01", "SONIC2B__ALF"),
                Arrays.asList(export.end.get(0).name, export.end.get(1).name));
        assertEquals(List.of("session/end-saves/SONIC2B__S02: SONIC2B__S02 is 5 bytes, not 24576"),
                export.refused);

        SaveTools.Picked files = SaveTools.read(app, List.of(pick("SONIC2B__S03", new byte[0x6000]),
                pick("notes.txt", new byte[3])));
        assertNull(files.error);
        assertEquals("SONIC2B__S03", files.saves.get(0).name);
        assertEquals(List.of("notes.txt is not a save's name (SONIC2B__S01..S99 or SONIC2B__ALF)"),
                files.refused);
        // A ZIP must be picked alone; mixing it with another file is an error.
        assertEquals("Pick one ZIP on its own.", SaveTools.read(app,
                List.of(pick("a.zip", zip("SONIC2B__S01")), pick("SONIC2B__S04", new byte[0x6000]))).error);
    }
}
