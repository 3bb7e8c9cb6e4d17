/*
 * Defines the built-in goal types and a factory that builds one from a type string. Each goal is
 * an SFLGoal subclass. It draws its targets in resetData, persists them through saveData and
 * loadData, and advances on events passed to handleEvent. Progress is reported through
 * getCurrSteps and getTotalSteps, and completeGoal is called once the condition holds. Several
 * goals keep flags across events, such as whether the current deal is still eligible or which stat
 * a replay must beat. These flags are only correct if events arrive in game order: deal, then
 * moves, then the win or loss.
 */
package com.cyreno.sfl.common;

import android.util.Log;

import com.cyreno.sfl.animation.RandomUtil;

public class SFLGoals {
	/**
	 * Selects which stat or feature a parameterised goal watches; the factory picks one of the six
	 * per type string. A single goal class can therefore serve several type strings.
	 */
	private enum Constraint {
		SCORE, TIME, MOVES, HINTS, UNDOS, SMTHW
	}

	/**
	 * Gives SFLApp the first chance to build a goal for the type string, so an app-level goal
	 * takes precedence over every built-in mapping below. For example, "WinAnyGameInTime" yields a
	 * WinAnyGameWithConstraint with TIME unless SFLApp already returned a goal.
	 */
	public static SFLGoal getNewGoalFromTypeString(String typeString) {
		SFLGoal newGoal = SFLApp.getNewGoalFromTypeString(typeString);
		if (newGoal != null) {
			return newGoal;
		}

		// When SFLApp returns null, the string itself is switched on, so a null typeString here
		// throws a NullPointerException rather than reaching the default branch.
		switch (typeString) {
			case "WinGamesWithoutHints" :
				newGoal = new WinGamesWithoutUsingConstraint(Constraint.HINTS);
				break;
			case "WinGamesWithoutUndo" :
				newGoal = new WinGamesWithoutUsingConstraint(Constraint.UNDOS);
				break;
			case "UseHintXTimes" :
				newGoal = new UseFeatureXTimes(Constraint.HINTS);
				break;
			case "UseUndoXTimes" :
				newGoal = new UseFeatureXTimes(Constraint.UNDOS);
				break;
			case "UseSMHTWXTimes" :
				newGoal = new UseFeatureXTimes(Constraint.SMTHW);
				break;
			case "WinAnyGameInMoves" :
				newGoal = new WinAnyGameWithConstraint(Constraint.MOVES);
				break;
			case "WinAnyGameInTime" :
				newGoal = new WinAnyGameWithConstraint(Constraint.TIME);
				break;
			case "WinGameX" :
				newGoal = new WinGameX();
				break;
			case "WinGameXInMoves" :
				newGoal = new WinGameXInMoves();
				break;
			case "WinXGamesInARow":
				newGoal = new WinXGamesInARow();
				break;
			case "WinXRandomGames" :
				newGoal = new WinXOfDealType("Random");
				break;
			case "WinNewAndNumberedDealInARow" :
				newGoal = new WinDealTypesInARow("Random", "Numbered");
				break;
			case "GetNumCardsToFoundationInMoves" :
				newGoal = new GetNumCardsToFoundationsWithConstraints(Constraint.MOVES);
				break;
			case "GetNumCardsToFoundationInTime" :
				newGoal = new GetNumCardsToFoundationsWithConstraints(Constraint.TIME);
				break;
			case "GetAllOfRankToFoundationInMoves" :
				newGoal = new GetAllOfRankToFoundationWithConstraints(Constraint.MOVES);
				break;
			case "GetAllOfRankToFoundationInTime" :
				newGoal = new GetAllOfRankToFoundationWithConstraints(Constraint.TIME);
				break;
			case "GetAnyOfRankToFoundationInMoves" :
				newGoal = new GetAnyOfRankToFoundationWithConstraints(Constraint.MOVES);
				break;
			case "GetAnyOfRankToFoundationInTime" :
				newGoal = new GetAnyOfRankToFoundationWithConstraints(Constraint.TIME);
				break;
			case "MoveXOfSuitToFoundation" :
				newGoal = new MoveXOfSuitToFoundation();
				break;
			case "MoveRunOfXCards" :
				newGoal = new MoveRunOfXCards();
				break;
			case "WinGameMovingXCardsAtATime" :
				newGoal = new WinGameMovingXCardsAtATime();
				break;
			case "WinGameNoAutoComplete" :
				newGoal = new WinGameNoAutoComplete();
				break;
			case "WinGameReplay":
				newGoal = new WinGameReplay();
				break;
			case "WinGameReplayBetterScore" :
				newGoal = new WinGameReplayBetterStat(Constraint.SCORE);
				break;
			case "WinGameReplayBetterMoves" :
				newGoal = new WinGameReplayBetterStat(Constraint.MOVES);
				break;
			case "WinGameReplayBetterTime" :
				newGoal = new WinGameReplayBetterStat(Constraint.TIME);
				break;
			// Unknown type strings are logged and produce null, so callers must handle a null
			// goal.
			default:
				Log.e("SFLGoals", "getNewGoalFromTypeString() cant load goal class for type : " + typeString);
				newGoal = null;
		}
		return newGoal;
	}

	/**
	 * Shared base for foundation goals limited by a move count or a time. A MoveMade event
	 * re-evaluates whether the limit is still met; a CardToFoundation event then checks, after a
	 * delay, whether the subclass condition holds. The goal does not need a won deal to complete.
	 */
	public static abstract class GetCardsToFoundationWithConstraints extends SFLGoal {
		protected Constraint constraint;
		protected int cardValue, constraintValue;
		protected boolean constraintFailed;

		/**
		 * Only the TIME constraint marks the goal as time based; MOVES leaves isTimeBased
		 * unchanged.
		 */
		public GetCardsToFoundationWithConstraints(Constraint constraintIn) {
			constraint = constraintIn;
			isTimeBased = constraint == Constraint.TIME;
			addEventTopicsToRegister("SFL.MoveMade", "SFL.CardToFoundation");
		}

		@Override
		protected void resetData() {
			// constraintValue is the move or second limit and cardValue is a rank or card count,
			// depending on the subclass.
			constraintValue = valuesList.getRandomInt();
			cardValue = rankList.getRandomInt();
			// Starts as failed so no foundation event can complete the goal until a MoveMade event
			// has checked the limit.
			constraintFailed = true;
		}

		@Override
		protected void loadData() {
			constraintValue = loadIntValue("constraintValue", constraintValue);
			cardValue = loadIntValue("cardValue", cardValue);
			constraintFailed = loadBoolValue("constraintFailed", constraintFailed);
		}

		@Override
		public void saveData() {
			saveIntValue("constraintValue", constraintValue);
			saveIntValue("cardValue", cardValue);
			saveBoolValue("constraintFailed", constraintFailed);
		}

		/**
		 * Each MoveMade event first clears the failure and then sets it again if the reported
		 * total exceeds the limit. For example, with a limit of 40, a move event reporting Moves
		 * 41 marks the goal failed, while Moves 40 still passes.
		 */
		@Override
		protected void handleEvent(final Event event) {
			if (event.isTopic("SFL.MoveMade")) {
				// The failure is recomputed from the event's running totals rather than latched,
				// so a later event within the limit clears it again.
				constraintFailed = false;
				if (constraint == Constraint.MOVES && event.getIntProperty("Moves") > constraintValue) {
					constraintFailed = true;
				}
				else if (constraint == Constraint.TIME && event.getIntProperty("Time") > constraintValue) {
					constraintFailed = true;
				}
			}
			else if (event.isTopic("SFL.CardToFoundation")) {
				// Checked after a short delay
				Shared.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Runs after the delay, so both constraintFailed and the foundation state
						// are read as they stand then, not when the foundation event arrived.
						if (!constraintFailed && additionalConstraintsSatisfied(event)) {
							completeGoal();
						}
					}
				}, 15);
			}
		}

		@Override
		public boolean doesGoalRequireWin() {
			return false;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			// MOVES sets a required move count, TIME sets a required time, and any other
			// constraint gets an empty info object.
			return constraint == Constraint.MOVES ? new GoalDetailInfo().setRequiredMoves(constraintValue) :
					constraint == Constraint.TIME ? new GoalDetailInfo().setRequiredTime(constraintValue) : new GoalDetailInfo();
		}

		/**
		 * Subclasses decide whether the delayed CardToFoundation check should complete the goal,
		 * given the triggering event.
		 */
		protected abstract boolean additionalConstraintsSatisfied(Event event);
	}

	public static class GetAllOfRankToFoundationWithConstraints extends GetCardsToFoundationWithConstraints {

		public GetAllOfRankToFoundationWithConstraints(Constraint constraintIn) {
			super(constraintIn);
		}

		@Override
		protected boolean additionalConstraintsSatisfied(Event cardToFoundationEvent) {
			// Completes only when the card just placed has the target rank and all four
			// foundations have reached that rank.
			return cardToFoundationEvent.getIntProperty("CardRank") == cardValue && howManyFoundationStacksAreGood() == 4;
		}

		/**
		 * Counts foundations whose highest rank is at least cardValue. For example, with cardValue
		 * 5 and highest ranks 7, 5, 5, 4, the count is 3; placing the last 5 makes it 4.
		 */
		private int howManyFoundationStacksAreGood() {
			int count = 0;
			for (int f = 0; f < 4; f++) {
				if (SFLApp.getHighestRankInFoundation(f) >= cardValue) {
					count++;
				}
			}
			return count;
		}

		@Override
		public int getCurrSteps() {
			// Progress shows 0 while the move or time limit is exceeded, even if foundations
			// already hold the rank.
			return constraintFailed ? 0 : howManyFoundationStacksAreGood();
		}

		@Override
		public int getTotalSteps() {
			return 4;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return super.getDetailInfo().setRequiredRank(cardValue);
		}

		@Override
		public String toString() {
			return String.format("Get all %s's into the foundation in %d %s or less and then complete a deal",
					SFLCard.getRankString(cardValue), constraintValue, constraint == Constraint.MOVES ? "moves" : "seconds");
		}
	}

	public static class GetAnyOfRankToFoundationWithConstraints extends GetCardsToFoundationWithConstraints {

		public GetAnyOfRankToFoundationWithConstraints(Constraint constraintIn) {
			super(constraintIn);
		}

		@Override
		protected boolean additionalConstraintsSatisfied(Event cardToFoundationEvent) {
			// Requires the placed card to have the target rank and at least one foundation to have
			// reached it. The loop returns on the first such foundation.
			if (cardToFoundationEvent.getIntProperty("CardRank") == cardValue) {
				for (int f = 0; f < 4; f++) {
					if (SFLApp.getHighestRankInFoundation(f) >= cardValue) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return super.getDetailInfo().setRequiredRank(cardValue);
		}

		@Override
		public String toString() {
			return String.format("Get any %s into a foundation in %d %s or less and then complete a deal",
					SFLCard.getRankString(cardValue), constraintValue, constraint == Constraint.MOVES ? "moves" : "seconds");
		}
	}

	public static class GetNumCardsToFoundationsWithConstraints extends GetCardsToFoundationWithConstraints {

		public GetNumCardsToFoundationsWithConstraints(Constraint constraintIn) {
			super(constraintIn);
		}

		@Override
		protected boolean additionalConstraintsSatisfied(Event cardToFoundationEvent) {
			// Uses equality, so the goal completes on the foundation event that makes the total
			// exactly cardValue.
			return howManyCardsAreInFoundationStacks() == cardValue;
		}

		/**
		 * Treats a foundation's highest rank as its card count and skips values below 1. For
		 * example, highest ranks 3, 0, 5, 2 give 10 cards.
		 */
		private int howManyCardsAreInFoundationStacks() {
			int numCards = 0;
			for (int f = 0; f < 4; f++) {
				if (SFLApp.getHighestRankInFoundation(f) >= 1) {
					numCards += SFLApp.getHighestRankInFoundation(f);
				}
			}
			return numCards;
		}

		@Override
		public int getCurrSteps() {
			return constraintFailed ? 0 : howManyCardsAreInFoundationStacks();
		}

		@Override
		public int getTotalSteps() {
			// The target number of cards doubles as the total step count, so progress reads as
			// cards placed out of cards needed.
			return cardValue;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return super.getDetailInfo().setRequiredCards(cardValue);
		}

		@Override
		public String toString() {
			return String.format("Get %d cards into the foundation in %d %s or less and then complete a deal",
					cardValue, constraintValue, constraint == Constraint.MOVES ? "moves" : "seconds");
		}
	}

	/**
	 * Completes on the first move that shifts at least numCards cards together. It keeps no
	 * progress count, so it reports no intermediate steps.
	 */
	public static class MoveRunOfXCards extends SFLGoal {
		protected int numCards;

		public MoveRunOfXCards() {
			addEventTopicsToRegister("SFL.MoveMade");
		}

		@Override
		protected void resetData() {
			numCards = valuesList.getRandomInt();
		}

		@Override
		protected void loadData() {
			numCards = loadIntValue("numCards", numCards);
		}

		@Override
		public void saveData() {
			saveIntValue("numCards", numCards);
		}

		@Override
		protected void handleEvent(Event event) {
			// Uses >=, so a larger run also satisfies the goal. For example, with numCards 4, a
			// 5-card move completes it.
			if (event.isTopic("SFL.MoveMade") && event.getIntProperty("NumCardsMoved") >= numCards) {
				completeGoal();
			}
		}

		@Override
		public boolean doesGoalRequireWin() {
			return false;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return new GoalDetailInfo().setRequiredCards(numCards);
		}

		@Override
		public String toString() {
			return String.format("Move a run of at least %d cards as a group and then complete a deal", numCards);
		}
	}

	/**
	 * Keeps a net count of cards of one suit in the foundations. Each card placed adds one and
	 * each card taken back subtracts one.
	 */
	public static class MoveXOfSuitToFoundation extends SFLGoal {
		protected int suit, numCardsNeeded, numCardsMoved;

		public MoveXOfSuitToFoundation() {
			addEventTopicsToRegister("SFL.CardToFoundation", "SFL.CardFromFoundation");
		}

		@Override
		protected void resetData() {
			suit = getRandomSuit();
			numCardsNeeded = valuesList.getRandomInt();
			numCardsMoved = 0;
		}

		@Override
		protected void handleEvent(Event event) {
			if (event.isTopic("SFL.CardToFoundation")) {
				// Only cards of the drawn suit count; other suits leave the tally unchanged.
				if (event.getIntProperty("CardSuit") == suit) {
					numCardsMoved++;
					// Checked on every matching placement. With numCardsNeeded 5, the fifth net
					// card of the suit completes the goal.
					if (numCardsMoved >= numCardsNeeded) {
						completeGoal();
					}
				}
			}
			else if (event.isTopic("SFL.CardFromFoundation")) {
				if (event.getIntProperty("CardSuit") == suit) {
					// Taking a card back lowers progress, so a player cannot reach the target by
					// moving the same card in and out. For example, a tally of 4 drops to 3.
					numCardsMoved--;
					// Clamps at zero so a card that left the foundation before the goal began
					// tracking cannot make the tally negative.
					numCardsMoved = Math.max(0, numCardsMoved);
				}
			}
		}

		@Override
		public int getCurrSteps() {
			return numCardsMoved;
		}

		@Override
		public int getTotalSteps() {
			return numCardsNeeded;
		}

		@Override
		public void saveData() {
			saveIntValue("suit", suit);
			saveIntValue("numCardsNeeded", numCardsNeeded);
			saveIntValue("numCardsMoved", numCardsMoved);
		}

		@Override
		protected void loadData() {
			suit = loadIntValue("suit", suit);
			numCardsNeeded = loadIntValue("numCardsNeeded", numCardsNeeded);
			numCardsMoved = loadIntValue("numCardsMoved", numCardsMoved);
		}

		@Override
		public boolean doesGoalRequireWin() {
			return false;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return new GoalDetailInfo().setRequiredCards(numCardsNeeded);
		}

		@Override
		public String toString() {
			return String.format("Move a total of %d %s to the foundation and then complete a deal",
					numCardsNeeded, SFLCard.getSuitString(suit));
		}
	}

	/**
	 * Counts uses of hints, undos or the SMTHW feature, as chosen by the constraint, and completes
	 * once the drawn count is reached.
	 */
	public static class UseFeatureXTimes extends SFLGoal {
		protected Constraint constraint;
		protected int numTimesNeeded, numTimesUsed;

		public UseFeatureXTimes(Constraint constraintIn) {
			constraint = constraintIn;
			// Registers exactly one topic matching the constraint. Constraints outside these three
			// cases register nothing.
			switch (constraint) {
				case HINTS:
					addEventTopicsToRegister("SFL.HintUsed");
					break;
				case UNDOS:
					addEventTopicsToRegister("SFL.Events.UndoUsed");
					break;
				case SMTHW:
					addEventTopicsToRegister("SFL.SMHTWStarted");
					break;
			}
		}

		@Override
		protected void resetData() {
			numTimesNeeded = valuesList.getRandomInt();
			numTimesUsed = 0;
		}

		@Override
		protected void handleEvent(Event event) {
			// Each delivered event counts as one use; the topic is not checked here.
			numTimesUsed++;
			if (numTimesUsed >= numTimesNeeded) {
				completeGoal();
			}
		}

		@Override
		public int getCurrSteps() {
			return numTimesUsed;
		}

		@Override
		public int getTotalSteps() {
			return numTimesNeeded;
		}

		@Override
		public void saveData() {
			saveIntValue("numTimesNeeded", numTimesNeeded);
			saveIntValue("numTimesUsed", numTimesUsed);
		}

		@Override
		protected void loadData() {
			numTimesNeeded = loadIntValue("numTimesNeeded", numTimesNeeded);
			numTimesUsed = loadIntValue("numTimesUsed", numTimesUsed);
		}

		@Override
		public boolean doesGoalRequireWin() {
			return false;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return new GoalDetailInfo();
		}

		@Override
		public String toString() {
			// Constraints other than the three features fall through to an empty description.
			switch (constraint) {
				case HINTS:
					return String.format("Use a hint %d times and then complete a deal", numTimesNeeded);
				case UNDOS:
					return String.format("Use undo %d times and then complete a deal", numTimesNeeded);
				case SMTHW:
					return String.format("View a deal's solution %d times and then complete a deal", numTimesNeeded);
			}
			return "";
		}
	}

	/**
	 * Completes on a single won game whose moves, time or score meets the drawn target. The
	 * constructor registers no topics, and handleEvent acts only on GameWon.
	 */
	public static class WinAnyGameWithConstraint extends SFLGoal {
		protected Constraint constraint;
		protected int constraintValue;
		/**
		 * True means the stat must be at or below the target (moves, time). It stays false for
		 * SCORE, which must be at or above the target.
		 */
		protected boolean needLessThanConstraint = false;

		public WinAnyGameWithConstraint(Constraint constraintIn) {
			constraint = constraintIn;
			switch (constraint) {
				case MOVES:
					needLessThanConstraint = true;
					break;
				case TIME:
					needLessThanConstraint = true;
					isTimeBased = true;
					break;
			}
		}

		@Override
		protected void resetData() {
			constraintValue = valuesList.getRandomInt();
		}

		@Override
		protected void loadData() {
			constraintValue = loadIntValue("constraintValue", constraintValue);
		}

		@Override
		public void saveData() {
			saveIntValue("constraintValue", constraintValue);
		}

		@Override
		protected void handleEvent(Event event) {
			if (event.isTopic("SFL.GameWon")) {
				int value = 0;
				switch (constraint) {
					case SCORE:
						value = event.getIntProperty("Score");
						break;
					case MOVES:
						value = event.getIntProperty("Moves");
						break;
					case TIME:
						value = event.getIntProperty("Time");
						break;
				}
				// Both bounds are inclusive. For example, with MOVES and a target of 120, a win in
				// 118 or 120 moves completes the goal, and one in 121 does not.
				if ((needLessThanConstraint && value <= constraintValue) || (!needLessThanConstraint && value >= constraintValue)) {
					completeGoal();
				}
			}
		}

		@Override
		public boolean doesGoalRequireWin() {
			return true;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			GoalDetailInfo info = new GoalDetailInfo();
			switch (constraint) {
				case MOVES :
					info.setRequiredMoves(constraintValue);
					break;
				case TIME :
					info.setRequiredTime(constraintValue);
					break;
				default:
					break;
			}
			return info;
		}

		@Override
		public String toString() {
			switch(constraint) {
				case SCORE:
					return String.format("Win a game with a score of %d or better", constraintValue);
				case TIME:
				case MOVES:
					return String.format("Win a game in %d %s or less", constraintValue, constraint == Constraint.MOVES ? "moves" : "seconds");
			}
			return "";
		}
	}

	public static class WinGameX extends SFLGoal {
		protected int gameId;

		@Override
		protected void resetData() {
			// The random id is passed through validateGameId before being stored.
			gameId = validateGameId(valuesList.getRandomInt());
		}

		@Override
		protected void loadData() {
			gameId = loadIntValue("gameId", gameId);
		}

		@Override
		public void saveData() {
			saveIntValue("gameId", gameId);
		}

		@Override
		protected void handleEvent(Event event) {
			if (event.isTopic("SFL.GameWon")) {
				// Subclasses add conditions through additionalConstraintsSatisfied; here it always
				// passes, so any win of the right game id completes the goal.
				if (additionalConstraintsSatisfied(event) && event.getIntProperty("GameID") == gameId) {
					completeGoal();
				}
			}
		}

		protected boolean additionalConstraintsSatisfied(Event event) {
			return true;
		}

		@Override
		public GoalAction getSpecificAction() {
			return new GoalAction(GoalAction.Type.DEAL_SPECIFIC_GAME_NUMBER, gameId);
		}

		@Override
		public boolean shouldShowActionNow() {
			// Offers the "deal this game" action only while that game number is not already being
			// played.
			return !SFLApp.isGameNumberBeingPlayed(Integer.toString(gameId));
		}

		@Override
		public boolean doesGoalRequireWin() {
			return true;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return new GoalDetailInfo().setRequiredGameId(Integer.toString(gameId));
		}

		@Override
		public String toString() {
			return String.format("Win game #%d", gameId);
		}
	}

	public static class WinGameXInMoves extends WinGameX {
		protected int numMoves;

		@Override
		protected void resetData() {
			// super.resetData draws a gameId from the whole list, but the lines below replace it
			// with one taken from a pair.
			super.resetData();

			// The values list holds pairs of game id and move count
			int randIndex = RandomUtil.randIntInRange(0, valuesList.getSize() / 2);
			gameId      = validateGameId(valuesList.getInt(randIndex * 2));
			numMoves    = valuesList.getInt(randIndex * 2 + 1);
		}

		@Override
		protected void loadData() {
			super.loadData();
			numMoves = loadIntValue("numMoves", numMoves);
		}

		@Override
		public void saveData() {
			super.saveData();
			saveIntValue("numMoves", numMoves);
		}

		@Override
		protected boolean additionalConstraintsSatisfied(Event event) {
			// Inclusive limit: winning in exactly numMoves moves still counts.
			return event.getIntProperty("Moves") <= numMoves;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return super.getDetailInfo().setRequiredMoves(numMoves);
		}

		@Override
		public String toString() {
			return String.format("Win game #%d in %d moves or less", gameId, numMoves);
		}
	}

	/**
	 * Counts wins that pass additionalConstraintsSatisfied and completes when the count reaches
	 * numGamesNeeded. This class registers GameLost but does not act on it; the in-a-row subclass
	 * uses it to reset.
	 */
	public static abstract class WinXGames extends SFLGoal {
		protected int numGamesCompleted, numGamesNeeded;

		public WinXGames() {
			addEventTopicsToRegister("SFL.GameLost");
		}

		@Override
		public int getCurrSteps() {
			return numGamesCompleted;
		}

		@Override
		public int getTotalSteps() {
			return numGamesNeeded;
		}

		@Override
		protected void resetData() {
			numGamesCompleted = 0;
			numGamesNeeded = valuesList.getRandomInt();
		}

		@Override
		public void saveData() {
			saveIntValue("numGamesCompleted", numGamesCompleted);
			saveIntValue("numGamesNeeded", numGamesNeeded);
		}

		@Override
		public void loadData() {
			numGamesCompleted = loadIntValue("numGamesCompleted", numGamesCompleted);
			numGamesNeeded = loadIntValue("numGamesNeeded", numGamesNeeded);
		}

		@Override
		protected void handleEvent(Event event) {
			if (event.isTopic("SFL.GameWon")) {
				if (additionalConstraintsSatisfied(event)) {
					// Completion is checked only on a counted win. For example, with 3 needed, the
					// third qualifying win completes the goal.
					numGamesCompleted++;
					if (numGamesCompleted >= numGamesNeeded) {
						completeGoal();
					}
				}
			}
		}

		protected boolean additionalConstraintsSatisfied(Event event) {
			return true;
		}

		@Override
		public boolean doesGoalRequireWin() {
			return true;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return new GoalDetailInfo().setRequiredGamesWon(numGamesNeeded);
		}

		@Override
		public String toString() {
			return String.format("Win %d games", numGamesNeeded);
		}
	}

	public static class WinXGamesInARow extends WinXGames {

		@Override
		protected void handleEvent(Event event) {
			// The parent runs first so a win is counted before a loss can reset it. For example,
			// with 3 needed, the sequence win, win, loss leaves the count at 0.
			super.handleEvent(event);
			if (event.isTopic("SFL.GameLost")) {
				numGamesCompleted = 0;
			}
		}

		@Override
		public String toString() {
			return String.format("Win %d games in a row", numGamesNeeded);
		}
	}

	public static class WinXOfDealType extends WinXGames {
		protected String dealType;

		public WinXOfDealType(String dealTypeIn) {
			dealType = dealTypeIn;
		}

		@Override
		protected boolean additionalConstraintsSatisfied(Event event) {
			// The deal type comes from the event's GameType property and must match exactly; wins
			// of other types are ignored rather than resetting the count.
			return event.getProperty("GameType").equals(dealType);
		}

		@Override
		public GoalAction getSpecificAction() {
			return new GoalAction(GoalAction.Type.DEAL_SPECIFIC_GAME_TYPE, dealType);
		}

		@Override
		public String toString() {
			return String.format("Win %d %s games", numGamesNeeded, dealType);
		}
	}

	/**
	 * Needs a win of each of two deal types with no loss and no win of another type in between, in
	 * either order.
	 */
	public static class WinDealTypesInARow extends SFLGoal {
		protected String dealType1, dealType2;
		protected boolean dealType1Won, dealType2Won;

		public WinDealTypesInARow(String type1, String type2) {
			dealType1 = type1;
			dealType2 = type2;
			addEventTopicsToRegister("SFL.GameLost");
		}

		@Override
		protected void resetData() {
			dealType1Won = false;
			dealType2Won = false;
		}

		@Override
		protected void loadData() {
			dealType1Won = loadBoolValue("dealType1Won", dealType1Won);
			dealType2Won = loadBoolValue("dealType2Won", dealType2Won);
		}

		@Override
		public void saveData() {
			saveBoolValue("dealType1Won", dealType1Won);
			saveBoolValue("dealType2Won", dealType2Won);
		}

		@Override
		public int getCurrSteps() {
			// Each type counts once, so progress is 0, 1 or 2.
			return (dealType1Won ? 1 : 0) + (dealType2Won ? 1 : 0);
		}

		@Override
		public int getTotalSteps() {
			return 2;
		}

		@Override
		protected void handleEvent(Event event) {
			if (event.isTopic("SFL.GameLost")) {
				dealType1Won = false;
				dealType2Won = false;
			}
			else if (event.isTopic("SFL.GameWon")) {
				// A repeat win of an already-won type keeps its flag set. For example, Random,
				// Random, then Numbered still completes the goal.
				if (event.getProperty("GameType").equals(dealType1)) {
					dealType1Won = true;
				}
				else if (event.getProperty("GameType").equals(dealType2)) {
					dealType2Won = true;
				}
				else {
					// If you win a different type of game, you fail to win the two specified type of game in a row, so wipe out any 1's or 2's you had gotten
					dealType1Won = false;
					dealType2Won = false;
				}
				// For example, Random then Numbered completes the goal, while Random, another
				// type, then Numbered leaves only one step.
				if (dealType1Won && dealType2Won) {
					completeGoal();
				}
			}
		}

		@Override
		public boolean doesGoalRequireWin() {
			return true;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return new GoalDetailInfo();
		}

		@Override
		public String toString() {
			return String.format("Win a %s and a %s game in a row (any order)", dealType1, dealType2);
		}
	}

	/**
	 * Tracks, per deal, whether auto complete was started, and completes on a win of a deal where
	 * it was not.
	 */
	public static class WinGameNoAutoComplete extends SFLGoal {
		private boolean autoCompleteUsed = false;

		public WinGameNoAutoComplete() {
			addEventTopicsToRegister("SFL.GameDealt", "SFL.AutocompleteStarted");
		}

		@Override
		protected void handleEvent(Event event) {
			// A new deal clears the flag, so auto complete used in an earlier game does not block
			// this one.
			if (event.isTopic("SFL.GameDealt")) {
				autoCompleteUsed = false;
			}
			else if (event.isTopic("SFL.AutocompleteStarted")) {
				autoCompleteUsed = true;
			}
			else if (event.isTopic("SFL.GameWon") && !autoCompleteUsed) {
				completeGoal();
			}
		}

		@Override
		public boolean doesGoalRequireWin() {
			return true;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return new GoalDetailInfo();
		}

		@Override
		public String toString() {
			return "Win a game without using auto complete";
		}
	}

	public static class WinGameMovingXCardsAtATime extends SFLGoal {
		protected int maxNumCardsAtATime;
		/**
		 * Starts false at reset, so the deal in progress when the goal is drawn cannot count; only
		 * a deal that follows sets it true.
		 */
		protected boolean isCurrentGameGoodSoFar;

		public WinGameMovingXCardsAtATime() {
			addEventTopicsToRegister("SFL.MoveMade", "SFL.GameDealt");
		}

		@Override
		protected void resetData() {
			maxNumCardsAtATime = valuesList.getRandomInt();
			isCurrentGameGoodSoFar = false;
		}

		@Override
		protected void handleEvent(Event event) {
			if (event.isTopic("SFL.GameWon")) {
				if (isCurrentGameGoodSoFar) {
					completeGoal();
				}
			}
			else if (event.isTopic("SFL.MoveMade")) {
				int numCardsMoved = event.getIntProperty("NumCardsMoved");
				// Uses >, so a move of exactly maxNumCardsAtATime cards is allowed. For example,
				// with 3, a 4-card move rules out the current deal until the next GameDealt.
				if (numCardsMoved > maxNumCardsAtATime) {
					isCurrentGameGoodSoFar = false;
				}
			}
			else if (event.isTopic("SFL.GameDealt")) {
				isCurrentGameGoodSoFar = true;
			}
		}

		@Override
		public void saveData() {
			saveBoolValue("isCurrentGameGoodSoFar", isCurrentGameGoodSoFar);
			saveIntValue("maxNumCardsAtATime", maxNumCardsAtATime);
		}

		@Override
		public void loadData() {
			isCurrentGameGoodSoFar = loadBoolValue("isCurrentGameGoodSoFar", isCurrentGameGoodSoFar);
			maxNumCardsAtATime = loadIntValue("maxNumCardsAtATime", maxNumCardsAtATime);
		}

		@Override
		public boolean doesGoalRequireWin() {
			return true;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return new GoalDetailInfo().setRequiredCards(maxNumCardsAtATime);
		}

		@Override
		public String toString() {
			return String.format("Win a game moving at most %d cards at a time", maxNumCardsAtATime);
		}
	}

	/**
	 * Counts wins in which the chosen feature, hints or undos, was never used. Wins where it was
	 * used are not counted, but they do not reset progress either.
	 */
	public static class WinGamesWithoutUsingConstraint extends SFLGoal {
		protected Constraint constraint;
		protected int numGamesWon, numGamesNeeded;

		public WinGamesWithoutUsingConstraint(Constraint constraintIn) {
			constraint = constraintIn;
		}

		@Override
		protected void resetData() {
			numGamesWon = 0;
			numGamesNeeded = valuesList.getRandomInt();
		}

		@Override
		protected void loadData() {
			numGamesWon = loadIntValue("numGamesWon", numGamesWon);
			numGamesNeeded = loadIntValue("numGamesNeeded", numGamesNeeded);
		}

		@Override
		public void saveData() {
			saveIntValue("numGamesWon", numGamesWon);
			saveIntValue("numGamesNeeded", numGamesNeeded);
		}

		@Override
		protected void handleEvent(Event event) {
			if (event.isTopic("SFL.GameWon")) {
				String property = null;
				// The event property name is derived from the constraint: HINTS reads HintsUsed
				// and UNDOS reads UndosUsed.
				switch (constraint) {
					case HINTS:
						property = "HintsUsed";
						break;
					case UNDOS:
						property = "UndosUsed";
						break;
				}
				// A value of zero or less counts as not used.
				if (event.getIntProperty(property) <= 0) {
					numGamesWon++;
				}
				// Checked on every win, including uncounted ones, so progress can only reach the
				// target through a counted win.
				if (numGamesWon >= numGamesNeeded) {
					completeGoal();
				}
			}
		}

		@Override
		public int getCurrSteps() {
			return numGamesWon;
		}

		@Override
		public int getTotalSteps() {
			return numGamesNeeded;
		}

		@Override
		public boolean doesGoalRequireWin() {
			return true;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return new GoalDetailInfo().setRequiredGamesWon(numGamesNeeded);
		}

		@Override
		public String toString() {
			return String.format("Win %d games without using %s", numGamesNeeded, constraint == Constraint.HINTS ? "hints" : "undos");
		}
	}

	/**
	 * Records a stat from a normal win and completes when a replay of that deal beats it: fewer
	 * moves, less time, or a higher score.
	 */
	public static class WinGameReplayBetterStat extends SFLGoal {
		protected Constraint constraint;
		protected int valueToBeat;

		public WinGameReplayBetterStat(Constraint constraintIn) {
			constraint = constraintIn;
			isTimeBased = constraint == Constraint.TIME;
			addEventTopicsToRegister("SFL.GameDealt");
		}

		@Override
		protected void handleEvent(Event event) {
			// Read before the topic check, so every event handled here is queried for IsReplay.
			boolean isReplay = event.getBoolProperty("IsReplay");
			if (event.isTopic("SFL.GameDealt")) {
				if (!isReplay) {
					// A fresh non-replay deal discards the old baseline, so only a replay of the
					// most recently won deal can beat it.
					valueToBeat = -1;
				}
			}
			else if (event.isTopic("SFL.GameWon")) {
				String eventProperty = null;
				boolean lowerIsBetter = true;
				switch (constraint) {
					case MOVES:
						eventProperty = "Moves";
						break;
					case TIME:
						eventProperty = "Time";
						break;
					case SCORE:
						eventProperty = "Score";
						lowerIsBetter = false;
						break;
				}

				int stat = event.getIntProperty(eventProperty);

				if (isReplay) {
					// -1 means no baseline yet, so a replay before any recorded win does nothing.
					// Improvement must be strict. For example, with a MOVES baseline of 95, a
					// replay won in 90 completes the goal; with a SCORE baseline of 500, a replay
					// needs more than 500.
					if (valueToBeat > 0 && ((lowerIsBetter && (stat < valueToBeat)) || (!lowerIsBetter && (stat > valueToBeat)))) {
						completeGoal();
					}
				}
				else {
					// A normal win sets or replaces the baseline with this game's stat.
					valueToBeat = stat;
				}
			}
		}

		@Override
		protected void resetData() {
			valueToBeat = -1;
		}

		@Override
		public void saveData() {
			saveIntValue("valueToBeat", valueToBeat);
		}

		@Override
		protected void loadData() {
			valueToBeat = loadIntValue("valueToBeat", valueToBeat);
		}

		@Override
		public boolean doesGoalRequireWin() {
			return true;
		}

		@Override
		protected GoalDetailInfo getDetailInfo() {
			return new GoalDetailInfo();
		}

		@Override
		public String toString() {
			switch (constraint) {
				case MOVES:
					return "Replay a game and complete it in fewer moves";
				case SCORE:
					return "Replay a game and complete it with a better score";
				case TIME:
					return "Replay a game and complete it in a faster time";
			}

			return "";
		}
	}

	/**
	 * Counts replay wins of a deal the player had already won. The parent's counter provides
	 * progress toward numGamesNeeded.
	 */
	public static class WinGameReplay extends WinXGames {
		protected boolean currentGameCounts;

		public WinGameReplay() {
			addEventTopicsToRegister("SFL.GameDealt");
		}

		@Override
		protected void resetData() {
			super.resetData();
			currentGameCounts = false;
		}

		@Override
		public void saveData() {
			super.saveData();
			saveBoolValue("currentGameCounts", currentGameCounts);
		}

		@Override
		public void loadData() {
			super.loadData();
			currentGameCounts = loadBoolValue("currentGameCounts", currentGameCounts);
		}

		@Override
		protected void handleEvent(Event event) {
			// The parent runs first, so additionalConstraintsSatisfied sees currentGameCounts as
			// left by earlier events. The first win of a new deal sets it only afterwards and is
			// not counted itself.
			super.handleEvent(event);

			boolean isReplay = event.getBoolProperty("IsReplay");

			if (event.isTopic("SFL.GameDealt")) {
				if (!isReplay) {
					currentGameCounts = false;
				}
			}
			else if (event.isTopic("SFL.GameWon")) {
				// Any win, replay or not, marks the current deal as eligible. For example: new
				// deal, win (flag set), replay deal (flag kept), replay win, which counts.
				currentGameCounts = true;
			}
		}

		@Override
		protected boolean additionalConstraintsSatisfied(Event event) {
			boolean isReplay = event.getBoolProperty("IsReplay");
			// Both conditions are needed: the deal was won before and this win comes from a
			// replay.
			return currentGameCounts && isReplay;
		}

		@Override
		public String toString() {
			return "Replay and complete a game that you previously won";
		}
	}
}
