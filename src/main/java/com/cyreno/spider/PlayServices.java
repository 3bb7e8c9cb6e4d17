/*
 * Wraps a Google Play Games client so an activity can sign in, report achievements and leaderboard
 * scores, and open the games screens. The host activity forwards onCreate, onStart, onStop and
 * onActivityResult here; onStart reloads saved preferences and, if the last session ended signed
 * in, starts a silent sign-in. Connection callbacks and resolution results move the flags
 * signingIn, expectingActivityResult and userInitiatedSignIn, and report outcomes through
 * PlayServicesListener. While disconnected, unlocks and increments are queued and saved to shared
 * preferences, and scores are held in memory per suit; onConnected replays the unlocks and scores.
 * A thrown error calls disable, which drops the client so later connected checks fail.
 */
package com.cyreno.spider;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class PlayServices implements  GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {
    private static final String PREF_NAME = "MWSpider";
    private static final String PREF_AUTO_SIGNIN = "PlayServices_autoSignIn";
    private static final String PREF_PENDING_UNLOCKS = "PlayServices_pendingUnlockAchievments";
    private static final String PREF_PENDING_INCREMENTS = "PlayServices_pendingAchievmentIncrements";
    /**
     * Request codes let onActivityResult tell a sign-in resolution apart from a return from the
     * achievements, leaderboards or settings screens.
     */
    private static final int RC_RESOLVE = 9001;
    private static final int RC_BOARDS_RETURN = 9002;
    /**
     * Marks an empty score slot; because it is Integer.MIN_VALUE, Math.max with any real score
     * replaces it.
     */
    private static final int PENDING_SCORE_NULL = Integer.MIN_VALUE;
    private GoogleApiClient googleClient = null;
    private Activity parentActivity = null;
    private PlayServicesListener listener = null;
    private boolean autoSignIn = false;
    private boolean userInitiatedSignIn = false;
    /**
     * True while a resolution activity is on screen; onStart and onStop skip their work then, so
     * leaving for that screen neither disconnects nor restarts sign-in.
     */
    private boolean expectingActivityResult = false;
    private ConnectionResult connectionResult = null;
    /**
     * Guards signIn against starting a second attempt while one is in progress.
     */
    private boolean signingIn = false;
    /**
     * Achievement IDs waiting to be unlocked, each followed by a space, e.g. "a1 a2 "; persisted
     * under PREF_PENDING_UNLOCKS.
     */
    private String pendingUnlocks = "";
    /**
     * Achievement ID to summed pending steps, persisted as alternating "id steps " pairs under
     * PREF_PENDING_INCREMENTS.
     */
    private Map<String, Integer> pendingIncrements = null;
    /**
     * One slot per suit index 0 to 3, matching getScoreLeaderboardID; holds the best unsent score
     * or PENDING_SCORE_NULL and is kept in memory only, never written to preferences.
     */
    public  int[] pendingScore = new int[4];
    private boolean waitingForAchievements = false;

	//-----------------------------
	// Public Methods
	//-----------------------------

    public void onCreate(Activity parentActivity, PlayServicesListener listener) {
        this.parentActivity = parentActivity;
        this.listener = listener;

        // Starts every score slot empty before anything can be queued.
        clearPendingScores();

        // If building the client throws, disable leaves googleClient null, so every isConnected
        // check afterwards returns false.
        try {
            /* Create the Google API Client with access to Games */
	        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(parentActivity)
			        .addConnectionCallbacks(this)
			        .addOnConnectionFailedListener(this)
			        .addApi(Games.API)
					.addScope(Games.SCOPE_GAMES)
			        .setGravityForPopups(Gravity.TOP);

	        googleClient = builder.build();

        }
        catch (Throwable e) {
            disable();
        }
    }

    public void onStart() {
        // Skipped on the return from a resolution activity so the sign-in already in progress
        // keeps its state.
        if (!expectingActivityResult) {
            loadPreferences();
            signingIn = false;
            if (autoSignIn) {
                // Passes false so an automatic attempt that fails stays silent instead of showing
                // resolution UI.
                signIn(false);
            }
        }
    }

    public void onStop() {
        // A pending resolution activity stops this activity too; disconnecting then would break
        // the sign-in it is resolving.
        if (!expectingActivityResult) {
            try {
                signingIn = false;
                expectingActivityResult = false;
                if (isConnected()) {
                    googleClient.disconnect();
                }
            }
            catch (Throwable e) {
                disable();
            }
        }
    }

    /**
     * Nulls the client and resets the flags; isConnected and isConnectingOrConnected then return
     * false.
     */
    private void disable() {
        googleClient = null;
        signingIn = false;
        expectingActivityResult = false;
    }

    public void signIn() {
        signIn(true);
    }

    /**
     * Ignored while an attempt is running. If Play Services is ready and no connection is under
     * way, a failure saved from an earlier attempt is resolved directly, otherwise a fresh connect
     * starts. If it is not ready but could become so after an update or enabling, the client is
     * kept for a later try; otherwise the class is disabled.
     */
    private void signIn(boolean userInitiated) {
        if (signingIn == false) {
            userInitiatedSignIn = userInitiated;

            try {
                if (isAvailable()) {
                    if (!isConnectingOrConnected()) {
                        signingIn = true;
                        if (connectionResult != null) {
                            resolveConnectionResult();
                        }
                        else {
                            googleClient.connect();
                        }
                    }
                }
                else if (!isAvailableWithUpdate()) {
                    disable();
                }
            }
            catch (Throwable e) {
                disable();
            }
        }
    }

    /**
     * True only when Play Services reports SUCCESS on a compatible device; any exception counts as
     * unavailable.
     */
    public boolean isAvailable() {
        boolean available = false;
        try {
            if (!isDeviceIncompatible()) {
                available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(parentActivity) ==
                        ConnectionResult.SUCCESS;
            }
        }
        catch (Throwable e) {}
        return available;
    }

    /**
     * Also accepts the states the user can fix (disabled, update required, missing), so signIn
     * keeps the client instead of disabling.
     */
    public boolean isAvailableWithUpdate() {
        boolean available = false;
        try {
            if (!isDeviceIncompatible()) {
                int playServicesAvailable =
                        GooglePlayServicesUtil.isGooglePlayServicesAvailable(parentActivity);
                available = (playServicesAvailable == ConnectionResult.SUCCESS) ||
                        (playServicesAvailable == ConnectionResult.SERVICE_DISABLED) ||
                        (playServicesAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) ||
                        (playServicesAvailable == ConnectionResult.SERVICE_MISSING);
            }
        }
        catch (Throwable e) {}
        return available;
    }

    /**
     * API level below 9, or a TV as reported by Spider.appInstance, is treated as unsupported.
     */
    private boolean isDeviceIncompatible() {
        return (Build.VERSION.SDK_INT < 9) ||
                ((Spider.appInstance != null) && Spider.appInstance.isTV());
    }

    /**
     * Common failure path: disconnect, clear auto sign-in so the next onStart does not retry
     * silently, tell the listener, then reset all three sign-in flags.
     */
    private void signInFailed(boolean canceled) {

        /* Disconnect the google api client if it is connected. */
        try {
            if (isConnected()) {
                googleClient.disconnect();
            }
        }
        catch (Throwable e) {}

        /* If we are currently set to auto signin, then set auto signin to false
        since we obviously didn't signin. */
        if (autoSignIn) {
            autoSignIn = false;
            savePreferences();
        }

        /* Notify listener, if any, on the sign-in failure. We give indication if
        this is a user initiated failure */
        if (listener != null) {
            listener.onSignInFailed(userInitiatedSignIn, canceled);
        }

        userInitiatedSignIn = false;
        expectingActivityResult = false;
        signingIn = false;
    }

    /**
     * Clears auto sign-in so the next onStart will not reconnect; the listener is told even when
     * no connection existed.
     */
    public void signOut() {
        try {
            if (isConnected()) {
                googleClient.disconnect();
                signingIn = false;
            }
            if (autoSignIn) {
                autoSignIn = false;
                savePreferences();
            }
            if (listener != null) {
                listener.onSignOut();
            }
        }
        catch (Throwable ex) {
            disable();
        }
    }
    //-----------------------------
	// ConnectionCallbacks
	//-----------------------------
	
	@Override
    public void onConnected(Bundle connectionHint) {
        /* On a connect, process any stored pent up achievment and leaderboard data.
         Then notify the listener, if any, of the sign-in success. Note that we
         give an indication if this was user initiated to help determine
         what UI or notification to display. Lastly set auto signin to true. */
        processPendingUnlocks();
        // Runs after processPendingUnlocks, both while connected, so each submission goes straight
        // to the service instead of being re-queued.
        processPendingScores();
        if (listener != null) {
            listener.onSignInSucceeded(userInitiatedSignIn);
        }
        userInitiatedSignIn = false;
        signingIn = false;
        expectingActivityResult = false;
        // Enables silent sign-in on the next onStart; preferences are written only when the flag
        // actually changes.
        if (!autoSignIn) {
            autoSignIn = true;
            savePreferences();
        }
    }

    /**
     * Resets the in-progress flag so a later signIn is not blocked, and reports the loss as a
     * sign-out.
     */
    public void onDisconnected() {
        signingIn = false;
        if (listener != null) {
            listener.onSignOut();
        }
    }

	//-----------------------------
	// OnConnectionFailedListener
	//-----------------------------
	
	@Override
    public void onConnectionFailed(ConnectionResult result) {
        // Kept so a later user-initiated signIn can resolve this failure without first
        // reconnecting.
        connectionResult = result;

        /* If we aren't user initiated, then don't do anything and just
        quietly quit. */
        if (!userInitiatedSignIn) {
            // Automatic attempts fail quietly with canceled false; resolution UI appears only for
            // user-initiated sign-in.
            signInFailed(false);
        }
        else {
            /* If we were user initiated, then start or help the user resolve any errors */
            resolveConnectionResult();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Drops the suspended connection and clears signingIn so a new signIn call can start over.
        if (isConnected()) {
            googleClient.disconnect();
        }
        signingIn = false;
    }

    /**
     * Launches at most one resolution at a time. With a resolution, it starts the system activity
     * under RC_RESOLVE and clears the saved result so it is not reused; without one, sign-in
     * fails.
     */
    private void resolveConnectionResult() {

        if ((expectingActivityResult == false) && (connectionResult != null)) {
            if (connectionResult.hasResolution()) {
                try {
                    // Set before launching so the onStop caused by the new activity skips its
                    // disconnect.
                    expectingActivityResult = true;
                    connectionResult.startResolutionForResult(parentActivity, RC_RESOLVE);
                    connectionResult = null;
                } catch (Throwable e) {
                    disable();
                }
            }
            else {
                signInFailed(false);
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        try {
            // Cleared first so the next onStart and onStop act normally whatever the result.
            expectingActivityResult = false;
            if (requestCode == RC_RESOLVE) {
                // Resolution results that arrive when no sign-in is in progress are ignored.
                if (signingIn) {
                    switch (resultCode) {
                        case Activity.RESULT_OK:
                            // Connects again after the user fixed the problem, unless a connection
                            // is already under way.
                            if (!isConnectingOrConnected()) {
                                googleClient.connect();
                            }
                            break;
                        // Games result code asking to reconnect
                        case 10001:
                            if (!isConnectingOrConnected()) {
                                googleClient.connect();
                            }
                            break;
                        // Any other result ends the attempt; only RESULT_CANCELED is reported as
                        // canceled.
                        default:
                            boolean canceled = false;
                            switch(resultCode) {
                                default:
                                    break;
                                case Activity.RESULT_CANCELED:
                                    canceled = true;
                                    break;

                            }
                            signInFailed(canceled);
                            break;
                    }
                }
            }
            else if (requestCode == RC_BOARDS_RETURN){
                if (listener != null) {
                    // Games result code returned when the user signed out from the games UI
                    if (resultCode == 10001) {
                        signOut();
                    }
                    else {
                        listener.onGooglePlayActivityReturn();
                    }
                }
            }
        }
        catch (Throwable e) {}
    }

	//-----------------------------
	// Private Methods
	//-----------------------------

    public boolean isConnected() {
        try {
            return (googleClient != null) && (googleClient.isConnected());
        }
        catch (Throwable e) {
            return false;
        }
    }

    private boolean isConnectingOrConnected() {
        try {
            return (googleClient != null) && (googleClient.isConnecting() || googleClient.isConnected());
        }
        catch (Throwable e) {
            return false;
        }
    }

    /**
     * Called from onConnected, so each unlockAchievement call goes directly to the service. The
     * queue is emptied and saved even if a call throws partway.
     */
    private void processPendingUnlocks() {
        if ((pendingUnlocks != null) && !pendingUnlocks.equals("")) {
            try {
                Scanner input = new Scanner(pendingUnlocks);
                while (input.hasNext()) {
                    String id = input.next();
                    unlockAchievement(id);
                }
                input.close();
            }
            catch (Throwable e) {}
            pendingUnlocks = "";
            savePreferences();
        }
    }

    /**
     * Adds to any existing count, e.g. 2 steps then 3 steps gives 5; saved on each call. Nothing
     * here sends them; they stay queued until clearPendingIncrement or clearPendingStats.
     */
    public void addPendingIncrement(String aid, int numSteps){
        if (pendingIncrements == null) {
            pendingIncrements = new HashMap<String, Integer>();
        }
        Integer currIncSteps = pendingIncrements.get(aid);
        if (currIncSteps == null) {
            currIncSteps = 0;
        }
        pendingIncrements.put(aid, currIncSteps + numSteps);

        savePreferences();
    }

    /**
     * Resolves the string resource ID first; does nothing when no Spider instance exists.
     */
    public void addPendingIncrement(int aid, int numSteps) {
        if (Spider.appInstance != null) {
            addPendingIncrement(Spider.appInstance.getString(aid), numSteps);
        }
    }

    /**
     * Returns 0 for an unknown ID or when nothing has been queued.
     */
    public int getPendingIncrement(String aid){
        int incSteps = 0;

        if(pendingIncrements != null){
            Integer currInc = pendingIncrements.get(aid);

            if(currInc != null){
                incSteps = currInc;
            }
        }

        return incSteps;
    }

    public void clearPendingIncrement(String aid){
        if(pendingIncrements != null){
            pendingIncrements.remove(aid);
            savePreferences();
        }
    }

    /**
     * Matches the ID against the four score leaderboards and keeps the higher score, e.g. 1200
     * then 900 leaves 1200. IDs matching none of them, such as wins boards, are dropped.
     */
    private void addPendingScore(String leaderBoardID, int score) {
        try {
            for (int i = 0; i < 4; i++) {
                if (leaderBoardID.equals(Spider.appInstance.getString(getScoreLeaderboardID(i)))) {
                    pendingScore[i] = Math.max(pendingScore[i], score);
                    break;
                }
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Submits every non-empty slot, then empties all four.
     */
    private void processPendingScores() {
        for (int i = 0; i < 4; i++) {
            if (pendingScore[i] != PENDING_SCORE_NULL) {
                submitScore(getScoreLeaderboardID(i), pendingScore[i]);
            }
        }
        clearPendingScores();
    }

    /**
     * Drops every queued unlock, increment and score, and writes the emptied queues to
     * preferences.
     */
    public void clearPendingStats() {
        pendingUnlocks = "";
        pendingIncrements = new HashMap<String, Integer>();
        clearPendingScores();
        savePreferences();
    }

    /**
     * Memory only; scores are never persisted.
     */
    public void clearPendingScores() {
        for (int i = 0; i < 4; i++) {
            pendingScore[i] = PENDING_SCORE_NULL;
        }
    }

	//-----------------------------
	// Exposed Methods
	//-----------------------------

    public void unlockAchievement(String achievementID) {

        try {
            if (isConnected()) {
                Games.Achievements.unlock(googleClient, achievementID);
            }
            else {
                // An ID already in the string is not queued twice.
                if (pendingUnlocks.indexOf(achievementID) == -1) {
                    pendingUnlocks += achievementID + " ";
                    savePreferences();
                }
            }
        }
        catch (Throwable e) { }
    }

    public void unlockAchievement(int aid) {
        if (Spider.appInstance != null) {
            unlockAchievement(Spider.appInstance.getString(aid));
        }
    }

    public void incrementAchievement(String achievementID, int numSteps) {

        try {
            if (isConnected()) {
                Games.Achievements.increment(googleClient, achievementID, numSteps);
            }
            else {
                // Offline increments are summed into pendingIncrements and persisted.
                addPendingIncrement(achievementID, numSteps);
            }
        }
        catch (Throwable e) { }
    }

    public void incrementAchievement(int aid, int numSteps) {
        if (Spider.appInstance != null) {
            incrementAchievement(Spider.appInstance.getString(aid), numSteps);
        }
    }


    public void submitScore(String leaderboardID, int score) {

        try {
            if (isConnected()) {
                Games.Leaderboards.submitScore(googleClient, leaderboardID, score);
            }
            else {
                // Offline scores keep only the best per suit; see addPendingScore.
                addPendingScore(leaderboardID, score);
            }
        }
        catch (Throwable e) { }
    }

    public void submitScore(int lid, int score) {
        if (Spider.appInstance != null) {
            submitScore(Spider.appInstance.getString(lid), score);
        }
    }

    /**
     * Does nothing unless connected; the screen's result returns as RC_BOARDS_RETURN.
     */
    public void showAchievements() {

        try {
            if (isConnected()) {
                parentActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleClient), RC_BOARDS_RETURN);
            }
        }
        catch (Throwable e) {}
    }

    public void showLeaderboards() {

        try {
            if (isConnected()) {
                parentActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(googleClient), RC_BOARDS_RETURN);
            }
        }
        catch (Throwable e) {}
    }

    public void showSettings() {

        try {
            if (isConnected()) {
                parentActivity.startActivityForResult(Games.getSettingsIntent(googleClient), RC_BOARDS_RETURN);
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Runs one load at a time while connected. The listener gets a map keyed by achievement ID, or
     * an empty map if the load or its processing throws.
     */
    public void loadAchievements(boolean forceReload) {
        if ((waitingForAchievements == false) && (isConnected())) {
            try {
                PendingResult<Achievements.LoadAchievementsResult> pendingResult = Games.Achievements.load(googleClient, forceReload);
                waitingForAchievements = true;
                pendingResult.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult loadAchievementsResults) {
                        waitingForAchievements = false;
                        if (listener != null) {
                            try {
                                AchievementBuffer achievements = loadAchievementsResults.getAchievements();
                                Map<String, Achievement> achievementsMap = new HashMap<String, Achievement>();
                                for (Achievement a : achievements) {
                                    achievementsMap.put(a.getAchievementId(), a);
                                }
                                listener.onAchievementsLoaded(achievementsMap);
                                // The buffer is closed only after every Achievement has been
                                // copied into the map and passed to the listener.
                                achievements.close();
                            }
                            catch (Throwable e) {
                                listener.onAchievementsLoaded(new HashMap<String, Achievement>());
                            }
                        }
                    }
                });
            } catch (Throwable e) {
                if (listener != null) {
                    listener.onAchievementsLoaded(new HashMap<String, Achievement>());
                }
            }
        }
    }

    /**
     * Returns null when not connected or if the lookup throws.
     */
    public Player getPlayer() {
        Player p = null;
        try {
            if (isConnected()) {
                p = Games.Players.getCurrentPlayer(googleClient);
            }
        }
        catch (Throwable e) { }
        return p;
    }

	//-----------------------------
	// Storage
	//-----------------------------

    private void loadPreferences() {
        // Defaults are set first so a failed read leaves empty queues and auto sign-in off.
        autoSignIn = false;
        pendingUnlocks = "";
        pendingIncrements = new HashMap<String, Integer>();

        try {
            SharedPreferences pref = parentActivity.getSharedPreferences(PREF_NAME, 0);

            autoSignIn = pref.getBoolean(PREF_AUTO_SIGNIN, false);
            pendingUnlocks = pref.getString(PREF_PENDING_UNLOCKS, "");

            String incString = pref.getString(PREF_PENDING_INCREMENTS, "");
            if (!incString.equals("")) {

                // Reads "id steps" pairs, e.g. "a1 3 a2 5" gives {a1=3, a2=5}; a malformed token
                // throws and keeps the pairs read so far.
                Scanner input = new Scanner(incString);
                while (input.hasNext()) {
                    String aid = input.next().trim();
                    int steps = input.nextInt();
                    pendingIncrements.put(aid, steps);
                }
                input.close();
            }
        }
        catch (Throwable e) {
        }
    }

    /**
     * Writes all three persisted values together; an empty or null increment map is stored as "".
     * commit writes synchronously.
     */
    private void savePreferences() {
        try {
            SharedPreferences pref = parentActivity.getSharedPreferences(PREF_NAME, 0);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(PREF_AUTO_SIGNIN, autoSignIn);
            edit.putString(PREF_PENDING_UNLOCKS, pendingUnlocks);

            if ((pendingIncrements != null) && (pendingIncrements.size() != 0)) {
                StringBuilder sb = new StringBuilder();
                for (String aid : pendingIncrements.keySet()) {
                    sb.append(aid).append(" ");
                    sb.append(pendingIncrements.get(aid)).append(" ");
                }
                edit.putString(PREF_PENDING_INCREMENTS, sb.toString());

            } else {
                edit.putString(PREF_PENDING_INCREMENTS, "");
            }
            edit.commit();
        }
        catch (Throwable e) { }
    }

    /**
     * Maps suit index 0 to 3 to the score leaderboard string resource; the same index names the
     * pendingScore slot. Any other index returns 0.
     */
    public static int getScoreLeaderboardID(int suitIndex) {
        int id;
        switch (suitIndex) {
            case 0:
                id = R.string.leaderboard_one_suit_score;
                break;
            case 1:
                id = R.string.leaderboard_two_suit_score;
                break;
            case 2:
                id = R.string.leaderboard_three_suit_score;
                break;
            case 3:
                id = R.string.leaderboard_four_suit_score;
                break;
            default:
                id = 0;
                break;
        }
        return id;
    }

    /**
     * Same suit mapping for the wins leaderboards; other indexes give 0.
     */
    public static int getWinsLeaderboardID(int suitIndex) {
        int id;
        switch (suitIndex) {
            case 0:
                id = R.string.leaderboard_one_suit_wins;
                break;
            case 1:
                id = R.string.leaderboard_two_suit_wins;
                break;
            case 2:
                id = R.string.leaderboard_three_suit_wins;
                break;
            case 3:
                id = R.string.leaderboard_four_suit_wins;
                break;
            default:
                id = 0;
                break;
        }
        return id;
    }

    /**
     * Suit index to the win achievement string resource; other indexes give 0.
     */
    public static int getWinAchievementID(int suitIndex) {
        int id;
        switch (suitIndex) {
            case 0:
                id = R.string.achievement_spiderling;
                break;
            case 1:
                id = R.string.achievement_house_spider;
                break;
            case 2:
                id = R.string.achievement_black_widow;
                break;
            case 3:
                id = R.string.achievement_tarantula;
                break;
            default:
                id = 0;
                break;
        }
        return id;
    }

    //-----------------------------
	// Listener Interface
	//-----------------------------
	
	public interface PlayServicesListener {
		void onSignInSucceeded(boolean userInitiated);
		/**
		 * cancelled is true only when a resolution activity returns RESULT_CANCELED.
		 */
		void onSignInFailed(boolean userInitiated, boolean cancelled);
		void onSignOut();
		void onAchievementsLoaded(Map<String,Achievement> achievementsMap);
        void onGooglePlayActivityReturn();
	}
}
