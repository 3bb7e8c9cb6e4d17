package com.cyreno.sfl.animation;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One animation of one view, made by MWViewPropertyAnimatorManager: the view moves along a
 * quadratic or cubic Bezier curve (points in the parent's coordinates, applied with setX/setY),
 * fades between two alphas, or shakes sideways, over the duration. The end actions run when it
 * finishes, or when end(true) stops it early.
 */
public class MWViewPropertyAnimator
{
    private final MWViewPropertyAnimatorManager manager;
    private final View view;
    private final String name;
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private final List<Runnable> endActions = new ArrayList<Runnable>();

    private Point[] curve;
    private boolean fading;
    private float alphaFrom, alphaTo;
    private int shakeAmplitude, shakeCycles;
    private float shakeBaseX;
    private boolean runEndActions = true;
    private boolean finished;

    MWViewPropertyAnimator(MWViewPropertyAnimatorManager manager, View view, TimeInterpolator interpolator, String name)
    {
        this.manager = manager;
        this.view = view;
        this.name = name;
        if (interpolator != null)
        {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                apply(animation.getAnimatedFraction());
            }
        });
        animator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }

    public MWViewPropertyAnimator setDuration(long durationMillis)
    {
        animator.setDuration(durationMillis);
        return this;
    }

    public MWViewPropertyAnimator alongQuadCurve(Point start, Point control, Point end)
    {
        curve = new Point[] { start, control, end };
        return this;
    }

    public MWViewPropertyAnimator alongCubicCurve(Point start, Point control1, Point control2, Point end)
    {
        curve = new Point[] { start, control1, control2, end };
        return this;
    }

    /**
     * Fades from alphaFrom to alphaTo (note the order: target first).
     */
    public MWViewPropertyAnimator alpha(float alphaTo, float alphaFrom)
    {
        fading = true;
        this.alphaTo = alphaTo;
        this.alphaFrom = alphaFrom;
        return this;
    }

    /**
     * Sideways sine shake of amplitudePx, cycles times over the duration, ending where it began.
     */
    MWViewPropertyAnimator sinShake(int amplitudePx, int cycles)
    {
        shakeAmplitude = amplitudePx;
        shakeCycles = cycles;
        return this;
    }

    public MWViewPropertyAnimator withEndAction(Runnable action)
    {
        endActions.add(action);
        return this;
    }

    public MWViewPropertyAnimator onCompletion(Runnable action)
    {
        return withEndAction(action);
    }

    public void start()
    {
        shakeBaseX = view.getTranslationX();
        manager.onStarted(this);
        animator.start();
    }

    /**
     * Stops the animation now. With runEndActions the view jumps to the end state and the end
     * actions run; without, it stays where it is and they do not run.
     */
    public void end(boolean runEndActions)
    {
        if (finished)
        {
            return;
        }
        this.runEndActions = runEndActions;
        if (runEndActions)
        {
            animator.end();
        }
        else
        {
            animator.cancel();
        }
    }

    View getView()
    {
        return view;
    }

    private void apply(float t)
    {
        if (curve != null)
        {
            view.setX(bezier(t, curve, true));
            view.setY(bezier(t, curve, false));
        }
        if (fading)
        {
            view.setAlpha(alphaFrom + (alphaTo - alphaFrom) * t);
        }
        if (shakeCycles > 0)
        {
            view.setTranslationX(shakeBaseX + shakeAmplitude * (float) Math.sin(2 * Math.PI * shakeCycles * t));
        }
    }

    private static float bezier(float t, Point[] p, boolean xAxis)
    {
        float u = 1f - t;
        float p0 = xAxis ? p[0].x : p[0].y;
        float p1 = xAxis ? p[1].x : p[1].y;
        float p2 = xAxis ? p[2].x : p[2].y;
        if (p.length == 3)
        {
            return u * u * p0 + 2 * u * t * p1 + t * t * p2;
        }
        float p3 = xAxis ? p[3].x : p[3].y;
        return u * u * u * p0 + 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t * p3;
    }

    private void finish()
    {
        if (finished)
        {
            return;
        }
        finished = true;
        manager.onFinished(this);
        if (runEndActions)
        {
            for (Runnable action : endActions)
            {
                action.run();
            }
        }
    }

    @Override
    public String toString()
    {
        return "MWViewPropertyAnimator " + name;
    }
}
