/*
 * Shows a level-up popup with the new level, the title for that level when one was earned, and an
 * OK button. setupViews builds all views once in the constructor, and layoutViews positions them
 * from a shared XML layout whenever the size changes. Both the button and the back key lead to
 * dismiss, which only notifies the listener.
 */
package com.cyreno.sfl.common;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreno.sfl.tools.MWXmlLayout;

public class SFLLevelUpScreen extends SFLPopupView {

    private static final String TAG = "SFL.LevelUpScreen";

    public interface SFLLevelUpScreenListener {
        void onScreenDismissed();
    }

    /**
     * Static, so the XML is parsed by the first instance's setupViews and reused by every later
     * popup.
     */
    private static MWXmlLayout xmlLayout;
    private SFLLevelUpScreenListener listener;
    /**
     * Drives both the visibility of the title views and the repositioning of the level text in
     * layoutViews.
     */
    private boolean hasNewTitle;

    private ImageView backgroundView;
    private ImageView headerView;
    private ImageView footerView;
    private TextView headerText;
    private TextView levelReachedText;
    private TextView titleEarnedText;
    private TextView titleName;
    private ImageView levelUpImage;
    private Button exitButton;

    public SFLLevelUpScreen(Context context, SFLLevelUpScreenListener listener, boolean hasNewTitle) {
        super(context);

        this.listener = listener;
        this.hasNewTitle = hasNewTitle;

        setupViews();
    }

    protected void setupViews() {
        if (xmlLayout == null) {
            xmlLayout = new MWXmlLayout();
            xmlLayout.readXMLLayout(SFLApp.Resource.XML_LEVEL_UP_SCREEN.getID());
        }

        backgroundView = new ImageView(context);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundView);

        headerView = new ImageView(context);
        headerView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(headerView);

        footerView = new ImageView(context);
        footerView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(footerView);

        headerText = new TextView(context);
        headerText.setText("Level Up");
        addView(headerText);

        // The level is read once at construction, and the title shown is looked up for that same
        // level.
        int newLevel = SFLProgressionManager.instance().getCurrentLevel();

        levelReachedText = new TextView(context);
        levelReachedText.setText(String.format("LEVEL %d", newLevel));
        addView(levelReachedText);

        titleEarnedText = new TextView(context);
        titleEarnedText.setText("New Title Earned:");
        addView(titleEarnedText);

        titleName = new TextView(context);
        titleName.setText(SFLProgressionManager.instance().getTitleForLevel(newLevel));
        addView(titleName);

        // INVISIBLE rather than GONE keeps the title views laid out but hidden, which is why
        // layoutViews moves the level text separately.
        if (!hasNewTitle) {
            titleEarnedText.setVisibility(View.INVISIBLE);
            titleName.setVisibility(View.INVISIBLE);
        }

        levelUpImage = new ImageView(context);
        levelUpImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(levelUpImage);

        exitButton = new Button(context);
        exitButton.setText(SFLApp.Resource.STRING_OK.getString());
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addView(exitButton);
    }

    @Override
    protected void layoutViews(int width, int height, boolean changed) {
        // Dimensions are passed to the layout first so that each following parameter lookup uses
        // the new screen size; nothing is recomputed when the size is unchanged.
        if (changed) {
            xmlLayout.updateScreenDimensions(width, height);
            xmlLayout.setImageViewParams(backgroundView, "Img_Global_PopUp_BG_");
            xmlLayout.setImageViewParams(headerView, "Img_Global_PopUp_Header_");
            xmlLayout.setImageViewParams(footerView, "Img_Global_PopUp_Footer_");
            xmlLayout.setTextViewParams(headerText, "Text_Popup_Header_");
            xmlLayout.setTextViewParams(levelReachedText, "Text_Level_");
            xmlLayout.setTextViewParams(titleEarnedText, "Text_TitleEarned_");
            xmlLayout.setTextViewParams(titleName, "Text_Title_");
            xmlLayout.setImageViewParams(levelUpImage, "Img_Popup_Icon_Celebration_");
            xmlLayout.setViewParams(exitButton, "OMIT_Btn_Global_");
            // The button background is built from the "Btn_Global_Blue_" drawables for the current
            // orientation, and the padding is zeroed afterwards.
            exitButton.setBackgroundDrawable(SFLFancyPants.getButtonDrawables(exitButton, "Btn_Global_Blue_", isPortrait));
            xmlLayout.setTextAttributes(exitButton, "Text_Btn_");

            exitButton.setPadding(0, 0, 0, 0);

            // Without a new title, the level text takes the content area's y and height, filling
            // the space the hidden title lines would use.
            if (!hasNewTitle) {
                AbsoluteLayout.LayoutParams contentParams = xmlLayout.getAbsoluteLayoutParams("OMIT_Content_");
                AbsoluteLayout.LayoutParams levelParams = (AbsoluteLayout.LayoutParams) levelReachedText.getLayoutParams();
                levelParams.y = contentParams.y;
                levelParams.height = contentParams.height;
            }
        }
    }

    /**
     * Returns true so the back press is consumed here and handled the same way as the OK button.
     */
    @Override
    protected boolean onBackPressed() {
        dismiss();
        return true;
    }

    /**
     * Only notifies the listener, so removing the popup is left to the listener, and a listener
     * must be supplied at construction.
     */
    public void dismiss() {
        listener.onScreenDismissed();
    }

}
