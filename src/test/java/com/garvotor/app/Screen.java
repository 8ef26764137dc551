/*
 * Test helpers that act on live activities and on Robolectric's latest alert dialog the way a user
 * would. Every action ends by idling the main looper, so work posted by a click, a pick or Back
 * has run before the next assertion. dialog always means the most recently shown dialog, so a
 * helper works on whichever one the last action opened.
 */
package com.garvotor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowAlertDialog;


/** What a user does on the settings screens: taps rows, picks dialog items, presses Back. */
final class Screen {
    private Screen() {}

    static String text(Activity activity) {
        return Host.text(activity.getWindow().getDecorView());
    }

    static void tap(Activity activity, String text) {
        Host.find(activity.getWindow().getDecorView(), text).performClick();
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the open dialog's first list item that starts with {@code start}. */
    static void pick(String start) {
        // dialog() is read again for the click; it is the same dialog as long as nothing opens in
        // between.
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(start)) {
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        // Failing with the full item list makes a wrong label easy to spot.
        fail("no item \"" + start + "\" in " + java.util.Arrays.toString(items));
    }

    static void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    static void back(Activity activity) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one time, as a quick press.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            activity.dispatchKeyEvent(new KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0));
        idle();
    }

    /** The first shown view of a class below a view, in tree order. */
    static <T extends View> T first(View root, Class<T> type) {
        // A hidden view ends the search below it, so children of a hidden group are never returned
        // even when they are visible.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first, children in index order: the first match in a branch wins over
                // later siblings.
                T hit = first(((ViewGroup) root).getChildAt(i), type);
                if (hit != null) return hit;
            }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
