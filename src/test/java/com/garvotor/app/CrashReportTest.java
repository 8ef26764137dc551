/*
 * Tests how CrashReport.Outcome turns the tail of a session record into a one-line verdict with
 * its clean, gameHung, playerStopped and processLost flags. They also check that the app-aware
 * Outcome.of reads the end-asked marker file, and that Redactor swaps paths and folder names that
 * could name the user for placeholders. The helpers ended and outcome build the closing line and
 * assert both the text and the clean flag for each case.
 */
package com.garvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * Builds a closing line in the shape the cases feed Outcome.of; for example ended("the game
     * ended (exit 7)", "none", 0) gives "ended: the game ended (exit 7); the game stopped by none
     * (status 0); the player exited 0".
     */
    private static String ended(String how, String signal, int status) {
        return "ended: " + how + "; the game stopped by " + signal + " (status " + status
                + "); the player exited 0";
    }

    /**
     * The whole input serves as the assertion message, so a failure shows which record produced
     * it.
     */
    private static void outcome(String what, boolean clean, String last) {
        CrashReport.Outcome outcome = CrashReport.Outcome.of(last);
        assertEquals(last, what, outcome.what);
        assertEquals(last, clean, outcome.clean);
    }

    @Test
    public void theClosingLineNamesTheOutcome() {
        String back = ended("the player asked the game to stop", "SIGTERM", -15);
        // An earlier FAIL line with another message leaves a Back ending clean, but "the game
        // presented nothing" turns the same ending into a no-picture failure.
        outcome("ended with Back", true, "session x\nFAIL early\n" + back);
        outcome("the game showed no picture (ended with Back)", false,
                "FAIL the game presented nothing\n" + back);
        // Exits 1, 2 and 3 each get their own wording and any other nonzero code, here 7, a
        // generic one. Exit 0 counts as a clean quit unless the no-picture line came before it.
        outcome("the game stopped on a trap or a failed check (exit 1)", false,
                ended("the game ended (exit 1)", "SIGKILL", -9));
        outcome("the game failed to start (exit 2)", false, ended("the game ended (exit 2)", "none", 0));
        outcome("the game crashed (exit 3, a fault outside the game's code)", false,
                ended("the game ended (exit 3)", "none", 0));
        outcome("the game ended with exit 7", false, ended("the game ended (exit 7)", "none", 0));
        outcome("the game quit by itself", true, ended("the game ended (exit 0)", "none", 0));
        outcome("the game showed no picture and quit", false,
                "x\nFAIL the game presented nothing\n" + ended("the game ended (exit 0)", "none", 0));
        // A "no answer" ending stopped by SIGKILL reads as a hang, and the verdict quotes the how
        // part in parentheses.
        CrashReport.Outcome killed = CrashReport.Outcome.of(ended("no answer", "SIGKILL", -9));
        assertEquals("the game stopped responding and had to be killed (no answer)", killed.what);
        assertTrue(killed.gameHung);
        // A signal other than SIGTERM (SIGSEGV, status -11) is reported by number and name and is
        // not clean, even when the player asked the game to stop.
        outcome("the game was killed by signal 11 (SIGSEGV)", false,
                ended("the player asked the game to stop", "SIGSEGV", -11));
        // "the player stopped" means the renderer ended on its own, which sets playerStopped but
        // not clean.
        CrashReport.Outcome renderer = CrashReport.Outcome.of(ended("the player stopped", "SIGTERM", -15));
        assertEquals("the renderer stopped by itself", renderer.what);
        assertTrue(renderer.playerStopped && !renderer.clean);
        // In stream mode an "OK played" line makes the run clean despite an earlier FAIL; without
        // it, the first FAIL message is quoted ("one", not "two").
        outcome("the stream played", true, "mode stream\nFAIL one\nOK played");
        outcome("the renderer stopped while playing the stream: one", false, "mode stream\nFAIL one\nFAIL two");
        // A FAIL line with no closing line outside stream mode reads as a start failure and quotes
        // the message.
        outcome("the game could not start: no device", false, "session x\nFAIL no device");
        // Without a FAIL line or a closing line, the process is taken as lost.
        CrashReport.Outcome lost = CrashReport.Outcome.of("session x\nperf 60");
        assertEquals("the game's process stopped before it could say why", lost.what);
        assertTrue(lost.processLost && !lost.clean);
    }

    @Test
    public void anEndAskedForThisSessionsPidIsAnEndWithBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder name ends in 4242, the pid that the marker lines below must carry to count
        // for this session.
        File dir = new File(app.getFilesDir(), "sessions/20240301-101500-4242");
        assertTrue(dir.mkdirs());
        // The record names the session folder but has no closing line, so without a matching
        // marker it reads as a lost process.
        String last = "session " + dir + "\nperf 60\n";
        File marker = new File(app.getFilesDir(), CrashReport.END_ASKED_FILE);
        String lost = "the game's process stopped before it could say why";
        assertEquals(lost, CrashReport.Outcome.of(app, last).what);
        // A current marker with another pid (4243) is ignored.
        Host.write(marker, "4243 " + System.currentTimeMillis());
        assertEquals(lost, CrashReport.Outcome.of(app, last).what);
        // The right pid with a time of 1000 ms, long past, is ignored as well, so the marker's
        // time matters as well as its pid.
        Host.write(marker, "4242 1000");
        assertEquals(lost, CrashReport.Outcome.of(app, last).what);
        // The right pid with the current time turns the lost process into a clean Back ending, and
        // the trailing newline is accepted.
        Host.write(marker, "4242 " + System.currentTimeMillis() + "\n");
        CrashReport.Outcome outcome = CrashReport.Outcome.of(app, last);
        assertEquals("ended with Back", outcome.what);
        assertTrue(outcome.clean);
    }

    @Test
    public void theRedactorHidesPathsThatCouldNameTheUser() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the application a native library folder so the redactor has one to replace with
        // <apk>/lib.
        Host.nativePrograms();
        CrashReport.Redactor scrub = new CrashReport.Redactor(app);
        String pkg = app.getPackageName();
        // The parent of the files folder becomes <app>, the parent of the external files folder
        // becomes <ext>, and the native library folder becomes <apk>/lib.
        assertEquals("<app>/files/x <ext>/files/y <apk>/lib/libsa2play.so",
                scrub.apply(app.getFilesDir() + "/x " + app.getExternalFilesDir(null).getParent() + "/files/y "
                        + new File("stubs/native").getAbsolutePath() + "/libsa2play.so"));
        // The /data/data and the /storage/emulated/0 or /sdcard Android/data spellings of the
        // package folders map to the same placeholders. A /data/user path keeps its package and
        // only its user number becomes <n>.
        assertEquals("<app>/f <ext>/f <ext>/g /data/user/<n>/" + pkg + "/f",
                scrub.apply("/data/data/" + pkg + "/f /storage/emulated/0/Android/data/" + pkg
                        + "/f /sdcard/Android/data/" + pkg + "/g /data/user/10/" + pkg + "/f"));
        // A content URI becomes <uri>. Shared-storage paths under /storage, /sdcard and
        // /mnt/media_rw become <storage>, even when they hold spaces, stopping at the colon after
        // the path.
        assertEquals("picked <uri> from <storage>: missing\n<storage>\n<storage>\n<storage>",
                scrub.apply("picked content://com.android.externalstorage.documents/document/"
                        + "primary%3AGames%2Fsa2.zip from /storage/emulated/0/My Games/SA2: missing\n"
                        + "/sdcard/Download\n/storage/1A2B-3C4D/x\n/mnt/media_rw/ABCD/y"));

        // setupLog replaces each quoted folder name in the duplicate-copy message with <folder>.
        // The literal $1 passes through unchanged, and quotes on other lines are kept.
        String log = "checking\n"
                + "The ZIP holds the game more than once, under \"My Games/SA2\", \"Old\" and $1; "
                + "make an archive of one copy.\nkept \"as is\"";
        assertEquals("checking\nThe ZIP holds the game more than once, under <folder>, <folder> "
                + "and $1; make an archive of one copy.\nkept \"as is\"", scrub.setupLog(log));
    }
}
