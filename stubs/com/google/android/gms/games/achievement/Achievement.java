package com.google.android.gms.games.achievement;

/**
 * Stand-in for Google Play Games' Achievement, an outside SDK not served by any registry.
 */
public class Achievement {
    private final String achievementId;

    public Achievement(String achievementId) {
        this.achievementId = achievementId;
    }

    public String getAchievementId() {
        return achievementId;
    }
}
