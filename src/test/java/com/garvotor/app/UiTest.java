/*
 * Checks navigation in two screens: Settings, where a row opens its page and back or the arrow
 * returns to the home list, and Tweaks, where the search field replaces the group list with
 * matching tweaks.
 */
package com.garvotor.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    @Test
    public void aSettingsRowOpensItsPageAndBackReturnsHomeThenLeaves() {
        Sa2SettingsActivity settings = Robolectric.buildActivity(Sa2SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        // The lines start with the bar's arrow and the title, so startsWith pins what sits at the
        // top of the screen.
        assertTrue(Host.text(screen).startsWith("\u2190\nGame settings\nChanges apply"));
        Host.find(screen, "Sound").performClick();
        String page = Host.text(screen);
        assertTrue(page, page.startsWith("\u2190\nSound\nMusic\n100%\n"));
        assertFalse(page, page.contains("Reset all settings"));

        // Back on a page only returns to the home list; a second back on the home list finishes
        // the activity.
        Screen.back(settings);
        assertTrue(Host.text(screen).contains("Reset all settings"));
        assertFalse(settings.isFinishing());
        Host.find(screen, "Display").performClick();
        // The bar's arrow acts like back when a page is open.
        Host.find(screen, "\u2190").performClick();
        assertTrue(Host.text(screen).startsWith("\u2190\nGame settings\n"));
        Screen.back(settings);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aTweaksSearchHidesTheGroupsAndShowsTheMatches() {
        Sa2TweaksActivity tweaks = Robolectric.buildActivity(Sa2TweaksActivity.class).setup().get();
        View screen = tweaks.getWindow().getDecorView();
        assertTrue(Host.text(screen).contains("Gameplay and assists"));
        EditText search = Screen.first(screen, EditText.class);
        // The search matches "Infinite lives" from lower-case text and offers to suggest the text
        // as typed.
        search.setText("infinite lives");
        String found = Host.text(screen);
        assertFalse(found, found.contains("Gameplay and assists"));
        assertTrue(found, found.contains("Infinite lives"));
        assertTrue(found, found.contains("Suggest \u201cinfinite lives\u201d"));
        search.setText("no such tweak here");
        assertTrue(Host.text(screen).contains("No tweak does that yet."));
    }
}
