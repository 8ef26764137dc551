/*
 * Drives Sa2TweaksActivity through its group pages, bar button and rows with the Screen helpers,
 * and checks both the screen text and the tweak ids stored in GameSettings.tweaksOn. Stored
 * settings are written before open() when a test needs a starting state, and read back through
 * stored() afterwards.
 */
package com.garvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The Tweaks screen, through its group pages, bar button and rows. */
@RunWith(RobolectricTestRunner.class)
public class TweaksTest {
    /**
     * The home summaries count every tweak, so the expected texts are built from the array length
     * and do not break when tweaks are added.
     */
    private static final int ALL = GameSettings.TWEAKS.length;

    /**
     * Loads from storage on each call, so it shows what the activity saved rather than a copy held
     * in memory.
     */
    private static GameSettings stored() {
        return GameSettings.load(RuntimeEnvironment.getApplication());
    }

    private static Sa2TweaksActivity open() {
        return Robolectric.buildActivity(Sa2TweaksActivity.class).setup().get();
    }

    @Test
    public void aTweakTurnedOnOnItsGroupPageIsCounted() {
        Sa2TweaksActivity a = open();
        // The Audio group has six tweaks, and none is on in fresh settings.
        assertTrue(Screen.text(a).contains("Audio\n6 tweaks, all off\n"));
        Screen.tap(a, "Audio");
        Screen.tap(a, "Turn off music");
        // The row labelled "Turn off music" stores the id "no-music", and it is the only id
        // stored.
        assertEquals(Arrays.asList("no-music"), Arrays.asList(stored().tweaksOn.toArray()));
        Screen.back(a);
        String home = Screen.text(a);
        assertTrue(home, home.contains("Audio\n1 of 6 on\n"));
        // The group line counts only its own group, while the home line counts across all groups.
        assertTrue(home, home.contains("1 of " + ALL + " tweaks on."));
    }

    @Test
    public void turnAllOffTurnsEveryTweakOff() {
        GameSettings s = new GameSettings();
        s.tweaksOn.addAll(Arrays.asList("no-music", "infinite-lives"));
        s.save(RuntimeEnvironment.getApplication());
        Sa2TweaksActivity a = open();
        assertTrue(Screen.text(a).contains("2 of " + ALL + " tweaks on."));
        Screen.tap(a, "Turn all off");
        // Nothing changes until the dialog's positive button is pressed; once every tweak is off,
        // the "Turn all off" row disappears.
        Screen.button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(stored().tweaksOn.isEmpty());
        String home = Screen.text(a);
        assertTrue(home, home.contains("All " + ALL + " tweaks are off."));
        assertFalse(home, home.contains("Turn all off"));
    }

    @Test
    public void chaoBoostsComeOnAfterABackup() throws Exception {
        File saves = Host.installed();
        // A save file of 0x10000 zero bytes goes into the saves folder that Host.installed()
        // returns, so the backup has something to copy.
        Files.write(new File(saves, "SONIC2B__ALF").toPath(), new byte[0x10000]);
        Sa2TweaksActivity a = open();
        Screen.tap(a, "Chao");
        View boosts = Host.find(a.getWindow().getDecorView(), "Turn on the Chao boosts");
        boosts.performClick();
        Screen.button(AlertDialog.BUTTON_POSITIVE);
        Host.waitFor("the backup's toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Backed up 2 saves in backup "));
        // This is the only backup made in the test, so it is the first one listed.
        File backup = SaveTools.backups(SaveTools.backupRoot(a)).get(0);
        assertTrue(new File(backup, "SONIC2B__ALF").isFile());
        assertTrue(stored().tweaksOn.containsAll(Arrays.asList(GameSettings.CHAO_BOOSTS)));
        // Once every boost is on, the row is disabled.
        assertFalse(boosts.isEnabled());
    }

    @Test
    public void suggestOpensTheFormWithTheTypedIdea() {
        Sa2TweaksActivity a = open();
        // The spaces around the text are trimmed in the suggestion row; in the form link, spaces
        // become "+", "&" becomes %26, and the brackets of the title become %5B and %5D.
        Screen.first(a.getWindow().getDecorView(), EditText.class).setText(" fly & glide ");
        Screen.idle();
        assertTrue(Screen.text(a).contains("No tweak does that yet."));
        Screen.tap(a, "Suggest \u201cfly & glide\u201d");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Sa2TweaksActivity.TWEAK_FORM
                + "&title=%5BTweak%5D+fly+%26+glide&idea=fly+%26+glide", view.getDataString());
    }
}
