package com.cyreno.spider;

import android.animation.ObjectAnimator;
import android.graphics.Path;

/**
 * The cards leave the foundations one after another and each runs once around a heart-shaped
 * path, then the animation ends like the others (EndTask, then back to the foundations).
 */
public class WinningAnimationSVGPath extends WinningAnimation {

    /** ObjectAnimator.ofInt along a Path needs API 21. */
    static int MIN_SDK_LEVEL = 21;

    private static final int TRIP_TIME = 3000;  // ms for one card's trip
    private static final int STAGGER   = 25;    // ms between two cards leaving
    private static final int END_PAUSE = 300;

    public WinningAnimationSVGPath(Card[] c, Foundation[] f) {
        super(c, f);
    }

    @Override
    public void start() {
        super.start();

        // The heart spans x -0.864..0.864 and y -0.69..1 times r around (hx, hy); it is sized and
        // placed so cards (top-left corners) stay on screen.
        float r = Math.min((dispWidth - cardWidth) / 1.73f, (dispHeight - cardHeight) / 1.69f);
        float hx = (dispWidth - cardWidth) / 2f;
        float hy = (dispHeight - cardHeight) / 2f - 0.155f * r;

        for (int i = 0; i < cards.length; i++) {
            Card c = cards[i];
            if (c == null) continue;
            Path path = new Path();
            path.moveTo(c.getCardX(), c.getCardY());
            path.lineTo(hx, hy - 0.4f * r);
            path.cubicTo(hx + 0.6f * r, hy - 1.2f * r, hx + 1.6f * r, hy - 0.2f * r, hx, hy + r);
            path.cubicTo(hx - 1.6f * r, hy - 0.2f * r, hx - 0.6f * r, hy - 1.2f * r, hx, hy - 0.4f * r);
            animate(TRIP_TIME, i * STAGGER, null, ObjectAnimator.ofInt(c, "x", "y", path));
        }
        handler.postDelayed(EndTask, TRIP_TIME + cards.length * STAGGER + END_PAUSE);
    }
}
