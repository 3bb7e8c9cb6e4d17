package com.cyreno.sfl.dailychallenge;

import android.content.SharedPreferences;

import com.cyreno.sfl.common.SFLApp;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The player's record of daily challenge deals, one DayArchive per date, kept in the app's shared
 * preferences (one key per day, "DailyArchive_yyyy-MM-dd"), so it survives restarts. A finished
 * daily deal updates it through gameFinished.
 */
public class DailyChallengeArchive
{
    private static final String DAY_KEY_PREFIX = "DailyArchive_";
    private static final String PREVIOUS_MONTHS_KEY = "DailyAvailablePreviousMonths";
    /**
     * Months before the current one whose deals can still be picked in the calendar.
     */
    private static final int DEFAULT_PREVIOUS_MONTHS = 1;

    private static DailyChallengeArchive self;

    private final SharedPreferences prefs;
    private final int numGameTypes;
    private final Map<String, DayArchive> days = new HashMap<String, DayArchive>();

    /**
     * One day of a month, in the device's time zone. Month is 1..12.
     */
    public static class DailyDate
    {
        public final int year;
        public final int month;
        public final int day;

        /**
         * Today.
         */
        public DailyDate()
        {
            this(Calendar.getInstance());
        }

        public DailyDate(int year, int month, int day)
        {
            // Normalised, so day 0 or month 13 roll over into the neighbouring month or year.
            this(new GregorianCalendar(year, month - 1, day));
        }

        private DailyDate(Calendar calendar)
        {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        public static DailyDate today()
        {
            return new DailyDate();
        }

        /**
         * Reads the form written by toParsableString ("2024-03-15"). Null or text that is not a
         * real date gives null.
         */
        public static DailyDate parseFromString(String text)
        {
            if (text == null)
            {
                return null;
            }
            String[] parts = text.trim().split("-");
            if (parts.length != 3)
            {
                return null;
            }
            try
            {
                int y = Integer.parseInt(parts[0]);
                int m = Integer.parseInt(parts[1]);
                int d = Integer.parseInt(parts[2]);
                if (y < 1 || m < 1 || m > 12 || d < 1 || d > new GregorianCalendar(y, m - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH))
                {
                    return null;
                }
                return new DailyDate(y, m, d);
            }
            catch (NumberFormatException e)
            {
                return null;
            }
        }

        public String toParsableString()
        {
            return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
        }

        /**
         * The form the game's server takes as the daily deal's date (the c parameter): yyyyMMdd.
         */
        public String toServerParsableString()
        {
            return String.format(Locale.US, "%04d%02d%02d", year, month, day);
        }

        /**
         * The date in the device language's medium form, e.g. "Mar 15, 2024".
         */
        public String toUserFriendlyString()
        {
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new GregorianCalendar(year, month - 1, day).getTime());
        }

        public boolean isSameDay(DailyDate other)
        {
            return other != null && other.year == year && other.month == month && other.day == day;
        }

        /**
         * Days from the other date to this one; negative when the other date is later.
         */
        public int getDaysSince(DailyDate other)
        {
            return (int) (getDayNumber() - other.getDayNumber());
        }

        /**
         * Whole months from the other date's month to this one's, e.g. 2024-01-31 to 2024-03-01 is 2.
         */
        public int getMonthsSince(DailyDate other)
        {
            return (year * 12 + month) - (other.year * 12 + other.month);
        }

        public boolean isAfter(DailyDate other)
        {
            return getDaysSince(other) > 0;
        }

        public int getDaysInMonth()
        {
            return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        }

        /**
         * Calendar.SUNDAY .. Calendar.SATURDAY.
         */
        public int getDayOfWeek()
        {
            return new GregorianCalendar(year, month - 1, day).get(Calendar.DAY_OF_WEEK);
        }

        /**
         * The first day of the month that lies the given number of months away.
         */
        public DailyDate firstOfMonthPlus(int months)
        {
            return new DailyDate(year, month + months, 1);
        }

        private long getDayNumber()
        {
            Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(year, month - 1, day);
            return utc.getTimeInMillis() / 86400000L;
        }
    }

    /**
     * What the player did with one day's deal. playedGameType counts the finished games (won or
     * not) in each daily game type (suit count and deal mode, Spider.getDailyChallengeGameMode).
     */
    public static class DayArchive
    {
        public boolean won;
        public boolean wonOnFirstDayAvailable;
        public int[] playedGameType;

        DayArchive(int numGameTypes)
        {
            playedGameType = new int[numGameTypes];
        }

        public boolean isPlayed()
        {
            for (int count : playedGameType)
            {
                if (count > 0)
                {
                    return true;
                }
            }
            return won;
        }

        /**
         * "won,wonOnFirstDayAvailable,count0,count1,..." with 0/1 for the flags.
         */
        String encode()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(won ? 1 : 0).append(',').append(wonOnFirstDayAvailable ? 1 : 0);
            for (int count : playedGameType)
            {
                sb.append(',').append(count);
            }
            return sb.toString();
        }

        static DayArchive decode(String text, int numGameTypes)
        {
            DayArchive dayArchive = new DayArchive(numGameTypes);
            try
            {
                String[] parts = text.split(",");
                dayArchive.won = "1".equals(parts[0]);
                dayArchive.wonOnFirstDayAvailable = "1".equals(parts[1]);
                for (int i = 2; i < parts.length && i - 2 < numGameTypes; i++)
                {
                    dayArchive.playedGameType[i - 2] = Integer.parseInt(parts[i]);
                }
            }
            catch (RuntimeException e)
            {
                // A damaged entry keeps what was read before the damage.
            }
            return dayArchive;
        }
    }

    public static synchronized DailyChallengeArchive instance()
    {
        if (self == null)
        {
            self = new DailyChallengeArchive(SFLApp.getListener().getSharedPreferences(),
                    SFLApp.getListener().getNumDailyGameTypes());
        }
        return self;
    }

    /**
     * Loads every day kept in the given preferences.
     */
    DailyChallengeArchive(SharedPreferences prefs, int numGameTypes)
    {
        this.prefs = prefs;
        this.numGameTypes = numGameTypes;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
        {
            if (entry.getKey().startsWith(DAY_KEY_PREFIX) && entry.getValue() instanceof String)
            {
                days.put(entry.getKey().substring(DAY_KEY_PREFIX.length()), DayArchive.decode((String) entry.getValue(), numGameTypes));
            }
        }
    }

    /**
     * The record of the given day; an empty one (not stored) for a day never played. Null only
     * for a null date.
     */
    public DayArchive getDayArchive(DailyDate date)
    {
        if (date == null)
        {
            return null;
        }
        DayArchive dayArchive = days.get(date.toParsableString());
        return dayArchive != null ? dayArchive : new DayArchive(numGameTypes);
    }

    public boolean hasDateBeenPlayed(DailyDate date, int gameType)
    {
        DayArchive dayArchive = getDayArchive(date);
        return dayArchive != null && gameType >= 0 && gameType < numGameTypes && dayArchive.playedGameType[gameType] > 0;
    }

    /**
     * Records one finished game of a daily deal (a win, or a game given up by dealing again) and
     * saves the day. A win on the deal's own date sets wonOnFirstDayAvailable.
     */
    public void gameFinished(DailyDate date, int gameType, boolean won)
    {
        if (date == null)
        {
            return;
        }
        String key = date.toParsableString();
        DayArchive dayArchive = days.get(key);
        if (dayArchive == null)
        {
            dayArchive = new DayArchive(numGameTypes);
            days.put(key, dayArchive);
        }
        if (gameType >= 0 && gameType < numGameTypes)
        {
            dayArchive.playedGameType[gameType]++;
        }
        if (won)
        {
            if (date.isSameDay(DailyDate.today()))
            {
                dayArchive.wonOnFirstDayAvailable = true;
            }
            dayArchive.won = true;
        }
        prefs.edit().putString(DAY_KEY_PREFIX + key, dayArchive.encode()).apply();
    }

    public int getAvailablePreviousMonths()
    {
        return prefs.getInt(PREVIOUS_MONTHS_KEY, DEFAULT_PREVIOUS_MONTHS);
    }

    public void setAvailablePreviousMonths(int months)
    {
        prefs.edit().putInt(PREVIOUS_MONTHS_KEY, months).apply();
    }

    /**
     * A deal can be picked from today back to the first day of the oldest available month.
     */
    public boolean isDateAvailable(DailyDate date)
    {
        DailyDate today = DailyDate.today();
        return !date.isAfter(today) && today.getMonthsSince(date) <= getAvailablePreviousMonths();
    }
}
