/*
 * Registers one lifecycle listener per process and, when the activity class
 * "com.garvotor.app.Sa2SetupActivity" resumes, calls s.g on it and then shows a long toast once
 * that activity has window focus. The static fields are shared by every Entry: registered blocks
 * double registration, shown limits the toast to once per process, and current holds the resumed
 * target so a pending check stops after pause, stop or destroy clears it.
 */
package org.lorvolin.opensa2a6;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.s;

import java.lang.ref.WeakReference;

public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {
    private static boolean registered;
    private static boolean shown;
    private static WeakReference<Activity> current = new WeakReference<>(null);

    @Override public void onCreate() { super.onCreate(); install(this); }

    public static void install(Application application) {
        if (!registered) {
            // A fresh Entry is registered rather than the caller, so install works for any
            // Application.
            application.registerActivityLifecycleCallbacks(new Entry());
            registered = true;
        }
    }

    @Override public void onActivityResumed(final Activity activity) {
        if (!activity.getClass().getName().equals("com.garvotor.app.Sa2SetupActivity")) return;
        current = new WeakReference<>(activity);
        // A RuntimeException from s.g is logged and swallowed so the toast is still scheduled.
        try { s.g(activity); } catch (RuntimeException e) { Log.w("AV-OPENSA2", "Update check unavailable", e); }

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            // Each resume gets its own counter; the last try is at 700 + 20 × 250 = 5700 ms.
            int retries;
            @Override public void run() {
                // Identity check: a later resume or forget replaces current, ending this runnable.
                if (shown || current.get() != activity || activity.isFinishing() || activity.isDestroyed()) return;
                // Wait for window focus, polling up to 20 more times before giving up.
                if (!activity.hasWindowFocus()) {
                    if (retries++ < 20) handler.postDelayed(this, 250L);
                    return;
                }
                Toast.makeText(activity, "MODSITE.EXAMPLE", Toast.LENGTH_LONG).show();
                shown = true;
                Log.i("AV-OPENSA2", "ready");
            }
        }, 700L);
    }

    /**
     * Only the tracked activity clears current; other activities leave it intact.
     */
    private void forget(Activity activity) { if (current.get() == activity) current = new WeakReference<Activity>(null); }
    @Override public void onActivityStopped(Activity activity) { forget(activity); }
    @Override public void onActivityDestroyed(Activity activity) { forget(activity); }
    @Override public void onActivityCreated(Activity activity, Bundle saved) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) { forget(activity); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) {}
}
