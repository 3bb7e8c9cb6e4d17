package com.cyreno.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The main activity's jobs, done as a player does them from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpiderTest {

    /**
     * The start command (README): the first start deals a game; the window is written to
     * target/spider.png.
     */
    @Test
    public void firstStartDealsAGame() throws Exception {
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
    }
}
