/*
 * Drives Sa2SetupActivity under Robolectric through the cases around a play session: auto-start
 * after an install check, auto-start held while Settings is open, waiting for a closing play
 * process, the report buttons and the About actions. Each test first prepares files in app storage
 * or under Host.external(), and settings through GameSettings, and only then calls open(), because
 * the activity reads that state while it is being set up. Assertions read the decor view's text
 * through Host.text and the intents the activity's shadow recorded.
 */
package com.garvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The setup screen around a play session: auto-start, after a session, reports, About. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * open() replaces both fields, so after a reopen every assertion reads the newest activity and
     * its own window.
     */
    private Sa2SetupActivity setup;
    private View screen;

    @Before
    public void host() {
        Host.nativePrograms();
    }

    /**
     * setup() runs the activity through create, start and resume; a null intent stands for a plain
     * launcher start with no extras.
     */
    private ActivityController<Sa2SetupActivity> open(Intent intent) {
        ActivityController<Sa2SetupActivity> c = Robolectric.buildActivity(Sa2SetupActivity.class,
                intent).setup();
        setup = c.get();
        screen = setup.getWindow().getDecorView();
        return c;
    }

    /**
     * Uses load, change, save, so other stored settings survive; it must run before open(), since
     * the activity reads autoPlay when it starts.
     */
    private static void autoPlay() {
        GameSettings s = GameSettings.load(RuntimeEnvironment.getApplication());
        s.autoPlay = true;
        s.save(RuntimeEnvironment.getApplication());
    }

    @Test
    public void autoStartPlaysAfterAnInstallAndOnOpenButNotWithNoAutoplay() throws Exception {
        autoPlay();
        // A file at game/Sonic2App.exe holding only "MZ" is enough for the check to report the
        // game folder as verified.
        Host.write(new File(Host.external(), "game/Sonic2App.exe"), "MZ");
        open(null);
        // The start comes only after the installation check, so the test polls for it instead of
        // reading the next started activity at once.
        Intent play = Host.waitForStart(setup);
        assertEquals(Sa2Activity.class.getName(), play.getComponent().getClassName());
        assertTrue(Host.text(screen).contains("The game folder verified. Starting the game."));

        // EXTRA_NO_AUTOPLAY holds auto-start for this open only: the plain open below starts the
        // game again, so the flag is not remembered.
        open(new Intent().putExtra(Sa2SetupActivity.EXTRA_NO_AUTOPLAY, true));
        // Idling first lets the check finish, so the null below means no start rather than a start
        // that has not happened yet.
        Screen.idle();
        assertTrue(Host.text(screen).contains("Sonic Adventure 2 is installed."));
        assertNull(shadowOf(setup).getNextStartedActivity());
        open(null);
        assertEquals(Sa2Activity.class.getName(),
                Host.waitForStart(setup).getComponent().getClassName());
    }

    @Test
    public void autoStartOnOpenIsHeldWhileSettingsAreOpen() throws Exception {
        autoPlay();
        Host.installed();
        // An installer that holds its check until the test lets it go, so Settings opens
        // while the check runs.
        File slow = new File(app.getCacheDir(), "slow");
        File go = new File(slow, "go");
        File installer = new File(slow, "libsa2install.so");
        // The wrapper polls every 0.05 s for the go file, then execs the normal installer with the
        // same arguments, so the check's result is unchanged and only delayed.
        Host.write(installer, "#!/bin/sh\nwhile [ ! -f " + go + " ]; do sleep 0.05; done\nexec "
                + new File("stubs/native/libsa2install.so").getAbsolutePath() + " \"$@\"\n");
        installer.setExecutable(true);
        // Pointing nativeLibraryDir at the folder makes the activity run the wrapper instead of
        // the normal installer.
        app.getApplicationInfo().nativeLibraryDir = slow.getPath();
        open(null);
        assertTrue(Host.text(screen).contains("Checking the installation..."));
        Host.find(screen, "Game settings").performClick();
        assertEquals(Sa2SettingsActivity.class.getName(),
                shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        // Releasing the check only now means it ends after Settings was opened, which must cancel
        // the auto-start.
        Host.write(go, "");
        Host.waitFor("the check", () -> Host.text(screen).contains("did not start because the"
                + " settings were opened"));
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void aClosingGameIsWaitedForAndSessionsAreMirrored() throws Exception {
        Host.installed();
        File dir = new File(app.getFilesDir(), "sessions/20260101-120000-4242");
        // A log with no "ended:" line in last-session.txt, together with a process named after the
        // package plus ":play", makes the screen wait for the game to close.
        Host.write(new File(dir, "game.log"), "sa2: waiting to be stopped\n");
        File last = new File(app.getFilesDir(), "last-session.txt");
        Host.write(last, "session " + dir + "\n");
        ActivityManager.RunningAppProcessInfo play = new ActivityManager.RunningAppProcessInfo();
        play.processName = app.getPackageName() + ":play";
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(List.of(play));
        open(null);
        assertTrue(Host.text(screen).contains("Waiting for the game to finish closing..."));

        Host.write(last, "session " + dir + "\nended: the player asked the game to stop; the game"
                + " stopped by SIGTERM (status -15); the player exited 0\n");
        // Writing the ended line and clearing the process list, then advancing the main looper two
        // seconds, gives the screen's delayed re-check time to see the game gone.
        shadowOf(am).setProcesses(List.of());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Host.text(screen).contains("Sonic Adventure 2 is installed."));
        File mirror = new File(Host.external(), "sessions");
        // The mirror under external storage appears later than the screen change, so the test
        // polls for it before comparing the copied log.
        Host.waitFor("the mirror", () -> new File(mirror, "last-session.txt").isFile());
        assertEquals("sa2: waiting to be stopped\n",
                Host.read(new File(mirror, dir.getName() + "/game.log")));
    }

    @Test
    public void reportsGoToTheBugFormTheClipboardAndTheShareSheet() throws Exception {
        Host.installed();
        File dir = new File(app.getFilesDir(), "sessions/20260101-120000-4242");
        // Forty lines of 414 characters each ("sa2 runtime: " plus 400 x's plus a newline) make
        // 16,560 characters, well over the 9,500 kept in the summary.
        Host.write(new File(dir, "game.log"), ("sa2 runtime: " + "x".repeat(400) + "\n").repeat(40));
        Host.write(new File(app.getFilesDir(), "last-session.txt"), "session " + dir + "\n"
                + "ended: the renderer quit; the game stopped by SIGKILL (status -9); the player"
                + " exited 1\n");
        open(null);
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        Host.find(screen, "Report on GitHub").performClick();
        Uri form = Host.waitForStart(setup).getData();
        // Besides opening the issue form, the button puts the full report on the clipboard, as
        // checked below.
        assertEquals("/example-maker/OpenSA2/issues/new", form.getPath());
        assertEquals("[Bug] Android: the game stopped responding and had to be killed"
                + " (the renderer quit)", form.getQueryParameter("title"));
        assertTrue(form.getQueryParameter("environment").contains(", Android "));
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString()
                .startsWith("OpenSA2 crash report\n"));

        Host.find(screen, "Copy summary").performClick();
        Host.waitFor("the summary", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Summary copied"));
        String summary = clip.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(summary, summary.endsWith("\n[cut at 9500 characters]\n"));
        // The summary keeps exactly 9,500 characters and then appends the cut marker.
        assertEquals(9500 + "\n[cut at 9500 characters]\n".length(), summary.length());

        Host.find(screen, "Share report").performClick();
        Intent share = Host.waitForStart(setup);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
                "outcome: the game stopped responding and had to be killed"));
    }

    @Test
    public void aboutOpensTheProjectAndSharesTheApp() {
        open(null);
        Host.find(screen, "View on GitHub").performClick();
        assertEquals("https://github.com/example-maker/OpenSA2",
                shadowOf(setup).getNextStartedActivity().getDataString());
        Host.find(screen, "Share OpenSA2").performClick();
        Intent send = shadowOf(setup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://github.com/example-maker/OpenSA2/releases"));
    }

    @Test
    public void aStreamLaunchForwardsItsExtrasToTheGameWhichEndsOnItsOwn() throws Exception {
        Host.installed();
        // Only the extras are given; the test checks they are copied onto the game's launch
        // intent.
        open(new Intent().putExtra("sa2.stream", "/sdcard/run.stream").putExtra("sa2.speed", 2));
        Intent launch = shadowOf(setup).getNextStartedActivity();
        assertEquals(Sa2Activity.class.getName(), launch.getComponent().getClassName());
        assertEquals(2, launch.getIntExtra("sa2.speed", 0));

        // Robolectric only records started intents, so the game activity is built here from the
        // recorded launch intent.
        Sa2Activity game = Robolectric.buildActivity(Sa2Activity.class, launch).setup().get();
        Host.waitFor("the game to end", game::isFinishing);
        String last = Host.read(new File(app.getFilesDir(), "last-session.txt"));
        assertTrue(last, last.contains("\nmode stream\nFAIL "));
        assertEquals("the renderer stopped while playing the stream: this build's engine is a"
                        + " stand-in and cannot play /sdcard/run.stream",
                CrashReport.Outcome.of(last).what);
    }
}
