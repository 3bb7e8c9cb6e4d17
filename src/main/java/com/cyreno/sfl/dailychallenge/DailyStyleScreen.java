package com.cyreno.sfl.dailychallenge;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the full-window popup screens in the daily challenge style (the calendar, the
 * leaderboards, the Play Games screen): a green felt panel with a title banner (icon and title)
 * and a Done button. Subclasses add their views to rootLayout in panel coordinates and place them
 * in layoutViews with setFrame, after calling super.layoutViews(), which sets the size fields.
 */
public class DailyStyleScreen
{
    public static final int GREEN_FELT_GREEN = 0xFF0B6623;
    public static final int DETAIL_BACKGROUND_COLOR = 0x66000000;
    public static final int MAIN_CONTENT_BACKGROUND_COLOR = 0x40000000;
    public static final int SOLITAIRE_YELLOW = 0xFFFFCC00;
    public static final int DONE_BUTTON_BLUE = 0xFF2070D0;
    public static final int DAILY_CHALLENGE_RED = 0xFFC82020;
    public static final int DAILY_CHALLENGE_ORANGE = 0xFFFF9900;

    private static final int DIM_BEHIND_COLOR = 0x99000000;

    private static final List<DailyStyleScreen> activeScreens = new ArrayList<DailyStyleScreen>();

    protected AbsoluteLayout rootLayout;
    protected MWRoundedView bannerIcon;
    protected boolean isPortrait;
    protected float layoutWidth;
    protected float layoutHeight;
    protected float maxDimension;
    protected float minDimension;
    protected float horizSpacing;
    protected float vertSpacing;
    protected float bannerHeight;
    protected float bottomButtonsHeight;

    private PopupWindow popupWindow;
    private AbsoluteLayout windowLayout;
    private ImageView bannerBackground;
    private TextView bannerTitle;
    private boolean fullScreen;
    private int screenWidth;
    private int screenHeight;

    public static boolean isAnyScreenActive()
    {
        return !activeScreens.isEmpty();
    }

    /**
     * Lays out again every open screen whose window size has changed.
     */
    public static void onSizeChanged()
    {
        for (DailyStyleScreen screen : new ArrayList<DailyStyleScreen>(activeScreens))
        {
            if (screen.screenWidth != SFLApp.getListener().getWidth() || screen.screenHeight != SFLApp.getListener().getHeight())
            {
                screen.layoutViews();
            }
        }
    }

    /**
     * Builds the panel with its banner and shows it over the main activity.
     *
     * @param dimBehind darken the board around the panel
     * @param fullScreen the panel fills the whole window instead of a centred part of it
     */
    protected void initViews(int titleStrRes, int iconDrawableRes, int styleRes, boolean dimBehind, boolean fullScreen)
    {
        this.fullScreen = fullScreen;
        try
        {
            Activity activity = SFLApp.getMainActivity();

            windowLayout = new AbsoluteLayout(activity);
            if (dimBehind)
            {
                windowLayout.setBackgroundColor(DIM_BEHIND_COLOR);
            }
            // Touches on the dimmed area must not reach the board below.
            windowLayout.setClickable(true);

            rootLayout = new AbsoluteLayout(activity);
            rootLayout.setBackgroundResource(SFLApp.Resource.DRAWABLE_GREEN_FELT.getID());
            windowLayout.addView(rootLayout);

            bannerBackground = new ImageView(activity);
            bannerBackground.setScaleType(ImageView.ScaleType.FIT_XY);
            bannerBackground.setImageResource(SFLApp.Resource.DRAWABLE_DAILY_STYLE_TITLE_BAR.getID());
            rootLayout.addView(bannerBackground);

            bannerIcon = new MWRoundedView(activity);
            bannerIcon.setImage(iconDrawableRes);
            bannerIcon.setClickable(false);
            rootLayout.addView(bannerIcon);

            bannerTitle = new TextView(activity);
            bannerTitle.setText(titleStrRes);
            bannerTitle.setTextColor(Color.WHITE);
            bannerTitle.setTypeface(null, Typeface.BOLD);
            bannerTitle.setGravity(Gravity.CENTER);
            bannerTitle.setSingleLine();
            rootLayout.addView(bannerTitle);

            readSizes();
            // Focusable, so the tabs can take focus and the back key closes the window.
            popupWindow = new PopupWindow(windowLayout, screenWidth, screenHeight, true);
            popupWindow.setAnimationStyle(styleRes);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                public void onDismiss()
                {
                    // Only the back key gets here with the window still set: the screen then
                    // closes as if Done had been tapped.
                    if (popupWindow != null)
                    {
                        popupWindow = null;
                        activeScreens.remove(DailyStyleScreen.this);
                        onDoneClicked();
                    }
                }
            });
            popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
            activeScreens.add(this);
        }
        catch (Throwable t)
        {
            Log.e("DailyStyleScreen", "Exception in initViews()", t);
        }
    }

    /**
     * Sets the size fields from the current window size and places the panel and its banner.
     */
    public void layoutViews()
    {
        try
        {
            readSizes();
            if (popupWindow != null)
            {
                popupWindow.update(0, 0, screenWidth, screenHeight);
            }
            rootLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(Math.round(layoutWidth), Math.round(layoutHeight),
                    Math.round((screenWidth - layoutWidth) / 2f), Math.round((screenHeight - layoutHeight) / 2f)));

            setFrame(bannerBackground, 0, 0, layoutWidth, bannerHeight);
            float iconSize = bannerHeight * 0.8f;
            setFrame(bannerIcon, horizSpacing, bannerHeight * 0.1f, iconSize, iconSize);
            float titleLeft = horizSpacing * 2f + iconSize;
            setFrame(bannerTitle, titleLeft, 0, layoutWidth - titleLeft * 2f, bannerHeight);
            bannerTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, bannerHeight * 0.4f);
        }
        catch (Throwable t)
        {
            Log.e("DailyStyleScreen", "Exception in layoutViews()", t);
        }
    }

    private void readSizes()
    {
        screenWidth = SFLApp.getListener().getWidth();
        screenHeight = SFLApp.getListener().getHeight();
        isPortrait = screenHeight > screenWidth;
        layoutWidth = fullScreen ? screenWidth : screenWidth * (isPortrait ? 0.94f : 0.8f);
        layoutHeight = fullScreen ? screenHeight : screenHeight * (isPortrait ? 0.88f : 0.94f);
        maxDimension = Math.max(layoutWidth, layoutHeight);
        minDimension = Math.min(layoutWidth, layoutHeight);
        horizSpacing = minDimension * 0.03f;
        vertSpacing = minDimension * 0.03f;
        bannerHeight = minDimension * 0.15f;
        bottomButtonsHeight = minDimension * 0.1f;
    }

    /**
     * A Done button at the panel's default place for subclasses to move; a tap calls onDoneClicked.
     */
    protected MWRoundedView createDoneButton()
    {
        return createPanelButton(rootLayout.getContext().getText(SFLApp.Resource.STRING_DONE.getID()),
                DONE_BUTTON_BLUE, 0.4f, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onDoneClicked();
            }
        });
    }

    /**
     * A rounded button on the panel in the given colour, its text white (the colour while pressed).
     */
    protected MWRoundedView createPanelButton(CharSequence text, int color, float textSizePercentage,
                                              View.OnClickListener action)
    {
        MWRoundedView button = new MWRoundedView(rootLayout.getContext());
        button.setText(text);
        button.setRounded(0f, true);
        button.setBackgroundColors(color, Color.WHITE, 0);
        button.setTextColors(Color.WHITE, color, 0);
        button.setTextSizePercentage(textSizePercentage);
        button.setOnClickListener(action);
        rootLayout.addView(button);
        return button;
    }

    /**
     * Places a view in the panel; each value is rounded to the nearest pixel.
     */
    protected void setFrame(View view, float x, float y, float w, float h)
    {
        if (view != null)
        {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(Math.round(w), Math.round(h), Math.round(x), Math.round(y)));
        }
    }

    public void onDoneClicked()
    {
        dismiss();
    }

    /**
     * Closes the screen; calling it again does nothing.
     */
    public void dismiss()
    {
        activeScreens.remove(this);
        PopupWindow window = popupWindow;
        popupWindow = null;
        if (window != null)
        {
            try
            {
                window.dismiss();
            }
            catch (Throwable t)
            {
                // the window may already be gone with its activity
            }
        }
    }
}
