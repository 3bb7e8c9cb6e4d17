/*
 * Routes the library's requests to the host app. setListener stores one SFLAppListener in a static
 * field, and each static below, as well as Resource.getID, forwards to whatever listener is stored
 * at the moment of the call. Resource constants become Android ids through listener.getResourceID,
 * and getString then resolves that id through getContext. Nothing is cached, so a later
 * setListener takes effect on the very next call. The field is read with no null check, so every
 * static and every Resource lookup throws NullPointerException until setListener has run with a
 * non-null listener.
 */
package com.cyreno.sfl.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.cyreno.advertising.AdParams2;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;

import java.io.ObjectInputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static facade of the shared SFL library over the one listener that the app sets at start
 * (setListener). Each static answers through that listener, so none of them may be called before
 * a listener is set.
 */
public class SFLApp
{
    /**
     * What the library asks of the app. The app implements every method
     * (com.cyreno.spider.SFLAppListener).
     */
    public interface SFLAppListener
    {
        void cancelScheduledDailyChallengeReminder();
        void daily();
        void dailyCalendarDone(boolean dontShowResumingToast);
        AdParams2 getAdParams();
        /**
         * RandomSeeder reads this to seed its series; a null or empty id leaves it unseeded, and
         * it asks again on its next call. The internal banner's click handler also reads it and
         * passes it on with the banner's attribution link.
         */
        String getAdvertisingId();
        List<Activity> getAllAliveActivities();
        /**
         * Resource.getString and SFLFancyPants.getDrawable call methods on this result without
         * checking it for null.
         */
        Context getContext();
        String getCurrGameType();
        DailyCalendar getDailyCalendar();
        DailyChallengeArchive.DailyDate getDailyChallengeDate();
        ObjectInputStream getDailyMigrationInputStream();
        double getDensity();
        int getHeight();
        int getHighestRankInFoundation(int foundationIndex);
        Activity getMainActivity();
        Class<?> getMainActivityClass();
        ViewGroup getMainViewGroup();
        SFLGoal getNewGoalFromTypeString(String type);
        int getNumDailyGameTypes();
        String getServerName();
        String getServerFolder();
        SharedPreferences getSharedPreferences();
        String getSharedPreferencesName();
        String getTempPhotoFileCB();
        Locale getTranslationLocale();
        int getToolbarHeight();
        int getWidth();
        boolean isInternalAdShowing();
        boolean isLanguageSupported(String language, String country);
        boolean isPaused();
        boolean isDailyCalendarShowing();
        boolean isFullscreen();
        boolean isFullscreenImmersive();
        boolean isGameDealt();
        boolean isGameNumberBeingPlayed(String gameId);
        boolean isGamingShowing();
        boolean isPlayingDailyChallenge();
        boolean isSoundsEnabled();
        boolean isStoreAmazon();
        boolean isStoreGoogle();
        boolean isWinningShowing();
        void logEvent(String name, Map<String,String> hashMap, boolean doTD);
        int loadSoundPoolSound(int resourceID);
        void newSettings();
        void onDailyToastCancelRequested();
        void onServerTimeRequestFinished(boolean success);
        void pauseGameTimer();
        boolean playSoundPoolSound(int sound, float volume, int numberOfLoops);
        void requestDailyChallenge(DailyChallengeArchive.DailyDate dailyDate, boolean forDisplayOnly);
        void resumeGameTimer();
        void setPreferencesCropFailedMessageFlag(boolean cropFailed);
        void setPreferencesCustomBackground();
        void setPreferencesCustomCardBack();
        void setPreferencesOpenBackgroundListFlag(boolean openBackgrounds);
        void setPreferencesOpenCardBackListFlag(boolean openCardBacks);
        void startShowMeHowToWin();
        void winning();
        boolean isDebugOn();
        boolean debugFakeLongWinDealRequests();
        int debugFakeLongWinDealRequestsDelay();
        boolean debugDailyFakeOldArchives();
        boolean debugDailyFakeLastMonth();
        int debugDailyFakeLastMonthAmount();
        boolean debugDailyUseDeviceTime();
        /**
         * Resource.getID calls this each time and the library keeps no table of its own, so it is
         * the only path from a Resource constant to an Android id.
         */
        int getResourceID(Resource resource);
    }

    /**
     * Every resource the library needs from the app. The app maps each constant onto its own R
     * value in SFLAppListener.getResourceID; a constant it does not map gives 0.
     */
    public enum Resource
    {
        /**
         * Each name starts with its resource kind: DRAWABLE, ID, LAYOUT, RAW, SOUND, STRING, STYLE
         * or XML. Only STRING constants fit getString, because it asks the Context for a string
         * under whatever id comes back.
         */
        DRAWABLE_BADGE_RED_1, DRAWABLE_CLOSE_X_UP, DRAWABLE_CONGRATS_CROWN_JEWELED, DRAWABLE_CONGRATS_CROWN_PLAIN,
        DRAWABLE_CONGRATS_SHIELD_NORMAL_P, DRAWABLE_CROP_INSTRUCTIONS, DRAWABLE_DAILY_CALENDAR_NORMAL,
        DRAWABLE_DAILY_CALENDAR_PRESSED, DRAWABLE_DAILY_INFO_BUTTON_UP, DRAWABLE_DAILY_LEADERBOARDS_NORMAL,
        DRAWABLE_DAILY_LEADERBOARDS_PRESSED, DRAWABLE_DAILY_LOAD_ICON_HOURGLASS, DRAWABLE_DAILY_STYLE_TITLE_BAR,
        DRAWABLE_DAILY_TOOL_100, DRAWABLE_DAILY_TROPHY_BRONZE, DRAWABLE_DAILY_TROPHY_FRAME_GLOW_BG,
        DRAWABLE_DAILY_TROPHY_FRAME_GLOW_FG, DRAWABLE_DAILY_TROPHY_FRAME_GOLD, DRAWABLE_DAILY_TROPHY_FRAME_GRAY,
        DRAWABLE_DAILY_TROPHY_GOLD, DRAWABLE_DAILY_TROPHY_NONE, DRAWABLE_DAILY_TROPHY_ROOM_NORMAL,
        DRAWABLE_DAILY_TROPHY_ROOM_PRESSED, DRAWABLE_DAILY_TROPHY_SILVER, DRAWABLE_DAILY_TUTORIAL_BACKGROUND,
        DRAWABLE_DAILY_TUTORIAL_INFO, DRAWABLE_DAILY_TUTORIAL_PAGE1, DRAWABLE_DAILY_TUTORIAL_PAGE2,
        DRAWABLE_DAILY_TUTORIAL_PAGE3, DRAWABLE_DAILY_TUTORIAL_PAGE4, DRAWABLE_GREEN_FELT, DRAWABLE_IC_LAUNCHER,
        DRAWABLE_MESSAGE_BOX_DCC_CATCH_UP, DRAWABLE_MESSAGE_BOX_DCC_ROYAL, DRAWABLE_MESSAGE_BOX_DCC_WINTER,
        DRAWABLE_MESSAGE_BOX_FRAME_BLACK, DRAWABLE_MESSAGE_BOX_FRAME_RED, DRAWABLE_STAT_NOTIFY,
        DRAWABLE_STAT_NOTIFY_LARGE, DRAWABLE_SUIT_CLUB, DRAWABLE_SUIT_DIAMOND, DRAWABLE_SUIT_HEART,
        DRAWABLE_SUIT_SPADE, DRAWABLE_THEMED_CALENDAR_1, DRAWABLE_THEMED_CALENDAR_10, DRAWABLE_THEMED_CALENDAR_11,
        DRAWABLE_THEMED_CALENDAR_12, DRAWABLE_THEMED_CALENDAR_2, DRAWABLE_THEMED_CALENDAR_3,
        DRAWABLE_THEMED_CALENDAR_4, DRAWABLE_THEMED_CALENDAR_5, DRAWABLE_THEMED_CALENDAR_6,
        DRAWABLE_THEMED_CALENDAR_7, DRAWABLE_THEMED_CALENDAR_8, DRAWABLE_THEMED_CALENDAR_9,
        ID_CROP_ACCEPT_BUTTON, ID_CROP_CANCEL_BUTTON, ID_CROP_CARD_BACK_OVERLAY_VIEW, ID_CROP_CARD_BACK_VIEW,
        ID_CROP_EDIT_BACKGROUND_HEADER, ID_CROP_LANDSCAPE_CONTAINER, ID_CROP_LANDSCAPE_TEXT, ID_CROP_LANDSCAPE_VIEW,
        ID_CROP_PORTRAIT_CONTAINER, ID_CROP_PORTRAIT_TEXT, ID_CROP_PORTRAIT_VIEW, ID_CROP_PROGRESS_BAR,
        ID_CROP_ROOT_VIEW, ID_CROP_VIEW_CANCEL_BUTTON, ID_CROP_VIEW_DONE_BUTTON, ID_CROP_VIEW_INSTRUCTIONS,
        ID_CROP_VIEW_ROTATE_BUTTON, ID_DAILY_TOAST_CLOSE_BUTTON, ID_DAILY_TOAST_FRAME_LAYOUT, ID_DAILY_TOAST_ICON,
        ID_DAILY_TOAST_ROOT_LAYOUT, ID_DAILY_TOAST_TEXT,
        LAYOUT_CROP, LAYOUT_DAILY_TOAST,
        RAW_PROGRESSION_GOALS, RAW_PROGRESSION_TITLES, RAW_PROGRESSION_XP_LEVELS,
        SOUND_CROWN_APPEAR, SOUND_CROWN_DROP, SOUND_NUMBER_CHANGE, SOUND_TROPHY_DROP, SOUND_TROPHY_EARNED,
        STRING_ALL_TIME, STRING_APP_NAME, STRING_BACK, STRING_BRONZE_EARNED, STRING_CANCEL,
        STRING_CANT_VIEW_MONTH_FUTURE, STRING_CANT_VIEW_PAST_MONTH, STRING_CLOSE, STRING_CROSS_PROMO_TRAY_TITLE,
        STRING_DAILY_ASK_TO_NOTIFY, STRING_DAILY_CHALLENGE_EVENT_ACTIVE, STRING_DAILY_CHALLENGE_EVENT_ENDING,
        STRING_DAILY_CHALLENGE_EVENT_UPCOMING, STRING_DAILY_CHALLENGE_NOTIFICATION_MESSAGE,
        STRING_DAILY_EARNED_BRONZE_TROPHY, STRING_DAILY_EARNED_GOLD_TROPHY, STRING_DAILY_EARNED_SECOND_TROPHY,
        STRING_DAILY_EARNED_SILVER_TROPHY, STRING_DAILY_FIRST_NON_JEWELED, STRING_DAILY_FIRST_TIME_NOTIFY_MESSAGE,
        STRING_DAILY_NEW_DEAL_AVAILABLE_HOURS, STRING_DAILY_NEW_DEAL_AVAILABLE_SHORTLY,
        STRING_DAILY_NOTIFICATION_PROMPT_1, STRING_DAILY_NOTIFICATION_PROMPT_2, STRING_DAILY_NOTIFICATION_PROMPT_3,
        STRING_DAILY_REMIND_MESSAGE, STRING_DAILY_ROLLOVER_WARNING, STRING_DAILY_TUTORIAL_TEXT_PAGE1,
        STRING_DAILY_TUTORIAL_TEXT_PAGE2, STRING_DAILY_TUTORIAL_TEXT_PAGE3, STRING_DAILY_TUTORIAL_TEXT_PAGE4,
        STRING_DAILY_WILL_NOTIFY_YOU_AT, STRING_DONE, STRING_GOLD_EARNED, STRING_GOOD_JOB, STRING_IN_PROGRESS,
        STRING_LOADING, STRING_LOADING_PLEASE_WAIT, STRING_MENU_DAILY_CHALLENGE, STRING_MENU_PLAY,
        STRING_MENU_REPLAY, STRING_NO, STRING_NOTIFICATION_GOALS_1_LEFT, STRING_NOTIFICATION_GOALS_2_DAYS,
        STRING_NOTIFICATION_GOALS_2_LEFT, STRING_NOTIFICATION_GOALS_30_DAYS, STRING_NOTIFICATION_GOALS_3_DAYS,
        STRING_NOTIFICATION_GOALS_7_DAYS, STRING_NOTIFICATION_GOALS_NEW, STRING_NOTIFICATION_GOALS_PROMPT,
        STRING_NOTIFICATION_GOALS_PROMPT_NO, STRING_NOTIFICATION_GOALS_SOME_MET, STRING_NOTIFY_ME,
        STRING_NOTIFY_ME_ABOUT, STRING_NOT_NOW, STRING_NO_NET, STRING_NO_PREVIOUS_MONTH_VIEW, STRING_NO_THANKS,
        STRING_NO_TROPHY, STRING_NO_TROPHY_LOWERCASE, STRING_OK, STRING_PLAY_NOW, STRING_RANDOM_DEAL, STRING_RESET,
        STRING_SHOW_ME, STRING_SILVER_EARNED, STRING_SOLVED, STRING_SOLVED_X_OUT_OF_X, STRING_STATISTICS,
        STRING_STUCK_PROMPT_MESSAGE, STRING_STUCK_PROMPT_TITLE, STRING_TELL_A_FRIEND, STRING_THIS_MONTH,
        STRING_TODAY, STRING_TROPHY_ROOM, STRING_UNSOLVED, STRING_UNTIL_BRONZE, STRING_UNTIL_GOLD,
        STRING_UNTIL_SILVER, STRING_WE_WILL_NOTIFY_YOU, STRING_WINNING_DEAL, STRING_YES,
        STYLE_DAILY_STYLE_SCREEN_FADE, STYLE_DAILY_STYLE_SCREEN_POPUP, STYLE_DAILY_TOAST_FADE,
        STYLE_DAILY_TOAST_POPUP, STYLE_THEME_SETTINGS,
        XML_GOAL_MENU, XML_LEVEL_UP_SCREEN, XML_XP_BAR;

        /**
         * Asks the stored listener on every call rather than remembering the id. So it throws
         * NullPointerException before setListener, and it follows a replaced listener at once.
         */
        public int getID()
        {
            return listener.getResourceID(this);
        }

        /**
         * Makes two listener calls, getID and then getContext. It throws NullPointerException when
         * getContext returns null because no activity is alive. It throws
         * Resources.NotFoundException when the id is not a string resource; for example, an
         * unmapped STRING_OK gives id 0, and Context.getString(0) throws.
         */
        public String getString()
        {
            return getContext().getString(getID());
        }
    }

    /**
     * One shared slot for all statics and all Resource lookups. It is a plain static field with no
     * lock and no volatile, and nothing here resets it, so it keeps the last value set for the
     * life of the process.
     */
    private static SFLAppListener listener;

    /**
     * Replaces any earlier listener without a check. Passing null puts every static back into the
     * state where it throws NullPointerException.
     */
    public static void setListener(SFLAppListener appListener)
    {
        listener = appListener;
    }

    /**
     * Gives library code the listener methods that have no static wrapper here, such as logEvent
     * or the daily challenge calls. It returns null before setListener, and callers must check for
     * that themselves.
     */
    public static SFLAppListener getListener()
    {
        return listener;
    }

    /**
     * May be null while no activity of the app is alive.
     */
    public static Context getContext()
    {
        // SFLFancyPants.getDrawable uses this result straight away, so a drawable lookup made
        // while no activity is alive throws NullPointerException.
        return listener.getContext();
    }

    public static Activity getMainActivity()
    {
        return listener.getMainActivity();
    }

    public static Class<?> getMainActivityClass()
    {
        return listener.getMainActivityClass();
    }

    public static ViewGroup getMainViewGroup()
    {
        return listener.getMainViewGroup();
    }

    /**
     * RandomSeeder wraps this call in a catch of Throwable. There, even an unset listener only
     * leaves the seed empty, and it tries again on its next call.
     */
    public static String getAdvertisingId()
    {
        return listener.getAdvertisingId();
    }

    public static Locale getTranslationLocale()
    {
        return listener.getTranslationLocale();
    }

    public static boolean isDebugOn()
    {
        return listener.isDebugOn();
    }

    public static boolean isSoundsEnabled()
    {
        return listener.isSoundsEnabled();
    }

    /**
     * The banner click passes this flag, together with the promoted package, to
     * Shared.launchAppStorePage.
     */
    public static boolean isStoreAmazon()
    {
        return listener.isStoreAmazon();
    }

    public static boolean isPlayingDailyChallenge()
    {
        return listener.isPlayingDailyChallenge();
    }

    public static boolean isGameNumberBeingPlayed(String gameId)
    {
        return listener.isGameNumberBeingPlayed(gameId);
    }

    /**
     * The index is passed through unchanged; this wrapper does no range check.
     */
    public static int getHighestRankInFoundation(int foundationIndex)
    {
        return listener.getHighestRankInFoundation(foundationIndex);
    }

    /**
     * The type string goes to the app unchanged. The listener decides which goal comes back and
     * what happens for an unknown type.
     */
    public static SFLGoal getNewGoalFromTypeString(String type)
    {
        return listener.getNewGoalFromTypeString(type);
    }
}
