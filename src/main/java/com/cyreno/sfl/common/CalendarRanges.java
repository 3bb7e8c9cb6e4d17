package com.cyreno.sfl.common;

import java.util.Calendar;

/**
 * Yearly date ranges of the seasonal and holiday themes. Each range runs from a start day to an
 * end day (both included) every year; a range whose end comes before its start in the calendar
 * (NEW_YEARS, WINTER) runs over the turn of the year.
 *
 * Callers check the ranges in the order SUMMER_GAMES, SUMMER, FALL, HALLOWEEN, NEW_YEARS, WINTER,
 * VALENTINES, SPRING, RAIN and take the first match. So SUMMER_GAMES lies inside SUMMER and
 * NEW_YEARS inside WINTER (the earlier one wins), while FALL stops before HALLOWEEN, WINTER before
 * VALENTINES and SPRING before RAIN, or the later ones would never match.
 */
public class CalendarRanges {

    /** The summer games, late July to mid August. */
    public static final CalendarRanges SUMMER_GAMES = new CalendarRanges(7, 20, 8, 20);
    public static final CalendarRanges SUMMER = new CalendarRanges(6, 1, 8, 31);
    public static final CalendarRanges FALL = new CalendarRanges(9, 1, 10, 14);
    public static final CalendarRanges HALLOWEEN = new CalendarRanges(10, 15, 10, 31);
    public static final CalendarRanges NEW_YEARS = new CalendarRanges(12, 26, 1, 6);
    public static final CalendarRanges WINTER = new CalendarRanges(12, 1, 1, 31);
    public static final CalendarRanges VALENTINES = new CalendarRanges(2, 1, 2, 14);
    public static final CalendarRanges SPRING = new CalendarRanges(3, 1, 3, 31);
    /** April showers. */
    public static final CalendarRanges RAIN = new CalendarRanges(4, 1, 4, 30);
    /** Every day; its year is the current year. */
    public static final CalendarRanges TODAY = new CalendarRanges(1, 1, 12, 31);

    /**
     * Set on TODAY only: the current year, brought up to date by every isTodayInRange and
     * getSharedPreferencesYearValue call on any range.
     */
    public int year;

    // month * 100 + day of month, month 1..12
    private final int start;
    private final int end;

    static {
        now();
    }

    private CalendarRanges(int startMonth, int startDay, int endMonth, int endDay) {
        start = startMonth * 100 + startDay;
        end = endMonth * 100 + endDay;
    }

    public boolean isTodayInRange() {
        return contains(now());
    }

    /**
     * The year in which the range's current run began: the value the app saves once it has shown
     * the theme of this run. For a range over the turn of the year it is the year of its start
     * also in January.
     */
    public int getSharedPreferencesYearValue() {
        return yearValue(now());
    }

    boolean contains(Calendar day) {
        int d = monthDay(day);
        if (start <= end) {
            return d >= start && d <= end;
        }
        return d >= start || d <= end;
    }

    int yearValue(Calendar day) {
        int y = day.get(Calendar.YEAR);
        return (start > end && monthDay(day) <= end) ? y - 1 : y;
    }

    private static int monthDay(Calendar day) {
        return (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
    }

    private static Calendar now() {
        Calendar today = Calendar.getInstance();
        if (TODAY != null) {
            TODAY.year = today.get(Calendar.YEAR);
        }
        return today;
    }
}
