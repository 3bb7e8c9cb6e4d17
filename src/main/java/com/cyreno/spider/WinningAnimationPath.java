/*
 * Plays a win animation that moves the foundation cards either to random screen spots or along a
 * ring of points. The constructor picks one of 55 variants, and start builds the point path and
 * schedules WinTask steps plus PathEndTask, which ends the animation through restoreUI. Each
 * WinTask runs animateCards, and every finished card move calls animationFinished, which posts the
 * next WinTask, so the steps chain until PathEndTask or restoreUI stops them. cardCount,
 * firstMove, path and the skip fields carry state from one step to the next.
 */
package com.cyreno.spider;

import android.graphics.Point;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

public class WinningAnimationPath extends WinningAnimation implements AnimationListener {

    /**
     * In random mode this counts finished card moves; in path mode it holds which card of every 13
     * in a foundation moves next.
     */
    int cardCount;
    /**
     * Per-point skip with one entry per path point; null means every point uses pathSkip.
     */
    int [] customPathSkip;
    Point[] path;
    int pathSkip = 1;
    /**
     * True until the first path step has placed every card on the path.
     */
    boolean firstMove;

    public enum Animation {
        Random,
        ZigZag,
        FigureEight,
        InterestingPath_MUST_BE_LAST // Used to compute animCount
    }
    /**
     * Pause in milliseconds before the next random round or the end task is run.
     */
    private static final int RANDOM_PAUSE_LENGTH = 400;
    public static final int WIN_ANIM_MOVE_TIME = 300;

    static boolean Debug         = false;
    static boolean DebugAllAnimations = false;
    static boolean DebugMakeToast     = false;
    static int     DebugAnimNum  = 0;
    static Point   DebugInterestingCircleLengthSkipPoint;

    static ArrayList<Point> interestingCirclePaths = new ArrayList<Point>();
    static {
        // (x,y) -> (points in circle, skip)
        interestingCirclePaths.add(new Point(3, 1));
        interestingCirclePaths.add(new Point(3, 2));
        interestingCirclePaths.add(new Point(4, 1));
        interestingCirclePaths.add(new Point(4, 2));
        interestingCirclePaths.add(new Point(4, 3));
        interestingCirclePaths.add(new Point(5, 1));
        interestingCirclePaths.add(new Point(5, 4));
        interestingCirclePaths.add(new Point(6, 1));
        interestingCirclePaths.add(new Point(6, 2));
        interestingCirclePaths.add(new Point(6, 3));
        interestingCirclePaths.add(new Point(6, 4));
        interestingCirclePaths.add(new Point(6, 5));
        interestingCirclePaths.add(new Point(12, 1));
        interestingCirclePaths.add(new Point(12, 11));
        interestingCirclePaths.add(new Point(13, 7));
        interestingCirclePaths.add(new Point(13, 8));
        interestingCirclePaths.add(new Point(15, 4));
        interestingCirclePaths.add(new Point(15, 10));
        interestingCirclePaths.add(new Point(17, 2));
        interestingCirclePaths.add(new Point(17, 4));
        interestingCirclePaths.add(new Point(17, 5));
        interestingCirclePaths.add(new Point(19, 4));
        interestingCirclePaths.add(new Point(19, 15));
        interestingCirclePaths.add(new Point(20, 14));
        interestingCirclePaths.add(new Point(20, 6));
        interestingCirclePaths.add(new Point(26, 4));
        interestingCirclePaths.add(new Point(26, 5));
        interestingCirclePaths.add(new Point(26, 8));
        interestingCirclePaths.add(new Point(26, 11));
        interestingCirclePaths.add(new Point(26, 13));
        interestingCirclePaths.add(new Point(26, 18));
        interestingCirclePaths.add(new Point(39, 4));
        interestingCirclePaths.add(new Point(39, 5));
        interestingCirclePaths.add(new Point(39, 9));
        interestingCirclePaths.add(new Point(39, 12));
        interestingCirclePaths.add(new Point(39, 15));
        interestingCirclePaths.add(new Point(39, 18));
        interestingCirclePaths.add(new Point(39, 24));
        interestingCirclePaths.add(new Point(39, 28));
        interestingCirclePaths.add(new Point(52, 4));
        interestingCirclePaths.add(new Point(52, 7));
        interestingCirclePaths.add(new Point(52, 8));
        interestingCirclePaths.add(new Point(52, 14));
        interestingCirclePaths.add(new Point(52, 16));
        interestingCirclePaths.add(new Point(52, 20));
        interestingCirclePaths.add(new Point(52, 25));
        interestingCirclePaths.add(new Point(52, 39));
        interestingCirclePaths.add(new Point(52, 47));
        interestingCirclePaths.add(new Point(367,67));
        interestingCirclePaths.add(new Point(500,300));
        interestingCirclePaths.add(new Point(1000,300));
        interestingCirclePaths.add(new Point(1000,650));
    }

    /**
     * 3 fixed variants plus the 52 circle entries give 55: numbers 0 to 2 pick Random, ZigZag and
     * FigureEight, and numbers from 3 up index interestingCirclePaths from 0.
     */
    int                     animCount = Animation.InterestingPath_MUST_BE_LAST.ordinal() + interestingCirclePaths.size();

    int                     animNum;
    Random                  rand = new Random();

    public WinningAnimationPath(Card[] c, Foundation[] f) {
        super(c,f);

        // Outside debug, each of the 55 variants is equally likely; DebugAnimNum is wrapped, so 57
        // becomes 2.
        if (Debug) {
            if (DebugAllAnimations) {
                animNum = 0;
            } else if (DebugAnimNum > -1) {
                animNum = (DebugAnimNum % animCount);
            } else {
                animNum = (int) rand.nextInt(animCount);
            }
        } else {
            animNum = (int) rand.nextInt(animCount);
        }
    }

    /**
     * Animates the Cards held in each Foundation (not the Tableau) one step
     * of the selected animation during each execution.
     */
    private void animateCards() {
        if (foundations == null) return;

        // Random mode sends every foundation card to a random spot that keeps it fully on screen.
        if (animNum == Animation.Random.ordinal()) {
            nextpile:
            for (Foundation f : foundations) {
                ArrayList<Card> cards = f.getCards();
                if (cards == null) continue nextpile;
                try {
                    for (Card c : cards) {
                        int x = (int) rand.nextInt(dispWidth - cardWidth);
                        int y = (int) rand.nextInt(dispHeight - cardHeight);
                        c.notifyWhenAnimateFinish(this);
                        c.animateToDest(x, y, WIN_ANIM_MOVE_TIME);
                    }
                } catch (Throwable t) { break nextpile; }
            }
        } else {
            int counter=0;
            nextpile:
            for (Foundation f : foundations) {
                int cardNum=0;
                ArrayList<Card> cards = f.getCards();
                if (cards == null) continue nextpile;
                try {
                    for (Card c : cards) {
                        boolean shouldMoveCard;
                        // Card k of a foundation, counting from 0, moves when k mod 13 equals
                        // cardCount, so with 13 cards per foundation one card per foundation moves
                        // on each step.
                        if (cardNum == cardCount) {
                            shouldMoveCard = true;
                        } else {
                            shouldMoveCard = false;
                        }
                        if (!firstMove) {
                            cardNum = (cardNum + 1) % 13;
                        }
                        if ((firstMove == true) || (shouldMoveCard)) {
                            // Locks the same object as the synchronized restoreUI, and stops at
                            // once when input has been unblocked, as restoreUI does.
                            synchronized (this) {
                                if (!Spider.blocked) return;
                                if (!firstMove) {
                                    if (shouldMoveCard) {
                                        for (int i=0 ; i<path.length; i++) {
                                            // A card moves only if it sits exactly on path point
                                            // i, and its target is point i plus the skip, wrapped.
                                            // A negative custom skip is first made non-negative:
                                            // with 6 points, -1 becomes 5, so point 2 goes to
                                            // (5+2) mod 6 = 1.
                                            if ((c.getCardX() == path[i].x) && (c.getCardY() == path[i].y)) {
                                                c.notifyWhenAnimateFinish(this);
                                                if (customPathSkip != null ) {
                                                    int cpsi = customPathSkip[i];
                                                    pathSkip = (cpsi + (cpsi < 0 ? (Math.abs(cpsi)/customPathSkip.length + 1)*customPathSkip.length : 0)) % customPathSkip.length;
                                                }
                                                Point p = path[(pathSkip+i) % path.length];
                                                c.animateToDest(p.x, p.y, WIN_ANIM_MOVE_TIME);
                                                // Besides the post made by the finish listener,
                                                // another WinTask is queued 18 ms later.
                                                handler.postDelayed(WinTask, 6*3);
                                            }
                                        }
                                    }
                                } else {
                                    // On the first step, cards are dealt round-robin over the path
                                    // points, with counter running on across foundations, so with
                                    // 8 points the ninth card lands on point 0 again.
                                    c.notifyWhenAnimateFinish(this);
                                    Point p = path[counter % path.length];
                                    c.animateToDest(p.x, p.y, WIN_ANIM_MOVE_TIME);
                                    counter++;
                                }
                            }
                        }
                    }
                } catch (Throwable t) { return; }
            }
            firstMove = false;
            // cardCount advances once per step, cycling from 0 to 12.
            cardCount = (cardCount + 1) % 13;
        }
    }

    private Runnable WinTask = new Runnable() {
        @Override public void run() {
            // Clears all other pending WinTask posts, so the 13 staggered posts from start are
            // dropped when the first of them runs; later steps come only from animationFinished
            // and the 18 ms post.
            handler.removeCallbacks(WinTask);
            animateCards();
        }
    };

    protected Runnable PathEndTask = new Runnable()
    {
        @Override
        public void run()
        {
            // In debug-all mode, each variant plays in turn and restarts with the next number
            // until all 55 have run.
            if (Debug) {
                if (DebugAllAnimations) {
                    if (++animNum < animCount) {
                        start();
                        return;
                    }
                }
            }
            restoreUI();
        }
    };

    @Override
    public void start() {
        super.start();

        if (Spider.appInstance == null) return;

        cardCount = 0;

        // Random mode just waits 250 ms; path modes build the path first.
        if (animNum == Animation.Random.ordinal()) {
            handler.postDelayed(WinTask, 250);
        } else {
            firstMove = true;
            // The ring radius is half the shorter screen side less half a card: on a 1080x1920
            // portrait screen with 120-wide cards it is 540 - 60 = 480, and center is the screen
            // centre less half a card in each direction.
            final int square = (dispWidth > dispHeight) ? dispHeight : dispWidth;
            final int h = cardHeight;
            final int w = cardWidth;
            // Overrides the 10 set by super.start; restoreUI still restores the value that was
            // saved before either change.
            Card.NbrAnimMoves = (Spider.appInstance.isHardwareAccelerationEnabled()) ? 15 : 10;
            final int radius = square/2 - (dispWidth < dispHeight ? w/2 : h/2);
            final Point center = new Point(dispWidth / 2 - w / 2, dispHeight / 2 - h / 2);
            if (animNum == Animation.ZigZag.ordinal()) {
                // Builds four corners of a square at -45, 45, 135 and 225 degrees, plus copies of
                // corners 2 and 0 shifted 1 pixel right, so each corner has two distinct points;
                // the skips make the cycle 0, 2, 1, 4, 5, 3 and back to 0.
                Point[] squarePoints = generateCirclePath(center, radius, 4, -Math.PI/4, 2*Math.PI);
                path = new Point[6];
                for (int i=0 ; i < squarePoints.length; i++) {
                    path[i] = squarePoints[i];
                }
                path[4] = new Point(path[2].x+1, path[2].y);
                path[5] = new Point(path[0].x+1, path[0].y);
                customPathSkip = new int[] {2,3,-1,-3,1,-2};
            } else if (animNum == Animation.FigureEight.ordinal()) {
                // Eight points from straight up; the skips give the cycle 0, 1, 5, 4, 3, 7 and
                // back to 0, with points 2 and 6 leading into 3 and 7.
                path = generateCirclePath(center, radius, 8, -Math.PI/2, 2*Math.PI);
                customPathSkip = new int[] {1, 4, 1, 4, -1, -1, 1, 1};
            } else {
                Point p;
                try  {
                    if (Debug && !DebugAllAnimations && DebugInterestingCircleLengthSkipPoint != null) {
                        p = DebugInterestingCircleLengthSkipPoint;
                    } else {
                        // Each entry gives a point count and a fixed skip; for example, (13, 7)
                        // visits the points 0, 7, 1, 8 and so on.
                        p = interestingCirclePaths.get(animNum - Animation.InterestingPath_MUST_BE_LAST.ordinal());
                    }
                    path = generateCirclePath(center, radius, p.x, -Math.PI/2, 2*Math.PI);
                    customPathSkip = null;
                    pathSkip = p.y;
                } catch (Throwable tt) {
                    // Invalid animation index: end the animation.
                    restoreUI();
                    return;
                }
            }
            if (Debug) {
                if (DebugMakeToast) {
                    Toast.makeText(Spider.appInstance.getApplicationContext(),
                            "pathLength = " + path.length + ", pathSkip = " +
                                    (customPathSkip != null ? "(custom)" : pathSkip),
                            Toast.LENGTH_LONG).show();
                }
            }
            try {
                for (int i=0 ; i<13 ; i++) {
                    // Posts 13 steps spaced by the path length in milliseconds (100, 106, 112 and
                    // so on for a 6-point path), plus a fixed end after 4 seconds.
                    handler.postDelayed(WinTask, 100 + path.length * i);
                }
                handler.postDelayed(PathEndTask, 4000);
            } catch (Throwable t) {}
        }
    }

    @Override
    public void animationFinished(Card c) {

        // With 104 foundation cards, each random round ends after 104 finishes: a new round is
        // posted at 104 and at 208, and PathEndTask is posted from 312 on.
        if (animNum == Animation.Random.ordinal()) {
            cardCount++;
            if ( cardCount >= 13*24 ) {
                handler.postDelayed(PathEndTask, RANDOM_PAUSE_LENGTH);
            } else if ( cardCount == 13*16 ) {
                handler.postDelayed(WinTask, RANDOM_PAUSE_LENGTH);
            }
            if ( cardCount == 13*8 ) {
                handler.postDelayed(WinTask, RANDOM_PAUSE_LENGTH);
            }
        } else {
            // Path modes queue the next step 50 ms after each finished move.
            handler.postDelayed(WinTask, WIN_ANIM_MOVE_TIME/6);
        }
    }

    private Point[] generateCirclePath(Point center, int radius, int numberOfPoints,
                                       double startingAngle, double angleOffset) {

        // Spreads numberOfPoints points evenly over angleOffset starting at startingAngle and
        // truncates each coordinate to int; with 4 points over 2π, the step is π/2.
        Point[] returnValue = new Point[numberOfPoints];

        for(int x = 0; x < returnValue.length; x++) {
            double angle = startingAngle +
                    ((angleOffset / returnValue.length) * x);

            returnValue[x] = new Point(
                    center.x + (int)(radius * Math.cos(angle)),
                    center.y + (int)(radius * Math.sin(angle)));
        }

        return returnValue;
    }

}
