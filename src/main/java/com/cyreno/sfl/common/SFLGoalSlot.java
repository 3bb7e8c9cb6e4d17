package com.cyreno.sfl.common;

import java.util.Arrays;
import java.util.List;

/**
 * Goal slot keeps track of which goal is being used in the slot.  Provided with logic to use for saving/loading elsewhere.
 */
public class SFLGoalSlot
{
   private final int index;
   private final List<SFLGoal.Difficulty> allowedDifficulties;
   private SFLGoal currentGoal;
   private State currentGoalState;
   private boolean completedAnyGoal;

   public enum State
   {
      /**
       * Goals are saved by ordinal, so reordering or inserting constants changes the meaning of
       * existing save data.
       */
      GOAL_INCOMPLETE,
      /**
       * Progress is finished, but the reward is held until the next SFL.GameWon event.
       */
      GOAL_COMPLETE_PENDING_GAME_WIN,
      GOAL_COMPLETE
   }

   /**
    * Create a new slot that can take any goals of any of the given difficulties.  Make sure there's no
    * conflict with any other slots.
    * @param index
    * @param allowedDifficulties
    */
   public SFLGoalSlot(int index, SFLGoal.Difficulty... allowedDifficulties)
   {
      this.index = index;
      // This is a fixed-size list backed by the varargs array. A slot given no difficulties never
      // finds a compatible goal.
      this.allowedDifficulties = Arrays.asList(allowedDifficulties);
   }

   //--------------------------------------------------------------------------------------------------
   // GETTERS/SETTERS
   //--------------------------------------------------------------------------------------------------
   public int getIndex()
   {
      return index;
   }

   public List<SFLGoal.Difficulty> getAllowedDifficulties()
   {
      return allowedDifficulties;
   }

   public SFLGoal getCurrentGoal()
   {
      return currentGoal;
   }

   public State getCurrentGoalState()
   {
      return currentGoalState;
   }

   public void setCurrentGoal(SFLGoal currentGoal)
   {
      this.currentGoal = currentGoal;
   }

   public void setCurrentGoalState(State currentGoalState)
   {
      this.currentGoalState = currentGoalState;
   }

   public boolean isCompletedAnyGoal()
   {
      return completedAnyGoal;
   }

   public void setCompletedAnyGoal(boolean completedAnyGoal)
   {
      this.completedAnyGoal = completedAnyGoal;
   }

   @Override
   public String toString()
   {
      return String.format("SFLGoalSlot-%d\nCurrGoal=%s, state=%s, anyComplete=%s",
         index,
         currentGoal != null ? currentGoal : "",
         currentGoalState != null ? currentGoalState : "",
         completedAnyGoal);
   }
}
