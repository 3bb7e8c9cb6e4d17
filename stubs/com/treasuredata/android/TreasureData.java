package com.treasuredata.android;

import android.content.Context;

/**
 * Stand-in for the Treasure Data Android SDK, an outside SDK not served by any registry. No
 * session is ever started with this stand-in, so, as in the SDK before startSession, there is no
 * session id.
 */
public class TreasureData {
    public static String getSessionId(Context context) {
        return null;
    }
}
