/*
 * Checks both string forms of DailyDate, and checks that parsing gives null rather than failing on
 * bad text. It also checks day and month differences between dates, and what a second
 * DailyChallengeArchive reads back from the same preferences after games are recorded.
 */
package com.cyreno.sfl.dailychallenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DailyDate;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DayArchive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The daily dates that the deck saves and sends to the server, and the archive that records the
 * daily deals played (SharedPreferences, hence Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public class DailyChallengeArchiveTest {

    @Test
    public void dateRoundTripsThroughItsParsableForm() {
        // Months are 1-based: 2 is February, as the string form shows.
        DailyDate date = new DailyDate(2024, 2, 29);
        assertEquals("2024-02-29", date.toParsableString());
        assertTrue(date.isSameDay(DailyDate.parseFromString(date.toParsableString())));
        // The server form is the same date without the dashes.
        assertEquals("20240229", date.toServerParsableString());

        DailyDate today = DailyDate.today();
        assertTrue(today.isSameDay(DailyDate.parseFromString(today.toParsableString())));
        // The no-argument constructor gives the same day as today().
        assertTrue(today.isSameDay(new DailyDate()));
    }

    @Test
    public void parseGivesNullForNullAndBadText() {
        assertNull(DailyDate.parseFromString(null));
        assertNull(DailyDate.parseFromString(""));
        assertNull(DailyDate.parseFromString("yesterday"));
        assertNull(DailyDate.parseFromString("2024-03"));
        assertNull(DailyDate.parseFromString("2024-xx-01"));
        // Parsing rejects impossible dates as well as bad formats: 2023 has no Feb 29, and April
        // has 30 days.
        assertNull(DailyDate.parseFromString("2024-13-01"));
        assertNull(DailyDate.parseFromString("2023-02-29"));
        assertNull(DailyDate.parseFromString("2024-04-31"));
    }

    @Test
    public void daysAndMonthsBetweenDates() {
        // The difference is this date minus the argument: Feb 28 to Mar 1, 2024 passes through Feb
        // 29, giving 2.
        assertEquals(2, new DailyDate(2024, 3, 1).getDaysSince(new DailyDate(2024, 2, 28)));
        // The result is negative when the argument is the later date.
        assertEquals(-7, new DailyDate(2024, 1, 1).getDaysSince(new DailyDate(2024, 1, 8)));
        // Months are counted by calendar month: Nov 30 to Jan 1 gives 2, even though it is only
        // about a month in days.
        assertEquals(2, new DailyDate(2024, 1, 1).getMonthsSince(new DailyDate(2023, 11, 30)));
        // Adding one month to Dec 1, 2023 carries over into the next year.
        assertTrue(new DailyDate(2024, 1, 1).isSameDay(new DailyDate(2023, 12, 1).firstOfMonthPlus(1)));
    }

    @Test
    public void wonDayIsKeptAcrossReload() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MWSpider", Context.MODE_PRIVATE);
        // The archive starts from empty preferences, so earlier writes cannot affect it.
        prefs.edit().clear().commit();
        DailyDate day = new DailyDate(2024, 3, 15);

        DailyChallengeArchive archive = new DailyChallengeArchive(prefs, 8);
        assertFalse(archive.hasDateBeenPlayed(day, 5));
        archive.gameFinished(day, 5, false);
        // A loss followed by a win on the same day and game type.
        archive.gameFinished(day, 5, true);

        // The new instance reads only what the first one stored.
        DailyChallengeArchive reloaded = new DailyChallengeArchive(prefs, 8);
        DayArchive dayArchive = reloaded.getDayArchive(day);
        // won stays true after the win. wonOnFirstDayAvailable is false because Mar 15, 2024 is
        // not today.
        assertTrue(dayArchive.won);
        assertFalse(dayArchive.wonOnFirstDayAvailable);
        // Both games are counted under game type 5.
        assertEquals(2, dayArchive.playedGameType[5]);
        assertTrue(reloaded.hasDateBeenPlayed(day, 5));
        assertFalse(reloaded.hasDateBeenPlayed(day, 4));
        // A day never played gives an archive with won false, not null.
        assertFalse(reloaded.getDayArchive(new DailyDate(2024, 3, 16)).won);
    }

    @Test
    public void winOnTheDealsOwnDayIsMarked() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MWSpider", Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
        // Winning today's deal on today's date sets wonOnFirstDayAvailable.
        new DailyChallengeArchive(prefs, 8).gameFinished(DailyDate.today(), 0, true);
        assertTrue(new DailyChallengeArchive(prefs, 8).getDayArchive(DailyDate.today()).wonOnFirstDayAvailable);
    }
}
