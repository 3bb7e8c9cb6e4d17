package com.cyreno.advertising;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * The interstitial gate between deals: MWView.deal asks it to show an ad and continues its deal
 * in the runnable it passes. While an ad should be coming up, a dim view (the input blocker)
 * covers the app's views and takes their touches.
 *
 * Stand-in: the ad networks are outside ad services that are not part of this build (see
 * AdController), so no ad comes: attemptToShowAd runs the runnable at once and adShouldBeShowing
 * stays false.
 */
public class AdDisplayHandler {

    /**
     * The dim over the app's views. It lives in the activity's content view, on top of the app's
     * own layout.
     */
    public static class InputBlocker {
        private final Activity activity;
        private final View dim;

        InputBlocker(Activity activity) {
            this.activity = activity;
            dim = new View(activity);
            dim.setBackgroundColor(Color.argb(150, 0, 0, 0));
            dim.setClickable(true);
            dim.setVisibility(View.GONE);
        }

        /**
         * Puts the dim above every other view of the app, so that views raised later (the
         * toolbar) don't come up over it.
         */
        public void bringDimToFront() {
            if (dim.getParent() == null) {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                if (content == null) {
                    return;
                }
                content.addView(dim, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            dim.bringToFront();
        }

        void hide() {
            dim.setVisibility(View.GONE);
        }
    }

    /** True while an interstitial should be on screen; no deal starts then. */
    public boolean adShouldBeShowing = false;

    private final InputBlocker inputBlocker;

    public AdDisplayHandler(Activity activity) {
        inputBlocker = new InputBlocker(activity);
    }

    public InputBlocker getInputBlocker() {
        return inputBlocker;
    }

    /**
     * Shows an interstitial if one is due and ready, then runs onDone (the rest of the deal). No
     * network has one here, so onDone runs at once.
     */
    public void attemptToShowAd(Runnable onDone) {
        if (onDone != null) {
            onDone.run();
        }
    }

    /**
     * A touch while an ad should be showing means it never came up: stop waiting for it and lift
     * the dim, so the player can go on.
     */
    public void onTouchCheckCancelAdShowing() {
        if (adShouldBeShowing) {
            adShouldBeShowing = false;
            inputBlocker.hide();
        }
    }
}
