/*
 * Adapts this game's static state to the shared library's SFLApp.SFLAppListener callbacks. Each
 * override does one of three things: it forwards to the Spider activity (Spider.appInstance), to
 * its view and deck (Spider.mwview), or to static members of Spider, SpiderApplication and
 * Preferences; otherwise it returns a fixed value. Most forwarders first check that the activity
 * or view exists and otherwise give a neutral result (do nothing, null, 0 or false), so the
 * library can call in before the activity is created or after it is gone. The context and
 * preferences getters fall back to any alive activity from Shared. getResourceID translates the
 * library's resource enum into this app's generated R identifiers.
 */
package com.cyreno.spider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewGroup;

import com.cyreno.advertising.AdParams2;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.common.SFLGoal;

import java.io.ObjectInputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Declares no fields, so every instance behaves the same and all state it reports lives in
 * Spider's statics, the view and SharedPreferences.
 */
public class SFLAppListener implements SFLApp.SFLAppListener
{

    @Override
    public void cancelScheduledDailyChallengeReminder()
    {
        //Not implemented yet
    }

    /**
     * Calls made while Spider.appInstance is null are dropped rather than queued, so a request
     * issued before the activity exists has no later effect.
     */
    @Override
    public void daily()
    {
        if (Spider.appInstance != null)
        {
            Spider.appInstance.daily();
        }
    }

    /**
     * The flag is passed through unchanged; with no activity the call is ignored, and no toast
     * decision is made here.
     */
    @Override
    public void dailyCalendarDone(boolean dontShowResumingToast)
    {
        if (Spider.appInstance != null)
        {
            Spider.appInstance.dailyCalendarDone(dontShowResumingToast);
        }
    }

    /**
     * Calls a static on Spider with no activity check, so it works in any lifecycle state and
     * returns whatever Spider holds at that moment.
     */
    @Override
    public AdParams2 getAdParams()
    {
        return Spider.getAdParams();
    }

    @Override
    public String getAdvertisingId()
    {
        return Spider.getDeviceAdvertisingID();
    }

    /**
     * The list comes from the application object rather than the Spider activity, so the library
     * can still see activities when Spider.appInstance is null.
     */
    @Override
    public List<Activity> getAllAliveActivities()
    {
        return SpiderApplication.getAliveActivityList();
    }

    /**
     * Prefers the Spider activity as the context. If that is null, it takes any alive activity
     * from Shared, and it can still return null when no activity is alive at all.
     */
    @Override
    public Context getContext()
    {
        Context context = Spider.appInstance;
        if (context == null)
        {
            // Only reached when the main activity is absent. The returned activity may be of
            // another class, so callers should use it only as a generic Context.
            context = Shared.getAnyAliveActivity();
        }
        return context;
    }

    /**
     * Returns null for every call, so library code that reads a game type string must handle null.
     */
    @Override
    public String getCurrGameType()
    {
        return null;
    }

    /**
     * Null when no activity exists. Otherwise the activity's own calendar is returned as is, which
     * may itself be null.
     */
    @Override
    public DailyCalendar getDailyCalendar()
    {
        if (Spider.appInstance != null)
        {
            return Spider.appInstance.getDailyCalendar();
        }
        return null;
    }

    /**
     * Needs both the view and its deck; if either is missing the result is null, the same as when
     * no daily challenge date is set.
     */
    @Override
    public DailyChallengeArchive.DailyDate getDailyChallengeDate()
    {
        if (Spider.mwview != null && Spider.mwview.deck != null)
        {
            return Spider.mwview.deck.getDailyChallengeDate();
        }
        return null;
    }

    /**
     * Returns null for every call, so callers receive no stream to read migration data from.
     */
    @Override
    public ObjectInputStream getDailyMigrationInputStream()
    {
        return null;
    }

    /**
     * Delegated to Spider on every call; nothing is stored here, so the value follows whatever
     * Spider computes at call time.
     */
    @Override
    public double getDensity()
    {
        return Spider.calculateDensity();
    }

    @Override
    public int getHeight()
    {
        return Spider.getHeight();
    }

    /**
     * Returns 0 for every foundationIndex, including out-of-range ones; the index is never
     * checked.
     */
    @Override
    public int getHighestRankInFoundation(int foundationIndex)
    {
        return 0;
    }

    /**
     * Unlike getContext, this has no fallback, so the result is null whenever the Spider activity
     * is not alive.
     */
    @Override
    public Activity getMainActivity()
    {
        return Spider.appInstance;
    }

    /**
     * Returns the class object itself, which exists whether or not a Spider instance is alive.
     */
    @Override
    public Class<?> getMainActivityClass()
    {
        return Spider.class;
    }

    /**
     * Null when there is no activity; otherwise the activity supplies its root view group.
     */
    @Override
    public ViewGroup getMainViewGroup()
    {
        if (Spider.appInstance != null)
        {
            return Spider.appInstance.getViewGroup();
        }
        return null;
    }

    /**
     * Returns null for any type string, including null, so no goal objects are built through this
     * listener.
     */
    @Override
    public SFLGoal getNewGoalFromTypeString(String type)
    {
        return null;
    }

    /**
     * A constant 8, independent of runtime state and of the calendar contents.
     */
    @Override
    public int getNumDailyGameTypes()
    {
        return 8;
    }

    @Override
    public String getServerName()
    {
        // Read from a static field on each call, so a later change to Spider.serverName is seen on
        // the next call.
        return Spider.serverName;
    }

    @Override
    public String getServerFolder()
    {
        // Fixed folder name; it does not vary with the server name or the store.
        return "Spider";
    }

    /**
     * Uses Spider.settings when it is set. Otherwise it opens the preference file named by
     * getSharedPreferencesName through any alive activity, and it returns null when neither
     * exists. The fallback is not saved back into Spider.settings, so each call while settings is
     * null repeats the lookup.
     */
    @Override
    public SharedPreferences getSharedPreferences()
    {
        SharedPreferences sharedPreferences = Spider.settings;
        if (sharedPreferences == null)
        {
            Activity activity = Shared.getAnyAliveActivity();
            if (activity != null)
            {
                // Builds the file name from getSharedPreferencesName so the name lives in one
                // place. MODE_PRIVATE keeps the file readable only by this app.
                sharedPreferences = activity.getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
            }
        }
        return sharedPreferences;
    }

    @Override
    public String getSharedPreferencesName()
    {
        return "MWSpider";
    }

    @Override
    public String getTempPhotoFileCB()
    {
        // A fixed name beginning with a slash; no directory is added here.
        return "/customCB.png";
    }

    @Override
    public Locale getTranslationLocale()
    {
        // Always Locale.US, whatever the device language; isLanguageSupported is a separate check.
        return Locale.US;
    }

    /**
     * Reports the toolbar's declared layout height, not its measured size. A toolbar set to
     * MATCH_PARENT or WRAP_CONTENT therefore returns -1 or -2. The result is 0 when the view, the
     * toolbar or its layout params are missing.
     */
    @Override
    public int getToolbarHeight()
    {
        if (Spider.mwview != null && Spider.mwview.getToolbar() != null)
        {
            ViewGroup.LayoutParams layoutParams = Spider.mwview.getToolbar().getLayoutParams();
            if (layoutParams != null) {
                return layoutParams.height;
            }
        }
        return 0;
    }

    @Override
    public int getWidth()
    {
        return Spider.getWidth();
    }

    @Override
    public boolean isInternalAdShowing()
    {
        // The checks short-circuit from left to right, so adControl is only dereferenced when the
        // activity exists and getInternalAdShowing only runs when adControl is non-null.
        return Spider.appInstance != null
            && Spider.appInstance.adControl != null
            && Spider.appInstance.adControl.getInternalAdShowing();
    }

    @Override
    public boolean isLanguageSupported(String language, String country)
    {
        // language must not be null, because a switch on a null String throws
        // NullPointerException. country may be null, since equals is called on the literal.
        switch (language) {
            case "en":
                return true;
            // Matching is exact and case-sensitive. For example, ("zh","CN") and ("zh","TW") give
            // true, while ("zh","HK"), ("zh","cn") and ("zh",null) fall out of the switch to
            // false.
            case "zh":
                if ("CN".equals(country) || "TW".equals(country))
                {
                    return true;
                }
        }
        // Reached by every language other than "en", and by "zh" with any other country.
        return false;
    }

    @Override
    public boolean isPaused()
    {
        // A static query, so it answers even when no activity instance exists.
        return Spider.isPaused();
    }

    @Override
    public boolean isDailyCalendarShowing()
    {
        return Spider.appInstance != null && Spider.appInstance.isDailyCalendarShowing();
    }

    @Override
    public boolean isFullscreen()
    {
        return Spider.appInstance != null && Spider.appInstance.isFullscreen();
    }

    @Override
    public boolean isFullscreenImmersive()
    {
        // Returns false for every call; only isFullscreen asks the activity.
        return false;
    }

    @Override
    public boolean isGameDealt()
    {
        // False when there is no view, which the library sees the same as a game not yet dealt.
        return Spider.mwview != null && Spider.mwview.isGameDealt();
    }

    @Override
    public boolean isGameNumberBeingPlayed(String gameId)
    {
        // Returns false for every gameId, so no game number is ever reported as in play.
        return false;
    }

    @Override
    public boolean isGamingShowing()
    {
        return Spider.appInstance != null && Spider.appInstance.isGamingShowing();
    }

    @Override
    public boolean isPlayingDailyChallenge()
    {
        // The three checks short-circuit in order, so the deck is only queried when the view and
        // deck both exist.
        return Spider.mwview != null
            && Spider.mwview.deck != null
            && Spider.mwview.deck.isPlayingDailyChallenge();
    }

    @Override
    public boolean isSoundsEnabled()
    {
        // With no activity, sound is reported as off, so library sounds stay silent during that
        // window.
        return (Spider.appInstance != null) && Spider.appInstance.isSoundOn();
    }

    @Override
    public boolean isStoreAmazon()
    {
        // Spider.STORE selects the store. 1 means Amazon here and 0 means Google below; any other
        // value makes both methods return false.
        return Spider.STORE == 1;
    }

    @Override
    public boolean isStoreGoogle()
    {
        return Spider.STORE == 0;
    }

    @Override
    public boolean isWinningShowing()
    {
        return Spider.appInstance != null && Spider.appInstance.isWinningShowing();
    }

    @Override
    public void logEvent(String name, Map<String,String> hashMap, boolean doTD)
    {
        // Arguments pass through unchanged, including the doTD flag, and Spider handles the rest
        // statically.
        Spider.logEvent(name, hashMap, doTD);
    }

    @Override
    public int loadSoundPoolSound(int resourceID)
    {
        // Returns 0 without loading anything when the view is absent; otherwise the view's result
        // is returned as is.
        if (Spider.mwview != null) {
            return Spider.mwview.loadSoundPoolSound(resourceID);
        }
        return 0;
    }

    @Override
    public void newSettings()
    {
        // Static call with no activity check; any guard is up to Spider.newSettings.
        Spider.newSettings();
    }

    @Override
    public void onDailyToastCancelRequested()
    {
        // Ignored when there is no activity.
        if (Spider.appInstance != null)
        {
            Spider.appInstance.onDailyToastCancelRequested();
        }
    }

    @Override
    public void onServerTimeRequestFinished(boolean success)
    {
        // The success flag is passed to the activity as is; with no activity the result is lost.
        if (Spider.appInstance != null)
        {
            Spider.appInstance.onServerTimeRequestFinished(success);
        }
    }

    @Override
    public void pauseGameTimer()
    {
        //Not implemented yet
    }

    @Override
    public boolean playSoundPoolSound(int sound, float volume, int numberOfLoops)
    {
        // Returns false without trying to play when the view is absent, so callers cannot tell a
        // missing view from a failed play.
        if (Spider.mwview != null) {
            return Spider.mwview.playSoundPoolSound(sound, volume, numberOfLoops);
        }
        return false;
    }

    @Override
    public void requestDailyChallenge(DailyChallengeArchive.DailyDate dailyDate, boolean forDisplayOnly)
    {
        // Both arguments go to the activity unchanged, including forDisplayOnly; with no activity
        // nothing is requested.
        if (Spider.appInstance != null)
        {
            Spider.appInstance.requestDailyChallenge(dailyDate, forDisplayOnly);
        }
    }

    @Override
    public void resumeGameTimer()
    {
        //Not implemented yet
    }

    @Override
    public void setPreferencesCropFailedMessageFlag(boolean cropFailed)
    {
        // Stored in a static field of Preferences, so the value holds for the whole process until
        // it is set again.
        Preferences.showCropFailedMessage = cropFailed;
    }

    /**
     * Writes the custom-background choice to two stores in order. First, Spider.settings gets the
     * int "Background" set to 3. Then the default shared preferences get the string "bgPref" set
     * to "4". Both use commit, which writes synchronously; the boolean it returns is not checked.
     */
    @Override
    public void setPreferencesCustomBackground()
    {
        if (Spider.appInstance != null) {
            // Uses Spider.settings directly rather than the getSharedPreferences fallback; only
            // Spider.appInstance is checked before this.
            SharedPreferences.Editor editor = Spider.settings.edit();
            editor.putInt("Background", 3);
            editor.commit();
            // The second editor targets the default preferences of the activity's base context,
            // and there the value is stored as a string rather than an int.
            editor = PreferenceManager.getDefaultSharedPreferences(Spider.appInstance.getBaseContext()).edit();
            editor.putString("bgPref", Integer.toString(4));
            editor.commit();
        }
    }

    /**
     * Same two-store pattern as the custom background. The int "CardBacks" in Spider.settings and
     * the string "cbPref" in the default preferences both receive 999, committed one after the
     * other.
     */
    @Override
    public void setPreferencesCustomCardBack()
    {
        if (Spider.appInstance != null) {
            SharedPreferences.Editor editor = Spider.settings.edit();
            editor.putInt("CardBacks", 999);
            editor.commit();
            editor = PreferenceManager.getDefaultSharedPreferences(Spider.appInstance.getBaseContext()).edit();
            editor.putString("cbPref", Integer.toString(999));
            editor.commit();
        }
    }

    @Override
    public void setPreferencesOpenBackgroundListFlag(boolean openBackgrounds)
    {
        // A static flag on Preferences, set without any activity check.
        Preferences.openBackgroundList = openBackgrounds;
    }

    @Override
    public void setPreferencesOpenCardBackListFlag(boolean openCardBacks)
    {
        // Same static-flag pattern as the background list, but for the card back list.
        Preferences.openCardBackList = openCardBacks;
    }

    @Override
    public void startShowMeHowToWin()
    {
        // Goes to the activity's showHowToWin; ignored when there is no activity.
        if (Spider.appInstance != null)
        {
            Spider.appInstance.showHowToWin();
        }
    }

    @Override
    public void winning()
    {
        // Ignored when there is no activity, so a win reported during teardown triggers nothing
        // here.
        if (Spider.appInstance != null)
        {
            Spider.appInstance.winning();
        }
    }

    @Override
    public boolean isDebugOn()
    {
        // All debug hooks below are fixed off: each boolean returns false and each amount or delay
        // returns 0.
        return false;
    }

    @Override
    public boolean debugFakeLongWinDealRequests()
    {
        // With this false, the delay from the next method is not used here; it is also 0.
        return false;
    }

    @Override
    public int debugFakeLongWinDealRequestsDelay()
    {
        return 0;
    }

    @Override
    public boolean debugDailyFakeOldArchives()
    {
        // The daily debug switches are off, so archive, last-month and device-time overrides are
        // never requested.
        return false;
    }

    @Override
    public boolean debugDailyFakeLastMonth()
    {
        return false;
    }

    @Override
    public int debugDailyFakeLastMonthAmount()
    {
        return 0;
    }

    @Override
    public boolean debugDailyUseDeviceTime()
    {
        // False for every call.
        return false;
    }

    /**
     * Maps each library resource enum to an Android resource ID of the matching kind: drawable,
     * id, layout, raw, string or style. All of them come back as a plain int, so the caller must
     * pass the result to the right Resources call for that kind. resource must not be null,
     * because switching on a null enum throws NullPointerException. Unmapped constants log an
     * error and return 0.
     */
    @Override
    public int getResourceID(SFLApp.Resource resource)
    {
        int resourceID;
        switch (resource)
        {
            case DRAWABLE_BADGE_RED_1:
                resourceID = R.drawable.badge_red_1;
                break;

            case DRAWABLE_CLOSE_X_UP:
                resourceID = R.drawable.close_x_up;
                break;

            case DRAWABLE_CONGRATS_CROWN_JEWELED:
                resourceID = R.drawable.congrats_crown_jeweled;
                break;

            case DRAWABLE_CONGRATS_CROWN_PLAIN:
                resourceID = R.drawable.congrats_crown_plain;
                break;

            case DRAWABLE_CONGRATS_SHIELD_NORMAL_P:
                resourceID = R.drawable.congrats_shield_normal_p;
                break;

            case DRAWABLE_CROP_INSTRUCTIONS:
                resourceID = R.drawable.crop_instructions;
                break;

            case DRAWABLE_DAILY_CALENDAR_NORMAL:
                resourceID = R.drawable.daily_calendar_normal;
                break;

            case DRAWABLE_DAILY_CALENDAR_PRESSED:
                resourceID = R.drawable.daily_calendar_pressed;
                break;

            case DRAWABLE_DAILY_INFO_BUTTON_UP:
                resourceID = R.drawable.daily_info_button_up;
                break;

            case DRAWABLE_DAILY_LEADERBOARDS_NORMAL:
                resourceID = R.drawable.daily_leaderboards_normal;
                break;

            case DRAWABLE_DAILY_LEADERBOARDS_PRESSED:
                resourceID = R.drawable.daily_leaderboards_pressed;
                break;

            case DRAWABLE_DAILY_LOAD_ICON_HOURGLASS:
                resourceID = R.drawable.daily_load_icon_hourglass;
                break;

            case DRAWABLE_DAILY_STYLE_TITLE_BAR:
                resourceID = R.drawable.daily_style_title_bar;
                break;

            case DRAWABLE_DAILY_TOOL_100:
                resourceID = R.drawable.dailytool100;
                break;

            case DRAWABLE_DAILY_TROPHY_BRONZE:
                resourceID = R.drawable.daily_trophy_bronze;
                break;

            case DRAWABLE_DAILY_TROPHY_FRAME_GLOW_BG:
                resourceID = R.drawable.daily_trophy_frame_glow_bg;
                break;

            case DRAWABLE_DAILY_TROPHY_FRAME_GLOW_FG:
                resourceID = R.drawable.daily_trophy_frame_glow_fg;
                break;

            case DRAWABLE_DAILY_TROPHY_FRAME_GOLD:
                resourceID = R.drawable.daily_trophy_frame_gold;
                break;

            case DRAWABLE_DAILY_TROPHY_FRAME_GRAY:
                resourceID = R.drawable.daily_trophy_frame_gray;
                break;

            case DRAWABLE_DAILY_TROPHY_GOLD:
                resourceID = R.drawable.daily_trophy_gold;
                break;

            case DRAWABLE_DAILY_TROPHY_NONE:
                resourceID = R.drawable.daily_trophy_none;
                break;

            case DRAWABLE_DAILY_TROPHY_ROOM_NORMAL:
                resourceID = R.drawable.daily_trophy_room_normal;
                break;

            case DRAWABLE_DAILY_TROPHY_ROOM_PRESSED:
                resourceID = R.drawable.daily_trophy_room_pressed;
                break;

            case DRAWABLE_DAILY_TROPHY_SILVER:
                resourceID = R.drawable.daily_trophy_silver;
                break;

            case DRAWABLE_DAILY_TUTORIAL_BACKGROUND:
                resourceID = R.drawable.daily_tutorial_background;
                break;

            case DRAWABLE_DAILY_TUTORIAL_INFO:
                resourceID = R.drawable.daily_tutorial_info;
                break;

            case DRAWABLE_DAILY_TUTORIAL_PAGE1:
                resourceID = R.drawable.daily_tutorial_page1;
                break;

            case DRAWABLE_DAILY_TUTORIAL_PAGE2:
                resourceID = R.drawable.daily_tutorial_page2;
                break;

            case DRAWABLE_DAILY_TUTORIAL_PAGE3:
                resourceID = R.drawable.daily_tutorial_page3;
                break;

            case DRAWABLE_DAILY_TUTORIAL_PAGE4:
                resourceID = R.drawable.daily_tutorial_page4;
                break;

            case DRAWABLE_GREEN_FELT:
                resourceID = R.drawable.greenfelt;
                break;

            // The launcher enum maps to R.drawable.icon, not to a drawable named after the enum.
            case DRAWABLE_IC_LAUNCHER:
                resourceID = R.drawable.icon;
                break;

            case DRAWABLE_MESSAGE_BOX_FRAME_BLACK:
                resourceID = R.drawable.message_box_frame_black;
                break;

            case DRAWABLE_MESSAGE_BOX_FRAME_RED:
                resourceID = R.drawable.message_box_frame_red;
                break;

            // Both notification icons use the ic_stat_notify names from this app's drawables.
            case DRAWABLE_STAT_NOTIFY:
                resourceID = R.drawable.ic_stat_notify;
                break;

            case DRAWABLE_STAT_NOTIFY_LARGE:
                resourceID = R.drawable.ic_stat_notify_large;
                break;

            // The four suit entries map to the particle drawables, for example DRAWABLE_SUIT_CLUB
            // to R.drawable.clubparticle.
            case DRAWABLE_SUIT_CLUB:
                resourceID = R.drawable.clubparticle;
                break;

            case DRAWABLE_SUIT_DIAMOND:
                resourceID = R.drawable.diamondparticle;
                break;

            case DRAWABLE_SUIT_HEART:
                resourceID = R.drawable.heartparticle;
                break;

            case DRAWABLE_SUIT_SPADE:
                resourceID = R.drawable.spadeparticle;
                break;

            case DRAWABLE_MESSAGE_BOX_DCC_CATCH_UP:
                resourceID = R.drawable.message_box_dcc_catchup;
                break;

            case DRAWABLE_MESSAGE_BOX_DCC_ROYAL:
                resourceID = R.drawable.message_box_dcc_royal;
                break;

            case DRAWABLE_MESSAGE_BOX_DCC_WINTER:
                resourceID = R.drawable.message_box_dcc_winter;
                break;

            // Themed calendar backgrounds map one-to-one by number, so DRAWABLE_THEMED_CALENDAR_7
            // gives R.drawable.themed_calendar_bg_7.
            case DRAWABLE_THEMED_CALENDAR_1:
                resourceID = R.drawable.themed_calendar_bg_1;
                break;

            case DRAWABLE_THEMED_CALENDAR_2:
                resourceID = R.drawable.themed_calendar_bg_2;
                break;

            case DRAWABLE_THEMED_CALENDAR_3:
                resourceID = R.drawable.themed_calendar_bg_3;
                break;

            case DRAWABLE_THEMED_CALENDAR_4:
                resourceID = R.drawable.themed_calendar_bg_4;
                break;

            case DRAWABLE_THEMED_CALENDAR_5:
                resourceID = R.drawable.themed_calendar_bg_5;
                break;

            case DRAWABLE_THEMED_CALENDAR_6:
                resourceID = R.drawable.themed_calendar_bg_6;
                break;

            case DRAWABLE_THEMED_CALENDAR_7:
                resourceID = R.drawable.themed_calendar_bg_7;
                break;

            case DRAWABLE_THEMED_CALENDAR_8:
                resourceID = R.drawable.themed_calendar_bg_8;
                break;

            case DRAWABLE_THEMED_CALENDAR_9:
                resourceID = R.drawable.themed_calendar_bg_9;
                break;

            case DRAWABLE_THEMED_CALENDAR_10:
                resourceID = R.drawable.themed_calendar_bg_10;
                break;

            case DRAWABLE_THEMED_CALENDAR_11:
                resourceID = R.drawable.themed_calendar_bg_11;
                break;

            case DRAWABLE_THEMED_CALENDAR_12:
                resourceID = R.drawable.themed_calendar_bg_12;
                break;

            // From here, entries return R.id view IDs inside the crop and daily toast layouts, not
            // drawables, so they are only meaningful with findViewById on those layouts.
            case ID_CROP_ACCEPT_BUTTON:
                resourceID = R.id.cropAcceptButton;
                break;

            case ID_CROP_CANCEL_BUTTON:
                resourceID = R.id.cropCancelButton;
                break;

            case ID_CROP_CARD_BACK_OVERLAY_VIEW:
                resourceID = R.id.cardBackOverlayView;
                break;

            case ID_CROP_CARD_BACK_VIEW:
                resourceID = R.id.cardBackView;
                break;

            case ID_CROP_EDIT_BACKGROUND_HEADER:
                resourceID = R.id.editBackgroundHeader;
                break;

            case ID_CROP_LANDSCAPE_CONTAINER:
                resourceID = R.id.landscapeContainer;
                break;

            case ID_CROP_LANDSCAPE_TEXT:
                resourceID = R.id.landscapeText;
                break;

            case ID_CROP_LANDSCAPE_VIEW:
                resourceID = R.id.landscapeView;
                break;

            case ID_CROP_PORTRAIT_CONTAINER:
                resourceID = R.id.portraitContainer;
                break;

            case ID_CROP_PORTRAIT_TEXT:
                resourceID = R.id.portraitText;
                break;

            case ID_CROP_PORTRAIT_VIEW:
                resourceID = R.id.portraitView;
                break;

            case ID_CROP_PROGRESS_BAR:
                resourceID = R.id.cropProgressBar;
                break;

            case ID_CROP_ROOT_VIEW:
                resourceID = R.id.cropRootView;
                break;

            case ID_CROP_VIEW_CANCEL_BUTTON:
                resourceID = R.id.cropViewCancelButton;
                break;

            case ID_CROP_VIEW_DONE_BUTTON:
                resourceID = R.id.cropViewDoneButton;
                break;

            case ID_CROP_VIEW_INSTRUCTIONS:
                resourceID = R.id.cropViewInstructions;
                break;

            case ID_CROP_VIEW_ROTATE_BUTTON:
                resourceID = R.id.cropViewRotateButton;
                break;

            case ID_DAILY_TOAST_CLOSE_BUTTON:
                resourceID = R.id.dailyToastCloseButton;
                break;

            case ID_DAILY_TOAST_FRAME_LAYOUT:
                resourceID = R.id.dailyToastFrameLayout;
                break;

            case ID_DAILY_TOAST_ICON:
                resourceID = R.id.dailyToastIcon;
                break;

            case ID_DAILY_TOAST_ROOT_LAYOUT:
                resourceID = R.id.dailyToastRootLayout;
                break;

            case ID_DAILY_TOAST_TEXT:
                resourceID = R.id.dailyToastText;
                break;

            // Layout IDs for inflating the crop screen and the daily toast; the view IDs above
            // belong to these layouts.
            case LAYOUT_CROP:
                resourceID = R.layout.crop;
                break;

            case LAYOUT_DAILY_TOAST:
                resourceID = R.layout.dailytoast;
                break;

            // Raw resources holding the daily challenge sound effects. loadSoundPoolSound above
            // takes such a resource ID.
            case SOUND_CROWN_APPEAR:
                resourceID = R.raw.crown_appear;
                break;

            case SOUND_CROWN_DROP:
                resourceID = R.raw.crown_drop;
                break;

            case SOUND_NUMBER_CHANGE:
                resourceID = R.raw.number_change;
                break;

            case SOUND_TROPHY_DROP:
                resourceID = R.raw.trophy_drop;
                break;

            case SOUND_TROPHY_EARNED:
                resourceID = R.raw.trophy_earned;
                break;

            // String resources start here. Several names differ between the enum and the resource,
            // so the mapping cannot be derived from the enum name.
            case STRING_ALL_TIME:
                resourceID = R.string.all_time;
                break;

            case STRING_APP_NAME:
                resourceID = R.string.app_name;
                break;

            case STRING_BACK:
                resourceID = R.string.back;
                break;

            case STRING_BRONZE_EARNED:
                resourceID = R.string.bronze_earned;
                break;

            case STRING_CANCEL:
                resourceID = R.string.cancel;
                break;

            case STRING_CANT_VIEW_MONTH_FUTURE:
                resourceID = R.string.cant_view_month_future;
                break;

            // The word order differs: STRING_CANT_VIEW_PAST_MONTH maps to cant_view_month_past.
            case STRING_CANT_VIEW_PAST_MONTH:
                resourceID = R.string.cant_view_month_past;
                break;

            case STRING_CLOSE:
                resourceID = R.string.close;
                break;

            case STRING_CROSS_PROMO_TRAY_TITLE:
                resourceID = R.string.cross_promo_tray_title;
                break;

            case STRING_DAILY_ASK_TO_NOTIFY:
                resourceID = R.string.daily_ask_to_notify;
                break;

            case STRING_DAILY_CHALLENGE_NOTIFICATION_MESSAGE:
                resourceID = R.string.daily_challenge_notification_message;
                break;

            case STRING_DAILY_EARNED_BRONZE_TROPHY:
                resourceID = R.string.daily_earned_bronze_trophy;
                break;

            case STRING_DAILY_EARNED_GOLD_TROPHY:
                resourceID = R.string.daily_earned_gold_trophy;
                break;

            case STRING_DAILY_EARNED_SECOND_TROPHY:
                resourceID = R.string.daily_earned_second_trophy;
                break;

            case STRING_DAILY_EARNED_SILVER_TROPHY:
                resourceID = R.string.daily_earned_silver_trophy;
                break;

            case STRING_DAILY_FIRST_NON_JEWELED:
                resourceID = R.string.daily_first_non_jeweled;
                break;

            case STRING_DAILY_FIRST_TIME_NOTIFY_MESSAGE:
                resourceID = R.string.daily_first_time_notify_message;
                break;

            case STRING_DAILY_NEW_DEAL_AVAILABLE_HOURS:
                resourceID = R.string.daily_new_deal_available_hours;
                break;

            case STRING_DAILY_NEW_DEAL_AVAILABLE_SHORTLY:
                resourceID = R.string.daily_new_deal_available_shortly;
                break;

            case STRING_DAILY_NOTIFICATION_PROMPT_1:
                resourceID = R.string.daily_notification_prompt_1;
                break;

            case STRING_DAILY_NOTIFICATION_PROMPT_2:
                resourceID = R.string.daily_notification_prompt_2;
                break;

            case STRING_DAILY_NOTIFICATION_PROMPT_3:
                resourceID = R.string.daily_notification_prompt_3;
                break;

            case STRING_DAILY_REMIND_MESSAGE:
                resourceID = R.string.daily_remind_message;
                break;

            case STRING_DAILY_ROLLOVER_WARNING:
                resourceID = R.string.daily_rollover_warning;
                break;

            case STRING_DAILY_TUTORIAL_TEXT_PAGE1:
                resourceID = R.string.daily_tutorial_text_page1;
                break;

            case STRING_DAILY_TUTORIAL_TEXT_PAGE2:
                resourceID = R.string.daily_tutorial_text_page2;
                break;

            case STRING_DAILY_TUTORIAL_TEXT_PAGE3:
                resourceID = R.string.daily_tutorial_text_page3;
                break;

            case STRING_DAILY_TUTORIAL_TEXT_PAGE4:
                resourceID = R.string.daily_tutorial_text_page4;
                break;

            case STRING_DAILY_WILL_NOTIFY_YOU_AT:
                resourceID = R.string.daily_will_notify_you_at;
                break;

            case STRING_DONE:
                resourceID = R.string.done;
                break;

            case STRING_GOLD_EARNED:
                resourceID = R.string.gold_earned;
                break;

            case STRING_GOOD_JOB:
                resourceID = R.string.good_job;
                break;

            case STRING_IN_PROGRESS:
                resourceID = R.string.in_progress;
                break;

            case STRING_LOADING:
                resourceID = R.string.loading;
                break;

            case STRING_LOADING_PLEASE_WAIT:
                resourceID = R.string.loading_please_wait;
                break;

            case STRING_MENU_DAILY_CHALLENGE:
                resourceID = R.string.menu_daily_challenge;
                break;

            case STRING_MENU_PLAY:
                resourceID = R.string.menu_play;
                break;

            case STRING_NO:
                resourceID = R.string.no;
                break;

            // STRING_NO_NET maps to the resource named nonet.
            case STRING_NO_NET:
                resourceID = R.string.nonet;
                break;

            case STRING_NO_PREVIOUS_MONTH_VIEW:
                resourceID = R.string.no_prev_month_view;
                break;

            case STRING_NO_THANKS:
                resourceID = R.string.no_thanks;
                break;

            case STRING_NO_TROPHY:
                resourceID = R.string.no_trophy;
                break;

            case STRING_NO_TROPHY_LOWERCASE:
                resourceID = R.string.no_trophy_lowercase;
                break;

            case STRING_NOT_NOW:
                resourceID = R.string.not_now;
                break;

            case STRING_NOTIFY_ME:
                resourceID = R.string.notify_me;
                break;

            case STRING_NOTIFY_ME_ABOUT:
                resourceID = R.string.notify_me_about;
                break;

            case STRING_OK:
                resourceID = R.string.ok;
                break;

            case STRING_PLAY_NOW:
                resourceID = R.string.play_now;
                break;

            // The random deal label reuses the menu_deal string, not a dedicated daily string.
            case STRING_RANDOM_DEAL:
                resourceID = R.string.menu_deal;
                break;

            case STRING_SILVER_EARNED:
                resourceID = R.string.silver_earned;
                break;

            case STRING_MENU_REPLAY:
                resourceID = R.string.menu_replay;
                break;

            case STRING_RESET:
                resourceID = R.string.reset;
                break;

            case STRING_SHOW_ME:
                resourceID = R.string.show_me;
                break;

            case STRING_SOLVED:
                resourceID = R.string.solved;
                break;

            case STRING_SOLVED_X_OUT_OF_X:
                resourceID = R.string.solved_x_out_of_x;
                break;

            case STRING_STATISTICS:
                resourceID = R.string.statistics;
                break;

            case STRING_STUCK_PROMPT_TITLE:
                resourceID = R.string.stuck_prompt_title;
                break;

            case STRING_STUCK_PROMPT_MESSAGE:
                resourceID = R.string.stuck_prompt_message;
                break;

            // Maps to the camel-case resource tellFriend.
            case STRING_TELL_A_FRIEND:
                resourceID = R.string.tellFriend;
                break;

            case STRING_THIS_MONTH:
                resourceID = R.string.this_month;
                break;

            case STRING_TODAY:
                resourceID = R.string.today;
                break;

            case STRING_TROPHY_ROOM:
                resourceID = R.string.trophy_room;
                break;

            case STRING_UNTIL_BRONZE:
                resourceID = R.string.until_bronze;
                break;

            case STRING_UNTIL_GOLD:
                resourceID = R.string.until_gold;
                break;

            case STRING_UNTIL_SILVER:
                resourceID = R.string.until_silver;
                break;

            case STRING_UNSOLVED:
                resourceID = R.string.unsolved;
                break;

            case STRING_WE_WILL_NOTIFY_YOU:
                resourceID = R.string.we_will_notify_you;
                break;

            // The winning deal label reuses the menu_win string.
            case STRING_WINNING_DEAL:
                resourceID = R.string.menu_win;
                break;

            case STRING_YES:
                resourceID = R.string.yes;
                break;

            // The three event states map to the message box campaign texts: active, ending and
            // upcoming.
            case STRING_DAILY_CHALLENGE_EVENT_ACTIVE:
                resourceID = R.string.message_box_daily_challenge_campaign_text_active;
                break;

            case STRING_DAILY_CHALLENGE_EVENT_ENDING:
                resourceID = R.string.message_box_daily_challenge_campaign_text_ending;
                break;

            case STRING_DAILY_CHALLENGE_EVENT_UPCOMING:
                resourceID = R.string.message_box_daily_challenge_campaign_text_upcoming;
                break;

            // Style resources for the daily screen and toast animations, and the settings theme.
            case STYLE_DAILY_STYLE_SCREEN_FADE:
                resourceID = R.style.DailyStyleScreenFade;
                break;

            case STYLE_DAILY_STYLE_SCREEN_POPUP:
                resourceID = R.style.DailyStyleScreenPopup;
                break;

            case STYLE_DAILY_TOAST_FADE:
                resourceID = R.style.DailyToastFade;
                break;

            case STYLE_DAILY_TOAST_POPUP:
                resourceID = R.style.DailyToastPopup;
                break;

            case STYLE_THEME_SETTINGS:
                resourceID = R.style.ThemeSettings;
                break;

            // Any enum constant without a case above lands here. It logs the constant's name and
            // returns 0, which is never a valid generated resource ID, so callers should treat 0
            // as not found.
            default:
                Log.e("DailyAppListener", "Resource: " + resource + " does not have a value yet");
                resourceID = 0;
                break;
        }
        // There is a single exit point; every case, including the default, assigns resourceID
        // before this return.
        return resourceID;
    }
}
