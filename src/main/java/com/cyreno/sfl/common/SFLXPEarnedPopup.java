/*
 * A popup that animates the XP stats bar and its level, title and XP text from a starting XP value
 * to an ending one, then hides itself. setupViews creates the child views once. layoutViews sizes
 * them from a shared XML layout and gives the fill view a mutable bitmap. show drives
 * updateStatsBar and updateStatsText from a single animator, so the bar and the text always
 * reflect the same XP value. Both updates read their figures from the progression manager.
 */
package com.cyreno.sfl.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cyreno.sfl.tools.MWXmlLayout;

/**
 * Popup that shows the XP stats bar filling up from a starting to an ending XP value.
 */
public class SFLXPEarnedPopup extends SFLPopupView
{
	private static final int DEFAULT_DISPLAY_TIME_MILLIS = 3000;
	/**
	 * A static layout is parsed from the XML resource only once and then reused by every popup
	 * instance.
	 */
	private static MWXmlLayout xmlLayout;
	private ImageView backgroundView;
	private ImageView statsBarBackground;
	private ImageView statsBarFill;
	private ImageView statsBarIcon;
	private TextView titleText;
	private TextView levelText;
	private TextView xpText;
	private ValueAnimator statsBarFillAnimator;
	private Drawable statsBarFillNinePatchDrawable;

	public SFLXPEarnedPopup(@NonNull Context context)
	{
		super(context);

		setupViews();
	}

	protected void setupViews()
	{
		if (xmlLayout == null)
		{
			xmlLayout = new MWXmlLayout();
			xmlLayout.readXMLLayout(SFLApp.Resource.XML_XP_BAR.getID());
		}
		xmlLayout.turnAllAspectScalingOff();
		backgroundView = new ImageView(context);
		backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(backgroundView);

		statsBarBackground = new ImageView(context);
		statsBarBackground.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(statsBarBackground);

		statsBarFill = new ImageView(context);
		statsBarFill.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(statsBarFill);

		statsBarIcon = new ImageView(context);
		statsBarIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(statsBarIcon);

		titleText = new TextView(context);
		titleText.setSingleLine();
		addView(titleText);

		levelText = new TextView(context);
		levelText.setSingleLine();
		addView(levelText);

		xpText = new TextView(context);
		xpText.setSingleLine();
		addView(xpText);

		setClickable(false);
	}

	protected void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged)
	{
		xmlLayout.updateScreenDimensions(rootWidth, rootHeight);

		xmlLayout.setImageViewParams(backgroundView, "Img_DropDown_BG_");
		xmlLayout.setImageViewParams(statsBarIcon, "Img_Global_Token_");
		xmlLayout.setImageViewParams(statsBarBackground, "Img_Global_StatsBar_BG_");
		xmlLayout.setImageViewParams(statsBarFill, "Img_Global_StatsBar_Fill_");

		// Give the stats bar fill view a mutable copy of its bitmap to draw into
		Bitmap oldBitmap = ((BitmapDrawable) statsBarFill.getDrawable()).getBitmap();
		// Bitmap.eraseColor and drawing into a bitmap need a mutable bitmap, so the fill's decoded
		// bitmap is replaced by a mutable copy. The copy is made again on each layout pass.
		statsBarFill.setImageDrawable(new BitmapDrawable(oldBitmap.copy(oldBitmap.getConfig(), true)));

		// The nine-patch source is kept separately because the fill view's own drawable is
		// overwritten with rendered pixels on every update.
		statsBarFillNinePatchDrawable = SFLFancyPants.getDrawable("Img_Global_StatsBar_Fill_", isPortrait);

		xmlLayout.setTextViewParams(titleText, "Text_Header_",true);
		xmlLayout.setTextViewParams(levelText, "Text_StatsBar_");
		xmlLayout.setTextViewParams(xpText, "Text_StatsBar_2");

		// Let the level text size itself to its content
		levelText.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		// The re-layout is posted so it runs after the current layout pass, picking up the
		// WRAP_CONTENT width.
		Shared.post(new Runnable()
		{
			@Override
			public void run()
			{
				levelText.requestLayout();
			}
		});
	}

	private void updateStatsBar(long currXP)
	{
		// The fill width depends only on progress within the current level, so it restarts from
		// the minimum each time the animated XP crosses a level boundary.
		float currPercent = SFLProgressionManager.instance().getPercentToNextLevel(currXP);

		int minWidth = statsBarFill.getLayoutParams().height;  // The fill bar is never narrower than its height
		// The fill width is lerped from the bar's height up to its full layout width by the level
		// progress.
		int width = Math.round(Shared.lerp(minWidth, statsBarFill.getLayoutParams().width, currPercent));

		Bitmap bitmap = ((BitmapDrawable) statsBarFill.getDrawable()).getBitmap();
		// Clear to a transparent background before redrawing the fill
		bitmap.eraseColor(Color.TRANSPARENT);
		// The nine-patch is rendered at the computed width into the full-size bitmap, leaving the
		// rest of the bitmap transparent.
		SFLFancyPants.renderNinePatchToBitmap(statsBarFillNinePatchDrawable, bitmap, width, statsBarFill.getLayoutParams().height);
		statsBarFill.requestLayout();
		statsBarFill.invalidate();
	}

	private void updateStatsText(long currXP)
	{
		// Display the level matching the XP currently shown in the stats bar
		int currLevel = SFLProgressionManager.instance().getLevelFromExperience(currXP);
		titleText.setText(SFLProgressionManager.instance().getTitleForLevel(currLevel));
		levelText.setText(SFLProgressionManager.instance().getStatsBarLevelText(currLevel));
		xpText.setText(SFLProgressionManager.instance().getStatsBarXPText(currXP));
	}

	public void show(final long startXp, final long endXp)
	{
		// A popup that is already showing ignores further calls, so an animation in progress is
		// not restarted.
		if (getParent() == null)
		{
			SFLPopupViewManager.instance().addPopupView(this);

			// The start state is drawn at once so the first frame doesn't show stale values before
			// the animator ticks.
			updateStatsBar(startXp);
			updateStatsText(startXp);

			// Render the stats bar filling up, incrementing the numeric text at same time (keeping them synced to be the same stat)
			statsBarFillAnimator = ValueAnimator.ofFloat(0f, 1f);
			statsBarFillAnimator.setDuration(2000);
			statsBarFillAnimator.setInterpolator(new LinearInterpolator());
			statsBarFillAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(@NonNull ValueAnimator animation)
				{
					long animXP = Shared.lerp(startXp, endXp, (float) statsBarFillAnimator.getAnimatedValue());

					updateStatsBar(animXP);
					updateStatsText(animXP);
				}
			});
			statsBarFillAnimator.start();

			// Auto-disappear after a while
			postDelayed(new Runnable()
			                    {
				                    @Override
				                    public void run()
				                    {
					                    hide();
				                    }
			                    },
					DEFAULT_DISPLAY_TIME_MILLIS);
		}
	}

	public void hide()
	{
		// Removal happens only while attached, so a manual hide followed by the delayed auto-hide
		// is harmless.
		if (getParent() != null)
		{
			SFLPopupViewManager.instance().removePopupView(this);
		}
	}

	@NonNull
	@Override
	protected BackgroundDimType getBackgroundDimType()
	{
		// The rest of the screen is not dimmed behind this popup.
		return BackgroundDimType.NONE;
	}
}
