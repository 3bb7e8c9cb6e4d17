package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play Games' Players API, an outside SDK not served by any registry.
 */
public class Players {
    public Player getCurrentPlayer(GoogleApiClient client) {
        return client.getSignedInPlayer();
    }
}
