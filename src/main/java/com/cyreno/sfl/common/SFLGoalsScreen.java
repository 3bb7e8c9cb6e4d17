/*
 * Builds a popup that lists each daily goal slot as a scrollable tile, with a bonus meter of one
 * cell per slot, a countdown line and an exit button, all positioned from one XML layout that is
 * read once and shared. The constructor creates every view; layoutViews then sizes and places them
 * for the current root size, renders goal and meter state through updateGoalsInfo, and starts a
 * repeating half-second countdown refresh. updateGoalsInfo reads the lists stored by
 * onScreenShown, so that call has to come before the first refresh. When shown after a win with
 * newly completed goals, a timed sequence on celebrationHandler first shows the new completions as
 * unfinished, then reveals them with XP popups, and keeps the exit button disabled until the
 * sequence ends or the screen is dismissed.
 */
package com.cyreno.sfl.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyreno.sfl.tools.MWXmlLayout;

import java.util.ArrayList;
import java.util.List;

public class SFLGoalsScreen extends SFLPopupView
{
	private static final String TAG = "SFL.GoalsScreen";

	/**
	 * Static, so it is loaded on the first construction and reused by every later instance.
	 */
	private static MWXmlLayout xmlLayout;

	private SFLGoalsScreenListener listener;

	private boolean showJustCompletedGoalsAsComplete; // For goals just completed & bonus earned, use for celebration delay
	/**
	 * While this is false and bonusAwarded is true, updateBonusMeter shows the bonus as unearned
	 * even if the goal manager reports it earned; claimBonus flips it.
	 */
	private boolean showJustEarnedBonusAsEarned;

	private ImageView backgroundView;
	private ImageView headerView;
	private ImageView footerView;
	private ImageView topScrollBar;

	private Button exitButton;

	private TextView titleText;

	private TextView timerText;
	/**
	 * Null means no countdown loop is running; startTextUpdateTimer only creates one when null,
	 * and dismiss stops it and nulls it again.
	 */
	private Handler timerHandler;

	private ImageView bonusMeterBackground;
	private BonusMeterCell[] bonusMeterCells;
	private ImageView bonusMeterBonusFill;
	private TextView bonusText1;
	private TextView bonusText2;
	/**
	 * Taken from bonusText1 after the XML styling is applied, so the earned state can restore that
	 * color after the unearned blue has been set.
	 */
	private int bonusTextEarnedColor;

	private ScrollView scrollView;
	private View scrollBottomGapView;

	/**
	 * One row per goal slot; row index i always shows slot i from the goal manager.
	 */
	private GoalView[] goalViews;

	/**
	 * Stored as view tags so one listener factory can tell a go-now click from a skip click.
	 */
	private static final int GO_NOW_BUTTON_TAG = 1;
	private static final int SKIP_BUTTON_TAG = 2;

	// These vars are used for the end of game celebration for completing goals/earning bonus
	private boolean showingAtGameWon;
	/**
	 * Slot indices that were already complete when the game started; compared against
	 * SFLGoalSlot.getIndex().
	 */
	private List<Integer> startGoalSlotsComplete;
	/**
	 * Goals finished in the game just won; matched by reference, not by equals.
	 */
	private List<SFLGoal> completedGoals;
	private boolean bonusAwarded;
	private long startXp;
	/**
	 * Created with the constructing thread's Looper; dismiss clears every pending celebration step
	 * from it at once.
	 */
	private final Handler celebrationHandler = new Handler();

	/**
	 * Delay in milliseconds from the start of the celebration to the bonus step or, with no bonus,
	 * to the end.
	 */
	private static final int DEFAULT_AUTO_CLAIM_TIME_MILLIS = 4000;

	/*
	 *
	 * OUTSIDE CALLS
	 *
	 */
	public SFLGoalsScreen(Context c, SFLGoalsScreenListener listener)
	{
		super(c);
		this.listener = listener;
		// The goal manager must already report its slot count here, because setupViews sizes both
		// the meter and the goal rows from it.
		this.setupViews();
	}

	protected void setupViews()
	{
		// The layout file is parsed lazily on the first construction only.
		if (xmlLayout == null)
		{
			xmlLayout = new MWXmlLayout();
			xmlLayout.readXMLLayout(SFLApp.Resource.XML_GOAL_MENU.getID());
		}
		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ScaleType.FIT_XY);
		addView(backgroundView);

		headerView = new ImageView(context);
		headerView.setScaleType(ScaleType.FIT_XY);
		addView(headerView);

		footerView = new ImageView(context);
		footerView.setScaleType(ScaleType.FIT_XY);
		addView(footerView);

		titleText = new TextView(context);
		titleText.setText("Daily Goals");
		addView(titleText);

		timerText = new TextView(context);
		addView(timerText);

		topScrollBar = new ImageView(context);
		topScrollBar.setScaleType(ScaleType.FIT_XY);
		addView(topScrollBar);

		bonusMeterBackground = new ImageView(context);
		bonusMeterBackground.setScaleType(ScaleType.FIT_XY);
		addView(bonusMeterBackground);

		// The meter gets exactly one cell per goal slot, the same count as goalViews.
		bonusMeterCells = new BonusMeterCell[SFLGoalManager.instance().getNumGoalSlots()];
		for (int i = 0; i < bonusMeterCells.length; i++)
		{
			bonusMeterCells[i] = new BonusMeterCell();
			bonusMeterCells[i].full = new ImageView(context);
			bonusMeterCells[i].full.setScaleType(ScaleType.FIT_XY);
			// Within a cell the full image is added first, so the empty image, check mark and
			// number are drawn over it.
			addView(bonusMeterCells[i].full);

			bonusMeterCells[i].empty = new ImageView(context);
			bonusMeterCells[i].empty.setScaleType(ScaleType.FIT_XY);
			addView(bonusMeterCells[i].empty);

			bonusMeterCells[i].checkMark = new ImageView(context);
			bonusMeterCells[i].checkMark.setScaleType(ScaleType.FIT_XY);
			addView(bonusMeterCells[i].checkMark);

			bonusMeterCells[i].cellNumber = new TextView(context);
			bonusMeterCells[i].cellNumber.setText(String.valueOf(i + 1));
			addView(bonusMeterCells[i].cellNumber);
		}

		bonusMeterBonusFill = new ImageView(context);
		bonusMeterBonusFill.setScaleType(ScaleType.FIT_XY);
		addView(bonusMeterBonusFill);

		bonusText1 = new TextView(context);
		bonusText1.setText("EARNED");
		addView(bonusText1);

		bonusText2 = new TextView(context);
		bonusText2.setText("+300 XP");
		addView(bonusText2);

		scrollView = new ScrollView(context);
		scrollView.setBackgroundColor(Color.TRANSPARENT);
		scrollView.setVerticalFadingEdgeEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		addView(scrollView);

		// Goal tiles go into this container so they scroll, while the header, meter, timer and
		// exit button stay fixed on the popup.
		AbsoluteLayout scrollViewContainer = new AbsoluteLayout(context);
		scrollViewContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		scrollView.addView(scrollViewContainer);

		exitButton = new Button(context);
		exitButton.setSingleLine(true);
		exitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				dismiss();
			}
		});
		addView(exitButton);

		// Only logs; with zero slots both arrays are empty and the screen shows no goal rows.
		if (SFLGoalManager.instance().getNumGoalSlots() < 1)
		{
			Log.e(TAG, "Error: SFLGoalsScreen, goal manager needs to be initialized before creating the goals screen");
		}
		goalViews = new GoalView[SFLGoalManager.instance().getNumGoalSlots()];
		for (int i = 0; i < goalViews.length; i++)
		{
			// The slot is captured per row so both of the row's buttons report that slot to the
			// listener.
			final SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlotWithIndex(i);
			goalViews[i] = new GoalView();
			goalViews[i].backgroundView = new View(context);
			scrollViewContainer.addView(goalViews[i].backgroundView);

			goalViews[i].numberText = new TextView(context);
			goalViews[i].numberText.setText(Integer.toString(i + 1));
			scrollViewContainer.addView(goalViews[i].numberText);

			goalViews[i].descText = new TextView(context);
			scrollViewContainer.addView(goalViews[i].descText);

			goalViews[i].progressBarBackground = new ImageView(context);
			goalViews[i].progressBarBackground.setScaleType(ScaleType.FIT_XY);
			scrollViewContainer.addView(goalViews[i].progressBarBackground);

			goalViews[i].progressBarFill = new ImageView(context);
			goalViews[i].progressBarFill.setScaleType(ScaleType.FIT_XY);
			scrollViewContainer.addView(goalViews[i].progressBarFill);

			goalViews[i].progressText = new TextView(context);
			scrollViewContainer.addView(goalViews[i].progressText);

			goalViews[i].stateText = new TextView(context);
			scrollViewContainer.addView(goalViews[i].stateText);

			goalViews[i].skipButton = new TextView(context);
			// Skip and go-now share one listener factory; the tag decides which callback fires.
			goalViews[i].skipButton.setTag(SKIP_BUTTON_TAG);
			goalViews[i].skipButton.setOnClickListener(getGoalButtonClickListener(slot));
			scrollViewContainer.addView(goalViews[i].skipButton);

			goalViews[i].goNowButton = new TextView(context);
			goalViews[i].goNowButton.setTag(GO_NOW_BUTTON_TAG);
			goalViews[i].goNowButton.setOnClickListener(getGoalButtonClickListener(slot));
			scrollViewContainer.addView(goalViews[i].goNowButton);

			goalViews[i].checkMark = new ImageView(context);
			goalViews[i].checkMark.setScaleType(ScaleType.FIT_CENTER);
			scrollViewContainer.addView(goalViews[i].checkMark);
		}

		// Spacer placed below the tiles in layoutViews, so the scrollable area ends with a gap
		// after the last tile.
		scrollBottomGapView = new View(context);
		scrollViewContainer.addView(scrollBottomGapView);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged)
	{
		// The scale for the current root size has to be set before any of the parameter calls
		// below use it.
		xmlLayout.updateScreenDimensions(rootWidth, rootHeight);

		xmlLayout.setImageViewParams(backgroundView, "Img_Global_PopUp_BG_");
		xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
		xmlLayout.setImageViewParams(footerView, "Img_Global_PopUp_Footer_");

		xmlLayout.setTextViewParams(titleText, "Text_Popup_Header_");
		xmlLayout.setTextViewParams(timerText, "Text_TimeLeft_");

		xmlLayout.setViewParams(exitButton, "omit_btn_global_");
		// Button drawables depend on isPortrait, so they are assigned again on every layout pass.
		exitButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(exitButton, "btn_global_red_", isPortrait));
		xmlLayout.setTextAttributes(exitButton, "Text_Btn_");
		exitButton.setPadding(0, 0, 0, 0);

		xmlLayout.setImageViewParams(bonusMeterBackground, "Img_Goals_Progress_Line_");
		for (int i = 0; i < bonusMeterCells.length; i++)
		{
			xmlLayout.setImageViewParams(bonusMeterCells[i].full, "Img_Goals_Progress_Fill_" + (i + 1) + "_");
			xmlLayout.setImageViewParams(bonusMeterCells[i].empty, "Img_Goals_Progress_Line_" + (i + 1) + "_");
			xmlLayout.setImageViewParams(bonusMeterCells[i].checkMark, "Img_Goals_Progress_Check_" + (i + 1) + "_");
			xmlLayout.setTextViewParams(bonusMeterCells[i].cellNumber, "Text_Tile_Number_" + (i + 1) + "_");
		}

		xmlLayout.setImageViewParams(bonusMeterBonusFill, "Img_Goals_Bonus_BG_Fill_");
		xmlLayout.setTextViewParams(bonusText1, "Text_Progress_Line1_", false);
		xmlLayout.setTextViewParams(bonusText2, "Text_Progress_Line2_", false);
		// Read after setTextViewParams so it holds the color the XML gave, not the blue
		// updateBonusMeter may have set earlier.
		bonusTextEarnedColor = bonusText1.getCurrentTextColor();

		xmlLayout.setImageViewParams(topScrollBar, "Img_Global_PopUp_Rule_");

		xmlLayout.setViewParams(scrollView, "OMIT_ScrollArea_");
		AbsoluteLayout.LayoutParams scrollArea = xmlLayout.getAbsoluteLayoutParams("OMIT_ScrollArea_");
		AbsoluteLayout.LayoutParams goalTileAbsParams = xmlLayout.getAbsoluteLayoutParams("Container_Tile_1_");
		// The gap from the scroll area's top to the first tile is also used as the spacing between
		// tiles; with the scroll area at y 200, the tile at y 220 and a tile height of 100, the
		// gap is 20 and the tile pitch is 120.
		float goalGap = goalTileAbsParams.y - scrollArea.y;
		// The spacer sits three tile pitches down; with pitch 120 and gap 20 it is placed at y 360
		// with height 20.
		setAbsParams(scrollBottomGapView, 0, (goalTileAbsParams.height + goalGap) * 3, goalTileAbsParams.width, goalGap);

		for (int i = 0; i < goalViews.length; i++)
		{
			float verticalOffset = (goalTileAbsParams.height + goalGap) * i;

			// Every row is laid out with the first tile's keys and then shifted down by its own
			// offset below.
			xmlLayout.setViewParams(goalViews[i].backgroundView, "Container_Tile_1_");
			xmlLayout.setViewParams(goalViews[i].progressBarFill, "Img_Goals_ProgressBar_Fill_");
			xmlLayout.setViewParams(goalViews[i].skipButton, "Btn_Goals_Skip_");
			xmlLayout.setViewParams(goalViews[i].goNowButton, "Btn_Goals_Play_");
			xmlLayout.setTextViewParams(goalViews[i].numberText, "Text_Tile_Number_");
			xmlLayout.setTextViewParams(goalViews[i].descText, "Text_Tile_Description_");
			xmlLayout.setTextViewParams(goalViews[i].progressText, "Text_Tile_Progressbar_");
			xmlLayout.setTextViewParams(goalViews[i].stateText, "Text_Tile_Reward");
			xmlLayout.setImageViewParams(goalViews[i].progressBarBackground, "Img_Goals_ProgressBar_BG_");
			xmlLayout.setImageViewParams(goalViews[i].checkMark, "Img_Goals_Check_White_");

			// The XML positions are in root coordinates, so the scroll area origin is subtracted
			// to make them relative to the container; for row 2 with pitch 120 and the scroll area
			// at y 200, yOffset is 240 - 200 = 40, moving a tile from y 220 to y 260, which is the
			// 20 gap plus two pitches.
			int xOffset = -scrollArea.x;
			int yOffset = Math.round(verticalOffset) - scrollArea.y;
			Shared.offsetAbsLayoutRect(goalViews[i].backgroundView, xOffset, yOffset);
			Shared.offsetAbsLayoutRect(goalViews[i].skipButton, xOffset, yOffset);
			Shared.offsetAbsLayoutRect(goalViews[i].goNowButton, xOffset, yOffset);
			Shared.offsetAbsLayoutRect(goalViews[i].numberText, xOffset, yOffset);
			Shared.offsetAbsLayoutRect(goalViews[i].descText, xOffset, yOffset);
			Shared.offsetAbsLayoutRect(goalViews[i].progressText, xOffset, yOffset);
			Shared.offsetAbsLayoutRect(goalViews[i].stateText, xOffset, yOffset);
			Shared.offsetAbsLayoutRect(goalViews[i].checkMark, xOffset, yOffset);
			Shared.offsetAbsLayoutRect(goalViews[i].progressBarBackground, xOffset, yOffset);
			Shared.offsetAbsLayoutRect(goalViews[i].progressBarFill, xOffset, yOffset);

			goalViews[i].skipButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(goalViews[i].skipButton, "btn_goals_skip_", isPortrait));
			goalViews[i].goNowButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(goalViews[i].goNowButton, "btn_goals_play_", isPortrait));
		}

		// Runs after sizing because the progress fill width is computed from
		// progressBarBackground's layout params.
		updateGoalsInfo();
		// Safe to call on every layout pass; the loop is only created if none is running.
		startTextUpdateTimer();
	}

	@Override
	protected boolean onBackPressed()
	{
		// Returning true consumes the back press after closing the screen.
		dismiss();
		return true;
	}

	public void dismiss()
	{
		// Stops the repeating countdown; nulling it lets the next layout pass start a fresh loop.
		if (timerHandler != null)
		{
			timerHandler.removeCallbacksAndMessages(null);
			timerHandler = null;
		}

		// Pending celebration steps are dropped, so exit is enabled again here.
		celebrationHandler.removeCallbacksAndMessages(null);
		exitButton.setEnabled(true);

		// The host is told before showingAtGameWon is cleared, so a later refresh shows go-now
		// buttons again.
		listener.onScreenDismissed();
		showingAtGameWon = false;
	}

	/**
	 * The views of one goal row, all children of the scroll container rather than of the popup
	 * itself.
	 */
	private class GoalView
	{
		private View backgroundView;
		private TextView numberText;
		private TextView descText;
		private ImageView progressBarBackground;
		private ImageView progressBarFill;
		private TextView progressText;
		private TextView stateText;
		private View goNowButton;
		private View skipButton;
		private ImageView checkMark;
	}

	/**
	 * One meter cell; updateBonusMeter shows either the empty image with its number or the full
	 * image with its check mark.
	 */
	private class BonusMeterCell
	{
		private ImageView empty;
		private ImageView full;
		private ImageView checkMark;
		private TextView cellNumber;
	}

	/**
	 * Callbacks to the host; the go-now and skip callbacks receive the slot captured when the row
	 * was built.
	 */
	public interface SFLGoalsScreenListener
	{
		public void onScreenDismissed();

		public void onGoNowButtonClicked(SFLGoalSlot slot);

		public void onSkipButtonClicked(SFLGoalSlot slot);
	}

	/*
	 * LISTENERS
	 */

	private View.OnClickListener getGoalButtonClickListener(final SFLGoalSlot slot)
	{
		// After the callback the rows are refreshed so a skipped goal or any other state change
		// appears at once; anything thrown by the callback or the refresh is logged and swallowed
		// inside the click handler.
		return new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				try
				{
					// A tag other than the two constants fires no callback, but the refresh below
					// still runs.
					switch((Integer) v.getTag())
					{
					case GO_NOW_BUTTON_TAG:
						listener.onGoNowButtonClicked(slot);
						break;
					case SKIP_BUTTON_TAG:
						listener.onSkipButtonClicked(slot);
						break;
					}
					updateGoalsInfo();
				}
				catch (Throwable t)
				{
					Log.e(TAG, "Exception", t);
				}
			}
		};
	}

	/**
	 * The Handler is created inside a runnable on the main activity's UI thread, so it binds to
	 * that thread's Looper; with no main activity, no countdown starts.
	 */
	private void startTextUpdateTimer()
	{
		Activity activity = SFLApp.getMainActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					// Guards against a second loop when layoutViews runs again while one is
					// already active.
					if (timerHandler == null)
					{
						timerHandler = new Handler();
						scheduleTextUpdate();
					}
				}
			});
		}
	}

	/**
	 * Each run posts the next one 500 ms later, so the loop continues until dismiss removes the
	 * pending callback; the text is only updated while the view is shown.
	 */
	private void scheduleTextUpdate()
	{
		timerHandler.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				if (isShown())
				{
					updateTimeLeftTimer();
				}
				scheduleTextUpdate();
			}
		}, 500);
	}

	/**
	 * Lets the host force a full refresh when the goal timer runs out.
	 */
	public void onTimerExpired()
	{
		updateGoalsInfo();
	}

	/**
	 * For each slot, renders the current goal's text, progress bar, completion look, reward and
	 * go-now button, then refreshes the countdown and the bonus meter.
	 */
	private void updateGoalsInfo()
	{
		for (int i = 0; i < goalViews.length; i++)
		{
			SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlotWithIndex(i);
			SFLGoal goal = slot.getCurrentGoal();
			goalViews[i].descText.setText(goal.toString());

			boolean progressBarVisible = false;
			boolean progressBarFillVisible = false;

			// If goal requires only a win for one step, no progress bar.
			if (goal.getTotalSteps() > 1 || !goal.doesGoalRequireWin())
			{
				// setup progress bar
				progressBarVisible = true;

				// Clamped so progress never shows more steps than the total, such as 6/5.
				int currSteps = Math.min(goal.getCurrSteps(), goal.getTotalSteps());
				// Any state other than GOAL_INCOMPLETE shows the bar full, whatever the step
				// count.
				if (slot.getCurrentGoalState() != SFLGoalSlot.State.GOAL_INCOMPLETE)
				{
					currSteps = goal.getTotalSteps(); // Special case, we need to show full progress bar, even though currSteps may be lower
				}
				int minFillWidth = goalViews[i].progressBarBackground.getLayoutParams().height; // fill image is perfect square
				int fullFillWidth = goalViews[i].progressBarBackground.getLayoutParams().width;
				// The fill width moves from the bar's height to its full width by this fraction; 2
				// of 5 steps gives 0.4.
				float fillPercent = (float) currSteps / (float) goal.getTotalSteps();
				goalViews[i].progressBarFill.getLayoutParams().width = Math.round(Shared.lerp(minFillWidth, fullFillWidth, fillPercent));

				// At zero steps the fill stays hidden, though its width has still been set from
				// the fraction.
				if (fillPercent > 0.0f)
				{
					progressBarFillVisible = true;
					goalViews[i].progressBarFill.setImageDrawable(SFLFancyPants.getDrawable("Img_Goals_ProgressBar_Fill_", isPortrait, goalViews[i].progressBarFill));
				}

				// Shows the clamped count, for example "2/5".
				goalViews[i].progressText.setText(String.format("%d/%d", currSteps, goal.getTotalSteps()));
			}

			boolean goNowVisible = false;

			// Only GOAL_COMPLETE gets the checked tile; other non-incomplete states keep the
			// unchecked look with a full bar.
			boolean isGoalComplete = slot.getCurrentGoalState() == SFLGoalSlot.State.GOAL_COMPLETE;

			// Before the celebration reveal, goals in completedGoals are drawn as unfinished even
			// though the slot reports them complete.
			if (!showJustCompletedGoalsAsComplete)
			{
				if (wasGoalJustCompleted(goal))
				{
					isGoalComplete = false;
				}
			}

			// Show checkmark if goal is complete
			if (!isGoalComplete)
			{
				// Go-now is offered only on unfinished goals whose action is available right now.
				if (goal.hasSpecificAction() && goal.shouldShowActionNow())
				{
					goNowVisible = true;
				}
				goalViews[i].descText.setTextColor(Color.BLACK);
				goalViews[i].progressText.setTextColor(Color.BLACK);
				goalViews[i].checkMark.setVisibility(View.INVISIBLE);
				goalViews[i].numberText.setVisibility(View.VISIBLE);
				goalViews[i].backgroundView.setBackgroundDrawable(SFLFancyPants.getDrawable("img_goals_tile_line_" + (i + 1) + "_", isPortrait, goalViews[i].backgroundView));
			}
			else
			{
				goalViews[i].descText.setTextColor(Color.WHITE);
				goalViews[i].progressText.setTextColor(Color.WHITE);
				goalViews[i].checkMark.setVisibility(View.VISIBLE);
				goalViews[i].numberText.setVisibility(View.INVISIBLE);
				goalViews[i].backgroundView.setBackgroundDrawable(SFLFancyPants.getDrawable("img_goals_tile_fill_" + (i + 1) + "_", isPortrait, goalViews[i].backgroundView));
				// A completed tile hides its progress bar and fill whatever was computed above.
				progressBarVisible = false;
				progressBarFillVisible = false;
			}

			// The fill is never shown without the bar behind it.
			progressBarFillVisible &= progressBarVisible;

			goalViews[i].progressBarBackground.setVisibility(progressBarVisible ? View.VISIBLE : View.INVISIBLE);
			goalViews[i].progressText.setVisibility(progressBarVisible ? View.VISIBLE : View.INVISIBLE);
			goalViews[i].progressBarFill.setVisibility(progressBarFillVisible ? View.VISIBLE : View.INVISIBLE);

			// The reward shown depends only on the goal's difficulty.
			final String rewardString = "Reward: " + SFLProgressionManager.instance().getGoalCompleteExperience(goal.getDifficulty()) + "XP";
			goalViews[i].stateText.setText(rewardString);

			// configure the goNow button.
			if (showingAtGameWon)
			{
				// After a win, go-now is hidden on every row.
				goNowVisible = false;
			}
			goalViews[i].goNowButton.setVisibility(goNowVisible ? View.VISIBLE : View.INVISIBLE);
		}

		updateTimeLeftTimer();
		updateBonusMeter();
	}

	/**
	 * Matches by reference; completedGoals must be non-null, which onScreenShown ensures when
	 * given non-null lists.
	 */
	private boolean wasGoalJustCompleted(SFLGoal goal)
	{
		for (SFLGoal completedGoal : completedGoals)
		{
			if (goal == completedGoal)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A slot complete at game start counts as old; otherwise it counts as just completed only if
	 * its current goal is in completedGoals.
	 */
	private boolean wasGoalSlotJustCompleted(SFLGoalSlot slot)
	{
		for (Integer slotIndex : startGoalSlotsComplete)
		{
			// if goal slot was complete at game start, then it's an "old" completed slot.
			if (slotIndex == slot.getIndex())
			{
				return false;
			}
		}

		// Else the slot was not completed when game started, if the slot is completed at this point in the game then we can safely say it was just completed.
		return wasGoalJustCompleted(slot.getCurrentGoal());
	}

	private void updateTimeLeftTimer()
	{
		String text = "Time Left: " + SFLGoalManager.instance().getNextTimerExpireInTimeString();
		timerText.setText(text);
	}

	/**
	 * Cell i mirrors slot i and counts as complete if the slot finished any goal, unless that
	 * completion is still being held back for the celebration.
	 */
	private void updateBonusMeter()
	{
		for (int i = 0; i < bonusMeterCells.length; i++)
		{
			SFLGoalSlot slot = SFLGoalManager.instance().getGoalSlotWithIndex(i);
			boolean isSlotComplete = slot.isCompletedAnyGoal();
			if (!showJustCompletedGoalsAsComplete)
			{
				if (wasGoalSlotJustCompleted(slot))
				{
					isSlotComplete = false;
				}
			}
			if (!isSlotComplete)
			{
				bonusMeterCells[i].empty.setVisibility(View.VISIBLE);
				bonusMeterCells[i].cellNumber.setVisibility(View.VISIBLE);
				bonusMeterCells[i].full.setVisibility(View.INVISIBLE);
				bonusMeterCells[i].checkMark.setVisibility(View.INVISIBLE);
			}
			else
			{
				bonusMeterCells[i].empty.setVisibility(View.INVISIBLE);
				bonusMeterCells[i].cellNumber.setVisibility(View.INVISIBLE);
				bonusMeterCells[i].full.setVisibility(View.VISIBLE);
				bonusMeterCells[i].checkMark.setVisibility(View.VISIBLE);
			}
		}

		boolean bonusEarned = SFLGoalManager.instance().hasBonusBeenEarned();
		// The bonus stays shown as unearned until claimBonus sets showJustEarnedBonusAsEarned.
		if (bonusAwarded && !showJustEarnedBonusAsEarned)
		{
			bonusEarned = false;
		}

		if (bonusEarned)
		{
			bonusText1.setTextColor(bonusTextEarnedColor);
			bonusText1.setText("EARNED");
			bonusText2.setTextColor(bonusTextEarnedColor);
			bonusMeterBonusFill.setVisibility(View.VISIBLE);
		}
		else
		{
			// The unearned state uses a fixed blue and the label BONUS in place of EARNED.
			bonusText1.setTextColor(Color.rgb(0, 85, 153));
			bonusText1.setText("BONUS");
			bonusText2.setTextColor(Color.rgb(0, 85, 153));
			bonusMeterBonusFill.setVisibility(View.INVISIBLE);
		}
	}

	public void onScreenShown()
	{
		// The plain entry point: not after a win, empty lists so nothing is held back, and startXp
		// set to the current experience.
		onScreenShown(false, SFLProgressionManager.instance().getCurrentExperience(), new ArrayList<Integer>(), new ArrayList<SFLGoal>(), false);
	}

	/**
	 * Stores the celebration inputs that the later refreshes read; only a win with at least one
	 * completed goal starts the celebration, and otherwise the exit button is left enabled.
	 */
	public void onScreenShown(boolean showingAtGameWon, long startXp, List<Integer> startGoalSlotsComplete, List<SFLGoal> completedGoals, boolean bonusAwarded)
	{
		this.showingAtGameWon = showingAtGameWon;
		this.startXp = startXp;
		this.startGoalSlotsComplete = startGoalSlotsComplete;
		this.completedGoals = completedGoals;
		this.bonusAwarded = bonusAwarded;
		if (showingAtGameWon)
		{
			// Uses the string resource id, so the label comes from the app resources.
			exitButton.setText(SFLApp.Resource.STRING_OK.getID());
			if (completedGoals.size() > 0)
			{
				startAnimations();
			}
		}
		else
		{
			exitButton.setText(SFLApp.Resource.STRING_BACK.getID());
		}
	}

	/*
	 *
	 * GOALS CELEBRATION METHODS
	 */
	private void startAnimations()
	{
		// Init our values so goal checkmarks show the "old" values.
		showJustCompletedGoalsAsComplete = false;
		showJustEarnedBonusAsEarned = false;
		exitButton.setEnabled(false);

		Toast.makeText(context, "Claiming reward...", Toast.LENGTH_LONG).show();

		// Adds each completed goal's reward to startXp; from 1000 with goals worth 50 and 100,
		// goalsEndXp is 1150.
		long temp = startXp;
		for (SFLGoal goal : completedGoals)
		{
			temp += SFLProgressionManager.instance().getGoalCompleteExperience(goal.getDifficulty());
		}
		final long goalsEndXp = temp;

		celebrationHandler.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				// After delay update goal display to "new" values which will have checkmarks
				showJustCompletedGoalsAsComplete = true;
				// The refresh now draws the completed goals with check marks, since the hold-back
				// flag is cleared.
				updateGoalsInfo();
				// Show the xp bar animation
				SFLXPEarnedPopup xpPopUp = new SFLXPEarnedPopup(context);
				xpPopUp.show(startXp, goalsEndXp);
			}
		}, 1000);

		celebrationHandler.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				if (bonusAwarded)
				{
					// Show bonus xp bar award
					SFLXPEarnedPopup xpPopUp = new SFLXPEarnedPopup(context);
					// The bonus popup continues from where the goal popup ended, for example from
					// 1150 up to 1150 plus the bonus experience.
					xpPopUp.show(goalsEndXp, goalsEndXp + SFLProgressionManager.instance().getBonusExperience());

					claimBonus();
				}
				else
				{
					// No bonus, lets finish up.
					onAllAnimationsDone();
				}
			}
		}, DEFAULT_AUTO_CLAIM_TIME_MILLIS);
	}

	/**
	 * Reveals the earned bonus on the meter, then ends the sequence 3000 ms later.
	 */
	private void claimBonus()
	{
		Toast.makeText(context, "Claiming bonus!", Toast.LENGTH_LONG).show();

		showJustEarnedBonusAsEarned = true; // Update bonus to "New"
		updateBonusMeter();
		celebrationHandler.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				onAllAnimationsDone();
			}
		}, 3000);
	}

	/**
	 * Final step of the celebration: the exit button works again and the progression manager may
	 * ask about notifications.
	 */
	private void onAllAnimationsDone()
	{
		if (exitButton != null)
		{
			exitButton.setEnabled(true);
		}

		SFLProgressionManager.instance().promptForNotificationsIfNeeded();
	}
}
