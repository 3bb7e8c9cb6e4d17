package com.cyreno.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyreno.advertising.AdDisplayHandler;
import com.cyreno.advertising.AdParams2;
import com.cyreno.sfl.common.CalendarRanges;
import com.cyreno.sfl.common.CrossPromoTray;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The app's extra screens and services, each done from the app's start as a
 * player does it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtrasTest {
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * After an update the start-up prompts show what's new once; its Preview closes it
     * through the Done button's handler and opens the theme preview, whose Set puts the theme's
     * background and card back on the board. The next start shows no what's new; after the next
     * update it comes again and Done closes it.
     */
    @Test
    public void whatsNewOncePerVersionAndItsPreviewSetsTheTheme() throws Exception {
        prefs().edit().putLong("NewInstallTimestamp", System.currentTimeMillis())
                .putBoolean("ShowPrivacyPolicyMessage", false)
                .putInt(Settings.LAST_RUN_VERSION_CODE, BuildConfig.VERSION_CODE - 1).commit();
        ActivityController<Spider> app = AppStart.start();
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew instanceof WhatsNewDialog);
        assertTrue(whatsNew.isShowing());
        shot(app.get(), whatsNew.getWindow().getDecorView(), "target/extras-whatsnew.png");

        AppStart.tap(whatsNew.findViewById(R.id.whatsNewThemesButton));
        assertFalse(whatsNew.isShowing());
        assertTrue(PreviewScreen.isShowing());
        AppStart.tap(AppStart.findText(latestPopup(), "Set"));
        assertFalse(PreviewScreen.isShowing());
        int[] theme = seasonalTheme(true);
        assertEquals(theme[0], Spider.settings.getInt("Background", 0));
        assertEquals(theme[1], Spider.settings.getInt("CardBacks", 0));
        shot(app.get(), null, "target/extras-theme-set.png");

        app = restart(app);
        assertFalse(ShadowDialog.getLatestDialog() instanceof WhatsNewDialog);
        prefs().edit().putInt(Settings.LAST_RUN_VERSION_CODE, BuildConfig.VERSION_CODE - 1).commit();
        app = restart(app);    // the next update
        whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew instanceof WhatsNewDialog);
        AppStart.tap(whatsNew.findViewById(R.id.whatsNewDoneButton));
        assertFalse(whatsNew.isShowing());
    }

    /**
     * The seasonal theme: on a day of a seasonal range the first start offers the theme;
     * its Preview opens the same preview, whose Set puts the theme on the board. Off the ranges
     * no message comes.
     */
    @Test
    public void seasonalThemeMessageLeadsToThePreview() throws Exception {
        ActivityController<Spider> app = AppStart.start();
        int[] theme = seasonalTheme(false);
        if (theme == null) {
            assertNull(showingPrompt());
            return;
        }
        assertEquals("New Theme", showingPrompt());
        AppStart.tap(AppStart.findText(showingDialog().getWindow().getDecorView(), "Preview"));
        assertTrue(PreviewScreen.isShowing());
        View preview = latestPopup();
        shot(app.get(), preview, "target/extras-theme-preview.png");
        AppStart.tap(AppStart.findText(preview, "Set"));
        assertFalse(PreviewScreen.isShowing());
        assertEquals(theme[0], Spider.settings.getInt("Background", 0));
        assertEquals(theme[1], Spider.settings.getInt("CardBacks", 0));
        shot(app.get(), null, "target/extras-theme-on-board.png");
    }

    /**
     * The start-up prompts come one per start, in the chain's order, each while its
     * condition holds: privacy update, update prompt (ad params ask for a newer version), card
     * highlighting (its answer brings a follow-up), new card font, then a due reminder; after
     * that none.
     */
    @Test
    public void startUpPromptsComeOneAtATime() throws Exception {
        ActivityController<Spider> app = AppStart.start();
        setAdParams("{\"UpdatePromptVersionNumber\": 500}");
        String[][] chain = {{"Privacy Policy", "OK"}, {"Update Available", "Not Now"},
                {"Card Highlighting", "No Thanks"}, {"New Cards", "No Thanks"}, {"Backgrounds", "OK"}};
        for (String[] prompt : chain) {
            if (prompt[0].equals("Backgrounds")) {
                prefs().edit().putBoolean("BgCbReminder", true)
                        .putLong("BgCbReminderTime", System.currentTimeMillis() - 1000).commit();
            }
            app = restart(app);
            assertEquals(prompt[0], showingPrompt());
            AppStart.tap(AppStart.findText(showingDialog().getWindow().getDecorView(), prompt[1]));
            if (prompt[0].equals("Card Highlighting")) {
                assertEquals("Highlighting Off", showingPrompt());    // the follow-up
                AppStart.tap(AppStart.findText(showingDialog().getWindow().getDecorView(), "OK"));
            }
        }
        assertFalse(prefs().getBoolean("BgCbReminder", true));
        app = restart(app);
        assertNull(showingPrompt());
    }

    /**
     * Play and Random Deal: the deal menu shows no native-ad row, the board asks the ad
     * gate before the new deal and, with no ad coming, the new game is dealt at once.
     */
    @Test
    public void newDealPassesTheAdGate() throws Exception {
        ActivityController<Spider> app = AppStart.start();
        if (showingPrompt() != null) {
            AppStart.tap(AppStart.findText(showingDialog().getWindow().getDecorView(), "Later"));    // the seasonal theme
        }
        final int[] asked = {0};
        app.get().adDisplayHandler = new AdDisplayHandler(app.get()) {
            @Override
            public void attemptToShowAd(Runnable onDone) {
                asked[0]++;
                super.attemptToShowAd(onDone);
            }
        };
        AppStart.tap(AppStart.findText(app.get().findViewById(R.id.toolbar), "Play"));
        Dialog menu = showingDialog();
        assertNotNull(AppStart.findText(menu.getWindow().getDecorView(), "Choose a deal"));
        assertFalse(Spider.mwview.nativeAdsManager.nativeAdReady);
        shot(app.get(), menu.getWindow().getDecorView(), "target/extras-deal-menu.png");
        AppStart.tap(AppStart.findText(menu.getWindow().getDecorView(), "Random Deal"));
        assertEquals(1, asked[0]);
        AppStart.idle(3000);
        assertFalse(Spider.mwview.isDealing());
        int dealt = 0;
        for (Tableau column : Spider.mwview.getTableaus()) {
            dealt += column.size();
        }
        assertEquals(54, dealt);
        assertEquals(0, Spider.mwview.getMoves());
    }

    /**
     * With the cross-promo tray off (its apps installed) the toolbar's Gaming button opens
     * the Play Games screen; sign-in through the stand-in fails with its message. After a restart
     * (a player now signed in to the stand-in) the player tells a friend from settings (the
     * achievement waits, not signed in) and opens Play Games from settings; sign-in sends the
     * waiting achievement, and Achievements and Leaderboards start their screens and come back.
     */
    @Test
    public void playGamesSignInAchievementsAndLeaderboards() throws Exception {
        installApp("com.cyreno.solitaire");
        installApp("com.cyreno.freecell");
        ActivityController<Spider> app = AppStart.start();
        AppStart.tap(AppStart.findText(app.get().findViewById(R.id.toolbar), "Gaming"));
        View gaming = latestPopup();
        assertTrue(AppStart.findText(gaming, "Sign in to use leaderboards and achievements.").isShown());
        AppStart.tap(AppStart.findText(gaming, "Sign in"));
        assertTrue(AppStart.findText(gaming, "Sign-in failed.").isShown());
        shot(app.get(), gaming, "target/extras-gaming-failed.png");

        GoogleApiClient.signedInPlayerForTests = new Player("Tester");
        app = restart(app);
        AppStart.tap(AppStart.findText(app.get().findViewById(R.id.toolbar), "Settings"));
        ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class,
                shadowOf(app.get()).getNextStartedActivity()).setup();
        app.pause();
        clickPreference(settings.get(), "tellFriendPref");
        String shoutItOut = app.get().getString(R.string.achievement_shout_it_out);
        assertTrue(prefs().getString("PlayServices_pendingUnlockAchievments", "").contains(shoutItOut));
        clickPreference(settings.get(), "gamingScreen");
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();
        app.resume();
        AppStart.idle(1000);
        gaming = latestPopup();
        AppStart.tap(AppStart.findText(gaming, "Sign in"));
        assertTrue(AppStart.findText(gaming, "Tester").isShown());
        assertTrue(Games.Achievements.getUnlockedIds().contains(shoutItOut));
        assertEquals("", prefs().getString("PlayServices_pendingUnlockAchievments", null));

        for (String[] button : new String[][] {{"Achievements", Achievements.ACTION_VIEW_ACHIEVEMENTS},
                {"Leaderboards", Leaderboards.ACTION_VIEW_LEADERBOARDS}}) {
            View b = AppStart.findText(gaming, button[0]);
            AppStart.tap(b);
            ShadowActivity.IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
            assertEquals(button[1], started.intent.getAction());
            assertFalse(((View) b.getParent()).isEnabled());
            shadowOf(app.get()).receiveResult(started.intent, Activity.RESULT_OK, null);
            assertTrue(((View) b.getParent()).isEnabled());
        }
        shot(app.get(), gaming, "target/extras-gaming-signed-in.png");
    }

    /**
     * The app's A/B tray variant is stored on the first start and kept; the toolbar's Games
     * button opens the cross-promo tray, whose entries open store pages, and so does the
     * congratulations screen's cross-promo button; the cross-promo message waits until the
     * install is three days old and its Get It opens the store page.
     */
    @Test
    public void crossPromotionTrayCongratsAndMessage() throws Exception {
        prefs().edit().putLong("NewInstallTimestamp", System.currentTimeMillis() - 3 * DAY + 3600000)
                .putInt(Settings.LAST_RUN_VERSION_CODE, BuildConfig.VERSION_CODE).putBoolean("ShowPrivacyPolicyMessage", false)
                .putBoolean("CardHighlightingMessage", false).putBoolean("showNewCardFontMessage", false).commit();
        int abEvents = count(FlurryAgent.loggedEvents, "CrossPromoTapdaq_AB_FailedSeed_Default");
        ActivityController<Spider> app = AppStart.start();
        assertEquals(0, prefs().getInt("ABTest_CrossPromoTapdaq", -1));
        assertEquals(abEvents + 1, count(FlurryAgent.loggedEvents, "CrossPromoTapdaq_AB_FailedSeed_Default"));
        assertNull(crossPromoMessage());

        AppStart.tap(AppStart.findText(app.get().findViewById(R.id.toolbar), "Games"));
        CrossPromoTray tray = Spider.mwview.getCrossPromoTray();
        assertTrue(tray.isShowing());
        shot(app.get(), null, "target/extras-cross-promo-tray.png");
        AppStart.tap(AppStart.findText(tray, "Solitaire"));
        assertEquals("market://details?id=com.cyreno.solitaire", shadowOf(app.get()).getNextStartedActivity().getDataString());
        assertFalse(tray.isShowing());

        Spider.showCongratsScreen();    // where the win animation ends
        AppStart.idle(1000);
        View congrats = latestPopup();
        shot(app.get(), congrats, "target/extras-congrats.png");
        AppStart.tap(congrats.findViewById(R.id.crossPromoButton));
        assertEquals("market://details?id=com.cyreno.solitaire", shadowOf(app.get()).getNextStartedActivity().getDataString());

        prefs().edit().putLong("NewInstallTimestamp", System.currentTimeMillis() - 3 * DAY - 60000).commit();
        app = restart(app);
        View message = crossPromoMessage();
        shot(app.get(), message, "target/extras-cross-promo-message.png");
        AppStart.tap(AppStart.findText(message, "Get It"));
        assertEquals("market://details?id=com.cyreno.PyramidFree", shadowOf(app.get()).getNextStartedActivity().getDataString());
        assertEquals(0, prefs().getInt("ABTest_CrossPromoTapdaq", -1));
        assertEquals(abEvents + 1, count(FlurryAgent.loggedEvents, "CrossPromoTapdaq_AB_FailedSeed_Default"));
    }

    @After
    public void resetStandIns() throws Exception {
        GoogleApiClient.signedInPlayerForTests = null;
        setAdParams(null);
    }

    //-----------------------------
    // helpers
    //-----------------------------

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MWSpider", Context.MODE_PRIVATE);
    }

    /** Closes the app and starts it again, as the player does. */
    private static ActivityController<Spider> restart(ActivityController<Spider> app) {
        app.pause().stop().destroy();
        return AppStart.start();
    }

    /** Ad params as the ad server would hand them over (null: none, the stand-in's default). */
    private static void setAdParams(String json) throws Exception {
        Field adParams = Spider.class.getDeclaredField("adParams");
        adParams.setAccessible(true);
        adParams.set(null, json == null ? null : new AdParams2(new JSONObject(json)));
    }

    /** The one dialog showing (fails if there are more), or null. */
    private static Dialog showingDialog() {
        Dialog showing = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                assertNull("more than one dialog showing", showing);
                showing = d;
            }
        }
        return showing;
    }

    /** The title of the one prompt showing (the first text of its box), or null. */
    private static String showingPrompt() {
        Dialog d = showingDialog();
        if (d == null) {
            return null;
        }
        View v = d.getWindow().getDecorView();
        while (!(v instanceof TextView)) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        return ((TextView) v).getText().toString();
    }

    /** The showing cross-promo message box's window, or null. */
    private static View crossPromoMessage() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppStart.findText(d.getWindow().getDecorView(), "Get It") != null) {
                return d.getWindow().getDecorView();
            }
        }
        return null;
    }

    private static int count(List<String> list, String item) {
        int n = 0;
        for (String s : list) {
            if (s.equals(item)) {
                n++;
            }
        }
        return n;
    }

    /** Makes an app installed on the device. */
    private static void installApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The content of the popup window shown last (the app's full-screen screens). */
    private static View latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** A tap on a settings entry (what the settings list does with a tap on its row). */
    @SuppressWarnings("deprecation")
    private static void clickPreference(PreferenceActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        Preference entry = settings.findPreference(key);
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == entry) {
                screen.onItemClick(settings.getListView(), null, i, 0);
                AppStart.idle(1000);
                return;
            }
        }
        throw new AssertionError("no settings entry " + key);
    }

    /** The board with a dialog or popup window (overlay, may be null) drawn where it shows. */
    private static void shot(Spider activity, View overlay, String file) throws Exception {
        View board = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        board.draw(canvas);
        if (overlay != null) {
            int[] at = new int[2];
            overlay.getLocationOnScreen(at);
            canvas.translate(at[0], at[1]);
            overlay.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The background and card back of today's seasonal theme, in the order the app checks the
     * ranges; what's new falls back to Fall (6, 34) outside them, the seasonal message to none.
     */
    private static int[] seasonalTheme(boolean whatsNewFallback) {
        CalendarRanges[] ranges = {CalendarRanges.SUMMER_GAMES, CalendarRanges.SUMMER, CalendarRanges.FALL,
                CalendarRanges.HALLOWEEN, CalendarRanges.NEW_YEARS, CalendarRanges.WINTER, CalendarRanges.VALENTINES,
                CalendarRanges.SPRING, CalendarRanges.RAIN};
        int[] bg = {5, 4, 6, 7, 10, 8, 9, 11, 12};
        for (int i = 0; i < ranges.length; i++) {
            if (ranges[i].isTodayInRange()) {
                return new int[] {bg[i], bg[i] + 28};
            }
        }
        return whatsNewFallback ? new int[] {6, 34} : null;
    }
}
