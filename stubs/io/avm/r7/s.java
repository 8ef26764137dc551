// Stand-in for the outside update-check library io.avm.r7, which cannot be had here.
// It has no update service to ask, so every check fails the way its callers expect:
// with a RuntimeException, which both Entry classes log as "Update check unavailable".
package io.avm.r7;

import android.app.Activity;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        throw new UnsupportedOperationException("no update service in this build");
    }
}
