package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play Games' Leaderboards API, an outside SDK not served by any registry.
 * Submitted scores are kept in memory, in order, per leaderboard, for tests to read.
 */
public class Leaderboards {
    public static final String ACTION_VIEW_LEADERBOARDS = "Games.VIEW_LEADERBOARDS";

    private final Map<String, List<Long>> submittedScores = new HashMap<String, List<Long>>();

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        client.checkConnected();
        getSubmittedScores(leaderboardId).add(score);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        client.checkConnected();
        return new Intent(ACTION_VIEW_LEADERBOARDS);
    }

    public List<Long> getSubmittedScores(String leaderboardId) {
        List<Long> scores = submittedScores.get(leaderboardId);
        if (scores == null) {
            scores = new ArrayList<Long>();
            submittedScores.put(leaderboardId, scores);
        }
        return scores;
    }
}
