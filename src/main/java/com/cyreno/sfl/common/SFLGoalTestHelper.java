/*
 * Counts gameplay per goal slot while a goal test mode is on, and posts game and goal-completion
 * records as string maps to a play-log URL. turnTestOn registers for game and app events, creates
 * one SlotData per goal slot and restores saved counters. handleEvent then updates every slot on
 * wins, losses and deals, saves on pause and assigns goals to empty slots on resume. The public
 * onGoalStarted and onGoalCompleted reset a slot or post its goal record, and both return at once
 * until turnTestOn has run. lastGameWonEventID is shared between the win handler and
 * onGoalCompleted so that one win is not counted twice.
 */
package com.cyreno.sfl.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SFLGoalTestHelper {

    private static final String TAG = "SFL.GoalTestHelper";
    private static final String DATA_VERSION = "1.0.0";

    private static final String SAVE_PREFIX = "SFLGoalTest_";
    private static boolean SEND_GAME_EVENTS = true; // set to false to prevent game events from being sent to play log server
    private static boolean SEND_GOAL_EVENTS = true; // set to false to prevent goal events from being sent to play log server

    /**
     * Created lazily by the synchronized instance(), so every caller shares one helper and one set
     * of slot counters.
     */
    private static SFLGoalTestHelper self = null;

    /**
     * Counters for one goal slot since its tracked goal started; currGoalId of -1 means no goal is
     * tracked, which getSlotDataForGoal and the resume handler both rely on.
     */
    private class SlotData {
        private int currGoalId;
        private int numGamesStarted;
        private int numGamesStartedRandom;
        private int numGamesLost;
        private int numGamesWon;
        private int currGoalAttempts;

        public SlotData() {
            reset(-1);
        }

        public void reset(int newGoalId) {
            currGoalId = newGoalId;
            numGamesStarted = 0;
            numGamesStartedRandom = 0;
            numGamesLost = 0;
            numGamesWon = 0;
            currGoalAttempts = 0;
        }
    }

    /**
     * Indexed by goal slot index and null until turnTestOn; handleEvent and the goal callbacks
     * only reach it after testEnabled is set.
     */
    private SlotData[] slotDataList;
    private boolean testEnabled = false;
    private String playLogUrl = null;
    private int currGameId = -1;
    /**
     * Compared with the completing event's ID in onGoalCompleted to tell whether that win was
     * already added to every slot.
     */
    private long lastGameWonEventID = -1;

    public static synchronized SFLGoalTestHelper instance() {
        if (self == null) {
            self = new SFLGoalTestHelper();
        }

        return self;
    }

    public boolean isTestOn() {
        return testEnabled;
    }

    public void turnTestOn(String url) {
        testEnabled = true;
        playLogUrl = url;

        // One handler serves every registered topic and forwards each event to handleEvent, which
        // tells the topics apart.
        EventManager.EventHandler eventHandle = new EventManager.EventHandler() {
            @Override
            public EventManager.EventStatus handleEvent(Event e) {
                SFLGoalTestHelper.this.handleEvent(e);
                return EventManager.EventStatus.DONT_CARE;
            }
        };

        EventManager.instance().registerEventTopics(
                eventHandle,
                "SFL.GameWon",
                "SFL.GameLost",
                "SFL.GameDealt",
                "SFL.MoveMade");

        EventManager.instance().registerEventTopics(
                eventHandle,
                "SFL.AppPaused",
                "SFL.AppResumed");

        //-----------------------------------------------------
        // Create slot data objects
        //-----------------------------------------------------
        slotDataList = new SlotData[SFLGoalManager.instance().getNumGoalSlots()];
        // Each slot starts with zero counters and currGoalId -1 before loadData reads the stored
        // values over them.
        for (int j = 0; j < slotDataList.length; j++) {
            slotDataList[j] = new SlotData();
        }

        // Must follow slot creation, because loadData writes into the slot objects and reads their
        // fresh values as the values to pass with each key.
        loadData();
    }

    private void handleEvent(Event e) {
        if (testEnabled == false) {
            return;
        }

        if (e.isTopic("SFL.GameWon")) { // ------------------ GAME WON ------------------
            // A win is added to every slot, not only to a slot whose goal the win completes.
            for (SlotData s : slotDataList) {
                s.numGamesWon += 1;
            }
            lastGameWonEventID = e.getID();

            Map<String, String> data = createGamePlayLogData(e, true);
            addWinData(data, e);

            if (SEND_GAME_EVENTS) {
                Shared.httpPostRequest(playLogUrl, data);
            }

            Log.i(TAG, "game won: " + data.toString());

        } else if (e.isTopic("SFL.GameLost")) { // ------------------ GAME LOST ------------------
            for (SlotData s : slotDataList) {
                s.numGamesLost += 1;
            }

            Map<String, String> data = createGamePlayLogData(e, false);

            if (SEND_GAME_EVENTS) {
                Shared.httpPostRequest(playLogUrl, data);
            }

            Log.i(TAG, "game lost: " + data.toString());

        } else if (e.isTopic("SFL.GameDealt")) { // ------------------ DEAL ------------------
            // The chained assignment clears both the local and the remembered game ID first, so a
            // deal without a GameID leaves currGameId at -1 for later win and loss records.
            int gameid = currGameId = -1;

            if (e.getProperty("GameID") != null) {
                gameid = currGameId = e.getIntProperty("GameID");
            }

            for (SlotData s : slotDataList) {
                s.numGamesStarted += 1;

                SFLGoal goal = SFLGoalManager.instance().getGoalWithID(s.currGoalId);
                if (goal != null) {
                    Integer requiredGameId = Shared.getIntFromObject(goal.getDetailInfo().requiredGameId);
                    // Attempts count only when the tracked goal names a required game equal to the
                    // dealt one; for example, requiredGameId 12 with GameID 12 adds one, while
                    // GameID 7 adds nothing.
                    if (requiredGameId != null && requiredGameId == gameid) {
                        s.currGoalAttempts += 1;
                    }
                }

                // Deals whose GameType is "Random" are counted a second time, in
                // numGamesStartedRandom, besides numGamesStarted.
                boolean isRandom = e.getProperty("GameType").equals("Random");
                if (isRandom) {
                    s.numGamesStartedRandom += 1;
                }
            }

        } else if (e.isTopic("SFL.MoveMade")) { // ------------------ MOVE MADE ------------------

        } else if (e.isTopic("SFL.AppPaused")) { // ------------------ APP PAUSED ------------------
            // Counters are persisted on pause so loadData can restore them the next time the test
            // is turned on.
            saveData();

        } else if (e.isTopic("SFL.AppResumed")) { // ------------------ APP RESUMED ------------------
            // Slots left at -1 by a completion or a fresh start take the slot's current goal ID
            // and start again from zero counters.
            for (int i = 0; i < slotDataList.length; i++) {
                if (slotDataList[i].currGoalId < 0) {
                    slotDataList[i].reset(SFLGoalManager.instance().getGoalSlotWithIndex(i).getCurrentGoal().getId());
                }
            }
        }
    }

    /**
     * A null value leaves the key out of the record entirely, rather than writing an empty string.
     */
    private void addInt(Map<String, String> data, String key, Integer value) {
        if (value != null) {
            data.put(key, Integer.toString(value.intValue()));
        }
    }

    /**
     * Base fields shared by both game and goal records; the version string is fixed, not read from
     * the app.
     */
    private Map<String, String> createBasicPlayLogData() {
        Map<String, String> data = new HashMap<String, String>();

        data.put("GAME", SFLApp.Resource.STRING_APP_NAME.getString());
        data.put("OS", "Android_v" + DATA_VERSION);
        data.put("PlayerID", SFLApp.getAdvertisingId());

        return data;
    }

    private Map<String, String> createGamePlayLogData(Event e, boolean completed) {
        Map<String, String> data = createBasicPlayLogData();

        data.put("TYPE", "GAME");
        data.put("Completed", completed ? "Yes" : "No");

        // Tallies the progression tokens of the current game; for example, 5 tokens with 2
        // collected gives TokensDealt 5 and TokensCollected 2.
        int numDealt = 0;
        int numCollected = 0;

        for (SFLProgressionToken t : SFLProgressionManager.instance().getCurrGameTokens()) {
            numDealt += 1;
            if (t.isCollected()) {
                numCollected += 1;
            }
        }

        addInt(data, "TokensDealt", numDealt);
        addInt(data, "TokensCollected", numCollected);
        addGameId(data, e);

        return data;
    }

    private Map<String, String> createGoalLogData(Event e, SFLGoal goal, SlotData s) {
        SFLGoal.GoalDetailInfo details = goal.getDetailInfo();
        Map<String, String> data = createBasicPlayLogData();

        data.put("TYPE", "GOAL");
        data.put("GoalID", Integer.toString(goal.getId()));
        data.put("Completed", "Yes");
        addGoalDifficulty(data, goal);
        addInt(data, "RequiredRank", details.requiredRank);
        addInt(data, "RequiredCards", details.requiredCards);
        addInt(data, "RequiredMoves", details.requiredMoves);
        addInt(data, "RequiredTime", details.requiredTime);
        addInt(data, "RequiredGamesWonCount", details.requiredGamesWon);

        // GoalAttempts is only sent for goals tied to a required game, the only case where deals
        // increment it.
        if (details.requiredGameId != null) {
            addInt(data, "GoalAttempts", s.currGoalAttempts);
        }

        addInt(data, "RequiredValue", details.requiredValue);
        addInt(data, "GameStarts", s.numGamesStarted);
        addInt(data, "GameLoses", s.numGamesLost);
        addInt(data, "GameWins", s.numGamesWon);
        addInt(data, "RandomStarts", s.numGamesStartedRandom);

        data.put("Description", goal.getClass().getSimpleName());
        addGameId(data, e);
        addWinData(data, e);

        String bonusInfo = "";
        // Slots map to letters by index; if slots 0 and 2 report a completed goal the field is
        // "EH", and with none it is left out.
        final char chars[] = {'E', 'M', 'H'};
        for (SFLGoalSlot slot : SFLGoalManager.instance().getGoalSlots()) {
            if (slot.isCompletedAnyGoal()) {
                bonusInfo += chars[slot.getIndex()];
            }
        }

        if (bonusInfo.length() > 0) {
            data.put("GoalsBonus", bonusInfo);
        }

        return data;
    }

    private void addGoalDifficulty(Map<String, String> data, SFLGoal goal) {
        // A difficulty outside the three cases is sent as an empty string.
        String str = "";

        switch (goal.getDifficulty()) {
            case EASY:
                str = "Easy";
                break;
            case MEDIUM:
                str = "Medium";
                break;
            case HARD:
                str = "Hard";
                break;
        }

        data.put("GoalDifficulty", str);
    }

    /**
     * The event's own GameID wins; otherwise the ID remembered at the last deal is used, and -1 is
     * sent as "-1" since an int is never null.
     */
    private void addGameId(Map<String, String> data, Event e) {
        int gameid = currGameId;
        if (e.getProperty("GameID") != null) {
            gameid = e.getIntProperty("GameID");
        }

        addInt(data, "GameID", gameid);
    }

    /**
     * Reads the time, move, undo and hint counts carried by the win event, so callers pass a win
     * event.
     */
    private void addWinData(Map<String, String> data, Event winEvent) {
        addInt(data, "PlayTime", winEvent.getIntProperty("Time"));
        addInt(data, "Moves", winEvent.getIntProperty("Moves"));
        addInt(data, "Undos", winEvent.getIntProperty("UndosUsed"));
        addInt(data, "Hints", winEvent.getIntProperty("HintsUsed"));
    }

    public void onGoalStarted(SFLGoal goal) {
        if (testEnabled == false) {
            return;
        }

        // The slot holding the goal is reset to zero counters and tagged with the goal's ID, which
        // getSlotDataForGoal later matches.
        SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlotWithGoal(goal);
        slotDataList[slot.getIndex()].reset(goal.getId());
    }

    public void onGoalCompleted(SFLGoal goal, Event e) {
        if (testEnabled == false) {
            return;
        }

        // Completions without a triggering event are not logged.
        if (e != null) {
            // If no slot currently tracks this goal's ID, nothing is counted or sent.
            SlotData slot = getSlotDataForGoal(goal);
            if (slot != null) {
                // Count the win only if the game-won handler hasn't already counted it.
                if (lastGameWonEventID != e.getID()) {
                    slot.numGamesWon += 1;
                }

                Map<String, String> data = createGoalLogData(e, goal, slot);

                if (SEND_GOAL_EVENTS) {
                    Shared.httpPostRequest(playLogUrl, data);
                }

                Log.i(TAG, "goal completed: " + data.toString());

                // Clearing the ID stops a second completion of the same goal from finding this
                // slot until onGoalStarted or a resume assigns it again.
                slot.currGoalId = -1;
            }
        }
    }

    private SlotData getSlotDataForGoal(SFLGoal goal) {
        SlotData slot = null;

        for (SlotData s : slotDataList) {
            if (s.currGoalId == goal.getId()) {
                slot = s;
                break;
            }
        }

        return slot;
    }

    /**
     * Keys join the prefix, slot index and field name, e.g. "SFLGoalTest_0numGamesWon"; the puts
     * are chained and committed once, after currGameId.
     */
    private void saveData() {
        if (testEnabled) {
            for (int i = 0; i < slotDataList.length; i++) {
                SFLStorageManager.instance()
                        .putInt(SAVE_PREFIX + i + "numGamesStarted", slotDataList[i].numGamesStarted)
                        .putInt(SAVE_PREFIX + i + "numGamesStartedRandom", slotDataList[i].numGamesStartedRandom)
                        .putInt(SAVE_PREFIX + i + "numGamesLost", slotDataList[i].numGamesLost)
                        .putInt(SAVE_PREFIX + i + "numGamesWon", slotDataList[i].numGamesWon)
                        .putInt(SAVE_PREFIX + i + "currGoalId", slotDataList[i].currGoalId)
                        .putInt(SAVE_PREFIX + i + "currGoalAttempts", slotDataList[i].currGoalAttempts);
            }

            SFLStorageManager.instance().putInt(SAVE_PREFIX + "currGameId", currGameId).commit();
        }
    }

    /**
     * Mirrors the keys written by saveData and does nothing while the test is off.
     */
    private void loadData() {
        if (testEnabled) {
            for (int i = 0; i < slotDataList.length; i++) {
                slotDataList[i].numGamesStarted = SFLStorageManager.instance().getInt(SAVE_PREFIX + i + "numGamesStarted", slotDataList[i].numGamesStarted);
                slotDataList[i].numGamesStartedRandom = SFLStorageManager.instance().getInt(SAVE_PREFIX + i + "numGamesStartedRandom", slotDataList[i].numGamesStartedRandom);
                slotDataList[i].numGamesLost = SFLStorageManager.instance().getInt(SAVE_PREFIX + i + "numGamesLost", slotDataList[i].numGamesLost);
                slotDataList[i].numGamesWon = SFLStorageManager.instance().getInt(SAVE_PREFIX + i + "numGamesWon", slotDataList[i].numGamesWon);
                slotDataList[i].currGoalId = SFLStorageManager.instance().getInt(SAVE_PREFIX + i + "currGoalId", slotDataList[i].currGoalId);
                slotDataList[i].currGoalAttempts = SFLStorageManager.instance().getInt(SAVE_PREFIX + i + "currGoalAttempts", slotDataList[i].currGoalAttempts);
            }

            currGameId = SFLStorageManager.instance().getInt(SAVE_PREFIX + "currGameId", currGameId);
        }
    }
}
