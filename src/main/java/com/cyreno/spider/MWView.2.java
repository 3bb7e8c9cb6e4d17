package com.cyreno.spider;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.SFLFlurryEventQueue;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeEvent;

import java.util.ArrayList;
import java.util.Stack;

// The main game view. It is where all the action happens.
//
public class MWView extends View implements AnimationListener{
	private CardGroup movingCardGroup = null; // group of cards being moved
	protected Deck deck;				 // deck of cards
	public ImageManager imageManager;
	public Card cards[];
	private Tableau tableaus[];		 // array of pointers to the 10 tableau piles
	private Foundation foundations[]; // array of pointers to the 8 foundation piles
	private Stock stock[];	               // the stock piles
	private CardStack allStacks[];			// array of pointers to all 23 piles
	private ArrayList<Stack<HintMove>> extraHintMoves;
	public boolean useNewAnimationsAndSounds;
	private int tapdaqAdCount;
	public static boolean dealing;		// true while a deal is in progress
	private Tableau ts = null;			 // pointer to a tableau pile
	private SoundPool soundPool;			// sound pool for game sounds
	private boolean soundsLoaded;

	private boolean newSoundsLoaded;
	private int moved;
	private int cardDealNum;			  // number of current card to deal
	public int stockDealCardsLeft;
	public int cardW, mw, mh;
	public static int heightPixels, widthPixels;
	int tsNum;
	private Handler handler;
	private SolutionPlayer solutionPlayer;
	private boolean solutionPlayerRotated;
	private boolean singleStep;
	ImageButton solFastFwd;
	ImageButton solFwd;
	ImageButton solPause;
	ImageButton solPlay;
	ImageButton solStop;
	public static Spider activity;
    private Score score;
    public static Toolbar toolbar;
    private ViewGroup toolbarLayout;
    private boolean placedLeaderboard = false;
    public boolean placedLeaderboardIneligibleNotify = false;
    private Boolean HW_ACCELERATION_ENABLED;
    private CrossPromoTray crossPromoTray;
    public int dpi;						// pixels per inch of screen
    private float density;				// dpi / 160
    public Resources resources;
    private ViewGroup main;
	private TextView movesLabel;
	private TextView timeLabel;
	private TextView scoreLabel;
	private static float labelTextSize;
	private static boolean delaySettingsMapSetup = true;
    private TextView msgLabel;
    private TextView hintLabel;
    private ObjectAnimator hintLabelAnimator;
    private String moveString;
    private String timeString;
    private String scoreString;
    private long gameTimeStarted;
    private long gameTimeElapsed;
    private Handler timeHandler;
    private boolean timeMoves;
    private boolean gameOver;
	private int moves;
	private Stack<Move> undos;
	private Stack<HintMove> hintMoves;
	private int hintNum;
	private int numHintTapsInARow;
	private int numStocksLeft;
	private int offsetX;
	private int offsetY;
	private int prevX;
	private int prevY;
	private int tolerance;
	private CharSequence[] playItems;
	private boolean reopenDealMenu;

    AlertDialog newSettingsDialog;
    AlertDialog postManyAnimations;
    public int scoring;
    public DailyChallengeEvent currentDailyChallengeEvent;
	private boolean hintsActive;
	public boolean autoHintsActive;
	private boolean timerStarted;					//True if timer started
	public boolean showWinningOrienChanged;
	
	public boolean showDimming;
    private boolean orientationChanged;
    private String pendingDailyChallengeToastToShow;
	
	public static int numSuits;	
	public static int currentSuits;		
	public Statistics stats;
	private Handler autoHintsHandler;
	
		
	public boolean sounds;
	public boolean rightHand;
	public boolean useAutoHints;
	private int orientation;
	private String uuid;

	private boolean stockHidden = false;	//Stock is hidden
	public boolean stockDeal;				//tap on stock to do stockdeal
	public boolean solutionMiniDeal;
	public boolean replayed;
	private boolean tapMove;
	
    private MediaPlayer oldShuffleSound, newDealSound, shuffleSound;
	private int undoSound, minidealSound, foundationSound, tapMoveSound, victorySound, shakeSound;
	private boolean loadingSounds = false;
	private boolean avoidLoadingCustomBackground = false;
	private int cardBackIndex, backgroundIndex;
	private WinningAnimation winAnim;
	private int congratsTime = 0;
	private Drawable redGlowDrawable;
    private boolean paused;
	private boolean replay;			                //indicates if player pressed replay
   
    private AlertDialog alertReplay = null;         // Replay game dialog
    /**
     * Restores the hidden-stock state and reverses the mini-deal score. It then drops any further
     * pending copies of itself from handler.
     */
    private Runnable StockHiddenUndoTask = new Runnable(){
        public void run()
        {
            stockHidden();			//Prepare stockHidden again
            Score.undoMiniDeal();
            try
            {
                handler.removeCallbacks(StockHiddenUndoTask);
            }
            catch(Exception e){ }
        }
    };
    private AlertDialog askDealAlert = null;
    /**
     * Deals one card, then reposts itself every 11 ms until cardDealNum reaches 104. A full deal
     * of 104 cards is about 1144 ms plus the time each dealAction takes.
     */
    private Runnable DealTask = new Runnable(){
        public void run()
        {
            // stop once all 104 cards are dealt, otherwise deal the next card
            if (cardDealNum >= 104) {
                try {
                    handler.removeCallbacks(DealTask);
                }
                catch(Exception e){ }
                // if auto hints active, they should be re-enabled now
                resetAutoHintTimer();
            }
            else {
                dealAction();
                handler.postDelayed(DealTask, 11);
            }
        }
    };
    private Runnable StockDealTask = new Runnable(){
        public void run()
        {
            addToTableau();
        }
    };
	
	// routine that gets called every second to update timer label
    private Handler cleanupHandler;
    private boolean completing;
    /**
     * Reposts itself every 1000 ms while the game runs. Once gameOver is set it stops and sets
     * timeHandler to null, so a restart needs a new Handler before this task is posted again.
     */
    private Runnable TimerTask = new Runnable(){
		public void run()
		{
            if (!gameOver) {
                updateTimeLabel();
                // if a card has already been moved, update the score label
                if (gameTimeStarted != 0)
                    updateScoreLabel();
                timeHandler.postDelayed(TimerTask, 1000);
            }
            else {
                try {
                    timeHandler.removeCallbacks(TimerTask);
                }
                catch(Exception e){ }
                timeHandler = null;
            }
		}
	};
	
	// undo the last move
	private Runnable UndoTimerTask = new Runnable(){
		public void run()
		{
            undo(false);
		}
	};
	
	// runs the found-moves check once
	private boolean mtfOccurring;
	private boolean movedTooFar;
	
	private Runnable MTFTimerTask = new Runnable(){
		public void run()
		{
			checkForFoundMoves();
               try {
                       handler.removeCallbacks(MTFTimerTask);
               }
               catch(Exception e){ }

		}
	};

    private Runnable CheckGameOverTask = new Runnable(){
        public void run()
        {
            checkGameOver();
        }
    };
	
	// routine that gets called by auto-complete animation
	private Runnable cleanupTask = new Runnable(){
		public void run()
		{
			int		i;
			Card	c;
			
			// go through all ten tableau piles and move
			// the last card to a foundation
			for (i = 0; i < 10; i++)
			{
				c = tableaus[i].getLastCard();
				
				if (c != null)
				{
					for (int j = 0; j < 8; j++) {
						// Only the last card of each tableau is tried, and only one card moves per
						// run. After the first successful add the task reposts itself in 150 ms
						// and returns, so each run scans again from tableau 0.
						if (foundations[j].add(new CardGroup(c), true))
						{
							incMoves();
							cleanupHandler.postDelayed(cleanupTask, 150);
							return;
						}
					}
				}
			}
			
			// Reached only when no tableau's last card fits any foundation, which ends the
			// auto-complete. completing is cleared below, which lets AutoHintStartTask run again.
			for (i = 0; i < 8; i++)
				foundations[i].repaint();
			
			// game is finally over
			checkGameOver();

            try {
                cleanupHandler.removeCallbacks(cleanupTask);
            }
            catch(Exception e){ }

            cleanupHandler = null;
			completing = false;
		}
	};

	// arrays used to display hints, number of moves available and whether
	// or not a card is movable
	private int[] topCard = new int[10];
	private int[] botCard = new int[10];
	private int[] movCount = new int[10];
	private int[] cardSuit = new int[10];

	private long debugLastHintTime = 0;
	// shows the hint moves one at a time, at most 5
	private Runnable HintTimerTask = new Runnable(){
		public void run()
		{
			if (hintNum > 0)
			{
                // hintNum - 1 is the hint shown on the previous run. The size check avoids reading
                // past hintMoves if it was cleared in between.
                if ((hintMoves.size() > (hintNum - 1))) {   // remove the previous hint
                    HintMove phm = hintMoves.get(hintNum - 1);
                    phm.remove(main);
                }
			}
			
			if (hintMoves.size() <= hintNum)  // end of hints
			{
                hintsActive = false;
                resetAutoHintTimer();
                try {
                    handler.removeCallbacks(HintTimerTask);
                }
                catch(Exception e){ }
			}
			else if (hintNum >= 5)  // only show 5 hints
			{
                hintsActive = false;
                resetAutoHintTimer();
                try {
                    handler.removeCallbacks(HintTimerTask);
                }
                catch(Exception e){ }

                // After five hints the rest are not shown. Hints from hintNum onward may still
                // hold animations, so each one is removed below.
                displayHintMessage(resources.getString(R.string.toomanymoves), 1300, true);

                // Make sure all animations are removed
				for (int i = hintNum; i < hintMoves.size(); i++) {
                    HintMove hm = hintMoves.get(i);
                    hm.remove(main);
				}
			}
			else
			{
                resetAutoHintTimer();
                HintMove hm = hintMoves.get(hintNum);
                showMove(hm);
			}
		}
	};
    // hides the hint text
    private Runnable HintTextTask = new Runnable(){
        public void run()
        {
            // ObjectAnimator, which HintTextFadeTask uses, exists only from API 11. Older systems
            // clear the text instead.
            if (Build.VERSION.SDK_INT >= 11)
            {
                fadeOutHintText(false);
            }
            else    // OS didn't support fade out, so remove text
            {
                hintLabel.setText("");
            }
            try {
                handler.removeCallbacks(HintTextTask);
            }
            catch(Exception e){ }

        }
    };
    private Runnable HintTextFadeTask = new Runnable(){
        public void run()
        {
            // Only alpha is animated to 0. The label keeps its text.
            hintLabelAnimator = ObjectAnimator.ofFloat(hintLabel, "alpha", 0);
            hintLabelAnimator.setDuration(200);   // quick fadeout
            hintLabelAnimator.start();
        }
    };

	private Runnable AutoHintStartTask = new Runnable(){
		public void run()
		{
            // don't try to show auto hints if the user turned them off, hints are already active, game over, paused, if the game is dealing or completing
            if (useAutoHints && !autoHintsActive && !hintsActive && !gameOver && !dealing && !completing && !Spider.isPaused()) {
                try {
                    // if an ad showed recently, delay the start by 15 seconds minus the time since the last ad
                    if (Spider.appInstance != null && Spider.appInstance.adControl != null) {

                        // Waits until 15 s have passed since the last ad. For example, an ad 4000
                        // ms ago reposts the task after 11000 ms. All the start conditions above
                        // are checked again when it reruns.
                        int millisFromLastAd = (int) (SystemClock.uptimeMillis() - Spider.appInstance.adControl.getLastAdTime());
                        if (millisFromLastAd < 15000) {
                            autoHintsHandler.postDelayed(AutoHintStartTask, 15000 - millisFromLastAd);
                            return;
                        }
                    }

                    stopHintsIfActive();  // no auto hints while hints are active
                    HintMove autoHint1 = null;
                    // Cleared so that only moves found now are considered. Index 0 of the result
                    // becomes the auto hint.
                    hintMoves.clear();

                    findAllTableauMoves();
                    if (hintMoves.size() > 0)
                        autoHint1 = hintMoves.get(0);
                    else {
                        findAdditionalMoves(true);  // search for additional moves that include those using the stock (don't show msg if no moves - we're just autohinting)
                        if (hintMoves.size() > 0)
                            autoHint1 = hintMoves.get(0);
                    }

                    if (autoHint1 != null) {
                        autoHint1.animateGlowOnly(true);
                        autoHint1.cards[0].autoHint = true;
                    }

                    // Set even when no move was found, so later runs of this task do nothing until
                    // autoHintsActive is cleared.
                    autoHintsActive = true;
                    // always bring toolbar to front when autoHint shows
                    toolbarLayout.bringToFront();
                    if (crossPromoTray != null) {
                        crossPromoTray.bringToFront();
                    }
                }
                catch(Throwable e) {}
            }
		}
		
	};

    public MWNativeAdsManager nativeAdsManager;
	
	// Particle properties
	private ArrayList<ImageView> spadeParticles;
	private ArrayList<ImageView> heartParticles;
	private Drawable spadeParticleDrawable;
	private Drawable heartParticleDrawable;
	private final int MAX_PARTICLES_PER_BURST = 20;
	private final int MIN_ARCSIZE = 5, MAX_ARCSIZE = 20;
	private final int MIN_DISTANCE = 20, MAX_DISTANCE = 40;
	private final int MIN_DURATION = 900, MAX_DURATION = 1400;
	private final float MIN_SCALE = 0.9f, MAX_SCALE = 1.9f;
	private boolean particlesAndGlowsLoaded = false;
	private boolean shownDailyNoMoreMovesPromptThisDeal = false;
	String winText;

	public MWView(Context context, AttributeSet attrs) {
    	super(context, attrs);
	}
 	

	private void loadStrings()
	{
		moveString = resources.getString(R.string.movesLabel);
		timeString = resources.getString(R.string.timeLabel);
		scoreString = resources.getString(R.string.scoreLabel);
	}
	

	private float convertToDp(float pixel) {
		return pixel / density;
	}
	
	/**
	 * Rounds to the nearest pixel. For example, 10 dp at density 2.75 is 27.5, which becomes 28.
	 */
	private int convertToPixel(float dp) {
		return Math.round(dp * density);
	}
	
	// set up the main view, its piles, cards and labels
	public void setMain(ViewGroup v, int cw, int ch, Spider act) {
		Context context = getContext();
    	main = v;
    	activity = act;
    	cardW = cw;
    	DisplayMetrics metrics = new DisplayMetrics();
        
    	// get pixel and dpi dimensions of the device
    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	//get DPI
    	dpi = metrics.densityDpi;

    	// densityDpi / 160 is the dp-to-pixel scale. For example, 480 dpi gives 3.0, so 1 dp is 3
    	// px.
    	density = dpi / 160f;

    	heightPixels = metrics.heightPixels;
    	widthPixels = metrics.widthPixels;
    	    	
    	dealing = false;
    	stockDealCardsLeft = 0;
    	timerStarted = false; //Timer not started until a card has moved
    	
    	solutionPlayerRotated = true;  // initialize solution player as rotated
    	singleStep = false;
    	showWinningOrienChanged = false;
      
    	resources = context.getResources();

    	loadStrings();
    	
		// Add Score View
		score = new Score(activity);


		// At most 8 sounds play at once. A source quality of 0 is the default.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

		loadSettings(); // Load the shared preferences stored on the user's system.
        DailyCalendar.loadSettings();
       autoHintsHandler = new Handler();
        aliasChanged();   // in case user set alias from last login

        stats = new Statistics(Spider.settings);
        stats.setSounds(sounds);

		// Starts as over, so the timer and auto hints stay idle until loadGame sets up a game. If
		// it is still true after loadGame, the play button flashes below.
		gameOver = true;   // at load time, the game is over, until they play
		
    	imageManager = new ImageManager(context, cardW, ch, backgroundIndex, cardBackIndex);

        setupLayerType();

    	// initialize background image from saved state
        updateBackground();
    	
    	undos = new Stack<Move>();
        hintMoves = new Stack<HintMove>();
        // Always three stacks, all created here.
        extraHintMoves = new ArrayList<Stack<HintMove>>();
        extraHintMoves.add(new Stack<HintMove>());
        extraHintMoves.add(new Stack<HintMove>());
        extraHintMoves.add(new Stack<HintMove>());
        hintNum = 0;
        hintsActive = false;
    	stockDeal = false;
    	
    	deck = new Deck(context, imageManager, numSuits, activity);  // pass in current number of suits
    	currentSuits = deck.getSuitNum();

    	cards = deck.getCards();

		// Pile index layout is 0-9 tableaus, 10-17 foundations and 18-22 stocks. Each pile gets
		// its index in its constructor, so these ranges must stay in step with the loops below.
		allStacks = new CardStack[23]; // array of pointers to all 23 piles

    	foundations = new Foundation[8]; // array of pointers to the 8 foundation piles
    	for (int i = 0; i < 8; i++) {
			foundations[i] = new Foundation(getContext(), imageManager, 10+i, undos);
			allStacks[10+i] = foundations[i];
			main.addView(foundations[i]);
    	}
    	tableaus = new Tableau[10]; // array of pointers to the 10 tableau piles
    	for (int i = 0; i < 10; i++) {
		tableaus[i] = new Tableau(getContext(), imageManager, 0+i,undos);
		allStacks[0+i] = tableaus[i];
		main.addView(tableaus[i]);
     	}

    	stock = new Stock[5]; // the stock piles
        for (int i = 0; i < 5; i++) {
             stock[i] = new Stock(getContext(), imageManager, 18 + i, undos);
             allStacks[18 + i] = stock[i];
             main.addView(stock[i]);
        }


    	// Cards are added after all piles, so they draw above them. Each starts at 0,0 with a
    	// 43x64 layout.
    	for (int i = 0; i < 104; i++)
    		main.addView(cards[i], new AbsoluteLayout.LayoutParams(0, 0, 43, 64));
    	
    	movesLabel = (TextView)main.findViewById(R.id.moves);
    	timeLabel = (TextView)main.findViewById(R.id.time);
    	scoreLabel = (TextView)main.findViewById(R.id.score);
        msgLabel = (TextView)main.findViewById(R.id.msg);
        hintLabel = (TextView)main.findViewById(R.id.hint);
        // Label size is 5% of the shorter screen side in dp, capped at 23. For example, 1080 px at
        // density 3 is 360 dp, giving 18.
        labelTextSize = Math.min(convertToDp(Math.min(MWView.heightPixels, MWView.widthPixels)) * 0.05f, 23.0f);
        movesLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
        timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
        scoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
        msgLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize*1.4f);
        hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize*1.2f);
        movesLabel.setTextColor(Color.WHITE);
        timeLabel.setTextColor(Color.WHITE);
        scoreLabel.setTextColor(Color.WHITE);
        // Shadow sizes are scaled by density, so they look the same on every screen.
        float textShadowRadius = 0.75f * density, textShadowDx = 1.25f * density, textShadowDy = 1.25f * density;
        int textShadowColor = Color.argb(255, 0, 0, 0);
        movesLabel.setShadowLayer(textShadowRadius, textShadowDx, textShadowDy, textShadowColor);
        timeLabel.setShadowLayer(textShadowRadius, textShadowDx, textShadowDy, textShadowColor);
        scoreLabel.setShadowLayer(textShadowRadius, textShadowDx, textShadowDy, textShadowColor);

        // use the app's width and height if mw or mh is not set yet
    	if (mw == 0 || mh == 0)
    	{
    		// mw and mh hold the app size only for the steps between here and the reset below.
    		mw = Spider.width;
    		mh = Spider.height;
    	}

        ABTestCrossPromoTapdaq.initialize();

        initCrossPromo();

        if (shouldUseTapdaqCrossPromo()) {
            initTapdaqCrossPromo();
        }

		toolbarLayout = (ViewGroup)main.findViewById(R.id.toolbar);
		toolbar = new Toolbar(context, toolbarLayout, activity.getWindowManager().getDefaultDisplay().getHeight(), activity.getWindowManager().getDefaultDisplay().getWidth(), activity, this, dpi);
		// Trigger the sounds loading and update toolbar images and UI elements.
		toolbar.setSounds(sounds);
		if (deck.playingAWinner) {
			toolbar.showWinningOrDailyButton(deck.isPlayingDailyChallenge());
		}
        toolbar.show(false);

        if(CrossPromo.instance().isTrayEnabled() && CrossPromo.instance().getTrayButtons().size() > 0) {
            crossPromoTray = new CrossPromoTray(main);
            showCrossPromoBadge();
        }

		// reset mw and mh to 0 so they read as not yet set
    	mw = 0;
    	mh = 0;

    	loadGame(); // Call the loadGame to start the game


    	//Draw all the cards
		dimCards();
		invalidate();

		currentDailyChallengeEvent = new DailyChallengeEvent();

        // Only the first prompt that applies in this chain is shown at startup. The
        // background/card back reminder is checked only when no cross-promo message was shown.
        if (shouldShowPrivacyPolicyUpdate()) {
            showPrivacyPolicyUpdate();
        }
        else if (shouldShowUpdateVersionPrompt()) {
            showUpdateVersionPrompt();
        }
        else if(!Spider.isNewInstall && Spider.settings.getBoolean("CardHighlightingMessage", true))
		{
			showCardHighlightingMessage();
		}
        else if (shouldShowNewFeatureBox()) {
            showNewFeatureBoxMessage();
        }
        else if (shouldShowDailyChallengeEventMessage()) {
            showDailyChallengeEventMessage();
        }
        else if (!CrossPromoAppMessage.showCrossPromoMessageIfNeeded())
        {
            showHolidayThemeMessageIfNeeded();
            if (isReminderScheduledAndReady("BgCbReminder"))
            {
                showBackgroundCardBackReminderMessage();
            }
        }

        if (gameOver)
        {
            toolbar.startFlashingPlayButton();
            showDailyChallengeReminder();
        }

        // wait 10 seconds after the initial setup before setting up the settings maps and sending the settings events
        postDelayed(new Runnable()
        {
            @Override
            public void run() {
                delaySettingsMapSetup = false;
                updateSettingsMaps();
                sendUserSettingsEvents();
                Spider.uploadPendingTreasureDataEvents();
            }

        }, 10 * Shared.MILLIS_IN_A_SECOND);

        // send any queued Flurry events after initial start up
        SFLFlurryEventQueue.sendQueuedEvents();

        nativeAdsManager = new MWNativeAdsManager();
        nativeAdsManager.checkAdParams();
    }
	
	// sets the view's layer type and records whether hardware acceleration is on
	private void setupLayerType() {
        // setLayerType and isHardwareAccelerated need API 11. The flag is read after the layer
        // type is set, and also when setting it threw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                if (Spider.appInstance.isTV())
                {
                    // use a software layer on TV devices
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                else {
                    setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }
            catch (Throwable t) {
                // ignore exception
            }

            HW_ACCELERATION_ENABLED = isHardwareAccelerated();
        }
        else {
            HW_ACCELERATION_ENABLED = false;
        }
    }

    /**
     * Replaces stats with a copy reloaded from settings. The sound flag must be applied to the new
     * instance again.
     */
    public void refreshStats() {
        stats = new Statistics(Spider.settings);
        stats.setSounds(sounds);
    }


	// draw message on screen
	private void setMsg(String msg) {
		Paint p = new Paint();
		p.setTextSize(msgLabel.getTextSize());
		// Left edge that centers the text within mw. It is clamped to 0 when the text is wider
		// than mw.
		float msgx = mw / 2 - p.measureText(msg) / 2;
		
		if (msgx < 0)
			msgx = 0;

		msgLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(mw - (int)msgx, ViewGroup.LayoutParams.WRAP_CONTENT, (int)msgx / 2, mh / 2 - (int)msgLabel.getTextSize()));
		msgLabel.setText(msg);
		msgLabel.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	
	// sets orientation of view to landscape or portrait
	private void setOrientation() {
		// Small screens keep whatever orientation the activity already has.
		if (!Spider.smallScreen && activity != null)
			activity.setRequestedOrientation(getDesiredOrientationFlags(orientation));

	}

	// verify the game is running in the specified orientation
	private void verifyOrientationIsSet() {
		// Requests the orientation only when it differs, so repeated calls do not request it
		// again.
		if (Spider.appInstance != null && Spider.appInstance.getRequestedOrientation() != getDesiredOrientationFlags(orientation)) {
			setOrientation();
		}
	}
}
