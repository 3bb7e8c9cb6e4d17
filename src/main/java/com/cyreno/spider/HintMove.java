/*
 * Shows a move hint: copies of the cards to move are added to the view group and animated onto the
 * destination stack, while this view draws a glow drawable around them. When the card group is
 * empty, one invisible placeholder card is made at the stock or destination position, and only the
 * glow is pulsed. On newer platforms the pulse is an AnimatorSet fading this view's alpha; on
 * older ones the view registers with Spider.animationManager, which calls performAnimation to set
 * the glow alpha from elapsed time. Completion runs through animationFinished, which notifies the
 * outer listener and then clears it, and remove takes the view and its cards off the view group
 * and stops any running animation.
 */
package com.cyreno.spider;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;

public class HintMove extends View implements Animated, AnimationListener {
    public Card[] cards;
    Drawable hintGlow;
    CardStack sourceStack;
    CardStack destStack;
    public boolean isGlowOnlyHint;
    /**
     * Number of hint cards and length of cards; it is 1 for a glow-only hint.
     */
    int size;
    ViewGroup vG;
    /**
     * Top-left of the first card at the last draw, -1 until onDraw has run.
     */
    int oldX;
    int oldY;
    private boolean glowOnlyAnimating;
    private long glowOnlyStartTime;
    private boolean glowOnlyRepeat;
    /**
     * Lets the anonymous animator listener reach this instance.
     */
    private HintMove self = this;
    AnimationListener animation_listener;
    /**
     * Property animators such as ObjectAnimator exist only from Honeycomb on, so older devices use
     * the timer path in performAnimation.
     */
    private boolean newAnimationsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    private AnimatorSet animSet;
    private int numRepeats;
    private static final int AUTO_HINT_GLOW_TIME = 800;
    private static final int AUTO_HINT_FADE_TIME = 200;
    /**
     * One pulse is a 200 ms fade in, a 1200 ms hold and a 200 ms fade out, 1600 ms in all.
     */
    private static final int AUTO_HINT_CYCLE_TIME = 1200;
    private static final int AUTO_HINT_MAX_REPEATS = 8;

    public HintMove(CardGroup cg, CardStack source, CardStack dest, ImageManager im, Context con, ViewGroup vg) {
        super(con);

        // if there is no move, just glow the target spot
        if (cg.size() == 0) {
            // The placeholder card, sized for the current orientation, only gives the glow its
            // bounds.
            Card c = new Card(con, 1, 1, 0, im.getCardW(Spider.landscape), im.getCardH(Spider.landscape));
            c.hint = true;
            if (source.getClass().equals(Stock.class))
                c.setLocation(source.x, source.y);
            else
                c.setLocation(dest.x, dest.y);
            // Once added, the placeholder is copied by the loop below like a real card, so size
            // becomes 1.
            cg.add(c);
            isGlowOnlyHint = true;
        } else
            isGlowOnlyHint = false;

        vG = vg;
        size = cg.size();
        cards = new Card[size];

        // The real cards are left in place; each copy starts at its original card's position and
        // face.
        for (int i = 0; i < cg.cards.size(); i++) {
            // duplicate cards
            Card c = cg.cards.get(i);
            cards[i] = new Card(con, c.getSuit(), c.getRank(), c.getDupeNum(), im.getCardW(Spider.landscape), im.getCardH(Spider.landscape));
            cards[i].setFront(im.getCardFront(c.getSuit(), c.getRank()));
            cards[i].setBack(im.getCardBack(Spider.landscape));
            cards[i].hintNbrAnimMoves = 20;
            // add the hint cards to the view
            vg.addView(cards[i], (new AbsoluteLayout.LayoutParams(0, 0, 43, 64)));
            cards[i].setShowFront(c.getShowFront());
            cards[i].setLocation(c.getCardX(), c.getCardY());
            cards[i].bringToFront();
            cards[i].hint = true;
            if (isGlowOnlyHint)
                cards[i].setVisibility(View.INVISIBLE);
        }

        // Card widths of 90 or more use the larger glow drawable.
        if (im.getCardW(Spider.landscape) < 90)
            hintGlow = con.getResources().getDrawable(R.drawable.hintglow);
        else
            hintGlow = con.getResources().getDrawable(R.drawable.hintglowlarge);

        sourceStack = source;
        destStack = dest;

        oldX = -1;
        oldY = -1;
    }

    // resize the hint cards and move them onto the top cards of the source stack
    public void redrawCards(ImageManager im) {
        for (int i = 0; i < size; i++)
            // to prevent array positions < 0 when sourceStack.size() - size < 0
            if ((sourceStack.size() - size + i >= 0) && (sourceStack.size() - size + i < sourceStack.size())) {
                cards[i].refreshCardSize(im);
                cards[i].setLocation(sourceStack.get(sourceStack.size() - size + i).getCardX(), sourceStack.get(sourceStack.size() - size + i).getCardY());
            }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);

            Rect bounds = hintGlow.getBounds();
            // Invalidating the old bounds repaints the area the glow covered before it moves.
            invalidate(bounds);

            int cx = cards[0].getCardX();
            int cy = cards[0].getCardY();
            int cw = cards[0].getW();
            int ch = cards[0].getH();
            // The glow runs from the top of the first card to the bottom of the last, widened by
            // the drawable's padding.
            int bcy = cards[size - 1].getCardY();

            Rect padding = new Rect();
            hintGlow.getPadding(padding);
            hintGlow.setBounds(cx - padding.left, cy - padding.top, cx + cw + padding.right, bcy + ch + padding.bottom);
            hintGlow.draw(canvas);

            oldX = cx;
            oldY = cy;
        } catch (Throwable ignored) {
        }
    }

    public void animateHint() {
        if (isGlowOnlyHint)
            animateGlowOnly(false);
        else if (sourceStack == destStack || size <= 0)
            return;
        else {
            int baseY = cards[0].getCardY();
            int newCardY = destStack.newCardY();
            int newCardX = destStack.getStackX();
            final int defaultSpeed = 30;
            int newSpeed = 0;
            // Speed is four times the horizontal distance measured in stack widths, but never
            // below 30; the speed passes 30 only once that distance exceeds 7.5.
            float dist = Math.abs(cards[0].getCardX() - newCardX) / destStack.getW();
            if ((dist * 4) >= defaultSpeed)
                newSpeed = (int) (dist * 4);
            else
                newSpeed = defaultSpeed;

            for (int i = 0; i < size; i++) {
                // Each card keeps its offset from the first card, so the run lands stacked from
                // the destination's next-card Y.
                int newY = newCardY + (cards[i].getCardY() - baseY);
                cards[i].hint = true;
                // Every card reports to this view, but animationFinished clears the outer listener
                // after its first call, so that listener hears only once.
                cards[i].setAnimationListener(this);
                cards[i].hintNbrAnimMoves = newSpeed;
                cards[i].bringToFront();
                cards[i].animateToDest(newCardX, newY);
            }

            hintGlow.setAlpha(255);

            // This view is added only now, so the glow is drawn while the cards move.
            vG.addView(this);
        }
    }

    public void animateGlowOnly(boolean repeat) {
        if (sourceStack == destStack && !isGlowOnlyHint)
            return;
        if ((size <= 0) || (hintGlow == null))
            return;

        // Non-repeating pulses run once; repeating ones stop after AUTO_HINT_MAX_REPEATS.
        glowOnlyRepeat = repeat;

        numRepeats = 0;

        if (newAnimationsSupported) {
            // This animator holds alpha at 1 for the hold part of the pulse.
            ObjectAnimator doNothing = ObjectAnimator.ofFloat(this, "alpha", 1f);
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", 0f);
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);

            doNothing.setDuration(AUTO_HINT_CYCLE_TIME);
            fadeOut.setDuration(AUTO_HINT_FADE_TIME);
            fadeIn.setDuration(AUTO_HINT_FADE_TIME);

            animSet = new AnimatorSet();
            animSet.playSequentially(fadeIn, doNothing, fadeOut);
            animSet.setInterpolator(new LinearInterpolator());
            animSet.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    // With repeat on, the set restarts until its eighth run ends; a null animSet
                    // means remove cancelled it, so it finishes rather than restarting.
                    if (!glowOnlyRepeat || (++numRepeats >= AUTO_HINT_MAX_REPEATS) || (animSet == null))
                        self.animationFinished(self.cards[0]);
                    else
                        animSet.start();
                }
            });

            animSet.start();
        } else {
            // The manager then drives performAnimation; the glow starts fully transparent.
            Spider.animationManager.add(this);

            glowOnlyAnimating = true;
            glowOnlyStartTime = System.nanoTime();

            hintGlow.setAlpha(0);
        }

        vG.addView(this);
    }

    public void cancel() {
        remove(vG);
    }

    public void remove(ViewGroup vg) {
        vg.removeView(this);

        for (int i = 0; i < size; i++)
            vg.removeView(cards[i]);

        if (animSet != null) {
            // animSet is cleared before cancel, because cancelling calls onAnimationEnd, and the
            // listener must then see null and not restart the set.
            AnimatorSet set = animSet;
            animSet = null;
            set.cancel();
        }

        if (glowOnlyAnimating) {
            glowOnlyAnimating = false;
            Spider.animationManager.remove(this);
        }
    }

    public int size() {
        return size;
    }

    /**
     * On the animator path, a move hint fades this view out here, while a glow-only hint has
     * already faded through its set.
     */
    public void animationFinished(Card c) {
        if (newAnimationsSupported && hintGlow != null) {
            if (!isGlowOnlyHint) {
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, "alpha", 0f);
                fadeOut.setDuration(AUTO_HINT_FADE_TIME);
                fadeOut.start();
            }

            if (Spider.mwview != null)
                Spider.mwview.fadeOutHintText(isGlowOnlyHint);
        }

        if (animation_listener != null)
            animation_listener.animationFinished(c);
        animation_listener = null;
    }

    public void setAnimationListener(AnimationListener a) {
        animation_listener = a;
    }

    public void performAnimation() {
        int t;

        int millisElapsed = getMillisElapsed(glowOnlyStartTime);
        // A single pulse ends once its 1600 ms have passed, leaving alpha at 0.
        if (!glowOnlyRepeat && millisElapsed > AUTO_HINT_CYCLE_TIME + AUTO_HINT_FADE_TIME * 2) {
            stopAnimation();
            animationFinished(cards[0]);
            t = 0;
        } else {
            // The glow alpha follows the pulse: t = 100 gives 127 while fading in, t between 200
            // and 1399 gives 255, and t = 1500 gives 127 while fading out.
            t = millisElapsed % (AUTO_HINT_CYCLE_TIME + AUTO_HINT_FADE_TIME * 2);
            if (t < AUTO_HINT_FADE_TIME)
                t = (int) ((float) t / AUTO_HINT_FADE_TIME * 255.0f);
            else if (t < AUTO_HINT_FADE_TIME + AUTO_HINT_CYCLE_TIME)
                t = 255;
            else
                t = (int) (255 - (float) (t - AUTO_HINT_FADE_TIME - AUTO_HINT_CYCLE_TIME) / AUTO_HINT_FADE_TIME * 255.0f);
        }

        hintGlow.setAlpha(t);
        invalidate();
    }

    public void stopAnimation() {
        // This acts only while the timer path is running, so later calls do nothing.
        if (glowOnlyAnimating) {
            glowOnlyAnimating = false;

            Spider.animationManager.remove(this);

            animationFinished(cards[0]);
        }
    }

    /**
     * Converts nanoseconds to whole milliseconds, truncating.
     */
    private static int getMillisElapsed(long startTimeNano) {
        return (int) ((System.nanoTime() - startTimeNano) / 1000000);
    }
}
