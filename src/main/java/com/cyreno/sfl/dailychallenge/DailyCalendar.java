/*
 * Shows a popup grid of one month's days, with each cell coloured from the DailyChallengeArchive
 * record for its date and arrow buttons that move between the months the archive allows. The
 * constructor picks a starting day, creates every view and hands off to layoutViews, which sizes
 * the grid and then calls refresh. refresh alone fills cellDates and recolours the cells, so every
 * change to the shown month or the picked day ends by calling it. Static fields hold the persisted
 * prompt settings: loadSettings reads them, and each change to one of them here is followed by
 * saveSettings, which writes all of them back together. These settings gate the one-time prompts:
 * the ask-to-notify box on close, the month-end rollover warning and the no-more-moves offer.
 */
package com.cyreno.sfl.dailychallenge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DailyDate;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive.DayArchive;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The daily challenge calendar: one month of days, each coloured by what the archive holds for it
 * (solved, played, open, not available), with arrows to the other available months. Play asks the
 * app for the picked day's deal (SFLAppListener.requestDailyChallenge); the leaderboards button
 * shows that day's scores. Done closes it through SFLAppListener.dailyCalendarDone.
 * <p>
 * The statics hold the player's daily challenge settings (kept in the app's preferences) and the
 * daily messages and prompts.
 */
public class DailyCalendar extends DailyStyleScreen
{
    /**
     * Preference keys for the static settings; renaming one would leave the value stored under the
     * old key unread.
     */
    private static final String NOTIFICATIONS_KEY = "DailyNotificationsEnabled";
    private static final String TRIED_KEY = "DailyTriedDailyChallenges";
    private static final String ASKED_TO_NOTIFY_KEY = "DailyAskedToNotify";
    private static final String SHOWN_STUCK_PROMPT_KEY = "DailyShownStuckViewSolutionPrompt";
    private static final String LAST_TRY_PROMPT_KEY = "DailyLastTryPromptDate";
    private static final String LAST_REMIND_KEY = "DailyLastRemindDate";
    private static final String LAST_ROLLOVER_WARNING_KEY = "DailyLastRolloverWarningMonth";
    /**
     * The rollover warning is shown during the last days of a month.
     */
    private static final int ROLLOVER_WARNING_DAYS = 3;
    /**
     * Semi-transparent white (alpha 160 of 255) used as the flash colour on the leaderboards
     * button.
     */
    private static final int FLASH_COLOR = Color.argb(160, 255, 255, 255);

    /**
     * The player wants to be reminded of the daily challenge (at launch, once a day).
     */
    public static boolean notificationsEnabled;
    /**
     * Set once the no-more-moves offer has been shown and persisted, so later stuck games skip the
     * offer unless the caller forces it.
     */
    public static boolean shownStuckViewSolutionPrompt;
    /**
     * Set when the player asked to see how the daily deal is won: the calendar flashes its
     * leaderboards button and the leaderboards flash their show-win button.
     */
    public static boolean showViewSolutionGuide;
    /**
     * Set by playSelectedDay; both askToNotifyIfNeeded and showRolloverMessageIfNeeded return
     * early while it is false.
     */
    private static boolean triedDailyChallenges;
    /**
     * Persisted so the ask-to-notify box appears at most once across launches.
     */
    private static boolean askedToNotify;
    /**
     * Read and written only through getLastTryPromptDate and setLastTryPromptDateToToday; stored
     * as toParsableString text, null when never set.
     */
    private static DailyDate lastTryPromptDate;
    private static DailyDate lastRemindDate;
    /**
     * The toParsableString text of the first day of the month in which the rollover warning was
     * last shown.
     */
    private static String lastRolloverWarningMonth;

    /**
     * Always a first-of-month date, because it is only ever assigned from firstOfMonthPlus.
     */
    private DailyDate shownMonth;
    /**
     * The picked day; after the arrows are used it may lie outside shownMonth, and the status row
     * still describes it.
     */
    private DailyDate selectedDate;
    /**
     * The locale's first weekday, from Calendar.SUNDAY (1) to SATURDAY (7); it sets which weekday
     * the grid's first column shows.
     */
    private final int firstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
    private ImageView monthBackground;
    private TextView monthText;
    private MWRoundedView previousMonthButton;
    private MWRoundedView nextMonthButton;
    private MWRoundedView infoButton;
    private final TextView[] weekdayTexts = new TextView[7];
    /**
     * Six rows of seven cover any month: a 31-day month whose first day falls in the last column
     * needs 6 + 31 = 37 cells.
     */
    private final MWRoundedView[] dayCells = new MWRoundedView[42];
    /**
     * Parallel to dayCells: the date each visible cell shows, or null for a blank cell; only
     * refresh fills it.
     */
    private final DailyDate[] cellDates = new DailyDate[42];
    private TextView statusText;
    private MWRoundedView leaderboardsButton;
    private MWRoundedView playButton;
    private MWRoundedView doneButton;

    public DailyCalendar()
    {
        initViews(SFLApp.Resource.STRING_MENU_DAILY_CHALLENGE.getID(), SFLApp.Resource.DRAWABLE_DAILY_TOOL_100.getID(),
                SFLApp.Resource.STYLE_DAILY_STYLE_SCREEN_POPUP.getID(), true, false);
        // Any failure while building the screen closes it through onDoneClicked rather than
        // leaving a half-built popup.
        try
        {
            Context context = rootLayout.getContext();

            // The deal being played is picked first, else today.
            DailyDate playing = SFLApp.isPlayingDailyChallenge() ? SFLApp.getListener().getDailyChallengeDate() : null;
            // A deal that is no longer available, such as one from a month that has rolled out of
            // range, falls back to today so the calendar opens on a day that can be picked.
            selectedDate = (playing != null && DailyChallengeArchive.instance().isDateAvailable(playing)) ? playing : DailyDate.today();
            shownMonth = selectedDate.firstOfMonthPlus(0);

            monthBackground = new ImageView(context);
            monthBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            rootLayout.addView(monthBackground);

            previousMonthButton = createButton(context, "<", DETAIL_BACKGROUND_COLOR);
            previousMonthButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    changeMonth(-1);
                }
            });
            nextMonthButton = createButton(context, ">", DETAIL_BACKGROUND_COLOR);
            nextMonthButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    changeMonth(1);
                }
            });
            monthText = createText(context, Color.WHITE);

            infoButton = new MWRoundedView(context);
            infoButton.setImage(SFLApp.Resource.DRAWABLE_DAILY_INFO_BUTTON_UP.getID());
            infoButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    new DailyStyleTutorial();
                }
            });
            rootLayout.addView(infoButton);

            String[] weekdays = new DateFormatSymbols().getShortWeekdays();
            for (int i = 0; i < 7; i++)
            {
                weekdayTexts[i] = createText(context, SOLITAIRE_YELLOW);
                // getShortWeekdays is indexed from 1 (SUNDAY) to 7, so this maps column i to a
                // weekday; with Monday first (2), column 6 gives (2 - 1 + 6) % 7 + 1 = 1, Sunday.
                weekdayTexts[i].setText(weekdays[(firstDayOfWeek - 1 + i) % 7 + 1]);
            }

            for (int i = 0; i < dayCells.length; i++)
            {
                // Copied into a final local so that each listener reads its own cell's date from
                // cellDates at click time.
                final int cell = i;
                dayCells[i] = createButton(context, "", 0);
                dayCells[i].setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        selectedDate = cellDates[cell];
                        refresh();
                    }
                });
            }

            statusText = createText(context, Color.WHITE);

            leaderboardsButton = new MWRoundedView(context);
            leaderboardsButton.setImages(SFLApp.Resource.DRAWABLE_DAILY_LEADERBOARDS_NORMAL.getID(),
                    SFLApp.Resource.DRAWABLE_DAILY_LEADERBOARDS_PRESSED.getID());
            leaderboardsButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    showLeaderboards();
                }
            });
            rootLayout.addView(leaderboardsButton);
            // The no-more-moves offer's second button sets this flag; dismiss clears it, so the
            // flash lasts for one showing of the calendar.
            if (showViewSolutionGuide)
            {
                leaderboardsButton.startFlashing(700, 0.3f, FLASH_COLOR);
            }

            playButton = createButton(context, SFLApp.Resource.STRING_PLAY_NOW.getString(), DAILY_CHALLENGE_ORANGE);
            playButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    playSelectedDay();
                }
            });

            doneButton = createDoneButton();

            // Runs after every view has been added, so each child gets the app's sound setting.
            boolean sounds = SFLApp.isSoundsEnabled();
            for (int i = 0; i < rootLayout.getChildCount(); i++)
            {
                rootLayout.getChildAt(i).setSoundEffectsEnabled(sounds);
            }

            // Every view must exist before this call, because it positions all of them and then
            // calls refresh.
            layoutViews();
        }
        catch (Throwable t)
        {
            Log.e("DailyCalendar", "Exception", t);
            onDoneClicked();
        }
    }

    /**
     * Adds a rounded button to rootLayout. Day cells pass a fill colour of 0 here, and refresh
     * then sets their real colours.
     */
    private MWRoundedView createButton(Context context, String text, int color)
    {
        MWRoundedView button = new MWRoundedView(context);
        button.setText(text);
        button.setRounded(0f, true);
        button.setBackgroundColors(color, Color.WHITE, 0);
        button.setTextColors(Color.WHITE, GREEN_FELT_GREEN, 0);
        button.setTextSizePercentage(0.5f);
        rootLayout.addView(button);
        return button;
    }

    /**
     * Adds a single-line centred label to rootLayout; layoutViews sets its text size later.
     */
    private TextView createText(Context context, int color)
    {
        TextView text = new TextView(context);
        text.setTextColor(color);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine();
        text.setIncludeFontPadding(false);
        rootLayout.addView(text);
        return text;
    }

    @Override
    public void layoutViews()
    {
        // The spacing, banner height, button height and layout size fields read below are not set
        // in this class; the base layout runs first.
        super.layoutViews();
        try
        {
            float left = horizSpacing;
            float width = layoutWidth - 2f * horizSpacing;
            float rowHeight = bottomButtonsHeight;
            float arrowWidth = rowHeight * 1.5f;
            float infoSize = bannerHeight * 0.7f;
            // The info button is a square 70% of the banner's height, pinned to the right edge and
            // centred vertically in the banner.
            setFrame(infoButton, layoutWidth - horizSpacing - infoSize, (bannerHeight - infoSize) / 2f, infoSize, infoSize);

            float y = bannerHeight + vertSpacing;
            setFrame(previousMonthButton, left, y, arrowWidth, rowHeight);
            setFrame(nextMonthButton, left + width - arrowWidth, y, arrowWidth, rowHeight);
            setFrame(monthText, left + arrowWidth, y, width - 2f * arrowWidth, rowHeight);
            monthText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight * 0.55f);
            y += rowHeight + vertSpacing / 2f;

            // The grid takes what the status row and the bottom buttons leave, in square cells at most.
            float cellWidth = width / 7f;
            float weekdayHeight = rowHeight * 0.6f;
            // Leaves room below the grid for the status row (rowHeight) and the bottom buttons,
            // plus two vertical spacings.
            float gridBottom = layoutHeight - 2f * vertSpacing - bottomButtonsHeight - rowHeight;
            // Worked example: a width of 700 gives a cellWidth of 100; with y at 150,
            // weekdayHeight at 48 and gridBottom at 720, the height limit is (720 - 150 - 48) / 6
            // = 87, so the cells are 100 wide and 87 tall.
            float cellHeight = Math.min(cellWidth, (gridBottom - y - weekdayHeight) / 6f);
            setFrame(monthBackground, left, y, width, weekdayHeight + 6f * cellHeight);
            for (int i = 0; i < 7; i++)
            {
                setFrame(weekdayTexts[i], left + i * cellWidth, y, cellWidth, weekdayHeight);
                weekdayTexts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, weekdayHeight * 0.6f);
            }
            y += weekdayHeight;
            // Each cell is inset by 5% of its smaller side on every edge, which leaves visible
            // gaps between neighbouring cells.
            float gap = Math.min(cellWidth, cellHeight) * 0.05f;
            for (int i = 0; i < dayCells.length; i++)
            {
                setFrame(dayCells[i], left + (i % 7) * cellWidth + gap, y + (i / 7) * cellHeight + gap,
                        cellWidth - 2f * gap, cellHeight - 2f * gap);
            }
            y += 6f * cellHeight + vertSpacing / 2f;

            setFrame(statusText, left, y, width, rowHeight);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight * 0.45f);

            // The bottom buttons are anchored to the layout's bottom edge, independent of where
            // the grid ends.
            float buttonsY = layoutHeight - vertSpacing - bottomButtonsHeight;
            float buttonWidth = minDimension * 0.3f;
            setFrame(leaderboardsButton, left, buttonsY, bottomButtonsHeight * 1.2f, bottomButtonsHeight);
            setFrame(playButton, (layoutWidth - buttonWidth) / 2f, buttonsY, buttonWidth, bottomButtonsHeight);
            setFrame(doneButton, layoutWidth - horizSpacing - buttonWidth, buttonsY, buttonWidth, bottomButtonsHeight);

            // The constructor fills the grid only through this call, and it repeats on every
            // relayout.
            refresh();
        }
        catch (Throwable t)
        {
            Log.e("DailyCalendar", "Exception in layoutViews()", t);
        }
    }

    /**
     * Shows the shown month's days with their state and the picked day's state.
     */
    private void refresh()
    {
        DailyChallengeArchive archive = DailyChallengeArchive.instance();
        // LLLL is the stand-alone month name, which some languages spell differently from the
        // month inside a date; GregorianCalendar months count from 0, hence month - 1.
        monthText.setText(new SimpleDateFormat("LLLL yyyy").format(new GregorianCalendar(shownMonth.year, shownMonth.month - 1, 1).getTime()));
        // The resource is found by name, so a DRAWABLE_THEMED_CALENDAR_ entry must exist for each
        // month 1 to 12, or valueOf throws.
        monthBackground.setImageResource(SFLApp.Resource.valueOf("DRAWABLE_THEMED_CALENDAR_" + shownMonth.month).getID());

        // The column of day 1: with Monday first (2) and a month starting on Sunday (1), (1 - 2 +
        // 7) % 7 = 6, the last column; adding 7 keeps the result from going negative.
        int firstCell = (shownMonth.getDayOfWeek() - firstDayOfWeek + 7) % 7;
        for (int i = 0; i < dayCells.length; i++)
        {
            // Cell i shows day i - firstCell + 1, so cells before firstCell and after the month's
            // last day stay blank.
            int day = i - firstCell + 1;
            MWRoundedView cell = dayCells[i];
            if (day < 1 || day > shownMonth.getDaysInMonth())
            {
                // Cleared so a blank cell never keeps a date from a previously shown month.
                cellDates[i] = null;
                cell.setVisibility(View.INVISIBLE);
                continue;
            }
            DailyDate date = new DailyDate(shownMonth.year, shownMonth.month, day);
            // For a day never played, getDayArchive returns a fresh empty record, so no null check
            // is needed.
            DayArchive dayArchive = archive.getDayArchive(date);
            boolean available = archive.isDateAvailable(date);
            cellDates[i] = date;
            cell.setVisibility(View.VISIBLE);
            cell.setEnabled(available);
            cell.setText(String.valueOf(day));
            // Days that cannot be picked are drawn in the same colours as the others.
            int background = dayArchive.won ? SOLITAIRE_YELLOW : dayArchive.isPlayed() ? DAILY_CHALLENGE_ORANGE
                    : available ? DETAIL_BACKGROUND_COLOR : 0;
            // Won outranks played, and played outranks available. A won day is yellow with black
            // text even when it can no longer be picked. A never-played day that cannot be picked
            // gets a fill of 0 and gray text.
            int textColor = dayArchive.won ? Color.BLACK : available ? Color.WHITE : Color.GRAY;
            cell.setBackgroundColors(background, Color.WHITE, background);
            cell.setTextColors(textColor, GREEN_FELT_GREEN, textColor);
            // A white border marks the picked day; its width scales with minDimension.
            cell.setBorder(date.isSameDay(selectedDate) ? minDimension * 0.008f : 0f, Color.WHITE);
        }

        DayArchive selected = archive.getDayArchive(selectedDate);
        // The same won-then-played priority used for the cell colours chooses the status word.
        SFLApp.Resource state = selected.won ? SFLApp.Resource.STRING_SOLVED
                : selected.isPlayed() ? SFLApp.Resource.STRING_IN_PROGRESS : SFLApp.Resource.STRING_UNSOLVED;
        statusText.setText(selectedDate.toUserFriendlyString() + ": " + state.getString());
    }

    private void changeMonth(int delta)
    {
        // The target month is computed first and only becomes shownMonth once it passes both range
        // checks.
        DailyDate month = shownMonth.firstOfMonthPlus(delta);
        // This counts calendar months from the target back to today. With the stored limit at its
        // default of one month, stepping back once from the current month gives 1 and is allowed,
        // and stepping back twice gives 2 and is refused.
        int monthsBack = DailyDate.today().getMonthsSince(month);
        int allowed = DailyChallengeArchive.instance().getAvailablePreviousMonths();
        // A negative count means the target month lies after the current month.
        if (monthsBack < 0)
        {
            showDailyMessage(SFLApp.Resource.STRING_CANT_VIEW_MONTH_FUTURE.getID(), null);
        }
        else if (monthsBack > allowed)
        {
            // A limit of 0 gets its own message, because then no earlier month can be shown at
            // all.
            showDailyMessage((allowed == 0 ? SFLApp.Resource.STRING_NO_PREVIOUS_MONTH_VIEW
                    : SFLApp.Resource.STRING_CANT_VIEW_PAST_MONTH).getID(), null);
        }
        else
        {
            shownMonth = month;
            refresh();
        }
    }

    /**
     * Asks the app for the picked day's deal; the app deals it once loaded (and closes the
     * calendar), or shows the unable-to-retrieve message.
     */
    private void playSelectedDay()
    {
        // Set and saved before the request is sent, so the notify box and the rollover warning
        // apply from now on even if the deal fails to load.
        triedDailyChallenges = true;
        saveSettings();
        DailyToast.show(SFLApp.Resource.STRING_LOADING_PLEASE_WAIT.getString(), true);
        // The false flag, against true in showLeaderboards, is what tells a play request from a
        // leaderboards request.
        SFLApp.getListener().requestDailyChallenge(selectedDate, false);
    }

    /**
     * The deal being played shows its own leaderboards (with its score and the show-win button);
     * any other day's leaderboards are fetched for display.
     */
    private void showLeaderboards()
    {
        // The first press stops the guide's flashing.
        leaderboardsButton.stopFlashing();
        // isSameDay is false for a null date, so a missing current-deal date falls through to the
        // fetch path.
        if (SFLApp.isPlayingDailyChallenge() && selectedDate.isSameDay(SFLApp.getListener().getDailyChallengeDate()))
        {
            SFLApp.getListener().winning();
        }
        else
        {
            DailyToast.show(SFLApp.Resource.STRING_LOADING_PLEASE_WAIT.getString(), true);
            SFLApp.getListener().requestDailyChallenge(selectedDate, true);
        }
    }

    @Override
    public void onDoneClicked()
    {
        // The calendar is dismissed and the listener told before the notify box is built, so the
        // box appears after the calendar has closed.
        dismiss();
        SFLApp.getListener().dailyCalendarDone(false);
        askToNotifyIfNeeded();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        // Cleared on every dismissal, so the next opening of the calendar does not flash unless
        // the flag is set again.
        showViewSolutionGuide = false;
        // The constructor's failure path can reach here through onDoneClicked before this button
        // has been created.
        if (leaderboardsButton != null)
        {
            leaderboardsButton.stopFlashing();
        }
    }

    /**
     * Once the player has tried the daily challenge, the first close of the calendar asks whether
     * to be reminded of it.
     */
    private static void askToNotifyIfNeeded()
    {
        // Any one of three things skips the box: the player has never tried a daily deal, has
        // already been asked, or has already turned reminders on.
        if (!triedDailyChallenges || askedToNotify || notificationsEnabled)
        {
            return;
        }
        // Saved before the box is shown, so the box appears only once whichever button is pressed.
        askedToNotify = true;
        saveSettings();
        MessageBox mb = new MessageBox();
        mb.setTitleText(SFLApp.Resource.STRING_MENU_DAILY_CHALLENGE.getID());
        mb.setMainImage(SFLApp.Resource.DRAWABLE_DAILY_TOOL_100.getID());
        mb.setMainText(SFLApp.Resource.STRING_DAILY_ASK_TO_NOTIFY.getID());
        mb.setButton1(SFLApp.Resource.STRING_NO_THANKS.getID(), null);
        mb.setButton2(SFLApp.Resource.STRING_NOTIFY_ME.getID(), new Runnable()
        {
            public void run()
            {
                // The new setting is saved before the confirmation is shown.
                notificationsEnabled = true;
                saveSettings();
                showDailyMessage(SFLApp.Resource.STRING_WE_WILL_NOTIFY_YOU.getID(), null);
            }
        });
        mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, -1);
        mb.show();
    }

    public static void loadSettings()
    {
        // Missing keys read as false or null, matching the values the statics hold before this
        // runs.
        SharedPreferences prefs = SFLApp.getListener().getSharedPreferences();
        notificationsEnabled = prefs.getBoolean(NOTIFICATIONS_KEY, false);
        triedDailyChallenges = prefs.getBoolean(TRIED_KEY, false);
        askedToNotify = prefs.getBoolean(ASKED_TO_NOTIFY_KEY, false);
        shownStuckViewSolutionPrompt = prefs.getBoolean(SHOWN_STUCK_PROMPT_KEY, false);
        // parseFromString gives null for null or malformed text, so a damaged stored value reads
        // as never set.
        lastTryPromptDate = DailyDate.parseFromString(prefs.getString(LAST_TRY_PROMPT_KEY, null));
        lastRemindDate = DailyDate.parseFromString(prefs.getString(LAST_REMIND_KEY, null));
        lastRolloverWarningMonth = prefs.getString(LAST_ROLLOVER_WARNING_KEY, null);
    }

    public static void saveSettings()
    {
        // Writes all seven settings together. putString with a null value removes that key, so a
        // null date reads back as null. apply writes to disk without blocking the caller.
        SFLApp.getListener().getSharedPreferences().edit()
                .putBoolean(NOTIFICATIONS_KEY, notificationsEnabled)
                .putBoolean(TRIED_KEY, triedDailyChallenges)
                .putBoolean(ASKED_TO_NOTIFY_KEY, askedToNotify)
                .putBoolean(SHOWN_STUCK_PROMPT_KEY, shownStuckViewSolutionPrompt)
                .putString(LAST_TRY_PROMPT_KEY, lastTryPromptDate != null ? lastTryPromptDate.toParsableString() : null)
                .putString(LAST_REMIND_KEY, lastRemindDate != null ? lastRemindDate.toParsableString() : null)
                .putString(LAST_ROLLOVER_WARNING_KEY, lastRolloverWarningMonth)
                .apply();
    }

    /**
     * True once the player has asked for a daily deal from the calendar.
     */
    public static boolean hasTriedDailyChallenges()
    {
        return triedDailyChallenges;
    }

    public static DailyDate getLastTryPromptDate()
    {
        return lastTryPromptDate;
    }

    public static void setLastTryPromptDateToToday()
    {
        lastTryPromptDate = DailyDate.today();
        saveSettings();
    }

    public static boolean wasLastRemindDateBeforeToday()
    {
        // True when there has been no reminder yet, or when today is a later day than the stored
        // date; a reminder earlier today gives false.
        return lastRemindDate == null || DailyDate.today().isAfter(lastRemindDate);
    }

    public static void setLastRemindDateToToday()
    {
        lastRemindDate = DailyDate.today();
        saveSettings();
    }

    /**
     * In the last days of a month, warns once that the oldest month's deals stop being available
     * when the month ends, if that month still has unsolved days.
     */
    public static void showRolloverMessageIfNeeded()
    {
        DailyDate today = DailyDate.today();
        String thisMonth = today.firstOfMonthPlus(0).toParsableString();
        // The warning window: in a 31-day month, day 29 gives 31 - 29 = 2, which is under 3, so
        // days 29 to 31 qualify, while day 28 gives 3 and returns. The month check keeps it to one
        // warning per month.
        if (!triedDailyChallenges || today.getDaysInMonth() - today.day >= ROLLOVER_WARNING_DAYS
                || thisMonth.equals(lastRolloverWarningMonth))
        {
            return;
        }
        DailyChallengeArchive archive = DailyChallengeArchive.instance();
        // The oldest month that can still be picked; with the default of one previous month, that
        // is the month before the current one.
        DailyDate expiring = today.firstOfMonthPlus(-archive.getAvailablePreviousMonths());
        for (int day = 1; day <= expiring.getDaysInMonth(); day++)
        {
            DailyDate date = new DailyDate(expiring.year, expiring.month, day);
            // Days after today are skipped; this only matters when the oldest month is the current
            // one, which happens when the limit is 0.
            if (!date.isAfter(today) && !archive.getDayArchive(date).won)
            {
                // The month is recorded only when the warning is shown, so a month with no
                // unsolved days is checked again on later calls.
                lastRolloverWarningMonth = thisMonth;
                saveSettings();
                showDailyMessage(SFLApp.Resource.STRING_DAILY_ROLLOVER_WARNING.getID(), null);
                return;
            }
        }
    }

    /**
     * A daily challenge message box with an OK button that runs okAction (may be null).
     */
    public static void showDailyMessage(int messageRes, Runnable okAction)
    {
        MessageBox mb = new MessageBox();
        mb.setTitleText(SFLApp.Resource.STRING_MENU_DAILY_CHALLENGE.getID());
        mb.setMainImage(SFLApp.Resource.DRAWABLE_DAILY_TOOL_100.getID());
        mb.setMainText(messageRes);
        mb.setButton1(SFLApp.Resource.STRING_OK.getID(), okAction);
        mb.show();
    }

    /**
     * When a daily deal has no more moves, offers (after delayMs) to show how the deal is won. It
     * is offered once, or again when forced (the player keeps asking for hints).
     *
     * @return whether the prompt will be shown
     */
    public static boolean showDailyChallengesNoMoreMovesPromptIfNeeded(boolean force, int delayMs)
    {
        // Returns false outside a daily deal, and also once the offer has been shown, unless force
        // is set.
        if (!SFLApp.isPlayingDailyChallenge() || (shownStuckViewSolutionPrompt && !force))
        {
            return false;
        }
        // Saved before the delay starts, so another unforced call during the delay returns false.
        shownStuckViewSolutionPrompt = true;
        saveSettings();
        Runnable showPrompt = new Runnable()
        {
            public void run()
            {
                MessageBox mb = new MessageBox();
                mb.setTitleText(SFLApp.Resource.STRING_STUCK_PROMPT_TITLE.getID());
                mb.setMainImage(SFLApp.Resource.DRAWABLE_DAILY_TOOL_100.getID());
                mb.setMainText(SFLApp.Resource.STRING_STUCK_PROMPT_MESSAGE.getID());
                mb.setButton1(SFLApp.Resource.STRING_NOT_NOW.getID(), null);
                mb.setButton2(SFLApp.Resource.STRING_SHOW_ME.getID(), new Runnable()
                {
                    public void run()
                    {
                        // The calendar constructor reads this flag and flashes its leaderboards
                        // button.
                        showViewSolutionGuide = true;
                        SFLApp.getListener().daily();
                    }
                });
                mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, -1);
                mb.show();
            }
        };
        ViewGroup mainViewGroup = SFLApp.getMainViewGroup();
        // Without a main view group the offer is shown at once, and delayMs is not used.
        if (mainViewGroup != null)
        {
            mainViewGroup.postDelayed(showPrompt, delayMs);
        }
        else
        {
            showPrompt.run();
        }
        return true;
    }
}
