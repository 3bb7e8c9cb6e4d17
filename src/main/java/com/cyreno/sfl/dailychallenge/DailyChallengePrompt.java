/*
 * Keeps at most one invitation popup open through the static prompt field: show() builds one only
 * when none is open, and dismiss() clears the field so a later show() can build again. The
 * constructor lets DailyStyleScreen.initViews make the dimmed, centred panel, then adds the
 * message and two buttons and lays everything out. The message depends on
 * DailyCalendar.hasTriedDailyChallenges.
 */
package com.cyreno.sfl.dailychallenge;

import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;

/**
 * Invites the player to the daily challenge: the first-time message for a player who has not
 * tried it, else the daily reminder. Play Now opens the calendar; Not Now closes the prompt.
 */
public class DailyChallengePrompt extends DailyStyleScreen
{
    private static DailyChallengePrompt prompt;

    private TextView messageText;
    private MWRoundedView playButton;
    private MWRoundedView notNowButton;

    public static void show()
    {
        // While a prompt is open, a second call does nothing.
        if (prompt == null)
        {
            prompt = new DailyChallengePrompt();
        }
    }

    private DailyChallengePrompt()
    {
        // initViews creates rootLayout, which every step below uses. If it failed, rootLayout
        // stays null, and the exception is caught below, which dismisses the prompt.
        initViews(SFLApp.Resource.STRING_MENU_DAILY_CHALLENGE.getID(), SFLApp.Resource.DRAWABLE_DAILY_TOOL_100.getID(),
                SFLApp.Resource.STYLE_DAILY_STYLE_SCREEN_POPUP.getID(), true, false);
        try
        {
            messageText = new TextView(rootLayout.getContext());
            messageText.setText((DailyCalendar.hasTriedDailyChallenges() ? SFLApp.Resource.STRING_DAILY_REMIND_MESSAGE
                    : SFLApp.Resource.STRING_DAILY_FIRST_TIME_NOTIFY_MESSAGE).getID());
            messageText.setTextColor(Color.WHITE);
            messageText.setGravity(Gravity.CENTER);
            rootLayout.addView(messageText);

            playButton = createPanelButton(rootLayout.getContext().getText(SFLApp.Resource.STRING_PLAY_NOW.getID()),
                    DAILY_CHALLENGE_ORANGE, 0.4f, new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Dismissing first clears prompt before the calendar opens.
                    dismiss();
                    SFLApp.getListener().daily();
                }
            });

            // Only the label changes: a tap still goes through onDoneClicked, which calls dismiss.
            notNowButton = createDoneButton();
            notNowButton.setText(SFLApp.Resource.STRING_NOT_NOW.getID());

            playButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
            notNowButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());

            // initViews only read the sizes, so this first layout also places the base panel and
            // banner.
            layoutViews();
        }
        catch (Throwable t)
        {
            Log.e("DailyChallengePrompt", "Exception", t);
            dismiss();
        }
    }

    @Override
    public void layoutViews()
    {
        super.layoutViews();
        try
        {
            // Example: with layoutWidth 1000 and layoutHeight and minDimension 600, spacings are
            // 18, the banner 90 and the buttons 60, so buttonsY = 600 - 18 - 60 = 522. The message
            // spans y 108 to 504, and Play Now starts at x = 1000 - 18 - 210 = 772.
            float buttonsY = layoutHeight - vertSpacing - bottomButtonsHeight;
            float buttonWidth = minDimension * 0.35f;
            setFrame(messageText, horizSpacing * 2f, bannerHeight + vertSpacing, layoutWidth - horizSpacing * 4f,
                    buttonsY - bannerHeight - vertSpacing * 2f);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension * 0.05f);
            setFrame(notNowButton, horizSpacing, buttonsY, buttonWidth, bottomButtonsHeight);
            setFrame(playButton, layoutWidth - horizSpacing - buttonWidth, buttonsY, buttonWidth, bottomButtonsHeight);
        }
        catch (Throwable t)
        {
            Log.e("DailyChallengePrompt", "Exception in layoutViews()", t);
        }
    }

    @Override
    public void dismiss()
    {
        // The back key also reaches here, because the base window's dismiss listener calls
        // onDoneClicked, so prompt is cleared on that path too.
        super.dismiss();
        prompt = null;
    }
}
