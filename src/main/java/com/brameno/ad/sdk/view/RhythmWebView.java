package com.brameno.ad.sdk.view;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.RLog;

/**
 * WebView that builds its own view tree: layout > browserFrameLayout > (fullScreenContainer,
 * mainView > this view). Callers attach getLayout(), not this view.
 */
public final class RhythmWebView extends WebView {
    private RelativeLayout browserFrameLayout;
    private static final RelativeLayout.LayoutParams COVER_SCREEN_PARAMS = new RelativeLayout.LayoutParams(-1, -1);
    private FrameLayout fullScreenContainer;
    private View customView;
    /**
     * This is static and not final, so every constructor sets gravity 17 (center) on the same
     * shared instance.
     */
    private static FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(-1, -1);
    private WebChromeClient.CustomViewCallback customViewCallback;
    private RelativeLayout mainView;
    private RelativeLayout layout;
    private RhythmVideoAdInternal mRhythmVideoAdInternal;

    public RhythmWebView(Context context, RhythmVideoAdInternal rVAI)
    {
        super(context);
        mRhythmVideoAdInternal = rVAI;
        layout = new RelativeLayout(context);
        browserFrameLayout = new RelativeLayout(context);
        mainView = new RelativeLayout(context);
        mainView.setLayoutParams(COVER_SCREEN_PARAMS);
        fullScreenContainer = new FrameLayout(context);
        FULL_SCREEN_PARAMS.gravity = 17;
        fullScreenContainer.setLayoutParams(FULL_SCREEN_PARAMS);
        fullScreenContainer.setBackgroundColor(0xff000000);
        fullScreenContainer.setVisibility(8);
        // fullScreenContainer is added before mainView, so mainView draws on top. The container
        // stays hidden (8) until a custom view is shown.
        browserFrameLayout.addView(fullScreenContainer);
        browserFrameLayout.addView(mainView);
        layout.addView(browserFrameLayout, COVER_SCREEN_PARAMS);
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
            // callback it was hidden right away.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // With a null view the empty container is shown and customView stays null, so a later
            // request is accepted.
            if (view != null)
                fullScreenContainer.addView(view);
            customView = view;
            customViewCallback = callback;
            fullScreenContainer.setVisibility(0);
            // The WebView is hidden while fullscreen content is shown.
            setVisibility(8);
        }
        catch (Exception ex) {
            RLog.d((new StringBuilder("=================onShowCustomView Exception ==")).append(ex).toString());
            if (mRhythmVideoAdInternal != null && mRhythmVideoAdInternal.rhythmVideoAd != null) {
                mRhythmVideoAdInternal.rhythmVideoAd.reportException(ex);
            }
        }
        return;
    }

    public final void onHideCustomView()
    {
        try {
            if (customView == null)
                return;
            // State is cleared and the container hidden before the callback runs. The WebView is
            // shown again last.
            customView.setVisibility(8);
            fullScreenContainer.removeView(customView);
            customView = null;
            fullScreenContainer.setVisibility(8);
            customViewCallback.onCustomViewHidden();
            setVisibility(0);
        }
        catch (Exception ex) {
            RLog.d((new StringBuilder("=================onHideCustomView Exception ==")).append(ex).toString());
            if (mRhythmVideoAdInternal != null && mRhythmVideoAdInternal.rhythmVideoAd != null) {
                mRhythmVideoAdInternal.rhythmVideoAd.reportException(ex);
            }
        }
        return;
    }
}
