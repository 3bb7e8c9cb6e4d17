package com.cyreno.sfl.common;

import android.content.Context;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * Base of the library's full-screen popups. SFLPopupViewManager adds it over the app's main view
 * group, behind a dim the subclass chooses (getBackgroundDimType). Subclasses place their views
 * in layoutViews, which runs at each measure pass with the popup's size, before the children are
 * measured.
 */
public abstract class SFLPopupView extends AbsoluteLayout
{
    public enum BackgroundDimType
    {
        NONE, DIM
    }

    protected Context context;
    protected boolean isPortrait;

    private int lastWidth = -1, lastHeight = -1;

    public SFLPopupView(Context context)
    {
        super(context);
        this.context = context;
        // A popup takes the touches meant for what lies beneath it unless a subclass turns this off.
        setClickable(true);
    }

    /**
     * @param hasSizeChanged true on the first call and whenever the size differs from the last call
     */
    protected abstract void layoutViews(int rootWidth, int rootHeight, boolean hasSizeChanged);

    /**
     * Called for the top popup on a back press; true when handled.
     */
    protected boolean onBackPressed()
    {
        return false;
    }

    protected BackgroundDimType getBackgroundDimType()
    {
        return BackgroundDimType.DIM;
    }

    protected void setAbsParams(View view, float x, float y, float width, float height)
    {
        view.setLayoutParams(new AbsoluteLayout.LayoutParams(Math.round(width), Math.round(height), Math.round(x), Math.round(y)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean hasSizeChanged = width != lastWidth || height != lastHeight;
        lastWidth = width;
        lastHeight = height;
        isPortrait = height > width;
        layoutViews(width, height, hasSizeChanged);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
