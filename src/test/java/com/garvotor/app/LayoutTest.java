/*
 * Drives the touch-layout editor the way a player reaches it, from Settings through the landscape
 * layout row, on an 800x360dp landscape screen, and checks what a drag leaves in the saved
 * settings. openFromSettings yields a live editor, area picks its drawing view, and drag feeds
 * that view one touch gesture. read then recomputes where touchLayout places the groups from the
 * stored settings at that view's size, so every check compares against what was saved rather than
 * against the editor's own state.
 */
package com.garvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class LayoutTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Opens the editor from the Settings row, as the player does. */
    private ActivityController<Sa2LayoutActivity> openFromSettings() {
        Sa2SettingsActivity settings = Robolectric.buildActivity(Sa2SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        Host.find(screen, "Touch controls").performClick();
        Host.find(screen, "Landscape layout").performClick();
        // The row starts the editor by intent, so the test takes that intent and builds the editor
        // from it, keeping its extras.
        Intent edit = shadowOf(settings).getNextStartedActivity();
        assertEquals("landscape", edit.getStringExtra("sa2.orientation"));
        return Robolectric.buildActivity(Sa2LayoutActivity.class, edit).setup();
    }

    /** Where touchLayout puts the groups on the editor's area, from the saved landscape layout. */
    private GameSettings.TouchLayout read(View area) {
        GameSettings s = GameSettings.load(app);
        int[] picture = s.frame(area.getWidth(), area.getHeight());
        return GameSettings.touchLayout(area.getWidth(), area.getHeight(), picture[0], picture[1],
                s.touchSize / 100f, s.pictureAnchor(), 0, s.layoutLandscape, s.layoutPortrait);
    }

    private static View area(ActivityController<Sa2LayoutActivity> editor) {
        return ((ViewGroup) editor.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void drag(View area, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // One down, one move and one up that share a down time make a single gesture; the move
        // jumps straight to the target 50 ms after the down.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void aDraggedGroupIsSavedWhereItWasDroppedAndItsDefaultPlaceSavesNothing() {
        ActivityController<Sa2LayoutActivity> editor = openFromSettings();
        View area = area(editor);
        GameSettings.TouchLayout before = read(area);
        // Group 1 is to be dropped 200 pixels left of, and 60 pixels above, where the layout first
        // placed it.
        float x = before.x[1] - 200, y = before.y[1] - 60;
        drag(area, before.x[1], before.y[1], x, y);
        // Ending the editor makes sure its save has landed before the settings are read again.
        editor.pause().stop().destroy();

        String saved = GameSettings.load(app).layoutLandscape;
        assertNotEquals("", saved);
        GameSettings.TouchLayout after = read(area);
        // Within one pixel, group 1 sits at the drop point and group 0 stays where it was, so a
        // drag moves only the group under the finger.
        assertEquals(x, after.x[1], 1f);
        assertEquals(y, after.y[1], 1f);
        assertEquals(before.x[0], after.x[0], 1f);

        editor = openFromSettings();
        area = area(editor);
        // Dragging back to dx[1], dy[1] of the first reading and then only pausing must leave the
        // landscape layout empty: a pause is enough to save, and a group at that place stores
        // nothing.
        drag(area, x, y, before.dx[1], before.dy[1]);
        editor.pause();
        assertEquals("", GameSettings.load(app).layoutLandscape);
    }
}
