/*
 * Passes the host activity to s.g and logs a warning if it throws a RuntimeException, so the
 * failure never reaches the caller.
 */
package org.lorvolin.port135330;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity host) {
        try {
            s.g(host);
        } catch (RuntimeException exc) {
            Log.w("AV-PORT-135330", "Update check unavailable", exc);
        }
    }
}
