package com.cyreno.spider;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import com.cyreno.sfl.common.CrossPromoTray;
import com.cyreno.sfl.dailychallenge.DailyChallengeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Board view for the two-deck game. Every stack index follows the layout constants below: tableau
 * 0 to 9, foundations 10 to 17, stock 18 to 22, 23 stacks in all.
 */
public class MWView extends View implements AnimationListener {

    /**
     * Log tag for this class.
     */
    private final static String TAG = "Spider.MWView";

    private static final int MAX_SHOWN_HINTS = 5;

    private static final int DAYS_SINCE_INSTALL_DELAY = 3;

    /**
     * Both hint delays appear to share one unit. The automatic hint waits far longer (15000 vs
     * 1300) than a requested one.
     */
    private static final int AUTO_HINT_DELAY = 15000;
    private static final int HINT_DELAY = 1300;

    private static final int TRIES_BEFORE_SHOW_SOLUTION_PROMPT = 3;

    // deal animation timing
    private static final int DEAL_DELAY = 11;
    /**
     * The full deal and the smaller stock deal have separate delay and duration pairs. Tuning one
     * pair does not affect the other.
     */
    private static final int DEAL_DURATION = 1239;
    private static final int MINIDEAL_DELAY = 35;
    private static final int MINIDEAL_DURATION = 354;
    /**
     * Set longer than MINIDEAL_DURATION (400 vs 354), so a flip delayed by this much begins only
     * after a single card's deal movement has finished.
     */
    private static final int MINIDEAL_FLIP_DELAY = 400;
    /**
     * Part of the NUM_OF_CARDS split. 104 - 54 = 50 cards are left for the STOCK_COUNT piles.
     */
    private static final int T_DEAL_COUNT = 54;

    // move-to-foundation animation timing
    private static final int MTF_CHECK_DELAY = 300;
    /**
     * The move-to-foundation check delay is 300, longer than this 250 start delay. Both are tuned
     * together with the per-card gap below.
     */
    private static final int MTF_NEW_ANIMATION_DELAY = 250;
    private static final int MTF_NEW_ANIMATION_DELAY_BEWEEN_CARDS = 30;
    private static final int MTF_NEW_ANIMATION_LENGTH = 500;
    private static final int MTF_NEW_ANIMATION_NO_GLOW_LENGTH = 610;
    /**
     * Must equal the two phases before it: MTF_NEW_ANIMATION_LENGTH 500 +
     * MTF_NEW_ANIMATION_NO_GLOW_LENGTH 610 = 1110. Update it whenever either phase changes.
     */
    private static final int MTF_NEW_ANIMATION_TOTAL_LENGTH = 1110;

    /**
     * Two 52-card decks: 2 * 52 = 104.
     */
    private static final int NUM_OF_CARDS = 104;
    public static final int MAX_SOUND_STREAMS = 8;

    /**
     * These strings are used as preference names. Changing a value rather than the constant name
     * makes previously stored entries unreachable under the new name.
     */
    public static final String HOLIDAY_PREF_NAME_FALL = "Fall";
    public static final String HOLIDAY_PREF_NAME_HALLOWEEN = "Halloween";
    public static final String HOLIDAY_PREF_NAME_NEW_YEARS = "NewYears";
    public static final String HOLIDAY_PREF_NAME_RAIN = "Rain";
    public static final String HOLIDAY_PREF_NAME_SPRING = "Spring";
    public static final String HOLIDAY_PREF_NAME_SUMMER = "Summer";
    /**
     * The stored name differs from the constant name. Keep "Sports" as it is so existing
     * preferences still match.
     */
    public static final String HOLIDAY_PREF_NAME_SUMMER_GAMES = "Sports";
    public static final String HOLIDAY_PREF_NAME_VALENTINES = "Valentines";
    public static final String HOLIDAY_PREF_NAME_WINTER = "Winter";

    public static final String REMINDER_PREF_NAME_BACKGROUND_CARDBACK = "BgCbReminder";
    /**
     * Appended to a reminder name to form a second key, e.g.
     * REMINDER_PREF_NAME_BACKGROUND_CARDBACK + this gives "BgCbReminderTime".
     */
    public static final String REMINDER_PREF_NAME_TIME_SUFFIX = "Time";

    private static boolean delaySettingsMapSetup = true;

    /**
     * Static, so these maps are shared by every instance of this view and survive view recreation
     * within the same process.
     */
    private static Map<String, String> userSettingsMap1 = new HashMap<>();
    private static Map<String, String> userSettingsMap2 = new HashMap<>();
    private static Map<String, String> userSettingsMap3 = new HashMap<>();
    private static Map<String, Object> treasureDataSettingsMap = new HashMap<>();

    public static final String MESSAGE_CARD_HIGHLIGHTING = "CardHighlightingMessage";

    private float density;
    public int cardH;
    public int cardW;

    private static float labelTextSize;

    protected Deck deck;

    private CardStack[] allStacks;

    private Drawable blackGlowDrawable;
    private Drawable clubParticleDrawable;
    private Drawable diamondParticleDrawable;
    private ArrayList<ImageView> clubParticles;
    private ArrayList<ImageView> diamondParticles;

    private int cardDealNum;
    private int cardCount;

    private int cardBackIndex;

    private int backgroundIndex;

    public int dpi;

    private int downX;
    private int downY;

    public boolean autoHintsActive;
    private Handler autoHintsHandler;
    private Handler cleanupHandler;

    private boolean autoCompleteAsked;
    private boolean completing;

    private Context context;
    private String alias;
    /**
     * Static, so a congratulations request set on one instance is seen by every other instance.
     */
    public static boolean showCongrats;

    private int dropCardSound;
    private int classicCardMoveSound;
    /**
     * Static fields below are shared by all instances. A new view sees whatever values the
     * previous one left behind until it overwrites them.
     */
    public static int heightPixels;
    public static int widthPixels;
    public static boolean isClassic;
    public static boolean isModern;

    public static int animationsAndSounds;
    public static int currentSuits;
    public static int numSuits;
    public static boolean dealing;
    public static boolean unresDeal;
    public static boolean unresUndo;

    public static Toolbar toolbar;

    public Card[] cards;

    public DailyChallengeEvent currentDailyChallengeEvent;

    private CrossPromoTray crossPromoTray;

    /**
     * Boxed, so it starts as null until it is assigned. Unboxing it before then throws
     * NullPointerException.
     */
    private Boolean HW_ACCELERATION_ENABLED;

    public static Spider activity; 

    /*The default value for tapDAQ's cross promo A/B test*/
    private static final String DEFAULT_CROSS_PROMO_TAPDAQ_AB_VALUE = "Off";

    //ADPARAMS definitions
    private static final String ADPARAMS_CROSS_PROMO_ENABLED_KEY = "CrossPromo";
    /**
     * Each default here is paired with the key constant just above it and stands in when that key
     * yields no value.
     */
    private static final boolean CROSS_PROMO_ENABLED_DEFAULT = true;
    private static final String ADPARAMS_CROSS_PROMO_CONGRATS_CONTENTS_KEY = "CrossPromoCongrats";
    /**
     * The default contents are a space-separated list of two entries. Congrats and tray defaults
     * are currently identical but are kept separately so each can differ.
     */
    private static final String CROSS_PROMO_CONGRATS_CONTENTS_DEFAULT = "solitaire freecell";
    private static final String ADPARAMS_CROSS_PROMO_TRAY_CONTENTS_KEY = "CrossPromoTray";
    private static final String CROSS_PROMO_TRAY_CONTENTS_DEFAULT = "solitaire freecell";
    private static final String ADPARAMS_CROSS_PROMO_TRAY_BADGE_STRING_ID = "TrayBadgeStringID";
    private static final String ADPARAMS_CROSS_PROMO_TAPDAQ_SETTING = "CrossPromoTapdaqSetting";
    private static final String TRAY_BADGE_VIEWED_ID = "TrayBadgeViewedID";

    /**
     * Foundation indices start right after the ten tableau slots (0 + TABLEAU_COUNT = 10).
     * Changing TABLEAU_COUNT without moving this start would make the two ranges overlap.
     */
    public static final int FOUNDATION = 10;
    public static final int TABLEAU = 0;
    /**
     * Stock starts where the foundations end: 10 + FOUND_COUNT = 18. If FOUND_COUNT changes, this
     * value has to move with it.
     */
    public static final int STOCK = 18;

    public static final int TABLEAU_COUNT = 10;
    /**
     * One foundation per completed 13-card run: 104 / 13 = 8.
     */
    public static final int FOUND_COUNT = 8;
    /**
     * The deal has to account for every card: T_DEAL_COUNT 54 plus 5 stock piles of 10 gives 54 +
     * 50 = 104 = NUM_OF_CARDS. Changing one of these numbers alone leaves cards over or short.
     */
    private static final int STOCK_COUNT = 5;
    /**
     * Matches the five takeover links for one promoted app.
     */
    private static final int TAPDAQ_TRAY_SLOT_COUNT = 5;

    //Solitaire Congrats Footer Ad Apps
    private static final boolean TRI_PEAKS_AVAILABLE_AMAZON = true;
    private static final int TRI_PEAKS_MIN_SDK_LEVEL = 16;
    /**
     * Every attribution link is a format string whose only conversion is the single %s. A literal
     * percent sign added to one of them must be written as %%, or formatting will throw or
     * misplace the argument.
     */
    private static final String TRI_PEAKS_CONGRATS_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_CONGRATS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided";
    private static final String TRI_PEAKS_CONGRATS_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_CONGRATS_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String TRI_PEAKS_TRAY_ATTR_LINK = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_TRAY_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided";
    private static final String TRI_PEAKS_TRAY_ATTR_LINK_AMZ = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_TRAY_AMZ_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";
    private static final String TRI_PEAKS_TAPDAQ_BACKUP_TRAY = "https://control.kochava.com/v1/cpi/click?campaign_id=TRI_PEAKS_TAPDAQ_BACKUP_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1";

    /**
     * Each promoted app has an availability flag, a minimum SDK level, and its set of links. Only
     * some apps have the _AMZ link variants, and this flag does not decide which do.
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
    /**
     * Five takeover links, the same number as TAPDAQ_TRAY_SLOT_COUNT.
     */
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
    /**
     * This name is referenced as spelled. Renaming it means updating every use.
     */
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

}
