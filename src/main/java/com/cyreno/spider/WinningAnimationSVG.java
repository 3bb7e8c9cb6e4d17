package com.cyreno.spider;

import android.graphics.Point;

/**
 * The cards gather on the outline of a five-pointed star, travel around it in a few steps and
 * end like the other animations (EndTask, then back to the foundations).
 */
public class WinningAnimationSVG extends WinningAnimation {

    /** ObjectAnimator (animateCardTo) needs API 11. */
    static int MIN_SDK_LEVEL = 11;

    private static final int GATHER_TIME    = 600;  // ms for one card to reach the star
    private static final int GATHER_STAGGER = 15;   // ms between two cards leaving
    private static final int STEP_TIME      = 700;  // ms per step around the star
    private static final int STEPS          = 6;
    private static final int STEP_POINTS    = 8;    // points of the outline a card passes per step
    private static final int END_PAUSE      = 300;

    private Point[] points;

    public WinningAnimationSVG(Card[] c, Foundation[] f) {
        super(c, f);
    }

    @Override
    public void start() {
        super.start();

        points = starPoints(cards.length);
        for (int i = 0; i < cards.length; i++) {
            animateCardTo(cards[i], points[i].x, points[i].y, GATHER_TIME, i * GATHER_STAGGER, null);
        }

        int gathered = GATHER_TIME + cards.length * GATHER_STAGGER;
        for (int s = 1; s <= STEPS; s++) {
            final int step = s;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveAlong(step);
                }
            }, gathered + (s - 1) * STEP_TIME);
        }
        handler.postDelayed(EndTask, gathered + STEPS * STEP_TIME + END_PAUSE);
    }

    // Every card moves on to the point STEP_POINTS further along the outline.
    private void moveAlong(int step) {
        for (int i = 0; i < cards.length; i++) {
            Point p = points[(i + step * STEP_POINTS) % points.length];
            animateCardTo(cards[i], p.x, p.y, STEP_TIME - 50, 0, null);
        }
    }

    /**
     * n points evenly spaced on a star centred on the screen, as card positions (top-left corners)
     * that keep the cards on screen.
     */
    private Point[] starPoints(int n) {
        float cx = (dispWidth - cardWidth) / 2f;
        float cy = (dispHeight - cardHeight) / 2f;
        float r = Math.min(dispWidth - cardWidth, dispHeight - cardHeight) / 2f;

        // Outer and inner vertices alternate, starting at the top; the last closes the outline.
        float[] vx = new float[11];
        float[] vy = new float[11];
        for (int v = 0; v <= 10; v++) {
            double angle = -Math.PI / 2 + v * Math.PI / 5;
            float radius = (v % 2 == 0) ? r : r * 0.4f;
            vx[v] = cx + (float) (radius * Math.cos(angle));
            vy[v] = cy + (float) (radius * Math.sin(angle));
        }

        // All ten edges have the same length, so a point at fraction t of the outline lies on
        // edge (int) (t * 10).
        Point[] result = new Point[n];
        for (int i = 0; i < n; i++) {
            float t = 10f * i / n;
            int e = (int) t;
            float f = t - e;
            result[i] = new Point((int) (vx[e] + (vx[e + 1] - vx[e]) * f), (int) (vy[e] + (vy[e + 1] - vy[e]) * f));
        }
        return result;
    }
}
