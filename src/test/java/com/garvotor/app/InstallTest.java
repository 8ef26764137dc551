/*
 * Robolectric tests of the setup screen. A game ZIP chosen through the document picker installs
 * and shows Play, while a ZIP holding the game twice shows a failure banner. A folder copied into
 * external files is checked when the screen opens, and Play or Chao World then start Sa2Activity
 * with their tweak extras. A missing exe gives copy instructions. InstallVerdict.explain's wording
 * is checked directly.
 */
package com.garvotor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private Sa2SetupActivity setup;
    private View screen;

    /**
     * Runs before each test, so the native library folder is set before the activity reads it.
     */
    @Before
    public void host() {
        Host.nativePrograms();
    }

    private void open() {
        setup = Robolectric.buildActivity(Sa2SetupActivity.class).setup().get();
        screen = setup.getWindow().getDecorView();
    }

    private boolean shows(String text) {
        // Padding with newlines matches whole lines only, so "Play" does not match inside "Tap
        // Play.".
        return ("\n" + Host.text(screen)).contains("\n" + text + "\n");
    }

    /** Picks a ZIP of the game under each of {@code roots} in the document picker. */
    private void pickZip(String... roots) throws Exception {
        Host.find(screen, "Choose game ZIP").performClick();
        // The click must have started an ACTION_OPEN_DOCUMENT request for a result, which is
        // answered below.
        ShadowActivity.IntentForResult pick = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri uri = Uri.parse("content://com.example.documents/game.zip");
        // Registering the stream makes the made-up URI readable through the activity's content
        // resolver.
        shadowOf(setup.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(Host.gameZip(roots)));
        shadowOf(setup).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void aPickedGameZipEndsInstalledWithPlayShown() throws Exception {
        open();
        // The trailing slash puts both files under one folder in the ZIP.
        pickZip("Sonic Adventure 2/");
        Host.waitFor("the installed layout", () -> shows("Play"));
        String log = Host.text(screen);
        // Two files: the exe and the save that gameZip writes under each root.
        assertTrue(log, log.contains("installed 2 files"));
        assertTrue(log, log.contains("The game ZIP verified. Tap Play."));
        assertTrue(shows("Chao World"));
        // The temporary copy in the cache folder is gone once the install ends.
        assertFalse(new File(setup.getCacheDir(), "import.zip").exists());
        String cfg = Host.read(new File(setup.getFilesDir(), "config/garvotor/garvotor.cfg"));
        assertTrue(cfg, cfg.contains("read_root=" + new File(setup.getFilesDir(), "data/game")));
    }

    @Test
    public void aZipHoldingTheGameTwiceShowsTheVerdict() throws Exception {
        open();
        // The second copy nests inside another folder. The banner reports the duplicate, and
        // Choose game ZIP stays on screen for another try.
        pickZip("Game/", "Copy/Game/");
        Host.waitFor("the banner", () -> Host.text(screen).contains("did not pass"));
        String text = Host.text(screen);
        assertTrue(text, text.contains("The game ZIP did not pass the check.\n\n"
                + "The ZIP holds the game more than once."));
        assertTrue(shows("Choose game ZIP"));
    }

    @Test
    public void aCopiedFolderIsCheckedOnceThenPlayAndChaoWorldVerifyAndStartTheGame()
            throws Exception {
        // The exe sits one extra folder down and its name is in mixed case, and the folder check
        // still finds it. It is written before the screen opens, so the check runs on open.
        File game = new File(Host.external(), "game/Wrapper/Sonic Adventure 2");
        Host.write(new File(game, "Sonic2App.exe"), "MZ");
        open();
        Host.waitFor("the folder check", () -> shows("Play"));
        assertTrue(Host.text(screen).contains("The game folder verified. Tap Play."));

        Host.find(screen, "Play").performClick();
        Intent play = Host.waitForStart(setup);
        assertEquals(Sa2Activity.class.getName(), play.getComponent().getClassName());
        // Plain Play passes no sa2.tweaks extra, and the verified text stays on screen after the
        // launch.
        assertNull(play.getStringArrayExtra("sa2.tweaks"));
        assertTrue(Host.text(screen).contains("verified"));

        Host.find(screen, "Chao World").performClick();
        Intent chao = Host.waitForStart(setup);
        // Chao World passes GameSettings.CHAO_LAUNCH as its tweaks.
        assertArrayEquals(GameSettings.CHAO_LAUNCH, chao.getStringArrayExtra("sa2.tweaks"));
    }

    @Test
    public void aMissingExeSaysWhereToCopyTheGame() {
        open();
        // Nothing was copied under the external game folder, so the check names that folder.
        Host.find(screen, "Check game folder").performClick();
        String text = Host.text(screen);
        assertTrue(text, text.contains("No sonic2app.exe under " + new File(Host.external(), "game")
                + ": copy the game folder there first."));
    }

    @Test
    public void theVerdictNamesTheFailureInItsFirstSentence() {
        List<String> none = List.of();
        // An exit of -1 with no lines reads as an installer that could not run.
        assertTrue(InstallVerdict.explain(none, -1, true)
                .startsWith("The installer could not run on this phone. "));
        // For exit 8, the duplicate-copy line becomes a first sentence about the game folder, and
        // the quoted folder names are dropped.
        String copies = InstallVerdict.explain(Arrays.asList("unpacking",
                "the folder holds the game more than once, under \"A\", \"B\"; make an archive"),
                8, false);
        assertTrue(copies, copies.startsWith("The game folder holds the game more than once. "));
        assertFalse(copies, copies.contains("\"A\""));
        // For exit 7, the trailing empty line is passed over, the line before it is quoted in the
        // first sentence, and advice on making the ZIP follows.
        assertEquals("The installer stopped with exit 7: no sonic2app.exe in the zip. "
                        + "Make the ZIP again from the game's folder, with nothing left out.",
                InstallVerdict.explain(Arrays.asList("unpacking the ZIP",
                        "no sonic2app.exe in the zip", ""), 7, true));
        // With no lines at all, exit 3 says the installer said nothing and goes on with advice.
        assertTrue(InstallVerdict.explain(none, 3, false)
                .startsWith("The installer stopped with exit 3, and said nothing. Copy"));
    }
}
