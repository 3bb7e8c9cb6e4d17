package com.cyreno.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.tools.CropActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screen, opened from the toolbar of the running game as a player does it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {

    /**
     * Every preference writes its value to "MWSpider"; on return the game runs with it
     * (Spider.newSettings); Done closes the screen and saves. A new suit count waits for the next
     * deal, which the player asks for from the deal menu.
     * (A screen with cards of 43 px or more, where the card-face choice is offered.)
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void eachSettingIsAppliedOnReturn() throws Exception {
        ActivityController<Spider> game = AppStart.start();
        Spider spider = game.get();
        MWView board = Spider.mwview;
        Preferences prefs = openSettings(game);

        // every checkbox: one tap flips it and stores the new state under the game's key
        String[][] boxes = {{"soundsCheckBox", "Sounds"}, {"tapMoveCheckBox", "TapMove"},
                {"highlightMovesCheckBox", "HighlightMovableCards"}, {"landscapeOffsetCheckBox", "LandscapeOffset"},
                {"congratsCheckBox", "Congrats"}, {"rightHandCheckBox", "RightHand"},
                {"fullscreenCheckBox", "Fullscreen"}, {"unresDealCheckBox", "UnresDeal"},
                {"unresUndoCheckBox", "UnresUndo"}, {"scoreCheckBox", "Score"},
                {"timeMovesCheckBox", "TimeMoves"}, {"autoHintsCheckBox", "AutoHints"}};
        boolean[] now = new boolean[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference(boxes[i][0]);
            boolean before = box.isChecked();
            click(prefs, boxes[i][0]);
            now[i] = box.isChecked();
            assertEquals(boxes[i][0], !before, now[i]);
            String key = boxes[i][1];
            boolean stored = key.equals("Score") ? Spider.settings.getInt(key, -1) == 1
                    : key.equals("Congrats") ? !Spider.settings.getBoolean(key, true) // stored as "off"
                    : Spider.settings.getBoolean(key, !now[i]);
            assertEquals(key, now[i], stored);
        }
        // the lists: few animations, blue background, card back "Blue Pattern", modern faces,
        // landscape, two suits
        pick(prefs, "animationsAndSoundsPref", "0");
        pick(prefs, "bgPref", "2");
        pick(prefs, "cbPref", "3");
        pick(prefs, "cfPref", "MODERN");
        pick(prefs, "orPref", "3");
        pick(prefs, "nsPref", "2");
        assertNotNull(find(prefs.getWindow().getDecorView(), TextView.class, spider.getString(R.string.newsuit)));
        assertEquals(0, Spider.settings.getInt("AnimationsAndSounds", 1));
        assertEquals(1, Spider.settings.getInt("Background", 0));
        assertEquals(2, Spider.settings.getInt("CardBacks", 0));
        assertEquals("MODERN", Spider.settings.getString("cfValue", null));
        assertEquals(2, Spider.settings.getInt("Orientation", 0));
        assertEquals(2, Spider.settings.getInt("NumSuits", 1));

        // Done closes the screen and saves; the game comes back with the new settings
        prefs.findViewById(R.id.settings_done).performClick();
        assertTrue(prefs.isFinishing());
        game.restart().resume();
        AppStart.idle(1000);
        assertEquals(now[0], board.sounds);
        assertEquals(now[1], field(board, "tapMove"));
        assertEquals(now[2], board.showDimming);
        assertEquals(!now[4], Spider.congratsOff);
        assertEquals(now[5], board.rightHand);
        assertEquals(now[6], spider.isFullscreen());
        assertEquals(now[7], MWView.unresDeal);
        assertEquals(now[8], MWView.unresUndo);
        assertEquals(now[9] ? 1 : 0, board.scoring);
        assertEquals(now[10], field(board, "timeMoves"));
        assertEquals(now[11], board.useAutoHints);
        assertFalse(MWView.isNewAnimationsAndSoundsOn());
        assertTrue(MWView.isModern);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, spider.getRequestedOrientation());
        ImageView bg = (ImageView) spider.findViewById(R.id.backgroundView);
        assertSame(board.imageManager.getBackground(), bg.getDrawable());
        assertEquals(1, field(board, "backgroundIndex"));
        Bitmap back = board.imageManager.getCardBack(Spider.landscape);
        for (Card card : board.cards) assertSame(back, field(card, "back"));

        // the game in progress keeps its one suit; the next deal has two
        assertEquals(1, board.deck.getSuitNum());
        float[] play = AppStart.centre(find(spider.getWindow().getDecorView(), TextView.class, spider.getString(R.string.menu_play)));
        AppStart.tap(spider, play[0], play[1]);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        AppStart.idle(3000);
        assertEquals(2, board.deck.getSuitNum());
        AppStart.screenshot(spider, "target/settings-applied.png");
    }

    /**
     * "Custom Image" in the background list and in the card back list opens the picture
     * picker; the picked picture goes through CropActivity and the game shows the cropped picture.
     */
    @Test
    public void customBackgroundAndCardBackFromAPicture() throws Exception {
        ActivityController<Spider> game = AppStart.start();
        Spider spider = game.get();
        MWView board = Spider.mwview;
        Preferences prefs = openSettings(game);

        cropPicture(prefs, "bgPref", "4", Color.RED);
        assertEquals(3, Spider.settings.getInt("Background", 0));
        cropPicture(prefs, "cbPref", "999", Color.BLUE);
        assertEquals(999, Spider.settings.getInt("CardBacks", 0));
        prefs.findViewById(R.id.settings_done).performClick();
        game.restart().resume();
        AppStart.idle(1000);

        ImageView bg = (ImageView) spider.findViewById(R.id.backgroundView);
        Bitmap shown = ((BitmapDrawable) bg.getDrawable()).getBitmap();
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        Bitmap back = board.imageManager.getCardBack(Spider.landscape);
        assertEquals(Color.BLUE, back.getPixel(back.getWidth() / 2, back.getHeight() / 2));
        for (Card card : board.cards) assertSame(back, field(card, "back"));
        AppStart.screenshot(spider, "target/settings-custom.png");
    }

    /** Picks the list's "custom" entry, answers the picker with a one-colour picture and accepts the crop. */
    private static void cropPicture(Preferences prefs, String key, String custom, int colour) throws Exception {
        pick(prefs, key, custom);
        ShadowActivity.IntentForResult picker = shadowOf(prefs).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        File file = new File(prefs.getCacheDir(), key + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(prefs).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent crop = shadowOf(prefs).getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        // The board's dim layer fades its own copy of the black colour, not the crop screen's.
        assertEquals(Color.BLACK, ((ColorDrawable) cropper.findViewById(R.id.cropRootView).getBackground()).getColor());
        View accept = cropper.findViewById(SFLApp.Resource.ID_CROP_ACCEPT_BUTTON.getID());
        for (int i = 0; i < 50 && accept.getVisibility() != View.VISIBLE; i++) waitForThreads();
        accept.performClick();
        for (int i = 0; i < 50 && !cropper.isFinishing(); i++) waitForThreads();
        assertTrue(cropper.isFinishing());
    }

    private static void waitForThreads() throws InterruptedException {
        Thread.sleep(100);
        AppStart.idle(100);
    }

    /**
     * The settings screen's other screens and links: Statistics, Rules, Tips and the alias
     * screen start; the privacy and copyright pages open in MobilityWeb on their "website";
     * Facebook and Twitter go to the browser (ACTION_VIEW).
     */
    @Test
    public void otherScreensAndLinks() throws Exception {
        Preferences prefs = openSettings(AppStart.start());
        Object[][] screens = {{"statsScreen", Statistics.class}, {"rulesPref", Rules.class},
                {"tipsPref", Tips.class}, {"aliasPref", AliasConfig.class},
                {"privacyPref", MobilityWeb.class}, {"copyrightPref", MobilityWeb.class}};
        for (Object[] screen : screens) {
            click(prefs, (String) screen[0]);
            Intent started = shadowOf(prefs).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
            Activity shown = Robolectric.buildActivity((Class<? extends Activity>) screen[1], started).setup().get();
            assertTrue(shown.getWindow().getDecorView().isShown());
            if (shown instanceof MobilityWeb) {
                assertEquals(started.getStringExtra("website"),
                        shadowOf(find(shown.getWindow().getDecorView(), WebView.class, null)).getLastLoadedUrl());
            }
        }
        assertTrue(AliasConfig.fromSettings);
        click(prefs, "facebookPref");
        Intent facebook = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        assertEquals("www.facebook.com", facebook.getData().getHost());
        click(prefs, "twitterPref");
        Intent twitter = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("mobile.twitter.com", twitter.getData().getHost());
    }

    /**
     * Tell a friend from the settings screen, and from the prompter once the app has been
     * launched often enough, installed long enough and won often enough (7 days, 10 launches,
     * 5 wins): both share the friendEmail texts and unlock "shout it out" on Play Games.
     */
    @Test
    public void tellAFriendFromSettingsAndFromThePrompter() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("tellafriendprompter", 0).edit()
                .putLong("firstLaunch", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L)
                .putInt("launchCount", 9).putInt("sigEvents", 4).commit();
        app.getSharedPreferences("MWSpider", 0).edit().putBoolean("PlayServices_autoSignIn", true).commit();
        GoogleApiClient.signedInPlayerForTests = new Player("Pat");
        ActivityController<Spider> game = AppStart.start();
        Spider spider = game.get();
        assertTrue(Spider.playServices.isConnected());
        String shoutItOut = spider.getString(R.string.achievement_shout_it_out);
        String body = spider.getString(R.string.friendEmailBody, spider.getString(R.string.app_name),
                spider.getString(R.string.webAddress) + " ");

        Preferences prefs = openSettings(game);
        click(prefs, "tellFriendPref");
        assertShare(shadowOf(prefs).getNextStartedActivity(), body);
        prefs.findViewById(R.id.settings_done).performClick();
        game.restart().resume();    // the game signs in again and sends what waited
        AppStart.idle(500);
        assertTrue(Games.Achievements.getUnlockedIds().remove(shoutItOut));

        // the fifth win brings up the prompter
        MWView board = Spider.mwview;
        Tableau[] columns = board.getTableaus();
        List<Card> pool = new ArrayList<>(Arrays.asList(board.cards));
        for (int i = 0; i < 104; i++) {     // eight runs King to Ace in one suit, the last Ace apart
            for (Card card : pool) {
                if (card.getRank() == 13 - i % 13 && (i % 13 == 0 || card.getSuit() == columns[i / 13].getLastCard().getSuit())) {
                    pool.remove(card);
                    columns[i == 103 ? 8 : i / 13].add(card);
                    card.setShowFront(true);
                    break;
                }
            }
        }
        for (Tableau column : columns) column.repaint();
        AppStart.idle(500);
        float[] ace = AppStart.centre(columns[8].getLastCard());
        float[] two = AppStart.centre(columns[7].getLastCard());
        AppStart.drag(spider, ace[0], ace[1], two[0], two[1] + 10);
        AppStart.idle(5000);
        assertTrue(board.isGameOver());
        Dialog prompt = ShadowDialog.getLatestDialog();
        View window = prompt.getWindow().getDecorView();
        assertNotNull(find(window, TextView.class, spider.getString(R.string.pleasetellafriend, spider.getString(R.string.app_name))));
        shot(window, "target/settings-tell-a-friend-prompt.png");
        find(window, Button.class, spider.getString(R.string.tellFriend)).performClick();
        assertShare(shadowOf(spider).getNextStartedActivity(), body);
        assertTrue(Games.Achievements.getUnlockedIds().remove(shoutItOut));
        assertFalse(prompt.isShowing());
        assertTrue(app.getSharedPreferences("tellafriendprompter", 0).getBoolean("dontshowagain", false));
    }

    private static void assertShare(Intent chooser, String body) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.friendEmailSubject),
                share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(body, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Writes a window (a dialog's, the settings screen's) as a PNG. */
    private static void shot(View root, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TypedValue background = new TypedValue();    // drawn by the window, not by the decor view
        root.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
        if (background.type >= TypedValue.TYPE_FIRST_COLOR_INT && background.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            canvas.drawColor(background.data);
        }
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void signOut() {
        GoogleApiClient.signedInPlayerForTests = null;
    }

    /**
     * With Helpshift off, the support entry sends an e-mail to support that carries the
     * support information Preferences builds, which states the game's settings as the game runs
     * them (on a new install none of them has been written yet).
     */
    @Test
    public void supportEmailCarriesTheSupportInfo() throws Exception {
        ActivityController<Spider> game = AppStart.start();
        MWView board = Spider.mwview;
        Preferences prefs = openSettings(game);
        Preference support = prefs.findPreference("supportPref");
        assertEquals(prefs.getString(R.string.supportEmail), support.getTitle());
        shot(prefs.getWindow().getDecorView(), "target/settings.png");
        click(prefs, "supportPref");
        Intent chooser = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(prefs.getString(R.string.supportEmailAddress), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(prefs.getString(R.string.supportSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(prefs.getString(R.string.emailProblem)));
        String[] lines = {"Version Name=" + BuildConfig.VERSION_NAME, "Store=Google", "Google Play Games=Logged Out",
                "Number of Suits=" + board.getNumSuits(), "Games Played=" + board.stats.getTotalGamesPlayed(),
                "Sounds=" + onOff(board.sounds), "Card Highlighting=" + onOff(board.showDimming),
                "Right Handed=" + onOff(board.rightHand), "Show Time/Moves=" + onOff((Boolean) field(board, "timeMoves")),
                "Show Score=" + onOff(board.scoring == 1), "Auto Hints=" + onOff(board.useAutoHints),
                "Current Game=Random"};
        for (String line : lines) assertTrue(line, text.contains("\n" + line + "\n"));
    }

    private static String onOff(boolean on) {
        return on ? "On" : "Off";
    }

    /** Taps the toolbar's Settings button and brings up the Preferences activity it starts. */
    static Preferences openSettings(ActivityController<Spider> game) {
        Spider spider = game.get();
        TextView label = find(spider.getWindow().getDecorView(), TextView.class, spider.getString(R.string.menu_settings));
        float[] c = AppStart.centre(label);
        AppStart.tap(spider, c[0], c[1]);
        Intent started = shadowOf(spider).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), started.getComponent().getClassName());
        game.pause().stop();
        Preferences prefs = Robolectric.buildActivity(Preferences.class, started).setup().get();
        AppStart.idle(500);
        return prefs;
    }

    /** A tap on a row of the settings list. */
    static void click(Preferences prefs, String key) {
        ListView list = prefs.getListView();
        ListAdapter adapter = list.getAdapter();
        Preference p = prefs.findPreference(key);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                list.performItemClick(null, i, adapter.getItemId(i));
                AppStart.idle(300);
                return;
            }
        }
        fail("no row " + key);
    }

    /** A tap on a list setting's row, then on one entry of the list it opens. */
    static void pick(Preferences prefs, String key, String value) {
        click(prefs, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(key, dialog.isShowing());
        int index = ((ListPreference) prefs.findPreference(key)).findIndexOfValue(value);
        dialog.getListView().performItemClick(null, index, index);
        AppStart.idle(300);
    }

    /** The first shown view of the type (with the text, if one is given) in a window. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && v.isShown() && (text == null || text.contentEquals(((TextView) v).getText()))) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}


