/*
 * Pages through two index-aligned resource arrays on a DailyStyleScreen panel. The arrow buttons
 * call showPage with the current page plus or minus one. showPage clamps the index, swaps the
 * picture and text, and hides whichever arrow would leave the range. Done keeps the base behaviour
 * and closes the panel.
 */
package com.cyreno.sfl.dailychallenge;

import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.SFLApp;

/**
 * How the daily challenge works, in four pages of a picture and a text; opened from the
 * calendar's info button. The arrows turn the pages, Done closes it.
 */
public class DailyStyleTutorial extends DailyStyleScreen
{
    /**
     * Matched by index with PAGE_TEXTS. showPage bounds both arrays by this one's length, so
     * PAGE_TEXTS needs at least as many entries.
     */
    private static final SFLApp.Resource[] PAGE_IMAGES = { SFLApp.Resource.DRAWABLE_DAILY_TUTORIAL_PAGE1,
            SFLApp.Resource.DRAWABLE_DAILY_TUTORIAL_PAGE2, SFLApp.Resource.DRAWABLE_DAILY_TUTORIAL_PAGE3,
            SFLApp.Resource.DRAWABLE_DAILY_TUTORIAL_PAGE4 };
    private static final SFLApp.Resource[] PAGE_TEXTS = { SFLApp.Resource.STRING_DAILY_TUTORIAL_TEXT_PAGE1,
            SFLApp.Resource.STRING_DAILY_TUTORIAL_TEXT_PAGE2, SFLApp.Resource.STRING_DAILY_TUTORIAL_TEXT_PAGE3,
            SFLApp.Resource.STRING_DAILY_TUTORIAL_TEXT_PAGE4 };

    /**
     * Current page, kept within 0 to PAGE_IMAGES.length - 1 by showPage.
     */
    private int page;
    private ImageView pageImage;
    private TextView pageText;
    private MWRoundedView previousButton;
    private MWRoundedView nextButton;
    private MWRoundedView doneButton;

    public DailyStyleTutorial()
    {
        initViews(SFLApp.Resource.STRING_MENU_DAILY_CHALLENGE.getID(), SFLApp.Resource.DRAWABLE_DAILY_TUTORIAL_INFO.getID(),
                SFLApp.Resource.STYLE_DAILY_STYLE_SCREEN_POPUP.getID(), true, false);
        try
        {
            // Replaces the green felt that initViews set on the panel.
            rootLayout.setBackgroundResource(SFLApp.Resource.DRAWABLE_DAILY_TUTORIAL_BACKGROUND.getID());

            pageImage = new ImageView(rootLayout.getContext());
            pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            rootLayout.addView(pageImage);

            pageText = new TextView(rootLayout.getContext());
            pageText.setTextColor(Color.WHITE);
            pageText.setGravity(Gravity.CENTER);
            rootLayout.addView(pageText);

            // The arrows must exist before showPage(0), which sets their visibility.
            previousButton = createArrowButton("<", -1);
            nextButton = createArrowButton(">", 1);
            doneButton = createDoneButton();

            // Starting on the first page hides the previous arrow.
            showPage(0);
            // initViews only read the sizes, so this first layout also places the base banner.
            layoutViews();
        }
        catch (Throwable t)
        {
            Log.e("DailyStyleTutorial", "Exception", t);
            dismiss();
        }
    }

    private MWRoundedView createArrowButton(String arrow, final int step)
    {
        return createPanelButton(arrow, DONE_BUTTON_BLUE, 0.5f, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // page is read at tap time, so each tap moves one page from wherever the tutorial
                // currently is.
                showPage(page + step);
            }
        });
    }

    private void showPage(int newPage)
    {
        // Clamping keeps every tap in range: on the last of four pages, 3 + 1 = 4 becomes min(3,
        // 4) = 3.
        page = Math.max(0, Math.min(PAGE_IMAGES.length - 1, newPage));
        pageImage.setImageResource(PAGE_IMAGES[page].getID());
        pageText.setText(PAGE_TEXTS[page].getID());
        previousButton.setVisibility(page > 0 ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(page < PAGE_IMAGES.length - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void layoutViews()
    {
        super.layoutViews();
        try
        {
            // The text block sits just above the buttons, and the picture fills what is left under
            // the banner. With layoutHeight and minDimension 600, buttonsY is 522. The text is 150
            // high starting at y 354, and the picture starts at y 108 with a height of 354 - 18 -
            // 108 = 228.
            float buttonsY = layoutHeight - vertSpacing - bottomButtonsHeight;
            float width = layoutWidth - 2f * horizSpacing;
            float textHeight = minDimension * 0.25f;
            float imageTop = bannerHeight + vertSpacing;
            float textTop = buttonsY - vertSpacing - textHeight;
            setFrame(pageImage, horizSpacing, imageTop, width, textTop - vertSpacing - imageTop);
            setFrame(pageText, horizSpacing, textTop, width, textHeight);
            pageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, minDimension * 0.045f);

            // The arrows are 1.5 button heights wide and sit side by side on the left. With a
            // button height of 60 they are 90 wide, and the second starts at 18 * 2 + 90 = 126.
            // Done is aligned to the right edge.
            float arrowWidth = bottomButtonsHeight * 1.5f;
            float doneWidth = minDimension * 0.3f;
            setFrame(previousButton, horizSpacing, buttonsY, arrowWidth, bottomButtonsHeight);
            setFrame(nextButton, horizSpacing * 2f + arrowWidth, buttonsY, arrowWidth, bottomButtonsHeight);
            setFrame(doneButton, layoutWidth - horizSpacing - doneWidth, buttonsY, doneWidth, bottomButtonsHeight);
        }
        catch (Throwable t)
        {
            Log.e("DailyStyleTutorial", "Exception in layoutViews()", t);
        }
    }
}
