package com.cyreno.spider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyToast;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MWView extends View implements AnimationListener {

    public static int animationsAndSounds;
    public static boolean dealing = false;
    public static boolean unresDeal = false;
    public static boolean unresUndo = false;
    public static int currentSuits;
    public static int numSuits;
    public static Toolbar toolbar;
    private static boolean delaySettingsMapSetup = true;
    private static Map<String, String> userSettingsMap1 =  new HashMap<String, String>();
    private static Map<String, String> userSettingsMap2 =  new HashMap<String, String>();
    private static Map<String, String> userSettingsMap3 =  new HashMap<String, String>();
    private static Map<String, Object> treasureDataSettingsMap =  new HashMap<String, Object>();

    public Resources resources;
    public Statistics stats;
    public boolean useAutoHints;
    public int scoring;
    public boolean rightHand;
    public boolean showDimming;
    public boolean replayed;
    public boolean sounds;
    public boolean stockDeal;
    public MWNativeAdsManager nativeAdsManager;

    protected Deck deck;
    public boolean placedLeaderboardIneligibleNotify = false;

    private CharSequence playItems[];
    private boolean replay;
    private boolean autoCompleteAsked;
    private boolean gameOver;
    private boolean timerStarted;
    private boolean timeMoves;
    private boolean mtfOccurring;
    private boolean tapMove;
    private int cardCount;
    private boolean completing;
    private String moveString;
    private String timeString;
    private int moves;
    private int orientation;
    private String alias;
    private Tableau tableaus[];
    private long gameTimeStarted;
    private long gameTimeElapsed;
    private TextView movesLabel;
    private TextView timeLabel;
    private TextView msgLabel;
    private TextView hintLabel;
    private Score score;
    private Handler handler;
    private Stack<HintMove> hintMoves;
    private boolean hintsActive;
    private Handler autoHintsHandler;
    private int numHintTapsInARow;
    private String pendingDailyChallengeToastToShow;

    private boolean shownDailyNoMoreMovesPromptThisDeal = false;

    private AlertDialog askDealAlert = null;

    public void askWinning() {
        if (dealing || completing) {
            return;
        }
        try {
            if (Spider.appInstance == null) {
                return;
            }
            AlertDialog alert = new AlertDialog.Builder(Spider.appInstance)
                    .setMessage(resources.getString(R.string.howtowin))
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // blockWinningButton is cleared on either answer, so the winning button
                        // works again whichever choice is made.
                        Spider.appInstance.blockWinningButton = false;
                        playSolution();
                    }

                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Spider.appInstance.blockWinningButton = false;
                    }
                }).create();
            Shared.showDialog(alert);
            
            // Buttons are looked up only after the dialog is shown; before that getButton may
            // return null, hence the checks.
            if (!sounds) {
                Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (b != null)
                    b.setSoundEffectsEnabled(false);
                b = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (b != null)
                    b.setSoundEffectsEnabled(false);
                b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (b != null)
                    b.setSoundEffectsEnabled(false);    
            }
        } catch (Throwable ignored) {
        }
    }
    
    public boolean isDealAlertShowing() {
        return (askDealAlert != null && askDealAlert.isShowing());
    }

    public void askDealType() {
        if (Spider.appInstance != null) {
            Spider.appInstance.adDisplayHandler.onTouchCheckCancelAdShowing();
        }
        // The menu is refused while a deal, auto-complete or stock deal is running, or while
        // another deal alert is open.
        if (dealing || completing || isDealAlertShowing() || mtfOccurring || stockDeal) {
            return;
        }

        // The labels are built once and reused by every later menu.
        if (playItems == null) 
        {
            playItems = new CharSequence[5];
            playItems[0] = resources.getString(R.string.menu_deal);
            playItems[1] = resources.getString(R.string.menu_win);
            playItems[2] = resources.getString(R.string.menu_daily_challenge);
            playItems[3] = resources.getString(R.string.menu_replay);
            playItems[4] = resources.getString(R.string.cancel);
        }
        final CharSequence[] pi = playItems;
        AlertDialog.Builder builder = new AlertDialog.Builder(Spider.appInstance);
        builder.setTitle(R.string.dealtype);
        builder.setItems(pi, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
               // Clearing the reference lets isDealAlertShowing report false, so the menu can be
               // opened again.
               askDealAlert = null;
                // The cases must match the order of playItems: deal, winning deal, daily, replay,
                // cancel.
                switch(item) {
                case 0:
                    deal(false);
                    break;
                case 1:
                    deal(true);
                    break;
                case 2:
                    if (Spider.appInstance != null) {
                        Spider.appInstance.daily();
                    }
                    break;
                case 3:
                    // Replay goes ahead only when the daily stuck prompt was not shown instead.
                    if (!showDailyChallengeStuckPrompt()) {
                        replay = true;
                        deal(false);
                    }
                    break;
                case 4: // cancel
                    resetAutoHintTimer();
                    break;
                default:
                    Spider.appInstance.makeToast(playItems[item], 2000).show();
                    break;
                }
            }
        });     
        builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // onCancel is called for back button press as well
                resetAutoHintTimer();
            }
        });
        try {
        	if (nativeAdsManager != null) {
        		nativeAdsManager.overrideAskAlertTitleIfNeeded(builder);
        	}
            askDealAlert = builder.create();
            askDealAlert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // adjust to accommodate the native ad
                    calculateNativeAdHeight();
                }
            });

            Shared.showDialog(askDealAlert);
            if (nativeAdsManager != null) {
            	nativeAdsManager.afterAskAlertShown();
            }
        } catch (Throwable t) { 
        	android.util.Log.e("Spider", t.getMessage(), t);
            return; 
        }
        // Sounds are turned off after showing, because the list view is taken from the shown
        // dialog.
        if (!sounds) {
            ListView lv = askDealAlert.getListView();
            if (lv != null)
                lv.setSoundEffectsEnabled(false);
        }
    }
    
    /**
     * Returns false on any exception, including a null appInstance, as well as when there is no
     * connected network.
     */
    public boolean isNetAvail() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)Spider.appInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected())
                result = true;
        } 
        catch (Throwable e) { android.util.Log.e("Spider", "Exception", e); }
        return result;
    }  
    
    public void deal(boolean check) {
        deal(check,false);
    } 
    
    public void deal(boolean check, boolean cDaily) {
        // No deal starts while an ad should be on screen, or while a deal or auto-complete is
        // running.
        if (completing || dealing || Spider.appInstance == null || Spider.appInstance.adDisplayHandler.adShouldBeShowing) {
            return;
        }

        // The first winner lookup runs before any state is reset, so if it fails, the current game
        // stays as it is and only the random-deal prompt appears.
        if ((check && !cDaily) && !deck.getAWinner(false)) {
            askIfNoWinningAvailable();
            return;
        }
        
        // A suit count outside 1 to 4 falls back to numSuits.
        if (currentSuits < 1 || currentSuits > 4) {
            currentSuits =  numSuits;
        }
        mtfOccurring = false;
        dealing = true;
        timerStarted = false;
        cardCount = 0;
        numHintTapsInARow = 0;

        // A replay keeps this flag, so the daily "no more moves" prompt is not shown again for the
        // same cards.
        if (!replay) {
            shownDailyNoMoreMovesPromptThisDeal = false;
        }

        stopTimer();

        replayed = replay;
                
        // Pending hint animations and timers from the old game are cancelled, so they cannot act
        // on the new cards.
        for (HintMove hm : hintMoves)
            hm.cancel();
        hintsActive = false;
        hintMoves.clear();
        if (handler != null) {
            handler.removeCallbacks(HintTimerTask);
            hintLabel.setText("");
        }
        if (autoHintsHandler != null)
            autoHintsHandler.removeCallbacks(AutoHintStartTask);
        
        // This assumes exactly ten tableaus.
        for (int i = 0; i < 10; i++)
            tableaus[i].resetCompressed();

        // An unfinished game is recorded as a loss before the new deal wipes its moves and time,
        // so abandoning a game still counts in the statistics.
        if (!gameOver) {
            loseCurrentGame();
        }

        // A replay keeps the current suit count and deal settings so the same cards come back; a
        // pending suit or unrestricted-deal change is applied only on a fresh deal.
        if (!replay) {
            if (currentSuits != numSuits || deck.unresDealChanged) {
                changeNumSuits();
            }
        }
        clearCards();
        if (check) {
            if (cDaily && !deck.getLoadedDailyChallenge()) {
                toolbar.removeWinningOrDailyButton();
                DailyCalendar.showDailyMessage(R.string.unable_retrieve_daily, null);
                dealing = false;
                return;
            }
            if (!cDaily && !deck.getAWinner(true)) {
                askIfNoWinningAvailable();
                return;
            }

            boolean isFirstPlay = true;
            // The daily deal counts as a first play only if its date has not been played in this
            // suit and unrestricted-deal mode.
            if (deck.isPlayingDailyChallenge() && DailyChallengeArchive.instance().hasDateBeenPlayed(deck.getDailyChallengeDate(), Spider.getDailyChallengeGameMode(currentSuits, deck.unresDeal))) {
                isFirstPlay = false;
            }

            Score.setFirstPlay(isFirstPlay);

            toolbar.showWinningOrDailyButton(cDaily);
            toolbar.hideWinningBadge();
        }
        else if (!replay) {
            toolbar.removeWinningOrDailyButton();
            deck.shuffle();
        } else {                /* => replay */
            // A replay never counts as a first play.
            Score.setFirstPlay(false);
            if (deck.playingAWinner) {
                toolbar.showWinningOrDailyButton(deck.isPlayingDailyChallenge());
            } else {
                toolbar.removeWinningOrDailyButton();
            }
        }

        if (deck.isPlayingDailyChallenge() && (cDaily || replay)) {//daily challenge
            pendingDailyChallengeToastToShow = Spider.appInstance.getString(R.string.playing_daily_challenge, deck.getDailyChallengeDate().toUserFriendlyString());
            
            // Stored as whole seconds since the epoch.
            Spider.settings.edit().putLong("treasureDataLastDailyChallengeDate", System.currentTimeMillis()/1000).apply();
        }

        Spider.appInstance.showCrownGetAnimation = false;

        sendGameDealtEvent();

        toolbar.stopFlashingPlayButton();

        if (Spider.appInstance != null) {
            if (Spider.appInstance.congratsPopup != null) {
                Spider.appInstance.congratsPopup.preventPlayButtonFlashing();
            }
            Spider.appInstance.congratsDone(false);
            Spider.appInstance.winGameDone();
            Spider.appInstance.gamingDone(false);
            Spider.appInstance.dailyCalendarDone(true);
        }

        // The replay request is used up by this deal; replayed keeps its value for the dealt event
        // and any later check.
        replay = false;
        
        placedLeaderboardIneligibleNotify = false;
    
        deck.unresDealChanged = false;
        
        msgLabel.setText("");
        moves = 0;
        if (timeMoves) {
            movesLabel.setText(moveString + " " + moves);
            timeLabel.setText(timeString + " 0:00");
        }
        autoCompleteAsked = false;
        gameOver = false;
        gameTimeElapsed = 0;
        gameTimeStarted = 0;
        score.newGame(timeMoves);
        updateScoreLabel();
        
        toolbar.showUndo();

        // A click on the native ad skips the interstitial attempt for this one deal and clears the
        // clicked state, so the next deal tries again.
        boolean attemptToShowAd = true;
        if (nativeAdsManager != null) {
            if (nativeAdsManager.nativeAdWasClicked()) {
                nativeAdsManager.resetNativeAdClicked();
                attemptToShowAd = false;
            }
            nativeAdsManager.nativeAdGameCount++;
            nativeAdsManager.requestNativeAdIfNeeded();
        }

        // Both paths end in resumeDealSequence. When an ad is attempted, the rest of the deal
        // waits for its completion runnable.
        if (attemptToShowAd) {
            Runnable completionRunnable = new Runnable() {
                @Override
                public void run() {
                    resumeDealSequence();
                }
            };

            Spider.appInstance.adDisplayHandler.attemptToShowAd(completionRunnable);
        }
        else {
            resumeDealSequence();
        }
    }

    /**
     * This runs after any ad has closed, so the daily toast is not hidden behind it. finishDeal
     * waits for the shuffle sound when one plays. If posting the delay throws, the deal finishes
     * at once instead of hanging with dealing still true.
     */
    public void resumeDealSequence() {
        if (pendingDailyChallengeToastToShow != null) {
            DailyToast.show(pendingDailyChallengeToastToShow, false);
            pendingDailyChallengeToastToShow = null;
        }

        if (!playShuffleSound()) {
            finishDeal();
        }
        else {
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishDeal();
                    }
                }, getShuffleSoundDuration());
            }
            catch (Throwable t) {
                finishDeal();
            }
        }
    }
        
    private void askIfNoWinningAvailable() {
        if (Spider.appInstance != null) {
            try {
                // The negative button carries the deal label and starts a random deal; the
                // positive button only dismisses.
                askDealAlert = new AlertDialog.Builder(Spider.appInstance).setMessage(R.string.playrandominstead).setTitle(R.string.app_name)
                .setNegativeButton(R.string.menu_deal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    askDealAlert = null;
                    deal(false);
                    }
                })
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        askDealAlert = null;
                    }
                }).create();
                // Only the buttons close this prompt; a tap outside does not.
                askDealAlert.setCanceledOnTouchOutside(false);
                Shared.showDialog(askDealAlert);
            } catch (Throwable ignored) {}
        }
    }
    
    private void sendGameDealtEvent() {
        sendGameEvent("Game dealt");
    }

    private void sendGameWonEvent() {
        sendGameEvent("Game won");
    }
    
    private void sendGameEvent(String eventName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("suits", String.valueOf(MWView.currentSuits));
        
        String orientation = "portrait";
        // A square screen, where width equals height, is reported as landscape.
        if ( Spider.width >= Spider.height) {
            orientation = "landscape";
        }
        params.put("orientation", orientation);
        params.put("unrestrictedDeal", String.valueOf(unresDeal));
        params.put("unrestrictedUndo", String.valueOf(unresUndo));

        String shuffleType;
        // Precedence is replay, then daily, then winning, then random, so a replayed daily deal is
        // logged as Replay.
        if (replayed) {
            shuffleType = "Replay";
        }
        else if (deck.isPlayingDailyChallenge()) {
            shuffleType = "Daily";
        }
        else if (deck.playingAWinner) {
            shuffleType = "Winning";
        }
        else {
            shuffleType = "Random";
        }

        params.put("shuffle", shuffleType);

        Spider.logEvent(eventName, params, true);            
    }

    /**
     * Only the 1 and 100 milestones are logged; any other value is only written to the log.
     */
    public void sendGamesWonXEvent(int gamesWon) {
        if (gamesWon == 1 || gamesWon == 100) {
            Spider.logEvent("Games Won: " + Integer.toString(gamesWon));
        }
        else {
            android.util.Log.i("MWView", "sendGamesWonXEvent() with value: " + gamesWon + ", should only be 1 or 100");
        }
    }

    /**
     * Nothing is sent on a new install. The maps may still be empty if updateSettingsMaps has not
     * run yet.
     */
    public void sendUserSettingsEvents() {
        if (Spider.appInstance == null || Spider.isNewInstall) {
            return;
        }

        // Don't send more than once per day
        DailyChallengeArchive.DailyDate lastSentDate = DailyChallengeArchive.DailyDate.parseFromString(Spider.settings.getString("UserSettingsLastDate", null));
        // The date is saved before logging, so at most one send happens per calendar day.
        if (lastSentDate == null || !lastSentDate.isSameDay(DailyChallengeArchive.DailyDate.today())) {
            Spider.settings.edit().putString("UserSettingsLastDate", DailyChallengeArchive.DailyDate.today().toParsableString()).apply();
        }
        else {
            return;
        }

        Spider.logEvent("User_Settings_1", userSettingsMap1);
        Spider.logEvent("User_Settings_2", userSettingsMap2);
        Spider.logEvent("User_Settings_3", userSettingsMap3);
    }
    
    /**
     * This does nothing while delaySettingsMapSetup is true. The maps are static and shared by
     * every view.
     */
    public void updateSettingsMaps() {
        if (Spider.appInstance == null || delaySettingsMapSetup) {
            return;
        }

        String orientationValue = "Auto";
        // Any orientation value other than 1 or 2 is reported as Auto.
        if (orientation == 1) {
            orientationValue = "Portrait";
        }
        else if (orientation == 2) {
            orientationValue = "Landscape";
        }

        // Google Play status
        String googlePlayStatus;
        if (Spider.playServices == null) {
            googlePlayStatus = "Unknown";
        }
        else if (!Spider.playServices.isAvailable()) {
            googlePlayStatus = "Unavailable";
        }
        else {
            if (Spider.playServices.isConnected()) {
                googlePlayStatus = "LoggedIn";
            }
            else {
                googlePlayStatus = "LoggedOut";
            }
        }
        
        // Just translate these ourselves
        int backgroundIndex = Spider.settings.getInt("Background", 0);
        String backgroundIndexValue = Integer.toString(backgroundIndex);
        // Index 3 for the background and 999 for card backs are reported as Custom; other indexes
        // are sent as numbers.
        if (backgroundIndex == 3) {
            backgroundIndexValue = "Custom";
        }
        int cardBackIndex = Spider.settings.getInt("CardBacks", 0);
        String cardBackIndexValue = Integer.toString(cardBackIndex);
        if (cardBackIndex == 999) {
            cardBackIndexValue = "Custom";
        }

        // Group 1
        userSettingsMap1.put("orientation", orientationValue);
        userSettingsMap1.put("sounds", sounds ? "On" : "Off");
        userSettingsMap1.put("animAndSounds", animationsAndSounds == 1 ? "Many" : "Fewer");
        userSettingsMap1.put("suitsNum", Integer.toString(MWView.currentSuits));
        userSettingsMap1.put("unresDeal", unresDeal ? "On" : "Off");
        userSettingsMap1.put("unresUndo", unresUndo ? "On" : "Off");
        userSettingsMap1.put("congratsScreen", !Spider.congratsOff ? "On" : "Off");
        userSettingsMap1.put("tapToMove", tapMove ? "On" : "Off");
        userSettingsMap1.put("autoHints", useAutoHints ? "On" : "Off");
        userSettingsMap1.put("showTimeMoves", timeMoves ? "On" : "Off");

        // Group 2
        userSettingsMap2.put("rightHanded", rightHand ? "On" : "Off");
        userSettingsMap2.put("fullscreen", Spider.appInstance.isFullscreen() ? "On" : "Off");
        userSettingsMap2.put("backgroundIndex", backgroundIndexValue);
        userSettingsMap2.put("cardBackIndex", cardBackIndexValue);
        userSettingsMap2.put("cardFaceIndex", Spider.settings.getString("cfValue", "STD_BOLD"));
        userSettingsMap2.put("notifications", (DailyCalendar.notificationsEnabled ? "On" : "Off"));
        // A nickname of one character is reported as not created.
        userSettingsMap2.put("nicknameCreated", ((alias != null) && (alias.length() > 1)) ? "Yes" : "No");

        userSettingsMap2.put("googlePlayLoggedIn", googlePlayStatus);
        userSettingsMap2.put("dontKeepActivities", (Spider.isDontKeepActivitiesOptionSet(Spider.appInstance)) ? "On" : "Off");

        userSettingsMap2.put("showScore", (scoring == 1 ? "On" : "Off"));

        // Group 3
        userSettingsMap3.put("highlightMovable", showDimming ? "On" : "Off");

        // Settings with a 'setting_' prefix
        treasureDataSettingsMap.put("setting_animAndSounds", animationsAndSounds == 1 ? "Many" : "Fewer");
        treasureDataSettingsMap.put("setting_autoHints", useAutoHints ? "On" : "Off");
        treasureDataSettingsMap.put("setting_backgroundIndex", backgroundIndexValue);
        treasureDataSettingsMap.put("setting_cardBackIndex", cardBackIndexValue);
        treasureDataSettingsMap.put("setting_cardFaceIndex", Spider.settings.getString("cfValue", "STD_BOLD"));
        treasureDataSettingsMap.put("setting_congratsScreen", !Spider.congratsOff ? "On" : "Off");
        treasureDataSettingsMap.put("setting_dailyNotifications", (DailyCalendar.notificationsEnabled ? "On" : "Off"));
        treasureDataSettingsMap.put("setting_dontKeepActivities", (Spider.isDontKeepActivitiesOptionSet(Spider.appInstance)) ? "On" : "Off");
        treasureDataSettingsMap.put("setting_fullscreen", Spider.appInstance.isFullscreen() ? "On" : "Off");
        treasureDataSettingsMap.put("setting_googlePlayLoggedIn", googlePlayStatus);
        treasureDataSettingsMap.put("setting_highlightMovable", showDimming ? "On" : "Off");
        treasureDataSettingsMap.put("setting_nicknameCreated", ((alias != null) && (alias.length() > 1)) ? "Yes" : "No");
        treasureDataSettingsMap.put("setting_numberOfSuits", Integer.toString(MWView.currentSuits));
        treasureDataSettingsMap.put("setting_orientation", orientationValue);
        treasureDataSettingsMap.put("setting_rightHanded", rightHand ? "On" : "Off");
        treasureDataSettingsMap.put("setting_showScore", (scoring == 1 ? "On" : "Off"));
        treasureDataSettingsMap.put("setting_showTimeMoves", timeMoves ? "On" : "Off");
        treasureDataSettingsMap.put("setting_sounds", sounds ? "On" : "Off");
        treasureDataSettingsMap.put("setting_tapToMove", tapMove ? "On" : "Off");
        treasureDataSettingsMap.put("setting_unrestrictedDeal", unresDeal ? "On" : "Off");
        treasureDataSettingsMap.put("setting_unrestrictedUndo", unresUndo ? "On" : "Off");
        treasureDataSettingsMap.put("setting_adNet", Spider.appInstance.adControl.getLastAdNets());
        treasureDataSettingsMap.put("setting_adVersion", "2.3.9");
    }
    
    public Map<String, Object> getTreasureDataSettingsMap() {
        return treasureDataSettingsMap;
    }
    
    /**
     * Total time is the stored elapsed time plus the running stretch when the timer is live. For
     * example, 65000 ms stored and 10000 ms since gameTimeStarted give 75000 ms, which is 75
     * seconds.
     */
    private void loseCurrentGame() {
        int elapsed = (int) gameTimeElapsed;
        if (gameTimeStarted != 0) {
            elapsed += SystemClock.uptimeMillis() - gameTimeStarted;
        }
        int totalTime = elapsed / 1000;
        stats.gameLost(MWView.currentSuits, false, moves, totalTime);

    }    
}
