package com.cyreno.sfl.common;

import android.util.Log;
import android.widget.Toast;

import com.cyreno.sfl.animation.RandomUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SFLGoal {
    private static final String TAG = "SFL.Goal";

    // Keys into the map of raw data supplied to SFLGoals.
    public static final String ID_KEY = "id";
    public static final String DIFFICULTY_KEY = "difficulty";
    public static final String WEIGHT_KEY = "weight";
    public static final String VALUES_LIST_KEY = "valuesList";
    public static final String RANK_LIST_KEY = "rankList";
    public static final String TYPE_KEY = "type";

    public enum Difficulty {
        EASY, MEDIUM, HARD;

        /**
         * Matching ignores case. Any other text gives null rather than an exception.
         */
        static Difficulty fromString(String difficultyStr) {
            Difficulty difficulty;
            switch (difficultyStr.toLowerCase()) {
                case "easy":
                    difficulty = EASY;
                    break;
                case "medium":
                    difficulty = MEDIUM;
                    break;
                case "hard":
                    difficulty = HARD;
                    break;
                default:
                    difficulty = null;
                    break;
            }
            return difficulty;
        }
    }

    // Goal ID, used to track the progress of the Goal. Must not be negative.
    protected int id = -1;

    // Difficulty of the goal.
    protected Difficulty difficulty = null;

    // Weight of the goal. Must be greater than zero.
    protected float weight = 0f;

    // These are the lists of values read from the "valuesList" and "rankList" parameters.
    // These lists don't have to be used by every goal.
    protected ShorthandList valuesList = null;
    protected ShorthandList rankList = null;

    private Set<String> mEventTopicsToRegisterSet = new HashSet<>();
    private EventManager.EventHandler mEventHandler = null;
    private Event mEventLastHandled = null;
    private boolean mIsActive = false;

    // Is the goal time-based?
    protected boolean isTimeBased = false;

    private int mNumActivationsThisRun;

    protected SFLGoal() {
        mNumActivationsThisRun = 0;
        // Every goal listens for game wins, whatever other topics a subclass adds.
        addEventTopicsToRegister("SFL.GameWon");
    }

    // Loads the parameters and validates the following required keys: id, difficulty, weight.
    public boolean validateAndLoadParameters(Map<String, Object> parameters) {
        boolean result = false;
        if (parameters != null) {
            try {
                String valueAsString;

                // Keys that are not recognised are ignored, and null or empty values are skipped,
                // so those fields keep their defaults. Fields are assigned as they are read, even
                // when validation below then fails.
                for (String key : parameters.keySet()) {
                    Object obj = parameters.get(key);
                    if (obj != null) {
                        valueAsString = obj.toString();
                        if ( ! valueAsString.equals("")) {
                            switch (key) {
                                case ID_KEY:
                                    id = Shared.getIntFromObject(obj, -1);
                                    break;

                                case DIFFICULTY_KEY:
                                    // An unrecognised difficulty becomes null, which makes
                                    // validation fail.
                                    difficulty = Difficulty.fromString(obj.toString());
                                    break;

                                case WEIGHT_KEY:
                                    weight = Shared.getFloatFromObject(obj, 0.0f);
                                    break;

                                case VALUES_LIST_KEY:
                                    valuesList = new ShorthandList(valueAsString);
                                    break;

                                case RANK_LIST_KEY:
                                    // Rank letters are turned into numbers before parsing, so
                                    // "A-5,J" becomes "1-5,11".
                                    rankList = new ShorthandList(convertAllRanksToInts(valueAsString));
                                    break;
                            }
                        }
                    }
                }

                // Validate some of the required values.
                if (id < 0 || difficulty == null || weight <= 0) {
                    Log.e("SFLGoal", "Missing id, difficulty, or weight");
                } else {
                    result = true;
                }

            } catch (Throwable ex) {
                Log.e("SFLGoal", "Exception", ex);
            }
        }
        return result;
    }

    // Game IDs outside the range of 1 to 1,000,000 are replaced by a random one.
    protected int validateGameId(final int gameId) {
        // Both bounds are kept, so 1 and 1,000,000 are returned unchanged, while 0 or 1,000,001
        // become a random id.
        if (gameId < 1 || gameId > 1_000_000) {
            return RandomUtil.randIntInRange(1, 1_000_000);
        } else {
            return gameId;
        }
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean active) {
        if (active != mIsActive) {
            mIsActive = active;
            if (active) {
                // Set up the EventHandler.
                mEventHandler = new EventManager.EventHandler() {
                    @Override
                    public EventManager.EventStatus handleEvent(Event event) {
                        // Only pass events on while the goal is active.
                        if (mIsActive) {
                            mEventLastHandled = event;
                            SFLGoal.this.handleEvent(event);
                        }
                        return EventManager.EventStatus.DONT_CARE;
                    }
                };
                // Register each of the event topics.
                for (String topic : mEventTopicsToRegisterSet) {
                    EventManager.instance().registerEventTopics(mEventHandler, topic);
                }
                // If not the first activation, the data needs to be reset.
                if (mNumActivationsThisRun++ > 0) {
                    resetData();
                }
            } else {
                // Remove the event handler.
                EventManager.instance().unregisterAllEventTopics(mEventHandler);
            }
        }
    }

    // Handles an event of one of the registered topics while the goal is active.
    protected abstract void handleEvent(Event event);

    public int getId() {
        return id;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public float getWeight() {
        return weight;
    }

    protected void addEventTopicsToRegister(String... eventTopicsToRegister) {
        Collections.addAll(mEventTopicsToRegisterSet, eventTopicsToRegister);
    }

    // Override this if the class relies only on counting up to a certain number of steps and
    // completing the goal.
    public int getTotalSteps() {
        return 1;
    }

    // Override this if the class counts up to some maximum number of steps and completes the goal.
    public int getCurrSteps() {
        return 0;
    }

    // Is the goal time-based?
    public boolean isTimedBased() {
        return isTimeBased;
    }

    public boolean hasSpecificAction() {
        return getSpecificAction() != null;
    }

    // Override if the goal has a specific action for the user.
    public GoalAction getSpecificAction() {
        return null;
    }

    // Override if want to hide the action based on some criteria.
    public boolean shouldShowActionNow() {
        // By default, return true.
        return true;
    }

    // Does the goal require the player to win the game for the goal to complete?
    public abstract boolean doesGoalRequireWin();

    // Override to reset the goal's data when the goal is activated again.
    protected void resetData() {
    }

    // Override with the details of a specific goal, to be shown to the user.
    protected abstract GoalDetailInfo getDetailInfo();

    // Override the method to load data.
    protected void loadData() {
    }

    // Override the method to save data.
    public void saveData() {
    }

    // Call when you want to load data.
    protected final void loadAllData() {
        loadData();
    }

    // Call when you want to save data.
    protected final void saveAllData() {
        saveData();
    }

    // Reports the completed goal to the SFLGoalManager.
    private void doCompleteGoal() {
        // The second argument is true when a win is not required for this goal.
        SFLGoalManager.instance().goalCompleted(this, !doesGoalRequireWin(), mEventLastHandled);
    }

    // Call when the goal has been completed.
    protected void completeGoal() {
        doCompleteGoal();
    }

    // ----------------------------------------------------------------------

    protected void saveStringValue(String key, String value) {
        SFLStorageManager.instance().putString(getSaveKey(key), value);
    }

    protected String loadStringValue(String key, String defValue) {
        assertKeyExists(key);
        return SFLStorageManager.instance().getString(getSaveKey(key), defValue);
    }

    // ------------

    protected void saveIntValue(String key, int value) {
        SFLStorageManager.instance().putInt(getSaveKey(key), value);
    }

    protected int loadIntValue(String key, int defValue) {
        assertKeyExists(key);
        return SFLStorageManager.instance().getInt(getSaveKey(key), defValue);
    }

    // ------------

    protected void saveFloatValue(String key, float value) {
        SFLStorageManager.instance().putFloat(getSaveKey(key), value);
    }

    protected float loadFloatValue(String key, float defValue) {
        assertKeyExists(key);
        return SFLStorageManager.instance().getFloat(getSaveKey(key), defValue);
    }

    // ------------

    protected void saveBoolValue(String key, boolean value) {
        SFLStorageManager.instance().putBoolean(getSaveKey(key), value);
    }

    protected boolean loadBoolValue(String key, boolean defValue) {
        assertKeyExists(key);
        return SFLStorageManager.instance().getBoolean(getSaveKey(key), defValue);
    }

    // ------------

    private void assertKeyExists(String key) {
        // This check only runs in debug builds and only shows a message. The load still goes ahead
        // and returns the default value.
        if (SFLApp.isDebugOn() && ! SFLStorageManager.instance().contains(getSaveKey(key))) {
            Toast.makeText(SFLApp.getContext(), "SharedPreferences Key\"" + getSaveKey(key) + "\" does not exist when it should. There is likely a bug with saving its data.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saved values live under "Goal<id>-<key>", e.g. id 7 and key "wins" give "Goal7-wins".
     * Changing the format or a goal's id leaves earlier saved data unreachable.
     */
    protected String getSaveKey(String key) {
        // Do not change this; saved data is stored under these keys.
        return String.format("Goal%d-%s", id, key);
    }

    // ------------

    @Override
    public String toString() {
        return String.format("SFLGoal(%s, ID=%d)", getClass().getSimpleName(), id);
    }

    // ------------
    //region static

    private static String convertAllRanksToInts(String ranks) {
        // The match ignores case and applies to every a, j, q or k in the string, e.g. "a,Q,k"
        // gives "1,12,13".
        return ranks.replaceAll("[aA]", "1").replaceAll("[jJ]", "11").replaceAll("[qQ]", "12").replaceAll("[kK]", "13");
    }

    protected static int getRandomSuit() {
        Integer[] suits = new Integer[]{1, 3, 4, 2};
        return (Integer) RandomUtil.getRandomArrayEntry(suits);
    }

    //endregion static

    // ------------
    //region GoalDetailInfo

    // This is the result of what is returned from getDetailInfo(). It can be filled out in any
    // combination.
    public class GoalDetailInfo {
        public Integer requiredRank;
        public Integer requiredCards;
        public Integer requiredMoves;
        public Integer requiredTime;
        public Integer requiredGamesWon;
        public String requiredGameId;
        public Integer requiredValue;

        // Chainable setters.
        public GoalDetailInfo setRequiredRank(Integer requiredRank) {
            this.requiredRank = requiredRank;
            return this;
        }

        public GoalDetailInfo setRequiredCards(Integer requiredCards) {
            this.requiredCards = requiredCards;
            return this;
        }

        public GoalDetailInfo setRequiredMoves(Integer requiredMoves) {
            this.requiredMoves = requiredMoves;
            return this;
        }

        public GoalDetailInfo setRequiredTime(Integer requiredTime) {
            this.requiredTime = requiredTime;
            return this;
        }

        public GoalDetailInfo setRequiredGamesWon(Integer requiredGamesWon) {
            this.requiredGamesWon = requiredGamesWon;
            return this;
        }

        public GoalDetailInfo setRequiredGameId(String requiredGameId) {
            this.requiredGameId = requiredGameId;
            return this;
        }

        public GoalDetailInfo setRequiredValue(Integer requiredValue) {
            this.requiredValue = requiredValue;
            return this;
        }
    }

    //endregion GoalDetailInfo

    // ------------
    //region ShorthandList

    // Supports a comma-separated notation of either single values or whole ranges (a-b), or any
    // combination thereof.
    protected static class ShorthandList {
        private List<Item> itemsList;
        private int size;

        private ShorthandList() {
        }

        public ShorthandList(String stringList) {
            itemsList = new ArrayList<>();
            size = 0;
            // Example: "2-4, 7" gives two items with a size of 4 in total.
            for (String item : stringList.split(",")) {
                item = item.trim(); // Trim whitespace
                if (item.length() != 0) { // Ensure not empty
                    Item listItem = null; // Determine single or range and create Item accordingly
                    if ( ! item.contains("-")) {
                        listItem = new Item(item, null); // Single
                    } else {
                        // A token with more than one "-" does not split into exactly two parts, so
                        // it is dropped without an error.
                        String[] values = item.split("-");
                        if (values.length == 2) {
                            listItem = new Item(values[0].trim(), values[1].trim());
                        }
                    }
                    if (listItem != null) { // Ensure we have a Item
                        itemsList.add(listItem); // Add to list
                        size += listItem.getSize(); // Increase size
                    }
                }
            }
        }

        public int getSize() {
            return size;
        }

        // Gets the String of the item at the specified index.
        public String getString(int index) {
            // Here the index counts items, not expanded values, and for a range only its start is
            // returned. With "2-4,7", index 1 gives "7".
            return itemsList.get(index).value;
        }

        // Gets the int at the specified index. Because values are allowed to be in ranges as well,
        // e.g., "1-3", it loops through the list of numbers or ranges and gets the correct value
        // based upon the ranges.
        public int getInt(int index) {
            int count = 0;
            int value = 0;
            for (Item item : itemsList) { // For each item in the list
                int itemSize = item.getSize(); // How many values does this item represent?
                // Example with "2-4,7": index 1 falls in the first item and gives 3; index 3 skips
                // past its 3 values and gives 7.
                if (count + itemSize > index) { // Is the value in this item?
                    value = item.getValueInRange(index - count); // Yes. Return it.
                    break;
                }
                count += itemSize;
            }
            return value; // 0 if the index passed in was beyond the list
        }

        // Gets a randomly-selected entry from the list.
        public int getRandomInt() {
            // The index is drawn from the whole expanded size, so each value in a range has the
            // same chance as a single value.
            return getInt(RandomUtil.randIntInRange(0, getSize()));
        }

        // Stores either a single value, or the beginning and end of a range.
        private static class Item {
            public String value;
            public String valueEnd;

            public Item(String value, String valueEnd) {
                this.value = value;
                this.valueEnd = valueEnd;
            }

            public boolean isRange() {
                return value != null && valueEnd != null;
            }

            public int getSize() {
                // A range counts every value from start to end inclusive, so "3-6" has a size of
                // 4. The end is expected not to be below the start.
                return isRange() ? getRangeEnd() - getRangeStart() + 1 : 1;
            }

            public int getValueInRange(int index) {
                return getRangeStart() + index;
            }

            public int getRangeStart() {
                // Text that does not parse as an integer falls back to 0.
                return Shared.stringToInt(value, 0);
            }

            public int getRangeEnd() {
                return Shared.stringToInt(valueEnd, 0);
            }
        }
    }

    //endregion ShorthandList

    // ------------
    //region GoalAction

    public static class GoalAction {
        public enum Type {DEAL_SPECIFIC_GAME_NUMBER, DEAL_SPECIFIC_GAME_TYPE}

        private Type type;
        private Object data;

        private GoalAction() {
        }

        public GoalAction(Type type, Object data) {
            this.type = type;
            this.data = data;
        }

        public Type getType() {
            return type;
        }

        public Object getData() {
            return data;
        }
    }

    //endregion GoalAction
}
