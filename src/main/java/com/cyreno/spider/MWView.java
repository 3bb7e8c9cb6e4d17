/*
 * Runs a two-deck Spider board inside one Android view. setMain builds every pile, card view and
 * label, then loadGame restores a saved deal; without one the game stays over until deal() runs.
 * Touches go through onTouchEvent, which drags or tap-moves runs, pushes each change onto the
 * shared undos stack, and then calls incMoves, startMTFTimer and checkGameOver in that order.
 * Timed work runs as Runnables posted on a few lazily created Handlers. The flags dealing,
 * stockDeal, mtfOccurring, completing and hintsActive keep touches, undo and the deal menu out
 * while those sequences run. Cards report each landing to animationFinished, which finishes deals,
 * stock deals, foundation moves and hint steps, and games persist through GameDB and the settings
 * preferences.
 */
package com.cyreno.spider;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.cyreno.sfl.animation.MWViewPropertyAnimator;
import com.cyreno.sfl.animation.MWViewPropertyAnimatorManager;
import com.cyreno.sfl.animation.RandomUtil;
import com.cyreno.sfl.common.CalendarRanges;
import com.cyreno.sfl.common.CrossPromo;
import com.cyreno.sfl.common.CrossPromoButtonData;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.common.MWImage;
import com.cyreno.sfl.common.MessageBox;
import com.cyreno.sfl.common.SFLFlurryEventQueue;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyChallengeEvent;
import com.cyreno.sfl.dailychallenge.DailyChallengePrompt;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;
import com.cyreno.sfl.dailychallenge.DailyStyleTutorial;
import com.cyreno.sfl.dailychallenge.DailyToast;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

// The main game view. It is where all the action happens.
//
/**
 * Board view for the two-deck game. Every stack index follows the layout constants below: tableau
 * 0 to 9, foundations 10 to 17, stock 18 to 22, 23 stacks in all.
 * <p>
 * Board view for ten tableaus and eight foundations. It picks automatic moves, builds hints and
 * sends finished suit runs to the foundations, and it registers itself as the listener for card
 * animations.
 * <p>
 * Game view that animates particle bursts from cards, schedules game-over checks, and runs the
 * launch-time message boxes (privacy, update, card font, seasonal theme) plus background and
 * card-back changes.
 */
public class MWView extends View implements AnimationListener {

    private final static String TAG = "Spider.MWView";

    /**
     * Upper bound on hint moves shown for one hint request. HintTimerTask stops at this count of
     * five, removes the drawings of any hints left over and shows the too-many-moves text instead
     * of playing them.
     */
    private static final int MAX_SHOWN_HINTS = 5;

    /**
     * Days after install before the tray badge may appear. showCrossPromoBadge compares the time
     * since the stored install timestamp against three days of milliseconds, so a day-two launch
     * never shows it.
     */
    private static final int DAYS_SINCE_INSTALL_DELAY = 3;

    /**
     * Idle time before an automatic hint. resetAutoHintTimer reposts AutoHintStartTask this many
     * milliseconds ahead on every touch, and the task itself waits until this long has passed
     * since the last ad before it shows anything.
     */
    private static final int AUTO_HINT_DELAY = 15000;
    /**
     * Display time of a hint message. It equals SHORT_TIMER and the duration HintTimerTask passes
     * with the too-many-moves text, after which HintTextTask hides the label.
     */
    private static final int HINT_DELAY = 1300;

    /**
     * Number of plays of one daily deal before the stuck prompt offers the solution.
     * showDailyChallengeStuckPrompt fires when the archive's played count plus the replay being
     * started reaches three.
     */
    private static final int TRIES_BEFORE_SHOW_SOLUTION_PROMPT = 3;

    // deal animation timing
    private static final int DEAL_DELAY = 11;
    private static final int DEAL_DURATION = 1239;
    /**
     * Spacing of the stock deal. dealStock posts its ten StockDealTask runs at (i + 1) times 35
     * ms, so the first card leaves at 35 ms and the tenth at 350 ms.
     */
    private static final int MINIDEAL_DELAY = 35;
    private static final int MINIDEAL_DURATION = 354;
    /**
     * Flip time for a card dealt from the stock. animationFinished turns each landed card face up
     * over 400 ms and dims its tableau when the flip ends, and in new mode stockDeal stays set for
     * 400 ms after the last card lands.
     */
    private static final int MINIDEAL_FLIP_DELAY = 400;
    /**
     * Cards dealt onto the tableaus. Card i goes to tableau i % 10, so tableaus 0 to 3 get six
     * cards and 4 to 9 get five, 54 in all; the other 50 fill the five stock piles with ten each.
     */
    private static final int T_DEAL_COUNT = 54;

    // move-to-foundation animation timing
    private static final int MTF_CHECK_DELAY = 300;
    /**
     * With new animations checkForFoundMoves starts each run card's curve (13 - i) * 30 + 250 ms
     * after the lift, where i is 0 for the king. The ace (i = 12) leaves at 280 ms and the king at
     * 640 ms, so these two values are the 250 and the 30.
     */
    private static final int MTF_NEW_ANIMATION_DELAY = 250;
    private static final int MTF_NEW_ANIMATION_DELAY_BEWEEN_CARDS = 30;
    /**
     * Length of each card's curve to the foundation. With the delays above the king lands last, at
     * 640 + 500 = 1140 ms after the run is lifted, and its landing ends the foundation move in
     * animationFinished.
     */
    private static final int MTF_NEW_ANIMATION_LENGTH = 500;
    /**
     * Delay checkGameOver uses to retry while a foundation move is still running with new
     * animations; with old animations it retries after 50 ms. Only one retry waits at a time.
     */
    private static final int MTF_NEW_ANIMATION_NO_GLOW_LENGTH = 610;
    private static final int MTF_NEW_ANIMATION_TOTAL_LENGTH = 1110;

    /**
     * Two 52-card decks. The cards array, the save format, the deal loop in DealTask and the stack
     * counts all rely on exactly 104 entries; loadGame rejects a save of any other size.
     */
    private static final int NUM_OF_CARDS = 104;
    /**
     * Stream count given to the SoundPool in setMain, so up to eight effects may overlap before
     * the pool stops new ones.
     */
    public static final int MAX_SOUND_STREAMS = 8;

    /**
     * Preference keys for the seasonal theme prompts. showHolidayThemeMessageIfNeeded stores the
     * year value of the range shown under each key and prompts again only when the stored year
     * differs from the current range's value.
     */
    public static final String HOLIDAY_PREF_NAME_FALL = "Fall";
    public static final String HOLIDAY_PREF_NAME_HALLOWEEN = "Halloween";
    public static final String HOLIDAY_PREF_NAME_NEW_YEARS = "NewYears";
    public static final String HOLIDAY_PREF_NAME_RAIN = "Rain";
    public static final String HOLIDAY_PREF_NAME_SPRING = "Spring";
    public static final String HOLIDAY_PREF_NAME_SUMMER = "Summer";
    public static final String HOLIDAY_PREF_NAME_SUMMER_GAMES = "Sports";
    public static final String HOLIDAY_PREF_NAME_VALENTINES = "Valentines";
    public static final String HOLIDAY_PREF_NAME_WINTER = "Winter";

    /**
     * A scheduled reminder keeps a boolean under this key and its due time in milliseconds under
     * the key plus REMINDER_PREF_NAME_TIME_SUFFIX; cancelling writes false and -1.
     */
    public static final String REMINDER_PREF_NAME_BACKGROUND_CARDBACK = "BgCbReminder";
    public static final String REMINDER_PREF_NAME_TIME_SUFFIX = "Time";

    /**
     * Stays true until ten seconds after setMain. updateSettingsMaps returns at once while it is
     * set, so settings changed during start-up fill the maps only after the delay.
     */
    private static boolean delaySettingsMapSetup = true;

    /**
     * Analytics payloads filled by updateSettingsMaps and sent as three separate events by
     * sendUserSettingsEvents. They are static, so their content survives a new MWView instance.
     */
    private static Map<String, String> userSettingsMap1 = new HashMap<>();
    private static Map<String, String> userSettingsMap2 = new HashMap<>();
    private static Map<String, String> userSettingsMap3 = new HashMap<>();
    /**
     * The same settings again under setting_ prefixed keys plus ad details, handed out through
     * getTreasureDataSettingsMap.
     */
    private static Map<String, Object> treasureDataSettingsMap = new HashMap<>();

    /**
     * Preference key of the one-time card highlighting prompt. setMain shows the prompt while the
     * stored value is true, and showCardHighlightingMessage writes false right after showing it.
     */
    public static final String MESSAGE_CARD_HIGHLIGHTING = "CardHighlightingMessage";
    public int cardH;

    /**
     * Label text size in dp: 5% of the shorter screen side in dp, capped at 23. A 360 dp wide
     * phone gives 18, and any side above 460 dp hits the cap.
     */
    private static float labelTextSize;
    /**
     * Pools of particle views, twenty per suit, created once by loadParticlesAndGlows and reused
     * by every burst instead of allocating new views.
     */
    private ArrayList<ImageView> clubParticles;
    private ArrayList<ImageView> diamondParticles;
    /**
     * Card landings counted during a deal. deal and playSolution reset it to 0, and
     * animationFinished ends the deal when it reaches 104.
     */
    private int cardCount;

    /**
     * Touch-down point. onTouchEvent measures drift from it to decide whether the gesture is a
     * drag or a tap, which in turn decides between dropping and tap-moving.
     */
    private int downX;
    private int downY;
    /**
     * Handler for AutoHintStartTask only, so resetAutoHintTimer and deal can cancel the pending
     * auto hint without touching the other tasks on the shared handler.
     */
    private Handler autoHintsHandler;

    private Context context;
    /**
     * Player nickname from settings. aliasChanged stores "." when none is set, and
     * updateSettingsMaps reports a nickname only when it is longer than one character, so the
     * default counts as none.
     */
    private String alias;
    public static boolean showCongrats;

    /**
     * SoundPool sample ids written by loadSounds on its worker thread. They stay 0 until their
     * load has been queued.
     */
    private int dropCardSound;
    private int classicCardMoveSound;
    /**
     * Screen size from the display metrics in setMain. onSizeChanged swaps the pair so
     * heightPixels is the longer side in portrait and the shorter in landscape.
     */
    public static int heightPixels;
    public static int widthPixels;
    public static boolean isClassic;
    public static boolean isModern;

    /**
     * All 104 card views from the deck; an index here is the card number used by the save format
     * and by dealAction's deal order.
     */
    public Card[] cards;

    public DailyChallengeEvent currentDailyChallengeEvent;

    /**
     * Null unless cross promotion is enabled and has tray buttons when setMain runs; every use
     * checks for null first.
     */
    private CrossPromoTray crossPromoTray;

    /**
     * Null until setupLayerType runs inside setMain. isHardwareAccelerationEnabled unboxes it, so
     * that method must be called only after setMain.
     */
    private Boolean HW_ACCELERATION_ENABLED;

    /**
     * Static so the static showWhatsNew can build its dialog; set at the start of setMain.
     */
    public static Spider activity; 

    /*The default value for tapDAQ's cross promo A/B test*/
    private static final String DEFAULT_CROSS_PROMO_TAPDAQ_AB_VALUE = "Off";

    //ADPARAMS definitions
    private static final String ADPARAMS_CROSS_PROMO_ENABLED_KEY = "CrossPromo";
    /**
     * Cross-promotion fallbacks. initCrossPromo uses matching literal values as the defaults for
     * the ad-params keys declared here when no ad params are loaded.
     */
    private static final boolean CROSS_PROMO_ENABLED_DEFAULT = true;
    private static final String ADPARAMS_CROSS_PROMO_CONGRATS_CONTENTS_KEY = "CrossPromoCongrats";
    private static final String CROSS_PROMO_CONGRATS_CONTENTS_DEFAULT = "solitaire freecell";
    private static final String ADPARAMS_CROSS_PROMO_TRAY_CONTENTS_KEY = "CrossPromoTray";
    private static final String CROSS_PROMO_TRAY_CONTENTS_DEFAULT = "solitaire freecell";
    private static final String ADPARAMS_CROSS_PROMO_TRAY_BADGE_STRING_ID = "TrayBadgeStringID";
    /**
     * Ad-params key whose value "On", "Off" or "ABTest" decides, through
     * shouldUseTapdaqCrossPromo, whether tray slots are filled from the ad network and which tray
     * links are used.
     */
    private static final String ADPARAMS_CROSS_PROMO_TAPDAQ_SETTING = "CrossPromoTapdaqSetting";
    /**
     * Settings key holding the tray badge id the player last saw. hideCrossPromoBadge writes it,
     * and showCrossPromoBadge shows the badge only while the ad-params id differs from it.
     */
    private static final String TRAY_BADGE_VIEWED_ID = "TrayBadgeViewedID";

    /**
     * First allStacks index of each pile kind. undo and incMoves repeat these bounds as literals,
     * testing 10 to 17 for a foundation and 18 and above for the stock.
     */
    public static final int FOUNDATION = 10;
    public static final int TABLEAU = 0;
    public static final int STOCK = 18;

    public static final int TABLEAU_COUNT = 10;
    public static final int FOUND_COUNT = 8;
    private static final int STOCK_COUNT = 5;
    /**
     * Number of tray slots filled from the ad network. tapdaqCrossPromoIconsReady waits for this
     * many load or fail callbacks before the tray is sorted.
     */
    private static final int TAPDAQ_TRAY_SLOT_COUNT = 5;

    //Solitaire Congrats Footer Ad Apps
    private static final boolean TRI_PEAKS_AVAILABLE_AMAZON = true;
    private static final int TRI_PEAKS_MIN_SDK_LEVEL = 16;
    /**
     * Attribution link templates. Each is a format string with one %s slot in its device_id
     * parameter; the groups below give a congrats footer link, a tray link and an alternate tray
     * link per app, with store-specific variants for some.
     */
    private static final String TRI_PEAKS_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided";
    private static final String TRI_PEAKS_CONGRATS_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_CONGRATS_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String TRI_PEAKS_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided";
    private static final String TRI_PEAKS_TRAY_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_TRAY_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String TRI_PEAKS_TAPDAQ_BACKUP_TRAY = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

    /**
     * Per-app store availability flags and minimum API levels. initCrossPromo passes the same
     * values through setAvailableOnAmazon and setMinSDKLevelSupported on each button.
     */
    private static final boolean DESTINATION_SOL_AVAILABLE_AMAZON = false;
    private static final int DESTINATION_SOL_MIN_SDK_LEVEL = 18;
    private static final String DESTINATION_SOL_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String DESTINATION_SOL_TRAY_1_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_1_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String DESTINATION_SOL_TRAY_1_TAPDAQ_BACKUP = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_1_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String DESTINATION_SOL_TRAY_2_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_2_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String DESTINATION_SOL_TRAY_2_TAPDAQ_BACKUP = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_2_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String DESTINATION_SOL_TRAY_3_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_3_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String DESTINATION_SOL_TRAY_3_TAPDAQ_BACKUP = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_3_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String DESTINATION_SOL_TRAY_TAKEOVER_1_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_TAKEOVER_1_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String DESTINATION_SOL_TRAY_TAKEOVER_2_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_TAKEOVER_2_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String DESTINATION_SOL_TRAY_TAKEOVER_3_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_TAKEOVER_3_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String DESTINATION_SOL_TRAY_TAKEOVER_4_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_TAKEOVER_4_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String DESTINATION_SOL_TRAY_TAKEOVER_5_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=DESTINATION_SOL_TRAY_TAKEOVER_5_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

    private static final boolean PYRAMID_AVAILABLE_AMAZON = false;
    private static final int PYRAMID_MIN_SDK_LEVEL = 16;
    private static final String PYRAMID_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=PYRAMID_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String PYRAMID_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=PYRAMID_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String PYRAMID_TAPDAQ_BACKUP_TRAY = "https://control.kochava.com/v1/cpi/click?campaign_id=PYRAMID_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

    private static final boolean GIN_RUMMY_AVAILABLE_AMAZON = false;
    private static final int GIN_RUMMY_MIN_SDK_LEVEL = 14;
    private static final String GIN_RUMMY_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=GIN_RUMMY_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String GIN_RUMMY_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=GIN_RUMMY_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String GIN_RUMMY_TAPDAQ_BACKUP_TRAY = "https://control.kochava.com/v1/cpi/click?campaign_id=GIN_RUMMY_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

    private static final boolean EXCITE_BEAR_AVAILABLE_AMAZON = true;
    private static final int EXCITE_BEAR_MIN_SDK_LEVEL = 14;
    private static final String EXCITE_BEAR_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=EXCITE_BEAR_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String EXCITE_BEAR_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=EXCITE_BEAR_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String EXCITE_BEAR_TAPDAQ_BACKUP_TRAY = "https://control.kochava.com/v1/cpi/click?campaign_id=EXCITE_BEAR_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

    private static final boolean FIFTY_TWO_PICKUP_AVAILABLE_AMAZON = true;
    private static final int FIFTY_TWO_PICKUP_MIN_SDK_LEVEL = 14;
    private static final String FIFTY_TWO_PICKUP_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=FIFTY_TWO_PICKUP_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String FIFTY_TWO_PICKUP_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=FIFTY_TWO_PICKUP_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String FIFTY_TWO_PICKUP_TAPDAQ_BACKUP_TRAY = "https://control.kochava.com/v1/cpi/click?campaign_id=FIFTY_TWO_PICKUP_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

    private static final boolean JIGSAW_PUZZLE_AVAILABLE_AMAZON = true;
    private static final int JIGSAW_PUZZLE_MIN_SDK_LEVEL = 16;
    private static final String JIGSAW_PUZZLE_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_PUZZLE_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String JIGSAW_PUZZLE_CONGRATS_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_PUZZLE_CONGRATS_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String JIGSAW_PUZZLE_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_PUZZLE_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String JIGSAW_PUZZLE_TRAY_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_PUZZLE_TRAY_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String JIGSAW_PUZZLE_TAPDAQ_BACKUP_TRAY = "https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_PUZZLE_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

    private static final boolean MATCH_RESCUE_AVAILABLE_AMAZON = true;
    private static final int MATCH_RESUCE_MIN_SDK_LEVEL = 16;
    private static final String MATCH_RESCUE_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=MATCH_RESCUE_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String MATCH_RESCUE_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=MATCH_RESCUE_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String MATCH_RESCUE_TAPDAQ_BACKUP_TRAY = "https://control.kochava.com/v1/cpi/click?campaign_id=MATCH_RESCUE_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

    //Solitaire Footer Ad and Tray
    private static final String SOLITAIRE_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=SOLITAIRE_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String SOLITAIRE_CONGRATS_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=SOLITAIRE_CONGRATS_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String SOLITAIRE_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=SOLITAIRE_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String SOLITAIRE_TRAY_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=SOLITAIRE_TRAY_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String SOLITAIRE_TAPDAQ_BACKUP_TRAY = "https://control.kochava.com/v1/cpi/click?campaign_id=SOLITAIRE_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

    //Freecell Congrats Footer Ad Apps
    private static final String FREECELL_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=FREECELL_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String FREECELL_CONGRATS_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=FREECELL_CONGRATS_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

    //Freecell Tray
    private static final String FREECELL_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=FREECELL_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String FREECELL_TRAY_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=FREECELL_TRAY_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String FREECELL_TAPDAQ_BACKUP_TRAY = "https://control.kochava.com/v1/cpi/click?campaign_id=FREECELL_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

	/**
	 * Set on touch down only for a face-up run on a tableau that is one suit in descending order.
	 * It is cleared on up and cancel, and on any touch that arrives while hints, deals or
	 * foundation moves run.
	 */
	private CardGroup movingCardGroup = null; // group of cards being moved
	// important globals
	protected Deck deck;				 // deck of cards
	private Tableau tableaus[];		 // array of pointers to the 10 tableau piles
	private Foundation foundations[]; // array of pointers to the 8 foundation piles
	private Stock stock[];	               // the stock piles
	private CardStack allStacks[];			// array of pointers to all 23 piles
	/**
	 * Three queues filled while findAllTableauMoves runs: index 0 holds lesser same-suit targets,
	 * index 1 the best other-suit target of each run and index 2 the other other-suit targets.
	 * They are appended to hintMoves in that order and then cleared.
	 */
	private ArrayList<Stack<HintMove>> extraHintMoves;
	/**
	 * Tray slots that reported a load or a failure. tapdaqAdAdded increments it, and the tray is
	 * sorted once it reaches five.
	 */
	private int tapdaqAdCount;
	// Save Tableau stack for compress toggle function
	private Tableau ts = null;			 // pointer to a tableau pile
	private SoundPool soundPool;			// sound pool for game sounds
	/**
	 * Classic samples loaded; newSoundsLoaded marks the newer set. loadSounds reads both to decide
	 * what is still missing.
	 */
	private boolean soundsLoaded;

	private boolean newSoundsLoaded;
	/**
	 * Move events seen since touch down, history points included. Dragging starts only once this
	 * reaches six.
	 */
	private int moved;
	/**
	 * Runs from 0 to 104. Below 54 the next card goes to tableau cardDealNum % 10; from 54 on, ten
	 * cards go to one stock pile per step.
	 */
	private int cardDealNum;			  // number of current card to deal
	/**
	 * Counts down from ten during a stock deal or a solution mini-deal. animationFinished reads it
	 * before each decrement to find the tableau that just received a card.
	 */
	public int stockDealCardsLeft;
	/**
	 * mw and mh hold the view size from onSizeChanged, and zero means not measured yet.
	 * loadSettings requests the orientation whenever mw is zero.
	 */
	public int cardW, mw, mh;
	/**
	 * Created on first use and shared by the deal, stock deal, hint, undo, foundation and
	 * game-over tasks. Many methods create it lazily, so none may assume it exists.
	 */
	private Handler handler;
	private SolutionPlayer solutionPlayer;
	/**
	 * False from a resize during solution playback until onSizeChanged lays the board out again.
	 * animationFinished restarts the player and shows its buttons only while it is true.
	 */
	private boolean solutionPlayerRotated;
	/**
	 * True while solution playback advances one move per pause press instead of running by itself.
	 */
	private boolean singleStep;
    private Score score;
    /**
     * Raised above the cards after most touches and moves so dealt or dragged cards never cover
     * the toolbar.
     */
    private ViewGroup toolbarLayout;
    private boolean placedLeaderboard = false;
    /**
     * Set when a winning deal placed on the leaderboard but the unrestricted-deal setting changed
     * during the game; deal() clears it again.
     */
    public boolean placedLeaderboardIneligibleNotify = false;
    public int dpi;						// pixels per inch of screen
    private float density;				// dpi / 160
    public Resources resources;
	private TextView movesLabel;
	private TextView timeLabel;
	private TextView scoreLabel;
    private TextView msgLabel;
    private TextView hintLabel;
    private ObjectAnimator hintLabelAnimator;
    private String moveString;
    private String timeString;
    private String scoreString;
    /**
     * Uptime in ms when the current timing stretch began. Zero means the clock is stopped and all
     * elapsed time is held in gameTimeElapsed.
     */
    private long gameTimeStarted;
    /**
     * Time in ms from earlier stretches. pause adds the running stretch to it and resets
     * gameTimeStarted to 0.
     */
    private long gameTimeElapsed;
    /**
     * Non-null while TimerTask can run. stopTimer, and TimerTask itself once the game is over, set
     * it null, so startTimer builds a fresh Handler next time.
     */
    private Handler timeHandler;
    private boolean timeMoves;
    /**
     * True before the first deal, after a win and during solution playback. Touch, undo, hints,
     * saving and the timer all test it.
     */
    private boolean gameOver;
	/**
	 * Move counter shown in the label; above 99999 the label shows dashes instead.
	 */
	private int moves;
	/**
	 * Undo records shared with every pile. Besides plain moves it holds two markers: Move(-1, -5,
	 * 1) for a whole stock deal and a record with from == to for a card flip, which undo expects
	 * directly above the move that exposed the card.
	 */
	private Stack<Move> undos;
	/**
	 * Hint moves in display order. Foundation hints go to the front, and the extra queues are
	 * appended behind the best same-suit hints.
	 */
	private Stack<HintMove> hintMoves;
	/**
	 * Hint moves already shown in this request. HintTimerTask removes hint hintNum - 1 from the
	 * board before showing the next one.
	 */
	private int hintNum;
	/**
	 * Hint requests since the last counted move or deal. Once it reaches three,
	 * findAdditionalMoves asks for the daily no-more-moves prompt.
	 */
	private int numHintTapsInARow;
	/**
	 * Touch point minus the grabbed card's corner, so a dragged group keeps the same grip offset
	 * under the finger.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Last point that moved the group; a move smaller than a third of tolerance in both directions
	 * is ignored.
	 */
	private int prevX;
	private int prevY;
	/**
	 * Drag threshold in pixels: 3% of the shorter side, capped at 20 in onSizeChanged.
	 */
	private int tolerance;
	/**
	 * Deal menu labels, read from resources once and reused for every later menu.
	 */
	private CharSequence[] playItems;
	/**
	 * Set when pause closed an open deal menu; resume reopens it through askDealType.
	 */
	private boolean reopenDealMenu;

    AlertDialog newSettingsDialog;
    AlertDialog postManyAnimations;
    /**
     * Score preference: 0 blanks the score label and 1 shows it.
     */
    public int scoring;
	/**
	 * True while a manual hint sequence plays; touches, undo and the deal logic stop or skip it.
	 */
	private boolean hintsActive;
	private boolean timerStarted;					//True if timer started
	
	/**
	 * Highlight movable cards setting; dimTableau does nothing while it is false.
	 */
	public boolean showDimming;
    /**
     * Set when a resize happens during a deal; animationFinished re-places all stacks once the
     * deal lands.
     */
    private boolean orientationChanged;
    /**
     * Daily challenge toast text waiting for resumeDealSequence, which shows it after any ad and
     * clears it.
     */
    private String pendingDailyChallengeToastToShow;
	public Statistics stats;
	/**
	 * Right-handed layout puts the foundations on the left and the stock from the centre in
	 * portrait, and both in a right-hand column in landscape; onSizeChanged and stockHidden read
	 * it.
	 */
	public boolean rightHand;
	/**
	 * Auto hints setting; AutoHintStartTask does nothing while it is false.
	 */
	public boolean useAutoHints;
	/**
	 * Orientation setting: 0 auto, 1 portrait, 2 landscape, mapped to activity flags by
	 * getDesiredOrientationFlags.
	 */
	private int orientation;
	/**
	 * Player id sent with leaderboard results; aliasChanged falls back to the general UUID setting
	 * when no alias id is stored.
	 */
	private String uuid;

	/**
	 * Set by onSizeChanged when landscape tableau gaps fall under 3 dp. Only while it is true may
	 * the stockHidden method slide the piles partly off screen.
	 */
	private boolean stockHidden = false;	//Stock is hidden
	/**
	 * True from dealStock until the last stock card has landed and flipped; touches, undo, hints
	 * and the deal menu are refused meanwhile.
	 */
	public boolean stockDeal;				//tap on stock to do stockdeal
	/**
	 * True while the solution player deals a stock row; animationFinished turns those cards face
	 * up without the flip animation.
	 */
	public boolean solutionMiniDeal;
	/**
	 * True when the current deal is a replay; it suppresses the shuffle sound and is saved with
	 * the game.
	 */
	public boolean replayed;
	/**
	 * Tap-to-move setting; without it a tap on a run only animates it back.
	 */
	private boolean tapMove;
	
    /**
     * Shuffle and deal sounds as MediaPlayers. They stay null until loadSounds creates them, and
     * playMediaPlayerSound then reports false.
     */
    private MediaPlayer oldShuffleSound, newDealSound, shuffleSound;
	private int undoSound, minidealSound, foundationSound, tapMoveSound, victorySound, shakeSound;
	/**
	 * Guards against a second loading thread while one still runs.
	 */
	private boolean loadingSounds = false;
	/**
	 * Set by newSettings so the onSizeChanged it calls does not load the custom background a
	 * second time.
	 */
	private boolean avoidLoadingCustomBackground = false;
	/**
	 * Background 3 and card back 999 are the custom choices; loadSettings always reapplies those
	 * two even when unchanged.
	 */
	private int cardBackIndex, backgroundIndex;
	/**
	 * Winning animation after a win. A touch, a resume or a resize stops it, and
	 * showCongratsScreen drops the reference.
	 */
	private WinningAnimation winAnim;
	/**
	 * Win time in seconds, kept for the congrats screen.
	 */
	private int congratsTime = 0;
    /**
     * Set by pause; resume acts only when it is set.
     */
    private boolean paused;
	private boolean replay;			                //indicates if player pressed replay
   
    /**
     * Replay dialog after solution playback; cancelling it clears the reference.
     */
    private AlertDialog alertReplay = null;         // Replay game dialog
    /**
     * Posted 300 ms after a stock deal is undone. It lays out the stock piles again for the new
     * count and reverses the mini-deal score.
     */
    private Runnable StockHiddenUndoTask = new Runnable(){
        public void run()
        {
            stockHidden();			//Prepare stockHidden again
            Score.undoMiniDeal();
            try
            {
                // Only other pending copies are removed here; the running copy has already left
                // the queue.
                handler.removeCallbacks(StockHiddenUndoTask);
            }
            catch(Exception e){ }
        }
    };
    /**
     * Reposts itself every 11 ms. dealAction places one tableau card per run for cards 0 to 53 and
     * a whole stock pile of ten per run after that, so a deal takes 54 + 5 = 59 placing runs and
     * one final run that stops.
     */
    private Runnable DealTask = new Runnable(){
        public void run()
        {
            // stop once all 104 cards are dealt, otherwise deal the next card
            if (cardDealNum >= 104) {
                try {
                    handler.removeCallbacks(DealTask);
                }
                catch(Exception e){ }
                // if auto hints active, they should be re-enabled now
                resetAutoHintTimer();
            }
            else {
                dealAction();
                handler.postDelayed(DealTask, 11);
            }
        }
    };
    /**
     * Posted ten times by dealStock. Each run moves one card through addToTableau, which picks its
     * tableau from the remaining pile size.
     */
    private Runnable StockDealTask = new Runnable(){
        public void run()
        {
            addToTableau();
        }
    };
	
	// routine that gets called every second to update timer label
    private Handler cleanupHandler;
    private Runnable TimerTask = new Runnable(){
		public void run()
		{
            // Once the game is over the task stops and clears timeHandler, so startTimer must
            // build a new Handler for the next game.
            if (!gameOver) {
                updateTimeLabel();
                // if a card has already been moved, update the score label
                if (gameTimeStarted != 0)
                    updateScoreLabel();
                timeHandler.postDelayed(TimerTask, 1000);
            }
            else {
                try {
                    timeHandler.removeCallbacks(TimerTask);
                }
                catch(Exception e){ }
                timeHandler = null;
            }
		}
	};
	
	// undo the last move
	private Runnable UndoTimerTask = new Runnable(){
		public void run()
		{
            // Runs 300 ms after a foundation move was undone and takes back the move that
            // completed the run. Passing false keeps the undo sound and analytics event from
            // repeating.
            undo(false);
		}
	};
	
	// runs the found-moves check once
	//new sounds & animation stuff
	private boolean mtfOccurring;
	/**
	 * Set once the finger leaves a square of tolerance pixels around the touch-down point;
	 * tap-move and tap-to-compress need it false.
	 */
	private boolean movedTooFar;
	
	/**
	 * Posted 300 ms after a move by startMTFTimer; it performs every pending run-to-foundation
	 * move.
	 */
	private Runnable MTFTimerTask = new Runnable(){
		public void run()
		{
			// auto-complete may have taken the run's cards meanwhile; then no king will land
			if (!checkForFoundMovesNoAction()) mtfOccurring = false;
			// Handles every qualifying tableau in one pass and calls checkGameOver after each run
			// it sends.
			checkForFoundMoves();
               try {
                       handler.removeCallbacks(MTFTimerTask);
               }
               catch(Exception e){ }

		}
	};

    private Runnable CheckGameOverTask = new Runnable(){
        public void run()
        {
            checkGameOver();
        }
    };
	
	// routine that gets called by auto-complete animation
	private Runnable cleanupTask = new Runnable(){
		public void run()
		{
			int		i;
			Card	c;
			
			// go through all ten tableau piles and move
			// the last card to a foundation
			for (i = 0; i < 10; i++)
			{
				c = tableaus[i].getLastCard();
				
				if (c != null)
				{
					for (int j = 0; j < 8; j++) {
						// Only the last card of each tableau is tried, and only one card moves per
						// run. After the first successful add the task reposts itself in 150 ms
						// and returns, so each run scans again from tableau 0.
						// A full foundation (13 cards, a completed run topped by its ace) takes no more.
						if (foundations[j].size() < 13 && foundations[j].add(new CardGroup(c), true))
						{
							// Each auto-played card counts as a move; incMoves reads the record on
							// top of undos.
							incMoves();
							// 150 ms between cards lets each card animate before the next scan
							// starts again at tableau 0.
							cleanupHandler.postDelayed(cleanupTask, 150);
							return;
						}
					}
				}
			}
			
			// No tableau's last card fits any foundation any more, so the foundations are redrawn
			// and the auto-complete ends.
			for (i = 0; i < 8; i++)
				foundations[i].repaint();
			
			// game is finally over
			checkGameOver();

            try {
                cleanupHandler.removeCallbacks(cleanupTask);
            }
            catch(Exception e){ }

            cleanupHandler = null;
			// Clearing completing lets touches, deals, undo and auto hints work again.
			completing = false;
		}
	};

	// arrays used to display hints, number of moves available and whether
	// or not a card is movable
	private int[] botCard = new int[10];
	private int[] movCount = new int[10];
	private int[] cardSuit = new int[10];

	private long debugLastHintTime = 0;
	// shows the hint moves one at a time, at most 5
	private Runnable HintTimerTask = new Runnable(){
		public void run()
		{
			// hintNum counts hints already shown, so index hintNum - 1 is the one still drawn on
			// the board.
			if (hintNum > 0)
			{
                if ((hintMoves.size() > (hintNum - 1))) {   // remove the previous hint
                    HintMove phm = hintMoves.get(hintNum - 1);
                    phm.remove(main);
                }
			}
			
			if (hintMoves.size() <= hintNum)  // end of hints
			{
                hintsActive = false;
                resetAutoHintTimer();
                try {
                    handler.removeCallbacks(HintTimerTask);
                }
                catch(Exception e){ }
			}
			else if (hintNum >= 5)  // only show 5 hints
			{
                hintsActive = false;
                resetAutoHintTimer();
                try {
                    handler.removeCallbacks(HintTimerTask);
                }
                catch(Exception e){ }

                // The message hides itself after 1300 ms because the call asks for the delay.
                displayHintMessage(resources.getString(R.string.toomanymoves), 1300, true);

                // Make sure all animations are removed
				for (int i = hintNum; i < hintMoves.size(); i++) {
                    HintMove hm = hintMoves.get(i);
                    hm.remove(main);
				}
			}
			else
			{
                // Each step pushes the idle auto hint back another 15 s, and AutoHintStartTask
                // also skips while hintsActive is set.
                resetAutoHintTimer();
                HintMove hm = hintMoves.get(hintNum);
                // showMove animates this hint and increments hintNum. Its card's landing reaches
                // animationFinished, which posts this task again 650 ms later.
                showMove(hm);
			}
		}
	};
    // hides the hint text
    private Runnable HintTextTask = new Runnable(){
        public void run()
        {
            // API 11 is the first level with property animation; older systems clear the text at
            // once.
            if (Build.VERSION.SDK_INT >= 11)
            {
                fadeOutHintText(false);
            }
            else    // OS didn't support fade out, so remove text
            {
                hintLabel.setText("");
            }
            try {
                handler.removeCallbacks(HintTextTask);
            }
            catch(Exception e){ }

        }
    };
    /**
     * Fades the hint label to transparent over 200 ms. displayHintMessage cancels this and
     * restores full alpha before showing new text.
     */
    private Runnable HintTextFadeTask = new Runnable(){
        public void run()
        {
            hintLabelAnimator = ObjectAnimator.ofFloat(hintLabel, "alpha", 0);
            hintLabelAnimator.setDuration(200);   // quick fadeout
            hintLabelAnimator.start();
        }
    };

	/**
	 * Posted 15 s after the last touch or move. It marks only the first hint found, with a glow
	 * and no card motion, and autoHintsActive stays set until the next touch or hint request
	 * clears it through stopHintsIfActive.
	 */
	private Runnable AutoHintStartTask = new Runnable(){
		public void run()
		{
            // don't try to show auto hints if the user turned them off, hints are already active, game over, paused, if the game is dealing or completing
            if (useAutoHints && !autoHintsActive && !hintsActive && !gameOver && !dealing && !completing && !Spider.isPaused()) {
                try {
                    // if an ad showed recently, delay the start by 15 seconds minus the time since the last ad
                    if (Spider.appInstance != null && Spider.appInstance.adControl != null) {

                        // Worked example: an ad 6000 ms ago gives 6000, so the task reposts itself
                        // for 9000 ms and the hint appears 15 s after the ad.
                        int millisFromLastAd = (int) (SystemClock.uptimeMillis() - Spider.appInstance.adControl.getLastAdTime());
                        if (millisFromLastAd < 15000) {
                            autoHintsHandler.postDelayed(AutoHintStartTask, 15000 - millisFromLastAd);
                            return;
                        }
                    }

                    stopHintsIfActive();  // no auto hints while hints are active
                    HintMove autoHint1 = null;
                    hintMoves.clear();

                    // Fills hintMoves with tableau-to-tableau moves, foundation completions and
                    // the best same-suit targets first.
                    findAllTableauMoves();
                    if (hintMoves.size() > 0)
                        autoHint1 = hintMoves.get(0);
                    else {
                        findAdditionalMoves(true);  // search for additional moves that include those using the stock (don't show msg if no moves - we're just autohinting)
                        if (hintMoves.size() > 0)
                            autoHint1 = hintMoves.get(0);
                    }

                    if (autoHint1 != null) {
                        autoHint1.animateGlowOnly(true);
                        // autoHint on the card makes animationFinished clear the flag instead of
                        // scheduling HintTimerTask.
                        autoHint1.cards[0].autoHint = true;
                    }

                    autoHintsActive = true;
                    // always bring toolbar to front when autoHint shows
                    toolbarLayout.bringToFront();
                    if (crossPromoTray != null) {
                        crossPromoTray.bringToFront();
                    }
                }
                catch(Throwable e) {}
            }
		}
		
	};
	
	// Particle properties
	private ArrayList<ImageView> spadeParticles;
	/**
	 * Size of each suit's particle pool. A burst uses five particles per side of the card, twenty
	 * in all, or two per side while auto-completing.
	 */
	private final int MAX_PARTICLES_PER_BURST = 20;
	/**
	 * Random ranges for bursts: arc bulge 5 to 20 px, travel 20 to 40 px, duration 900 to 1400 ms
	 * and size 0.9 to 1.9 times 15% of the card's larger side. generateParticleBurst repeats these
	 * values as literals.
	 */
	private final int MIN_ARCSIZE = 5, MAX_ARCSIZE = 20;
	private final int MIN_DISTANCE = 20, MAX_DISTANCE = 40;
	private final int MIN_DURATION = 900, MAX_DURATION = 1400;
	private final float MIN_SCALE = 0.9f, MAX_SCALE = 1.9f;
	/**
	 * Keeps the daily no-more-moves prompt from showing twice in one deal. deal() resets it only
	 * for new deals, so replays keep its value.
	 */
	private boolean shownDailyNoMoreMovesPromptThisDeal = false;
	/**
	 * Personal-best or leaderboard line built by checkGameOver and handed to the congrats screen.
	 */
	String winText;

	/**
	 * Inflation constructor. Nothing is usable until setMain runs, because piles, deck, labels and
	 * handlers are built there.
	 */
	public MWView(Context context, AttributeSet attrs) {
    	super(context, attrs);
	}
 	

	/**
	 * Label prefixes; later label text is built as prefix, space, value.
	 */
	private void loadStrings()
	{
		moveString = resources.getString(R.string.movesLabel);
		timeString = resources.getString(R.string.timeLabel);
		scoreString = resources.getString(R.string.scoreLabel);
	}
	

	/**
	 * density is dpi / 160, so at 320 dpi 40 px is 20 dp.
	 */
	private float convertToDp(float pixel) {
		return pixel / density;
	}
	
	/**
	 * Rounds to whole pixels: 15 dp at density 2.625 gives 39.375, stored as 39.
	 */
	private int convertToPixel(float dp) {
		return Math.round(dp * density);
	}
	
	// set up the main view, its piles, cards and labels
	public void setMain(ViewGroup v, int cw, int ch, Spider act) {
		// Must run once before other methods, since it creates score, soundPool, imageManager,
		// deck, piles and labels that most methods use directly. Steps run in dependency order:
		// settings, images, stacks, cards, labels, toolbar, saved game, then launch prompts.
		Context context = getContext();
    	main = v;
    	activity = act;
    	cardW = cw;
    	DisplayMetrics metrics = new DisplayMetrics();
        
    	// get pixel and dpi dimensions of the device
    	activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	//get DPI
    	dpi = metrics.densityDpi;

    	// Density follows the 160-dpi baseline: 480 dpi gives 3.0 and 240 gives 1.5.
    	density = dpi / 160f;

    	heightPixels = metrics.heightPixels;
    	widthPixels = metrics.widthPixels;
    	    	
    	dealing = false;
    	stockDealCardsLeft = 0;
    	timerStarted = false; //Timer not started until a card has moved
    	
    	solutionPlayerRotated = true;  // initialize solution player as rotated
    	singleStep = false;
    	showWinningOrienChanged = false;
      
    	resources = context.getResources();

    	loadStrings();
    	
		// Add Score View
		score = new Score(activity);


		// Eight streams on STREAM_MUSIC. It must exist before loadSettings, whose loadSounds
		// queues loads on it.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);

		// Runs after Score and the SoundPool exist, since it calls score.setScoring and
		// loadSounds. imageManager is still null here, so its background and card-back branches
		// skip image work, and with mw still 0 it requests the orientation.
		loadSettings(); // Load the shared preferences stored on the user's system.
        DailyCalendar.loadSettings();
       autoHintsHandler = new Handler();
        aliasChanged();   // in case user set alias from last login

        stats = new Statistics(Spider.settings);
        stats.setSounds(sounds);

		gameOver = true;   // at load time, the game is over, until they play
		
    	// Built after loadSettings so it starts from the saved background and card-back indexes.
    	imageManager = new ImageManager(context, cardW, ch, backgroundIndex, cardBackIndex);

        setupLayerType();

    	// initialize background image from saved state
        updateBackground();
    	
    	// Piles take undos in their constructors, so the stack must exist before they are built.
    	undos = new Stack<Move>();
        hintMoves = new Stack<HintMove>();
        extraHintMoves = new ArrayList<Stack<HintMove>>();
        // Three extra queues whose meanings are set by addHintMove and addExtraHintMove.
        extraHintMoves.add(new Stack<HintMove>());
        extraHintMoves.add(new Stack<HintMove>());
        extraHintMoves.add(new Stack<HintMove>());
        hintNum = 0;
        hintsActive = false;
    	stockDeal = false;
    	
    	// currentSuits may later differ from numSuits when a saved game with another suit count
    	// loads.
    	deck = new Deck(context, imageManager, numSuits, activity);  // pass in current number of suits
    	currentSuits = deck.getSuitNum();

    	cards = deck.getCards();

		allStacks = new CardStack[23]; // array of pointers to all 23 piles

    	foundations = new Foundation[8]; // array of pointers to the 8 foundation piles
    	for (int i = 0; i < 8; i++) {
			// Each pile's index equals its slot in allStacks; undo records store these indexes.
			foundations[i] = new Foundation(getContext(), imageManager, 10+i, undos);
			allStacks[10+i] = foundations[i];
			main.addView(foundations[i]);
    	}
    	tableaus = new Tableau[10]; // array of pointers to the 10 tableau piles
    	for (int i = 0; i < 10; i++) {
		tableaus[i] = new Tableau(getContext(), imageManager, 0+i,undos);
		allStacks[0+i] = tableaus[i];
		main.addView(tableaus[i]);
     	}

    	stock = new Stock[5]; // the stock piles
        for (int i = 0; i < 5; i++) {
             stock[i] = new Stock(getContext(), imageManager, 18 + i, undos);
             allStacks[18 + i] = stock[i];
             main.addView(stock[i]);
        }


    	// Cards are added after every pile so they draw above them. Each starts at zero size at
    	// position (43, 64) until the deal lays it out.
    	for (int i = 0; i < 104; i++)
    		main.addView(cards[i], new AbsoluteLayout.LayoutParams(0, 0, 43, 64));
    	
    	movesLabel = (TextView)main.findViewById(R.id.moves);
    	timeLabel = (TextView)main.findViewById(R.id.time);
    	scoreLabel = (TextView)main.findViewById(R.id.score);
        msgLabel = (TextView)main.findViewById(R.id.msg);
        hintLabel = (TextView)main.findViewById(R.id.hint);
        // On a 1080 by 1920 screen at density 3 the short side is 360 dp, giving 18 dp; the moves,
        // time and score labels use it as is, the message label 1.4 times and the hint label 1.2
        // times.
        labelTextSize = Math.min(convertToDp(Math.min(MWView.heightPixels, MWView.widthPixels)) * 0.05f, 23.0f);
        movesLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
        timeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
        scoreLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize);
        msgLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize*1.4f);
        hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, labelTextSize*1.2f);
        movesLabel.setTextColor(Color.WHITE);
        timeLabel.setTextColor(Color.WHITE);
        scoreLabel.setTextColor(Color.WHITE);
        // Shadow blur and offset scale with density: at density 3 the blur is 2.25 px and each
        // offset 3.75 px.
        float textShadowRadius = 0.75f * density, textShadowDx = 1.25f * density, textShadowDy = 1.25f * density;
        int textShadowColor = Color.argb(255, 0, 0, 0);
        movesLabel.setShadowLayer(textShadowRadius, textShadowDx, textShadowDy, textShadowColor);
        timeLabel.setShadowLayer(textShadowRadius, textShadowDx, textShadowDy, textShadowColor);
        scoreLabel.setShadowLayer(textShadowRadius, textShadowDx, textShadowDy, textShadowColor);

        // use the app's width and height if mw or mh is not set yet
    	if (mw == 0 || mh == 0)
    	{
    		mw = Spider.width;
    		mh = Spider.height;
    	}

        // The A/B group is settled before initCrossPromo, because shouldUseTapdaqCrossPromo may
        // read it to pick tray links and decide on ad-network slots.
        ABTestCrossPromoTapdaq.initialize();

        initCrossPromo();

        if (shouldUseTapdaqCrossPromo()) {
            initTapdaqCrossPromo();
        }

		toolbarLayout = (ViewGroup)main.findViewById(R.id.toolbar);
		// The toolbar is sized from the whole display, not this view; onSizeChanged resizes it
		// later through setSize.
		toolbar = new Toolbar(context, toolbarLayout, activity.getWindowManager().getDefaultDisplay().getHeight(), activity.getWindowManager().getDefaultDisplay().getWidth(), activity, this, dpi);
		// Trigger the sounds loading and update toolbar images and UI elements.
		toolbar.setSounds(sounds);
		// A restored winning or daily deal keeps its toolbar button.
		if (deck.playingAWinner) {
			toolbar.showWinningOrDailyButton(deck.isPlayingDailyChallenge());
		}
        toolbar.show(false);

        // A tray exists only when cross promotion is enabled and initCrossPromo left at least one
        // tray button.
        if(CrossPromo.instance().isTrayEnabled() && CrossPromo.instance().getTrayButtons().size() > 0) {
            crossPromoTray = new CrossPromoTray(main);
            showCrossPromoBadge();
        }

		// reset mw and mh to 0 so they read as not yet set
    	mw = 0;
    	mh = 0;

    	// loadGame sets gameOver false only when a saved deal passes checkGame; the prompts and
    	// the flashing play button below depend on that result.
    	loadGame(); // Call the loadGame to start the game


    	//Draw all the cards
		dimCards();
		invalidate();

		currentDailyChallengeEvent = new DailyChallengeEvent();

        // Only the first launch message whose test passes is shown. The holiday prompt and the
        // background reminder are reached only when no earlier message and no cross-promo app
        // message showed.
        if (shouldShowPrivacyPolicyUpdate()) {
            showPrivacyPolicyUpdate();
        }
        else if (shouldShowUpdateVersionPrompt()) {
            showUpdateVersionPrompt();
        }
        // what's new: once per version, on the first run after an update
        else if (!Spider.isNewInstall && Spider.lastRunVersionCode < BuildConfig.VERSION_CODE) {
            showWhatsNew(false);
        }
        else if(!Spider.isNewInstall && Spider.settings.getBoolean("CardHighlightingMessage", true))
		{
			showCardHighlightingMessage();
		}
        else if (shouldShowNewFeatureBox()) {
            showNewFeatureBoxMessage();
        }
        else if (shouldShowDailyChallengeEventMessage()) {
            showDailyChallengeEventMessage();
        }
        else if (!CrossPromoAppMessage.showCrossPromoMessageIfNeeded())
        {
            showHolidayThemeMessageIfNeeded();
            if (isReminderScheduledAndReady("BgCbReminder"))
            {
                showBackgroundCardBackReminderMessage();
            }
        }

        if (gameOver)
        {
            toolbar.startFlashingPlayButton();
            showDailyChallengeReminder();
        }

        // wait 10 seconds after the initial setup before setting up the settings maps and sending the settings events
        postDelayed(new Runnable()
        {
            @Override
            public void run() {
                // Cleared first so updateSettingsMaps fills the maps before sendUserSettingsEvents
                // sends them.
                delaySettingsMapSetup = false;
                updateSettingsMaps();
                sendUserSettingsEvents();
                Spider.uploadPendingTreasureDataEvents();
            }

        }, 10 * Shared.MILLIS_IN_A_SECOND);

        // send any queued Flurry events after initial start up
        SFLFlurryEventQueue.sendQueuedEvents();

        // Native ads are set up last; the deal menu and deal() check it for null because it does
        // not exist during loadGame.
        nativeAdsManager = new MWNativeAdsManager();
        nativeAdsManager.checkAdParams();
    }
	
	// sets the view's layer type and records whether hardware acceleration is on
	private void setupLayerType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                if (Spider.appInstance.isTV())
                {
                    // use a software layer on TV devices
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                else {
                    setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
            }
            catch (Throwable t) {
                // ignore exception
            }

            HW_ACCELERATION_ENABLED = isHardwareAccelerated();
        }
        else {
            HW_ACCELERATION_ENABLED = false;
        }
    }

    /**
     * Rebuilds statistics from settings, for use after they changed outside this view.
     */
    public void refreshStats() {
        stats = new Statistics(Spider.settings);
        stats.setSounds(sounds);
    }


	// draw message on screen
	private void setMsg(String msg) {
		// Centres the message label horizontally around mid screen; see the worked example on the
		// layout call.
		Paint p = new Paint();
		p.setTextSize(msgLabel.getTextSize());
		float msgx = mw / 2 - p.measureText(msg) / 2;
		
		if (msgx < 0)
			msgx = 0;

		// The label starts at msgx / 2 and spans mw - msgx, so it is centred. With mw 1000 and
		// text 400 px wide, msgx is 300 and the label covers x 150 to 850 around centre 500;
		// vertically it sits one text height above the middle.
		msgLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(mw - (int)msgx, ViewGroup.LayoutParams.WRAP_CONTENT, (int)msgx / 2, mh / 2 - (int)msgLabel.getTextSize()));
		msgLabel.setText(msg);
		msgLabel.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	
	// sets orientation of view to landscape or portrait
	private void setOrientation() {
		// Small screens skip the request and keep the activity's current setting.
		if (!Spider.smallScreen && activity != null)
			activity.setRequestedOrientation(getDesiredOrientationFlags(orientation));

	}

	// verify the game is running in the specified orientation
	private void verifyOrientationIsSet() {
		// Called at the end of onSizeChanged; requests the orientation again when the activity's
		// requested value differs from the saved setting.
		if (Spider.appInstance != null && Spider.appInstance.getRequestedOrientation() != getDesiredOrientationFlags(orientation)) {
			setOrientation();
		}
	}


	/**
	 * Sound setting; it also turns off button click sounds in dialogs and solution controls.
	 */
	public boolean sounds, showWinningOrienChanged;
	/**
	 * numSuits is the setting, 1 to 4; currentSuits is the suit count of the deck in play, which
	 * follows numSuits on the next fresh deal.
	 */
	public static int numSuits, currentSuits;	
	private Drawable spadeParticleDrawable, diamondParticleDrawable, heartParticleDrawable, clubParticleDrawable;
	private Drawable redGlowDrawable, blackGlowDrawable;
	/**
	 * Solution playback buttons, created by setupSolutionControls and removed and nulled by
	 * solutionComplete.
	 */
	ImageButton solStop, solPause, solPlay, solFwd, solFastFwd;
	
	private static int getDesiredOrientationFlags(int forOrientation) {
		switch (forOrientation) {
		case 1:
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
		case 2:
			return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		default:
			return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		}
	}
	
	/**
	 * A failing tableau stops the loop instead of being skipped.
	 */
	public void dimCards() {
		for (int i = 0; i < 10; i++) { 
			try {
				dimTableau(i);
			} catch (Throwable e) { break; }
		}
	}
	
	/**
	 * Dims each card outside the movable run at the bottom of a tableau. Walking up from the last
	 * card, cards stay lit while each is the same suit and one rank higher than the card below;
	 * from the first break every card above dims. Example, top to bottom 9 of spades, 8 of hearts,
	 * 7 of hearts: both hearts stay lit and the spade and all above it dim.
	 */
	private void dimTableau(int tab) {
		// No dimming during a deal or solution playback or with the setting off; earlier dim flags
		// are left as they were.
		if (dealing || !showDimming || playingSolution()) return;
		if (tab < 0 || tab >= 10) return;
		try {
			Tableau tableau = tableaus[tab];
			if (tableau == null || tableaus[tab].size() == 0) return;
			ArrayList<Card> cards = tableau.getCards();
			int prevSuit = -1;
			int prevRank = -1;
			boolean dimTheRest = false;
			for (int j = 0; j < cards.size(); j++) {
				Card c = cards.get(cards.size() - 1 - j);
				if (j == 0) {
					c.dimCard = false;
					prevSuit = c.getSuit();
					prevRank = c.getRank();
				}
				else if (dimTheRest) c.dimCard = true;
				else {
					int cardSuit = c.getSuit();
					int cardRank = c.getRank();
					if (cardSuit == prevSuit && cardRank == prevRank + 1) {
						c.dimCard = false;	
					}
					else {
						c.dimCard = true;
						dimTheRest = true;
					}
					prevRank = cardRank;
					prevSuit = cardSuit;
				}
			}
			tableau.invalidateCards();
		} catch (Throwable e) {}
	}
	
	/**
	 * Loads once, and only in the newer animation mode. Four pools of twenty invisible views are
	 * added to main at zero size so bursts can reuse them without allocating.
	 */
	private void loadParticlesAndGlows() {
		if (animationsAndSounds == 0) return;
		if (particlesAndGlowsLoaded) return;
		try {
			spadeParticleDrawable = resources.getDrawable(R.drawable.spadeparticle);
			diamondParticleDrawable = resources.getDrawable(R.drawable.diamondparticle);
			heartParticleDrawable = resources.getDrawable(R.drawable.heartparticle);
			clubParticleDrawable = resources.getDrawable(R.drawable.clubparticle);
			redGlowDrawable = resources.getDrawable(R.drawable.foundationglowred);
			blackGlowDrawable = resources.getDrawable(R.drawable.foundationglowblack);
	
			spadeParticles = new ArrayList<ImageView>();
			diamondParticles = new ArrayList<ImageView>();
			heartParticles = new ArrayList<ImageView>();
			clubParticles = new ArrayList<ImageView>();
			
			for (int ii = 0; ii < 20; ii++) {
				ImageView spadePart = new ImageView(getContext());
				spadePart.setImageDrawable(spadeParticleDrawable);
				spadePart.setVisibility(View.INVISIBLE);
				main.addView(spadePart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
				spadeParticles.add(spadePart);
				
				ImageView diamondPart = new ImageView(getContext());
				diamondPart.setImageDrawable(diamondParticleDrawable);
				diamondPart.setVisibility(View.INVISIBLE);
				main.addView(diamondPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
				diamondParticles.add(diamondPart);
				
				ImageView heartPart = new ImageView(getContext());
				heartPart.setImageDrawable(heartParticleDrawable);
				heartPart.setVisibility(View.INVISIBLE);
				main.addView(heartPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
				heartParticles.add(heartPart);
				
				ImageView clubPart = new ImageView(getContext());
				clubPart.setImageDrawable(clubParticleDrawable);
				clubPart.setVisibility(View.INVISIBLE);
				main.addView(clubPart, new AbsoluteLayout.LayoutParams(0, 0, -1, -1));
				clubParticles.add(clubPart);
			}
			// Set last, so a failure leaves it false; bursts are then skipped and a later call
			// tries again.
			particlesAndGlowsLoaded = true;
		} catch (Throwable e) {
		}		
	}
	
	/**
	 * Loads the classic samples on first use and the newer set once that mode is on, on a
	 * background thread. loadingSounds keeps overlapping calls from starting a second thread.
	 */
	private void loadSounds() {
		if (!sounds || loadingSounds) return;
		if (newSoundsLoaded) return;
		// Classic sounds loaded and the newer mode off: nothing is left to load.
		if (soundsLoaded && !useNewAnimationsAndSounds) return;
		loadingSounds = true;
		new Thread(new Runnable() {
			public void run() {
				try {					
					if (!soundsLoaded || (!newSoundsLoaded && useNewAnimationsAndSounds)) {
						if (!soundsLoaded) {
							oldShuffleSound = MediaPlayer.create(getContext(), R.raw.shuffle1);
							classicCardMoveSound = soundPool.load(getContext(), R.raw.classiccardmovesound, 1);
						}
						if (useNewAnimationsAndSounds) {
							shuffleSound = MediaPlayer.create(getContext(), R.raw.newshuffle1);
							newDealSound = MediaPlayer.create(getContext(), R.raw.newdeal);
							tapMoveSound = soundPool.load(getContext(), R.raw.flingcard1, 1);
							dropCardSound = soundPool.load(getContext(), R.raw.dropcard, 1);
							undoSound = soundPool.load(getContext(), R.raw.undo, 1);
							victorySound = soundPool.load(getContext(), R.raw.victory, 1);
							shakeSound = soundPool.load(getContext(), R.raw.error, 1);
							minidealSound = soundPool.load(getContext(), R.raw.minideal, 1);
							foundationSound = soundPool.load(getContext(), R.raw.foundation, 1);
							newSoundsLoaded = true;
						}
						soundsLoaded = true;
					}
				} catch (Throwable e) {}
				loadingSounds = false;
			}
		}).start();
	}
	
	/**
	 * Copies settings into fields and applies visible changes. It is called from setMain,
	 * newSettings and setUseNewAnimationsAndSounds; image changes apply only once imageManager
	 * exists.
	 */
	public void loadSettings() {
		Spider.refreshSettings();

		showCongrats = Spider.settings.getBoolean("Congrats", true);
		unresDeal = Spider.settings.getBoolean("UnresDeal", false);
		unresUndo = Spider.settings.getBoolean("UnresUndo", true);
		numSuits = Spider.settings.getInt("NumSuits", 1);
		// Out-of-range suit counts fall back to one suit.
		if (numSuits < 1 || numSuits > 4) numSuits = 1;
		tapMove = Spider.settings.getBoolean("TapMove", true);
		rightHand = Spider.settings.getBoolean("RightHand", true);
		sounds = Spider.settings.getBoolean("Sounds", true);
		score.setScoring(Spider.settings.getInt("Score", 1));
		timeMoves = Spider.settings.getBoolean("TimeMoves", true);
		
		scoring = Spider.settings.getInt("Score", 1);
		int oldOrientation = orientation;
		orientation = Spider.settings.getInt("Orientation", 0);
		// mw is 0 on the first call from setMain, so the orientation is always requested then.
		if (mw == 0 || orientation != oldOrientation) setOrientation();
		// Background index 3 is reapplied on every call even when unchanged.
		if (Spider.settings.getInt("Background", 0) != backgroundIndex || Spider.settings.getInt("Background", 0) == 3) {
			backgroundIndex = Spider.settings.getInt("Background", 0);
			if (imageManager != null) {
				imageManager.setBackground(backgroundIndex, mw, mh);
				updateBackground();
			}
		}	
		// Card back 999 is likewise reapplied on every call.
		if (Spider.settings.getInt("CardBacks", 0) != cardBackIndex || Spider.settings.getInt("CardBacks", 0) == 999) {
			cardBackIndex = Spider.settings.getInt("CardBacks", 0);
			if (imageManager != null) {
				imageManager.setCardBacks(cardBackIndex);
				deck.changeCardBack(imageManager);
			}
		}
		if (scoring == 0 && scoreLabel != null) scoreLabel.setText("");
		if (!timeMoves) {
			if (timeLabel != null) timeLabel.setText("");
			if (movesLabel != null) movesLabel.setText("");
		}
		else if (movesLabel != null) {
			if (moves > 99999)
				movesLabel.setText(moveString + " " + "-----");
			else movesLabel.setText(moveString + " " + moves);
		}
		showDimming = Spider.settings.getBoolean("HighlightMovableCards", false);
		// saveGamePrefs writes Spider.congratsOff back under the same Congrats key that
		// showCongrats reads above.
		Spider.congratsOff = Spider.settings.getBoolean("Congrats", false);
		animationsAndSounds = Spider.settings.getInt("AnimationsAndSounds", 1);
		useAutoHints = Spider.settings.getBoolean("AutoHints", true);
		useNewAnimationsAndSounds = animationsAndSounds == 1 ? true : false;
		loadSounds();
		loadParticlesAndGlows();
	}

	/**
	 * Reapplies settings after they were edited and lays the board out again at the current size.
	 * A new winning deal is fetched when the suit count or the deal restriction changed.
	 */
	public void newSettings() {
		loadSettings();
		// Set before onSizeChanged so it does not rebuild the custom background that loadSettings
		// has just loaded.
		avoidLoadingCustomBackground = true;
		dimCards();
		onSizeChanged(mw, mh, mw, mh);
		toolbar.setSounds(sounds);
		stats.setSounds(sounds);
		deck.updateUnresDeal(unresDeal);
		if (numSuits != currentSuits || deck.unresDealChanged) deck.getNewWinDeal();			
		updateSettingsMaps();
		Spider.uploadPendingTreasureDataEvents();
	}

	public boolean playingSolution() {
		return solutionPlayer != null;
	}
	
	public boolean singleStep() {
		return singleStep;
	}
	
	/**
	 * Resets all five buttons to the idle colour; callers then paint the active one blue.
	 */
	private void setSolutionButtonsColor() {
		solStop.setBackgroundColor(0xFFE6E8FA);
		solPause.setBackgroundColor(0xFFE6E8FA);
		solPlay.setBackgroundColor(0xFFE6E8FA);
		solFwd.setBackgroundColor(0xFFE6E8FA);
		solFastFwd.setBackgroundColor(0xFFE6E8FA);
	}
	
	private void positionSolutionControls() {
		float minAllButtonWidthInches = (float) 1.9;
		float maxAllButtonWidthInches = (float) 2.5;
		float defaultAllButtonWidthPercentOfScreenWidth = (float) 0.1;
		float defaultAllButtonWidthPercentOfScreenWidthForLandscape = (float) 0.0625;
		float widthPercent;
		if (mw > mh) widthPercent = defaultAllButtonWidthPercentOfScreenWidthForLandscape;
		else widthPercent = defaultAllButtonWidthPercentOfScreenWidth;
		int buttonCount = 5;
		// Worked example, portrait mw 1080 at 420 dpi: 10% gives 108 px, which is 540 / 420 = 1.29
		// inches for five buttons, below 1.9, so bw becomes round(420 * 1.9 / 5) = 160. Five fit
		// in 800 px, bh is 128 and the row starts at x = (1080 - 800) / 2 = 140.
		int bw = Math.round(mw * widthPercent);
		float widthInches = ((float) bw) * buttonCount / ((float) dpi);
		if (widthInches > maxAllButtonWidthInches) bw = Math.round(((float) dpi) * maxAllButtonWidthInches/((float) buttonCount));
		else if (widthInches < minAllButtonWidthInches) bw = Math.round(((float) dpi) * minAllButtonWidthInches/((float) buttonCount));
		// Screens too narrow for the minimum width share the width evenly.
		if (bw * buttonCount > mw) bw = (int) Math.floor(((double) mw) / buttonCount);
		int bh = Math.round(bw * 0.8f);
	
		int x = (int) Math.round((mw - bw * buttonCount) / 2.0);
		// The row sits 15 dp above the bottom edge.
		int y = mh - (convertToPixel(15) + bh);
		solStop.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
		x += bw;
		solPause.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
		x += bw;
		solPlay.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
		x += bw;
		solFwd.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
		x += bw;
		solFastFwd.setLayoutParams(new AbsoluteLayout.LayoutParams(bw, bh, x, y));
	}
	
	public void bringSolutionControlsToFront() {
		if (playingSolution() && solStop != null) {
			solStop.bringToFront();
			solPlay.bringToFront();
			solPause.bringToFront();
			solFwd.bringToFront();
			solFastFwd.bringToFront();
		}
	}
	
	/**
	 * Builds the five playback buttons hidden; animationFinished and onSizeChanged reveal them
	 * once the replayed deal has landed. The labels are blanked because playback is not timed or
	 * scored.
	 */
	public void setupSolutionControls() {
		solutionPlayer.controlsSet = true;
		context = this.getContext();
		if (context != null) {
			solStop = new ImageButton(context);
			solStop.setSoundEffectsEnabled(sounds);
			solStop.setImageResource(R.drawable.playerstop);
			solStop.setVisibility(View.INVISIBLE);
			main.addView(solStop);
			solStop.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// Stop is ignored while the deal is still animating.
					if (solutionPlayer == null || dealing) return;
					solutionPlayer.stop(); 
					clearCards(); 
					solutionComplete();
				}
			});
			
			singleStep = false;
			
			solPause = new ImageButton(context);
			solPause.setSoundEffectsEnabled(sounds);
			solPause.setImageResource(R.drawable.playerpause);
			solPause.setVisibility(View.INVISIBLE);
			main.addView(solPause);
			// The first press switches to single-step mode and stops playback; every later press
			// advances one move.
			solPause.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (solutionPlayer != null && !singleStep) {
						solPause.setImageResource(R.drawable.playersinglestep);
						setSolutionButtonsColor();
						solPause.setBackgroundColor(0xFF1E90FF);
						solutionPlayer.stop();
						singleStep = true;
						solutionPlayer.setSpeed(SolutionPlayer.SPEED.STEP);
					}
					else if (solutionPlayer != null) solutionPlayer.singleStep();
				}
			});
			
			solPlay = new ImageButton(context);
			solPlay.setSoundEffectsEnabled(sounds);
			solPlay.setImageResource(R.drawable.playerplay);
			solPlay.setVisibility(View.INVISIBLE);
			main.addView(solPlay);
			solPlay.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (solutionPlayer != null) {
						// Each speed button restarts the player at its speed and leaves
						// single-step mode.
						solutionPlayer.setSpeed(SolutionPlayer.SPEED.SLOW);
						solutionPlayer.restart(); 
						setSolutionButtonsColor();
						solPlay.setBackgroundColor(0xFF1E90FF);
						solPause.setImageResource(R.drawable.playerpause);
						singleStep = false;
					}
				}
			});
			
			solFwd = new ImageButton(context);
			solFwd.setSoundEffectsEnabled(sounds);
			solFwd.setImageResource(R.drawable.playerfwd);
			solFwd.setVisibility(View.INVISIBLE);
			main.addView(solFwd);
			solFwd.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (solutionPlayer != null) {
						solutionPlayer.setSpeed(SolutionPlayer.SPEED.NORMAL);
						solutionPlayer.restart(); 
						setSolutionButtonsColor();
						solFwd.setBackgroundColor(0xFF1E90FF);
						solPause.setImageResource(R.drawable.playerpause);
						singleStep = false;
					}
				}
			});
			
			solFastFwd = new ImageButton(context);
			solFastFwd.setSoundEffectsEnabled(sounds);
			solFastFwd.setImageResource(R.drawable.playerfastfwd);
			solFastFwd.setVisibility(View.INVISIBLE);
			main.addView(solFastFwd);
			solFastFwd.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (solutionPlayer != null) {
						solutionPlayer.setSpeed(SolutionPlayer.SPEED.FAST);
						solutionPlayer.restart(); 
						setSolutionButtonsColor();
						solFastFwd.setBackgroundColor(0xFF1E90FF);
						solPause.setImageResource(R.drawable.playerpause);
						singleStep = false;
					}
				}
			});
			positionSolutionControls();
			setSolutionButtonsColor();
			solPlay.setBackgroundColor(0xFF1E90FF);

			timeLabel.setText("");
			movesLabel.setText("");
			scoreLabel.setText("");
		}
	}

	/**
	 * Replays the stored solution of the current winning or daily deal. The board is cleared, a
	 * game in progress is counted as lost, and layoutCards redeals with dealing set, so the player
	 * starts only after all 104 cards land.
	 */
	public void playSolution() {
		clearCards();
		if (deck.solutionReady()) {
			// A resize is pending; onSizeChanged calls playSolution again after its layout.
			if (showWinningOrienChanged) return;
			stopHintsIfActive();
			toolbar.hide(false);
			msgLabel.setText("");
			layoutCards();
			dealing = true;
			if (!gameOver) {
				loseCurrentGame();
				gameOver = true;
			}		
			cardCount = 0;
			solutionPlayer = new SolutionPlayer(this, deck, allStacks);
			if (!solutionPlayer.controlsSet) setupSolutionControls();
			solutionPlayer.start();	
			final Map<String, String> params = new HashMap<String, String>();
			params.put("dealType", (deck.isPlayingDailyChallenge() ? "daily" : "winning"));
			params.put("suits", Integer.toString(currentSuits));
			Spider.logEvent("SMHTW", params, true);			
		}
	}

	/**
	 * Acts only while a player exists, then removes the buttons and either finishes a daily win
	 * flow or offers the replay dialog.
	 */
	public void solutionComplete() {
		if (solutionPlayer != null) {
			solutionPlayer = null;
			main.removeView(solStop);
			main.removeView(solPause);
			main.removeView(solPlay);
			main.removeView(solFwd);
			main.removeView(solFastFwd);
			solStop = null;
			solPause = null;
			solPlay = null;
			solFwd = null;
			solFastFwd = null;
			solutionMiniDeal = false;
			toolbar.toggle();
			if (deck.isPlayingDailyChallenge() && Spider.appInstance != null && Spider.appInstance.showCrownGetAnimation) {
				Spider.appInstance.onWinGameFlowFinished();
			} else {
				replayWinningDeal();
			}
		}
	}

    // this is true if Spider should use the new animations and sound effects in the game
    public boolean useNewAnimationsAndSounds;

    /**
     * Before API 14 New Game is the positive button and Replay the negative; from API 14 on they
     * swap.
     */
    private void replayWinningDeal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Spider.appInstance);
        builder.setMessage(deck.isPlayingDailyChallenge() ? R.string.solu_replay_title_daily
                : R.string.alertReplayWinning);

        DialogInterface.OnClickListener onNewGame = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                askDealType();
            }
        };

        DialogInterface.OnClickListener onReplay = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                replay = true;
                deal(false);
            }
        };

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder.setPositiveButton(resources.getString(R.string.newGame), onNewGame);
            builder.setNegativeButton(resources.getString(R.string.replay), onReplay);
        } else {
            builder.setNegativeButton(resources.getString(R.string.newGame), onNewGame);
            builder.setPositiveButton(resources.getString(R.string.replay), onReplay);
        }

        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                alertReplay = null;
            }
        });

        try {
            alertReplay = builder.create();
            alertReplay.setCanceledOnTouchOutside(true);
            Shared.showDialog(alertReplay);
        } catch (Throwable t) {
        }
    }

    /**
     * Checks a restored deal. Each non-empty tableau's last card is turned face up, every
     * face-down card must lie below all face-up cards, and no stock pile may hold more than ten
     * cards; any failure makes loadGame discard the save.
     */
    public boolean checkGame() {
        boolean done = true;
        int i;
        for (i = 0; i < 10; i++) {
            if (tableaus[i].size() <= 0)
                continue;
            Card c = tableaus[i].getLastCard();
            if (c == null) {
                Log.d("checkGame", "null tableau card");
                done = false;
                break;
            }
            if (!c.getShowFront())
                c.setShowFront(true);
            boolean hitHiddenCards = false;
            // Walks up from the bottom card; once a face-down card is seen, a face-up card further
            // up fails the check.
            for (int j = tableaus[i].size() - 1; j >= 0; j--) {
                if ((tableaus[i].get(j).getShowFront()) && hitHiddenCards) {
                    Log.d("checkGame", "hidden card on top of face up card");
                    done = false;
                    break;
                }
                if (!tableaus[i].get(j).getShowFront())
                    hitHiddenCards = true;
            }

            if (done == false)
                break;
        }
        if (done == true)
            for (i = 0; i < stock.length; i++) {
                if (stock[i].size() > 10) {
                    done = false;
                    break;
                }
            }
        return done;
    }

    private void deleteSaveGame(GameDB db) {
        db.deleteSaveGame();
        db.deleteUndos();
        this.clearCards();
    }

    /**
     * Restores a saved deal from GameDB. The suit count is taken as the largest suit value among
     * the saved cards, and the deck is rebuilt when it differs from the setting. A save is kept
     * only with exactly 104 cards that deck.orderCards accepts and that passes checkGame;
     * otherwise it is deleted and gameOver stays true.
     */
    public void loadGame() {
        int i;
        GameDB db = new GameDB(getContext());
        db.open();
        ArrayList<SaveGameCard> scards = db.loadGame();
        int saveGameNumSuits = 0;
        if (scards != null) {
            for (SaveGameCard sgc : scards) {
                // A two-suit save has suit values up to 2, so 2 is taken as the count.
                saveGameNumSuits = Math.max(saveGameNumSuits, sgc.suit);
            }
            if (saveGameNumSuits > 0 && saveGameNumSuits != numSuits) {
                currentSuits = saveGameNumSuits;
                this.deck.remakeDeck(getContext(), currentSuits);
            }
        }
        if (scards == null || scards.size() != 104 || deck.orderCards(scards) == false) {
            deleteSaveGame(db);
            db.close();
            gameOver = true;
        } else {
            // Cards are added back in stored order to each of the 23 piles.
            for (i = 0; i < 23; i++) {
                int[] indexes = db.getCardIndexesForStack(i);
                if (indexes != null) {
                    for (int idx : indexes) {
                        allStacks[i].add(cards[idx]);
                    }
                }
                allStacks[i].repaint();
            }
            loadUndos(db);
            if (checkGame() == false) {
                deleteSaveGame(db);
                db.close();
            } else {

                db.close();
                moves = Spider.settings.getInt("Moves", 0);
                gameTimeElapsed = Spider.settings.getLong("Elapsed", 0);
                // The clock stays stopped until the next touch down starts a new stretch.
                gameTimeStarted = 0;
                replayed = Spider.settings.getBoolean("Replay", replayed);

                if (timeMoves) {
                    if (this.moves > 99999)
                        this.movesLabel.setText(moveString + " -----");
                    else
                        this.movesLabel.setText(moveString + " " + this.moves);
                    updateTimeLabel();
                }
                score.gameInProgress = true;
                updateScoreLabel();
                // Counts non-empty stock piles and raises each pile's last card above its
                // neighbours.
                numStocksLeft = 0;
                for (i = 0; i < 5; i++) {
                    if (stock[i].getFirstCard() != null) {
                        stock[i].getLastCard().bringToFront();
                        numStocksLeft++;
                    }
                }
                deck.show();
                gameOver = false;
            }
        }
    }

    /**
     * Pushes in list order, so the last stored move ends on top, matching how saveUndos wrote
     * them.
     */
    private void loadUndos(GameDB db) {
        ArrayList<Move> moves = db.loadUndos();
        if (moves != null) {
            for (Move m : moves) {
                undos.push(m);
            }
        }
    }

    /**
     * A running solution is frozen in single-step mode. An open deal menu is closed and flagged to
     * reopen on resume, and the running stretch of game time is folded into gameTimeElapsed.
     */
    public void pause() {
        if (solutionPlayer != null) {
            if (singleStep == false) {
                solPause.setImageResource(R.drawable.playersinglestep);
                setSolutionButtonsColor();
                solPause.setBackgroundColor(0xFF1E90FF);
                singleStep = true;
                solutionPlayer.setSpeed(SolutionPlayer.SPEED.STEP);
            }
            solutionPlayer.stop();
        }

        stopHintsIfActive();
        if (isDealAlertShowing()) {
            askDealAlert.dismiss();
            reopenDealMenu = true;
        }
        stopTimer();
        paused = true;
        if (gameOver == false && gameTimeStarted != 0) {
            gameTimeElapsed += (SystemClock.uptimeMillis() - gameTimeStarted);
            gameTimeStarted = 0;
        }
    }

    /**
     * The clock restarts only when time was already recorded, meaning a card was touched before
     * pausing.
     */
    public void resume() {
        stopHintsIfActive();
        resetAutoHintTimer();
        if (paused) {
            paused = false;
            if (gameOver == false && gameTimeElapsed > 0) {
                gameTimeStarted = SystemClock.uptimeMillis();
                startTimer();
            }
            if (solutionPlayer != null) {
                if (!solutionPlayer.controlsSet && this.playingSolution())
                    setupSolutionControls();
                setSolutionButtonsColor();
                solPause.setBackgroundColor(0xFF1E90FF);
            }
            // A winning animation is not resumed; it is stopped and dropped.
            if (winAnim != null) {
                winAnim.stopAnimation();
                winAnim = null;
            }
            if (reopenDealMenu) {
                reopenDealMenu = false;
                askDealType();
            }
            if (toolbar != null)
                toolbar.startFlashingButtons();
        }
    }

    /**
     * Counters saved next to the card data; loadGame reads Moves, Elapsed and Replay back.
     */
    public void saveGamePrefs() {
        SharedPreferences.Editor editor = Spider.settings.edit();
        editor.putInt("Moves", this.moves);
        editor.putLong("Elapsed", gameTimeElapsed);
        editor.putBoolean("Congrats", Spider.congratsOff);
        editor.putBoolean("Replay", replayed);
        editor.commit();
    }

    /**
     * Writes all 104 cards with pile, position and face state inside one transaction, then the
     * undo stack and the counters. A finished game deletes the save instead.
     */
    public void saveGame() {
        if (this.score != null)
            this.score.saveScore();

        if ((cards == null) || (cards[0] == null))
            return;

        if (this.deck != null)
            this.deck.save();

        int i;

        ArrayList<SaveGameCard> scards = new ArrayList<SaveGameCard>(104);
        GameDB db = new GameDB(getContext());
        db.open();

        if (this.gameOver) {
            db.deleteSaveGame();
            db.deleteUndos();
            db.close();
            return;
        }

        if (db.beginTransaction() == false) {
            db.close();
            return;
        }
        i = 0;
        for (Card c : cards) {
            int stack;
            int stackIndex;
            boolean show;
            // Mid-deal card views are still moving, so the final layout is computed from the deal
            // order instead of read from the piles. Card i below 54 goes to tableau i % 10 at
            // position i / 10, so card 53 lands on tableau 3 at position 5. Later cards fill
            // stocks 18 to 22 ten at a time in reverse: card 60 becomes position 3 of stock 18.
            if (dealing) {
                if (i < 54) {
                    stack = i % 10;
                    stackIndex = i / 10;
                } else {
                    stack = ((i - 54) / 10) + 18;
                    stackIndex = 10 - ((i - 54) % 10) - 1;
                }
                // Cards 44 to 53 form the last tableau row and are the only face-up ones.
                if (i >= 44 && i < 54) {
                    show = true;
                } else {
                    show = false;
                }
            } else {
                // A card without a pile stops the loop; the short list then makes the code below
                // delete the save.
                if (c.getStack() == null)
                    break;
                stack = c.getStack().getIndex();
                stackIndex = c.getStackIndex();
                show = c.getShowFront();
            }
            scards.add(new SaveGameCard(i, c.getSuit(), c.getRank(), c.getDupeNum(), stack, stackIndex, show ? 1 : 0));
            i++;
        }
        if (scards.size() == 104) {
            db.saveGame(scards);
            saveUndos(db);
        } else {
            db.deleteSaveGame();
            db.deleteUndos();
        }

        db.endTransaction();
        db.close();

        saveGamePrefs();
    }

    /**
     * Pops everything into a list in bottom-to-top order, saves it, then pushes it back so the
     * stack ends as it began.
     */
    private void saveUndos(GameDB db) {
        if (undos == null || undos.empty()) {
            db.deleteUndos();
            return;
        }
        ArrayList<Move> u = new ArrayList<Move>();
        while (!undos.empty()) {
            Move m = undos.pop();
            u.add(0, m);
        }

        db.saveUndos(u);

        for (Move m : u)
            undos.push(m);
    }

    /**
     * Empties every pile; when no game is running the play button starts flashing.
     */
    public void clearCards() {
        int i;
        for (i = 0; i < 8; i++)
            foundations[i].clear();
        for (i = 0; i < 10; i++)
            tableaus[i].clear();
        for (i = 0; i < 5; i++)
            stock[i].clear();
        if (gameOver)
            toolbar.startFlashingPlayButton();
        deck.hide();
    }

    /**
     * True when already over, or when all eight foundations hold 13 cards.
     */
    public boolean isGameOver() {
        boolean over = true;

        if (gameOver == false) {
            for (Foundation f : foundations) {
                if (f.size() != 13) {
                    over = false;
                    break;
                }
            }
        }
        return over;
    }

    /**
     * Stops the clock, clears any foundation move flag and shows the final time.
     */
    private void setGameOver() {
        this.stopTimer();
        mtfOccurring = false;
        gameOver = true;
        updateTimeLabel();
    }

    public boolean isGameDealt() {
        return !gameOver;
    }

    private void changeNumSuits() {
        Context context = this.getContext();
        this.deck.remakeDeck(context, numSuits);
        currentSuits = numSuits;
    }

    /**
     * Undoes the top record; a stock deal is undone by recursion. After one stock deal the first
     * call returns tableau 9's card to the stock, finds a stock record below and calls
     * undo(false), and so on through all ten cards; the eleventh call meets the Move(-1, -5)
     * marker, restores numStocksLeft and lays out the piles. Undoing a foundation move schedules
     * the move below it 300 ms later through startUndoTimer.
     */
    public void undo(boolean firstUndo) {
        stopHintsIfActive();

        // No undo while a hint, stock deal, foundation move, auto-complete or solution runs, or
        // once the game is over.
        if (gameOver || completing || hintsActive || stockDeal || playingSolution() || mtfOccurring)
            return;

        if (undos != null && !undos.empty()) {
            Move move = undos.peek();

            // Restricted undo refuses to take back a stock card or a move onto a foundation and
            // leaves the record in place.
            if (!unresUndo && (move.fromStack >= 18 || (move.toStack >= 10 && move.toStack < 18))) {
                CustomToast toast = Spider.appInstance.makeToast(R.string.unresundo, 4000);
                toast.setPosition(CustomToast.Position.BOTTOM_CENTER);
                toast.show();
                return;
            }

            move = undos.pop();

            if (firstUndo) {
                playUndoSound();
                Spider.logEvent("ToolbarUndo");
            }

            if (move.fromStack == -1 && move.toStack == -5) {
                // undo mini deal
                incMoves(move, true);
                numStocksLeft++;
                startStockHiddenTask();
                return;
            }

            // Out-of-range pile indexes mean the history no longer fits the board, so all of it is
            // dropped.
            if (move.toStack >= 23 || move.toStack < 0 || move.fromStack < 0 || move.fromStack >= 23 || move.toStack < 0
                    || move.fromStack < 0) {
                undos.clear();
                Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
                return;
            }

            // from == to marks a flip: the card is turned back down and the move underneath, which
            // exposed it, is undone too.
            if (move.toStack == move.fromStack) {
                if (allStacks[move.toStack].size() == 0) {
                    undos.clear();
                    Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
                    return;
                }
                // unflip card
                if (undos.empty()) {
                    Log.d("undo", "corrupted undos,missing undo after card flip");
                    return;
                }
                allStacks[move.toStack].unflipCard();
                Score.undoRevealCard();
                move = undos.pop();

                if (move.fromStack == -1 && move.toStack == -5) {
                    incMoves(move, true);
                    numStocksLeft++;
                    startStockHiddenTask();
                    return;
                }

                if (move.toStack >= 23 || move.toStack < 0 || move.fromStack < 0 || move.fromStack >= 23 || move.toStack < 0
                        || move.fromStack < 0) {
                    undos.clear();
                    Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
                    return;
                }
            }

            int ssize = allStacks[move.toStack].size();
            // The destination must still hold at least as many cards as were moved.
            if (ssize < move.count) {
                undos.clear();
                Log.d("undo", "corrupted: from=" + move.fromStack + " to=" + move.toStack + " count=" + move.count);
                return;
            }
            int i;
            ArrayList<Card> cs = new ArrayList<Card>(ssize);
            // Takes the top count cards, keeping their order by inserting each at the front.
            for (i = 0; i < move.count; i++) {
                cs.add(0, allStacks[move.toStack].get(ssize - 1 - i));
            }
            // undo move to stock/found/tab
            if (move.count != 1 && move.fromStack != 18) {
                CardGroup cg = new CardGroup();
                cg.add(cs);
                allStacks[move.fromStack].undoAdd(cg);
            } else
                allStacks[move.fromStack].undoAdd(cs);

            allStacks[move.toStack].repaint();
            for (i = 0; i < move.count; i++) {
                allStacks[move.fromStack].cards.get(allStacks[move.fromStack].cards.size() - move.count + i).bringToFront();
            }

            if (move.fromStack < 18) {
                stockHidden();
            }

            if ((move.fromStack >= 18 || move.toStack >= 18) && (undos != null && !undos.empty())) {
                // a stock move: look at the move beneath it
                move = undos.peek();
                if (move.fromStack >= 18 || move.toStack >= 18 || (move.fromStack == -1 && move.toStack == -5)) {
                    // undo again!!!
                    undo(false);
                } else {
                    incMoves(move, true);
                    numStocksLeft++;
                    startStockHiddenTask();
                }
            } else {
                // Undoing the last stock record with nothing below it, or a marker that emptied
                // the history, only lays out the stock piles again.
                if ((move.fromStack >= 18 || move.toStack >= 18)
                        || (move.fromStack == -1 && move.toStack == -5 && undos.empty())) {
                    startStockHiddenTask();
                } else {
                    // A foundation move: its score is reversed and the move that built the run is
                    // undone 300 ms later.
                    if (move.toStack >= 10 && move.toStack < 18 && (undos != null && !undos.empty())) {
                        Score.undoFromFound();
                        startUndoTimer();
                    } else
                        incMoves(move, true);
                }
            }
        }

        // Stock cards are raised above tableau cards, and the toolbar above everything.
        if (stock != null) {
            for (int i = 0; i < 5; i++) {
                if (stock[i] != null && stock[i].getLastCard() != null) {
                    for (int j = 0; j < stock[i].size(); j++)
                        stock[i].cards.get(j).bringToFront();
                }
            }
        }
        if (toolbar.visible)
            toolbarLayout.bringToFront();
    }

    /**
     * StockHiddenUndoTask runs 300 ms later, after the returned cards settle.
     */
    public void startStockHiddenTask() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(StockHiddenUndoTask, 300);
    }

    /**
     * Rewinds before starting so every play begins at the start. Any exception, including a player
     * not created yet, is logged and reported as false.
     */
    public boolean playMediaPlayerSound(MediaPlayer sound, String logTag) {
        if (!sounds)
            return false;

        try {
            sound.seekTo(0);
            sound.start();
            return true;
        } catch (Exception e) {
            Log.e(logTag, "Exception while playing sound from a MediaPlayer: ", e);

            return false;
        }
    }

    /**
     * Returns 0 when loading throws.
     */
    public int loadSoundPoolSound(int resourceID) {
        int ret = 0;
        try {
            ret = soundPool.load(this.getContext(), resourceID, 1);
        } catch (Throwable t) {
        }

        return ret;
    }

    /**
     * Plays at priority 1 and normal rate; SoundPool returns stream id 0 on failure, which becomes
     * false.
     */
    public boolean playSoundPoolSound(int sound, float volume, int numberOfLoops) {
        try {
            if (!sounds)
                return false;

            int streamID = soundPool.play(sound, volume, volume, 1, numberOfLoops, 1);

            return (streamID != 0);
        } catch (Throwable t) {
            Log.e("MWView", "Exception while playing sound from a SoundPool: ", t);

            return false;
        }
    }

    public boolean playDealSound() {
        if (!useNewAnimationsAndSounds)
            return false;

        return playMediaPlayerSound(newDealSound, "newDealSound");
    }

    /**
     * No shuffle sound on replays, and resumeDealSequence then deals at once.
     */
    private boolean playShuffleSound() {
        if (replayed)
            return false; // don't play shuffle sound when replaying deal

        if (useNewAnimationsAndSounds)
            return playMediaPlayerSound(shuffleSound, "shuffleSound");

        return playMediaPlayerSound(oldShuffleSound, "oldShuffleSound");
    }

    /**
     * Classic mode uses its one card-move sample for mini-deal, drop, tap-move and undo sounds.
     */
    public boolean  playMinidealSound() {
        if (useNewAnimationsAndSounds) {
            return playSoundPoolSound(minidealSound, 1.0f, 0);
        }

        return playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
    }

    /**
     * Foundation, shake and victory sounds exist only in the newer mode.
     */
    public boolean playFoundationSound() {
        if (!useNewAnimationsAndSounds) {
            return false;
        }

        return playSoundPoolSound(foundationSound, 1.0f, 0);
    }

    public boolean playDropCardSound() {
        if (useNewAnimationsAndSounds) {
            return playSoundPoolSound(dropCardSound, 1.0f, 0);
        }

        return playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
    }

    public boolean playShakeSound() {
        if (!useNewAnimationsAndSounds) {
            return false;
        }

        return playSoundPoolSound(shakeSound, 1.0f, 0);
    }

    public boolean playTapMoveSound() {
        if (useNewAnimationsAndSounds) {
            return playSoundPoolSound(tapMoveSound, 1.0f, 0);
        }
        return playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
    }

    public boolean playUndoSound() {
        if (useNewAnimationsAndSounds) {
            return playSoundPoolSound(undoSound, 1.0f, 0);
        }
        return playSoundPoolSound(classicCardMoveSound, 1.0f, 0);
    }

    public boolean playVictorySound() {
        if (!useNewAnimationsAndSounds) {
            return false;
        }
        return playSoundPoolSound(victorySound, 1.0f, 0);
    }

    /**
     * How long resumeDealSequence waits for the shuffle before dealing: 650 ms for the new sample,
     * 800 ms for the old, 0 when the player was not created.
     */
    private int getShuffleSoundDuration() {
        if (useNewAnimationsAndSounds) {
            if (shuffleSound != null) {
                return 650;
            }
        } else if (oldShuffleSound != null) {
            return 800;
        }

        return 0;
    }

    public void checkWinning() {
        if (Toolbar.winningShown) {
            toolbar.removeWinningButton();
            Toolbar.winningShown = false;
        }
    }

    // true while a deal is in progress
    public static boolean dealing = false;
    /**
     * Deal and undo restrictions read by loadSettings; static so other classes can read them.
     */
    public static boolean unresDeal = false;
    public static boolean unresUndo = false;

    /**
     * Offers to play the solution of the current deal; both answers clear the activity's
     * blockWinningButton flag.
     */
    public void askWinning() {
        if (dealing || completing) {
            return;
        }
        try {
            if (Spider.appInstance == null) {
                return;
            }
            AlertDialog alert = new AlertDialog.Builder(Spider.appInstance)
                    .setMessage(resources.getString(R.string.howtowin))
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Spider.appInstance.blockWinningButton = false;
                        playSolution();
                    }

                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Spider.appInstance.blockWinningButton = false;
                    }
                }).create();
            Shared.showDialog(alert);
            
            // With sound off the dialog buttons make no click sound either.
            if (!sounds) {
                Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (b != null)
                    b.setSoundEffectsEnabled(false);
                b = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (b != null)
                    b.setSoundEffectsEnabled(false);
                b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (b != null)
                    b.setSoundEffectsEnabled(false);    
            }
        } catch (Throwable ignored) {
        }
    }
    
    public boolean isDealAlertShowing() {
        return (askDealAlert != null && askDealAlert.isShowing());
    }

    /**
     * Shows the deal menu unless a deal, auto-complete, foundation move or stock deal runs or the
     * menu is already open. Item positions are 0 random deal, 1 winning deal, 2 daily challenge, 3
     * replay and 4 cancel.
     */
    public void askDealType() {
        if (Spider.appInstance != null) {
            Spider.appInstance.adDisplayHandler.onTouchCheckCancelAdShowing();
        }
        if (dealing || completing || isDealAlertShowing() || mtfOccurring || stockDeal) {
            return;
        }

        if (playItems == null) 
        {
            playItems = new CharSequence[5];
            playItems[0] = resources.getString(R.string.menu_deal);
            playItems[1] = resources.getString(R.string.menu_win);
            playItems[2] = resources.getString(R.string.menu_daily_challenge);
            playItems[3] = resources.getString(R.string.menu_replay);
            playItems[4] = resources.getString(R.string.cancel);
        }
        final CharSequence[] pi = playItems;
        AlertDialog.Builder builder = new AlertDialog.Builder(Spider.appInstance);
        builder.setTitle(R.string.dealtype);
        builder.setItems(pi, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
               askDealAlert = null;
                switch(item) {
                case 0:
                    deal(false);
                    break;
                case 1:
                    deal(true);
                    break;
                case 2:
                    if (Spider.appInstance != null) {
                        Spider.appInstance.daily();
                    }
                    break;
                case 3:
                    // Replay on a daily deal may show the stuck prompt instead, which then offers
                    // its own replay button.
                    if (!showDailyChallengeStuckPrompt()) {
                        replay = true;
                        deal(false);
                    }
                    break;
                case 4: // cancel
                    resetAutoHintTimer();
                    break;
                default:
                    Spider.appInstance.makeToast(playItems[item], 2000).show();
                    break;
                }
            }
        });     
        builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // onCancel is called for back button press as well
                resetAutoHintTimer();
            }
        });
        try {
        	if (nativeAdsManager != null) {
        		nativeAdsManager.overrideAskAlertTitleIfNeeded(builder);
        	}
            // Kept so pause can dismiss it and onSizeChanged can rebuild it when a native ad is
            // ready.
            askDealAlert = builder.create();
            askDealAlert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // adjust to accommodate the native ad
                    calculateNativeAdHeight();
                }
            });

            Shared.showDialog(askDealAlert);
            if (nativeAdsManager != null) {
            	nativeAdsManager.afterAskAlertShown();
            }
        } catch (Throwable t) { 
        	android.util.Log.e("Spider", t.getMessage(), t);
            return; 
        }
        if (!sounds) {
            ListView lv = askDealAlert.getListView();
            if (lv != null)
                lv.setSoundEffectsEnabled(false);
        }
    }
    
    /**
     * Network check; any failure, including a missing activity, counts as no network.
     */
    public boolean isNetAvail() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)Spider.appInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected())
                result = true;
        } 
        catch (Throwable e) { android.util.Log.e("Spider", "Exception", e); }
        return result;
    }  
    
    public void deal(boolean check) {
        deal(check,false);
    } 
    
    /**
     * Starts a new deal: check selects a winning deal, and with cDaily the loaded daily deal. It
     * is ignored while completing or dealing, without an activity, or while an ad should be
     * showing. A game in progress is recorded as lost before the board clears, and the cards are
     * placed only after an optional ad, through resumeDealSequence.
     */
    public void deal(boolean check, boolean cDaily) {
        if (completing || dealing || Spider.appInstance == null || Spider.appInstance.adDisplayHandler.adShouldBeShowing) {
            return;
        }

        // Early test before anything is reset, so a missing winning deal leaves the current game
        // untouched.
        if ((check && !cDaily) && !deck.getAWinner(false)) {
            askIfNoWinningAvailable();
            return;
        }
        
        if (currentSuits < 1 || currentSuits > 4) {
            currentSuits =  numSuits;
        }
        mtfOccurring = false;
        dealing = true;
        timerStarted = false;
        cardCount = 0;
        numHintTapsInARow = 0;

        // Replays keep the stuck-prompt flag, so a replayed daily deal does not show the
        // no-more-moves prompt twice.
        if (!replay) {
            shownDailyNoMoreMovesPromptThisDeal = false;
        }

        stopTimer();

        replayed = replay;
                
        for (HintMove hm : hintMoves)
            hm.cancel();
        hintsActive = false;
        hintMoves.clear();
        if (handler != null) {
            handler.removeCallbacks(HintTimerTask);
            hintLabel.setText("");
        }
        if (autoHintsHandler != null)
            autoHintsHandler.removeCallbacks(AutoHintStartTask);
        
        for (int i = 0; i < 10; i++)
            tableaus[i].resetCompressed();

        if (!gameOver) {
            loseCurrentGame();
        }

        // A replay keeps the current deck and suit count.
        if (!replay) {
            if (currentSuits != numSuits || deck.unresDealChanged) {
                changeNumSuits();
            }
        }
        clearCards();
        if (check) {
            if (cDaily && !deck.getLoadedDailyChallenge()) {
                toolbar.removeWinningOrDailyButton();
                DailyCalendar.showDailyMessage(R.string.unable_retrieve_daily, null);
                dealing = false;
                return;
            }
            // The second test passes true; if it fails, the board has already been cleared and the
            // fallback dialog offers a random deal.
            if (!cDaily && !deck.getAWinner(true)) {
                dealing = false;
                askIfNoWinningAvailable();
                return;
            }

            boolean isFirstPlay = true;
            // A date already in the archive for this mode counts as a repeat play for scoring.
            if (deck.isPlayingDailyChallenge() && DailyChallengeArchive.instance().hasDateBeenPlayed(deck.getDailyChallengeDate(), Spider.getDailyChallengeGameMode(currentSuits, deck.unresDeal))) {
                isFirstPlay = false;
            }

            Score.setFirstPlay(isFirstPlay);

            toolbar.showWinningOrDailyButton(cDaily);
            toolbar.hideWinningBadge();
        }
        else if (!replay) {
            toolbar.removeWinningOrDailyButton();
            deck.shuffle();
        } else {                /* => replay */
            Score.setFirstPlay(false);
            if (deck.playingAWinner) {
                toolbar.showWinningOrDailyButton(deck.isPlayingDailyChallenge());
            } else {
                toolbar.removeWinningOrDailyButton();
            }
        }

        if (deck.isPlayingDailyChallenge() && (cDaily || replay)) {//daily challenge
            pendingDailyChallengeToastToShow = Spider.appInstance.getString(R.string.playing_daily_challenge, deck.getDailyChallengeDate().toUserFriendlyString());
            
            // Stored in seconds since the epoch.
            Spider.settings.edit().putLong("treasureDataLastDailyChallengeDate", System.currentTimeMillis()/1000).apply();
        }

        Spider.appInstance.showCrownGetAnimation = false;

        sendGameDealtEvent();

        toolbar.stopFlashingPlayButton();

        if (Spider.appInstance != null) {
            if (Spider.appInstance.congratsPopup != null) {
                Spider.appInstance.congratsPopup.preventPlayButtonFlashing();
            }
            Spider.appInstance.congratsDone(false);
            Spider.appInstance.winGameDone();
            Spider.appInstance.gamingDone(false);
            Spider.appInstance.dailyCalendarDone(true);
        }

        replay = false;
        
        placedLeaderboardIneligibleNotify = false;
    
        deck.unresDealChanged = false;
        
        msgLabel.setText("");
        moves = 0;
        if (timeMoves) {
            movesLabel.setText(moveString + " " + moves);
            timeLabel.setText(timeString + " 0:00");
        }
        autoCompleteAsked = false;
        gameOver = false;
        gameTimeElapsed = 0;
        gameTimeStarted = 0;
        score.newGame(timeMoves);
        updateScoreLabel();
        
        toolbar.showUndo();

        // A native ad click in the last menu skips the full-screen ad attempt for this deal.
        boolean attemptToShowAd = true;
        if (nativeAdsManager != null) {
            if (nativeAdsManager.nativeAdWasClicked()) {
                nativeAdsManager.resetNativeAdClicked();
                attemptToShowAd = false;
            }
            nativeAdsManager.nativeAdGameCount++;
            nativeAdsManager.requestNativeAdIfNeeded();
        }

        if (attemptToShowAd) {
            Runnable completionRunnable = new Runnable() {
                @Override
                public void run() {
                    resumeDealSequence();
                }
            };

            // resumeDealSequence runs through the completion runnable handed to the ad handler.
            Spider.appInstance.adDisplayHandler.attemptToShowAd(completionRunnable);
        }
        else {
            resumeDealSequence();
        }
    }

    public void resumeDealSequence() {
        if (pendingDailyChallengeToastToShow != null) {
            DailyToast.show(pendingDailyChallengeToastToShow, false);
            pendingDailyChallengeToastToShow = null;
        }

        if (!playShuffleSound()) {
            finishDeal();
        }
        else {
            try {
                // Dealing starts once the shuffle sound has had time to play; if posting fails,
                // the deal starts at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishDeal();
                    }
                }, getShuffleSoundDuration());
            }
            catch (Throwable t) {
                finishDeal();
            }
        }
    }
        
    private void askIfNoWinningAvailable() {
        if (Spider.appInstance != null) {
            try {
                askDealAlert = new AlertDialog.Builder(Spider.appInstance).setMessage(R.string.playrandominstead).setTitle(R.string.app_name)
                .setNegativeButton(R.string.menu_deal, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    askDealAlert = null;
                    deal(false);
                    }
                })
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        askDealAlert = null;
                    }
                }).create();
                askDealAlert.setCanceledOnTouchOutside(false);
                Shared.showDialog(askDealAlert);
            } catch (Throwable ignored) {}
        }
    }
    
    private void sendGameDealtEvent() {
        sendGameEvent("Game dealt");
    }

    private void sendGameWonEvent() {
        sendGameEvent("Game won");
    }
    
    /**
     * Orientation is reported as landscape when width >= height, so a square screen counts as
     * landscape. The shuffle type is checked in the order replay, daily, winning, random.
     */
    private void sendGameEvent(String eventName) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("suits", String.valueOf(MWView.currentSuits));
        
        String orientation = "portrait";
        if ( Spider.width >= Spider.height) {
            orientation = "landscape";
        }
        params.put("orientation", orientation);
        params.put("unrestrictedDeal", String.valueOf(unresDeal));
        params.put("unrestrictedUndo", String.valueOf(unresUndo));

        String shuffleType;
        if (replayed) {
            shuffleType = "Replay";
        }
        else if (deck.isPlayingDailyChallenge()) {
            shuffleType = "Daily";
        }
        else if (deck.playingAWinner) {
            shuffleType = "Winning";
        }
        else {
            shuffleType = "Random";
        }

        params.put("shuffle", shuffleType);

        Spider.logEvent(eventName, params, true);            
    }

    /**
     * Only the first and hundredth win are sent; other values are only logged.
     */
    public void sendGamesWonXEvent(int gamesWon) {
        if (gamesWon == 1 || gamesWon == 100) {
            Spider.logEvent("Games Won: " + Integer.toString(gamesWon));
        }
        else {
            android.util.Log.i("MWView", "sendGamesWonXEvent() with value: " + gamesWon + ", should only be 1 or 100");
        }
    }

    /**
     * At most once per calendar day: today's date is stored before sending, so later calls on the
     * same day return early.
     */
    public void sendUserSettingsEvents() {
        if (Spider.appInstance == null || Spider.isNewInstall) {
            return;
        }

        // Don't send more than once per day
        DailyChallengeArchive.DailyDate lastSentDate = DailyChallengeArchive.DailyDate.parseFromString(Spider.settings.getString("UserSettingsLastDate", null));
        if (lastSentDate == null || !lastSentDate.isSameDay(DailyChallengeArchive.DailyDate.today())) {
            Spider.settings.edit().putString("UserSettingsLastDate", DailyChallengeArchive.DailyDate.today().toParsableString()).apply();
        }
        else {
            return;
        }

        Spider.logEvent("User_Settings_1", userSettingsMap1);
        Spider.logEvent("User_Settings_2", userSettingsMap2);
        Spider.logEvent("User_Settings_3", userSettingsMap3);
    }
    
    /**
     * Rebuilds every analytics map from current fields and settings; it does nothing until the
     * start-up delay has passed.
     */
    public void updateSettingsMaps() {
        if (Spider.appInstance == null || delaySettingsMapSetup) {
            return;
        }

        String orientationValue = "Auto";
        if (orientation == 1) {
            orientationValue = "Portrait";
        }
        else if (orientation == 2) {
            orientationValue = "Landscape";
        }

        // Google Play status
        String googlePlayStatus;
        if (Spider.playServices == null) {
            googlePlayStatus = "Unknown";
        }
        else if (!Spider.playServices.isAvailable()) {
            googlePlayStatus = "Unavailable";
        }
        else {
            if (Spider.playServices.isConnected()) {
                googlePlayStatus = "LoggedIn";
            }
            else {
                googlePlayStatus = "LoggedOut";
            }
        }
        
        // Just translate these ourselves
        int backgroundIndex = Spider.settings.getInt("Background", 0);
        String backgroundIndexValue = Integer.toString(backgroundIndex);
        // Background 3 and card back 999 are the custom choices; other indexes are reported as
        // numbers.
        if (backgroundIndex == 3) {
            backgroundIndexValue = "Custom";
        }
        int cardBackIndex = Spider.settings.getInt("CardBacks", 0);
        String cardBackIndexValue = Integer.toString(cardBackIndex);
        if (cardBackIndex == 999) {
            cardBackIndexValue = "Custom";
        }

        // Group 1
        userSettingsMap1.put("orientation", orientationValue);
        userSettingsMap1.put("sounds", sounds ? "On" : "Off");
        userSettingsMap1.put("animAndSounds", animationsAndSounds == 1 ? "Many" : "Fewer");
        userSettingsMap1.put("suitsNum", Integer.toString(MWView.currentSuits));
        userSettingsMap1.put("unresDeal", unresDeal ? "On" : "Off");
        userSettingsMap1.put("unresUndo", unresUndo ? "On" : "Off");
        userSettingsMap1.put("congratsScreen", !Spider.congratsOff ? "On" : "Off");
        userSettingsMap1.put("tapToMove", tapMove ? "On" : "Off");
        userSettingsMap1.put("autoHints", useAutoHints ? "On" : "Off");
        userSettingsMap1.put("showTimeMoves", timeMoves ? "On" : "Off");

        // Group 2
        userSettingsMap2.put("rightHanded", rightHand ? "On" : "Off");
        userSettingsMap2.put("fullscreen", Spider.appInstance.isFullscreen() ? "On" : "Off");
        userSettingsMap2.put("backgroundIndex", backgroundIndexValue);
        userSettingsMap2.put("cardBackIndex", cardBackIndexValue);
        userSettingsMap2.put("cardFaceIndex", Spider.settings.getString("cfValue", "STD_BOLD"));
        userSettingsMap2.put("notifications", (DailyCalendar.notificationsEnabled ? "On" : "Off"));
        // "." is the default alias set by aliasChanged, so it counts as no nickname.
        userSettingsMap2.put("nicknameCreated", ((alias != null) && (alias.length() > 1)) ? "Yes" : "No");

        userSettingsMap2.put("googlePlayLoggedIn", googlePlayStatus);
        userSettingsMap2.put("dontKeepActivities", (Spider.isDontKeepActivitiesOptionSet(Spider.appInstance)) ? "On" : "Off");

        userSettingsMap2.put("showScore", (scoring == 1 ? "On" : "Off"));

        // Group 3
        userSettingsMap3.put("highlightMovable", showDimming ? "On" : "Off");

        // Settings with a 'setting_' prefix
        treasureDataSettingsMap.put("setting_animAndSounds", animationsAndSounds == 1 ? "Many" : "Fewer");
        treasureDataSettingsMap.put("setting_autoHints", useAutoHints ? "On" : "Off");
        treasureDataSettingsMap.put("setting_backgroundIndex", backgroundIndexValue);
        treasureDataSettingsMap.put("setting_cardBackIndex", cardBackIndexValue);
        treasureDataSettingsMap.put("setting_cardFaceIndex", Spider.settings.getString("cfValue", "STD_BOLD"));
        treasureDataSettingsMap.put("setting_congratsScreen", !Spider.congratsOff ? "On" : "Off");
        treasureDataSettingsMap.put("setting_dailyNotifications", (DailyCalendar.notificationsEnabled ? "On" : "Off"));
        treasureDataSettingsMap.put("setting_dontKeepActivities", (Spider.isDontKeepActivitiesOptionSet(Spider.appInstance)) ? "On" : "Off");
        treasureDataSettingsMap.put("setting_fullscreen", Spider.appInstance.isFullscreen() ? "On" : "Off");
        treasureDataSettingsMap.put("setting_googlePlayLoggedIn", googlePlayStatus);
        treasureDataSettingsMap.put("setting_highlightMovable", showDimming ? "On" : "Off");
        treasureDataSettingsMap.put("setting_nicknameCreated", ((alias != null) && (alias.length() > 1)) ? "Yes" : "No");
        treasureDataSettingsMap.put("setting_numberOfSuits", Integer.toString(MWView.currentSuits));
        treasureDataSettingsMap.put("setting_orientation", orientationValue);
        treasureDataSettingsMap.put("setting_rightHanded", rightHand ? "On" : "Off");
        treasureDataSettingsMap.put("setting_showScore", (scoring == 1 ? "On" : "Off"));
        treasureDataSettingsMap.put("setting_showTimeMoves", timeMoves ? "On" : "Off");
        treasureDataSettingsMap.put("setting_sounds", sounds ? "On" : "Off");
        treasureDataSettingsMap.put("setting_tapToMove", tapMove ? "On" : "Off");
        treasureDataSettingsMap.put("setting_unrestrictedDeal", unresDeal ? "On" : "Off");
        treasureDataSettingsMap.put("setting_unrestrictedUndo", unresUndo ? "On" : "Off");
        treasureDataSettingsMap.put("setting_adNet", Spider.appInstance.adControl.getLastAdNets());
        treasureDataSettingsMap.put("setting_adVersion", "2.3.9");
    }
    
    public Map<String, Object> getTreasureDataSettingsMap() {
        return treasureDataSettingsMap;
    }
    
    /**
     * Total play time in whole seconds, including the running stretch; 90500 ms gives 90.
     */
    private void loseCurrentGame() {
        int elapsed = (int) gameTimeElapsed;
        if (gameTimeStarted != 0) {
            elapsed += SystemClock.uptimeMillis() - gameTimeStarted;
        }
        int totalTime = elapsed / 1000;
        stats.gameLost(MWView.currentSuits, false, moves, totalTime);
        if (deck.isPlayingDailyChallenge())
            DailyChallengeArchive.instance().gameFinished(deck.getDailyChallengeDate(), Spider.getDailyChallengeGameMode(currentSuits, deck.unresDeal), false);

    }    


	public void resetMsg()
	{

		setMsg("");
	}

	/**
	 * A score above 99999 shows dashes; with scoring off the label holds a single space.
	 */
	private void updateScoreLabel()
	{
		try{
			if(Score.getScoring() > 0)
			{
				if(Score.score > 99999)
				{
					scoreLabel.setText(scoreString + " -----");
				}
				else
					scoreLabel.setText(scoreString + " " + Score.score);
			}
			else
			{
				//set empty label
				scoreLabel.setText(" ");
			}
		}catch(Throwable t){}



	}

	/**
	 * Variant used at a win: score.endGame runs whether or not the score is shown.
	 */
	private void updateScoreLabel(int time)
	{
		try{
			if(Score.getScoring() > 0)
			{
				score.endGame(time, moves,currentSuits);


				if(Score.score > 99999)
				{
					scoreLabel.setText(scoreString + " -----");
				}
				else
					scoreLabel.setText(scoreString + " " + Score.score);
			}
			else
			{
				score.endGame(time, moves,currentSuits);
				scoreLabel.setText(" ");
			}
		}
		catch(Throwable t){}
	}


	/**
	 * Starts the deal animation. The deck is stacked at mid height in portrait and at two thirds
	 * in landscape, with x centring one card; the 54 tableau cards are hidden until dealAction
	 * shows each, the history is cleared and DealTask starts 11 ms later.
	 */
	private void layoutCards()
	{
		int x, y;

		cardDealNum = 0;

		if(Spider.landscape)
		{
			x = (Spider.width / 2) - (Spider.cardW / 2);
			y =(Spider.height * 2) / 3;

		}
		else
		{
			x = (Spider.width / 2) - (Spider.cardW / 2);
			y = (Spider.height / 2);
		}
		deck.stack(x, y);

		for(int i = 0; i < 54; i++)
			cards[i].setVisibility(View.INVISIBLE);

		// All five stock piles are full after this deal.
		numStocksLeft = 5;
		undos.clear();

		if(handler == null)
			handler = new Handler();
		handler.postDelayed(DealTask, 11);

	}





	/**
	 * One deal step: below 54 it places card cardDealNum face down on tableau cardDealNum % 10;
	 * afterwards it places ten cards at once on stock (cardDealNum - 54) / 10. Every card reports
	 * its landing to animationFinished, which counts landings to end the deal.
	 */
	private void dealAction()
	{
		int x;
		int y;
		int newY;
		int suit;
		int rank;
		int tNum;

		if(cardDealNum < 54)
		{

			tNum = cardDealNum % 10;
			cards[cardDealNum].setVisibility(View.VISIBLE);
			cards[cardDealNum].setShowFront(false);
			cards[cardDealNum].notifyWhenAnimateFinish(this);

			suit =  cards[cardDealNum].getSuit();
			rank =  cards[cardDealNum].getRank();
			// The target y is taken before the card joins the pile.
			newY =  tableaus[tNum].newCardY(suit, rank);

			tableaus[tNum].add(cards[cardDealNum]);

			x = tableaus[tNum].getStackX();
			y = newY;

			cards[cardDealNum].animateToDest(x, y);

			for(int i = 1; i <= 4; i++)
			{
				if(cardDealNum >= i)
					cards[cardDealNum - i].bringToFront();
			}

			cardDealNum++;
		}
		else if(cardDealNum < 104)
		{
			for(int i = 0; i < 10; i++)
			{
				// Cards 54 to 63 go to stock 0 and 64 to 73 to stock 1; the value stays the same
				// for all ten cards of one step.
				int stockNum = (cardDealNum - 54) / 10;

				stock[stockNum].addFromDeal(cards[cardDealNum]);

				cards[cardDealNum].animateToDest(stock[stockNum].getStackX(), stock[stockNum].getStackY());
				cards[cardDealNum].notifyWhenAnimateFinish(this);

				cardDealNum++;
			}
			for(int i = 0; i < 5; i++)
			{
				if(stock[i].getLastCard() != null)
					stock[i].getLastCard().bringToFront();
			}

		}

	}


	/**
	 * Places every pile again at its stored location, used after a resize during a deal.
	 */
	private void refresh()
	{
		for(int i = 0; i < allStacks.length; i++)
			allStacks[i].refreshLocation();
	}


	/**
	 * Card landing callback. The branches are tried in order, and only the first match runs: an
	 * ongoing deal, a stock deal, a king landing during a foundation move, a solution mini-deal,
	 * then a hint or auto-hint card.
	 */
	@Override
	public void animationFinished(final Card c) {

		if(dealing)
		{
			cardCount++;
			c.notifyWhenAnimateFinish(null);

			// Classic mode flips the 45th to 54th landings face up, which are the last tableau row
			// when cards land in deal order.
			if(cardCount >= 45 && cardCount <=54 && !useNewAnimationsAndSounds)
				c.setShowFront(true);


			if(cardCount >= 104)
			{
				if(useNewAnimationsAndSounds)
				{
					int i;
					for (i = 0; i < 10; i++)
					{
						CardStack s = allStacks[0+i];
						Card c2 = s.getLastCard();
						// New mode flips each tableau's last card once all cards have landed, 35
						// ms apart: tableau 0 at 0 ms and tableau 9 at 315 ms.
						c2.setShowFrontAnimate(true, ((int)i * 35));

					}
				}
				stockHidden();

				if(toolbar.visible)
					toolbarLayout.bringToFront();

				MWView.dealing = false;

				dimCards();

				// Playback starts only when no resize disturbed the layout; otherwise
				// onSizeChanged restarts it.
				if(solutionPlayerRotated && solutionPlayer != null)
				{
					if(!singleStep)
						solutionPlayer.restart();
					solPause.setVisibility(View.VISIBLE);
					solStop.setVisibility(View.VISIBLE);
					solPlay.setVisibility(View.VISIBLE);
					solFwd.setVisibility(View.VISIBLE);
					solFastFwd.setVisibility(View.VISIBLE);
				}


				// A resize during the deal moved piles, so all stacks are placed again.
				if(orientationChanged)
				{
					orientationChanged = false;
					refresh();

				}

			}



		}
		else if(stockDeal)
		{
			c.notifyWhenAnimateFinish(null);

			if(handler == null)
				handler = new Handler();

			if(c.getStack() != null && c.getStack() instanceof Tableau)
			{
				float time = 400;
				c.setShowFrontAnimate(true, (long) time);
				c.getStack().repaint();
				// Read before the decrement below: the first landing has ten left and dims tableau
				// 0, the tenth dims tableau 9.
				final int tabIndex = 10 - stockDealCardsLeft;
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						dimTableau(tabIndex);

					}
				}, (long) time);
			}



			stockDealCardsLeft--;
			if(stockDealCardsLeft <= 0)
			{
				// New mode keeps stockDeal set until the last flip's 400 ms finish, so touches
				// stay blocked until then.
				if(useNewAnimationsAndSounds)
				{
					handler.postDelayed(new Runnable(){
						@Override
						public void run()
						{
							stockDeal = false;
						}
					}, (long) 400);
				}
				else
					stockDeal = false;

				// The dealt row may complete a run, so a foundation check follows.
				startMTFTimer();

			}
		}
		else if(mtfOccurring && c.getRank() == 13)
		{
			//mtf king landed
			if(useNewAnimationsAndSounds)
			{
                // With new animations the king starts last, 640 ms after the lift, so its landing
                // marks the end of the move; each landing rotates the curve type for the next.
                Card.curveType = Card.curveType.nextInRotation();
                // No glow or burst on the final run, since the win sequence follows.
                if(!isGameOver()){
                    try
                    {
                        makeGlowBehindCard(c);
                        generateParticleBurst(c);
                    }
                    catch(Throwable t) {}
                }
			}
			dimCards();

			// Clearing the flag lets the next checkGameOver run its real test.
			mtfOccurring = false;
		}
		else if(solutionMiniDeal)
		{
			c.notifyWhenAnimateFinish(null);

			if(c.getStack() != null && c.getStack() instanceof Tableau)
			{
				c.setShowFront(true);
				c.getStack().repaint();
			}

			stockDealCardsLeft--;
			if(stockDealCardsLeft <= 0)
			{
				solutionMiniDeal = false;
			}
		}
		else if(c != null && c.hint && !c.autoHint)
		{


			c.hint = false;
			if(handler == null)
				handler = new Handler();

			// Before API 11 the hint text has no fade, so it is scheduled to clear after 650 ms.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				setHintTextLength(650);

			// The next hint step runs 650 ms after this hint's card lands.
			handler.postDelayed(HintTimerTask, 650);

		}
		else if(c != null && c.autoHint)
		{
			c.autoHint = false;
		}

	}


	/**
	 * Plays the deal sound, then lays out and animates the deal.
	 */
	private void finishDeal()
	{
		playDealSound();
		layoutCards();
	}


	/**
	 * Lays out the whole board for a new size. Portrait puts foundations and stock in a row above
	 * ten tableau columns; landscape puts foundations in a side column with the stock piles below
	 * them. Solution playback, cards still in the deal, the toolbar, dialogs and the background
	 * follow the new size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		if(w > h)
		{
			Spider.landscape = true;

			// Keeps heightPixels the shorter side in landscape and the longer in portrait.
			if(heightPixels > widthPixels)
			{
				int temp = heightPixels;
				heightPixels = widthPixels;
				widthPixels = temp;
			}
		}
		else
		{
			Spider.landscape = false;
			if(widthPixels > heightPixels)
			{
				int temp = heightPixels;
				heightPixels = widthPixels;
				widthPixels = temp;
			}

		}

		Spider.width = w;
		Spider.height = h;

		if(msgLabel == null)
			return;

		// Running card animations are stopped so they do not end at positions from the old layout.
		Spider.animationManager.stopAnimations();

		if(solutionPlayer != null)
		{
			solutionPlayer.stop();
			solutionPlayerRotated = false;
		}

		if(dealing)
			orientationChanged = true;

		mw = w;
		mh = h;
		changeCardSize();

		if(dealing) //reset pos if in deal
		{
			for(Card c : deck.getCards())
			{
				if(c.getCardY() == ((oldh * 2) / 3))
					c.setLocation((w / 2) - (Spider.cardW / 2), (h / 2));
				else if(c.getCardY() == (oldh / 2))
					c.setLocation((w / 2) - (Spider.cardW / 2), ((h * 2) / 3));

			}
		}



		// Worked example: a 1080 px short side gives 32, capped at 20; 480 gives 14.
		if(mw > mh)
		{
			tolerance = (mh * 3) / 100;

		}
		else
		{
			tolerance =(mw * 3) / 100;

		}


		//Maximum tolerance is 20 px
		if(tolerance > 20)
			tolerance = 20;


		Log.d("Spider.MWView", "w=" + w + " h=" + h + " oldw=" + oldw + " oldh=" + oldh + " tolerance=" + tolerance);


		Paint p = new Paint();
		p.setTextSize(msgLabel.getTextSize());
		//message label
		float msgx = (mw / 2) - (p.measureText(msgLabel.getText().toString()) / 2);
		if(msgx < 0)msgx = 0;

		int tCardGap = 0;
		int fCardGap = 0;
		int	sCardGap = 0;
		int fLocX, sLocX, tLocX;
		int fLocY, sLocY, tLocY;
		int	labelY;
		int timeX, scoreX, movesX;

		if(h > w)
		{
			// Foundations start 1.5 label heights from the top, and tableaus start half that again
			// below the foundations. With mw 1080 and 100 px wide tableaus the gap is (1080 -
			// 1000) / 11 = 7 and the first column starts at (1080 - 1000 - 63) / 2 = 8.
			fLocY = (int)((3 * this.movesLabel.getTextSize()) / 2.0f);
			tLocY = ((fLocY * 3) / 2)+ this.foundations[0].getH();
			sLocY = fLocY;
			tCardGap = ((mw - (this.tableaus[0].getW() * 10)) / 11);
			// Foundations overlap at a third of a card width and stock piles at half, so eight
			// foundations span 3 1/3 card widths.
			fCardGap = this.foundations[0].getW() / 3;
			sCardGap = this.stock[0].getW() / 2;
			tLocX = ((mw - (this.tableaus[0].getW() * 10) - (tCardGap * 9)) / 2);

			// Right-handed puts the foundations at the left margin and the stock from the centre;
			// left-handed swaps them.
			if(rightHand)
			{
				fLocX = tLocX;
				sLocX = (mw + tCardGap) / 2;
			}
			else
			{
				fLocX = (mw + tCardGap) / 2;
				sLocX = tLocX;
			}

			labelY = 0;
			scoreX = Math.max(tCardGap, tLocX);
			timeX = mw / 3;
			movesX = (mw*2)/3;


			for(int i = 0; i < 8; i++)
			{
				foundations[i].setLocation(fLocX, fLocY);
				foundations[i].invalidate();
				fLocX += fCardGap;
			}
			for(int i = 0; i < 10; i++)
			{
				tableaus[i].setLocation(tLocX, tLocY);
				tableaus[i].invalidate();
				tLocX += this.tableaus[i].getW() + tCardGap;
			}
			for(int i = 0; i < 5; i++)
			{
				stock[i].setLocation(sLocX, sLocY);
				stock[i].invalidate();
				sLocX += sCardGap;
			}

			this.scoreLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, scoreX, labelY));
			this.timeLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, timeX, labelY));
			this.movesLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, movesX, labelY));



		}
		else
		{
			fLocY = convertToPixel(10);
			int tableuOffset;
			// The LandscapeOffset setting pushes the tableaus down 20 dp instead of 2.
			if(Spider.settings.getBoolean("LandscapeOffset", false))
            {
                tableuOffset = 20;
            }
			else
            {
                tableuOffset = 2;
            }


			tLocY = convertToPixel(tableuOffset);

			sLocY = mh /2;
			// Room for eleven card widths and twelve gaps, the eleventh width for the side column.
			// Example: mw 1920 and 150 px cards give (1920 - 1650) / 12 = 22.
			tCardGap = ((mw - (this.tableaus[0].getW() * 11)) / 12);
			// Gaps under 3 dp shrink the side column to a third of a card (31/3 widths in total)
			// and allow the stock to slide partly off screen.
			if(tCardGap < convertToPixel(3))
			{
				tCardGap = ((mw - (this.tableaus[0].getW() * 31/3)) / 12);
				stockHidden = true;
			}


			// Foundations overlap vertically by a quarter of their height.
			fCardGap = this.foundations[0].getH() / 4;

			if(rightHand)
			{
				tLocX = tCardGap;
				fLocX = mw - this.foundations[0].getW();
				sLocX = fLocX;
			}
			else
			{
				// Left-handed: tableaus end at the right edge and the side column sits at x 0.
				tLocX = mw - ((this.tableaus[0].getW() + tCardGap) * 10);
				fLocX = 0;
				sLocX = fLocX;
			}

			// The labels sit at the bottom, 1.4 text heights above the edge.
			labelY = mh - (int) (1.4 * scoreLabel.getTextSize());
			scoreX = mw / 6;
			timeX  = (mw * 42) / 100;
			movesX = (mw * 7) / 10;

			for(int i = 0; i < 8; i++)
			{
				foundations[i].setLocation(fLocX, fLocY);
				foundations[i].invalidate();
				fLocY += fCardGap;
			}
			for(int i = 0; i < 10; i++)
			{
				tableaus[i].setLocation(tLocX, tLocY);
				tableaus[i].invalidate();
				tLocX += this.tableaus[i].getW() + tCardGap;
			}
			for(int i = 0; i < 5; i++)
			{
				stock[i].setLocation(sLocX, sLocY);
				stock[i].invalidate();
				sLocY += stock[i].getH() / 6;
			}

			stockHidden();

			this.scoreLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, scoreX, labelY));
			this.timeLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, timeX, labelY));
			this.movesLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, movesX, labelY));
		}

		this.msgLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(mw - (int)msgx, AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int)msgx/2, mh /2 - (int)msgLabel.getTextSize()));

		this.msgLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		this.msgLabel.bringToFront();
		try { Spider.congratsDim.bringToFront();} catch(Throwable e){}
		// The toolbar stays hidden until the posted runnable below has resized it.
		toolbarLayout.setVisibility(View.INVISIBLE);
		// Posted with no delay, so it runs on a later pass of the message loop, after this layout.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				if(toolbar != null)
				{
					toolbar.setSize(mw, mh);
					if(!toolbar.visible)
						toolbar.hideOnRotation();
					else
						toolbar.showOnRotation();

					toolbarLayout.setVisibility(View.VISIBLE);

					if(crossPromoTray != null)
						crossPromoTray.bringToFront();

					refreshTray();
				}

			}
		},0);
		// Hint cards drawn with the old size are redrawn.
		hintCardLayoutChanged();
		if(winAnim != null)
			winAnim.stopAnimation();

		if(solutionPlayer != null)
		{
			positionSolutionControls();
		}

		// The player restarts and its buttons reappear at once only when no deal is running and it
		// is not in single-step mode; a running deal leaves that to animationFinished.
		if( solutionPlayer != null)
		{
			solutionPlayerRotated = true;
			if(!dealing && !singleStep)
			{
				solutionPlayer.restart();
				solPause.setVisibility(View.VISIBLE);
				solStop.setVisibility(View.VISIBLE);
				solPlay.setVisibility(View.VISIBLE);
				solFwd.setVisibility(View.VISIBLE);
				solFastFwd.setVisibility(View.VISIBLE);
			}
		}

		if(Spider.appInstance != null)
		{
			if(Spider.appInstance.congratsPopup != null)
				Spider.appInstance.congratsPopup.updatePopup();
		}

		resetAutoHintTimer();
		DailyStyleScreen.onSizeChanged();
		DailyChallengePrompt.onSizeChanged();
		DailyStyleTutorial.onSizeChanged();
		DailyToast.onSizeChanged();
		MessageBox.onSizeChanged();

		PreviewScreen.onSizeChanged();
		if (whatsNewDialog != null)
			whatsNewDialog.onSizeChanged(w, h);

		if(isDealAlertShowing())
			refreshPlayMenuNativeAd();

		// A solution requested while the size was changing starts now.
		if(showWinningOrienChanged)
		{
			showWinningOrienChanged = false;
			playSolution();
		}

		// A custom background is rebuilt for the new size unless newSettings has just loaded it;
		// crop-to-fit backgrounds only need their view matrix updated.
		if(!avoidLoadingCustomBackground && imageManager != null && backgroundIndex == 3)
		{
			imageManager.setBackground(backgroundIndex, mw, mh);
			updateBackground();
		}
		else if(imageManager.cropToFitBackground(backgroundIndex))
			updateBackground();

		avoidLoadingCustomBackground = false;
		verifyOrientationIsSet();

	}

	/**
	 * Drops on the first tableau, in index order, whose area intersects the group's first card and
	 * whose add accepts it.
	 */
	private boolean dropCardGroup(CardGroup cg)
	{
		for(int i = 0; i < 10; i++)
		{
			if(tableaus[i].intersects(cg.getFirst().getRect()))
			{
				if(tableaus[i].add(cg, true))
				{
					if(toolbar.visible)
						toolbarLayout.bringToFront();

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Counts the record on top of undos, so the move must already be pushed.
	 */
	private void incMoves()
	{
		incMoves(undos.peek(), false);
	}

	/**
	 * Counts a move or its undo, dims cards and updates the labels. For an undo the direction is
	 * swapped before the column test below.
	 */
	private void incMoves(Move lastMove, boolean isUndo)
	{
		dimCards();
		numHintTapsInARow = 0;

		// Worked example: four cards from tableau 2 onto empty tableau 5 leave tableau 2 empty and
		// tableau 5 holding four, so nothing is counted. The stock marker (-1, -5) fails the range
		// test and counts.
		int from = lastMove.fromStack;
		int to = lastMove.toStack;
		if(isUndo)
		{
			from = lastMove.toStack;
			to = lastMove.fromStack;
		}

		//moving a whole column into an empty column does not count as a move
		if(from >= 0 && to >= 0 && from < 10 && to < 10 && lastMove.count == tableaus[to].size()
				&& tableaus[from].size() == 0)
		{
			return;
		}

		if(isUndo)
			stats.incUndos();

		moves++;
		updateScoreLabel();

		if(timeMoves)
		{
			if(moves > 99999)
			{
				movesLabel.setText(moveString + " -----");
			}
			else
				movesLabel.setText(moveString + " " + moves);
		}


	}

	/**
	 * Counts foundations that hold any card.
	 */
	public int getNumFullFounds()
	{
		int num = 0;
		for(int i = 0; i < 8; i++)
		if(foundations[i].getLastCard() != null)
			num++;
		return num;
	}

	public int getMoves()
	{
		return moves;
	}


	/**
	 * Index of the tableau of the last touched group; findBestMove starts its search after it.
	 */
	int tsNum;    // Tableau stack number
	/**
	 * Stock piles not yet dealt. The touch test and stockHidden use it, and addToTableau and
	 * findAdditionalMoves recompute it from pile sizes.
	 */
	private int numStocksLeft;		// number of stock piles left to deal

	// automatic completion stuff
	private boolean autoCompleteAsked;
	/**
	 * True from an auto hint until the next touch or hint request clears it.
	 */
	public boolean autoHintsActive;	//	autoHint

    /**
     * Congrats needs the popup, the setting on and a screen above 120 dpi.
     */
    public boolean shouldShowCongrats() {
        return Spider.appInstance != null && Spider.appInstance.congratsPopup != null && !Spider.congratsOff && dpi > 120;
    }

    //check if winner
	private void checkGameOver()
	{
		// While a foundation move runs its cards are not all home yet, so the check retries after
		// 610 ms in new mode or 50 ms in old. Earlier pending checks are dropped, so only one
		// waits.
		if (mtfOccurring) {
			removedScheduledCheckGameOvers();
		    scheduleCheckGameOver(useNewAnimationsAndSounds ? 610 : 50);
		} else if (!gameOver) {
			if (isGameOver()) {
				setGameOver();
				playVictorySound();
				int time;
				if (gameTimeStarted == 0)
					time = (int) (gameTimeElapsed) / 1000;
				else
					time = (int) (gameTimeElapsed + (SystemClock.uptimeMillis() - gameTimeStarted)) / 1000;

				updateScoreLabel(time);

				// record the win in the statistics and report it to the deck's leaderboard
				int undos = stats.undos;
				int hints = stats.hints;
                stats.gameWon(currentSuits, moves, time);
                if (deck.isPlayingDailyChallenge())
                    DailyChallengeArchive.instance().gameFinished(deck.getDailyChallengeDate(), Spider.getDailyChallengeGameMode(currentSuits, deck.unresDeal), true);
                if(Spider.appRater != null)
                    Spider.appRater.newSignificantEvent();
                if(Spider.friendPrompter != null)
                    Spider.friendPrompter.newSignificantEvent();

				placedLeaderboard = deck.reportWinner(undos, hints, uuid, new WinDealScore(alias, Score.score, moves, time), unresDeal, unresUndo, Score.isFirstPlay());
				// A changed deal restriction makes the win ineligible for the leaderboard; the
				// ineligible flag is set instead.
				if (placedLeaderboard && deck.unresDealChanged) {
					placedLeaderboard = false;
					placedLeaderboardIneligibleNotify = true;
				}

                sendGameWonEvent();
                int nWins = stats.getTotalWins();
                if (nWins == 1 || nWins == 100)
                    sendGamesWonXEvent(nWins);

				congratsTime = time;

				// check for personal bests
				int bestScore = stats.highestScore;
				// A zero or negative stored best means no record yet, so any result beats it.
				int bestTime = stats.shortestTime <= 0 ? Integer.MAX_VALUE : stats.shortestTime;
				int bestMoves = stats.fewestMoves <= 0 ? Integer.MAX_VALUE : stats.fewestMoves;

				// The first matching line wins, checking all three bests, then pairs, then
				// singles. Ties count as bests, so equalling the fewest-moves record qualifies.
				if (Score.score >= bestScore && congratsTime <= bestTime && moves <= bestMoves) {
					winText = resources.getString(R.string.personalscoretimemoves);
				} else if (congratsTime <= bestTime && moves <= bestMoves) {
					winText = resources.getString(R.string.personaltimemoves);
				} else if (Score.score >= bestScore && moves <= bestMoves) {
					winText = resources.getString(R.string.personalscoremoves);
				} else if (Score.score >= bestScore && congratsTime <= bestTime) {
					winText = resources.getString(R.string.personalscoretime);
				} else if (Score.score >= bestScore) {
					winText = resources.getString(R.string.personalscore);
				} else if (congratsTime <= bestTime) {
					winText = resources.getString(R.string.personaltime);
				} else if (moves <= bestMoves) {
					winText = resources.getString(R.string.personalmoves);
				} else {
					winText = "";
				}

				// Show the leaderboard category with the highest rank; ties go to
				// first play, then best score, then fewest moves.
				if (deck.playingAWinner && dpi > 120 && placedLeaderboard) {
					// Leaderboard only on large-format screen
				    WinGame.LeaderboardEntry lfirst = WinGame.getPlayerLeaderboardEntry(deck.getFirstPlays());
					WinGame.LeaderboardEntry lbest = WinGame.getPlayerLeaderboardEntry(deck.getBestScores());
					WinGame.LeaderboardEntry lfewest = WinGame.getPlayerLeaderboardEntry(deck.getFewestMoveScores());
                    if ((lfirst.rank <= lbest.rank && lfirst.rank <= lfewest.rank) && lfirst.wds.score == Score.score) {
						winText = resources.getString(R.string.leaderboardRanked, lfirst.rank, resources.getString(R.string.firstPlay));
					} else if (lbest.rank <= lfewest.rank && lbest.wds.score == Score.score) {
						winText = resources.getString(R.string.leaderboardRanked, lbest.rank, resources.getString(R.string.bestScore));
					} else {
						winText = resources.getString(R.string.leaderboardRanked, lfewest.rank, resources.getString(R.string.fewestMoves));
					}
					toolbar.showWinningBadge();
				}

				// With congrats off the best line, or a plain win line, stays on the board;
				// otherwise a short win line shows until the congrats screen.
				if (Spider.congratsOff && dpi > 120) {
					setMsg(winText.length() > 0 ? winText : resources.getString(R.string.you_won));
				} else {
					setMsg(resources.getString(R.string.youwon));
				}

                msgLabel.bringToFront();
                winAnim = WinningAnimation.generateRandomAnimation(cards,foundations);
                toolbar.hide(true);
			} else if (!autoCompleteAsked) {
				// check to see if nothing left to deal and all cards are face up
				if (stock != null && stock[0] != null && stock[0].size() == 0) {
					for (Card c : cards) {
						if (!c.getShowFront()) { 
							return;
						}
					}
					autoComplete();
				}
			}
		}
	}

	/**
	 * Runs 25 ms later, after setMain's other launch work. Players with three wins who never tried
	 * dailies get the try prompt; otherwise they get a once-a-day reminder or the rollover
	 * message.
	 */
	public void showDailyChallengeReminder() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!DailyCalendar.hasTriedDailyChallenges() && stats != null && stats.getTotalWins() >= 3) {
					showTryDailyChallengePrompt();
				} else if (DailyCalendar.notificationsEnabled && DailyCalendar.wasLastRemindDateBeforeToday()) {
					DailyChallengePrompt.show();
					DailyCalendar.setLastRemindDateToToday();
				} else {
					DailyCalendar.showRolloverMessageIfNeeded();
				}
			}
		}, 25);
	}

	/**
	 * Repeats at most every seven days.
	 */
	public void showTryDailyChallengePrompt() {
		DailyChallengeArchive.DailyDate lastTryPromptDate = DailyCalendar.getLastTryPromptDate();
		if (lastTryPromptDate != null) {
			DailyChallengeArchive.DailyDate today = new DailyChallengeArchive.DailyDate();
			int daysSincePrompt = today.getDaysSince(lastTryPromptDate);
			if (daysSincePrompt < 7) {
				return;
			}
		}
		DailyChallengePrompt.show();
		DailyCalendar.setLastTryPromptDateToToday();
		Spider.logEvent("DailyPromptFirstTime", true);
	}

	/**
	 * Offers the solution once, on a daily deal not yet won, when this replay makes at least the
	 * third play of this mode. Returns true when it shows, so the caller skips its own replay.
	 */
	public boolean showDailyChallengeStuckPrompt() {
		try {
			if (deck.isPlayingDailyChallenge() && !DailyCalendar.shownStuckViewSolutionPrompt && !shownDailyNoMoreMovesPromptThisDeal) {
				DailyChallengeArchive.DailyDate dayDate = deck.getDailyChallengeDate();
				DailyChallengeArchive.DayArchive dayArchive = DailyChallengeArchive.instance().getDayArchive(dayDate);
				if (dayArchive != null && !dayArchive.won) {
		            int dailyGameMode = Spider.getDailyChallengeGameMode(currentSuits, deck.unresDeal);
					int playedCount = dayArchive.playedGameType[dailyGameMode];
					// Example: two earlier plays plus this one make 3.
					if (playedCount + 1 >= 3) {
						DailyCalendar.shownStuckViewSolutionPrompt = true;
						DailyCalendar.saveSettings();
						Spider.logEvent("DailyStuckPrompt");
						AlertDialog alert = new AlertDialog.Builder(Spider.appInstance).setTitle(R.string.app_name)
								.setMessage(R.string.daily_stuck_prompt)
								.setNegativeButton(R.string.menu_replay, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										replay = true;
										deal(false);
										Spider.logEvent("DailyStuckPrompt_Replay", true);
									}
								})
								.setPositiveButton(R.string.show_me_how, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										DailyCalendar.showViewSolutionGuide = true;
										if (Spider.appInstance != null) {
											Spider.appInstance.daily();
										}
										Spider.logEvent("DailyStuckPrompt_ShowHow", true);
									}
								})
								.create();
						Shared.showDialog(alert);
						return true;
					}
				}
			}
		} catch (Throwable t) {
			// do nothing
		}
		return false;
	}

	/**
	 * Without congrats the win flow ends here and the toolbar returns with a flashing play button;
	 * winning deals compare against the deal's records, others against personal statistics.
	 */
	public void showCongratsScreen() {
		if (Spider.appInstance != null) {
            winAnim = null;
            if (!shouldShowCongrats()) {
                Spider.appInstance.onWinGameFlowFinished();
                Spider.logEvent("CongratsNotShown");
                showToolbar(true, true);
            } else if (deck.playingAWinner) {
				// Bests include this game, so a new record shows as equal to the current result.
				int bestScore = Math.max(deck.getBestScore(), Score.score);
				int bestTime = Math.min(deck.getBestTime(), congratsTime);
				int bestMoves = Math.min(deck.getBestMoves(), moves);
				Spider.appInstance.showCongrats(Score.score, bestScore, congratsTime, bestTime, moves,
						bestMoves, deck, winText, placedLeaderboard);
			} else {
				Spider.appInstance.showCongrats(Score.score, stats.highestScore, congratsTime, stats.shortestTime, moves,
						stats.fewestMoves, deck, winText, false);
			}
		}
	}

	//Add top card from the next stock pile to the next tableau (animated)
	public void addToTableau()
	{
		// Finds the highest-numbered pile with cards, which is the pile being dealt.
		numStocksLeft = -1;
		for (int i = 4; i >= 0; i--) {
			if (stock[i].size() > 0) {
				numStocksLeft = i;
				break;
			}
		}
		if (numStocksLeft >= 0) {
			// The pile's size before removal picks the tableau: ten cards left deals to tableau 0,
			// one left to tableau 9.
			int tabNum = 10 - stock[numStocksLeft].size();
			Card c = stock[numStocksLeft].get(0);
			stock[numStocksLeft].remove(c);
			c.setShowFront(false);
			tableaus[tabNum].animateAdd(c, true);
			c.notifyWhenAnimateFinish(this);

		    // One undo record per card, pushed above the stock-deal marker from dealStock.
		    Move move = new Move(stock[numStocksLeft].getIndex(), tableaus[tabNum].getIndex(), 1);
		    undos.push(move);
			c.bringToFront();
			c.invalidate();

			// Update the stock pile visibility when dealing to the tableau beside it
			if (tabNum == 0 && !rightHand) {
				stockHidden();
			}
			if (tabNum == 9 && rightHand && Spider.landscape) {
				stockHidden();
			}

			if (toolbar.visible) {
				toolbarLayout.bringToFront();
			}
		}
	}

	/**
	 * Deals one card onto every tableau from the next stock pile. Restricted dealing refuses while
	 * any tableau is empty. The game is saved first, the marker Move(-1, -5) counts as one move,
	 * and ten StockDealTask runs follow at 35 ms steps.
	 */
	public void dealStock() {
		if (!unresDeal) {
			for (int i = 0; i < 10; i++) {
				if (tableaus[i].getLastCard() == null) {
                    CustomToast toast = Spider.appInstance.makeToast( R.string.emptyspots, 4000);
                    toast.setPosition( CustomToast.Position.BOTTOM_CENTER);
                    toast.show();
					return;
				}
			}
		}

		saveGame();
		stockDeal = true;
		// With no pile left the counter goes back up and nothing else happens.
		numStocksLeft--;
		if (numStocksLeft < 0) {
			numStocksLeft++;
		} else {
			toolbar.hide(true);
			playMinidealSound();
			// No card to track for undos, record the stock deal with source -1 and dest -5
		    Move move = new Move(-1, -5, 1);
		    undos.push(move);
			incMoves();

			//Post delayed tasks to add a card to each Tableau
			if (handler == null)
				handler = new Handler();

			stockDealCardsLeft = 10;
			for (int i=0; i < 10; i++) {
				handler.postDelayed(StockDealTask, (i + 1) * 35);
			}

		    Map<String, String> params = new HashMap<String, String>();
		    // Which deal this was: with four piles left it logs deck 1, with none left deck 5.
		    params.put("deck", Integer.toString(5 - numStocksLeft));
		    Spider.logEvent("MiniDeal", params);

		}
	}

	// A touch down earmarks a card group for motion if it meets current game criteria.
	// Moving drags the group; on release it is dropped on a destination stack if allowed,
	// otherwise it is moved by tap or animated back.

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		//Let the ad handler cancel a pending ad on touch
		if(Spider.appInstance != null)
			Spider.appInstance.adDisplayHandler.onTouchCheckCancelAdShowing();

		//Ignore touches while hints, deals or animations are active; a touch stops active hints
		if (hintsActive || autoHintsActive || stockDeal || dealing || mtfOccurring) {
			ts = null; // do not allow this touch through to stacks
			movingCardGroup = null;   // prevent this touch from doing anything
			// A touch during hints cancels them and then goes on as a normal touch; during deals
			// and foundation moves it is swallowed.
			if (hintsActive || autoHintsActive) {
				stopHintsIfActive();
			} else {
				return true;
			}
		}

		// Every touch pushes the idle auto hint back by 15 s.
		resetAutoHintTimer();

		if (crossPromoTray != null)
			crossPromoTray.hide();

		// a touch during the winning animation only stops it
		if (solutionPlayer == null && winAnim != null) {
		    winAnim.stopAnimation();
		    winAnim = null;
		    return true;
		}
		
		// After the game ends, a touch down toggles the toolbar unless it hit the visible toolbar
		// itself.
		if (solutionPlayer == null && gameOver) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && toolbar != null) {
			    if (!toolbar.visible || (int) event.getY() <= mh - toolbar.getToolbarHeight())
			        toolbar.toggle();
			}
			return true;
		}

		if (solutionPlayer != null || completing) {
			//Do nothing while the solution player runs or in the middle of automatic completion process
			return true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The clock starts on the first touch down of a game.
			if (gameTimeStarted == 0 && !gameOver) {
				gameTimeStarted = SystemClock.uptimeMillis();
				startTimer();
			}

			moved = 0;
			int cnt = main.getChildCount();
			int x = (int)event.getX();
			int y = (int)event.getY();
			prevX = x;
			prevY = y;
			downX = x;
			downY = y;
			movedTooFar = false;

			Card c;
			movingCardGroup = null;

			// Search from the topmost child down
			for (int i = cnt - 1; i >= 1; i--) {
				Object obj = main.getChildAt(i);
				if (obj.getClass().equals(Card.class)) {
					c = (Card)obj;
					// Foundation cards cannot be picked up. The touched tableau is saved even when
					// its group proves not movable, for tap-to-compress.
					if (c.hit(x,y) && c.getStack() != null && !(c.getStack() instanceof Foundation)) {
						if (c.getStack() instanceof Tableau) { 
							ts = (Tableau) c.getStack();  // Save for possible retraction on tap
						}
						movingCardGroup = c.getStack().getCardGroup(c);
                        // Save index for shaking invalid moves
						for (int j = 0; j < 10; j++) {
							if (tableaus[j] != null && c.getStack() == tableaus[j]) {
								tsNum = j;
								break;
							}
						}
						movingCardGroup.bringToFront();
						offsetX = x - c.getCardX();
						offsetY = y - c.getCardY();
						if (toolbar.visible) {
							toolbarLayout.bringToFront();
						}
						break;
					}
				}
			}

			if(movingCardGroup != null && movingCardGroup.size() == 0) {
				movingCardGroup = null;
			}

			// only groups on a tableau can be moved
			if( movingCardGroup != null && movingCardGroup.getFirst() != null && !(movingCardGroup.getFirst().getStack() instanceof Tableau) ) {
				movingCardGroup = null;
			}
			
			if (movingCardGroup != null && movingCardGroup.getFirst() != null) {
				int prevSuit = movingCardGroup.getFirst().getSuit();
				int prevRank = movingCardGroup.getFirst().getRank();
				int suit, rank;
				// Only allow moving 2 or more card groups that are of same suit and decreasing rank
				for (int i = 1; i < movingCardGroup.size(); i++) {
					suit = movingCardGroup.getCards().get(i).getSuit();
					rank = movingCardGroup.getCards().get(i).getRank();
					if (suit != prevSuit) {
						movingCardGroup = null;
						break;
					} else if (rank != prevRank - 1) {
						movingCardGroup = null;
						break;
					} else {
						prevSuit = suit;
						prevRank = rank;
					}
				}
			}

			if (movingCardGroup == null) {
				// check for hits on the stock piles
				boolean stockHit = false;
				// Only piles still holding cards are tested, counted from pile 0.
				for (int i = 0; i < numStocksLeft && i < 5; i++) {
					if (stock[i].hit(x,y)) {
						stockHit = true;
					}
				}
				if (stockHit) {
					dealStock();
				} else {
					// Touches on the visible toolbar are left to it.
					if (toolbar.visible && (y > mh - toolbar.getToolbarHeight())) {
						break;
					} else if (y > mh - mh / 2) {
						// A tap in the lower half toggles the toolbar.
						toolbar.toggle();
					}
				}
			}
			if (toolbar.visible) {
				toolbarLayout.bringToFront();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			moved++;
			moved += event.getHistorySize();
			// Small jitters do not drag: the first five move events are ignored, and after that
			// any move under a third of tolerance.
			if (moved >= 6) {
				x = (int)event.getX();
				y = (int)event.getY();
				if (Math.abs(prevX - x) < tolerance / 3 && Math.abs(prevY - y) < tolerance / 3) {
					break;
				}
				
				if (!movedTooFar) {
					int absx = Math.abs(downX - x);
					int absy = Math.abs(downY - y);
					if (absx > tolerance || absy > tolerance) {
						movedTooFar = true;
					}
				}
					
				if (movingCardGroup != null) {
					if (movedTooFar) {
						// A real drag cancels any shake still running.
						for (Card card : movingCardGroup.cards) {
							card.cancelShake();
						}
					}
					CardStack cs = movingCardGroup.getStack();
					// Only face-up groups follow the finger.
					if ((cs == null || !cs.getClass().equals(Stock.class)) && movingCardGroup.getFirst() != null && movingCardGroup.getFirst().getShowFront()) {
						movingCardGroup.setLocation((int)event.getX() - offsetX, (int)event.getY() - offsetY);
					}
				}
				prevX = x;
				prevY = y;
				if (toolbar.visible) {
					toolbarLayout.bringToFront();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (movingCardGroup == null && !movedTooFar && ts != null) {
				// User touched “empty” space between cards for tap to retract function
				ts.toggleCompressed();
				ts = null;
			}
			if (movingCardGroup != null) {
				CardStack cs = movingCardGroup.getStack();
				// Releasing a group lifted from a stock pile counts as a deal tap.
				if (cs != null && cs.getClass().equals(Stock.class) && cs.size() > 0) {
					dealStock();
					ts= null;
					break;
				}

				if (movingCardGroup.getFirst() != null && movingCardGroup.getFirst().getShowFront()) {
					if (dropCardGroup(movingCardGroup)) {  // valid drop
						playDropCardSound();
						incMoves();
						checkGameOver();
						stockHidden();
						if (ts != null) {
							ts.repaint();
						}
						ts = null;
						startMTFTimer();
						if (toolbar.visible) {
							toolbarLayout.bringToFront();
						}
						break;
					} else {
						// Add auto move to best location support
						if (tapMove && (!movedTooFar) && movingCardGroup.getFirst() != null && !movingCardGroup.getFirst().animating) {
							// Find best tableau stack to move card(s)
							boolean foundAMove = findBestMove(movingCardGroup, tsNum);
							if (foundAMove) {
								playTapMoveSound();
							} else if (useNewAnimationsAndSounds) {
								// Add shake animation to card(s) if no move found
                                movingCardGroup.getStack().repaint();
								// The shake restarts only if some card is not already shaking.
								boolean allShaking = true;
                                for (Card card : movingCardGroup.cards) {
                                    if (!card.shaking)  allShaking = false;
                                }
                                if (!allShaking) {
                                    for (Card card : movingCardGroup.cards) {
                                        card.cancelShake();		// In case previous still finishing up
										card.shake();
                                    }
                                }
								playShakeSound();
							}

							ts.repaint();
							movingCardGroup.bringToFront();
							startMTFTimer();

							if (toolbar.visible) {
								toolbarLayout.bringToFront();
							}
							tsNum = -1;
							ts = null;
						}
						// Whether it moved or not, the group animates to its pile's current
						// position, which after a tap-move is the new pile.
						movingCardGroup.animateToDest();
						if (toolbar.visible) {
							toolbarLayout.bringToFront();
						}
					}
				}
				ts = null;
			}

			// Stock hiding is rechecked after every release, since any move changes the
			// neighbouring tableau's height.
			stockHidden();
			movingCardGroup = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (movingCardGroup != null) {
				CardStack cs = movingCardGroup.getStack();
				if (cs != null) {
					cs.repaint();
				}
			}
			if (toolbar.visible) {
				toolbarLayout.bringToFront();
			}
			movingCardGroup = null;
			ts = null;
			break;
		default:
			break;
		}	//switch

		// Keep all stacks on top.
		if (stock != null) {
			for (int i = 0; i < 5; i++) {
				if (stock[i] != null && stock[i].getLastCard() != null) {
					stock[i].getLastCard().bringToFront();
				}
			}
		}

		if (movingCardGroup != null) {
			for (Card card : movingCardGroup.cards) {
				card.bringToFront();
			}
		}

		if (toolbar.visible) {
			toolbarLayout.bringToFront();
		}

		if (crossPromoTray != null) {
			crossPromoTray.bringToFront();
		}
		// Assume all click events will affect the game
		checkGameOver();
		return true;
	}


    /**
     * Rank at the top of each tableau's movable run from findAllTableauMoves: 13 means the run
     * starts with a king and -1 marks an empty tableau.
     */
    private int[] topCard = new int[10];

    /**
     * Removes only the first entry for that tableau, and does nothing if there is none.
     */
    private static void removePodiumEntry(ArrayList<int[]> places, int tableauIndex) {
        for (int i = 0; i < places.size(); i++) {
            if (places.get(i)[0] == tableauIndex) {
                places.remove(i);
                return;
            }
        }
    }

    /**
     * Moves a tapped run to the best tableau and returns true on success. Targets are scanned from
     * source + 1, wrapping, so on ties the nearest tableau to the right wins. A candidate's
     * groupSize is the same-suit descending run at its bottom, numOfGroups the separate runs in
     * the face-up part above, and emptyCards its face-down count. Same-suit targets prefer the
     * longest run, then fewer groups, then fewer face-down cards; other-suit targets prefer the
     * shortest run, then more groups, then more face-down cards.
     */
    private boolean findBestMove(CardGroup cg, int source) {
        if (cg == null || cg.size() == 0) {
            return false;
        }

        // the group can only be moved if its cards form one descending run of
        // one suit
        int prevSuit = cg.getFirst().getSuit();
        int prevRank = cg.getFirst().getRank();

        int tsIndex;
        int groupSize = 0;
        int emptyCards = 0;
        int numOfGroups = 0;

        // Try To Find, in this order:
        // 1- a tableau ending in the same suit, one rank higher
        // 2- a tableau ending in another suit, one rank higher
        // 3- an empty tableau

        // check to see where we can place this cardgroup
        int bestConstructingRunIndex = source;
        // A starting size of 0 makes the first same-suit candidate win outright.
        int bestConstructingRunSize = 0;
        int bestConstructingRunEmptyCards = 6;
        int bestConstructingRunGroups = 105;

        int bestNonDescendingIndex = source;
        // Other-suit start: 14 exceeds any run length, so the first candidate wins outright.
        int bestNonDescendingSize = 14;
        int bestNonDescendingEmptyCards = 0;
        int bestNonDescendingGroups = 0;

        boolean stackRunOnly = false;

        ArrayList<int[]> podiumPlaces = new ArrayList<int[]>();

        // check to see if all of the cardgroup objects fit together correctly
        for (int i = 1; i < cg.size(); i++) {
            int s;
            int r;
            s = cg.getCards().get(i).getSuit();
            r = cg.getCards().get(i).getRank();
            if (s == prevSuit) {
                if (r != prevRank - 1) {
                    // it's not a valid stack!
                    return false;
                }
            } else {
                return false;
            }
            prevSuit = s;
            prevRank = r;
        }

        // find the best match for running
        tsIndex = source + 1;
        tsIndex = tsIndex % 10;
        while (tsIndex != source) {
            if (tableaus[tsIndex].size() != 0) {
                // same suit, one rank higher
                if (tableaus[tsIndex].getLastCard().getRank() == cg.getFirst().getRank() + 1
                        && tableaus[tsIndex].getLastCard().getSuit() == cg.getFirst().getSuit()) {
                    // at least one card fits onto this stack. try adding 'em!
                    groupSize = 1;
                    emptyCards = 0;
                    numOfGroups = 1;

                    // buildup the cardgroups
                    prevSuit = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getSuit();
                    prevRank = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getRank();
                    stackRunOnly = false;

                    // Worked example: for a group headed by the 6 of spades on a tableau ending 9
                    // of hearts, 8 of spades, 7 of spades, the 7 starts the run and the 8 extends
                    // it to groupSize 2. The 9 of hearts breaks it and makes numOfGroups 2, and
                    // each face-down card above adds one to emptyCards.
                    for (int t = tableaus[tsIndex].size() - 2; t >= 0; t--) {
                        int s;
                        int r;
                        s = tableaus[tsIndex].get(t).getSuit();
                        r = tableaus[tsIndex].get(t).getRank();
                        if (s == prevSuit && r == prevRank + 1 && tableaus[tsIndex].get(t).getShowFront() && !stackRunOnly) {
                            groupSize++;
                            prevSuit = s;
                            prevRank = r;
                        } else {
                            stackRunOnly = true;
                            // past the top run: count further groups among the
                            // face-up cards and the face-down cards
                            if (tableaus[tsIndex].get(t).getShowFront()) {
                                if (s != prevSuit || r != prevRank + 1) {
                                    numOfGroups++;
                                }
                                prevSuit = s;
                                prevRank = r;
                            } else if (!tableaus[tsIndex].get(t).getShowFront()) {
                                emptyCards++;
                            }
                        }
                    }
                    // just pick the tableaus[tsIndex] with the longest
                    // ordered index!
                    int[] entry = new int[4];
                    entry[0] = tsIndex;
                    entry[1] = groupSize;
                    entry[2] = emptyCards;
                    entry[3] = numOfGroups;
                    podiumPlaces.add(entry);

                    if (groupSize > bestConstructingRunSize) {
                        bestConstructingRunSize = groupSize;
                        bestConstructingRunIndex = tsIndex;
                        bestConstructingRunEmptyCards = emptyCards;
                        bestConstructingRunGroups = numOfGroups;
                    } else if (groupSize == bestConstructingRunSize && numOfGroups < bestConstructingRunGroups) {
                        bestConstructingRunSize = groupSize;
                        bestConstructingRunIndex = tsIndex;
                        bestConstructingRunEmptyCards = emptyCards;
                        bestConstructingRunGroups = numOfGroups;
                    } else if (groupSize == bestConstructingRunSize && numOfGroups == bestConstructingRunGroups
                            && emptyCards < bestConstructingRunEmptyCards) {
                        bestConstructingRunSize = groupSize;
                        bestConstructingRunIndex = tsIndex;
                        bestConstructingRunEmptyCards = emptyCards;
                        bestConstructingRunGroups = numOfGroups;
                    }
                }
            }
            tsIndex += 1;
            tsIndex = tsIndex % 10;
        }

        // The winner is taken off the list so the fallback loop below tries only the others.
        removePodiumEntry(podiumPlaces, bestConstructingRunIndex);

        // An index still equal to source means no candidate was found.
        if (bestConstructingRunIndex != source) {
            // movetocardgroup
            if (tableaus[bestConstructingRunIndex].add(cg, true)) {
                incMoves();
                return true;
            }
        }
        // check the podium
        if (podiumPlaces.size() > 0) {
            // Fallback when the best target refuses the group: pick the next best by the same
            // order and try each until one accepts.
            while (podiumPlaces.size() > 0) {

                bestConstructingRunIndex = podiumPlaces.get(0)[0];
                bestConstructingRunSize = podiumPlaces.get(0)[1];
                bestConstructingRunEmptyCards = podiumPlaces.get(0)[2];
                bestConstructingRunGroups = podiumPlaces.get(0)[3];

                for (int i = 1; i < podiumPlaces.size(); i++) {
                    if (podiumPlaces.get(i)[1] > bestConstructingRunSize) {
                        bestConstructingRunIndex = podiumPlaces.get(i)[0];
                        bestConstructingRunSize = podiumPlaces.get(i)[1];
                        bestConstructingRunEmptyCards = podiumPlaces.get(i)[2];
                        bestConstructingRunGroups = podiumPlaces.get(i)[3];
                    } else if (podiumPlaces.get(i)[1] == bestConstructingRunSize && podiumPlaces.get(i)[3] < bestConstructingRunGroups) {
                        bestConstructingRunIndex = podiumPlaces.get(i)[0];
                        bestConstructingRunSize = podiumPlaces.get(i)[1];
                        bestConstructingRunEmptyCards = podiumPlaces.get(i)[2];
                        bestConstructingRunGroups = podiumPlaces.get(i)[3];
                    } else if (podiumPlaces.get(i)[1] == bestConstructingRunSize && podiumPlaces.get(i)[3] == bestConstructingRunGroups
                            && podiumPlaces.get(i)[2] < bestConstructingRunEmptyCards) {
                        bestConstructingRunIndex = podiumPlaces.get(i)[0];
                        bestConstructingRunSize = podiumPlaces.get(i)[1];
                        bestConstructingRunEmptyCards = podiumPlaces.get(i)[2];
                        bestConstructingRunGroups = podiumPlaces.get(i)[3];
                    }

                }
                removePodiumEntry(podiumPlaces, bestConstructingRunIndex);
                if (tableaus[bestConstructingRunIndex].add(cg, true)) {
                    incMoves();
                    return true;
                }
            }
        }
        podiumPlaces.clear();

        // now check for best place ending in another suit
        tsIndex = source + 1;
        tsIndex = tsIndex % 10;
        while (tsIndex != source) {

            if (tableaus[tsIndex].size() != 0) {
                // another suit, one rank higher
                if (tableaus[tsIndex].getLastCard().getRank() == cg.getFirst().getRank() + 1
                        && tableaus[tsIndex].getLastCard().getSuit() != cg.getFirst().getSuit()) {
                    // at least one card fits onto this stack. try adding 'em!
                    groupSize = 1;
                    emptyCards = 0;
                    numOfGroups = 1;
                    // buildup the cardgroups
                    prevSuit = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getSuit();
                    prevRank = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getRank();
                    stackRunOnly = false;

                    for (int t = tableaus[tsIndex].size() - 2; t >= 0; t--) {
                        int s;
                        int r;
                        s = tableaus[tsIndex].get(t).getSuit();
                        r = tableaus[tsIndex].get(t).getRank();
                        if (s == prevSuit && r == prevRank + 1 && tableaus[tsIndex].get(t).getShowFront() && !stackRunOnly) {
                            groupSize++;
                            prevSuit = s;
                            prevRank = r;
                        } else {
                            stackRunOnly = true;
                            // past the top run: count further groups among the
                            // face-up cards and the face-down cards
                            if (tableaus[tsIndex].get(t).getShowFront()) {
                                if (s != prevSuit || r != prevRank + 1) {
                                    numOfGroups++;
                                }
                                prevSuit = s;
                                prevRank = r;
                            } else if (!tableaus[tsIndex].get(t).getShowFront()) {
                                emptyCards++;
                            }
                        }
                    }
                    // pick the tableaus[tsIndex] with the shortest
                    // ordered index
                    int[] entry = new int[4];
                    entry[0] = tsIndex;
                    entry[1] = groupSize;
                    entry[2] = emptyCards;
                    entry[3] = numOfGroups;
                    podiumPlaces.add(entry);

                    if (groupSize < bestNonDescendingSize) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                    } else if (groupSize == bestNonDescendingSize && numOfGroups > bestNonDescendingGroups) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                    } else if (groupSize == bestNonDescendingSize && numOfGroups == bestNonDescendingGroups
                            && emptyCards > bestNonDescendingEmptyCards) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                    }
                }
            }
            tsIndex += 1;
            tsIndex = tsIndex % 10;
        }

        removePodiumEntry(podiumPlaces, bestNonDescendingIndex);

        if (bestNonDescendingIndex != source) {
            // movetocardgroup
            if (tableaus[bestNonDescendingIndex].add(cg, true)) {
                incMoves();
                return true;
            }
        }
        // check the podium
        if (podiumPlaces.size() > 0) {
            while (podiumPlaces.size() > 0) {

                bestNonDescendingIndex = podiumPlaces.get(0)[0];
                bestNonDescendingSize = podiumPlaces.get(0)[1];
                bestNonDescendingEmptyCards = podiumPlaces.get(0)[2];
                bestNonDescendingGroups = podiumPlaces.get(0)[3];

                for (int i = 1; i < podiumPlaces.size(); i++) {

                    if (podiumPlaces.get(i)[1] < bestNonDescendingSize) {
                        bestNonDescendingIndex = podiumPlaces.get(i)[0];
                        bestNonDescendingSize = podiumPlaces.get(i)[1];
                        bestNonDescendingEmptyCards = podiumPlaces.get(i)[2];
                        bestNonDescendingGroups = podiumPlaces.get(i)[3];
                    } else if (podiumPlaces.get(i)[1] == bestNonDescendingSize && podiumPlaces.get(i)[3] < bestNonDescendingGroups) {
                        bestNonDescendingIndex = podiumPlaces.get(i)[0];
                        bestNonDescendingSize = podiumPlaces.get(i)[1];
                        bestNonDescendingEmptyCards = podiumPlaces.get(i)[2];
                        bestNonDescendingGroups = podiumPlaces.get(i)[3];
                    } else if (podiumPlaces.get(i)[1] == bestNonDescendingSize && podiumPlaces.get(i)[3] == bestNonDescendingGroups
                            && podiumPlaces.get(i)[2] > bestNonDescendingEmptyCards) {
                        bestNonDescendingIndex = podiumPlaces.get(i)[0];
                        bestNonDescendingSize = podiumPlaces.get(i)[1];
                        bestNonDescendingEmptyCards = podiumPlaces.get(i)[2];
                        bestNonDescendingGroups = podiumPlaces.get(i)[3];
                    }
                }
                removePodiumEntry(podiumPlaces, bestNonDescendingIndex);

                if (tableaus[bestNonDescendingIndex].add(cg, true)) {
                    incMoves();
                    return true;
                }
            }
        }
        podiumPlaces.clear();

        // Last resort: the first empty tableau after source, wrapping.
        tsIndex = source + 1;
        tsIndex = tsIndex % 10;
        while (tsIndex != source) {
            // Find Any Empty Stack, Just Add Movable Group to it
            if (tableaus[tsIndex].size() == 0) {
                if (tableaus[tsIndex].add(cg, true)) {
                    incMoves();
                    return true;
                }
            }
            tsIndex += 1;
            tsIndex = tsIndex % 10;
        }

        // failed.
        return false;
    }

    /**
     * Adds hint moves for one movable run instead of moving it. c is the card just above the run,
     * null when the run fills its tableau. The best same-suit target goes to hintMoves and the
     * rest to extra queue 0; a target whose run starts at a king and can be completed down to an
     * ace is put first in hintMoves. Other-suit targets go to queues 1 and 2, scored as in
     * findBestMove.
     */
    private void findBestHintMoves(CardGroup cg, Card c, int source) {
        if (cg == null || cg.size() == 0) {
            return;
        }

        ArrayList<int[]> podiumPlaces = new ArrayList<int[]>();
        int[] hintIndex = null;

        // the group can only be hinted if its cards form one descending run of
        // one suit
        int prevSuit = cg.getFirst().getSuit();
        int prevRank = cg.getFirst().getRank();

        int tsIndex;
        int groupSize = 0;
        int emptyCards = 0;
        int numOfGroups = 0;

        // check to see where we can place this cardgroup
        int bestConstructingRunIndex = source;
        int bestConstructingRunSize = 0;
        int bestConstructingRunEmptyCards = 6;
        int bestConstructingRunGroups = 105;

        boolean stackRunOnly = false;

        // check to see if all of the cardgroup objects fit together correctly
        for (int i = 1; i < cg.size(); i++) {
            int s;
            int r;
            s = cg.getCards().get(i).getSuit();
            r = cg.getCards().get(i).getRank();
            if (s == prevSuit && r == prevRank - 1) {
                prevSuit = s;
                prevRank = r;
            } else {
                return;
            }
        }

        // find the best match for running
        tsIndex = source + 1;
        tsIndex = tsIndex % 10;
        while (tsIndex != source) {
            if (tableaus[tsIndex].size() != 0) {
                if (tableaus[tsIndex].getLastCard().getSuit() == cg.getFirst().getSuit()) {

                    // Check for Move To King Of Tableau
                    if (topCard[tsIndex] == 13 && cg.getLast().getRank() == 1) {
                        // Check to make sure the group won't overflow the size
                        // of the stack
                        // If not, just add a hint move from the current
                        // tableau to the king
                        if (cg.getFirst().getRank() >= tableaus[tsIndex].getLastCard().getRank() - 1) {
                            CardGroup newCg = new CardGroup();
                            // track the new cards that are getting moved to the
                            // other stack separately
                            for (int i = cg.size() - (tableaus[tsIndex].getLastCard().getRank() - 1); i < cg.size(); i++) {
                                newCg.add(cg.getCards().get(i));
                            }
                            addHintMove(newCg, tableaus[source], tableaus[tsIndex], true, true);
                        }
                    } else if (tableaus[tsIndex].getLastCard().getRank() == cg.getFirst().getRank() + 1) {
                        // check to move normally
                        // at least one card fits onto this stack. try adding
                        // 'em!
                        groupSize = 1;
                        emptyCards = 0;
                        numOfGroups = 1;

                        // buildup the cardgroups
                        prevSuit = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getSuit();
                        prevRank = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getRank();
                        stackRunOnly = false;

                        // check to determine if the cards on that stack are in
                        // order. gives us a quality score
                        for (int t = tableaus[tsIndex].size() - 2; t >= 0; t--) {
                            int s;
                            int r;
                            s = tableaus[tsIndex].get(t).getSuit();
                            r = tableaus[tsIndex].get(t).getRank();
                            if (s == prevSuit && r == prevRank + 1 && tableaus[tsIndex].get(t).getShowFront() && !stackRunOnly) {
                                groupSize++;
                                prevSuit = s;
                                prevRank = r;
                            } else {
                                stackRunOnly = true;
                                // past the top run: count further groups among
                                // the face-up cards and the face-down cards
                                if (tableaus[tsIndex].get(t).getShowFront()) {
                                    if (s != prevSuit || r != prevRank + 1) {
                                        numOfGroups++;
                                    }
                                    prevSuit = s;
                                    prevRank = r;
                                } else if (!tableaus[tsIndex].get(t).getShowFront()) {
                                    emptyCards++;
                                }
                            }
                        }
                        // just pick the tableaus[tsIndex] with the longest
                        // ordered index!
                        int[] entry = new int[4];
                        entry[0] = tsIndex;
                        entry[1] = groupSize;
                        entry[2] = emptyCards;
                        entry[3] = numOfGroups;
                        podiumPlaces.add(entry);

                        // The first candidate is remembered so it can be removed below even when
                        // no later one beats it.
                        if (hintIndex == null) {
                            hintIndex = entry;
                        }
                        if (groupSize > bestConstructingRunSize) {
                            bestConstructingRunSize = groupSize;
                            bestConstructingRunIndex = tsIndex;
                            bestConstructingRunEmptyCards = emptyCards;
                            bestConstructingRunGroups = numOfGroups;
                            hintIndex = entry;
                        } else if (groupSize == bestConstructingRunSize && numOfGroups < bestConstructingRunGroups) {
                            bestConstructingRunSize = groupSize;
                            bestConstructingRunIndex = tsIndex;
                            bestConstructingRunEmptyCards = emptyCards;
                            bestConstructingRunGroups = numOfGroups;
                            hintIndex = entry;
                        } else if (groupSize == bestConstructingRunSize && numOfGroups == bestConstructingRunGroups
                                && emptyCards < bestConstructingRunEmptyCards) {
                            bestConstructingRunSize = groupSize;
                            bestConstructingRunIndex = tsIndex;
                            bestConstructingRunEmptyCards = emptyCards;
                            bestConstructingRunGroups = numOfGroups;
                            hintIndex = entry;
                        }
                    }
                }
            }
            tsIndex += 1;
            tsIndex = tsIndex % 10;
        }
        // the best same-suit entry is hinted on its own
        if (podiumPlaces.size() > 0) {
            // remove(Object) drops the chosen entry by identity, since arrays compare by
            // reference.
            podiumPlaces.remove(hintIndex);
        }

        // hint the best same-suit target if valid
        if (bestConstructingRunIndex != source) {
            addHintMove(cg, tableaus[source], tableaus[bestConstructingRunIndex], true, false);
        }

        // hint the other same-suit targets
        for (int[] entry : podiumPlaces) {
            int extra = entry[0];
            if (extra != source) {
                addHintMove(cg, tableaus[source], tableaus[extra], false, false);
            }
        }
        podiumPlaces.clear();

        // now check for best place ending in another suit, wrapping around
        int bestNonDescendingIndex = source;
        int bestNonDescendingSize = 14;
        int bestNonDescendingEmptyCards = 0;
        int bestNonDescendingGroups = 0;
        hintIndex = null;

        boolean isLastCardTested = false;
        // With no card above the run, other-suit targets are allowed at once.
        if (c == null) {
            isLastCardTested = true;
        }

        for (tsIndex = (source + 1) % 10; tsIndex != source; tsIndex = (tsIndex + 1) % 10) {
            if (tableaus[tsIndex].size() != 0) {

                if (!isLastCardTested) {
                    // while c is a face-up card one rank above the group,
                    // other-suit targets are not hinted
                    if (!(c.getRank() == cg.getFirst().getRank() + 1 && c.getShowFront())) {
                        isLastCardTested = true;
                    }
                }

                // another suit, one rank higher
                if (tableaus[tsIndex].getLastCard().getRank() == cg.getFirst().getRank() + 1
                        && tableaus[tsIndex].getLastCard().getSuit() != cg.getFirst().getSuit() && isLastCardTested) {
                    // at least one card fits onto this stack. try adding 'em!
                    groupSize = 1;
                    emptyCards = 0;
                    numOfGroups = 1;

                    // buildup the cardgroups
                    prevSuit = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getSuit();
                    prevRank = tableaus[tsIndex].get(tableaus[tsIndex].size() - 1).getRank();
                    stackRunOnly = false;

                    for (int t = tableaus[tsIndex].size() - 2; t >= 0; t--) {
                        int s;
                        int r;
                        s = tableaus[tsIndex].get(t).getSuit();
                        r = tableaus[tsIndex].get(t).getRank();
                        if (s == prevSuit && r == prevRank + 1 && tableaus[tsIndex].get(t).getShowFront() && !stackRunOnly) {
                            groupSize++;
                            prevSuit = s;
                            prevRank = r;
                        } else {
                            stackRunOnly = true;
                            // past the top run: count further groups among the
                            // face-up cards and the face-down cards
                            if (tableaus[tsIndex].get(t).getShowFront()) {
                                if (s != prevSuit || r != prevRank + 1) {
                                    numOfGroups++;
                                }
                                prevSuit = s;
                                prevRank = r;
                            } else if (!tableaus[tsIndex].get(t).getShowFront()) {
                                emptyCards++;
                            }
                        }
                    }
                    // pick the tableaus[tsIndex] with the shortest
                    // ordered index
                    int[] entry = new int[4];
                    entry[0] = tsIndex;
                    entry[1] = groupSize;
                    entry[2] = emptyCards;
                    entry[3] = numOfGroups;
                    podiumPlaces.add(entry);

                    if (hintIndex == null) {
                        hintIndex = entry;
                    }

                    if (groupSize < bestNonDescendingSize) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                        hintIndex = entry;
                    } else if (groupSize == bestNonDescendingSize && numOfGroups > bestNonDescendingGroups) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                        hintIndex = entry;
                    } else if (groupSize == bestNonDescendingSize && numOfGroups == bestNonDescendingGroups
                            && emptyCards > bestNonDescendingEmptyCards) {
                        bestNonDescendingSize = groupSize;
                        bestNonDescendingIndex = tsIndex;
                        bestNonDescendingEmptyCards = emptyCards;
                        bestNonDescendingGroups = numOfGroups;
                        hintIndex = entry;
                    }
                }
            }
        }
        // the best other-suit entry is hinted on its own
        if (podiumPlaces.size() > 0) {
            podiumPlaces.remove(hintIndex);
        }

        if (bestNonDescendingIndex != source) {
            addExtraHintMove(cg, tableaus[source], tableaus[bestNonDescendingIndex], true);
        }

        // hint the other other-suit targets
        for (int[] entry : podiumPlaces) {
            int extra = entry[0];
            if (extra != source) {
                addExtraHintMove(cg, tableaus[source], tableaus[extra], false);
            }
        }
        podiumPlaces.clear();
    }

    /**
     * Sends every complete king-to-ace run of one suit to an empty foundation. The outer loop
     * resumes after the tableau just handled; when no run or no empty foundation remains it calls
     * checkGameOver and ends.
     */
    private void checkForFoundMoves() {
        int t_index = 0;
        while (t_index < 10) {
            Tableau ts = null;

            for (int i = t_index; i < 10; i++) {
                int size = tableaus[i].size();
                if (size < 13) {
                    continue;
                }
                int suit = tableaus[i].get(size - 1).getSuit();
                boolean success = true;
                // Checks the last 13 cards: position size - j must hold rank j, so the bottom card
                // is the ace and the thirteenth from the bottom the king, all one suit and face
                // up.
                for (int j = 1; j < 14; j++) {
                    Card tc = tableaus[i].get(size - j);
                    if (tc.getRank() != j || tc.getSuit() != suit || !tc.getShowFront()) {
                        success = false;
                        break;
                    }
                }
                if (success) {
                    ts = tableaus[i];
                    t_index = i + 1;
                    break;
                }
            }

            // if no tableau found, abort
            if (ts == null) {
                t_index = 10;
            }

            // look for open foundation
            Foundation fs = null;
            for (int i = 0; i < 8; i++) {
                if (foundations[i].size() == 0) {
                    fs = foundations[i];
                    break;
                }
            }

            // nothing to move this round
            if (ts == null || fs == null) {
                checkGameOver();
                continue;
            }

            // move cards to the foundation
            int tsSize = ts.size() - 13;
            boolean flipCard;
            // flipCard is set when the card under the king is face down. The undo records are then
            // arranged with a flip record above the foundation move, the order undo expects.
            if (ts.size() > 13 && !ts.get(ts.size() - 14).getShowFront()) {
                flipCard = true;
            } else {
                flipCard = false;
            }
            Foundation fsToMoveTo = fs;
            for (int i = 0; i < 13; i++) {
                final Card c = ts.get(tsSize);
                ts.remove(c, 1210L);
                c.bringToFront();
                if (useNewAnimationsAndSounds) {
                    fsToMoveTo.add(c);
                    if (handler == null) {
                        handler = new Handler();
                    }
                    final MWView view = this;
                    // Worked example of the delay: the king (i = 0) waits 640 ms and the ace (i =
                    // 12) 280 ms, so the ace arrives first.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            c.curveToLocation(view, fsToMoveTo.x, fsToMoveTo.y, 500L);
                        }
                    }, (13 - i) * 30 + 250);
                } else {
                    fsToMoveTo.animateAdd(c, false);
                }
                // Each card reports its landing; animationFinished reacts to the king while
                // mtfOccurring is set.
                c.notifyWhenAnimateFinish(this);
            }

            // handle undo
            if (flipCard) {
                undos.pop(); // remove flip move
            }
            Move move = new Move(ts.getIndex(), fs.getIndex(), 13);
            undos.push(move);
            if (flipCard) {
                Move flipMove = new Move(ts.getIndex(), ts.getIndex(), 1);
                undos.push(flipMove);
            }

            ts.repaint();
            for (int i = 0; i < 13; i++) {
                fs.get(i).bringToFront();
            }

            if (!useNewAnimationsAndSounds) {
                fs.getFirstCard().bringToFront();
            }

            playFoundationSound();
            Score.completeFoundation();

            checkGameOver();
        }
    }

    /* Returns whether some tableau ends in a complete king-to-ace run of one suit */
    private boolean checkForFoundMovesNoAction() {
        Tableau ts = null;
        for (int i = 0; i < 10; i++) {
            int size = tableaus[i].size();
            if (size < 13) {
                continue;
            }
            int suit = tableaus[i].get(size - 1).getSuit();
            boolean success = true;
            for (int j = 1; j < 14; j++) {
                Card tc = tableaus[i].get(size - j);
                if (tc.getRank() != j || tc.getSuit() != suit || !tc.getShowFront()) {
                    success = false;
                    break;
                }
            }
            if (success) {
                ts = tableaus[i];
                break;
            }
        }

        if (ts != null) {
            return true;
        } else {
            return false;
        }
    }


	public static int animationsAndSounds = 0; // 0 = old, 1 = new

    /**
     * Worked example: 3725 s shows 1:02:05, and 125 s shows 2:05.
     */
    private void updateTimeLabel() {
        if (timeMoves) {
        	int tot;
        	if(gameTimeStarted == 0) {
        		tot = (int)gameTimeElapsed / 1000;
        	} else {
        		tot = (int)(gameTimeElapsed + (SystemClock.uptimeMillis() - gameTimeStarted))/1000;
        	}
            int mins = tot / 60;
            int hrs = mins / 60;
            mins = mins % 60;
            int secs = tot % 60;
            // Above 9:59:59, which is 35999 s, the label shows dashes.
            if (tot > (9 * 3600 + 59 * 60 + 59)) {
                timeLabel.setText(timeString + " -:--:--");
            } else if (hrs>0){
            	timeLabel.setText(timeString + " " + hrs + ":" + String.format("%02d",mins) + ":"
                        + String.format("%02d",secs));
            } else {
                timeLabel.setText(timeString + " " + mins + ":" + String.format("%02d",secs));
            }
        }
    }

    /**
     * Builds a new Handler when none exists or the previous game ended; otherwise it posts once
     * unless the timer already runs.
     */
    public void startTimer() {
        if (timeHandler == null || gameOver) {
            timeHandler = new Handler();
            timeHandler.post(TimerTask);
            timerStarted = true;
        } else if (!timerStarted) {
        	timeHandler.post(TimerTask);
            timerStarted = true;
        }
    }

    public void stopTimer() {
        if (timeHandler != null) {
        	try {
        		timeHandler.removeCallbacks(TimerTask);
        	} catch (Exception e) {; }
            timeHandler = null;
        }
        timerStarted = false;
    }


    /**
     * Hint text durations: short for move hints, long for the no-more-moves message.
     */
    private static final int SHORT_TIMER = 1300;
    private static final int LONG_TIMER = 2600;


    /**
     * Chains the next undo 300 ms later; see UndoTimerTask.
     */
    public void startUndoTimer() {
        if (handler == null) handler = new Handler();
        handler.postDelayed(UndoTimerTask, 300);
    }

    /**
     * Sets mtfOccurring only when a complete run exists, blocking touches until MTFTimerTask runs
     * 300 ms later.
     */
    public void startMTFTimer() {
        if (handler == null) handler = new Handler();
        mtfOccurring = true;
		if (checkForFoundMovesNoAction()) {
			handler.postDelayed(MTFTimerTask, 300);
		} else {
        	mtfOccurring = false;
        }
    }

	/**
	 * Landscape only. When the stock may hide, it slides to one third visible at the screen edge
	 * once the neighbouring tableau would reach the stock's top, and slides back otherwise.
	 * Returns whether it is hidden now.
	 */
	public boolean stockHidden() {
		//only hide stock in landscape 
		if (!Spider.landscape) {
			return false;
		}
		boolean hidden;
		if (!stockHidden) {
			hidden = false;
		} else if (!rightHand) {
			if (tableaus[0] != null && stock[0] == null)
				hidden = tableaus[0].newCardY() - tableaus[0].spreadFront
						+ getCardH() >= stock[0].getStackY();
			else
				hidden = tableaus[0].newCardY() - tableaus[0].spreadFront
						+ getCardH() >= stock[0].getStackY();
		} else {
			if (tableaus[9] != null && stock[0] == null)
				hidden = tableaus[9].newCardY() - tableaus[0].spreadFront
						+ getCardH() >= stock[0].getStackY();
			else
				hidden = tableaus[9].newCardY() - tableaus[0].spreadFront
						+ getCardH() >= stock[0].getStackY();
		}

		// Piles start at mid height, one sixth of a pile height apart and below the piles already
		// dealt: with three piles left and 180 px piles the first sits at height / 2 + 60.
		if (hidden) {
			// Shift
			int locy = Spider.height / 2 + (5 - numStocksLeft)
					* stock[0].getH() / 6; // get pos of last stock
			// calc where x loc of stocks should be
			int locx;
			if (!rightHand) {
				// Left-handed hides two thirds of the pile past the left edge; right-handed leaves
				// one third visible at the right edge.
				locx = stock[0].getW() * -2 / 3;
			} else {
				locx = Spider.width - stock[0].getW() * 1 / 3;
			}
			
			for (int i = 0; i < 5; i++) {
				stock[i].animateLocation( locx, locy );
				locy += stock[i].getH() / 6;
			}
		} else {
			int locx, locy = Spider.height / 2 + (5 - numStocksLeft)
					* stock[0].getH() / 6;
			if (rightHand) {
				locx = Spider.width - stock[0].getW() - 1;
			} else {
				locx = 1;
			}
			// Restore
			for (int i = 0; i < 5; i++) {
				stock[i].animateLocation( locx, locy );
				locy += stock[i].getH() / 6;
			}
		}

		for (int i = 0; i < 5; i++) {
			stock[i].invalidate();
		}
	    return hidden;
	}
	

	/**
	 * Called on every size change; each pile then refreshes its size from imageManager.
	 */
	public void changeCardSize() {
		if (Spider.landscape && mw > 500) {
			cardW = mw * 9 / 110; // LANDSCAPE MODE	
		} else if (Spider.landscape){
			cardW = mw * 9 / 100;
		} else {
			cardW = mw * 19 / 200;
		}
		// the image manager's width replaces the computed one
		cardW = imageManager.getCardW(Spider.landscape);
		deck.resizeDeck();

		for (int i = 0; i < 23; i++) {
			allStacks[i].refreshStackSize(imageManager);
		}
	}

	public void bringToolbarToFront() {
		if (toolbar.visible) {
			toolbarLayout.bringToFront();
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	/**
	 * Recomputes the run data per tableau, asks findBestHintMoves for each non-empty tableau, then
	 * appends the three extra queues to hintMoves in order and empties them.
	 */
	public void findAllTableauMoves() {
	    int tempCardNum = -1, tempCardSuit = -1;
	    for(int i=0; i<10; i++) {
	    	if (!(tableaus[i] != null && tableaus[i].size() >= 1)) {
	    		topCard[i] = -1;
	    		botCard[i] = -1;
	    		movCount[i] = 0;
	    		cardSuit[i] = -1;
	    		continue;
	    	}
	    	// Example, top to bottom 9 of hearts, 8 of spades, 7 of spades, 6 of spades: botCard
	    	// 6, movCount 3, topCard 8. When the run reaches the top of the tableau, topCard keeps
	    	// the first card's rank.
	    	tempCardSuit = tableaus[i].getLastCard().getSuit();
	    	tempCardNum = tableaus[i].getLastCard().getRank();
	    	botCard[i] = tempCardNum;
	    	cardSuit[i] = tempCardSuit;
	    	topCard[i] = tableaus[i].getFirstCard().getRank();
	    	movCount[i] = 1;
	    	// walk up the run of same-suit, face-up cards with ascending rank
	    	for(int j = tableaus[i].size()-2; j >= 0; j--) {
	    		if(tableaus[i].get(j).getSuit() == tempCardSuit &&
	    				tableaus[i].get(j).getRank() == tempCardNum+1 &&
	    				tableaus[i].get(j).getShowFront()) {
	    			tempCardNum++; movCount[i]++; tempCardSuit = tableaus[i].get(j).getSuit();
	    		} else {
	    			topCard[i] = tempCardNum;
	    			break;
	    		}
	    	}
	    }

        for (int i=0; i<10;i++) {
        	if (topCard[i] < 0) continue;  // it's empty
        	
        	CardGroup cg = new CardGroup();
        	for (int j = tableaus[i].size()-movCount[i]; j < tableaus[i].size(); j++ ) {
        		cg.add(tableaus[i].get(j));
        	}
        	Card c = null;
        	// c is the card just above the run, or null when the run is the whole tableau.
        	if (tableaus[i].size()-movCount[i] >= 1) {
        	    c = tableaus[i].get(tableaus[i].size()-(movCount[i]+1));
        	}
    		findBestHintMoves(cg,c, i);
        }
        for (Stack<HintMove> queue : extraHintMoves) {
	        for (HintMove hm : queue) {
	        	hintMoves.add(hintMoves.size(),hm);
	        }
        	queue.clear();
        }
	}

	/**
	 * Foundation hints go to the front of hintMoves, best same-suit hints to its end, and other
	 * same-suit hints to extra queue 0.
	 */
	public void addHintMove(CardGroup cg, CardStack source, CardStack dest, boolean initialStackHint, boolean foundationHint) {
		HintMove hm = new HintMove(cg, source, dest, imageManager, getContext(), main);
		hm.setAnimationListener(this);
		if (foundationHint) {
			hintMoves.add(0,hm);
		} else if (initialStackHint) {
			hintMoves.add(hintMoves.size(),hm);			
		} else {
			extraHintMoves.get(0).add(extraHintMoves.get(0).size(),hm);
		}
	}

	/**
	 * The best other-suit target goes to queue 1 and the rest to queue 2, both shown after all
	 * same-suit hints.
	 */
	public void addExtraHintMove(CardGroup cg, CardStack source, CardStack dest, boolean initialStackHint) {
		HintMove hm = new HintMove(cg, source, dest, imageManager, getContext(), main);
		hm.setAnimationListener(this);
		if (initialStackHint) {
			extraHintMoves.get(1).add(extraHintMoves.get(1).size(),hm);			
		} else {
			extraHintMoves.get(2).add(extraHintMoves.get(2).size(),hm);
		}
	}

	/**
	 * Handles the hint button: it stops running hints, rebuilds the list and shows the first. Each
	 * request counts in the statistics and in the in-a-row count used by the daily no-more-moves
	 * prompt.
	 */
	public void hints() {
		stopHintsIfActive();
		if(hintsActive || gameOver || dealing || stockDeal || mtfOccurring)
			return;
		int i = hintNum;
		while (i < hintMoves.size()) {
			hintMoves.get(i).remove(main);
			i++;
		}
		hintMoves.clear();
		for (Stack<HintMove> queue : extraHintMoves) {
			queue.clear();
		}

		findAllTableauMoves();
		hintNum = 0;
		stats.incHints();
		numHintTapsInARow++;
		hintTimer();
		Spider.logEvent("ToolbarHint");
		debugWinCheck();
	}

	private void debugWinCheck() {
	}

	/**
	 * Glow-only hints carry no cards: from the stock they say deal, onto a tableau they say fill
	 * empty spots. Real moves read "Move n of m".
	 */
	public void showMove(HintMove hm) {
		if (hm.isGlowOnlyHint) {
			if (hm.sourceStack.getClass().equals(Stock.class)) {
				displayHintMessage(getContext().getString(R.string.dealstock), SHORT_TIMER, false );
			} else if (hm.destStack.getClass().equals(Tableau.class)) {
				displayHintMessage(getContext().getString(R.string.fillspots), SHORT_TIMER, false );
			}
		} else if (hm.destStack != hm.sourceStack) {
			Context context = getContext();
			String moveText = "";
			moveText += context.getString(R.string.move);
			moveText += new StringBuilder().append(" ").append((hintNum+1)).append(" ").toString();
			moveText += context.getString(R.string.of);
			moveText += " "+hintMoves.size();
			displayHintMessage(moveText, SHORT_TIMER, false );
		}
		hm.animateHint();
		hintNum++;
	}

	/**
	 * Used when no tableau move exists. It suggests filling an empty tableau, dealing the stock,
	 * or reports that no moves are left.
	 */
	public void findAdditionalMoves(boolean suppressNoHintsMessage) {
		numStocksLeft = 0;
		int i;
		for( i=4; i>=0; i--) {
			if(stock[i].size()>0) {
				numStocksLeft = i+1;
				break;
			}
		}
		boolean emptySpots = false;
		int firstEmptySpot = 0;
		for(i=0; i<10; i++) {
			if(tableaus[i].size()==0) {
				emptySpots = true;
				firstEmptySpot = i;
				break;
			}
		}
		boolean trappedCards = false;
		for(i=0; i<10; i++) {
			// A tableau with cards outside its movable run has trapped cards; an empty one
			// compares 0 with 0 and does not count.
			if(movCount[i] != tableaus[i].size()) {
				trappedCards = true;
				break;
			}
		}
		// With an empty tableau, filling it is suggested when dealing requires it, when no stock
		// is left, or when any card is trapped.
		if((emptySpots && (!unresDeal || numStocksLeft == 0 || trappedCards))) {
			addHintMove(new CardGroup(), tableaus[0], tableaus[firstEmptySpot], true,false);
			return;
		} else if(numStocksLeft == 0) {
			boolean showingNoMoreMovesPrompt= DailyCalendar.showDailyChallengesNoMoreMovesPromptIfNeeded(numHintTapsInARow >= 3, 500);
			if (showingNoMoreMovesPrompt) {
				numHintTapsInARow = 0;
				shownDailyNoMoreMovesPromptThisDeal = true;
			}
			if (showingNoMoreMovesPrompt || !suppressNoHintsMessage) {
				displayHintMessage(resources.getString(R.string.nomoremoves), LONG_TIMER, true);
			}
			return;
		}

		// numStocksLeft - 1 is the pile that deals next.
		addHintMove( new CardGroup(), stock[this.numStocksLeft-1], tableaus[0], true,false);
	}

	/**
	 * Shows the first hint; later ones follow through animationFinished and HintTimerTask.
	 */
	public void hintTimer() {
		if (handler == null) {
			handler = new Handler();
		}

		if(hintMoves.size() == 0)
			this.findAdditionalMoves(false);


		if(hintMoves.size() > 0) {
			hintsActive = true;
			HintMove hm = hintMoves.get(0);
			showMove(hm);
		}
	}

	/**
	 * Centres the text at two thirds height, as setMsg does. Any fade in progress is cancelled and
	 * alpha reset so the new text shows fully, and delay schedules HintTextTask to hide it after
	 * duration.
	 */
	private void displayHintMessage(String s, int duration, boolean delay) {

		Paint p = new Paint();
		p.setTextSize(hintLabel.getTextSize());
		
		float msgx = mw/2 - p.measureText( s )/2;
        if(msgx < 0) {
        	msgx = 0;
        }
        hintLabel.setLayoutParams(new AbsoluteLayout.LayoutParams(mw - (int)msgx, AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int)msgx/2, mh*2/3));
        hintLabel.setText(s);
		hintLabel.bringToFront();

        if (Build.VERSION.SDK_INT >= 11) {
            if (hintLabelAnimator != null) {
                hintLabelAnimator.cancel();
                hintLabelAnimator = null;
            }

            if (handler != null) {
                handler.removeCallbacks(HintTextFadeTask);
            }

            hintLabel.setAlpha(1f);
        }

        if (delay) {
            setHintTextLength(duration);
		}
	}
	
	private void hintCardLayoutChanged() {
		for (HintMove hm : hintMoves) {
			hm.redrawCards(imageManager);
		}
	}


	/**
	 * Hides the hint text after duration ms through HintTextTask.
	 */
	public void setHintTextLength (int duration) {
    	if (handler == null) handler = new Handler();
        handler.postDelayed(HintTextTask, duration);
    }
	
    /**
     * Starts the fade at once or 650 ms later.
     */
    public void fadeOutHintText (boolean useDelay)  {
    	if (handler == null) handler = new Handler();
        handler.postDelayed(HintTextFadeTask, useDelay ? 650 : 0);
    }

	public boolean isWinningAnimationRunning() {
		return Spider.blocked && winAnim != null;
	}	
	
	/**
	 * Removes all hint drawings and pending hint tasks, then clears auto-hint state too.
	 */
	public void stopHintsIfActive() {
		if (hintsActive) {
			if (hintNum > 0 && hintMoves.size() > hintNum - 1) {
				HintMove phm = hintMoves.get(hintNum - 1);
				phm.remove(main);
			}
			hintsActive = false;
			if (hintLabel != null) {
				hintLabel.setText("");
			}
			try {
				handler.removeCallbacks(HintTimerTask);
				handler.removeCallbacks(HintTextTask);
			} catch (Exception e) {; }
			// Listeners are detached so cards of cancelled hints no longer call animationFinished.
			for (int i = 0; i < hintMoves.size(); i++) {
				hintMoves.get(i).remove(main);
				for (int j = 0; j < hintMoves.get(i).cards.length; j++) {
					hintMoves.get(i).cards[j].hint = false;
					hintMoves.get(i).cards[j].setAnimationListener(null);
				}
				hintMoves.get(i).setAnimationListener(null);
			}
			hintMoves.clear();

			if (toolbarLayout != null && toolbarLayout.getVisibility() == View.VISIBLE) {
				toolbarLayout.bringToFront();
			}
		}
		if (autoHintsActive) {
			for (HintMove hm : hintMoves) {
				hm.remove(main);
			}
			hintMoves.clear();
			autoHintsActive = false;
		}
	}
    
    public int getNumSuits() {
    	return currentSuits;
    }

	/**
	 * -1 signals that no image manager exists yet.
	 */
	public int getCardW() {
		return (imageManager != null) ? imageManager.getCardW(Spider.landscape) : -1 ;
	}

	public int getCardH() {
		return (imageManager != null) ? imageManager.getCardH(Spider.landscape) : -1 ;
	}

	/**
	 * Rereads the alias and player id from settings and tells the activity; the alias defaults to
	 * ".".
	 */
	public void aliasChanged() {
		alias = Spider.settings.getString("Alias",null);
		if (alias == null) {
			alias = ".";
		}
		uuid = Spider.settings.getString("Alias_UUID", null);
		if (uuid == null) {
			uuid = Spider.settings.getString("UUID", null);
		}
		if (Spider.appInstance != null) {
			Spider.appInstance.winGameAliasChanged();
		}
	} 


	public boolean isDealing() {
		return dealing;
	}

    public static float labelTextSize() {
    	return labelTextSize;
    }

	private static WhatsNewDialog whatsNewDialog;
	private static boolean whatsNewShowing;

	/**
	 * Shows the what's new dialog over the board. The dialog is not cancelable; its Done button
	 * (Spider.whatsNewDone) and its back key close it through dismissWhatsNew.
	 */
	public static void showWhatsNew(boolean fromSettings) {
		// Any open dialog is closed first; whatsNewShowing then tells whether the constructor
		// dismissed the new one.
		dismissWhatsNew();
		whatsNewShowing = true;
		WhatsNewDialog dialog = new WhatsNewDialog(activity, Spider.width, Spider.height, fromSettings);
		// The constructor lays the dialog out and calls dismissWhatsNew if that fails.
		if (whatsNewShowing) {
			whatsNewDialog = dialog;
			dialog.show();
		}
	}

	public static void dismissWhatsNew() {
		whatsNewShowing = false;
		if (whatsNewDialog != null) {
			whatsNewDialog.dismiss();
			whatsNewDialog = null;
		}
	}

	public boolean isHardwareAccelerationEnabled() {
		return HW_ACCELERATION_ENABLED.booleanValue();
	}

    public static boolean isNewAnimationsAndSoundsOn() {
    	return (animationsAndSounds == 1);
    }
    
    /**
     * Stores the mode in both preference stores, with auto hints following the choice, then
     * reloads settings so sounds and particles load.
     */
    public void setUseNewAnimationsAndSounds(boolean useNew) {
		int animAndSounds = useNew? 1 : 0;
		try {
			SharedPreferences.Editor editor = Spider.settings.edit();
			editor.putInt("AnimationsAndSounds", animAndSounds);
			editor.putBoolean("AutoHints",useNew); 
			editor.commit();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Spider.appInstance.getBaseContext());
			editor = prefs.edit();
			editor.putString("animationsAndSoundsPref", Integer.toString(animAndSounds));
			editor.putBoolean("autoHintsCheckBox", useNew);
			editor.commit();
			loadSettings();
		} catch (Throwable t) {
			;
		}
	    if ( newSettingsDialog != null ) {
	    	newSettingsDialog.dismiss();
	    }
    }
    
	/**
	 * Cancelling the dialog counts as no.
	 */
	public void askAboutNewSettings() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(Spider.appInstance);
			builder.setTitle(R.string.newAnimationsAndSounds);
			builder.setMessage(R.string.askNewAnimationsAndSounds);

			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setUseNewAnimationsAndSounds(true);
				}
			});

			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setUseNewAnimationsAndSounds(false);
				}
			});

			builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					setUseNewAnimationsAndSounds(false);
				}
			});

			newSettingsDialog = builder.create();

			newSettingsDialog.show();
		} catch (Throwable t) {
			;
		}
	}


	/**
	 * Replaces any pending auto hint with one 15 s from now.
	 */
	public void resetAutoHintTimer() {
		try {
	        if (autoHintsHandler == null) autoHintsHandler = new Handler();
	        autoHintsHandler.removeCallbacks(AutoHintStartTask);
	        autoHintsHandler.postDelayed(AutoHintStartTask, 15000);
		} catch (Throwable t) {
			;
		}
    }
	
	/**
	 * Shows a glow behind a landed king. Example: a 100 by 140 px card gives a margin of 21 px, so
	 * the glow is 142 by 182 px placed at x - 21, y - 21. It fades from a random alpha between 0.5
	 * and 1 to 0 over 1000 ms and is then removed.
	 */
	private void makeGlowBehindCard(Card c) {
		Drawable imageDrawable = null;
		// Suits 2 and 4 take the red glow, matching the diamond and heart particle choice.
		switch (c.getSuit()) {
		case 2:
		case 4:
			imageDrawable = redGlowDrawable;
			break;
		default:
			imageDrawable = blackGlowDrawable;
			break;
		}
			
		final ImageView glow = new ImageView(main.getContext());
		glow.setImageDrawable(imageDrawable);
		
		final int dominantCardDimensionSize = Math.max(c.getW(), c.getH());
		final int glowMargin = (int)(dominantCardDimensionSize * 0.15);	// Increase this value to make the glow larger.
		main.addView(glow, new AbsoluteLayout.LayoutParams(c.getW() + glowMargin * 2, c.getH() + glowMargin * 2, c.getCardX() - glowMargin, c.getCardY() - glowMargin));
        c.bringToFront();

        MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
        float initialAlpha = RandomUtil.randFloatInRange(0.5f, 1.0f);
        // start at the animation's first alpha so the glow doesn't show at full brightness first
        if(!MWViewPropertyAnimatorManager.useFallback){
            glow.setAlpha(initialAlpha);
        }

        MWViewPropertyAnimator fade = am.makeAnimation(glow,null,"").setDuration(1000).alpha(0f,initialAlpha)
                .onCompletion(new Runnable() {
            @Override
            public void run(){
                main.removeView(glow);
            }
        });
        fade.start();
	}	


	private ArrayList<ImageView> heartParticles;

	// VIEWS OWNED BY this
	public static Toolbar toolbar;

	// OUTER GROUP views
	private ViewGroup main;

	/**
	 * True from autoComplete until cleanupTask finds no card to play; it blocks touches, undo,
	 * deals and auto hints.
	 */
	private boolean completing;
	/**
	 * Set once the particle pools exist; bursts are skipped without them.
	 */
	private boolean particlesAndGlowsLoaded = false;


	/**
	 * Sends particles out from each side of a card along quadratic curves, fading in as they go
	 * and hidden when done. Pool slots are ii * perSide + jj, so five per side use indexes 0 to 19
	 * and two per side use 0 to 7.
	 */
	private void generateParticleBurst(Card c) {
		if (particlesAndGlowsLoaded) {

			int x = c.getCardX(); // original position of card
			int y = c.getCardY();
			int randomDist = RandomUtil.randIntInRange(20, 40);
			int numParticles = 20;
			int numParticlesPerSide = numParticles / 4;
			if (completing)
				numParticlesPerSide = Math.min(numParticlesPerSide, 2);
			for (int ii = 0; ii < 4; ii++) {
				MWViewPropertyAnimatorManager am = MWViewPropertyAnimatorManager.getSharedInstance();
				for (int jj = 0; jj < numParticlesPerSide; jj++) {
					ImageView part;
					switch (c.getSuit()) {
					case 4:
						part = heartParticles.get((ii * numParticlesPerSide) + jj);
						break;
					case 2:
						part = diamondParticles.get((ii * numParticlesPerSide) + jj);
						break;
					case 3:
						part = clubParticles.get((ii * numParticlesPerSide) + jj);
						break;
					default:
						part = spadeParticles.get((ii * numParticlesPerSide) + jj);
						break;
					}
					am.endAllAnimationsOnView(part);
					int dominantCardDimensionSize = Math.max(c.getW(), c.getH());
					float scale = RandomUtil.randFloatInRange(0.9F, 1.9F);
					int particleSize = (int) (dominantCardDimensionSize * 0.15F * scale);
					part.setVisibility(VISIBLE);
					part.setLayoutParams(new AbsoluteLayout.LayoutParams(particleSize, particleSize, 0, 0));
					if (!MWViewPropertyAnimatorManager.useFallback)
						part.setAlpha(1);

					part.bringToFront();

					final ImageView view = part;

					// Curve control points are spread across the card widened by one particle on
					// each side.
					int randomX = RandomUtil.randIntInRange(0, c.getW() + (particleSize * 2)) + x - particleSize;
					int randomY = RandomUtil.randIntInRange(0, c.getH() + (particleSize * 2)) + y - particleSize;

					int duration = RandomUtil.randIntInRange(900, 1400); // 900 -
																			// 1400
					int randomArcDistance = RandomUtil.randIntInRange(5, 20);
					Point startPoint;
					Point controlPoint;
					Point endPoint;
					// Side 0 is top, 1 bottom, 2 left and 3 right; each starts on that edge and
					// ends 20 to 40 px beyond it.
					switch (ii % 4) {
					case 1: // BOTTOM
						// left, right
						startPoint = new Point(RandomUtil.randIntInRange(x, x + c.getW() - particleSize),
								y + c.getH() - particleSize);
						controlPoint = new Point(randomX, y + c.getH() + randomArcDistance);
						endPoint = new Point(RandomUtil.randIntInRange(x, x + c.getW() - particleSize),
								y + c.getH() + randomDist);
						break;
					case 2: // LEFT
						// up down
						startPoint = new Point(x, RandomUtil.randIntInRange(y, y + c.getH() - particleSize));
						controlPoint = new Point(x - randomArcDistance, randomY);
						endPoint = new Point(x - randomDist - particleSize,
								RandomUtil.randIntInRange(y, y + c.getH() - particleSize));
						break;
					case 3: { // RIGHT
						// up down
						int startY = RandomUtil.randIntInRange(y, y + c.getH() - particleSize);
						int endY = RandomUtil.randIntInRange(y, y + c.getH() - particleSize);
						startPoint = new Point(x + c.getW() - particleSize, startY);
						controlPoint = new Point(x + c.getW() + randomArcDistance, endY);
						endPoint = new Point(x + c.getW() + randomDist, endY);
						break;
					}
					default: // TOP
						// left, right
						startPoint = new Point(RandomUtil.randIntInRange(x, x + c.getW() - particleSize), y);
						controlPoint = new Point(randomX, y - randomArcDistance);
						endPoint = new Point(RandomUtil.randIntInRange(x, x + c.getW() - particleSize),
								y - randomDist - particleSize);
						break;
					}
					MWViewPropertyAnimator partMotion = am.makeAnimation(part, null, "");
					partMotion.setDuration(duration).alongQuadCurve(startPoint, controlPoint, endPoint)
							.alpha(0.0f, 1.0f);
					partMotion.onCompletion(new Runnable() {
						public void run() {
							view.setVisibility(INVISIBLE);
						}
					});
					partMotion.start();
				}
			}
		}
	}

	/**
	 * Starts the auto-complete once per deal: cleanupTask plays the last card of each tableau to
	 * the foundations. Called by checkGameOver and by Spider.autoComplete.
	 */
	public void autoComplete() {
		if (completing || dealing || gameOver || playingSolution())
			return;
		// autoCompleteAsked stops checkGameOver from starting it again in this deal; deal() clears
		// it.
		autoCompleteAsked = true;
		completing = true;
		cleanupHandler = new Handler();
		cleanupHandler.post(cleanupTask);
	}

	/**
	 * Schedules one game-over check on the shared handler.
	 */
	public void scheduleCheckGameOver(long delay) {
		if (handler == null) {
			handler = new Handler();
		}
		handler.postDelayed(CheckGameOverTask, delay);
	}

	/**
	 * Cancels every pending CheckGameOverTask on the shared handler.
	 */
	public void removedScheduledCheckGameOvers() {
		if (handler == null) {
			handler = new Handler();
		}
		handler.removeCallbacks(CheckGameOverTask);
	}

	/**
	 * No toolbar during solution playback.
	 */
	public void showToolbar(boolean animate, boolean flashPlayButton) {
		if (toolbar == null || playingSolution())
			return;

		toolbar.show(animate);
		if (flashPlayButton)
			toolbar.startFlashingPlayButton();
	}

	public void hideToolbar(boolean animate) {
		if (toolbar == null)
			return;

		toolbar.hide(animate);
	}

	// ////// SHOW PRIVACY POLICY UPDATE ///////////
	private boolean shouldShowPrivacyPolicyUpdate() {
		// Shown to existing users until they press OK once.
		return Spider.isNewInstall == false && Spider.settings.getBoolean("ShowPrivacyPolicyMessage", true);
	}

	private void showPrivacyPolicyUpdate() {
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.message_box_privacy_policy_title);
		mb.setMainImage(R.drawable.message_box_thumbs_up);
		mb.setMainText(R.string.message_box_privacy_policy_body);
		mb.setButton1(R.string.ok, new Runnable() {
			public void run() {
				Spider.settings.edit().putBoolean("ShowPrivacyPolicyMessage", false).apply();
				// Outside the EU, agreeing also turns on demographic ads.
				if (!Shared.isCountryInEU(MWView.this.getContext())) {
					Spider.allowDemographicAds = true;
					Spider.appInstance.adControl.allowDemographicAds();
				}
				Spider.logEvent("privacy_ok", true);
			}
		});
		mb.setButton1Colors(MessageBox.BLUE_BUTTON_COLOR, Color.WHITE);
		mb.show();
		Spider.logEvent("privacy_imp", true);
	}

	private boolean shouldShowDailyChallengeEventMessage() {
		return currentDailyChallengeEvent.shouldShowLaunchMessage();
	}

	private void showDailyChallengeEventMessage() {
		currentDailyChallengeEvent.showEventMessage();
	}

	public void updateDailyChallengeEventServerDate(DailyChallengeArchive.DailyDate serverDate) {
		currentDailyChallengeEvent.updateCurrentDate(serverDate, true);
	}

	// ////// SHOW UPDATE VERSION MESSAGE ///////////
	private boolean shouldShowUpdateVersionPrompt() {

		// Driven by ad params: a new prompt number shows at once with the count reset.
		if (Spider.getAdParams() != null) {
			// get the current prompt version
			int updateVersionPromptCode = Spider.getAdParams().getInt("UpdatePromptVersionNumber", 0);
			// get the previous prompt version
			int currentUpdateVersionPromptCode = Spider.settings.getInt("UpdateVersionPromptVersion", 0);
			// Only prompt numbers above 467 are acted on.
			if (updateVersionPromptCode != 0 && updateVersionPromptCode > 467) {
				if (currentUpdateVersionPromptCode < updateVersionPromptCode) {
					Spider.settings.edit().putInt("UpdateVersionPromptVersion", updateVersionPromptCode)
							.putInt("UpdateVersionPromptCount", 0).putLong("UpdateVersionPromptFutureDate", -1)
							.apply();
					return true;
				}
				// Otherwise up to three showings, each after the time the last "no" set.
				if (Spider.settings.getInt("UpdateVersionPromptCount", 0) < 3) {
					Long scheduledTime = Spider.settings.getLong("UpdateVersionPromptFutureDate", -1);
					Long currentTime = System.currentTimeMillis();
					if (scheduledTime <= currentTime) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void showUpdateVersionPrompt() {
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.message_box_update_version_title);
		mb.setMainImage(R.drawable.message_box_spider_icon);
		mb.setMainText(R.string.message_box_update_version_text);
		mb.setButton1(R.string.message_box_update_version_no, new Runnable() {
			public void run() {
				// "No" snoozes until 00:00 tomorrow and counts one showing.
				Long futureDate = getFutureDayTime(1, true);
				int timesPrompted = Spider.settings.getInt("UpdateVersionPromptCount", 0);
				Spider.settings.edit().putInt("UpdateVersionPromptCount", ++timesPrompted)
						.putLong("UpdateVersionPromptFutureDate", futureDate).apply();
			}
		});
		mb.setButton2(R.string.message_box_update_version_yes, new Runnable() {
			public void run() {
				Spider.logEvent("NewUpdatePrompt_Confirm", true);
				Shared.launchAppStorePage(Spider.appInstance, "com.cyreno.spider", (Spider.STORE == 1));
				// the user chose to update the app so we set the prompt count
				// to its limit so the app stops prompting them
				Spider.settings.edit().putInt("UpdateVersionPromptCount", 3)
						.putLong("UpdateVersionPromptFutureDate", -1).apply();
			}
		});
		mb.setCancelAction(mb.getButton1Action());
		mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, Color.WHITE);
		mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);
		mb.show();
		Spider.logEvent("NewUpdatePrompt_Show", true);
	}

	// ////// SHOW NEW CARD FONT MESSAGE ///////////
	private boolean shouldShowNewFeatureBox() {
		// Offered only on devices meant for modern cards that do not use them yet; otherwise the
		// flag is cleared for good.
		if (Spider.shouldDeviceUseModernCards()
				&& !Spider.settings.getString("cfValue", "STD_BOLD").equals("MODERN")) {
			return (Spider.isNewInstall == false && Spider.settings.getBoolean("showNewCardFontMessage", true));
		} else {
			Spider.settings.edit().putBoolean("showNewCardFontMessage", false).apply();
			return false;
		}
	}

	private void showNewFeatureBoxMessage() {
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.message_box_new_card_font_title);
		mb.setMainImage(R.drawable.message_box_modern_card);
		mb.setMainText(R.string.message_box_new_card_font_text);
		mb.setButton1(R.string.message_box_new_card_font_no, new Runnable() {
			public void run() {
				showNewFeatureBoxFollowUpMessage(false);
			}
		});
		mb.setButton2(R.string.message_box_new_card_font_yes, new Runnable() {
			public void run() {
				Spider.chooseCardFace("MODERN");
				SharedPreferences.Editor editor = Spider.settings.edit();
				editor.putString("cfValue", "MODERN");
				editor.commit();
				// Every card view reloads its image for the new face.
				for (int i = 0; i < Spider.mwview.cards.length; i++) {
					try {
						Spider.mwview.cards[i].refreshCardSize(Spider.mwview.imageManager);
					} catch (Throwable t) {
					}
				}
				showNewFeatureBoxFollowUpMessage(true);
			}
		});
		mb.setCancelAction(mb.getButton1Action());
		mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, Color.WHITE);
		mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);
		mb.show();
		Spider.settings.edit().putBoolean("showNewCardFontMessage", false).apply();
	}

	private void showNewFeatureBoxFollowUpMessage(boolean activated) {
		MessageBox mb = new MessageBox();
		mb.setMainImage(R.drawable.message_box_modern_card);
		if (activated) {
			mb.setTitleText(R.string.message_box_new_card_font_activated_true_title);
			mb.setMainText(R.string.message_box_new_card_font_activated_true);
		} else {
			mb.setTitleText(R.string.message_box_new_card_font_activated_false_title);
			mb.setMainText(R.string.message_box_new_card_font_activated_false);
		}
		mb.setButton1(R.string.ok, null);
		mb.show();
	}

	private void updateBackground() {
		ImageView backgroundView = (ImageView) this.main.findViewById(R.id.backgroundView);
		backgroundView.setImageDrawable(imageManager.getBackground());
		updateBackgroundViewScaleType(backgroundView, backgroundIndex, imageManager.getBackground());
	}

	/**
	 * Crop-to-fit backgrounds centre horizontally; in landscape they keep the bottom, except
	 * background 7, which stays centred. Other backgrounds stretch to fit.
	 */
	public void updateBackgroundViewScaleType(ImageView bgView, int bgIndex, Drawable bgDrawable) {
		if (imageManager.cropToFitBackground(bgIndex) && (bgDrawable != null) && bgDrawable.getIntrinsicWidth() > 0
				&& bgDrawable.getIntrinsicHeight() > 0) {
			Shared.CropToFitHorizontal horizCrop = Shared.CropToFitHorizontal.CENTER;
			Shared.CropToFitVertical vertCrop = Shared.CropToFitVertical.CENTER;
			if (Spider.width > Spider.height) {
				// landscape mode
				if (bgIndex != 7)
					vertCrop = Shared.CropToFitVertical.BOTTOM;
			}
			bgView.setScaleType(ImageView.ScaleType.MATRIX);
			bgView.setImageMatrix(Shared.getCropToFitMatrix(bgDrawable.getIntrinsicWidth(),
					bgDrawable.getIntrinsicHeight(), Spider.width, Spider.height, horizCrop, vertCrop));
			bgView.invalidate();
		} else {
			bgView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	/**
	 * Saves and shows a previewed background and card back and cancels the reminder. The
	 * preference screen strings are one-based, so background 4 is stored as "5".
	 */
	public void applyPreviewBackground(int bgIndex, int cbIndex, Drawable bg, Bitmap cbLandscape, Bitmap cbPortrait) {
		try {
			cancelScheduledReminderMessage("BgCbReminder");
			if (imageManager != null) {
				backgroundIndex = bgIndex;
				cardBackIndex = cbIndex;
				SharedPreferences.Editor editor = Spider.settings.edit();
				editor.putInt("Background", backgroundIndex);
				editor.putInt("CardBacks", cardBackIndex);
				editor.commit();
				editor = PreferenceManager.getDefaultSharedPreferences(Spider.appInstance.getBaseContext()).edit();
				editor.putString("bgPref", Integer.toString(backgroundIndex + 1));
				editor.putString("cbPref", Integer.toString(cardBackIndex + 1));
				editor.commit();
				imageManager.setBackgroundDrawable(bg);
				updateBackground();
				imageManager.setCardBackBitmap(cbLandscape, cbPortrait);
				deck.changeCardBack(imageManager);
				deck.resizeDeck();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * The ranges are tested in this order and the first match wins.
	 */
	public void showHolidayThemeMessageIfNeeded() {
		String holidayPrefName = "";
		int prefYearValue = 0;
		int bgIndex = 0;
		int cbIndex = 0;
		if (CalendarRanges.SUMMER_GAMES.isTodayInRange()) {
			holidayPrefName = "Sports";
			prefYearValue = CalendarRanges.SUMMER_GAMES.getSharedPreferencesYearValue();
			bgIndex = 5;
			cbIndex = 33;
		} else if (CalendarRanges.SUMMER.isTodayInRange()) {
			holidayPrefName = "Summer";
			prefYearValue = CalendarRanges.SUMMER.getSharedPreferencesYearValue();
			bgIndex = 4;
			cbIndex = 32;
		} else if (CalendarRanges.FALL.isTodayInRange()) {
			holidayPrefName = "Fall";
			prefYearValue = CalendarRanges.FALL.getSharedPreferencesYearValue();
			bgIndex = 6;
			cbIndex = 34;
		} else if (CalendarRanges.HALLOWEEN.isTodayInRange()) {
			holidayPrefName = "Halloween";
			prefYearValue = CalendarRanges.HALLOWEEN.getSharedPreferencesYearValue();
			bgIndex = 7;
			cbIndex = 35;
		} else if (CalendarRanges.NEW_YEARS.isTodayInRange()) {
			holidayPrefName = "NewYears";
			prefYearValue = CalendarRanges.NEW_YEARS.getSharedPreferencesYearValue();
			bgIndex = 10;
			cbIndex = 38;
		} else if (CalendarRanges.WINTER.isTodayInRange()) {
			holidayPrefName = "Winter";
			prefYearValue = CalendarRanges.WINTER.getSharedPreferencesYearValue();
			bgIndex = 8;
			cbIndex = 36;
		} else if (CalendarRanges.VALENTINES.isTodayInRange()) {
			holidayPrefName = "Valentines";
			prefYearValue = CalendarRanges.VALENTINES.getSharedPreferencesYearValue();
			bgIndex = 9;
			cbIndex = 37;
		} else if (CalendarRanges.SPRING.isTodayInRange()) {
			holidayPrefName = "Spring";
			prefYearValue = CalendarRanges.SPRING.getSharedPreferencesYearValue();
			bgIndex = 11;
			cbIndex = 39;
		} else if (CalendarRanges.RAIN.isTodayInRange()) {
			holidayPrefName = "Rain";
			prefYearValue = CalendarRanges.RAIN.getSharedPreferencesYearValue();
			bgIndex = 12;
			cbIndex = 40;
		}
		try {
			// have we already shown the user this years theme message
			if (!holidayPrefName.equals("") && Spider.settings.getInt(holidayPrefName, 0) != prefYearValue) {
				Spider.settings.edit().putInt(holidayPrefName, prefYearValue).apply();
				boolean themeUsed = (backgroundIndex == bgIndex && cardBackIndex == cbIndex);
				if (!themeUsed) {
					showHolidayThemeMessage(holidayPrefName, bgIndex, cbIndex);
					cancelScheduledReminderMessage("BgCbReminder");
				}
			}
		} catch (Throwable t) {
		}
	}

	public void showHolidayThemeMessage(String holiday, final int bgIndex, final int cbIndex) {
		int imageId, messageId;
		if (holiday.equals("Sports")) {
			imageId = R.drawable.message_box_theme_sports;
			messageId = R.string.summerGamesThemeMessage;
		} else if (holiday.equals("Summer")) {
			imageId = R.drawable.message_box_theme_summer;
			messageId = R.string.summerThemeMessage;
		} else if (holiday.equals("Fall")) {
			imageId = R.drawable.message_box_theme_fall;
			messageId = R.string.fallThemeMessage;
		} else if (holiday.equals("Halloween")) {
			imageId = R.drawable.message_box_theme_halloween;
			messageId = R.string.halloweenThemeMessage;
		} else if (holiday.equals("NewYears")) {
			imageId = R.drawable.message_box_theme_newyears;
			messageId = R.string.newyearsThemeMessage;
		} else if (holiday.equals("Winter")) {
			imageId = R.drawable.message_box_theme_winter;
			messageId = R.string.winterThemeMessage;
		} else if (holiday.equals("Valentines")) {
			imageId = R.drawable.message_box_theme_valentines;
			messageId = R.string.valentinesThemeMessage;
		} else if (holiday.equals("Spring")) {
			imageId = R.drawable.message_box_theme_spring;
			messageId = R.string.springThemeMessage;
		} else if (holiday.equals("Rain")) {
			imageId = R.drawable.message_box_theme_rain;
			messageId = R.string.rainThemeMessage;
		} else {
			return;
		}
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.themeMessageBoxTitle);
		mb.setMainText(messageId);
		mb.setMainImage(imageId);
		// "Later" schedules the background reminder for 00:00 tomorrow, which setMain shows on a
		// launch after that time.
		mb.setButton1(R.string.later, new Runnable() {
			public void run() {
				scheduleFutureReminder("BgCbReminder", 1, true);
			}
		});
		mb.setCancelAction(mb.getButton1Action());
		mb.setButton2(R.string.preview, new Runnable() {
			public void run() {
				PreviewScreen.show(bgIndex, cbIndex);
			}
		});
		mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, Color.WHITE);
		mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);
		mb.show();
	}


	public void showBackgroundCardBackReminderMessage() {
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.message_box_title_change_background);
		mb.setMainText(R.string.message_box_message_change_background);
		mb.setMainImage(R.drawable.message_box_change_background);
		mb.setButton1(R.string.ok, null);
		mb.show();
		cancelScheduledReminderMessage("BgCbReminder");
	}

	/**
	 * Missing or unreadable values count as not scheduled.
	 */
	public boolean isReminderScheduled(String prefName) {
		boolean reminderScheduled = false;
		try {
			reminderScheduled = Spider.settings.getBoolean(prefName, false);
		} catch (Throwable t) {  }

		return reminderScheduled;
	}

	public Long getScheduledReminderTime(String prefName) {
		Long scheduledTime = -1L;
		try {
			scheduledTime = Spider.settings.getLong(prefName + "Time", -1);
		} catch (Throwable t) {  }

		return scheduledTime;
	}

	/**
	 * Ready when scheduled and its positive time has passed.
	 */
	public boolean isReminderScheduledAndReady(String prefName) {
		Long scheduledTime = getScheduledReminderTime(prefName);
		return isReminderScheduled(prefName) && scheduledTime > 0 && scheduledTime < System.currentTimeMillis();
	}

	public void scheduleFutureReminder(String prefName, int daysInFuture, boolean startAtMidnight) {
		try {
			SharedPreferences.Editor e = Spider.settings.edit();
			e.putBoolean(prefName, true);
			e.putLong(prefName + "Time", getFutureDayTime(daysInFuture, startAtMidnight));
			e.commit();
		} catch (Throwable t) {  }
	}

	public void cancelScheduledReminderMessage(String prefName) {
		try {
			SharedPreferences.Editor e = Spider.settings.edit();
			e.putBoolean(prefName, false);
			e.putLong(prefName + "Time", -1L);
			e.commit();
		} catch (Throwable t) {  }
	}

	/**
	 * Worked example: one day with startAtMidnight gives 00:00 tomorrow, two days 00:00 the day
	 * after; without it the days are added to now. Zero or negative days return now.
	 */
	public Long getFutureDayTime(int daysInFuture, boolean startAtMidnight) {
		Long reminderTime = System.currentTimeMillis();

		if (daysInFuture > 0) {
			if (startAtMidnight) {
				reminderTime = Shared.getMillisAtTimeTomorrow(0, 0) + (daysInFuture - 1)*Shared.MILLIS_IN_A_DAY;
			} else {
				reminderTime = reminderTime + daysInFuture*Shared.MILLIS_IN_A_DAY;
			}
		}

		return reminderTime;
	}

	/**
	 * The "yes" path turns on highlighting at once and writes both preference stores so the
	 * settings screen agrees.
	 */
	private void showCardHighlightingMessage() {
		MessageBox mb = new MessageBox();
		mb.setTitleText(R.string.message_box_card_highlight_title);
		mb.setMainImage(R.drawable.message_box_card_highlight);
		mb.setMainText(R.string.message_box_card_highlight_text);
		mb.setButton1(R.string.message_box_card_highlight_no, new Runnable() {
			@Override
			public void run() {
				showCardHighlightingFollowUpMessage(false);
			}
		});
		mb.setButton2(R.string.message_box_card_highlight_yes, new Runnable() {
			@Override
			public void run() {
				SharedPreferences.Editor editor = Spider.settings.edit();
				editor.putBoolean("HighlightMovableCards", true);
				editor.apply();
				editor = PreferenceManager.getDefaultSharedPreferences(Spider.appInstance.getBaseContext()).edit();
				editor.putBoolean("highlightMovesCheckBox", true);
				editor.apply();
				showDimming = true;
				dimCards();
				showCardHighlightingFollowUpMessage(true);
			}
		});
		mb.setCancelAction(mb.getButton1Action());
		mb.setButton1Colors(MessageBox.RED_BUTTON_COLOR, Color.WHITE);
		mb.setButton2Colors(MessageBox.GREEN_BUTTON_COLOR, Color.WHITE);
		mb.show();

		Spider.settings.edit().putBoolean("CardHighlightingMessage", false).apply();
	}

	private void showCardHighlightingFollowUpMessage(boolean activated) {
		MessageBox mb = new MessageBox();
		mb.setMainImage(R.drawable.message_box_card_highlight);

		if (activated) {
			mb.setTitleText(R.string.message_box_card_highlight_activated_true_title);
			mb.setMainText(R.string.message_box_card_highlight_activated_true);
		} else {
			mb.setTitleText(R.string.message_box_card_highlight_activated_false_title);
			mb.setMainText(R.string.message_box_card_highlight_activated_false);
		}

		mb.setButton1(R.string.ok, null);
		mb.show();
	}

	public void refreshTray() {
		if (crossPromoTray != null) {
			try {
				crossPromoTray.layoutViews();
			} catch (Throwable t) {  }
		}
	}

	public CrossPromoTray getCrossPromoTray() {
		return crossPromoTray;
	}

	/**
	 * Static so other screens can close the tray without a view reference.
	 */
	public static void hideCrossPromoTray() {
		if ((Spider.mwview != null) && (Spider.mwview.getCrossPromoTray() != null))
			Spider.mwview.getCrossPromoTray().hide();
	}

	/**
	 * Called once per slot, whether it loaded or failed; at the fifth call the tray is sorted and
	 * the badge shown.
	 */
	private void tapdaqAdAdded() {
		tapdaqAdCount++;
		if (tapdaqCrossPromoIconsReady()) {
			CrossPromo.instance().sortTapdaqTrayButtons();
			CrossPromo.instance().setCrossPromoLiveValuesStatus(true);
			if (crossPromoTray != null) {
				crossPromoTray.refreshTrayContentsOnNextShow();
				showCrossPromoBadge();
			}
			Map<String, String> params = new HashMap<>();
			params.put("iconCount", Integer.toString(CrossPromo.instance().getTrayButtons().size()));
			Spider.logEvent("tapdaq_tray_icon_count", params, true);
		}
	}

	private void addTapdaqCrossPromoAd(int trayPosition) {
		String trayPositionID = "tray-position-" + String.valueOf(trayPosition);
		TMNativeAd cpAdTD = null;
		// DENSITY_HIGH is 240 dpi: up to hdpi uses medium squares, denser screens small ones.
		if (dpi <= DisplayMetrics.DENSITY_HIGH) {
			cpAdTD = Tapdaq.getInstance().getNativeAdvert(Spider.appInstance, CreativeType.SQUARE_MEDIUM, trayPositionID, new TMAdListener());
		} else {
			cpAdTD = Tapdaq.getInstance().getNativeAdvert(Spider.appInstance, CreativeType.SQUARE_SMALL, trayPositionID, new TMAdListener());
		}
		if (cpAdTD != null) {
			String appName = cpAdTD.getAppName();
			Bitmap appImage = cpAdTD.getImage(Spider.appInstance);
			final TMNativeAd ad = cpAdTD;
			Runnable appImpressionAction = new Runnable() {
				@Override
				public void run() {
					ad.triggerDisplay(Spider.appInstance);
					Log.d("TAPDAQ", "Tapdaq Impression: Slot " + trayPosition);
				}
			};
			Runnable appClickAction = new Runnable() {
				@Override
				public void run() {
					ad.triggerClick(Spider.appInstance);
					Log.d("TAPDAQ", "Tapdaq Click: Slot " + trayPosition);
				}
			};
			// Slots without an image or name add no button but are still counted.
			if (appImage != null && appName != null && !appName.equals("")) {
				CrossPromoButtonData buttonData = new CrossPromoButtonData(trayPositionID, appName, appImage, appImpressionAction, appClickAction, trayPosition);
				CrossPromo.instance().addTapdaqCrossPromoButton(buttonData);
			}
		} else {
			Log.d("TAPDAQ", "Ad Not Loaded " + trayPosition);
		}
		tapdaqAdAdded();
	}

	private void initTapdaqCrossPromo() {
		CrossPromo.instance().setCrossPromoLiveValuesStatus(false);
		List<TapdaqPlacement> enabledPlacements = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			String trayPositionID = "tray-position-" + i;
			if (dpi <= DisplayMetrics.DENSITY_HIGH) {
				enabledPlacements.add(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.SQUARE_MEDIUM), trayPositionID));
			} else {
				enabledPlacements.add(TapdaqPlacement.createPlacement(Arrays.asList(CreativeType.SQUARE_SMALL), trayPositionID));
			}
		}
		TapdaqConfig config = new TapdaqConfig(Spider.appInstance);
		config.withPlacementTagSupport(enabledPlacements.toArray(new TapdaqPlacement[enabledPlacements.size()]));
		// Already initialised: ads are fetched now instead of from TapdaqInitListener.
		if (!Tapdaq.getInstance().IsInitialised()) {
			Tapdaq.getInstance().initialize(Spider.appInstance, "YOUR_TAPDAQ_APP_ID", "YOUR_TAPDAQ_CLIENT_KEY", config, new TapdaqInitListener());
			Spider.logEvent("tapdaq_init_status_event_begin", true);
		} else {
			for (int i = 1; i <= 5; i++) {
				addTapdaqCrossPromoAd(i);
			}
		}
	}

	/**
	 * Ready only when ad-network tray slots are in use and all five reported.
	 */
	private boolean tapdaqCrossPromoIconsReady() {
		return shouldUseTapdaqCrossPromo() && tapdaqAdCount == 5;
	}

	/**
	 * "On" always uses them; "ABTest" defers to the A/B group.
	 */
	private boolean shouldUseTapdaqCrossPromo() {
		String tapdaqSetting = getCurrentAdParamsCrossPromoValue();
		return (tapdaqSetting.equals("On")
				|| (tapdaqSetting.equals("ABTest") && ABTestCrossPromoTapdaq.useTapdaqCrossPromo()));
	}

	/**
	 * Reads the setting from ad params, or "Off" when none are loaded.
	 */
	public String getCurrentAdParamsCrossPromoValue() {
		if (Spider.getAdParams() != null) {
			return Spider.getAdParams().getString("CrossPromoTapdaqSetting", "Off");
		}
		return "Off";
	}


	/**
	 * Builds the cross-promotion button list: for each app a tray button and a congrats button,
	 * for some a featured tray button, each with attribution templates. Tray links switch to a
	 * second set when ad-network tray slots are in use, and the enabled flag and contents come
	 * from ad params when loaded.
	 */
	private void initCrossPromo() {
		final List<CrossPromoButtonData> crossPromoButtonDatas = new ArrayList<>();
		// Icon sizes offered per button kind; featured icons are double size.
		final int[] traySizes = {48, 64, 96, 128};
		final int[] trayFeaturedSizes = {96, 128, 192, 256};

		// Note: don't put spaces in text ID strings
		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"solitaire_featured",
				R.string.solitaire_app_name,
				"com.cyreno.solitaire",
				CrossPromoButtonData.ButtonType.TRAY_FEATURED,
				new MWImage("cross_promo_tray_solitaire_featured_", trayFeaturedSizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_01&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		// Decided once, so every tray link below uses the same set
		final boolean useTapdaqLinks = shouldUseTapdaqCrossPromo();

		final String solitaireTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_02&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_01&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"solitaire",
				R.string.solitaire_app_name,
				"com.cyreno.solitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_solitaire_", traySizes))
				.setAttributionUrlDefault(solitaireTrayAttrLink)
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_03&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"solitaire",
				R.string.solitaire_app_name,
				"com.cyreno.solitaire",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_solitaire))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_04&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_05&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"freecell_featured",
				R.string.freecell_app_name,
				"com.cyreno.freecell",
				CrossPromoButtonData.ButtonType.TRAY_FEATURED,
				new MWImage("cross_promo_tray_freecell_featured_", trayFeaturedSizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_06&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		final String freecellTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_07&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_06&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"freecell",
				R.string.freecell_app_name,
				"com.cyreno.freecell",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_freecell_", traySizes))
				.setAttributionUrlDefault(freecellTrayAttrLink)
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_08&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"freecell",
				R.string.freecell_app_name,
				"com.cyreno.freecell",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_freecell))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_09&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_10&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"match_and_rescue_featured",
				R.string.match_rescue_app_name,
				"com.cyreno.MatchAndRescue",
				CrossPromoButtonData.ButtonType.TRAY_FEATURED,
				new MWImage("cross_promo_tray_match_rescue_featured_", trayFeaturedSizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_11&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		final String matchAndRescueTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_12&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_11&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"match_and_rescue",
				R.string.match_rescue_app_name_short,
				"com.cyreno.MatchAndRescue",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_match_rescue_", traySizes))
				.setAttributionUrlDefault(matchAndRescueTrayAttrLink)
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"match_and_rescue",
				R.string.match_rescue_app_name,
				"com.cyreno.MatchAndRescue",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_match_rescue))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_13&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		// 52 Pick-Up cross promo button
		final String fiftyTwoPickupTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_14&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_15&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"52_pickup",
				R.string.fiftytwo_pickup,
				"com.cyreno.FiftyTwoCardPickup",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_52_pickup_", traySizes))
				.setAttributionUrlDefault(fiftyTwoPickupTrayAttrLink)
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(true)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"52_pickup",
				R.string.fiftytwo_pickup,
				"com.cyreno.FiftyTwoCardPickup",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_52_pickup))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_16&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(true)
		);

		// Excite Bear
		final String exciteBearTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_17&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_18&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"excite_bear",
				R.string.excite_bear,
				"com.cyreno.ExciteBear",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_excite_bear_", traySizes))
				.setAttributionUrlDefault(exciteBearTrayAttrLink)
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(true)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"excite_bear",
				R.string.excite_bear,
				"com.cyreno.ExciteBear",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_excite_bear))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_19&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(true)
		);

		// Tri-Peaks cross promo button
		final String triPeaksTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_20&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_21&network_id=69&device_id=%s&site_id=none-provided";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"tri_peaks",
				R.string.tri_peaks,
				"com.cyreno.TriPeaksFree",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_tri_peaks_", traySizes))
				.setAttributionUrlDefault(triPeaksTrayAttrLink)
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_22&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"tri_peaks",
				R.string.tri_peaks,
				"com.cyreno.TriPeaksFree",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_tri_peaks))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_23&network_id=69&device_id=%s&site_id=none-provided")
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_24&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		//Pyramid
		// Amazon not supported for Pyramid
		final String pyramidTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_25&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_26&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"pyramid",
				R.string.pyramid,
				"com.cyreno.PyramidFree",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_pyramid_", traySizes))
				.setAttributionUrlDefault(pyramidTrayAttrLink)
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"pyramid",
				R.string.pyramid,
				"com.cyreno.PyramidFree",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_pyramid))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_27&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(false)
		);

		//Gin Rummy
		// Amazon not supported for Gin Rummy
		final String ginRummyTrayAttrUrl = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_28&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_29&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"gin_rummy",
				R.string.gin_rummy,
				"com.cyreno.GinRummy",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_ginrummy_", traySizes))
				.setAttributionUrlDefault(ginRummyTrayAttrUrl)
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"gin_rummy",
				R.string.gin_rummy,
				"com.cyreno.GinRummy",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_ginrummy))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_30&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(14)
				.setAvailableOnAmazon(false)
		);

		//Jigsaw Puzzle
		final String jigsawPuzzleTrayAttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_31&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_32&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"jigsaw_puzzle",
				R.string.jigsaw_puzzle_short,
				"com.criticalhitsoftware.jigsawpuzzle",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_jigsaw_puzzle_", traySizes))
				.setAttributionUrlDefault(jigsawPuzzleTrayAttrLink)
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_33&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"jigsaw_puzzle",
				R.string.jigsaw_puzzle,
				"com.criticalhitsoftware.jigsawpuzzle",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_jigsaw_puzzle))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_34&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setAttributionUrlAmazon("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_35&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(16)
				.setAvailableOnAmazon(true)
		);

		// Destination Solitaire
		// Amazon not supported
		final String sol1AttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_36&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_37&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_1",
				R.string.destination_sol_small,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_destination_sol_01_", traySizes))
				.setAttributionUrlDefault(sol1AttrLink)
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		final String sol2AttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_38&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_39&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_2",
				R.string.destination_sol_small,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_destination_sol_02_", traySizes))
				.setAttributionUrlDefault(sol2AttrLink)
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		final String sol3AttrLink = useTapdaqLinks
				? "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_40&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"
				: "https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_41&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_3",
				R.string.destination_sol_small,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_destination_sol_03_", traySizes))
				.setAttributionUrlDefault(sol3AttrLink)
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_takeover_1",
				R.string.tray_takeover_blank,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_takeover_destination_sol_01_", traySizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_42&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_takeover_2",
				R.string.tray_takeover_blank,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_takeover_destination_sol_02_", traySizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_43&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_takeover_3",
				R.string.destination_sol_tray_takeover,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_takeover_destination_sol_03_", traySizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_44&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_takeover_4",
				R.string.tray_takeover_blank,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_takeover_destination_sol_04_", traySizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_45&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol_takeover_5",
				R.string.tray_takeover_blank,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.TRAY,
				new MWImage("cross_promo_tray_takeover_destination_sol_05_", traySizes))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_46&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		crossPromoButtonDatas.add(new CrossPromoButtonData(
				"destination_sol",
				R.string.destination_sol,
				"com.cyreno.destinationsolitaire",
				CrossPromoButtonData.ButtonType.CONGRATS,
				new MWImage(R.drawable.cross_promo_congrats_destination_sol))
				.setAttributionUrlDefault("https://control.kochava.com/v1/cpi/click?campaign_id=KOCHAVA_CAMPAIGN_ID_47&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1")
				.setMinSDKLevelSupported(18)
				.setAvailableOnAmazon(false)
		);

		// Default for cross promo is on
		boolean adParamsEnabled = true;
		String adParamsTray = "solitaire freecell";
		String adParamsCongrats = "solitaire freecell";

		// Override the defaults with ad params, if available
		if (Spider.getAdParams() != null) {
			// The same value enables both the tray and the congrats promotion.
			adParamsEnabled = Spider.getAdParams().getBool("CrossPromo", adParamsEnabled);
			adParamsTray = Spider.getAdParams().getString("CrossPromoTray", adParamsTray);
			adParamsCongrats = Spider.getAdParams().getString("CrossPromoCongrats", adParamsCongrats);

			boolean adParamsWeb = Spider.getAdParams().status.equals("Web");
			CrossPromo.instance().setCrossPromoLiveValuesStatus(adParamsWeb);
		}

		CrossPromo.instance().init(adParamsEnabled, adParamsEnabled, adParamsTray, adParamsCongrats, crossPromoButtonDatas);
	}

	public						ImageManager		imageManager;						// image manager
	public						MWNativeAdsManager	nativeAdsManager;		// native ads manager
	private						AlertDialog		askDealAlert = null;		// alert dialog for the ask deal popup

	/**
	 * Waits for all ad-network slots when they are in use. After that, from three days past
	 * install, the badge shows while the ad-params badge id differs from the one last viewed.
	 */
	public void showCrossPromoBadge() {
		if (!shouldUseTapdaqCrossPromo() || tapdaqCrossPromoIconsReady()) {
			long installTimeStamp = Spider.settings.getLong("NewInstallTimestamp", 0L);
			// Three days is 259,200,000 ms.
			if (Spider.getAdParams() != null && (System.currentTimeMillis() - installTimeStamp) >= Shared.MILLIS_IN_A_DAY * 3L) {
				String badgeID     = Spider.getAdParams().getString("TrayBadgeStringID", null);
				String badgeIDSaved = Spider.settings.getString("TrayBadgeViewedID", null);

				if (badgeID != null && !badgeID.equals(badgeIDSaved)) {
					toolbar.showCrossPromoBadge();
				}
			}
		}
	}

	/**
	 * Hides the badge and records its id as viewed, so it stays hidden until ad params carry a new
	 * id.
	 */
	public void hideCrossPromoBadge() {
		if (Toolbar.crossPromoBadgeShown) {
			toolbar.hideCrossPromoBadge();

			if (Spider.getAdParams() != null) {
				String badgeID = Spider.getAdParams().getString("TrayBadgeStringID", "");
				String badgeIDSaved = Spider.settings.getString("TrayBadgeViewedID", "");

				if (!badgeID.equals(badgeIDSaved)) {
					Spider.settings.edit().putString("TrayBadgeViewedID", badgeID).apply();
				}
			}
		}
	}

	public ImageManager getImageManager() {
		return imageManager;
	}

	public Foundation[] getFoundations() {
		return foundations;
	}

	public Tableau[] getTableaus() {
		return tableaus;
	}

	/**
	 * A ready native ad makes the open menu close and reopen so it can show the ad.
	 */
	private void refreshPlayMenuNativeAd() {
		if (nativeAdsManager != null && nativeAdsManager.nativeAdReady) {
			askDealAlert.dismiss();
			askDealType();
		}
	}

	private void calculateNativeAdHeight() {
		if (askDealAlert != null && nativeAdsManager != null) {
			// 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN.
			askDealAlert.getWindow().setFlags(1024, 1024);
			int dialogWidth = askDealAlert.getWindow().getDecorView().getWidth();
			int dialogHeight = askDealAlert.getWindow().getDecorView().getHeight();

			nativeAdsManager.calculateNativeAdHeight(dialogWidth, dialogHeight);
		}
	}

	/**
	 * Once the SDK is up, requests the five tray slots with one listener each.
	 */
	private class TapdaqInitListener extends TMInitListener {
		@Override
		public void didInitialise() {
			super.didInitialise();

			// Requests tray positions "tray-position-1" to "tray-position-5", each listener
			// keeping its own position.
			// Slots are numbered 1 to 5, matching the "tray-position-N" placements registered in
			// initTapdaqCrossPromo.
			for (int i = 1; i <= 5; i++) {
				String trayPositionID = "tray-position-" + i;
				if (dpi <= 240) { // ldpi, mdpi and hdpi
					Tapdaq.getInstance().loadNativeAdvert(Spider.appInstance, CreativeType.SQUARE_MEDIUM, trayPositionID, new TapdaqCrossPromoAdListener(i));
				} else {
					Tapdaq.getInstance().loadNativeAdvert(Spider.appInstance, CreativeType.SQUARE_SMALL, trayPositionID, new TapdaqCrossPromoAdListener(i));
				}
			}

			Spider.logEvent("tapdaq_init_status_event_success", true);
		}
	}

	/**
	 * Each listener remembers its slot number; loading adds the slot's button, and failing only
	 * counts it.
	 */
	private class TapdaqCrossPromoAdListener extends TMAdListener {
		int trayPosition;
		
		public TapdaqCrossPromoAdListener(int position) {
			trayPosition = position;
		}
		
		@Override
		public void didLoad() {
			super.didLoad();
			addTapdaqCrossPromoAd(trayPosition);
		}
		
		@Override
		public void didFailToLoad(TMAdError error) {
			super.didFailToLoad(error);
			tapdaqAdAdded();
			Log.d("TAPDAQ", "TapdaqCrossPromoAdListener.didFailToLoad() " + trayPosition);
		}
	}
}
