/*
 * Builds the game's settings screen: a main page of summary rows that open sub-pages (Display,
 * Touch controls, Controller, Sound, Saves, Debug), choice dialogs, document pickers and
 * press-a-button dialogs, all editing one loaded GameSettings held in mS. Each builder registers
 * refresh lambdas in mRefresh. Every edit goes through save(), which writes mS and runs update(),
 * so every row redraws from the current values while mUpdating stops widget listeners from writing
 * back. onCreate loads the settings and screen size, builds the views once and fills them;
 * onResume reloads so edits made by the activities opened from here show. Import, export, backup,
 * restore and debug export run on named background threads and report back on the UI thread.
 */
package com.garvotor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/** Game settings: a main page of rows that open sub-pages and choice
 *  dialogs. Everything from here is read by the game at startup. */
public class Sa2SettingsActivity extends Activity {
    /** Receives the picked save files, ZIP or Debug Export ZIP to import. */
    private static final int PICK_SAVES = 41;
    /** Receives the document the saves export is written to. */
    private static final int PICK_EXPORT = 42;

    /**
     * Parallel to ORIENTATION_NAMES by index: the stored value at index i is shown as the name at
     * i. indexOf turns an unknown stored value into index 0, so it reads as landscape.
     */
    private static final String[] ORIENTATIONS = {
            "landscape", "portrait", "auto" };
    private static final String[] ORIENTATION_NAMES = {
            "Landscape", "Portrait", "Auto-rotate" };
    /**
     * Indexed like GameSettings.TOUCH_STYLES, since choice() stores TOUCH_STYLES[i] for the name
     * picked at i. buildTouch enables the colour row only for the style at index 1.
     */
    private static final String[] TOUCH_STYLE_NAMES = {
            "Classic", "Adventure" };
    /**
     * Indexed like GameSettings.TOUCH_THEMES. choice() reads values[get], so this array needs an
     * entry for every index indexOf can return on TOUCH_THEMES.
     */
    private static final String[] TOUCH_THEME_NAMES = {
            "Auto (follows the character)",
            "Sonic (blue)", "Shadow (black and red)",
            "Knuckles (red)", "Tails (orange)", "Rouge (purple)",
            "Amy (pink)", "Eggman (red-orange)",
            "Metal Sonic (blue-grey)", "Chao (light blue)" };
    /**
     * Indexed like GameSettings.TOUCH_FACES, for the Face buttons choice.
     */
    private static final String[] TOUCH_FACE_NAMES = {
            "A, B, X and Y", "Jump and Action" };
    /**
     * Indexed like GameSettings.TOUCH_BUTTONS; pickMap uses names[i] for buttons[i] when touch is
     * true.
     */
    private static final String[] TOUCH_NAMES = {
            "A button", "B button", "X button", "Y button",
            "START button", "LT button", "RT button" };
    /** What the buttons are called: where they are, with the A/B/X/Y letters
     *  the game reads. The bottom face button is A, the way an Xbox
     *  controller has them. */
    private static final String[] PAD_NAMES = {
            "Bottom face button (A)", "Right face button (B)",
            "Left face button (X)", "Top face button (Y)",
            "Left bumper (LB)", "Right bumper (RB)",
            "Back / Select", "Start / Menu",
            "Left stick press", "Right stick press",
            "D-pad up", "D-pad down", "D-pad left", "D-pad right" };
    /** The colour of quiet note text. */
    private static final int NOTE = 0xFFC4C6D0;

    /**
     * Every refresher the builders register, run in registration order by update(). They read the
     * field mS at run time, so after mS is replaced (reset, onResume) one update() brings every
     * row up to date.
     */
    private final List<Runnable> mRefresh = new ArrayList<>();
    /**
     * Holds the main page and the named sub-pages. open(name) only works for a name given to
     * add(name) in buildUi.
     */
    private Ui.Pages mPages;
    /** The Debug page's status note and its two export actions, updated by
     *  updateDebug(). */
    private TextView mDebugNote;
    private View mExportLatest;
    private View mExportPick;
    /** Disabled while a backup runs. */
    private View mBackupNow;
    /**
     * The settings being edited. It is replaced as a whole on reset and on resume, which is why
     * the lambdas go through the field rather than holding one object.
     */
    private GameSettings mS;
    /**
     * True only while update() runs. Switch listeners check it, because setChecked from a
     * refresher fires them, and saving from there would call update() again inside itself.
     */
    private boolean mUpdating;
    /**
     * The screen's long and short side as GameSettings.screen reports them, or 1920 and 1080 when
     * it returns null. picture() and fullPicture() take these to work out the drawn size.
     */
    private int mLong;
    private int mShort;

    /** A row with a fixed second line, for one-shot actions. */
    private Ui.ListRow action(Ui.Group group, String title, String supporting,
            View.OnClickListener click) {
        // Badge -1 gives no badge. No status() is registered, so the second line keeps this text
        // unless something writes it directly, as updateDebug does for the latest-session row.
        Ui.ListRow row = row(group, -1, title, null, click);
        row.supporting.setText(supporting);
        row.supporting.setVisibility(View.VISIBLE);
        return row;
    }

    private void backupNow() {
        // Disabled first so a second tap cannot start another backup while this one runs;
        // re-enabled on the UI thread when it ends.
        mBackupNow.setEnabled(false);
        new Thread(() -> {
            String line;
            try {
                // Runs off the UI thread. Its returned line becomes the Toast text, and any
                // exception becomes "Backup failed: " plus its message instead.
                line = SaveTools.backupNow(this);
            } catch (Exception e) {
                line = "Backup failed: " + e.getMessage();
            }
            final String message = line;
            runOnUiThread(() -> {
                mBackupNow.setEnabled(true);
                // Refreshes the rows so the Saves row on the main page counts the new backup.
                update();
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            });
        }, "save-backup").start();
    }

    /**
     * The latest-session row's second line and both export rows are kept in fields, so updateDebug
     * and export() can rewrite the note and grey the actions later.
     */
    private void buildDebug(Ui.Column page) {
        Ui.Group group = group(page, false);
        switchRow(group, -1,
                "Record sessions",
                () -> "Keeps what a replay needs. From the next session.",
                () -> mS.recordSessions, on -> mS.recordSessions = on);
        // Starts with an empty second line; updateDebug, called from onResume, fills it with the
        // latest session or the no-session note.
        Ui.ListRow latest = action(group,
                "Export the latest session", "", v -> export(null));
        mDebugNote = latest.supporting;
        mExportLatest = latest.view;
        mExportPick = action(group, "Export another session",
                "Pick one of the sessions the app keeps",
                v -> pickSession()).view;
        footnote(page, "An export is one ZIP of a session's logs and saves, "
                + "with what a replay needs when the session was recorded. It "
                + "holds no pictures of the game. The share sheet opens with "
                + "it.");
    }

    /** Display: orientation and picture position, then the picture's shape
     *  and resolution, then the experimental frame skip and the text
     *  language. The 4:3 orientations lock the picture to 4:3, so the
     *  rows that only matter otherwise are greyed out. */
    private void buildDisplay(Ui.Column page) {
        Ui.Group g = group(page, false);
        // Stores ORIENTATIONS[i]; the dialog marks the stored value's index, or landscape when the
        // value is unknown.
        choice(g, "Orientation", ORIENTATION_NAMES,
                () -> indexOf(ORIENTATIONS, mS.orientation),
                i -> mS.orientation = ORIENTATIONS[i]);
        // Range 0 to 50 in steps of 5 gives the bar 10 positions. The label comes from placeName,
        // so 25 reads "Upper half (default)" and 35 reads "35% down".
        Ui.SliderRow pictureY = slider(g, "Picture position", 0, 50, 5,
                () -> mS.pictureY, v -> mS.pictureY = v,
                v -> capital(placeName(v)));
        /* The picture position only applies to a 4:3 picture. */
        mRefresh.add(() -> g.show(pictureY.view, mS.fixed43()));
        // Starts empty; the refresher below sets its text from the current orientation on every
        // update.
        TextView orientationNote = footnote(page, "");
        mRefresh.add(() -> orientationNote.setText(
                "portrait".equals(mS.orientation)
                        ? "Hold the phone upright. The game is drawn at 4:3, "
                                + "with the touch controls below it. A higher "
                                + "picture leaves them more room."
                        : "auto".equals(mS.orientation)
                                ? "The game turns with the phone when "
                                        + "auto-rotate is on, drawn at 4:3 so "
                                        + "it fits either way."
                                : "Hold the phone sideways."));
        section(page, "Picture");
        Ui.Group g2 = group(page, false);
        // Reads as off whenever fixed43() holds, whatever widescreen holds. The refresher's
        // setChecked(false) does not clear the stored value, because mUpdating blocks the
        // listener.
        Ui.ListRow wide = switchRow(g2, -1, "Full-width picture", () ->
                this.mS.fixed43() ? "Portrait and auto-rotate always draw at 4:3"
                        : "Off keeps the game's own 16:9",
                () -> !mS.fixed43() && mS.widescreen,
                v -> mS.widescreen = v);
        mRefresh.add(() -> wide.setEnabled(!mS.fixed43()));
        // Names are indexed like GameSettings.ASPECTS. While fixed43() holds, the dialog marks
        // index 3 (4:3) whatever aspect is stored.
        Ui.ListRow aspect = choice(g2, "Aspect ratio",
                new String[] { "Screen", "21:9", "16:9", "4:3" },
                () -> mS.fixed43() ? 3 : indexOf(GameSettings.ASPECTS, mS.aspect),
                i -> mS.aspect = GameSettings.ASPECTS[i]);
        /* Screen wants a full-width picture to do anything; off, every
         * aspect renders the game's own 16:9. */
        mRefresh.add(() -> aspect.setEnabled(!mS.fixed43() && mS.widescreen));
        // Its value is resolutionName(shownResolution()); it is enabled only for a 4:3 orientation
        // or a full-width picture.
        Ui.ListRow resolution = row(g2, -1, "Resolution", null,
                v -> pickResolution());
        status(resolution, () -> resolutionName(shownResolution()));
        mRefresh.add(() -> resolution.setEnabled(
                mS.fixed43() || mS.widescreen));
        switchRow(g2, -1, "HUD at 4:3 positions",
                () -> "Score, time and rings near the middle",
                () -> mS.hud43, v -> mS.hud43 = v);
        TextView size = footnote(page, "");
        mRefresh.add(() -> {
            // picture() returns null when the game keeps its own 1280x720; otherwise width and
            // height, shown as "WxH" through size().
            int[] dims = mS.picture(mLong, mShort);
            size.setText(dims == null
                    ? "The game keeps its own size (1280x720). Fewer lines "
                            + "can run faster on a slower phone."
                    : "The game will draw at " + size(dims) + ". Fewer lines "
                            + "can run faster on a slower phone.");
        });
        section(page, "Performance");
        // Names are indexed like GameSettings.FRAMESKIPS; an unknown stored value reads as Off.
        choice(group(page, false), "Low-FPS speed fix",
                new String[] { "Off", "30 FPS", "20 FPS", "Auto" },
                () -> indexOf(GameSettings.FRAMESKIPS, mS.frameskip),
                i -> mS.frameskip = GameSettings.FRAMESKIPS[i]);
        footnote(page, "Experimental. Keeps stage speed right when the phone "
                + "can't hold 60 FPS, by running extra game ticks per drawn "
                + "frame. Menus and cutscenes still slow down.");
        section(page, "Language");
        // Names are indexed like GameSettings.TEXT_LANGUAGES; an unknown stored value reads as
        // English, index 0.
        choice(group(page, false), "Text language",
                new String[] { "English", "Deutsch", "Español",
                        "Français", "Italiano", "日本語" },
                () -> indexOf(GameSettings.TEXT_LANGUAGES, mS.textLanguage),
                i -> mS.textLanguage = GameSettings.TEXT_LANGUAGES[i]);
        footnote(page, "Voices can be English or Japanese: change them in the "
                + "game's Options menu.");
    }

    /** Saves: import, export, back up and restore. */
    private void buildSaves(Ui.Column page) {
        Ui.Group g = group(page, false);
        action(g, "Import saves",
                "Save files or a ZIP; your current saves are backed up first",
                v -> pickSaves());
        action(g, "Export saves", "Writes the saves the game sees to a ZIP you choose",
                v -> pickExport());
        // Kept in mBackupNow so backupNow() can disable it while a backup runs.
        mBackupNow = action(g, "Back up saves now",
                "The last 10 backups are kept", v -> backupNow()).view;
        action(g, "Restore a backup",
                "Puts your saves back the way a backup has them",
                v -> pickRestore());
        footnote(page, "Import takes save files (SONIC2B__S01 and the like "
                + "for the story, SONIC2B__ALF for Chao World), a ZIP of "
                + "them, or a Debug Export's saves, and replaces only the "
                + "saves it brings. Changes apply from the next session.");
    }

    /** Controller: which controller each player uses, and the button
     *  remap. */
    private void buildController(Ui.Column page) {
        Ui.Group g = group(page, false);
        // An empty padFirst reads as Automatic and "ALL" as all controllers together; anything
        // else shows the device name stored when that controller was pressed.
        status(row(g, -1, "Player 1 controller", Ui.chevron(this),
                v -> pickPad(false)), () -> mS.padFirst.isEmpty()
                        ? "Automatic"
                        : "ALL".equals(mS.padFirst)
                                ? "All controllers together" : mS.padFirstName);
        // Checks padFirst first: with all controllers together, player 2's own setting is not
        // shown.
        status(row(g, -1, "Player 2 controller", Ui.chevron(this),
                v -> pickPad(true)), () -> "ALL".equals(mS.padFirst)
                        ? "Not used while controllers are together"
                        : mS.padSecond.isEmpty()
                                ? "Automatic" : mS.padSecondName);
        status(row(g, -1, "Set buttons by pressing", Ui.chevron(this),
                v -> pressMap(null)),
                () -> "Press the button you want for each one");
        // -1 opens the full list of pad buttons rather than one button's outputs.
        status(row(g, -1, "Controller buttons", Ui.chevron(this),
                v -> pickMap(false, -1)),
                () -> mS.padMap.isEmpty() ? "Standard" : "Custom");
        footnote(page, "Players are given controllers in the order the game "
                + "finds them. If your handheld's own buttons act as player 2, "
                + "choose them as player 1 here, or pick All controllers "
                + "together. For two players, choose a controller for each. "
                + "Buttons are named by where they are: the bottom face "
                + "button is A, as on an Xbox controller. Pressing needs the "
                + "controller to be connected now; the triggers are set from "
                + "the list.");
    }

    /** Sound: the volume sliders. Moving one turns on the volume-levels
     *  tweak. */
    private void buildSound(Ui.Column page) {
        Ui.Group g = group(page, false);
        // Each volume setter also adds "volume-levels" to tweaksOn. The main page's Sound row
        // shows the percentages only while that tweak is on. The range 0 to 100 in steps of 5
        // gives 20 bar steps.
        slider(g, "Music", 0, 100, 5, () -> mS.musicVolume,
                v -> { mS.musicVolume = v;
                        mS.tweaksOn.add("volume-levels"); }, v -> v + "%");
        slider(g, "Voices", 0, 100, 5, () -> mS.voiceVolume,
                v -> { mS.voiceVolume = v;
                        mS.tweaksOn.add("volume-levels"); }, v -> v + "%");
        slider(g, "Sound effects", 0, 100, 5, () -> mS.sfxVolume,
                v -> { mS.sfxVolume = v;
                        mS.tweaksOn.add("volume-levels"); }, v -> v + "%");
        footnote(page, "100% is the game's own level; the PC version's music "
                + "is loud. Moving a slider turns on Volume levels in Tweaks, "
                + "Audio, and turning that off brings back the game's levels. "
                + "Short music cues such as the 1-up keep their level.");
    }

    /** Touch controls: size, opacity and look on one page; layout editing
     *  and button remapping as rows, their current value readable. */
    private void buildTouch(Ui.Column page) {
        Ui.Group g = group(page, false);
        // Range 50 to 200 in steps of 10 gives the bar 15 positions; position 7 stores 50 + 7 × 10
        // = 120.
        slider(g, "Size", 50, 200, 10, () -> mS.touchSize,
                v -> mS.touchSize = v, v -> v + "%");
        // Starts at 0, where the controls are hidden but still work, and goes up to 200.
        slider(g, "Opacity", 0, 200, 10, () -> mS.touchOpacity,
                v -> mS.touchOpacity = v, v -> v + "%");
        choice(g, "Style", TOUCH_STYLE_NAMES,
                () -> indexOf(GameSettings.TOUCH_STYLES, mS.touchStyle),
                i -> mS.touchStyle = GameSettings.TOUCH_STYLES[i]);
        Ui.ListRow theme = choice(g, "Colour", TOUCH_THEME_NAMES,
                () -> indexOf(GameSettings.TOUCH_THEMES, mS.touchTheme),
                i -> mS.touchTheme = GameSettings.TOUCH_THEMES[i]);
        /* The colour only applies to the Adventure style. */
        mRefresh.add(() -> theme.setEnabled(
                GameSettings.TOUCH_STYLES[1].equals(mS.touchStyle)));
        footnote(page, "At 0% the controls are hidden but still work. "
                + "Adventure draws round, glossy buttons in the colour you "
                + "pick.");
        section(page, "Layout");
        Ui.Group g2 = group(page, false);
        // Opens Sa2LayoutActivity for that orientation. Its edits show here because onResume
        // reloads the settings.
        Ui.ListRow landscape = row(g2, -1, "Landscape layout",
                Ui.chevron(this), v -> editLayout("landscape"));
        Ui.ListRow portrait = row(g2, -1, "Portrait layout",
                Ui.chevron(this), v -> editLayout("portrait"));
        // Names are indexed like GameSettings.TOUCH_FACES.
        choice(g2, "Face buttons", TOUCH_FACE_NAMES,
                () -> indexOf(GameSettings.TOUCH_FACES, mS.touchFace),
                i -> mS.touchFace = GameSettings.TOUCH_FACES[i]);
        Ui.ListRow map = row(g2, -1, "Touch buttons", Ui.chevron(this),
                v -> pickMap(true, -1));
        status(landscape, () -> "Move and resize the buttons");
        status(portrait, () -> "Move and resize the buttons");
        status(map, () -> mS.touchMap.isEmpty()
                ? "Each sends its own button" : "Custom");
        /* Layouts are kept per orientation; only those the chosen
         * orientation can use are offered. */
        mRefresh.add(() -> {
            // Landscape shows unless the orientation is portrait, and portrait unless it is
            // landscape, so auto-rotate shows both rows.
            g2.show(landscape.view, !"portrait".equals(mS.orientation));
            g2.show(portrait.view, !"landscape".equals(mS.orientation));
        });
        footnote(page, "Jump and Action are two big buttons in place of A, "
                + "B, X and Y: Jump sends A and Action sends B.");
    }

    private void buildUi() {
        Ui.Column page = new Ui.Column(this, dp(640));
        page.setPadding(dp(16), 0, dp(16), dp(40));
        // The main page is the root. Sub-pages are added further down, once their rows on this
        // page exist.
        mPages = new Ui.Pages(this, "Game settings", page, null);

        TextView intro = Ui.text(this, "Changes apply the next time the game"
                + " starts.", 5, NOTE);
        intro.setPadding(dp(16), 0, dp(16), 0);
        page.addView(intro, Ui.full(dp(4)));

        Ui.Group g = group(page, true);
        // Opens Sa2TweaksActivity. With 3 of the tweaks on, the value reads "3 of N on", where N
        // is the length of GameSettings.TWEAKS. tweaksOn() only counts names listed in TWEAKS.
        status(row(g, 5, "Tweaks", Ui.chevron(this),
                v -> startActivity(new Intent(this, Sa2TweaksActivity.class))),
                () -> tweaksOn() == 0
                        ? "All " + GameSettings.TWEAKS.length + " off"
                        : tweaksOn() + " of " + GameSettings.TWEAKS.length
                                + " on");
        status(row(g, 6, "Display", Ui.chevron(this), v -> mPages.open("Display")),
                () -> {
                    // Orientation name, then the drawn size, e.g. "Portrait · 1280x720" when
                    // picture() returns null and the game keeps its own size.
                    int[] dims = mS.picture(mLong, mShort);
                    return ORIENTATION_NAMES[indexOf(ORIENTATIONS, mS.orientation)]
                            + " · " + (dims == null ? "1280x720" : size(dims));
                });
        status(row(g, 7, "Touch controls", Ui.chevron(this),
                v -> mPages.open("Touch controls")),
                () -> "Size " + mS.touchSize + "%, opacity " + mS.touchOpacity + "%");
        status(row(g, 8, "Controller", Ui.chevron(this),
                v -> mPages.open("Controller")),
                () -> mS.padMap.isEmpty() ? "Standard buttons" : "Custom buttons");
        status(row(g, 9, "Sound", Ui.chevron(this),
                v -> mPages.open("Sound")),
                () -> mS.tweaksOn.contains("volume-levels")
                        ? "Music " + mS.musicVolume + "%, voices "
                                + mS.voiceVolume + "%, effects "
                                + mS.sfxVolume + "%"
                        : "The game's own levels");
        status(row(g, 10, "Saves", Ui.chevron(this),
                v -> mPages.open("Saves")),
                () -> {
                    // Counts the kept backups on disk on every update, so the row changes after a
                    // backup, import or restore: 0 gives the plain text, 1 gives "1 backup kept",
                    // 3 gives "3 backups kept".
                    int kept = SaveTools.backups(SaveTools.backupRoot(this)).size();
                    return kept == 0 ? "Import, export and back up"
                            : kept + (kept == 1 ? " backup" : " backups") + " kept";
                });
        section(page, "Starting");
        switchRow(group(page, true), 12, "Auto-start the game",
                () -> mS.autoPlay
                        ? "When the app opens and when an install finishes"
                        : "The app opens to this screen",
                () -> mS.autoPlay, on -> mS.autoPlay = on);
        section(page, "More");
        Ui.Group g2 = group(page, true);
        status(row(g2, 11, "Debug", Ui.chevron(this), v -> mPages.open("Debug")),
                () -> mS.recordSessions ? "Recording sessions"
                        : "Session exports for bug reports");
        // Built directly rather than through row() so the badge can take its own colours; the
        // headline colour is set just after it is added.
        Ui.ListRow reset = new Ui.ListRow(this, Ui.badge(this, 13, 0xFF93000A, 0xFFFFDAD6),
                "Reset all settings", "", null, v ->
                        new AlertDialog.Builder(this)
                                .setMessage("Put every game setting back to "
                                        + "its default? Your saves stay as "
                                        + "they are.")
                                .setPositiveButton("Reset", (d, w) -> {
                                    // Fresh defaults replace the object. save() writes them and
                                    // refreshes every row; the save files are not touched here.
                                    mS = new GameSettings();
                                    save();
                                })
                                .setNegativeButton("Cancel", null)
                                .show());
        g2.add(reset.view);
        reset.headline.setTextColor(0xFFFFB4AB);
        reset.supporting.setText("Your saves stay");
        reset.supporting.setVisibility(View.VISIBLE);

        /* The sub-pages, in the row order above. */
        buildDisplay(mPages.add("Display"));
        buildTouch(mPages.add("Touch controls"));
        buildController(mPages.add("Controller"));
        buildSound(mPages.add("Sound"));
        buildSaves(mPages.add("Saves"));
        buildDebug(mPages.add("Debug"));
        // Called once every page exists.
        mPages.start();
    }

    /**
     * Upper-cases only the first character, e.g. "top" to "Top"; an empty string comes back as it
     * is.
     */
    private static String capital(String s) {
        return s.isEmpty() ? s :
                Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** A list row whose value is the current choice, opening a dialog of
     *  the choices. */
    private Ui.ListRow choice(Ui.Group group, String title, String[] values,
            IntSupplier get, IntConsumer set) {
        // The dialog marks the value get returns when it opens. A pick writes through set, saves
        // (which refreshes every row) and closes the dialog.
        Ui.ListRow row = row(group, -1, title, null, v ->
                new AlertDialog.Builder(this).setTitle(title)
                        .setSingleChoiceItems(values, get.getAsInt(), (d, w) -> {
                            set.accept(w);
                            save();
                            d.dismiss();
                        }).setNegativeButton("Cancel", null).show());
        // get has to return an index within values; indexOf's fallback to 0 keeps unknown stored
        // values in range.
        status(row, () -> values[get.getAsInt()]);
        return row;
    }

    /** The confirmation a pick earns before it replaces anything: the file
     *  names it would write (and the ones it will not), then Import. */
    private void confirmImport(SaveTools.Picked picked) {
        // SaveTools.read ran on a background thread, so the activity may already be closing; no
        // dialog is shown then.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        AlertDialog.Builder b;
        // Three cases: a read error, a Debug Export holding start and end sets, or plain save
        // files.
        if (picked.error != null) {
            b = new AlertDialog.Builder(this)
                    .setTitle("Nothing imported")
                    .setMessage(picked.error)
                    .setPositiveButton("OK", null);
        } else if (picked.isExport()) {
            /* A Debug Export carries the saves from both ends of its
             * session; either set can be imported. */
            List<String> names = new ArrayList<>();
            List<List<SaveTools.Found>> sets = new ArrayList<>();
            // The end set is listed before the start set. names and sets grow together, so item w
            // imports sets.get(w). When both sets are empty the dialog only offers Cancel.
            if (!picked.end.isEmpty()) {
                names.add("The saves at the session's end ("
                        + names(picked.end) + ")");
                sets.add(picked.end);
            }
            if (!picked.start.isEmpty()) {
                names.add("The saves at the session's start ("
                        + names(picked.start) + ")");
                sets.add(picked.start);
            }
            b = new AlertDialog.Builder(this)
                    .setTitle("Import from this Debug Export")
                    .setItems(names.toArray(new String[0]),
                            (d, w) -> doImport(sets.get(w)))
                    .setNegativeButton("Cancel", null);
        } else {
            // Lists the accepted file names, e.g. "Import SONIC2B__S01, SONIC2B__ALF?", and then
            // every refused name on its own line.
            String lead = "Import " + names(picked.saves) + "?";
            if (!picked.refused.isEmpty()) {
                lead += "\n\nSkipped:\n"
                        + String.join("\n", picked.refused);
            }
            b = new AlertDialog.Builder(this)
                    .setTitle("Import saves")
                    .setMessage(lead)
                    .setPositiveButton("Import",
                            (d, w) -> doImport(picked.saves))
                    .setNegativeButton("Cancel", null);
        }
        b.show();
    }

    /** The connected physical gamepads and joysticks. */
    private static List<InputDevice> connectedPads() {
        // Leaves out virtual devices. A device counts only when its sources carry every bit of the
        // gamepad or joystick source, the same test fromPad uses.
        List<InputDevice> pads = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d != null && !d.isVirtual()) {
                int s = d.getSources();
                if ((s & InputDevice.SOURCE_GAMEPAD)
                        == InputDevice.SOURCE_GAMEPAD
                        || (s & InputDevice.SOURCE_JOYSTICK)
                                == InputDevice.SOURCE_JOYSTICK) {
                    pads.add(d);
                }
            }
        }
        return pads;
    }

    /** What a slider reads out for accessibility: its value where Android
     *  can say so, its title otherwise. */
    private static void describe(SeekBar bar, TextView title, String value) {
        // setStateDescription exists from API 30 (R). Older versions get the title as the content
        // description, so the value itself is not read out there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bar.setStateDescription(value);
        } else {
            bar.setContentDescription(title.getText());
        }
    }

    /** Writes the chosen saves and reports what landed. */
    private void doImport(List<SaveTools.Found> saves) {
        // Writes on a background thread. The refresh afterwards updates rows such as the Saves
        // row's backup count before the result shows as a Toast.
        new Thread(() -> {
            String line;
            try {
                line = SaveTools.importSaves(this, saves);
            } catch (Exception e) {
                line = "Import failed: " + e.getMessage();
            }
            final String message = line;
            runOnUiThread(() -> {
                update();
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            });
        }, "save-import").start();
    }

    private int dp(float v) {
        return Ui.dp(this, v);
    }

    /** Opens the layout editor for one orientation. */
    private void editLayout(String orientation) {
        // The orientation string goes in the "sa2.orientation" extra, either "landscape" or
        // "portrait".
        startActivity(new Intent(this, Sa2LayoutActivity.class)
                .putExtra("sa2.orientation", orientation));
    }

    /** Greys an action the current state cannot do, leaving its label. */
    private static void enable(View v, boolean on) {
        v.setEnabled(on);
        // 0.38 alpha greys the view while keeping its label readable; disabling alone would not
        // change how it looks.
        v.setAlpha(on ? 1f : 0.38f);
    }

    /** Exports one session (null: the latest) and offers the ZIP to any app
     *  that takes one. The actions stay disabled while it runs. */
    private void export(File session) {
        // Both actions are greyed and the note reads "Exporting..." until the thread posts back;
        // updateDebug then greys or enables them from the sessions kept.
        enable(mExportLatest, false);
        enable(mExportPick, false);
        mDebugNote.setText("Exporting...");
        new Thread(() -> {
            // A null session means the latest one. The call runs off the UI thread.
            DebugExport.Result result = DebugExport.export(this, session);
            runOnUiThread(() -> {
                // Runs before the finishing check so the actions are re-enabled in every case; the
                // note it writes stays on error.
                updateDebug();
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (result.error != null) {
                    Toast.makeText(this, result.error, Toast.LENGTH_LONG).show();
                    return;
                }
                // Overwrites the note updateDebug just wrote, e.g. "Exported <session>: 12 files".
                mDebugNote.setText("Exported " + result.session + ": "
                        + result.entries + " files");
                try {
                    // The share sheet may have no receiver; that case is caught and told in a
                    // Toast.
                    startActivity(DebugExport.shareIntent(this, result.zip));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No app can take the export.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }, "debug-export").start();
    }

    /** Writes the visible saves into what the picker made. */
    private void exportSaves(Uri destination) {
        new Thread(() -> {
            String line;
            try {
                // Joins the names SaveTools.exportSaves returns, e.g. "Exported A, B."; any
                // exception becomes "Export failed: " plus its message.
                line = "Exported " + String.join(", ",
                        SaveTools.exportSaves(this, destination)) + ".";
            } catch (Exception e) {
                line = "Export failed: " + e.getMessage();
            }
            final String message = line;
            runOnUiThread(
                    () -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        }, "save-export").start();
    }

    private TextView footnote(LinearLayout page, String text) {
        TextView note = Ui.footnote(this, text);
        page.addView(note, Ui.full(dp(10)));
        return note;
    }

    private static boolean fromPad(KeyEvent event) {
        // A source carrying every bit of the pad or the joystick source, as in connectedPads, or
        // a gamepad key code counts, so a button is accepted even when its event reports only
        // one of the two. A keyboard shares a class bit with the pad, so a part match isn't one.
        int s = event.getSource();
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || KeyEvent.isGamepadButton(event.getKeyCode());
    }

    /** A card of rows, added to the page. */
    private Ui.Group group(LinearLayout page, boolean tag) {
        // The card is added with a dp(12) top margin; the main page passes true for tag and every
        // sub-page false.
        Ui.Group group = new Ui.Group(this, tag);
        page.addView(group.view, Ui.full(dp(12)));
        return group;
    }

    /**
     * Returns 0 when nothing matches, never -1, so an unknown or empty stored value reads as the
     * first entry and array reads by this index stay in range.
     */
    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Joins the found files' names with ", ", giving "" for an empty list.
     */
    private static String names(List<SaveTools.Found> saves) {
        List<String> names = new ArrayList<>();
        for (SaveTools.Found save : saves) {
            names.add(save.name);
        }
        return String.join(", ", names);
    }

    /** The remap lists' word for an output of NONE. */
    private static String outputName(String output) {
        // NONE is shown as "nothing"; any other output name is shown as it is.
        return "NONE".equals(output) ? "nothing" : output;
    }

    /** A pad button's position name, "LB" to "Left bumper (LB)". */
    private static String padPositionName(String button) {
        // PAD_NAMES is indexed like GameSettings.PAD_BUTTONS. A button not in that list comes back
        // unchanged.
        for (int i = 0; i < GameSettings.PAD_BUTTONS.length; i++) {
            if (GameSettings.PAD_BUTTONS[i].equals(button)) {
                return PAD_NAMES[i];
            }
        }
        return button;
    }

    /** Picks a kept backup and, once confirmed, restores the saves from it. */
    private void pickRestore() {
        // Checked before any dialog so an empty list gives a Toast instead of an empty dialog.
        List<File> backups = SaveTools.backups(SaveTools.backupRoot(this));
        if (backups.isEmpty()) {
            Toast.makeText(this, "No backups yet: one is made at every import.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String[] names = new String[backups.size()];
        for (int i = 0; i < names.length; i++) {
            // Counts the entries in each backup folder; a null listing, where the folder cannot be
            // read, counts as 0.
            File[] files = backups.get(i).listFiles();
            names[i] = backups.get(i).getName() + " (" + (files == null
                    ? 0 : files.length) + " saves)";
        }
        // Two steps: pick a backup, then confirm. The restore runs on a background thread using
        // the index captured from the first dialog.
        new AlertDialog.Builder(this).setTitle("Restore which backup?")
                .setItems(names, (d, which) ->
                        new AlertDialog.Builder(this)
                                .setTitle("Restore "
                                        + backups.get(which).getName())
                                .setMessage("The saves will become exactly "
                                        + "this backup's. The current saves "
                                        + "are backed up first.")
                                .setPositiveButton("Restore", (e, w) ->
                                        new Thread(() -> {
                                            String line;
                                            try {
                                                line = SaveTools.restore(this,
                                                        backups.get(which));
                                            } catch (Exception ex) {
                                                line = "Restore failed: "
                                                        + ex.getMessage();
                                            }
                                            final String message = line;
                                            runOnUiThread(() -> {
                                                update();
                                                Toast.makeText(this, message,
                                                        Toast.LENGTH_LONG).show();
                                            });
                                        }, "save-restore").start())
                                .setNegativeButton("Cancel", null).show())
                .setNegativeButton("Cancel", null).show();
    }

    /** Asks where the saves export goes, through the document picker. */
    private void pickExport() {
        // Asks for a ZIP with a suggested name from SaveTools.exportName(); the chosen document
        // comes back in onActivityResult under PICK_EXPORT.
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, SaveTools.exportName());
        try {
            startActivityForResult(create, PICK_EXPORT);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can save files.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** The touch or controller button remap. A negative index lists every
     *  button with what it sends; otherwise the outputs are offered for the
     *  button at that index. */
    private void pickMap(boolean touch, int which) {
        // For touch, every button's default is itself; for the pad, PAD_DEFAULTS gives each
        // PAD_BUTTONS entry's default at the same index. map is read now, when the dialog is
        // built.
        String[] buttons = touch ? GameSettings.TOUCH_BUTTONS
                : GameSettings.PAD_BUTTONS;
        String[] defaults = touch ? GameSettings.TOUCH_BUTTONS
                : GameSettings.PAD_DEFAULTS;
        String[] names = touch ? TOUCH_NAMES : PAD_NAMES;
        String map = touch ? mS.touchMap : mS.padMap;
        AlertDialog.Builder b;
        if (which < 0) {
            String[] rows = new String[buttons.length];
            for (int i = 0; i < buttons.length; i++) {
                // What buttons[i] sends now: its entry in the map string, or defaults[i] when the
                // map has none.
                String output = GameSettings.sends(map, buttons[i],
                        defaults[i]);
                rows[i] = names[i] + ": " + outputName(output);
            }
            b = new AlertDialog.Builder(this)
                    .setTitle(touch ? "Touch buttons" : "Controller buttons")
                    .setItems(rows, (d, w) -> pickMap(touch, w))
                    .setNeutralButton("Reset", (d, w) -> {
                        if (touch) {
                            mS.touchMap = "";
                        } else {
                            mS.padMap = "";
                        }
                        save();
                    })
                    .setNegativeButton("Close", null);
        } else {
            String[] items = new String[GameSettings.OUTPUTS.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = outputName(GameSettings.OUTPUTS[i]);
            }
            // The output the button sends now, marked in the list; an output missing from OUTPUTS
            // marks the first entry.
            int now = indexOf(GameSettings.OUTPUTS, GameSettings.sends(
                    map, buttons[which], defaults[which]));
            b = new AlertDialog.Builder(this)
                    .setTitle(names[which] + " sends")
                    .setSingleChoiceItems(items, now, (d, w) -> {
                        // Builds the new map string with this button's output changed, using the
                        // map, buttons and defaults read when the dialog opened.
                        String updated = GameSettings.withSend(map, buttons,
                                defaults, buttons[which], GameSettings.OUTPUTS[w]);
                        if (touch) {
                            mS.touchMap = updated;
                        } else {
                            mS.padMap = updated;
                        }
                        save();
                        d.dismiss();
                        // Goes back to the full list, rebuilt from the saved map, so the new
                        // output shows.
                        pickMap(touch, -1);
                    })
                    .setNegativeButton("Back", (d, w) -> pickMap(touch, -1));
        }
        b.show();
    }

    /** Which physical controller player 1 or player 2 uses. */
    private void pickPad(boolean second) {
        String who = second ? "Player 2" : "Player 1";
        // Player 2 has two options, player 1 three. The third, "All controllers together", is
        // stored only in padFirst.
        String[] options = second ? new String[] {
                "Automatic (in the order the game finds them)",
                "Press a button on the controller to use" } : new String[] {
                "Automatic (the first the game finds)",
                "Press a button on the controller to use",
                "All controllers together (one player)" };
        String current = second ? mS.padSecond : mS.padFirst;
        // An empty value marks Automatic (0), "ALL" marks all together (2), and any stored
        // controller marks Press a button (1).
        int checked = current.isEmpty() ? 0
                : "ALL".equals(current) ? 2 : 1;
        new AlertDialog.Builder(this)
                .setTitle(who + " controller")
                .setSingleChoiceItems(options, checked, (d, w) -> {
                    d.dismiss();
                    // Option 1 waits for a controller press. Every other option sets the value
                    // without asking.
                    if (w == 1) {
                        pressAButton(who + " controller",
                                "Press any button on the controller you want"
                                        + " to be " + who.toLowerCase(
                                        Locale.ROOT) + ".",
                                (event, pad) -> {
                                    String toast;
                                    int length = Toast.LENGTH_SHORT;
                                    // getDevice() can return null for the event, so nothing is
                                    // stored in that case.
                                    if (pad == null) {
                                        toast = "Android did not say which"
                                                + " controller that was.";
                                        // The failure message stays up longer.
                                        length = Toast.LENGTH_LONG;
                                    } else {
                                        // The stored value is built by GameSettings.padFirstFor
                                        // from the controller's vendor id, product id and name.
                                        String member = GameSettings
                                                .padFirstFor(pad.getVendorId(),
                                                        pad.getProductId(),
                                                        pad.getName());
                                        if (second) {
                                            mS.padSecond = member;
                                            mS.padSecondName = pad.getName();
                                            // If the other player already has this controller,
                                            // that player's choice is cleared, so one controller
                                            // never ends up set for both players.
                                            if (member.equals(mS.padFirst)) {
                                                mS.padFirst = "";
                                                mS.padFirstName = "";
                                            }
                                        } else {
                                            mS.padFirst = member;
                                            mS.padFirstName = pad.getName();
                                            if (member.equals(mS.padSecond)) {
                                                mS.padSecond = "";
                                                mS.padSecondName = "";
                                            }
                                        }
                                        save();
                                        toast = pad.getName() + " is "
                                                + who.toLowerCase(
                                                Locale.ROOT) + ".";
                                    }
                                    Toast.makeText(Sa2SettingsActivity.this,
                                            toast, length)
                                            .show();
                                });
                    } else {
                        if (second) {
                            mS.padSecond = "";
                            mS.padSecondName = "";
                        } else {
                            /* Automatic and All controllers are both stored
                             * as the first pad's value. */
                            mS.padFirst = w == 2 ? "ALL" : "";
                            mS.padFirstName = "";
                        }
                        save();
                    }
                })
                .setNeutralButton("Connected", (d, w) -> {
                    // One line per connected pad, with vendor and product ids as four hex digits
                    // each, e.g. ids 0x12 and 0x3456 give "(0012:3456)". OK reopens the player's
                    // controller dialog.
                    StringBuilder found = new StringBuilder();
                    for (InputDevice p : connectedPads()) {
                        found.append(p.getName())
                                .append(String.format(Locale.ROOT,
                                        " (%04x:%04x)\n", p.getVendorId(),
                                        p.getProductId()));
                    }
                    new AlertDialog.Builder(this)
                            .setTitle("Controllers connected now")
                            .setMessage(found.length() == 0 ? "None."
                                    : found.toString().trim())
                            .setPositiveButton("OK",
                                    (e, x2) -> pickPad(second)).show();
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /** Picks the resolution: the screen's own, then full screen where that
     *  differs, then the named line counts below the full picture. */
    private void pickResolution() {
        List<Integer> values = new ArrayList<>();
        int[] full = mS.fullPicture(mLong, mShort);
        // 0 means Screen and is always listed first.
        values.add(0);
        /* Full screen is listed on its own only when the screen setting
         * falls back to the game's own size. */
        if (full != null && mS.picture(mLong, mShort, 0) == null) {
            // full[1] is the full picture's line count. It is listed as its own entry only when
            // Screen falls back to the game's own size.
            values.add(full[1]);
        }
        for (int r : GameSettings.RESOLUTIONS) {
            // Skips 0, which is already listed, and every count at or above the full picture. With
            // full[1] of 1080, an entry of 1080 or more is left out, since it would add no detail.
            if (r == 0 || (full != null && r >= full[1])) {
                continue;
            }
            values.add(r);
        }
        List<String> names = new ArrayList<>();
        for (int r : values) {
            names.add(resolutionName(r));
        }
        // Marks the shown value; when it is not in the list, indexOf gives -1 and the first entry
        // is marked.
        int at = Math.max(0, values.indexOf(shownResolution()));
        new AlertDialog.Builder(this)
                .setTitle("Resolution")
                .setSingleChoiceItems(names.toArray(
                        new String[0]), at, (d, w) -> {
                    mS.resolution = values.get(w);
                    save();
                    d.dismiss();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Asks for save files or ZIPs to import, through the document picker. */
    private void pickSaves() {
        // Any type is allowed, because save files have no fixed MIME type, and several files may
        // be picked at once.
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(open, PICK_SAVES);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No app can pick files.", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /** Picks any kept session to export instead of the latest. */
    private void pickSession() {
        // Index 0 is labelled the latest, the same session updateDebug and export(null) treat as
        // the latest.
        List<File> sessions = DebugExport.sessions(this);
        String[] names = new String[sessions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = sessions.get(i).getName()
                    + (i == 0 ? " (latest)" : "");
        }
        new AlertDialog.Builder(this)
                .setTitle("Export which session?")
                .setItems(names, (d, w) -> export(sessions.get(w)))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static String placeName(int v) {
        // v comes from the slider in steps of 5 between 0 and 50: 0 is "top", 50 is "centre", 25
        // is "upper half (default)", and 10 gives "10% down".
        if (v <= 0) {
            return "top";
        }
        if (v >= 50) {
            return "centre";
        }
        if (v == 25) {
            return "upper half (default)";
        }
        return v + "% down";
    }

    /** A dialog that waits for a controller button press and hands it on. */
    private void pressAButton(String title, String message,
            BiConsumer<KeyEvent, InputDevice> done) {
        // Created rather than shown, so the key listener is in place before the dialog can take a
        // key.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnKeyListener((d, code, event) -> {
            // Keys that are not from a controller, and auto-repeats, return false so the dialog
            // handles them as usual; Back still closes it.
            if (!fromPad(event) || event.getRepeatCount() > 0) {
                return false;
            }
            // Acts on key down only. The matching key up is still consumed by the true below, so
            // it reaches nothing else.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                d.dismiss();
                // Dismissed before handing on, so a callback that opens the next dialog does not
                // stack it over this one.
                done.accept(event, event.getDevice());
            }
            return true;
        });
        dialog.show();
    }

    /** Gets a button assignment by pressing it; null lists the outputs. */
    private void pressMap(String target) {
        if (target == null) {
            // One row per output in PAD_DEFAULTS, named with PAD_NAMES at the same index.
            String[] rows = new String[GameSettings.PAD_DEFAULTS.length];
            for (int i = 0; i < rows.length; i++) {
                String where = "";
                for (int j = 0; j < GameSettings.PAD_BUTTONS.length; j++) {
                    // Finds the first pad button whose current output equals output i, so the row
                    // shows where that output sits now.
                    if (GameSettings.sends(mS.padMap,
                            GameSettings.PAD_BUTTONS[j],
                            GameSettings.PAD_DEFAULTS[j])
                            .equals(GameSettings.PAD_DEFAULTS[i])) {
                        where = GameSettings.PAD_BUTTONS[j];
                        break;
                    }
                }
                // "no button" when no pad button sends the output, e.g. after the map sends its
                // only button elsewhere.
                rows[i] = PAD_NAMES[i]
                        + (where.isEmpty() ? ": no button"
                                : ": " + padPositionName(where));
            }
            new AlertDialog.Builder(this)
                    .setTitle("Set a button by pressing it")
                    .setItems(rows, (d, w) -> pressMap(
                            GameSettings.PAD_DEFAULTS[w]))
                    .setNeutralButton("Reset", (d, w) -> {
                        mS.padMap = "";
                        save();
                    })
                    .setNegativeButton("Close", null)
                    .show();
            return;
        }
        pressAButton("Press a button for " + target,
                "Press the controller button you want to send " + target + ".",
                (event, pad) -> {
                    // Maps the pressed key code to a pad button name; null for keys that cannot be
                    // set this way, the triggers among them.
                    String position = GameSettings.padPosition(
                            event.getKeyCode());
                    if (position == null) {
                        Toast.makeText(this, "That button can't be set this"
                                        + " way (triggers are set from the"
                                        + " list).", Toast.LENGTH_LONG).show();
                    } else {
                        // assignPadButton returns the map string with that button sending target.
                        mS.padMap = GameSettings.assignPadButton(mS.padMap,
                                position, target);
                        save();
                    }
                    // Back to the list whether or not anything was stored, so the next output can
                    // be set.
                    pressMap(null);
                });
    }

    /** One resolution's name with the picture it would show beside it. */
    private String resolutionName(int r) {
        // picture() with an explicit resolution; null means this choice keeps the game's own
        // 1280x720.
        int[] dims = mS.picture(mLong, mShort, r);
        if (dims == null) {
            return "The game's own (1280x720)";
        }
        // 0 is Screen; it shows the size it gives, e.g. "Screen (2400x1080)".
        if (r == 0) {
            return "Screen (" + size(dims) + ")";
        }
        int[] full = mS.fullPicture(mLong, mShort);
        // A count at or above the full picture's lines is named Full screen rather than by its
        // number.
        if (full != null && r >= full[1]) {
            return "Full screen (" + size(dims) + ")";
        }
        return r + " lines (" + size(dims) + ")";
    }

    private Ui.ListRow row(Ui.Group group, int badge, String title, View trailing,
            View.OnClickListener click) {
        // A negative badge number gives a row with no badge. The second line starts empty and
        // status() fills it.
        Ui.ListRow row = new Ui.ListRow(this,
                badge < 0 ? null : Ui.badge(this, badge), title, "", trailing, click);
        group.add(row.view);
        return row;
    }

    private void save() {
        // The single path for every edit: writes mS, then redraws every row.
        mS.save(this);
        update();
    }

    private void section(LinearLayout page, String title) {
        // Headings get a dp(28) top margin, more than cards, to set sections apart.
        page.addView(Ui.heading(this, title), Ui.full(dp(28)));
    }

    /** The value the Resolution row names and the picker marks: a stored
     *  value at or above full screen reads as Screen, or as full screen
     *  where Screen falls back to the game's own size. */
    private int shownResolution() {
        int[] full = mS.fullPicture(mLong, mShort);
        // A stored value at or above the full picture's lines shows as Screen (0), or as full[1]
        // when Screen falls back. With full[1] of 1080, a stored 1440 becomes 0 or 1080, matching
        // an entry pickResolution lists.
        if (full != null && mS.resolution >= full[1]) {
            return mS.picture(mLong, mShort, 0) == null ? full[1] : 0;
        }
        return mS.resolution;
    }

    private String size(int[] dims) {
        return dims[0] + "x" + dims[1];
    }

    private Ui.SliderRow slider(Ui.Group group, String title, int min, int max, int step,
            IntSupplier get, IntConsumer set, IntFunction<String> label) {
        Ui.SliderRow row = new Ui.SliderRow(this, title);
        /* The bar moves in whole steps. */
        row.bar.setMax((max - min) / step);
        row.bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar b, int p, boolean user) {
                // user is false for setProgress from a refresher, and mUpdating is also checked,
                // so only a drag or key on the bar stores a value.
                if (user && !mUpdating) {
                    // Position p stores min + p × step, e.g. 50 + 3 × 10 = 80.
                    set.accept(min + p * step);
                    // Saves on every step change while dragging, not only when the drag ends.
                    save();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar b) {}
            @Override
            public void onStopTrackingTouch(SeekBar b) {}
        });
        group.add(row.view);
        mRefresh.add(() -> {
            int v = get.getAsInt();
            row.value.setText(label.apply(v));
            // Integer division rounds a value off the step grid down: 57 in 50 to 200 by 10 gives
            // position 0, while the label still reads 57%.
            row.bar.setProgress((v - min) / step);
            // Uses the same label text as the value view, for accessibility services.
            describe(row.bar, row.title, label.apply(v));
        });
        return row;
    }

    /** A row whose value text is live; empty text hides its line. */
    private void status(Ui.ListRow row, Supplier<String> text) {
        // Runs on every update. text must not return null, since the result is checked with
        // isEmpty().
        mRefresh.add(() -> {
            String value = text.get();
            row.supporting.setText(value);
            // An empty string removes the line from the layout (GONE) rather than leaving a blank
            // gap.
            row.supporting.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    private Ui.ListRow switchRow(Ui.Group group, int badge, String title,
            Supplier<String> supporting, BooleanSupplier get, Consumer<Boolean> set) {
        Switch value = Ui.switchStyle(this, "");
        // The switch has no text of its own, so the title is its accessibility label.
        value.setContentDescription(title);
        value.setOnCheckedChangeListener((b, checked) -> {
            // The refresher below fires this listener through setChecked; the guard stops that
            // from saving and refreshing again.
            if (mUpdating) {
                return;
            }
            set.accept(checked);
            save();
        });
        // Tapping anywhere on the row toggles the switch, which goes through the listener above.
        Ui.ListRow row = row(group, badge, title, value, v -> value.toggle());
        mRefresh.add(() -> value.setChecked(get.getAsBoolean()));
        // A null supporting supplier leaves the row with one line.
        if (supporting != null) {
            status(row, supporting);
        }
        return row;
    }

    private int tweaksOn() {
        int on = 0;
        // Counts only names listed in TWEAKS, so other entries in tweaksOn, if any, do not raise
        // the count.
        for (GameSettings.Tweak t : GameSettings.TWEAKS) {
            if (mS.tweaksOn.contains(t.name)) {
                on++;
            }
        }
        return on;
    }

    private void update() {
        // Set for the whole pass so switch listeners fired by setChecked return early.
        mUpdating = true;
        for (Runnable r : mRefresh) {
            r.run();
        }
        mUpdating = false;
    }

    /** The Debug page's status and greyness, from the kept sessions:
     *  export is offered only where an export can happen. */
    private void updateDebug() {
        // Null until buildDebug has run; the guard keeps this safe to call at any point.
        if (mDebugNote == null) {
            return;
        }
        List<File> sessions = DebugExport.sessions(this);
        mDebugNote.setText(sessions.isEmpty()
                ? "No session yet: play once first."
                : "Latest session: " + sessions.get(0).getName()
                        + " (" + sessions.size() + " kept)");
        // Export latest needs at least one session; export another needs more than one, since a
        // single session is already the latest.
        enable(mExportLatest, !sessions.isEmpty());
        enable(mExportPick, sessions.size() > 1);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or a result with no data does nothing.
        if (result != RESULT_OK || data == null) {
            return;
        }
        // The export destination is a single document URI.
        if (request == PICK_EXPORT && data.getData() != null) {
            exportSaves(data.getData());
            return;
        }
        if (request != PICK_SAVES) {
            return;
        }
        /* Several picks come as clip data, a single one as the data URI;
         * both shapes are read. */
        List<Uri> uris = new ArrayList<>();
        // Several picks arrive as clip data and one pick as the data URI; both end up in the same
        // list.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            return;
        }
        // Reading the picked files runs on a background thread; confirmImport then shows its
        // dialog on the UI thread.
        new Thread(() -> {
            SaveTools.Picked picked = SaveTools.read(this, uris);
            runOnUiThread(() -> confirmImport(picked));
        }, "save-import-read").start();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mS = GameSettings.load(this);
        // The screen size is read once. Without it, 1920 by 1080 is assumed for every size shown.
        int[] d = GameSettings.screen(this);
        mLong = d != null ? d[0] : 1920;
        mShort = d != null ? d[1] : 1080;
        // Views are built first; update() then fills every value from mS.
        buildUi();
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* Reload, so changes saved by the screens opened from here show. */
        mS = GameSettings.load(this);
        update();
        // Refreshes the Debug page's note and greys its actions from the sessions kept now.
        updateDebug();
    }
}
