package com.cyreno.spider;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

/**
 * The native ad of the deal menu (MWView.askDealType): when the ad params turn native ads on, an
 * ad is requested (MWNativeAd) and, once it is ready, shown in place of the menu's title. A new
 * ad is requested after each deal that follows a menu showing one.
 *
 * Stand-in: the native ad network is an outside ad service that is not part of this build and
 * never answers a request, so nativeAdReady stays false unless a caller (a test) calls
 * nativeAdReady() itself.
 */
public class MWNativeAdsManager {

    /** Ad param that turns the deal menu's native ad on. */
    private static final String ADPARAMS_NATIVE_ADS_KEY = "NativeAds";

    public boolean nativeAdReady = false;
    /** Deals since the manager was made (counted by MWView.deal). */
    public int nativeAdGameCount = 0;

    private boolean enabled = false;
    private MWNativeAd request = null;
    private boolean adShown = false;
    private boolean adClicked = false;

    public void checkAdParams() {
        enabled = Spider.getAdParams().getBool(ADPARAMS_NATIVE_ADS_KEY, false);
        requestNativeAdIfNeeded();
    }

    /**
     * Sends a new request when native ads are on and there is none yet, or the last one's ad has
     * been shown.
     */
    public void requestNativeAdIfNeeded() {
        if (enabled && (request == null || adShown)) {
            nativeAdReady = false;
            adShown = false;
            // 0 ids: the app has no native ad layout of its own
            request = new MWNativeAd(0, 0, 0, 0, 0, 0, 0);
        }
    }

    public void nativeAdReady() {
        nativeAdReady = true;
    }

    /** The request failed: the next deal asks again. */
    public void nativeAdError() {
        nativeAdReady = false;
        request = null;
    }

    public void nativeAdClicked() {
        adClicked = true;
    }

    public boolean nativeAdWasClicked() {
        return adClicked;
    }

    public void resetNativeAdClicked() {
        adClicked = false;
    }

    /** Shows the ready ad as the deal menu's title. */
    public void overrideAskAlertTitleIfNeeded(AlertDialog.Builder builder) {
        View adView = getReadyAdView();
        if (adView != null) {
            if (adView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            builder.setCustomTitle(adView);
        }
    }

    public void afterAskAlertShown() {
        if (getReadyAdView() != null) {
            adShown = true;
        }
    }

    /** Gives the ad the dialog's width and a third of its height. */
    public void calculateNativeAdHeight(int dialogWidth, int dialogHeight) {
        View adView = getReadyAdView();
        if (adView != null && adView.getLayoutParams() != null && dialogHeight > 0) {
            adView.getLayoutParams().width = dialogWidth;
            adView.getLayoutParams().height = dialogHeight / 3;
            adView.requestLayout();
        }
    }

    private View getReadyAdView() {
        return (nativeAdReady && request != null) ? request.getAdView() : null;
    }
}
