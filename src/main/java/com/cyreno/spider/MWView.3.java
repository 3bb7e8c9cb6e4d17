package com.cyreno.spider;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MWView extends View implements  AnimationListener {
	
	protected Deck deck;
	public Resources resources;
	public int mw, mh, dpi;
	public int scoring;
	private Score score;
	private boolean gameOver;
	
	public ImageManager imageManager;		
	
	private int minidealSound;
	private int victorySound;
	private int undoSound;
	private int shakeSound;
	private int dropCardSound;
	private int classicCardMoveSound;
	private int tapMoveSound;
	private int foundationSound;
	
	private MediaPlayer shuffleSound;
	private MediaPlayer oldShuffleSound;
	private MediaPlayer newDealSound;

	public Card[] cards;
	private int cardCount;

	public boolean sounds, showWinningOrienChanged;
	public static boolean showCongrats;
	public static boolean unresUndo, unresDeal, dealing;
	public static int numSuits, currentSuits;	
	public boolean solutionMiniDeal;
	
	public Statistics stats;
	public boolean rightHand;
	private boolean loadingSounds = false;
	private boolean newSoundsLoaded;
	private boolean soundsLoaded;
	private boolean avoidLoadingCustomBackground = false;
	private boolean particlesAndGlowsLoaded = false;
	
	public boolean useAutoHints;
	
	private Tableau[] tableaus;
	private CardStack[] allStacks;

	private SoundPool soundPool;
	private int orientation;
	
	public boolean useNewAnimationsAndSounds;
	public boolean showDimming;
	private boolean singleStep;
	private boolean tapMove;
	private int[] cardSuit = new int[10];
	private ViewGroup main;
	private int backgroundIndex;
	private int cardBackIndex;
	private TextView scoreLabel;
	private TextView movesLabel;
	private TextView timeLabel;
	private TextView msgLabel;
	private boolean timeMoves;
	private int moves;
	private SolutionPlayer solutionPlayer;
	private Drawable spadeParticleDrawable, diamondParticleDrawable, heartParticleDrawable, clubParticleDrawable;
	private Drawable redGlowDrawable, blackGlowDrawable;
	private ArrayList<ImageView> spadeParticles;
	private ArrayList<ImageView> diamondParticles;
	private ArrayList<ImageView> heartParticles;
	private ArrayList<ImageView> clubParticles;
	ImageButton solStop, solPause, solPlay, solFwd, solFastFwd;
	public static int animationsAndSounds;
	private Context context;
	
	private String moveString;
	public static Toolbar toolbar;
	
	/**
	 * Orientation setting 1 maps to sensor portrait and 2 to sensor landscape. Any other value
	 * allows all sensor orientations.
	 */
	private static int getDesiredOrientationFlags(int forOrientation) {
		switch (forOrientation) {
		case 1:
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		case 2:
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		default:
			return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		}
	}
	
	public void dimCards() {
		for (int i = 0; i < 10; i++) { 
			try {
				dimTableau(i);
			} catch (Throwable e) { break; }
		}
	}
	
	/**
	 * Walks the pile from the top card down. The top card is never dimmed, and each card below
	 * stays lit only while it has the same suit and a rank exactly one higher than the card above
	 * it. From the first break on, every deeper card is dimmed. Example: top 5♠, then 6♠ lit, then
	 * 8♠ dimmed and everything under it dimmed too.
	 */
	private void dimTableau(int tab) {
		// Dimming is skipped during a deal, when the option is off, or while a solution plays.
		// Out-of-range indices and empty or null piles leave the cards untouched.
		if (dealing || !showDimming || playingSolution()) return;
		if (tab < 0 || tab >= 10) return;
		try {
			Tableau tableau = tableaus[tab];
			if (tableau == null || tableaus[tab].size() == 0) return;
			ArrayList<Card> cards = tableau.getCards();
			int prevSuit = -1;
			int prevRank = -1;
			boolean dimTheRest = false;
			for (int j = 0; j < cards.size(); j++) {
				Card c = cards.get(cards.size() - 1 - j);
				if (j == 0) {
					c.dimCard = false;
					prevSuit = c.getSuit();
					prevRank = c.getRank();
				}
				else if (dimTheRest) c.dimCard = true;
				else {
					int cardSuit = c.getSuit();
					int cardRank = c.getRank();
					if (cardSuit == prevSuit && cardRank == prevRank + 1) {
						c.dimCard = false;	
					}
					else {
						c.dimCard = true;
						dimTheRest = true;
					}
					prevRank = cardRank;
					prevSuit = cardSuit;
				}
			}
			tableau.invalidateCards();
		} catch (Throwable e) {}
	}
	
	/**
	 * Builds a pool of 20 hidden particle views per suit in the main layout up front. The loaded
	 * flag is set only after everything succeeds, so an exception leaves it false.
	 */
	private void loadParticlesAndGlows() {
		// Level 0 of animationsAndSounds skips particles entirely.
		if (animationsAndSounds == 0) return;
		if (particlesAndGlowsLoaded) return;
		try {
			spadeParticleDrawable = resources.getDrawable(R.drawable.spadeparticle);
			diamondParticleDrawable = resources.getDrawable(R.drawable.diamondparticle);
			heartParticleDrawable = resources.getDrawable(R.drawable.heartparticle);
			clubParticleDrawable = resources.getDrawable(R.drawable.clubparticle);
			redGlowDrawable = resources.getDrawable(R.drawable.foundationglowred);
			blackGlowDrawable = resources.getDrawable(R.drawable.foundationglowblack);
	
			spadeParticles = new ArrayList<ImageView>();
			diamondParticles = new ArrayList<ImageView>();
			heartParticles = new ArrayList<ImageView>();
			clubParticles = new ArrayList<ImageView>();
			
			for (int ii = 0; ii < 20; ii++) {
				ImageView spadePart = new ImageView(getContext());
				spadePart.setImageDrawable(spadeParticleDrawable);
				spadePart.setVisibility(View.INVISIBLE);
				main.addView(spadePart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
				spadeParticles.add(spadePart);
				
				ImageView diamondPart = new ImageView(getContext());
				diamondPart.setImageDrawable(diamondParticleDrawable);
				diamondPart.setVisibility(View.INVISIBLE);
				main.addView(diamondPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
				diamondParticles.add(diamondPart);
				
				ImageView heartPart = new ImageView(getContext());
				heartPart.setImageDrawable(heartParticleDrawable);
				heartPart.setVisibility(View.INVISIBLE);
				main.addView(heartPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
				heartParticles.add(heartPart);
				
				ImageView clubPart = new ImageView(getContext());
				clubPart.setImageDrawable(clubParticleDrawable);
				clubPart.setVisibility(View.INVISIBLE);
				main.addView(clubPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
				clubParticles.add(clubPart);
			}
			particlesAndGlowsLoaded = true;
		} catch (Throwable e) {
		}		
	}
	
	/**
	 * Loads sounds on a background thread so resource loading stays off the caller's thread.
	 * loadingSounds keeps a second call from starting another loader while one runs. The classic
	 * set loads once, and the new set is added later if that option is turned on after the classic
	 * set is in.
	 */
	private void loadSounds() {
		if (!sounds || loadingSounds) return;
		if (newSoundsLoaded) return;
		if (soundsLoaded && !useNewAnimationsAndSounds) return;
		loadingSounds = true;
		new Thread(new Runnable() {
			public void run() {
				try {					
					if (!soundsLoaded || (!newSoundsLoaded && useNewAnimationsAndSounds)) {
						if (!soundsLoaded) {
							oldShuffleSound = MediaPlayer.create(getContext(), R.raw.shuffle1);
							classicCardMoveSound = soundPool.load(getContext(), R.raw.classiccardmovesound, 1);
						}
						if (useNewAnimationsAndSounds) {
							shuffleSound = MediaPlayer.create(getContext(), R.raw.newshuffle1);
							newDealSound = MediaPlayer.create(getContext(), R.raw.newdeal);
							tapMoveSound = soundPool.load(getContext(), R.raw.flingcard1, 1);
							dropCardSound = soundPool.load(getContext(), R.raw.dropcard, 1);
							undoSound = soundPool.load(getContext(), R.raw.undo, 1);
							victorySound = soundPool.load(getContext(), R.raw.victory, 1);
							shakeSound = soundPool.load(getContext(), R.raw.error, 1);
							minidealSound = soundPool.load(getContext(), R.raw.minideal, 1);
							foundationSound = soundPool.load(getContext(), R.raw.foundation, 1);
							newSoundsLoaded = true;
						}
						soundsLoaded = true;
					}
				} catch (Throwable e) {}
				// Cleared after the catch, so a failed load still lets a later call retry.
				loadingSounds = false;
			}
		}).start();
	}
	
	public void loadSettings() {
		Spider.refreshSettings();

		showCongrats = Spider.settings.getBoolean("Congrats", true);
		unresDeal = Spider.settings.getBoolean("UnresDeal", false);
		unresUndo = Spider.settings.getBoolean("UnresUndo", true);
		numSuits = Spider.settings.getInt("NumSuits", 1);
		// Suit counts outside 1..4 fall back to one suit.
		if (numSuits < 1 || numSuits > 4) numSuits = 1;
		tapMove = Spider.settings.getBoolean("TapMove", true);
		rightHand = Spider.settings.getBoolean("RightHand", true);
		sounds = Spider.settings.getBoolean("Sounds", true);
		score.setScoring(Spider.settings.getInt("Score", 1));
		timeMoves = Spider.settings.getBoolean("TimeMoves", true);
		
		scoring = Spider.settings.getInt("Score", 1);
		int oldOrientation = orientation;
		orientation = Spider.settings.getInt("Orientation", 0);
		// mw is 0 before the first layout, so orientation is applied on the first load even if the
		// setting is unchanged.
		if (mw == 0 || orientation != oldOrientation) setOrientation();
		// Background 3 and card back 999 are applied again even when the stored index has not
		// changed.
		if (Spider.settings.getInt("Background", 0) != backgroundIndex || Spider.settings.getInt("Background", 0) == 3) {
			backgroundIndex = Spider.settings.getInt("Background", 0);
			if (imageManager != null) {
				imageManager.setBackground(backgroundIndex, mw, mh);
				updateBackground();
			}
		}	
		if (Spider.settings.getInt("CardBacks", 0) != cardBackIndex || Spider.settings.getInt("CardBacks", 0) == 999) {
			cardBackIndex = Spider.settings.getInt("CardBacks", 0);
			if (imageManager != null) {
				imageManager.setCardBacks(cardBackIndex);
				deck.changeCardBack(imageManager);
			}
		}
		if (scoring == 0 && scoreLabel != null) scoreLabel.setText("");
		if (!timeMoves) {
			if (timeLabel != null) timeLabel.setText("");
			if (movesLabel != null) movesLabel.setText("");
		}
		else if (movesLabel != null) {
			// Move counts above 99999 show as dashes.
			if (moves > 99999)
				movesLabel.setText(moveString + " " + "-----");
			else movesLabel.setText(moveString + " " + moves);
		}
		showDimming = Spider.settings.getBoolean("HighlightMovableCards", false);
		Spider.congratsOff = Spider.settings.getBoolean("Congrats", false);
		animationsAndSounds = Spider.settings.getInt("AnimationsAndSounds", 1);
		useAutoHints = Spider.settings.getBoolean("AutoHints", true);
		useNewAnimationsAndSounds = animationsAndSounds == 1 ? true : false;
		// Must run after sounds and useNewAnimationsAndSounds are read above, because loadSounds
		// decides what to load from them.
		loadSounds();
		loadParticlesAndGlows();
	}

	/**
	 * onSizeChanged is called with the unchanged size to force a relayout with the new settings. A
	 * new deal is fetched when the suit count differs from the game in progress or the
	 * unrestricted-deal rule changed.
	 */
	public void newSettings() {
		loadSettings();
		avoidLoadingCustomBackground = true;
		dimCards();
		onSizeChanged(mw, mh, mw, mh);
		toolbar.setSounds(sounds);
		stats.setSounds(sounds);
		deck.updateUnresDeal(unresDeal);
		if (numSuits != currentSuits || deck.unresDealChanged) deck.getNewWinDeal();			
		updateSettingsMaps();
		Spider.uploadPendingTreasureDataEvents();
	}

	public boolean playingSolution() {
		return solutionPlayer != null;
	}
	
	public boolean singleStep() {
		return singleStep;
	}
	
	/**
	 * Resets every control to the unselected color. Callers then highlight the active one with
	 * 0xFF1E90FF.
	 */
	private void setSolutionButtonsColor() {
		solStop.setBackgroundColor(0xFFE6E8FA);
		solPause.setBackgroundColor(0xFFE6E8FA);
		solPlay.setBackgroundColor(0xFFE6E8FA);
		solFwd.setBackgroundColor(0xFFE6E8FA);
		solFastFwd.setBackgroundColor(0xFFE6E8FA);
	}
	
	/**
	 * Button width starts as a share of screen width (6.25% in landscape, 10% in portrait). It is
	 * then clamped so the five buttons span 1.9 to 2.5 inches, and finally shrunk to fit the
	 * screen width. Example: portrait mw=1080, dpi=420 gives bw=108, and 5*108/420 = 1.29in, which
	 * is too small, so bw=round(420*1.9/5)=160. The row is 800 px wide and starts at x=140, and
	 * bh=128.
	 */
	private void positionSolutionControls() {
		float minAllButtonWidthInches = (float) 1.9;
		float maxAllButtonWidthInches = (float) 2.5;
		float defaultAllButtonWidthPercentOfScreenWidth = (float) 0.1;
		float defaultAllButtonWidthPercentOfScreenWidthForLandscape = (float) 0.0625;
		float widthPercent;
		if (mw > mh) widthPercent = defaultAllButtonWidthPercentOfScreenWidthForLandscape;
		else widthPercent = defaultAllButtonWidthPercentOfScreenWidth;
		int buttonCount = 5;
		int bw = Math.round(mw * widthPercent);
		float widthInches = ((float) bw) * buttonCount / ((float) dpi);
		if (widthInches > maxAllButtonWidthInches) bw = Math.round(((float) dpi) * maxAllButtonWidthInches/((float) buttonCount));
		else if (widthInches < minAllButtonWidthInches) bw = Math.round(((float) dpi) * minAllButtonWidthInches/((float) buttonCount));
		if (bw * buttonCount > mw) bw = (int) Math.floor(((double) mw) / buttonCount);
		int bh = Math.round(bw * 0.8f);
	
		int x = (int) Math.round((mw - bw * buttonCount) / 2.0);
		int y = mh - (convertToPixel(15) + bh);
		solStop.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
		x += bw;
		solPause.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
		x += bw;
		solPlay.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
		x += bw;
		solFwd.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
		x += bw;
		solFastFwd.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
	}
	
	public void bringSolutionControlsToFront() {
		// The solStop check covers the time before the controls are built.
		if (playingSolution() && solStop != null) {
			solStop.bringToFront();
			solPlay.bringToFront();
			solPause.bringToFront();
			solFwd.bringToFront();
			solFastFwd.bringToFront();
		}
	}
	
	public void setupSolutionControls() {
		solutionPlayer.controlsSet = true;
		context = this.getContext();
		if (context != null) {
			solStop = new ImageButton(context);
			solStop.setSoundEffectsEnabled(sounds);
			solStop.setImageResource(R.drawable.playerstop);
			solStop.setVisibility(View.INVISIBLE);
			main.addView(solStop);
			solStop.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (solutionPlayer == null || dealing) return;
					solutionPlayer.stop(); 
					clearCards(); 
					solutionComplete();
				}
			});
			
			singleStep = false;
			
			solPause = new ImageButton(context);
			solPause.setSoundEffectsEnabled(sounds);
			solPause.setImageResource(R.drawable.playerpause);
			solPause.setVisibility(View.INVISIBLE);
			main.addView(solPause);
			// The first tap stops playback and switches to step mode with the single-step icon.
			// Later taps advance one move at a time.
			solPause.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (solutionPlayer != null && !singleStep) {
						solPause.setImageResource(R.drawable.playersinglestep);
						setSolutionButtonsColor();
						solPause.setBackgroundColor(0xFF1E90FF);
						solutionPlayer.stop();
						singleStep = true;
						solutionPlayer.setSpeed(SolutionPlayer.SPEED.STEP);
					}
					else if (solutionPlayer != null) solutionPlayer.singleStep();
				}
			});
			
			solPlay = new ImageButton(context);
			solPlay.setSoundEffectsEnabled(sounds);
			solPlay.setImageResource(R.drawable.playerplay);
			solPlay.setVisibility(View.INVISIBLE);
			main.addView(solPlay);
			solPlay.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (solutionPlayer != null) {
						// Play, Fwd and FastFwd each set a speed (SLOW, NORMAL, FAST), restart
						// playback, leave step mode and highlight their own button.
						solutionPlayer.setSpeed(SolutionPlayer.SPEED.SLOW);
						solutionPlayer.restart(); 
						setSolutionButtonsColor();
						solPlay.setBackgroundColor(0xFF1E90FF);
						solPause.setImageResource(R.drawable.playerpause);
						singleStep = false;
					}
				}
			});
			
			solFwd = new ImageButton(context);
			solFwd.setSoundEffectsEnabled(sounds);
			solFwd.setImageResource(R.drawable.playerfwd);
			solFwd.setVisibility(View.INVISIBLE);
			main.addView(solFwd);
			solFwd.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (solutionPlayer != null) {
						solutionPlayer.setSpeed(SolutionPlayer.SPEED.NORMAL);
						solutionPlayer.restart(); 
						setSolutionButtonsColor();
						solFwd.setBackgroundColor(0xFF1E90FF);
						solPause.setImageResource(R.drawable.playerpause);
						singleStep = false;
					}
				}
			});
			
			solFastFwd = new ImageButton(context);
			solFastFwd.setSoundEffectsEnabled(sounds);
			solFastFwd.setImageResource(R.drawable.playerfastfwd);
			solFastFwd.setVisibility(View.INVISIBLE);
			main.addView(solFastFwd);
			solFastFwd.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (solutionPlayer != null) {
						solutionPlayer.setSpeed(SolutionPlayer.SPEED.FAST);
						solutionPlayer.restart(); 
						setSolutionButtonsColor();
						solFastFwd.setBackgroundColor(0xFF1E90FF);
						solPause.setImageResource(R.drawable.playerpause);
						singleStep = false;
					}
				}
			});
			positionSolutionControls();
			setSolutionButtonsColor();
			solPlay.setBackgroundColor(0xFF1E90FF);

			// Score, time and move labels are blanked while a solution plays.
			timeLabel.setText("");
			movesLabel.setText("");
			scoreLabel.setText("");
		}
	}

	/**
	 * Watching the solution counts the current unfinished game as lost, once, guarded by gameOver.
	 * dealing is set so dimming and the stop button are held off during setup.
	 */
	public void playSolution() {
		clearCards();
		if (deck.solutionReady()) {
			// Playback does not start while showWinningOrienChanged is set.
			if (showWinningOrienChanged) return;
			stopHintsIfActive();
			toolbar.hide(false);
			msgLabel.setText("");
			layoutCards();
			dealing = true;
			if (!gameOver) {
				loseCurrentGame();
				gameOver = true;
			}		
			cardCount = 0;
			solutionPlayer = new SolutionPlayer(this, deck, allStacks);
			if (!solutionPlayer.controlsSet) setupSolutionControls();
			solutionPlayer.start();	
			final Map<String, String> params = new HashMap<String, String>();
			params.put("dealType", (deck.isPlayingDailyChallenge() ? "daily" : "winning"));
			params.put("suits", Integer.toString(currentSuits));
			Spider.logEvent("SMHTW", params, true);			
		}
	}

	/**
	 * Does nothing unless a solution is playing, so repeated calls are harmless. The buttons are
	 * removed and nulled, so the next playback creates fresh ones.
	 */
	public void solutionComplete() {
		if (solutionPlayer != null) {
			solutionPlayer = null;
			main.removeView(solStop);
			main.removeView(solPause);
			main.removeView(solPlay);
			main.removeView(solFwd);
			main.removeView(solFastFwd);
			solStop = null;
			solPause = null;
			solPlay = null;
			solFwd = null;
			solFastFwd = null;
			solutionMiniDeal = false;
			toolbar.toggle();
			// A daily challenge with the crown animation pending goes to the win flow. Otherwise
			// the winning deal is replayed.
			if (deck.isPlayingDailyChallenge() && Spider.appInstance != null && Spider.appInstance.showCrownGetAnimation) {
				Spider.appInstance.onWinGameFlowFinished();
			} else {
				replayWinningDeal();
			}
		}
	}
}
