package com.cyreno.sfl.common;

/**
 * Defines a set of predefined event topics and property names for the SFL Apps.
 */
public class Events
{
	// general Card Game action events

	/**
	 * Event that should be fired any time a move is made by the user.
	 * <p>
	 * Events.PROP_CARD_SUIT 			- the suit of one of the cards moved
	 * Events.PROP_CARD_RANK 			- rank of one of the cards moved
	 */
	public static final String TOPIC_MOVE_MADE = "SFL.MoveMade";

	/**
	 * These names are keys in an Event's properties map, read with getProperty().
	 */
	public static final String PROP_CARD_SUIT = "CardSuit";
	public static final String PROP_CARD_RANK = "CardRank";

	/**
	 * Event that is generated when the user plays into a foundation spot.
	 * <p>
	 * Properties include:
	 * Events.PROP_CARD_SUIT				- suit of the card moved to the foundation
	 * Events.PROP_CARD_RANK				- rank of the card moved to the foundation
	 */
	public static final String TOPIC_CARD_TO_FOUNDATION = "SFL.CardToFoundation";

	/**
	 * Event that is generated when the user plays a card from the foundation stack.
	 * <p>
	 * Properties include:
	 * Events.PROP_CARD_SUIT				- suit of the card moved from the foundation
	 * Events.PROP_CARD_RANK				- rank of the card moved from the foundation
	 */
	public static final String TOPIC_CARD_FROM_FOUNDATION = "SFL.CardFromFoundation";

	/**
	 * Event that is generated when the user plays the top card from the waste
	 * <p>
	 * Properties include:
	 * Events.PROP_CARD_SUIT				- suit of the card from the waste
	 * Events.PROP_CARD_RANK				- rank of the card from the waste
	 */
	public static final String TOPIC_CARD_FROM_WASTE = "SFL.CardFromWaste";

	/**
	 * Event that is generated when the user plays a card from a freecell (or reserve) stack.
	 * <p>
	 * Properties include:
	 * Events.PROP_CARD_SUIT				- suit of the card moved from the freecell
	 * Events.PROP_CARD_RANK				- rank of the card moved from the freecell
	 */
	public static final String TOPIC_CARD_FROM_FREECELL = "SFL.CardFromFreeCell";

	/**
	 * Event that is generated when a card is moved to the waste.
	 * <p>
	 * Properties include:
	 * Events.PROP_CARD_SUIT				- suit of the card moved to the waste
	 * Events.PROP_CARD_RANK				- rank of the card moved to the waste
	 */
	public static final String TOPIC_CARD_TO_WASTE = "SFL.CardToWaste";

	/**
	 * Event that is generated when the user plays a card into a free cell or reserve stack.
	 * <p>
	 * Properties include:
	 * Events.PROP_CARD_SUIT				- suit of the card moved to the freecell
	 * Events.PROP_CARD_RANK				- rank of the card moved to the freecell
	 */
	public static final String TOPIC_CARD_TO_FREECELL = "SFL.CardToFreeCell";

	// these are properties for the general Card Game action events above
	public static final String PROP_STACK_INDEX = "StackIndex";
	public static final String PROP_NUM_CARDS_MOVED = "NumCardsMoved";	//this could be 0 in cases where the move
																		//involved a card flipping over
	/**
	 * Event that should be sent by the solver when the game is lost.
	 */
	public static final String TOPIC_GAME_LOST = "SFL.GameLost";

	/**
	 * Event that should be sent by the solver when the game is won.
	 */
	public static final String TOPIC_GAME_WON = "SFL.GameWon";

	/**
	 * Properties for the TOPIC_GAME_WON and TOPIC_GAME_LOST events, and the game type values.
	 */
	public static final String PROP_SCORE = "Score";
	/**
	 * Integer values can be read with Event.getIntProperty(), which defaults to 0 when missing.
	 */
	public static final String PROP_MOVES = "Moves";
	public static final String PROP_HINTS_USED = "HintsUsed";
	public static final String PROP_UNDOS_USED = "UndosUsed";
	public static final String PROP_FREECELLS_USED = "FreeCellsUsed";
	public static final String PROP_TIME = "Time";
	/**
	 * Boolean properties can be read with Event.getBoolProperty(), which defaults to false when
	 * missing.
	 */
	public static final String PROP_IS_CUSTOM = "IsCustom";
	public static final String PROP_GAME_ID = "GameID";
	public static final String PROP_IS_REPLAY = "IsReplay";
	/**
	 * These are values for PROP_GAME_TYPE, not property names.
	 */
	public static final String GAME_TYPE_RANDOM = "Random";
	public static final String GAME_TYPE_NUMBERED = "Numbered";
	public static final String GAME_TYPE_DAILY = "Daily";
	public static final String GAME_TYPE_WINNING = "Winning";
	public static final String GAME_TYPE_MULTIPLAYER = "Multiplayer";
	/**
	 * Property name whose value is one of the GAME_TYPE_ strings above.
	 */
	public static final String PROP_GAME_TYPE = "GameType";

	// card suit values
	public static final String CARD_SUIT_CLUBS = "Clubs";
	/**
	 * Suit values are plain strings and are matched with equals.
	 */
	public static final String CARD_SUIT_DIAMONDS = "Diamonds";
	public static final String CARD_SUIT_HEARTS = "Hearts";
	public static final String CARD_SUIT_SPADES = "Spades";


	/**
	 * Fired when the game is dealt.
	 */
	public static final String TOPIC_GAME_DEALT = "SFL.GameDealt";

	/**
	 * Fired when the game's deal is finished.
	 */
	public static final String TOPIC_GAME_DEAL_FINISHED = "SFL.GameDealFinished";

	/**
	 * Fired when a user uses an undo.
	 */
	public static final String TOPIC_UNDO_USED = "SFL.Events.UndoUsed";

	/**
	 * Fired when a user uses a hint.
	 */
	public static final String TOPIC_HINT_USED = "SFL.HintUsed";

	/**
	 * Fired when autocomplete is started.
	 */
	public static final String TOPIC_AUTOCOMPLETE_STARTED = "SFL.AutocompleteStarted";

	/**
	 * Fired when the background is changed.
	 */
	public static final String TOPIC_BACKGROUND_CHANGED = "SFL.BackgroundChanged";

	/**
	 * Fired when the card back image is changed.
	 */
	public static final String TOPIC_CARD_BACK_CHANGED = "SFL.CardBackChanged";

	/**
	 * Fired when the spots area is removed or displayed.
	 */
	public static final String TOPIC_CARD_SPOTS_CHANGED = "SFL.CardSpotsChanged";

	public static final String TOPIC_CARD_FACE_CHANGED = "SFL.CardFaceChanged";

	/**
	 * Fired when the app is paused and resumed.
	 */
	public static final String TOPIC_APP_PAUSED = "SFL.AppPaused";
	/**
	 * Paired with TOPIC_APP_PAUSED; both are described by the comment above it.
	 */
	public static final String TOPIC_APP_RESUMED = "SFL.AppResumed";


	/**
	 * Fired when the SMHTW game is started.
	 */
	public static final String TOPIC_SMHTW_STARTED = "SFL.SMHTWStarted";

	public static final String TOPIC_TUTORIAL_COMPLETED = "SFL.TutorialCompleted";

	/**
	 * Fired when the waste stack is recycled to the stock stack.
	 */
	public static final String TOPIC_STOCK_RECYCLED = "SFL.StockRecycled";

}
