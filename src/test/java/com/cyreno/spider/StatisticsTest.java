package com.cyreno.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The statistics the game keeps (MWView: incHints/incUndos, gameWon with Score.score, gameLost,
 * then highestScore/shortestTime/fewestMoves; Preferences: totals and high scores per suit
 * count) and the encoded scores file.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("MWSpider", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        new File(context.getFilesDir(), Statistics.SCORES_FILE).delete();
        Score.score = 0;
    }

    @Test
    public void winsLossesAndBestsPerSuitCount() {
        Statistics stats = new Statistics(prefs);
        assertEquals(0, stats.getTotalGamesPlayed());

        stats.incHints();
        stats.incHints();
        stats.incUndos();
        assertEquals(2, stats.hints);
        assertEquals(1, stats.undos);

        // first win at 2 suits: every figure is a best
        Score.score = 5000;
        stats.gameWon(2, 120, 300);
        assertEquals(5000, stats.highestScore);
        assertEquals(300, stats.shortestTime);
        assertEquals(120, stats.fewestMoves);
        assertEquals(0, stats.hints);
        assertEquals(0, stats.undos);

        // a lower score and a slower time keep the old bests; fewer moves is a new best
        Score.score = 4000;
        stats.gameWon(2, 100, 400);
        assertEquals(5000, stats.highestScore);
        assertEquals(300, stats.shortestTime);
        assertEquals(100, stats.fewestMoves);

        // a game given up counts as played and ends the game's undo count
        stats.incUndos();
        stats.gameLost(4, false, 50, 60);
        assertEquals(0, stats.undos);

        // the 1-suit bests are separate from the 2-suit ones
        Score.score = 7000;
        stats.gameWon(1, 200, 500);
        assertEquals(7000, stats.highestScore);
        assertEquals(500, stats.shortestTime);
        assertEquals(200, stats.fewestMoves);

        assertEquals(3, stats.getTotalWins());
        assertEquals(4, stats.getTotalGamesPlayed());
        assertEquals(7000, stats.getOneSuiteHighScore());
        assertEquals(5000, stats.getTwoSuiteHighScore());
        assertEquals(0, stats.getThreeSuiteHighScore());
        assertEquals(0, stats.getFourSuiteHighScore());

        // a Statistics made again from the preferences (MWView.refreshStats) has the same figures
        Statistics reloaded = new Statistics(prefs);
        assertEquals(3, reloaded.getTotalWins());
        assertEquals(4, reloaded.getTotalGamesPlayed());
        assertEquals(7000, reloaded.getOneSuiteHighScore());
        assertEquals(5000, reloaded.getTwoSuiteHighScore());
    }

    @Test
    public void scoresFileRoundTrip() throws Exception {
        Statistics stats = Robolectric.buildActivity(Statistics.class).create().get();
        Score.score = 12345;
        stats.gameWon(3, 150, 600);
        stats.incUndos();
        stats.incUndos();
        assertTrue(stats.saveEncryptedScoresFile());

        // more play changes the figures ...
        Score.score = 23456;
        stats.gameWon(3, 90, 200);
        stats.gameLost(1, false, 10, 10);
        assertEquals(23456, stats.getThreeSuiteHighScore());

        // ... and loading the file brings back the saved ones, here and in the preferences
        assertTrue(stats.loadEncryptedScoresFile(true));
        assertEquals(12345, stats.getThreeSuiteHighScore());
        assertEquals(1, stats.getTotalWins());
        assertEquals(1, stats.getTotalGamesPlayed());
        assertEquals(2, stats.undos);
        Statistics fromPrefs = new Statistics(prefs);
        assertEquals(12345, fromPrefs.getThreeSuiteHighScore());
        assertEquals(1, fromPrefs.getTotalGamesPlayed());
        assertEquals(2, fromPrefs.undos);

        // the file is not plain text: neither the digits nor the raw int of the high score show
        byte[] bytes = Files.readAllBytes(new File(stats.getFilesDir(), Statistics.SCORES_FILE).toPath());
        assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("12345"));
        assertFalse(contains(bytes, ByteBuffer.allocate(4).putInt(12345).array()));
        assertFalse(contains(bytes, ByteBuffer.allocate(4).putInt(600).array()));

        // with the preferences lost, the next start takes the figures from the file
        prefs.edit().clear().commit();
        Statistics restarted = Robolectric.buildActivity(Statistics.class).create().get();
        assertEquals(12345, restarted.getThreeSuiteHighScore());
        assertEquals(1, restarted.getTotalWins());

        // a damaged file is refused and the figures stay
        FileOutputStream out = new FileOutputStream(new File(stats.getFilesDir(), Statistics.SCORES_FILE));
        bytes[10] ^= 0x40;
        out.write(bytes);
        out.close();
        assertFalse(restarted.loadEncryptedScoresFile(true));
        assertEquals(12345, restarted.getThreeSuiteHighScore());
    }

    private static boolean contains(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) j++;
            if (j == part.length) return true;
        }
        return false;
    }
}
