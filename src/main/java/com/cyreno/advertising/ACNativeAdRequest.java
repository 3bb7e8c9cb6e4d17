package com.cyreno.advertising;

import android.view.View;

/**
 * A native ad request of the ad control library: the ids of the layout to fill and of its parts
 * (title, text, call to action, main image, icon, privacy icon; 0 = not used), and the callbacks
 * the ad network answers on. Subclasses override the callbacks and call super.
 *
 * Stand-in: the ad network behind it is an outside ad service that is not part of this build. It
 * never answers: no callback comes and no ad view is filled.
 */
public class ACNativeAdRequest implements View.OnClickListener {

    /** The filled ad layout, set by the network when the ad is ready. */
    protected View adView = null;

    public ACNativeAdRequest(int layoutId, int titleId, int textId, int callToActionId, int mainImageId,
                             int iconImageId, int privacyInformationIconImageId) {
    }

    /** The network has filled the ad. */
    public void nativeAdReady() {
    }

    /** The network has no ad for this request. */
    public void nativeAdError() {
        adView = null;
    }

    /** The player tapped the ad. */
    @Override
    public void onClick(View v) {
    }

    /** The ad's view to show, or null while there is no ad. */
    public View getAdView() {
        return adView;
    }
}
