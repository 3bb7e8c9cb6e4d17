package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games' Achievements API, an outside SDK not served by any registry.
 * Unlocks and increments are kept in memory (tests read the unlocks through getUnlockedIds); load
 * returns the achievements the app has touched. Every call needs a
 * connected client, as in the SDK.
 */
public class Achievements {
    public static final String ACTION_VIEW_ACHIEVEMENTS = "Games.VIEW_ACHIEVEMENTS";

    private final Set<String> unlockedIds = new LinkedHashSet<String>();
    private final Map<String, Integer> incrementedSteps = new LinkedHashMap<String, Integer>();

    public void unlock(GoogleApiClient client, String id) {
        client.checkConnected();
        unlockedIds.add(id);
    }

    public void increment(GoogleApiClient client, String id, int numSteps) {
        client.checkConnected();
        Integer steps = incrementedSteps.get(id);
        incrementedSteps.put(id, (steps == null ? 0 : steps) + numSteps);
    }

    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        client.checkConnected();
        Set<String> touchedIds = new LinkedHashSet<String>(unlockedIds);
        touchedIds.addAll(incrementedSteps.keySet());
        List<Achievement> achievements = new ArrayList<Achievement>();
        for (String id : touchedIds) {
            achievements.add(new Achievement(id));
        }
        return new PendingResult<LoadAchievementsResult>(
                new LoadAchievementsResult(new AchievementBuffer(achievements)));
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        client.checkConnected();
        return new Intent(ACTION_VIEW_ACHIEVEMENTS);
    }

    public Set<String> getUnlockedIds() {
        return unlockedIds;
    }

    public static class LoadAchievementsResult {
        private final AchievementBuffer achievements;

        public LoadAchievementsResult(AchievementBuffer achievements) {
            this.achievements = achievements;
        }

        public AchievementBuffer getAchievements() {
            return achievements;
        }
    }
}
