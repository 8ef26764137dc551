/*
 * Plain JUnit tests, run without Robolectric, of GameSettings' pure helpers. They cover trading
 * pad button outputs, picture and frame sizes from the display settings, the list of settings
 * passed to a session, reading a saved touch layout, and sorting tweaks into groups with a report
 * of problems. Each test builds fresh GameSettings objects and sets fields directly, so no state
 * carries between cases.
 */
package com.garvotor.app;

import static com.garvotor.app.GameSettings.PAD_BUTTONS;
import static com.garvotor.app.GameSettings.PAD_DEFAULTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GameSettingsTest {
    @Test
    public void padButtonsTradeTheirOutputs() {
        // Giving SOUTH the output B trades outputs: EAST takes A. Giving SOUTH back A returns the
        // mapping to the defaults and an empty string. An unknown button (TRIGGER) or a mapping
        // already in place leaves the string as it was, and LB to LT adds one entry without a
        // trade.
        String traded = GameSettings.assignPadButton("", "SOUTH", "B");
        assertEquals("SOUTH=B,EAST=A", traded);
        assertEquals("", GameSettings.assignPadButton(traded, "SOUTH", "A"));
        assertEquals(traded, GameSettings.assignPadButton(traded, "TRIGGER", "X"));
        assertEquals(traded, GameSettings.assignPadButton(traded, "SOUTH", "B"));
        assertEquals("LB=LT", GameSettings.assignPadButton("", "LB", "LT"));
        // withSend drops JUNK and NORTH=Y from the saved string, keeps UP=DOWN and adds the new
        // LB=NONE entry.
        assertEquals("LB=NONE,UP=DOWN", GameSettings.withSend("UP=DOWN,NORTH=Y,JUNK=1",
                PAD_BUTTONS, PAD_DEFAULTS, "LB", "NONE"));
    }

    @Test
    public void thePictureFollowsTheDisplaySettings() {
        // By default a 2400x1080 display gets a full-size picture. At 1024x768 picture is null
        // while frame falls back to 1280x720.
        GameSettings s = new GameSettings();
        assertArrayEquals(new int[] {2400, 1080}, s.picture(2400, 1080));
        assertNull(s.picture(1024, 768));
        assertArrayEquals(new int[] {1280, 720}, s.frame(1024, 768));
        s.resolution = 720;
        // A 720 resolution keeps the display's shape: 720 * 2400 / 1080 = 1600 wide.
        assertArrayEquals(new int[] {1600, 720}, s.frame(2400, 1080));
        s.resolution = 1440;
        // A resolution of 1440, above the display's 1080 height, leaves the picture at display
        // size.
        assertArrayEquals(new int[] {2400, 1080}, s.picture(2400, 1080));
        s.resolution = 0;
        s.aspect = "16:9";
        // A 16:9 aspect with resolution 0 fits the height: 1080 * 16 / 9 = 1920 wide.
        assertArrayEquals(new int[] {1920, 1080}, s.picture(2400, 1080));
        s.widescreen = false;
        // Turning widescreen off leaves no full picture, and the frame goes back to 1280x720.
        assertNull(s.fullPicture(2400, 1080));
        assertArrayEquals(new int[] {1280, 720}, s.frame(2400, 1080));

        GameSettings upright = new GameSettings();
        upright.orientation = GameSettings.PORTRAIT;
        // Portrait uses the 1080 short side as width and a 4:3 shape, 1080 * 3 / 4 = 810. A 540
        // resolution keeps 4:3 at 720x540.
        assertArrayEquals(new int[] {1080, 810}, upright.fullPicture(2400, 1080));
        upright.resolution = 540;
        assertArrayEquals(new int[] {720, 540}, upright.picture(2400, 1080));
    }

    @Test
    public void aSessionGetsOnlyTheSettingsThatDifferFromTheDefaults() {
        // Default settings produce no entries at all.
        assertEquals(List.of(), new GameSettings().sessionSettings(2400, 1080));

        GameSettings s = new GameSettings();
        s.resolution = 720;
        s.hud43 = false;
        s.frameskip = "30";
        s.padFirst = "ALL";
        s.padSecond = "ID:0001:002a";
        s.musicVolume = 40;
        // A frameskip of "30" gives FRAMESKIP=2 and a target of 1,000,000 / 30 = 33333 us. With
        // padFirst at ALL, no SA2_PAD_P2 entry appears although padSecond is set. Music volume 40
        // alone adds nothing.
        List<String> base = Arrays.asList("SA2_PLAY_RES=1600x720", "SA2_PLAY_HUD43=0",
                "SA2_PLAY_FRAMESKIP=2", "SA2_ADPF_TARGET_US=33333", "SA2_PAD_P1=ALL");
        assertEquals(base, s.sessionSettings(2400, 1080));
        List<String> loud = new ArrayList<>(base);
        loud.addAll(Arrays.asList("SA2_MUSIC_VOLUME=40", "SA2_VOICE_VOLUME=100",
                "SA2_SFX_VOLUME=100", "SA2_TWEAKS=volume-levels"));
        // Passing VOLUME_LEVELS as an extra tweak adds all three volumes and the tweak list, but
        // tweaksOn stays empty, so the argument is not stored.
        assertEquals(loud, s.sessionSettings(2400, 1080, GameSettings.VOLUME_LEVELS));
        assertTrue(s.tweaksOn.isEmpty());

        GameSettings upright = new GameSettings();
        upright.orientation = GameSettings.PORTRAIT;
        upright.frameskip = "20";
        upright.padFirst = "ID:0001:002a";
        upright.padSecond = "NAME:pad";
        upright.tweaksOn.addAll(Arrays.asList("vsync", GameSettings.VOLUME_LEVELS));
        // Portrait adds PLAYER_PICTURE_Y=0.25. Frameskip "20" gives 3 and 1,000,000 / 20 = 50000
        // us. The stored tweaks and the arguments merge, "bogus" is dropped, and the list comes
        // out in alphabetical order with default volumes of 100.
        assertEquals(Arrays.asList("SA2_PLAY_RES=1080x810", "SA2_PLAY_FRAMESKIP=3",
                "SA2_ADPF_TARGET_US=50000", "SA2_PLAYER_PICTURE_Y=0.25", "SA2_PAD_P1=ID:0001:002a",
                "SA2_PAD_P2=NAME:pad", "SA2_MUSIC_VOLUME=100", "SA2_VOICE_VOLUME=100",
                "SA2_SFX_VOLUME=100", "SA2_TWEAKS=skip-intro,start-in-chao-world,volume-levels,vsync"),
                upright.sessionSettings(2400, 1080, "start-in-chao-world", "bogus", "skip-intro", "vsync"));

        GameSettings narrow = new GameSettings();
        narrow.widescreen = false;
        narrow.frameskip = GameSettings.AUTO;
        // With widescreen off the resolution entry reads "off". AUTO frameskip reads "auto" with
        // no ADPF target.
        assertEquals(Arrays.asList("SA2_PLAY_RES=off", "SA2_PLAY_FRAMESKIP=auto"),
                narrow.sessionSettings(2400, 1080));
    }

    @Test
    public void aSavedTouchLayoutReadsBackAsItWasSaved() {
        // Empty saved layouts give an empty value.
        assertEquals("", GameSettings.touchLayout(2400, 1080, 2400, 1080, 1, -1, 0, "", "").value());
        // The saved string mixes a FACE entry without a position, an unknown BOGUS key, a
        // non-numeric STICK, a one-number RT, an out-of-range LT and a repeated STICK. The value
        // read back keeps STICK=0.5,0.5 and places LT at 0.0900,0.9690.
        String saved = "FACE;BOGUS=0.1,0.1;STICK=x,0.2;RT=0.9;LT=-1,2;STICK=0.5,0.5";
        // An upright area reads only the portrait layout.
        assertEquals("", GameSettings.touchLayout(1080, 2400, 1080, 810, 1, 0.25f, 100, saved, "")
                .value());
        GameSettings.TouchLayout layout =
                GameSettings.touchLayout(1080, 2400, 1080, 810, 1, 0.25f, 100, "", saved);
        // The picture spans 195 to 1005 on the area's height, a span of 810, the picture's own
        // height.
        assertEquals(195, layout.pictureTop, 0);
        assertEquals(1005, layout.pictureBottom, 0);
        assertTrue(layout.below);
        String value = layout.value();
        assertTrue(value, value.startsWith("STICK=0.5000,0.5000;FACE="));
        assertTrue(value, value.contains(";LT=0.0900,0.9690;RT="));
        // Writing the read value back and reading it again gives the same string, so a saved
        // layout is stable.
        assertEquals(value, GameSettings.touchLayout(1080, 2400, 1080, 810, 1, 0.25f, 100, "", value)
                .value());
    }

    @Test
    public void tweakGroupsReportTheirProblems() {
        GameSettings.Tweak t1 = new GameSettings.Tweak("t1", "", ""),
                t2 = new GameSettings.Tweak("t2", "", ""), t3 = new GameSettings.Tweak("t3", "", "");
        List<String> problems = new ArrayList<>();
        // Problems come in the order they are met. A tweak named in two groups stays only in the
        // first (A), and a group left with no real tweaks (Empty) is dropped. The ungrouped t3
        // lands in a trailing Other group.
        List<GameSettings.TweakGroup> groups = GameSettings.tweakGroups(new String[][] {
                {"A", "t1", "nope", "t2"}, {"B", "t1"}, {"Empty", "ghost"}},
                new GameSettings.Tweak[] {t1, t2, t3}, problems);
        assertEquals(Arrays.asList("\"nope\" under A is no tweak", "\"t1\" is under A and B",
                "\"ghost\" under Empty is no tweak", "\"t3\" is in no group; shown under Other"), problems);
        assertEquals(2, groups.size());
        assertEquals(Arrays.asList(t1, t2), groups.get(0).tweaks);
        assertEquals(GameSettings.OTHER, groups.get(1).heading);
        assertEquals(Arrays.asList(t3), groups.get(1).tweaks);

        // A group already headed Other takes the ungrouped t3 after its own t2, and keeps its
        // first place.
        groups = GameSettings.tweakGroups(new String[][] {{"Other", "t2"}, {"A", "t1"}},
                new GameSettings.Tweak[] {t1, t2, t3}, new ArrayList<>());
        assertEquals(Arrays.asList(t2, t3), groups.get(0).tweaks);

        problems.clear();
        // The shipped TWEAK_GROUPS and TWEAKS tables must produce no problems.
        GameSettings.tweakGroups(GameSettings.TWEAK_GROUPS, GameSettings.TWEAKS, problems);
        assertEquals(List.of(), problems);
    }
}
