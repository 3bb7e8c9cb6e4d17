package com.cyreno.sfl.common;

import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that picks goals for each slot, renews them every timer interval, and tracks
 * completions and the bonus. Slots, listener and interval must all be set before init(); after
 * that their setters only log an error.
 */
public class SFLGoalManager
{
   private static final String TAG = "SFL.GoalManager";
   private static final long DEFAULT_TIMER_INTERVAL = Shared.MILLIS_IN_A_DAY;
   private static SFLGoalManager self;

   private boolean initialized = false;
   private long timerIntervalMillis = DEFAULT_TIMER_INTERVAL;
   private Handler timerExpireHandler = null;
   private List<SFLGoalSlot> goalSlotList = new ArrayList<>();
   private List<SFLGoal> masterGoalList = new ArrayList<>();
   private Map<Integer, Integer> completedGoalsMap = new HashMap<>(); // key = goalID, value = # times completed
   private boolean isNewGoalsAvailable;
   private boolean isBonusAwarded = false;
   private GoalManagerListener listener = null;
   private long lastKnownTime;

   // save data keys
   private static final String COMPLETED_GOALS_KEY = "SFLGoalManager_completed_goals";
   private static final String NEW_GOALS_AVAIL_KEY = "SFLGoalManager_new_goals_avail";
   private static final String LAST_TIME_KNOWN_KEY = "SFLGoalManager_lastTimeKnown";
   private static final String IS_BONUS_AWARDED_KEY = "SFLGoalManager_bonus_awarded";
   private static final String GOAL_SLOT_KEY = "SFLGoalSlot%d_%s";
   private static final String CURR_GOAL_KEY = "CurrGoal";
   private static final String CURR_GOAL_STATE_KEY = "CurrGoalState";
   private static final String SLOT_ANY_GOAL_COMPLETE_KEY = "SlotAnyGoalComplete";

   /**
    * Use this interface to communicate between your game and this class.
    * If used properly, there should be no circular dependencies.
    */
   public interface GoalManagerListener
   {
      boolean shouldGoalBeAllowed(SFLGoal goal); // is the goal viable in the app, or should it be disallowed?
      void onGoalCompleted(SFLGoal goal);
      void onGoalCompletedPendingGameWin(SFLGoal goal);
      void onBonusAwarded();
      void onTimerExpired(boolean happenedInPast);
   }

   /**
    * Get singleton instance
    * @return
    */
   public static synchronized SFLGoalManager instance()
   {
      // The method is synchronized, so concurrent first calls still create only one instance.
      if (self == null)
      {
         self = new SFLGoalManager();
      }
      return self;
   }

   //-----------------------------------------------------------------------------
   private SFLGoalManager()
   {
   }

   /**
    * Adds a goal slot.  Make sure all of your goal slots are added before initializing the goal manager.
    * @param goalSlot
    */
   public void addGoalSlot(SFLGoalSlot goalSlot)
   {
      if (initialized)
      {
         Log.e("SFLGoalManager", "Error: All goal slots need to be added before initializing the goal manager");
      }
      else
      {
         goalSlotList.add(goalSlot);
      }
   }

   /**
    * All events from the goal manager get sent to this listener.  Anything in your game that gets changed due to a goal
    * event should be done through the listener.  This way, we avoid circular logic dependecies.
    * <br><br>
    * Do not try to call goal manager methods within your listener, as the goal manager is not in a ready state during
    * a listener callback.
    * @param newListener
    */
   public void setListener(GoalManagerListener newListener)
   {
      if (initialized)
      {
         Log.e("SFLGoalManager", "Error: Goal manager listener needs to be set before initializing the goal manager");
      }
      else
      {
         listener = newListener;
      }
   }


   /**
    * Set the timer interval.  Defaults to DEFAULT_TIMER_INTERVAL if not set.
    * @param newIntervalMillis
    */
   public void setTimerInterval(long newIntervalMillis)
   {
      if (initialized)
      {
         Log.e("SFLGoalManager", "Error: Timer interval needs to be modified before initializing goal manager");
      }
      else
      {
         timerIntervalMillis = newIntervalMillis;
      }
   }

   /**
    * This method needs to get called after all goal slots have been setup
    */
   public void init()
   {
      // A second call does nothing. An empty slot list leaves the manager uninitialized, so init()
      // can be retried after adding slots.
      if (!initialized)
      {
         if (goalSlotList.isEmpty())
         {
            Log.e("SFLGoalManager", "Error: All goal slots need to be added before initializing the goal manager");
         }
         else
         {
            long newTime = System.currentTimeMillis();
            // Loading must come first. The master list, saved slot goals and lastKnownTime are all
            // read here before any expiry check or goal roll.
            loadData();

            // A lastKnownTime of 0 means nothing was ever saved, so this is a first run and every
            // slot gets a freshly rolled goal.
            if (lastKnownTime != 0)
            {
               // did a timer expire occur while the app was closed?  if so, process it
               expireGoalsInPast(lastKnownTime);
            }
            else
            {
               getNewGoals();
            }

            // The timer is armed only after the slots hold goals, because the expiry callback
            // rolls replacements for them.
            scheduleTimerExpire();
            EventManager.instance().registerEventTopics(new EventManager.EventHandler()
            {
               @Override
               public EventManager.EventStatus handleEvent(final Event event)
               {
                  if (event.isTopic("SFL.GameWon"))
                  {
                     onGameWon(event);
                  }
                  else if (event.isTopic("SFL.AppResumed"))
                  {
                     // we're opening back up the app.  let's make sure timer is actually expired and not the timer we
                     // had running when app was still alive.  let's just reset the timer to the current/latest time.
                     scheduleTimerExpire();
                  }
                  // The manager only observes these events and never affects their handling.
                  return EventManager.EventStatus.DONT_CARE;
               }
            }, "SFL.GameWon", "SFL.AppResumed");

            Log.i("SFLGoalManager", "Goal Manager initialization took " + (System.currentTimeMillis() - newTime) + " millis");
            debugLogSlotInfo();

            // This is set last, so the pre-init setters are still accepted during the steps above.
            initialized = true;
         }
      }
   }

   //--------------------------------------------------------------------------------------------------
   // Loading/Saving
   //--------------------------------------------------------------------------------------------------
   private void loadData()
   {
      loadMasterGoalList();
      loadCompletedGoals();
      loadGoalSlots();

      isBonusAwarded = SFLStorageManager.instance().getBoolean(IS_BONUS_AWARDED_KEY, false);
      lastKnownTime = SFLStorageManager.instance().getLong(LAST_TIME_KNOWN_KEY, 0);
      isNewGoalsAvailable = SFLStorageManager.instance().getBoolean(NEW_GOALS_AVAIL_KEY, false);
   }

   public void saveData()
   {
      saveCompletedGoals();
      saveGoalSlots();

      SFLStorageManager.instance().putBoolean(IS_BONUS_AWARDED_KEY, isBonusAwarded)
         .putBoolean(NEW_GOALS_AVAIL_KEY, isNewGoalsAvailable)
         .putLong(LAST_TIME_KNOWN_KEY, getCurrentTime())
         .commit();
   }

   private void loadMasterGoalList()
   {
      boolean error = false;

      try
      {
         InputStream is = SFLApp.getContext().getResources().openRawResource(SFLApp.Resource.RAW_PROGRESSION_GOALS.getID());
         String inputString = Shared.inputStreamToString(is, Integer.MAX_VALUE);
         is.close();
         JSONArray goalArray = new JSONArray(inputString);
         for (int i = 0; i < goalArray.length(); i++)
         {
            // Each entry has its own try, so a malformed goal is skipped and the rest of the list
            // still loads.
            try
            {
               JSONObject goalObject = (JSONObject) goalArray.get(i);
               Map<String, Object> map = Shared.getMapFromJSONObject(goalObject);

               String goalType = (String) map.get("type");
               SFLGoal newGoal = SFLGoals.getNewGoalFromTypeString(goalType);

               if ((newGoal != null) && newGoal.validateAndLoadParameters(map))
               {
                  // Goals start from reset data; saved progress is applied later in
                  // loadGoalSlots().
                  newGoal.resetData();
                  masterGoalList.add(newGoal);
               }
               else
               {
                  Log.e("SFLGoalManager", "Error creating new goal, type = " + goalType);
                  error = true;
               }
            }
            catch (Throwable t)
            {
               Log.e("SFLGoalManager", "Exception", t);
               error = true;
            }
         }
      }
      catch (Throwable t)
      {
         Log.e("SFLGoalManager", "Exception", t);
         error = true;
      }
      // The error toast appears only with debug on. Otherwise bad entries are just logged and
      // dropped.
      if (error && SFLApp.isDebugOn())
      {
         Toast.makeText(SFLApp.getContext(), "Exception/error while parsing goal list, see logcat for details", Toast.LENGTH_LONG).show();
      }
   }

   private void saveCompletedGoals()
   {
      List<Integer> list = new ArrayList<>();

      // goal ID, # times completed, goal ID, # times completed, ...
      for (Map.Entry<Integer, Integer> currEntry : completedGoalsMap.entrySet())
      {
         list.add(currEntry.getKey());
         list.add(currEntry.getValue());
      }

      Log.i("SFLGoalManager", "Saving completed goals string = = " + list.toString());
      SFLStorageManager.instance().putIntList(COMPLETED_GOALS_KEY, list);
   }

   private void loadCompletedGoals()
   {
      List<Integer> list = SFLStorageManager.instance().getIntList(COMPLETED_GOALS_KEY);
      Log.i("SFLGoalManager", "Loading completed goals string = " + list.toString());

      for (int i = 0; i < list.size(); i += 2)
      {
         completedGoalsMap.put(list.get(i), list.get(i + 1));
      }
   }


   private String getSlotSaveKey(SFLGoalSlot slot, String keyName)
   {
      // For example, slot index 2 with "CurrGoal" gives "SFLGoalSlot2_CurrGoal". Slot indices must
      // therefore be unique, or slots overwrite each other's saved data.
      return String.format(GOAL_SLOT_KEY, slot.getIndex(), keyName);
   }

   /**
    * Save the goal slot data to disk
    */
   private void saveGoalSlots()
   {
      for (SFLGoalSlot currSlot : goalSlotList)
      {
         if (currSlot.getCurrentGoal() != null)
         {
            currSlot.getCurrentGoal().saveAllData();
            SFLStorageManager.instance().putInt(getSlotSaveKey(currSlot, CURR_GOAL_KEY), currSlot.getCurrentGoal().getId());
            // The state is stored by enum ordinal, so the order of SFLGoalSlot.State is part of
            // the save format.
            SFLStorageManager.instance().putInt(getSlotSaveKey(currSlot, CURR_GOAL_STATE_KEY), currSlot.getCurrentGoalState().ordinal());
            SFLStorageManager.instance().putBoolean(getSlotSaveKey(currSlot, SLOT_ANY_GOAL_COMPLETE_KEY), currSlot.isCompletedAnyGoal());
         }
         else
         {
            // With the key removed, loading gets the -1 default and leaves the slot without a
            // goal.
            SFLStorageManager.instance().remove(getSlotSaveKey(currSlot, CURR_GOAL_KEY));
         }
      }
   }

   /**
    * Load goal slot data from disk.  Must call this after the master goal list has been loaded from disk.
    */
   private void loadGoalSlots()
   {
      for (SFLGoalSlot currSlot : goalSlotList)
      {
         int currGoalID = SFLStorageManager.instance().getInt(getSlotSaveKey(currSlot, CURR_GOAL_KEY), -1);
         if ((currGoalID >= 0) && (getGoalWithID(currGoalID) != null))
         {
            // The goal is looked up by ID in masterGoalList, so that list must already be loaded.
            currSlot.setCurrentGoal(getGoalWithID(currGoalID));
            int state = SFLStorageManager.instance().getInt(getSlotSaveKey(currSlot, CURR_GOAL_STATE_KEY), SFLGoalSlot.State.GOAL_INCOMPLETE.ordinal());
            currSlot.setCurrentGoalState(SFLGoalSlot.State.values()[state]);
            currSlot.setCompletedAnyGoal(SFLStorageManager.instance().getBoolean(getSlotSaveKey(currSlot, SLOT_ANY_GOAL_COMPLETE_KEY), false));

            // call setActive() to ensure the active state matches the slot state and then load.  this is important, because
            // some active-only logic may be performed during the loading process.
            currSlot.getCurrentGoal().setActive(currSlot.getCurrentGoalState() == SFLGoalSlot.State.GOAL_INCOMPLETE);
            currSlot.getCurrentGoal().loadAllData();
         }
      }
   }


   //--------------------------------------------------------------------------------------------------
   // Timer
   //--------------------------------------------------------------------------------------------------
   private void expireGoalsInPast(long lastKnownTime)
   {
      // This fires if the first expiry after the last save lies before now. It expires only once,
      // however many intervals have passed.
      if (getNextTimerExpireTime(lastKnownTime) < getCurrentTime())
      {
         expireGoals(true);
      }
   }

   private void scheduleTimerExpire()
   {
      if (timerExpireHandler != null)
      {
         // Dropping the pending expiry keeps a resume-triggered reschedule from leaving two timers
         // armed.
         timerExpireHandler.removeCallbacksAndMessages(null);
      }

      timerExpireHandler = Shared.postDelayed(new Runnable() {
         public void run()
         {
            expireGoals(false);
            Shared.postDelayed(new Runnable()
            {
               @Override
               public void run()
               {
                  // Rescheduling waits 5 seconds. If it ran exactly at the boundary, the next
                  // expiry could be computed as that same moment and fire again at once.
                  scheduleTimerExpire();
               }
            }, 5000); // add a small buffer time to ensure the new times are computed accurately
         }
      }, (int)getNextTimerExpireInTime());
   }

   /**
    * This rolls new goals for every slot and clears each slot's completion flag and the bonus. It
    * then raises the new-goals flag and calls the listener, which must be set before init.
    */
   public void expireGoals(boolean happenedInPast)
   {
      getNewGoals();
      for (SFLGoalSlot currSlot : goalSlotList)
      {
         currSlot.setCompletedAnyGoal(false);
      }
      isBonusAwarded = false;
      isNewGoalsAvailable = true;
      listener.onTimerExpired(happenedInPast);

      debugLogSlotInfo();
   }

   public long getNextTimerExpireInTime()
   {
      return getNextTimerExpireTime(getCurrentTime()) - getCurrentTime();
   }

   /**
    * Returns a time where a timer will expire in the < 24 hour span starting from the specified start time.
    *
    * @param startingAtTime
    * @return
    */
   private long getNextTimerExpireTime(long startingAtTime)
   {
      // The next interval boundary is found by stepping back from the following midnight in whole
      // intervals. With a 6-hour interval and a start of 14:30, midnight is 9.5 hours away.
      // Integer division gives 1, so the result is 18:00. With the one-day default the division is
      // normally 0, so the result is midnight.
      long midnightTime = Shared.getMillisAtTimeNextDay(0, 0, startingAtTime);
      long numExpiresInBetween =  (midnightTime - startingAtTime) / timerIntervalMillis;

      return midnightTime - (timerIntervalMillis * numExpiresInBetween);
   }

   public String getNextTimerExpireInTimeString()
   {
      return  convertMillisToHMS(getNextTimerExpireInTime());
   }

   public boolean isNewGoalsAvailable()
   {
      return isNewGoalsAvailable;
   }

   public void clearNewGoalsAvailable()
   {
      isNewGoalsAvailable = false;
   }

   public boolean shouldShowNewGoalsBadge()
   {
      return SFLProgressionManager.instance().isUiEnabled() && isNewGoalsAvailable();
   }

   public void getNewGoals()
   {
      for (SFLGoalSlot currSlot : goalSlotList)
      {
         getNewGoal(currSlot);
      }
   }

   //--------------------------------------------------------------------------------------------------
   // Completion/Progress
   //--------------------------------------------------------------------------------------------------

   private void onGameWon(final Event event)
   {
      for (SFLGoalSlot currSlot : goalSlotList)
      {
         if (currSlot.getCurrentGoalState() == SFLGoalSlot.State.GOAL_COMPLETE_PENDING_GAME_WIN)
         {
            // This is the second stage of a pending completion. Passing false awards XP, counts
            // the completion and checks the bonus.
            goalCompleted(currSlot.getCurrentGoal(), false, event);
         }
      }
   }

   public void goalCompleted(SFLGoal goal, boolean pendingGameWin, Event eventThatTriggeredCompletion)
   {
      SFLGoalSlot goalSlot = getGoalSlotWithGoal(goal);

      if (goalSlot == null)
      {
         if (SFLApp.isDebugOn())
         {
            Log.e(TAG, "Error: getGoalSlotWithGoal() is returning null, goal = " + goal);

            debugLogSlotInfo();
         }
         return;
      }

      // The goal stops tracking progress in both branches. A pending goal waits only for the game
      // win, not for more progress.
      goal.setActive(false);

      if (pendingGameWin)
      {
         goalSlot.setCurrentGoalState(SFLGoalSlot.State.GOAL_COMPLETE_PENDING_GAME_WIN);
         SFLProgressionManager.instance().refreshGoalsLeftNotifications();
         listener.onGoalCompletedPendingGameWin(goal);
      }
      else
      {
         goalSlot.setCurrentGoalState(SFLGoalSlot.State.GOAL_COMPLETE);
         goalSlot.setCompletedAnyGoal(true);
         awardGoal(goalSlot);
         Integer completed = completedGoalsMap.get(goal.getId());
         // The count includes repeats, since the same goal can be rolled and completed in later
         // periods.
         completedGoalsMap.put(goal.getId(), completed != null ? ++completed : 1);
         listener.onGoalCompleted(goal);

         SFLGoalTestHelper.instance().onGoalCompleted(goal, eventThatTriggeredCompletion);

         // The bonus is given at most once per timer period, after every slot has completed at
         // least one goal.
         if (hasBonusBeenEarned() && !hasBonusBeenAwarded())
         {
            awardBonus();
         }
      }

      debugLogSlotInfo();
   }


   //--------------------------------------------------------------------------------------------------
   // Awarding experience
   //--------------------------------------------------------------------------------------------------

   public void awardGoal(SFLGoalSlot slot)
   {
      final int goalXp = SFLProgressionManager.instance().getGoalCompleteExperience(slot.getCurrentGoal().getDifficulty());
      SFLProgressionManager.instance().addExperience(goalXp);
   }

   public void awardBonus()
   {
      // This guard makes repeated calls award the bonus experience only once until expireGoals()
      // clears the flag.
      if (!isBonusAwarded)
      {
         SFLProgressionManager.instance().addExperience(SFLProgressionManager.instance().getBonusExperience());
         isBonusAwarded = true;
         listener.onBonusAwarded();
      }
   }


   //--------------------------------------------------------------------------------------------------
   // Goal slot management
   //--------------------------------------------------------------------------------------------------

   public int getNumGoalSlots()
   {
      return goalSlotList.size();
   }

   public List<SFLGoalSlot> getGoalSlots()
   {
      return goalSlotList;
   }

   /**
    * Used to get a goal slot using a goal that is currently in use by that slot.
    * @param currentGoal
    * @return
    */
   public SFLGoalSlot getGoalSlotWithGoal(SFLGoal currentGoal)
   {
      SFLGoalSlot retVal = null;
      for (SFLGoalSlot currSlot : goalSlotList)
      {
         // Slots are matched by goal ID, not by reference.
         if ((currSlot.getCurrentGoal() != null) && (currSlot.getCurrentGoal().getId() == currentGoal.getId()))
         {
            retVal = currSlot;
            break;
         }
      }
      return retVal;
   }

   /**
    * Used to get a goal slot using the index of a goal slot.
    * @param index
    * @return
    */
   public SFLGoalSlot getGoalSlotWithIndex(int index)
   {
      SFLGoalSlot retVal = null;
      for (SFLGoalSlot currSlot : goalSlotList)
      {
         if (currSlot.getIndex() == index)
         {
            retVal = currSlot;
            break;
         }
      }
      return retVal;
   }


   /**
    * Utility function.  Return true if this goal is currently selected in a goal slot, false otherwise.
    * @param goal
    * @return
    */
   public boolean isGoalCurrentlyInUse(SFLGoal goal)
   {
      boolean retVal = false;

      for (SFLGoalSlot currSlot : goalSlotList)
      {
         if ((currSlot.getCurrentGoal() != null) && (currSlot.getCurrentGoal().getId() == goal.getId()))
         {
            retVal = true;
            break;
         }
      }
      return retVal;
   }

   /**
    * Used for testing purposes.  Pass in a goal and attempt to put it into a slot that's compatible with the goal's difficulty.
    * @param goal
    */
   public void setCurrentGoalOverride(SFLGoal goal)
   {
      // An active goal is already running in some slot and is left alone. Otherwise it replaces
      // the goal in the first slot, in list order, whose difficulties include it.
      if (!goal.isActive())
      {
         for (SFLGoalSlot currSlot : goalSlotList)
         {
            for (SFLGoal.Difficulty d : currSlot.getAllowedDifficulties())
            {
               if (goal.getDifficulty() == d)
               {
                  startNewGoal(currSlot, goal);
                  return;
               }
            }
         }
      }
   }


   //--------------------------------------------------------------------------------------------------
   // Accessing goals
   //--------------------------------------------------------------------------------------------------

   public SFLGoal getGoalWithID(int id)
   {
      SFLGoal retVal = null;

      for (SFLGoal currGoal : masterGoalList)
      {
         if (currGoal.getId() == id)
         {
            retVal = currGoal;
            break;
         }
      }

      return retVal;
   }

   public List<SFLGoal> getAllGoals()
   {
      return masterGoalList;
   }

   /**
    * Get list of all compatible goals that can go into this slot
    * @param slot
    * @return
    */
   private List<SFLGoal> getListOfAllCompatibleGoals(SFLGoalSlot slot)
   {
      // get list of all viable goals
      List<SFLGoal> goalList = new ArrayList<>();
      for (SFLGoal currGoal : masterGoalList)
      {
         // Goals held by any slot are excluded, including this slot's own. So two slots never
         // share a goal, and a re-roll gives a different goal when another one qualifies.
         if (slot.getAllowedDifficulties().contains(currGoal.getDifficulty()) &&  // not in an allowed difficulty list for this slot?  continue
            listener.shouldGoalBeAllowed(currGoal) &&                           // should the goal be disallowed?  continue
            !isGoalCurrentlyInUse(currGoal))                                    // goal is already used by one of the slots?  continue
         {
            goalList.add(currGoal);
         }
      }

      return goalList;
   }

   /**
    * Search through possible goals for one that's compatible to be put into this slot.  Picks a goal at random,
    * weighted by each goal's weight.
    * @param slot
    */
   private SFLGoal findNewCompatibleGoal(SFLGoalSlot slot)
   {
      SFLGoal newGoal = null;
      List<SFLGoal> goalList = getListOfAllCompatibleGoals(slot);

      // compute total weight
      double weightTotal = 0;
      for (SFLGoal currGoal : goalList)
      {
         weightTotal += currGoal.getWeight();
      }

      // pick out a weighted number and search through the list incrementally, and pick the goal that is used at the
      // rolled weighted number.
      double randomWeightedNumber = Math.random() * weightTotal;
      double currWeightTotal = 0;
      for (SFLGoal currGoal : goalList)
      {
         currWeightTotal += currGoal.getWeight();
         if (randomWeightedNumber < currWeightTotal)
         {
            newGoal = currGoal;
            break;
         }
      }

      // if the goal is STILL null, choose a random goal from the goal list.
      if ((newGoal == null) && (goalList.size() > 0))
      {
         newGoal = goalList.get((int)(Math.random() * goalList.size()));
      }

      return newGoal;
   }


   /**
    * Pick a new compatible goal for this slot.  Use the same algorithm that's used during the timer expire.  This
    * is useful if you reset a user's progression, and you want to re-roll a new set of goals and have your tracker
    * update.
    * @param slot
    */
   public void getNewGoal(SFLGoalSlot slot)
   {
      SFLGoal newGoal = findNewCompatibleGoal(slot);
      if (newGoal != null)
      {
         startNewGoal(slot, newGoal);
      }
   }

   /**
    * Put the goal into the specified slot and ensure appropriate state/etc is updated.
    * @param slot
    * @param newGoal
    */
   public void startNewGoal(SFLGoalSlot slot, SFLGoal newGoal)
   {
      if (slot.getCurrentGoal() != null)
      {
         // The old goal is deactivated before the new one is activated, so only the slot's current
         // goal stays active.
         slot.getCurrentGoal().setActive(false);
      }

      newGoal.setActive(true);
      slot.setCurrentGoal(newGoal);
      slot.setCurrentGoalState(SFLGoalSlot.State.GOAL_INCOMPLETE);

      // testing stuff
      SFLGoalTestHelper.instance().onGoalStarted(newGoal);
   }

   public boolean hasBonusBeenEarned()
   {
      boolean retVal = true;

      // Every slot must have a completion this period; one slot without one blocks the bonus.
      for (SFLGoalSlot currSlot : goalSlotList)
      {
         // does the slot have any completions?  bonus is still possible if it does.
         if (!currSlot.isCompletedAnyGoal())
         {
            retVal = false;
         }
      }
      return retVal;
   }

   public boolean hasBonusBeenAwarded()
   {
      return isBonusAwarded;
   }


   public int getNumGoalsCompletedAllTime()
   {
      int retVal = 0;

      for (Map.Entry<Integer, Integer> currEntry : completedGoalsMap.entrySet())
      {
         retVal += currEntry.getValue();
      }

      return retVal;
   }


   //--------------------------------------------------------------------------------------------------
   private static long getCurrentTime()
   {
      return System.currentTimeMillis();
   }


   private static String convertMillisToHMS(long millis)
   {
      // Hours do not wrap at 24. For example, 3,723,000 ms gives "01:02:03" and 90,000,000 ms
      // gives "25:00:00".
      return String.format("%02d:%02d:%02d", millis / Shared.MILLIS_IN_A_HOUR,
         ((millis / Shared.MILLIS_IN_A_MINUTE) % 60),
         (millis / Shared.MILLIS_IN_A_SECOND) % 60);
   }

   private void debugLogSlotInfo()
   {
      if (SFLApp.isDebugOn())
      {
         Log.i("SFLGoalManager", "Goal slots info");
         for (SFLGoalSlot currSlot : goalSlotList)
         {
            Log.i("SFLGoalManager", currSlot.toString());
         }
      }
   }
}
