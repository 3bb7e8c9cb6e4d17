/*
 * Forwards the ad library's native ad ready, error and click callbacks to the game's native ads
 * manager after the base class handles them, and does nothing more when Spider.mwview or its
 * manager is null.
 */
package com.cyreno.spider;

import android.view.View;

import com.cyreno.advertising.ACNativeAdRequest;

/**
 * Class extends ACNativeAdRequest so we can send state to our native ads logic.
 */
public class MWNativeAd extends ACNativeAdRequest {
	public MWNativeAd(int layoutId, int titleId, int textId,
			int callToActionId, int mainImageId, int iconImageId, int privacyInformationIconImageId) {
		// Only some IDs reach the base class: 0 is passed in place of textId and mainImageId.
		super(layoutId, titleId, 0, callToActionId, 0, iconImageId, privacyInformationIconImageId);
	}

	@Override
	public void nativeAdReady() {
		super.nativeAdReady();
		if ( Spider.mwview != null && Spider.mwview.nativeAdsManager != null) {
			Spider.mwview.nativeAdsManager.nativeAdReady();
		}
	}

	@Override
	public void nativeAdError() {
		super.nativeAdError();
		if ( Spider.mwview != null && Spider.mwview.nativeAdsManager != null) {
			Spider.mwview.nativeAdsManager.nativeAdError();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if ( Spider.mwview != null && Spider.mwview.nativeAdsManager != null) {
			Spider.mwview.nativeAdsManager.nativeAdClicked();
		}
	}
}
