/*
 * A non-cancelable dialog that sizes itself to a fraction of the screen, scales its text from the
 * shared label size, and offers a theme preview button. The constructor inflates the layout and
 * then calls onSizeChanged, which looks up the views, resizes the container and scroll area, and
 * wires the preview button. The preview handler picks a background and card back from today's
 * seasonal range, shows the preview, sets clickedPreview and then clicks the done button. Any
 * failure while sizing dismisses the dialog through MWView.
 */
package com.cyreno.spider;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyreno.sfl.common.CalendarRanges;

/**
 * Shows what's new dialog
 * 
 */
public class WhatsNewDialog extends Dialog {
    private ScrollView scrollView;
    private TextView whatsNewText;
    private ImageView whatsNewThemesImage;
    private TextView whatsNewTitleThemes;
    private TextView whatsNewTextThemes;
    private TextView whatsNewScrollText;
    private Context ctx;
    private LinearLayout innerLayout;
    private Button doneButton;
    private Button themesButton;
    private boolean openedFromSettings;
    private RelativeLayout layout;
    /**
     * Returns the flag passed to the constructor, which nothing else in the class changes.
     */
    public boolean openedFromSettings() {
        return openedFromSettings;
    }
    
    /**
     * Set only by the preview button's handler, before it clicks the done button, so the done
     * listener can tell a preview exit from a plain close.
     */
    private boolean clickedPreview;
    /**
     * Creates the non-cancelable what's new dialog and sizes it to the
     * given screen dimensions
     */
    public WhatsNewDialog(Context context, int width, int height, boolean fromSettings) {
        super(context, R.style.ThemeCustomDialog);
        openedFromSettings = fromSettings;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must come before onSizeChanged, which finds every view by id in this layout.
        setContentView(R.layout.whatsnew);
        ctx = context;

        onSizeChanged(width, height);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
        // The dialog is non-cancelable, so the framework's back handling does not close it;
        // closing is left to MWView.
        MWView.dismissWhatsNew();
	}

	@Override
	public void show() {
		super.show();
	}
	/**
	 * On size change, reset the dialog size to a fraction of the screen
	 * width and height (smaller on large screens) and rescale its text
	 * 
	 * @param width
	 * @param height
	 */
	public void onSizeChanged(int width, int height) {

		try {

			// Get views
			scrollView = (ScrollView) findViewById(R.id.ScrollViewWhatsNew);
            innerLayout = (LinearLayout) findViewById(R.id.whatsNewInnerLayout);
			layout = (RelativeLayout) findViewById(R.id.WhatsNewRelativeLayout);

			whatsNewText = (TextView) findViewById(R.id.whatsNewText);
            whatsNewThemesImage = (ImageView) findViewById(R.id.whatsNewThemesImage);
            whatsNewTitleThemes = (TextView) findViewById(R.id.whatsNewThemesTitleText);
            whatsNewTextThemes = (TextView) findViewById(R.id.whatsNewThemesText);
            doneButton = (Button) findViewById(R.id.whatsNewDoneButton);
            themesButton = (Button) findViewById(R.id.whatsNewThemesButton);
			whatsNewScrollText = (TextView) findViewById(R.id.whatsNewScroll);
			
			double ratio = .85;
			// Screens with a diagonal over 7 use 0.70 instead of 0.85. The bottom margin is scaled
			// against a 1280 height, e.g. height 1920 gives (int)(22.5 + 0.5) = 23.
			if (Spider.calculateScreenDiagonal() > 7) {
			    ratio = .70;
			    RelativeLayout.LayoutParams buttonLayoutParams = (RelativeLayout.LayoutParams) doneButton.getLayoutParams();
			    buttonLayoutParams.bottomMargin = (int) (15 * ((double)height/1280) + 0.5);
			    doneButton.setLayoutParams(buttonLayoutParams);
			}
            // Example: width 1080 at ratio 0.85 gives 918.
            int adjustedWidth = (int) (width * ratio);
            int adjustedHeight = (int) (height * ratio);
            // Set size
            layout.getLayoutParams().height = adjustedHeight;
            layout.getLayoutParams().width = adjustedWidth;
            layout.requestLayout();

            // Space kept below the scroll view for the done button, e.g. a 100 px button reserves
            // 150 px.
            int baseHeight = (int) (doneButton.getLayoutParams().height*1.5);
            float baseText = MWView.labelTextSize();
            
            whatsNewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseText*1.5f);
            whatsNewTitleThemes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseText*1.25f);
            // Only this text uses SP, so only it follows the user's font scale.
            whatsNewTextThemes.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseText);
            themesButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, baseText*1.25f);
            // Called after the button's text size is set, because the width is measured from the
            // current paint size.
            setupDeepLinkButton(themesButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int bg, cardback;
                    String holidayToggle;
                    boolean isHoliday = true;
                    // The first matching range wins, so SUMMER_GAMES takes priority over SUMMER
                    // when both include today.
                    if (CalendarRanges.SUMMER_GAMES.isTodayInRange()) {
                        holidayToggle = "Sports";
                        bg = 5;
                        cardback = 33;
                    } else if (CalendarRanges.SUMMER.isTodayInRange()) {
                        holidayToggle = "Summer";
                        bg = 4;
                        cardback = 32;
                    } else if (CalendarRanges.FALL.isTodayInRange()) {
                        holidayToggle = "Fall";
                        bg = 6;
                        cardback = 34;
                    } else if (CalendarRanges.HALLOWEEN.isTodayInRange()) {
                        holidayToggle = "Halloween";
                        bg = 7;
                        cardback = 35;
                    } else if (CalendarRanges.NEW_YEARS.isTodayInRange()) {
                        holidayToggle = "NewYears";
                        bg = 10;
                        cardback = 38;
                    } else if (CalendarRanges.WINTER.isTodayInRange()) {
                        holidayToggle = "Winter";
                        bg = 8;
                        cardback = 36;
                    } else if (CalendarRanges.VALENTINES.isTodayInRange()) {
                        holidayToggle = "Valentines";
                        bg = 9;
                        cardback = 37;
                    } else if (CalendarRanges.SPRING.isTodayInRange()) {
                        holidayToggle = "Spring";
                        bg = 11;
                        cardback = 39;
                    } else if (CalendarRanges.RAIN.isTodayInRange()) {
                        holidayToggle = "Rain";
                        bg = 12;
                        cardback = 40;
                    } else {
                        // With no range matching, it falls back to the Fall theme with isHoliday
                        // false, so nothing is written to settings.
                        holidayToggle = "Fall";
                        bg = 6;
                        cardback = 34;
                        isHoliday = false;
                    }
                    if (isHoliday) {
                        // Stores the current year under the season's name.
                        Spider.settings.edit().putInt(holidayToggle, CalendarRanges.TODAY.year).apply();
                    }
                    PreviewScreen.show( bg, cardback);
                    Spider.logEvent("WhatsNewThemePreview");
                    clickedPreview = true;
                    // Runs after clickedPreview is set, so the done button's listener sees it as
                    // true.
                    doneButton.performClick();
                }
            });
            // The shadow is scaled by density, e.g. density 2 gives a 2.5 px radius and a 3 px
            // offset.
            float density = (float) Spider.calculateDensity();
			float radius = 1.25f * density;
			float x = 1.5f * density;
			float y = 1.5f * density;
			// Black at 170 of 255 alpha.
			int c = Color.argb(170, 0, 0, 0);
			whatsNewText.setShadowLayer(radius, x, y, c);
            whatsNewTitleThemes.setShadowLayer(radius, x, y, c);


			// Set scroll view size to leave room for the button below
			scrollView.setLayoutParams(new RelativeLayout.LayoutParams(
					adjustedWidth, adjustedHeight - baseHeight));
			// Posted so the heights are read after the layout pass; before it, getHeight returns
			// 0.
			new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The scroll hint shows only when the content is taller than the scroll view.
                    whatsNewScrollText.setVisibility(scrollView.getHeight()>=innerLayout.getHeight() ? View.INVISIBLE : View.VISIBLE);
                }
            });
		} catch (Throwable e) {
            // Any error during sizing, including a missing view, closes the dialog instead of
            // showing it half set up.
            MWView.dismissWhatsNew();
		}
	}

	private void setupDeepLinkButton(Button b, final View.OnClickListener clickListener) {
	    // Paint size in pixels, already reflecting the setTextSize calls above.
	    float textSize = b.getPaint().getTextSize();
	    float padding = textSize*1.25f;
	    // Example: text size 40 gives padding 50 and a minimum of 260; a label measuring 100 gives
	    // 200, so 260 is used.
	    int minWidth = Math.round(textSize*6.5f);
	    int width = Math.round(b.getPaint().measureText(b.getText().toString())+2*padding);
	    int actualWidth = Math.max(width, minWidth);
	    ViewGroup.LayoutParams params = b.getLayoutParams();
	    params.width = actualWidth;
	    b.setLayoutParams(params);
	    b.setOnClickListener(clickListener);
	}

	/**
	 * Read after the dialog closes to tell whether the user chose the theme preview.
	 */
	public boolean clickedPreview() {
	    return clickedPreview;
	}
	
}
