/*
 * Builds a bottom toolbar of image buttons with optional captions inside an absolute layout,
 * slides that layout on and off screen, and flashes the play button. The constructor derives the
 * bar height, button size, spacing unit, bitmap size suffix and caption size from the display
 * density and dimensions. It then creates the buttons and calls setSize, which places every button
 * through setupButton and buttonPadding. Each click goes through one listener factory that maps a
 * ToolbarAction to a ToolbarListener callback. Sliding reposts AnimateToolbarTask on a Handler
 * every 15 ms until locY reaches destY, and inMotion makes show and hide ignore calls meanwhile.
 */
package com.cyreno.spider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;

/**
 * The view itself only paints the background bitmap; the buttons, captions and badges are sibling
 * views added to the passed layout, and show and hide move that layout rather than this view.
 */
public class Toolbar extends View {

    /**
     * visible records whether the layout was last placed on or off screen; settingsBadgeShown
     * mirrors the settings badge so repeated show or hide calls do nothing.
     */
    public boolean visible, settingsBadgeShown;
    @SuppressWarnings("deprecation")
    private final Paint paint = new Paint();
    /**
     * Same value as the platform's WRAP_CONTENT constant; used for caption height.
     */
    private static final int WRAP_CONTENT = -2;
    private ToolbarListener listener;
    private ViewGroup layout;
    private Context context;
    /**
     * smallScreen is true when either dimension is 240 px or less; on such screens captions are
     * never added to the layout and the winning badge never becomes visible.
     */
    private boolean smallScreen, isGamingButtonGray;
    /**
     * screenHeight is the height given to setSize and is the reference for on-screen (screenHeight
     * - height) and off-screen (screenHeight + 1) positions; bottomOffset is the caption y.
     */
    private int width, height, buttonWidth, buttonHeight, screenHeight, bottomOffset;
    private ImageView winningBadge, settingsBadge, crossPromoBadge;
    private ImageButton settings, hints, undo, play, winning, daily, gaming;
    private Bitmap background, savedBackground;
    /**
     * bw/bh key the current background and sw/sh key the saved one; the second value of each pair
     * is screenHeight, not the bitmap height.
     */
    private int bw, bh, sw, sh;

    private TextView gamingText, winningText, settingsText, hintsText, undoText, playText, dailyText;
    /**
     * direction is the per-step pixel change whose sign sets the slide direction; locY is the
     * current y and destY the target y.
     */
    private int direction, destY, locY;
    private boolean inMotion;
    private float density;
    /**
     * Static spacing unit used for every horizontal gap and vertical offset.
     */
    private static int yOffset;
    public static boolean winningShown, crossPromoBadgeShown;
    private static boolean dailyShown;
    /**
     * Slot indices passed to buttonPadding; they shift by one when a gaming button takes left slot
     * 1.
     */
    private static int winningOrDailyButtonPosition;
    private static int playButtonPosition;
    /**
     * Size suffix appended to drawable names so a button bitmap is picked by button pixel size.
     */
    private String resString;
    /**
     * Caption text size in dp; resizeText shrinks it and the new value stays in effect.
     */
    private float ts;
    private MWView mwview;
    /**
     * handler drives the slide animation; animHandler drives the flash loop.
     */
    private Handler handler;
    private Handler animHandler;
    private boolean sounds;

    /**
     * One flash cycle lasts 1000 ms, the tint peaks at 0.2 of the cycle and reaches alpha 230 at
     * most.
     */
    private static final int FLASH_CYCLE = 1000;
    private static final float FLASH_LENGTH = 0.2f;
    private static final int FLASH_OPACITY = 230;
    private boolean playFlashing;
    private enum ToolbarAction {SETTINGS, HINTS, UNDO, PLAY, WINNING, DAILY, GAMING};

    public Toolbar(Context context, ViewGroup layout, int heightParam, int widthParam, ToolbarListener listener, MWView mwview, int DPI) {
        super(context);
        this.context = context;
        this.layout = layout;
        this.width = widthParam;
        this.listener = listener;
        this.mwview = mwview;
        // These flags are static and outlive an instance, so a new toolbar starts with neither the
        // winning nor the daily button counted as shown.
        Toolbar.winningShown = false;
        Toolbar.dailyShown = false;
        float rad;
        float textRad;

        // Pixels per dp relative to the 160 dpi baseline; for example 320 dpi gives 2.0.
        density = DPI/160f;
        // device classification
        if (widthParam > 240 && heightParam > 240)
            smallScreen = false;
        else
            smallScreen = true;

        // Averages a width-based and a height-based size in dp. Example: a 720x1280 portrait
        // screen at density 2 gives 360*0.13 = 46.8 and 640*0.1 = 64, averaging 55.4 dp.
        if (widthParam < heightParam) {
            rad = convertToDp(widthParam) * 0.13f;
            textRad = convertToDp(heightParam) * 0.1f;
        } else {
            rad = convertToDp(widthParam) * 0.10f;
            textRad = convertToDp(heightParam) * 0.13f;
        }
        rad = (rad + textRad) / 2.0f;

        // cap height to 70dp
        rad = Math.min(rad, 70);
        // don't shrink below 44dp on small screen, 50dp on larger screens
        rad = Math.max(rad, smallScreen? 44 : 50);
        // The clamped size becomes the bar height; 55.4 dp at density 2 gives 111 px.
        height = convertToPixel(rad);
        float toolbarDp = rad;

        // Buttons take 60% of the bar on larger screens and 80% on small ones; 55.4*0.6 = 33.24 dp
        // gives yOffset round(6.648) = 7 and buttonWidth 66 px.
        if (!smallScreen) {
            rad *= 0.60f;
            yOffset = convertToPixel(rad*0.10f);
        } else {
            rad *= 0.80f;
            yOffset = convertToPixel(rad * 0.125f);
        }
        buttonWidth = buttonHeight = convertToPixel(rad);

        // Picks the smallest bitmap set not smaller than the button; a 66 px button exceeds 64 and
        // so uses "100".
        if (buttonHeight <= 30) {
            resString = "30";
        } else if (buttonHeight <= 45) {
            resString = "45";
        } else if (buttonHeight <= 64) {
            resString = "64";
        } else {
            resString = "100";
        }

        // Caption size follows the bar size, e.g. 55.4*0.23 ≈ 12.74 dp.
        ts = toolbarDp * 0.23f;

        // Captions sit below the button area; with 66 and 7 this is 66 + 28/3 = 75 px.
        bottomOffset = buttonHeight + yOffset * 4 / 3;
        // setupButtons must run before setSize, because setSize measures settingsText and
        // positions every button.
        layout.addView(this, new AbsoluteLayout.LayoutParams(width, height, 0, 0));
        setupButtons();

        // First layout uses screenHeight 0; show and hide place the bar relative to whatever
        // height the latest setSize supplied.
        setSize(width, 0);
    }


    public int getToolbarHeight() {
        return height;
    }


    private float convertToDp(float pixel) {
        return pixel / density;
    }

    /**
     * Rounds to the nearest pixel, e.g. 33.24 dp at density 2 gives 66.
     */
    private int convertToPixel(float dp) {
        return Math.round(density * dp);
    }

    /**
     * Shrinks every caption by a factor of 1.3 when the settings caption, used as the sample, is
     * wider than tw; it relies on the caller having measured settingsText first, and each call
     * shrinks at most once, e.g. 12.74 dp to about 9.8 dp.
     */
    private void resizeText(int tw){
        if (settingsText.getMeasuredWidth() > tw) {
            ts = (float)(ts / 1.3);
            settingsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            undoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            playText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            winningText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            dailyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            hintsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
            // gaming and gamingText are always created or cleared together, so checking the button
            // covers the caption.
            if(gaming != null)
                gamingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        }
    }


    /**
     * Needs setupButtons to have run; captions get the setting too because they carry click
     * listeners of their own.
     */
    public void setSounds(boolean sounds) {
        this.sounds = sounds;
        settings.setSoundEffectsEnabled(this.sounds);
        undo.setSoundEffectsEnabled(this.sounds);
        play.setSoundEffectsEnabled(this.sounds);
        winning.setSoundEffectsEnabled(this.sounds);
        daily.setSoundEffectsEnabled(this.sounds);
        hints.setSoundEffectsEnabled(this.sounds);
        settingsText.setSoundEffectsEnabled(this.sounds);
        undoText.setSoundEffectsEnabled(this.sounds);
        playText.setSoundEffectsEnabled(this.sounds);
        winningText.setSoundEffectsEnabled(this.sounds);
        dailyText.setSoundEffectsEnabled(this.sounds);
        hintsText.setSoundEffectsEnabled(this.sounds);
        if (gaming != null) {
            gaming.setSoundEffectsEnabled(this.sounds);
            gamingText.setSoundEffectsEnabled(this.sounds);
        }
    }


    /**
     * Renders drawable filename+resString scaled to the button size; a null name leaves the image
     * empty for a caller to set. The transparent background lets the toolbar bitmap show through,
     * and addToLayout false keeps the view detached until it is shown on demand.
     */
    private ImageButton initToolbarButton(String buttonFilename, ToolbarAction toolbarAction, boolean addToLayout){

        ImageButton button = new ImageButton(this.getContext());

        if (buttonFilename != null)
            button.setImageBitmap(bitmapFromName(buttonFilename + resString, buttonWidth, buttonHeight));

        button.setScaleType(ScaleType.CENTER_INSIDE);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundColor(0x00ffffff);

        if (addToLayout)
            layout.addView(button);

        button.setOnClickListener(createActionClickListener(toolbarAction));

        return button;
    }

    /**
     * Captions are always created and clickable but are added to the layout only on larger
     * screens; the text size is taken from ts at creation time.
     */
    private TextView initToolbarButtonText(int buttonStringId, ToolbarAction toolbarAction, boolean addToLayout){

        TextView textView = new TextView(this.getContext());
        textView.setText(buttonStringId);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);

        if(addToLayout && !smallScreen)
            layout.addView(textView);

        textView.setOnClickListener(createActionClickListener(toolbarAction));

        return textView;
    }

    /**
     * Each click first lets the ad handler cancel a showing ad, then calls the listener method for
     * the action, then closes the cross-promo tray.
     */
    private OnClickListener createActionClickListener(final ToolbarAction toolbarAction) {
        return (new OnClickListener() {

            @Override
            public void onClick(View v) {
                // check if ad was displaying and canceled while displaying
                if (Spider.appInstance!= null) {
                    Spider.appInstance.adDisplayHandler.onTouchCheckCancelAdShowing();
                }
                
                if (listener != null) {
                    switch (toolbarAction) {
                        case SETTINGS:
                            listener.settings();
                            break;
                        case HINTS:
                            listener.hints();
                            break;
                        case UNDO:
                            listener.undo();
                            break;
                        case PLAY:
                            listener.play();
                            break;
                        case WINNING:
                            listener.winning();
                            break;
                        case DAILY:
                            listener.daily();
                            break;
                        case GAMING:
                            listener.gaming();
                            break;
                        default:
                            break;
                    }
                }
                
                // Settings and gaming clicks leave the tray as it is; every other action closes
                // it.
                if (Spider.mwview != null && Spider.mwview.getCrossPromoTray() != null
                		&& toolbarAction != ToolbarAction.SETTINGS
                		&& toolbarAction != ToolbarAction.GAMING )
                	MWView.hideCrossPromoTray();
                
            }
        });
    }

    /**
     * Settings, hints, undo and play are attached at once, while winning and daily are built
     * detached for the show methods to add. The branch chosen here decides whether a gaming button
     * exists and sets the slot numbering that setSize uses.
     */
    private void setupButtons() {

        settings = initToolbarButton("settingstool", ToolbarAction.SETTINGS, true);
        settingsText = initToolbarButtonText(R.string.menu_settings, ToolbarAction.SETTINGS, true);

        hints = initToolbarButton("hinttool", ToolbarAction.HINTS, true);
        hintsText = initToolbarButtonText(R.string.menu_hints, ToolbarAction.HINTS, true);

        undo = initToolbarButton("undotool", ToolbarAction.UNDO, true);
        undoText = initToolbarButtonText(R.string.menu_undo, ToolbarAction.UNDO, true);

        play = initToolbarButton("playtool", ToolbarAction.PLAY, true);
        playText = initToolbarButtonText(R.string.menu_play, ToolbarAction.PLAY, true);

        winning = initToolbarButton("goldstartool", ToolbarAction.WINNING, false);
        winningText = initToolbarButtonText(R.string.menu_winning, ToolbarAction.WINNING, false);

        daily = initToolbarButton("dailytool", ToolbarAction.DAILY, false);
        dailyText = initToolbarButtonText(R.string.menu_daily, ToolbarAction.DAILY, false);

        // Cross-promo variant: used when the tray is enabled and has at least one button.
        if (CrossPromo.instance().isTrayEnabled() && CrossPromo.instance().getTrayButtons().size() > 0) {
            gaming = initToolbarButton("cross_promo_toolbar_button_", ToolbarAction.GAMING, true);
            gamingText = initToolbarButtonText(R.string.menu_games, ToolbarAction.GAMING, true);
            // The gaming button takes left slot 1, so play moves to 2 and winning/daily to 3.
            Toolbar.playButtonPosition = 2;
            Toolbar.winningOrDailyButtonPosition = 3;

            crossPromoBadge = new ImageView(this.getContext());
            crossPromoBadge.setImageResource(R.drawable.badge_red_1);
            crossPromoBadge.setScaleType(ScaleType.FIT_CENTER);
            crossPromoBadge.setVisibility(View.INVISIBLE);

            layout.addView(crossPromoBadge);

        }
        else if(Spider.playServices != null && (Spider.playServices.isAvailable() || Spider.playServices.isAvailableWithUpdate())){
            gaming = initToolbarButton(null, ToolbarAction.GAMING, true);
            gamingText = initToolbarButtonText(R.string.menu_gaming, ToolbarAction.GAMING, true);
            // The next call passes the opposite of the flag just stored, so it always passes the
            // equality check and sets an image: colour when connected, grey otherwise.
            this.isGamingButtonGray = Spider.playServices.isConnected();
            setGamingButtonGrayedOut(!isGamingButtonGray);
            Toolbar.playButtonPosition = 2;
            Toolbar.winningOrDailyButtonPosition = 3;
        }
        else{
            gaming = null;
            gamingText = null;
            // Without a gaming button, play takes slot 1 and winning/daily slot 2.
            Toolbar.playButtonPosition = 1;
            Toolbar.winningOrDailyButtonPosition = 2;
        }

        // set up the winning badge
        winningBadge = new ImageView(this.getContext());
        winningBadge.setImageResource(R.drawable.winning_deals_badge);
        winningBadge.setScaleType(ScaleType.FIT_CENTER);
        winningBadge.setVisibility(View.INVISIBLE);

        // set up the settings badge
        settingsBadge = new ImageView(this.getContext());
        settingsBadge.setImageResource(R.drawable.badge_red_1);
        settingsBadge.setScaleType(ScaleType.FIT_CENTER);
        settingsBadge.setVisibility(View.INVISIBLE);

        layout.addView(settingsBadge);
    }

    public void showWinningOrDailyButton(boolean isDaily) {
        if(isDaily)
            showDailyButton();
        else
            showWinningButton();
    }

    public void removeWinningOrDailyButton() {
        removeWinningButton();
        removeDailyButton();
    }

    /**
     * Removing daily first keeps one button in the shared slot. The parent check avoids adding a
     * view twice, which the framework rejects with an exception.
     */
    public void showWinningButton(){
        removeDailyButton();

        winningShown = true;
        // check weather gold star is already added to the layout
        if(winning.getParent() == null){
            layout.addView(winning);
            if(!smallScreen)
                layout.addView(winningText);
            // The badge is attached on every screen, but showWinningBadge makes it visible only on
            // larger screens.
            layout.addView(winningBadge);
            // must be initialized after textView
            setupButton(winning, winningText, winningOrDailyButtonPosition, true);
        }
    }

    public void removeWinningButton(){
        // Gated on the static flag rather than the view's parent; the badge is removed only if
        // attached.
        if (winningShown) {
            winningShown = false;

            layout.removeView(winning);
            if(!smallScreen)
                layout.removeView(winningText);
            if (winningBadge.getParent() != null)
                layout.removeView(winningBadge);
        }
    }

    /**
     * Counterpart of showWinningButton for the same slot, with no badge.
     */
    public void showDailyButton() {

        removeWinningButton();

        Toolbar.dailyShown = true;
        // check weather daily is already added to the layout
        if (daily.getParent() == null) {
            layout.addView(daily);
            if(!smallScreen)
                layout.addView(dailyText);
            // must be initialized after textView
            setupButton(daily, dailyText, Toolbar.winningOrDailyButtonPosition, true);
        }
    }

    public void removeDailyButton(){
        if (Toolbar.dailyShown) {
            Toolbar.dailyShown = false;

            layout.removeView(daily);
            if(!smallScreen)
                layout.removeView(dailyText);
        }
    }

    /**
     * Small screens never show this badge.
     */
    public void showWinningBadge(){
        if (winningBadge != null && !smallScreen)
            winningBadge.setVisibility(View.VISIBLE);
    }

    public void hideWinningBadge() {
        if (winningBadge != null)
            winningBadge.setVisibility(View.INVISIBLE);
    }

    public void showCrossPromoBadge() {
        // The static flag makes repeated calls no-ops and lets other code read the badge state.
        if (crossPromoBadge != null && !crossPromoBadgeShown) {
            crossPromoBadge.setVisibility(View.VISIBLE);
            crossPromoBadgeShown = true;
        }
    }

    public void hideCrossPromoBadge() {
        if (crossPromoBadge != null && crossPromoBadgeShown) {
            crossPromoBadge.setVisibility(View.INVISIBLE);
            crossPromoBadgeShown = false;
        }
    }

	public void showSettingsBadge() {
        if (settingsBadge != null && !settingsBadgeShown) {
            settingsBadge.setVisibility(View.VISIBLE);
            settingsBadgeShown = true;
        }
	}

    public void hideSettingsBadge() {
        if (settingsBadge != null && settingsBadgeShown ) {
            settingsBadge.setVisibility(View.INVISIBLE);
            settingsBadgeShown = false;
        }
    }

    /**
     * Re-adding undo reruns setSize so every button is repositioned with the current width and
     * screen height; removeUndo does not relayout.
     */
    public void showUndo(){
        if (undo.getParent() == null) {
            layout.addView(undo);
            if(!smallScreen && undoText.getParent() == null)
                layout.addView(undoText);
            setSize(this.width, this.screenHeight);
        }
    }

    public void removeUndo() {
        if (undo.getParent() != null) {
            layout.removeView(undo);
            if(!smallScreen && undoText.getParent() != null)
                layout.removeView(undoText);
        }
    }

    /**
     * Ignored while a slide runs. An animated show starts one pixel below the screen and moves up
     * 4 dp per step to screenHeight - height, e.g. from 1281 to 1169 for 1280 and 111. Otherwise
     * the layout snaps there, and the dim overlay is raised above the bar.
     */
    public void show(boolean animated) {
        if (!inMotion) {
            if (animated && !visible) {
                animateToDest(screenHeight + 1, screenHeight - height, -4);
            } else {
                layout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, screenHeight - height));
            }
            layout.bringToFront();
            visible = true;
            if (Spider.appInstance != null)
                Spider.appInstance.adDisplayHandler.getInputBlocker().bringDimToFront();
        }
    }

    /**
     * If the cross-promo tray is open or moving, the tray is closed first and the slide down
     * starts only in its hiding-finished callback; visible becomes false at once either way.
     */
    public void hide(boolean animated) {
        if (!inMotion) {
            if (animated && visible) {
                CrossPromoTray tray = null;
                if (mwview != null)
                    tray = mwview.getCrossPromoTray();
                if (tray != null && (tray.isShowing() || tray.isAnimating())) {
                    mwview.getCrossPromoTray().hide();
                    mwview.getCrossPromoTray().setOnHidingFinishedAction(new Runnable() {
                        public void run() {
                            Toolbar.this.animateToDest(Toolbar.this.screenHeight - Toolbar.this.height, Toolbar.this.screenHeight + 1, 4);
                        }
                    });
                } else {
                    animateToDest(screenHeight - height, screenHeight + 1, 4);
                }
            } else {
                // screenHeight + 1 puts the bar just past the bottom edge.
                layout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, screenHeight + 1));
            }
            visible = false;
        }
    }

    /**
     * Cancels any pending slide step and clears inMotion so later show and hide calls are not
     * ignored, then snaps the bar onto the screen.
     */
    public void showOnRotation() {
        if (handler == null)
            handler = new Handler();
        else {
            try {
                handler.removeCallbacks(AnimateToolbarTask);
            } catch (Throwable e) {
            }
        }
        this.inMotion = false;
        layout.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, screenHeight - height));
        layout.bringToFront();
        this.visible = true;
        if (Spider.appInstance != null)
            Spider.appInstance.adDisplayHandler.getInputBlocker().bringDimToFront();
    }

    /**
     * Same cancel-and-snap as showOnRotation, but places the bar off screen.
     */
    public void hideOnRotation() {
        if (handler == null)
            handler = new Handler();
        else {
            try {
                handler.removeCallbacks(AnimateToolbarTask);
            } catch (Throwable e) {
            }
        }
        this.inMotion = false;
        layout.setLayoutParams(new AbsoluteLayout.LayoutParams(this.width, this.height, 0, this.screenHeight + 1));
        this.visible = false;
    }

    public void toggle() {
        if (visible)
            hide(true);
        else
            show(true);
    }

    /**
     * Keeps a two-entry cache keyed by (width, screenHeight). On a size change it swaps in the
     * saved bitmap if its key matches, e.g. rotating back to portrait, and otherwise renders a new
     * bitmap and keeps the old one as saved.
     */
    private void switchBackground() {
        if (background == null) {
            background = bitmapFromName("toolbar", width, height);
            bw = width;
            bh = screenHeight;
        } else {
            if (bw != width || bh != screenHeight) { // size changed
                if (savedBackground != null && sw == width && sh == screenHeight) { // cached saved background factor
                    Bitmap b = background;
                    int w = bw, h = bh;
                    background = savedBackground;
                    bw = sw;
                    bh = sh;
                    savedBackground = b;
                    sw = w;
                    sh = h;
                } else {    // create new background and save existing one
                    savedBackground = background;
                    sw = bw;
                    sh = bh;
                    background =  bitmapFromName("toolbar", width, height);
                    bw = width;
                    bh = screenHeight;
                }
            }
        }
    }

    /**
     * Gives a slot's x distance recursively: the left side starts at 2 or 5 yOffset, and each
     * further slot adds buttonWidth plus 5 or 6 yOffset. The right side also counts one button
     * width so setupButton can subtract it from width. Example with 66 and 7: left slots 35, 143,
     * 251; right slot 0 gives 720-101 = 619.
     */
    private int buttonPadding(int loc, boolean left) {
        if (smallScreen) {
            if (left)
                return loc == 0 ? yOffset * 2 : (buttonWidth + yOffset * 5 + buttonPadding(loc - 1, left));
            else
                return loc == 0 ? buttonWidth + yOffset * 2 : (buttonWidth + yOffset * 5 + buttonPadding(loc - 1, left));
        }

        else {
            if (left)
                return loc == 0 ? yOffset * 5 : (buttonWidth + yOffset * 6 + buttonPadding(loc - 1, left));
            else
                return loc == 0 ? buttonWidth + yOffset * 5 : (buttonWidth + yOffset * 6 + buttonPadding(loc - 1, left));
        }
    }

    /**
     * Stores the size, picks the background, measures the settings caption for resizeText, then
     * places every button. Settings uses left slot 0, gaming 1, then play and winning/daily; undo
     * uses right slot 0 and hints 1.
     */
    public void setSize(int width, int height) {
        this.width = width;
        screenHeight = height;
        switchBackground();

        this.setLayoutParams(new AbsoluteLayout.LayoutParams(this.width, this.height, 0, 0));

        // Captions may be up to 1.5 button widths wide, e.g. 99 px for a 66 px button.
        int tw = buttonWidth * 3 / 2;
        settingsText.measure(0, 0);

        resizeText(tw);
        setupButton(settings, settingsText, 0, true);
        setupButton(play, playText, Toolbar.playButtonPosition, true);
        if(gaming != null)
            setupButton(gaming, gamingText, 1, true);

        if (winning != null)
            setupButton(winning, winningText, Toolbar.winningOrDailyButtonPosition, true);
        // Winning and daily share one slot and both are positioned even when detached; the show
        // methods keep only one of them attached.
        setupButton(daily, dailyText, Toolbar.winningOrDailyButtonPosition, true);

        setupButton(undo, undoText, 0, false);
        setupButton(hints, hintsText, 1, false);

        invalidate();
    }

    /**
     * Does nothing without a gaming button, when the state is unchanged, or in the cross-promo
     * variant, which keeps its own image.
     */
    public void setGamingButtonGrayedOut(boolean toGray){

        if(gaming == null || isGamingButtonGray == toGray || crossPromoBadge != null)
            return;

        gaming.setImageBitmap(bitmapFromName("gamingtool" + resString, buttonWidth, buttonHeight, toGray));
        isGamingButtonGray = toGray;
    }

    private void setupButton(ImageButton b, TextView text, int loc, boolean left) {
        // Before any layout change it returns when mwview or either view is missing, because the
        // mirroring flag comes from mwview.
        if (mwview == null || b == null || text == null) return;

        text.measure(0, 0);

        // Centers the caption under the button: the caption box is textWidth + 5 yOffset wide and
        // shifted by half the difference. Example: text 40, button 66, yOffset 7 gives
        // (66-40-35)/2 = -4 and a 75 px box.
        int widthDifference = (buttonWidth - text.getMeasuredWidth() - yOffset * 5) / 2;
        // When mwview.rightHand is false, left and right slots swap sides.
        if (!mwview.rightHand)
            left = !left;    // Handle MIRRORING
        int buttonx = buttonPadding(loc, left);
        if (!left)
            buttonx = width - buttonx;
        // The button box is yOffset taller than the image and starts yOffset from the top.
        b.setLayoutParams(new AbsoluteLayout.LayoutParams(buttonWidth, buttonHeight+yOffset, buttonx, yOffset));
        text.setLayoutParams(new AbsoluteLayout.LayoutParams(text.getMeasuredWidth() + yOffset * 5, WRAP_CONTENT, buttonx + widthDifference, bottomOffset));
        if (b == winning) {
            // The badge is two-thirds of the button box and is centered on its right edge,
            // slightly above the top; with 66 and 7 it is 48 px at x = buttonx+42, y = -3.
            int badgeSize = (buttonHeight+yOffset)*2/3;
            winningBadge.setLayoutParams(new AbsoluteLayout.LayoutParams(badgeSize, badgeSize, buttonWidth + buttonx - badgeSize / 2, -badgeSize / 14));
        } else if (b == gaming && crossPromoBadge != null ) {
            int badgeSize = (buttonHeight+yOffset)*2/3;
            crossPromoBadge.setLayoutParams(new AbsoluteLayout.LayoutParams(badgeSize, badgeSize, buttonWidth + buttonx - badgeSize / 2, -badgeSize / 14));
        } else if (b == settings) {
            int badgeSize = (buttonHeight+yOffset) *2/3;
            settingsBadge.setLayoutParams(new AbsoluteLayout.LayoutParams(badgeSize, badgeSize, buttonWidth + buttonx - badgeSize / 2, -badgeSize / 14));
        }

    }

    // find the bitmap & resize it if need be
    private Bitmap bitmapFromName(String filename, int w, int h) {
        return bitmapFromName(filename, w, h, false);
    }

    // find the bitmap & resize it if need be
    private Bitmap bitmapFromName(String filename, int w, int h, boolean monochrome) {

        // The name must exist as a drawable; getIdentifier returns 0 otherwise, and getDrawable
        // then throws Resources.NotFoundException.
        int id = context.getResources().getIdentifier("drawable/" + filename, null, context.getPackageName());

        Drawable d = context.getResources().getDrawable(id);

        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Zero saturation renders the drawable in greyscale; the other branch clears the filter so
        // the colour render has no filter.
        if (monochrome) {

            android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
            cm.setSaturation(0);
            android.graphics.ColorMatrixColorFilter f = new android.graphics.ColorMatrixColorFilter(cm);
            d.setColorFilter(f);

        } else {
            d.clearColorFilter();
        }

        // The drawable is stretched to fill exactly w by h.
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bmp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(background, 0, 0, paint);

    }

    /**
     * Each step moves locY by direction, clamps overshoot to destY and applies it to the layout,
     * reposting every 15 ms until the target is reached. Example: 8 px steps from 1169 to 1281
     * take 14 steps. At the end it clears inMotion and drops the handler.
     */
    private Runnable AnimateToolbarTask = new Runnable() {
        @Override
        public void run() {
            locY += Toolbar.this.direction;

            if ((Toolbar.this.direction > 0 && Toolbar.this.locY > Toolbar.this.destY) || (Toolbar.this.direction < 0 && Toolbar.this.locY < Toolbar.this.destY))
                Toolbar.this.locY = Toolbar.this.destY;
            Toolbar.this.layout.setLayoutParams(new AbsoluteLayout.LayoutParams(Toolbar.this.width, Toolbar.this.height, 0, Toolbar.this.locY));

            if (Toolbar.this.locY != Toolbar.this.destY) {
                Toolbar.this.handler.postDelayed(AnimateToolbarTask, 15);
            } else {    // handler must not loop forever
                Toolbar.this.handler.removeCallbacks(AnimateToolbarTask);
                Toolbar.this.inMotion = false;
                Toolbar.this.handler = null;
            }
        }
    };

    private Runnable FlashTask = new Runnable() {
        @Override
        public void run() {

            // Phase comes from wall-clock time, so the pulse keeps its rhythm however often the
            // task runs.
            long timeInCycle = System.currentTimeMillis() % FLASH_CYCLE;
            float t = (float) timeInCycle / (float) FLASH_CYCLE;

            // triangular pulse peaking at FLASH_LENGTH, zero after 2 * FLASH_LENGTH
            float solidness;
            if (t > 2 * FLASH_LENGTH) {
                solidness = 0.0f;
            } else {
                // Zero at t = 0 and t = 0.4, one at t = 0.2; the factor 5 equals 1/FLASH_LENGTH.
                // Example: t = 0.3 gives 0.5 and tint alpha 115.
                solidness = 1.0f - Math.abs(FLASH_LENGTH - t) * 5.0f;
            }
            if (playFlashing) {
                ImageButton b = play;

                try {
                    if (DailyStyleScreen.isAnyScreenActive()) {  // no flashing while daily screen active, so force solid
                        solidness = 0f;
                    }
                    // so play button won't flash while ever DealAlert is showing
                    if ( b==play && Spider.mwview != null && Spider.mwview.isDealAlertShowing()) {
                        b.getDrawable().clearColorFilter();
                    }
                    else {
                        // A white tint drawn over the image's own pixels lightens the button
                        // without changing its shape.
                        b.getDrawable().setColorFilter(Color.argb((int)(FLASH_OPACITY * solidness), 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
                    }
                    b.invalidate();
                } catch (Throwable e) {
                }

                // keep flashing until told not to
                if (Spider.appInstance != null && !Spider.isPaused())
                    animHandler.postDelayed(FlashTask, 15);
            } else {
                // Dropping the handler lets the next startFlashingButtons create a fresh one.
                animHandler = null;
            }

        }
    };

    @SuppressWarnings("deprecation")
    public void animateToDest(int startY, int destinationY, int directionParam) {
        this.destY = destinationY;
        this.locY = startY;
        this.direction = convertToPixel(directionParam);
        this.inMotion = true;
        this.handler = new Handler();
        this.handler.removeCallbacks(AnimateToolbarTask);
        this.handler.post(AnimateToolbarTask);
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        
        MWView.hideCrossPromoTray();
        
        return super.onTouchEvent(event);
    }

    public void startFlashingPlayButton() {
        // The flag is set before posting so the first FlashTask run already tints.
        playFlashing = true;
        startFlashingButtons();
    }

    public void stopFlashingPlayButton() {
        // The tint is cleared at once; the next pending FlashTask run sees the flag off and ends
        // the loop.
        playFlashing = false;
        play.getDrawable().clearColorFilter();
        play.invalidate();
    }
  
    /**
     * Reuses the existing handler but clears all its pending posts, so only one flash loop runs at
     * a time.
     */
    public void startFlashingButtons() {
        if (animHandler == null) {
            animHandler = new Handler();
        } else {
            animHandler.removeCallbacksAndMessages(null);
        }
        animHandler.post(FlashTask);
    }

}
