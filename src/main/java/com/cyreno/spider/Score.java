/*
 * Tracks the running score for a game and persists it with the scoring mode and game flags in
 * Spider.settings. Most state is static, so the static event methods called during play
 * (foundation completed, card revealed, undos) change the same score that saveScore writes and
 * endGame finalizes. A mode chosen with setScoring is held in newScoring and takes effect at once
 * only when no game is in progress, otherwise at the next newGame.
 */
package com.cyreno.spider;

import android.content.SharedPreferences;

public class Score
{
    /**
     * Shared by all instances; each constructor reloads it from preferences.
     */
    public static int      score       = 0;
    public static int      stdScore    = 0;
    public boolean   gameInProgress;
    private static boolean  firstPlay;
    private static int      currentScoring;
    public static final int MIN_TIME      = 30;

    public static final int NONE            = 0;
    public static final int STANDARD        = 1;

    /**
     * The most recently configured mode; newGame copies it into currentScoring.
     */
    private static int      newScoring;

    private static Spider main=null;
    int          prevSecs;


    public Score(Spider activity)
    {
        main = activity;
        // Loading on construction means a new Score picks up the saved score and flags, and also
        // the encrypted stats file when the game view and its stats exist.
        loadScore();
    }

    private void loadScore()
    {
        currentScoring = Spider.settings.getInt("CurrentScoring", NONE);
        score = Spider.settings.getInt("CurrentScore", 0);
        stdScore = Spider.settings.getInt("StdScore", 0);
        gameInProgress = Spider.settings.getBoolean("GameInProgress", false);
        firstPlay = Spider.settings.getBoolean("FirstPlay", false);
        if (Spider.mwview != null && Spider.mwview.stats != null)
        {
            Spider.mwview.stats.loadEncryptedScoresFile(true);
        }
    }

    public void saveScore()
    {
        try
        {
            SharedPreferences.Editor editor = Spider.settings.edit();

            editor.putInt("CurrentScoring", currentScoring);
            editor.putInt("CurrentScore", score);
            editor.putInt("StdScore", stdScore);
            editor.putBoolean("GameInProgress", gameInProgress);
            editor.putBoolean("FirstPlay", firstPlay);
            // commit writes synchronously; any throwable while saving is swallowed.
            editor.commit();
            if (Spider.mwview != null && Spider.mwview.stats != null)
            {
                Spider.mwview.stats.saveEncryptedScoresFile();
            }
        }
        catch (Throwable e)
        {
        }
    }

    public void newGame(boolean timed)
    {
        prevSecs = 0;
        currentScoring = newScoring;
        gameInProgress = true;
        stdScore = 0;
        score = 0;
    }


    /**
     * Caps the running score at 1500, then adds a time bonus and, for 64 or more moves, a moves
     * bonus that shrinks as moves grow. Example: 200 seconds gives 1000000 / 200 = 5000; 100 moves
     * with one suit gives 15000 - 36 * 100 = 11400. Runs under 30 seconds are scored as 30, giving
     * 33333.
     */
    public void endGame(int timeSecs, int moves, int numSuits)
    {
        int timeBonus = 0;
        int movesBonus = 0;

        if (score > 1500) score = 1500;

        if (timeSecs >= MIN_TIME)
            timeBonus = (1000000 / timeSecs);
        else
            timeBonus = (1000000 / MIN_TIME);

        score += timeBonus;

        if (moves >= 64)
        {
            if (numSuits == 1)
                movesBonus = (15000 - ((moves - 64) * moves));
            else if (numSuits == 2)
                movesBonus = (25000 - ((moves - 64) * moves));
            else if (numSuits == 3)
                movesBonus = (45000 - ((moves - 64) * moves));
            else if (numSuits == 4)
                movesBonus = (85000 - ((moves - 64) * moves));
        }

        // A negative moves bonus is dropped rather than subtracted; a numSuits outside 1 to 4 gets
        // no moves bonus.
        if (movesBonus > 0)
        {
            score += movesBonus;
        }
    }


    public static void completeFoundation()
    {
        score += 130;
    }


    public static void revealCard()
    {
        score += 10;
    }

    /**
     * The undo methods subtract 10, 130, 95 or 5 and clamp at zero, so none of them can drive the
     * score below 0.
     */
    public static void undoRevealCard()
    {
        score -= 10;
        if (score < 0) score = 0;
    }

    public static void undoFromFound()
    {
        score -= 130;
        if (score < 0) score = 0;
    }

    public static void undoMiniDeal()
    {
        score -= 95;
        if (score < 0) score = 0;
    }

    public static void undo()
    {
        score -= 5;
        if (score < 0) score = 0;
    }

    public static int getScoring()
    {
        return newScoring;
    }

    public static int getConfiguredScoring()
    {
        return newScoring;
    }


    /**
     * While a game runs only newScoring changes.
     */
    public void setScoring(int scoring)
    {
        newScoring = scoring;
        if (!gameInProgress)
            currentScoring = newScoring;
    }

    public static void setFirstPlay(boolean isFirstPlay)
    {
        firstPlay = isFirstPlay;
    }

    public static boolean isFirstPlay()
    {
        return firstPlay;
    }

}
