// Stand-in for the outside update-check library that Entry.show calls first in onCreate. That
// library asks its update server for a newer version; there is no such server here, so this
// stand-in finds no newer version and shows nothing.
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {
    }

    public static void g(Activity activity) {
        Log.i("AV-PORT-135565", "Update check: no update server here, no newer version");
    }
}
