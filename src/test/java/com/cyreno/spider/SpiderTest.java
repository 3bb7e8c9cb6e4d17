package com.cyreno.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyreno.spiderserver.StandInGameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The main activity's jobs, done as a player does them from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpiderTest {

    /**
     * The start command (README): with the game server's stand-in running, the first start deals
     * a game; the window is written to target/spider.png.
     */
    @Test
    public void firstStartDealsAGame() throws Exception {
        StandInGameServer server = AppStart.startGameServer(null);
        Spider spider = AppStart.start().get();
        MWView board = Spider.mwview;
        assertNotNull(board);
        assertFalse(board.isGameOver());
        assertEquals(Spider.settings.getInt("NumSuits", 1), board.deck.getSuitNum());
        int dealt = 0;
        for (int i = 0; i < 10; i++) {
            Tableau column = board.getTableaus()[i];
            assertEquals(i < 4 ? 6 : 5, column.size());
            assertTrue(column.getLastCard().getShowFront());
            assertFalse(column.getFirstCard().getShowFront());
            dealt += column.size();
        }
        assertEquals(54, dealt);
        assertEquals(8, board.getFoundations().length);
        for (Foundation f : board.getFoundations()) {
            assertEquals(0, f.size());
        }
        AppStart.screenshot(spider, "target/spider.png");
        server.stop();
    }

    /**
     * Play opens the deal menu; its first item deals at random with the suit count set in
     * NumSuits.
     */
    @Test
    public void playDealsARandomGameWithTheSetSuits() {
        Spider spider = AppStart.start().get();
        String before = layout();
        for (int suits : new int[] {2, 4, 1}) {
            // what the settings screen does when the suit count is changed
            Spider.settings.edit().putInt("NumSuits", suits).commit();
            settingsChanged();
            AppStart.tapToolbar(spider, "Play");
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(menu.isShowing());
            ListView items = menu.getListView();
            assertEquals(spider.getString(R.string.menu_deal), items.getItemAtPosition(0).toString());
            items.performItemClick(items.getChildAt(0), 0, 0);
            AppStart.idle(3000);
            assertFalse(menu.isShowing());
            assertEquals(suits, Spider.mwview.deck.getSuitNum());
            Set<Integer> seen = new HashSet<Integer>();
            for (Card c : Spider.mwview.deck.getCards()) {
                seen.add(c.getSuit());
            }
            assertEquals(suits, seen.size());
            assertEquals(54, AppStart.cardsOnTableaus());
            assertNotEquals(before, layout());
            before = layout();
        }
    }

    /**
     * A run dragged onto a column one rank higher moves there and the card it uncovered
     * turns up; a drop where it does not fit goes back; a tap sends a card to the column that
     * takes it.
     */
    @Test
    public void dragAndTapMoveRuns() {
        savedGame(0, 5, new int[] {-13, -13, 7, 6}, new int[] {-12, 8}, new int[] {-12, 5});
        Spider spider = AppStart.start().get();
        Tableau[] t = Spider.mwview.getTableaus();
        Card seven = t[0].get(2);
        drag(spider, seven, t[1].getLastCard());
        assertEquals(4, t[1].size());
        assertEquals(6, t[1].getLastCard().getRank());
        assertEquals(2, t[0].size());
        assertTrue(t[0].getLastCard().getShowFront());
        assertEquals(t[1], seven.getStack());

        Card five = t[2].getLastCard();
        int x = five.getCardX(), y = five.getCardY();
        drag(spider, five, t[3].getLastCard());
        assertEquals(t[2], five.getStack());
        assertEquals(x, five.getCardX());
        assertEquals(y, five.getCardY());

        tap(spider, five);
        assertEquals(t[1], five.getStack());
        assertEquals(5, t[1].size());
        assertTrue(t[2].getLastCard().getShowFront());
    }

    /**
     * A tap on the stock deals one card to each column; with an empty column only when
     * unrestricted dealing is on.
     */
    @Test
    public void stockDealsTenCardsUnlessAColumnIsEmpty() {
        savedGame(0, 5, new int[0]);
        Spider spider = AppStart.start().get();
        Tableau[] t = Spider.mwview.getTableaus();
        tapStock(spider);
        assertEquals(50, stockCards());
        assertEquals(0, t[0].size());

        Spider.settings.edit().putBoolean("UnresDeal", true).commit();
        settingsChanged();
        int[] sizes = sizes();
        tapStock(spider);
        assertEquals(40, stockCards());
        for (int i = 0; i < 10; i++) {
            assertEquals(sizes[i] + 1, t[i].size());
            assertTrue(t[i].getLastCard().getShowFront());
        }
    }

    /**
     * Undo takes back a move with the card it turned up, and a stock deal; with restricted
     * undo a stock deal stays.
     */
    @Test
    public void undoTakesBackMovesFlipsAndDeals() {
        savedGame(0, 5, new int[] {-13, -13, 7, 6}, new int[] {-12, 8});
        Spider spider = AppStart.start().get();
        Tableau[] t = Spider.mwview.getTableaus();
        String start = layout();
        drag(spider, t[0].get(2), t[1].getLastCard());
        assertEquals(10, Score.score);
        tapStock(spider);
        assertEquals(40, stockCards());

        AppStart.tapToolbar(spider, "Undo");
        assertEquals(50, stockCards());
        AppStart.tapToolbar(spider, "Undo");
        assertEquals(start, layout());
        assertEquals(0, Score.score);

        Spider.settings.edit().putBoolean("UnresUndo", false).commit();
        settingsChanged();
        tapStock(spider);
        AppStart.tapToolbar(spider, "Undo");
        assertEquals(40, stockCards());
    }

    /**
     * Hints shows a move that fits; after a pause an auto hint glows, unless auto hints are
     * off.
     */
    @Test
    public void hintsAndAutoHints() {
        savedGame(0, 5, new int[] {-13, -13, 7, 6}, new int[] {-12, 8});
        Spider spider = AppStart.start().get();
        AppStart.tapToolbar(spider, "Hints");
        HintMove hint = hintShown();
        assertNotNull(hint);
        assertEquals(hint.sourceStack.get(hint.sourceStack.size() - hint.cards.length).getRank() + 1,
                hint.destStack.getLastCard().getRank());
        AppStart.idle(10000);
        assertNull(hintShown());

        AppStart.idle(16000);
        assertTrue(Spider.mwview.autoHintsActive);
        assertNotNull(hintShown());

        Spider.settings.edit().putBoolean("AutoHints", false).commit();
        settingsChanged();
        // a tap on the empty board ends the glowing hint
        AppStart.tap(spider, Spider.mwview.getWidth() / 2f, Spider.mwview.getHeight() * 0.4f);
        assertFalse(Spider.mwview.autoHintsActive);
        AppStart.idle(30000);
        assertFalse(Spider.mwview.autoHintsActive);
    }

    /**
     * The card that completes a king-to-ace run sends the run to a foundation; the score
     * rises by 130 for the run and 10 for the card turned up under it.
     */
    @Test
    public void aFinishedRunGoesToAFoundation() {
        savedGame(0, 5, new int[] {-9, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2}, new int[] {1});
        Spider spider = AppStart.start().get();
        Tableau[] t = Spider.mwview.getTableaus();
        drag(spider, t[1].getLastCard(), t[0].getLastCard());
        AppStart.idle(3000);
        assertEquals(13, Spider.mwview.getFoundations()[0].size());
        assertEquals(1, t[0].size());
        assertTrue(t[0].getLastCard().getShowFront());
        assertEquals(140, Score.score);
    }

    /**
     * The drop that completes a run and turns up the last hidden card, with nothing left to
     * deal, lets auto-complete send the rest home; the win animation plays, then the congratulations
     * screen shows the score, time, moves and best figures; the win is counted; New Deal deals.
     */
    @Test
    public void theLastRunWinsTheGame() {
        savedGame(6, 0, new int[] {13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2}, new int[] {-12, 1},
                new int[] {13, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1});
        Spider spider = AppStart.start().get();
        Tableau[] t = Spider.mwview.getTableaus();
        drag(spider, t[1].getLastCard(), t[0].getLastCard());
        assertTrue(Spider.mwview.isGameOver());
        for (Foundation f : Spider.mwview.getFoundations()) {
            assertEquals(13, f.size());
        }
        assertEquals(1, Spider.mwview.stats.getTotalWins());
        // the win animation (the longest, the bounce trails, runs 11 s) ends in the congratulations
        // screen and gives the controls back
        AppStart.idle(12000);
        assertTrue(spider.congratsPopup.isShowing());
        assertFalse(Spider.blocked);
        View screen = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(String.valueOf(Score.score), text(screen, R.id.winScore));
        assertEquals(String.valueOf(Spider.mwview.getMoves()), text(screen, R.id.winMoves));
        int best = Spider.mwview.stats.shortestTime;
        assertEquals(String.format("%02d:%02d", best / 60, best % 60), text(screen, R.id.bestTime));
        assertEquals(text(screen, R.id.bestTime), text(screen, R.id.winTime));
        assertEquals(String.valueOf(Spider.mwview.stats.highestScore), text(screen, R.id.bestScore));
        assertEquals(String.valueOf(Spider.mwview.stats.fewestMoves), text(screen, R.id.bestMoves));
        screen.findViewById(R.id.congratsNewDeal).performClick();
        AppStart.idle(3000);
        assertFalse(spider.congratsPopup.isShowing());
        assertFalse(Spider.mwview.isGameOver());
        assertEquals(54, AppStart.cardsOnTableaus());
    }

    /** Leaving the app and coming back brings the game back with its undo list. */
    @Test
    public void leavingAndComingBackKeepsTheGame() {
        ActivityController<Spider> first = AppStart.start();
        tapStock(first.get());
        String game = layout();
        first.pause().stop().destroy();

        Spider spider = AppStart.start().get();
        assertEquals(game, layout());
        assertEquals(40, stockCards());
        AppStart.tapToolbar(spider, "Undo");
        assertEquals(50, stockCards());
        assertEquals(54, AppStart.cardsOnTableaus());
    }

    // ---- helpers ----

    /**
     * Leaves a one-suit game saved by the game's own GameDB for the next start, as a returning
     * player has it: the given columns (ranks bottom to top, negative = face down), full
     * foundations (king to ace, as a finished run lands there), then the other cards in stock
     * piles of ten and face down under the other columns (their top card face up).
     */
    private static void savedGame(int fullFoundations, int stockPiles, int[]... columns) {
        ArrayList<SaveGameCard> cards = new ArrayList<SaveGameCard>();
        int[] dupes = new int[14];
        for (int t = 0; t < columns.length; t++) {
            for (int i = 0; i < columns[t].length; i++) {
                int r = Math.abs(columns[t][i]);
                cards.add(new SaveGameCard(cards.size(), 1, r, dupes[r]++, t, i, columns[t][i] > 0 ? 1 : 0));
            }
        }
        for (int f = 0; f < fullFoundations; f++) {
            for (int i = 0; i < 13; i++) {
                cards.add(new SaveGameCard(cards.size(), 1, 13 - i, dupes[13 - i]++, 10 + f, i, 1));
            }
        }
        int free = 10 - columns.length;
        int[] inStack = new int[23];
        int i = 0, left = 104 - cards.size();
        for (int r = 1; r <= 13; r++) {
            for (int d = dupes[r]; d < 8; d++, i++) {
                int n = i - stockPiles * 10;
                int stack = n < 0 ? 18 + i / 10 : columns.length + n % free;
                boolean up = n >= 0 && i >= left - free;
                cards.add(new SaveGameCard(cards.size(), 1, r, d, stack, inStack[stack]++, up ? 1 : 0));
            }
        }
        GameDB db = new GameDB(RuntimeEnvironment.getApplication());
        db.open();
        db.beginTransaction();
        db.saveGame(cards);
        db.endTransaction();
        db.close();
        RuntimeEnvironment.getApplication().getSharedPreferences("MWSpider", Context.MODE_PRIVATE).edit()
                .putLong("NewInstallTimestamp", 1).putInt("NumSuits", 1)
                .putInt(Settings.LAST_RUN_VERSION_CODE, BuildConfig.VERSION_CODE)
                .putBoolean("CardHighlightingMessage", false).commit();
    }

    /** What the settings screen does after storing a changed setting. */
    private static void settingsChanged() {
        Spider.newSettings();
        AppStart.idle(500);
    }

    private static void drag(Spider spider, Card from, Card onto) {
        float[] a = AppStart.on(from), b = AppStart.on(onto);
        AppStart.drag(spider, a[0], a[1], b[0], b[1] + onto.getH() / 4f);
    }

    private static void tap(Spider spider, Card c) {
        float[] a = AppStart.on(c);
        AppStart.tap(spider, a[0], a[1]);
    }

    private static void tapStock(Spider spider) {
        Stock top = null;
        for (Stock s : stocks()) {
            if (s.size() > 0) {
                top = s;
            }
        }
        tap(spider, top.getLastCard());
    }

    private static List<Stock> stocks() {
        List<Stock> stocks = new ArrayList<Stock>();
        ViewGroup board = Spider.appInstance.getViewGroup();
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof Stock) {
                stocks.add((Stock) board.getChildAt(i));
            }
        }
        Collections.sort(stocks, (a, b) -> a.getIndex() - b.getIndex());
        return stocks;
    }

    private static int stockCards() {
        int n = 0;
        for (Stock s : stocks()) {
            n += s.size();
        }
        return n;
    }

    private static int[] sizes() {
        int[] sizes = new int[10];
        for (int i = 0; i < 10; i++) {
            sizes[i] = Spider.mwview.getTableaus()[i].size();
        }
        return sizes;
    }

    /** Every column and stock pile, card by card (rank, suit, copy, face up). */
    private static String layout() {
        StringBuilder b = new StringBuilder();
        List<CardStack> piles = new ArrayList<CardStack>(Arrays.asList(Spider.mwview.getTableaus()));
        piles.addAll(stocks());
        for (CardStack s : piles) {
            for (Card c : s.getCards()) {
                b.append(c.getRank()).append('/').append(c.getSuit()).append('/').append(c.getDupeNum())
                        .append(c.getShowFront() ? '+' : '-').append(' ');
            }
            b.append('|');
        }
        return b.toString();
    }

    private static HintMove hintShown() {
        ViewGroup board = Spider.appInstance.getViewGroup();
        for (int i = 0; i < board.getChildCount(); i++) {
            if (board.getChildAt(i) instanceof HintMove) {
                return (HintMove) board.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
