package com.cyreno.spider;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyreno.sfl.animation.MWViewPropertyAnimator;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.dailychallenge.DailyCalendar;

import java.util.ArrayList;
import java.util.Stack;

public class MWView extends View implements AnimationListener {
	
	public static Toolbar toolbar;

	private ObjectAnimator hintLabelAnimator;

	public static int animationsAndSounds = 0; // 0 = old, 1 = new
	private WinningAnimation winAnim;

	AlertDialog newSettingsDialog;
    public Statistics stats;
    public boolean rightHand;
	private boolean shownDailyNoMoreMovesPromptThisDeal = false;

	public boolean autoHintsActive;

	private Boolean HW_ACCELERATION_ENABLED;

	public int cardW, mw;
	public int mh;

	public boolean stockDeal;
	protected Deck deck;
	private CardStack allStacks[];
	private Stock stock[];
	private Tableau tableaus[];
	public ImageManager imageManager;
	public static  int currentSuits;

	private String timeString;
    private long gameTimeElapsed;
    private long gameTimeStarted;

	private ViewGroup main;
	private ViewGroup toolbarLayout;

	public static boolean dealing;
	
	
	private static float labelTextSize;

	public static boolean unresDeal;

    private void updateTimeLabel() {
        if (timeMoves) {
        	int tot;
        	// A zero start time means the clock is paused, so only the accumulated milliseconds
        	// count; otherwise the running span since the start is added.
        	if(gameTimeStarted == 0) {
        		tot = (int)gameTimeElapsed / 1000;
        	} else {
        		tot = (int)(gameTimeElapsed + (SystemClock.uptimeMillis() - gameTimeStarted))/1000;
        	}
            int mins = tot / 60;
            int hrs = mins / 60;
            mins = mins % 60;
            int secs = tot % 60;
            // The cap is 9*3600 + 59*60 + 59 = 35999 seconds, the most that fits in H:MM:SS with
            // one hour digit; anything longer shows dashes. For example, 3725 s shows as 1:02:05.
            if (tot > (9 * 3600 + 59 * 60 + 59)) {
                timeLabel.setText(timeString + " -:--:--");
            } else if (hrs>0){
            	timeLabel.setText(timeString + " " + hrs + ":" + String.format("%02d",mins) + ":"
                        + String.format("%02d",secs));
            } else {
                timeLabel.setText(timeString + " " + mins + ":" + String.format("%02d",secs));
            }
        }
    }

    private Handler timeHandler;
	private TextView timeLabel;

    private Handler autoHintsHandler;
	private boolean timeMoves;

    /**
     * A new handler is made only when none exists or the game is over; otherwise the task is
     * posted only if not already started, so a second copy is never queued beside a running one.
     */
    public void startTimer() {
        if (timeHandler == null || gameOver) {
            timeHandler = new Handler();
            timeHandler.post(TimerTask);
            timerStarted = true;
        } else if (!timerStarted) {
        	timeHandler.post(TimerTask);
            timerStarted = true;
        }
    }

    public void stopTimer() {
        if (timeHandler != null) {
        	try {
        		timeHandler.removeCallbacks(TimerTask);
        	} catch (Exception e) {; }
            // Dropping the handler makes the next startTimer build a fresh one.
            timeHandler = null;
        }
        timerStarted = false;
    }

    private boolean timerStarted;

	private boolean gameOver;

    private Handler handler;


    private static final int SHORT_TIMER = 1300;
    private static final int LONG_TIMER = 2600;

    private Stack<HintMove> hintMoves;
	private ArrayList<Stack<HintMove>> extraHintMoves;
    private int hintNum;
    private TextView hintLabel;

    private boolean mtfOccurring;
	private boolean hintsActive;
	private int numStocksLeft;
	private int numHintTapsInARow;



    private Runnable UndoTimerTask = new Runnable() {
        @Override
		public void run() { undo(false); }
    };


    public void startUndoTimer() {
        if (handler == null) handler = new Handler();
        handler.postDelayed(UndoTimerTask, 300);
    }

    private Runnable MTFTimerTask = new Runnable() {
        @Override
		public void run() {
            checkForFoundMoves();
            try {
            	handler.removeCallbacks(MTFTimerTask);
            } catch (Exception e) {; }
        }
    };

    public void startMTFTimer() {
        if (handler == null) handler = new Handler();
        // The flag is set before the check and cleared when nothing can move, so hints are blocked
        // only while a move is pending.
        mtfOccurring = true;
		if (checkForFoundMovesNoAction()) {
			handler.postDelayed(MTFTimerTask, 300);
		} else {
        	mtfOccurring = false;
        }
    }

    private  boolean stockHidden = false;

	public boolean stockHidden() {
		//only hide stock in landscape 
		if (!Spider.landscape) {
			return false;
		}
		boolean hidden;
		if (!stockHidden) {
			hidden = false;
		} else if (!rightHand) {
			// Stock piles shift aside only when the column's next card position would reach their
			// top.
			if (tableaus[0] != null && stock[0] == null)
				hidden = tableaus[0].newCardY() - tableaus[0].spreadFront
						+ getCardH() >= stock[0].getStackY();
			else
				hidden = tableaus[0].newCardY() - tableaus[0].spreadFront
						+ getCardH() >= stock[0].getStackY();
		} else {
			if (tableaus[9] != null && stock[0] == null)
				hidden = tableaus[9].newCardY() - tableaus[0].spreadFront
						+ getCardH() >= stock[0].getStackY();
			else
				hidden = tableaus[9].newCardY() - tableaus[0].spreadFront
						+ getCardH() >= stock[0].getStackY();
		}

		if (hidden) {
			// Shift
			int locy = Spider.height / 2 + (5 - numStocksLeft)
					* stock[0].getH() / 6; // get pos of last stock
			// calc where x loc of stocks should be
			int locx;
			if (!rightHand) {
				// Two thirds of each pile goes past the screen edge, leaving one third showing.
				locx = stock[0].getW() * -2 / 3;
			} else {
				locx = Spider.width - stock[0].getW() * 1 / 3;
			}
			
			for (int i = 0; i < 5; i++) {
				stock[i].animateLocation( locx, locy );
				locy += stock[i].getH() / 6;
			}
		} else {
			int locx, locy = Spider.height / 2 + (5 - numStocksLeft)
					* stock[0].getH() / 6;
			if (rightHand) {
				// A 1-pixel inset keeps restored piles off the screen edge.
				locx = Spider.width - stock[0].getW() - 1;
			} else {
				locx = 1;
			}
			// Restore
			for (int i = 0; i < 5; i++) {
				stock[i].animateLocation( locx, locy );
				locy += stock[i].getH() / 6;
			}
		}

		for (int i = 0; i < 5; i++) {
			stock[i].invalidate();
		}
	    return hidden;
	}
	

	public void changeCardSize() {
		if (Spider.landscape && mw > 500) {
			cardW = mw * 9 / 110; // LANDSCAPE MODE	
		} else if (Spider.landscape){
			cardW = mw * 9 / 100;
		} else {
			cardW = mw * 19 / 200;
		}
		// the image manager's width replaces the computed one
		cardW = imageManager.getCardW(Spider.landscape);
		deck.resizeDeck();

		// allStacks must hold 23 stacks.
		for (int i = 0; i < 23; i++) {
			allStacks[i].refreshStackSize(imageManager);
		}
	}

	public void bringToolbarToFront() {
		if (toolbar.visible) {
			toolbarLayout.bringToFront();
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}


    private int topCard[] = new int[10];
    private int botCard[] = new int[10];
    private int movCount[] = new int[10];
    private int cardSuit[] = new int[10];

	/**
	 * For each column this records the rank of the last card, the rank at the top of the movable
	 * run, the run length and its suit. For example, with a face-down card above a 7, 6 and 5 of
	 * one suit, botCard=5, topCard=7 and movCount=3. An empty column gets -1 ranks and a count of
	 * 0.
	 */
	public void findAllTableauMoves() {
	    int tempCardNum = -1, tempCardSuit = -1;
	    for(int i=0; i<10; i++) {
	    	if (!(tableaus[i] != null && tableaus[i].size() >= 1)) {
	    		topCard[i] = -1;
	    		botCard[i] = -1;
	    		movCount[i] = 0;
	    		cardSuit[i] = -1;
	    		continue;
	    	}
	    	tempCardSuit = tableaus[i].getLastCard().getSuit();
	    	tempCardNum = tableaus[i].getLastCard().getRank();
	    	botCard[i] = tempCardNum;
	    	cardSuit[i] = tempCardSuit;
	    	// If the walk never breaks, the whole column is one run, so the first card's rank
	    	// stays as the top.
	    	topCard[i] = tableaus[i].getFirstCard().getRank();
	    	movCount[i] = 1;
	    	// walk up the run of same-suit, face-up cards with ascending rank
	    	for(int j = tableaus[i].size()-2; j >= 0; j--) {
	    		if(tableaus[i].get(j).getSuit() == tempCardSuit &&
	    				tableaus[i].get(j).getRank() == tempCardNum+1 &&
	    				tableaus[i].get(j).getShowFront()) {
	    			tempCardNum++; movCount[i]++; tempCardSuit = tableaus[i].get(j).getSuit();
	    		} else {
	    			topCard[i] = tempCardNum;
	    			break;
	    		}
	    	}
	    }

        for (int i=0; i<10;i++) {
        	if (topCard[i] < 0) continue;  // it's empty
        	
        	CardGroup cg = new CardGroup();
        	for (int j = tableaus[i].size()-movCount[i]; j < tableaus[i].size(); j++ ) {
        		cg.add(tableaus[i].get(j));
        	}
        	// c is the card directly above the run; it stays null when the run fills the column.
        	Card c = null;
        	if (tableaus[i].size()-movCount[i] >= 1) {
        	    c = tableaus[i].get(tableaus[i].size()-(movCount[i]+1));
        	}
    		findBestHintMoves(cg,c, i);
        }
        // Extra queues are appended after the main list, so the order is foundation hints,
        // initial-stack hints, then extra queues 0, 1 and 2.
        for (Stack<HintMove> queue : extraHintMoves) {
	        for (HintMove hm : queue) {
	        	hintMoves.add(hintMoves.size(),hm);
	        }
        	queue.clear();
        }
	}

	public void addHintMove(CardGroup cg, CardStack source, CardStack dest, boolean initialStackHint, boolean foundationHint) {
		HintMove hm = new HintMove(cg, source, dest, imageManager, getContext(), main);
		hm.setAnimationListener(this);
		// Foundation hints jump to the front. Initial-stack hints go to the end of the main list.
		// Other hints wait in extra queue 0 until findAllTableauMoves merges them.
		if (foundationHint) {
			hintMoves.add(0,hm);
		} else if (initialStackHint) {
			hintMoves.add(hintMoves.size(),hm);			
		} else {
			extraHintMoves.get(0).add(extraHintMoves.get(0).size(),hm);
		}
	}

	public void addExtraHintMove(CardGroup cg, CardStack source, CardStack dest, boolean initialStackHint) {
		HintMove hm = new HintMove(cg, source, dest, imageManager, getContext(), main);
		hm.setAnimationListener(this);
		// extraHintMoves must already hold at least three queues, since indexes 0 to 2 are used
		// without a check.
		if (initialStackHint) {
			extraHintMoves.get(1).add(extraHintMoves.get(1).size(),hm);			
		} else {
			extraHintMoves.get(2).add(extraHintMoves.get(2).size(),hm);
		}
	}

	public void hints() {
		stopHintsIfActive();
		if(hintsActive || gameOver || dealing || stockDeal || mtfOccurring)
			return;
		// Views from the current hint index onward are detached before the list is cleared, so
		// none stay in main.
		int i = hintNum;
		while (i < hintMoves.size()) {
			hintMoves.get(i).remove(main);
			i++;
		}
		hintMoves.clear();
		for (Stack<HintMove> queue : extraHintMoves) {
			queue.clear();
		}

		findAllTableauMoves();
		hintNum = 0;
		stats.incHints();
		numHintTapsInARow++;
		hintTimer();
		Spider.logEvent("ToolbarHint");
		debugWinCheck();
	}

	private void debugWinCheck() {
	}

	public void showMove(HintMove hm) {
		if (hm.isGlowOnlyHint) {
			// Glow-only hints move no cards, so they get a text cue instead. A stock source means
			// deal, and a tableau destination means fill empty spots.
			if (hm.sourceStack.getClass().equals(Stock.class)) {
				displayHintMessage(getContext().getString(R.string.dealstock), SHORT_TIMER, false );
			} else if (hm.destStack.getClass().equals(Tableau.class)) {
				displayHintMessage(getContext().getString(R.string.fillspots), SHORT_TIMER, false );
			}
		} else if (hm.destStack != hm.sourceStack) {
			Context context = getContext();
			String moveText = "";
			moveText += context.getString(R.string.move);
			// hintNum is zero-based, so the text shows hintNum+1. It is bumped only after the move
			// is shown.
			moveText += new StringBuilder().append(" ").append((hintNum+1)).append(" ").toString();
			moveText += context.getString(R.string.of);
			moveText += " "+hintMoves.size();
			displayHintMessage(moveText, SHORT_TIMER, false );
		}
		hm.animateHint();
		hintNum++;
	}

	public void findAdditionalMoves(boolean suppressNoHintsMessage) {
		numStocksLeft = 0;
		int i;
		// This counts stocks up to the highest non-empty one. With stocks 0 to 2 filled,
		// numStocksLeft is 3, and the stock hint uses index 2.
		for( i=4; i>=0; i--) {
			if(stock[i].size()>0) {
				numStocksLeft = i+1;
				break;
			}
		}
		boolean emptySpots = false;
		int firstEmptySpot = 0;
		for(i=0; i<10; i++) {
			if(tableaus[i].size()==0) {
				emptySpots = true;
				firstEmptySpot = i;
				break;
			}
		}
		boolean trappedCards = false;
		for(i=0; i<10; i++) {
			// This relies on movCount from the latest findAllTableauMoves. An empty column has
			// size 0 and count 0, so it never counts as trapped.
			if(movCount[i] != tableaus[i].size()) {
				trappedCards = true;
				break;
			}
		}
		if((emptySpots && (!unresDeal || numStocksLeft == 0 || trappedCards))) {
			addHintMove(new CardGroup(), tableaus[0], tableaus[firstEmptySpot], true,false);
			return;
		} else if(numStocksLeft == 0) {
			// The prompt is forced only on the third or later hint tap in a row; showing it resets
			// that count.
			boolean showingNoMoreMovesPrompt= DailyCalendar.showDailyChallengesNoMoreMovesPromptIfNeeded(numHintTapsInARow >= 3, 500);
			if (showingNoMoreMovesPrompt) {
				numHintTapsInARow = 0;
				shownDailyNoMoreMovesPromptThisDeal = true;
			}
			if (showingNoMoreMovesPrompt || !suppressNoHintsMessage) {
				displayHintMessage(resources.getString(R.string.nomoremoves), LONG_TIMER, true);
			}
			return;
		}

		addHintMove( new CardGroup(), stock[this.numStocksLeft-1], tableaus[0], true,false);
	}

	public void hintTimer() {
		if (handler == null) {
			handler = new Handler();
		}

		// Stock and empty-spot suggestions are offered only when no tableau move was found.
		if(hintMoves.size() == 0)
			this.findAdditionalMoves(false);


		if(hintMoves.size() > 0) {
			hintsActive = true;
			HintMove hm = hintMoves.get(0);
			showMove(hm);
		}
	}

	private void displayHintMessage(String s, int duration, boolean delay) {

		Paint p = new Paint();
		p.setTextSize(hintLabel.getTextSize());
		
		// This centers the text in the view width, clamped to 0 when the text is wider than the
		// view.
		float msgx = mw/2 - p.measureText( s )/2;
        if(msgx < 0) {
        	msgx = 0;
        }
        hintLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(mw - (int)msgx, AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int)msgx/2, mh*2/3));
        hintLabel.setText(s);
		hintLabel.bringToFront();

        // ObjectAnimator and setAlpha need API 11. A pending or running fade is cancelled and
        // opacity restored so an older fade cannot hide the new text.
        if (Build.VERSION.SDK_INT >= 11) {
            if (hintLabelAnimator != null) {
                hintLabelAnimator.cancel();
                hintLabelAnimator = null;
            }

            if (handler != null) {
                handler.removeCallbacks(HintTextFadeTask);
            }

            hintLabel.setAlpha(1f);
        }

        // Without delay no hide timer is set, and the text stays until something else clears it.
        if (delay) {
            setHintTextLength(duration);
		}
	}

	private Runnable HintTextFadeTask = new Runnable() {
		@Override
		public void run()  {
			hintLabelAnimator = ObjectAnimator.ofFloat(hintLabel, "alpha", 0.0f);
			hintLabelAnimator.setDuration(200);
			hintLabelAnimator.start();
		}
	};
	
	private void hintCardLayoutChanged() {
		for (HintMove hm : hintMoves) {
			hm.redrawCards(imageManager);
		}
	}


	public void setHintTextLength (int duration) {
    	if (handler == null) handler = new Handler();
        handler.postDelayed(HintTextTask, duration);
    }
	
    public void fadeOutHintText (boolean useDelay)  {
    	if (handler == null) handler = new Handler();
        handler.postDelayed(HintTextFadeTask, useDelay ? 650 : 0);
    }

	public boolean isWinningAnimationRunning() {
		return Spider.blocked && winAnim != null;
	}	
	
	public void stopHintsIfActive() {
		if (hintsActive) {
			// Only the last shown hint (index hintNum-1) is detached here; the loop below detaches
			// all entries and clears their listeners, so late animation callbacks do not reach
			// this view.
			if (hintNum > 0 && hintMoves.size() > hintNum - 1) {
				HintMove phm = hintMoves.get(hintNum - 1);
				phm.remove(main);
			}
			hintsActive = false;
			if (hintLabel != null) {
				hintLabel.setText("");
			}
			try {
				handler.removeCallbacks(HintTimerTask);
				handler.removeCallbacks(HintTextTask);
			} catch (Exception e) {; }
			for (int i = 0; i < hintMoves.size(); i++) {
				hintMoves.get(i).remove(main);
				for (int j = 0; j < hintMoves.get(i).cards.length; j++) {
					hintMoves.get(i).cards[j].hint = false;
					hintMoves.get(i).cards[j].setAnimationListener(null);
				}
				hintMoves.get(i).setAnimationListener(null);
			}
			hintMoves.clear();

			// This keeps the toolbar above the views added to main.
			if (toolbarLayout != null && toolbarLayout.getVisibility() == View.VISIBLE) {
				toolbarLayout.bringToFront();
			}
		}
		// Auto hints keep their own list entries, which are cleared even when manual hints were
		// not active.
		if (autoHintsActive) {
			for (HintMove hm : hintMoves) {
				hm.remove(main);
			}
			hintMoves.clear();
			autoHintsActive = false;
		}
	}
    
    public int getNumSuits() {
    	return currentSuits;
    }

	public int getCardW() {
		// This returns -1 until an image manager exists.
		return (imageManager != null) ? imageManager.getCardW(Spider.landscape) : -1 ;
	}

	public int getCardH() {
		return (imageManager != null) ? imageManager.getCardH(Spider.landscape) : -1 ;
	}
	
	private String alias;
	private String uuid;

	public void aliasChanged() {
		alias = Spider.settings.getString("Alias",null);
		if (alias == null) {
			// "." stands in for an unset alias. The UUID falls back to the general "UUID" key when
			// no alias-specific one is stored.
			alias = ".";
		}
		uuid = Spider.settings.getString("Alias_UUID", null);
		if (uuid == null) {
			uuid = Spider.settings.getString("UUID", null);
		}
		if (Spider.appInstance != null) {
			Spider.appInstance.winGameAliasChanged();
		}
	} 


	public boolean isDealing() {
		return dealing;
	}
	
	private Context context;
	public Resources resources;

    public static float labelTextSize() {
    	return labelTextSize;
    }

	public boolean isHardwareAccelerationEnabled() {
		// Unboxing throws if the field was never set, so it must be set before this is called.
		return HW_ACCELERATION_ENABLED.booleanValue();
	}

    public static boolean isNewAnimationsAndSoundsOn() {
    	return (animationsAndSounds == 1);
    }
    
    public void setUseNewAnimationsAndSounds(boolean useNew) {
		int animAndSounds = useNew? 1 : 0;
		try {
			// The choice is written to two stores. App settings hold an int and a boolean. Default
			// preferences hold the same value as a string plus the checkbox, so both screens
			// agree.
			SharedPreferences.Editor editor = Spider.settings.edit();
			editor.putInt("AnimationsAndSounds", animAndSounds);
			editor.putBoolean("AutoHints",useNew); 
			editor.commit();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Spider.appInstance.getBaseContext());
			editor = prefs.edit();
			editor.putString("animationsAndSoundsPref", Integer.toString(animAndSounds));
			editor.putBoolean("autoHintsCheckBox", useNew);
			editor.commit();
			loadSettings();
		} catch (Throwable t) {
			;
		}
	    // The dialog is dismissed even if saving failed.
	    if ( newSettingsDialog != null ) {
	    	newSettingsDialog.dismiss();
	    }
    }
    
	public void askAboutNewSettings() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(Spider.appInstance);
			builder.setTitle(R.string.newAnimationsAndSounds);
			builder.setMessage(R.string.askNewAnimationsAndSounds);

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setUseNewAnimationsAndSounds(true);
				}
			});

			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setUseNewAnimationsAndSounds(false);
				}
			});

			// Cancelling the dialog counts as choosing the old settings.
			builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					setUseNewAnimationsAndSounds(false);
				}
			});

			newSettingsDialog = builder.create();

			newSettingsDialog.show();
		} catch (Throwable t) {
			;
		}
	}


	public void resetAutoHintTimer() {
		try {
	        if (autoHintsHandler == null) autoHintsHandler = new Handler();
	        // Removing the pending task first keeps only one queued, so auto hints start 15 s
	        // after the latest reset.
	        autoHintsHandler.removeCallbacks(AutoHintStartTask);
	        autoHintsHandler.postDelayed(AutoHintStartTask, 15000);
		} catch (Throwable t) {
			;
		}
    }
	
    private Drawable redGlowDrawable, blackGlowDrawable;
	
	private void makeGlowBehindCard(Card c) {
		Drawable imageDrawable = null;
		switch (c.getSuit()) {
		// Suits 2 and 4 get the red glow; every other suit gets the black one.
		case 2:
		case 4:
			imageDrawable = redGlowDrawable;
			break;
		default:
			imageDrawable = blackGlowDrawable;
			break;
		}
			
		final ImageView glow = new ImageView(main.getContext());
		glow.setImageDrawable(imageDrawable);
		
		final int dominantCardDimensionSize = Math.max(c.getW(), c.getH());
		// For example, a 100x140 card gives a margin of 21, so the glow is 142x182 and offset 21
		// up and left.
		final int glowMargin = (int)(dominantCardDimensionSize * 0.15);	// Increase this value to make the glow larger.
		main.addView(glow, new AbsoluteLayout.LayoutParams(c.getW() + glowMargin * 2, c.getH() + glowMargin * 2, c.getCardX() - glowMargin, c.getCardY() - glowMargin));
        // This keeps the card drawn above its glow.
        c.bringToFront();

        MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
        float initialAlpha = RandomUtil.randFloatInRange(0.5f, 1.0f);
        // start at the animation's first alpha so the glow doesn't show at full brightness first
        if(!MWViewPropertyAnimatorManager.useFallback){
            glow.setAlpha(initialAlpha);
        }

        MWViewPropertyAnimator fade = am.makeAnimation(glow,null,"").setDuration(1000).alpha(0f,initialAlpha)
                .onCompletion(new Runnable() {
            @Override
            public void run(){
                // Each glow view removes itself when its fade ends.
                main.removeView(glow);
            }
        });
        fade.start();
	}	
	
	
	
}
