package com.cyreno.spider;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyChallengePrompt;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MWView extends View implements AnimationListener
{
    public static int currentSuits;
    public static boolean dealing = false;
	public static boolean unresDeal = false;
	public static boolean unresUndo = false;
	public static Toolbar toolbar;
	private ViewGroup toolbarLayout;
	private CardGroup movingCardGroup = null;
	private Tableau ts = null;      // Save Tableau stack for compress toggle function
	private String alias;
	private String uuid;

	public int dpi, mh;
	public Card[] cards;
	private Foundation[] foundations;
	private Tableau[] tableaus;
	private Stock[] stock;
	private boolean stockHidden = false;
	private int tolerance;
	public boolean rightHand;
	public boolean stockDeal;

	private int offsetX;
	private int offsetY;

	int tsNum;    // Tableau stack number
	private int  moved;
	private int  prevX;
	private int  prevY;
	private int  downX;
	private int  downY;
	private boolean movedTooFar;
	private boolean replay;

	private Stack<Move> undos;
	public Statistics stats;

	public Resources resources;
	private ViewGroup main;
	private boolean gameOver;
	private int  moves;
	private long gameTimeStarted;
	private long gameTimeElapsed;
	String winText;
	private int congratsTime = 0;
	protected Deck deck;
	private int numStocksLeft;		// number of stock piles left to deal
	private CrossPromoTray crossPromoTray;
	private boolean placedLeaderboard = false;
	public boolean placedLeaderboardIneligibleNotify = false;
	public int stockDealCardsLeft;
	private boolean shownDailyNoMoreMovesPromptThisDeal = false;
	private TextView msgLabel;
	private Handler handler;

	// automatic completion stuff
	private boolean completing,autoCompleteAsked;
	private SolutionPlayer solutionPlayer;
	private boolean hintsActive;
	public boolean autoHintsActive;	//	autoHint
	private boolean tapMove;
	private WinningAnimation winAnim;

	//new sounds & animation stuff

	private boolean mtfOccurring;

	public boolean useNewAnimationsAndSounds;

    public boolean shouldShowCongrats() {
        return Spider.appInstance != null && Spider.appInstance.congratsPopup != null && !Spider.congratsOff && dpi > 120;
    }

    //check if winner
	private void checkGameOver()
	{
		// While mtfOccurring is set the check is deferred. Earlier scheduled checks are removed so
		// only one is pending, 610 ms later with the new animations and 50 ms otherwise.
		if (mtfOccurring) {
			removedScheduledCheckGameOvers();
		    scheduleCheckGameOver(useNewAnimationsAndSounds ? 610 : 50);
		} else if (!gameOver) {
			if (isGameOver()) {
				setGameOver();
				playVictorySound();
				int time;
				if (gameTimeStarted == 0)
					time = (int) (gameTimeElapsed) / 1000;
				else
					time = (int) (gameTimeElapsed + (SystemClock.uptimeMillis() - gameTimeStarted)) / 1000;

				updateScoreLabel(time);

				// record the win in the statistics and report it to the deck's leaderboard
				int undos = stats.undos;
				int hints = stats.hints;
                stats.gameWon(currentSuits, moves, time);
                if(Spider.appRater != null)
                    Spider.appRater.newSignificantEvent();
                if(Spider.friendPrompter != null)
                    Spider.friendPrompter.newSignificantEvent();

				placedLeaderboard = deck.reportWinner(undos, hints, uuid, new WinDealScore(alias, Score.score, moves, time), unresDeal, unresUndo, Score.isFirstPlay());
				// A placing made while unresDeal has changed is not shown as a ranking. The player
				// is flagged for an ineligibility notice instead.
				if (placedLeaderboard && deck.unresDealChanged) {
					placedLeaderboard = false;
					placedLeaderboardIneligibleNotify = true;
				}

                sendGameWonEvent();
                int nWins = stats.getTotalWins();
                // Sent only on the first and the hundredth win.
                if (nWins == 1 || nWins == 100)
                    sendGamesWonXEvent(nWins);

				congratsTime = time;

				// check for personal bests
				int bestScore = stats.highestScore;
				// A stored value of zero or less means no record yet. Integer.MAX_VALUE then lets
				// any time or move count qualify as a personal best.
				int bestTime = stats.shortestTime <= 0 ? Integer.MAX_VALUE : stats.shortestTime;
				int bestMoves = stats.fewestMoves <= 0 ? Integer.MAX_VALUE : stats.fewestMoves;

				// Ordered from the most combined bests to the single ones. Ties count as bests
				// because of >= and <=.
				if (Score.score >= bestScore && congratsTime <= bestTime && moves <= bestMoves) {
					winText = resources.getString(R.string.personalscoretimemoves);
				} else if (congratsTime <= bestTime && moves <= bestMoves) {
					winText = resources.getString(R.string.personaltimemoves);
				} else if (Score.score >= bestScore && moves <= bestMoves) {
					winText = resources.getString(R.string.personalscoremoves);
				} else if (Score.score >= bestScore && congratsTime <= bestTime) {
					winText = resources.getString(R.string.personalscoretime);
				} else if (Score.score >= bestScore) {
					winText = resources.getString(R.string.personalscore);
				} else if (congratsTime <= bestTime) {
					winText = resources.getString(R.string.personaltime);
				} else if (moves <= bestMoves) {
					winText = resources.getString(R.string.personalmoves);
				} else {
					winText = "";
				}

				// Show the leaderboard category with the highest rank; ties go to
				// first play, then best score, then fewest moves.
				if (deck.playingAWinner && dpi > 120 && placedLeaderboard) {
					// Leaderboard only on large-format screen
				    WinGame.LeaderboardEntry lfirst = WinGame.getPlayerLeaderboardEntry(deck.getFirstPlays());
					WinGame.LeaderboardEntry lbest = WinGame.getPlayerLeaderboardEntry(deck.getBestScores());
					WinGame.LeaderboardEntry lfewest = WinGame.getPlayerLeaderboardEntry(deck.getFewestMoveScores());
                    // The first-play rank wins ties, then best score. The score check makes sure
                    // the entry found belongs to this win's score.
                    if ((lfirst.rank <= lbest.rank && lfirst.rank <= lfewest.rank) && lfirst.wds.score == Score.score) {
						winText = resources.getString(R.string.leaderboardRanked, lfirst.rank, resources.getString(R.string.firstPlay));
					} else if (lbest.rank <= lfewest.rank && lbest.wds.score == Score.score) {
						winText = resources.getString(R.string.leaderboardRanked, lbest.rank, resources.getString(R.string.bestScore));
					} else {
						winText = resources.getString(R.string.leaderboardRanked, lfewest.rank, resources.getString(R.string.fewestMoves));
					}
					toolbar.showWinningBadge();
				}

				// With the congrats popup off, the personal-best or leaderboard text goes into the
				// message label instead.
				if (Spider.congratsOff && dpi > 120) {
					setMsg(winText.length() > 0 ? winText : resources.getString(R.string.you_won));
				} else {
					setMsg(resources.getString(R.string.youwon));
				}

                msgLabel.bringToFront();
                winAnim = WinningAnimation.generateRandomAnimation(cards,foundations);
                toolbar.hide(true);
			} else if (!autoCompleteAsked) {
				// check to see if nothing left to deal and all cards are face up
				if (stock != null && stock[0] != null && stock[0].size() == 0) {
					for (Card c : cards) {
						if (!c.getShowFront()) { 
							return;
						}
					}
				}
			}
		}
	}

	public void showDailyChallengeReminder() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!DailyCalendar.hasTriedDailyChallenges() && stats != null && stats.getTotalWins() >= 3) {
					showTryDailyChallengePrompt();
				} else if (DailyCalendar.notificationsEnabled && DailyCalendar.wasLastRemindDateBeforeToday()) {
					DailyChallengePrompt.show();
					DailyCalendar.setLastRemindDateToToday();
				} else {
					DailyCalendar.showRolloverMessageIfNeeded();
				}
			}
		}, 25);
	}

	public void showTryDailyChallengePrompt() {
		DailyChallengeArchive.DailyDate lastTryPromptDate = DailyCalendar.getLastTryPromptDate();
		if (lastTryPromptDate != null) {
			DailyChallengeArchive.DailyDate today = new DailyChallengeArchive.DailyDate();
			int daysSincePrompt = today.getDaysSince(lastTryPromptDate);
			// The try prompt is shown at most once every 7 days.
			if (daysSincePrompt < 7) {
				return;
			}
		}
		DailyChallengePrompt.show();
		DailyCalendar.setLastTryPromptDateToToday();
		Spider.logEvent("DailyPromptFirstTime", true);
	}

	public boolean showDailyChallengeStuckPrompt() {
		try {
			if (deck.isPlayingDailyChallenge() && !DailyCalendar.shownStuckViewSolutionPrompt && !shownDailyNoMoreMovesPromptThisDeal) {
				DailyChallengeArchive.DailyDate dayDate = deck.getDailyChallengeDate();
				DailyChallengeArchive.DayArchive dayArchive = DailyChallengeArchive.instance().getDayArchive(dayDate);
				if (dayArchive != null && !dayArchive.won) {
		            int dailyGameMode = Spider.getDailyChallengeGameMode(currentSuits, deck.unresDeal);
					int playedCount = dayArchive.playedGameType[dailyGameMode];
					// playedCount excludes the current attempt, so a count of 2 prompts on the
					// third play.
					if (playedCount + 1 >= 3) {
						// Set and saved before the dialog is shown, so the prompt never repeats
						// even if the dialog is dismissed.
						DailyCalendar.shownStuckViewSolutionPrompt = true;
						DailyCalendar.saveSettings();
						Spider.logEvent("DailyStuckPrompt");
						AlertDialog alert = new AlertDialog.Builder(Spider.appInstance).setTitle(R.string.app_name)
								.setMessage(R.string.daily_stuck_prompt)
								.setNegativeButton(R.string.menu_replay, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										replay = true;
										deal(false);
										Spider.logEvent("DailyStuckPrompt_Replay", true);
									}
								})
								.setPositiveButton(R.string.show_me_how, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										DailyCalendar.showViewSolutionGuide = true;
										if (Spider.appInstance != null) {
											Spider.appInstance.daily();
										}
										Spider.logEvent("DailyStuckPrompt_ShowHow", true);
									}
								})
								.create();
						Shared.showDialog(alert);
						return true;
					}
				}
			}
		} catch (Throwable t) {
			// do nothing
		}
		return false;
	}

	public void showCongratsScreen() {
		if (Spider.appInstance != null) {
            winAnim = null;
            if (!shouldShowCongrats()) {
                Spider.appInstance.onWinGameFlowFinished();
                Spider.logEvent("CongratsNotShown");
                showToolbar(true, true);
            } else if (deck.playingAWinner) {
				// Combined with this game's values so the best shown is never worse than the
				// result just achieved.
				int bestScore = Math.max(deck.getBestScore(), Score.score);
				int bestTime = Math.min(deck.getBestTime(), congratsTime);
				int bestMoves = Math.min(deck.getBestMoves(), moves);
				Spider.appInstance.showCongrats(Score.score, bestScore, congratsTime, bestTime, moves,
						bestMoves, deck, winText, placedLeaderboard);
			} else {
				Spider.appInstance.showCongrats(Score.score, stats.highestScore, congratsTime, stats.shortestTime, moves,
						stats.fewestMoves, deck, winText, false);
			}
		}
	}

	//Add top card from the next stock pile to the next tableau (animated)
	public void addToTableau()
	{
		numStocksLeft = -1;
		// Takes the highest-index pile that still has cards, or -1 when all are empty.
		for (int i = 4; i >= 0; i--) {
			if (stock[i].size() > 0) {
				numStocksLeft = i;
				break;
			}
		}
		if (numStocksLeft >= 0) {
			// Computed before removal. A full pile of 10 deals to tableau 0, and a pile holding 1
			// card deals to tableau 9.
			int tabNum = 10 - stock[numStocksLeft].size();
			Card c = stock[numStocksLeft].get(0);
			stock[numStocksLeft].remove(c);
			c.setShowFront(false);
			tableaus[tabNum].animateAdd(c, true);
			c.notifyWhenAnimateFinish(this);

		    Move move = new Move(stock[numStocksLeft].getIndex(), tableaus[tabNum].getIndex(), 1);
		    undos.push(move);
			c.bringToFront();
			c.invalidate();

			// Update the stock pile visibility when dealing to the tableau beside it
			if (tabNum == 0 && !rightHand) {
				stockHidden();
			}
			if (tabNum == 9 && rightHand && Spider.landscape) {
				stockHidden();
			}

			if (toolbar.visible) {
				toolbarLayout.bringToFront();
			}
		}
	}

	public void dealStock() {
		if (!unresDeal) {
			// Unless unresDeal is set, every tableau must hold at least one card before a deal.
			for (int i = 0; i < 10; i++) {
				if (tableaus[i].getLastCard() == null) {
                    CustomToast toast = Spider.appInstance.makeToast( R.string.emptyspots, 4000);
                    toast.setPosition( CustomToast.Position.BOTTOM_CENTER);
                    toast.show();
					return;
				}
			}
		}

		saveGame();
		stockDeal = true;
		// With no pile left the count is restored to zero and nothing is dealt.
		numStocksLeft--;
		if (numStocksLeft < 0) {
			numStocksLeft++;
		} else {
			toolbar.hide(true);
			playMinidealSound();
			// No card to track for undos, record the stock deal with source -1 and dest -5
		    Move move = new Move(-1, -5, 1);
		    undos.push(move);
			incMoves();

			//Post delayed tasks to add a card to each Tableau
			if (handler == null)
				handler = new Handler();

			// Ten tasks fire 35 ms apart, at 35, 70, up to 350 ms, one card per tableau.
			stockDealCardsLeft = 10;
			for (int i=0; i < 10; i++) {
				handler.postDelayed(StockDealTask, (i + 1) * 35);
			}

		    Map<String, String> params = new HashMap<String, String>();
		    // numStocksLeft 4 logs deck 1.
		    params.put("deck", Integer.toString(5 - numStocksLeft));
		    Spider.logEvent("MiniDeal", params);

		}
	}

	private Runnable StockDealTask = new Runnable() {
		public void run() {
			addToTableau();
		}
	};

	// A touch down earmarks a card group for motion if it meets current game criteria.
	// Moving drags the group; on release it is dropped on a destination stack if allowed,
	// otherwise it is moved by tap or animated back.

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		//Let the ad handler cancel a pending ad on touch
		if(Spider.appInstance != null)
			Spider.appInstance.adDisplayHandler.onTouchCheckCancelAdShowing();

		//Ignore touches while hints, deals or animations are active; a touch stops active hints
		if (hintsActive || autoHintsActive || stockDeal || dealing || mtfOccurring) {
			// During hints the touch stops the hints and carries on. During deals or animations it
			// is swallowed.
			ts = null; // do not allow this touch through to stacks
			movingCardGroup = null;   // prevent this touch from doing anything
			if (hintsActive || autoHintsActive) {
				stopHintsIfActive();
			} else {
				return true;
			}
		}

		resetAutoHintTimer();

		if (crossPromoTray != null)
			crossPromoTray.hide();

		// a touch during the winning animation only stops it
		if (solutionPlayer == null && winAnim != null) {
		    winAnim.stopAnimation();
		    winAnim = null;
		    return true;
		}
		
		if (solutionPlayer == null && gameOver) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && toolbar != null) {
			    // Taps on a visible toolbar do not toggle it. Any other tap toggles it.
			    if (!toolbar.visible || (int) event.getY() <= mh - toolbar.getToolbarHeight())
			        toolbar.toggle();
			}
			return true;
		}

		if (solutionPlayer != null || completing) {
			//Do nothing while the solution player runs or in the middle of automatic completion process
			return true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (gameTimeStarted == 0 && !gameOver) {
				gameTimeStarted = SystemClock.uptimeMillis();
				startTimer();
			}

			moved = 0;
			int cnt = main.getChildCount();
			int x = (int)event.getX();
			int y = (int)event.getY();
			prevX = x;
			prevY = y;
			downX = x;
			downY = y;
			movedTooFar = false;

			Card c;
			movingCardGroup = null;

			// Search from the topmost child down
			for (int i = cnt - 1; i >= 1; i--) {
				Object obj = main.getChildAt(i);
				if (obj.getClass().equals(Card.class)) {
					c = (Card)obj;
					if (c.hit(x,y) && c.getStack() != null && !(c.getStack() instanceof Foundation)) {
						if (c.getStack() instanceof Tableau) { 
							ts = (Tableau) c.getStack();  // Save for possible retraction on tap
						}
						movingCardGroup = c.getStack().getCardGroup(c);
                        // Save index for shaking invalid moves
						for (int j = 0; j < 10; j++) {
							if (tableaus[j] != null && c.getStack() == tableaus[j]) {
								tsNum = j;
								break;
							}
						}
						movingCardGroup.bringToFront();
						// Keeps the grab point under the finger while dragging.
						offsetX = x - c.getCardX();
						offsetY = y - c.getCardY();
						if (toolbar.visible) {
							toolbarLayout.bringToFront();
						}
						break;
					}
				}
			}

			if(movingCardGroup != null && movingCardGroup.size() == 0) {
				movingCardGroup = null;
			}

			// only groups on a tableau can be moved
			if( movingCardGroup != null && movingCardGroup.getFirst() != null && !(movingCardGroup.getFirst().getStack() instanceof Tableau) ) {
				movingCardGroup = null;
			}
			
			if (movingCardGroup != null && movingCardGroup.getFirst() != null) {
				int prevSuit = movingCardGroup.getFirst().getSuit();
				int prevRank = movingCardGroup.getFirst().getRank();
				int suit, rank;
				// Only allow moving 2 or more card groups that are of same suit and decreasing rank
				for (int i = 1; i < movingCardGroup.size(); i++) {
					suit = movingCardGroup.getCards().get(i).getSuit();
					rank = movingCardGroup.getCards().get(i).getRank();
					if (suit != prevSuit) {
						movingCardGroup = null;
						break;
					} else if (rank != prevRank - 1) {
						movingCardGroup = null;
						break;
					} else {
						prevSuit = suit;
						prevRank = rank;
					}
				}
			}

			if (movingCardGroup == null) {
				// check for hits on the stock piles
				boolean stockHit = false;
				// Only piles below index numStocksLeft are hit-tested.
				for (int i = 0; i < numStocksLeft && i < 5; i++) {
					if (stock[i].hit(x,y)) {
						stockHit = true;
					}
				}
				if (stockHit) {
					dealStock();
				} else {
					// Taps on a visible toolbar are left alone, and taps in the lower half toggle
					// it. With mh 1001 the threshold is y > 501.
					if (toolbar.visible && (y > mh - toolbar.getToolbarHeight())) {
						break;
					} else if (y > mh - mh / 2) {
						// A tap in the lower half toggles the toolbar.
						toolbar.toggle();
					}
				}
			}
			if (toolbar.visible) {
				toolbarLayout.bringToFront();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			moved++;
			// Batched history samples count too. Dragging starts only after 6 samples.
			moved += event.getHistorySize();
			if (moved >= 6) {
				x = (int)event.getX();
				y = (int)event.getY();
				// Moves under a third of the tolerance are skipped. prevX and prevY are kept, so
				// small moves add up until one exceeds it.
				if (Math.abs(prevX - x) < tolerance / 3 && Math.abs(prevY - y) < tolerance / 3) {
					break;
				}
				
				// movedTooFar is sticky once the finger leaves the tolerance box around the down
				// point. It separates a tap from a drag.
				if (!movedTooFar) {
					int absx = Math.abs(downX - x);
					int absy = Math.abs(downY - y);
					if (absx > tolerance || absy > tolerance) {
						movedTooFar = true;
					}
				}
					
				if (movingCardGroup != null) {
					if (movedTooFar) {
						for (Card card : movingCardGroup.cards) {
							card.cancelShake();
						}
					}
					CardStack cs = movingCardGroup.getStack();
					// Only face-up groups not on a stock follow the finger.
					if ((cs == null || !cs.getClass().equals(Stock.class)) && movingCardGroup.getFirst() != null && movingCardGroup.getFirst().getShowFront()) {
						movingCardGroup.setLocation((int)event.getX() - offsetX, (int)event.getY() - offsetY);
					}
				}
				prevX = x;
				prevY = y;
				if (toolbar.visible) {
					toolbarLayout.bringToFront();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap that picked no movable group but hit a tableau toggles that tableau's
			// compression.
			if (movingCardGroup == null && !movedTooFar && ts != null) {
				// User touched “empty” space between cards for tap to retract function
				ts.toggleCompressed();
				ts = null;
			}
			if (movingCardGroup != null) {
				CardStack cs = movingCardGroup.getStack();
				// Releasing on a non-empty stock deals instead of dropping.
				if (cs != null && cs.getClass().equals(Stock.class) && cs.size() > 0) {
					dealStock();
					ts= null;
					break;
				}

				if (movingCardGroup.getFirst() != null && movingCardGroup.getFirst().getShowFront()) {
					if (dropCardGroup(movingCardGroup)) {  // valid drop
						playDropCardSound();
						incMoves();
						checkGameOver();
						stockHidden();
						if (ts != null) {
							ts.repaint();
						}
						ts = null;
						startMTFTimer();
						if (toolbar.visible) {
							toolbarLayout.bringToFront();
						}
						break;
					} else {
						// Add auto move to best location support
						if (tapMove && (!movedTooFar) && movingCardGroup.getFirst() != null && !movingCardGroup.getFirst().animating) {
							// Find best tableau stack to move card(s)
							boolean foundAMove = findBestMove(movingCardGroup, tsNum);
							if (foundAMove) {
								playTapMoveSound();
							} else if (useNewAnimationsAndSounds) {
								// Add shake animation to card(s) if no move found
                                movingCardGroup.getStack().repaint();
								// The shake is restarted only when some card is not already
								// shaking.
								boolean allShaking = true;
                                for (Card card : movingCardGroup.cards) {
                                    if (!card.shaking)  allShaking = false;
                                }
                                if (!allShaking) {
                                    for (Card card : movingCardGroup.cards) {
                                        card.cancelShake();		// In case previous still finishing up
										card.shake();
                                    }
                                }
								playShakeSound();
							}

							ts.repaint();
							movingCardGroup.bringToFront();
							startMTFTimer();

							if (toolbar.visible) {
								toolbarLayout.bringToFront();
							}
							tsNum = -1;
							ts = null;
						}
						// Invalid drops end here, returning the group by animation.
						movingCardGroup.animateToDest();
						if (toolbar.visible) {
							toolbarLayout.bringToFront();
						}
					}
				}
				ts = null;
			}

			stockHidden();
			movingCardGroup = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (movingCardGroup != null) {
				CardStack cs = movingCardGroup.getStack();
				if (cs != null) {
					cs.repaint();
				}
			}
			if (toolbar.visible) {
				toolbarLayout.bringToFront();
			}
			movingCardGroup = null;
			ts = null;
			break;
		default:
			break;
		}	//switch

		// Keep all stacks on top.
		if (stock != null) {
			// Order of bringToFront sets the stacking: stock tops, then the moving group, then the
			// toolbar, then the tray, which ends on top.
			for (int i = 0; i < 5; i++) {
				if (stock[i] != null && stock[i].getLastCard() != null) {
					stock[i].getLastCard().bringToFront();
				}
			}
		}

		if (movingCardGroup != null) {
			for (Card card : movingCardGroup.cards) {
				card.bringToFront();
			}
		}

		if (toolbar.visible) {
			toolbarLayout.bringToFront();
		}

		if (crossPromoTray != null) {
			crossPromoTray.bringToFront();
		}
		// Assume all click events will affect the game
		checkGameOver();
		return true;
	}
}
