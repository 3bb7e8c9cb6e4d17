package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the old support library's MultiDex, an outside library not served by any registry
 * used here. The build makes one class set (no secondary dex files), and from API 21 the runtime
 * loads every dex file itself, so there is nothing to install.
 */
public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
