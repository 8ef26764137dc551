/*
 * Holds the launcher's settings and turns them into what the game receives. `load` fills the
 * fields from a private shared-preferences file, falling back to each field's default, and `save`
 * writes every field back under the same keys. `sessionSettings` builds `KEY=value` strings from
 * those fields and adds a setting only where it differs from the default. To do this it uses the
 * picture helpers, which size the game picture from the screen size, orientation, aspect and
 * resolution. Other static helpers edit gamepad maps kept as comma-separated `button=send` text
 * and group the tweak list for an editor. `touchLayout` places the five touch groups and applies a
 * saved layout, and `TouchLayout.value` writes that layout back as text in the same form.
 */
package com.garvotor.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The launcher's settings, stored in shared preferences and handed to the game as session settings. */
final class GameSettings {
    /**
     * Name of the preferences file; `load` and `save` both open it with `MODE_PRIVATE`, so they
     * read and write the same store.
     */
    static final String PREFS = "game_settings";
    /**
     * Same text as the last `TWEAK_GROUPS` heading and as the heading `tweakGroups` files
     * ungrouped tweaks under.
     */
    static final String OTHER = "Other";

    /** The five movable touch groups, in the order a layout string writes them. */
    static final String[] GROUPS = {"STICK", "FACE", "START", "LT", "RT"};

    /** Headings of the tweak list, each followed by the names of the tweaks under it. */
    static final String[][] TWEAK_GROUPS = {
            {"Gameplay and assists", "infinite-lives", "stage-select-all",
                "character-select", "all-upgrades", "practice-stage", "spin-dash-fast",
                "somersault-momentum", "homing-range", "hunter-flat-glide",
                "physics-preset", "mech-handling", "quiet-omochao", "start-assists",
                "rail-forgiving", "forgiving-restarts", "radar-all-pieces",
                "ring-loss-cap", "force-hard-layout", "2p-layout-in-1p",
                "m4-time-rank", "rival-upgrades", "gold-beetle-stays",
                "victory-powerups", "no-lives-bonus", "pause-no-confirm",
                "hide-radar", "no-2p-specials", "slow-mode"},
            {"Story and presentation", "skip-intro", "all-events-skippable",
                "no-event-bars", "always-recap", "fast-stage-load", "sync-load",
                "no-loading-tips", "fov", "draw-distance", "tex-filter",
                "reduce-shake", "hide-hud", "frametime-overlay",
                "hide-upgrade-models", "no-wj-rain", "vsync", "event-bars-all"},
            {"Controls", "analog-fix", "action-buttons", "deadzone", "camera-invert", "hold-toggle"},
            {"Audio", "no-music", "volume-levels", "no-voices",
                "no-powerup-music", "mono-audio", "swap-audio"},
            {"Chao", "start-in-chao-world", "chao-stat-x5",
                "chao-key-always", "garden-ring-trickle", "drives-to-minimals",
                "endless-chao-items"},
            {"Fixes", "model-tint-fix", "shadow-lightdash-fx", "metal-bounce-fix",
                "walker-cannon-fix", "modloader-default-fixes"},
            {"Other", "pause-unfocused"},
    };

    /**
     * Two tweak names from the Chao heading. Like any name passed to `tweaks()`, each reaches
     * `SA2_TWEAKS` only because `TWEAKS` holds a tweak of that name.
     */
    static final String[] CHAO_BOOSTS = {"chao-stat-x5", "garden-ring-trickle"};

    /**
     * Two tweak names, one from the Story heading and one from the Chao heading. The same rule
     * holds: `tweaks()` passes on only names that `TWEAKS` contains.
     */
    static final String[] CHAO_LAUNCH = {"skip-intro", "start-in-chao-world"};

    /**
     * One heading of the editor's list with the tweaks placed under it, in the order the group
     * array names them.
     */
    static final class TweakGroup {
        final String heading;
        /**
         * Starts empty; `tweakGroups` appends to it and drops the group at the end if nothing was
         * added.
         */
        final java.util.List<Tweak> tweaks = new java.util.ArrayList<>();
        TweakGroup(String heading) { this.heading = heading; }
    }

    /**
     * Groups the tweaks under their headings for the editor. A tweak in no
     * group is shown under Other, so none goes missing; {@code problems}
     * collects names that are unknown or listed twice.
     */
    static java.util.List<TweakGroup> tweakGroups(String[][] groups, Tweak[] tweaks,
            java.util.List<String> problems) {
        // Indexes the tweaks by name for lookup. If two tweaks shared a name, the later one would
        // replace the earlier one here.
        java.util.Map<String, Tweak> byName = new java.util.LinkedHashMap<>();
        for (Tweak tweak : tweaks) {
            byName.put(tweak.name, tweak);
        }
        // Remembers the first heading each tweak was placed under. A second listing is then
        // reported with both headings and left out.
        java.util.Map<String, String> groupOf = new java.util.HashMap<>();
        java.util.List<TweakGroup> out = new java.util.ArrayList<>();
        // The group headed Other, if the arrays have one, so that ungrouped tweaks join it instead
        // of a new group being made.
        TweakGroup misc = null;
        for (String[] group : groups) {
            // `group[0]` is the heading and the tweak names start at index 1. An array holding
            // only a heading gives an empty group, which is removed at the end.
            TweakGroup built = new TweakGroup(group[0]);
            for (int i = 1; i < group.length; i++) {
                Tweak tweak = byName.get(group[i]);
                if (tweak == null) {
                    // A misspelled or removed name is reported and skipped; nothing is added for
                    // it.
                    problems.add("\"" + group[i] + "\" under " + group[0] + " is no tweak");
                } else if (groupOf.containsKey(tweak.name)) {
                    // For example, "fov" listed under Story and presentation and again under
                    // Controls gives "\"fov\" is under Story and presentation and Controls". Only
                    // the first placement is kept.
                    problems.add("\"" + tweak.name + "\" is under " + groupOf.get(tweak.name) + " and " + group[0]);
                } else {
                    groupOf.put(tweak.name, group[0]);
                    built.tweaks.add(tweak);
                }
            }
            // If several groups are headed Other, the last one built becomes the one that receives
            // ungrouped tweaks.
            if ("Other".equals(group[0])) misc = built;
            out.add(built);
        }
        // A second pass, in `TWEAKS` order, catches every tweak that no group listed, so each
        // tweak appears exactly once in the result.
        for (Tweak tweak : tweaks) {
            if (!groupOf.containsKey(tweak.name)) {
                problems.add("\"" + tweak.name + "\" is in no group; shown under Other");
                // A new Other group is created at the end of the list only when the arrays had
                // none.
                if (misc == null) {
                    misc = new TweakGroup("Other");
                    out.add(misc);
                }
                misc.tweaks.add(tweak);
            }
        }
        // Drops headings left with nothing, for example a group whose names were all unknown or
        // duplicates, so the editor shows no empty heading.
        out.removeIf(group -> group.tweaks.isEmpty());
        return out;
    }

    /**
     * One tweak. `name` is the key that `load` and `save` store as "tweak_" + name and the word
     * sent in `SA2_TWEAKS`. `label` and `description` are the text shown to the user.
     */
    static final class Tweak {
        final String name;
        final String label;
        final String description;
        Tweak(String name, String label, String description) {
            this.name = name;
            this.label = label;
            this.description = description;
        }
    }

    /** Every tweak; the names of those turned on go to the game in SA2_TWEAKS, in this order. */
    static final Tweak[] TWEAKS = {
            new Tweak("2p-layout-in-1p", "Two-player stage layouts", "13 one-player stages use their leftover two-player object layout: other rings, items and enemies. Hard Mode, Pumpkin Hill and Iron Gate keep their own. These layouts leave out most upgrades and Chao key boxes, and some switches and animals, so a mission may not be finishable. Clears, ranks and emblems still save; an upgrade the layout leaves out cannot be collected or saved."),
            new Tweak("action-buttons", "Light dash on Y, spin dash on X", "Y does the light dash along a line of rings, so B or X there somersaults instead (the button prompt on screen still shows the usual button). Holding X starts Sonic's or Shadow's spin dash at once, with no charge-up or somersault; B keeps the usual hold, where a tap somersaults. Nothing is saved differently."),
            new Tweak("all-events-skippable", "Skip any cutscene", "Start skips every cutscene, including the Hero story ending and the Last story finale, which the game otherwise makes you watch."),
            new Tweak("all-upgrades", "All upgrades", "Your character has every upgrade from the start of each level, as with the Have All Upgrades cheat, so upgrade-only paths are open at once. One-player only; Amy, Metal Sonic, Tikal, Chaos and the Chao Walkers are left as they are, and in the Sonic vs Shadow fights each hedgehog gets only his own upgrades, so neither wears the other's. The upgrades it gives are not saved, but anything you collect or clear with them (upgrades you pick up, Lost Chao, times, ranks and emblems) is."),
            new Tweak("always-recap", "Story recap before every stage", "Plays the story-so-far recap before each story stage, not only when you continue a story from story select. A, B or Start skips it."),
            new Tweak("analog-fix", "Analog stick fix", "Your speed builds up over more of the stick's push: full speed comes at about two thirds of a push instead of before half, so half a push walks and a full push still runs."),
            new Tweak("camera-invert", "Invert camera", "Turns the camera the other way: the right stick's left and right swap, and so do the LT and RT triggers, on screens other than levels too."),
            new Tweak("chao-key-always", "Chao Key always held", "After every stage you clear in one-player play, you go to Chao World as if you had found the Chao Key. Your save may record the key as found."),
            new Tweak("chao-stat-x5", "Chao stats x5", "Chao gain up to five times the stat points from Chaos Drives, small animals and fruit. An animal or drive gives at most 100 points to a stat, so a stat never loses points. The extra points are saved with your Chao and stay when you turn this off."),
            new Tweak("character-select", "Pick the character in Stage Select", "In Stage Select, press Y on a stage to pick who plays it from the six character icons; then pick the mission as usual. Only characters of the same kind as the stage can be picked: Sonic and Shadow in speed stages, Knuckles and Rouge in treasure hunts, Tails and Eggman in walker stages, and a few stages leave out one of the pair. The game has no start points for the rest. Ranks, emblems and scores save under the stage as usual."),
            new Tweak("deadzone", "Round stick deadzone", "Gives a gamepad's left stick a round deadzone, so a worn stick rests still, and full tilt a little before its edge. The touch controls are not changed."),
            new Tweak("draw-distance", "Double draw distance", "Rings, enemies and other objects appear from twice as far away, so less pops in. Slower phones may run less smoothly."),
            new Tweak("drives-to-minimals", "Chaos Drives become animals", "Destroyed enemies leave a small animal instead of a Chaos Drive. Changes what you can collect for your Chao."),
            new Tweak("endless-chao-items", "Endless Chaos Drives and animals", "A small animal or Chaos Drive a Chao has eaten is not used up: it drops, and you can pick it up and give it again. The stat points are saved with your Chao and stay after you turn this off."),
            new Tweak("event-bars-all", "Black bars on every cutscene", "Draws black bars at the sides of every cutscene on a wide picture, so each one looks as it does on a 4:3 screen. Movies are unchanged. Not together with Remove cutscene black bars: with both on, neither applies."),
            new Tweak("fast-stage-load", "Faster stage loading", "Starts a stage as soon as it has loaded, without waiting for the loading screen to finish. Chao World loads as usual."),
            new Tweak("force-hard-layout", "Hard Mode layouts", "Every mission uses the stage's Hard Mode (mission 5) layout of rings, items and enemies. The mission and its goal stay the one you picked, and clears and ranks save as that mission. A stage whose Hard Mode layout has no upgrade keeps its own until you have that upgrade. Missions 2 to 4 may be harder to finish."),
            new Tweak("forgiving-restarts", "Forgiving restarts", "Restarting from the pause menu keeps your rings and costs no life, and a miss keeps your score. Rings kept through a restart still give extra lives, and your save keeps the lives you have and the rings you finish with. Scores, ranks and missions you finish with it on are saved as usual."),
            new Tweak("fov", "Wider field of view", "Widens the camera's view in levels by a quarter, so you see more around your character. The HUD, cutscenes and menus are unchanged."),
            new Tweak("frametime-overlay", "Frame-time overlay", "Shows a small box at the top left with the frame rate, the frame time and the frames shown late."),
            new Tweak("garden-ring-trickle", "Rings over time in Chao World", "Adds one ring to your ring total every second while you are in Chao World, up to 9,999,999. The rings are kept in your save."),
            new Tweak("gold-beetle-stays", "Gold Beetles stay", "A Gold Beetle no longer flies away after a moment; it stays until you destroy it. The extra points count in your saved scores and ranks."),
            new Tweak("hide-hud", "Hide the HUD", "Hides the score, time, rings and lives counters, and the kart race display. Button prompts and the radar stay."),
            new Tweak("hide-radar", "Hide the emerald radar", "Treasure hunts (Knuckles and Rouge) show no emerald radar and no \"!\" over a piece, and play no radar beep, so you find the pieces by eye and with the hint monitors."),
            new Tweak("hide-upgrade-models", "Hide upgrade models", "Upgrades like the Bounce Bracelet and Shovel Claws are not shown on the characters. Walkers keep their guns, because shots fire from them. Upgrades still work, and cutscenes still show them."),
            new Tweak("hold-toggle", "Tap to hold B", "A tap of B holds it down and the next tap lets go, for a mech's lock-on and the spin-dash charge. START lets go too."),
            new Tweak("homing-range", "Longer homing attack", "The homing attack locks on to enemies and objects twice as far away as usual, so you can attack from further off. Sonic, Knuckles, Tails and Eggman also turn toward a target from that far. In a rival fight or a 2-player battle, the usual range holds while the rival is that near. Nothing is saved differently."),
            new Tweak("hunter-flat-glide", "Level glide", "Knuckles' and Rouge's glide holds its height instead of sinking, so a glide lasts as long as you hold the button. The treasure hunts lose the limit on how far a glide goes. Nothing is saved differently."),
            new Tweak("infinite-lives", "Infinite lives", "Dying doesn't cost a life, so you never get a game over. 1-ups still add lives, and your save keeps the count you have."),
            new Tweak("m4-time-rank", "Rank Mission 4 by time", "Mission 4, the time-limit mission, is ranked by how fast you finish instead of by score. Your save keeps that rank like any other."),
            new Tweak("mech-handling", "Livelier walkers", "Tails' Cyclone and Eggman's Egg Walker (and the Chao Walkers in 2-player) pick up speed faster once moving, lose less speed when you let go of the stick, and reach a higher top speed. These are starting values that may change. Off in replays; nothing is saved."),
            new Tweak("metal-bounce-fix", "Fix Metal Sonic bounce crash", "Gives Metal Sonic's bounce attack his own model, so it no longer crashes the game when a cheat gives him all upgrades. Changes nothing in normal play."),
            new Tweak("model-tint-fix", "Fix grey model tint", "Rockets, propeller springs, fire skulls and a few other stage objects are drawn at full brightness, without the grey tint the PC version gives them (the model tint fix from SA2 Render Fix). Only how they look changes, and nothing is saved."),
            new Tweak("modloader-default-fixes", "Mod Loader default fixes", "Two fixes the SA2 Mod Loader turns on by default. The white fade on the victory screen after a stage clears fully instead of flickering faintly during the pose, and shiny parts of Chao World models reflect their own view instead of the one left by the model drawn before. Nothing is saved."),
            new Tweak("mono-audio", "Mono audio", "Plays the left and right channels mixed together from both speakers, for one earbud or one ear."),
            new Tweak("no-2p-specials", "No special attacks in 2P", "In 2-player battles, neither player gets special attacks, not from collecting rings and not after losing a life."),
            new Tweak("no-event-bars", "Remove cutscene black bars", "Removes the black bars at the sides of in-engine cutscenes on a wide picture. The scenes are not changed, so the opening and three other cutscenes made for 4:3 may show an effect or picture that stops short of the screen's sides, with black beyond it. Movies keep their bars, because the video is 4:3."),
            new Tweak("no-lives-bonus", "No extra life at 100 rings", "Collecting 100 rings (or 200, 300...) no longer gives an extra life. 1-up boxes still do."),
            new Tweak("no-loading-tips", "Skip loading tips", "Hides Omochao's tips and the Now Loading animation while the game loads. Most loads show a black screen instead; a load over a picture already on screen, such as a stage's title card, keeps that picture."),
            new Tweak("no-music", "Turn off music", "Turns off the stage, menu and cutscene music. Short music cues (1-up, speed-up, invincibility, goal ring, bosses), sound effects and voices still play."),
            new Tweak("no-powerup-music", "No power-up music", "The speed shoes and invincibility boxes no longer play their own tune, so the stage music keeps playing."),
            new Tweak("no-voices", "Mute character voices", "Silences the characters' spoken lines in stages, Omochao's hints and cutscenes. Music and sound effects still play."),
            new Tweak("no-wj-rain", "No White Jungle rain", "White Jungle's rain is not drawn, which can help a slow phone keep up. The stage plays exactly the same, and your save is not changed."),
            new Tweak("pause-no-confirm", "No Restart or Exit question", "Restart and Exit in the pause menu act as soon as you pick them, without asking Yes or No first, so a stray press restarts or quits the stage. Nothing is saved differently: Exit and Restart save what they always do."),
            new Tweak("pause-unfocused", "Pause when unfocused", "Holds the game and its sound while the app is visible but not in focus, such as under the notification shade."),
            new Tweak("physics-preset", "Metal Sonic physics", "Sonic and Shadow use Metal Sonic's physics from 2-player mode in every stage and mode, story and boss stages included: a higher jump, much quicker to speed up and slower to brake. Off in replays; nothing is saved."),
            new Tweak("practice-stage", "Practice a stage", "Starts the game straight in City Escape, with no title or menus, and saves nothing that run. Upgrades from your save are not loaded, so a stage that needs an earlier stage's upgrade may not be finishable. Mission 1 of Green Forest, White Jungle and Security Hall keeps its story time limit. To pick another stage, character or mission, use a computer (or adb) to put a text file named game.env.extra in Internal storage/Android/data/com.garvotor.app/files/, next to the game folder, with a line such as SA2_PRACTICE=whitejungle,shadow,2."),
            new Tweak("quiet-omochao", "No Omochao hints", "Omochao, the hint robot, no longer appears in the stages, so it gives no hints."),
            new Tweak("radar-all-pieces", "Radar tracks all pieces", "In treasure hunts, every piece still to find shows on the radar how near it is, not only the first. The radar beeps for the nearest piece, and the \"!\" shows over you on top of any piece. Makes hunts easier."),
            new Tweak("rail-forgiving", "Never fall off rails", "When your character loses balance on a grind rail, for example by going too slowly, they wobble but stay on instead of falling off. You can still jump off. Rails get easier, and the times and ranks you earn with it on are saved as usual."),
            new Tweak("reduce-shake", "Reduce camera shake", "Explosions, bosses and big impacts shake the picture a quarter as much. The game plays the same."),
            new Tweak("ring-loss-cap", "Lose at most 20 rings", "A hit costs at most 20 rings, the ones that scatter, so you can pick them all back up. Getting back to 100 rings that way gives no second extra life. The higher ring counts, scores and ranks it brings are saved as usual."),
            new Tweak("rival-upgrades", "Rival upgrades", "Shadow gets the Bounce Bracelet and Magic Gloves once Sonic has them, Rouge breathes underwater once Knuckles has the Air Necklace, and Mech Tails gets the Protective Armor once Eggman has it. Your save is not changed."),
            new Tweak("shadow-lightdash-fx", "Shadow light dash trail", "Shadow's light dash leaves the fading trail of after-images that Sonic's does, drawn with Shadow's model. Only the look changes; nothing is saved."),
            new Tweak("skip-intro", "Skip intro", "Starts the game at the title screen, without the company logos and the opening cutscene. The opening still plays if you leave the title screen idle."),
            new Tweak("slow-mode", "Slow mode", "Plays the game at three quarters of its speed. The sound slows with it and plays lower in pitch."),
            new Tweak("somersault-momentum", "Somersaults keep speed", "Sonic's and Shadow's somersault, a tap of the spin button while running, keeps your running speed instead of slowing you to a crawl. The game's own friction still slows it as the somersault goes on. Faster somersaults can skip parts of a stage. Nothing is saved differently."),
            new Tweak("spin-dash-fast", "Faster spin dash", "The spin dash starts after holding the button for 10 frames instead of 24. A short press still somersaults."),
            new Tweak("stage-select-all", "Show all stages in Stage Select", "Every stage appears in Stage Select, even ones you have not reached in story mode. Showing them writes nothing to your save, but playing one saves its ranks, times and emblems like any other stage, and they stay after you turn this off."),
            new Tweak("start-assists", "Start with assists", "Every level starts with a ring-pulling barrier, lasting invincibility and all your character's upgrades. The upgrades it gives are not saved, but anything you collect or clear with them (upgrades you pick up, Lost Chao, times, ranks and emblems) is."),
            new Tweak("start-in-chao-world", "Start in Chao World", "After you pick your file in File Select, the game goes straight to the Chao World lobby instead of the main menu. It happens once each time the game starts, so leaving Chao World brings back the menus. If your save has not opened Chao World yet, you get the main menu. Your save loads and saves as usual."),
            new Tweak("swap-audio", "Swap left/right audio", "Plays the left channel from the right speaker and the right channel from the left, for headphones worn the other way round. With mono audio on there is nothing to swap."),
            new Tweak("sync-load", "Faster loading", "Reads the files a load needs at once instead of drawing a loading-screen frame for each, so the game starts and stages load sooner, by about half a second to a second each on a fast device. The Now Loading animation stands still while the files load. Your save is not changed."),
            new Tweak("tex-filter", "Sharper textures", "Sharpens textures that have mipmaps, most of the 3D world, so floors and walls stay sharp into the distance: 16x anisotropic filtering where the GPU supports it, and a slight mip bias. Most of the HUD and menus look the same. A small GPU cost."),
            new Tweak("victory-powerups", "Keep powerups on the victory screen", "A barrier or invincibility stays on your character during the victory pose at the end of a stage, instead of vanishing."),
            new Tweak("volume-levels", "Volume levels", "Plays the music, the voices and the sound effects at the levels the Sound card's sliders set, from 0 to 100% of the game's own. Moving a slider turns this on; off, the game plays at its own levels. Short music cues (1-up, speed-up, goal ring, bosses) keep their level."),
            new Tweak("vsync", "Vsync", "Each frame waits for the screen's refresh (FIFO) instead of mailbox presentation. Android does not tear either way, so on a phone this only adds up to a frame of delay. Leave it off unless you are testing it."),
            new Tweak("walker-cannon-fix", "Fix the Chao Walker cannon crash", "Stops the crash when a Chao Walker has the cannon upgrade, which only a cheat can give it. Changes nothing else."),
    };

    /** The text languages a card may name; "" leaves the game's own choice. */
    static final String[] TEXT_LANGUAGES = {
            "", "de", "es", "fr", "it", "ja"};

    static final String[] TOUCH_BUTTONS = {"A", "B", "X", "Y", "START", "LT", "RT"};

    /**
     * The tweak whose being on makes `sessionSettings` send the three volume values. It matches a
     * name in `TWEAKS`.
     */
    static final String VOLUME_LEVELS = "volume-levels";

    /**
     * Shared by orientation, aspect, frameskip and touch theme as their "follow the screen" or "no
     * choice" value.
     */
    static final String AUTO = "auto";
    /**
     * The orientation field holds one of these two or `AUTO`. `upright` treats only `PORTRAIT` as
     * upright, while `fixed43` treats both portrait and auto as 4:3.
     */
    static final String PORTRAIT = "portrait", LANDSCAPE = "landscape";
    /** Selectable render heights; 0 follows the screen. */
    static final int[] RESOLUTIONS = {0, 1440, 1080, 900, 720, 540, 480};
    /** Picture aspect ratios in landscape; auto follows the screen, never below 4:3. */
    static final String[] ASPECTS = {AUTO, "21:9", "16:9", "4:3"};
    /** Frame rate targets, as sessionSettings turns them into frameskips. */
    static final String[] FRAMESKIPS = {"off", "30", "20", AUTO};
    /** The picture size used when no picture is worked out for the screen. */
    static final int CONFIG_W = 1280, CONFIG_H = 720;

    /** Clamps a value to the range 0 to 1. */
    static final float clamp01(float v) {
        // For example, 1.3 gives 1 and -0.2 gives 0. `touchLayout` and `TouchLayout.value` use it
        // to keep a position's fraction inside the area.
        return Math.max(0f, Math.min(1f, v));
    }

    /** A percentage as a fraction with two decimals and a dot. */
    private static String fraction(int percent) {
        // `Locale.US` keeps the decimal separator a dot whatever the device locale. So 75 gives
        // "0.75", 125 gives "1.25" and 5 gives "0.05".
        return String.format(Locale.US, "%.2f", percent / 100.0);
    }

    /**
     * Builds settings from storage. Each read falls back to the value a fresh object already
     * holds, so a key never saved keeps the field's default.
     */
    static GameSettings load(Context context) {
        // Same file and mode as `save`, so every key written there is found here.
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        GameSettings s = new GameSettings();
        s.orientation = p.getString("orientation", s.orientation);
        s.widescreen = p.getBoolean("widescreen", s.widescreen);
        s.hud43 = p.getBoolean("hud43", s.hud43);
        s.autoPlay = p.getBoolean("auto_play", s.autoPlay);
        s.recordSessions = p.getBoolean("record_sessions", s.recordSessions);
        s.resolution = p.getInt("resolution", s.resolution);
        s.aspect = p.getString("aspect", s.aspect);
        s.frameskip = p.getString("frameskip", s.frameskip);
        s.textLanguage = p.getString("text_language", s.textLanguage);
        s.touchSize = p.getInt("touch_size", s.touchSize);
        s.touchOpacity = p.getInt("touch_opacity", s.touchOpacity);
        s.pictureY = p.getInt("picture_y", s.pictureY);
        s.musicVolume = p.getInt("music_volume", s.musicVolume);
        s.voiceVolume = p.getInt("voice_volume", s.voiceVolume);
        s.sfxVolume = p.getInt("sfx_volume", s.sfxVolume);
        // The landscape layout is stored under "touch_layout" with no suffix, and the portrait
        // layout under "touch_layout_portrait". Both keys must stay in step with `save`.
        s.layoutLandscape = p.getString("touch_layout", s.layoutLandscape);
        s.layoutPortrait = p.getString("touch_layout_portrait", s.layoutPortrait);
        s.touchMap = p.getString("touch_map", s.touchMap);
        s.touchStyle = p.getString("touch_style", s.touchStyle);
        s.touchTheme = p.getString("touch_theme", s.touchTheme);
        s.touchFace = p.getString("touch_face", s.touchFace);
        s.padMap = p.getString("pad_map", s.padMap);
        s.padFirst = p.getString("pad_first", s.padFirst);
        s.padFirstName = p.getString("pad_first_name", s.padFirstName);
        s.padSecond = p.getString("pad_second", s.padSecond);
        s.padSecondName = p.getString("pad_second_name", s.padSecondName);
        // Only tweaks in `TWEAKS` are read. A stored key for a tweak that is no longer listed is
        // ignored, and a missing key counts as off.
        for (Tweak tweak : TWEAKS) {
            if (p.getBoolean("tweak_" + tweak.name, false)) {
                s.tweaksOn.add(tweak.name);
            }
        }
        return s;
    }

    /**
     * Writes every field under the keys that `load` reads.
     */
    void save(Context context) {
        // Each key string here must match the one `load` uses, or the value would not survive a
        // restart.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("orientation", orientation).putBoolean("widescreen", widescreen).putBoolean("hud43", hud43)
                .putBoolean("auto_play", autoPlay).putBoolean("record_sessions", recordSessions)
                .putInt("resolution", resolution).putString("aspect", aspect).putString("frameskip", frameskip)
                .putString("text_language", textLanguage).putInt("touch_size", touchSize)
                .putInt("touch_opacity", touchOpacity).putInt("picture_y", pictureY).putInt("music_volume", musicVolume)
                .putInt("voice_volume", voiceVolume).putInt("sfx_volume", sfxVolume)
                .putString("touch_layout", layoutLandscape).putString("touch_layout_portrait", layoutPortrait)
                .putString("touch_map", touchMap).putString("touch_style", touchStyle)
                .putString("touch_theme", touchTheme).putString("touch_face", touchFace).putString("pad_map", padMap)
                .putString("pad_first", padFirst).putString("pad_first_name", padFirstName)
                .putString("pad_second", padSecond).putString("pad_second_name", padSecondName);
        // Every tweak is written, as false for those that are off, so turning a tweak off replaces
        // an earlier stored true.
        for (Tweak tweak : TWEAKS) {
            editor.putBoolean("tweak_" + tweak.name, tweaksOn.contains(tweak.name));
        }
        // `commit` writes the values to storage before returning, on the calling thread.
        editor.commit();
    }

    /** Gamepad buttons by position on the pad. */
    static final String[] PAD_BUTTONS = {
        "SOUTH", "EAST", "WEST", "NORTH", "LB", "RB", "BACK", "START",
        "LS", "RS", "UP", "DOWN", "LEFT", "RIGHT"};
    /** What each of PAD_BUTTONS sends when the pad map does not say otherwise. */
    static final String[] PAD_DEFAULTS = {
        "A", "B", "X", "Y", "LB", "RB", "BACK", "START",
        "LS", "RS", "UP", "DOWN", "LEFT", "RIGHT"};
    /** What a pad button can be set to send. */
    static final String[] OUTPUTS = {
        "A", "B", "X", "Y", "LB", "RB", "LT", "RT",
        "START", "BACK", "LS", "RS", "UP", "DOWN", "LEFT", "RIGHT", "NONE"};

    /** What a button sends under a pad map: its "button=send" entry there, or the default. */
    static String sends(String pad, String button, String by_default) {
        // Reads the first entry whose name equals the button. For example, pad "SOUTH=B,EAST=A"
        // with button "EAST" returns "A", while an empty pad or an unlisted button returns
        // `by_default`. The empty check avoids splitting "" into one empty entry.
        for (String line : pad.isEmpty() ? new String[0] : pad.split(",")) {
            int cut = line.indexOf('=');
            // `cut > 0` skips entries without '=' or with an empty name. Comparing the whole text
            // before '=' means "LS" does not match an entry named "LSX".
            if (cut > 0 && line.substring(0, cut).equals(button)) {
                return line.substring(cut + 1);
            }
        }
        return by_default;
    }

    /**
     * Sets what a button sends. A button that already sent that value takes
     * the first button's old one, so the two trade.
     */
    static String assignPadButton(String pad, String button, String send) {
        // The two arrays are parallel: `PAD_DEFAULTS[i]` is what `PAD_BUTTONS[i]` sends when the
        // map does not list it.
        String[] from = PAD_BUTTONS, to = PAD_DEFAULTS;
        // Stays null when the button is not one of `PAD_BUTTONS`, and then the pad is returned
        // unchanged.
        String was = null;
        for (int i = 0; i < from.length; ++i) {
            if (from[i].equals(button)) {
                was = sends(pad, from[i], to[i]);
            }
        }
        // The pad is also unchanged when the button already sends the asked value, so no trade
        // takes place.
        if (was == null || was.equals(send)) {
            return pad;
        }
        String out = withSend(pad, from, to, button, send);
        // Searches the old pad, not `out`, so the button just changed is not matched. Only the
        // first other button sending `send` trades. For example, assigning "B" to SOUTH on an
        // empty pad gives `was` "A"; EAST sends B by default, so the result is "SOUTH=B,EAST=A".
        for (int i = 0; i < from.length; ++i) {
            if (!from[i].equals(button) && sends(pad, from[i], to[i]).equals(send)) {
                // Applied to `out` so the first change is kept, and the other button receives the
                // value the first one gave up.
                return withSend(out, from, to, from[i], was);
            }
        }
        return out;
    }

    /** The pad map with one button changed, listing only the buttons that differ from their defaults. */
    static String withSend(String pad, String[] buttons, String[] defaults, String button, String send) {
        // Rebuilds the map in the `buttons` order, not the order of the old text. For example,
        // "EAST=A,SOUTH=B" comes out as "SOUTH=B,EAST=A".
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < buttons.length; i++) {
            // The changed button takes `send`, and every other button keeps what the old map made
            // it send.
            String value = buttons[i].equals(button) ? send : sends(pad, buttons[i], defaults[i]);
            // A value equal to its default is left out, so setting a button back removes its entry
            // and an all-default map gives "". Entries for names not in `buttons` are dropped.
            if (!value.equals(defaults[i])) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                builder.append(buttons[i]).append('=').append(value);
            }
        }
        return builder.toString();
    }

    /** How a pad is named in settings: vendor and product in hex, or its name when both are 0. */
    static String padFirstFor(int vendor, int product, String name) {
        // For example, vendor 4660 and product 1 give "ID:1234:0001". `Locale.ROOT` keeps the hex
        // digits in ASCII. A pad reporting 0 for both is stored by name as "NAME:" plus its name.
        return (vendor == 0 && product == 0) ? "NAME:" + name
                : String.format(Locale.ROOT, "ID:%04x:%04x", vendor, product);
    }

    /** The pad position of an Android key code, or null for a key that is no pad button. */
    static String padPosition(int keyCode) {
        // Maps the Android gamepad key codes to the positions in `PAD_BUTTONS`, one case for each
        // of its fourteen entries, so the result can go to `sends` or `assignPadButton`. SELECT
        // maps to BACK, and any other key code gives null.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                return "SOUTH";
            case KeyEvent.KEYCODE_BUTTON_B:
                return "EAST";
            case KeyEvent.KEYCODE_BUTTON_X:
                return "WEST";
            case KeyEvent.KEYCODE_BUTTON_Y:
                return "NORTH";
            case KeyEvent.KEYCODE_BUTTON_L1:
                return "LB";
            case KeyEvent.KEYCODE_BUTTON_R1:
                return "RB";
            case KeyEvent.KEYCODE_DPAD_UP:
                return "UP";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "DOWN";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "LEFT";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "RIGHT";
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
                return "LS";
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
                return "RS";
            case KeyEvent.KEYCODE_BUTTON_START:
                return "START";
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return "BACK";
            default:
                return null;
        }
    }

    /** The ratio of a "w:h" aspect; 16:9 for text that is no such pair. */
    static double ratio(String aspect) {
        // For example, "21:9" gives 21/9, about 2.33. Text without a colon makes `indexOf` return
        // -1 and `substring` throw, and text that is not a number makes `parseDouble` throw; both
        // end in the 16:9 fallback.
        int colon = aspect.indexOf(':');
        double w;
        double h;
        try {
            w = Double.parseDouble(aspect.substring(0, colon));
            h = Double.parseDouble(aspect.substring(colon + 1));
        } catch (RuntimeException e) {
            return 16.0 / 9.0;
        }
        return w / h;
    }

    /** The whole screen's size in pixels, long side first, or null when it cannot be read. */
    static int[] screen(Activity activity) {
        // From API level R on, this reads the largest window the system allows. Before that, it
        // reads the display's real size including system bars. Either way the result is the
        // physical screen, whatever the window's current size.
        int width;
        int height;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect bounds = activity.getWindowManager().getMaximumWindowMetrics().getBounds();
                width = bounds.width();
                height = bounds.height();
            } else {
                Point point = new Point();
                activity.getWindowManager().getDefaultDisplay().getRealSize(point);
                width = point.x;
                height = point.y;
            }
            // A zero or negative size is treated like a failed read and returns null.
            if (width <= 0 || height <= 0) {
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
        // The long side comes first, so the result does not depend on the current rotation.
        // `fullPicture` expects this and swaps the sides for portrait.
        return new int[] {Math.max(width, height), Math.min(width, height)};
    }

    /**
     * With these defaults (landscape, widescreen, resolution 0, aspect auto), `displayDefault` is
     * true and `sessionSettings` sends no picture size.
     */
    String orientation = LANDSCAPE;
    boolean widescreen = true;
    boolean hud43 = true;
    boolean autoPlay = false;
    boolean recordSessions = false;
    /**
     * A render height from `RESOLUTIONS`; 0 lets the picture follow the screen. It is read as a
     * height in `picture`.
     */
    int resolution = 0;
    String aspect = AUTO;
    /**
     * One of `FRAMESKIPS`; "off" makes `sessionSettings` send no frameskip setting.
     */
    String frameskip = "off";
    String textLanguage = "";
    /**
     * These are percentages. 100 for size and opacity sends nothing, and `pictureY` 25 becomes the
     * anchor 0.25 in portrait.
     */
    int touchSize = 100, touchOpacity = 100, pictureY = 25;
    /**
     * Percentages from 0 to 100, sent only while the volume-levels tweak is on or is passed as an
     * extra tweak.
     */
    int musicVolume = 100, voiceVolume = 100, sfxVolume = 100;
    /**
     * "" means every group sits at its default place. Otherwise the text is what
     * `TouchLayout.value` writes and `touchLayout` reads.
     */
    String layoutLandscape = "", layoutPortrait = "";
    /**
     * Passed to the game unchanged in `SA2_TOUCH_MAP`; no code here reads its contents.
     */
    String touchMap = "";
    /**
     * Comma-separated "POSITION=send" entries for the buttons that differ from `PAD_DEFAULTS`, as
     * `withSend` writes them.
     */
    String padMap = "";
    /**
     * Which gamepads are player one and two, as padFirstFor writes them, with
     * the names they reported.
     */
    String padFirst = "";
    String padFirstName = "";
    /**
     * Sent as `SA2_PAD_P2` only when `padFirst` is not "ALL".
     */
    String padSecond = "";
    String padSecondName = "";
    /** Touch control styles, themes and face button counts; the first of each is the default. */
    static final String[] TOUCH_STYLES = {"classic", "adventure"};
    /**
     * Index 0 is auto, and `sessionSettings` sends a theme only for a later index and only with
     * the adventure style.
     */
    static final String[] TOUCH_THEMES = {AUTO, "sonic", "shadow", "knuckles", "tails", "rouge", "amy", "eggman", "metal", "chao"};
    static final String[] TOUCH_FACES = {"four", "two"};
    String touchStyle = "classic", touchTheme = AUTO, touchFace = "four";
    /**
     * The names of the tweaks that are on. It is a hash set, so output order comes from walking
     * `TWEAKS`, never from this set.
     */
    final java.util.Set<String> tweaksOn = new java.util.HashSet<>();

    /**
     * Only portrait counts as upright. In auto the picture is still sized with the long side
     * across, though `fixed43` makes it 4:3.
     */
    boolean upright() {
        return PORTRAIT.equals(orientation);
    }

    /** The screen size as the game's argument, width first in the orientation played. */
    String screenArgument(int width, int height) {
        // For example, a 2400 by 1080 screen in portrait gives "1080x2400", and in landscape or
        // auto gives "2400x1080".
        return upright() ? height + "x" + width : width + "x" + height;
    }

    /** Portrait and auto ask for the rotations the user allows; landscape asks for nothing. */
    int requestedOrientation() {
        if (PORTRAIT.equals(orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        }
        if (AUTO.equals(orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /** Whether every display setting is at its default. */
    boolean displayDefault() {
        // Looks only at the settings that decide `SA2_PLAY_RES`; touch, HUD and picture-position
        // settings do not affect it.
        return LANDSCAPE.equals(orientation) && widescreen && resolution == 0 && AUTO.equals(aspect);
    }

    /** The game picture for a screen of the given pixel size, or the fallback size when there is none. */
    int[] frame(int screen_w, int screen_h) {
        // Falls back to 1280 by 720 whenever `picture` returns null, such as for a landscape
        // screen no wider than 4:3 under automatic settings.
        int[] picture = picture(screen_w, screen_h);
        return picture != null ? picture : new int[] {CONFIG_W, CONFIG_H};
    }

    /**
     * True for portrait and for auto, and then `pictureRatio` is 4:3 whatever `aspect` says.
     */
    boolean fixed43() {
        return !LANDSCAPE.equals(orientation);
    }

    /** The largest picture of the chosen aspect that fits the screen, or null when the picture is not widened. */
    int[] fullPicture(int screen_w, int screen_h) {
        // Only landscape with widescreen off gives null here. Portrait and auto always get a size.
        if (!fixed43() && !widescreen) {
            return null;
        }
        // Swaps to the upright screen's sides in portrait, so `w` is the width across. For
        // example, 2400 by 1080 in portrait gives `w` 1080 and `h` 2400. With ratio 4:3 that is
        // width-limited: {1080, 810}.
        int w = upright() ? screen_h : screen_w;
        int h = upright() ? screen_w : screen_h;
        double ratio = pictureRatio(screen_w, screen_h);
        // A screen wider than the ratio is height-limited. For example, 2400 by 1080 with 16:9:
        // 2.22 exceeds 1.78, giving {round(1080 × 16/9) = 1920, 1080}.
        if ((double) w / h > ratio) {
            return new int[] {(int) Math.round(h * ratio), h};
        }
        return new int[] {w, (int) Math.round(w / ratio)};
    }

    int[] picture(int screen_w, int screen_h) {
        return picture(screen_w, screen_h, resolution);
    }

    int[] picture(int screen_w, int screen_h, int longest) {
        // `longest` is a render height, or 0 to follow the screen.
        if (LANDSCAPE.equals(orientation) && widescreen && AUTO.equals(aspect) && longest == 0) {
            // Use every landscape pixel only with automatic settings; compare
            // aspects without rounding near-equal displays arbitrarily.
            return (screen_w * 3L > screen_h * 4L) ? new int[] {screen_w, screen_h} : null;
        }
        // Any other combination starts from the largest fitting picture. When that is null, as in
        // landscape without widescreen, the resolution is ignored and the result is null.
        int[] cap = fullPicture(screen_w, screen_h);
        if (cap == null) {
            return null;
        }
        int w = cap[0], h = cap[1];
        // Resolution follows the game's rendered vertical size; width changes
        // with the picture aspect instead of cropping the vertical view.
        if (longest > 0 && longest < h) {
            h = longest;
            w = (int) Math.round(h * pictureRatio(screen_w, screen_h));
        }
        // Each side is kept between 320 and 16384 pixels.
        return new int[] {
                Math.max(320, Math.min(16384, w)),
                Math.max(320, Math.min(16384, h)),
        };
    }

    /** Where the picture sits in portrait's spare height, 0 to 1; -1 in landscape. */
    float pictureAnchor() {
        // Auto counts as not landscape here, so it gets an anchor from `pictureY` as portrait
        // does. For example, 25 gives 0.25.
        if (LANDSCAPE.equals(orientation)) {
            return -1.0F;
        }
        return pictureY / 100.0F;
    }

    /**
     * The aspect used for every picture that is not full-screen.
     */
    double pictureRatio(int screen_w, int screen_h) {
        if (fixed43()) {
            return 4.0 / 3.0;
        }
        if (AUTO.equals(aspect)) {
            // Follows the screen, but never narrower than 4:3. For example, a 1280 by 1024 screen
            // (1.25) gets 4:3, and 2400 by 1080 gets 2.22.
            return Math.max((double) screen_w / screen_h, 4.0 / 3.0);
        }
        return ratio(aspect);
    }

    /** The settings handed to the game for a session; {@code extraTweaks} are turned on for it too. */
    List<String> sessionSettings(int screen_w, int screen_h, String... extraTweaks) {
        // Each setting is added only when it departs from its default, so a fresh settings object
        // with no extra tweaks gives an empty list.
        List<String> settings = new ArrayList<>();
        // A null picture is sent as "off". For example, portrait on a 2400 by 1080 screen sends
        // "SA2_PLAY_RES=1080x810".
        if (!displayDefault()) {
            int[] picture = picture(screen_w, screen_h);
            settings.add("SA2_PLAY_RES=" + (picture == null ? "off" : picture[0] + "x" + picture[1]));
        }
        if (!hud43) {
            settings.add("SA2_PLAY_HUD43=0");
        }
        // The two targets are one frame's length in microseconds at 30 and at 20 frames a second:
        // 1,000,000 / 30 ≈ 33333 and 1,000,000 / 20 = 50000.
        if ("30".equals(frameskip)) {
            settings.addAll(Arrays.asList("SA2_PLAY_FRAMESKIP=2", "SA2_ADPF_TARGET_US=33333"));
        } else if ("20".equals(frameskip)) {
            settings.addAll(Arrays.asList("SA2_PLAY_FRAMESKIP=3", "SA2_ADPF_TARGET_US=50000"));
        } else if (AUTO.equals(frameskip)) {
            settings.add("SA2_PLAY_FRAMESKIP=auto");
        }
        // "" leaves the game's own language choice, so nothing is sent.
        if (!textLanguage.isEmpty()) {
            settings.add("SA2_TEXT_LANGUAGE=" + textLanguage);
        }
        // Sent for portrait and auto, the two orientations where `pictureAnchor` uses `pictureY`.
        if (!LANDSCAPE.equals(orientation)) {
            settings.add("SA2_PLAYER_PICTURE_Y=" + fraction(pictureY));
        }
        // For example, `touchSize` 80 sends "SA2_TOUCH_SCALE=0.80".
        if (touchSize != 100) {
            settings.add("SA2_TOUCH_SCALE=" + fraction(touchSize));
        }
        if (touchOpacity != 100) {
            settings.add("SA2_TOUCH_OPACITY=" + fraction(touchOpacity));
        }
        if (!layoutLandscape.isEmpty()) {
            settings.add("SA2_TOUCH_LAYOUT=" + layoutLandscape);
        }
        if (!layoutPortrait.isEmpty()) {
            settings.add("SA2_TOUCH_LAYOUT_PORTRAIT=" + layoutPortrait);
        }
        if (!touchMap.isEmpty()) {
            settings.add("SA2_TOUCH_MAP=" + touchMap);
        }
        // `TOUCH_STYLES[1]` is "adventure"; the default classic style sends nothing.
        boolean adventure = TOUCH_STYLES[1].equals(touchStyle);
        if (adventure) {
            settings.add("SA2_TOUCH_STYLE=" + touchStyle);
        }
        // A theme applies only to the adventure style, and auto needs no setting.
        if (adventure && Arrays.asList(TOUCH_THEMES).indexOf(touchTheme) > 0) {
            settings.add("SA2_TOUCH_THEME=" + touchTheme);
        }
        // `TOUCH_FACES[1]` is "two"; the four-button default sends nothing.
        if (TOUCH_FACES[1].equals(touchFace)) {
            settings.add("SA2_TOUCH_FACE=" + touchFace);
        }
        if (!padMap.isEmpty()) {
            settings.add("SA2_PAD_MAP=" + padMap);
        }
        if (!padFirst.isEmpty()) {
            settings.add("SA2_PAD_P1=" + padFirst);
        }
        // With `padFirst` "ALL", no second pad is sent even if one is stored.
        if (!padSecond.isEmpty() && !"ALL".equals(padFirst)) {
            settings.add("SA2_PAD_P2=" + padSecond);
        }
        // The volumes go with the tweak whether it is saved as on or only asked for in this
        // session.
        if (tweaksOn.contains(VOLUME_LEVELS) || Arrays.asList(extraTweaks).contains(VOLUME_LEVELS)) {
            settings.addAll(Arrays.asList("SA2_MUSIC_VOLUME=" + musicVolume, "SA2_VOICE_VOLUME=" + voiceVolume,
                    "SA2_SFX_VOLUME=" + sfxVolume));
        }
        // Extra tweaks are added only to this list; `tweaksOn` and the stored settings are not
        // changed.
        String names = tweaks(extraTweaks);
        if (!names.isEmpty()) {
            settings.add("SA2_TWEAKS=" + names);
        }
        if (recordSessions) {
            settings.add("SA2_RECORD_SESSION=1");
        }
        return settings;
    }

    /** The names of the tweaks turned on, and of {@code extra}, comma-separated in TWEAKS order. */
    String tweaks(String... extra) {
        // For example, with "fov" and "skip-intro" on and extra "sync-load", this gives
        // "fov,skip-intro,sync-load" in `TWEAKS` order. A name in `extra` that is not in `TWEAKS`
        // is dropped, and a name asked for twice appears once.
        List<String> asked = Arrays.asList(extra);
        List<String> names = new ArrayList<>();
        for (Tweak tweak : TWEAKS) {
            if (tweaksOn.contains(tweak.name) || asked.contains(tweak.name)) {
                names.add(tweak.name);
            }
        }
        return String.join(",", names);
    }

    /** Turns every tweak off and returns the names that were on. */
    String tweaksOff() {
        // The names are read before the clear. Only the in-memory set is emptied; `save` must run
        // for the change to be stored.
        String names = tweaks();
        tweaksOn.clear();
        return names;
    }

    /**
     * Places the touch controls in an area of {@code aw} by {@code ah}. A
     * picture of {@code pictureW}:{@code pictureH} that leaves enough room
     * below it takes the controls into that room; {@code landscape} and
     * {@code portrait} are saved layouts that move the groups from their
     * default places.
     */
    static TouchLayout touchLayout(float aw, float ah, int pictureW, int pictureH, float size, float anchor,
            float minTop, String landscape, String portrait) {
        TouchLayout layout = new TouchLayout();
        // Upright here means the area is taller than wide, whatever the orientation setting says.
        // The shape also picks which saved layout is read.
        layout.upright = ah > aw;
        float shortSide = Math.min(aw, ah);
        // For example, a 2400 by 1080 area at size 1.0 gives scale 1080.
        float scale = shortSide * size;
        float top;
        float bottom;
        // True when the area is no wider than the picture, so the picture fills the width and
        // spare height is left. The double products avoid int overflow.
        if (pictureW > 0 && pictureH > 0 && (double) aw * pictureH <= pictureW * (double) ah) {
            // For example, a 1080 by 2400 area with an 1080 by 810 picture gives height 810 and
            // spare 1590.
            float height = Math.min(ah, Math.round(pictureH * aw / pictureW));
            float spare = ah - height;
            // A spare of 2 pixels or less is treated as none, and the picture takes the whole
            // height.
            if (spare > 2.0F) {
                // Centred by default. In the example, top is floor(795) = 795.
                top = (float) Math.floor(spare / 2.0F);
                if (anchor >= 0.0F && ah > aw) {
                    // The anchor only moves the picture up, never below centre, and not above
                    // `minTop`. In the example, anchor 0.25 gives round(600 - 405) = 195. So top
                    // is 195 when `minTop` is at most 195, and bottom becomes 1005.
                    top = Math.min(top, Math.max(minTop, Math.round(anchor * (double) ah - height / 2.0)));
                }
                bottom = height + top;
            } else {
                bottom = ah;
                top = 0.0F;
            }
        } else {
            bottom = ah;
            top = 0.0F;
        }
        layout.pictureTop = top;
        layout.pictureBottom = bottom;
        float under = ah - bottom;
        // The controls move below the picture only when the room there is at least 30% of the
        // short side. In the example, 1395 is well above 324.
        layout.below = under >= shortSide * 0.3F;
        layout.ax = 0.0F;
        layout.ay = 0.0F;
        layout.aw = aw;
        layout.ah = ah;
        if (layout.below) {
            layout.ay = bottom;
            layout.ah = under;
            // The strip height caps the scale so that the tallest placement fits. In the example,
            // min(1080, 1395 / 0.6 = 2325) keeps 1080.
            scale = Math.min(scale, layout.ah / 0.6F);
        }
        layout.scale = scale;
        // All offsets are fractions of scale. At 1080: margin 43.2, gap 81, face half 145.8,
        // trigger half 97.2 and stick reach 207.36.
        float margin = 0.04F * scale;
        float gap = 0.075F * scale;
        float faceHalf = 0.135F * scale;
        float triggerHalf = scale * 0.09F;
        float stickReach = 0.12F * scale * 1.6F;
        // The defaults, by `GROUPS` index, are: stick bottom left, face bottom right, START top
        // centre, LT top left and RT top right.
        layout.dx[0] = layout.ax + margin + stickReach;
        layout.dy[0] = layout.ay + layout.ah - margin - stickReach;
        layout.dx[1] = layout.ax + layout.aw - margin - faceHalf - gap;
        layout.dy[1] = layout.ay + layout.ah - margin - faceHalf - gap;
        layout.dx[2] = layout.ax + layout.aw * 0.5F;
        layout.dy[2] = layout.ay + margin + 0.035F * scale;
        layout.dx[3] = layout.ax + margin + triggerHalf;
        layout.dy[3] = layout.ay + margin + margin;
        layout.dx[4] = layout.ax + layout.aw - margin - triggerHalf;
        layout.dy[4] = layout.ay + margin + margin;
        // The current places start at the defaults; `value` later compares the two to decide
        // whether anything moved.
        for (int i = 0; i < 5; i++) {
            layout.x[i] = layout.dx[i];
            layout.y[i] = layout.dy[i];
        }
        String saved = layout.upright ? portrait : landscape;
        // Entries are "GROUP=x,y", with x and y as fractions of the area.
        for (String entry : saved.isEmpty() ? new String[0] : saved.split(";")) {
            int equals = entry.indexOf('=');
            int comma = entry.indexOf(',');
            int group = equals < 0 ? -1 : Arrays.asList(GROUPS).indexOf(entry.substring(0, equals));
            if (group < 0 || comma < equals) {
                continue;
            }
            float x;
            float y;
            try {
                // The fractions are clamped to 0..1 and then scaled into the area. In the below
                // case, y is measured within the strip under the picture.
                x = layout.ax + clamp01(Float.parseFloat(entry.substring(equals + 1, comma))) * layout.aw;
                y = layout.ay + clamp01(Float.parseFloat(entry.substring(comma + 1))) * layout.ah;
            } catch (NumberFormatException e) {
                // Only `parseFloat` can throw here, since the indices were checked above; a bad
                // number skips just that entry.
                continue;
            }
            // Half sizes are capped at half the area, so the lower clamp bound never passes the
            // upper one.
            float halfW = Math.min(layout.halfW(group), layout.aw / 2.0F);
            float halfH = Math.min(layout.halfH(group), layout.ah / 2.0F);
            // Keeps the whole group inside the area. For example, "FACE=1,1" in a 2400 by 1080
            // area at scale 1080 has half size 226.8, so its centre lands at (2173.2, 853.2).
            layout.x[group] = Math.max(layout.ax + halfW, Math.min(layout.ax + layout.aw - halfW, x));
            layout.y[group] = Math.max(layout.ay + halfH, Math.min(layout.ay + layout.ah - halfH, y));
        }
        return layout;
    }

    /** Where the touch groups sit: the area they use, their default places and their current ones. */
    static final class TouchLayout {
        /**
         * `ax`, `ay`, `aw` and `ah` describe the area the controls use: the whole screen area, or
         * only the strip under the picture when `below` is set.
         */
        float ah;
        float aw;
        float ax;
        float ay;
        boolean below;
        float pictureBottom;
        float pictureTop;
        float scale;
        boolean upright;
        /**
         * `x` and `y` are the current centres by `GROUPS` index; `dx` and `dy` are the default
         * centres that `touchLayout` worked out.
         */
        final float[] x = new float[5];
        final float[] y = new float[5];
        final float[] dx = new float[5];
        final float[] dy = new float[5];

        /**
         * Half sizes as fractions of scale, by GROUPS index: stick, face, START, then both triggers.
         * For the face, START and trigger groups they match the offsets touchLayout uses, so each
         * default group's outer edges lie one margin in from the area's.
         */
        float halfH(int group) {
            // Any index above 2 gets the trigger size, so LT and RT share it.
            float f = group == 0 ? 0.12F : group == 1 ? 0.21F : group == 2 ? 0.035F : 0.04F;
            return scale * f;
        }

        /**
         * The width counterpart of `halfH`. The stick and face groups are square, while START and
         * the triggers are wider than tall.
         */
        float halfW(int group) {
            float f = group == 0 ? 0.12F : group == 1 ? 0.21F : group == 2 ? 0.075F : 0.09F;
            return scale * f;
        }

        /** The layout as saved text, or "" while every group is at its default place. */
        String value() {
            boolean moved = false;
            for (int i = 0; i < 5; i++) {
                // A group counts as moved only beyond half a pixel from its default, so rounding
                // from a saved layout does not count as a move.
                if (Math.abs(x[i] - dx[i]) > 0.5F || Math.abs(y[i] - dy[i]) > 0.5F) {
                    moved = true;
                }
            }
            if (!moved) {
                return "";
            }
            // Once any group has moved, all five groups are written, the unmoved ones at their
            // default fractions.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                if (builder.length() > 0) {
                    builder.append(';');
                }
                // `Locale.US` keeps the dot that `Float.parseFloat` in `touchLayout` needs. For
                // example, the default stick in a 2400 by 1080 area at scale 1080 sits at (250.56,
                // 829.44), written as "STICK=0.1044,0.7680".
                builder.append(GROUPS[i]).append('=').append(String.format(Locale.US, "%.4f,%.4f",
                        clamp01((x[i] - ax) / aw), clamp01((y[i] - ay) / ah)));
            }
            return builder.toString();
        }
    }
}
