package com.google.android.gms.games;

/**
 * Stand-in for Google Play Games' Player, an outside SDK not served by any registry: the signed-in
 * player, as a test gives it to GoogleApiClient.signedInPlayerForTests.
 */
public class Player {
    private final String displayName;

    public Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
