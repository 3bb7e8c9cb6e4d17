package com.cyreno.sfl.common;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows popups full-size over SFLApp.getMainViewGroup(), the latest on top.
 */
public class SFLPopupViewManager
{
    private static final int DIM_COLOR = 0x99000000;

    private static SFLPopupViewManager self;

    private final List<SFLPopupView> popupViews = new ArrayList<SFLPopupView>();

    public static synchronized SFLPopupViewManager instance()
    {
        if (self == null)
        {
            self = new SFLPopupViewManager();
        }
        return self;
    }

    /**
     * Attaches the popup at once and lays out its views at the main view group's current size, so
     * the caller can use them on return.
     */
    public void addPopupView(SFLPopupView popupView)
    {
        ViewGroup root = SFLApp.getMainViewGroup();
        popupView.setBackgroundColor(popupView.getBackgroundDimType() == SFLPopupView.BackgroundDimType.NONE ? 0 : DIM_COLOR);
        root.addView(popupView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popupView.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        popupView.layout(0, 0, root.getWidth(), root.getHeight());
        popupViews.add(popupView);
    }

    public void removePopupView(SFLPopupView popupView)
    {
        popupViews.remove(popupView);
        if (popupView.getParent() != null)
        {
            ((ViewGroup) popupView.getParent()).removeView(popupView);
        }
    }

    /**
     * Gives a back press to the top popup; false when there is none or it did not handle it.
     */
    public boolean onBackPressed()
    {
        return !popupViews.isEmpty() && popupViews.get(popupViews.size() - 1).onBackPressed();
    }
}
