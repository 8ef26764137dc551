package com.garvotor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tweak list, its own screen.  Every group is a row that opens a page of its own,
 * with a search over all tweaks and a row to suggest a new one.
 */
public class Sa2TweaksActivity extends Activity {
    static final String TWEAK_FORM = "https://github.com/sample-maker/sample-port/issues/new?template=tweak_request.yml";

    private Button mTurnOff;
    private Ui.Pages mPages;
    private Ui.Group mGroups;
    private TextView mCount;
    private GameSettings mS;

    // Keyed by tweak name: each tweak has a row on its group page and another in the
    // search results, and update() needs them all.
    private final Map<String, List<Switch>> mSwitches = new HashMap<>();
    // Rerun on every update: the group counts and the Chao boosts row.
    private final List<Runnable> mRefresh = new ArrayList<>();

    /** One flat row per tweak name, shown under the search field. */
    private final Map<String, View> mResults = new HashMap<>();
    private Ui.Group mResultGroup;
    private TextView mNoMatch;
    private Ui.ListRow mSuggest;

    // Kept lowercased: the filter runs on every keystroke and should not re-case
    // the same query each time.
    private String mQuery = "";
    private String mTyped = "";

    // Set while update() syncs the switches, so their listeners ignore it.
    private boolean mUpdating;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        mS = GameSettings.load(this);
        buildUi();
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload, in case the settings changed while this screen was hidden.
        mS = GameSettings.load(this);
        update();
    }

    /** Turn on every Chao boost at once. */
    private void applyChaoBoosts() {
        mS.tweaksOn.addAll(Arrays.asList(GameSettings.CHAO_BOOSTS));
        save();
    }

    private void buildUi() {
        // The long text given here is swapped for a short label below, while the full wording is
        // kept for screen readers.
        mTurnOff = Ui.button(this, "Turn every tweak off", v -> confirmTurnOff());
        Ui.style(mTurnOff, 4);
        mTurnOff.setText("Turn all off");
        mTurnOff.setContentDescription("Turn every tweak off");

        Ui.Column home = new Ui.Column(this, dp(640));
        home.setPadding(dp(16), 0, dp(16), dp(40));
        mPages = new Ui.Pages(this, "Tweaks", home, mTurnOff);

        mCount = Ui.text(this, "", 5, Ui.MUTED);
        mCount.setPadding(dp(16), 0, dp(16), 0);
        home.addView(mCount, Ui.full(dp(4)));

        Ui.SearchField search = new Ui.SearchField(this, "Search tweaks");
        search.edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int e) {}
            @Override public void onTextChanged(CharSequence s, int a, int c, int e) {}
            @Override public void afterTextChanged(Editable s) {
                mTyped = s.toString().trim();
                // Locale.ROOT keeps case folding the same on every device locale, matching the
                // lowercased labels in filter().
                mQuery = mTyped.toLowerCase(Locale.ROOT);
                filter();
            }
        });
        home.addView(search.view, Ui.full(dp(16)));

        mNoMatch = Ui.text(this, "No tweak does that yet. You can suggest it below.",
                5, Ui.MUTED);
        mNoMatch.setPadding(dp(16), 0, dp(16), 0);
        mNoMatch.setVisibility(View.GONE);
        home.addView(mNoMatch, Ui.full(dp(24)));

        // Problems found while grouping the tweaks are only logged.
        List<String> stale = new ArrayList<>();
        List<GameSettings.TweakGroup> groups = GameSettings.tweakGroups(
                GameSettings.TWEAK_GROUPS, GameSettings.TWEAKS, stale);
        for (String name : stale) {
            Log.w("garvotor", "sa2 tweaks screen: " + name);
        }

        // Every tweak in one flat list.  Built now, shown only while something is typed.
        mResultGroup = new Ui.Group(this, false);
        mResultGroup.view.setVisibility(View.GONE);
        home.addView(mResultGroup.view, Ui.full(dp(16)));

        // The groups themselves: the count and the group's icon on each row, and
        // opening a group slides into a page of its own.
        mGroups = new Ui.Group(this, true);
        home.addView(mGroups.view, Ui.full(dp(16)));

        for (GameSettings.TweakGroup g : groups) {
            Ui.ListRow row = new Ui.ListRow(this, Ui.badge(this, icon(g.heading)), g.heading,
                    "", Ui.chevron(this), v -> mPages.open(g.heading));
            mGroups.add(row.view);

            // This runs on every update(), so group counts follow each toggle without rebuilding
            // rows.
            mRefresh.add(() -> {
                int on = on(g.tweaks);
                // For example, 3 of a group's 7 tweaks on reads "3 of 7 on"; none on reads "7
                // tweaks, all off".
                row.supporting.setText(on == 0
                        ? g.tweaks.size() + " tweaks, all off"
                        : on + " of " + g.tweaks.size() + " on");
                row.supporting.setVisibility(View.VISIBLE);
            });

            Ui.Column c = mPages.add(g.heading);

            TextView note = Ui.text(this,
                    "Tap a note to read all of it. Changes apply the next time the game starts.",
                    5, Ui.MUTED);
            note.setPadding(dp(16), 0, dp(16), 0);
            c.addView(note, Ui.full(dp(4)));

            Ui.Group cell = new Ui.Group(this, false);
            c.addView(cell.view, Ui.full(dp(16)));

            for (GameSettings.Tweak t : g.tweaks) {
                // tweakRow is called twice per tweak because a view can have only one parent. The
                // group page and the search list each need their own row.
                cell.add(tweakRow(t));
                View flat = tweakRow(t);
                // A tweak listed in more than one group keeps only its last flat row here. The
                // earlier one stays in the result group, but filter() never shows it.
                mResults.put(t.name, flat);
                mResultGroup.add(flat);
            }

            // The heading must match exactly for the boost row to appear, just as icon() matches
            // headings exactly.
            if ("Chao".equals(g.heading)) {
                // The stats and the Rings are turned on together, by one row.
                Ui.ListRow boost = new Ui.ListRow(this, "Turn on the Chao boosts",
                        "Chao stats x5 and Rings over time in Chao World together, "
                        + "after a backup", null, v -> chaoBoosts());
                cell.add(boost.view);

                // The boost row is disabled only when every Chao boost is already on. If just some
                // are on, it still adds the missing ones.
                mRefresh.add(() -> boost.setEnabled(
                        !mS.tweaksOn.containsAll(Arrays.asList(GameSettings.CHAO_BOOSTS))));
            }
        }

        // Last: the suggest row, whose label takes what was typed.
        Ui.Group suggest = new Ui.Group(this, true);
        // The click reads mTyped at tap time, not when the row is built, so the form gets the
        // current query.
        mSuggest = new Ui.ListRow(this, Ui.badge(this, 28),
                "Suggest a tweak", "", null, v -> suggest(mTyped));
        suggest.add(mSuggest.view);
        home.addView(suggest.view, Ui.full(dp(16)));
        // Called once here so the row has its default label before anything is typed.
        suggestText();

        // Started only after every group page has been added to the pages.
        mPages.start();
    }

    /**
     * Ask before turning on the Chao boosts.  They write to the save game, so a backup
     * is offered first; if that backup fails, the boosts stay off.
     */
    private void chaoBoosts() {
        new AlertDialog.Builder(this)
            .setTitle("Turn on the Chao boosts?")
            .setMessage("This turns on \"Chao stats x5\" and \"Rings over time in Chao World\". "
                + "The stat points and rings they add are written to your save and stay "
                + "when you turn the boosts off. You can back up your saves first, then "
                + "restore that backup to undo it.")
            .setPositiveButton("Back up, then turn on", (d, w) -> {
                // The backup runs off the main thread, so the dialog and screen stay responsive
                // while saves are copied.
                new Thread(() -> {
                    String msg;
                    boolean backedUp;
                    try {
                        msg = SaveTools.backupNow(this);
                        backedUp = true;
                    } catch (Exception e) {
                        backedUp = false;
                        msg = "No backup was made (" + e.getMessage()
                            + "), so the Chao boosts stay off.";
                    }
                    // These are copied into finals because the lambda below cannot capture the
                    // reassigned locals.
                    final String done = msg;
                    final boolean ok = backedUp;
                    // The toast and the settings change both have to happen on the UI thread,
                    // since save() updates views.
                    runOnUiThread(() -> {
                        Toast.makeText(this, done, Toast.LENGTH_LONG).show();
                        // The boosts are applied only when the backup did not throw. After a
                        // failed backup they stay off.
                        if (ok) applyChaoBoosts();
                    });
                }, "save-backup").start();
            })
            .setNeutralButton("Turn on", (d, w) -> applyChaoBoosts())
            .setNegativeButton("Cancel", null)
            .show();
    }

    /** Confirm before turning every tweak off. */
    private void confirmTurnOff() {
        new AlertDialog.Builder(this)
            .setMessage("Turn every tweak off, so the game plays as it was made?")
            .setPositiveButton("Turn off", (d, w) -> {
                Log.i("garvotor", "sa2 host tweaks: vanilla: every tweak turned off"
                    + " on the Tweaks screen (were " + mS.tweaksOff() + ")");
                save();
            })
            .setNegativeButton("Cancel", null).show();
    }

    private int dp(float d) { return Ui.dp(this, d); }

    private void filter() {
        // An empty query hides every result row and the no-match note, and brings the groups back.
        boolean filtering = !mQuery.isEmpty();
        int matched = 0;
        for (GameSettings.Tweak t : GameSettings.TWEAKS) {
            View r = mResults.get(t.name);
            // Tweaks that ended up in no group have no result row, so the search skips them.
            if (r == null) continue;
            // Contains rather than starts-with, on the label or the description.
            boolean hit = filtering && (
                t.label.toLowerCase(Locale.ROOT).contains(mQuery)
                || t.description.toLowerCase(Locale.ROOT).contains(mQuery));
            // Every row is shown or hidden on each pass. That way a row matched by an earlier
            // query does not linger.
            mResultGroup.show(r, hit);
            if (hit) matched++;
        }
        // Show the result group only when something is there to show.
        mResultGroup.view.setVisibility(filtering && matched > 0 ? View.VISIBLE : View.GONE);
        // The groups are hidden while searching.
        mGroups.view.setVisibility(filtering ? View.GONE : View.VISIBLE);
        mNoMatch.setVisibility(filtering && matched == 0 ? View.VISIBLE : View.GONE);
        suggestText();
    }

    /** The badge icon for a group heading. */
    private static int icon(String heading) {
        switch (heading) {
        case "Gameplay and assists": return 22;
        case "Controls":             return 8;
        case "Story and presentation": return 23;
        case "Audio":                return 9;
        case "Chao":                 return 24;
        case "Fixes":                return 25;
        default:                     return 26;
        }
    }

    private int on(List<GameSettings.Tweak> g) {
        int on = 0;
        for (GameSettings.Tweak t : g) {
            if (mS.tweaksOn.contains(t.name)) on++;
        }
        return on;
    }

    /**
     * Open or close a note in place, animating the rows below as it grows or shrinks.
     */
    private static void openNote(Ui.ListRow row, boolean open) {
        TextView note = row.supporting;
        // A note counts as open whenever its line limit is anything but 2, so this returns early
        // when the note is already in the asked-for state and no transition is started.
        if ((note.getMaxLines() != 2) == open) return;
        // The transition animates the row's siblings through their shared parent. A row not yet
        // attached to a ViewGroup just changes size without animating.
        if (row.view.getParent() instanceof ViewGroup) {
            ChangeBounds grow = new ChangeBounds();
            grow.setDuration(250);
            grow.setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f));
            TransitionManager.beginDelayedTransition((ViewGroup) row.view.getParent(), grow);
        }
        // Integer.MAX_VALUE lifts the line limit, so the whole note shows.
        note.setMaxLines(open ? Integer.MAX_VALUE : 2);
        note.setEllipsize(open ? null : TextUtils.TruncateAt.END);
    }

    private void save() {
        mS.save(this);
        // Every save is followed by update(), so counts, switches and the turn-off button follow
        // the stored state.
        update();
    }

    /**
     * Open the tweak request form in the browser, filled in with the typed idea when
     * there is one.
     */
    private void suggest(String idea) {
        String url = TWEAK_FORM;
        try {
            // With nothing typed, the bare form opens with no title or idea filled in.
            if (!idea.isEmpty()) {
                // Both values are URL-encoded, so spaces, ampersands and quotes in the typed text
                // cannot break the query string.
                url += "&title=" + URLEncoder.encode("[Tweak] " + idea, "UTF-8")
                     + "&idea=" + URLEncoder.encode(idea, "UTF-8");
            }
        }
        catch (UnsupportedEncodingException e) { /* cannot happen */ }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (ActivityNotFoundException e) {
            // Nothing can open the link, so show it instead.
            Toast.makeText(this, url, Toast.LENGTH_LONG).show();
        }
    }

    /** The suggest row folds what was typed into its own label. */
    private void suggestText() {
        boolean typed = !mTyped.isEmpty();
        mSuggest.headline.setText(typed ? "Suggest \u201c" + mTyped + "\u201d" : "Suggest a tweak");
        mSuggest.supporting.setText(typed
            ? "Opens a tweak idea on GitHub with this filled in"
            : "Tell us what you'd like to turn on. Opens a form on GitHub.");
        mSuggest.supporting.setVisibility(View.VISIBLE);
    }

    /** One toggle as a row: the heading, then what it does in plain language. */
    private View tweakRow(GameSettings.Tweak t) {
        Switch sw = Ui.switchStyle(this, "");
        sw.setContentDescription(t.label);
        // Each tweak name collects two switches: one on its group page and one in the search
        // results. Both must be kept in step by update().
        mSwitches.computeIfAbsent(t.name, k -> new ArrayList<>()).add(sw);

        // Tapping anywhere on the row flips it.
        // Built before the listener, because the listener opens the note after each change.
        Ui.ListRow row = new Ui.ListRow(this, t.label, t.description, sw, v -> sw.toggle());

        // Notes show two lines until tapped.
        TextView note = row.supporting;
        note.setMaxLines(2);
        note.setEllipsize(TextUtils.TruncateAt.END);
        note.setOnClickListener(v -> openNote(row, note.getMaxLines() == 2));

        sw.setOnCheckedChangeListener((b, on) -> {
            // update() calls setChecked on every switch, which fires this listener. Without this
            // guard, each sync would save again and recurse through update().
            if (mUpdating) return;
            if (on) mS.tweaksOn.add(t.name);
            else mS.tweaksOn.remove(t.name);
            save();
            // The note is opened after every real change, so the user reads what they just turned
            // on or off.
            openNote(row, true);
        });
        return row.view;
    }

    private void update() {
        mUpdating = true;
        // Only names in TWEAKS are counted. Other entries in tweaksOn do not affect the total or
        // the turn-off button.
        int total = GameSettings.TWEAKS.length, on = 0;
        for (GameSettings.Tweak t : GameSettings.TWEAKS) if (mS.tweaksOn.contains(t.name)) on++;
        mCount.setText(on == 0
            ? "All " + total + " tweaks are off. Each changes the game only once you turn it on."
            : on + " of " + total + " tweaks on. Changes apply the next time the game starts.");

        // Every switch for a name is set, both the page row and the search row.
        for (Map.Entry<String, List<Switch>> e : mSwitches.entrySet()) {
            for (Switch s : e.getValue()) s.setChecked(mS.tweaksOn.contains(e.getKey()));
        }
        for (Runnable r : mRefresh) r.run();
        mTurnOff.setEnabled(on > 0);
        // INVISIBLE rather than GONE keeps the button's space in the bar, so the title does not
        // shift as it appears and disappears.
        mTurnOff.setVisibility(on > 0 ? View.VISIBLE : View.INVISIBLE);
        mUpdating = false;
    }
}
