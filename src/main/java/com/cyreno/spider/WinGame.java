/*
 * Shows a popup with three leaderboards for one deal (first play, best score and fewest moves)
 * next to the player's own result. One constructor builds it from a Deck after a win, with the
 * current score; the other builds it from a WinDeal for browsing, with no current score and no
 * show-win button. initViews creates the views, picks the first tab and adds rank badges.
 * layoutViews then positions everything from the screen geometry and refills the list and the
 * player's score. A tab gaining focus calls leaderboardChanged, which updates the labels, saves
 * the choice under "WinDealsBoardSelected" and lays the screen out again.
 */
package com.cyreno.spider;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;

import java.util.List;

/**
 * Views are created once in initViews, and every layoutViews pass positions them again.
 */
public class WinGame extends DailyStyleScreen {
	private Spider main;
	private TextView gameNumberText;
	private MWRoundedView firstPlayTab;
	private MWRoundedView bestScoreTab;
	private MWRoundedView fewestMovesTab;
	private MWRoundedView yourScoreBackground;
	private TextView scoreOrMovesLabel;
	private TextView scoreOrMovesText;
	private MWRoundedView scoresBackground;
	private ScrollView scrollView;
	private TableLayout tableLayout;
	private MWRoundedView yourTimeBackground;
	private TextView yourTimeText;
	private MWRoundedView showWinButton;
	private TextView bestTimeText;
	private MWRoundedView doneButton;
	private MWRoundedView aliasButton;
	/**
	 * Starts at -1 so the first leaderboardChanged call never matches it and always applies its
	 * board.
	 */
	private int currLeaderboard = -1;
	/**
	 * Set when the first board is chosen because the player placed on it. It blocks exactly one
	 * preference save, so the stored choice stays one the user made, and it is cleared after that
	 * save is skipped.
	 */
	private boolean dontSaveLeaderboardPref = false;
	/**
	 * Indexed in tab order: first play, best score, fewest moves. An entry stays null when the
	 * player has no rank on that board.
	 */
	private ImageView[] badges = new ImageView[3];
	/**
	 * Limits banner icon selection to the first layout pass, and stops leaderboardChanged from
	 * laying out views that have not been positioned yet.
	 */
	private boolean initalLayoutPerformed = false;
	/**
	 * Set in layoutViews and read by dispLeaderboard for row margins, so the list must be built
	 * after it is computed.
	 */
	private float scoresMargin;
	private int tabsColor;
	private boolean sounds;

	//Data
	private List<WinDealScore> firstPlays;
	private List<WinDealScore> bestScores;
	private List<WinDealScore> fewestMovesScores;
	/**
	 * Null when built from a WinDeal; dispPlayerScore then shows dashes.
	 */
	private WinDealScore currScore;
	private boolean currScoreFirstPlay;
	private boolean isDailyChallenge;
	private String displayGid;
	/**
	 * True for the WinDeal constructor. It leaves out the show-win button, keeps the bottom
	 * buttons to one row and skips the ineligible-leaderboard notice.
	 */
	private boolean isArbitraryLeaderboard;

	//Constants
	private static final int LEADERBOARD_FIRST = 0;
	private static final int LEADERBOARD_SCORE = 1;
	private static final int LEADERBOARD_MOVES = 2;
	
	/**
	 * initViews must run before layoutViews, because layout positions the views that initViews
	 * creates.
	 */
	public WinGame(Deck deck) {		
		this.isDailyChallenge = deck.isPlayingDailyChallenge();
		this.displayGid = deck.getDisplayGid();
		
		this.firstPlays = deck.getFirstPlays();
		this.bestScores = deck.getBestScores();
		this.fewestMovesScores = deck.getFewestMoveScores();
		
		this.currScore = deck.currentScore;
		this.currScoreFirstPlay = deck.currentScoreFirstPlay;
		
		isArbitraryLeaderboard = false;
		
		initViews();
		layoutViews();
	}
	
	public WinGame(WinDeal winDeal) {		
		// A deal that carries a date counts as a daily challenge and is labelled with that date
		// instead of its gid.
		this.isDailyChallenge = winDeal.getDate() != null;
		this.displayGid = isDailyChallenge ? winDeal.getDate().toUserFriendlyString() : winDeal.getGid();
		
		this.firstPlays = winDeal.getFirstPlays();
		this.bestScores = winDeal.getBestScores();
		this.fewestMovesScores = winDeal.getFewestMoves();
		
		this.currScore = null;
		
		isArbitraryLeaderboard = true;
		
		initViews();
		layoutViews();
	}
		
	private void initViews() {
		// Title and banner icon differ for daily challenges; later code reads rootLayout, which
		// this base call supplies.
		super.initViews(isDailyChallenge ? R.string.leaderboards : R.string.menu_win,
								isDailyChallenge ? R.drawable.dailytool100 : R.drawable.googleplaywininghandsicon_146,
									R.style.DailyStyleScreenPopup, true, false);
		
		try {			
			main = Spider.appInstance;
			AliasConfig.fromSettings = false;

			sounds = Spider.settings.getBoolean("Sounds", true);
			
			gameNumberText = new TextView(main);
			gameNumberText.setTextColor(Color.WHITE);
			gameNumberText.setIncludeFontPadding(false);
			rootLayout.addView(gameNumberText);
			// For a non-daily gid of 42 this formats as the game string, a space and "#42"; daily
			// challenges use ": " and the date text instead.
			String gameLabel = String.format(isDailyChallenge ? "%s: %s" : "%s #%s", main.getString(R.string.game), displayGid);
			gameNumberText.setText(gameLabel);
			
			// A tab gaining focus means it was selected. The tag carries the board constant, and
			// any failure is swallowed so a focus event can't crash the screen.
			View.OnFocusChangeListener tabListener = new View.OnFocusChangeListener() {							
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						try {
							leaderboardChanged((Integer)v.getTag(), true);
						} catch (Throwable e) {}
					}
				}
			};
			
			// Semi-transparent white, reused in layoutViews for the tab borders.
			tabsColor = Color.argb(215, 255, 255, 255);
			final float tabsTextPercentage = 0.45f;
			
			firstPlayTab = new MWRoundedView(main);
			firstPlayTab.setText(R.string.firstPlay);
			firstPlayTab.setBackgroundColors(Color.argb(0, 0, 0, 0), tabsColor);
			firstPlayTab.setTextColors(tabsColor, GREEN_FELT_GREEN, 0);
			firstPlayTab.setTextSizePercentage(tabsTextPercentage);
			firstPlayTab.setTag(LEADERBOARD_FIRST);
			firstPlayTab.setOnFocusChangeListener(tabListener);
			// Letting the tabs take focus from touch is what makes a press reach the focus
			// listener above.
			firstPlayTab.setFocusableInTouchMode(true);
			firstPlayTab.setRequestFocusOnPressed(true);
			rootLayout.addView(firstPlayTab);
			
			bestScoreTab = new MWRoundedView(main);
			bestScoreTab.setText(R.string.bestScore);
			bestScoreTab.setBackgroundColors(Color.argb(0, 0, 0, 0), tabsColor);
			bestScoreTab.setTextColors(tabsColor, GREEN_FELT_GREEN, 0);
			bestScoreTab.setTextSizePercentage(tabsTextPercentage);
			bestScoreTab.setTag(LEADERBOARD_SCORE);
			bestScoreTab.setOnFocusChangeListener(tabListener);
			bestScoreTab.setFocusableInTouchMode(true);
			bestScoreTab.setRequestFocusOnPressed(true);
			rootLayout.addView(bestScoreTab);
			
			fewestMovesTab = new MWRoundedView(main);
			fewestMovesTab.setText(R.string.fewestMoves);
			fewestMovesTab.setBackgroundColors(Color.argb(0, 0, 0, 0), tabsColor);
			fewestMovesTab.setTextColors(tabsColor, GREEN_FELT_GREEN, 0);
			fewestMovesTab.setTextSizePercentage(tabsTextPercentage);
			fewestMovesTab.setTag(LEADERBOARD_MOVES);
			fewestMovesTab.setOnFocusChangeListener(tabListener);
			fewestMovesTab.setFocusableInTouchMode(true);
			fewestMovesTab.setRequestFocusOnPressed(true);
			rootLayout.addView(fewestMovesTab);
			
			yourScoreBackground = new MWRoundedView(main);
			yourScoreBackground.setRounded(0f, true);
			yourScoreBackground.setClickable(false);
			yourScoreBackground.setBackgroundColor(DETAIL_BACKGROUND_COLOR);
			rootLayout.addView(yourScoreBackground);
			
			scoreOrMovesLabel = new TextView(main);
			scoreOrMovesLabel.setTextColor(SOLITAIRE_YELLOW);
			scoreOrMovesLabel.setIncludeFontPadding(false);
			scoreOrMovesLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			rootLayout.addView(scoreOrMovesLabel);
			
			scoreOrMovesText = new TextView(main);
			scoreOrMovesText.setTextColor(SOLITAIRE_YELLOW);
			scoreOrMovesText.setIncludeFontPadding(false);
			scoreOrMovesText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			rootLayout.addView(scoreOrMovesText);
			
			scoresBackground = new MWRoundedView(main);
			scoresBackground.setRounded(0f, true);
			scoresBackground.setClickable(false);
			scoresBackground.setBackgroundColor(MAIN_CONTENT_BACKGROUND_COLOR);
			rootLayout.addView(scoresBackground);

			scrollView = new ScrollView(main);
			scrollView.setVerticalFadingEdgeEnabled(false);
			// setOverScrollMode needs API level 9.
			if (Build.VERSION.SDK_INT >= 9) {
				scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			}
			rootLayout.addView(scrollView);
			
			tableLayout = new TableLayout(main);
			// Column 1 holds the alias. Letting it shrink and stretch lets long aliases ellipsize
			// while the rank and score columns keep their widths.
			tableLayout.setColumnShrinkable(1, true);
			tableLayout.setColumnStretchable(1, true);
			scrollView.addView(tableLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			
			yourTimeBackground = new MWRoundedView(main);
			yourTimeBackground.setRounded(0f, true);
			yourTimeBackground.setClickable(false);
			yourTimeBackground.setBackgroundColor(DETAIL_BACKGROUND_COLOR);
			rootLayout.addView(yourTimeBackground);
			
			yourTimeText = new TextView(main);
			yourTimeText.setTextColor(SOLITAIRE_YELLOW);
			yourTimeText.setIncludeFontPadding(false);
			yourTimeText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			rootLayout.addView(yourTimeText);
			
			bestTimeText = new TextView(main);
			bestTimeText.setTextColor(SOLITAIRE_YELLOW);
			bestTimeText.setIncludeFontPadding(false);
			bestTimeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			rootLayout.addView(bestTimeText);
			
			doneButton = createDoneButton();
			
			aliasButton = new MWRoundedView(main);
			// This placeholder text is replaced just below, based on whether an alias is stored.
			aliasButton.setText(R.string.done);
			aliasButton.setRounded(0f, true);
			aliasButton.setBackgroundColors(DONE_BUTTON_BLUE, Color.WHITE, 0);
			aliasButton.setTextColors(Color.WHITE, DONE_BUTTON_BLUE, 0);
			aliasButton.setTextSizePercentage(0.4f);
			aliasButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (main != null)
						main.displayAliasConfig(null);
				}
			});
			rootLayout.addView(aliasButton);
			if (Spider.settings.getString("Alias", null) != null) {
				aliasButton.setText(main.getString(R.string.updateAlias));
			} else {
				aliasButton.setText(main.getString(R.string.createalias));
			}
			
			showWinButton = new MWRoundedView(main);
			showWinButton.setText(R.string.showwin);
			showWinButton.setRounded(0f, true);
			int upBorderColor = DAILY_CHALLENGE_RED;
			int downBorderColor = Shared.getColorWithAlpha(Color.WHITE, 255);
			showWinButton.setBackgroundColors(upBorderColor, downBorderColor);
			showWinButton.setTextColors(downBorderColor, upBorderColor, 0);
			showWinButton.setTextSizePercentage(0.45f);
			showWinButton.setOnClickListener(new View.OnClickListener() {							
				public void onClick(View v) {
					if (main != null)
						main.showHowToWin();
				}
			});
			// The button is always created so its sound and flashing calls below stay valid, but
			// it is only shown for a deal the player just won.
			if (!isArbitraryLeaderboard) {
				rootLayout.addView(showWinButton);
			}
			
			showWinButton.setSoundEffectsEnabled(sounds);		
			aliasButton.setSoundEffectsEnabled(sounds);	

			doneButton.setSoundEffectsEnabled(sounds);	
			
			// Passes false for layout because no layout has happened yet. The call still sets the
			// score label and the visibility of the time rows.
			leaderboardChanged(getInitialLeaderboard(), false);
			
			// Badges are added after the tabs so they draw over them, and only for boards where
			// the player has a rank.
			badges[0] = checkForAndAddBadge(firstPlays, firstPlayTab);
			badges[1] = checkForAndAddBadge(bestScores, bestScoreTab);
			badges[2] = checkForAndAddBadge(fewestMovesScores, fewestMovesTab);
			
			// Focusing the selected tab fires the listener with the same board, which the equality
			// check in leaderboardChanged turns into a no-op.
			if (currLeaderboard == LEADERBOARD_FIRST) {
				firstPlayTab.requestFocus();
			} else if (currLeaderboard == LEADERBOARD_SCORE) {
				bestScoreTab.requestFocus();
			} else {
				fewestMovesTab.requestFocus();
			}
			
			if (Spider.mwview != null) {
				// The toolbar's winning badge is hidden one second after the screen opens.
				Spider.mwview.postDelayed(new Runnable() {
					public void run() {
						try {
							Spider.mwview.getToolbar().hideWinningBadge();
						} catch (Throwable t) {}
					}}, 1000);
				
				// The notice clears its own flag so it appears only once, and only for a deal just
				// won.
				if (Spider.mwview.placedLeaderboardIneligibleNotify && !isArbitraryLeaderboard) {
					Spider.mwview.placedLeaderboardIneligibleNotify = false;

					rootLayout.postDelayed(new Runnable() {
						public void run() {
							Spider.showDialogMessage(R.string.cant_post_to_leaderboard);
						}
					}, 700);
				}
			}
			
			// Flashing starts once per flag set and is stopped in dismiss.
			if (DailyCalendar.showViewSolutionGuide) {
				DailyCalendar.showViewSolutionGuide = false;
				showWinButton.startFlashing(700, 0.3f, Color.argb(160, 255, 255, 255));
			}
			
			
		} catch (Throwable e) { Log.e("WinGame", "Exception", e); }
	}
	
	/**
	 * Returns null when the player has no rank on the board, so layoutViews skips that slot.
	 */
	private ImageView checkForAndAddBadge(List<WinDealScore> leaderboard, TextView tab) {
		ImageView badge;
		if (getPlayerRank(leaderboard) == Integer.MAX_VALUE) {
			badge = null;
		} else {
			badge = new ImageView(main);
			badge.setImageResource(R.drawable.winning_deals_badge);
			badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
			rootLayout.addView(badge);
		}
		
		return badge;
	}
	
	@Override
	public void layoutViews() {
		super.layoutViews();
		
		try {			
			if (!isDailyChallenge) {
				//Pick the banner icon size best suited to the banner height
				if (!initalLayoutPerformed) {
					// Picks the drawable among sizes 52, 82, 116 and 146 that best suits the
					// banner height; this happens only on the first pass.
					int bannerHeight = bannerIcon.getLayoutParams().height;
					bannerIcon.setImage(Shared.getDrawableIDBestForSize(main, "googleplaywininghandsicon_", new int[] { 52, 82, 116, 146 }, bannerHeight));
					bannerIcon.setImageZoom(0);
				}
			}
			
			// For a portrait width of 1000 the margin is 50; in landscape it is 80.
			scoresMargin = (isPortrait ? 0.05f : 0.08f) * layoutWidth;
			
			// Game Text
			float gss = layoutWidth;			
			float h = maxDimension * 0.055f;
			// In landscape the game label sits on the left of the same row as the tabs, which are
			// pushed to the right edge.
			setFrame(gameNumberText, isPortrait ? 0f : horizSpacing, bannerHeight + (isPortrait ? 0f : vertSpacing), gss, h);				
			gameNumberText.setGravity(isPortrait ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL);
						
			// Leaderboard Buttons
			float w = (minDimension - (horizSpacing * 2)) / 3f;
			float l = isPortrait ? horizSpacing : layoutWidth - horizSpacing - (w * 3f);
			// In portrait the tabs sit below the game label; in landscape they share its row.
			float t = isPortrait ? (bannerHeight + (isPortrait ? 0f : vertSpacing)) + h : (bannerHeight + (isPortrait ? 0f : vertSpacing));
			
			setFrame(firstPlayTab, l, t, w, h);
			setFrame(bestScoreTab, l+w, t, w, h);
			setFrame(fewestMovesTab, l+(w*2f), t, w, h);
			
			float mrradius = 0;
			float mborderpix = minDimension * 0.003f;
			{
				firstPlayTab.setBorder(mborderpix, tabsColor);
				bestScoreTab.setBorder(mborderpix, tabsColor);
				fewestMovesTab.setBorder(mborderpix, tabsColor);
				
				bestScoreTab.setForceBorderAntiAlias(true);
				
				firstPlayTab.setRounded(mrradius, true, MWRoundedView.RoundType.LEFT_SIDE_ONLY);
				fewestMovesTab.setRounded(mrradius, true, MWRoundedView.RoundType.RIGHT_SIDE_ONLY);
			}
						
			// Player Score & moves/time
			float psh = h * 0.9f;
			final boolean isMovesLeaderboard = currLeaderboard == LEADERBOARD_MOVES;
			// psc counts the detail rows outside the list. The moves board hides the time row,
			// leaving one; the others have two.
			float psc = isMovesLeaderboard ? 1f : 2f;
			
			float psy = t + h + vertSpacing;
			float ssw = layoutWidth - (horizSpacing * 2f);
			float stw = ssw - (scoresMargin * 2f);
			setFrame(yourScoreBackground, horizSpacing, psy, layoutWidth - (horizSpacing * 2f), psh);
			setFrame(scoreOrMovesLabel, horizSpacing + scoresMargin, psy, stw, psh);
			setFrame(scoreOrMovesText, horizSpacing + scoresMargin, psy, stw, psh);
			
			// In portrait, a deal just won gets two button rows: show-win spans the top row, with
			// alias and done below it. Otherwise there is one row, with show-win between alias and
			// done.
			int bottomRows = isPortrait && !isArbitraryLeaderboard ? 2 : 1;
			float by = layoutHeight - (bottomButtonsHeight  + vertSpacing) * bottomRows;
			// The list gets the remaining height. For by 1800, psy 300, psh 60, spacing 10 and psc
			// 2: 1800 - 300 - 120 - 30 = 1350.
			float ssh = by - psy - (psc * psh) - ((psc + 1f) * vertSpacing);
			
			float ssy = psy + (psh) + vertSpacing;
			mrradius = MWRoundedView.getGlobalRoundedRadius();
			setFrame(scoresBackground, horizSpacing, ssy, ssw, ssh);
			// The scroll view is inset by the corner radius at top and bottom so rows stay inside
			// the rounded background.
			setFrame(scrollView, horizSpacing, ssy + mrradius, ssw, ssh - (2f * mrradius));
			
			float pty = ssy + ssh + vertSpacing;
			setFrame(yourTimeBackground, horizSpacing, pty, layoutWidth - (horizSpacing * 2f), psh);
			setFrame(yourTimeText, horizSpacing + scoresMargin, pty, stw, psh);
			setFrame(bestTimeText, horizSpacing + scoresMargin, pty, stw, psh);
			
			// Show Win Button
			float bw = minDimension * 0.35f;
			// In landscape show-win fills the gap between alias and done. For width 1800, bw 350
			// and spacing 20 it is 1020 wide, starting at 390.
			float where = layoutWidth - (bw * 2) - (horizSpacing * 4);
			float sw = isPortrait ? layoutWidth - (horizSpacing * 2) : where;

			setFrame(showWinButton, (layoutWidth - sw) / 2, by, sw, bottomButtonsHeight);

			// Done Button
			float dw = minDimension * 0.35f;
			float dx = layoutWidth - horizSpacing - dw;
			// With two rows, done and alias drop to the second row.
			float dy = by + (bottomRows == 2 ? bottomButtonsHeight + vertSpacing : 0);
			setFrame(doneButton, dx, dy, dw, bottomButtonsHeight);	
	
			// Alias Button
			setFrame(aliasButton, horizSpacing, dy, dw, bottomButtonsHeight);
			
			int showWinPad = (int)(bw * 0.075f);
			showWinButton.setPadding(showWinPad, 0, showWinPad, 0);
			
			float tsize = psh * 0.6f;
			gameNumberText.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.57f);
			scoreOrMovesLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
			scoreOrMovesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
			yourTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
			bestTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
			
			for (int i=0; i<3; ++i) {
				if (badges[i] != null) {
					float size = h * 0.7f;
					// Each badge sits over the top-right corner of tab i: 1.3 badge sizes in from
					// the tab's right edge and 0.45 of a size above its top.
					float x = (i + 1) * w + l - (1.3f * size);
					float y = t - (0.45f * size);
					setFrame(badges[i], x, y, size, size);
				}
			}
			
			// Set before the lists are filled so later tab switches trigger a fresh layout.
			initalLayoutPerformed = true;
			dispLeaderboard();
			dispPlayerScore();
			
		} catch (Throwable e) { Log.e("WinGame", "Exception", e); }		
	}
	
	/**
	 * Returns the stored board, defaulting to best score. When reached from the congrats popup
	 * with the player on any board, it returns the board with the lowest rank instead; ties prefer
	 * first play, then score. For ranks MAX_VALUE, 3 and 3 it picks best score. Any failure falls
	 * back to best score.
	 */
	private int getInitialLeaderboard() {
		int result;
		
		try {
			result = Spider.settings.getInt("WinDealsBoardSelected", LEADERBOARD_SCORE);
			
			//If the player is set to appear on a leaderboard, show that leaderboard rather than the previous board
			
			boolean fromCongrats = main.congratsPopup.isShowing();
			if (fromCongrats) {
				int firstPlay = getPlayerRank(firstPlays);
				int bestScore = getPlayerRank(bestScores);
				int fewestMoves = getPlayerRank(fewestMovesScores);
				
				if (firstPlay < Integer.MAX_VALUE || bestScore < Integer.MAX_VALUE || fewestMoves < Integer.MAX_VALUE) {
					// This choice was automatic, so the next save is skipped to keep the user's
					// own stored preference.
					dontSaveLeaderboardPref = true;
					if (firstPlay <= bestScore && firstPlay <= fewestMoves)
						result = LEADERBOARD_FIRST;
					else if (bestScore <= fewestMoves)
						result = LEADERBOARD_SCORE;
					else
						result = LEADERBOARD_MOVES;
				}
			}
		} catch (Throwable t) {
			result = LEADERBOARD_SCORE;
		}
		
		return result;
	}
	
	/**
	 * Does nothing when the board is unchanged. The moves board hides the time rows and relabels
	 * the score row, and the choice is saved with commit unless a skip is pending.
	 */
	private void leaderboardChanged(int newBoard, boolean layoutResult) {
		if (currLeaderboard != newBoard) {
			currLeaderboard = newBoard;
			try {				
				if (currLeaderboard != LEADERBOARD_MOVES) {
					scoreOrMovesLabel.setText(main.getString(R.string.yourscore));
					yourTimeBackground.setVisibility(View.VISIBLE);
					yourTimeText.setVisibility(View.VISIBLE);
					bestTimeText.setVisibility(View.VISIBLE);
				} else {
					scoreOrMovesLabel.setText(main.getString(R.string.yourMoves));
					yourTimeBackground.setVisibility(View.GONE);
					yourTimeText.setVisibility(View.GONE);
					bestTimeText.setVisibility(View.GONE);
				}
				
				if (!dontSaveLeaderboardPref) {
					SharedPreferences.Editor editor = Spider.settings.edit();
					editor.putInt("WinDealsBoardSelected", currLeaderboard);
					editor.commit();
				} else {
					dontSaveLeaderboardPref = false;
				}
			} catch (Throwable t) { }
			
			// Layout must run again because the list height depends on how many detail rows are
			// visible.
			if (layoutResult && initalLayoutPerformed) {
				layoutViews();
			}
		}
	}
	
	/**
	 * Rebuilds the visible list: one row per score in list order, ranked from 1, with the player's
	 * row highlighted and scrolled into view.
	 */
	private void dispLeaderboard() {
		try {
			List<WinDealScore> leaderboard = 
					currLeaderboard == LEADERBOARD_FIRST ? firstPlays :
						(currLeaderboard == LEADERBOARD_SCORE ? bestScores : fewestMovesScores);
			
			// The scroll view holds a single child, so it is emptied before the table or the empty
			// text is added.
			scrollView.removeAllViews();
			int mmargin = Math.round(scoresMargin);
			float tsize = minDimension * 0.05f;
			// A null or empty list shows the no-scores text instead, and the best time is left as
			// it was.
			if (leaderboard != null && !leaderboard.isEmpty()) {
				tableLayout.removeAllViews();
				
				String playerAlias = Spider.settings.getString("Alias", null);
				int rank = 1, playerRank = -1;
				int bestTime = Integer.MAX_VALUE;
				
				for (WinDealScore wds : leaderboard) {
					TableRow tv = new TableRow(main);

					TextView rankText = new TextView(main);
					rankText.setText(Integer.toString(rank));
					rankText.setTextColor(SOLITAIRE_YELLOW);
					rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
					tv.addView(rankText);
					Shared.setViewMargins(rankText, -1, -1, mmargin, mmargin);
					
					TextView aliasText = new TextView(main);
					aliasText.setTextColor(Color.WHITE);
					aliasText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
					aliasText.setSingleLine();
					aliasText.setEllipsize(TextUtils.TruncateAt.END);
					aliasText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					aliasText.setText(wds.alias);
					ImageView infoIcon = null;
					boolean hilight = false;
					
					// An alias of null or "." marks the user's own entry. It shows the stored
					// alias, or the anonymous label with an info icon when none is set.
					if (wds.alias == null || wds.alias.equals(".")) {
						// This is the user
						playerRank = rank;
						hilight = true;
						if (playerAlias == null || playerAlias.equals(".")) {
							aliasText.setText(main.getResources().getString(R.string.anon));
							infoIcon = createAnonymousInfoButton(aliasText);
						} else {
							aliasText.setText(playerAlias);
						}
					} else {
						// A row is also the user's when its alias equals the stored alias. If
						// several rows match, the last one sets playerRank.
						if (playerAlias != null && playerAlias.equals(wds.alias)) {
							// This is the user
							playerRank = rank;
							hilight = true;
						}
					}
					
					if (infoIcon == null) {
						tv.addView(aliasText);
					} else {
						LinearLayout ll = new LinearLayout(main);
						ll.setOrientation(LinearLayout.HORIZONTAL);
						ll.addView(aliasText);
						ll.addView(infoIcon);
						tv.addView(ll);
					}
					
					TextView scoreText = new TextView(main);
					// The score column shows moves on the moves board and the score everywhere
					// else.
					scoreText.setText(Integer.toString(currLeaderboard != LEADERBOARD_MOVES ? wds.score : wds.moves));
					scoreText.setTextColor(SOLITAIRE_YELLOW);
					scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);				
					tv.addView(scoreText);
					Shared.setViewMargins(scoreText, -1, -1, -1, mmargin);
					
					if (hilight) {
						rankText.setTextColor(Color.WHITE);
						aliasText.setTextColor(Color.BLACK);
						scoreText.setTextColor(Color.WHITE);
						tv.setBackgroundColor(DAILY_CHALLENGE_ORANGE);
					}
					
					if (wds.playTime < bestTime)
						bestTime = wds.playTime;
					
					tableLayout.addView(tv);
					
					rank++;
				}
				
				scrollView.addView(tableLayout);
				// The best time is the minimum playTime formatted as minutes and seconds: 125
				// gives " 2:05", with %2d padding the minutes to two characters.
				bestTimeText.setText(String.format("%s %2d:%02d", main.getString(R.string.bestTime), bestTime / 60, bestTime % 60));
				
				// Scroll to user
				final int finalPlayerRank = playerRank;
				final int numScores = leaderboard.size();
				if (playerRank > 0) {	
					// Posted so it runs after the table has been measured. It aims to centre the
					// row, assuming equal row heights. For rank 5 of 10, list height 1000 and view
					// height 400, it scrolls to 450 - 200 = 250.
					new Handler().post(new Runnable() {								
						public void run() {
							int viewHeight = scrollView.getHeight();
							int listHeight = tableLayout.getHeight();
							scrollView.scrollTo(0, (int)(((finalPlayerRank-0.5f) / (float)numScores) * (float)listHeight - (float)viewHeight / 2f));
						}
					});
				}
			} else {
				TextView emptyText = new TextView(main);
				emptyText.setText(main.getString(R.string.noscores));
				emptyText.setTextColor(Color.WHITE);
				emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
				emptyText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

				scrollView.addView(emptyText);
			}
		} catch (Throwable t) { Log.e("WinGame", "Exception in dispLeaderboard() : ", t); }
	}
	
	/**
	 * True when any of the three boards has an entry for the player, using the same identity rule
	 * as getPlayerLeaderboardEntry.
	 */
	public static boolean isPlayerOnAnyLeaderboard(Deck deckInstance) {
		boolean result;
				
		int firstPlay = getPlayerRank(deckInstance.getFirstPlays());
		int bestScore = getPlayerRank(deckInstance.getBestScores());
		int fewestMoves = getPlayerRank(deckInstance.getFewestMoveScores());
		
		result = firstPlay != Integer.MAX_VALUE || bestScore != Integer.MAX_VALUE || fewestMoves != Integer.MAX_VALUE;
		
		return result;
	}
	
	/**
	 * Pairs a 1-based rank with its score entry.
	 */
	public static class LeaderboardEntry {
		public LeaderboardEntry(int _rank, WinDealScore _wds) {
			this.rank = _rank;
			this.wds = _wds;
		}
		public int rank;
		public WinDealScore wds;
	}
	
	/**
	 * Returns the first entry that is the user's: an alias of null or ".", or one equal to the
	 * stored alias. When none matches, it returns rank Integer.MAX_VALUE with an empty
	 * WinDealScore. It iterates the list directly, so it expects a non-null list.
	 */
	public static LeaderboardEntry getPlayerLeaderboardEntry(List<WinDealScore> leaderboard) {
		String playerAlias = Spider.settings.getString("Alias", null);
		int rank = 1;
		LeaderboardEntry result;
		
		for (WinDealScore wds : leaderboard) {
			if (wds.alias == null || wds.alias.equals(".")) {
				// This is the user
				result =  new LeaderboardEntry(rank, wds);
				return result;
			} else {
				if (playerAlias != null && playerAlias.equals(wds.alias)) {
					// This is the user
					result =  new LeaderboardEntry(rank, wds);
					return result;
				}
			}
			rank++;
		}

		result = new LeaderboardEntry(Integer.MAX_VALUE, new WinDealScore());
		return result;	
	}
	
	/**
	 * Integer.MAX_VALUE means the player is not on this board, which callers compare against.
	 */
	public static int getPlayerRank(List<WinDealScore> leaderboard) {
		return getPlayerLeaderboardEntry(leaderboard).rank;
	}
	
	private ImageView createAnonymousInfoButton(final TextView aliasText) {
		// The icon is sized at 1.2 times the time text size, which is valid here because
		// layoutViews sets that size before it calls dispLeaderboard.
		int s = Math.round(yourTimeText.getTextSize() * 1.20f);
		
		ImageView infoIcon = new ImageView(main);
		infoIcon.setImageResource(R.drawable.daily_info_button_up);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
		lp.gravity = Gravity.CENTER_VERTICAL;
		infoIcon.setLayoutParams(lp);
		infoIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		infoIcon.setClickable(true);
		View.OnClickListener clickListener = new View.OnClickListener() {								
			public void onClick(View v) {
				// The dialog explains that a nickname is needed and offers to open alias setup.
				AlertDialog.Builder builder = new AlertDialog.Builder(main);
				builder.setMessage(R.string.mustCreateNickname)
					   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                       }
					   })
		               .setNegativeButton(R.string.createalias, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			            	   main.displayAliasConfig(null);
			               }
			           });
				
				try {
					Shared.showDialog(builder.create());
				} catch (Throwable t) {}
			}
		};
		infoIcon.setOnClickListener(clickListener);
		// The anonymous label opens the same dialog, giving a larger tap target than the icon
		// alone.
		aliasText.setClickable(true);
		aliasText.setOnClickListener(clickListener);
		
		return infoIcon;
	}
	
	/**
	 * A new layout rebuilds the rows, so the new alias and its highlighting appear.
	 */
	public void onAliasChanged() {
		layoutViews();
	}
	
	/**
	 * With no current score it shows dashes. On the first-play board, a replay swaps the label for
	 * the not-first-play text and blanks the value. The moves board shows moves; the other boards
	 * show the score and a time, such as " 1:15" for 75 seconds.
	 */
	private void dispPlayerScore() {
		try {
			if (currScore == null) {
				scoreOrMovesText.setText("--");
				yourTimeText.setText(main.getString(R.string.yourTime) + " --:--");
			} else {
				if (currLeaderboard == LEADERBOARD_FIRST && !currScoreFirstPlay)  {
					scoreOrMovesLabel.setText(main.getString(R.string.notFirstPlay));
					scoreOrMovesText.setText("");
				} else {
					scoreOrMovesText.setText(String.valueOf(currScore.score));
				}	
				
				if (currLeaderboard != LEADERBOARD_MOVES) {				
					int mins = currScore.playTime / 60;
					int secs = currScore.playTime % 60;
					yourTimeText.setText(String.format("%s %2d:%02d", main.getString(R.string.yourTime), mins, secs));
				} else {
					scoreOrMovesText.setText(String.valueOf(currScore.moves));
				}
			}
		} catch (Throwable t) { Log.e("WinGame", "Exception in dispPlayerScore() : ", t); }
	}
	
	/**
	 * While the win display is showing, closing goes through winGameDone; otherwise the popup just
	 * closes.
	 */
	@Override
	public void onDoneClicked() {
		if (this.main != null && this.main.isWinningShowing()) {
			this.main.winGameDone();
		} else {
			dismiss();
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		
		if (showWinButton != null) {
			showWinButton.stopFlashing();
		}
	}
}
