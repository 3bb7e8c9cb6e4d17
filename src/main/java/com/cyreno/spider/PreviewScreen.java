/*
 * Shows a full-screen popup that previews a chosen background and card back over empty copies of
 * the game's foundations and tableaus, with one face-up and one face-down card, and lets the user
 * apply or discard the choice. The static show, isShowing, dismiss, onSizeChanged and
 * togglePreviewWindowAnimations calls all act on one shared instance held in screen, which exists
 * only while the popup is up. The constructor opens the popup, then initViews builds the views
 * once and layoutViews sizes and places them; layoutViews runs again on each size change. Either
 * button ends in dismissPreviewScreen, which clears the shared instance so a later show builds a
 * fresh one.
 */
package com.cyreno.spider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.cyreno.sfl.common.MWRoundedView;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.Shared;

public class PreviewScreen {
    /**
     * The single live preview; null when none is showing, and reset to null by
     * dismissPreviewScreen.
     */
    private static PreviewScreen screen;

    private Context context;
    private PopupWindow popupWindow;
    private AbsoluteLayout windowLayout;

    private AbsoluteLayout rootLayout;

    private ImageView backgroundView;

    private int backgroundIndex;
    private int cardBackIndex;
    private Drawable background;
    private Bitmap cardBackPortrait;
    private Bitmap cardBackLandscape;
    /**
     * Set true only by the Set button, so dismissPreviewScreen can tell an applied preview from a
     * cancelled one and show the reminder message only for a cancelled one.
     */
    private boolean clickedSet;

    private ImageManager imageManager;

    private Tableau[] previewTableaus;
    private Foundation[] previewFoundations;

    private Card previewCardFront;
    private Card previewCardBack;

    MWRoundedView previewCancelButton;
    MWRoundedView previewSetButton;

    /**
     * Does nothing while a preview is already up, so a second call with other indices is ignored
     * rather than replacing the open preview.
     */
    public static void show(int backgroundIndex, int cardBackIndex) {
        if (screen == null) {
            screen = new PreviewScreen(backgroundIndex, cardBackIndex);
        }
    }

    public static boolean isShowing() {
        return screen != null;
    }

    public static void dismiss() {
        if (screen != null) {
            screen.dismissPreviewScreen();
        }
    }

    /**
     * Re-runs layoutViews so the preview follows the game's new width, height and orientation.
     */
    public static void onSizeChanged() {
        if (screen != null) {
            screen.layoutViews();
        }
    }

    /**
     * Style 0 turns the popup's slide animation off; update applies the change to the window
     * already shown, and any failure is ignored.
     */
    public static void togglePreviewWindowAnimations(final boolean allowAnimations) {
        if (screen != null) {
            try {
                if (screen.popupWindow != null) {
                    screen.popupWindow.setAnimationStyle(allowAnimations ? R.style.DailyStyleScreenPopup : 0);
                    screen.popupWindow.update();
                }
            } catch (Throwable ex) {
                // ignore
            }
        }
    }

    private PreviewScreen(int backgroundIndex, int cardBackIndex) {
        context = SFLApp.getContext();
        windowLayout = new AbsoluteLayout(context);
        popupWindow = new PopupWindow(windowLayout, Spider.width, Spider.height, false);
        // use popup window animations to slide up/down
        popupWindow.setAnimationStyle(R.style.DailyStyleScreenPopup);
        // Clipping is enabled only when the Shared device check is true and the API level is below
        // JELLY_BEAN_MR2; otherwise the popup window may extend past the screen bounds.
        popupWindow.setClippingEnabled(Shared.isAmazonKindle() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2);
        // The popup is shown before its content exists; the empty windowLayout receives rootLayout
        // in initViews.
        popupWindow.showAtLocation(SFLApp.getMainActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);

        // The indices are stored before initViews, which reads them to load the temporary
        // background and card back.
        this.backgroundIndex = backgroundIndex;
        this.cardBackIndex = cardBackIndex;

        initViews();
        layoutViews();
    }

    /**
     * Builds every view once and adds them to rootLayout in order, so later views draw above
     * earlier ones: background, foundations, tableaus, the two cards, then the buttons. Any
     * throwable stops construction and is swallowed, leaving the remaining fields null.
     */
    private void initViews() {
        try {
            // root layout (contents of popup window)
            rootLayout = new AbsoluteLayout(SFLApp.getContext());
            rootLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(Spider.width, Spider.height, 0, 0));
            windowLayout.addView(rootLayout);

            // background
            backgroundView = new ImageView(SFLApp.getContext());
            backgroundView.setLayoutParams(new AbsoluteLayout.LayoutParams(Spider.width, Spider.height, 0, 0));
            imageManager = Spider.mwview.getImageManager();
            background = imageManager.getTempBackground(backgroundIndex);
            backgroundView.setImageDrawable(background);
            rootLayout.addView(backgroundView);

            // foundations
            previewFoundations = new Foundation[8];
            for (int i = 0; i < 8; i++) {
                previewFoundations[i] = new Foundation(context, imageManager, i + 10, null);
                rootLayout.addView(previewFoundations[i]);
            }

            // tableaus
            previewTableaus = new Tableau[10];
            for (int i = 0; i < 10; i++) {
                previewTableaus[i] = new Tableau(context, imageManager, i + 0, null);
                rootLayout.addView(previewTableaus[i]);
            }

            // card backs (portrait first, then landscape)
            Bitmap[] tempCardBack = imageManager.getTempCardBack(cardBackIndex);
            cardBackPortrait = tempCardBack[0];
            cardBackLandscape = tempCardBack[1];

            // front card (face up)
            Bitmap cardBack = Spider.landscape ? cardBackLandscape : cardBackPortrait;
            previewCardFront = new Card(context, 1, 13, 1, imageManager.getCardW(Spider.landscape), imageManager.getCardH(Spider.landscape));
            // Only the front card is resized here; the back card gets its size in layoutViews.
            previewCardFront.refreshCardSize(imageManager);
            previewCardFront.setBack(cardBack);
            previewCardFront.setShowFront(true);
            rootLayout.addView(previewCardFront);

            // back card (face down)
            previewCardBack = new Card(context, 1, 13, 1, imageManager.getCardW(Spider.landscape), imageManager.getCardH(Spider.landscape));
            previewCardBack.setBack(cardBack);
            previewCardBack.setShowFront(false);
            rootLayout.addView(previewCardBack);

            // create cancel button
            previewCancelButton = new MWRoundedView(SFLApp.getContext());
            previewCancelButton.setText(R.string.cancel);
            previewCancelButton.setTypeface(null, Typeface.BOLD); // bold font
            previewCancelButton.setIncludeFontPadding(true);
            previewCancelButton.setBackgroundColors(MessageBox.RED_BUTTON_COLOR, Color.WHITE, 0);
            previewCancelButton.setTextColors(Color.WHITE, MessageBox.RED_BUTTON_COLOR, 0);
            previewCancelButton.setTextSizePercentage(0.7f);
            // Cancel dismisses without setting clickedSet, so the reminder message follows.
            previewCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPreviewScreen();
                }});
            rootLayout.addView(previewCancelButton);

            // create set button
            previewSetButton = new MWRoundedView(SFLApp.getContext());
            previewSetButton.setText(R.string.set);
            previewSetButton.setTypeface(null, Typeface.BOLD); // bold font
            previewSetButton.setIncludeFontPadding(true);
            previewSetButton.setBackgroundColors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE, 0);
            previewSetButton.setTextColors(Color.WHITE, MessageBox.GREEN_BUTTON_COLOR, 0);
            previewSetButton.setTextSizePercentage(0.7f);
            previewSetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The screen check skips the click once the preview has already been
                    // dismissed.
                    if (screen != null) {
                        popupWindow.setAnimationStyle(R.style.DailyStyleScreenFade); // make window fade out

                        // force popup window animation to update immediately
                        popupWindow.update();

                        // Hands the loaded background and both card-back bitmaps to the game view,
                        // and sets clickedSet before dismissal so no reminder is shown.
                        Spider.mwview.applyPreviewBackground(backgroundIndex, cardBackIndex, background, cardBackLandscape, cardBackPortrait);
                        clickedSet = true;

                        // asynchronously dismiss window
                        if (rootLayout != null) {
                            // Dismissal runs 100 ms later on rootLayout's message queue rather
                            // than inside the click handler; errors from it are ignored.
                            rootLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dismissPreviewScreen();
                                    } catch (Throwable ex) {
                                        // ignore
                                    }
                                }
                            }, 100);
                        }
                    }
                }
            });
            rootLayout.addView(previewSetButton);

            // Click sounds follow the app's sound setting as read when the screen is built.
            previewCancelButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
            previewSetButton.setSoundEffectsEnabled(SFLApp.isSoundsEnabled());
        } catch (Throwable ex) {
            // ignore
        }
    }

    /**
     * Sizes everything from Spider.width and Spider.height and puts each stack at the position of
     * the matching stack in the live game view, so the preview lines up with the real table.
     * Throwables are swallowed, so a view left null by initViews stops the layout at that point.
     */
    private void layoutViews() {
        try {
            // resize and reposition everything
            rootLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(Spider.width, Spider.height, 0, 0));
            backgroundView.setLayoutParams(new AbsoluteLayout.LayoutParams(Spider.width, Spider.height, 0, 0));
            // The game view picks the background's scale type from the background index and
            // drawable.
            Spider.mwview.updateBackgroundViewScaleType(backgroundView, backgroundIndex, background);

            // foundations
            for (int i = 0; i < 8; i++) {
                previewFoundations[i].refreshStackSize(imageManager);
                // Each preview stack is resized first, then moved to the matching live stack's x
                // and y.
                previewFoundations[i].setLocation(Spider.mwview.getFoundations()[i].getStackX(), Spider.mwview.getFoundations()[i].getStackY());
            }

            // tableaus
            for (int i = 0; i < 10; i++) {
                previewTableaus[i].refreshStackSize(imageManager);
                previewTableaus[i].setLocation(Spider.mwview.getTableaus()[i].getStackX(), Spider.mwview.getTableaus()[i].getStackY());
            }

            // front card (face up)
            Bitmap cardBack = Spider.landscape ? cardBackLandscape : cardBackPortrait;
            previewCardFront.refreshCardSize(imageManager);
            previewCardFront.setBack(cardBack);
            // The face-up card is centred at one third of the width and the face-down card at two
            // thirds, both centred vertically.
            previewCardFront.setLocation((Spider.width/3) - (previewCardFront.getW()/2), (Spider.height/2) - (previewCardFront.getH()/2));

            // back card (face down)
            previewCardBack.refreshCardSize(imageManager);
            previewCardBack.setBack(cardBack);
            previewCardBack.setLocation((Spider.width*2)/3 - (previewCardBack.getW()/2), (Spider.height/2) - (previewCardBack.getH()/2));

            // cancel & set buttons
            int pct_99_width = Math.min(Spider.width, Spider.height);
            int buffer = Math.round(pct_99_width * 0.05f);
            int sponsorViewWidth = (pct_99_width - (buffer * 3)) / 2; // assume pct_99_width is 2 button widths + 3 buffers wide
            int sponsorViewHeight = Math.round(sponsorViewWidth * 0.3f);
            float cornerRadius = pct_99_width * 0.02f;
            previewCancelButton.setRounded(cornerRadius, false);
            previewSetButton.setRounded(cornerRadius, false);
            // With that example, Cancel's left edge is (1080 - 54) / 2 - 459 = 54 and Set's is
            // (1080 + 54) / 2 = 567, leaving a 54-pixel gap centred on the screen; both sit at y =
            // 1920 - 138 - 54 = 1728.
            previewCancelButton.setLayoutParams(new AbsoluteLayout.LayoutParams(sponsorViewWidth, sponsorViewHeight, (Spider.width - buffer) / 2 - sponsorViewWidth, Spider.height - sponsorViewHeight - buffer));
            previewSetButton.setLayoutParams(new AbsoluteLayout.LayoutParams(sponsorViewWidth, sponsorViewHeight, (Spider.width + buffer) / 2, Spider.height - sponsorViewHeight - buffer));

            // Pushes the new sizes to the popup that is already shown.
            Shared.updatePopupWindow(popupWindow);
        } catch (Throwable ex) {
            // ignore
        }
    }

    /**
     * Closes the popup and, if Set was not clicked and the game view exists, shows the background
     * and card back reminder. screen and popupWindow are cleared even when dismissal throws, so
     * isShowing then returns false and a repeat call does nothing.
     */
    public void dismissPreviewScreen() {
        try {
            if (popupWindow != null) {
                popupWindow.dismiss();
                if (!clickedSet && Spider.mwview != null) {
                    // user did NOT click preview Set button -- remind about main background and card back settings
                    Spider.mwview.showBackgroundCardBackReminderMessage();
                }
            }
        } catch (Throwable ex) {
            // ignore
        }

        screen = null;
        popupWindow = null;
    }
}
