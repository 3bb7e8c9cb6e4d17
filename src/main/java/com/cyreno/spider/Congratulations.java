package com.cyreno.spider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoButtonData;
import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;

public class Congratulations implements PopupWindow.OnDismissListener {
	private static final int FLASH_MIN_API_LEVEL = 16;
	private static final float MAX_WIDTH_OR_HEIGHT_INCHES = 4.5f;
	/**
	 * Same value as ViewGroup.LayoutParams.WRAP_CONTENT. Math.round keeps -2 unchanged through the
	 * float setFrame.
	 */
	private static final int WRAP_CONTENT = -2;
	
	private static final float ANIM_SPEED_FACTOR		= 0.05f;
	private static final float ASPECT_PORTRAIT			= 1.4f;
	private static final float ASPECT_LANDSCAPE			= 1.5f;
	
	/** True while the cross-promotion button icon should animate. */
	private static boolean animateCrossPromoButton = false;
	
	private PopupWindow popupWindow;
	private Context context;
	private boolean isDaily;
	private boolean isTodaysDeal;
	private boolean playingAWinner;
	private boolean flashPlayButton;
	private int alpha;
	private float density;
	private int width;
	private int height;
	private float tableTextSize;
	private boolean isPortrait;

	private ImageView bgImage;
	private ImageView header1;
	private ImageView header2;
	private TextView congratsText;
	private TextView solvedText;
	private TextView congratsYouText;
	private TextView congratsBestText;
	private TextView congratsScoreText;
	private TextView winScoreText;
	private TextView bestScoreText;
	private TextView congratsTimeText;
	private TextView winTimeText;
	private TextView bestTimeText;
	private TextView congratsMovesText;
	private TextView winMovesText;
	private TextView bestMovesText;
	private TextView aboutDeal;
	private TextView tellFriends;
	private TextView winDetailsText;
	private MWRoundedView tellFriendsButton;
	private MWRoundedView aboutDealButton;
	private MWRoundedView newDealButton;
	private MWRoundedView doneButton;
	private ImageView aboutDealBadge;
	private TableLayout congratsTable;
	private Handler handler;
	
	private Bitmap landscapeBg;
	private Bitmap landscapeDailyBg;
	private Bitmap portraitBg;
	private Bitmap portraitDailyBg;
	
	private boolean showAboutBadge;
	
	private boolean crossPromoInitialized = false;
	private CrossPromoButtonData crossPromoButtonData;
	private AbsoluteLayout crossPromoButton;
	private ImageView crossPromoButtonView;
	private ImageView crossPromoIconView;
	private ImageView crossPromoTabView;
	private TextView crossPromoText;
	private AbsoluteLayout crossPromoClipLayout;
	private long lastAnimFrameTime;
	private Runnable CrossPromoAnimationRunnable = new Runnable() {
		@Override
		public void run() {
			doAnimationFrame();
		}
	};

	public Congratulations(Context context, int healthDpi)
	{
		this.context = context;
		// For example, 320 dpi over the default 160 gives a density of 2.0.
		density = (float)healthDpi/(float)DisplayMetrics.DENSITY_DEFAULT;
	}

	/**
	 * Alpha rises by 5 every 15 ms and stops at exactly 150: 30 steps, about 450 ms to reach the
	 * final dim.
	 */
	private Runnable DimTask = new Runnable()
	{
		@Override
		public void run()
		{
			alpha += 5;
			Spider.congratsDim.getBackground().setAlpha(alpha);
			Spider.congratsDim.invalidate();

			if (alpha < 150)
				handler.postDelayed(DimTask, 15);
			else
				handler.removeCallbacks(DimTask);
		}
	};

	/**
	 * Show the Toolbar after the given number of milliseconds.
	 */
	public void showToolbarAfterDelay(int delay)
	{
		// The toolbar's play button flashes unless preventPlayButtonFlashing was called before the
		// delay runs out.
		if (Spider.mwview != null) {
			Spider.mwview.postDelayed(new Runnable() {					
				@Override
				public void run() {
					if (Spider.mwview != null) {
						Spider.mwview.showToolbar(true, /*startFlashing = */flashPlayButton);
					}
				}
			}, delay);
		}
	}

	public void showCongrats(int winScore, int bestScore, int winTime, int bestTime, int winMoves, int bestMoves, Deck deck, String winText, boolean placedLeaderboard)
	{
		showAboutBadge = false;
		flashPlayButton = true;
		crossPromoInitialized = false;
		// The flag is static and is cleared when the slide finishes, so it is set again here for
		// the icon to slide in on every showing.
		animateCrossPromoButton = true;
		
		try {
			LayoutInflater inflater =
			    (LayoutInflater) Spider.appInstance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.congratulations, null, /*attachToRoot=*/false);

			popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, /*focusable=*/false);

			popupWindow.setOnDismissListener(this);

			// Add a blank background.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());

			// Use a custom animation.
			popupWindow.setAnimationStyle(R.style.AnimationPopup);

			// The popup is shown before its content is looked up and sized. updatePopup below
			// relies on it being attached.
			popupWindow.showAtLocation((View) Spider.appInstance.findViewById(R.id.main_view), Gravity.CENTER, 0, 0);

			setupContent();

			winDetailsText.setText(winText);
			isDaily = deck.isPlayingDailyChallenge();

			if (isDaily)
			{
				DailyChallengeArchive.DayArchive dayArchive = DailyChallengeArchive.instance().getDayArchive(deck.getDailyChallengeDate());
				isTodaysDeal = dayArchive.wonOnFirstDayAvailable;
			}

			playingAWinner = deck.playingAWinner;

			if (playingAWinner) {
				final int titleResId = isDaily ? R.string.yousolveddaily : R.string.yousolvedwinning;
				solvedText.setText(Spider.appInstance.getString(titleResId, deck.getDisplayGid()));
				congratsYouText.setText(R.string.you);
				congratsBestText.setText(R.string.best);
				
				if (placedLeaderboard) {
					showAboutBadge = true;
					startFlashingWinningButton();
				}
			}
			else {
				solvedText.setText(Spider.appInstance.getString(R.string.yousolvedrandom, deck.getSuitNum()));
				congratsYouText.setText(R.string.thisdeal);
				congratsBestText.setText(R.string.yourbest);
			}

			// If this was a winning deal, register the button handlers.
			if (playingAWinner) {
				// The same listener serves the icon and its label. Flashing and the badge are
				// cleared one second after the winning screen opens.
				OnClickListener aboutDealListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						Spider.appInstance.winning();
						
						if (handler != null) {
							// Delay stopping the flashing and hiding the badge
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									stopFlashingWinningButton();
									
									if (aboutDealBadge != null) {
										aboutDealBadge.setVisibility(View.GONE);
									}
									
									showAboutBadge = false;
								}
							}, 1000);
						}
					}
				};

				aboutDealButton.setOnClickListener(aboutDealListener);
				aboutDeal.setOnClickListener(aboutDealListener);
			}
			else {
				aboutDealButton.setVisibility(View.INVISIBLE);
				aboutDeal.setVisibility(View.INVISIBLE);
			}

			// Fill in the score, time and moves.
			winScoreText.setText(String.valueOf(winScore));
			bestScoreText.setText(String.valueOf(bestScore));
			// Seconds are shown as mm:ss. For example, 125 becomes "02:05". Minutes are not
			// wrapped, so 6000 becomes "100:00".
			winTimeText.setText(String.valueOf(String.format("%02d:%02d", winTime / 60, winTime % 60)));
			bestTimeText.setText(String.valueOf(String.format("%02d:%02d", bestTime / 60, bestTime % 60)));
			winMovesText.setText(String.valueOf(winMoves));
			bestMovesText.setText(String.valueOf(bestMoves));
			// The handler is created here, so the delayed click action above only runs once this
			// line has been reached.
			handler = new Handler();
			alpha = 0;
			Spider.congratsDim.getBackground().setAlpha(alpha);  // Start out fully transparent.
			Spider.congratsDim.bringToFront();
			handler.post(DimTask);

			updatePopup();  // Size things.
			
			Spider.logEvent("CongratsShown", true);
			
			// crossPromoButtonData was just chosen inside updatePopup, so this logs whether this
			// showing has a promotion.
			if (crossPromoButtonData != null) {
				Spider.logEvent("CPCongratsShown", "appName", crossPromoButtonData.getAppNameKey(), true);
			}
			else if (CrossPromo.instance().getCongratsAppsList().size() > 0) {
				Spider.logEvent("CPCongratsNotShown");
			}
			
			// The New Deal button's visibility is only decided in updatePopup, so this check must
			// come after it.
			if (isNewDealButtonShowing()) {
				newDealButton.startFlashing();
			}
		}
		catch (Throwable e) {
			Log.i("Congratulations", "Congrats-THROWABLE: ", e);

			if (handler != null)
				try { handler.removeCallbacks(DimTask); } catch (Throwable th2) {};

			try { dismiss(); } catch (Throwable th3) {};
		}
	}

	@Override
	public void onDismiss() {
		try {
			Spider.congratsDim.getBackground().setAlpha(0);
			Spider.congratsDim.invalidate();

			if (handler != null)
				handler.removeCallbacks(DimTask);
			
			showToolbarAfterDelay(500);
		} catch (Throwable t) {}
	}

	/**
	 * Convenience method: convert pixels to device density dependent pixels.
	 * @param pixelSize the dimension value in pixels
	 * @return dimension value as device density dependent pixels
	 */
	private float convertToDp(float pixelSize) {
		return pixelSize / density;
	}

	/**
	 * Convenience method: convert device density dependent pixels to pixels.
	 * @param dpSize the dimension value in device density dependent pixels.
	 * @return dimension value as pixels
	 */
	private int convertToPixel(float dpSize) {
		return Math.round(density * dpSize);
	}

	private void setupContent()
	{
		bgImage = (ImageView)popupWindow.getContentView().findViewById(R.id.congratsImage);
		header1 = (ImageView)popupWindow.getContentView().findViewById(R.id.congratsHeader1);
		header2 = (ImageView)popupWindow.getContentView().findViewById(R.id.congratsHeader2);
		congratsText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsText);
		solvedText = (TextView)popupWindow.getContentView().findViewById(R.id.solvedNumText);
		winDetailsText = (TextView)popupWindow.getContentView().findViewById(R.id.winDetailsText);
		congratsTable = (TableLayout)popupWindow.getContentView().findViewById(R.id.congratsTable);
		tellFriends = (TextView)popupWindow.getContentView().findViewById(R.id.tellFriends);
		tellFriendsButton = (MWRoundedView)popupWindow.getContentView().findViewById(R.id.tellFriendsButton);
		crossPromoButton = (AbsoluteLayout)popupWindow.getContentView().findViewById(R.id.crossPromoButton);
		aboutDeal = (TextView)popupWindow.getContentView().findViewById(R.id.aboutDeal);
		aboutDealButton = (MWRoundedView)popupWindow.getContentView().findViewById(R.id.aboutDealButton);
		aboutDealBadge = (ImageView)popupWindow.getContentView().findViewById(R.id.aboutDealBadge);
		doneButton = (MWRoundedView)popupWindow.getContentView().findViewById(R.id.congratsDone);
		newDealButton = (MWRoundedView)popupWindow.getContentView().findViewById(R.id.congratsNewDeal);

		congratsYouText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsYouText);
		congratsBestText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsBestText);
		congratsScoreText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsScoreText);
		winScoreText = (TextView)popupWindow.getContentView().findViewById(R.id.winScore);
		bestScoreText = (TextView)popupWindow.getContentView().findViewById(R.id.bestScore);
		congratsTimeText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsTimeText);
		winTimeText = (TextView)popupWindow.getContentView().findViewById(R.id.winTime);
		bestTimeText = (TextView)popupWindow.getContentView().findViewById(R.id.bestTime);
		congratsMovesText = (TextView)popupWindow.getContentView().findViewById(R.id.congratsMovesText);
		winMovesText = (TextView)popupWindow.getContentView().findViewById(R.id.winMoves);
		bestMovesText = (TextView)popupWindow.getContentView().findViewById(R.id.bestMoves);
	}
	
	private void resizeText(TextView tv, int maxWidth, float tvSize)
	{
		// The caller must measure the view at size tvSize first. Each pass cuts the size by 5% and
		// remeasures until the width fits maxWidth.
		while (tv.getMeasuredWidth() > maxWidth) {
			tvSize *= 0.95;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (float)tvSize);
			tv.measure(0, 0);  // Remeasure it at the new size.
		}
	}

	private void setupTable() {
		// The padding is 3% of the shorter side. For example, 720x1008 gives 21.6, which rounds to
		// 22 px.
		int padding = Math.round(Math.min(width, height) * 0.03f);
		
		congratsYouText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
		congratsYouText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);
		congratsYouText.setPadding(padding, 0, padding, 0);
		
		congratsBestText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
		congratsBestText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);
		
		congratsScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
		congratsScoreText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);
		
		winScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
		winScoreText.setPadding(padding, 0, padding, 0);
		
		bestScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);

		congratsTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
		congratsTimeText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);
		
		winTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
		winTimeText.setPadding(padding, 0, padding, 0);
		
		bestTimeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);

		congratsMovesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
		congratsMovesText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);
		
		winMovesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
		winMovesText.setPadding(padding, 0, padding, 0);
		
		bestMovesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
	}
	
	/**
	 * Position/size everything for the popup.
	 */
	public void updatePopup() {
		if (popupWindow != null) {
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				Spider.appInstance.getWindowManager().getDefaultDisplay().getMetrics(metrics);

				width = Spider.width;
				height = Spider.height;
				
				// A square area is treated as landscape.
				isPortrait = width < height;
				
				// Force the aspect ratio to be small enough to fit all the decorations on screen
				if (isPortrait) {
					// For example, a 1080x2340 portrait area has a ratio of 2.17, so height
					// becomes 1512. A 2340x1080 landscape area gets width 1620.
					if ((float)height/width > ASPECT_PORTRAIT) {
						height = (int)(width * ASPECT_PORTRAIT);
					}
				}
				else {
					if ((float)width/height > ASPECT_LANDSCAPE) {
						width = (int)(height * ASPECT_LANDSCAPE);
					}
				}
				
				// Cap the popup to a maximum physical size of MAX_WIDTH_OR_HEIGHT_INCHES inches
				int maxDim = Math.max(width, height);
				int capDpSize = 720;
				if (convertToDp(maxDim) > capDpSize) {
					float scale = (float)convertToPixel(capDpSize) / maxDim;
					width  = (int) (width * scale);
					height = (int) (height * scale);
				}

				// This cast only works once the popup is showing: the inflated view has no layout
				// params until the PopupWindow attaches it to its container, so updatePopup must
				// run after showAtLocation.
				FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) popupWindow.getContentView().getLayoutParams();
				lps.width  = width;
				lps.height = height;
				lps.gravity = Gravity.CENTER;

				float widthDp  = convertToDp(width);
				float heightDp = convertToDp(height);
				int tvWidth = 0;
				int hMargin = 0;
				float tvSize = 0;

				// Must run after width and height are final, because the background bitmaps are
				// rendered and cached at exactly that size.
				setBackgroundImage();

				// Scale/position the background image.
				float bgImageTop = height * (isPortrait ? 0.06f : 0.1f);
				setFrame(bgImage, 0, bgImageTop, width, height - bgImageTop);

				// Scale/position the ornate header image.
				if (isPortrait) {
					header1.setImageResource(isDaily ? R.drawable.congrats_ornate_daily_p : R.drawable.congrats_ornate_normal_p);
				}
				else {
					header1.setImageResource(isDaily ? R.drawable.congrats_ornate_daily_l : R.drawable.congrats_ornate_normal_l);
				}
				
				header1.setScaleType(ScaleType.FIT_XY);
				
				float x, y, h, w;
				w = width * (isPortrait ? 1.0f : 0.85f);
				h = height * (isPortrait ? 0.13f : 0.22f);
				y = height * (isPortrait ? 0.06f : 0.025f);
				
				if (isDaily) {
					w = width * (isPortrait ? 1.0f : 0.82f);
					h = height * (isPortrait ? 0.17f : 0.22f);
					y = height * (isPortrait ? 0.08f : 0.025f);
				}

				x = (width - w)/2;
				setFrame(header1, x, y, w, h);

				if (!isDaily) {
					header2.setImageResource(R.drawable.congrats_stars);
				}
				else {
					header2.setImageResource(isTodaysDeal ? R.drawable.congrats_crown_jeweled : R.drawable.congrats_crown_plain);
				}
				
				h = height * (isPortrait ? 0.18f : 0.24f);
				
				if (isDaily) {
					h = height * (isPortrait ? 0.2f : 0.24f);
				}
				
				setFrame(header2, 0, 0, width, h);

				// Position 'congratulations' text.
				tvWidth = (int)(width * (isPortrait ? 0.8 : 0.6));
				congratsText.setTypeface(null, Typeface.BOLD);
				congratsText.setTextColor(DailyStyleScreen.SOLITAIRE_YELLOW);
				tvSize = Math.max(widthDp, heightDp) * 0.08f;
				congratsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tvSize);
				congratsText.measure(0, 0);
				resizeText(congratsText, tvWidth, tvSize);
				hMargin = 0;
				
				y = height * (isPortrait ? 0.2f : 0.235f);
				if (isDaily) {
					y = height * (isPortrait ? 0.24f : 0.235f);
				}
				
				setFrame(congratsText, hMargin, y, width, WRAP_CONTENT);

				// An empty win text falls back to the generic "you won" string.
				if (winDetailsText.length() == 0) {
					winDetailsText.setText(R.string.youwon);
				}

				winDetailsText.setGravity(Gravity.CENTER);
				winDetailsText.setTextColor(Color.WHITE);
				winDetailsText.bringToFront();
				y = height * (isPortrait ? 0.33f : 0.385f);
				
				if (isDaily) {
					y = height * (isPortrait ? 0.345f : 0.385f);
				}
				
				setFrame(winDetailsText, hMargin, y, width, WRAP_CONTENT);
				tvSize = heightDp * 0.043f;
				winDetailsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tvSize);
				winDetailsText.measure(0, 0);
				resizeText(winDetailsText, tvWidth, tvSize);
				
				solvedText.setTypeface(null, Typeface.BOLD);
				solvedText.setTextColor(Color.WHITE);
				// Solved text sits just below the win details, about 5% of the height lower.
				setFrame(solvedText, hMargin, y + height * (isPortrait ? 0.048f : 0.05f), width, WRAP_CONTENT);
				tvSize = heightDp * 0.05f;
				solvedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tvSize);
				solvedText.measure(0, 0);
				resizeText(solvedText, tvWidth, tvSize);

				
				// The table of winning/best scores, times and moves
				tableTextSize = Math.max(widthDp, heightDp) * (isPortrait ? 0.031f : 0.029f);
				
				setupTable();
				
				// The table of winning/best scores, times and moves
				congratsTable.measure(0, 0);
				x = (width - congratsTable.getMeasuredWidth())/2.0f;
				y = height * (isPortrait ? 0.46f : 0.54f);
				setFrame(congratsTable, x, y, WRAP_CONTENT, WRAP_CONTENT);

				// Position/Setup the Tell A Friend and About Deal buttons. 
				w = height * (isPortrait ? 0.1f : 0.15f);
				h = w;
				y = height * (isPortrait ? 0.63f : 0.565f);  // y (both)
				tellFriendsButton.setImages(R.drawable.congrats_tellafriend_up, R.drawable.congrats_tellafriend_down);
				tellFriendsButton.setKeepImageAspectRatio(true);
				x = width * (isPortrait ? 0.2f : 0.14f);
				float tellFriendsX = x;
				setFrame(tellFriendsButton, x, y, w, h);
				tellFriends.setTextColor(Color.WHITE);
				tellFriends.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
				tellFriends.measure(0, 0);
				// The label is centered under its button and starts at 85% of the button height,
				// so it slightly overlaps the button.
				x = (x + w/2) - (tellFriends.getMeasuredWidth()/2.0f);
				setFrame(tellFriends, x, y+0.85f*h, tellFriends.getMeasuredWidth(), tellFriends.getMeasuredHeight());

				if (playingAWinner && isDaily) {
					aboutDealButton.setImages(R.drawable.congrats_leaderboards_up, R.drawable.congrats_leaderboards_down);
				}
				else if (playingAWinner && !isDaily) {
					aboutDealButton.setImages(R.drawable.congrats_winning_button_up, R.drawable.congrats_winning_button_down);
					aboutDealButton.setImageZoom(-0.2f);
				}
				else {
					// The icon is chosen from the candidate sizes to suit the button height h.
					int iconResID = Shared.getDrawableIDBestForSize(Spider.appInstance, "googleplaycontollericon_", new int[]{52, 82, 116, 146}, (int)h);
					aboutDealButton.setImage(iconResID);
					aboutDealButton.setImageZoom(-0.05f);
				}
				aboutDealButton.setKeepImageAspectRatio(true);
				x = width * (isPortrait ? 0.645f : 0.76f);
				
				if (isDaily) {
					x = width * (isPortrait ? 0.645f : 0.745f);
				}
				
				float aboutDealX = x;
				setFrame(aboutDealButton, x, y, w, h);

				if (playingAWinner) {
					aboutDeal.setText(isDaily ? R.string.leaderboards : R.string.menu_winning);
				}
				else {
					aboutDeal.setText(R.string.googleplaytitle);
				}
				aboutDeal.setTextColor(Color.WHITE);
				aboutDeal.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tableTextSize);
				aboutDeal.measure(0, 0);
				x = (x + w/2) - (aboutDeal.getMeasuredWidth()/2.0f);
				setFrame(aboutDeal, x, y+0.85f*h, aboutDeal.getMeasuredWidth(), aboutDeal.getMeasuredHeight());
				
				// Decide whether to show the Cross Promotion button in place of the Tell A Friend button
				if (!crossPromoInitialized) {
					crossPromoButtonData = CrossPromo.instance().getCongratsButton();
				}

				if (crossPromoButtonData != null) {
					// Set up the cross promo button only once
					if (!crossPromoInitialized) {
						crossPromoInitialized = true;
						setupCrossPromoButton();
						crossPromoButton.setClickable(true);
			
			            crossPromoButton.setOnClickListener(new OnClickListener() {
			                @Override
			                public void onClick(View v) {
			                	crossPromoButtonData.launch();
			                }
			            });
					}
				}

				if (crossPromoButtonData != null) {
					
					// In landscape outside the daily challenge, the promotion button moves further
					// left to 10.5% of the width.
					if (!SFLApp.isPlayingDailyChallenge() && !isPortrait) {
						tellFriendsX = width * 0.105f;
					}
					// The height includes the label's text size, so the promotion button covers
					// both the Tell A Friend button and its label.
					layoutCrossPromoButton(tellFriendsX, y, h + tellFriends.getTextSize());
					
					crossPromoButton.setVisibility(View.VISIBLE);
					tellFriendsButton.setVisibility(View.GONE);
					tellFriends.setVisibility(View.GONE);
				}
				else {
					crossPromoButton.setVisibility(View.GONE);
				}

				if (showAboutBadge) {
					aboutDealBadge.setVisibility(View.VISIBLE);
					// For example, with h = 100 the badge is 52 px square, placed 55.8 px right of
					// the button's left edge and 6.76 px above its top.
					int buttonWidth = (int)(h * 0.52);  // Badge is about half the button size
					float badge_x = aboutDealX + h - buttonWidth*0.85f;
					float badge_y = y - buttonWidth*0.13f;
					setFrame(aboutDealBadge, badge_x, badge_y, buttonWidth, buttonWidth);
				}
				else {
					aboutDealBadge.setVisibility(View.GONE);
				}

				// Position/setup the Done and New Deal buttons.
				doneButton.setRounded(Math.min(width, height) * .02f, false);
				doneButton.setTextSizePercentage(.6f);
				doneButton.setBackgroundColors(DailyStyleScreen.DONE_BUTTON_BLUE, Color.WHITE);
				doneButton.setTextColors(Color.WHITE, DailyStyleScreen.DONE_BUTTON_BLUE, 0);

				// Each button is 30% of the shorter side wide and 40% of that tall, with a gap of
				// 20% of the width between them. For example, at width 1000: dw 300, Done at 170,
				// New Deal at 530.
				float dw = Math.min(width, height) * 0.3f;
				float dh = dw * 0.4f;   
				x = (width - dw)/2;
				y = height * (isPortrait ? 0.81f : 0.78f);
				float spread = dw * 0.2f;
				
				// In a daily challenge only Done is shown, so it stays centered.
				if (!SFLApp.isPlayingDailyChallenge()) {
					x = (width - spread) / 2 - dw;
				}
				
				setFrame(doneButton, x, y, dw, dh);

				newDealButton.setRounded(Math.min(width, height) * .02f, false);
				newDealButton.setBackgroundColors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);
				newDealButton.setTextColors(Color.WHITE, MessageBox.GREEN_BUTTON_COLOR, 0);
				
				x = (width + spread)/2;
				setFrame(newDealButton, x, y, dw, dh);

				if (SFLApp.isPlayingDailyChallenge()) {
					newDealButton.setVisibility(View.GONE);
					doneButton.setTextSizePercentage(.6f);
				}
				else {
					newDealButton.setVisibility(View.VISIBLE);
					Shared.shrinkTextToFit(0, dh*0.6f, dw*0.9f, new TextView[] { doneButton, newDealButton });
				}

				// Place the popup using the difference between the display size and the area we draw into
				popupWindow.update(metrics.widthPixels - Spider.width, metrics.heightPixels - Spider.height, Spider.width, Spider.height);
			} 
			catch (Throwable e) {
				Log.i("Congratulations", "Exception", e);

				if (handler != null)
					handler.removeCallbacks(DimTask);

				dismiss();
			}
		}
	}
	
	private void setBackgroundImage() {
		try {
			if (isPortrait) {
				// One cached bitmap is kept per orientation and per daily/normal. It is
				// re-rendered only when the popup size changes.
				if (!isDaily && (portraitBg == null || portraitBg.getWidth() != width || portraitBg.getHeight() != height)) {
					portraitBg = bitmapFromName("congrats_shield_normal_p", width, height);
				}
				else if (isDaily && (portraitDailyBg == null || portraitDailyBg.getWidth() != width || portraitDailyBg.getHeight() != height)) {
					portraitDailyBg = bitmapFromName("congrats_shield_daily_p", width, height);
				}
				
				bgImage.setImageBitmap(isDaily ? portraitDailyBg : portraitBg);
			}
			else {
				if (!isDaily && (landscapeBg == null || landscapeBg.getWidth() != width || landscapeBg.getHeight() != height)) {
					landscapeBg = bitmapFromName("congrats_shield_normal_l", width, height);
				}
				else if (isDaily && (landscapeDailyBg == null || landscapeDailyBg.getWidth() != width || landscapeDailyBg.getHeight() != height)) {
					landscapeDailyBg = bitmapFromName("congrats_shield_daily_l", width, height);
				}
				
				bgImage.setImageBitmap(isDaily ? landscapeDailyBg : landscapeBg);
			}
		} catch (Throwable e) {
			Log.d("Congratulations", "Failed to set background image");

			if (handler != null)
				handler.removeCallbacks(DimTask);

			dismiss();		
		}
	}
	
	/**
	 * Children are added in drawing order: button graphic, clip layout holding the icon, tab, then
	 * title on top. On failure the promotion is dropped, so the button is not shown.
	 */
	private void setupCrossPromoButton() {
		try {
			Resources r = context.getResources();
			
			crossPromoClipLayout = new AbsoluteLayout(context);
			crossPromoClipLayout.setVisibility(View.VISIBLE);
			
			crossPromoButtonView = new ImageView(context);
			crossPromoButtonView.setImageDrawable(r.getDrawable(R.drawable.cross_promo_congrats_button));
			
			crossPromoIconView = new ImageView(context);
			crossPromoIconView.setImageDrawable(crossPromoButtonData.getButtonGraphic().getDrawable());
			
			crossPromoTabView = new ImageView(context);
			crossPromoTabView.setImageDrawable(r.getDrawable(R.drawable.cross_promo_congrats_button_tab));
			crossPromoTabView.setScaleType(ScaleType.FIT_XY);
			
			crossPromoText = new TextView(context);
			crossPromoText.setText(crossPromoButtonData.getAppDisplayNameID());
			crossPromoText.setTextColor(Color.WHITE);
			crossPromoText.setSingleLine();
			crossPromoText.setGravity(Gravity.CENTER_HORIZONTAL);
			
			// Organize all the views within the cross promo button:
			
			// clip layout is the view responsible for clipping the icon as it animates on to the button.  The icon (content) has to be
			// inserted into this view. Both the clip layout and content are positioned within the button view.
			crossPromoClipLayout.addView(crossPromoIconView);
			crossPromoButton.addView(crossPromoButtonView);
			crossPromoButton.addView(crossPromoClipLayout);
			
			// The tab is added to the button itself, not to the clip layout, so it isn't clipped.
			crossPromoButton.addView(crossPromoTabView);
			
			// Display the title on top of the button
			crossPromoButton.addView(crossPromoText);
		} catch (Throwable t) {
			Log.i("Congratulations", "Cross promo button setup failed", t);
			crossPromoButtonData = null;
		}
	}
	
	/**
	 * Set the origin and size of the button view and of each of its "child" views within.
	 * Everything in Pixels.
	 * @param x			{float} x position of the button
	 * @param y			{float} y position of the button
	 * @param tafButtonHeight	{float} height of the button
	 */
	public void layoutCrossPromoButton(float x, float y, float tafButtonHeight) {
		final float buttonScale = 1f; // Scale applied to the sizes below
		
		// NOTE: Widget size constants are all derived from the button background graphic
		float buttonHeight = tafButtonHeight * 1f * buttonScale; // total height of the button
		// Ratios come from the button graphic. For example, a height of 100 gives a width of
		// 137.6, an icon of 95.7, a graphic height of 63.3 and a graphic top of 36.7.
		float buttonWidth = buttonHeight * 1.37582f; // the button graphic's width
		
		float iconWidthHeight = buttonWidth * 0.6954f;
		float iconYIncrement = iconWidthHeight; // Move the icon here to start, anim will move it back to 0.
		
		// The icon starts one icon height down inside the clip layout. That is below the clip
		// bottom, so it is hidden until the animation raises it. For example, with a 100 px height
		// the icon starts at 95.7 and the clip is about 60 tall.
		iconYIncrement = animateCrossPromoButton ? iconYIncrement : 0; // no offset when not animating
		
		// The button graphic sits at the bottom; the space above it is for the tab and the icon
		float buttonGraphicHeight = 0.45972f * buttonWidth;
		float buttonY = buttonHeight - buttonGraphicHeight;
		
		float tabWidth = 0.8333f * buttonWidth;
		float tabHeight = 0.2752f * buttonGraphicHeight;
		float tabY = buttonY + 0.11f * buttonGraphicHeight;
		
		// The clip height reaches down to the bottom of the tab, less 1px
		float contentClipHeight = (tabY + tabHeight) - 1;
		
		float contentClipWidth = iconWidthHeight;
		float contentClipX = (buttonWidth - contentClipWidth) * .5f;
		
		// Shrink button text to fit
		float buttonText_textSize = buttonGraphicHeight * 0.39433f;
		float buttonText_textWidth = buttonWidth * 0.88608f; // Width of the text view
		float buttonText_viewWidth = buttonText_textWidth * 0.95f; // Max width the text may take
		
		Shared.shrinkTextToFit(0, buttonText_textSize, buttonText_viewWidth, new TextView[] { crossPromoText });
		// The size actually chosen by the shrink is read back so the positions below match it.
		buttonText_textSize = crossPromoText.getTextSize();
		// Pad the text view height so the shadow fits around the text
		float buttonText_viewHeight = buttonText_textSize * 1.5f;
		
		float buttonText_viewX = (buttonWidth - buttonText_textWidth) * .5f;
		// The text is centered vertically at 46.6% of the way down the button graphic.
		float buttonText_viewY = buttonY + buttonGraphicHeight * .46631f - 0.5f * buttonText_textSize;
		buttonText_viewY -= (buttonText_viewHeight - buttonText_textSize) * 0.5f; // adjust for the padding

		// set shadow for text
		float shadowDepth = 1.25f * density;
		float blurRadius  = 0.75f * density;
		crossPromoText.setShadowLayer(blurRadius, shadowDepth, shadowDepth, Color.BLACK);
		
		// Set layout params
		setFrame(crossPromoButton, x, y, buttonWidth, buttonHeight);
		setFrame(crossPromoClipLayout, contentClipX, 0, contentClipWidth, contentClipHeight);
		setFrame(crossPromoButtonView, 0, buttonY, buttonWidth, buttonGraphicHeight);
		setFrame(crossPromoIconView, 0, iconYIncrement, iconWidthHeight, iconWidthHeight);
		setFrame(crossPromoTabView, (buttonWidth - tabWidth) * .5f, tabY, tabWidth, tabHeight);
		setFrame(crossPromoText, buttonText_viewX, buttonText_viewY, buttonText_textWidth, buttonText_viewHeight);

		if (animateCrossPromoButton) {
			lastAnimFrameTime = 0; // anim frame will init, using uptimeMillis
			// Removing the runnable first keeps repeated layouts from queuing parallel animation
			// chains.
			crossPromoIconView.removeCallbacks(CrossPromoAnimationRunnable);
			crossPromoIconView.postDelayed(CrossPromoAnimationRunnable, 1500);
		}
	}
	
	/**
	 * Constant speed animation
	 */
	private void doAnimationFrame() {
	    if (animateCrossPromoButton) {			
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) crossPromoIconView.getLayoutParams();
			int y = params.y;
			
			final float maxFactor = 2f;
			// Elapsed time is counted in 60 Hz frames and capped at 2, so a stalled frame moves
			// the icon at most two steps. When lastAnimFrameTime is 0, the first frame always
			// takes the 2-frame cap.
			float elapsedFrames = Math.min((SystemClock.uptimeMillis() - lastAnimFrameTime)/16.6667f, maxFactor); // ie 60 frames per sec
			// The icon moves up by 5% of its own height per frame, so a full slide from one icon
			// height down takes about 20 frames.
			float distance = -ANIM_SPEED_FACTOR * elapsedFrames * params.height;

			y += Math.round(distance);
			
			int onscreenIconY = 0; // final Y position once the icon has been animated up out of offscreen
			
			// The icon stops at y 0 and the static flag is cleared, so later relayouts place the
			// icon at rest instead of restarting the slide.
			if (y <= onscreenIconY) {
				y = onscreenIconY;
				animateCrossPromoButton = false;
			}
			else {
				lastAnimFrameTime = SystemClock.uptimeMillis();
				crossPromoIconView.postDelayed(CrossPromoAnimationRunnable, 15);
			}
			
			params.y = y;
			crossPromoIconView.setLayoutParams(params);
		}

	}

	/**
	 * Clearing popupWindow makes isShowing false, and later calls do nothing. The dismiss listener
	 * still runs onDismiss.
	 */
	public void dismiss()
	{
		if (popupWindow != null) {
			stopFlashingWinningButton();
			stopFlashingNewDealButton();
			
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	private Bitmap bitmapFromName(String name, int w, int h)
	{
		// getIdentifier returns 0 for an unknown name, and getDrawable then throws. The caller
		// catches this and dismisses the popup.
		int resId = context.getResources().getIdentifier("drawable/" + name, null, context.getPackageName());
		Drawable d = context.getResources().getDrawable(resId);
		// ARGB_8888 takes 4 bytes per pixel, so a 1000x1400 background is about 5.6 MB per cached
		// bitmap.
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		d.setBounds(0, 0, w, h);
		d.draw(canvas);

		return bmp;
	}
	
	public boolean isShowing() {
		return (popupWindow != null);
	}
	
	public boolean isNewDealButtonShowing()
	{
		return (newDealButton != null && newDealButton.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Stops flashing the New Deal button
	 */
	public void stopFlashingNewDealButton()
	{
		if (isNewDealButtonShowing()) {
			newDealButton.stopFlashing();
		}
	}
	
	/**
	 * Prevent the Play button in the Toolbar from flashing
	 */
	public void preventPlayButtonFlashing() {
		flashPlayButton = false;
	}

	private void stopFlashingWinningButton()
	{
		// Flashing is only used from API level 16 up, and stopping follows the same check.
		if (Build.VERSION.SDK_INT >= FLASH_MIN_API_LEVEL && aboutDealButton != null) {
			aboutDealButton.stopFlashing();
		}
	}
	
	public void startFlashingWinningButton()
	{
		if (playingAWinner && Build.VERSION.SDK_INT >= FLASH_MIN_API_LEVEL && aboutDealButton != null) {
			aboutDealButton.startFlashing(1000, 0.2f, Color.WHITE);
		}
	}
	
	/**
	 * Set the frame of the specified view.
	 * @param view the view to set the frame on
	 * @param x the x coordinate of the upper left corner
	 * @param y the y coordinate of the upper left corner
	 * @param w the width of the view
	 * @param h the height of the view
	 */
	protected void setFrame(View view, int x, int y, int w, int h) {
		if (view != null) {
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, x, y));
		}
	}

	/**
	 * Set the frame of the specified view.
	 * @param view the view to set the frame on
	 * @param x the x coordinate of the upper left corner
	 * @param y the y coordinate of the upper left corner
	 * @param w the width of the view
	 * @param h the height of the view
	 */
	protected void setFrame(View view, float x, float y, float w, float h) {
		// Each value is rounded to the nearest pixel.
		setFrame(view, Math.round(x), Math.round(y), Math.round(w), Math.round(h));
	}
}
