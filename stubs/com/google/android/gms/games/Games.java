package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Stand-in for Google Play Games' Games entry point, an outside SDK not served by any registry.
 * Achievements and Leaderboards record in memory what the app sends, for tests to read.
 */
public final class Games {
    public static final String ACTION_SHOW_SETTINGS = "Games.SHOW_SETTINGS";

    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("games");
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Players Players = new Players();

    private Games() {
    }

    public static Intent getSettingsIntent(GoogleApiClient client) {
        client.checkConnected();
        return new Intent(ACTION_SHOW_SETTINGS);
    }
}
