/*
 * Draws a TextView as a filled rounded rectangle whose look follows its state. Setters only store
 * colours, radius, border, images or zoom and call invalidate(); onDraw then draws the fill, an
 * optional flash overlay, the border, the up or down image, and the text last.
 * drawableStateChanged and onTouchEvent keep the text colour and the down state in step with
 * pressed, focused and enabled. A text-size percentage is applied on each onSizeChanged. A
 * ValueAnimator, when running, forces a redraw on each frame and is stopped on detach.
 */
package com.cyreno.sfl.common;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A text button or panel drawn as a rounded rectangle. Background, text and images have an "up"
 * and a "down" look; down is while pressed, or while focused when setRequestFocusOnPressed is on
 * (a selected tab). The text size can follow the view's height, and the view can flash.
 */
public class MWRoundedView extends TextView
{
    public enum RoundType { LEFT_SIDE_ONLY, RIGHT_SIDE_ONLY }

    private int upBackgroundColor, downBackgroundColor, disabledBackgroundColor;
    private int upTextColor, downTextColor, disabledTextColor;
    private boolean textColorsSet;

    private float radius;
    private boolean useGlobalRadius;
    /**
     * Each corner gets the same radius r, which onDraw clamps to half the shorter side.
     */
    private RoundType roundType;   // null: all four corners
    private float borderWidth;
    private int borderColor;
    /**
     * Without this, the border stroke is anti-aliased only when the corner radius is above zero.
     */
    private boolean forceBorderAntiAlias;

    /**
     * 0 or less means off; otherwise each size change sets the text to height times this, in
     * pixels.
     */
    private float textSizePercentage;
    /**
     * When true, a tap gives the view focus, and it keeps its down look for as long as it stays
     * focused.
     */
    private boolean requestFocusOnPressed;

    private Drawable upImage, downImage;
    private float imageZoom;
    private boolean keepImageAspectRatio;

    private ValueAnimator flashAnimator;
    private float flashAmount;
    private int flashColor;

    /**
     * Paint, path and rect are reused on every draw so onDraw allocates nothing but the radii
     * array.
     */
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public MWRoundedView(Context context)
    {
        this(context, null);
    }

    public MWRoundedView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * The corner radius used with setRounded(..., true): 2% of the screen's shorter side.
     */
    public static float getGlobalRoundedRadius()
    {
        // Example: a 1080x1920 screen gives 1080 * 0.02 = 21.6 px.
        DisplayMetrics metrics = Shared.getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) * 0.02f;
    }

    public void setBackgroundColors(int upColor, int downColor)
    {
        // Keeps whatever disabled colour was set before; on a view where it was never set, that is
        // 0.
        setBackgroundColors(upColor, downColor, disabledBackgroundColor);
    }

    public void setBackgroundColors(int upColor, int downColor, int disabledColor)
    {
        upBackgroundColor = upColor;
        downBackgroundColor = downColor;
        disabledBackgroundColor = disabledColor;
        invalidate();
    }

    /**
     * One colour for both looks.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        setBackgroundColors(color, color);
    }

    public void setTextColors(int upColor, int downColor, int disabledColor)
    {
        upTextColor = upColor;
        downTextColor = downColor;
        disabledTextColor = disabledColor;
        // Until this flag is set, updateTextColor leaves TextView's own text colour untouched.
        textColorsSet = true;
        updateTextColor();
    }

    /**
     * useGlobalRadius takes getGlobalRoundedRadius() instead of the radius given.
     */
    public void setRounded(float radius, boolean useGlobalRadius)
    {
        setRounded(radius, useGlobalRadius, null);
    }

    public void setRounded(float radius, boolean useGlobalRadius, RoundType roundType)
    {
        this.radius = radius;
        this.useGlobalRadius = useGlobalRadius;
        this.roundType = roundType;
        invalidate();
    }

    public void setBorder(float widthPx, int color)
    {
        borderWidth = widthPx;
        borderColor = color;
        invalidate();
    }

    /**
     * Borders are anti-aliased only on rounded corners unless this is on.
     */
    public void setForceBorderAntiAlias(boolean force)
    {
        forceBorderAntiAlias = force;
        invalidate();
    }

    /**
     * Text size as a fraction of the view's height. An explicit setTextSize turns this off.
     */
    public void setTextSizePercentage(float percentage)
    {
        textSizePercentage = percentage;
        // If the view has no height yet, nothing happens now and onSizeChanged applies it later.
        // Example: 0.45 on an 80 px tall view gives 36 px text.
        applyTextSizePercentage(getHeight());
    }

    @Override
    public void setTextSize(int unit, float size)
    {
        // applyTextSizePercentage calls super.setTextSize directly, so only outside calls reach
        // this override and turn the percentage off.
        textSizePercentage = 0f;
        super.setTextSize(unit, size);
    }

    public void setRequestFocusOnPressed(boolean request)
    {
        requestFocusOnPressed = request;
    }

    public void setImage(int resourceID)
    {
        setImages(resourceID, resourceID);
    }

    public void setImages(int upResourceID, int downResourceID)
    {
        upImage = Shared.getDrawableFromID(getContext(), upResourceID);
        // With the same id for both, one Drawable object serves both looks.
        downImage = upResourceID == downResourceID ? upImage : Shared.getDrawableFromID(getContext(), downResourceID);
        invalidate();
    }

    /**
     * 0 fills the view; -0.2 draws the image at 80% of it.
     */
    public void setImageZoom(float zoom)
    {
        imageZoom = zoom;
        invalidate();
    }

    public void setKeepImageAspectRatio(boolean keep)
    {
        keepImageAspectRatio = keep;
        invalidate();
    }

    public void startFlashing()
    {
        startFlashing(1000, 0.3f, Color.WHITE);
    }

    /**
     * Pulses the colour over the view, up to amount (0-1) of its alpha, once per period.
     */
    public void startFlashing(int periodMillis, float amount, int color)
    {
        stopFlashing();
        flashAmount = amount;
        flashColor = color;
        flashAnimator = ValueAnimator.ofFloat(0f, 1f);
        // With REVERSE repeats, each half period is one rise or one fall. For example, 1000 ms
        // gives 500 ms from 0 to 1 and 500 ms back.
        flashAnimator.setDuration(periodMillis / 2);
        flashAnimator.setRepeatMode(ValueAnimator.REVERSE);
        flashAnimator.setRepeatCount(ValueAnimator.INFINITE);
        flashAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // onDraw reads the animator's current value, so a redraw on each frame is all that
                // is needed.
                invalidate();
            }
        });
        flashAnimator.start();
    }

    public void stopFlashing()
    {
        if (flashAnimator != null)
        {
            flashAnimator.cancel();
            flashAnimator = null;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Cancels the endless animator so it does not keep running for a view that is no longer
        // shown.
        stopFlashing();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        applyTextSizePercentage(h);
    }

    private void applyTextSizePercentage(int height)
    {
        if (textSizePercentage > 0f && height > 0)
        {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, height * textSizePercentage);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // TextView handles the touch first; the focus request is added on top for views in tab
        // mode.
        boolean handled = super.onTouchEvent(event);
        if (requestFocusOnPressed && event.getAction() == MotionEvent.ACTION_DOWN)
        {
            requestFocus();
            // Returning true on the down event makes the view get the rest of the gesture, even
            // where TextView would not take it.
            handled = true;
        }
        return handled;
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        // Runs whenever pressed, focused or enabled changes, so both the text colour and the
        // background follow the new state.
        updateTextColor();
        invalidate();
    }

    private boolean isDown()
    {
        return isPressed() || (requestFocusOnPressed && isFocused());
    }

    private void updateTextColor()
    {
        if (textColorsSet)
        {
            // Disabled wins over down, and down over up; onDraw picks the background the same way.
            super.setTextColor(!isEnabled() ? disabledTextColor : isDown() ? downTextColor : upTextColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int w = getWidth();
        int h = getHeight();
        // Example: a 200x60 view asking for radius 50 gets r = 30, which gives a pill with fully
        // round ends.
        float r = Math.min(useGlobalRadius ? getGlobalRoundedRadius() : radius, Math.min(w, h) / 2f);
        float inset = borderWidth / 2f;
        // Insetting by half the border width keeps the stroke inside the view. With a 4 px border,
        // the rect runs from 2 to w - 2.
        rect.set(inset, inset, w - inset, h - inset);
        float left = roundType == RoundType.RIGHT_SIDE_ONLY ? 0f : r;
        float right = roundType == RoundType.LEFT_SIDE_ONLY ? 0f : r;
        path.reset();
        // The radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left.
        // LEFT_SIDE_ONLY zeroes the two right corners, and RIGHT_SIDE_ONLY the two left ones.
        path.addRoundRect(rect, new float[] { left, left, right, right, right, right, left, left }, Path.Direction.CW);

        paint.reset();
        paint.setAntiAlias(r > 0f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(!isEnabled() ? disabledBackgroundColor : isDown() ? downBackgroundColor : upBackgroundColor);
        canvas.drawPath(path, paint);

        if (flashAnimator != null)
        {
            float fraction = (Float) flashAnimator.getAnimatedValue();
            // The overlay alpha is the colour's alpha times amount times the animator value.
            // Opaque white with amount 0.3 at its peak gives round(255 * 0.3 * 1) = 77.
            paint.setColor(Shared.getColorWithAlpha(flashColor, Math.round(Color.alpha(flashColor) * flashAmount * fraction)));
            canvas.drawPath(path, paint);
        }

        if (borderWidth > 0f)
        {
            paint.setAntiAlias(r > 0f || forceBorderAntiAlias);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            canvas.drawPath(path, paint);
        }

        Drawable image = isDown() ? downImage : upImage;
        if (image != null)
        {
            // Example: imageZoom -0.2 on a 100x50 view gives an 80x40 area.
            float areaW = w * (1f + imageZoom);
            float areaH = h * (1f + imageZoom);
            if (keepImageAspectRatio && image.getIntrinsicWidth() > 0 && image.getIntrinsicHeight() > 0)
            {
                // The smaller scale fits the whole image in the area. A 64x64 image in 80x40
                // scales by min(1.25, 0.625) = 0.625 to 40x40, which is then centred at x = 30, y
                // = 5.
                float scale = Math.min(areaW / image.getIntrinsicWidth(), areaH / image.getIntrinsicHeight());
                areaW = image.getIntrinsicWidth() * scale;
                areaH = image.getIntrinsicHeight() * scale;
            }
            int x = Math.round((w - areaW) / 2f);
            int y = Math.round((h - areaH) / 2f);
            image.setBounds(x, y, x + Math.round(areaW), y + Math.round(areaH));
            image.draw(canvas);
        }

        // The text is drawn last so it lies over the background, flash, border and image.
        super.onDraw(canvas);
    }
}
