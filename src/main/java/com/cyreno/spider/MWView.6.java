package com.cyreno.spider;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.dailychallenge.DailyChallengePrompt;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;
import com.cyreno.sfl.dailychallenge.DailyStyleTutorial;
import com.cyreno.sfl.dailychallenge.DailyToast;
import java.util.Stack;

public class MWView extends View  implements AnimationListener {

	private int backgroundIndex;
	public ImageManager imageManager;
	private SolutionPlayer solutionPlayer;

	private boolean solutionPlayerRotated;
	private Stack <Move> undos;
	private int moves;
	public static int currentSuits;
	public int cardW;
	public int mw, mh;



	public static boolean dealing = false;

	private int cardCount;

	private int cardDealNum;

	public static Toolbar toolbar;

	private String moveString;


	private boolean timeMoves;

	private String scoreString;
	private CrossPromoTray crossPromoTray;



	private TextView scoreLabel;
	private TextView timeLabel;
	private TextView movesLabel;
	private TextView msgLabel;
	public boolean rightHand;

	public Card[] cards;
	private Tableau[] tableaus;
	private Foundation[] foundations;
	private Stock[] stock;

	private CardStack[] allStacks;
	private ViewGroup toolbarLayout;
	private boolean stockHidden = false;


	private Handler handler;
	private WinningAnimation winAnim;
	public boolean showWinningOrienChanged;

	private boolean orientationChanged;

	public boolean useNewAnimationsAndSounds;
	private int numStocksLeft;
	public boolean stockDeal;
	public int stockDealCardsLeft;
	private boolean mtfOccurring;
	public boolean solutionMiniDeal;
	private boolean singleStep;
	public static int widthPixels;
	public static int heightPixels;

	private int tolerance;

	ImageButton solPause;
	ImageButton solStop;
	ImageButton solPlay;
	ImageButton solFwd;
	ImageButton solFastFwd;

	private boolean avoidLoadingCustomBackground = false;

	protected Deck deck;

	public Statistics stats;
	private Score score;

	private int numHintTapsInARow;

	public void resetMsg()
	{

		setMsg("");
	}

	private void updateScoreLabel()
	{
		try{
			if(Score.getScoring() > 0)
			{
				if(Score.score > 99999)
				{
					scoreLabel.setText(scoreString + " -----");
				}
				else
					scoreLabel.setText(scoreString + " " + Score.score);
			}
			else
			{
				//set empty label
				scoreLabel.setText(" ");
			}
		}catch(Throwable t){}



	}

	private void updateScoreLabel(int time)
	{
		try{
			if(Score.getScoring() > 0)
			{
				// The end score is computed whether or not scoring is shown, so the score is kept
				// up to date either way.
				score.endGame(time, moves,currentSuits);


				if(Score.score > 99999)
				{
					scoreLabel.setText(scoreString + " -----");
				}
				else
					scoreLabel.setText(scoreString + " " + Score.score);
			}
			else
			{
				score.endGame(time, moves,currentSuits);
				scoreLabel.setText(" ");
			}
		}
		catch(Throwable t){}
	}


	private void layoutCards()
	{
		int x, y;

		cardDealNum = 0;

		if(Spider.landscape)
		{
			x = (Spider.width / 2) - (Spider.cardW / 2);
			y =(Spider.height * 2) / 3;

		}
		else
		{
			x = (Spider.width / 2) - (Spider.cardW / 2);
			y = (Spider.height / 2);
		}
		deck.stack(x, y);

		// Only the first 54 cards, the ones bound for the tableaus, are hidden before the deal
		// starts.
		for(int i = 0; i < 54; i++)
			cards[i].setVisibility(View.INVISIBLE);

		// Five stock piles of ten cards each hold the 50 cards left after the 54 tableau cards.
		numStocksLeft = 5;
		undos.clear();

		if(handler == null)
			handler = new Handler();
		// The deal is driven by DealTask, starting 11 ms after the deck is stacked.
		handler.postDelayed(DealTask, 11);

	}





	private void dealAction()
	{
		int x;
		int y;
		int newY;
		int suit;
		int rank;
		int tNum;

		// The first 54 cards go one per call, round-robin over the ten columns. 54 = 5×10 + 4, so
		// columns 0–3 get six cards and columns 4–9 get five.
		if(cardDealNum < 54)
		{

			tNum = cardDealNum % 10;
			cards[cardDealNum].setVisibility(View.VISIBLE);
			cards[cardDealNum].setShowFront(false);
			cards[cardDealNum].notifyWhenAnimateFinish(this);

			suit =  cards[cardDealNum].getSuit();
			rank =  cards[cardDealNum].getRank();
			// The Y position is read before the card is added, so it is the slot the new card will
			// take.
			newY =  tableaus[tNum].newCardY(suit, rank);

			tableaus[tNum].add(cards[cardDealNum]);

			x = tableaus[tNum].getStackX();
			y = newY;

			cards[cardDealNum].animateToDest(x, y);

			// Brings the up to four previously dealt cards forward again after the current card is
			// animated; the guard skips negative indexes at the start.
			for(int i = 1; i <= 4; i++)
			{
				if(cardDealNum >= i)
					cards[cardDealNum - i].bringToFront();
			}

			cardDealNum++;
		}
		else if(cardDealNum < 104)
		{
			// Each call past card 54 moves a whole group of ten into one stock pile. For example,
			// cards 64–73 give (64-54)/10 = 1, so they go to stock 1.
			for(int i = 0; i < 10; i++)
			{
				int stockNum = (cardDealNum - 54) / 10;

				stock[stockNum].addFromDeal(cards[cardDealNum]);

				cards[cardDealNum].animateToDest(stock[stockNum].getStackX(), stock[stockNum].getStackY());
				cards[cardDealNum].notifyWhenAnimateFinish(this);

				cardDealNum++;
			}
			for(int i = 0; i < 5; i++)
			{
				if(stock[i].getLastCard() != null)
					stock[i].getLastCard().bringToFront();
			}

		}

	}


	private void refresh()
	{
		for(int i = 0; i < allStacks.length; i++)
			allStacks[i].refreshLocation();
	}


	@Override
	public void animationFinished(final Card c) {

		// cardCount counts finished deal animations. It is not cardDealNum, so the deal is only
		// over once all 104 have landed.
		if(dealing)
		{
			cardCount++;
			c.notifyWhenAnimateFinish(null);

			// Finished counts 45–54 are the last ten tableau cards, one per column, when they land
			// in deal order. The old animation style flips them face up here.
			if(cardCount >= 45 && cardCount <=54 && !useNewAnimationsAndSounds)
				c.setShowFront(true);


			if(cardCount >= 104)
			{
				if(useNewAnimationsAndSounds)
				{
					int i;
					for (i = 0; i < 10; i++)
					{
						// Relies on the first ten entries of allStacks being the tableau columns.
						// Each top card flips 35 ms after the previous one.
						CardStack s = allStacks[0+i];
						Card c2 = s.getLastCard();
						c2.setShowFrontAnimate(true, ((int)i * 35));

					}
				}
				stockHidden();

				if(toolbar.visible)
					toolbarLayout.bringToFront();

				MWView.dealing = false;

				dimCards();

				if(solutionPlayerRotated && solutionPlayer != null)
				{
					if(!singleStep)
						solutionPlayer.restart();
					solPause.setVisibility(View.VISIBLE);
					solStop.setVisibility(View.VISIBLE);
					solPlay.setVisibility(View.VISIBLE);
					solFwd.setVisibility(View.VISIBLE);
					solFastFwd.setVisibility(View.VISIBLE);
				}


				if(orientationChanged)
				{
					orientationChanged = false;
					refresh();

				}

			}



		}
		else if(stockDeal)
		{
			c.notifyWhenAnimateFinish(null);

			if(handler == null)
				handler = new Handler();

			if(c.getStack() != null && c.getStack() instanceof Tableau)
			{
				float time = 400;
				c.setShowFrontAnimate(true, (long) time);
				c.getStack().repaint();
				// Computed before the decrement below. With 10 cards left this gives column 0, and
				// with 1 left it gives column 9.
				final int tabIndex = 10 - stockDealCardsLeft;
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						// Dimming waits the same 400 ms as the flip, so it sees the face-up card.
						dimTableau(tabIndex);

					}
				}, (long) time);
			}



			stockDealCardsLeft--;
			if(stockDealCardsLeft <= 0)
			{
				if(useNewAnimationsAndSounds)
				{
					// With the new animations, stockDeal stays true until the 400 ms flips are
					// done.
					handler.postDelayed(new Runnable(){
						@Override
						public void run()
						{
							stockDeal = false;
						}
					}, (long) 400);
				}
				else
					stockDeal = false;

				startMTFTimer();

			}
		}
		else if(mtfOccurring && c.getRank() == 13)
		{
			//mtf king landed
			if(useNewAnimationsAndSounds)
			{
                Card.curveType = Card.curveType.nextInRotation();
                if(!isGameOver()){
                    try
                    {
                        makeGlowBehindCard(c);
                        generateParticleBurst(c);
                    }
                    catch(Throwable t) {}
                }
			}
			dimCards();

			mtfOccurring = false;
		}
		else if(solutionMiniDeal)
		{
			c.notifyWhenAnimateFinish(null);

			if(c.getStack() != null && c.getStack() instanceof Tableau)
			{
				c.setShowFront(true);
				c.getStack().repaint();
			}

			stockDealCardsLeft--;
			if(stockDealCardsLeft <= 0)
			{
				solutionMiniDeal = false;
			}
		}
		else if(c != null && c.hint && !c.autoHint)
		{


			c.hint = false;
			if(handler == null)
				handler = new Handler();

			// The hint text length is only set on versions before Honeycomb.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				setHintTextLength(650);

			handler.postDelayed(HintTimerTask, 650);

		}
		else if(c != null && c.autoHint)
		{
			c.autoHint = false;
		}

	}


	private void finishDeal()
	{
		playDealSound();
		layoutCards();
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if(w > h)
		{
			Spider.landscape = true;

			// Keeps widthPixels as the longer side in landscape and heightPixels as the longer
			// side in portrait.
			if(heightPixels > widthPixels)
			{
				int temp = heightPixels;
				heightPixels = widthPixels;
				widthPixels = temp;
			}
		}
		else
		{
			Spider.landscape = false;
			if(widthPixels > heightPixels)
			{
				int temp = heightPixels;
				heightPixels = widthPixels;
				widthPixels = temp;
			}

		}

		Spider.width = w;
		Spider.height = h;

		// Spider.width and height are updated even when the labels are not built yet; the rest of
		// the layout needs them.
		if(msgLabel == null)
			return;

		Spider.animationManager.stopAnimations();

		if(solutionPlayer != null)
		{
			solutionPlayer.stop();
			solutionPlayerRotated = false;
		}

		if(dealing)
			orientationChanged = true;

		mw = w;
		mh = h;
		changeCardSize();

		if(dealing) //reset pos if in deal
		{
			for(Card c : deck.getCards())
			{
				// During a deal, only cards still on the deck spot are moved. Landscape puts the
				// deck at 2/3 of the height and portrait at 1/2, so each old spot maps to the spot
				// for the other orientation.
				if(c.getCardY() == ((oldh * 2) / 3))
					c.setLocation((w / 2) - (Spider.cardW / 2), (h / 2));
				else if(c.getCardY() == (oldh / 2))
					c.setLocation((w / 2) - (Spider.cardW / 2), ((h * 2) / 3));

			}
		}



		// Tolerance is 3% of the shorter side, capped at 20 px. For example, 480 gives 14, and
		// 1080 gives 32, which is capped to 20.
		if(mw > mh)
		{
			tolerance = (mh * 3) / 100;

		}
		else
		{
			tolerance =(mw * 3) / 100;

		}


		//Maximum tolerance is 20 px
		if(tolerance > 20)
			tolerance = 20;


		Log.d("Spider.MWView", "w=" + w + " h=" + h + " oldw=" + oldw + " oldh=" + oldh + " tolerance=" + tolerance);


		Paint p = new Paint();
		p.setTextSize(msgLabel.getTextSize());
		//message label
		float msgx = (mw / 2) - (p.measureText(msgLabel.getText().toString()) / 2);
		if(msgx < 0)msgx = 0;

		int tCardGap = 0;
		int fCardGap = 0;
		int	sCardGap = 0;
		int fLocX, sLocX, tLocX;
		int fLocY, sLocY, tLocY;
		int	labelY;
		int timeX, scoreX, movesX;

		if(h > w)
		{
			fLocY = (int)((3 * this.movesLabel.getTextSize()) / 2.0f);
			tLocY = ((fLocY * 3) / 2)+ this.foundations[0].getH();
			sLocY = fLocY;
			// Ten columns with eleven equal gaps. For example, mw=1080 and card width 96 give a
			// gap of (1080-960)/11 = 10 and a first column at (1080-960-90)/2 = 15.
			tCardGap = ((mw - (this.tableaus[0].getW() * 10)) / 11);
			// Foundations overlap by a third of a card width and stock piles by half, both left to
			// right.
			fCardGap = this.foundations[0].getW() / 3;
			sCardGap = this.stock[0].getW() / 2;
			tLocX = ((mw - (this.tableaus[0].getW() * 10) - (tCardGap * 9)) / 2);

			if(rightHand)
			{
				fLocX = tLocX;
				sLocX = (mw + tCardGap) / 2;
			}
			else
			{
				fLocX = (mw + tCardGap) / 2;
				sLocX = tLocX;
			}

			labelY = 0;
			scoreX = Math.max(tCardGap, tLocX);
			timeX = mw / 3;
			movesX = (mw*2)/3;


			for(int i = 0; i < 8; i++)
			{
				foundations[i].setLocation(fLocX, fLocY);
				foundations[i].invalidate();
				fLocX += fCardGap;
			}
			for(int i = 0; i < 10; i++)
			{
				tableaus[i].setLocation(tLocX, tLocY);
				tableaus[i].invalidate();
				tLocX += this.tableaus[i].getW() + tCardGap;
			}
			for(int i = 0; i < 5; i++)
			{
				stock[i].setLocation(sLocX, sLocY);
				stock[i].invalidate();
				sLocX += sCardGap;
			}

			this.scoreLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, scoreX, labelY));
			this.timeLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, timeX, labelY));
			this.movesLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, movesX, labelY));



		}
		else
		{
			fLocY = convertToPixel(10);
			int tableuOffset;
			if(Spider.settings.getBoolean("LandscapeOffset", false))
            {
                tableuOffset = 20;
            }
			else
            {
                tableuOffset = 2;
            }


			tLocY = convertToPixel(tableuOffset);

			sLocY = mh /2;
			// Landscape reserves an eleventh card width for the foundation and stock column.
			tCardGap = ((mw - (this.tableaus[0].getW() * 11)) / 12);
			if(tCardGap < convertToPixel(3))
			{
				// If the gap is under 3, only a third of that extra width is kept and the stock is
				// marked hidden. The product is evaluated before dividing by 3.
				tCardGap = ((mw - (this.tableaus[0].getW() * 31/3)) / 12);
				stockHidden = true;
			}


			// In landscape, foundations step down by a quarter of a card height and stock piles by
			// a sixth.
			fCardGap = this.foundations[0].getH() / 4;

			if(rightHand)
			{
				tLocX = tCardGap;
				fLocX = mw - this.foundations[0].getW();
				sLocX = fLocX;
			}
			else
			{
				tLocX = mw - ((this.tableaus[0].getW() + tCardGap) * 10);
				fLocX = 0;
				sLocX = fLocX;
			}

			labelY = mh - (int) (1.4 * scoreLabel.getTextSize());
			scoreX = mw / 6;
			timeX  = (mw * 42) / 100;
			movesX = (mw * 7) / 10;

			for(int i = 0; i < 8; i++)
			{
				foundations[i].setLocation(fLocX, fLocY);
				foundations[i].invalidate();
				fLocY += fCardGap;
			}
			for(int i = 0; i < 10; i++)
			{
				tableaus[i].setLocation(tLocX, tLocY);
				tableaus[i].invalidate();
				tLocX += this.tableaus[i].getW() + tCardGap;
			}
			for(int i = 0; i < 5; i++)
			{
				stock[i].setLocation(sLocX, sLocY);
				stock[i].invalidate();
				sLocY += stock[i].getH() / 6;
			}

			stockHidden();

			this.scoreLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, scoreX, labelY));
			this.timeLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, timeX, labelY));
			this.movesLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, movesX, labelY));
		}

		this.msgLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(mw - (int)msgx, AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int)msgx/2, mh /2 - (int)msgLabel.getTextSize()));

		this.msgLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		this.msgLabel.bringToFront();
		try { Spider.congratsDim.bringToFront();} catch(Throwable e){}
		toolbarLayout.setVisibility(View.INVISIBLE);
		// The toolbar stays hidden until this posted runnable sizes it to the new mw and mh, which
		// happens after the current layout pass.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if(toolbar != null)
				{
					toolbar.setSize(mw, mh);
					if(!toolbar.visible)
						toolbar.hideOnRotation();
					else
						toolbar.showOnRotation();

					toolbarLayout.setVisibility(View.VISIBLE);

					if(crossPromoTray != null)
						crossPromoTray.bringToFront();

					refreshTray();
				}

			}
		},0);
		hintCardLayoutChanged();
		if(winAnim != null)
			winAnim.stopAnimation();

		if(solutionPlayer != null)
		{
			positionSolutionControls();
		}

		if( solutionPlayer != null)
		{
			solutionPlayerRotated = true;
			if(!dealing && !singleStep)
			{
				solutionPlayer.restart();
				solPause.setVisibility(View.VISIBLE);
				solStop.setVisibility(View.VISIBLE);
				solPlay.setVisibility(View.VISIBLE);
				solFwd.setVisibility(View.VISIBLE);
				solFastFwd.setVisibility(View.VISIBLE);
			}
		}

		if(Spider.appInstance != null)
		{
			if(Spider.appInstance.congratsPopup != null)
				Spider.appInstance.congratsPopup.updatePopup();
		}

		resetAutoHintTimer();
		DailyStyleScreen.onSizeChanged();
		DailyChallengePrompt.onSizeChanged();
		DailyStyleTutorial.onSizeChanged();
		DailyToast.onSizeChanged();
		MessageBox.onSizeChanged();

		PreviewScreen.onSizeChanged();

		if(isDealAlertShowing())
			refreshPlayMenuNativeAd();

		if(showWinningOrienChanged)
		{
			showWinningOrienChanged = false;
			playSolution();
		}

		// Background 3 is reloaded at the new size unless the skip flag is set. The flag only
		// applies to one size change.
		if(!avoidLoadingCustomBackground && imageManager != null && backgroundIndex == 3)
		{
			imageManager.setBackground(backgroundIndex, mw, mh);
			updateBackground();
		}
		else if(imageManager.cropToFitBackground(backgroundIndex))
			updateBackground();

		avoidLoadingCustomBackground = false;
		verifyOrientationIsSet();

	}

	private boolean dropCardGroup(CardGroup cg)
	{
		for(int i = 0; i < 10; i++)
		{
			// Columns are tried in order 0–9, and the first one that intersects and accepts the
			// group takes it.
			if(tableaus[i].intersects(cg.getFirst().getRect()))
			{
				if(tableaus[i].add(cg, true))
				{
					if(toolbar.visible)
						toolbarLayout.bringToFront();

					return true;
				}
			}
		}

		return false;
	}

	private void incMoves()
	{
		// The move must already be on the undo stack. On an empty stack peek() throws
		// EmptyStackException.
		incMoves(undos.peek(), false);
	}

	private void incMoves(Move lastMove, boolean isUndo)
	{
		dimCards();
		numHintTapsInARow = 0;

		int from = lastMove.fromStack;
		int to = lastMove.toStack;
		// An undo runs the move in reverse, so the empty-column check below uses the reversed
		// ends.
		if(isUndo)
		{
			from = lastMove.toStack;
			to = lastMove.fromStack;
		}

		//moving a whole column into an empty column does not count as a move
		if(from >= 0 && to >= 0 && from < 10 && to < 10 && lastMove.count == tableaus[to].size()
				&& tableaus[from].size() == 0)
		{
			return;
		}

		// Undos also count as moves, and are tallied in the stats as well.
		if(isUndo)
			stats.incUndos();

		moves++;
		updateScoreLabel();

		if(timeMoves)
		{
			// Above 99999 the moves label shows dashes instead of the number.
			if(moves > 99999)
			{
				movesLabel.setText(moveString + " -----");
			}
			else
				movesLabel.setText(moveString + " " + moves);
		}


	}

	public int getNumFullFounds()
	{
		int num = 0;
		// Counts the foundations that hold at least one card, so the result is at most 8.
		for(int i = 0; i < 8; i++)
		if(foundations[i].getLastCard() != null)
			num++;
		return num;
	}

	public int getMoves()
	{
		return moves;
	}
}
