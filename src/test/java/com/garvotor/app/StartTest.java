/*
 * Starts the app as a new process would: it resets Entry's static flags, runs Application.onCreate
 * again, then opens the setup screen and checks the first-run text, the logs left by the failing
 * update check and a toast that appears 800 ms later.
 */
package com.garvotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theLauncherOpensOnItsFirstRunStepsAfterTheUpdateCheck() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric creates the Application class that the manifest names, so this proves the
        // manifest points at Entry.
        assertEquals(org.lorvolin.opensa2a6.Entry.class, app.getClass());
        // Entry registers once per process through static flags, which outlive Robolectric's
        // per-test Application: clear them so this test's Application registers as a new
        // process's would.
        for (String flag : new String[] {"registered", "shown"}) {
            java.lang.reflect.Field f = org.lorvolin.opensa2a6.Entry.class.getDeclaredField(flag);
            f.setAccessible(true);
            // The fields are static, so the receiver is null; setBoolean fails if either field is
            // not a boolean.
            f.setBoolean(null, false);
        }
        // Robolectric already ran onCreate before the test while the flags could still be set from
        // an earlier test, so it is called again with them cleared.
        app.onCreate();
        Host.nativePrograms();

        ActivityController<Sa2SetupActivity> setup =
                Robolectric.buildActivity(Sa2SetupActivity.class).setup();
        // Gives the window focus, as the launcher gets on a real start, before the screen is read.
        setup.windowFocusChanged(true);
        String screen = Host.text(setup.get().getWindow().getDecorView());
        assertTrue(screen, screen.contains("First run: this app needs your own copy"));
        assertTrue(screen, screen.contains("Choose game ZIP"));
        assertTrue(ShadowLog.getLogsForTag("AV-OPENSA2").get(0).msg.contains("Update check unavailable"));
        // The update check throws UnsupportedOperationException, and that throwable is logged
        // under this tag.
        assertTrue(ShadowLog.getLogsForTag("AV-PORT-135330").get(0).throwable
                instanceof UnsupportedOperationException);

        // Advances the main looper past the toast's delay; it is not shown before that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals("MODSITE.EXAMPLE", ShadowToast.getTextOfLatestToast());
    }
}
