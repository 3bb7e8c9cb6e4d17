/*
 * Tracks the player's experience, level, unlocked titles, per-game tokens and reminder
 * notifications, all through one lazily created singleton. On creation it reads the cumulative XP
 * table and the title list from raw text resources, restores saved state, and re-arms the
 * retention reminders. Experience enters through addExperience, for example from onGameWon. A
 * binary search over the 1-based XP table turns experience into a level, and level changes update
 * the new-titles count and notify the listener. The listener also supplies the tuning numbers (XP
 * rewards, title unlock cadence). With no listener set, the XP getters return zero and
 * addExperience only logs an error. Reminders are AlarmManager alarms keyed by fixed request
 * codes, and they are armed only while the user has notifications enabled.
 */
package com.cyreno.sfl.common;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.cyreno.sfl.animation.RandomUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SFLProgressionManager
{
    /**
     * Every alarm scheduled here passes this same ID to the receiver, and
     * refreshRetentionNotifications cancels it from NotificationManager before re-arming.
     */
    public static final int NOTIFICATION_ID_PROGRESSION = 2;

    private static final String TAG = "SFL.Progression";

    // Progression notification time-relate statics
    private static final int NEW_GOALS_HOUR_NOTIFTY = 12; // 12 PM
    /**
     * Both hours are passed to Shared.getMillisAtTimeTomorrow. The goals-left alarm subtracts one
     * day from the result, so its hour applies to today.
     */
    private static final int GOALS_LEFT_HOUR_NOTIFTY = 18; // 6 PM

    // Tokens amount & rarity statics
    private static final float[] TOKENS_AMOUNT_RATIOS = new float[] {0.333F, 0.667F, 1.0F};
    /**
     * The index picked from TOKENS_AMOUNT_RATIOS plus one is the token count for a game. The index
     * picked from TOKENS_RARITY_RATIOS indexes SFLProgressionToken.Rarity.values().
     */
    private static final float[] TOKENS_RARITY_RATIOS = new float[] {0.333F, 0.667F, 1.0F};

    // Statics to prompt User for game/goal related notifications
    private static final int ASK_NOTIFICATIONS_MIN_GOALS = 3;

    // Operation request codes for alarm manager & notification manager
    private static final int NEW_GOALS_REQUEST_CODE = 1;
    /**
     * Each alarm needs its own request code so its PendingIntent stays distinct;
     * cancelNotification must pass the same code to match it.
     */
    private static final int GOALS_LEFT_REQUEST_CODE = 2;
    private static final int RETENTION_2_DAYS_REQUEST_CODE = 3;
    private static final int RETENTION_3_DAYS_REQUEST_CODE = 4;
    private static final int RETENTION_7_DAYS_REQUEST_CODE = 5;
    private static final int RETENTION_30_DAYS_REQUEST_CODE = 6;

    // Progression save keys
    private static final String EXPERIENCE_SAVE_KEY = "ProgressionExp";
    private static final String CUSTOM_USER_TITLE_SAVE_KEY = "CustomUserTitle";
    private static final String NEW_TITLES_COUNT_KEY = "ProgressionNewTitles";
    private static final String NOTIFICATIONS_ASKED_KEY = "ProgressionNotificationsAsked";
    private static final String NOTIFICATIONS_ENABLED_KEY = "ProgressionNotificationsOn";
    private static final String UI_ENABLED_KEY = "ProgressionUIOn";
    private static final String TOKENS_ENABLED_KEY = "ProgressionTokensOn";
    private static final String TOKEN_LIST_SIZE_KEY = "ProgressionTokenSize";
    /**
     * Formatted with the token's list position, so token 1 saves under "ProgressionToken1_";
     * loadData and saveData must use the same numbering.
     */
    private static final String TOKEN_SAVE_PREFIX = "ProgressionToken%d_";

    /**
     * Created on the first instance() call and kept for the life of the process.
     */
    private static SFLProgressionManager self;

    /**
     * Receives progression events and supplies the game's tuning values; until setListener is
     * called, most of this class falls back to zeros.
     */
    public interface SFLProgressionListener
    {
        void onProgressionLevelUp(int newLevel, boolean gainedNewTitles);
        void onProgressionExperienceAdded(long experienceAdded);
        void onNewTitlesCountChanged();
        void onNewCustomTitleSelected();
        void onUiEnabledChanged(boolean uiEnabled);
        void onTokensEnabledChanged(boolean tokensEnabled);

        int getNumTitlesUnlockedInitially();
        int getFirstNewTitleUnlockLevel();
        int getNewTitlesUnlockFrequency();

        int getGameWonExperience();
        int getGoalCompleteExperience(SFLGoal.Difficulty difficulty);
        int[] getTokenExperienceRange(SFLProgressionToken.Rarity rarity);
        int getBonusExperience();
    }

    private SFLProgressionListener listener;

    /**
     * One-entry memo of the last experience-to-level lookup; asking for a different experience
     * value replaces it.
     */
    private Pair<Long, Integer> cachedLevelFromExperience = null;
    private long experience;
    /**
     * -1 means the title follows the level; otherwise it is a slot in titlesList from 0 to size-1,
     * and the repeat round is resolved in getCurrentTitleIndex.
     */
    private int customUserTitleIndex;
    private List<String> titlesList;
    /**
     * Extrapolating past the table reads the last two entries, so the table needs at least two
     * levels.
     */
    private long xpNeededForLevel[];    // Note: 1-based arrays for consistency with levels, index 0 is a dummy value
    private List<SFLProgressionToken> currGameTokens;
    /**
     * Number of titles unlocked since the last clear; it drives the badge and marks the newest
     * rows in getTitleRows.
     */
    private int newTitlesCount;
    private boolean notificationsAsked;
    private boolean notificationsEnabled;
    private boolean uiEnabled;
    private boolean tokensEnabled;

    /**
     * Synchronized so two threads calling at the same time cannot build two instances.
     */
    public static synchronized SFLProgressionManager instance()
    {
        if (self == null) {
            self = new SFLProgressionManager();
        }

        return self;
    }

    private SFLProgressionManager()
    {
        long startTime = System.currentTimeMillis();
        // Must exist before loadData, which appends the restored tokens to it.
        currGameTokens = new ArrayList<>();

        loadXPTable();

        loadTitles();

        loadData();

        // Must run after loadData, because it reads the restored notificationsEnabled; running it
        // at every launch makes the 2/3/7/30-day reminders count from now.
        refreshRetentionNotifications();

        Log.i(TAG, "Progression Manager initialization took " + (System.currentTimeMillis() - startTime) + " millis");
    }

    public void setListener(SFLProgressionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Each resource line is the total experience needed to reach level i+1, and element 0 stays 0.
     * Lines "0","100","250" give {0,0,100,250}: level 1 at 0 XP, level 2 at 100, level 3 at 250. A
     * non-numeric line makes Long.parseLong throw out of the constructor.
     */
    private void loadXPTable()
    {
        List<String> xpTableList = getFileLinesList(SFLApp.Resource.RAW_PROGRESSION_XP_LEVELS.getID());
        xpNeededForLevel = new long[xpTableList.size() + 1];    // + 1, because level values are 1-based

        for (int i=0; i < xpTableList.size(); i++) {
            xpNeededForLevel[i + 1] = Long.parseLong(xpTableList.get(i));
        }
    }

    /**
     * Inside the table this returns the stored threshold, and level 0 returns the dummy 0. Past
     * the table it repeats the last step linearly. With {0,0,100,250} the step is 150, so level 5
     * needs 250 + 2*150 = 550.
     */
    public long getExperienceForLevel(int level)
    {
        long result;

        if (level < xpNeededForLevel.length) {
            result = xpNeededForLevel[level];
        }
        else {
            int lastLevel = xpNeededForLevel.length - 1;
            long cappedIncrease = xpNeededForLevel[lastLevel] - xpNeededForLevel[lastLevel - 1];
            result = xpNeededForLevel[lastLevel] + (level - lastLevel) * cappedIncrease;
        }

        return result;
    }

    public long getExperienceForCurrLevel()
    {
        return getExperienceForLevel(getCurrentLevel());
    }

    public long getExperienceForNextLevel()
    {
        return getExperienceForLevel(getCurrentLevel()+1);
    }

    /**
     * Inverse of getExperienceForLevel, answered from the cache when the same experience is asked
     * twice in a row.
     */
    public int getLevelFromExperience(long experience)
    {
        int result;

        if (cachedLevelFromExperience != null && cachedLevelFromExperience.first == experience) {
            result = cachedLevelFromExperience.second;
        }
        else {
            int lastLevel = xpNeededForLevel.length - 1;
            long lastLevelXP = xpNeededForLevel[lastLevel];

            // The search assumes entry 1 is the lowest threshold. It keeps experience below
            // xpNeededForLevel[high] and stops when high is low + 1. With {0,0,100,250} and 120
            // XP: low 1, high 3, mid 2, and 120 >= 100 sets low to 2, so the result is level 2.
            if (experience < lastLevelXP) {
                int low = 1;
                int high = xpNeededForLevel.length - 1;
                int mid;

                while (low < high - 1) {
                    mid = low + (high - low)/2;
                    if (experience < xpNeededForLevel[mid]) {
                        high = mid;
                    }
                    else {
                        low = mid;
                    }
                }

                result = low;
            }
            else {
                // Experience is beyond table, so calculate it - and cap it at last level's requirements so it never increases
                long cappedIncrease = xpNeededForLevel[lastLevel] - xpNeededForLevel[lastLevel - 1];
                // Integer division floors to whole levels, matching getExperienceForLevel. With
                // 600 XP, (600-250)/150 = 2, plus 3 gives level 5, whose threshold is 550.
                result = (int) ((experience - lastLevelXP) / cappedIncrease + lastLevel);
            }

            cachedLevelFromExperience = new Pair<>(experience, result);
        }

        return result;
    }

    public int getCurrentLevel()
    {
        return getLevelFromExperience(experience);
    }

    public long getCurrentExperience()
    {
        return experience;
    }

    public float getPercentToNextLevel()
    {
        return getPercentToNextLevel(getCurrentExperience());
    }

    /**
     * Fraction of the way through the current level, from 0 up to but below 1. With 175 XP on the
     * sample table, level 2 spans 100 to 250, so the result is 75/150 = 0.5.
     */
    public float getPercentToNextLevel(long experience)
    {
        int currLevel = getLevelFromExperience(experience);
        long currLevelXP = getExperienceForLevel(currLevel);
        long nextLevelXP = getExperienceForLevel(currLevel + 1);
        return ((float)(experience - currLevelXP)) / (nextLevelXP - currLevelXP);
    }

    /**
     * When a key is missing, the defaults are: no experience, no custom title, UI and tokens on,
     * notifications off and never asked. Token i is read back under the same prefix saveData wrote
     * it with.
     */
    private void loadData()
    {
        experience = SFLStorageManager.instance().getLong(EXPERIENCE_SAVE_KEY, 0l);
        customUserTitleIndex = SFLStorageManager.instance().getInt(CUSTOM_USER_TITLE_SAVE_KEY, -1);
        newTitlesCount = SFLStorageManager.instance().getInt(NEW_TITLES_COUNT_KEY, 0);
        notificationsAsked = SFLStorageManager.instance().getBoolean(NOTIFICATIONS_ASKED_KEY, false);
        notificationsEnabled = SFLStorageManager.instance().getBoolean(NOTIFICATIONS_ENABLED_KEY, false);
        uiEnabled = SFLStorageManager.instance().getBoolean(UI_ENABLED_KEY, true);
        tokensEnabled = SFLStorageManager.instance().getBoolean(TOKENS_ENABLED_KEY, true);

        int numTokens = SFLStorageManager.instance().getInt(TOKEN_LIST_SIZE_KEY, 0);

        for (int i=0; i < numTokens; i++) {
            SFLProgressionToken token = new SFLProgressionToken(SFLApp.getContext());
            token.loadData(String.format(TOKEN_SAVE_PREFIX, i));
            token.initViews();
            currGameTokens.add(token);
        }
    }

    /**
     * Experience is left out because saveExperience persists it on every gain. The token count is
     * written so loadData knows how many prefixes to read, and one commit at the end writes all
     * the chained puts.
     */
    public void saveData()
    {
        SFLStorageManager.instance()
                .putInt(CUSTOM_USER_TITLE_SAVE_KEY, customUserTitleIndex)
                .putInt(NEW_TITLES_COUNT_KEY, newTitlesCount)
                .putInt(TOKEN_LIST_SIZE_KEY, currGameTokens.size())
                .putBoolean(NOTIFICATIONS_ASKED_KEY, notificationsAsked)
                .putBoolean(NOTIFICATIONS_ENABLED_KEY, notificationsEnabled)
                .putBoolean(UI_ENABLED_KEY, uiEnabled)
                .putBoolean(TOKENS_ENABLED_KEY, tokensEnabled);

        for (int i=0; i < currGameTokens.size(); i++) {
            currGameTokens.get(i).saveData(String.format(TOKEN_SAVE_PREFIX, i));
        }

        SFLStorageManager.instance().commit();
    }

    public void onGameWon()
    {
        if (listener != null) {
            addExperience(listener.getGameWonExperience());
        }

        // Re-evaluates the goals-left reminder from the current goal slot states after the win XP
        // is added.
        refreshGoalsLeftNotifications();
    }

    /**
     * Amounts of zero or less are ignored. The level is read before and after the addition, and
     * experience is saved before any callback fires. Crossing two title unlock levels in one gain
     * raises the new-titles count by 2. That count is only persisted by a later saveData.
     */
    public void addExperience(long experienceToAdd)
    {
        if (listener == null) {
            Log.e(TAG, "addExperience() called without listener having been set");
        }
        else if (experienceToAdd > 0) {
            int oldLevel = getCurrentLevel();
            experience += experienceToAdd;
            int newLevel = getCurrentLevel();
            saveExperience();

            if (listener != null) {
                listener.onProgressionExperienceAdded(experienceToAdd);
            }

            Log.i(TAG, "addExperience(" + experienceToAdd + "), new experience = " + experience);

            if (newLevel > oldLevel) {
                boolean titleUnlocked = false;
                Log.i(TAG, "addExperience(), level up, new level = " + newLevel);

                int oldTitleIndex = getTitleIndexForLevel(oldLevel);
                int newTitleIndex = getTitleIndexForLevel(newLevel);
                if (newTitleIndex > oldTitleIndex) {
                    titleUnlocked = true;
                }

                if (titleUnlocked) {
                    setNewTitlesCount(getNewTitlesCount() + (newTitleIndex - oldTitleIndex));
                }

                if (listener != null) {
                    listener.onProgressionLevelUp(newLevel, titleUnlocked);
                }
            }
        }
    }

    /**
     * Writes only when the value is larger than the stored one, so the saved experience never goes
     * down.
     */
    private void saveExperience()
    {
        long lastSavedExperience = SFLStorageManager.instance().getLong(EXPERIENCE_SAVE_KEY, 0l);
        if (experience > lastSavedExperience) {
            SFLStorageManager.instance().putLong(EXPERIENCE_SAVE_KEY, experience).commit();
        }
    }

    public int[] getTokenExperienceRange(SFLProgressionToken.Rarity rarity)
    {
        // With no listener, a token is worth exactly 0 XP.
        return (listener != null) ? listener.getTokenExperienceRange(rarity) : new int[]{0, 0};
    }

    public int getGameWonExperience()
    {
        return (listener != null) ? listener.getGameWonExperience() : 0;
    }

    public int getGoalCompleteExperience(SFLGoal.Difficulty difficulty)
    {
        return (listener != null) ? listener.getGoalCompleteExperience(difficulty) : 0;
    }

    public int getBonusExperience()
    {
        return (listener != null) ? listener.getBonusExperience() : 0;
    }

    /**
     * With a custom slot, this returns the highest repeat of that slot already unlocked. With 10
     * titles and level title index 23 (slot 3, repeat 2), custom slot 5 is above 3, so repeat
     * drops to 1 and the result is 15. Custom slot 2 stays at repeat 2, giving 22.
     */
    public int getCurrentTitleIndex()
    {
        int currLevel = getCurrentLevel();
        int titleIndex;

        if (customUserTitleIndex >= 0) {
            int currTitleIndex = getTitleIndexForLevel(currLevel);
            int titleSlot = currTitleIndex % titlesList.size();
            int repeatCount = currTitleIndex / titlesList.size();

            if (customUserTitleIndex > titleSlot) {
                repeatCount--;
            }

            titleIndex = getTitleIndex(customUserTitleIndex, repeatCount);
        }
        else {
            titleIndex = getTitleIndexForLevel(currLevel);
        }

        return titleIndex;
    }

    /**
     * Example with 3 initial titles, first unlock at level 5 and frequency 5: level 4 gives 2 +
     * 4/5 = 2, level 5 gives 3, and level 10 gives 4. The Java division truncates, so levels
     * before the first unlock stay at the initial index.
     */
    public int getTitleIndexForLevel(int level)
    {
        int index;

        if (listener == null) {
            // Without a listener, every level maps to the first title.
            index = 0;
        }
        else {
            // A new title unlocks at the first unlock level and then every unlock-frequency levels after it
            index = listener.getNumTitlesUnlockedInitially() - 1 +
                    (listener.getNewTitlesUnlockFrequency() + level - listener.getFirstNewTitleUnlockLevel()) / listener.getNewTitlesUnlockFrequency();
        }

        return index;
    }

    /**
     * Inverse of the split in getTitle: with 10 titles, base 5 and repeat 1 give index 15.
     */
    public int getTitleIndex(int baseIndex, int repeatCount)
    {
        return (titlesList.size() * repeatCount) + baseIndex;
    }

    public String getTitleForLevel(int level)
    {
        return getTitle(getTitleIndexForLevel(level));
    }

    /**
     * Titles cycle through the list. From the second round on, the base name gets the suffix from
     * Shared.intToRomanNumerals(repeatIndex + 1), so with 10 titles index 15 is titles[5] plus the
     * round-2 suffix.
     */
    public String getTitle(int titleIndex)
    {
        String title = titlesList.get(titleIndex % titlesList.size());

        int repeatIndex = titleIndex / titlesList.size();
        if (repeatIndex > 0)  {
            title += " " + Shared.intToRomanNumerals(repeatIndex + 1);
        }

        return title;
    }

    public String getCurrentTitle()
    {
        return getTitle(getCurrentTitleIndex());
    }

    public List<Integer> getUserAvailableTitleIndices()
    {
        List<Integer> titlesLevelsList = new ArrayList<Integer>();

        // Walks down from the newest unlocked index and keeps at most one full round of the list.
        // With 10 titles and index 23 this collects 23 down to 14; with index 3 it collects 3 down
        // to 0.
        for (int index = getTitleIndexForLevel(getCurrentLevel());
             index >= 0 && titlesLevelsList.size() < titlesList.size();
             index--) {
            titlesLevelsList.add(index);
        }

        // Reversed so callers get the indices in ascending order.
        Collections.reverse(titlesLevelsList);

        return titlesLevelsList;
    }

    public void setUserTitleIndex(int titleIndex)
    {
        // Only the slot is stored, so picking an older repeat of a slot still resolves to that
        // slot's highest unlocked repeat.
        customUserTitleIndex = titleIndex % titlesList.size();
        // This compares the full index before the modulo. Choosing the level's own title clears
        // the custom choice, so later level-ups move the title forward again.
        if (titleIndex == getTitleIndexForLevel(getCurrentLevel())) {
            customUserTitleIndex = -1;
        }

        if (listener != null) {
            listener.onNewCustomTitleSelected();
        }
    }

    public String getStatsBarLevelText()
    {
        return getStatsBarLevelText(getCurrentLevel());
    }

    public String getStatsBarLevelText(int level)
    {
        // Produces text such as "Lv. 7".
        return String.format("%s %d", "Lv.", level);
    }

    public String getStatsBarXPText()
    {
        return getStatsBarXPText(getCurrentExperience());
    }

    /**
     * Shows progress within the current level over that level's span: 175 XP on the sample table
     * gives "75/150". Both numbers are cast to int.
     */
    public String getStatsBarXPText(long experience)
    {
        int level = getLevelFromExperience(experience);
        long xp = getExperienceForLevel(level);
        long nextXp = getExperienceForLevel(level+1);
        return String.format("%d/%d", (int) (experience - xp), (int) (nextXp - xp));
    }

    private void loadTitles()
    {
        titlesList = new ArrayList<String>();
        titlesList.addAll(getFileLinesList(SFLApp.Resource.RAW_PROGRESSION_TITLES.getID()));
    }

    /**
     * Reads the whole resource, trims it, and splits it on newlines. Any failure is logged and
     * gives an empty list. Arrays.asList returns a fixed-size list, which is why loadTitles copies
     * the lines into an ArrayList.
     */
    private List<String> getFileLinesList(int resourceID)
    {
        List<String> linesList;

        try {
            InputStream is = SFLApp.getContext().getResources().openRawResource(resourceID);
            String inputString = Shared.inputStreamToString(is, Integer.MAX_VALUE).trim();
            is.close();

            linesList = Arrays.asList(inputString.split("\n"));
        }
        catch (Throwable t) {
            Log.e(TAG, "Exception loading titles file", t);
            linesList = new ArrayList<String>();
        }

        return linesList;
    }

    /**
     * The listener is told only when the count actually changes.
     */
    private void setNewTitlesCount(int newCount)
    {
        if (newCount != newTitlesCount) {
            newTitlesCount = newCount;

            if (listener != null) {
                listener.onNewTitlesCountChanged();
            }
        }
    }

    public void clearNewTitlesCount()
    {
        setNewTitlesCount(0);
    }

    public int getNewTitlesCount()
    {
        return newTitlesCount;
    }

    public boolean shouldShowNewTitlesBadge()
    {
        // The badge is hidden whenever the progression UI is off, even if new titles are waiting.
        return (uiEnabled && getNewTitlesCount() > 0);
    }

    /**
     * Empties and refills the same list object that getCurrGameTokens returns, so earlier
     * references see the new tokens. A random count is still drawn when tokens are disabled, but
     * it is then forced to zero.
     */
    public List<SFLProgressionToken> createTokensForNewGame()
    {
        currGameTokens.clear();

        int numTokens = Shared.getRandomIndexFromRatios(TOKENS_AMOUNT_RATIOS) + 1;     // + 1, since getRandomIndex() is 0 based

        if (!tokensEnabled) {
            numTokens = 0;
        }

        for (int i=0; i < numTokens; i++) {
            int rarity = Shared.getRandomIndexFromRatios(TOKENS_RARITY_RATIOS);
            int[] xpRange = getTokenExperienceRange(SFLProgressionToken.Rarity.values()[rarity]);
            // Uses the listener's range for the drawn rarity; with no listener the range is {0,
            // 0}.
            int xp = RandomUtil.randIntInRange(xpRange[0], xpRange[1]);

            SFLProgressionToken token = new SFLProgressionToken(SFLApp.getContext());
            token.setXP(xp);
            token.setRarity(rarity);
            token.initViews();
            currGameTokens.add(token);
        }

        return currGameTokens;
    }

    public List<SFLProgressionToken> getCurrGameTokens()
    {
        return currGameTokens;
    }

    public List<SFLStatsScreen.StatRow> getStatRows()
    {
        List<SFLStatsScreen.StatRow> statRowsList = new ArrayList<SFLStatsScreen.StatRow>();

        statRowsList.add(new SFLStatsScreen.StatRow("Level", String.valueOf(getCurrentLevel())));
        statRowsList.add(new SFLStatsScreen.StatRow("Experience", String.valueOf(getCurrentExperience())));
        statRowsList.add(new SFLStatsScreen.StatRow("Next Level Experience",
                String.valueOf(getExperienceForLevel(getCurrentLevel() + 1))));

        return statRowsList;
    }

    /**
     * The last newTitlesCount entries are flagged as new. With 4 rows and a count of 2, rows i=2
     * and i=3 pass, since size-i is 2 and 1.
     */
    public List<SFLStatsScreen.TitleRow> getTitleRows()
    {
        List<SFLStatsScreen.TitleRow> titleRowsList = new ArrayList<SFLStatsScreen.TitleRow>();

        List<Integer> titleLevelsList = getUserAvailableTitleIndices();
        for (int i=0; i < titleLevelsList.size(); i++) {
            boolean isNew = ((titleLevelsList.size() - i) <= newTitlesCount);
            titleRowsList.add(new SFLStatsScreen.TitleRow(titleLevelsList.get(i), isNew));
        }

        return titleRowsList;
    }
    
    public boolean isUiEnabled()
    {
        return uiEnabled;
    }
    
    /**
     * Fires the listener only on a real change; the value is persisted by saveData.
     */
    public void setUiEnabled(boolean uiEnabled)
    {
        if (this.uiEnabled != uiEnabled) {
            this.uiEnabled = uiEnabled;

            if (listener != null) {
                listener.onUiEnabledChanged(uiEnabled);
            }
        }
    }
  
    public boolean isTokensEnabled()
    {
        return tokensEnabled;
    }
    
    /**
     * Fires the listener only on a real change; it takes effect at the next createTokensForNewGame
     * and is persisted by saveData.
     */
    public void setTokensEnabled(boolean tokensEnabled)
    {
        if (this.tokensEnabled != tokensEnabled) {
            this.tokensEnabled = tokensEnabled;

            if (listener != null) {
                listener.onTokensEnabledChanged(tokensEnabled);
            }
        }
    }

    public boolean isNotificationsEnabled()
    {
        return notificationsEnabled;
    }

    /**
     * Enabling arms the retention and goals-left alarms. Disabling cancels all six request codes,
     * which covers every alarm this class can schedule.
     */
    public void setNotificationsEnabled(boolean notificationsEnabled)
    {
        if (this.notificationsEnabled != notificationsEnabled) {
            this.notificationsEnabled = notificationsEnabled;

            if (notificationsEnabled) {
                notificationsAsked = true;      // If user turned it on, they obviously don't have to be asked
                refreshRetentionNotifications();
                refreshGoalsLeftNotifications();
            }
            else {
                AlarmManager alarmManager = (AlarmManager) SFLApp.getContext().getSystemService(Context.ALARM_SERVICE);
                cancelNotification(alarmManager, NEW_GOALS_REQUEST_CODE);
                cancelNotification(alarmManager, RETENTION_2_DAYS_REQUEST_CODE);
                cancelNotification(alarmManager, RETENTION_3_DAYS_REQUEST_CODE);
                cancelNotification(alarmManager, RETENTION_7_DAYS_REQUEST_CODE);
                cancelNotification(alarmManager, RETENTION_30_DAYS_REQUEST_CODE);
                cancelNotification(alarmManager, GOALS_LEFT_REQUEST_CODE);
            }
        }
    }

    /**
     * Prompts only players who were never asked, have notifications off, and have completed enough
     * goals.
     */
    public void promptForNotificationsIfNeeded()
    {
        if (!notificationsAsked && !notificationsEnabled &&
                SFLGoalManager.instance().getNumGoalsCompletedAllTime() >= ASK_NOTIFICATIONS_MIN_GOALS) {
            promptForNotifications();
        }
    }

    private void promptForNotifications()
    {
        // Set before the dialog appears, so the player is not asked again whatever they choose;
        // the dialog cannot be cancelled, so they must pick yes or no.
        notificationsAsked = true;
        Shared.showDialog(new AlertDialog.Builder(SFLApp.getContext())
                .setMessage(SFLApp.Resource.STRING_NOTIFICATION_GOALS_PROMPT.getID())
                .setCancelable(false)
                .setPositiveButton(SFLApp.Resource.STRING_YES.getID(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setNotificationsEnabled(true);
                            }
                        })
                .setNegativeButton(SFLApp.Resource.STRING_NO.getID(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Shared.showDialog(new AlertDialog.Builder(SFLApp.getContext())
                                        .setMessage(SFLApp.Resource.STRING_NOTIFICATION_GOALS_PROMPT_NO.getID())
                                        .setPositiveButton(SFLApp.Resource.STRING_OK.getID(), null)
                                        .create());
                            }
                        })
                .create());
    }

    /**
     * Clears any shown progression notification, then arms the new-goals alarm for tomorrow at
     * noon and the reminders 2, 3, 7 and 30 days from now. The fixed request codes and
     * FLAG_UPDATE_CURRENT make each call replace the earlier alarms instead of adding to them.
     */
    public void refreshRetentionNotifications()
    {
        if (notificationsEnabled) {
            NotificationManager notificationManager = (NotificationManager) SFLApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID_PROGRESSION);

            AlarmManager alarmManager = (AlarmManager) SFLApp.getContext().getSystemService(Context.ALARM_SERVICE);

            scheduleNotification(alarmManager, SFLApp.Resource.STRING_NOTIFICATION_GOALS_NEW.getString(),
                    Shared.getMillisAtTimeTomorrow(NEW_GOALS_HOUR_NOTIFTY, 0), NEW_GOALS_REQUEST_CODE);

            scheduleNotification(alarmManager, SFLApp.Resource.STRING_NOTIFICATION_GOALS_2_DAYS.getString(),
                    System.currentTimeMillis() + Shared.MILLIS_IN_A_DAY * 2L, RETENTION_2_DAYS_REQUEST_CODE);

            scheduleNotification(alarmManager, SFLApp.Resource.STRING_NOTIFICATION_GOALS_3_DAYS.getString(),
                    System.currentTimeMillis() + Shared.MILLIS_IN_A_DAY * 3L, RETENTION_3_DAYS_REQUEST_CODE);

            scheduleNotification(alarmManager, SFLApp.Resource.STRING_NOTIFICATION_GOALS_7_DAYS.getString(),
                    System.currentTimeMillis() + Shared.MILLIS_IN_A_DAY * 7L, RETENTION_7_DAYS_REQUEST_CODE);

            scheduleNotification(alarmManager, SFLApp.Resource.STRING_NOTIFICATION_GOALS_30_DAYS.getString(),
                    System.currentTimeMillis() + Shared.MILLIS_IN_A_DAY * 30L, RETENTION_30_DAYS_REQUEST_CODE);
        }
    }

    public void refreshGoalsLeftNotifications()
    {
        if (notificationsEnabled) {
            int numGoalsLeft = 0;
            boolean anyGoalHalfComplete = false;

            // A slot counts as left until it has completed any goal. A slot whose goal waits for a
            // game win marks the goals as half complete.
            for (SFLGoalSlot slot : SFLGoalManager.instance().getGoalSlots()) {
                if (!slot.isCompletedAnyGoal()) {
                    numGoalsLeft++;

                    if (slot.getCurrentGoalState() == SFLGoalSlot.State.GOAL_COMPLETE_PENDING_GAME_WIN) {
                        anyGoalHalfComplete = true;
                    }
                }
            }

            AlarmManager alarmManager = (AlarmManager) SFLApp.getContext().getSystemService(Context.ALARM_SERVICE);

            // The reminder is dropped when every slot is done, or when no slot has progressed at
            // all.
            if (numGoalsLeft <= 0 || (numGoalsLeft >= SFLGoalManager.instance().getNumGoalSlots() && !anyGoalHalfComplete)) {
                cancelNotification(alarmManager, GOALS_LEFT_REQUEST_CODE);
            }
            else {
                String message = "";

                if (anyGoalHalfComplete) {
                    message = SFLApp.Resource.STRING_NOTIFICATION_GOALS_SOME_MET.getString();
                }
                else if (numGoalsLeft == 1) {
                    message = SFLApp.Resource.STRING_NOTIFICATION_GOALS_1_LEFT.getString();
                }
                else if (numGoalsLeft == 2) {
                    message = SFLApp.Resource.STRING_NOTIFICATION_GOALS_2_LEFT.getString();
                }

                // Tomorrow at 18:00 minus one day is today at 18:00. If that time has passed,
                // scheduleNotification arms nothing and leaves any earlier goals-left alarm in
                // place.
                long scheduledTimeMillis = Shared.getMillisAtTimeTomorrow(GOALS_LEFT_HOUR_NOTIFTY, 0) - Shared.MILLIS_IN_A_DAY;
                scheduleNotification(alarmManager, message, scheduledTimeMillis, GOALS_LEFT_REQUEST_CODE);
            }
        }
    }

    /**
     * Past or current trigger times are skipped. The extras carry everything the receiver needs to
     * build the notification, and the RTC alarm type does not wake a sleeping device.
     */
    private void scheduleNotification(AlarmManager alarmManager, String message, long millisTriggerTime, int uniqueID)
    {
        if (millisTriggerTime > System.currentTimeMillis()) {
            Intent notifyIntent = new Intent(SFLApp.getContext(), SFLNotificationBroadcastReceiver.class);
            notifyIntent.putExtra("SmallIconKey", SFLApp.Resource.DRAWABLE_STAT_NOTIFY.getID());
            notifyIntent.putExtra("ContentTitlesKey", SFLApp.Resource.STRING_APP_NAME.getString());
            notifyIntent.putExtra("ContentTextKey", message);
            notifyIntent.putExtra("NotificationIDKey", NOTIFICATION_ID_PROGRESSION);
            notifyIntent.putExtra("MainActivityClassKey", SFLApp.getMainActivityClass());

            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(SFLApp.getContext(), uniqueID,
                    notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);     // Same request code, should cancel old one each time set()

            alarmManager.set(AlarmManager.RTC, millisTriggerTime, pendingAlarmIntent);
        }
    }

    /**
     * PendingIntent matching ignores extras, so an Intent for the same receiver with the same
     * request code finds the alarm that scheduleNotification set.
     */
    private void cancelNotification(AlarmManager alarmManager, int uniqueID)
    {
        Intent notifyIntent = new Intent(SFLApp.getContext(), SFLNotificationBroadcastReceiver.class);
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(SFLApp.getContext(), uniqueID,
                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingAlarmIntent);
    }
}
