/*
 * A WebView that builds its own container tree and can swap itself for a fullscreen custom view.
 * The constructor nests the WebView in mainView and puts a hidden black fullScreenContainer
 * beneath it in browserFrameLayout. That frame is wrapped in the root layout, which getLayout
 * returns for callers to attach. onShowCustomView hides the WebView and shows the given view in
 * the container; onHideCustomView reverses this and notifies the stored callback. The customView
 * and customViewCallback fields carry state between the two calls.
 */
package com.brameno.ad.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.RLog;

public final class RhythmWebView extends WebView {
    private RelativeLayout browserFrameLayout;
    private static final RelativeLayout.LayoutParams COVER_SCREEN_PARAMS = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private FrameLayout fullScreenContainer;
    private View customView;
    /**
     * This is static and not final, so every constructor sets center gravity on the same
     * shared instance.
     */
    private static FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private WebChromeClient.CustomViewCallback customViewCallback;
    private RelativeLayout mainView;
    private RelativeLayout layout;
    private RhythmVideoAdInternal mRhythmVideoAdInternal;

    public RhythmWebView(Context context, RhythmVideoAdInternal rhythmVideoAdInternal)
    {
        super(context);
        mRhythmVideoAdInternal = rhythmVideoAdInternal;
        layout = new RelativeLayout(context);
        browserFrameLayout = new RelativeLayout(context);
        mainView = new RelativeLayout(context);
        mainView.setLayoutParams(COVER_SCREEN_PARAMS);
        fullScreenContainer = new FrameLayout(context);
        FULL_SCREEN_PARAMS.gravity = Gravity.CENTER;
        fullScreenContainer.setLayoutParams(FULL_SCREEN_PARAMS);
        fullScreenContainer.setBackgroundColor(Color.BLACK);
        fullScreenContainer.setVisibility(View.GONE);
        // fullScreenContainer is added before mainView, so mainView draws on top. The container
        // stays hidden until a custom view is shown.
        browserFrameLayout.addView(fullScreenContainer);
        browserFrameLayout.addView(mainView);
        layout.addView(browserFrameLayout, COVER_SCREEN_PARAMS);
        // The WebView now has a parent, so callers attach the layout from getLayout rather than
        // the WebView itself.
        mainView.addView(this);
    }

    public final RelativeLayout getLayout()
    {
        return layout;
    }

    public final void onShowCustomView(View view,
            WebChromeClient.CustomViewCallback callback) // This is the
                                                         // custom view to show
                                                         // if the user asks
                                                         // for fullscreen
                                                         // playback.
    {
        try {
            // Only one custom view is shown at a time. A second request is refused by telling its
            // callback the view is hidden, and the first view stays.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            if (view != null)
                fullScreenContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            fullScreenContainer.setVisibility(View.VISIBLE);
            setVisibility(View.GONE);
        }
        catch (Exception ex) {
            RLog.d("=================onShowCustomView Exception ==" + ex);
            if (mRhythmVideoAdInternal != null && mRhythmVideoAdInternal.rhythmVideoAd != null) {
                mRhythmVideoAdInternal.rhythmVideoAd.reportException(ex);
            }
        }
    }

    public final void onHideCustomView()
    {
        try {
            // Hiding when no custom view is shown does nothing, so repeated hide calls have no
            // effect.
            if (customView == null)
                return;
            customView.setVisibility(View.GONE);
            fullScreenContainer.removeView(customView);
            customView = null;
            fullScreenContainer.setVisibility(View.GONE);
            // The callback is notified only after the view is removed and customView is cleared,
            // and the WebView becomes visible last.
            customViewCallback.onCustomViewHidden();
            setVisibility(View.VISIBLE);
        }
        catch (Exception ex) {
            RLog.d("=================onHideCustomView Exception ==" + ex);
            if (mRhythmVideoAdInternal != null && mRhythmVideoAdInternal.rhythmVideoAd != null) {
                mRhythmVideoAdInternal.rhythmVideoAd.reportException(ex);
            }
        }
    }
}
