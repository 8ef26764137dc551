/*
 * Tests the Settings screen only through what a user touches, rows, list dialogs, key presses on
 * dialogs and a slider, on a 960x540dp xhdpi screen. Each test opens a fresh activity, acts
 * through Screen, then reads the settings back with GameSettings.load and checks the screen text,
 * so a change must be both saved and shown. press feeds dialogs key events that carry an input
 * device, which the controller dialogs use to tell a pad from a keyboard.
 */
package com.garvotor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The Settings screen, through its rows and dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class SettingsTest {
    private static GameSettings stored() {
        return GameSettings.load(RuntimeEnvironment.getApplication());
    }

    private static Sa2SettingsActivity open() {
        return Robolectric.buildActivity(Sa2SettingsActivity.class).setup().get();
    }

    @Test
    public void resetPutsEverySettingBackAndLeavesTheSaves() throws Exception {
        File save = new File(Host.installed(), "SONIC2B__S01");
        Files.write(save.toPath(), new byte[0x6000]);
        // A fresh GameSettings with a few fields changed and saved stands for a user's earlier
        // edits.
        GameSettings changed = new GameSettings();
        changed.orientation = "portrait";
        changed.touchSize = 150;
        changed.tweaksOn.add("no-music");
        changed.save(RuntimeEnvironment.getApplication());
        Sa2SettingsActivity a = open();
        // Checking the size line first shows that the page loaded the changed settings before the
        // reset.
        assertTrue(Screen.text(a), Screen.text(a).contains("Size 150%, opacity 100%"));

        Screen.tap(a, "Reset all settings");
        Screen.button(AlertDialog.BUTTON_POSITIVE);
        GameSettings s = stored();
        assertEquals("landscape", s.orientation);
        assertEquals(100, s.touchSize);
        assertTrue(s.tweaksOn.isEmpty());
        assertTrue(Screen.text(a).contains("Size 100%, opacity 100%"));
        // Reset leaves the save file and does not even create the backup folder, so it makes no
        // backup.
        assertTrue(save.isFile());
        assertFalse(SaveTools.backupRoot(a).exists());
    }

    @Test
    public void orientationAndResolutionChosenInTheirDialogsShowAndStay() {
        Sa2SettingsActivity a = open();
        Screen.tap(a, "Display");
        Screen.tap(a, "Orientation");
        Screen.pick("Portrait");
        assertEquals("portrait", stored().orientation);
        String page = Screen.text(a);
        // The row shows the choice under its label, and the page adds a hint for that orientation.
        assertTrue(page, page.contains("Orientation\nPortrait\n"));
        assertTrue(page, page.contains("Hold the phone upright."));

        Screen.tap(a, "Resolution");
        Screen.pick("720 lines");
        assertEquals(720, stored().resolution);
        assertTrue(Screen.text(a), Screen.text(a).contains("Resolution\n720 lines (960x720)\n"));
        Screen.back(a);
        // Back returns to the main list, whose Display summary joins orientation and resolution.
        assertTrue(Screen.text(a), Screen.text(a).contains("Display\nPortrait · 960x720\n"));
    }

    @Test
    public void touchColourWaitsForAdventureAndAButtonIsRemapped() {
        Sa2SettingsActivity a = open();
        Screen.tap(a, "Touch controls");
        android.view.View colour = Host.find(a.getWindow().getDecorView(), "Colour");
        // Colour stays disabled until the Adventure style is picked, then enables at once without
        // reopening the page.
        assertFalse(colour.isEnabled());
        Screen.tap(a, "Style");
        Screen.pick("Adventure");
        assertTrue(colour.isEnabled());
        assertEquals("adventure", stored().touchStyle);

        Screen.tap(a, "Touch buttons");
        // The first pick opens the choices for the A button; the second sets it to B, stored as
        // "A=B", and the list returns showing the new mapping on its first item.
        Screen.pick("A button");
        Screen.pick("B");
        assertEquals("A=B", stored().touchMap);
        assertEquals("A button: B", shadowOf(Screen.dialog()).getItems()[0].toString());
        Screen.dialog().dismiss();
        // Any remapping makes the summary read Custom.
        assertTrue(Screen.text(a), Screen.text(a).contains("Touch buttons\nCustom\n"));
    }

    @Test
    public void aPressedControllerBecomesPlayerOneAndAPressSetsAButton() {
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Test Pad")
                .setVendorId(0x045e).setProductId(0x028e)
                .setSources(InputDevice.SOURCE_GAMEPAD).build();
        InputDevice keyboard = new InputDevice.Builder().setId(8).setName("Test Keyboard")
                .setSources(InputDevice.SOURCE_KEYBOARD).build();
        Sa2SettingsActivity a = open();
        Screen.tap(a, "Controller");
        Screen.tap(a, "Player 1 controller");
        Screen.pick("Press a button");
        // A keyboard's Back, as a phone's navigation Back arrives, closes the dialog unsaved.
        AlertDialog waiting = Screen.dialog();
        // The keyboard's Back closes the waiting dialog and leaves padFirst at its default.
        press(keyboard, KeyEvent.KEYCODE_BACK);
        assertFalse(waiting.isShowing());
        assertEquals(new GameSettings().padFirst, stored().padFirst);
        Screen.tap(a, "Player 1 controller");
        Screen.pick("Press a button");
        // A press on the pad picks that pad: padFirst becomes what padFirstFor gives for its
        // vendor, product and name.
        press(pad, KeyEvent.KEYCODE_BUTTON_A);
        GameSettings s = stored();
        assertEquals(GameSettings.padFirstFor(0x045e, 0x028e, "Test Pad"), s.padFirst);
        assertEquals("Test Pad is player 1.", ShadowToast.getTextOfLatestToast());
        assertTrue(Screen.text(a), Screen.text(a).contains("Player 1 controller\nTest Pad\n"));

        Screen.tap(a, "Set buttons by pressing");
        Screen.pick("Right face button (B)");
        // Pressing the bottom button A while Right face button (B) waits assigns it there; the
        // stored map swaps the two, SOUTH=B and EAST=A.
        press(pad, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals("SOUTH=B,EAST=A", stored().padMap);
        assertEquals("Bottom face button (A): Right face button (B)",
                shadowOf(Screen.dialog()).getItems()[0].toString());
    }

    /** A press on the pad: Robolectric hands an event its device through the event's shadow. */
    private static void press(InputDevice pad, int key) {
        AlertDialog waiting = Screen.dialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The event carries the pad's id and sources; the device object itself is attached
            // through the shadow.
            KeyEvent event = new KeyEvent(0, 0, action, key, 0, 0, pad.getId(), 0, 0,
                    pad.getSources());
            shadowOf(event).setDevice(pad);
            // Both down and up go to the waiting dialog before the looper runs.
            waiting.dispatchKeyEvent(event);
        }
        Screen.idle();
    }

    @Test
    public void movingAVolumeSliderTurnsOnVolumeLevels() {
        Sa2SettingsActivity a = open();
        assertTrue(Screen.text(a).contains("Sound\nThe game's own levels\n"));
        Screen.tap(a, "Sound");
        // The first visible SeekBar in tree order is the music slider.
        SeekBar music = Screen.first(a.getWindow().getDecorView(), SeekBar.class);
        music.setProgress(10);
        // The listener is called directly with fromUser true, as a user's drag reports it, rather
        // than relying on setProgress to reach it.
        shadowOf(music).getOnSeekBarChangeListener().onProgressChanged(music, 10, true);
        GameSettings s = stored();
        // Slider position 10 is stored as 50 percent, and moving it turns the volume-levels tweak
        // on.
        assertEquals(50, s.musicVolume);
        assertTrue(s.tweaksOn.contains(GameSettings.VOLUME_LEVELS));
        assertTrue(Screen.text(a).contains("Music\n50%\n"));
        Screen.back(a);
        assertTrue(Screen.text(a),
                Screen.text(a).contains("Sound\nMusic 50%, voices 100%, effects 100%\n"));
        // sessionSettings turns the stored volumes and tweaks into the game's variables; with
        // volume levels on, all three volumes are passed, the untouched ones at 100.
        assertArrayEquals(new String[] {"SA2_MUSIC_VOLUME=50", "SA2_VOICE_VOLUME=100",
                "SA2_SFX_VOLUME=100", "SA2_TWEAKS=volume-levels"},
                s.sessionSettings(1920, 1080).toArray());
    }
}
