package com.cyreno.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;
import com.cyreno.sfl.dailychallenge.DailyStyleScreen;
import com.cyreno.spiderserver.StandInGameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's server jobs against the server stand-in, each from the app's start as a
 * player does them: the winning deal, its leaderboards and the alias, the solution replay and the
 * daily challenge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WinDealTest {
    private StandInGameServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * "Winning Deal" from the deal menu deals the server's deal (fetched when the board was
     * made) and shows the winning-deal button.
     */
    @Test
    public void winningDealFromTheDealMenu() throws Exception {
        server = AppStart.startGameServer(null);
        startAndDealAWinner();
        assertEquals(columns(shippedDeal(false)[3]), layout());
        assertNotNull(find("Winning"));
        AppStart.idle(2000);
        screenshot("target/windeal-winning.png");
    }

    /** Server unreachable: "Winning Deal" offers a random deal instead, and deals one. */
    @Test
    public void noWinningDealOffersARandomDeal() throws Exception {
        server = AppStart.startGameServer(null);
        server.stop();
        Spider spider = AppStart.start().get();
        waitForServer();
        String before = layout();
        AppStart.tapToolbar(spider, "Play");
        tap("Winning Deal");
        assertNotNull(find(spider.getString(R.string.playrandominstead)));
        tap("Random Deal");
        AppStart.idle(3000);
        assertFalse(before.equals(layout()));
        assertNull(find("Winning"));
    }

    /** A deal the game cannot read: the board is cleared, and Random Deal still deals. */
    @Test
    public void anUnreadableWinningDealOffersARandomDeal() throws Exception {
        String[] deal = shippedDeal(false);
        server = AppStart.startGameServer(dealFile(deal[0] + " 1 - X" + deal[3].substring(1) + " " + deal[4]));
        Spider spider = AppStart.start().get();
        waitForServer();
        AppStart.tapToolbar(spider, "Play");
        tap("Winning Deal");
        tap("Random Deal");
        AppStart.idle(3000);
        int cards = 0;
        for (Tableau t : Spider.mwview.getTableaus()) cards += t.size();
        assertEquals(54, cards);
    }

    /**
     * After winning the deal, its leaderboards list the other players' reported rows
     * and the player's own row, highlighted; the tabs switch between the boards. The alias the
     * player then creates (AliasConfig, over HTTPS) is stored and shown on that row.
     */
    @Test
    public void leaderboardsAfterAWinShowThePlayerAndTheNewAlias() throws Exception {
        server = AppStart.startGameServer(null);
        otherPlayer("p1", "Alice", 101, 200000, 500, 1);
        otherPlayer("p2", "Bob", 101, 1, 60, 0);
        Spider spider = startAndDealAWinner();
        playToWin(spider, shippedDeal(false)[4]);
        assertTrue(Spider.mwview.isGameOver());
        congratulations(spider);
        AppStart.tap(find(R.id.aboutDealButton));

        // the board where the player ranks best comes first
        int score = Score.score, moves = Spider.mwview.getMoves();
        assertEquals(String.format("[Alice 200000, * Anonymous %d]", score), board());
        tap("Best Score");
        assertEquals(String.format("[Alice 200000, * Anonymous %d, Bob 1]", score), board());
        tap("Fewest Moves");
        assertEquals(String.format("[Bob 60, * Anonymous %d, Alice 500]", moves), board());
        screenshot("target/windeal-leaderboards.png");

        tap("Create Alias");
        AliasConfig alias = openedAliasConfig(spider);
        aliasAction(alias, "Carol");
        assertNotNull(find(alias.getString(R.string.aliasconfigcomp)));
        assertEquals("Carol", Spider.settings.getString("Alias", null));
        AppStart.tap(alias.findViewById(R.id.aliasdone));
        assertTrue(alias.isFinishing());
        assertEquals(String.format("[Bob 60, * Carol %d, Alice 500]", moves), board());
    }

    /** Refusals: a taken alias, a bad alias, and no network. */
    @Test
    public void aliasTakenBadOrWithoutNetwork() throws Exception {
        server = AppStart.startGameServer(null);
        otherPlayer("p1", "Alice", 101, 2000, 300, 1);
        Spider spider = startAndDealAWinner();
        AppStart.tapToolbar(spider, "Winning");
        tap("Create Alias");
        AliasConfig alias = openedAliasConfig(spider);
        aliasAction(alias, "alice");
        assertNotNull(find(alias.getString(R.string.aliasused)));
        aliasAction(alias, "Bob<b>");
        assertNotNull(find(alias.getString(R.string.badalias)));
        assertNull(Spider.settings.getString("Alias", null));
        ConnectivityManager cm = (ConnectivityManager) alias.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        aliasAction(alias, "Bob");
        assertNotNull(find(alias.getString(R.string.nonet)));
        assertNull(Spider.settings.getString("Alias", null));
    }

    /**
     * The leaderboards' Show Win replays the deal's solution: pause switches to single
     * steps, each tap one move; play, forward and fast forward run it on to the win, then the
     * replay prompt comes.
     */
    @Test
    public void showMeHowToWinReplaysTheSolution() throws Exception {
        server = AppStart.startGameServer(null);
        Spider spider = startAndDealAWinner();
        AppStart.tapToolbar(spider, "Winning");
        tap("Show Win");
        tap("Yes");
        AppStart.idle(5000);
        assertEquals(54, AppStart.cardsOnTableaus());
        AppStart.tap(solutionButton(R.drawable.playerpause));
        String paused = layout();
        AppStart.idle(3000);
        assertEquals(paused, layout());
        AppStart.tap(solutionButton(R.drawable.playersinglestep));
        assertFalse(paused.equals(layout()));
        AppStart.tap(solutionButton(R.drawable.playerplay));
        AppStart.idle(3000);
        AppStart.tap(solutionButton(R.drawable.playerfwd));
        AppStart.idle(3000);
        AppStart.tap(solutionButton(R.drawable.playerfastfwd));
        for (int i = 0; i < 60 && Spider.mwview.getNumFullFounds() < 8; i++) {
            AppStart.idle(5000);
        }
        assertEquals(8, Spider.mwview.getNumFullFounds());
        AppStart.idle(3000);
        assertNotNull(find(spider.getString(R.string.alertReplayWinning)));
        assertNull(solutionButton(R.drawable.playerplay));
    }

    /** A solution that cannot be played shows the bad-solution message. */
    @Test
    public void aBadSolutionShowsItsMessage() throws Exception {
        String[] deal = shippedDeal(false);
        server = AppStart.startGameServer(dealFile(deal[0] + " 1 - " + deal[3] + " 07D" + deal[4]));
        Spider spider = startAndDealAWinner();
        AppStart.tapToolbar(spider, "Winning");
        tap("Show Win");
        tap("Yes");
        AppStart.idle(6000);
        assertNotNull(find(spider.getString(R.string.badsol)));
    }

    /**
     * The daily calendar's Play Now requests today's deal with the loading toast showing;
     * the deal is dealt, and its win is recorded, so the calendar then shows the day solved.
     */
    @Test
    public void dailyChallengeIsPlayedAndItsWinRecorded() throws Exception {
        String[] daily = shippedDeal(true);
        DailyChallengeArchive.DailyDate today = DailyChallengeArchive.DailyDate.today();
        server = AppStart.startGameServer(dealFile(daily[0] + " 1 " + today.toParsableString() + " " + daily[3] + " " + daily[4]));
        Spider spider = AppStart.start().get();
        waitForServer();
        AppStart.tapToolbar(spider, "Play");
        tap("Daily Challenge");
        synchronized (server) {
            // the server answers once the test lets go of it
            tap("Play Now");
            assertNotNull(find(spider.getString(R.string.loading_please_wait)));
        }
        waitForServer();
        assertEquals(columns(daily[3]), layout());
        assertNotNull(find(spider.getString(R.string.playing_daily_challenge, today.toUserFriendlyString())));
        assertFalse(DailyChallengeArchive.instance().getDayArchive(today).won);

        playToWin(spider, daily[4]);
        assertTrue(Spider.mwview.isGameOver());
        assertTrue(DailyChallengeArchive.instance().getDayArchive(today).won);
        congratulations(spider);
        AppStart.tap(find(R.id.congratsDone));
        AppStart.tapToolbar(spider, "Daily");
        assertNotNull(find(today.toUserFriendlyString() + ": " + spider.getString(R.string.solved)));
        screenshot("target/windeal-daily.png");
    }

    /** With the server not answering, Play Now shows the unable-to-retrieve message. */
    @Test
    public void dailyChallengeUnavailable() throws Exception {
        server = AppStart.startGameServer(null);
        server.stop();
        Spider spider = AppStart.start().get();
        AppStart.tapToolbar(spider, "Play");
        tap("Daily Challenge");
        tap("Play Now");
        waitForServer();
        assertNotNull(find(spider.getString(R.string.unable_retrieve_daily)));
    }

    // ---- the player's steps ----

    /** Starts the app and deals the server's winning deal from the deal menu. */
    private static Spider startAndDealAWinner() throws Exception {
        Spider spider = AppStart.start().get();
        waitForServer();
        AppStart.tapToolbar(spider, "Play");
        tap("Winning Deal");
        return spider;
    }

    /**
     * Plays a solution as a player: drags for the column moves, taps on the stock for its deals;
     * the game sends each finished run home by itself, and the last cards once all are dealt and
     * face up.
     */
    private static void playToWin(Spider spider, String solution) {
        for (int i = 0; i < solution.length() && !Spider.mwview.isGameOver(); i += 3) {
            int from = pile(solution.charAt(i)), to = pile(solution.charAt(i + 1)), count = pile(solution.charAt(i + 2));
            Tableau[] t = Spider.mwview.getTableaus();
            if (from == 18) {
                if (to == 0) {
                    tapStock(spider);
                }
            } else if (to >= 10) {
                AppStart.idle(2000 / 13);
            } else if (t[from].size() < count) {
                break;    // the game is finishing by itself
            } else {
                float[] a = AppStart.on(t[from].get(t[from].size() - count));
                float[] b = t[to].size() > 0 ? AppStart.on(t[to].getLastCard()) : on(t[to]);
                AppStart.drag(spider, a[0], a[1], b[0], b[1] + Spider.mwview.getCardH() / 4f);
            }
        }
        for (int i = 0; i < 30 && !Spider.mwview.isGameOver(); i++) {
            AppStart.idle(1000);
        }
    }

    /** Lets the win animation (of random length) end in the congratulations screen. */
    private static void congratulations(Spider spider) {
        for (int i = 0; i < 30 && !spider.congratsPopup.isShowing(); i++) {
            AppStart.idle(1000);
        }
        assertTrue(spider.congratsPopup.isShowing());
    }

    private static int pile(char c) {
        return c == 'M' ? 18 : c >= 'A' ? c - 'A' + 10 : c - '0';
    }

    /** The spot of an empty column, in window coordinates. */
    private static float[] on(Tableau t) {
        int[] at = new int[2];
        Spider.mwview.getLocationInWindow(at);
        return new float[] {at[0] + t.getStackX() + Spider.mwview.getCardW() / 2f, at[1] + t.getStackY() + Spider.mwview.getCardH() / 8f};
    }

    private static void tapStock(Spider spider) {
        ViewGroup board = spider.getViewGroup();
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof Stock && ((Stock) board.getChildAt(i)).size() > 0) {
                float[] p = AppStart.on(((Stock) board.getChildAt(i)).getLastCard());
                AppStart.tap(spider, p[0], p[1]);
                return;
            }
        }
        throw new AssertionError("no stock left");
    }

    /** The AliasConfig screen that the app has just asked for. */
    private static AliasConfig openedAliasConfig(Spider spider) {
        Intent intent = shadowOf(spider).getNextStartedActivity();
        assertEquals(AliasConfig.class.getName(), intent.getComponent().getClassName());
        AliasConfig alias = Robolectric.buildActivity(AliasConfig.class, intent).setup().get();
        AppStart.idle(500);
        return alias;
    }

    /** Types the alias and taps the create/update button; waits for the server's answer. */
    private static void aliasAction(AliasConfig alias, String text) throws Exception {
        ((EditText) alias.findViewById(R.id.alias)).setText(text);
        AppStart.tap(alias.findViewById(R.id.aliasaction));
        for (int i = 0; i < 100 && !alias.findViewById(R.id.aliasaction).isEnabled(); i++) {
            Thread.sleep(50);
            AppStart.idle(50);
        }
        AppStart.idle(500);
    }

    /** The leaderboard shown: "alias value" a row, the player's highlighted row starred. */
    private static String board() throws Exception {
        List<String> rows = new ArrayList<String>();
        TableLayout table = (TableLayout) findView(TableLayout.class);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            List<String> texts = new ArrayList<String>();
            collectTexts(row, texts);
            boolean mine = row.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) row.getBackground()).getColor() == DailyStyleScreen.DAILY_CHALLENGE_ORANGE;
            rows.add((mine ? "* " : "") + texts.get(1) + " " + texts.get(2));
        }
        return rows.toString();
    }

    private static void collectTexts(View v, List<String> texts) {
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    private static ImageButton solutionButton(int icon) throws Exception {
        ViewGroup board = Spider.appInstance.getViewGroup();
        for (int i = 0; i < board.getChildCount(); i++) {
            View v = board.getChildAt(i);
            if (v instanceof ImageButton && v.isShown()
                    && shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId() == icon) {
                return (ImageButton) v;
            }
        }
        return null;
    }

    // ---- the server and its deals ----

    /** Lets the app's requests to the server (WinDeal threads) finish and their answers arrive. */
    private static void waitForServer() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof WinDeal) {
                t.join(10000);
            }
        }
        AppStart.idle(1500);
    }

    /** Another player with an alias, who has reported a win of the deal to the server. */
    private void otherPlayer(String id, String alias, int gid, int score, int moves, int firstPlay) throws Exception {
        send("/Spider/CreateAlias.php?&u=" + id + "&a=" + alias);
        String query = "&v=0&g=" + gid + "&m=" + moves + "&t=200&a=" + id + "&u=0&h=0&s=" + score + "&z=0&n=1&f="
                + firstPlay + "&dc=0";
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(query.getBytes(StandardCharsets.UTF_8))) {
            md5.append(String.format("%02x", b & 0xff));
        }
        assertEquals("OK", send("/Spider/ReportStatsA.php?" + query + "&signature=" + md5));
    }

    private String send(String path) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + server.port() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A deal of the shipped deal file with one suit: id, suits, date, deck, solution. */
    private static String[] shippedDeal(boolean daily) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StandInGameServer.class.getResourceAsStream("deals.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split("#")[0].trim().split("\\s+");
                if (f.length == 5 && f[1].equals("1") && daily == !f[2].equals("-")) {
                    return f;
                }
            }
        }
        throw new AssertionError("no such deal");
    }

    private static File dealFile(String line) throws Exception {
        File file = File.createTempFile("deals", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The columns of a one-suit deck string (rank/suit/copy, face up or down), as layout() gives them. */
    private static String columns(String deck) {
        StringBuilder b = new StringBuilder();
        for (int t = 0; t < 10; t++) {
            for (int p = t; p < 54; p += 10) {
                int rank = "0123456789TJQK".indexOf(deck.charAt(3 * p));
                b.append(rank).append('/').append(deck.charAt(3 * p + 1)).append('/').append(deck.charAt(3 * p + 2))
                        .append(p + 10 >= 54 ? '+' : '-').append(' ');
            }
            b.append('|');
        }
        return b.toString();
    }

    private static String layout() {
        StringBuilder b = new StringBuilder();
        for (Tableau t : Spider.mwview.getTableaus()) {
            for (Card c : t.getCards()) {
                b.append(c.getRank()).append('/').append(c.getSuit()).append('/').append(c.getDupeNum())
                        .append(c.getShowFront() ? '+' : '-').append(' ');
            }
            b.append('|');
        }
        return b.toString();
    }

    // ---- the screen: every window (activity, dialogs, popups), topmost first ----

    @SuppressWarnings("unchecked")
    private static List<View> windows() throws Exception {
        Class<?> c = Class.forName("android.view.WindowManagerGlobal");
        Object global = c.getMethod("getInstance").invoke(null);
        Field views = c.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> list = new ArrayList<View>((List<View>) views.get(global));
        java.util.Collections.reverse(list);
        return list;
    }

    /** Writes every window (the board, and the popups and dialogs over it) as a PNG. */
    private static void screenshot(String file) throws Exception {
        List<View> windows = windows();
        View board = Spider.appInstance.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = windows.size() - 1; i >= 0; i--) {
            View root = windows.get(i);
            if (root.isShown()) {
                int[] at = new int[2];
                root.getLocationOnScreen(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                root.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The shown text view with this text, in the topmost window that has one. */
    private static View find(String label) throws Exception {
        for (View root : windows()) {
            View v = AppStart.findText(root, label);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static View find(int id) throws Exception {
        for (View root : windows()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    private static View findView(Class<?> type) throws Exception {
        for (View root : windows()) {
            View v = AppStart.find(root, type::isInstance);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static void tap(String label) throws Exception {
        View v = find(label);
        assertNotNull(label, v);
        AppStart.tap(v);
    }
}
