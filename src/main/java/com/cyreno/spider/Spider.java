/*
 * Runs the game's single screen. onCreate records install and version bookkeeping in the
 * "MWSpider" preferences, sizes the cards from the display and builds the helpers, then inflates
 * the layout and hands the board view its card size. Most of the state is static, so other classes
 * reach the activity, the board, the preferences and the sizes without holding a reference.
 * Toolbar actions and popup callbacks mostly forward to mwview, or create and drop the daily
 * calendar, winning and gaming screens; a non-null field for one of these screens means it is
 * showing. A main-looper timer can finish the activity and kill the process after a set time.
 */
package com.cyreno.spider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings.Global;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cyreno.advertising.AdController;
import com.cyreno.advertising.AdDisplayHandler;
import com.cyreno.advertising.AdParams2;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLFlurryEventQueue;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.google.android.gms.games.achievement.Achievement;

import java.util.HashMap;
import java.util.Map;

/**
 * The main activity: holds the board view and the state that the rest of the game reaches
 * statically, and answers the toolbar's actions.
 */
public class Spider extends Activity implements ToolbarListener, PlayServices.PlayServicesListener {
    // 0 = Google store, 1 = Amazon store
    public static final int STORE = 0;
    // the process is ended after this long in the background
    private static final long PROCESS_KILL_TIMEOUT = 30 * Shared.MILLIS_IN_A_MINUTE;

    /**
     * Set in onCreate and again on every onResume, and cleared in onDestroy; metrics() and every
     * method that calls it need it to be non-null.
     */
    public static Spider appInstance;
    public static MWView mwview;
    public static SharedPreferences settings;
    public static int width, height;
    public static boolean landscape;
    public static int cardW;
    /**
     * Portrait card width from determineCardSizePortrait, recomputed by chooseCardFace;
     * shouldDeviceUseModernCards compares it against 104 pixels.
     */
    public static int cardFacePortrait;
    public static boolean congratsOff;
    public static View congratsDim;
    public static AnimationManager animationManager;
    public static PlayServices playServices;
    public static boolean blocked;
    public static String serverName;
    public static boolean isNewInstall;
    // the version code of the previous run (0 before the first), read before this run's is saved
    public static int lastRunVersionCode;
    public static boolean smallScreen;
    public static boolean helpshiftEnabled = false;
    public static boolean showTrophyRoomFromStats;
    public static boolean allowDemographicAds;
    /**
     * Checked in onResume: if either is positive, one tell-a-friend event is sent, tagged
     * "Settings" when tafs is positive and "Prompt" otherwise, and then both are zeroed.
     */
    public static int tafs, tafp;
    public static TellAFriendPrompter appRater;
    public static TellAFriendPrompter friendPrompter;

    /**
     * True from onPause until the next onResume; read through isPaused.
     */
    private static boolean paused;
    private static AdParams2 adParams;
    private static Handler processKillHandler;
    /**
     * Multiplies the timeout of the next startProcessKillTimer only.
     */
    private static int processKillTempTimeoutFactor = 1;

    public AdController adControl;
    public AdDisplayHandler adDisplayHandler;
    public Congratulations congratsPopup;
    public boolean showCrownGetAnimation;
    public boolean blockWinningButton;

    private ViewGroup viewGroup;
    private DailyCalendar dailyCalendar;
    private WinGame winGame;
    private Gaming gaming;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appInstance = this;
        // The preferences come first because the install bookkeeping, fullscreen, congrats, card
        // face and sound settings all read from them.
        settings = getSharedPreferences("MWSpider", MODE_PRIVATE);
        if (SFLApp.getListener() == null) {
            SFLApp.setListener(new SFLAppListener());
        }

        // install bookkeeping
        isNewInstall = !settings.contains("NewInstallTimestamp");
        // Falls back to 0 when the key is missing, which is the case before the first run.
        lastRunVersionCode = settings.getInt(Settings.LAST_RUN_VERSION_CODE, 0);
        SharedPreferences.Editor editor = settings.edit();
        // The timestamp is written only once, so its presence marks every later launch as not new.
        if (isNewInstall) {
            editor.putLong("NewInstallTimestamp", System.currentTimeMillis());
        }
        editor.putInt(Settings.LAST_RUN_VERSION_CODE, BuildConfig.VERSION_CODE);
        editor.putString(Settings.LAST_RUN_VERSION_NAME, BuildConfig.VERSION_NAME);
        // commit writes synchronously, so the new version code and name are persisted before setup
        // continues.
        editor.commit();

        setFullscreen(settings.getBoolean("Fullscreen", true));
        congratsOff = settings.getBoolean("Congrats", false);
        // Pixels divided by dpi give inches, so a diagonal under 3.5 inches counts as a small
        // screen.
        smallScreen = calculateScreenDiagonal() < 3.5;
        // The size is computed before the layout exists; wh is kept so that its width and height
        // can be handed to the board view after setContentView.
        int[] wh = determineCardSizePortrait();
        cardW = wh[0];
        // The default "STD_BOLD" matches neither flag in chooseCardFace, so the standard faces are
        // used.
        chooseCardFace(settings.getString("cfValue", "STD_BOLD"));

        animationManager = new AnimationManager();
        playServices = new PlayServices();
        // The activity is passed both as the context and as the PlayServicesListener whose
        // callbacks are at the end of the class.
        playServices.onCreate(this, this);
        adControl = new AdController(this);
        adDisplayHandler = new AdDisplayHandler(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        congratsPopup = new Congratulations(this, metrics.densityDpi);
        friendPrompter = new TellAFriendPrompter(this, 7, 10, 5);
        friendPrompter.appLaunched();
        UAEventTracking.connect(this);
        UAEventTracking.checkForDayXRetention(UAEventTracking.EVENT_FIRST_DAY_RETENTION);
        UAEventTracking.checkForDayXRetention(UAEventTracking.EVENT_SEVEN_DAY_RETENTION);

        setContentView(R.layout.main);
        viewGroup = (ViewGroup) findViewById(R.id.board);
        // Views can only be looked up after setContentView. mutate() gives congratsDim its own
        // drawable state, so setting alpha to 0 does not change other views that share the same
        // background resource.
        congratsDim = findViewById(R.id.congratsDim);
        congratsDim.getBackground().mutate().setAlpha(0);
        mwview = (MWView) findViewById(R.id.mwview);
        mwview.setMain(viewGroup, wh[0], wh[1], this);
        // a new player starts with a game on the table
        if (isNewInstall) mwview.deal(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (playServices != null) playServices.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Reassigned on every resume, so the static reference follows whichever Spider instance is
        // in front.
        appInstance = this;
        refreshSettings();
        if (mwview != null) mwview.resume();
        // The flag is cleared and committed before showGaming, so the gaming screen opens once for
        // each time the flag is set.
        if (settings.getBoolean(Settings.SHOW_GAMING_FLAG, false)) {
            settings.edit().putBoolean(Settings.SHOW_GAMING_FLAG, false).commit();
            showGaming();
        }
        if (tafs > 0 || tafp > 0) {
            UAEventTracking.sendEventExtra(UAEventTracking.EVENT_TELL_A_FRIEND, tafs > 0 ? "Settings" : "Prompt");
            tafs = tafp = 0;
        }
    }

    @Override
    protected void onPause() {
        // The board is paused and its game saved on every pause, because onPause is the last
        // callback Android guarantees before the process may be killed.
        paused = true;
        if (mwview != null) {
            mwview.pause();
            mwview.saveGame();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (playServices != null) playServices.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points to this instance, so a newer instance that
        // has already resumed keeps it.
        if (appInstance == this) appInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from activities that Play Games started go back to playServices.
        if (playServices != null) playServices.onActivityResult(requestCode, resultCode, data);
    }

    //-----------------------------
    // analytics
    //-----------------------------

    public static void logEvent(String name) {
        logEvent(name, null, false);
    }

    public static void logEvent(String name, boolean doTD) {
        logEvent(name, null, doTD);
    }

    public static void logEvent(String name, Map<String, String> params) {
        logEvent(name, params, false);
    }

    /**
     * Wraps a single key/value pair in a new map.
     */
    public static void logEvent(String name, String key, String value, boolean doTD) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);
        logEvent(name, params, doTD);
    }

    /**
     * Every logEvent overload ends here; the name and params go to SFLFlurryEventQueue.
     */
    public static void logEvent(String name, Map<String, String> params, boolean doTD) {
        SFLFlurryEventQueue.logEvent(name, params);
    }

    public static void uploadPendingTreasureDataEvents() {
    }

    public static String getDeviceAdvertisingID() {
        return "";
    }

    public static String getTreasureDataUUID() {
        return "";
    }

    public static int getCustomerSupportRepliesCount() {
        return 0;
    }

    public static AdParams2 getAdParams() {
        // Created lazily on first use and then shared by all callers.
        if (adParams == null) adParams = new AdParams2();
        return adParams;
    }

    //-----------------------------
    // settings
    //-----------------------------

    public static void refreshSettings() {
        // Fetches the "MWSpider" preferences again through the activity; with no activity, the old
        // object stays in place.
        if (appInstance != null) settings = appInstance.getSharedPreferences("MWSpider", MODE_PRIVATE);
    }

    public static void newSettings() {
        if (mwview != null) mwview.newSettings();
    }

    // "MODERN" picks the modern faces, "CLASSIC" the classic ones, anything else the standard faces
    public static void chooseCardFace(String cfValue) {
        MWView.isModern = "MODERN".equals(cfValue);
        MWView.isClassic = "CLASSIC".equals(cfValue);
        // Recomputed from the display when an activity exists; otherwise the previous value is
        // kept.
        cardFacePortrait = appInstance != null ? appInstance.determineCardSizePortrait()[0] : cardFacePortrait;
    }

    public static boolean shouldDeviceUseModernCards() {
        // For example, a 1080-pixel short side gives 102, so this returns true, while 1200 gives
        // 114 and returns false.
        return cardFacePortrait < 104;
    }

    // index into DayArchive.playedGameType: suit count (1-4) by restricted/unrestricted deal
    public static int getDailyChallengeGameMode(int suits, boolean unresDeal) {
        // For example, 3 suits with an unrestricted deal gives (3-1)*2+1 = 5; suit counts 1..4 map
        // to 0..7.
        return (suits - 1) * 2 + (unresDeal ? 1 : 0);
    }

    //-----------------------------
    // sizes
    //-----------------------------

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /**
     * The default display is read on each call, so the values follow rotation; appInstance must be
     * set.
     */
    private static DisplayMetrics metrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        appInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static double calculateDensity() {
        return metrics().density;
    }

    public static int calculateWidth() {
        return metrics().widthPixels;
    }

    public static int calculateHeight() {
        return metrics().heightPixels;
    }

    public static int calculateWidthDependentOnOrientation() {
        DisplayMetrics m = metrics();
        // Reports the long side in landscape and the short side otherwise, whatever orientation
        // the device reports.
        return landscape ? Math.max(m.widthPixels, m.heightPixels) : Math.min(m.widthPixels, m.heightPixels);
    }

    public static int calculateHeightDependentOnOrientation() {
        DisplayMetrics m = metrics();
        return landscape ? Math.min(m.widthPixels, m.heightPixels) : Math.max(m.widthPixels, m.heightPixels);
    }

    public static double calculateScreenDiagonal() {
        DisplayMetrics m = metrics();
        // Each side in inches is its pixels divided by dots per inch; for example, 1080 px at 480
        // dpi is 2.25 in.
        double x = m.widthPixels / (double) m.xdpi, y = m.heightPixels / (double) m.ydpi;
        return Math.sqrt(x * x + y * y);
    }

    // the card size in portrait: the short screen side holds ten columns
    public int[] determineCardSizePortrait() {
        DisplayMetrics m = metrics();
        // Multiplying before dividing keeps precision in integer maths; for example, a short side
        // of 1080 gives 1080*19/200 = 102 and a height of 102*64/43 = 151.
        int w = Math.min(m.widthPixels, m.heightPixels) * 19 / 200;
        return new int[] {w, w * 64 / 43};
    }

    public int[] determineCardSizeLandscape() {
        DisplayMetrics m = metrics();
        int side = Math.max(m.widthPixels, m.heightPixels);
        // Long sides over 500 px use 9/110 of the side and smaller ones 9/100; for example, 1920
        // gives 157 by 233, and 480 gives 43 by 64.
        int w = side > 500 ? side * 9 / 110 : side * 9 / 100;
        return new int[] {w, w * 64 / 43};
    }

    public static int getCardW() {
        // Asks the board directly, so mwview must be set.
        return mwview.getCardW();
    }

    public static int getCardH() {
        return mwview.getCardH();
    }

    //-----------------------------
    // process state
    //-----------------------------

    public static boolean isPaused() {
        return paused;
    }

    public static boolean isDontKeepActivitiesOptionSet(Context context) {
        // Reads the developer option that finishes activities as soon as they leave the screen; an
        // unset value reads as 0, meaning off.
        return Global.getInt(context.getContentResolver(), Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }

    /**
     * Finishes the activity if there is one, then kills this app's own process.
     */
    private static final Runnable processKillTask = new Runnable() {
        public void run() {
            if (appInstance != null) appInstance.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    public static void startProcessKillTimer() {
        // The handler is bound lazily to the main looper. Removing the pending task first means a
        // restart replaces the countdown instead of queueing a second kill.
        if (processKillHandler == null) processKillHandler = new Handler(Looper.getMainLooper());
        processKillHandler.removeCallbacks(processKillTask);
        // For example, a factor of 2 gives twice the 30-minute timeout.
        processKillHandler.postDelayed(processKillTask, PROCESS_KILL_TIMEOUT * processKillTempTimeoutFactor);
        // the longer timeout holds for one trip to another app only
        processKillTempTimeoutFactor = 1;
    }

    public static void clearProcessKillTimer() {
        // Does nothing if the timer was never started.
        if (processKillHandler != null) processKillHandler.removeCallbacks(processKillTask);
    }

    /**
     * Read only by the next startProcessKillTimer, which then resets it to 1.
     */
    public static void setProcessKillTempTimeoutFactor(int factor) {
        processKillTempTimeoutFactor = factor;
    }

    //-----------------------------
    // forwards to the board
    //-----------------------------

    public static void bringToolbarToFront() {
        if (mwview != null) mwview.bringToolbarToFront();
    }

    public static void bringSolutionControlsToFront() {
        if (mwview != null) mwview.bringSolutionControlsToFront();
    }

    public static void showCongratsScreen() {
        if (mwview != null) mwview.showCongratsScreen();
    }

    public static void aliasChanged() {
        if (mwview != null) mwview.aliasChanged();
    }

    public static void showDialogMessage(int strId) {
        // The alert is shown with button sounds on.
        if (appInstance != null) alertbox(appInstance.getString(strId), true);
    }

    public static void alertbox(String msg, boolean sounds) {
        if (appInstance == null) return;
        // The sound switch comes after Shared.showDialog because an AlertDialog's buttons exist
        // only once it has been shown; if the button is still null, sounds stay on.
        AlertDialog alert = new AlertDialog.Builder(appInstance).setMessage(msg).setCancelable(true)
                .setPositiveButton(R.string.ok, null).create();
        Shared.showDialog(alert);
        if (!sounds && alert.getButton(DialogInterface.BUTTON_POSITIVE) != null)
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
    }

    //-----------------------------
    // toolbar actions
    //-----------------------------

    public void play() {
        mwview.askDealType();
    }

    public void daily() {
        // A calendar is created only when none is open, so a second tap leaves the open one in
        // place.
        if (dailyCalendar == null) dailyCalendar = new DailyCalendar();
    }

    public void winning() {
        // Built from the board's current deck, and only when no winning screen is open.
        if (winGame == null) winGame = new WinGame(mwview.deck);
    }

    public void gaming() {
        // With no tray, the full gaming screen opens; otherwise the tap toggles the tray.
        CrossPromoTray tray = mwview.getCrossPromoTray();
        if (tray == null) showGaming();
        else if (tray.isShowing()) tray.hide();
        else tray.show();
    }

    private void showGaming() {
        // Created only if no gaming screen is open.
        if (gaming == null) gaming = new Gaming();
    }

    public void hints() {
        mwview.hints();
    }

    public void undo() {
        mwview.undo(true);
    }

    public void autoComplete() {
        mwview.autoComplete();
    }

    public void settings() {
        startActivity(new Intent(this, Preferences.class));
    }

    //-----------------------------
    // screens
    //-----------------------------

    public DailyCalendar getDailyCalendar() {
        return dailyCalendar;
    }

    public boolean isDailyCalendarShowing() {
        return dailyCalendar != null;
    }

    public void dailyCalendarDone(boolean dontShowResumingToast) {
        if (dailyCalendar != null) {
            // Dismisses the calendar and then nulls it, so isDailyCalendarShowing turns false and
            // the next daily() builds a fresh one.
            dailyCalendar.dismiss();
            dailyCalendar = null;
        }
    }

    public boolean isWinningShowing() {
        return winGame != null;
    }

    public void winGameDone() {
        if (winGame != null) {
            // Dismisses the screen and then nulls it, so isWinningShowing turns false and
            // winning() can build a new one.
            winGame.dismiss();
            winGame = null;
        }
    }

    public void winGameAliasChanged() {
        if (winGame != null) winGame.onAliasChanged();
    }

    public boolean isGamingShowing() {
        return gaming != null;
    }

    public void gamingDone(boolean fromDoneButton) {
        if (gaming != null) {
            // Dismisses the screen and then nulls it, so isGamingShowing turns false and later
            // sign-in callbacks are no longer forwarded.
            gaming.dismiss();
            gaming = null;
        }
    }

    public void showCongrats(int score, int bestScore, int time, int bestTime, int moves, int bestMoves, Deck deck, String winText, boolean placedLeaderboard) {
        congratsPopup.showCongrats(score, bestScore, time, bestTime, moves, bestMoves, deck, winText, placedLeaderboard);
    }

    public void congratsDone(boolean newDeal) {
        // Dismisses the popup only if it is showing; with newDeal, a new game is dealt afterwards.
        if (congratsPopup.isShowing()) congratsPopup.dismiss();
        if (newDeal) mwview.deal(false);
    }

    public void onWinGameFlowFinished() {
        // With the congrats popup turned off, the toolbar is brought back at the end of the win
        // flow instead.
        if (congratsOff) mwview.showToolbar(true, true);
    }

    public void showHowToWin() {
        // The winning screen is closed before the board asks about winning.
        winGameDone();
        mwview.askWinning();
    }

    public void requestDailyChallenge(DailyChallengeArchive.DailyDate date, boolean forDisplayOnly) {
        mwview.deck.requestDailyChallenge(date, forDisplayOnly);
    }

    public void onDailyChallengeLoaded() {
        // The calendar is closed before the loaded daily challenge is dealt.
        dailyCalendarDone(true);
        mwview.deal(true, true);
    }

    public void onWinDealDataLoaded(WinDeal winDeal) {
        // Any open winning screen is dismissed and replaced by one built from the loaded deal.
        winGameDone();
        winGame = new WinGame(winDeal);
    }

    public void onDailyToastCancelRequested() {
        mwview.deck.stopLoadingDailyChallenge();
    }

    public void onServerTimeRequestFinished(boolean success) {
        // Only a successful server time request updates the board's daily challenge date.
        if (success) mwview.updateDailyChallengeEventServerDate(new DailyChallengeArchive.DailyDate());
    }

    public void displayAliasConfig(View v) {
        startActivity(new Intent(this, AliasConfig.class));
    }

    public CustomToast makeToast(int strId, int ms) {
        return makeToast(getString(strId), ms);
    }

    public CustomToast makeToast(CharSequence text, int ms) {
        // The millisecond count is widened to long for CustomToast.
        return CustomToast.makeText(this, text.toString(), (long) ms);
    }

    public boolean isTV() {
        // Masks the UI-mode type bits and compares them with the television type.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public boolean isFullscreen() {
        // Reads the window's fullscreen flag, which setFullscreen adds or clears.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public boolean isSoundOn() {
        // Sound is on unless the "Sounds" preference says otherwise.
        return settings.getBoolean("Sounds", true);
    }

    public ViewGroup getViewGroup() {
        return viewGroup;
    }

    public boolean isHardwareAccelerationEnabled() {
        return mwview.isHardwareAccelerationEnabled();
    }

    //-----------------------------
    // XML onClick handlers
    //-----------------------------

    public void congratsDone(View v) {
        // A View-taking overload for XML onClick that closes the popup without a new deal;
        // congratsNewDeal is the variant that deals.
        congratsDone(false);
    }

    public void congratsNewDeal(View v) {
        congratsDone(true);
    }

    public void tellFriends(View v) {
        if (friendPrompter != null) friendPrompter.showRateDialog();
    }

    public void whatsNewDone(View v) {
        MWView.dismissWhatsNew();
    }

    //-----------------------------
    // Play Games
    //-----------------------------

    public void onSignInSucceeded(boolean userInitiated) {
        // Sign-in results reach the gaming screen only while it is open; the first argument is
        // false on success and true on failure.
        if (gaming != null) gaming.onSignInFinished(false, userInitiated, false);
    }

    public void onSignInFailed(boolean userInitiated, boolean cancelled) {
        if (gaming != null) gaming.onSignInFinished(true, userInitiated, cancelled);
    }

    public void onSignOut() {
        if (gaming != null) gaming.onSignOutFinished();
    }

    public void onAchievementsLoaded(Map<String, Achievement> achievementsMap) {
    }

    public void onGooglePlayActivityReturn() {
        if (gaming != null) gaming.onGooglePlayActivityReturn();
    }

    /**
     * Debug switches; the debug menu that sets them is not part of the app, so they keep their
     * defaults.
     */
    public static class Debug {
        public static Dialog menuDialog;
        public static boolean winOnHint, fakeLongWinDealRequests, dailyUseDeviceTime, dailyFakeOldArchives,
                dailyFakeLastMonth, displayFlurryEvents, useTestTapdaqTray, debugWinningAnimations,
                debugSVGAnimations, debugSVGPathAnimations;
        public static int fakeLongWinDealRequestsDelay, dailyFakeLastMonthAmount;
        public static Runnable debugCrashAppAction = new Runnable() {
            public void run() {
                throw new RuntimeException("Debug crash");
            }
        };

        public static void saveSettings() {
            // Only these three switches are persisted.
            settings.edit().putBoolean("DebugWinOnHint", winOnHint)
                    .putBoolean("DebugDisplayFlurryEvents", displayFlurryEvents)
                    .putBoolean("DebugWinningAnimations", debugWinningAnimations).commit();
        }

        public static void showWinCheatDialog() {
            // After a yes, the current game is auto-completed.
            doActionOnConfirmYes(new Runnable() {
                public void run() {
                    mwview.autoComplete();
                }
            });
        }

        public static void doActionOnConfirmYes(final Runnable action) {
            // Uses appInstance, so it must be set; No closes the dialog without running the
            // action.
            Shared.showDialog(new AlertDialog.Builder(appInstance).setMessage(R.string.areyousure)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            action.run();
                        }
                    }).setNegativeButton(R.string.no, null).create());
        }
    }
}
