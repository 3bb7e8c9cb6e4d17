/*
 * Checks CalendarRanges on fixed dates, resolving overlaps by the first match in the app's order.
 * It also checks that yearValue gives the year in which a range that crosses New Year started, and
 * that TODAY always holds.
 */
package com.cyreno.sfl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CalendarRangesTest {

    /** The order WhatsNewDialog and MWView.showHolidayThemeMessageIfNeeded check the ranges in. */
    private static final CalendarRanges[] CHECK_ORDER = {
            CalendarRanges.SUMMER_GAMES, CalendarRanges.SUMMER, CalendarRanges.FALL, CalendarRanges.HALLOWEEN,
            CalendarRanges.NEW_YEARS, CalendarRanges.WINTER, CalendarRanges.VALENTINES, CalendarRanges.SPRING,
            CalendarRanges.RAIN};

    private static Calendar day(int year, int month, int dayOfMonth) {
        // Months are written 1-based here and converted to Calendar's 0-based months.
        return new GregorianCalendar(year, month - 1, dayOfMonth);
    }

    /**
     * Returns the first range in CHECK_ORDER that contains the day, or null if none does, so
     * earlier ranges win on days that several ranges share.
     */
    private static CalendarRanges firstMatch(Calendar day) {
        for (CalendarRanges range : CHECK_ORDER) {
            if (range.contains(day)) {
                return range;
            }
        }
        return null;
    }

    @Test
    public void eachThemeWinsOnItsOwnDays() {
        // SUMMER_GAMES comes before SUMMER in the order, so it wins on any day that both contain.
        assertSame(CalendarRanges.SUMMER_GAMES, firstMatch(day(2024, 8, 1)));
        assertSame(CalendarRanges.SUMMER, firstMatch(day(2024, 7, 19)));
        assertSame(CalendarRanges.SUMMER, firstMatch(day(2024, 8, 21)));
        assertSame(CalendarRanges.FALL, firstMatch(day(2024, 10, 14)));
        // HALLOWEEN begins on Oct 15, since Oct 14 still falls to FALL.
        assertSame(CalendarRanges.HALLOWEEN, firstMatch(day(2024, 10, 15)));
        assertSame(CalendarRanges.HALLOWEEN, firstMatch(day(2024, 10, 31)));
        assertSame(CalendarRanges.WINTER, firstMatch(day(2024, 12, 1)));
        // NEW_YEARS is checked before WINTER, so it takes Dec 31 through Jan 6, and Jan 7 goes to
        // WINTER.
        assertSame(CalendarRanges.NEW_YEARS, firstMatch(day(2024, 12, 31)));
        assertSame(CalendarRanges.NEW_YEARS, firstMatch(day(2025, 1, 6)));
        assertSame(CalendarRanges.WINTER, firstMatch(day(2025, 1, 7)));
        assertSame(CalendarRanges.VALENTINES, firstMatch(day(2025, 2, 14)));
        assertSame(CalendarRanges.SPRING, firstMatch(day(2025, 3, 20)));
        assertSame(CalendarRanges.RAIN, firstMatch(day(2025, 4, 15)));
        // Some days match no range, and then firstMatch gives null.
        assertNull(firstMatch(day(2025, 11, 15)));
        assertNull(firstMatch(day(2025, 2, 20)));
    }

    @Test
    public void rangeOverTheTurnOfTheYearKeepsItsStartYear() {
        assertEquals(2024, CalendarRanges.NEW_YEARS.yearValue(day(2024, 12, 30)));
        // Jan 2, 2025 still belongs to the range that started in Dec 2024, so the year is 2024.
        assertEquals(2024, CalendarRanges.NEW_YEARS.yearValue(day(2025, 1, 2)));
        assertEquals(2024, CalendarRanges.WINTER.yearValue(day(2025, 1, 31)));
        // Dec 1, 2025 starts a new WINTER, so the year is 2025.
        assertEquals(2025, CalendarRanges.WINTER.yearValue(day(2025, 12, 1)));
        assertEquals(2025, CalendarRanges.HALLOWEEN.yearValue(day(2025, 10, 20)));
    }

    @Test
    public void todayIsAlwaysInRangeAndCarriesTheCurrentYear() {
        assertTrue(CalendarRanges.TODAY.isTodayInRange());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), CalendarRanges.TODAY.year);
        assertEquals(CalendarRanges.TODAY.year, CalendarRanges.TODAY.getSharedPreferencesYearValue());
        // SPRING contains Mar 20 but not Apr 1, so it ends between those two days.
        assertFalse(CalendarRanges.SPRING.contains(day(2025, 4, 1)));
    }
}
