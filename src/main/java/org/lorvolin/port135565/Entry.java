/*
 * Static helper that hands the given Activity to s.g, logging any RuntimeException as a warning
 * instead of propagating it.
 */
package org.lorvolin.port135565;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    public static void show(Activity activity) {
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135565", "Update check unavailable", e);
        }
    }
}
