/*
 * Replays a solution's moves from a Deck onto the game's card stacks, either one at a time through
 * singleStep or on a timer through the Handler-driven AutoTask loop. AutoTask waits while the view
 * is dealing, plays the next move with doAutoPlay and reposts itself after autoTime milliseconds
 * until the deck has no moves, then calls solutionComplete. start, restart and stop share the
 * handler field: a non-null handler means a loop is scheduled, so start and restart do nothing
 * while one runs.
 */
package com.cyreno.spider;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

public class SolutionPlayer 
{
	public enum SPEED {STEP, SLOW, NORMAL, FAST, DEAL}
	private static final String TAG = "Spider.SolutionPlayer";
	private Handler handler;
	private int autoTime;
	private int tempTime;
	private Deck deck;
	private CardStack[] allStacks;
	private MWView mwview;
	/**
	 * stockCount is added to a stock move's fromStack to find the stock pile in allStacks and
	 * drops by one after every ten dealt cards; stockCards counts the cards dealt from the current
	 * pile.
	 */
	private int stockCount = 4;
	private int stockCards = 0;
	public boolean controlsSet;
	
	 private Runnable AutoTask = new Runnable() 
	 {
	     @Override
		public void run() 
	     {
	    	 // Checked on every run, so a deal in progress holds the loop in 75 ms polls.
	    	 if (mwview.isDealing())
	    	 {
	    		 // repost delayed until done dealing
	    		 handler.postDelayed(AutoTask, 75);
	    	 } 
	    	 else
	    	 {
		    	 Move m = deck.getNextMove();

				 if (m != null)
				 {
					 doAutoPlay(m);

					 if (handler != null)
					 {
						 handler.postDelayed(AutoTask, autoTime);
					 }
				 }
				 else
				 {
					 // Clearing handler lets a later start or restart schedule a new loop.
					 handler.removeCallbacks(AutoTask);
					 handler = null;
					 mwview.solutionComplete();
				 }
			 }
	     }
	 };

	 public SolutionPlayer(MWView mwv, Deck d, CardStack[] stacks) 
	 {
		 deck = d;
		 allStacks = stacks;
		 tempTime = 1000;
		 autoTime = 1000; 
		 mwview = mwv;
		 controlsSet = false;
	 }
	 
	 /**
	  * DEAL changes only autoTime and leaves tempTime at the last other speed, which move type 1
	  * restores.
	  */
	 public void setSpeed(SPEED speed)
	 {
		 switch (speed)
		 {
		 	case STEP:
		 		autoTime = 1000;
		 		tempTime = 1000;
				break;

		 	case SLOW:
		 		autoTime = 1000;
		 		tempTime = 1000;
				break;

			case NORMAL:
				autoTime = 500;
				tempTime = 500;
				break;

			case FAST:
				autoTime = 300;
				tempTime = 300;
				break;

			case DEAL:
				autoTime = 75;
				break;
		 }
	 }
	 
	 public void singleStep() 
	 {
		 Move move = deck.getNextMove(); 
				 
		 doAutoPlay(move);
	 }
	 
	 private void doAutoPlay(Move move)
	 {
		 if (!controlsSet)
		 {
			 mwview.setupSolutionControls();
		 }
		 
		 try 
		 {
			 // skip move types this player does not handle
			 while (move != null && move.type > 6)
			 {
				 move = deck.getNextMove(); 
			 }
			 
			 if (move == null)
			 {
				 return;
			 }

			 CardStack origStack = allStacks[move.fromStack];
			 CardStack destStack = allStacks[move.toStack];
			 
			 switch (move.type)
			 {
	    	     case 0:
	    	    	 break;

	    	     // For a move of count 3 from a stack of 8, the cards at indices 7, 6, 5 are each
	    	     // inserted at the front, giving 5, 6, 7 in stack order, and added to destStack as
	    	     // one group. A speed below 300 ms, such as after a deal, is reset first.
	    	     case 1:
	    	    	 if (autoTime < 300)
	    	    	 {
						 autoTime = tempTime;
	    	    		 restart();
	    	    	 }
	    	    	 
					 mwview.playTapMoveSound();
					 int ssize = origStack.size(); 
					 ArrayList<Card> cards = new ArrayList<Card>(move.count);
					 for (int i=0; i<move.count; i++)
						 cards.add(0, origStack.get(ssize - 1 - i));
					 CardGroup cg = new CardGroup();
					 cg.add(cards);
					 destStack.add(cg, true);
	    	    	 break;
	    	    	 
	    	     // Moves the top 13 cards of origStack one at a time and consumes 12 further deck
	    	     // moves, so one solution entry stands for the whole run.
	    	     case 2:
	    	    	 
	    	    	 autoTime = 75;
	    	    	 int cnt = origStack.size() - 13;
					 for (int i=0; i<13; i++)
					 {
						 Card c = origStack.get(cnt);
						 c.bringToFront();
						 destStack.animateAdd(c, false);
						 if (i < 12)
						 {
							 deck.getNextMove(); // skip the remaining moves of this run to the foundation
						 }
					 }
					 destStack.getFirstCard().bringToFront();
					 autoTime = tempTime;
					 if (!mwview.singleStep())
					 {
						 restart();
					 }
					 break;
	    	     
	    	     // Deals one stock card per move; after the tenth, stockCards resets and
	    	     // stockCount drops so the next deal reads the stock pile one index lower.
	    	     case 3:
	    	    	 autoTime = 75;
					 Card c = allStacks[move.fromStack + stockCount].get(0);
					 if (!mwview.solutionMiniDeal)
					 {
						 mwview.solutionMiniDeal = true;
						 mwview.playMinidealSound();
						 mwview.stockDealCardsLeft = 10;
					 }
					 c.notifyWhenAnimateFinish(mwview);
					 destStack.animateAdd(c, true);
					 stockCards++;
					 if (stockCards > 9)
					 {
						 stockCards = 0;
						 stockCount--;
						 // do not need to remove empty stock as we just decrement
						 // the index as well
						 autoTime = tempTime;
						 if (!mwview.singleStep())
						 {
							 restart();
						 }
						 else
						 {
							 stop();
						 }
					 }
					 else if (mwview.singleStep())
					 {
						 restart();
					 }
					 break;
	 		     default:
	    	    	 Log.d("SolutionPlayer", "Invalid moveType=" + move.type);
	    	    	 break;
			 }
		 }
		 catch (Throwable e)
		 {
			 // On any throwable the player shows the bad-solution alert, stops the loop, clears
			 // the cards and ends the solution.
			 Log.e("SolutionPlayer", "Exception", e);
			 Spider.alertbox(mwview.resources.getString(R.string.badsol), true);
			 
			stop();
			mwview.clearCards();
			mwview.solutionComplete();			 
		 }
		 
		// In single-step mode an empty deck ends the solution right after the step.
		if (mwview.singleStep() && deck.noMoreMoves())
		{
			mwview.solutionComplete();
		}

	 }
	 
	 /**
	  * restart posts with no delay, while start waits 2 seconds; both clear pending callbacks on
	  * the new handler first.
	  */
	 public void restart()
	 {
		 if (handler == null)
		 {
			 handler = new Handler();
			 handler.removeCallbacks(AutoTask);
			 handler.post(AutoTask);
		 }
	 }
	 
	 public void start() 
	 {
		 if (handler == null)
		 {
			 handler = new Handler();
			 handler.removeCallbacks(AutoTask);
			 handler.postDelayed(AutoTask, 2000); // start after a 2 second pause
		 }  
	 }

	 public void stop() 
	 {
		 if (handler != null) 
		 {
			 handler.removeCallbacks(AutoTask);
			 handler = null;
		 }  
	 }   
}
