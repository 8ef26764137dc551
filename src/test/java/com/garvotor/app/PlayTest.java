/*
 * Runs play sessions against installed native programs and checks what the setup screen and its
 * copied report say about how each session ended. The first test plays for real: the launch intent
 * from the setup screen starts the game activity, whose session folder is found through
 * last-session.txt and whose game.log shows the settings passed in. The other tests fake an ended
 * session instead: session writes the folder and last-session.txt, and extra files or a recorded
 * process exit add the failure that opening the setup screen must read back. field, varint and
 * concat hand-build the protobuf bytes of a crash tombstone.
 */
package com.garvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<Sa2SetupActivity> setup;
    private View screen;

    @Before
    public void installed() throws Exception {
        Host.nativePrograms();
        Host.installed();
    }

    private void open() {
        setup = Robolectric.buildActivity(Sa2SetupActivity.class).setup();
        screen = setup.get().getWindow().getDecorView();
    }

    @Test
    public void chaoWorldPlaysWithItsSettingsAndBackEndsTheSession() throws Exception {
        GameSettings s = GameSettings.load(app);
        s.orientation = GameSettings.PORTRAIT;
        // Saving before the setup screen opens makes the launch carry portrait.
        s.save(app);
        open();
        Host.find(screen, "Chao World").performClick();
        Intent launch = Host.waitForStart(setup.get());

        ActivityController<Sa2Activity> game = Robolectric.buildActivity(Sa2Activity.class, launch)
                .setup();
        File last = new File(app.getFilesDir(), "last-session.txt");
        // last-session.txt appears once the session has begun, and its contents name the session
        // folder.
        Host.waitFor("the session", () -> last.isFile());
        File session = CrashReport.sessionDir(Host.read(last));
        File log = new File(session, "game.log");
        // The log is read twice because the first read can be null before the file exists; the
        // settings lines checked next must be in the log by the time it holds "waiting".
        Host.waitFor("the game waiting", () -> Sa2SetupActivity.readText(log) != null
                && Sa2SetupActivity.readText(log).contains("waiting"));
        String settings = Host.read(log);
        assertTrue(settings, settings.contains("SA2_TWEAKS=skip-intro,start-in-chao-world"));
        assertTrue(settings, settings.contains("SA2_PLAY_RES="));
        assertTrue(new File(session, "start-saves/SONIC2B__S01").isFile());

        // A Back press, down then up, on the game ends it.
        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.waitFor("the game to end", () -> game.get().isFinishing());
        // The end-asked file must hold an integer, possibly negative, then a space and a 13-digit
        // number.
        assertTrue(Host.read(new File(app.getFilesDir(), CrashReport.END_ASKED_FILE))
                .matches("-?\\d+ \\d{13}"));
        assertTrue(new File(session, "end-saves/SONIC2B__S01").isFile());

        // Pausing and resuming the setup screen makes it read the last session again.
        setup.pause().resume();
        String text = Host.text(screen);
        assertTrue(text, text.contains("The last session:\nsession " + session));
        assertTrue(text, text.contains("ended: the player asked"));
        assertFalse(text, text.contains("stopped unexpectedly"));
    }

    /** A session folder of the play process {@code pid}, named as the engine names it. */
    private File session(int pid, String last) throws Exception {
        // The folder name ends in the pid, which is how the crash test's exit record for pid 4242
        // is matched to this session. last-session.txt gets a "session <dir>" line followed by
        // last, so last carries its own newline.
        File dir = new File(app.getFilesDir(), "sessions/20260101-120000-" + pid);
        dir.mkdirs();
        Host.write(new File(app.getFilesDir(), "last-session.txt"), "session " + dir + "\n" + last);
        return dir;
    }

    private String copyReport() {
        // The report is read back from the clipboard; the wait covers a copy that lands after the
        // click returns.
        Host.find(screen, "Copy report").performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        Host.waitFor("the report", () -> clip.hasPrimaryClip());
        return clip.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void anAbnormalEndShowsTheBannerAndTheReportHasItsOutcomeAndTrace() throws Exception {
        // The outcome line reports the game's exit 1 and a SIGTERM; the banner is expected to name
        // the exit 1 and append the trap read from game.out.
        File dir = session(4242, "ended: the game ended (exit 1); the game stopped by SIGTERM"
                + " (status -15); the player exited 0\n");
        Host.write(new File(dir, "game.out"), "{\"trap\": {\"status\": 2, \"exit_pc\": \"0x401000\","
                + " \"note\": \"read of 0x0\"}}");
        open();
        String text = Host.text(screen);
        assertTrue(text, text.contains("The game stopped unexpectedly: the game stopped on a trap"
                + " or a failed check (exit 1): guest memory fault at 0x401000: read of 0x0"));
        String report = copyReport();
        assertTrue(report, report.contains(
                "outcome: the game stopped on a trap or a failed check (exit 1)"));
        assertTrue(report, report.contains("game trap: guest memory fault at 0x401000: read of 0x0"));
    }

    @Test
    public void aNativeCrashOfThePlayProcessIsDecodedIntoTheReport() throws Exception {
        // An empty outcome line leaves the exit record as the only source of the failure.
        session(4242, "");
        // Tombstone {6 tid, 10 signal {2 name}, 16 threads {2 Thread {1 id, 2 name,
        // 4 frame {1 rel_pc, 6 file}}}}
        byte[] frame = concat(field(1, 0x1234), field(6, "/data/app/lib/arm64/libsa2play.so"));
        byte[] thread = concat(field(1, 4242), field(2, "sa2-main"), field(4, frame));
        // Nested messages are passed as byte arrays, so each is written as a length-delimited
        // field wrapped around the inner bytes.
        byte[] tombstone = concat(field(6, 4242), field(10, field(2, "SIGSEGV")),
                field(16, field(2, thread)));
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // The record names the ":play" process with pid 4242, the same pid as the session folder,
        // and carries the tombstone as its trace.
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder
                .newBuilder().setProcessName(app.getPackageName() + ":play").setPid(4242)
                .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setStatus(11)
                .setTimestamp(System.currentTimeMillis())
                .setTraceInputStream(new ByteArrayInputStream(tombstone)).build());
        open();
        assertTrue(Host.text(screen).contains(
                "The game stopped unexpectedly: the play process crashed (SIGSEGV)"));
        String report = copyReport();
        assertTrue(report, report.contains("play process: native crash, status 11"));
        // The decoded frame shows rel_pc 0x1234 padded to eight hex digits.
        assertTrue(report, report.contains("signal: SIGSEGV\ncrashing thread: 4242 \"sa2-main\"\n"
                + "  #00 pc 00001234  /data/app/lib/arm64/libsa2play.so"));
    }

    /**
     * The key is number << 3 with wire type 2 for String and byte[] values and 0 otherwise, so any
     * other value must be an Integer. For field(6, 4242) the key byte is 0x30, followed by 0x92
     * 0x21.
     */
    private static byte[] field(int number, Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = value instanceof String ? ((String) value).getBytes()
                : value instanceof byte[] ? (byte[]) value : null;
        varint(out, (number << 3) | (bytes == null ? 0 : 2));
        if (bytes == null) {
            varint(out, (Integer) value);
        } else {
            varint(out, bytes.length);
            out.writeBytes(bytes);
        }
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        // Seven bits per byte, lowest first, with the high bit set on every byte but the last:
        // 4242 gives 0x92 (18 | 0x80) and then 0x21 (33).
        for (; v >= 0x80; v >>>= 7) out.write((int) (v & 0x7f) | 0x80);
        out.write((int) v);
    }

    private static byte[] concat(byte[]... parts) {
        // A message is just its fields back to back, so joining them in order builds one.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
