/*
 * Builds a popup screen for signing in to Google Play games services and opening leaderboards,
 * achievements and player settings. The constructor inflates the layout and picks one of three
 * states (services unavailable, signed in, not signed in); each state toggles which views are
 * visible and then reruns layoutViews to size them. Outside callers move between states through
 * checkForSupport, onSignInFinished, onSignOutFinished and onGooglePlayActivityReturn. The
 * waitingForActivity flag is set when a button launches a Play activity and cleared when it
 * returns, so a second launch cannot start while one is pending. Most setup failures are logged
 * and handed to onDoneClicked.
 */
package com.cyreno.spider;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;

public class Gaming extends DailyStyleScreen
{
	private LinearLayout google;
	private Spider main;
	private RelativeLayout leaderboardsButton;
	private RelativeLayout achievementsButton;
	private RelativeLayout userButton;
	private LinearLayout google_mid_buttons;
	private TextView google_status_text;
	private TextView google_user_text;
	private SignInButton sign_in_button;
	private MWRoundedView doneButton;

	private int buttonWidthPixels;
	private int buttonHeightPixels;

	/**
	 * True while the unavailable message is shown; checkForSupport compares it with current
	 * availability so the view only switches when availability actually changes.
	 */
	private boolean showingUnavailable;

	/**
	 * While true, clicks on the leaderboard, achievement and user buttons do nothing; a state
	 * setup or onGooglePlayActivityReturn clears it.
	 */
	private boolean waitingForActivity;

	private boolean sounds;

	/**
	 * Limits the banner icon choice to the first layoutViews pass.
	 */
	private boolean initialLayoutPerformed;

	/**
	 * Pixels per dp, set by setDensity and used by convertToPixel and convertToDp.
	 */
	private float density;

	public boolean isWaitingForActivity()
	{
		return waitingForActivity;
	}

	public Gaming()
	{
		super();

		initViews();
	}

	private void initViews()
	{
		super.initViews(R.string.googleplaytitle, R.drawable.googleplaycontollericon_116,
				R.style.DailyStyleScreenPopup, true, false);

		try
		{
			main = Spider.appInstance;
			sounds = true;
			if (Spider.settings != null)
			{
				sounds = Spider.settings.getBoolean("Sounds", true);
			}
			// Must follow the assignment of main, which setDensity reads, and precede any
			// layoutViews call, which needs density for convertToPixel.
			setDensity();

			LayoutInflater vi = (LayoutInflater) Spider.appInstance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			google = (LinearLayout) vi.inflate(R.layout.gaming, null, false);
			rootLayout.addView(google);
			leaderboardsButton = (RelativeLayout) google.findViewById(R.id.gamingLeaderboardsLayout);
			achievementsButton = (RelativeLayout) google.findViewById(R.id.gamingAchievementsLayout);
			userButton = (RelativeLayout) google.findViewById(R.id.googleUserLayout);
			google_status_text = (TextView) google.findViewById(R.id.googleStatusText);
			google_mid_buttons = (LinearLayout) google.findViewById(R.id.googleMidButtonsLayout);
			google_user_text = (TextView) google.findViewById(R.id.userButtonText);

			doneButton = createDoneButton();

			leaderboardsButton.setSoundEffectsEnabled(sounds);
			achievementsButton.setSoundEffectsEnabled(sounds);
			userButton.setSoundEffectsEnabled(sounds);
			doneButton.setSoundEffectsEnabled(sounds);

			// A null playServices is treated the same as services being unavailable.
			if ((Spider.playServices == null) || !Spider.playServices.isAvailable())
			{
				setupNoGooglePlayInstalled();
			}
			else if (Spider.playServices.isConnected())
			{
				setupSignedIn();
			}
			else
			{
				setupNotSignedIn(false);
			}

			waitingForActivity = false;
		}
		catch (Throwable t)
		{
			Log.i("GooglePlay", "Exception", t);
			onDoneClicked();
		}
	}

	@Override
	public void layoutViews()
	{
		super.layoutViews();

		try
		{
			if (!initialLayoutPerformed)
			{
				int bannerHeights = bannerIcon.getLayoutParams().height;

				// Picks among the 52, 82, 116 and 146 icon variants using the banner's height.
				bannerIcon.setImage(Shared.getDrawableIDBestForSize(main, "googleplaycontollericon_", new int[] { 52, 82,
						116, 146 }, bannerHeights));
			}

			// Height left after the banner, the bottom button row and two vertical gaps; for
			// example 1000 - 150 - 100 - 2*20 = 710, reduced to 603.5 in portrait.
			float workHeight = layoutHeight - bannerHeight - bottomButtonsHeight - 2 * vertSpacing;
			if (isPortrait)
			{
				workHeight = workHeight * 0.85f;
			}

			setFrame(google, 0, bannerHeight, layoutWidth, workHeight);

			// Buttons span 80% of the width in portrait and 60% in landscape, so a 720 px wide
			// portrait layout gives 576 px buttons.
			float buttonWeightTmp = isPortrait ? 0.8f : 0.6f;
			buttonWidthPixels = (int) (buttonWeightTmp * layoutWidth);
			buttonHeightPixels = (int) bottomButtonsHeight;

			// Margin is 40% of the button height, so a 100 px row gives a 40 px gap.
			int buttonMargin = (int) (buttonHeightPixels * 0.4);

			// A -1 leaves that dimension or margin unchanged, because changeLayoutParams skips
			// negative values.
			changeLayoutParams(leaderboardsButton, buttonWidthPixels, buttonHeightPixels, -1, -1, -1, -1);
			changeLayoutParams(achievementsButton, buttonWidthPixels, buttonHeightPixels, buttonMargin, -1, -1, -1);
			changeLayoutParams(userButton, (int) (buttonWidthPixels * 0.75), buttonHeightPixels, -1, buttonMargin, -1,
					-1);
			// sign_in_button is still null until the not-signed-in state first creates it;
			// changeLayoutParams does nothing for a null view. Its top margin is 50 dp converted
			// to pixels.
			changeLayoutParams(sign_in_button, buttonWidthPixels, buttonHeightPixels, convertToPixel(50.0f), -1,
					-1, -1);

			int[] idArray = new int[] { 52, 82, 116, 146 };

			int leaderIconID = Shared.getDrawableIDBestForSize(main, "googleplayleaderboardicon_", idArray,
					buttonHeightPixels);
			int achieveIconID = Shared.getDrawableIDBestForSize(main, "googleplayachievementicon_", idArray,
					buttonHeightPixels);
			int userIconID = Shared.getDrawableIDBestForSize(main, "googleplaygplusicon_", idArray, buttonHeightPixels);

			ImageView tmpImage = (ImageView) google.findViewById(R.id.leaderboardsButtonIcon);
			tmpImage.setImageResource(leaderIconID);
			tmpImage = (ImageView) google.findViewById(R.id.achievementsButtonIcon);
			tmpImage.setImageResource(achieveIconID);
			tmpImage = (ImageView) google.findViewById(R.id.userButtonIcon);
			tmpImage.setImageResource(userIconID);

			float buttonWeight = 0.35f;

			// The done button is 35% of the smaller dimension wide, right-aligned with a
			// horizSpacing gap, and sits one vertSpacing above the bottom edge.
			setFrame(doneButton, layoutWidth - buttonWeight * minDimension - horizSpacing, layoutHeight
					- bottomButtonsHeight - vertSpacing, buttonWeight * minDimension, bottomButtonsHeight);

			// Text sizes are given in raw pixels, scaled from minDimension or the button height,
			// so they follow the layout size.
			google_status_text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.05f * minDimension);

			TextView tmpText = (TextView) google.findViewById(R.id.leaderboardsText);
			tmpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeightPixels * 0.45f);
			tmpText = (TextView) google.findViewById(R.id.achievementsText);
			tmpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeightPixels * 0.45f);
			tmpText = (TextView) google.findViewById(R.id.userButtonText);
			tmpText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonHeightPixels * 0.45f);

			initialLayoutPerformed = true;
		}
		catch (Throwable t)
		{
			Log.e("GooglePlay", "Exception", t);
			onDoneClicked();
		}
	}

	public void checkForSupport()
	{
		if (Spider.playServices != null)
		{
			boolean current = Spider.playServices.isAvailable();

			if (current && showingUnavailable)
			{
				if (Spider.playServices.isConnected())
				{
					setupSignedIn();
				}
				else
				{
					setupNotSignedIn(false);
				}
			}
			else if (!current && !showingUnavailable)
			{
				setupNoGooglePlayInstalled();
			}
		}
	}

	/**
	 * Applies only the non-negative sizes and margins; a null view is ignored, and the cast
	 * requires the view's params to be MarginLayoutParams.
	 */
	private void changeLayoutParams(View theView, int priWidth, int priHeight, int topMargin, int bottomMargin,
			int leftMargin, int rightMargin)
	{
		if (theView != null)
		{
			ViewGroup.MarginLayoutParams myParams = (ViewGroup.MarginLayoutParams) theView.getLayoutParams();

			if (priWidth >= 0)
			{
				myParams.width = priWidth;
			}
			if (priHeight >= 0)
			{
				myParams.height = priHeight;
			}
			if (topMargin >= 0)
			{
				myParams.topMargin = topMargin;
			}
			if (bottomMargin >= 0)
			{
				myParams.bottomMargin = bottomMargin;
			}
			if (leftMargin >= 0)
			{
				myParams.leftMargin = leftMargin;
			}
			if (rightMargin >= 0)
			{
				myParams.rightMargin = rightMargin;
			}

			theView.setLayoutParams(myParams);
		}
	}

	/**
	 * The sign-in button is created once and inserted first in google_mid_buttons; later calls
	 * only reshow and re-enable it, because a click disables it. failedSignIn chooses the failure
	 * message over the normal prompt, and the toolbar's gaming button is grayed out.
	 */
	private void setupNotSignedIn(boolean failedSignIn)
	{
		try
		{
			showingUnavailable = false;
			waitingForActivity = false;
			if (sign_in_button == null)
			{
				sign_in_button = new SignInButton(Spider.appInstance);
				sign_in_button.setVisibility(View.VISIBLE);
				sign_in_button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Spider.setProcessKillTempTimeoutFactor(3);
						if (Spider.playServices != null)
						{
							Spider.playServices.signIn();
						}
						// Stays disabled until this setup runs again after a sign-in result.
						sign_in_button.setEnabled(false);
						waitingForActivity = true;
					}
				});
				sign_in_button.setSoundEffectsEnabled(sounds);
				google_mid_buttons.addView(sign_in_button, 0);
			}
			else
			{
				sign_in_button.setVisibility(View.VISIBLE);
				sign_in_button.setEnabled(true);
			}

			leaderboardsButton.setVisibility(View.GONE);
			achievementsButton.setVisibility(View.GONE);
			userButton.setVisibility(View.GONE);

			google_mid_buttons.setVisibility(View.VISIBLE);

			google_status_text.setVisibility(View.VISIBLE);
			if (failedSignIn)
			{
				google_status_text.setText(main.getString(R.string.googleplayloginfailed));
			}
			else
			{
				google_status_text.setText(main.getString(R.string.googleplaysigninmessage));
			}

			if (Spider.mwview != null)
			{
				Spider.mwview.getToolbar().setGamingButtonGrayedOut(true);
			}

			layoutViews();
		}
		catch (Throwable t)
		{
			Log.e("GooglePlay", "Exception", t);
			onDoneClicked();
		}
	}

	private void setupSignedIn()
	{
		try
		{
			// A hidden status text means the signed-in view is already showing, so the method
			// returns before registering listeners or laying out again.
			if (google_status_text.getVisibility() == View.GONE)
			{
				return;
			}

			showingUnavailable = false;
			if (sign_in_button != null)
			{
				sign_in_button.setVisibility(View.GONE);
			}

			google_status_text.setVisibility(View.GONE);

			leaderboardsButton.setVisibility(View.VISIBLE);
			achievementsButton.setVisibility(View.VISIBLE);
			userButton.setVisibility(View.VISIBLE);

			google_mid_buttons.setVisibility(View.VISIBLE);

			leaderboardsButton.setEnabled(true);
			achievementsButton.setEnabled(true);
			userButton.setEnabled(true);

			waitingForActivity = false;
		}
		catch (Throwable t)
		{
			Log.e("GooglePlay", "Exception", t);
			onDoneClicked();
		}

		// Kept in its own try so a failed player lookup only falls back to a generic label instead
		// of leaving the screen.
		try
		{
			google_user_text.setText(Spider.playServices.getPlayer().getDisplayName());
		}
		catch (Throwable t)
		{
			google_user_text.setText(main.getString(R.string.googleplayuser));
		}

		leaderboardsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// If the connection is gone, the screen drops back to the not-signed-in view
				// instead of launching anything.
				if ((Spider.playServices != null) && Spider.playServices.isConnected())
				{
					if (!waitingForActivity)
					{

						Spider.setProcessKillTempTimeoutFactor(3);
						Spider.playServices.showLeaderboards();
						leaderboardsButton.setEnabled(false);
						waitingForActivity = true;
					}
				}
				else
				{
					setupNotSignedIn(false);
				}
			}
		});

		achievementsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ((Spider.playServices != null) && Spider.playServices.isConnected())
				{

					if (!waitingForActivity)
					{
						Spider.setProcessKillTempTimeoutFactor(3);
						Spider.playServices.showAchievements();
						achievementsButton.setEnabled(false);
						waitingForActivity = true;
					}
				}
				else
				{
					setupNotSignedIn(false);
				}
			}
		});

		userButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike the other two buttons, a lost connection here just ignores the click.
				if ((Spider.playServices != null) && Spider.playServices.isConnected())
				{

					if (!waitingForActivity)
					{
						Spider.setProcessKillTempTimeoutFactor(2);
						Spider.playServices.showSettings();
						userButton.setEnabled(false);
						waitingForActivity = true;
					}
				}
			}
		});

		// Re-enables the toolbar's gaming button that setupNotSignedIn grays out.
		if ((Spider.mwview != null) && (Spider.mwview.getToolbar() != null))
		{
			Spider.mwview.getToolbar().setGamingButtonGrayedOut(false);
		}

		layoutViews();
	}

	@Override
	public void onDoneClicked()
	{
		if (main != null)
		{
			main.gamingDone(true);
		}
	}

	/**
	 * Re-enables all three buttons once the launched Play activity returns; exceptions are
	 * swallowed.
	 */
	public void onGooglePlayActivityReturn()
	{
		try
		{
			waitingForActivity = false;
			leaderboardsButton.setEnabled(true);
			achievementsButton.setEnabled(true);
			userButton.setEnabled(true);
		}
		catch (Throwable t)
		{
		}
	}

	private void setupNoGooglePlayInstalled()
	{
		// Set before the try so checkForSupport sees the unavailable state even if updating the
		// views fails.
		showingUnavailable = true;

		try
		{
			if (sign_in_button != null)
			{
				sign_in_button.setVisibility(View.GONE);
			}

			google_mid_buttons.setVisibility(View.GONE);
			userButton.setVisibility(View.GONE);

			google_status_text.setVisibility(View.VISIBLE);
			google_status_text.setText(main.getString(R.string.googleplaymissing));
			// The availability status code is passed to GooglePlayServicesUtil to build the
			// matching error dialog, with request code 0.
			int ok = GooglePlayServicesUtil.isGooglePlayServicesAvailable(Spider.appInstance);
			Shared.showDialog(GooglePlayServicesUtil.getErrorDialog(ok, Spider.appInstance, 0));

			layoutViews();
		}
		catch (Throwable t)
		{
			Log.e("GooglePlay", "Exception", t);
			onDoneClicked();
		}
	}

	public void onSignInFinished(boolean failed, boolean was_user_action, boolean was_cancelled_by_user)
	{
		if (failed)
		{
			// The failure message appears only when the user started sign-in and did not cancel;
			// an automatic failure or a cancel shows the normal prompt.
			setupNotSignedIn(was_user_action && !was_cancelled_by_user);
		}
		else
		{
			setupSignedIn();
		}
	}

	public void onSignOutFinished()
	{
		setupNotSignedIn(false);
	}

	/**
	 * Divides by density; at 320 dpi (density 2.0), 100 px becomes 50 dp.
	 */
	private float convertToDp(float myPixel)
	{
		return myPixel / density;
	}

	/**
	 * Rounds to whole pixels; at 480 dpi (density 3.0), 50 dp becomes 150 px.
	 */
	private int convertToPixel(float myDP)
	{
		return Math.round(density * myDP);
	}

	private void setDensity()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		main.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int densityDpi = metrics.densityDpi;

		// Uses 160 dpi as the baseline, so 240 dpi gives 1.5 pixels per dp.
		density = (float) densityDpi / 160.0f;
	}
}
