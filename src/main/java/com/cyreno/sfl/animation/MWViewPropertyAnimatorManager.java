package com.cyreno.sfl.animation;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes MWViewPropertyAnimators and keeps track of the running ones per view.
 */
public class MWViewPropertyAnimatorManager
{
    /**
     * True where views have no translation/alpha properties (before API 11). The app's minimum API
     * has them, so it stays false.
     */
    public static boolean useFallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    private static final MWViewPropertyAnimatorManager sharedInstance = new MWViewPropertyAnimatorManager();

    private final List<MWViewPropertyAnimator> running = new ArrayList<MWViewPropertyAnimator>();

    public static MWViewPropertyAnimatorManager getSharedInstance()
    {
        return sharedInstance;
    }

    public MWViewPropertyAnimator makeAnimation(View view)
    {
        return makeAnimation(view, null, "");
    }

    /**
     * interpolator null keeps the default (accelerate-decelerate); name labels the animation.
     */
    public MWViewPropertyAnimator makeAnimation(View view, TimeInterpolator interpolator, String name)
    {
        return new MWViewPropertyAnimator(this, view, interpolator, name);
    }

    /**
     * Shakes the view sideways by amplitudePx, cycles times, over durationMillis.
     */
    public static MWViewPropertyAnimator makeSinShake(View view, int amplitudePx, int cycles, long durationMillis, String name)
    {
        return sharedInstance.makeAnimation(view, new LinearInterpolator(), name).setDuration(durationMillis)
                .sinShake(amplitudePx, cycles);
    }

    public boolean isAnimating(View view)
    {
        for (MWViewPropertyAnimator animator : running)
        {
            if (animator.getView() == view)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Ends every running animation of the view, with its end actions.
     */
    public void endAllAnimationsOnView(View view)
    {
        for (MWViewPropertyAnimator animator : new ArrayList<MWViewPropertyAnimator>(running))
        {
            if (animator.getView() == view)
            {
                animator.end(true);
            }
        }
    }

    /**
     * On while the system has animations switched off (developer options or battery saver); the
     * callers then skip optional animations.
     */
    public boolean getKillswitch()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled();
    }

    void onStarted(MWViewPropertyAnimator animator)
    {
        running.add(animator);
    }

    void onFinished(MWViewPropertyAnimator animator)
    {
        running.remove(animator);
    }
}
